/*
 * Provides one process-wide contact facade that owns the database manager and a shared network
 * wrapper, and builds one manager per contact kind lazily on first use. init creates the wrapper
 * from the token and server address and pushes it into managers that already exist; managers built
 * later take the current one. Queries and requests are forwarded unchanged to the matching
 * manager. shutdown recycles and forgets every manager and closes the database connection, but the
 * singleton itself remains, so later calls build fresh managers against the same DBManager.
 */
package velvirio.cn.contact.manager.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import velvirio.cn.contact.api.ContactApi;
import velvirio.cn.contact.bean.BaseObjectBean;
import velvirio.cn.contact.http.ICallBack;
import velvirio.cn.contact.http.RequestConfig;
import velvirio.cn.contact.http.RetrofitWrapper;
import velvirio.cn.contact.manager.DBManager;
import velvirio.cn.contact.manager.IContactManager;
import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.DispMember;
import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.contact.model.OrgDept;
import velvirio.cn.contact.model.OrgMember;
import velvirio.cn.contact.model.OrgMemberAccount;

public class ContactManager implements IContactManager {
    /**
     * Set once in getInstance and never cleared, not even by shutdown.
     */
    private static ContactManager INSTANCE = null;
    private Context context;
    private DBManager dbManager;
    /**
     * Null before init and again after shutdown; each manager holds its own reference, which init
     * overwrites.
     */
    private volatile RetrofitWrapper retrofitWrapper;
    private volatile OrgMemberManagerImpl orgMemberManager;
    private volatile OrgDeptManagerImpl orgDeptManager;
    private volatile DispGroupManagerImpl dispGroupManager;
    private volatile LocalContactManagerImpl localContactManager;
    /**
     * Later calls ignore their argument and return the first instance.
     */
    public static ContactManager getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (ContactManager.class) {
                if (INSTANCE == null) {
                    // Only the application context is kept, so an Activity passed in is not
                    // retained for the life of the process.
                    INSTANCE = new ContactManager(context.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Private so the only way in is getInstance, which runs this at most once per process.
     */
    private ContactManager(Context context) {
        this.context = context;
        dbManager = DBManager.getInstance();
        dbManager.initManager(context);
        // Database debug output follows whether the app is built debuggable.
        dbManager.setDebug((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // The session is requested here, before any manager is built, and each manager later takes
        // its DAO from it.
        dbManager.getDaoSession();
    }

    /**
     * Each call creates a new wrapper and hands it to the managers that already exist, so init
     * may also run after the first getter.
     */
    @Override
    public synchronized void init(String token, String loginIp, int port) throws Exception {
        RequestConfig config = new RequestConfig();
        config.setBaseIp(loginIp, port);
        config.setToken(token);
        // The old wrapper is simply replaced; requests already enqueued on it keep running.
        retrofitWrapper = new RetrofitWrapper(context, config);
        if (orgMemberManager != null) {
            orgMemberManager.retrofitWrapper = retrofitWrapper;
        }
        if (orgDeptManager != null) {
            orgDeptManager.retrofitWrapper = retrofitWrapper;
        }
        if (dispGroupManager != null) {
            dispGroupManager.retrofitWrapper = retrofitWrapper;
        }
    }

    public boolean hasToken() {
        // False before init, after shutdown, and whenever the wrapper reports no token.
        return retrofitWrapper != null && retrofitWrapper.hasToken();
    }

    @Override
    public void loadRemoteData() {
        // Both checks run before any manager is touched, so a rejected call creates no manager.
        if (retrofitWrapper == null) {
            throw new RuntimeException("ContactManager not initialized");
        }
        if (!retrofitWrapper.hasToken()) {
            throw new RuntimeException("ContactManager can't loadRemoteData without token");
        }
        // Each call only enqueues a request and returns at once; results arrive later on each
        // manager's own callback.
        getDispGroupManager().loadRemoteData();
        getOrgMemberManager().loadRemoteData();
        getOrgDeptManager().loadRemoteData();
    }

    @Override
    public void loadLocalData() {
        // Works without init. The local contact part queries the device address book synchronously
        // on the calling thread.
        getDispGroupManager().loadLocalData();
        getOrgMemberManager().loadLocalData();
        getOrgDeptManager().loadLocalData();
        getLocalContactManager().loadLocalData();
    }

    @Override
    public void clearLocalData() {
        // Each manager empties its own store and indexes and broadcasts its reset event.
        getDispGroupManager().clearLocalData();
        getOrgMemberManager().clearLocalData();
        getOrgDeptManager().clearLocalData();
        getLocalContactManager().clearLocalData();
    }

    @Override
    public synchronized void shutdown() {
        // Dropping the wrapper first makes hasToken false at once. Each manager is recycled before
        // its field is cleared, so a getter called afterwards builds a new one instead of
        // returning a recycled one.
        retrofitWrapper = null;
        if (orgMemberManager != null) {
            orgMemberManager.recycle();
        }
        orgMemberManager = null;
        if (orgDeptManager != null) {
            orgDeptManager.recycle();
        }
        orgDeptManager = null;
        if (dispGroupManager != null) {
            dispGroupManager.recycle();
        }
        dispGroupManager = null;
        if (localContactManager != null) {
            localContactManager.recycle();
        }
        localContactManager = null;
        // The connection closes last, after every manager has released its DAO.
        dbManager.closeConnection();
    }

    @Override
    public OrgMemberManagerImpl getOrgMemberManager() {
        if (orgMemberManager == null) {
            // Double-checked lazy creation on the same lock as init and shutdown. The manager
            // takes the wrapper as it is at this moment, and init hands it any later one.
            synchronized (this) {
                if (orgMemberManager == null) {
                    orgMemberManager = new OrgMemberManagerImpl(context, retrofitWrapper, dbManager.getDaoSession());
                }
            }
        }
        return orgMemberManager;
    }

    @Override
    public OrgDeptManagerImpl getOrgDeptManager() {
        if (orgDeptManager == null) {
            synchronized (this) {
                if (orgDeptManager == null) {
                    // Same locked lazy creation as getOrgMemberManager, taking the current
                    // wrapper.
                    orgDeptManager = new OrgDeptManagerImpl(context, retrofitWrapper, dbManager.getDaoSession());
                }
            }
        }
        return orgDeptManager;
    }

    @Override
    public DispGroupManagerImpl getDispGroupManager() {
        if (dispGroupManager == null) {
            synchronized (this) {
                if (dispGroupManager == null) {
                    dispGroupManager = new DispGroupManagerImpl(context, retrofitWrapper, dbManager.getDaoSession());
                }
            }
        }
        return dispGroupManager;
    }

    private LocalContactManagerImpl getLocalContactManager() {
        if (localContactManager == null) {
            synchronized (this) {
                if (localContactManager == null) {
                    // Needs neither the wrapper nor the DAO session, only the context.
                    localContactManager = new LocalContactManagerImpl(context);
                }
            }
        }
        return localContactManager;
    }

    // ----------------------------------------------------------------------
    //                         common api
    // ----------------------------------------------------------------------

    static boolean equals(String first, String second) {
        // Reference equality also covers two nulls: equals(null, null) is true, while equals(null,
        // "a") and equals("a", null) are false.
        if (first == second) {
            return true;
        }
        return first != null && second != null && first.equals(second);
    }

    // ----------------------------------------------------------------------
    //                         DispGroup api
    // ----------------------------------------------------------------------
    @Override
    public List<DispGroup> getAllDispGroup() {
        // Like every forwarding method here, this creates the manager on first use, so it can
        // answer before any load, from whatever that manager holds.
        return getDispGroupManager().getAllDispGroup();
    }

    @Override
    public DispGroup getDispGroupById(long id) {
        return getDispGroupManager().getDispGroupById(id);
    }

    @Override
    public DispGroup getDispGroupByTel(int tel) {
        return getDispGroupManager().getDispGroupByTel(tel);
    }

    @Override
    public void requestDispGroupMembers(Long groupId, Long centerId, ICallBack<List<DispMember>> back) {
        getDispGroupManager().requestDispGroupMembers(groupId, centerId, back);
    }

    // ----------------------------------------------------------------------
    //                         OrgMember api
    // ----------------------------------------------------------------------
    @Override
    public List<OrgMember> getAllOrgMembers() {
        return getOrgMemberManager().getAllOrgMembers();
    }

    @Override
    public OrgMember getOrgMemberById(long id) {
        return getOrgMemberManager().getOrgMemberById(id);
    }

    @Override
    public OrgMember getOrgMemberByTel(String tel) {
        return getOrgMemberManager().getOrgMemberByTel(tel);
    }

    @Override
    public OrgMember getOrgMemberByMobile(String mobile) {
        return getOrgMemberManager().getOrgMemberByMobile(mobile);
    }

    @Override
    public List<OrgMember> getOrgMembersByDeptId(long deptId) {
        return getOrgMemberManager().getOrgMembersByDeptId(deptId);
    }

    @Override
    public void requestOrgMembersByTel(String tel, Boolean isExactMatch, ICallBack<List<OrgMember>> back) {
        // The manager takes an extra third argument, which this facade always passes as null.
        getOrgMemberManager().requestOrgMembersByTel(tel, isExactMatch, null, back);
    }

    @Override
    public void requestOrgMemberById(Long id, ICallBack<OrgMember> back) {
        getOrgMemberManager().requestOrgMemberById(id, back);
    }

    @Override
    public void requestAccountIdByOrgMemberId(Long id, ICallBack<OrgMemberAccount> back) {
        getOrgMemberManager().requestAccountIdByOrgMemberId(id, back);
    }

    // ----------------------------------------------------------------------
    //                         OrgDept api
    // ----------------------------------------------------------------------
    @Override
    public List<OrgDept> getAllOrgDept() {
        return getOrgDeptManager().getAllOrgDept();
    }

    @Override
    public OrgDept getOrgDeptById(long id) {
        return getOrgDeptManager().getOrgDeptById(id);
    }

    @Override
    public List<OrgDept> getOrgDeptsByParentId(long parentId) {
        return getOrgDeptManager().getOrgDeptsByParentId(parentId);
    }

    @Override
    public List<OrgDept> getOrgDeptByParentOrgCode(String orgCode) {
        return getOrgDeptManager().getOrgDeptByParentOrgCode(orgCode);
    }

    // ----------------------------------------------------------------------
    //                         LocalContact api
    // ----------------------------------------------------------------------
    @Override
    public List<LocalContact> getAllLocalContacts() {
        return getLocalContactManager().getAllLocalContacts();
    }

    /**
     * Shows the callback shape: members of group 3 with no center id, with a toast on both failure
     * paths.
     */
    private static void example(final Context context) {
        ContactManager contacts = ContactManager.getInstance(context);
        contacts.requestDispGroupMembers(3L, null, new ICallBack<List<DispMember>>() {
            @Override
            public void onFailure(Throwable throwable) {
                Toast.makeText(context, "request fail", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponseSuccess(List<DispMember> bean) {

            }

            @Override
            public void onResponseFail(int code, String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void requestLogin(String account, String pwd, final ICallBack<String> back) {
        // Reads the wrapper directly without the lazy getters, so init must have run first. The
        // token string comes back through back.onResponseSuccess.
        retrofitWrapper.create(ContactApi.class).getTokenBean(account, pwd).enqueue(new Callback<BaseObjectBean<String>>() {

            @Override
            public void onResponse(Call<BaseObjectBean<String>> call, Response<BaseObjectBean<String>> response) {
                BaseObjectBean<String> tokenBean = response.body();
                // Success needs code 0 and non-null data. For example, code 0 with null data and
                // message "x" goes to onResponseFail(0, "x"), and with no message it goes to
                // onFailure.
                if (tokenBean != null && tokenBean.getCode() == 0 && tokenBean.getData() != null) {
                    if (back != null) {
                        back.onResponseSuccess(tokenBean.getData());
                    }
                    return;
                } else if (tokenBean != null && !TextUtils.isEmpty(tokenBean.getMessage())) {
                    if (back != null) {
                        back.onResponseFail(tokenBean.getCode(), tokenBean.getMessage());
                    }
                } else {
                    if (back != null) {
                        back.onFailure(new Throwable("response error"));
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseObjectBean<String>> call, Throwable t) {
                // Transport or conversion errors reach the caller unchanged.
                if (back != null) {
                    back.onFailure(t);
                }
            }
        });
    }
}
