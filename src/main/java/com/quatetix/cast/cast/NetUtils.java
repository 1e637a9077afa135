/*
 * Picks the IPv4 address most likely used on the local network and reports the Wi-Fi and internet
 * state of the active network. findLanAddress gathers addresses from up, non-loopback interfaces
 * and keeps the one that score ranks highest. The two status checks are independent and return
 * false instead of throwing.
 */
package com.quatetix.cast.cast;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NetUtils {
    private NetUtils() {
    }

    /**
     * An IPv4 address string paired with the name of the interface it was found on.
     */
    public static final class Addr {
        public final String ip;
        public final String iface;

        public Addr(String ip, String iface) {
            this.ip = ip;
            this.iface = iface;
        }
    }

    /**
     * Returns null when no candidate is found, including when enumeration throws before the first
     * one. A throw partway through keeps the candidates found so far.
     */
    public static Addr findLanAddress() {
        List<Addr> candidates = new ArrayList<>();
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nic == null || !nic.isUp() || nic.isLoopback()) continue;
                String name = nic.getName() == null ? "" : nic.getName();
                // Interfaces with these name prefixes are skipped before any address is read.
                if (name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("tun")
                        || name.startsWith("p2p") || name.startsWith("dummy")) {
                    continue;
                }
                for (InetAddress addr : Collections.list(nic.getInetAddresses())) {
                    if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress()) continue;
                    String ip = addr.getHostAddress();
                    // Link-local 169.254.x.x addresses are skipped.
                    if (ip == null || ip.startsWith("169.254.")) continue;
                    candidates.add(new Addr(ip, name));
                }
            }
        } catch (Exception ignored) {
        }
        if (candidates.isEmpty()) return null;
        Addr best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Addr candidate : candidates) {
            int score = score(candidate.iface, candidate.ip);
            // The strict greater-than keeps the first enumerated candidate when two scores tie.
            if (score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    private static int score(String iface, String ip) {
        int score = 5;
        if (iface.equals("wlan0") || iface.equals("ap0") || iface.equals("ap1")) score = 100;
        else if (iface.startsWith("wlan") || iface.startsWith("ap") || iface.startsWith("swlan") || iface.startsWith("softap")) score = 90;
        else if (iface.startsWith("eth")) score = 70;
        else if (iface.startsWith("rndis") || iface.startsWith("usb")) score = 30;
        if (ip.startsWith("192.168.")) score += 20;
        else if (ip.startsWith("10.")) score += 15;
        else if (ip.startsWith("172.16.") || ip.startsWith("172.17.") || ip.startsWith("172.18.") || ip.startsWith("172.19.")
                || ip.matches("172\\.2[0-9]\\..*") || ip.startsWith("172.30.") || ip.startsWith("172.31.")) {
            // Together with the 172.2x regex, this bonus covers 172.16.x.x through 172.31.x.x.
            score += 10;
        }
        return score;
    }

    /**
     * Returns true only when the active network has Wi-Fi transport. A null manager, network or
     * capabilities, or any exception, gives false.
     */
    public static boolean isWifiConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network network = cm.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks the INTERNET capability, which states that the network claims internet access, not
     * that the access was validated.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network network = cm.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return false;
        }
    }
}
