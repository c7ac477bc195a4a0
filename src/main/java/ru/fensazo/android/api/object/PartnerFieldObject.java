/*
 * Describes one input field of a partner form: its type, label, request parameter, length and size
 * limits, regex with error text, mask, placeholder and order.
 */
package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PartnerFieldObject implements Serializable {
    public String type;
    /**
     * The label is read from the JSON key "name".
     */
    @SerializedName("name")
    public String label;
    public String parameter;
    public Integer length;
    public boolean required;
    @SerializedName("max_size")
    public Integer maxSize;
    @SerializedName("min_size")
    public Integer minSize;
    public String regex;
    public String error;
    public String parse;
    public String mask;
    @SerializedName("mask_prefix")
    public String prefixMask;
    @SerializedName("place_holder")
    public String placeHolder;
    public Integer order;
}
