package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Two stones are hefted at the user's and the target's shoulders, thrown past each
 * other on crossing lanes -- the user's stone to the target, the target's to the
 * user -- and sink into the ground where they land, leaving rubble and heat wisps.
 */
final class PowerSwapFx extends AbstractMoveFx {

    // ---- palette (ARGB) ----
    private static final int EMBER        = -1555410;   // the carrying burn
    private static final int EMBER_DEEP   = -9760504;   // ember in shadow
    private static final int AMBER        = -26066;     // the other stone's glow
    private static final int AMBER_DEEP   = -8766204;   // amber in shadow
    private static final int SLAG         = -15199984;  // the dark core of the stone
    private static final int SLAG_BLACK   = -16251643;  // pocket darks
    private static final int GRIT         = -12109005;  // dust
    private static final int WHITE        = -3102;      // flash core

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ---- phase beats (nominal ticks), scaled to the duration per instance ----
    private static final int NOMINAL = 48;
    private static final int HEFT_N = 16;   // heft: both stones gather
    private static final int CROSS_N = 23;  // the lanes cross
    private static final int LAND_N = 30;   // landing
    private static final int SUNK_N = 40;   // fully sunk
    private static final int END_N  = 48;   // heat wisps end

    // ---- size fractions of the body spans ----
    private static final double SHOULDER_OUT = 0.78;  // hand offset from center / span
    private static final double SHOULDER_UP  = 0.34;  // hand height / body height
    private static final double LANE_GAP = 0.35;      // vertical gap between the two lanes
    private static final double FLOOR_CLEAR = 0.30;   // lanes never dip nearer the floor
    private static final double MASS_WIDE = 0.26;     // stone body half-span / span
    private static final double MASS_TALL = 0.20;     // stone body half-height / span

    // ---- roughness of the dark stone lump ----
    private static final float MASS_ROUGH = 0.34f;

    // ---- extras ----
    private static final int SPURS = 6;
    private static final int FISSURES = 5;
    private static final int CLODS = 8;
    private static final int CLOD_FLIGHT = 5;     // ticks a hauled clod takes to arrive
    private static final int UPTHROW = 7;
    private static final int SPOIL_PANELS = 10;

    private static final double USER_PROBE = 3.5;

    // ---- scaled beats ----
    private final int heftEnd, crossTick, landTick, sunkTick, endTick;

    // ---- the user's body, tracked by its drawn box ----
    private Entity user;
    private boolean userSought;
    private Vec3 userCenter;
    private double userSpan = 1.0, userHeight = 1.4;
    private double floorY;

    /** Lane starts, frozen at throw time. */
    private Vec3 redFrom, amberFrom;
    private double redSize = 0.3, amberSize = 0.3;   // stone sizes, frozen at throw time
    private double laneMidY = Double.NaN;            // shared lane height, frozen at throw time

    /** A clod hauled from a body up to its stone. */
    private record Clod(Vec3 from, Vec3 to, double span, int born, long seed, boolean red) {}
    private final ArrayDeque<Clod> clods = new ArrayDeque<>();

    private float shoveFlash, landFlash;   // decaying real-tick impulses
    private boolean landed;

    PowerSwapFx(Vec3 source, Entity target, Vec3 targetFallback,
                float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.heftEnd = beat(HEFT_N);
        // Each beat is pushed a few ticks past the one before, so a very short duration cannot
        // collapse or reorder the phases; the flight and sink divisions then never see a zero
        // span.
        this.crossTick = Math.max(heftEnd + 2, beat(CROSS_N));
        this.landTick = Math.max(crossTick + 3, beat(LAND_N));
        this.sunkTick = Math.max(landTick + 5, beat(SUNK_N));
        this.endTick = Math.max(sunkTick + 2, beat(END_N));
        this.userCenter = source;
        this.floorY = targetFallback.y;
        trackBodies();
    }

    private int beat(int nominal) {
        // Scales a nominal beat to this instance's duration, never below 1. With duration 24,
        // CROSS_N 23 gives round(11.5) = 12; with duration 4, HEFT_N 16 gives round(1.33) = 1.
        return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0.0f ? 0.0f : (v > 1.0f ? 1.0f : v);
    }

