package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.recyclerview.widget.RecyclerView;

import ru.fensazo.android.util.ScrollStateDetector;

/**
 * Reports the idle scroll state to the detector's listener once no scroll change has come for
 * 100 ms and the finger is up.
 */
public class ScrollDelayHandler extends Handler {
    public final ScrollStateDetector detector;

    public ScrollDelayHandler(ScrollStateDetector detector) {
        super(Looper.getMainLooper());
        this.detector = detector;
    }

    @Override
    public void handleMessage(Message msg) {
        // Each scroll change posts its own message; only one posted after the last change finds
        // 100 ms gone by.
        if (!detector.touching && System.currentTimeMillis() - detector.lastScrollTime >= 100) {
            detector.scrollListener.onScrollStateChanged(null, RecyclerView.SCROLL_STATE_IDLE);
        }
    }
}
