// Stand-in for Superb Warfare (not served): a vehicle's data as computed from its data file (sbw/vehicles/*.json).
package com.atsuishio.superbwarfare.data.vehicle;

import com.google.gson.annotations.SerializedName;

public class DefaultVehicleData {
    public enum VehicleType { CAR, TANK, APC, AA, ARTILLERY, HELICOPTER, AIRPLANE, AIRSHIP }

    @SerializedName("Type")
    private VehicleType type;
    @SerializedName("MaxHealth")
    private float maxHealth;
    @SerializedName("MaxEnergy")
    private int maxEnergy;

    public VehicleType getType() { return type; }
    public float getMaxHealth() { return maxHealth; }
    public int getMaxEnergy() { return maxEnergy; }
}
