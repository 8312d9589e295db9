/*
 * Keeps an in-memory index of active organisation departments keyed by id, and answers lookups by
 * id, parent id and org code from it. The index is filled either from the local database
 * (loadLocalData) or from a remote list request whose results arrive asynchronously
 * (loadRemoteData). Both loaders pass items through batchAddSilence or batchUpdateSilence, which
 * admit only active departments, and then broadcast ACTION_LOADED so listeners can re-read the
 * index. Every access to the map is synchronized on departmentsMap. clearLocalData empties both
 * the database and the index and broadcasts ACTION_RESET instead.
 */
package velvirio.cn.contact.manager.impl;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import velvirio.cn.contact.api.ContactApi;
import velvirio.cn.contact.bean.BaseListBean;
import velvirio.cn.contact.dao.DaoSession;
import velvirio.cn.contact.dao.OrgDeptDao;
import velvirio.cn.contact.event.ContactEventArgs;
import velvirio.cn.contact.http.RetrofitWrapper;
import velvirio.cn.contact.manager.IBaseContactServer;
import velvirio.cn.contact.model.OrgDept;

/**
 * 通讯人员的组织机构
 */
public class OrgDeptManagerImpl implements IBaseContactServer<OrgDept> {

    private static final String TAG = OrgDeptManagerImpl.class.getCanonicalName();

    // 通讯人员组织架构的相关上下文变量
    private Context context;
    // Replaced by ContactManager.init.
    volatile RetrofitWrapper retrofitWrapper;
    /**
     * Database access for departments; getOrgDeptById also falls back to it when an id is missing
     * from the map.
     */
    private OrgDeptDao dao;
    /**
     * Holds the most recent remote list call so recycle can cancel it; each loadRemoteData
     * overwrites it, so only the latest call is ever cancelled.
     */
    private Call<BaseListBean<OrgDept>> loadCall;
    // 通讯人员组织架构的的基础变量
    private final Map<Long, OrgDept> departmentsMap = new HashMap<>();

    /**
     * The DAO is taken from the session once here; the map stays empty until one of the load
     * methods runs.
     */
    public OrgDeptManagerImpl(Context context, RetrofitWrapper retrofitWrapper, DaoSession daoSession) {
        this.context = context;
        this.retrofitWrapper = retrofitWrapper;
        this.dao = daoSession.getOrgDeptDao();
    }

