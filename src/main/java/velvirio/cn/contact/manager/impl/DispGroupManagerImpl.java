/*
 * Keeps dispatch groups in two in-memory indexes, one by id and one by nonzero group number,
 * backed by a DAO table and refreshed from the server. loadLocalData fills the indexes from active
 * rows. loadRemoteData splits the server list into groups already indexed and new ones, applies
 * them through batchUpdateSilence and batchAddSilence, then writes the whole list to the table.
 * Groups flagged inactive are kept out of the indexes. Each load or clear ends with a broadcast
 * restricted to the app's own package, and lookups fall back to the table when an index misses.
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
import velvirio.cn.contact.dao.DispGroupDao;
import velvirio.cn.contact.event.ContactEventArgs;
import velvirio.cn.contact.http.ICallBack;
import velvirio.cn.contact.http.RetrofitWrapper;
import velvirio.cn.contact.manager.IBaseContactServer;
import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.DispMember;

public class DispGroupManagerImpl implements IBaseContactServer<DispGroup> {
    private static final String TAG = DispGroupManagerImpl.class.getCanonicalName();
    private Context context;
    // Replaced by ContactManager.init.
    volatile RetrofitWrapper retrofitWrapper;
    private DispGroupDao dao;
    /**
     * Holds the latest remote request so recycle can cancel it; each loadRemoteData overwrites it.
     */
    private Call<BaseListBean<DispGroup>> loadCall;
    /**
     * Every write happens while holding this map's own monitor.
     */
    private final Map<Long, DispGroup> dispGroupsMap = new HashMap<>();
    /**
     * Keyed by group number. Null and 0 numbers are never indexed, which is why getDispGroupByTel
     * returns null for 0 before looking.
     */
    private final Map<Integer, DispGroup> telDispGroupsMap = new HashMap<>();

    public DispGroupManagerImpl(Context context, RetrofitWrapper retrofitWrapper, DaoSession daoSession) {
        this.context = context;
        this.retrofitWrapper = retrofitWrapper;
        this.dao = daoSession.getDispGroupDao();
    }

    @Override
    public void loadRemoteData() {
        Log.w(TAG, "loadRemoteData");
        // Both filter arguments are null, and a wrapper from init is required.
        loadCall = retrofitWrapper.create(ContactApi.class).getDispGroupList(null, null);
        loadCall.enqueue(new Callback<BaseListBean<DispGroup>>() {

                    @Override
                    public void onResponse(Call<BaseListBean<DispGroup>> call, Response<BaseListBean<DispGroup>> response) {
                        // recycle cancelled the call and released what this uses.
                        if (call.isCanceled()) {
                            return;
                        }
                        BaseListBean<DispGroup> result = response.body();
                        // Only code 0 with a data list counts as success. A body carrying a
                        // message shows that message, and anything else shows a fixed toast.
                        // ACTION_LOADED is broadcast in all three cases.
                        if (result != null && result.getCode() == 0 && result.getData() != null) {
                            List<DispGroup> updatedDatas = new ArrayList<>();
                            List<DispGroup> addDatas = new ArrayList<>();
                            for (DispGroup dispGroup:result.getData()) {
                                // For example, with ids 1 and 2 cached and a response holding 2
                                // and 3, group 2 is updated and group 3 is added. A group cached
                                // earlier as inactive is absent from the map, so it goes to the
                                // add list.
                                if (dispGroupsMap.containsKey(dispGroup.getId())) {
                                    updatedDatas.add(dispGroup);
                                } else {
                                    addDatas.add(dispGroup);
                                }
                            }
                            batchUpdateSilence(updatedDatas);
                            batchAddSilence(addDatas);

                            // The table gets every row, inactive ones included, replaced by key in
                            // one transaction. loadLocalData later reads back only rows with
                            // isActive 1.
                            dao.insertOrReplaceInTx(result.getData());
                        } else if (result != null && !TextUtils.isEmpty(result.getMessage())) {
                            Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "通讯录部门加载错误", Toast.LENGTH_SHORT).show();
                        }
                        sendEvent(ContactEventArgs.ACTION_LOADED);
                    }

                    @Override
                    public void onFailure(Call<BaseListBean<DispGroup>> call, Throwable t) {
                        // Logs before the cancel check. A failure caused by recycle's cancel shows
                        // nothing, and no event is sent on any failure.
                        Log.w(TAG, t.toString());
                        if (call.isCanceled()) {
                            return;
                        }
                        Toast.makeText(context, "群组加载错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void loadLocalData() {
        Log.w(TAG, "loadLocalData");
        // Sends ACTION_LOADED even when the query returns no rows.
        batchAddSilence(dao.queryBuilder().where(DispGroupDao.Properties.IsActive.eq(1)).list());
        sendEvent(ContactEventArgs.ACTION_LOADED);
    }

    @Override
    public void clearLocalData() {
        Log.w(TAG, "clearLocalData");
        // Empties the table before the indexes, then broadcasts ACTION_RESET.
        dao.deleteAll();
        // clear impl data
        synchronized (dispGroupsMap) {
            dispGroupsMap.clear();
        }
        synchronized (telDispGroupsMap) {
            telDispGroupsMap.clear();
        }
        sendEvent(ContactEventArgs.ACTION_RESET);
    }

    @Override
    public void recycle() {
        Log.w(TAG, "recycle");
        // After this, sendEvent or any load would dereference null. ContactManager drops its
        // reference right after calling this. A remote load still in flight is cancelled.
        if (loadCall != null) {
            // Cancelling first lets the callbacks detect it and return before they touch the
            // fields cleared below.
            loadCall.cancel();
        }
        context = null;
        retrofitWrapper = null;
        dao = null;
        synchronized (dispGroupsMap) {
            dispGroupsMap.clear();
        }
        synchronized (telDispGroupsMap) {
            telDispGroupsMap.clear();
        }
    }

    @Override
    public void batchUpdateSilence(Collection<DispGroup> groups) {
        // Expects each group to be indexed already, as loadRemoteData ensures when it builds the
        // update list. The old entry is read first so its number can be unindexed. For example,
        // old number 100 and new number 200 removes 100 and indexes 200.
        DispGroup originGroup;
        for (DispGroup group : groups) {
            originGroup = dispGroupsMap.get(group.getId());
            synchronized (dispGroupsMap) {
                // A group whose isActive is anything other than 1 leaves the id index, and its new
                // number is not indexed below.
                if (group.getIsActive().equals(1)) {
                    dispGroupsMap.put(group.getId(), group);
                } else {
                    dispGroupsMap.remove(group.getId());
                }
            }
            // drop the old group number from the tel index, then index the new one if still active
            synchronized (telDispGroupsMap) {
                if (originGroup.getGroupNo() != null && !originGroup.getGroupNo().equals(0)) {
                    telDispGroupsMap.remove(originGroup.getGroupNo());
                }
                if (group.getIsActive().equals(1) && group.getGroupNo() != null && !group.getGroupNo().equals(0)) {
                    telDispGroupsMap.put(group.getGroupNo(), group);
                }
            }
        }
    }

    @Override
    public void batchAddSilence(Collection<DispGroup> groups) {
        for (DispGroup group : groups) {
            // Groups flagged 0 are skipped and leave existing entries alone; any other value is
            // added.
            if (group.getIsActive().equals(0)) {
                continue;
            }
            synchronized (dispGroupsMap) {
                dispGroupsMap.put(group.getId(), group);
            }
            if (group.getGroupNo() != null && !group.getGroupNo().equals(0)) {
                synchronized (telDispGroupsMap) {
                    telDispGroupsMap.put(group.getGroupNo(), group);
                }
            }
        }
    }

    @Override
    public void sendEvent(String action, DispGroup dispGroup) {
        Intent intent = new Intent(action);
        // Restricts delivery to receivers inside this app's package.
        intent.setPackage(context.getPackageName());
        intent.putExtra(ContactEventArgs.EXTRA_ARGS,
                new ContactEventArgs(ContactEventArgs.TYPE_DISP_GROUP, dispGroup.getId(), dispGroup));
        context.sendBroadcast(intent);
    }

    @Override
    public void sendEvent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra(ContactEventArgs.EXTRA_ARGS, new ContactEventArgs(ContactEventArgs.TYPE_DISP_GROUP));
        context.sendBroadcast(intent);
    }

    public List<DispGroup> getAllDispGroup() {
        // Copies the values under the lock, so callers can iterate while a load changes the map.
        synchronized (dispGroupsMap) {
            List<DispGroup> dispGroups = new ArrayList<>();
            dispGroups.addAll(dispGroupsMap.values());
            return dispGroups;
        }
    }

    public DispGroup getDispGroupById(long id) {
        synchronized (dispGroupsMap) {
            // The check and the get share one lock. On a miss the table is queried, and any match
            // is returned without being added to the index, even if it is inactive.
            if (dispGroupsMap.containsKey(id)) {
                return dispGroupsMap.get(id);
            }
        }
        List<DispGroup> dispGroups = dao.queryBuilder().where(DispGroupDao.Properties.Id.eq(id)).list();
        if (dispGroups.size() > 0) {
            DispGroup dg = dispGroups.get(0);
            // todo: lock?
            return dg;
        }
        return null;
    }

    public DispGroup getDispGroupByTel(int tel) {
        // Number 0 is never indexed, so it is rejected before any lookup.
        if (tel == 0) {
            return null;
        }
        synchronized (telDispGroupsMap) {
            if (telDispGroupsMap.containsKey(tel)) {
                return telDispGroupsMap.get(tel);
            }
        }
        // If several rows share the number, the first one returned wins.
        List<DispGroup> dispGroups = dao.queryBuilder().where(DispGroupDao.Properties.GroupNo.eq(tel)).list();
        if (dispGroups.size() > 0) {
            DispGroup dg = dispGroups.get(0);
            // todo: lock?
            return dg;
        }
        return null;
    }

    public void requestDispGroupMembers(Long groupId, Long centerId,
                                        final ICallBack<List<DispMember>> back) {
        // Members are not cached. The result goes straight to the callback and is discarded when
        // back is null.
        retrofitWrapper.create(ContactApi.class).
                requestDispGroupMembers(groupId, centerId).enqueue(new Callback<BaseListBean<DispMember>>() {

            @Override
            public void onResponse(Call<BaseListBean<DispMember>> call, Response<BaseListBean<DispMember>> response) {
                if (back != null) {
                    BaseListBean<DispMember> result = response.body();
                    // Uses the same three-way classification as requestLogin: data, server
                    // message, or a generic error.
                    if (result != null && result.getCode() == 0 && result.getData() != null) {
                        back.onResponseSuccess(result.getData());
                    } else if (result != null && !TextUtils.isEmpty(result.getMessage())) {
                        back.onResponseFail(result.getCode(), result.getMessage());
                    } else {
                        Throwable t = new Throwable("response error");
                        back.onFailure(t);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseListBean<DispMember>> call, Throwable t) {
                if (back != null) {
                    back.onFailure(t);
                }
            }
        });
    }
}
