package com.lormeren.android.zwt.scoopersdk;

import roboguice.activity.RoboActivity;

/**
 * Base of the call screens: RoboActivity applies @ContentView and @InjectView in onCreate.
 */
public class BaseActivity extends RoboActivity {

    /**
     * Leaves the screen.
     */
    public void back() {
        finish();
    }
}
