/*
 * Plays a timed swarm effect. The constructor scales 66-tick nominal timings to the real duration,
 * puts a pool at the user's feet and creates 36 mice with staggered spawn ticks. Each tick, onTick
 * uses age to run the phases: the pool grows, mice leap at the target in ten waves that each land
 * through waveHits, a finale leap and a heavy hit come at lastTick, and every mouse heads home at
 * scatterStart. step moves each mouse along a leap arc or steers it toward a rotating ring point
 * or the pool. Both render passes draw mice between prev and pos by the partial tick, and
 * renderDark builds the bodies through mouse.
 */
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
 * Population Bomb — a dark pool opens at the user's feet and a swarm of mice
 * pours out of it. They circle the target, leap at it in ten successive waves,
 * then all together for a final hit, and finally run back into the pool.
 *
 * <p>The mice are procedurally modelled — round body, tapered muzzle, two ear
 * discs and a swaying thin tail — drawn as 3D shapes (sphere band, tapered
 * cylinders, discs) facing their heading.
 */
final class PopulationBombFx extends AbstractMoveFx {
    private static final float POLE = 1.5708f;
    private static final int FUR = 0xFF8C7A63;        // mouse grey
    private static final int FUR_DARK = 0xFF3E3428;   // shadowed side
    private static final int EAR = 0xFFE8CFC0;         // pale inner ear
    private static final int EAR_RIM = 0xFFB08E7C;
    private static final int EYE = 0xFFFFE8B0;         // warm glint
    private static final int POOL = 0xFF07060A;
    private static final int POOL_RIM = 0xFF2A1F3A;
    private static final int FLASH = 0xFFFFF6E0;
    private static final int DUST = 0xFF5B5044;

    private static final int NOMINAL_TICKS = 66;
    private static final int GATHER_END = 14;
    private static final int TIDE_START = 14;
    private static final int WAVES = 10;
    private static final int PER_WAVE = 3;
    private static final int WAVE_STEP = 3;
    private static final int LAST_TICK = 44;
    private static final int SCATTER_START = 48;
    private static final int MICE = 36;
    private static final int LEAP_LEAD = 2;
    private static final int LEAP_TAIL = 3;

    private static final double RUN_SPEED = 0.26;
    private static final double HOME_SPEED = 0.9;
    private static final double STEER = 0.30;
    private static final double SWARM_SPIN = 0.055;

    private static final float MARK_LIFE = 11f;
    private static final int MAX_MARKS = 12;

    /** Segment counts for the mouse model. */
    private static final int BODY_RINGS = 2;
    private static final int BODY_SIDES = 7;
    private static final int EAR_SIDES = 4;
    private static final int SNOUT_SIDES = 4;
    private static final int TAIL_SIDES = 3;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private final Entity user;

    /** One mouse. Eased between ticks for smooth 3D motion; the model is oriented
     *  by its horizontal heading {@code face}. {@code shown} fades the body in. */
    private static final class Mouse {
        Vec3 pos, prev, vel;
        Vec3 leapFrom, leapTo;
        double lane, ringR, stride, face;
        float size, shown, leapLift;
        int born, wave, leapStart = -1, leapEnd = -1;
        boolean leapt, finale, home, gone;
    }

    private static final class Mark {
        Vec3 rel;
        float born, power;
    }

    private final List<Mouse> mice = new ArrayList<>();
    private final List<Mark> marks = new ArrayList<>();
    private final int gatherEnd, tideStart, waveStep, lastTick, scatterStart;
    private final Vec3 poolAt;
    private final double floorY, swarmR, runSpeed, homeSpeed;
    private float pool, lastFlash;

    PopulationBombFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        AABB me = user != null && !user.isRemoved() ? drawnBox(user)
                : targetBox;
        // The floor is the lower bottom of the two boxes, so mice and the pool rest on the lower
        // of the two entities.
        this.floorY = Math.min(targetBox.minY, me.minY);
        // The pool sits at the user's feet.
        this.poolAt = new Vec3(me.getCenter().x, floorY + 0.03, me.getCenter().z);
        this.gatherEnd = Math.max(6, beat(GATHER_END));
        this.tideStart = Math.max(gatherEnd, beat(TIDE_START));
        this.waveStep = Math.max(2, beat(WAVE_STEP));
        // The last tick must come after all ten wave ticks. For duration 33, beat gives 7, 7, 2
        // and 22, so tideStart is 7, waveStep is 2 and lastTick becomes max(7+20, 22) = 27, with
        // scatterStart at max(31, 24) = 31.
        this.lastTick = Math.max(tideStart + waveStep * WAVES, beat(LAST_TICK));
        this.scatterStart = Math.max(lastTick + 4, beat(SCATTER_START));

