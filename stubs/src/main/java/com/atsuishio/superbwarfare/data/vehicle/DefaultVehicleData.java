// Stand-in for Superb Warfare (not served): a vehicle's data as computed from its data file (sbw/vehicles/*.json).
package com.atsuishio.superbwarfare.data.vehicle;

import com.google.gson.annotations.SerializedName;
import java.util.Map;

public class DefaultVehicleData {
    public enum VehicleType { CAR, TANK, APC, AA, ARTILLERY, HELICOPTER, AIRPLANE, AIRSHIP }

    @SerializedName("Type")
    private VehicleType type;
    @SerializedName("MaxHealth")
    private float maxHealth;
    @SerializedName("MaxEnergy")
    private int maxEnergy;
    /** Its weapons, each by name with the ammo (an item id) it fires. */
    @SerializedName("Weapons")
    private Map<String, String> weapons = Map.of();

    public VehicleType getType() { return type; }
    public float getMaxHealth() { return maxHealth; }
    public int getMaxEnergy() { return maxEnergy; }
    public Map<String, String> getWeapons() { return weapons; }
}
