/*
 * Gets a signature from a sign service over HTTP GET and reports the result to an AppHandler. A
 * stored setting gives the URL template, with a built-in fallback, and its placeholders are filled
 * in before the request. The reply is parsed into SignResponse. Transport failures, a null reply
 * or a code other than "0" all end in handler.sendSignError, while success passes data and the
 * caller's mode to sendSignSuccess.
 */
package com.lormeren.android.zwt.tencentocr;

import android.util.Log;

import com.webank.mbank.wehttp.WeLog;
import com.webank.mbank.wehttp.WeOkHttp;
import com.webank.mbank.wehttp.WeReq;

import java.io.IOException;
import java.io.Serializable;

import cn.jaldevel.sc_sip.SipConfigurationService;

public class SignUseCase {
    private static final String TAG = "---------------->>>";
    /** Setting with the sign URL template (APPID, NONCESTR, USERID are filled in). */
    public static final String SIGN_URL = "SIGN_URL.SipConfigurationEntry";
    private WeOkHttp myOkHttp = new WeOkHttp();
    private AppHandler handler;

    public SignUseCase(AppHandler handler) {
        this.handler = handler;

        initHttp();

    }

    private void initHttp() {
        // All three timeouts are 20, and logging is at BODY level.
        myOkHttp.config().timeout(20, 20, 20).log(WeLog.Level.BODY);
    }


   /**
    * The request does not use mode; it is only handed back unchanged through sendSignSuccess.
    */
   public void execute(final String mode, String appId, String userId, String nonceStr){
        requestExec(getUrl(appId, userId, nonceStr), new WeReq.WeCallback<SignResponse>() {
            @Override
            public void onFailed(WeReq req, int rspCode, int errCode, String errorInfo, IOException e) {
                requestError(errCode, errorInfo);
            }

            @Override
            public void onSuccess(WeReq req, SignResponse rsp) {
                if(rsp != null) {
                    processBody(mode,rsp);
                }else{
                    // Both a null reply and a non-"0" server code report -100 as the error code.
                    requestError(-100,"get response is null");
                }
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onStart(WeReq req) {

            }
        });

    }

    private void requestError(int code,String message){
        Log.d(TAG, "签名请求失败:code=" + code + ",message=" + message);
        handler.sendSignError(code,message);
    }

    private void processBody(String mode, SignResponse body){
        // Only the exact string "0" counts as success, so a null code takes the error path.
        if(!"0".equals(body.code)){
            handler.sendSignError(-100,body.msg);
            return;
        }

        Log.d(TAG, "签名请求成功:" + body.data);
        handler.sendSignSuccess(mode, body.data);
    }


    public void requestExec(String url, WeReq.WeCallback<SignResponse> callback) {


        myOkHttp.get(url).execute(SignResponse.class, callback);

    }


    private String getUrl(String appId, String userId, String nonceStr) {

        String url = new SipConfigurationService(handler.context).getString(SIGN_URL, "http://203.0.113.10:8090/lfzwt_app_api/oapi/v1/txrlhs/sign?appId=APPID&nonceStr=NONCESTR&userId=USERID");

        // Every occurrence of each placeholder is replaced, and values are not URL-encoded; for
        // example, appId "a1" turns appId=APPID into appId=a1. A null argument makes replace throw
        // NullPointerException.
        String retUrl = url.replace("APPID",appId).replace("NONCESTR",nonceStr).replace("USERID",userId);

        Log.d(TAG, "get sign url=" + retUrl);

        return retUrl;
    }



    public static class SignResponse implements Serializable {
        public String code;
        public String msg;
        public String data;
    }

}
