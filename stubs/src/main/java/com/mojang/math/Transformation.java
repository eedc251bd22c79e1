// Stand-in for Mojang's math (not served): translation, left rotation, scale and right rotation (null: none).
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Keeps only the four parts: unlike the game's class, it builds no matrix and offers no getters or
 * composition.
 */
public final class Transformation {

    private final Vector3f translation, scale;
    private final Quaternionf leftRotation, rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = translation == null ? new Vector3f() : new Vector3f(translation);
        this.leftRotation = leftRotation == null ? new Quaternionf() : new Quaternionf(leftRotation);
        this.scale = scale == null ? new Vector3f(1, 1, 1) : new Vector3f(scale);
        this.rightRotation = rightRotation == null ? new Quaternionf() : new Quaternionf(rightRotation);
    }

    public static Transformation identity() { return new Transformation(null, null, null, null); }


}
