/*
 * Reply to a password change request; getChanged returns the integer read from the key "changed",
 * or 0 when that key is absent.
 */
package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

public class PassChangeResponse extends FensazoResponse {

    @SerializedName("changed")
    int changed;

    public int getChanged() {
        return changed;
    }
}
