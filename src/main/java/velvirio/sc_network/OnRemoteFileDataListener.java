/*
 * Callback for a file request that yields a path or an error message.
 */
package velvirio.sc_network;

public interface OnRemoteFileDataListener {
         void onSuccess(String path);
         void onError(String error);
}
