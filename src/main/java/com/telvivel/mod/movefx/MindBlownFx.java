/*
 * Plays a timed head-explosion effect: the constructor turns nominal tick marks into real ticks
 * for this duration, onTick moves the state through fuse, blast, impact, recoil, smoke and reform,
 * and the two render methods draw only from that state. The shared fields are fuse, flash, wave,
 * waveRadius, reform, smokeUp and the tail and chip lists, and onTick is their only writer. The
 * tail and chip lists fill only from the blast on, because onTick returns early during the fuse.
 * Tails arc out and pop into chips, while rain chips fall during the reform.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * MIND BLOWN. The head swells on a fuse and explodes: a blinding flash, an expanding shockwave, and eight tails
 * flung out in a star that pop into their own little starbursts. The blast lands on the target, black smoke pours
 * off the headless body while it reels, then the head re-forms as motes spiral back down and chips rain over the
 * field.
 */
final class MindBlownFx extends AbstractMoveFx {

    /**
     * Packed ARGB colour ints passed straight to FxGeometry; carnival blends the three bright
     * ones, and the rest tint flashes, head smoke and the smoke columns.
     */
    private static final int WHITE = 0xFFFFFFFF, PINK = 0xFFFF4FBE, ACID = 0xFF8CFF3A, YELLOW = 0xFFFFE23A, DEEP = 0xFF7A1F5C, SMOKE = 0xFF15121A;

    // Timeline (ticks), nominal 58; scaled to `duration`.
    private static final int NOMINAL_TICKS = 58;
    /**
     * Marks on a 58-tick run, each converted by beat; with a 29-tick duration FUSE_END_N 14
     * becomes round(14*29/58) = 7.
     */
    private static final int FUSE_END_N = 14, ARRIVE_N = 18, WAVE_TICKS_N = 8, RECOIL_N = 22, REFORM_START_N = 34, HEAD_BACK_N = 52, RAIN_TAIL_N = 10;

    /**
     * TAIL_PATH caps the stored trail points per tail, POP_TICKS is how long a popped tail is
     * drawn, and MAX_CHIPS caps burst and rain chips together.
     */
    private static final int TAILS = 8, TAIL_PATH = 9, POP_TICKS = 7, POP_PETALS = 6, HEAD_SPARKS = 3, MAX_CHIPS = 46;
    private static final float HEAD_RADIUS = 0.72f;
    private static final double SMOKE_HEIGHT = 4.6;

    /**
     * Trail state for one tail; popped stays -1 while it flies and then holds the tick it popped,
     * and path keeps the newest point first.
     */
    private static final class Tail {
        Vec3 pos, vel;
        int born, popAt, popped = -1, color;
        final List<Vec3> path = new ArrayList<>();
    }
    /**
     * One falling shard; axis is the direction it is drawn along, and it is removed once lived
     * reaches life.
     */
    private static final class Chip {
        Vec3 pos, vel, axis;
        int color, lived, life;
        float length, width;
    }

    private final List<Tail> tails = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();
    /**
     * Real tick marks, fixed once in the constructor and only read afterwards.
     */
    private final int fuseEnd, boom, arrive, waveTicks, recoilAt, reformStart, headBack, rainEnd;
    private double floorY = targetBox.minY;
    /**
     * fuse and reform run from 0 to 1, flash and wave are decaying strengths, waveRadius is in
     * blocks, and smokeUp scales the smoke columns.
     */
    private float fuse, flash, wave, waveRadius, reform, smokeUp;
    private boolean blown, landed;
    /**
     * Starts at source so the render code has a point before the blast, then is pinned to the head
     * position at the blast.
     */
    private Vec3 blastAt;

    MindBlownFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        blastAt = source;
        // The fuse ends on the blast tick; the blast itself fires one tick later, at boom + 1.
        fuseEnd = beat(FUSE_END_N);
        boom = fuseEnd;
        waveTicks = Math.max(3, beat(WAVE_TICKS_N));
        // Each Math.max floor keeps the marks in order when beats collapse on short runs: for
        // duration 10, arrive = max(4, 3) = 4, recoilAt = max(6, 4) = 6, reformStart = max(10, 6)
        // = 10 and headBack = max(16, 9) = 16, so headBack can pass the duration.
        arrive = Math.max(boom + 2, beat(ARRIVE_N));
        recoilAt = Math.max(arrive + 2, beat(RECOIL_N));
        reformStart = Math.max(recoilAt + 4, beat(REFORM_START_N));
        headBack = Math.max(reformStart + 6, beat(HEAD_BACK_N));
        // Rain stops a scaled tail before the end, but never before reformStart + 2; with duration
        // 10 that is max(12, 8) = 12.
        rainEnd = Math.max(reformStart + 2, duration - beat(RAIN_TAIL_N));
    }

    private int beat(int nominal) {
        // Scales a nominal mark to duration and never returns less than 1, so fuse = age / fuseEnd
        // cannot divide by zero.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    // ----- body anchors ------------------------------------------------------------------------------

    private Vec3 headAt() { return source.add(0, 0.25, 0); }

    /**
     * Neck point under the head; the smoke, reform motes and spirals all anchor here.
     */
    private Vec3 shoulders() { return source.subtract(0, 0.45, 0); }

    /**
     * How far the shockwave must grow: the gap to the target plus its box size plus a three-block
     * margin.
     */
    private float reach() { return (float) (surfaceDist + targetBox.getSize() + 3.0); }

    /**
     * Lowest latitude for a sphere band so it does not sink below floorY; the height of a latitude
     * is radius·sin, which solves to -asin(h/r).
     */
    private float floorLat(Vec3 centre, float radius) {
        double h = centre.y - floorY;
        // Centre at least one radius above the floor: the full lower half (about -π/2) can be
        // drawn.
        if (h >= radius) return -1.57f;
        // Example h = 0.5, r = 1 gives -asin(0.5) ≈ -0.52; a centre below the floor clamps h/r to
        // 0, leaving only the upper half.
        return (float) -Math.asin(Math.max(0, Math.min(0.99, h / Math.max(0.1, radius))));
    }

    /**
     * Cycles colour with phase: sin maps to k in 0..1, the lower half blends PINK to ACID and the
     * upper half ACID to YELLOW, so phase 0 gives k = 0.5, pure ACID.
     */
    private static int carnival(float phase) {
        float k = (float) ((Math.sin(phase) + 1) * 0.5);
        return k < 0.5f ? FxGeometry.lerpColor(PINK, ACID, k * 2f) : FxGeometry.lerpColor(ACID, YELLOW, (k - 0.5f) * 2f);
    }

    private static float clamp01(float f) { return f < 0 ? 0 : (f > 1 ? 1 : f); }

    // ----- tick --------------------------------------------------------------------------------------

    @Override
    protected void onTick() {
        // First-tick setup: floorY is read again from targetBox, and the opening sounds play once.
        if (age == 1) {
            floorY = targetBox.minY;
            sound(source, SoundEvents.CAMPFIRE_CRACKLE, 0.7f, 1.6f);
            sound(source, SoundEvents.BREWING_STAND_BREW, 0.8f, 0.7f);
        }

        // 1) Wind-up — nuclear flame builds around the head.
        if (age <= fuseEnd) {
            // Ramps from 0 to 1 across the fuse; with fuseEnd 14, age 7 gives 0.5.
            fuse = age / (float) fuseEnd;
            // Brace strength grows from 0.45 to 0.95 as the fuse fills.
            braceSelf(0.45f + fuse * 0.5f);
            Vec3 h = headAt();
            for (int i = 0; i < 2; i++) {
                Vec3 out = jitter(1.0);
                // A near-zero jitter falls back to straight up so every mote still gets a unit
                // direction.
                out = (out.lengthSqr() < 1.0e-4 ? new Vec3(0, 1, 0) : out.normalize());
                // Spawn shell grows from 0.9 to 1.4 head radii as the fuse fills.
                mote(h.add(out.scale(HEAD_RADIUS * (0.9 + fuse * 0.5))), out.scale(0.03), 7, 0.05f, carnival(age * 0.5f + i), WHITE, 0f, 0.92f);
            }
            if (age % 3 == 0) sound(source, SoundEvents.BREWING_STAND_BREW, 0.55f, 0.8f + fuse * 1.2f);
            if (age % 5 == 0) sound(source, SoundEvents.FIRE_AMBIENT, 0.45f, 1.4f + fuse);
            traumaNear(0.04f * fuse, 18.0);
            // Nothing below runs during the fuse, so tails, chips, flash and wave are left
            // untouched until the blast.
            return;
        }

        // 2) The moment — EXPLOSION. Core burst, shockwave, eight tails in a star.
        if (age == boom + 1 && !blown) {
            blown = true;
            // The blast point is pinned here; the flash, shockwave and tail origins all use it
            // from now on.
            blastAt = headAt();
            // fuse is cleared, and with blown set the wind-up head stops drawing until the reform.
            flash = 1f; wave = 1f; waveRadius = 0.6f; fuse = 0;
            sound(blastAt, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.85f);
            sound(blastAt, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 1f, 0.9f);
            sound(blastAt, SoundEvents.DRAGON_FIREBALL_EXPLODE, 0.9f, 1.3f);
            traumaNear(0.55f, 34.0);
            // Must follow the blastAt assignment, because each tail starts at blastAt.
            spawnTails();
            for (int i = 0; i < 30; i++) {
                Vec3 out = jitter(1.0);
                out = (out.lengthSqr() < 1.0e-4 ? new Vec3(0, 1, 0) : out.normalize());
                mote(blastAt, out.scale(0.3 + rnd.nextDouble() * 0.5), 14 + rnd.nextInt(10), 0.07f, carnival(i * 0.8f), WHITE, 0.015f, 0.95f);
            }
            for (int i = 0; i < 10; i++) {
                puff(blastAt.add(jitter(0.4)), jitter(0.05).add(0, 0.08, 0), 26 + rnd.nextInt(12), 0.4f, 0.06f, SMOKE, 0.34f);
            }
        }

        // The blast wave expands over its window, then lingers and fades.
        if (blown && age <= boom + waveTicks) waveRadius = reach() * clamp01((age - boom) / (float) waveTicks);
        else if (blown && wave > 0.03f) waveRadius += reach() * 0.06f;

        // 3) The blast lands on the target; then it reels.
        if (blown && !landed && age >= arrive) {
            landed = true;
            strikeTarget(1.6f, React.SCORCH);
            traumaNear(0.85f, 40.0);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.95f, 1.15f);
            sound(targetCenter, SoundEvents.FIREWORK_ROCKET_BLAST, 0.9f, 0.8f);
            sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.7f, 0.7f);
            for (int i = 0; i < 24; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4)).normalize();
                mote(targetCenter, out.scale(0.22 + rnd.nextDouble() * 0.36), 16 + rnd.nextInt(10), 0.065f, carnival(i * 1.1f), WHITE, 0.02f, 0.95f);
            }
        }
        if (age == recoilAt) {
            thrustSelf(0);
            swaySelf(4, 7f);
            // The recoil shove is added only if the impact happened.
            if (landed) recoilSelf(1.2f, 0);
            sound(source, SoundEvents.SOUL_ESCAPE.value(), 0.6f, 0.6f);
            sound(source, SoundEvents.FIRE_EXTINGUISH, 0.6f, 0.5f);
        }

        // 4) Headless smoking body.
        if (age >= recoilAt && age < reformStart) {
            smokeUp = Math.min(1f, smokeUp + 0.12f);
            if (age % 2 == 0) {
                puff(shoulders().add(jitter(0.25)).add(0, 0.3, 0), new Vec3(0, 0.11 + rnd.nextDouble() * 0.05, 0).add(jitter(0.015)), 30 + rnd.nextInt(12), 0.34f, 0.05f, SMOKE, 0.38f);
            }
        }

        // 5) The REFORM — motes spiral back down onto the shoulders while the head re-forms.
        if (age >= reformStart) {
            // Progress from reformStart to headBack; the constructor keeps that gap at least 6
            // ticks.
            reform = clamp01((age - reformStart) / (float) (headBack - reformStart));
            // Smoke decays 10% per tick, so renderDark fades it out and then skips it below 0.03.
            smokeUp *= 0.9f;
            if (age == reformStart) {
                sound(source, SoundEvents.ALLAY_ITEM_GIVEN, 0.8f, 0.9f);
                sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f, 1.5f);
            }
            if (age % 2 == 0) {
                double a = age * 0.55;
                // Motes circle the neck at radius 0.9 and start lower as reform rises, from 2.6
                // blocks above down to neck height.
                Vec3 at = shoulders().add(Math.cos(a) * 0.9, 2.6 * (1f - reform), Math.sin(a) * 0.9);
                // Each mote is aimed at the neck at 0.16 blocks per tick; the 0.9 horizontal
                // offset keeps the difference nonzero.
                mote(at, shoulders().subtract(at).normalize().scale(0.16), 9, 0.05f, carnival(age * 0.4f), WHITE, 0f, 0.95f);
            }
            if (age % 6 == 0) sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 0.8f + reform * 0.9f);
            if (age == headBack) sound(source, SoundEvents.CHORUS_FLOWER_GROW, 0.8f, 1.4f);
            // 6) Chips rain down over the field.
            if (age % 2 == 0 && age < rainEnd) rainChip();
        }

        // The tails arc out and pop in the air.
        advanceTails();
        // Both advance every tick after the blast, so tails and chips move in tick steps that
        // render reads.
        advanceChips();
        // Flash drops to 0.62 per tick and falls under the 0.03 draw threshold after eight ticks.
        flash *= 0.62f;
        // Wave stays at full strength while it expands, then shrinks by 0.84 per tick, about
        // twenty ticks to fade.
        wave *= age > boom + waveTicks ? 0.84f : 1f;
    }

    // ----- the tails ---------------------------------------------------------------------------------

    private void spawnTails() {
        for (int i = 0; i < TAILS; i++) {
            Tail tl = new Tail();
            // Evenly spaced at 45° apart, each nudged by up to 0.3 radians.
            double a = (Math.PI * 2 / TAILS) * i + rnd.nextDouble() * 0.3;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            tl.pos = blastAt;
            // Horizontal speed 0.48–0.70 and lift 0.34–0.50 per tick.
            tl.vel = out.scale(0.48 + rnd.nextDouble() * 0.22).add(0, 0.34 + rnd.nextDouble() * 0.16, 0);
            tl.born = age;
            // Each tail pops 5 to 9 ticks after the blast unless it nears the floor first.
            tl.popAt = age + 5 + rnd.nextInt(5);
            tl.color = carnival(i * 0.9f);
            // Seeded with the start point so the ribbon has two points after the first advance.
            tl.path.add(tl.pos);
            tails.add(tl);
        }
    }

    private void advanceTails() {
        for (Tail tl : tails) {
            // Popped tails freeze here but stay in the list; render draws them only for POP_TICKS
            // after the pop.
            if (tl.popped >= 0) continue;
            // Gravity of 0.03 per tick plus 1.5% drag gives the arc.
            tl.vel = tl.vel.add(0, -0.03, 0).scale(0.985);
            tl.pos = tl.pos.add(tl.vel);
            // Newest point goes first; the trim keeps at most TAIL_PATH points, which bounds the
            // ribbon length.
            tl.path.add(0, tl.pos);
            while (tl.path.size() > TAIL_PATH) tl.path.remove(tl.path.size() - 1);
            // A tail pops on schedule or once it comes within 0.3 of the floor, whichever is
            // first.
            if (age >= tl.popAt || tl.pos.y <= floorY + 0.3) {
                tl.popped = age;
                sound(tl.pos, SoundEvents.FIREWORK_ROCKET_BLAST, 0.75f, 1.1f + rnd.nextFloat() * 0.5f);
                sound(tl.pos, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.5f, 1.4f);
                traumaNear(0.08f, 24.0);
                // Its own mini flower-starburst, plus a few shards.
                for (int i = 0; i < 5; i++) burstChip(tl.pos, tl.color);
                for (int i = 0; i < POP_PETALS; i++) {
                    Vec3 out = jitter(1.0);
                    out = (out.lengthSqr() < 1.0e-4 ? new Vec3(0, 1, 0) : out.normalize());
                    mote(tl.pos, out.scale(0.18 + rnd.nextDouble() * 0.2), 12, 0.055f, tl.color, WHITE, 0.02f, 0.94f);
                }
            }
        }
    }

    private void burstChip(Vec3 at, int color) {
        if (chips.size() >= MAX_CHIPS) return;
        Chip c = new Chip();
        Vec3 out = jitter(1.0);
        out = (out.lengthSqr() < 1.0e-4 ? new Vec3(0, 1, 0) : out.normalize());
        c.pos = at;
        c.vel = out.scale(0.22 + rnd.nextDouble() * 0.2);
        // The shard points along its launch direction.
        c.axis = c.vel.normalize();
        c.color = color;
        c.life = 26 + rnd.nextInt(14);
        c.length = 0.38f + rnd.nextFloat() * 0.30f;
        c.width = 0.055f + rnd.nextFloat() * 0.04f;
        chips.add(c);
    }

    private void rainChip() {
        if (chips.size() >= MAX_CHIPS) return;
        Chip c = new Chip();
        // Rain is centred 60% of the way from source to target.
        Vec3 mid = source.add(targetCenter.subtract(source).scale(0.6));
        // Spread horizontally by the xz part of a 7-block jitter and dropped from 5 to 8.5 blocks
        // above the floor.
        c.pos = new Vec3(mid.x, floorY, mid.z).add(jitter(7.0).multiply(1, 0, 1)).add(0, 5.0 + rnd.nextDouble() * 3.5, 0);
        // Falls 0.14–0.20 per tick with a little drift.
        c.vel = new Vec3(0, -0.14 - rnd.nextDouble() * 0.06, 0).add(jitter(0.02));
        c.axis = c.vel.normalize();
        c.color = carnival(age * 0.7f);
        c.life = 30 + rnd.nextInt(10);
        c.length = 0.30f + rnd.nextFloat() * 0.25f;
        c.width = 0.05f;
        chips.add(c);
    }

    private void advanceChips() {
        Iterator<Chip> it = chips.iterator();
        while (it.hasNext()) {
            Chip c = it.next();
            // Lighter gravity than the tails, with the same drag.
            c.vel = c.vel.add(0, -0.016, 0).scale(0.985);
            c.pos = c.pos.add(c.vel);
            // An almost-stopped chip keeps its last axis instead of normalising a tiny vector.
            if (c.vel.lengthSqr() > 1.0e-5) c.axis = c.vel.normalize();
            // Removed after life advances or on reaching the floor; with life 26 it goes on the
            // 26th advance.
            if (++c.lived >= c.life || c.pos.y <= floorY + 0.05) it.remove();
        }
    }

    // ----- opaque geometry ---------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The head — swelling as it winds up, then re-forming as it returns.
        if (!blown && fuse > 0.02f) {
            // Wind-up head grows from 0.45 to 1.0 head radii, with fuse also used as its alpha.
            drawHead(buffer, cam, camLeft, camUp, headAt(), HEAD_RADIUS * (0.45f + 0.55f * fuse), t, fuse);
        } else if (reform > 0.02f) {
            // The reformed head grows from 0.12 to 1.0 head radii while its alpha rises from 0.5
            // to 1.
            drawHead(buffer, cam, camLeft, camUp, headAt(), HEAD_RADIUS * (0.12f + 0.88f * reform), t, 0.5f + 0.5f * reform);
        }

        // The blinding flash at the head.
        if (flash > 0.03f) {
            // Flash dome radius is 0.4 + 1.6·flash, cut at the floor through floorLat.
            FxGeometry.sphereBand(buffer, cam, blastAt, new Vec3(0, 1, 0), 1.6f * flash + 0.4f, floorLat(blastAt, 1.6f * flash + 0.4f), 1.57f, 2, 12, WHITE, WHITE, 0.85f * flash * fade, 0.55f * flash * fade);
            // The camera-facing ring widens as the flash fades, from 0.6 toward 3.2.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, blastAt, 2.6f * (1f - flash) + 0.6f, 0.22f, WHITE, 0.7f * flash * fade, 26);
        }

        // The expanding SHOCKWAVE — glowing rings on the ground.
        if (wave > 0.03f && waveRadius > 0.2f) {
            // Two floor-clipped domes, the inner at 82% radius, with colours drifting over time.
            float lat = floorLat(blastAt, waveRadius);
            FxGeometry.sphereBand(buffer, cam, blastAt, new Vec3(0, 1, 0), waveRadius, lat, 1.45f, 4, 16, carnival(t * 0.25f), carnival(t * 0.25f + 2.1f), 0.28f * wave * fade, 0.10f * wave * fade);
            FxGeometry.sphereBand(buffer, cam, blastAt, new Vec3(0, 1, 0), waveRadius * 0.82f, floorLat(blastAt, waveRadius * 0.82f), 1.45f, 3, 14, carnival(t * 0.25f + 3.3f), WHITE, 0.22f * wave * fade, 0.08f * wave * fade);
            // A bright rim.
            FxGeometry.ring(buffer, cam, blastAt.x, floorY + 0.06, blastAt.z, waveRadius, 0.5f, WHITE, 0.4f * wave * fade, 30);
        }

        // The tails — glowing trailing arcs with star tips, exploding in their own starbursts.
        for (Tail tl : tails) {
            // A ribbon needs at least two trail points.
            if (tl.popped < 0) {
                if (tl.path.size() >= 2) {
                    FxGeometry.ribbon(buffer, cam, camLeft, camUp, tl.path.toArray(new Vec3[0]), 0.34f, 0.04f, WHITE, tl.color, 0.85f * fade, 0f);
                    // The head of the tail — a glowing orb + a little streamer.
                    Vec3 run = tl.vel.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : tl.vel.normalize();
                    FxGeometry.sphereBand(buffer, cam, tl.pos, run, 0.22f, -1.57f, 1.57f, 1, 6, WHITE, tl.color, 0.9f * fade, 0.55f * fade);
                    // The tail's own streamers trailing it.
                    for (int i = 0; i < 3; i++) {
                        // Streamers point backward along the travel direction and swing around it
                        // over time.
                        Vec3 out = run.scale(-1).add(aroundAim(t * 0.5 + i * 2.1).scale(0.35)).normalize();
                        FxGeometry.shard(buffer, cam, tl.pos, tl.pos.add(out.scale(0.30 + 0.12 * i)), 0.045f, tl.color, WHITE, 0.7f * fade);
                    }
                    // A gleaming star tip.
                    FxGeometry.starBurst(buffer, cam, camLeft, camUp, tl.pos.x, tl.pos.y, tl.pos.z, 0.28f, 0.08f, 5, tl.color, WHITE, 0.28f * fade, t * 0.4f);
                }
            } else if (t - tl.popped < POP_TICKS) {
                float k = 1f - (t - tl.popped) / POP_TICKS;
                // A mini flower-starburst + a core flash.
                float sr = 0.6f + 2.4f * (1f - k);
                FxGeometry.sphereBand(buffer, cam, tl.pos, new Vec3(0, 1, 0), sr, floorLat(tl.pos, sr), 1.45f, 3, 12, tl.color, WHITE, 0.55f * k * fade, 0.20f * k * fade);
                for (int i = 0; i < POP_PETALS; i++) {
                    // The angle offset from the pop tick makes each tail's petals sit differently.
                    double a = (Math.PI * 2 / POP_PETALS) * i + tl.popped * 0.31;
                    Vec3 out = new Vec3(Math.cos(a), 0.35, Math.sin(a)).normalize();
                    Vec3 base = tl.pos.add(out.scale(sr * 0.7));
                    float len = Math.max(0.25f, 1.2f * (1f - k));
                    FxGeometry.shard(buffer, cam, base, base.add(out.scale(len)), 0.12f, tl.color, WHITE, 0.8f * k * fade);
                }
                float core = 0.35f + 0.55f * (1f - k);
                FxGeometry.sphereBand(buffer, cam, tl.pos, new Vec3(0, 1, 0), core, floorLat(tl.pos, core), 1.45f, 2, 10, WHITE, tl.color, 0.85f * k * fade, 0.45f * k * fade);
                // A few brief star rays.
                int rays = Math.max(2, 3);
                for (int i = 0; i < rays; i++) {
                    double a = (Math.PI * 2 / rays) * i + tl.popped * 0.31 + Math.PI / rays;
                    Vec3 d = new Vec3(Math.cos(a), -0.3, Math.sin(a)).normalize();
                    Vec3 from = tl.pos.add(d.scale(core * 0.8));
                    Vec3 to = from.add(d.scale(Math.max(0.2f, 0.9f * (1f - k))));
                    // Both ray ends are lifted to at least just above the floor.
                    FxGeometry.shard(buffer, cam, new Vec3(from.x, Math.max(floorY + 0.05, from.y), from.z), new Vec3(to.x, Math.max(floorY + 0.05, to.y), to.z), 0.08f, WHITE, tl.color, 0.6f * k * fade);
                }
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, tl.pos.x, tl.pos.y, tl.pos.z, 0.28f * k + 0.02f, 0.09f, POP_PETALS + 1, WHITE, tl.color, 0.28f * k * fade, t * 0.25f);
            }
        }

        // Burst and rain chips.
        for (Chip c : chips) {
            // Fades from 1 toward 0 over the chip's life.
            float k = 1f - (c.lived / (float) c.life);
            Vec3 tip = c.pos.add(c.axis.scale(c.length));
            FxGeometry.shard(buffer, cam, c.pos, tip, c.width, c.color, WHITE, 0.75f * k * fade);
        }

        // During the REFORM — two wisps spiralling down into the body.
        if (reform > 0.02f && reform < 1f) {
            Vec3 sh = shoulders();
            float h = (float) (3.0 * (1f - reform));
            FxGeometry.spiral(buffer, cam, sh.x, sh.y, sh.z, 0.85f, h, 2.4f, t * 0.3f, 0.12f, carnival(t * 0.2f), 0.55f * fade, 36, 1.0f);
            FxGeometry.spiral(buffer, cam, sh.x, sh.y, sh.z, 0.85f, h, 2.4f, t * 0.3f + 3.14f, 0.12f, carnival(t * 0.2f + 2f), 0.45f * fade, 36, 1.0f);
        }
    }

    /**
     * Draws the head at radius r: three drifting nested spheres, each 22% smaller than the last
     * and pulsing about 7%, plus three thin tilted bands just outside and a smoke puff, all scaled
     * by the alpha a.
     */
    private void drawHead(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 at, float r, float t, float a) {
        for (int i = 0; i < HEAD_SPARKS; i++) {
            double ph = t * (0.18 + i * 0.07) + i * 2.0;
            Vec3 c = at.add(Math.sin(ph) * r * 0.16, Math.cos(ph * 1.3) * r * 0.12, Math.cos(ph) * r * 0.16);
            float rr = r * (1f - i * 0.22f) * (1f + 0.07f * (float) Math.sin(t * 0.33 + i));
            FxGeometry.sphereBand(buffer, cam, c, new Vec3(0, 1, 0), rr, -1.57f, 1.57f, 3, 10, carnival((float) ph), carnival((float) ph + 2.2f), 0.30f * a * fade, 0.46f * a * fade);
        }
        for (int i = 0; i < 3; i++) {
            double ph = t * 0.25 + i * 2.1;
            Vec3 axis = new Vec3(Math.cos(ph), 0.45 + i * 0.2, Math.sin(ph)).normalize();
            // Latitudes of ±0.16 make each band a thin ring, and its axis turns over time.
            FxGeometry.sphereBand(buffer, cam, at, axis, r * 1.18f, -0.16f, 0.16f, 1, 12, WHITE, carnival((float) ph + 1.1f), 0.42f * a * fade, 0.42f * a * fade);
        }
        // A little smoke puff clinging to the head as it forms / re-forms.
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.5f, carnival(t * 0.2f), DEEP, 0.20f * a * fade, 12);
    }

    // ----- fog: the headless smoking body ------------------------------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // No smoke until the body smoke has built, and none after it decays.
        if (smokeUp <= 0.03f) return;
        Vec3 sh = shoulders();
        // Two staggered columns of black smoke from the cut neck.
        Vec3 top = sh.add(0, SMOKE_HEIGHT * smokeUp, 0);
        // The tall column rises to SMOKE_HEIGHT times smokeUp; the second, narrower one reaches
        // 2.07·smokeUp.
        FxGeometry.cylinder(fog, cam, sh, top, 0.35f, 1.15f, 10, SMOKE, SMOKE, 0.55f * smokeUp * fade, 0.05f * smokeUp * fade);
        FxGeometry.cylinder(fog, cam, sh, sh.add(0, 2.07 * smokeUp, 0), 0.22f, 0.55f, 8, SMOKE, SMOKE, 0.65f * smokeUp * fade, 0.20f * smokeUp * fade);
    }
}
