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
 * G-Max Befuddle. Wings beat open behind the caster, then three braided strands of scales (poison,
 * paralysis, sleep) coil towards the target and burst over it. Part of the scales drift in three
 * standing haze rings around the target before falling; the rest fall at once and settle on the
 * ground, where they glitter.
 */
final class GmaxBefuddleFx extends AbstractMoveFx {

    // Poison violet, paralysis yellow, sleep blue, glitter white.
    private static final int POISON = 0xFFB44DFF;
    private static final int PARALYSIS = 0xFFFFE04D;
    private static final int SLEEP = 0xFF5CA8FF;
    private static final int GLITTER = 0xFFFFFFFF;
    // Wing membrane and vein colours.
    private static final int WING_FILM = 0xFFEFE2FF;
    private static final int WING_VEIN = 0xFF9C7FD4;
    private static final int[] STRAND_COLOR = {POISON, PARALYSIS, SLEEP};

    private static final int BEAT_TICK = 5;          // the wing beat
    private static final int WINGS_END = 16;         // the wings are gone after this
    private static final int PLUME_START = 10;       // scales start spawning
    private static final int PLUME_END = 34;

    private static final int SPAWN_PER_TICK = 7;
    private static final int BURST_TICK = 34;        // the cloud bursts over the target
    private static final int SECOND_JOLT = BURST_TICK + 6;
    private static final int HAZE_END = 52;          // the haze scales start to fall, the rings fade
    private static final int HAZE_BLEND = 6;         // ticks to settle the scales into the ring
    private static final int HAZE_RELEASE_SPREAD = 6; // haze scales drop within this many ticks after HAZE_END
    private static final int RING_FADE = 8;
    private static final int MOVE_END = 86;

    private static final int MAX_SCALES = 180;
    private static final int STRANDS = 3;
    private static final int RINGS = 3;
    private static final int RING_SIDES = 24;

    // How many turns each strand makes between the caster and the focus.
    private static final double BRAID_TURNS = 2.6;
    /**
     * These are the three strands spaced a third of a turn apart (about 2π/3 each).
     */
    private static final double[] STRAND_PHASE = { 0.0, 2.094, 4.189 };

    private static final int GLINTS_PER_FRAME = 14;
    private static final int WING_LOBES = 2;
    private static final int LOBE_POINTS = 12;
    private static final int VEINS_PER_LOBE = 3;

    /** One scale. Until the burst it rides a coil towards the target; its heading tumbles
     *  separately from its position. */
    private static final class Scale {
        int strand;            // which coil it rides
        int ring;
        int born;              // tick it joins its strand
        double speed;          // progress along the strand per tick
        double phase;          // where on the coil it sits
        double offset;         // small fixed radial offset from the coil
        double tumble;         // base heading around the aim
        float length;
        float width;
        boolean haze;
        double hazeAngle;      // its place in the haze ring
        int releaseAt;         // tick it starts falling to the ground
        Vec3 freeFrom;         // where it left the coil
        Vec3 rest;             // where it eventually settles
        int fallTicks;
        double restYaw;
    }

    private final List<Scale> scales = new ArrayList<>();
    private final double fieldY;          // ground level under the target
    private final double bodyW;
    private final double bodyH;
    private final double braidRadius;

    private float burstGlow;
    private float joltGlow;
    private boolean opened;

    GmaxBefuddleFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.fieldY = targetBox.minY;
        this.bodyW = Math.max(1.0, targetBox.getSize());
        this.bodyH = Math.max(2.0, targetBox.getYsize());
        this.braidRadius = Math.max(2.2, bodyW * 1.25);
    }

    /** The caster's height above the ground under the target. */
    private double userHeight() {
        return Math.max(2.0, source.y - fieldY + 0.6);
    }

    // ---- geometry -------------------------------------------------------------

    /** Where a scale sits along its strand, as a 0..1 fraction of the way to the focus. */
    private double run(Scale s, float t) {
        return Math.max(0.0, Math.min(1.0, (t - s.born) * s.speed));
    }

    /** The spiral coil carrying the scales from the caster to the focus, as a world point. */
    private Vec3 braidAt(Scale s, float t) {
        double u = run(s, t);
        Vec3 base = source.lerp(targetCenter, u);
        // The angle grows with both progress and time. With BRAID_TURNS at 2.6, a scale makes 2.6
        // full turns from the caster to the focus, and the whole coil turns slowly as it goes.
        double a = STRAND_PHASE[s.strand] + u * BRAID_TURNS * Math.PI * 2.0
                + t * 0.06 + s.phase * 0.12;
        // The coil widens in the middle of the path and narrows at both ends.
        double swell = 0.35 + 0.75 * Math.sin(u * Math.PI);
        // A second, faster ripple, per strand, so the three never lie in one plane.
        double weave = 0.7 + 0.45 * Math.sin(u * Math.PI * 4.0 + STRAND_PHASE[s.strand]);
        return base.add(aroundAim(a).scale(braidRadius * swell * weave + s.offset));
    }

    /** A direction in the plane of a haze ring: each ring is tilted towards the aim by its own
     *  amount so the rings do not stack into one. */
    private Vec3 hazeBasis(int ring, double angle) {
        double tilt = ring * 0.65;
        Vec3 e1 = aroundAim(0.0);
        // The second axis is tipped towards the aim by the ring's tilt: 0, 0.65 and 1.3 radians
        // for rings 0, 1 and 2.
        Vec3 e2 = aroundAim(Math.PI / 2.0).scale(Math.cos(tilt)).add(dir.scale(Math.sin(tilt)));
        return e1.scale(Math.cos(angle)).add(e2.scale(Math.sin(angle)));
    }

    /** The rings counter-rotate, each at its own pace. */
    private static double ringSpin(int ring) {
        // Ring 0 turns at +0.075, ring 1 at -0.093 and ring 2 at +0.111 radians per tick.
        return ((ring % 2 == 0) ? 1.0 : -1.0) * (0.075 + ring * 0.018);
    }

    /** One point on one of the three standing rings: each has a different radius and sits at a
     *  different height, kept above the ground. */
    private Vec3 ringPoint(int ring, double angle) {
        double radius = bodyW * (0.55 + ring * 0.16);
        // The middle ring sits at the target centre. The rings above and below it are raised or
        // lowered by 0.3 of the body height.
        double lift = (ring - 1) * bodyH * 0.3;
        Vec3 p = targetCenter.add(hazeBasis(ring, angle).scale(radius)).add(0.0, lift, 0.0);
        return new Vec3(p.x, Math.max(fieldY + 0.3, p.y), p.z);
    }

    /** Where a haze scale sits, drifting round its ring. */
    private Vec3 hazeAt(Scale s, float t) {
        // The spin is measured from the burst, so a scale's angle at the burst is exactly its
        // hazeAngle. renderHazeRings spins by the absolute t instead, so scales need not line up
        // with any drawn vertex.
        return ringPoint(s.ring, s.hazeAngle + (t - BURST_TICK) * ringSpin(s.ring));
    }

    /** Where the scale starts its fall: the ring point for the haze scales, the point where it left
     *  the coil for the others. */
    private Vec3 fallStart(Scale s) {
        return s.haze ? hazeAt(s, s.releaseAt) : s.freeFrom;
    }

    private Vec3 scaleAt(Scale s, float t) {
        // Before the burst, freeFrom is still null, so every scale is placed on its coil. Scales
        // born too late to be caught by the burst would keep this null and stay on the coil.
        if (s.freeFrom == null || t < BURST_TICK) return braidAt(s, t);
        // Haze scales blend from where they left the coil into their ring.
        if (s.haze && t < s.releaseAt) {
            float k = Math.min(1.0f, (t - BURST_TICK) / (float) HAZE_BLEND);
            float e = k * k * (3 - 2 * k);   // settle without a snap
            // This uses a smoothstep blend. With k = 0.5, e = 0.5 and the scale sits halfway
            // between where it left the coil and its moving ring point. By HAZE_BLEND ticks after
            // the burst it is fully on the ring.
            return s.freeFrom.scale(1.0f - e).add(hazeAt(s, t).scale(e));
        }
        // A haze scale that has passed its blend but not yet been released keeps riding its ring.
        // A non-haze scale without a rest point stays where it left the coil.
        if (s.rest == null) return s.haze ? hazeAt(s, t) : s.freeFrom;
        // Falling: drift down onto the ground, swaying sideways as it goes.
        float k = Math.min(1.0f, (t - s.releaseAt) / (float) s.fallTicks);
        Vec3 from = fallStart(s);
        // The sway dies out as k reaches 1, so the scale lands exactly on its rest point.
        double sway = Math.sin(k * 11.0 + s.phase) * (1.0 - k) * 0.7;
        Vec3 side = aroundAim(s.phase).scale(sway);
        // The height follows k squared, so the fall starts slow and speeds up, while the
        // horizontal motion is linear. The max keeps the sway and rounding from ever dipping below
        // the resting height.
        double y = from.y + (s.rest.y - from.y) * (k * k);
        Vec3 flat = from.lerp(s.rest, k);
        return new Vec3(flat.x + side.x, Math.max(s.rest.y, y), flat.z + side.z);
    }

    /** The axis a scale lies along: nearly flat at a random yaw once resting, otherwise tumbling. */
    private Vec3 scaleAxis(Scale s, float t) {
        if (s.rest != null && t >= s.releaseAt + s.fallTicks) {
            return new Vec3(Math.cos(s.restYaw), 0.05, Math.sin(s.restYaw)).normalize();
        }
        Vec3 axis = aroundAim(s.tumble + t * 0.3).add(dir.scale(0.3));
        return axis.normalize();
    }

    // ---- the move ---------------------------------------------------------------

    @Override
    protected void onTick() {
        // These are per-tick decays. The burst glow drops below the 0.03 draw cutoff after about
        // 23 ticks.
        burstGlow *= 0.86f;
        joltGlow *= 0.84f;

        // Birth: the wings beat themselves open.
        if (age == 1) {
            channelSelf(BURST_TICK);
            sound(source, SoundEvents.ELYTRA_FLYING, 0.8f, 1.4f);
            sound(source, SoundEvents.BEE_POLLINATE, 0.9f, 1.2f);
            sound(source, SoundEvents.ALLAY_ITEM_GIVEN, 0.7f, 1.4f);
        }
        if (age < BEAT_TICK) gatherSelf(0.6f);
        if (age == BEAT_TICK) {
            thrustSelf(0f);
            sound(source, SoundEvents.ENDER_DRAGON_FLAP, 0.9f, 1.5f);
            sound(source, SoundEvents.PHANTOM_FLAP, 0.9f, 1.4f);
            sound(source, SoundEvents.BREEZE_SHOOT, 0.6f, 1.7f);
            traumaNear(0.14f, 26);
            // The beat flings out a ring of motes around the caster.
            for (int i = 0; i < 20; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
                mote(source.add(out.scale(1.2 + rnd.nextDouble() * 1.5)),
                        out.scale(0.10).add(dir.scale(0.12)), 12 + rnd.nextInt(8),
                        0.06f, STRAND_COLOR[rnd.nextInt(3)], GLITTER, 0.004f, 0.96f);
            }
        }

        // The cloud is dealt out along the three coils.
        if (age >= PLUME_START && age < BURST_TICK) {
            int add = 0;
            // At 7 per tick from tick 10 to tick 33, up to 168 scales are made, so MAX_SCALES
            // (180) is not reached by spawning alone.
            while (add < SPAWN_PER_TICK && scales.size() < MAX_SCALES) {
                scales.add(newScale(scales.size()));
                add++;
            }
            if (age % 3 == 0) {
                // Spore sounds at the middle of the coil.
                Vec3 mid = source.lerp(targetCenter, 0.5);
                sound(mid, SoundEvents.SPORE_BLOSSOM_BREAK, 0.45f, 1.1f + rnd.nextFloat() * 0.5f);
            }
            if (age % 5 == 0) {
                sound(source, SoundEvents.BEE_POLLINATE, 0.4f, 1.3f + rnd.nextFloat() * 0.4f);
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f,
                        1.6f + rnd.nextFloat() * 0.4f);
            }
        }

        // The burst: the cloud opens over the target in three colours.
        if (age == BURST_TICK && !opened) {
            opened = true;
            burstGlow = 1.0f;
            for (Scale s : scales) {
                // Every scale records where it left its coil, wherever it has got to. Non-haze
                // scales then get their landing spot straight away.
                s.freeFrom = braidAt(s, age);
                if (!s.haze) release(s, age);
            }
            strikeTarget(0.8f);
            traumaNear(0.30f, 30);
            sound(targetCenter, SoundEvents.SPLASH_POTION_BREAK, 1f, 1.2f);
            sound(targetCenter, SoundEvents.BREWING_STAND_BREW, 0.9f, 0.8f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 1.8f);
            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4)).normalize();
                mote(targetCenter.add(out.scale(bodyW * 0.5)),
                        out.scale(0.16 + rnd.nextDouble() * 0.22), 16 + rnd.nextInt(10),
                        0.06f, STRAND_COLOR[i % 3], GLITTER, 0.006f, 0.96f);
            }
        }

        // A little pressure while the haze holds.
        if (opened && age > BURST_TICK && age < HAZE_END) {
            pressTarget(0.35f);
            if (age % 6 == 0) {
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.35f,
                        1.5f + rnd.nextFloat() * 0.4f);
            }
        }

        // The second jolt, with a sphere band and a ring swelling over the target.
        if (age == SECOND_JOLT) {
            joltGlow = 1.0f;
            strikeTarget(1.2f, React.WOOZY);
            traumaNear(0.50f, 34);
            sound(targetCenter, SoundEvents.SPLASH_POTION_THROW, 1f, 0.9f);
            sound(targetCenter, SoundEvents.AMETHYST_CLUSTER_BREAK, 1f, 0.8f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.3f);
            for (int i = 0; i < 26; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
                mote(targetCenter.add(out.scale(bodyW * 0.4)),
                        out.scale(0.22 + rnd.nextDouble() * 0.30).add(0, 0.05, 0),
                        14 + rnd.nextInt(10), 0.07f, STRAND_COLOR[i % 3], GLITTER, 0.010f, 0.95f);
            }
        }

        // Haze scales drop out of the rings at their release tick.
        for (Scale s : scales) {
            // Haze scales are dropped from the tick stored in newScale. release rewrites releaseAt
            // with the same value, and fallStart reads the ring position at that tick.
            if (s.haze && s.releaseAt == age) release(s, age);
        }
        if (age > HAZE_END && age < MOVE_END && age % 9 == 0) {
            sound(ground().add(jitter(bodyW * 2.0)), SoundEvents.SPORE_BLOSSOM_BREAK, 0.3f,
                    1.4f + rnd.nextFloat() * 0.5f);
        }
    }

    /** Every scale is dealt to one of the coils; three of every nine drift in the haze rings after
     *  the burst, the rest fall at once. */
    private Scale newScale(int index) {
        Scale s = new Scale();
        s.strand = index % STRANDS;
        s.ring = index % RINGS;
        s.born = age;
        // At 0.055 to 0.085 of the path per tick, a scale takes about 12 to 18 ticks to reach the
        // focus. Scales born late in the plume may still be mid-coil when the burst frees them.
        s.speed = 0.055 + rnd.nextDouble() * 0.030;   // travel time varies, so they never arrive as one
        s.phase = rnd.nextDouble() * Math.PI * 2.0;
        s.offset = (rnd.nextDouble() - 0.5) * braidRadius * 0.12;
        s.tumble = rnd.nextDouble() * Math.PI * 2.0;
        s.length = (float) (bodyW * (0.10 + rnd.nextDouble() * 0.07));
        s.width = s.length * (0.28f + rnd.nextFloat() * 0.16f);
        // Indices 0, 1 and 2 of every nine become haze. Because 9 is a multiple of both STRANDS
        // and RINGS, each colour and each ring gets haze scales.
        s.haze = (index % 9) < 3;
        s.hazeAngle = rnd.nextDouble() * Math.PI * 2.0;
        // Non-haze scales are released at the burst itself. Haze scales leave within
        // HAZE_RELEASE_SPREAD ticks after HAZE_END, at ticks 52 to 57.
        s.releaseAt = s.haze ? HAZE_END + rnd.nextInt(HAZE_RELEASE_SPREAD) : BURST_TICK;
        return s;
    }

    /** Send a scale down to the ground somewhere around where it starts falling. */
    private void release(Scale s, int at) {
        s.releaseAt = at;
        Vec3 from = fallStart(s);
        // This fallback covers the case where fallStart returns null, for a scale whose freeFrom
        // was never set.
        if (from == null) from = targetCenter;
        double drift = 1.5 + rnd.nextDouble() * 4.5;
        double a = rnd.nextDouble() * Math.PI * 2.0;
        // The landing spot is 1.5 to 6 blocks from the start of the fall in a random direction,
        // just above the ground under the target so the shard does not sink into it.
        s.rest = new Vec3(from.x + Math.cos(a) * drift, fieldY + 0.06, from.z + Math.sin(a) * drift);
        s.restYaw = rnd.nextDouble() * Math.PI * 2.0;
        s.fallTicks = 14 + rnd.nextInt(10);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderWings(buffer, cam, camLeft, camUp, t);
        renderHazeRings(buffer, cam, camLeft, camUp, t);
        renderScales(buffer, cam, t);
        renderGlints(buffer, cam, camLeft, camUp, t);
        renderJolts(buffer, cam, camLeft, camUp, t);
    }

    // ---- the wings ----------------------------------------------------------------

    /** Two scalloped wing lobes on each side behind the caster, fading out after the beat. */
    private void renderWings(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t > WINGS_END || dying) return;
        // The wings fade in over 2.5 ticks and hold until 3 ticks after the beat. They then fade
        // over the next 8 ticks, which reaches zero at tick 16, the same as WINGS_END.
        float alpha = Math.min(1.0f, t / 2.5f)
                * Math.max(0.0f, 1.0f - Math.max(0.0f, t - BEAT_TICK - 3) / 8.0f) * fade;
        if (alpha <= 0.02f) return;

        double h = userHeight();
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 back = dir.scale(-1);
        Vec3 side = dir.cross(up);
        // When the aim is straight up or down, the cross product with up collapses, so a fixed x
        // axis is used as the side instead.
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();

        // Spread of the wings over time.
        float fold = foldAt(t);

        Vec3[] loop = new Vec3[LOBE_POINTS + 1];
        for (int mirror = -1; mirror <= 1; mirror += 2) {
            Vec3 shoulder = new Vec3(source.x, fieldY + h * 0.70, source.z)
                    .add(side.scale(mirror * h * 0.16)).add(back.scale(h * 0.20));

            // An upper and a lower lobe, each a closed scalloped loop.
            for (int lobe = 0; lobe < WING_LOBES; lobe++) {
                double lobeW = h * (lobe == 0 ? 0.52 : 0.38) * fold;
                double lobeH = h * (lobe == 0 ? 0.46 : 0.32);
                double outCenter = h * (lobe == 0 ? 0.55 : 0.40) * fold;
                double upCenter = h * (lobe == 0 ? 0.30 : -0.16);
                for (int i = 0; i <= LOBE_POINTS; i++) {
                    // This steps 12 points by π/6, so point 12 returns to angle 2π and the loop
                    // closes on itself.
                    double th = i * (Math.PI / 6.0);
                    double rx = lobeW * (1.0 + 0.16 * Math.sin(th * 3.0));   // the scalloped edge
                    loop[i] = shoulder.add(side.scale(mirror * (outCenter + Math.cos(th) * rx)))
                            .add(0, upCenter + Math.sin(th) * lobeH, 0)
                            .add(back.scale(h * 0.10 * (1.0 - fold)));
                }
                float rib = (float) (h * 0.05);
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, loop, rib, rib,
                        WING_FILM, GLITTER, 0.75f * alpha, 0.75f * alpha);
                // Veins from a hub near the shoulder out to the lobe edge.
                Vec3 hub = shoulder.add(side.scale(mirror * outCenter * 0.25)).add(0, upCenter * 0.4, 0);
                for (int v = 0; v < VEINS_PER_LOBE; v++) {
                    // The veins end at loop points 1, 4 and 7, all on the upper half of the lobe.
                    int at = 1 + v * 3;
                    FxGeometry.segment(buffer, cam, camLeft, camUp, hub, loop[at],
                            (float) (h * 0.022), WING_VEIN, 0.55f * alpha);
                }
            }
        }
    }

    /** How far the wings are spread: opening up to the beat, then dipping once and reopening. */
    private float foldAt(float t) {
        // At t = 0 the wing is 0.35 spread open, and it is fully open at the beat, tick 5. After
        // that it dips to 0.38 at tick 7.5 and is back to 1 by tick 10.
        if (t < BEAT_TICK) return Math.min(1.0f, 0.35f + t / 5.0f * 0.65f);
        float k = Math.min(1.0f, (t - BEAT_TICK) / 5.0f);
        return 1.0f - 0.62f * (float) Math.sin(k * Math.PI);
    }

    // ---- the drift rings --------------------------------------------------------

    /** The three standing rings the haze scales ride after the burst. */
    private void renderHazeRings(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                                 float t) {
        float alpha = hazeRingAlpha(t);
        if (alpha <= 0.02f) return;
        double step = Math.PI * 2.0 / RING_SIDES;
        for (int r = 0; r < RINGS; r++) {
            double spin = t * ringSpin(r);
            Vec3 prev = ringPoint(r, spin);
            for (int i = 1; i <= RING_SIDES; i++) {
                Vec3 next = ringPoint(r, spin + step * i);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, 0.1f,
                        STRAND_COLOR[r], 0.5f * alpha);
                prev = next;
            }
        }
    }

    private float hazeRingAlpha(float t) {
        if (t < BURST_TICK) return 0f;
        float in = Math.min(1.0f, (t - BURST_TICK) / (float) HAZE_BLEND);
        // The rings fade over 14 ticks after HAZE_END, not over RING_FADE.
        float out = t > HAZE_END ? Math.max(0f, 1.0f - (t - HAZE_END) / 14.0f) : 1.0f;
        return in * out * fade;
    }

    // ---- the scales -----------------------------------------------------------

    private void renderScales(VertexConsumer buffer, Vec3 cam, float t) {
        for (Scale s : scales) {
            if (t < s.born) continue;
            float alpha = 0.9f * fade;
            if (resting(s, t)) alpha *= 0.8f;     // spent, but still faintly legible
            Vec3 at = scaleAt(s, t);
            Vec3 along = scaleAxis(s, t);
            // Each scale is a shard along its axis.
            FxGeometry.shard(buffer, cam, at.subtract(along.scale(s.length * 0.4)),
                    at.add(along.scale(s.length * 0.6)), s.width, STRAND_COLOR[s.strand], GLITTER, alpha);
        }
    }

    /** True once the scale has come to rest on the ground. */
    private boolean resting(Scale s, float t) {
        return s.rest != null && t >= s.releaseAt + s.fallTicks;
    }

    // ---- scattering glints ----------------------------------------------------

    /** Twinkling stars over scales that have come to rest on the ground. */
    private void renderGlints(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (scales.isEmpty() || t < BURST_TICK || dying) return;
        int n = scales.size();
        for (int i = 0; i < GLINTS_PER_FRAME; i++) {
            // Sample the cloud on a fixed stride, then scan forward to the next resting scale.
            int idx = (int) ((t * 0.7f + i * 53) % n);
            int steps = 0;
            // This scans forward at most once around the list. If no scale is resting yet, the
            // loop stops after n steps and the whole frame's glints are skipped, not just this
            // one.
            while (!resting(scales.get(idx), t) && steps < n) {
                idx = (idx + 1) % n;
                steps++;
            }
            if (steps >= n) return;
            Scale s = scales.get(idx);
            Vec3 at = scaleAt(s, t);
            float twinkle = 0.5f + 0.5f * (float) Math.sin(t * 0.5 + idx);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y + 0.08, at.z,
                    0.22f, 0.05f, 4, STRAND_COLOR[s.strand], GLITTER, 0.55f * twinkle * fade, t * 0.1f + idx);
        }
    }

    // ---- the jolts --------------------------------------------------------------

    /** The burst's rings, and the second jolt swelling over the target. */
    private void renderJolts(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (burstGlow > 0.03f) {
            // spread grows from 0 to nearly 1 as the glow decays, so the rings expand while they
            // fade.
            float spread = 1.0f - burstGlow;
            // Three expanding rings, one per strand colour.
            for (int i = 0; i < STRANDS; i++) {
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp,
                        targetCenter, (float) (bodyW * (0.8 + i * 0.3 + spread * 4.0)), 0.20f,
                        STRAND_COLOR[i], 0.55f * burstGlow * fade, 28);
            }
            FxGeometry.ring(buffer, cam, ground().x, fieldY + 0.06, ground().z,
                    (float) (bodyW * (1.0 + spread * 5.0)), 0.50f, POISON, 0.4f * burstGlow * fade, 32);
        }
        if (joltGlow > 0.03f) {
            float spread = 1.0f - joltGlow;
            FxGeometry.sphereBand(buffer, cam, targetCenter, dir, (float) (bodyW * (0.6 + spread * 2.2)),
                    (float) -Math.PI / 2f, (float) Math.PI / 2f, 3, 14, SLEEP, PARALYSIS,
                    0.30f * joltGlow * fade, 0.4f * joltGlow * fade);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp,
                    targetCenter, (float) (bodyW * (1.0 + spread * 5.5)), 0.28f, GLITTER,
                    0.65f * joltGlow * fade, 32);
        }
    }
}
