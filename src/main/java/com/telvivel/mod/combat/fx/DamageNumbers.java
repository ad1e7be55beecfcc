package com.telvivel.mod.combat.fx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Client-side floating damage numbers. Direct hits go to LIVE and are all drawn. Global-attack
 * numbers go to GA_LIVE and are drawn only up to GA_NUMBERS_PER_VIEWER per frame.
 */
public final class DamageNumbers {
    /**
     * Lifetime in client ticks; draw() maps age 0..24 onto t 0..1.
     */
    private static final int LIFETIME = 24;
    /**
     * LIVE is append-only, so when full, index 0 is the oldest marker and is the one dropped.
     */
    private static final int MAX_LIVE = 48;

    /** How many pooled global-attack numbers are drawn at once. */
    public static final int GA_NUMBERS_PER_VIEWER = 24;
    /**
     * Upper bound on pooled numbers kept alive; only GA_NUMBERS_PER_VIEWER of them are drawn each
     * frame.
     */
    private static final int GA_POOL_CAP = 512;

    private static final Random JITTER = new Random();
    private static final List<Marker> LIVE = new ArrayList<>();
    /** Pooled global-attack numbers, including those from the local player's attacks. */
    private static final List<Marker> GA_LIVE = new ArrayList<>();
    private static final List<Marker> GA_SORTED = new ArrayList<>();
    /**
     * Read by GA_ORDER, so it must be assigned before every sort.
     */
    private static Vec3 sortCam = Vec3.ZERO;
    /** Own numbers first, then nearest to sortCam (set just before sorting), so own numbers survive
     *  the display cap. */
    private static final Comparator<Marker> GA_ORDER =
            Comparator.comparing((Marker m) -> !m.own)
                    .thenComparingDouble(m -> m.pos.distanceToSqr(sortCam));

    /** Reused pose matrix. */
    private static final Matrix4f POSE = new Matrix4f();

    private static final class Marker {
        final String text;
        final int rgb;
        final float scale;
        /** >0 = dual-type two-tone: chars [0,split) tint rgb, [split,end) tint rgbB. 0 = one colour. */
        final int split;
        final int rgbB;
        /** Spawned by the local player: sorted ahead of others when the display cap applies. */
        final boolean own;
        /** Pre-split halves (null unless two-tone), so drawing allocates nothing. */
        final String head;
        final String tail;
        Vec3 pos;
        Vec3 prevPos;
        double rise;
        int age;

        Marker(String text, int rgb, float scale, Vec3 pos) { this(text, rgb, scale, pos, 0, rgb, false); }

        /**
         * The two-tone halves are built only when split falls strictly inside the text; any other
         * split, including 0 or the full length, leaves head and tail null and the marker draws in
         * one colour.
         */
        Marker(String text, int rgb, float scale, Vec3 pos, int split, int rgbB, boolean own) {
            this.text = text;
            this.rgb = rgb;
            this.scale = scale;
            this.pos = pos;
            this.prevPos = pos;
            // Initial upward speed in blocks per tick. tick() multiplies it by 0.86, so the total
            // climb tends to 0.09 / 0.14, about 0.64 blocks.
            this.rise = 0.09;
            this.split = split;
            this.rgbB = rgbB;
            this.own = own;
            boolean two = split > 0 && split < text.length();
            this.head = two ? text.substring(0, split) : null;
            this.tail = two ? text.substring(split) : null;
        }
    }

    private DamageNumbers() {}

    /**
     * Effectiveness 0, 1 and 3 have their own styles; any other value gets the default white at
     * scale 1.
     */
    public static void spawn(int entityId, float amount, int effectiveness) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity target = mc.level.getEntity(entityId);
        if (target == null) return;

        // Small damage needs a decimal place, big damage reads better without one.
        String text = amount < 10.0F
                ? String.format(Locale.ROOT, "%.1f", amount)
                : String.valueOf(Math.round(amount));
        int rgb;
        float scale;
        // Effectiveness changes colour and size: weaker hits shrink, super-effective ones grow and get a "!".
        switch (effectiveness) {
            case 0: rgb = 0x64748E; scale = 0.7F; break;
            case 1: rgb = 0x9E9EA8; scale = 0.8F; break;
            case 3: rgb = 0xFFB020; scale = 1.4F; text += "!"; break;
            default: rgb = 0xF2F2F2; scale = 1.0F; break;
        }

