// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): the content of an instant message.
package org.pjsip.pjsua2;

public class SendInstantMessageParam {
	String contentType;
	String content;

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
