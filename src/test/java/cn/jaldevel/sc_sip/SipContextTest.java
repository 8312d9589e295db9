/*
 * Robolectric tests that drive SipContext against a local SIP server started for each test,
 * checking what the server received and what the app shows. setUp writes an accounts file for ME
 * and OTHER, starts the server on a port from freePort with a set holding PHONE, moves the local
 * SIP port to another such port and fetches SipContext; tearDown logs out, shuts down and stops
 * the server. Helpers poll conditions while idling the main looper, pick out the received requests
 * of one method and cut out message bodies.
 */
package cn.jaldevel.sc_sip;

import static com.lormeren.android.zwt.AppTestBase.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Vibrator;
import android.view.TextureView;

import cn.jaldevel.sc_sip.app.SCEndPoint;
import cn.jaldevel.sc_sip.app.SipApp;
import cn.jaldevel.sc_sip.cloudplatform.CloudPlatformMessageCmd;
import cn.jaldevel.sc_sip.event.SipInviteEvent;
import cn.jaldevel.sc_sip.meeting.MeetingManager;
import cn.jaldevel.sc_sip.meeting.MeetingMessage;
import cn.jaldevel.sc_sip.meeting.SipMeetingMessageState;
import cn.jaldevel.sc_sip.meeting.SipMeetingMessageTypes;
import cn.jaldevel.sc_sip.poc.PoCMessage;

import com.lormeren.android.zwt.PlainOrderedBroadcasts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSendRequestParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipTxOption;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.sipserver.SipServer;

