package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <em>The Facade</em>: five marks sit on stations around the user's body. They
 * are pulled into a knot just in front of the chest, the knot tightens and
 * charges, then the blow lands on the target with a shock plate, a late fainter
 * plate and a ring of dust. Afterwards the marks drift back to their stations.
 */
final class FacadeFx extends AbstractMoveFx {

    private static final int SICK = 0xFF7ACF1E, SICK_DEEP = 0xFF46560C, CORE = 0xFFFF3A18;
    private static final int CORE_DEEP = 0xFF7A0C04, SHOCK = 0xFFFFF3DE, DUST = 0xFF4A4238;

    private static final int NOMINAL = 48;
    private static final int FLARE_END = 6, PULL_END = 16, CHARGE_END = 26, BLOW_TICK = 30;
    private static final int RETURN_START = 36, MOVE_END = 48;

    private static final int MARKS = 5;
    private static final int BURN = 0, VENOM = 1, PALSY = 2;
    private static final int[] MARK_KIND = {BURN, PALSY, VENOM, PALSY, BURN};
    // station offsets on the user's frame: lat = right of the strike aim,
    // fwd = along it, up = above the torso mid-line (scaled onto the body box)
    private static final double[] MARK_LAT = {-0.62, 0.62, -0.52, 0.52, 0.0};
    private static final double[] MARK_FWD = {0.40, 0.40, -0.48, -0.48, 0.54};
    private static final double[] MARK_UP = {-0.10, -0.10, -0.32, -0.32, 0.30};
    private static final double MARK_SWELL = 1.1;

    private static final int VEIN_SEGS = 4, VEIN_SIDES = 5;
    private static final int KNOT_LUMPS = 3, KNOT_SIDES = 10, KNOT_SPURS = 6;
    private static final int VENOM_BEADS = 3, BURN_BLISTERS = 3, CRAWL_RESEED = 2;
    private static final int SHOCK_SIDES = 20, DUST_SEGS = 24;
    private static final float POLE = 1.5708f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private final int flareEnd, pullEnd, chargeEnd, blowTick, returnStart, moveEnd;
    private final long[] markSeed = new long[MARKS];
    private final long[] lumpSeed = new long[KNOT_LUMPS];
    private final double groundY;

    private Vec3 aimFlat = new Vec3(1, 0, 0);
    private Vec3 lateral = new Vec3(0, 0, 1);
    private boolean flared, gathered, charged, landed, settled;
    private float blow, blowLate, dust;

    FacadeFx(Vec3 source, Entity user, Entity target, Vec3 fallbackCenter, float scale, int durationTicks) {
        super(source, target, fallbackCenter, scale, durationTicks);
        this.user = user;
        this.groundY = targetBox.minY;
        // each beat is scaled to the duration and kept a few ticks after the previous one
        this.flareEnd = Math.max(3, beat(FLARE_END));
        this.pullEnd = Math.max(flareEnd + 4, beat(PULL_END));
        this.chargeEnd = Math.max(pullEnd + 4, beat(CHARGE_END));
        this.blowTick = Math.max(chargeEnd + 2, beat(BLOW_TICK));
        this.returnStart = Math.max(blowTick + 4, beat(RETURN_START));
        // Because of the minimum gaps, moveEnd can exceed duration on very short runs. With a
        // duration of 6 the floors give 3, 7, 11, 13, 17, 25, so the later beats may never be
        // reached.
        this.moveEnd = Math.max(returnStart + 8, beat(MOVE_END));
        for (int i = 0; i < MARKS; i++) markSeed[i] = rnd.nextLong();
        for (int i = 0; i < KNOT_LUMPS; i++) lumpSeed[i] = rnd.nextLong();
        reaim();
    }

    /**
     * Scales a tick on the 48-tick nominal timeline to this duration, rounded and never below 1.
     * For example, a duration of 96 doubles it, so beat(30) is 60.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float a) {
        return a < 0f ? 0f : a > 1f ? 1f : a;
    }

    /**
     * Smoothstep on a clamped input, so callers may pass progress outside 0..1. It has zero slope
     * at both ends, so the marks ease in and out of their stations.
     */
    private static float smooth(float k) {
        float c = clamp01(k);
        return c * c * (3f - 2f * c);
    }

    /**
     * Falls back to a fixed box around the source once the user is missing or removed, so marks
     * and the knot still have a frame to sit on.
     */
    private net.minecraft.world.phys.AABB body() {
        return user == null || user.isRemoved() ? new net.minecraft.world.phys.AABB(
                source.subtract(0.6, 1.3, 0.6), source.add(0.6, 0.5, 0.6)) : drawnBox(user);
    }

