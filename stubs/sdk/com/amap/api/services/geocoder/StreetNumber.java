// Stand-in for the AMap search SDK's StreetNumber (the vendor SDK can't be had).
package com.amap.api.services.geocoder;

public class StreetNumber {
    String street = "", number = "";

    public String getStreet() { return street; }
    public String getNumber() { return number; }
}
