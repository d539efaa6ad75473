package com.melvador.edireader.plugin;

import com.melvador.edireader.Plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Loads plug-ins from class path resources named {@code <package path>/<standard>_<docType>.esd},
 * for example {@code com/melvador/edireader/plugin/ANSI_837.esd}, in the plain text form that
 * Plugin reads.
 */
public class PluginControllerFactory_ClasspathESD extends AbstractPluginControllerFactory {

    public PluginControllerFactory_ClasspathESD() {
    }

    @Override
    protected Plugin getInstance(String standard, String docType) throws Exception {
        String resource = getPluginPackage().replace('.', '/') + "/" + standard + "_" + docType + ".esd";
        ClassLoader loader = PluginControllerFactory_ClasspathESD.class.getClassLoader();
        InputStream stream = loader.getResourceAsStream(resource);
        if (stream == null) return null;
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return new Plugin(docType, reader);
        }
    }
}
