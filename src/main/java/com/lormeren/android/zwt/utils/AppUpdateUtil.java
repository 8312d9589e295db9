/*
 * Checks whether a given package is installed and opens a market "details" page for an app id. The
 * page can optionally be pinned to one store app's package. isAvilible can check that a store
 * package exists before it is passed as appPkg to launchAppDetail.
 */
package com.lormeren.android.zwt.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateUtil {


    /**
     * 检测手机里是否有指定应用市场（包名）
     */
    public static boolean isAvilible(Context context, String packageName) {
        // 获取packagemanager
        final PackageManager packageManager = context.getPackageManager();
        // 获取所有已安装程序的包信息
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        // 用于存储所有已安装程序的包名
        List<String> pName = new ArrayList<String>();
        // 从pinfo中将包名字逐一取出，压入pName list中
        if (pinfo != null) {
            // Every installed package name is copied so that contains() does an exact,
            // case-sensitive match; a null package list leaves the list empty and the result
            // false.
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        // 判断pName中是否有目标程序的包名，有TRUE，没有FALSE
        return pName.contains(packageName);
    }

    /**
     * An empty app id returns at once; any failure to start the activity, such as no app handling
     * market URIs, is caught and only printed.
     */
    public static void launchAppDetail(Context context, String appId, String appPkg) {
        try {
            if (TextUtils.isEmpty(appId))
                return;
            Uri uri = Uri.parse("market://details?id=" + appId);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // With a package set, only that store app may handle the intent; otherwise the system
            // picks any handler of the URI.
            if (!TextUtils.isEmpty(appPkg))
                intent.setPackage(appPkg);
            // NEW_TASK lets this start from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
