/*
 * Callback for a request that yields one object, an error code and message, or no data.
 */
package velvirio.sc_network;

public interface OnRemoteDataListener<T> {
         void onSuccess(T t);
         void onError(int code,String error);
         void onNullData();
}
