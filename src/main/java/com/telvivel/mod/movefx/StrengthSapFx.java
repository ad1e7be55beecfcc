/*
 * Plays a timed root-and-sap effect between a caster point and a target. onTick advances the
 * phases by age: a burrow until burrowEnd, surfacing, a fastening at fastenTick, a draw until
 * drawEnd, a flood until floodEnd, then a withering. Along the way it updates shared progress
 * fields, latched flags, decaying flashes and a list of short-lived clods. renderCore and
 * renderDark only read that state, together with the frame time t, to build geometry through
 * FxGeometry, so every visual follows whatever onTick last set. The phase boundaries are computed
 * once in the constructor from the duration and then stay fixed.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Strength Sap: a root ridge burrows from the caster to the target, surfaces into a
 * head-root that fastens onto it, draws sap back along the ridge, then floods a sap
 * column at the caster before the roots wither away. Timeline beats are given on a
 * 52-step nominal timeline and scaled onto the actual duration.
 */
final class StrengthSapFx extends AbstractMoveFx {

    private static final int SAP = 0xFFE0872C;        // liquid bright sap
    private static final int SAP_HOT = 0xFFFFD36B;    // sap at full draw
    private static final int ROOT = 0xFF3E7A32;       // living root cord
    private static final int ROOT_DARK = 0xFF1C3A18;  // dark bark
    private static final int SOIL = 0xFF34281A;       // tunnel/spoil earth
    private static final int CRUST = 0xFF4E3B22;      // peeled tunnel crust
    private static final int DULL = 0xFF6B6558;       // sap-spent dull bark

    /**
     * Beat positions on the 52-step nominal timeline; beat() rescales each one onto the real
     * duration before use.
     */
    private static final int NOMINAL = 52;
    private static final int BURROW_N = 16;
    private static final int DRAW_N = 32;
    private static final int FLOOD_N = 42;
    private static final int END_N = 52;

    /**
     * Segment, side and plate counts for the ridge geometry; raising them adds vertices to every
     * frame's output.
     */
    private static final int RIDGE_STEPS = 14, RIDGE_SIDES = 6, RIDGE_PLATES = 7;
    private static final int ARCH_SEGS = 5;
    private static final int HEAD_SEGS = 6, HOOKS = 4;
    private static final int TAPS = 4, TAP_POINTS = 6;
    /**
     * Two column surges at the caster: the second starts SURGE_GAP ticks after the first, and each
     * takes SURGE_RISE ticks to grow.
     */
    private static final int SURGES = 2, SURGE_GAP = 6;
    private static final float SURGE_RISE = 6.0f;
    private static final int COLUMN_SIDES = 10, TINES = 8;
    /**
     * Tilt of each tine away from vertical, stored in radians for Math.sin/cos.
     */
    private static final double TINE_SPLAY = Math.toRadians(40);
    /** clod lifetime (ticks) */
    private static final int CLOD_LIFE = 8;
    /**
     * Height added to every path point, so the ridge sits slightly above groundY.
     */
    private static final double RIDGE_LIFT = 0.14;
    /** base ridge thickness (foot-high) */
    private static final float RIDGE_THICK = 0.26f;
    /** ticks for the head-root to rear up after surfacing */
    private static final int REAR_TICKS = 5;
    /** ticks for the sap front to run the whole ridge */
    private static final float SAP_RUN = 9f;
    /** path meander amplitude (meters) and waves */
    private static final double WANDER = 0.75;
    private static final double WANDER_WAVES = 1.6;
    /**
     * Small height above groundY used for the flash ring and the sap column base.
     */
    private static final double LIFT = 0.05;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * Mutable record of one spoil clod: position, size, spin, a shape seed and the tick it was
     * spawned on, which sets its lifetime.
     */
    private static final class Clod { Vec3 at; float half; double yaw; long seed; int born; }

    /**
     * Caster position dropped to the target's ground level; the ridge path starts here.
     */
    private final Vec3 origin;
    private final double groundY;
    /**
     * Unit horizontal vector across the caster-to-target line; the path meander, clod and plate
     * offsets and the yoke all use it.
     */
    private final Vec3 lateral;
    /**
     * Random phase fixed at construction, so the meander keeps the same shape on every frame.
     */
    private final double wanderPhase;

    /**
     * Written only by onTick, which adds clods during the burrow and prunes expired ones, and read
     * by drawClods.
     */
    private final List<Clod> clods = new ArrayList<>();

    /**
     * A field initializer runs after super() returns, so duration is already set here; the
     * constructor body then builds the later beats from this value.
     */
    private final int burrowEnd = beat(BURROW_N);
    private final int fastenTick;
    private final int drawEnd;
    private final int floodEnd;
    private final int endTick;

