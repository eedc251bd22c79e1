// Stand-in for NeoForge (not served): where a key mapping is active.
package net.neoforged.neoforge.client.settings;

/**
 * This stub lacks NeoForge's conflicts check.
 */
public interface IKeyConflictContext {
    boolean isActive();
}
