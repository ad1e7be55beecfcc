package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Registry of aura-mounted proc effects, keyed by fx key.
 *
 * <p>The built-in procs are added on first use; other code adds more by
 * listening for {@link Register} on the NeoForge event bus. A renderer that
 * throws is removed so one bad effect can't break rendering.
 */
public final class AuraProcFx {
    /** Draws one proc effect frame; {@code age} is the effect's exact age. */
    @FunctionalInterface
    public interface Renderer {
        /**
         * progress drives the timed phases and is compared against 0..1 thresholds; age is the
         * continuous clock that drives rotation and bolt reseeding.
         */
        void render(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up,
                    Vec3 at, float yaw, float scale, float progress, float alpha, float age);
    }

    /** Posted once, when the registry is first used; call {@link Register#add}. */
    public static final class Register extends Event {
        /**
         * Package-private constructor: only this class posts the event, so outside code can only
         * receive it.
         */
        Register() {
        }

        public void add(String fxKey, Fx.Archetype archetype, Renderer renderer) {
            AuraProcFx.add(fxKey, archetype, renderer);
        }
    }

    private record Entry(Fx.Archetype archetype, Renderer renderer) {
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    /** The registry-key format: type + ".aura_" + name. */
    private static final Pattern KEY = Pattern.compile("[a-z]+\\.aura_[a-z]+");
    /** Cull range for target-following fx. */
    private static final double TARGET_RANGE = 24.0;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Key → effect. ConcurrentHashMap: render threads can't see a torn map. */
    private static final Map<String, Entry> PROCS = new ConcurrentHashMap<>();
    /**
     * Volatile so the unlocked first check in ensureRegistered sees a write made under the lock on
     * another thread.
     */
    private static volatile boolean registered;

    private AuraProcFx() {
    }

    /** Archetype for a registered aura proc, or null. */
    static Fx.Archetype archetype(String fxKey) {
        ensureRegistered();
        // A null key is treated as unregistered because ConcurrentHashMap rejects null lookups
        // with an exception.
        Entry entry = fxKey == null ? null : PROCS.get(fxKey);
        return entry == null ? null : entry.archetype();
    }

    /** Draws a registered aura proc effect; isolated so one bad effect can't kill the session. */
    static boolean render(String key, FxStyle style, VertexConsumer buffer, Vec3 camera,
                          Vector3f left, Vector3f up, Vec3 at, float yaw, float scale,
                          float progress, float alpha, float age) {
        ensureRegistered();
        Entry entry = key == null ? null : PROCS.get(key);
        if (entry == null) {
            return false;
        }
        // A throwing renderer is dropped but true is still returned, since the key was registered;
        // later calls then return false.
        try {
            entry.renderer().render(style, buffer, camera, left, up, at, yaw, scale, progress, alpha, age);
        } catch (RuntimeException e) {
            // Two-argument remove only drops this exact entry, so a renderer put under the same
            // key meanwhile is not removed.
            PROCS.remove(key, entry);
            LOGGER.error("Aura proc effect {} failed and is disabled", key, e);
        }
        return true;
    }

    /** The aura's carrier entity, or null. */
    public static Entity anchor() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? null : level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
    }

    /** Live aura targets, re-resolved and culled this frame (they may have died). */
    public static List<Entity> targets() {
        ClientLevel level = Minecraft.getInstance().level;
        int[] ids = FxAbilities.TARGET_IDS_LIVE;
        if (level == null || ids == null || ids.length == 0) {
            return List.of();
        }
        // Targets are culled by distance from the carrier; with no carrier the player is the
        // reference, and with neither no range check runs.
        Entity from = anchor();
        if (from == null) {
            // No carrier entity: cull relative to the player instead.
            from = Minecraft.getInstance().player;
        }
        List<Entity> result = new ArrayList<>(ids.length);
        for (int id : ids) {
            if (id == FxAbilities.ANCHOR_ID_LIVE) {
                continue; // the carrier itself is never a target
            }
            Entity target = level.getEntity(id);
            if (target == null || target.isRemoved()) {
                continue;
            }
            // Squared comparison avoids a square root: 24 blocks becomes 576.
            if (from != null && target.distanceToSqr(from) > TARGET_RANGE * TARGET_RANGE) {
                continue;
            }
            result.add(target);
        }
        return result;
    }

    /** Hit point on an entity: its chest. */
    public static Vec3 chest(Entity e) {
        // Interpolated with the sub-tick so the hit point moves smoothly between ticks.
        return e.getPosition(FxClock.subTick()).add(0, e.getBbHeight() * 0.55, 0);
    }

    // ── registry bootstrap ──────────────────────────────────────────────────

