// Stand-in for Minecraft (not served): a player's hunger.
package net.minecraft.world.food;

/**
 * Exhaustion here only builds up, to at most 40; unlike Minecraft, nothing turns it into lost
 * saturation or food.
 */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5f, exhaustionLevel;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int f) { foodLevel = Math.max(0, Math.min(20, f)); }
    public void eat(int nutrition, float saturation) { setFoodLevel(foodLevel + nutrition); saturationLevel = Math.min(saturationLevel + saturation, foodLevel); }
    public void addExhaustion(float e) { exhaustionLevel = Math.min(exhaustionLevel + e, 40f); }
}
