package velvirio.sc_network.http;

import android.content.Context;

import retrofit2.Retrofit;

import velvirio.sc_network.RequestApi;
import velvirio.sc_network.cache.CacheUtil;

/**
 * RequestApi as BaseImpl uses it: get(url) hands out the Retrofit of that base URL, built by
 * RequestApi.init (token interceptor, cache) the first time the URL is asked for.
 */
public class RequestClientManager extends RequestApi {

    private static CacheUtil sCacheUtil;
    private final Context mContext;

    public RequestClientManager(Context context) {
        mContext = context.getApplicationContext();
        mCacheUtil = sCacheUtil = new CacheUtil(mContext);
    }

    public boolean isUseToken() {
        return isUseToken;
    }

    public Retrofit get(String url) {
        if (!retrofitMaps.containsKey(url)) {
            init(mContext, url);
        }
        return retrofitMaps.get(url);
    }

    public static CacheUtil getmCacheUtil() {
        return sCacheUtil;
    }
}
