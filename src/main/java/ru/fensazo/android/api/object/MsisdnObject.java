/*
 * Holds a single msisdn string field and has no behavior.
 */
package ru.fensazo.android.api.object;

public class MsisdnObject {
    public String msisdn;
}
