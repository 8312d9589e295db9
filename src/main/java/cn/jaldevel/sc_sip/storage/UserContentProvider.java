/*
 * Stores SIP user accounts (username, password, host, port) in a per-user SQLite table and serves
 * them through ContentProvider insert, query, update and delete calls keyed by content URIs. A
 * static UriMatcher turns each URI into a code, and every operation switches on that code to act
 * on the whole table, on one row by _id, or, for query only, on rows by username. onCreate must
 * run before any operation because it builds the database helper, which creates the table and its
 * username index on first open; shutdown closes that helper. Writes notify the content resolver so
 * observers of the affected URI can refresh.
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

public class UserContentProvider extends ContentProvider {

    private static final String TAG = UserContentProvider.class.getCanonicalName();

    public static final String DB_NAME = "user.db";
    public static final int DB_VERSION = 1;
    /**
     * Chooses the database file: a positive value prefixes the file name, while zero or negative
     * uses the shared name.
     */
    private final long userId;

    public static final String BASE_URI = "cn.jaldevel.user";
    public static final String PATH_USER = "users";
    /**
     * Row URIs append the numeric _id to this base; appending 5 gives the row URI for _id 5.
     */
    public static final Uri URI_USER = Uri.parse("content://" + BASE_URI + "/" + PATH_USER);

    // Constants for Uri Matcher
    public static final int CODE_USER = 100;
    public static final int CODE_USER_ID = 101;
    public static final int CODE_USER_USERNAME = 102;

    private static final String TBL_USER = "TBL_USER";
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final String SQL_C_TBL_USER =
            "CREATE TABLE " + TBL_USER + "(" +
                    "   _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "   username TEXT," +
                    "   password TEXT," +
                    "   host TEXT," +
                    "   port INTEGER)";
    /**
     * Serves username lookups and the default username sort in query.
     */
    private static final String SQL_C_IDX_USER_USERNAME = "CREATE INDEX IDX_USER_USERNAME ON " +
            TBL_USER + "(username ASC)";
    /**
     * Built in onCreate and set to null by shutdown; every CRUD method dereferences it without a
     * check.
     */
    private UserDbHelper dbHelper;

    private class UserDbHelper extends SQLiteOpenHelper {
        public UserDbHelper(Context context, long userId) {
            // A userId of 7 gives the file 7_user.db and 0 gives user.db, so each user's accounts
            // sit in a separate database.
            super(context, userId > 0 ?  userId + "_" + DB_NAME : DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // Runs only when the database file is first created; the table must exist before the
            // index that refers to it.
            database.execSQL(SQL_C_TBL_USER);
            database.execSQL(SQL_C_IDX_USER_USERNAME);
        }

        /**
         * With DB_VERSION at 1 there is no upgrade step; raising the version without adding code
         * here leaves the old schema in place.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    // Static block to do some initialize
    static {
        // Add some codes to uriMatcher
        uriMatcher.addURI(BASE_URI, PATH_USER, CODE_USER);
        // # matches one numeric segment, so users/5 gives CODE_USER_ID while users/abc matches
        // nothing.
        uriMatcher.addURI(BASE_URI, PATH_USER + "/#", CODE_USER_ID);
        // Username lookups use the msgs/username/<name> path under the same authority, not the
        // users path.
        uriMatcher.addURI(BASE_URI, "msgs/username/*", CODE_USER_USERNAME);
    }

    /**
     * The userId is fixed for the provider's lifetime and is read only in onCreate to choose the
     * database file.
     */
    public UserContentProvider(long userId) {
        this.userId = userId;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new UserDbHelper(getContext(), userId);
        // The database itself is not opened here; SQLiteOpenHelper opens it on the first
        // getReadableDatabase or getWritableDatabase call.
        return true;
    }

    @Override
    public void shutdown() {
        if (dbHelper != null) {
            // Nulling the helper makes a second shutdown do nothing.
            dbHelper.close();
            dbHelper = null;
        }
    }

    @Override
    public String getType(Uri uri) {

        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri uri_ins = null;
        // Null values fail before URI matching; for any URI other than the users collection the
        // method then returns null without writing.
        if (null == values) {
            throw new IllegalArgumentException("values can't be null");
        }
        if (uriMatcher.match(uri) == CODE_USER) {
            // All four columns must be present as keys, though their values may be null; a missing
            // key throws before the database is opened.
            if (!values.containsKey("username")) {
                throw new IllegalArgumentException("must contains 'username' in the values");
            }
            if (!values.containsKey("password")) {
                throw new IllegalArgumentException("must contains 'password' in the values");
            }
            if (!values.containsKey("host")) {
                throw new IllegalArgumentException("must contains 'host' in the values");
            }
            if (!values.containsKey("port")) {
                throw new IllegalArgumentException("must contains 'port' in the values");
            }

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long id = db.insert(TBL_USER, null, values);
            // SQLiteDatabase.insert returns -1 on failure, so only a real row id builds the row
            // URI (id 12 gives users/12) and notifies its observers.
            if (id > 0) {
                uri_ins = URI_USER.buildUpon().appendPath(String.valueOf(id)).build();
                getContext().getContentResolver().notifyChange(uri_ins, null);
            }

        }
        return uri_ins;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case CODE_USER:
                queryBuilder.setTables(TBL_USER);
                break;
            case CODE_USER_ID:
                queryBuilder.setTables(TBL_USER);
                String userId = uri.getLastPathSegment();
                // The id comes from a path segment the matcher already limited to digits, and it
                // is quoted into the WHERE clause.
                queryBuilder.appendWhere("_id='" + userId + "'");
                break;
            case CODE_USER_USERNAME:
                queryBuilder.setTables(TBL_USER);
                String username = uri.getLastPathSegment();
                queryBuilder.appendWhere("username=");
                // appendWhereEscapeString quotes and escapes the name, so a name containing an
                // apostrophe stays a literal value.
                queryBuilder.appendWhereEscapeString(username);
                break;
        }

        // A null or empty sort order yields rows ordered by username.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = "username ASC";
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            // SQLiteQueryBuilder ANDs the caller's selection with any WHERE clause appended above.
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

            // Observers registered on the queried URI are told when a write calls notifyChange on
            // that URI.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            // Any failure, including a URI that matched no case and so set no table, is logged and
            // leaves the cursor null, so callers must check for null.
            Log.e(TAG, e.getMessage(), e);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int result = 0;
        // An unmatched URI, including the username path, deletes nothing and returns 0.
        switch (uriMatcher.match(uri)) {
            case CODE_USER:
                // The caller's selection decides which rows go; a null selection deletes every row.
                result = dbHelper.getWritableDatabase().delete(TBL_USER, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(URI_USER, null);
                break;
            case CODE_USER_ID:
                String userId = uri.getLastPathSegment();
                // For a row URI the caller's selection and args are replaced by the id from the
                // path.
                result = dbHelper.getWritableDatabase().delete(TBL_USER, "_id = ?",
                        new String[]{userId});
                getContext().getContentResolver().notifyChange(uri, null);
                break;
        }

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int result = 0;
        if (values == null) {
            throw new IllegalArgumentException("values can't be null");
        }
        // An unmatched URI updates nothing and returns 0, but values are still checked for null
        // first.
        switch (uriMatcher.match(uri)) {
            case CODE_USER:
                // Every row the selection matches is updated; a null selection updates all rows.
                result = dbHelper.getWritableDatabase().update(TBL_USER, values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(URI_USER, null);
                break;
            case CODE_USER_ID:
                String userId = uri.getLastPathSegment();
                result = dbHelper.getWritableDatabase().update(TBL_USER, values, "_id = ?",
                        new String[]{userId});
                getContext().getContentResolver().notifyChange(uri, null);
                break;
        }


        return result;
    }
}
