/*
 * Wraps the platform LocationManager and Geocoder and fans each fix out to registered
 * MyLocationListener objects. start() picks the best enabled provider for the current Criteria and
 * asks it for updates. Each fix starts a new thread that looks up one address and then calls every
 * listener on that thread, passing null as the address when the lookup fails. stop() ends the
 * updates.
 */
package com.nortania.nobali;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.nortania.nobali.control.MyLocationListener;
import com.nortania.nobali.utils.LogUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 定位服务：系统 LocationManager 定位，Geocoder 转成地址，结果交给注册的 MyLocationListener。
 * 整个应用只用 BaseApplication 里的一个实例。start() 之前调用方要先拿到定位权限。
 */
public class LocationService {
    private static final String TAG = "LocationService";
    /*两次定位的最小间隔（毫秒）和最小距离（米）*/
    private static final long MIN_TIME = 5000;
    private static final float MIN_DISTANCE = 10;

    /**
     * Also sets the looper thread: updates are requested without a Looper argument, so start()
     * must run on a thread that has one, such as the main thread.
     */
    private final LocationManager mLocationManager;
    private final Geocoder mGeocoder;
    /**
     * Listeners are iterated on lookup threads while registration happens elsewhere; copy-on-write
     * iteration works on a snapshot and never throws a concurrent-modification error.
     */
    private final CopyOnWriteArrayList<MyLocationListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Read only by start(), so a new option takes effect at the next start().
     */
    private Criteria mOption;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // Geocoder may block on the network, so the address is looked up off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Address address = null;
                    try {
                        // At most one result is asked for, and only the first is used.
                        List<Address> addresses = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (addresses != null && !addresses.isEmpty()) {
                            address = addresses.get(0);
                        }
                    } catch (IOException e) {
                        // A failed lookup is only logged; listeners still receive the location,
                        // with a null address.
                        LogUtils.e(TAG, "getFromLocation: " + e.getMessage());
                    }
                    for (MyLocationListener listener : mListeners) {
                        listener.onReceiveLocation(location, address);
                    }
                }
            }).start();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationService(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mGeocoder = new Geocoder(context, Locale.getDefault());
        mOption = getDefaultLocationClientOption();
    }

    public void registerListener(MyLocationListener listener) {
        // Registering the same listener twice has no effect, so it is never notified twice per
        // fix.
        mListeners.addIfAbsent(listener);
    }

    public void unregisterListener(MyLocationListener listener) {
        mListeners.remove(listener);
    }

    public void setLocationOption(Criteria option) {
        mOption = option;
    }

    /**
     * 默认定位参数：低功耗的粗略定位，足够得到省市区
     */
    public Criteria getDefaultLocationClientOption() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    /**
     * Nothing happens while no location provider is enabled.
     */
    @SuppressLint("MissingPermission")
    public void start() {
        // Passing true limits the choice to enabled providers, so null comes back when none fits
        // and is turned on.
        String provider = mLocationManager.getBestProvider(mOption, true);
        LogUtils.d(TAG, "start provider: " + provider);
        if (provider == null) {
            return;
        }
        // Updates arrive at most every 5 seconds and only after a move of at least 10 metres.
        mLocationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, mLocationListener);
    }

    public void stop() {
        // Each fix already in its lookup thread still reaches the listeners after stop().
        mLocationManager.removeUpdates(mLocationListener);
    }
}
