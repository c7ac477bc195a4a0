package ru.fensazo.android.analytics;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

public final class LoadHandler extends Handler {

  public final String className;
  public final int maxHits;
  public final VoidFunctionOfLong callback;
  public int hitCount;
  public long startTime;

  /**
   * @param maxHits the number of finished loadings after which the callback is triggered;
   *                a warning is logged for every report beyond that number
   * @param callback the callback triggered with the elapsed time once maxHits reports are received
   * @throws IllegalArgumentException if the specified maxHits is less than one, as such
   *                                  LoadHandler would be useless at all
   */
  public LoadHandler(Object parent, int maxHits, VoidFunctionOfLong callback) {
    if (maxHits < 1) {
      throw new IllegalArgumentException("creating LoadHandler of " + maxHits +
          " hits is useless");
    }

    this.className = parent.getClass().getSimpleName();
    this.maxHits = maxHits;
    this.callback = callback;
  }

  @Override
  public void handleMessage(Message message) {
    if (message.what == 0) {
      startTime = SystemClock.uptimeMillis();
      hitCount = 0;
    } else {
      hitCount++;
      if (hitCount >= maxHits) {
        if (hitCount == maxHits) {
          callback.invoke(SystemClock.uptimeMillis() - startTime);
        } else {
          Log.w("TimeTrack", className + " warning: hits = " + hitCount +
              ", maxHits = " + maxHits);
        }
      }
    }
  }

  /**
   * Call this before starting the loading process
   */
  public void loadingStarted() {
    sendEmptyMessage(0);
  }

  /**
   * Call this after ending the loading process
   */
  public void loadingFinished() {
    sendEmptyMessage(1);
  }

  public interface VoidFunctionOfLong {
    void invoke(long arg);
  }

}
