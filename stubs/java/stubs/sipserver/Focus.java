// Stand-in for the conference focus of the SIP server (the dispatch number, 998 by default) and for its
// push-to-talk group server: it keeps each meeting's and each PoC group's state and turns every request
// INFO ({"op":"request",...}) into the notify INFOs that reflect it, in the JSON that the SDK parses
// (cn.jaldevel.sc_sip.meeting.MeetingManager, cn.jaldevel.sc_sip.call.SipCall).
package stubs.sipserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sip.Dialog;

final class Focus {

	/** One INFO body to send in a dialog. */
	static final class Out {
		final Dialog to;
		final String body;

		Out(Dialog to, JsonObject body) {
			this.to = to;
			this.body = body.toString();
		}
	}

	/** Tells whether a number can be reached (registered, or an answering number). */
	interface Reach {
		boolean reachable(String tel);
	}

	private final Reach reach;
	private final Map<String, Group> groups = new HashMap<String, Group>();

	Focus(Reach reach) {
		this.reach = reach;
	}

	/** A meeting: the JK_MEET call of its chairman, who sends every request. */
	final class Meeting {
		final Dialog dialog;
		final String chairman;
		final List<String> members = new ArrayList<String>();
		String source;
		boolean allAudience, locked, follow;

		Meeting(Dialog dialog, String chairman) {
			this.dialog = dialog;
			this.chairman = chairman;
			this.source = chairman;
		}

		/**
		 * The notifies to the chairman for one request INFO body, in order; none for a body that is no JSON
		 * object (such as DTMF). IllegalArgumentException for a meeting request that is malformed or names
		 * a number outside the meeting.
		 */
		List<Out> request(String body) {
			List<JsonObject> out = new ArrayList<JsonObject>();
			JsonObject req = parse(body);
			if (req == null) return new ArrayList<Out>();
			if (!"request".equals(text(req, "op")) || !"meeting".equals(text(req, "scope"))) {
				throw new IllegalArgumentException("not a meeting request");
			}
			String type = text(req, "type");
			List<String> tels = tels(req);
			String tel = tels.isEmpty() ? "" : tels.get(0);
			JsonObject state = notify("meeting_state");
			if (type.equals("join_meet") || type.equals("call2meet")) {
				JsonArray joined = new JsonArray();
				for (String t : tels) {
					if (!reach.reachable(t)) {
						out.add(member(t, "callst_fail"));
					} else if (!t.equals(chairman)) {
						if (!members.contains(t)) members.add(t);
						joined.add(t);
					}
				}
				if (joined.size() > 0) {
					state.add("join", joined);
					out.add(0, state);
				}
			} else if (type.equals("leave_meet")) {
				JsonArray left = new JsonArray();
				for (String t : tels) {
					if (members.remove(t)) left.add(t);
				}
				if (left.size() == 0) throw new IllegalArgumentException("not in the meeting");
				if (!members.contains(source)) source = chairman;
				state.add("leave", left);
				out.add(state);
			} else if (type.equals("v_src")) {
				source = tel.isEmpty() ? chairman : inMeeting(tel);
				state.addProperty("v_src", source);
				out.add(state);
			} else if (type.equals("look_video") || type.equals("cancel_video")) {
				state.addProperty("state", "look_video");
				state.addProperty("tel", type.equals("cancel_video") || tel.isEmpty() ? source : inMeeting(tel));
				out.add(state);
			} else if (type.equals("all_audience") || type.equals("all_speak")) {
				allAudience = type.equals("all_audience");
				state.addProperty("all_audience", allAudience ? "on" : "off");
				state.add("members", array(members));
				out.add(state);
			} else if (type.equals("audience") || type.equals("speaking") || type.equals("private_talk")
					|| type.equals("meet_talk")) {
				out.add(member(inMeeting(tel), type));
			} else if (type.equals("meet_lock") || type.equals("meet_unlock")) {
				locked = type.equals("meet_lock");
				state.addProperty("locked", locked ? "on" : "off");
				out.add(state);
			} else if (type.equals("av_follow") || type.equals("no_follow")) {
				follow = type.equals("av_follow");
				state.addProperty("av_follow", follow ? "on" : "off");
				out.add(state);
			} else if (type.equals("meeting_state")) {
				state.addProperty("chairman", chairman);
				state.add("join", array(members));
				state.addProperty("v_src", source);
				state.addProperty("locked", locked ? "on" : "off");
				state.addProperty("av_follow", follow ? "on" : "off");
				state.addProperty("all_audience", allAudience ? "on" : "off");
				out.add(state);
			} else {
				throw new IllegalArgumentException("unknown meeting request " + type);
			}
			List<Out> notifies = new ArrayList<Out>();
			for (JsonObject o : out) notifies.add(new Out(dialog, o));
			return notifies;
		}

		private String inMeeting(String tel) {
			if (!tel.equals(chairman) && !members.contains(tel)) {
				throw new IllegalArgumentException(tel + " is not in the meeting");
			}
			return tel;
		}

