// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): message-waiting info (never raised here).
package org.pjsip.pjsua2;

public class OnMwiInfoParam {
}
