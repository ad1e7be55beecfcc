/*
 * Plays a timed diamond-barrage effect. The constructor lays out 21 gems, each with birth, launch,
 * cross and land ticks scaled from a 58-tick plan. onTick walks each gem through those ticks to
 * fire sounds, particles, target hits and cuts. A gem's position and axis are pure functions of
 * its fields and a time, through gemAt and gemAxis, so the render passes can sample fractional
 * time while aimSwarm re-targets unfinished gems every tick. Tick and render share the gem list,
 * the live cut list and the decaying wave strength; renderCore draws the lit geometry and
 * renderDark the floor sockets.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Diamond barrage: gems rise from dark sockets in a ring around the caster, hover, swing downrange
 * across the target leaving cuts on it, then settle upright in a ring around the target. Near the
 * end a set of panes folds in around the caster and locks shut.
 */
final class DiamondStormFx extends AbstractMoveFx {

    /**
     * Colors are ARGB with a full-alpha top byte.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int FACET = 0xFFFDF1F6;
    private static final int ROSE = 0xFFFFB9D6;
    private static final int ROSE_DEEP = 0xFFDC6AA0;
    private static final int GLINT_CYAN = 0xFF9BEBFF;
    private static final int GLINT_GOLD = 0xFFFFE2A0;
    private static final int GLINT_VIOLET = 0xFFCDA8FF;
    private static final int CRACK = 0xFF120F16;
    private static final int RUBBLE = 0xFF3B3540;
    /**
     * LAUNCH_FROM, CROSS_FROM, FALL_TICKS, CLUSTER_SPACING and the pane ticks are nominal and go
     * through beat; RISE_TICKS, CUT_LIFE and SHARD_TICKS are used as real ticks.
     */
    private static final int NOMINAL_TICKS = 58;
    private static final int CLUSTERS = 7;
    private static final int PER_CLUSTER = 3;
    private static final int GEMS = CLUSTERS * PER_CLUSTER;
    private static final int CLUSTER_SPACING = 2;
    private static final int RISE_TICKS = 6;
    private static final int LAUNCH_FROM = 18;
    private static final int CROSS_FROM = 38;
    /**
     * Per-index delay in nominal ticks, so gem 20 launches and crosses 8 nominal ticks after gem
     * 0.
     */
    private static final float STAGGER = 0.4f;
    private static final int WAKE_POINTS = 6;
    /**
     * Gem 7 (21 / 3), whose crossing is the heavy hit that starts the wave.
     */
    private static final int HERO_GEM = GEMS / 3;
    private static final int CUT_LIFE = 12;
    /**
     * While 16 cuts are alive, further crossings still hit but leave no cut.
     */
    private static final int MAX_CUTS = 16;
    private static final int SHARD_TICKS = 4;
    private static final int WAVE_PLANES = 9;
    private static final int FALL_TICKS = 8;
    private static final int PANES = 6;
    private static final int PANE_CLOSE = 48;
    private static final int PANE_LOCK = 54;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** One diamond of the barrage; its whole life is a sampled path. */
    private static final class Gem {
        Vec3 socket;       // on the ring, on the floor
        Vec3 hover;        // gathering point near the caster before launch
        Vec3 swing;        // downrange control point, high and offset to the side
        Vec3 cross;        // where this gem crosses the target
        Vec3 land;         // its spot on the floor around the target
        Vec3 spinA;        // the axis tumbles in the plane of spinA/spinB
        Vec3 spinB;
        Vec3 rest;         // orientation once it stands upright in the field
        /**
         * Recent centers, newest first, trimmed to WAKE_POINTS in onTick.
         */
        final List<Vec3> wake = new ArrayList<>();
        double spin;       // rad/tick
        double phase;
        float size;        // girdle radius
        /**
         * Strictly ordered: the constructor forces launchAt ≥ born + 6, crossAt ≥ launchAt + 6 and
         * landAt ≥ crossAt + 4, so the phase divisions in gemAt never divide by zero.
         */
        int born, launchAt, crossAt, landAt;
        int tint;          // 0 cyan, 1 gold, 2 violet
        /**
         * Set once, on the first tick at or past crossAt; from then on aimSwarm(true) leaves this
         * gem's path alone.
         */
        boolean crossed;
    }

    /** One slash left on the target where a gem crossed it. */
    private static final class Cut {
        Vec3 at;
        Vec3 along, out;   // seam direction, skin-normal
        float len;
        int born;
    }

