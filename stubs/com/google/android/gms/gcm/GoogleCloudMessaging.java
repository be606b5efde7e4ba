/*
 * Stand-in for Google Cloud Messaging's client (play-services-gcm, not served here): only the
 * members that GCMLantano calls. It registers without network, handing back an id made from the
 * app's package and the sender ids.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        return packageName + ":" + String.join(",", senderIds);
    }
}
