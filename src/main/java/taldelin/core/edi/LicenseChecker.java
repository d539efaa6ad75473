package taldelin.core.edi;

import taldelin.config.Config;
import taldelin.core.license.PublicKeyReader;
import taldelin.exception.LicenseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Check to see if the user has an active license
 */
class LicenseChecker {

  private File licenseFile;

  private static long cacheExpiryMillis = 0L;
  private static String cachedResult = "";

  // Days until the date of the newest license file, or -1 if there is none
  public final int remainingDays() {
    licenseFile = findLicenseFile(Config.getHomeDirectory());
    if (licenseFile == null) {
      return -1;
    }
    return daysUntilExpiry(licenseFile);
  }

  /**
   * Check whether the license is currently valid for this application.
   *
   * @return a string describing the validation status
   */
  public String checkLicense() {

    long now = System.currentTimeMillis();
    if (now < cacheExpiryMillis) {
      return cachedResult + ", checked recently";
    }

    final String signedLicenseText = readLicenseText();

    final PublicKey publicKey;
    try {
      final InputStream publicKeyStream = getClass().getClassLoader().getResourceAsStream("publicKeyX509.der");
      if (publicKeyStream == null) {
        throw new LicenseException("Unable to decrypt the license. Decryption key is missing.");
      }
      publicKey = PublicKeyReader.readPublicKey(publicKeyStream);
    } catch (GeneralSecurityException | IOException e) {
      throw new LicenseException("Unable to decrypt the license. Problem loading decryption key.", e);
    }

    final taldelin.core.license.LicenseChecker checker = new taldelin.core.license.LicenseChecker(publicKey);

    final String licenseExpirationString = licenseFile.getName().substring(0, 10);
    final LocalDate licenseExpirationDate;
    try {
      licenseExpirationDate = LocalDate.parse(licenseExpirationString, DateTimeFormatter.ISO_LOCAL_DATE);
    } catch (DateTimeParseException e) {
      throw new LicenseException("License expiration date |" + licenseExpirationString + "| should be formatted like 2020-04-21");
    }

    final String result = checker.checkLicense(signedLicenseText, Config.getInstance().getCompany(), licenseExpirationDate);
    String validationMessage = result != null ? result : "License is not valid.";

    if (!validationMessage.contains("is VALID"))
      throw new LicenseException(validationMessage);

    cacheExpiryMillis = now + 3600_000; // cache license state for 1 hour
    cachedResult = result;

    return validationMessage;
  }

  private String readLicenseText() {
    File homeDirectory = Config.getHomeDirectory();
    licenseFile = findLicenseFile(homeDirectory);

    if (licenseFile == null) {
      throw new LicenseException("Cannot find license file in home directory " + homeDirectory);
    }

    final StringBuilder builder = new StringBuilder();
    try (BufferedReader bufferedReader = new BufferedReader(new FileReader(licenseFile))) {
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        builder.append(line);
      }
    } catch (Exception e) {
      throw new LicenseException("Could not read license file.");
    }
    return builder.toString();
  }

  public final File getLicenseFile() {
    return licenseFile;
  }

  private static File findLicenseFile(final File directory) {
    // Validate directory
    if (!directory.exists() || !directory.isDirectory()) {
      return null;
    }

    // List and filter files matching date-prefixed pattern
    String[] filenames = directory.list((dir, name) -> name.matches("\\d{4}-\\d{2}-\\d{2}-license.txt"));

    List<String> filenamesList = new ArrayList<>(Arrays.asList(filenames));
    if (filenamesList.isEmpty()) {
      return null; // no matching file
    }

    // Sort descending so the newest date comes first
    filenamesList.sort(Collections.reverseOrder());

    // Pick the first match in order
    Iterator<String> iterator = filenamesList.iterator();
    if (iterator.hasNext()) {
      String newest = iterator.next();
      return new File(directory.getAbsolutePath() + "/" + newest);
    }

    return null; // safety fallback
  }

  /**
   * Returns the number of days between today and the date encoded at the beginning of a given filename.
   * <p>
   * The filename is expected to start with an ISO date in the form YYYY-MM-DD.
   *
   */
  private static int daysUntilExpiry(File file) {
    String filename = file.getName();

    // Ensure filename has at least 10 characters for "YYYY-MM-DD"
    if (filename.length() < 10) {
      throw new LicenseException("License filename does not begin with YYYY-MM-DD: " + filename);
    }

    String dateStr = filename.substring(0, 10);
    LocalDate licenseDate;
    try {
      licenseDate = LocalDate.parse(dateStr, DateTimeFormatter.ISO_LOCAL_DATE);
    } catch (DateTimeParseException e) {
      throw new LicenseException("Invalid date in license filename: " + filename, e);
    }

    LocalDate today = LocalDate.now();
    long days = ChronoUnit.DAYS.between(today, licenseDate);

    return (int) days;
  }

}
