/*
 * Plays a timed drop effect in four phases, all driven by onTick from the inherited age counter.
 * Until openEnd it fires the release burst once and rattles chains. It then follows the live
 * target centre, collecting a wake, until the target reaches the floor estimate or fallEnd passes.
 * touchDown then fires the crash, and a crater and clod phase runs until landEnd, followed by the
 * user's settle. The tick side only writes shared state: decaying strengths, the opened and landed
 * flags, the wake deque, the clod list and the crater point. renderCore and renderDark read that
 * state each frame to draw the bright pass and the dark pass.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Sky Drop: chains holding the target let go and the target is <b>thrown to
 * the ground</b>. A release point and a falling body that tumbles down to a
 * floor line, a wake trailing it, and a crash that cracks the turf and thuds
 * the target into the ground. Afterwards the user comes back down on a
 * cushion of dust.
 */
final class SkyDropFx extends AbstractMoveFx {

    // ---- palette ----
    private static final int WHITE = 0xFFFFFFFF;
    private static final int DAY = 0xFFFFF6DA;
    private static final int SKY = 0xFFB8DCFF;
    private static final int TAN = 0xFFAD9270;
    private static final int DIRT = 0xFF6B5E4C;
    private static final int DARK_DIRT = 0xFF3A3026;

    // ---- beat marks at nominal speed ----
    private static final int ACTION_HOLD_END = 10;
    /**
     * Beat marks are tick counts on a nominal 46-tick timeline; beat() rescales them to the real
     * duration.
     */
    private static final int ACTION_SMASH_END = 28;
    /**
     * The first floor guess sits this far below the target's box bottom; touchDown replaces it
     * with the real bottom.
     */
    private static final float ACTION_HEIGHT = 10f;
    private static final int NOMINAL = 46;

    private static final int OPEN_END = ACTION_HOLD_END;
    private static final int FALL_END = ACTION_SMASH_END;
    /**
     * Landing lasts 8 nominal ticks past the fall, so it ends at tick 36 on the nominal timeline.
     */
    private static final int LAND_END = FALL_END + 8;

    // chain belts around the held target, and pieces per belt
    private static final int BELTS = 3;
    /**
     * Pieces on one belt are drawn 90 degrees apart in drawRelease, so four pieces close the
     * circle.
     */
    private static final int BELT_PIECES = 4;
    // claw digits around the held target
    private static final int DIGITS = 6;
    // target limbs for the tumble
    private static final int LIMBS = 4;
    /**
     * Cap on wake positions; the deque holds the newest first and drops the oldest.
     */
    private static final int WAKE_POINTS = 8;

    // crash: fans that skitter off the impact, cracks and rim rubble that stay
    private static final int DUST_FAN_PANELS = 5;
    /**
     * Half-width in radians of each dust fan: its panels span base ± 0.9 rad.
     */
    private static final double FAN_SPREAD = 0.9;
    private static final int CLODS = 18;
    /**
     * drawCrater steps cracks by PI/4, so eight of them go once around the circle.
     */
    private static final int CRACKS = 8;
    private static final int RIM_LUMPS = 6;

    // the three belts sit around the target, low, mid, high
    private static final double[] BELT_HEIGHT = {-0.3, 0.02, 0.34};

    /**
     * Shared up axis for sphere bands and for the cross products that build tangents.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** One loose boulder from the crater. */
    private static final class Clod {
        /**
         * pos and prev are kept per tick so renderDark can interpolate between them.
         */
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        double yaw;
        double spin;
        float size;
        /**
         * Seed passed to FxGeometry.boulder for this clod's shape; yaw and spin turn it.
         */
        long seed;
        int age;
        /**
         * Ticks the clod lives; advanceClods removes it when age reaches this.
         */
        int life;
    }

    /**
     * May be null or removed; userBox() falls back to a box around source.
     */
    private final Entity user;
    private final Deque<Vec3> wake = new ArrayDeque<>();
    private final List<Clod> clods = new ArrayList<>();
    /**
     * Rim lump seeds and angles are drawn once here, so the crater rubble keeps the same shape
     * every frame.
     */
    private final long[] rimSeed = new long[RIM_LUMPS];
    private final double[] rimYaw = new double[RIM_LUMPS];
    /**
     * Random turn of the crack star, fixed for the effect's life.
     */
    private final double crackYaw;

