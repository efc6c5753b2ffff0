/*
 * Turns a Base32 secret into key bytes, derives six-digit counter-based codes from those bytes,
 * and builds the Google Authenticator QR address from the Base32 text; no state is kept between
 * calls.
 */
package com.zenrotra.easyauthenticator;

import com.warrenstrange.googleauth.GoogleAuthenticatorKey;
import com.warrenstrange.googleauth.GoogleAuthenticatorQRGenerator;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

public class KeyHandler {

    public static byte[] toByte(String secret){
        return new Base32().decode(secret);
    }

    // The six-digit counter-based one-time code (HOTP, HmacSHA1) of the key: the backup code for that counter
    public static int backup_code(byte[] key, int counter) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        // The last hash byte's low four bits pick an offset from 0 to 15, and the four bytes
        // there, with the sign bit cleared, modulo 1,000,000, give the code.
        int offset = hash[hash.length - 1] & 0xF;
        return (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF) % 1000000;
    }

    public static String getQRBarcodeURL(String user, String host, String secret){
        return GoogleAuthenticatorQRGenerator.getOtpAuthURL(host, user, new GoogleAuthenticatorKey.Builder(secret).build());
    }
}
