package com.zenritec.rave.ife.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * Addresses of this device on the cabin Wi-Fi.
 */
public class NetworkUtils {

    /**
     * The Wi-Fi IPv4 address as "a.b.c.d".
     */
    public static String getIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return String.format("%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
    }

    /**
     * The hardware address of the named interface as "aa:bb:cc:dd:ee:ff", or "" when it has none.
     */
    public static String getMacAddress(String iface) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(iface);
            byte[] address = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (address == null) {
                return "";
            }
            StringBuilder mac = new StringBuilder();
            for (byte b : address) {
                mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02x", b));
            }
            return mac.toString();
        } catch (SocketException e) {
            return "";
        }
    }
}
