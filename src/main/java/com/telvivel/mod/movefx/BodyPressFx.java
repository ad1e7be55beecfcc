/*
 * Plays a body-press move: a slab rises in front of the user, tips over onto the target, slams
 * down and pins it, then leaves dust, shock rings and a ground scuff. onTick advances integer age
 * through phases bounded by riseEnd and slamTick (rise, hang, slam, press, settle), playing
 * sounds, spawning particles and calling strikeTarget, pressTarget, braceSelf and the other self
 * hooks at fixed ticks. It keeps stand, slam, landed, scuffAt and the slab size in fields that
 * both render passes read with a fractional t, so tilt, slabUp and slabFoot recompute the slab
 * pose every frame instead of storing it. renderCore draws bright outlines, a top wash and
 * widening rings, while renderDark draws the solid slab block, the outgoing dust wall and the
 * fading scuff oval.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class BodyPressFx extends AbstractMoveFx {
    private static final int WHITE = 0xFFFFF6E8;
    private static final int TAN_LIGHT = 0xFFEBD9B8;
    private static final int TAN = 0xFFC2A377;
    private static final int TAN_DEEP = 0xFF8A6F4A;
    private static final int DUST = 0xFF6E5F4C;
    private static final int SCUFF = 0xFF3A3026;

    /**
     * Fraction of the duration at which the rise ends; SLAM_AT is the same for the slam, and the
     * constructor turns both into ticks.
     */
    private static final float RISE_END = 0.20f;
    private static final float SLAM_AT = 0.48f;
    /**
     * Tilts are fractions of a right angle: 0 stands the slab upright and 1 lays it flat along
     * dir; the hang carries it from TILT_STANDING to TILT_DRIVE, which is 0.14 + 0.32.
     */
    private static final float TILT_STANDING = 0.14f;
    private static final float TILT_DRIVE = 0.46f;
    private static final int FALL_LEAD = 5;
    // ticks the drop onto the target takes before the slam
    private static final int FALL_TICKS = 5;
    /**
     * The dust wall grows for this many ticks after the slam, as a loop of DUST_RING_SEGMENTS
     * walls stretched by DUST_OBLONG along the facing.
     */
    private static final int DUST_RING_TICKS = 10;
    private static final int DUST_RING_SEGMENTS = 18;
    private static final double DUST_OBLONG = 0.6;
    /**
     * The ground scuff shows for this many ticks once the press ends, as a fan of SCUFF_SIDES
     * slices.
     */
    private static final int SCUFF_TICKS = 20;
    private static final int SCUFF_SIDES = 20;
    // ticks the slab stays pressed on the target after the slam
    private static final int PRESS_TICKS = 6;

    /**
     * May be null or removed, in which case body() falls back to a box around source.
     */
    private final Entity user;
    /**
     * slamTick is at least riseEnd + 8, so the FALL_TICKS window before the slam starts at least
     * three ticks after the rise ends.
     */
    private final int riseEnd;
    private final int slamTick;

    /**
     * Slab visibility from 0 to 1; it starts at 0, so nothing is drawn before the first tick has
     * set slabWidth and slabHeight.
     */
    private float stand;
    /**
     * One-shot flag so the hang sounds play on the first hang tick only.
     */
    private boolean leaning;
    private boolean landed;
    /**
     * Shockwave strength: 1 on the slam, then times 0.86 per later tick, so it drops under the
     * 0.03 draw cutoff after 24 ticks (0.86^24 ≈ 0.027).
     */
    private float slam;
    /**
     * Ground point captured on the slam; null until then, which both render passes check.
     */
    private Vec3 scuffAt;

    /**
     * Recomputed from the body box each tick and read by the render passes between ticks.
     */
    private double slabWidth;
    private double slabHeight;

    /**
     * A 40-tick move gives riseEnd = round(8.0) = 8 and slamTick = max(16, round(19.2)) = 19; a
     * 20-tick move gives 4 and max(12, 10) = 12, so the floor wins on short moves.
     */
    BodyPressFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        int rise = Math.max(2, Math.round(this.duration * RISE_END));
        int slam = Math.max(rise + 8, Math.round(this.duration * SLAM_AT));
        this.riseEnd = rise;
        this.slamTick = slam;
    }

    private AABB body() {
        // The fallback box is 1 wide and runs from 1 below to 0.5 above source, which the size
        // floors in onTick turn into a 1.4 by 1.8 slab.
        return user != null && !user.isRemoved() ? drawnBox(user) : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    // how far the slab is tipped away from standing, by phase of the move
    private float tilt(float t) {
        // Rise: tilt climbs linearly from 0 to TILT_STANDING as t reaches riseEnd.
        if (t <= riseEnd) {
            float k = Math.max(0f, t / riseEnd);
            return TILT_STANDING * k;
        }
        // over is negative before the FALL_TICKS window that ends at slamTick and reaches 1 at the
        // slam.
        float over = (t - (slamTick - FALL_TICKS)) / (float) FALL_TICKS;
        if (over <= 0f) {
            // Hang: with riseEnd 8 and slamTick 19 the fall starts at 14, so t = 11 gives k = 3 /
            // 6 = 0.5 and a tilt of 0.30; max(1, …) guards a zero span.
            float k = (t - riseEnd) / Math.max(1f, (slamTick - FALL_TICKS) - riseEnd);
            return TILT_STANDING + 0.32f * Math.min(1f, k);
        }
        // Fall: quadratic ease-in from TILT_DRIVE to 1, held flat after the slam; t = 16.5 gives
        // 0.46 + 0.54 × 0.25 ≈ 0.595.
        float k = Math.min(1f, over);
        return TILT_DRIVE + (1.0f - TILT_DRIVE) * k * k;
    }

    // up direction of the slab, which pivots from upright toward the facing direction
    private Vec3 slabUp(float t) {
        // Tilt 1 is a quarter turn, where up becomes dir normalized and the slab lies along the
        // facing.
        double a = tilt(t) * Math.PI / 2.0;
        return new Vec3(0, Math.cos(a), 0).add(dir.scale(Math.sin(a))).normalize();
    }

    // the point the slab's foot line sits at this moment of the move: in front of the
    // user while it stands, then dropping onto the target and settling toward the ground
    private Vec3 slabFoot(AABB box, float t) {
        Vec3 center = box.getCenter();
        // The standing spot is 0.62 box widths ahead of the body centre, just above the body's
        // floor.
        Vec3 standing = center.add(dir.scale(box.getXsize() * 0.62));
        standing = new Vec3(standing.x, box.minY + 0.05, standing.z);
        // Same fall window as tilt, clamped to 0 before the fall and 1 from the slam on.
        float over = Math.min(1.0f, Math.max(0f, (t - (slamTick - FALL_TICKS)) / (float) FALL_TICKS));
        if (over <= 0f) {
            return standing;
        }
        // Shifted back along dir by half the slab height so the slab, laid flat and reaching
        // forward by its height, lands across the target's centre.
        Vec3 onBody = new Vec3(targetCenter.x, targetBox.maxY + 0.15, targetCenter.z)
                .subtract(dir.scale(slabHeight * 0.5));
        // Squaring over makes the drop accelerate, in step with the fall tilt.
        Vec3 arrived = standing.lerp(onBody, over * over);
        // after landing it sinks down toward the ground over the press ticks
        float press = Math.min(1.0f, Math.max(0f, (t - slamTick) / (float) PRESS_TICKS));
        if (press <= 0f) {
            return arrived;
        }
        // Sinks linearly over PRESS_TICKS to 0.3 above ground() under the landing spot and stays
        // there, since press clamps at 1.
        Vec3 pressed = new Vec3(onBody.x, ground().y + 0.3, onBody.z);
        return arrived.lerp(pressed, press);
    }

    // world position of one edge of the slab, given how far along the move we are
    private Vec3 slabLeft(AABB box, float t) {
        // Each edge is the foot offset by half the slab width along aroundAim(0), the same axis
        // scuffOval uses as its side.
        return slabFoot(box, t).subtract(aroundAim(0).scale(slabWidth * 0.5));
    }

    private Vec3 slabRight(AABB box, float t) {
        return slabFoot(box, t).add(aroundAim(0).scale(slabWidth * 0.5));
    }

    /**
     * The phase blocks are separate ifs, so the press block also runs on the slam tick, giving
     * PRESS_TICKS + 1 ticks of pressTarget.
     */
    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 center = box.getCenter();
        // The floors keep small bodies readable: a 0.6 by 1.8 box gives width max(1.4, 0.78) = 1.4
        // and height max(1.8, 2.07) = 2.07.
        slabWidth = Math.max(1.4, box.getXsize() * 1.3);
        slabHeight = Math.max(1.8, box.getYsize() * 1.15);

        // hauling: dust gathers under the slab and it tips up off the ground
        if (age <= riseEnd) {
            // At 0.16 per tick stand fills after seven rise ticks; a shorter rise leaves it lower
            // until the hang sets it to 1.
            stand = Math.min(1.0f, stand + 0.16f);
            gatherSelf(0.4f + 0.5f * stand);
            if (age == 1) {
                sound(center, SoundEvents.PISTON_CONTRACT, 0.8f, 0.5f);
                sound(center, SoundEvents.SAND_BREAK, 0.7f, 0.6f);
            }
            for (int i = 0; i < 2; i++) {
                // Puffs start at random points on the foot line between the slab's two edges.
                Vec3 seam = slabLeft(box, age).lerp(slabRight(box, age), rnd.nextDouble());
                puff(seam.add(jitter(0.16)), new Vec3(0, 0.035, 0).add(jitter(0.015)),
                        16 + rnd.nextInt(8), 0.26f, 0.035f, DUST, 0.3f);
            }
        }

        // the brief hang as it tips onto the body
        if (age > riseEnd && age < slamTick) {
            stand = 1.0f;
            braceSelf(0.6f);
            if (!leaning) {
                leaning = true;
                sound(center, SoundEvents.HONEY_BLOCK_SLIDE, 0.8f, 0.5f);
                sound(center, SoundEvents.ELYTRA_FLYING, 0.5f, 0.6f);
            }
            if (age % 2 == 0) {
                Vec3 seam = slabLeft(box, age).lerp(slabRight(box, age), rnd.nextDouble());
                puff(seam.add(jitter(0.2)), dir.scale(0.05).add(0, 0.03, 0).add(jitter(0.02)),
                        20 + rnd.nextInt(10), 0.32f, 0.045f, DUST, 0.34f);
            }
            // motes drifting off the face of the tipping slab
            for (int i = 1; i < 3; i++) {
                Vec3 seam = slabLeft(box, age).lerp(slabRight(box, age), rnd.nextDouble());
                // A random height up the tilted face, anywhere from the foot to the full slab
                // height along slabUp.
                Vec3 face = seam.add(slabUp(age).scale(rnd.nextDouble() * slabHeight));
                mote(face, jitter(0.02), 8, 0.045f * scale, TAN_LIGHT, WHITE, 0.0f, 0.95f);
            }
        }

        // the slam
        if (age == slamTick) {
            landed = true;
            slam = 1.0f;
            // Captured once, so the later dust, rings and scuff stay at this point even if the
            // body moves.
            scuffAt = ground();
            sound(scuffAt, SoundEvents.ANVIL_LAND, 1.0f, 0.55f);
            sound(scuffAt, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 0.7f);
            sound(scuffAt, SoundEvents.GRAVEL_BREAK, 0.9f, 0.65f);
            sound(scuffAt, SoundEvents.MACE_SMASH_GROUND, 0.8f, 0.9f);

            traumaNear(0.75f, 34.0);
            strikeTarget(1.5f, React.KNOCKDOWN);
            crushSelf();
            recoilSelf(0.5f, 6.0f);

            // Bright motes thrown outward and upward from within half a slab width of the impact.
            for (int i = 0; i < 28; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.3)).normalize();
                Vec3 at = scuffAt.add(out.scale(rnd.nextDouble() * slabWidth * 0.5)).add(0, 0.1, 0);
                mote(at, out.scale(0.24 + rnd.nextDouble() * 0.34).add(0, 0.06 + rnd.nextDouble() * 0.1, 0),
                        16 + rnd.nextInt(12), 0.07f * scale, rnd.nextBoolean() ? WHITE : TAN_LIGHT, TAN, 0.028f, 0.95f);
            }
            // Dust puffs set out to 0.3 plus up to 0.6 slab widths, slower and longer-lived than
            // the motes.
            for (int i = 0; i < 20; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.2)).normalize();
                puff(scuffAt.add(out.scale(0.3 + rnd.nextDouble() * slabWidth * 0.6)).add(0, 0.08, 0),
                        out.scale(0.1 + rnd.nextDouble() * 0.09).add(0, 0.035, 0),
                        28 + rnd.nextInt(16), 0.5f, 0.07f, DUST, 0.46f);
            }
        }

        // the slab holds on the target while the weight is on it, keeping it pinned down
        if (landed && age <= slamTick + PRESS_TICKS) {
            pressTarget(0.85f);
            braceSelf(1.0f);
        }

        // dust creeping off the sides of the pressed slab
        if (landed && age > slamTick + PRESS_TICKS && age % 3 == 0) {
            Vec3 edge = scuffAt.add(jitter(slabWidth * 0.5)).add(0, 0.1, 0);
            puff(edge, jitter(0.02).add(0, 0.015, 0), 26 + rnd.nextInt(10), 0.3f, 0.02f, DUST, 0.2f);
        }
        // A single settling sound four ticks after the press ends.
        if (landed && age == slamTick + PRESS_TICKS + 4) {
            sound(scuffAt, SoundEvents.SAND_FALL, 0.7f, 0.7f);
        }

        if (age > slamTick) {
            slam *= 0.86f;
        }
        // Decaying only after the press keeps the slab fully drawn while it pins the target; it
        // falls under 0.03 about 28 ticks later (0.88^28 ≈ 0.028).
        if (landed && age > slamTick + PRESS_TICKS) {
            stand *= 0.88f;
        }
    }

    // a box of the given thickness spanning a to b and rising h along up, shaded from
    // the low colour at its base to the high colour at its top
    private static void slabBlock(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, Vec3 up, double h, double thick,
                                  int low, int high, float alphaLow, float alphaHigh) {
        // side is perpendicular to the foot line and to up and holds the half-thickness; if a
        // equals b or the line runs along up, the cross product vanishes and world up is used
        // instead.
        Vec3 overAtoB = b.subtract(a);
        Vec3 side = overAtoB.cross(up);
        if (side.lengthSqr() < 1.0E-9) {
            side = new Vec3(0, 1, 0).scale(thick * 0.5);
        } else {
            side = side.normalize().scale(thick * 0.5);
        }
        Vec3 rise = up.scale(h);
        Vec3 a0 = a.subtract(side);
        Vec3 a1 = a.add(side);
        Vec3 b0 = b.subtract(side);
        Vec3 b1 = b.add(side);
        Vec3 ta0 = a0.add(rise);
        Vec3 ta1 = a1.add(rise);
        Vec3 tb0 = b0.add(rise);
        Vec3 tb1 = b1.add(rise);
        // Two long faces, top, bottom, then the two end caps; side faces shade from low at the
        // base to high at the top, while top and bottom each take one colour.
        face(buffer, cam, a0, b0, tb0, ta0, low, high, alphaLow, alphaHigh);
        face(buffer, cam, a1, b1, tb1, ta1, low, high, alphaLow, alphaHigh);
        face(buffer, cam, ta0, tb0, tb1, ta1, high, high, alphaHigh, alphaHigh);
        face(buffer, cam, a0, b0, b1, a1, low, low, alphaLow, alphaLow);
        face(buffer, cam, a0, a1, ta1, ta0, low, high, alphaLow, alphaHigh);
        face(buffer, cam, b0, b1, tb1, tb0, low, high, alphaLow, alphaHigh);
    }

    /**
     * c0 and c1 take the first colour and alpha, c2 and c3 the second, so listing base corners
     * first shades a face from bottom to top.
     */
    private static void face(VertexConsumer buffer, Vec3 cam, Vec3 c0, Vec3 c1, Vec3 c2, Vec3 c3,
                             int c01, int c23, float a01, float a23) {
        FxGeometry.quadShaded(buffer, cam,
                c0.x, c0.y, c0.z, c01, a01, c1.x, c1.y, c1.z, c01, a01,
                c2.x, c2.y, c2.z, c23, a23, c3.x, c3.y, c3.z, c23, a23);
    }

    // a filled oval mark on the ground, stretched along the facing direction and fading to its rim
    private void scuffOval(VertexConsumer fog, Vec3 cam, Vec3 at, double along, double across, float alpha) {
        Vec3 fwd = dir;
        Vec3 side = aroundAim(0);
        // prev starts at angle 0 and the loop ends at 2π, closing the fan; each quad repeats the
        // centre as its first and last corner, so it draws as a triangle from full alpha at the
        // centre to 15% at the rim.
        Vec3 prev = at.add(fwd.scale(along));
        for (int i = 1; i <= SCUFF_SIDES; i++) {
            double a = Math.PI * 2 * i / SCUFF_SIDES;
            Vec3 next = at.add(fwd.scale(Math.cos(a) * along)).add(side.scale(Math.sin(a) * across));
            FxGeometry.quadShaded(fog, cam, at.x, at.y, at.z, SCUFF, alpha, prev.x, prev.y, prev.z,
                    SCUFF, alpha * 0.15f, next.x, next.y, next.z, SCUFF, alpha * 0.15f,
                    at.x, at.y, at.z, SCUFF, alpha);
            prev = next;
        }
    }

    /**
     * Reads the tick state with a fractional t, so slab position and tilt move smoothly between
     * ticks.
     */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB box = body();

        // the raised slab, with bright lines along its top, sides and base
        if (stand > 0.03f) {
            Vec3 l = slabLeft(box, t);
            Vec3 r = slabRight(box, t);
            Vec3 rise = slabUp(t).scale(slabHeight);
            Vec3 lTop = l.add(rise);
            Vec3 rTop = r.add(rise);
            float a0 = 0.75f * stand * fade;
            FxGeometry.segment(buffer, cam, camLeft, camUp, lTop, rTop, 0.09f * scale, WHITE, a0);
            FxGeometry.segment(buffer, cam, camLeft, camUp, l, lTop, 0.09f * scale, WHITE, a0);
            FxGeometry.segment(buffer, cam, camLeft, camUp, r, rTop, 0.09f * scale, WHITE, a0);
            FxGeometry.segment(buffer, cam, camLeft, camUp, l, r, 0.07f * scale, TAN, a0 * 0.6f);
            // a fading wash near the top of the face
            Vec3 midL = l.lerp(lTop, 0.82);
            Vec3 midR = r.lerp(rTop, 0.82);
            // Alpha is 0 at 82% of the slab's height and rises to 0.45 × stand × fade at the top
            // edge.
            FxGeometry.quadShaded(buffer, cam,
                    midL.x, midL.y, midL.z, TAN_LIGHT, 0f, midR.x, midR.y, midR.z, TAN_LIGHT, 0f,
                    rTop.x, rTop.y, rTop.z, WHITE, 0.45f * stand * fade,
                    lTop.x, lTop.y, lTop.z, WHITE, 0.45f * stand * fade);
        }

        // the shockwave the slab leaves behind where it lands
        if (slam > 0.03f && scuffAt != null) {
            Vec3 g = new Vec3(scuffAt.x, scuffAt.y + 0.05, scuffAt.z);
            for (int i = 0; i < 2; i++) {
                // Each ring starts at a fixed share of the slab width and widens as slam decays;
                // with width 1.4 the inner ring grows from 0.56 to about 2.73 by the time slam
                // reaches 0.03.
                float reach = (float) (slabWidth * (0.4 + i * 0.35) + (1.0f - slam) * slabWidth * (1.6 + i * 0.5));
                FxGeometry.ring(buffer, cam, g.x, g.y + 0.03, g.z, reach, 0.3f * scale,
                        i == 0 ? WHITE : TAN_LIGHT, (0.55f - i * 0.12f) * slam * fade, 28);
            }
            // A camera-facing ring 0.4 above the ground point, widening by up to 2.6 as slam
            // fades.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, g.add(0, 0.4, 0),
                    (float) (slabWidth * 0.4 + (1.0f - slam) * 2.6), 0.22f * scale, WHITE, 0.4f * slam * fade, 26);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB box = body();

        // the slab itself, drawn as a solid block
        if (stand > 0.03f) {
            // The base is more opaque than the top (0.55 against 0.35) and shades from deep to
            // light tan.
            slabBlock(fog, cam, slabLeft(box, t), slabRight(box, t), slabUp(t), slabHeight, 0.22 * scale,
                    TAN_DEEP, TAN_LIGHT, 0.55f * stand * fade, 0.35f * stand * fade);
        }

        // the dust wall that runs out from the impact, and the oval scuff left on the ground
        if (landed && scuffAt != null) {
            // k runs from 0 to 1 over DUST_RING_TICKS after the slam, and the wall is drawn only
            // strictly between.
            float k = (t - slamTick) / (float) DUST_RING_TICKS;
            if (k > 0f && k < 1f) {
                // With width 1.4, height 2.07 and k = 0.5: reach = 0.77 + 2.8 = 3.57, half = 2.07
                // × 0.32 × 0.675 ≈ 0.45 and edge = 0.3 × fade.
                float reach = (float) (slabWidth * 0.55 + k * slabWidth * 4.0);
                // The wall height ramps up over the first 30% of k, then shrinks to 35% of full by
                // the end.
                float half = (float) (slabHeight * 0.32 * (k < 0.3f ? k / 0.3f : 1f) * (1f - k * 0.65f));
                float edge = 0.6f * (1f - k) * fade;
                Vec3 g = new Vec3(scuffAt.x, scuffAt.y + 0.02, scuffAt.z);
                double face = Math.atan2(dir.z, dir.x);
                // The start radius reach × 1.6 equals the loop's value at a = 0, so the last
                // segment, at a = 2π, closes the ring.
                Vec3 prev = MoveFxDraw.onFlatRing(g, reach * 1.6f, face);
                for (int i = 1; i <= DUST_RING_SEGMENTS; i++) {
                    double a = Math.PI * 2 * i / DUST_RING_SEGMENTS;
                    // |cos a| stretches the ring to 1.6 × reach ahead and behind along the facing
                    // and leaves it at reach sideways.
                    float r = (float) (reach * (1.0 + DUST_OBLONG * Math.abs(Math.cos(a))));
                    Vec3 next = MoveFxDraw.onFlatRing(g, r, face + a);
                    FxGeometry.wall(fog, cam, prev, next, half, DUST, TAN_DEEP, edge, edge * 0.15f);
                    prev = next;
                }
            }
            // The scuff appears once the press ends and fades linearly over SCUFF_TICKS; a 1.4 by
            // 2.07 slab gives about 0.93 along dir and 0.59 across.
            float s = (t - slamTick - PRESS_TICKS) / (float) SCUFF_TICKS;
            if (s > 0f && s < 1f) {
                scuffOval(fog, cam, new Vec3(scuffAt.x, scuffAt.y + 0.03, scuffAt.z),
                        slabHeight * 0.45, slabWidth * 0.42, 0.55f * (1f - s) * fade);
            }
        }
    }
}
