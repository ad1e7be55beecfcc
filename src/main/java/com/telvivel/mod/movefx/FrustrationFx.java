/*
 * Plays a timed charge-and-strike effect. The caster seethes with crackling bolts, sparks and
 * dust, holds, then drives forward and leaves a trail. It then lands a blow that spawns a flash,
 * spikes, a ground scar ring and thrown clods, followed by fading aftershock pulses. onTick picks
 * the phase by comparing age with tick boundaries fixed in the constructor, and each phase method
 * fills shared state (bolt pairs, wake trail, burrs, scar ring, clods, boil and impact levels)
 * that renderCore and renderDark read. Clods are stepped every tick whatever the phase.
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
 * Timing fields are fixed in the constructor; all other state is built up tick by tick in onTick.
 */
final class FrustrationFx extends AbstractMoveFx {

    private static final int HEAT_WHITE = 0xFFFFF4E6;
    private static final int RED = 0xFFFF4A24;
    private static final int DEEP_RED = 0xFF8E1206;
    private static final int SOIL = 0xFF5B4A33;
    private static final int SOIL_DARK = 0xFF201810;
    private static final int DUST = 0xFF9E8D74;

    /**
     * Phase boundaries are written against a 48-tick move and rescaled by beat; LAND_AT is instead
     * a fraction of the real duration, and THRUST_LAG is an unscaled tick count.
     */
    private static final int NOMINAL = 48;
    private static final int SEETHE_END = 11;
    private static final int HOLD_END = 14;
    private static final int DRIVE_END = 22;
    private static final float LAND_AT = 0.5f;
    private static final int THRUST_LAG = 4;

    private static final int BURRS = 11;
    private static final int PULSES = 3;

    private static final int CRACK_SIDES = 20;
    private static final int CRACK_LIFE = 10;

    private static final int PULSE_LIFE = 8;
    private static final int WAKE_POINTS = 7;

    private static final int SCAR_POINTS = 24;
    private static final double SCAR_SPREAD = 1.55;

    private static final int CLODS = 8;
    private static final int CLOD_LIFE = 36;
    private static final double CLOD_GRAVITY = 0.032;
    private static final double CLOD_DRAG = 0.952;

    private final Entity user;

    /**
     * One spike of the impact flash: a unit direction, and a length that drawBlow grows from 35%
     * to 125% over the crack life.
     */
    private static final class Burr {
        Vec3 out;
        float len;
    }

    /**
     * A thrown chunk of ground; prev keeps last tick's position for render interpolation, and
     * floor stays NaN until the clod first falls.
     */
    private static final class Clod {
        Vec3 pos, prev, vel;
        double yaw, spin;
        float hx, hy, hz;
        long seed;
        int born;
        double floor = Double.NaN;
    }

    private final List<Burr> burrs = new ArrayList<>();
    private final List<Clod> clods = new ArrayList<>();
    /**
     * Flat list of endpoint pairs for the seethe bolts; shakeAt is the tick they were picked, used
     * to seed bolt shapes so they hold steady between ticks.
     */
    private final List<Vec3> shake = new ArrayList<>();
    private int shakeAt;
    /**
     * Recent caster centres during the drive, newest first, capped at WAKE_POINTS.
     */
    private final Deque<Vec3> wake = new ArrayDeque<>();

    private final int seetheEnd;
    private final int holdEnd;
    private final int driveEnd;
    private final int land;
    private final int pulseGap;

    private float boil;
    private float impact;
    private boolean growled;
    private boolean broke;
    private boolean struck;
    private boolean thrown;

    /**
     * Stays null until the blow; drawBlow and drawPulses draw nothing while it is null.
     */
    private Vec3 hitOffset;
    private Vec3 hitNormal = new Vec3(1, 0, 0);

    private Vec3 scarHub;
    private Vec3[] scarPts;

    FrustrationFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // The clamps keep the phases in order and a few ticks long. For duration 48: seetheEnd 11,
        // holdEnd 14, land max(17, 24) = 24, driveEnd 22, pulseGap max(3, round(4.32)) = 4. For
        // duration 24: seetheEnd 6, holdEnd max(8, 7) = 8, land 12, driveEnd min(11, max(9, 11)) =
        // 11, pulseGap 3.
        this.seetheEnd = Math.max(4, beat(SEETHE_END));
        this.holdEnd = Math.max(seetheEnd + 2, beat(HOLD_END));
        this.land = Math.max(holdEnd + 3, Math.round(LAND_AT * duration));
        this.driveEnd = Math.min(land - 1, Math.max(holdEnd + 1, beat(DRIVE_END)));
        this.pulseGap = Math.max(3, Math.round(duration * 0.09f));
        contactMove();
    }

    /**
     * Rescales a nominal tick count to the real duration with rounding, never below 1; for example
     * 11 at duration 30 gives round(6.875) = 7.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /**
     * Caster's drawn box while the caster exists; otherwise a 1-wide box around source, reaching 1
     * below it and 0.5 above.
     */
    private AABB body() {
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /**
     * Caster size that scales every spread and radius: the largest side of the posed box, or of
     * body() when there is no posed box.
     */
    private double userReach() {
        AABB b = posedUserBox();
        if (b == null) {
            b = body();
        }
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /**
     * Follows the target once the blow has stored hitOffset; before that it is the current
     * impactPoint.
     */
    private Vec3 hitAt() {
        return hitOffset == null ? impactPoint : targetCenter.add(hitOffset);
    }

    @Override
    protected void onTick() {
        // Seethe runs up to seetheEnd, hold up to holdEnd, and drive until the tick before land;
        // from land on only the blow follow-up runs.
        if (age <= seetheEnd) {
            seethe();
        } else if (age <= holdEnd) {
            hold();
        } else if (age < land) {
            drive();
        }
        // The self-thrust fires once, THRUST_LAG ticks before landing, whatever phase is active.
        if (!thrown && age >= land - THRUST_LAG) {
            thrown = true;
            thrustSelf(0f);
        }
        // blow runs once; overrun then runs on the same tick, where since is 0, so no pulse fires
        // yet.
        if (!struck && age >= land) {
            blow();
        }
        if (struck) {
            overrun();
        }
        advanceClods();
        // Decay runs after blow on the same tick, so the first rendered impact is already 0.86. It
        // stays above drawBlow's 0.03 cutoff for about 23 ticks, longer than CRACK_LIFE.
        impact *= 0.86f;
    }

    private void seethe() {
        gatherSelf(0.75f);
        // boil climbs 0.13 per tick and reaches 1 after eight seethe ticks; it scales bolt
        // opacity.
        boil = Math.min(1f, boil + 0.13f);
        // Pairs are rebuilt every seethe tick. Up to three are kept, and any pair farther apart
        // than 0.6 of the caster size is skipped (0.36 is 0.6 squared).
        shake.clear();
        shakeAt = age;
        double span = userReach();
        for (int i = 0; i < 3; i++) {
            Vec3 p = onCasterBody();
            Vec3 q = onCasterBody();
            if (p.distanceToSqr(q) > span * span * 0.36) {
                continue;
            }
            shake.add(p);
            shake.add(q);
        }
        // The growl plays only on the first seethe tick.
        if (!growled) {
            growled = true;
            sound(body().getCenter(), SoundEvents.WOLF_GROWL, 0.8f, 0.55f);
            sound(body().getCenter(), SoundEvents.GRINDSTONE_USE, 0.4f, 0.6f);
        }
        for (int i = 0; i < 2; i++) {
            mote(onCasterBody(),
                    new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.02)),
                    16 + rnd.nextInt(8), 0.055f * scale, RED, DEEP_RED, 0.006f, 0.93f);
        }
        if (age % 2 == 0) {
            puff(onCasterBody(),
                    new Vec3(0, 0.03, 0).add(jitter(0.015)),
                    20 + rnd.nextInt(8), 0.22f, 0.02f, SOIL_DARK, 0.26f, 0.0022f, 0.93f);
        }
        if (age % 3 == 0) {
            // Every third tick a dust puff rises from a random point on a ground circle at 0.45 of
            // the caster size.
            Vec3 g = casterGround();
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double r = userReach() * 0.45;
            Vec3 at = groundAt(g.x + Math.cos(a) * r, g.z + Math.sin(a) * r);
            puff(at.add(0, 0.06, 0), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                    18 + rnd.nextInt(8), 0.2f, 0.026f, DUST, 0.22f, 0.0018f, 0.93f);
        }
        if (age % 4 == 0) {
            sound(body().getCenter(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.3f, 0.52f);
        }
    }

    private void hold() {
        // Bolts picked on the last seethe tick stay drawn; boil decays 6% per tick but stays at
        // least 0.55.
        boil = Math.max(0.55f, boil * 0.94f);
    }

    private void drive() {
        // The break-away sounds play once, on the first drive tick.
        if (!broke) {
            broke = true;
            sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.75f, 0.85f);
            sound(body().getCenter(), SoundEvents.BREEZE_JUMP, 0.65f, 0.7f);
        }
        AABB posed = posedUserBox();
        // Records the caster centre each tick and trims the oldest, so the trail holds at most
        // seven points.
        wake.addFirst((posed != null ? posed : body()).getCenter());
        while (wake.size() > WAKE_POINTS) {
            wake.removeLast();
        }
        // Clearing the pairs stops the seethe bolts once the caster moves.
        shake.clear();
        boil *= 0.9f;
        for (int i = 0; i < 3; i++) {
            mote(onCasterBody(), dir.scale(-0.2).add(jitter(0.03)), 8, 0.05f * scale, RED, DEEP_RED, 0f, 0.95f);
        }
    }

    private void blow() {
        struck = true;
        impact = 1f;
        Vec3 at = impactPoint;
        // Storing the offset from the target centre lets hitAt follow the target after it moves.
        hitOffset = at.subtract(targetCenter);
        Vec3 out = hitOffset;
        // The normal points from the target centre to the hit; if the hit lies at the centre, it
        // falls back to facing back along dir.
        hitNormal = out.lengthSqr() < 1.0e-6 ? dir.scale(-1.0) : out.normalize();
        sound(at, SoundEvents.PLAYER_ATTACK_STRONG, 1f, 0.7f);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 0.75f);
        sound(at, SoundEvents.ROOTED_DIRT_BREAK, 0.7f, 0.55f);
        sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.6f, 0.6f);
        traumaNear(0.72f, 32.0);
        strikeTarget(1.4f, React.CRUMPLE);

        double span = userReach();
        // Burr directions spread around the aim and lean slightly forward; lengths run from 0.16
        // to 0.46 of the caster size.
        for (int i = 0; i < BURRS; i++) {
            Burr b = new Burr();
            b.out = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                    .add(jitter(0.5)).add(dir.scale(0.2)).normalize();
            b.len = (float) (span * (0.16 + rnd.nextDouble() * 0.3));
            burrs.add(b);
        }

        // across and up span the plane facing hitNormal. When the normal is vertical, its cross
        // with world up is zero, so an aim-based direction replaces it.
        Vec3 across = hitNormal.cross(new Vec3(0, 1, 0));
        across = across.lengthSqr() < 1.0e-6 ? aroundAim(0) : across.normalize();
        Vec3 up = across.cross(hitNormal).normalize();
        // The 30 sparks fan out in that plane, pushed out along the normal and lifted.
        for (int i = 0; i < 30; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 fan = across.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
            mote(at.add(hitNormal.scale(0.05)),
                    fan.scale(0.14 + rnd.nextDouble() * 0.34)
                            .add(hitNormal.scale(0.10)).add(0, 0.14, 0),
                    18 + rnd.nextInt(12), 0.075f * scale,
                    rnd.nextBoolean() ? HEAT_WHITE : RED, DEEP_RED, 0.03f, 0.94f);
        }

        Vec3 g = ground();
        scarHub = groundAt(g.x, g.z);
        // The extra point repeats angle 0 at 2π, so the outline drawn point to point closes its
        // loop.
        scarPts = new Vec3[SCAR_POINTS + 1];
        double scarR = span * SCAR_SPREAD;
        for (int i = 0; i <= SCAR_POINTS; i++) {
            double ang = Math.PI * 2.0 / SCAR_POINTS * i;
            scarPts[i] = groundAt(scarHub.x + Math.cos(ang) * scarR, scarHub.z + Math.sin(ang) * scarR)
                    .add(0, 0.05, 0);
        }
        // Dust puffs land between 20% and 80% of the scar radius.
        for (int i = 0; i < 14; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double r = scarR * (0.2 + rnd.nextDouble() * 0.6);
            Vec3 spot = groundAt(scarHub.x + Math.cos(a) * r, scarHub.z + Math.sin(a) * r);
            puff(spot.add(0, 0.07, 0), new Vec3(0, 0.05, 0).add(jitter(0.03)),
                    24 + rnd.nextInt(12), 0.34f, 0.045f, DUST, 0.32f, 0.002f, 0.93f);
        }

        tearGround(span);
    }

    /**
     * Clods start on the ground 0.15 to 0.55 caster sizes out. They fly outward along their spawn
     * angle at 0.12 to 0.28 per tick, with 0.20 to 0.38 upward. hy is also how far above the floor
     * a clod rests.
     */
    private void tearGround(double span) {
        Vec3 g = ground();
        for (int i = 0; i < CLODS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double d = span * (0.15 + rnd.nextDouble() * 0.40);
            Vec3 from = groundAt(g.x + Math.cos(a) * d, g.z + Math.sin(a) * d);
            Clod c = new Clod();
            c.pos = from.add(0, 0.08, 0);
            c.prev = c.pos;
            c.vel = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(0.12 + rnd.nextDouble() * 0.16)
                    .add(0, 0.20 + rnd.nextDouble() * 0.18, 0);
            c.yaw = rnd.nextDouble() * Math.PI * 2.0;
            c.spin = (rnd.nextDouble() - 0.5) * 0.4;
            float base = (float) (span * (0.05 + rnd.nextDouble() * 0.05));
            c.hx = base;
            c.hy = base * (0.45f + rnd.nextFloat() * 0.4f);
            c.hz = base * (0.7f + rnd.nextFloat() * 0.5f);
            c.seed = rnd.nextLong();
            c.born = age;
            clods.add(c);
        }
    }

    private void overrun() {
        // Pulses fire when since is a positive multiple of pulseGap, at most PULSES times, with
        // weight k of 1, 2/3 and 1/3. With pulseGap 4 they come 4, 8 and 12 ticks after landing,
        // at pitch 0.76, 0.62 and 0.48.
        int since = age - land;
        if (since > 0 && since % pulseGap == 0 && since / pulseGap <= PULSES) {
            int p = since / pulseGap;
            float k = 1f - (p - 1) / (float) PULSES;
            Vec3 at = hitAt();
            sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.4f * k + 0.15f, 0.9f - 0.14f * p);
            traumaNear(0.10f * k, 20.0);
            for (int i = 0; i < 8; i++) {
                mote(at.add(hitNormal.scale(0.06)).add(jitter(0.2)),
                        hitNormal.scale(0.06 * k).add(0, 0.06, 0).add(jitter(0.05)),
                        14 + rnd.nextInt(8), 0.055f * scale, RED, DEEP_RED, 0.02f, 0.94f);
            }
        }
        // Faint embers keep rising from the caster every third tick for the rest of the effect.
        if (age % 3 == 0) {
            mote(onCasterBody(), new Vec3(0, 0.035, 0).add(jitter(0.015)),
                    14, 0.045f * scale, RED, DEEP_RED, 0.004f, 0.95f);
        }
    }

    private void advanceClods() {
        Iterator<Clod> it = clods.iterator();
        while (it.hasNext()) {
            Clod c = it.next();
            c.prev = c.pos;
            // Gravity is applied before drag, so each tick's vertical speed is (vy - 0.032) *
            // 0.952.
            c.vel = c.vel.subtract(0, CLOD_GRAVITY, 0).scale(CLOD_DRAG);
            c.pos = c.pos.add(c.vel);
            c.yaw += c.spin;
            if (c.vel.y < 0) {
                // The floor is sampled once, where the clod starts to fall, and reused after that.
                if (Double.isNaN(c.floor)) {
                    c.floor = surfaceUnder(c.pos.x, c.pos.z, c.pos.y);
                }
                double rest = c.floor + c.hy;
                // Landing pins the clod at floor plus hy, zeroes vertical speed and cuts
                // horizontal speed and spin. Gravity pulls it under again on the next tick and it
                // is pinned again, so a resting clod slides to a stop.
                if (c.pos.y < rest) {
                    c.pos = new Vec3(c.pos.x, rest, c.pos.z);
                    c.vel = new Vec3(c.vel.x * 0.35, 0, c.vel.z * 0.35);
                    c.spin *= 0.25;
                }
            }
            // Clods are removed CLOD_LIFE ticks after their birth tick, landed or not.
            if (age - c.born >= CLOD_LIFE) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawSeethe(buffer, cam, camLeft, camUp);
        drawBlow(buffer, cam, camLeft, camUp, t);
        drawPulses(buffer, cam, t);
    }

    private void drawSeethe(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (boil <= 0.05f || dying || shake.isEmpty()) {
            return;
        }
        float a = 0.55f * boil * fade;
        // Each even index starts a pair, drawn twice with the same endpoints and seed: a wide red
        // bolt, then a thin white one at 80% of its opacity.
        for (int i = 0; i + 1 < shake.size(); i += 2) {
            Vec3 p = shake.get(i);
            Vec3 q = shake.get(i + 1);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, p, q, shakeAt * 31L + i,
                    0.05f * scale, RED, a, 4);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, p, q, shakeAt * 31L + i,
                    0.02f * scale, HEAT_WHITE, a * 0.8f, 4);
        }
    }

    private void drawBlow(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (impact <= 0.03f || hitOffset == null) {
            return;
        }
        // k runs from 0 to 1 over CRACK_LIFE ticks from land, using the partial-tick time t;
        // outside that window nothing is drawn.
        float k = (t - land) / (float) CRACK_LIFE;
        if (k < 0 || k >= 1) {
            return;
        }
        float alive = 1f - k;
        Vec3 at = hitAt().add(hitNormal.scale(0.12 * scale));
        double span = userReach();

        // The radius grows from 0.2 to 0.8 of the caster size, since 0.4 is scaled by 0.5 up to
        // 2.0.
        float r = (float) (span * 0.4 * (0.5 + 1.5 * k));
        FxGeometry.disc(buffer, cam, at, hitNormal, r * 0.72f, CRACK_SIDES,
                HEAT_WHITE, RED, 0.55f * alive * fade, 0f);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, hitNormal,
                r, 0.13f * scale, RED, 0.7f * alive * fade, 26);
        FxGeometry.cylinder(buffer, cam, at, at.add(hitNormal.scale(r * 1.8f)),
                r * 0.08f, r * 1.15f, 16, HEAT_WHITE, DEEP_RED, 0.6f * alive * fade, 0f);

        for (Burr b : burrs) {
            // Burr tips reach from 35% to 125% of their length while their width shrinks with
            // alive.
            Vec3 tip = at.add(b.out.scale(b.len * (0.35 + 0.9 * k)));
            FxGeometry.shard(buffer, cam, at, tip, 0.09f * scale * alive,
                    DEEP_RED, RED, 0.7f * alive * fade);
            FxGeometry.spike(buffer, cam, camLeft, camUp, at, tip,
                    0.08f * scale * alive, RED, HEAT_WHITE, 0.75f * alive * fade);
        }

        if (scarPts == null) {
            return;
        }
        // f grows the scar ring from 29% of its radius to full size over the crack life.
        float f = (float) (0.29 + 0.71 * k);
        Vec3 prev = scarPoint(0, f);
        for (int i = 1; i <= SCAR_POINTS; i++) {
            Vec3 p = scarPoint(i, f);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, p,
                    0.16f * scale, DEEP_RED, 0.5f * alive * fade);
            prev = p;
        }
    }

    /**
     * Moves a stored ring point toward the hub by factor f on all three axes and lifts it 0.05; f
     * 0.5 puts it halfway between hub and ring point.
     */
    private Vec3 scarPoint(int i, float f) {
        Vec3 on = scarPts[i];
        return new Vec3(scarHub.x + (on.x - scarHub.x) * f,
                scarHub.y + (on.y - scarHub.y) * f + 0.05,
                scarHub.z + (on.z - scarHub.z) * f);
    }

    private void drawPulses(VertexConsumer buffer, Vec3 cam, float t) {
        if (!struck || hitOffset == null) {
            return;
        }
        Vec3 at = hitAt().add(hitNormal.scale(0.12 * scale));
        double span = userReach();
        for (int p = 1; p <= PULSES; p++) {
            // Pulse p appears p*pulseGap ticks after landing and lives PULSE_LIFE ticks. Weight 1,
            // 2/3 and 1/3 shrinks later rings' size, width and opacity, matching overrun's sound
            // and shake.
            float k = (t - (land + p * pulseGap)) / (float) PULSE_LIFE;
            if (k < 0 || k >= 1) {
                continue;
            }
            float alive = 1f - k;
            float weight = 1f - (p - 1) / (float) PULSES;
            float r = (float) (span * 0.3 * weight * (0.4 + 1.3 * k));
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, hitNormal,
                    r, 0.09f * scale * weight, RED, 0.5f * alive * weight * fade, 22);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawClods(fog, cam, t);
        if (wake.size() < 2) {
            return;
        }
        // settle fades the wake linearly after driveEnd over max(4, 1.5 * pulseGap) ticks; with
        // pulseGap 4 it is gone 6 ticks after driveEnd.
        float settle = Math.max(0f, 1f - Math.max(0f, t - driveEnd) / Math.max(4f, pulseGap * 1.5f));
        if (settle <= 0.02f) {
            return;
        }
        // The copy keeps deque order, so index 0 is the newest point. Each wall scales width by 1
        // - 0.7k and opacity by 1 - k, where k is its fraction along the trail from the newest
        // end.
        Vec3[] pts = new Vec3[wake.size()];
        int n = 0;
        for (Vec3 p : wake) {
            pts[n++] = p;
        }
        for (int j = 0; j < pts.length - 1; j++) {
            float k = j / (float) (pts.length - 1);
            float a = 0.5f * settle * fade * (1f - k);
            FxGeometry.wall(fog, cam, pts[j], pts[j + 1], (float) (userReach() * 0.3 * (1f - k * 0.7f)),
                    DEEP_RED, SOIL_DARK, a, 0f);
        }
    }

    private void drawClods(VertexConsumer fog, Vec3 cam, float t) {
        if (clods.isEmpty()) {
            return;
        }
        // pt is the partial tick between prev and pos, clamped to 0..1.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Clod c : clods) {
            float life = (age - c.born) / (float) CLOD_LIFE;
            // Opacity stays full until about 41% of the life, then falls linearly; at 80% of life
            // it is 0.34 times fade.
            float a = Math.min(1f, (1f - life) * 1.7f) * fade;
            if (a <= 0.02f) {
                continue;
            }
            Vec3 at = c.prev.lerp(c.pos, pt);
            FxGeometry.boulder(fog, cam, at, c.hx, c.hy, c.hz, 0.32f, c.seed,
                    c.yaw, SOIL, SOIL_DARK, 0.9f * a);
        }
    }
}
