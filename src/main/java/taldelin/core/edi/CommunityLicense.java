/*
 * Always reports the community license as valid without any checks.
 */
package taldelin.core.edi;

final class CommunityLicense extends LicenseChecker {

  @Override
  public final String checkLicense() {
    return "Community Edition implicit license is VALID";
  }
}
