/*
 * Tracks shield, heal and shield-break effects for entities by id and draws them each frame as
 * world-space geometry. accept parses an event id and optional "#style" suffix and writes into
 * three concurrent maps keyed by entity id. tick prunes them against the level's game time, and
 * render walks all three and dispatches to shield, heal and renderBreak. Those build shapes
 * through FxGeometry with colours from FxStyle. Shield motifs are placed on an ellipsoid shell
 * through shellPoint and shellBase. Animation phase comes from FxClock.ticks(), while lifetimes
 * are stamped and expired with level game time.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.client.SelfView;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Combat-vital VFX keyed by entity id:
 *   - vital.shield        shell aura, held until vital.shield_off or expiry
 *   - vital.shield_break  expanding shatter (one-shot VFX)
 *   - vital.heal          rising restorative wisps
 * The event id may carry an element style as "vital.heal#fire"; the style
 * recolours the effect and gives it the element's own motion (flames rise,
 * water swirls, grass sprouts, electric crackles, dark condenses...).
 * An unstyled event keeps the default gold ward / green mend / gold shatter.
 */
public final class VitalAuras {
    /**
     * Static-only holder; all state lives in the three maps below.
     */
    private VitalAuras() {}

    /**
     * until is the game tick at which tick() drops the entry; type is the lowercase style suffix,
     * or "" when the event had none.
     */
    private record Vital(long until, String type) {}
    /**
     * start is the game tick the shatter began, narrowed to int; type picks the shatter's colours.
     */
    private record BreakFx(int start, String type) {}

    /**
     * Concurrent maps iterate weakly consistently, so render's loops never throw
     * ConcurrentModificationException if an entry changes mid-walk. A repeat vital.shield for the
     * same id replaces the entry, refreshing its expiry and style.
     */
    private static final Map<Integer, Vital> SHIELDS = new ConcurrentHashMap<>();
    private static final Map<Integer, Vital> HEALS = new ConcurrentHashMap<>();
    private static final Map<Integer, BreakFx> BREAKS = new ConcurrentHashMap<>();

    /**
     * A shield lasts 16 game ticks past its latest vital.shield event, so it stays visible only
     * while that event keeps arriving, or until shield_off or shield_break removes it.
     */
    private static final int SHIELD_TTL = 16;
    /**
     * A heal shows for 26 game ticks after its latest vital.heal event.
     */
    private static final int HEAL_TTL = 26;
    /**
     * tick keeps a break while its age is at most 9, so it is dropped at age 10; render also
     * divides age by this to get shatter progress.
     */
    private static final int BREAK_LIFE = 9;

    // Default (unstyled) palette.
    private static final int GOLD_GLOW = 0xFFD873;
    private static final int GOLD_CORE = 0xFFF6D8;
    /**
     * The mend pair is read only by heal's default branch; the gold pair serves the unstyled
     * shield, its glyphs and the unstyled shatter.
     */
    private static final int MEND_GLOW = 0x7CE68A;
    private static final int MEND_CORE = 0xE2FFE9;

