package cn.jaldevel.sc_sip;

import android.text.TextUtils;
import android.util.Log;

import cn.jaldevel.sc_sip.app.SCEndPoint;
import cn.jaldevel.sc_sip.call.SipCall;
import cn.jaldevel.sc_sip.meeting.SipMeetingMessageTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.camera.SCCamera;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSendRequestParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.SipTxOption;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Wraps one SipCall and keeps the POC group, push-to-talk and meeting state for it. Most call
 * operations catch and log exceptions instead of throwing.
 */
public class SipSession
{
	private static final String TAG = SipSession.class.getCanonicalName();
	
	private boolean isSurveillance = false;
	private long startTime = 0;
	
	public void setStartTime(long start){
		this.startTime = start;
	}

	/*
	 * Sip call instance
	 */
	private SipCall currentCall;

	private SipContext mSipContext;

	/*
	 * POC Group
	 */
	public boolean pocGroup = false;
	public String pocGroupTel = null;
	// poc-group members
	private Set<String> pocGroupMembers = new HashSet<String>();
	// POC 
	private boolean _poc = false;
	/**
	 * Volatile so that a press or release made on one thread is seen by readers on other threads.
	 */
	private volatile boolean _pttPressed = false;


	public SipSession(SipCall call)
	{
		/* 
		 * Session object should always have associated call - 
		 * it is not possible to send a message without having a call
		 */
		this.currentCall = call;
		// The call is dereferenced here, so a null call throws at construction. The later null
		// checks on currentCall do not cover this.
		this.mSipContext = call.getSipContext();
	}

	/**
	 * Gets the media type associated with the call
	 * @return The media call type (@see MediaType) associated with the session
	 */
	public SipCallMediaType getMediaType()
	{
		if (this.currentCall != null)
		{
			// Video or audio comes from the static SCEndPoint.isVideoCall flag, which every
			// session shares. Only the presence of a call is per session.
			if (SCEndPoint.isVideoCall)
			{
				return SipCallMediaType.Video;
			}
			
			return SipCallMediaType.Audio;
		}

		return SipCallMediaType.None;
	}


