/*
 * Meeting content provider for a given owner id, or 0 by default.
 */
package com.lormeren.android.zwt.scoopersdk;

public class MeetingContentProvider extends cn.jaldevel.sc_sip.storage.MeetingContentProvider {
	public MeetingContentProvider(long ownerId) {
		super(ownerId);
	}

	public MeetingContentProvider() {
		super(0);
	}
}
