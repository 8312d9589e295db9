package velvirio.cn.contact.http;

import android.content.Context;
import android.text.TextUtils;

import velvirio.sc_network.RequestApi;
import velvirio.sc_network.cache.CacheUtil;

/**
 * Contacts services on the shared RequestApi client: the client of the config's base URL, which
 * sends the token kept in CacheUtil in the "token" header.
 */
public class RetrofitWrapper {
    private final RequestConfig config;

    public RetrofitWrapper(Context context, RequestConfig config) {
        this.config = config;
        // The token of an earlier login is dropped when this config has none.
        CacheUtil cacheUtil = new CacheUtil(context);
        if (hasToken()) {
            cacheUtil.saveToken(config.getToken());
        } else {
            cacheUtil.clearToken();
        }
        RequestApi.getInstance().init(context, config.getBaseUrl());
        RequestApi.getInstance().setUseToken(true);
    }

    public <T> T create(Class<T> service) {
        return RequestApi.getInstance().create(config.getBaseUrl(), service);
    }

    public boolean hasToken() {
        return !TextUtils.isEmpty(config.getToken());
    }
}