    /** burrow tip progress 0 -> 1 */
    private float tip;
    /** how far the sap has run back along the ridge 0 -> 1 */
    private float sapFront;
    /** how drained the target looks 0 -> 1 */
    private float sapped;
    /** strength of the sap column at the caster */
    private float feed;
    /**
     * Latched once each: set on the first tick of surfacing, fastening and flooding, and never
     * cleared.
     */
    private boolean surfaced, fastened, flooded;
    /**
     * Flash intensities set to 1 at an event and decayed every tick in onTick.
     */
    private float breakFlash, biteFlash;

    StrengthSapFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The target box's bottom is the ground plane for every ground-level point of this effect.
        this.groundY = targetBox.minY;
        this.origin = new Vec3(source.x, groundY, source.z);
        Vec3 side = dir.cross(UP);
        // dir × UP is horizontal and perpendicular to dir. When dir is nearly vertical the product
        // is near zero, so a fixed X axis is used instead of normalizing it.
        this.lateral = side.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        this.wanderPhase = rnd.nextDouble() * Math.PI * 2.0;
        this.fastenTick = burrowEnd + REAR_TICKS;
        // Each later beat is kept at least 6 ticks after the one before, so every phase lasts at
        // least 6 ticks on short durations. With duration 26: burrowEnd 8, fastenTick 13, drawEnd
        // max(19,16)=19, floodEnd max(25,21)=25, endTick max(31,26)=31.
        this.drawEnd = Math.max(fastenTick + 6, beat(DRAW_N));
        this.floodEnd = Math.max(drawEnd + 6, beat(FLOOD_N));
        this.endTick = Math.max(floodEnd + 6, beat(END_N));
    }

    /** scales a beat of the nominal timeline onto the actual duration, at least 1 */
    private int beat(int nominal) {
        // Example: duration 26, nominal 16 gives round(16*26/52.0)=8. The floor of 1 keeps later
        // divisions by burrowEnd nonzero.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * Half of the larger horizontal box size, at least 0.5. A box 0.6 wide gives 0.3, so 0.5 is
     * used.
     */
    private double bodyHalf() {
        return Math.max(0.5, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
    }

    /**
     * Walks the straight ground line from origin to the target at fraction p01, swung sideways by
     * a sine meander. The sin(p01·π) factor makes the offset zero at both ends, so the path still
     * starts at the caster and ends under the target. At p01=0.5 the offset is
     * 0.75·sin(wanderPhase+0.8π).
     */
    private Vec3 pathAt(double p01) {
        Vec3 base = new Vec3(origin.x, groundY, origin.z);
        Vec3 tgt = new Vec3(targetCenter.x, groundY, targetCenter.z);
        Vec3 along = base.lerp(tgt, p01);
        double off = WANDER * Math.sin(wanderPhase + p01 * Math.PI * WANDER_WAVES) * Math.sin(p01 * Math.PI);
        return along.add(lateral.scale(off)).add(0, RIDGE_LIFT, 0);
    }

    /**
     * Thins toward the target and grows with tip. At tip=1 the ridge is 0.26 at p01=0 and 0.169 at
     * p01=1; at tip=0 it is 35% of that.
     */
    private float ridgeThick(double p01) {
        return RIDGE_THICK * (float) (1.0 - 0.35 * p01) * (0.35f + 0.65f * tip);
    }

    private Vec3 headFoot() {
        // Surface point of the head-root, set back from the path end along -dirFlat by 0.55 body
        // halves.
        return pathAt(1.0).subtract(dirFlat().scale(bodyHalf() * 0.55));
    }

    /**
     * Attachment point at 42% of the box height, set back 1.02 body halves along -dirFlat from the
     * target center.
     */
    private Vec3 grip() {
        return new Vec3(targetCenter.x, targetBox.minY + targetBox.getYsize() * 0.42, targetCenter.z)
            .subtract(dirFlat().scale(bodyHalf() * 1.02));
    }

    private Vec3 dirFlat() {
        Vec3 d = new Vec3(dir.x, 0, dir.z);
        // Horizontal part of dir; it falls back to the X axis when dir is almost vertical, just as
        // lateral does.
        return d.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : d.normalize();
    }

    /** head-root ramp 0 -> 1 after surfacing, decays back after the flood */
    private float rear(float t) {
        // Product of a 5-tick rise after burrowEnd and a fall that runs from floodEnd to endTick.
        // With duration 52 (burrowEnd 16, floodEnd 42, endTick 52): t=18 gives 0.4, and t=45 gives
        // 1·0.7=0.7.
        if (t < burrowEnd) return 0f;
        float up = clamp01((t - burrowEnd) / (float) REAR_TICKS);
        float dn = t <= floodEnd ? 1f
            : Math.max(0f, 1f - (t - floodEnd) / (float) Math.max(1, endTick - floodEnd));
        return up * dn;
    }

    /** head-root anchor: arcs from the surface foot to the grip on the target as it rears */
    private Vec3 headAt(double p01, float t) {
        Vec3 foot = headFoot();
        Vec3 hold = grip();
        float k = rear(t);
        // Only the first p01·k of the foot-to-grip line is used, so at k=0 every segment collapses
        // onto the foot and the head grows out as k rises.
        Vec3 line = foot.lerp(hold, p01 * k);
        // Side bulge peaking mid-head; it is pushed back along -dirFlat and lifted by 35% of its
        // size.
        double bow = bodyHalf() * 0.45 * Math.sin(p01 * Math.PI) * k;
        return line.subtract(dirFlat().scale(bow)).add(0, bow * 0.35, 0);
    }

    @Override
    protected void onTick() {
        // Geometric decay per tick: breakFlash falls below the 0.03 draw cutoff about 24 ticks
        // after being set to 1, and biteFlash after about 28.
        breakFlash *= 0.86f;
        biteFlash *= 0.88f;
        // A clod is kept while age−born ≤ 8, matching drawClods, which stops drawing at k=1, that
        // is t=born+8.
        clods.removeIf(c -> age - c.born > CLOD_LIFE);

        // Burrow phase: tip tracks age/burrowEnd, so the digging point reaches the path end
        // exactly at burrowEnd.
        if (age <= burrowEnd) {
            // One-time start-up cues, run only on the tick where age is 1.
            if (age == 1) {
                channelSelf(floodEnd);
                stompSelf(0f);
                sound(origin, SoundEvents.ROOTED_DIRT_BREAK, 0.85f, 0.65f);
                sound(origin, SoundEvents.GRAVEL_BREAK, 0.75f, 0.55f);
                sound(origin, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.35f, 0.5f);
            }
            braceSelf(0.4f);
            tip = clamp01(age / (float) burrowEnd);
            Vec3 at = pathAt(tip);
            // Sound every other tick, alternating between two break sounds by age mod 4.
            if (age % 2 == 0) {
                sound(at, age % 4 == 0 ? SoundEvents.TUFF_BREAK : SoundEvents.STONE_BREAK,
                    0.32f, 0.75f + rnd.nextFloat() * 0.45f);
            }
            for (int i = 0; i < 2; i++) {
                puff(at.add(jitter(0.16)), new Vec3(0, 0.022, 0).add(jitter(0.014)),
                    20 + rnd.nextInt(8), 0.22f, 0.03f, SOIL, 0.26f);
            }
            // A clod every even tick, set on alternating sides of the path: +lateral when age%4==0
            // and −lateral when age%4==2. It sits 1.2 ridge thicknesses sideways and half a
            // thickness ahead.
            if (age % 2 == 0) {
                Clod cl = new Clod();
                float th = ridgeThick(tip);
                cl.at = at.add(lateral.scale((age % 4 == 0 ? 1 : -1) * th * 1.2))
                    .add(dirFlat().scale(th * 0.5));
                cl.half = th;
                cl.yaw = rnd.nextDouble() * Math.PI;
                // The seed depends only on age, so it stays constant for the clod's whole life.
                cl.seed = age * 1103515245L + 12345L;
                cl.born = age;
                clods.add(cl);
            }
            mote(at.add(jitter(0.12)), new Vec3(0, 0.035, 0).add(jitter(0.012)),
                12, 0.04f, ROOT, SAP, -0.001f, 0.95f);
        } else {
            // The first tick after burrowEnd latches surfaced, pins tip at 1 and fires the
            // surfacing burst once.
            if (!surfaced) {
                surfaced = true;
                tip = 1f;
                breakFlash = 1f;
                sound(headFoot(), SoundEvents.ROOTED_DIRT_PLACE, 0.85f, 0.75f);
                sound(headFoot(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.7f, 0.6f);
                sound(headFoot(), SoundEvents.SAND_BREAK, 0.55f, 0.7f);
                traumaNear(0.1f, 20);
                for (int i = 0; i < 14; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5)).normalize();
                    mote(headFoot().add(0, 0.1, 0), out.scale(0.08 + rnd.nextDouble() * 0.1)
                            .add(0, 0.09, 0), 16 + rnd.nextInt(8), 0.05f, ROOT, SAP_HOT, 0.012f, 0.94f);
                }
                for (int i = 0; i < 8; i++) {
                    puff(headFoot().add(jitter(0.35)), jitter(0.03).add(0, 0.035, 0),
                        24 + rnd.nextInt(10), 0.28f, 0.04f, SOIL, 0.3f);
                }
            }
            // Fires only on the tick where age equals fastenTick. That is always REAR_TICKS after
            // burrowEnd and at least 6 ticks before drawEnd.
            if (age == fastenTick && !fastened) {
                fastened = true;
                biteFlash = 1f;
                sound(grip(), SoundEvents.CAVE_VINES_BREAK, 0.6f, 0.7f);
                sound(grip(), SoundEvents.STONE_BREAK, 0.4f, 1.35f);
                sound(grip(), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.45f, 0.8f);
            }
            // Holds the ridge at full length through draw and flood, until withering starts
            // shrinking tip.
            if (age <= floodEnd) tip = 1f;

            if (age <= drawEnd) {
                // This return leaves onTick entirely, so during the rear ticks nothing below runs
                // and the sap does not move.
                if (age <= fastenTick) return;
                pressTarget(0.3f);
                // sapFront gains 1/9 per tick, so the front spans the ridge in 9 ticks; sapped
                // gains 0.06, reaching 1 after 17 ticks. The draw window is at least 6 ticks, so
                // sapFront reaches at least 6/9≈0.67 before the flood.
                sapFront = Math.min(1f, sapFront + 1f / SAP_RUN);
                sapped = Math.min(1f, sapped + 0.06f);
                if (age % 2 == 0) {
                    sound(grip(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.2f, 0.75f + rnd.nextFloat() * 0.35f);
                }
                if (age % 5 == 0) {
                    sound(pathAt(1.0 - sapFront * 0.5), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES,
                        0.28f, 0.7f + sapFront * 0.45f);
                }
                // The front sits at path fraction 1−sapFront: it starts at the target end (1.0)
                // and moves toward the caster end (0). Motes spawn within 0.1 behind it.
                double from = Math.max(0, 1.0 - sapFront);
                mote(pathAt(Math.min(1.0, from + rnd.nextDouble() * 0.1)).add(0, 0.084, 0),
                    new Vec3(0, 0.03, 0).add(jitter(0.012)), 12 + rnd.nextInt(6), 0.045f, SAP_HOT, SAP, -0.002f, 0.95f);
            } else if (age <= floodEnd) {
                // The first tick after drawEnd latches flooded and sets feed to 1, which enables
                // drawFeed.
                if (!flooded) {
                    flooded = true;
                    feed = 1f;
                    strikeTarget(0.5f, React.CRUMPLE);
                    traumaNear(0.12f, 22);
                    sound(origin, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.55f, 0.7f);
                    sound(origin, SoundEvents.BONE_MEAL_USE, 0.5f, 0.7f);
                    sound(origin, SoundEvents.ITEM_PICKUP, 0.45f, 0.85f);
                    for (int i = 0; i < 20; i++) {
                        Vec3 out = jitter(1.0).normalize();
                        mote(origin.add(out.scale(0.4)).add(0, 0.15, 0), out.scale(0.05)
                            .add(0, 0.14 + rnd.nextDouble() * 0.08, 0), 18 + rnd.nextInt(10),
                            0.055f, SAP_HOT, SAP, -0.004f, 0.96f);
                    }
                }
                // floodEnd is at least drawEnd+6, so this second chime always lands inside the
                // flood window.
                if (age == drawEnd + 6) {
                    sound(origin, SoundEvents.ITEM_PICKUP, 0.45f, 1.25f);
                    sound(origin, SoundEvents.NOTE_BLOCK_BELL.value(), 0.4f, 0.85f);
                    sound(origin, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.4f, 0.75f);
                }
                sapped = Math.min(1f, sapped + 0.04f);
                if (age % 3 == 0) {
                    mote(origin.add(jitter(0.45)).add(0, 0.12, 0), new Vec3(0, 0.12 + rnd.nextDouble() * 0.06, 0),
                        14 + rnd.nextInt(6), 0.05f, SAP_HOT, SAP, -0.003f, 0.96f);
                }
            } else {
                // Withering: tip falls by 0.075 per tick (about 14 ticks to zero), sapFront by
                // 0.10 (10 ticks) and feed by 0.06 (about 17 ticks).
                if (age == floodEnd + 1) {
                    sound(headFoot(), SoundEvents.VINE_BREAK, 0.55f, 0.75f);
                    sound(headFoot(), SoundEvents.GRAVEL_BREAK, 0.6f, 0.65f);
                }
                tip = Math.max(0f, tip - 0.075f);
                sapFront = Math.max(0f, sapFront - 0.10f);
                feed = Math.max(0f, feed - 0.06f);
                if (age % 3 == 0) {
                    // Clamped to 0.05 so the dust keeps spawning slightly out from the caster end
                    // as the ridge retracts.
                    Vec3 at = pathAt(Math.max(0.05, tip));
                    sound(at, SoundEvents.TUFF_BREAK, 0.24f, 1.05f + rnd.nextFloat() * 0.4f);
                    puff(at.add(jitter(0.14)), new Vec3(0, 0.016, 0), 18 + rnd.nextInt(8),
                        0.19f, 0.024f, SOIL, 0.2f);
                }
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer c, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // Reads only the state set by onTick plus t, so calling this several times between ticks
        // is repeatable.
        drawTaps(c, cam, L, U, t);
        drawSapInHead(c, cam, t);
        drawSapInRidge(c, cam, t);
        drawFeed(c, cam, t);

        // The flash ring widens as it fades: at breakFlash=1 its radius is 0.8 body halves, and at
        // 0.5 it is 2.0.
        if (breakFlash > 0.03f) {
            Vec3 f = headFoot();
            FxGeometry.ring(c, cam, f.x, groundY + LIFT, f.z, (float) (bodyHalf() * (0.8 + (1f - breakFlash) * 2.4)),
                0.26f, SAP, 0.5f * breakFlash * fade, 26);
        }
    }

    /** four bright sap taps arcing from around the target's body into the grip once fastened */
    private void drawTaps(VertexConsumer c, Vec3 cam, Vector3f L, Vector3f U, float t) {
        if (!fastened) return;
        // Ramps to full over 3 ticks after fastening, then fades to zero over 6 ticks after
        // drawEnd.
        float live = t <= drawEnd ? Math.min(1f, (t - fastenTick) / 3f) : Math.max(0f, 1f - (t - drawEnd) / 6f);
        if (live <= 0.02f) return;
        Vec3 hold = grip();
        double r = bodyHalf();
        for (int i = 0; i < TAPS; i++) {
            // Four start points 90° apart, offset by 0.5 rad, raised above targetCenter by 10% or
            // 32% of the box height for even and odd i.
            double ang = Math.PI * 0.5 * i + 0.5;
            Vec3 from = targetCenter.add(Math.cos(ang) * r * 1.1,
                targetBox.getYsize() * (0.10 + 0.22 * (i % 2)), Math.sin(ang) * r * 1.1);
            Vec3[] seg = new Vec3[TAP_POINTS];
            for (int p = 0; p < TAP_POINTS; p++) {
                double u = p / (double) (TAP_POINTS - 1);
                // Each tap bows outward along its own angle, most at its middle point and not at
                // all at the two ends.
                double bow = r * 0.35 * Math.sin(u * Math.PI);
                seg[p] = from.lerp(hold, u).add(Math.cos(ang) * bow, 0, Math.sin(ang) * bow);
            }
            // Pulse factor between 0.1 and 1.0, phase-shifted per tap so the taps throb out of
            // step.
            float s = 0.55f + 0.45f * (float) Math.sin(t * 0.45 - i * 1.1);
            FxGeometry.ribbon(c, cam, L, U, seg, 0.055f, 0.11f, SAP, SAP_HOT, 0.45f * s * live * fade, 0.85f * s * live * fade);
        }
    }

    /** the liquid spine flowing back through the rooted head */
    private void drawSapInHead(VertexConsumer c, Vec3 cam, float t) {
        // Needs both a visible head and a fastening; live reaches full once sapFront reaches 0.5.
        float k = rear(t);
        if (k <= 0.05f || !fastened) return;
        float live = Math.min(1f, sapFront * 2f);
        if (live <= 0.02f) return;
        for (int i = 0; i < HEAD_SEGS; i++) {
            double u0 = i / (double) HEAD_SEGS, u1 = (i + 1) / (double) HEAD_SEGS;
            // Bright band from a repeating ramp: the brightness is 1 where flow=0.5 and drops to
            // the 0.45 floor once |flow−0.5| ≥ 1/3. The pattern repeats every 1/0.07≈14.3 ticks.
            double flow = (t * 0.07 + (1.0 - u0)) % 1.0;
            float phase = (float) (0.45 + 0.55 * Math.max(0, 1.0 - Math.abs(flow - 0.5) * 3.0));
            // The endpoints are passed grip-side first, reversed from drawHead, with the radius
            // cut to 45% of the head root.
            FxGeometry.cylinder(c, cam, headAt(u1, t), headAt(u0, t),
                headRadius(u1) * 0.45f, headRadius(u0) * 0.45f, 5, SAP_HOT, SAP,
                0.85f * phase * live * fade, 0.6f * live * fade);
        }
        if (biteFlash > 0.03f) {
            Vec3 hold = grip();
            // Disc at the grip facing −dirFlat; its radius grows from 0.35 to 0.95 body halves as
            // biteFlash decays.
            FxGeometry.disc(c, cam, hold, dirFlat().scale(-1), (float) (bodyHalf() * (0.35 + (1f - biteFlash) * 0.6)),
                14, SAP_HOT, SAP, 0.55f * biteFlash * fade, 0f);
        }
    }

    /** the sap stream running back along the ridge, target -> caster */
    private void drawSapInRidge(VertexConsumer c, Vec3 cam, float t) {
        if (sapFront <= 0.02f || tip <= 0.02f) return;
        // Only segments overlapping [1−sapFront, tip] are drawn. With sapFront=0.5 and tip=1,
        // segments 6 to 13 show, since segment 6 ends exactly at 0.5.
        double from = Math.max(0, 1.0 - sapFront);
        for (int i = 0; i < RIDGE_STEPS; i++) {
            double a = i / (double) RIDGE_STEPS, b = (i + 1) / (double) RIDGE_STEPS;
            // A fixed 14-step grid along the path, unlike drawRidge, which spreads its steps over
            // [0, tip].
            if (b < from || a > tip) continue;
            double flow = (t * 0.06 + (1.0 - a)) % 1.0;
            float s = (float) (0.4 + 0.6 * Math.max(0, 1.0 - Math.abs(flow - 0.5) * 3.2));
            // Raised by 70% of the local ridge thickness with 34% of its radius, so the sap pipe
            // rides on top of the ridge.
            Vec3 pa = pathAt(a).add(0, ridgeThick(a) * 0.7, 0);
            Vec3 pb = pathAt(b).add(0, ridgeThick(b) * 0.7, 0);
            FxGeometry.cylinder(c, cam, pa, pb, ridgeThick(a) * 0.34f, ridgeThick(b) * 0.34f, 5,
                SAP_HOT, SAP, 0.8f * s * fade, 0.55f * fade);
        }
    }

    /** feed: sap column surges at the caster, bursting into tines with four limbs spreading out */
    private void drawFeed(VertexConsumer c, Vec3 cam, float t) {
        if (feed <= 0.02f) return;
        // Column height from the caster's height above ground, at least 1.2, times 1.15. With a
        // source 1.6 above ground, tall=1.84 and limb=max(0.45,0.478)=0.478.
        double tall = Math.max(1.2, source.y - groundY) * 1.15;
        double limb = Math.max(0.45, tall * 0.26);
        for (int pulse = 0; pulse < SURGES; pulse++) {
            // Surge 0 starts at drawEnd and surge 1 at drawEnd+6. Each is drawn only while its k
            // is strictly between 0 and 1, so each shows for about 6 ticks and then disappears.
            float k = clamp01((t - (drawEnd + pulse * SURGE_GAP)) / SURGE_RISE);
            if (k <= 0f || k >= 1f) continue;
            float a = (1f - 0.45f * k) * feed * fade;
            Vec3 foot = new Vec3(origin.x, groundY + LIFT, origin.z);
            // The column reaches full height 1.2·tall at k=0.625 (k·1.6=1), while the alpha keeps
            // falling to 55% by k=1.
            Vec3 head = new Vec3(origin.x, groundY + LIFT + tall * 1.2 * Math.min(1.0, k * 1.6), origin.z);
            FxGeometry.cylinder(c, cam, foot, head, 0.55f, 0.22f, COLUMN_SIDES, SAP, SAP_HOT, 0.75f * a, 0.95f * a);
            // Tines open over the last 45% of the surge. Eight tines are placed 45° apart in yaw,
            // and surge 1 is rotated by 0.4 rad; dd has unit length for any yaw.
            float burst = clamp01((k - 0.55f) / 0.45f);
            if (burst > 0.02f) {
                for (int i = 0; i < TINES; i++) {
                    double yaw = Math.PI * 0.25 * i + pulse * 0.4;
                    Vec3 dd = new Vec3(Math.cos(yaw) * Math.sin(TINE_SPLAY), Math.cos(TINE_SPLAY), Math.sin(yaw) * Math.sin(TINE_SPLAY));
                    FxGeometry.shard(c, cam, head, head.add(dd.scale(tall * 0.45 * burst)),
                        (float) (tall * 0.1 * burst), SAP_HOT, SAP, 0.85f * burst * a);
                }
            }
            // Limbs appear from k=0.35 and reach full droop at k=0.70. Each starts 0.45·limb out
            // from the axis at 58% of tall and ends one limb further out, dropping 0.30·tall·fork.
            float fork = clamp01((k - 0.35f) / 0.35f);
            if (fork <= 0.02f) continue;
            for (int i = 0; i < 4; i++) {
                double ang = Math.PI * 0.5 * i + 0.5;
                Vec3 hip = new Vec3(origin.x + Math.cos(ang) * limb * 0.45, groundY + tall * 0.58,
                    origin.z + Math.sin(ang) * limb * 0.45);
                Vec3 end = hip.add(Math.cos(ang) * limb, -tall * 0.30 * fork, Math.sin(ang) * limb);
                FxGeometry.cylinder(c, cam, hip, end, 0.09f, 0.09f, 5, SAP_HOT, SAP, 0.9f * fork * a, 0.55f * fork * a);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer c, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // The arch is passed first, then the ridge, clods, head and sapped overlay.
        drawArch(c, cam, t);
        drawRidge(c, cam, t);
        drawClods(c, cam, t);
        drawHead(c, cam, t);
        drawSapped(c, cam, t);
    }

    private void drawClods(VertexConsumer c, Vec3 cam, float t) {
        for (Clod cl : clods) {
            // k is the clod's age fraction. It hops up and down by sin(kπ)·0.9·half, shrinks to
            // 70% of its size and fades to zero at k=1.
            float k = clamp01((t - cl.born) / (float) CLOD_LIFE);
            if (k >= 1f) continue;
            Vec3 p = cl.at.add(0, Math.sin(k * Math.PI) * cl.half * 0.9, 0);
            float r = cl.half * (1f - 0.3f * k);
            FxGeometry.boulder(c, cam, p, r * 0.9f, r * 0.7f, r * 0.9f, 0.35f, cl.seed,
                cl.yaw + k * 0.8, CRUST, SOIL, 0.92f * (1f - k) * fade);
        }
    }

    /** the root arching out of the ground at the caster into the ridge */
    private void drawArch(VertexConsumer c, Vec3 cam, float t) {
        // Ramps in over 3 ticks and fades over 5 ticks after burrowEnd. It is also scaled by
        // min(1, 4·tip), so it is damped during the first quarter of the burrow.
        float live = t <= burrowEnd ? Math.min(1f, t / 3f) : Math.max(0f, 1f - (t - burrowEnd) / 5f);
        live *= Math.min(1f, tip * 4f);
        if (live <= 0.03f) return;
        Vec3 from = new Vec3(origin.x, groundY + 0.02, origin.z);
        // The arch joins the caster's ground point to 12% along the path and bulges up by
        // 0.55·live at its middle.
        Vec3 to = pathAt(0.12);
        for (int i = 0; i < ARCH_SEGS; i++) {
            double a0 = i / (double) ARCH_SEGS, a1 = (i + 1) / (double) ARCH_SEGS;
            Vec3 l0 = from.lerp(to, a0).add(0, Math.sin(a0 * Math.PI) * 0.55 * live, 0);
            Vec3 l1 = from.lerp(to, a1).add(0, Math.sin(a1 * Math.PI) * 0.55 * live, 0);
            FxGeometry.cylinder(c, cam, l0, l1, 0.30f * 0.78f, 0.30f * 0.65f, HEAD_SEGS, ROOT,
                ROOT_DARK, 0.92f * fade, 0.92f * fade);
        }
    }

    /** the root ridge crawling over the ground, with alternating crust plates */
    private void drawRidge(VertexConsumer c, Vec3 cam, float t) {
        if (tip <= 0.02f) return;
        for (int i = 0; i < RIDGE_STEPS; i++) {
            // All 14 segments are spread over [0, tip], so the grown part keeps full detail at any
            // length.
            double a = tip * i / RIDGE_STEPS, b = tip * (i + 1) / RIDGE_STEPS;
            FxGeometry.cylinder(c, cam, pathAt(a), pathAt(b), ridgeThick(a), ridgeThick(b), RIDGE_SIDES,
                SOIL, ROOT_DARK, 0.94f * fade, 0.94f * fade);
        }
        for (int i = 0; i < RIDGE_PLATES; i++) {
            // Plates sit at the centres of 7 equal slices and appear only once tip has passed
            // them. Even plates go to +lateral and odd to −lateral, 1.6 thicknesses out, sunk by
            // 0.45·RIDGE_LIFT.
            double u = (i + 0.5) / RIDGE_PLATES;
            if (u > tip) continue;
            Vec3 on = pathAt(u);
            double back = ridgeThick(u) * 1.6 * (i % 2 == 0 ? 1 : -1);
            Vec3 base = on.add(lateral.scale(back)).subtract(0, RIDGE_LIFT * 0.45, 0);
            // The plate leans further outward by 55% of its offset and rises 1.7 thicknesses.
            Vec3 fwd = base.add(lateral.scale(back * 0.55)).add(0, ridgeThick(u) * 1.7, 0);
            FxGeometry.shard(c, cam, base, fwd, ridgeThick(u) * 0.75f, CRUST, SOIL, 0.92f * fade);
        }
    }

    private float headRadius(double u) {
        // Tapers the head from 0.273 at the foot (u=0) to 0.156 at the grip (u=1).
        return (float) (RIDGE_THICK * (1.05 - u * 0.45));
    }

    /** the grown head-root: segments tapering to the grip, with hooks once fastened */
    private void drawHead(VertexConsumer c, Vec3 cam, float t) {
        float live = rear(t);
        // Hidden until rear reaches 0.04, a little under one rear tick after surfacing.
        if (live <= 0.04f) return;
        for (int i = 0; i < HEAD_SEGS; i++) {
            double u0 = i / (double) HEAD_SEGS, u1 = (i + 1) / (double) HEAD_SEGS;
            FxGeometry.cylinder(c, cam, headAt(u0, t), headAt(u1, t), headRadius(u0), headRadius(u1),
                HEAD_SEGS, ROOT, ROOT_DARK, 0.94f * fade, 0.94f * fade);
        }
        if (!fastened) return;
        Vec3 crown = headAt(1.0, t);
        Vec3 f = dirFlat();
        Vec3 u = lateral;
        // Four hooks at 0.35 + i·90° in the plane of lateral and up, tipped forward along dirFlat
        // by 0.22 body halves. The local tip shadows the field of the same name.
        for (int i = 0; i < HOOKS; i++) {
            double ang = Math.PI * 0.5 * i + 0.35;
            Vec3 dd = u.scale(Math.cos(ang)).add(0, Math.sin(ang), 0).normalize();
            Vec3 tip = crown.add(dd.scale(bodyHalf() * 0.42)).add(f.scale(bodyHalf() * 0.22));
            FxGeometry.shard(c, cam, crown, tip, headRadius(1.0) * 0.55f, ROOT, ROOT_DARK, 0.94f * fade);
        }
    }

    /** the sapping: a sagging dull yoke across the target's shoulders, drooping strands after the flood */
    private void drawSapped(VertexConsumer c, Vec3 cam, float t) {
        if (sapped <= 0.03f) return;
        // Shoulder line at 78% of the box height (at least 0.8). The yoke spans ±r along lateral,
        // and its middle sags by h·(0.08+0.16·sapped). At sapped=1 with h=1.8 the sag is 0.432.
        double r = bodyHalf() * 1.1;
        double h = Math.max(0.8, targetBox.getYsize());
        float a = 0.85f * sapped * fade;
        Vec3 sh = new Vec3(targetCenter.x, targetBox.minY + h * 0.78, targetCenter.z);
        Vec3 l = sh.add(lateral.scale(r));
        Vec3 rt = sh.subtract(lateral.scale(r));
        Vec3 mid = sh.subtract(0, h * (0.08 + 0.16 * sapped), 0);
        FxGeometry.cylinder(c, cam, l, mid, (float) (r * 0.13), (float) (r * 0.18),
            5, DULL, SOIL, a, a);
        FxGeometry.cylinder(c, cam, mid, rt, (float) (r * 0.18), (float) (r * 0.13),
            5, SOIL, DULL, a, a);
        // Strands grow over 6 ticks after floodEnd and scale with sapped, so they stay hidden
        // throughout the draw.
        float hang = clamp01((t - floodEnd) / 6f) * sapped;
        if (hang <= 0.03f) return;
        for (int i = 0; i < 4; i++) {
            double ang = Math.PI * 0.5 * i + 0.6;
            // Four roots 90° apart, offset by 0.6 rad, raised above targetCenter by 10% of h. Each
            // droops outward by 0.25·r and down by 0.42·h·hang.
            Vec3 root = targetCenter.add(Math.cos(ang) * r, h * 0.10, Math.sin(ang) * r);
            double sag = h * 0.42 * hang;
            Vec3 ground = root.add(Math.cos(ang) * r * 0.25, -sag, Math.sin(ang) * r * 0.25);
            // Clamped so a strand end never drops below 0.12 above the box bottom.
            if (ground.y < targetBox.minY + 0.12) {
                ground = new Vec3(ground.x, targetBox.minY + 0.12, ground.z);
            }
            FxGeometry.cylinder(c, cam, root, ground, (float) (r * 0.16), (float) (r * 0.10),
                5, DULL, SOIL, 0.85f * hang * fade, 0.85f * hang * fade);
        }
    }
}
