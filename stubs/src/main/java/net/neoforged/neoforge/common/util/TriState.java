// Stand-in for NeoForge (not served): yes, no, or let the game decide.
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE, DEFAULT, FALSE
}
