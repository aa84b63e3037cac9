/*
 * Turns bytes into lower-case hex, masking each to 0..255 so it gives two digits: -1 becomes "ff"
 * and 10 becomes "0a".
 */
package com.wiyun.game.util;

public class Codec {
    /**
     * Lower-case hex of the bytes.
     */
    public static String encode(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