    private double userHeight() {
        return Math.max(0.9, body().getYsize());
    }

    /**
     * Half the wider horizontal side of the body, never below 0.35. The knot distance, mark size
     * and bulge all scale with it.
     */
    private double userHalf() {
        net.minecraft.world.phys.AABB b = body();
        return Math.max(0.35, Math.max(b.getXsize(), b.getZsize()) * 0.5);
    }

    /** Flat aim from the user toward the target; re-read every tick until the blow lands. */
    private void reaim() {
        Vec3 c = body().getCenter();
        Vec3 run = new Vec3(targetCenter.x - c.x, 0, targetCenter.z - c.z);
        // When the target is straight above or below the user, the flat vector is near zero and
        // normalizing it would give NaN, so a fixed +X aim is used. lateral is the aim rotated 90°
        // about Y, which keeps the two axes perpendicular.
        aimFlat = run.lengthSqr() > 1e-6 ? run.normalize() : new Vec3(1, 0, 0);
        lateral = new Vec3(-aimFlat.z, 0, aimFlat.x);
    }

    /** Where a mark idles, on the user's body box. */
    private Vec3 markHome(int i) {
        net.minecraft.world.phys.AABB b = body();
        Vec3 c = b.getCenter();
        Vec3 d = lateral.scale(MARK_LAT[i]).add(aimFlat.scale(MARK_FWD[i]))
                .add(0, MARK_UP[i], 0);
        // The station offsets are normalized and then stretched per axis onto the body's
        // half-sizes, so each mark lands on a slightly swollen (×1.1) ellipsoid around the box
        // rather than at a fixed distance.
        d = d.lengthSqr() < 1e-6 ? UP : d.normalize();
        double hx = Math.max(0.35, b.getXsize() * 0.5) * MARK_SWELL;
        double hy = Math.max(0.35, b.getYsize() * 0.5) * MARK_SWELL;
        double hz = Math.max(0.35, b.getZsize() * 0.5) * MARK_SWELL;
        Vec3 at = c.add(d.x * hx, d.y * hy, d.z * hz);
        // Keeps the low rear stations (up = -0.32) at least 0.1 above the lower of the user's feet
        // and the target's ground, so they do not sink into the floor.
        double floor = Math.min(groundY, b.minY) + 0.1;
        return at.y < floor ? new Vec3(at.x, floor, at.z) : at;
    }

    /** The gathering point just in front of the user's chest, along the aim. */
    private Vec3 knot() {
        net.minecraft.world.phys.AABB b = body();
        return b.getCenter().add(aimFlat.scale(userHalf() * 1.15))
                .add(0, b.getYsize() * 0.10, 0);
    }

    private float markSize() {
        return (float) (userHalf() * 0.40);
    }

    /** Shared envelope: 0 on station → 1 gathered.
     *  @param t animation tick */
    private float pull(float t) {
        if (t <= flareEnd) return 0f;
        // Dividing float t by the int difference does float division, so progress is fractional
        // between ticks. The constructor guarantees pullEnd - flareEnd is at least 4, so it is
        // never zero.
        if (t <= pullEnd) return smooth((t - flareEnd) / (pullEnd - flareEnd));
        if (t <= returnStart) return 1f;
        // The max(1, …) guard keeps the divisor positive. After moveEnd, smooth clamps, so the
        // result stays 0 and the marks rest on their stations.
        return 1f - smooth((t - returnStart) / Math.max(1, moveEnd - returnStart));
    }

    /** A mark's travelled point: from its station to the knot and back,
     *  bowed a touch off the straight line.
     *  @param i mark index
     *  @param t animation tick */
    private Vec3 markAt(int i, float t) {
        float p = pull(t);
        Vec3 home = markHome(i);
        if (p <= 0.001f) return home;
        Vec3 chest = knot();
        Vec3 at = home.lerp(chest, p);
        // sin(pπ) is 0 at both the station and the knot and largest mid-flight, so the path bows
        // out without moving its endpoints. Marks on the left of the aim bow left, and those on
        // the right bow right.
        double bulge = Math.sin(p * Math.PI) * userHalf() * 0.18;
        return at.add(lateral.scale(bulge * (MARK_LAT[i] >= 0 ? 1 : -1)))
                .add(0, bulge * 0.35, 0);
    }

