package com.melvador.edireader.plugin;

import com.melvador.edireader.Plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the Plugin for a standard and document type once and keeps it in a cache shared by all
 * factories. The Java system property EDIREADER_PLUGIN_PACKAGE names the package where plug-ins
 * are looked for; "com.melvador.plugin.none" holds none, which turns loops off.
 */
public abstract class AbstractPluginControllerFactory implements PluginControllerFactoryInterface {
    public static final String PLUGIN_PACKAGE_PROPERTY = "EDIREADER_PLUGIN_PACKAGE";
    public static final String DEFAULT_PLUGIN_PACKAGE = "com.melvador.edireader.plugin";

    private static final Plugin NO_PLUGIN = new Plugin(null);

    /**
     * Plugins found so far, by package, standard and document type; NO_PLUGIN where none was found.
     */
    protected static final Map<String, Plugin> pluginCache = new ConcurrentHashMap<>();

    public PluginController create(String standard, String documentType) {
        return new PluginController(getPlugin(standard, documentType));
    }

    /**
     * @return the plugin for this standard and document type, or null if there is none
     */
    public Plugin getPlugin(String standard, String documentType) {
        if (standard == null || documentType == null) return null;
        String key = getPluginPackage() + "|" + standard + "|" + documentType;
        Plugin plugin = pluginCache.get(key);
        if (plugin == null) {
            plugin = lookForSpecificPlugin(standard, documentType);
            pluginCache.put(key, plugin == null ? NO_PLUGIN : plugin);
        }
        return plugin == NO_PLUGIN ? null : plugin;
    }

    /**
     * @return the package named by EDIREADER_PLUGIN_PACKAGE, or the default package
     */
    public static String getPluginPackage() {
        return System.getProperty(PLUGIN_PACKAGE_PROPERTY, DEFAULT_PLUGIN_PACKAGE);
    }

    /**
     * @return the plugin for this standard and document type, or null if none can be had
     */
    protected Plugin lookForSpecificPlugin(String standard, String docType) {
        try {
            return getInstance(standard, docType);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads the plugin for this standard and document type.
     *
     * @return the plugin, or null if there is none
     */
    protected abstract Plugin getInstance(String standard, String docType) throws Exception;
}
