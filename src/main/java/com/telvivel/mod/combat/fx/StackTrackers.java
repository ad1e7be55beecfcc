/*
 * Keeps a client-side list of timed effect stacks for each entity id and draws them in the world.
 * Stack data arrives as text through accept, which turns durations into absolute game-time expiry
 * ticks; tick then drops expired stacks, so accept and tick both need a loaded level. The map
 * TRACKED is shared by every method: render draws a centred row of coloured labels above tracked
 * mobs, and renderFrozen draws an animated ice shell around any entity holding an ice.brittle
 * stack.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class StackTrackers {

    /**
     * expireAt is an absolute level game tick, worked out once in accept, not a remaining
     * duration.
     */
    private record Chip(String id, int count, long expireAt) {}
    private record Style(String glyph, int rgb, String label) {}

    /**
     * Keyed by entity id; accept replaces an entity's whole list at once, and tick edits lists in
     * place and removes entries whose lists become empty.
     */
    private static final Map<Integer, List<Chip>> TRACKED = new ConcurrentHashMap<>();

    // Stack tags are hidden past 40 blocks.
    private static final double TEXT_RANGE_SQ = 40.0 * 40.0;
    private static final double SHELL_RANGE_SQ = 64.0 * 64.0; // the frozen shell's render distance

    /**
     * Ids missing from this table still render, using a bullet glyph and a neutral gray.
     */
    private static final Map<String, Style> STYLES = Map.ofEntries(
            Map.entry("fire.burn", new Style("\u2668", 0xFF7A36, "Burn")),
            Map.entry("ice.chill", new Style("\u2744", 0x7FD4FF, "Chill")),
            Map.entry("ice.brittle", new Style("\u25C8", 0xCFF3FF, "FROZEN")),
            Map.entry("poison.venom", new Style("\u2620", 0x9BE64A, "Venom")),
            Map.entry("water.soak", new Style("\u2248", 0x4FB7E8, "Soak")),
            Map.entry("electric.charge", new Style("\u26A1", 0xFFE94F, "Charge")),
            Map.entry("dark.doom", new Style("\u2720", 0xB07FE8, "Doom")),
            Map.entry("ghost.dread", new Style("\u25C9", 0xA98FD8, "Dread")),
            Map.entry("ghost.terror", new Style("\u2727", 0xD8B8FF, "Terror")),
            Map.entry("fairy.charm", new Style("\u2665", 0xF7A8D8, "Charm")),
            Map.entry("bug.swarm", new Style("\u2733", 0xB8D44A, "Swarm")),
            Map.entry("rock.plates", new Style("\u25A3", 0xC9B18A, "Plates")),
            Map.entry("grass.seeds", new Style("\u2740", 0x7CD46B, "Seeds")),
            Map.entry("flying.aloft", new Style("\u25B2", 0xBFD8E8, "Aloft")),
            Map.entry("pokemon.focus", new Style("\u25CE", 0xF2F2F2, "Focus"))
    );

    private StackTrackers() {}

    /**
     * Parts are separated by "|" and each holds id:count:durationTicks; for example
     * "fire.burn:3:40" received at game time 1000 becomes Chip(fire.burn, 3, 1040). A null or
     * empty payload clears the entity.
     */
    public static void accept(int entityId, String payload) {
        if (payload == null || payload.isEmpty()) {
            TRACKED.remove(entityId);
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level there is no clock to anchor expiry, so the payload is dropped and any
        // old entry is left as it was.
        if (level == null) return;
        long now = level.getGameTime();
        List<Chip> chips = new ArrayList<>();
        for (String part : payload.split("\\|")) {
            String[] fields = part.split(":");
            // Parts without exactly three fields are skipped, and a non-numeric count or duration
            // is swallowed below, so one bad part does not discard the others.
            if (fields.length != 3) continue;
            try {
                chips.add(new Chip(fields[0], Integer.parseInt(fields[1]), now + Long.parseLong(fields[2])));
            } catch (NumberFormatException ignored) {}
        }
        // If every part was malformed, the entity is cleared rather than left with stale stacks.
        if (chips.isEmpty()) TRACKED.remove(entityId);
        else TRACKED.put(entityId, chips);
    }

    public static void tick() {
        if (TRACKED.isEmpty()) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        TRACKED.entrySet().removeIf(e -> {
            // Expiry uses <=, so a chip sent with duration 0 is removed on the first tick after it
            // arrives.
            e.getValue().removeIf(chip -> chip.expireAt() <= now);
            return e.getValue().isEmpty();
        });
    }

    public static void clearAll() {
        TRACKED.clear();
    }

    /** True while the entity carries an {@code ice.brittle} stack. */
    public static boolean isFrozen(int entityId) {
        // Linear scan of a short list; an id with no entry counts as not frozen.
        List<Chip> chips = TRACKED.get(entityId);
        if (chips == null) return false;
        for (Chip chip : chips) {
            if ("ice.brittle".equals(chip.id())) return true;
        }
        return false;
    }

    public static void render(Matrix4f viewMatrix, Camera camera, MultiBufferSource.BufferSource source, float partialTick) {
        if (TRACKED.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Font font = mc.font;
        Vec3 cam = camera.getPosition();

        for (Map.Entry<Integer, List<Chip>> entry : TRACKED.entrySet()) {
            Entity entity = mc.level.getEntity(entry.getKey());
            // Unloaded, dead or non-living entities are skipped here, but their entries stay until
            // they expire.
            if (!(entity instanceof LivingEntity living) || !living.isAlive()) continue;
            // Players get no world-space stack tags.
            if (living instanceof Player) continue;
            if (living.distanceToSqr(cam.x, cam.y, cam.z) > TEXT_RANGE_SQ) continue;

            List<Chip> chips = entry.getValue();
            if (chips.isEmpty()) continue;

            // One glyph per stack, followed by its count when above one.
            // ice.brittle reads "FROZEN" instead of a bare glyph.
            List<String> texts = new ArrayList<>(chips.size());
            List<Integer> colors = new ArrayList<>(chips.size());
            // Width of the whole row: each label adds its width plus a 3-pixel gap, and the
            // trailing gap is taken off afterwards. Labels 10 and 14 wide give 27.
            float total = 0;
            for (Chip chip : chips) {
                Style style = STYLES.get(chip.id());
                String glyph = style != null ? style.glyph() : "\u2022";
                String text;
                // The brittle label ignores the stack count.
                if ("ice.brittle".equals(chip.id())) text = glyph + "FROZEN";
                else text = chip.count() > 1 ? glyph + chip.count() : glyph;
                texts.add(text);
                // Unknown effect: a neutral gray tone.
                colors.add(style != null ? style.rgb() : 0xE8E8E8);
                total += font.width(text) + 3;
            }
            total -= 3;

            // Anchored 0.85 blocks above the top of the hitbox, using the interpolated position so
            // the tag moves smoothly between ticks.
            Vec3 at = living.getPosition(partialTick).add(0, living.getBbHeight() + 0.85, 0);
            PoseStack pose = new PoseStack();
            // Applying the view matrix, then a camera-relative offset, then the camera rotation
            // makes the text face the camera.
            pose.mulPose(viewMatrix);
            pose.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
            pose.mulPose(camera.rotation());
            float scale = 0.023f;
            // The negative Y scale flips the text upright, because font coordinates grow downward.
            pose.scale(scale, -scale, scale);

            // Starting at minus half the width centres the row over the entity.
            float x = -total / 2f;
            for (int i = 0; i < texts.size(); i++) {
                String text = texts.get(i);
                // The style colour has no alpha, so full opacity is ORed in.
                int color = 0xFF000000 | colors.get(i);
                // A translucent black copy offset by one pixel is drawn first as a shadow.
                // SEE_THROUGH with full brightness keeps the tags readable behind walls and in
                // darkness.
                font.drawInBatch(text, x + 1, 1, 0xA0000000, false, pose.last().pose(), source, Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
                font.drawInBatch(text, x, 0, color, false, pose.last().pose(), source, Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
                x += font.width(text) + 3;
            }
        }
    }

    /**
     * The frozen shell: three rotating crowns, a belt of outward spikes, a ground ring
     * and a few motes around any living entity currently carrying {@code ice.brittle}.
     */
    public static void renderFrozen(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float partialTick) {
        if (TRACKED.isEmpty()) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // The animation clock comes from FxClock, not from level game time.
        float now = FxClock.ticks();
        FxStyle ice = FxStyle.of("ice");
        for (Map.Entry<Integer, List<Chip>> entry : TRACKED.entrySet()) {
            // The same ice.brittle scan that isFrozen does, repeated inline.
            boolean frozen = false;
            for (Chip chip : entry.getValue()) {
                if ("ice.brittle".equals(chip.id())) { frozen = true; break; }
            }
            if (!frozen) continue;
            Entity entity = level.getEntity(entry.getKey());
            if (!(entity instanceof LivingEntity living) || !living.isAlive()) continue;
            // The shell reaches farther than the text tags, 64 blocks against 40.
            if (living.distanceToSqr(cam.x, cam.y, cam.z) > SHELL_RANGE_SQ) continue;

            Vec3 at = living.getPosition(partialTick);
            float height = living.getBbHeight();
            // A little wider than the hitbox.
            float radius = living.getBbWidth() * 0.75f + 0.28f;
            // Slow breathing of the alpha.
            float breathe = 0.85f + 0.15f * (float) Math.sin(now * 0.18);

            // Crowns at three heights, wrapping the body.
            FxGeometry.glyph(buffer, cam, at.x, at.y + height * 0.18, at.z, radius * 0.94f, 6, 0.11f, now * 0.008, ice.glow(), 0.80f * breathe, false);
            FxGeometry.glyph(buffer, cam, at.x, at.y + height * 0.52, at.z, radius,          6, 0.12f, -now * 0.006 + 0.5, ice.core(), 0.85f * breathe, false);
            FxGeometry.glyph(buffer, cam, at.x, at.y + height * 0.86, at.z, radius * 0.82f, 6, 0.10f, now * 0.01 + 0.25, ice.glow(), 0.75f * breathe, false);

            // A belt of long spikes, pushed outward.
            for (int i = 0; i < 6; i++) {
                // Six spikes 60 degrees apart, rotated 0.26 rad off the axes. Their bases cycle
                // through 30%, 50% and 70% of the body height.
                double angle = i * (Math.PI / 3.0) + 0.26;
                Vec3 base = new Vec3(
                        at.x + Math.cos(angle) * radius * 0.95,
                        at.y + height * (0.30 + (i % 3) * 0.20),
                        at.z + Math.sin(angle) * radius * 0.95);
                // Each tip sits 0.30 further out along the same angle and 0.34 higher.
                Vec3 tip = base.add(Math.cos(angle) * 0.30, 0.34, Math.sin(angle) * 0.30);
                FxGeometry.spike(buffer, cam, left, up, base, tip, 0.10f, ice.core(), ice.accent(), 0.85f);
            }

            // A ring along the feet, and a few motes.
            FxGeometry.ring(buffer, cam, at.x, at.y + 0.05, at.z, radius + 0.22f, 0.13f, ice.glow(), 0.60f * breathe, 28);
            for (int i = 0; i < 5; i++) {
                // Motes are spaced 1.256 rad apart, close to a fifth of a turn. The floor makes
                // the whole set jump 0.9 rad every 7 clock ticks instead of turning smoothly.
                double angle = i * 1.256 + Math.floor(now / 7.0f) * 0.9;
                // (i*53)%100 gives 0, 53, 6, 59, 12 for i = 0..4, so each mote keeps a fixed
                // height across frames.
                double y = at.y + 0.25 + (((i * 53) % 100) / 100.0) * height * 0.7;
                FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(angle) * radius * 0.8, y, at.z + Math.sin(angle) * radius * 0.8, 0.080f, 0xFFFFFF, ice.glow(), 0.70f);
            }
        }
    }
}
