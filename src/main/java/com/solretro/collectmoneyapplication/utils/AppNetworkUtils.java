/*
 * Static helpers that report on the device's network and location: whether the active connection
 * is Wi-Fi or available at all, the phone's local IP address, a readable place name for the last
 * known position, and whether a host answers ping. getPhoneIp chooses between the Wi-Fi address,
 * read from WifiManager and converted by int2ip, and the first non-loopback address found on any
 * interface. Most lookups catch their exceptions and return an empty string or false instead of
 * throwing. pingIpAddress runs the system ping on a new thread and reports the result through a
 * callback.
 */
package com.solretro.collectmoneyapplication.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class AppNetworkUtils {


    /**
     * True only when an active network exists and its type is Wi-Fi; with no active network, or
     * any other type, it returns false.
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    // 获取Wifi下的ip地址
    public static String getLocalWifiIpAddress(Context context) {
        // Any failure while reading the Wi-Fi connection, including a missing manager, yields an
        // empty string.
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            String ip = int2ip(ipAddress);

            return ip;
        } catch (Exception ex) {
            return "";
        }
    }

    // 获取GPRS下的ip地址
    public static String getLocalGPRSIpAddress() {
        try {
            // Walks every interface in the order the system lists them and returns the first
            // address that is not loopback, which may be IPv4 or IPv6.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return "";
    }

    /**
     * 获取准确地址
     */
    public static String getNetworkLocation(Context context) {
        // Any exception, such as a null last-known location or an empty geocoder result, is caught
        // and ends in an empty string.
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            //获取所有可用的位置提供器
            List<String> providers = locationManager.getProviders(true);
            String locationProvider;
            // GPS is preferred over the network provider; if neither is enabled, an empty string
            // is returned without asking for a location.
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                //获取GPS位置信息
                locationProvider = LocationManager.GPS_PROVIDER;
            } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                //获取网络位置信息
                locationProvider = LocationManager.NETWORK_PROVIDER;
            } else {
                locationProvider = null;
            }
            if (locationProvider == null) {
                return "";
            }
            // Only a cached fix is read; no new location request is made, so the result can be
            // stale or absent.
            Location location = locationManager.getLastKnownLocation(locationProvider);
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            Geocoder geocoder = new Geocoder(context, Locale.CHINESE);
            // Only one address is requested, and Locale.CHINESE sets the language of the returned
            // names.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            Address address = addresses.get(0);
            String adminArea = address.getAdminArea();
            String locality = address.getLocality();
            String thoroughfare = address.getThoroughfare();
            // The place name is province, city and street joined with no separators.
            return adminArea + locality + thoroughfare;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getPhoneIp(Context context) {
        // Chooses the source by the active network type, so any network that is not Wi-Fi goes
        // through the interface scan.
        if (isWifi(context)) {
            return getLocalWifiIpAddress(context);
        } else {
            return getLocalGPRSIpAddress();
        }
    }

    /**
     * Reads the int as little-endian, lowest byte first: 0x0101A8C0 gives 192.168.1.1. Masking
     * with 0xFF after each shift keeps negative ints correct, since the sign bits from the
     * arithmetic shift are cut off.
     */
    public static String int2ip(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

    /**
     * 检查手机上是否安装了wifi网络或移动数据网络
     */
    public static boolean isNetworkConnected(Context context) {
        // A null context or any exception returns false; otherwise the answer is whether the
        // active network reports itself available.
        try {
            if (context != null) {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                if (mNetworkInfo != null) {
                    return mNetworkInfo.isAvailable();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The ping runs on a new background thread, so the listener is called on that thread and not
     * on the main thread.
     */
    public static void pingIpAddress(final String ipAddress, final NetWorkInfoUtils.onPingNetWorkListener listener) {
        new Thread(() -> {
            try {
                // 地址作为单独参数传入,避免被拆分成额外的命令参数
                Process p = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "2", "-w", "5", String.valueOf(ipAddress)});
                int status;
                try {
                    // waitFor blocks this worker thread until ping exits; the finally block then
                    // destroys the process even if the wait is interrupted.
                    status = p.waitFor();
                } finally {
                    p.destroy();
                }
                // Exit status 0 means at least one reply came back; any other status reports
                // false.
                if (status == 0) {
                    if (listener != null) {
                        listener.onNetWorkStatus(true);
                    }
                } else {
                    if (listener != null) {
                        listener.onNetWorkStatus(false);
                    }
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                // An I/O error starting ping, or an interrupted wait, is also reported to the
                // listener as false.
                if (listener != null) {
                    listener.onNetWorkStatus(false);
                }
            }
        }).start();


    }

    /**
     * Callback that receives the ping result as a single pass-or-fail flag.
     */
    public interface onPingNetWorkListener {
        /**
         * 获取网路Ping 状态
         */
        void onNetWorkStatus(boolean isPass);
    }
}
