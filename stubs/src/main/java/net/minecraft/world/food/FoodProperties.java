// Stand-in for Minecraft (not served): what eating an item gives.
package net.minecraft.world.food;

/**
 * Food from this builder can never be always edible and always takes 1.6 seconds to eat.
 */
public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds) {

    public static class Builder {
        private int nutrition;
        private float saturationModifier;

        public Builder nutrition(int n) { nutrition = n; return this; }
        public Builder saturationModifier(float s) { saturationModifier = s; return this; }
        public FoodProperties build() { return new FoodProperties(nutrition, nutrition * saturationModifier * 2f, false, 1.6f); }
    }
}
