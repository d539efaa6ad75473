/*
 * Prints diagnostics for analyzing problems. When the EDIReader Inspect class can be loaded, it
 * hands over to that class's main. Otherwise it prints the version read from the jar's Maven
 * metadata, a notice that EDIReader was not found, the operating system and Java runtime details,
 * and then each classpath entry on its own line.
 */
package com.melvador.ediwriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;

/**
 * Display informative text that can be helpful to anyone who is
 * trying to analyze EDIWriter problems.
 */
public class Inspect {
    /**
     * Resource path resolved through the class loader in getVersion, so it is found only when the
     * packaged Maven metadata is on the classpath.
     */
    public static final String POM_PROPERTIES = "META-INF/maven/com.melvador/ediwriter/pom.properties";

    public static void main(String[] args) {
        new Inspect().inspect();
    }

    private void inspect() {
        // Probing by name first lets the else branch run when EDIReader classes are missing at run
        // time, instead of the direct call below failing to link.
        if (isClassPresent("com.melvador.edireader.Inspect"))
            com.melvador.edireader.Inspect.main(null);
        else {
            final String BR = System.getProperty("line.separator");

            final String output = BR + BR +
                    "Copyright 2004-2011 by Sample Vendor Inc" + BR + BR +
                    "EDIWriter, version " + getVersion() + BR +
                    "EDIReader not found, required by EDIWriter" + BR + BR + BR +
                    "OS:           " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + BR +
                    "Java Runtime: " + System.getProperty("java.vendor") + " " + System.getProperty("java.version") + BR;

            System.out.println(output);
            printClasspath(System.out, BR);
        }
    }

    /**
     * Yields "unknown" when the resource is absent or reading it throws an IOException, otherwise
     * the value of the version property.
     */
    public String getVersion() {
        String version = "unknown";
        try {
            InputStream inputStream = getClass().getClassLoader().getResourceAsStream(POM_PROPERTIES);
            // Try-with-resources accepts a null resource and skips closing it, so a missing
            // resource needs no separate branch here.
            try (inputStream) {
                if (inputStream != null) {
                    final Properties properties = new Properties();
                    properties.load(inputStream);
                    version = properties.getProperty("version");
                }
            }
        } catch (IOException ignored) {
        }
        return version;
    }

    private boolean isClassPresent(String className) {
        try {
            Class.forName(className);
        } catch (Throwable ignore) {
            // Catching Throwable makes linkage errors, not just ClassNotFoundException, count as
            // the class being absent.
            return false;
        }
        return true;
    }

    private void printClasspath(PrintStream out, String BR) {
        String classPath = System.getProperty("java.class.path");
        out.println();
        String label = "Classpath:    ";
        // File.pathSeparator (":" or ";") has no special meaning as a regex, so for example
        // "a.jar:b.jar" splits into two entries.
        String[] classPathEntries = classPath.split(File.pathSeparator);
        for (String classPathEntry : classPathEntries) {
            out.println(label + classPathEntry);
            // Fourteen spaces, the width of the label, so later entries line up under the first.
            label = "              ";
        }
    }
}