        // Mouse size follows the target's height; run speed is set so the swarm reaches the target before the tide.
        float bodyR = (float) Math.max(0.18, targetBox.getYsize() * 0.12);
        double swarm = targetBox.getXsize() * 0.6 + 0.9;
        this.swarmR = swarm;
        // Horizontal gap from the pool to the edge of the swarm ring, never below 0.5; pool and
        // target point differ only by the pool's 0.03 lift.
        double cross = Math.max(0.5, poolAt.distanceTo(new Vec3(targetCenter.x, floorY, targetCenter.z)) - swarm);
        // Ticks available before the first wave's leap window opens at tideStart - LEAP_LEAD, less
        // one, never fewer than 6. With tideStart 14 this gives 14 - 2 - 1 = 11.
        int runWindow = Math.max(6, tideStart - LEAP_LEAD - 1);
        // Distance per tick needed to cross in that window, never below RUN_SPEED. A cross of 5.5
        // over 11 ticks gives 0.5.
        this.runSpeed = Math.max(RUN_SPEED, cross / runWindow);
        // Mice must cover the cross plus the ring radius between scatterStart and the end, less
        // two ticks. At duration 66 that is 66 - 48 - 2 = 16 ticks.
        this.homeSpeed = Math.max(HOME_SPEED, (cross + swarm) / Math.max(1, duration - scatterStart - LEAP_LEAD));

