// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): the text of a received message before it is processed.
package org.pjsip.pjsua2;

public class OnReceivedMsgParam extends MsgParam {
	OnReceivedMsgParam(String msg) {
		super(msg);
	}
}
