/*
 * Checks, under Robolectric, that call events given to SipHistoryService become rows that
 * CallHistoryManager reads back. It covers column names and values, lookup by uuid, grouping by
 * remote with a per-remote count, and clearing. A second test writes raw rows through the meeting
 * content provider. It checks that a "groupby/<column>" path under its URI collapses rows by that
 * column, and that delete removes only the rows matching its selection. Each test builds its own
 * SipContext on the Robolectric application and reaches both stores through it.
 */
package cn.jaldevel.sc_sip.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import cn.jaldevel.sc_sip.SipCallMediaType;
import cn.jaldevel.sc_sip.SipCallStatusType;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.SipHistoryEvent;
import cn.jaldevel.sc_sip.SipHistoryService;
import cn.jaldevel.sc_sip.storage.MeetingContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The history rows that SipHistoryService writes and CallHistoryManager reads back. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryColumnsTest {

    /**
     * Builds a finished event: the given status, and an end time exactly 1000 ms after its start,
     * so the "end" column can later be checked as start + 1000.
     */
    private static SipHistoryEvent event(SipCallMediaType type, SipCallStatusType status, String remote) {
        // The pause keeps each event's start apart from the previous one, so the newest-first
        // order checked on the grouped query has a single answer.
        try {
            Thread.sleep(5); // distinct start times
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure, so the helper needs no throws clause.
            throw new AssertionError(e);
        }
        SipHistoryEvent ev = new SipHistoryEvent(type, remote);
        ev.setStatus(status);
        ev.setEndTime(ev.getStartTime() + 1000);
        return ev;
    }

    @Test
    public void eventsBecomeRowsGroupedByRemoteAndFoundByUuid() {
        SipContext sip = new SipContext(RuntimeEnvironment.getApplication());
        SipHistoryService history = new SipHistoryService(sip);
        CallHistoryManager calls = sip.getCallHistoryManager();

        // No row may come from the null event; the count of 3 below proves it was dropped.
        history.addEvent(null); // ignored
        history.addEvent(event(SipCallMediaType.Video, SipCallStatusType.Missed, "2001"));
        history.addEvent(event(SipCallMediaType.Audio, SipCallStatusType.Outgoing, "2001"));
        history.addEvent(event(SipCallMediaType.Audio, SipCallStatusType.Incoming, "2002"));

        // With no projection, selection or order, the first row is expected to be the first event
        // added, the missed video call from 2001.
        Cursor all = calls.query(null, null, null, null);
        assertEquals(3, all.getCount());
        assertTrue(all.moveToFirst());
        assertEquals("Video", all.getString(all.getColumnIndex("type")));
        assertEquals("Missed", all.getString(all.getColumnIndex("status")));
        assertEquals("2001", all.getString(all.getColumnIndex("remote_id")));
        // Both remote columns hold the number given to the event.
        assertEquals("2001", all.getString(all.getColumnIndex("remote")));
        long start = all.getLong(all.getColumnIndex("start"));
        assertEquals(start + 1000, all.getLong(all.getColumnIndex("end")));
        // A freshly written row is unseen (0).
        assertEquals(0, all.getInt(all.getColumnIndex("seen")));
        String uuid = all.getString(all.getColumnIndex("uuid"));

        // The uuid read from the full listing must match exactly one row.
        Cursor one = calls.queryByUUID(uuid);
        assertEquals(1, one.getCount());
        assertTrue(one.moveToFirst());
        assertEquals("Missed", one.getString(one.getColumnIndex("status")));

        // Remotes 2001 (two calls) and 2002 (one call) give two grouped rows.
        Cursor grouped = calls.queryGroupByRemoteTel(null, null, null, null);
        assertEquals(2, grouped.getCount());
        assertTrue(grouped.moveToFirst());
        // newest first; each remote once with its number of calls
        assertEquals("2002", grouped.getString(grouped.getColumnIndex("remote_id")));
        assertEquals(1, grouped.getInt(grouped.getColumnIndex("count")));
        assertTrue(grouped.moveToNext());
        // The second grouped row is 2001, which holds both the video and the audio call.
        assertEquals(2, grouped.getInt(grouped.getColumnIndex("count")));
        assertFalse(grouped.moveToNext());

        calls.clearDatas();
        assertEquals(0, calls.query(null, null, null, null).getCount());
    }

    @Test
    public void meetingHistoryGroupsByAColumnAndDeletesOnlyTheSelection() {
        // Rows go straight to the provider as ContentValues, without SipHistoryService.
        MeetingContentProvider meetings = new SipContext(RuntimeEnvironment.getApplication()).getMeetingContentProvider();
        // "1002" appears twice, so grouping has a duplicate to collapse and the delete has two
        // rows to match.
        for (String remote : new String[] {"1002", "1002", "1003"}) {
            ContentValues values = new ContentValues();
            values.put("type", "Audio");
            values.put("status", "Outgoing");
            values.put("start", 1L);
            values.put("end", 2L);
            values.put("host_tel", "1001");
            values.put("remote", remote);
            values.put("remote_tel", remote);
            values.put("remote_type", "tel");
            meetings.insert(MeetingContentProvider.URI_MEETINGS, values);
        }
        // The segment after "groupby" names the column; two distinct remote_tel values give two
        // rows.
        Uri byRemote = Uri.withAppendedPath(MeetingContentProvider.URI_MEETINGS, "groupby/remote_tel");
        assertEquals(2, meetings.query(byRemote, null, null, null, null).getCount());
        // Delete returns the number of rows removed: both "1002" rows, while "1003" stays, as the
        // next line checks.
        assertEquals(2, meetings.delete(MeetingContentProvider.URI_MEETINGS, "remote_tel = ?", new String[] {"1002"}));
        assertEquals(1, meetings.query(MeetingContentProvider.URI_MEETINGS, null, null, null, null).getCount());
    }
}
