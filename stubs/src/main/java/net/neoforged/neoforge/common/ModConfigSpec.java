// Stand-in for NeoForge (not served): a mod's config described by its builder. Each value is its default
// until the TOML file of the run folder's config/ is loaded (night-config); save() writes the values back.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec implements IConfigSpec {

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> comments;
    private ModConfig config;
    private Path file;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> comments) {
        this.values = values;
        this.comments = comments;
        for (ConfigValue<?> v : values) v.spec = this;
    }

    public boolean isLoaded() { return loaded; }

    @Override public void acceptConfig(ModConfig config) { this.config = config; }

    @Override
    public void load(UnmodifiableConfig read) {
        if (read instanceof FileConfig fc) file = fc.getNioPath();
        for (ConfigValue<?> v : values) v.read(read.get(v.path));
        loaded = true;
    }

    /** Writes every value, with its comment, to the config's TOML file. */
    void save() {
        Path target = file != null ? file : config != null ? config.getFullPath() : null;
        if (target == null) throw new IllegalStateException("Config not registered: nowhere to save it");
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> v : values) {
            Object o = v.get();
            out.set(v.path, o instanceof Enum<?> e ? e.name() : o);
        }
        comments.forEach((path, c) -> { if (out.contains(path)) out.setComment(path, c); });
        TomlFormat.instance().createWriter().write(out, target, WritingMode.REPLACE);
        file = target;
        loaded = true;
    }

    private static List<String> split(String path) { return Arrays.asList(path.split("\\.")); }

    public static class Builder {
        private final List<String> current = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> comments = new LinkedHashMap<>();
        private String comment;

        /** The comment of the next value or section. */
        public Builder comment(String... lines) {
            comment = " " + String.join("\n ", lines);
            return this;
        }

        public Builder push(String path) {
            current.addAll(split(path));
            takeComment(List.copyOf(current));
            return this;
        }

        public Builder pop() {
            if (current.isEmpty()) throw new IllegalArgumentException("Attempted to pop more than pushed");
            current.remove(current.size() - 1);
            return this;
        }

        private void takeComment(List<String> path) {
            if (comment != null) comments.put(path, comment);
            comment = null;
        }

        private <V extends ConfigValue<?>> V add(V v) {
            takeComment(v.path);
            values.add(v);
            return v;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(current);
            p.addAll(split(name));
            return List.copyOf(p);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, o -> o != null && defaultValue.getClass().isInstance(o));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(path(path), () -> defaultValue, validator));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path(path), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(path), defaultValue, min, max));
        }

        /** A list whose elements each pass the validator; elements that don't are dropped. */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(path(path), () -> defaultValue, o -> o instanceof List<?>) {
                @SuppressWarnings("unchecked")
                @Override protected List<? extends T> convert(Object raw) {
                    if (!(raw instanceof List<?> l)) return null;
                    List<T> ok = new ArrayList<>();
                    for (Object e : l) if (elementValidator.test(e)) ok.add((T) e);
                    return ok;
                }
            });
        }

        public ModConfigSpec build() {
            if (!current.isEmpty()) throw new IllegalStateException("Missing pop() for " + current);
            return new ModConfigSpec(List.copyOf(values), Map.copyOf(comments));
        }
    }

    /**
     * Before any file is loaded, get() in this stub returns the default, whereas NeoForge's
     * ConfigValue.get throws IllegalStateException until the config is loaded.
     */
    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        ModConfigSpec spec;
        private T value;
        private boolean present;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
        }

        public List<String> getPath() { return path; }

        /** The value of the file read (or set), else the default. */
        @Override public T get() { return present ? value : getDefault(); }

        public T getDefault() { return defaultSupplier.get(); }

        public void set(T v) {
            value = v;
            present = true;
        }

        /** Writes the whole config back to its file. */
        public void save() { spec.save(); }

        /** The file's value as this config value's type, or null when it is not a valid one. */
        @SuppressWarnings("unchecked")
        protected T convert(Object raw) { return validator.test(raw) ? (T) raw : null; }

        /**
         * An entry that is absent or invalid falls back to the default only in memory, and the
         * file is left unchanged, whereas NeoForge's loading corrects that entry and writes the
         * file back.
         */
        void read(Object raw) {
            value = raw == null ? null : convert(raw);
            present = value != null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean def) { super(path, () -> def, o -> o instanceof Boolean); }
    }

    /** Out-of-range numbers are brought back into the range. */
    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(List<String> path, int def, int min, int max) {
            super(path, () -> def, o -> o instanceof Number);
            this.min = min;
            this.max = max;
        }

        @Override protected Integer convert(Object raw) {
            return raw instanceof Number n ? (int) Math.max(min, Math.min(max, n.longValue())) : null;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min, max;

        DoubleValue(List<String> path, double def, double min, double max) {
            super(path, () -> def, o -> o instanceof Number);
            this.min = min;
            this.max = max;
        }

        @Override protected Double convert(Object raw) {
            return raw instanceof Number n ? Math.max(min, Math.min(max, n.doubleValue())) : null;
        }
    }
}
