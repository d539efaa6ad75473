package com.melvador.edireader.plugin;

import com.melvador.edireader.Plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the loops of one document as its segments are read, using a Plugin. Without a plugin
 * it opens no loops.
 */
public class PluginController {
    private final Plugin plugin;
    private final List<String> openLoops = new ArrayList<>();
    private int loopsClosed;
    private String loopEntered;

    public PluginController(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Notes a segment of the document body. Afterwards getLoopsClosed() tells how many loops end
     * before this segment and getLoopEntered() which loop it begins (null if none).
     *
     * @return true if a loop begins with this segment
     */
    public boolean transition(String segment) {
        loopsClosed = 0;
        loopEntered = null;
        if (plugin == null) return false;
        Plugin.LoopDescriptor descriptor = plugin.query(segment, openLoops);
        if (descriptor == null) return false;
        while (openLoops.size() >= descriptor.getLevel()) {
            openLoops.remove(openLoops.size() - 1);
            loopsClosed++;
        }
        openLoops.add(descriptor.getName());
        loopEntered = descriptor.getName();
        return true;
    }

    /**
     * Closes every open loop, as at the end of the document.
     *
     * @return number of loops closed
     */
    public int closeAll() {
        int n = openLoops.size();
        openLoops.clear();
        return n;
    }

    public int getLoopsClosed() {
        return loopsClosed;
    }

    public String getLoopEntered() {
        return loopEntered;
    }
}
