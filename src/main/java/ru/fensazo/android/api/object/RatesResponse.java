/*
 * Adds no fields or methods to FensazoResponse.
 */
package ru.fensazo.android.api.object;

public class RatesResponse extends FensazoResponse {
}
