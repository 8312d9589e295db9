package com.lormeren.android.zwt;

import android.app.Activity;
import android.widget.TextView;

import com.lormeren.android.zwt.scoopersdk.SIPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.backend.HttpBackend;
import stubs.sipserver.SipServer;

/**
 * Runs the app from its start (AppHost) against the SIP server and HTTP backend stand-ins on free
 * ports: 1001 is the app's account (stubs/data/accounts.txt), 1002 to 1004 answer, 998 is the
 * meeting focus. The app's exit
 * (System.exit) is turned into a SecurityException that untilExit waits for. The stand-ins load outside
 * Robolectric's sandbox, as the separate programs they stand for.
 */
@RunWith(AppTestBase.Runner.class)
@Config(shadows = {PlainOrderedBroadcasts.class, Device.class})
public abstract class AppTestBase {
    protected SipServer sipServer;
    protected int sipPort;
    protected HttpBackend backend;
    protected final AppHost host = new AppHost();

    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("stubs.").build();
        }
    }

    @Before
    public void startServers() throws Exception {
        sipPort = freePort();
        sipServer = SipServer.start(sipPort, new File("stubs/data/accounts.txt"), Arrays.asList("1002", "1003", "1004"), "998");
        int httpPort = freePort();
        backend = HttpBackend.start(httpPort, null);
        AppHost.settings("127.0.0.1", sipPort, "127.0.0.1:" + httpPort);
        AppHost.preload();
        Device.install();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    public void stopServers() {
        System.setSecurityManager(null);
        if (SIPUtil.getSipContext().isStarted()) {
            SIPUtil.getSipContext().shutdown();
        }
        sipServer.stop();
        backend.stop();
    }

    /** Launches MainActivity as 1001 (张三) with the parties 1002 李四 and, for a meeting, 1003 王五. */
    protected void launch(String password, int callType, boolean driving) throws Exception {
        host.launch(callType == 2
                ? AppHost.callIntent("1001", password, "s1", callType, driving, "1001=张三", "1002=李四", "1003=王五")
                : AppHost.callIntent("1001", password, "s1", callType, driving, "1001=张三", "1002=李四"));
    }

    protected void until(String what, BooleanSupplier done) throws Exception {
        host.until(what, 20000, done);
    }

    protected void untilExit() throws Exception {
        try {
            until("exit", () -> false);
        } catch (SecurityException exit) {
            // the app called System.exit
        }
    }

    /** Whether the SIP server received a message holding every part. */
    protected boolean received(String... parts) {
        return sipServer.received().stream().anyMatch(m -> Arrays.stream(parts).allMatch(m::contains));
    }

    protected boolean calledBack(String result) {
        return backend.callbacks().stream().anyMatch(q -> q.contains("result=" + result));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A port free for TCP and UDP, the next one free too (the SIP server's TLS). */
    public static int freePort() throws Exception {
        while (true) {
            try (ServerSocket socket = new ServerSocket(0)) {
                int port = socket.getLocalPort();
                try (DatagramSocket udp = new DatagramSocket(port); ServerSocket tls = new ServerSocket(port + 1)) {
                    return port;
                } catch (Exception taken) {
                    // another port
                }
            }
        }
    }
}
