package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A rising launch. The user squats and gathers, a curtain of dust and rings
 * opens at the downbeat, and then it leaves: a wind column climbs from the
 * launch point while a tailed delta wedge rides its head upward and fades out.
 *
 *   Start -> crouchEnd:  gather -- inward motes, bracing, and at the downbeat
 *   a stomp, sounds, an ember burst and a low dust ring.
 *   crouchEnd -> climbEnd: the climb -- column and wedge rising together,
 *   motes along the column and wisps off the curtain rim.
 *   climbEnd -> goneEnd: aftermath -- the curtain draws in, dust settles and
 *   the wedge fades near the top.
 *
 * The beat milestones are written against a nominal length and scaled to
 * {@code duration}, keeping their order even for short durations.
 */
final class FlyRiseFx extends AbstractSelfFx {

    // Pale palette -- sky over chalk over dust.
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFEAF4FF;     // cool dust-blue
    private static final int SKY = 0xFFA8D2FF;      // pale sky blue
    private static final int TAN = 0xFFD8C39A;
    private static final int DUST = 0xFF6E6152;
    private static final int SHADOW = 0xFF171310;

    private static final int NOMINAL = 38;        // nominal length the beats are written against
    private static final int DOWNBEAT = 6;        // the release
    private static final int CROUCH_END = 12;     // held over the launch point
    private static final int CLIMB_END = 28;      // column at full height
    private static final int GONE_END = 38;       // unmistakably airborne

    private static final int CURTAIN_SEGS = 30;   // curtain wall segments
    private static final int COLUMN_SIDES = 12;
    private static final int COLUMN_POINTS = 12;
    private static final int COLUMN_SECTIONS = 4; // taper bands of the column face
    private static final int STRANDS = 2;
    private static final int VORTEX_POINTS = 6;
    private static final float GLINT_R = 0.28F;
    private static final float GLINT_A = 0.28F;
    private static final double STRAND_TURNS = 1.35;
    private static final int RING_SEGMENTS = 30;

    private final Entity user;
    private final double fieldY;        // ground height at launch
    private final double[] curtainJag = new double[CURTAIN_SEGS];

    private final int downbeat, crouchEnd, climbEnd, goneEnd; // scaled beats

    private Vec3 mark;                  // ground launch point
    private Vec3 heading = new Vec3(1, 0, 0);
    private float squat;                // gather depth 0→1
    private float curtain;              // curtain strength, set at the downbeat

    FlyRiseFx(final Entity user, final Vec3 feet, final float scale, final int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.user = user;
        this.mark = feet;
        this.fieldY = feet.y;
        this.downbeat = beat(DOWNBEAT);
        // Each later beat is forced at least 2, 6 and 4 ticks past the one before, so the climb
        // and aftermath divisions below never divide by zero. With duration 19 this gives downbeat
        // 3, crouchEnd 6, climbEnd 14 and goneEnd 19, so goneEnd can run past a very short
        // duration.
        this.crouchEnd = Math.max(downbeat + 2, beat(CROUCH_END));
        this.climbEnd = Math.max(crouchEnd + 6, beat(CLIMB_END));
        this.goneEnd = Math.max(climbEnd + 4, beat(GONE_END));
        for (int i = 0; i < CURTAIN_SEGS; i++) {
            curtainJag[i] = 0.55 + rnd.nextDouble() * 0.75;
        }
    }

    private int beat(final int nominal) {
        // Integer nominal times duration is divided as a float and rounded, then floored at 1.
        // With duration 19, beat(12) = round(6.0) = 6 and beat(6) = 3; tick 0 is never a
        // milestone.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(final float f) {
        return f < 0.0F ? 0.0F : (f > 1.0F ? 1.0F : f);
    }

    private Vec3 facing() {
        if (user == null || user.isRemoved()) {
            return heading;
        }
        final Vec3 look = user.getLookAngle();
        final Vec3 flat = new Vec3(look.x, 0.0, look.z);
        return flat.lengthSqr() < 1.0e-6 ? heading : flat.normalize();
    }

    private double altitude(final float t) {
        if (t <= crouchEnd) {
            return 0.0;
        }
        final float k = clamp01((t - crouchEnd) / (float) (goneEnd - crouchEnd));
        // The climb height is floored at 26 blocks however short the user is.
        final double top = Math.max(26.0, height() * 11.0);
        // accelerating climb that reaches the top at goneEnd
        return top * k * k * (1.6 - 0.6 * k);
    }