	/**
	 * Returns the session associated call Id.
	 * 
	 * @return int The callId
	 */
	public int getId()
	{		
		return this.currentCall.getId();
	}
	
	
	/**
	 * Returns the call Id String
	 * 
	 * @return String 
	 */
	public String getCallIDString()
	{	
		// Stays null when getInfo throws, so callers must handle a null ID.
		String callIDString = null;
		
		try {
			callIDString = this.currentCall.getInfo().getCallIdString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return callIDString;
	}


	/**
	 * Creates a new direct outgoing call
	 * 
	 * @param callee
	 *            The callee (target)
	 * @param prm
	 *            The call operation parameters
	 */
	public void createOutgoingCall(final String callee, final CallOpParam prm)
	{
		try
		{
			if (this.currentCall == null)
			{
				return;
			}

			// The flag is set before makeCall and stays true even if makeCall throws.
			this.currentCall.isOutgoing = true;
			this.currentCall.makeCall(callee, prm);

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Accept call  
	 * Does nothing if the call is no longer valid
	 */
	public void acceptCall()
	{
	    CallOpParam prm = new CallOpParam();
	    prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
	    acceptCall(prm);
	}

	/**
	 * Accept call  
	 * Does nothing if the call is no longer valid
	 * @param prm
	 */
	public void acceptCall(CallOpParam prm)
	{
		try
		{
			// Registers the calling thread with the SIP library before answering, because accept
			// may be called from an app thread.
			mSipContext.libRegisterThread(Thread.currentThread().getName());
			this.currentCall.answer(prm);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Terminates the current call - DECLINE
	 * Does nothing if the call is no longer valid
	 */
	public void hangUpCall()
	{
	    CallOpParam prm = new CallOpParam();
	    prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
	    hangUpCall(prm);
	}

	/**
	 * Terminates the current call
	 * Does nothing if the call is no longer valid
	 * @param prm 
	 */
	public void hangUpCall(CallOpParam prm)
	{
		try
		{
			mSipContext.libRegisterThread(Thread.currentThread().getName());
			this.currentCall.hangup(prm);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Check if the call is an out-going call
	 * 
	 * @return boolean flag
	 */
	public boolean isOutgoing()
	{
		return this.currentCall.isOutgoing;
	}

	/**
	 * Returns the remote party display name.
	 * 
	 * @return String The display name. An empty string if
	 *         unavailable
	 */
	public String getRemotePartyDisplayName() {
		String who = "";
		try {
			who = currentCall.getInfo().getRemoteUri();
			String []ws =  who.split(":");
			who = ws[1].split("@")[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return who;
	}

	/**
	 * Gets the invite event type for the call's current state
	 * @return the event type, or null if unavailable
	 */
	public SipInviteEventTypes getEventType()
	{
		pjsip_inv_state sipCallInviteState = null;

		try
		{
			// Null when there is no call or when getInfo fails.
			sipCallInviteState = this.currentCall != null ? this.currentCall.getInfo().getState() : null;
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return sipCallInviteState != null ? SipInviteEventTypes.p2s(sipCallInviteState) : null;
	}
	
	/**
	 * Gets the current state of the session
	 * 
	 * @return SipInviteState The current state
	 */
	public SipInviteEventTypes getState()
	{
		return getEventType();
	}
	
	/**
	 * Returns a boolean indicating whether this is a video session
	 * @return boolean flag
	 */
	public boolean isVideoCall() {
	    if (this.currentCall != null) {
		return SCEndPoint.isVideoCall;
	    } else {
		return false;
	    }
	}
	
	public long getStartTime(){
		return this.startTime;
	}
	
	/*********************POC**************/
	
	public void sendDTMF(String dtmf)
	{
		try
		{
			this.currentCall.dialDtmf(dtmf);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void sendCall2Meet(String xml){
		// A null or empty body is logged and nothing is sent.
		if (TextUtils.isEmpty(xml)){
			Log.e(TAG,"json is null");
			return;
		}
		this.sendInfo(xml,"application/xml");
	}
	
	/**
	 * PTT Off - INFO
	 */
	public void releasePTT() {
	    // Cleared before the INFO is sent, so isPTTPressed reads false even if sending fails.
	    _pttPressed = false;
	    String opts = null;
	    JSONObject json = new JSONObject();
	    
	    try {
		json.put("op", "request");
		json.put("type","release_ptt");
	    } catch (JSONException jsonE) {
		String errMsg = jsonE.getMessage();
		Log.e(TAG, errMsg);
	    }
	    
	    opts = json.toString();
	    
	    this.sendInfo(opts, "application/xml");
	    
	    // After release the microphone is muted. Speakerphone is re-applied from the stored
	    // speaker setting so audio routing does not change.
	    mSipContext.setMicrophoneMute(true);
	    mSipContext.setSpeakerphoneOn(mSipContext.isSpeakerOn());
	}
	
	public void setPTTOn(boolean on)
	{
		// Both branches re-apply the same speaker state; only the microphone mute differs.
		if (on == true){
			mSipContext.setMicrophoneMute(false);
			mSipContext.setSpeakerphoneOn(mSipContext.isSpeakerOn());
		}
		else {
			mSipContext.setMicrophoneMute(true);
			mSipContext.setSpeakerphoneOn(mSipContext.isSpeakerOn());
		}
	}
	
	/**
	 * if call-remotePartyDisplayName is poc-group.
	 * @return boolean flag
	 */
	public boolean isPoCGroup() {
		return this.pocGroup;
	}

	/**
	 * get poc-group remotePartyDisplayName
	 * @return string
	 */
	public String getPoCGroupTel() {
		return this.pocGroupTel;
	}

	/**
	 * member online - addOnLine poc-group members
	 * @param tel
	 */
	public void addPoCGroupMember(String tel) {
		// Null or empty numbers are ignored. The set drops duplicates.
		if (TextUtils.isEmpty(tel)) return;
		this.pocGroupMembers.add(tel);
	}

	/**
	 * member offline - removeOffLine poc-group members
	 * @param tel
	 */
	public void removePoCGroupMember(String tel) {
		if (TextUtils.isEmpty(tel)) return;
		this.pocGroupMembers.remove(tel);
	}

	/**
	 * get poc-group members
	 * @return Collection<String>
	 */
	public Collection<String> getPoCGroupMembers() {
		// Returns a copy, so callers can iterate while members are added or removed.
		return new ArrayList<String>(this.pocGroupMembers);
	}

	public boolean isPoC()
	{
		return this._poc;
	}

	public void setPoC(boolean poc)
	{
		this._poc = poc;
	}

	public boolean isPTTPressed() {
		return this._pttPressed;
	}
	
	/**
	 * PTT On - INFO
	 */
	public void requestPTT() {
		// Set before sending and stays true if the INFO fails.
		this._pttPressed = true;
	    String opts = null;
	    JSONObject json = new JSONObject();

	    try {
		json.put("op", "request");
		json.put("type","ptt");
	    } catch (JSONException jsonE) {
		String errMsg = jsonE.getMessage();
		Log.e(TAG, errMsg);
	    }  
	    
	    opts = json.toString();
	    
	    this.sendInfo(opts, "application/xml");
	}
	
	/**
	 * Send INFO
	 * @param request
	 * @param type
	 * @return boolean flag
	 */
	public boolean sendInfo(String request,String type){
		
		// True only means sendRequest did not throw. No reply from the remote side is checked.
		CallSendRequestParam csrp = new CallSendRequestParam();						
		SipTxOption sipTxOption = new SipTxOption();
		
		sipTxOption.setContentType(type);
		sipTxOption.setMsgBody(request);
		csrp.setMethod("INFO");
		csrp.setTxOption(sipTxOption);
		
		boolean sent;
		try {
			this.currentCall.sendRequest(csrp);
			sent = true;
		} catch (Exception e) {
			e.printStackTrace();
			sent = false;
		}
		return sent;
	}
	
	/**********************************************/
	
	/**
	 * Send REFER
	 * @param number
	 * @return boolean flag
	 */
	public boolean sendRefer(String number){
		CallSendRequestParam csrp = new CallSendRequestParam();						
		SipTxOption sipTxOption = new SipTxOption();
		
		SipHeaderVector headers = sipTxOption.getHeaders();
		
		SipHeader sipHeader = new SipHeader();
		sipHeader.setHName("Refer-To");
		sipHeader.setHValue("<sip:"+number+"@"+mSipContext.getAccount().getServer()+">");
		
		headers.add(sipHeader);
		
		csrp.setMethod("REFER");
		csrp.setTxOption(sipTxOption);
		boolean sent;
		try {
			this.currentCall.sendRequest(csrp);
			sent = true;
		} catch (Exception e) {
			e.printStackTrace();
			sent = false;
		}
		return sent;
	}
	
	public void setMaxVolume(){
		mSipContext.setMaxVolume();
	}
	
	public void toggleCamera(SCCamera scCamera) {
		if (SCCamera.getInstance() != null){
			int camCount = SCCamera.getCamCount();
			// With two cameras this flips between 0 and 1. Otherwise it cycles: with three
			// cameras, index 2 goes to 0.
			if (camCount == 2) {
				if (scCamera.camIdx == 0)
					scCamera.switchDevice(1);
				else
					scCamera.switchDevice(0);
			} else {
				int nextIdx = (scCamera.camIdx + 1) % camCount;
				scCamera.switchDevice(nextIdx);
			}
		}
	}
	
	public void sendPreview(boolean isRunning){
		SCCamera.getInstance().isRunning = isRunning;
	}
	
	public boolean isMeeting() {
		return meeting;
	}

	public void setMeeting(boolean meeting) {
		this.meeting = meeting;
	}

	public boolean isHost() {
		return host;
	}

	public void setHost(boolean host) {
		this.host = host;
	}

	public List<String> getMeetingMembers() {
		return meetingMembers;
	}

	/**
	 * The lock plus the contains check keep the list free of duplicates. getMeetingMembers returns
	 * this same list without the lock.
	 */
	public void addMeetingMembers(String tel) {
		synchronized (meetingMembers) {
			if (!meetingMembers.contains(tel)){
				meetingMembers.add(tel);
			}
		}
	}

	public void removeMeetingMember(String tel) {
		synchronized (meetingMembers) {
			if (meetingMembers.contains(tel)){
				meetingMembers.remove(tel);
			}
		}
	}
	
	public void sendMeetingConReq(SipMeetingMessageTypes type){
		this.sendMeetingConReq(type, null);
	}
	
	 public void sendMeetingConReq(SipMeetingMessageTypes type,String tel) {
		    JSONObject json = new JSONObject();
		    
		    try {
			json.put("op", "request");
			json.put("scope","meeting");
			// The type key comes from valueGetKey. A tel, when given, is sent as a one-element
			// array such as "tel":["2001"]; with no tel the key is left out.
			json.put("type",SipMeetingMessageTypes.valueGetKey(type));
			if (tel != null){
				JSONArray items = new JSONArray();
				items.put(tel);
				json.put("tel",items);
			}
		    } catch (JSONException jsonE) {
			String errMsg = jsonE.getMessage();
			Log.e(TAG, errMsg);
		    }
		    
		    this.sendInfo(json.toString(), "application/xml");
	 }
	
	  private boolean meeting = false;
	  private boolean host = false;
	  private final List<String> meetingMembers = new ArrayList<String>();
	
	  public void setMicrophoneMute(boolean on){
		  mSipContext.setMicrophoneMute(on);
	  }
	  
	  public boolean isSurveillance() {
	    return isSurveillance;
	  }

	  public void setSurveillance(boolean isSurveillance) {
	    this.isSurveillance = isSurveillance;
	  }
	}
