package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Mighty Cleave.
 * The user hones a stone slab to an edge, raises it and brings it down in a chop. On contact a blue
 * glass pane in front of the target splits open, the target spins, and stone chunks break off the
 * slab and fall under gravity.
 */
final class MightyCleaveFx extends AbstractMoveFx {
    private static final int STONE = 0xFF7C756C, STONE_DARK = 0xFF2E2A26, HONED = 0xFFFFF6E6,
            SPARK = 0xFFFFC46A, SPARK_DEEP = 0xFFB35A12, GUARD_BLUE = 0xFF9FB8C6, GUARD_DEEP = 0xFF5C707C,
            GUARD_RIM = 0xFFDCE8EE, GRIT = 0xFF544C42;

    private static final int NOMINAL = 52, HONE_END = 14, SWING_START = 26, SWING_TICKS = 4,
            PANE_LEAD = 4, SPLIT_TICKS = 14, CRUMBLE_START = 36, MOVE_END = 52;
    private static final double RAISE_ANGLE = -0.55, FALL_ANGLE = 2.25;

    private static final int SWOOSH_POINTS = 7, SWOOSH_LIFE = 9, PANE_BARS = 6,
            WAKE_POINTS = 6, DRAG_POINTS = 5, LAND_CHIPS = 14, CRUMBLE_CHUNKS = 10;
    private static final float CHUNK_GRAVITY = 0.036f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;

    // falling chunks, stepped in ticks for a ballistic arc, drawn with the slab's stone
    private static final class Chunk {
        Vec3 pos, prev, vel;
        double yaw, spin;
        float size;
        long seed;
        boolean resting;
    }

    private final List<Chunk> chunks = new ArrayList<>();
    private final Deque<Vec3> wake = new ArrayDeque<>();  // the slab's passage scouring the ground
    private final Deque<Vec3> drag = new ArrayDeque<>();  // where the edge bit, ticks back
    private final double groundY, bodyW, bodyH, hw;
    private final int honeEnd, swingStart, swingTicks, landAt, paneAt, crumbleAt, endTick, shedEnd;

    private Vec3 aimFlat, lateral, guardAt;
    private float edge, flash;        // honed keenness; impact flash
    private boolean cocked, swung, split, crumbling;
    private int chunksShed;

    MightyCleaveFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.groundY = targetBox.minY;
        this.bodyW = Math.max(1, targetBox.getSize());
        this.bodyH = Math.max(1, targetBox.getYsize());
        this.hw = Math.max(0.6, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
        this.honeEnd = Math.max(4, beat(HONE_END));
        // Clamped so the windup always lasts at least 4 ticks after honing, even when a short
        // duration squeezes the beats together.
        this.swingStart = Math.max(honeEnd + 4, beat(SWING_START));
        this.swingTicks = Math.max(2, beat(SWING_TICKS));
        this.landAt = swingStart + swingTicks;
        // The pane rises PANE_LEAD ticks before impact, but never before the swing starts.
        // Example: swingStart 26 and swingTicks 4 give landAt 30 and paneAt 26.
        this.paneAt = Math.max(swingStart, landAt - PANE_LEAD);
        this.crumbleAt = Math.max(landAt + 4, beat(CRUMBLE_START));
        // Leaves at least CRUMBLE_CHUNKS ticks after crumbleAt so the chunks can be shed, but
        // never runs past the whole effect's duration.
        this.endTick = Math.min(duration, Math.max(crumbleAt + CRUMBLE_CHUNKS, beat(MOVE_END)));
        // Chunk shedding stops 6 ticks before the end, so the last chunks have time to fall, and
        // it always spans at least 2 ticks after crumbleAt.
        this.shedEnd = Math.max(crumbleAt + 2, endTick - 6);
        reaim();
        this.guardAt = paneCenter();
    }

