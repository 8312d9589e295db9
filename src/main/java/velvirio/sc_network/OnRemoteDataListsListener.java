/*
 * Callback for a request that yields a list, an error code and message, or no data.
 */
package velvirio.sc_network;

import java.util.List;

public interface OnRemoteDataListsListener<T> {
         void onSuccess(List<T> t);
         void onError(int code,String msg);
         void onNullData();
}
