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
 * Absorb: a haze opens at the caster's mouth, a film settles over the target,
 * then a strand of sap is drawn from the target to the mouth with beads climbing
 * it, and what arrives feeds rings at the caster's feet.
 */
final class AbsorbFx extends AbstractMoveFx {

    private static final int SAP = 0xFF54D63A;
    private static final int SAP_PALE = 0xFFC8F79E;
    private static final int SAP_DEEP = 0xFF1E6A14;
    private static final int GOLD = 0xFFFFE070;
    private static final int GOLD_PALE = 0xFFFFF8D2;
    private static final int SPENT = 0xFF6E7A5E;

    private static final int NOMINAL = 40;
    private static final int OPEN_END = 9;          // haze opens at the mouth
    private static final int SETTLE_END = 18;       // film settles over the target
    private static final int TAKE = 20;             // the grip takes hold
    private static final int DRAW_END = 32;         // the draw ends, everything fades

    private static final int STRAND_SEGS = 16;
    private static final double SAG = 0.11;
    private static final double WAVES = 1.6;
    private static final double SWING = 2.6;        // sideways sway, scaled by gauge
    private static final double GAUGE = 0.045;      // strand thick vs reach
    private static final int MAX_BEADS = 26;
    private static final int BEADS_PER_TICK = 2;
    private static final float BEAD_TICKS = 11F;
    private static final float BEAD_WORTH = 0.035F;
    private static final int FLOOR_ARCS = 14;
    private static final double BED_LIFT = 0.04;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Bead {
        float born;
        float speed;
    }

    private final List<Bead> beads = new ArrayList<>();

    private final int openEnd;
    private final int settleEnd;
    private final int takeTick;
    private final int drawEnd;

    private Vec3[] floorRing;
    private double floorR;

    private double reachNow;

    /** Where the strand is gripped; null until a hit lands, or after a miss. */
    private Vec3 gripAt;

    private float haze;   // the open throat tinting the air
    private float film;   // the film over the target
    private float pull;   // strength of the suction ring at the grip
    private float feed;   // how much has been fed back to the caster
    private float thread; // how much of the strand is drawn

    private int arrived;
    private boolean opened;
    private boolean closed;
    private boolean took;
    private boolean held;

    AbsorbFx(final Vec3 source, final Entity target, final Vec3 targetFallback,
             final float scale, final int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Phase ends are rescaled from the nominal 40-tick timeline and then forced strictly
        // increasing, so open < settle < take < draw holds even for very short durations. With
        // duration 10: open = max(2, 2) = 2, settle = max(4, 5) = 5, take = max(6, 5) = 6, draw =
        // max(9, 8) = 9.
        this.openEnd = Math.max(2, beat(OPEN_END));
        this.settleEnd = Math.max(this.openEnd + 2, beat(SETTLE_END));
        this.takeTick = Math.max(this.settleEnd + 1, beat(TAKE));
        this.drawEnd = Math.max(this.takeTick + 3, beat(DRAW_END));
    }

