/*
 * Lets greenDAO persist OrgMember in ORG_MEMBER, where each member names a department through
 * dept_id. The bindValues overloads fill 1-based parameters, and readEntity reads 0-based columns
 * from the given offset. The two phone columns are the only optional ones, so both the writing and
 * the reading code check them for null. An insert hands the row id back through
 * updateKeyAfterInsert.
 */
package velvirio.cn.contact.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.cn.contact.model.OrgMember;

/**
 * Maps OrgMember to table ORG_MEMBER, keyed by a Long id stored in column _id.
 */
public class OrgMemberDao extends AbstractDao<OrgMember, Long> {

    public static final String TABLENAME = "ORG_MEMBER";

    /**
     * Properties of entity OrgMember.<br/>
     * Each ordinal is the column's position in createTable and its cursor offset in readEntity.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * dept_id is a plain INTEGER with no foreign key constraint in createTable.
         */
        public final static Property DeptId = new Property(1, Long.class, "deptId", false, "dept_id");
        public final static Property MemName = new Property(2, String.class, "memName", false, "mem_name");
        public final static Property MemTel = new Property(3, String.class, "memTel", false, "mem_tel");
        /**
         * mem_tel and mem_mobile lack NOT NULL, which matches the null checks in bindValues and
         * readEntity.
         */
        public final static Property MemMobile = new Property(4, String.class, "memMobile", false, "mem_mobile");
        public final static Property IsActive = new Property(5, Integer.class, "isActive", false, "is_active");
    }


    public OrgMemberDao(DaoConfig config) {
        super(config);
    }

    public OrgMemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, creating an existing table fails.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"" + TABLENAME + "\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"dept_id\" INTEGER NOT NULL ," + // 1: deptId
                "\"mem_name\" TEXT NOT NULL ," + // 2: memName
                "\"mem_tel\" TEXT," + // 3: memTel
                "\"mem_mobile\" TEXT," + // 4: memMobile
                "\"is_active\" INTEGER NOT NULL );"); // 5: isActive
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table fails.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + TABLENAME + "\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OrgMember entity) {
        // clearBindings resets every parameter to NULL. Any parameter skipped below therefore
        // stores NULL, which is how a null id, tel or mobile reaches the row.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getDeptId());
        // memName must not be null: the column is NOT NULL, and bindString does not take null.
        stmt.bindString(3, entity.getMemName());

        // A null tel is skipped, not bound. For example, memTel null and memMobile "5550" give
        // mem_tel NULL and mem_mobile "5550".
        String memTel = entity.getMemTel();
        if (memTel != null) {
            stmt.bindString(4, memTel);
        }

        String memMobile = entity.getMemMobile();
        if (memMobile != null) {
            stmt.bindString(5, memMobile);
        }
        stmt.bindLong(6, entity.getIsActive());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, OrgMember entity) {
        // Same binding order as the DatabaseStatement overload. Keep the two in step.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getDeptId());
        stmt.bindString(3, entity.getMemName());

        // Keep these null checks the same as in the DatabaseStatement overload.
        String memTel = entity.getMemTel();
        if (memTel != null) {
            stmt.bindString(4, memTel);
        }

        String memMobile = entity.getMemMobile();
        if (memMobile != null) {
            stmt.bindString(5, memMobile);
        }
        stmt.bindLong(6, entity.getIsActive());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id gives a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public OrgMember readEntity(Cursor cursor, int offset) {
        // Columns 0, 3 and 4 are read through isNull; the others are NOT NULL and are read
        // directly.
        OrgMember entity = new OrgMember( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // deptId
                cursor.getString(offset + 2), // memName
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // memTel
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // memMobile
                cursor.getInt(offset + 5) // isActive
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, OrgMember entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDeptId(cursor.getLong(offset + 1));
        entity.setMemName(cursor.getString(offset + 2));
        // Same null handling as in the constructor form, applied to an existing entity.
        entity.setMemTel(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMemMobile(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setIsActive(cursor.getInt(offset + 5));
    }

    @Override
    protected final Long updateKeyAfterInsert(OrgMember entity, long rowId) {
        // The row id of this INTEGER PRIMARY KEY table equals _id, so the entity now matches its
        // stored row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(OrgMember entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OrgMember entity) {
        // Precondition: entity is not null; unlike getKey, this method does not accept null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
