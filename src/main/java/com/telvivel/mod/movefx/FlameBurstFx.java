package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Flame Burst — a condensed ball of fire is hurled at the target, detonates on contact, and
 * unfolds into a flat expanding sheet of fire that scorches the ground before guttering out.
 *
 * The ball forms at the mouth and flies to the impact point; on contact it leaves a bright
 * impact pattern, then bursts into a low wide sheet: a bright rim ring, a banded body with flame
 * tongues rolling around its edge, and dark scorch streaks left on the ground. Every segment is
 * sized from the fx's own {@code duration}.
 */
final class FlameBurstFx extends AbstractMoveFx {

    // ---------------------------------------------------------------------
    // Palette
    // ---------------------------------------------------------------------
    /** Near-white gold hot hearts. */
    private static final int WHITE_HOT = 0xFFFFF4D0;
    /** Yellow core. */
    private static final int YELLOW = 0xFFFFC53A;
    /** Bright orange body. */
    private static final int ORANGE = 0xFFFF7A1C;
    /** Deep body red, the sheet's under-body. */
    private static final int DEEP = 0xFFD8380A;
    /** Darker red rim. */
    private static final int RIM_RED = 0xFF8F1A04;
    /** Near-black soot. */
    private static final int SOOT = 0xFF1A140F;
    /** Dark scorched char. */
    private static final int SCORCH = 0xFF241C15;

    // ---------------------------------------------------------------------
    // Timeline anchors (fractions of the authored move; beat() scales them)
    // ---------------------------------------------------------------------
    /** Authored length the beats below are measured against. */
    private static final int NOMINAL = 46;
    private static final int FORM_N = 8;
    private static final int HIT_N = 14;
    private static final int BURST_N = 24;
    private static final int SHEET_N = 34;
    private static final int MOVE_END_N = 46;

    // ---------------------------------------------------------------------
    // Mesh detail
    // ---------------------------------------------------------------------
    private static final int SHELL_SIDES = 12, SHELL_RINGS = 3, SHEET_SIDES = 24, SHEET_TONGUES = 14, SHEET_STREAKS = 6, SHELL_SHARDS = 10;
    private static final float GLINT_R = 0.28f, GLINT_A = 0.28f;
    /** Ribbon vertex count for each sheet streak. */
    private static final int STREAK_POINTS = 5;
    /** Quad panels around the spreading fire rim. */
    private static final int RIM_PANELS = 24;
    /** Quad slices along the impact pattern's disc. */
    private static final int PAT_SIDES = 16;
    private static final int DRAG_SCARS = 8;
    private static final int SCAR_SEGS = 3;
    /** Peak sheet radius, as a multiple of the body radius. */
    private static final double SPLASH_SPAN = 3.2;
    /** Vertical thickness factor of the spread sheet, as a fraction of its radius. Flat, not puffy. */
    private static final double SHEET_THICKNESS = 0.085;

    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    // ---------------------------------------------------------------------
    // Segment boundaries (beat-scaled, clamped monotonic)
    // ---------------------------------------------------------------------
    private final int formEnd = beat(FORM_N);
    /**
     * Each boundary is pushed at least a few ticks past the one before it. This keeps the flight,
     * press and spread divisors nonzero and keeps the phases ordered when beat() rounds nearby
     * anchors onto the same tick.
     */
    private final int hitAt = Math.max(this.formEnd + 3, beat(HIT_N));
    private final int burstAt = Math.max(this.hitAt + 5, beat(BURST_N));
    private final int sheetEnd = Math.max(this.burstAt + 5, beat(SHEET_N));
    /**
     * The cap at duration wins over the sheetEnd + 6 floor. On short durations moveEnd can
     * therefore land closer to sheetEnd, or even before it. The gutter fade then guards its
     * divisor with Math.max(1, ...).
     */
    private final int moveEnd = Math.min(this.duration, Math.max(this.sheetEnd + 6, beat(MOVE_END_N)));

    /** Ground (floor) Y from the target box — the sheet lies flat on it. */
    private final double floorY = this.targetBox.minY;

    // ---------------------------------------------------------------------
    // One-shot latches + state
    // ---------------------------------------------------------------------
    private Vec3 launch;
    private double burnY = this.floorY;

