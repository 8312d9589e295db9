/*
 * Wraps the UserContentProvider that SipContext returns with typed calls that turn UserData into
 * ContentValues and cursor rows back into UserData. Each method calls that provider instance
 * directly rather than going through a ContentResolver, so it acts on that instance's database
 * file.
 */
package cn.jaldevel.sc_sip.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.storage.UserContentProvider;

import java.util.ArrayList;
import java.util.List;

public class UserManager {

    private SipContext sipContext;
    private Context context;

    public UserManager(SipContext sipContext, Context context) {
        this.sipContext = sipContext;
        this.context = context;
    }

    /**
     * All four columns the provider requires are set; a null field is stored as NULL, whereas a
     * missing key would make the insert throw.
     */
    public void insert(UserData userData) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("username", userData.username);
        contentValues.put("password", userData.password);
        contentValues.put("host", userData.host);
        contentValues.put("port", userData.port);
        sipContext.getUserContentProvider().insert(UserContentProvider.URI_USER, contentValues);
    }

    public void clearLocalData() {
        // With a null selection the provider deletes every row in the table.
        sipContext.getUserContentProvider().delete(UserContentProvider.URI_USER, null, null);
    }

    public int delete(int userid) {
        // Putting the id in the path makes the provider match the row URI and delete by that id;
        // since _id is the primary key the result is 0 or 1.
        return sipContext.getUserContentProvider().delete(UserContentProvider.URI_USER.buildUpon()
                .appendPath(String.valueOf(userid)).build(), "_id = ?",
                new String[]{String.valueOf(userid)});
    }

    public int update(UserData userData) {
        ContentValues contentValues = new ContentValues();
        // _id is rewritten with its own value; the selection on that same id chooses the row.
        contentValues.put("_id", userData.id);
        contentValues.put("username", userData.username);
        contentValues.put("password", userData.password);
        contentValues.put("host", userData.host);
        contentValues.put("port", userData.port);
        return sipContext.getUserContentProvider().update(UserContentProvider.URI_USER,
                contentValues, "_id = ?",
                new String[]{String.valueOf(userData.id)});
    }

    public List<UserData> query() {
        List<UserData> userDataList = new ArrayList<>();
        // Null arguments ask for all columns and all rows, which the provider orders by username
        // by default.
        Cursor cursor = sipContext.getUserContentProvider().query(UserContentProvider.URI_USER, null, null, null, null);
        
        // Columns are looked up by name, so this relies on the provider returning the full column
        // set for a null projection.
        while (cursor.moveToNext()) {
            String username = cursor.getString(cursor.getColumnIndex("username"));
            String password = cursor.getString(cursor.getColumnIndex("password"));
            String host = cursor.getString(cursor.getColumnIndex("host"));
            int port = cursor.getInt(cursor.getColumnIndex("port"));
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            UserData userData = new UserData(username, password, host, port, id);
            userDataList.add(userData);
        }
        // The cursor is closed here once every row has been copied, so the returned list does not
        // depend on it.
        cursor.close();
        return userDataList;
    }
}
