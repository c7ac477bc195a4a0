/*
 * Response that adds one boolean sent flag to FensazoResponse.
 */
package ru.fensazo.android.api.object;

public class SendPasswordResponse extends FensazoResponse {

    public boolean sent;
}
