/*
 * Reads the device's line number and its IPv4 address for the partner's member reports. Both
 * helpers fall back to the UNKNOWN text rather than throwing when the value cannot be read.
 */
package com.bririrex.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's phone number and IP address, for the partner's member reports.
 */
public class CommonUtil {

    private static final String UNKNOWN = "unknow";

    /**
     * Gives UNKNOWN both when the SIM reports no number and when reading it throws
     * SecurityException, for instance when the phone-state permission is not granted.
     */
    public static String getTelephon(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm.getLine1Number();
            return TextUtils.isEmpty(number) ? UNKNOWN : number;
        } catch (SecurityException e) {
            return UNKNOWN;
        }
    }

    /**
     * Uses the Wi-Fi connection info when the active network is Wi-Fi, and otherwise scans the
     * network interfaces.
     */
    public static String getIPAddress(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ip = wm.getConnectionInfo().getIpAddress();
            // The Wi-Fi address int holds the first octet in its lowest byte. For example,
            // 0x0101A8C0 gives 192.168.1.1. The masks keep each shifted byte in 0 to 255 even when
            // the int is negative.
            return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
        }
        try {
            // Returns the first IPv4 address that is not loopback. Any exception during the scan
            // is printed and falls through to UNKNOWN.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UNKNOWN;
    }
}
