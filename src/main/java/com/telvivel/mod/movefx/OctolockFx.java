/*
 * Animates eight tentacle-like limbs that grow from a point below the caster, crawl along the
 * floor to a spot in front of the target, then coil around the target's box and squeeze it three
 * times, each squeeze throwing off a plate that falls to the ground. onTick steps through phases
 * by comparing age against tick bounds scaled to the cast length, playing sounds and particles and
 * pushing plates forward. The render methods sample limbPoint at a parameter u from root (0) to
 * tip (1) for a partial tick t, so the drawn limbs follow the same curves the tick logic uses. The
 * state they share is the root anchor, effort and pulseTick (set at wrap end and on every squeeze)
 * and the slab list.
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
 * OCTOLOCK — eight limbs reach out from the caster, each carrying suction discs down its underside,
 * land on the victim and wrap its body. Three squeezes follow; each one cinches the grip and sheds
 * an armour plate that tumbles to the floor.
 * <p>
 * Four phases: REACH (arms arc out from the caster towards the victim), WRAP (the arm ends slide
 * around the body), GRIND (three squeezes tighten the wrap) and a release while the plates settle.
 * <p>
 * Built from:
 * <ul>
 * <li>{@link FxGeometry#cylinder} — the tapered limb segments, root to tip;
 * <li>{@link FxGeometry#disc} + {@link #rotate} — the suction discs splayed around the limb;
 * <li>{@link #renderDark} — the limbs and plates;
 * <li>{@link MoveFxDraw#camRing} — the grip bands around the victim.
 * </ul>
 */
final class OctolockFx extends AbstractMoveFx {

    private static final int LIMB = 0xFF3C2A7E, LIMB_DEEP = 0xFF170D3B;
    private static final int SUCKER = 0xFFD9CFF4, SUCKER_RIM = 0xFF8E79D6;
    private static final int TAUT = 0xFFF2ECFF, PLATE = 0xFF93989F, PLATE_DARK = 0xFF3A3E45, GRIT = 0xFF4A4238;

    /** Authoring base is 52 ticks; absolute timings stretch with {@link #beat}. */
    private static final int AUTHORED = 52;
    private static final int REACH_END = 16, WRAP_END = 30;
    /**
     * Squeeze beats on the 52-tick base; the constructor rescales them and forces them past the
     * wrap end.
     */
    private static final int[] SQUEEZE_TICK = {31, 35, 39};
    private static final int GRIND_END = 42, MOVE_END = AUTHORED;

    /**
     * ARMS also sizes every per-arm array below, so changing it reshapes the whole fan.
     */
    private static final int ARMS = 8, LIMB_SEGS = 9, LIMB_SIDES = 5, SUCKERS = 4, SUCKER_SIDES = 6;
    private static final double SUCKER_SPLAY = 0.6;
    private static final int PLATES = 3;
    /**
     * PROUD enlarges the wrap ellipse past the target box, and TIGHT is the fraction of that
     * radius left once the grip has fully closed.
     */
    private static final double RUN_HOLD = 0.46, PROUD = 1.38, TIGHT = 0.80, FLOOR_CLEAR = 0.3;
    private static final double FALL_RATE = 2.4, SEARCH_SWING = 0.34, SEARCH_RATE = 0.26;
    private static final double BAND_SPAN = 0.3, BAND_STEP = 0.092, BAND_LOW = 0.02;
    private static final float PULSE_TICKS = 5f;
    private static final float PLATE_GRAVITY = 0.034f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A dropped plate, sailing off and settling on the floor. */
    private static final class Slab {
        /**
         * u and v are the plate's in-plane half-axis directions at launch, and axis is what they
         * tumble around by angle; down marks a plate that has landed and is frozen.
         */
        Vec3 pos, vel, u, v, axis;
        double angle, spin, yaw;
        float halfU, halfV;
        boolean down;
    }

    /**
     * Grows only through shedSlab, capped at PLATES.
     */
    private final List<Slab> slabs = new ArrayList<>();

