package com.nortania.nobali;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Environment;

import com.nortania.bali.analysis.AudioBuffer;
import com.nortania.bali.analysis.NightSource;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The phone's part at the bedside, for recording a night: the microphone plays a generated night,
 * the storage card has so much free space, a wired headset is in or not, the phone's brand, the battery.
 * AppStart takes them from -Dmic=night[:CYCLES] (20 snore cycles if not given), -Dfree=GiB (16 if not
 * given), -Dheadset=in, -Dbrand=NAME and -Dbattery=PERCENT[:charging] (none reported if not given).
 */
public class Bedside {
    private static NightSource source;

    public static void fromProperties() {
        String mic = System.getProperty("mic");
        if (mic != null) {
            mic(new NightSource(mic.contains(":") ? Integer.parseInt(mic.substring(mic.indexOf(':') + 1)) : 20));
        }
        freeSpace(Double.parseDouble(System.getProperty("free", "16")));
        headset("in".equals(System.getProperty("headset")));
        if (System.getProperty("brand") != null) {
            ShadowBuild.setBrand(System.getProperty("brand"));
        }
        String battery = System.getProperty("battery");
        if (battery != null) {
            battery(Integer.parseInt(battery.split(":")[0]), battery.endsWith(":charging"));
        }
    }

    /** The battery as the system reports it, in the broadcast that it keeps for later receivers. */
    public static void battery(int percent, boolean charging) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    public static NightSource mic(NightSource night) {
        source = night;
        ShadowAudioRecord.setSource(night);
        return night;
    }

    /** A mounted storage card with the given free space. */
    public static void freeSpace(double gib) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int blocks = (int) (gib * 1024 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks * 2, blocks, blocks);
    }

    public static void headset(boolean in) {
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(in);
    }

    /**
     * The night passes: waits (in real time, at most two minutes) until the microphone has given what
     * it has to the recorder and the engine has taken up every buffer. A phone's microphone keeps pace
     * with the clock; this one gives a night in seconds, so the engine has to catch up.
     */
    public static void awaitEngine() {
        long end = System.currentTimeMillis() + 120_000;
        while (source != null && System.currentTimeMillis() < end) {
            int before = source.position;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (source.position == before && AudioBuffer.queueSize() == 0) return;
        }
    }
}