    /** Tightening between the gather and the charge end: 0 loose → 1 tight.
     *  @param t animation tick */
    private float tighten(float t) {
        return t <= pullEnd ? 0f : smooth((t - pullEnd) / Math.max(1, chargeEnd - pullEnd));
    }

    /** The knot's radius: the gather swells it, the tighten shrinks it.
     *  @param t animation tick */
    private float knotRadius(float t) {
        float p = pull(t);
        // With the pull complete and no tighten, the radius is 0.75 × userHalf. At full tighten it
        // is 0.75 × 0.7 = 0.525 × userHalf.
        return (float) (userHalf() * (0.45 + 0.30 * p) * (1f - 0.30f * tighten(t)));
    }

    /** Spur extension: grows during the pull, retracts while the knot tightens.
     *  @param t animation tick */
    private float spurOut(float t) {
        if (t <= flareEnd) return 0f;
        float in = smooth((t - flareEnd) / Math.max(1, pullEnd - flareEnd));
        float back = t <= pullEnd ? 0f : smooth((t - pullEnd) / Math.max(1, chargeEnd - pullEnd));
        return in * (1f - back);
    }

    @Override
    protected void onTick() {
        // The aim is frozen once the blow lands, so the frame does not swing as the target is
        // knocked away.
        if (!landed) reaim();
        // These decay every tick whatever the act, so the plates and dust fade on their own after
        // being set to 1. For example, blow is 0.84^n after n ticks and falls below the 0.03 draw
        // cutoff after about 20 ticks.
        blow *= 0.84f;
        blowLate *= 0.88f;
        dust *= 0.90f;
        // The acts are chosen by age bands. The blow band covers chargeEnd < age < returnStart,
        // and blowAct itself waits for blowTick.
        if (age <= pullEnd) findAct();
        else if (age <= chargeEnd) chargeAct();
        else if (age < returnStart) blowAct();
        else settleAct();
    }

    private void findAct() {
        gatherSelf(0.60f);
        if (!flared) {
            flared = true;
            sound(body().getCenter(), SoundEvents.BREWING_STAND_BREW, 0.75f, 0.60f);
            sound(body().getCenter(), SoundEvents.SLIME_SQUISH, 0.55f, 0.50f);
            sound(body().getCenter(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.55f, 0.55f);
        }
        // one mark per tick sheds motes, and once pulling, sends some toward the knot
        int i = age % MARKS;
        Vec3 at = markAt(i, age);
        mote(at.add(jitter(markSize() * 0.6)), jitter(0.02).add(0, 0.02, 0),
                9 + rnd.nextInt(5), 0.045f * scale, MARK_KIND[i] == BURN ? CORE : SICK, SICK_DEEP,
                -0.002f, 0.94f);
        if (age > flareEnd) {
            Vec3 toward = knot().subtract(at);
            if (toward.lengthSqr() > 1e-6) {
                mote(at, toward.normalize().scale(0.10 + rnd.nextDouble() * 0.06), 8,
                        0.040f * scale, SICK, CORE_DEEP, 0f, 0.93f);
            }
        }
        if (age % 3 == 0) {
            sound(at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.30f, 0.55f + rnd.nextFloat() * 0.35f);
        }
        if (age == flareEnd + 1) sound(body().getCenter(), SoundEvents.HONEY_BLOCK_SLIDE, 0.55f, 0.55f);
        // If the tick jumps past pullEnd, this cue is skipped, because the check is for equality.
        if (age == pullEnd && !gathered) {
            gathered = true;
            sound(knot(), SoundEvents.SLIME_SQUISH, 0.70f, 0.45f); // the marks meet at the knot
            sound(knot(), SoundEvents.COPPER_HIT, 0.50f, 0.70f);
        }
    }

    private void chargeAct() {
        braceSelf(0.90f);
        if (!charged) {
            charged = true;
            // Runs once on entering the charge, guarded by charged.
            thrustSelf(0f);
            sound(knot(), SoundEvents.WIND_CHARGE_THROW, 0.80f, 0.70f);
            sound(knot(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.75f, 0.55f);
        }
        // twin motes circle outside the tightening knot, drifting inward
        Vec3 k = knot();
        float r = knotRadius(age);
        for (int i = 0; i < 2; i++) {
            double a = age * 0.6 + i * Math.PI;
            Vec3 out = lateral.scale(Math.cos(a)).add(UP.scale(Math.sin(a)));
            mote(k.add(out.scale(r * 1.8)), out.scale(-0.09), 7, 0.045f * scale,
                    rnd.nextBoolean() ? CORE : SICK, SICK_DEEP, 0f, 0.93f);
        }
        if (age % 3 == 0) {
            sound(k, SoundEvents.LAVA_POP, 0.30f, 0.70f + rnd.nextFloat() * 0.5f);
        }
    }

    private void blowAct() {
        // The ticks between chargeEnd and blowTick only hold the brace.
        if (age < blowTick) {
            braceSelf(0.85f);
            return;
        }
        // landed makes the hit, knockdown and burst happen exactly once, and it also stops reaim.
        if (!landed) {
            landed = true;
            blow = 1f;
            dust = 1f;
            strikeTarget(1.5f, AbstractMoveFx.React.KNOCKDOWN);
            traumaNear(0.8f, 36);
            Vec3 pt = impactPoint;
            sound(pt, SoundEvents.PLAYER_ATTACK_STRONG, 1f, 0.60f);
            sound(pt, SoundEvents.ANVIL_LAND, 0.85f, 0.55f);
            sound(pt, SoundEvents.MACE_SMASH_GROUND, 0.85f, 0.80f);

            for (int i = 0; i < 26; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.5)).normalize();
                mote(pt.add(jitter(0.25)),
                        out.scale(0.18 + rnd.nextDouble() * 0.34)
                                .add(0, 0.10 + rnd.nextDouble() * 0.18, 0),
                        14 + rnd.nextInt(12), 0.065f * scale, SHOCK, SICK_DEEP, 0.028f, 0.94f);
            }
            for (int i = 0; i < 14; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                puff(feetOfTarget().add(Math.cos(a) * 0.5, 0.10, Math.sin(a) * 0.5),
                        new Vec3(Math.cos(a) * 0.07, 0.05, Math.sin(a) * 0.07),
                        26 + rnd.nextInt(14), 0.44f, 0.06f, DUST, 0.38f);
            }
            return;
        }
        // a fainter second plate two ticks after the hit, and lingering dust puffs
        if (age == blowTick + 2) blowLate = 1f;
        if (age % 3 == 0) {
            puff(feetOfTarget().add(jitter(0.6)).add(0, 0.08, 0), new Vec3(0, 0.035, 0),
                    22 + rnd.nextInt(10), 0.28f, 0.042f, DUST, 0.24f);
        }
    }

