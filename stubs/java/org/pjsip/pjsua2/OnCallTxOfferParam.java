// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): an SDP offer to send (not raised here).
package org.pjsip.pjsua2;

public class OnCallTxOfferParam {
}
