package com.nortania.nobali.control;

import android.location.Address;
import android.location.Location;

/**
 * 定位结果回调：把 LocationService 送来的位置和地址写入 AppUserInfo
 */
public class MyLocationListener {
    private AppUserInfo mAppUserInfo;

    public MyLocationListener(AppUserInfo appUserInfo) {
        this.mAppUserInfo = appUserInfo;
    }

    /**
     * address is null when the Geocoder found nothing; the address fields are then left as they
     * were.
     */
    public void onReceiveLocation(Location location, Address address) {
        mAppUserInfo.setLongitude(String.valueOf(location.getLongitude()));
        mAppUserInfo.setLatitude(String.valueOf(location.getLatitude()));
        if (address != null) {
            mAppUserInfo.setAddress(address.getAddressLine(0));
            mAppUserInfo.setCountry(address.getCountryName());
            mAppUserInfo.setProvince(address.getAdminArea());
            mAppUserInfo.setCity(address.getLocality());
            mAppUserInfo.setArea(address.getSubLocality());
        }
    }
}
