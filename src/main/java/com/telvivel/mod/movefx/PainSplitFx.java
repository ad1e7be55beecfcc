/*
 * Drives a timed effect between a source point and a target. A segmented conduit extends from a
 * near end to the impact point. Slugs of fluid then travel along it from the far end back to the
 * near end, while two upright gauges ease toward a common fill level. Finally the conduit breaks
 * at its middle and throws out shards. onTick runs a phase machine that compares age with pipeEnd,
 * flowEnd, levelEnd and endTick, and uses the joined, levelled and snapped flags to fire one-shot
 * cues. The render methods read the same timeline at a fractional tick t, and they share the slug
 * list, the chip list and levelFlash with ticking.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

//
// Pain Split effect: a conduit grows from the user to the target, fluid slugs
// run through it while two gauges level out, then the pipe breaks apart.
//
final class PainSplitFx extends AbstractMoveFx {

    private static final int WALL = 0xFF14101A;
    private static final int WALL_DARK = 0xFF07050C;
    private static final int RIM = 0xFF8A62C8;
    private static final int DULL_VIOLET = 0xFF6E4C8C;
    private static final int FLUID = 0xFFD8D2DC;
    private static final int FLUID_HOT = 0xFFF6F2FA;
    private static final int WHITE = 0xFFFFFFFF;

    // Timeline authored against a nominal 50-tick duration and rescaled in beat().
    private static final int NOMINAL = 50;
    /**
     * These are phase boundaries in nominal ticks. The fields further down rescale them and force
     * minimum gaps, so no phase collapses at short durations.
     */
    private static final int NOMINAL_PIPE_END = 16;
    private static final int NOMINAL_FLOW_END = 34;
    private static final int NOMINAL_LEVEL_END = 42;
    private static final int NOMINAL_END = 50;
    /**
     * With 11 ribs, stations fall at s = 0, 0.1, … 1.0, so there is one rib at each end and one at
     * the midpoint.
     */
    private static final int RIBS = 11;
    private static final int SPINES = 3;
    private static final int SPINE_SEGS = 10;
    private static final int RIB_SIDES = 10;
    private static final float RIB_LENGTH = 0.16F;
    /**
     * Together with SLUG_GATE, a new slug is added every second tick during the flow phase, with
     * at most 10 alive at once.
     */
    private static final int MAX_SLUGS = 10;
    private static final int SLUG_GATE = 2;
    private static final int SHARDS = 8;
    private static final int CHIP_LIFE = 7;
    /**
     * At full pressure and a pace of 1, a slug covers 0.075 of the pipe per tick, so going from 1
     * down to 0.02 takes 14 ticks.
     */
    private static final float SLUG_SPEED = 0.075F;
    /**
     * The user gauge starts low and the target gauge starts high, and both converge on LEVEL_AT.
     */
    private static final float USER_START = 0.26F;
    private static final float FOE_START = 0.84F;
    private static final float LEVEL_AT = 0.55F;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * at is the position along the pipe as a fraction, where 1 is the far end and 0 the near end.
     * pace is a per-slug speed factor in [0.8, 1.25).
     */
    private static final class Slug {
        float at;
        float pace;
    }

    /**
     * pos and prev are this tick's and last tick's positions, which lets rendering interpolate
     * between ticks. age counts ticks up to CHIP_LIFE.
     */
    private static final class Chip {
        net.minecraft.world.phys.Vec3 pos;
        net.minecraft.world.phys.Vec3 prev;
        net.minecraft.world.phys.Vec3 vel;
        net.minecraft.world.phys.Vec3 spinAxis;
        float size;
        int age;
    }

    private final List<Slug> slugs = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();
    /**
     * Field initializers run after the superclass constructor, so these read duration and
     * targetBox as that constructor left them.
     */
    private final double floorY = this.targetBox.minY;
    private final int pipeEnd = beat(NOMINAL_PIPE_END);
    /**
     * Example with duration 20: pipeEnd = round(6.4) = 6, and flowEnd = max(12, round(13.6) = 14)
     * = 14. Then levelEnd = max(18, 17) = 18 and endTick = max(24, 20) = 24, which runs past the
     * nominal duration.
     */
    private final int flowEnd = Math.max(this.pipeEnd + 6, beat(NOMINAL_FLOW_END));
    private final int levelEnd = Math.max(this.flowEnd + 4, beat(NOMINAL_LEVEL_END));
    private final int endTick = Math.max(this.levelEnd + 6, beat(NOMINAL_END));
    private float levelFlash;
    private boolean joined;
    private boolean levelled;
    private boolean snapped;

    PainSplitFx(final net.minecraft.world.phys.Vec3 source, final net.minecraft.world.entity.Entity target,
            final net.minecraft.world.phys.Vec3 targetFallback, final float scale, final int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    private int beat(final int nominal) {
        // This scales a nominal tick to the real duration; with duration 100, beat(16) = 32. The
        // floor of 1 keeps pipeEnd above zero, since reveal divides by it.
        return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL));
    }

    private double userFloorY() {
        // Takes the lower of the target's floor and one block below the source.
        return Math.min(this.floorY, this.source.y - 1.0);
    }

    // Near end sits below and slightly ahead of the source, kept above the
    // user's floor; the far end is the impact point.
    private net.minecraft.world.phys.Vec3 nearEnd() {
        // Drops the source by 0.3 of the target's height, but at least 0.28. It then pushes the
        // point forward along dir by 0.8 bore radii and clamps it to at least 0.5 above the user's
        // floor.
        final net.minecraft.world.phys.Vec3 c = this.source
                .subtract(0.0, Math.max(0.28, this.targetBox.getYsize() * 0.3), 0.0)
                .add(this.dir.scale(boreRadius() * 0.8));
        final double fy = userFloorY();
        return c.y < fy + 0.5 ? new net.minecraft.world.phys.Vec3(c.x, fy + 0.5, c.z) : c;
    }

    private net.minecraft.world.phys.Vec3 farEnd() {
        return this.impactPoint;
    }

    private net.minecraft.world.phys.Vec3 pipeAt(final double s) {
        // s runs from 0 at the near end to 1 at the far end. The endpoints are recomputed on each
        // call, so the pipe follows a moving source or target.
        return nearEnd().lerp(farEnd(), s);
    }

    private float boreRadius() {
        // The radius is 13% of the target box size, clamped to [0.22, 0.55]; a size of 2 gives
        // 0.26.
        return (float) Math.max(0.22, Math.min(0.55, this.targetBox.getSize() * 0.13));
    }

    private net.minecraft.world.phys.Vec3 stationAt(final double s, final float t) {
        final float b = broken(t);
        if (b <= 0.0F) return pipeAt(s);
        // Once broken, each half retracts toward its own end.
        final double home = s <= 0.5 ? s * (1.0F - b) : 1.0 - (1.0 - s) * (1.0F - b);
        return pipeAt(home);
    }

    private float reveal(final float t) {
        // Grows linearly from 0 to 1 over the first pipeEnd ticks, then holds at 1.
        return Math.min(1.0F, t / this.pipeEnd);
    }

    private float broken(final float t) {
        if (t <= this.levelEnd) return 0.0F;
        // Stays at 0 through levelEnd, then ramps linearly to 1 at endTick. endTick is at least
        // levelEnd + 6, so the divisor is never zero.
        return Math.min(1.0F, (t - this.levelEnd) / (this.endTick - this.levelEnd));
    }

    private boolean standing(final double s, final float t) {
        // A station counts as present only once the reveal front has passed it.
        return s <= reveal(t);
    }

    private float levelK(final float t) {
        if (t <= this.pipeEnd) return 0.0F;
        final float k = Math.min(1.0F, (t - this.pipeEnd) / (this.flowEnd - this.pipeEnd));
        // This is a smoothstep from pipeEnd to flowEnd; the span is at least 6 ticks. A linear k
        // of 0.25 gives 0.0625 × 2.5 = 0.156, and k = 0.5 gives 0.5.
        return k * k * (3.0F - 2.0F * k);
    }

    // Gauge fill levels converge from their start values to the shared level.
    private float userFill(final float t) {
        // With levelK = 0.5, the user fill is 0.26 + 0.29*0.5 = 0.405.
        return USER_START + (LEVEL_AT - USER_START) * levelK(t);
    }

    private float foeFill(final float t) {
        // Falls from 0.84 toward 0.55; at levelK = 0.5 it is 0.84 − 0.29 × 0.5 = 0.695.
        return FOE_START + (LEVEL_AT - FOE_START) * levelK(t);
    }

    // Gauges stand on opposite sides of the aim line, each on its own floor.
    private net.minecraft.world.phys.Vec3 gaugeFoot(final boolean user) {
        // The side vector is flattened to horizontal and normalized. It falls back to +X when
        // nearly zero, which keeps the gauges upright and beside the aim line.
        net.minecraft.world.phys.Vec3 side = aroundAim(0.0);
        if (side.y != 0.0) side = new net.minecraft.world.phys.Vec3(side.x, 0.0, side.z);
        side = side.lengthSqr() < 1.0e-6 ? new net.minecraft.world.phys.Vec3(1.0, 0.0, 0.0) : side.normalize();
        // The user gauge stands at least 1.8 away; with a bore of 0.3 it sits 3.0 away. The target
        // gauge stands 0.85 of the target's width away, with a minimum of 0.9. The opposite signs
        // below put the two gauges on opposite sides.
        final double off = user ? Math.max(1.8, boreRadius() * 6.0 + 1.2) : Math.max(0.9, this.targetBox.getXsize() * 0.85);
        final net.minecraft.world.phys.Vec3 at = user ? nearEnd() : this.targetCenter;
        final double fy = user ? userFloorY() : this.floorY;
        return new net.minecraft.world.phys.Vec3(at.x, fy + 0.08, at.z)
                .add(side.scale(user ? -off : off));
    }

    private float gaugeHeight() {
        // Gauges are at least 1.6 tall and grow with the distance between surfaces.
        return (float) Math.max(1.6, this.surfaceDist * 0.22);
    }

    @Override
    protected void onTick() {
        // Decays by 14% per tick; ten ticks after levelling it is about 0.22.
        this.levelFlash *= 0.86F;
        // These start cues fire once, on the first tick. channelSelf is given endTick, which may
        // exceed the nominal duration.
        if (this.age == 1) {
            channelSelf(this.endTick);
            sound(nearEnd(), SoundEvents.SOUL_ESCAPE.value(), 0.4F, 0.6F);
            sound(nearEnd(), SoundEvents.CHAIN_PLACE, 0.4F, 0.7F);
            sound(nearEnd(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.3F, 0.5F);
        }

        // Phase one: the pipe is revealed from the near end, with motes and a chain sound every
        // fourth tick at the reveal front.
        if (this.age <= this.pipeEnd) {
            braceSelf(0.30F);
            final float r = reveal(this.age);
            if (this.age % 4 == 0) {
                sound(pipeAt(r), SoundEvents.CHAIN_HIT, 0.18F, 0.6F + this.rnd.nextFloat() * 0.3F);
            }
            mote(pipeAt(r).add(jitter(boreRadius() * 0.8)), jitter(0.02), 10 + this.rnd.nextInt(6),
                    0.045F, DULL_VIOLET, RIM, 0.0F, 0.95F);
            // The joined flag makes the arrival burst fire at most once.
            if (this.age == this.pipeEnd && !this.joined) {
                this.joined = true;
                // The pipe reaches the far end.
                sound(farEnd(), SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.3F, 0.8F);
                sound(farEnd(), SoundEvents.BOTTLE_FILL, 0.4F, 0.6F);
                for (int i = 0; i < 12; i++) {
                    final net.minecraft.world.phys.Vec3 out = aroundAim(this.rnd.nextDouble() * Math.PI * 2.0);
                    mote(farEnd().add(out.scale(boreRadius())), out.scale(0.05 + this.rnd.nextDouble() * 0.05),
                            14 + this.rnd.nextInt(6), 0.045F, RIM, DULL_VIOLET, 0.002F, 0.94F);
                }
            }
            // Slugs and chips advance in every phase before returning, so no branch freezes them.
            advanceSlugs(); advanceChips();
            return;
        }

        // Phase two: slugs enter at the far end while the gauges level out.
        if (this.age <= this.flowEnd) {
            braceSelf(0.25F);
            if (this.age % SLUG_GATE == 0 && this.slugs.size() < MAX_SLUGS) {
                final Slug s = new Slug();
                s.at = 1.0F;
                s.pace = 0.8F + this.rnd.nextFloat() * 0.45F;
                this.slugs.add(s);
            }
            if (this.age % 3 == 0) {
                sound(pipeAt(0.5), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.16F, 0.7F + this.rnd.nextFloat() * 0.4F);
            }
            if (this.age % 5 == 0) {
                sound(nearEnd(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.2F, 0.8F);
            }
            mote(pipeAt(0.02 + this.rnd.nextDouble() * 0.06).add(jitter(boreRadius() * 0.4)),
                    jitter(0.015), 12, 0.04F, FLUID, WHITE, 0.0F, 0.95F);
            advanceSlugs(); advanceChips();
            return;
        }

        // Runs once, on the first tick past flowEnd. It drops any slugs still in flight and starts
        // levelFlash at 1.
        if (!this.levelled) {
            this.levelled = true;
            this.levelFlash = 1.0F;
            this.slugs.clear();
            final net.minecraft.world.phys.Vec3 mid = pipeAt(0.5);
            sound(mid, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.45F, 1.0F);
            sound(mid, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5F, 0.7F);
            sound(mid, SoundEvents.NOTE_BLOCK_BIT.value(), 0.3F, 0.9F);
            traumaNear(0.15F, 20.0);
            strikeTarget(0.4F, React.WOOZY);
            for (int i = 0; i < 16; i++) {
                final net.minecraft.world.phys.Vec3 out = aroundAim(this.rnd.nextDouble() * Math.PI * 2.0);
                mote(pipeAt(this.rnd.nextDouble()).add(out.scale(boreRadius() * 0.6)),
                        out.scale(0.03 + this.rnd.nextDouble() * 0.04), 16 + this.rnd.nextInt(8),
                        0.045F, FLUID_HOT, RIM, 0.002F, 0.93F);
            }
        }

        // Runs once, on the first tick past levelEnd. Because levelEnd ≥ flowEnd + 4, it never
        // shares a tick with the levelling burst.
        if (this.age > this.levelEnd && !this.snapped) {
            this.snapped = true;
            final net.minecraft.world.phys.Vec3 mid = pipeAt(0.5);
            // The pipe snaps at its midpoint.
            sound(mid, SoundEvents.CHAIN_BREAK, 0.5F, 0.7F);
            sound(mid, SoundEvents.TUFF_BREAK, 0.35F, 0.8F);
            sound(mid, SoundEvents.GLASS_HIT, 0.25F, 0.6F);
            traumaNear(0.1F, 16.0);
            spawnChips(mid);
        }
        // After the break, a chain sound and a dark puff repeat at the midpoint every fourth tick.
        if (this.age > this.levelEnd && this.age % 4 == 0) {
            sound(pipeAt(0.5), SoundEvents.CHAIN_HIT, 0.15F, 0.5F + this.rnd.nextFloat() * 0.3F);
            puff(pipeAt(0.5).add(jitter(boreRadius())), jitter(0.02), 18, 0.2F, 0.02F, WALL, 0.24F);
        }
        advanceSlugs(); advanceChips();
    }

    private void advanceSlugs() {
        // Pressure is 1 before levelling and 0.22 once levelK reaches 1, so slugs slow to under a
        // quarter speed as the gauges settle.
        final float pressure = 1.0F - 0.78F * levelK(this.age);
        final Iterator<Slug> it = this.slugs.iterator();
        while (it.hasNext()) {
            final Slug s = it.next();
            s.at -= SLUG_SPEED * s.pace * pressure;
            // Slugs reaching the near mouth are removed through the iterator, which allows removal
            // during the loop.
            if (s.at <= 0.02F) it.remove();
        }
    }

    private void spawnChips(final net.minecraft.world.phys.Vec3 mid) {
        for (int i = 0; i < SHARDS; i++) {
            final net.minecraft.world.phys.Vec3 out = aroundAim(this.rnd.nextDouble() * Math.PI * 2.0);
            final Chip c = new Chip();
            c.pos = mid.add(out.scale(boreRadius()));
            c.prev = c.pos;
            // Shards fly outward from the aim line at 0.07 to 0.13 per tick, with an extra upward
            // kick of 0.03.
            c.vel = out.scale(0.07 + this.rnd.nextDouble() * 0.06).add(0.0, 0.03, 0.0);
            // The spin axis is perpendicular to both the outward direction and the aim direction,
            // and it sets which way each shard points.
            c.spinAxis = out.cross(this.dir).normalize();
            // Shard size is 0.28 to 0.50 bore radii.
            c.size = boreRadius() * (0.28F + this.rnd.nextFloat() * 0.22F);
            this.chips.add(c);
        }
    }

    private void advanceChips() {
        final Iterator<Chip> it = this.chips.iterator();
        while (it.hasNext()) {
            final Chip c = it.next();
            c.prev = c.pos;
            // Gravity of 0.012 per tick is applied first, then 4% drag.
            c.vel = c.vel.subtract(0.0, 0.012, 0.0).scale(0.96);
            net.minecraft.world.phys.Vec3 next = c.pos.add(c.vel);
            // Shards that would sink below the floor stop there, lose their vertical speed and
            // keep 40% of their horizontal speed.
            if (next.y < this.floorY + 0.06) {
                next = new net.minecraft.world.phys.Vec3(next.x, this.floorY + 0.06, next.z);
                c.vel = new net.minecraft.world.phys.Vec3(c.vel.x * 0.4, 0.0, c.vel.z * 0.4);
            }
            c.pos = next;
            // Each shard lives for 7 ticks.
            if (++c.age >= CHIP_LIFE) it.remove();
        }
    }

    @Override
    protected void renderCore(final VertexConsumer buffer, final net.minecraft.world.phys.Vec3 cam,
            final Vector3f camLeft, final Vector3f camUp, final float t) {
        mouths(buffer, cam, t);
        fluid(buffer, cam, camLeft, camUp, t);
        gauges(buffer, cam, camLeft, camUp, t);
    }

    private void mouths(final VertexConsumer buffer, final net.minecraft.world.phys.Vec3 cam, final float t) {
        final float r = boreRadius();
        // Base brightness is 0.55, rising to 0.9 right after levelling as levelFlash adds up to
        // 0.35.
        final float lit = (0.55F + 0.35F * this.levelFlash) * this.fade;
        final net.minecraft.world.phys.Vec3 axis = farEnd().subtract(nearEnd());
        // The near mouth appears once 5% of the pipe shows. The far mouth appears only when the
        // pipe is nearly complete. Both disappear once the break has finished.
        if (reveal(t) > 0.05F && broken(t) < 1.0F) {
            annulus(buffer, cam, nearEnd(), axis, r * 0.95F, r * 1.18F, 10, RIM, lit);
        }
        if (reveal(t) >= 0.99F && broken(t) < 1.0F) {
            annulus(buffer, cam, farEnd(), axis, r * 0.95F, r * 1.18F, 10, RIM, lit);
        }
        final float b = broken(t);
        if (b > 0.01F && b < 1.0F) {
            // Break seals drift from the middle toward each end.
            final double sNear = 0.5 - b * 0.5;
            final double sFar = 0.5 + b * 0.5;
            // The seals fade as the break progresses; at b = 0.5 they are at alpha 0.3 × fade.
            annulus(buffer, cam, pipeAt(sNear), axis, r * 0.90F, r * 1.25F, 10, FLUID_HOT, 0.6F * (1.0F - b) * this.fade);
            annulus(buffer, cam, pipeAt(sFar), axis, r * 0.90F, r * 1.25F, 10, FLUID_HOT, 0.6F * (1.0F - b) * this.fade);
        }
    }

    private void fluid(final VertexConsumer buffer, final net.minecraft.world.phys.Vec3 cam,
            final Vector3f camLeft, final Vector3f camUp, final float t) {
        final float r = boreRadius();
        // Flow is 0 before pipeEnd, 1 through the flow phase, and falls over 8 ticks after
        // flowEnd; 4 ticks past flowEnd it is 0.5.
        final float flow = t > this.pipeEnd && t <= this.flowEnd ? 1.0F
                : t <= this.pipeEnd ? 0.0F : Math.max(0.0F, 1.0F - (t - this.flowEnd) / 8.0F);
        if (flow > 0.02F) {
            final double from = 0.03;
            // The thin core stream reaches only as far as the pipe has been revealed, and at most
            // to 0.97.
            final double to = Math.min(0.97, reveal(t));
            FxGeometry.cylinder(buffer, cam, pipeAt(from), pipeAt(to), r * 0.22F, r * 0.22F, 6, FLUID, DULL_VIOLET, 0.16F * flow * this.fade, 0.1F * flow * this.fade);
        }
        for (final Slug s : this.slugs) {
            final double head = Math.max(0.02, s.at);
            // Each slug body runs from its head back 0.075 toward the far end. The clamps keep it
            // inside [0.02, 0.98].
            final double tail = Math.min(0.98, s.at + 0.075);
            // A slug is skipped only when neither its head nor its tail is on a revealed part of
            // the pipe.
            if (!standing(head, t) && !standing(tail, t)) continue;
            final net.minecraft.world.phys.Vec3 h = pipeAt(head);
            final net.minecraft.world.phys.Vec3 tl = pipeAt(tail);
            FxGeometry.cylinder(buffer, cam, tl, h, r * 0.30F, r * 0.52F, 8, FLUID, FLUID_HOT, 0.55F * this.fade, 0.85F * this.fade);
            FxGeometry.shard(buffer, cam, h, pipeAt(Math.max(0.0, head - 0.045)), r * 0.42F, FLUID_HOT, WHITE, 0.9F * this.fade);
            FxGeometry.spark(buffer, cam, camLeft, camUp, h.x, h.y, h.z, r * 0.24F, WHITE, FLUID, 0.45F * this.fade);
        }
    }

    private void gauges(final VertexConsumer buffer, final net.minecraft.world.phys.Vec3 cam,
            final Vector3f camLeft, final Vector3f camUp, final float t) {
        // Gauges appear once half the pipe-building time has passed, then fade in over 6 ticks.
        if (t <= this.pipeEnd * 0.5F) return;
        final float h = gaugeHeight();
        final float show = Math.min(1.0F, (t - this.pipeEnd * 0.5F) / 6.0F) * this.fade;
        final net.minecraft.world.phys.Vec3 userFoot = gaugeFoot(true);
        final net.minecraft.world.phys.Vec3 foeFoot = gaugeFoot(false);
        final float uf = userFill(t);
        final float ff = foeFill(t);
        drawGauge(buffer, cam, camLeft, camUp, userFoot, h, uf, show);
        drawGauge(buffer, cam, camLeft, camUp, foeFoot, h, ff, show);
        // After the flow ends, a white line ties the two fill levels together.
        if (t >= this.flowEnd) {
            // The tie line runs between the current fill tops, so it levels out as the two fills
            // converge.
            final net.minecraft.world.phys.Vec3 a = userFoot.add(0.0, h * uf, 0.0);
            final net.minecraft.world.phys.Vec3 b = foeFoot.add(0.0, h * ff, 0.0);
            final float a0 = (0.3F + 0.6F * this.levelFlash) * show;
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, 0.05F + 0.06F * this.levelFlash, WHITE, a0);
        }
    }

    private void drawGauge(final VertexConsumer buffer, final net.minecraft.world.phys.Vec3 cam,
            final Vector3f camLeft, final Vector3f camUp, final net.minecraft.world.phys.Vec3 foot,
            final float h, final float fill, final float show) {
        final net.minecraft.world.phys.Vec3 top = foot.add(0.0, h, 0.0);
        // The filled column rises to the fill fraction and is capped by a disc. The dim, thinner
        // remainder continues up to the full height.
        final net.minecraft.world.phys.Vec3 cap = foot.add(0.0, h * fill, 0.0);
        FxGeometry.cylinder(buffer, cam, foot, cap, 0.062F, 0.062F, 8, FLUID, FLUID_HOT, 0.75F * show, 0.85F * show);
        FxGeometry.disc(buffer, cam, cap, UP, 0.075F, 10, WHITE, FLUID, 0.85F * show, 0.30F * show);
        FxGeometry.cylinder(buffer, cam, cap, top, 0.030F, 0.030F, 6, DULL_VIOLET, DULL_VIOLET, 0.16F * show, 0.10F * show);
        annulus(buffer, cam, foot.subtract(0.0, 0.02, 0.0), UP, 0.075F, 0.115F, 10, RIM, 0.45F * show);
    }

    @Override
    protected void renderDark(final VertexConsumer fog, final net.minecraft.world.phys.Vec3 cam,
            final Vector3f camLeft, final Vector3f camUp, final float t) {
        pipeWall(fog, cam, t);
        renderChips(fog, cam, t);
    }

    private void pipeWall(final VertexConsumer fog, final net.minecraft.world.phys.Vec3 cam, final float t) {
        // Once the break completes, each half has retracted into its end and no wall is drawn.
        if (broken(t) >= 1.0F) return;
        final float r = boreRadius();
        final net.minecraft.world.phys.Vec3 axis = farEnd().subtract(nearEnd()).normalize();
        final float a = 0.95F * this.fade;

        // Ribs appear as the pipe is revealed.
        for (int i = 0; i < RIBS; i++) {
            // Ribs sit at evenly spaced stations and follow stationAt, so they slide toward the
            // ends during the break.
            final double s = i / (double) (RIBS - 1);
            if (!standing(s, t)) continue;
            final net.minecraft.world.phys.Vec3 c = stationAt(s, t);
            final net.minecraft.world.phys.Vec3 back = c.subtract(axis.scale(RIB_LENGTH * 0.5F));
            final net.minecraft.world.phys.Vec3 front = c.add(axis.scale(RIB_LENGTH * 0.5F));
            FxGeometry.cylinder(fog, cam, back, front, r * 1.16F, r * 1.16F, RIB_SIDES, WALL, WALL_DARK, a, a);
            // Dark chamfer on the downstream face gives each rib thickness.
            annulus(fog, cam, front, axis, r * 0.96F, r * 1.16F, RIB_SIDES, WALL_DARK, a);
        }
        for (int k = 0; k < SPINES; k++) {
            // This is 2π/3, which spaces the three spines 120 degrees apart around the bore.
            final double ang = 2.0943951023931953 * k;
            final net.minecraft.world.phys.Vec3 out = aroundAim(ang);
            net.minecraft.world.phys.Vec3 prev = null;
            double prevS = 0.0;
            for (int i = 0; i <= SPINE_SEGS; i++) {
                final double s = i / (double) SPINE_SEGS;
                final net.minecraft.world.phys.Vec3 p = stationAt(s, t).add(out.scale(r * 1.02));
                // After the break begins, the segment crossing the middle is left out. With 10
                // segments, that is the one from s = 0.5 to s = 0.6.
                final boolean spansBreak = broken(t) > 0.0F && prevS <= 0.5 && s > 0.5;
                if (prev != null && !spansBreak && standing(s, t) && standing(prevS, t)) {
                    FxGeometry.cylinder(fog, cam, prev, p, r * 0.16F, r * 0.16F, 4, WALL, WALL_DARK, a, a);
                }
                prev = p;
                prevS = s;
            }
        }
    }

    private void renderChips(final VertexConsumer fog, final net.minecraft.world.phys.Vec3 cam, final float t) {
        if (this.chips.isEmpty()) return;
        // frac is the partial tick, clamped to [0, 1]. It interpolates each shard from its
        // previous position toward its current one.
        final float frac = Math.max(0.0F, Math.min(1.0F, t - this.age));
        for (final Chip c : this.chips) {
            final net.minecraft.world.phys.Vec3 at = c.prev.lerp(c.pos, frac);
            // Shards fade with age; a shard at age 6 is drawn at 1/7 of its opacity.
            final float life = 1.0F - c.age / (float) CHIP_LIFE;
            final net.minecraft.world.phys.Vec3 tip = at.add(c.spinAxis.scale(c.size * 1.4));
            FxGeometry.shard(fog, cam, at, tip, c.size * 0.5F, WALL, WALL_DARK, 0.9F * life * this.fade);
        }
    }

    private static void annulus(final VertexConsumer buffer, final net.minecraft.world.phys.Vec3 cam,
            final net.minecraft.world.phys.Vec3 center, final net.minecraft.world.phys.Vec3 axis,
            final float rIn, final float rOut, final int sides, final int color, final float alpha) {
        if (alpha <= 0.01F) return;
        // A zero axis falls back to vertical. The reference vector is chosen to avoid being nearly
        // parallel to the axis, so u and v form a valid basis perpendicular to the axis. Each side
        // then draws one quad between the inner and outer radii.
        final net.minecraft.world.phys.Vec3 a = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
        final net.minecraft.world.phys.Vec3 ref = Math.abs(a.y) < 0.9
                ? UP : new net.minecraft.world.phys.Vec3(1.0, 0.0, 0.0);
        final net.minecraft.world.phys.Vec3 u = a.cross(ref).normalize();
        final net.minecraft.world.phys.Vec3 v = a.cross(u).normalize();
        for (int i = 0; i < sides; i++) {
            final double t0 = Math.PI * 2.0 / sides * i;
            final double t1 = Math.PI * 2.0 / sides * (i + 1);
            final net.minecraft.world.phys.Vec3 d0 = u.scale(Math.cos(t0)).add(v.scale(Math.sin(t0)));
            final net.minecraft.world.phys.Vec3 d1 = u.scale(Math.cos(t1)).add(v.scale(Math.sin(t1)));
            final net.minecraft.world.phys.Vec3 p0 = center.add(d0.scale(rIn));
            final net.minecraft.world.phys.Vec3 p1 = center.add(d0.scale(rOut));
            final net.minecraft.world.phys.Vec3 p2 = center.add(d1.scale(rOut));
            final net.minecraft.world.phys.Vec3 p3 = center.add(d1.scale(rIn));
            FxGeometry.quadFace(buffer, cam, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z,
                    p2.x, p2.y, p2.z, p3.x, p3.y, p3.z, color, alpha);
        }
    }
}