    /** Refreshes the user's center and size from its live box, and the floor height. */
    private void trackBodies() {
        // The world is searched for the user only once; later calls reuse the result, including a
        // null one.
        if (!userSought) {
            userSought = true;
            user = probeUser();
        }
        // A removed user falls back to the estimate below rather than keeping its last box.
        if (user != null && !user.isRemoved()) {
            AABB b = drawnBox(user);
            userCenter = b.getCenter();
            userSpan = Math.max(0.8, Math.max(b.getXsize(), b.getZsize()));
            userHeight = Math.max(0.8, b.getYsize());
        } else {
            // Without a body, the user is sized from the target's box and takes the same 0.8 floor
            // on span and height.
            userSpan = Math.max(0.8, targetBox.getSize());
            userHeight = Math.max(0.8, targetBox.getYsize());
            // no body found: place the center a little below the source
            userCenter = new Vec3(source.x, source.y - userHeight * 0.22, source.z);
        }
        // The floor is the lower of the user's feet and the target's box bottom, so landing spots
        // and rubble never sit above either body's footing.
        floorY = Math.min(userCenter.y - userHeight * 0.5, targetBox.minY);
    }

    /** The non-target entity whose drawn box holds the source position, nearest first. */
    private Entity probeUser() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        Entity foe = targetEntity();
        Entity best = null;
        double bestD = Double.MAX_VALUE;
        // Only entities within USER_PROBE of the source on every axis are considered; the
        // containment test below is stricter still.
        AABB probe = new AABB(source.subtract(USER_PROBE, USER_PROBE, USER_PROBE),
                source.add(USER_PROBE, USER_PROBE, USER_PROBE));
        // The target is skipped, so the source can never resolve to the foe even when both boxes
        // hold it.
        for (Entity e : level.getEntities((Entity) null, probe)) {
            if (e.isRemoved() || e == foe) continue;
            // The box is widened by 0.75 so a source near the body's edge still counts as inside.
            if (!drawnBox(e).inflate(0.75).contains(source)) continue;
            double d = drawnBox(e).getCenter().distanceToSqr(source);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    /** Unit axis from one point to another; falls back to across(). */
    private Vec3 laneAxis(Vec3 from, Vec3 to) {
        Vec3 a = to.subtract(from);
        // Near-coincident points have no usable direction, so the cross axis stands in rather than
        // normalizing a zero vector.
        return a.lengthSqr() < 1.0e-6 ? across() : a.normalize();
    }

    /** Horizontal axis perpendicular to the throw line. */
    private Vec3 across() {
        Vec3 a = new Vec3(-dir.z, 0, dir.x);
        // A vertical or zero throw direction leaves no horizontal perpendicular, so world X is
        // used.
        return a.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : a.normalize();
    }

    private double targetSpan() {
        return Math.max(0.8, Math.max(targetBox.getXsize(), targetBox.getZsize()));
    }

    // ---- the shoulder hands: where each stone is gripped and where it lands -------

    private Vec3 userShoulder() {
        // The user grips on the positive cross side and the target on the negative one, so the two
        // stones start on opposite sides of the throw line and their lanes cross.
        return userCenter.add(across().scale(userSpan * SHOULDER_OUT))
                .add(0, userHeight * SHOULDER_UP, 0);
    }

    private Vec3 targetShoulder() {
        return targetCenter.subtract(across().scale(targetSpan() * SHOULDER_OUT))
                .add(0, targetBox.getYsize() * SHOULDER_UP, 0);
    }

    /** Landing spots: each stone settles just inside the other body's footprint. */
    private Vec3 redTo() {
        // Each stone lands 0.30 of a span off center on the same side as the other body's grip,
        // just inside its footprint and not at its center.
        return targetCenter.subtract(across().scale(targetSpan() * 0.30))
                .add(0, targetBox.getYsize() * 0.08, 0);
    }

    private Vec3 amberTo() {
        return userCenter.add(across().scale(userSpan * 0.30))
                .add(0, userHeight * 0.08, 0);
    }

    private double laneMid() {
        // Until the throw freezes laneMidY it is NaN, and the lane height follows the live
        // shoulders.
        return Double.isNaN(laneMidY)
                ? (userShoulder().y + targetShoulder().y) * 0.5 : laneMidY;
    }

    /** The red lane runs above the shared height, the amber lane below it. */
    private double redLevel() {
        // The red lane's underside clears the shared height by half LANE_GAP, and amber's top sits
        // the same distance below, so the stones pass apart. At span 1.0: half-height 0.20, so red
        // runs 0.375 above mid and amber 0.375 below.
        return laneMid() + massHalfHeight(redSize) + LANE_GAP * 0.5;
    }

    private double amberLevel() {
        return laneMid() - massHalfHeight(amberSize) - LANE_GAP * 0.5;
    }

    // ---- pure arc math ------------------------------------------------------------

    /** Half-height of a stone body of the given span. */
    private double massHalfHeight(double span) {
        return span * MASS_TALL;
    }

    /** Position along a lane: horizontal lerp from->to, height easing from the lane
     *  level to the landing height, kept clear of the floor. */
    private Vec3 laneAt(Vec3 from, Vec3 to, float k, double level, double radius) {
        Vec3 flat = from.lerp(to, k);
        // Height eases quadratically from the lane level to the landing height: at k 0.5 it has
        // covered only a quarter of the drop, so the stone stays high and then falls.
        double y = level + (to.y - level) * (k * k);
        // A stone's bottom stays FLOOR_CLEAR above the floor even where the landing spot is lower.
        double lowest = floorY + radius + FLOOR_CLEAR;
        return new Vec3(flat.x, Math.max(lowest, y), flat.z);
    }

    /** Flight progress from the end of the heft to landing, eased. */
    private float flight(float t) {
        if (t <= heftEnd) return 0.0f;
        float k = clamp01((t - heftEnd) / Math.max(1, landTick - heftEnd));
        // The 0.78 exponent front-loads the motion: at half time progress is about 0.58.
        return (float) Math.pow(k, 0.78);
    }

    /** Burial progress after landing. 1 = fully sunk. */
    private float sinking(float t) {
        if (t <= landTick) return 0.0f;
        return clamp01((t - landTick) / Math.max(1, sunkTick - landTick));
    }

    // ---- sim ------------------------------------------------------------------------

    @Override
    protected void onTick() {
        trackBodies();

        // age starts at 1, so the opening sounds play once on the first tick.
        if (age == 1) {
            sound(source, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.55f, 0.6f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5f, 0.52f);
            sound(source, SoundEvents.GRAVEL_BREAK, 0.4f, 0.7f);
        }

        // ---- phase 1: heft -- both stones gather at the shoulders ----
        if (age <= heftEnd) {
            // This tick's build fraction, reaching 1 exactly at heftEnd.
            gatherSelf((float) age / heftEnd);
            float build = age / (float) heftEnd;

            // clods hauled from each body up to its stone
            if (age * CLODS / heftEnd != (age - 1) * CLODS / heftEnd) {
                haulClod(userCenter, userShoulder(), userSpan, EMBER, true);
                haulClod(targetCenter, targetShoulder(), targetSpan(), AMBER, false);
            }

            if (age % 4 == 0) {
                // the creak climbs in pitch as the heft builds
                sound(source, SoundEvents.STONE_BREAK, 0.24f, 0.55f + build * 0.25f);
                sound(targetCenter, SoundEvents.TUFF_BREAK, 0.22f, 0.6f + build * 0.25f);
            }

            // From here on the lanes use these snapshots, so bodies moving during flight cannot
            // bend a stone's path; the landing spots are still live.
            if (age == heftEnd) {
                // freeze the lanes and the stone sizes at throw time
                redFrom = userShoulder();
                amberFrom = targetShoulder();
                laneMidY = (redFrom.y + amberFrom.y) * 0.5;
                redSize = userSpan;
                amberSize = targetSpan();
                thrustSelf(0.0f);
                sound(source, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.8f, 0.8f);
                sound(source, SoundEvents.WIND_CHARGE_THROW, 0.5f, 0.72f);
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.55f, 0.5f);
            }
            // No later phase runs during the heft, even when a short duration pushes later beats
            // close.
            return;
        }

        // ---- phase 2: flight along the crossing lanes ----
        if (age < landTick) {
            float k = flight(age);

            if (age % 3 == 0) {
                sound(midpoint(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.18f, 0.6f + k * 0.35f);
            }

            Vec3 red = laneAt(redFrom, redTo(), k, redLevel(), massHalfHeight(redSize));
            Vec3 amber = laneAt(amberFrom, amberTo(), k, amberLevel(), massHalfHeight(amberSize));

            // dust and embers shed along the lanes
            puff(red.add(jitter(0.2)), dir.scale(-0.02).add(jitter(0.015)),
                    14, 0.26f, 0.035f, GRIT, 0.3f);
            puff(amber.add(jitter(0.2)), dir.scale(0.02).add(jitter(0.015)),
                    14, 0.26f, 0.035f, GRIT, 0.28f);
            mote(red.add(jitter(0.25)), jitter(0.03), 8, 0.05f, EMBER, WHITE, 0.004f, 0.92f);
            mote(amber.add(jitter(0.25)), jitter(0.03), 8, 0.05f, AMBER, WHITE, 0.004f, 0.92f);
        }

        // ---- the crossing: flash and dust where the lanes pass ----
        if (age == crossTick) {
            // Set at full strength once; the decay at the end of every tick fades it. At 0.82 per
            // tick it drops below the 0.03 draw cutoff after about 18 ticks.
            shoveFlash = 1.0f;
            sound(midpoint(), SoundEvents.NETHERITE_BLOCK_PLACE, 0.6f, 0.7f);
            sound(midpoint(), SoundEvents.TUFF_BREAK, 0.4f, 0.8f);
            for (int i = 0; i < 8; i++) {
                puff(midpoint().add(jitter(0.6)), jitter(0.05), 16 + rnd.nextInt(6),
                        0.34f, 0.05f, GRIT, 0.26f);
            }
        }

        // ---- phase 3: landing ----
        if (age >= landTick && !landed) {
            landed = true;
            landFlash = 1.0f;
            strikeTarget(0.5f, React.CRUMPLE);
            recoilSelf(0.45f, 2.0f);
            traumaNear(0.10f, 16);

            sound(targetCenter, SoundEvents.ANVIL_LAND, 0.85f, 0.75f);
            sound(targetCenter, SoundEvents.STONE_BREAK, 0.6f, 0.58f);
            sound(source, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.55f, 0.5f);

            // dust collars, one per crash site
            collar(redTo(), targetSpan(), EMBER);
            collar(amberTo(), userSpan, AMBER);
        }

        // a short brace right after impact
        if (age > landTick && age <= landTick + 4) {
            braceSelf(0.55f);
        }

        // ---- phase 4: sinking ----
        if (age > landTick && age < sunkTick && age % 3 == 0) {
            sound(targetCenter, SoundEvents.STONE_BREAK, 0.2f, 0.5f + sinking(age) * 0.3f);
        }

        // fully sunk
        if (age == sunkTick) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.45f, 0.8f);
            sound(source, SoundEvents.COPPER_BULB_TURN_ON, 0.35f, 0.7f);
        }