    /** Adds the built-in procs and posts {@link Register}, exactly once. */
    private static void ensureRegistered() {
        if (registered) {
            return;
        }
        synchronized (PROCS) {
            if (registered) {
                return;
            }
            // Set before registering, so a listener that calls back into archetype() or render()
            // returns at once instead of re-entering registration.
            registered = true;
            // Built-in procs register here directly; other code listens for
            // the Register event on the NeoForge bus.
            add("electric.aura_xpcharge", Fx.Archetype.WARD, AuraProcFx::xpCharge);
            add("electric.aura_chainlightning", Fx.Archetype.NOVA, AuraProcFx::chainLightning);
            // A failing listener is logged rather than rethrown; procs added before the failure
            // stay registered and the built-ins are always present.
            try {
                NeoForge.EVENT_BUS.post(new Register());
            } catch (RuntimeException e) {
                LOGGER.error("Aura proc effect registration failed", e);
            }
            LOGGER.info("Aura procs: {} effects registered", PROCS.size());
        }
    }

    private static void add(String fxKey, Fx.Archetype archetype, Renderer renderer) {
        if (fxKey == null || !KEY.matcher(fxKey).matches() || archetype == null || renderer == null) {
            LOGGER.warn("Aura proc effect refused: {}", fxKey);
            return;
        }
        // The first registration wins; a duplicate key only logs a warning and never replaces the
        // existing effect.
        if (PROCS.putIfAbsent(fxKey, new Entry(archetype, renderer)) != null) {
            LOGGER.warn("Aura proc effect {} registered twice; the first one is kept", fxKey);
        }
    }

    // ══ proc: electric — xpcharge ═════════════════════════════════════════

    /**
     * Static charge in the body: two counter-rotating spiral strands rise from
     * the feet to a charged knot over the chest, which then throws short
     * jagged bolts around itself.
     */
    private static void xpCharge(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u,
                                 Vec3 at, float yaw, float scale, float progress, float alpha, float age) {
        // Line widths floor at 0.3 so tiny scales still produce visible strands, while positions
        // keep the true scale.
        float w = Math.max(scale, 0.3f);

        // Every term is a pure function of `progress`/`age`, so a fast cast
        // compresses the sequence instead of losing it.
        float climb = ease(Math.min(1f, progress / 0.4f));            // coil lifts, 0–40%
        float threads = progress < 0.7f ? 1f
                : Math.max(0f, 1f - (progress - 0.7f) / 0.3f);        // holds to 70%, fades by 100%
        float threadA = threads * alpha;
        double topY = 1.05 * scale; // height of the charged knot, over the chest
        Vec3 knot = at.add(0, topY, 0);

        // Two counter-rotating ribbon strands rising toward the knot: a glow
        // pass under a hot core pass.
        for (int side = 0; side < 2; side++) {
            float dir = side == 0 ? 1f : -1f;  // counter-rotating strands
            double phase = side * Math.PI + dir * age * 0.45;
            int nodes = 22;
            Vec3[] pts = new Vec3[nodes];
            for (int i = 0; i < nodes; i++) {
                // climb scales the whole strand: at climb 0.5 the top node sits halfway to the
                // knot, so the coil grows upward rather than fading in.
                double t = (double) (climb * i) / (nodes - 1);   // rises as the coil lifts
                double ang = phase + dir * t * 1.6 * Math.PI * 2; // tightening spiral
                // Radius shrinks from 0.5*scale at the feet to 0 at t = 1, so the strands meet at
                // the knot once fully climbed.
                double rad = 0.5 * scale * Math.pow(1.0 - t, 0.85); // narrows toward the knot
                pts[i] = new Vec3(at.x + Math.cos(ang) * rad, at.y + 0.04 + t * (topY - 0.04),
                        at.z + Math.sin(ang) * rad);
            }
            FxGeometry.ribbon(b, cam, l, u, pts, 0.16f * w, 0.20f * w,
                    s.glow(), s.glow(), 0.15f * threadA, 0.45f * threadA);
            FxGeometry.ribbon(b, cam, l, u, pts, 0.05f * w, 0.07f * w,
                    s.core(), s.accent(), 0.55f * threadA, 1.0f * threadA);
        }

        // The chest knot forms once the charge lands, flaring then settling.
        if (progress >= 0.36f) {
            // hold falls from 1 at 36% to 0 at 86%, shrinking the knot from 0.13*scale to
            // 0.07*scale while its alpha stays at least 0.6.
            float hold = Math.max(0f, 1f - (progress - 0.36f) / 0.50f);
            float occ = (0.07f + hold * 0.06f) * scale;
            float oa = Math.min(1f, 0.6f + hold) * alpha;
            FxGeometry.puff(b, cam, l, u, knot.x, knot.y, knot.z, occ * 1.8f,
                    s.glow(), s.glow(), 0.35f * oa, 14);
            FxGeometry.puff(b, cam, l, u, knot.x, knot.y, knot.z, occ,
                    s.accent(), s.glow(), oa, 14);
        }

        // Sparks from the knot during the charge window, fading out by 70%.
        if (progress >= 0.4f && progress <= 0.7f) {
            float bolts = 1f - (progress - 0.4f) / 0.30f;
            float fade = bolts * alpha;
            // Floor of age/2 changes every 2 age units, so the bolt shape jumps between fixed
            // shapes instead of wriggling each frame.
            long slice = (long) (age / 2.0f); // reseeds the bolts in discrete steps
            for (int seg = 0; seg < 3; seg++) {
                double ang = age * 0.3 + seg * (Math.PI * 2 / 3.0);
                double dy = (seg - 1) * 0.12;
                Vec3 endpoint = knot.add(Math.cos(ang) * 0.5 * scale, dy * scale, Math.sin(ang) * 0.5 * scale);

                // A main bolt out of the knot, plus a single forking branch.
                Vec3[] main = jagged(knot, endpoint, 7919L * (seg + 1) + slice, 6, 0.09 * scale);
                drawBolt(b, cam, l, u, main, 0.06f * w, 0.022f * w, s.core(), s.accent(), fade);
                // main has 7 points, so index 3 is the middle joint where the fork starts.
                Vec3 tip = main[3].add(endpoint.subtract(knot).scale(0.35)).add(0, (seg == 1 ? 0.08 : -0.12) * scale, 0);
                Vec3[] fork = jagged(main[3], tip, 104729L * (seg + 1) + slice, 3, 0.05 * scale);
                drawBolt(b, cam, l, u, fork, 0.045f * w, 0.016f * w, s.core(), s.accent(), fade * 0.85f);
            }
        }
    }

