package fr.beltavan.territoires.nation;

import fr.beltavan.territoires.registry.MachineBlock;
import fr.beltavan.territoires.registry.MachineBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;

/**
 * Inventaire partagé d'un entrepôt.
 *
 * <p>Chaque modification exécute le rappel installé et marque le bloc de l'entrepôt
 * comme modifié.
 */
public class WarehouseContainer extends SimpleContainer {
    /**
     * 54 slots is 6 rows of 9.
     */
    public static final int SIZE = 54;

    /**
     * Packed BlockPos; stillValid decodes it with BlockPos.of.
     */
    private final long pos;
    private Runnable onChange = () -> {};

    public WarehouseContainer(long pos) {
        super(SIZE);
        this.pos = pos;
    }

    /** Installe le rappel exécuté à chaque modification ({@code null} : aucun). */
    public void onChange(Runnable action) {
        // Null becomes a no-op so that setChanged can run the callback without a null check.
        onChange = action == null ? () -> {} : action;
    }

    @Override
    public void setChanged() {
        super.setChanged();
        // The callback runs before the block is marked dirty, and it runs on every change.
        onChange.run();
        MachineBlockEntity.markDirty(pos);
    }

    /** Valide tant que le joueur est à moins de 8 blocs et que le bloc est encore une machine. */
    @Override
    public boolean stillValid(Player player) {
        BlockPos p = BlockPos.of(pos);
        // 64.0 is 8 blocks squared, measured to the block's centre (+0.5 on each axis).
        return player.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) <= 64.0
                && player.level().getBlockState(p).getBlock() instanceof MachineBlock;
    }

    /** Nombre de cases occupées. */
    public int usedSlots() {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            if (!getItem(i).isEmpty()) n++;
        }
        return n;
    }
}