/**
 * SipContext, SipSession, SipCall and SCAccount as the app joins them
 * (SipApplication's context, startup, login), on the pjsua2 stand-in, against the SIP server
 * stand-in; plus the rules they rest on (PoC floor and members, re-register conditions, meeting
 * member states).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlainOrderedBroadcasts.class)
public class SipContextTest {
    /**
     * ME and OTHER are the two accounts written in setUp, with passwords pw1 and pw2; PHONE is the
     * number in the set passed to the server, and GROUP is dialled as the PoC group.
     */
    private static final String ME = "1001", OTHER = "1002", PHONE = "6001", GROUP = "3001";

    private Application app;
    private SipServer server;
    private int port;
    private SipContext sip;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A temp file deleted at JVM exit holds one "user password" line per account for the
        // server.
        File accounts = File.createTempFile("accounts", ".txt");
        accounts.deleteOnExit();
        Files.write(accounts.toPath(), (ME + " pw1\n" + OTHER + " pw2\n").getBytes(StandardCharsets.UTF_8));
        port = freePort();
        server = SipServer.start(port, accounts, Collections.singleton(PHONE), "998");
        // SipApp.SIP_PORT is static, so it is set again before every test.
        SipApp.SIP_PORT = freePort();
        sip = SipApplication.getSipContext();
    }

    @After
    public void tearDown() {
        sip.logoutSip();
        sip.shutdown();
        server.stop();
    }

    /**
     * Polls for up to 10 seconds: each round checks the condition, then runs pending main-looper
     * tasks and sleeps 20 ms, so callbacks posted to the main thread get run; on timeout the
     * assertion fails naming what was awaited.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Lets messages in flight arrive, for checks that nothing was sent. */
    private static void settle() throws InterruptedException {
        // A fixed 400 ms wait followed by one looper drain; a check that nothing was sent is only
        // as strong as this wait.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The requests of a method that the server received, in order. */
    private List<String> requests(String method) {
        List<String> out = new ArrayList<>();
        for (String m : server.received()) {
            // Matches the method plus a space at the start, so responses, which start with the SIP
            // version, never match.
            if (m.startsWith(method + " ")) {
                out.add(m);
            }
        }
        return out;
    }

    private static String body(String message) {
        // The body starts after the first blank line; with no blank line indexOf gives -1, and -1
        // + 4 returns everything from the fourth character on.
        return message.substring(message.indexOf("\r\n\r\n") + 4);
    }

    private void login() throws Exception {
        sip.startup();
        // Logs in as ME on the server's port; most tests need this registration before they call.
        assertTrue(sip.loginToSip(ME, "pw1", "127.0.0.1", port));
        await("registration", sip::isRegistered);
    }

    private SipSession awaitState(SipInviteEventTypes state) throws InterruptedException {
        // Waits until a current session exists and is in the given state, then returns it.
        await(state.name(), () -> sip.getCurrentSession() != null && sip.getCurrentSession().getState() == state);
        return sip.getCurrentSession();
    }

    private void store(String user, String password) {
        // commit writes synchronously, so the stored login settings are visible to a login
        // triggered right after.
        app.getSharedPreferences(SipConfigurationEntry.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(SipConfigurationEntry.USERNAME, user).putString(SipConfigurationEntry.PASSWORD, password)
                .putString(SipConfigurationEntry.HOST, "127.0.0.1").putInt(SipConfigurationEntry.PORT, port).commit();
    }

    /** A second phone (OTHER) on the same endpoint, registered. */
    private Account otherPhone() throws Exception {
        final CountDownLatch registered = new CountDownLatch(1);
        Account phone = new Account() {
            @Override
            public void onRegState(OnRegStateParam prm) {
                // Registration counts as done when the callback reports code 200; the latch lets
                // the test block up to 10 seconds for it.
                if (prm.getCode().swigValue() == 200) {
                    registered.countDown();
                }
            }
        };
        AccountConfig cfg = new AccountConfig();
        cfg.setIdUri("sip:" + OTHER + "@127.0.0.1");
        cfg.getRegConfig().setRegistrarUri("sip:127.0.0.1");
        cfg.getSipConfig().getAuthCreds().add(new AuthCredInfo("Digest", "*", OTHER, 0, "pw2"));
        // The proxy entry carries the server's port, which the registrar URI lacks.
        cfg.getSipConfig().getProxies().add("sip:127.0.0.1:" + port);
        phone.create(cfg);
        assertTrue(registered.await(10, TimeUnit.SECONDS));
        return phone;
    }

    @Test
    public void pushToTalk() throws Exception {
        login();
        sip.makePoC(GROUP);
        SipSession poc = awaitState(SipInviteEventTypes.CONNECTED);
        assertTrue(poc.isPoC());
        // The first INVITE carries the Call-Info: PoC header that marks a PoC call.
        assertTrue(requests("INVITE").get(0).contains("Call-Info: PoC"));
        await("group state", () -> poc.getPoCGroupMembers().contains(ME));
        assertTrue(poc.isPoCGroup());
        assertEquals(GROUP, poc.getPoCGroupTel());

        // Muting first makes the unmute the sign that the floor was granted.
        sip.setMicrophoneMute(true);
        poc.requestPTT();
        await("floor granted", () -> !sip.isMicrophoneMute());
        poc.releasePTT();
        assertTrue(sip.isMicrophoneMute());
        // Two INFO requests: the floor request and then the release, whose JSON body names
        // release_ptt.
        await("release", () -> requests("INFO").size() == 2);
        assertTrue(body(requests("INFO").get(1)).contains("\"release_ptt\""));
    }

    @Test
    public void pocFloorOfAnotherMemberMutesAndMembersFollowJoinAndLeave() throws Exception {
        login();
        sip.makePoC(GROUP);
        SipSession poc = awaitState(SipInviteEventTypes.CONNECTED);
        // A second phone on the same endpoint calls the group with the same Call-Info: PoC header.
        Call other = new Call(otherPhone(), -1);
        CallOpParam prm = new CallOpParam(true);
        SipHeader info = new SipHeader();
        info.setHName("Call-Info");
        info.setHValue("PoC");
        prm.getTxOption().getHeaders().add(info);
        other.makeCall("sip:" + GROUP + "@127.0.0.1", prm);
        await("join", () -> poc.getPoCGroupMembers().contains(OTHER));

        // Unmuted before OTHER asks for the floor, so the later mute shows that another member's
        // floor mutes this phone.
        sip.setMicrophoneMute(false);
        CallSendRequestParam ptt = new CallSendRequestParam();
        SipTxOption tx = new SipTxOption();
        tx.setContentType("application/xml");
        // The floor request goes out as an INFO whose JSON body asks for ptt, labelled
        // application/xml.
        tx.setMsgBody("{\"op\":\"request\",\"type\":\"ptt\"}");
        ptt.setMethod("INFO");
        ptt.setTxOption(tx);
        other.sendRequest(ptt);
        await("the other speaker named", sip::isMicrophoneMute);

        sip.setMicrophoneMute(false);
        // With OTHER holding the floor, this phone's request is refused and it ends muted.
        poc.requestPTT();
        await("floor refused", sip::isMicrophoneMute);

        other.hangup(new CallOpParam());
        // OTHER's hang-up removes it from the member list while ME stays.
        await("leave", () -> !poc.getPoCGroupMembers().contains(OTHER));
        assertTrue(poc.getPoCGroupMembers().contains(ME));
    }

    @Test
    public void surveillanceCall() throws Exception {
        login();
        sip.makeSurveillanceCall(ME);
        // Calling one's own number shows a toast and creates no session.
        assertEquals("不能拨打自己", ShadowToast.getTextOfLatestToast());
        assertNull(sip.getCurrentSession());

        sip.makeSurveillanceCall(PHONE);
        SipSession session = awaitState(SipInviteEventTypes.CONNECTED);
        assertTrue(session.isSurveillance());
        assertTrue(session.isVideoCall());
        assertEquals(PHONE, session.getRemotePartyDisplayName());
        // The surveillance call offers video in its SDP.
        assertTrue(body(requests("INVITE").get(0)).contains("m=video"));
        assertTrue(broadcast(SipInviteEventTypes.INPROGRESS)); // the app opens the call screen on it
    }

    @Test
    public void pocAndSurveillanceCallNeedALoginAndAnotherNumber() throws Exception {
        sip.startup();
        // Started but not logged in: the PoC call and the surveillance call each refuse with their
        // own toast.
        sip.makePoC(GROUP);
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        sip.makeSurveillanceCall(PHONE);
        assertEquals("用户需要重新登陆 正在登陆", ShadowToast.getTextOfLatestToast());
        login();
        // After login a PoC call to one's own number is refused as well; settle then shows no
        // session and no INVITE sent.
        sip.makePoC(ME);
        assertEquals("不能呼叫自己！", ShadowToast.getTextOfLatestToast());
        settle();
        assertNull(sip.getCurrentSession());
        assertTrue(requests("INVITE").isEmpty());
    }

    @Test
    public void messagesWithoutABodyComeBackFromAParcel() {
        Parcel parcel = Parcel.obtain();
        new MeetingMessage().writeToParcel(parcel, 0);
        new PoCMessage().writeToParcel(parcel, 0);
        // Rewinds before reading; both messages come back from one parcel in write order, each
        // with null data.
        parcel.setDataPosition(0);
        assertNull(new MeetingMessage(parcel).getData());
        assertNull(new PoCMessage(parcel).getData());
        parcel.recycle();
    }

    @Test
    public void libraryThatFailsToCreateIsNotStarted() {
        sip.startup();
        // A second SipApp beside the running one must report not started when its init fails.
        SipApp second = new SipApp();
        second.init(app.getFilesDir().getAbsolutePath(), 120); // the library exists already
        assertFalse(second.isStarted());
    }

    @Test
    public void videoSocketOfAQuickHangUpIsClosedAndTheNextCallOpensOne() throws Exception {
        sip.startup();
        // Loopback media server on a random port with backlog 5; accept and reads time out after 5
        // seconds instead of hanging the test.
        try (ServerSocket media = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            media.setSoTimeout(5000);
            // The static endpoint fields point the video socket at this media server.
            SCEndPoint.videoAddr = "127.0.0.1";
            SCEndPoint.videoPort = media.getLocalPort();
            VideoManager video = sip.getVideoManager();
            video.init(new TextureView(app));
            video.startSocket();
            video.destroy(); // hung up while the socket is still opening
            Socket first = media.accept();
            first.setSoTimeout(5000);
            // read returning -1 shows the client closed the first connection even though destroy
            // came while it was still opening.
            assertEquals(-1, first.getInputStream().read());
            video.init(new TextureView(app));
            video.startSocket();
            // A new init and startSocket after destroy opens a fresh connection.
            media.accept().close();
            video.destroy();
        }
    }

    private boolean broadcast(SipInviteEventTypes type) {
        // Scans every broadcast Intent for a SipInviteEvent under EXTRA_SipEventArgsINVITE_ARGS
        // and reports whether any has the given type.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            SipInviteEvent event = intent.getParcelableExtra("EXTRA_SipEventArgsINVITE_ARGS");
            if (event != null && event.eventType == type) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void instantMessageAndPtzCommand() throws Exception {
        login();
        assertTrue(sip.sendMessage(PHONE, "hello", "text/plain"));
        // A PTZ command with no command, or with an empty number, is refused with a toast, so only
        // the text message and the third call reach the server.
        sip.sendCloudPlatform(null, PHONE);
        assertEquals("请双击中间按钮，设置预置点位", ShadowToast.getTextOfLatestToast());
        sip.sendCloudPlatform(new CloudPlatformMessageCmd("up", 3), "");
        assertEquals("号码为空，无法执行云台命令", ShadowToast.getTextOfLatestToast());
        sip.sendCloudPlatform(new CloudPlatformMessageCmd("up", 3), PHONE);

        // Exactly two MESSAGE requests: the text, then the PTZ command.
        await("messages", () -> requests("MESSAGE").size() == 2);
        String text = requests("MESSAGE").get(0);
        assertTrue(text.startsWith("MESSAGE sip:" + PHONE + "@127.0.0.1"));
        assertTrue(text.contains("Content-Type: text/plain"));
        // The text body arrives with a trailing CRLF.
        assertEquals("hello\r\n", body(text));
        // The PTZ body is JSON with op ptz and a cmd of type up and value 3, as built from
        // CloudPlatformMessageCmd("up", 3).
        JSONObject ptz = new JSONObject(body(requests("MESSAGE").get(1)));
        assertEquals("ptz", ptz.getString("op"));
        assertEquals("up", ptz.getJSONObject("cmd").getString("type"));
        assertEquals(3, ptz.getJSONObject("cmd").getInt("value"));
    }

    @Test
    public void inCallRequests() throws Exception {
        login();
        sip.makeCall(PHONE, SipCallMediaType.Audio);
        SipSession call = awaitState(SipInviteEventTypes.CONNECTED);
        // DTMF 5 travels as an INFO whose body starts Signal=5; sendCall2Meet with an empty string
        // sends nothing, while the JSON one becomes the second INFO.
        call.sendDTMF("5");
        assertTrue(call.sendRefer(OTHER));
        call.sendCall2Meet("");
        call.sendCall2Meet("{\"op\":\"call2meet\"}");

        await("requests", () -> requests("REFER").size() == 1 && requests("INFO").size() == 2);
        // Settling after the counts match lets a late third INFO show up before the size check.
        settle();
        List<String> infos = requests("INFO");
        assertEquals(2, infos.size()); // the empty body sent nothing
        assertTrue(body(infos.get(0)).startsWith("Signal=5"));
        assertEquals("{\"op\":\"call2meet\"}", body(infos.get(1)));
        // REFER names OTHER at the server's host as its target.
        assertTrue(requests("REFER").get(0).contains("Refer-To: <sip:" + OTHER + "@127.0.0.1>"));
    }

    @Test
    public void audioControls() throws Exception {
        sip.startup();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        sip.setSpeakerphoneOn(true);
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(sip.isSpeakerOn());
        sip.setMicrophoneMute(true);
        assertTrue(sip.isMicrophoneMute());

        // setVolumeSilent(true) remembers the music volume 5; the first false restores it, and a
        // second false after a change to 3 leaves 3 in place.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        sip.setVolumeSilent(true);
        assertTrue(sip.isVolumeSilent());
        sip.setVolumeSilent(false);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        sip.setVolumeSilent(false); // restores only once
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        sip.setMaxVolume();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // adjustVolume takes a fraction and getCurrentVolume answers a percentage: 0.5 gives 50.
        sip.adjustVolume(0.5f);
        assertEquals(50f, sip.getCurrentVolume(), 0f);

        // getHeadsetStatus answers -2 with no headset, 2 with a connected Bluetooth headset
        // profile and 1 once a wired headset is on, so wired is reported over Bluetooth.
        assertEquals(-2, sip.getHeadsetStatus());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET,
                BluetoothProfile.STATE_CONNECTED);
        assertEquals(2, sip.getHeadsetStatus());
        audio.setWiredHeadsetOn(true);
        assertEquals(1, sip.getHeadsetStatus());

        // Ringing switches the audio mode to ringtone; stopRing clears the player field.
        sip.startRing();
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        sip.stopRing();
        assertNull(sip.mRingtonePlayer);
        sip.startVibrator();
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        sip.stopVibrator();
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Speakerphone is turned on first so the check shows the ring-back tone turning it off.
        sip.setSpeakerphoneOn(true);
        sip.startRingBackTone();
        assertFalse(audio.isSpeakerphoneOn()); // ringback goes to the earpiece
        sip.stopRingBackTone();
    }

    @Test
    public void reRegisterLoopRenewsALostRegistration() throws Exception {
        // reRegisterCheckTime is a private static field, set by reflection to 100 so the
        // re-register loop runs often enough to observe; finally puts the saved value back for
        // later tests.
        Field checkTime = SipContext.class.getDeclaredField("reRegisterCheckTime");
        checkTime.setAccessible(true);
        long saved = checkTime.getLong(null);
        checkTime.setLong(null, 100);
        try {
            login();
            int before = requests("REGISTER").size();
            settle(); // fresh and registered: the loop leaves it
            assertEquals(before, requests("REGISTER").size());
            // Marking the state unregistered makes the loop send a REGISTER and end registered
            // again.
            sip.setRegStatus(false);
            await("renewed", () -> sip.isRegistered() && requests("REGISTER").size() > before);

            // shutdown, then startup and login again: one running loop, which renews as before
            Field loop = SipContext.class.getDeclaredField("reRegisterThread");
            loop.setAccessible(true);
            Thread first = (Thread) loop.get(sip);
            sip.logoutSip();
            sip.shutdown();
            login();
            Thread second = (Thread) loop.get(sip);
            // Passes when the loop thread is reused, or when a new one runs and the old one has
            // ended, so two loops never run at once.
            assertTrue(second.isAlive() && (second == first || !first.isAlive()));
            int again = requests("REGISTER").size();
            sip.setRegStatus(false);
            await("renewed after a restart", () -> sip.isRegistered() && requests("REGISTER").size() > again);
        } finally {
            checkTime.setLong(null, saved);
        }
    }

    @Test
    public void networkChangeLogsInAgainFromStoredSettingsOutsideTheLoginScreen() throws Exception {
        login();
        // The stored settings name OTHER, so a login through them is told apart from ME's.
        store(OTHER, "pw2");
        int before = requests("REGISTER").size();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(before, requests("REGISTER").size()); // still on the login screen

        // With isLoginAct false the same broadcast logs in from the stored settings.
        sip.isLoginAct = false;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("login as the stored user", () -> OTHER.equals(sip.getLoginUser()) && sip.isRegistered());
    }

    @Test
    public void callRefusedWith403RegistersAgain() throws Exception {
        login();
        int registers = requests("REGISTER").size();
        sip.getAccount().setRegistration(false); // the server forgets this phone, which still counts itself registered
        await("unregistered", () -> requests("REGISTER").size() >= registers + 2);
        settle();
        assertTrue(sip.isRegistered());

        sip.makeCall(PHONE, SipCallMediaType.Audio);
        // The refused call shows a toast starting with the failure text and leaves SipContext
        // unregistered.
        await("refusal", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("呼叫失败!"));
        assertFalse(sip.isRegistered());
        sip.removeCurrentSession(); // as the app does on TERMINATED

        int invites = requests("INVITE").size();
        sip.makeCall(PHONE, SipCallMediaType.Audio); // registers instead of calling
        await("registered again", sip::isRegistered);
        // No INVITE went out for that makeCall; only the next one, after registration, connects.
        assertEquals(invites, requests("INVITE").size());
        sip.makeCall(PHONE, SipCallMediaType.Audio);
        awaitState(SipInviteEventTypes.CONNECTED);
    }

    @Test
    public void reRegisterWaitsForTheCallThenUsesTheAccountOrTheStoredSettings() throws Exception {
        login();
        sip.makeCall(PHONE, SipCallMediaType.Audio);
        SipSession call = awaitState(SipInviteEventTypes.CONNECTED);
        int before = requests("REGISTER").size();
        // reRegister during a connected call sends nothing until the call has ended.
        sip.reRegister();
        settle();
        assertEquals(before, requests("REGISTER").size());
        call.hangUpCall();
        sip.removeCurrentSession();

        sip.reRegister(); // the account is still valid: it registers again
        await("renewed", () -> requests("REGISTER").size() > before);
        // The last REGISTER carries ME, showing that it used the live account.
        assertTrue(requests("REGISTER").get(requests("REGISTER").size() - 1).contains("sip:" + ME + "@"));

        sip.logoutSip();
        settle();
        int afterLogout = requests("REGISTER").size();
        sip.reRegister(); // nothing stored: nothing to log in with
        settle();
        assertEquals(afterLogout, requests("REGISTER").size());
        store(OTHER, "pw2");
        // With OTHER's settings stored, reRegister logs in as OTHER.
        sip.reRegister();
        await("stored user", () -> OTHER.equals(sip.getLoginUser()) && sip.isRegistered());
    }

    @Test
    public void sent603HangsTheSessionUpOneSecondLater() throws Exception {
        login();
        // OTHER calls ME; the incoming session reaches EARLY_MEDIA and is not outgoing.
        new Call(otherPhone(), -1).makeCall("sip:" + ME + "@127.0.0.1", new CallOpParam(true));
        SipSession incoming = awaitState(SipInviteEventTypes.EARLY_MEDIA);
        assertFalse(incoming.isOutgoing());
        incoming.hangUpCall(); // declines: 603
        sip.removeCurrentSession();
        sip.makeCall(PHONE, SipCallMediaType.Audio);
        awaitState(SipInviteEventTypes.EARLY_MEDIA);

        // The looper clock moves 900 ms and then 100 ms more: no CANCEL after 900 ms, and exactly
        // one once the full second has passed, sent for the outgoing call now current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        settle();
        assertTrue(requests("CANCEL").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await("the session hung up", () -> requests("CANCEL").size() == 1);
    }

    @Test
    public void codecTransportAndSdpFollowTheSettings() throws Exception {
        // Codec flag 1, the extra audio stream option, an echo-canceller tail of 64 ms and UDP for
        // audio are committed before login reads them.
        app.getSharedPreferences(SipConfigurationEntry.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
                .putInt(SipConfigurationEntry.GENERIC_AUDIO_CODEC_FLAG, 1)
                .putBoolean(SipConfigurationEntry.GENERIC_AUDIO_STREAM_ADD_EXTRA, true)
                .putInt(SipConfigurationEntry.GENERIC_AUDIO_EC_TAIL_LEN, 64)
                .putBoolean(SipConfigurationEntry.GENERAL_USE_UDP_TRANS_AUDIO, true).commit();
        int local = freePort();
        // pjsua2.json in the files dir sets the local SIP transport port, which then shows in the
        // REGISTER.
        Files.write(new File(app.getFilesDir(), "pjsua2.json").toPath(),
                ("{\"SipTransport\":{\"port\":" + local + "}}").getBytes(StandardCharsets.UTF_8));
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.out is captured during login only and restored in finally, so the log can be
        // searched for the echo-canceller line.
        System.setOut(new PrintStream(log, true));
        try {
            login();
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString().contains("EC tail 64 ms"));
        // padFlag, read by reflection from SipApp.ep, must hold 1 after login with these settings.
        Field padFlag = Endpoint.class.getDeclaredField("padFlag");
        padFlag.setAccessible(true);
        assertEquals(1, padFlag.getInt(SipApp.ep));
        assertTrue(requests("REGISTER").get(0).contains("127.0.0.1:" + local));

        sip.makeCall(PHONE, SipCallMediaType.Video);
        await("invite", () -> requests("INVITE").size() == 1);
        String sdp = body(requests("INVITE").get(0));
        // The SDP is split at m=video: the audio m= line must list payload 8 first and the audio
        // part carry a=pro:udp, the video part a=pro:tcp.
        String audio = sdp.substring(0, sdp.indexOf("m=video")), video = sdp.substring(sdp.indexOf("m=video"));
        assertTrue(audio.contains("m=audio ") && audio.split("m=audio ")[1].split("\r\n")[0].contains("RTP/AVP 8 "));
        assertTrue(audio.contains("a=pro:udp"));
        assertTrue(video.contains("a=pro:tcp"));
    }

    @Test
    public void tlsLogin() throws Exception { // the server takes TLS on the next port (the build's keystore)
        sip.startup();
        // The extra true argument asks for TLS, and the REGISTER's Via then names TLS.
        assertTrue(sip.loginToSip(ME, "pw1", "127.0.0.1", port + 1, true));
        await("registration over TLS", sip::isRegistered);
        assertTrue(requests("REGISTER").get(0).contains("Via: SIP/2.0/TLS "));
    }

    @Test
    public void meetingMemberStatesFollowTheNotifications() throws Exception {
        login();
        // A Robolectric-built Activity serves as the meeting manager's context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<SipMeetingMessageState> heard = new ArrayList<>();
        MeetingManager meeting = sip.getMeetingManager(activity);
        meeting.registerReceiver(new MeetingManager.MeetingEventListener() {
            public void handleConnected(SipSession session) {
                // Once the meeting call connects, the listener asks PHONE to join.
                session.sendMeetingConReq(SipMeetingMessageTypes.JoinMeet, PHONE);
            }
            public void handleTerminated() {
            }
            public void handleJoin(List<String> tels) {
            }
            public void handleLeave(List<String> tels) {
            }
            public void handleSource(String newSource) {
            }
            public void handleMemberStateChange(String tel, boolean isVideo, Integer volLevel,
                                                SipMeetingMessageState state) {
                // Records every member state change for the final count.
                heard.add(state);
            }
            public void handleAllLocked(boolean isAllLocked) {
            }
            public void handleAllAudience(boolean isAllAudience, List<String> lists) {
            }
            public void handleLookVideo(String oldTel, String newTel) {
            }
        });
        assertTrue(meeting.createMeeting(false));
        await("member joined", () -> meeting.getMemberMap().containsKey(PHONE));

        meeting.sendAudience(PHONE, false);
        // After audience false, PHONE is Audience, marked as video and at volume level 0.
        await("audience", () -> meeting.getMemberMap().get(PHONE).state == SipMeetingMessageState.Audience);
        MeetingManager.MeetingMemberState member = meeting.getMemberMap().get(PHONE);
        assertTrue(member.isVideo);
        assertEquals(0, member.volLevel);
        meeting.sendAudience(PHONE, true);
        await("speaking", () -> member.state == SipMeetingMessageState.Speaking);
        meeting.alongCall(PHONE, false);
        await("private talk", () -> member.state == SipMeetingMessageState.PrivateTalk);
        meeting.alongCall(PHONE, true);
        await("meeting talk", () -> member.state == SipMeetingMessageState.MeetTalk);
        meeting.addMeetingMember("4001"); // nobody
        // The unanswered number still enters the member map, with state CallstFail.
        await("call failed", () -> meeting.getMemberMap().containsKey("4001")
                && meeting.getMemberMap().get("4001").state == SipMeetingMessageState.CallstFail);
        // Five calls of handleMemberStateChange over the whole sequence, from the join through the
        // failed call.
        assertEquals(5, heard.size());
    }

    @Test
    public void meetingThatFailsToConnectCanBeCreatedAgain() throws Exception {
        login();
        app.getSharedPreferences(SipConfigurationEntry.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(SipConfigurationEntry.DISPATCH_NUM, "4001").commit(); // nobody
        MeetingManager meeting = sip.getMeetingManager(Robolectric.buildActivity(Activity.class).setup().get());
        // Without a meeting, sendFollow and sendLookVideo return false and a toast is shown.
        assertFalse(meeting.sendFollow(PHONE, false)); // no meeting yet
        assertFalse(meeting.sendLookVideo(PHONE, false));
        assertEquals("会议异常", ShadowToast.getTextOfLatestToast());
        // A proxy listener that ignores every event, since this test only watches the requests.
        meeting.registerReceiver((MeetingManager.MeetingEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MeetingManager.MeetingEventListener.class}, (proxy, method, args) -> null));
        assertTrue(meeting.createMeeting(false));
        // The meeting call to an unanswered number ends TERMINATED; once the session is removed, a
        // second createMeeting succeeds and sends a second INVITE.
        awaitState(SipInviteEventTypes.TERMINATED);
        settle();
        sip.removeCurrentSession(); // as the app does on TERMINATED
        assertTrue(meeting.createMeeting(false));
        await("second invite", () -> requests("INVITE").size() == 2);
    }
}
