package fr.beltavan.guerre.mixin;

/** Accès à la map {@code wars} de la Diplomacy. */
@org.spongepowered.asm.mixin.Mixin(value = fr.beltavan.territoires.nation.Diplomacy.class, remap = false)
public interface DiplomacyWarsAccessor {
    /**
     * Mixin generates this getter for the field named wars. Renaming that field breaks loading.
     */
    @org.spongepowered.asm.mixin.gen.Accessor("wars")
    java.util.Map<String, fr.beltavan.territoires.nation.Diplomacy.War> paxguerre$wars();
}
