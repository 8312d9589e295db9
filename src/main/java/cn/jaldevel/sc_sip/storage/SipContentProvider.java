/*
 * Keeps call history records in a per-user SQLite database and serves them through content URIs
 * under cn.jaldevel.sip. A UriMatcher maps the call list, missed calls, grouped calls and single
 * calls to codes. query builds plain, filtered or grouped cursors, and insert adds a row keyed by
 * a generated uuid and notifies the resolver. update acts on one row by uuid, while delete acts on
 * one row or the whole table. HistoryDbHelper opens the database named from userId once onCreate
 * runs; after shutdown, grouped queries return null.
 */
package cn.jaldevel.sc_sip.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

/**
 * 视频通话历史
 */
public class SipContentProvider extends ContentProvider {
    private final static String TAG = SipContentProvider.class.getCanonicalName();
    
    /**
     * When the id is above zero, it prefixes the file name, as in "7_history.db"; otherwise
     * history.db is used.
     */
    private final long userId;
    public SipContentProvider(long id) {
        super();
        userId = id;
    }

    public final static String BASE_URI = "cn.jaldevel.sip";
    public final static String PATH_CALLS = "calls";
    public final static Uri URI_CALLS = Uri.parse("content://" + BASE_URI + "/" + PATH_CALLS);

