/*
 * Stores recent meeting records in a per-user SQLite database and exposes them through content
 * URIs under cn.jaldevel.meeting. UriMatcher codes send each URI to a list, single-row or grouped
 * query. Insert, update and delete use the same codes to choose between whole-table and uuid-keyed
 * operations. MeetingDbHelper opens the database named from userId once onCreate runs, and
 * shutdown closes it. Query and insert both use the content resolver: cursors register the request
 * URI, and successful inserts announce the new row's URI.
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

public class MeetingContentProvider extends ContentProvider {
    private static final String TAG = MeetingContentProvider.class.getCanonicalName();
    /**
     * When userId is above zero, the id prefixes the database file name, so 42 gives
     * "42_meeting.db". Zero or a negative id uses meeting.db.
     */
    private final long userId;

    public MeetingContentProvider(long id) {
        this.userId = id;
    }

    public final static String BASE_URI = "cn.jaldevel.meeting";
    public final static String PATH_MEETINGS = "meetings";
    /**
     * This is the list URI; a single row is addressed by appending its uuid as one more path
     * segment.
     */
    public final static Uri URI_MEETINGS = Uri.parse("content://" + BASE_URI + "/" + PATH_MEETINGS);


    private static final int CODE_MEETINGS = 10;
    private static final int CODE_MEETINGS_ID = 11;
    private static final int CODE_MEETINGS_GROUP_BY = 12;

    private static final UriMatcher URI_MATCHER;

    static
    {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(BASE_URI, PATH_MEETINGS, CODE_MEETINGS);
        URI_MATCHER.addURI(BASE_URI, PATH_MEETINGS + "/groupby" + "/*", CODE_MEETINGS_GROUP_BY);
        URI_MATCHER.addURI(BASE_URI, PATH_MEETINGS + "/*", CODE_MEETINGS_ID);
    }

    // DB (SQL) Description
    public final static String DB_NAME = "meeting.db";
    public final static int DB_VERSION = 1;
    private static final String RECENT_MEETING = "RECENT_MEETING";
    /**
     * uuid holds the 36-character UUID text that insert generates. start and end are NOT NULL, and
     * start is the default sort key.
     */
    private static final String SQL_C_RECENT_MEETING = "CREATE TABLE " + RECENT_MEETING + "(" +
            "  `uuid` CHAR(36) NOT NULL PRIMARY KEY,\n" +
            "  `type` TEXT,\n" +
            "  `status` TEXT,\n" +
            "  `start` BIGINT NOT NULL,\n" +
            "  `end` BIGINT NOT NULL,\n" +
            "  `seen` INTEGER(1) DEFAULT 0,\n" +
            "  `host_tel` TEXT NOT NULL,\n" +
            "  `remote` TEXT NOT NULL,\n" +
            "  `remote_tel` TEXT NOT NULL,\n" +
            "  `remote_type` TEXT NOT NULL\n" +
            ");";

    // DB Helper
    private MeetingDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        // getContext() is only available from here on, so the helper cannot be built in the
        // constructor.
        dbHelper = new MeetingDbHelper(getContext(), userId);
        return true;
    }

    @Override
    public void shutdown() {
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (URI_MATCHER.match(uri)) {
            case CODE_MEETINGS:
                qb.setTables(RECENT_MEETING);
                break;

            case CODE_MEETINGS_ID:
                qb.setTables(RECENT_MEETING);
                qb.appendWhere("uuid = ");
                // appendWhereEscapeString writes the last path segment as a quoted SQL literal, so
                // the uuid stays one string value.
                qb.appendWhereEscapeString(uri.getLastPathSegment());
                break;

            case CODE_MEETINGS_GROUP_BY:
                return queryMeetingGroupBy(uri, projection, selection, selectionArgs, sortOrder);

            default:
                return null;
        }

        if (TextUtils.isEmpty(sortOrder)) {
            // With no sort order given, the newest meeting comes first.
            sortOrder = "start DESC";
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            Cursor result = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            // The cursor is registered on the request URI, so a later notifyChange for it lets
            // observers requery.
            result.setNotificationUri(getContext().getContentResolver(), uri);

            return result;
        } catch(Exception e) {
            // Any query failure is logged and reported as a null cursor rather than thrown.
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    private Cursor queryMeetingGroupBy(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuffer sql = new StringBuffer();
        String groupBy = uri.getLastPathSegment();

        // In SQLite, the bare columns next to MAX(start) come from the row holding that maximum,
        // so each group shows its latest meeting and COUNT(1) adds the group size as count.
        // Example: three rows sharing remote_tel and host_tel yield one row with count 3 and the
        // newest start.
        sql.append("SELECT uuid, type, status, MAX(start) start, end, seen, host_tel, remote, remote_tel, remote_type, COUNT(1) count")
            .append(" FROM ").append(RECENT_MEETING);

        // selection and sortOrder are inserted as SQL text and only selectionArgs are bound.
        // projection is not used, and this cursor gets no notification URI.
        if(!TextUtils.isEmpty(selection)) {
            sql.append(" WHERE ").append(selection);
        }

        // Groups by the column named in the last path segment together with host_tel.
        sql.append(" GROUP BY ").append(quoteIdentifier(groupBy)).append(", ").append("host_tel");

        if(TextUtils.isEmpty(sortOrder)) {
            sql.append(" ORDER BY start DESC");
        } else {
            sql.append(" ORDER BY ").append(sortOrder);
        }

        return db.rawQuery(sql.toString(), selectionArgs);
    }

    /**
     * Wraps a name in double quotes and doubles any inner quote, so a"b becomes "a""b" and is read
     * as one identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if(values == null) {
            throw new IllegalArgumentException("values can't be null");
        }

        switch (URI_MATCHER.match(uri)) {
            case CODE_MEETINGS:
                // Seven keys are required. end is also NOT NULL in the schema, so without it the
                // database insert returns -1 and this method returns null.
                if(!values.containsKey("type")) {
                    throw new IllegalArgumentException("must contains 'type' in the values");
                }
                if(!values.containsKey("status")) {
                    throw new IllegalArgumentException("must contains 'status' in the values");
                }
                if(!values.containsKey("start")) {
                    throw new IllegalArgumentException("must contains 'start' in the values");
                }
                if(!values.containsKey("host_tel")) {
                    throw new IllegalArgumentException("must contains 'host_tel' in the values");
                }
                if(!values.containsKey("remote")) {
                    throw new IllegalArgumentException("must contains 'remote' in the values");
                }
                if(!values.containsKey("remote_tel")) {
                    throw new IllegalArgumentException("must contains 'remote_tel' in the values");
                }
                if(!values.containsKey("remote_type")) {
                    throw new IllegalArgumentException("must contains 'remote_type' in the values");
                }

                // The random UUID is written into the caller's ContentValues. It becomes both the
                // primary key and the last segment of the returned URI.
                UUID uuid = UUID.randomUUID();
                values.put("uuid", uuid.toString());

                // "type" is the null-column hack, which only matters for empty values; the checks
                // above rule that out.
                long id = dbHelper.getWritableDatabase().insert(RECENT_MEETING, "type", values);
                if(id < 0) {
                    return null;
                }

                uri = URI_MEETINGS.buildUpon().appendPath(uuid.toString()).build();

                if(getContext() != null) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return uri;

            case CODE_MEETINGS_ID:
                // Inserting at a single-row URI returns null, as does any unmatched URI.
                return null;

        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String id;
        int count = 0;

        switch (URI_MATCHER.match(uri)) {
            case CODE_MEETINGS:
                // The whole-table delete applies the caller's selection, so a null selection
                // removes every row.
                count = dbHelper.getWritableDatabase().delete(RECENT_MEETING, selection, selectionArgs);
                break;

            case CODE_MEETINGS_ID:
                id = uri.getLastPathSegment();
                // The uuid is bound as a parameter. The row count is returned, which is 0 for
                // unmatched URIs, and no change notification is sent.
                count = dbHelper.getWritableDatabase().delete(RECENT_MEETING, "uuid = ?", new String[]{id});
                break;
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if(values == null) {
            throw new IllegalArgumentException("values can't be null");
        }

        String id;
        int count = 0;

        switch (URI_MATCHER.match(uri)) {
            // Only single-row URIs are updated and selection is ignored; any other URI returns 0.
            case CODE_MEETINGS_ID:
                id = uri.getLastPathSegment();
                count = dbHelper.getWritableDatabase().update(RECENT_MEETING, values, "uuid = ?", new String[]{id});
                break;
        }

        return count;
    }

    static class MeetingDbHelper extends SQLiteOpenHelper
    {
        public MeetingDbHelper(Context context, long userId) {
            super(context, userId > 0?(userId + "_" + DB_NAME) : DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(SQL_C_RECENT_MEETING);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Drops the meeting table whenever the stored version differs from DB_VERSION.
            if (oldVersion != newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + RECENT_MEETING + ";");
            }
        }
    }
}
