/*
 * Keeps the MD5Hash name while the hashing itself happens in CommonUtils.Md5.
 */
package com.brasavel.utils;

public class MD5 {

    /**
     * 32 位小写十六进制。
     */
    public static String MD5Hash(String plainText) {
        return CommonUtils.Md5(plainText);
    }
}
