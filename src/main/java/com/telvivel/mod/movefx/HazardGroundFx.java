/*
 * Client-side renderer for four ground hazard kinds, each drawn as seeded procedural geometry
 * inside a circular patch tied to one of two sides. accept parses a pipe-separated key and either
 * creates a patch or eases an existing one toward the new position, then sync reconciles that
 * patch's hazard list with the kinds named in the key. tick runs once per client tick: it advances
 * ages and fades, retires expired patches and hazards, and rescans nearby AbstractBaseEntity
 * bodies. render then draws every live patch, and clear uses those body arrays so pieces
 * overlapping a body fade or vanish. All state lives in the static LIVE list.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractBaseEntity;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.ModelSpan;
import com.telvivel.mod.combat.fx.WorldBossGiant;
import com.telvivel.mod.rig.BodyVolume;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * All members are static and the constructor is private, so the class is never instantiated.
 */
public final class HazardGroundFx {

    private static final int STONE_BODY = 0xFF8FA0B4;
    private static final int STONE_SHADE = 0xFF5C6673;
    private static final int STONE_EDGE = 0xFFD9E2F0;
    private static final int STONE_DUST = 0xFF9A8F80;
    private static final int STONE_COLD = 0xFFAFC8E0;

    private static final int IRON_BODY = 0xFF7E8690;
    private static final int IRON_EDGE = 0xFFE4ECF6;
    private static final int IRON_SCUFF = 0xFFBFA271;

    private static final int VENOM_NEEDLE = 0xFF8A3BC8;
    private static final int VENOM_DEEP = 0xFF6A2C9E;
    private static final int STAIN_WET = 0xFF74C23A;

    private static final int STAIN_RIM = 0xFF5A2A86;
    private static final int STAIN_LIP = 0xFF8FE04A;
    private static final int VENOM_BEAD = 0xFFD8FFA0;

    private static final int SILK_STRAND = 0xFFC4CCC0;
    private static final int SILK_DIM = 0xFF77806F;
    private static final int SILK_BEAD = 0xFFF2F8E8;
    private static final int PEG_KNOT = 0xFF9A8C6E;

    /**
     * Hazards ramp up over 20 ticks of age. Patches and hazards lose 1/26 of their fade per tick,
     * so they fade out in 26 ticks. shown moves 1/14 of a layer per tick, so a change of one layer
     * takes 14 ticks.
     */
    private static final int FADE_IN_TICKS = 20;
    private static final int FADE_OUT_TICKS = 26;
    private static final float THICKEN_TICKS = 14f;

    /**
     * A repeat accept moves the centre and radius 12% of the way toward the new values. For
     * example, a radius of 8 with a new value of 10 becomes 8.24. Messages within 10 blocks on the
     * same side update the same patch, and at most 6 patches live at once.
     */
    private static final double CENTRE_EASE = 0.12;
    private static final double SAME_PATCH = 10;
    private static final int MAX_PATCHES = 6;

    /**
     * Every hazard's ground level is centre.y plus this small lift.
     */
    private static final double LIFT = 0.035;

    /**
     * BODY_MARGIN pads each body's footprint radius and is also passed to posed-shape clearance.
     * Within 76% of that padded radius a point is fully hidden, and BODY_SOFT is the softening
     * width handed to the shape.
     */
    private static final double BODY_MARGIN = 0.18;

    private static final double BODY_FEATHER = 0.76;

    private static final double BODY_SOFT = 0.14;

    /**
     * Pieces whose clearance is at or below 0.05 are skipped rather than drawn almost invisible.
     */
    private static final float CLEAR_CUTOFF = 0.05f;

    private static final double BODY_HEAD_ROOM = 0.1;

    /**
     * Shared empty arrays mean a patch allocates body storage only once findBodies first finds an
     * entity.
     */
    private static final double[] NO_BODIES = new double[0];

    private static final BodyVolume.Shape[] NO_SHAPES = new BodyVolume.Shape[0];

    /**
     * Detail is cut by distance in steps of 34 blocks; see Patch.detail.
     */
    private static final double DETAIL_RANGE = 34;

    /**
     * Patches are appended in creation order, so index 0 is always the oldest and the first
     * evicted.
     */
    private static final List<Patch> LIVE = new ArrayList<>();

    /**
     * Stones hover between 1.15 and 1.50 above ground on a ring at 74% of the patch radius. Each
     * stone's ring radius varies by up to 5% of the patch radius either way. The whole ring turns
     * 0.0045 rad per tick.
     */
    private static final double STONE_LOW = 1.15;
    private static final double STONE_SPAN = 0.35;
    private static final double STONE_RING = 0.74;
    private static final double STONE_RING_SLOP = 0.05;
    private static final double STONE_ORBIT_SPEED = 0.0045;
    private static final double STONE_TUMBLE_SPEED = 0.019;
    private static final int STONE_POINTS = 3;
    private static final int STONE_DUST_SIDES = 7;
    private static final int STONE_BAND_SIDES = 40;

    private HazardGroundFx() {}

    /**
     * wire is the lowercase name matched in the key. furniture is how many random slots layout
     * fills. maxLayers caps the layer count that sync and the constructor accept.
     */
    private enum Kind {

        SPIKES("spikes", 52, 3),

        TOXIC_SPIKES("toxicspikes", 18, 2),

        STICKY_WEB("stickyweb", 9, 1),

        STEALTH_ROCK("stealthrock", 9, 1);

        final String wire;

        final int furniture;

        final int maxLayers;

        Kind(String wire, int furniture, int maxLayers) {
            this.wire = wire;
            this.furniture = furniture;
            this.maxLayers = maxLayers;
        }

        /**
         * Returns null for an unknown name, and sync silently skips such entries.
         */
        static Kind of(String name) {
            for (Kind k : values()) {
                if (k.wire.equals(name)) return k;
            }
            return null;
        }
    }

    /**
     * One hazard kind inside a patch. Its per-slot random arrays are fixed at construction, and
     * its timing fields are advanced by tickHazards.
     */
    private static final class Hazard {
        final Kind kind;

        final long seed;

        /**
         * layers is the target set by sync. shown is the displayed, fractional value that
         * tickHazards eases toward it, and draw code sizes and counts from shown.
         */
        int layers;

        float shown;

        float age;

        float fade;

        boolean dying;

        /**
         * Parallel per-slot arrays of length kind.furniture. The float arrays hold values in
         * [0,1), while ux and uz hold a point in the unit disc.
         */
        double[] ux, uz;

        float[] turn;

        float[] stretch;

        float[] lift;

        float[] weight;

        float[] rim;

        double[] webAng;

        double hubX, hubZ;

        /**
         * Clamps layers to 1..maxLayers. shown starts equal to layers, so a newly laid hazard
         * appears at full thickness instead of growing from zero.
         */
        Hazard(Kind kind, int layers, long seed) {
            this.kind = kind;
            this.layers = Math.max(1, Math.min(kind.maxLayers, layers));
            this.seed = seed;

            this.shown = this.layers;
            layout();
        }

