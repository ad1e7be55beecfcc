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

/*
 * A ground-fire move: burning seams run across the floor from the caster toward
 * the target, the floor under the target bulges and whitens, then bursts. A fire
 * column rises over the burst while rock chunks are thrown out, and afterwards
 * the seams and the crater cool to scorched stone.
 */
final class BlastBurnFx extends AbstractMoveFx {

    // palette (ARGB)
    private static final int WHITE_HOT  = 0xFFFFF6D8;
    private static final int FLAME      = 0xFFFF8A20;
    private static final int EMBER      = 0xFFD03A06;
    private static final int CRACK_RED  = 0xFF8E1A03;
    private static final int SCORCH     = 0xFF15100D;
    private static final int SOIL       = 0xFF3A2E24;
    private static final int SMOKE      = 0xFF2A2420;

    // nominal 66-tick timeline (scaled to the real duration)
    private static final int NOMINAL    = 66;
    private static final int SEED_END   = 18;   // end of the seam run
    private static final int BLOW       = 26;   // burst and column ignite
    private static final int COLUMN_END = 40;   // column gone
    private static final int COOL_END   = 62;

    // ---- scorch seams: every cut is kept, up to MAX_SEAMS ----------------------------
    private static final int SEAM_STEP    = 2;    // ticks between main seam cuts
    private static final int SEAM_JOINTS  = 5;    // segments per seam
    private static final int MAX_SEAMS    = 30;
    private static final float SEAM_JAG   = 0.55F;

    // ---- burst rig -------------------------------------------------------------------
    private static final int BULGE_PLATES = 14;
    private static final int COLUMN_SLICES = 6;
    private static final int COLUMN_SIDES = 12;
    private static final int COLUMN_LICKS = 12;
    private static final int COLUMN_RISE  = 3;   // ticks for the column to shoot up
    private static final int COLUMN_GUTTER = 8;  // ticks for the column to die down
    private static final int CHUNKS       = 26;
    private static final int CHUNK_LIFE   = 46;

    private static final int CRATER_LICKS = 6;

    private static final float HALF_PI = (float) (Math.PI / 2);

    /** A scorch seam on the floor; its jagged joints are fixed when it is cut. */
    private static final class Seam {
        Vec3 a, b;                    // endpoints on the floor
        Vec3[] pts;                   // SEAM_JOINTS+1 points from a to b
        long seed;
        boolean nearTarget;           // ends near the hearth, so it whitens fully
        int born;                     // tick it was cut; offsets its flicker
    }

    /** A floor plate that tilts up as the ground bulges before the burst. */
    private static final class Slab {
        double angle;                 // ring position around the hearth
        double radius;
        double faceAng;               // the face normal, radians in the plane
        double lean;                  // lift of the outer edge at full bulge
        float width;
        float length;
    }

    /** A rock chunk thrown out of the burst, falling as a dark boulder. */
    private static final class Chunk {
        Vec3 pos, prev, vel;
        float hx, hy, hz;
        long seed;
        double yaw;
        double spin;
        int age;
        boolean landed;
    }

    private final List<Seam> seams = new ArrayList<>();
    private final List<Slab> slabs = new ArrayList<>();
    private final List<Chunk> chunks = new ArrayList<>();

    private final Vec3 castFeet;    // the caster's position on the floor
    private final Vec3 axis;        // feet -> the target on the floor
    private final Vec3 lateral;
    /**
     * Set in the field initializer, so it reads the base class's target box once, at construction;
     * the floor height never follows the target afterwards.
     */
    private final double groundY = targetBox.minY;
    private final double bodyW, bodyH;
    private final double runLength;
    private final double bulgeRadius;
    private final double columnHeight;

    // timeline beats scaled to the duration
    private final int seedEnd, blowAt, columnEnd, coolEnd;

    /** Where the run currently ends — the cursor of the scorch. */
    private Vec3 front;
    /** Where the blast sits: follows the target's ground point until the burst, then stays
     *  where the burst happened. */
    private Vec3 hearth;
    private float blast;
    private boolean detonated;
    private boolean spent;

