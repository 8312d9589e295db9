/*
 * Process-wide holder of Retrofit instances that share one OkHttp setup per init call: a token
 * header, full body logging and Cache-Control rewriting over a disk cache. init must run before
 * create or any request, because it stores the application context that CacheUtil, the cache
 * folder and the network check depend on. One init form registers one Retrofit under its own base
 * URL; the other registers one Retrofit for each map entry under that entry's key. create then
 * looks up a Retrofit by key, or takes the first in the map, and builds the service interface.
 */
package velvirio.sc_network;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import velvirio.sc_network.cache.CacheUtil;
import velvirio.sc_network.commonutils.NetWorkUtils;

public class RequestApi {
    /**
     * 读取超时 单位：秒
     */
    public static final int READ_TIME_OUT = 7676;
    /**
     * 连接超时 单位：秒
     */
    public static final int CONNECT_TIME_OUT = 7676;
    /**
     * Built eagerly when the class loads; the protected constructor lets subclasses reuse the
     * setup.
     */
    private static final RequestApi ourInstance = new RequestApi();
    private static Context mContext;
    /**
     * Keys are the caller's names in map mode or the base URL string itself in single mode; a
     * later init adds or replaces entries but never removes any.
     */
    protected HashMap<String, Retrofit> retrofitMaps = new HashMap<>();
    private static final String TAG = RequestApi.class.getCanonicalName();
    /**
     * False by default, so no token header is sent until setUseToken(true) is called.
     */
    protected boolean isUseToken; //判断是否使用tooken

    public static RequestApi getInstance() {
        return ourInstance;
    }

    protected RequestApi() {
    }

    protected CacheUtil mCacheUtil;
    private Cache mCache;

    public void init(Context context, HashMap<String, String> originList) {
        // getApplicationContext keeps this static field from holding on to the caller's Activity.
        this.mContext = context.getApplicationContext();
        initRequest(originList);
    }

    public void init(Context context, String baseUrl) {
        this.mContext = context.getApplicationContext();
        initRequest(baseUrl);
    }

    private void initRequest(String baseUrl) {
        initRequest(false, null, baseUrl);
    }


    private void initRequest(HashMap<String, String> originList) {
        initRequest(true, originList, null);
    }

    /**
     * max-stale=172800 seconds equals CACHE_STALE_SEC: 60 * 60 * 24 * 2 = 172,800, i.e. two days
     * of stale data allowed offline.
     */
    private static final String CACHE_CONTROL_CACHE = "only-if-cached, max-stale=172800";    // 没网络时，get.
    private static final String CACHE_CONTROL_AGE = "max-age=0";    // 有网络时，get.
    private static final long CACHE_STALE_SEC = 60 * 60 * 24 * 2;

    private static int M = 1024 * 1024;//1MB

    /**
     * 统一初始化Retrofit
     *
     * @param isGroup
     * @param originList
     * @param baseUrl
     */
    private void initRequest(boolean isGroup, HashMap<String, String> originList, String baseUrl) {
        // Made only on the first init; later calls reuse it and the token it stores.
        if (mCacheUtil == null) {
            mCacheUtil = new CacheUtil(mContext);
        }
        //日志拦截器
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // BODY logs headers and full bodies of every request and response.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        //okhttp缓存
        File cacheDirectory = new File(mContext.getCacheDir(), "velvirio_cache");
        // 50 * M = 52,428,800 bytes. One cache per directory, shared by every client built later.
        if (mCache == null || !mCache.directory().equals(cacheDirectory)) {
            mCache = new Cache(cacheDirectory, 50 * M);
        }
        //添加公共参数拦截器
        Interceptor commParamsInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {

                Request originalRequest = chain.request();
                // The token is read from CacheUtil on each request, so a new token takes effect
                // without rebuilding the clients.
                if (mCacheUtil.getToken() != null && !alreadyHasAuthorizationHeader(originalRequest) && isUseToken) {
                    String token = mCacheUtil.getToken();
                    Request authorised = originalRequest.newBuilder()
                            .header("token", token)
                            .build();
                    return chain.proceed(authorised);
                } else {
                    return chain.proceed(originalRequest);
                }

            }
        };

        // commParamsInterceptor is added before the logger, so logged requests already carry the
        // token; the rewrite interceptor is added both as an application interceptor, running
        // before the cache lookup, and as a network interceptor, running on server responses
        // before they are stored.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(CONNECT_TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIME_OUT, TimeUnit.SECONDS)
                .addInterceptor(commParamsInterceptor)
                .addInterceptor(httpLoggingInterceptor)
                .addNetworkInterceptor(mRewriteCacheControlInterceptor)
                .addInterceptor(mRewriteCacheControlInterceptor)
                .cache(mCache)
                .build();
        //gson转换器
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .serializeNulls()
                .create();
        if (isGroup) {
           // Every entry gets its own Retrofit but the same OkHttpClient; Retrofit rejects a base
           // URL that does not end in "/".
           for (Map.Entry<String, String> entry : originList.entrySet()){
               Retrofit retrofit = new Retrofit.Builder()
                       .baseUrl(entry.getValue()) //设置BaseUrl
                       .client(httpClient)
                       .addConverterFactory(GsonConverterFactory.create(gson))
                       .build();
               retrofitMaps.put(entry.getKey(), retrofit);
           }
        } else {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl) //设置BaseUrl
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
            retrofitMaps.put(baseUrl, retrofit);
        }
    }


    public <T> T create(String host, Class<T> service) {
        // An unregistered key makes get return null, so this throws NullPointerException.
        return retrofitMaps.get(host).create(service);
    }


    public <T> T create(Class<T> service) {
        // With one registered host this is that host; with several, HashMap iteration order
        // decides, and with none it throws NoSuchElementException.
        return retrofitMaps.entrySet().iterator().next().getValue().create(service);
    }

    //是否已经有token请求拦截
    private boolean alreadyHasAuthorizationHeader(Request originalRequest) {

        return !TextUtils.isEmpty(originalRequest.header("token")) &&
                !originalRequest.url().toString().contains("");

    }

    /**
     * 重写Interceptor确保线上响应数据可以被Okhttp缓存
     */
    private final Interceptor mRewriteCacheControlInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Holds the directives set on the request, e.g. from a service method's @Headers; they
            // are reused for the response below.
            String cacheControl = request.cacheControl().toString();
            // Offline, a request with no Cache-Control directives is forced to the network and one
            // with directives is forced to the cache.
            if (!NetWorkUtils.isNetConnected(mContext)) {
                request = request.newBuilder()
                        .cacheControl(TextUtils.isEmpty(cacheControl) ? CacheControl.FORCE_NETWORK : CacheControl.FORCE_CACHE)
                        .build();
            }
            Response originalResponse = chain.proceed(request);

            if (NetWorkUtils.isNetConnected(mContext)) {
                //有网的时候读接口上的@Headers里的设置，你可以在这里进行统一的设置
                return originalResponse.newBuilder()
                        .header("Cache-Control", cacheControl)
                        .removeHeader("Pragma")
                        .build();
            } else {
                // Offline, responses are marked cache-only with up to two days of staleness
                // allowed.
                return originalResponse.newBuilder()
                        .header("Cache-Control", "public, " + CACHE_CONTROL_CACHE)
                        .removeHeader("Pragma")
                        .build();
            }
        }
    };

    public void setUseToken(boolean useToken) {
        // Read on every request, so the change applies to calls made after it.
        isUseToken = useToken;
    }
}
