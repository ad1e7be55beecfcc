/*
 * Plays a timed aerial lance strike. onTick steps through five phases: launch, climb, dive, impact
 * and aftermath. Each phase is bounded by a tick scaled from a 56-tick nominal timeline to the
 * real duration. Each phase sets the 0 to 1 intensities kick, lance and cross, emits sounds and
 * particles, and the impact phase hits the target once. renderCore and renderDark read those
 * intensities each frame to draw the kick fan, sky corridor, lance, star, plumes and a ground
 * shadow. nose gives the lance tip path, easing from a sky point fixed behind and above the launch
 * spot to a point just ahead of the user's body.
 */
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
 * Aerial lance attack: the user kicks off the ground, a lance dives in from
 * high in the sky behind them, rides to the user's body and strikes the
 * target, leaving a star burst on impact and plumes drifting afterwards.
 */
final class SkyAttackFx extends AbstractMoveFx {
    /**
     * Colours are packed ARGB with full alpha; opacity is scaled separately through each draw
     * call's alpha arguments.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int DAY = 0xFFFFF6DA;           // warm white
    private static final int GOLD = 0xFFFFD98A;          // light gold
    private static final int SKY = 0xFF9FD0FF;           // pale sky blue
    private static final int SHADOW = 0xFF1B2A3A;        // dark blue-grey

    /**
     * Phase boundaries on the 56-tick nominal timeline; beat rescales them, so at duration 112 the
     * kick-off ends at tick 12.
     */
    private static final int NOMINAL = 56;
    private static final int LAUNCH_END = 6;   // kick-off
    private static final int SKY_END = 14;     // ride up to altitude
    private static final int ARRIVE_END = 20;  // lance reaches the user
    private static final int DIVE_END = 30;    // contact — impact follows
    private static final int CROSS_END = 38;   // star power decays

