package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * DARK VOID: a rift opens under the target and swallows it. Colour drains into the mouth, the hole gapes, tendrils
 * reach up and grasp the target, the swallow hits, and the mouth seals shut while the target sleeps.
 */
final class DarkVoidFx extends AbstractMoveFx {

    private static final int VOID_BLACK = 0xFF030207;      // the maw
    private static final int PITCH = 0xFF0B0712;           // dark fill
    private static final int VIOLET = 0xFF8A3CE8;          // rim / motes / rings
    private static final int VIOLET_DEEP = 0xFF3E1178;     // outer rim / tendril edges
    private static final int PALE = 0xFFD8CCF0;            // bone-pale motes and drain ribbons
    private static final int DRAINED = 0xFF4C4A55;         // ash-grey: the bystander drain

    private static final int NOMINAL_TICKS = 60;
    private static final int DRAIN_END = 16;    // end of the drain at the nominal duration
    private static final int VOID_END = 34;     // end of the gaping hole
    private static final int SWALLOW_END = 44;  // end of the grasp and swallow
    private static final int DRAIN_RIBBONS = 18;
    private static final int RIBBON_POINTS = 6;
    private static final int MOUTH_SIDES = 28;
    private static final int LEAN_STREAKS = 14; // radial streaks of the dark fan
    private static final int TENDRILS = 8;
    private static final int TENDRIL_POINTS = 9;
    private static final int FINGERS = 3; // the digits spread at each grasping tip
    private static final int WISPS = 6;
    private static final int SLEEP_RINGS = 3;
    private static final int SLEEP_RING_LIFE = 16;

    private static final double SHAFT_HEIGHT = 18.0;  // the void shaft rising along the Y axis
    private static final int SHAFT_SIDES = 16;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private final double groundY;       // foot of the target's box, where the maw sits
    private final double bodyW;         // target's horizontal size
    private final double bodyH;         // target's height
    private final double rimR;          // radius of the lip
    private final double[] tendrilPhase = new double[TENDRILS];
    // drain ribbons: every third one ends on the target's body, the rest dangle around the mouth.
    // Origins are fixed at construction.
    private final double[] ribbonReach = new double[DRAIN_RIBBONS]; // dangling lengths
    private final double[] ribbonTop = new double[DRAIN_RIBBONS];
    private final Vec3[] ribbonOnBody = new Vec3[DRAIN_RIBBONS]; // body anchor relative to the target centre, or null = dangling

    private final int drainEnd;
    private final int voidEnd;
    private final int swallowEnd;