        // embers rising off the buried stones
        if (age > sunkTick && age < endTick && age % 4 == 0) {
            mote(redTo().add(jitter(0.3)), new Vec3(0, 0.025, 0).add(jitter(0.012)),
                    14, 0.045f, EMBER, AMBER, -0.002f, 0.94f);
            mote(amberTo().add(jitter(0.3)), new Vec3(0, 0.025, 0).add(jitter(0.012)),
                    14, 0.045f, AMBER, EMBER, -0.002f, 0.94f);
        }

        // Both impulses decay every tick, including heft ticks, because the heft returns early
        // only before reaching here... the heft ticks do return early, but the impulses are still
        // zero then.
        shoveFlash *= 0.82f;
        landFlash *= 0.86f;
    }

    /** Spawns a clod flying from a body up to its stone, with a mote and a dust puff. */
    private void haulClod(Vec3 chest, Vec3 pile, double span, int hot, boolean red) {
        Vec3 at = chest.add(jitter(span * 0.45));
        // Each spawn mote starts moving about a sixth of the way toward the stone per tick.
        Vec3 run = pile.subtract(at).scale(0.16);
        mote(at, run, 7, 0.06f, hot, WHITE, -0.004f, 0.95f);
        puff(at, run.scale(0.7), 10, 0.2f, 0.02f, GRIT, 0.22f);
        clods.addLast(new Clod(at, pile.add(jitter(span * 0.12)), span, age,
                rnd.nextLong(), red));
        while (clods.size() > 16) clods.removeFirst();
    }

    private void collar(Vec3 at, double span, int hot) {
        for (int i = 0; i < 12; i++) {
            // Twelve puffs and motes are spaced 30 degrees apart around the crash site at 0.4 of a
            // span out.
            double a = 2.0 * Math.PI * i / 12.0;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 foot = new Vec3(at.x, floorY + 0.06, at.z).add(out.scale(span * 0.4));
            puff(foot, out.scale(0.09).add(0, 0.015, 0), 18 + rnd.nextInt(8),
                    0.30f, 0.055f, GRIT, 0.34f);
            mote(foot.add(0, 0.1, 0), out.scale(0.07).add(0, 0.05, 0),
                    12, 0.05f, hot, WHITE, 0.006f, 0.93f);
        }
    }

    private Vec3 midpoint() {
        // Before the throw the live shoulders are used, so the crossing point can be found at any
        // tick.
        Vec3 a = redFrom == null ? userShoulder() : redFrom;
        Vec3 b = amberFrom == null ? targetShoulder() : amberFrom;
        return a.lerp(b, 0.5);
    }

    // ---- render ---------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam,
                              Vector3f camLeft, Vector3f camUp, float t) {
        trackBodies();
        float k = flight(t);
        float sink = sinking(t);
        // Over the heft the stones grow with a smoothstep ease, 0 to 1 with flat ends; at half the
        // heft ease is 0.5.
        float grow = t <= heftEnd ? clamp01(t / heftEnd) : 1.0f;
        float ease = grow * grow * (3.0f - 2.0f * grow);
        Vec3 redAt = massPos(redFrom == null ? userShoulder() : redFrom, redTo(), k, sink,
                redLevel(), redSize, t <= heftEnd ? userShoulder() : null);
        Vec3 amberAt = massPos(amberFrom == null ? targetShoulder() : amberFrom, amberTo(), k, sink,
                amberLevel(), amberSize, t <= heftEnd ? targetShoulder() : null);
        // Before the throw the stone's size follows the live body; after it, the frozen size.
        double redSpan = t <= heftEnd ? userSpan : redSize;
        double amberSpan = t <= heftEnd ? targetSpan() : amberSize;
        // Stones shrink to nothing as they sink; at sink 1 both vanish.
        float shrink = ease * (1.0f - sink);   // stones shrink away as they sink

        rind(buffer, cam, camLeft, camUp, redAt, redSpan * shrink, t * 0.33,
                7717, EMBER, EMBER_DEEP, 0.9f * fade);
        rind(buffer, cam, camLeft, camUp, amberAt, amberSpan * shrink, -t * 0.33,
                9931, AMBER, AMBER_DEEP, 0.9f * fade);

        // hot trails behind each stone during flight
        if (k > 0.0f && k < 1.0f) {
            smear(buffer, cam, camLeft, camUp, redFrom, redTo(), k, redLevel(), redSize, EMBER_DEEP, EMBER);
            smear(buffer, cam, camLeft, camUp, amberFrom, amberTo(), k, amberLevel(), amberSize, AMBER_DEEP, AMBER);
        }

        // flash discs at the crossing
        if (shoveFlash > 0.03f) {
            // The crossing disc starts at 0.7 of the larger stone's span and grows toward 2.6 of
            // it as the flash fades.
            float r = (float) (Math.max(redSize, amberSize) * (0.7 + (1.0f - shoveFlash) * 1.9));
            Vec3 redRun = laneAxis(redFrom == null ? userShoulder() : redFrom, redTo());
            Vec3 amberRun = laneAxis(amberFrom == null ? targetShoulder() : amberFrom, amberTo());
            // each disc sits half a stone body ahead along its own lane
            double step = Math.max(redSize, amberSize) * MASS_WIDE * 0.5;
            FxGeometry.disc(buffer, cam, redAt.add(redRun.scale(step)), redRun,
                    r, 18, WHITE, EMBER, 0.55f * shoveFlash * fade, 0.0f);
            FxGeometry.disc(buffer, cam, amberAt.add(amberRun.scale(step)), amberRun,
                    r, 18, WHITE, AMBER, 0.5f * shoveFlash * fade, 0.0f);
        }

        // the crash-site ring blooms outward off the floor
        if (landFlash > 0.03f) {
            float open = 1.0f - landFlash;
            FxGeometry.disc(buffer, cam, new Vec3(redTo().x, floorY + 0.05, redTo().z), UP,
                    (float) (targetSpan() * (0.5 + open * 1.1)),
                    22, WHITE, EMBER, 0.55f * landFlash * fade, 0.0f);
            FxGeometry.disc(buffer, cam, new Vec3(amberTo().x, floorY + 0.05, amberTo().z), UP,
                    (float) (userSpan * (0.5 + open * 1.1)),
                    22, WHITE, AMBER, 0.5f * landFlash * fade, 0.0f);
        }

        // heat wisps rising from each burial site
        if (t >= sunkTick) {
            // The wisps fade over the last 6 ticks before endTick and are gone from endTick on.
            float hold = clamp01((endTick - t) / 6.0f);
            heat(buffer, cam, camLeft, camUp, redTo(), targetSpan(), t, EMBER, AMBER, hold);
            heat(buffer, cam, camLeft, camUp, amberTo(), userSpan, t + 3.0f, AMBER, EMBER, hold * 0.9f);
        }
    }

    /**
     * The dark pass repeats the render-pass position and size math, so the lumps stay aligned with
     * their glowing rinds.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam,
                              Vector3f camLeft, Vector3f camUp, float t) {
        float k = flight(t);
        float sink = sinking(t);
        float grow = t <= heftEnd ? clamp01(t / heftEnd) : 1.0f;
        float ease = grow * grow * (3.0f - 2.0f * grow);
        float shrink = ease * (1.0f - sink);

        // ---- landing rubble around each crash site ----
        if (landFlash > 0.03f) {
            spoil(fog, cam, redTo(), targetSpan(), 4231);
            spoil(fog, cam, amberTo(), userSpan, 8867);
        }

        // ---- hauled clods and their straps, during and just after the heft ----
        if (t <= heftEnd + 5) {
            haulage(fog, cam, t);
            straps(fog, cam, t);
        }
        if (t <= heftEnd) {
            // strain bands from each body up to its stone
            strain(fog, cam, userCenter, userShoulder(), userSpan, ease);
            strain(fog, cam, targetCenter, targetShoulder(), targetSpan(), ease);
        }

        // Skips the lumps when too small to see, before their positions are worked out.
        if (shrink <= 0.03f) return;   // stones not grown yet or already sunk
        Vec3 redAt = massPos(redFrom == null ? userShoulder() : redFrom, redTo(), k, sink,
                redLevel(), redSize, t <= heftEnd ? userShoulder() : null);
        Vec3 amberAt = massPos(amberFrom == null ? targetShoulder() : amberFrom, amberTo(), k, sink,
                amberLevel(), amberSize, t <= heftEnd ? targetShoulder() : null);
        double redSpan = (t <= heftEnd ? userSpan : redSize) * shrink;
        double amberSpan = (t <= heftEnd ? targetSpan() : amberSize) * shrink;
        core(fog, cam, redAt, redSpan, t * 0.33, 7717, 0.92f * fade);
        core(fog, cam, amberAt, amberSpan, -t * 0.33, 9931, 0.92f * fade);
    }

    /** Hauled clods flying from each body up to its stone. */
    private void haulage(VertexConsumer fog, Vec3 cam, float t) {
        for (Clod c : clods) {
            float k = clamp01((t - c.born()) / (float) CLOD_FLIGHT);
            // A clod is drawn only while it is in flight, never before its birth tick or after
            // arrival.
            if (k <= 0.0f || k >= 1.0f) continue;
            double r = c.span() * 0.05 * (1.0 - k * 0.45);
            FxGeometry.boulder(fog, cam, c.from().lerp(c.to(), k),
                    (float) r, (float) (r * 0.8), (float) r, 0.4f,
                    c.seed(), (c.red() ? 1 : -1) * (c.born() + t * 0.5),
                    SLAG, SLAG_BLACK, 0.9f * fade);
        }
    }

    /** Short dark bands trailing each clod during the first part of its flight. */
    private void straps(VertexConsumer fog, Vec3 cam, float t) {
        for (Clod c : clods) {
            float age = t - c.born();
            // Straps draw only over the first 40% of a clod's flight, 2 ticks at CLOD_FLIGHT 5.
            if (age <= 0.0f || age > CLOD_FLIGHT * 0.4f) continue;
            float k = clamp01(age / (float) CLOD_FLIGHT);
            FxGeometry.shard(fog, cam, c.from(), c.from().lerp(c.to(), k),
                    (float) (c.span() * 0.035), GRIT, SLAG,
                    0.55f * (1.0f - age * 0.4f) * fade);
        }
    }

    /** A dark band from a body's chest up under its stone while the heft builds. */
    private void strain(VertexConsumer fog, Vec3 cam, Vec3 chest, Vec3 pile, double span, float ease) {
        float alpha = 0.7f * ease * fade;
        if (alpha <= 0.02f) return;
        Vec3 under = pile.subtract(0, massHalfHeight(span) * 0.8, 0);
        FxGeometry.shard(fog, cam, chest, under, (float) (span * 0.06),
                GRIT, SLAG, alpha);
    }

    /** Landing rubble: leaning stubs and a low broken wall around a crash site. */
    private void spoil(VertexConsumer fog, Vec3 cam, Vec3 at, double span, long seed) {
        float alpha = 0.85f * landFlash * fade;
        if (alpha <= 0.02f) return;
        float lean = (1.0f - landFlash) * 0.9f;   // stubs lean outward as the flash fades

        // stubs fanned out around the site
        Random r = new Random(seed);
        for (int i = 0; i < 7; i++) {
            double a = (2.0 * Math.PI / 7) * i + r.nextDouble() * 0.4;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 base = new Vec3(at.x, floorY, at.z).add(out.scale(span * 0.45));
            Vec3 tip = base.add(out.scale(span * 0.55 * lean))
                    .add(0, span * 0.55 * (1.0f - lean * 0.5f), 0);
            FxGeometry.shard(fog, cam, base, tip, (float) (span * 0.11),
                    SLAG, GRIT, alpha);
        }

        // a low ring of wall panels rising as the flash fades
        float height = (float) (span * 0.18 * (1.0f - landFlash));
        for (int i = 0; i < SPOIL_PANELS; i++) {
            // Ten panels of 0.2 pi each span 2 pi, so SPOIL_PANELS must stay at 10 for the ring to
            // close.
            double a0 = Math.PI * 0.2 * i, a1 = Math.PI * 0.2 * (i + 1);
            Vec3 p0 = new Vec3(at.x, floorY, at.z).add(
                    Math.cos(a0) * span * 0.45, 0, Math.sin(a0) * span * 0.45);
            Vec3 p1 = new Vec3(at.x, floorY, at.z).add(
                    Math.cos(a1) * span * 0.45, 0, Math.sin(a1) * span * 0.45);
            FxGeometry.wall(fog, cam, p0, p1, height,
                    GRIT, SLAG_BLACK, alpha * 0.8f, alpha * 0.3f);
        }
    }

    /** Where a stone sits: held at the shoulder during the heft, then on its lane,
     *  then gliding toward its landing spot while it sinks. */
    private Vec3 massPos(Vec3 from, Vec3 to, float k, float sink, double level, double span, Vec3 held) {
        // A held position overrides the lane during the heft.
        if (held != null) return held;
        Vec3 onLane = laneAt(from, to, k, level, massHalfHeight(span));
        if (sink <= 0.0f) return onLane;
        // While sinking, the stone glides from its lane position to the landing spot, where its
        // size falls to nothing.
        return onLane.lerp(to, sink);
    }

    /** The dark occlusion lump of a stone. */
    private void core(VertexConsumer fog, Vec3 cam, Vec3 at, double span, double yaw, long seed, float alpha) {
        if (alpha <= 0.02f || span <= 0.02) return;
        FxGeometry.boulder(fog, cam, at,
                (float) (span * MASS_WIDE), (float) (span * MASS_TALL), (float) (span * MASS_WIDE),
                MASS_ROUGH, seed, yaw, SLAG, SLAG_BLACK, alpha);
    }

    /** The hot rind of a stone: jutting spurs, ember cracks and a central spark. */
    private void rind(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                      Vec3 at, double span, double spin, long seed, int hot, int deep, float alpha) {
        if (alpha <= 0.02f || span <= 0.02) return;
        float r = (float) (span * MASS_WIDE);

        // spurs jutting from the silhouette, hot tips
        for (int i = 0; i < SPURS; i++) {
            double a = spin + (Math.PI * 2.0 / SPURS) * i;
            // Tilt steps -0.72, 0, +0.72 through i % 3, so spurs ride low, level or high in turn.
            double tilt = ((i % 3) - 1) * 0.72;   // some ride high, some low
            Vec3 out = new Vec3(Math.cos(a) * Math.cos(tilt), Math.sin(tilt), Math.sin(a) * Math.cos(tilt));
            Vec3 base = at.add(out.scale(r * 0.55));
            Vec3 tip = at.add(out.scale(r * (1.3 + (i % 2) * 0.28)));
            FxGeometry.shard(buffer, cam, base, tip, r * 0.26f, deep, hot, alpha * 0.9f);
        }

        // ember cracks across the surface
        Random cracks = new Random(seed);
        for (int i = 0; i < FISSURES; i++) {
            double a0 = spin * 0.5 + cracks.nextDouble() * Math.PI * 2.0;
            double a1 = a0 + 1.1 + cracks.nextDouble();
            double h0 = (cracks.nextDouble() - 0.5) * r * 1.2;
            double h1 = (cracks.nextDouble() - 0.5) * r * 1.2;
            Vec3 p0 = at.add(Math.cos(a0) * r * 0.95, h0, Math.sin(a0) * r * 0.95);
            Vec3 p1 = at.add(Math.cos(a1) * r * 0.95, h1, Math.sin(a1) * r * 0.95);
            FxGeometry.segment(buffer, cam, camLeft, camUp, p0, p1, r * 0.13f, hot, alpha * 0.75f);
        }

        // the glow at the center
        FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                r * 0.5f, WHITE, hot, alpha * 0.5f);
    }

    /** A hot ribbon trailing a stone along its lane. */
    private void smear(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                       Vec3 from, Vec3 to, float k, double level, double span, int deep, int hot) {
        if (from == null) return;
        Vec3[] pts = new Vec3[6];
        for (int i = 0; i < pts.length; i++) {
            // Trail points lag the stone by 0.06 of progress each, clamped at the lane start; the
            // last point is the stone itself.
            float kk = Math.max(0.0f, k - (pts.length - 1 - i) * 0.06f);
            pts[i] = laneAt(from, to, kk, level, massHalfHeight(span));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.05f,
                (float) (span * MASS_WIDE * 1.5), deep, hot, 0.0f, 0.5f * fade);
    }

    /** Heat wisps rising from a burial site after sinking. */
    private void heat(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                      Vec3 at, double span, float t, int hot, int cool, float hold) {
        float alpha = 0.55f * hold * fade;
        if (alpha <= 0.02f) return;
        for (int i = 0; i < 3; i++) {
            Vec3[] pts = new Vec3[5];
            for (int j = 0; j < pts.length; j++) {
                double up = j / (double) (pts.length - 1);
                // Wisps sway on phases offset per index, so the three never move together.
                double wob = Math.sin(t * 0.22 + i * 2.1 + up * 3.4) * span * 0.16;
                pts[j] = at.add(wob, up * span * 0.8, Math.cos(t * 0.19 + i * 1.7 + up * 3.0) * span * 0.14);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    (float) (span * 0.14), 0.02f, hot, cool, alpha, 0.0f);
        }
        FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                (float) (span * 0.18), hot, cool, alpha * 0.6f);
    }
}