		private JsonObject member(String tel, String state) {
			JsonObject o = notify("member_state");
			o.addProperty("member", tel);
			o.addProperty("member_type", "1");
			o.addProperty("state", state);
			return o;
		}

		private JsonObject notify(String type) {
			JsonObject o = new JsonObject();
			o.addProperty("op", "notify");
			o.addProperty("scope", "meeting");
			o.addProperty("type", type);
			return o;
		}
	}

	Meeting meeting(Dialog dialog, String chairman) {
		return new Meeting(dialog, chairman);
	}

	/** A PoC group: the group number, its members' calls, and who holds the floor. */
	static final class Group {
		final String tel;
		final Map<String, Dialog> members = new LinkedHashMap<String, Dialog>();
		String speaker;

		Group(String tel) {
			this.tel = tel;
		}
	}

	Group group(String tel) {
		Group g = groups.get(tel);
		if (g == null) {
			g = new Group(tel);
			groups.put(tel, g);
		}
		return g;
	}

	/** A member's call is up: it gets the member list and the speaker, the others hear of the join. */
	List<Out> join(Group g, String tel, Dialog d) {
		List<Out> out = new ArrayList<Out>();
		JsonObject joined = poc("notify", "group_state", g);
		joined.add("join", array(java.util.Collections.singletonList(tel)));
		for (Dialog other : g.members.values()) out.add(new Out(other, joined));
		g.members.put(tel, d);
		out.add(new Out(d, state(g)));
		if (g.speaker != null) out.add(new Out(d, speaker(g)));
		return out;
	}

	/** A member hung up: the floor is freed if it held it, and the others hear of the leave. */
	List<Out> leave(Group g, String tel) {
		List<Out> out = new ArrayList<Out>();
		if (g.members.remove(tel) == null) return out;
		JsonObject left = poc("notify", "group_state", g);
		left.add("leave", array(java.util.Collections.singletonList(tel)));
		boolean freed = tel.equals(g.speaker);
		if (freed) g.speaker = null;
		for (Dialog d : g.members.values()) {
			out.add(new Out(d, left));
			if (freed) out.add(new Out(d, speaker(g)));
		}
		if (g.members.isEmpty()) groups.remove(g.tel);
		return out;
	}

	/** Floor control: ptt takes a free floor ("ok", every member told the speaker), release_ptt frees it. */
	List<Out> request(Group g, String tel, String body) {
		List<Out> out = new ArrayList<Out>();
		JsonObject req = parse(body);
		if (req == null) return out;
		String type = text(req, "type");
		Dialog d = g.members.get(tel);
		if (!"request".equals(text(req, "op")) || d == null) throw new IllegalArgumentException("not a PoC request");
		if (type.equals("ptt")) {
			JsonObject answer = poc("response", "ptt", g);
			boolean free = g.speaker == null || g.speaker.equals(tel);
			answer.addProperty("result", free ? "ok" : "busy");
			if (!free) answer.addProperty("speaker", g.speaker);
			out.add(new Out(d, answer));
			if (free) {
				g.speaker = tel;
				for (Dialog m : g.members.values()) out.add(new Out(m, speaker(g)));
			}
		} else if (type.equals("release_ptt")) {
			if (tel.equals(g.speaker)) {
				g.speaker = null;
				for (Dialog m : g.members.values()) out.add(new Out(m, speaker(g)));
			}
		} else if (type.equals("group_state")) {
			out.add(new Out(d, state(g)));
		} else {
			throw new IllegalArgumentException("unknown PoC request " + type);
		}
		return out;
	}

	private static JsonObject state(Group g) {
		JsonObject o = poc("notify", "group_state", g);
		o.add("members", array(g.members.keySet()));
		return o;
	}

	private static JsonObject speaker(Group g) {
		JsonObject o = poc("notify", "ptt", g);
		o.addProperty("speaker", g.speaker == null ? "" : g.speaker);
		return o;
	}

	private static JsonObject poc(String op, String type, Group g) {
		JsonObject o = new JsonObject();
		o.addProperty("op", op);
		o.addProperty("type", type);
		o.addProperty("group", g.tel);
		return o;
	}

	private static JsonObject parse(String body) {
		try {
			JsonElement e = JsonParser.parseString(body == null ? "" : body.trim());
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String text(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
	}

	/** "tel" as the SDK sends it, an array of numbers, or a single number. */
	private static List<String> tels(JsonObject o) {
		List<String> tels = new ArrayList<String>();
		JsonElement e = o.get("tel");
		if (e != null && e.isJsonArray()) {
			for (JsonElement t : e.getAsJsonArray()) tels.add(t.getAsString());
		} else if (e != null && e.isJsonPrimitive() && !e.getAsString().isEmpty()) {
			tels.add(e.getAsString());
		}
		return tels;
	}

	private static JsonArray array(Iterable<String> items) {
		JsonArray a = new JsonArray();
		for (String s : items) a.add(s);
		return a;
	}
}
