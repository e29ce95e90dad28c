/*
 * Stand-in for Google Play services' InstanceID (GCM's instance ID), which cannot be had here:
 * only the members that RegistrationIntentService calls. Each token is fresh and random.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return UUID.randomUUID().toString();
    }
}
