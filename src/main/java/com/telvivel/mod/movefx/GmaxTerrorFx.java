package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * G-Max terror. A dark pit opens at the target's feet, ringed by two rows of
 * teeth. A tongue of light loops around the target before the teeth lean in
 * and bite, crumpling it. Eyes then open around the pit while bursts of
 * laughter ring out, and finally the pit sinks away as the teeth darken and
 * fade.
 */
final class GmaxTerrorFx extends AbstractMoveFx {
    private static final int PIT = 0xFF050308;
    private static final int PIT_RIM = 0xFF17091F;
    private static final int VIOLET = 0xFF9B33FF;
    private static final int VIOLET_DEEP = 0xFF4A0F8F;
    private static final int PALE = 0xFFE3C6FF;
    private static final int IVORY = 0xFFF6F1E4;
    private static final int IVORY_DIM = 0xFFBFB4A0;
    private static final int WHITE = 0xFFFFFDF6;
    private static final int SHADOW = 0xFF0A0710;

    private static final int GRIN_START = 1;       // pit starts breaking open
    private static final int GRIN_END = 12;
    private static final int TOOTH_RISE = 4;       // ticks for a tooth to shard up
    private static final int TONGUE_START = 12;
    private static final int TONGUE_OUT = 8;
    private static final int TONGUE_END = 24;
    private static final int BITE_START = 24;      // canines descend
    private static final int BITE_SNAP = 28;       // crush lands
    private static final int BITE_END = 34;        // collapse complete
    private static final int EYES_START = 34;      // open while the mouth holds
    private static final int EYES_IN = 6;
    private static final int[] LAUGHS = {38, 46, 54}; // hysterical bursts while held

    private static final int TRAP_START = 60;      // sink back down
    private static final int SINK_TICKS = 18;
    private static final int TRAP_END = 84;        // faded stain only

    private static final int TEETH_PER_ROW = 14;
    private static final int ROWS = 2;
    private static final int EYE_PAIRS = 12;
    private static final int OVAL_SIDES = 28;
    private static final int TONGUE_POINTS = 14;
    private static final int EYE_RINGS = 2;
    private static final int EYE_SIDES = 6;
    private static final int TOOTH_FADE = 10;
    private static final int LAUGH_TICKS = 6;

    private static final double CHIP_BEND = 0.44;

    // Number of enamel chips spraying from the crush.
    private static final int CHIPS = 20;

    private static final float GLINT_R = 0.28F;
    private static final float GLINT_A = 0.28F;

    private static final class EyePair {
        Vec3 at;        // center of the pair, relative to the pit
        Vec3 side;      // direction along which the two eyes sit
        double gap;     // half-spacing between the two eyes
        double phase;   // blink phase offset
        float radius;
    }

    private final List<EyePair> eyes = new ArrayList<>();
    private final Vec3 axis;    // run direction from source to target, flat on the ground
    private final Vec3 lateral; // across axis
    private final double groundY;
    private final double bodyW;
    private final double bodyH;

    private final double pitLong;  // ellipse length along axis
    private final double pitShort; // ellipse width across axis
    private final int sinkAt;
    private final int eyeFadeAt;
    private final int toothFadeAt;

    private Vec3 pitAt;
    private float snapFlash;
    private int laughTick = Integer.MIN_VALUE;
    private boolean bitten;

    GmaxTerrorFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        groundY = targetBox.minY;
        // Both sizes are floored at 1, so tiny hitboxes still get a readable pit, teeth and
        // tongue.
        bodyW = Math.max(1.0, targetBox.getSize());
        bodyH = Math.max(1.0, targetBox.getYsize());
        pitAt = ground();
        // The pit is at least 8 blocks long and its width is 0.62 of its length. A 2-wide body
        // gives 8 by 4.96.
        pitLong = Math.max(8.0, bodyW * 2.2);
        pitShort = pitLong * 0.62;
        Vec3 run = new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z);
        // When the source is straight above or on the target, the flat run direction is undefined,
        // so it falls back to +X to keep axis and lateral unit length.
        axis = run.lengthSqr() > 1.0E-6 ? run.normalize() : new Vec3(1, 0, 0);
        // This rotates axis 90 degrees in the ground plane, so axis and lateral frame the pit
        // ellipse.
        lateral = new Vec3(-axis.z, 0, axis.x);
        // Sinking starts 24 ticks before the end, but never before TRAP_START. With 84 ticks that
        // is tick 60, which matches TRAP_START.
        sinkAt = Math.max(TRAP_START, duration - SINK_TICKS - 6);
        // The eyes fade over the last 8 ticks, and never less than 4 ticks after the sink begins.
        eyeFadeAt = Math.max(sinkAt + 4, duration - 8);
        // The teeth fade over the last 10 ticks, but not before tick 68, so a short duration
        // cannot cut the bite short.
        toothFadeAt = Math.max(TRAP_END - 16, duration - TOOTH_FADE);
        buildEyes();
    }

    private void buildEyes() {
        // A fixed seed gives every cast the same eye layout, while the dimensions still follow the
        // target's size.
        Random seeded = new Random(5507L);
        for (int i = 0; i < EYE_PAIRS; i++) {
            EyePair e = new EyePair();
            // Twelve pairs spaced pi/6 apart cover the full circle once, and up to 0.4 rad of
            // jitter breaks up the even spacing.
            double a = i * (Math.PI / 6.0) + seeded.nextDouble() * 0.4;
            // Eyes sit 0.62 to 1.17 times pitLong from the center, so they land around the pit and
            // outside its half-length rim.
            double d = pitLong * (0.62 + seeded.nextDouble() * 0.55);
            double h = 0.6 + seeded.nextDouble() * Math.max(1.2, bodyH * 0.55);
            e.at = new Vec3(Math.cos(a) * d, h, Math.sin(a) * d);
            e.side = new Vec3(-Math.sin(a), 0, Math.cos(a));
            e.phase = seeded.nextDouble() * Math.PI * 2.0;
            e.radius = (float) (0.18 + bodyH * 0.055 + seeded.nextDouble() * bodyH * 0.03);
            // The gap is 1.9 radii from the pair's center to each eye, so the two balls are about
            // 3.8 radii apart and never touch.
            e.gap = e.radius * 1.9;
            eyes.add(e);
        }
    }

    /** 0 before grin, growing 0..1 as the mouth opens, full while it eats, fading to 0 as it sinks. */
    private float pitPresence(float t) {
        if (t < 1) return 0;
        float in = Math.min(1, (t - 1) / 8.0f);
        // The fade-out runs linearly over SINK_TICKS after sinkAt. Multiplying it with the 8-tick
        // fade-in lets either one zero the pit.
        float out = t < sinkAt ? 1 : Math.max(0, 1 - ((t - sinkAt) / (float) SINK_TICKS));
        return in * out;
    }

    /** Tick a given tooth row-index sprouts at (inner row later). */
    private float toothBorn(int i, int row) {
        // Neighboring teeth sprout 0.45 ticks apart, and the inner row starts 1.6 ticks later. The
        // last outer tooth (i = 13) is born at tick 7.85 and is fully up by about 11.85, just
        // before GRIN_END.
        return GRIN_START + 1f + i * 0.45f + row * 1.6f;
    }

    /** Sprout progress 0..1 for a tooth. */
    private float toothRise(int i, int row, float t) {
        float b = toothBorn(i, row);
        return Math.min(1.0f, Math.max(0.0f, (t - b) / (float) TOOTH_RISE));
    }

    /** Lean inward 0..1 while biting: 0 shut line, 1 full closure. */
    private float lean(float t) {
        if (t < BITE_START) return 0;
        if (t < BITE_SNAP) return (t - BITE_START) / (float) (BITE_SNAP - BITE_START);
        // After the snap the lean relaxes from 1 to 0.25 over 12 ticks and then holds at 0.25.
        if (t < BITE_SNAP + 12) return 1f - 0.75f * Math.min(1f, (t - BITE_SNAP) / 12.0f);
        return 0.25f; // collapsed but still pressing
    }

    private int toothColor(float t) {
        // Stain to shadow once it has collapsed over the crush.
        float k = t < TRAP_START ? 0 : Math.min(1, (t - TRAP_START) / 16.0f);
        return FxGeometry.lerpColor(IVORY, SHADOW, k);
    }

    private float toothAlpha(float t) {
        return t < toothFadeAt ? 1 : Math.max(0, 1 - ((t - toothFadeAt) / TOOTH_FADE));
    }

    private float toothLength(int row) {
        double base = Math.max(1.4, bodyH * 0.55);
        return (float) (row == 0 ? base : base * 0.72);
    }

    /** How much of the tongue is out, 0..1, pulled back in after the bite. */
    private float tongueReveal(float t) {
        if (t < TONGUE_START) return 0;
        float out = Math.min(1f, (t - TONGUE_START) / (float) TONGUE_OUT);
        float back = t < BITE_SNAP ? 1f : Math.max(0f, 1f - ((t - BITE_SNAP) / 8.0f));
        return Math.min(out, back);
    }

    private float eyeGlow(float t) {
        if (t < EYES_START) return 0;
        float in = Math.min(1, (t - EYES_START) / (float) EYES_IN);
        float out = t < eyeFadeAt ? 1 : Math.max(0, 1 - ((t - eyeFadeAt) / 8.0f));
        return in * out;
    }

    /** Eye openness 0..1 with per-eye staggered slow blinks. */
    private static float eyeOpen(EyePair e, float t) {
        double s = Math.sin(t * 0.13 + e.phase);
        if (s <= 0.985) return 1f;
        // Blinks only fire when the sine exceeds 0.985, a thin slice near its peak, so each eye is
        // open most of the time. Openness falls from 1 at s = 0.985 to 0 at s = 1, floored at 0.05
        // so the eye never fully vanishes. At s = 0.9925 it is half open.
        return (float) Math.max(0.05, (1.0 - s) / 0.015);
    }

    /** On a miss the pit is placed at ground level. */
    @Override
    protected void onMissed() {
        Vec3 g = ground();
        pitAt = new Vec3(g.x, groundY, g.z);
    }

    /** Rim point of the ellipse at an angle (angle 0 = run direction), scaled by k. */
    private Vec3 rimPoint(double angle, double k) {
        return pitAt.add(axis.scale(Math.cos(angle) * pitLong * 0.5 * k))
                .add(lateral.scale(Math.sin(angle) * pitShort * 0.5 * k));
    }

    /** Angle of tooth i in row r: two staggered rows around the whole rim. */
    private double toothAngle(int i, int row) {
        // The inner row is offset by half a tooth spacing, so its teeth sit between the outer
        // ones.
        return (2.0 * Math.PI / TEETH_PER_ROW) * i + (row == 0 ? 0.0 : Math.PI / TEETH_PER_ROW);
    }

    private double rowScale(int row) {
        return row == 0 ? 1.0 : 0.80; // inner row sits closer to the center
    }

    /** Tooth spine: root on the rim, middle joint and tip. */
    private Vec3[] tooth(int i, int row, float t) {
        double a = toothAngle(i, row);
        Vec3 base = rimPoint(a, rowScale(row)).add(0, 0.02, 0);
        Vec3 inward = pitAt.subtract(base);
        inward = new Vec3(inward.x, 0, inward.z);
        // Falls back to axis when the root sits on the pit center, which would give a zero-length
        // inward direction.
        inward = inward.lengthSqr() < 1.0E-6 ? axis : inward.normalize();
        float rise = toothRise(i, row, t);
        float len = toothLength(row) * rise;
        float bend = lean(t);
        // lean leans the top toward the pit center while the base stays on the rim
        Vec3 mid = base.add(0, len * 0.55, 0).add(inward.scale(len * (0.10 + 0.32 * bend)));
        // A full lean shortens the crown's rise by 35% and pushes the tip 0.94 of the length
        // inward, so the teeth bend over the pit.
        Vec3 tip = mid.add(0, len * 0.45 * (1.0 - 0.35 * bend), 0).add(inward.scale(len * (0.14 + 0.80 * bend)));
        return new Vec3[]{base, mid, tip};
    }

    /** Tongue spine: out of the mouth up to the target, then winding around the body. */
    private Vec3 tonguePoint(double u, float t) {
        double wave = Math.sin(u * 5.4 - t * 0.4) * Math.max(0.3, bodyW * 0.12);
        // The first 35% of the tongue climbs from the pit to above the head. The sway shrinks
        // toward the top so it meets the spiral smoothly.
        if (u < 0.35) {
            double k = u / 0.35;
            Vec3 from = pitAt.add(0, 0.15, 0);
            Vec3 to = new Vec3(targetCenter.x, groundY + bodyH * 1.12, targetCenter.z)
                    .add(lateral.scale(bodyW * 0.45));
            // Using k*k eases the climb, so the tongue lifts slowly near the pit and rises faster
            // near the target.
            return from.lerp(to, k * k).add(lateral.scale(wave * (1.0 - k)));
        }
        // spiral around the body, dropping as it wraps
        double k = (u - 0.35) / 0.65;
        // The remaining 65% wraps 1.75 turns around the body while dropping from 1.12 to 0.37 of
        // its height. The t term makes the coil drift slowly.
        double a = Math.PI / 2.0 + k * Math.PI * 1.75 + t * 0.03;
        double r = bodyW * 0.52;
        double y = groundY + bodyH * (1.12 - k * 0.75);
        return new Vec3(targetCenter.x + Math.cos(a) * r, y + wave * 0.18,
                targetCenter.z + Math.sin(a) * r);
    }

    private Vec3[] tonguePath(float t, float rev) {
        // At least 3 points keep the ribbon and the fork direction defined. This also keeps n - 1
        // from being zero.
        int n = Math.max(3, (int) Math.ceil(TONGUE_POINTS * rev));
        Vec3[] pts = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // u runs only up to rev, so a partly revealed tongue is a shorter prefix of the same
            // path, not a squashed copy of it.
            pts[i] = tonguePoint((double) (rev * i) / (n - 1), t);
        }
        return pts;
    }

    /** Filled ellipse fan around the pit center, scaled by k and lifted by lift. */
    private void oval(VertexConsumer buffer, Vec3 cam, double k, int centerColor, int rimColor,
                      float alphaCenter, float alphaRim, double lift) {
        Vec3 c = pitAt.add(0, lift, 0);
        for (int i = 0; i < OVAL_SIDES; i++) {
            double a0 = (2.0 * Math.PI / OVAL_SIDES) * i;
            double a1 = (2.0 * Math.PI / OVAL_SIDES) * (i + 1);
            Vec3 p0 = rimPoint(a0, k).add(0, lift, 0);
            Vec3 p1 = rimPoint(a1, k).add(0, lift, 0);
            // Each wedge is a quad whose fourth corner repeats the center, so it draws as a
            // triangle fan.
            FxGeometry.quadShaded(buffer, cam, c.x, c.y, c.z, centerColor, alphaCenter,
                    p0.x, p0.y, p0.z, rimColor, alphaRim, p1.x, p1.y, p1.z, rimColor, alphaRim,
                    c.x, c.y, c.z, centerColor, alphaCenter);
        }
    }

    @Override
    protected void onTick() {
        // The snap flash decays 14% per tick after the bite sets it to 1. Drawing stops once it
        // falls below 0.03, about 23 ticks later.
        snapFlash *= 0.86f;

        // ---- the pit opens ----
        if (age == GRIN_START) {
            // The pit breaks open: a great rumbling split in the rock.
            pitAt = ground();
            channelSelf(BITE_SNAP);
            sound(pitAt, SoundEvents.SCULK_CATALYST_BLOOM, 1.0f, 0.35f);
            sound(pitAt, SoundEvents.SOUL_ESCAPE.value(), 0.9f, 0.4f);
            sound(pitAt, SoundEvents.ENDERMAN_STARE, 0.8f, 0.5f);
            traumaNear(0.16f, 32);
        }
        if (age > GRIN_START && age <= GRIN_END) {
            if (age % 2 == 0) {
                Vec3 at = rimPoint(rnd.nextDouble() * Math.PI * 2.0, 1.0);
                sound(at, SoundEvents.AMETHYST_BLOCK_PLACE, 0.55f, 0.35f + rnd.nextFloat() * 0.15f);
            }
            if (age % 3 == 0) {
                sound(pitAt, SoundEvents.GLASS_PLACE, 0.5f, 0.4f);
            }
            for (int i = 0; i < 3; i++) {
                // Cracks of violet light racing out across the dark rim.
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 at = rimPoint(a, 0.9).add(0, 0.1, 0);
                puff(at, new Vec3(0, 0.03, 0).add(jitter(0.02)), 20 + rnd.nextInt(10), 0.45f, 0.05f,
                        PIT_RIM, 0.34f);
                mote(at, new Vec3(0, 0.07, 0).add(jitter(0.02)), 12, 0.06f, VIOLET, VIOLET_DEEP, 0.0f, 0.95f);
            }
        }
        if (age == GRIN_END) {
            // The mouth is fully open.
            sound(pitAt, SoundEvents.SLIME_SQUISH, 1.0f, 0.4f);
            sound(pitAt, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 0.45f);
            sound(pitAt, SoundEvents.GENERIC_SPLASH, 0.6f, 0.4f);
            traumaNear(0.20f, 28);
        }

        // ---- the tongue rolls out and hunts ----
        if (age == TONGUE_END) {
            sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.9f, 0.32f);
            traumaNear(0.14f, 26);
        }
        if (age > TONGUE_START && age < BITE_SNAP) {
            // The grip tightens from 0.7 to full once the canines start descending.
            pressTarget(age >= BITE_START ? 1f : 0.7f);
            if (age % 4 == 0) {
                sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.6f, 0.5f + rnd.nextFloat() * 0.2f);
            }
            for (int i = 0; i < 2; i++) {
                double u = 0.4 + rnd.nextDouble() * 0.6;
                Vec3 at = tonguePoint(u, age);
                mote(at.add(jitter(0.25)), jitter(0.05).add(0, -0.03, 0), 12 + rnd.nextInt(6),
                        0.065f, VIOLET, PALE, 0.01f, 0.94f);
            }
        }

        // ---- the bite ----
        if (age == BITE_START) {
            sound(pitAt, SoundEvents.CHAIN_HIT, 0.8f, 0.35f);
            sound(pitAt, SoundEvents.SOUL_SAND_STEP, 0.9f, 0.3f);
        }
        // The bitten flag makes the strike land exactly once, even if BITE_SNAP is reached more
        // than once.
        if (age == BITE_SNAP && !bitten) {
            bitten = true;
            snapFlash = 1.0f;
            // Crushed flat in the jaws.
            strikeTarget(1.4f, React.CRUMPLE);
            traumaNear(0.80f, 40);
            sound(targetCenter, SoundEvents.PHANTOM_BITE, 1.0f, 0.4f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.35f);
            sound(targetCenter, SoundEvents.IRON_GOLEM_ATTACK, 0.9f, 0.4f);
            sound(targetCenter, SoundEvents.ANVIL_LAND, 0.7f, 0.35f);
            for (int i = 0; i < 40; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0.25 + rnd.nextDouble() * 0.7, Math.sin(a)).normalize();
                mote(pitAt.add(0, 0.4, 0).add(out.scale(pitShort * 0.35)), out.scale(0.3 + rnd.nextDouble() * 0.4),
                        18 + rnd.nextInt(12), 0.08f, rnd.nextInt(3) == 0 ? PALE : VIOLET, VIOLET_DEEP, 0.015f, 0.95f);
            }
            for (int i = 0; i < 14; i++) {
                // Dark dust burst from the collapsing rim.
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 at = rimPoint(a, 0.8).add(0, 0.2, 0);
                puff(at, new Vec3(0, 0.1, 0).add(jitter(0.05)), 28 + rnd.nextInt(12), 0.55f, 0.07f,
                        PIT_RIM, 0.42f);
            }
        }
        // Held tight while the jaws close.
        if (age > BITE_SNAP && age < BITE_END) {
            pressTarget(0.5f);
        }

        // ---- eyes open, laughing ----
        if (age == EYES_START) {
            sound(pitAt, SoundEvents.ENDER_EYE_DEATH, 0.8f, 0.4f);
            sound(pitAt, SoundEvents.VEX_CHARGE, 0.7f, 0.35f);
        }
        for (int i = 0; i < LAUGHS.length; i++) {
            if (age == LAUGHS[i]) {
                // Recording the tick restarts renderLaugh's 6-tick ring for this burst.
                laughTick = age;
                Vec3 at = pitAt.add(0, 1.0, 0);
                // the laugh: a throat from the dark, climbing higher each wheeze
                sound(at, SoundEvents.ELDER_GUARDIAN_CURSE, 0.6f, 0.32f + i * 0.04f);
                sound(at, SoundEvents.ENDERMAN_SCREAM, 0.5f, 0.35f + i * 0.05f);
                if (i == 0) {
                    sound(at, SoundEvents.GHAST_SCREAM, 0.5f, 0.32f);
                }
                traumaNear(0.08f, 26);
            }
        }
        // Motes drift up from random eyes while they are open.
        if (age >= EYES_START && age < TRAP_END) {
            if (age % 5 == 0) {
                // The index stays in range only while eyes holds exactly EYE_PAIRS entries, as
                // buildEyes guarantees.
                EyePair e = eyes.get(rnd.nextInt(EYE_PAIRS));
                mote(pitAt.add(e.at), new Vec3(0, 0.02, 0).add(jitter(0.02)), 14,
                        0.05f, VIOLET, PALE, -0.001f, 0.96f);
            }
            if (age % 11 == 0) {
                // low shriek under the laughter
                sound(pitAt, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.35f, 0.4f);
            }
        }

        // ---- sink back down; the stain lingers, then is gone ----
        if (age == TRAP_START) {
            sound(pitAt, SoundEvents.SOUL_SAND_STEP, 0.9f, 0.3f);
            sound(pitAt, SoundEvents.SCULK_CATALYST_BLOOM, 0.7f, 0.5f);
            traumaNear(0.12f, 28);
        }
        if (age > TRAP_START && age < TRAP_END) {
            pressTarget(0.2f);
            if (age % 4 == 0) {
                Vec3 at = rimPoint(rnd.nextDouble() * Math.PI * 2.0, 0.9).add(0, 0.1, 0);
                puff(at, new Vec3(0, 0.015, 0), 26 + rnd.nextInt(12), 0.4f, 0.03f, PIT_RIM, 0.22f);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderGums(buffer, cam, camLeft, camUp, t);
        renderTongueLight(buffer, cam, camLeft, camUp, t);
        renderSnap(buffer, cam, camLeft, camUp, t);
        renderLaugh(buffer, cam, camLeft, camUp, t);
        renderEyeGlow(buffer, cam, t);
    }

    private void renderGums(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float p = pitPresence(t);
        // Nothing is drawn below 0.02 presence, which skips nearly invisible geometry.
        if (p <= 0.02f) return;
        // Gums pulse while the pit is open.
        float pulse = 0.7f + 0.3f * (float) Math.sin(t * 0.35);
        float lick = toothLength(0) * 0.35f; // flame height over the rim
        Vec3 up = new Vec3(0, 1, 0);
        for (int i = 0; i < TEETH_PER_ROW; i++) {
            // gum line zigzagging between the outer and inner tooth rows
            double a0 = toothAngle(i, 0);
            double a1 = toothAngle(i, 1);
            Vec3 g0 = rimPoint(a0, rowScale(0) * 0.94).add(0, 0.1, 0);
            Vec3 g1 = rimPoint(a1, rowScale(1) * 1.05).add(0, 0.1, 0);
            FxGeometry.segment(buffer, cam, camLeft, camUp, g0, g1, 0.30f, VIOLET, 0.55f * p * pulse * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, g0, g1, 0.10f, PALE, 0.7f * p * pulse * fade);
            // small flames rising between the teeth
            Vec3 gap = rimPoint((a0 + a1) * 0.5, 0.90).add(0, 0.05, 0);
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, gap.x, gap.y, gap.z, up,
                    lick * p, lick * 0.16f, VIOLET, PALE, 0.6f * p * pulse * fade, t * 0.3f + i);
        }
    }

    /**
     * Bright edge on each raised tooth, nudged toward the camera; it dulls
     * once the pit starts sinking.
     */
    private void renderToothGleam(VertexConsumer fog, Vec3 cam, float t) {
        // After TRAP_START the gleam stays at least 0.55 strong even while the pit fades, so the
        // teeth keep their highlight until toothAlpha takes them out.
        float p = Math.max(pitPresence(t), t >= TRAP_START ? 0.55f : 0f);
        float out = toothAlpha(t);
        if (p <= 0.02f || out <= 0.02f) return;
        // The gleam dulls over SINK_TICKS but never drops below 0.15.
        float dull = t < TRAP_START ? 1f : Math.max(0.15f,
                1f - ((t - TRAP_START) / (float) SINK_TICKS));
        for (int row = 0; row < ROWS; row++) {
            for (int i = 0; i < TEETH_PER_ROW; i++) {
                float rise = toothRise(i, row, t);
                if (rise <= 0.02f) continue;
                Vec3[] tooth = tooth(i, row, t);
                // catch the highlight toward the camera
                Vec3 toViewer = cam.subtract(tooth[2]);
                // The highlight is pushed 0.06 toward the viewer so it sits in front of the tooth
                // shard instead of z-fighting with it. When the camera is at the tip, +Z is used.
                toViewer = toViewer.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : toViewer.normalize();
                Vec3 lift = toViewer.scale(0.06);
                FxGeometry.shard(fog, cam, tooth[1].add(lift), tooth[2].add(lift),
                        toothLength(row) * 0.05f, PALE, WHITE, 0.9f * dull * out * fade);
            }
        }
    }

    /**
     * Each laugh sends out an expanding camera-facing ring above the pit and
     * a ring along the ground, both thinning as they grow.
     */
    private void renderLaugh(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Before any laugh, laughTick is Integer.MIN_VALUE, so k is huge and this returns early.
        float k = (t - laughTick) / (float) LAUGH_TICKS;
        if (k < 0 || k > 1) return;
        // The ring grows from half the pit length to 1.6 times it over the 6 ticks and fades to
        // zero alpha.
        float r = (float) (pitLong * (0.5 + k * 1.1));
        // camera-facing ring above the pit
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, pitAt.add(0, 1.0, 0), r, 0.35f + k * 0.4f,
                VIOLET, 0.6f * (1f - k) * fade, 36);
        FxGeometry.ring(buffer, cam, pitAt.x, groundY + 0.12, pitAt.z, r * 0.9f, 0.3f,
                VIOLET_DEEP, 0.45f * (1f - k) * fade, 34);
    }

    private void renderTongueLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float rev = tongueReveal(t);
        // The tongue is hidden once the effect is dying, even if part of it is still revealed.
        if (rev <= 0.02f || dying) return;
        Vec3[] pts = tonguePath(t, rev);
        // wide violet body with a pale core
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (bodyW * 0.34), (float) (bodyW * 0.13),
                VIOLET_DEEP, VIOLET, 0.65f * fade, 0.8f * fade);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (bodyW * 0.1), (float) (bodyW * 0.03),
                VIOLET, PALE, 0.8f * fade, 0.95f * fade);
        // forked tip
        Vec3 tip = pts[pts.length - 1];
        Vec3 back = pts[Math.max(0, pts.length - 2)];
        Vec3 run = tip.subtract(back);
        run = run.lengthSqr() < 1.0E-6 ? axis : run.normalize();
        // Crossing with up gives the sideways direction for the fork. It falls back to lateral
        // when the tongue tip points straight up or down.
        Vec3 side = run.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0E-6 ? lateral : side.normalize();
        float fork = (float) Math.max(0.35, bodyW * 0.22);
        for (int s = -1; s <= 1; s += 2) {
            Vec3 end = tip.add(run.scale(fork * 1.4)).add(side.scale(fork * s));
            FxGeometry.shard(buffer, cam, tip, end, fork * 0.22f, VIOLET, PALE, 0.95f * fade);
        }
    }

    private void renderSnap(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (snapFlash <= 0.03f) return;
        // spread runs from 0 at the snap toward 1 as the flash decays, and it drives every
        // expanding ring and chip.
        float spread = 1f - snapFlash;
        // The jaws clang: a violet shockwave rolling out along the ground.
        FxGeometry.ring(buffer, cam, pitAt.x, groundY + 0.09, pitAt.z,
                (float) (pitLong * 0.5 + spread * pitLong * 1.6), 0.7f, VIOLET, 0.65f * snapFlash * fade, 42);
        FxGeometry.ring(buffer, cam, pitAt.x, groundY + 0.11, pitAt.z,
                (float) (pitShort * 0.4 + spread * pitLong * 1.0), 0.3f, PALE, 0.5f * snapFlash * fade, 32);
        Vec3 heart = new Vec3(targetCenter.x, groundY + bodyH * 0.5, targetCenter.z);
        // A crisscross of enamel fragments tearing out of the crush point.
        renderEnamelBurst(buffer, cam, spread);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, heart.x, heart.y, heart.z,
                GLINT_R * snapFlash, GLINT_R * 0.3f, 5, VIOLET, PALE, GLINT_A * snapFlash * fade, t * 0.2f);
        // Camera-facing ring expanding around the body.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, heart, (float) (bodyW * 0.6 + spread * pitLong), 0.35f,
                VIOLET_DEEP, 0.5f * snapFlash * fade, 30);
    }

    /** Fixed length of enamel chip i. */
    private float chipLength(int i) { return (float) (bodyW * (0.26 + 0.14 * ((i * 3) % 4))); }

    private Vec3[] chip(int i, float spread) {
        // The angles come only from i, so the burst draws the same chips every frame and in both
        // passes.
        double a = i * 0.3141592653589793 + i * 0.37;
        // The climb takes values from -0.3 to 0.5, so some chips fly slightly downward.
        double climb = ((i * 7) % 5) / 5.0 - 0.3;
        Vec3 heart = new Vec3(targetCenter.x, groundY + bodyH * 0.5, targetCenter.z);
        Vec3 out = new Vec3(Math.cos(a), climb, Math.sin(a)).normalize();
        double near = bodyW * (0.28 + spread * 1.5);
        float len = chipLength(i);
        Vec3 base = heart.add(out.scale(near));
        // a fixed kink off the flight line, rolled per chip
        Vec3 side = out.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0E-6 ? lateral : side.normalize();
        double roll = i * 1.13;
        // This rotates the sideways vector around the flight line by a per-chip roll, giving each
        // chip its own kink plane.
        Vec3 pivot = side.scale(Math.cos(roll)).add(out.cross(side).normalize().scale(Math.sin(roll))).normalize();
        // The second segment leaves the flight line at CHIP_BEND radians, about 25 degrees.
        Vec3 bend = out.scale(Math.cos(CHIP_BEND)).add(pivot.scale(Math.sin(CHIP_BEND))).normalize();
        Vec3 mid = base.add(out.scale(len * 0.55));
        return new Vec3[]{base, mid, mid.add(bend.scale(len * 0.45))};
    }

    /** A fixed set of bright chips that fans out from the crush point on impact. */
    private void renderEnamelBurst(VertexConsumer buffer, Vec3 cam, float spread) {
        for (int i = 0; i < CHIPS; i++) {
            Vec3[] c = chip(i, spread);
            float len = chipLength(i);
            FxGeometry.shard(buffer, cam, c[0], c[1], len * 0.09f, VIOLET, PALE, 0.7f * snapFlash * fade);
            FxGeometry.shard(buffer, cam, c[1], c[2], len * 0.055f, VIOLET, PALE, 0.7f * snapFlash * fade);
        }
    }

    /**
     * On the darkened draw the same chips are the scattering teeth themselves,
     * so they are painted pale as enamel instead of violet.
     */
    private void renderEnamelChips(VertexConsumer fog, Vec3 cam) {
        if (snapFlash <= 0.03f) return;
        float spread = 1f - snapFlash;
        for (int i = 0; i < CHIPS; i++) {
            Vec3[] c = chip(i, spread);
            float len = chipLength(i);
            // These shards are wider than the violet burst shards (0.22 versus 0.09 of the
            // length), so the ivory chips frame the glowing ones.
            FxGeometry.shard(fog, cam, c[0], c[1], len * 0.22f, IVORY_DIM, IVORY, 0.9f * snapFlash * fade);
            FxGeometry.shard(fog, cam, c[1], c[2], len * 0.13f, IVORY, WHITE, 0.9f * snapFlash * fade);
        }
    }

    /** Glowing eye balls, shrinking as they blink. */
    private void renderEyeGlow(VertexConsumer buffer, Vec3 cam, float t) {
        float g = eyeGlow(t) * fade;
        if (g <= 0.02f) return;
        Vec3 up = new Vec3(0, 1, 0);
        for (EyePair e : eyes) {
            float open = eyeOpen(e, t);
            // A blinking eye shrinks to 35% of its radius rather than disappearing.
            float r = e.radius * (0.35f + 0.65f * open);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 at = pitAt.add(e.at).add(e.side.scale(e.gap * s));
                FxGeometry.sphereBand(buffer, cam, at, up, r,
                        -(float) Math.PI * 0.5f, (float) Math.PI * 0.5f, EYE_RINGS, EYE_SIDES,
                        VIOLET_DEEP, VIOLET, 0.75f * g * open, 0.95f * g * open);
            }
        }
    }

    /**
     * The darkened pass: the pit itself with its violet lining, the teeth,
     * the enamel chips and tooth highlights, a dark core along the tongue,
     * and the pupils of the eyes.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float p = pitPresence(t);
        if (p > 0.02f) {
            // Dark pit with a violet lining inside.
            oval(fog, cam, 0.98 * p, PIT, PIT_RIM, 0.96f * fade, 0.82f * p * fade, 0.03);
            oval(fog, cam, 0.55, VIOLET, VIOLET_DEEP, 0.55f * p * fade, 0.30f * p * fade, 0.05);
        }
        renderTeeth(fog, cam, t);
        // Enamel chips the crush flung around the body.
        renderEnamelChips(fog, cam);
        // Highlights along the teeth.
        renderToothGleam(fog, cam, t);
        // Dark core along the tongue.
        if (tongueReveal(t) > 0.02f && !dying) {
            // The reveal is passed in again so the dark core follows exactly the same points as
            // the light ribbon drawn in renderTongueLight.
            Vec3[] pts = tonguePath(t, tongueReveal(t));
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, (float) (bodyW * 0.13), (float) (bodyW * 0.05),
                    SHADOW, PIT_RIM, 0.6f * fade, 0.5f * fade);
        }
        renderPupils(fog, cam, t);
    }

    private void renderTeeth(VertexConsumer fog, Vec3 cam, float t) {
        float out = toothAlpha(t);
        if (out <= 0.02f) return;
        int color = toothColor(t);
        // The tooth root darkens from dim ivory to shadow over 16 ticks from TRAP_START, on the
        // same schedule as toothColor.
        int dim = FxGeometry.lerpColor(IVORY_DIM, SHADOW, t < TRAP_START ? 0 : Math.min(1, (t - TRAP_START) / 16.0f));
        for (int row = 0; row < ROWS; row++) {
            for (int i = 0; i < TEETH_PER_ROW; i++) {
                float rise = toothRise(i, row, t);
                if (rise <= 0.02f) continue;
                Vec3[] tooth = tooth(i, row, t);
                // two stacked shards, the root wider than the crown
                float w = toothLength(row) * 0.18f;
                FxGeometry.shard(fog, cam, tooth[0], tooth[1], w, dim, color, 0.95f * out * fade);
                FxGeometry.shard(fog, cam, tooth[1], tooth[2], w * 0.6f, color, IVORY, 0.95f * out * fade);
            }
        }
    }

    private void renderPupils(VertexConsumer fog, Vec3 cam, float t) {
        float g = eyeGlow(t) * fade;
        if (g <= 0.02f) return;
        for (EyePair e : eyes) {
            float open = eyeOpen(e, t);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 at = pitAt.add(e.at).add(e.side.scale(e.gap * s));
                // the pupil: a dark disc on the near side of the glowing ball
                Vec3 toViewer = cam.subtract(at);
                toViewer = toViewer.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : toViewer.normalize();
                // The pupil sits 0.75 radii toward the camera, just inside the ball's surface, and
                // shrinks with the blink.
                FxGeometry.disc(fog, cam, at.add(toViewer.scale(e.radius * 0.75)), toViewer,
                        e.radius * 0.45f * open, 8, SHADOW, PIT, 0.95f * g, 0.8f * g);
            }
        }
    }

}
