// Stand-in for the AMap search SDK's RegeocodeAddress (the vendor SDK can't be had): the address parts.
package com.amap.api.services.geocoder;

import java.util.ArrayList;
import java.util.List;

public class RegeocodeAddress {
    String province = "", city = "", district = "", township = "", neighborhood = "", building = "", formatAddress = "";
    StreetNumber streetNumber;
    final List<RegeocodeRoad> roads = new ArrayList<>();

    public String getProvince() { return province; }
    public String getCity() { return city; }
    public String getDistrict() { return district; }
    public String getTownship() { return township; }
    public String getNeighborhood() { return neighborhood; }
    public String getBuilding() { return building; }
    public String getFormatAddress() { return formatAddress; }
    public StreetNumber getStreetNumber() { return streetNumber; }
    public List<RegeocodeRoad> getRoads() { return roads; }
}
