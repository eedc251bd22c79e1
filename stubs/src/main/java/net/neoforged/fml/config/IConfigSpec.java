// Stand-in for FancyModLoader (not served): the description of a config file, loaded from TOML.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

public interface IConfigSpec {
    /** Takes the values of a file read (night-config); what the file lacks keeps its default. */
    void load(UnmodifiableConfig config);

    /** Told the config it belongs to (its file is where {@code save()} writes). */
    default void acceptConfig(ModConfig config) { }
}
