/*
 * Stand-in for com.webank.mbank.wehttp.WeLog (the face-verify SDK's HTTP log levels, not served by
 * any registry): only the level that SignUseCase sets; WeOkHttp hands it to OkHttp's
 * HttpLoggingInterceptor under the same name.
 */
package com.webank.mbank.wehttp;

public class WeLog {
    public enum Level {
        BODY
    }
}
