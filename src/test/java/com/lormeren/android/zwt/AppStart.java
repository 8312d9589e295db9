package com.lormeren.android.zwt;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The app's start, hosted by Robolectric: boots the Application of the manifest (SIPUtil), launches
 * MainActivity with the call info given on the command line and hosts the app for the given time.
 * <pre>
 * AppStart number password sessionId callType(0 audio, 1 video, 2 meeting) driving(1/0) seconds
 *          sipHost:port backendHost:port number=name...
 * </pre>
 * The parties (number=name) include the own number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlainOrderedBroadcasts.class, Device.class})
public class AppStart {
    public static void main(String[] args) {
        if (args.length < 9) {
            System.err.println("usage: AppStart number password sessionId callType driving seconds"
                    + " sipHost:port backendHost:port number=name...");
            System.exit(2);
        }
        System.setProperty("appstart.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String[] a = System.getProperty("appstart.args").split("\n");
        String[] sip = a[6].split(":");
        AppHost.settings(sip[0], Integer.parseInt(sip[1]), a[7]);
        AppHost.preload();
        Device.install();
        AppHost host = new AppHost();
        host.launch(AppHost.callIntent(a[0], a[1], a[2], Integer.parseInt(a[3]), "1".equals(a[4]),
                Arrays.copyOfRange(a, 8, a.length)));
        host.run(Long.parseLong(a[5]) * 1000);
    }
}
