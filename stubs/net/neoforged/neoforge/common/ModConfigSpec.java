// Stand-in for NeoForge's ModConfigSpec, written for this mod's calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

public class ModConfigSpec {
    private final List<Value<?>> values;
    private final Map<List<String>, String> sectionComments;

    private ModConfigSpec(List<Value<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Map.copyOf(sectionComments);
    }

    /**
     * Returns a fresh config in spec order holding each valid value of read (the default for any
     * missing, mistyped or out of range one) with all comments, and binds the values to it.
     */
    public CommentedConfig correct(CommentedConfig read) {
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (Value<?> value : values) {
            out.set(value.path, value.bind(read.get(value.path)));
            if (value.comment != null) out.setComment(value.path, value.comment);
        }
        sectionComments.forEach(out::setComment);
        return out;
    }

    abstract static class Value<T> {
        final List<String> path;
        final T def;
        final String comment;
        private volatile T current;

        Value(List<String> path, T def, String comment) {
            this.path = path;
            this.def = def;
            this.comment = comment;
            current = def;
        }

        /**
         * Returns the default until a file is bound; NeoForge's get throws before its config has
         * loaded.
         */
        public T get() { return current; }

        abstract boolean valid(Object read);

        @SuppressWarnings("unchecked")
        T bind(Object read) { return current = valid(read) ? (T) read : def; }
    }

    public static final class BooleanValue extends Value<Boolean> {
        BooleanValue(List<String> path, boolean def, String comment) { super(path, def, comment); }

        boolean valid(Object read) { return read instanceof Boolean; }
    }

    public static final class IntValue extends Value<Integer> {
        private final int min, max;

        IntValue(List<String> path, int def, int min, int max, String comment) {
            super(path, def, (comment == null ? "" : comment + "\n") + " Range: " + min + " ~ " + max);
            this.min = min;
            this.max = max;
        }

        boolean valid(Object read) { return read instanceof Integer i && i >= min && i <= max; }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<Value<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) sectionComments.put(List.copyOf(path), take());
            return this;
        }

        public Builder pop() {
            path.removeLast();
            return this;
        }

        public BooleanValue define(String key, boolean def) { return add(new BooleanValue(at(key), def, take())); }

        public IntValue defineInRange(String key, int def, int min, int max) {
            return add(new IntValue(at(key), def, min, max, take()));
        }

        public ModConfigSpec build() { return new ModConfigSpec(values, sectionComments); }

        private List<String> at(String key) {
            List<String> p = new ArrayList<>(path);
            p.add(key);
            return List.copyOf(p);
        }

        private String take() {
            String c = comment;
            comment = null;
            return c;
        }

        private <V extends Value<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }
}
