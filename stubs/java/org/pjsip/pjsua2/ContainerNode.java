// Part of the stand-in for the pjsua2 SIP library (org.pjsip.pjsua2): one JSON object of a config document.
package org.pjsip.pjsua2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ContainerNode {
	final JsonObject json;

	ContainerNode(JsonObject json) {
		this.json = json;
	}

	private JsonElement get(String name) throws Exception {
		JsonElement e = json.get(name);
		if (e == null)
			throw new Exception("Object \"" + name + "\" not found");
		return e;
	}

	public ContainerNode readContainer(String name) throws Exception {
		return new ContainerNode(get(name).getAsJsonObject());
	}

	int readInt(String name) throws Exception {
		return get(name).getAsInt();
	}
}
