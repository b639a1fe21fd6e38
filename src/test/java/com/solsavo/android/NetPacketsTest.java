/*
 * Checks NetPackets' IPv4/UDP helpers: finding the UDP header offset, cutting the payload at the
 * IP total length, and the header checksum of built packets. packet builds a zeroed buffer with
 * only the version/IHL byte and the protocol byte set.
 */
package com.solsavo.android;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** NetPackets' rules for TUN packets. */
public class NetPacketsTest {
    /**
     * Byte 0 holds the IP version and header length, and byte 9 the protocol number: 17 is UDP and
     * 6 is TCP.
     */
    private static byte[] packet(int first, int proto, int len) {
        byte[] p = new byte[len];
        p[0] = (byte) first;
        p[9] = (byte) proto;
        return p;
    }

    @Test public void udpHeaderOffsetChecksThePacket() {
        // 0x45 means a 20-byte header, and 20 plus the 8-byte UDP header needs 28 bytes, so 27
        // fails; 0x65 is version 6, and protocol 6 is not UDP.
        assertEquals(-1, NetPackets.udpHeaderOffset(packet(0x45, 17, 40), 27));
        assertEquals(-1, NetPackets.udpHeaderOffset(packet(0x65, 17, 40), 40));
        assertEquals(-1, NetPackets.udpHeaderOffset(packet(0x45, 6, 40), 40));
        // 0x46 means a 24-byte header, so UDP starts at 24, but a length of 31 is below the 32
        // bytes that needs.
        assertEquals(24, NetPackets.udpHeaderOffset(packet(0x46, 17, 40), 40));
        assertEquals(-1, NetPackets.udpHeaderOffset(packet(0x46, 17, 40), 31));
    }

    @Test public void udpPayloadEndsAtTheTotalLength() {
        byte[] built = NetPackets.buildIpv4Udp(1, 2, 3, 4, new byte[]{7, 8, 9});
        byte[] padded = Arrays.copyOf(built, built.length + 10);
        // Ten zero bytes past the packet's end are ignored because the payload stops at the IP
        // total length.
        assertArrayEquals(new byte[]{7, 8, 9}, NetPackets.udpPayload(padded, padded.length, 20));
    }

    @Test public void builtHeaderChecksumsToZero() {
        byte[] pkt = NetPackets.buildIpv4Udp(0x0a080002, 40000, 0x7f000001, 53, new byte[]{1, 2, 3});
        // Summing a valid IPv4 header together with its own checksum field gives 0.
        assertEquals(0, NetPackets.checksum(pkt, 0, 20));
    }
}
