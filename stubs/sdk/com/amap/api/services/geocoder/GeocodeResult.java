// Stand-in for the AMap search SDK's GeocodeResult (the vendor SDK can't be had; the app never reads it).
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