    BlastBurnFx(Vec3 source, Entity target, Vec3 targetFallback, float scale,
                int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        castFeet = new Vec3(source.x, groundY + 0.05, source.z);
        Vec3 flat = ground().subtract(castFeet);
        Vec3 planar = new Vec3(flat.x, 0.0, flat.z);
        // Guards against a target standing on the caster's feet; normalizing a zero vector would
        // give NaN, so the run falls back to the +X axis.
        axis = planar.lengthSqr() > 1.0E-6 ? planar.normalize() : new Vec3(1.0, 0.0, 0.0);
        // perpendicular to the axis in the floor plane
        lateral = new Vec3(-axis.z, 0.0, axis.x);

        // at least five blocks of run, even when the target stands close
        runLength = Math.max(5.0, planar.length());
        bodyW = Math.max(1.0, targetBox.getSize());
        bodyH = Math.max(1.0, targetBox.getYsize());
        bulgeRadius = Math.max(2.4, bodyW * 1.35);
        columnHeight = Math.max(9.0, bodyH * 3.2);

        seedEnd = beat(SEED_END);
        // Each later beat is pushed at least a fixed gap past the one before, so short durations
        // still keep the phases in order; for example, a duration of 10 gives seedEnd 3, blowAt 8
        // (not 4), columnEnd 23 and coolEnd 31.
        blowAt = Math.max(seedEnd + 5, beat(BLOW));
        // Leaves room for the full rise and gutter plus four ticks of hold, so column() always
        // reaches 1 before it starts to fall.
        columnEnd = Math.max(blowAt + COLUMN_RISE + COLUMN_GUTTER + 4, beat(COLUMN_END));
        // coolEnd is always above blowAt, so the divisions in cooled() and drawCraterFire never
        // divide by zero.
        coolEnd = Math.max(columnEnd + 8, beat(COOL_END));

        front = castFeet;
        hearth = ground();

        // the plates of the bulging floor
        for (int i = 0; i < BULGE_PLATES; i++) {
            Slab s = new Slab();
            s.angle = rnd.nextDouble() * Math.PI * 2;
            s.radius = bulgeRadius * (0.4 + rnd.nextDouble() * 0.9);
            s.faceAng = rnd.nextDouble() * Math.PI * 2;
            s.lean = 0.35 + rnd.nextDouble() * 0.85;
            s.width = (float) (bulgeRadius * (0.2 + rnd.nextDouble() * 0.18));
            s.length = (float) (bulgeRadius * (0.26 + rnd.nextDouble() * 0.24));
            slabs.add(s);
        }
    }