    // ══ proc: electric — chainlightning ═══════════════════════════════════

    /**
     * A bolt drops from above onto the carrier's chest, then a jagged, forking
     * chain bolt arcs from there to every live target, with small crackling
     * sparks around each target's chest.
     */
    private static void chainLightning(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u,
                                       Vec3 at, float yaw, float scale, float progress, float alpha, float age) {
        float w = Math.max(scale, 0.3f);
        Entity anchorEntity = anchor();
        double anchorH = anchorEntity != null ? anchorEntity.getBbHeight() : 1.8 * scale;
        Vec3 chest = at.add(0, anchorH * 0.55, 0);

        // The strike: one bolt drops from above to the chest with a flash
        // (full strength, then a linear fade).
        float strike = progress < 0.19f ? 1f : Math.max(0f, 1f - (progress - 0.19f) / 0.26f);
        if (strike > 0f) {
            Vec3 sky = chest.add(0, 2.5 * scale, 0);
            Vec3[] bolt = jagged(sky, chest, 3301L + (long) (age / 2.0f), 8, 0.32 * scale);
            drawBolt(b, cam, l, u, bolt, 0.24f * w, 0.08f * w, s.glow(), s.accent(), strike * alpha);
            FxGeometry.puff(b, cam, l, u, chest.x, chest.y, chest.z, 0.45f * scale * strike,
                    s.glow(), s.glow(), 0.4f * strike * alpha, 16);
            FxGeometry.puff(b, cam, l, u, chest.x, chest.y, chest.z, 0.2f * scale * strike,
                    s.accent(), s.core(), strike * alpha, 16);
        }

        // Below 8% only the strike is drawn; the chain starts while the strike is still fading.
        if (progress < 0.08f) {
            return; // just the strike, then the chain holds
        }
        // One jagged line per target, reseeded in discrete steps so the
        // branches jump like real lightning instead of gliding along the arc.
        long beat = (long) (age / 3.0f);
        float flicker = 0.80f + 0.20f * (float) Math.sin(age * 9.0);
        float fa = alpha * flicker;

        for (Entity target : targets()) {
            Vec3 there = chest(target);
            double dist = chest.distanceTo(there);
            if (dist < 0.2) {
                continue; // target too close to draw a chain
            }
            // Joint count follows distance, about 2.2 per block, clamped to 4..10; e.g. 3 blocks
            // gives 7.
            int joints = Math.max(4, Math.min(10, (int) Math.round(dist * 2.2)));
            long look = target.getId() * 31L + beat;

            // The chain trunk: wide glow bloom, core, thin accent wire.
            Vec3[] trunk = jagged(chest, there, look, joints, Math.min(0.55, 0.12 + dist * 0.06));
            FxGeometry.ribbon(b, cam, l, u, trunk, 0.22f * w, 0.16f * w, s.glow(), s.glow(), 0.50f * fa, 0.40f * fa);
            FxGeometry.ribbon(b, cam, l, u, trunk, 0.08f * w, 0.06f * w, s.core(), s.core(), 0.90f * fa, 0.80f * fa);
            FxGeometry.ribbon(b, cam, l, u, trunk, 0.035f * w, 0.025f * w, s.accent(), s.accent(), 1.00f * fa, 1.00f * fa);

            // Two branches off the trunk, on the same seed.
            Vec3 dir = there.subtract(chest).normalize();
            // When the chain runs nearly vertical the cross product with UP vanishes, so +X is
            // used as the side direction.
            Vec3 side0 = dir.cross(UP).lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : dir.cross(UP).normalize();
            // Fork joints fall at 30% and 60% along the trunk, with floors of 1 and 2 so neither
            // sits on the start point.
            int[] forkAt = {Math.max(1, Math.round(joints * 0.30f)), Math.max(2, Math.round(joints * 0.6f))};
            for (int f = 0; f < forkAt.length; f++) {
                Vec3 base = trunk[Math.min(joints - 1, forkAt[f])];
                double reach = Math.min(0.9, dist * 0.22);
                Vec3 tip = base.add(dir.scale(reach * 0.6))
                        .add(side0.scale((f == 0 ? 1 : -1) * reach * 0.7))
                        .add(0, (f == 0 ? 0.15 : -0.2) * reach, 0);
                Vec3[] fork = jagged(base, tip, look * 7L + f, 3, reach * 0.18);
                drawBolt(b, cam, l, u, fork, 0.10f * w, 0.035f * w, s.core(), s.accent(), 0.9f * fa);
            }

            // Crackle wires branching off the target's chest — discrete beats,
            // not a smear.
            long crackle = target.getId() * 131L + (long) (age / 2.0f);
            // Seeded per target and time slice, so each target's sparks are stable within a slice
            // and differ between targets.
            Random r = new Random(crackle);
            for (int k = 0; k < 3; k++) {
                // The Y offset is biased upward (-0.35..0.65), so sparks lean above the chest.
                Vec3 spark = new Vec3(r.nextDouble() - 0.5, r.nextDouble() - 0.35, r.nextDouble() - 0.5);
                if (spark.lengthSqr() < 1e-4) {
                    spark = UP;
                }
                Vec3 sparkTip = there.add(spark.normalize().scale(0.4 * scale));
                Vec3[] wire = jagged(there, sparkTip, crackle + k * 17L, 3, 0.07 * scale);
                drawBolt(b, cam, l, u, wire, 0.07f * w, 0.025f * w, s.core(), s.accent(), fa);
            }
        }

    }

