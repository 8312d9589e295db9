/*
 * Checks AppUpdateUtil against Robolectric's package manager and application shadows. isAvilible
 * reports only packages installed in the shadow, and launchAppDetail starts a VIEW intent for the
 * market details URI of an app id. Each started intent is read back with getNextStartedActivity,
 * which also takes it off the shadow's list.
 */
package com.lormeren.android.zwt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void installedMarketFound_detailOpenedInIt() {
        PackageInfo market = new PackageInfo();
        market.packageName = "com.example.market";
        // Installing a PackageInfo in the shadow is what makes isAvilible find the market.
        shadowOf(app.getPackageManager()).installPackage(market);
        assertTrue(AppUpdateUtil.isAvilible(app, "com.example.market"));
        assertFalse(AppUpdateUtil.isAvilible(app, "com.example.other"));

        AppUpdateUtil.launchAppDetail(app, "com.lormeren.android.zwt", "com.example.market");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.lormeren.android.zwt", intent.getDataString());
        assertEquals("com.example.market", intent.getPackage());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void noAppIdOpensNothing_noMarketLeavesChoiceOpen() {
        // An empty app id starts no activity at all.
        AppUpdateUtil.launchAppDetail(app, "", "com.example.market");
        assertNull(shadowOf(app).getNextStartedActivity());
        AppUpdateUtil.launchAppDetail(app, "com.lormeren.android.zwt", null);
        // With a null market package the intent names no package, so any market app may take it.
        assertNull(shadowOf(app).getNextStartedActivity().getPackage());
    }
}
