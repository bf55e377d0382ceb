/*
 * Plain stand-in for the Cloudbase push back end (its SDK can't be had here): a device
 * subscription is accepted and answered through the responder with a successful response.
 * See README.md, "Stand-ins".
 */
package com.cloudbase;

import android.content.Context;

public class CBHelper {
    public CBHelper(String appCode, String appUniq, Context context) {
    }

    public void setPassword(String password) {
    }

    public void notificationSubscribeDevice(String deviceKey, String channel, boolean unsubscribeOthers,
            CBHelperResponder responder) {
        CBQueuedRequest request = new CBQueuedRequest();
        responder.handleResponse(request, new CBHelperResponse(true, null));
    }
}
