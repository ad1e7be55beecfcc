package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.client.SelfView;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * An ability effect: a shared particle bed of motes, emitted here, plus the
 * archetype's shape geometry, drawn by {@link FxAbilities} or
 * {@link FxSignatures}.
 */
public final class Fx {

    public enum Archetype {
        /**
         * Durations are in ticks; render converts wall-clock milliseconds at 50 ms per tick, so
         * DASH at 12 lasts about 600 ms.
         */
        STRIKE(9), NOVA(16), WARD(26), DASH(12), VORTEX(36);
        final int duration;
        Archetype(int duration) { this.duration = duration; }
    }

    final Archetype archetype;
    final FxStyle style;
    final int entityId;
    final float scale;
    final long seed;
    /** The ability key {@link FxAbilities} handlers are looked up by. */
    final String abilityKey;
    /** The ability's verb: the last segment of the key. */
    final String verb;
    /** The entity id this effect lands on, or -1 if none was named. */
    int targetId = -1;
    /** Several targets for this effect. */
    int[] targetIds = new int[0];
    /** Whether the bed of free motes is simulated and drawn at all. */
    boolean motes = true;
    /** The anchor's position, and the previous tick's for interpolation. */
    private Vec3 origin;
    private Vec3 prevOrigin;
    private float yaw;
    /** The anchor's rotation, refreshed each tick for the trailing archetypes. */
    private float liveYaw;
    private float livePitch;

    private int age;
    /** Wall clock instead of the burst age so glows fade in real time. */
    private final long bornMs = Util.getMillis();
    private final int count;

    private static final float ALLY_GLARE_FLOOR = 0.35f;
    private static final double ALLY_GLARE_NEAR = 2.0;
    private static final double ALLY_GLARE_FAR = 6.0;

    // [x, y, z] per mote — structure-of-arrays, index = mote
    private final double[] pos;
    private final double[] prev;
    private final double[] vel;
    private final float[] size;

    // Recent anchor positions for the dash trail, newest first.
    private final Deque<Vec3> trail = new ArrayDeque<>();

    Fx(Archetype archetype, FxStyle style, Entity anchor, float scale, long seed, String abilityKey) {
        this.archetype = archetype;
        this.style = style;
        this.entityId = anchor.getId();
        this.scale = scale;
        this.seed = seed;
        this.abilityKey = abilityKey == null ? "" : abilityKey;
        // With no dot, lastIndexOf gives -1 and the verb is the whole key; a null key becomes ""
        // and its verb is "".
        this.verb = this.abilityKey.substring(this.abilityKey.lastIndexOf('.') + 1);
        this.origin = anchor.position();
        this.prevOrigin = origin;
        this.yaw = (float) Math.toRadians(anchor.getYRot());
        // Seed the live rotation before the first tick does, so a handler
        // on an early frame doesn't read the untouched zero.
        this.liveYaw = yaw;
        this.livePitch = (float) Math.toRadians(anchor.getXRot());

        // Mote count per archetype.
        this.count = switch (archetype) {
            case STRIKE -> 14;
            case NOVA -> 26;
            case WARD -> 16;
            case DASH -> 10;
            case VORTEX -> 40;
        };
        // Three doubles per mote for x, y and z, so mote i sits at indices i*3 to i*3+2; VORTEX's
        // 40 motes need 120 slots.
        pos = new double[count * 3];
        prev = new double[count * 3];
        vel = new double[count * 3];
        size = new float[count];
        initParticles();
    }

