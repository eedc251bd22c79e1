/*
 * Keeps the state of a placed flag block: which nation owns it, which flag key the player picked,
 * its size index, and the key and colour sent to clients for rendering. The server re-resolves the
 * shown key and colour from NationData in refresh(), which runs whenever apply, setNation or
 * handle change the owner, choice or size, and also every hundred ticks. refresh writes the result
 * into the block entity and pushes a block update, so the client sees it through getUpdateTag and
 * the saved fields. pickUp and handle allow only members of the owning nation, or players at
 * permission level 2, to act.
 */
package fr.beltavan.territoires.registry;

import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Msg;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** État d'un drapeau posé : la nation possesseuse, le drapeau choisi, la taille. */
public class FlagBlockEntity extends BlockEntity {
    public static final String[] SIZES = {"Petit", "Moyen", "Grand"};

    private UUID nation;       // null = drapeau orphelin
    private String chosen = ""; // custom choisi, sinon le drapeau de la nation
    private int size = 1;
    private String shown = ""; // clé affichée (rendu client)
    private int color = 0x808080;

    private int ticks;

    public FlagBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistry.FLAG_BE.get(), pos, state);
        // The tick counter starts from the low six bits of the packed position. Each flag
        // therefore reaches its hundredth tick at a different moment, and the periodic refreshes
        // of many flags don't all fall on one tick.
        this.ticks = (int) (pos.asLong() & 63);
    }

    public String shown() { return shown; }
    public String chosen() { return chosen; }
    public int size() { return size; }
    public int color() { return color; }
    public boolean hasNation() { return nation != null; }

    /** Largeur / hauteur en blocs. */
    public float width() { return new float[]{1.5f, 3f, 4.5f}[size]; }
    /**
     * The height keeps a 3:2 ratio with the width. For size 1, width() returns 3 and the height is
     * 3 × 2 / 3 = 2.
     */
    public float height() { return width() * 2f / 3f; }

    /** Lie le drapeau à une nation, avec le drapeau choisi et la taille. */
    void apply(UUID nationId, String key, int sz) {
        nation = nationId;
        chosen = key == null ? "" : key;
        // The size is clamped to 0..2 because width() uses it directly as an index into a
        // three-element array.
        size = Math.max(0, Math.min(2, sz));
        refresh(true);
    }

    /** Ramassage : rend un étendard au bon drapeau + taille (si membre ou op). */
    void pickUp(ServerPlayer sp) {
        // Operators skip the membership check. If the stored nation id no longer resolves, the
        // block can be picked up by anyone.
        if (nation != null && !sp.hasPermissions(2)) {
            Nation n = NationData.get(sp.getServer()).byId(nation);
            if (n != null && !n.isMember(sp.getUUID())) {
                sp.sendSystemMessage(Msg.error(
                        "Cet étendard appartient à " + n.officialName() + "."));
                return;
            }
        }
        // The item is built from chosen, size and shown before the block is removed, so it carries
        // the flag as it was displayed.
        ItemStack st = StandardItem.make(chosen, size, shown);
        level.removeBlock(worldPosition, false);
        // When the inventory has no room, the standard drops at the player's feet.
        if (!sp.getInventory().add(st)) sp.drop(st, false);
    }

    /** Passe le drapeau sous la bannière d'une autre nation. */
    void setNation(UUID id) {
        nation = id;
        refresh(true);
    }

    static void serverTick(Level level, BlockPos pos, BlockState state, FlagBlockEntity be) {
        // The refresh here is not forced, so a packet is sent only if the nation's flag key or
        // colour has changed since the last refresh.
        if (++be.ticks % 100 == 0) be.refresh(false); // suit un éventuel changement de couleurs
    }

    private void refresh(boolean force) {
        // This runs only on a server level, because NationData is reached through the server.
        if (level == null || level.isClientSide || level.getServer() == null) return;
        Nation n = nation == null ? null
                : NationData.get(level.getServer()).byId(nation);
        // A non-empty chosen key wins; otherwise the nation's own flag is used; an orphan flag or
        // an unknown nation gives "".
        String s = !chosen.isEmpty() ? chosen : n != null ? n.flagKey() : "";
        int c = n != null ? n.color() : 0x808080;
        // A forced refresh always marks the block dirty and resends it, even when nothing changed,
        // so size and choice edits reach clients.
        if (force || !s.equals(shown) || c != color) {
            shown = s;
            color = c;
            setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /** Action du panneau d'édition : change le drapeau choisi et la taille. */
    public static void handle(ServerPlayer sp, String action, String arg) {
        // The -1 limit keeps trailing empty fields. For example, "123|flag_a|2" gives position
        // 123, key flag_a and size 2, and "123||1" still yields three parts with an empty key.
        String[] parts = arg.split("\\|", -1); // pos|key|size
        if (!action.equals("flag_set") || parts.length < 3) return;
        BlockPos pos;
        int sz;
        try {
            pos = BlockPos.of(Long.parseLong(parts[0]));
            sz = Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            return;
        }
        String key = parts[1];
        // The key must be lowercase letters, digits or underscores, at most 64 characters, and may
        // be empty to fall back to the nation flag. A squared distance over 100 means the player
        // is more than 10 blocks away.
        if (!key.matches("[a-z0-9_]{0,64}") || sz < 0 || sz > 2
                || sp.blockPosition().distSqr(pos) > 100) return;
        if (!(sp.level().getBlockEntity(pos) instanceof FlagBlockEntity be)) return;
        // Garde : seule la nation possesseuse (ou un op) l'édite.
        if (be.nation != null && !sp.hasPermissions(2)) {
            Nation n = NationData.get(sp.getServer()).byId(be.nation);
            if (n != null && !n.isMember(sp.getUUID())) {
                sp.sendSystemMessage(Msg.error(
                        "Ce drapeau appartient à " + n.officialName() + "."));
                return;
            }
        }
        // This runs after the guard, so an orphan flag goes to the editor's nation; a player
        // without a nation leaves it orphaned.
        if (be.nation == null) {
            Nation mine = NationData.get(sp.getServer()).ofPlayer(sp.getUUID());
            if (mine != null) be.nation = mine.id; // drapeau orphelin : il revient à la nation du joueur
        }
        be.chosen = key;
        be.size = sz;
        be.refresh(true);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        // The nation tag is written only when an owner exists; loadAdditional reads its absence
        // back as null.
        if (nation != null) tag.putUUID("nation", nation);
        tag.putString("chosen", chosen);
        tag.putInt("size", size);
        tag.putString("shown", shown);
        tag.putInt("color", color);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        nation = tag.hasUUID("nation") ? tag.getUUID("nation") : null;
        chosen = tag.getString("chosen");
        // Older or partial tags without a size default to 1, and the value is clamped so width()
        // cannot index out of range.
        size = Math.max(0, Math.min(2, tag.contains("size") ? tag.getInt("size") : 1));
        shown = tag.getString("shown");
        color = tag.contains("color") ? tag.getInt("color") : 0x808080;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        CompoundTag t = new CompoundTag();
        // The update tag carries the full saved state, including shown and color, so the client
        // renderer gets the resolved key and colour.
        saveAdditional(t, reg);
        return t;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
