// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): the start of a registration.
package org.pjsip.pjsua2;

public class OnRegStartedParam {
}
