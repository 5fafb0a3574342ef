/*
 * Tracks whether any network is connected and tells registered consumers about changes. The
 * receiver handles connectivity broadcasts, and a static consumer list plus a static instance let
 * register force an immediate check. Consumers get true or false only when the state differs from
 * the last one this instance saw.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.List;

public class InetReceiver extends BroadcastReceiver {

    private static final List consumers = new ArrayList();
    private static InetReceiver instance;

    private ConnectivityManager connectivityManager = null;
    private boolean connected;

    /**
     * The newest constructed receiver is the one register uses, so one must exist before register
     * is called.
     */
    public InetReceiver() {
        instance = this;
    }

    public static void register(Context context, final Consumer consumer) {
        consumers.add(consumer);
        instance.updateState(context);
    }

    private void updateState(Context context) {
        synchronized (this) {
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }

            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            boolean connectionStatus = ni != null && ni.isConnected();

            // The flag starts false. A first check that finds no network calls nobody, and a
            // consumer added while the state is unchanged hears nothing until the next change.
            if (connectionStatus != connected) {
                connected = connectionStatus;
                for (Object object : new ArrayList(consumers)) {
                    Consumer consumer = (Consumer) object;
                    consumer.accept(connectionStatus);
                }
            }
        }
    }

    public static void unregister(Consumer consumer) {
        consumers.remove(consumer);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        updateState(context);
    }
}
