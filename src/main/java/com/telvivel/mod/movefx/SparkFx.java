package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Spark — the user weaves an electric coat over their own body, charges at the victim, then
 * looses it as a bolt from their nose into the strike point. The victim is pinned to the floor by
 * earth straps for a beat while short arcs crawl over their body and unwind.
 */
final class SparkFx extends AbstractMoveFx {

    // ---- palette (ARGB) -------------------------------------------------------------------
    private static final int SKIN = 0xFF6FCCFF;       // sky-blue shell
    private static final int SKIN_DEEP = 0xFF1E5FA8;  // deep blue inner weave
    private static final int BEAD = 0xFFFFF6C8;       // pale cream spark beads
    private static final int VOLT = 0xFFFFE23A;       // hot yellow
    private static final int ARC = 0xFFB483FF;        // lavender bolt
    private static final int WHITE = 0xFFFFFFFF;

    private static final int NOMINAL = 42;
    private static final int COAT_END_N = 12;         // build ends here
    private static final int TACKLE_END_N = 20;       // charge ends, jump lands
    private static final int ARC_END_N = 30;          // spend: bolt + shock
    private static final int CRAWL_END_N = 42;        // crawlers unwind

    private final int coatEnd, tackleEnd, arcEnd, crawlEnd;

    private static final int COAT_LATS = 6, COAT_MERIDIANS = 6;
    private static final int LAT_SEGMENTS = 12, MERIDIAN_SEGMENTS = 8, STRAND_SIDES = 3;
    private static final double COAT_SWELL = 1.14, COAT_TIGHT = 1.02, COAT_SPEND = 1.5;
    private static final int ARC_JOINTS = 5, ARC_STROKES = 6, EARTH_STRAPS = 6;

    /** A filament crawler that keeps tracing its path over the victim after the bolt lands. */
    private static final class Crawler {
        double yaw, lat;
        double yawStep, latStep;
    }
    private static final int CRAWLERS = 5, CRAWL_JOINTS = 3, CRAWL_STEP = 2;

    /** Latitude of a pole (rad). */
    private static final float POLE = 1.5708F;

    private final Entity user;
    private final List<Crawler> crawlers = new ArrayList<>();
    private final double floorY;

    private float coat, flash, contact;
    private boolean woven, charged, jumped;
    private int jumpTick = -1;
    private long arcSeed;

    SparkFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.floorY = targetBox.minY;
        this.coatEnd = Math.max(3, beat(COAT_END_N));
        this.tackleEnd = Math.max(coatEnd + 4, beat(TACKLE_END_N));
        this.arcEnd = Math.max(tackleEnd + 6, beat(ARC_END_N));
        // Each phase end is kept strictly after the previous one however short the move is, and
        // the crawl end is capped one tick before the duration runs out. With duration 10:
        // beat(12)=3, so coatEnd=3; beat(20)=5 gives way to coatEnd+4=7; arcEnd=max(13,7)=13;
        // crawlEnd=min(9,19)=9, so a very short move can end its crawl before arcEnd.
        this.crawlEnd = Math.min(duration - 1, Math.max(arcEnd + 6, beat(CRAWL_END_N)));
    }

    private int beat(int nominal) {
        // Scales a nominal tick from the 42-tick design onto the real duration, never below 1. For
        // duration 84, beat(12) = round(12*84/42) = 24.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** The live body every effect orbits — re-read each tick so falling / dashing / noclip hold. */
    private AABB body() {
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /** The coat's swell right now: fully ballooned while building, then drawn tight as it spends. */
    private double swell(float t) {
        if (t <= coatEnd) return COAT_SWELL;
        // The divisor is floored at 1 so equal phase ends can't divide by zero; k is clamped so
        // the swell never tightens past COAT_TIGHT.
        float k = Math.min(1f, (t - coatEnd) / Math.max(1, tackleEnd - coatEnd));
        return COAT_SWELL + (COAT_TIGHT - COAT_SWELL) * k;
    }

    /** The model-shaped surface point at a body-relative angle, pushed outward by [swell]. */
    private static Vec3 skinPoint(AABB box, double yaw, double lat, double swell) {
        double rx = box.getXsize() * 0.5 * swell;
        double ry = box.getYsize() * 0.5 * swell;
        double rz = box.getZsize() * 0.5 * swell;
        Vec3 c = box.getCenter();
        return new Vec3(c.x + Math.cos(lat) * Math.cos(yaw) * rx,
                c.y + Math.sin(lat) * ry,
                c.z + Math.cos(lat) * Math.sin(yaw) * rz);
    }

    /** The user's leading edge — the point the charge drives from — read off the live body. */
    private Vec3 nose(AABB box) {
        double reach = Math.max(box.getXsize(), box.getZsize()) * 0.5 * COAT_SWELL;
        Vec3 c = box.getCenter();
        return new Vec3(c.x, box.minY + box.getYsize() * 0.62, c.z).add(dir.scale(reach));
    }

    /** Strand tube radius scaled to the body so big mobs don't read weak. */
    private float strandTube(AABB box) {
        return (float) Math.max(0.02, Math.max(box.getXsize(), box.getZsize()) * 0.018);
    }

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 centre = box.getCenter();
        // Force the jump off once the charge has carried long enough (or the move is about to die
        // mid-build) — so the strike always fires.
        if (!jumped && (age > tackleEnd || age >= duration - 2)) {
            jump();
        } else if (age <= coatEnd) {
            weave(box, centre);
        } else if (age <= tackleEnd) {
            tackle(box, centre);
        } else if (age <= arcEnd) {
            // Re-seed the bolt for a few ticks after the jump, then a steady stream of charged
            // motes on the target. The strike itself is all in [renderCore].
            if (age <= jumpTick + 6) arcSeed = rnd.nextLong();
            for (int i = 0; i < 2; i++) {
                mote(onTargetBody(), jitter(0.05), 9, 0.05f * scale, VOLT, ARC, -0.002f, 0.93f);
            }
        } else if (age <= crawlEnd) {
            crawl();
        }
        // The flash is cut to zero six ticks after the jump. Before the jump it only decays, and
        // it starts at zero, so nothing renders from it.
        if (jumped && age > jumpTick + 6) flash = 0f; else flash *= 0.82f;
        // Contact decays by 0.8 per tick from 1 after the jump, so the shock ring and straps pass
        // the 0.03 cutoff after about 16 ticks.
        contact *= 0.8f;
    }

    // ---- build: the coat weaves and fattens ----------------------------------------------------

    private void weave(AABB box, Vec3 centre) {
        // Grows the coat by 1/coatEnd per tick, so it reaches full strength at coatEnd. coatEnd is
        // at least 3, so the step is never a division by zero.
        coat = Math.min(1f, coat + 1f / coatEnd);
        gatherSelf(0.45f);
        // The latch plays the opening sounds only once, on the first build tick.
        if (!woven) {
            woven = true;
            sound(centre, SoundEvents.COPPER_BULB_TURN_ON, 0.65f, 1.25f);
            sound(centre, SoundEvents.AMETHYST_BLOCK_PLACE, 0.4f, 1.95f);
        }
        if (age % 2 == 0) {
            sound(centre, SoundEvents.NOTE_BLOCK_BIT.value(), 0.26f, 1.05f + coat * 0.8f);
        }
        // Charged motes spool up onto the coat.
        double sw = swell(age);
        for (int i = 0; i < 3; i++) {
            double yaw = rnd.nextDouble() * Math.PI * 2;
            double lat = (rnd.nextDouble() - 0.5) * 2.2;
            Vec3 at = skinPoint(box, yaw, lat, sw);
            // A point a quarter radian further round the same latitude gives a tangent direction,
            // so motes spool around the body rather than outward.
            Vec3 along = skinPoint(box, yaw + 0.25, lat, sw).subtract(at);
            // Skips degenerate tangents, for example on a zero-size box, where normalize() would
            // produce NaN.
            if (along.lengthSqr() < 1.0e-6) continue;
            mote(at, along.normalize().scale(0.07 + rnd.nextDouble() * 0.05), 7 + rnd.nextInt(4),
                    0.045f * scale, BEAD, SKIN, 0f, 0.93f);
        }
    }

    // ---- charge: lower the shoulder and ride the envelope --------------------------------------

    private void tackle(AABB box, Vec3 centre) {
        coat = 1f;
        braceSelf(0.7f);
        if (!charged) {
            charged = true;
            // Runs once, on the first charge tick, together with the launch sounds.
            thrustSelf(0f);
            sound(centre, SoundEvents.WIND_CHARGE_THROW, 0.6f, 1.55f);
            sound(centre, SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 1.7f);
        }
        if (age % 3 == 0) sound(centre, SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 1.85f);
        // Motes stream from the coat toward the nose, building pressure the whole ride.
        Vec3 crowd = nose(box);
        double sw = swell(age);
        for (int i = 0; i < 3; i++) {
            Vec3 at = skinPoint(box, rnd.nextDouble() * Math.PI * 2, (rnd.nextDouble() - 0.5) * 2.2, sw);
            Vec3 pull = crowd.subtract(at);
            // Skips a mote spawned exactly at the nose, where there is no direction to normalize.
            if (pull.lengthSqr() < 1.0e-6) continue;
            mote(at, pull.normalize().scale(0.1 + rnd.nextDouble() * 0.06), 6 + rnd.nextInt(4),
                    0.05f * scale, BEAD, VOLT, 0f, 0.94f);
        }
    }

    // ---- the jump: the bolt fires, the victim is pinned to the floor ---------------------------

    private void jump() {
        jumped = true;
        jumpTick = age;
        flash = 1f;
        contact = 1f;
        // Zeroing the coat hides the envelope from the jump on; renderCoat returns once coat is at
        // or below 0.03.
        coat = 0f;
        arcSeed = rnd.nextLong();
        strikeTarget(1.3f, React.CONVULSE);
        traumaNear(0.7f, 28);
        sound(impactPoint, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.85f, 1.55f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.65f, 1.95f);
        sound(impactPoint, SoundEvents.ANVIL_LAND, 0.4f, 2.0f);
        for (int i = 0; i < 26; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.35)).normalize();
            mote(impactPoint, out.scale(0.18 + rnd.nextDouble() * 0.28).add(0, 0.08, 0),
                    10 + rnd.nextInt(8), 0.06f * scale, rnd.nextBoolean() ? WHITE : VOLT, ARC, 0.012f, 0.94f);
        }
        // ...and the victim wakes up. Five filament crawlers start moving at once, each on its own
        // path over their body.
        for (int i = 0; i < CRAWLERS; i++) {
            Crawler c = new Crawler();
            c.yaw = rnd.nextDouble() * Math.PI * 2;
            // Start latitudes lean upward, roughly -0.64 to 0.96 rad.
            c.lat = (rnd.nextDouble() - 0.4) * 1.6;
            // Each crawler gets a random direction round the body at 0.22 to 0.40 rad per step.
            c.yawStep = (rnd.nextBoolean() ? 1 : -1) * (0.22 + rnd.nextDouble() * 0.18);
            c.latStep = (rnd.nextDouble() - 0.5) * 0.30;
            crawlers.add(c);
        }
    }

    // ---- spend: the crawl over the body, then the fade -----------------------------------------

    private void crawl() {
        // Fires once, on the first crawl tick.
        if (age == arcEnd + 1) sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.35f, 1.9f);
        // Crawlers advance every CRAWL_STEP ticks, not every tick.
        if (age % CRAWL_STEP == 0) {
            for (Crawler c : crawlers) {
                c.yaw += c.yawStep;
                c.lat += c.latStep;
                // Reflects the vertical drift so crawlers bounce between -1.0 and 1.2 rad instead
                // of drifting over a pole. The yaw wraps freely.
                if (c.lat > 1.2) c.latStep = -Math.abs(c.latStep);
                if (c.lat < -1.0) c.latStep = Math.abs(c.latStep);
            }
            // Goes from 1 down to 0 across the crawl; the 0.12 floor below keeps the last ticks
            // audible.
            float left = 1f - (age - arcEnd) / (float) Math.max(1, crawlEnd - arcEnd);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(),
                    0.18f * Math.max(0.12f, left), 1.6f + rnd.nextFloat() * 0.3f);
        }
        // One random crawler sheds a mote every third tick. The guard matters because crawlers
        // only exist after the jump.
        if (age % 3 == 0 && !crawlers.isEmpty()) {
            Crawler c = crawlers.get(rnd.nextInt(crawlers.size()));
            Vec3 at = clampAbove(skinPoint(targetBox, c.yaw, c.lat, COAT_SWELL));
            mote(at, jitter(0.035).add(0, 0.02, 0), 9, 0.04f * scale, VOLT, SKIN, -0.002f, 0.93f);
        }
    }

    /** Keep a point a little above the victim's floor. (Earth strap feet are exempt: they sit on
     *  the floor.) */
    private Vec3 clampAbove(Vec3 p) {
        // Points below the victim's floor plus 0.12 are lifted to that height, so low latitudes on
        // a swollen shape don't sink into the ground.
        double low = floorY + 0.12;
        return p.y < low ? new Vec3(p.x, low, p.z) : p;
    }

    // ---- render --------------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer out, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB box = body();
        renderCoat(out, cam, box, t);
        renderSpend(out, cam, box, t);
        renderArc(out, cam, camLeft, camUp, box, t);
        renderCrawl(out, cam, t);
    }

    /** The envelope: latitude bands and meridians wrapping the model shape.
     *  While building it swells and patterns in; on the charge its crowd point bruises amber. */
    private void renderCoat(VertexConsumer out, Vec3 cam, AABB box, float t) {
        // Skips the whole weave once the coat is faded or zeroed by the jump.
        if (coat <= 0.03f) return;
        drawWeave(out, cam, box, t, swell(t), strandTube(box) * (0.7f + 0.5f * coat), coat * fade);
        // The nose densifies into the charge point as the build peaks.
        if (t > coatEnd && !jumped) {
            // The nose cap fades in over the charge window, using the same ramp as swell().
            float crowd = Math.min(1f, (t - coatEnd) / (float) Math.max(1, tackleEnd - coatEnd));
            Vec3 n = nose(box);
            float r = (float) Math.max(0.14, Math.max(box.getXsize(), box.getZsize()) * 0.16);
            FxGeometry.sphereBand(out, cam, n, dir, r * (0.7f + 0.5f * crowd),
                    -POLE, POLE, 2, 10, VOLT, BEAD, 0.45f * crowd * fade, 0.75f * crowd * fade);
        }
    }

    /** The model-shaped weave itself: blue latitude bands + bead-tipped spooling meridians. */
    private void drawWeave(VertexConsumer out, Vec3 cam, AABB box, float t,
                           double sw, float tube, float a) {
        for (int b = 0; b < COAT_LATS; b++) {
            // Six bands spread evenly from -1.15 to 1.15 rad, about 0.46 rad apart, which keeps
            // them off the poles.
            double lat = -1.15 + b * (2.3 / (COAT_LATS - 1));
            float edge = (float) Math.cos(lat * 0.8); // weave strongest mid-coat
            Vec3 prev = skinPoint(box, 0, lat, sw);
            for (int s = 1; s <= LAT_SEGMENTS; s++) {
                Vec3 next = skinPoint(box, (Math.PI * 2 / LAT_SEGMENTS) * s, lat, sw);
                FxGeometry.cylinder(out, cam, prev, next, tube, tube, STRAND_SIDES,
                        SKIN_DEEP, SKIN, 0.35f * a * edge, 0.6f * a * edge);
                prev = next;
            }
        }
        for (int m = 0; m < COAT_MERIDIANS; m++) {
            // Meridians turn by 0.02 rad per tick.
            double yaw = (Math.PI * 2 / COAT_MERIDIANS) * m + t * 0.02; // spool the weave
            // The meridians run between ±1.288 rad in 8 equal steps of about 0.322 rad.
            Vec3 prev = skinPoint(box, yaw, -1.288055956363678, sw);
            for (int s = 1; s <= MERIDIAN_SEGMENTS; s++) {
                double lat = -1.288055956363678 + (2.576111912727356 / MERIDIAN_SEGMENTS) * s;
                Vec3 next = skinPoint(box, yaw, lat, sw);
                FxGeometry.cylinder(out, cam, prev, next, tube * 0.8f, tube * 0.8f, STRAND_SIDES,
                        SKIN, BEAD, 0.3f * a, 0.5f * a);
                prev = next;
            }
        }
    }

    /** The spend burst: the weave blown out wide around the user for a couple of ticks right
     *  after the jump, fading with the flash. */
    private void renderSpend(VertexConsumer out, Vec3 cam, AABB box, float t) {
        if (!jumped || flash <= 0.03f) return;
        // The spend burst lasts two ticks after the jump; partial ticks fade it linearly.
        float left = 1f - (t - jumpTick) / 2f;
        if (left <= 0.02f) return;
        drawWeave(out, cam, box, t, COAT_SPEND, strandTube(box) * 1.3f, 0.9f * flash * left * fade);
    }

    /** Strike beats: the bolts, flare disc and hot cap during the flash; the shock ring and the
     *  earth straps while the contact lasts. */
    private void renderArc(VertexConsumer out, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           AABB box, float t) {
        if (!jumped) return;
        // Flare size follows the victim's box, with a floor of 0.45 for small targets.
        float span = (float) Math.max(0.45, targetBox.getSize() * 0.32);
        if (flash > 0.03f) {
            float a = flash * fade;
            Vec3 from = nose(box);
            // The bolt from the nose to the strike point: a wide coloured glow around a thin
            // white core on the same path.
            FxGeometry.bolt(out, cam, camLeft, camUp, from, impactPoint, arcSeed,
                    0.085f * scale, ARC, 0.4f * a, ARC_JOINTS);
            FxGeometry.bolt(out, cam, camLeft, camUp, from, impactPoint, arcSeed,
                    0.035f * scale, WHITE, 0.95f * a, ARC_JOINTS);
            // The strike point flares: a bright disc facing back up the streamer that widens as
            // the flash fades, plus a hot cap on the strike point.
            FxGeometry.disc(out, cam, impactPoint.subtract(dir.scale(0.04)), dir,
                    span * (0.6f + 0.5f * (1f - flash)), 12, WHITE, VOLT, 0.8f * a, 0.15f * a);
            FxGeometry.sphereBand(out, cam, impactPoint, dir, span * 0.45f, -0.45f, 0.45f, 2, 12,
                    WHITE, ARC, 0.6f * a, 0.25f * a);
        }
        if (contact <= 0.03f) return;
        // Grows from 0 to 1 as contact decays, driving the ring outward.
        float out2 = 1f - contact;
        // Shock ring blasting out from the hit.
        MoveFxDraw.camRing(out, cam, camLeft, camUp, impactPoint,
                (float) (targetBox.getSize() * (0.35 + 1.6 * out2)),
                (float) (targetBox.getSize() * 0.07), WHITE, 0.85f * contact * fade, 24);
        // Six earth straps: from the strike point over the victim's lower body down to the
        // floor — the "pinned" read.
        float strap = (float) Math.max(0.03, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.03);
        double rx = targetBox.getXsize() * 0.5 * COAT_SWELL;
        double rz = targetBox.getZsize() * 0.5 * COAT_SWELL;
        for (int i = 0; i < EARTH_STRAPS; i++) {
            double yaw = (Math.PI * 2 / EARTH_STRAPS) * i + t * 0.04;
            // Strap midpoints sit just below the victim's centre, at -0.25 rad latitude, and are
            // lifted above the floor.
            Vec3 mid = clampAbove(skinPoint(targetBox, yaw, -0.25, COAT_SWELL));
            // Feet sit 0.06 above the floor and are not clamped, so the straps reach the ground.
            Vec3 foot = new Vec3(targetCenter.x + Math.cos(yaw) * rx, floorY + 0.06,
                    targetCenter.z + Math.sin(yaw) * rz);
            FxGeometry.cylinder(out, cam, impactPoint, mid, strap * 0.6f, strap * 0.4f, 3,
                    VOLT, SKIN, 0.75f * contact * fade, 0.5f * contact * fade);
            FxGeometry.cylinder(out, cam, mid, foot, strap * 0.4f, 0f, 3,
                    SKIN, SKIN_DEEP, 0.5f * contact * fade, 0f);
        }
    }

    /** The crawlers: short arcs scuttling over the victim's body. */
    private void renderCrawl(VertexConsumer out, Vec3 cam, float t) {
        // Nothing is drawn until the arc phase ends, even though crawlers exist from the jump on.
        if (crawlers.isEmpty() || t <= arcEnd) return;
        float left = 1f - (t - arcEnd) / (float) Math.max(1, crawlEnd - arcEnd);
        if (left <= 0.02f) return;
        float tube = (float) Math.max(0.018, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.016);
        for (Crawler c : crawlers) {
            // Each crawler is a short jointed strand walking along the shape.
            Vec3 prev = clampAbove(skinPoint(targetBox, c.yaw, c.lat, COAT_SWELL));
            for (int j = 1; j <= CRAWL_JOINTS; j++) {
                // Each joint reaches half a step ahead along the crawler's heading, so the strand
                // points the way it will move.
                double yaw = c.yaw + c.yawStep * j * 0.5;
                double lat = c.lat + c.latStep * j * 0.5;
                Vec3 next = clampAbove(skinPoint(targetBox, yaw, lat, COAT_SWELL));
                FxGeometry.cylinder(out, cam, prev, next, tube, tube * 0.5f, 3,
                        VOLT, SKIN, 0.7f * left * fade, 0.3f * left * fade);
                prev = next;
            }
        }
    }
}
