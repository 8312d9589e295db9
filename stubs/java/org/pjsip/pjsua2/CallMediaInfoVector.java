// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): a list of call media.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class CallMediaInfoVector extends ArrayList<CallMediaInfo> {
}