        /**
         * Fully determined by seed. The order of Random calls matters, because rim and webAng
         * consume values after the slot loop. Reordering the calls changes every layout, while
         * keeping them gives the same arrangement each time a hazard is rebuilt with the same
         * seed.
         */
        private void layout() {
            int n = kind.furniture;
            ux = new double[n];
            uz = new double[n];
            turn = new float[n];
            stretch = new float[n];
            lift = new float[n];
            weight = new float[n];
            Random rnd = new Random(seed);
            for (int i = 0; i < n; i++) {

                // sqrt keeps points evenly spread over the unit disc
                double r = Math.sqrt(rnd.nextDouble());
                double ang = rnd.nextDouble() * Math.PI * 2;
                ux[i] = Math.cos(ang) * r;
                uz[i] = Math.sin(ang) * r;
                turn[i] = rnd.nextFloat();
                stretch[i] = rnd.nextFloat();
                lift[i] = rnd.nextFloat();
                weight[i] = rnd.nextFloat();
            }
            // Only toxic spikes get a rim: 22 lobe radii between 0.62 and 1.0 of the stain radius.
            // The stain and lip helpers return early when rim is null.
            if (kind == Kind.TOXIC_SPIKES) {

                rim = new float[STAIN_LOBES];
                for (int i = 0; i < rim.length; i++) rim[i] = 0.62f + rnd.nextFloat() * 0.38f;
            }
            // Anchors sit in evenly spaced slots of 2π/9, each shifted by up to ±0.175 of a slot.
            // For example, i=2 with turn 0.9 gives (2 + 0.14) × slot.
            if (kind == Kind.STICKY_WEB) {

                webAng = new double[n];
                double slot = Math.PI * 2 / n;
                for (int i = 0; i < n; i++) {

                    webAng[i] = (i + WEB_ANCHOR_JITTER * (turn[i] - 0.5)) * slot;
                }

                // The hub's offset direction is random and its length is 0.26. stickyWeb
                // multiplies that by the web span, so the hub sits off-centre.
                double off = rnd.nextDouble() * Math.PI * 2;
                hubX = Math.cos(off) * WEB_HUB_OFFSET;
                hubZ = Math.sin(off) * WEB_HUB_OFFSET;
            }
        }

        /**
         * Age ramp times fade. For example, age 10 with fade 1 gives 0.5, and any age of 20 or
         * more gives just fade.
         */
        float presence() {
            return Math.min(1f, age / FADE_IN_TICKS) * fade;
        }
    }

    /**
     * One hazard area for one side, holding its hazards and a per-tick snapshot of nearby bodies
     * used to hide overlapping geometry.
     */
    private static final class Patch {
        final int side;

        /**
         * Parallel arrays valid only for indices below bodies. Their capacity can exceed bodies
         * because they are reused between scans.
         */
        double[] bodyX = NO_BODIES, bodyZ = NO_BODIES, bodyR = NO_BODIES;

        double[] bodyTop = NO_BODIES, bodyReachTop = NO_BODIES;

        BodyVolume.Shape[] bodyShape = NO_SHAPES;
        int bodies;

        final long seed;

        final List<Hazard> hazards = new ArrayList<>();

        Vec3 centre;

        double radius;

        /**
         * hold counts down once per tick from the duration given to accept, and each accept resets
         * it. When it reaches 0 the patch starts dying.
         */
        float age, hold;

        boolean dying;

        float fade;

        Patch(int side, Vec3 centre, double radius, long seed) {
            this.side = side;
            this.centre = centre;
            this.radius = radius;
            this.seed = seed;
        }

        /**
         * A new patch starts at fade 1, so the patch shows at once. Gradual appearance comes from
         * each hazard's age ramp instead.
         */
        float presence() {
            return fade;
        }

        /**
         * Returns a reduced count for far viewers. With full=52, a player 50 blocks away gets 26,
         * at 80 blocks gets 13, at 90 blocks still 13, and beyond 102 blocks gets 6. With no
         * player the full count is returned.
         */
        int detail(int full) {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) return full;
            double d = Math.sqrt(player.distanceToSqr(centre.x, centre.y, centre.z));
            if (d <= DETAIL_RANGE) return full;
            if (d <= DETAIL_RANGE * 2) return Math.max(2, full / 2);
            if (d <= DETAIL_RANGE * 3) return Math.max(2, full / 4);
            return Math.max(1, full / 8);
        }

        /**
         * Counts hazards whose fade is above 0, which includes dying ones until they are removed.
         * The result is never below 1, so callers can treat it as a divisor-like weight.
         */
        int crowd() {
            int n = 0;
            for (Hazard h : hazards) {
                if (h.fade > 0) n++;
            }
            return Math.max(1, n);
        }

        /**
         * Rebuilds the body snapshot that clear reads during render. It runs every tick from tick,
         * so render always sees the previous tick's bodies.
         */
        void findBodies() {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) {
                bodies = 0;
                return;
            }
            // The box spans the patch radius horizontally, 3 blocks below the centre and 8 above,
            // so bodies standing on a higher ledge are still caught.
            AABB box =
                    new AABB(
                            centre.x - radius, centre.y - 3, centre.z - radius,
                            centre.x + radius, centre.y + 8, centre.z + radius);
            List<Entity> found =
                    mc.level.getEntities(
                            (Entity) null, box, e -> !e.isRemoved() && e instanceof AbstractBaseEntity);
            // Arrays only grow, so a scan that finds fewer bodies reuses the larger arrays.
            int n = found.size();
            if (bodyX.length < n) {
                bodyX = new double[n];
                bodyZ = new double[n];
                bodyR = new double[n];
                bodyTop = new double[n];
                bodyReachTop = new double[n];
                bodyShape = new BodyVolume.Shape[n];
            }
            for (int i = 0; i < n; i++) {
                AbstractBaseEntity mon = (AbstractBaseEntity) found.get(i);

                // Giants use growth 1. Other entities use their scale clamped to 0.35..4, or 1
                // when the scale is at or below 0.01.
                float raw = mon.getPixelmonScale();
                float growth =
                        WorldBossGiant.isGiant(mon)
                                ? 1f
                                : (raw > 0.01f ? Mth.clamp(raw, 0.35f, 4f) : 1f);
                float span = ModelSpan.correction(mon.getPokemon());
                bodyX[i] = mon.getX();
                bodyZ[i] = mon.getZ();
                // Footprint radius is half the drawn width times growth and span, plus the margin.
                // For example, width 1.2, growth 1 and span 1 give 0.6 + 0.18 = 0.78.
                bodyR[i] = AbstractMoveFx.drawnWidth(mon) * 0.5 * growth * span + BODY_MARGIN;
                bodyTop[i] = mon.getY() + AbstractMoveFx.drawnHeight(mon) * growth + BODY_HEAD_ROOM;

                // The shape is requested before it is read. body may return null, in which case
                // only the footprint circle applies.
                BodyVolume.want(mon.getId());
                bodyShape[i] = BodyVolume.body(mon.getId());
                double posed = BodyVolume.top(mon.getId());
                // The reach top is the higher of the posed top plus head room and the box top.
                // Points above it skip this body entirely.
                bodyReachTop[i] = posed > bodyTop[i] ? posed + BODY_HEAD_ROOM : bodyTop[i];
            }