    private void initParticles() {
        // Seeding from the effect's seed makes the same ability lay out the same motes on every
        // client that shares the seed.
        Random r = new Random(seed);
        // Motes start one scale-unit above the anchor's feet.
        Vec3 base = origin.add(0, 1.0 * scale, 0);

        for (int i = 0; i < count; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Horizontal speed runs from 0.10 to 0.32 blocks per tick before scale and any motif
            // multiplier.
            double speed = (0.10 + r.nextDouble() * 0.22) * scale;
            double px = base.x, py = base.y, pz = base.z;
            double vx = Math.cos(a) * speed;
            double vy = 0;
            double vz = Math.sin(a) * speed;

            switch (style.motif()) {
                case EMBERS -> vy = 0.06 + r.nextDouble() * 0.10; // drift up
                case FLOW -> vy = 0.02;
                case GUSTS -> vy = 0.03 + r.nextDouble() * 0.05;
                case VENOM, STONES -> vy = 0.22 + r.nextDouble() * 0.18; // fountain
                case IMPACT, SHOCK -> {
                    // Fired straight out once, then drag brakes them.
                    vx *= 2.6;
                    vz *= 2.6;
                }
                case SHARDS, GLINTS -> {
                    // Ring burst: scatter wide and fast.
                    vx *= 2.2;
                    vz *= 2.2;
                    // Subtracting 0.3 biases the vertical kick upward: the range is -0.045 to
                    // 0.105.
                    vy = (r.nextDouble() - 0.3) * 0.15;
                }
                case VOLTAGE -> {
                    vx *= 1.8;
                    vz *= 1.8;
                }
                case STARS -> {
                    // Slow drift, rising gently.
                    vx *= 0.25;
                    vz *= 0.25;
                    vy = 0.02 + r.nextDouble() * 0.06;
                }
                case HELIX -> {
                    // Start on a ring and rise while orbiting.
                    double rad = 0.7 * scale;
                    px += Math.cos(a) * rad;
                    pz += Math.sin(a) * rad;
                    vx = 0;
                    vz = 0;
                    vy = 0.08 + r.nextDouble() * 0.06;
                }
                case DUST -> {
                    // Dust starts just above the feet rather than at the raised base, so it hugs
                    // the ground.
                    py = origin.y + 0.15;
                    vy = 0.01;
                }
                case VOID -> {
                    // Start in a ring, bleed inward to the epicentre.
                    double rad = (2.2 + r.nextDouble() * 1.0) * scale;
                    px += Math.cos(a) * rad;
                    pz += Math.sin(a) * rad;
                    // Velocity points back toward the centre, so the ring collapses inward while
                    // drag slows it.
                    vx = -Math.cos(a) * 0.22 * scale;
                    vz = -Math.sin(a) * 0.22 * scale;
                }
                case SWARM -> {
                    vx *= 0.4;
                    vz *= 0.4;
                }
                case PETALS, RUNES -> {
                    // Settle onto an orbit ring instead of flying free.
                    double rad = (1.0 + r.nextDouble() * 0.6) * scale;
                    px += Math.cos(a) * rad;
                    pz += Math.sin(a) * rad;
                    vx = 0;
                    vz = 0;
                }
                case WISPS -> {
                    double rad = 0.7 * scale;
                    px += Math.cos(a) * rad;
                    pz += Math.sin(a) * rad;
                    vx = 0;
                    vz = 0;
                    vy = 0.08 + r.nextDouble() * 0.06;
                }
            }
            pos[i * 3] = px; pos[i * 3 + 1] = py; pos[i * 3 + 2] = pz;
            prev[i * 3] = px; prev[i * 3 + 1] = py; prev[i * 3 + 2] = pz;
            vel[i * 3] = vx; vel[i * 3 + 1] = vy; vel[i * 3 + 2] = vz;
            // Stones are drawn 1.8 times larger, so a mote of base size 0.12 becomes 0.216 before
            // scale.
            size[i] = (0.05f + r.nextFloat() * 0.07f) * scale
                        * (style.motif() == FxStyle.Motif.STONES ? 1.8f : 1f);
        }
    }