    private float crush, burst;

    private boolean thrown, struck, split, lit, guttering;

    FlameBurstFx(final Vec3 source, final Entity target, final Vec3 targetFallback, final float scale, final int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    /** Scale a nominal beat by this move's authored duration. */
    private int beat(final int nominal) {
        // nominal * duration is integer math before the float division, so no precision is lost.
        // With duration 23, beat(8) = round(184 / 46f) = 4. The floor of 1 keeps every beat past
        // tick 0 even for very short durations.
        return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL));
    }

    private static float clamp01(final float t) {
        return t < 0f ? 0f : (t > 1f ? 1f : t);
    }

    /** Victim horizontal half-extent — the spreading sheet's reference radius. */
    private double bodyR() {
        // The 0.7 floor keeps the sheet readable on thin targets. A 0.6-wide box would give 0.3,
        // which is raised to 0.7.
        return Math.max(0.7, Math.max(this.targetBox.getXsize(), this.targetBox.getZsize()) * 0.5);
    }

    /** Condensed-ball radius during the windup. */
    private float ballR() {
        // With bodyR at its 0.7 floor, 0.7 * 0.34 = 0.238, so the 0.28 floor takes over.
        return (float) Math.max(0.28, this.bodyR() * 0.34);
    }

    private Vec3 holdPoint() {
        return this.orbAnchor(this.mouth().add(this.dir.scale(this.ballR() * 1.6)));
    }

    /** Travel progress 0..1 across the flight segment. */
    private float flight(final float t) {
        if (t <= this.formEnd) return 0f;
        // The divisor is at least 3, because hitAt is clamped to formEnd + 3.
        return clamp01((t - this.formEnd) / (float) (this.hitAt - this.formEnd));
    }

    private Vec3 ballAt(final float t) {
        // Once the throw latches, the ball flies from the frozen launch point. Before that it
        // follows the live hold point, which moves with the caster.
        final Vec3 from = this.launch != null ? this.launch : this.holdPoint();
        return from.lerp(this.impactPoint, this.flight(t));
    }

    /** Y of the splash sheet (a thin band near the ground surface at impact). */
    private double sheetY() {
        // The sheet sits at least 0.35 above the floor, even when the impact point is lower.
        return Math.max(this.floorY + 0.35, this.impactPoint.y);
    }

    /** Sheet spread progress 0..1 from the detonation to sheetEnd. */
    private float sheetSpread(final float t) {
        if (t < this.burstAt) return 0f;
        return clamp01((t - this.burstAt) / (float) Math.max(1, this.sheetEnd - this.burstAt));
    }

    private float sheetRadius(final float t) {
        final float k = this.sheetSpread(t);
        // This is an ease-out from 0.9 to SPLASH_SPAN body radii. At k = 0.5 it gives 1 - 0.25 =
        // 0.75, so r = bodyR * (0.9 + 2.3 * 0.75) ≈ 2.63 * bodyR. Most of the growth happens
        // early.
        return (float) (this.bodyR() * (0.9 + (SPLASH_SPAN - 0.9) * (1f - (1f - k) * (1f - k)))); // fast-out to full
    }

    // =====================================================================
    // Tick state machine
    // =====================================================================
    @Override
    protected void onTick() {
        // Both decay every tick. burst falls from 1 below the 0.03 render cut-off in about 28
        // ticks (0.88^28 ≈ 0.028). crush fades more slowly, and renderPat holds it at 0.35 or
        // more.
        this.crush *= 0.97f;
        this.burst *= 0.88f;

        // Each phase ends in a return. Only one phase runs per tick, and a later phase's one-shot
        // latch fires only after every earlier phase has ended.
        if (this.age <= this.formEnd) {
            if (!this.lit) {
                this.lit = true;
                this.sound(this.source, SoundEvents.FIRECHARGE_USE, 0.8f, 1.25f);
            }
            this.cupSelf(0.8f);
            // prog runs 0..1 over the windup. It raises the pop pitch from 1.3 to 1.7 and shrinks
            // the ember spawn shell from 2.4 to 1.0 ball radii.
            final float prog = (float) this.age / Math.max(1, this.formEnd);
            if (this.age % 3 == 0) {
                this.sound(this.holdPoint(), SoundEvents.LAVA_POP, 0.35f, 1.3f + prog * 0.4f);
            }
            // Embers drawn inward into the condensing ball.
            final Vec3 at = this.holdPoint();
            for (int i = 0; i < 3; i++) {
                final Vec3 out = this.aroundAim(this.rnd.nextDouble() * Math.PI * 2.0)
                        .add(this.jitter(0.3)).normalize().scale(this.ballR() * (2.4 - prog * 1.4));
                // The negative velocity along the outward vector pulls each ember toward the
                // ball's centre.
                this.mote(at.add(out), out.normalize().scale(-0.1),
                        6 + this.rnd.nextInt(4), 0.06f * this.scale, YELLOW, ORANGE, 0f, 0.94f);
            }
            return;
        }

        if (!this.thrown) {
            this.thrown = true;
            // This captures the hold point once, so ballAt() lerps from a fixed start for the rest
            // of the flight.
            this.launch = this.holdPoint();
            this.thrustSelf(0f);
            this.sound(this.launch, SoundEvents.BLAZE_SHOOT, 0.9f, 1.35f);
            this.sound(this.launch, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5f, 1.8f);
            this.traumaNear(0.10f, 20.0);
        }

        if (this.age < this.hitAt) {
            final Vec3 at = this.ballAt(this.age);
            for (int i = 0; i < 3; i++) {
                this.mote(at.add(this.jitter(this.ballR() * 0.6)), this.dir.scale(0.06).add(this.jitter(0.05)),
                        7 + this.rnd.nextInt(4), 0.055f * this.scale, WHITE_HOT, ORANGE, 0.006f, 0.95f);
            }
            if (this.age % 2 == 0) {
                this.puff(at.subtract(this.dir.scale(this.ballR())), this.dir.scale(-0.02).add(0, 0.03, 0),
                        14 + this.rnd.nextInt(8), 0.20f, 0.025f, SOOT, 0.20f);
            }
            return;
        }

        // This runs once, on the first tick at or after hitAt. It is also the first tick of the
        // press phase below, so it falls through into that phase.
        if (!this.struck) {
            this.struck = true;
            this.crush = 1f;
            this.strikeTarget(1.4f, React.SCORCH);
            this.traumaNear(0.75f, 30.0);
            this.sound(this.impactPoint, SoundEvents.PLAYER_ATTACK_STRONG, 0.9f, 0.9f);
            this.sound(this.impactPoint, SoundEvents.FIRECHARGE_USE, 0.9f, 0.7f);
            this.sound(this.impactPoint, SoundEvents.FIRE_AMBIENT, 0.8f, 0.75f);
            // Light detonation at the victim.
            for (int i = 0; i < 18; i++) {
                final Vec3 out = this.aroundAim(this.rnd.nextDouble() * Math.PI * 2.0)
                        .add(this.jitter(0.3)).normalize();
                this.mote(this.impactPoint, out.scale(0.12 + this.rnd.nextDouble() * 0.14).subtract(this.dir.scale(0.05)),
                        12 + this.rnd.nextInt(8), 0.07f * this.scale, WHITE_HOT, ORANGE, 0.02f, 0.95f);
            }
        }

        if (this.age < this.burstAt) {
            // Scorch-press the struck defender until the burst detonates.
            this.crush = 1f;
            this.pressTarget(0.55f);
            if (this.age % 2 == 0) {
                // w runs 0..1 across the press and raises the pop pitch from 1.0 to 1.9. The
                // max(1, ...) guard keeps the division defined.
                final float w = (float) (this.age - this.hitAt) / Math.max(1, this.burstAt - this.hitAt);
                this.sound(this.impactPoint, SoundEvents.LAVA_POP, 0.3f, 1.0f + w * 0.9f);
                this.puff(this.impactPoint.add(this.jitter(this.ballR() * 0.8)),
                        new Vec3(0, 0.05, 0).add(this.jitter(0.02)), 20 + this.rnd.nextInt(10), 0.26f, 0.035f, SOOT, 0.24f);
            }
            return;
        }

        if (!this.split) {
            this.split = true;
            this.burst = 1f;
            // burnY is latched at detonation. The rim, rim points and scorch streaks all sit on
            // this height rather than on sheetY().
            this.burnY = Math.max(this.floorY, this.targetBox.minY);
            this.sound(this.impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 1.05f);
            this.sound(this.impactPoint, SoundEvents.FIRECHARGE_USE, 1.0f, 0.55f);
            this.sound(this.impactPoint, SoundEvents.SPLASH_POTION_BREAK, 0.7f, 0.7f);
            this.traumaNear(0.40f, 30.0);
            // One-shot splash spray flung flat across the ground.
            final double y = this.sheetY();
            for (int i = 0; i < 34; i++) {
                final double a = this.rnd.nextDouble() * Math.PI * 2.0;
                final Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                // Spray starts 0.6 body radii out, so it leaves from the body's edge rather than
                // from inside the target.
                final Vec3 start = new Vec3(this.impactPoint.x, y, this.impactPoint.z).add(out.scale(this.bodyR() * 0.6));
                this.mote(start,
                        out.scale(0.26 + this.rnd.nextDouble() * 0.28).add(0.0, (this.rnd.nextDouble() - 0.4) * 0.03, 0.0),
                        14 + this.rnd.nextInt(10), 0.075f * this.scale, this.rnd.nextBoolean() ? WHITE_HOT : YELLOW, ORANGE, 0.004f, 0.96f);
            }
            for (int i = 0; i < 10; i++) {
                final double a = this.rnd.nextDouble() * Math.PI * 2.0;
                final Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                this.puff(new Vec3(this.impactPoint.x, y, this.impactPoint.z).add(out.scale(this.bodyR())),
                        out.scale(0.09).add(0, 0.02, 0), 26 + this.rnd.nextInt(14), 0.36f, 0.05f, SOOT, 0.30f);
            }
        }

        if (this.age < this.sheetEnd) {
            // The fire unfolds outward.
            final float k = this.sheetSpread(this.age);
            if (this.age % 2 == 0) {
                this.sound(this.impactPoint, SoundEvents.LAVA_POP, 0.35f, 0.8f + k * 0.6f);
            }
            for (int i = 0; i < 2; i++) {
                final double a = this.rnd.nextDouble() * Math.PI * 2.0;
                final Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                // Motes spawn at 90% of the current radius, which keeps them just inside the
                // growing edge.
                this.mote(new Vec3(this.impactPoint.x, this.sheetY(), this.impactPoint.z).add(out.scale(this.sheetRadius(this.age) * 0.9)),
                        out.scale(0.1).add(0, 0.01, 0), 12 + this.rnd.nextInt(8), 0.06f * this.scale, YELLOW, DEEP, 0.006f, 0.96f);
            }
            return;
        }

        if (!this.guttering) {
            this.guttering = true;
            this.sound(this.ground(), SoundEvents.FIRE_AMBIENT, 0.8f, 1.0f);
        }

        // --- Gutter: the sheet holds and the crackle along its rim dies down. ---
        final float fade = 1f - clamp01((this.age - this.sheetEnd) / (float) Math.max(1, this.moveEnd - this.sheetEnd));

        // A slow crackle and faint smoke along the rim as it dies.
        if (this.age % 4 == 0) {
            final Vec3 p = this.rimPoint(this.rnd.nextDouble() * Math.PI * 2.0, this.age);
            this.sound(p, SoundEvents.LAVA_POP, 0.3f * (0.4f + 0.6f * fade), 0.9f + this.rnd.nextFloat() * 0.6f);
            this.mote(p.add(0, 0.1, 0), new Vec3(0, 0.06, 0).add(this.jitter(0.02)),
                    14 + this.rnd.nextInt(8), 0.05f * this.scale, ORANGE, DEEP, -0.003f, 0.96f);
        }
        if (this.age % 3 == 0) {
            final Vec3 p = this.rimPoint(this.rnd.nextDouble() * Math.PI * 2.0, this.age);
            this.puff(p.add(0, 0.25, 0), new Vec3(0, 0.05, 0).add(this.jitter(0.02)),
                    28 + this.rnd.nextInt(14), 0.28f, 0.04f, SOOT, 0.22f);
        }
    }

    /** A point on the spreading rim at a given angle. */
    private Vec3 rimPoint(final double ang, final float t) {
        final float r = this.sheetRadius(t);
        // The 0.02 lift keeps rim effects just above the latched ground height.
        return new Vec3(this.impactPoint.x + Math.cos(ang) * r, this.burnY + 0.02, this.impactPoint.z + Math.sin(ang) * r);
    }

    // =====================================================================
    // Render
    // =====================================================================
    @Override
    protected void renderCore(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft, final Vector3f camUp, final float t) {
        this.renderBall(buffer, cam, camLeft, camUp, t);
        this.renderSheet(buffer, cam, camLeft, camUp, t);
        this.renderRim(buffer, cam, t);
    }

    // --- The condensed ball of fire, replaced by the impact pattern once it has hit. ---
    private void renderBall(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft, final Vector3f camUp, final float t) {
        // The ball is skipped on the first tick, after the burst splits, and while dying. From
        // hitAt onward the impact pattern takes its place.
        if (t <= 1f || this.split || this.dying) return;

        final Vec3 zAxis = this.dir;
        final double spin = t * 0.28;
        final Vec3 xAxis = this.aroundAim(spin);
        final Vec3 yAxis = this.aroundAim(spin + Math.PI / 2.0);
        if (t > this.hitAt) { this.renderPat(buffer, cam, t, zAxis, xAxis, yAxis); return; }

        // The ball grows from 0 to full radius over the windup, then holds.
        final float grow = t <= this.formEnd ? Math.min(1f, t / Math.max(1, this.formEnd)) : 1f;
        final float r = this.ballR() * grow;
        final Vec3 c = this.ballAt(t);

        // --- Layered skin: translucent red outer shell -> deep body -> bright yellow heart ---
        FxGeometry.sphereBand(buffer, cam, c, zAxis, r * 1.45f, -POLE, POLE, SHELL_RINGS, SHELL_SIDES,
                RIM_RED, DEEP, 0.18f * this.fade, 0.14f * this.fade);
        FxGeometry.sphereBand(buffer, cam, c, zAxis, r, -POLE, POLE, SHELL_RINGS, SHELL_SIDES,
                DEEP, ORANGE, 0.42f * this.fade, 0.34f * this.fade);
        FxGeometry.sphereBand(buffer, cam, c.add(zAxis.scale(-r * 0.10)), zAxis, r * 0.52f, -POLE, POLE, 2, 12,
                YELLOW, WHITE_HOT, 0.55f * this.fade, 0.85f * this.fade);

        // Bright ring around the ball's equator.
        Vec3 prev = c.add(xAxis.scale(r * 1.18));
        for (int k = 1; k <= 12; k++) {
            final double a = (Math.PI / 6.0) * k;
            final Vec3 cur = c.add(xAxis.scale(Math.cos(a) * r * 1.18)).add(yAxis.scale(Math.sin(a) * r * 1.18));
            FxGeometry.cylinder(buffer, cam, prev, cur, r * 0.10f, r * 0.10f, 4, YELLOW, WHITE_HOT, 0.55f * this.fade, 0.7f * this.fade);
            prev = cur;
        }

        // Four flame tongues trailing back from the ball.
        for (int i = 0; i < 4; i++) {
            // The four tongues sit 90° apart and rotate slowly with t.
            final double a = (Math.PI / 2.0) * i + t * 0.12;
            final Vec3 radial = this.aroundAim(a);
            final Vec3 baseP = c.add(radial.scale(r * 0.85)).subtract(zAxis.scale(r * 0.4));
            // Tilting each tongue outward and back against the throw direction makes it trail
            // behind the flight.
            final Vec3 rise = radial.scale(0.45).subtract(zAxis).normalize();
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, baseP.x, baseP.y, baseP.z,
                    rise, r * 2.0f, r * 0.16f, DEEP, YELLOW, 0.55f * this.fade, (float) (t * 0.5 + i * 1.7));
        }
    }

    // --- The impact beat: a short cylinder with stacked flame discs facing along the throw
    // vector, ringed by a bright lip. ---
    private void renderPat(final VertexConsumer buffer, final Vec3 cam, final float t,
                           final Vec3 zAxis, final Vec3 xAxis, final Vec3 yAxis) {
        final float ballR = this.ballR();
        // strength runs 0..1 across the press. It widens the pattern from 2.1 to 3.0 ball radii
        // and brightens the front disc.
        final float strength = clamp01((t - this.hitAt) / Math.max(1, this.burstAt - this.hitAt));
        // The pattern holds at least a third of its strength while the crush decays.
        final float body = Math.max(0.35f, this.crush);
        final float patR = ballR * (2.1f + 0.9f * strength);
        // The pattern sits just in front of the impact point, toward the thrower, so it faces back
        // along the throw.
        final Vec3 tipPos = this.impactPoint.subtract(zAxis.scale(ballR * 0.55));
        final Vec3 farCenter = tipPos.subtract(zAxis.scale(ballR * 0.3));

        // --- Outer cylinder and its darker back disc. ---
        FxGeometry.cylinder(buffer, cam, farCenter, tipPos, patR, patR, PAT_SIDES,
                ORANGE, YELLOW, 0.30f * body * this.fade, 0.38f * body * this.fade);
        FxGeometry.disc(buffer, cam, tipPos.subtract(zAxis.scale(ballR * 0.28)), zAxis, patR,
                PAT_SIDES, DEEP, RIM_RED, 0.34f * body * this.fade, 0.12f * body * this.fade);

        // --- Stacked discs through the cylinder's length, hotter toward the front. ---
        FxGeometry.disc(buffer, cam, tipPos.subtract(zAxis.scale(ballR * 0.14)), zAxis, ballR * 1.7f,
                PAT_SIDES, YELLOW, DEEP, 0.48f * body * this.fade, 0.20f * body * this.fade);
        FxGeometry.disc(buffer, cam, tipPos, zAxis, ballR * 1.2f,
                PAT_SIDES, WHITE_HOT, ORANGE, (0.55f + 0.35f * strength) * body * this.fade, 0.18f * body * this.fade);

        // --- The lip ring around the pattern, built from cylinder segments. ---
        final double rimR = ballR * (2.2 + 0.9 * strength);
        Vec3 rimPrev = tipPos.add(xAxis.scale(rimR));
        for (int i = 1; i <= 12; i++) {
            final double a = (Math.PI / 6.0) * i;
            final Vec3 rimCur = tipPos.add(xAxis.scale(Math.cos(a) * rimR)).add(yAxis.scale(Math.sin(a) * rimR));
            FxGeometry.cylinder(buffer, cam, rimPrev, rimCur, ballR * 0.1f, ballR * 0.1f, 4, YELLOW, WHITE_HOT,
                    0.55f * body * this.fade, 0.7f * body * this.fade);
            rimPrev = rimCur;
        }
    }

    // --- The expanding fire sheet: a flat wide horizontal sheet of fire with a bright rim ring,
    // flame tongues around its edge, curving streaks across its face, and a one-shot burst at
    // its birth. ---
    private void renderSheet(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft, final Vector3f camUp,
                             final float t) {
        final float k = this.sheetSpread(t);
        // Below 1% spread the sheet would be a degenerate sliver, so it is not drawn.
        if (k <= 0.01f || this.dying) return;
        // Fade only during the gutter; the sheet's growth is the burst, not a fade-in.
        final float fade = t <= this.sheetEnd ? 1f : Math.max(0f, 1f - (t - this.sheetEnd) / 8f);
        final float a = fade * this.fade;
        if (a <= 0.02f) return;

        final float r = this.sheetRadius(t);
        final double y = this.sheetY();
        // Thickness scales with radius. At full spread of 3.2 body radii, th ≈ 0.27 * bodyR.
        final float th = (float) (r * SHEET_THICKNESS);
        final Vec3 centre = new Vec3(this.impactPoint.x, y, this.impactPoint.z);
        final Vec3 lo = centre.subtract(0, th, 0);
        final Vec3 hi = centre.add(0, th, 0);

        // Stacked flat surfaces: top face / bottom face / mid cylinder band give the sheet
        // real thickness.
        final float surfA = (0.55f - 0.32f * k) * a;
        FxGeometry.disc(buffer, cam, hi, UP, r, SHEET_SIDES, WHITE_HOT, ORANGE, surfA, 0.06f * a);
        FxGeometry.disc(buffer, cam, lo, UP, r, SHEET_SIDES, YELLOW, DEEP, surfA * 0.7f, 0.05f * a);
        FxGeometry.cylinder(buffer, cam, lo, hi, r, r, SHEET_SIDES, ORANGE, YELLOW,
                (0.45f - 0.25f * k) * a, (0.45f - 0.25f * k) * a);

        // --- Bright rim ring around the sheet's edge. ---
        FxGeometry.ring(buffer, cam, centre.x, centre.y, centre.z, r, th * 3.4f,
                WHITE_HOT, (0.55f - 0.3f * k) * a, 28);

        // Flame tongues around the sheet's edge, pointing outward so the fire licks out
        // from the rim.
        for (int i = 0; i < SHEET_TONGUES; i++) {
            final double ang = (Math.PI * 2.0 / SHEET_TONGUES) * i + t * 0.04;
            final Vec3 radial = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            // The tongues root at 72% of the radius, so they overlap the sheet body before licking
            // past the edge.
            final Vec3 rim = centre.add(radial.scale(r * 0.72));
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, rim.x, rim.y, rim.z,
                    radial, r * 0.55f, th * 1.5f, DEEP, YELLOW, (0.7f - 0.35f * k) * a, (float) (t * 0.55 + i * 1.3));
        }

        // Curving streaks across the sheet face, running outward from near the centre.
        final Vec3[] pts = new Vec3[STREAK_POINTS];
        for (int s = 0; s < SHEET_STREAKS; s++) {
            final double ang = (Math.PI * 2.0 / SHEET_STREAKS) * s - t * 0.03;
            for (int p = 0; p < STREAK_POINTS; p++) {
                // pp runs 0..1 along each streak. Each streak starts at 0.2r and reaches 1.05r,
                // just past the sheet edge.
                final double pp = p / (double) (STREAK_POINTS - 1);
                final double swing = ang + Math.sin(pp * 2.3 + t * 0.2) * 0.22;
                final double rr = r * (0.2 + 0.85 * pp);
                pts[p] = centre.add(Math.cos(swing) * rr, 0, Math.sin(swing) * rr);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, th * 2.2f, th * 0.4f,
                    WHITE_HOT, ORANGE, (0.55f - 0.3f * k) * a, 0f);
        }

        // Detonation flash at the centre, with shards flung outward as the burst spends itself.
        if (this.burst > 0.03f) {
            // The flash radius shrinks with burst, from 1.3 body radii down to nothing.
            FxGeometry.puff(buffer, cam, camLeft, camUp, centre.x, centre.y, centre.z,
                    (float) (this.bodyR() * 1.3 * this.burst), WHITE_HOT, YELLOW, 0.55f * this.burst * this.fade, 12);

            // As the burst decays, shards move outward from 0.85r to 1.2r and lengthen from 0.3r
            // to 0.65r.
            final float c = 1f - this.burst; // 0 at detonation -> 1 as the burst spends itself.
            for (int s = 0; s < SHELL_SHARDS; s++) {
                final double ang = (Math.PI * 2.0 / SHELL_SHARDS) * s + t * 0.02;
                final Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                final Vec3 a2 = centre.add(out.scale(r * (0.85 + 0.35 * c)));
                final Vec3 b = a2.add(out.scale(r * (0.3 + 0.35 * c))); // long, follows the spread
                FxGeometry.shard(buffer, cam, a2, b, th * 1.8f, DEEP, WHITE_HOT, 0.75f * this.burst * this.fade);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, centre.x, centre.y, centre.z,
                    GLINT_R * this.burst, GLINT_R * 0.3f * this.burst, 7, YELLOW, WHITE_HOT, GLINT_A * this.burst * this.fade, t * 0.2f);
        }
    }

    // --- The fire rim: a glowing lip that remains on the ground as the fire gutters, built
    // from quad panels stood vertically on the rim circle. ---
    private void renderRim(final VertexConsumer buffer, final Vec3 cam, final float t) {
        if (t < this.sheetEnd) return;
        // The rim fades in over 3 ticks after the spread ends. After that only the fx's own fade
        // scales it.
        final float show = Math.min(1f, (t - this.sheetEnd) / 3f);
        final float fade = 0.55f * show * this.fade;
        if (fade <= 0.02f) return;

        final float r = this.sheetRadius(t);
        final double y = this.burnY + 0.02;
        final float h = (float) (this.bodyR() * 0.22);
        Vec3 prev = new Vec3(this.impactPoint.x + r, y, this.impactPoint.z);
        for (int s = 1; s <= RIM_PANELS; s++) {
            final double a = (Math.PI * 2.0 / RIM_PANELS) * s;
            final Vec3 cur = new Vec3(this.impactPoint.x + Math.cos(a) * r, y, this.impactPoint.z + Math.sin(a) * r);
            // Flicker heights a touch so the lip looks alive as it gutters, not a clean baseline.
            final float flick = 0.6f + 0.4f * (float) Math.sin(s * 1.7f + t * 0.3f);
            FxGeometry.wall(buffer, cam, prev, cur, h * flick, DEEP, ORANGE, fade, fade);
            prev = cur;
        }
    }

    // =====================================================================
    // Dark pass — scorch streaks on the ground
    // =====================================================================
    @Override
    protected void renderDark(final VertexConsumer fog, final Vec3 cam, final Vector3f camLeft, final Vector3f camUp, final float t) {
        final float k = this.sheetSpread(t);
        // The scorch appears only once the sheet has spread 5%, and it darkens as k grows.
        if (k <= 0.05f) return;
        final float a = 0.5f * k * this.fade;
        if (a <= 0.02f) return;

        // The charred ground: eight tapering scorch streaks radiating from near the impact out
        // past the sheet's edge.
        final double r = this.sheetRadius(t) * 1.05;
        final double inner = this.bodyR() * 0.8;
        final double y = this.burnY + 0.03;
        // The half-width tapers from 0.15 to 0.05 body radii along each streak.
        final double halfW0 = this.bodyR() * 0.3 * 0.5, halfW1 = this.bodyR() * 0.1 * 0.5;
        for (int d = 0; d < DRAG_SCARS; d++) {
            // The eight streaks are 45° apart. The 0.19 rad offset keeps them off the world axes.
            final double ang = (Math.PI / 4.0) * d + 0.19;
            final Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            final Vec3 across = new Vec3(-Math.sin(ang), 0, Math.cos(ang));
            for (int s = 0; s < SCAR_SEGS; s++) {
                // Each streak is split into three quads so the width and colour can taper along
                // it.
                final double u0 = s / (double) SCAR_SEGS, u1 = (s + 1) / (double) SCAR_SEGS;
                final double d0 = inner + (r - inner) * u0, d1 = inner + (r - inner) * u1;
                final double w0 = halfW0 + (halfW1 - halfW0) * u0, w1 = halfW0 + (halfW1 - halfW0) * u1;
                final Vec3 c0 = new Vec3(this.impactPoint.x, y, this.impactPoint.z).add(out.scale(d0));
                final Vec3 c1 = new Vec3(this.impactPoint.x, y, this.impactPoint.z).add(out.scale(d1));
                final Vec3 v0 = c0.subtract(across.scale(w0)), v1 = c0.add(across.scale(w0));
                final Vec3 v2 = c1.add(across.scale(w1)), v3 = c1.subtract(across.scale(w1));
                // Alpha drops to 0.65 toward the inner end, while the colour blends from SCORCH at
                // the centre toward SOOT outward.
                final float intensity = 1f - 0.35f * (float) u0; // darker toward the centre
                FxGeometry.quadFace(fog, cam,
                        v0.x, v0.y, v0.z, v1.x, v1.y, v1.z, v2.x, v2.y, v2.z, v3.x, v3.y, v3.z,
                        FxGeometry.lerpColor(SCORCH, SOOT, (float) u0), a * intensity);
            }
        }
    }
}