    private Vec3 holeAt;      // the rift mouth, locked to the ground once it opens
    private float shock;      // the impact ring strength, set on the hit and decayed per tick
    private boolean opened;   // mouth fully open
    private boolean pulled;   // the swallow hit already played
    DarkVoidFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        this.bodyW = Math.max(1.0, targetBox.getSize());
        // Both sizes are floored at 1 so small targets still get a readable effect. The floor also
        // keeps divisors and radii positive.
        this.bodyH = Math.max(1.0, targetBox.getYsize());
        // the lip grows with the target so a large body still fits
        this.rimR = Math.max(3.5, bodyW * 1.9);
        this.holeAt = ground();
        this.drainEnd = beat(DRAIN_END);
        // Each later beat is pushed at least 4 ticks past the one before it, so the hole and grasp
        // windows never shrink to nothing. Example: at duration 10, beat() gives drain 3, void 6
        // and swallow 7, and the floors raise these to void 7 and swallow 11.
        this.voidEnd = Math.max(drainEnd + 4, beat(VOID_END));
        // This floor can put swallowEnd past duration on short effects. shutter() and drained()
        // then divide by max(1, ...), so they stay finite instead of dividing by zero or a
        // negative.
        this.swallowEnd = Math.max(voidEnd + 4, beat(SWALLOW_END));
        for (int i = 0; i < TENDRILS; i++) {
            this.tendrilPhase[i] = rnd.nextDouble() * 0.6;
        }
        for (int i = 0; i < DRAIN_RIBBONS; i++) {
            this.ribbonReach[i] = rimR * (0.8 + rnd.nextDouble() * 1.4);
            this.ribbonTop[i] = bodyH * (1.0 + rnd.nextDouble() * 2.0);
            // Every third ribbon stores its anchor as an offset from the target centre, so it
            // moves with the target.
            this.ribbonOnBody[i] = (i % 3 == 0) ? onTargetBody().subtract(targetCenter) : null;
        }
    }

    /** Scales a nominal beat end to the actual duration. */
    private int beat(int nominal) {
        // Integer arithmetic would truncate before the ratio is taken, so the float cast comes
        // first. Example: nominal 16 at a duration of 30 gives round(16 * 30 / 60) = 8. The floor
        // of 1 keeps a very short effect from collapsing a beat to tick 0.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    @Override
    protected void onMissed() {
        if (!opened) {
            holeAt = ground(); // keep the rift on the ground
        }
    }

    // ---- beats ----

    /** Mouth opens over the drain window. */
    private float mouth(float t) {
        if (t < 1.0F) {
            return 0.0F;
        }
        // The mouth starts at tick 1 and reaches full width at drainEnd. The divisor is floored at
        // 1 so a drainEnd of 1 still gives a finite ratio instead of 0/0.
        return Math.min(1.0F, (t - 1.0F) / Math.max(1.0F, (float) drainEnd - 1.0F));
    }

    /** Gaping hole: 0 to 1 from the end of the drain to the end of the void. */
    private float hole(float t) {
        if (t <= drainEnd) {
            return 0.0F;
        }
        return Math.min(1.0F, (t - drainEnd) / (float) Math.max(1, voidEnd - drainEnd));
    }

    /** Normalised progress 0 to 1 through an internal {@code [from, to]} stage. */
    private static float stage(float h, float from, float to) {
        float k = (h - from) / Math.max(0.0001F, to - from);
        return k < 0.0F ? 0.0F : k > 1.0F ? 1.0F : k;
    }

    /** Shutter: one clean close from the end of the swallow to the end of the effect. */
    private float shutter(float t) {
        if (t < swallowEnd) {
            return 0.0F;
        }
        return Math.min(1.0F, (t - swallowEnd) / (float) Math.max(1, duration - swallowEnd));
    }

    /** Grip: 0 to 1 from the end of the void to the end of the swallow. */
    private float grasp(float t) {
        if (t < voidEnd) {
            return 0.0F;
        }
        // The int result of max is promoted to float for the division. The window is always at
        // least 4 ticks long because of the constructor floors.
        return Math.min(1.0F, (t - voidEnd) / Math.max(1, swallowEnd - voidEnd));
    }

    /** Mouth half-length along local +X. */
    private double mouthLong(float t) {
        // The long axis opens to 55% during the drain, reaches full length as the hole gapes, and
        // loses at most a quarter as the shutter closes. Example: mouth 1, hole 0.5 and shutter 0
        // give rimR * 0.775.
        return rimR * mouth(t) * (0.55 + 0.45 * hole(t)) * (1.0 - 0.25 * shutter(t));
    }

    /** Mouth half-width along local +Z. */
    private double mouthShort(float t) {
        // The short axis follows the long one but shrinks to zero with the shutter, so the mouth
        // closes to a line rather than to a point.
        return mouthLong(t) * Math.max(0.0, 1.0 - shutter(t));
    }

    /** Bystander drain: grey wash rising over the drain, fading out after the swallow. */
    private float drained(float t) {
        float in = Math.min(1.0F, t / Math.max(1.0F, drainEnd));
        // This returns 1 until the swallow ends, then fades linearly to 0 at duration, which is
        // also when shutter reaches 1.
        float out = (t >= swallowEnd) ? Math.max(0.0F, 1.0F - (t - swallowEnd) / Math.max(1, duration - swallowEnd)) : 1.0F;
        return in * out;
    }

    /** Grasping tendrils: grow out over 6 ticks, pulled back over 8 ticks after the swallow. */
    private float tendril(float t) {
        if (t < voidEnd) {
            return 0.0F;
        }
        // Growing out and pulling back are combined with min, so a grasp shorter than 6 ticks
        // pulls back before the tendrils reach full length.
        float out = Math.min(1.0F, (t - voidEnd) / 6.0F);
        float back = (t >= swallowEnd) ? Math.max(0.0F, 1.0F - (t - swallowEnd) / 8.0F) : 1.0F;
        return Math.min(out, back);
    }

    // ---- geometry helpers ----

    /** Point on the elliptical rim toward {@code angle}, scaled by {@code k}. */
    private Vec3 rimPoint(double angle, float t, double k) {
        return holeAt.add(Math.cos(angle) * mouthLong(t) * k, 0.0, Math.sin(angle) * mouthShort(t) * k);
    }

    /** Mouth fan: {@code MOUTH_SIDES} quads from the centre out to the rim at {@code k}, each end its own colour. */
    private void mouthFan(VertexConsumer fog, Vec3 cam, float t, double k, double lift,
                          int centreRgb, int rimRgb, float centreA, float rimA) {
        Vec3 c = holeAt.add(0.0, lift, 0.0);
        for (int i = 0; i < MOUTH_SIDES; i++) {
            double a0 = 2.0 * Math.PI * i / MOUTH_SIDES;
            double a1 = 2.0 * Math.PI * (i + 1) / MOUTH_SIDES;
            Vec3 p0 = rimPoint(a0, t, k).add(0.0, lift, 0.0);
            Vec3 p1 = rimPoint(a1, t, k).add(0.0, lift, 0.0);
            FxGeometry.quadShaded(fog, cam, c.x, c.y, c.z, centreRgb, centreA,
                    p0.x, p0.y, p0.z, rimRgb, rimA, p1.x, p1.y, p1.z, rimRgb, rimA, c.x, c.y, c.z, centreRgb, centreA);
        }
    }

    /** Tendril {@code i} at arc {@code u}: from its root on the rim up to a point over the target, writhing near the root. */
    private Vec3 tendrilPoint(int i, double u, float t) {
        double a = i * (Math.PI * 2.0 / TENDRILS) + tendrilPhase[i];
        Vec3 root = holeAt.add(Math.cos(a) * rimR * 0.82, 0.05, Math.sin(a) * rimR * 0.82);
        double writhe = Math.sin(u * 6.2 - t * 0.35 + i) * bodyW * 0.16;
        Vec3 side = new Vec3(-Math.sin(a), 0.0, Math.cos(a)); // tangent to the rim at the root
        double reach = bodyW * (1.7 - 1.3 * grasp(t));        // closes in on the target as the grip tightens
        Vec3 over = new Vec3(targetCenter.x + Math.cos(a) * reach, groundY + bodyH * 2.2, targetCenter.z + Math.sin(a) * reach);
        // The squared parameter keeps the path low near the root and lets it climb steeply at the
        // end. The writhe offset falls to zero at the tip, so the hand stays over the target.
        return root.lerp(over, u * u).add(side.scale(writhe * (1.0 - u)));
    }

    /** Two unit directions perpendicular to {@code axis}; falls back to UP for a zero axis. */
    private static Vec3[] perp(Vec3 axis) {
        Vec3 a = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
        // The reference axis is swapped when the axis is close to vertical, so the cross product
        // never comes out near zero.
        Vec3 ref = Math.abs(a.y) < 0.9 ? UP : new Vec3(1.0, 0.0, 0.0);
        Vec3 u = a.cross(ref).normalize();
        return new Vec3[]{u, a.cross(u).normalize()};
    }

    /** Tendril {@code i}'s path cut to grow-out {@code rev}: at least 3 samples so the ribbon never degenerates. */
    private Vec3[] tendrilPath(int i, float t, float rev) {
        // The sample count grows with rev, which makes the tendril lengthen by extending rather
        // than by stretching. The floor of 3 leaves hand() a real previous point.
        int n = Math.max(3, (int) Math.ceil(TENDRIL_POINTS * rev));
        Vec3[] pts = new Vec3[n];
        for (int k = 0; k < n; k++) {
            // The last sample sits at arc rev rather than 1, so a tendril that is still growing
            // ends below its full reach.
            pts[k] = tendrilPoint(i, rev * k / (double) (n - 1), t);
        }
        return pts;
    }

    @Override
    protected void onTick() {
        // The shock decays by a factor of 0.86 each tick and falls below the 0.03 render cutoff
        // after about 23 ticks.
        shock *= 0.86F;
        if (!opened) {
            // Until the mouth opens, the rift follows the ground under the target each tick. After
            // that it stays locked.
            holeAt = ground();
        }

        // ---------- DRAIN: the mouth opens while motes funnel down into it ----------
        if (age == 1) {
            // The channel covers every phase up to the end of the swallow.
            channelSelf(swallowEnd);
            sound(holeAt, SoundEvents.SOUL_ESCAPE.value(), 0.9F, 0.32F);
            sound(holeAt, SoundEvents.SCULK_CATALYST_BLOOM, 0.85F, 0.4F);
            sound(holeAt, SoundEvents.WARDEN_HEARTBEAT, 0.6F, 0.5F);
            traumaNear(0.12F, 30.0);
        }
        if (age <= drainEnd) {
            gatherSelf(0.8F);
            // s runs from 1/drainEnd up to 1, which lowers the drone's pitch from 0.75 toward
            // 0.35.
            float s = (float) age / drainEnd;
            if (age % 3 == 0) {
                sound(holeAt, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.45F, 0.75F - 0.4F * s);
                sound(holeAt, SoundEvents.SOUL_SAND_STEP, 0.5F, 0.35F);
            }
            for (int i = 0; i < 3; i++) { // motes drawn down into the mouth
                double a = rnd.nextDouble() * Math.PI * 2.0;
                double r = rimR * (0.6 + rnd.nextDouble() * 0.9);
                Vec3 at = holeAt.add(Math.cos(a) * r, 0.6 + rnd.nextDouble() * bodyH * 1.4, Math.sin(a) * r);
                // Each mote is spawned above the mouth and aimed straight at its centre.
                Vec3 down = holeAt.subtract(at);
                mote(at, down.normalize().scale(0.10 + rnd.nextDouble() * 0.08), 12 + rnd.nextInt(6),
                        0.055F, PALE, VIOLET, 0.0F, 0.96F);
            }
        }

        // ---------- OPEN: the hole breaks open ----------
        if (age == drainEnd + 1 && !opened) {
            opened = true;
            holeAt = ground(); // last read of the terrain: lock the mouth to the ground
            sound(holeAt, SoundEvents.GENERIC_EXPLODE.value(), 0.7F, 0.3F);
            sound(holeAt, SoundEvents.ENDERMAN_STARE, 0.9F, 0.4F);
            sound(holeAt, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.7F, 0.35F);
            traumaNear(0.25F, 32.0);
        }

        // ---------- VOID: the hole gapes, the target is pressed down ----------
        if (age > drainEnd && age <= voidEnd) {
            pressTarget(0.7F);
            if (age % 4 == 0) {
                sound(holeAt, SoundEvents.SOUL_ESCAPE.value(), 0.45F, 0.3F + rnd.nextFloat() * 0.1F);
            }
            if (age % 7 == 0) {
                sound(holeAt, SoundEvents.WARDEN_HEARTBEAT, 0.5F, 0.42F);
            }
            for (int i = 0; i < 2; i++) { // violet motes and dark smoke rising from the rim
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 at = MoveFxDraw.onFlatRing(holeAt, (float) (rimR * 0.9), a).add(0.0, 0.1, 0.0);
                mote(at, new Vec3(0.0, 0.06 + rnd.nextDouble() * 0.05, 0.0).add(jitter(0.02)), 16 + rnd.nextInt(8),
                        0.06F, VIOLET, VIOLET_DEEP, -0.002F, 0.96F);
                puff(at, new Vec3(0.0, 0.03, 0.0).add(jitter(0.02)), 24 + rnd.nextInt(10), 0.42F, 0.04F, PITCH, 0.34F);
            }
        }

        // ---------- GRASP: tendrils reach up over the target ----------
        if (age == voidEnd + 1) {
            sound(holeAt, SoundEvents.CHAIN_PLACE, 0.7F, 0.35F);
            sound(holeAt, SoundEvents.SOUL_ESCAPE.value(), 0.8F, 0.4F);
        }
        if (age > voidEnd && age <= swallowEnd) {
            pressTarget(1.0F);
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.SOUL_SAND_STEP, 0.6F, 0.3F + rnd.nextFloat() * 0.1F);
            }
            for (int i = 0; i < 2; i++) { // motes dripping from the tendrils
                Vec3 at = tendrilPoint(rnd.nextInt(TENDRILS), 0.4 + rnd.nextDouble() * 0.6, age);
                mote(at.add(jitter(0.2)), new Vec3(0.0, -0.05, 0.0).add(jitter(0.03)), 12 + rnd.nextInt(6),
                        0.055F, VIOLET, PALE, 0.006F, 0.95F);
            }
        }

        // ---------- SWALLOW: the hit, partway through the grasp ----------
        if (age == voidEnd + Math.max(3, (swallowEnd - voidEnd) / 2) && !pulled) {
            pulled = true;
            shock = 1.0F;
            strikeTarget(1.5F, React.WOOZY);
            traumaNear(0.8F, 40.0);
            sound(targetCenter, SoundEvents.PHANTOM_BITE, 0.9F, 0.32F);
            sound(targetCenter, SoundEvents.WARDEN_SONIC_BOOM, 0.9F, 0.5F);
            sound(targetCenter, SoundEvents.ELDER_GUARDIAN_CURSE, 0.8F, 0.38F);
            sound(targetCenter, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.8F, 0.4F);
            for (int i = 0; i < 40; i++) { // burst of motes out of the mouth
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0.15 + rnd.nextDouble() * 0.5, Math.sin(a)).normalize();
                mote(holeAt.add(0.0, 0.3, 0.0).add(out.scale(rimR * 0.4)), out.scale(0.22 + rnd.nextDouble() * 0.3),
                        18 + rnd.nextInt(12), 0.08F, rnd.nextInt(3) == 0 ? PALE : VIOLET, VIOLET_DEEP, 0.012F, 0.95F);
            }
            for (int i = 0; i < 12; i++) {
                puff(holeAt.add(jitter(rimR * 0.5)).add(0.0, 0.25, 0.0), new Vec3(0.0, 0.07, 0.0).add(jitter(0.04)),
                        26 + rnd.nextInt(12), 0.5F, 0.06F, PITCH, 0.4F);
            }
        }
        if (age == swallowEnd + 1) {
            sound(holeAt, SoundEvents.SOUL_SAND_STEP, 0.9F, 0.28F);
            sound(holeAt, SoundEvents.VEX_CHARGE, 0.6F, 0.35F);
        }

        // ---------- SEAL + AFTER: the mouth closes, the target sleeps ----------
        if (age > swallowEnd) {
            pressTarget(0.2F);
            if (age % 6 == 0) {
                // The pitch drops by 0.002 per tick of age, and the drop is capped at 0.12, so the
                // heartbeat bottoms out at 0.28.
                sound(targetCenter, SoundEvents.WARDEN_HEARTBEAT, 0.4F, 0.4F - Math.min(0.12F, age * 0.002F)); // heartbeat slowing down
            }
            if (age % 3 == 0) {
                mote(onTargetBody(), new Vec3(0.0, 0.035, 0.0).add(jitter(0.015)), 22 + rnd.nextInt(10),
                        0.05F, VIOLET, VIOLET_DEEP, -0.002F, 0.975F);
            }
            if (age % 4 == 0) { // lingering mist over the closed mouth
                puff(holeAt.add(jitter(rimR * 0.6)).add(0.0, 0.15, 0.0), new Vec3(0.0, 0.02, 0.0).add(jitter(0.015)),
                        30 + rnd.nextInt(14), 0.4F, 0.03F, PITCH, 0.2F);
            }
        }
    }

    // ---------- render ----------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying) {
            return;
        }
        renderDrain(buffer, cam, camLeft, camUp, t);
        renderRim(buffer, cam, camLeft, camUp, t);
        renderWisps(buffer, cam, camLeft, camUp, t);
        renderTendrilEdges(buffer, cam, camLeft, camUp, t);
        renderShock(buffer, cam, camLeft, camUp, t);
        renderSleep(buffer, cam, camLeft, camUp, t);
    }

    /** Drain ribbons curling from the body and the air down into the mouth, fading in early and out after the drain. */
    private void renderDrain(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The ribbons reach full strength at 40% of the drain window, then fade over 8 ticks after
        // it.
        float k = (t <= drainEnd) ? Math.min(1.0F, t / Math.max(1.0F, drainEnd * 0.4F))
                : Math.max(0.0F, 1.0F - (t - drainEnd) / 8.0F);
        if (k <= 0.02F) {
            return;
        }
        Vec3[] pts = new Vec3[RIBBON_POINTS];
        for (int i = 0; i < DRAIN_RIBBONS; i++) {
            double a = i * (Math.PI * 2.0 / DRAIN_RIBBONS) + t * 0.02;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            // Ribbons anchored to the body follow the target's current centre. The others hang at
            // their fixed reach and height around the mouth.
            Vec3 far = ribbonOnBody[i] != null ? targetCenter.add(ribbonOnBody[i])
                    : holeAt.add(out.scale(ribbonReach[i])).add(0.0, ribbonTop[i], 0.0);
            Vec3 inner = holeAt.add(out.scale(rimR * 0.35)).add(0.0, 0.9, 0.0);
            double hand = (i & 1) == 0 ? 1.0 : -1.0; // alternate curl direction
            for (int p = 0; p < RIBBON_POINTS; p++) {
                double u = p / (double) (RIBBON_POINTS - 1);
                // The weight (1-u)^2 starts the ribbon at its far end and lands it on the inner
                // point by u = 1. The sine curl is zero at both ends.
                Vec3 at = inner.lerp(far, (1.0 - u) * (1.0 - u));
                double curl = Math.sin(u * Math.PI) * rimR * 0.22 * hand;
                pts[p] = at.add(-out.z * curl, 0.0, out.x * curl);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.30F, 0.040F, PALE, VIOLET, 0.55F * k * fade, 0.10F * k * fade);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.09F, 0.020F, PALE, PALE, 0.85F * k * fade, 0.20F * k * fade);
        }
    }

    /** Lip of the mouth: a pulsing violet rim that brightens as the hole opens, with a glow ring over the hole. */
    private void renderRim(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float m = mouth(t);
        if (m <= 0.02F) {
            return;
        }
        // shutter reaches 1 at duration, so the rim disappears in the last ticks.
        float open = 1.0F - shutter(t);
        if (open <= 0.01F) {
            return;
        }
        float lit = 0.35F + 0.65F * hole(t);      // the rim glows brighter as the hole gapes
        float pulse = 0.65F + 0.35F * (float) Math.sin(t * 0.22);

        int steps = 28;
        Vec3 prev = rimPoint(0.0, t, 1.06).add(0.0, 0.12, 0.0);
        for (int i = 1; i <= steps; i++) {
            Vec3 next = rimPoint(2.0 * Math.PI / steps * i, t, 1.06).add(0.0, 0.12, 0.0);
            // pass 1: wide deep-violet band
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                    prev, next, 0.34F, VIOLET_DEEP, 0.45F * m * lit * open * pulse * fade);
            // pass 2: thin bright violet core
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                    prev, next, 0.11F, VIOLET, 0.80F * m * lit * open * pulse * fade);
            prev = next;
        }
        // glow ring over the hole, growing with it and closing with the shutter
        if (hole(t) > 0.05F) {
            FxGeometry.ring(buffer, cam, holeAt.x, groundY + 0.30, holeAt.z,
                    (float) (mouthLong(t) * 1.18), 0.35F, VIOLET_DEEP, 0.30F * m * hole(t) * open * fade, 34);
        }
    }

    /** Wisps rising from the lip, growing with the mouth and snuffed by the shutter. */
    private void renderWisps(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float m = mouth(t) * (1.0F - shutter(t));
        if (m <= 0.05F) {
            return;
        }
        for (int i = 0; i < WISPS; i++) {
            double a = i * (Math.PI * 2.0 / WISPS) + t * 0.035;
            Vec3 at = rimPoint(a, t, 1.14).add(0.0, 0.10, 0.0);
            FxGeometry.tendril(buffer, cam, camLeft, camUp, at.x, at.y, at.z, (float) (bodyH * 1.8 * m),
                    0.30F, (float) (t * 0.12 + i), 0.26F, VIOLET_DEEP, VIOLET, 0.50F * m * fade, 5);
        }
    }

    /** Violet edges of the grasping tendrils, with the spread digits at each tip. */
    private void renderTendrilEdges(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float rev = tendril(t);
        if (rev <= 0.02F) {
            return;
        }
        for (int i = 0; i < TENDRILS; i++) {
            Vec3[] pts = tendrilPath(i, t, rev);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (bodyW * 0.24), (float) (bodyW * 0.09),
                    VIOLET_DEEP, VIOLET, 0.55F * fade, 0.75F * fade);
            for (Vec3 f : hand(pts, t)) {
                FxGeometry.shard(buffer, cam, pts[pts.length - 1], f, (float) (bodyW * 0.05),
                        VIOLET_DEEP, VIOLET, 0.80F * fade);
            }
        }
    }

    /** The fingertips of one tendril's hand; the spread narrows as the grip tightens. */
    private Vec3[] hand(Vec3[] pts, float t) {
        Vec3 tip = pts[pts.length - 1];
        // Both the tip and the previous sample always exist here, because tendrilPath returns at
        // least 3 points.
        Vec3 back = pts[Math.max(0, pts.length - 2)];
        Vec3 run = tip.subtract(back);
        run = run.lengthSqr() < 1.0e-6 ? UP : run.normalize();
        Vec3[] f = perp(run);
        // The fingers spread 40 degrees from the run at first and close to 6 degrees at full grip.
        double fan = Math.toRadians(40.0) * (1.0 - 0.85 * grasp(t)); // fingers close as the grip tightens
        Vec3[] tips = new Vec3[FINGERS];
        for (int k = 0; k < FINGERS; k++) {
            double a = k * (Math.PI * 2.0 / FINGERS);
            Vec3 off = f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
            Vec3 dirF = run.scale(Math.cos(fan)).add(off.scale(Math.sin(fan))).normalize();
            tips[k] = tip.add(dirF.scale(bodyW * 0.45));
        }
        return tips;
    }

    /** The swallow shock: two spreading ground rings and a camera-facing ring around the target. */
    private void renderShock(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (shock <= 0.03F) {
            return;
        }
        float spread = 1.0F - shock;
        FxGeometry.ring(buffer, cam, holeAt.x, groundY + 0.10, holeAt.z,
                (float) (rimR * (0.5 + spread * 1.8)), 0.8F, VIOLET, 0.65F * shock * fade, 40);
        FxGeometry.ring(buffer, cam, holeAt.x, groundY + 0.13, holeAt.z,
                (float) (rimR * (0.3 + spread * 1.1)), 0.3F, PALE, 0.45F * shock * fade, 32);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, new Vec3(targetCenter.x, groundY + bodyH * 0.55, targetCenter.z),
                (float) (bodyW * (1.0 + spread * 5.0)), 0.3F, VIOLET_DEEP, 0.5F * shock * fade, 30);
    }

    /** Sleep rings: three staggered rings rising over the target, fading as they go. */
    private void renderSleep(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < swallowEnd) {
            return;
        }
        // Sleep rings fade out over the last 8 ticks of the effect.
        float out = Math.max(0.0F, Math.min(1.0F, (duration - t) / 8.0F));
        for (int i = 0; i < SLEEP_RINGS; i++) {
            // The rings are born 16/3 ticks apart and each loops with a 16-tick period, so they
            // stay evenly staggered.
            float born = swallowEnd + i * (SLEEP_RING_LIFE / (float) SLEEP_RINGS);
            if (t < born) {
                continue;
            }
            // The modulo restarts each ring at the bottom once it finishes a lifetime.
            float k = ((t - born) % SLEEP_RING_LIFE) / SLEEP_RING_LIFE;
            Vec3 at = new Vec3(targetCenter.x, groundY + bodyH * (0.7 + 0.9 * k), targetCenter.z);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
                    (float) (bodyW * (0.4 + 0.45 * k)), 0.11F, FxGeometry.lerpColor(VIOLET, VIOLET_DEEP, k), 0.5F * (1.0F - k) * out * fade, 26);
        }
    }

    /** Dark pass: drain shadow, radial streaks, mouth fans, lip walls, void shaft, tendrils and hands. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying) {
            return;
        }
        // grey drain shadow around the mouth
        float grey = drained(t);
        if (grey > 0.02F) {
            FxGeometry.ring(fog, cam, holeAt.x, groundY + 0.02, holeAt.z,
                    (float) (rimR * 1.7), (float) (rimR * 1.5), DRAINED, 0.22F * grey * fade, 26);
        }

        float m = mouth(t);
        if (m <= 0.02F) {
            return;
        }
        float open = 1.0F - shutter(t);
        float h = hole(t);

        // radial streaks reaching out from under the rim, each appearing as the hole opens past its index
        if (open > 0.05F && h > 0.01F) {
            for (int i = 0; i < LEAN_STREAKS; i++) {
                float born = i / (float) LEAN_STREAKS;
                // Streak i appears while h passes from i/14 to (i+1)/14, so the fan fills in
                // around the circle as the hole opens.
                float in = stage(h, born, born + 1.0F / 14.0F);
                if (in <= 0.01F) {
                    continue;
                }
                double a = i * (Math.PI * 2.0 / LEAN_STREAKS) + 0.19;
                Vec3 dirOut = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                Vec3 side = new Vec3(-dirOut.z, 0.0, dirOut.x);
                double inner = mouthLong(t) * 1.1;                                           // just outside the rim
                double outer = inner + rimR * (1.1 + 0.5 * Math.sin(i * 2.3 + t * 0.05)) * in; // wavy outer reach
                double w0 = rimR * 0.10;      // width at the inner end
                double w1 = rimR * 0.03;      // tapers toward the outer end
                Vec3 a0 = holeAt.add(dirOut.scale(inner)).add(0.0, 0.025, 0.0);
                Vec3 a1 = holeAt.add(dirOut.scale(outer)).add(0.0, 0.025, 0.0);
                float aIn = 0.55F * m * in * open * fade;
                FxGeometry.quadShaded(fog, cam,
                        a0.x - side.x * w0, a0.y, a0.z - side.z * w0, PITCH, aIn,
                        a0.x + side.x * w0, a0.y, a0.z + side.z * w0, PITCH, aIn,
                        a1.x + side.x * w1, a1.y, a1.z + side.z * w1, DRAINED, 0.0F,
                        a1.x - side.x * w1, a1.y, a1.z - side.z * w1, DRAINED, 0.0F);
            }
        }

        // three stacked mouth fans, the inner ones darkening in as the hole passes their stage
        float s0 = stage(h, 0.0F, 0.2F);
        float s1 = stage(h, 0.2F, 0.55F);
        float s2 = stage(h, 0.55F, 0.9F);
        // The outer fan's centre starts at alpha 0.62 and reaches 0.99 when s0 hits 1.
        mouthFan(fog, cam, t, 1.0, 0.035, VOID_BLACK, PITCH, (0.62F + 0.37F * s0) * fade, 0.82F * m * fade);
        if (s1 > 0.01F) {
            mouthFan(fog, cam, t, 0.62, 0.028, VOID_BLACK, VOID_BLACK, 0.99F * s1 * fade, 0.95F * s1 * fade);
        }
        if (s2 > 0.01F) {
            mouthFan(fog, cam, t, 0.30, 0.020, VOID_BLACK, VOID_BLACK, 0.99F * s2 * fade, 0.99F * s2 * fade);
        }

        // lip walls rising segment by segment around the rim as the hole opens
        if (open > 0.05F && h > 0.01F) {
            // The lip height is floored at 0.16 so small rims still show a wall. It shrinks with
            // the shutter.
            double lip = Math.max(0.16, rimR * 0.06) * open;
            Vec3 prev = rimPoint(0.0, t, 1.0).add(0.0, 0.03, 0.0);
            for (int i = 1; i <= MOUTH_SIDES; i++) {
                Vec3 next = rimPoint(2.0 * Math.PI / MOUTH_SIDES * i, t, 1.0).add(0.0, 0.03, 0.0);
                float born = (i - 1) / (float) MOUTH_SIDES;
                // Wall segments rise one by one as h sweeps from 0 to 1, each over 1/28 of the
                // opening.
                float up = stage(h, born, born + 1.0F / 28.0F);
                if (up > 0.01F) {
                    double wobble = 0.7 + 0.3 * Math.sin(i * 1.7);
                    FxGeometry.wall(fog, cam, prev, next, (float) (lip * wobble * up), VOID_BLACK, PITCH, 0.95F * fade, 0.45F * fade);
                }
                prev = next;
            }
        }

        // void shaft rising from the hole
        if (h > 0.02F && open > 0.02F) {
            // The shaft narrows from 0.8 to 0.35 of the mouth's long axis and fades to alpha 0 at
            // its top.
            double baseR = mouthLong(t) * 0.8;
            FxGeometry.cylinder(fog, cam, holeAt.add(0.0, 0.05, 0.0), holeAt.add(0.0, SHAFT_HEIGHT, 0.0),
                    (float) baseR, (float) (mouthLong(t) * 0.35), SHAFT_SIDES, VOID_BLACK, PITCH, 0.50F * h * open * fade, 0.0F);
        }

        // dark tendril bodies and hands
        float rev = tendril(t);
        if (rev > 0.02F) {
            for (int i = 0; i < TENDRILS; i++) {
                Vec3[] pts = tendrilPath(i, t, rev);
                FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, (float) (bodyW * 0.10), (float) (bodyW * 0.035), VOID_BLACK, PITCH, 0.92F * fade, 0.80F * fade);
                for (Vec3 f : hand(pts, t)) {
                    FxGeometry.shard(fog, cam, pts[pts.length - 1], f, (float) (bodyW * 0.022), VOID_BLACK, PITCH, 0.90F * fade);
                }
            }
        }
    }
}
