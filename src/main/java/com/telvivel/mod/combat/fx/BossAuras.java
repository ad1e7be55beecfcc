package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.client.SelfView;
import com.telvivel.mod.combat.boss.SovereignScale;
import com.telvivel.mod.combat.ui.TypeColors;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Client-side boss auras keyed by entity id. Each aura id names a style ({@code void},
 * {@code converge}, {@code overdrive}, {@code dominion}) and optionally a type; ids whose
 * style starts with {@code worldboss} are handed to {@link WorldBossAura} instead.
 * Auras expire unless they are re-sent within {@link #TTL_TICKS}.
 */
public final class BossAuras {

    private BossAuras() {
    }

    /**
     * An aura lasts 34 ticks after its last accept; a server that re-sends every second (20 ticks)
     * keeps it alive with 14 ticks to spare.
     */
    private static final int TTL_TICKS = 34;
    private static final int TINT_TRANSITION = 24;
    private static final int BLOOD_CORE = 16722456;
    private static final int BLOOD_GLOW = 9109504;
    private static final int VOID_CORE = 10173124;
    private static final int VOID_GLOW = 3801156;

    private record Aura(String style, String type, String prevType, long transitionStart, boolean enraged,
            long expiry) {
    }

    private static final Map<Integer, Aura> AURAS = new ConcurrentHashMap<>();

    /**
     * Aura id: {@code ...style}, optionally followed by {@code #type}. The style is the part after
     * the last '.', and may end in {@code _enraged}.
     */
    public static void accept(int entityId, String rawId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        long now = mc.level.getGameTime();
        String id = rawId.toLowerCase(Locale.ROOT);
        // The type is cut off before the style is read, so a '.' inside the type cannot move the
        // style split.
        int typeAt = id.indexOf('#');
        String type = "";
        if (typeAt >= 0) {
            type = id.substring(typeAt + 1);
            id = id.substring(0, typeAt);
        }
        // With no '.', lastIndexOf gives -1 and the whole id becomes the style.
        String style = id.substring(id.lastIndexOf('.') + 1);
        // "worldboss" styles carry an optional stage number and go to the world-boss aura.
        if (style.startsWith("worldboss")) {
            int stage = 0;
            String digits = style.substring("worldboss".length());
            if (!digits.isEmpty()) {
                try {
                    stage = Integer.parseInt(digits);
                } catch (NumberFormatException nfe) {
                    // A non-numeric stage suffix drops the whole message rather than falling back
                    // to stage 0.
                    return;
                }
            }
            // The type splits at the first '_' into the primary type and an optional suffix.
            int split = type.indexOf('_');
            WorldBossAura.accept(entityId, stage,
                    split >= 0 ? type.substring(0, split) : type,
                    split >= 0 ? type.substring(split + 1) : null);
            return;
        }
        boolean enraged = style.endsWith("_enraged");
        if (enraged) {
            style = style.substring(0, style.length() - "_enraged".length());
        }
        // Keep the running colour transition while the type is unchanged; start a new one when it changes.
        Aura existing = AURAS.get(entityId);
        // With no earlier aura of the same style, prev equals type, so the tint starts already
        // settled on the new colour.
        String prev = type;
        long tStart = now;
        if (existing != null && existing.style().equals(style)) {
            if (existing.type().equals(type)) {
                prev = existing.prevType();
                tStart = existing.transitionStart();
            } else {
                prev = existing.type();
            }
        }
        // Each accept pushes expiry forward, so the aura stays only as long as it keeps being
        // re-sent.
        AURAS.put(entityId, new Aura(style, type, prev, tStart, enraged, now + TTL_TICKS));
    }

    /** Whether the entity's live aura carries the {@code _enraged} flag. */
    public static boolean isEnraged(int entityId) {
        Aura aura = AURAS.get(entityId);
        return aura != null && aura.enraged();
    }

    /**
     * Tint of a typed {@code void} or {@code converge} aura, blending from the previous type's
     * colour to the current one over {@link #TINT_TRANSITION} ticks; -1 when there is none.
     */
    public static int voidTint(int entityId) {
        Aura aura = AURAS.get(entityId);
        if (aura != null && !aura.type().isEmpty()
                && ("void".equals(aura.style()) || "converge".equals(aura.style()))) {
            Minecraft mc = Minecraft.getInstance();
            // Without a level the elapsed time is zero, so the tint shows the previous type's
            // colour.
            long now = mc.level == null ? aura.transitionStart() : mc.level.getGameTime();
            // Clamped to 0..1; for example 12 ticks into a change gives t = 0.5, halfway between
            // the two type colours.
            float t = Math.min(1f, Math.max(0f, (now - aura.transitionStart()) / (float) TINT_TRANSITION));
            return lerpRgb(TypeColors.rgb(aura.prevType()), TypeColors.rgb(aura.type()), t);
        }
        return -1;
    }

    /**
     * Blends each 8-bit channel separately and drops any alpha byte; t must lie in 0..1 for the
     * channels to stay in range.
     */
    private static int lerpRgb(int c0, int c1, float t) {
        int r0 = (c0 >> 16) & 0xFF;
        int g0 = (c0 >> 8) & 0xFF;
        int b0 = c0 & 0xFF;
        int r1 = (c1 >> 16) & 0xFF;
        int g1 = (c1 >> 8) & 0xFF;
        int b1 = c1 & 0xFF;
        int r = (int) (r0 + (r1 - r0) * t);
        int g = (int) (g0 + (g1 - g0) * t);
        int b = (int) (b0 + (b1 - b0) * t);
        return (r << 16) | (g << 8) | b;
    }

    public static void tick() {
        // World-boss auras tick first, even without a level.
        WorldBossAura.tick();
        Minecraft mc = Minecraft.getInstance();
        // Leaving the world empties both maps, so stale entity ids never carry into the next
        // level.
        if (mc.level == null) {
            AURAS.clear();
            FLOORS.clear();
            return;
        }
        long now = mc.level.getGameTime();
        // Expiry is compared against game time, so auras do not age while the game time stands
        // still.
        AURAS.values().removeIf(a -> a.expiry() <= now);
        // Height columns are re-read every floorField rebuild; this just reclaims entries for
        // fields that stopped drawing.
        FLOORS.values().removeIf(f -> now - f.stamp() > 240L);
    }

    /** Drops every cached aura and floor, including the world-boss ones. */
    public static void clearAll() {
        AURAS.clear();
        FLOORS.clear();
        WorldBossAura.clearAll();
    }

    public static void render(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            float partialTick) {
        // World-boss auras draw first, whether or not this map holds any aura.
        WorldBossAura.render(buffer, cam, right, up, partialTick);
        if (AURAS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        float clock = FxClock.ticks();
        for (Map.Entry<Integer, Aura> entry : AURAS.entrySet()) {
            Entity ent = mc.level.getEntity(entry.getKey());
            // Dead, unloaded or self-hidden entities keep their entry but are not drawn until
            // expiry removes them.
            if (ent == null || !ent.isAlive() || SelfView.hidden(mc, ent)) {
                continue;
            }
            switch (entry.getValue().style()) {
                case "void" -> voidHorror(buffer, cam, right, up, ent, clock, partialTick,
                        entry.getValue().enraged());
                case "converge" -> convergeAura(buffer, cam, right, up, ent, clock, partialTick,
                        entry.getValue().type());
                case "overdrive" -> overdrive(buffer, cam, right, up, ent, clock, partialTick,
                        entry.getValue().type());
                case "dominion" -> dominion(buffer, cam, right, up, ent, clock, partialTick,
                        entry.getValue().type());
                default -> {
                }
            }
        }
    }

    /**
     * The Void Horror aura: blood sparks fall from the chest bone down to the feet, and a void
     * ring with six orbiting sparks circles the torso bone. Without those bones it falls back to
     * the entity's position and drawn height.
     */
    private static void voidHorror(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            Entity entity, float clock, float partialTick, boolean enraged) {
        Vec3 at = entity.getPosition(partialTick);
        float h = (float) SovereignScale.drawnHeight(entity);
        float w = (float) SovereignScale.drawnWidth(entity);
        double cx = at.x, cy = at.y, cz = at.z;
        // Sparks falling from the chest (or the drawn top) down to the feet.
        Vec3 shed = SovereignScale.bonePosition(entity, "chest", partialTick);
        double bx = shed != null ? shed.x : cx;
        double btop = shed != null ? shed.y : cy + h;
        double bz2 = shed != null ? shed.z : cz;
        for (int i = 0; i < 8; i++) {
            // Steps of about 2.4 radians (the golden angle) spread the eight sparks evenly without
            // lining up.
            double angle = i * 2.399963;
            double sx = bx + Math.cos(angle) * w * 0.5;
            double sz = bz2 + Math.sin(angle) * w * 0.5;
            // Each spark loops top to feet on its own phase; the modulo keeps fall in 0..1.
            float fall = (clock * 0.04f + i * 0.13f) % 1f;
            double sy = btop - fall * (btop - cy);
            FxGeometry.spark(buffer, cam, right, up, sx, sy, sz, 0.10f * w, BLOOD_CORE,
                    BLOOD_GLOW, 0.7f * (1f - fall * 0.35f));
        }
        // Waist void ring on the torso bone (or half height).
        Vec3 waist = SovereignScale.bonePosition(entity, "torso", partialTick);
        double wx = waist != null ? waist.x : cx;
        double wy = waist != null ? waist.y : cy + h * 0.5;
        double wz = waist != null ? waist.z : cz;
        FxGeometry.ring(buffer, cam, wx, wy, wz, w * 0.95f, 0.12f, VOID_GLOW,
                0.4f, 40);
        // Six void sparks orbit the ring, bobbing up and down.
        for (int i = 0; i < 6; i++) {
            double angle = clock * 0.05 + i * (Math.PI / 3.0);
            double my = wy + Math.sin(clock * 0.1 + i) * h * 0.12;
            FxGeometry.spark(buffer, cam, right, up, wx + Math.cos(angle) * w * 0.95, my,
                    wz + Math.sin(angle) * w * 0.95, 0.13f * w,
                    VOID_CORE, VOID_GLOW, 0.6f);
        }
    }

    /**
     * The converge aura: the void language around the entity's position, with the orbiting and
     * rising sparks recoloured by its type through {@link FxStyle#of} ({@code dark} when untyped).
     * A pulsing base ring, blood sparks falling from the drawn top, a waist ring with nine
     * orbiting sparks, and a rising spiral of sparks.
     */
    private static void convergeAura(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            Entity entity, float clock, float partialTick, String type) {
        FxStyle s = type.isEmpty() ? FxStyle.of("dark") : FxStyle.of(type);
        Vec3 at = entity.getPosition(partialTick);
        float h = (float) SovereignScale.drawnHeight(entity);
        float w = (float) SovereignScale.drawnWidth(entity);
        double cx = at.x, cy = at.y, cz = at.z;
        // 1 — base rings: a pulsing outer band and a steady inner one.
        float pulse = 0.5f + 0.5f * (float) Math.sin(clock * 0.08);
        FxGeometry.ring(buffer, cam, cx, cy + 0.05, cz, w * 1.6f * (0.92f + 0.10f * pulse),
                0.16f, VOID_GLOW, 0.40f, 52);
        FxGeometry.ring(buffer, cam, cx, cy + 0.05, cz, w * 1.20f, 0.10f, VOID_CORE,
                0.35f, 44);
        // 2 — blood sparks falling from the drawn top down to the feet.
        for (int i = 0; i < 10; i++) {
            double angle = i * 2.399963;
            double sx = cx + Math.cos(angle) * w * 0.5;
            double sz = cz + Math.sin(angle) * w * 0.5;
            float fall = (clock * 0.04f + i * 0.11f) % 1f;
            FxGeometry.spark(buffer, cam, right, up, sx, cy + h * (1.0 - fall), sz, 0.10f * w, BLOOD_CORE,
                    BLOOD_GLOW, 0.7f * (1f - fall * 0.35f));
        }
        // 3 — waist ring at half height with nine type-coloured sparks orbiting it.
        FxGeometry.ring(buffer, cam, cx, cy + h * 0.5, cz, w * 1.0f, 0.10f, VOID_GLOW, 0.40f, 40);
        for (int i = 0; i < 9; i++) {
            double angle = clock * 0.06 + i * (2.0 * Math.PI / 9.0);
            double my = cy + h * 0.5 + Math.sin(clock * 0.10 + i) * h * 0.15;
            FxGeometry.spark(buffer, cam, right, up, cx + Math.cos(angle) * w * 1.1, my,
                    cz + Math.sin(angle) * w * 1.1, 0.14f * w, s.core(), s.glow(), 0.65f);
        }
        // 4 — sparks spiralling upward and inward, fading as they rise.
        for (int i = 0; i < 6; i++) {
            float t = (clock * 0.04f + i / 6f) % 1f;
            double rot = i * 2.1 + clock * 0.05;
            double rr = w * 0.5 * (1f - t * 0.3f);
            FxGeometry.spark(buffer, cam, right, up, cx + Math.cos(rot) * rr, cy + t * h * 1.2,
                    cz + Math.sin(rot) * rr, 0.12f * w, VOID_CORE, s.glow(),
                    0.6f * (1f - t * 0.5f));
        }
    }

    /**
     * The overdrive aura: three breathing rings at mid height, three spirals winding up the
     * body, rising corona sparks and a pulsing core spark at the throat, all coloured by the
     * entity's type through {@link FxStyle#of} ({@code normal} when untyped).
     */
    private static void overdrive(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            Entity entity, float clock, float partialTick, String type) {
        FxStyle s = type.isEmpty() ? FxStyle.of("normal") : FxStyle.of(type);
        Vec3 at = entity.getPosition(partialTick);
        // Width is floored at 0.6 so thin entities still get visible rings.
        float w = Math.max(0.6f, entity.getBbWidth());
        float h = entity.getBbHeight();
        double cx = at.x, cy = at.y, cz = at.z;
        float breathe = 0.5f + 0.5f * (float) Math.sin(clock * 0.12);
        float size = 0.12f * Math.max(1f, w);
        // Three breathing rings at mid height.
        for (int i = 0; i < 3; i++) {
            FxGeometry.ring(buffer, cam, cx, cy + h * 0.5, cz,
                    w * (0.8f + i * 0.28f + breathe * 0.12f), 0.09f, s.glow(),
                    0.42f * (1f - i * 0.22f), 44);
        }
        // Three spirals wind the height, a third of a turn apart.
        for (int i = 0; i < 3; i++) {
            FxGeometry.spiral(buffer, cam, cx, cy, cz, w * 0.7f, h, 2.5f,
                    (float) (clock * 0.10 + i * (2 * Math.PI / 3)), 0.11f, s.glow(), 0.5f, 32, 1f);
        }
        // Corona: sparks rising around the body, fading as they climb.
        for (int i = 0; i < 9; i++) {
            float t = (clock * 0.04f + i / 9f) % 1f;
            double rot = clock * 0.15 + i * (Math.PI / 4.5);
            double rr = w * 0.6 * (1f - t * 0.25f);
            FxGeometry.spark(buffer, cam, right, up, cx + Math.cos(rot) * rr, cy + 0.1 + t * h,
                    cz + Math.sin(rot) * rr, size, s.core(), s.glow(), 0.7f * (1f - t * 0.5f));
        }
        // Throat bloom — wide pulsing core spark at 0.55 h.
        FxGeometry.spark(buffer, cam, right, up, cx, cy + h * 0.55, cz,
                (0.3f + breathe * 0.2f) * Math.max(1f, w), s.core(), s.glow(), 0.5f);
    }

    /**
     * Dominion: a field of radius 28 around the entity, coloured by its type through
     * {@link FxStyle#of} ({@code normal} when untyped).
     */
    private static void dominion(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            Entity entity, float clock, float partialTick, String type) {
        FxStyle s = type.isEmpty() ? FxStyle.of("normal") : FxStyle.of(type);
        Vec3 at = entity.getPosition(partialTick);
        renderField(buffer, cam, entity.getId(), at.x, at.y, at.z, DOMINION_RADIUS, s, clock);
    }

    /**
     * Shared field body: the terrain-following floor shading (height columns cached by
     * {@code cacheKey}), a full ribbon at the radius, and a fading arc sweeping around it.
     */
    public static void renderField(VertexConsumer buffer, Vec3 cam, int cacheKey,
            double cx, double cy, double cz, float radius, FxStyle s, float clock) {
        floorField(buffer, cam, cacheKey, cx, cy, cz, radius, s, clock);
        ribbon(buffer, cam, cx, cz, cy, radius, 1.7f, s.glow(), 0.60f, clock, -1, 0);
        // The sweeping arc's head turns at 0.55 degrees per tick and covers 34 degrees.
        ribbon(buffer, cam, cx, cz, cy, radius, 2.6f, s.core(), 0.95f, clock,
                (int) (clock * 0.55 % 360), 34);
    }

    /**
     * Cached ground heights of one field's columns: rebuilt when the origin drifts by more than
     * two blocks, the span changes, or the entry is older than {@link #FLOOR_TTL}.
     */
    private record Floor(int ox, int oz, int[] heights, int span, long stamp) {
    }

    private static final Map<Integer, Floor> FLOORS = new ConcurrentHashMap<>();
    private static final int FLOOR_TTL = 40;
    private static final double FLOOR_ALPHA = 0.16;
    private static final double WAVE_LENGTH = 7.0;
    private static final double WAVE_SPEED = 0.16;
    private static final float DOMINION_RADIUS = 28f;
    private static final double DOMINION_LIFT = 0.06;
    private static final int HEARTBEAT_PERIOD = 60;
    /** The cream the wave crests start from near the field's centre. */
    private static final int FIELD_HEART = 0xFFF6F0;

    /**
     * The field floor: each column inside the radius gets a dark tile on its own ground, wave
     * crests expanding outward from the centre, and step quads wherever neighbouring columns
     * differ in height.
     */
    private static void floorField(VertexConsumer buffer, Vec3 cam, int cacheKey, double atx,
            double aty, double atz, float radius, FxStyle s, float clock) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // A radius of 28 gives a 57 by 57 column grid centred on the floored origin.
        int r = (int) radius;
        int span = r * 2 + 1;
        int ox = Mth.floor(atx) - r;
        int oz = Mth.floor(atz) - r;
        long now = mc.level.getGameTime();
        Floor floor = FLOORS.get(cacheKey);
        // Small drift of up to two blocks reuses the old grid, so tiles stay on the cached origin
        // until a rebuild.
        if (floor == null || floor.span() != span
                || Math.abs(floor.ox() - ox) > 2 || Math.abs(floor.oz() - oz) > 2
                || now - floor.stamp() > FLOOR_TTL) {
            int[] h = new int[span * span];
            for (int ix = 0; ix < span; ix++) {
                for (int iz = 0; iz < span; iz++) {
                    // Heights are stored as whole blocks, so the floor tiles sit on block tops.
                    h[ix * span + iz] = (int) groundAt(ox + ix, oz + iz, aty);
                }
            }
            floor = new Floor(ox, oz, h, span, now);
            FLOORS.put(cacheKey, floor);
        }
        int dark = darken(s.glow());
        double cxf = atx, czf = atz;
        for (int ix = 0; ix < floor.span(); ix++) {
            for (int iz = 0; iz < floor.span(); iz++) {
                double bx = floor.ox() + ix, bz = floor.oz() + iz;
                double dx = bx + 0.5 - cxf, dz = bz + 0.5 - czf;
                double dist = Math.sqrt(dx * dx + dz * dz);
                // The grid is square; only columns whose centre lies within the radius are shaded.
                if (dist > radius) {
                    continue;
                }
                double y = floor.heights()[ix * floor.span() + iz] + DOMINION_LIFT;
                // Soft edge: full strength inside, fading out over the last three blocks.
                float edge = (float) Math.min(1.0, (radius - dist) / 3.0);
                FxGeometry.quadFace(buffer, cam, bx, y, bz, bx + 1, y, bz, bx + 1, y, bz + 1,
                        bx, y, bz + 1, dark, (float) FLOOR_ALPHA * edge);
                // Waves expanding from the centre; crests drawn just above the tile.
                double wave = Math.sin(dist / WAVE_LENGTH * Math.PI * 2.0 - clock * WAVE_SPEED);
                if (wave > 0.35) {
                    // Only the top part of each wave above 0.35 is drawn, rescaled to 0..1 at the
                    // crest.
                    float crest = (float) ((wave - 0.35) / 0.65);
                    // Crest colour goes from the cream heart at the centre to the glow at the edge.
                    float outward = (float) Math.min(1.0, dist / radius);
                    FxGeometry.quadFace(buffer, cam, bx, y + 0.01, bz, bx + 1, y + 0.01, bz,
                            bx + 1, y + 0.01, bz + 1, bx, y + 0.01, bz + 1,
                            lerpRgb(FIELD_HEART, s.glow(), outward), 0.34f * crest * edge);
                }
                // Step quads toward neighbours at a different height.
                if (ix + 1 < floor.span()) {
                    double ny = floor.heights()[(ix + 1) * floor.span() + iz] + DOMINION_LIFT;
                    if (Math.abs(ny - y) > 0.05) {
                        FxGeometry.quadFace(buffer, cam, bx + 1, y, bz, bx + 1, y, bz + 1,
                                bx + 1, ny, bz + 1, bx + 1, ny, bz, dark, (float) FLOOR_ALPHA * edge);
                    }
                }
                if (iz + 1 < floor.span()) {
                    double ny = floor.heights()[ix * floor.span() + (iz + 1)] + DOMINION_LIFT;
                    if (Math.abs(ny - y) > 0.05) {
                        FxGeometry.quadFace(buffer, cam, bx, y, bz + 1, bx + 1, y, bz + 1,
                                bx + 1, ny, bz + 1, bx, ny, bz + 1, dark, (float) FLOOR_ALPHA * edge);
                    }
                }
            }
        }
    }

    /** {@code rgb} scaled down to 22% per channel, for the floor wash. */
    private static int darken(int rgb) {
        int r = (int) (((rgb >> 16) & 0xFF) * 0.22);
        int g = (int) (((rgb >> 8) & 0xFF) * 0.22);
        int bl = (int) ((rgb & 0xFF) * 0.22);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * One terrain-draped ribbon around the circle: each segment lies flat at the ground height
     * under its midpoint, with a vertical skirt quad wherever consecutive segments differ in
     * height. {@code headDeg < 0} draws the full circle; otherwise an {@code arcDeg} arc starting
     * at {@code headDeg} that fades toward its end.
     */
    private static void ribbon(VertexConsumer buffer, Vec3 cam, double cx, double cz,
            double baseY, float r, float thickness, int color, float alpha, float clock,
            int headDeg, int arcDeg) {
        // At least 48 segments; a radius of 28 gives 168, about one per metre of circumference.
        int steps = Math.max(48, (int) (r * 6f));
        double stepAng = 2.0 * Math.PI / steps;
        float rIn = Math.max(0.05f, r - thickness / 2f);
        float rOut = r + thickness / 2f;
        int from = 0;
        int count = steps;
        if (headDeg >= 0) {
            from = (int) (headDeg / 360.0 * steps);
            // The arc always has at least one segment even when arcDeg rounds to zero.
            count = Math.max(1, (int) (arcDeg / 360.0 * steps));
        }
        double prevY = Double.NaN;
        // One extra pass at k == count draws the closing skirt without another flat segment.
        for (int k = 0; k <= count; k++) {
            // Wrapping the index lets an arc that starts near 360 degrees continue past zero.
            int i = (from + k) % steps;
            double a0 = stepAng * i;
            double a1 = a0 + stepAng;
            double midA = a0 + stepAng * 0.5;
            double y = groundAt(cx + Math.cos(midA) * r, cz + Math.sin(midA) * r, baseY)
                    + DOMINION_LIFT;
            // The arc fades linearly from full alpha at its head to zero at its tail.
            float aHere = headDeg >= 0 ? alpha * (1f - (float) k / count) : alpha;
            if (k < count) {
                double c0 = Math.cos(a0), s0 = Math.sin(a0);
                double c1 = Math.cos(a1), s1 = Math.sin(a1);
                FxGeometry.quadFace(buffer, cam, cx + c0 * rIn, y, cz + s0 * rIn,
                        cx + c0 * rOut, y, cz + s0 * rOut,
                        cx + c1 * rOut, y, cz + s1 * rOut,
                        cx + c1 * rIn, y, cz + s1 * rIn, color, aHere);
            }
            if (!Double.isNaN(prevY) && Math.abs(prevY - y) > 0.05) {
                double c = Math.cos(a0), sn = Math.sin(a0);
                FxGeometry.quadFace(buffer, cam, cx + c * rIn, prevY, cz + sn * rIn,
                        cx + c * rOut, prevY, cz + sn * rOut,
                        cx + c * rOut, y, cz + sn * rOut,
                        cx + c * rIn, y, cz + sn * rIn, color, aHere * 0.9f);
            }
            prevY = y;
        }
    }

    /** Motion-blocking ground under (x, z); falls back to {@code fallback} when the chunk is not
     *  loaded, the column is empty, or the ground lies more than 24 blocks away from it. */
    private static double groundAt(double x, double z, double fallback) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return fallback;
        }
        var pos = BlockPos.containing(x, fallback, z);
        if (!mc.level.hasChunkAt(pos)) {
            return fallback;
        }
        int y = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                pos.getX(), pos.getZ());
        // A height near the build floor means an empty column, so the fallback is used.
        if (y <= mc.level.getMinBuildHeight() + 2) {
            return fallback;
        }
        // Ground more than 24 blocks off the fallback height is ignored so the field does not drop
        // into pits or climb cliffs.
        return Math.abs(y - fallback) > 24 ? fallback : y;
    }
}
