package com.melvador.edireader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;

/**
 * Prints what helps in looking into a problem with the EDI reader: version, standards read,
 * operating system, Java runtime, plug-in package and class path.
 */
public class Inspect {
    public static final String POM_PROPERTIES = "META-INF/maven/com.melvador/ediwriter/pom.properties";

    public static void main(String[] args) {
        new Inspect().inspect(System.out);
    }

    public void inspect(PrintStream out) {
        final String BR = System.getProperty("line.separator");
        out.println(BR +
                "EDIReader, version " + getVersion() + BR +
                "Standards:    " + EDIStandard.ANSI.getName() + ", " + EDIStandard.EDIFACT.getName() + BR +
                "OS:           " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + BR +
                "Java Runtime: " + System.getProperty("java.vendor") + " " + System.getProperty("java.version") + BR +
                "Plug-ins:     " + System.getProperty("EDIREADER_PLUGIN_PACKAGE", "com.melvador.edireader.plugin") + BR);
        String label = "Classpath:    ";
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            out.println(label + entry);
            label = "              ";
        }
    }

    /**
     * @return the version in the jar's pom.properties, or "unknown" when not run from the jar
     */
    public String getVersion() {
        String version = "unknown";
        try (InputStream inputStream = Inspect.class.getClassLoader().getResourceAsStream(POM_PROPERTIES)) {
            if (inputStream != null) {
                Properties properties = new Properties();
                properties.load(inputStream);
                version = properties.getProperty("version", version);
            }
        } catch (IOException ignored) {
        }
        return version;
    }
}
