/*
 * Records call events as rows through the context's content provider, turning each event's fields
 * into named columns.
 */
package cn.jaldevel.sc_sip;

import android.content.ContentValues;

import cn.jaldevel.sc_sip.storage.SipContentProvider;

public class SipHistoryService {
	private static final String TAG = SipHistoryService.class.getCanonicalName();
	
	private SipContext sipContext;
    boolean enabled = true;

	/**
	 * SipHistoryService constructor
	 * @param sipContext sip context
	 */
	public SipHistoryService(SipContext sipContext) {
		super();
		this.sipContext = sipContext;
	}

	/**
	 * Skips null events and does nothing while enabled is false. Type and status are written as
	 * their toString text, remote_id and remote only when a remote party is set, and start and end
	 * on every call. Each call inserts one row at URI_CALLS.
	 */
	public void addEvent(SipHistoryEvent ev) {
		if(ev == null){
    		return;
    	}
    	if (!enabled)
    	    return;
		ContentValues values = new ContentValues();
        if (ev.getMediaType() != null){
			values.put("type", ev.getMediaType().toString());
		}
        if (ev.getStatus() != null){
			values.put("status", ev.getStatus().toString());
		}
        if (ev.getRemoteParty() != null){
			values.put("remote_id", ev.getRemoteParty());
			values.put("remote", ev.getDisplayName());
		}
		values.put("start",
				ev.getStartTime());
		values.put("end", ev.getEndTime());
		sipContext.getSipContentProvider().insert(SipContentProvider.URI_CALLS, values);
	}
	

}
