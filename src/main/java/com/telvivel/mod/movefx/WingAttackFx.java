/*
 * Plays a timed wing attack as sounds, particles, a strike on the target and drawn geometry, with
 * phases chosen by the tick counter age: a windup until spreadEnd, a downbeat until landTick, then
 * a one-time impact. The impact strikes the target, anchors the air-sheet edge and spawns loose
 * feathers, which onTick then simulates every tick. The dark pass draws the flank curtains and the
 * feathers, and the core pass draws the sheet; both use the partial tick t for smooth motion.
 * floorY is shared state that only ever moves down, and above() keeps every placed and drawn point
 * just over it.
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
 * Wing Attack: the caster spreads its wings with gusts on both flanks, then
 * slams down on the target, loosing a shower of feathers and a rolling air sheet.
 */
final class WingAttackFx extends AbstractMoveFx {

    private static final int FEATHER = 0xFFD8D4CC;      // pale feather
    private static final int FEATHER_DEEP = 0xFF6E6A63; // shadowed vane
    private static final int QUILL = 0xFFDBD4C6;        // pale quill
    private static final int AIR_SHEET = 0xFFFFFFFF;
    private static final int AIR_PALE = 0xFFDCEAF4;

    // Beat timings at the nominal 42-tick duration.
    private static final int NOMINAL_TICKS = 42;
    /**
     * Nominal beat ticks; the constructor rescales each one through beat() to the real duration.
     */
    private static final int SPREAD_END = 12;   // wings unfold
    private static final int LAND_TICK = 22;     // the big slam
    private static final int SHEET_END = 30;     // the air sheet rolls off
    private static final int MOVE_END = 42;      // feathers settle

    private static final int VANE_PANELS = 3;
    private static final int WASH_PANELS = 4;
    private static final int WASH_STEPS = 4;
    private static final double WASH_SPREAD = 2.1;   // how far the flanks sweep out, × half-width
    private static final double WASH_FALL = 1.2;
    private static final int SHEET_SPAN = 10;        // panels along the impact line
    private static final int SHEET_STEPS = 4;        // rings from the impact line outward
    private static final double SHEET_CURL = 1.35;    // radians the sheet curls toward the heading
    private static final double SHEET_REACH = 1.3;   // how far the sheet reaches, in body sizes
    private static final double SHEET_SPREAD = 0.55; // how far it flares out sideways
    private static final int LOOSE_FEATHERS = 10;

    private static final float HIT_POWER = 1.2f;
    private static final float HIT_TRAUMA = 0.65f;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 DOWN = new Vec3(0, -1, 0);

    /**
     * One detached feather. prev holds last tick's position for render interpolation, axis is the
     * unit quill direction, wide is a unit vane direction perpendicular to it, swing is a sway
     * phase in radians, and settled freezes it once it reaches the floor.
     */
    private static final class Loose {
        Vec3 pos, prev, vel, axis, wide;
        double swing, swingRate;
        float len;
        int age, life;
        boolean settled;
    }

    /**
     * May be null or removed; body() then falls back to a fixed box around source.
     */
    private final Entity user;
    private final List<Loose> loose = new ArrayList<>();
    /**
     * Scaled beat ticks, kept in order with at least 4 ticks between neighbours.
     */
    private final int spreadEnd, landTick, sheetEnd, moveEnd;
    /**
     * Lowest floor seen so far; points are clamped 0.1 above it, and settled feathers rest 0.06
     * above it.
     */
    private double floorY;
    /**
     * One-shot guards, so the downbeat sounds and the impact each fire once.
     */
    private boolean beaten, landed;
    /** Tick of the slam; anchors the sheet's roll-off. */
    private int landAt = Integer.MIN_VALUE;
    /**
     * Null until the slam calls setEdge(); renderSheet draws nothing while they are null.
     */
    private Vec3 edgeA, edgeB, edgeRun;

    WingAttackFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                 float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Starts at the lower of the target's and the caster's feet, so neither sinks through the
        // floor.
        this.floorY = Math.min(targetBox.minY, body().minY);

        spreadEnd = beat(SPREAD_END);
        // Each beat is pushed at least 4 ticks past the previous one. For a duration of 8 the
        // scaled beats are 2, 4, 6 and 8, and the minimum gaps give spreadEnd 2, landTick 6,
        // sheetEnd 10 and moveEnd 14, which runs past the duration.
        landTick = Math.max(spreadEnd + 4, beat(LAND_TICK));
        sheetEnd = Math.max(landTick + 4, beat(SHEET_END));
        moveEnd = Math.max(sheetEnd + 4, beat(MOVE_END));
    }

    private int beat(int nominal) {
        // The product is taken in int before the float division. The result is rounded and is
        // never below 1. For example, a duration of 21 maps beat 22 to round(11.0) = 11.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /** Caster body box at the current frame. */
    private AABB body() {
        if (user != null && !user.isRemoved()) return drawnBox(user);
        // Fallback box is 1.2 wide, reaching 1.2 below source and 0.6 above it.
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
    }

    /**
     * Never below 0.9, so sizes derived from it stay visible for tiny or missing bodies.
     */
    private double bodySize() { return Math.max(0.9, body().getSize()); }

    /** Horizontal cast heading. */
    private Vec3 forward() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // Falls back to +X when the cast direction is nearly vertical and has no usable horizontal
        // part.
        return flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
    }

    /** Horizontal wing-span direction, perpendicular to the heading. */
    private Vec3 flank() {
        Vec3 f = forward();
        // Turns the heading 90 degrees about the vertical, (x, z) to (-z, x), so the result is
        // horizontal, unit length and perpendicular to forward().
        return new Vec3(-f.z, 0, f.x);
    }

    private Vec3 above(Vec3 p) {
        // Only y changes; x and z are kept as they are.
        return p.y >= floorY + 0.1 ? p : new Vec3(p.x, floorY + 0.1, p.z);
    }

    private static float clamp01(float f) { return f < 0f ? 0f : (f > 1f ? 1f : f); }

    /**
     * Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
     */
    private static float ease(float f) { return f * f * (3f - 2f * f); }

    /** Gale open-amount: opens between spread and slam, then closes by the sheet's end. */
    private float washOpen(float t) {
        // With beats 12/22/30: t = 17 gives ease(0.5) = 0.5 while opening, landTick gives 1, and t
        // = 26 gives 1 - 4/8 = 0.5 while closing. It reaches 0 at sheetEnd and stays there.
        if (t <= spreadEnd) return 0f;
        if (t < landTick) return ease(clamp01((t - spreadEnd) / Math.max(1, landTick - spreadEnd)));
        return Math.max(0f, 1f - (t - landTick) / Math.max(1, sheetEnd - landTick));
    }

    /**
     * Wind-wash membrane point. u runs front to back along the body, s from the
     * root outward; the flank curtains spread sideways and sag toward the floor
     * as they open.
     */
    private Vec3 washPoint(int side, double u, double s, float open) {
        AABB box = body();
        Vec3 c = box.getCenter();
        double halfX = box.getXsize() * 0.5;
        // u from 0 to 1 maps to -0.525 to +0.525 of the box's z size along the heading. The root
        // sits 24% of the box height above the centre.
        Vec3 root = c.add(forward().scale((u - 0.5) * box.getZsize() * 1.05))
                .add(0, box.getYsize() * 0.24, 0);
        // At s = 0 the span is 0.85 half-widths; at s = 1 and fully open it is 2.95 half-widths.
        double spread = halfX * (0.85 + WASH_SPREAD * s * s * open);  // the flank sweeps out further toward its outer edge
        // The curtain sags toward the floor as it opens.
        double reach = Math.max(0.35, Math.min(box.getYsize() * WASH_FALL, root.y - floorY));
        // At open = 1 and s = 1 the factor is 1.2, which caps at 1, so the outer edge drops the
        // full reach. A closed curtain still drops 40% of the way at its outer edge.
        double fall = reach * Math.min(1.0, s * (0.4 + 0.8 * open));
        return above(root.add(flank().scale(side * spread)).subtract(0, fall, 0));
    }

    @Override
    protected void onMissed() {
        // Re-anchor the sheet edge if the slam already landed.
        if (landed) setEdge();
    }

    @Override
    protected void onTick() {
        // Re-measured every tick, but only ever lowered.
        floorY = Math.min(floorY, Math.min(ground().y, body().minY));

        // ─── Windup: wings spread ───
        if (age <= spreadEnd) {
            // Windup branch; it covers age up to and including spreadEnd, then returns.
            gatherSelf(0.55f);
            // Opening sounds play only on the first tick.
            if (age == 1) {
                sound(body().getCenter(), SoundEvents.PHANTOM_FLAP, 0.55f, 0.65f);
                sound(body().getCenter(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.6f, 0.9f);
                sound(body().getCenter(), SoundEvents.WOOL_PLACE, 0.5f, 0.75f);
            }
            // Every third tick a soft rustle plays at a random pitch from 0.75 to 1.2.
            if (age % 3 == 0) {
                sound(body().getCenter(), SoundEvents.WOOL_PLACE, 0.22f,
                        0.75f + rnd.nextFloat() * 0.45f);
            }
            // side takes -1 and then +1: one ground puff per flank.
            for (int side = -1; side <= 1; side += 2) {
                Vec3 out = flank().scale(side);
                // Placed 0.6 to 1.05 body sizes out to the side. The velocity below points back
                // inward, so the dust gathers toward the caster.
                Vec3 at = casterGround().add(out.scale(bodySize() * (0.6 + rnd.nextDouble() * 0.45)));
                puff(groundAt(at.x, at.z).add(0, 0.12, 0).add(jitter(0.16)),
                        out.scale(-0.05).add(0, 0.02, 0),
                        14 + rnd.nextInt(6), 0.22f, 0.025f, FEATHER_DEEP, 0.16f);
            }
            // Returns so that no later phase runs during the windup.
            return;
        }

        // ─── Beat: wings thrust down ───
        if (age < landTick) {
            braceSelf(0.7f);
            // Fires on the first downbeat tick only.
            if (!beaten) {
                beaten = true;
                thrustSelf(0f);
                sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 0.6f);
                sound(body().getCenter(), SoundEvents.WIND_CHARGE_THROW, 0.85f, 0.7f);
                sound(body().getCenter(), SoundEvents.WOOL_BREAK, 0.55f, 0.55f);
            }
            // Every second tick a rustle plays at a random pitch from 0.8 to 1.2.
            if (age % 2 == 0) {
                sound(body().getCenter(), SoundEvents.WOOL_HIT, 0.22f,
                        0.8f + rnd.nextFloat() * 0.4f);
            }
            for (int side = -1; side <= 1; side += 2) {
                Vec3 out = flank().scale(side);
                Vec3 at = casterGround().add(out.scale(bodySize() * 0.55));
                // The velocity now points outward, along the flank, for the downbeat gust.
                puff(groundAt(at.x, at.z).add(0, 0.1, 0).add(jitter(0.18)),
                        out.scale(0.11).add(0, 0.03, 0),
                        12 + rnd.nextInt(6), 0.26f, 0.035f, FEATHER_DEEP, 0.22f);
            }
            return;
        }

        // ─── Impact: big slam ───
        if (!landed) {
            // Runs on the first tick with age at or past landTick. landAt is recorded before
            // anything else because renderSheet times the sheet from it.
            landed = true;
            landAt = age;
            // Must come before knockFeathersLoose(), which spreads the feathers along edgeA to
            // edgeB.
            setEdge();

            strikeTarget(HIT_POWER, React.SNAP);
            traumaNear(HIT_TRAUMA, 30.0);

            sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1f, 0.75f);
            sound(impactPoint, SoundEvents.WIND_CHARGE_BURST.value(), 0.9f, 0.85f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.9f, 0.7f);
            sound(impactPoint, SoundEvents.WOOL_BREAK, 0.75f, 0.55f);

            knockFeathersLoose();

            // Slam burst: air motes off the target and ground puffs rolling forward.
            for (int i = 0; i < 26; i++) {
                // Aimed mostly down and forward, with random scatter.
                Vec3 out = DOWN.scale(0.6).add(forward().scale(0.5)).add(jitter(0.7)).normalize();
                mote(above(onTargetBody()), out.scale(0.16 + rnd.nextDouble() * 0.24),
                        12 + rnd.nextInt(8), 0.05f * scale, AIR_SHEET, AIR_PALE, 0.014f, 0.95f);
            }
            for (int i = 0; i < 10; i++) {
                Vec3 out = forward().scale(0.7).add(jitter(0.6)).normalize();
                // Started half a body size out from the ground point along each direction.
                puff(above(ground().add(out.scale(bodySize() * 0.5)).add(0, 0.14, 0)),
                        out.scale(0.12 + rnd.nextDouble() * 0.1).add(0, 0.025, 0),
                        20 + rnd.nextInt(10), 0.34f, 0.045f, FEATHER_DEEP, 0.24f);
            }
        }

        // Landed feathers settling.
        if (age >= sheetEnd && age % 4 == 0) {
            // Every fourth tick from sheetEnd on, a faint settling sound plays.
            sound(ground(), SoundEvents.WOOL_FALL, 0.24f, 0.9f + rnd.nextFloat() * 0.35f);
        }

        // Runs every tick after the downbeat phase, including the impact tick. The list stays
        // empty until the impact.
        advanceLoose();
    }

    /** Leading edge of the air sheet — a line across the impact point along the flank. */
    private void setEdge() {
        // The edge spans 2.1 body sizes across the impact point, along the flank.
        edgeRun = flank();
        double half = bodySize() * 1.05;
        edgeA = above(impactPoint.add(edgeRun.scale(half)));
        edgeB = above(impactPoint.subtract(edgeRun.scale(half)));
    }

    private void knockFeathersLoose() {
        for (int i = 0; i < LOOSE_FEATHERS; i++) {
            Loose f = new Loose();
            double u = rnd.nextDouble();
            // Uses a random point on the edge; falls back to impactPoint if the edge is unset.
            Vec3 on = edgeA != null && edgeB != null ? edgeA.lerp(edgeB, u) : impactPoint;
            // Raised a quarter body size, so the feathers start above the line and drift down.
            f.pos = above(on.add(jitter(0.25)).add(0, bodySize() * 0.25, 0));
            f.prev = f.pos;
            // Thrown forward and up, with random scatter, at a speed of 0.10 to 0.24 per tick.
            Vec3 out = forward().scale(0.5).add(jitter(0.8)).add(0, 0.5, 0).normalize();
            f.vel = out.scale(0.10 + rnd.nextDouble() * 0.14);
            f.axis = out.add(jitter(0.5)).normalize();
            Vec3 wide = f.axis.cross(UP);
            // If the axis is near vertical the cross product vanishes, so the flank is used as the
            // vane direction.
            f.wide = wide.lengthSqr() < 1e-6 ? flank() : wide.normalize();
            f.len = (float) (bodySize() * (0.22 + rnd.nextDouble() * 0.16));
            f.swing = rnd.nextDouble() * Math.PI * 2;
            f.swingRate = 0.16 + rnd.nextDouble() * 0.12;
            // Lasts until 4 ticks past moveEnd, and at least 12 ticks; for example, spawned at age
            // 22 with moveEnd 42 gives a life of 24.
            f.life = Math.max(12, moveEnd - age + 4);
            loose.add(f);
        }
        sound(impactPoint, SoundEvents.WOOL_PLACE, 0.45f, 1.3f);
    }

    private void advanceLoose() {
        for (Iterator<Loose> it = loose.iterator(); it.hasNext(); ) {
            Loose f = it.next();
            // Copied before moving, so settled feathers get prev == pos and stop interpolating.
            f.prev = f.pos;
            if (!f.settled) {
                f.swing += f.swingRate;
                Vec3 sway = f.wide.scale(Math.sin(f.swing) * 0.05);
                // Gravity of 0.014, then damping by 0.93, then a sideways sway of up to 0.05 per
                // tick along the vane.
                f.vel = f.vel.add(0, -0.014, 0).scale(0.93).add(sway);
                Vec3 next = f.pos.add(f.vel);
                // On reaching the floor the feather is pinned 0.06 above it, and its quill and
                // vane are flattened to lie on the ground.
                if (next.y <= floorY + 0.06) {
                    next = new Vec3(next.x, floorY + 0.06, next.z);
                    f.settled = true;
                    Vec3 flat = new Vec3(f.axis.x, 0, f.axis.z);
                    f.axis = flat.lengthSqr() < 1e-6 ? flank() : flat.normalize();
                    Vec3 wide = f.axis.cross(UP);
                    f.wide = wide.lengthSqr() < 1e-6 ? forward() : wide.normalize();
                    sound(next, SoundEvents.WOOL_FALL, 0.18f, 1.2f + rnd.nextFloat() * 0.4f);
                }
                f.pos = next;
            }
            // age keeps counting after settling, so resting feathers are still removed when their
            // life ends.
            if (++f.age >= f.life) it.remove();
        }
    }

    // ═══════════════════════════════ Dark pass ═══════════════════════════════

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Skips the whole pass once the effect is almost fully faded.
        if (fade <= 0.02f) return;
        renderWash(fog, cam, t);
        renderLoose(fog, cam, t);
    }

    /**
     * Wind-wash membrane: two flank curtains, deep near the body and fading
     * toward their outer edge.
     */
    private void renderWash(VertexConsumer fog, Vec3 cam, float t) {
        // The curtains are not drawn at all while the effect is dying.
        if (dying) return;
        float open = washOpen(t);
        if (open <= 0.02f) return;
        // The peak alpha is 0.26, scaled by how far open the curtain is and by fade.
        float alpha = 0.26f * open * fade;
        for (int side = -1; side <= 1; side += 2) {
            for (int s = 0; s < WASH_PANELS; s++) {
                double s0 = (double) s / WASH_PANELS, s1 = (double) (s + 1) / WASH_PANELS;
                // Alpha falls from full at the root to 45% at the outer edge.
                float a0 = alpha * (1f - 0.55f * (float) s0), a1 = alpha * (1f - 0.55f * (float) s1);
                for (int u = 0; u < WASH_STEPS; u++) {
                    double u0 = (double) u / WASH_STEPS, u1 = (double) (u + 1) / WASH_STEPS;
                    // Builds each quad from a grid cell of washPoint samples; the root edge is
                    // coloured FEATHER_DEEP and the outer edge FEATHER.
                    Vec3 p00 = washPoint(side, u0, s0, open), p01 = washPoint(side, u1, s0, open);
                    Vec3 p11 = washPoint(side, u1, s1, open), p10 = washPoint(side, u0, s1, open);
                    FxGeometry.quadShaded(fog, cam,
                            p00.x, p00.y, p00.z, FEATHER_DEEP, a0,
                            p01.x, p01.y, p01.z, FEATHER_DEEP, a0,
                            p11.x, p11.y, p11.z, FEATHER, a1,
                            p10.x, p10.y, p10.z, FEATHER, a1);
                }
            }
        }
    }

    private void renderLoose(VertexConsumer fog, Vec3 cam, float t) {
        if (loose.isEmpty()) return;
        // Fraction of the way from last tick to this tick, clamped to 0 to 1 for interpolating
        // prev to pos.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Loose f : loose) {
            Vec3 at = f.prev.lerp(f.pos, pt);
            // Airborne feathers fade to 65% over their life; settled ones draw at full strength.
            float left = f.settled ? 1f : 1f - (float) f.age / f.life * 0.35f;
            double lean = f.settled ? 0 : Math.sin(f.swing) * 0.7;
            // Turns the vane direction about the quill axis by lean radians. This gives airborne
            // feathers a rocking tilt of up to 0.7 radians that follows the sway phase.
            Vec3 wide = f.wide.scale(Math.cos(lean)).add(f.axis.cross(f.wide).scale(Math.sin(lean)));
            wide = wide.lengthSqr() < 1e-6 ? f.wide : wide.normalize();
            feather(fog, cam, above(at), above(at.add(f.axis.scale(f.len))), wide,
                    f.len * 0.3f, QUILL, FEATHER, FEATHER_DEEP, 0.88f * left * fade);
        }
    }

    // ══════════════════════════════ White core ══════════════════════════════

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderSheet(buffer, cam, t);
    }

    /**
     * Air sheet rolling off the impact line after the slam, opening and
     * fading out by the sheet's end.
     */
    private void renderSheet(VertexConsumer buffer, Vec3 cam, float t) {
        // Timed from the slam tick.
        if (edgeA == null || edgeB == null || landAt == Integer.MIN_VALUE) return;
        // Sheet progress, from 0 at the slam to 1 at sheetEnd.
        float k = (t - landAt) / Math.max(1, sheetEnd - landAt);
        if (k < 0 || k > 1) return;
        // Fully open once k reaches about 0.74, since it is scaled by 1.35; it then just fades as
        // left drops.
        float open = ease(clamp01(k * 1.35f));
        float left = 1f - k;
        // The pale rim reaches 25% further than the core and is drawn at lower alpha, around the
        // core.
        sheetPass(buffer, cam, open, 1.25, AIR_PALE, 0.22f * left * fade); // outer pale rim
        sheetPass(buffer, cam, open, 1.0, AIR_SHEET, 0.5f * left * fade);   // hot white core
    }

    private void sheetPass(VertexConsumer buffer, Vec3 cam, float open,
                           double reachScale, int color, float alpha) {
        // Faint passes are skipped.
        if (alpha <= 0.02f) return;
        for (int s = 0; s < SHEET_STEPS; s++) {
            double s0 = (double) s / SHEET_STEPS, s1 = (double) (s + 1) / SHEET_STEPS;
            // Alpha drops to 25% at the outermost ring.
            float a0 = alpha * (1f - 0.75f * (float) s0), a1 = alpha * (1f - 0.75f * (float) s1);
            for (int u = 0; u < SHEET_SPAN; u++) {
                double u0 = (double) u / SHEET_SPAN, u1 = (double) (u + 1) / SHEET_SPAN;
                Vec3 p00 = sheetPoint(u0, s0, open, reachScale), p01 = sheetPoint(u1, s0, open, reachScale);
                Vec3 p11 = sheetPoint(u1, s1, open, reachScale), p10 = sheetPoint(u0, s1, open, reachScale);
                FxGeometry.quadShaded(buffer, cam,
                        p00.x, p00.y, p00.z, color, a0,
                        p01.x, p01.y, p01.z, color, a0,
                        p11.x, p11.y, p11.z, AIR_PALE, a1,
                        p10.x, p10.y, p10.z, AIR_PALE, a1);
            }
        }
    }

    /**
     * Sheet surface: u runs along the impact line, s outward from it. The sheet
     * falls down and forward, curls toward the heading as it opens, and flares
     * sideways toward its outer edge.
     */
    private Vec3 sheetPoint(double u, double s, float open, double reachScale) {
        Vec3 on = edgeA.lerp(edgeB, u);
        // The curl grows from 0 at the impact line to SHEET_CURL radians at the outer ring when
        // fully open.
        double theta = SHEET_CURL * s * open;
        // The base direction points down and forward; the curl turns it toward the flat heading.
        Vec3 fall = DOWN.scale(0.62).add(forward().scale(0.38)).normalize();
        Vec3 out = fall.scale(Math.cos(theta)).add(forward().scale(Math.sin(theta)));
        // Reach is zero at the impact line and while closed, so the sheet unrolls from the edge.
        double reach = s * bodySize() * SHEET_REACH * reachScale * open;
        // Points off-centre along the edge spread sideways in proportion to their offset; the
        // middle stays put.
        Vec3 widen = edgeRun.scale((u - 0.5) * bodySize() * SHEET_SPREAD * s * open);
        return above(on.add(out.scale(reach)).add(widen));
    }

    // ═════════════════════════════ Primitives ═════════════════════════════

    /**
     * One feather: quill plus vanes in three panels, wide on one side and
     * narrow on the other, tapering toward the tip.
     */
    private static void feather(VertexConsumer buffer, Vec3 cam, Vec3 root, Vec3 tip, Vec3 wide,
                                float width, int quillColor, int vaneColor, int vaneDeep, float alpha) {
        if (alpha <= 0.02f) return;
        // The quill is a 4-sided cylinder tapering from 0.16 to 0.04 of the width, slightly
        // fainter at the tip.
        FxGeometry.cylinder(buffer, cam, root, tip, width * 0.16f, width * 0.04f, 4,
                quillColor, quillColor, alpha, alpha * 0.85f);
        for (int i = 0; i < VANE_PANELS; i++) {
            double u0 = (double) i / VANE_PANELS, u1 = (double) (i + 1) / VANE_PANELS;
            Vec3 a0 = root.lerp(tip, u0), a1 = root.lerp(tip, u1);
            // Both vanes follow the same profile and fade to 65% toward the tip.
            float w0 = width * vaneWidth(u0), w1 = width * vaneWidth(u1);
            float fade0 = 1f - 0.35f * (float) u0, fade1 = 1f - 0.35f * (float) u1;
            // The wide vane extends the full width along wide, and the next quad adds a narrow
            // vane at 38% on the opposite side.
            Vec3 b0 = a0.add(wide.scale(w0)), b1 = a1.add(wide.scale(w1));
            FxGeometry.quadShaded(buffer, cam,
                    a0.x, a0.y, a0.z, vaneColor, alpha * fade0,
                    a1.x, a1.y, a1.z, vaneColor, alpha * fade1,
                    b1.x, b1.y, b1.z, vaneDeep, alpha * fade1 * 0.8f,
                    b0.x, b0.y, b0.z, vaneDeep, alpha * fade0 * 0.8f);
            Vec3 c0 = a0.subtract(wide.scale(w0 * 0.38f)), c1 = a1.subtract(wide.scale(w1 * 0.38f));
            FxGeometry.quadShaded(buffer, cam,
                    a0.x, a0.y, a0.z, vaneColor, alpha * fade0,
                    a1.x, a1.y, a1.z, vaneColor, alpha * fade1,
                    c1.x, c1.y, c1.z, vaneDeep, alpha * fade1 * 0.7f,
                    c0.x, c0.y, c0.z, vaneDeep, alpha * fade0 * 0.7f);
        }
    }

    private static float vaneWidth(double u) {
        // sin(pi * u^0.62) is 0 at root and tip and peaks at 1 near u = 0.33, so the vane swells
        // early and then tapers.
        return (float) Math.sin(Math.PI * Math.pow(u, 0.62));
    }
}
