// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm), which no registry
// serves. The app only reads the scope name it passes to InstanceID.getToken.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
