/*
 * Drives the meeting screen end to end against the test SIP server. Each test first reaches a
 * meeting where join_meet INFO messages naming both 1002 and 1003 have reached the server and a
 * join notice is shown. It then acts through the exit button, the member popup, the all-audience
 * toggle or the add screen. Checks read the messages the server received, the screens' text and
 * selection, and the row the meeting content provider holds once a screen closes. The helpers
 * count INFO messages by type and quoted number, so a tap is proven by a rise in that count rather
 * than by an earlier message.
 */
package com.lormeren.android.zwt.scoopersdk;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.lormeren.android.zwt.AppTestBase;
import com.lormeren.android.zwt.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MeetingActivityTest extends AppTestBase {

    /** The meeting calls the focus, invites each member, shows the joins and is stored on leaving. */
    @Test
    public void meetingInvitesMembersAndIsStored() throws Exception {
        MeetingActivity meeting = connectedMeeting();
        assertEquals("主持人：张三", text(meeting, R.id.tv_host));
        // The meeting begins with an INVITE addressed to 998 whose text also carries JK_MEET.
        assertTrue(received("INVITE sip:998", "JK_MEET"));
        assertTrue(text(meeting, R.id.tv_notify).endsWith("加入会场"));

        meeting.findViewById(R.id.btn_exit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        untilExit();
        assertTrue(meeting.isFinishing());
        assertTrue(received("BYE sip:998"));
        // The stored row is polled because it appears only after the screen closes; an empty table
        // fails moveToFirst and the wait goes on; the cursor is closed on each try by
        // try-with-resources.
        until("meeting history", () -> {
            try (Cursor c = SIPUtil.getSipContext().getMeetingContentProvider()
                    .query(MeetingContentProvider.URI_MEETINGS, null, null, null, null)) {
                return c.moveToFirst() && c.getString(c.getColumnIndex("host_tel")).equals("1001")
                        && c.getString(c.getColumnIndex("remote_tel")).split(",").length == 3;
            }
        });
    }

    /** Each popup item sends its request, all-audience toggles, cancel only closes. */
    @Test
    public void popupItemsSendTheirRequests() throws Exception {
        MeetingActivity meeting = connectedMeeting();
        // Each tap opens that member's popup afresh and waits until one more INFO of that type
        // naming 1002 has arrived than before the tap.
        tapItem(meeting, "1002", R.id.tv_audience, "\"type\":\"audience\"");
        tapItem(meeting, "1002", R.id.tv_follow, "\"type\":\"v_src\"");
        tapItem(meeting, "1002", R.id.tv_look_video, "\"type\":\"look_video\"");
        tapItem(meeting, "1002", R.id.tv_along, "\"type\":\"private_talk\"");
        tapItem(meeting, "1003", R.id.tv_hang_up, "\"type\":\"leave_meet\"");
        MeetingAdapter adapter = (MeetingAdapter) ((GridView) meeting.findViewById(R.id.gridView)).getAdapter();
        // The recall is tapped only once the adapter marks 1003 as left, so it acts on a member
        // the grid shows as gone.
        until("1003 left", () -> adapter.getItemByTel("1003").isLeave());
        tapItem(meeting, "1003", R.id.tv_recall, "\"type\":\"join_meet\"");

        // The all-audience button toggles: after each click its selected state is polled rather
        // than read at once.
        View allAudience = meeting.findViewById(R.id.iv_all_audience);
        allAudience.performClick();
        until("all audience", allAudience::isSelected);
        allAudience.performClick();
        until("all speak", () -> !allAudience.isSelected());

        // Cancel is checked by message count: nothing may reach the server during host.run(500),
        // and the popup must be closed.
        int before = sipServer.received().size();
        PopupWindow popup = openPopup(meeting, "1002");
        popup.getContentView().findViewById(R.id.btn_cancel).performClick();
        host.run(500);
        assertFalse(popup.isShowing());
        assertEquals(before, sipServer.received().size());
    }

    /** Numbers added on the add screen join the grid and are invited; an empty one adds nothing. */
    @Test
    public void addedMembersAreInvited() throws Exception {
        MeetingActivity meeting = connectedMeeting();
        GridView grid = meeting.findViewById(R.id.gridView);
        // Grid position 0 opens the add screen, not a member popup; member positions are shifted
        // by one, as openPopup shows.
        grid.performItemClick(null, 0, 0);
        until("add screen", () -> host.find(AddMeetingMemberActivity.class) != null);
        AddMeetingMemberActivity add = host.find(AddMeetingMemberActivity.class);
        // With the number field still empty, add leaves the screen open.
        add.findViewById(R.id.btn_add).performClick();
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.et_tel)).setText("1004");
        add.findViewById(R.id.btn_add).performClick();
        until("1004 invited", () -> received("INFO sip:", "\"type\":\"join_meet\"", "1004"));
        MeetingAdapter adapter = (MeetingAdapter) grid.getAdapter();
        // The grid then holds three items.
        assertEquals(3, adapter.getItems().size());
        until("1004 joined", () -> text(meeting, R.id.tv_notify).equals("1004加入会场"));
        // A successful add closes the add screen.
        assertNull(host.find(AddMeetingMemberActivity.class));
    }

    /** A meeting screen opened without a host follows a source change and is stored on closing. */
    @Test
    public void meetingWithoutHostFollowsSourceAndIsStored() throws Exception {
        MeetingActivity meeting = connectedMeeting();
        // A second MeetingActivity is started with a bare intent; the row it stores on finishing
        // has an empty host_tel.
        host.launch(new Intent(meeting, MeetingActivity.class));
        MeetingActivity hostless = host.find(MeetingActivity.class);
        // The follow request is sent from the first screen while the second one is open.
        tapItem(meeting, "1002", R.id.tv_follow, "\"type\":\"v_src\"");
        host.run(500);
        hostless.finish();
        until("meeting history", () -> {
            try (Cursor c = SIPUtil.getSipContext().getMeetingContentProvider()
                    .query(MeetingContentProvider.URI_MEETINGS, null, null, null, null)) {
                return c.moveToFirst() && c.getString(c.getColumnIndex("host_tel")).isEmpty();
            }
        });
    }

    /**
     * Common start: launches, waits for the meeting screen, then until the timer view is visible,
     * join_meet has gone to both 1002 and 1003, and a join notice is shown.
     */
    private MeetingActivity connectedMeeting() throws Exception {
        launch("pw1001", 2, true);
        until("meeting screen", () -> host.find(MeetingActivity.class) != null);
        MeetingActivity meeting = host.find(MeetingActivity.class);
        until("members joined", () -> meeting.findViewById(R.id.tv_time).getVisibility() == View.VISIBLE
                && count("\"type\":\"join_meet\"", "1002") > 0 && count("\"type\":\"join_meet\"", "1003") > 0
                && text(meeting, R.id.tv_notify).endsWith("加入会场"));
        return meeting;
    }

    private PopupWindow openPopup(MeetingActivity meeting, String tel) {
        GridView grid = meeting.findViewById(R.id.gridView);
        MeetingAdapter adapter = (MeetingAdapter) grid.getAdapter();
        // Position is the member's list index plus one, because position 0 is the add tile; e.g.
        // the first member, index 0, is clicked at position 1. If getItemByTel's result is not in
        // the list, indexOf gives -1 and the click lands on the add tile, so the popup assertion
        // fails.
        int position = adapter.getItems().indexOf(adapter.getItemByTel(tel)) + 1;
        grid.performItemClick(null, position, position);
        // The click does not return the popup, so the latest one recorded by the Robolectric
        // application shadow is taken.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    private void tapItem(MeetingActivity meeting, String tel, int item, String type) throws Exception {
        // The count before the tap is the baseline, so an earlier message of the same type and
        // number cannot satisfy the wait.
        int sent = count(type, tel);
        openPopup(meeting, tel).getContentView().findViewById(item).performClick();
        until(type + " for " + tel, () -> count(type, tel) > sent);
    }

    private int count(String type, String tel) {
        // Only INFO messages count, and the number must appear inside quotes, so "1002" does not
        // match within a longer number such as 10021.
        return (int) sipServer.received().stream()
                .filter(m -> m.startsWith("INFO") && m.contains(type) && m.contains("\"" + tel + "\"")).count();
    }
}
