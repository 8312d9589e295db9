/*
 * Fills caller-supplied collections with a fixed index of injection points: which fields of each
 * of four activities carry the InjectView annotation, which classes hold injection points, and
 * which types may be bound. The fill methods only add to the collections passed in and return
 * nothing, so the caller owns them and reads the result. The constructor and method maps are left
 * unchanged, and the fragment manager types are added only when FragmentUtil reports them.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

public class AnnotationDatabaseImpl extends AnnotationDatabase {
	/**
	 * Reuses any inner map already stored under the InjectView key and creates one only when it is
	 * absent. Each put below replaces, rather than merges, a field set already stored for the same
	 * activity.
	 */
	public void fillAnnotationClassesAndFieldsNames (HashMap<String, Map<String,Set<String>>> map) {
		Map<String, Set<String>> annotationValues;
		Set<String> names;

		// Annotation class: roboguice.inject.InjectView

		annotationValues = map.get("roboguice.inject.InjectView");
		if (annotationValues==null) {
			annotationValues = new HashMap<String, Set<String>>();
			map.put("roboguice.inject.InjectView", annotationValues);
		}

		names = new HashSet<String>();
		names.add("ll_video");
		names.add("ttv_remote");
		names.add("tv_number");
		names.add("btn_accept");
		names.add("btn_hangup");
		names.add("tv_state");
		names.add("ttv_local");
		annotationValues.put("com.lormeren.android.zwt.scoopersdk.VideoActivity", names);

		names = new HashSet<String>();
		names.add("tv_number");
		names.add("btn_accept");
		names.add("btn_hangup");
		names.add("tv_state");
		annotationValues.put("com.lormeren.android.zwt.scoopersdk.VoiceActivity", names);

		names = new HashSet<String>();
		names.add("topLayout");
		names.add("smallRemoteLayout");
		names.add("timeTextView");
		names.add("hostTextView");
		names.add("bottomLayout");
		names.add("hostCircleGridItem");
		names.add("bgImageView");
		names.add("localTextureView");
		names.add("notifyTextView");
		names.add("backButton");
		names.add("gridView");
		names.add("smallRemoteTextureView");
		names.add("allAudienceImageView");
		annotationValues.put("com.lormeren.android.zwt.scoopersdk.MeetingActivity", names);

		names = new HashSet<String>();
		names.add("telEditText");
		names.add("addButton");
		annotationValues.put("com.lormeren.android.zwt.scoopersdk.AddMeetingMemberActivity", names);

	}


	/**
	 * Names the same four activities that are keyed in the field map above, so the two lists need
	 * to change together.
	 */
	public void fillClassesContainingInjectionPointSet (HashSet<String> set) {
		set.add("com.lormeren.android.zwt.scoopersdk.VideoActivity");
		set.add("com.lormeren.android.zwt.scoopersdk.VoiceActivity");
		set.add("com.lormeren.android.zwt.scoopersdk.MeetingActivity");
		set.add("com.lormeren.android.zwt.scoopersdk.AddMeetingMemberActivity");
	}

	/**
	 * Adds nothing, so the map comes back exactly as it was passed in.
	 */
	public void fillAnnotationClassesAndConstructors (HashMap<String, Map<String,Set<String>>> map) {
	 	// Each InjectConstructor-annotated constructor has an entry

	}

	public void fillAnnotationClassesAndMethods(HashMap<String, Map<String,Set<String>>> map) {
		// Each InjectMethod-annotated method has an entry

	}

	/**
	 * The entries are view and widget types. The two fragment manager types depend on FragmentUtil
	 * flags that are read each time this method is called.
	 */
	public void fillBindableClasses(java.util.HashSet<String> set) {
        set.add("android.widget.LinearLayout");
        set.add("android.widget.TextView");
        set.add("android.widget.GridView");
        set.add("com.lormeren.android.zwt.scoopersdk.CircleGridItem");
        set.add("android.widget.ImageView");
        set.add("android.widget.Button");
        set.add("android.view.TextureView");
        set.add("android.support.v7.widget.AppCompatEditText");

        if (FragmentUtil.hasNative)
            set.add("android.app.FragmentManager");
        if (FragmentUtil.hasSupport)
            set.add("android.support.v4.app.FragmentManager");

	}
}
