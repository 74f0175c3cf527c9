// Stand-in for Mojang Brigadier's CommandContext, written for this mod's calls.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> type) {
        // A missing name gives null here, whereas Brigadier throws IllegalArgumentException.
        return (V) arguments.get(name);
    }
}
