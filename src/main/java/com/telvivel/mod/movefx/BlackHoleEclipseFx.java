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
 * Black Hole Eclipse: a victim drawn into a singularity, crushed, and left on a scar.
 *
 * <p>The hole grows between the fighters, spins up a disc, drags the victim toward it,
 * opens into a black aperture ringed by a corona, crushes the victim, then collapses
 * and leaves a dark scar with cracks on the ground.
 */
final class BlackHoleEclipseFx extends AbstractMoveFx {
    private static final int BLACK = 0xFF05030A;
    private static final int PITCH = 0xFF0C0813;
    private static final int VIOLET = 0xFF7A2CE0;
    private static final int VIOLET_DEEP = 0xFF3C1178;
    private static final int WHITE_SPARK = 0xFFF4EBFF;

    private static final int NOMINAL = 104;
    private static final float CONTACT_MIN = 0.46F;
    private static final float CONTACT_MAX = 0.62F;

    private static final int SEED_END = 16;
    private static final int DISC_END = 38;
    private static final int DRAG_END = 56;
    private static final int ECLIPSE = 58;
    private static final int CRUSH = 60;
    private static final int COLLAPSE = 68;

    // Radii as fractions of the measured span.
    private static final double HOLE_SPAN = 0.22;
    private static final double DISC_SPAN = 1.15;
    private static final double ECLIPSE_SPAN = 1.9;
    private static final double LIFT_SPAN = 1.0;

    private static final int DISC_ARMS = 4;
    private static final int DISC_RINGS = 5;
    private static final int DISC_SIDES = 24;
    private static final int CORONA_RAYS = 16;
    private static final int RIM_SEGMENTS = 20;
    private static final int CRACKS = 9;

    private static final int MAX_STREAKS = 16;
    private static final int STREAK_LIFE = 14;
    private static final int MAX_GRIT = 24;
    private static final int GRIT_LIFE = 90;

    private static final double GRIT_FALL = 0.032;
    private static final double GRIT_DRAG = 0.976;
    // Landed grit sits this far above its floor.
    private static final double REST_LIFT = 0.05;
    private static final double SKID = 0.30;
    private static final double NO_FLOOR = Double.NEGATIVE_INFINITY;
    private static final double PROBE_LIFT = 0.5;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final double SKIN = 0.04;

    /** A streak pulled from the victim's body toward the hole. */
    private static final class Streak {
        Vec3 off;
        float stretch;
        int born;
    }

    /** A shard torn from the ground; while held it is drawn toward the hole. */
    private static final class Grit {
        Vec3 pos, vel, roll, lie;
        float len, w;
        int age;
        int life;
        double floor = Double.NaN;
        boolean held = true;
        boolean landed;
    }

    private final List<Streak> streaks = new ArrayList<>();
    private final List<Grit> grit = new ArrayList<>();

    private final int seedEnd, discEnd, dragEnd, eclipseTick, crushTick, collapseTick;
    private final Vec3 discAxis;
    private final Vec3 faceAxis;

    private double span = 1.0;
    private double victimHalf = 0.5;
    private Vec3 victimAt = Vec3.ZERO;
    private Vec3 holeAt = Vec3.ZERO;
    private Vec3 scarAt = Vec3.ZERO;
    private final Vec3[] rim = new Vec3[RIM_SEGMENTS];
    private final Vec3[] crackEnd = new Vec3[CRACKS];

    private float seed, disc, pull, eclipse, fracture, scar;
    private float spin, spinRate;
    private boolean opened, collapsed;

    BlackHoleEclipseFx(Vec3 source, Entity target, Vec3 targetFallback, float scale,
                  int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        this.faceAxis = flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1.0, 0.0, 0.0);
        // The disc lies mostly flat, tilted sideways off the facing axis.
        Vec3 side = new Vec3(-faceAxis.z, 0.0, faceAxis.x);
        this.discAxis = UP.scale(0.92).add(side.scale(0.39)).normalize();

