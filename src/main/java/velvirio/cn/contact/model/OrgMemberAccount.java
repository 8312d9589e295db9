package velvirio.cn.contact.model;

/**
 * 人员账号: the login account of an organisation member.
 */
public class OrgMemberAccount {
    private Long id;
    private Long orgMemberId;
    private String accUsername;

    public Long getId() {
        return id;
    }

    public Long getOrgMemberId() {
        return orgMemberId;
    }

    public String getAccUsername() {
        return accUsername;
    }
}
