// Stand-in for Mojang Brigadier (not served): Message, a text that command errors and tooltips carry.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
