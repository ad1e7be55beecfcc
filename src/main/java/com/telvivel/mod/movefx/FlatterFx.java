/*
 * Plays a timed flourish effect: a glowing script is drawn from the source to near the top of the
 * target, then a pulsing bulb with orbiting curls and hanging strands grows above the target, and
 * finally a dark tangle forms inside it. The constructor turns the duration into ordered tick
 * thresholds. onTick walks those phases once per tick, emitting particles and sounds and updating
 * the shared swell, knot and penFlash values and the curl and pour lists. The render methods read
 * that state with the partial tick t to draw each frame. Nothing draws until onTick has advanced
 * the relevant phase.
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

/** Flatter - a big loopy calligraphy flourish draws an absurd line of praise, then a huge flattered bulb swells on the target. */
final class FlatterFx extends AbstractMoveFx {
    private static final int SCRIPT_VIOLET = 0xFF8E3CE0;
    private static final int SCRIPT_PALE = 0xFFE2C6FF;
    private static final int BULB_BLUE = 0xFF7EC6FF;
    private static final int BULB_PALE = 0xFFDCF2FF;
    private static final int TANGLE_BLACK = 0xFF0D0916;

    /**
     * The *_N values are tick positions on a 48-tick timeline; beat rescales them to the real
     * duration.
     */
    private static final int NOMINAL_TICKS = 48;
    private static final int WRITE_START_N = 2;
    private static final int CLIMB_N = 16;
    private static final int EAR_N = 28;
    private static final int WOOZY_N = 30;
    private static final int KNOT_N = 40;
    private static final int END_N = 48;
    /**
     * Fraction of the script path spent dropping from the source to ground height.
     */
    private static final double DROP_AT = 0.10;
    private static final int SCRIPT_POINTS = 120;
    private static final int LOOPS = 5;
    private static final double CLIMB_TURNS = 1.75;
    /**
     * Past this fraction the climbing spiral is blended toward earPoint, by up to 35% at the end.
     */
    private static final double NOSE_AT = 0.94;
    private static final int CURL_STEP = 2;
    private static final int CURL_SEGS = 5;
    private static final int RIM_SEGS = 14;
    private static final int TANGLE_CORDS = 5;
    private static final int POURS = 4;
    private static final int POUR_SEGS = 4;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private record Curl(int born, double orbit, double lat, double radK, double spin, double tilt) {
    }

    private record Pour(int born, double phase) {
    }

    private final List<Curl> curls = new ArrayList<>();
    private final List<Pour> pours = new ArrayList<>();

    private final int writeStart;
    private final int climbTick;
    private final int earTick;
    private final int swellTick;
    private final int woozyTick;
    private final int knotTick;
    private final int curlLast;
    private final int endTick;
    private final float writeLen;
    private final double climbAt;
    private final float swellLen;
    private final float knotLen;

    private float swell;
    private float knot;
    private float penFlash;

    FlatterFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each threshold is forced at least a few ticks past the previous one, so the phases stay
        // in order even for very short durations. With duration 48 they are 2, 16, 28, 30, 40 and
        // 48. With 24, beat gives 1, 8, 14, 15, 20 and 24, but knotTick is pushed to 21 and
        // endTick to 27.
        this.writeStart = Math.max(1, this.beat(WRITE_START_N));
        this.climbTick = Math.max(this.writeStart + 6, this.beat(CLIMB_N));
        this.earTick = Math.max(this.climbTick + 6, this.beat(EAR_N));
        this.swellTick = this.earTick;
        this.woozyTick = Math.max(this.swellTick + 1, this.beat(WOOZY_N));
        this.knotTick = Math.max(this.woozyTick + 6, this.beat(KNOT_N));
        this.curlLast = this.knotTick;
        this.endTick = Math.max(this.knotTick + 6, this.beat(END_N));
        this.writeLen = Math.max(4, this.earTick - this.writeStart);
        // Fraction of pen progress where the ground loops end and the climb begins; with duration
        // 48 it is 14/26 ≈ 0.54. The spacing above keeps the denominator at least 12.
        this.climbAt = (double) (this.climbTick - this.writeStart) / (this.earTick - this.writeStart);
        this.swellLen = Math.max(4, this.knotTick - this.swellTick);
        // With duration 48 this is 6, so knot goes from 0 to 1 over ticks 40 to 45.
        this.knotLen = Math.max(2, this.endTick - this.knotTick - 2);
    }

    private int beat(int n) {
        // Rounds n scaled by duration/48, never below 1; for example n=30 at duration 24 gives 15.
        return Math.max(1, Math.round(n * this.duration / (float) NOMINAL_TICKS));
    }

    private double floorY() {
        return this.targetBox.minY;
    }

    private double girth() {
        // Widest horizontal extent of the target box, but at least 0.6, so thin targets still get
        // a visible effect.
        return Math.max(0.6, Math.max(this.targetBox.getXsize(), this.targetBox.getZsize()));
    }

    private double low() {
        // Ground-pass height: 0.3 × girth clamped to 0.2..0.9; the minimum girth of 0.6 gives
        // 0.18, which clamps to 0.2.
        return Math.min(0.9, Math.max(0.2, this.girth() * 0.3));
    }

    private double floorClear() {
        return this.girth() * 0.14;
    }

    private Vec3 side() {
        // dir rotated 90° about the vertical, flattened; falls back to +X when dir has no
        // horizontal part.
        Vec3 s = new Vec3(-this.dir.z, 0, this.dir.x);
        return s.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    private Vec3 groundStart() {
        return new Vec3(this.source.x, this.floorY() + this.low(), this.source.z).add(this.dir.scale(0.55));
    }

    private Vec3 groundEnd() {
        // Stops short of the target, stepped back against dir by 0.62 × girth, so the loops end in
        // front of it.
        return new Vec3(this.targetCenter.x, this.floorY() + this.low(), this.targetCenter.z)
                .subtract(this.dir.scale(this.girth() * 0.62));
    }

    private Vec3 earPoint() {
        // 20% of the box height below its top, set back against dir by 0.66 × girth.
        double y = this.targetBox.maxY - this.targetBox.getYsize() * 0.2;
        return new Vec3(this.targetCenter.x, y, this.targetCenter.z).subtract(this.dir.scale(this.girth() * 0.66));
    }

    private Vec3 bulbCenter() {
        // Floats 0.44 × girth above the box top. With swell at most 1, the radius stays at or
        // below about 0.357 × girth, so the bulb bottom stays above the box top.
        return new Vec3(this.targetCenter.x, this.targetBox.maxY + this.girth() * 0.44, this.targetCenter.z);
    }

    private float bulbRadius(float t) {
        // Radius pulses ±5% with time and is zero until swell starts rising.
        double breathe = 1.0 + 0.05f * Math.sin(t * 0.18);
        return (float) (this.girth() * 0.34 * this.swell * breathe);
    }

    /** Point along the calligraphy script at u in 0..1. */
    private Vec3 scriptPoint(double u) {
        // First segment: a straight drop from the source to groundStart.
        if (u <= DROP_AT) {
            double k = u / DROP_AT;
            return this.source.lerp(this.groundStart(), k);
        }
        // Second segment: LOOPS full turns of a sideways sine loop plus a slow 1.5-half-wave sway.
        // The lift (1 - cos) ranges from 0 to 0.9 r, and the result is clamped above floorY +
        // floorClear.
        if (u < this.climbAt) {
            double w = (u - DROP_AT) / (this.climbAt - DROP_AT);
            Vec3 a = this.groundStart();
            Vec3 b = this.groundEnd();
            Vec3 base = a.lerp(b, w);
            double r = Math.max(0.16, this.girth() * 0.22);
            double th = w * LOOPS * Math.PI * 2;
            Vec3 s = this.side();
            double lat = Math.sin(th) * r + Math.sin(w * Math.PI * 1.5) * r * 0.55;
            double lift = (1 - Math.cos(th)) * r * 0.45;
            Vec3 p = base.add(s.scale(lat)).add(0, lift, 0);
            return new Vec3(p.x, Math.max(this.floorY() + this.floorClear(), p.y), p.z);
        }
        // Third segment: 1.75 turns around the target, starting at the bearing of groundEnd. The
        // radius shrinks from 0.68 to 0.62 × girth while the height rises linearly from ground
        // height to ear height.
        double v = (u - this.climbAt) / (1.0 - this.climbAt);
        Vec3 near = this.groundEnd().subtract(this.targetCenter);
        double baseAngle = Math.atan2(near.z, near.x);
        double ang = baseAngle + v * CLIMB_TURNS * Math.PI * 2;
        double r = this.girth() * (0.68 - 0.06 * v);
        double y0 = this.floorY() + this.low();
        double y = y0 + (this.earPoint().y - y0) * v;
        Vec3 p = new Vec3(this.targetCenter.x + Math.cos(ang) * r, y, this.targetCenter.z + Math.sin(ang) * r);
        // At u=0.97 this is halfway through the tail, so k = 0.175.
        if (u > NOSE_AT) {
            double k = ((u - NOSE_AT) / (1.0 - NOSE_AT)) * 0.35;
            p = p.lerp(this.earPoint(), k);
        }
        return p;
    }

    /** Write progress 0..1, linear in time. */
    private float pen(float t) {
        // With duration 48 (writeStart 2, writeLen 26), t=15 gives 13/26 = 0.5; the result is
        // clamped to 0..1 before and after writing.
        return Math.min(1, Math.max(0, (t - this.writeStart) / this.writeLen));
    }

    @Override
    protected void onTick() {
        if (this.age == 1) {
            this.sound(this.source, SoundEvents.SOUL_ESCAPE.value(), 0.35f, 1.5f);
            this.sound(this.source, SoundEvents.VEX_CHARGE, 0.30f, 1.5f);
        }

        // Writing phase, including both ends, so the mote follows the pen tip from writeStart
        // through earTick.
        if (this.age >= this.writeStart && this.age <= this.earTick) {
            this.braceSelf(0.22f);
            // Re-armed each writing tick and decayed by 0.88 at the end of every tick, so the tip
            // star fades once writing stops.
            this.penFlash = 1.0f;
            Vec3 tip = this.scriptPoint(this.pen(this.age));
            this.mote(tip.add(this.jitter(0.05)), this.jitter(0.012), 8 + this.rnd.nextInt(4), 0.045f * this.scale, SCRIPT_PALE, SCRIPT_VIOLET, -0.001f, 0.92f);
            if (this.age % 3 == 0) {
                this.sound(tip, SoundEvents.SAND_STEP, 0.14f, 1.7f + this.rnd.nextFloat() * 0.2f);
            }
            if (this.age == this.climbTick) {
                this.sound(this.groundEnd(), SoundEvents.SOUL_ESCAPE.value(), 0.30f, 1.2f);
            }
        }

        // The script reaches the ear.
        if (this.age == this.earTick) {
            Vec3 tip = this.scriptPoint(1.0);
            this.sound(tip, SoundEvents.AMETHYST_BLOCK_PLACE, 0.40f, 1.5f);
            this.sound(tip, SoundEvents.ALLAY_ITEM_GIVEN, 0.30f, 0.80f);
        }

        // Swell phase, including both ends. With duration 48 it runs for ticks 28..40 (13 ticks),
        // while swellLen is 12, so swell clamps to 1 at tick 39.
        if (this.age >= this.swellTick && this.age <= this.curlLast) {
            // knotTick equals curlLast, so the last swell tick is also the first knot tick.
            this.swell = Math.min(1, this.swell + 1.0f / this.swellLen);
            this.pressTarget(0.25f);
            // With duration 48 a curl is added on ticks 28, 30, …, 40, which is 7 curls. Pours
            // stop at 4, and the squish pitch rises by 0.06 for each curl.
            if ((this.age - this.swellTick) % CURL_STEP == 0) {
                this.curls.add(new Curl(this.age, this.rnd.nextDouble() * Math.PI * 2, (this.rnd.nextDouble() - 0.5) * 1.2, 0.30 + this.rnd.nextDouble() * 0.42, this.rnd.nextDouble() * Math.PI * 2, this.rnd.nextDouble() * 1.4 - 0.7));
                if (this.pours.size() < POURS) {
                    this.pours.add(new Pour(this.age, this.rnd.nextDouble() * Math.PI * 2));
                }
                this.sound(this.bulbCenter(), SoundEvents.SLIME_SQUISH, 0.18f, 0.9f + this.curls.size() * 0.06f);
            }
            if (this.age % 2 == 0) {
                this.mote(this.bulbCenter().add(this.jitter(this.girth() * 0.25)), this.jitter(0.015), 14, 0.04f * this.scale, BULB_PALE, BULB_BLUE, -0.001f, 0.94f);
            }
        }

        if (this.age == this.woozyTick) {
            this.strikeTarget(0.40f, React.WOOZY);
            this.sound(this.earPoint(), SoundEvents.SCULK_CATALYST_BLOOM, 0.45f, 1.3f);
            this.sound(this.earPoint(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.35f, 0.5f);
            this.sound(this.earPoint(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.30f, 0.6f);
            this.traumaNear(0.08f, 16.0);
        }

        // No upper tick bound: knot keeps rising until it clamps at 1. The burst of 10 motes fires
        // only on the first knot tick, and puff opacity follows knot.
        if (this.age >= this.knotTick) {
            this.knot = Math.min(1, this.knot + 1.0f / this.knotLen);
            if (this.age == this.knotTick) {
                this.sound(this.bulbCenter(), SoundEvents.CHAIN_PLACE, 0.50f, 0.6f);
                this.sound(this.bulbCenter(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.35f, 0.5f);
                for (int k = 0; k < 10; k++) {
                    this.mote(this.bulbCenter().add(this.jitter(this.girth() * 0.2)), this.jitter(0.03), 12 + this.rnd.nextInt(6), 0.05f * this.scale, SCRIPT_VIOLET, SCRIPT_PALE, 0.002f, 0.92f);
                }
            }
            if (this.age % 3 == 0) {
                this.puff(this.bulbCenter().add(this.jitter(this.girth() * 0.18)), this.jitter(0.008), 18, 0.16f, 0.01f, TANGLE_BLACK, 0.22f * this.knot);
            }
        }
        if (this.age == this.endTick) {
            this.sound(this.bulbCenter(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.25f, 0.5f);
        }

        // Decays every tick, including outside the writing phase.
        this.penFlash *= 0.88f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        this.drawScript(buffer, cam, camLeft, camUp, t);
        // Skips the bulb while it is too small to see; the pours and curls check their own lists
        // instead.
        if (this.swell > 0.02f) {
            this.drawBulb(buffer, cam, t);
        }
        this.drawPours(buffer, cam, t);
        this.drawCurls(buffer, cam, t);
    }

    private void drawScript(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float p = this.pen(t);
        if (p <= 0.001f) {
            return;
        }
        // Points are sampled over only the written part 0..p; for example, p=0.5 gives 60 points
        // at u = 0.5·i/59.
        int shown = Math.max(2, (int) (SCRIPT_POINTS * p));
        Vec3[] pts = new Vec3[shown];
        for (int i = 0; i < shown; i++) {
            // Dividing by shown - 1 makes the last point land exactly on the pen tip at u = p.
            pts[i] = this.scriptPoint((double) (p * i) / (shown - 1));
        }
        float a = 0.7f * this.fade;
        for (int i = 0; i < shown - 1; i++) {
            float k = i / (float) (shown - 1);
            FxGeometry.cylinder(buffer, cam, pts[i], pts[i + 1], 0.035f * this.scale, 0.035f * this.scale, 3,
                    FxGeometry.lerpColor(SCRIPT_VIOLET, SCRIPT_PALE, k * 0.5f),
                    FxGeometry.lerpColor(SCRIPT_VIOLET, SCRIPT_PALE, (k + 0.1f) * 0.5f), a, a);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.055f * this.scale, 0.03f * this.scale, SCRIPT_PALE, SCRIPT_VIOLET, 0.45f * this.fade, 0.3f * this.fade);
        // The tip star appears only while writing is unfinished and the flash has not decayed
        // below 0.05.
        if (p < 1.0f && this.penFlash > 0.05f) {
            Vec3 tip = pts[shown - 1];
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, tip.x, tip.y, tip.z, 0.2f * this.scale, 0.04f * this.scale, 4, SCRIPT_PALE, BULB_PALE, 0.8f * this.penFlash * this.fade, t * 0.3f);
        }
    }

    private void drawBulb(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 c = this.bulbCenter();
        float r = this.bulbRadius(t);
        float a = this.fade * this.swell;
        // Latitude from -π/2 to π/2 covers the whole sphere; RIM_SEGS cylinders then trace a ring
        // around its equator.
        FxGeometry.sphereBand(buffer, cam, c, UP, r, -1.5708f, 1.5708f, 4, RIM_SEGS, BULB_BLUE, BULB_PALE, 0.16f * a, 0.24f * a);
        Vec3 prev = c.add(r, 0, 0);
        for (int i = 1; i <= RIM_SEGS; i++) {
            double ang = (2 * Math.PI / RIM_SEGS) * i;
            Vec3 next = c.add(Math.cos(ang) * r, 0, Math.sin(ang) * r);
            FxGeometry.cylinder(buffer, cam, prev, next, 0.045f * this.scale, 0.045f * this.scale, 3, BULB_PALE, BULB_PALE, 0.55f * a, 0.55f * a);
            prev = next;
        }
        Vec3 neckTop = c.subtract(0, r, 0);
        Vec3 neckFoot = new Vec3(c.x, this.targetBox.maxY, c.z);
        // Draws a tapered neck from the bulb bottom down to the box top when there is a gap.
        if (neckTop.y > neckFoot.y + 0.02) {
            FxGeometry.cylinder(buffer, cam, neckTop, neckFoot, r * 0.30f, r * 0.14f, 6, BULB_BLUE, BULB_PALE, 0.5f * a, 0.32f * a);
        }
    }

    private void drawPours(VertexConsumer buffer, Vec3 cam, float t) {
        if (this.pours.isEmpty()) {
            return;
        }
        Vec3 top = this.bulbCenter().subtract(0, this.bulbRadius(t), 0);
        double y1 = this.targetBox.maxY - this.targetBox.getYsize() * 0.12;
        double swing = this.girth() * 0.16;
        for (Pour pr : this.pours) {
            // Each strand grows in over 4 ticks after it is added; strands whose born tick is
            // still ahead of t are skipped.
            float in = Math.min(1, (t - pr.born()) / 4.0f);
            if (in <= 0) {
                continue;
            }
            Vec3 prev = top;
            for (int i = 1; i <= POUR_SEGS; i++) {
                double w = (double) i / POUR_SEGS * in;
                // The strand winds 1.5 turns and its sideways swing widens with w, running from
                // the bulb bottom to 12% below the box top.
                double th = pr.phase() + w * Math.PI * 3 + t * 0.1;
                Vec3 next = new Vec3(top.x + Math.cos(th) * swing * w, top.y + (y1 - top.y) * w, top.z + Math.sin(th) * swing * w);
                FxGeometry.cylinder(buffer, cam, prev, next, 0.026f * this.scale, 0.026f * this.scale, 4, SCRIPT_PALE, SCRIPT_VIOLET, 0.7f * in * this.fade, 0.7f * in * this.fade);
                prev = next;
            }
        }
    }

    private void drawCurls(VertexConsumer buffer, Vec3 cam, float t) {
        if (this.curls.isEmpty()) {
            return;
        }
        Vec3 c = this.bulbCenter();
        float r = this.bulbRadius(t);
        // Draws the curls inward as the tangle forms: the factor falls from 1 to 0.25 when knot
        // reaches 1, shrinking both orbit radius and curl length.
        float pull = 1.0f - 0.75f * this.knot;
        for (Curl cu : this.curls) {
            float in = Math.min(1, (t - cu.born()) / 4.0f);
            if (in <= 0) {
                continue;
            }
            double orbit = cu.orbit() + t * 0.06;
            double lat = cu.lat();
            // The curl sits at its latitude and orbit angle on a shell of radius radK × r
            // (0.30..0.72 of r), drifting around by 0.06 rad per tick.
            double rad = r * cu.radK() * pull;
            Vec3 at = c.add(Math.cos(orbit) * Math.cos(lat) * rad, Math.sin(lat) * rad, Math.sin(orbit) * Math.cos(lat) * rad);
            double spin = cu.spin() + t * 0.11;
            float len = r * 0.34f * in * pull;
            Vec3[] f = curlFrame(spin, cu.tilt());
            Vec3 prev = at;
            for (int s = 1; s <= CURL_SEGS; s++) {
                double w = (double) s / CURL_SEGS;
                double th = w * Math.PI * 2.4;
                // In the local frame the curl traces a sine loop along f[0], a (1 - cos) rise
                // along f[1] and a steady advance along f[2], through 2.4π in total.
                Vec3 next = at
                        .add(f[0].scale(Math.sin(th) * len))
                        .add(f[1].scale((1 - Math.cos(th)) * len * 0.5))
                        .add(f[2].scale(w * len * 0.6));
                FxGeometry.cylinder(buffer, cam, prev, next, 0.026f * this.scale, 0.026f * this.scale, 3, SCRIPT_VIOLET, SCRIPT_PALE, 0.75f * in * this.fade, 0.75f * in * this.fade);
                prev = next;
            }
        }
    }

    /**
     * Builds three perpendicular unit axes. ax is horizontal at the spin angle. The other two
     * rotate the vertical axis and the horizontal normal az about ax by tilt, so tilt 0 gives a
     * flat frame whose second axis points straight up.
     */
    private static Vec3[] curlFrame(double spin, double tilt) {
        Vec3 ax = new Vec3(Math.cos(spin), 0, Math.sin(spin));
        Vec3 az = new Vec3(-Math.sin(spin), 0, Math.cos(spin));
        double c = Math.cos(tilt);
        double s = Math.sin(tilt);
        Vec3 ay = new Vec3(az.x * s, c, az.z * s);
        Vec3 az2 = new Vec3(az.x * c, -s, az.z * c);
        return new Vec3[]{ax, ay, az2};
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (this.knot <= 0.03f) {
            return;
        }
        Vec3 c = this.bulbCenter();
        // The tangle shrinks from 0.55 r to 0.35 r of the bulb as knot grows, and is skipped until
        // knot passes 0.03.
        float r = this.bulbRadius(t) * (0.55f - 0.2f * this.knot);
        for (int i = 0; i < TANGLE_CORDS; i++) {
            double a = i * 1.9 + t * 0.04;
            double b = a + 2.6;
            double lat = Math.sin(i * 2.1 + t * 0.03) * 0.9;
            // Each cord runs from pa through a middle point pm near the center to pb. pa and pb
            // are 2.6 rad apart around the bulb, at opposite latitudes.
            Vec3 pa = c.add(Math.cos(a) * r, Math.sin(lat) * r, Math.sin(a) * r);
            Vec3 pb = c.add(Math.cos(b) * r, -Math.sin(lat) * r, Math.sin(b) * r);
            Vec3 pm = c.add(Math.cos(a + 1.3) * r * 0.4, Math.cos(lat) * r * 0.3, Math.sin(a + 1.3) * r * 0.4);
            FxGeometry.cylinder(fog, cam, pa, pm, 0.045f * this.scale, 0.055f * this.scale, 4, TANGLE_BLACK, TANGLE_BLACK, 0.8f * this.knot * this.fade, 0.8f * this.knot * this.fade);
            FxGeometry.cylinder(fog, cam, pm, pb, 0.055f * this.scale, 0.045f * this.scale, 4, TANGLE_BLACK, TANGLE_BLACK, 0.8f * this.knot * this.fade, 0.8f * this.knot * this.fade);
        }
    }
}
