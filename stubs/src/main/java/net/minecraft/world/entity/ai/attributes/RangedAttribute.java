// Stand-in for Minecraft (not served): an attribute whose value is kept between bounds.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double minValue, maxValue;

    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
        super(descriptionId, defaultValue);
        // No check that min ≤ default ≤ max, where Minecraft throws.
        this.minValue = min;
        this.maxValue = max;
    }

    public double sanitizeValue(double v) { return Double.isNaN(v) ? minValue : Math.max(minValue, Math.min(maxValue, v)); }
}