    private final List<Gem> gems = new ArrayList<>();
    private final List<Cut> cuts = new ArrayList<>();
    private final double groundY, casterH, ringR;
    private final float gemSize;
    private final int paneClose, paneLock;
    /**
     * Set to 1 by the hero hit and multiplied by 0.88 at the start of each tick, so it falls below
     * renderWave's 0.03 cutoff 28 ticks later.
     */
    private float wave;
    /**
     * Keeps the first crossing's 0.22 shake to a single play.
     */
    private boolean waveFelt;

    DiamondStormFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The floor is the bottom of the target's box; the caster's feet, the sockets and the
        // landing ring all sit on it.
        this.groundY = targetBox.minY;
        // Derived from the source's height above that floor, with a floor of 1.2: a source 1.6
        // above gives 2.0, and then ringR is 1.9.
        this.casterH = Math.max(1.2, Math.abs(source.y - groundY) * 1.25);
        this.ringR = Math.max(1.3, casterH * 0.95);
        // Gem size follows whichever is larger, the caster's height or the target's span.
        this.gemSize = (float) (Math.max(casterH * 0.17, span() * 0.2) * scale);
        this.paneClose = Math.max(1, beat(PANE_CLOSE));
        // Keeps at least 3 ticks between close and lock: at duration 10, beat(48) is 8 and
        // beat(54) is 9, so paneLock becomes 11.
        this.paneLock = Math.max(paneClose + 3, beat(PANE_LOCK));

