// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): a created SDP (not raised here).
package org.pjsip.pjsua2;

public class OnCallSdpCreatedParam {
}
