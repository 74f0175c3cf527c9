// Stand-in for Mojang Brigadier's ArgumentBuilder, written for this mod's calls; builders double as tree nodes.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final String name;
    private final Map<String, ArgumentBuilder<S, ?>> children = new LinkedHashMap<>();
    private Predicate<S> requirement;
    private Command<S> command;
    SuggestionProvider<S> provider;

    protected ArgumentBuilder(String name) {
        this.name = name;
    }

    // A child whose name is already present is merged into the existing one.
    public T then(ArgumentBuilder<S, ?> child) {
        ArgumentBuilder<S, ?> node = children.putIfAbsent(child.name, child);
        if (node != null) {
            // On a merge, Brigadier replaces only the command and merges the children, but this
            // code also replaces the requirement and the suggestion provider.
            node.requirement = child.requirement != null ? child.requirement : node.requirement;
            node.command = child.command != null ? child.command : node.command;
            node.provider = child.provider != null ? child.provider : node.provider;
            child.children.values().forEach(node::then);
        }
        return self();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return self();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return self();
    }

    public String getName() {
        return name;
    }

    public Collection<ArgumentBuilder<S, ?>> getChildren() {
        return children.values();
    }

    public Command<S> getCommand() {
        return command;
    }

    public SuggestionProvider<S> getSuggestionsProvider() {
        return provider;
    }

    public boolean canUse(S source) {
        return requirement == null || requirement.test(source);
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }
}
