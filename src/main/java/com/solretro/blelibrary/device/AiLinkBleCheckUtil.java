/*
 * Stateless static helpers that wrap outgoing payloads in A6 or A7 frames, validate and unwrap
 * incoming frames, and apply the XOR transforms used for the handshake and for A7 data. Outgoing
 * data is built as a payload, optionally transformed, then framed. Incoming data goes the other
 * way, and the parse methods return null on any framing or checksum mismatch.
 */
package com.solretro.blelibrary.device;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * 帧格式与校验:
 * A6(蓝牙模块) = A6 len payload sum 6A,payload[0]为指令;
 * A7(设备MCU透传) = A7 cidHi cidLo len payload sum 7A;
 * sum = 帧头与sum之间所有字节之和的低8位。
 * 握手与A7加密都是逐字节异或,同一运算即可加密和解密。
 */
public class AiLinkBleCheckUtil {
    private static final byte[] HANDSHAKE_KEY = "ELinkBleHandshak".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Bytes come from SecureRandom; a length of 0 gives an empty array.
     */
    public static byte[] getRandomKey(int length) {
        byte[] key = new byte[length];
        RANDOM.nextBytes(key);
        return key;
    }

    /**
     * 握手加密:与固定密钥逐字节异或
     */
    public static byte[] bleEncrypt(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key repeats every HANDSHAKE_KEY.length bytes. XOR is its own inverse, so calling
            // this again on the result restores the input.
            out[i] = (byte) (data[i] ^ HANDSHAKE_KEY[i % HANDSHAKE_KEY.length]);
        }
        return out;
    }

    /**
     * A7数据加解密:与key及cid逐字节异或
     */
    public static byte[] mcuEncrypt(byte[] cid, byte[] data, String mac) {
        // The ASCII bytes of the MAC text serve as the repeating key; a null MAC leaves only the
        // cid XOR.
        return mcuEncrypt(cid, data, mac == null ? null : mac.getBytes(StandardCharsets.US_ASCII));
    }

    public static byte[] mcuEncrypt(byte[] cid, byte[] data, byte[] key) {
        // Unlike bleEncrypt, null data yields an empty array rather than null.
        if (data == null) {
            return new byte[0];
        }
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // cid must hold at least two bytes: even positions are XORed with cid[0] and odd
            // positions with cid[1]. With an empty key and cid {0x01, 0x02}, data {0x10, 0x10}
            // becomes {0x11, 0x12}.
            byte k = key == null || key.length == 0 ? 0 : key[i % key.length];
            out[i] = (byte) (data[i] ^ k ^ cid[i % 2]);
        }
        return out;
    }

    public static byte[] sendHandshakeFormat(byte[] data, byte cmd) {
        // Places cmd at payload[0] so the result follows the A6 payload rule before it is framed.
        byte[] payload = new byte[data.length + 1];
        payload[0] = cmd;
        System.arraycopy(data, 0, payload, 1, data.length);
        return sendBleDataFormat(payload);
    }

    /**
     * 握手帧中指令后面的数据
     */
    public static byte[] returnHandshakeDataFormat(byte[] data) {
        byte[] payload = returnBleDataFormat(data);
        // Drops the command byte. A payload holding only the command gives an empty array, while
        // an invalid frame or an empty payload gives null.
        return payload == null || payload.length < 1 ? null : Arrays.copyOfRange(payload, 1, payload.length);
    }

    public static byte[] sendBleDataFormat(byte[] payload) {
        return frame((byte) 0xA6, null, payload, (byte) 0x6A);
    }

    public static byte[] sendMcuDataFormat(byte[] cid, byte[] payload) {
        return frame((byte) 0xA7, cid, payload, (byte) 0x7A);
    }

    public static boolean checkReturnDataFormat(byte[] data) {
        // Accepts either frame type.
        return payload(data) != null;
    }

    public static byte[] returnBleDataFormat(byte[] data) {
        return data != null && data.length > 0 && data[0] == (byte) 0xA6 ? payload(data) : null;
    }

    public static byte[] returnMcuDataFormat(byte[] data) {
        return data != null && data.length > 0 && data[0] == (byte) 0xA7 ? payload(data) : null;
    }

    private static byte[] frame(byte head, byte[] cid, byte[] payload, byte tail) {
        if (payload == null) {
            payload = new byte[0];
        }
        int cidLength = cid == null ? 0 : 2;
        // Four fixed bytes (head, length, sum, tail) plus two more for an A7 cid. For example,
        // payload {0x0E} gives A6 01 0E 0F 6A, where 0x0F is 0x01 plus 0x0E.
        byte[] out = new byte[payload.length + cidLength + 4];
        out[0] = head;
        if (cid != null) {
            out[1] = cid[0];
            out[2] = cid[1];
        }
        // The length byte holds the low 8 bits of payload.length, matching the single-byte read in
        // payload().
        out[1 + cidLength] = (byte) payload.length;
        System.arraycopy(payload, 0, out, 2 + cidLength, payload.length);
        // The sum covers index 1 up to, but not including, the sum byte itself, so an A7 cid is
        // counted. Example: cid 00 05 with payload 10 20 gives A7 00 05 02 10 20 37 7A.
        out[out.length - 2] = sum(out, 1, out.length - 2);
        out[out.length - 1] = tail;
        return out;
    }

    /**
     * 校验A6/A7帧,返回其中的payload,不合法返回null
     */
    private static byte[] payload(byte[] data) {
        if (data == null || data.length < 4) {
            return null;
        }
        int cidLength;
        // Head and tail must match each other. An A7 frame also needs six bytes: head, two cid
        // bytes, length, sum and tail.
        if (data[0] == (byte) 0xA6 && data[data.length - 1] == (byte) 0x6A) {
            cidLength = 0;
        } else if (data[0] == (byte) 0xA7 && data[data.length - 1] == (byte) 0x7A && data.length >= 6) {
            cidLength = 2;
        } else {
            return null;
        }
        int length = data[1 + cidLength] & 0xFF;
        // The declared length must account for every byte exactly, so extra or missing bytes
        // reject the frame. A6 00 00 6A is valid and yields an empty payload.
        if (data.length != length + cidLength + 4 || data[data.length - 2] != sum(data, 1, data.length - 2)) {
            return null;
        }
        return Arrays.copyOfRange(data, 2 + cidLength, 2 + cidLength + length);
    }

    private static byte sum(byte[] data, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += data[i] & 0xFF;
        }
        // The byte cast discards overflow, keeping only the low 8 bits.
        return (byte) sum;
    }
}
