// Stand-in for Mojang Brigadier (not served): Suggestion, one completion offered from a place in the line.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }


    /**
     * Gives only the text, unlike Brigadier, whose toString also lists the range and tooltip.
     */
    @Override public String toString() { return text; }
}
