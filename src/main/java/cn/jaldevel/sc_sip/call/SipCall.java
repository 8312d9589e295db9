/*
 * Wraps a pjsua2 call and turns its native callbacks into Android effects. State changes set the
 * audio mode, track whether the call is connected, clear endpoint data on termination, re-register
 * after a 403 and send an ordered invite broadcast. Media changes connect active audio to the
 * sound device and send a media broadcast. Transaction message bodies are parsed as JSON and
 * broadcast as meeting or PoC events, and PoC events also update the current session's
 * push-to-talk and group membership. Every broadcast is limited to the app's own package.
 */
package cn.jaldevel.sc_sip.call;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.SipInviteEventTypes;
import cn.jaldevel.sc_sip.SipSession;
import cn.jaldevel.sc_sip.app.SCEndPoint;
import cn.jaldevel.sc_sip.app.SipApp;
import cn.jaldevel.sc_sip.event.SipInviteEvent;
import cn.jaldevel.sc_sip.event.SipMediaEvent;
import cn.jaldevel.sc_sip.meeting.MeetingMessage;
import cn.jaldevel.sc_sip.meeting.SipMeetingMessageArgs;
import cn.jaldevel.sc_sip.poc.PoCMessage;
import cn.jaldevel.sc_sip.poc.SipPoCMessageArgs;
import cn.jaldevel.sc_sip.poc.SipPoCMessageOps;
import cn.jaldevel.sc_sip.poc.SipPoCMessageTypes;
import cn.jaldevel.sc_sip.user.SCAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallRxOfferParam;
import org.pjsip.pjsua2.OnCallSdpCreatedParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnCallTransferStatusParam;
import org.pjsip.pjsua2.OnCallTsxStateParam;
import org.pjsip.pjsua2.OnCallTxOfferParam;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_media_status;

import velvirio.cn.sc_base.SCLog;

public class SipCall extends Call {
	public boolean	       isOutgoing;
	public boolean	       incall;


	private SipContext sipContext;

	private static final String TAG = "SipCall";
	/**
	 * incall starts false and becomes true only when the call connects.
	 */
	public SipCall(SCAccount acc, int call_id,SipContext context, boolean isOutgoing) {
		super(acc, call_id);
		this.incall = false;
		sipContext = context;
	}

	@Override
	public void onCallSdpCreated(OnCallSdpCreatedParam prm) {
		super.onCallSdpCreated(prm);
	}

	@Override
	public void onCallRxOffer(OnCallRxOfferParam prm) {
		super.onCallRxOffer(prm);
	}

	@Override
	public void onCallTxOffer(OnCallTxOfferParam prm) {
		super.onCallTxOffer(prm);
	}

	@Override
	public void sendPreStream(String prm) throws Exception {
	    super.sendPreStream(prm);
	}

