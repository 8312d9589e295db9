// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): a call media change (read through Call.getInfo).
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}
