// Stand-in for Superb Warfare (not served): what a gun's shot consumes (an item id, or "@..." for other stores).
package com.atsuishio.superbwarfare.data.gun;

public class AmmoConsumer {
    private final String ammo;

    public AmmoConsumer(String ammo) { this.ammo = ammo; }

    public String getAmmo() { return ammo; }
}
