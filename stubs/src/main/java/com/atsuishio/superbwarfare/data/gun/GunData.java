// Stand-in for Superb Warfare (not served): a gun (of a player or of a vehicle's seat), computed into its data.
package com.atsuishio.superbwarfare.data.gun;

public class GunData {
    private final DefaultGunData data;

    public GunData(DefaultGunData data) { this.data = data; }

    public DefaultGunData compute() { return data; }
}
