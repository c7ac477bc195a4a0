package host;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The phone's speech engine: it binds as a real one does, calling back onInit(SUCCESS) on the main
 * thread, speaks the phone's language, and is speaking from a speak() until stop() or shutdown().
 */
@Implements(TextToSpeech.class)
public class PhoneTts extends ShadowTextToSpeech {

    @Implementation
    @Override
    protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
            String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        addLanguageAvailability(context.getResources().getConfiguration().getLocales().get(0));
        new Handler(Looper.getMainLooper()).post(() -> listener.onInit(TextToSpeech.SUCCESS));
    }

    @Implementation
    protected boolean isSpeaking() {
        return !getSpokenTextList().isEmpty() && !isStopped() && !isShutdown();
    }
}
