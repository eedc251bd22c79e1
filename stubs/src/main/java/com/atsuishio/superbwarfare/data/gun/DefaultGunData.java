// Stand-in for Superb Warfare (not served): a gun's data as computed from its data file.
package com.atsuishio.superbwarfare.data.gun;

import java.util.ArrayList;
import java.util.List;
import com.atsuishio.superbwarfare.data.StringToObject;

public class DefaultGunData {
    private final List<StringToObject<AmmoConsumer>> ammoConsumers = new ArrayList<>();

    public List<StringToObject<AmmoConsumer>> getAmmoConsumers() { return ammoConsumers; }
}