    /** Registers a vital event ("vital.xxx" or "vital.xxx#style") for an entity. */
    public static void accept(int entityId, String rawId) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level there is no game clock to stamp an expiry with, so the event is dropped
        // rather than stored.
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        // Locale.ROOT keeps matching locale-independent: "vital.HEAL#Fire" becomes id "vital.heal"
        // with type "fire".
        String id = rawId.toLowerCase(Locale.ROOT);
        String type = "";
        // Splits at the first '#', so "vital.heal#a#b" gives type "a#b"; with no '#', type stays
        // "".
        int hash = id.indexOf('#');
        if (hash >= 0) {
            type = id.substring(hash + 1);
            id = id.substring(0, hash);
        }
        switch (id) {
            // Overwrites any live shield for this entity: e.g. an event at tick 100 sets expiry
            // 116 and replaces the style.
            case "vital.shield" -> SHIELDS.put(entityId, new Vital(now + SHIELD_TTL, type));
            case "vital.shield_off" -> SHIELDS.remove(entityId);
            case "vital.shield_break" -> {
                // The break takes the live shield's style when one exists, so the shatter matches
                // the ward being broken; only with no live shield does the event's own suffix
                // apply. Removing it also ends the shell at once.
                Vital live = SHIELDS.remove(entityId);
                BREAKS.put(entityId, new BreakFx((int) now,
                        live != null ? live.type() : type));
            }
            case "vital.heal" -> HEALS.put(entityId, new Vital(now + HEAL_TTL, type));
            // Unknown ids are ignored.
            default -> {
            }
        }
    }

    /**
     * Must run regularly: it is the only place timed expiry happens, since render never removes
     * entries.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        // A shield stamped until 116 is removed on the first tick with game time 116 or later.
        SHIELDS.values().removeIf(v -> v.until() <= now);
        HEALS.values().removeIf(v -> v.until() <= now);
        // Break age is game time minus start; e.g. start 200 survives through tick 209 and goes at
        // 210.
        BREAKS.values().removeIf(fx -> now - fx.start() > BREAK_LIFE);
    }

    /**
     * Drops every pending effect; otherwise the maps empty only through expiry in tick and the
     * shield_off and shield_break removals.
     */
    public static void clearAll() {
        SHIELDS.clear();
        HEALS.clear();
        BREAKS.clear();
    }

    /** The local player's own shield style (null = not shielded, "" = unstyled). */
    public static String selfShieldType() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        Vital vital = SHIELDS.get(mc.player.getId());
        if (vital == null) return null;
        // Entries made by accept always carry a non-null type, so a caller can tell "no shield"
        // (null) from "shielded but unstyled" ("").
        return vital.type() == null ? "" : vital.type();
    }

    /**
     * Local-player break shatter progress in [0,1], or negative when none is
     * active.
     */
    public static float selfBreakProgress() {
        Minecraft mc = Minecraft.getInstance();
        // Negative means no shatter to show, also when there is no player or level.
        if (mc.player == null || mc.level == null) return -1F;
        BreakFx fx = BREAKS.get(mc.player.getId());
        if (fx == null) return -1F;
        // Age uses game time, the same clock start was stamped with: age 3 gives 3/9 ≈ 0.33, and
        // from age 9 the result is clamped to 1.
        float age = (float) (mc.level.getGameTime() - fx.start());
        // A start ahead of the clock is reported as no shatter rather than a negative progress.
        if (age < 0F) return -1F;
        return Math.min(1F, age / (float) BREAK_LIFE);
    }

    /** Style of the local player's active break shatter, or "". */
    public static String selfBreakType() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return "";
        BreakFx fx = BREAKS.get(mc.player.getId());
        return fx == null ? "" : fx.type();
    }

    /**
     * Draws every tracked effect for this frame; b, cam, L and U are forwarded unchanged to the
     * FxGeometry calls. Animation phase comes from FxClock.ticks(), not the game time used for
     * expiry.
     */
    public static void render(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float now = FxClock.ticks();

        // Shields — long-lived breathing auras.
        for (Map.Entry<Integer, Vital> e : SHIELDS.entrySet()) {
            LivingEntity entity = living(mc, e.getKey());
            if (entity != null) {
                shield(b, cam, L, U, entity, now, partialTick, e.getValue().type());
            }
        }
        // Heals — rising restorative wisps.
        for (Map.Entry<Integer, Vital> e : HEALS.entrySet()) {
            LivingEntity entity = living(mc, e.getKey());
            if (entity != null) {
                heal(b, cam, L, U, entity, now, partialTick, e.getValue().type());
            }
        }
        // Breaks — short expanding shatter.
        Iterator<Map.Entry<Integer, BreakFx>> it = BREAKS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, BreakFx> e = it.next();
            LivingEntity entity = living(mc, e.getKey());
            if (entity == null) continue;
            // Age is FxClock time minus the stored start; dividing by 9 gives progress 0 at the
            // start and 1 nine ticks later.
            float age = now - e.getValue().start();
            if (age < 0F) continue;
            renderBreak(b, cam, L, U, entity, age / BREAK_LIFE, e.getValue().type());
        }
    }

    /**
     * Returns null when the id resolves to nothing, to a non-living or dead entity, or to one
     * SelfView.hidden reports true for, so callers draw nothing for it.
     */
    private static LivingEntity living(Minecraft mc, int id) {
        Entity entity = mc.level.getEntity(id);
        if (!(entity instanceof LivingEntity living) || !living.isAlive()) return null;
        if (SelfView.hidden(mc, living)) return null;
        return living;
    }

    /** Latitude heights (−1..1) of the shell's ribbons. */
    private static final double[] LATS = {-0.78, -0.52, -0.26, 0, 0.26, 0.52, 0.78};

    /**
     * Point on the shell's ellipsoid surface at latitude-ish height {@code t}
     * (−1..1) and azimuth {@code a}: the drawn radius at that height projected
     * out along the azimuth, so anything placed by it lies ON the shell.
     */
    private static Vec3 shellPoint(Vec3 at, double cy, double R, double ry, double t, double a) {
        // r = R·sqrt(1−t²): t=0 gives the full R, t=0.5 gives 0.866R, t=±1 gives 0 at the poles.
        // The max(0, …) turns |t|>1 into the axis instead of NaN.
        double r = R * Math.sqrt(Math.max(0.0, 1.0 - t * t));
        // Height is linear in t, so cy is the shell centre's height above the feet and ry its
        // vertical semi-axis.
        return new Vec3(at.x + Math.cos(a) * r, at.y + cy + t * ry, at.z + Math.sin(a) * r);
    }

    /**
     * The animated shell skeleton shared by every shield style: breathing
     * latitude ribbons, a few bright motes gliding ON the surface, and a cap
     * glint. A style then recolours it and adds its own motif.
     *
     * @param glow ribbon colour; @param glint lead colour (cap, motes) — for
     *             an emissive style pass its accent here.
     */
    private static void shellBase(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                  double cy, double R, double ry, float now, int glow, int glint) {
        // breathe swings 0..1 with a period of 2π/0.09 ≈ 70 clock ticks; swell grows the radius by
        // up to 2.5% with it.
        float breathe = 0.5F + 0.5F * (float) Math.sin(now * 0.09);
        double swell = R * (1.0 + 0.025 * breathe);   // the envelope breathes

        // Latitude ribbons — each rides the (swelled) shell at its height.
        // Brightness dims toward the poles so the banding reads, not a flat hoop.
        for (double t : LATS) {
            double y = cy + t * ry;
            // Ribbons less than 0.02 above the feet are skipped. For an entity 0.6 wide and 1.8
            // tall (cy 0.95, ry 1.264), t=−0.78 gives y ≈ −0.036 and is dropped, while t=−0.52
            // gives ≈ 0.29 and is drawn.
            if (y < 0.02) continue;
            double r = swell * Math.sqrt(1.0 - t * t);
            // band is 1 at the equator and 0.571 at t=±0.78, so ribbon alpha tops out at 0.64
            // mid-shell and about 0.52 near the poles.
            float band = (float) (1.0 - Math.abs(t) * 0.55);
            FxGeometry.ring(b, cam, at.x, at.y + y, at.z, (float) r, 0.055F, glow,
                    0.26F + 0.28F * band + 0.10F * breathe, 30);
        }

        // Motes gliding ON the surface — azimuth and height run on separate
        // speeds and phases, so they drift rather than march.
        for (int i = 0; i < 4; i++) {
            // Four motes start a quarter turn apart, each turning at its own rate from 0.05 to
            // 0.089 rad per clock tick.
            double a = now * (0.05 + 0.013 * i) + i * (Math.PI / 2.0);
            // Height oscillates within ±0.72 with 1.7-rad phase offsets; placing with swell keeps
            // the motes on the breathing surface.
            double t = Math.sin(now * 0.045 + i * 1.7) * 0.72;
            Vec3 p = shellPoint(at, cy, swell, ry, t, a);
            FxGeometry.spark(b, cam, L, U, p.x, p.y, p.z, 0.09F, glint, glow, 0.6F);
        }

        // Cap glint at the top.
        FxGeometry.spark(b, cam, L, U, at.x, at.y + cy + ry * 0.99, at.z,
                0.11F, glint, glow, 0.45F + 0.25F * breathe);
    }

    private static void shield(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, LivingEntity e,
                               float now, float pt, String type) {
        // The partial-tick position keeps the shell following the entity smoothly between ticks.
        Vec3 at = e.getPosition(pt);
        float h = e.getBbHeight();
        // R = max(0.8, 0.9·width + 0.35): width 0.6 gives 0.89, and narrow entities still get 0.8.
        // ry = 0.58h + 0.22 reaches past the head and feet around centre cy.
        double R = Math.max(0.80D, e.getBbWidth() * 0.9D + 0.35D);
        double cy = h * 0.5D + 0.05D;
        double ry = h * 0.58D + 0.22D;
        // FxStyle is consulted only for a non-empty style. A style with no case below still
        // recolours shellBase, but its glyphs come from the default branch in fixed gold.
        FxStyle s = type.isEmpty() ? null : FxStyle.of(type);
        int glow = s != null ? s.glow() : GOLD_GLOW;
        int core = s != null ? s.core() : GOLD_CORE;
        int accent = s != null ? s.accent() : GOLD_CORE;
        // Emissive styles have a lead accent the shell glints in.
        int glint = ("dark".equals(type) || "ghost".equals(type)) ? accent : core;

        // The shared moving skeleton under every style.
        shellBase(b, cam, L, U, at, cy, R, ry, now, glow, glint);

        switch (type) {
            case "electric" -> {
                // A faint hex dome seam + forked arcs. Ring radii are scaled to the
                // ellipsoid's own width at their height so they sit on the shell.
                // Bolts crackle on a 3-tick hold.
                double hexR1 = R * Math.sqrt(0.8236D) * 1.02D;   // mid band, t=0.42
                double hexR2 = R * Math.sqrt(0.9856D) * 1.02D;   // lower band, t=-0.12
                FxGeometry.glyph(b, cam, at.x, at.y + cy + 0.42D * ry, at.z,
                        (float) hexR1, 6, 0.06F, now * 0.10, glow, 0.5F, false);
                FxGeometry.glyph(b, cam, at.x, at.y + cy - 0.12D * ry, at.z,
                        (float) hexR2, 6, 0.06F, -now * 0.08 + 0.5, glow, 0.45F, false);
                // floor(now/3)·977 + id stays fixed for 3 clock ticks, so the same bolts are
                // redrawn until the next step reforms them. E.g. now 7.5 gives 2·977 + id, and the
                // id keeps neighbouring entities' arcs different.
                long seed = (long) (now / 3.0F) * 977L + e.getId();
                Random jitter = new Random(seed);
                for (int i = 0; i < 4; i++) {
                    double a0 = jitter.nextDouble() * Math.PI * 2.0;
                    // t0 lies in (−0.65, 0.65); each arc ends 0.35–0.8 rad further round, with
                    // height drifting ±0.25 and clamped to ±0.8, just outside the skin at R+0.03.
                    double t0 = (jitter.nextDouble() - 0.5D) * 1.3D;
                    double a1 = a0 + 0.35D + jitter.nextDouble() * 0.45D;
                    double t1 = Math.max(-0.80D, Math.min(0.80D, t0 + (jitter.nextDouble() - 0.5D) * 0.5D));
                    Vec3 p0 = shellPoint(at, cy, R + 0.03D, ry, t0, a0);
                    Vec3 p1 = shellPoint(at, cy, R + 0.03D, ry, t1, a1);
                    FxGeometry.bolt(b, cam, L, U, p0, p1, seed + i, 0.05F, core, 0.75F, 4);
                }
                // A crown spark circles at t=0.95, 0.9 rad per clock tick.
                Vec3 crown = shellPoint(at, cy, R, ry, 0.95D, now * 0.90D);
                FxGeometry.spark(b, cam, L, U, crown.x, crown.y, crown.z, 0.10F, core, glow, 0.8F);
            }
            case "ice" -> {
                // Frost dome seam + slow-turning ice spikes rooted near the
                // ellipsoid's equator so they radiate from the shell skin.
                double hexR = R * Math.sqrt(0.91D) * 1.02D;   // mid band, t=0.30
                FxGeometry.glyph(b, cam, at.x, at.y + cy + 0.30D * ry, at.z,
                        (float) hexR, 6, 0.07F, now * 0.018, glow, 0.5F, false);
                FxGeometry.glyph(b, cam, at.x, at.y + cy - 0.30D * ry, at.z,
                        (float) hexR, 6, 0.07F, -now * 0.014 + 0.5, glow, 0.45F, false);
                // Six spikes 60° apart rooted at t=0.05; each tip lies 0.32 further out on the
                // same azimuth and height, so they point outward.
                for (int i = 0; i < 6; i++) {
                    double a = now * 0.02 + i * (Math.PI / 3.0);
                    Vec3 base = shellPoint(at, cy, R, ry, 0.05D, a);
                    Vec3 tip = shellPoint(at, cy, R + 0.32D, ry, 0.05D, a);
                    FxGeometry.spike(b, cam, L, U, base, tip, 0.08F, core, glow, 0.7F);
                }
            }
            case "fire" -> {
                for (int i = 0; i < 3; i++) {
                    double a = now * 0.05 + i * (Math.PI * 2.0 / 3.0);
                    // Three tongues 120° apart rooted at t=−0.45, each ry tall.
                    Vec3 base = shellPoint(at, cy, R, ry, -0.45D, a);   // low belt → waist
                    FxGeometry.flameTongue(b, cam, L, U, base.x, base.y, base.z,
                            (float) (ry * 1.00D), 0.15F, core, accent, 0.65F, now * 0.5F + i);
                }
                for (int i = 0; i < 4; i++) {
                    // climb wraps 0..1 with phases 0.25 apart, carrying embers from t=−0.7 to 0.8
                    // while alpha fades from 0.6 to 0.3.
                    float climb = (now * 0.035F + i * 0.25F) % 1.0F;   // embers riding the shell up
                    Vec3 p = shellPoint(at, cy, R + 0.04D, ry, -0.7D + climb * 1.5D, i * 1.9D + now * 0.06D);
                    FxGeometry.spark(b, cam, L, U, p.x, p.y, p.z, 0.07F, accent, glow, 0.6F * (1.0F - climb * 0.5F));
                }
            }
            case "water" -> {
                // Two ribbons cresting in opposite directions plus falling surface
                // glints, swirling round the breathing shell.
                for (int band = 0; band < 2; band++) {
                    // The dir=+1 ribbon sits above the equator and turns one way, the −1 ribbon
                    // below turns the other; band·π starts their heads on opposite sides.
                    double dir = band == 0 ? 1.0D : -1.0D;
                    double head = now * 0.11D * dir + band * Math.PI;
                    for (int i = 0; i < 9; i++) {
                        // Nine segments trail 0.16 rad apart behind the head; alpha fades from
                        // 0.55 at i=0 to 0.11 at i=8.
                        double a0 = head - dir * i * 0.16D;
                        double t = 0.18D * dir + Math.sin(a0 * 1.3D) * 0.22D;
                        Vec3 p0 = shellPoint(at, cy, R + 0.02D, ry, t, a0);
                        Vec3 p1 = shellPoint(at, cy, R + 0.02D, ry, t + 0.03D * dir, a0 - dir * 0.16D);
                        FxGeometry.segment(b, cam, L, U, p0, p1, 0.06F, glow, 0.55F * (1.0F - i / 10.0F));
                    }
                }
                for (int i = 0; i < 3; i++) {
                    // Glints fall from t=0.75 to −0.75 at fixed azimuths, phases a third apart.
                    float fall = (now * 0.03F + i * 0.33F) % 1.0F;
                    Vec3 p = shellPoint(at, cy, R + 0.03D, ry, 0.75D - fall * 1.5D, i * 2.1D);
                    FxGeometry.spark(b, cam, L, U, p.x, p.y, p.z, 0.08F, core, glow, 0.65F);
                }
            }
            case "grass" -> {
                for (int i = 0; i < 4; i++) {
                    double a = now * 0.04 + i * (Math.PI / 2.0);
                    // Four tendrils rooted at t=−0.7 just inside the skin (0.98R), each 1.45·ry
                    // long.
                    Vec3 base = shellPoint(at, cy, R * 0.98D, ry, -0.7D, a);   // roots at the bottom
                    FxGeometry.tendril(b, cam, L, U, base.x, base.y, base.z,
                            (float) (ry * 1.45D), 0.20F, (float) a + now * 0.06F, 0.08F, glow, accent, 0.6F, 5);
                }
                for (int i = 0; i < 4; i++) {
                    // These motes turn against the tendrils' direction while bobbing within ±0.55.
                    double a = -now * 0.06 + i * 1.6D;
                    double t = Math.sin(now * 0.05D + i * 2.2D) * 0.55D;
                    Vec3 p = shellPoint(at, cy, R + 0.03D, ry, t, a);
                    FxGeometry.spark(b, cam, L, U, p.x, p.y, p.z, 0.07F, accent, glow, 0.6F);
                }
            }
            case "fighting" -> {
                // Two counter-turning square seams + a periodic punch ring.
                double sqR1 = R * Math.sqrt(0.8775000000000001D) * 1.02D;   // t=0.35
                double sqR2 = R * Math.sqrt(0.9975D) * 1.02D;               // t=-0.05
                FxGeometry.glyph(b, cam, at.x, at.y + cy + 0.35D * ry, at.z,
                        (float) sqR1, 4, 0.09F, now * 0.09, glow, 0.55F, false);
                FxGeometry.glyph(b, cam, at.x, at.y + cy - 0.05D * ry, at.z,
                        (float) sqR2, 4, 0.08F, -now * 0.09 + 0.78, glow, 0.5F, false);
                // The punch ring shows for the first 3 of every 28 clock ticks: now 57.4 gives
                // remainder 1.4 and draws it, now 60 gives 4 and does not.
                float punch = now % 28.0F < 3.0F ? 1.0F : 0.0F;
                if (punch > 0.0F) {
                    FxGeometry.ring(b, cam, at.x, at.y + cy, at.z, (float) (R * 1.05D), 0.08F, core, 0.6F, 30);
                }
            }
            case "poison" -> {
                // Bubbles climbing the shell, popping near the top, over a floor ring.
                for (int i = 0; i < 6; i++) {
                    // Six bubbles about a sixth of a cycle apart climb from t=−0.75 to 0.85; in
                    // the last 10% of the climb they jump to size 0.13 and alpha 0.85 to read as a
                    // pop.
                    float climb = (now * 0.028F + i * 0.167F) % 1.0F;
                    double t = -0.75D + climb * 1.6D;
                    Vec3 p = shellPoint(at, cy, R + 0.03D, ry, t, i * 2.3D + now * 0.04D);
                    float pop = climb > 0.9F ? 0.13F : 0.07F + climb * 0.03F;
                    FxGeometry.spark(b, cam, L, U, p.x, p.y, p.z, pop, core, glow, climb > 0.9F ? 0.85F : 0.55F);
                }
                // The floor ring sits just above the feet in the accent colour.
                FxGeometry.ring(b, cam, at.x, at.y + 0.06D, at.z, (float) (R + 0.06D), 0.1F, accent, 0.4F, 28);
            }
            case "ground" -> {
                // Upright earth spikes round the lower shell + a ground ring.
                for (int i = 0; i < 5; i++) {
                    // Five spikes 72° apart at t=−0.35, each rising straight up by 0.34 rather
                    // than pointing outward.
                    double a = now * 0.04 + i * (Math.PI * 2.0 / 5.0);
                    Vec3 base = shellPoint(at, cy, R + 0.02D, ry, -0.35D, a);
                    FxGeometry.spike(b, cam, L, U, base, base.add(0.0D, 0.34D, 0.0D), 0.11F, core, glow, 0.7F);
                }
                FxGeometry.ring(b, cam, at.x, at.y + 0.05D, at.z, (float) (R + 0.14D), 0.15F, accent, 0.45F, 28);
            }
            case "flying" -> {
                // Wind streaks circling the shell at three heights.
                for (int i = 0; i < 3; i++) {
                    // Streak heights are t=−0.25, 0.05 and 0.35, turning at 0.20, 0.23 and 0.26
                    // rad per clock tick.
                    double lat = -0.25D + i * 0.3D;
                    double head = now * (0.2D + i * 0.03D) + i * 2.1D;
                    for (int k = 0; k < 5; k++) {
                        // Five segments trail 0.14 rad apart; alpha falls from 0.6 to 0.2 at k=4.
                        double a = head - k * 0.14D;
                        Vec3 p0 = shellPoint(at, cy, R + 0.02D, ry, lat, a);
                        Vec3 p1 = shellPoint(at, cy, R + 0.02D, ry, lat + 0.02D, a - 0.14D);
                        FxGeometry.segment(b, cam, L, U, p0, p1, 0.06F, core, 0.6F * (1.0F - k / 6.0F));
                    }
                }
            }
            case "psychic" -> {
                // Twin orbital rune rings riding the shell + a crown mote.
                double runeR1 = R * Math.sqrt(0.84D) * 1.02D;   // mid band, t=0.40
                double runeR2 = R * Math.sqrt(0.99D) * 1.02D;   // lower band, t=-0.10
                FxGeometry.glyph(b, cam, at.x, at.y + cy + 0.40D * ry, at.z,
                        (float) runeR1, 6, 0.08F, now * 0.04, glow, 0.5F, false);
                FxGeometry.glyph(b, cam, at.x, at.y + cy - 0.10D * ry, at.z,
                        (float) runeR2, 6, 0.07F, -now * 0.055 + 0.5, glow, 0.45F, false);
                // The crown mote floats 0.14 above the shell's top and bobs ±0.05.
                FxGeometry.spark(b, cam, L, U, at.x, at.y + cy + ry + 0.14D + Math.sin(now * 0.10D) * 0.05D,
                        at.z, 0.13F, core, glow, 0.8F);
            }
            case "bug" -> {
                for (int i = 0; i < 8; i++) {
                    // Eight motes cycle through three speeds, 0.13/0.17/0.21, by i%3, with heights
                    // oscillating within ±0.65.
                    double a = now * (0.13 + (i % 3) * 0.04) + i * (Math.PI / 4.0);
                    double t = Math.sin(now * 0.11D + i * 2.1D) * 0.65D;   // erratic on the shell
                    Vec3 p = shellPoint(at, cy, R + 0.02D, ry, t, a);
                    FxGeometry.spark(b, cam, L, U, p.x, p.y, p.z, 0.06F, core, glow, 0.7F);
                }
            }
            case "rock" -> {
                // Heavy cardinal faces + a ground ring.
                for (int i = 0; i < 4; i++) {
                    // Four blocks a quarter turn apart at t=−0.1, each rising 0.48 straight up.
                    double a = now * 0.025 + i * (Math.PI / 2.0);
                    Vec3 base = shellPoint(at, cy, R + 0.02D, ry, -0.1D, a);
                    FxGeometry.spike(b, cam, L, U, base, base.add(0.0D, 0.48D, 0.0D), 0.15F, core, glow, 0.75F);
                }
                FxGeometry.ring(b, cam, at.x, at.y + 0.05D, at.z, (float) (R + 0.10D), 0.16F, accent, 0.5F, 24);
            }
            case "ghost" -> {
                // Doubling the azimuth in the sway phase puts neighbouring wisps out of step with
                // each other.
                for (int i = 0; i < 3; i++) {
                    double a = now * 0.04 + i * (Math.PI * 2.0 / 3.0);
                    Vec3 base = shellPoint(at, cy, R * 0.98D, ry, -0.6D, a);
                    FxGeometry.tendril(b, cam, L, U, base.x, base.y, base.z,
                            (float) (ry * 1.3D), 0.28F, (float) a * 2.0F + now * 0.07F, 0.07F, glow, accent, 0.5F, 5);
                }
                for (int i = 0; i < 3; i++) {
                    // |sin| makes fade run 0.3..1 and peak twice per sine period, so motes flicker
                    // rather than glide.
                    float fade = 0.3F + 0.7F * Math.abs((float) Math.sin(now * 0.06D + i * 2.3D));
                    double t = Math.sin(now * 0.03D + i * 1.9D) * 0.6D;
                    Vec3 p = shellPoint(at, cy, R + 0.04D, ry, t, -now * 0.05D + i * 2.1D);
                    FxGeometry.spark(b, cam, L, U, p.x, p.y, p.z, 0.08F, accent, glow, 0.6F * fade);
                }
            }
            case "dragon" -> {
                // Scales ring the waist, circled by a pulsing ring.
                for (int i = 0; i < 6; i++) {
                    double a = now * 0.04 + i * (Math.PI * 2.0 / 6.0);
                    Vec3 base = shellPoint(at, cy, R, ry, 0.0D, a);
                    Vec3 tip = shellPoint(at, cy, R + 0.34D, ry, 0.06D, a);
                    FxGeometry.spike(b, cam, L, U, base, tip, 0.09F, glint, accent, 0.7F);
                }
                // pulse 0..1 widens the ring by up to 0.14 and raises its alpha from 0.3 to 0.55.
                float pulse = 0.5F + 0.5F * (float) Math.sin(now * 0.12D);
                FxGeometry.ring(b, cam, at.x, at.y + cy, at.z, (float) (R + 0.06D + pulse * 0.14D), 0.07F, glow,
                        0.3F + pulse * 0.25F, 30);
            }
            case "dark" -> {
                // A dense waist band with a thin accent edge + drifting motes.
                FxGeometry.ring(b, cam, at.x, at.y + cy, at.z, (float) (R * 1.02D), 0.2F, glow, 0.5F, 30);
                FxGeometry.ring(b, cam, at.x, at.y + cy, at.z, (float) (R * 1.02D + 0.1D), 0.05F, accent, 0.6F, 30);
                for (int i = 0; i < 3; i++) {
                    double a = -now * 0.06D + i * (Math.PI * 2.0 / 3.0);
                    double t = Math.sin(now * 0.04D + i * 2.0D) * 0.5D;
                    Vec3 p = shellPoint(at, cy, R + 0.04D, ry, t, a);
                    FxGeometry.spark(b, cam, L, U, p.x, p.y, p.z, 0.09F, accent, glow, 0.7F);
                }
            }
            case "fairy" -> {
                // Twinkling sparkle belt sweeping the mid-shell + a halo ring high up.
                for (int i = 0; i < 6; i++) {
                    // Six starbursts 60° apart; height follows sin(2a + i), so the belt undulates
                    // as it turns, and tw varies alpha between 0.35 and 0.8.
                    double a = now * 0.05D + i * (Math.PI / 3.0);
                    double t = Math.sin(a * 2.0D + i) * 0.5D;
                    float tw = 0.5F + 0.5F * (float) Math.sin(now * 0.35D + i * 1.9D);
                    Vec3 p = shellPoint(at, cy, R + 0.03D, ry, t, a);
                    FxGeometry.starBurst(b, cam, L, U, p.x, p.y, p.z, 0.22F, 0.07F, 5, glow, core, 0.35F + tw * 0.45F, (float) (now * 0.1D + i));
                }
                // The halo sits at 0.9·ry above centre with radius 0.45R.
                FxGeometry.ring(b, cam, at.x, at.y + cy + ry * 0.9D, at.z, (float) (R * 0.45D), 0.05F, core, 0.5F, 22);
            }
            case "steel" -> {
                // A band of secondary cores + a metallic band seam.
                for (int i = 0; i < 5; i++) {
                    double a = now * 0.06D + i * (Math.PI * 2.0 / 5.0);
                    // 0.12·sin(3a) makes the band wobble three times per turn around the shell.
                    double t = 0.12D * Math.sin(a * 3.0D);
                    Vec3 p = shellPoint(at, cy, R + 0.03D, ry, t, a);
                    FxGeometry.starBurst(b, cam, L, U, p.x, p.y, p.z, 0.20F, 0.06F, 4, core, 0xFFFFFF, 0.7F, (float) a);
                }
                // 0.96 = 1−0.2², matching the seam's height at cy − 0.2·ry.
                double bandR = R * Math.sqrt(0.96D) * 1.02D;
                FxGeometry.ring(b, cam, at.x, at.y + cy - 0.2D * ry, at.z, (float) bandR, 0.06F, glow, 0.5F, 28);
            }
            case "normal" -> {
                // Two plain bands riding the shell.
                double bandR = R * Math.sqrt(0.91D) * 1.02D;   // t=±0.30
                FxGeometry.ring(b, cam, at.x, at.y + cy + 0.3D * ry, at.z, (float) bandR, 0.07F, glow, 0.55F, 30);
                FxGeometry.ring(b, cam, at.x, at.y + cy - 0.3D * ry, at.z, (float) bandR, 0.07F, core, 0.5F, 30);
            }
            default -> {
                // Gold ward — two counter-rotating hex glyphs that bob apart.
                double hexR = R * Math.sqrt(0.9375D) * 1.02D;   // mid band, t=0.25
                // caps moves the glyphs apart and together by ±0.05, in opposite directions.
                float caps = (float) Math.sin(now * 0.11F) * 0.05F;
                FxGeometry.glyph(b, cam, at.x, at.y + cy + 0.25D * ry + caps, at.z, (float) hexR,
                        6, 0.08F, now * 0.045D, GOLD_GLOW, 0.5F, false);
                FxGeometry.glyph(b, cam, at.x, at.y + cy - 0.25D * ry - caps, at.z, (float) hexR,
                        6, 0.07F, -now * 0.06D + 0.5D, GOLD_GLOW, 0.45F, false);
            }
        }
    }

    /**
     * Heals = restorative wisps. The {@code #type} recolours them and gives
     * each element its own motion: water swirls up in droplets, fire sends
     * embers up from a tongue at the feet, grass sprouts green tendrils,
     * electric crackles static, ghost drifts spectral wisps…
     * The unstyled base is green wisps over a soft floor ring.
     */
    private static void heal(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, LivingEntity e,
                             float now, float pt, String type) {
        Vec3 at = e.getPosition(pt);
        float h = e.getBbHeight();
        // Heal radius is max(0.55, 0.7·width); the effects hug the body instead of a shell.
        float r = Math.max(0.55F, e.getBbWidth() * 0.7F);
        // Named cases read colours straight from s; only the default branch checks s for null.
        FxStyle s = type.isEmpty() ? null : FxStyle.of(type);

        // Most cases use t = (now·speed + i/n) % 1, spacing n elements evenly along a repeating
        // 0..1 rise that drives both height and fade.
        switch (type) {
            case "water" -> {
                // Soft rising ripples from the feet + droplets spiralling up.
                for (int i = 0; i < 3; i++) {
                    // Three ripples climb to 0.8h, shrinking from 1.1r to 0.65r and fading.
                    float t = (now * 0.04F + (float) i / 3.0F) % 1.0F;
                    FxGeometry.ring(b, cam, at.x, at.y + 0.06D + t * h * 0.8D, at.z,
                            r * (1.1F - t * 0.45F), 0.09F, s.glow(), 0.55F * (1.0F - t * 0.6F), 26);
                }
                for (int i = 0; i < 5; i++) {
                    float t = (now * 0.045F + (float) i / 5.0F) % 1.0F;
                    // 1.2566… is 2π/5, spacing five droplets evenly; the t·5 term winds them into
                    // a spiral as they rise, and the radius narrows by 30%.
                    double a = now * 0.15 + i * 1.2566370614359172D + t * 5.0D;
                    FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r * (1.0D - t * 0.3D),
                            at.y + 0.1D + t * h, at.z + Math.sin(a) * r * (1.0D - t * 0.3D),
                            0.09F, s.core(), s.glow(), 0.7F * (1.0F - t * 0.5F));
                }
            }
            case "fairy" -> {
                for (int i = 0; i < 7; i++) {
                    float t = (now * 0.04F + (float) i / 7.0F) % 1.0F;
                    // 0.8975… is 2π/7, spacing seven starbursts evenly.
                    double a = now * 0.12 + i * 0.8975979010256552D + t * 4.0D;
                    float tw = 0.5F + 0.5F * (float) Math.sin(now * 0.4D + i * 2.3D);
                    FxGeometry.starBurst(b, cam, L, U,
                            at.x + Math.cos(a) * r * (1.0D - t * 0.35D), at.y + 0.08D + t * (h + 0.3D),
                            at.z + Math.sin(a) * r * (1.0D - t * 0.35D),
                            0.16F * (1.0F - t * 0.3F), 0.05F, 5, s.glow(), s.core(),
                            (0.35F + tw * 0.45F) * (1.0F - t * 0.4F), (float) (now * 0.15D + i));
                }
            }
            case "grass" -> {
                for (int i = 0; i < 3; i++) {
                    double a = now * 0.05 + i * (Math.PI * 2.0 / 3.0);
                    // Three tendrils 120° apart rooted at 0.7r near the feet, each 0.75h tall.
                    FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * r * 0.7D, at.y + 0.05D,
                            at.z + Math.sin(a) * r * 0.7D, h * 0.75F, 0.2F, (float) a + now * 0.07F,
                            0.07F, s.glow(), s.accent(), 0.6F, 5);
                }
                for (int i = 0; i < 4; i++) {
                    float t = (now * 0.03F + (float) i / 4.0F) % 1.0F;
                    double a = i * 1.7D + now * 0.06D;
                    FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r * 0.8D, at.y + t * (h + 0.2D),
                            at.z + Math.sin(a) * r * 0.8D, 0.07F, s.core(), s.glow(), 0.6F * (1.0F - t * 0.5F));
                }
            }
            case "fire" -> {
                // Embers climb and burn out near the top; small tongue at the feet.
                for (int i = 0; i < 5; i++) {
                    float t = (now * 0.05F + (float) i / 5.0F) % 1.0F;
                    // Ember azimuths stay near i·2.3 with a ±0.4 sway, and their size pulses ±40%.
                    double a = i * 2.3D + Math.sin(now * 0.1D + i) * 0.4D;
                    FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r * 0.7D, at.y + 0.1D + t * h,
                            at.z + Math.sin(a) * r * 0.7D, 0.08F * (1.0F + 0.4F * (float) Math.sin(now * 0.6D + i)),
                            s.core(), s.accent(), 0.65F * (1.0F - t * 0.5F));
                }
                FxGeometry.flameTongue(b, cam, L, U, at.x, at.y + 0.05D, at.z, 0.6F, 0.3F, s.core(), s.accent(), 0.35F, now * 0.5F);
            }
            case "ice" -> {
                // Frost motes falling from above the head.
                for (int i = 0; i < 6; i++) {
                    float t = (now * 0.03F + (float) i / 6.0F) % 1.0F;
                    double a = i * 1.9D + t * 1.5D;
                    // Motes fall from h+0.3 to the feet; alpha is 0.3 at both ends and peaks at
                    // 0.6 midway.
                    FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r * 0.8D, at.y + h + 0.3D - t * (h + 0.3D),
                            at.z + Math.sin(a) * r * 0.8D, 0.07F, s.core(), s.glow(), 0.6F * (1.0F - Math.abs(t - 0.5F)));
                }
            }
            case "electric" -> {
                // Static crackle — short upward bolts re-forking every few ticks.
                long seed = (long) (now / 4.0F) * 733L + e.getId();
                Random rng = new Random(seed);
                for (int i = 0; i < 3; i++) {
                    double a = rng.nextDouble() * Math.PI * 2.0D;
                    // Bolts start in the lower half of the body and rise 0.5 to 0.9.
                    double y0 = at.y + rng.nextDouble() * h * 0.5D;
                    Vec3 p0 = new Vec3(at.x + Math.cos(a) * r * 0.8D, y0, at.z + Math.sin(a) * r * 0.8D);
                    FxGeometry.bolt(b, cam, L, U, p0, p0.add(0.0D, 0.5D + rng.nextDouble() * 0.4D, 0.0D), seed + i,
                            0.045F, s.core(), 0.65F, 3);
                }
            }
            case "psychic" -> {
                for (int i = 0; i < 3; i++) {
                    float t = (now * 0.035F + (float) i / 3.0F) % 1.0F;
                    // Rings rise through the body while shrinking from 1.05r to 0.75r and fading.
                    FxGeometry.glyph(b, cam, at.x, at.y + 0.1D + t * h, at.z,
                            r * (1.05F - t * 0.3F), 6, 0.06F, now * 0.03D + i, s.glow(), 0.5F * (1.0F - t * 0.6F), false);
                }
            }
            case "ghost" -> {
                // Spectral wisps that drift while rising.
                for (int i = 0; i < 3; i++) {
                    double a = now * 0.06 + i * (Math.PI * 2.0 / 3.0);
                    // Three wisps 120° apart rooted at 0.6r, 0.8h tall, with wider sway than the
                    // grass tendrils.
                    FxGeometry.tendril(b, cam, L, U, at.x + Math.cos(a) * r * 0.6D, at.y + 0.1D,
                            at.z + Math.sin(a) * r * 0.6D, h * 0.8F, 0.35F, (float) a * 1.6F + now * 0.09F,
                            0.06F, s.glow(), s.core(), 0.45F, 5);
                }
            }
            case "dragon" -> {
                // Slow rising spikes.
                for (int i = 0; i < 5; i++) {
                    float t = (now * 0.04F + (float) i / 5.0F) % 1.0F;
                    double a = i * 2.1D + now * 0.05D;
                    // Each spike is a short vertical stroke of 0.16, climbing the body as t
                    // advances.
                    FxGeometry.spike(b, cam, L, U, new Vec3(at.x + Math.cos(a) * r * 0.75D, at.y + t * h,
                            at.z + Math.sin(a) * r * 0.75D),
                            new Vec3(at.x + Math.cos(a) * r * 0.75D, at.y + t * h + 0.16D, at.z + Math.sin(a) * r * 0.75D),
                            0.05F, s.core(), s.accent(), 0.65F * (1.0F - t * 0.5F));
                }
            }
            case "poison" -> {
                for (int i = 0; i < 5; i++) {
                    float t = (now * 0.045F + (float) i / 5.0F) % 1.0F;
                    double a = i * 2.5D;
                    // Above t=0.85 the bubble grows to 0.13 and brightens, popping near the crown.
                    float size = t > 0.85F ? 0.13F : 0.07F + t * 0.03F;   // pop at the crown
                    FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r * 0.7D, at.y + 0.1D + t * h,
                            at.z + Math.sin(a) * r * 0.7D, size, s.core(), s.glow(),
                            (t > 0.85F ? 0.8F : 0.55F) * (1.0F - t * 0.3F));
                }
            }
            case "normal" -> {
                for (int i = 0; i < 5; i++) {
                    float t = (now * 0.05F + (float) i / 5.0F) % 1.0F;
                    double a = i * 1.3D;
                    // Fixed azimuths i·1.3 and a constant 0.78 last argument, so only height and
                    // alpha animate.
                    FxGeometry.starBurst(b, cam, L, U, at.x + Math.cos(a) * r * 0.6D, at.y + 0.2D + t * h,
                            at.z + Math.sin(a) * r * 0.6D, 0.14F, 0.05F, 4, s.glow(), 0xFFFFFF,
                            0.7F * (1.0F - t * 0.5F), 0.78F);
                }
            }
            case "fighting" -> {
                // Focused strike arcs at the core.
                for (int i = 0; i < 4; i++) {
                    float t = (now * 0.06F + (float) i / 4.0F) % 1.0F;
                    // Each stroke runs along the world x-axis across 0.8r, tilted up by 0.12,
                    // climbing the body's centre line.
                    Vec3 p0 = new Vec3(at.x, at.y + t * h, at.z);
                    FxGeometry.segment(b, cam, L, U, p0.add(-r * 0.4D, 0.0D, 0.0D), p0.add(r * 0.4D, 0.12D, 0.0D),
                            0.06F, s.core(), 0.7F * (1.0F - t * 0.5F));
                }
            }
            case "dark" -> {
                // Shadow wisps spiral down into the feet instead of up.
                for (int i = 0; i < 5; i++) {
                    float t = (now * 0.04F + (float) i / 5.0F) % 1.0F;
                    // 1−t makes these fall: height runs from h+0.4 to the feet, radius narrows
                    // from 1.1r to 0.5r, and alpha rises from 0.26 to 0.65 as they sink.
                    double a = -now * 0.12D + i * 1.2566370614359172D - t * 4.0D;
                    FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * r * (0.5D + (1.0F - t) * 0.6D),
                            at.y + (h + 0.4D) * (1.0F - t), at.z + Math.sin(a) * r * (0.5D + (1.0F - t) * 0.6D),
                            0.09F, s.core(), s.glow(), 0.65F * (0.4F + t * 0.6F));
                }
            }
            case "flying" -> {
                for (int i = 0; i < 5; i++) {
                    float t = (now * 0.03F + (float) i / 5.0F) % 1.0F;
                    // Sideways sway is ±0.5r on x and ±0.4r on z on separate clocks, so rising
                    // motes wander.
                    double sway = Math.sin(now * 0.15D + i * 2.0D) * r * 0.5D;
                    FxGeometry.spark(b, cam, L, U, at.x + sway, at.y + 0.15D + t * (h + 0.4D),
                            at.z + Math.cos(now * 0.13D + i) * r * 0.4D, 0.08F, s.core(), s.glow(),
                            0.6F * (1.0F - t * 0.5F));
                }
            }
            default -> {
                // Green restorative wisps (style colours over the green fallback).
                int glow = s != null ? s.glow() : MEND_GLOW;
                int core = s != null ? s.core() : MEND_CORE;
                int wisps = 6;
                for (int i = 0; i < wisps; i++) {
                    // Six wisps a sixth of a cycle apart: e.g. at now 0, i=3 has t=0.5, height
                    // 0.5(h+0.4) and radius 0.825r.
                    float t = (now * 0.035F + (float) i / wisps) % 1.0F;
                    double a = now * 0.07D + i * ((Math.PI * 2.0D) / wisps);
                    double rr = r * (1.0D - t * 0.35D);
                    FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * rr, at.y + t * (h + 0.4D),
                            at.z + Math.sin(a) * rr, 0.10F * (1.0F - t * 0.4F), core, glow, 0.7F * (1.0F - t * 0.6F));
                }
                // The floor ring sits 0.25 outside the wisps, its alpha pulsing between 0.18 and
                // 0.42.
                FxGeometry.ring(b, cam, at.x, at.y + 0.05D, at.z, r + 0.25F, 0.10F, glow,
                        0.30F + 0.12F * (float) Math.sin(now * 0.2F), 28);
            }
        }
    }

    /** Shatter burst: bright outer ring + sparks flying off the body. */
    private static void renderBreak(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    LivingEntity e, float p, String type) {
        // Partial tick 1.0 takes the entity's current-tick position, not an interpolated one.
        Vec3 at = e.getPosition(1.0F);
        float h = e.getBbHeight();
        // out = r + 1.9p expands the shatter while alpha = 0.9(1−p) fades it. Width 0.6 gives r
        // 0.86; at p=0.5, out is 1.81 and alpha 0.45.
        float r = Math.max(0.8F, e.getBbWidth() * 0.85F + 0.35F);
        float out = r + p * 1.9F;
        float alpha = (1.0F - p) * 0.9F;
        // Shatter recoloured by the broken shield's style (gold by default).
        FxStyle s = type.isEmpty() ? null : FxStyle.of(type);
        int glow = s != null ? s.glow() : GOLD_GLOW;
        int core = s != null ? s.core() : GOLD_CORE;

        // The ring expands at mid-body height.
        FxGeometry.ring(b, cam, at.x, at.y + h * 0.5D, at.z, out, 0.14F, glow, alpha * 0.6F, 32);
        int shards = 10;
        for (int i = 0; i < shards; i++) {
            // Ten shards 36° apart; odd ones are shifted 0.3 rad so they do not line up in pairs.
            double a = i * (Math.PI * 2.0D / shards) + (i % 2) * 0.3D;
            // Height offsets come from (i·37 % 100)/100 − 0.5, with no RNG, so the layout is the
            // same every frame: i=1 gives −0.13 and i=3 gives −0.39. Scaling by (1+p) widens the
            // vertical spread as the burst grows.
            double y = at.y + h * 0.5D + ((i * 37 % 100) / 100.0D - 0.5D) * h * 0.7D * (1.0F + p);
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(a) * out, y, at.z + Math.sin(a) * out,
                    0.13F * (1.0F - p * 0.5F), core, glow, alpha);
        }
    }
}