    boolean tick() {
        age++;
        // Returning false tells the caller the effect has ended; age is counted here, while
        // render's fade follows the wall clock.
        if (age > archetype.duration) return false;
        // Saving the old origin before it moves lets render interpolate the anchor between ticks.
        prevOrigin = origin;

        // The trailing archetypes follow the thing they came from.
        if (archetype == Archetype.WARD || archetype == Archetype.DASH
                || archetype == Archetype.VORTEX) {
            Entity e = Minecraft.getInstance().level == null
                ? null : Minecraft.getInstance().level.getEntity(entityId);
            // If the anchor has gone, the last known origin and rotation stay, so the effect
            // finishes in place.
            if (e != null) {
                origin = e.position();
                liveYaw = (float) Math.toRadians(e.getYRot());
                livePitch = (float) Math.toRadians(e.getXRot());
            }
        }

        if (archetype == Archetype.DASH) {
            trail.addFirst(origin.add(0, 0.9 * scale, 0));
            // The trail holds at most ten points, about half a second of dash path.
            if (trail.size() > 10) trail.removeLast();
        }

        double drag = switch (style.motif()) {
            case SHARDS, GLINTS -> 0.90;
            case IMPACT, SHOCK -> 0.72;          // spend the shove, then settle
            default -> 0.94;
        };
        // Gravity only where things fall: petals flutter, stones tumble.
        double gravity = switch (style.motif()) {
            case PETALS -> -0.012;
            case STONES, VENOM -> -0.045;
            default -> 0;
        };
        // The motes flag is read on each pass, so turning it off stops simulation as well as
        // drawing.
        for (int i = 0; motes && i < count; i++) {
            int px = i * 3, py = px + 1, pz = px + 2;
            // The previous position is copied before steering, because orbit moves pos directly
            // and render interpolates prev to pos.
            prev[px] = pos[px]; prev[py] = pos[py]; prev[pz] = pos[pz];

            // The motif's steering runs before integration.
            switch (style.motif()) {
                case PETALS, RUNES -> orbit(i, style.motif() == FxStyle.Motif.RUNES ? 0.16 : 0.09);
                case WISPS, HELIX -> orbit(i, style.motif() == FxStyle.Motif.HELIX ? 0.22 : 0.13);
                case FLOW -> vel[px] += Math.sin((age + i) * 0.7) * 0.015;
                case GUSTS -> orbit(i, 0.2);
                case SWARM -> {
                    // Every mote jitters on its own wander.
                    Random jig = new Random(seed + age * 971L + i);
                    vel[px] += (jig.nextDouble() - 0.5) * 0.08;
                    vel[pz] += (jig.nextDouble() - 0.5) * 0.08;
                }
                default -> { }
            }

            vel[py] += gravity;
            vel[px] *= drag;
            // Falling motes keep 98% of their vertical speed rather than the motif drag, so
            // gravity is not braked as hard.
            vel[py] *= (gravity == 0 ? drag : 0.98);
            vel[pz] *= drag;
            pos[px] += vel[px]; pos[py] += vel[py]; pos[pz] += vel[pz];
        }
        return true;
    }

    /** Rotates mote i about the origin's vertical axis by the given angle. */
    private void orbit(int i, double rad) {
        int px = i * 3, pz = px + 2;
        // Orbiting is about the current origin, so for trailing archetypes the ring follows the
        // moving anchor.
        double dx = pos[px] - origin.x, dz = pos[pz] - origin.z;
        double cos = Math.cos(rad), sin = Math.sin(rad);
        pos[px] = origin.x + dx * cos - dz * sin;
        pos[pz] = origin.z + dx * sin + dz * cos;
    }