    /**
     * Floor height. It is an estimate until touchDown, which sets it to the target's real bottom;
     * clods and the drop line rest on it.
     */
    private double floorY;
    /**
     * Null until the first tick copies the target centre.
     */
    private Vec3 releaseAt;
    /**
     * Null until touchDown; the impact and dark passes skip all crater drawing until then.
     */
    private Vec3 craterAt;

    /**
     * release and flash decay every tick from 1; land is set to 1 at touchdown and decays; settle
     * climbs from 0 to 1 after landEnd.
     */
    private float release;
    private float flash;
    private float land;
    private float settle;
    private boolean opened;
    private boolean landed;

    private final int openEnd;
    private final int fallEnd;
    private final int landEnd;

    SkyDropFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
            float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.floorY = targetBox.minY - ACTION_HEIGHT;
        this.openEnd = beat(OPEN_END);
        // Phase ends are scaled, with minimum gaps of 8 ticks for the fall and 5 for the landing.
        // For a duration of 10: openEnd = round(2.17) = 2, fallEnd = max(10, 6) = 10, landEnd =
        // max(15, 8) = 15.
        this.fallEnd = Math.max(openEnd + 8, beat(FALL_END));
        this.landEnd = Math.max(fallEnd + 5, beat(LAND_END));
        this.crackYaw = rnd.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < RIM_LUMPS; i++) {
            rimSeed[i] = rnd.nextLong();
            rimYaw[i] = rnd.nextDouble() * Math.PI * 2.0;
        }
    }

    /**
     * Scales a nominal tick to this duration, floored at 1. Example: duration 92 gives beat(10) =
     * round(20.0) = 20.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    /**
     * The fallback box reaches 0.6 to each side, 1.2 below and 0.6 above source.
     */
    private AABB userBox() {
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6))
                : drawnBox(user);
    }

    /**
     * Derived from the target box size, with a floor of 0.45 so small targets still get visible
     * chains and limbs.
     */
    private double bodyRadius() {
        return Math.max(0.45, targetBox.getSize() * 0.44);
    }

    /**
     * Larger horizontal extent of the target, at least 0.6; crater, fans and clods all scale from
     * it.
     */
    private double foot() {
        return Math.max(0.6, Math.max(targetBox.getXsize(), targetBox.getZsize()));
    }

    /** Horizontal axis perpendicular to the strike. */
    private Vec3 lateral() {
        // Turns the horizontal part of dir by 90 degrees, (x, z) to (-z, x). A vertical dir leaves
        // nothing to turn, so +X is used instead.
        Vec3 l = new Vec3(-dir.z, 0, dir.x);
        return l.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : l.normalize();
    }

    /** Where the held target touches down: straight under, on the floor. */
    private Vec3 landing() {
        // Uses the target's current x and z, so the mark follows any sideways drift during the
        // fall.
        return new Vec3(targetCenter.x, floorY, targetCenter.z);
    }

    /** Where the chains let go: the target's centre at release, or its centre now. */
    private Vec3 releasePoint() {
        return releaseAt != null ? releaseAt : targetCenter;
    }

    /** Where the falling body is right now. */
    private Vec3 fallAt() {
        // The fall is not simulated here; the body is wherever the target centre is now.
        return targetCenter;
    }

    private boolean onFloor() {
        // Allows 0.15 above the floor estimate so touchdown still triggers if the target stops
        // just short of it.
        return targetBox.minY <= floorY + 0.15;
    }

    /** End-over-end roll that builds during the drop. */
    private double tumble(float t) {
        // Zero until openEnd, then 0.16 rad per tick. With openEnd 10 and time 15.5 the roll is
        // 0.88 rad.
        return Math.max(0f, t - openEnd) * 0.16;
    }

    @Override
    protected void onTick() {
        // Decay runs before any phase branch, so it also happens in ticks that return early; flash
        // falls to about 0.05 after five ticks.
        release *= 0.90f;
        flash *= 0.55f;

        if (age <= openEnd) {
            // First tick only: the flags and the release point set here gate every draw method.
            if (age == 1) {
                // let the holding chains go - the throw
                release = 1f;
                flash = 1f;
                opened = true;
                // A copy is taken so the release point stays put while targetCenter moves with the
                // falling target.
                releaseAt = new Vec3(targetCenter.x, targetCenter.y, targetCenter.z);
                sound(releasePoint(), SoundEvents.CHAIN_HIT, 0.75f, 0.7f);
                sound(releasePoint(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.55f, 0.8f);
                sound(releasePoint(), SoundEvents.BEACON_DEACTIVATE, 0.45f, 1.75f);
                // 18 motes start on a shell one body radius out and fly outward along their own
                // direction.
                for (int i = 0; i < 18; i++) {
                    Vec3 out = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5).normalize();
                    mote(releasePoint().add(out.scale(bodyRadius())), out.scale(0.1 + rnd.nextDouble() * 0.12),
                            14 + rnd.nextInt(8), 0.05f, rnd.nextInt(3) == 0 ? SKY : WHITE, DAY, 0.008f, 0.95f);
                }
            }
            // A quieter chain rattle every fourth tick through the rest of the opening.
            if (age % 4 == 0) {
                sound(releasePoint(), SoundEvents.CHAIN_HIT, 0.22f, 1.55f + rnd.nextFloat() * 0.25f);
            }
            // The return keeps the fall branch from running during the opening ticks.
            return;
        }

        if (!landed) {
            // the fall: wake trailing and air rushing past the body
            Vec3 at = fallAt();
            // New positions go on the front and old ones fall off the back, so the ribbon runs
            // from the body back up its path.
            wake.addFirst(at);
            while (wake.size() > WAKE_POINTS) wake.removeLast();
            if (age % 3 == 0) {
                // Fall progress from 0 to 1 raises the rush's volume and pitch. With openEnd 10,
                // fallEnd 28 and age 19, k = 0.5, giving volume 0.625 and pitch 1.375.
                float k = (age - openEnd) / (float) Math.max(1, fallEnd - openEnd);
                sound(at, SoundEvents.BREEZE_SHOOT, 0.4f + k * 0.45f, 0.95f + k * 0.85f);
            }
            // Three motes per tick rise past the body, which reads as air rushing upward.
            for (int i = 0; i < 3; i++) {
                mote(at.add(jitter(bodyRadius() * 1.1)), new Vec3(0, 0.16 + rnd.nextDouble() * 0.1, 0)
                        .add(jitter(0.03)), 9 + rnd.nextInt(5), 0.045f,
                        rnd.nextInt(4) == 0 ? TAN : WHITE, DAY, -0.004f, 0.96f);
            }
            // Either the floor or the time cap ends the fall; touchDown sets landed, so it runs
            // once.
            if (onFloor() || age >= fallEnd) touchDown();
            return;
        }

        if (age <= landEnd) {
            // Impact strength shrinks by 14% per tick, which drives the shockwave ring's growth
            // and fade.
            land *= 0.86f;
            // the crash echoes around the crater
            if (age % 3 == 0) {
                sound(landing(), SoundEvents.STONE_BREAK, 0.30f, 0.9f + rnd.nextFloat() * 0.25f);
            }
            if (age % 2 == 0) {
                // Every other tick one dirt puff starts 1.2 foot widths out in a random direction
                // and drifts further out.
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(landing().add(out.scale(foot() * 1.2)).add(0, 0.14, 0),
                        out.scale(0.07 + rnd.nextDouble() * 0.05).add(0, 0.03, 0),
                        28 + rnd.nextInt(12), 0.38f, 0.055f, DIRT, 0.34f);
            }
            // Clods exist only after touchDown, so advancing them is left to the last two phases.
            advanceClods();
            return;
        }

        // the user's cushioned return to the ground
        float steps = Math.max(1, duration - landEnd);
        settle = Math.min(1f, settle + 1f / steps);
        land *= 0.80f;

        // One-off stomp and whoosh on the first settle tick.
        if (age == landEnd + 1) {
            stompSelf(0);
            sound(userFeet(), SoundEvents.PHANTOM_FLAP, 0.6f, 1.2f);
            sound(userFeet(), SoundEvents.WIND_CHARGE_THROW, 0.45f, 1.3f);
        }
        if (age % 5 == 0) {
            sound(landing(), SoundEvents.TUFF_BREAK, 0.20f, 1.6f + rnd.nextFloat() * 0.20f);
        }
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(userFeet().add(out.scale(0.5)).add(0, 0.08, 0),
                    out.scale(0.04).add(0, 0.015, 0),
                    22 + rnd.nextInt(10), 0.24f, 0.03f, DIRT, 0.22f);
        }
        advanceClods();
    }

    private Vec3 userFeet() {
        AABB b = userBox();
        // Feet are clamped to the floor, so rings and puffs never sink below the crater plane.
        return new Vec3(b.getCenter().x, Math.max(floorY, b.minY), b.getCenter().z);
    }

    /**
     * Runs once per effect and turns the fall into the crash; later phases depend on craterAt and
     * the updated floorY.
     */
    private void touchDown() {
        landed = true;
        land = 1f;
        // The floor moves to where the target actually stopped, not the first estimate.
        floorY = targetBox.minY;
        Vec3 g = new Vec3(targetCenter.x, floorY, targetCenter.z);
        craterAt = g;

        double foot = foot();
        sound(g, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.9f);
        sound(g, SoundEvents.GENERIC_BIG_FALL, 1.0f, 0.8f);
        sound(g, SoundEvents.ANVIL_LAND, 0.7f, 0.7f);
        sound(g, SoundEvents.GRAVEL_BREAK, 0.9f, 0.8f);

        // Camera trauma and the crumple hit on the target both fire once, at the moment of impact.
        traumaNear(0.85f, 36.0);
        strikeTarget(1.6f, React.CRUMPLE);

        // shockwave smashed into the ground
        for (int i = 0; i < 32; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(g.add(out.scale(foot * 0.5)).add(0, 0.12, 0),
                    out.scale(0.24 + rnd.nextDouble() * 0.36).add(0, 0.14 + rnd.nextDouble() * 0.16, 0),
                    16 + rnd.nextInt(12), 0.07f, rnd.nextBoolean() ? WHITE : DAY, TAN, 0.024f, 0.95f);
        }
        for (int i = 0; i < 14; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(g.add(out.scale(foot * 0.8)).add(0, 0.12, 0),
                    out.scale(0.09 + rnd.nextDouble() * 0.06).add(0, 0.04, 0),
                    30 + rnd.nextInt(14), 0.42f, 0.06f, DIRT, 0.38f);
        }

        // clods thrown up and out of the crater
        for (int i = 0; i < CLODS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Clod c = new Clod();
            // Clods start 0.5 to 1.4 foot widths from the centre and are thrown up and out.
            c.pos = g.add(out.scale(foot * (0.5 + rnd.nextDouble() * 0.9))).add(0, 0.15, 0);
            c.prev = c.pos;
            c.vel = out.scale(0.12 + rnd.nextDouble() * 0.2).add(0, 0.24 + rnd.nextDouble() * 0.18, 0);
            c.size = (float) (foot * (0.20 + rnd.nextDouble() * 0.25));
            c.seed = rnd.nextLong();
            c.yaw = rnd.nextDouble() * Math.PI * 2.0;
            c.spin = (rnd.nextDouble() - 0.5) * 0.35;
            // Life is capped so clods expire before the effect ends, with a floor of 6. With
            // duration 46 and age 28: min(24..35, 17) = 17.
            c.life = Math.min(24 + rnd.nextInt(12), Math.max(6, duration - age - 1));
            clods.add(c);
        }
    }

    /**
     * Per tick: save prev, apply gravity 0.04 and drag 0.985, then move and turn. A clod that
     * sinks below floor plus its size is set on the floor, loses all vertical speed and half its
     * horizontal speed, and slows its spin.
     */
    private void advanceClods() {
        Iterator<Clod> it = clods.iterator();
        while (it.hasNext()) {
            Clod c = it.next();
            c.prev = c.pos;
            c.vel = c.vel.add(0, -0.04, 0).scale(0.985);
            c.pos = c.pos.add(c.vel);
            c.yaw += c.spin;
            if (c.pos.y < floorY + c.size) {
                c.pos = new Vec3(c.pos.x, floorY + c.size, c.pos.z);
                c.vel = new Vec3(c.vel.x * 0.5, 0, c.vel.z * 0.5);
                c.spin *= 0.4;
            }
            c.age++;
            // Removal goes through the iterator, so the list can shrink during the loop.
            if (c.age >= c.life) it.remove();
        }
    }

    // ---- render ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float pt) {
        // Every helper checks its own phase flags, so all of them are called each frame.
        drawFallLine(buffer, cam, pt);
        drawLandingMark(buffer, cam, pt);
        drawRelease(buffer, cam, pt);
        drawFalling(buffer, cam, camLeft, camUp, pt);
        drawImpact(buffer, cam, pt);
        drawUserLanding(buffer, cam, pt);
    }

    /** The drop line to the floor once the target has been let go. */
    private void drawFallLine(VertexConsumer buffer, Vec3 cam, float pt) {
        if (!opened) return;
        Vec3 top = releasePoint();
        Vec3 bottom = new Vec3(landing().x, floorY + 0.10, landing().z);
        if (landed) {
            // pt is read as the tick time. Across the settle phase the top slides down from the
            // release point to 8% of the height above the floor; at later = 0.5 it sits 54% of the
            // way up.
            float later = clamp01((pt - landEnd) / Math.max(1, duration - landEnd));
            // the line drains toward the floor after the crash
            top = bottom.lerp(top, 1.0 - later * 0.92);
        }
        // Skips the cylinder once the line is shorter than 0.2.
        if (top.y - bottom.y < 0.2) return;
        float a = fade * (landed ? 0.45f : 0.8f);
        // core and outer glow of the drop line
        FxGeometry.cylinder(buffer, cam, top, bottom, 0.06f, 0.12f, 6, SKY, WHITE, 0.45f * a, a);
        FxGeometry.cylinder(buffer, cam, top, bottom, 0.18f, 0.30f, 6, WHITE, DAY, 0.08f * a, 0.18f * a);
    }

    /** A ring under the target to show where the fall ends. */
    private void drawLandingMark(VertexConsumer buffer, Vec3 cam, float pt) {
        // Shown only during the opening and the fall; after touchdown the crater takes over.
        if (!opened || landed) return;
        Vec3 g = landing();
        float r = (float) (foot() * 0.9);
        float a = fade * 0.55f;
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, r, 0.10f, SKY, 0.6f * a, 30);
        FxGeometry.cylinder(buffer, cam, g.add(0, 0.02, 0), g.add(0, 0.4, 0),
                r * 0.55f, r * 0.30f, 4, WHITE, SKY, 0.16f * a, 0.03f * a);
    }

    /** The opening jolt, as the chains burst open. */
    private void drawRelease(VertexConsumer buffer, Vec3 cam, float pt) {
        if (!opened) return;
        Vec3 c = releasePoint();
        // The flash band is drawn even after release has faded, as long as flash stays above 0.02.
        if (flash > 0.02f) {
            float fa = flash * fade;
            // brief flash around the release point
            FxGeometry.sphereBand(buffer, cam, c, UP, (float) (bodyRadius() * 2.2),
                    -1.45f, 1.45f, 1, 16, WHITE, SKY, 0.70f * fa, 0.35f * fa);
        }
        if (release <= 0.03f) return;

        float a = release * fade;
        // spread climbs toward 1 as release decays by 0.9 per tick.
        float spread = 1f - release; // just-released pieces lie close to the body
        float r = (float) bodyRadius();

        // the belts' chains sever and flick outward
        float bw = (float) Math.max(0.12, bodyRadius() * 0.30);
        double arc = Math.max(0.5, bodyRadius() * 1.5);
        Vec3 lat = lateral();

        for (int b = 0; b < BELTS; b++) {
            Vec3 at = c.add(0, BELT_HEIGHT[b] * r * 2.0, 0);
            for (int p = 0; p < BELT_PIECES; p++) {
                // Pieces on a belt are 90 degrees apart, and each belt turns 0.4 rad further so
                // the pieces don't stack.
                double ang = Math.PI / 2.0 * p + b * 0.4;
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                // Pieces move out with spread: belt 0 rises 0.6·spread, belt 1 rises 0.2·spread
                // and belt 2 drops 0.2·spread.
                Vec3 pivot = at.add(out.scale(r * (1.05 + spread * 1.6))).add(0, spread * (0.6 - b * 0.4), 0);
                // The tail runs along the horizontal tangent, out × UP, so each piece lies along
                // the belt's circle.
                Vec3 tail = pivot.add(out.cross(UP).scale(arc));
                FxGeometry.cylinder(buffer, cam, pivot, tail, bw, bw * 0.4f, 5,
                        DAY, WHITE, 0.70f * a, 0.25f * a);
            }
        }

        // the claws flick back with the throw
        float dw = (float) Math.max(0.10, bodyRadius() * 0.24);
        for (int d = 0; d < DIGITS; d++) {
            // Digits are spaced evenly in the plane of lateral and strike direction; the fallback
            // covers a zero-length combination.
            double ang = d * 2.0 * Math.PI / DIGITS;
            Vec3 out = lat.scale(Math.cos(ang)).add(dir.scale(Math.sin(ang)));
            out = out.lengthSqr() < 1.0e-6 ? lat : out.normalize();
            // Knuckles and tips move out and up with spread, so the claws open as release fades.
            Vec3 knuckle = c.add(out.scale(r * (1.1 + spread * 0.9))).add(0, r * (0.6 + spread * 0.8), 0);
            Vec3 tip = knuckle.add(out.scale(r * (0.7 + spread * 0.8))).add(0, r * (spread * 0.5), 0);
            FxGeometry.cylinder(buffer, cam, knuckle, tip, dw, dw * 0.4f, 5, WHITE, SKY, 0.65f * a, 0.20f * a);
        }
    }

    /** The falling body: tumbling, limbs catching air, wake trailing. */
    private void drawFalling(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float pt) {
        if (!opened || landed) return;
        // pt must pass openEnd, so the body isn't drawn in the frames before the fall phase
        // starts.
        if (pt <= openEnd) return;

        Vec3 at = fallAt();
        float r = (float) bodyRadius();
        float a = fade;
        double spin = tumble(pt);

        // a tumbling aura around the falling body
        Vec3 axis = new Vec3(Math.cos(spin) * 0.5, Math.sin(spin * 0.7), Math.sin(spin) * 0.5).normalize();
        FxGeometry.sphereBand(buffer, cam, at, axis, r, -1.45f, 1.45f, 2, 12,
                SKY, WHITE, 0.07f * a, 0.13f * a);

        // limbs spinning out around the falling body
        Vec3 side = axis.cross(UP);
        // side and other form a basis perpendicular to the axis; lateral() stands in when the axis
        // is vertical.
        side = side.lengthSqr() < 1.0e-6 ? lateral() : side.normalize();
        Vec3 other = axis.cross(side).normalize();
        for (int l = 0; l < LIMBS; l++) {
            double ang = l * Math.PI / 2.0 + spin;
            Vec3 out = side.scale(Math.cos(ang)).add(other.scale(Math.sin(ang)));
            Vec3 hip = at.add(out.scale(r * 0.55));
            // Limb tips trail upward by r·(0.9 ± 0.2), each with its own phase l.
            Vec3 foot = hip.add(out.scale(r * 0.45)).add(0, r * (0.9 + 0.2 * Math.sin(spin * 1.3 + l)), 0);
            FxGeometry.cylinder(buffer, cam, hip, foot, r * 0.16f, r * 0.08f, 5, WHITE, SKY, 0.35f * a, 0.12f * a);
        }

        // The ribbon needs more than two wake points.
        if (wake.size() > 2) {
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, wake.toArray(new Vec3[0]),
                    r * 0.8f, r * 0.1f, WHITE, TAN, 0.30f * a, 0f);
        }
    }

    /** The crash: expanding shockwave ring. Debris renders dark in {@link #renderDark}. */
    private void drawImpact(VertexConsumer buffer, Vec3 cam, float pt) {
        if (land <= 0.03f || craterAt == null) return;
        float a = land * fade;
        float spread = 1f - land;
        // Ring radius is at least 4 and grows to 2.5 times that as land decays.
        float r = (float) Math.max(4.0, foot() * 3.0);
        FxGeometry.ring(buffer, cam, craterAt.x, craterAt.y + 0.06, craterAt.z,
                r * (1f + spread * 1.5f), r * 0.2f, DAY, 0.60f * a, 36);
    }

    /** Rings spreading from the user's feet as they settle back down. */
    private void drawUserLanding(VertexConsumer buffer, Vec3 cam, float pt) {
        if (settle <= 0.02f) return;
        // Rings fade as settle nears 1 and are skipped once alpha drops to 0.02 or below.
        float a = fade * (1f - settle) * 0.55f;
        if (a <= 0.02f) return;
        Vec3 f = userFeet();
        float r = (float) Math.max(0.5, userBox().getSize() * 0.45);
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z, r * (1f + settle * 1.6f), r * 0.16f, DAY, a, 26);
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.06, f.z, r * (0.5f + settle * 0.9f), r * 0.10f, WHITE, a * 0.8f, 20);
    }

    /** The dark pass: crater cracks, rubble and dust fans. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float pt) {
        if (craterAt != null) {
            drawCrater(fog, cam);
            if (land > 0.03f) drawDustFans(fog, cam);
        }
        if (clods.isEmpty()) return;
        // ptc is the fraction of the current tick, clamped to 0..1, and is used to interpolate
        // each clod between prev and pos.
        double ptc = Math.max(0.0, Math.min(1.0, pt - age));
        for (Clod c : clods) {
            Vec3 at = c.prev.lerp(c.pos, ptc);
            // Opacity follows the remaining fraction of the clod's life.
            float left = 1f - c.age / (float) c.life;
            FxGeometry.boulder(fog, cam, at, c.size, c.size * 0.8f, c.size * 0.9f, 0.40f,
                    c.seed, c.yaw + c.spin * ptc, DIRT, DARK_DIRT, 0.8f * left * fade);
        }
    }

    /** A crater of cracks and rim rubble where the target came down. */
    private void drawCrater(VertexConsumer fog, Vec3 cam) {
        double foot = foot();
        Vec3 g = craterAt.add(0, 0.04, 0);

        // cracks radiating from the impact, dipping slightly at the ends
        for (int i = 0; i < CRACKS; i++) {
            // Eight cracks 45 degrees apart, two foot widths long, turned by crackYaw.
            double a = Math.PI / 4.0 * i + crackYaw;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 end = g.add(out.scale(foot * 2.0)).add(0, -0.02, 0);
            FxGeometry.cylinder(fog, cam, g, end, 0.10f, 0.02f, 4,
                    DARK_DIRT, DARK_DIRT, 0.85f * fade, 0.10f * fade);
        }
        // rim rubble around the dig
        for (int i = 0; i < RIM_LUMPS; i++) {
            double a = 2.0 * Math.PI / RIM_LUMPS * i + rimYaw[i];
            float s = (float) (foot * 0.25);
            // Lumps sit 1.2 foot widths out, lifted by 0.6 of their size so they rest on the
            // ground.
            Vec3 at = g.add(Math.cos(a) * foot * 1.2, s * 0.6, Math.sin(a) * foot * 1.2);
            FxGeometry.boulder(fog, cam, at, s, s * 0.7f, s * 0.9f, 0.45f,
                    rimSeed[i], rimYaw[i], DIRT, DARK_DIRT, 0.9f * fade);
        }
    }

    /** Dust skittering off the crater along the ground. */
    private void drawDustFans(VertexConsumer fog, Vec3 cam) {
        float a = land * fade;
        float spread = 1f - land;
        double foot = foot();
        // out along the ground from the crater; the fan edges stay low
        float reach = (float) (Math.max(4.0, foot * 3.0) * (0.5 + spread * 1.6));
        float hMax = (float) Math.max(1.6, targetBox.getYsize() * 1.6) * (1f - spread * 0.45f);
        Vec3 lat = lateral();
        Vec3 g = craterAt.add(0, 0.05, 0);
        for (int side = -1; side <= 1; side += 2) {
            // side -1 and +1 aim one fan each way along the lateral axis, either side of the
            // strike line.
            double base = Math.atan2(lat.z * side, lat.x * side);
            for (int p = 0; p < DUST_FAN_PANELS; p++) {
                // With 5 panels, the edges s run -1, -0.6, -0.2, 0.2, 0.6, 1 across each fan.
                double s0 = ((double) p / DUST_FAN_PANELS - 0.5) * 2.0;
                double s1 = ((double) (p + 1) / DUST_FAN_PANELS - 0.5) * 2.0;
                Vec3 q0 = MoveFxDraw.onFlatRing(g, reach, base + s0 * FAN_SPREAD);
                Vec3 q1 = MoveFxDraw.onFlatRing(g, reach, base + s1 * FAN_SPREAD);
                // Height comes from |s0|, so panel 0 gets h = 0 (floored to 0.06) and panel 3 gets
                // 0.8·hMax.
                float h = hMax * (float) (1.0 - Math.abs(s0));
                FxGeometry.wall(fog, cam, q0, q1, Math.max(0.06f, h),
                        DIRT, TAN, 0.5f * a, 0f);
            }
        }
    }
}