    /** Where the wedge sits at t. */
    private Vec3 wedge(final float t) {
        // The forward drift ramps over a fixed 10 ticks after crouchEnd, not a scaled beat, and is
        // capped at 1.6 blocks.
        final double drift = Math.min(1.6, size() * 0.8) * clamp01((t - crouchEnd) / 10.0F);
        return mark.add(0.0, altitude(t), 0.0).add(heading.scale(drift));
    }

    private float wedgeAlpha(final float t) {
        if (t <= crouchEnd) {
            return 0.0F;
        }
        // The fade-out begins 8 ticks before goneEnd and is complete 2 ticks before it. This is in
        // raw ticks, so on short durations it can begin before the climb does.
        final float out = clamp01((t - (goneEnd - 8)) / 6.0F); // gone into the top
        return (1.0F - out) * fade;
    }

    /** Curtain radius: widens after the downbeat until climbEnd, then draws in. */
    private float curtainRadius(final float t) {
        if (t < downbeat) {
            return 0.0F;
        }
        final float wide = (float) Math.max(2.2, size() * 2.6);
        if (t <= climbEnd) {
            final float k = clamp01((t - downbeat) / (float) (climbEnd - downbeat));
            // The radius starts at a quarter of full width at the downbeat and follows sqrt(k). At
            // k = 0.25 it is already 62.5% of full width.
            return wide * (0.25F + 0.75F * (float) Math.sqrt(k)); // fast out, easing in
        }
        final float in = clamp01((t - climbEnd) / (float) (goneEnd - climbEnd));
        // Past climbEnd the curtain draws in to 45% of full width by goneEnd and stays there.
        return wide * (1.0F - 0.55F * in);
    }

    private float curtainHold(final float t) {
        if (t < downbeat) {
            return 0.0F;
        }
        // This holds at 1 until 4 ticks before goneEnd, then falls linearly to 0 at goneEnd.
        return 1.0F - clamp01((t - (goneEnd - 4)) / 4.0F);
    }

    /** Ground imprint span: shrinks from the downbeat until goneEnd. */
    private float shadowSpan(final float t) {
        if (t < downbeat) {
            return 0.0F;
        }
        final float k = clamp01((t - downbeat) / (float) (goneEnd - downbeat));
        // The span shrinks from 0.95·size to 0.12·size at goneEnd. It never reaches zero, so the
        // imprint stays at that size for as long as fade allows.
        return (float) (size() * (0.95 - 0.83 * k));
    }

