/*
 * Builds one DAO per stored entity, DispGroup, OrgDept and OrgMember, for a single database
 * connection. Each DAO gets its own copy of a shared config with an identity scope of the
 * requested type. The constructor registers each DAO with the base session so that generic calls
 * keyed by entity class reach it. clear() empties the three caches.
 */
package velvirio.cn.contact.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.OrgDept;
import velvirio.cn.contact.model.OrgMember;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig dispGroupDaoConfig;
    private final DaoConfig orgDeptDaoConfig;
    private final DaoConfig orgMemberDaoConfig;

    private final DispGroupDao dispGroupDao;
    private final OrgDeptDao orgDeptDao;
    private final OrgMemberDao orgMemberDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone keeps the identity scope set up here private to this session instead of being
        // shared through daoConfigMap. A missing map entry fails here with a NullPointerException.
        dispGroupDaoConfig = daoConfigMap.get(DispGroupDao.class).clone();
        dispGroupDaoConfig.initIdentityScope(type);

        orgDeptDaoConfig = daoConfigMap.get(OrgDeptDao.class).clone();
        orgDeptDaoConfig.initIdentityScope(type);

        orgMemberDaoConfig = daoConfigMap.get(OrgMemberDao.class).clone();
        orgMemberDaoConfig.initIdentityScope(type);

        dispGroupDao = new DispGroupDao(dispGroupDaoConfig, this);
        orgDeptDao = new OrgDeptDao(orgDeptDaoConfig, this);
        orgMemberDao = new OrgMemberDao(orgMemberDaoConfig, this);

        // Registration maps each entity class to its DAO, so session-level insert, update and load
        // calls can find the DAO from an entity's class.
        registerDao(DispGroup.class, dispGroupDao);
        registerDao(OrgDept.class, orgDeptDao);
        registerDao(OrgMember.class, orgMemberDao);
    }

    /**
     * Only the cached entity instances are dropped; rows stay in the database, and later loads
     * build fresh objects from it.
     */
    public void clear() {
        dispGroupDaoConfig.clearIdentityScope();
        orgDeptDaoConfig.clearIdentityScope();
        orgMemberDaoConfig.clearIdentityScope();
    }

    public DispGroupDao getDispGroupDao() {
        return dispGroupDao;
    }

    public OrgDeptDao getOrgDeptDao() {
        return orgDeptDao;
    }

    public OrgMemberDao getOrgMemberDao() {
        return orgMemberDao;
    }

}
