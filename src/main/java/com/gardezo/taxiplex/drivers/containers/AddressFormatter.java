/*
 * Holds the parts of an address with a price and a distance, and joins the parts into one display
 * line. The three constructors fill different sets of fields, and any field they skip stays null
 * or 0.0. getAddress passes the stored parts to formatAddress. isIncomplete judges from the same
 * parts whether there is enough text to show.
 */
package com.gardezo.taxiplex.drivers.containers;

import android.util.Log;

import com.gardezo.taxiplex.drivers.Flags;

/**
 * Приведение адреса в корректный формат.
 */

public class AddressFormatter {
    private String city;
    private double price;
    private double distance;
    private String district;
    private String houseNumber;
    private String houseNumberEnd;
    private String street;

    public AddressFormatter(String aCity) {
        this.city = aCity;
    }

    /**
     * A null price or distance becomes 0.0, so the getters always return a plain number.
     */
    public AddressFormatter(String aCity, Double aPrice, Double aDistance) {
        this.city = aCity;
        this.price = aPrice != null ? aPrice.doubleValue() : 0.0d;
        this.distance = aDistance != null ? aDistance.doubleValue() : 0.0d;
    }

    /**
     * Distance and price arrive as scaled whole numbers with a decimal rank. Each is divided by 10
     * to the power of its rank, so 1250 with rank 2 becomes 12.5, and rank 0 keeps the value
     * unchanged.
     */
    public AddressFormatter(String aDistrict, String aStreet, String aHouse, String aHouseEnd, String aCity, double aDistanceString, int aDistanceRank, double aPriceString, int aPriceRank) {
        this.street = aStreet;
        this.district = aDistrict;
        this.houseNumber = aHouse;
        this.houseNumberEnd = aHouseEnd;
        this.city = aCity;
        if (aDistanceRank != 0) {
            aDistanceString /= Math.pow(10.0d, (double) aDistanceRank);
        }
        this.distance = aDistanceString;
        if (aPriceRank != 0) {
            aPriceString /= Math.pow(10.0d, (double) aPriceRank);
        }
        this.price = aPriceString;
    }

    private boolean isBlank(String string) {
        return string == null || string.length() == 0;
    }

    public String getAddress() {
        return formatAddress(this.houseNumber, this.street, this.houseNumberEnd, this.city, this.district);
    }

    public double getPrice() {
        return this.price;
    }

    public double getDistance() {
        return this.distance;
    }

    /**
     * Returns true when street, house, district and city are each null or at most one character
     * long. Otherwise it joins the non-null parts and still returns true if their total length is
     * five or less: street "Ok" plus house "12" gives 4 characters, so the address is incomplete.
     */
    public boolean isIncomplete() {
        if ((this.street == null || this.street.length() <= 1) && ((this.houseNumber == null || this.houseNumber.length() <= 1) && ((this.district == null || this.district.length() <= 1) && (this.city == null || this.city.length() <= 1)))) {
            return true;
        }
        String isEmpty = "";
        isEmpty = (isEmpty + (this.street == null ? "" : this.street)) + (this.houseNumber == null ? "" : this.houseNumber);
        isEmpty = (isEmpty + (this.district == null ? "" : this.district)) + (this.city == null ? "" : this.city);
        if (Flags.DEBUG) {
            Log.e("isEmpty", isEmpty);
        }
        return isEmpty.length() <= 5;
    }

    /**
     * The leading part depends on which of street and number are present. It is street plus number
     * (with "-end" when an end number is set), the street alone, city plus number, or the city
     * alone. The district and, when both city and street exist, the city in parentheses follow.
     * For example, street "Main", number "5", end "7" and city "Oslo" give "Main 5-7,  (Oslo)".
     */
    public String formatAddress(String aNum, String aStreet, String aNumEnd, String aCity, String aDistrict) {
        StringBuilder temp = new StringBuilder();
        if (isBlank(aNum) || isBlank(aStreet)) {
            if (!isBlank(aStreet)) {
                temp.append(aStreet + ", ");
            } else if (isBlank(aNum) || isBlank(aCity)) {
                if (!isBlank(aCity)) {
                    temp.append(aCity + ", ");
                }
            } else if (isBlank(aNumEnd)) {
                temp.append(aCity + " " + aNum + ", ");
            } else {
                temp.append(aCity + " " + aNum + "-" + aNumEnd + ", ");
            }
        } else if (isBlank(aNumEnd)) {
            temp.append(aStreet + " " + aNum + ", ");
        } else {
            temp.append(aStreet + " " + aNum + "-" + aNumEnd + ", ");
        }
        if (!isBlank(aDistrict)) {
            temp.append(aDistrict + ", ");
        }
        if (!(isBlank(aCity) || isBlank(aStreet))) {
            temp.append(" (" + aCity + "), ");
        }
        // Every appended piece ends with ", ", so the last two characters are cut off. An empty
        // builder yields the empty string.
        if (temp.length() > 2) {
            return temp.toString().substring(0, temp.toString().length() - 2);
        }
        return "";
    }
}