        // Every beat is rescaled from a nominal 104-tick move, then clamped into order so seedEnd
        // < discEnd < dragEnd < eclipseTick < crushTick < collapseTick even for short durations.
        int iSeedEnd = Math.max(4, beat(SEED_END));
        // The drag window starts at 46% of the duration and ends no earlier than two ticks later,
        // at 62% or beyond; the hit must land inside it.
        int iDrag0 = (int) Math.ceil(duration * CONTACT_MIN);
        int iDrag1 = Math.max(iDrag0 + 2, (int) Math.floor(duration * CONTACT_MAX));
        // The crush sits at the scaled CRUSH beat but is held between iDrag0 + 2 and iDrag1, so it
        // always falls in the contact window.
        int hit = Math.min(iDrag1, Math.max(iDrag0 + 2, beat(CRUSH)));
        // The eclipse opens at least two ticks before the hit and at least four ticks after the
        // seed ends; the lower bound wins if the two conflict.
        int iEclipse = Math.max(iSeedEnd + 4, Math.min(hit - 2, beat(ECLIPSE)));
        this.seedEnd = iSeedEnd;
        // The drag ends at least one tick before the eclipse opens and at least two ticks after
        // the seed ends.
        this.dragEnd = Math.max(iSeedEnd + 2, Math.min(iEclipse - 1, beat(DRAG_END)));
        // The disc phase ends at least one tick before the drag ends, so the drag always gets at
        // least one tick of its own.
        this.discEnd = Math.max(iSeedEnd + 1, Math.min(dragEnd - 1, beat(DISC_END)));
        this.eclipseTick = iEclipse;
        this.crushTick = hit;
        // The collapse comes at least three ticks after the hit but no later than six ticks before
        // the end, so the scar has room to fade.
        this.collapseTick = Math.min(duration - 6, Math.max(hit + 3, beat(COLLAPSE)));
        measure();
    }

    private int beat(int atNominal) {
        // Rounds the scaled beat and never returns less than 1. With a 52-tick duration, beat(60)
        // = round(60 * 52 / 104) = 30.
        return Math.max(1, Math.round(atNominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) { return v < 0.0F ? 0.0F : (v > 1.0F ? 1.0F : v); }

    private static float ease(float v) {
        float k = clamp01(v);
        // Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with a flat slope at both ends.
        return k * k * (3.0F - 2.0F * k);
    }

    private static float phase(float t, int from, int to) {
        // An empty or reversed window counts as already finished, so phase() returns 1 and never
        // divides by zero.
        return to <= from ? 1.0F : clamp01((t - from) / (float) (to - from));
    }

    private static double longest(AABB b) {
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** Posed box when available, otherwise the target box. */
    private AABB victimBox() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private void measure() {
        AABB user = posedUserBox();
        AABB victim = victimBox();
        // Span is the longest edge of the victim or user box, whichever is larger, floored at
        // 0.001 so radii never collapse to zero.
        span = Math.max(0.001, longest(victim));
        if (user != null) span = Math.max(span, longest(user));
        // Half of the victim's wider horizontal edge, floored at 0.1.
        victimHalf = Math.max(0.1, Math.max(victim.getXsize(), victim.getZsize()) * 0.5);
        victimAt = victim.getCenter();
        // The hole hangs beside the victim on the facing axis, above its top.
        holeAt = victim.getCenter()
                .add(faceAxis.scale(victimHalf * 0.9))
                .add(0.0, victim.getYsize() * 0.5 + span * LIFT_SPAN * 0.55, 0.0);
        // The scar and its rim are re-grounded on each call, so they follow the terrain under the
        // live position.
        Vec3 mark = ground();
        scarAt = groundAt(mark.x, mark.z).add(0.0, SKIN, 0.0);

        double r = scarRadius();
        for (int i = 0; i < RIM_SEGMENTS; i++) {
            double a = (Math.PI * 2.0 / RIM_SEGMENTS) * i;
            rim[i] = groundAt(scarAt.x + Math.cos(a) * r, scarAt.z + Math.sin(a) * r)
                    .add(0.0, SKIN, 0.0);
        }
        // Crack ends are grounded too; their lengths vary so the cracks don't look regular.
        for (int i = 0; i < CRACKS; i++) {
            double ang = (Math.PI * 2.0 / CRACKS) * i + 0.3;
            // ((i * 5) % 4) runs 0,1,2,3 over the cracks, so each crack end lies 1.15r, 1.32r,
            // 1.48r or 1.65r from the centre.
            double len = r * (1.15 + 0.5 * ((i * 5) % 4) / 3.0);
            crackEnd[i] = groundAt(scarAt.x + Math.cos(ang) * len, scarAt.z + Math.sin(ang) * len)
                    .add(0.0, SKIN, 0.0);
        }
    }

    /** Hole radius: grows with the seed and shrinks as the eclipse opens. */
    private float holeRadius() {
        // At seed 0 the hole is a quarter of its full size; a fully open eclipse shrinks it to a
        // tenth.
        return (float) (span * HOLE_SPAN * (0.25 + 0.75 * seed) * (1.0F - eclipse * 0.9F));
    }

    private float discRadius() {
        return (float) (span * DISC_SPAN * disc * (1.0F - eclipse * 0.95F));
    }

    /** Radius of the eclipse disc. */
    private float eclipseRadius() {
        return (float) (span * ECLIPSE_SPAN * eclipse);
    }

    private double scarRadius() {
        // Once collapsed the scar keeps its full radius. Before that it widens with pull or scar,
        // from 0.7 * span up to 1.5 * span, and is never narrower than the victim.
        double open = collapsed ? 1.0 : Math.max(pull, scar);
        return Math.max(victimHalf * 1.1, span * (0.7 + 0.8 * open));
    }

    /** Adds a streak off the victim's body. The body moves, so the anchor is an offset
        from the live centre rather than a point in the world. */
    private void draw(int now) {
        // Extra streaks are dropped once MAX_STREAKS are alive.
        if (streaks.size() >= MAX_STREAKS) return;
        Streak s = new Streak();
        s.off = onTargetBody().subtract(targetCenter);
        s.born = now;
        streaks.add(s);
    }

    private void advanceStreaks() {
        for (Iterator<Streak> it = streaks.iterator(); it.hasNext(); ) {
            Streak s = it.next();
            // Stretch goes from 0 to 1 over STREAK_LIFE ticks; the streak is removed on the tick
            // it reaches full stretch.
            s.stretch = ease((age - s.born) / (float) STREAK_LIFE);
            if (age - s.born >= STREAK_LIFE) it.remove();
        }
    }

    /** Tears a grit shard off the ground inside the scar radius. */
    private void tear() {
        if (grit.size() >= MAX_GRIT) return;
        double r = scarRadius();
        double a = rnd.nextDouble() * Math.PI * 2.0;
        // The square root of the random draw spreads shards evenly over the disc area instead of
        // bunching them at the centre.
        double d = Math.sqrt(rnd.nextDouble()) * r;
        Vec3 at = groundAt(scarAt.x + Math.cos(a) * d, scarAt.z + Math.sin(a) * d)
                .add(0.0, SKIN, 0.0);
        Grit g = new Grit();
        g.pos = at;
        g.vel = new Vec3(0.0, 0.02, 0.0);
        g.len = (float) (span * (0.05 + rnd.nextDouble() * 0.07));
        g.w = g.len * 0.45F;
        Vec3 roll = new Vec3(Math.cos(a), 0.0, Math.sin(a)).cross(UP);
        // Falls back to the x axis if the cross product degenerates, so the roll is always a unit
        // vector.
        g.roll = roll.lengthSqr() > 1e-6 ? roll.normalize() : new Vec3(1.0, 0.0, 0.0);
        g.life = GRIT_LIFE;
        grit.add(g);
        sound(at, SoundEvents.GRAVEL_BREAK, 0.28F, 0.55F + rnd.nextFloat() * 0.4F);
    }

    // Floor under a falling shard, probed from just above it; NO_FLOOR when nothing
    // is found below the probe.
    private static double restFloor(Vec3 at) {
        double probe = at.y + PROBE_LIFT;
        double found = surfaceUnder(at.x, at.z, probe);
        // A surface at or above the probe height means nothing lay below it, so the shard gets no
        // floor and falls until its life runs out.
        return found >= probe - 1e-6 ? NO_FLOOR : found;
    }

    // Landed grit lies along its horizontal motion, or across its roll axis when it has none.
    private static Vec3 settle(Grit g) {
        Vec3 flat = new Vec3(g.vel.x, 0.0, g.vel.z);
        if (flat.lengthSqr() > 1e-6) return flat.normalize();
        Vec3 across = g.roll.cross(UP);
        return across.lengthSqr() > 1e-6 ? across.normalize() : new Vec3(1.0, 0.0, 0.0);
    }

    private void advanceGrit() {
        for (Iterator<Grit> it = grit.iterator(); it.hasNext(); ) {
            Grit g = it.next();
            if (g.held) {
                Vec3 toward = holeAt.subtract(g.pos);
                double d = toward.length();
                // Held shards that come within 1.2 hole radii are swallowed, and their remaining
                // life is skipped.
                if (d < holeRadius() * 1.2) {
                    // Swallowed by the hole.
                    it.remove();
                    continue;
                }
                // Accelerates toward the mouth, so it reads as a fall, not a glide.
                g.vel = g.vel.add(toward.scale(0.012 / Math.max(0.5, d))).scale(0.94);
                g.pos = g.pos.add(g.vel);
            } else if (!g.landed) {
                g.vel = g.vel.subtract(0.0, GRIT_FALL, 0.0).scale(GRIT_DRAG);
                g.pos = g.pos.add(g.vel);
                // Landing is tested only while the shard descends, so the upward kick on release
                // cannot ground it early.
                if (g.vel.y < 0.0) {
                    // The floor is probed once, under where the shard falls.
                    if (Double.isNaN(g.floor)) g.floor = restFloor(g.pos);
                    if (g.pos.y < g.floor + REST_LIFT) {
                        g.pos = new Vec3(g.pos.x, g.floor + REST_LIFT, g.pos.z);
                        g.lie = settle(g);
                        // A landed shard keeps 30% of its horizontal speed as a skid, which then
                        // shrinks by 0.64 each tick until it falls below 1e-5 squared.
                        g.vel = new Vec3(g.vel.x * SKID, 0.0, g.vel.z * SKID);
                        g.landed = true;
                        // The landing sound is skipped in the last four ticks and otherwise plays
                        // for about one shard in four.
                        if (age < duration - 4 && rnd.nextInt(4) == 0) {
                            sound(g.pos, SoundEvents.STONE_FALL, 0.26F,
                                    0.55F + rnd.nextFloat() * 0.5F);
                        }
                    }
                }
            } else if (g.vel.lengthSqr() > 1e-5) {
                g.vel = g.vel.scale(0.64);
                g.pos = g.pos.add(g.vel);
            }
            // Every shard expires after GRIT_LIFE ticks, whether held, falling or landed.
            if (++g.age >= g.life) it.remove();
        }
    }

    /** Point on the disc plane at the given angle and radius. */
    private Vec3 onDisc(double angle, double radius) {
        Vec3[] f = planeOf(discAxis);
        return holeAt.add(f[0].scale(Math.cos(angle) * radius))
                .add(f[1].scale(Math.sin(angle) * radius));
    }

    private Vec3 onFace(double angle, double radius) {
        Vec3[] f = planeOf(faceAxis);
        return holeAt.add(f[0].scale(Math.cos(angle) * radius))
                .add(f[1].scale(Math.sin(angle) * radius));
    }

    /** Two unit axes spanning the plane normal to the given axis. */
    private static Vec3[] planeOf(Vec3 axis) {
        // The helper axis avoids UP when the axis is nearly vertical, so the cross product never
        // degenerates.
        Vec3 pick = Math.abs(axis.y) < 0.9 ? UP : new Vec3(1.0, 0.0, 0.0);
        Vec3 a = axis.cross(pick).normalize();
        return new Vec3[] { a, axis.cross(a).normalize() };
    }

    @Override
    protected void onTick() {
        // Re-measured each tick, so the hole, scar and rim track moving fighters.
        measure();
        // The spin speeds up from 0.11 to 0.33 per tick as the disc grows; spinAt() extrapolates
        // it for partial ticks.
        spinRate = 0.11F + 0.22F * disc;
        spin += spinRate;
        // The fracture flash decays by 22% each tick after it is set at the eclipse, crush or
        // collapse.
        fracture *= 0.78F;

        if (age == 1) {
            sound(holeAt, SoundEvents.SCULK_CATALYST_BLOOM, 0.85F, 0.55F);
            sound(holeAt, SoundEvents.ENDERMAN_STARE, 0.7F, 0.55F);
            sound(casterGround(), SoundEvents.BEACON_DEACTIVATE, 0.65F, 0.55F);
            traumaNear(0.14F, 36.0);
        }

        // The caster gathers while the hole grows, spins up and drags.
        if (age <= dragEnd) gatherSelf(0.45F + 0.55F * Math.min(1.0F, disc));

        // SEED: the hole grows from nothing while motes feed into it.
        if (age <= seedEnd) {
            seed = ease(age / (float) seedEnd);
            feed(onCasterBody(), 0.09);
            feed(onTargetBody(), 0.07);
            // Motes also rise from the ground around the caster's feet.
            Vec3 feet = casterGround();
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double d = span * (0.4 + rnd.nextDouble() * 0.7);
            feed(groundAt(feet.x + Math.cos(a) * d, feet.z + Math.sin(a) * d)
                    .add(0.0, SKIN, 0.0), 0.06);
            // The heartbeat plays once, halfway through the seed, but never before tick 2.
            if (age == Math.max(2, seedEnd / 2)) {
                sound(holeAt, SoundEvents.WARDEN_HEARTBEAT, 0.6F, 0.55F);
            }
        } else {
            seed = 1.0F;
        }

        // DISC SPIN-UP: motes on the disc fall inward toward the hole.
        if (age > seedEnd && age <= discEnd) {
            disc = ease(phase(age, seedEnd, discEnd));
            if (age == seedEnd + 1) sound(holeAt, SoundEvents.WARDEN_SONIC_CHARGE, 0.8F, 0.55F);
            for (int i = 0; i < 3; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2.0;
                double r = discRadius() * (0.6 + rnd.nextDouble() * 0.7);
                Vec3 at = onDisc(ang, r);
                Vec3 in = holeAt.subtract(at);
                if (in.lengthSqr() < 1e-6) continue;
                mote(at, in.normalize().scale(0.06 + rnd.nextDouble() * 0.05),
                        12 + rnd.nextInt(8), (float) (span * 0.022), VIOLET, VIOLET_DEEP,
                        0.0F, 0.95F);
            }
            if (age % 6 == 0)
                sound(holeAt, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.55F, 0.55F + disc * 0.25F);
        } else if (age > discEnd) disc = Math.min(1.0F, disc + 0.06F);

        // THE DRAG: the target is lifted and pulled toward the hole while streaks and
        // grit are torn loose.
        if (age > discEnd && age <= dragEnd) {
            // Pull eases in over the first six drag ticks and drops by 40% over the last three.
            pull = ease(phase(age, discEnd, discEnd + 6))
                    * (1.0F - phase(age, dragEnd - 3, dragEnd) * 0.4F);
            if (age == discEnd + 1) {
                // The lift lasts exactly as many ticks as the drag window.
                liftTarget(dragEnd - discEnd);
                sound(victimAt, SoundEvents.SOUL_ESCAPE.value(), 0.8F, 0.55F);
                sound(victimAt, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.6F, 0.55F);
            }
            pressTarget(0.85F * pull);
            if (age % 2 == 0) draw(age);
            if (age % 3 == 0) tear();
            feed(onTargetBody(), 0.11);
            if (age % 7 == 0) sound(holeAt, SoundEvents.SCULK_BLOCK_CHARGE, 0.45F, 0.55F);
        }

        if (age == eclipseTick) {
            opened = true;
            fracture = 0.6F;
            sound(holeAt, SoundEvents.WARDEN_SONIC_BOOM, 0.95F, 0.55F);
            sound(victimAt, SoundEvents.BEACON_DEACTIVATE, 0.8F, 0.55F);
            traumaNear(0.45F, 40.0);
        }

        // THE ECLIPSE: the aperture opens facing the fighters; motes converge from its rim.
        if (opened && age < collapseTick) {
            // The aperture opens over the ticks from the eclipse to the crush, but over no fewer
            // than two ticks.
            eclipse = ease(phase(age, eclipseTick, eclipseTick + Math.max(2, crushTick - eclipseTick)));
            // Pull stays at least 0.5 while the aperture is open, which keeps the scar radius from
            // shrinking.
            pull = Math.max(pull, 0.5F);
            if (age % 2 == 0) {
                double ang = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = onFace(ang, eclipseRadius() * (0.95 + rnd.nextDouble() * 0.25));
                mote(out, holeAt.subtract(out).normalize().scale(0.05),
                        10 + rnd.nextInt(6), (float) (span * 0.026), VIOLET, WHITE_SPARK,
                        0.0F, 0.96F);
            }
        }

        // THE CRUSH: the hit lands and a last burst of streaks is drawn.
        if (age == crushTick) {
            fracture = 1.0F;
            strikeTarget(2.0F, AbstractMoveFx.React.CRUMPLE);
            traumaNear(0.85F, 42.0);
            sound(victimAt, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.55F);
            sound(victimAt, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.9F, 0.55F);
            // Backdating the birth by up to two ticks staggers the stretch of the crush streaks.
            for (int i = 0; i < 10; i++) draw(age - rnd.nextInt(3));
        }

        // THE COLLAPSE: the target is slammed down and held grit is released to fall.
        if (age == collapseTick) {
            fracture = 1.0F;
            collapsed = true;
            slamTarget();
            faceplantTarget(3.0F);
            traumaNear(0.55F, 38.0);
            sound(victimAt, SoundEvents.ENDERMAN_TELEPORT, 0.9F, 0.55F);
            sound(victimAt, SoundEvents.GLASS_BREAK, 0.75F, 0.6F);
            sound(scarAt, SoundEvents.DEEPSLATE_BREAK, 0.8F, 0.55F);
            // Every held shard is released at the collapse, keeping 40% of its velocity plus a
            // small random kick.
            for (Grit g : grit) {
                g.held = false;
                g.vel = g.vel.scale(0.4).add(jitter(0.06));
            }
            // A burst of motes outward from the victim.
            for (int i = 0; i < 22; i++) {
                double fang = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = aroundAim(fang);
                mote(victimAt.add(out.scale(victimHalf * 0.5)),
                        out.scale(0.14 + rnd.nextDouble() * 0.18).add(0.0, 0.05, 0.0),
                        18 + rnd.nextInt(12), (float) (span * 0.026), WHITE_SPARK, VIOLET,
                        0.016F, 0.94F);
            }
        }

        // HOLD: everything decays except the scar, which fades in over a few ticks and
        // fades out over the last 14 ticks.
        if (age > collapseTick) {
            eclipse = Math.max(0.0F, eclipse - 0.16F);
            disc = Math.max(0.0F, disc - 0.14F);
            pull = Math.max(0.0F, pull - 0.10F);
            seed = Math.max(0.0F, seed - 0.20F);
            // The scar fades in over five ticks after the collapse and out over the last 14 ticks
            // of the move.
            scar = ease(phase(age, collapseTick, collapseTick + 5))
                    * (1.0F - phase(age, duration - 14, duration));
            if (age == collapseTick + 1) sound(scarAt, SoundEvents.SCULK_VEIN_BREAK, 0.55F, 0.55F);
            if (age % 4 == 0) {
                puff(scarAt.add(jitter(scarRadius() * 0.7)).add(0.0, 0.08, 0.0),
                        new Vec3(0.0, 0.035, 0.0).add(jitter(0.015)),
                        30 + rnd.nextInt(16), (float) (span * 0.18), 0.04F, PITCH, 0.30F * scar);
            }
            if (rnd.nextInt(3) == 0) {
                mote(scarAt.add(jitter(scarRadius() * 0.5)).add(0.0, 0.10, 0.0),
                        new Vec3(0.0, 0.05 + rnd.nextDouble() * 0.04, 0.0),
                        22 + rnd.nextInt(12), (float) (span * 0.018), VIOLET, VIOLET_DEEP,
                        -0.002F, 0.94F);
            }
        }

        advanceStreaks();
        advanceGrit();
    }

    private void feed(Vec3 from, double speed) {
        Vec3 in = holeAt.subtract(from);
        if (in.lengthSqr() < 1e-6) return;
        mote(from, in.normalize().scale(speed + rnd.nextDouble() * speed * 0.6),
                14 + rnd.nextInt(8), (float) (span * 0.02), VIOLET, VIOLET_DEEP,
                0.0F, 0.97F);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float pt) {
        renderHalo(buffer, cam, camLeft, camUp);
        renderDiscLight(buffer, cam, pt);
        renderStreaks(buffer, cam);
        renderCorona(buffer, cam, camLeft, camUp, pt);
        renderScarCracks(buffer, cam, camLeft, camUp, pt);
    }

    private float spinAt(float pt) {
        // pt is treated as a tick value compared against age, so the spin is extrapolated between
        // whole ticks.
        return spin + spinRate * (pt - age);
    }

    /** Violet rings around the hole while it grows. */
    private void renderHalo(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // The halo shows only after the seed has started and hides once the aperture is more than
        // 60% open.
        if (seed <= 0.03F || eclipse > 0.6F) return;
        float r = holeRadius();
        float a = 0.7F * seed * fade * (1.0F - eclipse);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, holeAt, r * 1.22F, r * 0.22F, VIOLET, a, 26);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, holeAt, r * 1.55F, r * 0.10F, VIOLET_DEEP, a * 0.55F, 26);
    }

    /** The disc: spiral arms and rings of light rotating about the hole. */
    private void renderDiscLight(VertexConsumer buffer, Vec3 cam, float pt) {
        if (disc <= 0.03F) return;
        float r = discRadius();
        if (r <= 0.001F) return;
        float a = 0.65F * disc * fade;

        // Spiral arms, evenly spaced, turning with the spin.
        for (int i = 0; i < DISC_ARMS; i++) {
            // DISC_ARMS is 4, so a quarter turn between arms spaces them evenly.
            float phase = (float) (Math.PI / 2.0) * i;
            FxGeometry.spiralDir(buffer, cam, holeAt.x, holeAt.y, holeAt.z, discAxis,
                    r, (float) (span * 0.04), 1.6F, phase + spinAt(pt) * 0.25F,
                    (float) (span * 0.05), VIOLET, a, 22, 1.0F);
        }

        // Concentric rings, brightest at the centre.
        for (int k = 1; k <= DISC_RINGS; k++) {
            float kk = k / (float) DISC_RINGS;
            FxGeometry.ringDir(buffer, cam, holeAt.x, holeAt.y, holeAt.z, discAxis,
                    r * kk, r * 0.05F, k == 1 ? WHITE_SPARK : VIOLET,
                    a * (1.0F - 0.55F * kk), DISC_SIDES);
        }

        // A pulsing bright ring hugging the hole.
        float wobble = 0.8F + 0.2F * (float) Math.sin(pt * 0.35);
        FxGeometry.ringDir(buffer, cam, holeAt.x, holeAt.y, holeAt.z, discAxis,
                holeRadius() * 1.5F, holeRadius() * 0.3F, WHITE_SPARK,
                0.85F * disc * wobble * fade, 20);
    }

    /** Streaks stretching from the victim toward the hole. */
    private void renderStreaks(VertexConsumer buffer, Vec3 cam) {
        for (Streak s : streaks) {
            Vec3 from = targetCenter.add(s.off);
            Vec3 to = from.lerp(holeAt, 0.25 + 0.6 * s.stretch);
            float w = (float) (span * 0.035 * (1.0F - s.stretch * 0.7F));
            FxGeometry.cylinder(buffer, cam, from, to, w, 0.0F, 7, VIOLET, WHITE_SPARK,
                    0.7F * (1.0F - s.stretch) * fade, 0.30F * fade);
        }
    }

    /** The corona: bright rings at the aperture edge, rays outward, and a fracture
        line across the face while the fracture lasts. */
    private void renderCorona(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float pt) {
        if (eclipse <= 0.03F) return;
        float r = eclipseRadius();
        float a = 0.9F * eclipse * fade;
        FxGeometry.ringDir(buffer, cam, holeAt.x, holeAt.y, holeAt.z, faceAxis,
                r * 1.04F, r * 0.10F, WHITE_SPARK, a, 34);
        FxGeometry.ringDir(buffer, cam, holeAt.x, holeAt.y, holeAt.z, faceAxis,
                r * 1.18F, r * 0.20F, VIOLET, a * 0.55F, 34);
        Vec3[] f = planeOf(faceAxis);
        for (int i = 0; i < CORONA_RAYS; i++) {
            double ang = i * (Math.PI * 2.0 / CORONA_RAYS) + spinAt(pt) * 0.05;
            // ((i * 7) % 5) cycles through 0..4, giving ray lengths from 0.28r to 0.62r in a
            // scattered order.
            double len = r * (0.28 + 0.34 * ((i * 7) % 5) / 4.0);
            Vec3 out = f[0].scale(Math.cos(ang)).add(f[1].scale(Math.sin(ang)));
            Vec3 base = holeAt.add(out.scale(r * 1.02));
            Vec3 tip = base.add(out.scale(len));
            FxGeometry.spike(buffer, cam, camLeft, camUp, base, tip,
                    (float) (r * 0.05), VIOLET, WHITE_SPARK, a * 0.8F);
        }
        if (fracture > 0.04F) {
            Vec3 across = f[0].scale(r * 1.1);
            FxGeometry.segment(buffer, cam, camLeft, camUp, holeAt.subtract(across),
                    holeAt.add(across), (float) (r * 0.06 * fracture), WHITE_SPARK, fracture * fade);
        }
    }

    /** Pulsing cracks from the scar centre through the rim and beyond. */
    private void renderScarCracks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                                  Vector3f camUp, float pt) {
        if (scar <= 0.03F) return;
        float a = 0.65F * scar * fade;
        for (int i = 0; i < CRACKS; i++) {
            // Each crack starts at a rim point spaced evenly around the scar; for nine cracks
            // these are rim points 0, 2, 4, 6, 8, 11, 13, 15 and 17.
            Vec3 tip = rim[(i * RIM_SEGMENTS / CRACKS) % RIM_SEGMENTS];
            Vec3 end = crackEnd[i];
            float pulse = 0.65F + 0.35F * (float) Math.sin(pt * 0.24 + i * 1.3);
            FxGeometry.segment(buffer, cam, camLeft, camUp, scarAt, tip,
                    (float) (span * 0.05), VIOLET, a * pulse);
            FxGeometry.segment(buffer, cam, camLeft, camUp, tip, end,
                    (float) (span * 0.028), VIOLET_DEEP, a * pulse * 0.7F);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float pt) {
        renderHole(fog, cam);
        renderDiscBody(fog, cam);
        renderEclipse(fog, cam);
        renderShadowCone(fog, cam);
        renderGrit(fog, cam);
        renderScar(fog, cam);
    }

    /** The hole's own body: a black sphere. */
    private void renderHole(VertexConsumer fog, Vec3 cam) {
        if (seed <= 0.03F) return;
        float r = holeRadius();
        if (r <= 0.001F) return;
        FxGeometry.sphereBand(fog, cam, holeAt, discAxis, r, -1.5708F,
                1.5708F, 5, 16, BLACK, BLACK,
                0.98F * seed * fade, 0.98F * seed * fade);
    }

    /** The disc's body: dark plates between the lit rings. */
    private void renderDiscBody(VertexConsumer fog, Vec3 cam) {
        if (disc <= 0.03F) return;
        float r = discRadius();
        if (r <= 0.001F) return;
        float a = 0.55F * disc * fade;
        for (int k = 1; k <= DISC_RINGS; k++) {
            // Each dark plate fills the band between two neighbouring light rings, centred on its
            // midpoint.
            float k0 = (k - 1) / (float) DISC_RINGS, k1 = k / (float) DISC_RINGS;
            FxGeometry.ringDir(fog, cam, holeAt.x, holeAt.y, holeAt.z, discAxis,
                    r * (k0 + k1) * 0.5F, r * (k1 - k0), PITCH, a * (1.0F - 0.5F * k1), DISC_SIDES);
        }
    }

    /** The aperture: a black disc facing the fighters. */
    private void renderEclipse(VertexConsumer fog, Vec3 cam) {
        if (eclipse <= 0.03F) return;
        float r = eclipseRadius();
        FxGeometry.disc(fog, cam, holeAt, faceAxis, r, 34, BLACK, BLACK,
                0.99F * eclipse * fade, 0.99F * eclipse * fade);
    }

    /** A cone of shadow from the aperture down to the victim. */
    private void renderShadowCone(VertexConsumer fog, Vec3 cam) {
        if (eclipse <= 0.08F) return;
        Vec3 to = victimAt;
        // A cone is skipped when the hole and the victim nearly coincide, because it would have no
        // direction.
        if (holeAt.distanceToSqr(to) < 1.0E-4) return;
        FxGeometry.cylinder(fog, cam, holeAt, to, eclipseRadius() * 0.85F,
                (float) (victimHalf * 1.05), 16, BLACK, PITCH,
                0.55F * eclipse * fade, 0.25F * eclipse * fade);
    }

    /** Grit shards, fading out over their last 16 ticks. */
    private void renderGrit(VertexConsumer fog, Vec3 cam) {
        for (Grit g : grit) {
            // k stays 1 until the last 16 ticks of a shard's life, then falls linearly to 0.
            float k = 1.0F - clamp01((g.age - (g.life - 16)) / 16.0F);
            Vec3 axis = g.landed ? g.lie
                    : (g.vel.lengthSqr() > 1e-6 ? g.vel.normalize() : UP);
            FxGeometry.shard(fog, cam, g.pos, g.pos.add(axis.scale(g.len)), g.w,
                    g.roll, BLACK, PITCH, 0.9F * k * fade);
        }
    }

    /** The scar: a dark fan over the ground, darkest at the centre. */
    private void renderScar(VertexConsumer fog, Vec3 cam) {
        if (scar <= 0.03F) return;
        float a = 0.80F * scar * fade;
        for (int i = 0; i < RIM_SEGMENTS; i++) {
            Vec3 p0 = rim[i];
            Vec3 p1 = rim[(i + 1) % RIM_SEGMENTS];
            // Fan to the centre, darkening inward.
            FxGeometry.quadShaded(fog, cam,
                    scarAt.x, scarAt.y, scarAt.z, BLACK, a,
                    p0.x, p0.y, p0.z, PITCH, a * 0.35F,
                    p1.x, p1.y, p1.z, PITCH, a * 0.35F,
                    scarAt.x, scarAt.y, scarAt.z, BLACK, a);
        }
    }
}
