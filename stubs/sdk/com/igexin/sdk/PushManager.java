package com.igexin.sdk;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the push SDK's PushManager, which no registry serves: initialize registers this
 * device and gives it a client id, which getClientid returns from then on; no pushes arrive.
 */
public class PushManager {

    private static final PushManager INSTANCE = new PushManager();
    private String clientId;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context) {
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
    }

    public synchronized String getClientid(Context context) {
        return clientId;
    }
}
