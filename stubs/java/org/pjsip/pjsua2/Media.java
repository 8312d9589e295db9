// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): a media port of the conference bridge.
package org.pjsip.pjsua2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Media {
	/** The media this one transmits to. */
	final Set<Media> sinks = Collections.synchronizedSet(new HashSet<Media>());
}
