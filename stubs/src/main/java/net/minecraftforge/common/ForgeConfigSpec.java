// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec, holding only the members this mod calls.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ForgeConfigSpec {
    /** Every value of this spec, by its dotted path. */
    public final Map<String, ConfigValue<?>> values;

    private ForgeConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = values;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private String comment;

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            // Popping more than was pushed throws IndexOutOfBoundsException here, where Forge
            // throws IllegalArgumentException.
            path.remove(path.size() - 1);
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            BooleanValue value = new BooleanValue(defaultValue, comment);
            comment = null;
            values.put(String.join(".", full), value);
            return value;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(new LinkedHashMap<>(values));
        }
    }

    public static class ConfigValue<T> {
        private final T defaultValue;
        private final String comment;
        private T value;

        ConfigValue(T defaultValue, String comment) {
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        /** The value set, or the default when none was. */
        public T get() {
            // Gives the default until set is called, where Forge reads the loaded config file
            // instead.
            return value != null ? value : defaultValue;
        }

        public void set(T value) {
            this.value = value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Boolean defaultValue, String comment) {
            super(defaultValue, comment);
        }
    }
}
