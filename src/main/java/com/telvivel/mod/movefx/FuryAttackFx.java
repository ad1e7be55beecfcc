package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigGestures;
import com.telvivel.mod.rig.RigPose;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>Fury Attack.</b> A wind-up with dust kicked from the feet, then four quick jabs
 * that each leave a fading nick on the target; the last jab lands hardest.
 */
final class FuryAttackFx extends AbstractMoveFx {

    private static final int FLASH        = 0xFFFFFFFF;
    private static final int PALE         = 0xFFF0E9DA;
    private static final int AMBER        = 0xFFFFC578;
    private static final int AMBER_DEEP   = 0xFFCE7822;
    private static final int HIDE         = 0xFF5C5145;
    private static final int HIDE_DARK    = 0xFF2A2420;
    private static final int DUST         = 0xFF6E6154;

    /** Timings at the reference length of NOMINAL ticks; scaled by beat() below. */
    private static final int NOMINAL = 46, WIND_END = 11, FIRST_NOMINAL = 22, SPACING_NOMINAL = 2;
    private static final int JABS = 4;
    private static final float CONTACT_MIN = 0.46f, CONTACT_MAX = 0.62f;
    private static final int FLURRY_LAG = 2;

    private static final float TICK_LEAD = 0.8f, TICK_RING = 0.13f;
    private static final float NICK_TICKS = 20f;
    private static final float TICK_LIGHT = 5f;
    private static final long BLUR_WINDOW_MS = 170L;
    private static final float BLUR_WIDE = 0.042f;
    private static final float CHURN_TICKS = 24f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** One landed jab: offset from the target centre, spray axis and the tick it landed. */
    private static final class Nick { Vec3 offset; Vec3 axis; int born; }

    private final Entity user;
    private final int windEnd, firstJab, spacing, leadSide;

    private final List<Nick> nicks = new ArrayList<>();

    private float sight;            // 0→1 over the wind-up; drives the tempo rings
    private int landed;             // jabs delivered so far
    private boolean wound, thrown;
    private Vec3 churnR, churnL;
    private int churnAt = -1;

    FuryAttackFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                 float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // All jabs land inside the contact window of the move's duration.
        contactMove();
        // Jabs land only on ticks between ceil(duration * 0.46) and floor(duration * 0.62); at 46
        // ticks that is 22 to 28.
        int c0 = (int) Math.ceil(duration * CONTACT_MIN);
        int c1 = (int) Math.floor(duration * CONTACT_MAX);
        // Spacing never drops below FLURRY_LAG, so each rig gesture starts no earlier than the
        // previous jab's land tick.
        int spacing = Math.max(FLURRY_LAG, beat(SPACING_NOMINAL));
        // If the four jabs cannot fit the window at that spacing, spacing shrinks to the window
        // width over three gaps, floored and at least 1; at 46 ticks the window is 6 wide, so a
        // spacing of 2 fits.
        if ((JABS - 1) * spacing > c1 - c0) spacing = Math.max(1, (c1 - c0) / Math.max(1, JABS - 1));
        this.spacing   = spacing;
        // First jab is the nominal first beat pulled into the window: no earlier than c0, and
        // early enough that the last jab lands by c1; at 46 ticks that gives 22, 24, 26, 28.
        this.firstJab  = Math.max(1, Math.min(c1 - (JABS - 1) * spacing, Math.max(c0, beat(FIRST_NOMINAL))));
        // Wind-up ends at least JABS ticks before the first jab, leaving room for the churn phase;
        // at 46 ticks it is min(18, 11) = 11. It is also at least FLURRY_LAG, which keeps the 1 /
        // windEnd step in wind() finite.
        this.windEnd   = Math.max(FLURRY_LAG, Math.min(firstJab - JABS, beat(WIND_END)));
        // Which side leads depends on the parity of duration + firstJab, so the same duration
        // always opens on the same side.
        this.leadSide  = ((duration + firstJab) & 1) == 0 ? 1 : -1;
    }

    /** Scales a nominal tick count from the reference length to this move's duration. */
    private int beat(int nominal) {
        // Rounds to the nearest tick and never returns 0; at 23 ticks, beat(11) = round(5.5) = 6.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    /** Tick on which jab {@code i} lands. */
    private int landTick(int i) { return firstJab + spacing * i; }

    // --- caster geometry ----------------------------------------------------------

    private AABB body() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        return (user == null || user.isRemoved())
                ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6))
                : drawnBox(user);
    }

    /** Longest side of the caster's body box; 1 if the box is degenerate. */
    private double reach() { AABB b = body(); double s = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())); return s > 0.001 ? s : 1.0; }

    private Vec3 flatAim() { Vec3 f = new Vec3(dir.x, 0, dir.z); return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize(); }

    private Vec3 flatSide() { Vec3 s = flatAim().cross(UP); return s.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : s.normalize(); }

    /**
     * With a live head, the crown sits a fifth of the box width ahead of it. Without one, it is
     * half a width ahead of the box centre and a fifth of the height up.
     */
    private Vec3 crown() { AABB b = body(); Entity u = userEntity(); Vec3 live = u == null ? null : RigPose.part(u.getId(), PokemonRig.Role.HEAD);                  return live != null ? live.add(flatAim().scale(b.getXsize() * 0.20)) : b.getCenter().add(flatAim().scale(b.getXsize() * 0.50)).add(0, b.getYsize() * 0.20, 0); }

    /** Ground surface height under a horizontal point. */
    private Vec3 floorUnder(Vec3 p) { return new Vec3(p.x, surfaceUnder(p.x, p.z, casterGround().y), p.z); }

    /** Live foot on the given side, else an estimate from the body box. */
    private Vec3 footAt(int swing) { Vec3 live = liveFoot(swing); if (live != null) return live;
        // Without a live foot, the estimate sits slightly behind the ground point and 0.24 of the
        // box width to the side given by swing, which is +1 or -1.
        AABB b = body(); return casterGround().subtract(flatAim().scale(b.getXsize() * 0.18)).add(flatSide().scale(b.getXsize() * 0.24 * swing)); }

    private Vec3 nickAt(Nick n) { return targetCenter.add(n.offset); }

    private int targetId() { Entity t = targetEntity(); return t == null ? -1 : t.getId(); }

    @Override
    protected void onTick() {
        // Wind-up, then the churn until the first jab lands.
        if (age <= windEnd) wind();
        else if (landed == 0) close();

        // Queue the rig's jab gestures once, alternating sides, each leading its land tick.
        if (age == 1 && user != null) {
            for (int i = 0; i < JABS; i++) {
                // Even jabs go to the lead side and odd jabs to the other, so the four jabs
                // alternate.
                int s = (i & 1) == 0 ? leadSide : -leadSide;
                RigGestures.flurryJab(user.getId(), s, targetId(),
                        Math.max(0f, landTick(i) - FLURRY_LAG));
            }
        }
        // Land each jab on its tick.
        if (landed < JABS && age == landTick(landed)) { jab(landed); landed++; }

        // Ooze motes from the target once a jab has landed.
        if (landed > 0) weep();
    }

    /** Wind-up: sounds once, motes off the body, dust at alternating feet. */
    private void wind() {
        // Ramps from 0 to 1 across the windEnd wind-up ticks, then holds at 1.
        sight = Math.min(1f, sight + 1f / windEnd);
        if (!wound) {
            wound = true;
            sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 1.35f);
            sound(body().getCenter(), SoundEvents.WOOL_BREAK, 0.40f, 1.20f);
        }
        if (age % 2 == 0) {
            mote(onCasterBody(), flatAim().scale(0.05).add(jitter(0.02)), 10,
                    0.035f * scale, PALE, AMBER, 0.010f, 0.94f);
        }
        // The foot alternates each tick, but dust is only kicked on ticks divisible by three, so
        // the puffs fall on both feet in turn.
        Vec3 feet = floorUnder(footAt(age % 2 == 0 ? 1 : -1));
        if (age % 3 == 0) {
            sound(feet, SoundEvents.SAND_STEP, 0.38f, 0.9f);
            puff(feet.add(jitter(0.14)).add(0, 0.04, 0), flatAim().scale(-0.04).add(0, 0.028, 0),
                    18 + rnd.nextInt(8), 0.17f, 0.026f, DUST, 0.22f, 0.0022f, 0.93f);
        }
    }

    /** Marks the churned footing once, then kicks dust from both feet every other tick. */
    private void close() {
        // Churn positions are captured once, so the marks stay where the feet were when the churn
        // began, even if the caster moves.
        if (!thrown) { thrown = true; churnAt = age; churnR = floorUnder(footAt(1)); churnL = floorUnder(footAt(-1));
            sound(body().getCenter(), SoundEvents.PHANTOM_SWOOP, 0.55f, 1.55f); }
        for (Vec3 foot : new Vec3[]{churnR, churnL}) {
            if (foot != null && age % 2 == 0) {
                puff(foot.add(jitter(0.16)).add(0, 0.04, 0),
                        flatAim().scale(-0.05).add(jitter(0.02)).add(0, 0.035, 0),
                        20 + rnd.nextInt(8), 0.20f, 0.030f, DUST, 0.24f, 0.0020f, 0.93f);
            }
        }
    }

    /** One jab: records a nick, strikes the target, plays sounds and sprays motes. */
    private void jab(int i) {
        // Setting sight to zero hides the tempo rings even before drawTempo's landed check.
        sight = 0f;   // ends the tempo rings
        Nick n = new Nick();
        // The offset is stored relative to the target centre, so nicks follow a moving target.
        n.offset = impactPoint.subtract(targetCenter);
        // Spray axis: the hit direction tilted around the aim, differently per jab.
        n.axis = dir.add(aroundAim(i * 1.9 + 0.4).scale(0.35)).normalize();
        n.born = age;
        nicks.add(n);
        boolean last = (i == JABS - 1);
        // The last jab hits hardest.
        strikeTarget(last ? 0.72f : 0.42f, last ? React.RATTLE : React.SNAP);
        traumaNear(last ? 0.22f : 0.10f, 24.0);

        // Pitch rises with each jab.
        Vec3 point = nickAt(n);
        // Pitches run 0.86, 0.97, 1.08 and 1.19 across the four jabs.
        float pitch =  0.86f + 0.11f * i ;
        sound(point, SoundEvents.PLAYER_ATTACK_CRIT, 0.62f, pitch);
        sound(point, SoundEvents.WOOL_HIT, 0.45f, pitch * 0.8f + 0.10f);
        if (last) {
            sound(point, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.70f, 0.80f);
            sound(point, SoundEvents.BONE_BLOCK_HIT, 0.55f, 0.70f);
        }

        // Spray along the nick axis.
        for (int s = 0; s < 12; s++) {
            Vec3 a = n.axis.add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.26 + rnd.nextDouble() * 0.24)).normalize();
            mote(point, a.scale(0.15 + rnd.nextDouble() * 0.22).add(0, 0.08, 0),
                    12 + rnd.nextInt(9), 0.048f * scale,
                    rnd.nextBoolean() ? PALE : AMBER, AMBER_DEEP, 0.026f, 0.94f);
        }
        for (int s = 0; s < 4; s++) {
            puff(point.add(jitter(0.20)), n.axis.scale(0.04).add(0, 0.025, 0),
                    18 + rnd.nextInt(8), 0.20f, 0.032f, HIDE_DARK, 0.26f, 0.0014f, 0.94f);
        }

        // Last jab: a ring of dust on the ground below the hit.
        if (last) {
            // The dust ring sits on the ground beneath the impact, not under the caster.
            Vec3 foot = groundAt(point.x, point.z);
            for (int s = 0; s < 8; s++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(foot.add(out.scale(0.25 + rnd.nextDouble() * 0.45)).add(0, 0.05, 0),
                        out.scale(0.06 + rnd.nextDouble() * 0.04).add(0, 0.025, 0),
                        22 + rnd.nextInt(10), 0.26f, 0.042f, DUST, 0.26f, 0.0018f, 0.94f);
            }
        }
    }

    /** Oozing motes from the target's body every third tick. */
    private void weep() {
        // Weeping stops after a miss, because onMissed clears the nicks.
        if (age % 3 != 0 || missed || nicks.isEmpty()) return;
        mote(onTargetBody(), new Vec3(0, -0.022, 0).add(jitter(0.015)), 16,
                0.032f * scale, PALE, HIDE, 0.016f, 0.96f);
    }

    @Override
    protected void onMissed() {
        // A miss leaves no nicks.
        nicks.clear();
    }

    // --- render -----------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawTempo(buffer, cam, t);
        drawBlur(buffer, cam, camLeft, camUp);
        drawTicks(buffer, cam, camLeft, camUp, t);
    }

    /** (1) pulsing tempo rings ahead of the caster's head during the wind-up. */
    private void drawTempo(VertexConsumer buffer, Vec3 cam, float t) {
        // The rings only show while sight is above 0.02 and no jab has landed yet.
        if (sight <= 0.02f || landed > 0) return;
        Vec3 c = crown();
        double r = reach();
        float alpha = 0.38f * sight * fade;
        for (int k = 0; k < 4; k++) {
            double d = r * TICK_LEAD * (k + 1) / 4;
            Vec3 at = c.add(dir.scale(d));
            float phase = 0.75f + 0.25f * (float) Math.sin(t * 0.55 - k * 1.4);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir,
                    (float) (r * TICK_RING * phase * (1.0 - 0.10 * k)),
                    (float) (r * 0.022), AMBER, alpha * (1f - 0.15f * k), 14);
        }
    }

    /** (2) the head's recent motion trail while the jabs land, split where the path jumps. */
    private void drawBlur(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // The trail is drawn from the first jab until 6 ticks after the last one.
        if (landed == 0 || age > landTick(JABS - 1) + 6) return;
        Entity u = userEntity(); if (u == null) return;
        java.util.List<Vec3> trail = RigPose.trail(u.getId(),
                PokemonRig.Role.HEAD, BLUR_WINDOW_MS);
        if (trail.size() < 3) return;
        double r = reach();
        // A gap between trail points larger than this is treated as a jump and starts a new stroke
        // rather than being bridged. The gap is at least 0.8 blocks, or 0.4 of the reach if that
        // is larger.
        double wrapGap = Math.max(0.8, r * 0.4);
        double wrapGapSq = wrapGap * wrapGap;
        float halfWidth = (float) (r * BLUR_WIDE);
        float alpha = 0.45f * fade;
        java.util.List<Vec3> stroke = new java.util.ArrayList<>();
        for (Vec3 p : trail) {
            if (!stroke.isEmpty()) {
                double dsq = p.distanceToSqr(stroke.get(stroke.size() - 1));
                // Near-duplicate points are skipped so the ribbon gets no zero-length segments.
                if (dsq < 1.0e-5) continue;
                if (dsq > wrapGapSq) { streak(buffer, cam, camLeft, camUp, stroke, halfWidth, alpha); stroke.clear(); }
            }
            stroke.add(p);
        }
        streak(buffer, cam, camLeft, camUp, stroke, halfWidth, alpha);
    }

    private void streak(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                        java.util.List<Vec3> stroke, float halfWidth, float alpha) {
        // Strokes with fewer than three points are dropped.
        if (stroke.size() < 3) return;
        // Uniform width, no taper.
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, stroke.toArray(new Vec3[0]),
                halfWidth, halfWidth, PALE, PALE, alpha, 0f);
    }

    /** (3) a brief flash and ring at each nick. */
    private void drawTicks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (nicks.isEmpty() || missed) return;   // a miss leaves nothing to light
        double r = reach();
        for (Nick n : nicks) {
            // t is fractional render time, so the flash is interpolated between ticks; this local
            // age shadows the field.
            float age = t - n.born;
            if (age < 0 || age >= TICK_LIGHT) continue;
            float p = age / TICK_LIGHT;
            float alpha = (1f - p) * fade;
            // The flash is pulled back along the spray axis by 4% of the reach, toward the outside
            // of the target.
            Vec3 at = nickAt(n).subtract(n.axis.scale(r * 0.04));
            // One faint flash at the hit.
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    (float) (r * 0.13 * (0.5f + p)), (float) (r * 0.03), 4,
                    FLASH, AMBER, 0.40f * alpha, t * 0.30f);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, n.axis,
                    (float) (r * (0.08 + 0.26 * p)), (float) (r * 0.022 * (1f - p) + 0.008),
                    AMBER, 0.42f * alpha, 14);
        }
    }

    // --- dark pass --------------------------------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawHoles(fog, cam, t);
        drawChurn(fog, cam, t);
    }

    /** (a) dark pockets sunk into the target at each nick, fading out. */
    private void drawHoles(VertexConsumer fog, Vec3 cam, float t) {
        if (nicks.isEmpty() || missed) return;
        double r = reach();
        for (Nick n : nicks) {
            float age = t - n.born;
            if (age < 0 || age >= NICK_TICKS) continue;
            float p = clamp01(age / NICK_TICKS);
            // Fading by 1 - p squared keeps the hole dark for most of its life, then fades it
            // quickly at the end.
            float alpha = (1f - p * p) * 0.72f * fade;
            Vec3 at = nickAt(n);
            // The mouth opens from 55% to full size over about the first 2.2 ticks.
            float open = (float) (r * 0.10 * (0.55 + 0.45 * Math.min(1f, age * 0.45f)));
            float deep = (float) (r * 0.10);
            FxGeometry.cylinder(fog, cam, at.add(n.axis.scale(deep)),
                    at.subtract(n.axis.scale(deep * 0.35)),
                    open * 0.18f, open, 10, HIDE_DARK, HIDE, alpha, alpha * 0.5f);
        }
    }

    /** (b) the churned patch where the feet dug in, dissolving over its linger. */
    private void drawChurn(VertexConsumer fog, Vec3 cam, float t) {
        // Nothing is drawn until close() has run once; churnAt stays at -1 until then.
        if (churnAt < 0 || churnR == null) return;
        float age = t - churnAt;
        if (age < 0 || age >= CHURN_TICKS) return;
        float alpha = (1f - age / CHURN_TICKS) * 0.42f * fade;
        double r = reach();
        for (Vec3 foot : new Vec3[]{churnR, churnL}) {
            if (foot == null) continue;
            FxGeometry.disc(fog, cam, foot.add(0, 0.02, 0), UP, (float) (r * 0.17),
                    10, HIDE_DARK, DUST, alpha, 0f);
        }
    }
}
