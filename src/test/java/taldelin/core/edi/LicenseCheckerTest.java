/*
 * Tests two license checkers. The one in this package looks for a license file in the directory
 * named by the taldelin.home system property. The one in taldelin.core.license judges a key
 * string, a company name and an expiry date, and returns a message. Each file-based test sets the
 * property before it constructs its checker, and the property is cleared after every test.
 */
package taldelin.core.edi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import taldelin.exception.LicenseException;

class LicenseCheckerTest {

  @TempDir
  Path home;

  @AfterEach
  void clear() {
    System.clearProperty("taldelin.home");
  }

  @Test
  void refusesWithoutLicense() {
    System.setProperty("taldelin.home", home.toString());
    LicenseChecker checker = new LicenseChecker();
    // With no license file in the home directory, remainingDays reports -1 and checkLicense
    // throws.
    assertEquals(-1, checker.remainingDays());
    LicenseException e = assertThrows(LicenseException.class, checker::checkLicense);
    assertTrue(e.getMessage().startsWith("Cannot find license file in home directory"), e.getMessage());
  }

  @Test
  void refusesLicenseFileWithoutDecryptionKey() throws Exception {
    // The file name starts with an ISO date ten days ahead, and the test expects remainingDays to
    // report 10 from that prefix.
    String date = LocalDate.now().plusDays(10).toString();
    Files.writeString(home.resolve(date + "-license.txt"), "00ff");
    System.setProperty("taldelin.home", home.toString());
    LicenseChecker checker = new LicenseChecker();
    assertEquals(10, checker.remainingDays());
    LicenseException e = assertThrows(LicenseException.class, checker::checkLicense);
    // The file is found, since getLicenseFile names it, but it cannot be read without a key.
    assertEquals("Unable to decrypt the license. Decryption key is missing.", e.getMessage());
    assertEquals(new File(home.toFile(), date + "-license.txt").getName(), checker.getLicenseFile().getName());
  }

  @Test
  void keyRules() {
    taldelin.core.license.LicenseChecker checker = new taldelin.core.license.LicenseChecker(null);
    LocalDate future = LocalDate.now().plusYears(1);
    // A blank company name is the one case here that throws; every other failure comes back as the
    // returned message.
    assertThrows(IllegalArgumentException.class, () -> checker.checkLicense("00", " ", future));
    assertEquals("Expired license for Acme", checker.checkLicense("00", "Acme", LocalDate.now().minusDays(1)));
    assertEquals("Malformed license key for company Acme", checker.checkLicense("not-hex", "Acme", future));
    // Text that is not hex is reported as malformed, as with "not-hex".
    assertEquals("Malformed license key for company Acme", checker.checkLicense("# License 2.0 (id: 1)", "Acme", future));
  }
}
