package com.lormeren.android.zwt.tencentocr;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Brings SignUseCase's result, which arrives on an HTTP thread, to the main thread: the callback
 * gets MSG_SIGN_SUCCESS (obj the sign, data KEY_MODE the mode) or MSG_SIGN_ERROR (arg1 the code,
 * obj the message). The context is where SignUseCase reads its settings.
 */
public class AppHandler extends Handler {
    public static final int MSG_SIGN_SUCCESS = 1;
    public static final int MSG_SIGN_ERROR = 2;
    public static final String KEY_MODE = "mode";

    final Context context;

    public AppHandler(Context context, Callback callback) {
        super(context.getMainLooper(), callback);
        this.context = context.getApplicationContext();
    }

    public void sendSignSuccess(String mode, String sign) {
        Message msg = obtainMessage(MSG_SIGN_SUCCESS, sign);
        msg.getData().putString(KEY_MODE, mode);
        sendMessage(msg);
    }

    public void sendSignError(int code, String message) {
        sendMessage(obtainMessage(MSG_SIGN_ERROR, code, 0, message));
    }
}
