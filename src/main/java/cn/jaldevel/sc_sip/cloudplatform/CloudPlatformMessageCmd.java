package cn.jaldevel.sc_sip.cloudplatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One PTZ (pan, tilt, zoom) command for a camera: what to do (for example "up", "zoom_in",
 * "preset") and its value (a speed or a preset point).
 */
public class CloudPlatformMessageCmd {
	private final String type;
	private final int value;

	public CloudPlatformMessageCmd(String type, int value) {
		this.type = type;
		this.value = value;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", type);
		json.put("value", value);
		return json;
	}
}