	@Override
	public void onCallState(OnCallStateParam prm) {
		CallInfo ci;
	    // Without call info nothing is done, not even a broadcast.
	    try {
	      ci = getInfo();
	    } catch (Exception e) {
	      e.printStackTrace();
	      return;
	    }

	    try {
		SipSession session = sipContext.getCurrentSession();
	    try {
			final pjsip_status_code statusCode = ci.getLastStatusCode();
			if (statusCode != null) {
				if(statusCode.swigValue() == 403) {
					// Toast needs the main thread, so the message is posted to the main looper
					// instead of shown from this callback.
					new Handler(sipContext.getContext().getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(sipContext.getContext(), "呼叫失败! " + statusCode.toString(), Toast.LENGTH_SHORT).show();
						}
					});
					// Marked unregistered, so the loop or the next call renews it once this call's
					// session is gone (reRegister() waits while a session is current).
					sipContext.setRegStatus(false);
					sipContext.reRegister();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		AudioManager audioManager = (AudioManager) sipContext.getContext().getSystemService(Context.AUDIO_SERVICE);
	    SipInviteEventTypes state = SipInviteEventTypes.p2s(ci.getState());
		switch (state) {
			case INPROGRESS:
				audioManager.setMode(AudioManager.MODE_RINGTONE);
				break;
			case CONNECTED:
				incall = true;
				try {
					// The call-id string is sent as pre-stream data only when it is non-empty.
					StringBuffer buffer = new StringBuffer(ci.getCallIdString());
					if(!TextUtils.isEmpty(buffer))
						sendPreStream(new String(buffer));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// MODE_IN_COMMUNICATION exists from API 11; older devices fall back to
				// MODE_IN_CALL.
				audioManager.setMode(Build.VERSION.SDK_INT >= 11 ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_IN_CALL);
				break;
			case TERMINATED:
				audioManager.setMode(AudioManager.MODE_NORMAL);
				// Clears the static video flag and media addresses so the next call starts from
				// defaults.
				SCEndPoint.clearEndPointData();
				incall = false;
				break;
			default:
				break;
		}

	    // Any exception after the session lookup, including one from a null session here, skips
	    // the broadcast.
	    sendCallStateBroadCast(session.getId(),SipInviteEventTypes.p2s(ci.getState()));
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}

	@Override
	public void onCallTransferStatus(OnCallTransferStatusParam prm) {
		super.onCallTransferStatus(prm);
	}

	@Override
	public void onCallTsxState(OnCallTsxStateParam prm) {
		//预处理
		super.onCallTsxState(prm);

		// The message body is taken as the last line of the received message
		String lines[] = prm.getE().getBody().getTsxState().getSrc().getRdata().getWholeMsg().split("\n");
		String body = lines[lines.length-1];
		if (body.length()>0){
			SCLog.w(TAG, body);
			JSONObject msg = null;
			// A body that is not a JSON object is logged and dropped.
			try {
				msg = new JSONObject(body);
			} catch (JSONException e) {
				SCLog.e(TAG, "can not parse to correct info");
				return;
			}

			// The word meeting anywhere in the body, as key or value, selects the meeting path;
			// all other JSON goes to PoC.
			if(body.contains("meeting")){
				MeetingMessage meetingMessage = new MeetingMessage(msg);
				SipMeetingMessageArgs args = new SipMeetingMessageArgs(meetingMessage);
				Intent intent = new Intent(SipMeetingMessageArgs.ACTION_MEETING_EVENT);
				intent.setPackage(sipContext.getContext().getPackageName());
		        intent.putExtra(SipMeetingMessageArgs.EXTRA_EMBEDDED, args);
		        sipContext.getContext().sendBroadcast(intent);
			}
			else {
				PoCMessage pocMessage = new PoCMessage(msg);
				SipPoCMessageArgs args = new SipPoCMessageArgs(pocMessage);
				Intent intent = new Intent(SipPoCMessageArgs.ACTION_POC_EVENT);
				intent.setPackage(sipContext.getContext().getPackageName());
		        intent.putExtra(SipPoCMessageArgs.EXTRA_EMBEDDED, args);
		        sipContext.getContext().sendBroadcast(intent);
				// PoC messages are broadcast first and then applied to the current session.
				processPoC(args);
			}
		}
	}

	/**
	 * 处理poc消息
	 */
	private void processPoC(SipPoCMessageArgs args){
		// Messages arriving with no current session are broadcast but change nothing.
		SipSession session = sipContext.getCurrentSession();
		if(session==null)
			return;
		SipPoCMessageOps op = args.getOp();
		SipPoCMessageTypes type = args.getType();

		PoCMessage message = args.getMessage();
		if(SipPoCMessageTypes.PTT == type){
			if(op == SipPoCMessageOps.RESPONSE){
				// PTT is granted only if the server answers ok and the button is still held; an ok
				// arriving after release turns it off.
				if (TextUtils.equals("ok", message.optString("result")) && session.isPTTPressed()) {
					session.setPTTOn(true);
				}
				else{
					session.setPTTOn(false);
				}
			}
			else if(op == SipPoCMessageOps.NOTIFY ){
				String speaker = message.optString("speaker");
				if (!TextUtils.isEmpty(speaker)){
					// Only the logged-in user as speaker turns PTT on; another speaker or a
					// missing one turns it off.
					if(speaker.equals(sipContext.getLoginUser())){
						session.setPTTOn(true);
					}
					else{
						session.setPTTOn(false);
					}
				}
				else{
					session.setPTTOn(false);
				}
			}
		}
		else if(SipPoCMessageTypes.GroupState == type){
			String group = message.optString("group");
			// An empty group name leaves any earlier group setting in place, so members are still
			// checked if the session already counts as a group.
			if (!TextUtils.isEmpty(group)){
				session.pocGroup = true;
				session.pocGroupTel = group;
			}
			if (session.isPoCGroup()){
				checkPoCGroupMembers(session, message);
			}
		}
	}

	/**
	 * 检查poc group成员
	 */
	private void checkPoCGroupMembers(SipSession session,PoCMessage message) {
		// Members and joins are added before leaves are removed, so a name in both join and leave
		// is handled last by removal.
		JSONArray members = message.optJSONArray("members");
		if (members!=null){
			for (int i=0;i<members.length();i++){
				session.addPoCGroupMember(members.optString(i));
			}
		}
		JSONArray joined = message.optJSONArray("join");
		if (joined!=null){
			for (int i=0;i<joined.length();i++){
				session.addPoCGroupMember(joined.optString(i));
			}
		}
		JSONArray left = message.optJSONArray("leave");
		if (left!=null){
			for (int i=0;i<left.length();i++){
				session.removePoCGroupMember(left.optString(i));
			}
		}
	}

	@Override
	public void onCallMediaState(OnCallMediaStateParam prm) {
		CallInfo ci;
	    try {
	      ci = getInfo();
	    } catch (Exception e) {
	    	Log.e(TAG, e.getMessage());
	    	e.printStackTrace();
	      return;
	    }
	    CallMediaInfoVector callMediaInfoVector = ci.getMedia();

		// The media broadcast is sent before any audio is connected.
		sendCallMediaBroadCast(getId());

	    for (int i = 0; i < callMediaInfoVector.size(); i++) {
	      CallMediaInfo mediaInfo = callMediaInfoVector.get(i);
	      // Audio that is active or held by the remote side is connected in both directions,
	      // microphone to call and call to speaker.
	      if (mediaInfo.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
	          (mediaInfo.getStatus() ==
	              pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
	           mediaInfo.getStatus() ==
	              pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
	      {
	        AudioMedia audioMedia = AudioMedia.typecastFromMedia(getMedia(i));

	        // A failure on one stream is logged and the loop moves on to the next.
	        try {
	          // Connect the call audio media to sound device
	          AudDevManager audDevManager = SipApp.ep.audDevManager();

	          audDevManager.getCaptureDevMedia().startTransmit(audioMedia);
	          audioMedia.startTransmit(audDevManager.getPlaybackDevMedia());

	        } catch (Exception e) {
	        	e.printStackTrace();
	        	Log.e(TAG, "call error"+e.getMessage());
	        }
	      }
	    }
	}
	
	@Override
	protected void finalize() {
		Log.e("SipCall","finalize  --------------------");
		
		// The finalizer runs on a garbage-collector thread, so that thread is registered with the
		// native library through the context before the base finalizer runs.
		sipContext.libRegisterThread(Thread.currentThread().getName());
		super.finalize();
	}

	private void sendCallStateBroadCast(int streamId,SipInviteEventTypes type){
		Intent intent = new  Intent("cn.jaldevel.sip.SipInviteEventArgs.ACTION_INVITE_EVENT");
		intent.setPackage(sipContext.getContext().getPackageName());
		boolean isRinging = false;
		try {
			Log.e("SipCall",getInfo().getLastStatusCode().toString());
			// Ringing is 1 when the last status code is 180 Ringing; if call info cannot be read
			// it stays 0.
			isRinging = getInfo().getLastStatusCode().toString().equals(pjsip_status_code.PJSIP_SC_RINGING.toString())?true:false;
		} catch (Exception e) {
			e.printStackTrace();
		} 

		SipInviteEvent args = new SipInviteEvent(streamId,type,isRinging?1:0);
		intent.putExtra("EXTRA_SipEventArgsINVITE_ARGS", args);
	    // Sent as an ordered broadcast with no receiver permission, under an action and extra key
	    // that receivers must match exactly.
	    sipContext.getContext().sendOrderedBroadcast(intent, null);
	}


	private void sendCallMediaBroadCast(int id){
		Intent intent = new Intent("cn.jaldevel.sip.SipMediaEventArgs.ACTION_MEDIA_EVENT");
		intent.setPackage(sipContext.getContext().getPackageName());
		SipMediaEvent mevent = new SipMediaEvent(id);
		// The extra key includes trailing spaces, so receivers must read it with exactly this
		// string.
		intent.putExtra("EXTRA_SipEventArgsMEDIA_ARGS    ", mevent);
		sipContext.getContext().sendOrderedBroadcast(intent, null);
	}

	public SipContext getSipContext() {
		return sipContext;
	}
}