    @Override
    protected void onTick() {
        // Heading is refreshed every tick, even after lift-off. facing() keeps the last heading
        // when the user is gone or looking straight up or down.
        heading = facing();
        if (age <= crouchEnd) {
            // After crouchEnd, mark is frozen, so the column, curtain and imprint stay at the
            // launch spot while the user moves.
            mark = feet(); // ride the launch point until it leaves the ground
        }

        // ---------- squat-gather ----------
        if (age <= crouchEnd) {
            if (age == 1) {
                sound(mark, SoundEvents.BREEZE_INHALE, 0.75F, 0.8F);
                sound(mark, SoundEvents.SAND_BREAK, 0.6F, 0.7F);
            }
            // Squat reaches full depth at the downbeat and is clamped at 1 for the rest of the
            // crouch.
            squat = Math.min(1.0F, squat + 1.0F / Math.max(1, downbeat));
            gatherSelf(0.35F + squat * 0.45F);
            braceSelf(0.3F * squat);
            if (age < downbeat && (age % 2) == 0) {
                final double r = Math.max(1.4, size() * 1.9);
                final double a = rnd.nextDouble() * Math.PI * 2.0;
                final Vec3 at = MoveFxDraw.onFlatRing(mark, (float) r, a)
                    .add(0.0, 0.06, 0.0);
                mote(at, mark.add(0.0, 0.25, 0.0).subtract(at).normalize()
                    .scale(0.09 + rnd.nextDouble() * 0.05),
                    12 + rnd.nextInt(6), 0.055F, TAN, PALE, 0.0F, 0.95F);
            }
            if (age == downbeat) {
                // curtain is only ever set here. If age skips the exact downbeat tick, the rings
                // and curtain wall never draw.
                curtain = 1.0F;
                stompSelf(0.0F);
                sound(mark, SoundEvents.ENDER_DRAGON_FLAP, 1.0F, 0.8F);
                sound(mark, SoundEvents.WIND_CHARGE_BURST.value(), 0.9F, 1.15F);
                sound(mark, SoundEvents.GRAVEL_BREAK, 0.85F, 0.7F);
                // The shake strength is 0.12 and its reach is 18 blocks.
                traumaNear(0.12F, 18.0); // a small hop still shakes the ground
                for (int i = 0; i < 24; i++) { // embers kick up where it stood
                    final double a = rnd.nextDouble() * Math.PI * 2.0;
                    final Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                    mote(mark.add(out.scale(size() * 0.45)).add(0.0, 0.1, 0.0),
                        out.scale(0.22 + rnd.nextDouble() * 0.22)
                        .add(0.0, 0.03 + rnd.nextDouble() * 0.04, 0.0),
                        16 + rnd.nextInt(10), 0.065F, rnd.nextBoolean() ? WHITE : TAN,
                        PALE, 0.006F, 0.95F);
                }
                for (int i = 0; i < 12; i++) { // a low dust ring hugging the ground
                    final double a = rnd.nextDouble() * Math.PI * 2.0;
                    final Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                    puff(mark.add(out.scale(size() * 0.55)).add(0.0, 0.12, 0.0),
                        out.scale(0.1 + rnd.nextDouble() * 0.08)
                        .add(0.0, 0.02, 0.0),
                        26 + rnd.nextInt(14), 0.42F, 0.055F, DUST, 0.26F);
                }
            }
            // Returning here keeps the crouch, climb and aftermath phases exclusive within a tick.
            return;
        }

        // ---------- the climb: column + wedge rising together ----------
        if (age <= climbEnd) {
            // k goes from 0 to 1 over the climb and drives the rising pitch and the falling volume
            // of the climb sounds.
            final float k = clamp01((age - crouchEnd) / (float) (climbEnd - crouchEnd));
            if (age == crouchEnd + 1) {
                sound(mark, SoundEvents.BREEZE_JUMP, 1.0F, 1.0F);
                sound(mark, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8F, 1.45F);
            }
            if ((age % 4) == 0) { // air opening as it climbs
                sound(wedge(age), SoundEvents.WIND_CHARGE_THROW, 0.55F - k * 0.25F,
                    0.9F + k * 0.7F);
            }
            if ((age % 3) == 0) {
                sound(mark, SoundEvents.BREEZE_SHOOT, 0.4F, 0.85F + k * 0.85F);
            }
            // motes rising along the column
            for (int i = 0; i < 2; i++) {
                final double h = rnd.nextDouble() * altitude(age);
                // The divisor is floored at 0.5 so a near-zero altitude early in the climb does
                // not blow the fraction up. Motes then follow the column's taper.
                final double r = columnRadius((float) (h / Math.max(0.5, altitude(age))));
                final double a = rnd.nextDouble() * Math.PI * 2.0;
                mote(mark.add(Math.cos(a) * r, h + 0.1, Math.sin(a) * r),
                    new Vec3(0.0, 0.16 + rnd.nextDouble() * 0.12, 0.0)
                    .add(jitter(0.03)), 10 + rnd.nextInt(6), 0.05F, PALE, SKY,
                    -0.004F, 0.96F);
            }
            // dust wisps peeling off the curtain rim
            if ((age % 3) == 0) {
                final double a = rnd.nextDouble() * Math.PI * 2.0;
                final Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                // Wisps spawn just inside the curtain rim at 85% of its radius and drift outward.
                puff(mark.add(out.scale(curtainRadius(age) * 0.85)).add(0.0, 0.12, 0.0),
                    out.scale(0.03).add(0.0, 0.015, 0.0),
                    30 + rnd.nextInt(12), 0.34F, 0.04F, DUST, 0.2F);
            }
            return;
        }

        // ---------- gone: aftermath settles ----------
        if (age == climbEnd + 1) {
            sound(mark, SoundEvents.BREEZE_WHIRL, 0.45F, 1.55F);
            sound(mark, SoundEvents.SAND_FALL, 0.5F, 0.9F);
        }
        if ((age % 5) == 0) { // gravel tinking as dust settles
            sound(mark, SoundEvents.GRAVEL_BREAK, 0.2F, 1.25F + rnd.nextFloat() * 0.2F);
        }
        if ((age % 2) == 0) {
            final double a = rnd.nextDouble() * Math.PI * 2.0;
            final Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            puff(mark.add(out.scale(curtainRadius(age))).add(0.0, 0.1, 0.0),
                out.scale(-0.035).add(0.0, 0.012, 0.0),
                26 + rnd.nextInt(12), 0.3F, 0.035F, DUST, 0.18F);
        }
    }

