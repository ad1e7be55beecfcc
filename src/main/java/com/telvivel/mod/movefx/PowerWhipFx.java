/*
 * Draws and times a vine-whip attack on a timeline of design ticks that beatScale squeezes to fit
 * shorter durations. During the windup the vine whirls overhead. It then straightens into a line
 * to a fixed hit point and strikes the target. After that it tears a row of earth plates back
 * toward the caster and withdraws. onTick advances the timeline, fires sounds and particles, and
 * fills two lists that the render methods read: plates and falling debris. renderCore moves the
 * debris once per tick and draws the bright layer; renderDark draws the vine tube, plates and
 * debris.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class PowerWhipFx extends AbstractMoveFx {
    private static final int VINE = 0xFF2A6E2C;
    private static final int VINE_DEEP = 0xFF123A15;
    private static final int SEAM = 0xFF9BE05C;
    private static final int THORN = 0xFF6B4A22;
    private static final int THORN_TIP = 0xFFE8D9A8;
    private static final int CRACK = 0xFFFFFFF2;
    private static final int LEAF = 0xFF4FA83A;
    private static final int SOIL = 0xFF3A2C1E;
    private static final int TORN = 0xFF241B12;


    /**
     * Design ticks for a 56-tick move, always passed through beat() before comparing with age.
     * With these values contact lands on tick 19 and recoil on tick 24.
     */
    private static final int WINDUP_END = 16;
    private static final int CRACK_TICK = 16;
    private static final int SNAP_TICKS = 3;
    private static final int CONTACT_TICK = CRACK_TICK + SNAP_TICKS;
    private static final int RECOIL_TICK = CONTACT_TICK + 5;
    private static final int PLATE_RISE = 5;
    private static final int WITHDRAW_START = 28;
    private static final int WITHDRAW_TICKS = 12;
    private static final int SETTLE_START = 36;
    private static final int SETTLE_END = 48;
    private static final int MOVE_END = 56;
    /**
     * LOOP_MAX caps the whirl radius; TEAR_STEP is the design-tick gap between successive plates
     * starting to rise.
     */
    private static final double LOOP_MAX = 4.5;
    private static final float TEAR_STEP = 1.2F;

    /**
     * TRAIL_LAG is the angle in radians by which the tip trails the root while whirling;
     * THORN_EVERY spaces barbs along the tube's segments.
     */
    private static final int VINE_POINTS = 22;
    private static final int TUBE_SIDES = 5;
    private static final int THORN_EVERY = 3;
    private static final double TRAIL_LAG = 2.1;
    private static final int PLATES = 11;

    /**
     * MAX_FALL caps the debris list size; FALL_LIFE is each piece's lifetime in ticks.
     */
    private static final int MAX_FALL = 46;
    private static final int FALL_LIFE = 46;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * An earth shard that grows from base along the unit vector lean; it starts rising on tick
     * born, and tearAt fires its puffs and sound on that same tick.
     */
    private static final class Plate {
        Vec3 base;
        Vec3 lean;
        float height;
        float width;
        long seed;
        double yaw;
        int born;
    }

    /**
     * A falling leaf or thorn; prev is last tick's position for interpolation, and once down is
     * set the piece stops moving but keeps ageing until life.
     */
    private static final class Fall {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 along;
        float size;
        double spin;
        int age;
        int life;
        boolean thorn;
        boolean down;
    }

    private final List<Plate> plates = new ArrayList<>();
    private final List<Fall> falling = new ArrayList<>();
    private final double floorY;
    private final Vec3 lateral;
    private final float beatScale;
    /**
     * spin is the whirl angle in radians, advanced by spinRate every tick.
     */
    private double spin;
    private double spinRate;
    /**
     * Null until the crack tick, so hit() falls back to impactPoint before then.
     */
    private Vec3 lashPoint;
    /**
     * Flash strength set to 1 on contact and multiplied by 0.84 each tick: about 19 ticks later it
     * drops under the 0.04 crack cut-off, and under the shock cut-off of 0.03 after about 21.
     */
    private float crackGlow;
    private boolean cracked;
    private boolean raked;
    /**
     * Tick on which debris was last advanced, so that several frames in one tick move it only
     * once.
     */
    private int lastAdvanced = -1;

    PowerWhipFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.floorY = targetBox.minY;
        Vec3 side = dir.cross(UP);
        // When dir is vertical the cross product with UP is near zero, so the x axis stands in as
        // the sideways direction.
        this.lateral = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        // Timelines only shrink, never stretch: duration 28 gives 0.5, duration 100 gives 1.0, and
        // duration 10 is held at 0.4.
        this.beatScale = Math.max(0.4F, Math.min(1.0F, duration / (float) MOVE_END));
    }

    private int beat(int designTick) {
        // Example: CRACK_TICK 16 at scale 0.5 gives tick 8; the floor of 1 keeps every beat from
        // landing on tick 0.
        return Math.max(1, Math.round(designTick * beatScale));
    }

    private Vec3 whipRoot() {
        Vec3 hands = orbAnchor(source);
        // Keeps the vine's root at least 0.8 above the floor even if the anchor sits lower.
        return new Vec3(hands.x, Math.max(floorY + 0.8, hands.y), hands.z);
    }

    private double whipLength() {
        return Math.max(6.0, Math.min(14.0, whipRoot().distanceTo(targetCenter) * 1.05));
    }

    /**
     * Before the crack this follows impactPoint; after the crack it uses the point captured at
     * that tick.
     */
    private Vec3 hit() {
        return lashPoint != null ? lashPoint : impactPoint;
    }

    /**
     * Returns 0 during the windup, ramps to 1 across the snap, then eases back. At scale 1: out=16
     * and in=19, so t=17.5 gives 0.5. After contact the divisor is 24-19+8=13, so t=25.5 gives 0.5
     * and t=32 gives 0.
     */
    private float straight(float t) {
        float out = beat(CRACK_TICK);
        float in = beat(CONTACT_TICK);
        if (t < out) {
            return 0.0F;
        }
        if (t <= in) {
            return (t - out) / Math.max(1.0F, in - out);
        }
        return Math.max(0.0F, 1.0F - (t - in) / (float) (beat(RECOIL_TICK) - beat(CONTACT_TICK) + 8));
    }

    private float reveal(float t) {
        // The rise uses raw ticks, unscaled, while the withdrawal is scaled. At scale 1 the vine
        // shrinks from tick 28 to 40, so t=34 gives 0.5.
        float out = Math.max(0.0F, Math.min(1.0F, t / (float) PLATE_RISE));
        float back = Math.max(0.0F, Math.min(1.0F, (t - beat(WITHDRAW_START)) / (float) beat(WITHDRAW_TICKS)));
        return out * (1.0F - back);
    }

    private Vec3 whirlPoint(double s, float t, Vec3 root, double len) {
        // The angle lags by s*TRAIL_LAG, so points farther out trail behind the root as it spins.
        double a = spin - s * TRAIL_LAG;
        // The radius grows with s^0.85 up to min(4.5, 0.3*len): len 10 gives 3.0 at the tip.
        double r = Math.min(LOOP_MAX, len * 0.3) * Math.pow(s, 0.85);
        double lift = 0.5 + 0.28 * (1.0 - 0.45 * s) + Math.sin(s * Math.PI * 1.6 + t * 0.2) * 0.1;
        return root.add(Math.cos(a) * r, lift, Math.sin(a) * r);
    }

    private Vec3 lashLine(double s, Vec3 root, float st, double len) {
        Vec3 on = root.lerp(hit(), s);
        // The upward bow peaks at mid-span and vanishes once st reaches 1. With len 10 and st 0
        // the middle is lifted 1.6.
        double bow = Math.sin(s * Math.PI) * len * 0.16 * (1.0 - st);
        return on.add(0, bow, 0);
    }

    private void whipPoints(float t, Vec3[] out) {
        Vec3 root = whipRoot();
        double len = whipLength();
        // The whirl is centred above the root, higher for a taller source, but never less than 0.6
        // above it.
        Vec3 overhead = root.add(0, Math.max(0.6, (source.y - floorY) * 0.35), 0);
        float st = straight(t);
        float grown = reveal(t);
        for (int k = 0; k < out.length; k++) {
            // grown shortens the vine rather than hiding points: with grown 0.5 the last point
            // sits at s=0.5, so every point bunches toward the root.
            double s = (double) (grown * k) / (out.length - 1);
            // st blends each point from the whirl shape to the lash line, so at st 0 the vine is
            // pure whirl and at st 1 it is straight to hit().
            Vec3 p = whirlPoint(s, t, overhead, len).lerp(lashLine(s, root, st, len), st);
            // Clamped to 0.15 above the floor so no point sinks into the ground.
            out[k] = new Vec3(p.x, Math.max(floorY + 0.15, p.y), p.z);
        }
    }

    @Override
    protected void onTick() {
        crackGlow *= 0.84F;
        if (age <= beat(CRACK_TICK)) {
            gatherSelf(0.75F);
            // spinRate ramps from 0.2 to 0.82 radians per tick across the windup; afterwards it
            // decays by 0.9 per tick, so the whirl slows rather than stopping dead.
            spinRate = 0.2 + 0.62 * ((double) age / beat(CRACK_TICK));
            if (age == 1) {
                sound(whipRoot(), SoundEvents.CAVE_VINES_BREAK, 0.9F, 0.6F);
                sound(whipRoot(), SoundEvents.VINE_BREAK, 0.8F, 0.7F);
                sound(whipRoot(), SoundEvents.ROOTED_DIRT_BREAK, 0.5F, 0.85F);
            }
            if (age % 2 == 0) {
                // Every other tick, and louder and higher-pitched as the windup goes on.
                sound(whipRoot(), SoundEvents.BREEZE_WHIRL, 0.35F + age * 0.03F, 0.7F + age * 0.05F);
            }
            if (age % 5 == 0) {
                sound(whipRoot(), SoundEvents.ELYTRA_FLYING, 0.35F, 1.1F + age * 0.04F);
            }
            Vec3[] pts = new Vec3[VINE_POINTS];
            whipPoints(age, pts);
            for (int i = 0; i < 2; i++) {
                // Picks one of the last five vine points, indices 17 to 21, so sparks gather near
                // the tip.
                Vec3 at = pts[VINE_POINTS - 1 - rnd.nextInt(5)];
                mote(at.add(jitter(0.2)), jitter(0.05), 8 + rnd.nextInt(5), 0.05F * scale,
                        SEAM, VINE, 0.004F, 0.94F);
            }
        } else {
            spinRate *= 0.9;
        }
        spin += spinRate;

        // Captures impactPoint here so the lash line aims at one point from the crack onward.
        if (age == beat(CRACK_TICK)) {
            thrustSelf(0);
            lashPoint = impactPoint;
            sound(whipRoot(), SoundEvents.MACE_SMASH_AIR, 1.0F, 1.1F);
            sound(whipRoot(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.9F, 0.8F);
        }

        // Uses >= with the cracked flag so the strike fires exactly once, even if the exact
        // contact tick is passed.
        if (age >= beat(CONTACT_TICK) && !cracked) {
            cracked = true;
            crackGlow = 1.0F;
            // Sets lashPoint in case the crack-tick branch never assigned it.
            if (lashPoint == null) {
                lashPoint = impactPoint;
            }
            strikeTarget(1.6F, React.SPIN);
            traumaNear(0.8F, 40);
            sound(hit(), SoundEvents.MACE_SMASH_AIR, 1.2F, 0.8F);
            sound(hit(), SoundEvents.PLAYER_ATTACK_CRIT, 1.0F, 0.7F);
            sound(hit(), SoundEvents.WARDEN_SONIC_BOOM, 0.55F, 1.6F);
            sound(hit(), SoundEvents.AZALEA_LEAVES_BREAK, 0.9F, 0.65F);
            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(hit(), out.scale(0.24 + rnd.nextDouble() * 0.4).add(0, 0.08, 0), 12 + rnd.nextInt(10),
                        0.065F * scale, rnd.nextBoolean() ? CRACK : SEAM, VINE, 0.02F, 0.94F);
            }
            for (int i = 0; i < 10; i++) {
                puff(hit().add(jitter(0.5)), jitter(0.05).add(0, 0.04, 0),
                        22 + rnd.nextInt(10), 0.34F, 0.045F, SOIL, 0.26F);
            }
            // Adds up to 16 debris pieces, fewer if the list is near MAX_FALL.
            shed(hit(), 16);
        }

        if (age >= beat(RECOIL_TICK) && !raked) {
            rake();
        }
        // Runs on every tick after rake(); tearAt only acts on ticks that match some plate's born
        // tick.
        if (raked) {
            tearAt(age);
        }

        if (age > beat(CONTACT_TICK) && age < beat(WITHDRAW_START)) {
            braceSelf(0.45F);
        }
        if (age == beat(WITHDRAW_START)) {
            sound(whipRoot(), SoundEvents.VINE_BREAK, 0.7F, 0.5F);
            sound(whipRoot(), SoundEvents.HANGING_ROOTS_BREAK, 0.6F, 0.6F);
        }
        // Every other tick through the settle window, two pieces fall from 2.2 to 3.8 above a
        // random point between hit and root.
        if (age >= beat(SETTLE_START) && age < beat(SETTLE_END) && age % 2 == 0) {
            Vec3 over = hit().lerp(whipRoot(), rnd.nextDouble())
                    .add(0, 2.2 + rnd.nextDouble() * 1.6, 0);
            shed(over, 2);
        }
        if (age > beat(SETTLE_START) && age % 7 == 0) {
            sound(ground().add(jitter(1.5)), SoundEvents.GRASS_BREAK, 0.3F, 1.0F + rnd.nextFloat() * 0.5F);
        }
    }

    @Override
    protected void onMissed() {
        // Re-aims at the current impactPoint. Clearing the plates and raked means that, on a later
        // onTick at or past the recoil beat, rake builds them again from the new hit point. Debris
        // already falling is kept.
        lashPoint = impactPoint;
        if (raked) {
            plates.clear();
            raked = false;
        }
    }

    private void rake() {
        raked = true;
        // A fixed seed gives the same plate layout every time, separate from rnd, which the
        // particles keep using.
        Random seeded = new Random(70721L);
        Vec3 from = new Vec3(hit().x, floorY, hit().z);
        Vec3 to = new Vec3(whipRoot().x, floorY, whipRoot().z);
        Vec3 along = to.subtract(from);
        for (int i = 0; i < PLATES; i++) {
            // Plates sit at the centres of 11 equal slots, squeezed into the first 80% of the path
            // from hit toward root, each shifted up to 0.6 sideways.
            double s = (i + 0.5) / PLATES;
            Plate p = new Plate();
            double off = (seeded.nextDouble() - 0.5) * 1.2;
            p.base = from.add(along.scale(s * 0.8)).add(lateral.scale(off));
            // Leans toward the root: a horizontal part of 0.45 to 0.75 plus a vertical 1,
            // normalized.
            p.lean = along.normalize().scale(0.45 + seeded.nextDouble() * 0.3).add(0, 1.0, 0).normalize();
            p.height = (float) (0.55 + seeded.nextDouble() * 0.85);
            p.width = (float) (0.24 + seeded.nextDouble() * 0.2);
            p.seed = seeded.nextLong();
            p.yaw = seeded.nextDouble() * Math.PI * 2;
            // Staggers the births by TEAR_STEP scaled ticks. At scale 1 the last plate rises 12
            // ticks after the rake; at scale 0.5 rounding can give two plates the same tick.
            p.born = age + Math.round(i * TEAR_STEP * beatScale);
            plates.add(p);
        }
        sound(from, SoundEvents.MACE_SMASH_GROUND, 0.9F, 0.55F);
        traumaNear(0.2F, 30);
    }

    /**
     * Every plate born on this tick puffs soil, but only one pair of sounds plays, at the last
     * matching plate.
     */
    private void tearAt(int tick) {
        Vec3 at = null;
        for (Plate p : plates) {
            if (p.born != tick) {
                continue;
            }
            at = p.base;
            for (int i = 0; i < 3; i++) {
                puff(p.base.add(jitter(0.28)).add(0, 0.18, 0),
                        new Vec3(0, 0.06 + rnd.nextDouble() * 0.05, 0).add(jitter(0.04)),
                        24 + rnd.nextInt(12), 0.42F, 0.055F, SOIL, 0.36F);
            }
        }
        if (at == null) {
            return;
        }
        sound(at, SoundEvents.GRAVEL_BREAK, 0.5F, 0.45F + rnd.nextFloat() * 0.25F);
        sound(at, SoundEvents.ROOTED_DIRT_BREAK, 0.35F, 0.6F + rnd.nextFloat() * 0.2F);
    }

    private void shed(Vec3 at, int count) {
        // The cap is checked on every pass, so a large count stops once the list holds MAX_FALL
        // pieces.
        for (int i = 0; i < count && falling.size() < MAX_FALL; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Fall f = new Fall();
            f.thorn = rnd.nextInt(3) == 0;
            f.pos = at.add(jitter(0.5));
            f.prev = f.pos;
            f.vel = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(0.1 + rnd.nextDouble() * 0.22)
                    .add(0, 0.06 + rnd.nextDouble() * 0.16, 0);
            f.along = jitter(1.0).normalize();
            // Thorns are smaller (0.22 to 0.34) than leaves (0.30 to 0.54).
            f.size = (float) (f.thorn ? 0.22 + rnd.nextDouble() * 0.12 : 0.30 + rnd.nextDouble() * 0.24);
            f.spin = (rnd.nextDouble() - 0.5) * 0.26;
            f.life = FALL_LIFE;
            falling.add(f);
        }
    }

    private void advanceFall() {
        for (Iterator<Fall> it = falling.iterator(); it.hasNext(); ) {
            Fall f = it.next();
            f.prev = f.pos;
            if (!f.down) {
                // Thorns take more gravity (0.026) and less drag (0.97) than leaves (0.015, 0.92),
                // so they drop faster and drift less.
                f.vel = f.vel.add(0, f.thorn ? -0.026 : -0.015, 0).scale(f.thorn ? 0.97 : 0.92);
                f.pos = f.pos.add(f.vel);
                double c = Math.cos(f.spin);
                double s = Math.sin(f.spin);
                // Turns the piece's axis about the vertical by its spin each tick, shrinking its y
                // part by 0.95 so pieces flatten as they fall.
                f.along = new Vec3(f.along.x * c - f.along.z * s, f.along.y * 0.95,
                        f.along.x * s + f.along.z * c).normalize();
                // On landing the piece snaps to just above the floor and lies almost flat.
                if (f.pos.y <= floorY + 0.06) {
                    f.down = true;
                    f.pos = new Vec3(f.pos.x, floorY + 0.05, f.pos.z);
                    f.along = new Vec3(f.along.x, 0.05, f.along.z).normalize();
                }
            }
            // Age counts even after landing, so grounded pieces are removed after FALL_LIFE ticks
            // as well.
            if (++f.age >= f.life) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Debris moves only here, so renderDark alone never advances it.
        if (age != lastAdvanced) {
            lastAdvanced = age;
            advanceFall();
        }
        float grown = reveal(t);
        // While dying, the seam and crack are skipped, but renderDark still draws the rope.
        if (grown > 0.02F && !dying) {
            Vec3[] pts = new Vec3[VINE_POINTS];
            whipPoints(t, pts);
            renderSeam(buffer, cam, camLeft, camUp, pts, t);
            renderCrack(buffer, cam, camLeft, camUp, pts);
        }
        renderShock(buffer, cam, camLeft, camUp);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float grown = reveal(t);
        if (grown > 0.02F) {
            Vec3[] pts = new Vec3[VINE_POINTS];
            whipPoints(t, pts);
            renderRope(fog, cam, pts);
        }
        renderPlates(fog, cam, t);
        renderFall(fog, cam, t);
    }


    private void renderRope(VertexConsumer fog, Vec3 cam, Vec3[] pts) {
        // Root radius is 3.5% of the whip length, at least 0.16, so len 14 gives 0.49; it tapers
        // to 8% of that at the tip.
        float root = (float) Math.max(0.16, whipLength() * 0.035);
        for (int k = 0; k < VINE_POINTS - 1; k++) {
            float k0 = k / (float) (VINE_POINTS - 1);
            float k1 = (k + 1) / (float) (VINE_POINTS - 1);
            float r0 = root * (1.0F - k0 * 0.92F);
            float r1 = root * (1.0F - k1 * 0.92F);
            FxGeometry.cylinder(fog, cam, pts[k], pts[k + 1], r0, r1, TUBE_SIDES,
                    FxGeometry.lerpColor(VINE_DEEP, VINE, k0), FxGeometry.lerpColor(VINE_DEEP, VINE, k1),
                    0.95F * fade, 0.92F * fade);
            // Barbs go on segments 3, 6, 9, 12, 15 and 18, flipping side each time because
            // k/THORN_EVERY alternates between odd and even.
            if (k >= 2 && k % THORN_EVERY == 0) {
                // The tangent spans from the point before to the point after, so the barb stands
                // across the local curve.
                Vec3 tangent = pts[k + 1].subtract(pts[Math.max(0, k - 1)]);
                Vec3 out = tangent.cross(UP);
                out = out.lengthSqr() < 1.0e-6 ? lateral : out.normalize();
                if ((k / THORN_EVERY) % 2 == 0) {
                    out = out.scale(-1);
                }
                Vec3 barb = out.add(0, 0.4, 0).normalize().scale(r0 * 3.2 + 0.12);
                FxGeometry.shard(fog, cam, pts[k], pts[k].add(barb), r0 * 0.85F, THORN, THORN_TIP, 0.92F * fade);
            }
        }
    }

    private void renderSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            Vec3[] pts, float t) {
        float root = (float) Math.max(0.16, whipLength() * 0.035);
        for (int k = 0; k < VINE_POINTS - 1; k++) {
            float k0 = k / (float) (VINE_POINTS - 1);
            FxGeometry.segment(buffer, cam, camLeft, camUp, pts[k].add(0, root * 0.6, 0),
                    pts[k + 1].add(0, root * 0.6, 0), root * (1.0F - k0 * 0.8F) * 0.8F,
                    FxGeometry.lerpColor(VINE, SEAM, k0), 0.55F * fade);
        }
        // The tip highlight fades in over the windup and stays full after it.
        float wind = Math.min(1.0F, t / beat(CRACK_TICK));
        FxGeometry.segment(buffer, cam, camLeft, camUp, pts[VINE_POINTS - 3], pts[VINE_POINTS - 1],
                root * 0.7F, SEAM, 0.45F * wind * fade);
    }

    private void renderCrack(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                             Vec3[] pts) {
        if (crackGlow <= 0.04F) {
            return;
        }
        Vec3 tip = pts[VINE_POINTS - 1];
        Vec3 tangent = tip.subtract(pts[VINE_POINTS - 3]);
        Vec3 across = tangent.cross(UP);
        across = across.lengthSqr() < 1.0e-6 ? lateral : across.normalize();
        // The flash reaches at least 0.8 each way, scaled by target size, and shrinks to 60% as
        // the glow fades.
        float len = (float) Math.max(0.8, targetBox.getSize() * 0.9) * (0.6F + crackGlow * 0.6F);
        FxGeometry.segment(buffer, cam, camLeft, camUp, tip.subtract(across.scale(len)),
                tip.add(across.scale(len)), 0.2F * crackGlow, CRACK, 0.95F * crackGlow * fade);
        FxGeometry.segment(buffer, cam, camLeft, camUp, tip.subtract(across.scale(len * 0.45)),
                tip.add(across.scale(len * 0.45)), 0.42F * crackGlow, SEAM, 0.45F * crackGlow * fade);
        // Highlights the last five segments, 16 to 20, in crack colour.
        for (int k = VINE_POINTS - 1 - 5; k < VINE_POINTS - 1; k++) {
            if (k >= 0) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, pts[k], pts[k + 1], 0.16F * crackGlow,
                        CRACK, 0.6F * crackGlow * fade);
            }
        }
    }

    private void renderShock(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (crackGlow <= 0.03F) {
            return;
        }
        // As the glow fades, spread rises toward 1, so the rings widen while they dim.
        float spread = 1.0F - crackGlow;
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, hit(),
                (float) (targetBox.getSize() * (0.6 + spread * 4.2)), 0.22F, CRACK,
                0.6F * crackGlow * fade, 30);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, hit(),
                (float) (targetBox.getSize() * (0.35 + spread * 2.4)), 0.14F, SEAM,
                0.5F * crackGlow * fade, 24);
        Vec3 g = ground();
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z,
                (float) (targetBox.getSize() * (0.9 + spread * 5.0)), 0.4F, SEAM,
                0.4F * crackGlow * fade, 32);
    }

    private void renderPlates(VertexConsumer fog, Vec3 cam, float t) {
        if (plates.isEmpty()) {
            return;
        }
        for (Plate p : plates) {
            // Uses the frame time t, so plates grow smoothly between ticks; they stay hidden
            // before born and reach full height after PLATE_RISE ticks.
            float rise = Math.min(1.0F, (t - p.born) / (float) PLATE_RISE);
            if (rise <= 0.0F) {
                continue;
            }
            Vec3 tip = p.base.add(p.lean.scale(p.height * rise));
            FxGeometry.shard(fog, cam, p.base, tip, p.width * rise, TORN, SOIL, 0.95F * fade);
            FxGeometry.boulder(fog, cam, p.base.add(p.lean.scale(p.height * rise * 0.25)),
                    p.width * 1.2F, p.width * 0.8F, p.width * 1.1F, 0.35F, p.seed, p.yaw,
                    SOIL, TORN, 0.9F * fade);
        }
    }

    private void renderFall(VertexConsumer fog, Vec3 cam, float t) {
        if (falling.isEmpty()) {
            return;
        }
        // The fraction of a tick since the last advance, used to interpolate each piece between
        // prev and pos.
        float partial = Math.max(0.0F, Math.min(1.0F, t - age));
        for (Fall f : falling) {
            Vec3 at = f.prev.lerp(f.pos, partial);
            // Alpha stays full until less than 1/2.4 of the life is left, so each piece fades over
            // roughly its last 19 ticks.
            float life = 1.0F - f.age / (float) f.life;
            int base = f.thorn ? THORN : VINE_DEEP;
            int tip = f.thorn ? THORN_TIP : LEAF;
            FxGeometry.shard(fog, cam, at.subtract(f.along.scale(f.size * 0.4)),
                    at.add(f.along.scale(f.size * 0.6)), f.size * (f.thorn ? 0.24F : 0.3F),
                    base, tip, 0.9F * Math.min(1.0F, life * 2.4F) * fade);
        }
    }

}
