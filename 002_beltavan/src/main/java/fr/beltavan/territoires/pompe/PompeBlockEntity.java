package fr.beltavan.territoires.pompe;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * Entité de la pompe : une cuve qui n'accepte que les carburants reconnus, et le porteur du
 * pistolet quand il est décroché.
 */
public class PompeBlockEntity extends BlockEntity {
    /**
     * Only fluids for which carburantDe returns non-null are accepted. The capacity comes from the
     * configuration when the entity is created.
     */
    public final FluidTank cuve = new FluidTank(PompesCarburant.capacite,
            stack -> PompesCarburant.carburantDe(stack.getFluid()) != null) {
        @Override
        protected void onContentsChanged() {
            // Marks the entity for saving on every fill or drain.
            setChanged();
            // level is null before the entity is attached to a world. The neighbour update makes
            // comparators re-read getAnalogOutputSignal.
            if (level != null) {
                level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
            }
        }
    };
    /**
     * Null while the gun hangs on the pump. Package-private so the pump logic in this package can
     * set it directly.
     */
    UUID porteur;

    public PompeBlockEntity(BlockPos position, BlockState etat) {
        super(PompesCarburant.TYPE, position, etat);
    }

    @Override
    protected void saveAdditional(CompoundTag donnees, HolderLookup.Provider registres) {
        super.saveAdditional(donnees, registres);
        donnees.put("Cuve", cuve.writeToNBT(registres, new CompoundTag()));
        // No tag is written when the gun is hung; on load, a missing tag gives null again.
        if (porteur != null) {
            donnees.putUUID("Porteur", porteur);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag donnees, HolderLookup.Provider registres) {
        super.loadAdditional(donnees, registres);
        // Capacité reprise de la configuration avant lecture du contenu.
        cuve.setCapacity(PompesCarburant.capacite);
        cuve.readFromNBT(registres, donnees.getCompound("Cuve"));
        porteur = donnees.hasUUID("Porteur") ? donnees.getUUID("Porteur") : null;
    }

    // --- synchronisation client -----------------------------------------------------------------

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registres) {
        // The full save data, tank and holder included, is what clients receive.
        return saveWithoutMetadata(registres);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // Suivi des pompes chargées côté client.
    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && level.isClientSide()) {
            // Only client-side instances are tracked; server entities never enter the set.
            CLIENT.add(this);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Removal runs on both sides; removing an entity that was never added changes nothing.
        CLIENT.remove(this);
    }

    /** Les pompes chargées côté client, tenues par références faibles. */
    public static final Set<PompeBlockEntity> CLIENT =
            Collections.newSetFromMap(new WeakHashMap<>());

    /** Le porteur du pistolet, ou null s'il n'est pas décroché. */
    public UUID porteur() {
        return porteur;
    }

    /** Marque l'entité modifiée et diffuse son état aux clients. */
    void synchroniser() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            // Old and new states are identical; the call only makes the server resend this
            // entity's data through getUpdatePacket.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Toutes les 10 ticks, vérifie que le porteur est présent, vivant, à portée du tuyau et
     * tient encore le pistolet ; sinon le pistolet est raccroché.
     */
    static void tick(Level niveau, BlockPos position, BlockState etat, PompeBlockEntity pompe) {
        if (pompe.porteur == null) {
            // A gun that is unhooked without a holder is rehung, checked every 20 ticks.
            if (!etat.getValue(PompeBlock.PISTOLET) && niveau.getGameTime() % 20 == 0) {
                // Pistolet décroché sans porteur : on le raccroche.
                PompesCarburant.raccrocher(pompe, null, null);
            }
            return;
        }
        // Holder checks run every 10 ticks only.
        if (niveau.getGameTime() % 10 != 0) {
            return;
        }
        // With no server, the player counts as absent and the gun is rehung.
        ServerPlayer joueur = niveau.getServer() == null ? null
                : niveau.getServer().getPlayerList().getPlayer(pompe.porteur);
        // A holder who is offline, in another dimension, or dead gets the gun rehung silently.
        if (joueur == null || joueur.level() != niveau || !joueur.isAlive()) {
            PompesCarburant.raccrocher(pompe, joueur, null);
        } else if (joueur.distanceToSqr(position.getX() + 0.5, position.getY() + 0.5, position.getZ() + 0.5)
                > (double) PompesCarburant.tuyau * PompesCarburant.tuyau) {
            // The squared distance is measured from the block centre. With a tuyau of 8, beyond 8
            // blocks (distance² > 64) the gun returns with this message.
            PompesCarburant.raccrocher(pompe, joueur, "Le tuyau est trop court : le pistolet est revenu à la pompe.");
        } else if (!PompesCarburant.tient(joueur, position)) {
            // The holder no longer holds this pump's gun.
            PompesCarburant.raccrocher(pompe, joueur, null);
        }
    }
}
