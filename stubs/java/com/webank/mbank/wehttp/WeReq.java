/*
 * Stand-in for com.webank.mbank.wehttp.WeReq (a request of the face-verify SDK's HTTP client, not
 * served by any registry): execute runs the OkHttp call on OkHttp's threads, parses the body with
 * Gson and reports onStart, then onSuccess or onFailed, then onFinish.
 */
package com.webank.mbank.wehttp;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class WeReq {
    // errCode of onFailed: no answer, an HTTP error status, a body that is not the expected JSON
    private static final int ERR_NETWORK = -1;
    private static final int ERR_HTTP = -2;
    private static final int ERR_PARSE = -3;
    private static final Gson GSON = new Gson();

    private final Call call;

    WeReq(Call call) {
        this.call = call;
    }

    public <T> void execute(final Class<T> type, final WeCallback<T> callback) {
        callback.onStart(this);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                callback.onFailed(WeReq.this, 0, ERR_NETWORK, e.toString(), e);
                callback.onFinish();
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    String text = response.body().string();
                    if (!response.isSuccessful()) {
                        callback.onFailed(WeReq.this, response.code(), ERR_HTTP, response.message(), null);
                    } else {
                        callback.onSuccess(WeReq.this, GSON.fromJson(text, type));
                    }
                } catch (IOException e) {
                    callback.onFailed(WeReq.this, response.code(), ERR_NETWORK, e.toString(), e);
                } catch (JsonParseException e) {
                    callback.onFailed(WeReq.this, response.code(), ERR_PARSE, e.toString(), null);
                }
                callback.onFinish();
            }
        });
    }

    public interface WeCallback<T> {
        void onStart(WeReq req);

        void onSuccess(WeReq req, T t);

        void onFailed(WeReq req, int rspCode, int errCode, String errorInfo, IOException e);

        void onFinish();
    }
}
