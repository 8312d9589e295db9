/*
 * Lets greenDAO persist OrgDept in ORG_DEPT. createTable and dropTable manage the schema. The two
 * bindValues overloads fill statements with 1-based parameters, while readKey and readEntity read
 * 0-based cursor columns starting at the given offset. After an insert, updateKeyAfterInsert
 * writes the new row id into the entity, so getKey and hasKey then see it.
 */
package velvirio.cn.contact.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.cn.contact.model.OrgDept;

/**
 * Maps OrgDept to table ORG_DEPT, keyed by a Long id stored in column _id.
 */
public class OrgDeptDao extends AbstractDao<OrgDept, Long> {

    public static final String TABLENAME = "ORG_DEPT";

    /**
     * Properties of entity OrgDept.<br/>
     * Each ordinal is the column's position in createTable and its cursor offset in readEntity.
     */
    public static class Properties {
        /**
         * Only the id column may be NULL; the other four are NOT NULL in createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ParentId = new Property(1, Long.class, "parentId", false, "parent_id");
        public final static Property DeptName = new Property(2, String.class, "deptName", false, "dept_name");
        public final static Property OrgCode = new Property(3, String.class, "orgCode", false, "org_code");
        public final static Property IsActive = new Property(4, Integer.class, "isActive", false, "is_active");
    }


    public OrgDeptDao(DaoConfig config) {
        super(config);
    }

    public OrgDeptDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, creating a table that already exists fails.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"" + TABLENAME + "\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"parent_id\" INTEGER NOT NULL ," + // 1: parentId
                "\"dept_name\" TEXT NOT NULL ," + // 2: deptName
                "\"org_code\" TEXT NOT NULL ," + // 3: orgCode
                "\"is_active\" INTEGER NOT NULL );"); // 4: isActive
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table fails.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + TABLENAME + "\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OrgDept entity) {
        // clearBindings sets every parameter to NULL. A null id therefore leaves _id NULL, and
        // SQLite assigns the row id for this INTEGER PRIMARY KEY.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getParentId());
        // The dept name and org code must not be null: the columns are NOT NULL, and bindString
        // does not take null.
        stmt.bindString(3, entity.getDeptName());
        stmt.bindString(4, entity.getOrgCode());
        stmt.bindLong(5, entity.getIsActive());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, OrgDept entity) {
        // Same binding order as the DatabaseStatement overload. Keep the two in step.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getParentId());
        stmt.bindString(3, entity.getDeptName());
        stmt.bindString(4, entity.getOrgCode());
        stmt.bindLong(5, entity.getIsActive());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id gives a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public OrgDept readEntity(Cursor cursor, int offset) {
        // The arguments follow the Properties ordinals. Only column 0 is checked with isNull,
        // because the others are NOT NULL.
        OrgDept entity = new OrgDept( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // parentId
                cursor.getString(offset + 2), // deptName
                cursor.getString(offset + 3), // orgCode
                cursor.getInt(offset + 4) // isActive
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, OrgDept entity, int offset) {
        // Same column layout as the constructor form, but it sets the fields of an existing
        // entity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setParentId(cursor.getLong(offset + 1));
        entity.setDeptName(cursor.getString(offset + 2));
        entity.setOrgCode(cursor.getString(offset + 3));
        entity.setIsActive(cursor.getInt(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(OrgDept entity, long rowId) {
        // The SQLite row id of an INTEGER PRIMARY KEY table is the _id value, so row id 7 becomes
        // id 7.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(OrgDept entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OrgDept entity) {
        // Precondition: entity is not null. getKey accepts null, but this method does not.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