    private final static int CODE_CALLS = 0x0a;
    private final static int CODE_CALLS_ID = 0x0b;
    private static final int CODE_CALLS_GROUP_BY = 0x0c;
    private static final int CODE_CALLS_MISSED = 0x0f;
    private final static UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(BASE_URI, PATH_CALLS, CODE_CALLS);
        uriMatcher.addURI(BASE_URI, PATH_CALLS + "/missed", CODE_CALLS_MISSED);
        uriMatcher.addURI(BASE_URI, PATH_CALLS + "/groupby/" + "*", CODE_CALLS_GROUP_BY);
        uriMatcher.addURI(BASE_URI, PATH_CALLS + "/*", CODE_CALLS_ID);
    }
    
    /**
     * Supplies the low half of each generated UUID. It goes up once per insert, is shared by all
     * instances because it is static, and is never reset while the process runs.
     */
    static long iCount = 0;
    
    // DB (SQL) Description
    public final static String DB_NAME = "history.db";
    /**
     * Raising this number wipes existing history, because onUpgrade drops and recreates TBL_CALLS.
     */
    public final static int DB_VERSION = 8;
    
    private final static String TBL_CALLS = "TBL_CALLS";
    /**
     * uuid is the key, status 'Missed' drives the missed-calls view, and start orders rows.
     */
    private static final String SQL_C_TBL_CALLS = "CREATE TABLE " + TBL_CALLS + "(" +
                                                    "   uuid CHAR(36) PRIMARY KEY," +
                                                    "   type TEXT," +
                                                    "   status TEXT," +
                                                    "   remote TEXT," +
                                                    "   remote_id TEXT," +
                                                    "   start BIGINT," +
                                                    "   end BIGINT," +
                                                    "   seen INTEGER(1) DEFAULT(0)" +
                                                ")";

    // Helpers
    static class HistoryDbHelper extends SQLiteOpenHelper {
        public HistoryDbHelper(final Context context, final long userId) {
            super(context, userId > 0 ? (userId + "_" + DB_NAME) : DB_NAME, null, DB_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_C_TBL_CALLS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Every upgrade discards all stored calls, then creates the table again empty.
            db.execSQL("drop table if exists " + TBL_CALLS);
            db.execSQL(SQL_C_TBL_CALLS);
        }
    }
    private HistoryDbHelper dbHelper;
    
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // getContext() is only usable from here, so the helper is built now rather than in the
        // constructor.
        dbHelper = new HistoryDbHelper(getContext(), this.userId);

        return true;
    }
    
    @Override
    public void shutdown() {
        if(dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if(values == null) {
            throw new IllegalArgumentException("values can't be null");
        }
        switch(uriMatcher.match(uri)) {
        case CODE_CALLS:
            // type, status, remote_id and start are required. seen is filled with 0 when absent,
            // and remote is optional.
            if (!values.containsKey("type")) {
                throw new IllegalArgumentException("must contains 'type' in the values");
            }
            if (!values.containsKey("status")) {
                throw new IllegalArgumentException("must contains 'status' in the values");
            }
            if (!values.containsKey("remote_id")) {
                throw new IllegalArgumentException("must contains 'remote' in the values");
            }
            if (!values.containsKey("start")) {
                throw new IllegalArgumentException("must contains 'start' in the values");
            }
            if (!values.containsKey("seen")) {
                values.put("seen", Integer.valueOf(0));
            }
            
            // insert the item
            UUID uuid = new UUID(System.nanoTime(), iCount++);
            values.put("uuid", uuid.toString());
            long id = dbHelper.getWritableDatabase().insert(TBL_CALLS, "type", values);
            // An id at or below zero, including the -1 of a failed insert, returns null without
            // notifying.
            if(id <= 0) {
                return null;
            }
            
            uri = URI_CALLS.buildUpon().appendPath(uuid.toString()).build();
            // The notification targets the new row's URI.
            getContext().getContentResolver().notifyChange(uri, null);

            return uri;

        default:
            // Inserting at any URI other than the list returns null.
            return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if(values == null) {
            throw new IllegalArgumentException("values can't be null");
        }

        int count = 0;
        switch(uriMatcher.match(uri))
        {
        // Only a single uuid is updated; selection is ignored, and any other URI returns 0.
        case CODE_CALLS_ID:
            // url with id
            String callID = uri.getLastPathSegment();
            // update - callID
            count = dbHelper.getWritableDatabase().update(TBL_CALLS, values, "uuid = ?", new String[] {
                callID
            });
            break;
        }
        return count;
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        switch(uriMatcher.match(uri))
        {
        // The whole-table delete ignores selection and selectionArgs and removes every row.
        case CODE_CALLS:
            // delete all
            count = dbHelper.getWritableDatabase().delete(TBL_CALLS, null, null);
            break;
        case CODE_CALLS_ID:
            // url with id
            String callID = uri.getLastPathSegment();
            // delete - callID
            count = dbHelper.getWritableDatabase().delete(TBL_CALLS, "uuid = ?", new String[] {
                callID
            });
            break;
        }
        return count;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        switch(uriMatcher.match(uri))
        {
        case CODE_CALLS_ID:
            sqlBuilder.setTables(TBL_CALLS);
            sqlBuilder.appendWhere("uuid" + "=");
            // The last path segment is written as an escaped SQL literal, so the uuid stays one
            // string value.
            sqlBuilder.appendWhereEscapeString(uri.getLastPathSegment());
            break;
        case CODE_CALLS:
            sqlBuilder.setTables(TBL_CALLS);
            break;
        case CODE_CALLS_MISSED:
            sqlBuilder.setTables(TBL_CALLS);
            // This fixed filter is combined with any caller selection by SQLiteQueryBuilder.
            sqlBuilder.appendWhere("status='Missed'");
            break;
        case CODE_CALLS_GROUP_BY:
            return queryCallsGroupBy(uri, projection, selection, selectionArgs, sortOrder);
        default:
            return null;
        }
        
        if(TextUtils.isEmpty(sortOrder)) {
            // With no sort order given, the oldest call comes first, unlike the grouped query,
            // which defaults to newest first.
            sortOrder = "start" + " ASC";
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            Cursor cursor = sqlBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);

            return cursor;
        } catch(Exception e) {
            // Failures are logged and reported as a null cursor.
            Log.e(TAG, e.getMessage(), e);
        }

        return null; 
    }
    
    private Cursor queryCallsGroupBy(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // dbHelper is null after shutdown, and then no grouped query runs.
        if(dbHelper == null) {
            return null;
        }
        
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuilder sql = new StringBuilder();
        String groupBy = uri.getLastPathSegment();

        // In SQLite, the bare columns beside MAX(start) come from the row holding that maximum.
        // seen is not selected, and COUNT(1) is exposed as count.
        sql.append("SELECT uuid, type, status, remote, remote_id, MAX(start) start, end, COUNT(1) count FROM " + TBL_CALLS + " ");
        // selection and sortOrder go in as raw SQL and only selectionArgs are bound. projection is
        // not used, and the cursor gets no notification URI.
        if(!TextUtils.isEmpty(selection))
        {
	        sql.append(" WHERE ")
	            .append(selection);
        }

        // Groups only by the named column, so calls/groupby/remote_id gives one row per remote id
        // with its latest call and its call count.
        sql.append(" GROUP BY ")
           .append(quoteIdentifier(groupBy));

        if(TextUtils.isEmpty(sortOrder)) {
            sql.append(" ORDER BY start DESC");
        } else {
            sql.append(" ORDER BY ").append(sortOrder);
        }

        return db.rawQuery(sql.toString(), selectionArgs);
    }

    /**
     * Wraps the name in double quotes and doubles inner quotes, so a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
