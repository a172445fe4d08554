/*
 * Checks a signature over signed input bytes, given its JOSE header, and may throw JOSEException.
 */
package app.jose;

import app.codec.SignatureValue;

import com.nimbusds.jose.JOSEException;

public interface SignatureVerifier {
    boolean verify(JoseHeader header, byte[] signedInput, SignatureValue signature) throws JOSEException;
}
