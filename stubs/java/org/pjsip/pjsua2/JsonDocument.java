// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): a JSON config document.
package org.pjsip.pjsua2;

import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.Reader;

public class JsonDocument {
	private ContainerNode root;

	public void loadFile(String filename) throws Exception {
		Reader in = new FileReader(filename);
		try {
			root = new ContainerNode(JsonParser.parseReader(in).getAsJsonObject());
		} finally {
			in.close();
		}
	}

	public ContainerNode getRootContainer() {
		return root;
	}

	public void delete() {
		root = null;
	}
}
