package com.melvador.edireader.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The arguments of a command line: options written "-name value", and the other arguments by
 * their position among themselves.
 */
public class CommandLine {

    private final List<String> positions = new ArrayList<>();
    private final Map<String, String> options = new HashMap<>();

    public CommandLine(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("-") && arg.length() > 1) {
                // The value is the next argument; an option last on the line has no value and is absent.
                if (i + 1 < args.length) options.put(arg.substring(1), args[++i]);
            } else {
                positions.add(arg);
            }
        }
    }

    /**
     * The argument at the position, counting only arguments that are not options, or null.
     */
    public String getPosition(int position) {
        return position < positions.size() ? positions.get(position) : null;
    }

    /**
     * The value given after "-name", or null when the option is absent.
     */
    public String getOption(String name) {
        return options.get(name);
    }
}
