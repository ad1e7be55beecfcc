/*
 * Plays a bow-shot move as a timeline of phases driven by the tick age: draw, release, curved
 * flight, pin, then a pinned hold. The phase ends come from a 52-tick nominal timeline, scaled to
 * the real duration. onTick moves the one-way flags loosed and pinned and updates the shared
 * values nail, pinAxis, taut and pinFlash. renderCore and renderDark read those values to pick
 * which arrow, bow, wake, tether and flash pieces to draw. The floor shadow from the target's feet
 * is drawn on every frame and stretches out to the landing point once the arrow is pinned.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Spirit-Shackle: a spirit bow is drawn, the arrow arcs around the target and lands in its
 * shadow, which is then pinned and tethered back to the target's feet.
 */
final class SpiritShackleFx extends AbstractMoveFx {

    private static final int SPIRIT = 0xFFE2FFEC, SPIRIT_CORE = 0xFFFFFFFF, SPIRIT_DEEP = 0xFF57E895;
    private static final int SPIRIT_DIM = 0xFF1D6B45;
    private static final int BOW_WOOD = 0xFF5B3A21, BOW_DARK = 0xFF23150B;
    private static final int SHADOW = 0xFF06050A;

    /**
     * Phase ends on the nominal 52-tick timeline; beat rescales each one to the actual duration.
     */
    private static final int NOMINAL = 52;
    private static final int DRAW_END = 16;
    private static final int SHOT_END = 26;
    private static final int PIN_END = 38;

    private static final int LIMB_SEGS = 6, SHADOW_SEGS = 9, TRAIL_PANELS = 6;
    private static final int SPLINTERS = 6, SHACKLE_HOOPS = 3, HOOP_SEGS = 12;
    /**
     * Height of the dark shadow sheet above the floor; the rim outline is drawn a little higher,
     * at 0.025, so it sits on top of the sheet.
     */
    private static final double SHADOW_LIFT = 0.02;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int drawEnd;
    private final int shotEnd;
    private final int pinEnd;

    /**
     * launch and control stay null until the release tick, so arrowAt and arrowAxis may only run
     * once loosed is true; the render branches check this before calling them.
     */
    private Vec3 launch;        // muzzle at release
    private Vec3 control;       // curve control point, offset sideways so the path bends around the body
    private Vec3 nail;          // landing point in the target's shadow
    private Vec3 pinAxis = new Vec3(0, -1, 0);
    /**
     * Both flags only ever go from false to true, which keeps the phases in order: loosed turns on
     * at the release tick and pinned turns on at the first tick at or after shotEnd.
     */
    private boolean loosed, pinned;
    /**
     * pinFlash starts at 1 on impact and decays each tick; taut climbs from 0 to 1 once pinned and
     * scales the tether and the foot rings.
     */
    private float pinFlash, taut;

    SpiritShackleFx(final Vec3 source, final Entity target, final Vec3 targetFallback,
                    final float scale, final int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.drawEnd = this.beat(DRAW_END);
        // The minimum gaps keep flight at least 6 ticks and the pin hold at least 8 ticks. For a
        // 26-tick duration: drawEnd is 8, shotEnd is max(14, 13) = 14, and pinEnd is max(22, 19) =
        // 22.
        this.shotEnd = Math.max(this.drawEnd + 6, this.beat(SHOT_END));
        this.pinEnd = Math.max(this.shotEnd + 8, this.beat(PIN_END));
        // Sets a landing point before the first tick so nail is never null.
        this.nail = this.shadowNail();
    }

