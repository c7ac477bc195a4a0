package ru.fensazo.android.api.object;

import java.util.ArrayList;

/**
 * @description partners response from server, contains list of partners
 */

public class PartnersResponse extends FensazoResponse {

    /**
     * Stays null when the reply carries no partners key.
     */
    public ArrayList<PartnerObject> partners;

    public PartnersResponse() {
    }
}
