/*
 * Plays a timed Astonish effect driven by the tick counter: a hush phase thickens a dark shroud
 * and smoke on the user, a creep phase lays ground panels from the user's foot toward the target,
 * and a single bang strikes the target and bursts particles. After the bang, each tick raises
 * recoil and spawns drifting shells around the target. The tick logic fills the shared state
 * (shroud, recoil, lane, shells, bangAge), and the two render passes only read it. renderCore
 * draws the bang hoops, glare and shells, and renderDark draws the shroud and the lane.
 */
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

/** Astonish: a dark shroud gathers on the user, a lane creeps along the ground toward the target, then a burst strikes it. */
final class AstonishFx extends AbstractMoveFx {
    private static final int VOID = 0xFF0A0710, MURK = 0xFF17101F, VIOLET = 0xFF7A3BE0, PALE = 0xFFD6BFFF, EDGE = 0xFFF2E8FF;
    /**
     * Phase ticks are written for a 44-tick run and rescaled by beat(); with duration 22, beat(23)
     * = round(11.5) = 12.
     */
    private static final int NOMINAL = 44, HUSH_END = 12, BANG_NOMINAL = 23, SETTLE_NOMINAL = 38;
    /**
     * Fractions of duration that bound the bang tick, whatever beat(BANG_NOMINAL) gives.
     */
    private static final float CONTACT_MIN = 0.46f, CONTACT_MAX = 0.62f;
    private static final int THRUST_LAG = 4;
    private static final int LANE_PANELS = 12;
    private static final float LANE_HALF = 0.40f;
    private static final double FLOOR_LIFT = 0.04;
    private static final float HOOP_TICKS = 13, GLARE_TICKS = 6;
    private static final int SHELLS = 3, SHELL_SPACING = 3;
    private static final float SHELL_TICKS = 16, SHELL_DRIFT = 1.3f;
    private static final float PANEL_FADE_IN = 8;
    private static final int HOOP_SIDES = 26, SHELL_RINGS = 3, SHELL_SIDES = 14;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * mid is the lane centre on the floor, left and right are its edges, and born is the tick that
     * drives the panel's fade-in.
     */
    private static final class Panel { Vec3 mid, left, right; int born; }
    /**
     * Each shell moves from at by drift per tick, rise sets the height of its ring, and born
     * starts its 16-tick life.
     */
    private static final class Shell { Vec3 at, drift; float radius, rise; int born; }

    private final Entity user;
    private final List<Panel> lane = new ArrayList<>();
    private final List<Shell> shells = new ArrayList<>();

    private final int hushEnd, bangAt, settleAt, thrustAt;
    private float shroud, recoil;
    /**
     * bangAge stays -1 until the bang, and renderCore draws nothing while it does.
     */
    private int bangAge = -1, shellsBorn;
    private boolean hushed, crept, banged;
    private Vec3 laneFrom;

    AstonishFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // With duration 44: lo = 21, hi = 27, bangAt = 23, thrustAt = 19, hushEnd = 12, settleAt =
        // 38. With duration 20: bangAt = 10, thrustAt = 6, hushEnd = 4, and settleAt = 19, because
        // the bangAt + 9 floor takes precedence.
        int lo = (int) Math.ceil(CONTACT_MIN * duration);
        int hi = (int) Math.floor(CONTACT_MAX * duration);
        bangAt = Math.max(lo, Math.min(hi, beat(BANG_NOMINAL)));
        thrustAt = Math.max(1, bangAt - THRUST_LAG);
        hushEnd = Math.max(2, Math.min(thrustAt - 2, beat(HUSH_END)));
        settleAt = Math.max(bangAt + 9, Math.min(duration - 1, beat(SETTLE_NOMINAL)));
    }

    /**
     * Never returns less than 1, so even a very short duration keeps each phase boundary at tick 1
     * or later.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }
    private static float clamp01(float k) { return k < 0 ? 0 : (k > 1 ? 1 : k); }

    private AABB body() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        // Fallback box around source, reaching 1.2 below it, 0.4 above it and 0.6 to each side.
        return user == null || user.isRemoved() ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6)) : drawnBox(user);
    }

    /**
     * Largest box dimension, or 1.0 when the box is degenerate, so sizes derived from it never
     * collapse to zero.
     */
    private double reach() { AABB b = body(); double s = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())); return s > 0.001 ? s : 1.0; }
    private AABB caughtBox() { AABB posed = posedTargetBox(); return posed != null ? posed : targetBox; }
    /**
     * Half of the wider horizontal extent of the target box, with the same 1.0 fallback.
     */
    private double caughtHalf() { AABB b = caughtBox(); double s = Math.max(b.getXsize(), b.getZsize()); return 0.5 * (s > 0.001 ? s : 1.0); }

    private Vec3 flatAim() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // A straight up or down aim has no horizontal part, so +X is used instead.
        return f.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private Vec3 flatSide() {
        Vec3 s = flatAim().cross(UP);
        return s.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    private Vec3 floorAt(double x, double z, double fallbackY) { return new Vec3(x, surfaceUnder(x, z, fallbackY) + FLOOR_LIFT, z); }

    /**
     * Prefers the live leading foot; otherwise the lane starts ahead of the caster's ground point
     * by 28% of the body width.
     */
    private Vec3 laneStart() {
        Vec3 live = leadFoot(null);
        if (live != null) return floorAt(live.x, live.z, casterGround().y);
        Vec3 g = casterGround().add(flatAim().scale(body().getXsize() * 0.28));
        return floorAt(g.x, g.z, casterGround().y);
    }

    private Vec3 caughtGround() { return groundAt(targetCenter.x, targetCenter.z).add(0, FLOOR_LIFT, 0); }

    @Override
    protected void onTick() {
        // The lane start is fixed once, at tick 1, so later panels stay anchored even if the user
        // moves.
        if (age == 1) laneFrom = laneStart();
        // The shroud builds through hushEnd, then the lane creeps until the bang. flinch starts on
        // the bang tick itself.
        if (age <= hushEnd) hush(); else if (!banged) creep();
        if (age == thrustAt) thrustSelf(0);
        if (age == bangAt && !banged) { banged = true; bangAge = age; bang(); }
        if (banged) flinch();
    }
    private void hush() {
        // Rises by 1/hushEnd per tick, so the shroud reaches full strength exactly at hushEnd.
        shroud = Math.min(1, shroud + 1.0f / hushEnd);
        if (!hushed) {
            hushed = true;
            Vec3 c = body().getCenter();
            sound(c, SoundEvents.WARDEN_TENDRIL_CLICKS, 0.28f, 0.62f);
            sound(c, SoundEvents.SOUL_ESCAPE.value(), 0.24f, 0.55f);
        }
        for (int i = 0; i < 2; i++) {
            Vec3 at = onCasterBody(), out = at.subtract(body().getCenter());
            // A point at the body centre has no outward direction to normalise, so it is skipped.
            if (out.lengthSqr() < 1.0E-4) continue;
            puff(at.add(out.normalize().scale(reach() * 0.16)), out.normalize().scale(-0.03 - rnd.nextDouble() * 0.02),
                    16 + rnd.nextInt(8), (float) (reach() * 0.14), 0.014f, VOID, 0.38f, 0, 0.93f);
        }
        if (age % 4 == 0) {
            Vec3 g = casterGround();
            puff(g.add(jitter(0.2)).add(0, FLOOR_LIFT, 0), jitter(0.018).add(0, 0.01, 0), 22 + rnd.nextInt(8), 0.2f, 0.024f, MURK, 0.26f, 0.0012f, 0.94f);
        }
    }

    private void creep() {
        if (!crept) { crept = true; sound(casterGround(), SoundEvents.SOUL_SAND_STEP, 0.26f, 0.55f); }
        // Panel count follows progress from hushEnd to bangAt; with hushEnd 12, bangAt 23 and age
        // 18, 12 * 6/11 = 6.55 rounds to 7 panels.
        int want = Math.max(1, Math.round(LANE_PANELS * ((age - hushEnd) / (float) Math.max(1, bangAt - hushEnd))));
        while (lane.size() < want && lane.size() < LANE_PANELS) writePanel(lane.size());
        if (age % 3 == 0 && !lane.isEmpty()) {
            Panel p = lane.get(lane.size() - 1);
            sound(p.mid, SoundEvents.SOUL_SAND_PLACE, 0.22f, 0.58f + rnd.nextFloat() * 0.10f);
            puff(p.mid.add(jitter(0.18)), flatAim().scale(0.03).add(0, 0.012, 0), 20 + rnd.nextInt(8), 0.20f, 0.022f, VOID, 0.34f, 0.001f, 0.95f);
        }
    }

    private void writePanel(int index) {
        Vec3 from = laneFrom != null ? laneFrom : casterGround(), to = caughtGround();
        // k runs from 1/12 to 1, so the last panel lies on the target's ground and none sits
        // exactly at the start.
        double k = (index + 1) / (double) LANE_PANELS;
        double x = from.x + (to.x - from.x) * k, z = from.z + (to.z - from.z) * k, w = LANE_HALF * reach();
        Vec3 side = flatSide();
        Panel p = new Panel();
        p.mid = floorAt(x, z, from.y);
        // The edges sample the surface separately and fall back to the centre's height.
        p.left = floorAt(x + side.x * w, z + side.z * w, p.mid.y);
        p.right = floorAt(x - side.x * w, z - side.z * w, p.mid.y);
        p.born = age;
        lane.add(p);
    }
    private void bang() {
        while (lane.size() < LANE_PANELS) writePanel(lane.size());
        // Zeroing shroud hides the user's shroud at once, and recoil restarts the lane's fade and
        // spread from zero.
        shroud = 0; recoil = 0;
        strikeTarget(0.85f, React.COWER);
        traumaNear(0.62f, 32);
        Vec3 at = impactPoint;
        sound(at, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 1.4f);
        sound(at, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.85f, 1.25f);
        sound(at, SoundEvents.PHANTOM_BITE, 0.8f, 0.6f);
        sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.75f, 0.9f);
        sound(at, SoundEvents.GLASS_BREAK, 0.48f, 0.55f);
        for (int i = 0; i < 34; i++) {
            Vec3 on = onTargetBody(), out = on.subtract(targetCenter);
            // A mote sampled at the exact centre gets a random direction around the aim instead.
            Vec3 away = out.lengthSqr() > 1.0E-4 ? out.normalize() : aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(on, away.scale(0.12 + rnd.nextDouble() * 0.26).add(0, 0.07, 0), 16 + rnd.nextInt(12), 0.06f * scale,
                    rnd.nextBoolean() ? PALE : VIOLET, EDGE, 0.01f, 0.95f);
        }
        for (int i = 0; i < 14; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(1.3 * caughtHalf());
            puff(at.add(out), out.normalize().scale(0.06).add(0, 0.02, 0), 18 + rnd.nextInt(10), 0.30f, 0.03f, MURK, 0.4f, 0, 0.92f);
        }
        for (Panel p : lane)
            puff(p.mid.add(jitter(0.16)), new Vec3(0, 0.07 + rnd.nextDouble() * 0.04, 0).add(jitter(0.02)),
                    20 + rnd.nextInt(10), 0.26f, 0.034f, VOID, 0.36f, 0.0012f, 0.94f);
    }

    private void flinch() {
        recoil = Math.min(1, recoil + 0.055f);
        // Unless the move missed, shells spawn at bangAt, bangAt + 3 and bangAt + 6, three in
        // total.
        if (!missed && shellsBorn < SHELLS && age >= bangAt + shellsBorn * SHELL_SPACING) {
            AABB b = caughtBox();
            Shell s = new Shell();
            s.at = targetCenter;
            // Drifts back along the aim with jitter at 1.3 * half / 16 per tick, so a shell
            // travels 1.3 half-widths over its 16-tick life.
            s.drift = dir.scale(-1).add(jitter(0.18)).normalize().scale(SHELL_DRIFT * caughtHalf() / SHELL_TICKS);
            s.radius = (float) caughtHalf();
            s.rise = (float) (b.getYsize() > 0.001 ? 0.5 * b.getYsize() : caughtHalf());
            s.born = age;
            shells.add(s); shellsBorn++;
            if (shellsBorn == 1) sound(targetCenter, SoundEvents.VEX_CHARGE, 0.42f, 0.7f);
        }
        // Every shell keeps moving, expired ones included; drawShells alone decides visibility.
        for (Shell s : shells) s.at = s.at.add(s.drift);
        if (age % 2 == 0 && !missed)
            mote(onTargetBody(), new Vec3(0, 0.03, 0).add(jitter(0.012)), 14 + rnd.nextInt(6), 0.03f * scale, VIOLET, PALE, -0.002f, 0.96f);
        if (age == settleAt) sound(targetCenter, SoundEvents.CANDLE_EXTINGUISH, 0.4f, 0.6f);
    }

    @Override
    protected void onMissed() { shells.clear(); }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f || bangAge < 0) return;
        drawBang(buffer, cam, camLeft, camUp, t);
        drawShells(buffer, cam);
    }

    private void drawBang(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // t carries a fractional partial tick, so the animations below run smoothly between ticks.
        float since = t - bangAge;
        if (since < 0) return;
        double half = caughtHalf();
        Vec3 c = impactPoint;
        // The hoop radius grows from 0.40 to 3.6 half-widths over 13 ticks; at k = 0.5 it is 2.0
        // half-widths while its width thins.
        float k = clamp01(since / HOOP_TICKS);
        if (k < 1) {
            float a = (1 - k) * fade;
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, dir, (float) (half * (0.40 + 3.2 * k)), (float) (half * 0.24 * (1 - k) + 0.015), VIOLET, 0.70f * a, HOOP_SIDES);
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, dir, (float) (half * (0.40 + 3.2 * k)), (float) (half * 0.08 * (1 - k) + 0.008), EDGE, 0.55f * a, HOOP_SIDES);
            // A third, paler ring starts 2.5 ticks later and expands on the same curve.
            float k2 = clamp01((since - 2.5f) / HOOP_TICKS);
            if (k2 > 0)
                FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, dir, (float) (half * (0.40 + 3.2 * k2)), (float) (half * 0.14 * (1 - k2) + 0.01), PALE, 0.34f * (1 - k2) * fade, HOOP_SIDES);
        }
        float g = clamp01(since / GLARE_TICKS);
        if (g < 1) {
            float a = (1 - g) * fade;
            // The glare sits 0.9 half-widths in front of the impact point, on the user's side, and
            // lasts 6 ticks.
            Vec3 out = c.subtract(dir.scale(half * 0.9));
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, out.x, out.y, out.z, (float) (half * (0.8 + 1.5 * g)), (float) (half * 0.16), 5, EDGE, VIOLET, 0.65f * a, t * 0.25f);
            FxGeometry.disc(buffer, cam, out, dir, (float) (half * (0.5 + 1.1 * g)), 26, EDGE, VIOLET, 0.45f * a, 0);
            FxGeometry.puff(buffer, cam, camLeft, camUp, out.x, out.y, out.z, (float) (half * (0.6 + 1.4 * g)), PALE, VIOLET, 0.40f * a, 12);
        }
    }

    private void drawShells(VertexConsumer buffer, Vec3 cam) {
        if (shells.isEmpty() || missed) return;
        for (Shell s : shells) {
            // Uses the integer age, not t, so shell fading steps once per tick.
            float k = clamp01((age - s.born) / SHELL_TICKS);
            if (k >= 1) continue;
            float a = (1 - k) * 0.42f * fade, r = s.radius * (1 + 0.35f * k);
            FxGeometry.sphereBand(buffer, cam, s.at, UP, r, -0.9f, 0.9f, SHELL_RINGS, SHELL_SIDES, VIOLET, PALE, a * 0.55f, a);
            FxGeometry.ringDir(buffer, cam, s.at.x, s.at.y + s.rise * 0.35, s.at.z, UP, r * 0.92f, r * 0.10f, PALE, a * 0.8f, HOOP_SIDES);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawShroud(fog, cam, camLeft, camUp, t);
        drawLane(fog, cam, t);
    }

    private void drawShroud(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (shroud <= 0.03f) return;
        AABB b = body(); Vec3 c = b.getCenter();
        double r = 0.5 * reach();
        float a = 0.55f * shroud * fade;
        // The sphere shrinks slightly as it darkens, from 1.18r when faint to 1.08r at full
        // shroud.
        FxGeometry.sphereBand(fog, cam, c, UP, (float) (r * (1.18 - 0.10 * shroud)), -1.3f, 1.3f, 3, 12, VOID, MURK, a, a * 0.7f);
        for (int i = 0; i < 5; i++) {
            // Five tendrils spaced 72 degrees apart, circling slowly with t.
            double ang = t * 0.05 + i * (Math.PI * 2 / 5);
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang)), at = c.add(out.scale(r * 0.78)).subtract(0, r * 0.25, 0);
            FxGeometry.tendrilDir(fog, cam, camLeft, camUp, at.x, at.y, at.z, out.scale(0.35).add(0, 1, 0),
                    (float) (r * 1.1 * shroud), (float) (r * 0.22), (float) (t * 0.10 + i * 1.6), (float) (r * 0.16), VOID, MURK, 0.5f * shroud * fade, 5);
        }
    }

    private void drawLane(VertexConsumer fog, Vec3 cam, float t) {
        // A span needs two consecutive panels, so one panel draws nothing.
        if (lane.size() < 2) return;
        int n = lane.size();
        for (int i = 0; i + 1 < n; i++) {
            Panel p = lane.get(i), q = lane.get(i + 1);
            // Each span fades in over 8 ticks from its first panel's birth. recoil grows by 0.055
            // per tick, reaching 1 after 19 ticks, and then cuts opacity to 15% and widens the
            // lane to 1.8 times.
            float in = clamp01((t - p.born) / PANEL_FADE_IN);
            float a = 0.23f * in * (1.0f - recoil * 0.85f) * fade;
            if (a <= 0.02f) continue;
            double spread = 1.0 + recoil * 0.8;
            // Two ridges per gap, one from the centre line to each edge, both offset 0.03 upward.
            FxGeometry.ridgeSpan(fog, cam, p.mid, q.mid, p.left.subtract(p.mid).scale(spread), q.left.subtract(q.mid).scale(spread),
                    new Vec3(0, 0.03, 0), new Vec3(0, 0.03, 0), MURK, VOID, a, a);
            FxGeometry.ridgeSpan(fog, cam, p.mid, q.mid, p.right.subtract(p.mid).scale(spread), q.right.subtract(q.mid).scale(spread),
                    new Vec3(0, 0.03, 0), new Vec3(0, 0.03, 0), MURK, VOID, a, a);
        }
    }
}
