/*
 * Stand-in for com.webank.mbank.wehttp.WeOkHttp (the face-verify SDK's HTTP client, not served by
 * any registry), handing on to OkHttp: config() sets timeouts (seconds) and the log level, get(url)
 * makes a GET request.
 */
package com.webank.mbank.wehttp;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

public class WeOkHttp {
    private final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
    // Clients built from one builder share its dispatcher and connection pool.
    private final OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(logging);
    private final Config config = new Config();

    public Config config() {
        return config;
    }

    public WeReq get(String url) {
        return new WeReq(builder.build().newCall(new Request.Builder().url(url).get().build()));
    }

    public class Config {
        public Config timeout(long connect, long read, long write) {
            builder.connectTimeout(connect, TimeUnit.SECONDS)
                    .readTimeout(read, TimeUnit.SECONDS)
                    .writeTimeout(write, TimeUnit.SECONDS);
            return this;
        }

        public Config log(WeLog.Level level) {
            logging.setLevel(HttpLoggingInterceptor.Level.valueOf(level.name()));
            return this;
        }
    }
}
