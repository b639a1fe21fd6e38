/*
 * Stand-in for the Android VPN device (the service half): Robolectric's VpnService shadow has no
 * protect(DatagramSocket) and does not record protect(Socket). This one records every socket the
 * app protects (protected count), so a test can check that each outgoing socket went through it.
 * Registered for every run in robolectric.properties.
 */
package com.solsavo.stubs;

import android.net.VpnService;

import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpnDevice extends ShadowVpnService {
    private static final List<Object> protectedSockets = Collections.synchronizedList(new ArrayList<Object>());

    /** The Socket and DatagramSocket objects passed to protect, in order. */
    public static List<Object> protectedSockets() { return new ArrayList<>(protectedSockets); }

    @Implementation
    @Override
    protected boolean protect(Socket socket) {
        protectedSockets.add(socket);
        return true;
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        protectedSockets.add(socket);
        return true;
    }

    /** Phone.stopAll calls it (Robolectric runs no @Resetter of a shadow from robolectric.properties). */
    public static void resetDevice() {
        protectedSockets.clear();
        ShadowVpnService.reset();
    }
}
