/*
 * Declares the contact facade. It covers setup with a token and a server address, bulk loading and
 * clearing of cached data, and per-kind queries over dispatch groups, organization members,
 * departments and device contacts. Getter methods answer synchronously from what has been loaded.
 * Request methods ask the server and report through an ICallBack. The getXManager methods expose
 * the concrete implementation for each kind.
 */
package velvirio.cn.contact.manager;

import java.util.List;

import velvirio.cn.contact.http.ICallBack;
import velvirio.cn.contact.manager.impl.DispGroupManagerImpl;
import velvirio.cn.contact.manager.impl.OrgDeptManagerImpl;
import velvirio.cn.contact.manager.impl.OrgMemberManagerImpl;
import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.DispMember;
import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.contact.model.OrgDept;
import velvirio.cn.contact.model.OrgMember;
import velvirio.cn.contact.model.OrgMemberAccount;

public interface IContactManager {
    /**
     * In ContactManager each call builds a new network wrapper from these values, so calling it
     * again replaces the token and address.
     */
    void init(String token, String loginIp, int port) throws Exception;
    /**
     * ContactManager throws if init has not run or left no token.
     */
    void loadRemoteData();
    void loadLocalData();
    void clearLocalData();
    void shutdown();
    // DispGroup
    List<DispGroup> getAllDispGroup();
    DispGroup getDispGroupById(long id);
    DispGroup getDispGroupByTel(int tel);
    DispGroupManagerImpl getDispGroupManager();
    /**
     * The result arrives later through back, not as a return value.
     */
    void requestDispGroupMembers(Long groupId, Long centerId, ICallBack<List<DispMember>> back);
    // OrgMember
    List<OrgMember> getAllOrgMembers();
    OrgMember getOrgMemberById(long id);
    OrgMember getOrgMemberByTel(String tel);
    OrgMember getOrgMemberByMobile(String mobile);
    List<OrgMember> getOrgMembersByDeptId(long deptId);
    void requestOrgMembersByTel(String tel, Boolean isExactMatch, ICallBack<List<OrgMember>> back);
    void requestOrgMemberById(Long id, ICallBack<OrgMember> back);
    void requestAccountIdByOrgMemberId(Long id, ICallBack<OrgMemberAccount> back);
    OrgMemberManagerImpl getOrgMemberManager();
    // OrgDept
    List<OrgDept> getAllOrgDept();
    OrgDept getOrgDeptById(long id);
    List<OrgDept> getOrgDeptsByParentId(long parentId);
    List<OrgDept> getOrgDeptByParentOrgCode(String orgCode);
    OrgDeptManagerImpl getOrgDeptManager();
    // LocalContact
    List<LocalContact> getAllLocalContacts();
}