    /**
     * Dims effects from allied sources (players and owned mons) near the
     * camera while the self-view hides the local body; effects from other
     * sources always render at full strength.
     */
    private float allyGlare(Vec3 at, Vec3 cam) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return 1f;
        // The local player's own effects, and any effect while the body is shown, are never
        // dimmed.
        if (entityId == mc.player.getId() || !SelfView.bodyHidden(mc)) return 1f;
        Entity by = mc.level.getEntity(entityId);
        // Only players and owned mons count as allies.
        boolean trusted = by instanceof Player
                || (by instanceof AbstractClientEntity p && p.getOwnerUUID() != null);
        if (!trusted) return 1f;
        double d = at.add(0, scale, 0).distanceTo(cam);
        // Opacity rises linearly from 0.35 at 2 blocks to 1 at 6 blocks; at 4 blocks it is 0.35 +
        // 0.65 × 0.5 = 0.675.
        return ALLY_GLARE_FLOOR
                + (1f - ALLY_GLARE_FLOOR)
                    * (float) Mth.clamp((d - ALLY_GLARE_NEAR)
                            / (ALLY_GLARE_FAR - ALLY_GLARE_NEAR), 0, 1);
    }

    void render(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float pt) {
        // Age in continuous ticks from the wall clock, so the animation
        // doesn't step at tick boundaries.
        float age = Math.min(archetype.duration, (Util.getMillis() - bornMs) / 50f);
        float p = Math.min(1f, age / archetype.duration);
        // Quadratic fade-out, scaled by the ally glare.
        Vec3 at = prevOrigin.lerp(origin, pt);
        float fade = (1f - p * p) * allyGlare(at, cam);

        var mode = switch (archetype) {
            case STRIKE -> FxSignatures.Mode.FORWARD;
            case NOVA -> FxSignatures.Mode.BURST;
            case WARD -> FxSignatures.Mode.AURA;
            case DASH -> FxSignatures.Mode.TRAIL;
            case VORTEX -> FxSignatures.Mode.STORM;
        };

        // The dash trail, fading and thinning toward its oldest points.
        if (archetype == Archetype.DASH) {
            Vec3 last = null;
            int n = 0;
            for (Vec3 pt_ : trail) {
                if (last != null) {
                    // k falls from 1 at the newest segment toward 1/size at the oldest; widths
                    // shrink by 0.035 and 0.015 per step.
                    float k = 1f - (float) n / trail.size();
                    FxGeometry.segment(buffer, cam, camLeft, camUp, pt_, last,
                        (0.45f - n * 0.035f) * scale, style.glow(), 0.24f * k * fade);
                    FxGeometry.segment(buffer, cam, camLeft, camUp, pt_, last,
                        (0.20f - n * 0.015f) * scale, style.core(), 0.6f * k * fade);
                }
                last = pt_;
                n++;
            }
        }

        // Expose the anchor's facing and the named targets to the handlers.
        FxAbilities.ANCHOR_YAW_LIVE = liveYaw;
        FxAbilities.ANCHOR_PITCH_LIVE = livePitch;
        FxAbilities.ANCHOR_ID_LIVE = entityId;
        FxAbilities.TARGET_ID_LIVE = targetId;
        FxAbilities.TARGET_IDS_LIVE = targetIds;

        // Registered ability handlers first; otherwise the style's signature.
        if (!FxAbilities.render(abilityKey, verb, style, mode,
                     buffer, cam, camLeft, camUp, at, yaw, scale, p, fade, age)) {
            FxSignatures.render(style, mode,
                     buffer, cam, camLeft, camUp, at, yaw, scale, p, fade, age, abilityKey);
        }

        if (!motes) return;

        boolean streaky = style.motif() == FxStyle.Motif.GLINTS
            || style.motif() == FxStyle.Motif.SHARDS;
        for (int i = 0; i < count; i++) {
            int px = i * 3, py = px + 1, pz = px + 2;
            double x = prev[px] + (pos[px] - prev[px]) * pt;
            double y = prev[py] + (pos[py] - prev[py]) * pt;
            double z = prev[pz] + (pos[pz] - prev[pz]) * pt;

            // Stars and embers twinkle.
            float tw = (style.motif() == FxStyle.Motif.STARS
                || style.motif() == FxStyle.Motif.EMBERS)
                ? 0.65f + 0.35f * (float) Math.sin(age * 1.9 + i * 2.1)
                : 1f;
            // Every third mote uses the accent colour, so about a third of motes stand out.
            int color = (i % 3 == 0) ? style.accent() : style.core();

            if (streaky) {
                Vec3 head = new Vec3(x, y, z);
                // The tail extends along the velocity, so streaks shorten as drag slows the mote.
                Vec3 tail = head.add(vel[px] * 3.5, vel[py] * 3.5, vel[pz] * 3.5);
                FxGeometry.segment(buffer, cam, camLeft, camUp, head, tail,
                    size[i] * 0.8f, color, 0.9f * fade);
            } else {
                FxGeometry.spark(buffer, cam, camLeft, camUp, x, y, z,
                    size[i] * tw, color, style.glow(), 0.9f * fade);
            }
        }
    }

    private static float easeOut(float t) {
        // Cubic ease-out.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }
}
