// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): a media type.
package org.pjsip.pjsua2;

public class SipMediaType {
}
