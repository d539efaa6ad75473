package taldelin.core.license;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.time.LocalDate;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/** An object that confirms that a license key is valid, using the public key provided. */
public final class LicenseChecker {
    private static String newline = System.lineSeparator();
    private static final String LICENSE_COMMENT =
            "# License 2.0 (id: %s)" +
                    newline;

    private final PublicKey publicKey;

    /** New license checker. */
    public LicenseChecker(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /** Checks the given license key against the company name and expiration date.
     *
     * @param licenseKey - the key string with or without any leading comments (comments with be ignored).
     * @param company - the company name
     * @param expiration - the date of expiration
     * @return String - explains the results
     */
    public final String checkLicense(String licenseKey, String company, LocalDate expiration) {
        if (company == null || company.trim().isEmpty()) {
            throw new IllegalArgumentException("Company name is required");
        }
        if (expiration == null) {
            throw new IllegalArgumentException("Expiration data must not be null");
        }
        if (licenseKey == null) {
            throw new IllegalArgumentException("License key must not be null");
        }

        // Expiry is checked before the key is read, so a past date is reported as expired whatever
        // the key holds.
        if (expiration.isBefore(LocalDate.now())) {
            return "Expired license for "+company;
        }

        // A leading comment is removed through its first ')' and then through the next platform
        // line separator, leaving only the hex lines.
        if (licenseKey.startsWith("#")) {
            // Strip any comment at the beginning of license data
            int idx = licenseKey.indexOf(')');
            if (idx > 0) {
                licenseKey = licenseKey.substring(idx+1);
            }

            idx = licenseKey.indexOf(newline);
            if (idx>=0) {
                licenseKey = licenseKey.substring(idx+newline.length());
            }
        }

        // Remove all of the "-" characters and line breaks
        licenseKey = licenseKey.replace("-", "");
        licenseKey = licenseKey.replace("\n", "");

        byte[] encryptedText = hexToBytes(licenseKey);
        if (encryptedText == null) {
            return "Malformed license key for company "+company;
        }

        byte[] decryptedText;
        try {
            // Decrypting with the public key succeeds only for data made with the matching private
            // key. Bad padding or length is reported as an unreadable key rather than thrown.
            decryptedText = decrypt(encryptedText, this.publicKey);
        } catch (BadPaddingException | IllegalBlockSizeException exc) {
            return "Unable to decrypt license key for company "+company;
        }

        // The decrypted text must match byte for byte, including the two spaces before "Expires"
        // and the ISO date form such as 2030-01-31.
        byte[] expectedText = ("Licensed to "+company+"  Expires "+expiration.toString()).getBytes();
        if (!Arrays.equals(expectedText, decryptedText)) {
            return "Invalid license for "+company;
        }

        return "License is VALID for "+company+" (expires "+expiration+")";
    }

    /** Decrypts the cipherText with the public key to re-generate the plainText. */
    private static byte[] decrypt(byte[] cipherText, PublicKey publicKey) throws
            BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        try { cipher = Cipher.getInstance("RSA"); }
        catch (NoSuchAlgorithmException|NoSuchPaddingException exc) {
            throw new RuntimeException("Unable to setup to decrypt license key", exc);
        }

        try { cipher.init(Cipher.DECRYPT_MODE, publicKey); }
        catch (InvalidKeyException exc) {
            throw new RuntimeException("Unable to decrypt license key", exc);
        }

        return cipher.doFinal(cipherText);
    }

    /** Parses a hex string into bytes, or returns null if it is not valid hex. */
    private static byte[] hexToBytes(String hexValue) {
        byte[] resultBytes;
        try {
            // Empty or non-hex input makes BigInteger throw, and that becomes a null result here.
            BigInteger bi = new BigInteger(hexValue, 16);
            resultBytes = bi.toByteArray();
        } catch (NumberFormatException nfe) {
            return null;
        }

        // Drop the leading zero sign byte, if present
        if (resultBytes[0] == (byte) 0) {
            byte[] temp = new byte[resultBytes.length - 1];
            System.arraycopy(resultBytes, 1, temp, 0, temp.length);
            resultBytes = temp;
        }
        return resultBytes;
    }
}
