/*
 * Declares the Retrofit HTTP endpoints of a contacts and dispatch backend: login for a token,
 * organization members, departments, member accounts and dispatch groups. Each method returns an
 * unexecuted Call whose body is a BaseObjectBean for a single result or a BaseListBean for a list.
 * Every argument, including those of POST endpoints, goes out as a URL query parameter. Retrofit
 * leaves out a query parameter whose argument is null.
 */
package velvirio.cn.contact.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import velvirio.cn.contact.bean.BaseListBean;
import velvirio.cn.contact.bean.BaseObjectBean;
import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.DispMember;
import velvirio.cn.contact.model.OrgDept;
import velvirio.cn.contact.model.OrgMember;
import velvirio.cn.contact.model.OrgMemberAccount;

public interface ContactApi {
    /**
     * The token comes back as a plain String inside BaseObjectBean.
     */
    @POST("data/system/authManage/loginTo")
    Call<BaseObjectBean<String>> getTokenBean(@Query("accUsername") String username, @Query("accPassword") String password); //请求token

    @POST("data/contacts/orgMemberManage/getOrgMemberDetail")
    Call<BaseObjectBean<OrgMember>> requestOrgMemberById(@Query("id") Long id);//根据Id获取成员详情

    @POST("data/dispatch/dispMemberManage/listDispMember")
    Call<BaseListBean<DispMember>> requestDispGroupMembers(@Query("groupId") Long groupId, @Query("centerId") Long centerId);//获取调度组下所有成员列表

    @POST("data/contacts/orgMemberManage/findOrgMemberByTel")
    Call<BaseListBean<OrgMember>> requestOrgMembersByTel(@Query("tel") String tel, @Query("all") Boolean
            all, @Query("type") Integer type);//根据电话号码获取成员列表

    @POST("data/contacts/orgMemberManage/findAccountByOrgMemberId")
    Call<BaseObjectBean<OrgMemberAccount>> requestAccountByOrgMemberId(@Query("orgMemberId") Long id); //根据成员Id获取账号信息

    @GET("data/contacts/orgDeptManage/listOrgDept")
    Call<BaseListBean<OrgDept>> getOrgDepartmentList(@Query("parentId") Integer parentId, @Query("orgCode") String orgCode);

    /**
     * ids is sent as one string, so the caller must format any set of ids before passing it.
     */
    @GET("data/contacts/orgMemberManage/listOrgMember")
    Call<BaseListBean<OrgMember>> getOrgMemberList(@Query("deptId") Integer deptId, @Query("keyword") String keyword, @Query("ids") String ids);

    @GET("data/dispatch/dispGroupManage/listDispGroup")
    Call<BaseListBean<DispGroup>> getDispGroupList(@Query("centerId") Integer centerId, @Query("groupType") String groupType);

}
