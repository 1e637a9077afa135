/*
 * Produces one colon-separated, uppercase, six-byte address string for the device and caches it
 * for the process. get tries sources in a fixed order: active network interfaces, WifiManager,
 * then the address files under /sys/class/net for wlan0, wlan1, eth0 and eth1. Last it falls back
 * to an address hashed from device identifiers. Each candidate must pass usable, which normalizes
 * it and rejects the all-zero address and 02:00:00:00:00:00. get and refresh are synchronized on
 * the class, so the shared cache is read and replaced under one lock.
 */
package com.quatetix.cast;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Locale;

public final class MacAddress {
    /**
     * Null until the first get; afterwards it holds a normalized address or the fallback marker
     * string, so even a failed lookup is reused until refresh.
     */
    private static String cached;

    private MacAddress() {
    }

    /**
     * 强制刷新：清除缓存后重新读取。
     * 最终仍读不到真实 MAC 时，返回稳定设备哈希地址。
     */
    public static synchronized String refresh(Context context) {
        cached = null;
        return get(context);
    }

    public static synchronized String get(Context context) {
        if (cached != null) {
            return cached;
        }
        String value = fromNetworkInterfaces();
        if (!usable(value)) {
            value = fromWifiManager(context);
        }
        if (!usable(value)) {
            value = readSys("wlan0");
        }
        if (!usable(value)) {
            value = readSys("wlan1");
        }
        if (!usable(value)) {
            value = readSys("eth0");
        }
        if (!usable(value)) {
            value = readSys("eth1");
        }
        if (!usable(value)) {
            value = stableDeviceAddress(context);
        }
        // Normalizing here makes all sources converge on one form, e.g. a sys file line
        // "aa:bb:cc:dd:ee:ff" becomes "AA:BB:CC:DD:EE:FF".
        cached = usable(value) ? normalize(value) : "不可用";
        return cached;
    }

    /**
     * Each interface that is up and not loopback and has a valid hardware address gets a score.
     * The base is 5; names starting with wlan or containing wifi get 20, eth gets 18, ap or softap
     * gets 14, and a non-loopback IPv4 address adds 10. For example, wlan0 with an IPv4 address
     * scores 30 and beats eth0 without one at 18. Only a strictly higher score replaces best, so
     * ties keep the interface seen first. An exception on one interface skips just that interface.
     */
    private static String fromNetworkInterfaces() {
        String best = null;
        int bestScore = -1;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en != null && en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                if (ni == null) {
                    continue;
                }
                try {
                    if (ni.isLoopback() || !ni.isUp()) {
                        continue;
                    }
                    byte[] bytes = ni.getHardwareAddress();
                    if (!valid(bytes)) {
                        continue;
                    }
                    String name = ni.getName() == null ? "" : ni.getName().toLowerCase(Locale.US);
                    int score = 5;
                    if (name.startsWith("wlan") || name.contains("wifi")) {
                        score = 20;
                    } else if (name.startsWith("eth")) {
                        score = 18;
                    } else if (name.startsWith("ap") || name.contains("softap")) {
                        score = 14;
                    }
                    Enumeration<InetAddress> addresses = ni.getInetAddresses();
                    while (addresses != null && addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();
                        if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                            score += 10;
                            break;
                        }
                    }
                    if (score > bestScore) {
                        bestScore = score;
                        best = format(bytes);
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return best;
    }

    private static String fromWifiManager(Context context) {
        try {
            if (context == null) {
                return null;
            }
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) {
                return null;
            }
            WifiInfo info = wifi.getConnectionInfo();
            if (info == null) {
                return null;
            }
            String mac = info.getMacAddress();
            // Returns null instead of a rejected value so get moves on to the next source.
            return usable(mac) ? mac : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 由 ANDROID_ID、包名和设备信息哈希生成一个稳定的本地管理地址
     * （首字节清除组播位、置位本地管理位）。
     * 它不是硬件网卡地址，但在同一设备上保持稳定。
     */
    private static String stableDeviceAddress(Context context) {
        try {
            if (context == null) {
                return null;
            }
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A missing ANDROID_ID becomes an empty segment, so the hash then rests on the package
            // name and build fields alone.
            String source = (androidId == null ? "" : androidId) + "|" + context.getPackageName()
                    + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.FINGERPRINT;
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] hash = sha.digest(source.getBytes("UTF-8"));
            byte[] bytes = new byte[6];
            System.arraycopy(hash, 0, bytes, 0, 6);
            // Worked case: a first hash byte of 0x3F masked with 0xfc gives 0x3C, and ORing 0x02
            // gives 0x3E.
            bytes[0] = (byte) ((bytes[0] & 0xfc) | 0x02);
            return format(bytes);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean valid(byte[] bytes) {
        // Valid means exactly six bytes with at least one nonzero byte.
        if (bytes == null || bytes.length != 6) {
            return false;
        }
        for (byte b : bytes) {
            if (b != 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean usable(String value) {
        if (value == null) {
            return false;
        }
        String mac = normalize(value);
        return mac != null && !"02:00:00:00:00:00".equals(mac) && !"00:00:00:00:00:00".equals(mac);
    }

    private static String normalize(String value) {
        if (value == null) {
            return null;
        }
        // Every non-hex character is stripped after uppercasing, so "aa-bb-cc-dd-ee-ff" and
        // "AABBCCDDEEFF" both compact to twelve digits; any other digit count yields null.
        String compact = value.trim().toUpperCase(Locale.US).replaceAll("[^0-9A-F]", "");
        if (compact.length() != 12) {
            return null;
        }
        StringBuilder out = new StringBuilder(17);
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                out.append(':');
            }
            out.append(compact, i, i + 2);
        }
        return out.toString();
    }

    private static String format(byte[] bytes) {
        StringBuilder value = new StringBuilder(17);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                value.append(':');
            }
            // Masking with 0xff turns a signed byte into 0 to 255, so byte -1 prints as FF instead
            // of a negative value.
            value.append(String.format(Locale.US, "%02X", bytes[i] & 0xff));
        }
        return value.toString();
    }

    private static String readSys(String name) {
        // Only the first line is read; a missing interface or any other I/O error yields null.
        try (BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/" + name + "/address"))) {
            String line = reader.readLine();
            return line == null ? null : line.trim();
        } catch (Throwable ignored) {
            return null;
        }
    }
}
