/*
 * Seals bytes for the eSign service with a fresh AES-256 key on each call. That key is then
 * wrapped with RSA under the service's public key. Both parts are Base64 encoded without line
 * breaks and joined by a dot. Any failure surfaces as an unchecked IllegalStateException.
 */
package h5;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Encrypts a block for the eSign service: a fresh AES key encrypts the data (AES/GCM), the
 * service's RSA key wraps that key. The result is Base64(wrapped key) + "." + Base64(iv + data).
 */
public class CryptoUtil {
    private static final String SERVICE_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvh0pSpiVVxSiBlwfC0mMeXnej/SAYyMWa5LfU8bxJbsM40cm8vMXokpf0RCicvuySO40UApy9FT+RHmHcCYZDGOAcpywC2mFr3rHbv6c3ySTxbTM7++Goewbnn7zd2P/DAO2/B6F8WGvj0Xb0Hw6mPGt+67YYTRmhY1k5duA3H5ov12c044P3IbIPQd3+d3L8Njv+jbIwJKwb8FyaxOmkZwyZ27z99R45Vxr09zUA0KWgnub1hO30+z8c1jmC5VRufROLhkoCY9z0OQLQsiHbVWOMzIDORhVIpu5YzQsPPWipMUMPLoQ8k43eKYVBpoQGp6SJ9XYHHGGaLDldHhXUwIDAQAB";

    public static String encrypt(byte[] data) {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey key = generator.generateKey();
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, key);
            // Initialising without parameters lets the cipher draw a random IV, which is read back
            // here because the receiver needs it. The IV goes in front of the ciphertext, to which
            // doFinal appends the GCM tag.
            byte[] iv = aes.getIV();
            byte[] sealed = aes.doFinal(data);
            byte[] block = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, block, 0, iv.length);
            System.arraycopy(sealed, 0, block, iv.length, sealed.length);

            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(SERVICE_PUBLIC_KEY, Base64.NO_WRAP)));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            // A dot cannot occur in Base64 output, so splitting the result at the dot separates
            // the wrapped key from the IV and ciphertext.
            return Base64.encodeToString(rsa.doFinal(key.getEncoded()), Base64.NO_WRAP) + "."
                    + Base64.encodeToString(block, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