    /**
     * Scales a nominal tick to the duration, rounded and at least 1; for example 16 with a 52-tick
     * duration stays 16.
     */
    private int beat(final int nominal) {
        return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL));
    }

    private static float clamp01(final float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    /**
     * Target radius used to size every piece, floored at 0.6 so small targets still get a readable
     * effect.
     */
    private double bodyR() { return Math.max(0.6, this.targetBox.getSize() * 0.5); }

    /**
     * Horizontal unit aim. If dir has no horizontal part, it falls back to +X so the cross
     * products later on never get a zero vector.
     */
    private Vec3 flat() {
        final Vec3 f = new Vec3(this.dir.x, 0, this.dir.z);
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /**
     * Horizontal perpendicular to the aim; for flat (1,0,0) the cross with UP gives (0,0,1).
     */
    private Vec3 side() {
        final Vec3 s = this.flat().cross(UP);
        return s.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    // -------------------------------------------------------------------------------- the shadow

    private double floorY() { return this.targetBox.minY; }

    /** Landing point: on the floor ahead of the target's feet, along the aim. */
    private Vec3 shadowNail() {
        // Lies on the floor under the target center, bodyR*2.4+0.8 ahead; with bodyR 0.6 that is
        // 2.24 blocks, farther than the 1.32 of shadowTip, so pinning stretches the shadow.
        return new Vec3(this.targetCenter.x, this.floorY(), this.targetCenter.z)
                .add(this.flat().scale(this.bodyR() * 2.4 + 0.8));
    }

    // ------------------------------------------------------------------------------- the geometry

    /** Bow grip: slightly ahead of and below the source, kept high enough for the limbs to clear the floor. */
    private Vec3 grip() {
        // The point ahead of and below the source goes through orbAnchor first; the floor clamp is
        // then applied to the anchored point.
        final Vec3 g = this.orbAnchor(this.source.add(this.flat().scale(0.45)).subtract(0, 0.18, 0));
        // The lower limb reaches limbLength below the grip, so the grip must sit at least that far
        // plus 0.15 above the floor.
        final double min = this.floorY() + this.limbLength(g) + 0.15;
        return g.y >= min ? g : new Vec3(g.x, min, g.z);
    }

    private float limbLength(final Vec3 g) {
        // Limb length is 0.55 of the height above the floor, held in [0.45, 0.9]; a grip 1.2 above
        // the floor gives 0.66.
        return (float) Math.max(0.45, Math.min(0.9, (g.y - this.floorY()) * 0.55));
    }

    private float needleLength(final boolean nocked) {
        // The nocked arrow is drawn longer than the flying and standing arrow, which both use 1.6
        // times bodyR.
        return (float) (this.bodyR() * (nocked ? 2.2 : 1.6));
    }

    /** Point on the quadratic curve from launch through control to nail. */
    private Vec3 arrowAt(final float u) {
        final float k = clamp01(u);
        // Bernstein weights of a quadratic Bezier; they sum to 1, so the curve starts at launch,
        // ends at nail and only bends toward control. At u = 0.5 they are 0.25, 0.5, 0.25.
        final double a = (1 - k) * (1 - k);
        final double b = 2 * (1 - k) * k;
        final double c = k * k;
        return this.launch.scale(a).add(this.control.scale(b)).add(this.nail.scale(c));
    }

    /** Approximate tangent of the flight curve. */
    private Vec3 arrowAxis(final float u) {
        // Central difference over ±0.04 of the curve parameter; near the ends the clamps make it
        // one-sided, which is how arrowAxis(1) gives the incoming direction at the landing point.
        final Vec3 ahead = this.arrowAt(Math.min(1, u + 0.04F));
        final Vec3 behind = this.arrowAt(Math.max(0, u - 0.04F));
        final Vec3 d = ahead.subtract(behind);
        return d.lengthSqr() < 1.0e-6 ? this.flat() : d.normalize();
    }

    // -------------------------------------------------------------------------------------- flight

    /** Flight progress: 0 at release, 1 at the landing point. */
    private float flightAt(final float t) {
        // Normalized flight time raised to 0.82, so progress runs ahead early. With drawEnd 16 and
        // shotEnd 26, t = 21 gives 0.5^0.82 ≈ 0.57. The gap is always at least 6, so there is no
        // division by zero.
        return (float) Math.pow(clamp01((t - this.drawEnd) / (float) (this.shotEnd - this.drawEnd)), 0.82);
    }

    @Override
    protected void onTick() {
        // One-time start cues. The self-channel lasts 4 ticks past the draw end.
        if (this.age == 1) {
            this.sound(this.source, SoundEvents.SOUL_ESCAPE.value(), 0.75F, 0.65F);
            this.sound(this.source, SoundEvents.WOOD_PLACE, 0.7F, 0.55F);
            this.channelSelf(this.drawEnd + 4);
        }

        if (this.age <= this.drawEnd) {
            // Draw fraction from 0 to 1; the gather strength, the mote ring radius and the pitch
            // of the creak sounds all follow it.
            final float f = (float) this.age / this.drawEnd;
            this.gatherSelf(0.55F + 0.30F * f);
            this.nail = this.shadowNail(); // keep the landing point on the moving target's shadow
            final Vec3 g = this.grip();
            if (this.age % 4 == 0) {
                this.sound(g, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.35F, 0.62F + f * 0.45F);
                this.sound(g, SoundEvents.BAMBOO_BREAK, 0.22F, 0.55F + f * 0.25F);
            }
            // motes drawn inward to the grip from a shrinking ring
            for (int i = 0; i < 3; i++) {
                // The ring radius shrinks from 1.5 to 0.4 bodyR as the draw completes, and each
                // mote's velocity points back toward the grip along its offset.
                final Vec3 out = this.aroundAim(this.rnd.nextDouble() * Math.PI * 2)
                        .scale((1.5 - f * 1.1) * this.bodyR());
                final Vec3 at = g.add(out).add(this.jitter(0.12));
                this.mote(at, out.normalize().scale(-0.10), 8, 0.05F,
                        SPIRIT, SPIRIT_DEEP, 0F, 0.95F);
            }
            // The early return keeps release and flight logic out of the draw ticks.
            return;
        }

        if (!this.loosed) {
            this.loosed = true;
            // This equals the nocked arrow's head at full pull, as drawn by drawNockedArrow, so
            // the flight starts where the drawn arrow's tip was.
            this.launch = this.nock(1.0F).add(this.flat().scale(this.needleLength(true)));
            // The landing point is fixed here for the rest of the move; onMissed stops updating it
            // once loosed.
            this.nail = this.shadowNail();
            // The control point sits 1.5 bodyR ahead and 1.15 bodyR to the side of the target
            // center, bending the curve past one side of the body.
            this.control = this.targetCenter.add(this.flat().scale(this.bodyR() * 1.5))
                    .add(this.side().scale(this.bodyR() * 1.15));
            this.thrustSelf(0.0F);
            this.sound(this.launch, SoundEvents.SHULKER_SHOOT, 0.85F, 1.35F);
            this.sound(this.launch, SoundEvents.NOTE_BLOCK_GUITAR.value(), 0.6F, 1.6F);
            this.sound(this.launch, SoundEvents.AMETHYST_BLOCK_PLACE, 0.5F, 0.75F);
            for (int i = 0; i < 12; i++) {
                final Vec3 out = this.aroundAim(this.rnd.nextDouble() * Math.PI * 2);
                this.mote(this.launch, out.scale(0.10 + this.rnd.nextDouble() * 0.08)
                                .add(this.flat().scale(0.12)), 10 + this.rnd.nextInt(6), 0.05F,
                        SPIRIT, SPIRIT_DEEP, 0.004F, 0.94F);
            }
        }

        // The release tick falls through to here, so the arrow already shows trail motes on that
        // same tick.
        if (this.age < this.shotEnd) {
            final float u = this.flightAt(this.age);
            final Vec3 at = this.arrowAt(u);
            // trail motes drifting back along the flight path
            for (int i = 0; i < 2; i++) {
                this.mote(at.add(this.jitter(0.10)), this.arrowAxis(u).scale(-0.06).add(this.jitter(0.03)),
                        9 + this.rnd.nextInt(5), 0.045F, SPIRIT_DEEP, SPIRIT_DIM, 0.003F, 0.93F);
            }
            if (this.age % 3 == 0) this.sound(at, SoundEvents.WIND_CHARGE_THROW, 0.32F, 1.7F);
            return;
        }

        // Runs once on the first tick at or after shotEnd; the impact burst fires here and the
        // return defers the tether tightening to the next tick.
        if (!this.pinned) {
            this.pinned = true;
            this.pinFlash = 1;
            // The tangent at the end of the curve, used to lay the standing arrow and its dark
            // shaft along the angle it came in at.
            this.pinAxis = this.arrowAxis(1.0F);
            final Vec3 at = this.nail;
            this.sound(at, SoundEvents.WOOD_BREAK, 0.9F, 0.6F);
            this.sound(at, SoundEvents.SOUL_SAND_STEP, 0.85F, 0.55F);
            this.sound(at, SoundEvents.SCULK_CATALYST_BLOOM, 0.8F, 0.7F);
            this.traumaNear(0.75F, 26.0);
            this.strikeTarget(1.4F, React.COWER);

            for (int i = 0; i < 24; i++) {
                final double a = this.rnd.nextDouble() * Math.PI * 2;
                // Horizontal unit direction, so the sparks spread out flat over the floor and get
                // their own upward kick.
                final Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                this.mote(at.add(0, 0.08, 0), out.scale(0.10 + this.rnd.nextDouble() * 0.22)
                                .add(0, 0.05 + this.rnd.nextDouble() * 0.16, 0),
                        14 + this.rnd.nextInt(10), 0.06F, i % 3 == 0 ? SPIRIT_CORE : SPIRIT, SPIRIT_DEEP,
                        0.012F, 0.94F);
            }
            // dark puffs at the impact point
            for (int i = 0; i < 8; i++) {
                this.puff(at.add(this.jitter(0.3)).add(0, 0.08, 0),
                        this.jitter(0.03).add(0, 0.02, 0), 24 + this.rnd.nextInt(10), 0.3F, 0.04F, SHADOW, 0.34F);
            }
            return;
        }

        // pinned: the tether tightens while the impact flash decays
        this.taut = Math.min(1, this.taut + 0.14F);
        this.pinFlash *= 0.86F;

        // Equality test: the closing sounds play on exactly one tick, and pinEnd is always at
        // least 8 ticks past shotEnd.
        if (this.age == this.pinEnd) {
            this.sound(this.nail, SoundEvents.WOOD_BREAK, 0.45F, 0.55F);
            this.sound(this.nail, SoundEvents.ENDER_EYE_DEATH, 0.45F, 0.85F);
        }
        // motes rising along the line from the feet to the pin
        if (this.age % 3 == 0) {
            final double k = this.rnd.nextDouble();
            // Picks a random point on the feet-to-pin line, the same line the tether follows,
            // lifted just off the floor.
            final Vec3 on = new Vec3(this.targetCenter.x, this.floorY(), this.targetCenter.z)
                    .lerp(this.nail, k).add(0, 0.02, 0);
            this.mote(on, new Vec3(0, 0.03 + this.rnd.nextDouble() * 0.03, 0).add(this.jitter(0.02)),
                    12 + this.rnd.nextInt(8), 0.04F, SPIRIT_DEEP, SPIRIT_DIM, -0.002F, 0.96F);
        }
        if (this.age % 6 == 0) this.sound(this.nail, SoundEvents.NOTE_BLOCK_BASS.value(), 0.3F, 0.6F);
    }

    /** Nock point: pulled back from the grip along the aim by the draw amount. */
    private Vec3 nock(final float pull) {
        final Vec3 g = this.grip();
        // Moves back from the grip against the aim by up to 0.62 of a limb length; pull 0 leaves
        // it on the grip.
        return g.subtract(this.flat().scale(this.limbLength(g) * 0.62 * pull));
    }

    @Override
    protected void onMissed() {
        // Updates the landing point only before release; after that the curve end and the pinned
        // arrow must stay where they are.
        if (!this.pinned && !this.loosed) this.nail = this.shadowNail();
    }

    // ------------------------------------------------------------------------------------ core

    @Override
    protected void renderCore(final VertexConsumer buffer, final Vec3 cam,
                              final Vector3f camLeft, final Vector3f camUp, final float t) {
        // Exactly one arrow form is drawn per state: nocked before release, curved in flight, and
        // standing once pinned.
        if (!this.loosed) this.drawNockedArrow(buffer, cam, t);
        if (this.loosed && !this.pinned) this.drawFlight(buffer, cam, t);
        if (this.pinned) {
            this.drawStandingArrow(buffer, cam, t);
            this.drawTether(buffer, cam, t);
        }
        this.drawShadowRim(buffer, cam, t);

        // The flash pieces are skipped once the decayed flash is too faint; before impact pinFlash
        // is 0, so none of them show.
        if (this.pinFlash > 0.03F) {
            // The ring widens from 0.5 to 3.1 bodyR as the flash decays from 1 toward 0, while the
            // disc under it shrinks with the flash.
            FxGeometry.ring(buffer, cam, this.nail.x, this.nail.y + 0.04, this.nail.z,
                    (float) (this.bodyR() * (0.5 + (1 - this.pinFlash) * 2.6)), (float) (this.bodyR() * 0.22),
                    SPIRIT_DEEP, 0.6F * this.pinFlash * this.fade, 28);
            FxGeometry.disc(buffer, cam, this.nail.add(0, 0.05, 0), UP, (float) (this.bodyR() * 0.9 * this.pinFlash),
                    16, SPIRIT_CORE, SPIRIT_DEEP, 0.5F * this.pinFlash * this.fade, 0F);
            this.drawShackle(buffer, cam);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, this.nail.x, this.nail.y + 0.25, this.nail.z,
                    0.24F * this.pinFlash, 0.08F * this.pinFlash, 6, SPIRIT, SPIRIT_CORE,
                    0.28F * this.pinFlash * this.fade, t * 0.2F);
        }
    }

    /** Vertical hoops standing over the impact point, growing with the flash. */
    private void drawShackle(final VertexConsumer buffer, final Vec3 cam) {
        // The radius runs from 1.8 bodyR at full flash down to 0.35 bodyR.
        final float r = (float) (this.bodyR() * (0.35 + 1.45 * this.pinFlash));
        final float tube = (float) (this.bodyR() * 0.06);
        final float a = 0.7F * this.pinFlash * this.fade;
        // The hoop center is raised by its own radius, so the bottom of each hoop touches the
        // landing point.
        final Vec3 seat = this.nail.add(0, r, 0);
        for (int h = 0; h < SHACKLE_HOOPS; h++) {
            // Yaw steps of π/3 (0°, 60°, 120°) are enough because each hoop is a full vertical
            // circle; three hoops give six evenly spaced spokes.
            final double yaw = Math.PI / SHACKLE_HOOPS * h;
            final Vec3 across = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
            Vec3 prev = seat.add(across.scale(r));
            // Starts at angle 0 and ends at 2π, so the last segment closes the loop back on its
            // starting point.
            for (int i = 1; i <= HOOP_SEGS; i++) {
                final double ang = Math.PI * 2 / HOOP_SEGS * i;
                final Vec3 next = seat.add(across.scale(Math.cos(ang) * r)).add(0, Math.sin(ang) * r, 0);
                FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, 4, SPIRIT_DEEP, SPIRIT,
                        a, a * 0.75F);
                prev = next;
            }
        }
    }

    /** The nocked arrow, lying along the aim and glowing brighter as the draw completes. */
    private void drawNockedArrow(final VertexConsumer buffer, final Vec3 cam, final float t) {
        // Pull follows the partial tick t, so the draw stays smooth between ticks; glow goes from
        // 0.35 to 0.9.
        final float pull = clamp01(t / this.drawEnd);
        final Vec3 tail = this.nock(pull);
        final Vec3 head = tail.add(this.flat().scale(this.needleLength(true)));
        final float glow = 0.35F + 0.55F * pull;
        this.drawArrow(buffer, cam, tail, head, glow * this.fade);
    }

    /** The arrow in flight, aligned to the curve's tangent. */
    private void drawFlight(final VertexConsumer buffer, final Vec3 cam, final float t) {
        final float u = this.flightAt(t);
        final Vec3 head = this.arrowAt(u);
        final Vec3 axis = this.arrowAxis(u);
        // The head follows the curve and the body trails back along the local tangent, so the
        // arrow turns as it bends around the target.
        this.drawArrow(buffer, cam, head.subtract(axis.scale(this.needleLength(false))), head, 0.95F * this.fade);
    }

    /** The arrow standing where it landed, with a glow at the head and a bead running along the shaft. */
    private void drawStandingArrow(final VertexConsumer buffer, final Vec3 cam, final float t) {
        final Vec3 head = this.nail.add(0, 0.02, 0);
        // pinAxis points along the direction of travel at impact, so subtracting it puts the tail
        // back up the incoming path.
        final Vec3 tail = head.subtract(this.pinAxis.scale(this.needleLength(false)));
        // keep the tail above the floor
        final double min = this.floorY() + 0.25;
        // Only the height is raised, so a steep landing gives a more upright arrow instead of a
        // tail under the floor.
        final Vec3 fixed = tail.y < min ? new Vec3(tail.x, min, tail.z) : tail;
        final float a = 0.85F * this.fade;
        this.drawArrow(buffer, cam, fixed, head, a);
        FxGeometry.disc(buffer, cam, head.add(0, 0.03, 0), UP, (float) (this.bodyR() * 0.35), 12,
                SPIRIT_CORE, SPIRIT_DIM, 0.45F * this.fade, 0F);
        // a bead sliding from the head to the tail
        final float phase = (float) ((t * 0.045) % 1.0);
        // The phase wraps every 1/0.045 ≈ 22 ticks, and the bead slides from the head to the
        // clamped tail.
        final Vec3 bead = head.lerp(fixed, phase);
        FxGeometry.sphereBand(buffer, cam, bead, this.pinAxis, (float) (this.bodyR() * 0.12),
                -1.57F, 1.57F, 2, 8, SPIRIT_DEEP, SPIRIT_CORE, 0.5F * this.fade, 0.7F * this.fade);
    }

    /** A line from the target's feet to the pinned arrow, with pulses running along it. */
    private void drawTether(final VertexConsumer buffer, final Vec3 cam, final float t) {
        final Vec3 from = new Vec3(this.targetCenter.x, this.floorY() + 0.03, this.targetCenter.z);
        final Vec3 to = this.nail.add(0, 0.03, 0);
        // Tapered from the feet to the pin; both alphas scale with taut, so on the impact frame,
        // while taut is still 0, the tether is invisible.
        FxGeometry.cylinder(buffer, cam, from, to, (float) (this.bodyR() * 0.05), (float) (this.bodyR() * 0.03),
                5, SPIRIT_DIM, SPIRIT_DEEP, 0.28F * this.taut * this.fade, 0.42F * this.taut * this.fade);
        for (int i = 0; i < 3; i++) {
            // Three pulses spaced a third of the line apart, each looping every 1/0.03 ≈ 33 ticks.
            final float phase = (float) ((t * 0.03 + i / 3.0) % 1.0);
            // Each pulse is a 0.07-long slice ending at its phase; near the start the slice is
            // clamped to the feet.
            final Vec3 a = from.lerp(to, Math.max(0, phase - 0.07F));
            final Vec3 b = from.lerp(to, phase);
            FxGeometry.cylinder(buffer, cam, a, b, (float) (this.bodyR() * 0.07), (float) (this.bodyR() * 0.02),
                    5, SPIRIT_DEEP, SPIRIT_CORE, 0.1F * this.taut * this.fade, 0.6F * this.taut * this.fade);
        }
    }

    /** Glowing outline along both edges of the shadow. */
    private void drawShadowRim(final VertexConsumer buffer, final Vec3 cam, final float t) {
        // Uses the same tip and root as drawShadowSheet, so the outline matches the dark sheet's
        // edges.
        final Vec3 tip = this.pinned ? this.nail : this.shadowTip();
        final Vec3 root = new Vec3(this.targetCenter.x, this.floorY(), this.targetCenter.z);
        final Vec3 axis = tip.subtract(root);
        // Both returns skip drawing when there is no usable horizontal axis to build the strip
        // across.
        if (axis.lengthSqr() < 1.0e-6) return;
        final double len = axis.length();
        final Vec3 a = axis.normalize();
        Vec3 p = a.cross(UP);
        if (p.lengthSqr() < 1.0e-6) return;
        p = p.normalize();
        final float alpha = (this.pinned ? 0.42F : 0.22F) * this.shadowIn(t) * this.fade;
        Vec3 prevL = null, prevR = null;
        // SHADOW_SEGS+1 points per edge give SHADOW_SEGS segments; a segment is drawn once a
        // previous point exists.
        for (int i = 0; i <= SHADOW_SEGS; i++) {
            final float k = (float) i / SHADOW_SEGS;
            final double w = this.shadowWidth(k);
            final Vec3 on = root.add(a.scale(len * k)).add(0, 0.025, 0);
            final Vec3 l = on.add(p.scale(w));
            final Vec3 r = on.subtract(p.scale(w));
            if (prevL != null) {
                FxGeometry.cylinder(buffer, cam, prevL, l, 0.03F, 0.03F, 4, SPIRIT_DIM, SPIRIT_DEEP, alpha, alpha);
                FxGeometry.cylinder(buffer, cam, prevR, r, 0.03F, 0.03F, 4, SPIRIT_DIM, SPIRIT_DEEP, alpha, alpha);
            }
            prevL = l;
            prevR = r;
        }
    }

    /** Shadow opacity ramps up over the first part of the draw. */
    private float shadowIn(final float t) {
        // Ramps from 0.35 at t = 0 to full at 0.7 of drawEnd; with drawEnd 16 it is full from t =
        // 11.2.
        return 0.35F + 0.65F * clamp01(t / (this.drawEnd * 0.7F));
    }

    /**
     * The unpinned shadow length of 2.2 bodyR, shorter than the distance to the landing point.
     */
    private Vec3 shadowTip() {
        return new Vec3(this.targetCenter.x, this.floorY(), this.targetCenter.z)
                .add(this.flat().scale(this.bodyR() * 2.2));
    }

    /**
     * Half-width shrinks from 0.95 to 0.15 bodyR along the strip, with a floor of 0.06; with bodyR
     * 0.6 it runs from 0.57 to 0.09.
     */
    private double shadowWidth(final float k) {
        return Math.max(0.06, this.bodyR() * (0.95 - 0.8 * k * k));
    }

    /** Arrow as two nested shards: a dim outer blade and a bright core. */
    private void drawArrow(final VertexConsumer buffer, final Vec3 cam,
                           final Vec3 tail, final Vec3 head, final float alpha) {
        final Vec3 axis = head.subtract(tail);
        // Skips a zero-length arrow, which has no direction to build a shard along.
        if (axis.lengthSqr() < 1.0e-8) return;
        // Width scales with length, at 5%, so short and long arrows keep the same proportions.
        final float w = (float) (axis.length() * 0.05);
        FxGeometry.shard(buffer, cam, tail, head, w, SPIRIT_DIM, SPIRIT_CORE, alpha);
        FxGeometry.shard(buffer, cam, tail, head, w * 0.35F, SPIRIT_CORE, SPIRIT_CORE, alpha);
    }

    // -------------------------------------------------------------------------------- dark

    @Override
    protected void renderDark(final VertexConsumer fog, final Vec3 cam,
                              final Vector3f camLeft, final Vector3f camUp, final float t) {
        // Like renderCore, this branches on the two flags; the bow exists only until release and
        // the wake only during flight.
        if (!this.loosed) this.drawBow(fog, cam, t);
        if (this.loosed && !this.pinned) this.drawWake(fog, cam, t);
        this.drawShadowSheet(fog, cam, t);
        if (this.pinned) {
            if (this.pinFlash > 0.03F) this.drawSplinters(fog, cam);
            // dark rings pooled around the target's feet
            final Vec3 f = new Vec3(this.targetCenter.x, this.floorY(), this.targetCenter.z);
            final float grip = (float) this.bodyR();
            // The foot rings fade in with taut, so they tighten together with the tether.
            FxGeometry.ring(fog, cam, f.x, f.y + 0.03, f.z, grip * 0.55F, grip * 0.16F,
                    SHADOW, 0.8F * this.taut * this.fade, 20);
            FxGeometry.ring(fog, cam, f.x, f.y + 0.05, f.z, grip * 0.82F, grip * 0.12F,
                    SHADOW, 0.62F * this.taut * this.fade, 20);
            final Vec3 head = this.nail.add(0, 0.02, 0);
            // The dark shaft is a little shorter than the bright 1.6-bodyR arrow and uses the same
            // floor clamp, so it runs along inside it.
            final Vec3 tail = head.subtract(this.pinAxis.scale(this.bodyR() * 1.55));
            final double min = this.floorY() + 0.25;
            final Vec3 fixed = tail.y < min ? new Vec3(tail.x, min, tail.z) : tail;
            FxGeometry.cylinder(fog, cam, fixed, head, (float) (this.bodyR() * 0.045),
                    (float) (this.bodyR() * 0.07), 6, BOW_DARK, SHADOW, 0.75F * this.fade, 0.85F * this.fade);
        }
    }

    /** A fading dark ribbon trailing the arrow in flight. */
    private void drawWake(final VertexConsumer fog, final Vec3 cam, final float t) {
        // The wake uses the same eased progress as drawFlight, so it stays attached to the arrow
        // head.
        final float u = this.flightAt(t);
        final double w = this.bodyR() * 0.22;
        for (int i = 0; i < TRAIL_PANELS; i++) {
            // Each panel steps 0.055 further back along the curve, so six panels cover up to 0.33
            // of it. Clamping at 0 early in flight collapses panels onto launch, and the length
            // check skips them.
            final Vec3 a = this.arrowAt(Math.max(0, u - i * 0.055F));
            final Vec3 b = this.arrowAt(Math.max(0, u - (i + 1) * 0.055F));
            final Vec3 seg = b.subtract(a);
            if (seg.lengthSqr() < 1.0e-8) continue;
            Vec3 p = seg.normalize().cross(UP);
            if (p.lengthSqr() < 1.0e-6) continue;
            p = p.normalize();
            final double k0 = i / (double) TRAIL_PANELS;
            final double k1 = (i + 1) / (double) TRAIL_PANELS;
            // Width and alpha fall linearly to zero at the far end of the last panel.
            final double w0 = w * (1 - k0);
            final double w1 = w * (1 - k1);
            final float a0 = (float) (0.55F * this.fade * (1 - k0));
            final float a1 = (float) (0.55F * this.fade * (1 - k1));
            final Vec3 l0 = a.add(p.scale(w0));
            final Vec3 r0 = a.subtract(p.scale(w0));
            final Vec3 l1 = b.add(p.scale(w1));
            final Vec3 r1 = b.subtract(p.scale(w1));
            FxGeometry.quadShaded(fog, cam,
                    l0.x, l0.y, l0.z, SHADOW, a0,
                    r0.x, r0.y, r0.z, SHADOW, a0,
                    r1.x, r1.y, r1.z, SHADOW, a1,
                    l1.x, l1.y, l1.z, SHADOW, a1);
        }
    }

    /** Splinters around the impact point, lifting as the flash fades. */
    private void drawSplinters(final VertexConsumer fog, final Vec3 cam) {
        final double r = this.bodyR();
        for (int i = 0; i < SPLINTERS; i++) {
            final double ang = Math.PI * 2 * i / SPLINTERS;
            final Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            final Vec3 base = this.nail.add(out.scale(r * 0.18));
            // The tips lie flat at full flash and rise by up to 0.4 bodyR as pinFlash decays.
            final Vec3 tip = this.nail.add(out.scale(r * 0.45)).add(0, r * 0.4 * (1 - this.pinFlash), 0);
            FxGeometry.shard(fog, cam, base, tip, (float) (r * 0.09), BOW_DARK, SHADOW, 0.85F * this.fade);
        }
    }

    /** The bow: two curved limbs growing from the grip, then the string to the nock once built. */
    private void drawBow(final VertexConsumer fog, final Vec3 cam, final float t) {
        final Vec3 g = this.grip();
        final float limb = this.limbLength(g);
        final Vec3 f = this.flat();
        // the wood arrives a moment before the draw does
        final float build = clamp01(t / (this.drawEnd * 0.45F));
        // build completes at 0.45 of drawEnd while pull only completes at drawEnd; with drawEnd 16
        // the limbs are whole by t = 7.2.
        final float pull = clamp01(t / this.drawEnd);
        final float alpha = 0.85F * build * this.fade;
        final Vec3[] tips = new Vec3[2];
        for (int s = 0; s < 2; s++) {
            final double sign = s == 0 ? 1 : -1;
            // Each limb ends one limb length above or below the grip and leans forward by 0.36 of
            // a limb, so the bow bends toward the aim.
            final Vec3 end = g.add(UP.scale(limb * sign)).add(f.scale(limb * 0.36));
            final Vec3 ctrl = g.add(UP.scale(limb * 0.62 * sign)).add(f.scale(limb * 0.03));
            Vec3 prev = g;
            for (int i = 1; i <= LIMB_SEGS; i++) {
                // Scaling the curve parameter by build draws only the first part of each limb, so
                // the limbs grow out from the grip.
                final float k = (float) i / LIMB_SEGS * build;
                final double ka = (1 - k) * (1 - k);
                final double kb = 2 * (1 - k) * k;
                final double kc = k * k;
                final Vec3 p = g.scale(ka).add(ctrl.scale(kb)).add(end.scale(kc));
                // taper: limbs thin toward the tips
                final float r = limb * (0.085F - 0.05F * k);
                FxGeometry.cylinder(fog, cam, prev, p, r, r * 0.85F, 6, BOW_WOOD, BOW_DARK, alpha, alpha);
                prev = p;
            }
            tips[s] = prev;
        }
        // The string is only drawn once the limbs are complete, since before that their tips are
        // not yet at the limb ends.
        if (build < 0.99F) return;
        // Both string halves meet at the nock, which moves back as the pull grows.
        final Vec3 n = this.nock(pull);
        FxGeometry.cylinder(fog, cam, tips[0], n, limb * 0.018F, limb * 0.018F, 4, BOW_DARK, BOW_DARK, alpha, alpha);
        FxGeometry.cylinder(fog, cam, tips[1], n, limb * 0.018F, limb * 0.018F, 4, BOW_DARK, BOW_DARK, alpha, alpha);
    }

    /** The shadow itself: a tapering dark strip on the floor from the feet to the tip. */
    private void drawShadowSheet(final VertexConsumer fog, final Vec3 cam, final float t) {
        final Vec3 root = new Vec3(this.targetCenter.x, this.floorY(), this.targetCenter.z);
        final Vec3 tip = this.pinned ? this.nail : this.shadowTip();
        final Vec3 axis = tip.subtract(root);
        if (axis.lengthSqr() < 1.0e-6) return;
        final double len = axis.length();
        final Vec3 a = axis.normalize();
        Vec3 p = a.cross(UP);
        if (p.lengthSqr() < 1.0e-6) return;
        p = p.normalize();
        // All vertices share one height, so the sheet lies flat on the floor even though root and
        // tip are built at floor level.
        final double y = this.floorY() + SHADOW_LIFT;
        // The pinned shadow is darker, and each quad loses up to a quarter of its alpha toward the
        // tip.
        final float alpha = (this.pinned ? 0.88F : 0.62F) * this.shadowIn(t) * this.fade;
        for (int i = 0; i < SHADOW_SEGS; i++) {
            final float k0 = (float) i / SHADOW_SEGS;
            final float k1 = (float) (i + 1) / SHADOW_SEGS;
            final Vec3 c0 = root.add(a.scale(len * k0));
            final Vec3 c1 = root.add(a.scale(len * k1));
            final double w0 = this.shadowWidth(k0);
            final double w1 = this.shadowWidth(k1);
            final Vec3 l0 = c0.add(p.scale(w0));
            final Vec3 r0 = c0.subtract(p.scale(w0));
            final Vec3 l1 = c1.add(p.scale(w1));
            final Vec3 r1 = c1.subtract(p.scale(w1));
            final float a0 = alpha * (1 - k0 * 0.25F);
            final float a1 = alpha * (1 - k1 * 0.25F);
            FxGeometry.quadShaded(fog, cam,
                    l0.x, y, l0.z, SHADOW, a0,
                    r0.x, y, r0.z, SHADOW, a0,
                    r1.x, y, r1.z, SHADOW, a1,
                    l1.x, y, l1.z, SHADOW, a1);
        }
    }
}
