/*
 * Runs as the Android Application and owns one SIP context, kept in a static field with the
 * instance itself once onCreate has run. Callers fill in the call data through the setters.
 * makeCallSip then takes the credentials from callinfo and logs in, or logs in again when already
 * registered; the first login also starts the stack and registers the call receiver. toMakeCallSip
 * either calls the first peer in allcallinfo that is not the own sipuser or opens MeetingActivity,
 * depending on callType. sipCallback reports a result over HTTP on a background thread, and exit
 * unregisters the receiver, shuts the stack down and ends the process.
 */
package com.lormeren.android.zwt.scoopersdk;

import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;
import android.util.Log;

import cn.jaldevel.sc_sip.SipApplication;
import cn.jaldevel.sc_sip.SipCallMediaType;
import cn.jaldevel.sc_sip.SipConfigurationEntry;
import cn.jaldevel.sc_sip.SipConfigurationService;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.app.SCEndPoint;
import cn.jaldevel.sc_sip.app.SipApp;

import com.lormeren.android.zwt.MainActivity;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class SIPUtil extends SipApplication
{
	/**
	 * Null until onCreate has run, so other code can reach the application through it only after
	 * that point.
	 */
	public static SIPUtil instance;
	private static SipContext sip;

	private Map<String, String> callinfo;
	private String sipuser;
	private String sippass;
	private String isdriving;
	private String sessionid;

	private Map<String, Map<String, String>> allcallinfo;

	//会议呼叫或普通呼叫
	private int callType;// 0音频普通，1视频普通，其余为会议

	/**
	 * Fallback server address, used when the configuration service has no HOST or PORT entry.
	 */
	private final String ip = "203.0.113.10";
	private final Integer port = 15098;

	/**
	 * Set to true at the start of exit(); System.exit(0) ends the process, so isExiting stays true
	 * until the process is gone.
	 */
	private boolean exiting = false;

	protected SipCallReceiver sipCallReceiver;

	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install must run here, before onCreate, so that classes in the secondary dex
		// files can be loaded.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();

		//初始化sip点
		sip = getSipContext();
		// Set before any startup call, which only happens on a later login, so the stack starts
		// with this port.
		SipApp.SIP_PORT = 15000;

		this.sipCallReceiver = new SipCallReceiver();
		// Published last, so a non-null instance means the context and the receiver are already
		// set.
		instance = this;
  	}

	/**
	 * Starts the SIP stack, applies its transport settings and registers the call receiver.
	 * Calls made while the stack is started do nothing; after a start that failed, the next call
	 * starts it again and registers the receiver again.
	 */
	private void startup()
	{
		if (!sip.isStarted())
		{
			sip.startup();
			initConfig();
			SipCallReceiver.register(this, sipCallReceiver);
		}
	}

	public void reloginToSip()
	{
		startup();
		// Uses the stored server address (the ip and port fields by default) and whichever sipuser
		// and sippass were set last.
		boolean r = sip.reloginToSip(sipuser,sippass, sip.getConfigurationService().getString(SipConfigurationEntry.HOST, ip),
				sip.getConfigurationService().getInt(SipConfigurationEntry.PORT, port),false);
		Log.i("---------------->>>",r+"");
	}

	public void loginToSip()
	{
		// Does nothing at all while already registered; makeCallSip uses reloginToSip in that
		// case.
		if(!sip.isRegistered())
		{
			startup();
			boolean r = sip.loginToSip(sipuser,sippass, sip.getConfigurationService().getString(SipConfigurationEntry.HOST, ip),
					sip.getConfigurationService().getInt(SipConfigurationEntry.PORT, port),false);
			Log.i("---------------->>>",r+"");
		}
	}

	public void logoutSip()
	{
		// Only logs out; the stack keeps running and the receiver stays registered until onExit.
		sip.logoutSip();
	}

	protected void onExit() {
		//停止服务监听
		SipCallReceiver.unregister(this, sipCallReceiver);
		//关闭sip点
		getSipContext().shutdown();
	}

	public void exit() 
	{
		exiting = true;
		// Order matters: the receiver is unregistered and the stack shut down before onTerminate,
		// and only then does the process end.
		onExit();
		onTerminate();
		System.exit(0);
		exiting = false;
	}

	public void makeCallSip(){
		// Overwrites any values given to setSipuser and setSippass; callinfo must have been set
		// first, or this throws NullPointerException.
		sipuser = callinfo.get("sipuser");
		sippass = callinfo.get("sippass");
		if(!sip.isRegistered())
		{
			loginToSip();
		}
		else
		{
			reloginToSip();
		}
	}

	public void toMakeCallSip()
	{
		// Any value below 2 places a direct call, with 0 as audio and every other such value,
		// negatives included, as video. For example, 2 opens the meeting screen.
		if(callType < 2)
		{
			// Iterates in the map's own order and calls only the first key that differs from
			// sipuser, then stops. An empty map, or one holding only the own number, places no
			// call, and sipuser must not be null.
			for (Map.Entry<String, Map<String, String>> entry : allcallinfo.entrySet())
			{
				if(sipuser.equals(entry.getKey()))
					continue;
				sip.makeCall(entry.getKey(),callType == 0?SipCallMediaType.Audio:SipCallMediaType.Video);
				break;
			}
		}
		else
		{
			Intent meet = new Intent(MainActivity.instance, MeetingActivity.class);
			// The host member is built from callinfo's sipuser through the dial constructor, so
			// its name equals its number; MainActivity.instance must already be set.
			meet.putExtra(MeetingActivity.EXTRA_HOST, new MeetingMember(callinfo.get("sipuser")));
			meet.setAction(MeetingActivity.ACTION_VIDEO);
			MainActivity.instance.startActivity(meet);
		}
	}

	private void initConfig()
	{
		SipConfigurationService configurationService = getSipContext().getConfigurationService();

		// Turns on UDP in the stored configuration for the general and audio entries, then sets
		// matching static flags on SCEndPoint for video and audio.
		configurationService.putBoolean(SipConfigurationEntry.GENERAL_USE_UDP_TRANS, true, true);
		configurationService.putBoolean(SipConfigurationEntry.GENERAL_USE_UDP_TRANS_AUDIO, true, true);
		SCEndPoint.videoUdp = true;
		SCEndPoint.audioUdp = true;
	}

	public void setSipuser(String sipuser) {
		this.sipuser = sipuser;
	}

	public void setSippass(String sippass) {
		this.sippass = sippass;
	}

	public Map<String, String> getCallInfo() {
		return callinfo;
	}

	public Map<String, Map<String, String>> getAllCallInfo() {
		return allcallinfo;
	}

	public int getcallType() {
		return callType;
	}

	public String getIsdriving(){
		return isdriving;
	}

	public void setIsdriving(String isdriving){
		this.isdriving = isdriving;
	}

	public void setCallType(int callType) {
		this.callType = callType;
	}

	public void setAllCallInfo(Map<String, Map<String, String>> calls)
	{
		this.allcallinfo = calls;
	}

	public void setCallInfo(Map<String, String> callinfo)
	{
		this.callinfo = callinfo;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public void sipCallback(final String result)
	{
		// Runs on a new thread for each call, because Android does not allow network requests on
		// the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				OkHttpClient client = new OkHttpClient();
				// The host comes from the configuration with a built-in default. String.valueOf
				// sends the text "null" for an unset sessionid, sipuser or result, and
				// addQueryParameter URL-encodes each value.
				HttpUrl url = HttpUrl.parse("http://" + sip.getConfigurationService().getString("CALLBACK_HOST.SipConfigurationEntry", "203.0.113.20:8080") + "/call_api/sipCallback").newBuilder()
						.addQueryParameter("sessionid", String.valueOf(sessionid))
						.addQueryParameter("tel", String.valueOf(sipuser))
						.addQueryParameter("result", String.valueOf(result))
						.build();
				Request request = new Request.Builder()
						.url(url)
						.build();
				try {
					// The response is closed right away to free the connection; its body is not
					// read.
					client.newCall(request).execute().close();
				} catch (Exception e) {
					// Failures are only logged; the caller is not told whether the report reached
					// the server.
					Log.e("---------------->>>", String.valueOf(e.getMessage()));
					e.printStackTrace();
				}
			}
		}).start();
	}

	public  boolean isExiting()
	{
		return exiting;
	}
}
