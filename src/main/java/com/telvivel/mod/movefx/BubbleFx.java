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
 * Bubble. A short breath inflates a soap-bubble dome at the source while a
 * stream of beads is blown along the aim. Beads that reach the victim pop
 * into foam flecks and leave a smear on the body; the rest drift, float up
 * and pop on their own. Three wash blasts then strike the victim, the last
 * one heavy enough to daze, and a foam raft spreads on the ground beneath
 * it before the lather sags and fades.
 *
 * Bead state is advanced per tick; rendering only interpolates between the
 * previous and current positions and draws no random numbers.
 */
final class BubbleFx extends AbstractMoveFx {
    // pastel wash palette
    private static final int FILM = 0xFF7FD4F7;     // the bubble surfaces
    private static final int PALE = 0xFFB9E9FF;     // light tint / foam shade
    private static final int DEEP = 0xFF2C7FB8;     // bubble band shading
    private static final int FOAM = 0xFFF4FEFF;     // foam flecks / mist
    private static final int WHITE = 0xFFFFFFFF;    // the key glint
    private static final int MIST = 0xFF5D7686;     // pop-burst cloud
    private static final int SHEEN = 0xFF7FE8C8;    // raft rim

    // nominal 46-tick timeline: breath, three washes, then the sag
    private static final int NOMINAL = 46;
    private static final int BREATH_END = 11;
    private static final int[] WASH_NOMINAL = {20, 27, 34};
    private static final int SAG_NOMINAL = 38;
    private static final float[] WASH_POWER = {0.35f, 0.45f, 0.75f};
    private static final float WASH_TRAUMA = 0.24f;

    // blow: cap on live beads and how many are blown per breath tick
    private static final int MAX_BEADS = 26;
    private static final int BREATH_PER_TICK = 3;
    private static final int BEAD_LIFE = 44;

    private static final int MAX_SMEARS = 10;
    private static final int MAX_PATCHES = 14;
    private static final int PATCH_PEAKS = 5;

    private static final float SMEAR_TICKS = 22f;
    private static final float PATCH_GROW = 14f;

    private static final int BAND_SIDES = 8;
    private static final int CAP_SIDES = 7;
    private static final float POLE = 1.5708f;

    // vertical axis — bubbles are banded about it, rafts lie flat
    private static final Vec3 UP = new Vec3(0, 1, 0);
    // glint light, world frame
    private static final Vec3 KEY_LIGHT = new Vec3(-0.42, 0.78, 0.46).normalize();

    /** One blown bubble and its flight state. */
    private static final class Bead {
        Vec3 at;
        Vec3 prev;   // last tick's position, for render interpolation
        Vec3 vel;
        Vec3 sway;   // axis to sway about
        float radius;
        double phase;
        double rate;
        int born;
    }

    /** One surviving smear mound riding a victim (body-local offset). */
    private static final class Smear {
        Vec3 offset;
        float radius;
        int born;
    }

    /** One foam-raft blob that lays on the ground under the victim. */
    private static final class Patch {
        Vec3 at;
        float radius;
        double roll;
        int born;
    }

    private final List<Bead> beads = new ArrayList<>();
    private final List<Smear> smears = new ArrayList<>();
    private final List<Patch> raft = new ArrayList<>();

    // beat ticks derived off the shared duration
    private final int breathEnd;
    private final int[] washAt = new int[WASH_NOMINAL.length];
    private final int sagAt;
    private final int beadFlight;   // ticks a bead takes to cross the gap

    // user size, re-measured every tick ({@link #measureReach}); 1.0
    // is only the unmeasurable fallback
    private double reach = 1;

    // inflation states, updated every tick
    private float breath;
    private float lather;

    BubbleFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int dur) {
        super(source, target, targetFallback, scale, dur);
        // The breath always lasts at least BREATH_PER_TICK ticks, which also keeps the 1f /
        // breathEnd step in onTick finite.
        this.breathEnd = Math.max(BREATH_PER_TICK, beat(BREATH_END));
        int prev = breathEnd;
        for (int i = 0; i < WASH_NOMINAL.length; i++) {
            // Each wash lands at least BREATH_PER_TICK ticks after the previous beat, so a short
            // duration never makes two washes share a tick or fall inside the breath. With dur 20,
            // beat(20)=9 but breathEnd is 5, giving washes at 9, 12 and 15.
            washAt[i] = Math.max(prev + BREATH_PER_TICK, beat(WASH_NOMINAL[i]));
            prev = washAt[i];
        }
        // The sag always starts at least two ticks after the last wash, so the third wash still
        // sees the lather growing before it begins to decay.
        this.sagAt = Math.max(prev + 2, beat(SAG_NOMINAL));
        // Beads are timed to arrive one tick before the first wash, with a floor of 4 so a very
        // short effect still gives them visible flight.
        this.beadFlight = Math.max(4, washAt[0] - 1);
    }

    /** Map a nominal-timeline tick onto this effect's duration (>= 1). */
    private int beat(int nominalAge) {
        // The float division keeps the rounding accurate; for example, nominal 11 with duration 30
        // gives round(7.17) = 7. The floor of 1 keeps every beat after the first tick.
        return Math.max(1, Math.round(nominalAge * duration / (float) NOMINAL));
    }

    private static float clamp01(float t) {
        return t < 0f ? 0f : (t > 1f ? 1f : t);
    }

    /**
     * Reach in blocks — the longest side of the user's posed box
     * ({@link #posedUserBox}), falling back to its drawn box and, with no
     * user at all, to the longest side of {@link #targetBox}.
     */
    private double measureReach() {
        AABB posed = posedUserBox();
        if (posed == null) {
            Entity u = userEntity();
            posed = u != null ? drawnBox(u) : null;
        }
        if (posed == null) {
            double fb = Math.max(targetBox.getYsize(),
                    Math.max(targetBox.getXsize(), targetBox.getZsize()));
            // A degenerate box (any size under 1e-3) falls back to 1 block, so bead sizes and
            // spreads never shrink to zero.
            return fb > 1e-3 ? fb : 1.0;
        }
        double box = Math.max(posed.getYsize(),
                Math.max(posed.getXsize(), posed.getZsize()));
        return box > 1e-3 ? box : 1.0;
    }

    /**
     * Half the larger of the victim's x width and height (blocks) for
     * smear/raft spread — from {@link #posedTargetBox}, falling back to
     * {@link #targetBox}.
     */
    private double victimHalf() {
        AABB target = posedTargetBox();
        if (target == null) target = targetBox;
        double w = Math.max(target.getXsize(), target.getYsize());
        // A flat or empty victim box counts as 1 block wide, giving a half of 0.5.
        return (w > 1e-3 ? w : 1.0) * 0.5;
    }

    @Override
    protected void onTick() {
        // Reach is measured again every tick because the user's posed box can change mid-effect.
        reach = measureReach();

        if (age == 1) sound(mouth(), SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 0.65f, 1.15f);

        // inflation: the breath grows the dome while the user braces
        if (age <= breathEnd) {
            // The dome reaches full size exactly at breathEnd, since it grows 1/breathEnd per
            // tick. The min guards against float drift overshooting.
            breath = Math.min(1f, breath + 1f / breathEnd);
            braceSelf(0.5f);
            for (int i = 0; i < BREATH_PER_TICK; i++) blow();
            if (age % 2 == 0) {
                sound(mouth(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.26f,
                        1.3f + rnd.nextFloat() * 0.55f);
            }
        } else {
            breath *= 0.82f;                 // the lungs empty after the puff
            // For four ticks after the breath ends, one bead per tick still goes out, as long as
            // the MAX_BEADS cap allows.
            if (age <= breathEnd + 4) blow();  // the last breath trails
        }

        for (int i = 0; i < washAt.length; i++) {
            // Each wash index fires once, on the exact tick it is scheduled for. The constructor
            // keeps these ticks strictly increasing and unique.
            if (age == washAt[i]) wash(i);
        }

        // the lather spreads, then sags and drips off the body
        if (age >= washAt[0] && age < sagAt) {
            lather = Math.min(1f, lather + 0.07f);
            if (age % 3 == 0) layPatch();
        } else if (age >= sagAt) {
            lather *= 0.9f;
            if (age == sagAt) sound(ground(), SoundEvents.SLIME_SQUISH, 0.45f, 0.6f);
            // Drips fall only while some smear survives, so a missed volley, whose smears are
            // cleared, leaves no dripping foam.
            if (age % 2 == 0 && !smears.isEmpty()) {
                mote(onTargetBody(), new Vec3(0, -0.03, 0).add(jitter(0.008)),
                       18 + rnd.nextInt(8), (float) (reach * 0.03 * scale),
                       FOAM, PALE, 0.03f, 0.96f);
            }
        }

        if (age > breathEnd && age % 5 == 0) {
            sound(impactPoint, SoundEvents.SLIME_SQUISH, 0.22f, 1.55f + rnd.nextFloat() * 0.25f);
        }

        // Beads move after the washes and sounds, so anything blown this tick already takes its
        // first step this same tick.
        advance();
        // Smears expire SMEAR_TICKS after they are born, which is when drawSmears has faded them
        // to zero alpha.
        smears.removeIf(s -> age - s.born >= SMEAR_TICKS);
    }

    /** Blow one bead: shoot along the aim, carrying a spread cone. */
    private void blow() {
        // At the cap a blow is dropped rather than replacing an older bead, so the breath thins
        // out once 26 beads are live.
        if (beads.size() >= MAX_BEADS) return;
        Bead b = new Bead();
        // a size mix skewed toward small beads
        double r01 = rnd.nextDouble(); r01 *= rnd.nextDouble();
        b.radius = (float) (reach * (0.055 + r01 * 0.085) * scale);
        Vec3 spread = aroundAim(rnd.nextDouble() * Math.PI * 2)
                .scale(reach * (0.06 + rnd.nextDouble() * 0.16));
        // Each bead starts pushed forward by 1.2 of its radius, so it is not born overlapping the
        // mouth.
        Vec3 mouth = mouth().add(dir.scale(b.radius * 1.2)).add(spread);
        b.at = mouth;
        b.prev = mouth;
        // cross the measured gap (at least one block) in beadFlight ticks
        double gap = Math.max(1.0, surfaceDist);
        // With a gap of 3 blocks and beadFlight 8, a bead moves 0.375 blocks per tick along the
        // aim. Drag and sway make the real arrival time vary slightly.
        b.vel = dir.scale(gap / beadFlight)
                .add(spread.scale(0.055)).add(0, 0.012, 0).add(jitter(0.006));
        b.sway = aroundAim(rnd.nextDouble() * Math.PI * 2);
        b.phase = rnd.nextDouble() * Math.PI * 2;
        b.rate = 0.22 + rnd.nextDouble() * 0.2;
        b.born = age;
        beads.add(b);
    }

    /** Drift/float every bead, pop it on the body or when it expires. */
    private void advance() {
        Iterator<Bead> it = beads.iterator();
        while (it.hasNext()) {
            Bead b = it.next();
            // prev has to be copied before the move, because render interpolates from prev to at.
            b.prev = b.at;
            b.phase += b.rate;
            // The 0.995 drag together with the constant lift makes stray beads slow down and float
            // upward.
            b.vel = b.vel.scale(0.995).add(0, 0.0016, 0);   // gentle buoyancy
            Vec3 wander = b.sway.scale(Math.sin(b.phase * 0.6) * b.radius * 0.16);
            b.at = b.at.add(b.vel).add(wander);
            // The hit box is grown by 0.6 of the bead radius, so a bead pops on contact rather
            // than only once its centre is inside. A missed volley never hits.
            boolean hit = !missed && targetBox.inflate(b.radius * 0.6).contains(b.at);
            if (hit) {
                pop(b, true);
                it.remove();
            } else if (age - b.born >= BEAD_LIFE || age >= duration - 2) {
                pop(b, false);
                it.remove();
            }
        }
    }

    /** Burst a bead: flecks of foam, and on-body it smears the skin. */
    private void pop(Bead b, boolean onBody) {
        sound(b.at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, onBody ? 0.36f : 0.22f,
                1.15f + rnd.nextFloat() * 0.75f);
        int flecks = onBody ? 5 : 3;
        for (int i = 0; i < flecks; i++) {
            Vec3 out = jitter(1.0);
            // A near-zero jitter would not normalize, so straight up is used instead.
            out = out.lengthSqr() < 1.0e-6 ? UP : out.normalize();
            mote(b.at.add(out.scale(b.radius * 0.8)),
                   out.scale(0.05 + rnd.nextDouble() * 0.07).add(0, 0.02, 0),
                   12 + rnd.nextInt(8), b.radius * 0.34f, FOAM, PALE,
                   onBody ? 0.024f : 0f, 0.95f);
        }
        if (onBody) {
            // the bubble survives as a foam smear on the skin
            if (smears.size() >= MAX_SMEARS) smears.remove(0);
            Smear s = new Smear();
            // The offset is stored relative to the victim centre so the smear moves with the body
            // in drawSmears.
            s.offset = b.at.subtract(targetCenter);
            s.radius = b.radius * 1.9f;
            s.born = age;
            smears.add(s);
            puff(b.at.add(jitter(b.radius)), jitter(0.012).add(0, 0.016, 0),
                   18 + rnd.nextInt(8), b.radius * 1.3f, 0.022f, MIST, 0.15f);
        }
    }

    /** One wash blast: strikes the victim, flecks foam and mist over it and
     *  lays two raft patches; the LAST one dazes and adds screen trauma. */
    private void wash(int index) {
        // Only the final entry of WASH_POWER dazes. Adding washes moves which one counts as last.
        boolean last = index == WASH_POWER.length - 1;
        strikeTarget(WASH_POWER[index], last ? React.WOOZY : React.SNAP);
        sound(impactPoint, SoundEvents.SPLASH_POTION_BREAK, last ? 0.65f : 0.45f, 1.35f - index * 0.12f);
        if (last) {
            traumaNear(WASH_TRAUMA, 24);
            sound(impactPoint, SoundEvents.GENERIC_SPLASH, 0.8f, 1.6f);
        }

        // foam burst flecked across the body
        int drops = last ? 18 : 10;
        for (int i = 0; i < drops; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(dir.scale(-0.3)).normalize();
            mote(onTargetBody(), out.scale(0.08 + rnd.nextDouble() * 0.16).add(0, 0.05, 0),
                   16 + rnd.nextInt(10), (float) (reach * 0.032 * scale),
                   FOAM, PALE, 0.026f, 0.95f);
        }
        // mist where the blast lands
        for (int i = 0; i < (last ? 5 : 2); i++) {
            puff(impactPoint.add(jitter(victimHalf() * 0.7)), jitter(0.015).add(0, 0.02, 0),
                   22 + rnd.nextInt(10), (float) (victimHalf() * 0.45), 0.03f, MIST, 0.18f);
        }
        layPatch();
        layPatch();
    }

    /** Lay a foam-raft blob; it grows in as it ages. */
    private void layPatch() {
        // Once fourteen patches exist, the oldest is dropped, so the raft holds at most
        // MAX_PATCHES patches.
        if (raft.size() >= MAX_PATCHES) raft.remove(0);
        double R = victimHalf() * 1.6;   // spread over the victim's size
        // Taking the square root of the uniform draw spreads patches evenly over the disc instead
        // of bunching them at the centre.
        double a = rnd.nextDouble() * Math.PI * 2, rr = R * Math.sqrt(rnd.nextDouble());
        Patch p = new Patch();
        // foam settles on the measured ground under the victim
        p.at = groundAt(targetCenter.x + Math.cos(a) * rr, targetCenter.z + Math.sin(a) * rr);
        p.radius = (float) (victimHalf() * (0.3 + rnd.nextDouble() * 0.4));
        p.roll = rnd.nextDouble() * Math.PI * 2;
        p.born = age;
        raft.add(p);
    }

    @Override
    protected void onMissed() {
        // the volley flies on, but no foam stays on the target:
        // clear the victim-anchored smears.
        smears.clear();
    }

    @Override
    protected void renderCore(VertexConsumer consumer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Nothing is drawn while the effect is almost fully faded.
        if (fade <= 0.03f) return;
        drawBreath(consumer, cam, left, up);
        drawBeads(consumer, cam, left, up, t);
        drawSmears(consumer, cam, t);
        drawRaft(consumer, cam, t);
    }

    /** The breath dome just ahead of the source along the aim. */
    private void drawBreath(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up) {
        if (breath <= 0.04f) return;
        float r = (float) (reach * 0.11 * scale * (0.8f + 0.6f * breath));
        Vec3 p = source.add(dir.scale(r * 1.1));
        FxGeometry.puff(c, cam, left, up, p.x, p.y, p.z, r * 1.8f, PALE, FILM, 0.30f * breath * fade, 9);
        FxGeometry.sphereBand(c, cam, p, UP, r, -POLE, POLE, 2, BAND_SIDES,
                DEEP, FILM, 0.16f * breath * fade, 0.26f * breath * fade);
    }

    /** The drifting beads: soap body and a glinting key highlight. */
    private void drawBeads(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // fraction of the way from the previous tick's position to the current one
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        // glint light, tilted toward the viewer
        Vec3 view = new Vec3(left.x, left.y, left.z).cross(new Vec3(up.x, up.y, up.z));
        // The glint leans away from the view axis, so the highlight sits on the side facing the
        // camera.
        Vec3 key = KEY_LIGHT.scale(0.55).add(view.scale(-0.45)).normalize();
        for (Bead b : beads) {
            // pt is clamped to the range 0 to 1, so a partial tick never extrapolates past a
            // bead's current position.
            Vec3 p = b.prev.lerp(b.at, pt);
            float living = (float) (0.14 * Math.sin(b.phase + t * b.rate * 0.3));
            float rad = b.radius * (1f + living);   // the surface breathes
            FxGeometry.sphereBand(c, cam, p, UP, rad, -POLE, POLE, 2, BAND_SIDES,
                    DEEP, FILM, 0.18f * fade, 0.30f * fade);
            Vec3 hi = p.add(key.scale(rad * 0.84));
            FxGeometry.disc(c, cam, hi, key, rad * 0.38f, CAP_SIDES, WHITE,
                    PALE, 0.8f * fade, 0f);
        }
    }

    /** Smear mounds riding the victim's body: they swell, then shrink flat
     *  and fade. */
    private void drawSmears(VertexConsumer c, Vec3 cam, float t) {
        for (Smear s : smears) {
            // A smear swells by up to 35% as k goes from 0 to 1, while its dome flattens and its
            // alpha falls to zero.
            float k = clamp01((t - s.born) / SMEAR_TICKS);
            // The clamp keeps k at 0 for a smear born this tick. The skip also stops it showing
            // before its birth tick begins.
            if (t < s.born) continue;
            Vec3 p = targetCenter.add(s.offset);
            float a = (1f - k) * fade;
            FxGeometry.sphereBand(c, cam, p, UP, s.radius * (1f + 0.35f * k), 0f,
                    POLE * (1f - 0.45f * k), 1, BAND_SIDES, FOAM, PALE, 0.34f * a, 0.16f * a);
        }
    }

    /** The foam raft: lathered blobs on the ground, each a translucent
     *  sheet with a rim and a few peaks that rise as it grows. */
    private void drawRaft(VertexConsumer c, Vec3 cam, float t) {
        // The whole raft shares the lather level, so it fades away together as the lather sags.
        if (lather <= 0.04f) return;
        for (Patch pt : raft) {
            float g = clamp01((t - pt.born) / PATCH_GROW);
            if (t < pt.born) continue;
            // A new patch starts at 35% of its radius and reaches full size after PATCH_GROW
            // ticks.
            float r = pt.radius * (0.35f + 0.65f * g);
            float a = lather * fade;
            // the sheet, barely above the ground to dodge z-fight
            FxGeometry.disc(c, cam, pt.at.add(0, 0.03, 0), UP, r, BAND_SIDES + 4,
                    FOAM, PALE, 0.30f * a, 0.05f * a);
            // the wet rim
            FxGeometry.ring(c, cam, pt.at.x, pt.at.y + 0.035, pt.at.z, r, r * 0.28f,
                    SHEEN, 0.34f * a, BAND_SIDES + 6);
            // a few head peaks proud of the sheet
            for (int i = 0; i < PATCH_PEAKS; i++) {
                double ang = pt.roll + i * (2 * Math.PI / PATCH_PEAKS);
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                Vec3 base = pt.at.add(out.scale(r * 0.55)).add(0, 0.02, 0);
                // The peaks rise with growth g, so a fresh patch lies flat at first.
                Vec3 tip = base.add(0, r * 0.55 * g, 0).add(out.scale(r * 0.1));
                FxGeometry.shard(c, cam, base, tip, r * 0.22f,
                        new Vec3(-out.z, 0, out.x), PALE, FOAM, 0.55f * a);
            }
        }
    }
}
