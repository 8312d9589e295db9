// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): base of the message hook params: the whole text of a SIP message.
package org.pjsip.pjsua2;

abstract class MsgParam {
	String msg;

	MsgParam(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
