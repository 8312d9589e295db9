/*
 * Maintains three in-memory indexes of active organisation members, one by id, one by landline
 * number and one by mobile number, and answers the getter lookups from them. The indexes are
 * filled from the local database or from an asynchronous remote list request. Remote items whose
 * id is already indexed go through batchUpdateSilence, new ones go through batchAddSilence, all
 * received rows are persisted, and ACTION_LOADED is broadcast. The update path keeps the two phone
 * indexes in step with the id index by dropping a member's old number when it changes. Each map is
 * guarded by its own lock, and the locks are taken one at a time, never nested. The request
 * methods query the server directly for a caller-supplied callback and touch neither the indexes
 * nor the database.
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
import velvirio.cn.contact.bean.BaseObjectBean;
import velvirio.cn.contact.dao.DaoSession;
import velvirio.cn.contact.dao.OrgMemberDao;
import velvirio.cn.contact.event.ContactEventArgs;
import velvirio.cn.contact.http.ICallBack;
import velvirio.cn.contact.http.RetrofitWrapper;
import velvirio.cn.contact.manager.IBaseContactServer;
import velvirio.cn.contact.model.OrgMember;
import velvirio.cn.contact.model.OrgMemberAccount;

/**
 * 通讯人员管理类
 */
public class OrgMemberManagerImpl implements IBaseContactServer<OrgMember> {

    private static final String TAG = OrgMemberManagerImpl.class.getCanonicalName();

    // 通讯人员的相关上下文变量
    private Context context;
    // Replaced by ContactManager.init.
    volatile RetrofitWrapper retrofitWrapper;
    /**
     * Also serves the fallback lookups by id, landline and mobile when an index misses.
     */
    private OrgMemberDao dao;
    /**
     * Holds the most recent remote list call so recycle can cancel it; each loadRemoteData
     * overwrites it, so only the latest call is ever cancelled.
     */
    private Call<BaseListBean<OrgMember>> loadCall;

    // 通讯人员的基础变量
    private final Map<Long, OrgMember> membersMap = new HashMap<>();
    /**
     * Maps a landline number to its member. Empty numbers are never put, and when two members
     * share a number, the one written last wins.
     */
    private final Map<String, OrgMember> telMembersMap = new HashMap<>();
    /**
     * Maps a mobile number to its member, following the same rules as telMembersMap.
     */
    private final Map<String, OrgMember> mobileMembersMap = new HashMap<>();

    public OrgMemberManagerImpl(Context context, RetrofitWrapper retrofitWrapper, DaoSession daoSession) {
        this.context = context;
        this.retrofitWrapper = retrofitWrapper;
        this.dao = daoSession.getOrgMemberDao();
    }

