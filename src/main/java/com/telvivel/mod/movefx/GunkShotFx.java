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

/**
 * Gunk shot: a dark ball of gunk gathers at the maw, is torn free and flies
 * to the target trailing a helix ribbon and dripping globs, then bursts into
 * a ring of globs and bouncing junk, a down-range wall of muck and rising
 * vapour while the target is left dripping filth.
 *
 * Globs and junk are simulated here (gravity, drag, landing, bounce, sink)
 * and every shape is drawn by hand through {@link FxGeometry}; motes and
 * puffs from the base class only add loose particles.
 */
final class GunkShotFx extends AbstractMoveFx {

    // ---- palette ---------------------------------------------------------
    private static final int OLIVE = 0xFF7A5A18;       // wet gland highlights
    private static final int OLIVE_DARK = 0xFF3A3512;  // gland tar shade
    private static final int MUCK = 0xFF1B1408;        // ooze / liquid shadow
    private static final int RUST = 0xFF54331A;        // junk and shards
    private static final int TOXIC = 0xFF6FF0A0;       // belch-gas
    private static final int PALE_GREEN = 0xFFBFFFD8;  // gas pockets

    // ---- timeline (ticks) ------------------------------------------------
    private static final int LOAD_END = 14;        // gather: the ball swells at the maw
    private static final int SHOT_TICK = 14;
    private static final int FLIGHT_TICKS = 6;     // maw -> impact point
    private static final int SPLAT_TICK = 20;      // burst at the target
    private static final int SPLAT_END = 30;       // squelching ends, the filth phase begins
    private static final int FILTH_END = 54;       // dripping and fuming stop

    private static final int LOBES = 2;            // two sphere lobes make up the ball
    private static final int STUCK_JUNK = 7;       // shards sticking out of the ball
    private static final int FLIES = 5;            // flies orbiting the loading ball
    private static final int HELIX_POINTS = 30;    //helix polyline sampling -- denser = smoother ribbon
    private static final int HELIX_TURNS = 3;      // coils over the trail run
    private static final int MAX_GLOBS = 26;       // live glob cap
    private static final int MAX_JUNK = 14;
    private static final int GLOB_SLICK_TICKS = 24;
    private static final int JUNK_LIFE = 24;
    private static final int JUNK_SINK = 10;       // settled junk descends over this
    private static final int SPLAT_GROW = 6;       // blast cone reaches full size in 6 ticks
    private static final int CURTAIN_PANELS = 7;
    private static final int BLAST_JUNK = 8;       // junk thrown down-range by the burst
    private static final double BLAST_CONE = Math.toRadians(40);
    private static final int VAPOUR_LINES = 5;
    private static final int SPATTER_ROPES = 7;

    private static final int SPATTER_SEGS = 3;
    private static final float BALL_RADIUS = 0.48F; //ball size at full load
    private static final float GLOB_GRAVITY = 0.034F; // per-tick^2, airborne globs only
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ---- gunk state ------------------------------------------------------

    /** One flying blob of gunk. Airborne it falls with gravity and drag;
     * once it reaches the ground it is LANDED and from then on only its
     * age matters. */
    private static final class Glob {
        Vec3 pos, prev, vel;
        float radius;
        boolean landed;
        int landedAt;
    }

    /** A lump of junk thrown out by the burst. Bounces once off the ground,
     * settles, then sinks until it is gone. */
    private static final class Junk {
        Vec3 pos, prev, vel;
        float size;
        long seed;
        double yaw, spin;
        int age;
        int restedAt;
        boolean bounced, resting;
    }

    private final List<Glob> globs = new ArrayList<>();
    private final List<Junk> junk = new ArrayList<>();
    private final Vec3[] lobeAxis = new Vec3[LOBES];
    private final Vec3[] stuckAxis = new Vec3[STUCK_JUNK];
    private final double[] stuckLen = new double[STUCK_JUNK];
    /**
     * Re-read from targetBox at the start of every tick, so globs and junk land on wherever the
     * target's feet are now, not where they were at spawn.
     */
    private double groundY = targetBox.minY;

    /** Current centre of the gunk ball. */
    private Vec3 ball; //pre-tick fallback is source
    private Vec3 launch; //maw position frozen at the tear -- the flight starts here

    /** Ground point under the impact, captured once at SPLAT_TICK. */
    private Vec3 splatAt;

    /** Snapshot splat direction -- the burst sprays THIS way, captured
     * ONCE at SPLAT_TICK (never re-derived: the camera must not decide the effect). */
    private Vec3 splatDir;

    /** Set on the tear tick: fires the launch sounds and motes once. */
    private boolean fired;
    /** Set on the splat tick: fires the impact, globs and junk once. */
    private boolean burst;
    /** Decaying 0..1 pulse that fades the muzzle and impact rings. */
    private float flash;

    GunkShotFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        ball = source; //spawn fallback only -- the load phase overwrites this every tick
        // Fixed seed: the lobe axes and stuck shards have the same layout on every cast, so the
        // ball always looks the same while per-tick jitter still comes from rnd.
        Random seeded = new Random(90211);
        for (int i = 0; i < LOBES; i++) {
            double a = Math.PI * i + seeded.nextDouble() * 0.5;
            lobeAxis[i] = new Vec3(Math.cos(a), seeded.nextDouble() - 0.5, Math.sin(a)).normalize();
        }
        for (int i = 0; i < STUCK_JUNK; i++) {
            // Shards are spread evenly around the ball, 2π/7 apart, each nudged by up to 0.4 rad.
            // Latitude stays within ±0.7 rad so no shard points straight up or down.
            double a = (Math.PI * 2 / STUCK_JUNK) * i + seeded.nextDouble() * 0.4;
            double lat = seeded.nextDouble() * 1.4 - 0.7;
            double co = Math.cos(lat);
            stuckAxis[i] = new Vec3(Math.cos(a) * co, Math.sin(lat), Math.sin(a) * co).normalize();
            stuckLen[i] = 0.5 + seeded.nextDouble() * 0.6;
        }
    }

    //where the ball forms: a little ahead of and below the source, through the orb anchor
    private Vec3 maw() {
        return orbAnchor(source.add(dir.scale(0.55 * scale)).subtract(0, 0.12 * scale, 0));
    }

    //width of the target's frame -- the spatter reach, debris throw and blast all key on it
    private double bodyW() {
        // Floored at 0.9 so small or zero-size targets still get a readable splash. A target of
        // size 3 gives 1.8.
        return Math.max(0.9, targetBox.getSize() * 0.6);
    }

    /**
     * Ball radius by phase: during the load it swells from 0.4 to full
     * size, after that it stays at full size.
     */
    private float ballRadius(float t) {
        // At t=7 grow is 0.4 + 0.6*0.5 = 0.7, so at scale 1 the radius is 0.48*0.7 ≈ 0.34. This
        // uses the literal 0.48, not BALL_RADIUS, so editing that constant changes nothing here.
        float grow = t < LOAD_END ? 0.4F + 0.6F * (t / LOAD_END) : 1.0F; //bloom 0.4->1.0 during the load
        return BALL_RADIUS * scale * grow;
    }

    /** Ball position for a tick: during flight a linear lerp from `launch` to `impactPoint`
     * that arrives in FLIGHT_TICKS. */
    private Vec3 ballAt(float t) {
        // A null launch means the tear tick has not run yet. Returning the stored ball keeps
        // render-side callers from failing on launch before the flight starts.
        if (t < LOAD_END || launch == null) {
            return ball; //load: ball stays at the maw
        }
        // The progress clamps at 1, so after FLIGHT_TICKS the ball sits on impactPoint. For
        // example, t=17 gives (17-14)/6 = 0.5, the halfway point.
        float p = Math.min(1.0F, (t - LOAD_END) / FLIGHT_TICKS);
        // impactPoint is read live each call, so the ball homes on a target that moves during the
        // flight.
        return launch.add(impactPoint.subtract(launch).scale(p)); //maw -> live hit point
    }

    //one ball lobe: offset along its seeded axis with a slow wobble
    private Vec3 lobeAt(int i, Vec3 center, float radius, float t) {
        double wob = 0.28 + 0.15 * Math.sin(t * 0.6 + i * 1.9);
        return center.add(lobeAxis[i].scale(radius * wob));
    }

    /** Appends a flying glob (caps the live set, recycling a landed puddle
     * before it would evict a moving blob). */
    private void addGlob(Vec3 at, Vec3 vel, float radius) {
        // At the cap, the first landed puddle is evicted. Only when every glob is still airborne
        // does the oldest flying one go (index 0), so the list never grows past MAX_GLOBS.
        if (globs.size() >= MAX_GLOBS) {
            int drop = -1;
            for (int i = 0; i < globs.size(); i++) {
                if (globs.get(i).landed) {
                    drop = i;
                    break;
                }
            }
            globs.remove(drop < 0 ? 0 : drop);
        }
        Glob g = new Glob();
        g.pos = at;
        g.prev = at;
        g.vel = vel;
        g.radius = radius;
        globs.add(g);
    }

    @Override
    protected void onTick() {
        // This decays by 14% per tick: 1.0 becomes about 0.22 after 10 ticks and falls under the
        // 0.03 render cutoff after 24 ticks.
        flash *= 0.86F; //PUNCHY impact kick, quick fall
        // The ground is re-sampled before any glob or junk is advanced, so this tick's landing
        // test uses the current floor.
        groundY = targetBox.minY;

        // The load, flight and splat branches each return early. Each one must advance globs and
        // junk itself, or the simulation stalls during that phase.
        if (age < LOAD_END) {
            gatherSelf(0.95F); //long anticipation
            ball = maw();

            if (age == 1) {
                sound(source, SoundEvents.PLAYER_BURP, 0.6F, 0.5F); //the hawk-up
                sound(source, SoundEvents.SLIME_SQUISH, 0.85F, 0.4F); //gunk welling up
                sound(source, SoundEvents.BREWING_STAND_BREW, 0.6F, 0.6F); //innards churning
            }

            if (age % 3 == 0) { //dribble off the bottom of the ball
                sound(ball, SoundEvents.HONEY_BLOCK_SLIDE, 0.55F, 0.4F + rnd.nextFloat() * 0.2F);
                addGlob(ball.subtract(0, ballRadius(age) * 0.85, 0).add(jitter(0.1)),
                        new Vec3(0, -0.02, 0), 0.08F * scale);
            }
            if (age % 4 == 0) {
                puff(ball.add(jitter(0.28)), new Vec3(0, 0.025, 0).add(jitter(0.015)),
                        18 + rnd.nextInt(8), 0.24F, 0.028F, MUCK, 0.24F);
            }

            for (int i = 0; i < 2; i++) { //gas motes drifting off the ball
                Vec3 n = jitter(1.0).normalize();
                mote(ball.add(n.scale(ballRadius(age) * 1.2)), n.scale(0.03), 9, 0.04F * scale,
                        TOXIC, PALE_GREEN, 0, 0.95F);
            }
            advanceGlobs();
            advanceJunk();
            return;
        }

        if (age < SPLAT_TICK) {
            // This branch runs on every flight tick, but the fired flag limits the launch sounds,
            // recoil and tear ring to the first of them.
            if (!fired) {
                fired = true;
                // The maw is frozen here. If it kept being recomputed from source, the trail and
                // the flight lerp would follow the caster's movement.
                launch = maw(); //the flight starts from here
                thrustSelf(0.0F);
                recoilSelf(0.8F, 2.0F); //the heave RIPS itself down
                flash = 1.0F;

                sound(launch, SoundEvents.SHULKER_SHOOT, 1.0F, 0.55F);
                sound(launch, SoundEvents.SLIME_ATTACK, 0.9F, 0.45F);
                sound(launch, SoundEvents.GENERIC_EXPLODE.value(), 0.45F, 1.6F);
                traumaNear(0.18F, 22.0); //ball rips free -- taut thunk, not a hit
                for (int i = 0; i < 12; i++) { //tear ring around the maw
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                    mote(launch.add(out.scale(0.3 * scale)), out.scale(0.12 + rnd.nextDouble() * 0.1).add(dir.scale(0.08)),
                            10 + rnd.nextInt(6), 0.055F * scale, TOXIC, PALE_GREEN, 0.004F, 0.94F);
                }
            }
            ball = ballAt(age); //the ball is the leading edge of the shot
            if (age % 2 == 0) { //engine hiss, not a tick
                sound(ball, SoundEvents.ELYTRA_FLYING, 0.5F, 0.6F);
                addGlob(ball.subtract(dir.scale(0.3)).add(jitter(0.18)),
                        dir.scale(-0.05).add(jitter(0.03)), 0.07F * scale);
            }
            for (int i = 0; i < 2; i++) { //curling exhaust chasing the ball
                puff(ball.subtract(dir.scale(0.4 + rnd.nextDouble() * 0.5)).add(jitter(0.2)),
                        dir.scale(-0.05).add(jitter(0.02)), 16 + rnd.nextInt(8), 0.26F, 0.035F, MUCK, 0.26F);
            }
            advanceGlobs();
            advanceJunk();
            return;
        }

        // From SPLAT_TICK onward every tick passes through here. The burst flag makes the impact,
        // globs and junk spawn exactly once.
        if (!burst) {
            burst = true;
            flash = 1.0F;
            ball = impactPoint; //the ball lands at the hit point
            //frozen snapshot of the ground under the impact
            splatAt = new Vec3(ground().x, groundY + 0.04, ground().z);
            Vec3 flat = new Vec3(dir.x, 0, dir.z);
            // For a shot fired straight up or down the horizontal direction is near zero. It falls
            // back to +X instead of normalizing a zero vector.
            splatDir = flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();

            strikeTarget(1.6F, AbstractMoveFx.React.CRUMPLE);
            traumaNear(0.8F, 32.0);

            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.45F);
            sound(impactPoint, SoundEvents.SLIME_BLOCK_BREAK, 1.0F, 0.5F);
            sound(impactPoint, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.9F, 0.4F);
            sound(impactPoint, SoundEvents.GRAVEL_BREAK, 1.0F, 0.55F);

            //ring of big globs thrown up and out from around the target's shoulders
            for (int i = 0; i < 20; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                addGlob(impactPoint.add(out.scale(bodyW() * 0.35)).add(0, bodyW() * 0.30, 0),
                        out.scale(0.16 + rnd.nextDouble() * 0.26).add(0, 0.20 + rnd.nextDouble() * 0.20, 0),
                        (float) (0.14 + rnd.nextDouble() * 0.20) * scale);
            }
            // Unlike globs, the junk list has no cap. MAX_JUNK is not consulted, and the count
            // here is a literal 14.
            for (int i = 0; i < 14; i++) { //junk flung wide in every direction to bounce around
                Junk j = new Junk();
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                j.pos = impactPoint.add(out.scale(bodyW() * 0.30)).add(0, bodyW() * 0.25, 0);
                j.prev = j.pos;
                j.vel = out.scale(0.24 + rnd.nextDouble() * 0.34).add(0, 0.18 + rnd.nextDouble() * 0.20, 0);
                j.size = (float) (0.10 + rnd.nextDouble() * 0.09) * scale;
                j.seed = rnd.nextLong();
                j.yaw = rnd.nextDouble() * Math.PI * 2;
                j.spin = (rnd.nextDouble() - 0.5) * 0.5;
                junk.add(j);
            }
            //a faster fan of junk forced down-range within BLAST_CONE around splatDir
            for (int i = 0; i < BLAST_JUNK; i++) {
                Junk j = new Junk();
                // The spread is ±BLAST_CONE/2, that is ±20° around splatDir. It is applied by a 2D
                // rotation in the XZ plane.
                double a = (rnd.nextDouble() - 0.5) * BLAST_CONE;
                double c = Math.cos(a), s = Math.sin(a);
                Vec3 out = new Vec3(splatDir.x * c - splatDir.z * s, 0, splatDir.x * s + splatDir.z * c);
                j.pos = impactPoint.add(out.scale(bodyW() * 0.20)).add(0, bodyW() * 0.20, 0);
                j.prev = j.pos;
                j.vel = out.scale(0.46 + rnd.nextDouble() * 0.30).add(0, 0.10 + rnd.nextDouble() * 0.12, 0);
                j.size = (float) (0.11 + rnd.nextDouble() * 0.10) * scale;
                j.seed = rnd.nextLong();
                j.yaw = rnd.nextDouble() * Math.PI * 2;
                j.spin = (rnd.nextDouble() - 0.5) * 0.6;
                junk.add(j);
            }
            for (int i = 0; i < 30; i++) { //gas motes bursting off the target's body
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(onTargetBody(), out.scale(0.24 + rnd.nextDouble() * 0.3).add(0, 0.1, 0),
                        16 + rnd.nextInt(10), 0.07F * scale, rnd.nextInt(3) == 0 ? TOXIC : PALE_GREEN, OLIVE, 0.018F, 0.95F);
            }

            for (int i = 0; i < 12; i++) { //low muck cloud over the splat
                puff(new Vec3(splatAt.x, groundY + 0.25, splatAt.z).add(jitter(bodyW())),
                        jitter(0.05).add(0, 0.035, 0), 30 + rnd.nextInt(14), 0.45F, 0.055F, MUCK, 0.32F);
            }
        }

        // A squelch every even tick from tick 20 to 28 gives five sounds in all.
        if (age < SPLAT_END && age % 2 == 0) { //long settling squelch, not a tick
            sound(splatAt, SoundEvents.SLIME_SQUISH, 0.6F, 0.5F + rnd.nextFloat() * 0.3F);
        }

        if (age >= SPLAT_END && age < FILTH_END) {
            if (age == SPLAT_END) {
                sound(targetCenter, SoundEvents.HONEY_BLOCK_SLIDE, 0.7F, 0.42F);
                sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.5F, 1.4F);
            }

            // Every 5 ticks during ticks 30 to 53 this adds one glob on the body and one near the
            // feet. The body drip starts between 25% and 85% of the target's height.
            if (age % 5 == 0) { //filth dripping off the body, plus a drip near the feet
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                addGlob(new Vec3(targetCenter.x + out.x * bodyW() * 0.62,
                        targetBox.minY + (0.25 + rnd.nextDouble() * 0.6) * targetBox.getYsize(),
                        targetCenter.z + out.z * bodyW() * 0.62),
                        out.scale(0.01).add(0, -0.04, 0), (float) (0.06 + rnd.nextDouble() * 0.04) * scale);
                double b = rnd.nextDouble() * Math.PI * 2;
                Vec3 under = new Vec3(Math.cos(b), 0, Math.sin(b));
                addGlob(new Vec3(targetCenter.x + under.x * bodyW() * 0.45, targetBox.minY + 0.1,
                        targetCenter.z + under.z * bodyW() * 0.45),
                        under.scale(0.01).add(0, -0.05, 0), (float) (0.09 + rnd.nextDouble() * 0.05) * scale);
                sound(ground(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.45F, 0.5F + rnd.nextFloat() * 0.3F);
            }
            if (age % 4 == 0) {
                puff(new Vec3(ground().x, groundY + 0.20, ground().z).add(jitter(bodyW() * 1.3)),
                        new Vec3(0, 0.025, 0).add(jitter(0.015)), 28 + rnd.nextInt(12), 0.36F, 0.04F, MUCK, 0.22F);
            }
            if (age % 7 == 0) {
                sound(ground(), SoundEvents.FIRE_EXTINGUISH, 0.35F, 1.5F + rnd.nextFloat() * 0.3F);
                mote(ground().add(jitter(bodyW())).add(0, 0.30, 0), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                        18, 0.045F * scale, TOXIC, PALE_GREEN, -0.003F, 0.96F);
            }
        }

        advanceGlobs();
        advanceJunk();
    }

    /** Airborne globs fall with gravity and drag until they reach the
     * ground; landed globs are judged by age alone and linger a while
     * before dropping off the list. */
    private void advanceGlobs() {
        Iterator<Glob> it = globs.iterator();
        while (it.hasNext()) {
            Glob g = it.next();
            g.prev = g.pos;
            if (!g.landed) {
                g.vel = g.vel.add(0, -GLOB_GRAVITY, 0).scale(0.985);
                g.pos = g.pos.add(g.vel);
                // A glob counts as landed within 0.06 of the ground, then is snapped to 0.05 above
                // it so the puddle disc sits just over the surface. prev is reset too, so the
                // landed glob does not streak.
                if (g.pos.y <= groundY + 0.06) {
                    g.landed = true;
                    g.landedAt = age;
                    g.pos = new Vec3(g.pos.x, groundY + 0.05, g.pos.z);
                    g.prev = g.pos;
                    if (rnd.nextInt(3) == 0) {
                        sound(g.pos, SoundEvents.SLIME_SQUISH, 0.40F, 0.9F + rnd.nextFloat() * 0.4F);
                    }
                    mote(g.pos, jitter(0.07).add(0, 0.04, 0), 8, 0.035F * scale,
                            TOXIC, OLIVE, 0.005F, 0.94F);
                }
                continue;
            }
            // Landed globs are judged by age alone and are no longer moved. A puddle is removed
            // GLOB_SLICK_TICKS (24) ticks after it touched down.
            if (age - g.landedAt >= GLOB_SLICK_TICKS) {
                it.remove(); //the slick has dried up
            }
        }
    }

    /**
     * Junk falls with gravity and drag, bounces once when it hits the
     * ground, comes to rest on the second touch and is dropped after
     * JUNK_LIFE ticks.
     */
    private void advanceJunk() {
        Iterator<Junk> it = junk.iterator();
        while (it.hasNext()) {
            Junk j = it.next();
            j.prev = j.pos;
            if (!j.resting) {
                // Junk uses a fixed gravity of 0.05, heavier than GLOB_GRAVITY, with the same
                // 0.985 drag.
                j.vel = j.vel.add(0, -0.05, 0).scale(0.985);
                j.pos = j.pos.add(j.vel);
                j.yaw += j.spin;
                // The centre is kept one size above the ground so the boulder rests on its surface
                // instead of clipping through.
                if (j.pos.y <= groundY + j.size) {
                    j.pos = new Vec3(j.pos.x, groundY + j.size, j.pos.z);
                    if (!j.bounced) {
                        j.bounced = true;
                        // The first touch keeps 55% of the horizontal speed and turns 42% of the
                        // fall speed into an upward bounce. The second touch stops the junk for
                        // good.
                        j.vel = new Vec3(j.vel.x * 0.55, Math.abs(j.vel.y) * 0.42, j.vel.z * 0.55);
                        j.spin *= 0.6;
                        sound(j.pos, SoundEvents.GRAVEL_BREAK, 0.35F, 1.0F + rnd.nextFloat() * 0.5F);
                    } else {
                        j.resting = true;
                        j.restedAt = j.age;
                        j.vel = Vec3.ZERO;
                        j.spin = 0;
                    }
                }
            }
            // Age counts every tick, resting or not. Junk is always removed at JUNK_LIFE whether
            // or not it has finished sinking.
            if (++j.age >= JUNK_LIFE) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderFlies(buffer, cam, camLeft, camUp, t);
        renderMuzzle(buffer, cam, camLeft, camUp, t);
        renderTrail(buffer, cam, camLeft, camUp, t);
        renderShock(buffer, cam, camLeft, camUp, t);
        renderVapour(buffer, cam, camLeft, camUp, t);
    }

    /** Gas muzzle disc and ring at the maw after the tear, faded by `flash`. */
    private void renderMuzzle(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The muzzle only shows between the tear and the burst. Once flash falls to 0.03 or below
        // the disc and ring are skipped entirely.
        if (!fired || burst || launch == null || flash <= 0.03F) {
            return;
        }
        // grow rises from 0 to 1 as flash decays, so the disc moves forward along dir and widens
        // while it fades.
        float grow = 1.0F - flash;
        Vec3 at = launch.add(dir.scale(0.3 * scale + grow * 1.1 * scale));
        FxGeometry.disc(buffer, cam, at, dir, (0.35F + grow * 1.5F) * scale, 20,
                MUCK, TOXIC, 0, 0.5F * flash * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, (0.3F + grow * 1.4F) * scale,
                0.14F * scale, PALE_GREEN, 0.55F * flash * fade, 22);
    }

    /** Two gas bands around the live ball, plus orbiting flies while it is still loading. */
    private void renderFlies(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (burst) {
            return;
        }
        Vec3 at = ballAt(t); //orbit the LIVE ball
        float r = ballRadius(t);
        FxGeometry.sphereBand(buffer, cam, at, UP, r * 1.3F, -0.3F, 0.1F, 1, 10,
                TOXIC, PALE_GREEN, 0.42F * fade, 0.16F * fade);
        FxGeometry.sphereBand(buffer, cam, at, aroundAim(0), r * 1.22F, 0.4F, 0.8F, 1, 10,
                PALE_GREEN, TOXIC, 0.3F * fade, 0.12F * fade);
        if (fired) {
            return; //the flies only circle the ball before it is shot
        }
        for (int i = 0; i < FLIES; i++) {
            double a0 = t * 0.34 + i * (Math.PI * 2 / FLIES);
            double bob = Math.sin(t * 0.5 + i * 2.1) * r * 0.6;
            Vec3 fly = at.add(Math.cos(a0) * r * 1.9, bob, Math.sin(a0) * r * 1.9);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, fly.x, fly.y, fly.z,
                    0.09F * scale, 0.02F * scale, 4, TOXIC, PALE_GREEN, 0.6F * fade, t * 0.4F);
        }
    }

    /** Helix ribbon trailing the ball back toward the maw during flight. */
    private void renderTrail(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!fired || burst || launch == null) { //only while the ball is in flight
            return;
        }
        Vec3 head = ballAt(t);
        Vec3 back = dir.scale(-1); //back toward the caster
        // Capped at 9 blocks times scale so a long shot does not stretch the ribbon.
        double run = Math.min(head.distanceTo(launch), 9.0 * scale); //only the distance actually flown
        if (run < 0.4) {
            return;
            //nothing thrown yet
        }
        Vec3 up = aroundAim(Math.PI / 2);
        Vec3 side = aroundAim(0);
        Vec3[] pts = new Vec3[HELIX_POINTS];

        for (int i = 0; i < HELIX_POINTS; i++) {
            // u runs from 0 at the ball to 1 at the far tail. The coil radius widens from 0.3 to
            // 1.3 times the base along it, so the helix flares behind the ball.
            double u = i / (double) (HELIX_POINTS - 1);
            // Adding t*0.4 to the phase makes the coils travel along the ribbon over time.
            double a = u * Math.PI * 2 * HELIX_TURNS + t * 0.4;
            double r = 0.34 * scale * (0.3 + u);
            pts[i] = head.add(back.scale(run * u)).add(side.scale(Math.cos(a) * r)).add(up.scale(Math.sin(a) * r));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.16F * scale, 0.03F * scale, TOXIC, OLIVE, 0.45F * fade, 0F);
    }

    /** Ground shockwave ring, camera ring, spatter ropes and an impact star after the burst tick. */
    private void renderShock(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!burst || flash <= 0.03F || splatAt == null) {
            return;
            // nothing on the ground before the burst lands
        }
        //shockwave from the SNAPSHOT impact spot
        FxGeometry.ring(buffer, cam, splatAt.x, splatAt.y + 0.07, splatAt.z,
                (float) (bodyW() * (1.0 + (1 - flash) * 3.8)), 0.5F * scale, TOXIC, 0.55F * flash * fade, 30);
        //a second, camera-facing ring around the impact point
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                (float) (bodyW() * (0.8 + (1 - flash) * 2.2)), 0.24F * scale, PALE_GREEN, 0.5F * flash * fade, 26);
        spatter(buffer, cam, flash);
        //impact star at the body
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                0.26F * flash, 0.08F * flash, 5, TOXIC, PALE_GREEN, 0.28F * flash * fade, t * 0.2F);
    }

    //tapering, sagging ropes of gunk radiating from the impact point; they reach
    //further and fade as `f` decays
    private void spatter(VertexConsumer buffer, Vec3 cam, float f) {
        float a = f * fade;
        float w = (float) (bodyW() * 0.11);
        // As f decays from 1 to 0 the reach grows from 0.6 to 2.8 body widths.
        double reach = bodyW() * (0.6 + 2.2 * (1 - f));
        for (int i = 0; i < SPATTER_ROPES; i++) {
            //lean the ropes into the splat direction so you can SEE which way
            //the shot came from, but still fan them out around the aim
            Vec3 out = splatDir.scale(0.85).add(aroundAim(i * (Math.PI * 2 / SPATTER_ROPES) + 0.35)).normalize();
            Vec3 prev = impactPoint;
            float pw = w;
            for (int s = 1; s <= SPATTER_SEGS; s++) {
                double u = s / (double) SPATTER_SEGS;
                // The drop grows with u², so each rope sags more toward its tip: 0.45 of the reach
                // at the end.
                Vec3 next = impactPoint.add(out.scale(reach * u)).subtract(0, reach * u * u * 0.45, 0);
                float nw = w * (float) (1 - u);
                FxGeometry.cylinder(buffer, cam, prev, next, pw, nw, 5,
                        TOXIC, PALE_GREEN, 0.75F * a * (float) (1 - u * 0.4), 0.3F * a);
                prev = next;
                pw = nw;
            }
        }
    }

    /** Rising, twisting vapour tendrils in a ring around the splat during the filth phase. */
    private void renderVapour(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!burst || splatAt == null || t < SPLAT_END) {
            return;
            // vapour only rises once the splat has settled
        }
        // k is 1 until t=42, then falls linearly to 0 at t=52, two ticks before FILTH_END.
        float k = Math.max(0.0F, Math.min(1.0F, (FILTH_END - 2 - t) / 10.0F)); // fades out over the last ticks of the filth phase
        if (k <= 0.03F) {
            return;
        }
        for (int i = 0; i < VAPOUR_LINES; i++) {
            double a = i * (Math.PI * 2 / VAPOUR_LINES) + t * 0.02; //slow drift of the whole ring, not a spin
            Vec3 root = splatAt.add(Math.cos(a) * bodyW() * 0.8, 0.05, Math.sin(a) * bodyW() * 0.8);
            FxGeometry.tendril(buffer, cam, camLeft, camUp, root.x, root.y, root.z,
                    (float) (bodyW() * 1.3), 0.16F * scale, (float) (t * 0.16 + i * 1.9), 0.05F * scale,
                    TOXIC, PALE_GREEN, 0.30F * k * fade, 5);
        }
    }

    /**
     * Dark pass: until the burst the ball itself (two wobbling lobes, a
     * tapering tail behind it and shards sticking out), then globs, junk and
     * the blast.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!burst) {
            Vec3 at = ballAt(t);
            float r = ballRadius(t);

            for (int i = 0; i < LOBES; i++) { //squashing lobes form the ball's body
                Vec3 lobe = lobeAt(i, at, r, t);
                float squash = 1.0F + 0.1F * (float) Math.sin(t * 0.55 + i * 1.6);
                FxGeometry.sphereBand(fog, cam, lobe, UP, r * 0.92F * squash,
                        -1.5707964F, 1.5707964F, 3, 9, MUCK, OLIVE_DARK, 0.94F * fade, 0.88F * fade);
            }

            //tapering tail behind the ball, capped with a small sphere
            Vec3 head = at.subtract(dir.scale(r * 1.9));
            FxGeometry.cylinder(fog, cam, at.subtract(dir.scale(r * 0.2)), head, r * 0.78F, r * 0.16F, 9, MUCK, OLIVE_DARK, 0.94F * fade, 0.82F * fade);
            FxGeometry.sphereBand(fog, cam, head, UP, r * 0.22F, -1.5707964F, 1.5707964F, 2, 8, OLIVE_DARK, MUCK, 0.9F * fade, 0.82F * fade);

            for (int i = 0; i < STUCK_JUNK; i++) { //shards of junk sticking out of the ball
                Vec3 base = at.add(stuckAxis[i].scale(r * 0.55));
                Vec3 tip = at.add(stuckAxis[i].scale(r * (0.9 + stuckLen[i] * 0.8)));
                FxGeometry.shard(fog, cam, base, tip, r * 0.16F, RUST, OLIVE_DARK, 0.92F * fade);
            }
        }

        renderGlobs(fog, cam, t);
        renderJunk(fog, cam, t);
        renderBlast(fog, cam, t);
    }

    /** Airborne globs as interpolated spheres; landed ones as puddles that spread and fade. */
    private void renderGlobs(VertexConsumer fog, Vec3 cam, float t) {
        // pt is the fraction of the current tick in 0..1, used to blend prev and pos so airborne
        // shapes move smoothly between ticks.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Glob g : globs) {
            if (g.landed) {
                // This uses the render time t, so k can fall outside 0..1 for a frame at the
                // edges. Those frames are skipped rather than clamped.
                float k = (t - g.landedAt) / (float) GLOB_SLICK_TICKS; //0..1 over the puddle's life
                if (k < 0 || k > 1) {
                    continue;
                }
                FxGeometry.disc(fog, cam, g.pos, UP, g.radius * (1.7F + 1.3F * k),
                        12, MUCK, OLIVE_DARK, 0.85F * (1 - k) * fade, 0.3F * (1 - k) * fade);
                continue;
            }
            Vec3 at = g.prev.lerp(g.pos, pt);
            FxGeometry.sphereBand(fog, cam, at, UP, g.radius,
                    -1.5707964F, 1.5707964F, 2, 8, MUCK, OLIVE_DARK, 0.9F * fade, 0.8F * fade);
        }
    }

    /**
     * Junk as spinning boulders; they fade over the last ticks of their
     * life and, once resting, sink into the ground.
     */
    private void renderJunk(VertexConsumer fog, Vec3 cam, float t) {
        double pt = Math.max(0, Math.min(1, t - age));
        for (Junk j : junk) {
            // k fades from 1 at age 16 to 0 at age 24, matching JUNK_LIFE.
            float k = 1.0F - Math.max(0, (j.age - 16) / 8.0F);
            // sink goes from 1 to 0 over JUNK_SINK ticks after the junk comes to rest. The boulder
            // is lowered and flattened by the same factor.
            float sink = j.resting ? Math.max(0, 1.0F - (j.age - j.restedAt) / (float) JUNK_SINK) : 1.0F;
            if (k <= 0.02F || sink <= 0.02F) {
                continue; //fully sunk: gone, not a ghost
            }
            Vec3 at = j.prev.lerp(j.pos, pt).subtract(0, j.size * (1 - sink), 0); // settled boulders sink into the ground
            FxGeometry.boulder(fog, cam, at, j.size, j.size * 0.7F * sink,
                    j.size * 0.85F, 0.42F, j.seed, j.yaw + j.spin * pt,
                    RUST, MUCK, 0.9F * k * sink * fade);
        }
    }

    /** After the burst: a widening cone of muck shot down the aim line and an arc of
     * wall segments standing down-range of the target that rises, sags and fades. */
    private void renderBlast(VertexConsumer fog, Vec3 cam, float t) {
        if (!burst || splatDir == null || t < SPLAT_TICK) {
            return;
        }
        //grows over SPLAT_GROW ticks, fades out from tick 40 over 12 ticks
        float grow = Math.min(1.0F, (t - SPLAT_TICK) / (float) SPLAT_GROW);
        // The blast is fully visible until t=40 and gone by t=52.
        float out = Math.max(0.0F, Math.min(1.0F, 1.0F - (t - 40.0F) / 12.0F));
        float a = grow * out * fade;
        if (a <= 0.02F) {
            return;
        }
        //cone of muck along the throw direction
        FxGeometry.cylinder(fog, cam, impactPoint, impactPoint.add(dir.scale(bodyW() * 2.5 * grow)),
                0.2F * scale, (float) (bodyW() * 1.6) * grow, 10, MUCK, OLIVE_DARK, 0.9F * a, 0.2F * a);
        float rise = Math.max(0.0F, Math.min(1.0F, (t - SPLAT_TICK) / 4.0F));
        // After t=24 the wall loses height over 14 ticks, but it never drops below 35% of full
        // height.
        float sag = Math.max(0.35F, 1.0F - Math.max(0.0F, t - 24.0F) / 14.0F);
        double baseY = groundY + 0.03;
        // The wall arc is centred 0.8 body widths down-range of the target's current centre, with
        // a radius of 1.3 body widths.
        Vec3 hub = new Vec3(targetCenter.x, baseY, targetCenter.z).add(splatDir.scale(bodyW() * 0.8));
        double aim = Math.atan2(splatDir.z, splatDir.x);
        Vec3 prev = null;
        double prevH = 0;
        for (int i = 0; i <= CURTAIN_PANELS; i++) {
            // The eight points span ±90° around the aim. Height falls from 0.9 body widths at the
            // centre to 0.65 at the ends.
            double off = (i / (double) CURTAIN_PANELS - 0.5) * Math.PI;
            double ang = aim + off;
            Vec3 at = new Vec3(hub.x + Math.cos(ang) * bodyW() * 1.3, baseY, hub.z + Math.sin(ang) * bodyW() * 1.3);
            double h = bodyW() * (0.9 - 0.5 * Math.abs(off) / Math.PI) * rise * sag;
            if (prev != null) {
                // Each of the seven segments uses the mean height of its two endpoints so adjacent
                // panels join without steps.
                FxGeometry.wall(fog, cam, prev, at, (float) ((prevH + h) * 0.5), MUCK, OLIVE_DARK, 0.85F * a, 0.25F * a);
            }
            prev = at;
            prevH = h;
        }
    }
}
