/*
 * Background service whose one job is to cancel all notifications through NotificationUtils when
 * the user removes the app's task. It offers no binding and asks to be restarted if killed.
 */
package ru.fensazo.android.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

public class RemoveService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        Log.e("Remove_All", "Remove_All");
        NotificationUtils.getInstance().cancelAll();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
