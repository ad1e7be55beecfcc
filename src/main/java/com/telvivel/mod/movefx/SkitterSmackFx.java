/*
 * Plays a lunging strike effect in three phases on one tick clock. The constructor turns the
 * duration into fixed ticks: the scuff beats, the strike tick `land`, and the window from
 * `dullStart` to `dullEnd`. `onTick` reads `age` against those ticks. Before `land` it lays scuffs
 * along a bowed ground path, at `land` it fires the strike once, and inside the window it ramps
 * the dull effect. The `shear`, `swing` and `dull` impulses then decay each tick. The render
 * passes only read the shared state (scuffs, splinters, impulses, `smackAt`), so drawing never
 * changes the timeline.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Skittering lunge: scuff marks are laid along a bowed path toward the target,
 * then the strike lands with shear rings, splinters and a dulling band effect
 * sliding down the victim.
 */
final class SkitterSmackFx extends AbstractMoveFx {

    private static final int CHITIN = 0xFF5FA03A;
    private static final int CHITIN_DARK = 0xFF23401A;
    private static final int LIME = 0xFFB6F05A;
    private static final int PALE = 0xFFE6FFC8;
    private static final int SAP = 0xFF4A5A38;
    private static final int GRIT = 0xFF6B6050;
    private static final int GRIT_DARK = 0xFF39332A;

    /**
     * Design length in ticks that every nominal beat is written against; `beat()` rescales by
     * `duration / NOMINAL`.
     */
    private static final int NOMINAL = 46;
    /**
     * Nominal scuff ticks in strictly increasing order, one per scuff mark; the constructor
     * compresses them so all fall before the strike.
     */
    private static final int[] SCUFF_NOMINAL = {1, 2, 4, 5, 7, 9, 10, 12, 14, 16, 18};
    private static final float LUNGE_BITE = 0.46f; // fraction of the duration before the strike
    private static final float BITE_TO = 0.62f; // latest fraction at which the strike lands
    private static final int BITE_TO_IMPACT = 2; // ticks added after the lunge fraction
    private static final int LEAD_SIDE = 1; // flank sign when the seed bit is clear
    private static final int DULL_LEAD_NOMINAL = 3;
    private static final int DULL_NOMINAL = 18;
    private static final int DULL_BANDS = 3;
    private static final int BAND_SIDES = 20;
    /**
     * Added to half the victim's widest horizontal extent so the dull rings sit just outside the
     * body box.
     */
    private static final double BAND_CLEAR = 0.10;
    private static final float SCUFF_OPEN = 3f; // ticks to draw a fresh scuff line
    private static final float SMEAR_LIFE = 12f; // ticks a drag ribbon between scuffs stays visible
    private static final double ARC_BOW = 1.25; // sideways bow of the scuff path, in victim spans
    /**
     * Splinters requested per throw; the total live count is still capped by `MAX_SPLINTERS`, so a
     * throw can add fewer.
     */
    private static final int SPLINTERS = 16;
    private static final int MAX_SPLINTERS = 26;
    private static final int SHEAR_SIDES = 20;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * May be null; `body()` then falls back to a fixed box around `source`, and `flankSide()` uses
     * 0 for the user id.
     */
    private final Entity user;
    private final List<Scuff> scuffs = new ArrayList<>();
    private final List<Splinter> splinters = new ArrayList<>();

    /**
     * Absolute tick for each scuff, non-decreasing and never above `max(1, land - 2)`; several
     * entries can share a tick.
     */
    private final int[] scuffTick;
    private final int land;
    private final int dullStart;
    private final int dullEnd;
    private final int flank;
    /**
     * Index of the next scuff to lay; it only grows, so each scuff is laid exactly once.
     */
    private int laid;
    /**
     * One-shot flags so the opening cue, the strike and the snuff sound each fire a single time,
     * even though their tick conditions hold over several ticks.
     */
    private boolean thrown;
    private boolean struck;
    private boolean snuffed;

