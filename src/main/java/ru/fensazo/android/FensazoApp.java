/*
 * Application subclass with an empty setup hook, so startup skips RemoveService.
 */
package ru.fensazo.android;

import android.content.Context;

public final class FensazoApp extends ru.fensazo.android.BaseFensazoApp {

    @Override
    public void initApplication(Context context) {
    }
}
