package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Infuses a surge onto what a player is holding: a sword wreathes in a glowing
 * cling, a shield vents energy off its face, a bow's grip crackles and its string
 * brightens as it's drawn. Everything rides the item's captured render pose, so it
 * follows the swing, block raise, and use-animation.
 *
 * <p>On top of the per-item effect, a per-type crackle accent fires on a
 * deterministic schedule derived from time and entity id, keyed off the
 * {@code AmbientAuras} surge type. Arrows shot by a surged player get a fading trail.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class HeldSurge {

    /**
     * One item pose captured this frame. First-person poses are view-relative and are
     * turned into world space with the camera rotation; others are camera-relative.
     */
    private record Capture(int entityId, boolean leftHand, boolean firstPerson, ItemStack stack, Matrix4f pose) {}

    private static final double CULL_SQ = 64.0 * 64.0; // hide if the cling origin is beyond this
    /** entity id * 2 + hand bit -> latest capture this frame. */
    private static final Map<Integer, Capture> CAPTURES = new ConcurrentHashMap<>();

    private HeldSurge() {}

    /** Records one held item's pose for this frame, keyed by entity and hand. */
    public static void capture(int entityId, boolean leftHand, boolean firstPerson, ItemStack stack, Matrix4f pose) {
        // Key packs entity id and hand into one int: id 7 left hand is 15, right hand is 14. The
        // last capture in a frame wins, and a later put replaces an earlier one for the same hand.
        CAPTURES.put(entityId * 2 + (leftHand ? 1 : 0), new Capture(entityId, leftHand, firstPerson, stack, pose));
    }

    /** Maps an item-space point to world space for one capture, under the given camera. */
    private static Vec3 world(Capture c, Quaternionf camRot, Vec3 cam, double lx, double ly, double lz) {
        Vector3f v = new Vector3f();
        c.pose().transformPosition((float) lx, (float) ly, (float) lz, v);
        if (c.firstPerson()) v.rotate(camRot); // view-relative -> world for the viewer
        return new Vec3(cam.x + v.x, cam.y + v.y, cam.z + v.z);
    }

    /** Maps an item-space direction (no translation) to a unit world direction. */
    private static Vec3 direction(Capture c, Quaternionf camRot, double lx, double ly, double lz) {
        Vector3f v = new Vector3f();
        c.pose().transformDirection((float) lx, (float) ly, (float) lz, v);
        if (c.firstPerson()) v.rotate(camRot);
        Vec3 dir = new Vec3(v.x, v.y, v.z);
        double len = dir.length();
        return len < 1.0e-5 ? new Vec3(0, 1, 0) : dir.scale(1.0 / len);
    }

    // ---- flying arrows ----
    //
    // Each arrow fired by a surged player is tracked by id and its position trailed —
    // a fading streak with a bright head — until it lands and the trail drains out.

    private static final int TRAIL_MAX_POINTS = 16; // ~0.8s at 20tps

    private static final class Trail {
        final ArrayDeque<Vec3> points = new ArrayDeque<>();
        final int glow, core;
        /** True while the arrow is still in true flight; cleared on penetration/impact. */
        boolean flying = true;

        Trail(int glow, int core) {
            this.glow = glow;
            this.core = core;
        }
    }

    private static final Map<Integer, Trail> TRAILS = new ConcurrentHashMap<>();
    /** Arrow ids not yet typed from their shooter's surge. */
    private static final Set<Integer> PENDING = ConcurrentHashMap.newKeySet();

    /** Catch newly-spawned arrows the client can see and type them from the shooter's surge. */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide()) return;
        Entity e = event.getEntity();
        if (e instanceof AbstractArrow && !(e instanceof ThrownTrident)) {
            PENDING.add(e.getId());
        }
    }

    /** Resolves pending arrows, trails each typed one while it flies, and fades them out. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // With no world or player, all state is dropped so ids from a previous level cannot match
        // new entities.
        if (mc.level == null || mc.player == null) {
            TRAILS.clear();
            CAPTURES.clear();
            PENDING.clear();
            return;
        }
        // This is a fast exit for the common case where nothing is in flight or pending.
        if (PENDING.isEmpty() && TRAILS.isEmpty()) return;

        Iterator<Integer> pi = PENDING.iterator();
        while (pi.hasNext()) {
            int id = pi.next();
            Entity e = mc.level.getEntity(id);
            if (!(e instanceof AbstractArrow ar) || e instanceof ThrownTrident) {
                pi.remove(); // untracked — or the arrow despawned before we typed it
                continue;
            }
            // An arrow already trailed needs no typing again, so it leaves the pending set at
            // once.
            if (TRAILS.containsKey(id)) { pi.remove(); continue; }
            // Far arrows stay pending rather than being dropped, so an arrow that comes within 96
            // blocks later can still be typed.
            if (ar.distanceToSqr(mc.player) > 96.0 * 96.0) continue; // out of typing range yet — keep waiting
            // An arrow with no player owner, or whose owner is not yet known on the client, stays
            // pending and is retried every tick.
            if (!(ar.getOwner() instanceof Player owner)) continue;
            String type = AmbientAuras.surgeTypeOf(owner.getId());
            if (type == null || type.isEmpty()) continue; // not surged (yet) — stay pending
            FxStyle s = FxStyle.of(type);
            // Dark and ghost use the accent color for the core instead of the style core.
            // renderCapture makes the same choice, so trails match the held item.
            int core = ("dark".equals(type) || "ghost".equals(type)) ? s.accent() : s.core();
            TRAILS.put(id, new Trail(s.glow(), core));
            pi.remove();
        }

        Iterator<Map.Entry<Integer, Trail>> ti = TRAILS.entrySet().iterator();
        while (ti.hasNext()) {
            Map.Entry<Integer, Trail> en = ti.next();
            Trail t = en.getValue();
            Entity e = mc.level.getEntity(en.getKey());
            // Still in true flight if it's alive, hasn't punched into a block, and is moving.
            boolean flying = (e instanceof AbstractArrow ar) && ar.isAlive() && !ar.isInWall()
                && !ar.onGround() && ar.getDeltaMovement().lengthSqr() > 0.01;
            // e is null once the arrow has despawned, and that counts as landed.
            if (e != null && flying) {
                // The flag is set again on every flying tick. A trail that briefly stopped
                // counting as flying, for example by slowing below the speed threshold, returns to
                // full brightness once the arrow moves again.
                t.flying = true;
                // New points are appended at the tail, so the last element is the head. The deque
                // is capped at 16 points, the oldest dropped first.
                t.points.addLast(e.position());
                while (t.points.size() > TRAIL_MAX_POINTS) t.points.removeFirst();
            } else {
                // Penetrated / landed / despawned: cut the head loose and let the tail drain.
                t.flying = false;
                // Points are removed from the oldest end. The two polls are safe on an empty
                // deque, because pollFirst returns null rather than throwing.
                t.points.pollFirst();
                t.points.pollFirst(); // two per tick -> gone well inside half a second
                // Draining stops at one point because renderTrails needs two to draw anything. A
                // 16-point trail is gone in about 8 ticks.
                if (t.points.size() <= 1) ti.remove();
            }
        }
    }

    /** Drop every held capture + projectile trail. */
    public static void clearAll() {
        TRAILS.clear();
        CAPTURES.clear();
        PENDING.clear();
    }

    // ---- render ----

    /**
     * Emits the surge for every item captured this frame (third-person — the pose native
     * to {@code cam}). The first-person hand is {@link #renderFirstPersonItem}.
     */
    public static void render(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        float now = FxClock.ticks();

        // Arrow trails are drawn from their tracked positions, independent of the capture pass below.
        renderTrails(b, cam, L, U, mc, pt);

        // Trails are drawn before this check, so they keep rendering when nothing is held.
        if (CAPTURES.isEmpty()) return;
        // Camera rotation once; used to turn view-relative first-person poses into world.
        Quaternionf camRot = new Quaternionf(mc.gameRenderer.getMainCamera().rotation());

        for (Capture c : CAPTURES.values()) {
            if (c.firstPerson()) continue; // drawn in-hand via renderFirstPersonItem
            renderCapture(b, cam, L, U, mc, camRot, c, now);
        }
        // Captures are consumed each frame. An item that stops being captured loses its surge by
        // the next frame.
        CAPTURES.clear();
    }

    /**
     * Composes the surge onto the first-person hand, which {@link #render} skips.
     *
     * <p>An identity {@link FxGeometry} view frame is swapped in for the call, so the
     * small view-relative coordinates are drawn as-is; the previous frame is restored after.
     */
    public static void renderFirstPersonItem(int entityId, boolean leftHand, MultiBufferSource buffer) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // This uses the same key packing as capture. Only a capture taken in first person is drawn
        // here.
        Capture c = CAPTURES.get(entityId * 2 + (leftHand ? 1 : 0));
        if (c == null || !c.firstPerson()) return;

        // Identity FxGeometry frame for the duration of the draw: camera at the origin with
        // no rotation, so points come out exactly as the view-relative points composed below.
        VertexConsumer b = buffer.getBuffer(FxRenderTypes.FX_ADDITIVE);
        Matrix4f restore = FxGeometry.viewMatrix();
        // The previous view matrix is restored in finally, so an exception during the draw cannot
        // leave the identity frame active for later geometry.
        FxGeometry.begin(new Matrix4f());
        try {
            // The unit left and up vectors and the identity rotation match the identity view.
            // First-person poses then stay in view space, and world() adds nothing because the
            // camera is at zero.
            renderCapture(b, Vec3.ZERO, new Vector3f(1, 0, 0), new Vector3f(0, 1, 0),
                mc, new Quaternionf(), c, FxClock.ticks());
        } finally {
            FxGeometry.begin(restore);
        }
    }

    /**
     * Emits one item's surge under the given camera. The captured pose and world time
     * drive every phase; shared by the world pass and the first-person hand draw.
     */
    private static void renderCapture(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Minecraft mc, Quaternionf camRot, Capture c, float now) {
        String type = AmbientAuras.surgeTypeOf(c.entityId());
        if (type == null || type.isEmpty()) return; // not surged -> plain held item

        Vec3 center = world(c, camRot, cam, 0, 0, 0);
        if (center.distanceToSqr(cam) > CULL_SQ) return;
        FxStyle s = FxStyle.of(type);
        int sheen = TypeSheen.sheenColor(type, c.entityId());
        // Breath is the alpha byte of the sheen color, scaled to 0..1. For example, 0xCC gives
        // 0.8. It brightens the strands and sparks.
        float breath = (sheen >>> 24 & 0xFF) / 255f;
        int glow = s.glow();
        int core = ("dark".equals(type) || "ghost".equals(type)) ? s.accent() : s.core();
        // World size of one item-space unit is constant within a frame (rigid pose): measure it once.
        double su = world(c, camRot, cam, 1, 0, 0).subtract(center).length();

        if (c.stack().getItem() instanceof SwordItem) {
            // No sword surge on your own first-person hand.
            if (c.firstPerson()) return;
            swordCling(b, cam, L, U, c, camRot, type, glow, core, breath, now, su);
        } else if (c.stack().getItem() instanceof ShieldItem) {
            shieldVent(b, cam, L, U, mc, c, camRot, type, glow, core, breath, now, su);
        } else if (c.stack().getItem() instanceof ProjectileWeaponItem) {
            bowGrip(b, cam, L, U, mc, c, camRot, type, glow, core, breath, now, su);
        }
    }

    // ---- flying arrows ----

    private static void renderTrails(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Minecraft mc, float pt) {
        if (TRAILS.isEmpty()) return;
        for (Map.Entry<Integer, Trail> en : TRAILS.entrySet()) {
            Trail t = en.getValue();
            if (t.points.size() < 2) continue;
            // The live head interpolates between ticks for smooth motion; the rest
            // of the streak lays along the already-seen path.
            Vec3 head = t.points.getLast();
            // While flying, the head uses the arrow's partial-tick position, so the streak does
            // not lag a tick behind the arrow. A landed trail uses its last recorded point.
            if (t.flying && mc.level.getEntity(en.getKey()) instanceof AbstractArrow ar) {
                head = ar.getPosition(pt);
            }
            if (head.distanceToSqr(cam) > 96.0 * 96.0) continue;

            // Body: walk the trail from the head outward, tapering and fading tailward.
            Vec3 prev = head;
            int i = 0;
            int nN = t.points.size();
            Iterator<Vec3> it = t.points.descendingIterator();
            while (it.hasNext()) {
                Vec3 p = it.next();
                // u runs from 0 at the head toward (n-1)/n at the tail. Width shrinks to 25% and
                // alpha to 0 across the trail. A landed trail is also dimmed to 60%.
                float u = (float) i / nN;
                float w = 0.075f * (1f - u * 0.75f);
                float a = 0.8f * (1f - u) * (t.flying ? 1f : 0.6f);
                // Near-invisible segments and zero-length ones, from repeated positions, are
                // skipped.
                if (a > 0.04f && prev.distanceToSqr(p) > 1.0e-4) {
                    // Every third segment uses the core color, to break up the glow.
                    FxGeometry.segment(b, cam, L, U, prev, p, w, (i % 3 == 0) ? t.core : t.glow, a);
                }
                prev = p;
                i++;
            }
            if (t.flying) {
                FxGeometry.spark(b, cam, L, U, head.x, head.y, head.z, 0.09f, t.core, t.glow, 0.85f);
            }
        }
    }

    // ---- crackle accents (per-type procedural accent) ----

    /** Brief arcing bursts on a per-entity duty cycle; bright breaths crackle regardless. */
    private static boolean crackling(float now, int entityId, float breath) {
        // Phase moves 0.022 per tick, so one full cycle takes about 45 ticks. The 0.37 offset per
        // entity id puts different players on different beats. With the 0.24 threshold, a crackle
        // lasts about 11 ticks of each cycle.
        float dutyFrac = (now * 0.022f + entityId * 0.37f) % 1f;
        // A breath alpha above 0.8 crackles whatever the duty phase.
        return dutyFrac < 0.24f || breath > 0.8f;
    }

    /** Point along (e0 .. e0+dir*len) plus offsets along the span's perpendicular basis. */
    private static Vec3 along(Vec3 e0, Vec3 dir, double len, Vec3 p1, Vec3 p2, double t, double off1, double off2) {
        return e0.add(dir.scale(t * len)).add(p1.scale(off1)).add(p2.scale(off2));
    }

    /**
     * The type's crackle accent along the span {@code e0 -> e1}. {@code alphaMul} scales
     * the whole accent. {@code rise}, when given, overrides the flame accent's emission
     * direction.
     */
    private static void crackleAccent(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, String type,
                                      Vec3 e0, Vec3 e1, int glow, int core, float now, int entityId, float alphaMul,
                                      Vec3 rise) {
        Vec3 span = e1.subtract(e0);
        double len = span.length();
        if (len < 1.0e-4) return;
        Vec3 dir = span.scale(1.0 / len);
        // Orthonormal basis along the span for lateral arcs.
        Vec3 ref = Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 p1 = dir.cross(ref).normalize();
        Vec3 p2 = dir.cross(p1).normalize();
        // "down" in the span frame (for dripping types).
        Vec3 down = new Vec3(0, -1, 0).subtract(dir.scale(-dir.y));
        // A vertical span has no perpendicular down, so p2 is used instead.
        down = down.lengthSqr() < 1.0e-4 ? p2 : down.normalize();
        float a = 0.85f * alphaMul;
        switch (type) {
            case "electric" -> // forked arc along the span
                FxGeometry.bolt(b, cam, L, U, e0, e1, (long) (now * 0.5f) * 431 + entityId, 0.032f, core, a, 4);
            case "fire" -> { // flame tongues + embers along the edge
                float t = frac(now * 0.06f + entityId * 0.2f);
                Vec3 base = along(e0, dir, len, p1, p2, t, 0, 0);
                if (rise == null) {
                    FxGeometry.flameTongue(b, cam, L, U, base.x, base.y, base.z,
                        (float) (len * 0.42), 0.09f, core, glow, a, now * 0.5f + entityId);
                } else {
                    FxGeometry.flameTongueDir(b, cam, L, U, base.x, base.y, base.z,
                        rise, (float) (len * 0.42), 0.09f, core, glow, a, now * 0.5f + entityId);
                }
                for (int i = 1; i <= 2; i++) {
                    float tt = t - i * 0.12f;
                    // An ember that would sit before the span start is skipped rather than
                    // clamped.
                    if (tt < 0) continue;
                    Vec3 ep = along(e0, dir, len, p1, p2, tt, Math.sin(now * 0.4 + i) * len * 0.03, 0);
                    FxGeometry.spark(b, cam, L, U, ep.x, ep.y, ep.z, 0.05f, glow, core, a * (1f - i * 0.3f));
                }
            }
            case "water" -> { // sinuous streaming filament riding the edge
                Vec3 prevP = null;
                int n = 8;
                for (int k = 0; k <= n; k++) {
                    double t = (double) k / n;
                    // The sine envelope pins both ends of the filament to the span. Sway is zero
                    // at t=0 and t=1 and largest in the middle.
                    double env = Math.sin(Math.PI * t);
                    double off = Math.sin(t * 9.42 - now * 0.5) * len * 0.12 * env;
                    double up = Math.cos(t * 6.0 + now * 0.35) * len * 0.05 * env;
                    Vec3 p = along(e0, dir, len, p1, p2, t, off, up);
                    if (prevP != null) FxGeometry.segment(b, cam, L, U, prevP, p, 0.045f, (k % 2 == 0) ? glow : core, a * 0.95f);
                    prevP = p;
                }
            }
            case "ice" -> { // crystal shards jutting along the edge
                // The shard layout is reseeded every 10 ticks. Shards hold still between rolls,
                // then jump.
                long rollIce = (long) Math.floor(now / 10f) * 911 + entityId;
                Random rr = new Random(rollIce);
                for (int i = 0; i < 3; i++) {
                    double t = 0.2 + rr.nextDouble() * 0.6;
                    double ang = rr.nextDouble() * Math.PI * 2;
                    Vec3 base = along(e0, dir, len, p1, p2, t, 0, 0);
                    Vec3 tip = base.add(p1.scale(Math.cos(ang) * len * 0.20)).add(p2.scale(Math.sin(ang) * len * 0.20));
                    FxGeometry.spike(b, cam, L, U, base, tip, 0.07f, core, glow, a);
                    FxGeometry.spark(b, cam, L, U, tip.x, tip.y, tip.z, 0.05f, 0xFFFFFF, glow, a * 0.9f);
                }
            }
            case "grass" -> { // a leaf-curl spiral twining the edge
                Vec3 prevP = null;
                int n = 8;
                for (int k = 0; k <= n; k++) {
                    double t = (double) k / n;
                    double ang = t * Math.PI * 3 + now * 0.25;
                    double rr = len * 0.09 * Math.sin(Math.PI * t);
                    Vec3 p = along(e0, dir, len, p1, p2, t, Math.cos(ang) * rr, Math.sin(ang) * rr);
                    if (prevP != null) FxGeometry.segment(b, cam, L, U, prevP, p, 0.04f, (k % 2 == 0) ? glow : core, a * 0.9f);
                    prevP = p;
                }
                for (int i = 0; i < 2; i++) { // leaf sparks on the spiral
                    double t = 0.33 + i * 0.34;
                    double ang = t * Math.PI * 3 + now * 0.25;
                    Vec3 lf = along(e0, dir, len, p1, p2, t, Math.cos(ang) * len * 0.11, Math.sin(ang) * len * 0.11);
                    FxGeometry.starBurst(b, cam, L, U, lf.x, lf.y, lf.z, 0.09f, 0.04f, 3, glow, core, a * 0.85f, (float) ang);
                }
            }
            case "poison" -> { // drooping strands + slow drips falling from the edge
                Vec3 prevP = null;
                int n = 5;
                for (int k = 0; k <= n; k++) {
                    double t = (double) k / n;
                    double droop = Math.sin(Math.PI * t) * len * 0.12;
                    Vec3 p = along(e0, dir, len, p1, p2, t, 0, 0).add(down.scale(droop));
                    if (prevP != null) FxGeometry.segment(b, cam, L, U, prevP, p, 0.04f, (k % 2 == 0) ? glow : core, a * 0.8f);
                    prevP = p;
                }
                for (int i = 0; i < 2; i++) {
                    float dr = frac(now * 0.09f + i * 0.5f);
                    Vec3 dp = along(e0, dir, len, p1, p2, 0.3 + i * 0.4, 0, 0).add(down.scale(len * (0.12 + dr * 0.22)));
                    FxGeometry.spark(b, cam, L, U, dp.x, dp.y, dp.z, 0.055f, core, glow, a * (1f - dr));
                }
            }
            case "ground" -> { // stone shards shouldering out of the edge
                // The ground layout is reseeded every 8 ticks.
                long rollGr = (long) Math.floor(now / 8f) * 733 + entityId;
                Random rr = new Random(rollGr);
                for (int i = 0; i < 3; i++) {
                    double t = 0.2 + rr.nextDouble() * 0.6;
                    double ang = rr.nextDouble() * Math.PI * 2;
                    Vec3 base = along(e0, dir, len, p1, p2, t, 0, 0);
                    Vec3 tip = base.add(p1.scale(Math.cos(ang) * len * 0.15)).add(p2.scale(Math.sin(ang) * len * 0.15))
                        .add(down.scale(-len * 0.04)); // heaving upward
                    FxGeometry.spike(b, cam, L, U, base, tip, 0.09f, core, glow, a);
                }
                for (int i = 0; i < 2; i++) { // grit flecks kicked up along the edge
                    Vec3 gr = along(e0, dir, len, p1, p2, frac(now * 0.05f + i * 0.5f), Math.sin(now * 0.2 + i * 2) * len * 0.08, len * 0.05);
                    FxGeometry.spark(b, cam, L, U, gr.x, gr.y, gr.z, 0.045f, core, glow, a * 0.5f);
                }
            }
            case "flying" -> { // two gust streamers fanning out to either side of the span
                for (int s = 0; s < 2; s++) {
                    double side = (s == 0) ? 1.0 : -1.0;
                    Vec3 prevP = null;
                    int n = 5;
                    for (int k = 0; k <= n; k++) {
                        double t = 0.1 + 0.8 * ((double) k / n);
                        double fan = Math.sin(Math.PI * ((double) k / n)) * len * 0.15 * side;
                        Vec3 p = along(e0, dir, len, p1, p2, t, fan, Math.sin(now * 0.4 + s * 2) * len * 0.03);
                        if (prevP != null) FxGeometry.segment(b, cam, L, U, prevP, p, 0.038f, (s == 0) ? glow : core, a * 0.75f);
                        prevP = p;
                    }
                    float dd = frac(now * 0.35f + s * 0.5f);
                    Vec3 gp = along(e0, dir, len, p1, p2, 0.1 + 0.8 * dd, Math.sin(Math.PI * dd) * len * 0.15 * side, 0);
                    FxGeometry.spark(b, cam, L, U, gp.x, gp.y, gp.z, 0.055f, 0xFFFFFF, glow, a * 0.9f);
                }
            }
            case "psychic" -> { for (int i = 0; i < 3; i++) { // rings washing outward along the edge
                float dd = frac(now * 0.05f + i / 3f);
                Vec3 c = along(e0, dir, len, p1, p2, 0.25 + i * 0.25, 0, 0);
                FxGeometry.glyph(b, cam, c.x, c.y, c.z, (float) (dd * len * 0.16), 6, 0.045f, now * 0.02 + i, glow, a * (1f - dd) * 0.9f, false);
            } }
            case "bug" -> { // a quick scuttling mote with a thin trail + two followers
                // Jitter is reseeded every 2 ticks, so the mote twitches in steps while sliding
                // smoothly along the span.
                long rollB = (long) Math.floor(now / 2f) * 577 + entityId;
                Random rr = new Random(rollB);
                float mt = frac(now * 0.18f + entityId * 0.3f);
                Vec3 m = along(e0, dir, len, p1, p2, mt,
                    (rr.nextDouble() - 0.5) * len * 0.10, (rr.nextDouble() - 0.5) * len * 0.10);
                // Thin trail from the span start to the mote.
                Vec3 prev = e0;
                for (int k = 1; k <= 4; k++) {
                    Vec3 trailP = e0.add(m.subtract(e0).scale(k / 4.0));
                    FxGeometry.segment(b, cam, L, U, prev, trailP, 0.025f, glow, a * 0.4f);
                    prev = trailP;
                }
                FxGeometry.spark(b, cam, L, U, m.x, m.y, m.z, 0.055f, core, glow, a);
                for (int i = 1; i <= 2; i++) {
                    // Followers are clamped at the span start rather than skipped, so near t=0
                    // they bunch at e0.
                    float tt = Math.max(0, mt - i * 0.14f);
                    Vec3 ep = along(e0, dir, len, p1, p2, tt, Math.sin(now * 0.5 + i * 2.3) * len * 0.06, 0);
                    FxGeometry.spark(b, cam, L, U, ep.x, ep.y, ep.z, 0.04f, core, glow, a * (1f - i * 0.3f));
                }
            }
            case "rock" -> { // boulder spikes jutting off the edge + a grit fleck
                for (int i = 0; i < 3; i++) {
                    double t = 0.25 + i * 0.25;
                    Vec3 base = along(e0, dir, len, p1, p2, t, 0, 0);
                    Vec3 outP = (i % 2 == 0) ? p1 : p2;
                    double side = (i == 1) ? -1 : 1;
                    Vec3 tip = base.add(outP.scale(side * len * 0.14));
                    // The spike runs from tip to base, the reverse of the ice and ground shards.
                    FxGeometry.spike(b, cam, L, U, tip, base, 0.10f, core, glow, a);
                }
                Vec3 gr = along(e0, dir, len, p1, p2, frac(now * 0.06f), len * 0.06, 0);
                FxGeometry.spark(b, cam, L, U, gr.x, gr.y, gr.z, 0.045f, core, glow, a * 0.5f);
            }
            case "ghost" -> { // a wisp rope trailing from the edge, leaking spirit motes
                float seep = 0.35f + 0.65f * Math.abs((float) Math.sin(now * 0.08 + entityId));
                Vec3 base = along(e0, dir, len, p1, p2, 0.5, 0, 0);
                FxGeometry.tendril(b, cam, L, U, base.x, base.y, base.z, (float) (len * 0.4),
                    0.30f, now * 0.1f + entityId, 0.05f, glow, core, a * 0.6f * seep, 5);
                Vec3 m = base.add(p1.scale(Math.sin(now * 0.09) * len * 0.12)).add(0, len * 0.18 * frac(now * 0.05f), 0);
                FxGeometry.spark(b, cam, L, U, m.x, m.y, m.z, 0.05f, core, glow, a * 0.5f * seep);
            }
            case "dragon" -> { // three dragon-flame licks along the edge
                for (int i = 0; i < 3; i++) {
                    double t0 = 0.2 + i * 0.2;
                    Vec3 from = along(e0, dir, len, p1, p2, t0, len * 0.14, (i - 1) * len * 0.05);
                    Vec3 to = along(e0, dir, len, p1, p2, t0 + 0.14, -len * 0.14, (i - 1) * len * 0.05);
                    FxGeometry.segment(b, cam, L, U, from, to, 0.05f, (i == 1) ? core : glow, a);
                    FxGeometry.spark(b, cam, L, U, to.x, to.y, to.z, 0.045f, core, glow, a * 0.8f);
                }
            }
            case "dark" -> { // a void ring collapsing at the middle of the edge
                // rip runs from 1 down to 0, so the ring shrinks from 0.26·len to 0.06·len and
                // brightens as it collapses.
                float rip = 1f - frac(now * 0.07f + entityId * 0.2f);
                Vec3 mid = along(e0, dir, len, p1, p2, 0.5, 0, 0);
                FxGeometry.ring(b, cam, mid.x, mid.y, mid.z, (float) (len * (0.06 + 0.2 * rip)),
                    0.045f, glow, a * (0.9f - 0.35f * rip), 20);
                for (int i = 0; i < 2; i++) { // void sparks orbiting the ring
                    double ang = -now * 0.15 + i * Math.PI;
                    Vec3 sp = mid.add(p1.scale(Math.cos(ang) * len * 0.12)).add(p2.scale(Math.sin(ang) * len * 0.12));
                    FxGeometry.spark(b, cam, L, U, sp.x, sp.y, sp.z, 0.05f, core, glow, a * 0.8f);
                }
            }
            case "steel" -> { // forge blooms raining hot metal sparks off the edge
                float bloom = frac(now * 0.08f + entityId * 0.25f);
                Vec3 bp = along(e0, dir, len, p1, p2, bloom, 0, 0);
                FxGeometry.starBurst(b, cam, L, U, bp.x, bp.y, bp.z, 0.13f, 0.05f, 4, core, 0xFFFFFF, a, now * 0.3f);
                for (int i = 0; i < 3; i++) {
                    float dr = frac(now * 0.13f + i / 3f);
                    Vec3 sp = bp.add(p1.scale((i - 1) * len * 0.05)).add(down.scale(dr * len * 0.24));
                    FxGeometry.spark(b, cam, L, U, sp.x, sp.y, sp.z, 0.04f, 0xFFFFFF, glow, a * (1f - dr));
                }
            }
            case "fairy" -> { for (int i = 0; i < 3; i++) { // twinkling stars along the edge
                float tw = Math.abs((float) Math.sin(now * 0.30 + i * 2.1));
                Vec3 st = along(e0, dir, len, p1, p2, 0.25 + i * 0.25, Math.sin(now * 0.07 + i) * len * 0.06, 0);
                FxGeometry.starBurst(b, cam, L, U, st.x, st.y, st.z,
                    0.11f, 0.045f, 5, glow, core, a * (0.35f + 0.6f * tw), now * 0.15f + i);
            } }
            case "fighting" -> { // punch impact crossing the edge: chevrons + shockwave ring
                Vec3 mid = along(e0, dir, len, p1, p2, 0.5, 0, 0);
                for (int s = 0; s < 2; s++) {
                    double sd = (s == 0) ? 1 : -1;
                    Vec3 tipC = along(e0, dir, len, p1, p2, 0.5 + sd * 0.16, 0, 0);
                    FxGeometry.segment(b, cam, L, U, along(e0, dir, len, p1, p2, 0.5 + sd * 0.04, len * 0.11, 0), tipC, 0.05f, core, a);
                    FxGeometry.segment(b, cam, L, U, along(e0, dir, len, p1, p2, 0.5 + sd * 0.04, -len * 0.11, 0), tipC, 0.05f, core, a);
                }
                float rr = frac(now * 0.2f);
                double ringR = rr * len * 0.15;
                Vec3 prevP = null;
                int n = 4;
                // n=4 draws the ring as a square, expanding and fading over 5 ticks.
                for (int k = 0; k <= n; k++) {
                    double ang = (double) k / n * Math.PI * 2;
                    Vec3 p = mid.add(p1.scale(Math.cos(ang) * ringR)).add(p2.scale(Math.sin(ang) * ringR));
                    if (prevP != null) FxGeometry.segment(b, cam, L, U, prevP, p, 0.035f, glow, a * (1f - rr));
                    prevP = p;
                }
            }
            case "normal" -> { // faint streamline along the edge + a sliding shine tick
                Vec3 prevP = null;
                for (int k = 0; k <= 4; k++) {
                    Vec3 p = along(e0, dir, len, p1, p2, k / 4.0, 0, 0);
                    if (prevP != null) FxGeometry.segment(b, cam, L, U, prevP, p, 0.028f, glow, a * 0.5f);
                    prevP = p;
                }
                float sh = frac(now * 0.22f + entityId * 0.3f);
                // The shine window is ±0.07 around sh, clamped to [0,1], so it shortens at both
                // ends.
                Vec3 s0 = along(e0, dir, len, p1, p2, Math.max(0, sh - 0.07), 0, 0);
                Vec3 s1 = along(e0, dir, len, p1, p2, Math.min(1, sh + 0.07), 0, 0);
                FxGeometry.segment(b, cam, L, U, s0, s1, 0.05f, 0xFFFFFF, a);
            }
            // Any type not listed falls back to the electric bolt.
            default -> // any unknown type -> arc accent
                FxGeometry.bolt(b, cam, L, U, e0, e1, (long) (now * 0.5f) * 431 + entityId, 0.032f, core, a, 4);
        }
    }

    // ---- sword: plasma-wound blade ----

    /**
     * Surge wound along the blade: two interleaved energy strands ride the blade
     * with the type's core/glow alternating, a tip spark marks the point, and on
     * crackle beats the type's own accent runs from hilt to tip.
     */
    private static void swordCling(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Capture c, Quaternionf camRot,
                                   String type, int glow, int core, float breath,
                                   float now, double su) {
        Vec3 hilt = world(c, camRot, cam, -0.30, -0.30, 0);
        Vec3 tip = world(c, camRot, cam, 0.42, 0.42, 0);
        Vec3 ref = direction(c, camRot, 1, 0, 0);
        bladeHelix(b, cam, L, U, hilt, tip, ref, glow, core, breath, now, su);

        // Type accent on crackle beats.
        if (!c.firstPerson() && crackling(now, c.entityId(), breath)) {
            crackleAccent(b, cam, L, U, type, hilt, tip, glow, core, now, c.entityId(), 1f, null);
        }
    }

    /** Two interleaved helical strands + a glowing tip, wound along the blade axis
     *  from {@code hilt} to {@code tip} in world space. */
    private static void bladeHelix(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 hilt, Vec3 tip, Vec3 refFallback,
                                   int glow, int core, float breath, float now, double su) {
        Vec3 dir = tip.subtract(hilt);
        double len = dir.length();
        if (len < 1.0e-4) return;
        dir = dir.scale(1.0 / len);
        // The fallback reference is the item's X axis in world space when the blade is near
        // vertical. This keeps the helix basis well defined.
        Vec3 ref = Math.abs(dir.y) > 0.9 ? refFallback : new Vec3(0, 1, 0);
        Vec3 p1 = dir.cross(ref).normalize();
        Vec3 p2 = dir.cross(p1).normalize();

        double rr0 = su * 0.10;
        for (int strand = 0; strand < 2; strand++) {
            // A phase of π puts the two strands on opposite sides of the blade.
            double phase = strand * Math.PI;
            Vec3 prevP = null;
            int n = 6;
            for (int k = 0; k <= n; k++) {
                double t = (double) k / n;
                double a = now * 0.42 + t * 7.5 + phase;
                // The radius tapers to 65% at the tip. Alpha also fades to 60% there.
                double rr = rr0 * (1 - t * 0.35);
                Vec3 p = hilt.add(dir.scale(t * len))
                    .add(p1.scale(Math.cos(a) * rr)).add(p2.scale(Math.sin(a) * rr));
                if (prevP != null) {
                    FxGeometry.segment(b, cam, L, U, prevP, p, 0.042f,
                        (k % 2 == 0) ? glow : core, (0.5f + 0.4f * breath) * (float) (1 - t * 0.4));
                }
                prevP = p;
            }
        }
        FxGeometry.spark(b, cam, L, U, tip.x, tip.y, tip.z, 0.07f, core, glow, 0.5f + 0.4f * breath);
    }

    // ---- shield: blast vent ----

    /**
     * Surge energy shed through the board: streaks born spread across the face,
     * each rising off it and fading, plus one periodic ring releasing outward. The
     * out direction is flipped to point away from the viewer, since item models
     * don't promise a consistent face normal.
     */
    private static void shieldVent(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Minecraft mc, Capture c, Quaternionf camRot,
                                   String type, int glow, int core, float breath,
                                   float now, double su) {
        Vec3 out = direction(c, camRot, 0, 0, 1);
        Vec3 face = world(c, camRot, cam, -0.5, -0.5, -0.36);
        float boost = 1f;
        if (mc.level.getEntity(c.entityId()) instanceof Player p) {
            // In first person the viewer is the camera. Otherwise the holder's eye is used, so the
            // vent faces away from the holder.
            Vec3 fromEye = face.subtract(c.firstPerson() ? cam : p.getEyePosition());
            if (out.dot(fromEye) < 0) { // vent points back at the viewer -> flip it and shift the face anchor
                out = out.scale(-1);
                // After the flip, the anchor moves to −0.45 in item z, toward the opposite side of
                // the board.
                face = world(c, camRot, cam, -0.5, -0.5, -0.45);
            }
            // Actively blocking with this shield brightens the vent slightly.
            InteractionHand hand = c.leftHand() == (p.getMainArm() == HumanoidArm.LEFT)
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            if (p.isUsingItem() && p.getUsedItemHand() == hand
                    && p.getUseItem().getItem() instanceof ShieldItem) {
                boost = 1.2f;
            }
        }

        // Six vents, each born at a different board point (golden-angle spread) and
        // staggered in phase, drifting outward along a curling path.
        Vec3 rightB = direction(c, camRot, 1, 0, 0);
        Vec3 upB = direction(c, camRot, 0, 1, 0);
        double spanX = su * 0.30;
        double spanY = su * 0.48;
        double reach = su * 0.85;
        // 2.39996 rad is the golden angle, so six vents spread over the board without lining up.
        final int VENTS = 6;
        for (int i = 0; i < VENTS; i++) {
            Vec3 born = face.add(rightB.scale(Math.sin(i * 2.39996) * spanX))
                .add(upB.scale(Math.cos(i * 2.39996) * spanY));
            // Each vent cycles in about 19 ticks. The 0.167 offset staggers the six vents evenly
            // across the cycle.
            float u = (now * 0.052f + i * 0.167f) % 1f;
            Vec3 prevP = null;
            int np = 3;
            for (int k = 0; k <= np; k++) {
                // Trailing points lag by 0.1 and clamp at 0. Early in the cycle they bunch at the
                // birth point and make zero-length segments.
                float tk = Math.max(0, u - k * 0.10f);
                // Drift lateral to the outward axis so the vent curls as it rises.
                double curl = Math.sin(tk * 9.0 + i * 1.3) * su * 0.08 * tk;
                double lift = Math.cos(tk * 7.0 + i * 2.1) * su * 0.07 * tk;
                Vec3 p = born.add(out.scale(su * 0.03 + tk * reach))
                    .add(rightB.scale(curl)).add(upB.scale(lift));
                if (prevP != null) {
                    FxGeometry.segment(b, cam, L, U, prevP, p, 0.05f * (1f - u * 0.4f),
                        (k % 2 == 0) ? glow : core, (0.6f + 0.3f * breath) * (1f - u) * boost);
                }
                prevP = p;
            }
        }

        // One ring releasing outward on a periodic beat.
        float u = (now * 0.045f) % 1f;
        // The ring grows from 0.12 to 0.46 su while it moves out and fades over about 22 ticks.
        double rr = su * (0.12 + u * 0.34);
        Vec3 ctr = face.add(out.scale(su * (0.05 + u * 0.16)));
        Vec3 prevP = null;
        int n = 8;
        for (int k = 0; k <= n; k++) {
            double ang = (double) k / n * Math.PI * 2 + now * 0.05;
            Vec3 p = ctr.add(rightB.scale(Math.cos(ang) * rr)).add(upB.scale(Math.sin(ang) * rr));
            if (prevP != null) FxGeometry.segment(b, cam, L, U, prevP, p, 0.04f, glow, (0.55f + 0.25f * breath) * (1f - u) * boost);
            prevP = p;
        }
        // Crown flare rides just in front of the face.
        Vec3 crown = face.add(out.scale(su * 0.04));
        FxGeometry.spark(b, cam, L, U, crown.x, crown.y, crown.z, 0.11f, core, glow, (0.4f + 0.35f * breath) * boost);

        // Type accent on crackle beats: a rotating span across the board, lifted
        // out in front of the face, at the vent's boost brightness.
        if (!c.firstPerson() && crackling(now, c.entityId(), breath)) {
            double aa = now * 0.045 + c.entityId() * 0.7;
            Vec3 lift = out.scale(su * 0.06);
            Vec3 e0 = face.add(rightB.scale(Math.cos(aa) * spanX * 1.15))
                .add(upB.scale(Math.sin(aa) * spanY * 1.15)).add(lift);
            Vec3 e1 = face.add(rightB.scale(-Math.cos(aa) * spanX * 1.15))
                .add(upB.scale(-Math.sin(aa) * spanY * 1.15)).add(lift);
            // Fire rises along the vent direction, so its flames clear the mesh.
            crackleAccent(b, cam, L, U, type, e0, e1, glow, core, now, c.entityId(), boost, out);
        }
    }

    // ---- bow: grip current + drawn string ----

    /**
     * Three helical strands twine the grip, a grip spark marks the handle, and
     * three embers orbit it; all brighten with the draw. On true bows (not
     * crossbows) a string runs from limb tip to a nock that slides back with the
     * charge, two tracers run along it, and a star twinkles at each limb tip.
     * While drawing, a charge ring condenses around the grip.
     */
    private static void bowGrip(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                Minecraft mc, Capture c, Quaternionf camRot,
                                String type, int glow, int core, float breath,
                                float now, double su) {
        float charge = 0f;
        if (mc.level.getEntity(c.entityId()) instanceof Player p) {
            InteractionHand hand = c.leftHand() == (p.getMainArm() == HumanoidArm.LEFT)
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            if (p.isUsingItem() && p.getUsedItemHand() == hand
                    && p.getUseItem().getItem() instanceof ProjectileWeaponItem) {
                // Charge reaches full at 20 use ticks, for example 10 ticks gives 0.5. It stays 0
                // unless this hand is the one using a projectile weapon.
                charge = Math.min(1f, p.getTicksUsingItem() / 20f);
            }
        }
        // String, nock and tracers only on true bows.
        boolean trueBow = c.stack().getItem() instanceof BowItem;

        Vec3 tipA = world(c, camRot, cam, -0.40, -0.40, 0);
        Vec3 tipB = world(c, camRot, cam, 0.40, 0.40, 0);
        Vec3 gripA = world(c, camRot, cam, -0.14, -0.14, 0);
        Vec3 gripB = world(c, camRot, cam, 0.14, 0.14, 0);
        Vec3 mid = gripA.add(gripB).scale(0.5);
        Vec3 gax = gripB.subtract(gripA);
        double glen = gax.length();
        if (glen < 1.0e-4) return;
        gax = gax.scale(1.0 / glen);
        // The reference axis falls back to the item X direction for a near-vertical grip.
        Vec3 ref = Math.abs(gax.y) > 0.9 ? direction(c, camRot, 1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 p1 = gax.cross(ref).normalize();
        Vec3 p2 = gax.cross(p1).normalize();

        // At full breath and full charge burn is 1.25. Alpha above 1 is passed on as is.
        float burn = 0.55f + 0.35f * breath + 0.35f * charge;
        double rr = su * (0.12 + charge * 0.02); // the grip swells a touch as it loads
        // Helical current twining the grip, alternating spin direction per strand.
        for (int strand = 0; strand < 3; strand++) {
            double dir = (strand % 2 == 0) ? 1 : -1;
            Vec3 prevP = null;
            int n = 5;
            for (int k = 0; k <= n; k++) {
                double t = (double) k / n;
                // Strands are 120° apart, and every other strand spins the opposite way.
                double a = dir * (now * 0.34 + t * 4.2) + strand * (Math.PI * 2 / 3);
                Vec3 p = gripA.add(gax.scale(t * glen))
                    .add(p1.scale(Math.cos(a) * rr)).add(p2.scale(Math.sin(a) * rr));
                if (prevP != null) {
                    FxGeometry.segment(b, cam, L, U, prevP, p, 0.042f,
                        (k % 2 == 0) ? glow : core,
                        burn * (0.8f + 0.2f * (float) Math.sin(t * Math.PI)));
                }
                prevP = p;
            }
        }
        // One clean grip core marking the handle.
        FxGeometry.spark(b, cam, L, U, mid.x, mid.y, mid.z, 0.08f + charge * 0.04f, core, glow, burn);

        if (trueBow) {
            // The string: tip to a nock that slides back with the charge, then on to the far tip.
            Vec3 perpD = direction(c, camRot, 1, -1, 0);
            Vec3 sA = tipA.add(perpD.scale(su * 0.16));
            Vec3 sB = tipB.add(perpD.scale(su * 0.16));
            Vec3 chord = sA.add(sB).scale(0.5);
            // The nock pulls back along the same offset direction as the string, from 0.04 to 0.66
            // su at full charge.
            Vec3 nock = chord.add(perpD.scale(su * (0.04 + 0.62 * charge)));
            float sAlpha = 0.35f + 0.25f * breath + 0.45f * charge;

            int strand = 3;
            Vec3 prevStr = sA;
            for (int k = 1; k <= strand; k++) {
                Vec3 ps = sA.lerp(nock, (double) k / strand);
                FxGeometry.segment(b, cam, L, U, prevStr, ps, 0.035f, glow, sAlpha);
                prevStr = ps;
            }
            for (int k = 1; k <= strand; k++) {
                Vec3 ps = nock.lerp(sB, (double) k / strand);
                FxGeometry.segment(b, cam, L, U, prevStr, ps, 0.035f, glow, sAlpha);
                prevStr = ps;
            }
            // Two tracers running along the drawn string.
            for (int i = 0; i < 2; i++) {
                float pk = (now * 0.11f + i * 0.5f) % 1f;
                // Tracers are clamped to the string ends, so they shorten when they reach a limb
                // tip.
                Vec3 q0 = onDrawnString(sA, nock, sB, Math.max(0, pk - 0.07f));
                Vec3 q1 = onDrawnString(sA, nock, sB, Math.min(1, pk + 0.07f));
                FxGeometry.segment(b, cam, L, U, q0, q1, 0.050f, core, 0.9f * (0.6f + 0.4f * breath));
            }
            FxGeometry.spark(b, cam, L, U, nock.x, nock.y, nock.z, 0.06f + charge * 0.05f, core, glow,
                0.5f + 0.5f * charge);

            // Stars at both limb tips, twinkling in opposite phase.
            float tw = 0.5f + 0.5f * (float) Math.sin(now * 0.4);
            float flare = 0.12f + charge * 0.08f;
            FxGeometry.starBurst(b, cam, L, U, tipA.x, tipA.y, tipA.z, flare, 0.05f, 5, glow, core, 0.5f + 0.3f * tw + 0.2f * charge, now * 0.1f);
            FxGeometry.starBurst(b, cam, L, U, tipB.x, tipB.y, tipB.z, flare, 0.05f, 5, glow, core, 0.5f + 0.3f * (1f - tw) + 0.2f * charge, -now * 0.1f);
        }

        // Three orbiting grip embers at all charge levels.
        for (int i = 0; i < 3; i++) {
            double a = now * (0.16 + i * 0.03) + i * (Math.PI * 2 / 3);
            double along = Math.sin(now * 0.07 + i * 2.1);
            Vec3 emb = mid.add(gax.scale(along * su * 0.34))
                .add(p1.scale(Math.cos(a) * su * 0.22)).add(p2.scale(Math.sin(a) * su * 0.22));
            FxGeometry.spark(b, cam, L, U, emb.x, emb.y, emb.z, 0.06f, core, glow, 0.45f + 0.35f * breath);
        }

        // Type accent on crackle beats: tip to tip on a true bow, across the grip otherwise.
        if (!c.firstPerson() && crackling(now, c.entityId(), breath)) {
            // Crossbows have no string, so their accent spans just the grip.
            Vec3 e0 = trueBow ? tipA : gripA, e1 = trueBow ? tipB : gripB;
            crackleAccent(b, cam, L, U, type, e0, e1, glow, core, now, c.entityId(), 1f, null);
        }

        // The condensing charge ring while drawing.
        if (charge > 0.05f) {
            float rgc = 1f - (now * 0.09f) % 1f;
            double rrc = su * (0.14 + rgc * 0.42);
            Vec3 ring = null;
            int rn = 8;
            for (int k = 0; k <= rn; k++) {
                double ang = (double) k / rn * Math.PI * 2 - now * 0.12;
                Vec3 p = mid.add(p1.scale(Math.cos(ang) * rrc)).add(p2.scale(Math.sin(ang) * rrc));
                if (ring != null) FxGeometry.segment(b, cam, L, U, ring, p, 0.035f, core, charge * (1f - rgc) * 0.9f);
                ring = p;
            }
        }
    }

    /** Point on the drawn string {@code sA → nock → sB} at {@code t} in [0,1]. */
    private static Vec3 onDrawnString(Vec3 sA, Vec3 nock, Vec3 sB, double t) {
        // The parameter is split at 0.5, so each half of the string gets the same range of t
        // whatever the lengths of the two halves.
        return t < 0.5 ? sA.lerp(nock, t * 2.0) : nock.lerp(sB, (t - 0.5) * 2.0);
    }

    /**
     * Result is always in [0,1) even for negative input, unlike the % 1f used elsewhere.
     */
    private static float frac(float v) { return v - (float) Math.floor(v); }
}
