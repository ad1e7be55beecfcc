package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Ceaseless Edge — a greatsword hones, lays a clean cut, then the blade cracks and its tip
 * splinters, scattering to the floor where the pieces stand planted.
 *
 * 1. <b>Honing (0–12)</b>: the blade rises in a whetting stroke, bone and glint motes along it.
 * 2. <b>The cut (12–26)</b>: it sweeps from high to low; at the hit a tapered ribbon of cut light
 *    marks the stroke and fades.
 * 3. <b>Shatter + regrowth (26 →)</b>: splinters of the blade's tip fly out and plant in the floor,
 *    their glints turning in the light, while the blade knits itself back over the final beats.
 */
final class CeaselessEdgeFx extends AbstractMoveFx {

    // Dark steel planes, bright bone edges.
    private static final int SHELL = 0xFF2A2230;
    private static final int SHELL_DEEP = 0xFF110D16;
    private static final int BONE = 0xFFF2E9D6;
    private static final int BONE_DIM = 0xFF9B9482;
    // Pale cut light.
    private static final int GLINT = 0xFFD6E4EE;
    // Dark wound haze and landing grit.
    private static final int WOUND = 0xFF1B1018;
    private static final int GRIT = 0xFF544A3E;

    // Timeline (nominal 52 ticks, stretches with the duration).
    private static final int NOMINAL_TICKS = 52;
    private static final int DRAW_END = 12;
    private static final int CUT_START = 12;
    private static final int CUT_HIT = 19;
    private static final int CUT_END = 26;
    private static final int SHATTER_TICK = 26;
    private static final int SHATTER_END = 36;
    private static final int REGROW_END = 50;

    private static final int SPLINTERS = 14;
    private static final int SPLINTER_FLIGHT = 6;   // base ticks in the air before planting
    private static final double SPLINTER_GRAVITY = 0.045;

    private static final float BREAK_SHARE = 0.36F; // fraction torn off at the break

    // Blade silhouette.
    private static final int BLADE_SEGS = 8;
    private static final int TEETH = 4;
    private static final float BLADE_CURVE = 0.26F;

    // The cut line afterglow.
    private static final float CUT_LINE_LIFE = 12F;
    private static final int CUT_POINTS = 7;

    // Swing angles (radians about the side axis).
    private static final float SWING_HIGH = 1.25F;
    private static final float SWING_LOW = -0.30F;
    private static final float SWING_STOW = -0.35F;
    private static final float SWING_REST = 0.075F;  // ~4 degrees

    private static final double FLOOR_CLEAR = 0.1;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A torn-off piece: flies out and lands; planted pieces stay where they land. */
    private static final class Splinter {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 lean;        // planted pieces stand along this
        double yaw;       // spin in flight
        double spin;
        float len;
        float wide;
        float k;          // blade position the piece was torn from (mirrors spinePoint)
        long seed;
        int born;
        int landAt;
        boolean planted;
    }

    private final Entity user;
    private final List<Splinter> splinters = new ArrayList<>();

    private final int drawEnd;
    private final int cutStart;
    private final int cutHit;
    private final int cutEnd;
    private final int shatterTick;
    private final int shatterEnd;
    private final int regrowEnd;
    private final double floorY;

    private Vec3[] cutLine; // the cut's point trail, baked at the impact
    private float cutBorn = -1F;
    private float broken;   // fraction of the blade torn away and regrowing
    private float honed;

    private boolean shattered;
    private int planted;
    private Vec3 scatterAt;  // centre of the splinter landing basin
    private float scatterR;

    CeaselessEdgeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // The floor is taken once, from the target's box at spawn. Splinters and the blade clamp
        // against this height even if the target moves later.
        this.floorY = targetBox.minY;

