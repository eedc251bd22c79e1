// Stand-in for Minecraft (not served): an animal that breeds.
package net.minecraft.world.entity.animal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;

import java.util.UUID;

public abstract class Animal extends AgeableMob {
    private int inLove;
    private UUID loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    public void resetLove() { inLove = 0; }

    /** Fed by a player: in love for 30 s, and that player is the cause of a birth. */
    public void setInLove(Player player) {
        inLove = 600;
        if (player != null) loveCause = player.getUUID();
    }

    public ServerPlayer getLoveCause() {
        return loveCause == null || getServer() == null ? null : getServer().getPlayerList().getPlayer(loveCause);
    }

    /** A young one of the same kind. */
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return getType().create(level) instanceof AgeableMob child ? child : null;
    }

    /** Two animals in love breed: NeoForge's event may cancel the birth; the young one joins the level beside this one. */
    public void spawnChildFromBreeding(ServerLevel level, Animal partner) {
        AgeableMob child = getBreedOffspring(level, partner);
        BabyEntitySpawnEvent e = NeoForge.EVENT_BUS.post(new BabyEntitySpawnEvent(this, partner, child, getLoveCause()));
        resetLove();
        partner.resetLove();
        // The event's replacement child is ignored, and parents get no breeding cooldown or XP,
        // unlike NeoForge.
        if (e.isCanceled() || child == null) return;
        child.setBaby(true);
        child.moveTo(getX(), getY(), getZ(), 0f, 0f);
        level.addFreshEntity(child);
    }
}