    private int beat(int nominal) {
        // Rescales a nominal tick from the 52-tick design timeline to the actual duration, never
        // below 1. Example: duration 26 makes beat(14) = round(14*26/52) = 7, and duration 104
        // makes it 28. Multiplying before dividing keeps the float ratio exact for these sizes.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    @Override
    protected void onMissed() {
        // until the strike lands, the pane follows the target
        if (!split) { reaim(); guardAt = paneCenter(); }
    }

    private void reaim() {
        Vec3 run = new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z);
        // If the target is straight above or below the source, the horizontal run is near zero. A
        // fixed +X aim avoids normalizing a zero vector.
        aimFlat = run.lengthSqr() > 1.0e-6 ? run.normalize() : new Vec3(1, 0, 0);
        // Horizontal perpendicular to aimFlat: a 90° rotation about Y, which stays unit length
        // because aimFlat is unit and flat.
        lateral = new Vec3(-aimFlat.z, 0, aimFlat.x);
    }

    private AABB body() {
        // Once the user is gone or removed, a fixed box around the source stands in for the user's
        // body, so every size derived from it stays defined.
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
    }

    private double userHeight() { return Math.max(1, body().getYsize()); }
    private double userHalf() {
        AABB b = body(); return Math.max(0.4, Math.max(b.getXsize(), b.getZsize()) * 0.5);
    }

    /** Shoulder / hold point the slab swings about. */
    private Vec3 pivot() {
        AABB b = body();
        return new Vec3(b.getCenter().x, b.minY + userHeight() * 0.72, b.getCenter().z);
    }

    // ---- the slab: length along blade, driven only by how much of it is left -------------------

    /** Fraction of the slab still whole: 1.0 honed, thinning to zero as it crumbles at the end. */
    private float slabLeft(float t) {
        if (t <= crumbleAt) return 1f;
        // Thins linearly over endTick - crumbleAt - 2 ticks, with a divisor of at least 1.
        // Example: crumbleAt 36 and endTick 52 give 14 ticks, so at t = 43 the value is 0.5.
        return Math.max(0f, 1f - (t - crumbleAt) / (float) Math.max(1, endTick - crumbleAt - 2));
    }

    private double slabHalfLen(float t) { return userHeight() * 0.62 * slabLeft(t); }
    private double slabHalfWide() { return userHeight() * 0.30; }   // a brick of stone, not a blade
    private double slabHalfThick() { return userHeight() * 0.075; }

    private float strokeP(float t) {
        if (t <= swingStart) return 0f;
        // Quadratic easing makes the chop start slowly and reach full speed at impact. At k = 0.5
        // only a quarter of the arc has been covered.
        float k = (t - swingStart) / swingTicks;
        return k >= 1f ? 1f : k * k;
    }

    /** Current aim of the slab's length axis. */
    private Vec3 along(float t) {
        if (t <= honeEnd) return aimFlat;
        // Angle measured from vertical, toward the aim. RAISE_ANGLE is negative, so the slab
        // starts tilted back over the shoulder. FALL_ANGLE is past pi/2, so it ends pointing below
        // horizontal, and tip() clamps it to the ground.
        double a = RAISE_ANGLE + (FALL_ANGLE - RAISE_ANGLE) * strokeP(t);
        Vec3 swing = UP.scale(Math.cos(a)).add(aimFlat.scale(Math.sin(a))).normalize();
        // Over the first 3 ticks after honing, the slab blends from lying flat along the aim into
        // the swing axis. Without this it would snap upright in a single tick.
        float ease = Math.min(1f, (t - honeEnd) / 3f);          // raise the slab smoothly into the cock
        return aimFlat.scale(1f - ease).add(swing.scale(ease)).normalize();
    }

    /** The flat of the brick (its width axis), kept perpendicular to the length. */
    private Vec3 wideAxis(Vec3 along) {
        Vec3 w = lateral.cross(along);
        // If the length axis is parallel to lateral, the cross product vanishes. UP is returned
        // instead so the box never gets a NaN axis.
        return w.lengthSqr() < 1.0e-6 ? UP : w.normalize();
    }

    /** Where the slab's centre sits: at the user's flank while honing, then out from the shoulder. */
    private Vec3 slabCenter(float t) {
        // sways back and forth along the aim while being honed
        double swing = Math.sin(t * 0.55) * userHeight() * 0.30;
        Vec3 flank = body().getCenter()
                .add(lateral.scale(userHalf() * 1.05))
                .add(aimFlat.scale(swing))
                .add(0, userHeight() * 0.05, 0);
        if (t <= honeEnd) return flank;
        // The slab's centre sits half its current length out along the axis from the shoulder. As
        // slabLeft shrinks, the slab pulls in toward the hands.
        Vec3 shoulder = pivot().add(along(t).scale(slabHalfLen(t) + userHalf() * 0.25));
        float ease = Math.min(1f, (t - honeEnd) / 3f);
        return flank.lerp(shoulder, ease);
    }

