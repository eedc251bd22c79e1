// Stand-in for NeoForge (not served): the physical side.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() { return this == CLIENT; }

}
