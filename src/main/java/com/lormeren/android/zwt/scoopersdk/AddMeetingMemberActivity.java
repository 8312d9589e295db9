package com.lormeren.android.zwt.scoopersdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.Button;

import com.lormeren.android.zwt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * Takes one or more numbers (separated by commas or spaces) and hands them back to the meeting as
 * dialed members in EXTRA_ARGS. Each number also gets an entry in the call info, where the
 * meeting looks up the names of joining members.
 */
@ContentView(R.layout.activity_add_meeting_member)
public class AddMeetingMemberActivity extends BaseActivity {
    public static final String EXTRA_ARGS = "extra_args";

    @InjectView(R.id.et_tel)
    private AppCompatEditText telEditText;

    @InjectView(R.id.btn_add)
    private Button addButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMembers();
            }
        });
    }

    private void addMembers() {
        ArrayList<MeetingMember> members = new ArrayList<MeetingMember>();
        Map<String, Map<String, String>> infos = SIPUtil.instance.getAllCallInfo();
        for (String tel : telEditText.getText().toString().split("[,，\\s]+")) {
            if (tel.isEmpty()) {
                continue;
            }
            members.add(new MeetingMember(tel));
            if (!infos.containsKey(tel)) {
                Map<String, String> info = new HashMap<String, String>();
                info.put("sipuser", tel);
                info.put("username", tel);
                infos.put(tel, info);
            }
        }
        // An empty field adds nothing and leaves the screen open.
        if (members.isEmpty()) {
            return;
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_ARGS, members));
        back();
    }
}
