/*
 * Tracks connectivity for the SIP layer as a broadcast receiver. startup records an initial
 * connected flag and a context, then registers for connectivity changes; shutdown unregisters. On
 * each change the flag is recomputed. When a network reaches CONNECTED, the code notes whether it
 * is mobile and, unless sipContext.isLoginAct is set, asks for a re-registration. When the network
 * is lost, it shows a toast and hangs up the current session.
 */
package cn.jaldevel.sc_sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import velvirio.cn.sc_base.SCLog;

class NetworkManager extends BroadcastReceiver {

    private static final String TAG = NetworkManager.class.getSimpleName();
    private boolean connected = false;
    private Context mContext;
    private boolean isSimNet = false;

    private SipContext sipContext;

    public boolean isConnected() {
        return connected;
    }

    public void startup(Context context, SipContext sipContext)
    {
        mContext = context;
        this.sipContext = sipContext;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        // The initial flag checks only that an active network exists. onReceive also treats a
        // DISCONNECTED state as not connected.
        connected = (info != null);
        // register for network connection changes
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, intentFilter);
    }

    public boolean isSimNet() {
        return isSimNet;
    }

    public void shutdown(Context context)
    {
        try {
            // Unregistering a receiver that was never registered throws, and the exception is
            // caught and logged here. Calling shutdown without startup therefore only writes a log
            // line.
            context.unregisterReceiver(this);
        } catch (Exception e) {
            Log.e(TAG,e.getMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            connected = (info != null && info.getState() != NetworkInfo.State.DISCONNECTED);
            if (info != null)
            {
                // Other states, such as CONNECTING, only update the connected flag. isSimNet
                // changes only here, so it keeps its last value while the network is down.
                if (sipContext != null && info.getState() == NetworkInfo.State.CONNECTED) {
                    isSimNet = info.getType() == ConnectivityManager.TYPE_MOBILE;
                    // 网络通畅则触发一次重新注册
                    if (!sipContext.isLoginAct)
                        sipContext.reRegister(true);
                    SCLog.w(TAG, "网络连接成功");
                }
                if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                    // mContext is set only by startup, so without startup no toast appears.
                    if (mContext != null)
                        Toast.makeText(mContext, "网络中断", Toast.LENGTH_SHORT).show();
                    SCLog.w(TAG, "网络中断");
                    if (sipContext != null && sipContext.getCurrentSession()!=null) {
                        sipContext.getCurrentSession().hangUpCall();
                    }
                }
            } else
            {
                // A null active network means no network at all, and it is handled like the
                // DISCONNECTED branch above.
                SCLog.w(TAG, "网络中断");
                if (mContext != null)
                    Toast.makeText(mContext, "网络中断", Toast.LENGTH_SHORT).show();
                if (sipContext != null && sipContext.getCurrentSession()!=null) {
                    sipContext.getCurrentSession().hangUpCall();
                }
            }
        }
    }
}
