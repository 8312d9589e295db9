/*
 * Maps DispGroup entities to the DISP_GROUP SQLite table, keyed by a Long stored in _id. One
 * column order is used throughout: the Properties ordinals, the column list in createTable, the
 * statement positions in bindValues (ordinal + 1) and the cursor offsets in readEntity (offset +
 * ordinal) all follow it. Any column change must be made in all four places. The base DAO calls
 * these hooks to turn entities into SQL rows and rows back into entities.
 */
package velvirio.cn.contact.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.cn.contact.model.DispGroup;

public class DispGroupDao extends AbstractDao<DispGroup, Long> {

    public static final String TABLENAME = "DISP_GROUP";

    /**
     * Properties of entity DispGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The fourth argument marks the primary key, and the last argument is the actual column
         * name that query builders use.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property CenterId = new Property(1, Integer.class, "centerId", false, "center_id");
        public final static Property GroupName = new Property(2, String.class, "groupName", false, "group_name");
        public final static Property GroupLevel = new Property(3, Integer.class, "groupLevel", false, "group_level");
        public final static Property GroupType = new Property(4, Integer.class, "groupType", false, "group_type");
        public final static Property GroupNo = new Property(5, Integer.class, "groupNo", false, "group_no");
        public final static Property SortIndex = new Property(6, Integer.class, "sortIndex", false, "sort_index");
        public final static Property IsActive = new Property(7, Integer.class, "isActive", false, "is_active");
    }


    /**
     * Without a session, the entity has no session to point back to.
     */
    public DispGroupDao(DaoConfig config) {
        super(config);
    }

    public DispGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // For example, true yields CREATE TABLE IF NOT EXISTS "DISP_GROUP" (...), which does
        // nothing if the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Because _id is declared INTEGER PRIMARY KEY, it aliases the SQLite rowid, so inserting a
        // NULL id makes SQLite assign the next key.
        db.execSQL("CREATE TABLE " + constraint + "\"" + TABLENAME + "\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"center_id\" INTEGER NOT NULL ," + // 1: centerId
                "\"group_name\" TEXT NOT NULL ," + // 2: groupName
                "\"group_level\" INTEGER NOT NULL ," + // 3: groupLevel
                "\"group_type\" INTEGER NOT NULL ," + // 4: groupType
                "\"group_no\" INTEGER," + // 5: groupNo
                "\"sort_index\" INTEGER," + // 6: sortIndex
                "\"is_active\" INTEGER NOT NULL );"); // 7: isActive
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + TABLENAME + "\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DispGroup entity) {
        // The statement is reused across entities, so clearing is required: when id, groupNo or
        // sortIndex is null, its slot is left unbound and binds as NULL instead of keeping the
        // previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // These columns are NOT NULL, so they are bound without a null check.
        stmt.bindLong(2, entity.getCenterId());
        stmt.bindString(3, entity.getGroupName());
        stmt.bindLong(4, entity.getGroupLevel());
        stmt.bindLong(5, entity.getGroupType());

        Integer groupNo = entity.getGroupNo();
        if (groupNo != null) {
            stmt.bindLong(6, groupNo);
        }

        Integer sortIndex = entity.getSortIndex();
        if (sortIndex != null) {
            stmt.bindLong(7, sortIndex);
        }
        stmt.bindLong(8, entity.getIsActive());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DispGroup entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getCenterId());
        stmt.bindString(3, entity.getGroupName());
        stmt.bindLong(4, entity.getGroupLevel());
        stmt.bindLong(5, entity.getGroupType());

        Integer groupNo = entity.getGroupNo();
        if (groupNo != null) {
            stmt.bindLong(6, groupNo);
        }

        Integer sortIndex = entity.getSortIndex();
        if (sortIndex != null) {
            stmt.bindLong(7, sortIndex);
        }
        stmt.bindLong(8, entity.getIsActive());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public DispGroup readEntity(Cursor cursor, int offset) {
        // Only columns that are nullable in createTable are checked with isNull; the NOT NULL
        // columns are read directly.
        DispGroup entity = new DispGroup( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getInt(offset + 1), // centerId
                cursor.getString(offset + 2), // groupName
                cursor.getInt(offset + 3), // groupLevel
                cursor.getInt(offset + 4), // groupType
                cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // groupNo
                cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // sortIndex
                cursor.getInt(offset + 7) // isActive
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DispGroup entity, int offset) {
        // Overwrites every field of an existing instance, for example when an entity already held
        // in the identity scope is refreshed from the database.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCenterId(cursor.getInt(offset + 1));
        entity.setGroupName(cursor.getString(offset + 2));
        entity.setGroupLevel(cursor.getInt(offset + 3));
        entity.setGroupType(cursor.getInt(offset + 4));
        entity.setGroupNo(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setSortIndex(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setIsActive(cursor.getInt(offset + 7));
    }

    @Override
    protected final Long updateKeyAfterInsert(DispGroup entity, long rowId) {
        // Writes the key SQLite assigned back into the entity. For example, inserting a group with
        // a null id that gets rowId 42 leaves getId() returning 42.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DispGroup entity) {
        // A null entity yields a null key instead of an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DispGroup entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true allows the base class's update operations on this table.
        return true;
    }

}