            // Entries past n are never read once bodies is set, and nulling them stops the array
            // from holding old shapes.
            Arrays.fill(bodyShape, n, bodyShape.length, null);
            bodies = n;
        }

        // 0 inside a nearby body, 1 clear of all bodies, soft in between
        float clear(double x, double y, double z) {
            if (bodies == 0) return 1f;
            float keep = 1f;
            for (int i = 0; i < bodies; i++) {

                // A point above everything this body can reach is unaffected by it.
                if (y > bodyReachTop[i]) continue;

                // The footprint circle only hides points up to the box top. Above that, only the
                // posed shape can lower clearance.
                float f = y <= bodyTop[i] ? circle(i, x, z) : 1f;
                BodyVolume.Shape shape = bodyShape[i];
                if (shape != null) {
                    float posed = shape.clearance(x, y, z, BODY_MARGIN, BODY_SOFT);
                    // A negative shape result is ignored. Otherwise the shape can only lower the
                    // value, never raise it above the circle's value.
                    if (posed >= 0f && posed < f) f = posed;
                }
                if (f < keep) keep = f;
                // The minimum cannot go below 0, so scanning stops as soon as any body fully hides
                // the point.
                if (keep <= 0f) return 0f;
            }
            return keep;
        }

        /**
         * Horizontal-only falloff: 0 inside 76% of the radius, then linear to 1 at the radius. For
         * example, r=1 and d=0.88 give (0.88 − 0.76)/0.24 = 0.5.
         */
        private float circle(int i, double x, double z) {
            double dx = x - bodyX[i], dz = z - bodyZ[i];
            double d = Math.sqrt(dx * dx + dz * dz);
            double r = bodyR[i];
            if (d >= r) return 1f;
            double inner = r * BODY_FEATHER;
            return d <= inner ? 0f : (float) ((d - inner) / (r - inner));
        }

        float clear(Vec3 at) {
            return clear(at.x, at.y, at.z);
        }
    }

    // key: primehazard|side|kind[:layers],...[|radius*10[|fresh]]
    public static void accept(String key, double x, double y, double z, int duration) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || key == null) return;
        String[] parts = key.split("\\|");
        if (parts.length < 3) return;
        if (!"primehazard".equals(parts[0].trim().toLowerCase(Locale.ROOT))) return;

        // side is forced to 0 or 1, so a bad or out-of-range value lands on one of the two sides.
        int side = Math.max(0, Math.min(1, parseInt(parts[1])));
        String kinds = parts[2].trim().toLowerCase(Locale.ROOT);
        // The key carries radius times ten, so "85" gives 8.5. A missing or unparsable value, or
        // anything under 2 blocks, falls back to 8.
        double radius = parts.length > 3 ? parseInt(parts[3]) / 10.0 : 8;
        if (radius < 2) radius = 8;
        // fresh only controls whether newly laid or thickened hazards play a placement sound.
        boolean fresh = parts.length > 4 && parseInt(parts[4]) != 0;

        Vec3 at = new Vec3(x, y, z);
        Patch patch = null;
        // Only the first patch on the same side within 10 blocks is reused, and later near matches
        // are ignored.
        for (Patch p : LIVE) {
            if (p.side == side && p.centre.distanceToSqr(at) <= SAME_PATCH * SAME_PATCH) {
                patch = p;
                break;
            }
        }

        // "none" or an empty list retires the matched patch and all its hazards through the normal
        // fade-out. It does nothing when no patch matches.
        if (kinds.equals("none") || kinds.isEmpty()) {
            if (patch != null) {
                patch.dying = true;
                for (Hazard h : patch.hazards) h.dying = true;
            }
            return;
        }

        if (patch == null) {
            // When full, the oldest patch is dropped at once without fading.
            if (LIVE.size() >= MAX_PATCHES) LIVE.remove(0);
            // The seed depends only on side, so a patch recreated on the same side reproduces the
            // same hazard layouts.
            patch = new Patch(side, at, radius, (long) side * 977 + 1592597035L);

            patch.fade = 1f;
            LIVE.add(patch);
        } else {

            // Easing rather than jumping keeps a patch from snapping when repeated messages report
            // slightly different positions. Clearing dying revives a patch that was fading out.
            patch.centre = patch.centre.add(at.subtract(patch.centre).scale(CENTRE_EASE));
            patch.radius += (radius - patch.radius) * CENTRE_EASE;
            patch.dying = false;
        }
        // The timeout is reset on every accept, including for an existing patch.
        patch.hold = duration;

        sync(patch, kinds, fresh);
    }

    /**
     * Reconciles a patch's hazards with a comma list of kind[:layers] entries. Listed kinds are
     * laid or updated, and every other kind already present is marked dying.
     */
    private static void sync(Patch patch, String kinds, boolean fresh) {

        boolean[] seen = new boolean[Kind.values().length];
        for (String entry : kinds.split(",")) {
            String[] pair = entry.trim().split(":");
            Kind kind = Kind.of(pair[0].trim());
            if (kind == null) continue;
            // A missing, unparsable or non-positive layer count becomes 1, and counts above the
            // kind's maximum are cut to it. A kind listed twice takes the last entry's count.
            int layers = pair.length > 1 ? parseInt(pair[1]) : 1;
            if (layers < 1) layers = 1;
            layers = Math.min(kind.maxLayers, layers);

            seen[kind.ordinal()] = true;
            Hazard found = null;
            for (Hazard h : patch.hazards) {
                if (h.kind == kind) {
                    found = h;
                    break;
                }
            }
            if (found == null) {
                // The hazard seed mixes the patch seed with the kind, so kinds in one patch lay
                // out differently but reproducibly.
                Hazard laid = new Hazard(kind, layers, patch.seed * 31L + kind.ordinal() * 8191L);

                laid.fade = 1f;
                patch.hazards.add(laid);
                // Keeping hazards sorted by kind fixes the draw order regardless of message order.
                patch.hazards.sort((p, q) -> p.kind.ordinal() - q.kind.ordinal());
                if (fresh) onset(patch, kind, 1f);
            } else {
                // The sound plays only when the layer count rises on a fresh message, and it
                // pitches higher with more layers. Reviving a dying hazard lets its fade climb
                // back from wherever it had dropped.
                if (fresh && layers > found.layers) onset(patch, kind, 1f + 0.18f * layers);
                found.layers = layers;
                found.dying = false;
            }
        }

        for (Hazard h : patch.hazards) {
            if (!seen[h.kind.ordinal()]) h.dying = true;
        }
    }

    /**
     * The final pitch is pitch × 0.75 capped at 2. For example, 3 layers give 1 + 0.54 = 1.54,
     * which is played at 1.155.
     */
    private static void onset(Patch patch, Kind kind, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        SoundEvent sound =
                switch (kind) {
                    case SPIKES -> SoundEvents.CHAIN_PLACE;
                    case TOXIC_SPIKES -> SoundEvents.SLIME_SQUISH;
                    case STICKY_WEB -> SoundEvents.WOOL_PLACE;
                    case STEALTH_ROCK -> SoundEvents.STONE_PLACE;
                };
        mc.level.playLocalSound(
                patch.centre.x, patch.centre.y, patch.centre.z,
                sound, SoundSource.AMBIENT, 0.34f, Math.min(2f, pitch * 0.75f), false);
    }

    /**
     * Returns 0 for any text Integer.parseInt rejects, so callers treat 0 as the missing case.
     */
    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Must run once per client tick. With no level it drops every patch, so nothing carries over
     * between worlds.
     */
    public static void tick() {
        if (Minecraft.getInstance().level == null) {
            LIVE.clear();
            return;
        }
        Iterator<Patch> it = LIVE.iterator();
        while (it.hasNext()) {
            Patch p = it.next();
            p.age++;
            // findBodies runs every tick for every live patch, even dying ones, so fading geometry
            // still respects bodies.
            p.hold--;
            p.findBodies();
            if (p.hold <= 0) p.dying = true;
            if (p.dying) {
                // At 1/26 per tick a fully shown patch is removed 26 ticks after it starts dying.
                // Its hazards stop ticking once it is removed.
                p.fade -= 1f / FADE_OUT_TICKS;
                if (p.fade <= 0) {
                    it.remove();
                    continue;
                }
            } else if (p.fade < 1f) {
                // Recovery after a revival takes 0.05 per tick, so from 0 it needs 20 ticks.
                p.fade = Math.min(1f, p.fade + 0.05f);
            }
            tickHazards(p);
        }
    }

    /**
     * Same fade rules as patches, applied per hazard. A removed hazard stops counting toward crowd
     * on the next render.
     */
    private static void tickHazards(Patch p) {
        Iterator<Hazard> it = p.hazards.iterator();
        while (it.hasNext()) {
            Hazard h = it.next();
            h.age++;
            if (h.dying) {
                h.fade -= 1f / FADE_OUT_TICKS;
                if (h.fade <= 0) {
                    it.remove();
                    continue;
                }
            } else if (h.fade < 1f) {
                h.fade = Math.min(1f, h.fade + 0.05f);
            }
            // shown walks toward layers by 1/14 per tick in either direction without overshooting.
            // Going from 1 to 3 layers takes 28 ticks.
            float step = 1f / THICKEN_TICKS;
            if (h.shown < h.layers) h.shown = Math.min(h.layers, h.shown + step);
            else if (h.shown > h.layers) h.shown = Math.max(h.layers, h.shown - step);
        }
    }

    /**
     * Drops every patch immediately, with no fade.
     */
    public static void clearAll() {
        LIVE.clear();
    }

    /**
     * Draws all patches into one buffer in camera-relative space. camLeft and camUp orient the
     * camera-facing segments and ribbons.
     */
    public static void render(
            VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        if (LIVE.isEmpty()) return;

        for (Patch p : LIVE) {
            float presence = p.presence();
            if (presence <= 0.01f) continue;

            int crowd = p.crowd();
            // More overlapping hazards make each one fainter: 1 keeps full alpha, 2 give 0.84, and
            // 3 or more give 0.72.
            float crowdAlpha = crowd <= 1 ? 1f : crowd == 2 ? 0.84f : 0.72f;
            for (Hazard h : p.hazards) {
                // Animation time is the hazard's own age plus the partial tick, so a newly laid
                // hazard starts its motion from zero.
                float t = h.age + partialTick;
                float alpha = presence * h.presence() * crowdAlpha;
                if (alpha <= 0.01f) continue;
                switch (h.kind) {
                    case SPIKES -> spikes(buffer, cam, p, h, crowd, alpha);
                    case TOXIC_SPIKES -> toxicSpikes(buffer, cam, p, h, t, crowd, alpha);
                    case STICKY_WEB -> stickyWeb(buffer, cam, camLeft, camUp, p, h, t, alpha);
                    case STEALTH_ROCK -> stealthRock(buffer, cam, camLeft, camUp, p, h, t, crowd, alpha);
                    default -> {}
                }
            }
        }
    }

    // thins out detail when several hazards share one patch
    private static int crowdCut(int crowd, int full) {
        // For example, full=52 gives 41 with two hazards and 31 with three, never dropping below
        // 2.
        if (crowd <= 1) return full;
        return crowd == 2 ? Math.max(2, full * 4 / 5) : Math.max(2, full * 3 / 5);
    }

    /**
     * Fixed light direction used to shade stone faces by how much each one faces it.
     */
    private static final Vec3 STONE_LIGHT = new Vec3(0.42, 0.78, 0.46).normalize();

    /**
     * Each stone corner coordinate is scaled by a random factor within ±42%.
     */
    private static final float STONE_ROUGH = 0.42f;

    /**
     * Each row lists the four corners of one box face. A corner index uses bit 0 for +x, bit 1 for
     * +y and bit 2 for +z.
     */
    private static final int[][] STONE_FACES = {
        {0, 1, 3, 2},
        {4, 6, 7, 5},
        {0, 2, 6, 4},
        {1, 5, 7, 3},
        {2, 3, 7, 6},
        {0, 4, 5, 1}
    };

    /**
     * Together with LEG_SPREAD this makes a unit-length leg direction, since 0.8165² + 0.5774² =
     * 1, so arm fully sets each leg's length.
     */
    private static final double TRIPOD_LIFT = 0.5773502691896258;

    private static final double LEG_SPREAD = 0.816496580927726;

    private static final double CALTROP_ARM = 0.20;

    /**
     * Scuffs use 5-sided rings and appear only while shown is at most 1.6, which in practice means
     * single-layer spikes.
     */
    private static final int SCUFF_SIDES = 5;

    private static final float SCUFF_CUTOFF = 1.6f;

    /**
     * Stain tuning: 22 rim lobes, an 11% breathing swing plus a second sheet that lags by 9%, lip
     * band from 88% to 100% of the rim radius, and needle height 0.46..0.84.
     */
    private static final int STAIN_LOBES = 22;
    private static final double STAIN_BREATH = 0.11;
    private static final double STAIN_BREATH_LAG = 0.09;
    private static final double STAIN_SECOND_SHEET = 1.08;
    private static final double STAIN_LIP_INNER = 0.88;
    private static final double NEEDLE_HEIGHT = 0.46;
    private static final double NEEDLE_SPAN = 0.38;
    private static final float NEEDLE_WIDTH = 0.032f;
    private static final int BEAD_SIDES = 4;
    /**
     * Web tuning: span is 86% of the patch radius, the hub is raised 0.52 and anchors 0.06, and
     * sag is 5.5% of the span. Radials have 8 points, the spiral has 3 rings with 2 points per
     * anchor gap, and midpoints bow out 6%.
     */
    private static final double WEB_SPAN = 0.86;
    private static final double WEB_HUB_OFFSET = 0.26;
    private static final double WEB_HUB_LIFT = 0.52;
    private static final double WEB_RIM_LIFT = 0.06;
    private static final double WEB_PEG_HEIGHT = 0.18;
    private static final double WEB_SAG_SHARE = 0.055;
    private static final double WEB_SAG_CAP = 0.5;
    private static final double WEB_ANCHOR_JITTER = 0.35;
    private static final int WEB_RADIAL_STEPS = 7;
    private static final int WEB_SPIRALS = 3;
    private static final int WEB_SPIRAL_SUB = 2;
    private static final double WEB_SPIRAL_BOW = 0.06;
    private static final float WEB_STRAND_WIDE = 0.03f;
    private static final float WEB_STRAND_FINE = 0.02f;
    private static final float WEB_BEAD = 0.032f;

    /**
     * Draws a ring of faceted stones orbiting above the patch. The pieces are a faint ground band,
     * links between neighbouring stones, and, per stone, a rough box, five shards and a dust band
     * below it.
     */
    private static void stealthRock(
            VertexConsumer b,
            Vec3 cam,
            Vector3f camLeft,
            Vector3f camUp,
            Patch p,
            Hazard h,
            float t,
            int crowd,
            float alpha) {
        // Gives 5 to 9 stones from the first slot's stretch. For example, 0.5 gives 7. Crowd and
        // distance may cut that, but never below 3.
        int count = 5 + (int) (h.stretch[0] * 4.999f);
        count = Math.max(3, p.detail(crowdCut(crowd, count)));
        double y0 = p.centre.y + LIFT;
        double drift = t * STONE_ORBIT_SPEED;
        double slot = Math.PI * 2 / count;

        // The ground band breathes by ±2% of its radius.
        float bandBreath = 0.98f + 0.04f * (float) Math.sin(t * 0.012);
        FxGeometry.ring(
                b, cam,
                p.centre.x, y0 + 0.004, p.centre.z,
                (float) (p.radius * STONE_RING) * bandBreath,
                0.10f, STONE_COLD, 0.12f * alpha, STONE_BAND_SIDES);

        Vec3[] seat = new Vec3[count];
        for (int i = 0; i < count; i++) {
            double angle = slot * i + drift;
            // orbit ranges from 0.69 to 0.79 of the patch radius. hover sits 1.15..1.50 above
            // ground with a ±0.09 bob.
            double orbit = p.radius * (STONE_RING + STONE_RING_SLOP * (h.stretch[i] - 0.5) * 2);
            double hover = y0 + STONE_LOW + STONE_SPAN * h.lift[i];
            hover += Math.sin(t * 0.012 + h.turn[i] * 6.283) * 0.09;
            seat[i] = new Vec3(p.centre.x + Math.cos(angle) * orbit, hover, p.centre.z + Math.sin(angle) * orbit);
        }

        // Each link joins stone i to the next one, wrapping to 0. Its alpha follows the less clear
        // of its two ends, so a link into a body fades out.
        for (int i = 0; i < count; i++) {
            Vec3 from = seat[i];
            Vec3 to = seat[(i + 1) % count];
            float link = Math.min(p.clear(from), p.clear(to));
            if (link <= CLEAR_CUTOFF) continue;
            FxGeometry.segment(
                    b, cam, camLeft, camUp, from, to, 0.018f, STONE_COLD, 0.16f * alpha * link);
        }

        for (int i = 0; i < count; i++) {
            Vec3 at = seat[i];
            float standing = p.clear(at);
            if (standing <= CLEAR_CUTOFF) continue;
            // Half sizes: hx is 0.20..0.36, hy is 0.72..1.06 of hx, and hz is 0.80..1.10 of hx.
            float hx = (float) (0.20 + 0.16 * h.weight[i]);
            float hy = hx * (0.72f + 0.34f * h.lift[i]);
            float hz = hx * (0.80f + 0.30f * h.stretch[i]);
            double spin = h.turn[i] * 6.283 + t * STONE_TUMBLE_SPEED * (0.7 + 0.6 * h.weight[i]);
            // A per-stone seed makes facetedStone rebuild the same jittered shape every frame, so
            // only spin changes.
            facetedStone(b, cam, camLeft, camUp, at, hx, hy, hz, h.seed + i * 7919L, spin, alpha * standing);

            // The nose points along the spin direction, tilted slightly up. A long shard goes
            // forward at 2.6 hx and a short one back at 1.05 hx.
            Vec3 nose = new Vec3(Math.cos(spin), 0.18, Math.sin(spin)).normalize();
            FxGeometry.shard(
                    b, cam, at, at.add(nose.scale(hx * 2.6)), hx * 0.30f,
                    STONE_SHADE, STONE_EDGE, 0.58f * alpha * standing);
            FxGeometry.shard(
                    b, cam, at, at.subtract(nose.scale(hx * 1.05)), hx * 0.26f,
                    STONE_SHADE, STONE_EDGE, 0.52f * alpha * standing);

            // Three more shards at 120° steps around the spin. Each borrows a neighbouring slot's
            // values for a random offset and a tilt between −1 and 1.
            for (int k = 0; k < 3; k++) {
                double pa =
                        spin
                                + (Math.PI * 2 / 3) * k
                                + h.weight[(i + k) % h.weight.length] * 1.2;
                double tilt = -1.0 + 2.0 * h.lift[(i + k) % h.lift.length];
                Vec3 out = new Vec3(Math.cos(pa), tilt, Math.sin(pa)).normalize();
                FxGeometry.shard(
                        b, cam, at, at.add(out.scale(hx * 1.75)), hx * 0.34f,
                        STONE_SHADE, STONE_EDGE, 0.55f * alpha * standing);
            }

            // The dust band sits 1.6 hy below the stone, spanning latitudes −0.9 to 0.25.
            FxGeometry.sphereBand(
                    b, cam, at.subtract(0, hy * 1.6, 0), new Vec3(0, 1, 0), hx * 1.5f,
                    -0.9f, 0.25f, 2, STONE_DUST_SIDES, STONE_DUST, STONE_BODY,
                    0.10f * alpha * standing, 0.03f * alpha * standing);
        }
    }

    /**
     * Builds a rough box from a seed, shades each face by the fixed light, and highlights the edge
     * shared by the two brightest faces.
     */
    private static void facetedStone(
            VertexConsumer b,
            Vec3 cam,
            Vector3f camLeft,
            Vector3f camUp,
            Vec3 centre,
            float hx,
            float hy,
            float hz,
            long seed,
            double yaw,
            float alpha) {
        Random r = new Random(seed);
        double cy = Math.cos(yaw);
        double sy = Math.sin(yaw);
        Vec3[] v = new Vec3[8];
        // Corner i takes ±hx, ±hy and ±hz from its index bits, each scaled by its own random
        // factor. The shape depends only on seed.
        for (int i = 0; i < 8; i++) {
            double x =
                    ((i & 1) == 0 ? -hx : hx)
                            * (1 + (r.nextDouble() - 0.5) * 2 * STONE_ROUGH);
            double y =
                    ((i & 2) == 0 ? -hy : hy)
                            * (1 + (r.nextDouble() - 0.5) * 2 * STONE_ROUGH);
            double z =
                    ((i & 4) == 0 ? -hz : hz)
                            * (1 + (r.nextDouble() - 0.5) * 2 * STONE_ROUGH);
            // Rotation about the vertical axis by yaw. y is left untouched.
            v[i] = centre.add(x * cy - z * sy, y, x * sy + z * cy);
        }

        // track the two brightest faces so their shared edge can be highlighted
        int best = 0, second = 1;
        float bestLit = -1f, secondLit = -1f;
        for (int f = 0; f < STONE_FACES.length; f++) {
            int[] q = STONE_FACES[f];
            Vec3 n = v[q[1]].subtract(v[q[0]]).cross(v[q[2]].subtract(v[q[0]]));
            // Degenerate faces, whose jittered corners are nearly collinear, are skipped and
            // cannot become best or second.
            if (n.lengthSqr() < 1e-9) continue;
            n = n.normalize();
            // The absolute value shades faces the same whichever way their corner winding turns. A
            // floor of 0.12 keeps unlit faces from going fully dark.
            float dot = (float) Math.abs(n.dot(STONE_LIGHT));

            float lit = Math.max(0.12f, dot);
            int c = FxGeometry.lerpColor(STONE_SHADE, STONE_EDGE, lit);
            FxGeometry.quadFace(
                    b, cam,
                    v[q[0]].x, v[q[0]].y, v[q[0]].z,
                    v[q[1]].x, v[q[1]].y, v[q[1]].z,
                    v[q[2]].x, v[q[2]].y, v[q[2]].z,
                    v[q[3]].x, v[q[3]].y, v[q[3]].z,
                    c, 0.62f * alpha);
            if (lit > bestLit) {
                secondLit = bestLit;
                second = best;
                bestLit = lit;
                best = f;
            } else if (lit > secondLit) {
                secondLit = lit;
                second = f;
            }
        }

        // Adjacent box faces share exactly two corners, which become the edge ends. Opposite faces
        // share none, so e1 stays −1 and no highlight is drawn.
        int[] qa = STONE_FACES[best];
        int[] qb = STONE_FACES[second];
        int e0 = -1, e1 = -1;
        for (int i : qa) {
            for (int j : qb) {
                if (i == j) {
                    if (e0 < 0) e0 = i;
                    else if (e1 < 0 && i != e0) e1 = i;
                }
            }
        }
        if (e0 >= 0 && e1 >= 0) {
            FxGeometry.segment(
                    b, cam, camLeft, camUp, v[e0], v[e1], 0.012f, STONE_EDGE, 0.35f * alpha);
        }
    }

    /**
     * Scatters caltrops over the disc slots. More layers add more, larger caltrops packed closer
     * to the centre.
     */
    private static void spikes(VertexConsumer b, Vec3 cam, Patch p, Hazard h, int crowd, float alpha) {
        // Gives 22 at one layer, 37 at two and 52 at three, which equals the slot count. Crowd and
        // distance cuts then apply.
        int count = Math.round(22 + (h.shown - 1) * 15);
        count = Math.min(h.ux.length, p.detail(crowdCut(crowd, count)));
        double y0 = p.centre.y + LIFT;

        // Each layer above one adds 28% to caltrop size. spread shrinks from 0.92 to 0.66 of the
        // radius at three layers.
        double size = 1.0 + (h.shown - 1.0) * 0.28;

        double spread = p.radius * (0.92 - 0.13 * (h.shown - 1.0));
        boolean scuffs = h.shown <= SCUFF_CUTOFF;
        for (int i = 0; i < count; i++) {
            double x = p.centre.x + h.ux[i] * spread;
            double z = p.centre.z + h.uz[i] * spread;
            float arm = (float) (CALTROP_ARM * size * (0.82 + 0.36 * h.stretch[i]));
            // Raising the hub by arm × 0.5774 puts the lower end of every leg exactly at ground
            // level, since each leg's vertical part is arm × 0.5774.
            Vec3 hubAt = new Vec3(x, y0 + arm * TRIPOD_LIFT, z);
            double yaw = h.turn[i] * Math.PI * 2;
            float standing = p.clear(hubAt);
            if (standing > CLEAR_CUTOFF) {
                // Three full-length shards cross at the hub 120° apart. A hub hidden by a body
                // hides the whole caltrop, but not its scuff.
                for (int k = 0; k < 3; k++) {
                    double la = yaw + (Math.PI * 2 / 3) * k;
                    Vec3 axis =
                            new Vec3(
                                    Math.cos(la) * LEG_SPREAD, TRIPOD_LIFT, Math.sin(la) * LEG_SPREAD);
                    FxGeometry.shard(
                            b, cam,
                            hubAt.subtract(axis.scale(arm)), hubAt.add(axis.scale(arm)),
                            arm * 0.22f, IRON_BODY, IRON_EDGE,
                            0.58f * alpha * standing);
                }
            }
            // Only every fourth caltrop gets a ground scuff, and only while the hazard is thin.
            if (scuffs && (i & 3) == 0) {

                FxGeometry.ring(
                        b, cam,
                        x, y0 + 0.002, z,
                        arm * 1.5f, arm * 0.9f,
                        IRON_SCUFF, 0.08f * alpha, SCUFF_SIDES);
            }
        }
    }

    /**
     * Draws a breathing stain with a lip and centre disc, a second offset sheet once layered, and
     * venom needles with pulsing tip beads.
     */
    private static void toxicSpikes(
            VertexConsumer b, Vec3 cam, Patch p, Hazard h, float t, int crowd, float alpha) {
        double y0 = p.centre.y + LIFT;

        double breath = 1.0 + STAIN_BREATH * Math.sin(t * 0.02);
        // The stain radius is 0.62 of the patch radius at one layer and 0.78 at two.
        double stainR = p.radius * (0.62 + (h.shown - 1.0) * 0.16);

        stain(b, cam, p.centre, y0 + 0.006, h.rim, stainR * breath,
                STAIN_WET, STAIN_RIM, 0.22f * alpha, 0.10f * alpha);
        stainLip(b, cam, p.centre, y0 + 0.008, h.rim, stainR * breath, 0.16f * alpha, 0);
        // The second sheet fades in as shown goes from 1 to 2. It uses swapped colours and a rim
        // rotated by five lobes so it does not line up with the first.
        if (h.shown > 1.02f) {

            float join = Math.min(1f, h.shown - 1);
            double lag = 1.0 + STAIN_BREATH_LAG * Math.sin(t * 0.02 - 0.9);
            stainOffset(b, cam, p.centre, y0 + 0.010, h.rim,
                    stainR * lag * STAIN_SECOND_SHEET,
                    STAIN_RIM, STAIN_WET, 0.14f * alpha * join, 0.07f * alpha * join);
        }

        FxGeometry.disc(
                b, cam,
                new Vec3(p.centre.x, y0 + 0.014, p.centre.z), new Vec3(0, 1, 0),
                (float) (stainR * 0.42 * breath),
                14, STAIN_RIM, STAIN_WET, 0.15f * alpha, 0.08f * alpha);

        // Gives 9 needles at one layer and 18 at two, which equals the slot count.
        int count = Math.round(9 + (h.shown - 1) * 9);
        count = Math.min(h.ux.length, p.detail(crowdCut(crowd, count)));
        double reach = stainR * 0.74;
        for (int i = 0; i < count; i++) {
            double x = p.centre.x + h.ux[i] * reach;
            double z = p.centre.z + h.uz[i] * reach;
            Vec3 root = new Vec3(x, y0, z);
            // Lean is −0.11..0.11 horizontally in a random direction, so needles stand nearly
            // upright.
            double lean = h.lift[i] * 0.22 - 0.11;
            double la = h.turn[i] * Math.PI * 2;
            float height = (float) (NEEDLE_HEIGHT + NEEDLE_SPAN * h.stretch[i]);
            Vec3 tip =
                    root.add(Math.cos(la) * lean, height, Math.sin(la) * lean);
            // Clearance is sampled at the tip's x,z and half the needle height, giving one test
            // per needle.
            float standing = p.clear(tip.x, root.y + height * 0.5, tip.z);
            if (standing <= CLEAR_CUTOFF) continue;
            FxGeometry.shard(
                    b, cam, root, tip,
                    NEEDLE_WIDTH * (0.85f + 0.4f * h.weight[i]),
                    VENOM_DEEP, VENOM_NEEDLE, 0.66f * alpha * standing);
            // Tip beads pulse between 0.62 and 1.0 of their 0.048 radius, each with its own phase.
            float swell = 0.62f + 0.38f * (float) Math.sin(t * 0.035 + h.weight[i] * 6.283);
            FxGeometry.sphereBand(
                    b, cam, tip, new Vec3(0, 1, 0), 0.048f * swell,
                    (float) (-Math.PI / 2), (float) (Math.PI / 2), 1, BEAD_SIDES,
                    VENOM_NEEDLE, VENOM_BEAD,
                    0.55f * alpha * standing, 0.70f * alpha * standing);
        }
    }

    /**
     * An unrotated stain fan.
     */
    private static void stain(
            VertexConsumer b,
            Vec3 cam,
            Vec3 centre,
            double y,
            float[] rim,
            double radius,
            int inner,
            int outer,
            float alphaIn,
            float alphaOut) {
        stainWedges(b, cam, centre, y, rim, radius, inner, outer, alphaIn, alphaOut, 0);
    }

    /**
     * Draws a band from 88% of each lobe's radius out to its full radius. The inner edge is at 45%
     * alpha, so the lip fades toward the middle.
     */
    private static void stainLip(
            VertexConsumer b,
            Vec3 cam,
            Vec3 centre,
            double y,
            float[] rim,
            double radius,
            float alpha,
            int offset) {
        if (rim == null) return;
        int n = rim.length;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 / n * i;
            double a1 = Math.PI * 2 / n * (i + 1);
            double r0 = radius * rim[(i + offset) % n];
            double r1 = radius * rim[(i + 1 + offset) % n];
            double c0 = Math.cos(a0), s0 = Math.sin(a0);
            double c1 = Math.cos(a1), s1 = Math.sin(a1);
            FxGeometry.quadShaded(
                    b, cam,
                    centre.x + c0 * r0 * STAIN_LIP_INNER, y,
                    centre.z + s0 * r0 * STAIN_LIP_INNER, STAIN_LIP, alpha * 0.45f,
                    centre.x + c0 * r0, y, centre.z + s0 * r0, STAIN_LIP, alpha,
                    centre.x + c1 * r1, y, centre.z + s1 * r1, STAIN_LIP, alpha,
                    centre.x + c1 * r1 * STAIN_LIP_INNER, y,
                    centre.z + s1 * r1 * STAIN_LIP_INNER, STAIN_LIP, alpha * 0.45f);
        }
    }

    /**
     * A stain fan whose lobe radii are shifted five places around the rim.
     */
    private static void stainOffset(
            VertexConsumer b,
            Vec3 cam,
            Vec3 centre,
            double y,
            float[] rim,
            double radius,
            int inner,
            int outer,
            float alphaIn,
            float alphaOut) {
        stainWedges(b, cam, centre, y, rim, radius, inner, outer, alphaIn, alphaOut, 5);
    }

    /**
     * Fan of one wedge per lobe from the centre to the rim. offset changes which lobe radius lands
     * at which angle, and the wrap with % n closes the shape.
     */
    private static void stainWedges(
            VertexConsumer b,
            Vec3 cam,
            Vec3 centre,
            double y,
            float[] rim,
            double radius,
            int inner,
            int outer,
            float alphaIn,
            float alphaOut,
            int offset) {
        if (rim == null) return;
        int n = rim.length;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 / n * i;
            double a1 = Math.PI * 2 / n * (i + 1);
            double r0 = radius * rim[(i + offset) % n];
            double r1 = radius * rim[(i + 1 + offset) % n];
            double x0 = centre.x + Math.cos(a0) * r0;
            double z0 = centre.z + Math.sin(a0) * r0;
            double x1 = centre.x + Math.cos(a1) * r1;
            double z1 = centre.z + Math.sin(a1) * r1;
            // The centre is passed twice, so each quad collapses to a triangle wedge.
            FxGeometry.quadShaded(
                    b, cam,
                    centre.x, y, centre.z, inner, alphaIn,
                    x0, y, z0, outer, alphaOut,
                    x1, y, z1, outer, alphaOut,
                    centre.x, y, centre.z, inner, alphaIn);
        }
    }

    /**
     * Spiral rings as fractions of the way from hub to rim.
     */
    private static final double[] WEB_RINGS = {0.34, 0.60, 0.84};

    /**
     * Draws radial strands from an off-centre raised hub to nine rim anchors, up to three spiral
     * rings, a peg at each anchor, and dew beads at full detail.
     */
    private static void stickyWeb(
            VertexConsumer b,
            Vec3 cam,
            Vector3f camLeft,
            Vector3f camUp,
            Patch p,
            Hazard h,
            float t,
            float alpha) {
        int anchors = h.ux.length;
        double y0 = p.centre.y + LIFT;
        double span = p.radius * WEB_SPAN;
        Vec3 hub =
                new Vec3(
                        p.centre.x + h.hubX * span,
                        y0 + WEB_HUB_LIFT,
                        p.centre.z + h.hubZ * span);
        // Sag is 5.5% of the span, capped at 0.26, and breathes between 80% and 100%.
        double sag = Math.min(span * WEB_SAG_SHARE, 0.26) * (0.8 + 0.2 * Math.sin(t * 0.017));
        // The glinting strand advances once every 62.5 ticks and wraps around the anchors.
        int lit = ((int) (t * 0.016)) % anchors;

        Vec3[] anchor = new Vec3[anchors];
        for (int i = 0; i < anchors; i++) {
            // The even-spacing fallback only applies when webAng was not built.
            double ang =
                    h.webAng == null ? (Math.PI * 2 / anchors) * i : h.webAng[i];
            double r = span * (0.80 + 0.20 * h.stretch[i]);
            anchor[i] =
                    new Vec3(
                            p.centre.x + Math.cos(ang) * r,
                            y0 + WEB_RIM_LIFT,
                            p.centre.z + Math.sin(ang) * r);
        }

        // radial strands from hub to each anchor; two opposite strands glint in turn
        Vec3[] pts = new Vec3[WEB_RADIAL_STEPS + 1];
        for (int i = 0; i < anchors; i++) {
            // The strand about half-way round, (lit + 4) mod 9, glints along with lit.
            boolean shine = i == lit || i == (lit + anchors / 2) % anchors;
            for (int s = 0; s <= WEB_RADIAL_STEPS; s++) {
                pts[s] = strandPoint(hub, anchor[i], s / (double) WEB_RADIAL_STEPS, sag, y0);
            }
            partedStrand(
                    b, cam, camLeft, camUp, p, pts, pts.length,
                    WEB_STRAND_WIDE, WEB_STRAND_FINE,
                    shine ? SILK_BEAD : SILK_STRAND, SILK_DIM,
                    (shine ? 0.62f : 0.40f) * alpha, 0.30f * alpha);
        }

        // detail(3) gives 3 up close, 2 at middle range and 1 far away.
        int rings = Math.max(1, Math.min(WEB_SPIRALS, p.detail(WEB_SPIRALS)));
        int steps = anchors * WEB_SPIRAL_SUB;
        Vec3[] loop = new Vec3[steps + 1];
        // Reduced detail keeps the outer rings and drops inner ones first.
        for (int r = WEB_SPIRALS - rings; r < WEB_SPIRALS; r++) {
            for (int s = 0; s <= steps; s++) {
                int i = s / WEB_SPIRAL_SUB;
                // With 2 sub-steps, even steps sit on an anchor line and odd steps half-way
                // between anchors. The last point wraps back to anchor 0 to close the loop.
                double f = (s % WEB_SPIRAL_SUB) / (double) WEB_SPIRAL_SUB;
                Vec3 between = anchor[i % anchors].lerp(anchor[(i + 1) % anchors], f);
                // Midpoints push 6% further out, giving a scalloped ring, but never past the
                // anchor line.
                double out =
                        Math.min(
                                1.0,
                                WEB_RINGS[r]
                                        * (1.0 + WEB_SPIRAL_BOW * Math.sin(Math.PI * f)));
                loop[s] = strandPoint(hub, between, out, sag, y0);
            }
            partedStrand(
                    b, cam, camLeft, camUp, p, loop, steps + 1,
                    0.020f, 0.020f,
                    SILK_STRAND, SILK_STRAND,
                    0.36f * alpha, 0.36f * alpha);
        }

        // Each peg runs from 0.18 above its anchor down to ground.
        for (int i = 0; i < anchors; i++) {
            Vec3 foot = new Vec3(anchor[i].x, y0, anchor[i].z);
            FxGeometry.shard(
                    b, cam, anchor[i].add(0, WEB_PEG_HEIGHT, 0), foot, 0.035f,
                    SILK_DIM, PEG_KNOT, 0.42f * alpha);
        }

        // Beads are drawn only when all three rings are.
        if (rings < WEB_SPIRALS) return;

        // Beads sit on every other anchor's radial, at the middle and outer ring fractions.
        for (int i = 0; i < anchors; i += 2) {
            for (int r = 1; r < WEB_SPIRALS; r++) {
                Vec3 at = strandPoint(hub, anchor[i], WEB_RINGS[r], sag, y0);
                FxGeometry.sphereBand(
                        b, cam, at, new Vec3(0, 1, 0), WEB_BEAD,
                        (float) (-Math.PI / 2), (float) (Math.PI / 2), 1, 4,
                        SILK_DIM, SILK_BEAD, 0.40f * alpha, 0.55f * alpha);
            }
        }
    }

    // draws the strand in pieces, skipping points hidden inside bodies
    private static void partedStrand(
            VertexConsumer b,
            Vec3 cam,
            Vector3f camLeft,
            Vector3f camUp,
            Patch p,
            Vec3[] pts,
            int n,
            float w0,
            float w1,
            int c0,
            int c1,
            float a0,
            float a1) {
        // With no bodies there is nothing to test, so the whole strand is drawn as one ribbon.
        if (p.bodies == 0) {
            FxGeometry.ribbon(b, cam, camLeft, camUp, pts, w0, w1, c0, c1, a0, a1);
            return;
        }
        int start = -1;
        // The extra pass at i == n counts as closed, which ends any run still open at the last
        // point.
        for (int i = 0; i <= n; i++) {
            boolean open = i < n && p.clear(pts[i]) > CLEAR_CUTOFF;
            if (open && start < 0) {
                start = i;
            } else if (!open && start >= 0) {
                int len = i - start;
                // Runs of a single point are dropped, because a ribbon needs at least two.
                if (len >= 2) {
                    Vec3[] run = new Vec3[len];
                    System.arraycopy(pts, start, run, 0, len);
                    // Width and alpha are taken by position along the full strand, so a cut piece
                    // keeps the taper it had in the whole strand. n is always at least 2 here.
                    float f0 = (float) start / (n - 1);
                    float f1 = (float) (i - 1) / (n - 1);
                    FxGeometry.ribbon(
                            b, cam, camLeft, camUp, run,
                            w0 + (w1 - w0) * f0, w0 + (w1 - w0) * f1,
                            c0, c1,
                            a0 + (a1 - a0) * f0, a0 + (a1 - a0) * f1);
                }
                start = -1;
            }
        }
    }

    /**
     * Moves a fraction f along the straight hub-to-anchor line and drops it by sag × sin(πf), so
     * the drop is largest at the middle. The point is never allowed below 0.012 above the floor.
     */
    private static Vec3 strandPoint(Vec3 hub, Vec3 anchor, double f, double sag, double floor) {
        Vec3 straight = hub.lerp(anchor, f);
        double drop = sag * Math.sin(Math.PI * f);
        double y = Math.max(floor + 0.012, straight.y - drop);
        return new Vec3(straight.x, y, straight.z);
    }
}
