/*
 * Holds a static success flag and logs its value at debug level; the WebView argument is unused.
 */
package com.lormeren.android.zwt.tencentocr;

import android.util.Log;
import android.webkit.WebView;

public class CallbackUtil {

    public static boolean isSuccess = false;

    public static void test(WebView webView){
        Log.d("---------------->>>",isSuccess+"");
    }
}
