package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * FLAME WHEEL. The user curls into a burning wheel, rolls forward and runs over the target.
 *
 * TUCK fills a ring of fire around the body while a spark chases around the rim; ROLL turns the
 * burning wheel, laying scorch-pads on the floor and throwing sparks and smoke out behind it along
 * {@code -dir}; at CONTACT a half-circle curtain of fire and a fan of flame tongues stamp the impact;
 * UNROLL drains the rim and shell while embers drop off the wheel to the floor.
 */
final class FlameWheelFx extends AbstractMoveFx {

    /** One scorch-pad laid on the floor where the wheel passed; at most MAX_PADS are kept. */
    private static final class Pad {
        Vec3 at; float size; double yaw; int born;
    }
    /** An ember dropping off the wheel as it unrolls, falling under gravity to the floor. */
    private static final class Falling {
        Vec3 pos; Vec3 prev; Vec3 vel; float height; float flick; int age; int life;
    }

    private static final int WHITE_HOT = 0xFFFFF0C6, YELLOW = 0xFFFFC44A, ORANGE = 0xFFFF7A18,
        DEEP = 0xFFD8380A, SHELL = 0xFF2A1B12, CHAR = 0xFF16110D, SMOKE = 0xFF3A322A;
    private static final float TUCK_END = 0.30f, ROLL_END = 0.565f, RUN_END = 0.78f;
    private static final int RIM_LICKS = 14, SHELL_RINGS = 5, SHELL_SIDES = 14, CURTAIN_STEPS = 10;
    private static final float POLE = 1.5708f;
    private static final double IDLE_SPIN = 0.16;
    private static final int PAD_EVERY = 2, MAX_PADS = 26, PAD_SIDES = 10, FAN_TONGUES = 9;
    private static final int MAX_FALLING = 10;

    private final Entity user;                       // nullable
    private final List<Pad> track = new ArrayList<>();
    private final List<Falling> falling = new ArrayList<>();
    private final int tuckEnd, rollEnd, runEnd;
    private float rimFill, shell, burst;             // 0->1 gather-on-the-rim, shell, impact
    private double rollPhase;                        // radians the wheel has turned — a phase, not angle*speed
    private Vec3 lastCenter;                         // hub last tick, to measure the roll
    private boolean lit, rolling, ranOver, unrolling;
    private Vec3 stampAt = Vec3.ZERO;



    FlameWheelFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.tuckEnd = beat(TUCK_END);
        this.rollEnd = beat(ROLL_END);
        this.runEnd = beat(RUN_END);
    }

    /**
     * Each phase boundary is at least tick 2, so very short durations still get a tuck. For
     * example, with a duration of 40, tuckEnd is 12, rollEnd is 23 (22.6 rounded) and runEnd is
     * 31.
     */
    private int beat(float fraction) { return Math.max(2, Math.round(duration * fraction)); }

    /** The wielder's live body box, or a clean estimate if they left the world. */
    private AABB body() {
        return user != null && !user.isRemoved()
            ? drawnBox(user)
            : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }
    /** The floor the wheel rolls on — the lower of the victim's feet and the wielder's. */
    private double floorY() { return Math.min(targetBox.minY, body().minY); }
    /** The wheel's radius — scaled from the body's largest extent, never below 0.7. */
    private float rim() {
        AABB b = body();
        // The radius is 0.6 of the body box's largest side, floored at 0.7. A 1.8-tall box gives
        // 1.08, while a tiny box still gets 0.7.
        return (float) Math.max(0.7, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())) * 0.6);
    }
    /** The wheel's centre: over the body, one rim radius above the floor. */
    private Vec3 hub() {
        AABB b = body();
        // The hub sits one radius above the floor, so the wheel's bottom touches the lower of the
        // two feet.
        return new Vec3(b.getCenter().x, floorY() + rim(), b.getCenter().z);
    }
    /** The horizontal axle the wheel spins about — perpendicular to the throw. */
    private Vec3 axle() {
        Vec3 a = aroundAim(0);
        // A near-zero axle falls back to world X, so normalize() never divides by zero.
        if (a.lengthSqr() < 1.0e-6) return new Vec3(1, 0, 0);
        return a.normalize();
    }
    /** The direction the wheel is rolling — perpendicular to both axle and world up, so it never lifts off. */
    private Vec3 forward() {
        Vec3 f = new Vec3(0, 1, 0).cross(axle());
        // Crossing world up with the axle keeps forward horizontal. If the axle is ever vertical,
        // the cross product vanishes and dir is used instead.
        return f.lengthSqr() < 1.0e-6 ? dir : f.normalize();
    }
    /** A point at {@code radius} from {@code center} in the wheel's plane; angle 0 is straight up. */
    private Vec3 onRim(Vec3 center, float radius, double ang) {
        // The angle is measured from straight up toward forward: 0 is the top, π/2 is the front,
        // and -π/2 is the back.
        return center.add(new Vec3(0, 1, 0).scale(Math.cos(ang) * radius))
            .add(forward().scale(Math.sin(ang) * radius));
    }

    @Override
    protected void onTick() {
        burst *= 0.84f;
        Vec3 c = hub();
        // The hub is recorded every tick, so the first rolling tick measures from the last tucked
        // position rather than from a stale one. During tuck the phase stays put, so the spark in
        // tuck() alone carries the motion.
        if (lastCenter != null && age > tuckEnd) {
            double moved = new Vec3(c.x - lastCenter.x, 0, c.z - lastCenter.z).length();
            // The turn per tick is the hub's horizontal travel over the radius, with the radius
            // floored at 0.3. It never drops below 0.16 rad per tick, so the rim keeps spinning
            // even when the body stands still. For example, moving 0.35 with a rim of 0.7 gives
            // 0.5 rad.
            rollPhase += Math.max(IDLE_SPIN, moved / Math.max(0.3, rim()));   // floor keeps it turning on the spot
        }
        lastCenter = c;
        if (age <= tuckEnd) tuck();
        else if (age <= rollEnd) roll();
        else if (age <= runEnd) runOver();
        else unroll();

        advanceFalling();
    }

    private void tuck() {
        // The rim rate of 1.4/tuckEnd fills the rim at about 71% of the tuck, and the shell rate
        // of 1.5/tuckEnd fills it at about 67%. Both are clamped at 1.
        rimFill = Math.min(1, rimFill + 1.4f / tuckEnd);
        shell = Math.min(1, shell + 1.5f / tuckEnd);
        gatherSelf(1f);
        if (!lit) {
            lit = true;   // the wheel catches light
            sound(hub(), SoundEvents.FIRECHARGE_USE, 0.95f, 0.8f);
            sound(hub(), SoundEvents.BLAZE_SHOOT, 0.7f, 0.75f);
        }
        if (age % 3 == 0) sound(hub(), SoundEvents.LAVA_POP, 0.5f, 0.8f + rimFill * 0.6f);
        // A spark chases around the widening rim — the wheel begins to turn before it has any weight.
        double lead = rimFill * Math.PI * 2;
        Vec3 at = onRim(hub(), rim(), -Math.PI / 2 + lead);
        for (int i = 0; i < 3; i++) {
            mote(at.add(jitter(0.12)), jitter(0.05).add(0, 0.04, 0), 10, 0.06f * scale,
                rnd.nextBoolean() ? WHITE_HOT : YELLOW, ORANGE, -0.004f, 0.95f);
        }
    }

    private void roll() {
        // These are pinned at full in case tuck ended before they reached 1.
        rimFill = 1f; shell = 1f;
        if (!rolling) {
            rolling = true;
            sound(hub(), SoundEvents.FIRE_AMBIENT, 0.8f, 0.6f);
            sound(hub(), SoundEvents.RAVAGER_STEP, 0.6f, 1.2f);
        }
        // Lay a scorch-pad under the hub every other tick.
        if (age % PAD_EVERY == 0) burnPad(new Vec3(hub().x, floorY(), hub().z), rim() * 0.85f);
        // The crackle of the turning shell riding through the spin.
        if (age % PAD_EVERY == 0) sound(hub(), SoundEvents.LAVA_POP, 0.4f, 0.7f + rnd.nextFloat() * 0.5f);
        if (age % 4 == 0) sound(hub(), SoundEvents.GRAVEL_HIT, 0.45f, 0.7f);   // stone grinding under the spin
        // Sparks and smoke are thrown along -dir, the aim direction, not forward().
        Vec3 back = dir.scale(-1);
        // Sparks peel off the turning rim and spit out behind it.
        for (int i = 0; i < 3; i++) {
            Vec3 chunk = onRim(hub(), rim(), rnd.nextDouble() * Math.PI * 2);
            Vec3 vel = back.scale(0.10 + rnd.nextDouble() * 0.10).add(0, 0.05, 0);
            mote(chunk, vel, 12 + rnd.nextInt(8), 0.07f * scale,
                rnd.nextBoolean() ? YELLOW : ORANGE, DEEP, -0.003f, 0.96f);
        }
        // The ground smoulders under the wake.
        for (int i = 0; i < 2; i++) {
            puff(new Vec3(hub().x, floorY() + 0.08, hub().z).add(back.scale(rnd.nextDouble() * 0.6)).add(jitter(0.2)),
                back.scale(0.05).add(0, 0.06, 0), 24 + rnd.nextInt(10), 0.32f, 0.05f, SMOKE, 0.32f);
        }
    }

    private void runOver() {
        if (!ranOver) {
            ranOver = true;
            burst = 1f;
            // The stamp position is frozen at the moment of impact, so the curtain stays where the
            // hit landed even if the target moves.
            stampAt = impactPoint;
            // The fiery body-slam.
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 1.1f);
            sound(impactPoint, SoundEvents.FIRECHARGE_USE, 1.0f, 0.5f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_STRONG, 0.9f, 0.85f);
            traumaNear(0.7f, 28);
            strikeTarget(1.3f, React.SCORCH);
            // The impact pad is placed at full rim size, compared with 0.85 for the roll pads and
            // 0.8 for the pads after impact.
            burnPad(ground(), rim());
            // Sparks burst forward from the impact, fanned along the axle.
            for (int i = 0; i < 30; i++) {
                Vec3 vel = dir.scale(0.3 + rnd.nextDouble() * 0.4)
                    .add(aroundAim(0).scale((rnd.nextDouble() - 0.5) * 0.5))
                    .add(0, 0.04 + rnd.nextDouble() * 0.06, 0);
                mote(impactPoint, vel, 14 + rnd.nextInt(12), 0.08f * scale,
                    rnd.nextInt(3) == 0 ? WHITE_HOT : ORANGE, DEEP, 0.022f, 0.96f);
            }
            for (int i = 0; i < 10; i++) {
                puff(impactPoint.add(jitter(0.5)), dir.scale(0.07).add(0, 0.06, 0),
                    28 + rnd.nextInt(12), 0.45f, 0.06f, SMOKE, 0.38f);
            }
        }
        // Keep laying pads under the hub and sparking off the target after the impact.
        if (age % PAD_EVERY == 0) burnPad(new Vec3(hub().x, floorY(), hub().z), rim() * 0.8f);
        if (age % PAD_EVERY == 0) mote(onTargetBody(), new Vec3(0, 0.06, 0).add(jitter(0.03)),
            12, 0.06f * scale, ORANGE, YELLOW, -0.004f, 0.96f);
    }

    private void unroll() {
        if (!unrolling) {
            unrolling = true;   // the wheel uncurls and the burn gutters out
            sound(hub(), SoundEvents.FIRE_EXTINGUISH, 0.8f, 0.9f);
            sound(hub(), SoundEvents.LAVA_POP, 0.5f, 0.7f);
            recoilSelf(0.5f, 2);
        }
        if (age % 3 == 0) sound(hub(), SoundEvents.LAVA_POP, 0.35f, 0.6f + rnd.nextFloat() * 0.4f);
        // At these rates the shell empties in 10 ticks and the rim in about 11, starting from
        // full.
        shell = Math.max(0, shell - 0.10f);
        rimFill = Math.max(0, rimFill - 0.09f);
        // A new ember is added only on even ticks and only while fewer than MAX_FALLING are alive.
        if (falling.size() < MAX_FALLING && age % 2 == 0) {
            Falling f = new Falling();
            f.pos = onRim(hub(), rim(), rnd.nextDouble() * Math.PI * 2);
            f.prev = f.pos;
            f.vel = jitter(0.05).add(0, -0.02, 0);
            f.height = (0.35f + rnd.nextFloat() * 0.3f) * scale;
            f.flick = rnd.nextFloat() * 6.28f;
            f.life = 14 + rnd.nextInt(8);
            falling.add(f);
        }
        if (age % 4 == 0) {
            puff(new Vec3(hub().x, floorY() + 0.1, hub().z).add(jitter(0.3)), new Vec3(0, 0.05, 0),
                26 + rnd.nextInt(10), 0.34f, 0.05f, SMOKE, 0.26f);
        }
    }

    /** Lays one scorch-pad on the floor below {@code at}; the oldest is dropped once MAX_PADS are down. */
    private void burnPad(Vec3 at, float size) {
        // The list works as a ring. The oldest pad, at index 0, is dropped before adding, so the
        // size never exceeds MAX_PADS.
        if (track.size() >= MAX_PADS) track.remove(0);
        Pad p = new Pad();
        p.at = new Vec3(at.x, floorY() + 0.03, at.z);
        p.size = size;
        p.yaw = rnd.nextDouble() * Math.PI;
        p.born = age;
        track.add(p);
    }

    private void advanceFalling() {
        Iterator<Falling> it = falling.iterator();
        while (it.hasNext()) {
            Falling f = it.next();
            f.prev = f.pos;
            // Gravity of 0.03 per tick is applied before the 0.96 drag.
            f.vel = f.vel.add(0, -0.03, 0).scale(0.96);
            Vec3 next = f.pos.add(f.vel);
            double floor = floorY() + 0.05;
            // Embers are clamped 0.05 above the floor, so they come to rest there instead of
            // sinking through it.
            f.pos = next.y < floor ? new Vec3(next.x, floor, next.z) : next;
            // Embers are removed in place through the iterator, which keeps the loop valid while
            // the list shrinks.
            if (++f.age >= f.life) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f L, Vector3f U, float t) {
        Vec3 c = hub();
        float R = rim();

        // THE RIM — flame tongues spaced around the wheel, turning with rollPhase and kept above the floor.
        if (rimFill > 0.02f && !dying) {
            // Tongue slots keep the full RIM_LICKS spacing, so a partly filled rim shows an arc
            // that grows around the wheel, not fewer tongues spread evenly.
            int licks = Math.max(1, Math.round(RIM_LICKS * rimFill));
            for (int i = 0; i < licks; i++) {
                double slot = i * (2 * Math.PI / RIM_LICKS);
                double ang = -Math.PI / 2 + slot + rollPhase;
                Vec3 at = onRim(c, R * 0.92f, ang);
                // Tongues at the bottom of the wheel would fall below the floor, so they are
                // lifted to 0.05 above it.
                if (at.y < floorY() + 0.05) at = new Vec3(at.x, floorY() + 0.05, at.z);
                // Outer tongues point outward with a forward rake so they read as flames leaping
                // off the turning rim.
                Vec3 out = at.subtract(c);
                // This guards against normalizing a zero vector when a clamped point lands on the
                // hub.
                out = out.lengthSqr() > 1.0e-6 ? out.normalize() : new Vec3(0, 1, 0);
                Vec3 rake = out.add(forward().scale(0.45)).normalize();
                float licked = R * (0.55f + 0.20f * (float) Math.abs(Math.sin(ang * 2 + t * 0.4)));
                FxGeometry.flameTongueDir(buf, cam, L, U, at.x, at.y, at.z, rake,
                    licked, 0.14f * scale, DEEP, YELLOW, 0.85f * rimFill * fade, (float) (t * 0.6 + i));
            }
            // Shorter tongues on a smaller circle, pointing in toward the hub.
            for (int i = 0; i < licks; i++) {
                double slot = i * (2 * Math.PI / RIM_LICKS);
                double ang = -Math.PI / 2 + slot + rollPhase;
                Vec3 at = onRim(c, R * 0.72f, ang);
                if (at.y < floorY() + 0.05) at = new Vec3(at.x, floorY() + 0.05, at.z);
                Vec3 in = c.subtract(at);
                in = in.lengthSqr() > 1.0e-6 ? in.normalize() : new Vec3(0, 1, 0);
                FxGeometry.flameTongueDir(buf, cam, L, U, at.x, at.y, at.z, in,
                    R * (0.28f + 0.10f * (float) Math.abs(Math.sin(ang * 2 + t * 0.4))), 0.12f * scale,
                    DEEP, YELLOW, 0.70f * rimFill * fade, (float) (t * 0.6 + i + 3.1));
            }
        }

        // THE BURN-TRACK — flames on the laid pads, shrinking with age until they go out.
        for (Pad p : track) {
            // A pad's flame fades linearly over MAX_PADS ticks from when it was laid, and it is
            // skipped once it falls to 0.15 or less. For example, a pad born at tick 10 shows at
            // life 0.5 when t is 23, and is skipped from about t 32.1.
            float life = 1f - (t - p.born) / (float) MAX_PADS;
            if (life <= 0.15f) continue;
            FxGeometry.flameLick(buf, cam, L, U, p.at.x, p.at.y + 0.02, p.at.z,
                p.size * 0.55f * life, 0.10f * scale, 0, 0, DEEP, ORANGE, YELLOW,
                0.55f * life * fade, (float) (t * 0.5 + p.born), 5);
        }

        // THE IMPACT STAMP — a half-circle curtain of fire around the impact point, widening as it fades.
        if (burst > 0.03f) {
            float open = 1f - burst;
            float curtainR = R * (1f + open * 1.3f);
            // Each step covers π/CURTAIN_STEPS, so the steps together span π, a half circle
            // running from the back over the top to the front.
            double half = Math.PI / CURTAIN_STEPS;
            for (int i = 0; i < CURTAIN_STEPS; i++) {
                double slot = i * half;
                Vec3 from = onRim(stampAt, curtainR, -Math.PI / 2 + slot);
                Vec3 to = onRim(stampAt, curtainR, -Math.PI / 2 + slot + half);
                FxGeometry.wall(buf, cam, from, to, R * 0.55f * burst, DEEP, WHITE_HOT,
                    0.8f * burst * fade, 0.20f * burst * fade);
            }
            // Flame tongues thrown forward and fanned along the axle.
            for (int i = 0; i < FAN_TONGUES; i++) {
                // The spread runs evenly from -0.7 to 0.7 along the axle across the FAN_TONGUES
                // tongues. The divisor is FAN_TONGUES-1, so this needs at least two tongues.
                double spread = -0.7 + 1.4 * i / (FAN_TONGUES - 1);
                Vec3 out = dir.add(aroundAim(0).scale(spread)).normalize();
                Vec3 at = stampAt.add(out.scale(R * 0.4)).add(0, -R * 0.15, 0);
                if (at.y < floorY() + 0.08) at = new Vec3(at.x, floorY() + 0.08, at.z);
                FxGeometry.flameTongueDir(buf, cam, L, U, at.x, at.y, at.z, out,
                    R * (1.4f + open * 1.6f), 0.16f * scale, DEEP, WHITE_HOT, 0.7f * burst * fade, (float) (t * 0.7 + i * 1.7));
            }
            FxGeometry.disc(buf, cam, stampAt.subtract(dir.scale(0.05)), dir, R * 0.8f * burst,
                12, WHITE_HOT, ORANGE, 0.55f * burst * fade, 0f);
        }

        // Embers falling off the unrolling wheel, interpolated between ticks.
        float pt = Math.max(0, Math.min(1, t - age));
        for (Falling f : falling) {
            Vec3 at = f.prev.lerp(f.pos, pt);
            float left = 1f - (float) f.age / f.life;
            FxGeometry.flameLick(buf, cam, L, U, at.x, at.y, at.z,
                f.height * left, 0.11f * scale, 0, 0, DEEP, ORANGE, YELLOW, 0.65f * left * fade, f.flick + t * 0.5f, 5);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // The scorch darkens as the pad ages — the track persists after the wheel.
        for (Pad p : track) {
            float age0 = t - p.born;
            // The scorch reaches full darkness 6 ticks after its pad is laid.
            float dark = Math.min(1f, age0 / 6f);
            FxGeometry.disc(fog, cam, p.at, new Vec3(0, 1, 0), p.size, PAD_SIDES,
                CHAR, SMOKE, (0.55f + 0.30f * dark) * fade, 0.12f * fade);
        }
        if (shell > 0.03f && !dying) {
            // The band runs from the south pole (-POLE, about -π/2) up to POLE*shell, so the shell
            // closes from the bottom up as it fills and opens from the top down as it drains.
            float top = POLE * shell;
            Vec3 mid = body().getCenter();
            // The dark shell: a sphere band around the body centre, kept at least 0.85 rim above the floor.
            FxGeometry.sphereBand(fog, cam, new Vec3(mid.x, Math.max(floorY() + rim() * 0.85, mid.y), mid.z),
                new Vec3(0, 1, 0), rim() * 0.86f, -POLE, top, SHELL_RINGS, SHELL_SIDES,
                CHAR, SHELL, 0.90f * fade, 0.70f * shell * fade);
        }
    }
}
