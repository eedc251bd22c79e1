// Stand-in for FancyModLoader (not served): the description of a loaded mod.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();
}
