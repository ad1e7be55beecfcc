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
 * A dark dome slams shut over the target, six katana cuts (alternating horizontal and
 * vertical) slice across the shell, a final heavy vertical cleave splits it, and then the
 * shell shatters into tumbling wedges and shards, leaving a dark haze on the ground.
 * Everything is drawn in black, pitch, dark violet, violet and a white spark colour.
 */
final class MaxDarknessFx extends AbstractMoveFx {

    private static final int BLACK = 0xFF05030A;
    private static final int PITCH = 0xFF0C0813;
    private static final int VIOLET = 0xFF7A2CE0;    // cutting edges, rim, sparks
    private static final int VIOLET_DEEP = 0xFF3C1178;
    private static final int WHITE_SPARK = 0xFFF4EBFF;

    // Timing (ticks)
    private static final int DOME_TICK = 1;        // dome appears
    private static final int DOME_CLOSE = 8;       // ticks until fully closed
    private static final int CUT_START = 14;       // first cut
    private static final int CUT_EVERY = 4;
    private static final int CUTS = 6;
    private static final int CUT_LIFE = 8;         // how long each slash is drawn
    private static final int CLEAVE_TICK = 44;     // the final heavy cut
    private static final int CLEAVE_LIFE = 10;
    private static final int SHATTER_TICK = 54;
    private static final int SHATTER_FADE = 2;
    private static final int SHARD_LIFE = 26;
    private static final int WEDGE_LIFE = 26;
    private static final int HAZE_END = 80;

    private static final int DOME_RINGS = 10;
    private static final int DOME_SIDES = 20;
    private static final int CUT_SEGMENTS = 16;    // arc segments per horizontal cut
    private static final int CLEAVE_SEGMENTS = 14; // the vertical cleave crescent
    private static final int WEDGE_SEGMENTS = 12;
    private static final int CRACK_STEPS = 10;     // segments of the cleave crack
    private static final int SHARDS = 12;

    private final double bodyW;
    private final double bodyH;
    private final double groundY;
    private final double domeR;

    private Vec3 domeFoot;
    private float cleaveFlash;
    private boolean cleaved;
    private boolean shattered;

    private static final class Fragment {
        Vec3 out;
        Vec3 spin;
        double speed;
        float size;
    }

    /**
     * A wedge of the shattered shell, bounded by two angles on a cut's vertical plane.
     * {@code cut} picks the plane; the wedge flies out along {@code out} while its
     * boundary edges tumble round the plane, dimming as it goes.
     */
    private static final class Wedge {
        int cut;
        Vec3 out;
        double angFrom;
        double angTo;
        double speed;
        double tumble;
    }

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<Wedge> wedges = new ArrayList<>();

    MaxDarknessFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // bodyW and bodyH are floored at 1 so that a tiny or zero-sized box still gives usable
        // crescent thicknesses, arc heights and dome radius.
        this.bodyW = Math.max(1, targetBox.getSize());
        this.bodyH = Math.max(1, targetBox.getYsize());
        this.groundY = targetBox.minY;
        // Wide enough to engulf the target with room for the cuts.
        this.domeR = Math.max(8.0, bodyW * 2.6);
        // A first guess at the foot so the geometry has a point before the first tick. onTick
        // takes the foot again at DOME_TICK, once the target may have moved.
        this.domeFoot = ground();
    }

    // ─────────────────────────────────────────────────────────── math helpers

    /** 0→1 close progress. */
    private float closed(float t) {
        // Before DOME_TICK the shell has no progress, so everything that scales by closed() stays
        // hidden.
        if (t < DOME_TICK) return 0f;
        // This is linear over DOME_CLOSE ticks. At t = 5, (5 - 1) / 8 = 0.5, and from t = 9 on it
        // is clamped to 1.
        return Math.min(1f, (t - DOME_TICK) / (float) DOME_CLOSE);
    }

    /** Closes, holds, then fades out quickly after the shatter. */
    private float shell(float t) {
        if (t < DOME_TICK) return 0f;
        if (t < SHATTER_TICK) return closed(t);
        // After the shatter the shell falls to zero within SHATTER_FADE ticks. At t = 55 it is 0.5
        // and at t = 56 it is 0, so the dark sphere is gone by the time the wedges and shards fly.
        return Math.max(0f, 1f - (t - (float) SHATTER_TICK) / SHATTER_FADE);
    }

    /** Shell centre drops from above onto the foot while it closes. */
    private Vec3 domeCenter(float t) {
        float c = closed(t);
        // The drop is two dome radii when open and zero when closed. With domeR 8, the centre
        // starts 16 blocks above its resting height.
        double drop = (1f - c) * domeR * 2.0;
        // The resting centre sits 0.88 radii above the ground, so the lower part of the sphere
        // sinks below the floor and reads as a dome.
        return new Vec3(domeFoot.x, groundY + domeR * 0.88 + drop, domeFoot.z);
    }

    // ───────────────────────────────────────────── the six katana cutting lines

    /** Tick at which cut {@code i} starts. */
    private int cutBorn(int i) { return CUT_START + i * CUT_EVERY; }

    /** A cut slices the shell along a fixed yaw, so it is stable. */
    private double cutYaw(int i) { return i * 1.047 + 0.35; }

    /** Height the horizontal cuts cross the shell. */
    private double cutHeight(int i) {
        // ((i*7)%5)/4 takes the values 0, 0.5, 0.25, 1, 0.75 and 0 for i = 0 to 5, which scatters
        // the cut heights between 0.35 and 0.77 radii above the ground.
        return groundY + domeR * (0.35 + 0.42 * (((i * 7) % 5) / 4.0));
    }

    /** Radius of the shell's horizontal section at a cut's height. */
    private double cutRadius(int i) {
        // dy is the height relative to the resting shell centre, counted in radii.
        double dy = (cutHeight(i) - (groundY + domeR * 0.88)) / domeR;
        // This is the sphere's section radius r·√(1−dy²). The 0.05 floor keeps the arc at least
        // about 0.22 radii wide near the pole instead of reaching zero.
        return domeR * Math.sqrt(Math.max(0.05, 1.0 - dy * dy));
    }

    /** Start angle of a horizontal cut's visible arc at progress {@code p}. */
    private double cutFrom(float p) {
        // The arc start travels from −1.0 to 0.3 rad over the cut's life. With the 0.7 rad arc
        // length, the stroke sweeps from −1.0..−0.3 to 0.3..1.0.
        return -1.0 + p * 1.3;
    }

    /**
     * Swing angle of a vertical cut at progress {@code p}: sweeps from one side of the
     * sphere over the top to the other. Cut 3 swings the opposite way.
     */
    private double vertSwing(int i, float p) {
        // The span of ±1.15 rad is about ±66° either side of straight up, so the swing passes over
        // the top from one side of the plane to the other.
        double span = (i == 3) ? -1.15 : 1.15;
        // This equals π/2 + span·(1 − 2p): it is π/2 + span at p = 0, π/2 (straight up) at p = 0.5,
        // and π/2 − span at p = 1.
        return Math.PI / 2 + span + (-span - span) * p;
    }

    /** True for the cuts drawn as vertical crescents over the shell. */
    private static boolean verticalCut(int i) {
        // Only cuts 1, 3 and 5 are vertical, so vertical and horizontal cuts alternate.
        return (i & 1) == 1; // odd cuts: 1, 3, 5
    }

    /** The horizontal unit direction of the vertical plane a cut lies in. */
    private Vec3 cutPlane(int i) {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // When the aim has no horizontal part, for example aiming straight up or down, this falls
        // back to +X so that normalize never divides by zero.
        flat = flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
        return rotY(flat, cutYaw(i));
    }

    private static Vec3 rotY(Vec3 v, double a) {
        double c = Math.cos(a), s = Math.sin(a);
        // This rotates about the world Y axis by a radians and leaves the height unchanged.
        return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
    }

    /**
     * Point on a vertical circle of radius {@code r} around {@code center}, in the plane
     * spanned by {@code plane} and world up; {@code ang} is the elevation angle.
     */
    private static Vec3 crescentPoint(Vec3 center, Vec3 plane, double ang, double r) {
        // An angle of 0 lies on the horizontal plane direction and π/2 points straight up.
        return center.add(plane.scale(Math.cos(ang) * r)).add(0, Math.sin(ang) * r, 0);
    }

    /** Final-cleave plane: vertical, facing the aim direction. */
    private Vec3 cleavePlane() {
        Vec3 plane = new Vec3(dir.x, 0, dir.z);
        // This uses the same zero-length fallback as cutPlane, so the cleave and the cuts share a
        // reference when the aim is vertical.
        return plane.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : plane.normalize();
    }

    /** Pivot of the final cleave. */
    private Vec3 cleaveCenter() {
        // well up the dome so the sweep swings through the shell, not below it
        return new Vec3(domeFoot.x, groundY + domeR * 0.7, domeFoot.z);
    }

    /**
     * A point on a horizontal cut's arc: {@code ang} is the offset around the cut's yaw,
     * at radius {@code r} and height {@code y}.
     */
    private Vec3 strokePoint(int i, double ang, double r, double y) {
        // This is measured from the cut's yaw. It uses −sin and +cos, which is a different
        // convention from rotY, and FxGeometry.arc must agree with it for the chord to sit on the
        // drawn arc.
        double a = cutYaw(i) + ang;
        // The arc is centred on the dome's foot rather than the moving dome centre, because the
        // cuts only happen once the shell is closed.
        return new Vec3(domeFoot.x - Math.sin(a) * r, y, domeFoot.z + Math.cos(a) * r);
    }

    // ─────────────────────────────────────────────────────────────── sim

    @Override
    protected void onTick() {
        // The flash decays by 13% every tick. Starting from 1 at the cleave, it falls below the
        // 0.03 draw threshold after about 25 ticks.
        cleaveFlash *= 0.87f;

        if (age == DOME_TICK) {
            // The foot is taken again here so the dome lands where the target is at that moment,
            // not where it stood at construction.
            domeFoot = ground();
            channelSelf(40f);
            sound(domeFoot, SoundEvents.SOUL_ESCAPE.value(), 1f, 0.35f);
            sound(domeFoot, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.8f, 0.4f);
            sound(domeFoot.add(0, domeR, 0), SoundEvents.WITHER_SHOOT, 0.9f, 0.4f);
            traumaNear(0.18f, 32.0);
        }

        // Slam — the shell snaps shut over the target with a boom.
        if (age > DOME_TICK && age <= DOME_TICK + DOME_CLOSE) {
            float c = closed(age);
            if (age % 2 == 0) {
                sound(domeCenter(age), SoundEvents.SOUL_SAND_STEP, 0.45f, 0.35f + rnd.nextFloat() * 0.1f);
            }
            // dust rolling down the closing shell
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                // The dust spawns on the current rim, domeR·c out from the falling centre, and
                // drifts inward and down.
                mote(domeCenter(age).add(out.scale(domeR * c)), out.scale(-0.08).add(0, -0.06, 0),
                        12, 0.07f, VIOLET, VIOLET_DEEP, 0f, 0.95f);
            }
            // Tick 9 is the tick the shell reaches fully closed.
            if (age == DOME_TICK + DOME_CLOSE) {
                sound(domeFoot, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 0.35f);
                sound(domeFoot, SoundEvents.SCULK_CATALYST_BLOOM, 1f, 0.5f);
                traumaNear(0.35f, 34.0);
                pressTarget(1.0f);
                for (int i = 0; i < 26; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    mote(domeFoot.add(out.scale(domeR * 0.95)).add(0, 0.2, 0),
                            out.scale(0.22 + rnd.nextDouble() * 0.2).add(0, 0.08, 0),
                            18 + rnd.nextInt(12), 0.08f, VIOLET, WHITE_SPARK, 0.01f, 0.95f);
                }
            }
        }

        // ── THE SIX KATANA CUTS ────
        // Each cut hits the target, shakes the camera and throws sparks along its line.
        for (int i = 0; i < CUTS; i++) {
            // Each cut fires exactly once, on its start tick.
            if (age == cutBorn(i)) {
                boolean vert = verticalCut(i);
                Vec3 at = vert
                        ? crescentPoint(domeFoot.add(0, domeR * 0.5, 0), cutPlane(i), vertSwing(i, 0.5f), domeR * 0.95)
                        : strokePoint(i, 0, cutRadius(i) * 0.9, cutHeight(i));
                strikeTarget(0.7f);
                // a small jolt at the strike
                traumaNear(0.22f, 28.0);
                // The pitch rises with the cut index, so the six strikes climb in tone.
                sound(at, SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 0.5f + i * 0.06f);
                sound(at, SoundEvents.SOUL_ESCAPE.value(), 0.7f, 0.5f + i * 0.05f);
                sound(at, SoundEvents.PHANTOM_BITE, 0.6f, 0.45f + i * 0.07f);
                // white edge-burst along the line it cut
                for (int k = 0; k < 14; k++) {
                    Vec3 on = vert
                            ? crescentPoint(domeFoot.add(0, domeR * 0.5, 0), cutPlane(i), vertSwing(i, (float) rnd.nextDouble()), domeR * 0.95)
                            : strokePoint(i, -1 + rnd.nextDouble() * 2, cutRadius(i) * 0.92, cutHeight(i));
                    mote(on, jitter(0.16).add(0, 0.05, 0), 12 + rnd.nextInt(8), 0.07f,
                            WHITE_SPARK, VIOLET, 0.01f, 0.94f);
                }
            }
        }
        // Dark smoke rising inside the dome while the cuts go on.
        if (age > CUT_START && age < CLEAVE_TICK && age % 3 == 0) {
            puff(domeFoot.add(jitter(domeR * 0.7)).add(0, 0.3, 0), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                    22 + rnd.nextInt(10), 0.5f, 0.04f, PITCH, 0.3f);
        }

        // ── THE FINAL CLEAVE ───────
        if (age == CLEAVE_TICK && !cleaved) {
            cleaved = true;
            cleaveFlash = 1f;
            // the biggest hit of the move, spinning the target
            strikeTarget(1.6f, React.SPIN);
            traumaNear(0.85f, 42.0);
            sound(targetCenter, SoundEvents.WARDEN_SONIC_BOOM, 1f, 0.55f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.45f);
            sound(targetCenter, SoundEvents.ENDERMAN_SCREAM, 0.8f, 0.4f);
            sound(targetCenter, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 0.5f);

            // a burst of sparks flung out from the target's body
            for (int i = 0; i < 40; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(onTargetBody(), out.scale(0.26 + rnd.nextDouble() * 0.34).add(0, 0.1, 0),
                        18 + rnd.nextInt(14), 0.09f, rnd.nextInt(3) == 0 ? VIOLET : WHITE_SPARK,
                        VIOLET_DEEP, 0.015f, 0.95f);
            }
            for (int i = 0; i < 10; i++) {
                puff(targetCenter.add(jitter(bodyW * 0.7)), jitter(0.05),
                        26 + rnd.nextInt(12), 0.5f, 0.05f, PITCH, 0.34f);
            }
        }

        // ── THE SHATTER — the shell breaks into six wedges and a spray of shards ───
        if (age == SHATTER_TICK && !shattered) {
            shattered = true;
            sound(domeFoot, SoundEvents.GLASS_BREAK, 1f, 0.4f);
            sound(domeFoot, SoundEvents.SHIELD_BREAK, 1f, 0.5f);
            sound(domeFoot, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9f, 0.4f);
            traumaNear(0.3f, 34.0);
            // one wedge per cut, flying out along that cut's plane and tumbling
            for (int i = 0; i < CUTS; i++) {
                Wedge w = new Wedge();
                w.cut = i;
                Vec3 plane = cutPlane(i);
                // The 0.18 upward part tilts each wedge's path slightly above the horizontal
                // before normalizing.
                w.out = new Vec3(plane.x, 0.18, plane.z).normalize(); // out and slightly up
                // i % 3 gives start angles of −0.25, 0.37 and 0.99 rad, so the wedges sit at low,
                // middle and high elevations.
                w.angFrom = -0.25 + (i % 3) * 0.62;
                w.angTo = w.angFrom + 1.05;                    // ~60° wedge
                w.speed = 0.10 + rnd.nextDouble() * 0.08;
                // The tumble is 0.035 to 0.065 rad per tick, with a random sign.
                w.tumble = (rnd.nextBoolean() ? 1 : -1) * (0.035 + rnd.nextDouble() * 0.03);
                wedges.add(w);
            }
            // the spinning shards thrown out of the shell
            for (int i = 0; i < SHARDS; i++) {
                Fragment f = new Fragment();
                double a = rnd.nextDouble() * Math.PI * 2;
                // The latitude ranges from −0.1 to 1.1 rad, so a few shards head slightly downward
                // while most go outward and up.
                double lat = rnd.nextDouble() * 1.2 - 0.1;
                f.out = new Vec3(Math.cos(a) * Math.cos(lat), Math.sin(lat), Math.sin(a) * Math.cos(lat)).normalize();
                f.spin = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5).normalize();
                f.speed = 0.22 + rnd.nextDouble() * 0.30;
                f.size = (float) (domeR * (0.10 + rnd.nextDouble() * 0.09));
                fragments.add(f);
            }
            // a spark burst off the whole shell
            for (int i = 0; i < 44; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double lat = rnd.nextDouble() * 1.3;
                Vec3 out = new Vec3(Math.cos(a) * Math.cos(lat), Math.sin(lat), Math.sin(a) * Math.cos(lat));
                mote(domeFoot.add(out.scale(domeR * 0.9)), out.scale(0.2 + rnd.nextDouble() * 0.25),
                        16 + rnd.nextInt(12), 0.08f, WHITE_SPARK, VIOLET, 0.012f, 0.95f);
            }
        }
        // Lingering dark haze and motes on the ground where the dome stood.
        if (shattered && age < HAZE_END) {
            if (age % 4 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // The sqrt gives points spread evenly over the disc's area rather than bunched at
                // the centre.
                double r = Math.sqrt(rnd.nextDouble()) * domeR;
                Vec3 at = new Vec3(domeFoot.x + Math.cos(a) * r, groundY + 0.1, domeFoot.z + Math.sin(a) * r);
                puff(at, new Vec3(0, 0.02, 0).add(jitter(0.02)), 34 + rnd.nextInt(16),
                        0.6f, 0.04f, PITCH, 0.26f);
                mote(at, new Vec3(0, 0.03, 0).add(jitter(0.015)), 20 + rnd.nextInt(10),
                        0.05f, VIOLET, VIOLET_DEEP, -0.001f, 0.97f);
            }
            // The murmur repeats every 14 ticks, on ticks 56, 70 and so on, until the haze ends.
            if (age % 14 == 0) sound(domeFoot, SoundEvents.SOUL_ESCAPE.value(), 0.5f, 0.6f + rnd.nextFloat() * 0.2f);
        }
        // This plays at tick 66, the last point where age % 14 == 0 before HAZE_END.
        if (shattered && age == HAZE_END - 14) {
            sound(domeFoot, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9f, 0.32f);
            sound(domeFoot, SoundEvents.SOUL_SAND_STEP, 0.9f, 0.3f);
        }
    }

    // ─────────────────────────────────────────────────────────────── render

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        // Once dying is set, neither the bright nor the dark pass draws anything.
        if (dying) return;
        renderShellRim(buf, cam, cl, cu, t);
        renderCutEdges(buf, cam, cl, cu, t);
        renderCrack(buf, cam, cl, cu, t);
        renderCleaveEdge(buf, cam, cl, cu, t);
        renderSeams(buf, cam, cl, cu, t);
        renderHaze(buf, cam, t);
    }

    /**
     * The lit parts of the dome: a thin band around its equator, two camera-facing rim
     * rings and a ring where it meets the ground.
     */
    private void renderShellRim(VertexConsumer buf, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        float s = shell(t);
        // Below a shell of 0.02 the result would be invisible, so the geometry is skipped.
        if (s <= 0.02f) return;
        Vec3 c = domeCenter(t);
        // The shell grows from 55% to 100% of its radius as it closes.
        float r = (float) (domeR * (0.55 + 0.45 * closed(t)));

        // a narrow band around the equator
        FxGeometry.sphereBand(buf, cam, c, new Vec3(0, 1, 0), r * 1.01f,
                -0.16f, 0.16f, 2, DOME_SIDES, VIOLET_DEEP, VIOLET, 0.5f * s * fade, 0.5f * s * fade);
        // camera-facing rim outline
        MoveFxDraw.camRing(buf, cam, cl, cu, c, r * 1.02f, 0.30f, VIOLET, 0.6f * s * fade, 48);
        MoveFxDraw.camRing(buf, cam, cl, cu, c, r * 1.12f, 0.12f, VIOLET_DEEP, 0.3f * s * fade, 48);
        // the base ring where the dome meets the floor
        FxGeometry.ring(buf, cam, domeFoot.x, groundY + 0.05, domeFoot.z, r * 0.99f,
                0.7f, VIOLET, 0.45f * s * fade, 44);
    }

    /**
     * The bright edges of each cut while it is alive: a crescent with edge lines for the
     * vertical cuts, two arcs with edge lines for the horizontal ones.
     */
    private void renderCutEdges(VertexConsumer buf, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        for (int i = 0; i < CUTS; i++) {
            // Each cut is drawn only while 0 ≤ p ≤ 1, which means CUT_LIFE ticks from its start.
            float p = (t - cutBorn(i)) / (float) CUT_LIFE;
            if (p < 0f || p > 1f) continue;
            // The brightness falls from 1 to 0.45 over the cut's life.
            float a = (1f - p * 0.55f) * fade;
            if (verticalCut(i)) {
                // a short crescent trailing behind the swinging head
                Vec3 c = domeFoot.add(0, domeR * 0.5, 0);
                Vec3 plane = cutPlane(i);
                double head = vertSwing(i, p);
                // The tail trails 0.6 rad behind the head, on the opposite side for cut 3 because
                // that cut swings the other way.
                double tail = head + ((i == 3) ? -0.6 : 0.6);
                verticalCrescent(buf, cam, c, plane, tail, head, (float) (domeR * 0.84), (float) (domeR * 1.14),
                        (float) (bodyW * 0.10), VIOLET, WHITE_SPARK, 0.8f * a, 12);
                // the bright chord across the stroke
                Vec3 pa = crescentPoint(c, plane, tail, domeR * 1.16);
                Vec3 pb = crescentPoint(c, plane, head, domeR * 1.16);
                FxGeometry.segment(buf, cam, cl, cu, pa, pb, 0.12f, WHITE_SPARK, 0.85f * a);
                FxGeometry.segment(buf, cam, cl, cu, pa, pb, 0.3f, VIOLET, 0.3f * a);
            } else {
                // a short arc travelling around the shell at the cut's height
                double from = cutFrom(p);
                double to = from + 0.7;                  // a ~40° arc
                double y = cutHeight(i);
                float r = (float) cutRadius(i);
                // The arc height follows the body height rather than the dome, so that tall
                // targets get taller strokes.
                float h = (float) (bodyH * 1.6);
                // wide violet body, then a thinner white edge
                FxGeometry.arc(buf, cam, domeFoot.x, y, domeFoot.z, (float) cutYaw(i),
                        (float) from, (float) to, r * 1.02f, h * 0.5f, VIOLET, 0.75f * a, CUT_SEGMENTS);
                FxGeometry.arc(buf, cam, domeFoot.x, y, domeFoot.z, (float) cutYaw(i),
                        (float) from, (float) to, r * 1.05f, h * 0.18f, WHITE_SPARK, 0.6f * a, CUT_SEGMENTS);
                // the bright chord across the arc
                Vec3 pa = strokePoint(i, from, r * 1.06, y);
                Vec3 pb = strokePoint(i, to, r * 1.06, y);
                FxGeometry.segment(buf, cam, cl, cu, pa, pb, 0.1f, WHITE_SPARK, 0.8f * a);
                FxGeometry.segment(buf, cam, cl, cu, pa, pb, 0.26f, VIOLET, 0.3f * a);
            }
        }
    }

    /**
     * The cleaving crack — one jagged line racing across the shell in the cleave plane,
     * plus two side branches, from the cleave until the shatter.
     */
    private void renderCrack(VertexConsumer buf, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        // The crack is only shown between the cleave and the shatter.
        if (!cleaved || t < CLEAVE_TICK || t >= SHATTER_TICK) return;
        // The crack grows over CLEAVE_LIFE ticks and is then held at full length until tick 54.
        float k = Math.min(1f, (t - CLEAVE_TICK) / (float) CLEAVE_LIFE);
        Vec3 c = cleaveCenter();
        Vec3 plane = cleavePlane();
        // This is the horizontal direction perpendicular to the cleave plane, used to jag the
        // crack sideways.
        Vec3 side = new Vec3(-plane.z, 0, plane.x);
        float w = 0.08f + 0.22f * k;
        Vec3 prev = null;
        for (int i = 0; i <= CRACK_STEPS; i++) {
            double u = i / (double) CRACK_STEPS;
            // At k = 1 the crack runs from 1.25 rad on one side of straight up to 1.25 rad on the
            // other, which is over the whole top of the shell.
            double ang = Math.PI / 2 - 1.25 + 2.5 * u * k;           // the crack lengthens as k grows
            // sin(i·2.7) is fixed for each step, so the jag shape stays the same from frame to
            // frame instead of flickering.
            double jag = Math.sin(i * 2.7) * domeR * 0.03;
            Vec3 p = crescentPoint(c, plane, ang, domeR * 1.01).add(side.scale(jag));
            if (prev != null) {
                FxGeometry.segment(buf, cam, cl, cu, prev, p, w, WHITE_SPARK, 0.85f * fade);
                FxGeometry.segment(buf, cam, cl, cu, prev, p, w * 2.6f, VIOLET, 0.25f * fade);
            }
            prev = p;
        }
        for (int b = 0; b < 2; b++) {
            double u = 0.35 + b * 0.35;
            Vec3 root = crescentPoint(c, plane, Math.PI / 2 - 1.25 + 2.5 * u * k, domeR * 1.01);
            // The branch tips lean ±0.3·k rad out of the cleave plane, so the branches open out as
            // the crack grows.
            Vec3 tip = crescentPoint(c, rotY(plane, (b == 0 ? 0.3 : -0.3) * k),
                    Math.PI / 2 - 1.25 + 2.5 * (u + 0.22) * k, domeR * 1.01);
            FxGeometry.segment(buf, cam, cl, cu, root, tip, w * 0.6f, WHITE_SPARK, 0.6f * fade);
        }
    }

    /**
     * Bright edges of the flying wedges after the shatter: the two radial end edges and
     * the outer arc chord of each wedge.
     */
    private void renderSeams(VertexConsumer buf, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        if (!shattered) return;
        float since = t - SHATTER_TICK;
        // The wedges are drawn for WEDGE_LIFE ticks after the shatter.
        if (since < 0 || since > WEDGE_LIFE) return;
        float k = since / (float) WEDGE_LIFE;
        // The brightness reaches zero at k = 0.625, about 16 of the 26 ticks, well before the dark
        // wedges fade.
        float a = Math.max(0f, 1f - k * 1.6f) * fade;
        if (a <= 0.02f) return;
        for (Wedge w : wedges) {
            Vec3 c = wedgeCenter(w, since);
            Vec3 plane = cutPlane(w.cut);
            double spin = since * w.tumble;
            // the two end edges
            for (int e = 0; e < 2; e++) {
                double ang = (e == 0 ? w.angFrom : w.angTo) + spin;
                Vec3 pa = crescentPoint(c, plane, ang, domeR * 0.92);
                Vec3 pb = crescentPoint(c, plane, ang, domeR * 1.00);
                FxGeometry.segment(buf, cam, cl, cu, pa, pb, 0.16f, WHITE_SPARK, 0.9f * a);
            }
            // the outer chord between the two ends
            Vec3 lead = crescentPoint(c, plane, w.angTo + spin, domeR * 1.0);
            Vec3 tailPt = crescentPoint(c, plane, w.angFrom + spin, domeR * 1.0);
            FxGeometry.segment(buf, cam, cl, cu, tailPt, lead, 0.1f, VIOLET, 0.5f * a);
        }
    }

    /** Where the wedge is at {@code since} ticks — moved out along {@code out}, sagging. */
    private Vec3 wedgeCenter(Wedge w, float since) {
        // The travel is linear in time, scaled to the dome. With speed 0.14 and domeR 8, it is
        // 0.157 blocks per tick.
        double travel = since * w.speed * domeR * 0.14;
        return domeFoot.add(0, domeR * 0.5, 0).add(w.out.scale(travel))
                .subtract(0, 0.003 * since * since, 0);
    }

    /**
     * The final cleave: while it sweeps, a thick vertical crescent; afterwards, while the
     * flash fades, an impact at the entry point — a star burst, a bulging cap, two lip
     * shards, six radiating lines and an expanding ring off the crown.
     */
    private void renderCleaveEdge(VertexConsumer buf, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        if (!cleaved) return;
        // During the sweep, tick 44 to 54, the crescent is drawn. After that only the fading
        // impact is drawn.
        if ((float) CLEAVE_TICK <= t && t <= (float) (CLEAVE_TICK + CLEAVE_LIFE)) {
            float p = (t - CLEAVE_TICK) / (float) CLEAVE_LIFE;
            // The cleave sweeps the same ±1.25 rad range as the crack, so the blade and the crack
            // line up.
            double swing = Math.PI / 2 - 1.25 + p * 2.5;          // sweeps from one side over the top to the other
            Vec3 c = cleaveCenter();
            Vec3 plane = cleavePlane();
            float a = (1f - p * 0.4f) * fade;
            verticalCrescent(buf, cam, c, plane, swing - 0.55, swing + 0.55,
                    (float) (domeR * 1.02), (float) (domeR * 1.14), (float) (bodyW * 0.22),
                    VIOLET, WHITE_SPARK, 0.85f * a, CLEAVE_SEGMENTS);
        } else if (cleaveFlash <= 0.03f) {
            return;
        }
        // This can run together with the sweep branch, so the impact starts at the cleave and
        // outlasts it.
        if (cleaveFlash > 0.03f) {
            Vec3 c = cleaveCenter();
            Vec3 plane = cleavePlane();
            Vec3 crown = new Vec3(domeFoot.x, groundY + domeR * 0.7, domeFoot.z);
            float grow = 1f - cleaveFlash;                      // the impact opens as the flash dies
            // The entry point sits at elevation 1.15 rad in the cleave plane, near the top of the
            // swing's starting side.
            Vec3 entry = crescentPoint(c, plane, 1.15, domeR * 1.02);
            FxGeometry.starBurst(buf, cam, cl, cu, entry.x, entry.y, entry.z, 0.28f * cleaveFlash, 0.08f, 4,
                    VIOLET, WHITE_SPARK, 0.28f * cleaveFlash * fade, t * 0.1f);
            Vec3 outward = entry.subtract(c);
            // This falls back to straight up for a degenerate direction so the cap never takes a
            // zero normal.
            outward = outward.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : outward.normalize();
            float cap = (float) (domeR * 0.34);
            // a cap bulging out of the shell at the entry point
            Vec3 boss = entry.subtract(outward.scale(cap * 0.55));
            FxGeometry.sphereBand(buf, cam, boss, outward, cap * (1f + 0.35f * grow), 0.35f, 1.5708f, 3, 14,
                    VIOLET_DEEP, WHITE_SPARK, 0.55f * cleaveFlash * fade, 0.8f * cleaveFlash * fade);
            Vec3 lipAxis = outward.cross(plane);
            // If outward and plane are parallel the cross product is zero, so +X is used instead.
            lipAxis = lipAxis.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : lipAxis.normalize();
            // two lips peeling back on either side of the entry
            for (int s = -1; s <= 1; s += 2) {
                Vec3 root = entry.add(lipAxis.scale(cap * 0.25 * s * (1f + grow)));
                Vec3 lip = root.add(lipAxis.scale(cap * 0.9 * s)).add(outward.scale(cap * 0.5 * grow));
                FxGeometry.shard(buf, cam, root, lip, cap * 0.3f, VIOLET, WHITE_SPARK, 0.75f * cleaveFlash * fade);
            }
            // six lines radiating from the entry, spreading as the flash fades
            for (int j = 0; j < 6; j++) {
                Vec3 pl = rotY(plane, j * (Math.PI * 2 / 6));
                // The end starts at the entry elevation and drops to 0.05 rad as grow goes to 1,
                // so the lines run down the shell.
                Vec3 end = crescentPoint(c, pl, 1.15 - 1.1 * grow, domeR * 1.02);
                FxGeometry.segment(buf, cam, cl, cu, entry, end, 0.18f, WHITE_SPARK, 0.8f * cleaveFlash * fade);
                FxGeometry.segment(buf, cam, cl, cu, entry, end, 0.46f, VIOLET, 0.28f * cleaveFlash * fade);
            }
            // one violet shockwave ring off the crown
            MoveFxDraw.camRing(buf, cam, cl, cu, crown, (float) (domeR * (0.6 + (1f - cleaveFlash) * 1.6)),
                    0.4f, VIOLET, 0.6f * cleaveFlash * fade, 36);
        }
    }

    /**
     * The haze left where the dome stood — a dark disc on the ground with a faint violet
     * ring, fading out by the end of the haze.
     */
    private void renderHaze(VertexConsumer buf, Vec3 cam, float t) {
        if (!shattered) return;
        // k runs from 1 at the shatter to 0 at HAZE_END, over 26 ticks, and never goes below zero.
        float k = Math.max(0f, 1f - (t - SHATTER_TICK) / (float) (HAZE_END - SHATTER_TICK));
        FxGeometry.disc(buf, cam, new Vec3(domeFoot.x, groundY + 0.06, domeFoot.z), new Vec3(0, 1, 0),
                (float) (domeR * 0.95), 30, VIOLET_DEEP, BLACK, 0.3f * k * fade, 0f);
        FxGeometry.ring(buf, cam, domeFoot.x, groundY + 0.08, domeFoot.z, (float) (domeR * 0.9),
                0.6f, VIOLET, 0.35f * k * fade, 36);
    }

    @Override
    protected void renderDark(VertexConsumer dark, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        if (dying) return;
        // the dark shell itself, plus black versions of the cut strokes, cleave, wedges and shards
        float s = shell(t);
        if (s > 0.02f) {
            Vec3 c = domeCenter(t);
            float r = (float) (domeR * (0.55 + 0.45 * closed(t)));
            // fades out as the camera gets inside the shell
            float outside = (float) Math.min(1, Math.max(0, (cam.distanceTo(c) - r * 0.92) / (r * 0.3)));
            if (s * outside > 0.02f) FxGeometry.sphereBand(dark, cam, c, new Vec3(0, 1, 0), r,
                    -(float) Math.PI / 2, (float) Math.PI / 2, DOME_RINGS, DOME_SIDES,
                    BLACK, PITCH, 0.92f * s * outside * fade, 0.88f * s * outside * fade);
        }
        for (int i = 0; i < CUTS; i++) {
            float p = (t - cutBorn(i)) / (float) CUT_LIFE;
            if (p < 0f || p > 1f) continue;
            if (verticalCut(i)) {
                Vec3 c = domeFoot.add(0, domeR * 0.5, 0);
                double head = vertSwing(i, p);
                double tail = head + ((i == 3) ? -0.6 : 0.6);
                verticalCrescent(dark, cam, c, cutPlane(i), tail, head, (float) (domeR * 0.80),
                        (float) (domeR * 1.10), (float) (bodyW * 0.14), BLACK, PITCH,
                        0.9f * (1f - p * 0.5f) * fade, 12);
            } else {
                double from = cutFrom(p);
                FxGeometry.arc(dark, cam, domeFoot.x, cutHeight(i), domeFoot.z, (float) cutYaw(i),
                        (float) from, (float) (from + 0.7), (float) cutRadius(i), (float) (bodyH * 1.6),
                        BLACK, 0.9f * (1f - p * 0.5f) * fade, CUT_SEGMENTS);
            }
        }
        if (cleaved) {            // the cleave's black crescent under its bright one
            // p is checked against [0, 1] here because the dark crescent follows the same window
            // as the bright sweep.
            float p = (t - CLEAVE_TICK) / (float) CLEAVE_LIFE;
            if (p >= 0 && p <= 1) {
                double swing = Math.PI / 2 - 1.25 + p * 2.5;
                verticalCrescent(dark, cam, cleaveCenter(), cleavePlane(), swing - 0.62, swing + 0.62,
                        (float) (domeR * 0.72), (float) (domeR * 1.12), (float) (bodyW * 0.30),
                        BLACK, PITCH, 0.92f * fade, CLEAVE_SEGMENTS);
            }
        }
        if (shattered) {          // the wedges' black crescents
            float since = t - SHATTER_TICK;
            if (since >= 0 && since <= WEDGE_LIFE) {
                float k = since / (float) WEDGE_LIFE;
                // The quadratic fade keeps the dark wedges strong early and drops them near the
                // end. Halfway through, a is 0.75.
                float a = (1f - k * k) * fade;
                for (Wedge w : wedges) {
                    Vec3 c = wedgeCenter(w, since);
                    double spin = since * w.tumble;
                    verticalCrescent(dark, cam, c, cutPlane(w.cut), w.angFrom + spin, w.angTo + spin,
                            (float) (domeR * 0.92), (float) (domeR * 1.00), (float) (bodyW * 0.20),
                            BLACK, PITCH, 0.9f * a, 12);
                }
            }
        }
        if (shattered) {          // the flying dark shards
            float since = t - SHATTER_TICK;
            // There is no lower bound because this block only runs once shattered is set at tick
            // 54, so since is never negative for later ticks.
            if (since <= SHARD_LIFE) {
                float k = since / (float) SHARD_LIFE;
                float a = (1f - k * k) * fade;
                for (Fragment f : fragments) {
                    // The shards start at 0.9 of the dome radius, on the shell, and not at its
                    // centre.
                    double travel = domeR * 0.9 + since * f.speed * 1.4;
                    Vec3 at = domeFoot.add(f.out.scale(travel)).add(0, -since * since * 0.004, 0);
                    // The wobble of the spin term makes the shard's direction swing as it flies.
                    Vec3 axis = f.out.scale(0.6).add(f.spin.scale(0.8 + Math.sin(since * 0.3) * 0.4));
                    Vec3 tip = at.add(axis.normalize().scale(f.size * 2.4));
                    FxGeometry.shard(dark, cam, at, tip, f.size * 0.55f, BLACK, PITCH, 0.85f * a);
                }
            }
        }
    }

    /**
     * A vertical crescent: an arc of a circle in the plane spanned by {@code plane} and
     * world up, from {@code angFrom} to {@code angTo}, filling the space between the two
     * radii, with a thickness that tapers to zero at both tips.
     */
    private static void verticalCrescent(VertexConsumer buf, Vec3 cam, Vec3 center, Vec3 plane,
                                         double angFrom, double angTo, float rIn, float rOut,
                                         float halfThick, int innerColor, int outerColor,
                                         float alpha, int segments) {
        Vec3 up = new Vec3(0, 1, 0);
        // The thickness is set perpendicular to the crescent's plane. A vertical plane and up are
        // never parallel, so normalize has a nonzero vector.
        Vec3 norm = plane.cross(up).normalize().scale(halfThick);
        double step = (angTo - angFrom) / segments;
        for (int i = 0; i < segments; i++) {
            double a0 = angFrom + step * i;
            double a1 = a0 + step;
            // The taper is a sin over the segment index. It is 0 at both ends and 1 in the middle,
            // so both tips close to a point.
            float taper0 = (float) Math.sin((double) i / segments * Math.PI);
            float taper1 = (float) Math.sin((double) (i + 1) / segments * Math.PI);
            Vec3 d0 = plane.scale(Math.cos(a0)).add(up.scale(Math.sin(a0)));
            Vec3 d1 = plane.scale(Math.cos(a1)).add(up.scale(Math.sin(a1)));
            Vec3 in0 = center.add(d0.scale(rIn));
            Vec3 in1 = center.add(d1.scale(rIn));
            Vec3 out0 = center.add(d0.scale(rOut));
            Vec3 out1 = center.add(d1.scale(rOut));
            Vec3 n0 = norm.scale(taper0);
            Vec3 n1 = norm.scale(taper1);
            // Even at the tips the segments keep 35% of the alpha, so the taper thins the crescent
            // without making it vanish.
            float a = alpha * (0.35f + 0.65f * Math.max(taper0, taper1));
            // outer face — the cutting edge
            FxGeometry.quadFace(buf, cam,
                    out0.x - n0.x, out0.y - n0.y, out0.z - n0.z, out0.x + n0.x, out0.y + n0.y, out0.z + n0.z,
                    out1.x + n1.x, out1.y + n1.y, out1.z + n1.z, out1.x - n1.x, out1.y - n1.y, out1.z - n1.z,
                    outerColor, a);
            // inner face — the spine
            FxGeometry.quadFace(buf, cam,
                    in0.x - n0.x, in0.y - n0.y, in0.z - n0.z, in0.x + n0.x, in0.y + n0.y, in0.z + n0.z,
                    in1.x + n1.x, in1.y + n1.y, in1.z + n1.z, in1.x - n1.x, in1.y - n1.y, in1.z - n1.z,
                    innerColor, a * 0.8f);
            // the two side faces between inner and outer
            for (int side = -1; side <= 1; side += 2) {
                Vec3 s0 = n0.scale(side);
                Vec3 s1 = n1.scale(side);
                FxGeometry.quadFace(buf, cam,
                        in0.x + s0.x, in0.y + s0.y, in0.z + s0.z, out0.x + s0.x, out0.y + s0.y, out0.z + s0.z,
                        out1.x + s1.x, out1.y + s1.y, out1.z + s1.z, in1.x + s1.x, in1.y + s1.y, in1.z + s1.z,
                        innerColor, a);
            }
        }
    }
}
