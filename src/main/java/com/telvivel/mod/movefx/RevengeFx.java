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
 * Visual for the Revenge move: four blows open wounds on the user, their blood runs over the
 * body into the fist and fills a banded column there, and the column is then thrown back at the
 * target as one spear per filled band (at least one). After the throw the bands empty one by one.
 */
final class RevengeFx extends AbstractMoveFx {

    private static final int SOAK = 0xFF6E101C;      // dark blood
    private static final int WET_RED = 0xFFB4202E;   // the rivulets and the column
    private static final int LIT_RED = 0xFFE8465A;   // bursts, lit bands
    private static final int RELEASE_WHITE = 0xFFFFF2EE; // the release flash and spears

    /** Beat indices below are given against this nominal duration and scaled by {@link #beat(int)}. */
    private static final int NOMINAL = 48;
    /** Blow timings as fractions of the duration: the first blow, then the step between blows. */
    private static final float BLOW_FIRST_P = 0.035f, BLOW_STEP_P = 0.042f;
    private static final int TAKE_END_N = 18;
    private static final int GIVE_N = 30, EMPTY_N = 34, LAST_BEAT_N = 44;
    /** Bounds for the give beat as fractions of the duration. */
    private static final float GIVE_FLOOR_P = 0.5f, GIVE_CEIL_P = 0.6f;
    // Per-wound angle around the user and height fraction of its box.
    private static final double[] BLOW_ANGLE = {0.9, -1.35, 2.9, 0.1};
    private static final double[] BLOW_HEIGHT = {0.78, 0.52, 0.6, 0.7};

    private static final int BLOWS = 4;
    /** Ticks a wound's rivulet takes to drain fully into the fist. */
    private static final int DRAIN_TICKS = 5;
    private static final int RIVULET_POINTS = 7;
    /** Bands on the column; one per drained wound. */
    private static final int BANDS = 4;
    private static final int BAND_SIDES = 14, COLUMN_SIDES = 10;
    private static final int SPEAR_TICKS = 8;
    /** Fraction of a rivulet's length that runs over the body before it leaves for the hand. */
    private static final double SURFACE_RUN = 0.75;
    private static final int MAX_DROPS = 9;

    private static final float HALF_PI = 1.5708F;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** A wound: an angle around the user's up axis and a height fraction of its box. */
    private static final class Wound {
        double angle;
        double height;
        int born = -1; // -1 = not yet opened
        boolean full; // its band has been added to the column
    }

    private static final class Drop {
        Vec3 pos, prev;
        Vec3 vel;
        float size;
        boolean resting;
        int age, life;
    }

    private final Entity user;
    private final Wound[] wounds = new Wound[BLOWS];
    private final List<Drop> drops = new ArrayList<>();

    private final int[] blowAt = new int[BLOWS];
    private final int takeEnd, giveAt, emptyAt, lastBeat;
    private int banded;
    private int thrown;
    private float giveFlash;
    /** Brace boost right after a blow, decaying each tick. */
    private float takeReel;
    private boolean given;
    /** Set once when the blows are over and the throw winds up. */
    private boolean crossing;

    RevengeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // The give beat is the scaled nominal beat clamped into [GIVE_FLOOR_P, GIVE_CEIL_P] of the
        // duration; e.g. duration 48 gives beat(30)=30, inside [24, 29], so giveAt is 29.
        giveAt = Math.min(Math.round(duration * GIVE_CEIL_P),
                Math.max(Math.round(duration * GIVE_FLOOR_P), beat(GIVE_N)));
        // Ends the blows at least six ticks before the give beat so the wind-up at takeEnd + 1 and
        // the held column come before the throw; with duration 48, beat(18)=18, capped at 29 - 6 =
        // 23, so takeEnd is 18.
        takeEnd = Math.min(giveAt - 6, Math.max(4, beat(TAKE_END_N)));
        // Emptying starts at least two ticks after the give and at most four before the end;
        // duration 48 gives min(44, max(31, 34)) = 34.
        emptyAt = Math.min(duration - 4, Math.max(giveAt + 2, beat(EMPTY_N)));
        // Keeps the last drip inside the duration and after emptying begins; duration 48 gives
        // min(47, max(36, 44)) = 44.
        lastBeat = Math.min(duration - 1, Math.max(emptyAt + 2, beat(LAST_BEAT_N)));
        for (int i = 0; i < BLOWS; i++) {
            // Each blow lands no earlier than tick 1 + i and leaves room for the later blows
            // before takeEnd - 2, so blows stay in order on short durations; duration 48 gives
            // ticks 2, 4, 6 and 8 as rounded.
            blowAt[i] = Math.min(takeEnd - 2 - (BLOWS - 1 - i),
                    Math.max(1 + i, Math.round(duration * (BLOW_FIRST_P + BLOW_STEP_P * i))));
            Wound w = new Wound();
            w.angle = BLOW_ANGLE[i];
            w.height = BLOW_HEIGHT[i];
            wounds[i] = w;
        }
    }

    /** A beat given against {@link #NOMINAL} scaled onto this effect's duration. */
    private int beat(int nominalBeat) {
        // Never below 1, so a beat never falls on tick 0; e.g. beat 30 on a 24-tick effect is
        // round(15.0) = 15.
        return Math.max(1, Math.round(nominalBeat * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0.0F ? 0.0F : (v > 1.0F ? 1.0F : v);
    }

    /** The user's drawn box, or a box around the source when the user is gone. */
    private AABB userBox() {
        // Without a live user the box is built around the source, reaching 1.2 below it and 0.6
        // above, so wounds and the fist still have a place.
        return (user == null || user.isRemoved())
                ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6))
                : drawnBox(user);
    }

    private double span() {
        // Floors the size measure at 0.9 so small boxes still give visible rivulets, columns and
        // drops.
        return Math.max(0.9, userBox().getSize());
    }

    /** Half the user's footprint, so wounds sit on the body's surface. */
    private double halfDepth() {
        AABB b = userBox();
        return Math.max(0.3, Math.max(b.getXsize(), b.getZsize()) * 0.5);
    }

    /** The aim direction flattened onto the ground plane. */
    private Vec3 flat() {
        Vec3 f = new Vec3(dir.x, 0.0, dir.z);
        // Falls back to +X when the aim is nearly vertical, because normalizing a near-zero vector
        // would give no usable direction.
        return f.lengthSqr() <= 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private Vec3 side() {
        Vec3 f = flat();
        return new Vec3(-f.z, 0.0, f.x); // perpendicular to flat() in the ground plane
    }

    private Vec3 woundOut(int i) {
        Wound w = wounds[i];
        // Angle 0 points along side() and pi/2 along flat(); rivulet() uses the same convention
        // through atan2(f, s).
        return side().scale(Math.cos(w.angle)).add(flat().scale(Math.sin(w.angle)));
    }

    /** Where a wound opens: on the side of the user's box at its height. */
    private Vec3 woundAt(int i) {
        AABB b = userBox();
        return new Vec3(b.getCenter().x, b.minY + b.getYsize() * wounds[i].height,
                b.getCenter().z).add(woundOut(i).scale(halfDepth() * 1.06));
    }

    /** A point just outside the user's box at the given angle and height. */
    private Vec3 onHide(double angle, double y) {
        AABB b = userBox();
        Vec3 out = side().scale(Math.cos(angle)).add(flat().scale(Math.sin(angle)));
        return new Vec3(b.getCenter().x, y, b.getCenter().z).add(out.scale(halfDepth() * 1.1));
    }

    /** The fist: in front of the user at hand height, taken through {@code orbAnchor}, then
     * shifted to the side and slightly down. */
    private Vec3 fist() {
        AABB b = userBox();
        Vec3 fallback = new Vec3(b.getCenter().x, b.minY + b.getYsize() * 0.36, b.getCenter().z)
                .add(flat().scale(halfDepth() + span() * 0.12));
        Vec3 h = orbAnchor(fallback);
        // orbAnchor may replace the fallback; the side and down shift are applied after it in
        // either case.
        return h.add(side().scale(span() * 0.24)).subtract(0.0, span() * 0.06, 0.0);
    }

    private float columnHeight() {
        return (float) (span() * 0.3);
    }

    private float columnRadius() {
        return (float) (span() * 0.1);
    }

    // ---- measures --------------------------------------------------------------------------

    /** How far wound i has drained at time t: 0 until it opens, 1 after {@link #DRAIN_TICKS}. */
    private float drained(int i, float t) {
        if (wounds[i].born < 0) return 0.0F;
        // Zero before the wound opens; the ratio reaches 1 exactly DRAIN_TICKS after born and is
        // clamped beyond that.
        return clamp01((t - wounds[i].born) / DRAIN_TICKS);
    }

    /** Column fill: filled bands over {@link #BANDS}. */
    private float fill() {
        return banded / (float) BANDS;
    }

    // ---- per-tick geometry ------------------------------------------------------------------

    /**
     * The point at {@code u} along wound i's rivulet: u=0 is the wound; up to
     * {@link #SURFACE_RUN} it runs over the body, turning the short way toward the hand and
     * climbing to its height; the rest goes straight to the fist at u=1.
     */
    private Vec3 rivulet(int i, double u) {
        Wound w = wounds[i];
        AABB b = userBox();
        Vec3 hand = fist();
        Vec3 toHand = hand.subtract(b.getCenter());
        double f = toHand.dot(flat()), s = toHand.dot(side());
        double handAngle = Math.atan2(f, s);
        // Wrapped into [-pi, pi] below, so the surface run never goes more than half way round the
        // body.
        double turn = handAngle - w.angle; // signed, the short way round
        while (turn > Math.PI) turn -= Math.PI * 2.0;
        while (turn < -Math.PI) turn += Math.PI * 2.0;
        double top = b.minY + b.getYsize() * w.height;
        double k = Math.min(1.0, u / SURFACE_RUN);
        Vec3 info = onHide(w.angle + turn * k, top + (hand.y - top) * k);
        // Up to SURFACE_RUN the point stays on the body; past it, k is capped at 1, so the
        // straight leg starts from the hand-height surface point.
        if (u <= SURFACE_RUN) return info;
        double t = (u - SURFACE_RUN) / (1.0 - SURFACE_RUN);
        return info.lerp(hand, t);
    }

    /** The point on the target's box opposite wound {@code i}'s side, at the wound's height,
     * where a spear lands. */
    private Vec3 mirrorAt(int i) {
        Wound w = wounds[i];
        // The negated direction puts the landing point on the target's far side from the wound's
        // angle, scaled by each half extent so it fits non-square boxes.
        Vec3 o = side().scale(-Math.cos(w.angle)).add(flat().scale(-Math.sin(w.angle)));
        double hx = targetBox.getXsize() * 0.5, hz = targetBox.getZsize() * 0.5;
        return new Vec3(targetCenter.x, targetBox.minY + targetBox.getYsize() * w.height,
                targetCenter.z).add(new Vec3(o.x * hx, 0.0, o.z * hz).scale(1.06));
    }

    @Override
    protected void onTick() {
        // Decays run before the new tick sets them, so a blow on this tick leaves takeReel and
        // giveFlash at exactly 1.
        giveFlash *= 0.84F;
        takeReel *= 0.72F;

        for (int i = 0; i < BLOWS; i++) if (age == blowAt[i]) take(i);
        if (age <= takeEnd) {
            braceSelf(Math.min(1.0F, 0.3F + 0.45F * fill() + 0.7F * takeReel));
            // Dripping while the blows land.
            if (age % 3 == 0)
                sound(fist(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.2F, 0.6F);
        }

        if (!given) {
            // A drained wound adds a band; until then its rivulet sheds motes.
            for (int i = 0; i < BLOWS; i++) {
                // Skips unopened wounds and wounds whose band is already counted, so each wound
                // adds at most one band.
                if (wounds[i].born < 0 || wounds[i].full) continue;
                if (drained(i, age) >= 1.0F) {
                    wounds[i].full = true;
                    // Capped at BANDS, which equals BLOWS, so fill() never goes above 1.
                    banded = Math.min(BANDS, banded + 1);
                    sound(fist(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.42F, 0.55F + 0.08F * banded);
                    sound(fist(), SoundEvents.CHAIN_HIT, 0.3F, 0.6F);
                } else if (age % 2 == 0) {
                    Vec3 at = rivulet(i, 0.35 + rnd.nextDouble() * 0.6);
                    mote(at, new Vec3(0.0, -0.03, 0.0).add(jitter(0.01)), 10 + rnd.nextInt(5),
                            0.035F, WET_RED, SOAK, 0.004F, 0.95F);
                }
            }
        }

        // The throw winds up once, right after the last blow.
        if (age == takeEnd + 1 && !crossing) {
            crossing = true;
            thrustSelf(0.0F);
            sound(fist(), SoundEvents.WIND_CHARGE_THROW, 0.5F, 0.65F);
            sound(fist(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.6F, 0.6F);
        }
        if (crossing && !given) {
            gatherSelf(0.55F);
            // Drops fall from the fist while the column is held.
            if (age % 4 == 0 && banded > 0) shedDrop();
        }

        // Fires once; setting given also stops band counting and the held-column drops above.
        if (age >= giveAt && !given) give();

        if (given && age >= emptyAt) {
            // Counts bands emptied in steps of three ticks from emptyAt; thrown only rises and
            // stops at BANDS.
            int out = (age - emptyAt) / 3;
            // thrown may exceed banded when fewer bands filled; measure() floors the lit count at
            // zero for that case.
            if (out > thrown && thrown < BANDS) {
                thrown = out; // one band empties every 3 ticks
                sound(fist(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.26F, 0.85F - 0.08F * thrown);
            }
            if (age == emptyAt + 2) shedDrop();
        }
        if (age == lastBeat)
            sound(fist(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.32F, 0.5F);

        advanceDrops();
    }

    /** A blow lands: opens wound i with sounds, shake, recoil and a burst of motes. */
    private void take(int i) {
        // Marking born first lets drained(), the rivulets and the incoming shard start from this
        // tick.
        wounds[i].born = age;
        Vec3 at = woundAt(i);
        sound(at, SoundEvents.PLAYER_ATTACK_STRONG, 0.85F, 0.72F + 0.05F * i);
        sound(at, SoundEvents.STONE_BREAK, 0.6F, 0.6F);
        sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.48F, 0.5F);
        traumaNear(0.15F, 20.0);
        takeReel = 1.0F;
        braceSelf(1.0F);
        recoilSelf(0.55F + 0.1F * i, 0.0F);
        for (int k = 0; k < 10; k++) {
            Vec3 out = side().scale((rnd.nextDouble() - 0.5) * 1.4)
                    .add(flat().scale((rnd.nextDouble() - 0.5) * 1.4))
                    .add(0.0, rnd.nextDouble() * 0.4, 0.0);
            // A random direction can be near zero; it then falls back to straight up instead of
            // normalizing it.
            out = out.lengthSqr() < 1.0e-6 ? UP : out.normalize();
            mote(at, out.scale(0.05 + rnd.nextDouble() * 0.05), 9 + rnd.nextInt(5), 0.04F,
                    LIT_RED, SOAK, 0.01F, 0.94F);
        }
    }

    /** Drops one blood drop from below the fist, at most {@link #MAX_DROPS} at a time. */
    private void shedDrop() {
        // Returns silently at the cap, so drops beyond MAX_DROPS are not queued.
        if (drops.size() >= MAX_DROPS) return;
        Drop d = new Drop();
        d.pos = fist().subtract(0.0, columnRadius() * 1.2, 0.0);
        d.prev = d.pos;
        d.vel = new Vec3((rnd.nextDouble() - 0.5) * 0.02, -0.02, (rnd.nextDouble() - 0.5) * 0.02);
        d.size = (float) (span() * 0.045);
        d.life = 90;
        drops.add(d);
    }

    /** The throw: knocks the target down and bursts one spray per filled band at the mirrored
     * wound points. */
    private void give() {
        given = true;
        giveFlash = 1.0F;
        strikeTarget(1.4F, React.KNOCKDOWN);
        faceplantTarget(3.0F);
        traumaNear(0.75F, 34.0);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1.0F, 0.85F);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.95F, 0.6F);
        sound(impactPoint, SoundEvents.ANVIL_LAND, 0.7F, 0.9F);
        sound(impactPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.85F, 0.5F);
        // One shot per filled band, and at least one.
        int shots = Math.max(1, banded);
        for (int i = 0; i < shots; i++) {
            Vec3 at = mirrorAt(i);
            for (int k = 0; k < 9; k++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(dir.scale(0.4)).normalize();
                mote(at, out.scale(0.16 + rnd.nextDouble() * 0.26).add(0.0, 0.06, 0.0),
                        12 + rnd.nextInt(10), 0.055F,
                        k % 3 == 0 ? RELEASE_WHITE : WET_RED, SOAK, 0.018F, 0.95F);
            }
        }
    }

    private void advanceDrops() {
        Iterator<Drop> it = drops.iterator();
        while (it.hasNext()) {
            Drop d = it.next();
            // prev is taken before the move so rendering can interpolate between the two positions
            // with the partial tick.
            d.prev = d.pos;
            if (!d.resting) {
                d.vel = d.vel.add(0.0, -0.035, 0.0).scale(0.98);
                d.pos = d.pos.add(d.vel);
                // The floor is read from the current box each tick, so a drop rests at wherever
                // the user's feet are now.
                if (d.pos.y <= userBox().minY + 0.03) { // settles at the user's feet
                    d.pos = new Vec3(d.pos.x, userBox().minY + 0.03, d.pos.z);
                    d.resting = true;
                    sound(d.pos, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.14F, 1.4F);
                }
            }
            // Resting drops keep ageing and are removed after life ticks, so the pool empties by
            // itself.
            if (++d.age >= d.life) it.remove();
        }
    }

    // ---- rendering -------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            float t) {
        incoming(buffer, cam, t);
        rivulets(buffer, cam, camLeft, camUp, t);
        measure(buffer, cam, camLeft, camUp, t);
        spears(buffer, cam, camLeft, camUp, t);
        dropped(buffer, cam, t);
    }

    /** A shard flying into each wound for 3 ticks after it opens. */
    private void incoming(VertexConsumer buffer, Vec3 cam, float t) {
        for (int i = 0; i < BLOWS; i++) {
            if (wounds[i].born < 0) continue;
            // k runs from 0 at the blow to 1 three ticks later; the shard then stops and its base
            // closes in from 1.2 spans out to 0.2.
            float k = clamp01((t - wounds[i].born) / 3.0F);
            if (k >= 1.0F) continue;
            Vec3 tip = woundAt(i);
            Vec3 base = tip.add(woundOut(i).scale(span() * (1.2 - k)))
                    .add(0.0, span() * 0.15 * (1.0F - k), 0.0);
            FxGeometry.shard(buffer, cam, base, tip, (float) (span() * 0.1), SOAK, LIT_RED,
                    0.8F * (1.0F - k) * fade);
        }
    }

    /** Each opened wound's rivulet, shrinking toward the fist as it drains. */
    private void rivulets(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            float t) {
        Vec3[] pts = new Vec3[RIVULET_POINTS];
        for (int i = 0; i < BLOWS; i++) {
            if (wounds[i].born < 0) continue;
            float run = drained(i, t);
            if (run >= 1.0F) continue;
            for (int k = 0; k < RIVULET_POINTS; k++) {
                // Sample points start at the drained fraction, so the rivulet shrinks from the
                // wound end toward the fist; with run 0.5 and seven points, u steps 0.5, 0.583 and
                // so on to 1.
                double u = run + (1.0 - run) * k / (RIVULET_POINTS - 1);
                pts[k] = rivulet(i, u);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    (float) (span() * 0.055), (float) (span() * 0.02),
                    WET_RED, SOAK, 0.75F * fade, 0.35F * fade);
        }
    }

    /** The column at the fist: blood fill, band rings, a cup below and a strain ring while the
     * throw is held. */
    private void measure(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            float t) {
        Vec3 f = fist();
        float h = columnHeight(), r = columnRadius();
        // After the throw the fill disappears at once while the band rings empty one at a time.
        float level = given ? 0.0F : fill();
        // Before the throw this equals banded; after it, lit bands drop as thrown rises and stay
        // at zero or more.
        int bandsOn = given ? Math.max(0, banded - thrown) : Math.round(fill() * BANDS);
        float alpha = 0.85F * fade;
        Vec3 foot = f.subtract(0.0, h * 0.5, 0.0);

        // The blood filled up to its level.
        if (level > 0.02F) {
            Vec3 top = foot.add(0.0, h * level, 0.0);
            FxGeometry.cylinder(buffer, cam, foot, top, r * 0.92F, r * 0.92F, COLUMN_SIDES,
                    SOAK, WET_RED, alpha, alpha);
            FxGeometry.disc(buffer, cam, top, UP, r * 0.92F, COLUMN_SIDES, LIT_RED, WET_RED,
                    alpha, alpha * 0.5F); // the meniscus
        }
        // Band rings, lit for each band still held.
        for (int i = 0; i < BANDS; i++) {
            // Ring heights are 0.16, 0.42, 0.68 and 0.94 of the column height, so all four stay
            // inside it.
            double y = h * (0.16 + 0.26 * i);
            Vec3 c = foot.add(0.0, y, 0.0);
            boolean on = i < bandsOn;
            float a = (on ? 0.9F : 0.3F) * fade;
            Vec3 prev = MoveFxDraw.onFlatRing(c, r * 1.2F, 0.0);
            for (int k = 1; k <= BAND_SIDES; k++) {
                Vec3 next = MoveFxDraw.onFlatRing(c, r * 1.2F, 2.0 * Math.PI / BAND_SIDES * k);
                FxGeometry.cylinder(buffer, cam, prev, next, r * 0.13F, r * 0.13F, 4,
                        on ? LIT_RED : SOAK, on ? WET_RED : SOAK, a, a * 0.8F);
                prev = next;
            }
        }
        // The cup under the column.
        FxGeometry.sphereBand(buffer, cam, foot.subtract(0.0, r * 0.6, 0.0), UP, r * 1.05F,
                -HALF_PI, 0.0F, 2, COLUMN_SIDES, SOAK, WET_RED, 0.55F * fade, 0.7F * fade);
        // Strain ring while the throw is held.
        if (crossing && !given)
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, f, r * 2.0F, r * 0.1F, WET_RED,
                    0.3F * fill() * fade, 16);
    }

    /** The spears flying into the target for {@link #SPEAR_TICKS} after the throw, and the
     * release flash. */
    private void spears(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!given) return;
        // Spears are timed against the give beat, so they run SPEAR_TICKS ticks from there
        // whatever the later age.
        float k = clamp01((t - giveAt) / SPEAR_TICKS);
        if (k >= 1.0F) return;
        float left = 1.0F - k;
        // Must match the shot count in give() so the spears land where the sprays burst.
        int shots = Math.max(1, banded);
        for (int i = 0; i < shots; i++) {
            Vec3 at = mirrorAt(i);
            Vec3 in = at.subtract(dir.scale(Math.max(0.6, targetBox.getSize()) * (1.1 - k)));
            FxGeometry.shard(buffer, cam, in, at, (float) (targetBox.getSize() * 0.085),
                    RELEASE_WHITE, WET_RED, 0.9F * left * fade);
            FxGeometry.disc(buffer, cam, at.subtract(dir.scale(0.04)), dir,
                    (float) (targetBox.getSize() * (0.12 + 0.30 * k)), 12, RELEASE_WHITE,
                    WET_RED, 0.7F * left * fade, 0.0F);
        }
        // giveFlash decays by 0.84 per tick, so from 1 it drops under 0.03 after about 21 ticks
        // and the flash is then skipped.
        if (giveFlash > 0.03F) {
            Vec3 f = fist();
            FxGeometry.cylinder(buffer, cam, f, f.add(dir.scale(Math.max(0.8, span() * 0.9))),
                    columnRadius() * 1.2F, 0.02F, 10, RELEASE_WHITE, WET_RED,
                    0.8F * giveFlash * fade, 0.0F);
            Vec3 g = ground();
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z,
                    (float) (targetBox.getSize() * (0.6 + 2.0 * (1.0F - giveFlash))),
                    (float) (targetBox.getSize() * 0.18), SOAK, 0.45F * giveFlash * fade, 28);
        }
    }

    private void dropped(VertexConsumer buffer, Vec3 cam, float t) {
        if (drops.isEmpty()) return;
        // The partial tick is clamped into [0, 1] so interpolation never runs past the last step
        // or behind the previous one.
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Drop d : drops) {
            Vec3 at = d.prev.lerp(d.pos, pt);
            if (d.resting) {
                FxGeometry.disc(buffer, cam, at.add(0.0, 0.02, 0.0), UP, d.size * 1.8F, 9,
                        SOAK, WET_RED, 0.45F * fade, 0.0F);
            } else {
                FxGeometry.shard(buffer, cam, at.add(0.0, d.size * 1.6, 0.0), at, d.size * 0.6F,
                        WET_RED, LIT_RED, 0.85F * fade);
            }
        }
    }
}
