package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * ScreenFieldFx — the standing screens a side raises: light screen (gold), reflect (blue) and
 * aurora veil (green to violet).
 *
 * <p>A screen is raised by its move: while the cast effect runs it calls
 * {@link #castingScreen} every tick, which raises a field of that kind where the effect stands,
 * or keeps the one already standing within {@link #SAME_FIELD} up. The cast effect eases itself
 * onto the standing field through {@link #standingScreen}. Once the cast effect has ended the
 * field is drawn here as a faint wall in front of the side, until {@link #HOLD_TICKS} pass
 * without a cast; then it fades out.
 */
public final class ScreenFieldFx {
    private ScreenFieldFx() {
    }

    private enum Kind {
        LIGHTSCREEN(0xFFFFD98A, 0xFFFFF4CE, 2.4),
        REFLECT(0xFF6E8CFF, 0xFFD7E0FF, 2.4),
        AURORAVEIL(0xFF63E4FF, 0xFF9FF7C0, 3.2);

        final int color;
        final int pale;
        /** Height of the screen above its base. */
        final double height;

        Kind(int color, int pale, double height) {
            this.color = color;
            this.pale = pale;
            this.height = height;
        }
    }

    /** Screens of one kind within this distance are the same screen being cast again. */
    private static final double SAME_FIELD = 8.0;
    /** Half the width a screen spans across the side, in blocks. */
    private static final double HALF_WIDTH = 3.2;
    /** Ticks a screen stands after its last cast. */
    private static final int HOLD_TICKS = 600;
    /** Ticks after the last cast call during which the cast effect still draws the screen itself. */
    private static final int CAST_GRACE = 2;
    private static final int FADE_IN_TICKS = 12;
    private static final int FADE_OUT_TICKS = 20;
    private static final int MAX_FIELDS = 6;
    private static final int COLUMNS = 8;

    private static final int WHITE = 0xFFFFFFFF;
    private static final int VIOLET = 0xFFB98CFF;

    /**
     * This list keeps insertion order, so index 0 is the screen raised first, which is the one the
     * cap evicts.
     */
    private static final List<Field> LIVE = new ArrayList<>();

    private static final class Field {
        final Kind kind;
        final Vec3 base;
        final double yaw;
        float age;
        /**
         * Counted down each tick and reset to HOLD_TICKS by every cast.
         */
        int hold = HOLD_TICKS;
        /** Ticks since the cast effect last called castingScreen. */
        int sinceCast;
        boolean dying;
        /**
         * Left at 0 by the constructor; castingScreen sets it to 1.
         */
        float fade;

        Field(Kind kind, Vec3 base, double yaw) {
            this.kind = kind;
            this.base = base;
            this.yaw = yaw;
        }

        /** 0..1: fade-in after the cast effect hands over, times the fade-out. */
        float presence() {
            // Presence is 0 while the cast effect is still drawing (sinceCast up to CAST_GRACE),
            // then ramps up over 12 ticks. sinceCast 8 gives 0.5 before the fade is applied.
            return Math.min(1f, Math.max(0, sinceCast - CAST_GRACE) / (float) FADE_IN_TICKS) * fade;
        }

        Vec3 forward() { return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)); }

        Vec3 right() {
            Vec3 f = forward();
            return new Vec3(f.z, 0, -f.x);
        }
    }

    private static Kind kindOf(String kind) {
        try {
            // Locale.ROOT keeps case mapping independent of the user's locale. The name must match
            // a constant, ignoring case.
            return Kind.valueOf(kind.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;   // a screen the client doesn't know: nothing stands
        }
    }

    /** Yaw in radians whose heading (-sin, 0, cos) is the given facing. */
    private static double yawOf(Vec3 forward) {
        // This is the inverse of Field.forward(): (0, 0, 1) gives 0 and (-1, 0, 0) gives π/2.
        return Math.atan2(-forward.x, forward.z);
    }

    private static Field nearest(Vec3 at, Kind kind) {
        Field best = null;
        // Starting at the squared cap admits only fields within SAME_FIELD. On a tie, the later
        // field wins.
        double nearest = SAME_FIELD * SAME_FIELD;
        for (Field f : LIVE) {
            // A dying screen is never revived; a cast near it raises a new one.
            if (f.dying || f.kind != kind) continue;
            double d = f.base.distanceToSqr(at);
            if (d <= nearest) {
                nearest = d;
                best = f;
            }
        }
        return best;
    }

    /**
     * A screen of this kind is being cast at {@code at}, facing {@code forward}: the standing
     * screen there is kept up, or a new one is raised. An unknown kind raises nothing.
     */
    public static void castingScreen(Vec3 at, Vec3 forward, String kind) {
        Kind k = kindOf(kind);
        // With no world loaded, nothing is raised.
        if (k == null || Minecraft.getInstance().level == null) return;
        Field f = nearest(at, k);
        if (f == null) {
            // At the cap the oldest screen goes at once.
            if (LIVE.size() >= MAX_FIELDS) LIVE.remove(0);
            // Base and facing are fixed by the first cast; later casts only keep the screen up.
            f = new Field(k, at, yawOf(forward));
            f.fade = 1f;
            LIVE.add(f);
        }
        f.hold = HOLD_TICKS;
        f.sinceCast = 0;
    }

    /**
     * The standing screen of this kind nearest {@code at}. On true, {@code field} holds x, y, z of
     * its base, its yaw in radians, its half-width and its height.
     */
    public static boolean standingScreen(Vec3 at, Vec3 forward, String kind, double[] field) {
        Kind k = kindOf(kind);
        Field f = k == null ? null : nearest(at, k);
        if (f == null) return false;
        field[0] = f.base.x;
        field[1] = f.base.y;
        field[2] = f.base.z;
        field[3] = f.yaw;
        field[4] = HALF_WIDTH;
        field[5] = f.kind.height;
        return true;
    }

    public static void tick() {
        if (Minecraft.getInstance().level == null) {
            clearAll();
            return;
        }
        Iterator<Field> it = LIVE.iterator();
        while (it.hasNext()) {
            Field f = it.next();
            f.age += 1f;
            f.sinceCast++;
            // Once dying, the field fades from full to gone over 20 ticks, and further casts no
            // longer reach it.
            if (--f.hold <= 0) f.dying = true;
            if (f.dying) {
                f.fade -= 1f / FADE_OUT_TICKS;
                // Removing through the iterator keeps the loop valid.
                if (f.fade <= 0) it.remove();
            }
        }
    }

    /** World teardown: no screen outlives its world. */
    public static void clearAll() {
        LIVE.clear();
    }

    /** World pass: each standing screen the cast effect is no longer drawing. */
    public static void render(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        for (Field f : LIVE) {
            float a = f.presence();
            if (a <= 0.01f) continue;
            float t = f.age + partialTick;
            Vec3 right = f.right();
            for (int c = 0; c < COLUMNS; c++) {
                // Eight columns of 0.8 block each span -3.2 to 3.2 along the right vector.
                double u0 = -HALF_WIDTH + 2 * HALF_WIDTH * c / COLUMNS;
                double u1 = -HALF_WIDTH + 2 * HALF_WIDTH * (c + 1) / COLUMNS;
                // A slow shimmer runs across the columns; the ends fade out.
                float shimmer = 0.5f + 0.5f * (float) Math.sin(t * 0.08 - c * 0.7);
                // Columns within 30% of the half-width of an end fade out. The outer column's
                // centre at 2.8 gives 0.42; the next, at 2.0, is capped at 1.
                float edge = (float) Math.min(1.0, (HALF_WIDTH - Math.abs((u0 + u1) / 2)) / (HALF_WIDTH * 0.3));
                // Aurora veil shades its base from violet at one end toward its own colour at the
                // other.
                int bottom = f.kind == Kind.AURORAVEIL ? FxGeometry.lerpColor(VIOLET, f.kind.color, c / (float) COLUMNS) : f.kind.color;
                FxGeometry.wall(buffer, cam, f.base.add(right.scale(u0)), f.base.add(right.scale(u1)), (float) f.kind.height,
                        bottom, f.kind.pale, (0.10f + 0.08f * shimmer) * edge * a, 0.02f * edge * a);
            }
            Vec3 left = f.base.add(right.scale(-HALF_WIDTH));
            Vec3 end = f.base.add(right.scale(HALF_WIDTH));
            // This draws a thin glowing line along the base and a soft band along the top edge.
            FxGeometry.cylinder(buffer, cam, left, end, 0.03f, 0.03f, 4, f.kind.pale, f.kind.pale, 0.35f * a, 0.35f * a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, left.add(0, f.kind.height, 0), end.add(0, f.kind.height, 0),
                    0.12f, WHITE, 0.08f * a);
        }
    }
}
