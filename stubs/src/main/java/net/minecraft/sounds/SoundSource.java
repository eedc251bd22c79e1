// Stand-in for Minecraft (not served): the channel a sound plays on.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE;

    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