        // Evicts the oldest marker before adding, so LIVE never exceeds 48.
        if (LIVE.size() >= MAX_LIVE) LIVE.remove(0);
        LIVE.add(new Marker(text, rgb, scale, above(target)));
    }

    /** A jittered point around the upper part of the target's bounding box, so repeated hits on the same
     *  target don't stack on top of each other. */
    private static Vec3 above(Entity target) {
        return target.position().add(
                (JITTER.nextDouble() - 0.5) * target.getBbWidth() * 1.4,
                target.getBbHeight() * (0.75 + JITTER.nextDouble() * 0.35),
                (JITTER.nextDouble() - 0.5) * target.getBbWidth() * 1.4);
    }

    /**
     * Pooled counterpart of {@link #spawn} for global attacks. In dual mode, when both types landed, the
     * number is painted in two tones split by type A's share (pctA in thousandths). A set {@code flags & 4}
     * suppresses the number.
     */
    public static void spawnGlobalAttack(int eid, int owner, double x, double y, double z,
                                         int lost, char mode, String typeA, int pctA, int mA,
                                         String typeB, int pctB, int mB, int flags) {
        Minecraft mc = Minecraft.getInstance();
        // A set flags bit 4 or a non-positive loss spawns nothing.
        if (mc.level == null || lost <= 0 || (flags & 4) != 0) return;

        boolean dual = mode == 'd';
        // Which types actually landed (pct > 0); in single mode A counts unless only B has a share.
        boolean landedA = pctA > 0 || (!dual && pctB <= 0);
        boolean landedB = dual && pctB > 0;
        // A multiplier of 5 or more on any landed type marks the hit super-effective. It is weak
        // only when every landed type is in 0..3.
        boolean superEff = (landedA && mA >= 5) || (landedB && mB >= 5);
        boolean allWeak = (!landedA || (mA >= 0 && mA <= 3))
                && (!landedB || (mB >= 0 && mB <= 3));
        String text = lost + (superEff ? "!" : "");
        float scale = superEff ? 1.4F : (allWeak ? 0.8F : 1.0F);

        int colorA = typeColor(typeA);
        int colorB = typeColor(typeB);
        int split = 0;
        int rgb = landedA ? colorA : colorB;
        int rgbB = rgb;
        // Two-tone needs at least two characters so each half keeps one. The "!" counts toward the
        // length.
        if (dual && landedA && landedB && text.length() >= 2) {
            // The share is clamped to [1, len-1]. For "120!" with pctA 500: round(4 * 0.5) = 2, so
            // "12" gets colour A and "0!" gets colour B. pctA 950 would round to 4 and is clamped
            // to 3.
            split = Math.max(1, Math.min(text.length() - 1,
                    (int) Math.round(text.length() * pctA / 1000.0)));
            rgb = colorA;
            rgbB = colorB;
        }
        Entity target = mc.level.getEntity(eid);
        // Falls back to the supplied coordinates when the entity isn't loaded on this client.
        Vec3 pos = target != null ? above(target) : new Vec3(x, y, z);
        boolean own = mc.player != null && owner == mc.player.getId();
        if (GA_LIVE.size() >= GA_POOL_CAP) GA_LIVE.remove(0);
        // The alpha bits are masked off because draw() ORs its own fade alpha into the top byte.
        GA_LIVE.add(new Marker(text, rgb & 0xffffff, scale, pos, split, rgbB & 0xffffff, own));
    }

    /**
     * Readable colour for a type: the {@link FxStyle} core colour, or its accent when the core's
     * luminance is below 0.25.
     */
    static int typeColor(String type) {
        // A null type is styled as "normal".
        FxStyle s = FxStyle.of(type == null ? "normal" : type);
        // Dark core colours would vanish against the dark shadow, so the accent is used instead.
        return luminance(s.core()) >= 0.25 ? s.core() : s.accent();
    }

    /** Rec. 709 relative luminance in linear light. */
    static double luminance(int argb) {
        // Alpha is ignored; only the RGB bytes count.
        return 0.2126 * linear((argb >> 16) & 0xff)
                + 0.7152 * linear((argb >> 8) & 0xff)
                + 0.0722 * linear(argb & 0xff);
    }

    private static double linear(int c) {
        double v = c / 255.0;
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    public static void tick() {
        tick(LIVE);
        tick(GA_LIVE);
    }

    private static void tick(List<Marker> list) {
        // Age is incremented inside the predicate, so each marker lives LIFETIME ticks and is
        // removed on the tick its age reaches 25.
        list.removeIf(marker -> ++marker.age > LIFETIME);
        for (Marker marker : list) {
            // prevPos is kept so draw() can interpolate between ticks by partialTick.
            marker.prevPos = marker.pos;
            marker.pos = marker.pos.add(0, marker.rise, 0);
            marker.rise *= 0.86;
        }
    }

    public static void clearAll() {
        LIVE.clear();
        GA_LIVE.clear();
    }

    public static void render(Matrix4f viewMatrix, Camera camera,
                              MultiBufferSource.BufferSource source, float partialTick) {
        if (LIVE.isEmpty() && GA_LIVE.isEmpty()) return;
        Font font = Minecraft.getInstance().font;
        Vec3 cam = camera.getPosition();
        for (Marker marker : LIVE) draw(font, marker, viewMatrix, camera, cam, source, partialTick);
        if (GA_LIVE.isEmpty()) return;
        // With 24 or fewer pooled numbers, all are drawn unsorted.
        List<Marker> shown = GA_LIVE;
        if (GA_LIVE.size() > GA_NUMBERS_PER_VIEWER) {
            // Own attacks first, then the nearest ones.
            GA_SORTED.clear();
            GA_SORTED.addAll(GA_LIVE);
            sortCam = cam;
            GA_SORTED.sort(GA_ORDER);
            // This is a view into GA_SORTED; it stays valid only until the next clear().
            shown = GA_SORTED.subList(0, GA_NUMBERS_PER_VIEWER);
        }
        for (Marker marker : shown) draw(font, marker, viewMatrix, camera, cam, source, partialTick);
    }

    private static void draw(Font font, Marker marker, Matrix4f viewMatrix, Camera camera, Vec3 cam,
                             MultiBufferSource.BufferSource source, float partialTick) {
        float t = (marker.age + partialTick) / LIFETIME;
        float pop;
        // Pop-in: the size scales up to 1.28 over the first 15% of life (about 3.6 ticks), then
        // eases back to 1.0 by 35%.
        if (t < 0.15F) pop = (t / 0.15F) * 1.28F;
        else if (t < 0.35F) pop = 1.28F - ((t - 0.15F) / 0.2F) * 0.28F;
        else pop = 1.0F;
        // Fully opaque until t 0.6, then linear fade to 0 at t 1.0. Near-invisible frames (alpha 8
        // or less) are skipped.
        int alpha = (int) (255 * (t > 0.6F ? 1.0F - (t - 0.6F) / 0.4F : 1.0F));
        if (alpha <= 8) return;

        Vec3 at = marker.prevPos.lerp(marker.pos, partialTick);
        float s = 0.028F * marker.scale * pop;
        // Billboard: camera-relative translation, then the camera rotation so the text faces the viewer.
        Matrix4f pose = POSE.set(viewMatrix)
                .translate((float) (at.x - cam.x), (float) (at.y - cam.y), (float) (at.z - cam.z))
                .rotate(camera.rotation())
                .scale(s, -s, s);
        String text = marker.text;
        float half = -font.width(text) / 2.0F;
        // The shadow is drawn with its RGB at 0, and its alpha trails the text's by 96 so it fades
        // out first. It is floored at 4, the lowest alpha the font renderer does not treat as opaque.
        int shadow = Math.max(4, alpha - 96) << 24;
        if (marker.head == null) {
            int color = (alpha << 24) | marker.rgb;
            font.drawInBatch(text, half + 1.0F, 1.0F, shadow, false, pose, source,
                    Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
            font.drawInBatch(text, half, 0.0F, color, false, pose, source,
                    Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
        } else {
            // Dual: draw the two halves at measured widths, each in its own colour.
            String head = marker.head;
            String tail = marker.tail;
            // The tail starts at the measured width of the head, so the halves join exactly as the
            // full string would.
            float x2 = half + font.width(head);
            font.drawInBatch(head, half + 1.0F, 1.0F, shadow, false, pose, source,
                    Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
            font.drawInBatch(tail, x2 + 1.0F, 1.0F, shadow, false, pose, source,
                    Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
            font.drawInBatch(head, half, 0.0F, (alpha << 24) | marker.rgb, false, pose, source,
                    Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
            font.drawInBatch(tail, x2, 0.0F, (alpha << 24) | marker.rgbB, false, pose, source,
                    Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
        }
    }
}
