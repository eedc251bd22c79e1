package fr.beltavan.paxsbw.assembly;

import fr.beltavan.paxsbw.PaxSbwConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Contrôle d'une zone d'assemblage avant érection.
 *
 * Règles :
 *   1. Tous les chunks doivent être chargés.
 *   2. La zone ne peut chevaucher aucune autre zone.
 *   3. À l'intérieur de la boîte :
 *      - air et blocs remplaçables sans fluide (végétation…) sont acceptés ;
 *      - eau sans collision ACCEPTÉE si la flottaison est autorisée ;
 *      - TOUT autre bloc refuse.
 *   4. Sous la boîte (si l'option de sol solide est active et que la colonne
 *      n'a pas d'eau) : de l'eau tient lieu de socle si la flottaison est
 *      autorisée, sinon la face haute doit être pleine.
 *
 * showOutline montre le contour de la zone au joueur.
 */
public final class ZoneChecker {

    /**
     * key is a translation key; args fill its placeholders, such as the block name and the "x y z"
     * text.
     */
    public record Problem(String key, Object... args) {
    }

    /** "x y z" du bloc fautif, affiché au joueur. */
    private static String at(int x, int y, int z) {
        return x + " " + y + " " + z;
    }

    /**
     * @param allowWater si l'eau traversée à la pose est tolérée (véhicules
     *     flottants).
     * @return le premier problème trouvé, ou null si la zone convient.
     */
    public static Problem check(ServerLevel level, BoundingBox zone, SiteData data, boolean allowWater) {
        // Only x and z are checked, since a chunk covers the full height.
        if (!level.hasChunksAt(zone.minX(), zone.minZ(), zone.maxX(), zone.maxZ())) {
            return new Problem("paxsbw.zone.not_loaded");
        }
        // Overlap is tested before the block scan, so an overlapping zone fails without reading
        // any block.
        if (data.overlapsAnyZone(zone)) {
            return new Problem("paxsbw.zone.overlap");
        }

        boolean requireFloor = PaxSbwConfig.REQUIRE_SOLID_FLOOR.get();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = zone.minX(); x <= zone.maxX(); x++) {
            for (int z = zone.minZ(); z <= zone.maxZ(); z++) {
                boolean columnHasWater = false;
                for (int y = zone.minY(); y <= zone.maxY(); y++) {
                    p.set(x, y, z);
                    BlockState s = level.getBlockState(p);
                    if (s.isAir()) {
                        continue;
                    }
                    // Only water with no collision shape passes. Water sharing a block with a
                    // collision shape is refused.
                    if (allowWater && s.getFluidState().is(FluidTags.WATER)
                            && s.getCollisionShape(level, p).isEmpty()) {
                        columnHasWater = true;
                        continue;
                    }
                    // Replaceable blocks that hold a fluid fall through to the checks below.
                    if (s.canBeReplaced() && s.getFluidState().isEmpty()) {
                        continue; // végétation, fleurs : nettoyés par clearSoftBlocks
                    }
                    // Reached for any water not accepted above, including all water when
                    // allowWater is false.
                    if (s.getFluidState().is(FluidTags.WATER)) {
                        return new Problem("paxsbw.zone.water", at(x, y, z));
                    }
                    return new Problem("paxsbw.zone.block", s.getBlock().getName(), at(x, y, z));
                }
                // A column with accepted water needs no floor, because the vehicle floats there.
                if (requireFloor && !columnHasWater) {
                    p.set(x, zone.minY() - 1, z);
                    BlockState below = level.getBlockState(p);
                    boolean waterFloor = allowWater && below.getFluidState().is(FluidTags.WATER);
                    // The floor is the block just under minY. Its top face must be sturdy unless
                    // it is water and allowWater is set.
                    if (!waterFloor && !below.isFaceSturdy(level, p, Direction.UP)) {
                        return new Problem("paxsbw.zone.floor", at(x, zone.minY() - 1, z));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Casse sans drops les blocs remplaçables sans fluide de la zone
     * (végétation, fleurs…). L'eau n'est pas touchée.
     */
    public static void clearSoftBlocks(ServerLevel level, BoundingBox zone) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = zone.minX(); x <= zone.maxX(); x++) {
            for (int z = zone.minZ(); z <= zone.maxZ(); z++) {
                for (int y = zone.minY(); y <= zone.maxY(); y++) {
                    p.set(x, y, z);
                    BlockState s = level.getBlockState(p);
                    // Same test that check() accepts, so after a passing check every block removed
                    // here was allowed in the zone. Fluids stay.
                    if (!s.isAir() && s.canBeReplaced() && s.getFluidState().isEmpty()) {
                        level.destroyBlock(p, false);
                    }
                }
            }
        }
    }

    /**
     * Contour de la boîte (base et arêtes verticales) en particules,
     * envoyées au seul joueur.
     */
    public static void showOutline(ServerLevel level, ServerPlayer player, BoundingBox zone) {
        // y0 is raised by 0.05 so the dots sit just above the floor face instead of inside it.
        double x0 = zone.minX(), y0 = zone.minY() + 0.05, z0 = zone.minZ();
        // BoundingBox max is an inclusive block coordinate; +1 moves it to the far face. A zone
        // from x = 0 to 2 is drawn from 0 to 3, 7 dots at a step of 0.5.
        double x1 = zone.maxX() + 1, y1 = zone.maxY() + 1, z1 = zone.maxZ() + 1;
        for (double x = x0; x <= x1; x += 0.5) {
            dot(level, player, x, y0, z0);
            dot(level, player, x, y0, z1);
        }
        for (double z = z0; z <= z1; z += 0.5) {
            dot(level, player, x0, y0, z);
            dot(level, player, x1, y0, z);
        }
        // Only the base and the four vertical edges are drawn; the top rectangle is not.
        for (double y = y0; y <= y1; y += 0.5) {
            dot(level, player, x0, y, z0);
            dot(level, player, x1, y, z0);
            dot(level, player, x0, y, z1);
            dot(level, player, x1, y, z1);
        }
    }

    private static void dot(ServerLevel level, ServerPlayer player, double x, double y, double z) {
        // Particule de bâton de l'End, envoyée en « long distance » : visible
        // au-delà de la distance d'affichage habituelle des particules.
        level.sendParticles(player, ParticleTypes.END_ROD, true, x, y, z, 1, 0, 0, 0, 0);
    }

    private ZoneChecker() {
    }
}
