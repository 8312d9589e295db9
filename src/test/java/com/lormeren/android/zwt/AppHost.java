package com.lormeren.android.zwt;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jaldevel.sc_sip.SipConfigurationEntry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import roboguice.activity.RoboActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android host's part for the app under Robolectric: runs the main looper in real time,
 * launches each activity the app starts, closes finished ones (handing their result to the one
 * below), does the device's part (Device: surfaces, camera frames) and prints each screen
 * (activity name and visible texts) as it opens or changes.
 */
public class AppHost {
    private final List<ActivityController<? extends Activity>> live = new ArrayList<>();
    private final Map<Activity, String> shown = new HashMap<>();

    /**
     * Android preloads the framework in the zygote; Robolectric instruments each class on first use,
     * which makes the first call screen take seconds to open, longer than a phone rings. Like the
     * zygote, the host loads them before the app starts: a bare RoboGuice activity and the app's layouts.
     */
    public static void preload() {
        Robolectric.buildActivity(RoboActivity.class).setup().pause().stop().destroy();
        for (int layout : new int[]{R.layout.activity_call, R.layout.activity_video, R.layout.activity_meeting_controll,
                R.layout.popupwindow_meeting, R.layout.activity_add_meeting_member}) {
            LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null);
        }
    }

    /** Points the app at the SIP server and the backend through the settings that SIPUtil reads. */
    public static void settings(String sipHost, int sipPort, String backend) {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(SipConfigurationEntry.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("HOST.SipConfigurationEntry", sipHost)
                .putInt("PORT.SipConfigurationEntry", sipPort)
                .putString("CALLBACK_HOST.SipConfigurationEntry", backend).commit();
    }

    /** The launch intent; each party is "number=name" (the own number among them). */
    public static Intent callIntent(String number, String password, String sessionId, int callType,
                                    boolean driving, String... parties) {
        HashMap<String, HashMap<String, String>> infos = new HashMap<>();
        for (String party : parties) {
            String[] kv = party.split("=", 2);
            HashMap<String, String> info = new HashMap<>();
            info.put("sipuser", kv[0]);
            info.put("username", kv[1]);
            infos.put(kv[0], info);
        }
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_SIPUSER, number)
                .putExtra(MainActivity.EXTRA_SIPPASS, password)
                .putExtra(MainActivity.EXTRA_SESSIONID, sessionId)
                .putExtra(MainActivity.EXTRA_CALLTYPE, callType)
                .putExtra(MainActivity.EXTRA_ISDRIVING, driving ? "1" : "0")
                .putExtra(MainActivity.EXTRA_CALLINFO, infos);
    }

    @SuppressWarnings("unchecked")
    public void launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        live.add(controller);
        controller.setup();
        show(controller.get());
    }

    /** Runs the main looper for the given real time. */
    public void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Runs the main looper until done holds; fails after the given real time. */
    public void until(String what, long millis, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            step();
        }
    }

    /** The newest open activity of the given type, or null. */
    public <T extends Activity> T find(Class<T> type) {
        for (int i = live.size() - 1; i >= 0; i--) {
            if (type.isInstance(live.get(i).get())) {
                return type.cast(live.get(i).get());
            }
        }
        return null;
    }

    private void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
        Application app = RuntimeEnvironment.getApplication();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            launch(next);
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(live)) {
            if (controller.get().isFinishing()) {
                close(controller);
            } else {
                Device.surfaces(controller.get().getWindow().getDecorView());
                show(controller.get());
            }
        }
        Device.frame();
    }

    private void close(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        live.remove(controller);
        shown.remove(activity);
        System.out.println(activity.getClass().getSimpleName() + " closed");
        ShadowActivity closing = shadowOf(activity);
        if (!live.isEmpty() && closing.getResultIntent() != null) {
            shadowOf(live.get(live.size() - 1).get())
                    .receiveResult(activity.getIntent(), closing.getResultCode(), closing.getResultIntent());
        }
        controller.pause().stop().destroy();
    }

    private void show(Activity activity) {
        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName()).append(":");
        texts(activity.getWindow().getDecorView(), screen);
        String old = shown.put(activity, screen.toString());
        // A change of digits only (the call timer) is not printed again.
        if (old == null || !old.replaceAll("\\d", "").equals(screen.toString().replaceAll("\\d", ""))) {
            System.out.println(screen);
        }
    }

    private static void texts(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append(" [").append(((TextView) view).getText()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
