// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): the status code, media counts and headers of a call operation.
package org.pjsip.pjsua2;

public class CallOpParam {
	pjsip_status_code statusCode;
	CallSetting opt = new CallSetting();
	final SipTxOption txOption = new SipTxOption();

	public CallOpParam() {
	}

	public CallOpParam(boolean useDefaultCallSetting) {
	}

	public void setStatusCode(pjsip_status_code statusCode) {
		this.statusCode = statusCode;
	}

	public CallSetting getOpt() {
		return opt;
	}

	public void setOpt(CallSetting opt) {
		this.opt = opt;
	}

	public SipTxOption getTxOption() {
		return txOption;
	}
}