    /**
     * Per-arm layout, filled once in the constructor, so every tick and render pass sees the same
     * fan, phases and coil counts.
     */
    private final double[] lane = new double[ARMS];
    private final double[] phase = new double[ARMS];
    private final double[] wrapPhase = new double[ARMS];
    private final double[] turns = new double[ARMS];
    private final double[] band = new double[ARMS];
    private final int[] spin = new int[ARMS];

    private final double groundY, bodyW, bodyH, casterH;
    private final Vec3 lateral, flat;
    private final int reachEnd, wrapEnd, grindEnd, end;
    private final int[] squeezeTick = new int[SQUEEZE_TICK.length];

    /**
     * Null until the first tick; rootAt falls back to a point below source so renders before then
     * still have an anchor.
     */
    private Vec3 root;
    private float effort;
    /**
     * pulseTick starts far negative so effortAt reports no pulse until one is set; squeezes counts
     * the squeezes already fired and keeps them in index order.
     */
    private int pulseTick = -1000, squeezes;
    /**
     * Makes the wrap-start burst fire only on the first tick of the wrap phase.
     */
    private boolean wrapped;

    OctolockFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Body extents have floors so a tiny or missing hitbox still gets a visible wrap.
        this.groundY = targetBox.minY;
        this.bodyW = Math.max(0.9, targetBox.getSize());
        this.bodyH = Math.max(1.0, targetBox.getYsize());
        // Limb scale comes from the vertical gap to the floor, times 1.25; for a caster 3 blocks
        // above it, casterH = 3.75, and it never drops below 1.2.
        this.casterH = Math.max(1.2, Math.abs(source.y - Math.min(targetBox.minY, targetFallback.y)) * 1.25);
        this.reachEnd = beat(REACH_END);
        // Each bound is pushed past the one before, so short casts keep the phases in order; for
        // duration 26, reach ends at 8, wrap at 15, the squeezes at 16, 18 and 20, the grind at 22
        // and the move at 28.
        this.wrapEnd = Math.max(reachEnd + 4, beat(WRAP_END));
        for (int i = 0; i < SQUEEZE_TICK.length; i++) squeezeTick[i] = Math.max(wrapEnd + 1 + i * 2, beat(SQUEEZE_TICK[i]));
        this.grindEnd = Math.max(squeezeTick[squeezeTick.length - 1] + 2, beat(GRIND_END));
        // The end is capped at 52 ticks, yet it never falls below six ticks after the grind, so on
        // long casts the grind floor sets it.
        this.end = Math.max(grindEnd + 6, Math.min(MOVE_END, duration));

        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // A purely vertical direction has no horizontal part, so +x is used instead.
        this.flat = f.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : f.normalize();
        this.lateral = new Vec3(-flat.z, 0, flat.x);