    /** The slab's honed edge — its leading long face. */
    private Vec3 edgeCenter(float t) {
        return slabCenter(t).subtract(wideAxis(along(t)).scale(slabHalfWide() * 1.16));
    }

    /** Point where the honing scrapes: rides back and forth along the edge. */
    private Vec3 honePoint(float t) {
        double u = Math.sin(t * 0.55 + 1.2);    // grit slides along the blade
        return edgeCenter(t).add(along(t).scale(slabHalfLen(t) * u));
    }

    /** The working end of the slab, kept just above the ground. */
    private Vec3 tip(float t) {
        Vec3 p = edgeCenter(t).add(along(t).scale(slabHalfLen(t)));
        // Keeps the working end 0.08 above the target's feet so it never sinks below the ground
        // plane used by the effect.
        return p.y < groundY + 0.08 ? new Vec3(p.x, groundY + 0.08, p.z) : p;
    }

    private Vec3 paneCenter() {
        // in front of the target, on the side facing the user
        return new Vec3(targetCenter.x, targetBox.minY + bodyH * 0.55, targetCenter.z)
                .subtract(aimFlat.scale(hw + bodyW * 0.30));
    }

    private double paneHalfWide() { return bodyW * 0.85; }
    private double paneHalfHigh() { return bodyH * 0.60; }

    private float guard(float t) {   // raised late in the approach, burst open by the landing
        if (t < paneAt) return 0f;
        // Fades in over the lead ticks. The divisor of at least 1 guards the case where paneAt
        // equals landAt.
        if (t < landAt) return Math.min(1f, (t - paneAt) / Math.max(1f, landAt - paneAt));
        return Math.max(0f, 1f - (t - landAt) / (float) SPLIT_TICKS);
    }

    private float open(float t) {
        if (t < landAt) return 0f;
        return Math.min(1f, (t - landAt) / (float) SPLIT_TICKS);
    }

