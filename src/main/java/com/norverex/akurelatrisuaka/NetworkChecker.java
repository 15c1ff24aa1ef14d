/*
 * Checks connectivity by walking the JVM's network interfaces; true means that some interface is
 * up, not that any host can be reached.
 */
package com.norverex.akurelatrisuaka;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device is connected to a network.
 */
public final class NetworkChecker {

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are no interfaces, and that counts
            // as no network.
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is printed and treated as no network.
            e.printStackTrace();
        }
        return false;
    }
}
