package velvirio.cn.contact.model;

/**
 * 调度组成员: an organisation member in a dispatch group, with the member's name and number.
 */
public class DispMember {
    private Long id;
    private Long groupId;
    private Long orgMemberId;
    private String memName;
    private String memTel;

    public Long getId() {
        return id;
    }

    public Long getGroupId() {
        return groupId;
    }

    public Long getOrgMemberId() {
        return orgMemberId;
    }

    public String getMemName() {
        return memName;
    }

    public String getMemTel() {
        return memTel;
    }
}
