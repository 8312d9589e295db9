/*
 * Wraps an ACache obtained from a context to save, read and remove a single token string, always
 * under the KEY_TOKEN key.
 */
package velvirio.sc_network.cache;

import android.content.Context;

import velvirio.sc_network.basebean.Constant;

public class CacheUtil {

    ACache cache;

    public CacheUtil(Context context) {
        cache = ACache.get(context);
    }

    public void saveToken(String token) {
        cache.put(Constant.KEY_TOKEN, token);
    }

    /**
     * Returns whatever getAsString gives for the key, including when no token has been saved.
     */
    public String getToken() {
        return cache.getAsString(Constant.KEY_TOKEN);
    }
    public void clearToken() {
        cache.remove(Constant.KEY_TOKEN);
    }

}
