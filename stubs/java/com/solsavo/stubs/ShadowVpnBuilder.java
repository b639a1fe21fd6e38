/*
 * Stand-in for the Android VPN device (the Builder half): Robolectric cannot run
 * VpnService.Builder (addAddress dies on InetAddress.parseNumericAddress). This shadow records
 * addresses, routes, DNS servers and allowed / disallowed apps, refuses a package the
 * PackageManager lacks, and establish hands out a TUN: one of a pair of connected loopback
 * DatagramChannels. The other one is the network side (network()), where a test writes IPv4/UDP
 * packets and reads the replies. Registered for every run in robolectric.properties.
 */
package com.solsavo.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** What the builders were told, e.g. "address 10.8.0.2/32", "disallowed com.x". */
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private static DatagramChannel tunSide;
    private static DatagramChannel netSide;

    @RealObject private VpnService.Builder real;

    public static List<String> calls() { return new ArrayList<>(calls); }

    /** The network side of the last TUN, or null before establish. */
    public static DatagramChannel network() { return netSide; }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) { return record("address " + address + "/" + prefix); }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefix) { return addAddress(address.getHostAddress(), prefix); }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) { return record("route " + address + "/" + prefix); }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefix) { return addRoute(address.getHostAddress(), prefix); }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) { return record("dns " + address); }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) { return addDnsServer(address.getHostAddress()); }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String pkg) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(pkg, 0);
        return record("allowed " + pkg);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String pkg) { return record("disallowed " + pkg); }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            closeTun();
            tunSide = DatagramChannel.open();
            netSide = DatagramChannel.open();
            InetAddress lo = InetAddress.getLoopbackAddress();
            tunSide.bind(new InetSocketAddress(lo, 0));
            netSide.bind(new InetSocketAddress(lo, 0));
            tunSide.connect(netSide.getLocalAddress());
            netSide.connect(tunSide.getLocalAddress());
            Method getFD = tunSide.getClass().getMethod("getFD");
            getFD.setAccessible(true);
            FileDescriptor fd = (FileDescriptor) getFD.invoke(tunSide);
            // the outer wrap makes Robolectric hand back this very fd
            return new ParcelFileDescriptor(new ParcelFileDescriptor(fd));
        } catch (Exception e) {
            throw new IllegalStateException("TUN", e);
        }
    }

    private VpnService.Builder record(String call) {
        calls.add(call);
        return real;
    }

    /**
     * Forgets the calls and closes the TUN. Phone.stopAll calls it: Robolectric runs no @Resetter
     * of a shadow listed in robolectric.properties.
     */
    public static void resetDevice() {
        calls.clear();
        closeTun();
    }

    /** Closes the TUN pair, first waking the app's TUN reader with an empty datagram. */
    private static synchronized void closeTun() {
        if (netSide != null) {
            try { netSide.write(ByteBuffer.allocate(0)); } catch (Exception ignored) {}
            try { netSide.close(); } catch (Exception ignored) {}
            try { tunSide.close(); } catch (Exception ignored) {}
        }
        netSide = null;
        tunSide = null;
    }
}
