package taldelin.core.license;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Helper class to read a public key in x509 format as a stream and convert it into a the PublicKey object.
 *
 */
public final class PublicKeyReader {

    /** Loads a public key stream and converts it into the PublicKey object.
     *
     * @param publicKeyStream -- the stream holding the X.509 encoded public key
     * @return PublicKey object created from the data read from the stream.
     */
    public static PublicKey readPublicKey(InputStream publicKeyStream) throws IOException,
            NoSuchAlgorithmException, NoSuchProviderException {
        // Read the whole stream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int b;
        byte[] buffer = new byte[1024];
        // A read may fill only part of the buffer, so only the b bytes it reports are copied. The
        // loop ends at end of stream, and the stream is left open for the caller.
        while ((b = publicKeyStream.read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, b);
        }
        baos.flush();
        return parsePublicKey(baos.toByteArray());
    }

    private static PublicKey parsePublicKey(byte[] data) throws NoSuchAlgorithmException, NoSuchProviderException {
        // This requires the SunRsaSign provider; if it is absent, NoSuchProviderException reaches
        // the caller.
        KeyFactory fact = KeyFactory.getInstance("RSA", "SunRsaSign");
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(data);
        try {
            return fact.generatePublic(publicKeySpec);
        } catch (InvalidKeySpecException exc) {
            // A malformed key becomes an unchecked exception, so callers need not declare
            // InvalidKeySpecException.
            throw new IllegalArgumentException("Unexpected key format!", exc);
        }
    }
}
