package velvirio.cn.contact.manager;

import java.util.Collection;

/**
 * One manager per contact type, covering loading, clearing, in-memory merging and broadcasting of
 * that type.
 */
public interface IBaseContactServer<T> {
    /**
     * load from server
     */
    void loadRemoteData();

    /**
     * load from database
     */
    void loadLocalData();

    /**
     * clear local data
     */
    void clearLocalData();

    /**
     * be called when stop
     */
    void recycle();

    /**
     * The shown implementations only merge into memory here and send no event. The caller
     * broadcasts once after the whole batch.
     */
    void batchUpdateSilence(Collection<T> datas);

    void batchAddSilence(Collection<T> datas);

    void sendEvent(String action, T data);

    void sendEvent(String action);
}
