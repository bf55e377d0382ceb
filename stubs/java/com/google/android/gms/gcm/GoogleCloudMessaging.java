/*
 * Plain stand-in for Google Play services' GoogleCloudMessaging (the push service can't be had
 * here): registration answers with an id made from the sender id and the package name, and the
 * message type is read from the intent. See README.md, "Stand-ins".
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String senderId) throws IOException {
        if (senderId == null || senderId.trim().length() == 0) throw new IOException("INVALID_SENDER");
        return "reg-" + senderId.trim() + "-" + context.getPackageName();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
