/*
 * Declares one parameterless Retrofit GET that reads msisdn/json into an MsisdnObject.
 */
package ru.fensazo.android.api.interfaces;

import retrofit2.Call;
import retrofit2.http.GET;

import ru.fensazo.android.api.object.MsisdnObject;

public interface MsisdnApiInterface {
    @GET("msisdn/json")
    Call<MsisdnObject> getMSISDN();
}
