/*
 * Provides a hex digest helper and a routine that turns a MAC address into an eight-character
 * lowercase string. calcPassword puts the MAC into colon form and uppercase, appends a constant
 * string, and hashes the result with SHA-256 through encrypt. It then shifts each hex character
 * and keeps the last eight.
 */
package com.drarano.mydlinkbase.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CyptoUtils {


    /**
     * 计算字符串的摘要（十六进制），默认使用SHA-256
     *
     * @param strSrc
     * @param encName
     * @return
     */
    public static String encrypt(String strSrc, String encName) {
        StringBuilder sb = new StringBuilder();
        MessageDigest md = null;
        String strDes = null;
        // getBytes uses the platform default charset, so the digest depends on that charset for
        // non-ASCII input.
        byte[] bt = strSrc.getBytes();
        try {
            // A null or empty algorithm name selects SHA-256; a name MessageDigest does not know
            // makes the method return null.
            if (encName == null || encName.equals("")) {
                encName = "SHA-256";
            }
            md = MessageDigest.getInstance(encName);
            md.update(bt);
            byte[] bytes = md.digest();
            for (byte b : bytes) {
                // %02x keeps leading zeros, so a 32-byte SHA-256 digest always becomes 64 hex
                // characters.
                sb.append(String.format("%02x", b));
            }
            strDes = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // 不支持的算法返回null
        }
        return strDes;
    }

    public static String calcPassword(String model, String macAddress) {
        // A 12-character MAC gets a colon after every two characters, e.g. 001122AABBCC becomes
        // 00:11:22:AA:BB:CC; any other length is used as given.
        if (macAddress.length() == 12) {
            StringBuilder newMac = new StringBuilder(macAddress);
            newMac.insert(2, ":");
            newMac.insert(5, ":");
            newMac.insert(8, ":");
            newMac.insert(11, ":");
            newMac.insert(14, ":");
            macAddress = newMac.toString();
        }
        macAddress = macAddress.toUpperCase();
        String stand = "reombielrcth";
        StringBuilder macStandard = new StringBuilder(macAddress);
        macStandard.insert(macStandard.length(), stand);
        String shaPass = encrypt(macStandard.toString(), "");
        StringBuilder outbuffer = new StringBuilder();
        char c;
        // Digits 8 and 9 become a and b, and every other hex character moves up two code points,
        // so 0-7 become 2-9 and a-f become c-h.
        for (int i = 0; i < shaPass.length(); i++) {
            c = (char) (shaPass.charAt(i));
            if (((int) c) == 56)
                c = 97;
            else if (((int) c) == 57)
                c = 98;
            else
                c = (char) (((int) c) + 2);
            outbuffer.append(c);
        }
        // The result is the last eight characters of the 64-character shifted string.
        String ss = outbuffer.substring(outbuffer.length() - 8);
        ss = ss.toLowerCase();

        return ss;
    }
}