    private int beat(final int nominal) {
        // Rounds nominal * duration / 40 and never returns less than 1; with duration 60, a
        // nominal 9 becomes round(13.5) = 14.
        return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL));
    }

    private double measureReach() {
        final AABB posed = this.posedUserBox();
        if (posed == null) {
            // Without a posed user box, half the target box height stands in as the reach.
            return this.targetBox.getYsize() * 0.5;
        }
        return Math.max(posed.getYsize(), Math.max(posed.getXsize(), posed.getZsize()));
    }

    private double reach() {
        // Uses the value cached at the start of the current tick; before the first tick it is
        // still 0, so it measures directly.
        return this.reachNow > 0 ? this.reachNow : this.measureReach();
    }

    private float gauge() {
        // Strand thickness follows reach: a reach of 2.0 gives a gauge of 0.09.
        return (float) (this.reach() * GAUGE);
    }

    private double victimHalf() {
        final AABB victim = this.posedTargetBox();
        final AABB box = victim != null ? victim : this.targetBox;
        // Half of the wider horizontal side of the posed target box, or of the plain target box
        // when no pose is available.
        return Math.max(box.getXsize(), box.getZsize()) * 0.5;
    }

    /** Where the strand is anchored this tick: the grip if it holds, else the impact point. */
    private Vec3 grip() {
        return this.gripAt != null ? this.gripAt : this.impactPoint;
    }

    private Vec3 floorAt(final double x, final double z, final double fallbackY) {
        return new Vec3(x, this.surfaceUnder(x, z, fallbackY), z);
    }

    @Override
    protected void onTick() {
        // Cached once per tick so every reach() and gauge() call in this tick sees the same value.
        this.reachNow = this.measureReach();

        // The suction ring eases off every tick.
        this.pull *= 0.88F;

        // The phases are separate ifs rather than an else chain, so the take, draw and close steps
        // can fall on the same tick when the beats are squeezed together.
        if (this.age <= this.openEnd) {
            this.openAct();
        }
        if (this.age > this.openEnd && this.age <= this.settleEnd) {
            this.settleAct();
        }
        // Runs exactly once, guarded by took, even though takeTick sits one tick after settleEnd.
        if (this.age >= this.takeTick && !this.took) {
            this.takeAct();
        }
        // Drawing needs a landed hit; when the grip missed, held stays false and no beads are ever
        // spawned.
        if (this.held && this.age < this.drawEnd) {
            this.drawAct();
        }
        if (this.age >= this.drawEnd) {
            this.closeAct();
        }

        // Beads keep advancing after the draw ends, so those already on the strand still arrive
        // and feed.
        this.advanceBeads();
    }

    @Override
    protected void onMissed() {
        // No target to anchor to: drop the grip, the strand and any beads on it.
        this.held = false;
        this.gripAt = null;
        this.thread = 0F;
        this.beads.clear();
    }

    /** The throat opens, the air over the lips takes a colour. */
    private void openAct() {
        this.haze = Math.min(1F, this.haze + 1F / Math.max(1, this.openEnd));
        if (!this.opened) {
            this.opened = true;
            // Keeps the channel for at least 6 ticks even when duration - 6 would be shorter.
            channelSelf(Math.max(6F, this.duration - 6F));
            sound(this.mouth(), SoundEvents.BONE_MEAL_USE, 0.55F, 0.7F);
            sound(this.mouth(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.3F, 0.55F);
        }
        final Vec3 at = this.mouth();
        final double r = this.reach() * 0.22;
        for (int i = 0; i < BEADS_PER_TICK; i++) {
            final Vec3 out = this.aroundAim(this.rnd.nextDouble() * Math.PI * 2D);
            // Motes start 0.8 to 1.5 of r away from the mouth and drift back inward, because their
            // velocity points against the offset.
            this.mote(at.add(out.scale(r * (0.8 + this.rnd.nextDouble() * 0.7))),
                    out.scale(-0.028).add(0, 0.008, 0),
                    9 + this.rnd.nextInt(5), 0.045F * this.scale, SAP, SAP_PALE, -0.0015F, 0.94F);
        }
    }

    /** The film settles over the target. */
    private void settleAct() {
        this.haze = Math.min(1F, this.haze + 0.05F);
        // Film rises linearly to full over the settle window, which is at least 2 ticks long by
        // construction.
        this.film = Math.min(1F, this.film + 1F / Math.max(1, this.settleEnd - this.openEnd));
        if (!this.closed) {
            this.closed = true;
            sound(this.targetCenter, SoundEvents.SPORE_BLOSSOM_BREAK, 0.5F, 0.9F);
            sound(this.targetCenter, SoundEvents.MOSS_PLACE, 0.45F, 0.75F);
        }
        // Motes rising off the target, leaning toward the caster's mouth.
        final Vec3 home = this.mouth();
        for (int i = 0; i < 2; i++) {
            final Vec3 on = this.onTargetBody();
            final Vec3 back = home.subtract(on);
            // A zero vector is avoided when a mote spawns right on the mouth, since normalizing it
            // would be meaningless.
            final Vec3 lean = back.lengthSqr() > 1.0E-6 ? back.normalize().scale(0.035) : Vec3.ZERO;
            this.mote(on, lean.add(0, 0.018, 0).add(this.jitter(0.012)),
                    16 + this.rnd.nextInt(8), 0.045F * this.scale, SAP, SAP_PALE, -0.0015F, 0.96F);
        }
        if (this.age % 4 == 0) {
            sound(this.targetCenter, SoundEvents.AZALEA_LEAVES_BREAK, 0.28F, 0.95F + this.rnd.nextFloat() * 0.25F);
        }
    }

    /** The grip takes hold: strikes the target and lays down the floor ring. */
    private void takeAct() {
        this.took = true;
        this.pull = 1F;
        this.film = 1F;

        // A dodge has slipped the grip: nothing is held and nothing is drawn.
        if (!this.missed) {
            this.held = true;
            this.thread = 1F;
            this.gripAt = this.impactPoint;
        }

        this.strikeTarget(0.55F, React.WOOZY);
        this.traumaNear(0.22F, 22);
        sound(this.grip(), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.7F, 0.7F);
        sound(this.grip(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.45F, 0.6F);
        sound(this.grip(), SoundEvents.CAVE_VINES_BREAK, 0.5F, 0.85F);

        // A burst of motes off the target's body toward the grip.
        for (int i = 0; i < 16; i++) {
            final Vec3 on = this.onTargetBody();
            final Vec3 out = this.grip().subtract(on);
            final Vec3 lean = out.lengthSqr() > 1.0E-6 ? out.normalize().scale(0.07) : Vec3.ZERO;
            this.mote(on, lean.add(0, 0.05, 0).add(this.jitter(0.03)),
                    14 + this.rnd.nextInt(10), 0.06F * this.scale,
                    this.rnd.nextBoolean() ? GOLD : SAP_PALE, GOLD_PALE, 0.006F, 0.95F);
        }

        this.placeFloorRing();
    }

    /** The strand draws taut and beads ride up it. */
    private void drawAct() {
        this.pressTarget(0.3F);
        this.thread = Math.min(1F, this.thread + 0.14F);

        // The bead count is capped at MAX_BEADS; new beads start at s = 1, the grip end.
        for (int i = 0; i < BEADS_PER_TICK && this.beads.size() < MAX_BEADS; i++) {
            final Bead b = new Bead();
            b.born = this.age;
            b.speed = 0.85F + this.rnd.nextFloat() * 0.35F;
            this.beads.add(b);
        }

        // Soft pops along the strand every few ticks.
        if (this.age % 3 == 0) {
            sound(this.grip(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.2F, 1.35F + this.rnd.nextFloat() * 0.45F);
        }

        // Shreds of dark sap shed from the middle of the strand.
        if (this.age % 4 == 0) {
            // Shreds come from s in 0.3 to 0.8, the middle of the strand, away from both anchors.
            final Vec3 on = this.strandPoint(0.3 + this.rnd.nextDouble() * 0.5, this.age);
            this.mote(on.add(this.jitter(this.gauge() * 2F)), this.jitter(0.02).add(0, 0.01, 0),
                    26 + this.rnd.nextInt(14), 0.045F * this.scale, SPENT, SAP_DEEP, 0.01F, 0.96F);
        }
    }

    /** Everything fades out; the strand breaks at the close. */
    private void closeAct() {
        this.thread = Math.max(0F, this.thread - 0.10F);
        this.film = Math.max(0F, this.film - 0.08F);
        this.haze = Math.max(0F, this.haze - 0.07F);
        // The break sounds play only on the first close tick; later ticks just fade the values.
        if (this.age == this.drawEnd) {
            sound(this.grip(), SoundEvents.VINE_BREAK, 0.4F, 1.05F);
            sound(this.mouth(), SoundEvents.CROP_BREAK, 0.35F, 1.1F);
        }
    }

    private void advanceBeads() {
        for (final Iterator<Bead> it = this.beads.iterator(); it.hasNext(); ) {
            final Bead b = it.next();
            if (this.beadAt(b, this.age) <= 0D) {
                // Each arrival adds 0.035 to feed, so about 29 beads fill it to 1.
                this.feed = Math.min(1F, this.feed + BEAD_WORTH);
                this.arrived++;
                it.remove();
            }
        }

        // Arrivals accumulate between every-third-tick pulses; the count scales the pickup volume,
        // which is capped at 0.45, and is reset after each pulse.
        if (this.arrived > 0 && this.age % 3 == 0) {
            final Vec3 at = this.mouth();
            sound(at, SoundEvents.ITEM_PICKUP, Math.min(0.45F, 0.12F + this.arrived * 0.06F), 1.0F + this.feed * 0.6F);
            for (int i = 0; i < 2; i++) {
                this.mote(at.add(this.jitter(this.reach() * 0.10)), new Vec3(0, 0.05, 0).add(this.jitter(0.02)),
                        12 + this.rnd.nextInt(6), 0.05F * this.scale, GOLD_PALE, SAP, -0.003F, 0.95F);
            }
            // A small rise of motes off the caster.
            this.mote(this.onCasterBody(), new Vec3(0, 0.035, 0).add(this.jitter(0.015)),
                    16, 0.045F * this.scale, SAP, SAP_PALE, -0.002F, 0.96F);
            this.arrived = 0;
        }
    }

    private double beadAt(final Bead b, final float t) {
        // s falls from 1 at birth to 0 at the throat. At speed 1 it takes 11 ticks; at speed 0.85
        // it takes about 12.9.
        return 1D - (t - b.born) * b.speed / BEAD_TICKS;
    }

    private void placeFloorRing() {
        final Vec3 centre = this.casterGround();
        this.floorR = this.reach() * 0.55;
        this.floorRing = new Vec3[FLOOR_ARCS];
        for (int i = 0; i < FLOOR_ARCS; i++) {
            // The half-step offset places each sample at the middle of its arc, matching the arcs
            // drawn in drawFeed.
            final double a = Math.PI * 2D / FLOOR_ARCS * (i + 0.5);
            final double x = centre.x + Math.cos(a) * this.floorR;
            final double z = centre.z + Math.sin(a) * this.floorR;
            // Each arc is snapped to the ground surface under it, with the caster's ground height
            // as the fallback.
            this.floorRing[i] = this.floorAt(x, z, centre.y);
        }
    }

    /** Where the strand is at parameter s (1 = at the grip, 0 = at the throat):
     *  a sagging line between the two with a gentle sideways sway. */
    private Vec3 strandPoint(final double s, final float t) {
        final Vec3 from = this.grip();
        final Vec3 to = this.mouth();
        final Vec3 span = to.subtract(from);
        final double len = span.length();
        // When grip and mouth coincide, an arbitrary axis is used instead of dividing by zero.
        final Vec3 axis = len > 1.0E-4 ? span.scale(1D / len) : new Vec3(1, 0, 0);
        Vec3 u = axis.cross(UP);
        // A vertical strand has no cross product with UP, so the x axis is used for sway in that
        // case.
        u = u.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : u.normalize();

        final double k = 1D - s;
        final Vec3 on = from.add(span.scale(k));
        // The parabola 4k(1 - k) peaks at 1 at mid-span and is 0 at both ends; only the horizontal
        // distance sags, so a vertical strand hangs straight.
        final double droop = span.horizontalDistance() * SAG * 4D * k * (1D - k);
        // The sway is pinned to zero at both ends by sin(pi * k).
        final double swing = Math.sin(t * 0.22 + k * Math.PI * WAVES) * this.gauge() * SWING
                * Math.sin(Math.PI * k);
        return on.subtract(0, droop, 0).add(u.scale(swing));
    }

    @Override
    protected void renderCore(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
                              final Vector3f camUp, final float t) {
        if (this.fade <= 0.03F) {
            return;
        }
        this.drawHaze(buffer, cam, camLeft, camUp, t);
        this.drawFilm(buffer, cam);
        this.drawStrand(buffer, cam, camLeft, camUp, t);
        this.drawBeads(buffer, cam, t);
        this.drawFeed(buffer, cam, camLeft, camUp, t);
    }

    /** The open throat at the caster's mouth, facing the grip. */
    private void drawHaze(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
                          final Vector3f camUp, final float t) {
        if (this.haze <= 0.03F) {
            return;
        }
        final Vec3 at = this.mouth();
        final float r = (float) (this.reach() * 0.16) * this.haze;
        // The throat itself: a dark mouth with a staining around it.
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.5F,
                SAP, SAP_DEEP, 0.34F * this.haze * this.fade, 12);
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 0.7F,
                SAP_PALE, SAP, 0.5F * this.haze * this.fade, 12);
        // The lips, oriented at the grip.
        final Vec3 axis = this.throatAxis();
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis, r * 1.7F, r * 0.26F,
                SAP, 0.4F * this.haze * this.fade, 18);
        // A disc just in front of the mouth, facing the grip.
        FxGeometry.disc(buffer, cam, at.add(axis.scale(r * 0.25)), axis,
                r * 1.1F, 14, SAP_PALE, SAP, 0.28F * this.haze * this.fade, 0F);
        // a faint shimmer of sap in the drawn air
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                r * 0.9F, r * 0.22F, 4, SAP_PALE, SAP, 0.24F * this.haze * this.fade, t * 0.18F);
    }

    private Vec3 throatAxis() {
        final Vec3 span = this.grip().subtract(this.mouth());
        return span.lengthSqr() > 1.0E-6 ? span.normalize() : this.dir;
    }

    /** A shell of green around the target's body. */
    private void drawFilm(final VertexConsumer buffer, final Vec3 cam) {
        if (this.film <= 0.04F) {
            return;
        }
        final AABB victim = this.posedTargetBox();
        final Vec3 centre = victim != null ? victim.getCenter() : this.targetCenter;
        final float r = (float) (this.victimHalf() * 1.08);

        FxGeometry.sphereBand(buffer, cam, centre, UP, r, -1.2F, 1.2F,
                3, 12, SAP_DEEP, SAP, 0.10F * this.film * this.fade, 0.22F * this.film * this.fade);
    }

    private void drawStrand(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
                            final Vector3f camUp, final float t) {
        if (this.thread <= 0.03F) {
            return;
        }
        final float w = this.gauge() * (0.7F + 0.5F * this.thread);
        final double live = (double) this.thread;

        for (int i = 0; i < STRAND_SEGS; i++) {
            // Only the drawn fraction [0, thread] of the strand is rendered, starting from the
            // throat side of it.
            final double s0 = live * (1D - i / (double) STRAND_SEGS);
            final double s1 = live * (1D - (i + 1) / (double) STRAND_SEGS);
            final Vec3 a = this.strandPoint(s0, t);
            final Vec3 b = this.strandPoint(s1, t);
            // The strand is widest at the throat and thins toward the grip.
            final float taper = 0.55F + 0.45F * (float) (1D - s0);

            // A dark sap core with a paler sheen along it.
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, w * taper,
                    SAP, 0.55F * this.thread * this.fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, w * 0.38F * taper,
                    SAP_PALE, 0.7F * this.thread * this.fade);
        }
    }

    /** Beads climbing the strand toward the throat. */
    private void drawBeads(final VertexConsumer buffer, final Vec3 cam, final float t) {
        if (this.beads.isEmpty() || this.thread <= 0.03F) {
            return;
        }
        final float w = this.gauge();
        for (final Bead b : this.beads) {
            final double s = this.beadAt(b, t);
            // Beads beyond the drawn part of the strand, or already arrived, are not drawn.
            if (s <= 0D || s > this.thread) {
                continue;
            }
            final Vec3 at = this.strandPoint(s, t);
            final Vec3 ahead = this.strandPoint(Math.max(0D, s - 0.07), t);
            final Vec3 run = ahead.subtract(at);
            // The tail points along the direction of travel, toward the throat; UP is used when
            // the two sample points coincide.
            final Vec3 tail = run.lengthSqr() < 1.0E-8 ? UP.scale(w) : run.normalize().scale(w * 3.4);
            FxGeometry.shard(buffer, cam, at.subtract(tail.scale(0.5)), at.add(tail),
                    w * 0.95F, GOLD, GOLD_PALE, 0.92F * this.fade);
        }
    }

    /**
     * A suction ring closing in on the grip, and, once beads have arrived, a ring
     * on the ground at the caster's feet with rings rising from it.
     */
    private void drawFeed(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
                          final Vector3f camUp, final float t) {
        if (this.pull > 0.03F) {
            final Vec3 axis = this.throatAxis();
            // The ring shrinks from 2.7 to 1.1 victim-halves as pull decays from 0 back up toward
            // 1, so it closes in right after the take.
            final float r = (float) (this.victimHalf() * (1.1 + (1F - this.pull) * 1.6));
            FxGeometry.ringDir(buffer, cam, this.grip().x, this.grip().y, this.grip().z, axis,
                    r, (float) this.victimHalf() * 0.16F, GOLD, 0.48F * this.pull * this.fade, 22);
        }

        // floorRing only exists after the take, so no ground ring is drawn before it.
        if (this.feed <= 0.03F || this.floorRing == null || this.dying) {
            return;
        }
        final Vec3 centre = this.casterGround();

        // The ground ring, each arc lifted to the surface it was placed on.
        for (int i = 0; i < FLOOR_ARCS; i++) {
            final double a0 = Math.PI * 2D / FLOOR_ARCS * i;
            // The arcs share the caster's current centre, but each keeps the height that was
            // sampled when it was placed.
            FxGeometry.ringArc(buffer, cam, centre.x, this.floorRing[i].y + BED_LIFT, centre.z,
                    (float) this.floorR, (float) (this.floorR * 0.30),
                    a0, a0 + Math.PI * 2D / FLOOR_ARCS, SAP, 0.42F * this.feed * this.fade, 2);
        }

        // Rings rising from the feet, brighter the more has been fed.
        final double rise = this.reach() * 0.95;
        for (int i = 0; i < 3; i++) {
            // Three rings offset by a third of a cycle loop through 0 to 1, rising and shrinking
            // as they fade.
            final float k = ((t * 0.035F + i / 3F) % 1F);
            FxGeometry.ringDir(buffer, cam, centre.x, centre.y + rise * k, centre.z, UP,
                    (float) (this.floorR * 0.72 * (1D - k * 0.45)),
                    (float) (this.floorR * 0.16), SAP_PALE,
                    0.34F * this.feed * (1F - k) * this.fade, 16);
        }
    }

    @Override
    protected void renderDark(final VertexConsumer fog, final Vec3 cam, final Vector3f camLeft,
                              final Vector3f camUp, final float t) {
        // A darkening shell behind the film.
        if (this.film <= 0.05F || this.fade <= 0.03F) {
            return;
        }
        final AABB victim = this.posedTargetBox();
        final Vec3 centre = victim != null ? victim.getCenter() : this.targetCenter;
        final float r = (float) (this.victimHalf() * 1.04);
        FxGeometry.sphereBand(fog, cam, centre, UP, r, -1.1F, 1.1F,
                2, 10, SPENT, SPENT, 0.20F * this.film * this.fade, 0.10F * this.film * this.fade);
    }
}
