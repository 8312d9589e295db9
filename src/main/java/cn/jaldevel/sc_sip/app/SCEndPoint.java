/*
 * Subclasses the pjsua2 endpoint to inspect every outgoing and incoming SIP message, rewriting SDP
 * bodies through MessageObj before the base class handles them. Static fields carry call state
 * between callbacks: the video flag read from a received SDP is applied to later sent ones, and
 * the UDP flags choose how SDP is rewritten. Sending a 603 Decline is reported through the static
 * callback, and RTP packets completed by the native handler are forwarded to the audio TCP socket.
 */
package cn.jaldevel.sc_sip.app;

import android.util.Log;

import cn.jaldevel.sc_sip.sipsdp.MessageObj;

import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnReceivedMsgParam;
import org.pjsip.pjsua2.OnTcpRtpPacketParam;
import org.pjsip.pjsua2.OnTransportStateParam;
import org.pjsip.pjsua2.OnWillSendMsgParam;
import org.pjsip.pjsua2.pjsip_transport_state;
import org.pjsip.socket.AudioTcpSocket;

public class SCEndPoint extends Endpoint {
	public static CallBack callBack;
	public static boolean isVideoCall=false;
	public static String audioTcpAddr = "";
	public static int audioTcpPort = -1;
	public static boolean audioUdp =false;
	public static boolean videoUdp =false;
	public static String videoAddr = "";
	public static int videoPort = -1;
	public static boolean pjsipNotDestroy;

	public interface CallBack{
		public void sendMsg603();
	}

	private static final String TAG = "SCEndPoint";


	/**
	 * Resets the per-call video flag and media addresses; audioUdp, videoUdp and pjsipNotDestroy
	 * keep their values.
	 */
	public static void clearEndPointData() {
		isVideoCall = false;
		videoPort = -1;
		videoAddr = "";
		audioTcpPort = -1;
		audioTcpAddr = "";
	}



	@Override
	public void onWillSendMsg(OnWillSendMsgParam prm) {
		String  originStr = prm.getMsg();
		// Any outgoing message whose text contains 603 Decline triggers sendMsg603, but only when
		// a callback has been set.
		if(originStr.contains("603 Decline")){
			//挂断

			Log.e("SipCall","SCEndPoint 603 Decline");
			if (callBack!= null){
				callBack.sendMsg603();
			}
		}

		MessageObj messageObj = new MessageObj(originStr,true);
		if(messageObj.isAudioChangeSdpStr){
			prm.setMsg(new String(messageObj.handleAudioSdp(audioUdp)));
		}
		if (messageObj.isNeedChangeSdpStr){
			messageObj.isVideo = isVideoCall;
			StringBuffer msgStr = messageObj.handleSendSdp(videoUdp);
			prm.setMsg(new String(msgStr));
			Log.e("SCEndPoint","send "+msgStr.toString());
		}

		super.onWillSendMsg(prm);
	}

	@Override
	public void onReceivedMsg(OnReceivedMsgParam prm) {
		String originStr = prm.getMsg();
		MessageObj messageObj = new MessageObj(originStr,false);
		if(messageObj.isAudioChangeSdpStr){
			messageObj.checkRecvAudioSdp();
		}
		if(messageObj.isNeedChangeSdpStr){
			StringBuffer msgStr = messageObj.handleRecvSdp();
			// Stored statically so SDP sent later for this call uses the same video setting.
			isVideoCall = messageObj.isVideo;
			prm.setMsg(msgStr.toString());
			Log.e("SCEndPoint","receive :"+msgStr);
		}

		super.onReceivedMsg(prm);
	}

	@Override
	public void onTransportState(OnTransportStateParam prm) {
		super.onTransportState(prm);
		Log.e("SCEndPoint",prm.getState().toString());
		// True only when the reported state is the destroy state, compared by enum name.
		pjsipNotDestroy = pjsip_transport_state.PJSIP_TP_STATE_DESTROY.toString().equals(prm.getState().toString());
	}

	@Override
	public void updateAudioTcpFlag(int flag) throws Exception {
		// A flag of 1 marks audio as TCP; any other value, e.g. 0, marks it UDP for the next SDP
		// rewrite.
		if(flag==1)
			audioUdp = false;
		else
			audioUdp = true;
		super.updateAudioTcpFlag(flag);
	}

	@Override
	public void setAudioTcpSendCallback() throws Exception {
		super.setAudioTcpSendCallback();
	}

	@Override
	public void onReceiveBytes(OnTcpRtpPacketParam prm) throws Exception {
		super.onReceiveBytes(prm);
	}

	@Override
	public void onRtpHandlerComplete(OnTcpRtpPacketParam prm) {
		super.onRtpHandlerComplete(prm);
		byte[] bytes = prm.getBYTE();
		if(AudioTcpSocket.getInstance()!=null){
			AudioTcpSocket.getInstance().sendPacket(bytes,bytes.length);
		}
	}
}
