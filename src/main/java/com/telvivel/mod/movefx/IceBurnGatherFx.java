package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** The caster meets the flames with cold. Phases in nominal beats out of 40:
 *  0-12 beats — Rime Bloom: white-blue flame tongues quench where they lick the ground.
 *  12-28       — Crystal Spur: a frost front spreads and raises ice spurs along the ground.
 *  28-40       — Frozen Bloom: frost strands spiral up, then a three-pulse cold burst. */
final class IceBurnGatherFx extends AbstractSelfFx {

    private static final int WHITE = 0xFFF4FEFF, RIME = 0xFFD8F4FF, COLD_FLAME = 0xFF89DCFF;
    private static final int DEEP_BLUE = 0xFF1E5AA8, SHADOW_BLUE = 0xFF10305C, MIST = 0xFF8BA3B0;

    private final int kindleEnd;
    private final int spreadEnd;

    private static final int TONGUES = 12;
    private static final int STRANDS = 2;
    private static final int MAX_SPURS = 22;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A crystal spur rising along the frost front. */
    private static final class Spur {
        Vec3 base;
        Vec3 lean;
        float length;
        float width;
        int born;
    }

    private final List<Spur> spurs = new ArrayList<>();
    private Vec3 face = new Vec3(0, 0, 1);

    private float burn;     // 0..1 rime-down / heat quenched
    private float lean;     // 0..1 how far the tongues lean toward the caster
    private float breath;   // overall cold-burst envelope

    private final int[] breaths;

    IceBurnGatherFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.kindleEnd = beat(12);
        // The spread phase always lasts at least 6 ticks past kindleEnd, so very short casts still
        // get a frost front and front() never divides by zero.
        this.spreadEnd = Math.max(kindleEnd + 6, beat(28));
        // Pulse spacing scales with duration (4 beats of 40) but never drops below 2 ticks; a
        // 40-tick cast gives gap 4, an 80-tick cast gap 8.
        int gap = Math.max(2, Math.round(4 * duration / 40f));
        int last = duration - 2;
        // Each pulse is placed gap ticks apart after spreadEnd but capped so the last lands by
        // duration - 2; with duration 40, spreadEnd 28 and gap 4 this gives 32, 36, 38. On short
        // casts the caps can pull pulses before spreadEnd, where the Frozen Bloom branch never
        // sees them.
        this.breaths = new int[] {
                Math.min(last - 2 * gap, spreadEnd + gap),
                Math.min(last - gap, spreadEnd + 2 * gap),
                Math.min(last, spreadEnd + 3 * gap)
        };
    }

    /** A nominal beat (out of 40) scaled to the cast's duration. */
    private int beat(int nominalTick) {
        // Rounds to the nearest tick and never returns 0, so a phase boundary cannot fall before
        // the first tick; beat(12) at 60 ticks is 18.
        return Math.max(1, Math.round(nominalTick * duration / 40f));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    // ---- per-tick anchors ----

    private void updateFace() {
        Entity u = targetEntity();
        if (u == null) return;
        double yaw = Math.toRadians(u.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // Guards against a zero-length facing so normalize is never called on a null vector; face
        // keeps its last value otherwise.
        if (f.lengthSqr() > 1.0e-6) face = f.normalize();
    }

    private double reach() {
        // At least 0.55 blocks, otherwise 62% of the wider horizontal body extent; a 0.6-wide body
        // gives 0.55, a 2-wide body 1.24.
        return Math.max(0.55, Math.max(body().getXsize(), body().getZsize()) * 0.62);
    }

    /** 0..1 progress through the spread (ground-front) phase. */
    private float front(float ageF) {
        // Divisor floored at 1 so equal or inverted bounds cannot divide by zero; result is
        // clamped to 0..1.
        return clamp01((ageF - kindleEnd) / Math.max(1, spreadEnd - kindleEnd));
    }

    /** Current ground-front radius — eases outward through the spread phase. */
    private float frontRadius(float ageF) {
        double t = front(ageF);
        // Radius eases from 1.2 to 3.8 times reach across the spread phase.
        return (float) (reach() * (1.2 + 2.6 * t));
    }

    /** A point on the flame ring; after the kindle phase it climbs and pulls inward. */
    private Vec3 tongueFoot(int i, float ageF) {
        // Tongues are evenly spaced around the ring and drift slowly with age, 0.018 radians per
        // tick.
        double a = i * (Math.PI * 2 / TONGUES) + ageF * 0.018;
        // Climb and inward pull stay at zero through the kindle phase, then reach full strength 10
        // and 12 ticks after it.
        double climb = height() * 0.45 * clamp01((ageF - kindleEnd) / 10f);
        double r = reach() * (1.0 - 0.25 * clamp01((ageF - kindleEnd) / 12f));
        return feet().add(Math.cos(a) * r, 0.05 + climb, Math.sin(a) * r);
    }

    // ---- spawns ----

    private void raiseSpur(float ageF) {
        // Caps spur count; spurs are never removed, so this bounds the list for the whole cast.
        if (spurs.size() >= MAX_SPURS) return;
        double a = rnd.nextDouble() * Math.PI * 2;
        Spur s = new Spur();
        // Spur bases scatter between 92% and 104% of the current front radius, just above ground.
        s.base = MoveFxDraw.onFlatRing(feet().add(0, 0.04, 0), frontRadius(ageF) * (0.92f + rnd.nextFloat() * 0.12f), a);
        s.lean = new Vec3(Math.cos(a) * 0.55, 1.0, Math.sin(a) * 0.55).normalize();
        s.length = (float) (height() * (0.16 + rnd.nextDouble() * 0.18));
        s.width = (float) (0.07 + rnd.nextDouble() * 0.05);
        // born is a tick count compared against the partial-tick age in drawFrost to animate
        // growth.
        s.born = age;
        spurs.add(s);
        sound(s.base, SoundEvents.POWDER_SNOW_BREAK, 0.28f, 1.4f + rnd.nextFloat() * 0.4f);
    }

    // ---- tick ----

    @Override
    protected void onTick() {
        updateFace();

        // Phase order matters: each branch returns, so only one phase's logic runs per tick.
        if (age <= kindleEnd) {
            // ---- Rime Bloom: cold tongues lick and quench the fire flames ----
            burn = Math.min(1f, burn + 1f / Math.max(1, kindleEnd));

            // Channel and opening sounds fire once; this assumes the first ticked age is 1.
            if (age == 1) {
                channelSelf(duration - 3f);
                sound(feet(), SoundEvents.FIRE_EXTINGUISH, 0.9f, 0.55f);            // low burst down
                sound(feet(), SoundEvents.POWDER_SNOW_BREAK, 0.8f, 0.7f);           // rime forming
                sound(center(), SoundEvents.BEACON_ACTIVATE, 0.5f, 0.8f);           // channel begins
            }
            if (age % 3 == 0) {
                // punctuation: quenching hiss of steam off the flames
                sound(feet(), SoundEvents.FIRE_EXTINGUISH, 0.35f + burn * 0.25f, 1.3f + rnd.nextFloat() * 0.4f);
            }

            for (int i = 0; i < 3; i++) {
                Vec3 at = tongueFoot(rnd.nextInt(TONGUES), age);
                mote(at, new Vec3(0, 0.10 + rnd.nextDouble() * 0.07, 0).add(jitter(0.03)),
                        12 + rnd.nextInt(6), 0.055f, rnd.nextBoolean() ? WHITE : COLD_FLAME,
                        DEEP_BLUE, -0.005f, 0.96f);
            }
            gatherSelf(0.45f);
            return;
        }

        if (age <= spreadEnd) {
            // ---- Crystal Spur: a frost front spreads and raises ice along the ground ----
            burn = Math.min(1f, burn + 0.03f);
            lean = Math.min(1f, lean + 0.02f);
            gatherSelf(0.65f);

            // First tick of the spread phase, fired once as the front starts.
            if (age == kindleEnd + 1) {
                sound(feet(), SoundEvents.POWDER_SNOW_BREAK, 0.9f, 0.5f);           // crystal burst
                sound(feet(), SoundEvents.GLASS_PLACE, 0.6f, 0.6f);                 // ice crack
                traumaNear(0.07f, 18.0);
            }
            // One spur every other tick until MAX_SPURS is reached.
            if (age % 2 == 0) raiseSpur(age);                                       // crystal cracking up

            if (age % 4 == 0) {
                sound(center(), SoundEvents.FIRE_EXTINGUISH, 0.4f, 1.1f + rnd.nextFloat() * 0.3f); // sizzle out
                sound(feet(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.3f, 1.7f + rnd.nextFloat() * 0.3f); // ice stirs
            }

            // frost wisps rising from the tongues
            for (int i = 0; i < 3; i++) {
                Vec3 at = tongueFoot(rnd.nextInt(TONGUES), age).add(0, rnd.nextDouble() * height() * 0.3, 0);
                mote(at, new Vec3(0, 0.12 + rnd.nextDouble() * 0.08, 0).add(jitter(0.03)),
                        13 + rnd.nextInt(7), 0.055f, WHITE, COLD_FLAME, -0.005f, 0.96f);
            }
            // mist creeping low along the growing front
            if (age % 2 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double r = frontRadius(age) * (0.5 + rnd.nextDouble() * 0.5);
                puff(feet().add(Math.cos(a) * r, 0.12, Math.sin(a) * r), new Vec3(Math.cos(a) * 0.03, 0.005, Math.sin(a) * 0.03),
                        28 + rnd.nextInt(12), 0.45f, 0.05f, MIST, 0.26f);
            }
            return;
        }

        // ---- Frozen Bloom: strands spiral up, then a three-pulse cold burst ----
        lean = Math.min(1f, lean + 0.05f);
        gatherSelf(0.85f);

        // Checked every tick; pulses at ages outside this phase never fire.
        for (int bi = 0; bi < breaths.length; bi++) {
            if (age == breaths[bi]) {
                // Each pulse resets the envelope to full; it decays by 0.86 per tick below.
                breath = 1f;
                // sizzle-out down, freeze-up up, chime as it locks
                sound(head(), SoundEvents.FIRE_EXTINGUISH, 0.8f, 0.75f - bi * 0.08f);          // sizzle-out punctuation
                sound(head(), SoundEvents.PLAYER_HURT_FREEZE, 0.45f, 1.5f - bi * 0.15f);       // freeze cry
                sound(head(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 1.2f + bi * 0.25f);      // chime-up
                traumaNear(0.06f, 16.0);
                // Only the final pulse adds the lock-in sound.
                if (bi == breaths.length - 1) {
                    sound(head(), SoundEvents.BEACON_POWER_SELECT, 0.75f, 0.85f);              // final lock-in
                }
            }
        }

        // Emission stops once the envelope has decayed; after about 20 ticks 0.86^n falls below
        // 0.05.
        if (breath > 0.05f) {
            for (int i = 0; i < 3; i++) {
                mote(head().add(jitter(0.25)), new Vec3(0, 0.03, 0).add(jitter(0.06)),
                        16 + rnd.nextInt(8), 0.06f, WHITE, RIME, 0.004f, 0.97f);
            }
            puff(head().add(jitter(0.3)), jitter(0.03).add(0, -0.01, 0), 26, 0.34f, 0.045f, MIST, 0.22f);
        }

        // quiet hiss of melting flame
        if (age % 5 == 0) sound(center(), SoundEvents.FIRE_EXTINGUISH, 0.3f, 1.0f + rnd.nextFloat() * 0.3f);

        // Decays after drawing so a pulse tick renders at full strength.
        breath *= 0.86f;
    }

    // ---- render ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float ageF) {
        // Draw order: tongues, strands, frost, then breath last on top.
        drawTongues(buffer, cam, camLeft, camUp, ageF);
        drawStrands(buffer, cam, camLeft, camUp, ageF);
        drawFrost(buffer, cam, ageF);
        drawBreath(buffer, cam, camLeft, camUp, ageF);
    }

    /** Rime Bloom flame tongues — leaning up at the caster as they are quenched - plus a pooling ring. */
    private void drawTongues(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float ageF) {
        // Alpha scales with burn, so tongues fade in over the kindle phase.
        if (burn <= 0.03f) return;
        float a = burn * fade;
        Vec3 crown = head().add(0, 0.25, 0);
        float len = (float) (height() * (0.42 + 0.30 * burn));

        for (int i = 0; i < TONGUES; i++) {
            Vec3 foot = tongueFoot(i, ageF);
            // lean toward the caster's crown as lean grows
            Vec3 rise = UP.scale(1.0 - 0.55 * lean)
                    .add(crown.subtract(foot).normalize().scale(lean)).normalize();
            // Per-tongue phase offset i keeps heights from pulsing in unison; heights range 75% to
            // 120% of len.
            float h = len * (0.75f + 0.45f * (float) Math.abs(Math.sin(ageF * 0.18 + i)));
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, foot.x, foot.y, foot.z, rise,
                    h, (float) (reach() * 0.16), DEEP_BLUE, WHITE, 0.8f * a, (float) (ageF * 0.5 + i));
        }
        // pooling ring on the ground
        Vec3 f = feet();
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z, (float) (reach() * 1.15), 0.18f,
                COLD_FLAME, 0.30f * a, 26);
    }

    /** Two frost strands spiraling up around the caster in opposite directions. */
    private void drawStrands(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float ageF) {
        // lean only grows after the kindle phase, so strands appear from the spread phase on.
        if (lean <= 0.05f) return;
        float a = lean * fade;
        Vec3 f = feet();
        for (int s = 0; s < STRANDS; s++) {
            // The two strands turn in opposite directions and are offset in phase by 2 radians.
            float dirSign = s == 0 ? 1f : -1f;
            FxGeometry.spiral(buffer, cam, f.x, f.y + 0.15, f.z,
                    (float) (reach() * 0.95), (float) (height() * 1.05),
                    dirSign * 1.8f, (float) (ageF * 0.10 * dirSign + s * 2.0),
                    0.14f, s == 0 ? COLD_FLAME : WHITE, 0.45f * a, 26, 1.0f);
        }
    }

    /** Ground frost: two rings easing outward with the front, and the ice spurs
     *  growing from it. */
    private void drawFrost(VertexConsumer buffer, Vec3 cam, float ageF) {
        float k = front(ageF);
        // Nothing is drawn until the spread phase begins, since front() is 0 before kindleEnd.
        if (k <= 0.01f) return;
        Vec3 f = feet();
        float r = frontRadius(ageF);

        // The outer ring fades to 60% opacity as the front completes.
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z, r, 0.3f, RIME, 0.34f * (1f - k * 0.4f) * fade, 30);
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.06, f.z, r * 0.74f, 0.14f, WHITE, 0.24f * fade, 24);

        for (Spur s : spurs) {
            // Spurs grow to full length over 4 ticks after spawning.
            float grown = clamp01((ageF - s.born) / 4f); // fast-forming cone-shard
            if (grown <= 0) continue;
            Vec3 tip = s.base.add(s.lean.scale(s.length * grown));
            FxGeometry.shard(buffer, cam, s.base, tip, s.width * grown, DEEP_BLUE, WHITE, 0.8f * fade);
            // a thin bright core up the spur
            FxGeometry.shard(buffer, cam, s.base, tip.subtract(s.lean.scale(s.length * grown * 0.2)),
                    s.width * grown * 0.4f, RIME, WHITE, 0.85f * fade);
        }
    }

    /** The cold breath at the caster's mouth — a small core, a plume along the facing, and an expanding ring. */
    private void drawBreath(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float ageF) {
        // Threshold slightly below the tick-side 0.05 so the breath keeps drawing a little after
        // particles stop.
        if (breath <= 0.04f) return;
        Vec3 m = mouth();
        float a = breath * fade;
        // Core radius shrinks with the envelope, to 35% of reach at full breath.
        float r = (float) (reach() * 0.35 * breath);

        // icy core
        FxGeometry.sphereBand(buffer, cam, m, UP, r, -1.5708f, 1.5708f, 2, 10,
                COLD_FLAME, WHITE, 0.45f * a, 0.65f * a);
        // plume blown out along the facing, tilted slightly up
        Vec3 out = m.add(face.scale(1.5 * breath)).add(0, 0.15 * breath, 0);
        FxGeometry.cylinder(buffer, cam, m, out, r * 0.6f, r * 2.0f, 10, WHITE, COLD_FLAME, 0.4f * a, 0.0f);

        // camera-facing ring widening as the breath fades
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, m, r * (1.4f + 2.0f * (1f - breath)), 0.06f,
                RIME, 0.4f * a, 22);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float ageF) {
        // The shadow cloud appears once burn passes 0.05 and widens from 1.3 to 2.9 times reach
        // with the front.
        if (burn <= 0.05f) return;
        // deep-blue shadow cloud hugging the ground, widening as the front spreads
        Vec3 f = feet();
        float k = front(ageF);
        FxGeometry.sphereBand(fog, cam, f.add(0, 0.25, 0), UP,
                (float) (reach() * (1.3 + 1.6 * k)), -0.35f, 0.30f, 2, 16,
                SHADOW_BLUE, MIST, 0.22f * burn * fade, 0.08f * burn * fade);
    }
}
