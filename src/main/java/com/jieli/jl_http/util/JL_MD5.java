/*
 * Builds request-signing values: an MD5 hex digest, a timestamp string, and a nonce that is the
 * MD5 of the API key, secret key and timestamp joined in that order.
 */
package com.jieli.jl_http.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * JL_MD5工具类
 *
 */
public class JL_MD5 {

    /**
     * 计算字符串MD5
     * @param str 需要计算md5的字符串
     * @return 已经转换为字符串的md5值
     */
    public static String md5(String str) {
        String md5value = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] bytes = messageDigest.digest(str.getBytes());
            StringBuilder stringBuilder = new StringBuilder();
            for (byte aByte : bytes) {
                // Adding 256 forces a three-digit hex string, and substring(1, 3) keeps its last
                // two digits for zero-padded output. For example, byte 0x0A gives 266, then "10a",
                // then "0a".
                stringBuilder.append(Integer.toHexString((aByte & 0xFF) + 256).substring(1, 3));
            }
            md5value = stringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5value;
    }

    /**
     * 获取时间戳
     * @return 字符串类型时间戳
     */
    public static String getJLTimestamp() {
        String jl_timestamp = "";
        long ts = System.currentTimeMillis() - 1522738400396L;
        Random random = new Random();
        // nextInt(9999) yields 0 to 9998, so the added part can have fewer than four digits. With
        // 5 ms elapsed and 42 drawn, the result is 50042.
        long randomLong = random.nextInt(9999);
        ts = ts * 10000 + randomLong;
        jl_timestamp = Long.toString(ts);
        return jl_timestamp;
    }

    /**
     * 获取服务器用于验证的参数nonce
     * @param jl_key       jl 的api_key
     * @param jl_secretKey jl 的api_secret_key
     * @param jl_timestamp jl 的时间戳
     * @return 校验用的nonce
     */
    public static String getJLNonce(String jl_key, String jl_secretKey, String jl_timestamp) {
        String jl_nonce = null;
        // If the key or the secret is null or empty, no hash is made and null is returned.
        if (jl_key != null && jl_key.length() > 0 && jl_secretKey != null && jl_secretKey.length() > 0) {
            String nonce_input = jl_key+jl_secretKey+jl_timestamp;
            jl_nonce = md5(nonce_input);
        }
        return jl_nonce;
    }
}
