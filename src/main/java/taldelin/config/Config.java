package taldelin.config;

import java.io.File;

/**
 * Settings of the host: the home directory that holds the license file, and the licensed company.
 * Both are read from system properties: taldelin.home (default: .taldelin under the user's home) and
 * taldelin.company.
 */
public class Config {

  private static final Config instance = new Config();

  public static Config getInstance() {
    return instance;
  }

  public static File getHomeDirectory() {
    return new File(System.getProperty("taldelin.home", System.getProperty("user.home") + File.separator + ".taldelin"));
  }

  public String getCompany() {
    return System.getProperty("taldelin.company");
  }
}