    @Override
    protected void onTick() {
        flash *= 0.83f;
        // The aim keeps tracking a moving target until impact. After that, aimFlat and lateral are
        // frozen so the split pane and chunks don't turn.
        if (!swung) reaim();

        if (age == 1) {
            // the slab leaves the ground
            sound(source, SoundEvents.DEEPSLATE_BREAK, 0.9f, 0.45f);
            sound(source, SoundEvents.STONE_BREAK, 0.8f, 0.4f);
            sound(source, SoundEvents.GRINDSTONE_USE, 0.85f, 0.55f);
        }

        // honing: grit scraping along the edge, which grows keener with every pass
        if (age <= honeEnd) {
            gatherSelf(0.5f + 0.5f * edge);
            // Reaches full keenness exactly at honeEnd: it gains 1/honeEnd per tick, capped at 1.
            edge = Math.min(1f, edge + 1f / honeEnd);
            Vec3 at = honePoint(age);
            // Every 4th tick plays the grindstone. Odd ticks alternate tuff and stone scrapes,
            // because age%4 is 1 or 3. Other even ticks play nothing here.
            if (age % 4 == 0) sound(at, SoundEvents.GRINDSTONE_USE, 0.6f, 0.6f + edge * 0.6f);
            else if (age % 2 == 1) sound(at,
                    age % 4 == 1 ? SoundEvents.TUFF_BREAK : SoundEvents.STONE_BREAK,
                    0.5f, 0.85f + edge * 0.65f);
            if (age % 3 == 1) sound(at, SoundEvents.GRAVEL_BREAK, 0.45f, 0.9f + rnd.nextFloat() * 0.5f);
            Vec3 fling = along(age).scale(rnd.nextBoolean() ? 1.0 : -1.0);
            for (int i = 0; i < 5; i++) {
                mote(at.add(jitter(0.10)),
                        fling.scale(0.10 + rnd.nextDouble() * 0.14).add(0, 0.04 + rnd.nextDouble() * 0.06, 0).add(jitter(0.05)),
                        10 + rnd.nextInt(8), 0.05f, rnd.nextBoolean() ? HONED : SPARK, SPARK_DEEP, 0.012f, 0.94f);
            }
            if (age % 3 == 0)   // grit dust drifting off the work
                puff(at.add(jitter(0.2)), new Vec3(0, 0.04, 0).add(jitter(0.03)),
                        18 + rnd.nextInt(10), 0.2f, 0.03f, GRIT, 0.22f);
        }

        // the cock — the slab is taken up high and braced
        if (age == honeEnd + 1 && !cocked) {
            cocked = true;
            stompSelf(0f);
            sound(source, SoundEvents.STONE_FALL, 0.7f, 0.5f);
            sound(source, SoundEvents.PLAYER_ATTACK_STRONG, 0.6f, 0.6f);
        }

        // the windup — the user braces while shake and dust build up
        if (age > honeEnd && age <= swingStart) {
            braceSelf(0.8f);
            if (age % 4 == 0) sound(body().getCenter(), SoundEvents.STONE_BREAK, 0.55f, 0.6f + rnd.nextFloat() * 0.2f);
            if (age % 2 == 0) traumaNear(0.12f, 24);
            // track on the ground under the user, and the trail of the slab's tip
            AABB b = body();
            wake.addFirst(new Vec3(b.getCenter().x, b.minY + 0.02, b.getCenter().z));
            while (wake.size() > WAKE_POINTS) wake.removeLast();
            drag.addFirst(tip(age));
            while (drag.size() > DRAG_POINTS) drag.removeLast();
            puff(new Vec3(b.getCenter().x, b.minY + 0.08, b.getCenter().z).add(jitter(0.5)),
                    aimFlat.scale(-0.05).add(0, 0.05, 0), 20 + rnd.nextInt(10), 0.3f, 0.05f, GRIT, 0.26f);
            if (age % 2 == 0)   // the edge still biting on the way down
                mote(tip(age), jitter(0.05).add(0, 0.03, 0), 8 + rnd.nextInt(5),
                        0.045f, HONED, SPARK, 0.004f, 0.95f);
        }

        // the wall comes up where they'll be
        if (age == paneAt) {
            guardAt = paneCenter();
            sound(guardAt, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 1.2f);
            sound(guardAt, SoundEvents.GLASS_PLACE, 0.6f, 0.7f);
        }

        if (age == swingStart + 1) {
            // The final reaim happens one tick into the swing. Later onTick calls also reaim until
            // `swung` is set at landAt.
            reaim();          // the final bearing — committed to it now
            thrustSelf(0f);
            sound(pivot(), SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 0.5f);   // the huge down-chop
            sound(pivot(), SoundEvents.BREEZE_WHIRL, 0.8f, 0.55f);
        }

        // The split flag makes impact fire once. It also stops onMissed from moving the pane
        // afterward.
        if (age == landAt && !split) {
            split = true;
            swung = true;
            flash = 1f;
            strikeTarget(1.6f, React.SPIN);
            traumaNear(0.85f, 40);
            sound(guardAt, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 0.6f);
            sound(guardAt, SoundEvents.STONE_BREAK, 1f, 0.4f);
            sound(guardAt, SoundEvents.DEEPSLATE_BREAK, 0.9f, 0.4f);
            sound(guardAt, SoundEvents.ANVIL_LAND, 0.85f, 0.45f);
            sound(guardAt, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.85f, 0.7f);  // the wall rings out
            sound(guardAt, SoundEvents.NOTE_BLOCK_BELL.value(), 0.8f, 0.6f);

            // a burst of bright splinters flung up and out
            for (int i = 0; i < 40; i++) {
                Vec3 out = lateral.scale((rnd.nextDouble() - 0.5) * 2)
                        .add(UP.scale(0.15 + rnd.nextDouble() * 0.8))
                        .add(aimFlat.scale((rnd.nextDouble() - 0.5) * 1.2)).normalize();
                mote(impactPoint.add(jitter(0.4)), out.scale(0.22 + rnd.nextDouble() * 0.38),
                        16 + rnd.nextInt(14), 0.08f, rnd.nextInt(3) == 0 ? HONED : SPARK, SPARK_DEEP, 0.022f, 0.95f);
            }
            // grit kicked up wide
            for (int i = 0; i < 12; i++)
                puff(impactPoint.add(jitter(0.6)), new Vec3(0, 0.08, 0).add(jitter(0.05)),
                        26 + rnd.nextInt(14), 0.45f, 0.06f, GRIT, 0.34f);

            // chips of the slab, flung forward and splaying outward
            for (int i = 0; i < LAND_CHIPS; i++) {
                Vec3 out = lateral.scale((rnd.nextDouble() - 0.5) * 2)
                        .add(aimFlat.scale(0.3 + rnd.nextDouble() * 0.7)).normalize();
                shed(impactPoint.add(jitter(0.3)),
                        out.scale(0.18 + rnd.nextDouble() * 0.26).add(0, 0.16 + rnd.nextDouble() * 0.16, 0),
                        (float) (userHeight() * (0.045 + rnd.nextDouble() * 0.045)));
            }
        }

        // the slab gives way: chunks tumble off tick by tick and fall with gravity
        if (age == crumbleAt && !crumbling) {
            crumbling = true;
            sound(slabCenter(age), SoundEvents.STONE_BREAK, 0.8f, 0.55f);
            sound(slabCenter(age), SoundEvents.GRAVEL_BREAK, 0.7f, 0.5f);
        }
        if (age > crumbleAt && age < shedEnd && chunksShed < CRUMBLE_CHUNKS) {
            // Spreads CRUMBLE_CHUNKS evenly across the shedding window, and only the chunks not
            // yet shed are spawned. Example: crumbleAt 36, shedEnd 46, span 9; at age 41, want =
            // round(10*5/9) = 6.
            int span = Math.max(1, shedEnd - crumbleAt - 1);
            int want = Math.min(CRUMBLE_CHUNKS,
                    Math.round(CRUMBLE_CHUNKS * (age - crumbleAt) / (float) span));
            Vec3 at = tip(age);
            for (int n = chunksShed; n < want; n++) {
                shed(at.add(jitter(0.12)),
                        lateral.scale((rnd.nextDouble() - 0.5) * 0.14)
                                .add(aimFlat.scale(rnd.nextDouble() * 0.08))
                                .add(0, 0.04 + rnd.nextDouble() * 0.05, 0),
                        (float) (userHeight() * (0.05 + rnd.nextDouble() * 0.05)));
            }
            // Sound and dust fire only on ticks that actually shed chunks, so rounding plateaus
            // stay quiet.
            if (want > chunksShed) {
                chunksShed = want;
                sound(at, SoundEvents.STONE_FALL, 0.45f, 0.7f + rnd.nextFloat() * 0.5f);
                puff(at, new Vec3(0, 0.03, 0).add(jitter(0.03)), 20 + rnd.nextInt(10),
                        0.26f, 0.04f, GRIT, 0.24f);
            }
        }
        // Runs every tick, so chunks from the impact keep falling even outside the crumble window.
        advanceChunks();

        if (age == endTick - 2) sound(body().getCenter(), SoundEvents.GRAVEL_BREAK, 0.6f, 0.75f);
    }

