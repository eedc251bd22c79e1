// Stand-in for Superb Warfare (not served): a vehicle's data as computed from its data file.
package com.atsuishio.superbwarfare.data.vehicle;

public class DefaultVehicleData {
    public enum VehicleType { LAND, HELICOPTER, AIRPLANE, WATER, DEFENSE, CIVILIAN }

    private VehicleType type = VehicleType.LAND;
    private int maxEnergy = 0;

    public VehicleType getType() { return type; }
    public DefaultVehicleData setType(VehicleType t) { type = t; return this; }
    public int getMaxEnergy() { return maxEnergy; }
    public DefaultVehicleData setMaxEnergy(int e) { maxEnergy = e; return this; }
}
