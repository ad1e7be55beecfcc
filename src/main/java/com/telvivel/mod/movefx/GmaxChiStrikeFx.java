/*
 * Drives a timed four-limb chi strike effect in two halves that share state. onTick runs once per
 * tick and handles sounds, particle motes, screen trauma and hits on the target. renderCore draws
 * geometry at a fractional time t, which lets it place the same limbs between ticks. The
 * constructor turns phase fractions of duration into fixed tick marks once. extend() maps any time
 * to a limb extension, and armPose() turns that extension into joint positions, so ticking and
 * drawing agree on where each fist is. The hit list, quadFlash and columnTick are written in
 * onTick and read in renderCore. When hasHands() is true, the conjured limbs, shoulder motes and
 * elbow embers are skipped, and the host's own arms get a flow along their edges instead.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Four-armed chi strike: limbs unfold from the caster, throw four punches in
 * quick sequence, then drive together into one merged hit with a shockwave and
 * a rising ground column, and finally settle into a glowing guard while the
 * arms fade out.
 */
final class GmaxChiStrikeFx extends AbstractMoveFx {
    /** White-hot punch flash. */
    private static final int WHITE_FLASH = 0xFFFFF6E0;
    /** Gold aura. */
    private static final int AURA_GOLD = 0xFFFFD27A;
    /** Orange aura. */
    private static final int AURA_ORANGE = 0xFFFF9A2E;
    /** Warm red — chi streak / crack rim. */
    private static final int CHI_RED = 0xFFE6353A;
    /** Dark guard red. */
    private static final int DEEP_RED = 0xFF8C1418;
    /** Warm ember. */
    private static final int EMBER = 0xFFFFB55A;

    /** 0..UNFOLD_END: shoulders tear open, arms leave the caster — lock-in. */
    private static final float UNFOLD_END = 0.175f;
    /** UNFOLD_END..CROSS_END: the four punches in rapid cross sequence. */
    private static final float CROSS_END = 0.425f;
    /** From here on: guard hold while the arms fade out. */
    private static final float FOCUS_START = 0.55f;

    /**
     * Number of conjured limbs; side() and high() give each index its lateral side and height, and
     * the per-limb arrays use the same indices.
     */
    private static final int ARMS = 4;
    /**
     * Single punch timing in ticks: PUNCH_OUT to reach the strike point, PUNCH_BACK to return to
     * rest, and PUNCH_FLASH for how long a landed hit stays in the hit list.
     */
    private static final int PUNCH_OUT = 2;
    private static final int PUNCH_BACK = 4;
    private static final int PUNCH_FLASH = 6;
    /**
     * Merged hit timing: QUAD_DRIVE ticks after quadAt to go from -0.55 to full extension, then
     * QUAD_HOLD ticks to ease back to 0.
     */
    private static final int QUAD_DRIVE = 3;
    private static final int QUAD_HOLD = 7;
    /**
     * Ground column lifetime after the merged hit, and arm fade length after focusAt, both in
     * ticks.
     */
    private static final int COLUMN_LIFE = 22;
    private static final int ARM_FADE = 16;

    /** Knuckles per fist. */
    private static final int KNUCKLES = 3;
    /**
     * Strands drawn per shoulder while unfolding, and sides of each guard glyph.
     */
    private static final int GATHER_STRANDS = 6;
    private static final int GLYPH_SIDES = 6;
    private static final float HALF_PI = (float) (Math.PI / 2);

    /**
     * A landed single punch: where it hit, the tick it landed and its flash size; the entry is
     * dropped once it is older than PUNCH_FLASH.
     */
    private static final class Hit {
        Vec3 at;
        int born;
        float size;
    }