    /**
     * Null until `smack()` runs; `renderShear` checks this before drawing, and `smackFloor` is set
     * in the same step.
     */
    private Vec3 smackAt;
    private Vec3 smackFloor;

    // Impulses.
    private float shear;
    /**
     * Each impulse runs 0..1: set or ramped by the timeline, then multiplied down each tick and
     * read by the render passes as a strength.
     */
    private float swing;
    private float dull;

    SkitterSmackFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // The strike lands two ticks after the lunge fraction but no later than 62% of the
        // duration. With 46 ticks: round(21.16)+2 = 23 against round(28.52) = 29, so `land` is 23.
        this.land = Math.min(Math.round(duration * LUNGE_BITE) + BITE_TO_IMPACT, Math.round(duration * BITE_TO));
        // The dull window opens at least one tick after the strike and lasts at least six ticks.
        // With 46 ticks this gives 26..44.
        this.dullStart = land + Math.max(1, beat(DULL_LEAD_NOMINAL));
        this.dullEnd = dullStart + Math.max(6, beat(DULL_NOMINAL));
        this.flank = flankSide();

        // Scuff beats compressed so the last line is laid just before the smack.
        this.scuffTick = new int[SCUFF_NOMINAL.length];
        // Ends two ticks before `land` so the final scuff is on the ground before the strike tick.
        int last = Math.max(1, land - 2);
        int prev = 0;
        for (int i = 0; i < scuffTick.length; i++) {
            // Forces each beat at least one past the previous, then clamps to `last`. With 20
            // ticks (`land` 11, `last` 9) the beats become 1,2,3,4,5,6,7,8,9,9,9, so the final
            // three collapse onto tick 9.
            int b = Math.max(prev + 1, beat(SCUFF_NOMINAL[i]));
            prev = Mth.clamp(b, 1, last);
            scuffTick[i] = prev;
        }
    }

    /**
     * Scales a nominal tick to this duration, rounded and at least 1. For example, with 23 ticks,
     * `beat(18)` = round(9.0) = 9.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * (float) duration / NOMINAL));
    }

    /** Deterministic side (+1 or -1) for the strike flank, seeded from the entity ids. */
    private int flankSide() {
        Entity t = targetEntity();
        // `+` binds tighter than `^`, so the two products are summed and then XORed with the
        // class-name hash. The same pair of entities always gets the same flank.
        long k = (long) (t != null ? t.getId() : 0) * 0x9E3779B97F4A7C15L
                + (long) (user != null ? user.getId() : 0) * 7146057691288625177L
                ^ getClass().getName().hashCode();
        // Bit 31 of the mixed value picks the sign, so `flank` is always +1 or -1.
        return ((k >>> 31) & 1L) == 0 ? LEAD_SIDE : -LEAD_SIDE;
    }

    private AABB body() {
        if (user == null || user.isRemoved()) {
            // Fallback box one block wide, reaching one block below and half a block above
            // `source`.
            return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
        }
        return drawnBox(user);
    }

    /** Posed user box, falling back to the body box. */
    private AABB drawnUser() {
        AABB posed = posedBox(user);
        return posed != null ? posed : body();
    }

    /** Posed target box, falling back to the target box. */
    private AABB drawnVictim() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private double userReach() {
        AABB b = drawnUser();
        // Largest extent including height, used as the size unit for user-relative pieces such as
        // scuff length and swing reach.
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private double victimSpan() {
        AABB b = drawnVictim();
        // Horizontal extent only, so a tall victim does not widen the path bow or the shear rings.
        return Math.max(b.getXsize(), b.getZsize());
    }

    private Vec3 flatAim() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // When `dir` is nearly vertical, +X is used so later normalisation never divides by a
        // near-zero length.
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private Vec3 lateral() {
        Vec3 f = flatAim();
        // Rotates the flat aim a quarter turn in the ground plane and applies `flank`, so every
        // flank offset points to the same chosen side.
        return new Vec3(-f.z, 0, f.x).scale(flank);
    }

    private int targetId() {
        Entity t = targetEntity();
        // Returns -1 when there is no target entity, for example when aiming at the fallback
        // position.
        return t == null ? -1 : t.getId();
    }

    /** Ground under the leading foot when posed, otherwise the caster's ground. */
    private Vec3 footGround() {
        Vec3 foot = leadFoot(null);
        if (foot != null) {
            return groundAt(foot.x, foot.z);
        }
        return casterGround();
    }

    // ---- timeline -------------------------------------------------------

    @Override
    protected void onTick() {
        // Guarded by `thrown` so the rig gesture and the opening sounds run once, on the first
        // tick.
        if (age == 1 && !thrown) {
            thrown = true;
            if (user != null) {
                RigGestures.punch(user.getId(), 1, duration, targetId());
            }
            sound(body().getCenter(), SoundEvents.SILVERFISH_AMBIENT, 0.45f, 1.35f);
            sound(body().getCenter(), SoundEvents.SWEET_BERRY_BUSH_BREAK, 0.35f, 0.7f);
        }

        // Scuffs are only laid before the strike tick; the beats are clamped to `land - 2`, so in
        // the normal case all of them are reached here.
        if (age < land) {
            skitter();
        }
        // `>=` with the `struck` flag means a skipped `land` tick still triggers the strike on the
        // next tick.
        if (age >= land && !struck) {
            smack();
        }
        if (age >= dullStart && age <= dullEnd) {
            dulling();
        }
        if (age > dullEnd) {
            // After the window the dull strength shrinks by 12% per tick instead of stopping
            // abruptly.
            dull *= 0.88f;
        }

        advanceSplinters();
        // From 1 at the strike, `shear` drops below the 0.03 draw threshold after about two dozen
        // ticks (0.86^24 ≈ 0.027).
        shear *= 0.86f;
        // Swing holds full just before the strike and decays after it.
        if (age > land) {
            swing *= 0.82f;
        } else if (age >= land - Math.max(2, beat(4))) {
            swing = 1f;
        }
    }

    /** Lays every scuff whose beat has been reached. */
    private void skitter() {
        // A `while` rather than an `if`, because compressed beats can share one tick and all must
        // be laid on that tick.
        while (laid < scuffTick.length && age >= scuffTick[laid]) {
            layScuff(laid);
            laid++;
        }
    }

    /**
     * Lays one scuff mark on a bowed path from the user's foot toward the
     * target, with step sounds, dust and motes.
     */
    private void layScuff(int index) {
        // The first mark sits at 1/n of the path and the last exactly at the finish; nothing is
        // placed at the start point itself.
        double k = (double) (index + 1) / scuffTick.length; // 0..1 along the path
        // Path endpoints on the ground, offset to the flank.
        Vec3 from = footGround();
        // The endpoints are recomputed from current poses on each call, so later marks follow
        // moving entities while earlier marks stay where they were laid.
        Vec3 start = new Vec3(from.x, 0, from.z).add(lateral().scale(drawnUser().getXsize() * 0.45));
        Vec3 aimAt = groundAt(targetCenter.x, targetCenter.z);
        Vec3 finish = new Vec3(aimAt.x, 0, aimAt.z).add(lateral().scale(victimSpan() * 0.75));
        // Bow the path sideways with a sine arc.
        Vec3 straight = start.lerp(finish, k);
        // The sine bow is zero at both ends and largest mid-path. At k = 0.5 the sideways offset
        // is 1.25 victim spans toward the flank.
        double bow = Math.sin(k * Math.PI) * victimSpan() * ARC_BOW;
        Vec3 on = straight.add(lateral().scale(bow));
        Vec3 at = groundAt(on.x, on.z).add(0, 0.02, 0);

        // Heading: along the arc, not the straight chord.
        double kNext = Math.min(1.0, k + 1.0 / scuffTick.length);
        Vec3 ahead = start.lerp(finish, kNext).add(lateral().scale(Math.sin(kNext * Math.PI) * victimSpan() * ARC_BOW));
        Vec3 along = new Vec3(ahead.x - on.x, 0, ahead.z - on.z);
        along = along.lengthSqr() > 1.0e-6 ? along.normalize() : flatAim();

        Scuff s = new Scuff();
        s.at = at;
        s.along = along;
        s.born = age;
        s.length = (float) (userReach() * 0.30);
        scuffs.add(s);

        // Step pitch climbs from 1.05 on the first mark to 1.50 on the last. The extra calcite hit
        // plays on marks 0, 3, 6 and 9.
        float step = (float) index / Math.max(1, scuffTick.length - 1);
        sound(at, SoundEvents.SILVERFISH_STEP, 0.30f, 1.05f + step * 0.45f);
        if (index % 3 == 0) {
            sound(at, SoundEvents.CALCITE_HIT, 0.28f, 1.25f + step * 0.35f);
        }
        // Dust kicked back behind the mark.
        for (int i = 0; i < 5; i++) {
            // Dust is blown backwards against the heading, with jitter, and placed behind the
            // centre of the mark.
            Vec3 back = along.scale(-1).add(jitter(0.4)).normalize();
            puff(at.add(back.scale(s.length * 0.4)).add(0, 0.04, 0),
                    back.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.04, 0),
                    14 + rnd.nextInt(8), 0.17f, 0.025f, GRIT, 0.24f, 0.002f, 0.93f);
        }
        // Small motes rising along the mark.
        for (int i = 0; i < 3; i++) {
            mote(at.add(jitter(s.length * 0.4)).add(0, 0.05, 0),
                    along.scale(0.05).add(0, 0.05 + rnd.nextDouble() * 0.04, 0),
                    10 + rnd.nextInt(6), 0.045f * scale, LIME, CHITIN, 0.002f, 0.94f);
        }
    }

    /** Impact: sounds, screen trauma, target reaction, motes, dust and splinters. */
    private void smack() {
        struck = true;
        shear = 1f;
        swing = 1f;
        // Fixes the impact point once, so the shear rings stay put even if the target moves
        // afterwards.
        smackAt = impactPoint;
        smackFloor = groundAt(smackAt.x, smackAt.z);

        sound(smackAt, SoundEvents.PLAYER_ATTACK_STRONG, 0.95f, 1.02f);
        sound(smackAt, SoundEvents.BONE_BLOCK_HIT, 0.85f, 0.88f);
        sound(smackAt, SoundEvents.CALCITE_HIT, 0.70f, 0.72f);
        sound(smackAt, SoundEvents.AZALEA_LEAVES_BREAK, 0.55f, 0.66f);

        // Screen trauma nearby and a spinning reaction on the target.
        traumaNear(0.45f, 26.0);
        strikeTarget(1.15f, React.SPIN);

        // Motes spraying off the target's body toward the flank.
        double span = victimSpan();
        for (int i = 0; i < 26; i++) {
            // The spray leans to the flank (0.7..1.3 of lateral), spreads forward and back by
            // -0.32..0.48 of the aim, and has a slight upward bias before normalising.
            Vec3 out = lateral().scale(0.7 + rnd.nextDouble() * 0.6)
                    .add(flatAim().scale((rnd.nextDouble() - 0.4) * 0.8))
                    .add(0, (rnd.nextDouble() - 0.35) * 0.5, 0).normalize();
            mote(onTargetBody(),
                    out.scale(0.16 + rnd.nextDouble() * 0.28).add(0, 0.10, 0),
                    14 + rnd.nextInt(12), 0.065f * scale, rnd.nextBoolean() ? LIME : PALE, CHITIN,
                    0.028f, 0.94f);
        }
        // Dust bloom around the impact point.
        for (int i = 0; i < 8; i++) {
            Vec3 out = lateral().add(jitter(0.5)).normalize();
            Vec3 at = smackAt.add(out.scale(span * 0.5));
            puff(at, out.scale(0.06).add(0, 0.03, 0), 18 + rnd.nextInt(8),
                    0.24f, 0.03f, GRIT_DARK, 0.26f, 0.0022f, 0.93f);
        }
        // Splinters scatter within 0.35 of the victim span around the impact point.
        throwSplinters(smackAt, SPLINTERS, span * 0.35);
    }

    private void dulling() {
        if (!snuffed) {
            snuffed = true;
            // One-time snuff cue.
            sound(targetCenter, SoundEvents.CANDLE_EXTINGUISH, 0.6f, 0.68f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f, 0.56f);
        }
        // A linear ramp over the window: 0 at `dullStart` and 1 at `dullEnd`. The `max(1, …)`
        // guards a zero-length window.
        dull = Math.min(1f, (float) (age - dullStart) / Math.max(1, dullEnd - dullStart));
        // Sinking motes spawn on even ticks only, halving their rate.
        if (age % 2 == 0) {
            // Dark motes sinking off the target.
            mote(onTargetBody(), new Vec3(0, -0.035, 0).add(jitter(0.015)),
                    22 + rnd.nextInt(10), 0.05f * scale, SAP, CHITIN_DARK, 0.0035f, 0.965f);
        }
    }

    // ---- splinters ------------------------------------------------------

    private void throwSplinters(Vec3 from, int count, double spread) {
        Vec3 lat = lateral();
        // The count check sits in the loop condition, so a throw stops early once the shared cap
        // of 26 live splinters is reached.
        for (int i = 0; i < count && splinters.size() < MAX_SPLINTERS; i++) {
            Splinter s = new Splinter();
            s.pos = from.add(jitter(spread));
            s.prev = s.pos;
            Vec3 out = lat.scale(0.6 + rnd.nextDouble() * 0.8)
                    .add(flatAim().scale((rnd.nextDouble() - 0.5) * 0.9))
                    .add(0, 0.35 + rnd.nextDouble() * 0.5, 0);
            s.vel = out.scale(0.16 + rnd.nextDouble() * 0.12);
            s.heading = s.vel.normalize();
            s.roll = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5);
            // Guards the roll axis against a near-zero random vector before it is used as a shard
            // orientation.
            if (s.roll.lengthSqr() < 1.0e-6) {
                s.roll = UP;
            }
            s.size = (float) (0.05 + rnd.nextDouble() * 0.06) * scale;
            // Each splinter lives 50..75 ticks.
            s.life = 50 + rnd.nextInt(26);
            splinters.add(s);
        }
    }

    private void advanceSplinters() {
        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter s = it.next();
            // Stores the old position each tick so `renderDark` can interpolate between ticks.
            s.prev = s.pos;
            s.vel = s.vel.add(0, -0.030, 0).scale(0.955);
            s.pos = s.pos.add(s.vel);
            // Settle on the surface below, damping horizontal speed.
            if (s.vel.y < 0) {
                // The surface height is sampled once, on the first falling tick, and cached; NaN
                // marks it as not yet measured.
                if (Double.isNaN(s.floor)) {
                    s.floor = surfaceUnder(s.pos.x, s.pos.z, s.pos.y);
                }
                if (s.pos.y < s.floor + 0.05) {
                    s.pos = new Vec3(s.pos.x, s.floor + 0.05, s.pos.z);
                    // On contact the splinter is held just above the surface, its vertical speed
                    // is zeroed and horizontal speed cut to 35%, so it slides to rest.
                    s.vel = new Vec3(s.vel.x * 0.35, 0, s.vel.z * 0.35);
                }
            }
            // Heading only updates while moving, so a resting splinter keeps its last orientation
            // instead of normalising a near-zero vector.
            if (s.vel.lengthSqr() > 1.0e-4) {
                s.heading = s.vel.normalize();
            }
            s.age++;
            if (s.age >= s.life) {
                it.remove();
            }
        }
    }

    // ---- rendering ------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Fixed draw order: trail, swing, shear, then dull bands.
        renderTrail(buffer, cam, camLeft, camUp, t);
        renderSwing(buffer, cam, camLeft, camUp, t);
        renderShear(buffer, cam, camLeft, camUp, t);
        renderDull(buffer, cam, t);
    }

    /** Scuff marks plus fading ribbons between consecutive marks. */
    private void renderTrail(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int i = 0; i < scuffs.size(); i++) {
            Scuff s = scuffs.get(i);
            // Each mark grows in over SCUFF_OPEN ticks.
            float open = Math.min(1f, (t - s.born) / SCUFF_OPEN);
            if (open <= 0f) {
                continue;
            }
            Vec3 lat = new Vec3(-s.along.z, 0, s.along.x);
            float len = s.length * (0.45f + 0.55f * open);
            // Two parallel furrows.
            for (int d = -1; d <= 1; d += 2) {
                Vec3 off = lat.scale(s.length * 0.22 * d);
                FxGeometry.segment(buffer, cam, camLeft, camUp,
                        s.at.add(off).subtract(s.along.scale(len * 0.5)),
                        s.at.add(off).add(s.along.scale(len * 0.5)),
                        0.055f * scale, CHITIN, 0.40f * fade);
            }
            // One bright seam between the furrows.
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                    s.at.subtract(s.along.scale(len * 0.35)).add(0, 0.01, 0),
                    s.at.add(s.along.scale(len * 0.35)).add(0, 0.01, 0),
                    0.03f * scale, LIME, 0.55f * fade);
            // Partial ring arc around the mark, centred on its heading.
            FxGeometry.ringArc(buffer, cam, s.at.x, s.at.y, s.at.z, len * 0.7f,
                    0.10f * scale, Math.atan2(s.along.z, s.along.x) - 1.1,
                    Math.atan2(s.along.z, s.along.x) + 1.1, CHITIN_DARK, 0.30f * fade, 10);

            // Fading arched ribbon from the previous mark to this one.
            if (i != 0) {
                Scuff back = scuffs.get(i - 1);
                // Ribbon strength falls linearly from 1 at the mark's birth to 0 after 12 ticks,
                // and is skipped once it is nearly gone.
                float held = Math.max(0f, 1f - (t - s.born) / SMEAR_LIFE);
                if (held <= 0.02f) {
                    continue;
                }
                Vec3 a = back.at.add(0, userReach() * 0.18, 0);
                Vec3 b = s.at.add(0, userReach() * 0.18, 0);
                // Three-point path: both ends lifted by 0.18 of user reach, and the midpoint
                // lifted a further 0.06 to arch the ribbon.
                Vec3[] path = {a, a.lerp(b, 0.5).add(0, userReach() * 0.06, 0), b};
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, path,
                        0.10f * scale * held, 0.030f * scale * held, CHITIN, LIME,
                        0.34f * held * fade, 0.10f * held * fade);
            }
        }
    }

    /** Swing streak: rig-bound edge flow when available, otherwise a stamped
     * cylinder and streaks beside the user. */
    private void renderSwing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Skipped once `swing` has decayed below 0.03, and while the effect is dying.
        if (swing <= 0.03f || dying) {
            return;
        }
        float lit = 0.92f * swing * fade;
        float wide = (float) (userReach() * 0.05);
        // Try the lead side first, then the other.
        boolean drew = false;
        if (hasHands()) {
            // `edgeFlow` reports whether it drew; the stamped cylinder fallback below runs only
            // when neither side drew.
            drew = edgeFlow(buffer, cam, camLeft, camUp, 1, 240L, wide,
                    CHITIN, LIME, lit);
            if (!drew) {
                drew = edgeFlow(buffer, cam, camLeft, camUp, -1, 240L, wide,
                        CHITIN, LIME, lit);
            }
        }
        if (drew) {
            return;
        }
        AABB box = drawnUser();
        Vec3 c = box.getCenter();
        Vec3 lat = lateral();
        Vec3 near = c.add(lat.scale(box.getXsize() * 0.5));
        // The streak runs from the user's flank side backwards and slightly behind, shrinking with
        // `swing` as it decays.
        Vec3 back = near.subtract(lat.scale(userReach() * 0.85 * swing))
                .subtract(flatAim().scale(userReach() * 0.25 * swing));
        FxGeometry.cylinder(buffer, cam, near, back,
                (float) (userReach() * 0.16) * swing, 0.03f * scale, 10,
                CHITIN, LIME, 0.32f * swing * fade, 0f);
        for (int i = 0; i < 3; i++) {
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                    near.add(0, userReach() * (0.05 * i - 0.05), 0),
                    back.add(0, userReach() * (0.04 * i - 0.04), 0),
                    0.04f * scale, LIME, 0.34f * swing * fade);
        }
    }

    /** Expanding shear slab, ring, shards and a ground ring at the impact. */
    private void renderShear(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (shear <= 0.03f || smackAt == null) {
            return;
        }
        double span = victimSpan();
        // `open` grows as `shear` decays, so the slab widens while it thins and fades. With
        // `shear` at 1 the radius is 0.55 spans; at 0.5 it is 1.275 spans.
        float open = 1f - shear;
        float r = (float) (span * (0.55 + 1.45 * open));
        float thick = (float) (span * 0.10 * shear);
        float alpha = shear * fade;
        // Thin shear slab with caps.
        FxGeometry.cylinder(buffer, cam, smackAt.subtract(0, thick, 0), smackAt.add(0, thick, 0),
                r * 0.92f, r * 0.92f, SHEAR_SIDES, CHITIN, LIME, 0.30f * alpha, 0.45f * alpha);
        FxGeometry.disc(buffer, cam, smackAt.add(0, thick, 0), UP, r, SHEAR_SIDES, PALE, LIME, 0.45f * alpha, 0f);
        FxGeometry.disc(buffer, cam, smackAt.subtract(0, thick, 0), UP, r, SHEAR_SIDES, PALE, CHITIN, 0.35f * alpha, 0f);
        // Bright impact ring.
        FxGeometry.ringDir(buffer, cam, smackAt.x, smackAt.y, smackAt.z, UP, r * 1.02f, 0.16f * scale, LIME, 0.60f * alpha, SHEAR_SIDES);
        // Star burst plus a fan of shards toward the flank.
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, smackAt.x, smackAt.y, smackAt.z,
                0.30f * scale * shear, 0.07f * scale, 4, PALE, LIME, 0.28f * alpha, t * 0.3f);
        for (int i = 0; i < 5; i++) {
            // Five shards spread evenly from -0.9 to +0.9 radians around the flank direction,
            // tilted toward the aim by the sine term.
            double a = -0.9 + 1.8 * i / 4.0;
            Vec3 lat = lateral();
            Vec3 out = lat.scale(Math.cos(a)).add(flatAim().scale(Math.sin(a))).normalize();
            Vec3 base = smackAt.add(out.scale(r * 0.9));
            Vec3 tip = smackAt.add(out.scale(r * (1.25 + 0.35 * open))).add(0, span * 0.10 * shear, 0);
            FxGeometry.shard(buffer, cam, base, tip, (float) (span * 0.07) * shear, UP, CHITIN, PALE, 0.55f * alpha);
        }
        // Expanding ring on the ground below.
        Vec3 under = smackFloor;
        // The ground ring expands faster than the slab, reaching 2.2 spans as `shear` nears zero.
        FxGeometry.ring(buffer, cam, under.x, under.y + 0.04, under.z,
                (float) (span * (0.5 + 1.7 * open)), 0.22f * scale, CHITIN, 0.32f * alpha, 24);
    }

    /** Bands of rings sliding down the target as the dull effect grows. */
    private void renderDull(VertexConsumer buffer, Vec3 cam, float t) {
        if (dull <= 0.03f || dying) {
            return;
        }
        AABB box = drawnVictim();
        Vec3 c = box.getCenter();
        // Ring radius is half the victim's widest horizontal extent plus the clearance.
        double r = Math.max(box.getXsize(), box.getZsize()) * 0.5 + BAND_CLEAR;
        for (int i = 0; i < DULL_BANDS; i++) {
            // Bands trail each other by 0.22 of dull progress, and each is drawn only while its
            // own progress is strictly between 0 and 1. At `dull` = 0.5 the bands sit at 0.5, 0.28
            // and 0.06 of the height, measured down from the top.
            float k = dull - i * 0.22f;
            if (k <= 0f || k >= 1f) {
                continue;
            }
            double y = box.maxY - box.getYsize() * k;
            // Each band fades in and out with `sin(k·π)`, peaking mid-body. Later bands start
            // dimmer.
            float a = (0.50f - 0.13f * i) * (float) Math.sin(k * Math.PI) * fade;
            FxGeometry.ringDir(buffer, cam, c.x, y, c.z, UP, (float) (r * (1.10 - 0.10 * k)),
                    0.11f * scale, SAP, a, BAND_SIDES);
            FxGeometry.ringDir(buffer, cam, c.x, y - box.getYsize() * 0.04, c.z, UP, (float) (r * 1.04),
                    0.05f * scale, CHITIN_DARK, a * 0.7f, BAND_SIDES);
        }
    }

    /**
     * Dark pass: tumbling splinters and scuff ridges pressed into the ground.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.04f) {
            return;
        }
        // The fraction of the current tick already elapsed, clamped to 0..1, used to interpolate
        // splinter positions smoothly between ticks.
        double pt = Math.max(0.0, Math.min(1.0, t - age));

        for (Splinter s : splinters) {
            Vec3 at = s.prev.lerp(s.pos, pt);
            // Splinter alpha stays at 0.85 until about 70% of its life is left, then falls toward
            // 0.25 at removal.
            float left = 1f - (float) s.age / s.life;
            FxGeometry.shard(fog, cam, at, at.add(s.heading.scale(s.size * 3.2)),
                    s.size * 0.6f, s.roll, CHITIN_DARK, CHITIN, Math.min(0.85f, 0.85f * left + 0.25f) * fade);
        }

        // Scuff ridges sitting slightly below each mark.
        for (Scuff s : scuffs) {
            // Ridges are pressed 0.012 below each mark and drawn at the mark's full length, so
            // they stay visible under the growing furrows.
            Vec3 lat = new Vec3(-s.along.z, 0, s.along.x);
            FxGeometry.ridgeSpan(fog, cam,
                    s.at.subtract(s.along.scale(s.length * 0.5)).subtract(0, 0.012, 0),
                    s.at.add(s.along.scale(s.length * 0.5)).subtract(0, 0.012, 0),
                    lat.scale(s.length * 0.30), lat.scale(s.length * 0.12),
                    new Vec3(0, 0.02, 0), Vec3.ZERO,
                    GRIT_DARK, GRIT, 0.34f * fade, 0f);
        }
    }

    // ---- types ----------------------------------------------------------

    /** Ground scuff mark. */
    private static final class Scuff {
        /**
         * `at` is the ground point lifted by 0.02, `along` is a unit horizontal heading, `born` is
         * the tick it was laid, and `length` is 0.30 of user reach at that time.
         */
        Vec3 at;
        Vec3 along;
        int born;
        float length;
    }

    /** Splinter thrown up at the impact. */
    private static final class Splinter {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 roll;
        Vec3 heading = UP;
        /**
         * NaN until the first falling tick measures the surface under the splinter.
         */
        double floor = Double.NaN;
        float size;
        int age;
        int life;
    }
}
