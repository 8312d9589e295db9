// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): the text of a message about to be sent.
package org.pjsip.pjsua2;

public class OnWillSendMsgParam extends MsgParam {
	OnWillSendMsgParam(String msg) {
		super(msg);
	}
}
