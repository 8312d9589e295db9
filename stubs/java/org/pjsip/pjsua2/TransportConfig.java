// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): a transport's port.
package org.pjsip.pjsua2;

public class TransportConfig {
	int port;

	public void setPort(int port) {
		this.port = port;
	}

	public void readObject(ContainerNode node) throws Exception {
		port = node.readInt("port");
	}
}
