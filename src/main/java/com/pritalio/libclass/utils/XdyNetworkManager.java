/*
 * Forwards each connectivity broadcast to the class screen as a single connected or disconnected
 * flag.
 */
package com.pritalio.libclass.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pritalio.libclass.activities.RtcBaseActivity;

/** Reports connectivity changes to the class screen. */
public class XdyNetworkManager extends BroadcastReceiver {
    private final RtcBaseActivity activity;

    public XdyNetworkManager(RtcBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network counts as disconnected, and the screen receives the state on every
        // broadcast, even when it has not changed.
        activity.onNetWorkStatus(info != null && info.isConnected());
    }
}