    /** Zig-zag points from one end to the other, jitter peaks mid-line, endpoints pinned. */
    private static Vec3[] jagged(Vec3 from, Vec3 to, long seed, int joints, double jag) {
        Random r = new Random(seed);
        // Returns joints + 1 points, with the first and last exactly the given ends; joints must
        // be at least 1.
        Vec3[] pts = new Vec3[joints + 1];
        pts[0] = from;
        for (int i = 1; i < joints; i++) {
            double t = i / (double) joints;
            // Tent profile: amplitude 0 at both ends and jag at the middle, e.g. t = 0.25 gives
            // half of jag.
            double amp = (1.0 - Math.abs(t * 2 - 1)) * jag; // widest mid-line, pinned ends
            Vec3 point = from.lerp(to, t);
            pts[i] = point.add((r.nextDouble() - 0.5) * 2 * amp,
                    (r.nextDouble() - 0.5) * 2 * amp,
                    (r.nextDouble() - 0.5) * 2 * amp);
        }
        pts[joints] = to;
        return pts;
    }

    /** One bolt as two ribbon passes: soft glow bloom under a hot core. */
    private static void drawBolt(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u, Vec3[] pts,
                                 float glowW, float coreW, int glow, int core, float alpha) {
        FxGeometry.ribbon(b, cam, l, u, pts, glowW, glowW * 0.6f, glow, glow, 0.5f * alpha, 0.35f * alpha);
        FxGeometry.ribbon(b, cam, l, u, pts, coreW, coreW * 0.7f, core, core, alpha, 0.85f * alpha);
    }

    /**
     * Cubic ease-out: fast start, flat finish; ease(0.5) = 0.875, and ease(1) = 1.
     */
    private static float ease(float x) {
        float inv = 1f - x;
        return 1f - inv * inv * inv;
    }
}