    /**
     * The sky entry point sits 13 blocks back along dir and 17 blocks above the launch spot.
     */
    private static final double ENTRY_BACK = 13.0D;
    private static final double ENTRY_HIGH = 17.0D;
    private static final int LANCE_SIDES = 10;
    private static final int CORRIDOR_SIDES = 12;
    /**
     * Must stay at least 2, since drawKick divides by KICK_PLATES minus one.
     */
    private static final int KICK_PLATES = 4;
    private static final double KICK_CANT = Math.toRadians(30.0D);
    private static final int PLUMES = 14;
    private static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);

    /** A drifting plume shed around the impact point. */
    private static final class Plume {
        /**
         * pos and prev hold this tick's and last tick's position so drawPlumes can interpolate by
         * the partial tick.
         */
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 axis;       // base spine direction
        Vec3 side;       // sideways direction the spine rocks along
        /**
         * rock is a phase angle advanced by rockRate each tick; its sine both nudges pos sideways
         * and tilts the drawn spine.
         */
        double rock;
        double rockRate;
        float len;
        /**
         * Ticks since spawn; the plume is dropped once age reaches life, and touching the ground
         * jumps age forward.
         */
        int age;
        int life;
    }

    private final Entity user;
    /**
     * Ground level taken once from the target box floor; plumes, shadow, star arms and userFeet
     * all measure against it.
     */
    private final double fieldY;
    private final List<Plume> plumes = new ArrayList<>();
    /**
     * Scaled phase boundaries, strictly increasing because the constructor floors each one past
     * the previous.
     */
    private final int launchEnd;
    private final int skyEnd;
    private final int arriveEnd;
    private final int diveEnd;
    private final int crossEnd;
    /**
     * Feet position recorded on tick 1; while null, entry falls back to the live feet and drawKick
     * draws nothing.
     */
    private Vec3 launchSpot;
    /**
     * kick, lance and cross are 0 to 1 intensities multiplied into render alpha; each decays
     * geometrically once its phase has passed.
     */
    private float kick;
    private float lance;
    private float cross;
    /**
     * One-shot latches: struck marks that the impact tick has run, broke that the closing chime at
     * crossEnd has played.
     */
    private boolean struck;
    private boolean broke;

    SkyAttackFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fieldY = targetBox.minY;
        // Later boundaries are floored 3 or 4 ticks past the previous one so short effects keep
        // every phase; at duration 14 the raw beats 2, 4, 5, 8, 10 become 2, 5, 9, 13, 17.
        this.launchEnd = beat(LAUNCH_END);
        this.skyEnd = Math.max(this.launchEnd + 3, beat(SKY_END));
        this.arriveEnd = Math.max(this.skyEnd + 4, beat(ARRIVE_END));
        this.diveEnd = Math.max(this.arriveEnd + 4, beat(DIVE_END));
        this.crossEnd = Math.max(this.diveEnd + 4, beat(CROSS_END));
    }

    private int beat(int nominal) {
        // Scales a nominal tick by duration over 56 with rounding, never below 1; at duration 28 a
        // nominal 14 becomes 7.
        return Math.max(1, Math.round((float) nominal * (float) this.duration / (float) NOMINAL));
    }

    private static float clamp01(float value) {
        return value < 0.0F ? 0.0F : (value > 1.0F ? 1.0F : value);
    }

    private AABB body() {
        // When the user is missing or removed, a fixed 1 by 1.5 by 1 box around source stands in
        // (1 below it, 0.5 above), so size-based measures still have a box.
        return this.user == null || this.user.isRemoved()
                ? new AABB(this.source.subtract(0.5D, 1.0D, 0.5D), this.source.add(0.5D, 0.5D, 0.5D))
                : this.drawnBox(this.user);
    }

    private double girth() {
        // Base thickness for most shapes: 0.36 of the body box size, floored at 0.45; a box size
        // of 2.0 gives 0.72.
        return Math.max(0.45D, this.body().getSize() * 0.36D);
    }

    private Vec3 userFeet() {
        AABB b = this.body();
        // Horizontal centre of the body, lifted to fieldY when the body's floor lies below the
        // target's floor.
        return new Vec3(b.getCenter().x, Math.max(this.fieldY, b.minY), b.getCenter().z);
    }

    private Vec3 lateral() {
        // A horizontal vector perpendicular to dir; when dir points straight up or down it is near
        // zero, so the x axis is used instead.
        Vec3 l = new Vec3(-this.dir.z, 0.0D, this.dir.x);
        return l.lengthSqr() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : l.normalize();
    }

    private Vec3 entry() {
        // Anchoring to launchSpot keeps the dive origin fixed in the sky instead of following the
        // user; with a unit dir along +x and feet at (0, 64, 0) the entry is (-13, 81, 0).
        Vec3 base = this.launchSpot == null ? this.userFeet() : this.launchSpot;
        return base.subtract(this.dir.scale(ENTRY_BACK)).add(0.0D, ENTRY_HIGH, 0.0D);
    }

    /** The lance tip: at the sky entry point until skyEnd, easing to just ahead of the user's body by arriveEnd. */
    private Vec3 nose(float t) {
        AABB box = this.body();
        // The riding point sits ahead of the body centre along dir by half the box size plus 0.9
        // girth, so the tip clears the body.
        Vec3 riding = box.getCenter().add(this.dir.scale(box.getSize() * 0.5D + this.girth() * 0.9D));
        if (t >= this.arriveEnd) {
            return riding;
        }
        // k runs 0 to 1 from skyEnd to arriveEnd and is squared, so the tip starts slowly and
        // accelerates: halfway in time it has covered a quarter of the path. Before skyEnd k
        // clamps to 0 and the tip waits at the entry point.
        float k = clamp01((t - this.skyEnd) / Math.max(1, this.arriveEnd - this.skyEnd));
        return this.entry().lerp(riding, k * k);
    }

    private float shadow(float t) {
        // Shadow strength ramps linearly from launchEnd to arriveEnd, then fades out over four
        // ticks; at arriveEnd plus 2 it is 0.5.
        if (t < this.launchEnd) {
            return 0.0F;
        }
        if (t > this.arriveEnd) {
            return Math.max(0.0F, 1.0F - (t - this.arriveEnd) / 4.0F);
        }
        return clamp01((t - this.launchEnd) / Math.max(1, this.arriveEnd - this.launchEnd));
    }

    @Override
    protected void onTick() {
        AABB box = this.body();
        Vec3 center = box.getCenter();

        // Launch phase. Every phase branch returns, so only one runs per tick, and plumes are only
        // stepped in the aftermath.
        if (this.age <= this.launchEnd) {
            // All one-time launch work happens on tick 1, including recording launchSpot, which
            // entry, drawKick and the mote spray below depend on.
            if (this.age == 1) {
                this.launchSpot = this.userFeet();
                this.kick = 1.0F;
                this.stompSelf(0.0F);
                this.thrustSelf(1.0F);
                // Hard launch: a gale ripping out from the feet.
                this.sound(center, SoundEvents.BREEZE_JUMP, 1.0F, 0.9F);
                this.sound(center, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9F, 1.4F);
                this.sound(center, SoundEvents.ELYTRA_FLYING, 0.8F, 1.7F);
                this.traumaNear(0.18F, 20.0D);
                // 18 motes burst outward horizontally from a ring 0.6 girth around the feet, with
                // a slight upward lift.
                for (int i = 0; i < 18; i++) {
                    Vec3 out = new Vec3(this.rnd.nextDouble() - 0.5D, 0.0D, this.rnd.nextDouble() - 0.5D).normalize();
                    this.mote(this.userFeet().add(out.scale(this.girth() * 0.6D)).add(0.0D, 0.08D, 0.0D),
                            out.scale(0.16D + this.rnd.nextDouble() * 0.2D).add(0.0D, 0.06D, 0.0D),
                            14 + this.rnd.nextInt(8), 0.07F, WHITE, DAY, 0.01F, 0.95F);
                }
                // Dust kicked up at the feet.
                for (int i = 0; i < 8; i++) {
                    this.puff(this.userFeet().add(this.jitter(0.5D)).add(0.0D, 0.1D, 0.0D),
                            this.jitter(0.05D).add(0.0D, 0.03D, 0.0D), 22 + this.rnd.nextInt(10),
                            0.35F, 0.05F, SHADOW, 0.2F);
                }
            }
            // Even ticks spray motes straight up from the launch spot, starting anywhere in its
            // first three blocks of height.
            if (this.launchSpot != null && this.age % 2 == 0) {
                this.mote(this.launchSpot.add(this.jitter(0.3D)).add(0.0D, this.rnd.nextDouble() * 3.0D, 0.0D),
                        new Vec3(0.0D, 0.22D + this.rnd.nextDouble() * 0.12D, 0.0D), 10, 0.06F, DAY, WHITE, -0.004F, 0.97F);
            }
            return;
        }

        // Climb phase: kick decays by 0.84 per tick, and every third tick a wind sound rises in
        // volume from 0.45 to 0.8 and in pitch from 0.9 to 1.7 as k goes from 0 to 1.
        if (this.age <= this.skyEnd) {
            this.kick *= 0.84F;
            if (this.age % 3 == 0) {
                float k = (float) (this.age - this.launchEnd) / (float) Math.max(1, this.skyEnd - this.launchEnd);
                this.sound(this.ground(), SoundEvents.BREEZE_SHOOT, 0.45F + k * 0.35F, 0.9F + k * 0.8F);
            }
            return;
        }

        if (this.age <= this.diveEnd) {
            // The lance dives in from the sky and rides to contact.
            this.lance = Math.min(1.0F, this.lance + 0.22F);
            this.kick *= 0.8F;
            // Only the first dive tick plays the swoop, voiced at the sky entry point.
            if (this.age == this.skyEnd + 1) {
                this.sound(this.entry(), SoundEvents.PHANTOM_SWOOP, 1.0F, 1.2F);
                this.sound(center, SoundEvents.BREEZE_SHOOT, 1.0F, 1.5F);
                this.sound(center, SoundEvents.WIND_CHARGE_BURST.value(), 0.8F, 1.6F);
            }
            if (this.age % 2 == 0) {
                this.sound(this.nose(this.age), SoundEvents.BREEZE_SHOOT, 0.55F, 1.7F);
            }
            Vec3 back = this.dir.scale(-1.0D);
            // Four motes per tick near the moving tip stream back against dir, forming a wake.
            for (int i = 0; i < 4; i++) {
                Vec3 at = this.nose(this.age).add(this.jitter(this.girth() * 0.6D));
                this.mote(at, back.scale(0.18D + this.rnd.nextDouble() * 0.14D).add(this.jitter(0.04D)),
                        8 + this.rnd.nextInt(6), 0.07F, this.rnd.nextInt(4) == 0 ? SKY : WHITE,
                        DAY, 0.0F, 0.96F);
            }
            return;
        }

        // Impact runs on the first tick after diveEnd: cross starts full and lance drops to 0.6 to
        // linger dimly. Returning at the end skips this tick's decay and plume step, so the new
        // plumes start unmoved.
        if (!this.struck) {
            this.struck = true;
            this.cross = 1.0F;
            this.lance = 0.6F;
            // Impact: explosion, crit, wind burst and anvil sounds, screen shake,
            // the hit on the target, then sparks, dust and plumes.
            this.sound(this.impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 1.1F);
            this.sound(this.impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1.0F, 0.8F);
            this.sound(this.impactPoint, SoundEvents.WIND_CHARGE_BURST.value(), 1.0F, 0.7F);
            this.sound(this.impactPoint, SoundEvents.ANVIL_LAND, 0.7F, 1.6F);
            this.traumaNear(0.85F, 36.0D);
            this.strikeTarget(1.6F, AbstractMoveFx.React.KNOCKDOWN);
            // 34 sparks fan out around the aim axis at random angles with an upward push, each
            // white or gold at random.
            for (int i = 0; i < 34; i++) {
                Vec3 out = this.aroundAim(this.rnd.nextDouble() * Math.PI * 2.0D)
                        .add(this.jitter(0.5D)).normalize();
                this.mote(this.impactPoint, out.scale(0.3D + this.rnd.nextDouble() * 0.45D)
                                .add(0.0D, 0.12D, 0.0D), 14 + this.rnd.nextInt(12), 0.09F,
                        this.rnd.nextBoolean() ? WHITE : GOLD, SKY, 0.02F, 0.95F);
            }
            for (int i = 0; i < 10; i++) {
                this.puff(this.ground().add(this.jitter(0.7D)).add(0.0D, 0.12D, 0.0D),
                        this.jitter(0.05D).add(0.0D, 0.04D, 0.0D), 24 + this.rnd.nextInt(12),
                        0.4F, 0.055F, SHADOW, 0.24F);
            }
            for (int i = 0; i < PLUMES; i++) {
                this.shedPlume();
            }
            return;
        }

        // Closing chime plays once, on the first aftermath tick at or after crossEnd.
        if (!this.broke && this.age >= this.crossEnd) {
            this.broke = true;
            this.sound(this.impactPoint, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7F, 1.7F);
            this.sound(this.impactPoint, SoundEvents.BEACON_DEACTIVATE, 0.5F, 1.8F);
        }

        // Aftermath: keep shedding plumes until close to the end.
        if (this.age % 3 == 0 && this.plumes.size() < 28 && this.age < this.duration - 36) {
            this.shedPlume();
        }
        if (this.age % 6 == 0) {
            this.sound(this.impactPoint, SoundEvents.AMETHYST_BLOCK_CHIME, 0.22F, 1.85F + this.rnd.nextFloat() * 0.1F);
        }
        if (this.age % 2 == 0) {
            // Sparks drifting up from the target's body.
            this.mote(this.onTargetBody(), this.jitter(0.05D).add(0.0D, 0.05D, 0.0D),
                    12, 0.055F, DAY, WHITE, -0.003F, 0.96F);
        }
        // Lance loses 30% and cross 14% per tick: the lance (from 0.6) falls under its 0.04 cutoff
        // after 8 ticks, and cross under 0.03 after 24.
        this.lance *= 0.7F;
        this.cross *= 0.86F;
        this.advancePlumes();
    }

    private void shedPlume() {
        Plume p = new Plume();
        // Direction around the aim axis with jitter; the plume spawns 0.6 to 2.0 girths out along
        // it and 0.6 to 2.2 blocks up.
        Vec3 out = this.aroundAim(this.rnd.nextDouble() * Math.PI * 2.0D).add(this.jitter(0.4D)).normalize();
        p.pos = this.impactPoint.add(out.scale(this.girth() * (0.6D + this.rnd.nextDouble() * 1.4D)))
                .add(0.0D, 0.6D + this.rnd.nextDouble() * 1.6D, 0.0D);
        p.prev = p.pos;
        p.vel = out.scale(0.05D + this.rnd.nextDouble() * 0.07D).add(0.0D, 0.05D + this.rnd.nextDouble() * 0.05D, 0.0D);
        // Adding 0.7 to y before normalising tilts the spine upward; side is horizontal across it,
        // with the x axis as fallback if the spine is vertical.
        p.axis = out.add(0.0D, 0.7D, 0.0D).normalize();
        Vec3 s = p.axis.cross(UP);
        p.side = s.lengthSqr() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : s.normalize();
        p.rock = this.rnd.nextDouble() * Math.PI * 2.0D;
        p.rockRate = 0.14D + this.rnd.nextDouble() * 0.12D;
        p.len = (float) (this.girth() * (0.9D + this.rnd.nextDouble() * 0.9D));
        // Life is 22 to 35 ticks but is cut to the remaining ticks minus one, floored at 6, so
        // late plumes end with the effect.
        p.life = Math.min(22 + this.rnd.nextInt(14), Math.max(6, this.duration - this.age - 1));
        this.plumes.add(p);
    }

    private void advancePlumes() {
        Iterator<Plume> it = this.plumes.iterator();
        while (it.hasNext()) {
            Plume p = it.next();
            // prev is saved before moving so the renderer can interpolate.
            p.prev = p.pos;
            p.rock += p.rockRate;
            // Gravity of 0.01 per tick, then 4.5% drag; the sideways rock is added to pos but not
            // vel, so it wobbles back and forth rather than building speed.
            p.vel = p.vel.add(0.0D, -0.01D, 0.0D).scale(0.955D);
            p.pos = p.pos.add(p.vel).add(p.side.scale(Math.sin(p.rock) * 0.035D));
            // A plume dipping below 0.45 above the floor has its age jumped to life minus 3, so it
            // is removed within three more ticks.
            if (p.pos.y < this.fieldY + 0.45D) {
                p.age = Math.max(p.age, p.life - 3);
            }
            if (++p.age >= p.life) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Passes draw back to front in this order; each one checks its own intensity and draws
        // nothing once it is near zero.
        this.drawKick(buffer, cam, camLeft, camUp, t);
        this.drawCorridor(buffer, cam, t);
        this.drawLance(buffer, cam, camLeft, camUp, t);
        this.drawCross(buffer, cam, camLeft, camUp, t);
        this.drawPlumes(buffer, cam, t);
    }

    private void drawKick(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn before launchSpot is recorded or once kick has decayed to 0.03 or less.
        if (this.kick <= 0.03F || this.launchSpot == null) {
            return;
        }
        float a = this.kick * this.fade;
        float w = (float) this.girth();
        Vec3 lat = this.lateral();
        Vec3 back = this.dir.scale(-1.0D);
        double cant = Math.cos(KICK_CANT);
        double rise = Math.sin(KICK_CANT);
        // A fan of thrust plumes, canted upward at the launch spot.
        for (int i = 0; i < KICK_PLATES; i++) {
            // spread fans the four plates across lat at -1.1, -0.37, 0.37 and 1.1 for i from 0 to
            // 3.
            double spread = ((double) i / (double) (KICK_PLATES - 1) - 0.5D) * 2.2D;
            Vec3 out = back.add(lat.scale(spread)).normalize();
            Vec3 base = this.launchSpot.add(out.scale(w * 0.5D)).add(0.0D, 0.05D, 0.0D);
            // Tips lean back by cos 30 and rise by sin 30 of 1.6 girths; the rise shrinks from 0.8
            // girth at kick 1 to 0.32 girth as kick nears 0.
            Vec3 tip = base.add(out.scale(w * 1.6D * cant))
                    .add(0.0D, w * 1.6D * rise * (0.4F + 0.6F * this.kick), 0.0D);
            FxGeometry.shard(buffer, cam, base, tip, w * 0.42F, WHITE, DAY, 0.7F * a);
            FxGeometry.shard(buffer, cam, base, tip.subtract(out.scale(w * 0.35D)), w * 0.16F, DAY, WHITE, 0.85F * a);
        }
        // Expanding rings on the ground at the launch spot.
        FxGeometry.ring(buffer, cam, this.launchSpot.x, this.launchSpot.y + 0.05D, this.launchSpot.z,
                w * (1.6F + 4.5F * (1.0F - this.kick)), w * 0.5F, WHITE, 0.45F * a, 28);
        FxGeometry.ring(buffer, cam, this.launchSpot.x, this.launchSpot.y + 0.06D, this.launchSpot.z,
                w * (1.0F + 2.6F * (1.0F - this.kick)), w * 0.3F, DAY, 0.35F * a, 24);
    }

    private void drawCorridor(VertexConsumer buffer, Vec3 cam, float t) {
        // The corridor shows only while the lance is visible and for at most three ticks past
        // arriveEnd.
        if (this.lance <= 0.04F || this.dying || t > this.arriveEnd + 3) {
            return;
        }
        // Tapered tunnel from the sky entry point down to the lance tip.
        float w = (float) this.girth();
        // Wide end of 2.2 girths at the sky entry, narrowing to 0.5 at the tip; the entry end is
        // also the fainter one.
        FxGeometry.cylinder(buffer, cam, this.entry(), this.nose(t), w * 2.2F, w * 0.5F,
                CORRIDOR_SIDES, SKY, WHITE, 0.12F * this.lance * this.fade, 0.5F * this.lance * this.fade);
    }

    private void drawLance(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (this.lance <= 0.04F || this.dying) {
            return;
        }
        float a = this.lance * this.fade;
        float w = (float) this.girth();
        Vec3 tip = this.nose(t);
        // heel sits behind the tip by 2.6 girths plus 0.9 body size, and the trail runs a further
        // 4.5 girths back.
        Vec3 heel = tip.subtract(this.dir.scale(w * 2.6D + this.body().getSize() * 0.9D));
        Vec3 tail = heel.subtract(this.dir.scale(w * 4.5D));
        Vec3 lat = this.lateral();
        // Shaft from just behind the tip out to the heel.
        FxGeometry.cylinder(buffer, cam, tip.subtract(this.dir.scale(w * 0.9D)), heel, w * 0.25F, w * 1.05F, LANCE_SIDES,
                WHITE, SKY, 0.7F * a, 0.26F * a);
        // Tapering trail behind the heel.
        FxGeometry.cylinder(buffer, cam, heel, tail, w * 1.05F, w * 0.12F, LANCE_SIDES, SKY, DAY,
                0.26F * a, 0.0F);
        // Faceted head between tip and heel.
        chisel(buffer, cam, tip, heel, lat, w, a);
        // Bright core line along the shaft.
        FxGeometry.segment(buffer, cam, camLeft, camUp, tip, heel, w * 0.3F, WHITE, 0.9F * a);
        // Disc at the heel, facing the direction of travel.
        FxGeometry.disc(buffer, cam, heel, this.dir, w * 1.15F, 12, DAY, SKY, 0.35F * a, 0.0F);
    }

    /**
     * Builds the faceted head: for each side of lat, two quads join points 1.15 girths above and
     * below the tip, through the tip, to a flank 1.05 girths out and 1.1 girths tall at the heel;
     * a thin shard then joins the two tip points.
     */
    private static void chisel(VertexConsumer buffer, Vec3 cam, Vec3 tip, Vec3 heel, Vec3 lat, float w, float a) {
        Vec3 top = tip.add(0.0D, w * 1.15D, 0.0D);
        Vec3 bottom = tip.subtract(0.0D, w * 1.15D, 0.0D);
        for (int s = -1; s <= 1; s += 2) {
            Vec3 flank = heel.add(lat.scale(w * 1.05D * s));
            Vec3 flankTop = flank.add(0.0D, w * 0.55D, 0.0D);
            Vec3 flankBottom = flank.subtract(0.0D, w * 0.55D, 0.0D);
            FxGeometry.quadShaded(buffer, cam,
                    top.x, top.y, top.z, WHITE, 0.95F * a,
                    tip.x, tip.y, tip.z, WHITE, 1.0F * a,
                    flankBottom.x, flankBottom.y, flankBottom.z, SKY, 0.25F * a,
                    flankTop.x, flankTop.y, flankTop.z, DAY, 0.35F * a);
            FxGeometry.quadShaded(buffer, cam,
                    bottom.x, bottom.y, bottom.z, WHITE, 0.95F * a,
                    tip.x, tip.y, tip.z, WHITE, 1.0F * a,
                    flankTop.x, flankTop.y, flankTop.z, DAY, 0.35F * a,
                    flankBottom.x, flankBottom.y, flankBottom.z, SKY, 0.25F * a);
        }
        FxGeometry.shard(buffer, cam, bottom, top, w * 0.1F, DAY, WHITE, 0.9F * a);
    }

    private void drawCross(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (this.cross <= 0.03F) {
            return;
        }
        float a = this.cross * this.fade;
        // spread grows from 0 to 1 as cross decays, so the star and rings expand while fading.
        float spread = 1.0F - this.cross;
        // Arm length is at least 1.4; for a target box size of 1.0 at spread 0.5 it is 1.0 times
        // 2.6, giving 2.6.
        float arm = (float) Math.max(1.4D, this.targetBox.getSize() * (1.4D + spread * 2.4D));
        Vec3 c = this.impactPoint;
        // Four star arms, plus a fainter set turned by 45 degrees.
        this.crossArms(buffer, cam, c, 0.0D, arm, arm * 0.24F, WHITE, DAY, 0.8F * a);
        this.crossArms(buffer, cam, c, Math.PI / 4.0D, arm * 0.78F, arm * 0.16F, WHITE, GOLD, 0.4F * a);
        // Centre band.
        FxGeometry.sphereBand(buffer, cam, c, this.dir, arm * 0.5F, -1.2F, 1.2F, 2, 16, WHITE, SKY, 0.55F * a, 0.25F * a);
        // Camera-facing ring around the impact, then spreading rings on the ground.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, arm * 0.7F, arm * 0.07F, WHITE, 0.55F * a, 30);
        Vec3 g = this.ground();
        // Ground rings spread with the star, the wider one from 0.8 to 3.0 arm lengths.
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.05D, g.z, arm * (0.8F + spread * 2.2F), arm * 0.16F, DAY, 0.5F * a, 30);
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.06D, g.z, arm * (0.4F + spread * 1.3F), arm * 0.1F, WHITE, 0.4F * a, 24);
    }

    /**
     * Draws four arms a quarter turn apart, starting at offset around the aim axis, each tapering
     * from root to 0.01.
     */
    private void crossArms(VertexConsumer buffer, Vec3 cam, Vec3 c, double offset, float arm, float root,
                           int colorA, int colorB, float alpha) {
        for (int k = 0; k < 4; k++) {
            Vec3 out = this.aroundAim(offset + (Math.PI / 2.0D) * k);
            double len = arm;
            if (out.y < -0.05D) {
                // Arms stay on their quadrant but never dip under the ground.
                len = Math.min(len, Math.max(0.25D, (c.y - this.fieldY - 0.08D) / -out.y));
            }
            FxGeometry.cylinder(buffer, cam, c, c.add(out.scale(len)), root, 0.01F, 8, colorA, colorB, alpha, 0.0F);
        }
    }

    private void drawPlumes(VertexConsumer buffer, Vec3 cam, float t) {
        // Partial-tick fraction for interpolating between prev and pos.
        double pt = Math.max(0.0D, Math.min(1.0D, t - this.age));
        for (Plume p : this.plumes) {
            // Remaining life fraction; it scales every shard's alpha, so plumes fade out as they
            // age.
            float left = 1.0F - (float) p.age / (float) p.life;
            if (left <= 0.0F) {
                continue;
            }
            Vec3 at = p.prev.lerp(p.pos, pt);
            // Rock the spine sideways.
            Vec3 axis = p.axis.add(p.side.scale(Math.sin(p.rock) * 0.45D)).normalize();
            Vec3 tip = at.add(axis.scale(p.len));
            // The heel sits 0.35 len behind the anchor and the tip a full len ahead.
            Vec3 heel = at.subtract(axis.scale(p.len * 0.35D));
            FxGeometry.shard(buffer, cam, heel, tip, p.len * 0.14F, GOLD, WHITE, 0.55F * left * this.fade);
            FxGeometry.shard(buffer, cam, heel, tip.subtract(axis.scale(p.len * 0.25D)),
                    p.len * 0.06F, WHITE, DAY, 0.75F * left * this.fade);
            // Two side vanes off the spine.
            Vec3 vane = axis.cross(p.side);
            // The vane runs perpendicular to both spine and side, falling back to side when the
            // two are parallel.
            vane = vane.lengthSqr() < 1.0E-6D ? p.side : vane.normalize();
            for (int s = -1; s <= 1; s += 2) {
                FxGeometry.shard(buffer, cam, heel, tip.add(vane.scale(p.len * 0.3D * s)),
                        p.len * 0.06F, DAY, WHITE, 0.45F * left * this.fade);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Radius shrinks from 5.7 girths at strength 0 to 2.1 at full strength, floored at 0.5.
        float s = this.shadow(t);
        if (s <= 0.02F) {
            return;
        }
        // Ground shadow under the lance tip, tightening as the lance comes in.
        Vec3 plumb = this.nose(t);
        // Projected straight down to fieldY and raised 0.04 so it sits just above the ground.
        Vec3 g = new Vec3(plumb.x, this.fieldY + 0.04D, plumb.z);
        float r = (float) Math.max(0.5D, this.girth() * 3.0D * (1.9D - 1.2D * s));
        FxGeometry.disc(fog, cam, g, UP, r, 18, SHADOW, SHADOW, 0.55F * s * this.fade, 0.1F * s * this.fade);
    }
}
