package com.lormeren.android.zwt;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric sets an ordered broadcast's pending result on the sending thread, so two ordered
 * broadcasts that the SIP threads send to one receiver in quick succession make the first finish
 * the second's ("Broadcast already finished"). The app reads no ordered result, so the host
 * delivers them as plain broadcasts.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class PlainOrderedBroadcasts extends ShadowContextImpl {
    @Override
    @Implementation
    protected void sendOrderedBroadcast(Intent intent, String receiverPermission) {
        sendBroadcast(intent, receiverPermission);
    }
}