    private void shed(Vec3 at, Vec3 vel, float size) {
        Chunk c = new Chunk();
        c.pos = at; c.prev = at; c.vel = vel; c.size = size;
        c.seed = rnd.nextLong();
        c.yaw = rnd.nextDouble() * Math.PI * 2;
        c.spin = (rnd.nextDouble() - 0.5) * 0.45;
        chunks.add(c);
    }

    private void advanceChunks() {
        for (Chunk c : chunks) {
            if (c.resting) continue;
            c.prev = c.pos;
            // Gravity is applied before drag and before moving. Velocity decays by 2.5% per tick
            // on top of falling 0.036 per tick.
            c.vel = c.vel.subtract(0, CHUNK_GRAVITY, 0).scale(0.975);   // gravity, a touch of drag
            c.pos = c.pos.add(c.vel);
            c.yaw += c.spin;
            // A chunk rests when its centre is one size above the ground. It is snapped there,
            // stops spinning and is then skipped, so its landing puff happens only once.
            if (c.pos.y <= groundY + c.size) {
                c.pos = new Vec3(c.pos.x, groundY + c.size, c.pos.z);
                c.resting = true;
                c.spin = 0;
                puff(c.pos.add(0, 0.12, 0), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                        18 + rnd.nextInt(8), 0.2f, 0.03f, GRIT, 0.2f);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderEdge(buffer, cam, camLeft, camUp, t);
        renderDrag(buffer, cam, camLeft, camUp, t);
        renderSwoosh(buffer, cam, camLeft, camUp, t);
        renderGuard(buffer, cam, camLeft, camUp, t);
        renderFlash(buffer, cam, camLeft, camUp, t);
    }

    /** The honed edge of the slab, glowing along its leading long face. */
    private void renderEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float left = slabLeft(t);
        if (left <= 0.02f) return;
        float lit = (t <= honeEnd ? Math.min(1f, t / honeEnd) : 1f) * left;
        if (lit <= 0.02f) return;

        Vec3 ax = along(t);
        Vec3 c = edgeCenter(t);
        Vec3 a = c.subtract(ax.scale(slabHalfLen(t)));
        Vec3 b = c.add(ax.scale(slabHalfLen(t)));
        if (b.y < groundY + 0.08) b = new Vec3(b.x, groundY + 0.08, b.z);   // the nose bites the soil
        float w = (float) (slabHalfThick() * 0.55);

        // glow around the edge, then the bright core over it
        FxGeometry.cylinder(buffer, cam, a, b, w * 1.4f, w * 1.1f, 5,
                SPARK_DEEP, SPARK, 0.26f * lit * fade, 0.32f * lit * fade);
        FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, w * 1.1f, SPARK, 0.45f * lit * fade);
        FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, w * 0.35f, HONED, 0.95f * lit * fade);
        // the grit slick running tip-ward
        FxGeometry.shard(buffer, cam, b.subtract(ax.scale(slabHalfLen(t) * 0.18)),
                b.add(ax.scale(slabHalfThick() * 0.6)), w * 1.3f, SPARK, HONED, 0.85f * lit * fade);
    }

    /** The line the slab's edge just bit through — a ribbon trailing the tip before the swing. */
    private void renderDrag(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (drag.size() < 3 || t > swingStart + 2) return;
        Vec3[] pts = drag.toArray(new Vec3[0]);
        // The ribbon fades over the 3 ticks after the swing starts and is skipped after swingStart
        // + 2.
        float a = Math.max(0f, 1f - Math.max(0f, t - swingStart) / 3f) * fade;
        if (a <= 0.02f) return;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                (float) (slabHalfThick() * 1.2), 0.02f, SPARK, HONED, 0.5f * a, 0f);
    }

    /** The chop swooping down with the slab: a bright arc through the slab's working tip. */
    private void renderSwoosh(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t <= swingStart) return;
        // Full strength until landing, then fades over SWOOSH_LIFE ticks.
        float k = t <= landAt ? 1f : Math.max(0f, 1f - (t - landAt) / (float) SWOOSH_LIFE);
        if (k <= 0.02f) return;
        float p = strokeP(t);
        if (p <= 0.02f) return;
        Vec3 pv = pivot();
        double reach = slabHalfLen(t) * 2.0 + userHalf() * 0.25;
        Vec3[] pts = new Vec3[SWOOSH_POINTS];
        for (int i = 0; i < SWOOSH_POINTS; i++) {
            double u = (double) i / (SWOOSH_POINTS - 1);
            // Each point sweeps a fraction u of the angle covered so far, so the arc trails from
            // the raised position to the slab's current angle.
            double a = RAISE_ANGLE + (FALL_ANGLE - RAISE_ANGLE) * p * u;
            Vec3 ax = UP.scale(Math.cos(a)).add(aimFlat.scale(Math.sin(a))).normalize();
            Vec3 at = pv.add(ax.scale(reach));
            pts[i] = at.y < groundY + 0.1 ? new Vec3(at.x, groundY + 0.1, at.z) : at;
        }
        float w = (float) (slabHalfWide() * 1.4);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.10f, w, SPARK_DEEP, SPARK, 0f, 0.35f * k * fade);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.03f, w * 0.30f, SPARK, HONED, 0f, 0.85f * k * fade);
    }

    /** The glass pane in front of the target: whole while it rises, split in two after the landing. */
    private void renderGuard(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float g = guard(t);
        if (g <= 0.02f) return;
        float a = g * fade;
        Vec3 across = lateral;
        double halfW = paneHalfWide(), halfH = paneHalfHigh();
        // The pane's bottom is clamped just above the ground so it never draws below the target's
        // feet.
        double floor = Math.max(groundY + 0.06, guardAt.y - halfH), top = guardAt.y + halfH;
        float o = open(t);

        // open() is zero before landAt, so the intact pane shows while it rises and the halves
        // show only after impact.
        if (o <= 0f) {
            // rising, intact slab-wall
            Vec3 l = guardAt.subtract(across.scale(halfW)), r = guardAt.add(across.scale(halfW));
            drawPane(buffer, cam, camLeft, camUp,
                    new Vec3(l.x, floor, l.z), new Vec3(l.x, top, l.z),
                    new Vec3(r.x, top, r.z), new Vec3(r.x, floor, r.z), a, 0f);
        } else {
            // the slab-wall broken where the slab fell: two faces swinging outward, cracked hot
            double slide = halfW * 0.55 * o;
            double swingBack = halfW * 0.7 * o;
            // s = -1 and s = +1 draw the two mirrored halves.
            for (int s = -1; s <= 1; s += 2) {
                Vec3 outer = guardAt.add(across.scale(halfW * s)).add(across.scale(slide * s));
                Vec3 inner = guardAt.add(across.scale(slide * s * 1.15)).subtract(aimFlat.scale(swingBack));
                double drop = halfH * 0.18 * o * o;
                drawPane(buffer, cam, camLeft, camUp,
                        new Vec3(inner.x, floor - drop, inner.z), new Vec3(inner.x, top - drop, inner.z),
                        new Vec3(outer.x, top, outer.z), new Vec3(outer.x, floor, outer.z),
                        a, Math.max(0f, 1f - o * 2.2f));
            }
        }
    }

    /** A single pane of the slab-wall: tint, cross bars, and a bright cut edge. */
    private void drawPane(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          Vec3 a, Vec3 b, Vec3 c, Vec3 d, float alpha, float cut) {
        FxGeometry.quadShaded(buffer, cam,
                a.x, a.y, a.z, GUARD_DEEP, 0.16f * alpha, b.x, b.y, b.z, GUARD_BLUE, 0.26f * alpha,
                c.x, c.y, c.z, GUARD_BLUE, 0.26f * alpha, d.x, d.y, d.z, GUARD_DEEP, 0.16f * alpha);
        float rail = (float) (paneHalfWide() * 0.012);   // bars threaded up the pane
        for (int i = 0; i < PANE_BARS; i++) {
            double u = (i + 0.5) / PANE_BARS;
            Vec3 l = a.lerp(b, u), r = d.lerp(c, u);
            FxGeometry.cylinder(buffer, cam, l, r, rail, rail, 4, GUARD_RIM, GUARD_RIM, 0.8f * alpha, 0.8f * alpha);
        }
        if (cut > 0.02f) {
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, rail * 7.4f, HONED, 0.85f * cut * alpha);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, rail * 2.5f, GUARD_RIM, 1f * cut * alpha);
        }
    }

    private void renderFlash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (flash <= 0.03f) return;
        float spread = 1f - flash;
        MoveFxDraw.camArc(buffer, cam, camLeft, camUp, impactPoint, (float) (bodyW * (0.5 + spread * 2.8)),
                0.22f, HONED, 0.6f * flash * fade, 28, 0.06, Math.PI - 0.06);
        FxGeometry.ring(buffer, cam, ground().x, groundY + 0.06, ground().z,
                (float) (bodyW * (0.7 + spread * 3.6)), 0.55f, SPARK, 0.5f * flash * fade, 32);
        // the cleave itself: a hot seam down the slab-wall's centre as it splits
        double halfH = paneHalfHigh();
        Vec3 through = new Vec3(guardAt.x, Math.max(groundY + 0.1, impactPoint.y), guardAt.z);
        Vec3 crown = new Vec3(guardAt.x, guardAt.y + halfH, guardAt.z);
        Vec3 sill = new Vec3(guardAt.x, Math.max(groundY + 0.06, guardAt.y - halfH), guardAt.z);
        float gape = (float) (bodyW * (0.06 + 0.16 * spread));
        FxGeometry.cylinder(buffer, cam, through, crown, gape, 0f, 6, HONED, SPARK, 0.9f * flash * fade, 0f);
        FxGeometry.cylinder(buffer, cam, through, sill, gape, 0f, 6, HONED, SPARK, 0.9f * flash * fade, 0f);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                0.26f * flash, 0.08f, 4, SPARK, HONED, 0.28f * flash * fade, t * 0.2f);
    }

    /** Solid stone: the ground track, the slab itself and the fallen chunks. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderWake(fog, cam, t);
        float left = slabLeft(t);
        if (left > 0.02f) {
            Vec3 ax = along(t), wide = wideAxis(ax), thick = ax.cross(wide).normalize();
            slabFaces(fog, cam, slabCenter(t), ax, wide, thick, slabHalfLen(t),
                    slabHalfWide() * (0.55f + 0.45f * left), slabHalfThick(), STONE, STONE_DARK, 0.92f * fade);
        }
        // Render-time sub-tick fraction, clamped to [0,1]. Moving chunks are interpolated between
        // their last two tick positions, while resting ones stay fixed.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Chunk c : chunks) {
            Vec3 at = c.resting ? c.pos : c.prev.lerp(c.pos, pt);
            FxGeometry.boulder(fog, cam, at, c.size, c.size * 0.75f, c.size * 0.85f,
                    0.42f, c.seed, c.yaw + c.spin * pt, STONE, STONE_DARK, 0.88f * fade);
        }
    }

    /** The track on the ground under the user during the windup, fading after the swing. */
    private void renderWake(VertexConsumer fog, Vec3 cam, float t) {
        if (wake.size() < 2) return;
        // The track fades over WAKE_POINTS ticks after the swing starts.
        float a = Math.max(0f, 1f - Math.max(0f, t - swingStart) / (float) WAKE_POINTS) * fade;
        if (a <= 0.02f) return;
        Vec3[] pts = wake.toArray(new Vec3[0]);
        int n = pts.length - 1;
        for (int i = 0; i < n; i++) {
            // Segments are thinner and fainter toward the old end. The newest point is first, so
            // k0 falls from 1 toward 1/n.
            float k0 = 1f - (float) i / n;
            FxGeometry.wall(fog, cam, pts[i], pts[i + 1], (float) (userHeight() * 0.25 * k0),
                    GRIT, GRIT, 0.34f * a * k0, 0f);
        }
    }

    /** Draws the slab as a box of six faces, each shaded between the dark and the stone colour. */
    private static void slabFaces(VertexConsumer buf, Vec3 cam, Vec3 c, Vec3 along, Vec3 wide, Vec3 thick,
                                  double hl, double hw, double ht, int color, int dark, float alpha) {
        Vec3[] p = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i choose the sign along the length, width and thickness axes, so
            // the 8 indices enumerate the box corners.
            double sl = (i & 1) == 0 ? -hl : hl, sw = (i & 2) == 0 ? -hw : hw, st = (i & 4) == 0 ? -ht : ht;
            p[i] = c.add(along.scale(sl)).add(wide.scale(sw)).add(thick.scale(st));
        }
        // Each row is one face of the box given by corner indices. shade[f] gives that face's
        // fixed mix from dark to stone.
        int[][] faces = {{0,1,3,2},{4,6,7,5},{0,2,6,4},{1,5,7,3},{2,3,7,6},{0,4,5,1}};
        float[] shade = {0.50f, 0.30f, 0.85f, 0.42f, 1.0f, 0.18f};
        for (int f = 0; f < faces.length; f++) {
            int shaded = FxGeometry.lerpColor(dark, color, shade[f]);
            Vec3 a = p[faces[f][0]], b = p[faces[f][1]], d = p[faces[f][2]], e = p[faces[f][3]];
            FxGeometry.quadFace(buf, cam, a.x, a.y, a.z, b.x, b.y, b.z, d.x, d.y, d.z, e.x, e.y, e.z, shaded, alpha);
        }
    }
}
