package cn.jaldevel.sc_sip;

/**
 * One finished call for SipHistoryService: the start time is taken when the event is made, the
 * remote number doubles as its display name.
 */
public class SipHistoryEvent {
	private SipCallMediaType mediaType = SipCallMediaType.None;
	private SipCallStatusType status;
	private String remoteParty = "";
	private final long startTime = System.currentTimeMillis();
	private long endTime;

	public SipHistoryEvent() {
	}

	public SipHistoryEvent(SipCallMediaType mediaType, String remoteParty) {
		this.mediaType = mediaType;
		this.remoteParty = remoteParty;
	}

	public SipCallMediaType getMediaType() {
		return mediaType;
	}

	public SipCallStatusType getStatus() {
		return status;
	}

	public void setStatus(SipCallStatusType status) {
		this.status = status;
	}

	public String getRemoteParty() {
		return remoteParty;
	}

	public String getDisplayName() {
		return remoteParty;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