    private double columnRadius(final float heightFraction) {
        final double base = Math.max(0.9, size() * 1.15);
        final double top = Math.max(0.28, size() * 0.34);
        // The radius interpolates linearly from the wide base to the narrow top, with the fraction
        // clamped to 0..1.
        return base + (top - base) * clamp01(heightFraction);
    }

    @Override
    protected void renderCore(final VertexConsumer buffer, final Vec3 cam,
                              final Vector3f camLeft, final Vector3f camUp, final float t) {
        drawMarkRings(buffer, cam, t);
        drawColumn(buffer, cam, camLeft, camUp, t);
        drawWedge(buffer, cam, camLeft, camUp, t);
    }

    /** Ground rings marking the curtain while it holds. */
    private void drawMarkRings(final VertexConsumer buffer, final Vec3 cam, final float t) {
        // curtain stays 0 before the downbeat, so the rings are skipped until then.
        if (curtain <= 0.02F) {
            return;
        }
        final float r = curtainRadius(t);
        if (r <= 0.05F) {
            return;
        }
        final float a = curtainHold(t) * fade;
        if (a <= 0.02F) {
            return;
        }
        // the two rings sit at slightly different heights so they do not z-fight.
        FxGeometry.ring(buffer, cam, mark.x, fieldY + 0.05, mark.z, r,
            (float) Math.max(0.18, size() * 0.22), WHITE, 0.35F * a, RING_SEGMENTS);
        FxGeometry.ring(buffer, cam, mark.x, fieldY + 0.06, mark.z, r * 0.62F,
            (float) Math.max(0.12, size() * 0.14), TAN, 0.25F * a, 24);
    }

    /** The column from the launch point up to the wedge: tapered cylinder
     *  sections, with thin spiral strands winding inside it. */
    private void drawColumn(final VertexConsumer buffer, final Vec3 cam,
                            final Vector3f camLeft, final Vector3f camUp, final float t) {
        if (t <= crouchEnd) {
            return;
        }
        final double alt = altitude(t);
        if (alt < 0.4) {
            return;
        }
        // The Math.max guard is redundant given the constructor spacing, but it keeps this divide
        // safe on its own. settle is 1 until climbEnd and falls to 0 by goneEnd.
        final float settle = 1.0F - clamp01((t - climbEnd) / (float) Math.max(1, goneEnd - climbEnd));
        final float a = (0.20F + 0.25F * settle) * fade;
        if (a <= 0.02F) {
            return;
        }
        final Vec3 foot = new Vec3(mark.x, fieldY + 0.04, mark.z);
        // The column stops short of the wedge by 12% of altitude, capped at 1.2 blocks, so it does
        // not poke through the body.
        final Vec3 top = wedge(t).subtract(0.0, Math.min(1.2, alt * 0.12), 0.0);
        for (int s = 0; s < COLUMN_SECTIONS; s++) {
            final float k0 = s / (float) COLUMN_SECTIONS;
            final float k1 = (s + 1) / (float) COLUMN_SECTIONS;
            // Higher bands need more settle to stand, so as settle drops the column vanishes from
            // the bottom up. At settle 0.5 the top band (k1 = 1) shows at 0.8 and the bottom band
            // (k1 = 0.25) at 0.35.
            final float standing = clamp01(settle * 1.6F - (1.0F - k1) * 0.6F);
            if (standing <= 0.02F) {
                continue;
            }
            final Vec3 p0 = foot.lerp(top, k0);
            final Vec3 p1 = foot.lerp(top, k1);
            // outer shell and a brighter inner core
            FxGeometry.cylinder(buffer, cam, p0, p1,
                (float) columnRadius(k0), (float) columnRadius(k1), COLUMN_SIDES,
                SKY, PALE, a * standing, a * standing);
            FxGeometry.cylinder(buffer, cam, p0, p1,
                (float) columnRadius(k0) * 0.45F, (float) columnRadius(k1) * 0.5F,
                8, PALE, WHITE, a * standing * 1.15F, a * standing * 1.3F);
        }
        // strands coiling inside the core, tightening as it climbs
        for (int s = 0; s < STRANDS; s++) {
            final Vec3[] pts = new Vec3[COLUMN_POINTS + 1];
            // The π offset puts the two strands on opposite sides of the helix. Both rotate over
            // time.
            final double phase = s * Math.PI + t * 0.07;
            for (int i = 0; i <= COLUMN_POINTS; i++) {
                final float k = i / (float) COLUMN_POINTS;
                final double ang = phase + k * STRAND_TURNS * Math.PI * 2.0;
                // Strand radius uses the height fraction k, so the coil narrows with the column
                // taper.
                final double r = columnRadius(k) * 0.85;
                pts[i] = new Vec3(mark.x + Math.cos(ang) * r,
                    fieldY + 0.05 + (top.y - fieldY) * k,
                    mark.z + Math.sin(ang) * r);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                (float) Math.max(0.1, size() * 0.14), 0.03F, WHITE, SKY,
                0.55F * settle * fade, 0.0F);
        }
    }