    /**
     * May be null or removed; body() then falls back to a box around source.
     */
    private final Entity user;
    /**
     * Filled by land() during onTick, pruned at the end of onTick, and read by renderCore to draw
     * punch flashes.
     */
    private final List<Hit> hits = new ArrayList<>();
    /** punch (extend+flash) tick per limb. */
    private final int[] punchAt = new int[ARMS];
    /**
     * Marks each limb that has landed, so each limb hits at most once; limbs not yet landed when
     * the merged hit fires stay false.
     */
    private final boolean[] thrown = new boolean[ARMS];
    /**
     * Tick marks fixed in the constructor from duration; every phase check in tick and render
     * compares against them.
     */
    private final int unfoldTicks, quadAt, quadWind, focusAt;
    /**
     * Set once when the merged hit fires; after that, any single punches still unthrown are
     * skipped.
     */
    private boolean quadrupled;
    /** The ground quad-hit column (rising from the target’s feet). */
    private int columnTick = -1;
    /**
     * Set to 1 by the merged hit and multiplied by 0.85 each tick; renderCore draws while it is
     * above 0.03, which lasts about 22 ticks.
     */
    private float quadFlash;

    GmaxChiStrikeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                    float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // The floor of 4 ticks keeps the unfold visible on short durations and keeps unfold() from
        // dividing by zero.
        this.unfoldTicks = Math.max(4, Math.round(duration * UNFOLD_END));
        for (int i = 0; i < ARMS; i++) {
            // Spreads the four punches across the cross window at quarter-step offsets; for a
            // duration of 80 this gives ticks 15, 20, 25 and 30.
            float a = UNFOLD_END + (CROSS_END - UNFOLD_END)
                    * ((i + 0.25f) / (float) ARMS);
            punchAt[i] = Math.round(duration * a);
        }
        // the 4x punch-back: wind-up, then the four arms drive together
        this.quadAt = Math.round(duration * ((CROSS_END + FOCUS_START) * 0.5f));
        this.quadWind = Math.max(1, quadAt - Math.max(2, Math.round(duration * 0.05f)));
        for (int i = 0; i < ARMS; i++) {
            // Clamps each punch so its outward stroke ends at least one tick before quadWind, so
            // every punch lands before the shared wind-up curve takes over; for a duration of 80
            // the cap is 32 and the times stay the same.
            punchAt[i] = Math.max(1, Math.min(punchAt[i], quadWind - PUNCH_OUT - 1));
        }
        // For a duration of 80 the guard begins at tick 44.
        this.focusAt = Math.round(duration * FOCUS_START);
    }

    private AABB body() {
        // A removed caster is treated as absent, so the limbs hang from the fallback box instead
        // of the entity's last position.
        if (user != null && !user.isRemoved()) {
            return drawnBox(user);
        }
        // Fallback box is 1 wide and 1.5 tall, reaching 1 below source and 0.5 above it.
        return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    private float limbRadius() {
        AABB b = body();
        // The radius is 0.26 of the widest horizontal extent, clamped to 0.35..2.6; a 0.6-wide
        // caster gives 0.156, which is raised to 0.35.
        return (float) Math.min(2.6, Math.max(0.35, Math.max(b.getXsize(), b.getZsize()) * 0.26));
    }

    private Vec3 lateral() {
        // Horizontal perpendicular to dir; when dir is vertical or zero this has no length, so +X
        // is used to avoid normalizing a zero vector.
        Vec3 l = new Vec3(-dir.z, 0.0, dir.x);
        return l.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : l.normalize();
    }

    /** Limb high/low by index parity; left/right by index. */
    private static boolean high(int i) { return (i & 1) == 0; }

    /**
     * Limbs 0 and 3 go to the positive lateral side and 1 and 2 to the negative; together with
     * high() this gives 0 high/+, 1 low/-, 2 high/-, 3 low/+.
     */
    private static double side(int i) { return (i == 0 || i == 3) ? 1.0 : -1.0; }

    /** Shoulder anchor on the caster’s flank. */
    private Vec3 shoulder(int i) {
        AABB b = body();
        Vec3 c = b.getCenter();
        double w = Math.max(b.getXsize(), b.getZsize()), h = b.getYsize();
        // High shoulders sit at 80% of body height and low ones at 52%, pushed out sideways by 44%
        // of the widest horizontal extent.
        return new Vec3(c.x, b.minY + h * (high(i) ? 0.80 : 0.52), c.z)
                .add(lateral().scale(side(i) * w * 0.44));
    }

    /** The limb’s strike point on the victim’s facing flank. */
    private Vec3 strikePoint(int i) {
        // Fists aim at 72% or 32% of the target's height, 28% of its width to the side, and 46% of
        // its width back against dir.
        double w = Math.max(targetBox.getXsize(), targetBox.getZsize()), h = targetBox.getYsize();
        return new Vec3(targetCenter.x, targetBox.minY + h * (high(i) ? 0.72 : 0.32),
                targetCenter.z).add(lateral().scale(side(i) * w * 0.28))
                .subtract(dir.scale(w * 0.46));
    }

    /** Extension: 0 at rest, 1 at the strike point, negative while winding up for the quad hit. */
    private float extend(int i, float t) {
        // From quadWind on, every limb follows the same curve whatever its index, which cuts off
        // any punch still returning.
        if (t >= quadWind) {
            // the merged quad hit: winding in, then driving fast and merging
            if (t < quadAt) {
                // Smoothstep from 0 to 1 over the wind-up, so the fists ease back to -0.55 by
                // quadAt.
                float k = Math.min(1f, (t - quadWind) / Math.max(1f, quadAt - quadWind));
                return -0.55f * (k * k * (3f - 2f * k)); // pulled back
            }
            float d = t - quadAt;
            if (d <= QUAD_DRIVE) {
                float k = d / (float) QUAD_DRIVE;
                // Quadratic drive from -0.55 up to exactly 1.0 at d == QUAD_DRIVE, the same tick
                // at which onTick fires the merged hit.
                return -0.55f + 1.55f * (k * k); // all four drive together
            }
            return Math.max(0f, 1f - (d - QUAD_DRIVE) / (float) QUAD_HOLD);
        }
        // A single punch rises as k² to 1 after PUNCH_OUT ticks, when onTick lands it, then falls
        // linearly to 0 over PUNCH_BACK ticks.
        float d = t - punchAt[i];
        if (d < 0) return 0f;
        if (d <= PUNCH_OUT) {
            float k = d / (float) PUNCH_OUT;
            return k * k;
        }
        return Math.max(0f, 1f - (d - PUNCH_OUT) / (float) PUNCH_BACK);
    }

    /** Centerline joints: shoulder → elbow → fist for one limb. */
    private Vec3[] armPose(int i, float e, float t) {
        AABB b = body();
        Vec3 s = shoulder(i);
        Vec3 lat = lateral();
        // Reach has a floor of 2 blocks so small casters still throw visible punches.
        double reach = Math.max(2.0, b.getSize() * 0.95);
        // the resting fist hangs low; extension drives it to the strike point
        Vec3 rest = s.add(lat.scale(side(i) * reach * 0.5))
                .subtract(dir.scale(reach * 0.45))
                .add(0, -reach * 0.12 + Math.sin(t * 0.22 + i * 1.7) * reach * 0.07, 0);
        // Linear blend from rest to strike point; a negative e during wind-up moves the fist past
        // rest, away from the target.
        Vec3 fist = rest.add(strikePoint(i).subtract(rest).scale(e));
        Vec3 mid = s.add(fist.subtract(s).scale(0.5));
        // At e = 1 the flare shrinks to 0.08 of reach; negative e is clamped to 0, so the wind-up
        // keeps the resting flare of 0.5 reach.
        double flare = reach * (0.5 - 0.42 * Math.max(0f, e)); // boxer elbow flares
        Vec3 elbow = mid.add(lat.scale(side(i) * flare)).add(0, -flare * 0.35, 0);
        return new Vec3[] {s, elbow, fist};
    }

    private float unfold(float t) {
        return Math.min(1f, Math.max(0f, t / unfoldTicks));
    }

    private float armAlpha(float t) {
        if (t < focusAt) return 1f;
        // For a duration of 80 the arms are fully opaque until tick 44 and reach zero at tick 60.
        return Math.max(0f, 1f - (t - focusAt) / (float) ARM_FADE);
    }

    @Override
    protected void onTick() {
        // Decays before anything else in the tick, so the flash starts fading on the tick after
        // the one that sets it to 1.
        quadFlash *= 0.85f;
        AABB b = body();
        Vec3 c = b.getCenter();

        if (age == 1) {
            sound(c, SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.0f, 0.65f);
            sound(c, SoundEvents.BEACON_POWER_SELECT, 0.9f, 0.55f);
            sound(c, SoundEvents.VEX_CHARGE, 0.8f, 0.5f);
        }

        // Unfold: motes converge on the four shoulders
        if (age <= unfoldTicks) {
            gatherSelf(1f);
            if (!hasHands()) {
                float r = limbRadius();
                for (int i = 0; i < ARMS; i++) {
                    Vec3 s = shoulder(i);
                    // Each mote starts 3 to 6 limb radii from its shoulder and drifts back toward
                    // it at 0.22 per tick.
                    Vec3 out = jitter(1.0).normalize().scale(r * (3.0 + rnd.nextDouble() * 3.0));
                    mote(s.add(out), out.normalize().scale(-0.22), 8, 0.09f,
                            rnd.nextBoolean() ? AURA_GOLD : AURA_ORANGE, CHI_RED, 0f, 0.95f);
                }
            }
            if (age % 3 == 0) {
                // Hum every third tick, with pitch climbing from 0.8 to 1.4 as the unfold
                // completes.
                sound(c, SoundEvents.BEACON_AMBIENT, 0.55f, 0.8f + unfold(age) * 0.6f);
            }
            traumaNear(0.05f * unfold(age), 26.0);
        }

        // Cross sequence: each limb strikes once, in quick succession
        for (int i = 0; i < ARMS; i++) {
            // A punch lands on the first tick its outward stroke is complete, that is, at
            // extension 1.
            if (!thrown[i] && age >= punchAt[i] + PUNCH_OUT && !quadrupled) {
                thrown[i] = true;
                land(i);
            }
        }

        // Quad hit: flash, shockwave and ground column
        if (!quadrupled && age >= quadAt + QUAD_DRIVE) {
            quadrupled = true;
            columnTick = age;
            quadFlash = 1f;
            Vec3 at = impactPoint;
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.5f);
            sound(at, SoundEvents.IRON_GOLEM_ATTACK, 1.0f, 0.55f);
            sound(at, SoundEvents.ANVIL_LAND, 0.8f, 0.5f);
            sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.45f);
            sound(at, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.9f, 0.5f);
            traumaNear(0.85f, 42.0);
            strikeTarget(1.6f, React.CRUMPLE);
            thrustSelf(0f);
            // dense burst of sparks from the merged hit
            for (int k = 0; k < 44; k++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.5)).normalize();
                mote(at.add(jitter(0.4)), out.scale(0.30 + rnd.nextDouble() * 0.45).add(0, 0.12, 0),
                        16 + rnd.nextInt(14), 0.11f, rnd.nextInt(3) == 0 ? WHITE_FLASH : AURA_GOLD,
                        AURA_ORANGE, 0.02f, 0.95f);
            }
            for (int k = 0; k < 10; k++) {
                puff(ground().add(jitter(0.8)).add(0, 0.15, 0), jitter(0.05).add(0, 0.05, 0),
                        24 + rnd.nextInt(12), 0.42f, 0.05f, DEEP_RED, 0.26f);
            }
        }
        // Sparks rise from the target's feet every other tick for COLUMN_LIFE ticks, matching the
        // column that renderCore draws.
        if (columnTick >= 0 && age - columnTick < COLUMN_LIFE && age % 2 == 0) {
            Vec3 g = ground();
            mote(g.add(jitter(targetBox.getXsize() * 0.4)).add(0, 0.3, 0),
                    new Vec3(0, 0.34 + rnd.nextDouble() * 0.3, 0).add(jitter(0.04)),
                    14 + rnd.nextInt(8), 0.09f, AURA_GOLD, AURA_ORANGE, -0.004f, 0.96f);
        }

        // Guard hold: ember motes at the elbows and a rising ring around the caster
        if (age == focusAt) {
            sound(body().getCenter(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.9f, 0.7f);
            sound(body().getCenter(), SoundEvents.BEACON_ACTIVATE, 0.7f, 1.3f);
        }
        if (age >= focusAt) {
            float aArm = armAlpha(age);
            // Elbow embers follow the same pose the limbs are drawn with, and stop once the arm
            // alpha drops to 0.05 or below.
            if (aArm > 0.05f && !hasHands()) {
                for (int i = 0; i < ARMS; i++) {
                    Vec3[] p = armPose(i, extend(i, age), age);
                    mote(p[1].add(jitter(0.25)), new Vec3(0, 0.07, 0).add(jitter(0.03)),
                            14, 0.07f, EMBER, AURA_ORANGE, -0.004f, 0.96f);
                }
            }
            // Chime and brace on the first guard tick and every 8 ticks after it.
            if ((age - focusAt) % 8 == 0) {
                sound(body().getCenter(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 0.6f);
                braceSelf(0.5f);
            }
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // Two motes per tick, each at a random angle on a ring at the caster's feet of
                // radius 0.75 times its widest horizontal extent.
                Vec3 at = MoveFxDraw.onFlatRing(new Vec3(b.getCenter().x, b.minY + 0.10, b.getCenter().z),
                        (float) (Math.max(b.getXsize(), b.getZsize()) * 0.75), a);
                mote(at, new Vec3(0, 0.16 + rnd.nextDouble() * 0.12, 0),
                        16, 0.07f, CHI_RED, DEEP_RED, -0.003f, 0.97f);
            }
        }

        // Pruned last, so a hit added by land() this tick survives for PUNCH_FLASH ticks of
        // drawing.
        hits.removeIf(h -> age - h.born > PUNCH_FLASH);
    }

    private void land(int i) {
        Vec3 at = strikePoint(i);
        Hit h = new Hit();
        h.at = at;
        h.born = age;
        // The flash scales with the target, with a floor of 0.7.
        h.size = (float) Math.max(0.7, targetBox.getSize() * 0.32);
        hits.add(h);
        // Even and odd limbs use different impact sounds, and pitch rises with limb index across
        // the sequence.
        sound(at, (i & 1) == 0 ? SoundEvents.PLAYER_ATTACK_STRONG
                : SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9f, 0.85f + i * 0.08f);
        sound(at, SoundEvents.BREEZE_SHOOT, 0.7f, 1.1f + i * 0.1f);
        sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 0.9f + i * 0.15f);
        traumaNear(0.28f, 26.0);
        strikeTarget(0.9f);
        // flash burst at the strike point
        for (int k = 0; k < 14; k++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            mote(at, out.scale(0.18 + rnd.nextDouble() * 0.26).add(0, 0.06, 0), 10 + rnd.nextInt(8),
                    0.08f, rnd.nextBoolean() ? WHITE_FLASH : AURA_GOLD, AURA_ORANGE, 0.015f, 0.94f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float r = limbRadius();
        float grown = unfold(t);
        // One alpha gates both the rigged and the conjured branch: the arm fade, times the unfold
        // progress, times the base fade.
        float arm = armAlpha(t) * grown * fade;
        boolean rigged = hasHands();

        // rune flow along both arms of a rigged host
        if (arm > 0.02f && rigged) {
            // The same flow is drawn with both side arguments, 1 and -1, to cover both host arms.
            edgeFlow(buffer, cam, camLeft, camUp, 1, 300L, r * 0.45f, CHI_RED, AURA_GOLD, 0.95f * arm);
            edgeFlow(buffer, cam, camLeft, camUp, -1, 300L, r * 0.45f, CHI_RED, AURA_GOLD, 0.95f * arm);
        }

        // The four conjured limbs
        if (arm > 0.02f && !rigged) for (int i = 0; i < ARMS; i++) {
            float e = extend(i, t);
            Vec3[] p = armPose(i, e, t);
            // Limb thickness grows from 0.4 to 1.0 limb radius as the unfold completes.
            drawArm(buffer, cam, camLeft, camUp, p, r * (0.4f + 0.6f * grown), arm);
            // rings travelling along the extending arm
            if (e > 0.02f && e <= 1.02f) {
                float ride = Math.min(1f, e);
                Vec3 on = p[0].add(p[2].subtract(p[0]).scale(ride));
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, on, r * 2.2f,
                        r * 0.24f, CHI_RED, 0.85f * (1f - ride * 0.45f) * arm, 24);
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, on, r * 1.5f,
                        r * 0.10f, DEEP_RED, 0.6f * (1f - ride * 0.45f) * arm, 20);
            }
        }
        // strands gathering into the shoulders while the limbs unfold
        if (arm > 0.02f && !rigged && grown < 1f) for (int i = 0; i < ARMS; i++) {
            Vec3 s = shoulder(i);
            for (int k = 0; k < GATHER_STRANDS; k++) {
                double a = k * (Math.PI * 2 / GATHER_STRANDS) + t * 0.09 + i;
                Vec3 d = new Vec3(Math.cos(a), Math.sin(a * 1.7) * 0.5, Math.sin(a)).normalize();
                // The strands' outer ends pull in from 11 to 4 limb radii as unfold() goes from 0
                // to 1; they use fade alone, not the arm alpha.
                Vec3 far = s.add(d.scale(r * (4.0 + 7.0 * (1f - grown))));
                Vec3 near = s.add(d.scale(r * 1.5));
                FxGeometry.segment(buffer, cam, camLeft, camUp, far, near, r * 0.3f, AURA_ORANGE, 0.4f * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp, far, near, r * 0.12f, WHITE_FLASH, 0.65f * fade);
            }
        }

        // Punch flashes on the target
        Vec3 across = dir.cross(new Vec3(0, 1, 0));
        // Horizontal axis across the punch direction for spacing knuckles, with the same
        // vertical-dir fallback as lateral().
        across = across.lengthSqr() < 1e-6 ? lateral() : across.normalize();
        for (Hit h : hits) {
            // k is 1 on the landing tick and reaches 0 after PUNCH_FLASH ticks; values outside
            // that range are skipped, and open grows as k shrinks.
            float k = 1f - (t - h.born) / (float) PUNCH_FLASH;
            if (k <= 0f || k > 1f) continue;
            float open = 1f - k;
            for (int n = 0; n < KNUCKLES; n++) {
                // The three knuckle flashes sit at offsets -1, 0 and +1 times a spacing that
                // widens as the flash opens.
                double off = (n - 1.0) * h.size * (0.55 + open * 0.35);
                Vec3 kc = h.at.add(across.scale(off));
                FxGeometry.sphereBand(buffer, cam, kc, dir, h.size * (0.34f + open * 0.2f),
                        -HALF_PI, HALF_PI, 2, 8, AURA_GOLD, WHITE_FLASH, 0.85f * k * fade, 0.45f * k * fade);
            }
            FxGeometry.cylinder(buffer, cam, h.at.subtract(dir.scale(h.size * 0.5)),
                    h.at.add(dir.scale(h.size * (0.25f + open * 0.6f))), h.size * 0.25f,
                    h.size * (0.8f + open * 0.9f), 12, WHITE_FLASH, AURA_ORANGE, 0.55f * k * fade, 0f);
            // 4-point flash burst
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, h.at.x, h.at.y, h.at.z, 0.3f, 0.11f,
                    4, AURA_GOLD, WHITE_FLASH, 0.3f * k * fade, h.born * 0.8f);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, h.at, h.size * (0.6f + open * 2.4f),
                    h.size * 0.20f, AURA_ORANGE, 0.7f * k * fade, 26);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, h.at, h.size * (0.4f + open * 1.5f),
                    h.size * 0.10f, WHITE_FLASH, 0.6f * k * fade, 22);
        }

        // Merged quad hit: bright core + 4 converging shockwaves
        if (quadFlash > 0.03f) {
            float open = 1f - quadFlash;
            // Shockwave scale follows the target's box size but is never below 1.
            float s = (float) Math.max(1.0, targetBox.getSize());
            for (int i = 0; i < ARMS; i++) {
                // Each shockwave runs along the line from its limb's shoulder into the impact
                // point, so the four converge from the directions the fists came from.
                Vec3 along = impactPoint.subtract(shoulder(i));
                along = along.lengthSqr() < 1e-6 ? dir : along.normalize();
                Vec3 tail = impactPoint.subtract(along.scale(s * (0.9 + open * 1.6)));
                Vec3 head = impactPoint.add(along.scale(s * (0.4 + open * 1.1)));
                FxGeometry.cylinder(buffer, cam, tail, head, s * 0.06f,
                        s * (0.34f + open * 0.3f), 10, AURA_ORANGE, WHITE_FLASH, 0f, 0.8f * quadFlash * fade);
            }
            FxGeometry.sphereBand(buffer, cam, impactPoint, dir, s * (0.5f + open * 1.8f),
                    -HALF_PI, HALF_PI, 3, 12, CHI_RED, AURA_GOLD, 0.2f * quadFlash * fade, 0.45f * quadFlash * fade);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.3f, 0.11f, 6, WHITE_FLASH, AURA_GOLD, 0.3f * quadFlash * fade, t * 0.2f);
            for (int k = 0; k < 3; k++) {
                // Three camera-facing rings grow at staggered rates and get thinner with each k;
                // the middle one is red.
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                        s * (0.7f + open * (2.4f + k * 1.5f)), s * (0.24f - k * 0.05f),
                        k == 1 ? CHI_RED : AURA_GOLD, 0.7f * quadFlash * fade, 30);
            }
            Vec3 g = ground();
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.06, g.z, s * (0.8f + open * 4.0f),
                    s * 0.30f, AURA_ORANGE, 0.6f * quadFlash * fade, 32);
        }

        // Ground column rising from the target’s feet
        if (columnTick >= 0) {
            // Column progress from 0 to 1 over COLUMN_LIFE, measured in partial ticks from the
            // tick of the merged hit.
            float k = (t - columnTick) / (float) COLUMN_LIFE;
            if (k >= 0f && k < 1f) {
                // Alpha falls as 1 - k², so the column stays bright early and then drops off fast.
                float a = (1f - k * k) * fade;
                float w = (float) Math.max(0.6, targetBox.getXsize() * 0.5);
                // The column is at least 3 blocks tall and at least 0.6 wide, and rises from 40%
                // to its full height.
                float h = (float) Math.max(3.0, targetBox.getYsize() * 2.4);
                Vec3 g = ground();
                Vec3 top = g.add(0, h * (0.4f + 0.6f * k), 0);
                FxGeometry.cylinder(buffer, cam, g, top, w * 1.1f, w * 0.35f, 14,
                        AURA_ORANGE, AURA_GOLD, 0.45f * a, 0.05f * a);
                FxGeometry.cylinder(buffer, cam, g, top, w * 0.5f, w * 0.15f, 10,
                        WHITE_FLASH, AURA_GOLD, 0.7f * a, 0.10f * a);
                FxGeometry.spiral(buffer, cam, g.x, g.y, g.z, w * 1.4f, h * 0.8f, 2.2f,
                        (float) (t * 0.3), w * 0.30f, AURA_GOLD, 0.6f * a, 36, 1f);
            }
        }

        // Guard: pulsing glyphs and a ring under the caster
        if (t >= focusAt) {
            AABB b = body();
            float gr = (float) Math.max(1.0, Math.max(b.getXsize(), b.getZsize()) * 0.85);
            // Pulses between 0.55 and 1.0 of full alpha, starting from the guard tick.
            float pulse = 0.55f + 0.45f * (float) Math.abs(Math.sin((t - focusAt) * 0.22));
            float a = pulse * fade;
            double y = b.minY + 0.08;
            // hexagonal glyphs, counter-rotating
            FxGeometry.glyph(buffer, cam, b.getCenter().x, y, b.getCenter().z, gr,
                    GLYPH_SIDES, gr * 0.18f, t * 0.04, CHI_RED, 0.85f * a, true);
            FxGeometry.glyph(buffer, cam, b.getCenter().x, y + 0.04, b.getCenter().z, gr * 0.62f,
                    GLYPH_SIDES, gr * 0.10f, -t * 0.06, WHITE_FLASH, 0.5f * a, false);
            FxGeometry.ring(buffer, cam, b.getCenter().x, y + 0.02, b.getCenter().z,
                    gr * 1.15f, gr * 0.12f, DEEP_RED, 0.6f * a, 30);
        }
    }

    /** One conjured arm: upper arm, forearm, fist with knuckles and a shoulder joint plate. */
    private void drawArm(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                         Vec3[] p, float r, float alpha) {
        FxGeometry.cylinder(buffer, cam, p[0], p[1], r * 1.15f, r * 0.9f, 10,
                AURA_ORANGE, AURA_GOLD, 0.4f * alpha, 0.55f * alpha);
        FxGeometry.cylinder(buffer, cam, p[1], p[2], r * 0.9f, r * 0.78f, 10,
                DEEP_RED, AURA_GOLD, 0.5f * alpha, 0.65f * alpha);
        // the fist
        Vec3 punch = p[2].subtract(p[1]);
        // Fist orientation comes from the forearm direction; it falls back to dir when the elbow
        // and fist meet.
        punch = punch.lengthSqr() < 1e-6 ? dir : punch.normalize();
        FxGeometry.sphereBand(buffer, cam, p[2], punch, r * 1.5f,
                -HALF_PI, HALF_PI, 3, 10, AURA_ORANGE, AURA_GOLD, 0.45f * alpha, 0.7f * alpha);
        FxGeometry.sphereBand(buffer, cam, p[2], punch, r * 0.8f,
                -HALF_PI, HALF_PI, 2, 8, AURA_GOLD, WHITE_FLASH, 0.8f * alpha, 0.95f * alpha);
        // knuckles across the face of the fist
        Vec3 across = punch.cross(new Vec3(0, 1, 0));
        across = across.lengthSqr() < 1e-6 ? lateral() : across.normalize();
        for (int k = 0; k < KNUCKLES; k++) {
            double off = (k - 1.0) * r * 0.85;
            // Knuckles are spaced 0.85 radius apart across the fist and pushed 1.25 radius forward
            // onto its face.
            Vec3 kc = p[2].add(across.scale(off)).add(punch.scale(r * 1.25));
            FxGeometry.sphereBand(buffer, cam, kc, punch, r * 0.48f,
                    -HALF_PI, HALF_PI, 2, 6, AURA_GOLD, WHITE_FLASH, 0.7f * alpha, 0.95f * alpha);
        }
        // shoulder joint plate
        Vec3 axis = p[1].subtract(p[0]);
        axis = axis.lengthSqr() < 1e-6 ? dir : axis.normalize();
        // Short, wide disc (radius 1.85r, depth 0.5r) centred on the shoulder and aligned with the
        // upper arm.
        FxGeometry.cylinder(buffer, cam, p[0].subtract(axis.scale(r * 0.25)),
                p[0].add(axis.scale(r * 0.25)), r * 1.85f, r * 1.85f, 14,
                CHI_RED, DEEP_RED, 0.8f * alpha, 0.4f * alpha);
    }
}
