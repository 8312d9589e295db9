/*
 * Exercises saved SIP accounts through the UserManager and UserContentProvider that a SipContext
 * hands out. It covers insert, a query sorted by user name, update and delete by id, and clearing.
 * It also checks that the row URI returned by the provider's insert finds that row, and that a
 * selection-based delete leaves the other rows.
 */
package cn.jaldevel.sc_sip.user;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.storage.UserContentProvider;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Saved SIP users through SipContext's UserManager. */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    @Test
    public void insertQueryUpdateDeleteClear() {
        UserManager users = new SipContext(RuntimeEnvironment.getApplication()).getUserManager();
        // Inserted out of order ("1002" first), so the sort by user name shows in the query.
        users.insert(new UserData("1002", "pw2", "127.0.0.1", 5060, 0));
        users.insert(new UserData("1001", "pw1", "127.0.0.1", 5070, 0));

        // Each returned UserData carries the id that the later update and delete use.
        List<UserData> saved = users.query();
        assertEquals(2, saved.size());
        UserData first = saved.get(0);
        assertEquals("1001", first.username); // sorted by user name
        assertEquals(5070, first.port);

        first.password = "changed";
        first.port = 5080;
        // Update writes the new password and port for first's id and reports one row; the other
        // account still has "pw2".
        assertEquals(1, users.update(first));
        assertEquals("changed", users.query().get(0).password);
        assertEquals(5080, users.query().get(0).port);
        assertEquals("pw2", users.query().get(1).password);

        // Deleting by id reports one row and leaves only "1002".
        assertEquals(1, users.delete(first.id));
        saved = users.query();
        assertEquals(1, saved.size());
        assertEquals("1002", saved.get(0).username);

        // clearLocalData removes every saved account.
        users.clearLocalData();
        assertEquals(0, users.query().size());
    }
    @Test
    public void insertedUriReachesTheRow_deleteKeepsRowsOutsideTheSelection() {
        // The manager and the provider come from the same SipContext, so a row inserted by one is
        // seen and deleted by the other.
        SipContext sip = new SipContext(RuntimeEnvironment.getApplication());
        sip.getUserManager().insert(new UserData("1002", "pw2", "127.0.0.1", 5060, 0));
        UserContentProvider provider = sip.getUserContentProvider();
        ContentValues values = new ContentValues();
        values.put("username", "1001");
        values.put("password", "pw1");
        values.put("host", "127.0.0.1");
        values.put("port", 5070);
        // The returned URI addresses the new row; querying it yields one row even though two are
        // stored.
        Uri row = provider.insert(UserContentProvider.URI_USER, values);
        try (Cursor cursor = provider.query(row, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
        // The "?" argument limits the delete to "1002", so only "1001" remains.
        assertEquals(1, provider.delete(UserContentProvider.URI_USER, "username = ?", new String[] {"1002"}));
        List<UserData> left = sip.getUserManager().query();
        assertEquals(1, left.size());
        assertEquals("1001", left.get(0).username);
    }
}
