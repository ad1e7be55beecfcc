package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * RETURN: light gathers into a core at the caster's hand, is carried toward
 * the target, strikes it down with a burst of shards, and then runs back
 * along the ground to the caster.
 */
final class ReturnFx extends AbstractMoveFx {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFF2E9D8;
    private static final int TAN = 0xFFC9AE86;
    private static final int TAN_DEEP = 0xFF8C7351;
    private static final int DUST = 0xFF6E6154;
    private static final int PRESSED = 0xFF352C22;

    // Beats, in ticks of a NOMINAL-length run.
    private static final int NOMINAL = 50;
    private static final int GATHER_END = 11;
    private static final int LAND = 25;
    private static final int BACK_AT = 32;
    private static final int LEAD = 1;                 // tick of the opening beat

    private static final int RUN_PANELS = 10;
    private static final int SHOCK_SIDES = 16;
    private static final int RING_SIDES = 24;
    private static final int GRIT_PIECES = 16;
    private static final int GRIT_LIFE = 48;
    private static final int WAKE_POINTS = 7;

    private static final double FLOOR_LIFT = 0.04;
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;

    /** One shard: its simulated motion plus the previous position for
     *  sub-tick interpolation. */
    private static final class Grit {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        /** Direction the shard's long axis points. */
        Vec3 lean;
        /** The reference axis the flat shard is rolled about. */
        Vec3 roll;
        double floorY;
        float size;
        int age;
        boolean down;
    }

    private final List<Grit> grit = new ArrayList<>();
    private final List<Vec3> wake = new ArrayList<>();

    /** Last tick of the gather. */
    private final int gatherEnd;
    /** Tick the strike lands. */
    private final int landTick;
    /** Tick the return begins. */
    private final int backTick;
    /** Ground points from caster to target (RUN_PANELS + 1 of them). */
    private Vec3[] run;
    /** Offset from the target centre to the strike mark. */
    private Vec3 markOffset;
    private Vec3 markOut = new Vec3(1, 0, 0);
    /** Strength of the light gathered at the hand: builds during the gather,
     *  fades after the strike. Drives the core's size and brightness. */
    private float warmth;
    /** Strength of the carry: rises while the light travels to the target,
     *  fades after the strike. Drives the wake and the edge flow. */
    private float carry;
    /** The strike flash: set to 1 at the strike and decays every tick. */
    private float bloom;
    /** The return swell: eased up once the return begins. */
    private float coming;
    /** Lingering glow left on the floor after the strike. */
    private float afterglow;
    private boolean carrying;
    private boolean struck;
    private boolean returning;

    ReturnFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
             float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Each phase keeps a few ticks even on short runs; the return starts
        // no later than two ticks before the end.
        this.gatherEnd = Math.max(3, beat(GATHER_END));
        this.landTick = Math.max(gatherEnd + 3, beat(LAND));
        // On very short runs duration - 2 can fall below landTick. The return then starts before
        // or at the strike, and returnAct runs alongside spendAct.
        this.backTick = Math.min(duration - 2, Math.max(landTick + 3, beat(BACK_AT)));
        contactMove();
    }

    /** Scales a nominal tick to this run's duration. */
    private int beat(int nominal) {
        // Maps a nominal tick onto this run's length, never below tick 1. Example: with duration
        // 30, LAND 25 becomes round(25 * 30 / 50) = 15. The int product runs before the float
        // divide.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private int targetId() {
        Entity t = targetEntity();
        return t == null ? -1 : t.getId();
    }

    /** The caster's drawn box, or a box around the source if the caster is gone. */
    private AABB body() {
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6))
                : drawnBox(user);
    }

    /** The caster's posed box if there is one, otherwise the drawn body. */
    private AABB caster() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    private double casterReach() {
        AABB c = caster();
        return Math.max(c.getYsize(), Math.max(c.getXsize(), c.getZsize()));
    }

    /** Radius of the hand's light: sized to the caster and grown by warmth. */
    private float coreRadius() {
        return (float) (casterReach() * 0.16) * (0.35f + 0.65f * warmth);
    }

    private double casterSpan() {
        AABB c = caster();
        return Math.max(c.getXsize(), c.getZsize());
    }

    /** The hand's light: at chest height, pushed along {@link #dir} until it
     *  clears the caster's box. */
    private Vec3 core() {
        AABB c = caster();
        Vec3 chest = new Vec3(c.getCenter().x, c.minY + c.getYsize() * 0.62, c.getCenter().z);
        double clear = Math.max(c.getXsize(), c.getZsize()) * 0.5 + coreRadius();
        return chest.add(dir.scale(clear));
    }

    private AABB victim() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /** The strike mark, following the target centre once it is set. */
    private Vec3 markAt() {
        return markOffset == null ? impactPoint : targetCenter.add(markOffset);
    }

    // ------------------------------------------------------------------
    // Frame
    // ------------------------------------------------------------------

    @Override
    protected void onTick() {
        advanceGrit();
        // The flash decays every tick from the start. It only shows once spendAct sets it to 1.
        bloom *= 0.86f;

        // Runs only when age equals LEAD exactly. If ticking started later than tick 1, run would
        // stay null and drawFloor would draw nothing.
        if (age == LEAD) begin();
        if (age <= gatherEnd) gatherAct();
        if (age > gatherEnd && age < landTick) carryAct();
        // The struck flag limits this to one strike, even if the land tick is passed without this
        // branch running.
        if (age >= landTick && !struck) spendAct();
        if (age >= backTick) returnAct();

        // This is a strict comparison, so on the strike tick itself carry and warmth keep their
        // full values for one frame.
        if (age > landTick) {
            // After the strike everything fades out.
            warmth *= 0.88f;
            carry *= 0.88f;
            afterglow *= 0.96f;
        }

        // Keep the most recent core positions, newest first.
        wake.add(0, core());
        while (wake.size() > WAKE_POINTS) wake.remove(wake.size() - 1);
    }

    /** No hit: place the mark at the impact point, facing back along the cast. */
    @Override
    protected void onMissed() {
        markOffset = impactPoint.subtract(targetCenter);
        // A zero offset has no usable direction, so the mark falls back to facing back along the
        // cast.
        markOut = markOffset.lengthSqr() > 1e-6 ? markOffset.normalize() : dir.scale(-1);
    }

    // ------------------------------------------------------------------
    // Beats
    // ------------------------------------------------------------------

    private void begin() {
        sound(casterGround(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.35f, 0.9f);
        sound(body().getCenter(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.35f, 0.8f);
        layRun();
        if (user != null) RigGestures.punch(user.getId(), 1, duration, targetId());
    }

    /** Motes rising off the floor around the caster and drawn from the body
     *  into the core. */
    private void gatherAct() {
        // The gather reaches full warmth after about gatherEnd ticks. The max keeps the division
        // away from zero.
        warmth = Math.min(1, warmth + 1f / Math.max(1, gatherEnd));
        Vec3 heart = core();
        AABB c = caster();

        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = Math.max(c.getXsize(), c.getZsize()) * (0.25 + rnd.nextDouble() * 0.5);
            Vec3 at = c.getCenter().add(Math.cos(a) * r, 0, Math.sin(a) * r);
            Vec3 foot = groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0);
            mote(foot, new Vec3(0, 0.07 + rnd.nextDouble() * 0.05, 0).add(jitter(0.012)),
                    16 + rnd.nextInt(8), 0.05f * scale, PALE, TAN, -0.002f, 0.96f);
        }
        for (int i = 0; i < 2; i++) {
            Vec3 on = onCasterBody();
            Vec3 climb = heart.subtract(on).scale(0.11);
            mote(on, climb.add(jitter(0.012)), 12 + rnd.nextInt(6), 0.045f * scale,
                    WHITE, PALE, 0f, 0.92f);
        }
        // Plays a chime on tick 3 and near the end of the gather. The max(5, ...) keeps the second
        // chime from landing on the same tick as the first in a short gather.
        if (age == 3 || age == Math.max(5, gatherEnd - 1)) {
            sound(heart, SoundEvents.ALLAY_ITEM_GIVEN, 0.3f, 1.15f);
        }
    }

    /** The carry toward the target: motes streaming back off the core and
     *  dust kicked up at the caster's feet. */
    private void carryAct() {
        // Pins warmth to full during the carry, in case the gather ended short of 1.
        warmth = 1;
        carry = Math.min(1, carry + 0.16f);
        // The carrying flag makes the launch sound play once, on the first carry tick.
        if (!carrying) {
            carrying = true;
            sound(body().getCenter(), SoundEvents.BREEZE_JUMP, 0.7f, 0.95f);
        }
        Vec3 heart = core();
        // Motes shed behind the core, against the direction of travel.
        for (int i = 0; i < 3; i++) {
            mote(heart.subtract(dir.scale(0.1 + rnd.nextDouble() * 0.3)).add(jitter(0.12)),
                    dir.scale(-0.16).add(jitter(0.02)), 9, 0.05f * scale, PALE, WHITE, 0f, 0.95f);
        }
        if (age % 2 == 0) {
            Vec3 foot = casterGround();
            puff(foot.add(0, FLOOR_LIFT, 0).add(jitter(0.18)),
                    dir.scale(-0.03).add(0, 0.022, 0), 18 + rnd.nextInt(8), 0.24f,
                    0.028f, DUST, 0.24f, 0.0014f, 0.94f);
        }
    }

    /** The strike, once: knocks the target down and bursts motes, shards and
     *  dust from the mark. */
    private void spendAct() {
        struck = true;
        bloom = 1;
        carry = 1;
        afterglow = 1;
        // Put the mark on the target's body.
        Vec3 at = onTargetBody();
        // The mark is stored relative to the target centre, so markAt follows a target that moves
        // or is knocked down.
        markOffset = at.subtract(targetCenter);
        markOut = markOffset.lengthSqr() > 1e-6 ? markOffset.normalize() : dir.scale(-1);
        strikeTarget(1.35f, React.KNOCKDOWN);
        traumaNear(0.46f, 30);
        Vec3 mark = markAt();

        sound(mark, SoundEvents.PLAYER_ATTACK_STRONG, 1f, 0.85f);
        sound(mark, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.75f, 0.8f);
        sound(mark, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.15f);
        sound(mark, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 1.3f);

        // Motes burst around the aim, biased outward from the mark.
        for (int i = 0; i < 30; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .add(markOut.scale(0.6)).add(jitter(0.35));
            // A burst direction that collapses to zero falls back to markOut instead of
            // normalizing a zero vector.
            out = out.lengthSqr() < 1e-6 ? markOut : out.normalize();
            mote(mark, out.scale(0.14 + rnd.nextDouble() * 0.28).add(0, 0.08, 0),
                    16 + rnd.nextInt(12), 0.07f * scale,
                    rnd.nextBoolean() ? WHITE : PALE, TAN, 0.022f, 0.95f);
        }

        throwGrit(GRIT_PIECES);
        // Dust puffs on the ground in a ring around the target.
        for (int i = 0; i < 12; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            // The ring radius is scaled by the target's X width only. A target with a different Z
            // depth gets a circle, not an ellipse.
            Vec3 on = targetCenter.add(out.scale(victim().getXsize() * (0.45 + rnd.nextDouble() * 0.6)));
            puff(groundAt(on.x, on.z).add(0, FLOOR_LIFT, 0).add(jitter(0.14)),
                    out.scale(0.06 + rnd.nextDouble() * 0.05).add(0, 0.03, 0),
                    26 + rnd.nextInt(12), 0.34f, 0.045f, DUST, 0.34f, 0.0017f, 0.93f);
        }
    }

    /** The return swell and the light coming along the run to the caster. */
    private void returnAct() {
        coming = Math.min(1, coming + 0.12f);
        // The returning flag makes the chime play once, when the return begins.
        if (!returning) {
            returning = true;
            sound(markAt(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.4f, 1.05f);
        }
        if (age % 2 == 0) {
            // The return line is sampled fresh each time from the current target and caster
            // ground. The laid run from begin() is not used here.
            Vec3 from = groundAt(targetCenter.x, targetCenter.z);
            Vec3 to = casterGround();
            // A random point on the ground line from target to caster.
            double f = rnd.nextDouble();
            double x = from.x + (to.x - from.x) * f;
            double z = from.z + (to.z - from.z) * f;
            Vec3 on = groundAt(x, z).add(0, FLOOR_LIFT, 0);
            mote(on, to.subtract(on).scale(0.10).add(0, 0.015, 0),
                    14 + rnd.nextInt(6), 0.045f * scale, PALE, TAN, 0f, 0.94f);
        }
        if (age % 3 == 0) {
            mote(onCasterBody(), new Vec3(0, 0.02, 0).add(jitter(0.01)),
                    12, 0.04f * scale, PALE, TAN, -0.002f, 0.97f);
        }
    }

    /** Lays the ground line from caster to target once, so the floor light
     *  does not re-sample heights while it is drawn. */
    private void layRun() {
        Vec3 from = casterGround();
        Vec3 to = groundAt(targetCenter.x, targetCenter.z);
        // RUN_PANELS segments need RUN_PANELS + 1 endpoints, indexes 0 to RUN_PANELS.
        run = new Vec3[RUN_PANELS + 1];
        for (int i = 0; i <= RUN_PANELS; i++) {
            double f = i / (double) RUN_PANELS;
            double x = from.x + (to.x - from.x) * f;
            double z = from.z + (to.z - from.z) * f;
            run[i] = groundAt(x, z).add(0, FLOOR_LIFT, 0);
        }
    }

    // ------------------------------------------------------------------
    // Grit - shards thrown off the target
    // ------------------------------------------------------------------

    private void throwGrit(int count) {
        for (int i = 0; i < count; i++) {
            Grit g = new Grit();
            g.pos = onTargetBody();
            g.prev = g.pos;
            Vec3 out = g.pos.subtract(targetCenter);
            // A shard spawned at the exact centre has no outward direction, so it borrows markOut.
            out = out.lengthSqr() > 1e-6 ? out.normalize() : markOut;
            g.vel = out.scale(0.07 + rnd.nextDouble() * 0.11)
                    .add(0, 0.10 + rnd.nextDouble() * 0.08, 0);
            // Point outward and upward, rolled about the outward direction.
            g.lean = out.add(0, 0.7, 0).normalize();
            g.roll = out;
            g.size = (float) (0.05 + rnd.nextDouble() * 0.05) * scale;
            // Each shard lands on the surface under its own start point.
            g.floorY = surfaceUnder(g.pos.x, g.pos.z, victim().minY);
            grit.add(g);
        }
    }

    private void advanceGrit() {
        Iterator<Grit> it = grit.iterator();
        while (it.hasNext()) {
            Grit g = it.next();
            g.prev = g.pos;
            // Once a shard is down it stops moving. prev equals pos, so the drawn shard no longer
            // interpolates.
            if (!g.down) {
                // Gravity is 0.03 per tick, then a 0.955 drag factor. The order matters: drag also
                // damps the gravity just added.
                g.vel = g.vel.add(0, -0.03, 0).scale(0.955);
                g.pos = g.pos.add(g.vel);
                // Rest on the shard's own floor height once it reaches it.
                if (g.pos.y <= g.floorY + g.size * 0.3) {
                    g.pos = new Vec3(g.pos.x, g.floorY + g.size * 0.3, g.pos.z);
                    g.down = true;
                    // Lay the shard nearly flat along its horizontal travel.
                    Vec3 flat = new Vec3(g.vel.x, 0, g.vel.z);
                    // The shard is laid flat along the velocity it had on landing. That velocity
                    // is zeroed only after this step, so the order matters.
                    g.lean = flat.lengthSqr() < 1e-6
                            ? new Vec3(1, 0.12, 0).normalize()
                            : flat.normalize().add(0, 0.12, 0).normalize();
                    g.vel = Vec3.ZERO;
                }
            }
            // Shards are removed on the tick their age reaches GRIT_LIFE. drawGrit's check on left
            // is therefore a guard that normally never skips.
            if (++g.age >= GRIT_LIFE) {
                it.remove();
            }
        }
    }

    // ------------------------------------------------------------------
    // Light
    // ------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam,
                              Vector3f camLeft, Vector3f camUp, float t) {
        // Skips all drawing once the effect has faded to nearly nothing.
        if (fade <= 0.03f) return;
        drawFloor(buffer, cam);
        drawCore(buffer, cam, camLeft, camUp, t);
        drawWake(buffer, cam, camLeft, camUp);
        drawEdge(buffer, cam, camLeft, camUp);
        drawBloom(buffer, cam, camLeft, camUp);
        drawGrit(buffer, cam, t);
    }

    /** The light along the run. It is brightest at the target end on the way
     *  out and at the caster end on the return. */
    private void drawFloor(VertexConsumer buffer, Vec3 cam) {
        // run stays null until begin() has laid it.
        if (run == null || dying) return;
        float outward = Math.max(warmth * 0.6f, carry);
        float a = Math.max(outward, coming) * fade * 0.45f;
        if (a <= 0.03f) return;

        // The return reverses the gradient. k grows toward the target on the way out (f is 1 at
        // the target) and toward the caster on the return.
        boolean home = coming > 0.03f;
        double half = casterSpan() * 0.30;
        for (int i = 0; i < RUN_PANELS; i++) {
            float f0 = i / (float) RUN_PANELS;
            float f1 = (i + 1) / (float) RUN_PANELS;
            float k0 = home ? (1 - f0) : f0;
            float k1 = home ? (1 - f1) : f1;
            Vec3 p0 = run[i];
            Vec3 p1 = run[i + 1];

            // One quad on each side of the line, fading out toward the edge.
            Vec3 side = sideOf(p1.subtract(p0));
            // The width narrows to 45% at the dim end and reaches full width where k is 1.
            Vec3 s0 = side.scale(half * (0.45 + 0.55 * k0));
            Vec3 s1 = side.scale(half * (0.45 + 0.55 * k1));
            for (int s = -1; s <= 1; s += 2) {
                Vec3 e0 = p0.add(s0.scale(s));
                Vec3 e1 = p1.add(s1.scale(s));
                FxGeometry.quadShaded(buffer, cam,
                        p0.x, p0.y, p0.z, PALE, a * k0,
                        p1.x, p1.y, p1.z, PALE, a * k1,
                        e1.x, e1.y, e1.z, TAN_DEEP, 0f,
                        e0.x, e0.y, e0.z, TAN_DEEP, 0f);
            }
        }
    }

    /** The hand's light, drawn until the strike. */
    private void drawCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                          Vector3f camUp, float t) {
        if (warmth <= 0.03f || struck || dying) return;
        Vec3 heart = core();
        float r = coreRadius();
        float a = warmth * fade;

        FxGeometry.sphereBand(buffer, cam, heart, dir, r,
                -POLE, POLE, 3, SHOCK_SIDES, TAN, PALE, 0.26f * a, 0.46f * a);
        FxGeometry.puff(buffer, cam, camLeft, camUp, heart.x, heart.y, heart.z,
                r * 1.5f, PALE, TAN, 0.34f * a, 12);
        FxGeometry.puff(buffer, cam, camLeft, camUp, heart.x, heart.y, heart.z,
                r * 0.8f, WHITE, PALE, 0.55f * a, 12);
        // Four-armed glint.
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, heart.x, heart.y, heart.z,
                r * 1.5f, r * 0.28f, 4, WHITE, PALE, 0.28f * a, t * 0.2f);

        // Ring around the core, facing the cast direction.
        FxGeometry.ringDir(buffer, cam, heart.x, heart.y, heart.z, dir,
                r * 1.35f, r * 0.14f, PALE, 0.32f * a, RING_SIDES);
    }

    /** The carry wake: a cone trailing from the caster's back and a ribbon
     *  through the recent core positions. */
    private void drawWake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                          Vector3f camUp) {
        if (carry <= 0.04f || struck || dying || wake.size() < 2) return;
        AABB c = caster();
        Vec3 rear = c.getCenter().subtract(dir.scale(Math.max(c.getXsize(), c.getZsize()) * 0.5))
                .add(0, c.getYsize() * 0.12, 0);
        float r = coreRadius();
        float a = carry * fade;
        FxGeometry.cylinder(buffer, cam, rear, rear.subtract(dir.scale(casterReach() * 1.1)),
                r * 1.1f, r * 0.12f, SHOCK_SIDES, PALE, TAN, 0.24f * a, 0f);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, wake.toArray(new Vec3[0]),
                r * 0.95f, r * 0.14f, WHITE, TAN, 0.4f * a, 0f);
    }

    /** Light flowing along the caster's outline during the carry and strike. */
    private void drawEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // Starts drawing on the last gather tick, one tick before carryAct first runs.
        if (age < gatherEnd || dying) return;
        float a = Math.max(carry, bloom) * fade;
        if (a <= 0.04f) return;
        float w = (float) (casterReach() * 0.06);
        // Forward first; fall back to the other direction if that draws nothing.
        if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 240L, w, PALE, WHITE, 0.8f * a)) {
            edgeFlow(buffer, cam, camLeft, camUp, -1, 240L, w, PALE, WHITE, 0.8f * a);
        }
    }

    /** The strike flash: a disc, a shaft and a star at the mark, plus a ring
     *  spreading on the ground under the target. */
    private void drawBloom(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (bloom <= 0.03f) return;
        Vec3 mark = markAt();
        float spent = 1f - bloom;
        float a = bloom * fade;
        float r = (float) Math.max(victim().getXsize(), victim().getZsize()) * 0.5f;

        // Flash disc just outside the mark, facing outward.
        Vec3 face = mark.add(markOut.scale(r * 0.25));
        FxGeometry.disc(buffer, cam, face, markOut,
                r * (0.55f + spent * 1.5f), SHOCK_SIDES, WHITE, PALE, 0.55f * a, 0.04f * a);

        // Shaft of light out of the mark, lengthening as the flash fades.
        FxGeometry.cylinder(buffer, cam, mark, mark.add(markOut.scale(r * (0.6f + spent * 1.4f))),
                r * 0.45f, r * 0.10f, SHOCK_SIDES, PALE, WHITE, 0.30f * a, 0f);

        FxGeometry.starBurst(buffer, cam, camLeft, camUp, face.x, face.y, face.z,
                r * (0.5f + spent * 0.9f), r * 0.16f, 4, WHITE, PALE, 0.34f * a, spent * 0.4f);

        // Ground shockwave ring.
        Vec3 g = groundAt(targetCenter.x, targetCenter.z);
        FxGeometry.ringDir(buffer, cam, g.x, g.y + FLOOR_LIFT, g.z, UP,
                r * (0.9f + spent * 2.4f), r * 0.30f, PALE, 0.42f * a, RING_SIDES);
    }

    /** The shards, interpolated between ticks and fading over their life. */
    private void drawGrit(VertexConsumer buffer, Vec3 cam, float t) {
        if (grit.isEmpty()) return;
        // t is taken as the absolute partial tick. Subtracting age gives the blend between prev
        // and pos, clamped to the range 0 to 1.
        double sub = Math.max(0, Math.min(1, t - age));
        for (Grit g : grit) {
            float left = 1f - g.age / (float) GRIT_LIFE;
            if (left <= 0f) continue;
            Vec3 at = g.prev.lerp(g.pos, sub);
            FxGeometry.shard(buffer, cam, at, at.add(g.lean.scale(g.size * 1.8)),
                    g.size * 0.45f, g.roll, TAN_DEEP, TAN, 0.7f * left * fade);
        }
    }

    /** A dark disc on the ground under the target after the strike, growing
     *  as the flash fades. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam,
                              Vector3f camLeft, Vector3f camUp, float t) {
        // Draws only after the strike. It lingers on the afterglow at half weight once the flash
        // has decayed.
        if (fade <= 0.03f || !struck) return;
        float a = Math.max(bloom, afterglow * 0.5f) * fade;
        if (a <= 0.03f) return;
        Vec3 g = groundAt(targetCenter.x, targetCenter.z).add(0, 0.02, 0);
        float r = (float) Math.max(victim().getXsize(), victim().getZsize()) * 0.55f;
        FxGeometry.disc(fog, cam, g, UP,
                r * (1f + (1f - bloom) * 0.8f), RING_SIDES,
                PRESSED, DUST, 0.50f * a, 0f);
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /** Horizontal unit vector perpendicular to the run direction. */
    private static Vec3 sideOf(Vec3 runDir) {
        Vec3 flat = new Vec3(runDir.x, 0, runDir.z);
        // A purely vertical segment has no horizontal direction, so +X is used.
        Vec3 f = flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        // Rotating the flat direction (x, z) by 90 degrees gives (-z, x), a horizontal unit
        // perpendicular.
        return new Vec3(-f.z, 0, f.x);
    }
}