    /**
     * The icon: a tailed delta wedge at the column head -- swept wings, a tail
     * vane, vortex curls trailing from the wing tips and a small glint. It
     * shrinks as it climbs away.
     */
    private void drawWedge(final VertexConsumer buffer, final Vec3 cam,
                           final Vector3f camLeft, final Vector3f camUp, final float t) {
        final float a = wedgeAlpha(t);
        if (a <= 0.02F) {
            return;
        }
        final Vec3 at = wedge(t);
        final double alt = Math.max(0.5, altitude(t));
        // the body shrinks with altitude
        final double span = Math.max(0.35, size() * 0.85 * (1.0 / (1.0 + alt * 0.085)));
        final Vec3 fwd = heading;
        // This is heading rotated 90° in the horizontal plane. heading is unit length, so side is
        // too.
        final Vec3 side = new Vec3(-fwd.z, 0.0, fwd.x);
        final double beat = Math.sin(t * 0.55) * 0.35; // wing beat
        // body + swept wings
        final Vec3 nose = at.add(fwd.scale(span * 0.95));
        final Vec3 tail = at.subtract(fwd.scale(span * 1.25));
        FxGeometry.shard(buffer, cam, tail, nose, (float) (span * 0.22), PALE, WHITE, 0.85F * a);
        for (int s = -1; s <= 1; s += 2) {
            final Vec3 root = at.add(side.scale(span * 0.16 * s));
            final Vec3 tip = at.add(side.scale(span * 1.75 * s))
                .subtract(fwd.scale(span * 0.35))
                .add(0.0, span * beat * 0.9, 0.0);
            FxGeometry.shard(buffer, cam, root, tip, (float) (span * 0.30), WHITE, SKY, 0.7F * a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, root, tip,
                (float) (span * 0.10), WHITE, 0.9F * a);
        }
        // trailing tail vane
        FxGeometry.shard(buffer, cam, at.subtract(fwd.scale(span * 0.9)), tail,
            (float) (span * 0.34), SKY, PALE, 0.55F * a);
        // vortex curls trailing back from each wing tip
        for (int w = -1; w <= 1; w += 2) {
            // This must match the wing tip computed above, or the curls will detach from the
            // wings.
            final Vec3 tip = at.add(side.scale(span * 1.75 * w))
                .subtract(fwd.scale(span * 0.35))
                .add(0.0, span * beat * 0.9, 0.0);
            final Vec3[] curl = new Vec3[VORTEX_POINTS];
            for (int i = 0; i < VORTEX_POINTS; i++) {
                // This divides by VORTEX_POINTS − 1, so the constant must be at least 2.
                final double k = i / (double) (VORTEX_POINTS - 1);
                final double roll = k * Math.PI * 1.1 + t * 0.12;
                curl[i] = tip.subtract(fwd.scale(span * 2.2 * k))
                    .add(side.scale(-w * span * 0.28 * (1.0 - Math.cos(roll))))
                    .add(0.0, span * 0.30 * Math.sin(roll) - span * 0.2 * k, 0.0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, curl,
                (float) (span * 0.22), 0.01F, WHITE, SKY, 0.55F * a, 0.0F);
        }
        // a compact glint at the body
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
            GLINT_R, GLINT_R * 0.3F, 4, WHITE, PALE, GLINT_A * a, t * 0.12F);
    }

