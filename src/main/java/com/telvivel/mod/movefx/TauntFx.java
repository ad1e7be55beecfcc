package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Taunt.
 *  <ul>
 *  <li><b>The jeer.</b> At {@code +2} a violet arc spanning seventy degrees
 *      either side of the aim opens out from the wearer, its two tips hooked
 *      back toward the wearer.</li>
 *  <li><b>The gesture.</b> Until {@code +12} dark ink puffs gather around the
 *      wearer.</li>
 *  <li><b>The flick.</b> At {@code +12} a four-pointed barb is flung from the
 *      wearer, spinning as it arcs out with a lift at its midpoint, trailing a
 *      ribbon ({@link FxGeometry#ribbon}) of its recent path.</li>
 *  <li><b>The landing.</b> At {@code +22} the barb sticks below the top of the
 *      target, turning slowly, with a flash ring and three hooked prongs
 *      ({@link FxGeometry#shard}) closing in on it; the trail then eats itself
 *      from the far end.</li>
 *  <li><b>The temper.</b> From {@code +26} the target is struck and builds up
 *      anger: flame tongues up its flanks, lightning off its shoulders, and a
 *      ring out from the head at each temper beat.</li>
 *  <li><b>The end.</b> A last wolf growl at {@code +42}, or earlier for short
 *      durations.</li>
 *  </ul> */
final class TauntFx extends AbstractMoveFx {

    private static final int VIOLET = 0xFF7B2BD6;
    private static final int PALE_VIOLET = 0xFFD9A8FF;
    private static final int INK = 0xFF140A1E;
    private static final int ANGRY_RED = 0xFFE03A2E;
    private static final int EMBER_RED = 0xFFFF7A4A;

    private static final int JEER_TICK = 2;
    private static final float JEER_LIFE = 5f;
    private static final float JEER_SPAN = (float) Math.toRadians(70); // half-angle of the jeer arc
    private static final int GESTURE_END = 12;
    /** Launch at +12, right as the gesture ends. */
    private static final int BARB_LAUNCH = 12;
    /** Ticks of flight from the wearer to the rest point. */
    private static final float BARB_FLIGHT = 10f;
    /**
     * BARB_FLIGHT is a whole number of ticks, so this is 12 + 10 = 22. A fractional flight would
     * truncate here while flight() still ran to the unrounded end.
     */
    private static final int BARB_LAND = BARB_LAUNCH + (int) BARB_FLIGHT;
    private static final float TRAIL_EAT = 4f;
    /**
     * The temper starts four ticks after landing, at tick 26, so the landing flash has begun to
     * settle first.
     */
    private static final int RISE_START = BARB_LAND + 4;
    /** Ticks of the temper beats. */
    private static final int[] TEMPER_TICK = {GESTURE_END + 20, GESTURE_END + 26};
    /** Ticks each temper ring lives. */
    private static final float TEMPER_PULSE = 6f;
    /** Flame tongues around the target. */
    private static final int TONGUES = 9;
    private static final int END_TICK = 42;

    private static final int POINTS = 4;
    private static final int BITE_HOOKS = 3;
    private static final int TRAIL = 10;
    /** Upper bound on live lightning arcs. */
    private static final int MAX_ARCS = 8;
    private static final float ARC_LIFE = 3f;

    /** One lightning arc: its own seed so it does not crawl, plus the
     *  shoulder it starts from. */
    private record Arc(long seed, int born, int side) {}

    private final Deque<Vec3> trail = new ArrayDeque<>();
    private final List<Arc> arcs = new ArrayList<>();
    private Vec3 launchFrom;
    private float landFlash;
    private float temper;
    private boolean landed;
    private boolean angered;
    private final int endTick;

    TauntFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Short durations pull the last growl in so it still plays two ticks before the move ends.
        // For example, a duration of 30 gives tick 28 instead of 42.
        endTick = Math.min(END_TICK, duration - 2);
    }

    // ---- shared gauge -----------------------------------------------------

    /** The move's length unit, scaled to the target's size. */
    private double gauge() {
        // The floor of 0.9 keeps small targets from shrinking the arc, barb and prongs to almost
        // nothing.
        return Math.max(0.9, targetBox.getSize() * 0.6);
    }

    /** Rest point: below the top of the target, pulled back toward the wearer. */
    private Vec3 barbRest() {
        double y = targetBox.maxY - targetBox.getYsize() * 0.22;
        return new Vec3(impactPoint.x, y, impactPoint.z)
                .subtract(dir.scale(gauge() * 0.55));
    }

    /** Flight progress at a tick: {@code < 0} before the flick, clamped after. */
    private float flight(float t) {
        // The -1 before launch is a sentinel. barbAt() checks for any negative value and keeps the
        // barb at the source.
        if (t < BARB_LAUNCH) return -1f;
        return Math.min(1f, (t - BARB_LAUNCH) / BARB_FLIGHT);
    }

    /** Barb position mid-flight: lerp launch point to rest plus a lift at the
     *  midpoint. */
    private Vec3 barbAt(float t) {
        Vec3 rest = barbRest();
        float p = flight(t);
        if (p < 0f) return source;
        // Render calls can come before the launch tick has stored launchFrom, so the current
        // source stands in.
        Vec3 from = launchFrom != null ? launchFrom : source;
        // The lift is sin(p * pi), which is zero at both ends and peaks at 0.45 gauge when p is
        // 0.5. The barb therefore leaves and lands exactly on the line between launch point and
        // rest.
        double rise = Math.sin(p * Math.PI) * 0.45 * gauge();
        return from.add(rest.subtract(from).scale(p)).add(0, rise, 0);
    }

    /** Fast spin in flight, slow turn once stuck, continuous at landing. */
    private float barbSpin(float t) {
        float p = flight(t);
        // At landing, t is BARB_LAND (22), so the flight spin t * 0.34 reaches 22 * 0.34 = 7.48.
        // The stuck spin starts from that same angle so the barb does not jump. Change 7.48
        // whenever BARB_LAUNCH, BARB_FLIGHT or the 0.34 rate changes.
        return p < 1f ? t * 0.34f : 7.48f + (t - BARB_LAND) * 0.16f;
    }

    /** One shoulder of the target, offset sideways from the aim. */
    private Vec3 shoulder(int s) {
        Vec3 side = dir.cross(new Vec3(0, 1, 0));
        // When the aim is straight up or down, the cross product with up is near zero and cannot
        // be normalised. The world X axis is used instead.
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        double y = targetBox.maxY - targetBox.getYsize() * 0.18;
        return new Vec3(targetCenter.x, y, targetCenter.z)
                .add(side.scale(s * targetBox.getXsize() * 0.38));
    }

    /** Near the top of the target's box. */
    private Vec3 headPoint() {
        return new Vec3(targetCenter.x,
                targetBox.maxY - targetBox.getYsize() * 0.12, targetCenter.z);
    }

    private float aimYaw() {
        // The yaw follows the same convention as the jeer corners in renderCore, where -sin(yaw)
        // gives x and cos(yaw) gives z. Both must change together.
        return (float) Math.atan2(-dir.x, dir.z);
    }

    // ---- tick --------------------------------------------------------------

    @Override
    protected void onTick() {
        // The opening sounds play once, on the first tick of age.
        if (age == 1) {
            sound(source, SoundEvents.WOLF_GROWL, 0.7f, 0.6f);
            sound(source, SoundEvents.VEX_CHARGE, 0.5f, 0.75f);
        }
        if (age == JEER_TICK) {
            thrustSelf(0f);
            // The jeer: a bite and a refusal, with a ring of motes.
            sound(source, SoundEvents.PHANTOM_BITE, 0.45f, 1.2f);
            sound(source, SoundEvents.VILLAGER_NO, 0.5f, 0.85f);
            for (int k = 0; k < 10; k++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(source.add(out.scale(0.3 * gauge())), out.scale(0.08).add(dir.scale(0.12)),
                        10, 0.05f * scale, VIOLET, PALE_VIOLET, 0f, 0.95f);
            }
        }
        // --- ink gathering around the wearer during the gesture ---
        if (age <= GESTURE_END) {
            if (age % 3 == 0) {
                puff(source.add(jitter(0.25)), dir.scale(0.05).add(jitter(0.015)), 14, 0.2f, 0.02f, INK, 0.28f);
            }
        }
        // --- the flick --------------------------------------------------------
        if (age == BARB_LAUNCH) {
            // The launch point is frozen here, so the flight path stays fixed even if the source
            // moves during the flick.
            launchFrom = source;
            thrustSelf(0f);
            sound(source, SoundEvents.SHULKER_SHOOT, 0.7f, 0.75f);
            sound(source, SoundEvents.WITHER_SHOOT, 0.5f, 1.45f);
        }
        // --- in flight: record the trail and shed motes and ink ---
        if (age > BARB_LAUNCH && age <= BARB_LAND) {
            Vec3 at = barbAt(age);
            // The newest point goes at the head of the trail. The cap of TRAIL points drops the
            // oldest, far-end point, so the ribbon covers only the last ten ticks of flight.
            trail.addFirst(at);
            while (trail.size() > TRAIL) trail.removeLast();
            for (int i = 0; i < 2; i++) {
                mote(at.add(jitter(0.16 * scale)), dir.scale(-0.04).add(jitter(0.03)),
                        9 + rnd.nextInt(5), 0.05f * scale, VIOLET, PALE_VIOLET, -0.003f, 0.95f);
            }
            if (age % 2 == 0) {
                puff(at.subtract(dir.scale(0.2)).add(jitter(0.12)), jitter(0.01), 14,
                        0.22f, 0.02f, INK, 0.3f);
            }
        }
        // --- the tail eats itself from the far end once the barb has landed ---
        if (age > BARB_LAND && !trail.isEmpty()) trail.removeLast();
        // --- the landing --------------------------------------------------------
        if (age == BARB_LAND && !landed) {
            landed = true;
            landFlash = 1f;
            Vec3 at = barbRest();
            sound(at, SoundEvents.IRON_GOLEM_DAMAGE, 0.55f, 1.5f);
            sound(at, SoundEvents.PHANTOM_BITE, 0.6f, 0.7f);
            sound(at, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.3f, 1.7f);
            traumaNear(0.1f, 20);
            // A burst of motes out from the landing point.
            for (int k = 0; k < 16; k++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.4)).normalize();
                mote(at, out.scale(0.1 + rnd.nextDouble() * 0.14), 12 + rnd.nextInt(8),
                        0.055f * scale, rnd.nextBoolean() ? PALE_VIOLET : VIOLET, INK, 0.003f, 0.95f);
            }
        }
        // --- the rise: the target's temper builds ---------------------------
        if (age >= RISE_START) {
            // Temper rises by 0.09 per tick, so it reaches 1 after about eleven ticks, near tick
            // 37.
            temper = Math.min(1f, temper + 0.09f);
            // The strike and its sounds happen only once, on the first tick of the rise.
            if (!angered) {
                angered = true;
                strikeTarget(0.3f, React.CONVULSE);
                sound(targetCenter, SoundEvents.ENDERMAN_STARE, 0.55f, 0.7f);
                sound(targetCenter, SoundEvents.RAVAGER_ROAR, 0.4f, 1.35f);
                traumaNear(0.08f, 18);
            }
            // A new arc is added every third tick, and each one lives about four ticks. That
            // normally leaves one or two arcs live; MAX_ARCS is only a cap.
            if (age % 3 == 0 && arcs.size() < MAX_ARCS) {
                arcs.add(new Arc(rnd.nextLong(), age, rnd.nextBoolean() ? 1 : -1));
            }
            if (age % 2 == 0) { // embers rising off the target's body
                mote(onTargetBody(), new Vec3(0, 0.07 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                        12, 0.05f * scale, EMBER_RED, ANGRY_RED, -0.003f, 0.96f);
            }
            // Temper beats: a bite, a growl and a burst of red motes.
            for (int i = 0; i < TEMPER_TICK.length; i++) {
                // The temper beats are ticks 32 and 38. Both fall inside the rise, after
                // RISE_START.
                if (age != TEMPER_TICK[i]) continue;
                sound(targetCenter, SoundEvents.FOX_BITE, 0.5f, 0.7f);
                sound(targetCenter, SoundEvents.WOLF_GROWL, 0.4f, 1.3f);
                for (int k = 0; k < 10; k++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.3)).normalize();
                    mote(targetCenter, out.scale(0.1 + rnd.nextDouble() * 0.1),
                            12 + rnd.nextInt(6), 0.055f * scale, ANGRY_RED, EMBER_RED, 0.004f, 0.95f);
                }
            }
        }
        // --- the end ---------------------------------------------------------
        if (age == endTick) sound(targetCenter, SoundEvents.WOLF_GROWL, 0.5f, 0.9f);
        // An arc is kept while its age is at most ARC_LIFE. The render check, life > 1, uses the
        // same boundary.
        arcs.removeIf(a -> age - a.born > ARC_LIFE);
        // The flash decays by 0.85 per tick. It falls below the 0.03 drawing threshold about 22
        // ticks after landing, because 0.85^22 is about 0.028.
        landFlash *= 0.85f;
    }

    // ---- render ------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float g = (float) gauge();
        // --- the jeer: a widening violet arc inside a pale rim ----
        float jk = (t - JEER_TICK) / JEER_LIFE;
        if (jk > 0f && jk < 1f) {
            float r = (float) (g * (0.4 + jk * 1.2));
            float a = (1f - jk) * fade;
            Vec3 at = source;
            float yaw = aimYaw();
            FxGeometry.arc(buffer, cam, at.x, at.y, at.z, yaw, -JEER_SPAN, JEER_SPAN,
                    r, 0.14f * scale, VIOLET, 0.65f * a, 18);
            FxGeometry.arc(buffer, cam, at.x, at.y, at.z, yaw, -JEER_SPAN, JEER_SPAN,
                    r * 1.06f, 0.06f * scale, PALE_VIOLET, 0.55f * a, 18);
            // Both tips hooked back toward the wearer, one up and one down.
            for (int s = -1; s <= 1; s += 2) {
                double ang = yaw + s * JEER_SPAN;
                Vec3 corner = at.add(-Math.sin(ang) * r, 0, Math.cos(ang) * r);
                Vec3 hook = corner.subtract(dir.scale(r * 0.42)).add(0, r * 0.18 * s, 0);
                FxGeometry.shard(buffer, cam, corner, hook, 0.07f * scale, VIOLET, PALE_VIOLET, 0.8f * a);
            }
        }
        // --- the trail along the flight's own path, drawn under the barb ----------
        float inkFade = Math.min(1f, Math.max(0f, 1f - (t - BARB_LAND) / TRAIL_EAT));
        if (trail.size() >= 2 && inkFade > 0.02f) {
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, trail.toArray(new Vec3[0]),
                    (0.08f + 0.18f * inkFade) * scale, 0.01f,
                    PALE_VIOLET, VIOLET, 0.35f * inkFade * fade, 0f);
        }
        // --- the barb, flying or stuck -----------------------
        if (t >= BARB_LAUNCH) {
            Vec3 at = barbAt(t);
            float spin = barbSpin(t);
            // Once stuck, the barb pulses by ±16% in size. In flight it keeps its base size.
            // renderDark uses the same pulse, so the silhouette stays aligned.
            float pulse = landed ? 1f + 0.16f * (float) Math.sin(t * 0.3) : 1f;
            float len = g * 0.46f * pulse;
            float alpha = (0.75f + 0.25f * landFlash) * fade;
            // The barb: a small core with four spinning points, each with its
            // own hook-back.
            FxGeometry.sphereBand(buffer, cam, at, dir, len * 0.3f, (float) -Math.PI / 2, (float) Math.PI / 2,
                    3, 10, VIOLET, PALE_VIOLET, 0.35f * alpha, 0.55f * alpha);
            for (int k = 0; k < POINTS; k++) {
                double a = spin + k * (Math.PI * 2 / POINTS);
                Vec3 tip = at.add(aroundAim(a).scale(len));
                Vec3 hook = tip.add(aroundAim(a + 1.15).scale(len * 0.42))
                        .subtract(dir.scale(len * 0.1));
                FxGeometry.shard(buffer, cam, at, tip, 0.07f * scale, VIOLET, PALE_VIOLET, 0.85f * alpha);
                FxGeometry.shard(buffer, cam, tip, hook, 0.045f * scale, PALE_VIOLET, VIOLET, 0.8f * alpha);
                FxGeometry.segment(buffer, cam, camLeft, camUp, at, tip, 0.05f * scale, PALE_VIOLET, 0.7f * alpha);
                FxGeometry.segment(buffer, cam, camLeft, camUp, tip, hook, 0.04f * scale, PALE_VIOLET, 0.6f * alpha);
            }
            if (landFlash > 0.03f) { // the landing's expanding flash ring
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
                        g * (0.3f + (1f - landFlash) * 1.3f), 0.12f * scale, PALE_VIOLET,
                        0.6f * landFlash * fade, 24);
            }
            // Stuck: three bent prongs close in on the barb as the flash settles.
            if (landed) {
                // The value set goes from 0 to 1 as the flash decays. The prong ring shrinks from
                // 0.9 gauge to 0.58 gauge, and the elbows bend forward by up to 0.12 gauge.
                float set = 1f - landFlash;
                float held = (0.3f + 0.7f * landFlash) * fade;
                float ring = g * (0.9f - 0.32f * set);
                Vec3 point = at.add(dir.scale(g * 0.15f));
                for (int k = 0; k < BITE_HOOKS; k++) {
                    double a = spin * 0.5 + k * (Math.PI * 2 / BITE_HOOKS);
                    Vec3 out = aroundAim(a);
                    Vec3 root = at.add(out.scale(ring));
                    Vec3 elbow = root.subtract(out.scale(ring * 0.38))
                            .add(dir.scale(g * 0.12 * set));
                    FxGeometry.shard(buffer, cam, root, elbow, 0.075f * scale, VIOLET, PALE_VIOLET, 0.8f * held);
                    FxGeometry.shard(buffer, cam, elbow, point, 0.05f * scale, PALE_VIOLET, VIOLET, 0.6f * held);
                }
                // A small star on the barb, fading with the flash.
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                        0.28f * (0.35f + 0.65f * landFlash), 0.09f, 3, PALE_VIOLET, VIOLET,
                        0.28f * (0.3f + 0.7f * landFlash) * fade, spin);
            }
        }
        // --- the temper: flame tongues, beat rings, lightning --------------
        if (temper > 0.03f) {
            float r = (float) (targetBox.getSize() * 0.55);
            float beat = 0.6f + 0.4f * (float) Math.sin(t * 0.28);
            float a = temper * beat * fade;
            drawTongues(buffer, cam, camLeft, camUp, t);
            // A ring expanding from the head at each temper beat.
            for (int i = 0; i < TEMPER_TICK.length; i++) {
                float k = (t - TEMPER_TICK[i]) / TEMPER_PULSE;
                if (k <= 0f || k >= 1f) continue;
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, headPoint(),
                        (float) (targetBox.getXsize() * (0.7 + k * 0.9)), 0.1f * scale,
                        ANGRY_RED, 0.55f * (1f - k) * temper * fade, 24);
            }
            // --- lightning up from the shoulders, each arc fading over its life.
            for (Arc arc : arcs) {
                float life = (t - arc.born) / ARC_LIFE;
                if (life < 0f || life > 1f) continue;
                // Each arc gets a fresh Random from its own seed, so every frame rebuilds the same
                // end point and the bolt holds still.
                Random ar = new Random(arc.seed);
                Vec3 from = shoulder(arc.side);
                Vec3 to = from.add((ar.nextDouble() - 0.5) * 0.7 * r,
                        0.35 * r + ar.nextDouble() * 0.5 * r,
                        (ar.nextDouble() - 0.5) * 0.7 * r);
                float aa = (1f - life) * temper * fade;
                FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, arc.seed,
                        0.09f * scale, EMBER_RED, 0.75f * aa, 5);
                FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, arc.seed,
                        0.2f * scale, ANGRY_RED, 0.3f * aa, 5);
            }
        }
    }

    /** Flame tongues spaced around the target's box at staggered heights,
     *  swaying slightly over time. */
    private void drawTongues(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double halfX = targetBox.getXsize() * 0.5;
        double halfZ = targetBox.getZsize() * 0.5;
        double ySpan = targetBox.getYsize();
        float lick = (float) (ySpan * 0.35);
        float a = 0.5f * temper * fade;
        if (a <= 0.02f) return;
        for (int i = 0; i < TONGUES; i++) {
            // The small sine term sways each tongue by up to 0.14 radians. The different per-index
            // phase keeps the tongues from moving in step.
            double ang = i * (Math.PI * 2 / TONGUES) + Math.sin(t * 0.12 + i * 1.7) * 0.14;
            double bx = targetCenter.x + Math.cos(ang) * halfX;
            double bz = targetCenter.z + Math.sin(ang) * halfZ;
            // The expression i * 37 % 100 scatters the heights. Indices 0 to 8 give 0, 37, 74, 11,
            // 48, 85, 22, 59 and 96, which map to between 10% and 58% of the box height.
            double by = targetBox.minY + ySpan * (0.1 + 0.5 * ((i * 37 % 100) / 100.0));
            float curlX = (float) (-Math.cos(ang) * halfX * 0.9); // curl back toward the center
            float curlZ = (float) (-Math.sin(ang) * halfZ * 0.9);
            FxGeometry.flameLick(buffer, cam, camLeft, camUp, bx, by, bz, lick, 0.1f * scale,
                    curlX, curlZ, ANGRY_RED, EMBER_RED, EMBER_RED,
                    a, 0.45f, 7);
        }
    }

    /** The barb's dark silhouette from launch on: a quad across its points and
     *  a dark core. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float g = (float) gauge();
        if (t < BARB_LAUNCH) return;
        Vec3 at = barbAt(t);
        float spin = barbSpin(t);
        float pulse = landed ? 1f + 0.16f * (float) Math.sin(t * 0.3) : 1f;
        float len = g * 0.46f * pulse;
        Vec3[] p = new Vec3[POINTS];
        for (int k = 0; k < POINTS; k++) {
            // The points sit at 92% of the barb's length, so the dark quad stays inside the bright
            // points drawn in renderCore.
            p[k] = at.add(aroundAim(spin + k * (Math.PI * 2 / POINTS)).scale(len * 0.92));
        }
        FxGeometry.quadFace(fog, cam,
                p[0].x, p[0].y, p[0].z, p[1].x, p[1].y, p[1].z,
                p[2].x, p[2].y, p[2].z, p[3].x, p[3].y, p[3].z, INK, 0.7f * fade);
        FxGeometry.sphereBand(fog, cam, at, dir, len * 0.22f,
                (float) -Math.PI / 2, (float) Math.PI / 2, 3, 10, INK, INK, 0.85f * fade, 0.85f * fade);
    }
}
