/*
 * Plays a timed water attack effect whose phases are set as fractions of the effect's duration.
 * onTick advances the simulation each tick. While age is within sheathTicks it only raises the
 * sheath value; after that it fires the scheduled strikes, a one-shot thrust and a one-shot
 * droplet spiral, moves the drops and prunes expired slashes and splashes. renderCore reads the
 * same shared lists and flags (slashes, drops, splashes, sheath, thrusted) to draw arm rings,
 * slash arcs with arm links, the thrust cone, hanging and falling drops, and ground rings. Drops
 * that reach groundY become splashes, and the number of splashes is capped.
 */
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
 * Water G-max move: the user's arms gather a water sheath, then a flurry of twelve slashes hits the
 * target, each linked back to an arm by a water ribbon and flinging droplets. A water thrust follows,
 * after which a spiral of droplets hangs around the target before falling and splashing on the ground.
 */
final class GmaxRapidFlowFx extends AbstractMoveFx {
    private static final int WATER_DEEP = 0xFF1E6FD8;
    private static final int WATER = 0xFF49A8F0;
    private static final int PALE_CYAN = 0xFF9BE3FF;
    private static final int WHITE_CREST = 0xFFF2FCFF;
    private static final int MIST = 0xFF5D7D92;

    /**
     * Phase boundaries as fractions of duration, which the constructor turns into tick numbers; a
     * duration of 100 gives sheathTicks 40, thrustAt 64 and dropletsAt 72.
     */
    private static final float SHEATH_END = 0.40f;
    private static final float FLURRY_START = 0.40f;
    private static final float FLURRY_END = 0.62f;
    private static final float THRUST_START = 0.64f;
    private static final float DROPLETS_START = 0.72f;

    private static final int STRIKES = 12;
    private static final int SLASH_LIFE = 5;
    private static final int SLASH_SEGMENTS = 14;
    private static final int SLASH_LINK_POINTS = 5;
    private static final int ARM_RINGS = 5;
    private static final int THRUST_LIFE = 9;
    private static final int THRUST_RINGS = 6;
    private static final int THRUST_SPRAYS = 8;
    private static final int SPRAY_POINTS = 6;
    private static final double THRUST_REACH = 8.0;
    private static final int SPLASH_LIFE = 10;
    private static final int HELIX_DROPS = 24;
    private static final int FLURRY_DROPS = 26;
    /**
     * Caps on live drops and splashes: MAX_DROPS bounds the helix spawn loop, and FLURRY_DROPS
     * bounds the drops thrown by slashes.
     */
    private static final int MAX_DROPS = 50;
    private static final int MAX_SPLASHES = 14;
    private static final int DROP_RINGS = 2;
    private static final int DROP_SIDES = 6;

    private static final float HALF_PI = (float) (Math.PI / 2.0);

    /**
     * Per-slash state: centre, the arm root its link ribbon starts from, birth tick, facing angle,
     * arc radius and blade height.
     */
    private static final class Slash { Vec3 at; Vec3 arm; int born; float yaw; float radius; float blade; }
    /**
     * hold counts the ticks a hanging drop still orbits before it falls; phase is its angle around
     * the target.
     */
    private static final class Drop { Vec3 pos; Vec3 vel; float r; double phase; int hold; boolean hanging; }
    private static final class Splash { Vec3 at; int born; float r; }

    private final Entity user;
    private final List<Slash> slashes = new ArrayList<>();
    private final List<Drop> drops = new ArrayList<>();
    private final List<Splash> splashes = new ArrayList<>();
    /**
     * Tick at which each strike fires, in strike order; thrown indexes the next one due.
     */
    private final int[] strikeAt = new int[STRIKES];
    private final int sheathTicks;
    private final int thrustAt;
    private final int dropletsAt;
    private final double groundY;

    /**
     * Number of strikes already fired; it only grows, up to STRIKES.
     */
    private int thrown;
    private boolean thrusted;
    private boolean spiralled;
    /**
     * Sheath strength from 0 to 1, used by renderCore to fade the arm rings in.
     */
    private float sheath;

    GmaxRapidFlowFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // The floor of 4 ticks keeps the per-tick sheath step 1/sheathTicks at or below 0.25.
        this.sheathTicks = Math.max(4, Math.round(duration * SHEATH_END));
        for (int i = 0; i < STRIKES; i++) {
            // Strikes are spread over 22% of the duration after FLURRY_START, offset by 0.4 of a
            // step; with duration 100, strike 0 lands on tick round(40.73)=41 and strike 11 on
            // round(60.9)=61.
            strikeAt[i] = Math.round(duration * (FLURRY_START + 0.22f * (i + 0.4f) / STRIKES));
        }
        this.thrustAt = Math.round(duration * THRUST_START);
        this.dropletsAt = Math.round(duration * DROPLETS_START);
        // Ground level is fixed once, from the target box at construction, and used for every
        // later landing test.
        this.groundY = targetBox.minY;
    }

    /**
     * Uses the user's drawn box while the user exists and is not removed; otherwise a 1 by 1.5 by
     * 1 box reaching 1 below and 0.5 above source.
     */
    private AABB body() {
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /**
     * Horizontal perpendicular to dir; when dir has no horizontal part it falls back to the x
     * axis, so normalize never sees a zero vector.
     */
    private Vec3 lateral() {
        Vec3 l = new Vec3(-dir.z, 0, dir.x);
        return l.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : l.normalize();
    }

    /**
     * Radius is 18% of the widest horizontal extent, clamped to 0.22..1.5; a 0.6-wide body gives
     * 0.108, which is raised to 0.22.
     */
    private float sheathRadius() {
        AABB b = body();
        return (float) Math.min(1.5, Math.max(0.22, Math.max(b.getXsize(), b.getZsize()) * 0.18));
    }

    /**
     * Starts half a body width ahead of the body centre along dir and slightly above it, then
     * passes the point through orbAnchor.
     */
    private Vec3 palms() {
        AABB b = body();
        double w = Math.max(b.getXsize(), b.getZsize());
        return orbAnchor(b.getCenter().add(dir.scale(w * 0.5)).add(0, b.getYsize() * 0.08, 0));
    }

    /**
     * side is +1 or -1 and picks the shoulder: two thirds up the body, offset sideways by 0.36 of
     * its width.
     */
    private Vec3 armRoot(int side) {
        AABB b = body();
        double w = Math.max(b.getXsize(), b.getZsize());
        return new Vec3(b.getCenter().x, b.minY + b.getYsize() * 0.66, b.getCenter().z)
                .add(lateral().scale(side * w * 0.36));
    }

    /**
     * Heights rise linearly from 22% to 90% of the target's height as i goes from 0 to STRIKES-1.
     */
    private double strikeHeight(int i) {
        return targetBox.minY + targetBox.getYsize() * (0.22 + 0.68 * i / (STRIKES - 1.0));
    }

    private float dropRadius() {
        return (float) Math.max(0.25, targetBox.getSize() * 0.07);
    }

    /**
     * The base angle faces along dir in strokePoint's convention; each strike turns a further 2.4
     * radians, so consecutive slashes land at widely differing angles.
     */
    private float strikeYaw(int i) {
        return (float) (Math.atan2(-dir.x, dir.z) + i * 2.4);
    }

    /**
     * Point on a horizontal circle of radius r around c at angle yaw+ang; the -sin/cos pairing
     * makes angle atan2(-dir.x, dir.z) point along dir.
     */
    private static Vec3 strokePoint(Vec3 c, float yaw, double ang, double r, double y) {
        return new Vec3(c.x - Math.sin(yaw + ang) * r, y, c.z + Math.cos(yaw + ang) * r);
    }

    @Override
    protected void onTick() {
        AABB b = body();
        // The early return keeps strike, thrust and drop logic from running until the sheath phase
        // ends.
        if (age <= sheathTicks) {
            sheath = Math.min(1f, sheath + 1f / sheathTicks);
            gatherSelf(0.8f);
            // Opening sounds play once, on the first tick.
            if (age == 1) {
                sound(b.getCenter(), SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 0.9f, 0.7f);
                sound(b.getCenter(), SoundEvents.GENERIC_SPLASH, 0.8f, 1.2f);
                sound(b.getCenter(), SoundEvents.CONDUIT_ATTACK_TARGET, 0.7f, 1.3f);
            }
            for (int s = -1; s <= 1; s += 2) {
                Vec3 root = armRoot(s);
                mote(root.add(dir.scale(rnd.nextDouble() * 1.2)).add(jitter(0.3)),
                        dir.scale(-0.06).add(0, -0.05, 0).add(jitter(0.03)),
                        10, 0.07f, PALE_CYAN, WATER, 0.01f, 0.94f);
            }
            return;
        }
        // Pins the sheath at full strength for the rest of the effect.
        sheath = 1f;

        // Catches up on every strike whose tick has passed, so several can fire in one tick; with
        // duration 10, sheathTicks is 4 and strikes 0 to 7 all fire at age 5.
        while (thrown < STRIKES && age >= strikeAt[thrown]) {
            slash(thrown);
            thrown++;
        }

        if (!thrusted && age >= thrustAt) {
            thrusted = true;
            thrustSelf(0f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 1.3f);
            sound(impactPoint, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0f, 0.6f);
            sound(impactPoint, SoundEvents.CONDUIT_ATTACK_TARGET, 1.0f, 0.65f);
            sound(impactPoint, SoundEvents.DOLPHIN_SPLASH, 0.9f, 0.7f);
            traumaNear(0.8f, 40);
            strikeTarget(1.6f, AbstractMoveFx.React.CRUMPLE);
            Vec3 axis = dir;
            // 46 motes are scattered up to 8 blocks along dir from impactPoint and pushed outward
            // in aroundAim directions plus forward.
            for (int i = 0; i < 46; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4)).normalize();
                mote(impactPoint.add(axis.scale(rnd.nextDouble() * 8.0)),
                        out.scale(0.2 + rnd.nextDouble() * 0.3).add(axis.scale(0.16)),
                        14 + rnd.nextInt(12), 0.1f, rnd.nextBoolean() ? WHITE_CREST : PALE_CYAN,
                        WATER, 0.02f, 0.94f);
            }
            for (int i = 0; i < 12; i++) {
                puff(impactPoint.add(axis.scale(rnd.nextDouble() * 5.0)).add(jitter(0.7)),
                        jitter(0.04).add(0, 0.05, 0), 26 + rnd.nextInt(14), 0.5f, 0.06f, MIST, 0.28f);
            }
        }
        // Keeps pressing the target and bracing the user for THRUST_LIFE ticks after thrustAt.
        if (thrusted && (age - thrustAt) < THRUST_LIFE) {
            pressTarget(0.8f);
            braceSelf(0.7f);
        }

        if (!spiralled && age >= dropletsAt) {
            spiralled = true;
            sound(targetCenter, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.7f, 1.1f);
            hangSpiral();
        }
        // Drops move every tick once the sheath phase is over, so flurry drops fall before the
        // spiral exists.
        advanceDrops();
        if (age >= dropletsAt && age % 9 == 0) {
            sound(ground(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER,
                    0.5f, 0.9f + rnd.nextFloat() * 0.4f);
        }

        // A slash is kept from its birth tick to born+SLASH_LIFE, and renderCore fades it over
        // that span.
        slashes.removeIf(s -> age - s.born > SLASH_LIFE);
        splashes.removeIf(s -> age - s.born > SPLASH_LIFE);
    }

    /**
     * Builds slash i at the target centre, plays its sounds and bursts, and throws up to two
     * falling drops.
     */
    private void slash(int i) {
        Slash s = new Slash();
        s.born = age;
        s.yaw = strikeYaw(i);
        s.radius = (float) Math.max(0.8, targetBox.getSize() * 0.62);
        s.blade = (float) Math.max(0.6, targetBox.getYsize() * 0.34);
        // Raises the centre if needed so it sits at least 0.55 blade heights plus 0.05 above
        // groundY.
        s.at = new Vec3(targetCenter.x,
                Math.max(strikeHeight(i), groundY + s.blade * 0.55 + 0.05), targetCenter.z);
        // Even strikes link to side +1 and odd strikes to side -1, so the arms alternate.
        s.arm = armRoot(i % 2 == 0 ? 1 : -1);
        slashes.add(s);

        sound(s.at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 1.0f + i * 0.05f);
        sound(s.at, SoundEvents.GENERIC_SPLASH, 0.7f, 0.9f + rnd.nextFloat() * 0.5f);
        // Bubble pop on strikes 0, 3, 6 and 9.
        if (i % 3 == 0) sound(s.at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.6f, 1.3f);
        traumaNear(0.1f, 22);
        strikeTarget(0.5f);
        for (int k = 0; k < 10; k++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5)).normalize();
            mote(s.at.add(out.scale(s.radius * 0.8)), out.scale(0.16 + rnd.nextDouble() * 0.2).add(0, 0.08, 0),
                    10 + rnd.nextInt(8), 0.08f, rnd.nextBoolean() ? WHITE_CREST : PALE_CYAN,
                    WATER, 0.02f, 0.94f);
        }

        float dr = dropRadius();
        // Adds at most two drops per slash and none once FLURRY_DROPS drops exist.
        for (int k = 0; k < 2 && drops.size() < FLURRY_DROPS; k++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.3)).normalize();
            Drop d = new Drop();
            d.pos = s.at.add(out.scale(s.radius));
            // Outward motion plus an upward kick, so drops arc before gravity in advanceDrops
            // pulls them down.
            d.vel = out.scale(0.1 + rnd.nextDouble() * 0.12).add(0, 0.1 + rnd.nextDouble() * 0.08, 0);
            d.r = dr * (0.8f + rnd.nextFloat() * 0.6f);
            d.phase = rnd.nextDouble() * Math.PI * 2.0;
            drops.add(d);
        }
    }

    private void hangSpiral() {
        double rad = Math.max(1.0, targetBox.getSize() * 0.85);
        double h = Math.max(1.5, targetBox.getYsize());
        float dr = dropRadius();
        for (int i = 0; i < HELIX_DROPS && drops.size() < MAX_DROPS; i++) {
            // A step of 2π/9.6 takes the 24 drops through 2.5 turns.
            double a = i * (Math.PI * 2.0 / 9.6);
            Drop d = new Drop();
            // Heights run from 0.4h below the target centre up to 0.4625h above it at i=23 (-0.4h
            // + 0.8625h).
            d.pos = targetCenter.add(Math.cos(a) * rad, -h * 0.4 + h * 0.9 * i / HELIX_DROPS,
                    Math.sin(a) * rad);
            d.vel = Vec3.ZERO;
            d.r = dr * (0.8f + rnd.nextFloat() * 0.6f);
            d.phase = a;
            // Integer hold goes from 2 for the lowest drop to 13 for the highest (2 + 23*12/24 = 2
            // + 11), so the spiral releases from the bottom up.
            d.hold = 2 + i * 12 / HELIX_DROPS;
            d.hanging = true;
            drops.add(d);
        }
    }

    /**
     * Gathers the positions of still-hanging drops in list order for the helix ribbon; returns
     * null when fewer than two remain, and renderCore then skips the ribbon.
     */
    private Vec3[] helixPath() {
        List<Vec3> pts = new ArrayList<>();
        for (Drop d : drops) if (d.hanging) pts.add(d.pos);
        return pts.size() < 2 ? null : pts.toArray(new Vec3[0]);
    }

    /**
     * An explicit iterator lets landed drops be removed during the walk.
     */
    private void advanceDrops() {
        Iterator<Drop> it = drops.iterator();
        while (it.hasNext()) {
            Drop d = it.next();
            if (d.hanging) {
                // Hanging drops orbit the current target centre at 0.06 radians per tick with a
                // small vertical wobble until hold runs out; their vel stays zero, so they start
                // falling from rest.
                d.phase += 0.06;
                double rad = Math.max(1.0, targetBox.getSize() * 0.85);
                d.pos = new Vec3(targetCenter.x + Math.cos(d.phase) * rad,
                        d.pos.y + Math.sin(d.phase * 2.0) * 0.01,
                        targetCenter.z + Math.sin(d.phase) * rad);
                if (--d.hold <= 0) d.hanging = false;
                continue;
            }
            // Gravity of 0.035 per tick, then 1% drag.
            d.vel = d.vel.add(0, -0.035, 0).scale(0.99);
            d.pos = d.pos.add(d.vel);
            // A drop lands once its bottom reaches groundY; it leaves a splash only while fewer
            // than MAX_SPLASHES exist and is removed either way.
            if (d.pos.y <= groundY + d.r) {
                if (splashes.size() < MAX_SPLASHES) {
                    Splash sp = new Splash();
                    sp.at = new Vec3(d.pos.x, groundY, d.pos.z);
                    sp.born = age;
                    sp.r = d.r;
                    splashes.add(sp);
                }
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float r = sheathRadius();

        // Arm rings show once sheath passes 0.03 and vanish when the thrust fires.
        if (sheath > 0.03f && !thrusted) {
            float a = sheath * fade;
            for (int s = -1; s <= 1; s += 2) {
                Vec3 root = armRoot(s);
                double reach = Math.max(1.0, body().getSize() * 0.4);
                for (int i = 0; i < ARM_RINGS; i++) {
                    double k = i / (double) (ARM_RINGS - 1);
                    // Five rings step forward from the arm root across reach, sinking by 12% of
                    // reach at the last one.
                    Vec3 at = root.add(dir.scale(reach * k)).add(0, -reach * 0.12 * k, 0);
                    // Ring radius tapers from 1.5r at the root to 1.15r at the tip and pulses ±15%
                    // over time.
                    float rr = r * (1.5f - 0.35f * (float) k)
                            * (0.85f + 0.15f * (float) Math.sin(t * 0.3 + i + s));
                    // Each ring is a short thick cylinder plus a thinner crest 22% wider.
                    FxGeometry.cylinder(buffer, cam, at.subtract(dir.scale(r * 0.16)),
                            at.add(dir.scale(r * 0.16)), rr, rr, 12, WATER, PALE_CYAN, 0.75f * a, 0.45f * a);
                    FxGeometry.cylinder(buffer, cam, at.subtract(dir.scale(r * 0.05)),
                            at.add(dir.scale(r * 0.05)), rr * 1.22f, rr * 1.22f, 12,
                            WHITE_CREST, PALE_CYAN, 0.4f * a, 0.1f * a);
                }
            }
        }

        for (Slash s : slashes) {
            float p = (t - s.born) / (float) SLASH_LIFE;
            if (p < 0 || p > 1) continue;
            float a = (1f - p * 0.65f) * fade;
            // The 0.95-radian arc sweeps forward: at p=0 it spans -1.25..-0.30 and at p=1 it spans
            // -0.10..0.85 relative to the yaw, while alpha falls from 1 to 0.35.
            double from = -1.25 + p * 1.15;
            double to = from + 0.95;
            FxGeometry.arc(buffer, cam, s.at.x, s.at.y, s.at.z, s.yaw,
                    (float) from, (float) to, s.radius, s.blade, WATER, 0.8f * a, SLASH_SEGMENTS);
            FxGeometry.arc(buffer, cam, s.at.x, s.at.y, s.at.z, s.yaw,
                    (float) from, (float) to, s.radius * 1.09f, s.blade * 0.3f,
                    WHITE_CREST, 0.85f * a, SLASH_SEGMENTS);
            FxGeometry.arc(buffer, cam, s.at.x, s.at.y, s.at.z, s.yaw,
                    (float) from, (float) to, s.radius * 0.88f, s.blade * 0.6f,
                    WATER_DEEP, 0.45f * a, SLASH_SEGMENTS);
            // Bright edge line joining the two arc ends just outside the radius.
            Vec3 p0 = strokePoint(s.at, s.yaw, from, s.radius * 1.12, s.at.y);
            Vec3 p1 = strokePoint(s.at, s.yaw, to, s.radius * 1.12, s.at.y);
            FxGeometry.segment(buffer, cam, camLeft, camUp, p0, p1,
                    s.radius * 0.07f, WHITE_CREST, 0.9f * a);
            if (s.arm != null) {
                Vec3[] link = new Vec3[SLASH_LINK_POINTS];
                // The link bows sideways, perpendicular to both the arm-to-tip line and the
                // vertical, by 0.28 of the radius at its middle through sin(kπ); a vertical link
                // gets no bow.
                Vec3 bow = p1.subtract(s.arm).cross(new Vec3(0, 1, 0));
                bow = bow.lengthSqr() < 1.0E-6 ? Vec3.ZERO : bow.normalize().scale(s.radius * 0.28);
                for (int j = 0; j < SLASH_LINK_POINTS; j++) {
                    double k = j / (double) (SLASH_LINK_POINTS - 1);
                    link[j] = s.arm.add(p1.subtract(s.arm).scale(k)).add(bow.scale(Math.sin(k * Math.PI)));
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, link,
                        sheathRadius() * 0.8f, sheathRadius() * 0.2f, WATER, WHITE_CREST, 0.7f * a, 0f);
            }
        }

        if (thrusted) {
            // Alpha 1-k² stays high early and drops off fast near the end of the thrust.
            float k = (t - thrustAt) / (float) THRUST_LIFE;
            if (k >= 0 && k < 1) {
                float a = (1f - k * k) * fade;
                Vec3 from = palms();
                Vec3 far = impactPoint.add(dir.scale(THRUST_REACH));
                // The far end is kept at least 0.6 above groundY.
                far = new Vec3(far.x, Math.max(far.y, groundY + 0.6), far.z);
                float mouth = (float) Math.max(0.9, targetBox.getSize() * 0.6);
                FxGeometry.cylinder(buffer, cam, from, far, mouth * 0.12f, mouth * 0.3f, 12,
                        WHITE_CREST, PALE_CYAN, 0.9f * a, 0.2f * a);
                for (int i = 0; i < THRUST_RINGS; i++) {
                    // Ring i sits at (i+1.2k)/6 of the reach, so the rings travel outward with k,
                    // and any ring past 1.15 is skipped.
                    float frac = (i + k * 1.2f) / THRUST_RINGS;
                    if (frac > 1.15f) continue;
                    Vec3 on = palms().add(dir.scale(THRUST_REACH * frac));
                    MoveFxDraw.camRing(buffer, cam, camLeft, camUp, on,
                            mouth * (0.4f + 1.1f * frac), mouth * 0.18f,
                            i % 2 == 0 ? WATER : WHITE_CREST, 0.8f * a, 28);
                }
                for (int i = 0; i < THRUST_SPRAYS; i++) {
                    // Eight sprays a quarter-π apart cover a full circle and rotate 0.6 radians
                    // over the thrust.
                    double ang = i * (Math.PI / 4.0) + k * 0.6;
                    Vec3 out = aroundAim(ang);
                    Vec3[] spray = new Vec3[SPRAY_POINTS];
                    for (int j = 0; j < SPRAY_POINTS; j++) {
                        double f = j / (double) (SPRAY_POINTS - 1);
                        // Each spray curves outward by up to 2.5 mouth widths and bends back
                        // against dir quadratically by up to 1.4.
                        spray[j] = impactPoint.add(out.scale(mouth * 2.5 * f)).subtract(dir.scale(mouth * 1.4 * f * f));
                    }
                    FxGeometry.ribbon(buffer, cam, camLeft, camUp, spray, mouth * 0.3f, mouth * 0.04f,
                            PALE_CYAN, WATER_DEEP, 0.75f * a, 0f);
                }
                Vec3 g = ground();
                // The ground ring widens from 0.8 to 5.8 mouth widths as k goes from 0 to 1.
                FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z,
                        mouth * (0.8f + k * 5f), mouth * 0.3f, PALE_CYAN, 0.5f * a, 34);
            }
        }

        float dr = dropRadius();
        Vec3[] helix = helixPath();
        if (helix != null) {
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, helix, dr * 0.5f, dr * 0.15f,
                    PALE_CYAN, WATER, 0.5f * fade, 0f);
        }
        for (Drop d : drops) {
            // Hanging drops pulse between 0.55 and 1 glow, while falling ones hold at 0.9.
            float glow = d.hanging ? 0.55f + 0.45f * (float) Math.abs(Math.sin(t * 0.18 + d.phase))
                    : 0.9f;
            // Latitudes from -π/2 to π/2 draw the full sphere.
            FxGeometry.sphereBand(buffer, cam, d.pos, new Vec3(0, 1, 0), d.r,
                    -HALF_PI, HALF_PI, DROP_RINGS, DROP_SIDES,
                    WATER, PALE_CYAN, 0.7f * glow * fade, 0.95f * glow * fade);
        }
        for (Splash s : splashes) {
            // The splash ring grows from 3r to 15r and fades to zero over SPLASH_LIFE.
            float k = (t - s.born) / (float) SPLASH_LIFE;
            if (k < 0 || k > 1) continue;
            FxGeometry.ring(buffer, cam, s.at.x, s.at.y + 0.04, s.at.z,
                    s.r * (3f + k * 12f), s.r * 0.8f, PALE_CYAN, 0.7f * (1f - k) * fade, 18);
        }
    }
}
