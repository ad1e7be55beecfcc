package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Bone Club: a bone club is raised, whipped down onto the target with a
 *  single crack (flash, shards, bone motes, dust rings and a ground scuff),
 *  held briefly, then lowered to rest. */
final class BoneClubFx extends AbstractMoveFx {

    private static final int BONE_PALE = 0xFFF2EAD6;
    private static final int BONE_MID  = 0xFFCDC0A4;
    private static final int BONE_DARK = 0xFF867C64;
    private static final int DUST      = 0xFF6B6255;
    private static final int AIR       = 0xFF9A958C;
    private static final int FLASH_WHITE = 0xFFFFFFFF;

    // Phase beats at the nominal 44-tick duration.
    private static final int NOMINAL_TICKS = 44;
    private static final int RAISE_END   = 12;  // gather: club raised
    private static final int SWING_START = 12;
    private static final int CONTACT_TICK = 22; // bone arrives
    private static final int LOWER_START = 32;  // hold, then lower
    private static final int MOVE_END    = 44;

    private static final float FOLLOW_TICKS = 9f;
    private static final float FOLLOW_OVERRUN = 0.18f;

    // Bone geometry: slim shaft + a big knob at the head.
    private static final int SHAFT_SIDES = 8;
    private static final int HEAD_SIDES = 9;
    private static final float POLE = 1.5708f;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private final Entity user;

    private static final int WAKE_POINTS = 8;
    private static final double WAKE_MIN_SPAN_SQ = 0.10;
    private static final int CHIPS = 9;
    private static final int CHIP_LIFE = 26;
    private static final int DUST_RING_LIFE = 14;
    private static final int INNER_RING_LIFE = 8;   // tight secondary ring
    private static final int SCUFF_PANELS = 5;       // arc-scuff panels
    private static final float SCUFF_RISE = 2.0f;    // scuff fade-in ticks
    private static final float SCUFF_FALL = 6.0f;    // scuff fade-out ticks
    private static final float HIT_POWER = 1.30f;
    private static final float HIT_TRAUMA = 0.7f;
    private static final float FLASH_DECAY = 0.74f;

    private static final class Chip { Vec3 from = Vec3.ZERO; Vec3 vel = Vec3.ZERO; Vec3 lie = new Vec3(1, 0, 0); Vec3 turnAxis = UP; double spin; float len; float wide; int born; }

    private final Deque<Vec3> wake = new ArrayDeque<>();
    private final List<Chip> chips = new ArrayList<>();

    private final int raiseEnd, swingStart, contactTick, lowerStart, moveEnd;
    private Vec3 swingPoint;
    private boolean swung, landed, lowering;
    private float flash;
    private int crackedAt = -1;