    /** Nominal-tick beat scaled to the real duration. */
    private int beat(int nominal) {
        // Rounds the scaled beat and never returns 0, so a tick-0 beat can't happen; with duration
        // 33, BLOW (26) becomes round(13.0) = 13.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** A point on the floor plane under the given position. */
    private Vec3 onFloor(Vec3 at) {
        return new Vec3(at.x, groundY + 0.05, at.z);
    }

    @Override
    protected void onTick() {
        // Decays every tick from 1 at the burst: after 20 ticks it is about 0.06, and drawBlast
        // stops drawing the dome once it falls to 0.03.
        blast *= 0.87f;
        // Runs before the phase checks so thrown chunks keep flying and landing through every
        // phase, including the cooldown.
        advanceChunks();

        // Uses <= so the last run tick at seedEnd still cuts a seam; whiten() and bulge() start
        // counting only after that tick.
        if (age <= seedEnd) {
            // phase — the scorch runs from the caster's feet toward the target
            hearth = ground();
            braceSelf(0.7f);
            if (age == 1) {
                stompSelf(0f);
                sound(castFeet, SoundEvents.FIRECHARGE_USE, 1.0f, 0.5f);
                sound(castFeet, SoundEvents.STONE_BREAK, 1.0f, 0.35f);
                sound(castFeet, SoundEvents.RAVAGER_ROAR, 0.8f, 0.3f);
                traumaNear(0.2f, 30.0);
            }
            // k reaches 1 exactly at seedEnd, so the last front lands runLength along the axis
            // plus a sine sway of at most half a block to the side.
            float k = age / (float) seedEnd;
            Vec3 next = castFeet.add(axis.scale(runLength * k))
                    .add(lateral.scale(Math.sin(k * 7.0) * 0.5));
            // With SEAM_STEP of 2, seams are only cut on even ticks, so the main seam is a chain
            // of segments each joining the previous front to the new one.
            if (age % SEAM_STEP == 0) {
                // extend the main seam to the new front
                cutSeam(front, next, false);
                front = next;
                sound(next, SoundEvents.LAVA_POP, 0.8f, 0.4f + rnd.nextFloat() * 0.25f);
            }
            // Branches fork on ticks 1, 4, 7 and so on; with the main cuts that stays within
            // MAX_SEAMS for the default 18-tick run (9 main plus 6 branches).
            if (age % 3 == 1) {
                // a side branch forks off the run
                double side = rnd.nextBoolean() ? 1.0 : -1.0;
                Vec3 tip = next.add(lateral.scale(side * (1.2 + rnd.nextDouble() * 2.6)))
                        .add(axis.scale((rnd.nextDouble() - 0.3) * 1.6));
                cutSeam(next, tip, true);
                sound(tip, SoundEvents.GRAVEL_BREAK, 0.7f, 0.4f + rnd.nextFloat() * 0.2f);
            }
            if (age % 5 == 2) sound(next, SoundEvents.TUFF_BREAK, 0.7f, 0.3f);
            traumaNear(0.02f, 30.0);
            for (int i = 0; i < 3; i++) {
                Vec3 at = next.add(lateral.scale((rnd.nextDouble() - 0.5) * 1.4));
                mote(at.add(0, 0.08, 0),
                        new Vec3(0, 0.07 + rnd.nextDouble() * 0.06, 0).add(jitter(0.03)),
                        12 + rnd.nextInt(8), 0.06f, FLAME, EMBER, -0.002f, 0.96f);
            }
            if (age % 2 == 0) {
                puff(next.add(jitter(0.4)).add(0, 0.15, 0),
                        new Vec3(0, 0.045, 0).add(jitter(0.02)),
                        22 + rnd.nextInt(10), 0.3f, 0.04f, SMOKE, 0.26f);
            }
            return;
        }

        if (age < blowAt) {
            // phase — the seams heat toward white before the burst
            hearth = ground();
            braceSelf(0.9f);
            // Passing the int age widens it to float, so whiten's division is done in floating
            // point.
            float k = whiten(age);
            if (age == seedEnd + 1) {
                sound(hearth, SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.0f, 0.5f);
                sound(hearth, SoundEvents.ROOTED_DIRT_BREAK, 0.9f, 0.4f);
            }
            if (age % 2 == 0) {
                sound(hearth, SoundEvents.NOTE_BLOCK_BELL.value(), 0.7f, 0.6f + k * 1.2f);
                sound(hearth, SoundEvents.GRAVEL_BREAK, 0.45f, 0.35f + k * 0.2f);
            }
            traumaNear(0.02f + 0.05f * k, 34.0);
            // embers and dust rising around the hearth
            for (int i = 0; i < 4; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(hearth.add(out.scale(bulgeRadius * (0.7 + rnd.nextDouble() * 0.4)))
                                .add(0, 0.12, 0),
                        out.scale(0.03).add(0, 0.1 + rnd.nextDouble() * 0.08, 0),
                        14 + rnd.nextInt(8), 0.07f,
                        FxGeometry.lerpColor(FLAME, WHITE_HOT, k), EMBER, -0.003f, 0.96f);
                if (i < 2) {
                    puff(hearth.add(out.scale(bulgeRadius)).add(0, 0.2, 0),
                            out.scale(0.04).add(0, 0.05, 0),
                            26 + rnd.nextInt(12), 0.4f, 0.05f, SOIL, 0.32f);
                }
            }
            return;
        }

        // One-shot burst block: it runs on the first tick at or after blowAt, even if ticks were
        // skipped, and sets the hearth for the last time.
        if (!detonated) {
            detonated = true;
            blast = 1f;
            hearth = ground();
            // React.SCORCH's behaviour lives in the base class; here the strike lands only once,
            // guarded by detonated.
            strikeTarget(1.7f, React.SCORCH);
            traumaNear(0.9f, 48.0);
            sound(hearth, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.35f);
            sound(hearth, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.7f);
            sound(hearth, SoundEvents.WITHER_BREAK_BLOCK, 1.0f, 0.4f);
            sound(hearth, SoundEvents.FIRECHARGE_USE, 1.0f, 0.3f);
            sound(hearth, SoundEvents.RAVAGER_ROAR, 0.9f, 0.35f);
            // Must follow the final hearth assignment, since every chunk is placed relative to the
            // hearth.
            throwFloor();
            for (int i = 0; i < 46; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(hearth.add(out.scale(bulgeRadius * 0.6)).add(0, 0.3, 0),
                        out.scale(0.16 + rnd.nextDouble() * 0.22)
                                .add(0, 0.4 + rnd.nextDouble() * 0.4, 0),
                        22 + rnd.nextInt(16), 0.11f, rnd.nextInt(3) == 0 ? WHITE_HOT : FLAME,
                        EMBER, 0.022f, 0.965f);
            }
            for (int i = 0; i < 14; i++) {
                puff(hearth.add(jitter(bulgeRadius)).add(0, 0.4, 0),
                        new Vec3(0, 0.11, 0).add(jitter(0.06)),
                        34 + rnd.nextInt(16), 0.55f, 0.075f, SMOKE, 0.36f);
            }
        }

        // Has no else, so the burst tick also runs this phase in the same call.
        if (age <= columnEnd) {
            // phase — the column shoots up, holds, then gutters
            pressTarget(0.7f);
            if (age == blowAt + 1) sound(hearth, SoundEvents.FIRE_AMBIENT, 1.0f, 0.4f);
            if (age % 3 == 0) {
                sound(hearth.add(0, columnHeight * 0.4, 0), SoundEvents.LAVA_POP, 0.8f,
                        0.4f + rnd.nextFloat() * 0.3f);
            }
            if (age % 4 == 0) traumaNear(0.05f, 34.0);
            // The column's height scales mote spawn heights, so embers appear only within the part
            // of the column that has risen so far.
            float col = column(age);
            for (int i = 0; i < 4; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(hearth.add(out.scale(bodyW * 0.7))
                                .add(0, rnd.nextDouble() * columnHeight * col, 0),
                        out.scale(0.05).add(0, 0.22 + rnd.nextDouble() * 0.18, 0),
                        16 + rnd.nextInt(10), 0.09f,
                        rnd.nextBoolean() ? WHITE_HOT : FLAME, EMBER, -0.004f, 0.96f);
            }
            if (age % 2 == 0) {
                puff(hearth.add(jitter(bodyW * 0.7)).add(0, columnHeight * col * 0.85, 0),
                        new Vec3(0, 0.13, 0).add(jitter(0.05)),
                        32 + rnd.nextInt(16), 0.55f, 0.07f, SMOKE, 0.34f);
            }
            return;
        }

        // One-shot end of the column, run on the first tick after columnEnd.
        if (!spent) {
            spent = true;
            swaySelf(3, 16f);
            recoilSelf(0.6f, 0f);
            sound(hearth, SoundEvents.LAVA_EXTINGUISH, 1.0f, 0.4f);
            sound(source, SoundEvents.FIRE_EXTINGUISH, 0.8f, 0.5f);
        }
        // phase — smoke at the caster; the crater gives up its last embers
        if (age < coolEnd) {
            if (age % 2 == 0) {
                puff(source.add(dir.scale(0.3)).add(jitter(0.25)),
                        dir.scale(0.025).add(0, 0.06, 0).add(jitter(0.02)),
                        30 + rnd.nextInt(16), 0.34f, 0.05f, SMOKE, 0.34f);
            }
            if (age % 3 == 0) {
                mote(hearth.add(jitter(bulgeRadius * 0.8)).add(0, 0.2, 0),
                        new Vec3(0, 0.06 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                        18 + rnd.nextInt(12), 0.06f, EMBER, CRACK_RED, -0.002f, 0.96f);
            }
            if (age % 6 == 0) sound(hearth, SoundEvents.LAVA_POP, 0.6f, 0.5f + rnd.nextFloat() * 0.3f);
            if (age % 8 == 4) {
                sound(source, SoundEvents.FIRE_EXTINGUISH, 0.45f, 0.75f + rnd.nextFloat() * 0.3f);
            }
        }
    }

    // ---- helpers -------------------------------------------------------------------

    /** How white-hot the seams are, 0..1 between the end of the run and the burst. */
    private float whiten(float t) {
        // Takes float t so render-time partial ticks interpolate smoothly; it is capped at 1 once
        // blowAt is reached.
        if (t <= seedEnd) return 0;
        // blowAt - seedEnd is at least 5 by construction, so this never divides by zero.
        return Math.min(1f, (t - seedEnd) / (blowAt - seedEnd));
    }

    /** How far the scorch has cooled, 0..1 from the burst to the end of the cooldown. */
    private float cooled(float t) {
        if (t <= blowAt) return 0;
        return Math.min(1f, (t - blowAt) / (coolEnd - blowAt));
    }

    /** Floor bulge, 0..1: rises between the end of the run and the burst, gone once the
     *  burst has happened. */
    private float bulge(float t) {
        // Drops straight to 0 on the burst tick because detonated is set in onTick, so the plates
        // vanish rather than sink back.
        if (t <= seedEnd || detonated) return 0;
        return Math.min(1f, (t - seedEnd) / (blowAt - seedEnd));
    }

    /** The column's rise and gutter, 0..1 (1 = fully formed). */
    private float column(float t) {
        if (t < blowAt) return 0;
        // Rises linearly over COLUMN_RISE ticks, for example 1/3 at one tick past blowAt.
        if (t < blowAt + COLUMN_RISE) return (t - blowAt) / COLUMN_RISE;
        if (t < columnEnd - COLUMN_GUTTER) return 1f;
        // Falls linearly to 0 at columnEnd and stays clamped at 0 after it.
        return Math.max(0f, (columnEnd - t) / (float) COLUMN_GUTTER);
    }

    // ---- builders ------------------------------------------------------------------

    /** Cuts a seam from a to b, held as a handful of jagged joints on the floor. */
    private void cutSeam(Vec3 a, Vec3 b, boolean branch) {
        // New cuts past the cap are dropped quietly, so a long run ends with its last seams
        // missing rather than its first ones.
        if (seams.size() >= MAX_SEAMS) return;
        Seam s = new Seam();
        s.a = onFloor(a);
        s.b = onFloor(b);
        s.seed = rnd.nextLong();
        // Kept only to offset the flicker phase in drawSeamFire, so seams cut on different ticks
        // don't pulse together.
        s.born = age;
        // seams ending near the hearth whiten fully with it; branches get a wider reach
        double near = bulgeRadius * 2.2;
        double reach = branch ? near * 1.4 : near;
        // Tested against the hearth as it is at cut time, which may differ from where the burst
        // finally happens.
        s.nearTarget = b.distanceToSqr(hearth) < reach * reach;
        s.pts = new Vec3[SEAM_JOINTS + 1];
        // A private Random seeded per seam fixes the joints once, so they don't move from frame to
        // frame.
        Random r = new Random(s.seed);
        s.pts[0] = s.a;
        // The end joints are the exact endpoints, so consecutive main seams meet without gaps.
        for (int i = 1; i < SEAM_JOINTS; i++) s.pts[i] = seamJoint(s, i, r);
        s.pts[SEAM_JOINTS] = s.b;
        seams.add(s);
    }

    private Vec3 seamJoint(Seam s, int i, Random r) {
        float k = i / (float) SEAM_JOINTS;
        Vec3 straight = s.a.lerp(s.b, k);
        // biggest wander at mid-stroke, pinned at both ends
        double spread = (1.0 - Math.abs(k * 2 - 1)) * SEAM_JAG;
        return new Vec3(straight.x + (r.nextDouble() - 0.5) * 2 * spread, groundY + 0.05,
                straight.z + (r.nextDouble() - 0.5) * 2 * spread);
    }

    /** Chunks thrown out by the burst: two of every five slump out at the crater lip, the
     *  rest fly off in a high arc. */
    private void throwFloor() {
        for (int i = 0; i < CHUNKS; i++) {
            // A fixed step between indices, plus up to half a radian of random offset, spreads the
            // chunks' directions around the circle.
            double a = i * 0.241660973353061 + rnd.nextDouble() * 0.5;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Indices 0 and 1 of every five are lip chunks, so 11 of the 26 slump and 15 fly.
            boolean lip = (i % 5) < 2;
            Chunk c = new Chunk();
            c.hx = (float) (0.28 + rnd.nextDouble() * 0.32);
            c.hy = (float) (0.16 + rnd.nextDouble() * 0.2);
            c.hz = (float) (0.28 + rnd.nextDouble() * 0.32);
            if (lip) {
                c.pos = hearth.add(out.scale(bulgeRadius * (1.0 + rnd.nextDouble() * 0.7)))
                        .add(0, 0.25 + c.hy, 0);
                c.vel = out.scale(0.1 + rnd.nextDouble() * 0.08).add(0, 0.12, 0);
            } else {
                c.pos = hearth.add(out.scale(bulgeRadius * 0.9)).add(0, 0.4 + c.hy, 0);
                c.vel = out.scale(0.22 + rnd.nextDouble() * 0.3)
                        .add(0, 0.34 + rnd.nextDouble() * 0.28, 0);
            }
            c.prev = c.pos;
            c.seed = rnd.nextLong();
            c.yaw = rnd.nextDouble() * Math.PI * 2;
            c.spin = (rnd.nextDouble() - 0.5) * 0.5;
            chunks.add(c);
        }
    }

    /** Rock chunks: ballistic arcs that land and rest until their life runs out. */
    private void advanceChunks() {
        Iterator<Chunk> it = chunks.iterator();
        while (it.hasNext()) {
            Chunk c = it.next();
            // prev is updated before any move, so renderers can lerp from the last tick's position
            // to this one.
            c.prev = c.pos;
            if (!c.landed) {
                // Gravity is added first, then the total is damped by 1.5% per tick.
                c.vel = c.vel.add(0, -0.045, 0).scale(0.985);
                c.pos = c.pos.add(c.vel);
                c.yaw += c.spin;
                // Lands once the centre drops below half a height above the floor, then snaps to
                // three quarters of a height so the block looks settled into the ground.
                if (c.pos.y <= groundY + c.hy) {
                    c.pos = new Vec3(c.pos.x, groundY + c.hy * 0.75, c.pos.z);
                    c.landed = true;
                    c.vel = Vec3.ZERO;
                    sound(c.pos, SoundEvents.STONE_FALL, 0.5f, 0.4f + rnd.nextFloat() * 0.25f);
                }
            }
            // Removes the chunk through the iterator, which is what lets this loop remove entries
            // while walking the list.
            if (++c.age >= CHUNK_LIFE) it.remove();
        }
    }

    // ---- renders -------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        drawSeamFire(buffer, cam, camLeft, camUp, t);
        drawColumn(buffer, cam, camLeft, camUp, t);
        drawBlast(buffer, cam, camLeft, camUp, t);
        drawCraterFire(buffer, cam, camLeft, camUp, t);
        drawHotChunks(buffer, cam, t);
    }

    /** The scorch seams — each segment a glowing strip fading out to its edges, whitening
     *  with the heat and cooling to scorch after the burst. */
    private void drawSeamFire(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        float cool = cooled(t);
        // Once fully cooled the glowing strips stop drawing; the dark seam shadows from renderDark
        // stay.
        if (cool >= 1f) return;
        float white = whiten(t);
        for (Seam s : seams) {
            float hot = s.nearTarget ? white : white * 0.45f;
            // warm orange by default; the seams near the target run white
            int base = FxGeometry.lerpColor(CRACK_RED, FLAME, 0.4f + hot * 0.6f);
            int core = FxGeometry.lerpColor(base, WHITE_HOT, hot);
            int color = FxGeometry.lerpColor(core, SCORCH, cool);
            // Adding born to the phase is what makes each seam flicker out of step with the
            // others.
            float flick = 0.7f + 0.3f * (float) Math.abs(Math.sin(t * 0.22 + s.born));
            float a = (1f - cool) * flick * fade;
            for (int i = 0; i < SEAM_JOINTS; i++) {
                Vec3 p0 = s.pts[i];
                Vec3 p1 = s.pts[i + 1];
                // perpendicular of this segment
                Vec3 side = new Vec3(-(p1.z - p0.z), 0, p1.x - p0.x);
                // A zero-length segment has no normal; falling back to lateral avoids normalizing
                // a zero vector.
                side = side.lengthSqr() < 1.0E-6 ? lateral : side.normalize();
                Vec3 c0 = new Vec3(p0.x, groundY + 0.07, p0.z);
                Vec3 c1 = new Vec3(p1.x, groundY + 0.07, p1.z);
                // bright along the seam, fading out to either side
                for (int p = -1; p <= 1; p += 2) {
                    // Outer edges sit slightly lower with alpha 0, so each strip is a ridge fading
                    // to either side.
                    Vec3 e0 = c0.add(side.scale(0.20 * p)).subtract(0, 0.015, 0);
                    Vec3 e1 = c1.add(side.scale(0.20 * p)).subtract(0, 0.015, 0);
                    FxGeometry.quadShaded(buffer, cam,
                            c0.x, c0.y, c0.z, color, 0.85f * a,
                            c1.x, c1.y, c1.z, color, 0.85f * a,
                            e1.x, e1.y, e1.z, color, 0f,
                            e0.x, e0.y, e0.z, color, 0f);
                }
            }
        }
    }

    /** The column: a tapering stack of fire cylinders under a flat crown, with licks curling
     *  around its base. */
    private void drawColumn(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            float t) {
        float col = column(t);
        // Skips the near-invisible first and last moments of the column.
        if (col <= 0.02f) return;
        double h = columnHeight * col;
        Vec3 foot = new Vec3(hearth.x, groundY + 0.05, hearth.z);
        float baseR = (float) (bodyW * 0.68);
        float topR = (float) (bodyW * 0.34);
        float a = col * fade;

        // stacked slices tapering upward, each radius churning over time
        for (int s = 0; s < COLUMN_SLICES; s++) {
            float k0 = s / (float) COLUMN_SLICES;
            float k1 = (s + 1) / (float) COLUMN_SLICES;
            Vec3 p0 = foot.add(0, h * k0, 0);
            Vec3 p1 = foot.add(0, h * k1, 0);
            float churn0 = 1.0f + 0.12f * (float) Math.sin(t * 0.8 + k0 * 9.0);
            float churn1 = 1.0f + 0.12f * (float) Math.sin(t * 0.8 + k1 * 9.0);
            float r0 = (baseR + (topR - baseR) * k0) * churn0;
            float r1 = (baseR + (topR - baseR) * k1) * churn1;
            // faint outer shell, brighter fire inside
            FxGeometry.cylinder(buffer, cam, p0, p1, r0 * 1.45f, r1 * 1.45f, COLUMN_SIDES,
                    CRACK_RED, EMBER, 0.2f * a, 0.12f * a);
            FxGeometry.cylinder(buffer, cam, p0, p1, r0, r1, COLUMN_SIDES,
                    FxGeometry.lerpColor(EMBER, FLAME, k0),
                    FxGeometry.lerpColor(FLAME, WHITE_HOT, k1), 0.45f * a, 0.35f * a);
        }
        // hot inner shaft
        FxGeometry.cylinder(buffer, cam, foot, foot.add(0, h, 0), baseR * 0.3f, topR * 0.22f,
                8, WHITE_HOT, WHITE_HOT, 0.9f * a, 0.35f * a);
        // flat crown at the top
        Vec3 top = foot.add(0, h, 0);
        FxGeometry.disc(buffer, cam, top, new Vec3(0, 1, 0), (float) (bodyW * 1.3 * col),
                18, WHITE_HOT, FLAME, 0.45f * a, 0f);
        // licks curling around the column base
        for (int i = 0; i < COLUMN_LICKS; i++) {
            double ang = i * (Math.PI * 2 / COLUMN_LICKS) + t * 0.13;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 at = foot.add(out.scale(baseR * 0.95));
            Vec3 curl = new Vec3(-out.z, 0, out.x).scale(bodyW * 0.45);
            FxGeometry.flameLick(buffer, cam, camLeft, camUp, at.x, at.y,
                    at.z, (float) (h * (0.3 + 0.2 * Math.abs(Math.sin(ang * 2 + t * 0.3)))),
                    0.34f, (float) curl.x, (float) curl.z, EMBER, FLAME, WHITE_HOT, 0.8f * a,
                    (float) (t * 0.5 + i * 1.6), 6);
        }
    }

    /** The burst itself: a white-hot bloom over the hearth, three ground shockwave rims running
     *  long, and the dome burst. */
    private void drawBlast(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           float t) {
        if (!detonated) return;
        float since = t - blowAt;
        Vec3 g = new Vec3(hearth.x, groundY + 0.06, hearth.z);
        // floor bloom: a flat disc of light spreading over the burst footprint
        float alpha = Math.max(0f, 1f - since / 10f);
        if (alpha > 0.02f) {
            FxGeometry.disc(buffer, cam, g, new Vec3(0, 1, 0),
                    (float) (bulgeRadius * (1.0 + (1f - alpha) * 4.5)), 30, WHITE_HOT, FLAME,
                    0.4f * alpha * fade, 0f);
        }
        // three ring rims rolling out with staggered starts
        for (int i = 0; i < 3; i++) {
            // Each rim starts three ticks after the one before and runs sixteen ticks; the runs
            // end at 16, 19 and 22 ticks after the burst.
            float run = (since - i * 3f) / 16f;
            if (run <= 0f || run >= 1f) continue;
            FxGeometry.ring(buffer, cam, g.x, g.y + i * 0.01, g.z,
                    (float) (bulgeRadius + run * (runLength * 0.9 + 6.0)), 0.8f - i * 0.2f,
                    i == 0 ? WHITE_HOT : FLAME, 0.5f * (1f - run) * fade, 42);
        }
        // The dome and camera ring last only while blast is above 0.03; the rims above keep
        // drawing after that.
        if (blast <= 0.03f) return;
        FxGeometry.sphereBand(buffer, cam, new Vec3(hearth.x, groundY + 0.05, hearth.z),
                new Vec3(0, 1, 0), (float) (bodyW * 2.4 * blast), 0f, HALF_PI,
                4, 16, FLAME, WHITE_HOT, 0.45f * blast * fade, 0.7f * blast * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp,
                hearth.add(0, bodyH * 0.5, 0), (float) (bodyW * (1.0 + (1f - blast) * 5.5)),
                0.32f, WHITE_HOT, 0.6f * blast * fade, 34);
    }

    /** The burning crater floor after the burst, with a ring of small licks inside it,
     *  fading as the scorch cools. */
    private void drawCraterFire(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                                float t) {
        if (!detonated) return;
        // Matches cooled(): it goes from 1 at the burst to 0 at coolEnd.
        float heat = Math.max(0f, 1f - (t - blowAt) / (float) (coolEnd - blowAt));
        if (heat <= 0.03f) return;
        Vec3 g = new Vec3(hearth.x, groundY + 0.04, hearth.z);
        FxGeometry.disc(buffer, cam, g, new Vec3(0, 1, 0), (float) (bulgeRadius * 0.95), 24,
                FxGeometry.lerpColor(EMBER, WHITE_HOT, heat), CRACK_RED, 0.3f * heat * fade,
                0.04f * heat * fade);
        for (int i = 0; i < CRATER_LICKS; i++) {
            double ang = i * (Math.PI * 2 / CRATER_LICKS) + t * 0.05;
            Vec3 at = MoveFxDraw.onFlatRing(g, (float) (bulgeRadius * 0.55), ang);
            FxGeometry.flameLick(buffer, cam, camLeft, camUp, at.x, at.y,
                    at.z, (float) (bodyH * 0.35 * heat), 0.26f, 0f, 0f,
                    CRACK_RED, EMBER, FLAME, 0.75f * heat * fade, (float) (t * 0.45 + i * 2.2), 6);
        }
    }

    /** Glowing rock chunks: hot while in flight, fading once they have landed. */
    private void drawHotChunks(VertexConsumer buffer, Vec3 cam, float t) {
        // t minus age is the fraction of the current tick; it is clamped to 0..1 so the lerp never
        // overshoots the chunk's position.
        float pt = Math.max(0f, Math.min(1f, t - age));
        for (Chunk c : chunks) {
            float k = 1f - c.age / (float) CHUNK_LIFE;
            // in flight the glow drops with age; landed chunks fade over their remaining life
            float glow = c.landed ? k * 0.6f : Math.max(0.25f, 0.95f - c.age / 18f);
            if (glow <= 0.03f) continue;
            Vec3 p = c.prev.lerp(c.pos, pt);
            FxGeometry.boulder(buffer, cam, p, c.hx, c.hy, c.hz, 0.3f, c.seed,
                    c.yaw + c.spin * pt, FLAME, EMBER, 0.45f * glow * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        drawSeamShadow(fog, cam);
        drawBulge(fog, cam, t);
        drawCrater(fog, cam, t);
        drawDarkChunks(fog, cam, t);
    }

    /** Dark strips under every scorch seam. */
    private void drawSeamShadow(VertexConsumer fog, Vec3 cam) {
        for (Seam s : seams) {
            float a = 0.9f * fade;
            for (int i = 0; i < SEAM_JOINTS; i++) {
                Vec3 p0 = s.pts[i];
                Vec3 p1 = s.pts[i + 1];
                Vec3 dir = p1.subtract(p0);
                Vec3 side = new Vec3(-dir.z, 0, dir.x);
                // Same degenerate-segment fallback as the glowing strips, so the shadow lines up
                // with the fire above it.
                side = side.lengthSqr() < 1.0E-6 ? lateral : side.normalize();
                Vec3 w = side.scale(0.22);
                Vec3 a0 = p0.subtract(w).subtract(0, 0.01, 0);
                Vec3 a1 = p0.add(w).subtract(0, 0.01, 0);
                Vec3 b0 = p1.subtract(w).subtract(0, 0.01, 0);
                Vec3 b1 = p1.add(w).subtract(0, 0.01, 0);
                FxGeometry.quadShaded(fog, cam,
                        a0.x, a0.y, a0.z, SCORCH, a,
                        a1.x, a1.y, a1.z, SCORCH, a,
                        b1.x, b1.y, b1.z, SOIL, a * 0.7f,
                        b0.x, b0.y, b0.z, SOIL, a * 0.7f);
            }
        }
    }

    /** The floor bulging before the burst: plates around the hearth tilt their outer edges
     *  up as the bulge grows. */
    private void drawBulge(VertexConsumer fog, Vec3 cam, float t) {
        float up = bulge(t);
        if (up <= 0.02f) return;
        float a = 0.95f * fade;
        Vec3 g = new Vec3(hearth.x, groundY + 0.04, hearth.z);
        for (Slab s : slabs) {
            Vec3 at = MoveFxDraw.onFlatRing(g, (float) s.radius, s.angle);
            Vec3 face = new Vec3(Math.cos(s.faceAng), 0, Math.sin(s.faceAng));
            Vec3 wide = new Vec3(-face.z, 0, face.x).scale(s.width);
            Vec3 in = at.subtract(face.scale(s.length));
            // Only the outer edge lifts; the inner edge stays on the floor, so each plate tilts
            // outward from the hearth line through its centre.
            Vec3 out = at.add(face.scale(s.length)).add(0, up * s.lean, 0);
            FxGeometry.quadShaded(fog, cam,
                    in.x - wide.x, in.y, in.z - wide.z, SCORCH, a,
                    in.x + wide.x, in.y, in.z + wide.z, SCORCH, a,
                    out.x + wide.x, out.y, out.z + wide.z, SOIL, a * 0.9f,
                    out.x - wide.x, out.y, out.z - wide.z, SOIL, a * 0.9f);
        }
    }

    /** The dark crater floor, opening over the first ticks after the burst. */
    private void drawCrater(VertexConsumer fog, Vec3 cam, float t) {
        if (!detonated) return;
        // The crater disc grows from nothing to full size over five ticks after the burst.
        float open = Math.min(1f, (t - blowAt) / 5f);
        float a = 0.92f * open * fade;
        Vec3 g = new Vec3(hearth.x, groundY + 0.03, hearth.z);
        FxGeometry.disc(fog, cam, g, new Vec3(0, 1, 0), (float) (bulgeRadius * 1.05 * open), 26,
                SCORCH, SOIL, a, a * 0.45f);
    }

    /** Dark bodies of the thrown chunks, fading near the end of their life. */
    private void drawDarkChunks(VertexConsumer fog, Vec3 cam, float t) {
        float pt = Math.max(0f, Math.min(1f, t - age));
        for (Chunk c : chunks) {
            float k = 1f - c.age / (float) CHUNK_LIFE;
            Vec3 h = c.prev.lerp(c.pos, pt);
            FxGeometry.boulder(fog, cam, h, c.hx * 0.75f, c.hy * 0.75f, c.hz * 0.75f, 0.36f,
                    c.seed, c.yaw + c.spin * pt, SOIL, SCORCH, 0.95f * Math.min(1f, k * 3f) * fade);
        }
    }
}