    @Override
    protected void renderDark(final VertexConsumer fog, final Vec3 cam,
                              final Vector3f camLeft, final Vector3f camUp, final float t) {
        // curtain wall only while the rings hold -- otherwise the imprint
        // stands alone.
        final float r = curtainRadius(t);
        final float hold = curtainHold(t);
        // Both the curtain and the rings key off curtainHold, so they disappear together.
        if (curtain > 0.03F && hold > 0.02F && r > 0.1F) {
            final float a = hold * fade;
            final float h = (float) Math.max(0.6, size() * 0.9);
            final Vec3 base = new Vec3(mark.x, fieldY + 0.02, mark.z);
            for (int i = 0; i < CURTAIN_SEGS; i++) {
                // Segment i spans angles 2πi/30 to 2π(i+1)/30, with a fixed random height per
                // segment from curtainJag.
                final double a0 = (Math.PI * 2.0 / CURTAIN_SEGS) * i;
                final double a1 = (Math.PI * 2.0 / CURTAIN_SEGS) * (i + 1);
                final Vec3 p0 = MoveFxDraw.onFlatRing(base, r, a0);
                final Vec3 p1 = MoveFxDraw.onFlatRing(base, r, a1);
                FxGeometry.wall(fog, cam, p0, p1, h * (float) curtainJag[i],
                    DUST, TAN, 0.45F * a, 0.0F);
            }
        }
        // the ground imprint: a dark body + swept wing marks under the launch point
        final float span = shadowSpan(t);
        if (span > 0.03F) {
            // The imprint darkens from 0.55 to 0.40 over a fixed 20 ticks after climbEnd.
            final float a = (0.55F - 0.15F * clamp01((t - climbEnd) / 20.0F)) * fade;
            wingMark(fog, cam, new Vec3(mark.x, fieldY + 0.03, mark.z), heading, span, a);
        }
    }

    private static void wingMark(final VertexConsumer fog, final Vec3 cam, final Vec3 at,
                                 final Vec3 fwd, final float span, final float alpha) {
        // fwd must be horizontal and unit length, or the diamond and wings skew and scale wrongly.
        final Vec3 side = new Vec3(-fwd.z, 0.0, fwd.x);
        final double len = span * 1.5;
        final Vec3 nose = at.add(fwd.scale(len * 0.55));
        final Vec3 hip = at.subtract(fwd.scale(len * 0.18));
        final Vec3 tail = at.subtract(fwd.scale(len * 0.62));
        final double bw = span * 0.20;
        // body diamond
        FxGeometry.quadFace(fog, cam,
            nose.x, nose.y, nose.z,
            at.x + side.x * bw, at.y, at.z + side.z * bw,
            hip.x, hip.y, hip.z,
            at.x - side.x * bw, at.y, at.z - side.z * bw,
            SHADOW, alpha);
        // swept wing panels
        for (int s = -1; s <= 1; s += 2) {
            final Vec3 root = at.add(fwd.scale(len * 0.10)).add(side.scale(bw * s));
            final Vec3 rear = hip.add(side.scale(bw * s));
            // The wing tips sit a full span out, while the body is only 0.2·span wide.
            final Vec3 tipFront = at.add(side.scale(span * s)).add(fwd.scale(len * 0.02));
            final Vec3 tipBack = at.add(side.scale(span * 0.82 * s)).subtract(fwd.scale(len * 0.42));
            FxGeometry.quadFace(fog, cam,
                root.x, root.y, root.z,
                tipFront.x, tipFront.y, tipFront.z,
                tipBack.x, tipBack.y, tipBack.z,
                rear.x, rear.y, rear.z,
                SHADOW, alpha * 0.92F);
        }
        // wake fan trailing the tail
        final Vec3 fanL = tail.add(side.scale(span * 0.34));
        final Vec3 fanR = tail.subtract(side.scale(span * 0.34));
        FxGeometry.quadFace(fog, cam,
            hip.x + side.x * bw, hip.y, hip.z + side.z * bw,
            fanL.x, fanL.y, fanL.z,
            fanR.x, fanR.y, fanR.z,
            hip.x - side.x * bw, hip.y, hip.z - side.z * bw,
            SHADOW, alpha * 0.85F);
    }
}
