/*
 * Keeps one lazily opened greenDAO session over the contacts database for the whole process.
 * initManager must run first: it closes any open helper and stores the application context, which
 * getDaoSession then uses to open the database file, creating the three tables when the file is
 * new. closeConnection drops both helper and session, so the next getDaoSession opens a fresh one.
 * The three methods are synchronized on the singleton, so racing callers cannot build two
 * sessions.
 */
package velvirio.cn.contact.manager;

import android.content.Context;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.HashMap;
import java.util.Map;

import velvirio.cn.contact.dao.DaoSession;
import velvirio.cn.contact.dao.DispGroupDao;
import velvirio.cn.contact.dao.OrgDeptDao;
import velvirio.cn.contact.dao.OrgMemberDao;

/**
 * Process-wide holder of the contacts database. The session is opened on first use after
 * initManager and again after closeConnection.
 */
public class DBManager {
    private static final String DB_NAME = "velvirio_contact.db";
    private static final int DB_VERSION = 1;
    private static final DBManager INSTANCE = new DBManager();

    private Context context;
    private DatabaseOpenHelper helper;
    private DaoSession daoSession;

    public static DBManager getInstance() {
        return INSTANCE;
    }

    private DBManager() {
    }

    public synchronized void initManager(Context context) {
        // Closing first means a re-init never leaves a session bound to the database opened under
        // the previous context.
        closeConnection();
        // Only the application context is kept, so the singleton does not hold an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Logs the SQL of queries, with their values, when on.
     */
    public void setDebug(boolean debug) {
        // These are static greenDAO flags, so the setting applies to every QueryBuilder in the
        // process, not only to this database.
        QueryBuilder.LOG_SQL = debug;
        QueryBuilder.LOG_VALUES = debug;
    }

    public synchronized DaoSession getDaoSession() {
        if (daoSession == null) {
            // onCreate runs only when the database file is first created; the false argument makes
            // each table statement plain CREATE TABLE, without IF NOT EXISTS.
            helper = new DatabaseOpenHelper(context, DB_NAME, DB_VERSION) {
                @Override
                public void onCreate(Database db) {
                    DispGroupDao.createTable(db, false);
                    OrgDeptDao.createTable(db, false);
                    OrgMemberDao.createTable(db, false);
                }
            };
            // Asking for the writable database here is what triggers onCreate on first use.
            Database db = helper.getWritableDb();
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> configs = new HashMap<>();
            configs.put(DispGroupDao.class, new DaoConfig(db, DispGroupDao.class));
            configs.put(OrgDeptDao.class, new DaoConfig(db, OrgDeptDao.class));
            configs.put(OrgMemberDao.class, new DaoConfig(db, OrgMemberDao.class));
            // IdentityScopeType.Session makes the session cache loaded entities, so the same row
            // read twice yields the same object until the session is replaced.
            daoSession = new DaoSession(db, IdentityScopeType.Session, configs);
        }
        return daoSession;
    }

    public synchronized void closeConnection() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
        // The session is nulled even when no helper existed, so the next getDaoSession rebuilds
        // both.
        daoSession = null;
    }
}
