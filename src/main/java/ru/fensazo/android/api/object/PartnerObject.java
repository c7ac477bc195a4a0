/*
 * Partner description read from JSON, with identifiers, icons, login type, form fields, operator
 * and two base and text color pairs.
 */
package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @description partner object
 */

public class PartnerObject implements Serializable {
    public String url_endpoint;
    public String idp;
    public String name;
    public String sva_partner;
    public String sva_name;
    public String id;
    public String id_sva_client;
    public String partner_code;
    public String partner_client_code;
    public String ico;
    public String icosmall;
    public String created_at;
    public String modified_at;

    @SerializedName("login_type")
    public String type;
    /**
     * Definitions of the partner's form fields, each carrying its own order value.
     */
    public ArrayList<PartnerFieldObject> fields;

    @SerializedName("operator_name")
    public String operator;

    public String operator_id;

    @SerializedName("color_base")
    public String colorBase;

    @SerializedName("color_text")
    public String colorText;

    @SerializedName("color_base2")
    public String colorBase2;

    @SerializedName("color_text2")
    public String colorText2;

    /**
     * Has no SerializedName, so its JSON key is the field name itself. It defaults to false when
     * absent, while the Boolean integrationZed stays null.
     */
    public boolean internalPartner;

    public Boolean integrationZed;

    public PartnerObject() {
    }

}
