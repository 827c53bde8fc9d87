/*
 * Mutable holder for the channel and location data sent at registration. All fields are strings
 * and stay null until set. MyLocationListener writes the coordinates on every fix with
 * String.valueOf, and the address fields only when an address was found. Any address field can
 * still be null, because Address getters return null for parts the geocoder did not supply.
 */
package com.nortania.nobali.control;

/**
 * 注册时上传的用户信息：渠道和定位结果
 */
public class AppUserInfo {
    /**
     * The channel is never set by the location code; it has to be filled in separately.
     */
    private String channel;
    private String longitude;//经度
    private String latitude;//纬度
    private String address;//详细地址
    private String country;//国家
    private String province;//省份
    private String city;//地市
    private String area;//区县

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }
}
