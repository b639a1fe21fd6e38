/*
 * Parses raw IPv4 packets and builds new ones, for UDP traffic only. A caller first calls
 * udpHeaderOffset to check a packet and get its IP header length. It then passes that offset to
 * srcPort, dstPort and udpPayload. Replies go the other way: a payload, with addresses and ports,
 * goes through buildIpv4Udp to become a fresh 20-byte-header packet whose IP checksum comes from
 * checksum. Addresses are handled as big-endian ints throughout, and ipToString/ipFromString
 * convert them to and from dotted text.
 */
package com.solsavo.android;

/**
 * IPv4/UDP 包解析与构造。
 *
 * 从 TUN 读到的是原生 IP 包，可从中取出 UDP 载荷；
 * 回包的 UDP 载荷由 buildIpv4Udp 重新包成 IP 包。
 */
public final class NetPackets {

    public static final int PROTO_UDP = 17;
    public static final int DNS_PORT = 53;

    private NetPackets() {}

    /** 返回 IP 头长度；如果不是完整的 IPv4 UDP 包则返回 -1。 */
    public static int udpHeaderOffset(byte[] pkt, int len) {
        // 28 bytes is the smallest possible packet: a 20-byte IPv4 header with no options plus the
        // 8-byte UDP header. A null buffer also yields -1.
        if (pkt == null || len < 20 + 8) return -1;
        int ver = (pkt[0] & 0xff) >> 4;
        if (ver != 4) return -1;
        // The low nibble counts 32-bit words, so a first byte of 0x45 gives 5 * 4 = 20 bytes and
        // options can raise it to 60.
        int ihl = (pkt[0] & 0x0f) * 4;
        // Makes sure the whole UDP header still fits after any IP options.
        if (ihl < 20 || len < ihl + 8) return -1;
        // Byte 9 is the IPv4 protocol field.
        if ((pkt[9] & 0xff) != PROTO_UDP) return -1;
        return ihl;
    }

    public static int ipTotalLength(byte[] pkt, int len) {
        int total = ((pkt[2] & 0xff) << 8) | (pkt[3] & 0xff);
        // Reads the big-endian total-length field from bytes 2 and 3. A zero or too-large value
        // falls back to the bytes actually read: total 1500 with len 100 gives 100. A smaller
        // total trims trailing bytes.
        return total > 0 && total <= len ? total : len;
    }

    public static int srcIp(byte[] pkt) { return readInt(pkt, 12); }
    public static int dstIp(byte[] pkt) { return readInt(pkt, 16); }

    /**
     * ipOffset is the value returned by udpHeaderOffset; both ports come back unsigned, 0 to
     * 65535.
     */
    public static int srcPort(byte[] pkt, int ipOffset) { return readShort(pkt, ipOffset); }
    public static int dstPort(byte[] pkt, int ipOffset) { return readShort(pkt, ipOffset + 2); }

    /** ipOffset 为 IP 头长度（即 UDP 头起点），载荷从其后 8 字节开始；没有载荷返回 null。 */
    public static byte[] udpPayload(byte[] pkt, int len, int ipOffset) {
        // The size comes from the IP total length, not the UDP length field. Example: total 61
        // with a 20-byte header gives 61 - 20 - 8 = 33 payload bytes.
        int udpLen = ipTotalLength(pkt, len) - ipOffset - 8;
        // An empty payload returns null rather than an empty array.
        if (udpLen <= 0) return null;
        byte[] data = new byte[udpLen];
        System.arraycopy(pkt, ipOffset + 8, data, 0, udpLen);
        return data;
    }

    /**
     * 把 payload 包成一个 IPv4 UDP 包，方向为 srcIp/srcPort → dstIp/dstPort。
     */
    public static byte[] buildIpv4Udp(int srcIp, int srcPort, int dstIp, int dstPort, byte[] payload) {
        int ipHeader = 20;
        int udpHeader = 8;
        // The header has no options, so its length is fixed. payload must be non-null, and total
        // must fit the 16-bit length field, which limits payload to 65507 bytes.
        int total = ipHeader + udpHeader + payload.length;
        byte[] pkt = new byte[total];

        // IP 头
        pkt[0] = 0x45;                       // v=4, ihl=5
        pkt[1] = 0;                          // TOS
        pkt[2] = (byte) (total >> 8);
        pkt[3] = (byte) total;
        pkt[4] = 0; pkt[5] = 0;              // id
        pkt[6] = 0x40; pkt[7] = 0;           // DF
        pkt[8] = 64;                         // ttl
        pkt[9] = PROTO_UDP;
        // The checksum field must be zero while the header is summed.
        pkt[10] = 0; pkt[11] = 0;            // 校验和（待填）
        writeInt(pkt, 12, srcIp);
        writeInt(pkt, 16, dstIp);
        // Only the 20-byte IP header is covered; the payload is not.
        int ipSum = checksum(pkt, 0, ipHeader);
        pkt[10] = (byte) (ipSum >> 8);
        pkt[11] = (byte) ipSum;

        // UDP 头
        int u = ipHeader;
        pkt[u] = (byte) (srcPort >> 8);
        pkt[u + 1] = (byte) srcPort;
        pkt[u + 2] = (byte) (dstPort >> 8);
        pkt[u + 3] = (byte) dstPort;
        int udpLen = udpHeader + payload.length;
        pkt[u + 4] = (byte) (udpLen >> 8);
        pkt[u + 5] = (byte) udpLen;
        // In IPv4 a zero UDP checksum means no checksum was computed.
        pkt[u + 6] = 0;                      // UDP 校验和（发送端可选）
        pkt[u + 7] = 0;
        System.arraycopy(payload, 0, pkt, u + udpHeader, payload.length);

        return pkt;
    }

    /** 互联网校验和（考虑奇数长度）。 */
    public static int checksum(byte[] b, int off, int len) {
        int sum = 0;
        // Adds big-endian 16-bit words.
        for (int i = 0; i + 1 < len; i += 2) {
            sum += ((b[off + i] & 0xff) << 8) | (b[off + i + 1] & 0xff);
        }
        // An odd trailing byte counts as the high byte of a word padded with zero. For len 3, b[2]
        // << 8 is added.
        if ((len & 1) != 0) sum += (b[off + len - 1] & 0xff) << 8;
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        // Returns the ones' complement of the folded sum; the folding loop above adds carries back
        // in, so 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF. Summing a header that already holds a
        // correct checksum gives 0.
        return (~sum) & 0xffff;
    }

    public static int readInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16)
                | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    public static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    public static int readShort(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    /**
     * The masks undo sign extension from >>, so 0xC0A80101 prints as 192.168.1.1.
     */
    public static String ipToString(int ip) {
        return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "."
                + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
    }

    /**
     * Only the first four parts are used, and each is masked to 8 bits, so "256" becomes 0. Fewer
     * than four parts throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
     * NumberFormatException.
     */
    public static int ipFromString(String s) {
        String[] p = s.split("\\.");
        int ip = 0;
        for (int i = 0; i < 4; i++) {
            ip = (ip << 8) | (Integer.parseInt(p[i]) & 0xff);
        }
        return ip;
    }
}