    @Override
    public void loadRemoteData() {
        Log.w(TAG, "loadRemoteData");
        ContactApi service = retrofitWrapper.create(ContactApi.class);
        // Requests the full member list with all three query arguments null.
        loadCall = service.getOrgMemberList(null, null, null);
        loadCall.enqueue(new Callback<BaseListBean<OrgMember>>() {
            @Override
            public void onResponse(Call<BaseListBean<OrgMember>> call, Response<BaseListBean<OrgMember>> response) {
                // recycle cancelled the call and released what this uses.
                if (call.isCanceled()) {
                    return;
                }
                BaseListBean<OrgMember> orgMemberListBean = response.body();
                // Success needs a body, code 0 and non-null data. A body with a non-empty message
                // shows that message; anything else shows a generic toast. ACTION_LOADED follows
                // in every case except onFailure.
                if (orgMemberListBean != null && orgMemberListBean.getCode() == 0 && orgMemberListBean.getData() != null) {
                    /* 查看远程数据是否已经存在，并归类 */
                    List<OrgMember> updateEntities = new ArrayList<OrgMember>();
                    List<OrgMember> addEntities = new ArrayList<OrgMember>();
                    for (OrgMember item : orgMemberListBean.getData()) {
                        // Members already indexed by id take the update path, so their phone keys
                        // can be moved or removed; unknown ids take the add path, which ignores
                        // inactive records.
                        if (membersMap.containsKey(item.getId())) {
                            updateEntities.add(item);
                        } else {
                            addEntities.add(item);
                        }
                    }
                    // 对列表批量更新与新增
                    batchUpdateSilence(updateEntities);
                    // Every received row, inactive ones included, is then stored in one
                    // transaction; a later loadLocalData reads back only the rows with IsActive 1.
                    batchAddSilence(addEntities);
                    /* 数据持久化更新到本地 */
                    dao.insertOrReplaceInTx(orgMemberListBean.getData());
                } else if(orgMemberListBean != null && !TextUtils.isEmpty(orgMemberListBean.getMessage())) {
                    Toast.makeText(context, orgMemberListBean.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "公共通讯录加载错误", Toast.LENGTH_SHORT).show();
                }
                // 发送更新组织机构人员列表已经载入的通知
                sendEvent(ContactEventArgs.ACTION_LOADED);
            }

            @Override
            public void onFailure(Call<BaseListBean<OrgMember>> call, Throwable t) {
                Log.w(TAG, t.toString());
                // A cancelled call also lands here, so returning before the toast avoids using the
                // context that recycle cleared.
                if (call.isCanceled()) {
                    return;
                }
                Toast.makeText(context, "公共通讯录加载错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void loadLocalData() {
        // Only active rows are read, and they are merged into the indexes without clearing them
        // first.
        Log.w(TAG, "loadLocalData");
        // 从本地缓存中读取人员
        List<OrgMember> entities = dao.queryBuilder().where(OrgMemberDao.Properties.IsActive.eq(1)).list();
        // 触发批量的添加，并更新到队列中
        batchAddSilence(entities);
        // 发送更新组织机构人员列表已经载入的通知
        sendEvent(ContactEventArgs.ACTION_LOADED);
    }

    @Override
    public void clearLocalData() {
        // Rows are deleted first, then each of the three indexes is cleared under its own lock,
        // and ACTION_RESET is broadcast last.
        Log.w(TAG, "clearLocalData");
        // 从本地缓存中清除人员
        dao.deleteAll();
        synchronized (membersMap) {
            membersMap.clear();
        }
        synchronized (telMembersMap) {
            telMembersMap.clear();
        }
        synchronized (mobileMembersMap) {
            mobileMembersMap.clear();
        }
        // 发送更新组织机构人员列表被清空的通知
        sendEvent(ContactEventArgs.ACTION_RESET);
    }

    @Override
    public void recycle() {
        Log.w(TAG, "recycle");
        // Fields are nulled, so any later load, store fallback or sendEvent will throw. A remote
        // load still in flight is cancelled.
        if (loadCall != null) {
            loadCall.cancel();
        }
        this.context = null;
        this.retrofitWrapper = null;
        this.dao = null;
        // All three indexes are emptied under their own locks, one after another.
        synchronized (membersMap) {
            membersMap.clear();
        }
        synchronized (telMembersMap) {
            telMembersMap.clear();
        }
        synchronized (mobileMembersMap) {
            mobileMembersMap.clear();
        }
    }

    /**
     * Applied to members whose id is already indexed; the previous entry, read from membersMap
     * before it is replaced, tells which phone keys to drop.
     */
    @Override
    public void batchUpdateSilence(Collection<OrgMember> items) {
        for (OrgMember entity : items) {
            OrgMember originEntity = membersMap.get(entity.getId());
            // Active branch: the id entry is replaced first, and then each phone index is adjusted
            // by comparing the old number with the new one.
            if (entity.getIsActive().equals(1)) {
                synchronized (membersMap) {
                    membersMap.put(entity.getId(), entity);
                }
                // An old key is removed only when a number changed. Tel "100" -> "200" removes
                // "100"; the new number is then put, so the index points at the new object.
                boolean isMemTelChanged = !ContactManager.equals(originEntity.getMemTel(), entity.getMemTel());
                boolean isMemMobileChanged = !ContactManager.equals(originEntity.getMemMobile(), entity.getMemMobile());
                if (isMemTelChanged) {
                    if (!TextUtils.isEmpty(originEntity.getMemTel())) {
                        synchronized (telMembersMap) {
                            telMembersMap.remove(originEntity.getMemTel());
                        }
                    }
                }
                if (!TextUtils.isEmpty(entity.getMemTel())) {
                    synchronized (telMembersMap) {
                        telMembersMap.put(entity.getMemTel(), entity);
                    }
                }
                // The mobile index follows the same rule as the landline one: the old key is
                // dropped only when the number changed, and a non-empty new number is always put.
                if (isMemMobileChanged) {
                    if (!TextUtils.isEmpty(originEntity.getMemMobile())) {
                        synchronized (mobileMembersMap) {
                            mobileMembersMap.remove(originEntity.getMemMobile());
                        }
                    }
                }
                if (!TextUtils.isEmpty(entity.getMemMobile())) {
                    synchronized (mobileMembersMap) {
                        mobileMembersMap.put(entity.getMemMobile(), entity);
                    }
                }
            } else {
                // Inactive branch: the member is removed from all three indexes using the previous
                // entry's id and numbers, so the keys stored under old numbers go even when the
                // incoming record carries different ones.
                synchronized (membersMap) {
                    membersMap.remove(originEntity.getId());
                }
                synchronized (telMembersMap) {
                    telMembersMap.remove(originEntity.getMemTel());
                }
                synchronized (mobileMembersMap) {
                    mobileMembersMap.remove(originEntity.getMemMobile());
                }
            }
        }
    }

    @Override
    public void batchAddSilence(Collection<OrgMember> items) {
        // Skips only IsActive 0; any other member is indexed by id and by each non-empty number.
        // This path never removes keys, so a number stored earlier for the same id stays in its
        // index.
        for (OrgMember entity : items) {
            if (entity.getIsActive().equals(0)) {
                continue;
            }
            synchronized (membersMap) {
                membersMap.put(entity.getId(), entity);
            }
            if (!TextUtils.isEmpty(entity.getMemTel())) {
                synchronized (telMembersMap) {
                    telMembersMap.put(entity.getMemTel(), entity);
                }
            }
            if (!TextUtils.isEmpty(entity.getMemMobile())) {
                synchronized (mobileMembersMap) {
                    mobileMembersMap.put(entity.getMemMobile(), entity);
                }
            }
        }
    }

    @Override
    public void sendEvent(String action, OrgMember entity) {
        // Broadcasts a single-member event; the member's id and the member itself travel in
        // ContactEventArgs under EXTRA_ARGS.
        Intent intent = new Intent(action);
        ContactEventArgs eventArgs = new ContactEventArgs(
                ContactEventArgs.TYPE_ORG_MEMBER, entity.getId(), entity);
        intent.putExtra(ContactEventArgs.EXTRA_ARGS, eventArgs);
        this.context.sendBroadcast(intent);
    }

    @Override
    public void sendEvent(String action) {
        // Carries only the member type, signalling that the whole list changed; the loaders and
        // clearLocalData use this form.
        Intent intent = new Intent(action);
        ContactEventArgs eventArgs = new ContactEventArgs(ContactEventArgs.TYPE_ORG_MEMBER);
        intent.putExtra(ContactEventArgs.EXTRA_ARGS, eventArgs);
        this.context.sendBroadcast(intent);
    }

    public List<OrgMember> getAllOrgMembers() {
        synchronized (membersMap) {
            // Returns a new list built under the lock, safe to iterate while the index changes;
            // the member objects are shared with the map.
            List<OrgMember> members = new ArrayList<>();
            members.addAll(membersMap.values());
            return members;
        }
    }

    public OrgMember getOrgMemberById(long id) {
        synchronized (membersMap) {
            // Checks the id index under its lock, then queries the database outside it. That query
            // does not filter on IsActive and returns the first match, or null.
            if (membersMap.containsKey(id)) {
                return membersMap.get(id);
            }
        }
        // 从本地缓存库中读取人员
        List<OrgMember> entities = dao.queryBuilder().where(OrgMemberDao.Properties.Id.eq(id)).list();
        if(entities.size() > 0) {
            return entities.get(0);
        }
        return null;
    }

    public OrgMember getOrgMemberByTel(String telNum) {
        // Looks up the landline index by exact string, then falls back to the MemTel column. The
        // database result is not filtered on IsActive; the first row is returned, or null when
        // there is none.
        synchronized (telMembersMap) {
            if (telMembersMap.containsKey(telNum)) {
                return telMembersMap.get(telNum);
            }
        }
        // 从本地缓存库中读取人员
        List<OrgMember> entities = dao.queryBuilder().where(OrgMemberDao.Properties.MemTel.eq(telNum)).list();
        if(entities.size() > 0) {
            return entities.get(0);
        }
        return null;
    }

    public OrgMember getOrgMemberByMobile(String mobileNum) {
        // Same lookup as getOrgMemberByTel, but against the mobile index and the MemMobile column.
        synchronized (mobileMembersMap) {
            if (mobileMembersMap.containsKey(mobileNum)) {
                return mobileMembersMap.get(mobileNum);
            }
        }
        // 从本地缓存库中读取人员
        List<OrgMember> entities = dao.queryBuilder().where(OrgMemberDao.Properties.MemMobile.eq(mobileNum)).list();
        if(entities.size() > 0) {
            return entities.get(0);
        }
        return null;
    }

    public List<OrgMember> getOrgMembersByDeptId(long deptId) {
        // Linear scan of the active id index; returns an empty list when no member has that
        // department id.
        List<OrgMember> members = new ArrayList<>();
        synchronized (membersMap) {
            for(OrgMember item: membersMap.values()) {
                if (item.getDeptId().equals(deptId)) {
                    members.add(item);
                }
            }
        }
        return members;
    }

    /**
     * Asks the server for members matching a landline number, passing all arguments through
     * unchanged. The result goes only to the callback and is never merged into the indexes or the
     * database.
     */
    public void requestOrgMembersByTel(String telNum, Boolean isExactMatch, Integer type, final ICallBack<List<OrgMember>> callBack) {
        ContactApi service = retrofitWrapper.create(ContactApi.class);
        Call<BaseListBean<OrgMember>> orgMemberRes = service.requestOrgMembersByTel(telNum, isExactMatch, type);
        orgMemberRes.enqueue(new Callback<BaseListBean<OrgMember>>() {
            @Override
            public void onResponse(Call<BaseListBean<OrgMember>> call, Response<BaseListBean<OrgMember>> response) {
                // A null callback means the response is ignored. Code 0 with data goes to
                // onResponseSuccess; otherwise a non-empty message goes to onResponseFail with the
                // server code. Anything else, including a missing body, becomes onFailure with a
                // generic Throwable.
                if (callBack != null) {
                    BaseListBean<OrgMember> responseData = response.body();
                    if (responseData != null && responseData.getCode() == 0 && responseData.getData() != null) {
                        callBack.onResponseSuccess(responseData.getData());
                    } else if(responseData != null && !TextUtils.isEmpty(responseData.getMessage())) {
                        callBack.onResponseFail(responseData.getCode(), responseData.getMessage());
                    } else {
                        Throwable t = new Throwable("response error");
                        callBack.onFailure(t);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseListBean<OrgMember>> call, Throwable t) {
                // Transport errors pass the original Throwable straight to the callback.
                if (callBack != null) {
                    callBack.onFailure(t);
                }
            }
        });
    }

    /**
     * Fetches a single member by id from the server, with the same three-way outcome as
     * requestOrgMembersByTel. Unlike getOrgMemberById, it never consults the indexes or the
     * database.
     */
    public void requestOrgMemberById(Long id, final ICallBack<OrgMember> callBack) {
        ContactApi service = retrofitWrapper.create(ContactApi.class);
        Call<BaseObjectBean<OrgMember>> orgMemberRes = service.requestOrgMemberById(id);
        orgMemberRes.enqueue(new Callback<BaseObjectBean<OrgMember>>() {
            @Override
            public void onResponse(Call<BaseObjectBean<OrgMember>> call, Response<BaseObjectBean<OrgMember>> response) {
                if (callBack != null) {
                    BaseObjectBean<OrgMember> responseData = response.body();
                    if (responseData != null && responseData.getCode() == 0 && responseData.getData() != null) {
                        callBack.onResponseSuccess(responseData.getData());
                    } else if(responseData != null && !TextUtils.isEmpty(responseData.getMessage())) {
                        callBack.onResponseFail(responseData.getCode(), responseData.getMessage());
                    } else {
                        Throwable t = new Throwable("response error");
                        callBack.onFailure(t);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseObjectBean<OrgMember>> call, Throwable t) {
                if (callBack != null) {
                    callBack.onFailure(t);
                }
            }
        });
    }

    /**
     * Fetches the account record for a member id. The reply is a single object rather than a list,
     * and it is mapped to the callback by the same success, fail and failure rules.
     */
    public void requestAccountIdByOrgMemberId(Long orgMemberId, final ICallBack<OrgMemberAccount> callBack) {
        ContactApi service = retrofitWrapper.create(ContactApi.class);
        Call<BaseObjectBean<OrgMemberAccount>> accountRes = service.requestAccountByOrgMemberId(orgMemberId);
        accountRes.enqueue(new Callback<BaseObjectBean<OrgMemberAccount>>() {
            @Override
            public void onResponse(Call<BaseObjectBean<OrgMemberAccount>> call, Response<BaseObjectBean<OrgMemberAccount>> response) {
                if (callBack != null) {
                    BaseObjectBean<OrgMemberAccount> responseData = response.body();
                    if (responseData != null && responseData.getCode() == 0 && responseData.getData() != null) {
                        callBack.onResponseSuccess(responseData.getData());
                    } else if(responseData != null && !TextUtils.isEmpty(responseData.getMessage())) {
                        callBack.onResponseFail(responseData.getCode(), responseData.getMessage());
                    } else {
                        Throwable t = new Throwable("response error");
                        callBack.onFailure(t);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseObjectBean<OrgMemberAccount>> call, Throwable t) {
                if (callBack != null) {
                    callBack.onFailure(t);
                }
            }
        });
    }


}
