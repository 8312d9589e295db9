/*
 * Base for API implementation classes: the constructor builds a service for the subclass's generic
 * type argument through a RequestClientManager held in a static field. That manager is created by
 * the first construction and then shared by all instances. Token use is switched on at every
 * construction, and the token methods delegate to the shared manager and its cache.
 */
package velvirio.sc_network.http;

import android.content.Context;

import java.lang.reflect.ParameterizedType;

public class BaseImpl<T> {

    private static final String TAG = BaseImpl.class.getCanonicalName();
    protected T mService;
    protected Context mContext;
    protected static RequestClientManager mRequestClientManager;

    public BaseImpl(Context context, String url) {
        this.mContext = context.getApplicationContext();
        // Only the first construction creates the manager, so contexts passed to later instances
        // never reach it.
        if (mRequestClientManager == null) {
            mRequestClientManager = new RequestClientManager(context);
        }
        // Because the manager is shared, this undoes any earlier setUseToken(false) on any
        // instance.
        mRequestClientManager.setUseToken(true);
        mService = mRequestClientManager.get(url).create(getServiceClass());
    }

    // The service interface is taken from the subclass's generic type argument
    private Class<T> getServiceClass() {
        // The cast only works when the subclass directly extends BaseImpl with a concrete type,
        // e.g. class UserImpl extends BaseImpl<UserApi>; otherwise it throws.
        ParameterizedType superClass = (ParameterizedType) getClass().getGenericSuperclass();
        return (Class<T>) superClass.getActualTypeArguments()[0];
    }

    public void setUseToken(boolean useToken) {
        mRequestClientManager.setUseToken(useToken);
    }

    public boolean getUseToken() {
        return mRequestClientManager.isUseToken();
    }

    public void saveToken(String token) {
        RequestClientManager.getmCacheUtil().saveToken(token);
    }
}