    private void settleAct() {
        if (!settled) {
            settled = true;
            sound(body().getCenter(), SoundEvents.HONEY_DRINK, 0.55f, 0.55f);
            sound(body().getCenter(), SoundEvents.SLIME_SQUISH, 0.45f, 0.70f);
        }
        // marks back toward their stations, shedding slower motes
        int i = age % MARKS;
        Vec3 at = markAt(i, age);
        mote(at.add(jitter(markSize() * 0.5)), jitter(0.018).add(0, 0.012, 0),
                10, 0.040f * scale, SICK, SICK_DEEP, -0.001f, 0.95f);
        if (age % 4 == 0) {
            sound(at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.24f, 0.50f + rnd.nextFloat() * 0.25f);
        }
        // Targets two ticks before the effective end, whichever of moveEnd and duration comes
        // first.
        if (age == Math.min(moveEnd, duration) - 2) {
            sound(body().getCenter(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.45f, 0.50f);
        }
    }

    private Vec3 feetOfTarget() {
        // Uses the higher of the spawn-time ground and the current box bottom, plus a small lift.
        // If the target is lifted, the dust follows it up.
        return new Vec3(targetCenter.x, Math.max(groundY, targetBox.minY) + 0.04, targetCenter.z);
    }

    // ── spectacle ──────────────────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawVeins(buffer, cam, t);
        drawMarks(buffer, cam, camLeft, camUp, t);
        drawKnot(buffer, cam, t);
        drawBlow(buffer, cam, camLeft, camUp, t);
    }

    /** Tapered strands from each mark's station to where it has moved.
     *  Only while in transit. */
    private void drawVeins(VertexConsumer buffer, Vec3 cam, float t) {
        float p = pull(t);
        // Veins are skipped while a mark is at or almost at its station or the knot, where the
        // strand would have no length.
        if (p <= 0.03f || p >= 0.995f) return;
        float a = (float) Math.sin(p * Math.PI) * fade; // full only mid-flight
        if (a <= 0.02f) return;
        for (int i = 0; i < MARKS; i++) {
            Vec3 from = markHome(i);
            Vec3 to = markAt(i, t);
            Vec3 prev = from;
            for (int s = 1; s <= VEIN_SEGS; s++) {
                float k0 = (s - 1) / (float) VEIN_SEGS;
                float k1 = s / (float) VEIN_SEGS;
                Vec3 next = from.lerp(to, k1);
                FxGeometry.cylinder(buffer, cam, prev, next,
                        markSize() * 0.22f * (1f - k0 * 0.6f),
                        markSize() * 0.22f * (1f - k1 * 0.6f), VEIN_SIDES,
                        SICK_DEEP, SICK, 0.55f * a, 0.85f * a);
                prev = next;
            }
        }
    }

