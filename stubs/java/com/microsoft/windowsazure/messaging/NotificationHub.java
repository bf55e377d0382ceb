/*
 * Plain stand-in for the Azure notification hubs SDK (not served here): a registration is
 * accepted. See README.md, "Stand-ins".
 */
package com.microsoft.windowsazure.messaging;

import android.content.Context;

public class NotificationHub {
    public NotificationHub(String hubName, String connectionString, Context context) {
    }

    public void register(String gcmRegistrationId) throws Exception {
        if (gcmRegistrationId == null) throw new IllegalArgumentException("gcmRegistrationId");
    }
}
