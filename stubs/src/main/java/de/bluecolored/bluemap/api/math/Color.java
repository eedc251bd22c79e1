// Stand-in for BlueMap API (not served): an RGB colour with its opacity.
package de.bluecolored.bluemap.api.math;

public record Color(int r, int g, int b, float alpha) {
    public Color(int rgb, float alpha) { this((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha); }
}