        // Each beat is clamped against the one before it, so phases stay in order with minimum
        // gaps even when a short duration would collapse them. The draw gets at least 4 ticks, and
        // the hit and cut end each sit at least 3 ticks after the previous beat.
        drawEnd = Math.max(4, beat(DRAW_END));
        cutStart = Math.max(drawEnd, beat(CUT_START));
        cutHit = Math.max(cutStart + 3, beat(CUT_HIT));
        cutEnd = Math.max(cutHit + 3, beat(CUT_END));
        shatterTick = Math.max(cutEnd, beat(SHATTER_TICK));
        // Shatter and regrowth each keep at least 6 ticks, so the splinters can land and the blade
        // can knit back before the end.
        shatterEnd = Math.max(shatterTick + 6, beat(SHATTER_END));
        regrowEnd = Math.max(shatterEnd + 6, beat(REGROW_END));
    }

    private int beat(int nominal) {
        // Scales a nominal tick onto the actual duration, never below 1: with duration 26, CUT_HIT
        // 19 becomes round(19 * 26 / 52) = round(9.5) = 10.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    // ---- SHAPE -----------------------------------------------------------------------------------

    /** The bearer's hull, or a box around the spawn spot when gone. */
    private AABB body() {
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
                : drawnBox(user);
    }

    /** Blade length — roughly the bearer's height, so it reads as a full greatsword. */
    private float bladeLength() {
        return (float) Math.max(1.5, body().getYsize() * 1.15);
    }

    private float bladeWidth() {
        return bladeLength() * 0.17F;
    }

    /**
     * Swing angle for a frame time: ease up to overhead-forward, fall through the cut, then settle
     * back to rest. Each piece is eased so it never snaps.
     */
    private float swing(float t) {
        if (t <= drawEnd) {
            float k = clamp01(t / drawEnd);
            return SWING_STOW + (SWING_HIGH - SWING_STOW) * ease(k);
        }
        if (t <= cutEnd) {
            float k = clamp01((t - cutStart) / Math.max(1, cutEnd - cutStart));
            // The cut uses an unclamped smoothstep from the high point down to the low point. It
            // starts at cutStart, and cutStart may lag drawEnd by nothing, so the draw ends
            // exactly at SWING_HIGH where the cut picks up.
            return SWING_HIGH + (SWING_LOW - SWING_HIGH) * (k * k * (3F - 2F * k)); // smoothstep
        }
        // The settle spans from cutEnd to regrowEnd. Past regrowEnd, k clamps to 1 and the blade
        // holds SWING_REST.
        float k = clamp01((t - cutEnd) / Math.max(1, regrowEnd - cutEnd));
        return SWING_LOW + (SWING_REST - SWING_LOW) * ease(k);
    }

    /** The hilt's home beside the bearer's body, in the main hand. */
    private Vec3 hilt() {
        AABB box = body();
        Vec3 side = aroundAim(0);
        return mainHand(box.getCenter().add(side.scale(box.getXsize() * 0.42))
                .add(0, box.getYsize() * 0.22, 0));
    }

    /**
     * The blade's drawn length at the given swing angle: when the tip would sink past the floor the
     * blade is shortened instead of dipping through it.
     */
    private float drawLength(float a) {
        float len = bladeLength();
        // Vertical drop of the tip per unit of blade length: the sine term from the swing angle
        // plus the curve's cross-edge offset, which points along UP scaled by cos(a). A value at
        // or above zero means the tip is not descending.
        double drop = Math.sin(a) + BLADE_CURVE * Math.cos(a); // tip descent per unit length below hilt height
        if (drop >= -1e-4) return len;
        double clear = hilt().y - floorY - FLOOR_CLEAR;
        // The length is cut so the tip stops FLOOR_CLEAR above the floor. It never exceeds the
        // full blade and never goes under 0.25, so a hilt already near the floor still draws a
        // stub. Example: with clear 0.8 and drop -0.5 the blade is drawn 1.6 long.
        return (float) Math.max(0.25, Math.min(len, clear / -drop));
    }

    /**
     * The swing's orthonormal frame {along, crossEdge, flat} — along/cross lie in the plane spanned
     * by UP and side, and flat is their cross product, perpendicular by construction.
     */
    private Vec3[] frame(float a) {
        Vec3 side = aroundAim(0);
        Vec3 along = side.scale(Math.cos(a)).add(UP.scale(Math.sin(a))).normalize();
        Vec3 cross = UP.scale(Math.cos(a)).subtract(side.scale(Math.sin(a))).normalize();
        Vec3 flat = along.cross(cross);
        // When along and cross degenerate, the aim direction stands in as the flat axis, so the
        // frame never holds a zero vector.
        flat = flat.lengthSqr() < 1e-6 ? dir : flat.normalize();
        return new Vec3[]{along, cross, flat};
    }

    // ---- ENGINE ----------------------------------------------------------------------------------

    @Override
    protected void onTick() {
        if (age == 1) {
            sound(source, SoundEvents.AXE_SCRAPE, 0.9F, 0.6F);
            sound(source, SoundEvents.ARMOR_EQUIP_TURTLE.value(), 0.8F, 0.7F);
            sound(source, SoundEvents.GRINDSTONE_USE, 0.5F, 1.4F);
        }

        // Honing draw: bone and glint motes along the blade, with whetting scrapes.
        if (age <= drawEnd) {
            // Honing reaches 1 after drawEnd ticks. Both render layers multiply by it, so the
            // blade fades in across the draw.
            honed = Math.min(1F, honed + 1F / drawEnd);
            gatherSelf(0.5F);
            if (age % 4 == 0) {
                Vec3[] f = frame(swing(age));
                Vec3 at = hilt().add(f[0].scale(bladeLength() * (0.3 + rnd.nextDouble() * 0.6)));
                mote(at, f[1].scale(-0.05).add(jitter(0.03)), 10, 0.05F * scale, BONE, GLINT, 0F, 0.93F);
                sound(source, SoundEvents.AXE_SCRAPE, 0.28F, 1.1F + rnd.nextFloat() * 0.4F);
            }
        }

        if (age == cutStart) {
            thrustSelf(0F);
            sound(source, SoundEvents.PLAYER_ATTACK_SWEEP, 1F, 0.75F);
        }

        // Motes trail off the blade tip through the cut.
        if (age > cutStart && age <= cutEnd && age % 2 == 0) {
            Vec3[] f = frame(swing(age));
            Vec3 tip = hilt().add(f[0].scale(bladeLength())).add(f[1].scale(bladeLength() * BLADE_CURVE));
            mote(tip, f[0].scale(-0.06).add(jitter(0.04)), 8, 0.06F * scale, BONE, GLINT, 0.004F, 0.92F);
        }

        if (age == cutHit) {
            recordCut();
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1F, 0.85F);
            sound(impactPoint, SoundEvents.SHIELD_BLOCK, 0.9F, 0.6F);
            sound(impactPoint, SoundEvents.BAMBOO_WOOD_BREAK, 0.7F, 0.65F);
            traumaNear(0.65F, 28);
            strikeTarget(1.3F, React.SPIN);
            // Cut-light motes — bone and glint, bursting out through the target's body.
            for (int i = 0; i < 22; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(onTargetBody(), out.scale(0.16 + rnd.nextDouble() * 0.24).add(0, 0.08, 0),
                        14 + rnd.nextInt(10), 0.07F * scale, BONE, GLINT, 0.02F, 0.94F);
            }
            // A few slow, dark wound puffs where it cut.
            for (int i = 0; i < 6; i++) {
                puff(impactPoint.add(jitter(0.5)), new Vec3(0, 0.05, 0).add(jitter(0.03)),
                        22 + rnd.nextInt(10), 0.32F, 0.045F, WOUND, 0.3F);
            }
        }

        // The blade loses BREAK_SHARE of its length and the pieces go flying.
        if (age == shatterTick && !shattered) {
            shattered = true;
            broken = BREAK_SHARE;
            throwSplinters();
            sound(impactPoint, SoundEvents.SHIELD_BREAK, 1F, 0.75F);
            sound(impactPoint, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.85F, 0.6F);
            sound(impactPoint, SoundEvents.GLASS_BREAK, 0.6F, 0.55F);
            traumaNear(0.22F, 22);
        }

        // The regrowth: the blade knits back over the final beats.
        if (age > shatterEnd && broken > 0F) {
            // The blade regrows linearly, BREAK_SHARE spread over the regrow window. Example: 0.36
            // over 14 ticks is about 0.0257 per tick. The result is floored at zero.
            broken = Math.max(0F, broken - BREAK_SHARE / Math.max(1, regrowEnd - shatterEnd));
            if (age % 5 == 0) {
                sound(source, SoundEvents.BONE_MEAL_USE, 0.34F, 0.8F);
                sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.24F, 1.6F);
            }
        }

        // Splinters step every tick, including planted ones, so prev stays equal to pos and
        // interpolation does not smear a planted piece.
        for (Splinter s : splinters) step(s);
    }

    /** Bakes the cut line across the target at the moment of impact. */
    private void recordCut() {
        Vec3[] f = frame(swing(cutHit));
        Vec3 h = hilt();
        Vec3 mid = impactPoint;
        Vec3 along = f[0];
        // The cut line crosses the body perpendicular to the aim direction.
        Vec3 across = along.subtract(dir.scale(along.dot(dir)));
        // If the blade runs along the aim, the blade direction stands in for the cut's crossing
        // axis.
        across = across.lengthSqr() < 1e-6 ? f[0] : across.normalize();
        double span = Math.max(1.0, targetBox.getYsize() * 0.85);
        Vec3 bow = f[1].scale(span * 0.22); // the line bows with the blade's own curve
        cutLine = new Vec3[CUT_POINTS];
        for (int i = 0; i < CUT_POINTS; i++) {
            float k = i / (float) (CUT_POINTS - 1);
            double u = (k - 0.5) * 2.0;
            // u runs from -1 to 1 across the points. The bow term 1 - u² is largest at the middle
            // point and zero at both ends, so the line arcs with the blade's curve.
            cutLine[i] = mid.add(across.scale(u * span * 0.6)).add(bow.scale(1.0 - u * u));
        }
        // cutBorn marks the frame time where the cut line's fade starts. Until this is set, the -1
        // default together with a null cutLine keeps the line hidden.
        cutBorn = age;
        // The first point is pulled slightly toward the hilt.
        cutLine[0] = cutLine[0].lerp(h, 0.18);
    }

    /** The blade's tip share breaks off and scatters into a basin past the target. */
    private void throwSplinters() {
        float a = swing(shatterTick);
        Vec3[] f = frame(a);
        Vec3 h = hilt();
        Vec3 side = aroundAim(0);
        float blade = drawLength(a);
        float w = bladeWidth();

        // Scatter basin on the floor just past the target, along the aim.
        scatterAt = new Vec3(targetCenter.x, floorY, targetCenter.z).add(
                dir.x * (targetBox.getXsize() * 0.6 + 2.2), 0, dir.z * (targetBox.getXsize() * 0.6 + 2.2));
        scatterR = (float) Math.max(1.6, targetBox.getXsize() * 1.5);
        Vec3 across = new Vec3(-dir.z, 0, dir.x);
        across = across.lengthSqr() < 1e-6 ? side : across.normalize();

        for (int i = 0; i < SPLINTERS; i++) {
            Splinter s = new Splinter();
            // k falls in (1 - BREAK_SHARE, 1], the same tip span that the break removes from the
            // rendered blade.
            s.k = 1F - BREAK_SHARE * rnd.nextFloat(); // torn off somewhere in the broken tip share
            s.pos = spinePoint(h, f, blade, s.k);
            s.prev = s.pos;
            // Landing spots: a line across the basin, jittered along the blow.
            double u = (i / (double) (SPLINTERS - 1) - 0.5) * 2.0;
            Vec3 land = scatterAt.add(across.scale(u * scatterR))
                    .add(dir.scale((rnd.nextDouble() - 0.5) * 1.2));
            s.born = age;
            s.landAt = age + SPLINTER_FLIGHT + rnd.nextInt(3);
            int flight = s.landAt - s.born;
            // Velocity aimed at the land point, with lift to offset gravity over the flight.
            s.vel = land.subtract(s.pos).scale(1.0 / flight)
                    .add(0, SPLINTER_GRAVITY * (flight + 1) * 0.5, 0);
            s.len = bladeLength() * (0.28F + 0.10F * rnd.nextFloat());
            s.wide = w * (0.45F + 1.15F * s.k - 0.9F * s.k * s.k) * 0.6F; // narrow with the blade
            s.yaw = rnd.nextDouble() * Math.PI * 2;
            s.spin = (rnd.nextDouble() - 0.5) * 0.6;
            s.seed = rnd.nextLong();
            // Planted pose: standing with a slant — never laid flat.
            Vec3 flat = new Vec3(land.x - s.pos.x, 0, land.z - s.pos.z);
            flat = flat.lengthSqr() < 1e-6 ? side : flat.normalize();
            // The planted lean tilts upward, leaning back against the throw direction, with a
            // horizontal weight of 0.38 against 1 vertical, so a piece never lies flat.
            s.lean = UP.scale(1.0).subtract(flat.scale(0.38)).normalize();
            splinters.add(s);
        }
    }

    private void step(Splinter s) {
        s.prev = s.pos;
        if (s.planted) {
            return; // planted pieces stay put
        }
        s.yaw += s.spin;
        s.vel = s.vel.add(0, -SPLINTER_GRAVITY, 0);
        s.pos = s.pos.add(s.vel);
        // A piece plants on its scheduled tick or on touching the floor, whichever comes first.
        // Its height snaps to floorY, but x and z stay wherever the flight left them.
        if (age >= s.landAt || s.pos.y <= floorY + 0.02) {
            s.pos = new Vec3(s.pos.x, floorY, s.pos.z);
            s.planted = true;
            planted++;
            // The planted counter also gates the basin ring in renderCore, which only opens once
            // it is above zero.
            if (planted <= 5) { // only the first few landings make noise
                sound(s.pos, SoundEvents.BAMBOO_WOOD_HIT, 0.55F, 0.7F + rnd.nextFloat() * 0.5F);
                sound(s.pos, SoundEvents.WOOD_PLACE, 0.4F, 0.6F);
            }
            // Landing scuff: grit drawn up just around the piece.
            for (int i = 0; i < 3; i++) {
                puff(s.pos.add(jitter(0.12)).add(0, 0.05, 0), new Vec3(0, 0.02, 0).add(jitter(0.02)),
                        16 + rnd.nextInt(8), 0.15F, 0.025F, GRIT, 0.26F);
            }
        }
    }

    // ---- RENDER ----------------------------------------------------------------------------------

    /**
     * The light layer: the bright edge of the surviving blade, a pulsing stub where it broke, the
     * fading cut line, the glints of planted splinters, the scatter basin rim and the flying pieces.
     */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // pt is the partial-tick fraction, clamped to 0..1 for interpolating flying pieces between
        // prev and pos.
        double pt = Math.max(0, Math.min(1, t - age));
        float a = swing(t);
        Vec3[] f = frame(a);
        Vec3 h = hilt();
        float len = drawLength(a);
        float w = bladeWidth();
        float live = 1F - broken;

        // The bright edge along the surviving part of the blade.
        Vec3 prevEdge = null;
        for (int i = 0; i <= BLADE_SEGS; i++) {
            float k = i / (float) BLADE_SEGS;
            // The edge stops at the first sample past the surviving fraction, so prevEdge ends up
            // at the last point still attached, which is where the broken-end glint is drawn.
            if (k > live) break;
            Vec3 e = edgePoint(h, f, len, w, k);
            if (prevEdge != null) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, prevEdge, e, w * 0.22F, BONE, 0.85F * honed * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prevEdge, e, w * 0.07F, GLINT, 1F * honed * fade);
            }
            prevEdge = e;
        }

        // A pulsing glint on the broken end while the blade regrows.
        if (broken > 0.01F && prevEdge != null) {
            float pulse = 0.5F + 0.5F * (float) Math.sin(t * 0.6);
            FxGeometry.shard(buffer, cam, prevEdge, prevEdge.add(f[0].scale(len * 0.08 * pulse)), w * 0.35F,
                    GLINT, BONE, 0.55F * pulse * fade);
        }

        // The cut line fades over its life.
        if (cutLine != null) {
            float cl = (t - cutBorn) / CUT_LINE_LIFE;
            if (cl >= 0F && cl < 1F) {
                // The cut line's brightness fades quadratically, while its shadow in renderDark
                // fades linearly, so the dark trace outlasts the light.
                float ae = (1F - cl) * (1F - cl) * fade;
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, cutLine, w * 0.5F, w * 0.12F, BONE, GLINT,
                        0.85F * ae, 0.25F * ae);
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, cutLine, w * 0.16F, w * 0.04F, GLINT, BONE,
                        1F * ae, 0.3F * ae);
            }
        }

        // Planted splinters: a glint turning back and forth along each piece.
        for (Splinter s : splinters) {
            if (!s.planted) continue;
            Vec3[] pf = pieceFrame(s.lean);
            Vec3 e0 = sliverEdge(s.pos, pf, s.len, s.wide, 0.08F);
            Vec3 e1 = sliverEdge(s.pos, pf, s.len, s.wide, 1F);
            // seed % 19 gives each piece its own phase. It can be negative, which only shifts the
            // phase.
            float glint = 0.3F + 0.2F * (float) Math.sin(t * 0.12 + (s.seed % 19));
            FxGeometry.segment(buffer, cam, camLeft, camUp, e0, e1, s.wide * 0.35F, BONE, glint * fade);
        }
        // The scatter basin: a faint broken ring that opens once pieces land.
        if (scatterAt != null && planted > 0) {
            float open = clamp01((t - shatterTick) / 10F);
            for (int i = 0; i < 4; i++) {
                double start = i * (Math.PI / 2) + 0.22;
                FxGeometry.ringArc(buffer, cam, scatterAt.x, scatterAt.y + 0.04, scatterAt.z,
                        scatterR * (0.6F + 0.45F * open), 0.16F, start, start + 1.1, GLINT, 0.22F * open * fade, 8);
            }
        }
        // Flying splinters tumble through the air.
        for (Splinter s : splinters) {
            if (s.planted) continue;
            Vec3 at = s.prev.lerp(s.pos, pt);
            Vec3 axis = tumbleAxis(s.yaw + s.spin * pt);
            FxGeometry.shard(buffer, cam, at, at.add(axis.scale(s.len * 0.6)), s.wide * 0.4F, BONE_DIM, GLINT, 0.45F * fade);
        }
    }

    /**
     * The dark layer: the blade body as thick shaded quads, its teeth, the hilt, the shadow of the
     * cut line and every splinter as a solid sliver.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double pt = Math.max(0, Math.min(1, t - age));
        float a = swing(t);
        Vec3[] f = frame(a);
        Vec3 h = hilt();
        float len = drawLength(a);
        float w = bladeWidth();
        float thick = w * 0.30F;
        float live = 1F - broken;
        float show = honed * fade;

        // Blade body: two broad faces, the spine face and the edge face per segment.
        for (int i = 0; i < BLADE_SEGS; i++) {
            float k0 = i / (float) BLADE_SEGS;
            float k1 = (i + 1) / (float) BLADE_SEGS;
            // Body segments are drawn whole and only while fully inside the live fraction, so the
            // dark body can end up to one segment short of the bright edge.
            if (k1 > live) break;
            Vec3 s0 = spinePoint(h, f, len, k0);
            Vec3 s1 = spinePoint(h, f, len, k1);
            Vec3 e0 = edgePoint(h, f, len, w, k0);
            Vec3 e1 = edgePoint(h, f, len, w, k1);
            Vec3 off = f[2].scale(thick * 0.5);
            int c0 = FxGeometry.lerpColor(SHELL, SHELL_DEEP, k0);
            int c1 = FxGeometry.lerpColor(SHELL, SHELL_DEEP, k1);
            face(fog, cam, s0.add(off), s1.add(off), e1.add(off), e0.add(off), c0, c1, 0.95F * show);
            face(fog, cam, s0.subtract(off), s1.subtract(off), e1.subtract(off), e0.subtract(off), c0, c1, 0.95F * show);
            face(fog, cam, s0.add(off), s1.add(off), s1.subtract(off), s0.subtract(off), SHELL_DEEP, SHELL_DEEP,
                    0.95F * show);
            face(fog, cam, e0.add(off), e1.add(off), e1.subtract(off), e0.subtract(off), c0, c1, 0.9F * show);
        }

        // Teeth jutting off the edge.
        for (int i = 0; i < TEETH; i++) {
            // The teeth sit at k = 0.34, 0.495, 0.65 and 0.805. The break skips the later ones
            // once the live fraction drops below them.
            float k = 0.34F + i * 0.155F;
            if (k > live) break;
            Vec3 e = edgePoint(h, f, len, w, k);
            Vec3 out = e.subtract(spinePoint(h, f, len, k));
            out = out.lengthSqr() < 1e-6 ? f[1].scale(-1) : out.normalize();
            FxGeometry.shard(fog, cam, e, e.add(out.scale(w * 0.3)).add(f[0].scale(w * 0.18)), w * 0.16F,
                    SHELL, SHELL_DEEP, 0.95F * show);
        }

        // Hilt.
        FxGeometry.cylinder(fog, cam, h.subtract(f[0].scale(len * 0.16)), h.add(f[0].scale(len * 0.06)), w * 0.22F,
                w * 0.30F, 6, SHELL_DEEP, SHELL, 0.95F * show, 0.95F * show);

        // The cut line's shadow.
        if (cutLine != null) {
            float cl = (t - cutBorn) / CUT_LINE_LIFE;
            if (cl >= 0F && cl < 1F) {
                FxGeometry.ribbon(fog, cam, camLeft, camUp, cutLine, w * 1.1F, w * 0.3F, WOUND, SHELL_DEEP,
                        0.7F * (1F - cl) * fade, 0F);
            }
        }

        // Flying pieces tumble; planted ones stand along their lean.
        for (Splinter s : splinters) {
            Vec3 at = s.prev.lerp(s.pos, pt);
            Vec3 axis = s.planted ? s.lean : tumbleAxis(s.yaw + s.spin * pt);
            sliver(fog, cam, at, pieceFrame(axis), s.len, s.wide, w * 0.30F, SHELL, SHELL_DEEP, 0.92F * fade);
        }
    }

    // ---- SPLINTER GEOMETRY -----------------------------------------------------------------------

    /**
     * Frame for a piece lying along an axis: the cross-edge comes from world up (or X when the axis
     * is near vertical), flat completes it.
     */
    private static Vec3[] pieceFrame(Vec3 along) {
        Vec3 a = along.lengthSqr() < 1e-6 ? UP : along.normalize();
        // Near-vertical axes switch the reference vector to X, so the projection below does not
        // collapse to zero.
        Vec3 ref = Math.abs(a.y) > 0.9 ? new Vec3(1, 0, 0) : UP;
        Vec3 cross = ref.subtract(a.scale(ref.dot(a))); // cross-edge: exactly perpendicular
        cross = cross.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : cross.normalize();
        Vec3 flat = a.cross(cross); // along × cross: perpendicular by construction
        flat = flat.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : flat.normalize();
        return new Vec3[]{a, cross, flat};
    }

    /**
     * A tapering bladed sliver as two parallel faces offset along the frame's flat axis.
     * World-space so it can fly too.
     */
    private static void sliver(VertexConsumer buf, Vec3 cam, Vec3 base, Vec3[] f,
                               float len, float wide, float thick, int color, int deep, float alpha) {
        Vec3 off = f[2].scale(thick * 0.5);
        final int segs = 2;
        for (int i = 0; i < segs; i++) {
            float k0 = i / (float) segs;
            float k1 = (i + 1) / (float) segs;
            Vec3 s0 = sliverSpine(base, f, len, k0);
            Vec3 s1 = sliverSpine(base, f, len, k1);
            Vec3 e0 = sliverEdge(base, f, len, wide, k0);
            Vec3 e1 = sliverEdge(base, f, len, wide, k1);
            int c0 = FxGeometry.lerpColor(color, deep, k0);
            int c1 = FxGeometry.lerpColor(color, deep, k1);
            face(buf, cam, s0.add(off), s1.add(off), e1.add(off), e0.add(off), c0, c1, alpha);
            face(buf, cam, s0.subtract(off), s1.subtract(off), e1.subtract(off), e0.subtract(off), c0, c1, alpha);
        }
    }

    private static Vec3 sliverSpine(Vec3 base, Vec3[] f, float len, float k) {
        return base.add(f[0].scale(len * k)).add(f[1].scale(len * BLADE_CURVE * k * k));
    }

    private static Vec3 sliverEdge(Vec3 base, Vec3[] f, float len, float wide, float k) {
        // The width profile matches edgePoint: 0.45 at the base, peaking near k ≈ 0.64 at about
        // 0.82, and 0.7 at the tip.
        float width = wide * (0.45F + 1.15F * k - 0.9F * k * k);
        return sliverSpine(base, f, len, k).subtract(f[1].scale(width));
    }

    /** One shaded quad: colour c0 at a0 and b1, c1 at a1 and b0. */
    private static void face(VertexConsumer buf, Vec3 cam, Vec3 a0, Vec3 a1, Vec3 b0, Vec3 b1,
                              int c0, int c1, float alpha) {
        FxGeometry.quadShaded(buf, cam, a0.x, a0.y, a0.z, c0, alpha, a1.x, a1.y, a1.z, c1, alpha,
                b0.x, b0.y, b0.z, c1, alpha, b1.x, b1.y, b1.z, c0, alpha);
    }

    /**
     * Unlike the straight line along the blade, the curve adds a cross-edge offset that grows as
     * k², so the blade bends most toward its tip.
     */
    private static Vec3 spinePoint(Vec3 hilt, Vec3[] f, float len, float k) {
        return hilt.add(f[0].scale(len * k)).add(f[1].scale(len * BLADE_CURVE * k * k));
    }

    /** The cutting edge's point at blade parameter k — the spine pushed out along -cross-edge. */
    private static Vec3 edgePoint(Vec3 hilt, Vec3[] f, float len, float w, float k) {
        float width = w * (0.45F + 1.15F * k - 0.9F * k * k); // narrow at the hilt, widest past the middle
        return spinePoint(hilt, f, len, k).subtract(f[1].scale(width));
    }

    /** A unit axis from a yaw phase — the tumble of an airborne piece. */
    private static Vec3 tumbleAxis(double yaw) {
        return new Vec3(Math.cos(yaw), Math.sin(yaw * 1.6) * 0.8, Math.sin(yaw)).normalize();
    }

    private static float ease(float k) {
        return k * k * (3F - 2F * k);
    }

    private static float clamp01(float v) {
        return v < 0F ? 0F : (v > 1F ? 1F : v);
    }
}
