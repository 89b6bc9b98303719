/*
 * Answers whether the device is online by scanning the system's network interfaces on the device
 * itself. It never contacts a host, so an interface that is up but has no route still counts as
 * connected.
 */
package com.nordeto.tygamusicofalbum;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtil {

    /** True when any network interface other than loopback is up. */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The platform returns null, not an empty enumeration, when the device has no
            // interfaces at all.
            if (interfaces == null) {
                return false;
            }
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // treated as not connected
        }
        return false;
    }
}