        // The arms' wrap start angles fan out around the approach yaw.
        double approach = Math.atan2(-flat.z, -flat.x);
        for (int i = 0; i < ARMS; i++) {
            // Lateral offsets of arms 0..7 run from -3.5 to +3.5 times 0.3·casterH; with casterH
            // 1.2 that is ±1.26 at the outer arms.
            lane[i] = ((i - (ARMS - 1) / 2.0)) * (casterH * 0.30);
            phase[i] = rnd.nextDouble() * Math.PI * 2;
            // The angle from the target back toward the caster, fanned by ±0.7 rad across the
            // arms.
            wrapPhase[i] = approach + ((i - (ARMS - 1) / 2.0)) * 0.20; // fan around the yaw band
            turns[i] = 0.85 + rnd.nextDouble() * 0.6;                  // 0.85 to 1.45 turns around the body
            // Arms coil at rising heights, from 0.02 to 0.664 of body height, and alternate
            // direction through spin.
            band[i] = BAND_LOW + BAND_STEP * i;
            spin[i] = (i & 1) == 0 ? 1 : -1;
        }
    }

    /** Absolute timings were authored against a 52-tick cast; stretch them to the actual duration. */
    private int beat(int t) {
        // Scales an authored tick to the real duration, never below 1; duration 26 turns 16 into
        // 8.
        return Math.max(1, Math.round(this.duration * t / (float) AUTHORED));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    private static float ease(float t) {
        float c = clamp01(t);
        // Smoothstep on a clamped input, so it is flat at both ends.
        return c * c * (3 - 2 * c);
    }

    private Vec3 rootAt() {
        return root == null ? source.subtract(0, Math.max(0.25, casterH * 0.18), 0) : root;
    }

    /** Reach progress, from 0.05 up to 1 at the end of the reach phase. */
    private double grown(float t) {
        // Kept above 0.05 so the limbs have some length on the very first frame.
        return Math.min(1.0, Math.max(0.05, (double) t / reachEnd));
    }

    private Vec3 holdPoint() {
        // A floor-level point 0.55 body widths back along flat from the target centre, where the
        // reach ends.
        return new Vec3(targetCenter.x, groundY + FLOOR_CLEAR, targetCenter.z)
                .subtract(flat.scale(bodyW * 0.55));
    }

    private double runFrac(float t) {
        if (t <= reachEnd) return 1;
        // During the wrap the reaching part shrinks from the whole limb to 46% of it, and the rest
        // coils around the body.
        return 1 - 0.54 * ease((t - reachEnd) / (float) (wrapEnd - reachEnd));
    }

    private double tight(float t) {
        if (t < squeezeTick[0]) return 1;
        double tt = ease((t - squeezeTick[0]) / (float) (grindEnd - squeezeTick[0]));
        // Stays 1 until the first squeeze, then eases down to 0.8 by the grind end, with a ±0.02
        // wobble only once squeezing has begun.
        return 1 - (1 - TIGHT) * tt + 0.02 * Math.sin(t * 0.32);
    }

    // ---------------------------------------------------------------- limb geometry

    private Vec3 limbPoint(int i, double u, float t) {
        double rf = runFrac(t);
        // u up to rf maps onto the reach path and the rest onto the coil; in mid-wrap rf = 0.73,
        // so u = 0.5 gives reach k ≈ 0.68 and u = 0.9 gives coil k ≈ 0.63.
        if (u <= rf && rf > 1e-3) return reachPoint(i, u / rf, t);
        // The rf guard also keeps the division clear of zero.
        double k = rf >= 1 ? 1 : (u - rf) / (1 - rf);
        return wrapPoint(i, Math.max(0, Math.min(1, k)), t);
    }

    private Vec3 reachPoint(int i, double k, float t) {
        Vec3 a = rootAt(), b = holdPoint(), on = a.lerp(b, k);
        double low = groundY + limbRadius(k, t) * 1.25 + 0.1;
        // Height drops from the root to just above the floor over the first 1/2.4 ≈ 42% of the
        // path; low keeps the limb surface clear of the ground.
        double y = a.y + (low - a.y) * Math.min(1.0, k * FALL_RATE);
        double weave = Math.sin(t * SEARCH_RATE + phase[i] + k * 3.4) * SEARCH_SWING * k;
        // sin(kπ) makes the sideways fan zero at root and hold point, and the weave grows with k
        // so the root stays fixed.
        double out = lane[i] * Math.sin(k * Math.PI) + weave;
        return new Vec3(on.x, Math.max(low, y + weave * 0.22), on.z).add(lateral.scale(out));
    }

    private Vec3 wrapPoint(int i, double k, float t) {
        double tt = tight(t);
        double rx = Math.max(0.35, targetBox.getXsize() * 0.5) * PROUD * tt;
        double rz = Math.max(0.35, targetBox.getZsize() * 0.5) * PROUD * tt;
        double a = wrapPhase[i] + spin[i] * (k * turns[i] * Math.PI * 2) + t * 0.018 * spin[i];
        // The band offset ramps in over the first 20% of the coil, then the coil climbs another
        // 0.3 body heights; arm 7 ends at about 0.96 of body height.
        double y = groundY + 0.12 + bodyH * (band[i] * Math.min(1.0, k / 0.2) + BAND_SPAN * k);
        // The ellipse radii are the box half-widths, at least 0.35, times 1.38 and the current
        // tightness.
        return new Vec3(targetCenter.x + Math.cos(a) * rx, y, targetCenter.z + Math.sin(a) * rz);
    }

    private float limbRadius(double u, float t) {
        // The limb swells by up to 16% as the grip tightens.
        double grip = 1 + 0.16 * (1 - tight(t)) / (1 - TIGHT);
        // Taper leaves the tip at 28% of the root radius; casterH 1.2 gives 0.12 at the root and
        // about 0.034 at the tip.
        return (float) (casterH * 0.10 * (1 - 0.72 * u) * grip);
    }

    private Vec3 tangent(int i, double u, float t) {
        double step = 0.03;
        // Central difference over ±0.03 in u, clamped at the ends, through the same limbPoint
        // path.
        Vec3 d = limbPoint(i, Math.min(1, u + step), t).subtract(limbPoint(i, Math.max(0, u - step), t));
        return d.lengthSqr() < 1e-9 ? flat : d.normalize();
    }

    /** World-down with the limb-axis component removed — suction faces the floor. */
    private static Vec3 underside(Vec3 tan) {
        Vec3 down = new Vec3(0, -1, 0), n = down.subtract(tan.scale(down.dot(tan)));
        // A limb pointing straight up or down leaves nothing after projection, so +x is used.
        return n.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : n.normalize();
    }

    private double effortAt(float t) {
        if (pulseTick < 0) return -1;
        float k = (t - pulseTick) / PULSE_TICKS;
        // Maps ticks since the last pulse onto 0..1 across five ticks and returns -1 outside that
        // window; renderEffort uses it as the band's place along the limb.
        return (k < 0 || k > 1) ? -1 : k;
    }

    // ---------------------------------------------------------------- simulation

    @Override
    protected void onTick() {
        // The anchor is taken once and then held, so later caster movement does not drag the
        // roots.
        if (root == null) root = orbAnchor(source).subtract(0, Math.max(0.25, casterH * 0.18), 0);
        // Each pulse sets effort to 1 and it decays per tick, to about 0.42 after five ticks.
        effort *= 0.84f;

        // Each phase block ends in advanceSlabs and returns, so only one phase runs per tick and
        // plates keep moving in every phase.
        if (age <= reachEnd) {
            gatherSelf(0.6f);
            if (age == 1) {
                sound(rootAt(), SoundEvents.SLIME_SQUISH, 0.8f, 0.5f);
                sound(rootAt(), SoundEvents.SLIME_ATTACK, 0.6f, 0.55f);
                sound(rootAt(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.5f, 0.7f);
            }
            if (age % 3 == 0) {
                // Every third tick one arm, chosen by age modulo eight, squishes near the end of
                // its reach path.
                sound(reachPoint(age % ARMS, 0.9, age), SoundEvents.SLIME_SQUISH,
                        0.22f, 0.9f + rnd.nextFloat() * 0.5f);
                sound(rootAt(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.14f, 0.8f);
            }
            for (int k = 0; k < 2; k++) {
                int i = rnd.nextInt(ARMS);
                Vec3 tip = limbPoint(i, grown(age), age);
                mote(tip.add(jitter(0.1)), jitter(0.02), 9 + rnd.nextInt(5),
                        0.04f * scale, SUCKER, SUCKER_RIM, 0.002f, 0.94f);
            }
            if (age % 4 == 0) {
                Vec3 at = holdPoint().subtract(flat.scale(bodyW * rnd.nextDouble()));
                puff(new Vec3(at.x, groundY + 0.06, at.z).add(jitter(0.25)),
                        new Vec3(0, 0.014, 0).add(jitter(0.01)), 18 + rnd.nextInt(8),
                        0.18f, 0.022f, GRIT, 0.18f);
            }
            advanceSlabs();
            return;
        }

        if (age <= wrapEnd) {
            if (!wrapped) {
                wrapped = true;
                thrustSelf(0);
                sound(targetCenter, SoundEvents.SLIME_ATTACK, 0.85f, 0.55f);
                sound(targetCenter, SoundEvents.HONEY_BLOCK_SLIDE, 0.6f, 0.5f);
                sound(targetCenter, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.5f, 0.7f);
                traumaNear(0.12f, 22);
            }
            pressTarget(0.5f);
            braceSelf(0.5f);
            if (age % 3 == 0) {
                Vec3 at = wrapPoint(rnd.nextInt(ARMS), rnd.nextDouble(), age);
                sound(at, SoundEvents.SLIME_SQUISH, 0.3f, 0.6f + rnd.nextFloat() * 0.3f);
                for (int k = 0; k < 2; k++)
                    mote(at.add(jitter(0.08)), jitter(0.025), 10, 0.04f * scale,
                            SUCKER, LIMB, 0.003f, 0.94f);
            }
            if (age == wrapEnd) {
                sound(targetCenter, SoundEvents.HONEY_BLOCK_SLIDE, 0.55f, 0.45f);
                sound(targetCenter, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.4f, 0.55f);
                // The wrap closing starts the first pulse running down the limbs.
                effort = 1;
                pulseTick = age;
            }
            advanceSlabs();
            return;
        }

        if (age <= grindEnd) {
            // The grinding phase: the arms squeeze in beats, each squeeze shedding a plate.
            braceSelf(0.85f);
            pressTarget(0.9f);
            for (int i = 0; i < squeezeTick.length; i++) {
                // At most one squeeze fires per tick, and only the next one due, so they always go
                // in order 0, 1, 2.
                if (squeezes == i && age >= squeezeTick[i]) {
                    squeezes++;
                    constrict(i);
                    break;
                }
            }
            if (age % 4 == 0) sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.26f, 0.5f + rnd.nextFloat() * 0.2f);
            advanceSlabs();
            return;
        }

        // Release: the grip eases while the plates settle.
        pressTarget(0.3f);
        braceSelf(0.3f);
        if (age % 6 == 0) sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.2f, 0.55f);
        if (age % 9 == 0) sound(targetCenter, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.16f, 0.6f);
        if (age % 3 == 0) {
            Vec3 at = wrapPoint(rnd.nextInt(ARMS), rnd.nextDouble(), age);
            mote(at.add(jitter(0.06)), jitter(0.015), 10, 0.035f * scale, SUCKER, LIMB, 0, 0.95f);
        }
        advanceSlabs();
    }

    private void constrict(int index) {
        effort = 1;
        pulseTick = age;
        // Drum pitch drops and the metal break rises with each squeeze: 0.85, 0.97, 1.09.
        sound(targetCenter, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.6f, 0.55f - index * 0.02f);
        sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.55f, 0.5f);
        sound(targetCenter, SoundEvents.METAL_BREAK, 0.55f, 0.85f + index * 0.12f);
        traumaNear(0.16f, 20);
        strikeTarget(index == 0 ? 0.5f : 0.3f, React.CRUMPLE);
        shedSlab(index);
        for (int k = 0; k < 10; k++) {
            Vec3 at = wrapPoint(rnd.nextInt(ARMS), rnd.nextDouble(), age);
            Vec3 out = new Vec3(at.x - targetCenter.x, 0, at.z - targetCenter.z);
            // Motes fly radially out from the body, falling back to flat when a point sits on the
            // centre axis.
            out = out.lengthSqr() < 1e-6 ? flat : out.normalize();
            mote(at, out.scale(0.06 + rnd.nextDouble() * 0.08).add(0, 0.03, 0), 12 + rnd.nextInt(8),
                    0.05f * scale, TAUT, SUCKER, 0.006f, 0.94f);
        }
        // The squeeze also wrings grit out of the wrap.
        for (int k = 0; k < 4; k++)
            puff(new Vec3(targetCenter.x, groundY + 0.12, targetCenter.z).add(jitter(bodyW * 0.5)),
                    new Vec3(0, 0.02, 0).add(jitter(0.012)), 20 + rnd.nextInt(8),
                    0.22f, 0.028f, GRIT, 0.2f);
    }

    private void shedSlab(int index) {
        // Never more than three plates, whatever calls it.
        if (slabs.size() >= PLATES) return;
        double a = rnd.nextDouble() * Math.PI * 2;
        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
        Slab s = new Slab();
        s.pos = targetCenter.add(out.scale(bodyW * 0.55))
                .add(0, bodyH * (0.12 + 0.22 * index) - bodyH * 0.3, 0);
        s.vel = out.scale(0.10 + rnd.nextDouble() * 0.06).add(0, 0.05 + rnd.nextDouble() * 0.04, 0);
        s.u = out;
        // A horizontal direction perpendicular to out, so the plate starts upright and facing
        // outward.
        s.v = out.cross(UP).normalize();
        s.axis = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5).normalize();
        s.angle = rnd.nextDouble() * Math.PI;
        // Tumble rate up to ±0.22 rad per tick.
        s.spin = (rnd.nextDouble() - 0.5) * 0.44;
        s.yaw = rnd.nextDouble() * Math.PI;
        s.halfU = (float) (bodyW * (0.16 + rnd.nextDouble() * 0.06));
        s.halfV = (float) (bodyW * (0.11 + rnd.nextDouble() * 0.05));
        slabs.add(s);
    }

    private void advanceSlabs() {
        for (Slab s : slabs) {
            if (s.down) continue;
            s.pos = s.pos.add(s.vel);
            // Explicit Euler step with gravity and 1.5% drag per tick.
            s.vel = s.vel.add(0, -PLATE_GRAVITY, 0).scale(0.985);
            s.angle += s.spin;
            double rest = groundY + 0.04;
            // Plates still airborne on the second-to-last tick are snapped down, so all have
            // settled by the end.
            if (s.pos.y <= rest || age >= end - 1) {
                s.pos = new Vec3(s.pos.x, rest, s.pos.z);
                // Marking down skips the plate from then on, so the landing sounds and puff happen
                // once.
                s.down = true;
                sound(s.pos, SoundEvents.COPPER_HIT, 0.45f, 0.8f + rnd.nextFloat() * 0.3f);
                sound(s.pos, SoundEvents.STONE_HIT, 0.3f, 0.7f);
                puff(s.pos.add(0, 0.05, 0), new Vec3(0, 0.012, 0), 16, 0.16f, 0.02f, GRIT, 0.18f);
            }
        }
    }

    /** Rotate {@code v} around {@code axis} by {@code angle} (Rodrigues' formula). */
    private static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
        Vec3 k = axis.normalize();
        double c = Math.cos(angle), s = Math.sin(angle);
        // v·cosθ + (k×v)·sinθ + k(k·v)(1−cosθ); the axis is normalised here so callers need not do
        // it.
        return v.scale(c).add(k.cross(v).scale(s)).add(k.scale(k.dot(v) * (1 - c)));
    }

    // ---------------------------------------------------------------- rendering

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderSuckers(buffer, cam, t);
        renderEffort(buffer, cam, t);
        renderGrip(buffer, cam, camLeft, camUp, t);
    }

    private void renderSuckers(VertexConsumer buffer, Vec3 cam, float t) {
        float alpha = 0.75f * fade;
        if (alpha <= 0.02f) return;
        double reach = grown(t);
        for (int i = 0; i < ARMS; i++) {
            for (int s = 0; s < SUCKERS; s++) {
                double u = 0.16 + 0.22 * s;
                // Suckers sit at u = 0.16, 0.38, 0.60 and 0.82 and show up only once the limb has
                // grown past them.
                if (u > reach) break;
                Vec3 at = limbPoint(i, u, t);
                Vec3 tan = tangent(i, u, t);
                Vec3 down = underside(tan);
                float r = limbRadius(u, t);
                float cup = r * 0.42f;
                float pulse = 0.75f + 0.25f * (float) Math.sin(t * 0.3 + phase[i] + s);
                // Discs ring the limb's underside, splayed in two columns.
                for (int side = -1; side <= 1; side += 2) {
                    // Tilting the underside by ±0.6 rad around the limb axis gives two columns of
                    // discs.
                    Vec3 n = rotate(down, tan, side * SUCKER_SPLAY);
                    Vec3 face = at.add(n.scale(r * 1.1));
                    FxGeometry.disc(buffer, cam, face, n, cup, SUCKER_SIDES, SUCKER, SUCKER_RIM,
                            alpha * pulse, alpha * 0.25f);
                    // A smaller bright inner disc just proud of the outer one.
                    FxGeometry.disc(buffer, cam, face.add(n.scale(r * 0.1)), n, cup * 0.45f,
                            SUCKER_SIDES, TAUT, SUCKER, alpha * 0.9f * pulse, 0);
                }
            }
            // grown reaches 1 only from reachEnd on, so tip discs appear once the reach is done.
            if (reach < 0.999) continue;
            // The tip disc, drawn once the reach is complete.
            Vec3 tip = limbPoint(i, 1, t);
            Vec3 n = underside(tangent(i, 0.97, t));
            FxGeometry.disc(buffer, cam, tip.add(n.scale(limbRadius(1, t) * 1.2)), n,
                    limbRadius(0.85, t) * 0.5f, SUCKER_SIDES, TAUT, SUCKER_RIM, alpha, 0);
        }
    }

    private void renderEffort(VertexConsumer buffer, Vec3 cam, float t) {
        double at = effortAt(t);
        if (at < 0) return;
        // A fresh pulse draws at full strength; by its fifth tick effort is ≈0.42, giving about
        // 0.41 × fade.
        float alpha = (0.45f + 0.55f * effort) * (1 - (float) at * 0.4f) * fade;
        for (int i = 0; i < ARMS; i++) {
            // A short thick band 0.14 long in u, drawn through every arm at the same spot.
            double u0 = Math.max(0, at - 0.07), u1 = Math.min(1, at + 0.07);
            Vec3 a = limbPoint(i, u0, t), b = limbPoint(i, u1, t);
            float r = limbRadius(at, t);
            FxGeometry.cylinder(buffer, cam, a, b, r * 1.22f, r * 1.22f, LIMB_SIDES,
                    TAUT, SUCKER, alpha, alpha * 0.5f);
        }
    }

    private void renderGrip(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < reachEnd) return;
        // 0 before squeezing and about 1 at full grip, found by rescaling tightness.
        float bite = (float) ((1 - tight(t)) / (1 - TIGHT));
        float alpha = (0.28f + 0.42f * bite) * fade;
        // Ground ring at the target's feet, shrinking with the grip.
        Vec3 foot = new Vec3(targetCenter.x, groundY + 0.05, targetCenter.z);
        // A floor ring of 0.62·1.38 ≈ 0.86 body widths that shrinks with the grip.
        float crossR = (float) (bodyW * 0.62 * PROUD * tight(t));
        FxGeometry.ring(buffer, cam, foot.x, foot.y, foot.z, crossR, 0.16f * scale, SUCKER_RIM,
                alpha * 0.7f, 28);
        // Bands show only once the grip has visibly started.
        if (bite <= 0.05f) return;
        // 6% larger than the larger coil radius, so the bands sit just outside the limbs.
        double r = Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5 * PROUD * tight(t) * 1.06;
        for (int i = 0; i < 3; i++) {
            // Three camera-facing bands at 0.22, 0.50 and 0.78 of body height.
            double y = groundY + bodyH * (0.22 + 0.28 * i);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, new Vec3(targetCenter.x, y, targetCenter.z),
                    (float) r, 0.055f * scale, TAUT, alpha * 0.6f, 20);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Limbs and plates both skip drawing when nearly faded.
        if (fade <= 0.02f) return;
        float alpha = 0.94f * fade;
        double reach = grown(t);
        for (int i = 0; i < ARMS; i++) {
            Vec3 prev = limbPoint(i, 0, t);
            float prevR = limbRadius(0, t);
            for (int s = 1; s <= LIMB_SEGS; s++) {
                // Nine tapered segments spread over the grown length, so the limb grows longer
                // instead of sliding in.
                double u = reach * s / LIMB_SEGS;
                Vec3 next = limbPoint(i, u, t);
                float r = limbRadius(u, t);
                FxGeometry.cylinder(fog, cam, prev, next, prevR, r, LIMB_SIDES,
                        LIMB_DEEP, LIMB, alpha, alpha * 0.92f);
                // Each segment starts where the last ended and at its radius, keeping the limb
                // seamless.
                prev = next;
                prevR = r;
            }
        }
        renderSlabs(fog, cam, t);
    }

    private void renderSlabs(VertexConsumer fog, Vec3 cam, float t) {
        float alpha = 0.92f * fade;
        for (Slab s : slabs) {
            Vec3 u, v;
            if (s.down) {
                // Landed plates lie flat at their random yaw rather than keeping their tumble
                // pose.
                u = new Vec3(Math.cos(s.yaw), 0, Math.sin(s.yaw));
                v = new Vec3(-Math.sin(s.yaw), 0, Math.cos(s.yaw));
            } else {
                u = rotate(s.u, s.axis, s.angle);
                v = rotate(s.v, s.axis, s.angle);
            }
            Vec3 du = u.scale(s.halfU), dv = v.scale(s.halfV);
            Vec3 n = du.cross(dv);
            // Faces sit ±0.03 along the normal, giving a 0.06-thick plate, and fall back to
            // vertical if the axes collapse.
            n = n.lengthSqr() < 1e-9 ? UP.scale(0.03) : n.normalize().scale(0.03);
            // Landed plates are lifted 0.02 so they don't sink into the floor.
            Vec3 at = s.down ? s.pos.add(0, 0.02, 0) : s.pos;
            slabFace(fog, cam, at.add(n), du, dv, PLATE, alpha);
            slabFace(fog, cam, at.subtract(n), du, dv, PLATE_DARK, alpha);
            // One rim quad closes an edge of the slab so it reads as a plate, not a sticker.
            Vec3 a0 = at.add(n).add(du).subtract(dv), a1 = at.add(n).add(du).add(dv);
            // The rim joins the two faces along the +du edge only.
            Vec3 b1 = at.subtract(n).add(du).add(dv), b0 = at.subtract(n).add(du).subtract(dv);
            FxGeometry.quadFace(fog, cam,
                    a0.x, a0.y, a0.z, a1.x, a1.y, a1.z, b1.x, b1.y, b1.z, b0.x, b0.y, b0.z,
                    PLATE_DARK, alpha);
        }
    }

    private void slabFace(VertexConsumer fog, Vec3 cam, Vec3 at, Vec3 du, Vec3 dv, int color, float alpha) {
        Vec3 p0 = at.subtract(du).subtract(dv), p1 = at.add(du).subtract(dv);
        Vec3 p2 = at.add(du).add(dv), p3 = at.subtract(du).add(dv);
        // Shaded from the full colour on the −dv edge to halfway toward PLATE_DARK on the +dv
        // edge.
        FxGeometry.quadShaded(fog, cam,
                p0.x, p0.y, p0.z, color, alpha, p1.x, p1.y, p1.z, color, alpha,
                p2.x, p2.y, p2.z, FxGeometry.lerpColor(color, PLATE_DARK, 0.5f), alpha,
                p3.x, p3.y, p3.z, FxGeometry.lerpColor(color, PLATE_DARK, 0.5f), alpha);
    }
}
