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
 * Max-tier hailstorm. A white front sweeps along the field under a dark cloud ceiling, wind ribbons
 * carry snow across it, and ice spears rain around the target and onto its body, ending in one big
 * spear. Frost then grows over the target, and as the storm fades hailstones fall and a snow drift
 * builds up at its feet.
 */
final class MaxHailstormFx extends AbstractMoveFx {

    private static final int WHITE = -459265, PALE = -4198145, DEEP = -14723672, CEILING = -12893364, CEILING_DARK = -14275533, MIST = -8746864;

    /** The opening front: a white wall that sweeps along the field in panels. */
    private static final int FRONT_TICKS = 20;
    private static final int FRONT_SWEEP = 14;
    private static final int FRONT_PANELS = 12;
    private static final float FRONT_HEIGHT = 8F;
    /** Ticks a spear takes to fall. */
    private static final int FALL_TICKS = 5;
    private static final float CEILING_LAT = 0.55F;

    private static final class Ribbon {
        double side; double height; double phase; double speed; boolean loose;
    }

    /** An ice spear falling onto the ground around the target or onto its body. */
    private static final class Spear {
        Vec3 land; Vec3 lean; double fallDistance; int born; int landedAt = -1;
        float length; float width; boolean onBody; double nx; double nz; boolean loud;
        /** Strike strength on landing: 0 for none, below 1 a rattle, 1 or more a freezing hit. */
        float power; boolean shattered; Vec3 splinterA; Vec3 splinterB;
    }

    /** A hailstone that falls from above the target, bounces once and then rests on the ground. */
    private static final class Stone {
        Vec3 pos; Vec3 prev; Vec3 vel;
        float hx; float hy; float hz;
        double yaw; long seed; double restY; boolean bounced; boolean resting;
    }

    private static final class Frost {
        double nx; double ny; double nz; Vec3 off; Vec3 out; int born; float length; float width;
    }

    private final List<Ribbon> ribbons = new ArrayList<>();
    private final List<Spear> spears = new ArrayList<>();
    private final List<Frost> frosts = new ArrayList<>();
    private final List<Stone> stones = new ArrayList<>();

    private final Vec3 windFrom, windTo, lateral, fieldMid;
    private final double fieldLength;
    private final double groundY;
    private final int lingerStart, lingerTicks;

    private float ceiling;
    private int frostGrown;
    /** How fast the ceiling takes back ground the weather gave up, per tick. */
    private static final float UNCEDE = 0.08F;

    MaxHailstormFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        Vec3 ourGround = new Vec3(source.x, targetBox.minY, source.z);
        Vec3 run = ground().subtract(ourGround);
        Vec3 flat = new Vec3(run.x, 0, run.z);
        // When source and target stand at the same spot, the wind falls back to blowing along +x.
        Vec3 out = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1, 0, 0);
        this.lateral = new Vec3(-out.z, 0, out.x);
        // A short field is widened to six blocks so ribbons, front and ceiling still have room.
        this.fieldLength = Math.max(6, flat.length());
        this.groundY = targetBox.minY;
        this.windFrom = ourGround.subtract(out.scale(6));
        this.windTo = ourGround.add(out.scale(fieldLength + 9));
        this.fieldMid = ourGround.add(out.scale(fieldLength * 0.5));

        // Fading starts no earlier than tick 48, so it never overlaps the frost phase (ticks 40 to
        // 47) or the big spear; a short duration is stretched rather than cut.
        this.lingerStart = Math.max(48, duration - 38);
        // At least eight ticks of fade, which also keeps the divisions in storm() and drift() away
        // from zero.
        this.lingerTicks = Math.max(8, duration - lingerStart);

        for (int i = 0; i < 36; i++) {
            Ribbon r = new Ribbon();
            r.side = (rnd.nextDouble() - 0.5) * (fieldLength * 0.9 + 6);
            r.height = 0.3 + rnd.nextDouble() * 5.5;
            r.phase = i / 36.0 * 0.18;
            r.speed = 0.075 + rnd.nextDouble() * 0.04;
            ribbons.add(r);
        }
    }

    private static float easeIn(float x) { return x * x; }

    private float storm(float t) {
        if (t < lingerStart) return 1F;
        return Math.max(0F, 1F - (t - lingerStart) / (float) lingerTicks);
    }

    /** Growth of the snow drift over the fading phase, from 0 to 1. */
    private float drift(float t) {
        return Math.max(0F, Math.min(1F, (t - lingerStart) / (float) lingerTicks));
    }

    private Vec3 onRibbon(Ribbon r, double u) {
        Vec3 base = windFrom.lerp(windTo, u);
        double sideways = r.side + 0.6 * Math.sin(u * 5.0 + r.phase * 4.8);
        double dip = 0.4 * Math.sin(u * 7.0 + r.phase * 6.1);
        return base.add(lateral.scale(sideways)).add(0, r.height + dip, 0);
    }

    private Vec3 boxPoint(double nx, double ny, double nz) {
        return new Vec3(targetBox.minX + nx * targetBox.getXsize(),
                targetBox.minY + ny * targetBox.getYsize(),
                targetBox.minZ + nz * targetBox.getZsize());
    }

    /**
     * Where a spear lands: a body-seated one on the top face of the target's current box, so it
     * follows the target, a ground one at {@code s.land}.
     */
    private Vec3 landing(Spear s) {
        return s.onBody ? boxPoint(s.nx, 1.0, s.nz) : s.land;
    }

    private float skyFloor = -1F, ceded;

    /**
     * Tracks how much of the sky the level's own hail weather has taken over, measured from the
     * weather seen when the storm began. The ceiling yields at once as the weather rises and takes
     * ground back slowly as it falls.
     */
    private void followSky() {
        double[] live = new double[5];
        float cede = TerrainFieldFx.standingWeather(fieldMid, "HAIL", live) ? (float) live[4] : 0F;
        // The first reading becomes the floor, so hail already falling when the storm starts never
        // thins the ceiling.
        if (skyFloor < 0F) skyFloor = cede;
        // Only weather above the level seen at the start counts: with skyFloor 0.4 and live hail
        // 0.7, allowed is (0.7 - 0.4) / 0.6 = 0.5. A floor of 1 or more gives 0, which also keeps
        // the division away from zero.
        float allowed = skyFloor >= 1F ? 0F : Math.max(0F, (cede - skyFloor) / (1F - skyFloor));
        // Rising weather is taken at once; falling weather returns at most UNCEDE per tick, so
        // going from 0.5 to 0 takes seven ticks.
        ceded = allowed > ceded ? allowed : Math.max(allowed, ceded - UNCEDE);
    }

    /** Share of the ceiling still drawn: 1 while the weather has taken none of it. */
    private float hold() {
        return 1F - ceded;
    }

    @Override
    protected void onTick() {
        followSky();
        // Runs once on the first tick: it caches the body shape and plays the opening sounds and
        // shake.
        if (age == 1) {
            bodyShape();
            channelSelf(48F);
            sound(windFrom, SoundEvents.ELYTRA_FLYING, 1F, 0.55F);
            sound(windFrom, SoundEvents.BREEZE_IDLE_AIR, 1F, 0.6F);
            sound(source, SoundEvents.PLAYER_HURT_FREEZE, 0.6F, 0.5F);
            traumaNear(0.08F, 34D);
        }

        // The ceiling fades in over the opening ticks.
        if (age <= 20) ceiling = Math.min(1F, age / 14F);
        if (age == 6) sound(fieldMid.add(0, 14, 0), SoundEvents.WEATHER_RAIN, 0.7F, 0.5F);

        // A ribbon whose streak has run past the end of the field is reseeded once.
        for (Ribbon r : ribbons) {
            if (r.loose) continue;
            // The streak head runs from -0.15 to 1.15 along the field before wrapping; adding
            // phase spreads ribbons so they don't all start together. renderWind uses the same
            // formula, so the two must stay in step.
            double head = (age * r.speed + r.phase) % 1.3 - 0.15;
            // Reseeding happens once per ribbon because loose is never cleared; after that its
            // streak keeps wrapping with the new phase and side.
            if (head >= 1.0) { r.loose = true; r.phase = rnd.nextDouble() * 1.3; r.side = (rnd.nextDouble() - 0.5) * (fieldLength * 0.9 + 6); }
        }
        if (age % 4 == 0 && age < lingerStart)
            sound(fieldMid.add(lateral.scale((rnd.nextDouble() - 0.5) * 6)), SoundEvents.POWDER_SNOW_BREAK, 0.45F, 0.6F + rnd.nextFloat() * 0.3F);

        float storm = storm(age);
        int windCount = 2 + (int) (3 * storm);
        for (int i = 0; i < windCount; i++) {
            Ribbon r = ribbons.get(rnd.nextInt(ribbons.size()));
            Vec3 at = onRibbon(r, rnd.nextDouble());
            mote(at, windTo.subtract(windFrom).normalize().scale(0.25).add(0, -0.03, 0).add(jitter(0.03)), 12, 0.05F, WHITE, PALE, 0.006F, 0.97F);
        }
        if (age % 3 == 0) {
            Vec3 under = fieldMid.add(lateral.scale((rnd.nextDouble() - 0.5) * 8)).add(0, 12.5, 0);
            puff(under, new Vec3(0, -0.03, 0).add(jitter(0.02)), 28, 0.9F, 0.05F, MIST, 0.22F * ceiling);
        }

        // Spears rain onto the ground around the target, one or two each tick.
        if (age >= 18 && age <= 40) {
            if (age % 6 == 0) sound(ground().add(0, 7, 0), SoundEvents.WEATHER_RAIN, 0.5F, 0.7F);
            dropSpear(false, 0F);
            if (age % 2 == 0) dropSpear(false, 0F);
        }
        // Clusters of spears onto the target's body; the first of each rattles it.
        for (int c : new int[]{ 26, 32 }) {
            if (age == c) {
                for (int i = 0; i < 4; i++) dropSpear(true, i == 0 ? 0.6F : 0F);
                sound(targetCenter, SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.5F, 0.7F);
            }
        }
        // The big spear.
        if (age == 38) {
            dropSpear(true, 1.4F);
            sound(targetCenter.add(0, 14, 0), SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.9F, 0.45F);
            sound(targetCenter.add(0, 14, 0), SoundEvents.BREEZE_SHOOT, 0.8F, 0.5F);
        }

        // Hailstones fall while the storm fades out.
        if (age > lingerStart && storm > 0.05F) {
            dropHailstone();
            if (age % 2 == 0) dropHailstone();
        }
        advanceStones();
        landSpears();

        // Frost spreads over the target's body after the big spear.
        if (age >= 40 && age < 48) {
            if (age == 40) {
                sound(targetCenter, SoundEvents.PLAYER_HURT_FREEZE, 1F, 0.7F);
                sound(targetCenter, SoundEvents.GLASS_PLACE, 0.8F, 0.6F);
                traumaNear(0.15F, 26D);
            }
            // Frost count follows the phase: at age 43 it is (4 / 8) * 18 = 9 spikes; the loop may
            // add several in one tick and stops at 18.
            int targetFrosts = (int) ((age - 40 + 1) / 8F * 18);
            while (frostGrown < targetFrosts && frostGrown < 18) growFrost();
            pressTarget(0.5F);
            if (age % 3 == 0) sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.5F, 1.5F + rnd.nextFloat() * 0.4F);
            for (int i = 0; i < 3; i++) mote(onTargetBody(), jitter(0.03).add(0, 0.04, 0), 10, 0.05F, PALE, WHITE, -0.002F, 0.96F);
        }
    }

    /** Drops one spear around the target or onto its body; a power of 1 or more makes the big spear. */
    private void dropSpear(boolean onBody, float power) {
        // Caps the spear list at 60; spears are never removed, so later drops are skipped
        // silently, including the big spear if the cap is already reached.
        if (spears.size() >= 60) return;
        Spear s = new Spear();
        boolean big = power >= 1.0F;
        // Loud alternates with spear count, so roughly every other plain landing chimes instead of
        // crunching.
        s.onBody = onBody; s.power = power; s.loud = spears.size() % 2 == 0;
        if (onBody) { s.nx = big ? 0.5 : 0.25 + rnd.nextDouble() * 0.5; s.nz = big ? 0.5 : 0.25 + rnd.nextDouble() * 0.5; }
        else {
            double zone = Math.max(3, targetBox.getSize() * 1.3);
            double a = rnd.nextDouble() * Math.PI * 2;
            // The square root spreads landings evenly over the disc rather than bunching near its
            // centre; the 0.6 keeps them off the target's feet.
            double r = 0.6 + Math.sqrt(rnd.nextDouble()) * zone;
            s.land = ground().add(Math.cos(a) * r, 0, Math.sin(a) * r);
        }
        Vec3 lean = jitter(big ? 0.12 : 0.9);
        s.lean = new Vec3(lean.x, 1, lean.z).normalize();
        // Dividing by lean.y keeps the vertical drop at 13 blocks however far the spear leans.
        s.fallDistance = 13 / s.lean.y;
        s.born = age;
        // The big spear is longer and wider than the others.
        s.length = big ? 4.5F : (float) (1.6 + rnd.nextDouble() * 1.4);
        s.width = big ? 0.55F : (float) (0.18 + rnd.nextDouble() * 0.14);
        // Every third ground spear shatters into a stub and two splinters; the big spear never does.
        if (!onBody && !big && spears.size() % 3 == 0) {
            s.shattered = true;
            s.splinterA = splinter(); s.splinterB = splinter();
        }
        spears.add(s);
    }

    /** Offset of one splinter from a shattered spear's landing point: low and fanned out. */
    private Vec3 splinter() {
        double a = rnd.nextDouble() * Math.PI * 2, r = 0.6 + rnd.nextDouble() * 0.6;
        return new Vec3(Math.cos(a) * r, 0.12, Math.sin(a) * r);
    }

    /** Drops one hailstone from high above a random point around the target. */
    private void dropHailstone() {
        // Stones are never removed, so at most 40 ever fall in one storm.
        if (stones.size() >= 40) return;
        double zone = Math.max(4, targetBox.getSize() * 1.8);
        double a = rnd.nextDouble() * Math.PI * 2;
        double r = Math.sqrt(rnd.nextDouble()) * zone;
        Stone s = new Stone();
        s.restY = groundY + 0.18;
        s.pos = ground().add(Math.cos(a) * r, 13, Math.sin(a) * r);
        s.prev = s.pos;
        // Starts already falling, with a slight sideways drift.
        s.vel = new Vec3((rnd.nextDouble() - 0.5) * 0.060, -0.55, (rnd.nextDouble() - 0.5) * 0.060);
        // Random half-extents so each stone has its own shape.
        s.hx = (float) (0.20 + rnd.nextDouble() * 0.25);
        s.hy = (float) (0.20 + rnd.nextDouble() * 0.25);
        s.hz = (float) (0.20 + rnd.nextDouble() * 0.25);
        s.yaw = rnd.nextDouble() * Math.PI * 2;
        s.seed = rnd.nextLong();
        stones.add(s);
    }

    /**
     * Moves falling stones under gravity while they tumble. On first touching the ground a stone
     * bounces; on the second it comes to rest.
     */
    private void advanceStones() {
        for (Stone s : stones) {
            s.prev = s.pos;
            if (s.resting) continue;
            s.yaw += 0.30;
            s.vel = s.vel.add(0, -0.045, 0);
            s.pos = s.pos.add(s.vel);
            if (s.pos.y <= s.restY) {
                s.pos = new Vec3(s.pos.x, s.restY, s.pos.z);
                if (s.bounced) {
                    // The rest height clamps the position first, so a stone that lands keeps
                    // exactly restY and its prev stays in step for interpolation.
                    s.resting = true;               // the bounce is spent: the stone stays here
                    s.vel = Vec3.ZERO;
                    continue;
                }
                s.bounced = true;
                // The bounce keeps 35% of the downward speed as upward speed and 40% of the
                // sideways drift.
                s.vel = new Vec3(s.vel.x * 0.4, -s.vel.y * 0.35, s.vel.z * 0.4);
                if (rnd.nextInt(3) == 0) sound(s.pos, SoundEvents.SNOW_BREAK, 0.4F, 1.1F + rnd.nextFloat() * 0.5F);
            }
        }
    }

    /**
     * Lands every spear whose fall has finished: the big spear freezes the target with a heavy
     * impact, a powered body spear rattles it, and the rest shatter, chime or crunch with a small burst.
     */
    private void landSpears() {
        for (Spear s : spears) {
            if (s.landedAt >= 0) continue;
            // A spear lands exactly FALL_TICKS after it was dropped; renderSpears uses the same
            // constant so the drawn fall ends where the landing effects play.
            if (age - s.born < FALL_TICKS) continue;
            s.landedAt = age;
            Vec3 l = landing(s);
            // Power decides the landing: 1 or more freezes, above 0 rattles, 0 plays only the
            // plain ground effects.
            if (s.power >= 1F) {
                strikeTarget(s.power, React.FREEZE);
                sound(l, SoundEvents.GLASS_BREAK, 1F, 0.5F);
                sound(l, SoundEvents.GENERIC_EXPLODE.value(), 1F, 1.1F);
                sound(l, SoundEvents.ANVIL_LAND, 0.7F, 0.5F);
                sound(l, SoundEvents.PLAYER_HURT_FREEZE, 1F, 0.6F);
                traumaNear(0.7F, 38D);
                burst(l, 30, 0.4);
                // A ring of mist thrown up around the impact.
                for (int i = 0; i < 10; i++) {
                    puff(l.add(jitter(0.8)), new Vec3(0, 0.05, 0).add(jitter(0.03)), 28 + rnd.nextInt(12), 0.5F, 0.05F, MIST, 0.30F);
                }
                continue;
            }
            if (s.power > 0F) {
                strikeTarget(s.power, React.RATTLE);
                sound(l, SoundEvents.GLASS_BREAK, 0.9F, 0.9F);
                sound(l, SoundEvents.PLAYER_HURT_FREEZE, 0.7F, 1.1F);
                sound(l, SoundEvents.ANVIL_LAND, 0.35F, 1.4F);
                traumaNear(0.3F, 30D);
                burst(l, 14, 0.25);
                continue;
            }
            if (s.shattered) sound(l, SoundEvents.GLASS_BREAK, 0.5F, 1.2F + rnd.nextFloat() * 0.4F);
            else if (s.loud) sound(l, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.45F, 0.8F + rnd.nextFloat() * 0.5F);
            else sound(l, SoundEvents.SNOW_BREAK, 0.5F, 0.7F + rnd.nextFloat() * 0.3F);
            traumaNear(0.05F, 24D);
            burst(l, s.shattered ? 7 : 4, 0.15);
            puff(l.add(jitter(0.3)), new Vec3(0, 0.04, 0.0), 22, 0.32F, 0.03F, MIST, 0.22F);
        }
    }

    /**
     * Adds one frost spike on the target, higher up the body the more have grown, pointing outward
     * from the body's center.
     */
    private void growFrost() {
        Frost f = new Frost();
        f.nx = rnd.nextDouble(); f.ny = Math.min(1.0, frostGrown / 18.0 + rnd.nextDouble() * 0.12); f.nz = rnd.nextDouble();
        f.off = seatFrost(f.ny);
        // Without a body seat the spike sits on the box and points away from its middle.
        double ox = f.off == null ? f.nx - 0.5 : f.off.x / Math.max(1e-6, targetBox.getXsize());
        double oz = f.off == null ? f.nz - 0.5 : f.off.z / Math.max(1e-6, targetBox.getZsize());
        Vec3 out = new Vec3(ox, 0.35, oz);
        // The fixed 0.35 upward part means the spike always leans up, and the vector is
        // zero-length only if that part were changed; then it points straight up.
        f.out = out.lengthSqr() < 1e-4 ? new Vec3(0, 1, 0) : out.normalize();
        f.born = age;
        f.length = (float) ((0.4 + rnd.nextDouble() * 0.5) * Math.max(0.9, targetBox.getYsize() * 0.5));
        f.width = (float) (0.09 + rnd.nextDouble() * 0.08);
        frosts.add(f);
        frostGrown++;
    }

    /**
     * Seats a frost spike on the target's body: of a few sampled body points, the one nearest the
     * wanted height, as an offset from the target's center. Null when the target has no body shape.
     */
    private Vec3 seatFrost(double ny) {
        // Picks the best of four random body samples, so the seat is only roughly at the wanted
        // height.
        if (bodyShape() == null) return null;
        double yWant = targetBox.minY + ny * targetBox.getYsize();
        Vec3 best = onTargetBody();
        double gap = Math.abs(best.y - yWant);
        for (int i = 1; i < 4; i++) {
            Vec3 at = onTargetBody();
            double d = Math.abs(at.y - yWant);
            if (d < gap) { gap = d; best = at; }
        }
        return best.subtract(targetCenter);
    }

    /** A burst of ice motes flung outward from a landing point. */
    private void burst(Vec3 at, int count, double spread) {
        for (int i = 0; i < count; i++) {
            Vec3 dir = jitter(1).normalize();
            mote(at.add(0, 0.15, 0), dir.scale(spread + rnd.nextDouble() * spread).add(0, 0.15, 0), 12 + rnd.nextInt(10),
                    0.06F, rnd.nextBoolean() ? WHITE : PALE, DEEP, 0.025F, 0.95F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderFront(buf, cam, t);
        renderWind(buf, cam, camLeft, camUp, t);
        renderSpears(buf, cam, t);
        renderFrost(buf, cam, t);
    }

    private void renderFront(VertexConsumer buf, Vec3 cam, float t) {
        // A white wall sweeping along the field, drawn as panels across it.
        if (t > FRONT_TICKS - 3) return;
        // The front starts moving at tick 1 and reaches windTo after FRONT_SWEEP ticks.
        float sweep = Math.min(1F, Math.max(0F, (t - 1F) / FRONT_SWEEP));
        // Fades in over two ticks and out over the last three before FRONT_TICKS - 3, where the
        // early return takes over.
        float a = Math.min(1F, t / 2F) * Math.min(1F, (FRONT_TICKS - 3 - t) / 3F) * fade;
        if (a <= 0.02F) return;
        Vec3 head = windFrom.lerp(windTo, sweep);
        double half = fieldLength * 0.5 + 8;
        for (int i = 0; i < FRONT_PANELS; i++) {
            Vec3 p0 = head.add(lateral.scale(-half + (2 * half) * i / FRONT_PANELS));
            Vec3 p1 = head.add(lateral.scale(-half + (2 * half) * (i + 1) / FRONT_PANELS));
            FxGeometry.wall(buf, cam, p0, p1, FRONT_HEIGHT, WHITE, PALE, a * 0.4F, 0F);
        }
    }

    private void renderWind(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float storm = Math.min(1F, t / 4F) * storm(t) * fade;
        if (storm <= 0.02F) return;
        Vec3[] ribbon0 = new Vec3[8];
        for (int idx = 0; idx < ribbons.size(); idx++) {
            // Every other ribbon drops out once the storm starts to fade.
            if (t >= lingerStart && idx % 2 == 1) continue;
            Ribbon r = ribbons.get(idx);
            double head = (t * r.speed + r.phase) % 1.3 - 0.15;
            double hi = Math.min(1, head), lo = Math.max(0, head - 0.25);
            // Draws only the part of the streak inside the field, a trailing length of at most
            // 0.25, and skips slivers shorter than 0.02.
            if (hi <= 0 || lo >= 1 || hi - lo < 0.02) continue;
            for (int i = 0; i < 8; i++) ribbon0[i] = onRibbon(r, lo + (hi - lo) * i / 7.0);
            FxGeometry.ribbon(buf, cam, camLeft, camUp, ribbon0, 0.04F, 0.28F, PALE, WHITE, 0F, 0.75F * storm);
        }
    }

    private void renderSpears(VertexConsumer buf, Vec3 cam, float t) {
        float storm = storm(t);
        for (Spear s : spears) {
            // f is at most 1, so a spear never draws past its landing point; a negative time hides
            // it.
            float f = Math.min(1F, (t - s.born) / FALL_TICKS);
            if (f <= 0F) continue;
            Vec3 to = landing(s);
            boolean struck = s.landedAt >= 0;
            // A shattered spear leaves a short stub and two splinters lying on the ground.
            if (struck && s.shattered) {
                Vec3 stub = to.add(s.lean.scale(0.30));
                FxGeometry.shard(buf, cam, to.subtract(s.lean.scale(0.10)), stub, s.width, DEEP, PALE, 0.8F * fade);
                FxGeometry.shard(buf, cam, to, to.add(s.splinterA), 0.06F, DEEP, PALE, 0.75F * fade);
                FxGeometry.shard(buf, cam, to, to.add(s.splinterB), 0.06F, DEEP, PALE, 0.75F * fade);
                continue;
            }
            Vec3 tip;
            if (!struck) {
                Vec3 from = to.add(s.lean.scale(s.fallDistance));
                tip = from.add(to.subtract(from).scale(easeIn(f)));
            } else {
                // A landed spear sinks a little into where it hit.
                float sink = Math.min(1F, (t - s.landedAt) / 2F) * 0.22F;
                tip = to.subtract(s.lean.scale(s.length * sink));
            }
            Vec3 base = tip.add(s.lean.scale(s.length));
            // Shaft in deep to pale ice, with a paler core on thicker spears.
            FxGeometry.shard(buf, cam, base, tip, s.width, DEEP, PALE, 0.8F * fade);
            if (s.width > 0.10F) FxGeometry.shard(buf, cam, base.subtract(s.lean.scale(s.length * 0.08)),
                    tip.add(s.lean.scale(s.length * 0.05)), s.width * 0.45F, PALE, WHITE, 0.9F * fade);
            // Thick ground spears throw a short-lived ring where they land.
            if (!struck || s.onBody || s.width <= 0.14F) continue;
            if (t - s.landedAt >= 6F) continue;
            float burst = Math.min(1F, (t - s.landedAt) / 6F);
            float r = (0.5F + s.width * 3F) * burst;
            float a = (0.55F - 0.3F * burst) * (0.4F + 0.6F * storm) * fade;
            FxGeometry.ring(buf, cam, to.x, to.y + 0.05, to.z, r, 0.16F + s.width * 0.3F, PALE, a, 10);
        }
    }

    private void renderFrost(VertexConsumer buf, Vec3 cam, float t) {
        // Frost spikes grow outward from their seats over five ticks.
        for (Frost f : frosts) {
            float grown = Math.min(1F, (t - f.born) / 5F);
            if (grown <= 0F) continue;
            Vec3 base = f.off == null ? boxPoint(f.nx, f.ny, f.nz) : targetCenter.add(f.off);
            Vec3 tip = base.add(f.out.scale(f.length * grown));
            FxGeometry.shard(buf, cam, base, tip, f.width * grown, PALE, WHITE, 0.78F * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderCeiling(fog, cam, t);
        renderStones(fog, cam, t);
        renderDrift(fog, cam, t);
    }

    private void renderCeiling(VertexConsumer fog, Vec3 cam, float t) {
        // The ceiling thins with the opening fade-in, the storm fade, the overall fade, and
        // whatever share the level's hail has taken over.
        float cap = ceiling * storm(t) * fade * hold();
        if (cap <= 0.02F) return;
        float radius = (float) (fieldLength * 0.6 + 12);
        Vec3 up = new Vec3(0, 1, 0);
        // The sphere centre is lowered so that the band starting at CEILING_LAT sits at 14 blocks
        // above the ground.
        Vec3 generatingCell = new Vec3(fieldMid.x, groundY + 14.0 - radius * Math.sin(CEILING_LAT), fieldMid.z);
        FxGeometry.sphereBand(fog, cam, generatingCell, up, radius, CEILING_LAT, (float) (Math.PI / 2),
                6, 32, CEILING, CEILING_DARK, 0.55F * cap, 0.8F * cap);
        Vec3 rollingFace = new Vec3(fieldMid.x, groundY + 14.0 - radius * 0.88F * Math.sin(0.62F),
                fieldMid.z);
        FxGeometry.sphereBand(fog, cam, rollingFace, up, radius * 0.88F, 0.62F, (float) (Math.PI / 2),
                4, 26, CEILING_DARK, CEILING, 0.35F * cap, 0.35F * cap);
    }

    private void renderStones(VertexConsumer fog, Vec3 cam, float t) {
        // Hailstones drawn between their last two tick positions.
        float idleT = Math.max(0F, Math.min(1F, t - age));
        for (Stone s : stones) {
            Vec3 at = s.prev.lerp(s.pos, idleT);
            FxGeometry.boulder(fog, cam, at, s.hx, s.hy, s.hz, 0.35F, s.seed, s.yaw,
                    WHITE, PALE, 0.95F * fade);
        }
    }

    /** A low snow mound at the target's feet that builds up as the storm fades. */
    private void renderDrift(VertexConsumer fog, Vec3 cam, float t) {
        float ride = drift(t);
        if (ride <= 0.02F) return;
        float r = 3.5F * ride;
        // Until the drift radius reaches 0.6 (ride about 0.17) it is too small to draw a
        // half-block cap.
        if (r < 0.6F) return;
        Vec3 g = ground();
        // The sphere is sunk so that only a cap half a block high shows above the ground.
        Vec3 center = g.subtract(0, r - 0.5F, 0);
        // The band starts at the latitude where the sphere crosses the ground: with r = 3.5 that
        // is asin(1 - 0.5 / 3.5), about 1.03 radians.
        float band = (float) Math.asin(Math.max(0.0, Math.min(1.0, 1.0 - 0.5F / r)));
        FxGeometry.sphereBand(fog, cam, center, new Vec3(0, 1, 0), r, band, (float) (Math.PI / 2),
                3, 20, WHITE, PALE, 0.5F * fade, 0.4F * fade);
    }
}
