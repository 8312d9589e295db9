package velvirio.cn.contact.http;

/**
 * Outcome of one contacts request: onResponseSuccess with the reply's data, onResponseFail with the
 * server's error code and message, onFailure for a transport error or an unreadable reply.
 */
public interface ICallBack<T> {
    void onFailure(Throwable throwable);

    void onResponseSuccess(T bean);

    void onResponseFail(int code, String message);
}
