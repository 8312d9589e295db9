// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): a list of SIP headers.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class SipHeaderVector extends ArrayList<SipHeader> {
}
