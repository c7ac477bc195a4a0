package ru.fensazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.AppTest;
import ru.fensazo.android.activity.PreloadActivity;
import ru.fensazo.android.fragment.PreloadFragment;

public class StartTest extends AppTest {

    @Test
    public void launcherOpensPreloadFragment() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        phone.start(launcher);

        assertEquals(PreloadActivity.class, phone.top().getClass());
        assertTrue(((FragmentActivity) phone.top()).getSupportFragmentManager()
                .findFragmentById(R.id.fragments_layout) instanceof PreloadFragment);
    }
}
