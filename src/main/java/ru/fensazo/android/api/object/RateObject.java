package ru.fensazo.android.api.object;

public class RateObject extends FensazoResponse {

    /**
     * -1 when there is no rating.
     */
    public float rate;
}
