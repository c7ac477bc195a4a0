package ru.fensazo.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.fensazo.android.api.download.DownloadManager;

/**
 * Local receiver of DownloadManager.ACTION_ISSUE_DOWNLOAD_STATUS. Built with an issue id it reports
 * only that issue through onProgress(int) and onFinish(); built without one it reports every issue
 * through onProgress(int, int) and onFinish(int).
 */
public abstract class IssueProgressReceiver extends BroadcastReceiver {
    public static final int ALL_ISSUES = -1;

    public final int issueId;

    public IssueProgressReceiver() {
        this(ALL_ISSUES);
    }

    public IssueProgressReceiver(int issueId) {
        this.issueId = issueId;
    }

    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(DownloadManager.ACTION_ISSUE_DOWNLOAD_STATUS));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("id", ALL_ISSUES);
        // "finish" is only on the final broadcast; the others carry "progress", -1 when just enqueued.
        boolean finish = intent.getBooleanExtra("finish", false);
        int progress = intent.getIntExtra("progress", -1);
        if (issueId == ALL_ISSUES) {
            if (finish) {
                onFinish(id);
            } else {
                onProgress(id, progress);
            }
        } else if (id == issueId) {
            if (finish) {
                onFinish();
            } else {
                onProgress(progress);
            }
        }
    }

    public void onProgress(int progress) {
    }

    public void onFinish() {
    }

    public void onProgress(int issueId, int progress) {
    }

    public void onFinish(int issueId) {
    }
}