    /** The mark itself at its current point: a glyph per kind.
     *  @param t animation tick */
    private void drawMarks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float p = pull(t);
        // full on station; dimmer while pulled in
        float a = (1f - p * 0.85f) * fade;
        if (a <= 0.02f) return;
        float r = markSize();
        for (int i = 0; i < MARKS; i++) {
            Vec3 at = markAt(i, t);
            Vec3 out = at.subtract(body().getCenter());
            out = out.lengthSqr() < 1e-6 ? UP : out.normalize();
            switch (MARK_KIND[i]) {
                case BURN -> {
                    // a partial dome with three shards pointing outward
                    FxGeometry.sphereBand(buffer, cam, at, out, r * 0.62f, -0.20f,
                            POLE, 2, 8, CORE_DEEP, CORE, 0.60f * a, 0.90f * a);
                    for (int b = 0; b < BURN_BLISTERS; b++) {
                        double ang = b * (Math.PI * 2 / BURN_BLISTERS) + t * 0.05;
                        Vec3 side = lateral.scale(Math.cos(ang)).add(UP.scale(Math.sin(ang)));
                        Vec3 base = at.add(side.scale(r * 0.55));
                        FxGeometry.shard(buffer, cam, base,
                                base.add(out.scale(r * 0.85)).add(side.scale(r * 0.20)),
                                r * 0.16f, SICK_DEEP, SICK, 0.75f * a);
                    }
                }
                case VENOM -> {
                    // a chain of beads along the lateral axis
                    Vec3 axis = lateral.scale(MARK_LAT[i] >= 0 ? 1 : -1).scale(r * 0.55);
                    Vec3 prev = at.subtract(axis.scale(1.45));
                    for (int b = 0; b < VENOM_BEADS; b++) {
                        // Spreads the beads evenly from -axis to +axis. With 3 beads the offsets
                        // are -1, 0 and 1. The first link starts 1.45 × axis back, so the chain
                        // trails past the first bead.
                        Vec3 bead = at.add(axis.scale((b / (float) (VENOM_BEADS - 1)) * 2 - 1));
                        FxGeometry.sphereBand(buffer, cam, bead, out, r * 0.34f,
                                -POLE, POLE, 2, 7,
                                SICK_DEEP, SICK, 0.70f * a, 0.95f * a);
                        FxGeometry.cylinder(buffer, cam, prev, bead, r * 0.10f, r * 0.10f, 5,
                                SICK_DEEP, SICK, 0.45f * a, 0.65f * a);
                        prev = bead;
                    }
                }
                default -> { // PALSY — a crackling bolt across the mark, reseeded every few ticks
                    // Adding t/2 to the seed changes it every 2 ticks, so the bolt's shape jumps
                    // between two fixed forms rather than flickering every frame.
                    long seed = markSeed[i] + (long) (t / CRAWL_RESEED);
                    Vec3 span = lateral.scale(r * 0.9).add(UP.scale(r * 0.5));
                    FxGeometry.bolt(buffer, cam, camLeft, camUp, at.subtract(span),
                            at.add(span), seed, r * 0.22f, SICK_DEEP, 0.40f * a, 4);
                    FxGeometry.bolt(buffer, cam, camLeft, camUp, at.subtract(span),
                            at.add(span), seed, r * 0.09f, SICK, 0.90f * a, 4);
                }
            }
        }
    }

    /** The knot: lumps clustered around a hot core, with spurs reaching out
     *  while it gathers. */
    private void drawKnot(VertexConsumer buffer, Vec3 cam, float t) {
        float p = pull(t);
        if (p <= 0.05f) return;
        Vec3 k = knot();
        float r = knotRadius(t);
        float a = p * fade;
        // loaded toward the blow: the knot runs hot before it fires
        float hot = 1f + 0.7f * tighten(t);

        // the lumps of the knot, turning in alternate directions
        for (int i = 0; i < KNOT_LUMPS; i++) {
            // Even and odd lumps turn in opposite directions. The fixed i-based sines give each
            // lump a stable offset inside the knot.
            double yaw = i * 2.1 + t * 0.03 * (i % 2 == 0 ? 1 : -1);
            Vec3 at = k.add(lateral.scale(Math.cos(i * 2.4) * r * 0.22))
                    .add(aimFlat.scale(Math.sin(i * 1.7) * r * 0.20))
                    .add(0, Math.sin(i * 3.1) * r * 0.22, 0);
            FxGeometry.boulder(buffer, cam, at, r * 0.80f,
                    r * 0.55f, r * 0.65f, 0.35f,
                    lumpSeed[i], yaw, SICK, SICK_DEEP, 0.72f * a);
        }
        // the core along the aim, brighter as it tightens
        FxGeometry.cylinder(buffer, cam, k.subtract(aimFlat.scale(r * 0.95)),
                k.add(aimFlat.scale(r * 0.95)), r * 0.26f, r * 0.34f, KNOT_SIDES,
                CORE_DEEP, CORE, clamp01(0.70f * a * hot), clamp01(0.95f * a * hot));

        // spurs around the knot
        float out = spurOut(t);
        if (out <= 0.02f) return;
        for (int i = 0; i < KNOT_SPURS; i++) {
            double ang = i * (Math.PI * 2 / KNOT_SPURS) + t * 0.06;
            Vec3 side = lateral.scale(Math.cos(ang)).add(UP.scale(Math.sin(ang)))
                    .add(aimFlat.scale(Math.sin(ang * 2) * 0.35));
            side = side.lengthSqr() < 1e-6 ? UP : side.normalize();
            FxGeometry.shard(buffer, cam, k.add(side.scale(r * 0.7)),
                    k.add(side.scale(r * (1.1 + 1.5 * out))), r * 0.22f,
                    SICK, CORE, 0.70f * out * a);
        }
    }

    /** The blow at the impact point: a shock plate with a camera-facing rim,
     *  then a wider, fainter plate following it. */
    private void drawBlow(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (blow > 0.03f) {
            float r = plateRadius(blow);
            Vec3 at = plateAt(r);
            // the shock plate facing along the strike direction
            FxGeometry.disc(buffer, cam, at.subtract(dir.scale(0.05)), dir, r, SHOCK_SIDES,
                    SHOCK, SICK_DEEP, 0.60f * blow * fade, 0f);
            // the rim around it
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, r * 1.15f,
                    0.16f * scale, SHOCK, 0.55f * blow * fade, 26);
        }
        if (blowLate > 0.03f) {
            float r = plateRadius(blowLate) * 1.5f;
            Vec3 at = plateAt(r);
            FxGeometry.disc(buffer, cam, at.subtract(dir.scale(0.10)), dir, r, SHOCK_SIDES,
                    SHOCK, SICK_DEEP, 0.20f * blowLate * fade, 0f);
        }
    }

    /** Plate radius as the shockwave expands: smallest at full intensity,
     *  growing as it fades.
     *  @param k blow intensity 1→0 */
    private float plateRadius(float k) {
        // At k = 1 the radius is 0.9 × size, and as k falls toward 0 it grows to 3.1 × size. The
        // size is never below 0.8.
        return (float) (Math.max(0.8, targetBox.getSize()) * (0.9 + (1f - k) * 2.2));
    }

    private Vec3 plateAt(float r) {
        // Lifts the plate centre so its lower edge, taken as 0.75 r, stays above the ground.
        double lowest = Math.min(groundY, targetBox.minY) + r * 0.75;
        return impactPoint.y < lowest ? new Vec3(impactPoint.x, lowest, impactPoint.z) : impactPoint;
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dust <= 0.03f) return;
        Vec3 at = feetOfTarget();
        // a widening, sinking ring of dust around the target's feet
        float r = (float) (Math.max(0.9, targetBox.getSize()) * (0.8 + (1f - dust) * 1.8));
        float h = (float) (Math.max(0.5, targetBox.getYsize()) * 0.30 * dust);
        Vec3 prev = MoveFxDraw.onFlatRing(at, r, 0);
        for (int i = 1; i <= DUST_SEGS; i++) {
            Vec3 next = MoveFxDraw.onFlatRing(at, r, i * (Math.PI * 2 / DUST_SEGS));
            FxGeometry.wall(fog, cam, prev, next, h, DUST, DUST, 0.42f * dust * fade, 0f);
            prev = next;
        }
    }
}