        for (int i = 0; i < MICE; i++) {
            Mouse m = new Mouse();
            m.pos = poolAt;
            m.prev = poolAt;
            m.vel = Vec3.ZERO;
            // Lanes are spread evenly at 2π/36 apart with up to 0.25 rad of jitter; the 36 here
            // matches MICE.
            m.lane = i * (Math.PI * 2 / 36) + rnd.nextDouble() * 0.25;
            // Ring radii fall between 0.82 and 1.27 times swarm, which keeps every ring inside
            // atTarget's 1.3 reach.
            m.ringR = swarm * (0.82 + rnd.nextDouble() * 0.45);
            m.stride = rnd.nextDouble() * Math.PI * 2;
            m.size = bodyR * (0.82f + rnd.nextFloat() * 0.4f);
            // Spawns are staggered across the gather phase. With gatherEnd 14, mouse 0 appears at
            // tick 1 and mouse 35 at 1 + (int)(13.6) = 14.
            m.born = 1 + (int) (gatherEnd * (i / (float) MICE));
            // The first 30 mice get wave i % 10, so wave w holds mice w, w+10 and w+20; the other
            // six get -1 and only join the finale.
            m.wave = i < WAVES * PER_WAVE ? (i % WAVES) : -1;
            m.face = rnd.nextDouble() * Math.PI * 2;
            mice.add(m);
        }
    }

    /**
     * Rescales a nominal tick to the actual duration, rounded and at least 1. At duration 33,
     * beat(3) = round(1.5) = 2.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS)); }
    /**
     * With lastTick at least tideStart + 10 * waveStep, wave 9 at tideStart + 9 * waveStep always
     * comes before the finale.
     */
    private int waveTick(int w) { return tideStart + w * waveStep; }

    private AABB body() {
        // Without a live user, a box one block wide is built around source, reaching 1 below it
        // and 0.5 above.
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /**
     * Recomputed on each call from body(), so the pool follows the user's current box; the radius
     * is never below 0.9.
     */
    private float poolRadius() { return (float) Math.max(0.9, body().getXsize() * 0.85); }

    @Override protected void onTick() {
        if (age == 1) {
            sound(poolAt, SoundEvents.GRAVEL_BREAK, 0.8f, 0.55f);
            sound(poolAt, SoundEvents.SILVERFISH_AMBIENT, 0.7f, 0.8f);
            sound(poolAt, SoundEvents.RABBIT_JUMP, 0.6f, 1.5f);
        }

        if (age <= gatherEnd) {
            // The pool grows by 1/gatherEnd per tick and is full by gatherEnd; from scatterStart
            // it shrinks at a rate that reaches zero at the end of the duration.
            pool = Math.min(1f, pool + 1f / gatherEnd);
            gatherSelf(0.7f);
            if (age % 3 == 0) sound(poolAt, SoundEvents.SILVERFISH_STEP, 0.42f, 1.2f + rnd.nextFloat() * 0.5f);
        } else if (age >= scatterStart) {
            pool = Math.max(0f, pool - 1f / Math.max(1, duration - scatterStart));
        }
        if (age == tideStart) {
            // Gather ends and the tide begins.
            thrustSelf(0f);
            sound(poolAt, SoundEvents.RABBIT_ATTACK, 0.8f, 1.4f);
            sound(targetCenter, SoundEvents.SILVERFISH_AMBIENT, 0.8f, 1.1f);
        }
        if (age > tideStart && age < lastTick) braceSelf(0.35f);

        for (int w = 0; w < WAVES; w++) {
            // The leap window for wave w runs from two ticks before its wave tick to three after.
            // A mouse of that wave still out of reach for the whole window never leaps for it.
            if (age >= waveTick(w) - LEAP_LEAD && age <= waveTick(w) + LEAP_TAIL) {
                for (Mouse m : mice) {
                    // leapt makes each wave mouse launch at most once, even though the window
                    // spans several ticks.
                    if (m.wave == w && !m.leapt && !m.home && !m.gone && atTarget(m)) {
                        launch(m, targetBox.getXsize() * 0.7);
                        m.leapt = true;
                    }
                }
            }
            // The hit fires on the wave tick whether or not any mouse of that wave launched.
            if (age == waveTick(w)) waveHits(w);
        }

        if (age >= lastTick - LEAP_LEAD && age <= lastTick + LEAP_TAIL) {
            for (Mouse m : mice) {
                // leapStart < 0 skips mice still in mid-leap; wave mice whose leap has finished
                // can launch again here.
                if (!m.finale && !m.home && !m.gone && m.leapStart < 0 && atTarget(m)) {
                    launch(m, targetBox.getXsize() * 0.9);
                    m.finale = true;
                }
            }
        }
        if (age == lastTick) {
            sound(impactPoint, SoundEvents.SILVERFISH_HURT, 1.0f, 1.55f);
            sound(impactPoint, SoundEvents.SILVERFISH_HURT, 0.9f, 1.9f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.85f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.45f, 1.7f);
            traumaNear(0.5f, 26.0);
            strikeTarget(0.9f, React.CRUMPLE);
            lastFlash = 1f;
            addMark(1.6f);
            for (int i = 0; i < 18; i++) {
                // Eighteen motes burst from the body in random directions around the aim, with a
                // small upward push.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(onTargetBody(), out.scale(0.14 + rnd.nextDouble() * 0.18).add(0, 0.08, 0),
                        14 + rnd.nextInt(8), 0.06f * scale, FLASH, EAR, 0.014f, 0.94f);
            }
            for (int i = 0; i < 8; i++) {
                puff(ground().add(jitter(0.8)), new Vec3(0, 0.05, 0).add(jitter(0.03)),
                        24 + rnd.nextInt(12), 0.34f, 0.05f, DUST, 0.3f);
            }
        }
        if (age == scatterStart) {
            // From here step aims every mouse at the pool with homeSpeed instead of its ring
            // point.
            for (Mouse m : mice) m.home = true;
            sound(poolAt, SoundEvents.SILVERFISH_STEP, 0.7f, 1.6f);
            sound(poolAt, SoundEvents.BAT_TAKEOFF, 0.5f, 1.4f);
        }

        // Mice step after the launches above, so a mouse launched this tick already takes its
        // first leap frame at k = 0.
        for (Mouse m : mice) step(m);
        Iterator<Mark> mk = marks.iterator();
        while (mk.hasNext()) if (age - mk.next().born >= MARK_LIFE) mk.remove();
        // The flash decays by 0.87 per tick; 0.87^26 is about 0.027, so it drops below render's
        // 0.03 cutoff about 26 ticks after lastTick.
        lastFlash *= 0.87f;
    }

    /** One wave landing: rising squeaks and hits, a hit mark, a few sparks and sometimes dust. */
    private void waveHits(int w) {
        // Pitch rises with each wave. At w = 9, rise is 1.495, giving 1.87 for the squeak and 2.02
        // for the hit, which is clamped to 2.
        float rise = 1f + w * 0.055f;
        sound(impactPoint, SoundEvents.RABBIT_HURT, 0.55f, Math.min(2f, 1.25f * rise));
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_WEAK, 0.45f, Math.min(2f, 1.35f * rise));
        strikeTarget(0.25f);
        addMark(0.55f + w * 0.03f);
        for (int i = 0; i < 4; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).normalize();
            mote(impactPoint.add(jitter(0.25)), out.scale(0.09 + rnd.nextDouble() * 0.08).add(0, 0.05, 0),
                    9 + rnd.nextInt(5), 0.045f * scale, FLASH, EAR, 0.01f, 0.93f);
        }
        // Dust appears only on waves 0, 3, 6 and 9.
        if (w % 3 == 0) puff(ground().add(jitter(0.5)), new Vec3(0, 0.04, 0), 18, 0.24f, 0.035f, DUST, 0.22f);
    }

    private void addMark(float power) {
        // Past twelve marks, the oldest is dropped first.
        if (marks.size() >= MAX_MARKS) marks.remove(0);
        Mark k = new Mark();
        Vec3 c = targetBox.getCenter();
        // The offset is stored as a fraction of the box size, with each divisor at least 0.3, so
        // render places the mark on the target's current box.
        k.rel = new Vec3((impactPoint.x - c.x) / Math.max(0.3, targetBox.getXsize()),
                (impactPoint.y - c.y) / Math.max(0.3, targetBox.getYsize()),
                (impactPoint.z - c.z) / Math.max(0.3, targetBox.getZsize()));
        k.born = age;
        k.power = power;
        marks.add(k);
    }

    private boolean atTarget(Mouse m) {
        double dx = m.pos.x - targetCenter.x, dz = m.pos.z - targetCenter.z;
        // Only horizontal distance counts, so a mouse at any bob height still qualifies.
        double reach = swarmR * 1.3;
        return dx * dx + dz * dz <= reach * reach;
    }

    private void launch(Mouse m, double overshoot) {
        m.leapFrom = m.pos;
        // The landing is beyond the impact point along dir by overshoot plus 0.4 to 1.1, pushed
        // 0.5 sideways in a random direction around the aim.
        Vec3 past = impactPoint.add(dir.scale(overshoot + 0.4 + rnd.nextDouble() * 0.7))
                .add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.5));
        // The mouse lands with its body resting on the floor, whatever the height of the computed
        // point.
        m.leapTo = new Vec3(past.x, floorY + m.size, past.z);
        m.leapStart = age;
        // A leap always lasts LEAP_LEAD + LEAP_TAIL = 5 ticks, whatever the distance.
        m.leapEnd = age + LEAP_LEAD + LEAP_TAIL;
        m.leapLift = (float) Math.max(0.5, targetBox.getYsize() * 0.45);
    }

    private void step(Mouse m) {
        // prev is saved before any move so render can interpolate; a mouse that is gone keeps prev
        // equal to pos.
        m.prev = m.pos;
        if (m.gone) return;
        if (age < m.born) { m.pos = poolAt; return; }
        if (age == m.born) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // A mouse spawns at a random angle, 0.55 of the pool radius out, lifted by its size.
            m.pos = poolAt.add(Math.cos(a) * poolRadius() * 0.55, m.size, Math.sin(a) * poolRadius() * 0.55);
            // Resetting prev stops the first frame from sliding out of the pool centre.
            m.prev = m.pos;
            m.face = a;
            puff(m.pos, new Vec3(0, 0.03, 0), 12, 0.16f, 0.02f, POOL, 0.35f);
        }
        // The body fades in over four ticks.
        m.shown = Math.min(1f, m.shown + 0.25f);
        m.stride += 0.85;

        if (m.leapStart >= 0 && age >= m.leapStart && age <= m.leapEnd) {
            // k goes 0, 0.2, 0.4 and so on up to 1 across the leap ticks.
            float k = (age - m.leapStart) / (float) Math.max(1, m.leapEnd - m.leapStart);
            Vec3 flat = m.leapFrom.lerp(m.leapTo, k);
            // The arc height is sin(πk) times leapLift, which peaks halfway; at k = 0.4 or 0.6 it
            // is already 0.95 of the lift.
            m.pos = flat.add(0, Math.sin(Math.PI * k) * m.leapLift, 0);
            Vec3 run = m.leapTo.subtract(m.leapFrom);
            if (run.horizontalDistanceSqr() > 1.0e-4) m.face = Math.atan2(run.z, run.x);
            // Clearing leapStart on the last leap tick returns the mouse to steering next tick and
            // makes it eligible for the finale check.
            if (age == m.leapEnd) m.leapStart = -1;
            return;
        }

        Vec3 want = m.home ? poolAt : swarmPoint(m);
        Vec3 to = want.subtract(m.pos);
        double flat = Math.sqrt(to.x * to.x + to.z * to.z);
        // A homing mouse counts as arrived within 0.3 horizontally, and then stays gone.
        if (m.home && flat < 0.3) {
            m.gone = true;
            puff(m.pos, new Vec3(0, 0.02, 0), 10, 0.14f, 0.02f, POOL, 0.3f);
            return;
        }
        double speed = m.home ? homeSpeed : runSpeed;
        Vec3 desired = flat < 1.0e-4 ? Vec3.ZERO : new Vec3(to.x / flat, 0, to.z / flat).scale(speed);
        // Velocity closes 30% of the gap to the desired velocity each tick. From rest it reaches 1
        // - 0.7^3 ≈ 0.66 of full speed after three ticks.
        m.vel = m.vel.add(desired.subtract(m.vel).scale(STEER));
        Vec3 next = m.pos.add(m.vel);
        double bob = Math.abs(Math.sin(m.stride)) * m.size * 0.55;
        // Height ignores velocity: the mouse is pinned to floor plus size, plus a bob of up to
        // 0.55 of its size.
        m.pos = new Vec3(next.x, floorY + m.size + bob, next.z);
        if (m.vel.horizontalDistanceSqr() > 1.0e-5) m.face = Math.atan2(m.vel.z, m.vel.x);
    }

    private Vec3 swarmPoint(Mouse m) {
        // The whole ring turns 0.055 rad per tick, so mice keep circling while they wait for their
        // wave.
        double a = m.lane + age * SWARM_SPIN;
        Vec3 c = new Vec3(targetCenter.x, floorY, targetCenter.z);
        return MoveFxDraw.onFlatRing(c, (float) m.ringR, a);
    }

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // pt is the fraction of the current tick from t, clamped to 0..1, used to blend prev into
        // pos.
        double pt = Math.max(0, Math.min(1, t - age));
        if (pool > 0.02f) {
            float r = poolRadius() * pool;
            FxGeometry.ring(buffer, cam, poolAt.x, poolAt.y + 0.02, poolAt.z, r, 0.16f, POOL_RIM,
                    0.45f * pool * fade, 22);
        }
        for (Mouse m : mice) {
            if (m.gone || age < m.born || m.shown <= 0.01f) continue;
            Vec3 at = m.prev.lerp(m.pos, pt);
            Vec3 fwd = new Vec3(Math.cos(m.face), 0, Math.sin(m.face));
            Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
            // s = -1 and s = 1 give the two eyes, mirrored across the heading.
            for (int s = -1; s <= 1; s += 2) {
                Vec3 eye = at.add(fwd.scale(m.size * 0.95))
                        .add(side.scale(m.size * 0.34 * s)).add(0, m.size * 0.22, 0);
                FxGeometry.spark(buffer, cam, camLeft, camUp, eye.x, eye.y, eye.z,
                        m.size * 0.16f, EYE, EAR, 0.85f * m.shown * fade);
            }
        }
        Vec3 c = targetBox.getCenter();
        for (Mark k : marks) {
            // Mark life is taken from t rather than age, so rings grow smoothly between ticks.
            float life = (t - k.born) / MARK_LIFE;
            if (life < 0 || life >= 1) continue;
            Vec3 at = c.add(k.rel.x * targetBox.getXsize(), k.rel.y * targetBox.getYsize(),
                    k.rel.z * targetBox.getZsize());
            // The radius grows from 0.22 to 1.12 times power, while alpha falls off as (1 -
            // life)².
            float r = (0.22f + 0.9f * life) * k.power;
            float a = (1 - life) * (1 - life) * 0.75f * fade;
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, r, 0.07f * k.power, FLASH, a, 16);
        }
        if (lastFlash > 0.03f) {
            Vec3 g = ground();
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z,
                    (float) (targetBox.getXsize() * 0.6 + 2.6 * (1 - lastFlash)), 0.34f, FLASH,
                    0.45f * lastFlash * fade, 26);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                    (float) targetBox.getXsize() * (0.5f + 1.1f * (1 - lastFlash)), 0.14f, EAR,
                    0.55f * lastFlash * fade, 20);
        }
    }

    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double pt = Math.max(0, Math.min(1, t - age));
        if (pool > 0.02f) {
            float r = poolRadius() * pool;
            // The dark disc fills the same radius as the rim ring drawn in renderCore, and fades
            // with pool.
            FxGeometry.disc(fog, cam, new Vec3(poolAt.x, poolAt.y, poolAt.z), UP, r, 20,
                    POOL, POOL_RIM, 0.92f * pool * fade, 0.25f * pool * fade);
        }
        for (Mouse m : mice) {
            if (m.gone || age < m.born || m.shown <= 0.01f) continue;
            Vec3 at = m.prev.lerp(m.pos, pt);
            mouse(fog, cam, at, m, 0.95f * m.shown * fade, t);
        }
    }

    /**
     * Build one mouse in 3D: a round body, a tapered muzzle, two ear discs and a
     * thin tail swaying behind — all oriented along the mouse's horizontal heading.
     */
    private void mouse(VertexConsumer fog, Vec3 cam, Vec3 at, Mouse m, float alpha, float t) {
        float r = m.size;
        Vec3 fwd = new Vec3(Math.cos(m.face), 0, Math.sin(m.face));
        // side is the heading turned a quarter turn in the horizontal plane; the ears and the tail
        // sway use it.
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);

        // Body — a full sphere band from pole to pole.
        FxGeometry.sphereBand(fog, cam, at, UP, r, -POLE, POLE,
                BODY_RINGS, BODY_SIDES, FUR_DARK, FUR, alpha, alpha);

        // Muzzle + nose — a short tapered shaft jutting forward.
        FxGeometry.cylinder(fog, cam, at.add(fwd.scale(r * 0.55)), at.add(fwd.scale(r * 1.6)),
                r * 0.55f, r * 0.13f, SNOUT_SIDES, FUR, FUR_DARK, alpha, alpha);

        // Two ear discs on top of the head, one on each side.
        Vec3 earUp = at.add(fwd.scale(r * 0.30)).add(0, r * 0.72, 0);
        // The ears use side as their normal, so each disc faces out sideways from the head.
        FxGeometry.disc(fog, cam, earUp.add(side.scale(r * 0.66)), side, r * 0.56f,
                EAR_SIDES, EAR, EAR_RIM, alpha, alpha * 0.8f);
        FxGeometry.disc(fog, cam, earUp.subtract(side.scale(r * 0.66)), side, r * 0.56f,
                EAR_SIDES, EAR, EAR_RIM, alpha, alpha * 0.8f);

        // Thin tail curling behind, swaying with the stride.
        double swing = Math.sin(m.stride * 0.5 + t * 0.2) * r * 0.9;
        Vec3 tailRoot = at.subtract(fwd.scale(r * 0.85));
        Vec3 tailTip = at.subtract(fwd.scale(r * 2.3)).add(side.scale(swing)).add(0, r * 0.35, 0);
        FxGeometry.cylinder(fog, cam, tailRoot, tailTip, r * 0.17f, r * 0.05f,
                TAIL_SIDES, FUR_DARK, FUR_DARK, alpha, alpha * 0.55f);
    }
}
