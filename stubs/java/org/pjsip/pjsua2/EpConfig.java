// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): endpoint settings.
package org.pjsip.pjsua2;

public class EpConfig {
	final LogConfig logConfig = new LogConfig();
	final UaConfig uaConfig = new UaConfig();
	final MediaConfig medConfig = new MediaConfig();

	public LogConfig getLogConfig() {
		return logConfig;
	}

	public UaConfig getUaConfig() {
		return uaConfig;
	}

	public MediaConfig getMedConfig() {
		return medConfig;
	}

	/** The config file carries no endpoint settings that the callers read. */
	public void readObject(ContainerNode node) throws Exception {
	}
}