    /**
     * Scales a nominal tick to the actual duration, never below 1. At duration 22, CONTACT_TICK 22
     * becomes round(22*22/44) = 11.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS)); }

    BoneClubFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.raiseEnd = beat(RAISE_END);
        this.swingStart = Math.max(raiseEnd, beat(SWING_START));
        // Contact stays at least 4 ticks after swing start, so the whip always spans a few frames.
        this.contactTick = Math.max(swingStart + 4, beat(CONTACT_TICK));
        this.lowerStart = Math.max(contactTick + 6, beat(LOWER_START));
        // Beats are clamped so each phase keeps a minimum length whatever the duration: swing at
        // least 4 ticks, hold and lower at least 6 each. So moveEnd can run past a short duration;
        // at 20 ticks the beats become 5, 5, 10, 16, 22.
        this.moveEnd = Math.max(lowerStart + 6, Math.min(duration, beat(MOVE_END)));
    }

    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
    private static float ease(float t) { return t * t * (3f - 2f * t); }

    /** Rodrigues rotation of v about a unit axis by angle theta (radians). */
    private static Vec3 turn(Vec3 v, Vec3 axis, double theta) {
        double c = Math.cos(theta); double s = Math.sin(theta);
        // Axis must be unit length, or the result is scaled and skewed.
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1.0 - c)));
    }

    /** User's body box, or a torso-size box around {@code source} when the
     *  user is gone. */
    private AABB body() {
        // A removed user falls back to a fixed box around source, so geometry keeps working after
        // the user despawns.
        if (user != null && !user.isRemoved()) return drawnBox(user);
        return new AABB(source.subtract(0.6, 1.1, 0.6), source.add(0.6, 0.5, 0.6));
    }
    /**
     * Never below 0.85, so small or degenerate boxes still give a visible club.
     */
    private double bulk() { return Math.max(0.85, body().getSize()); }
    /** Floor level of the effect. */
    private double fieldY() { double fy = source.y - Math.max(1.0, bulk() * 1.5); return Math.max(fy, Math.min(targetBox.minY, source.y - 0.4)); }
    /** Keeps effect points above the floor level. */
    private Vec3 above(Vec3 p) { return p.y < fieldY() + 0.1 ? new Vec3(p.x, fieldY() + 0.1, p.z) : p; }
    /** Grip point at hand height. */
    private Vec3 grip() { Vec3 o = orbAnchor(source); return new Vec3(o.x, Math.max(fieldY() + 0.7, o.y), o.z); }
    /**
     * The club is at least 1.5 long; shaft radius follows it at 4.8%, with a 0.08 floor.
     */
    private double clubLength() { return Math.max(1.5, bulk() * 1.4); }
    private float shaftRadius() { return (float) Math.max(0.08, clubLength() * 0.048); }
    /** The locked strike point, or the current impact point. */
    private Vec3 hit() { return swingPoint != null ? swingPoint : impactPoint; }

    /** Stowed: hangs below the hand with a slight forward lean. */
    private Vec3 carryAxis() { Vec3 k = new Vec3(dir.x * 0.3, -0.85, dir.z * 0.3); return k.lengthSqr() < 1.0e-6 ? UP.scale(-1) : k.normalize(); }
    /** Raised: above the head, tilted back away from the aim. */
    private Vec3 restAxis() { Vec3 k = new Vec3(-dir.x * 0.55, 1.0, -dir.z * 0.55); return k.lengthSqr() < 1.0e-6 ? UP : k.normalize(); }
    /** Contact: from the grip toward the strike point. */
    private Vec3 strikeAxis() { Vec3 k = hit().subtract(grip()); return k.lengthSqr() < 1.0e-6 ? new Vec3(dir.x, -0.45, dir.z).normalize() : k.normalize(); }
    /** Lowered rest: pointing down with a slight forward lean. */
    private Vec3 restLowAxis() { Vec3 k = new Vec3(dir.x * 0.35, -1.0, dir.z * 0.35); return k.lengthSqr() < 1.0e-6 ? UP.scale(-1) : k.normalize(); }

    /** 0 until the swing, accelerating whip from swing start to contact,
     *  then a short overrun past the strike. */
    private float swingK(float t) {
        if (t <= swingStart) return 0f;
        // Quadratic ramp, so the head speeds up into contact. Halfway through the swing k is 0.25,
        // not 0.5.
        if (t < contactTick) { float k = (t - swingStart) / Math.max(1, contactTick - swingStart); return k * k; }
        float e = Math.min(1f, (t - contactTick) / FOLLOW_TICKS);
        // After contact the value rises to 1.18 at half of FOLLOW_TICKS, then settles back to 1.
        // That gives a brief overrun past the strike.
        return 1f + FOLLOW_OVERRUN * (float) Math.sin(e * Math.PI);
    }

    /** Raise progress over the gather, eased to 1 at the raise end. */
    private float raiseK(float t) { return ease(clamp01(t / Math.max(1, raiseEnd))); }
    /** Presentation roll: one full turn over the raise. */
    private double roll(float t) { return Math.min(1f, t / Math.max(1, raiseEnd)) * Math.PI * 2.0; }

    /** Club axis at frame t: raise → swing → hold → lower to rest. */
    private Vec3 clubAxis(float t) {
        if (t <= swingStart) { float k = raiseK(t);
            // A sideways bow peaks mid-raise (sin of pi*k) and vanishes at both ends. The club
            // arcs forward while it moves between carry and raised.
            Vec3 bow = new Vec3(dir.x, 0, dir.z).scale(0.55 * Math.sin(k * Math.PI));
            Vec3 k2 = carryAxis().scale(1f - k).add(restAxis().scale(k)).add(bow);
            // Blending two opposite axes can cancel to near zero. UP stands in so normalize never
            // divides by zero.
            return k2.lengthSqr() < 1.0e-6 ? UP : k2.normalize(); }
        if (t >= lowerStart) { float k = ease(clamp01((t - lowerStart) / Math.max(1, moveEnd - lowerStart)));
            Vec3 k2 = strikeAxis().scale(1f - k).add(restLowAxis().scale(k));
            return k2.lengthSqr() < 1.0e-6 ? UP : k2.normalize(); }
        // The overrun above 1 is cut off for the axis, so it never turns past the strike
        // direction. The overrun shows only in reach, which allows up to 1.1.
        float k = Math.min(1f, swingK(t));
        Vec3 k2 = restAxis().scale(1f - k).add(strikeAxis().scale(k));
        return k2.lengthSqr() < 1.0e-6 ? UP : k2.normalize();
    }

    /** Reach: shortened during the raise, extended to the strike point
     *  through the swing and held, then drawn back to rest length while
     *  lowering. */
    private double clubReach(float t) {
        double rest = clubLength();
        if (t <= swingStart) return rest * (0.55 + 0.45 * raiseK(t));
        // The lowering starts from the full strike reach, or rest length if that is longer, so
        // reach does not jump at lowerStart.
        if (t >= lowerStart) { double lift = Math.max(rest, hit().distanceTo(grip()));
            float k = ease(clamp01((t - lowerStart) / Math.max(1, moveEnd - lowerStart)));
            return lift + (rest - lift) * k; }
        double extend = Math.max(rest, hit().distanceTo(grip()));
        // Reach may overshoot the strike distance by up to 10% during the overrun. swingK tops out
        // at 1.18, but the clamp holds it to 1.1.
        double k = Math.max(0f, Math.min(1.1f, swingK(t)));
        return rest + (extend - rest) * k;
    }

    /** Club head at frame t (kept above the floor level). */
    private Vec3 headAt(float t) { return above(grip().add(clubAxis(t).scale(clubReach(t)))); }
    /** The grip end of the club. */
    private Vec3 buttAt(float t) { return above(grip().subtract(clubAxis(t).scale(clubLength() * 0.2))); }

    @Override
    protected void onTick() {
        flash *= FLASH_DECAY;

        // Ticks up to raiseEnd only gather. The swing setup below runs once, on the first tick
        // after the raise.
        if (age <= raiseEnd) {
            gatherSelf(0.8f);
            if (age == 1) { sound(grip(), SoundEvents.BONE_BLOCK_HIT, 0.65f, 0.62f); sound(grip(), SoundEvents.GRAVEL_HIT, 0.35f, 0.7f); }
            if (age % 4 == 0) {
                sound(headAt(age), SoundEvents.BONE_BLOCK_HIT, 0.24f, 0.72f + age * 0.03f);
            }
            // Wake points trail the head along the raise.
            wake.addFirst(headAt(age));
            while (wake.size() > WAKE_POINTS) wake.removeLast();
            // Dust rising around the user.
            if (age % 2 == 0) {
                puff(new Vec3(source.x, fieldY() + 0.1, source.z).add(jitter(bulk() * 0.45)),
                        new Vec3(0, 0.018, 0).add(jitter(0.012)),
                        20 + rnd.nextInt(8), 0.18f, 0.022f, DUST, 0.16f);
            }
            return;
        }

        if (!swung) {
            swung = true;
            // The strike point is locked when the swing begins, so the club aims at a fixed spot
            // even if the target moves. onMissed may still retarget it before contact.
            swingPoint = impactPoint;
            thrustSelf(0f);
            sound(grip(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.95f, 0.55f);
            sound(grip(), SoundEvents.WIND_CHARGE_THROW, 0.7f, 0.7f);
        }

        if (age < contactTick) {                       // swing — the whip
            Vec3 tip = headAt(age);
            wake.addFirst(tip);
            while (wake.size() > WAKE_POINTS) wake.removeLast();
            if (age % 3 == 0) sound(tip, SoundEvents.WIND_CHARGE_THROW, 0.3f, 0.72f + (age - swingStart) * 0.05f);
            // Dust kicked up under the head.
            if (age % 2 == 0 && !hasHands()) {
                Vec3 at = new Vec3(tip.x, fieldY() + 0.1, tip.z);
                puff(at.add(jitter(0.25)), jitter(0.02).add(0, 0.02, 0), 18 + rnd.nextInt(8),
                        0.22f, 0.025f, DUST, 0.18f);
            }
            return;
        }

        // The crack fires once, on the first tick at or after contactTick, and that tick does
        // nothing else.
        if (!landed) { crack(); return; }              // the CRACK

        if (age < lowerStart) {                         // hold after contact
            braceSelf(0.35f);
            if (age % 3 == 0) sound(hit(), SoundEvents.GRAVEL_HIT, 0.26f, 0.8f + rnd.nextFloat() * 0.3f);
            return;
        }
        // The lowering sounds play only on the first lowering tick.
        if (!lowering) { lowering = true; sound(grip(), SoundEvents.BONE_BLOCK_HIT, 0.45f, 0.85f);
            sound(grip(), SoundEvents.GRAVEL_HIT, 0.3f, 0.95f); }
        // Settling dust while lowering.
        if (age % 4 == 0) {
            sound(grip(), SoundEvents.BONE_BLOCK_HIT, 0.2f, 1.05f + rnd.nextFloat() * 0.25f);
            puff(new Vec3(ground().x, fieldY() + 0.1, ground().z)
                    .add(jitter(bulk() * 0.6)), new Vec3(0, 0.012, 0).add(jitter(0.01)),
                    22 + rnd.nextInt(10), 0.26f, 0.02f, DUST, 0.14f);
        }
    }

    /** Contact: one crack — strikes the target, shakes nearby cameras, breaks
     *  off shards and throws bone motes and dust. */
    private void crack() {
        landed = true;
        // Stamps the crack tick. The dust ring and scuff draw only once this is non-negative, and
        // the star burst rotation is seeded from it.
        crackedAt = age;
        flash = 1f;
        // Guards the case where no swing tick ran, for example when duration clamping leaves no
        // gap before contact.
        if (swingPoint == null) swingPoint = impactPoint;
        strikeTarget(HIT_POWER, React.RATTLE);
        traumaNear(HIT_TRAUMA, 32.0);
        sound(hit(), SoundEvents.BONE_BLOCK_BREAK, 1.0f, 0.45f);
        sound(hit(), SoundEvents.MACE_SMASH_GROUND, 0.95f, 0.6f);
        sound(hit(), SoundEvents.PLAYER_ATTACK_CRIT, 0.9f, 0.55f);
        sound(hit(), SoundEvents.STONE_HIT, 0.6f, 0.55f);

        breakChips();

        // Bone motes burst from the target's body.
        for (int i = 0; i < 14; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(above(onTargetBody()), out.scale(0.16 + rnd.nextDouble() * 0.26)
                            .add(0, 0.10, 0), 12 + rnd.nextInt(10),
                    0.055f * scale, BONE_PALE, BONE_MID, 0.026f, 0.95f);
        }
        // Dust ring at the strike.
        for (int i = 0; i < 12; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(new Vec3(ground().x, fieldY() + 0.12, ground().z)
                    .add(out.scale(bulk() * 0.45)),
                    out.scale(0.05 + rnd.nextDouble() * 0.05).add(0, 0.02, 0),
                    26 + rnd.nextInt(14), 0.4f, 0.05f, DUST, 0.32f);
        }
    }

    /** Bone shards tumbling up and out from the strike point. */
    private void breakChips() {
        float r = shaftRadius();
        for (int i = 0; i < CHIPS; i++) {
            Chip c = new Chip();
            // Chips are spread evenly around the aim (2*pi/9 apart, matching CHIPS = 9), with up
            // to 0.5 rad of jitter. They are pushed partly along dir so they fly forward.
            Vec3 out = aroundAim(i * (Math.PI * 2 / 9) + rnd.nextDouble() * 0.5)
                    .add(dir.scale(0.2 + rnd.nextDouble() * 0.3)).normalize();
            c.from = above(hit().add(out.scale(r * 1.8)));
            c.vel = out.scale(0.14 + rnd.nextDouble() * 0.22)
                    .add(0, 0.12 + rnd.nextDouble() * 0.10, 0);
            // Falls back to dir or UP when the jittered vector is near zero, so normalize is never
            // given a zero vector.
            Vec3 lie = out.add(jitter(0.7)); c.lie = lie.lengthSqr() < 1.0e-6 ? dir : lie.normalize();
            Vec3 axis = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)); c.turnAxis = axis.lengthSqr() < 1.0e-6 ? UP : axis.normalize();
            c.spin = (rnd.nextDouble() - 0.5) * 0.9;
            c.len = (float) (clubLength() * (0.10 + rnd.nextDouble() * 0.09));
            c.wide = r * (0.28f + rnd.nextFloat() * 0.22f);
            c.born = age;
            chips.add(c);
        }
    }

    @Override
    protected void onMissed() {
        // Before contact, retarget the strike to the current impact point.
        if (!landed) swingPoint = impactPoint;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The flash decays by 0.74 each tick, so it drops below 0.03 about 12 ticks after the
        // crack; after that nothing is drawn.
        if (flash <= 0.03f) return;
        // Impact flash at the strike point: ring, disc, opening sheath,
        // knob lobes and a star burst, all fading with the flash.
        Vec3 at = above(hit());
        float r = (float) Math.max(0.7, targetBox.getSize() * 0.55);
        // The ring grows as the flash fades: 0.8r at the crack, up to 3.4r near the end.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, r * (0.80f + (1f - flash) * 2.6f),
                r * 0.16f, FLASH_WHITE, 0.85f * flash * fade, 26);
        FxGeometry.disc(buffer, cam, at.subtract(dir.scale(r * 0.08)), dir, r * (0.55f + 0.5f * flash), 18,
                FLASH_WHITE, BONE_PALE, 0.75f * flash * fade, 0f);
        Vec3 axis = clubAxis(t);
        // The side vector for the lobes rolls with the raise roll, so the lobes match those drawn
        // on the club.
        Vec3 side = turn(aroundAim(0), axis, roll(t));
        // An opening sheath along the club axis: pale-bone base, white tip.
        float open = 1f - flash;
        FxGeometry.cylinder(buffer, cam, at.subtract(axis.scale(r * 0.90)),
                at.add(axis.scale(r * (0.25f + open * 0.80f))), r * 0.10f,
                r * (0.55f + open * 0.85f), 14, BONE_PALE, FLASH_WHITE, 0f, 0.70f * flash * fade);
        // The knob end bursts open — two lobes of hot bone.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 lobe = at.add(side.scale(shaftRadius() * 1.35 * s));
            FxGeometry.sphereBand(buffer, cam, lobe, axis, shaftRadius() * (1.6f + flash * 0.8f),
                    -POLE, POLE, 2, 9, BONE_PALE, FLASH_WHITE, 0.45f * flash * fade, 0.80f * flash * fade);
        }
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, 0.28f, 0.10f, 5, BONE_PALE,
                FLASH_WHITE, 0.28f * flash * fade, crackedAt * 0.3f);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawClub(fog, cam, t);
        drawAir(fog, cam, camLeft, camUp, t);
        drawChips(fog, cam, t);
        drawDustRing(fog, cam, t);
        drawScuff(fog, cam, t);
    }

    private void drawClub(VertexConsumer fog, Vec3 cam, float t) {
        // Users with hands get no drawn club; drawAir uses edge streaks for them instead.
        if (hasHands()) return;                     // no club model for users with hands
        float a = 0.95f * fade;
        Vec3 axis = clubAxis(t);
        Vec3 head = headAt(t);
        Vec3 butt = buttAt(t);
        Vec3 side = turn(aroundAim(0), axis, roll(t));
        float r = shaftRadius();
        // Shaft: slim cylinder up to the knob neck.
        Vec3 neck = head.subtract(axis.scale(r * 3.2));
        FxGeometry.cylinder(fog, cam, butt, neck, r * 0.72f, r * 1.05f, SHAFT_SIDES, BONE_DARK, BONE_MID, a, a);
        // The big knob at the head, plus two side lobes so the head reads gnarled.
        FxGeometry.sphereBand(fog, cam, head.subtract(axis.scale(r * 1.1)), axis, r * 2.05f,
                -POLE, POLE, 2, HEAD_SIDES, BONE_DARK, BONE_PALE, a, a);
        for (int s = -1; s <= 1; s += 2) {
            Vec3 lobe = head.add(side.scale(r * 1.35 * s)).subtract(axis.scale(r * 0.15));
            FxGeometry.sphereBand(fog, cam, lobe, axis, r * 1.55f, -POLE, POLE, 2, HEAD_SIDES,
                    BONE_DARK, BONE_PALE, a, a);
        }
        FxGeometry.sphereBand(fog, cam, butt, axis, r * 1.05f, -POLE, POLE, 2, SHAFT_SIDES,
                BONE_DARK, BONE_MID, a, a);
    }

    private void drawAir(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (hasHands()) {                            // edge streaks instead of a wake ribbon
            if (t > contactTick + 5) return;
            float out = Math.max(0f, 1f - Math.max(0f, t - contactTick) / 5f);
            float w = (float) bulk() * 0.12f;
            float a = (t <= swingStart ? 0.12f : 0.28f * out) * fade;
            edgeFlow(fog, cam, camLeft, camUp, 1, 260L, w, AIR, DUST, a);
            edgeFlow(fog, cam, camLeft, camUp, -1, 260L, w, AIR, DUST, a);
            return;
        }
        // The wake needs three points and a span over about 0.32 blocks (WAKE_MIN_SPAN_SQ 0.10),
        // or the ribbon would collapse to a sliver. The wake shows until 5 ticks after contact.
        if (wake.size() < 3 || t > contactTick + 5) return;
        if (wake.getFirst().distanceToSqr(wake.getLast()) < WAKE_MIN_SPAN_SQ) return;
        // Fades linearly to zero over the 5 ticks after contact.
        float out = Math.max(0f, 1f - Math.max(0f, t - contactTick) / 5f);
        // Every frame redraws the full arc: the club's own tip is the fresh head.
        Vec3[] pts = new Vec3[wake.size() + 1];
        // The live head position comes first and the stored wake points follow it, so the ribbon
        // reaches the current frame between ticks.
        pts[0] = headAt(t);
        int i = 1; for (Vec3 p : wake) pts[i++] = p;
        float w = shaftRadius() * 5.5f;
        float a = t <= swingStart ? 0.12f : 0.28f * out;
        FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, w, w * 0.12f, AIR, DUST, a * fade, 0f);
    }
    private void drawChips(VertexConsumer fog, Vec3 cam, float t) {
        // Each chip flies under gravity while tumbling about its own axis.
        for (Chip c : chips) {
            float life = (t - c.born) / CHIP_LIFE;
            // Chips outside their 26-tick life are skipped but stay in the list.
            if (life < 0 || life >= 1) continue;
            double dt = t - c.born;
            // Simple ballistic path, with gravity 0.011 per tick squared, clamped above the floor.
            Vec3 at = above(c.from.add(c.vel.scale(dt)).subtract(0, 0.011 * dt * dt, 0));
            Vec3 lie = turn(c.lie, c.turnAxis, c.spin * dt);
            // Alpha falls off quadratically, so a chip stays nearly opaque until late in its life.
            FxGeometry.shard(fog, cam, at, at.add(lie.scale(c.len)), c.wide, BONE_DARK, BONE_PALE,
                    (1f - life * life) * 0.95f * fade);
        }
    }
    private void drawDustRing(VertexConsumer fog, Vec3 cam, float t) {
        if (crackedAt < 0) return;
        float k = clamp01((t - crackedAt) / DUST_RING_LIFE);
        if (k < 1f) { // one wide expanding dust ring
            // The wide ring grows from 0.5 to 2.9 times span over 14 ticks while its alpha falls
            // to zero.
            float r = (float) (Math.max(0.8, targetBox.getSize() * 0.6) * (0.5 + k * 2.4));
            FxGeometry.ring(fog, cam, ground().x, fieldY() + 0.06, ground().z, r,
                    (float) Math.max(0.25, targetBox.getSize() * 0.22),
                    DUST, 0.45f * (1f - k) * fade, 28);
        }
        // A tight secondary ring hugging the target's footprint that grows
        // and fades faster than the wide one.
        float inner = clamp01((t - crackedAt) / INNER_RING_LIFE);
        if (inner < 1f) {
            double span = Math.max(0.8, targetBox.getSize());
            float r = (float) (span * (0.25 + inner * 0.85));
            FxGeometry.ring(fog, cam, ground().x, fieldY() + 0.04, ground().z, r,
                    (float) (span * 0.16), DUST, 0.50f * (1f - inner) * fade, 24);
        }
    }

    /** The arc scuff: a fan of low {@link FxGeometry#wall}s along an arc
     *  around the strike, rising quickly then fading. */
    private void drawScuff(VertexConsumer fog, Vec3 cam, float t) {
        if (crackedAt < 0) return;
        float dt = t - crackedAt;
        if (dt < 0) return;
        float up = clamp01(dt / SCUFF_RISE);
        // The scuff envelope rises over 2 ticks and falls over 6, so it is gone 8 ticks after the
        // crack.
        float down = 1f - clamp01((dt - SCUFF_RISE) / SCUFF_FALL);
        float k = up * down;
        if (k <= 0.02f) return;
        double radius = bulk() * 0.7;
        double base = Math.atan2(dir.z, dir.x);
        Vec3 g = new Vec3(ground().x, fieldY() + 0.03, ground().z);
        Vec3 prev = null;
        for (int i = 0; i <= SCUFF_PANELS; i++) {    // N+1 fan points ⇒ N panels
            double f = i / (double) SCUFF_PANELS;
            // The fan covers 1.5 rad (about 86 degrees), centred on the aim direction.
            double a = base + (f - 0.5) * 1.5;
            Vec3 at = g.add(Math.cos(a) * radius, 0, Math.sin(a) * radius);
            if (prev != null) {
                FxGeometry.wall(fog, cam, prev, at, (float) (bulk() * 0.22 * k), DUST, AIR, 0.55f * k * fade, 0.1f * k * fade);
            }
            prev = at;
        }
    }
}
