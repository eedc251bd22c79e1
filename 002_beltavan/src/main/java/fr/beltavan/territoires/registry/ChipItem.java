package fr.beltavan.territoires.registry;

import net.minecraft.world.item.Item;

/** Puce gravée (T1 à T3) : sa durabilité est sa durée de vie en minutes de calcul. */
public class ChipItem extends Item {

    public final int tier;

    public ChipItem(int tier, Properties props) {
        super(props);
        this.tier = tier;
    }

    /** Durée de vie d'une puce neuve, en minutes ; tout tier autre que 1 ou 2 vaut le tier 3. */
    public static int lifetimeMinutes(int tier) {
        // For example, tier 0 or 4 also gets 960 minutes.
        return switch (tier) {
            case 1 -> 240;
            case 2 -> 480;
            default -> 960;
        };
    }
}
