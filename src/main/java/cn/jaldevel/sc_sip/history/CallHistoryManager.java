/*
 * Exposes call-history reads and deletion by forwarding to the SipContentProvider held by the
 * given SipContext. Each method fetches the provider at call time, then picks a content URI: the
 * shared calls URI for full queries and clearing, a group-by-remote path for per-number grouping,
 * or the calls path plus a UUID for one record. Filtering and sorting arguments pass through
 * unchanged to the provider.
 */
package cn.jaldevel.sc_sip.history;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.storage.SipContentProvider;

/***
 * 通话记录管理器
 *
 */
public class CallHistoryManager {
	private Context context;
	private SipContext sipContext;

	public CallHistoryManager(Context context, SipContext sipContext) {
		this.context = context;
		this.sipContext = sipContext;
	}

	/**
	 * 查询所有通话历史记录
	 *
	 * @param projection
	 * @param where
	 * @param selectionArgs
	 * @param sortOrder
	 * @return
	 */
	public Cursor query(String[] projection, String where,
			String[] selectionArgs, String sortOrder) {
		SipContentProvider scProvider = sipContext.getSipContentProvider();
		return scProvider.query(SipContentProvider.URI_CALLS, projection,
				where, selectionArgs, sortOrder);
	}

	/**
	 * 按号码分组查询历史记录
	 *
	 * @param projection
	 * @param where
	 * @param selectionArgs
	 * @param sortOrder
	 * @return
	 */
	public Cursor queryGroupByRemoteTel(String[] projection, String where,
			String[] selectionArgs, String sortOrder) {
		SipContentProvider scProvider = sipContext.getSipContentProvider();
		// Grouping is left to the provider, which chooses it from this URI path.
		Uri tmpUri = Uri.parse("content://cn.jaldevel.sip/calls/groupby/remote");
		return scProvider.query(tmpUri, projection, where, selectionArgs,
				sortOrder);
	}

	/**
	 * 通过通话记录uuid查询
	 *
	 * @param UUID
	 * @return
	 */
	public Cursor queryByUUID(String UUID) {
		SipContentProvider scProvider = sipContext.getSipContentProvider();
		// The UUID is appended as-is, so a null argument yields a path ending in "null".
		Uri tmpUri = Uri.parse("content://cn.jaldevel.sip/calls/" + UUID);
		// Null projection, selection and sort order follow the ContentProvider convention of all
		// columns, no filter and default order.
		return scProvider.query(tmpUri, null, null, null, null);
	}

	/**
	 * 删除所有历史通话记录
	 */
	public void clearDatas() {
		SipContentProvider scProvider = sipContext.getSipContentProvider();
		// A null where clause with no arguments asks the provider to delete every call record.
		scProvider.delete(SipContentProvider.URI_CALLS, null, null);
	}

}
