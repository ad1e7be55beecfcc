/*
 * Plays a timed self-effect on an entity in which a shell closes over it, cracks, bursts and then
 * shows the bared body. onTick advances state keyed on the inherited age counter. The crack paths
 * are rolled once in the constructor. Plates are spawned on the burst tick and integrated every
 * tick. Chevrons are added and expired every tick, and the close, glowWithin and burst scalars are
 * updated there too. renderCore draws bright rims, burst light and the bared body, while
 * renderDark draws the shell surface, fractures, plates and rings into the fog buffer at
 * fractional time t. Shell geometry comes from shellPoint, which maps latitude and longitude onto
 * an ellipsoid sized from the entity's bounding box each frame, so everything follows the body as
 * it moves.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shell Smash self-effect: the shell closes around the user, cracks along glowing fault lines,
 * bursts into tumbling plates, and the bared body then struts with chevrons and broken rings.
 *
 * <p>Phases: shell closes until {@link #CLOSE_END}, cracks spread until {@link #BURST_TICK},
 * the shell bursts, and the bare body shows from {@link #STRUT_TICK} (or earlier for short effects).
 */
final class ShellSmashFx extends AbstractSelfFx {

    private static final int CREAM = 0xFFE8DCC0;
    private static final int SHELL_DARK = 0xFF9A8A66;
    private static final int FRACTURE = 0xFFFF9A2E;
    private static final int HOT = 0xFFFFE2A0;
    private static final int BARE_RED = 0xFFE8402C;
    private static final int DEEP_RED = 0xFF8E1E18;
    private static final int GRIT = 0xFF3A3026;

    /**
     * Phase boundaries are in ticks of age; the cracking phase runs from CLOSE_END to BURST_TICK,
     * so cracks spread over 10 ticks.
     */
    private static final int CLOSE_END = 14;
    /**
     * The shell surface is tessellated into SHELL_RINGS latitude bands times SHELL_SIDES longitude
     * slices, which gives 90 quads per frame.
     */
    private static final int SHELL_SIDES = 18;
    private static final int SHELL_RINGS = 5;

    private static final int CRACK_START = CLOSE_END;

    /**
     * Each crack is a polyline of CRACK_STEPS + 1 latitude/longitude points, rolled once per
     * effect.
     */
    private static final int CRACKS = 5;
    private static final int CRACK_STEPS = 8;
    private static final int BURST_TICK = 24;
    private static final int FRAGMENTS = 16;
    private static final double FRAG_GRAVITY = 0.03;

    private static final int STRUT_TICK = 34;
    private static final int RIBS = 8;
    private static final int RIB_POINTS = 7;

    private static final int CHEVRON_LIFE = 6;
    private static final int MAX_CHEVRONS = 8;
    private static final int RING_SEGMENTS = 10;
    /**
     * Each broken ring covers a 250-degree arc, which leaves a 110-degree gap.
     */
    private static final double RING_SPAN = Math.toRadians(250);
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Parallel arrays, indexed by step, holding a crack's latitude and longitude in radians on the
     * shell ellipsoid.
     */
    private record Crack(double[] lat, double[] lon) {}

    /**
     * side is +1 or -1 and picks which flank the chevron trails from. born is the age at which it
     * spawned. lift is its height as a fraction of the body height.
     */
    private record Chevron(int side, int born, double lift) {}

    /**
     * A flying or landed shell fragment. pos and vel are in world units per tick. u and v are the
     * plate's in-plane axes at break, and they are rotated by angle about axis while it tumbles.
     * spin is the angle added each tick. yaw fixes its resting orientation once down is set. halfU
     * and halfV are the half-extents.
     */
    private static final class Plate {
        Vec3 pos, vel, axis, u, v;
        double spin, angle, yaw;
        float halfU, halfV;
        boolean down;
    }

    private final List<Crack> cracks = new ArrayList<>();
    private final List<Plate> plates = new ArrayList<>();
    private final List<Chevron> chevrons = new ArrayList<>();

    /**
     * Horizontal unit facing of the target, refreshed each tick by updateFace; chevrons and rings
     * are laid out against it.
     */
    private Vec3 face = new Vec3(0, 0, 1);

    /**
     * close goes from 0 to 1 over the closing phase and raises the pitch of the closing clicks.
     * glowWithin is the inner-glow strength. burst starts at 1 on the burst tick and decays each
     * tick to drive the shockwave.
     */
    private float close;
    private float glowWithin;
    private float burst;
    /**
     * Counts landing sounds so that only the first three plates to hit the ground play one.
     */
    private int landings;

    /**
     * Tick at which the bared body starts. It is capped at duration - 4, so with a duration under
     * 28 ticks the strut begins before BURST_TICK.
     */
    private final int strutTick;

    ShellSmashFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Ensure the exoskeleton phase always fits in the casting window.
        strutTick = Math.min(STRUT_TICK, duration - 4);
        // Pre-roll irregular fault lines over the carapace's latitude bands.
        for (int i = 0; i < CRACKS; i++) {
            // The start latitude falls in [-0.9, 0.8) and the start longitude anywhere around the
            // shell. The constructor uses the inherited rnd, so each cast gets its own crack
            // network.
            double lat = -0.9 + rnd.nextDouble() * 1.7;
            double lon = rnd.nextDouble() * Math.PI * 2;
            double[] la = new double[CRACK_STEPS + 1];
            double[] lo = new double[CRACK_STEPS + 1];
            la[0] = lat;
            lo[0] = lon;
            for (int s = 1; s <= CRACK_STEPS; s++) {
                // The latitude step lies in [-0.153, 0.187), which drifts slightly upward on
                // average, and it is clamped to ±1.35 rad so cracks stay off the poles.
                lat = Math.max(-1.35, Math.min(1.35, lat + (rnd.nextDouble() - 0.45) * 0.34));
                // The longitude step lies in [-0.05, 0.41), with a mean of 0.18, so every crack
                // winds around the shell toward increasing longitude, about 1.44 rad over 8 steps
                // on average.
                lon += (rnd.nextDouble() - 0.5) * 0.46 + 0.18;
                la[s] = lat;
                lo[s] = lon;
            }
            cracks.add(new Crack(la, lo));
        }
    }

    /**
     * Derives the facing from the target's yaw using the usual Minecraft convention, in which yaw
     * 0 faces +Z. The previous facing is kept when there is no target.
     */
    private void updateFace() {
        Entity u = targetEntity();
        if (u == null) {
            return;
        }
        double yaw = Math.toRadians(u.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        if (f.lengthSqr() > 1.0E-6) {
            face = f.normalize();
        }
    }

    /**
     * Rotates face a quarter turn about Y; for example, a face of (0,0,1) gives a side of
     * (-1,0,0).
     */
    private Vec3 side() {
        return new Vec3(-face.z, 0, face.x);
    }

    /**
     * Waist radius is 0.55 of the wider horizontal box size, with a floor of 0.35. For a box 0.6
     * wide that gives 0.33, which is raised to 0.35.
     */
    private float waist() {
        return (float) Math.max(0.35, Math.max(body().getXsize(), body().getZsize()) * 0.55);
    }

    /**
     * The horizontal shell radius is 0.7 of the wider box size, floored at 0.45, so it always sits
     * outside waist().
     */
    private float shellRx() {
        return (float) Math.max(0.45, Math.max(body().getXsize(), body().getZsize()) * 0.7);
    }

    private float shellRy() {
        return (float) (height() * 0.58);
    }

    /**
     * The center is raised by the vertical radius, so the bottom pole of the shell rests exactly
     * at foot height.
     */
    private Vec3 shellCenter() {
        return new Vec3(center().x, feet().y + shellRy(), center().z);
    }

    /**
     * Maps latitude (-π/2 at the bottom, π/2 at the top) and longitude onto the ellipsoid. grow
     * scales both radii, so 1.03 places a point just outside the surface.
     */
    private Vec3 shellPoint(double lat, double lon, float grow) {
        Vec3 c = shellCenter();
        return c.add(
                Math.cos(lat) * Math.cos(lon) * shellRx() * grow,
                Math.sin(lat) * shellRy() * grow,
                Math.cos(lat) * Math.sin(lon) * shellRx() * grow
        );
    }

    /**
     * The closing edge sweeps from the bottom pole to the top as t goes from 0 to CLOSE_END and
     * then stays at the top. For example, t = 7 gives k = 0.5 and latitude 0, the equator.
     */
    private double closeLat(float t) {
        float k = Math.min(1.0f, t / CLOSE_END);
        return -Math.PI / 2.0 + Math.PI * k;
    }

    /**
     * Fraction of crack growth: 0 up to CRACK_START and 1 from BURST_TICK on. For example, t = 19
     * gives (19-14)/10 = 0.5.
     */
    private float crackRun(float t) {
        if (t <= CRACK_START) {
            return 0.0f;
        }
        return Math.min(1.0f, (t - CRACK_START) / (float) (BURST_TICK - CRACK_START));
    }

    /**
     * Opacity factor for a shell patch, based on its angular distance to the nearest revealed
     * crack point. Longitude differences are scaled by cos(lat) so distances shrink toward the
     * poles. Only points up to ceil(run*8) count; run 0.5 checks indices 0 to 4. Before cracking
     * starts the patch is fully opaque.
     */
    private float openness(double lat, double lon, float run) {
        if (run <= 0.0f) {
            return 1.0f;
        }
        int steps = Math.min(CRACK_STEPS, (int) Math.ceil(run * CRACK_STEPS));
        double cosLat = Math.cos(lat);
        double best = Double.MAX_VALUE;
        for (Crack c : cracks) {
            for (int i = 0; i <= steps; i++) {
                double dLat = lat - c.lat()[i];
                double dLon = wrapAngle(lon - c.lon()[i]) * cosLat;
                double d = dLat * dLat + dLon * dLon;
                if (d < best) {
                    best = d;
                }
            }
        }
        // A distance of 0.25 rad or more leaves the patch fully opaque, and closer patches fade
        // linearly down to a floor of 0.1. For example, 0.1 rad gives 0.4.
        return (float) Math.max(0.1, Math.min(1.0, Math.sqrt(best) / 0.25));
    }

    /**
     * Java's % keeps the sign of the dividend, so the remainder lies in (-2π, 2π) and is then
     * folded into [-π, π]. For example, 5 rad becomes 5 - 2π ≈ -1.28.
     */
    private static double wrapAngle(double a) {
        double x = a % (Math.PI * 2);
        if (x > Math.PI) {
            x -= Math.PI * 2;
        }
        if (x < -Math.PI) {
            x += Math.PI * 2;
        }
        return x;
    }

    /**
     * Rodrigues' rotation of v about the normalized axis by ang radians.
     */
    private static Vec3 rotate(Vec3 v, Vec3 axis, double ang) {
        Vec3 k = axis.normalize();
        double c = Math.cos(ang);
        double s = Math.sin(ang);
        return v.scale(c).add(k.cross(v).scale(s)).add(k.scale(k.dot(v) * (1.0 - c)));
    }

    /**
     * Uses a fixed seed, not the inherited rnd, so the fragment layout and motion are the same on
     * every cast for a given shell size. The plates list grows by 16 each time this runs.
     */
    private void breakShell() {
        Random r = new Random(4451L);
        for (int i = 0; i < FRAGMENTS; i++) {
            // Four latitude bands (-1.15, -0.53, 0.09, 0.71), cycling with i, each jittered by
            // ±0.12. Longitudes are spaced evenly by 2π/16 with up to 0.4 rad extra.
            double lat = -1.15 + (i % 4) * 0.62 + (r.nextDouble() - 0.5) * 0.24;
            double lon = i * (Math.PI * 2 / FRAGMENTS) + r.nextDouble() * 0.4;
            Vec3 at = shellPoint(lat, lon, 1.0f);
            Vec3 out = at.subtract(shellCenter()).normalize();
            Plate p = new Plate();
            p.pos = at;
            // The outward speed of 0.10 to 0.19 is multiplied by size() for larger bodies but
            // never reduced below that base, and every plate also gets an upward kick of 0.05 to
            // 0.11.
            p.vel = out.scale((0.10 + r.nextDouble() * 0.09) * Math.max(1.0, size()))
                    .add(0, 0.05 + r.nextDouble() * 0.06, 0);
            p.axis = new Vec3(r.nextDouble() - 0.5, r.nextDouble() - 0.5, r.nextDouble() - 0.5).normalize();
            // u is the horizontal tangent of the shell at the break point. When out is nearly
            // vertical the cross product vanishes, so X is used instead to keep the basis defined.
            p.u = (out.cross(UP).lengthSqr() < 1.0E-6) ? new Vec3(1, 0, 0) : out.cross(UP).normalize();
            p.v = out.cross(p.u).normalize();
            p.spin = (r.nextDouble() - 0.5) * 0.52;
            p.angle = 0;
            p.yaw = r.nextDouble() * Math.PI;
            p.halfU = (float) (shellRx() * (0.20 + r.nextDouble() * 0.12));
            p.halfV = (float) (shellRy() * (0.16 + r.nextDouble() * 0.10));
            plates.add(p);
        }
    }

    @Override
    protected void onTick() {
        updateFace();

        // Opening sounds play once, on the first tick of age.
        if (age == 1) {
            sound(center(), SoundEvents.ARMOR_EQUIP_TURTLE.value(), 0.75f, 0.70f);
            sound(feet(), SoundEvents.CALCITE_HIT, 0.5f, 0.6f);
        }

        // Closing phase: each tick two motes are emitted around the current closing latitude, just
        // outside the shell. Every third tick a click plays whose pitch rises from 0.65 to 1.2 as
        // close goes to 1.
        if (age <= CLOSE_END) {
            gatherSelf(0.8f);
            close = age / (float) CLOSE_END;
            double lat = closeLat(age);
            for (int i = 0; i < 2; i++) {
                Vec3 at = shellPoint(lat, rnd.nextDouble() * Math.PI * 2, 1.03f);
                mote(at, at.subtract(shellCenter()).normalize().scale(0.03).add(0, 0.02, 0), 9,
                        0.045f * scale, HOT, CREAM, 0.004f, 0.94f);
            }
            if (age % 3 == 0) {
                sound(center(), SoundEvents.CALCITE_HIT, 0.28f, 0.65f + close * 0.55f);
            }
            if (age == CLOSE_END) {
                close = 1.0f;
                sound(center(), SoundEvents.NETHERITE_BLOCK_PLACE, 0.6f, 0.60f);
                sound(center(), SoundEvents.PISTON_CONTRACT, 0.5f, 0.7f);
            }
        }

        // Cracking phase covers ages 15 to 23. glowWithin rises from 0.25 toward 0.925, which is
        // the value at run 0.9 on age 23.
        if (age > CLOSE_END && age < BURST_TICK) {
            braceSelf(1.0f);
            float run = crackRun(age);
            glowWithin = 0.25f + run * 0.75f;

            if (age == CLOSE_END + 1) {
                sound(center(), SoundEvents.GLASS_HIT, 0.55f, 0.6f);
            }
            if (age % 2 == 0) {
                sound(center(), SoundEvents.TUFF_BREAK, 0.30f, 1.0f + run * 0.8f);
            }

            for (int i = 0; i < 2; i++) {
                Crack c = cracks.get(rnd.nextInt(cracks.size()));
                // Motes spawn at the current crack front. The step index is the truncated run*8,
                // for example 7 at run 0.9, and the Math.min keeps it within the 9-point arrays
                // when run reaches 1.
                int step = Math.min(CRACK_STEPS, (int) (run * CRACK_STEPS));
                Vec3 at = shellPoint(c.lat()[step], c.lon()[step], 1.05f);
                mote(at, at.subtract(shellCenter()).normalize().scale(0.05).add(jitter(0.02)),
                        10 + rnd.nextInt(6), 0.05f * scale, FRACTURE, HOT, 0.005f, 0.93f);
            }
        }

        // The burst + shockwave.
        if (age == BURST_TICK) {
            // This block runs only on the tick whose age equals BURST_TICK, so breakShell adds its
            // plates once. burst is set to 1 here, and the decay at the end of onTick brings it to
            // 0.84 before the next frame reads it.
            burst = 1.0f;
            thrustSelf(0.0f);
            swaySelf(2, 6.0f);
            breakShell();
            sound(center(), SoundEvents.GLASS_BREAK, 0.8f, 0.7f);
            sound(center(), SoundEvents.CALCITE_BREAK, 0.62f, 0.8f);
            sound(center(), SoundEvents.NETHERITE_BLOCK_BREAK, 0.45f, 0.6f);
            traumaNear(0.18f, 14.0);
            for (int k = 0; k < 24; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(center().add(out.scale(shellRx() * 0.7)),
                        out.scale(0.12 + rnd.nextDouble() * 0.14).add(0, 0.04 + rnd.nextDouble() * 0.08, 0),
                        14 + rnd.nextInt(10), 0.06f * scale, rnd.nextBoolean() ? FRACTURE : HOT, CREAM, 0.018f, 0.94f);
            }
            for (int k = 0; k < 8; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                puff(feet().add(Math.cos(a) * waist(), 0.12, Math.sin(a) * waist()),
                        new Vec3(Math.cos(a) * 0.05, 0.03, Math.sin(a) * 0.05),
                        22 + rnd.nextInt(10), 0.30f, 0.04f, GRIT, 0.26f);
            }
        }

        // Shell plates: ballistic pieces that tumble and land flat.
        for (Plate p : plates) {
            if (p.down) {
                continue;
            }
            // Explicit Euler step: position first, then gravity of 0.03 and a drag factor of 0.985
            // on the velocity. A plate thrown at 0.10 upward therefore peaks after about four
            // ticks.
            p.pos = p.pos.add(p.vel);
            p.vel = p.vel.add(0, -FRAG_GRAVITY, 0).scale(0.985);
            p.angle += p.spin;

            // The ground is taken as the effect's foot height rather than the terrain, so plates
            // thrown down a slope stop in midair at that level.
            double groundY = feet().y + 0.03;
            if (p.pos.y <= groundY) {
                p.pos = new Vec3(p.pos.x, groundY, p.pos.z);
                p.down = true;
                if (landings < 3) {
                    landings++;
                    // The pitch rises with each of the first three landings: 0.98, 1.16 and 1.34.
                    sound(p.pos, SoundEvents.CALCITE_HIT, 0.4f, 0.8f + landings * 0.18f);
                }
                puff(p.pos.add(0, 0.05, 0), new Vec3(0, 0.012, 0), 18, 0.20f, 0.02f, GRIT, 0.20f);
            }
        }

        // Bared body: the strut begins.
        if (age == strutTick) {
            // Runs only on the tick equal to strutTick: a sway, three sounds and a 16-mote burst
            // off the body.
            swaySelf(3, 5.0f);
            sound(center(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 1.6f);
            sound(center(), SoundEvents.CHAIN_BREAK, 0.55f, 0.8f);
            sound(center(), SoundEvents.BREEZE_WHIRL, 0.35f, 1.75f);
            for (int k = 0; k < 16; k++) {
                mote(onBody(), jitter(0.03).add(0, 0.04, 0), 14 + rnd.nextInt(8),
                        0.05f * scale, BARE_RED, HOT, -0.002f, 0.96f);
            }
        }

        // Chevrons streaming back off the body.
        if (age >= strutTick) {
            if (age % 2 == 0 && chevrons.size() < MAX_CHEVRONS) {
                // A chevron spawns on even ages only, and the side alternates because age%4 is 0
                // on every other even tick.
                chevrons.add(new Chevron(age % 4 == 0 ? 1 : -1, age, 0.30 + rnd.nextDouble() * 0.45));
            }
            if (age % 4 == 0) {
                sound(center(), SoundEvents.WIND_CHARGE_THROW, 0.18f, 1.9f);
            }
        }
        // Removal happens after age - born exceeds 6, so each chevron lives 7 ticks. With one
        // spawn every 2 ticks, at most four are alive at once.
        chevrons.removeIf(c -> age - c.born() > CHEVRON_LIFE);

        // The burst decays geometrically, and renderCore stops drawing it once it falls below
        // 0.03, about 20 ticks after the burst.
        burst *= 0.84f;
        if (age >= BURST_TICK) {
            glowWithin *= 0.7f;
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 c = shellCenter();

        // Glowing rim along the closing edge while the shell is whole.
        if (t < BURST_TICK) {
            // Before closing is complete the rim follows the closing latitude. After that the
            // latitude is the top pole, so the radius is about 0 and the r > 0.05 check skips the
            // ring.
            double lat = t <= CLOSE_END ? closeLat(t) : Math.PI / 2;
            double y = c.y + Math.sin(lat) * shellRy();
            float r = (float) (Math.cos(lat) * shellRx());
            if (r > 0.05f) {
                FxGeometry.ring(buffer, cam, c.x, y, c.z, r * 1.02f, 0.11f * scale, HOT, 0.6f * fade, 26);
            }
        }

        // Tear glow threading the cracks outward + the shockwave after the burst.
        if (burst > 0.03f) {
            // As burst falls from 1 to 0, the camera-facing ring expands from 1.1 to 4.1 shell
            // radii and the ground ring grows by up to 2.2 body sizes, with both fading in
            // proportion to burst.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, shellRx() * (1.1f + (1 - burst) * 3.0f),
                    0.2f * scale, HOT, 0.6f * burst * fade, 30);
            FxGeometry.ring(buffer, cam, feet().x, feet().y + 0.05, feet().z,
                    (float) (waist() + (1 - burst) * size() * 2.2), 0.24f * scale, FRACTURE, 0.5f * burst * fade, 28);
            burstThroughCracks(buffer, cam, burst);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.x, c.y, c.z, 0.28f, 0.10f, 6,
                    HOT, CREAM, 0.28f * burst * fade, t * 0.2f);
        }

        // The bared body after the burst.
        if (t >= strutTick) {
            drawBareBody(buffer, cam, camLeft, camUp, t);
            drawChevrons(buffer, cam, camLeft, camUp, t);
            drawRingGlints(buffer, cam, camLeft, camUp, t);
        }
    }

    /** The burst blasting out through the crack network: a lit lip widening outward. */
    private void burstThroughCracks(VertexConsumer buffer, Vec3 cam, float b) {
        // push moves the crack paths outward from 1.05 to 2.95 shell radii as burst decays, and
        // widen broadens the lit lip from 0.10 to 0.55 of the shell radius.
        float push = 1.05f + (1 - b) * 1.9f;
        float widen = 0.10f + (1 - b) * 0.45f;
        float alpha = 0.85f * b * fade;
        for (Crack c : cracks) {
            Vec3 prev = shellPoint(c.lat()[0], c.lon()[0], push);
            for (int i = 1; i <= CRACK_STEPS; i++) {
                Vec3 next = shellPoint(c.lat()[i], c.lon()[i], push);
                Vec3 along = next.subtract(prev);
                // Coincident points would give a zero tangent and an undefined lip direction, so
                // such segments are skipped while the walk still advances.
                if (along.lengthSqr() < 1.0E-9) {
                    prev = next;
                    continue;
                }
                Vec3 out = next.subtract(shellCenter());
                out = out.lengthSqr() < 1.0E-9 ? UP : out.normalize();
                // The lip is perpendicular to both the crack and the outward normal, which means
                // it lies in the shell surface across the crack.
                Vec3 lip = along.cross(out);
                lip = lip.lengthSqr() < 1.0E-9 ? UP : lip.normalize();
                Vec3 w = lip.scale(shellRx() * widen);
                // Alpha falls linearly along the crack. Segment i runs from 1-(i-1)/8 to 1-i/8 of
                // full alpha, so the tip reaches 0.
                float a0 = alpha * (1 - (i - 1) / (float) CRACK_STEPS);
                float a1 = alpha * (1 - i / (float) CRACK_STEPS);
                // Two quads are drawn, one on each side of the crack line, each bright at the
                // center and at a quarter of that alpha at the outer edge.
                for (int s = -1; s <= 1; s += 2) {
                    Vec3 e0 = prev.add(w.scale(s));
                    Vec3 e1 = next.add(w.scale(s));
                    FxGeometry.quadShaded(buffer, cam,
                            e0.x, e0.y, e0.z, FRACTURE, a0 * 0.25f,
                            prev.x, prev.y, prev.z, HOT, a0,
                            next.x, next.y, next.z, HOT, a1,
                            e1.x, e1.y, e1.z, FRACTURE, a1 * 0.25f);
                }
                prev = next;
            }
            // A diverging shard at the crack's tip.
            Vec3 end = shellPoint(c.lat()[CRACK_STEPS], c.lon()[CRACK_STEPS], push);
            Vec3 outward = end.subtract(shellCenter());
            outward = outward.lengthSqr() < 1.0E-9 ? UP : outward.normalize();
            FxGeometry.shard(buffer, cam, end, end.add(outward.scale(shellRx() * (0.25 + widen))),
                    shellRx() * 0.09f, HOT, CREAM, alpha * 0.9f);
        }
    }

    private void drawBareBody(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // in fades the body up over 4 ticks from strutTick. beat pulses between 0.44 and 1.0 with
        // a period of about 11.4 ticks.
        float in = Math.min(1.0f, (t - strutTick) / 4.0f);
        float beat = 0.72f + 0.28f * (float) Math.sin(t * 0.55);
        float alpha = 0.8f * in * beat * fade;
        Vec3 c = center();
        double low = feet().y + 0.10;
        double span = Math.max(0.2, height() - 0.1);

        for (int i = 0; i < RIBS; i++) {
            // Eight ribs are spaced evenly around the body, offset by 0.2 rad.
            double a = i * (Math.PI * 2 / RIBS) + 0.2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3[] path = new Vec3[RIB_POINTS];
            for (int k = 0; k < RIB_POINTS; k++) {
                double f = k / (double) (RIB_POINTS - 1);
                // Each rib bulges from 0.34 waist at its ends to 0.82 waist at mid-height (f =
                // 0.5), and runs from just above the feet over the body height.
                double bulge = waist() * (0.34 + 0.48 * Math.sin(Math.PI * f));
                path[k] = new Vec3(c.x, low + f * span, c.z).add(out.scale(bulge));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, path,
                    0.10f * scale, 0.045f * scale, DEEP_RED, BARE_RED, alpha, alpha * 0.6f);
            Vec3 crest = path[RIB_POINTS - 1];
            FxGeometry.shard(buffer, cam, crest, crest.add(out.scale(waist() * 0.10)).add(0, 0.06 * scale, 0),
                    0.030f * scale, BARE_RED, HOT, alpha * 0.9f);
        }
        FxGeometry.puff(buffer, cam, camLeft, camUp, c.x, c.y, c.z,
                waist() * 1.2f, BARE_RED, DEEP_RED, 0.14f * in * beat * fade, 12);
    }

    private void drawChevrons(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 back = face.scale(-1.0);
        for (Chevron ch : chevrons) {
            // k is the chevron's life fraction from 0 to 1. Those outside the range, such as one
            // born on a later tick than t, are skipped.
            float k = (t - ch.born()) / (float) CHEVRON_LIFE;
            if (k < 0.0f || k > 1.0f) {
                continue;
            }
            // Alpha follows a sine arch, fading in and out and peaking at mid-life.
            float alpha = (float) Math.sin(k * Math.PI) * 0.8f * fade;
            // The anchor sits beside the body on its side and slides backward from 0.25 to 1.4
            // body sizes over its life. The point leads forward and the two arms trail back, one
            // outward and one slightly inward and raised.
            Vec3 anchor = new Vec3(center().x, feet().y + height() * ch.lift(), center().z)
                    .add(side().scale(ch.side() * (waist() * 1.05)))
                    .add(back.scale(size() * (0.25 + k * 1.15)));
            Vec3 point = anchor.add(face.scale(size() * 0.26));
            Vec3 armA = anchor.add(back.scale(size() * 0.24)).add(side().scale(ch.side() * size() * 0.16));
            Vec3 armB = anchor.add(back.scale(size() * 0.24)).subtract(side().scale(ch.side() * size() * 0.04))
                    .add(0, size() * 0.12, 0);
            FxGeometry.segment(buffer, cam, camLeft, camUp, point, armA, 0.09f * scale, BARE_RED, alpha);
            FxGeometry.segment(buffer, cam, camLeft, camUp, point, armB, 0.07f * scale, HOT, alpha * 0.8f);
        }
    }

    private void drawRingGlints(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Each of the two broken rings gets a shard and a spark at both ends of its arc.
        for (int i = 0; i < 2; i++) {
            Vec3 a = ringPoint(i, 0.0, t);
            Vec3 b = ringPoint(i, RING_SPAN, t);
            float alpha = 0.7f * fade;
            Vec3 outA = a.subtract(center()).normalize().scale(0.22 * scale);
            Vec3 outB = b.subtract(center()).normalize().scale(0.22 * scale);
            FxGeometry.shard(buffer, cam, a, a.add(outA), 0.05f * scale, FRACTURE, HOT, alpha);
            FxGeometry.shard(buffer, cam, b, b.add(outB), 0.05f * scale, FRACTURE, HOT, alpha);
            FxGeometry.spark(buffer, cam, camLeft, camUp, a.x, a.y, a.z, 0.06f * scale, HOT, FRACTURE, alpha);
            FxGeometry.spark(buffer, cam, camLeft, camUp, b.x, b.y, b.z, 0.06f * scale, HOT, FRACTURE, alpha);
        }
    }

    private Vec3 ringPoint(int i, double a, float t) {
        // Point on a tilted, broken ring around the body; the rings sag over the first ticks of the strut.
        float droop = Math.min(1.0f, Math.max(0.0f, (t - strutTick) / 12.0f));
        double tilt = (i == 0 ? 0.20 : -0.26) - droop * 0.36;
        double y = feet().y + height() * (i == 0 ? 0.62 : 0.34) - droop * height() * 0.06;
        float r = waist() * (1.32f + i * 0.10f);
        Vec3 u = side();
        // The ring lies in the plane spanned by side() and the facing tilted toward up. Each ring
        // starts its arc at its own angle, 0.4 or 2.6 rad, and a runs from 0 to RING_SPAN.
        Vec3 v = face.scale(Math.cos(tilt)).add(UP.scale(Math.sin(tilt)));
        double start = i == 0 ? 0.4 : 2.6;
        return new Vec3(center().x, y, center().z)
                .add(u.scale(Math.cos(start + a) * r))
                .add(v.scale(Math.sin(start + a) * r));
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < BURST_TICK) {
            double top = t <= CLOSE_END ? closeLat(t) : Math.PI / 2;
            float run = crackRun(t);
            // The shell is drawn from the bottom pole up to the closing latitude, so it grows
            // upward while closing. run thins the quads near revealed cracks.
            shellSurface(fog, cam, -Math.PI / 2, top, 0.88f * fade, run);
            if (glowWithin > 0.03f) {
                FxGeometry.sphereBand(fog, cam, shellCenter(), UP, shellRx() * 1.02f,
                        (float) (-Math.PI / 2), (float) (Math.PI / 2), 4, 16,
                        FRACTURE, HOT, 0.25f * glowWithin * fade, 0.25f * glowWithin * fade);
            }
            drawFractures(fog, cam, t);
        }

        // Shell plates.
        drawPlates(fog, cam, camLeft, camUp, t);

        // The broken rings around the bare body.
        if (t >= strutTick) {
            drawBrokenRings(fog, cam, t);
        }
    }

    /** The shell surface between two latitudes, thinned where the cracks run. */
    private void shellSurface(VertexConsumer fog, Vec3 cam, double latLow, double latHigh, float alpha, float run) {
        // At age 0 both latitudes are the bottom pole, so nothing is drawn. This check also skips
        // work when the shell has faded out.
        if (latHigh - latLow < 0.02 || alpha <= 0.01f) {
            return;
        }
        for (int ringIndex = 0; ringIndex < SHELL_RINGS; ringIndex++) {
            double l0 = latLow + (latHigh - latLow) * ringIndex / SHELL_RINGS;
            double l1 = latLow + (latHigh - latLow) * (ringIndex + 1) / SHELL_RINGS;
            // Color grades from SHELL_DARK at the bottom band toward CREAM at the top of the drawn
            // span. The grading is relative to the current span, not to fixed latitudes.
            int c0 = FxGeometry.lerpColor(SHELL_DARK, CREAM, ringIndex / (float) SHELL_RINGS);
            int c1 = FxGeometry.lerpColor(SHELL_DARK, CREAM, (ringIndex + 1) / (float) SHELL_RINGS);
            for (int i = 0; i < SHELL_SIDES; i++) {
                double o0 = i * (Math.PI * 2 / SHELL_SIDES);
                double o1 = (i + 1) * (Math.PI * 2 / SHELL_SIDES);
                // Each quad takes a single openness value sampled at its center, so thinning near
                // cracks is coarse, one value per quad.
                float open = openness((l0 + l1) * 0.5, (o0 + o1) * 0.5, run);
                float a = alpha * open;
                Vec3 p00 = shellPoint(l0, o0, 1.0f);
                Vec3 p01 = shellPoint(l0, o1, 1.0f);
                Vec3 p11 = shellPoint(l1, o1, 1.0f);
                Vec3 p10 = shellPoint(l1, o0, 1.0f);
                FxGeometry.quadShaded(fog, cam,
                        p00.x, p00.y, p00.z, c0, a,
                        p01.x, p01.y, p01.z, c0, a,
                        p11.x, p11.y, p11.z, c1, a,
                        p10.x, p10.y, p10.z, c1, a);
            }
        }
    }

    /** The network of heat-lit fault lines spreading over the sealed shell. */
    private void drawFractures(VertexConsumer fog, Vec3 cam, float t) {
        float run = crackRun(t);
        if (run <= 0.0f) {
            return;
        }
        float alpha = 0.9f * fade;
        // The half-width of a fracture is 5% of the shell radius, never less than 0.04.
        float half = Math.max(0.04f, shellRx() * 0.05f);
        for (Crack c : cracks) {
            Vec3 prev = shellPoint(c.lat()[0], c.lon()[0], 1.03f);
            for (int i = 1; i <= CRACK_STEPS; i++) {
                // reach is how far along segment i the crack front has advanced. For example, run
                // 0.55 gives 4.4, so segments 1 to 4 are whole, segment 5 is drawn to 40% of its
                // length, and the loop then stops.
                float reach = run * CRACK_STEPS - (i - 1);
                if (reach <= 0.0f) {
                    break;
                }
                Vec3 next = prev.lerp(shellPoint(c.lat()[i], c.lon()[i], 1.03f), Math.min(1.0f, reach));
                Vec3 along = next.subtract(prev);
                if (along.lengthSqr() < 1.0E-9) {
                    break;
                }
                Vec3 out = next.subtract(shellCenter());
                out = out.lengthSqr() < 1.0E-9 ? UP : out.normalize();
                Vec3 lip = along.cross(out);
                lip = lip.lengthSqr() < 1.0E-9 ? UP.scale(half) : lip.normalize().scale(half);
                for (int s = -1; s <= 1; s += 2) {
                    Vec3 a = prev.add(lip.scale(s));
                    Vec3 b = next.add(lip.scale(s));
                    FxGeometry.quadShaded(fog, cam,
                            prev.x, prev.y, prev.z, HOT, alpha,
                            next.x, next.y, next.z, HOT, alpha,
                            b.x, b.y, b.z, FRACTURE, alpha * 0.35f,
                            a.x, a.y, a.z, FRACTURE, alpha * 0.35f);
                }
                prev = next;
            }
        }
    }

    private void drawPlates(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Plate p : plates) {
            Vec3 u;
            Vec3 v;
            // Landed plates lie flat, oriented by their fixed yaw. Airborne plates rotate their
            // break-time axes by the accumulated angle.
            if (p.down) {
                u = new Vec3(Math.cos(p.yaw), 0, Math.sin(p.yaw));
                v = new Vec3(-Math.sin(p.yaw), 0, Math.cos(p.yaw));
            } else {
                u = rotate(p.u, p.axis, p.angle);
                v = rotate(p.v, p.axis, p.angle);
            }
            Vec3 du = u.scale(p.halfU);
            Vec3 dv = v.scale(p.halfV);
            Vec3 n = du.cross(dv);
            // n is the plate's half-thickness along its normal, 0.035 times scale, and falls back
            // to up if the axes degenerate.
            n = n.lengthSqr() < 1.0E-9 ? UP.scale(0.035 * scale) : n.normalize().scale(0.035 * scale);
            // Landed plates are lifted 0.02 more so their lower face sits above the ground level
            // used for landing.
            Vec3 at = p.down ? p.pos.add(0, 0.02, 0) : p.pos;
            float alpha = 0.9f * fade;

            // The plate is drawn as an outer cream face and an inner dark face offset by ±n, plus
            // rims on the ±du edges.
            plateFace(fog, cam, at.add(n), du, dv, CREAM, alpha);
            plateFace(fog, cam, at.subtract(n), du, dv, SHELL_DARK, alpha);
            plateRim(fog, cam, at, du, dv, n, alpha);

            // Airborne plates also get a dark edge line along u.
            if (!p.down) {
                FxGeometry.segment(fog, cam, camLeft, camUp, at.subtract(du), at.add(du),
                        0.03f * scale, SHELL_DARK, alpha * 0.6f);
            }
        }
    }

    private void plateFace(VertexConsumer fog, Vec3 cam, Vec3 at, Vec3 du, Vec3 dv, int color, float alpha) {
        // Corners are wound around the center at ±du and ±dv. The +dv pair is tinted 40% toward
        // SHELL_DARK to give a shaded look.
        Vec3 p0 = at.subtract(du).subtract(dv);
        Vec3 p1 = at.add(du).subtract(dv);
        Vec3 p2 = at.add(du).add(dv);
        Vec3 p3 = at.subtract(du).add(dv);
        FxGeometry.quadShaded(fog, cam,
                p0.x, p0.y, p0.z, color, alpha,
                p1.x, p1.y, p1.z, color, alpha,
                p2.x, p2.y, p2.z, FxGeometry.lerpColor(color, SHELL_DARK, 0.4f), alpha,
                p3.x, p3.y, p3.z, FxGeometry.lerpColor(color, SHELL_DARK, 0.4f), alpha);
    }

    /**
     * Closes the thickness on the two edges at +du and -du, joining the outer and inner faces.
     */
    private void plateRim(VertexConsumer fog, Vec3 cam, Vec3 at, Vec3 du, Vec3 dv, Vec3 n, float alpha) {
        Vec3 a0 = at.add(n).add(du).subtract(dv);
        Vec3 a1 = at.add(n).add(du).add(dv);
        Vec3 b1 = at.subtract(n).add(du).add(dv);
        Vec3 b0 = at.subtract(n).add(du).subtract(dv);
        FxGeometry.quadFace(fog, cam, a0.x, a0.y, a0.z, a1.x, a1.y, a1.z, b1.x, b1.y, b1.z, b0.x, b0.y, b0.z, SHELL_DARK, alpha);
        Vec3 c0 = at.add(n).subtract(du).subtract(dv);
        Vec3 c1 = at.add(n).subtract(du).add(dv);
        Vec3 d1 = at.subtract(n).subtract(du).add(dv);
        Vec3 d0 = at.subtract(n).subtract(du).subtract(dv);
        FxGeometry.quadFace(fog, cam, c0.x, c0.y, c0.z, c1.x, c1.y, c1.z, d1.x, d1.y, d1.z, d0.x, d0.y, d0.z, SHELL_DARK, alpha);
    }

    private void drawBrokenRings(VertexConsumer fog, Vec3 cam, float t) {
        float alpha = 0.75f * fade;
        for (int i = 0; i < 2; i++) {
            // Each ring is 10 cylinder segments, each covering 25 degrees of the 250-degree arc,
            // with a thickness of 5.5% of the waist.
            float thickness = waist() * 0.055f;
            Vec3 prev = ringPoint(i, 0.0, t);
            for (int s = 1; s <= RING_SEGMENTS; s++) {
                Vec3 next = ringPoint(i, RING_SPAN * s / RING_SEGMENTS, t);
                FxGeometry.cylinder(fog, cam, prev, next, thickness, thickness, 4,
                        CREAM, SHELL_DARK, alpha, alpha);
                prev = next;
            }
        }
    }
}
