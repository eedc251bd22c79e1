// Stand-in for Mojang Blaze3D (not served): key codes (GLFW's values) and the kinds of input.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int KEY_A = 65, KEY_D = 68, KEY_S = 83, KEY_W = 87, KEY_N = 78,
            KEY_EQUALS = 61, KEY_MINUS = 45, KEY_NUMPADADD = 334, KEY_NUMPADSUBTRACT = 333,
            KEY_RIGHT = 262, KEY_LEFT = 263, KEY_DOWN = 264, KEY_UP = 265,
            KEY_ESCAPE = 256, KEY_RETURN = 257, KEY_TAB = 258, KEY_BACKSPACE = 259, KEY_DELETE = 261,
            KEY_LSHIFT = 340, KEY_RSHIFT = 344, KEY_LCONTROL = 341, KEY_RCONTROL = 345, UNKNOWN_KEY = -1;

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        /**
         * Unlike Minecraft, which caches one Key per code, each call here builds a new one.
         */
        public Key getOrCreate(int value) { return new Key(this, value); }
    }

    public record Key(Type type, int value) {
        public Type getType() { return type; }
        public int getValue() { return value; }
    }

    public static final Key UNKNOWN = new Key(Type.KEYSYM, UNKNOWN_KEY);
}
