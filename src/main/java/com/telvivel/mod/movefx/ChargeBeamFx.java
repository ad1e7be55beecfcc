/*
 * Runs a timed charge-beam effect tick by tick. Each onTick re-measures the caster's posed body
 * and then calls phase handlers, each gated on age against tick thresholds that are scaled from a
 * 50-tick nominal schedule; it finishes by moving the siphoned beads. The handlers set one-shot
 * flags (opened, fired, struck, held) so that opening sounds and bursts happen once. They also set
 * fade scalars (gather, beam, flash, band) that the render pass reads. Beads start at the impact
 * end and travel home to the source, and each arrival thins the beam through bore() and relights
 * the band.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Charge beam: charge gathers at the caster, a beam fires and strikes the target (or the ground on a miss),
 * beads are siphoned back along the beam to the caster, and a band of rings holds around the caster once they arrive.
 */
final class ChargeBeamFx extends AbstractMoveFx {

    private static final int VOLT = 0xFFFFE23A;
    private static final int CORE_WHITE = 0xFFFFFDE8;
    private static final int FILAMENT = 0xFFB08CFF;
    private static final int DEEP_VIOLET = 0xFF5A3FA8;

    /**
     * The phase constants GATHER through SIPHON_END are tick positions on a schedule this many
     * ticks long; beat() rescales them to the real duration.
     */
    private static final int NOMINAL = 50;
    private static final int GATHER = 8;
    private static final int FIRE = 10;
    private static final int LAND = 25;
    private static final int SIPHON = 28;
    private static final int SIPHON_END = 40;

    private static final int CHANNEL_TAIL = 6;
    private static final int BOLT_JOINTS = 5;
    private static final int CORE_SIDES = 7;
    private static final int HOOP_SIDES = 18;
    private static final int CONTACT_HOOPS = 3;
    private static final int BEADS = 9;
    private static final double BAND_CLEAR = 1.22;
    private static final int BAND_RINGS = 3;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * The max chain forces gatherEnd < fireTick < landTick < siphonTick < siphonEnd, with gaps of
     * at least 1, 5, 2 and 6 ticks. For a 20-tick duration this gives 3, 4, 10, 12 and 18. For 50
     * ticks the values are the nominal 8, 10, 25, 28 and 40.
     */
    private final int gatherEnd = Math.max(2, beat(GATHER));
    private final int fireTick = Math.max(gatherEnd + 1, beat(FIRE));
    private final int landTick = Math.max(fireTick + 5, beat(LAND));
    private final int siphonTick = Math.max(landTick + 2, beat(SIPHON));
    /**
     * siphonEnd tries to end two ticks before the duration, but the six-tick floor after
     * siphonTick wins when the duration is short.
     */
    private final int siphonEnd = Math.max(siphonTick + 6, Math.min(duration - 2, beat(SIPHON_END)));
    private double reachNow;
    private double halfNow;
    private Vec3 bandAt;

    /**
     * Re-rolled every tick in onTick, so every bolt seeded from it changes its jagged path each
     * frame.
     */
    private long strikeSeed = rnd.nextLong();
    private float gather;
    private float beam;
    private float flash;
    private float band;
    /**
     * sent counts beads spawned during the siphon. arrived counts beads that reached the source,
     * and it drives bore() and the hold phase.
     */
    private int sent;
    private int arrived;
    private boolean opened;
    private boolean fired;
    private boolean struck;
    private boolean held;
    private final List<Bead> beads = new ArrayList<>();

    ChargeBeamFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    private int beat(int nominal) {
        // The product nominal * duration is an int before the float division. Example: beat(8)
        // with duration 20 is round(3.2) = 3, and the result is never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** Re-measures the caster's posed body each tick; falls back to the target's bounds when there is none. */
    private void measureBody() {
        var posed = posedUserBox();
        // With no posed box, reach and half come from the target's box and the band centres on
        // source instead of the body.
        if (posed == null) {
            reachNow = targetBox.getYsize() * 0.5;
            halfNow = targetBox.getXsize() * 0.5;
            bandAt = source;
            return;
        }
        // Reach is the largest extent of the posed box. Half is half of its wider horizontal side,
        // which the band uses as its clearance.
        reachNow = Math.max(posed.getYsize(), Math.max(posed.getXsize(), posed.getZsize()));
        halfNow = Math.max(posed.getXsize(), posed.getZsize()) * 0.5;
        bandAt = posed.getCenter();
    }

    private double reach() {
        return reachNow > 0 ? reachNow : targetBox.getYsize() * 0.5;
    }

    /** Largest extent of the target's drawn box, falling back to its bounds. */
    private double victimSpan() {
        var drawn = posedTargetBox();
        var box = drawn != null ? drawn : targetBox;
        double height = box.getYsize();
        double wide = Math.max(box.getXsize(), box.getZsize());
        return Math.max(height, wide);
    }

    private double half() {
        return halfNow > 0 ? halfNow : targetBox.getXsize() * 0.5;
    }

    private Vec3 wireFrom() {
        // The beam starts a tenth of the caster's reach ahead of the source, along dir.
        return source.add(dir.scale(reach() * 0.10));
    }

    /** Where the beam currently ends. */
    private Vec3 wireTo() {
        return impactPoint;
    }

    /**
     * Linear interpolation along the beam: k = 0 is wireFrom and k = 1 is the impact point. Beads
     * use their along value as k.
     */
    private Vec3 wireAt(double k) {
        var from = wireFrom();
        return from.add(wireTo().subtract(from).scale(k));
    }

    private float bore() {
        // Width factor for the beam. Each arrived bead thins it by about 0.069, from 1.0 with none
        // home down to 0.38 with all nine home.
        return 1f - Math.min(0.62f, arrived / (float) BEADS * 0.62f);
    }

    @Override
protected void onTick() {
        // The body is measured first so every act this tick uses the current pose. Beads advance
        // last, so beads spawned this tick move at once.
        measureBody();
        strikeSeed = rnd.nextLong();
        flash *= 0.84f;
        // The checks are independent ifs rather than a chain. fireAct runs at fireTick itself, and
        // travelAct starts on the following tick.
        if (age <= gatherEnd) gatherAct();
        if (age >= fireTick && !fired) fireAct();
        if (age > fireTick && age < landTick) travelAct();
        if (age >= landTick && !struck) strikeAct();
        if (age >= siphonTick && age <= siphonEnd) siphonAct();
        if (age > siphonEnd) holdAct();
        advanceBeads();
    }

    private void gatherAct() {
        // Gather climbs by 1/gatherEnd per tick, so it reaches 1 on the last gather tick.
        gather = Math.min(1f, gather + 1f / Math.max(1, gatherEnd));
        if (!opened) {
            opened = true;
            // The value passed is siphonEnd minus CHANNEL_TAIL, floored at CHANNEL_TAIL; on the
            // nominal schedule that is 34.
            channelSelf(Math.max((float) CHANNEL_TAIL, siphonEnd - CHANNEL_TAIL));
            sound(source, SoundEvents.COPPER_BULB_TURN_ON, 0.6f, 1.4f);
            sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.45f, 1.55f);
        }
        // The filament: sparks drifting around the caster's body.
        for (int i = 0; i < 3; i++) {
            mote(onCasterBody(), jitter(0.035), 8 + rnd.nextInt(5), 0.045f * scale,
                    rnd.nextInt(3) == 0 ? CORE_WHITE : VOLT, FILAMENT, 0f, 0.93f);
        }
        if (age % 3 == 0) {
            // The pitch rises with gather, from about 1.1 at the start to 1.8 at full charge.
            sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.24f, 1.1f + gather * 0.7f);
        }
    }

    private void fireAct() {
        fired = true;
        beam = 1f;
        flash = 1f;
        sound(source, SoundEvents.CONDUIT_ATTACK_TARGET, 0.85f, 1.3f);
        sound(source, SoundEvents.BEACON_POWER_SELECT, 0.6f, 1.7f);
        sound(source, SoundEvents.BREEZE_SHOOT, 0.5f, 1.5f);
        // Recoil shake at launch.
        traumaNear(0.14f, 22);
        // Burst from the source: particles thrown forward and outward at launch.
        for (int i = 0; i < 12; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(wireFrom().add(out.scale(reach() * 0.1)), dir.scale(0.26 + rnd.nextDouble() * 0.2).add(out.scale(0.05)),
                    9 + rnd.nextInt(6), 0.05f * scale, VOLT, CORE_WHITE, 0f, 0.94f);
        }
    }

    private void travelAct() {
        // Push the target while the beam is in flight.
        pressTarget(0.28f);
        if (age % 3 == 0) {
            // Crackle along the beam every third tick.
            sound(wireAt(0.5), SoundEvents.COPPER_HIT, 0.26f, 1.65f + rnd.nextFloat() * 0.25f);
        }
        // Sparks scattered along the beam.
        for (int i = 0; i < 2; i++) {
            double k = rnd.nextDouble();
            mote(wireAt(k).add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(reach() * 0.05)),
                    aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.07), 7 + rnd.nextInt(5), 0.04f * scale,
                    FILAMENT, VOLT, 0f, 0.92f);
        }
    }

    private void strikeAct() {
        struck = true;
        flash = 1f;
        sound(impactPoint, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.9f, 1.3f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.6f);
        sound(impactPoint, SoundEvents.FIREWORK_ROCKET_BLAST, 0.55f, 1.2f);
        traumaNear(0.40f, 26);

        if (missed) {
            var g = groundAt(impactPoint.x, impactPoint.z);
            for (int i = 0; i < 18; i++) {
                // A unit direction on a flat horizontal ring. Motes start 0.12 out from the ground
                // point and are thrown outward with some upward lift.
                var out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
                mote(g.add(0, 0.06, 0).add(out.scale(0.12)),
                        out.scale(0.12 + rnd.nextDouble() * 0.14).add(0, 0.05 + rnd.nextDouble() * 0.06, 0),
                        14 + rnd.nextInt(10), 0.05f * scale, VOLT, FILAMENT, 0.016f, 0.94f);
            }
            sound(g, SoundEvents.COPPER_HIT, 0.5f, 1.1f);
            // A miss returns before strikeTarget, so no hit reaction is applied and no target
            // sparks appear.
            return;
        }

        strikeTarget(0.95f, React.CONVULSE);
        // Burst of sparks off the target.
        for (int i = 0; i < 24; i++) {
            var out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            mote(onTargetBody(), out.scale(0.14 + rnd.nextDouble() * 0.22), 12 + rnd.nextInt(10), 0.055f * scale,
                    rnd.nextInt(3) == 0 ? CORE_WHITE : VOLT, FILAMENT, 0f, 0.94f);
        }
    }

    private void siphonAct() {
        if (missed) {
            // On a miss the beam just fades by 0.1 per tick and no beads are spawned. As a result
            // arrived stays 0 and holdAct only fades the band.
            beam = Math.max(0f, beam - 0.10f);
            return;
        }
        // Sparks and crackle off the target while the beads are drawn back.
        if (age % 3 == 0) {
            mote(onTargetBody(), jitter(0.04), 8 + rnd.nextInt(5), 0.045f * scale, VOLT, FILAMENT, 0f, 0.92f);
            sound(targetCenter, SoundEvents.COPPER_HIT, 0.22f, 1.75f + rnd.nextFloat() * 0.2f);
        }
        // Release beads evenly across the siphon window.
        int want = Math.min(BEADS, 1 + (int) ((age - siphonTick) / (float) Math.max(1, siphonEnd - siphonTick) * BEADS));
        while (sent < want) {
            Bead b = new Bead();
            // Each bead starts at the impact end of the beam (along 1) and heads for the source
            // (along 0).
            b.along = 1.0;
            // Starting speed; beads accelerate on the way home.
            b.speed = 0.055 + rnd.nextDouble() * 0.03;
            b.swirl = rnd.nextDouble() * Math.PI * 2;
            b.bornAt = age;
            beads.add(b);
            sent++;
        }
    }

    private void holdAct() {
        beam = Math.max(0f, beam - 0.14f);
        // If no bead ever arrived, as after a miss, there is no hold sound or sparks, only the
        // fading band.
        if (arrived <= 0) {
            band = Math.max(0f, band - 0.05f);
            return;
        }
        if (!held) {
            held = true;
            sound(source, SoundEvents.BEACON_ACTIVATE, 0.55f, 1.55f);
            sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 1.35f);
        }
        // Let the band fade slowly.
        band = Math.max(0f, band - 0.022f);
        if (age % 2 == 0) {
            mote(onCasterBody(), jitter(0.03), 9 + rnd.nextInt(5), 0.04f * scale, VOLT, CORE_WHITE, 0f, 0.93f);
        }
        // Periodic chime from the charged caster.
        if (age % 5 == 0) {
            sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 1.6f + rnd.nextFloat() * 0.25f);
        }
    }

    private void advanceBeads() {
        var it = beads.iterator();
        while (it.hasNext()) {
            Bead b = it.next();
            // A bead marked home stays in the list for the rest of its arrival tick, where
            // drawBeads skips it. It is removed on the next pass.
            if (b.home) {
                it.remove();
                continue;
            }
            // Speed grows geometrically by 7.5% per tick. A bead starting at 0.055 needs about 12
            // ticks to travel from 1 to 0, and one starting at 0.085 needs about 9.
            b.speed *= 1.075;
            b.along -= b.speed;
            b.swirl += 0.42;
            if (b.along <= 0) {
                // Clamping to zero and setting home ensures each bead is counted into arrived only
                // once.
                b.along = 0;
                b.home = true;
                arrived++;
                band = 1f;
                flash = Math.max(flash, 0.55f);
                // The pickup pitch climbs by 0.06 with each arrival, from 1.36 for the first bead
                // to 1.84 for the ninth.
                sound(source, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.34f, 1.3f + arrived * 0.06f);
                for (int i = 0; i < 4; i++) {
                    mote(onCasterBody(), jitter(0.05), 10 + rnd.nextInt(6), 0.05f * scale, CORE_WHITE, VOLT, 0f, 0.93f);
                }
            }
        }
    }

    @Override
protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once fade is almost gone. The draw calls run in order: charge, beam,
        // contact, beads, then band.
        if (fade <= 0.03f) return;
        drawGather(b, cam, camLeft, camUp, t);
        drawBeam(b, cam, camLeft, camUp, t);
        drawContact(b, cam, camLeft, camUp, t);
        drawBeads(b, cam, camLeft, camUp, t);
        drawBand(b, cam, camLeft, camUp, t);
    }

    /** The charge gathering just ahead of the source before the beam fires. */
    private void drawGather(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The gathered charge is drawn only until the beam fires, and only once gather has built
        // past a trace.
        if (fired || gather <= 0.04f) return;
        float a = gather * fade;
        float r = (float) (reach() * 0.13);
        Vec3 at = source.add(dir.scale(r * 1.2)); // held just ahead of the source, toward the target
        FxGeometry.disc(b, cam, at, dir, r, 18, CORE_WHITE, VOLT, 0.65f * a, 0.20f * a);
        FxGeometry.ringDir(b, cam, at.x, at.y, at.z, dir, r * 1.5f, r * 0.18f, VOLT, 0.5f * a, 18);
        FxGeometry.starBurst(b, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.8f, r * 0.35f, 4,
                CORE_WHITE, VOLT, 0.35f * a, t * 0.3f);
        // The filament: thin arcs reaching from the charge along the aim.
        for (int i = 0; i < 2; i++) {
            // The two arcs end near 35% and 65% of the way along the beam, each wobbling by up to
            // 10% of its length with t.
            FxGeometry.bolt(b, cam, camLeft, camUp, at, wireAt(0.35 + 0.3 * i + 0.1 * Math.sin(t * 0.3 + i)),
                    strikeSeed + i * 311L, 0.018f * scale, FILAMENT, 0.4f * a, 5);
        }
    }

    /** The beam: a core cylinder braided with bolts, with a collar flaring at the source. */
    private void drawBeam(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (beam <= 0.04f) return;
        float a = beam * fade;
        float w = bore();
        var from = wireFrom();
        var to = wireTo();
        // The radius is multiplied by bore(), so the core and all three bolts narrow as beads come
        // home.
        float r = (float) (reach() * 0.045) * w * scale;
        // Core cylinder.
        FxGeometry.cylinder(b, cam, from, to, r * 1.6f, r * 1.2f, CORE_SIDES,
                VOLT, CORE_WHITE, 0.30f * a, 0.45f * a);
        // Three bolts at different widths and seeds, so the column looks like it is writhing with current.
        FxGeometry.bolt(b, cam, camLeft, camUp, from, to, strikeSeed, r * 2.4f, CORE_WHITE, 0.85f * a, BOLT_JOINTS);
        FxGeometry.bolt(b, cam, camLeft, camUp, from, to, strikeSeed + 97L, r * 5.0f, FILAMENT, 0.34f * a, BOLT_JOINTS);
        FxGeometry.bolt(b, cam, camLeft, camUp, from, to, strikeSeed + 613L, r * 8.5f, DEEP_VIOLET, 0.16f * a, BOLT_JOINTS);
        // Collar flare at the source.
        float collar = (float) (reach() * 0.11) * w;
        FxGeometry.ringDir(b, cam, from.x, from.y, from.z, dir, collar, collar * 0.2f, VOLT, 0.55f * a, HOOP_SIDES);
        FxGeometry.disc(b, cam, from, dir, collar * 0.75f, HOOP_SIDES, CORE_WHITE, VOLT, 0.5f * a, 0.12f * a);
    }

    /** Hoops, a disc and a flare at the beam's end. */
    private void drawContact(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (beam <= 0.04f && flash <= 0.04f) return;
        // Contact visuals follow whichever is stronger: a steady 55% of the beam, or the decaying
        // flash. The flash drops by 16% per tick and falls below 0.04 about 19 ticks after a
        // strike.
        float a = Math.max(beam * 0.55f, flash) * fade;
        Vec3 at = wireTo();
        // Scaled to the target's size; hoops slide back from the contact point, widening and fading.
        double s = victimSpan() * 0.6;
        for (int i = 0; i < CONTACT_HOOPS; i++) {
            // back cycles from 0 to 1 over time, with the hoops a third of a cycle apart. Each
            // hoop slides 0.55 × s back from the contact point. Its radius grows from 0.16 to 0.54
            // of s while its alpha falls to zero.
            double back = (t * 0.05 + i / (double) CONTACT_HOOPS) % 1.0;
            Vec3 hoop = at.subtract(dir.scale(s * 0.55 * back));
            float r = (float) (s * (0.16 + back * 0.38));
            FxGeometry.ringDir(b, cam, hoop.x, hoop.y, hoop.z, dir, r, r * 0.13f, VOLT,
                    0.42f * a * (1f - (float) back), HOOP_SIDES);
        }
        FxGeometry.disc(b, cam, at.subtract(dir.scale(s * 0.05)), dir, (float) (s * 0.22 * (0.7f + flash * 0.8f)),
                HOOP_SIDES, CORE_WHITE, FILAMENT, 0.55f * a, 0.10f * a);
        FxGeometry.starBurst(b, cam, camLeft, camUp, at.x, at.y, at.z, (float) (s * 0.3) * (0.5f + flash),
                (float) (s * 0.05), 5, CORE_WHITE, VOLT, 0.45f * a, t * 0.18f);
    }

    /** Beads travelling back along the beam, each a spark with a short tail. */
    private void drawBeads(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (beads.isEmpty()) return;
        float r = (float) (reach() * 0.075) * scale;
        for (Bead bead : beads) {
            if (bead.home) continue;
            Vec3 at = wireAt(bead.along).add(aroundAim(bead.swirl).scale(r * 0.9));
            // A new bead fades in over two ticks, with alpha factors 0.3, 0.8 and then 1.0 after
            // birth.
            float a = fade * (float) Math.min(1.0, (age - bead.bornAt) * 0.5 + 0.3);
            FxGeometry.spark(b, cam, camLeft, camUp, at.x, at.y, at.z, r * 0.8f, CORE_WHITE, VOLT, 0.9f * a);
            FxGeometry.starBurst(b, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.6f, r * 0.3f, 4, VOLT, CORE_WHITE,
                    0.4f * a, t * 0.5f);
            // The tail starts on the beam's axis one tenth further toward the impact and ends at
            // the bead's swirled position, or at the impact end once along is above 0.9.
            Vec3 tail = wireAt(Math.min(1.0, bead.along + 0.1));
            FxGeometry.segment(b, cam, camLeft, camUp, tail, at, r * 0.45f, FILAMENT, 0.45f * a);
        }
    }

    /** Bobbing rings around the caster's posed body, with arcs crossing between them. */
    private void drawBand(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (band <= 0.04f || bandAt == null) return;
        float a = band * fade;
        // The ring radius clears the body's half-width by 22% and adds 5% of the reach.
        double r = half() * BAND_CLEAR + reach() * 0.05;
        for (int i = 0; i < BAND_RINGS; i++) {
            // With three rings the offsets are -0.16, 0 and +0.16 of the reach about the body
            // centre, before the bob is added.
            double lift = (i - (BAND_RINGS - 1) / 2.0) * reach() * 0.16;
            double bob = Math.sin(t * 0.14 + i * 1.7) * reach() * 0.04;
            Vec3 at = bandAt.add(0, lift + bob, 0);
            float rr = (float) (r * (0.86 + 0.14 * Math.cos(t * 0.12 + i)));
            FxGeometry.ringDir(b, cam, at.x, at.y, at.z, UP, rr, (float) (reach() * 0.022), VOLT, 0.5f * a, 24);
            // thin bright ring just outside each loop
            FxGeometry.ringDir(b, cam, at.x, at.y, at.z, UP, rr * 1.05f, (float) (reach() * 0.010), CORE_WHITE, 0.3f * a, 24);
        }
        // Arcs from inside the band out to the rings.
        for (int i = 0; i < BAND_RINGS; i++) {
            // The arcs are spaced 120 degrees apart and rotate with t. Each runs from 35% of the
            // ring radius out to the ring radius, at a height that bobs with t.
            double ang = t * 0.1 + i * (Math.PI * 2 / BAND_RINGS);
            Vec3 on = bandAt.add(Math.cos(ang) * r, Math.sin(t * 0.2 + i) * reach() * 0.16, Math.sin(ang) * r);
            Vec3 in = bandAt.add(Math.cos(ang) * r * 0.35, Math.sin(t * 0.2 + i) * reach() * 0.10,
                    Math.sin(ang) * r * 0.35);
            FxGeometry.bolt(b, cam, camLeft, camUp, in, on, strikeSeed + i * 419L, 0.020f * scale, FILAMENT, 0.4f * a, 3);
        }
    }

    /**
     * A returning spark. along is its position on the beam (1 at impact, 0 at source), speed is
     * the distance it moves per tick, swirl is its angle around the aim, bornAt is the age when it
     * spawned, and home marks arrival.
     */
    private static final class Bead {
        double along;
        double speed;
        double swirl;
        int bornAt;
        boolean home;
    }
}
