// Stand-in for NeoForge 21.1 (on the real NeoForge event bus): a config of typed values with defaults; here the values always start from their defaults (no config file).
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class ModConfigSpec
{
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(final List<ConfigValue<?>> values)
    {
        this.values = List.copyOf(values);
    }

    /** Called by the loader when the config is registered. */
    public void loadDefaults()
    {
        values.forEach(ConfigValue::loadDefault);
    }

    public static class Builder
    {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder push(final String section)
        {
            path.add(section);
            return this;
        }

        public Builder pop()
        {
            path.remove(path.size() - 1);
            return this;
        }

        public Builder comment(final String comment)
        {
            // The comment text is dropped here, unlike NeoForge, which attaches it to the next
            // value defined.
            return this;
        }

        public BooleanValue define(final String name, final boolean defaultValue)
        {
            return add(new BooleanValue(qualify(name), defaultValue));
        }

        public <T> ConfigValue<T> define(final String name, final T defaultValue)
        {
            return add(new ConfigValue<>(qualify(name), defaultValue));
        }

        public IntValue defineInRange(final String name, final int defaultValue, final int min, final int max)
        {
            // min and max are ignored here, so nothing is checked against the range, unlike
            // NeoForge, which validates the value against it.
            return add(new IntValue(qualify(name), defaultValue));
        }

        public ModConfigSpec build()
        {
            return new ModConfigSpec(values);
        }

        private String qualify(final String name)
        {
            return path.isEmpty() ? name : String.join(".", path) + "." + name;
        }

        private <V extends ConfigValue<?>> V add(final V value)
        {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T>
    {
        private final String path;
        private final T defaultValue;
        private T value;
        private boolean loaded;

        ConfigValue(final String path, final T defaultValue)
        {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        /** Throws until the config is loaded, as NeoForge does. */
        @Override
        public T get()
        {
            if (!loaded)
            {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            }
            return value;
        }

        public void set(final T value)
        {
            this.value = value;
        }

        private void loadDefault()
        {
            this.value = defaultValue;
            this.loaded = true;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean>
    {
        BooleanValue(final String path, final boolean defaultValue)
        {
            super(path, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer>
    {
        IntValue(final String path, final int defaultValue)
        {
            super(path, defaultValue);
        }
    }
}
