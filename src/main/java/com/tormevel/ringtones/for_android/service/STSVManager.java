/*
 * Starts NTFService when a boot-completed broadcast arrives, so the notification loop runs again
 * after a restart.
 */
package com.tormevel.ringtones.for_android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class STSVManager extends BroadcastReceiver {
    Context mContext;
    private final String BOOT_ACTIONS = "android.intent.action.BOOT_COMPLETED android.intent.action.QUICKBOOT_POWERON".toLowerCase();

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        String action = intent.getAction().toLowerCase();
        // The match is a substring test on the lowercased, space-separated list, so both listed
        // boot actions pass.
        if (BOOT_ACTIONS.contains(action)) {
            startService();
        }
    }

    private void startService() {
        try {
            Intent mServiceIntent = new Intent(mContext, NTFService.class);
            mContext.startService(mServiceIntent);
        } catch (Exception e) {
        }
    }
}