    @Override
    public void loadRemoteData() {
        Log.w(TAG, "loadRemoteData");
        // 注意：异步状态，并不是同时完成的
        ContactApi service = retrofitWrapper.create(ContactApi.class);
        // Requests the department list with both query arguments null.
        loadCall = service.getOrgDepartmentList(null, null);
        loadCall.enqueue(new Callback<BaseListBean<OrgDept>>() {
            @Override
            public void onResponse(Call<BaseListBean<OrgDept>> call, Response<BaseListBean<OrgDept>> response) {
                // recycle cancelled the call and released what this uses.
                if (call.isCanceled()) {
                    return;
                }
                BaseListBean<OrgDept> orgDeptListBean = response.body();
                // Success needs a body, code 0 and non-null data. A body carrying a non-empty
                // message shows that message; anything else shows a generic error toast.
                // ACTION_LOADED is broadcast in all three cases, but never from onFailure.
                if (orgDeptListBean != null && orgDeptListBean.getCode() == 0 && orgDeptListBean.getData() != null) {
                    /* 查看远程数据是否已经存在，并归类 */
                    List<OrgDept> updateEntities = new ArrayList<OrgDept>();
                    List<OrgDept> addEntities = new ArrayList<OrgDept>();
                    for (OrgDept item : orgDeptListBean.getData()) {
                        // Splits by presence in the map: known ids take the update path, which can
                        // remove a department that is now inactive, while new ids take the add
                        // path, which skips inactive ones.
                        if (departmentsMap.containsKey(item.getId())) {
                            updateEntities.add(item);
                        } else {
                            addEntities.add(item);
                        }
                    }
                    // 对列表批量更新与新增
                    batchUpdateSilence(updateEntities);
                    // All received rows, inactive ones included, are then written to the database
                    // in one transaction; loadLocalData later reads back only the rows with
                    // IsActive 1.
                    batchAddSilence(addEntities);
                    /* 数据持久化更新到本地 */
                    dao.insertOrReplaceInTx(orgDeptListBean.getData());
                } else if(orgDeptListBean != null && !TextUtils.isEmpty(orgDeptListBean.getMessage())) {
                    Toast.makeText(context, orgDeptListBean.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "通讯录部门加载错误", Toast.LENGTH_SHORT).show();
                }
                // 发送更新部门列表已经载入的通知
                sendEvent(ContactEventArgs.ACTION_LOADED);
            }

            @Override
            public void onFailure(Call<BaseListBean<OrgDept>> call, Throwable t) {
                Log.w(TAG, t.toString());
                // A cancelled Retrofit call also ends up here, so the check sits after logging and
                // before the toast, which needs the context that recycle clears.
                if (call.isCanceled()) {
                    return;
                }
                Toast.makeText(context, "通讯录部门加载错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void loadLocalData() {
        // Reads only active rows and adds them without clearing the map first, so entries with the
        // same id are overwritten and all others stay.
        Log.w(TAG, "loadLocalData");
        // 从本地缓存中读取部门
        List<OrgDept> entities = dao.queryBuilder().where(OrgDeptDao.Properties.IsActive.eq(1)).list();
        // 触发批量的添加，并更新到队列中
        batchAddSilence(entities);
        // 发送更新部门列表已经载入的通知
        sendEvent(ContactEventArgs.ACTION_LOADED);
    }

    @Override
    public void clearLocalData() {
        // Database rows are deleted before the map is cleared; listeners then receive ACTION_RESET
        // rather than ACTION_LOADED.
        Log.w(TAG, "clearLocalData");
        // 从本地缓存中清除部门
        dao.deleteAll();
        synchronized (departmentsMap) {
            departmentsMap.clear();
        }
        // 发送更新部门列表被清空的通知
        sendEvent(ContactEventArgs.ACTION_RESET);
    }

    @Override
    public void recycle() {
        // Afterwards context, wrapper and dao are null, so the instance must not be used again.
        // Loading, store fallbacks and sendEvent all dereference them. A remote load still in
        // flight is cancelled.
        Log.w(TAG, "recycle");
        if (loadCall != null) {
            loadCall.cancel();
        }
        this.context = null;
        this.retrofitWrapper = null;
        this.dao = null;
        synchronized (departmentsMap) {
            departmentsMap.clear();
        }
    }

    @Override
    public void batchUpdateSilence(Collection<OrgDept> items) {
        // Applied to ids already in the map: IsActive 1 replaces the entry and any other value
        // removes it, so a department deactivated on the server disappears from lookups.
        synchronized (departmentsMap) {
            for(OrgDept item: items) {
                if (item.getIsActive().equals(1)) {
                    departmentsMap.put(item.getId(), item);
                } else {
                    departmentsMap.remove(item.getId());
                }
            }
        }
    }

    @Override
    public void batchAddSilence(Collection<OrgDept> items) {
        // Skips only IsActive 0 and stores any other value; a duplicate id later in the collection
        // overwrites the earlier entry.
        synchronized (departmentsMap) {
            for (OrgDept item : items) {
                if (item.getIsActive().equals(0)) {
                    continue;
                }
                departmentsMap.put(item.getId(), item);
            }
        }
    }

    @Override
    public void sendEvent(String action, OrgDept entity) {
        // Broadcasts a single-department event; the entity's id and the entity itself travel in
        // ContactEventArgs under EXTRA_ARGS.
        Intent intent = new Intent(action);
        ContactEventArgs eventArgs = new ContactEventArgs(
                ContactEventArgs.TYPE_ORG_DEPARTMENT, entity.getId(), entity);
        intent.putExtra(ContactEventArgs.EXTRA_ARGS, eventArgs);
        this.context.sendBroadcast(intent);
    }

    @Override
    public void sendEvent(String action) {
        // Carries only the department type, telling listeners the whole list changed; the loaders
        // and clearLocalData use this form.
        Intent intent = new Intent(action);
        ContactEventArgs eventArgs = new ContactEventArgs(ContactEventArgs.TYPE_ORG_DEPARTMENT);
        intent.putExtra(ContactEventArgs.EXTRA_ARGS, eventArgs);
        this.context.sendBroadcast(intent);
    }

    public List<OrgDept> getAllOrgDept() {
        synchronized (departmentsMap) {
            // Builds a new list under the lock, so callers can iterate it while the map changes;
            // the department objects themselves are shared with the map.
            List<OrgDept> deptList = new ArrayList<>();
            deptList.addAll(departmentsMap.values());
            return deptList;
        }
    }

    public OrgDept getOrgDeptById(long id) {
        synchronized (departmentsMap) {
            // The map is checked under the lock first. The database query runs outside the lock
            // and does not filter on IsActive, so it can return a stored inactive department, or
            // null when no row matches.
            if (departmentsMap.containsKey(id)) {
                return departmentsMap.get(id);
            }
        }
        // 从本地缓存库中读取部门
        List<OrgDept> entities = dao.queryBuilder().where(OrgDeptDao.Properties.Id.eq(id)).list();
        if(entities.size() > 0) {
            return entities.get(0);
        }
        return null;
    }

    public List<OrgDept> getOrgDeptsByParentId(long parentId) {
        // Linear scan of the active map; returns an empty list when nothing matches.
        List<OrgDept> deptList = new ArrayList<OrgDept>();
        synchronized (departmentsMap) {
            for(OrgDept item: departmentsMap.values()) {
                if (item.getParentId().equals(parentId)) {
                    deptList.add(item);
                }
            }
        }
        return deptList;
    }

    public List<OrgDept> getOrgDeptByParentOrgCode(String orgCodeKey) {
        List<OrgDept> deptList = new ArrayList<OrgDept>();
        synchronized (departmentsMap) {
            for(OrgDept item: departmentsMap.values()) {
                String orgCode = item.getOrgCode();
                /* 检查当前是否是根上树结构下的分支部门（不包含当前、非下两层） */
                if (orgCode.length() > orgCodeKey.length() && orgCode.startsWith(orgCodeKey)
                        && orgCode.substring(orgCodeKey.length()+1).indexOf('.') == -1) {
                    deptList.add(item);
                }
            }
        }
        return deptList;
    }
}
