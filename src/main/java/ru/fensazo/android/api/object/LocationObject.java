/*
 * City search result with city, region and country names and ids, split into two display lines.
 */
package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

/**
 * @description object for city
 */

public class LocationObject extends FensazoResponse {

    public String name;

    @SerializedName("country_id")
    public Integer countryId;

    @SerializedName("country_name")
    public String countryName;

    @SerializedName("region_id")
    public Integer regionId;

    @SerializedName("region_name")
    public String regionName;

    @SerializedName("city_id")
    public Integer cityId;

    @SerializedName("city_name")
    public String cityName;

    public String getFirstLine() {
        return cityName;
    }

    /**
     * A null region gives just the country, otherwise "region, country". Here and in toString,
     * String.format prints a null name as "null".
     */
    public String getSecondLine() {
        return regionName == null ? countryName : String.format("%1$s, %2$s", regionName, countryName);
    }

    @Override
    public String toString() {
        return String.format("%s, %s", cityName, countryName);
    }
}
