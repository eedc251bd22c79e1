package fr.beltavan.territoires.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.beltavan.territoires.PaxTerritoires;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.BlockAndTintGetter;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Modèles de porte en données (.json) bakés en quads, partie par partie. La
 * texture est résolue au rendu via {@link #sprite(String)}, après le stitch de
 * l'atlas.
 */
public final class DoorModels {
    /**
     * Static helpers only; never instantiated.
     */
    private DoorModels() {}

    /** Une partie mobile : pivot + quads à plat (positions locales au pivot). */
    public record Part(String name, float px, float py, float pz,
                       int[] mat, float[] v /* quads*20 : 4 × (xyz + u + v) */) {
        public int quads() { return mat.length; }
    }

    public record Model(String[] mats, Map<String, Part> parts) {}

    /**
     * Keyed by model name. A failed load is cached too, so its empty model is returned until
     * clear().
     */
    private static final Map<String, Model> CACHE = new HashMap<>();

    public static Model get(String name) {
        return CACHE.computeIfAbsent(name, DoorModels::load);
    }

    public static void clear() { CACHE.clear(); }

    /**
     * Reads "mats" (material names), then "parts", each with "name", "pivot" [x, y, z] and a flat
     * "q" array of 21 numbers per quad: a material index, then 4 × (x, y, z, u, v).
     */
    private static Model load(String name) {
        ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(
                "paxterritoires", "models/door/" + name + ".json");
        Map<String, Part> parts = new HashMap<>();
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(rl)) {
            JsonObject o = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray ms = o.getAsJsonArray("mats");
            String[] mats = new String[ms.size()];
            for (int i = 0; i < mats.length; i++) mats[i] = ms.get(i).getAsString();
            for (JsonElement pe : o.getAsJsonArray("parts")) {
                JsonObject p = pe.getAsJsonObject();
                JsonArray piv = p.getAsJsonArray("pivot");
                JsonArray q = p.getAsJsonArray("q");
                // Integer division drops any trailing partial quad: 43 entries give 2 quads and
                // the last entry is ignored.
                int n = q.size() / 21;
                int[] mat = new int[n];
                float[] v = new float[n * 20];
                for (int i = 0; i < n; i++) {
                    // This index selects from "mats"; bake() looks it up without checking the
                    // range.
                    mat[i] = q.get(i * 21).getAsInt();
                    for (int k = 0; k < 20; k++) v[i * 20 + k] = q.get(i * 21 + 1 + k).getAsFloat();
                }
                // A part whose name repeats replaces the earlier one.
                parts.put(p.get("name").getAsString(), new Part(
                        p.get("name").getAsString(),
                        piv.get(0).getAsFloat(), piv.get(1).getAsFloat(), piv.get(2).getAsFloat(),
                        mat, v));
            }
            return new Model(mats, parts);
        } catch (Exception e) {
            PaxTerritoires.LOGGER.error("Modèle de porte illisible : {}", rl, e);
            // Parts read before the failure are kept, but mats is empty, so valid() never succeeds
            // for this model.
            return new Model(new String[0], parts);
        }
    }

    /** Sprite d'atlas d'un matériau — à appeler au rendu, après le stitch. */
    public static TextureAtlasSprite sprite(String mat) {
        // Looks up block/door/<mat> in the block atlas; the sprite object changes whenever the
        // atlas is rebuilt.
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(
                ResourceLocation.fromNamespaceAndPath("paxterritoires", "block/door/" + mat));
    }

    /** Repère d'une porte : local (x latéral, y profondeur, z hauteur), décalé de o,
     *  → monde x = x·rx + y·dx, z = x·rz + y·dz, hauteur = z. */
    public record Frame(float rx, float rz, float dx, float dz, float ox, float oy, float oz) {}

    /** Cache par partie des quads bakés en monde local : construits une fois, re‑émis
     *  chaque frame (seule la pose change). {@code relight} rééchantillonne la lumière. */
    public static final class Baked {
        float[] pos = new float[0];   // n×12 (4 sommets × xyz)
        float[] uv = new float[0];    // n×8
        float[] nrm = new float[0];   // n×3
        long[] cell = new long[0];    // bloc juste devant la surface
        long[] inner = new long[0];   // bloc juste derrière la surface
        int[] light = new int[0];     // n (packed block/sky, max des deux blocs)
        float[] ctr = new float[0];   // n×3, centre du quad
        float[] area = new float[0];  // n, norme du produit vectoriel des arêtes
        int n;
        /**
         * NaN equals nothing, so a fresh Baked fails valid() until begin() has run.
         */
        public float key = Float.NaN;
        public Object pose;           // orientation×type de la géométrie bakée
        public long litAt = -1L;
        public boolean lit;
        TextureAtlasSprite s0;

        /** Valide cette pose (angle + orientation monde) et le sprite. */
        public boolean valid(Model m, float key, Object pose) {
            // The sprite identity check forces a rebake after an atlas reload, because the baked
            // UVs depend on the sprite. A model without materials is never valid.
            return this.key == key && Objects.equals(this.pose, pose)
                    && m.mats().length > 0 && s0 == sprite(m.mats()[0]);
        }

        public void begin(Model m, float key, Object pose) {
            int total = 0;
            for (Part p : m.parts().values()) total += p.quads();
            // Arrays only grow. They are sized for every part of the model, although one Baked
            // holds a single part.
            if (pos.length < total * 12) {
                pos = new float[total * 12]; uv = new float[total * 8]; nrm = new float[total * 3];
                cell = new long[total]; inner = new long[total]; light = new int[total];
                ctr = new float[total * 3]; area = new float[total];
            }
            // Resets the fill count; bake() appends from index n.
            n = 0;
            this.key = key;
            this.pose = pose;
            // Forces relight() after a rebake, because light indices follow the new quad order.
            lit = false;
            s0 = m.mats().length > 0 ? sprite(m.mats()[0]) : null;
        }
    }

    /** Bake les quads de `part` dans `b` : rotation de `angle` autour de l'axe z local,
     *  décalage `move` en x, puis local→monde par `f`. Les blocs d'éclairage sont
     *  relatifs à `origin`. Les quads dégénérés (normale nulle) sont écartés. */
    public static void bake(Part part, String[] mats, Frame f, float move, float angle,
                            BlockPos origin, Baked b) {
        TextureAtlasSprite[] sp = new TextureAtlasSprite[mats.length];
        for (int i = 0; i < mats.length; i++) sp[i] = DoorModels.sprite(mats[i]);
        // Local axes: x is lateral, y is depth, z is height. The rotation turns x/y about z before
        // the frame is applied.
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        float[] gx = new float[4], gy = new float[4], gz = new float[4];
        float[] v = part.v();
        for (int q = 0; q < part.quads(); q++) {
            int base = q * 20;
            float cx = 0f, cy = 0f, cz = 0f;
            for (int k = 0; k < 4; k++) {
                float bx = v[base + k * 5], by = v[base + k * 5 + 1], bz = v[base + k * 5 + 2];
                float rx = bx * c - by * s, ry = bx * s + by * c;
                float X = rx + part.px() + move + f.ox(), Y = ry + part.py() + f.oy();
                gx[k] = X * f.rx() + Y * f.dx();
                gz[k] = X * f.rz() + Y * f.dz();
                // Local height z becomes world y, unrotated.
                gy[k] = bz + part.pz() + f.oz();
                cx += gx[k]; cy += gy[k]; cz += gz[k];
            }
            float ax = gx[1] - gx[0], ay = gy[1] - gy[0], az = gz[1] - gz[0];
            float bx = gx[3] - gx[0], by = gy[3] - gy[0], bz = gz[3] - gz[0];
            // A quad with a repeated vertex (a triangle) has a zero-length edge, so a different
            // edge is used and a normal can still be found.
            if (ax * ax + ay * ay + az * az < 1e-10) {
                ax = gx[2] - gx[1]; ay = gy[2] - gy[1]; az = gz[2] - gz[1];
            }
            if (bx * bx + by * by + bz * bz < 1e-10) {
                bx = gx[2] - gx[0]; by = gy[2] - gy[0]; bz = gz[2] - gz[0];
            }
            float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Skipped quads do not advance b.n, so the stored arrays stay packed and the indices
            // no longer match part quad numbers.
            if (len < 1e-9) continue;
            int qi = b.n;
            b.ctr[qi * 3] = cx / 4f; b.ctr[qi * 3 + 1] = cy / 4f; b.ctr[qi * 3 + 2] = cz / 4f;
            // The cross-product length before normalising is the parallelogram area of the two
            // edges; cullable() compares it with minArea.
            b.area[qi] = len;
            nx /= len; ny /= len; nz /= len;
            // Same value as qi; b.n is advanced only here.
            int i = b.n++;
            TextureAtlasSprite t = sp[part.mat()[q]];
            for (int k = 0; k < 4; k++) {
                b.pos[i * 12 + k * 3] = gx[k];
                b.pos[i * 12 + k * 3 + 1] = gy[k];
                b.pos[i * 12 + k * 3 + 2] = gz[k];
                b.uv[i * 8 + k * 2] = t.getU(v[base + k * 5 + 3]);
                // V is flipped: a file v of 0 maps to the sprite's V at 1.
                b.uv[i * 8 + k * 2 + 1] = t.getV(1f - v[base + k * 5 + 4]);
            }
            b.nrm[i * 3] = nx; b.nrm[i * 3 + 1] = ny; b.nrm[i * 3 + 2] = nz;
            // Centre du quad décalé le long de la normale : juste derrière (inner) et
            // devant (cell) la surface. +0.5 en x/z : l'origine locale est au centre du bloc.
            b.inner[i] = origin.offset((int) Math.floor(cx / 4f + 0.5f - nx * 0.05f),
                    (int) Math.floor(cy / 4f - ny * 0.05f + 0.01f),
                    (int) Math.floor(cz / 4f + 0.5f - nz * 0.05f)).asLong();
            // The +0.01 on y keeps a centre lying exactly on a block boundary, such as y = 1.0,
            // from rounding down into the block below.
            b.cell[i] = origin.offset((int) Math.floor(cx / 4f + 0.5f + nx * 0.45f),
                    (int) Math.floor(cy / 4f + ny * 0.45f + 0.01f),
                    (int) Math.floor(cz / 4f + 0.5f + nz * 0.45f)).asLong();
        }
    }

    /** Rééchantillonne la lumière des surfaces déjà bakées, puis marque le cache comme
     *  éclairé à `now`. Chaque bloc n'est échantillonné qu'une fois. */
    public static void relight(Baked b, BlockAndTintGetter level, long now) {
        // Shared by all quads, so each block position is sampled once per call.
        java.util.HashMap<Long, Integer> cache = new java.util.HashMap<>();
        net.minecraft.core.BlockPos.MutableBlockPos mp = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int i = 0; i < b.n; i++) {
            // Meilleure lumière (bloc et ciel séparément) entre le devant et l'arrière de la surface.
            int front = cache.computeIfAbsent(b.cell[i],
                    k -> LevelRenderer.getLightColor(level, mp.set((long) k)));
            int in = cache.computeIfAbsent(b.inner[i],
                    k -> LevelRenderer.getLightColor(level, mp.set((long) k)));
            // Block and sky light are maxed separately. For example, front (block 0, sky 15) and
            // inner (block 6, sky 0) give block 6, sky 15.
            b.light[i] = Math.max(front & 0xFFFF, in & 0xFFFF)
                    | (Math.max(front >>> 16, in >>> 16) << 16);
        }
        b.litAt = now;
        b.lit = true;
    }

    /** Émet les quads bakés via la pose courante, sans cull. Lumière fixe si
     *  {@code fixedLight >= 0}, sinon celle échantillonnée par quad. */
    public static void emit(Baked b, PoseStack.Pose pose, VertexConsumer vc, int fixedLight) {
        // −1 as minArea disables all culling.
        emit(b, pose, vc, fixedLight, -1f);
    }

    /** Quad ignorable : trop petit, ou face arrière vue depuis la caméra. */
    private static boolean cullable(Baked b, int i, org.joml.Vector3f cam, float minArea) {
        // The area threshold is checked first; tiny quads are dropped whatever their facing.
        if (b.area[i] < minArea) return true;
        float dx = cam.x - b.ctr[i * 3], dy = cam.y - b.ctr[i * 3 + 1],
              dz = cam.z - b.ctr[i * 3 + 2];
        // The small tolerance keeps quads seen nearly edge-on.
        return dx * b.nrm[i * 3] + dy * b.nrm[i * 3 + 1] + dz * b.nrm[i * 3 + 2] < -0.001f;
    }

    public static void emit(Baked b, PoseStack.Pose pose, VertexConsumer vc, int fixedLight,
                            float minArea) {
        // minArea < 0 : pas de cull. Sinon la caméra est ramenée dans le repère de la pose.
        Matrix4f m = pose.pose();
        boolean cull = minArea >= 0f;
        // The inverse of the full pose, animation included, carries the pose origin back into
        // baked coordinates, where ctr and nrm live. Back-face tests therefore stay correct while
        // leaves move.
        org.joml.Vector3f cam = cull ? new org.joml.Matrix4f(m).invert()
                .transformPosition(new org.joml.Vector3f()) : null;
        for (int i = 0; i < b.n; i++) {
            if (cull && cullable(b, i, cam, minArea)) continue;
            // A fixedLight of 0 or more overrides the per-quad light for every quad.
            int light = fixedLight >= 0 ? fixedLight : b.light[i];
            float nx = b.nrm[i * 3], ny = b.nrm[i * 3 + 1], nz = b.nrm[i * 3 + 2];
            for (int k = 0; k < 4; k++)
                vc.addVertex(m, b.pos[i * 12 + k * 3], b.pos[i * 12 + k * 3 + 1], b.pos[i * 12 + k * 3 + 2])
                        .setColor(255, 255, 255, 255)
                        .setUv(b.uv[i * 8 + k * 2], b.uv[i * 8 + k * 2 + 1])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(pose, nx, ny, nz);
        }
    }
}