        Vec3 feet = casterFeet();
        for (int i = 0; i < GEMS; i++) {
            Gem g = new Gem();
            // Gems 0 to 2 form cluster 0, gems 3 to 5 cluster 1, and so on; clusters sit 2π/7
            // apart, starting at 0.4 rad.
            int cluster = i / PER_CLUSTER;
            double clusterAngle = Math.PI * 2.0 / CLUSTERS * cluster + 0.4;
            // The three gems of a cluster sit at -0.3, 0 and +0.3 rad and at 0.82, 0.96 and 1.10
            // times ringR, so they fan out instead of stacking.
            double spread = (i % PER_CLUSTER - 1) * 0.3;
            double radius = ringR * (0.82 + (i % PER_CLUSTER) * 0.14);
            g.socket = MoveFxDraw.onFlatRing(feet, (float) radius, clusterAngle + spread);
            // Forces the socket just above the floor, whatever height the ring helper returned.
            g.socket = new Vec3(g.socket.x, groundY + 0.03, g.socket.z);
            g.size = gemSize * (0.8f + rnd.nextFloat() * 0.5f);
            // Clusters are born 2 nominal ticks apart, so cluster 6 is born at beat(13).
            g.born = Math.max(1, beat(cluster * CLUSTER_SPACING + 1));
            // At duration 58, gem 0 is born at 1, launches at 18, crosses at 38 and lands at 46;
            // gem 20 is born at 13, launches at 26, crosses at 46 and lands at 54.
            g.launchAt = Math.max(g.born + RISE_TICKS, beat(Math.round(LAUNCH_FROM + i * STAGGER)));
            g.crossAt = Math.max(g.launchAt + 6, beat(Math.round(CROSS_FROM + i * STAGGER)));
            g.landAt = g.crossAt + Math.max(4, beat(FALL_TICKS));
            // raised above the socket and pushed slightly outward from the caster
            g.hover = g.socket
                    .add(0, casterH * (0.55 + (i % PER_CLUSTER) * 0.18), 0)
                    .add(g.socket.subtract(feet).normalize().scale(g.size * 0.6));
            // spinB is built perpendicular to spinA and both are unit length, so the tumbling axis
            // in gemAxis stays on a unit circle; the UP-based fallback covers a random vector that
            // lines up with spinA.
            g.spinA = jitter(1).normalize();
            Vec3 b = g.spinA.cross(jitter(1));
            g.spinB = b.lengthSqr() < 1e-6 ? g.spinA.cross(UP).normalize() : b.normalize();
            // Tumble rate is 0.16 to 0.30 rad per tick.
            g.spin = 0.16 + rnd.nextDouble() * 0.14;
            g.phase = rnd.nextDouble() * Math.PI * 2;
            // Cycles cyan, gold and violet by index; see tintOf.
            g.tint = i % 3;
            gems.add(g);
        }
        // aim every gem once up front; later ticks only re-aim gems that have not crossed yet
        aimSwarm(false);
    }

    private int beat(int nominal) {
        // Rescales a nominal tick to this run's duration, rounds it and never returns below 1; at
        // duration 29, beat(18) is 9.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float f) {
        return f < 0f ? 0f : (f > 1f ? 1f : f);
    }

    private static float ease(float k) {
        // Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, flat at both ends; callers clamp k
        // first.
        return k * k * (3 - 2 * k);
    }

    private Vec3 casterFeet() {
        return new Vec3(source.x, groundY, source.z);
    }

    private double span() {
        // Floored at 0.9, so small targets still get readable spacing for cuts, rings and the
        // wave.
        return Math.max(0.9, targetBox.getSize());
    }

    @Override
    protected void onMissed() {
        // Re-aims only the gems that have not crossed yet.
        aimSwarm(true);
    }

    /** Re-derives each gem's crossing, swing and landing from the target's current position.
     *  With onlyPending set, gems that have already crossed keep their path. */
    private void aimSwarm(boolean onlyPending) {
        // Horizontal and perpendicular to dir; it is used for side offsets.
        Vec3 lateral = new Vec3(-dir.z, 0, dir.x);
        double s = span();
        for (int i = 0; i < gems.size(); i++) {
            Gem g = gems.get(i);
            if (onlyPending && g.crossed) continue;
            // across steps from -0.68 to +0.68 span by i % 5 and lift from -0.36 to +0.54 span by
            // i % 4, so the crossing pattern repeats only every 20 gems.
            double across = (i % 5 - 2) * 0.34 * s;
            double lift = (i % 4 - 1.2) * 0.3 * s;
            // Crossing points lie in a plane offset 0.62 span from the target center, against dir.
            g.cross = targetCenter
                    .subtract(dir.scale(s * 0.62))
                    .add(lateral.scale(across))
                    .add(0, lift, 0);
            // downrange pass between caster and target: bows outward, high
            double side = (i % 2 == 0 ? 1 : -1) * (0.9 + (i % 3) * 0.35);
            // side is ±0.9, ±1.25 or ±1.6, with even gems going to +lateral, so each curve bows
            // 1.35 to 2.4 span outward from the point 55% of the way from hover to cross.
            g.swing = g.hover.lerp(g.cross, 0.55)
                    .add(lateral.scale(s * 1.5 * side))
                    .add(0, s * (0.7 + (i % 3) * 0.25), 0);
            // lands encircling the target, on the floor
            double landAngle = Math.PI * 2.0 / GEMS * i + 0.3;
            // Landing radii are 0.85, 1.07 and 1.29 span, with angles stepping 2π/21 per gem.
            Vec3 ring = MoveFxDraw.onFlatRing(new Vec3(targetCenter.x, groundY, targetCenter.z),
                    (float) (s * (0.85 + (i % 3) * 0.22)), landAngle);
            g.land = new Vec3(ring.x, groundY + 0.02, ring.z);
            // upright in the field: nearly vertical, tipped to face outward
            Vec3 out = ring.subtract(new Vec3(targetCenter.x, groundY, targetCenter.z));
            // Falls back to dir when the landing spot is directly below the center.
            out = out.lengthSqr() < 1e-6 ? dir : out.normalize();
            // About 26° off vertical, leaning away from the target.
            g.rest = UP.scale(0.9).add(out.scale(0.44)).normalize();
        }
    }

    /** A gem's center at a moment in its life: rise from the socket to the hover point, swing
     *  downrange through the target, then settle in the field. */
    private Vec3 gemAt(Gem g, float t) {
        // Until its birth tick the gem sits at its socket; renderCore also skips it until it has
        // grown.
        if (t <= g.born) return g.socket;
        if (t <= g.launchAt) {
            // The rise eases over RISE_TICKS real ticks; because launchAt ≥ born + 6, the gem
            // reaches its hover point before launch.
            float k = ease(clamp01((t - g.born) / (float) RISE_TICKS));
            // The bob scales with k, so it starts at zero and the gem leaves the socket cleanly.
            return g.socket.lerp(g.hover, k).add(0, Math.sin(t * 0.2 + g.phase) * g.size * 0.25 * k, 0);
        }
        if (t <= g.crossAt) {
            // The flight parameter is linear, not eased, and it reaches cross exactly at crossAt,
            // the tick on which shred fires.
            float k = clamp01((t - g.launchAt) / (float) (g.crossAt - g.launchAt));
            return curve(g.hover, g.swing, g.cross, k);
        }
        if (t <= g.landAt) {
            float k = ease(clamp01((t - g.crossAt) / (float) (g.landAt - g.crossAt)));
            // The center is raised 1.7 size along rest; the pavilion tip drawn 1.75 size below it
            // ends 0.05 size under the landing point, so the gem stands on its point.
            Vec3 stand = g.land.add(g.rest.scale(g.size * 1.7));
            // Adds a hop whose peak, 0.9 size, comes at the middle of the fall.
            return g.cross.lerp(stand, k).add(0, Math.sin(k * Math.PI) * g.size * 0.9, 0);
        }
        return g.land.add(g.rest.scale(g.size * 1.7));
    }

    /** Quadratic bezier. */
    private static Vec3 curve(Vec3 a, Vec3 b, Vec3 c, float k) {
        // De Casteljau form: k = 0 gives a and k = 1 gives c, and the tangent at the end runs from
        // b to c, which shred relies on for the cut direction.
        return a.lerp(b, k).lerp(b.lerp(c, k), k);
    }

    private Vec3 gemAxis(Gem g, float t) {
        if (t >= g.landAt) return g.rest;
        // tumbling plane rotates, then settles toward upright as it lands
        double a = t * g.spin + g.phase;
        // Turns around the spinA/spinB circle at g.spin rad per tick, offset by phase.
        Vec3 axis = g.spinA.scale(Math.cos(a)).add(g.spinB.scale(Math.sin(a)));
        if (t > g.crossAt) {
            float k = ease(clamp01((t - g.crossAt) / (float) Math.max(1, g.landAt - g.crossAt)));
            // Blends toward rest over the fall; midway the blend can come out short, which the
            // length check below handles.
            axis = axis.scale(1 - k).add(g.rest.scale(k));
        }
        return axis.lengthSqr() < 1e-6 ? UP : axis.normalize();
    }

    /** Gems grow out of their sockets: zero to full across the rise. */
    private float gemGrown(Gem g, float t) {
        return ease(clamp01((t - g.born) / (float) RISE_TICKS));
    }

    /** The socket shadow: opens at the gem's birth, closes after it launches. */
    private float socketOpen(Gem g, float t) {
        if (t < g.born) return 0f;
        // Opens over 3 ticks after birth and closes over 8 ticks after launch; at launchAt + 4 the
        // opening is 0.5.
        float open = clamp01((t - g.born) / 3f);
        float close = clamp01((t - g.launchAt) / 8f);
        return open * (1 - close);
    }

    @Override
    protected void onTick() {
        // The decay runs before shred can reset the wave, so the hit tick keeps full strength.
        wave *= 0.88f;
        // Re-aims every tick to follow a moving target, while gems that have crossed keep their
        // landing spot.
        aimSwarm(true);

        // opening cue
        if (age == 1) {
            // Channel length is the scaled launch tick plus 6.
            channelSelf(beat(LAUNCH_FROM) + 6f);
            sound(casterFeet(), SoundEvents.CALCITE_BREAK, 0.9f, 0.55f);
            sound(casterFeet(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 0.75f);
            traumaNear(0.1f, 24.0);
        }

        for (int i = 0; i < gems.size(); i++) {
            Gem g = gems.get(i);

            // Birth effects fire on the exact birth tick; the pitch climbs from 0.9 to about 1.57
            // across the 21 gems.
            if (age == g.born) {
                gatherSelf(0.9f);
                float rise = i / (float) GEMS;
                sound(g.socket, SoundEvents.CALCITE_BREAK, 0.6f, 0.9f + rise * 0.7f);
                sound(g.socket, SoundEvents.GLASS_PLACE, 0.5f, 1.1f + rise * 0.6f);
                // The first gem of each cluster adds the cluster sound and a small shake.
                if (i % PER_CLUSTER == 0) {
                    sound(g.socket, SoundEvents.AMETHYST_CLUSTER_PLACE, 0.7f, 1.05f + rise * 0.5f);
                    traumaNear(0.05f, 20.0);
                }
                for (int k = 0; k < 4; k++) {
                    puff(g.socket.add(jitter(g.size)).add(0, 0.06, 0),
                            jitter(0.02).add(0, 0.02, 0), 20 + rnd.nextInt(10),
                            g.size * 1.1f, 0.03f, RUBBLE, 0.26f);
                }
            }
            // Sparkles every third tick while the gem hovers.
            if (age > g.born && age < g.launchAt && age % 3 == 0) {
                mote(gemAt(g, age).add(jitter(g.size * 1.2)),
                        jitter(0.02).add(0, 0.015, 0), 12 + rnd.nextInt(8),
                        g.size * 0.3f, WHITE, ROSE, 0.004f, 0.96f);
            }

            if (age == g.launchAt) {
                // Gem 0 launches first in nominal order, so its launch starts the caster's thrust.
                if (i == 0) thrustSelf(0);
                sound(g.hover, SoundEvents.GLASS_HIT, 0.5f, 1.3f + rnd.nextFloat() * 0.5f);
                sound(g.hover, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 1.2f + rnd.nextFloat() * 0.6f);
                for (int k = 0; k < 3; k++) {
                    mote(g.hover.add(jitter(g.size)), jitter(0.06), 10 + rnd.nextInt(6),
                            g.size * 0.35f, WHITE, tintOf(g), 0.005f, 0.95f);
                }
            }
            if (age > g.launchAt && age < g.crossAt && age % 2 == 0) {
                mote(gemAt(g, age), jitter(0.03), 8 + rnd.nextInt(5), g.size * 0.28f, WHITE,
                        tintOf(g), 0.003f, 0.96f);
            }
            // The wake is recorded from launch through landing.
            if (age > g.launchAt && age <= g.landAt) {
                // Inserts the newest point at the head and drops the oldest beyond WAKE_POINTS.
                g.wake.add(0, gemAt(g, age));
                while (g.wake.size() > WAKE_POINTS) g.wake.remove(g.wake.size() - 1);
            }

            // Tests with >= and the flag, so each gem's crossing fires exactly once.
            if (!g.crossed && age >= g.crossAt) {
                g.crossed = true;
                if (!waveFelt) {
                    waveFelt = true;
                    traumaNear(0.22f, 32.0);
                }
                shred(g, i);
            }
        }

        if (age == paneClose) {
            Vec3 chest = casterFeet().add(0, casterH * 0.55, 0);
            sound(chest, SoundEvents.GLASS_PLACE, 0.8f, 0.7f);
            sound(chest, SoundEvents.NOTE_BLOCK_BELL.value(), 0.7f, 0.6f);
        }
        if (age == paneLock) {
            sound(casterFeet().add(0, casterH * 0.55, 0), SoundEvents.AMETHYST_BLOCK_RESONATE,
                    0.9f, 0.8f);
            sound(casterFeet().add(0, casterH * 0.55, 0), SoundEvents.CALCITE_HIT, 0.7f, 0.6f);
            for (int k = 0; k < 10; k++) {
                Vec3 at = casterFeet().add(0, casterH * (0.3 + rnd.nextDouble() * 0.6), 0)
                        .add(jitter(casterH * 0.3));
                mote(at, jitter(0.03).add(0, 0.02, 0), 16 + rnd.nextInt(10),
                        gemSize * 0.3f, WHITE, ROSE, 0.004f, 0.95f);
            }
        }

        // Drops cuts older than CUT_LIFE; renderCuts has already faded them to zero by then.
        Iterator<Cut> it = cuts.iterator();
        while (it.hasNext()) if (age - it.next().born > CUT_LIFE) it.remove();
    }

    /** A gem crosses the target: leaves a cut, and plays the hit for this crossing. */
    private void shred(Gem g, int index) {
        // Matches the curve's end tangent, so the cut follows the gem's travel as it crosses.
        Vec3 along = g.cross.subtract(g.swing);
        along = along.lengthSqr() < 1e-6 ? dir : along.normalize();
        // Takes the point where the swing-to-cross segment first enters the target box grown by
        // 0.06, or impactPoint when the segment misses the box.
        Vec3 at = targetBox.inflate(0.06).clip(g.swing, g.cross).orElse(impactPoint);
        at = at.subtract(along.scale(0.06)); // stand on the skin, not the hull
        Vec3 skinOut = at.subtract(targetCenter);
        // Falls back to facing back against dir when the hit lands at the center.
        skinOut = skinOut.lengthSqr() < 1e-6 ? dir.scale(-1) : skinOut.normalize();

        if (cuts.size() < MAX_CUTS) {
            Cut c = new Cut();
            c.at = at;
            c.along = along;
            c.out = skinOut;
            // Each cut is 0.55 span long.
            c.len = (float) (span() * 0.55);
            c.born = age;
            cuts.add(c);
        }

        if (index == HERO_GEM) {
            // the hero gem's crossing is the big hit and starts the wave
            wave = 1f;
            strikeTarget(1.5f, React.SPIN);
            traumaNear(0.8f, 38.0);
            sound(at, SoundEvents.GLASS_BREAK, 1f, 0.65f);
            sound(at, SoundEvents.AMETHYST_CLUSTER_BREAK, 1f, 0.55f);
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.35f);
            sound(at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 1.5f);
            for (int k = 0; k < 30; k++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(at.add(jitter(span() * 0.3)), out.scale(0.14 + rnd.nextDouble() * 0.26).add(dir.scale(0.1)),
                        16 + rnd.nextInt(12), gemSize * 0.34f, rnd.nextBoolean() ? WHITE : FACET,
                        tintOf(g), 0.012f, 0.95f);
            }
        } else {
            // These three gems add light SNAP hits.
            if (index == 0 || index == 4 || index == 11) {
                strikeTarget(0.35f, React.SNAP);
            }
            traumaNear(0.08f, 26.0);
            sound(at, SoundEvents.GLASS_HIT, 0.7f, 0.9f + rnd.nextFloat() * 0.6f);
            // Every third gem index also adds a sweep.
            if (index % 3 == 0) sound(at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.4f, 1.7f);
            for (int k = 0; k < 8; k++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).normalize();
                mote(at, out.scale(0.08 + rnd.nextDouble() * 0.14).add(dir.scale(0.06)),
                        12 + rnd.nextInt(8), gemSize * 0.26f, WHITE, tintOf(g), 0.01f, 0.95f);
            }
        }
    }

    private int tintOf(Gem g) {
        return g.tint == 0 ? GLINT_CYAN : (g.tint == 1 ? GLINT_GOLD : GLINT_VIOLET);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // camLeft × camUp lies along the view line; its sign does not matter because the glint
        // takes the absolute dot product.
        Vec3 fwd = new Vec3(camLeft.x(), camLeft.y(), camLeft.z()).cross(new Vec3(camUp.x(), camUp.y(), camUp.z()));
        fwd = fwd.lengthSqr() < 1e-9 ? new Vec3(0, 0, 1) : fwd.normalize();
        for (Gem g : gems) {
            if (t < g.born) continue;
            float grown = gemGrown(g, t);
            // Skips gems that are still almost invisible early in their rise.
            if (grown <= 0.03f) continue;
            renderGem(buffer, cam, camLeft, camUp, g, t, grown, fwd);
        }
        renderCuts(buffer, cam, camLeft, camUp, t);
        renderWave(buffer, cam, camLeft, camUp, t);
        renderPanes(buffer, cam, camLeft, camUp, t);
    }

    private void renderGem(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           Gem g, float t, float grown, Vec3 fwd) {
        Vec3 at = gemAt(g, t);
        Vec3 axis = gemAxis(g, t);
        float size = g.size * grown;
        float alpha = 0.92f * fade;
        // white crown above the girdle, rose pavilion below it
        Vec3[] corner = girdle(at, axis, size);
        Vec3 crown = at.add(axis.scale(size * 1.15));
        Vec3 point = at.subtract(axis.scale(size * 1.75));
        for (int i = 0; i < 3; i++) {
            Vec3 a = corner[i];
            Vec3 b = corner[(i + 1) % 3];
            // Each quad repeats its last vertex, so it covers a triangle: three crown faces and
            // three pavilion faces.
            FxGeometry.quadShaded(buffer, cam,
                    a.x, a.y, a.z, FACET, alpha * 0.8f,
                    b.x, b.y, b.z, FACET, alpha * 0.8f,
                    crown.x, crown.y, crown.z, WHITE, alpha * 1.0f,
                    crown.x, crown.y, crown.z, WHITE, alpha * 1.0f);
            FxGeometry.quadShaded(buffer, cam,
                    a.x, a.y, a.z, FACET, alpha * 0.8f,
                    b.x, b.y, b.z, ROSE, alpha * 0.7f,
                    point.x, point.y, point.z, ROSE_DEEP, alpha * 0.85f,
                    point.x, point.y, point.z, ROSE_DEEP, alpha * 0.85f);
        }
        float rib = size * 0.10f;
        for (int i = 0; i < 3; i++) {
            Vec3 a = corner[i];
            Vec3 b = corner[(i + 1) % 3];
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, rib, WHITE, 0.95f * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, crown, rib * 0.8f, WHITE, 0.75f * fade);
        }
        FxGeometry.segment(buffer, cam, camLeft, camUp, corner[0], point, rib * 0.7f, ROSE, 0.6f * fade);

        // tail from the recorded wake; it is sampled through gemAt, so it follows any re-aim
        if (g.wake.size() >= 2 && t < g.landAt) {
            Vec3[] pts = g.wake.toArray(new Vec3[0]);
            // The head is replaced with the render-time center so the tail meets the gem between
            // ticks.
            pts[0] = at;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, size * 1.4f, size * 0.2f,
                    WHITE, tintOf(g), 0.55f * fade, 0);
        }

        // glint: sharp highlight when the gem's axis lines up with the view direction
        double face = Math.abs(axis.dot(fwd));
        // The ninth power makes the glint sharp: it shows only above 0.12, which needs |cos| above
        // about 0.79, so the axis must be within about 38° of the view line; a value of 0.9 gives
        // 0.39.
        float glint = (float) Math.pow(face, 9.0);
        if (glint > 0.12f) {
            // each corner throws a flare out past the silhouette when the diamond lines up
            Vec3[] flare = girdle(at, axis, size * (0.9f + 2.6f * glint));
            float flareW = size * 0.18f * glint + 0.01f;
            for (int i = 0; i < 3; i++) {
                FxGeometry.shard(buffer, cam, at, flare[i], flareW, WHITE, tintOf(g), 0.85f * glint * fade);
                // Mirrors each shard through the center.
                FxGeometry.shard(buffer, cam, at, at.add(at.subtract(flare[i])), flareW * 0.8f,
                        WHITE, tintOf(g), 0.7f * glint * fade);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    0.28f, 0.07f, 4, tintOf(g), WHITE, 0.28f * glint * fade, (float)(t * 0.05 + g.phase));
        }
    }

    private void renderCuts(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double s = span();
        for (Cut c : cuts) {
            // Fades linearly to zero over CUT_LIFE ticks.
            float k = 1f - clamp01((t - c.born) / (float) CUT_LIFE);
            if (k <= 0.02f) continue;
            // the seam: a slightly bowed ribbon across the cut direction
            Vec3 side = c.along.cross(UP);
            side = side.lengthSqr() < 1e-6 ? dir : side.normalize();
            Vec3 a = c.at.subtract(side.scale(c.len * 0.5));
            Vec3[] pts = new Vec3[4];
            for (int i = 0; i < 4; i++) {
                double f = i / 3.0;
                // Of the four points, the two inner ones bow out by sin(π/3) × 0.1 len, about
                // 0.087 len.
                pts[i] = a.add(side.scale(c.len * f))
                        .add(c.out.scale(c.len * 0.1 * Math.sin(f * Math.PI)));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (s * 0.10 * k), (float) (s * 0.02 * k),
                    WHITE, ROSE, 0.95f * k * fade, 0.25f * k * fade);
            // fresh cuts also throw a short shard outward from the skin
            float young = 1f - clamp01((t - c.born) / (float) SHARD_TICKS);
            if (young > 0.02f) {
                FxGeometry.shard(buffer, cam, c.at, c.at.add(c.out.scale(s * 0.24 * young)),
                        (float) (s * 0.04 * young), WHITE, ROSE, 0.9f * young * fade);
            }
        }
    }

    /** The wave after the hero gem's hit: streaks that fan out past the target as they fade. */
    private void renderWave(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (wave <= 0.03f) return;
        float k = wave;
        float spread = 1f - k; // spreads outward as it fades
        double s = span();
        Vec3 lateral = new Vec3(-dir.z, 0, dir.x);
        for (int i = 0; i < WAVE_PLANES; i++) {
            double f = (i / (double) (WAVE_PLANES - 1)) - 0.5;
            double across = f * s * 1.5;
            double lift = f * s * 1.1;
            // Roots lie in the same plane as the crossing points, 0.62 span back against dir.
            Vec3 root = targetCenter.subtract(dir.scale(s * 0.62))
                    .add(lateral.scale(across)).add(0, lift, 0);
            Vec3[] pts = new Vec3[4];
            for (int p = 0; p < 4; p++) {
                // A streak is 1.1 span long at full strength and stretches to about 3.43 span by
                // the 0.03 cutoff.
                double along = (p / 3.0) * s * (1.1 + spread * 2.4);
                pts[p] = root.add(dir.scale(along))
                        .add(lateral.scale(across * spread * 1.2))
                        .add(0, lift * spread * 0.6, 0);
            }
            // alternating tints
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (s * 0.09 * k), (float) (s * 0.015 * k),
                    WHITE, i % 2 == 0 ? ROSE : GLINT_CYAN, 0.75f * k * fade, 0f);
        }
    }

    /** Six translucent panes close in around the caster, lock, then shrink away. */
    private void renderPanes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < paneClose) return;
        Vec3 chest = casterFeet().add(0, casterH * 0.55, 0);
        if (t >= paneLock) {
            // a fading disc in front of the caster once the panes lock
            float seal = 0.8f * (float) Math.pow(0.80, t - paneLock) * fade;
            if (seal > 0.02f) {
                FxGeometry.disc(buffer, cam, chest.add(dir.scale(casterH * 0.06)),
                        dir, (float) (casterH * 0.30), 14, ROSE, WHITE, seal, seal * 0.7f);
            }
        }
        // Eases from 0 to 1 between paneClose and paneLock; Math.max guards the division.
        float close = ease(clamp01((t - paneClose) / (float) Math.max(1, paneLock - paneClose)));
        // Stays 0 before the lock and reaches 1 six ticks after it.
        float sink = clamp01((t - paneLock) / 6f);
        float alpha = (1f - sink) * fade;
        if (alpha <= 0.02f) return;
        // The radius shrinks from 0.95 casterH when open to 0.40 casterH when shut, then to zero
        // as the panes sink.
        double r = casterH * (0.95 - 0.55 * close) * (1f - sink);
        double half = casterH * 0.22 * (1f - sink);
        for (int i = 0; i < PANES; i++) {
            // The ring turns slowly, 0.03 rad per tick.
            double a = Math.PI * 2 / PANES * i + t * 0.03;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 tangent = new Vec3(-Math.sin(a), 0, Math.cos(a));
            Vec3 mid = chest.add(out.scale(r));
            // Each pane is a trapezoid with a top 2·half wide, a bottom 1.2·half wide and a height
            // of 2.4·half.
            Vec3 c0 = mid.add(tangent.scale(half)).add(0, half * 1.2, 0);
            Vec3 c1 = mid.subtract(tangent.scale(half)).add(0, half * 1.2, 0);
            Vec3 c2 = mid.subtract(tangent.scale(half * 0.6)).subtract(0, half * 1.2, 0);
            Vec3 c3 = mid.add(tangent.scale(half * 0.6)).subtract(0, half * 1.2, 0);
            // top brighter, bottom fainter
            FxGeometry.quadShaded(buffer, cam,
                    c0.x, c0.y, c0.z, WHITE, 0.30f * alpha,
                    c1.x, c1.y, c1.z, ROSE, 0.30f * alpha,
                    c2.x, c2.y, c2.z, ROSE_DEEP, 0.18f * alpha,
                    c3.x, c3.y, c3.z, FACET, 0.18f * alpha);
            float rim = (float) (half * 0.12);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c0, c1, rim, WHITE, 0.85f * alpha);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c1, c2, rim, WHITE, 0.7f * alpha);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c2, c3, rim, ROSE, 0.6f * alpha);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c3, c0, rim, WHITE, 0.7f * alpha);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // No socket shadows are drawn while the effect is dying.
        if (dying) return;
        for (Gem g : gems) {
            float open = socketOpen(g, t);
            if (open <= 0.03f) continue;
            // dark pool under each socket, a little wider than the gem itself
            FxGeometry.disc(fog, cam, new Vec3(g.socket.x, groundY + 0.03, g.socket.z), UP,
                    g.size * 1.3f * open, 8, CRACK, RUBBLE, 0.92f * fade, 0.35f * fade);
            // three dark fractures radiate from the socket
            for (int i = 0; i < 3; i++) {
                double a = Math.PI * 2 / 3 * i + g.phase;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 side = new Vec3(-out.z, 0, out.x).scale(g.size * 0.22 * open);
                Vec3 root = new Vec3(g.socket.x, groundY + 0.035, g.socket.z);
                // Each crack is a triangle 2.6 size long and 0.44 size wide at the root, rotated
                // by the gem's phase.
                Vec3 tip = root.add(out.scale(g.size * 2.6 * open));
                FxGeometry.quadFace(fog, cam,
                        root.x + side.x, root.y, root.z + side.z,
                        root.x - side.x, root.y, root.z - side.z,
                        tip.x, tip.y, tip.z,
                        tip.x, tip.y, tip.z,
                        CRACK, 0.88f * fade);
            }
        }
    }

    /** A diamond's corner ring in the plane around `axis`. */
    private static Vec3[] girdle(Vec3 center, Vec3 axis, float radius) {
        Vec3 a = axis.lengthSqr() < 1e-9 ? UP : axis.normalize();
        // The reference is chosen so it never lines up with the axis, which keeps the cross
        // product non-zero.
        Vec3 ref = Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        // u and v are perpendicular unit vectors, so the corners sit 120° apart at exactly radius.
        Vec3 v = a.cross(u).normalize();
        Vec3[] corner = new Vec3[3];
        for (int i = 0; i < 3; i++) {
            double ang = Math.PI * 2 / 3 * i;
            corner[i] = center.add(u.scale(Math.cos(ang) * radius)).add(v.scale(Math.sin(ang) * radius));
        }
        return corner;
    }
}
