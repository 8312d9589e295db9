// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): a received SDP offer (not raised here).
package org.pjsip.pjsua2;

public class OnCallRxOfferParam {
}
