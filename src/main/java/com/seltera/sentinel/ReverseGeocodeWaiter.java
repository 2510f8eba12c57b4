/*
 * Receives the result of a reverse-geocode search and writes it into a three-slot string array the
 * caller shares, then releases a latch so a waiting thread can read the slots. A success code of
 * 1000 with an address fills the address and city/district slots; any other code fills the error
 * slot through AddressResolver.errorMessage. The latch is counted down in finally, so it is
 * released even when reading the result throws. The forward-geocode callback does nothing.
 */
package com.seltera.sentinel;

import android.util.Log;

import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;

import java.util.concurrent.CountDownLatch;

/** 逆地理查询回调：结果写进 results[0]=地址, results[1]=错误, results[2]=城市区县。 */
class ReverseGeocodeWaiter implements GeocodeSearch.OnGeocodeSearchListener {
    /**
     * Owned by the caller and must hold at least three slots; the caller reads them only after the
     * latch opens.
     */
    final String[] results;
    /**
     * Counted down once per reverse-geocode callback, whatever the outcome.
     */
    final CountDownLatch latch;

    ReverseGeocodeWaiter(String[] results, CountDownLatch latch) {
        this.results = results;
        this.latch = latch;
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int code) {
        try {
            if (code == 1000 && result != null && result.getRegeocodeAddress() != null) {
                RegeocodeAddress address = result.getRegeocodeAddress();
                // 把高德返回的原始结构化字段全打出来，方便对照
                Log.d("SentinelAddr",
                        "高德原始字段 省=" + AddressResolver.cleanText(address.getProvince())
                        + " 市=" + AddressResolver.cleanText(address.getCity())
                        + " 区=" + AddressResolver.cleanText(address.getDistrict())
                        + " 街道=" + AddressResolver.cleanText(address.getTownship())
                        + " 路=" + (address.getStreetNumber() == null ? ""
                                : AddressResolver.cleanText(address.getStreetNumber().getStreet())
                                  + AddressResolver.cleanText(address.getStreetNumber().getNumber()))
                        + " 小区=" + AddressResolver.cleanText(address.getNeighborhood())
                        + " 楼栋=" + AddressResolver.cleanText(address.getBuilding())
                        + " 整合=" + AddressResolver.cleanText(address.getFormatAddress()));
                String summary = AddressResolver.formatAddress(address);
                // An empty summary counts as an error, but the city/district slot below is still
                // filled.
                if (summary.isEmpty()) results[1] = "高德返回了结果，但里面没有地址内容";
                else results[0] = summary;
                results[2] = AddressResolver.cityDistrict(address);
            } else {
                results[1] = AddressResolver.errorMessage(code);
            }
        } catch (Throwable t) {
            // Any throwable, including one from AddressResolver helpers, ends up as text in the
            // error slot instead of escaping the callback.
            results[1] = "读高德返回的结果时出错：" + t;
        } finally {
            latch.countDown();
        }
    }

    /**
     * Does not touch the latch, so only onRegeocodeSearched can release a waiter.
     */
    @Override public void onGeocodeSearched(GeocodeResult result, int code) { }
}
