/*
 * Defers full issue downloads until Wi-Fi is on. enqueue adds a PendingDownload to a static
 * concurrent queue and, on first use, registers a single receiver on the application context for
 * Wi-Fi state and network state broadcasts. Each broadcast that arrives while
 * Connectivity.wifiEnabled() is true drains the whole queue into
 * DownloadManager.enqueueFullIssueDownload.
 */
package ru.fensazo.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.api.download.DownloadManager;

public class WifiDownloader extends BroadcastReceiver {

    public static class PendingDownload {
        public final int issueId;
        public final int mode;
        public final String path;

        public PendingDownload(int issueId, int mode, String session) {
            this.issueId = issueId;
            this.mode = mode;
            this.path = session;
        }
    }

    public static Queue pending = new ConcurrentLinkedQueue();
    public static WifiDownloader instance;

    public static void enqueue(int issueId, int mode, String session) {
        pending.add(new PendingDownload(issueId, mode, session));

        // A non-null instance means the receiver is already registered, so later calls only add to
        // the queue.
        if (instance != null) {
            return;
        }

        // if not registered yet
        final IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        instance = new WifiDownloader();
        BaseFensazoApp.getAppContext().registerReceiver(instance, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!Connectivity.wifiEnabled()) return;

        // Entries added while this loop runs are handed on in the same pass.
        while (pending.size() > 0) {
            PendingDownload pendingDownload =  (PendingDownload) pending.remove();
            DownloadManager.enqueueFullIssueDownload(pendingDownload.issueId, pendingDownload.mode, pendingDownload.path);
        }
    }
}
