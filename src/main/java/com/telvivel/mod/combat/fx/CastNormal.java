package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.client.SelfView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Cast silhouettes of the normal ability line: the sword arts, Rallying Cry's
 * horn and its ally pennants, Encourage's spark, the evasive roll and the
 * ascendant. Each art stages itself between the cast origin and what it
 * points at, and keeps out of your first-person eyes.
 */
final class CastNormal {
    private CastNormal() {}

    // Palette.
    private static final int IVORY = 0xFFFFFAEE, CREAM = 0xFFF4EAD2, WHEAT = 0xFFE6D2A0;
    private static final int GOLD = 0xFFFFD27A, BRASS = 0xFFC79A4A, TAUPE = 0xFF8C8068;
    private static final int STEEL = 0xFFDCE6F0, SLATE = 0xFF8E9AA8;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 DOWN = new Vec3(0, -1, 0);

    /** Normal-line arts that have no silhouette here stay cast-free. */
    static boolean draw(String artKey, FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float peak, float fade, float age) {
        // A null key has no silhouette. A false return tells the caller nothing was drawn, as for
        // any unknown key.
        if (artKey == null) return false;
        switch (artKey) {
            case "normal.sweeping_strike"      -> sweepingStrike(s, b, c, L, U, at, yaw, sc, peak, fade, age);
            case "normal.disarming_strike"     -> disarmingStrike(s, b, c, L, U, at, yaw, sc, peak, fade, age);
            case "normal.precise_strike"       -> preciseStrike(b, c, L, U, at, yaw, sc, peak, fade, age);
            case "normal.perfect_form"         -> perfectForm(b, c, L, U, at, yaw, sc, peak, fade, age);
            case "normal.limit_break"          -> limitBreak(b, c, L, U, at, yaw, sc, peak, fade, age);
            case "normal.perfect_focus"        -> perfectFocus(b, c, L, U, at, yaw, sc, peak, fade, age);
            case "normal.center_guard"         -> centerGuard(b, c, L, U, at, yaw, sc, peak, fade, age);
            case "normal.rallying_cry"         -> rallyingCry(b, c, L, U, at, yaw, sc, peak, fade, age);
            case "normal.rallying_cry_allies"  -> rallyingCryAllies(b, c, L, U, at, yaw, sc, peak, fade, age);
            case "normal.encourage"            -> encourage(b, c, L, U, at, yaw, sc, peak, fade, age);
            case "normal.encourage_allies"     -> encourageAllies(b, c, L, U, at, yaw, sc, peak, fade, age);
            case "normal.evasive_roll"         -> evasiveRoll(b, c, L, U, at, yaw, sc, peak, fade, age);
            case "normal.extreme_speed"        -> extremeSpeed(b, c, L, U, at, yaw, sc, peak, fade, age);
            case "normal.ascendant"            -> ascendant(b, c, L, U, at, yaw, sc, peak, fade, age);
            case "normal.ascendant_wave"       -> ascendantWave(b, c, L, U, at, yaw, sc, peak, fade, age);
            default                            -> { return false; }
        }
        // Every known key is reached here, even when its art returned early as culled or faded.
        // True means the key is handled, not that geometry was drawn.
        return true;
    }

    // -----------------------------------------------------------------------
    //  SWEEPING STRIKE: a quick elegant sweep of the blade all the way around
    // -----------------------------------------------------------------------

    /** The blade arcs once around you over the first ticks and a wide clean
     *  wake scissors away behind it; each foe it passes gets a bright cut. */
    static void sweepingStrike(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float peak, float fade, float age) {
        double reach = 4.0;
        if (!FxGeometry.visible(at.x - reach, at.y - 2, at.z - reach,
                at.x + reach, at.y + 4, at.z + reach)) return;
        float glare = CastNormal.glare(peak, fade);
        if (glare < 0.01F) return;

        float dur = Fx.Archetype.STRIKE.duration;
        // The blade's revolution takes SWEEP_TICKS (5.5) ticks. After that t stays 1, the blade is
        // hidden, and only the wake and cuts release over the rest of the strike.
        float t = Mth.clamp(age / SWEEP_TICKS, 0, 1);
        float ease = t * t * (3 - 2 * t);                  // smoothstep
        float release = age <= SWEEP_TICKS ? 1F
                : Mth.clamp(1F - (age - SWEEP_TICKS) / (dur - SWEEP_TICKS), 0, 1);
        double a0 = yaw - 0.35;                            // gather slightly behind you
        double a1 = a0 + ease * Math.PI * 2;               // a full clean revolution
        double base = at.y + 0.8;
        wake(b, c, at, a0, a1, base, glare * release);
        if (t < 1F) sweepBlade(b, c, L, U, at, a0, a1, base, glare);
        cuts(b, c, L, U, at, a0, a1, glare * release);
    }

    // Swept arc: reach/segments of the afterimage wake.
    private static final float SWEEP_REACH = 3.0F, SWEEP_INNER = 0.55F;
    private static final float SWEEP_TICKS = 5.5F;
    private static final double WAKE = 2.6;            // arc length of the scissored wake
    private static final int WAKE_SEGS = 16;
    private static final double CUT_FADE = 1.4;        // arc length over which a cut relaxes
    private static final int MAX_CUTS = 8;
    private static final int CUT_NODES = 5;
    private static final double FALLBACK_REACH = 2.2;  // foe-less cast distance

    /** The sweep height at sweep angle a, climbing a little over the full turn. */
    private static double sweepY(double base, double a0, double a) {
        // The sweep climbs 0.32 over one full turn, so the wake's head and tail sit at slightly
        // different heights and the revolution reads as a rising spiral, not a flat ring.
        return base + 0.32 * (a - a0) / (2 * Math.PI);
    }

    /** The scissored wake: a short, bright, gracefully fading trail along the arc. */
    private static void wake(VertexConsumer b, Vec3 c, Vec3 at, double a0, double a1, double base,
            float alpha) {
        if (alpha < 0.02F) return;
        // Early in the sweep the wake cannot be longer than the arc already covered. Below a
        // thousandth of a radian nothing is drawn.
        double len = Math.min(WAKE, a1 - a0);
        if (len < 0.001) return;
        for (int i = 0; i < WAKE_SEGS; i++) {
            float t0 = i / (float) WAKE_SEGS, t1 = (i + 1) / (float) WAKE_SEGS;
            double sa = a1 - len * (1 - t0), sb = a1 - len * (1 - t1);
            double ya = sweepY(base, a0, sa), yb = sweepY(base, a0, sb);
            // Alpha grows with the square of the segment position, so the oldest end of the wake
            // is clear and the head at a1 is brightest.
            float aa = 0.72F * t0 * t0 * alpha, ab = 0.72F * t1 * t1 * alpha;  // fades out behind
            double ca = Math.cos(sa), na = Math.sin(sa), cb = Math.cos(sb), nb = Math.sin(sb);
            double ax = at.x + ca * SWEEP_INNER, az = at.z + na * SWEEP_INNER;
            double bx = at.x + cb * SWEEP_INNER, bz = at.z + nb * SWEEP_INNER;
            double cx = at.x + ca * SWEEP_REACH, cz = at.z + na * SWEEP_REACH;
            double dx = at.x + cb * SWEEP_REACH, dz = at.z + nb * SWEEP_REACH;
            FxGeometry.quadShaded(b, c, ax, ya, az, CREAM, aa * 0.12F,
                    cx, ya, cz, IVORY, aa,
                    dx, yb, dz, IVORY, ab,
                    bx, yb, bz, CREAM, ab * 0.12F);
            // A soft skirt hanging under the outer edge and a gold crest above it.
            FxGeometry.quadShaded(b, c,
                    cx, ya - 0.24, cz, WHEAT, 0,
                    cx, ya, cz, IVORY, aa,
                    dx, yb, dz, IVORY, ab,
                    dx, yb - 0.24, dz, WHEAT, 0);
            FxGeometry.quadShaded(b, c,
                    cx, ya, cz, IVORY, aa,
                    cx, ya + 0.24, cz, GOLD, 0,
                    dx, yb + 0.24, dz, GOLD, 0,
                    dx, yb, dz, IVORY, ab);
        }
    }

    /** The blade at the head of the sweep, with two fading ghosts a little behind it. */
    private static void sweepBlade(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, Vec3 at,
            double a0, double a1, double base, float alpha) {
        for (int i = 2; i >= 0; i--) {
            // Each ghost trails 0.22 rad behind the blade but is held at a0, so at the start all
            // three share the gather angle instead of trailing behind it.
            double ah = Math.max(a0, a1 - 0.22 * i);
            Vec3 r = new Vec3(Math.cos(ah), 0, Math.sin(ah));
            Vec3 tangent = new Vec3(-Math.sin(ah), 0, Math.cos(ah));
            double y = sweepY(base, a0, ah);
            Vec3 hilt = new Vec3(at.x + r.x * 0.35, y, at.z + r.z * 0.35);
            Vec3 tip = new Vec3(at.x + r.x * (SWEEP_REACH + 0.25), y, at.z + r.z * (SWEEP_REACH + 0.25));
            if (i == 0) {
                FxGeometry.ribbon(b, c, L, U, new Vec3[] {hilt, tip}, 0.5F, 0.22F,
                        GOLD, IVORY, 0.30F * alpha, 0.22F * alpha);
            }
            // The real blade (i 0) is at 0.8, the ghosts at 0.35 and 0.175. They are drawn from
            // the farthest back to the front.
            float ghost = i == 0 ? 0.8F : 0.35F / i;
            SustainNormal.blade(b, c, hilt, tip, tangent.scale(0.8).add(0, 0.6, 0),
                    0.15F, STEEL, SLATE, ghost * alpha);
        }
    }

    /** A cut across each foe the blade has already passed, relaxing out over
     *  a short stretch of arc. */
    private static void cuts(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, Vec3 at,
            double a0, double a1, float alpha) {
        if (alpha < 0.02F) return;
        List<Entity> foes = AuraProcFx.targets();
        // At most MAX_CUTS foes get a cut, however many are targeted.
        int foeCount = Math.min(foes.size(), MAX_CUTS);
        float st = FxClock.subTick();
        for (int i = 0; i < foeCount; i++) {
            Entity foe = foes.get(i);
            Vec3 p = foe.getPosition(st);
            double af = Math.atan2(p.z - at.z, p.x - at.x);
            double rel = af - a0;
            // The foe's angle is folded into 0..2pi measured from a0, so the comparison with the
            // swept arc a1 - a0 works for any yaw. For example, rel = -0.5 becomes about 5.78.
            rel -= Math.floor(rel / (2 * Math.PI)) * (Math.PI * 2);   // swept angle on 0..2pi
            // A positive value is how many radians of sweep have passed since the blade crossed
            // the foe. A negative value means the blade has not reached them yet.
            double ago = (a1 - a0) - rel;                             // arc length since the blade was there
            if (ago < 0) continue;                                    // not swept yet
            // A cut lasts from ago 0 to CUT_FADE radians. k runs from 0 to 1 over that span and
            // drives both the spring and the fade in cut().
            float k = (float) (ago / CUT_FADE);
            if (k >= 1F) continue;                                    // relaxed out
            cut(b, c, L, U, foe, p, af, k, alpha);
        }
    }

    /** One swept foe: a bright spark path springing across their line of
     *  travel, with a fading puff where the blade found them. */
    private static void cut(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, Entity foe,
            Vec3 p, double af, float k, float alpha) {
        // Floors on width and height keep tiny or flat hitboxes from shrinking the cut to nothing.
        // The scale is capped at 2 so a huge mob's cut stays bounded.
        float w = Math.max(0.5F, foe.getBbWidth()), h = Math.max(0.6F, foe.getBbHeight());
        float sc = Math.min(2.0F, w / 0.6F);
        Vec3 r = new Vec3(Math.cos(af), 0, Math.sin(af));              // sweep direction
        Vec3 tangent = new Vec3(-Math.sin(af), 0, Math.cos(af));       // blade edge direction
        // The cut is centred on the foe's near side, half a width back along the sweep direction.
        Vec3 center = p.add(0, h * 0.5, 0).subtract(r.scale(w * 0.5)); // where the blade found them
        // The spark path opens over the first quarter of its life, then holds full length while it
        // fades.
        float grow = Math.min(1F, k / 0.25F);
        float fade = alpha * (1 - k);
        double half = w * 0.75 + 0.25;                                 // half-span of the spark path
        Vec3[] pts = new Vec3[CUT_NODES];
        float[] widths = new float[CUT_NODES], haloW = new float[CUT_NODES];
        int[] clrs = new int[CUT_NODES], haloC = new int[CUT_NODES];
        float[] als = new float[CUT_NODES], haloA = new float[CUT_NODES];
        for (int i = 0; i < CUT_NODES; i++) {
            float t = i / (float) (CUT_NODES - 1), spring = t * grow;
            pts[i] = center.add(tangent.scale(-half + 2 * half * spring))
                    .add(r.scale(-0.2 * w * Math.sin(Math.PI * spring)))
                    .add(0, h * 0.12 * (0.5 - spring), 0);                 // leaps up, settling
            float arc = Mth.sin(Mth.PI * t);
            widths[i] = (0.03F + 0.16F * arc) * sc;
            haloW[i] = widths[i] * 2.6F;
            clrs[i] = FxGeometry.lerpColor(GOLD, IVORY, arc);
            haloC[i] = BRASS;
            als[i] = fade * (0.35F + 0.65F * arc);
            haloA[i] = als[i] * 0.3F;
        }
        FxGeometry.strand(b, c, L, U, pts, haloW, haloC, haloA);
        FxGeometry.strand(b, c, L, U, pts, widths, clrs, als);
        FxGeometry.puff(b, c, L, U, center.x, center.y, center.z,
                (0.3F + 0.45F * k) * w, IVORY, GOLD, 0.5F * fade, 14);
    }

    // -----------------------------------------------------------------------
    //  DISARMING STRIKE: a cut, a hook at the feet, and the sap
    // -----------------------------------------------------------------------

    /** A clean diagonal cut across the foe with chips knocked loose, a sweeping
     *  kick at their footing, and drops of sap falling to pool under them. */
    static void disarmingStrike(FxStyle s, VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float peak, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        List<Entity> foes = AuraProcFx.targets();
        // Only the first target is cut. With no target a point ahead of the caster stands in for
        // them.
        Entity foe = foes.isEmpty() ? null : foes.get(0);
        Vec3 head;
        float w, h;
        if (foe != null) {
            head = foe.getPosition(FxClock.subTick());
            w = Math.max(0.5F, foe.getBbWidth());
            h = Math.max(0.6F, foe.getBbHeight());
        } else {
            head = new Vec3(at.x - Math.sin(yaw) * FALLBACK_REACH, at.y, at.z + Math.cos(yaw) * FALLBACK_REACH);
            w = 0.6F; h = 1.8F;     // a foe-less cast still stages the whole episode in the air
        }
        double reach = w + 2.5;
        if (!FxGeometry.visible(head.x - reach, head.y - 2, head.z - reach,
                head.x + reach, head.y + h + 2, head.z + reach)) return;
        float glare = CastNormal.glare(peak, fade);
        if (glare < 0.01F) return;

        float dur = Fx.Archetype.NOVA.duration;
        Vec3 horiz = new Vec3(head.x - at.x, 0, head.z - at.z);
        // With the foe almost under the caster, the yaw's forward direction is used for the cut
        // plane instead of normalising a zero vector.
        Vec3 out = horiz.lengthSqr() > 1e-4 ? horiz.normalize() : new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 side = new Vec3(-out.z, 0, out.x);
        float sc2 = Math.min(2.0F, w / 0.6F);
        // The floor is searched from the foe's feet, so the hook and the sap land on the foe's own
        // ground even on a slope.
        double g = floorUnder(world, head.x, head.y, head.z);

        blow(b, c, L, U, head, out, side, w, h, sc2, age, glare);
        hook(b, c, head, g, out, side, w, sc2, age, glare);
        sap(b, c, L, U, head, g, w, h, sc2, age, dur, glare);
    }

    // Beats (ticks), one per stage.
    private static final float BLOW_HOLD = 2.0F;       // the cut is drawn
    private static final float BLOW_END = 9.0F;        // the cut is done
    private static final float CHIP_GAP = 1.5F;        // blow lands, then the chips fly
    private static final int CHIPS = 3;
    private static final float HOOK_AT = 2.0F;         // the kick goes out
    private static final float HOOK_END = 9.0F;
    private static final int DROPS = 4;
    private static final float DROP_AT = 3.0F;         // the sap gathers
    private static final float DROP_GAP = 1.5F;
    private static final float DROP_GRAVITY = 0.08F;

    /** The blow: a bright cut drawn diagonally across them, an impact burst
     *  where it lands, then a few knocked-loose chips spinning away. */
    private static void blow(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            Vec3 head, Vec3 out, Vec3 side, float w, float h, float sc, float age, float glare) {
        Vec3 body = head.add(0, h * 0.6, 0).subtract(out.scale(w * 0.5 + 0.05));
        Vec3 top = body.add(side.scale(w * 0.6 + 0.2)).add(0, h * 0.28, 0);     // high, off to one side
        Vec3 bot = body.subtract(side.scale(w * 0.45 + 0.15)).add(0, -h * 0.22, 0);  // low, through to the other

        if (age < BLOW_END) {
            float down = Mth.clamp(age / (BLOW_HOLD), 0, 1);           // the cut sweep itself
            // The cut holds at full brightness until twice BLOW_HOLD (4 ticks), then fades
            // linearly to nothing at BLOW_END (9).
            float fadeOut = age < BLOW_HOLD * 2 ? 1F : Math.max(0, 1F - (age - BLOW_HOLD * 2) / (BLOW_END - BLOW_HOLD * 2));
            float a = glare * fadeOut;
            Vec3[] blade = new Vec3[5];
            float[] outer = new float[5], inner = new float[5];
            int[] edge = new int[5], heart = new int[5];
            float[] aIn = new float[5], aOut = new float[5];
            for (int i = 0; i < 5; i++) {
                float t = i / 4F, seg = t * down;
                blade[i] = top.lerp(bot, seg).add(out.scale(-0.12 * w * Math.sin(Math.PI * seg)));
                float arc = Mth.sin(Mth.PI * t);
                outer[i] = (0.03F + 0.17F * arc) * sc;
                inner[i] = outer[i] * 2.6F;
                edge[i] = FxGeometry.lerpColor(GOLD, IVORY, arc);
                heart[i] = BRASS;
                aOut[i] = a * (0.4F + 0.6F * arc);
                aIn[i] = aOut[i] * 0.3F;
            }
            FxGeometry.strand(b, c, L, U, blade, inner, heart, aIn);       // the cut's halo
            FxGeometry.strand(b, c, L, U, blade, outer, edge, aOut);       // the cut's edge
        }
        if (age >= CHIP_GAP) {
            // The impact disc grows and fades over 5 ticks from CHIP_GAP.
            float ck = Mth.clamp((age - CHIP_GAP) / 5F, 0, 1);
            Vec3 impact = top.lerp(bot, 0.5);
            if (ck < 1F)
                FxGeometry.disc(b, c, impact, out.scale(-1), (0.25F + 0.55F * ck) * sc, 16,
                        IVORY, GOLD, 0.85F * (1 - ck) * glare, 0);
            chips(b, c, impact, out, side, sc, age - CHIP_GAP, glare);
        }
    }

    /** Short fragments flung out sideways from the impact, spinning as they
     *  arc down. */
    private static void chips(VertexConsumer b, Vec3 c, Vec3 impact, Vec3 out, Vec3 side,
            float sc, float age, float glare) {
        // Chips live CHIP_LIFE (8) ticks after they fly and are drawn no longer.
        if (age > CHIP_LIFE) return;
        float u = age / CHIP_LIFE, a = 0.9F * glare * (1 - u);
        for (int i = 0; i < CHIPS; i++) {
            double spread = -0.11 - 0.03 * i;                      // flung off to the side
            double kick = -0.03 + 0.04 * (i - 1);                  // spread a little back and forth
            double up = 0.17 - 0.03 * i;
            Vec3 p = impact.add(side.scale(spread * age)).add(out.scale(kick * age))
                    .add(0, up * age - 0.02 * age * age, 0);       // launched, then falling
            double spin = age * 0.9 + i * 1.7;
            Vec3 along = side.scale(Math.cos(spin)).add(UP.scale(Math.sin(spin)));
            float len = (0.09F + 0.03F * i) * sc, wid = len * 0.35F;
            FxGeometry.plate(b, c, p, along, out, len, wid, wid, 5, CREAM, IVORY, a);
        }
    }
    private static final float CHIP_LIFE = 8F;

    /** The hook: a crescent sweeping across under their feet, then two skid
     *  ridges pushed out along the ground from where they stood. */
    private static void hook(VertexConsumer b, Vec3 c, Vec3 head, double g, Vec3 out, Vec3 side,
            float w, float sc, float age, float glare) {
        if (age >= HOOK_AT && age < HOOK_END) {
            float sweep = ease(Mth.clamp((age - HOOK_AT) / 4F, 0, 1));
            // The kick fades in over its first tick, holds, then fades over ticks 6 to 9, just as
            // HOOK_END stops it.
            float a = glare * (age < 6F ? Math.min(1F, age - HOOK_AT)
                    : Math.max(0, 1F - (age - 6F) / 3F));
            if (a > 0.02F) {
                double ang = -1.3 + 2.6 * sweep;                        // from one side across to the other
                Vec3 r = out.scale(-Math.cos(ang)).add(side.scale(Math.sin(ang)));
                Vec3 center = new Vec3(head.x, g + 0.18, head.z);
                float reach = w * 0.55F + 0.25F;
                FxGeometry.crescentBlade(b, c, center, UP, r, reach, 0.42F * sc, 120F, GOLD, 0.35F * a);
                FxGeometry.crescentBlade(b, c, center, UP, r, reach, 0.20F * sc, 110F, IVORY, 0.85F * a);
            }
        }
        // The ridges run from tick 4 to 12, their tips pushing out as they fade.
        if (age >= 4F) {                                                // skid ridges from under them
            float du = Mth.clamp((age - 4F) / 8F, 0, 1), a = glare * (1 - du);
            if (a < 0.02F) return;
            for (int s = 0; s < 2; s++) {
                double fs = s == 0 ? 1 : -1;
                Vec3 ground = new Vec3(head.x + side.x * fs * w * 0.25, g + 0.02, head.z + side.z * fs * w * 0.25);
                Vec3 tip = ground.add(out.scale((0.35 + 0.5 * ease(du)) * sc));
                FxGeometry.ridgeSpan(b, c, ground, tip, side.scale(0.06 * sc), side.scale(0.14 * sc),
                        UP.scale(0.03 * sc), UP.scale(0.09 * sc), WHEAT, TAUPE, 0.25F * a, 0.8F * a);
            }
        }
    }

    /** The sap: a spaced trail of drops seeping from the foe and falling with
     *  gravity to the floor, each landing pooling into a widening puddle, the
     *  whole thing gone before the cast closes. */
    private static void sap(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, Vec3 head,
            double g, float w, float h, float sc, float age, float dur, float glare) {
        // Everything fades over the last 2 ticks of the cast, so no drop or puddle outlives the
        // cast.
        float closing = Mth.clamp((dur - age) / 2F, 0, 1);             // everything gone by the end
        float rad = 0.07F * Math.max(1F, sc);
        for (int i = 0; i < DROPS; i++) {
            // Drops start at DROP_AT and every DROP_GAP after it, so the four drops leave at ticks
            // 3, 4.5, 6 and 7.5.
            float t = age - (DROP_AT + i * DROP_GAP);
            if (t < 0) continue;
            double ang = i * 2.4 + 0.6;
            double yStart = head.y + h * (0.55 + 0.2 * SustainKit.hash(i, 0, 31));
            Vec3 p0 = new Vec3(head.x + Math.cos(ang) * w * 0.5, yStart, head.z + Math.sin(ang) * w * 0.5);
            // Fall time from the drop height to the floor is sqrt(2d / g). With d 1.0 and g 0.08
            // that is 5 ticks. The height is floored at 0.05 so a drop already at floor level
            // still gets a short fall.
            float fall = (float) Math.sqrt(2 * Math.max(0.05, yStart - g - 0.05) / DROP_GRAVITY);
            float a = glare * closing;
            if (t < fall) {                                            // swelling, then gravity takes it
                float swell = Math.min(1F, t / 1.2F);
                Vec3 p = new Vec3(p0.x, yStart - (double) (0.5F * DROP_GRAVITY) * t * t, p0.z);
                Vec3 streak = p.add(0, rad * 1.5 + DROP_GRAVITY * t * 2.2, 0);
                FxGeometry.ribbon(b, c, L, U, new Vec3[] {streak, p}, 0, rad * 1.7F,
                        WHEAT, GOLD, 0, 0.8F * a);                     // streak tail, brightening into the drop
                FxGeometry.sphereBand(b, c, p, UP, rad * swell, -Mth.HALF_PI, Mth.HALF_PI, 2, 8, GOLD, IVORY, 0.85F * a, 0.85F * a);
                continue;
            }
            // The puddle spreads over whatever of the cast remains after landing, between 1 and 4
            // ticks, so it finishes before the cast closes.
            float riseTime = Math.max(1F, Math.min(4F, dur - (DROP_AT + i * DROP_GAP) - fall));
            float pk = Mth.clamp((t - fall) / riseTime, 0, 1);
            float puddle = (0.1F + 0.3F * ease(pk)) * Math.max(1F, sc);     // pools, then soaks away
            FxGeometry.disc(b, c, new Vec3(p0.x, g + 0.03, p0.z), UP, puddle, 14, GOLD, WHEAT, 0.7F * (1 - pk) * a, 0);
        }
    }

    // -----------------------------------------------------------------------
    //  PRECISE STRIKE: a thin needle thrust through a weak point
    // -----------------------------------------------------------------------

    /** A thin thrust from your grip straight through a weak point on the foe,
     *  a puncture blooming where it enters and a spray thrown out the far side. */
    private static void preciseStrike(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float peak, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float glare = CastNormal.glare(peak, fade);
        if (glare < 0.01F) return;

        Entity myself = world.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean own = ownEyes(myself);
        // With no caster entity the height falls back to a scaled standard 1.8.
        float h = myself != null ? myself.getBbHeight() : 1.8F * sc;
        Entity foe = foe(world);
        Vec3 head = foe != null ? foe.getPosition(FxClock.subTick())
                : at.add(forward(yaw).scale(FALLBACK_REACH));
        float w = foe != null ? Math.max(0.5F, foe.getBbWidth()) : 0.6F;
        float fh = foe != null ? Math.max(0.6F, foe.getBbHeight()) : 1.8F;
        // Foe scale is clamped to 1..3, so small foes do not shrink the effect and huge ones do
        // not blow it up.
        float sc2 = Mth.clamp(w / 0.6F, 1.0F, 3.0F);
        Vec3 out = flatToward(at, head, forward(yaw));
        Vec3 side = new Vec3(-out.z, 0, out.x);
        // In first person the grip sits lower and further out, so the thrust is seen ahead of the
        // eyes rather than starting inside the head.
        Vec3 grip = at.add(0, h * (own ? 0.5 : 0.62), 0)
                .add(out.scale(own ? 1.3 : 0.35 * sc)).add(side.scale(0.28 * sc));
        int seed = FxAbilities.TARGET_ID_LIVE * 31 + 3;
        Vec3 target = head.add(0, fh * 0.62, 0).subtract(out.scale(w * 0.5))
                .add(side.scale(w * 0.3 * (hash(seed, 0, 11) - 0.5)));
        Vec3 seg = target.subtract(grip);
        double dist = seg.length();
        // A foe almost at the grip has no thrust axis, so nothing is drawn.
        if (dist < 0.2) return;
        Vec3 axis = seg.scale(1.0 / dist);
        // The thrust drives clean through the pierced point, running well past
        // them, so it reads as a stabbing lunge rather than ending at the
        // surface the instant it arrives.
        double lunge = dist + w + 0.45 * sc2;
        Vec3 lunged = grip.add(axis.scale(lunge));
        if (!FxGeometry.visible(Math.min(grip.x, lunged.x) - 2, Math.min(grip.y, lunged.y) - 2,
                Math.min(grip.z, lunged.z) - 2, Math.max(grip.x, lunged.x) + 2,
                Math.max(grip.y, lunged.y) + 2, Math.max(grip.z, lunged.z) + 2)) return;

        float dur = Fx.Archetype.STRIKE.duration;
        float travel = Math.min(1F, age / THRUST_TICKS);               // the thrust driving home
        // The back end starts following at THRUST_HOLD and reaches the lunge tip one tick before
        // the cast ends. This assumes the STRIKE duration exceeds THRUST_HOLD + 1.
        float retract = smooth((age - THRUST_HOLD) / (dur - THRUST_HOLD - 1F));
        double pen = lunge * travel, rest = lunge * retract;
        // The shaft is drawn only while its tip is more than 0.05 ahead of its tail, so it
        // vanishes once the retract catches up.
        if (pen - rest > 0.05) {
            Vec3 tip = grip.add(axis.scale(pen)), tail = grip.add(axis.scale(rest));
            FxGeometry.ribbon(b, c, L, U, new Vec3[] {tail, tip},
                    0.4F * sc, 0.22F * sc, GOLD, IVORY, 0.30F * glare, 0.45F * glare);
            FxGeometry.shard(b, c, tail, tip, 0.1F * sc, STEEL, IVORY, 0.95F * glare);
        }
        // The tick when the tip reaches the target: THRUST_TICKS scaled by the share of the lunge
        // that lies before the target. For example, dist 2 of lunge 3 gives 1 tick.
        float hit = THRUST_TICKS * (float) (dist / lunge);
        if (age < hit) return;

        float k = Mth.clamp((age - hit) / (dur - hit), 0, 1);
        puncture(b, c, L, U, target, axis, side, sc2, k, seed, glare);
        spray(b, c, L, U, target.add(axis.scale(w)), axis, sc2, k, seed, glare);
    }

    // Thrust beats: how fast it drives in, and when it starts to pull back.
    private static final float THRUST_TICKS = 1.5F;
    private static final float THRUST_HOLD = 3.0F;
    private static final int CRACKS = 3, CRACK_NODES = 5;
    private static final int SPRAY = 4;

    /** The puncture: a short burst blooming at the hit point with a few fine
     *  cracks wandering out from it, gone before the cast ends. */
    private static void puncture(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            Vec3 hit, Vec3 axis, Vec3 side, float sc2, float k, int seed, float glare) {
        float bloom = glare * (1 - k * k);
        if (bloom < 0.02F) return;
        float swell = ease(Math.min(1F, k * 4F));
        // A short cone buried just behind the point: the puncture itself.
        FxGeometry.cylinder(b, c, hit.subtract(axis.scale(0.03)), hit.add(axis.scale(0.3 * sc2)),
                (0.12F + 0.16F * swell) * sc2, 0, 10, IVORY, GOLD, 0.8F * bloom, 0.3F * bloom);
        FxGeometry.puff(b, c, L, U, hit.x, hit.y, hit.z, (0.25F + 0.25F * swell) * sc2, IVORY, GOLD, 0.55F * bloom, 12);
        // Hairline cracks wandering out from the wound, kept in the plane
        // facing the thrust.
        Vec3 bu = side.cross(axis);
        // If side and axis are parallel (a thrust straight up or down), UP is used as the second
        // crack direction instead of normalising a zero vector.
        bu = bu.lengthSqr() < 1e-6 ? UP : bu.normalize();
        Vec3 bleed = hit.subtract(axis.scale(0.05));
        float spread = Math.min(1F, k * 3F);
        for (int i = 0; i < CRACKS; i++) {
            double drift = i * 2.2 + hash(i, seed, 12) * 1.4;
            double step = (0.35 + 0.4 * hash(i, seed, 13)) * sc2 * spread / (CRACK_NODES - 1);
            Vec3[] pts = new Vec3[CRACK_NODES];
            float[] widths = new float[CRACK_NODES];
            int[] clrs = new int[CRACK_NODES];
            float[] als = new float[CRACK_NODES];
            // Every crack starts at the wound. Later nodes walk a local step from the node before,
            // so a crack never jumps away.
            pts[0] = bleed;
            for (int j = 0; j < CRACK_NODES; j++) {
                float t = j / (float) (CRACK_NODES - 1);
                if (j > 0) {
                    // A small random walk in that plane: always local.
                    double aStep = drift + (hash(i, j, seed + 14) - 0.5) * 1.1;
                    pts[j] = pts[j - 1].add(side.scale(Math.cos(aStep) * step))
                            .add(bu.scale(Math.sin(aStep) * step));
                }
                widths[j] = (0.10F - 0.08F * t) * sc2;
                clrs[j] = FxGeometry.lerpColor(IVORY, GOLD, t);
                als[j] = bloom * (1 - 0.5F * t);
            }
            glowStrand(b, c, L, U, pts, widths, clrs, als, BRASS);
        }
    }

    /** The spray: a handful of streaks thrown out the far side, fanning out
     *  around the thrust line and drooping as they go. */
    private static void spray(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            Vec3 from, Vec3 axis, float sc2, float k, int seed, float glare) {
        float fan = ease(Math.min(1F, k * 2.5F));
        float a = glare * (1 - k);
        if (a < 0.02F || fan < 0.01F) return;
        Vec3 s1 = across(axis), s2 = s1.cross(axis).normalize();
        for (int i = 0; i < SPRAY; i++) {
            double roll = i * 2.399963 + hash(i, seed, 15) * 1.2;
            double angle = 0.25 + 0.3 * hash(i, seed, 16);
            Vec3 dir = axis.scale(Math.cos(angle)).add(s1.scale(Math.sin(angle) * Math.cos(roll)))
                    .add(s2.scale(Math.sin(angle) * Math.sin(roll)));
            double len = (0.6 + 0.7 * hash(i, seed, 17)) * sc2;
            Vec3 tip = from.add(dir.scale(len * fan)).add(0, -0.25 * fan * fan * sc2, 0);
            Vec3 tail = from.add(dir.scale(len * fan * 0.35));
            FxGeometry.ribbon(b, c, L, U, new Vec3[] {tail, tip}, 0.02F * sc2, 0.16F * sc2,
                    GOLD, IVORY, 0.2F * a, 0.9F * a);
        }
    }

    // -----------------------------------------------------------------------
    //  PERFECT FORM: a flawless overhead slam, telegraphed
    // -----------------------------------------------------------------------

    /** The flawless slam drawn whole: a dashed guide of the coming blow laid in
     *  from you down over them, the blade driving along it onto them, and the
     *  ground splitting beneath. */
    private static void perfectForm(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float peak, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float glare = CastNormal.glare(peak, fade);
        if (glare < 0.01F) return;

        Entity myself = world.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean own = ownEyes(myself);
        float h = myself != null ? myself.getBbHeight() : 1.8F * sc;
        Entity foe = foe(world);
        Vec3 head = foe != null ? foe.getPosition(FxClock.subTick())
                : at.add(forward(yaw).scale(FALLBACK_REACH));
        float w = foe != null ? Math.max(0.5F, foe.getBbWidth()) : 0.6F;
        float fh = foe != null ? Math.max(0.6F, foe.getBbHeight()) : 1.8F;
        float sc2 = Mth.clamp(w / 0.6F, 1.0F, 3.0F);
        Vec3 out = flatToward(at, head, forward(yaw));
        Vec3 side = new Vec3(-out.z, 0, out.x);
        // In first person the grip is raised and pushed ahead and to the side so the slam's start
        // is on screen. Otherwise it sits above and behind the caster's shoulder.
        Vec3 grip = own ? at.add(0, h * 0.5 + 1.0, 0).add(out.scale(1.1)).add(side.scale(0.6))
                : at.add(0, h * 0.82 + 0.35 * sc, 0).subtract(out.scale(0.3 * sc)).add(side.scale(0.3 * sc));
        Vec3 target = head.add(0, fh + 0.05, 0).subtract(out.scale(w * 0.15));
        double dist = grip.distanceTo(target);
        // The Bezier control point lifts more for distant foes, 0.2 per block, so long blows arch
        // higher.
        Vec3 guide = grip.lerp(target, 0.35).add(0, 1.3 + 0.2 * dist, 0);
        double g = floorUnder(world, head.x, head.y, head.z);
        double r = w + 2.0 * sc2 + 1;
        // The cull box spans from the floor up to the arc's control height, the highest the curve
        // can reach.
        if (!FxGeometry.visible(Math.min(grip.x, head.x) - r, Math.min(g, grip.y) - 1,
                Math.min(grip.z, head.z) - r, Math.max(grip.x, head.x) + r,
                guide.y + 1.5, Math.max(grip.z, head.z) + r)) return;

        float dur = Fx.Archetype.NOVA.duration;
        int seed = FxAbilities.TARGET_ID_LIVE * 17 + 5;

        ridge(b, c, L, U, grip, guide, target, sc, age, glare);
        blow(b, c, L, U, grip, guide, target, side, sc, age, glare);
        if (age >= FORM_HIT) {
            // This assumes the NOVA duration exceeds FORM_HIT (6), or the divisor would not be
            // positive.
            float k = Mth.clamp((age - FORM_HIT) / (dur - FORM_HIT), 0, 1);
            impact(b, c, L, U, world, head, g, w, fh, sc2, age - FORM_HIT, k, seed, glare);
        }
    }

    // Telegraph beats (ticks): the guide forms, the blow falls, it lands.
    private static final float GUIDE_TICKS = 3.0F;
    private static final int GUIDE_NODES = 17;
    private static final float FORM_SWING = 2.5F, FORM_SWING_TICKS = 3.5F;
    private static final float FORM_HIT = 6.0F;
    private static final int FORM_NODES = 10;
    private static final int DRIVE_STREAKS = 5, FORM_CRACKS = 3;

    /** The telegraph: a faint row of dashes laid in along the blow's curve
     *  from you down over the landing point, easing out after the hit. */
    private static void ridge(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, Vec3 grip,
            Vec3 guide, Vec3 target, float sc, float age, float glare) {
        float reveal = ease(Math.min(1F, age / GUIDE_TICKS));
        // The guide fades over the 3 ticks after the hit.
        float a = glare * (1 - smooth((age - FORM_HIT) / 3F));
        if (a < 0.02F) return;
        Vec3[] pts = new Vec3[GUIDE_NODES];
        float[] widths = new float[GUIDE_NODES];
        int[] clrs = new int[GUIDE_NODES];
        float[] als = new float[GUIDE_NODES];
        boolean[] show = new boolean[GUIDE_NODES - 1];
        for (int i = 0; i < GUIDE_NODES; i++) {
            float t = i / (float) (GUIDE_NODES - 1);
            pts[i] = bezier(grip, guide, target, t);
            widths[i] = 0.18F * sc;
            clrs[i] = WHEAT;
            als[i] = 0.8F * a;
            if (i < GUIDE_NODES - 1)
                show[i] = i % 2 == 0 && (i + 1) / (float) (GUIDE_NODES - 1) <= reveal + 1e-3F;
        }
        FxGeometry.softStrandSpans(b, c, L, U, pts, widths, clrs, als, show);
    }

    /** The blow itself: a bright blade segment traveling the guide curve from
     *  you to the target, accelerating as it goes, a wedge at its head, then it
     *  fades out around the impact. */
    private static void blow(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, Vec3 grip,
            Vec3 guide, Vec3 target, Vec3 side, float sc, float age, float glare) {
        float travel = Mth.clamp((age - FORM_SWING) / FORM_SWING_TICKS, 0, 1);
        if (travel <= 0) return;

        float a = glare * (age < FORM_HIT ? 1F : Math.max(0, 1F - (age - FORM_HIT) / 3F));
        if (a < 0.02F) return;

        // Squaring the swing progress makes the blow's head speed up as it falls.
        float head = travel * travel;                          // the blow's head along the curve
        // The visible blade covers up to 0.55 of the curve behind its head.
        float tailT = Math.max(0, head - 0.55F);               // its tail trails behind
        if (head - tailT < 0.01F) return;

        // The swing's plane normal: across the line from you to them.
        Vec3 plane = target.subtract(grip).cross(UP);
        // If the line to the target is vertical, its cross with UP vanishes and the caster's side
        // direction stands in as the swing plane.
        plane = plane.lengthSqr() < 1e-6 ? side : plane.normalize();

        Vec3[] pts = new Vec3[FORM_NODES];
        Vec3[] normals = new Vec3[FORM_NODES];
        float[] outer = new float[FORM_NODES];
        float[] inner = new float[FORM_NODES];
        float[] core = new float[FORM_NODES];
        int[] clrs = new int[FORM_NODES];
        int[] haloC = new int[FORM_NODES];
        int[] coreC = new int[FORM_NODES];
        float[] als = new float[FORM_NODES];
        float[] haloA = new float[FORM_NODES];
        float[] coreA = new float[FORM_NODES];
        for (int i = 0; i < FORM_NODES; i++) {
            float t = i / (float) (FORM_NODES - 1);
            float param = tailT + (head - tailT) * t;
            pts[i] = bezier(grip, guide, target, param);
            Vec3 tan = bezierTangent(grip, guide, target, param);
            Vec3 n = tan.cross(plane);                          // blade spans within the swing plane
            normals[i] = n.lengthSqr() < 1e-6 ? UP : n.normalize();
            outer[i] = (0.05F + 0.42F * t * t) * sc;           // widens toward the head
            inner[i] = outer[i] * 1.8F;
            clrs[i] = FxGeometry.lerpColor(GOLD, IVORY, t);
            haloC[i] = BRASS;
            als[i] = Math.min(1F, a * (0.3F + 0.65F * t));
            haloA[i] = als[i] * 0.35F;
            core[i] = (0.04F + 0.16F * t) * sc;
            coreC[i] = IVORY;
            coreA[i] = a * (0.4F + 0.5F * t);
        }
        FxGeometry.sheet(b, c, pts, normals, inner, haloC, haloA);
        FxGeometry.sheet(b, c, pts, normals, outer, clrs, als);
        FxGeometry.strand(b, c, L, U, pts, core, coreC, coreA);

        // The blade's head: a wedge pointing along the curve.
        if (age < FORM_HIT + 1F)
            FxGeometry.plate(b, c, pts[FORM_NODES - 1], bezierTangent(grip, guide, target, head),
                    plane, 0.26F * sc, 0.55F * sc, 0.16F * sc, 4, CREAM, IVORY, 0.95F * a);
    }

    /** The landing: streaks driving straight down around them to the floor,
     *  then a flash on the ground and cracks running out from under them. */
    private static void impact(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            ClientLevel world, Vec3 head, double g, float w, float h, float sc,
            float age, float k, int seed, float glare) {
        float a = glare * (1 - k);
        if (a < 0.02F) return;

        float arrive = ease(Math.min(1F, age / 2.5F));
        // Streak heads drop from above the foe to the floor over 2.5 ticks. Tails lag by about 0.6
        // of the foe's height and never start above topY.
        double topY = head.y + h + 0.3, headY = topY - (topY - g) * arrive;
        double tailY = Math.min(topY, headY + h * 0.6 + 0.4);

        // Streaks driving down around them.
        for (int i = 0; i < DRIVE_STREAKS; i++) {
            double ang = i * 2.399963 + hash(i, seed, 21) * 0.8;
            double dist = w * (0.45 + 0.2 * hash(i, seed, 22));
            double sx = head.x + Math.cos(ang) * dist, sz = head.z + Math.sin(ang) * dist;
            FxGeometry.ribbon(b, c, L, U, new Vec3[] {new Vec3(sx, tailY, sz), new Vec3(sx, headY, sz)},
                    0.03F * sc, 0.24F * sc, WHEAT, IVORY, 0.15F * a, 0.9F * a);
        }

        // The ground flash and cracks wait 1.2 ticks after the hit, until the streaks reach the
        // floor.
        if (age < 1.2F) return;
        float land = ease(Mth.clamp((age - 1.2F) / 4F, 0, 1));
        FxGeometry.disc(b, c, new Vec3(head.x, g + 0.03, head.z), UP,
                (0.4F + 1.1F * land) * w + 0.3F, 18, IVORY, WHEAT, 0.7F * a, 0);
        // Cracks running out along the floor, following its height.
        for (int i = 0; i < FORM_CRACKS; i++) {
            double ang = i * 2.3 + hash(i, seed, 23) * 1.3;
            double len = (0.8 + 0.8 * hash(i, seed, 24)) * sc * land;
            Vec3 prev = null;
            Vec3 prevSide = null;
            for (int j = 0; j <= 3; j++) {
                double d = w * 0.4 + len * j / 3.0;
                double jit = ang + (j == 0 ? 0 : (hash(i, j, seed + 25) - 0.5) * 0.7);
                double sx = head.x + Math.cos(jit) * d, sz = head.z + Math.sin(jit) * d;
                // Each crack node samples the floor at its own spot, so cracks follow steps and
                // slopes.
                Vec3 p = new Vec3(sx, floorUnder(world, sx, g, sz) + 0.02, sz);
                Vec3 s = new Vec3(-Math.sin(jit), 0, Math.cos(jit));
                if (prev != null) {
                    // Cracks thin from 0.12 at the centre by 0.03 for each node out.
                    float wPrev = (0.12F - 0.03F * (j - 1)) * sc, wHere = (0.12F - 0.03F * j) * sc;
                    FxGeometry.ridgeSpan(b, c, prev, p, prevSide.scale(wPrev), s.scale(wHere),
                            UP.scale(wPrev * 0.6), UP.scale(wHere * 0.6), GOLD, TAUPE, 0.85F * a, 0.6F * a);
                }
                prev = p;
                prevSide = s;
            }
        }
    }

    // -----------------------------------------------------------------------
    //  LIMIT BREAK: the cage bursts, the charge rams home and detonates
    // -----------------------------------------------------------------------

    /** The whole art drawn at once: a cage of bars around you straining and
     *  bursting, a charge gathering at your hand, a beam rammed into the foe,
     *  and the blast breaking open on them. */
    private static void limitBreak(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float peak, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float glare = CastNormal.glare(peak, fade);
        if (glare < 0.01F) return;

        Entity myself = world.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean own = ownEyes(myself);
        float h = myself != null ? myself.getBbHeight() : 1.8F * sc;
        // The caster's own width drives the cage scale. That scale is not clamped, unlike the foe
        // scale sc3.
        float wd = myself != null ? Math.max(0.6F, myself.getBbWidth()) : 0.6F * sc;
        float sc2 = wd / 0.6F;
        Entity foe = foe(world);
        Vec3 head = foe != null ? foe.getPosition(FxClock.subTick()) : at.add(forward(yaw).scale(FALLBACK_REACH));
        float w = foe != null ? Math.max(0.5F, foe.getBbWidth()) : 0.6F;
        float fh = foe != null ? Math.max(0.6F, foe.getBbHeight()) : 1.8F;
        float sc3 = Mth.clamp(w / 0.6F, 1.0F, 3.0F);
        Vec3 pt = head.add(0, fh * 0.55, 0);
        Vec3 out = flatToward(at, head, forward(yaw));
        Vec3 hand = own ? at.add(0, h * 0.5 - 0.2, 0).add(out.scale(1.6))
                : at.add(0, h * 0.6, 0).add(out.scale(wd * 0.5 + 0.25 * sc2));
        double g = floorUnder(world, at.x, at.y, at.z);
        double r = 3.0 * sc3 + 2;
        if (!FxGeometry.visible(Math.min(at.x, head.x) - r, Math.min(g, head.y) - 1, Math.min(at.z, head.z) - r,
                Math.max(at.x, head.x) + r, Math.max(at.y + h, head.y + fh) + 4, Math.max(at.z, head.z) + r)) return;

        float dur = Fx.Archetype.VORTEX.duration;
        int seed = FxAbilities.ANCHOR_ID_LIVE * 53 + 9;
        float facing = (float) Math.atan2(out.z, out.x);

        cage(b, c, L, U, at, g, wd, h, sc2, own, facing, age, seed, glare);
        charge(b, c, L, U, hand, sc2, age, seed, glare);
        ram(b, c, hand, pt, sc2, sc3, age, glare);
        if (age >= BLAST_START) {
            float t = age - BLAST_START;
            // The blast gets both ticks since it began and its 0..1 share of the time left. This
            // assumes the VORTEX duration exceeds BLAST_START.
            detonate(b, c, L, U, world, head, pt, sc3, t, t / (dur - BLAST_START), seed, glare);
        }
    }

    // Beats in ticks.
    private static final int CAGE_BARS = 6;
    private static final float CAGE_SNAP = 8.0F, CAGE_FLY = 12.0F;
    private static final int CHARGE_STREAKS = 7;
    private static final float RAM_START = 9.0F, RAM_TICKS = 3.0F;
    private static final float BLAST_START = 11.5F;
    private static final int DEBRIS = 6, SMOKE = 3;

    /** The cage: six bars standing round the caster, bowing outward as the
     *  strain builds, then bursting apart and tumbling away with the lid
     *  drifting up. */
    private static void cage(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, Vec3 at,
            double g, float wd, float h, float sc2, boolean own, float facing, float age,
            int seed, float glare) {
        // In first person the cage stands wider and lower, around the view.
        double ring = own ? 1.7 : wd * 0.5 + 0.4 * sc2;
        double y0 = g + 0.04;
        double y1 = own ? at.y + h * 0.5 + 1.3 : at.y + h + 0.3 * sc2;
        // This is half the cage height, not a coordinate. It sets where the two broken halves of
        // each bar sit and how long they are.
        double y2 = (y1 - y0) * 0.5;
        float thick = 0.07F * sc2;
        Vec3 blade = new Vec3(Math.cos(facing), 0, Math.sin(facing));   // lid turned to face the cast

        if (age < CAGE_SNAP) {
            float rise = age / CAGE_SNAP;
            float a = glare * Math.min(1F, age / 1.5F);
            if (a < 0.02F) return;
            int clr = FxGeometry.lerpColor(STEEL, IVORY, rise);
            for (int i = 0; i < CAGE_BARS; i++) {
                double ang = facing + i * (Math.PI * 2 / CAGE_BARS);
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                Vec3 f0 = new Vec3(at.x + out.x * ring, y0, at.z + out.z * ring);
                Vec3 f1 = new Vec3(f0.x, y1, f0.z);
                // The bend at mid-height grows with the square of the strain, up to about 0.18
                // scaled, and differs slightly for each bar.
                Vec3 apex = f0.lerp(f1, 0.5).add(out.scale(0.18 * rise * rise * sc2
                        * (0.8 + 0.4 * hash(i, seed, 31))));
                FxGeometry.cylinder(b, c, f0, apex, thick, thick, 6, SLATE, clr, 0.85F * a, 0.9F * a);
                FxGeometry.cylinder(b, c, apex, f1, thick, thick, 6, clr, SLATE, 0.9F * a, 0.85F * a);
                if (rise > 0.4F)                                // glowing where the bar bends
                    FxGeometry.puff(b, c, L, U, apex.x, apex.y, apex.z, (0.1F + 0.25F * rise) * sc2,
                            IVORY, GOLD, Math.min(1F, (rise - 0.4F) * 1.4F) * a, 10);
            }
            FxGeometry.plate(b, c, new Vec3(at.x, y1, at.z), UP, blade, (float) ring * 1.05F,
                    0.06F * sc2, 0.06F * sc2, 6, SLATE, clr, 0.6F * a);
        } else {
            float cv = age - CAGE_SNAP;
            float go = cv / CAGE_FLY;
            // The burst pieces are gone CAGE_FLY (12) ticks after the snap.
            if (go >= 1F) return;
            float a = glare * (1 - go);
            // The break itself: a little outward pop of force.
            if (cv < 3 && !own)
                FxGeometry.puff(b, c, L, U, at.x, at.y + h * 0.55, at.z,
                        (0.6F + 0.8F * cv / 3F) * sc2, IVORY, GOLD, 0.6F * (1 - cv / 3F) * glare, 16);
            for (int i = 0; i < CAGE_BARS; i++) {
                double ang = facing + i * (Math.PI * 2 / CAGE_BARS);
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                Vec3 tangent = new Vec3(-out.z, 0, out.x);
                for (int s = 0; s < 2; s++) {
                    int ri = i * 2 + s;
                    Vec3 root = new Vec3(at.x + out.x * ring, y0 + y2 * (0.5 + s), at.z + out.z * ring);
                    double climb = s == 0 ? 0.05 + 0.1 * hash(ri, seed, 34) : 0.15 + 0.2 * hash(ri, seed, 34);
                    Vec3 vel = out.scale(0.22 + 0.2 * hash(ri, seed, 32))
                            .add(tangent.scale((hash(ri, seed, 33) - 0.5) * 0.3))
                            .add(0, climb, 0).scale(sc2);
                    Vec3 p = root.add(vel.scale(cv)).add(0, -0.03 * cv * cv, 0);   // flung out, then falling
                    // A piece that has fallen below the floor is no longer drawn.
                    if (p.y < g) continue;
                    double spin = cv * (0.3 + 0.4 * hash(ri, seed, 35)) * (s == 0 ? 1 : -1);
                    // Each half-bar tumbles about its own skewed axis, the two
                    // halves of a bar turning opposite ways.
                    Vec3 flap = UP.scale(Math.cos(spin)).add(out.scale(Math.sin(spin) * 0.7))
                            .add(tangent.scale(Math.sin(spin) * 0.7)).normalize();
                    Vec3 rad = flap.scale(y2 * 0.5);
                    FxGeometry.cylinder(b, c, p.subtract(rad), p.add(rad), thick, thick,
                            6, SLATE, IVORY, 0.9F * a, 0.9F * a);
                }
            }
            // The lid tilting and drifting up and away.
            Vec3 flatT = UP.add(new Vec3(Math.cos(facing + 1.1), 0, Math.sin(facing + 1.1)).scale(0.15 * cv)).normalize();
            Vec3 flatU = new Vec3(Math.cos(facing + cv * 0.3), 0, Math.sin(facing + cv * 0.3));
            FxGeometry.plate(b, c, new Vec3(at.x, y1 + 0.35 * cv * sc2, at.z),
                    flatT, flatU, (float) ring * 1.05F, 0.06F * sc2, 0.06F * sc2, 6, SLATE, IVORY, 0.6F * a);
        }
    }

    /** The charge: a glow swelling at your hand with streaks drawn in to it,
     *  gone once the ram sets off. */
    private static void charge(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, Vec3 hand,
            float sc2, float age, int seed, float glare) {
        // The charge is gone by tick 10. It fades from tick 9, as the ram sets off.
        if (age >= 10F) return;
        float grow = smooth(age / 9F);
        float a = glare * (age < 9F ? 1F : 1 - (age - 9F));   // dissolves as the ram leaves
        if (a < 0.02F) return;
        float rad = (0.08F + 0.3F * grow) * sc2;
        FxGeometry.puff(b, c, L, U, hand.x, hand.y, hand.z, rad * 2.6F, GOLD, BRASS, 0.45F * a, 14);
        FxGeometry.sphereBand(b, c, hand, UP, rad, -Mth.HALF_PI, Mth.HALF_PI, 4, 12, GOLD, IVORY, 0.9F * a, 0.95F * a);
        // Streaks drawn in to the hand from all around, each from a new
        // direction every cycle.
        for (int i = 0; i < CHARGE_STREAKS; i++) {
            // Each streak runs on its own 4.5-tick cycle, offset by a hash. The cycle count picks
            // a fresh direction each time round.
            float life = age / 4.5F + hash(i, seed, 36);
            float cycle = Mth.frac(life);
            int inst = Mth.floor(life);
            double ang = hash(i, seed, 37) * Math.PI * 2 + inst * 1.3;
            double polar = 0.4 + 2.3 * hash(i, seed, 38);
            Vec3 dir = new Vec3(Math.cos(ang) * Math.sin(polar), Math.cos(polar), Math.sin(ang) * Math.sin(polar));
            // The far end closes in from 1.8 toward 0.2 over a cycle. The near end is capped at
            // 1.9 so the streak keeps a length of up to 0.7.
            double far = (1.8 - 1.6 * cycle) * sc2, near = Math.min(1.9 * sc2, far + 0.7 * sc2);
            FxGeometry.ribbon(b, c, L, U, new Vec3[] {hand.add(dir.scale(near)), hand.add(dir.scale(far))
            }, 0.01F * sc2, 0.11F * sc2, WHEAT, IVORY, 0.0F, 0.85F * a * (0.3F + 0.7F * grow) * Mth.sin(Mth.PI * cycle));
        }
    }

    /** The ram: a beam driven from your hand into the foe, its back end drawn
     *  in after it. */
    private static void ram(VertexConsumer b, Vec3 c, Vec3 hand, Vec3 pt,
            float sc2, float sc3, float age, float glare) {
        float fan = ease(Mth.clamp((age - RAM_START) / RAM_TICKS, 0, 1));
        if (fan <= 0) return;
        // The back end waits until one tick after the beam arrives, then catches up over about 5
        // ticks, and the beam disappears once it is nearly there.
        float flight = smooth((age - RAM_START - RAM_TICKS - 1F) / 5F);
        if (flight >= 0.99F) return;
        Vec3 span = pt.subtract(hand);
        double len = span.length();
        if (len < 0.2) return;
        Vec3 axis = span.scale(1.0 / len);
        Vec3 cutter = hand.add(axis.scale(len * fan));     // how far the beam has reached
        Vec3 amort = hand.add(axis.scale(len * flight));   // its back end following
        float dim = glare * (1 - flight);
        FxGeometry.cylinder(b, c, amort, cutter, 0.22F * sc2, 0.65F * sc3, 14, GOLD, IVORY,
                0.55F * dim, 0.75F * dim);
        FxGeometry.cylinder(b, c, amort, cutter, 0.09F * sc2, 0.26F * sc3, 10, IVORY, IVORY, 0.9F * dim, 0.95F * dim);
        if (fan < 1) FxGeometry.plate(b, c, cutter, axis, across(axis), 0.55F * sc3,
                0.4F * sc3, 0.12F * sc3, 6, CREAM, IVORY, 0.9F * dim);
    }

    /** The blast on the foe: a swelling dome, a brief white core, a ground
     *  flash, flung rocks and smoke curling up. */
    private static void detonate(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            ClientLevel world, Vec3 head, Vec3 pt, float sc3, float t, float k, int seed, float glare) {
        if (k >= 1) return;
        float push = ease(Math.min(1F, k * 2.2F));
        float a = glare * (1 - k);
        if (a < 0.02F) return;
        double g = floorUnder(world, head.x, head.y, head.z);
        float catchIn = 1F - k;
        // Squaring the remaining life fades the dome faster than the flash and debris, which fade
        // linearly.
        float dim = catchIn * catchIn * glare;            // the dome fades faster than the rest
        FxGeometry.sphereBand(b, c, pt, UP, (0.4F + 2.1F * push) * sc3, -Mth.HALF_PI, Mth.HALF_PI, 5, 20,
                GOLD, IVORY, 0.7F * dim, 0.5F * dim);                 // the swelling dome
        if (k < 0.3F) {                                  // a brief white-hot core
            float u = k / 0.3F;
            FxGeometry.sphereBand(b, c, pt, UP, (0.3F + 0.6F * u) * sc3,
                    -Mth.HALF_PI, Mth.HALF_PI, 4, 14, IVORY, IVORY, 0.95F * (1 - u) * glare, 0.95F * (1 - u) * glare);
        }
        // The ground flash under them.
        FxGeometry.disc(b, c, new Vec3(head.x, g + 0.04, head.z), UP, (0.8F + 2.0F * push) * sc3,
                20, IVORY, WHEAT, 0.65F * a, 0);
        // Rocks flung out and falling back.
        for (int i = 0; i < DEBRIS; i++) {
            double ang = i * 2.399963 + hash(i, seed, 41) * 0.9;
            double spd = (0.1 + 0.08 * hash(i, seed, 42)) * sc3, up = 0.3 + 0.18 * hash(i, seed, 43);
            // Rocks rise at the up rate and fall at 0.024 per tick squared. A rock that drops
            // below the floor stops being drawn.
            double y = g + 0.1 + up * t - 0.024 * t * t;
            if (y < g) continue;
            Vec3 p = new Vec3(head.x + Math.cos(ang) * spd * t, y, head.z + Math.sin(ang) * spd * t);
            float scale = (0.1F + 0.08F * hash(i, seed, 44)) * sc3;
            FxGeometry.boulder(b, c, p, scale, scale * 0.8F, scale, 0.4F, 104729L * (i + 1) + seed,
                    ang + t * 0.5, CREAM, TAUPE, 0.9F * a);
        }
        // Smoke curling up off the blast.
        for (int s = 0; s < SMOKE; s++) {
            double ang = s * 2.1 + hash(s, seed, 45);
            Vec3 base = pt.add(Math.cos(ang) * 0.3 * sc3, 0, Math.sin(ang) * 0.3 * sc3);
            Vec3[] pts = new Vec3[5];
            float[] widths = new float[5];
            int[] clrs = new int[5];
            float[] als = new float[5];
            for (int n = 0; n < 5; n++) {
                float u = n / 4F;
                double rise = (0.5 + 2.2 * push) * sc3 * u;
                double curl = 0.5 * sc3 * u * u * push;
                pts[n] = base.add(Math.cos(ang) * curl, rise, Math.sin(ang) * curl);
                widths[n] = (0.3F + 0.6F * u) * sc3;
                clrs[n] = FxGeometry.lerpColor(WHEAT, TAUPE, u);
                als[n] = 0.5F * a * (1 - 0.8F * u);
            }
            FxGeometry.softStrand(b, c, L, U, pts, widths, clrs, als);
        }
    }

    // -----------------------------------------------------------------------
    //  PERFECT FOCUS: loose strokes falling into line
    // -----------------------------------------------------------------------

    private static final int FOCUS_STROKES = 12;

    /** Loose strokes scattered around the caster drift in, fall into line and
     *  stand upright, then a column of light rises through them, condenses to
     *  the crown and gathers there as a glow. */
    private static void perfectFocus(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float peak, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float glare = CastNormal.glare(peak, fade);
        if (glare < 0.01F) return;

        Entity myself = world.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean own = ownEyes(myself);
        float h = myself != null ? myself.getBbHeight() : 1.8F * sc, wd = myself != null ? Math.max(0.6F, myself.getBbWidth()) : 0.6F * sc;
        float sc2 = Math.min(wd / 0.6F, 2.5F);
        double g = floorUnder(world, at.x, at.y, at.z);
        // In first person the whole gathering is moved 1.9 ahead along the caster's yaw so it is
        // seen, not centred in the camera.
        Vec3 axis = own ? at.add(forward(FxAbilities.ANCHOR_YAW_LIVE).scale(1.9)) : at;   // in first person: out in front
        double brace = at.y + h + 0.3F * sc2;
        double hr = wd * 0.5 + 3.2;
        if (!FxGeometry.visible(axis.x - hr, g - 1, axis.z - hr, axis.x + hr, brace + 3, axis.z + hr)) return;

        int seed = FxAbilities.ANCHOR_ID_LIVE * 71 + 13;

        Vec3 core = at.add(0, h * 0.5, 0);
        double rest = own ? 0.9 : wd * 0.5 + 0.6;
        for (int i = 0; i < FOCUS_STROKES; i++) {
            // Each stroke appears over 2 ticks from a start spread across the first 2 ticks, and
            // folds in over 8 ticks from a start spread over ticks 1 to 4.
            float orbFade = smooth((age - hash(i, seed, 51) * 2F) / 2F);
            float fold = smooth((age - 1F - 3F * hash(i, seed, 52)) / 8F);
            float a = glare * orbFade * (1 - smooth((age - 12F) / 3F));
            if (a < 0.02F) continue;
            double ang = i * 2.399963 + hash(i, seed, 53) * 0.6;
            double dist = (rest + 2.0 * hash(i, seed, 54)) * (1 - fold);
            double y = g + 0.3 + (h + 0.6) * hash(i, seed, 55);
            Vec3 center = new Vec3(axis.x + Math.cos(ang) * dist, y, axis.z + Math.sin(ang) * dist);
            // In first person a stroke that lands within CLEAR_OF_OWN_EYES of the body centre is
            // skipped so it does not fill the view.
            if (own && center.distanceTo(core) < CLEAR_OF_OWN_EYES) continue;  // too close to your eyes
            // A random tilt that straightens to upright as the stroke falls in.
            double pit = hash(i, seed, 56) * Math.PI * 2, roll = 0.6 + 1.9 * hash(i, seed, 57);
            Vec3 lean = new Vec3(Math.cos(pit) * Math.sin(roll), Math.cos(roll), Math.sin(pit) * Math.sin(roll));
            Vec3 along = lean.lerp(UP, fold).normalize();
            double len = (0.55 + 0.4 * hash(i, seed, 58)) * sc2 * (1 + 0.8 * fold);
            Vec3[] pts = new Vec3[4];
            float[] widths = new float[4];
            int[] clrs = new int[4];
            float[] als = new float[4];
            for (int j = 0; j < 4; j++) {
                boolean tip = j == 0 || j == 3;
                pts[j] = center.add(along.scale((j / 3.0 - 0.5) * len));
                widths[j] = (tip ? 0.04F : 0.14F) * sc2;
                clrs[j] = tip ? CREAM : IVORY;
                als[j] = 0.85F * a;
            }
            glowStrand(b, c, L, U, pts, widths, clrs, als, GOLD);
        }

        // The column of light, rising from the floor to the crown then
        // condensing up into it.
        float rise = smooth((age - 10F) / 3F);
        // The column condenses over ticks 16 to 28: its foot climbs to the crown while its top
        // drops back down to it.
        float sink = smooth((age - 16F) / 12F);
        if (rise > 0.01F && sink < 0.99F) {
            float a = glare * rise;
            Vec3 lo = new Vec3(axis.x, g + 0.05 + (brace - g - 0.05) * sink, axis.z);
            Vec3 hi = new Vec3(axis.x, brace + 2.2 * sc2 * (1 - sink), axis.z);
            FxGeometry.cylinder(b, c, lo, hi, 0.32F * sc2, 0.32F * sc2, 12, GOLD, GOLD, 0.25F * a, 0.25F * a);
            FxGeometry.cylinder(b, c, lo, hi, 0.09F * sc2, 0.09F * sc2, 8, IVORY, IVORY, 0.9F * a, 0.9F * a);
        }

        // The glow fades in over ticks 24 to 28, then out over ticks 30 to 36.
        float flash = smooth((age - 24F) / 4F) * (1 - smooth((age - 30F) / 6F));
        if (flash > 0.01F) {
            Vec3 center = new Vec3(axis.x, brace, axis.z);
            // The gathered glow: a bright nucleus inside a wide gold halo.
            FxGeometry.puff(b, c, L, U, center.x, center.y, center.z, 0.75F * sc2, GOLD, BRASS, 0.6F * flash * glare, 14);
            FxGeometry.sphereBand(b, c, center, UP, 0.22F * sc2 * flash, -Mth.HALF_PI, Mth.HALF_PI, 3, 10, IVORY, IVORY, 0.9F * flash * glare, 0.9F * flash * glare);
        }

        // The floor ring spreads over ticks 12 to 28. It is skipped in first person, where it
        // would sit around the feet under the camera.
        float zone = Mth.clamp((age - 12) / 16F, 0, 1);  // a ring spreading on the floor, for onlookers only
        if (!own && zone > 0 && zone < 1)
            FxGeometry.disc(b, c, new Vec3(axis.x, g + 0.03, axis.z), UP, (0.4F + 2.4F * ease(zone)) * sc2,
                    24, CREAM, WHEAT, 0.5F * (1 - zone) * glare, 0);
    }

    // -----------------------------------------------------------------------
    //  CENTER GUARD: a plumb line settling true
    // -----------------------------------------------------------------------

    private static final float PLUMB_SWING = 0.55F, PLUMB_PERIOD = 6.0F, PLUMB_SETTLE = 13.0F;
    private static final int PLUMB_TRAIL = 6;
    private static final float PLUMB_TRAIL_STEP = 0.4F;
    private static final float CLEAR_OF_OWN_EYES = 1.5F;

    /** A weighted plumb line swinging and settling true, a stance spread on
     *  the floor under the caster and, for onlookers, a plinth rising under
     *  them. */
    private static void centerGuard(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float peak, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float glare = CastNormal.glare(peak, fade);
        if (glare < 0.01F) return;

        Entity myself = world.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean own = ownEyes(myself);
        float h = myself != null ? myself.getBbHeight() : 1.8F * sc, wd = myself != null ? Math.max(0.6F, myself.getBbWidth()) : 0.6F * sc;
        float sc2 = Math.min(wd / 0.6F, 2.5F);
        float facing = FxAbilities.ANCHOR_YAW_LIVE;
        Vec3 out = forward(facing), hand = right(facing);
        double g = floorUnder(world, at.x, at.y, at.z), hr = wd * 0.5 + 2.6 * sc2;
        if (!FxGeometry.visible(at.x - hr, g - 1, at.z - hr, at.x + hr, at.y + h + 1, at.z + hr)) return;

        float dur = Fx.Archetype.WARD.duration;
        // Everything fades over the last 6 ticks of the WARD duration.
        float wane = 1 - smooth((age - (dur - 6)) / 6F);
        float a = glare * wane;
        if (a < 0.02F) return;

        if (!own) plinth(b, c, at, g, wd, h, sc2, age, a);
        stance(b, c, L, U, world, at, g, out, hand, wd, h, sc2, own, age, a);
        plumb(b, c, L, U, world, at, g, out, hand, wd, h, sc2, own, age, a);
    }

    /** The pendulum: a weight on a cord swinging side to side, the swing dying
     *  away until it hangs true, then a thread dropping from its point to the
     *  floor and a mark blooming where it lands. */
    private static void plumb(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            ClientLevel world, Vec3 at, double g, Vec3 out, Vec3 hand, float wd, float h, float sc2,
            boolean own, float age, float alpha) {
        float a = alpha * Math.min(1F, age / 1.2F);
        if (a < 0.02F) return;
        Vec3 pivot = own ? at.add(0, h * 0.5 + 1.0, 0).add(out.scale(1.75))
                : at.add(0, h + 0.25 * sc2, 0).add(out.scale(wd * 0.5 + 0.3 * sc2));
        // The cord length is worked out so the point hangs here when the swing settles true. In
        // first person that is in front of the eyes.
        double rest = own ? at.y + h * 0.5 - 0.35 : at.y + h * 0.42;   // where the point should hang
        float bob = 0.2F * sc2;
        float point = 0.5F * sc2;
        float cap = 0.14F * sc2;
        // The cord is floored at 0.2 scaled, so a short caster or a low pivot still leaves a
        // visible cord.
        double cord = Math.max(0.2 * sc2, pivot.y - rest - cap - point);
        Vec3 dir = hang(hand, plumbAngle(age));
        Vec3 tie = pivot.add(dir.scale(cord));
        Vec3 weight = tie.add(dir.scale(cap));
        Vec3 tip = weight.add(dir.scale(point));
        // The lock starts one tick before PLUMB_SETTLE and completes one tick after, so the
        // brightening overlaps the last of the swing.
        float lock = smooth((age - PLUMB_SETTLE + 1F) / 2F);
        float flash = lock * (1 - smooth((age - PLUMB_SETTLE - 1F) / 4F));
        float moving = plumbLeft(age);
        if (moving > 0.02F) {
            // A ghost of the weight's recent swing.
            Vec3[] trail = new Vec3[PLUMB_TRAIL];
            for (int k = 0; k < PLUMB_TRAIL; k++) {
                // The trail samples the swing over the last 2 ticks, 0.4 apart, clamped at age 0
                // so early frames bunch up at the start.
                float then = Math.max(0, age - (PLUMB_TRAIL - 1 - k) * PLUMB_TRAIL_STEP);
                trail[k] = pivot.add(hang(hand, plumbAngle(then)).scale(cord + cap));
            }
            FxGeometry.ribbon(b, c, L, U, trail, 0.04F * sc2, 2F * bob, WHEAT, GOLD, 0, 0.55F * a * moving);
        }
        // Cord and weight, brightening as it locks.
        int cordColor = FxGeometry.lerpColor(WHEAT, IVORY, lock);
        glowStrand(b, c, L, U, new Vec3[] {pivot, tie}, new float[] {0.08F * sc2, 0.08F * sc2},
                new int[] {cordColor, cordColor}, new float[] {0.85F * a, 0.85F * a}, GOLD);
        FxGeometry.sphereBand(b, c, pivot, UP, 0.08F * sc2, -Mth.HALF_PI, Mth.HALF_PI, 3, 8, BRASS, GOLD, 0.9F * a, 0.9F * a);
        FxGeometry.puff(b, c, L, U, weight.x, weight.y, weight.z, bob * (1.6F + flash), GOLD, BRASS,
                (0.3F + 0.45F * flash) * a, 14);
        FxGeometry.plate(b, c, weight, dir, out, bob, point, cap, 8, GOLD,
                FxGeometry.lerpColor(BRASS, IVORY, lock), 0.9F * a);

        // Once it hangs true: a thread dropping from the point to the floor,
        // then a mark blooming where it lands.
        if (lock < 0.01F) return;
        double ground = floorUnder(world, tip.x, g, tip.z) + 0.03;
        double drop = tip.y - ground;
        // With the point at or near the floor, there is no thread or mark.
        if (drop < 0.1) return;
        Vec3 end = new Vec3(tip.x, tip.y - drop * lock, tip.z);
        glowStrand(b, c, L, U, new Vec3[] {tip, end}, new float[] {0.07F * sc2, 0.05F * sc2},
                new int[] {IVORY, GOLD}, new float[] {0.85F * a, 0.6F * a}, GOLD);
        float mark = smooth((age - PLUMB_SETTLE - 1F) / 1.5F);
        if (mark > 0.01F) {
            FxGeometry.disc(b, c, new Vec3(tip.x, ground, tip.z), UP, (0.08F + 0.14F * mark) * sc2, 12,
                    IVORY, GOLD, 0.8F * mark * a, 0);
        }
    }

    /** How much of the swing is left: one at the start, zero once it has settled. */
    private static float plumbLeft(float age) {
        // smooth is clamped, so this is exactly zero from PLUMB_SETTLE (13) onward and the swing
        // angle then stays zero.
        return 1 - smooth(age / PLUMB_SETTLE);
    }

    /** The swing angle at a given age, dying away as the plumb settles. */
    private static double plumbAngle(float age) {
        // A cosine swing of PLUMB_PERIOD (6) ticks whose amplitude of up to 0.55 rad dies to zero
        // by PLUMB_SETTLE.
        return PLUMB_SWING * plumbLeft(age) * Math.cos(age * Math.PI * 2 / PLUMB_PERIOD);
    }

    /** The hanging direction at a swing angle, tipped toward the given side. */
    private static Vec3 hang(Vec3 side, double ang) {
        return DOWN.scale(Math.cos(ang)).add(side.scale(Math.sin(ang)));
    }

    /** A stone plinth rising under the caster with a gold rim at its top. */
    private static void plinth(VertexConsumer b, Vec3 c, Vec3 at, double g, float wd, float h, float sc2, float age, float a) {
        float rise = ease(Math.min(1F, age / 5F));
        double top = g + h * 0.42 * rise;
        if (top - g < 0.05) return;
        float r0 = wd * 0.5F + 0.42F * sc2, r1 = wd * 0.5F + 0.14F * sc2;
        Vec3 p0 = new Vec3(at.x, g + 0.02, at.z), p1 = new Vec3(at.x, top, at.z);
        FxGeometry.cylinder(b, c, p0, p1, r0, r1, 8, TAUPE, WHEAT, 0.65F * a, 0.35F * a);
        // Rim: a bright band at the lip.
        FxGeometry.cylinder(b, c, p1.add(0, -0.07, 0), p1, r1 * 1.04F, r1 * 1.02F, 8, GOLD, GOLD, 0.75F * a, 0.75F * a);
    }

    /** The stance: two ridges pushed out sideways along the floor from under
     *  the caster's feet, with dust rising off their ends. */
    private static void stance(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, ClientLevel world,
            Vec3 at, double g, Vec3 out, Vec3 hand, float wd, float h, float sc2,
            boolean own, float age, float a) {
        // In first person the ridges start clear of the eyes' floor radius. Otherwise they start
        // just off the feet.
        double inner = own ? clearAtFloor(h) + 0.1 : wd * 0.2 + 0.1, outer = inner + 0.8 * sc2 * ease(Math.min(1F, age / 4F));
        if (outer - inner < 0.05) return;
        for (int side = -1; side <= 1; side += 2) {
            Vec3 fg = new Vec3(at.x + hand.x * side * inner, floorUnder(world, at.x + hand.x * side * inner, g, at.z + hand.z * side * inner) + 0.02, at.z + hand.z * side * inner);
            Vec3 fo = new Vec3(at.x + hand.x * side * outer, floorUnder(world, at.x + hand.x * side * outer, g, at.z + hand.z * side * outer) + 0.02, at.z + hand.z * side * outer);
            // A ridge widening and rising toward its outer end.
            FxGeometry.ridgeSpan(b, c, fg, fo, out.scale(0.09 * sc2), out.scale(0.2 * sc2), UP.scale(0.05 * sc2), UP.scale(0.16 * sc2), WHEAT, TAUPE, 0.75F * a, 0.85F * a);
            if (age < 12) {
                float k = age / 12F;
                FxGeometry.puff(b, c, L, U, fo.x, fo.y + 0.15, fo.z, (0.25F + 0.25F * k) * sc2, WHEAT, TAUPE, 0.45F * (1 - k) * a, 12);
            }
        }
    }

    // -----------------------------------------------------------------------
    //  RALLYING CRY: the horn, and pennants flown to each ally
    // -----------------------------------------------------------------------

    private static final float HORN_HEIGHT = 2.8F;
    private static final int HORN_SECTIONS = 8;
    private static final float HORN_FLARE = 1.5F;
    private static final int MAX_ALLIES = 8;
    private static final double ALLY_REACH = 24.0;
    private static final float PENNANT_SPAN = 0.4F;
    private static final int PENNANT_NODES = 9;
    private static final float SHARE_AT = 3.0F;        // when the first pennant or spark leaves
    private static final int WHIRLS = 3, WHIRL_NODES = 7;

    /** A horn of light standing over the caster, flaring to the mouth, with
     *  bright bands pulsing up it. */
    private static void rallyingCry(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float peak, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float glare = CastNormal.glare(peak, fade);
        if (glare < 0.01F) return;

        Entity myself = world.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean own = ownEyes(myself);
        float h = myself != null ? myself.getBbHeight() : 1.8F * sc, wd = myself != null ? Math.max(0.6F, myself.getBbWidth()) : 0.6F * sc;
        float sc2 = Math.min(wd / 0.6F, 2.5F);

        float dur = Fx.Archetype.WARD.duration;
        // The horn holds full brightness until tick 14, then fades out over the rest of the WARD
        // duration. This assumes that duration exceeds 14.
        float a = glare * (1 - smooth((age - 14F) / (dur - 14F)));
        if (a < 0.02F) return;

        double base = hornBase(at, h, own, sc2, age);
        // The horn grows to HORN_HEIGHT over its first 5 ticks.
        float curl = HORN_HEIGHT * sc2 * ease(Math.min(1F, age / 5F));
        double hr = HORN_FLARE * sc2 + 1.0;
        if (!FxGeometry.visible(at.x - hr, at.y - 1, at.z - hr, at.x + hr, base + curl * 1.2 + 1, at.z + hr)) return;

        // The horn's flaring shell: tapered rings swelling toward the mouth.
        for (int r = 0; r < HORN_SECTIONS; r++) {
            float t0 = r / (float) HORN_SECTIONS, t1 = (r + 1) / (float) HORN_SECTIONS;
            float s0 = hornRadius(t0) * sc2, s1 = hornRadius(t1) * sc2;
            // Bright bands pulsing up the horn.
            float r0 = cryBand(t0, age), r1 = cryBand(t1, age);
            int c0 = FxGeometry.lerpColor(GOLD, IVORY, r0), c1 = FxGeometry.lerpColor(GOLD, IVORY, r1);
            float l0 = Math.min(1F, (0.4F + 0.5F * r0) * a), l1 = Math.min(1F, (0.4F + 0.5F * r1) * a);
            FxGeometry.cylinder(b, c, new Vec3(at.x, base + curl * t0, at.z), new Vec3(at.x, base + curl * t1, at.z), s0, s1, 20, c0, c1, l0, l1);
        }
        // A bright core running up through the horn and out of the mouth.
        FxGeometry.cylinder(b, c, new Vec3(at.x, base - 0.1, at.z), new Vec3(at.x, base + curl * 1.2, at.z), 0.1F * sc2, 0.3F * sc2, 10, IVORY, CREAM, 0.8F * a, 0.1F * a);
    }

    private static double hornBase(Vec3 at, float h, boolean own, float f, float age) {
        // In first person the horn stands in front of the eyes, well above waist height. Otherwise
        // it sits just over the head.
        double rest = own ? at.y + h * 0.5 + 1.5 + 0.1 : at.y + h + 0.05;
        return rest + Math.max(0, age - 10F) * 0.1F * f;   // the horn drifts up late in the cast
    }
    private static float hornRadius(float t) {
        // The radius goes from 0.2 at the base to 1.5 at the mouth (t 1), since 0.2 + 1.3 = 1.5.
        // At t 0.5 it is only about 0.44.
        return 0.2F + 1.3F * (float) Math.pow(t, 2.4);  // slow taper, flaring near the mouth
    }
    /** Two bright bands climbing the horn, half a cycle apart. */
    private static float cryBand(float t, float age) {
        // Each band cycles over 8 ticks. It starts 0.15 below the base and ends 0.15 past the
        // mouth so it enters and leaves smoothly.
        float p0 = Mth.frac(age / 8F) * 1.3F - 0.15F, p1 = Mth.frac(age / 8F + 0.5F) * 1.3F - 0.15F;
        float d0 = (t - p0) / 0.10F, d1 = (t - p1) / 0.10F;
        return (float) Math.max(Math.exp(-d0 * d0), Math.exp(-d1 * d1));
    }

    /** A pennant flown from the horn's mouth to each ally in reach, and a
     *  mantle settling on them once it lands. */
    private static void rallyingCryAllies(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float peak, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float glare = CastNormal.glare(peak, fade);
        if (glare < 0.01F) return;

        Entity myself = world.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean own = ownEyes(myself);
        float h = myself != null ? myself.getBbHeight() : 1.8F * sc, wd = myself != null ? Math.max(0.6F, myself.getBbWidth()) : 0.6F * sc;
        float sc2 = Math.min(wd / 0.6F, 2.5F);
        // The pennants leave from the horn's mouth at full height, even while the horn is still
        // growing.
        Vec3 start = new Vec3(at.x, hornBase(at, h, own, sc2, age) + HORN_HEIGHT * sc2, at.z);
        float dur = Fx.Archetype.WARD.duration;
        int[] ids = FxAbilities.TARGET_IDS_LIVE;
        float st = FxClock.subTick();
        int n = Math.min(ids.length, MAX_ALLIES);
        for (int i = 0; i < n; i++) {
            Entity e = live(world, ids[i]);
            if (e == null) continue;
            Vec3 p = e.getPosition(st);
            float w = Math.max(0.5F, e.getBbWidth()), eh = Math.max(0.6F, e.getBbHeight()), sc3 = Mth.clamp(w / 0.6F, 1.0F, 3.0F);
            Vec3 end = p.add(0, eh * 0.92, 0);
            double dist = start.distanceTo(end);
            // A far ally's pennant leaves up to 2 ticks later and flies up to 5 ticks longer.
            float depart = SHARE_AT + 2F * (float) Math.min(1, dist / 12);
            float span = 3F + (float) Math.min(5, dist * 0.35);
            // The pennant flies only within ALLY_REACH, but the mantle below still appears on a
            // farther ally when the pennant would have landed.
            if (dist <= ALLY_REACH) pennant(b, c, L, U, start, end, dist, sc2, i, age, depart, span, glare);
            float appear = depart + span;
            if (age < appear) continue;
            float mantleAge = age - appear;
            // At least 2 ticks are allowed so the closing fade has room even when the pennant
            // lands late.
            float lifeEnd = Math.max(2, dur - appear);
            float a = glare * (1 - smooth((mantleAge - (lifeEnd - 4F)) / 4F));
            if (FxGeometry.visible(p.x - w - 2, p.y - 1, p.z - w - 2, p.x + w + 2, p.y + eh + 2, p.z + w + 2)) {
                // The self case is the local first-person caster receiving their own cry. The body
                // pieces are skipped and the motes widen around them.
                boolean self = ids[i] == FxAbilities.ANCHOR_ID_LIVE && own;
                mantle(b, c, L, U, e, p, w, eh, sc3, mantleAge, i, self, a);
            }
        }
    }

    /** One fluttering pennant flying home along a parabolic arc: a cloth body
     *  widening toward its head, with a bright core along it. */
    private static void pennant(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            Vec3 start, Vec3 end, double dist, float sc2, int ri, float age, float depart,
            float travel, float glare) {
        float head = Mth.clamp((age - depart) / travel, 0, 1);
        if (head <= 0) return;
        float tail = Math.max(0, head - PENNANT_SPAN);
        // After landing, the tail closes on the head over 3 ticks so the pennant shrinks into the
        // ally.
        if (head >= 1) tail = Math.min(1, tail + (age - depart - travel) / 3F);   // the tail catches up on landing
        if (head - tail < 0.01F) return;
        double rise = 1.0 + 0.12 * dist;
        if (!FxGeometry.visible(Math.min(start.x, end.x) - 1, Math.min(start.y, end.y) - 1, Math.min(start.z, end.z) - 1,
                Math.max(start.x, end.x) + 1, Math.max(start.y, end.y) + rise + 1, Math.max(start.z, end.z) + 1)) return;
        Vec3[] pts = new Vec3[PENNANT_NODES];
        Vec3[] normals = new Vec3[PENNANT_NODES];
        float[] outer = new float[PENNANT_NODES], inner = new float[PENNANT_NODES], core = new float[PENNANT_NODES];
        int[] clrs = new int[PENNANT_NODES], haloC = new int[PENNANT_NODES], coreC = new int[PENNANT_NODES];
        float[] als = new float[PENNANT_NODES], haloA = new float[PENNANT_NODES], coreA = new float[PENNANT_NODES];
        for (int i = 0; i < PENNANT_NODES; i++) {
            float t = i / (float) (PENNANT_NODES - 1);
            double param = tail + (head - tail) * t;
            pts[i] = arc(start, end, rise, param);
            // The tangent is a central difference clamped to 0..1, so the ends still get a
            // direction.
            Vec3 tan = arc(start, end, rise, Math.min(1, param + 0.02))
                    .subtract(arc(start, end, rise, Math.max(0, param - 0.02)));
            // A degenerate tangent (start equals end) falls back to DOWN.
            tan = tan.lengthSqr() < 1e-8 ? DOWN : tan.normalize();
            Vec3 plane = across(tan);
            Vec3 nor = plane.cross(tan).normalize();
            double swing = Math.sin(age * 0.9 + i * 0.85 + ri) * 0.9;      // the flutter
            normals[i] = plane.scale(Math.cos(swing)).add(nor.scale(Math.sin(swing)));
            outer[i] = (0.08F + 0.24F * t) * sc2;
            inner[i] = outer[i] * 1.7F;
            clrs[i] = FxGeometry.lerpColor(GOLD, IVORY, t);
            haloC[i] = BRASS;
            als[i] = Math.min(1F, (0.5F + 0.45F * t) * glare);
            haloA[i] = als[i] * 0.3F;
            core[i] = 0.05F * sc2;
            coreC[i] = IVORY;
            coreA[i] = 0.85F * glare;
        }
        FxGeometry.sheet(b, c, pts, normals, inner, haloC, haloA);         // halo
        FxGeometry.sheet(b, c, pts, normals, outer, clrs, als);            // cloth body, gold -> ivory
        FxGeometry.strand(b, c, L, U, pts, core, coreC, coreA);            // bright core
    }

    /** The mantle on a reached ally: gold plates settling onto the shoulders
     *  and a sash winding down, with motes rising around them. */
    private static void mantle(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, Entity e,
            Vec3 p, float w, float h, float sc3, float age, int ri, boolean self, float alpha) {
        if (alpha < 0.02F) return;
        float yr = (float) Math.toRadians(e.getYRot());
        Vec3 face = forward(yr), hand = right(yr);
        if (!self) {
            // Shoulder plates dropping into place.
            float land = ease(Math.min(1F, age / 2F));
            for (int s = -1; s <= 1; s += 2) {
                Vec3 shoulder = p.add(0, h * 0.8 + (1 - land) * 0.6 * sc3, 0).add(hand.scale(s * (w * 0.5 + 0.04)));
                Vec3 axis = UP.scale(0.75).add(hand.scale(s * 0.66)).normalize();
                FxGeometry.plate(b, c, shoulder, axis, face, 0.2F * sc3, 0.13F * sc3, 0.03F * sc3,
                        5, GOLD, IVORY, 0.9F * alpha);
            }
            // A gold sash winding down from the shoulders.
            FxGeometry.spiralDir(b, c, p.x, p.y + h * 0.86, p.z, DOWN, w * 0.62F, h * 0.5F, 1.1F,
                    yr + ri, 0.15F * sc3, GOLD, 0.85F * alpha, 18, ease(Math.min(1F, age / 3F)));
        }
        // Motes rising around them (wider, around you, when it is your own).
        double radius = self ? 1.6 : w * 0.55;
        for (int i = 0; i < 3; i++) {
            float cr = Mth.frac(age / 9F + i / 3F);
            double aMote = i * 2.1 + ri;
            double mx = p.x + Math.cos(aMote) * radius, mz = p.z + Math.sin(aMote) * radius;
            double y0 = p.y + 0.1 + h * 1.1 * cr, y1 = Math.max(p.y + 0.05, y0 - h * 0.5);
            Vec3[] pts = {new Vec3(mx, y1, mz), new Vec3(mx, (y1 + y0) * 0.5, mz), new Vec3(mx, y0, mz)};
            float rise = Mth.sin(Mth.PI * cr) * 0.75F * alpha;
            FxGeometry.softStrand(b, c, L, U, pts, new float[] {0.06F * sc3, 0.14F * sc3, 0.05F * sc3},
                    new int[] {CREAM, IVORY, IVORY}, new float[] {0, rise, rise * 0.6F});
        }
    }

    // -----------------------------------------------------------------------
    //  ENCOURAGE: a spark raised and shared out
    // -----------------------------------------------------------------------

    /** A spark raised from your shoulder to a point over your head, flashing
     *  as it arrives and shrinking to a steady glow. */
    private static void encourage(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float peak, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float glare = CastNormal.glare(peak, fade);
        if (glare < 0.01F) return;

        Entity myself = world.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean own = ownEyes(myself);
        float h = myself != null ? myself.getBbHeight() : 1.8F * sc, wd = myself != null ? Math.max(0.6F, myself.getBbWidth()) : 0.6F * sc;
        float sc2 = wd / 0.6F, sc3 = Math.min(sc2, 2.5F);
        float facing = FxAbilities.ANCHOR_YAW_LIVE;
        Vec3 top = torch(at, h, wd, sc2, facing, own);
        if (!FxGeometry.visible(at.x - 2.5, at.y - 1, at.z - 2.5, at.x + 2.5, top.y + 2, at.z + 2.5)) return;
        float dur = Fx.Archetype.WARD.duration;
        float a = glare * (1 - smooth((age - 14F) / (dur - 14F)));
        if (a < 0.02F) return;

        float raise = ease(Math.min(1F, age / 3F));
        Vec3 shoulder = at.add(0, h * 0.8, 0).add(right(facing).scale(wd * 0.42));
        // In first person the spark appears directly at the torch point. There is no visible arm
        // to carry it up.
        Vec3 spark = own ? top : shoulder.lerp(top, raise);
        if (!own) {
            // The raised arm.
            FxGeometry.cylinder(b, c, shoulder, spark, 0.08F * sc2, 0.06F * sc2, 8, BRASS, GOLD, 0.75F * a, 0.9F * a);
        }
        // The flash peaks at tick 3, when the raise completes, and is zero more than 1.5 ticks
        // either side.
        float flash = Math.max(0, 1 - Math.abs(age - 3F) / 1.5F);
        float shrink = 1 - 0.6F * smooth((age - 3F) / 6F);
        float r = (0.15F + 0.04F * Mth.sin(age * 0.7F)) * sc3 * shrink * (1 + 0.9F * flash);
        FxGeometry.puff(b, c, L, U, spark.x, spark.y, spark.z, r * 3.4F, GOLD, BRASS,
                Math.min(1F, (0.45F + 0.4F * flash) * a), 16);
        FxGeometry.plate(b, c, spark, UP, new Vec3(Math.cos(age * 0.35), 0, Math.sin(age * 0.35)), r, r * 1.7F,
                r * 1.7F, 4, GOLD, IVORY, 0.95F * a);
    }

    /** Sparks flown from the raised one to each ally in reach, and a boost
     *  swirling round them once it lands. */
    private static void encourageAllies(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float peak, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float glare = CastNormal.glare(peak, fade);
        if (glare < 0.01F) return;

        Entity myself = world.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean own = ownEyes(myself);
        float h = myself != null ? myself.getBbHeight() : 1.8F * sc, wd = myself != null ? Math.max(0.6F, myself.getBbWidth()) : 0.6F * sc;
        Vec3 from = torch(at, h, wd, wd / 0.6F, FxAbilities.ANCHOR_YAW_LIVE, own);
        float dur = Fx.Archetype.WARD.duration;
        int[] ids = FxAbilities.TARGET_IDS_LIVE;
        float st = FxClock.subTick();
        int n = Math.min(ids.length, MAX_ALLIES);
        for (int i = 0; i < n; i++) {
            Entity e = live(world, ids[i]);
            if (e == null) continue;
            Vec3 p = e.getPosition(st);
            float w = Math.max(0.5F, e.getBbWidth()), eh = Math.max(0.6F, e.getBbHeight()), sc3 = Mth.clamp(w / 0.6F, 1.0F, 3.0F);
            Vec3 chest = p.add(0, eh * 0.6, 0);
            double dist = from.distanceTo(chest);
            boolean self = ids[i] == FxAbilities.ANCHOR_ID_LIVE && own;
            // Flight lasts between 1.5 and 5.5 ticks depending on distance.
            float flight = 1.5F + (float) Math.min(4, dist * 0.22);
            float land = SHARE_AT + flight;
            // The self spark is not flown. The local first-person caster just gets the boost when
            // the flight would have landed.
            if (!self && dist <= ALLY_REACH) sparkFlight(b, c, L, U, from, chest, dist, i, age, flight, glare);
            if (age < land) continue;
            float since = age - land;
            float left = Math.max(2, dur - land);
            float a = glare * (1 - smooth((since - (left - 4F)) / 4F));
            if (FxGeometry.visible(p.x - w - 2, p.y - 1, p.z - w - 2, p.x + w + 2, p.y + eh + 2, p.z + w + 2)) {
                boost(b, c, L, U, p, chest, w, eh, sc3, since, i, self, a);
            }
        }
    }

    /** One spark in flight along a low arc, trailing a short streak. */
    private static void sparkFlight(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, Vec3 from, Vec3 to,
            double dist, int ri, float age, float flight, float glare) {
        float u = Mth.clamp((age - SHARE_AT) / flight, 0, 1);
        // The spark is drawn only while it is between leaving and landing.
        if (u <= 0 || u >= 1F) return;
        double lift = 0.35 + 0.12 * dist;
        if (!FxGeometry.visible(Math.min(from.x, to.x) - 1, Math.min(from.y, to.y) - 1, Math.min(from.z, to.z) - 1,
                Math.max(from.x, to.x) + 1, Math.max(from.y, to.y) + lift + 1, Math.max(from.z, to.z) + 1)) return;
        float back = Math.max(0, u - 0.3F);
        Vec3[] wake = new Vec3[6];
        for (int n = 0; n < 6; n++) wake[n] = arc(from, to, lift, back + (u - back) * n / 5F);
        FxGeometry.ribbon(b, c, L, U, wake, 0.02F, 0.2F, GOLD, IVORY, 0, 0.8F * glare);
        Vec3 gem = wake[5];
        FxGeometry.puff(b, c, L, U, gem.x, gem.y, gem.z, 0.32F, GOLD, BRASS, 0.5F * glare, 12);
        FxGeometry.plate(b, c, gem, UP, new Vec3(Math.cos(age * 0.6 + ri), 0, Math.sin(age * 0.6 + ri)), 0.1F,
                0.17F, 0.17F, 4, GOLD, IVORY, 0.95F * glare);
    }

    /** The boost on a reached ally: a glow at the chest, gold wisps whirling
     *  round their legs, and a streak rising off them. */
    private static void boost(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, Vec3 p, Vec3 chest,
            float w, float h, float sc3, float age, int ri, boolean self, float alpha) {
        if (alpha < 0.02F) return;
        if (!self && age < 5F) {
            float k = age / 5F;
            float r = (0.12F + 0.28F * ease(Math.min(1F, age / 1.5F))) * sc3;
            FxGeometry.puff(b, c, L, U, chest.x, chest.y, chest.z, r * 2.4F, GOLD, BRASS, 0.5F * (1 - k) * alpha, 14);
            FxGeometry.sphereBand(b, c, chest, UP, r, -Mth.HALF_PI, Mth.HALF_PI, 3, 12, IVORY, GOLD,
                    0.85F * (1 - k) * alpha, 0.85F * (1 - k) * alpha);
        }
        // Wisps whirling round them (round you, wider, when it is your own).
        double radius = self ? 1.6 : w * 0.6 + 0.15;
        for (int i = 0; i < WHIRLS; i++) {
            double headA = age * (0.75 + 0.15 * i) + i * 2.1 + ri;
            double h0 = p.y + (self ? 0.1 + 0.15 * i : h * (0.08 + 0.14 * i));
            Vec3[] pts = new Vec3[WHIRL_NODES];
            float[] widths = new float[WHIRL_NODES];
            int[] clrs = new int[WHIRL_NODES];
            float[] als = new float[WHIRL_NODES];
            for (int n = 0; n < WHIRL_NODES; n++) {
                float u = n / (float) (WHIRL_NODES - 1);
                double ang = headA - 2.2 * (1 - u);
                pts[n] = new Vec3(p.x + Math.cos(ang) * radius, h0 + 0.18 * sc3 * u, p.z + Math.sin(ang) * radius);
                widths[n] = (0.02F + 0.12F * u) * sc3;
                clrs[n] = FxGeometry.lerpColor(WHEAT, IVORY, u);
                als[n] = 0.85F * alpha * u;
            }
            glowStrand(b, c, L, U, pts, widths, clrs, als, GOLD);
        }
        if (!self && age < 7F) {
            float k = age / 7F;
            Vec3 lo = chest.add(0, h * 0.4 * ease(k), 0);
            Vec3 hi = lo.add(0, (0.5F + 0.5F * k) * sc3, 0);
            FxGeometry.ribbon(b, c, L, U, new Vec3[] {lo, hi}, 0.22F * sc3, 0.02F * sc3, GOLD, IVORY,
                    0.85F * (1 - k) * alpha, 0);
        }
    }

    // -----------------------------------------------------------------------
    //  EVASIVE ROLL: a corkscrew along the roll's path
    // -----------------------------------------------------------------------

    private record RollStart(Vec3 from, long born) {}

    private static final Map<Integer, RollStart> ROLLS = new HashMap<>();
    private static final int ROLL_MEMORY = 40;
    private static final int GLANCES = 3;

    /** A double helix corkscrewing from where the roll began to where you are,
     *  skid marks and dust along the floor, and for onlookers a guard that
     *  turns aside a few blows. */
    private static void evasiveRoll(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float peak, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        // The roll start is looked up before the glare check. A roll that opens faded out still
        // records where it began, and the path stays anchored when it brightens.
        Vec3 from = rollStart(world, FxAbilities.ANCHOR_ID_LIVE, at, age);   // recorded even while faded out
        float glare = CastNormal.glare(peak, fade);
        if (glare < 0.01F) return;
        if (!FxGeometry.visible(Math.min(from.x, at.x) - 2.5, Math.min(from.y, at.y) - 1.5,
                Math.min(from.z, at.z) - 2.5, Math.max(from.x, at.x) + 2.5,
                Math.max(from.y, at.y) + 3, Math.max(from.z, at.z) + 2.5)) return;

        Entity myself = world.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean own = ownEyes(myself);
        float h = myself != null ? myself.getBbHeight() : 1.8F * sc, wd = myself != null ? Math.max(0.6F, myself.getBbWidth()) : 0.6F * sc;
        float sc2 = wd / 0.6F;
        float dur = Fx.Archetype.DASH.duration;
        // The roll fades over the last 4 ticks of the DASH duration.
        float a = glare * (1 - smooth((age - (dur - 4F)) / 4F));
        if (a < 0.02F) return;

        Vec3 flat = new Vec3(at.x - from.x, 0, at.z - from.z);
        double run = flat.length();
        // If the caster has barely moved, the yaw's right direction stands in for the roll
        // direction.
        Vec3 dir = run > 0.05 ? flat.scale(1.0 / run) : right(yaw);
        corkscrew(b, c, at, from, h, sc2, own, age, a);
        skid(b, c, L, U, world, from, at, dir, run, sc2, age, a);
        // The guard is for onlookers only, from tick 1 to 10.
        if (!own && age > 1F && age < 10F) glance(b, c, L, U, at, dir, wd, h, sc2, age - 1F, a);
    }

    /** Where the caster stood when this roll began, kept per entity for a
     *  short while so the path survives the caster moving on. */
    private static Vec3 rollStart(ClientLevel world, int id, Vec3 at, float age) {
        long now = world.getGameTime();
        // Entries older than ROLL_MEMORY game ticks are dropped on every call, so the map holds at
        // most the rolls of the last 40 ticks and cannot grow without bound.
        ROLLS.values().removeIf(r -> now - r.born() > ROLL_MEMORY);
        // The birth tick is found by stepping age back from the game time. Every frame of one roll
        // therefore agrees on the same birth, give or take the fractional tick that the truncating
        // cast drops.
        long born = now - (long) age;
        RollStart held = ROLLS.get(id);
        // A recorded roll is kept only while its birth tick agrees with this cast's to within half
        // of ROLL_MEMORY (20 ticks). A birth more than 20 ticks away counts as a new roll and
        // takes the current position as its start, so a second roll by the same entity does not
        // inherit the first one's path.
        if (held == null || Math.abs(held.born() - born) > ROLL_MEMORY / 2) {   // a new roll
            held = new RollStart(at, born);
            ROLLS.put(id, held);
        }
        return held.from();
    }

    /** Two intertwined spirals running back along the roll at waist height. */
    private static void corkscrew(VertexConsumer b, Vec3 c, Vec3 at, Vec3 from, float h, float sc2,
            boolean own, float age, float a) {
        Vec3 waist = at.add(0, h * 0.42, 0);
        Vec3 back = from.add(0, h * 0.42, 0).subtract(waist);
        double len = back.length();
        // In first person the helix starts CLEAR_OF_OWN_EYES along the path back from the waist,
        // so it does not start in the camera.
        double skip = own ? CLEAR_OF_OWN_EYES : 0;     // starts clear of your own eyes
        if (len - skip < 0.3) return;
        Vec3 dir = back.scale(1.0 / len);
        Vec3 base = waist.add(dir.scale(skip));
        float height = (float) (len - skip);
        // Roughly one turn per 1.6 blocks of path, but never fewer than 0.6 turns.
        float turns = Math.max(0.6F, height / 1.6F);
        for (int s = 0; s < 2; s++) {
            FxGeometry.spiralDir(b, c, base.x, base.y, base.z, dir, 0.5F * sc2, height, turns,
                    (float) (-age * 0.9 + s * Math.PI), 0.24F * sc2, s == 0 ? IVORY : GOLD, 0.85F * a, 28, 1.0F);
        }
    }

    /** Twin skid marks along the floor from start to end, with dust kicked up
     *  where the roll left and, once it lands, where it ends. */
    private static void skid(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, ClientLevel world,
            Vec3 from, Vec3 at, Vec3 dir, double run, float sc2, float age, float a) {
        double g0 = floorUnder(world, from.x, from.y, from.z);
        double g1 = floorUnder(world, at.x, at.y, at.z);
        if (run > 0.4) {
            Vec3 side = new Vec3(-dir.z, 0, dir.x);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 prev = null;
                for (int n = 0; n <= 4; n++) {
                    double t = n / 4.0;
                    double x = from.x + (at.x - from.x) * t + side.x * 0.22 * s;
                    double z = from.z + (at.z - from.z) * t + side.z * 0.22 * s;
                    Vec3 cur = new Vec3(x, floorUnder(world, x, g0 + (g1 - g0) * t, z) + 0.02, z);
                    if (prev != null) {
                        FxGeometry.ridgeSpan(b, c, prev, cur, side.scale(0.07 * sc2), side.scale(0.1 * sc2),
                                UP.scale(0.05 * sc2), UP.scale(0.08 * sc2), WHEAT, TAUPE, 0.7F * a, 0.8F * a);
                    }
                    prev = cur;
                }
            }
        }
        dustKick(b, c, L, U, new Vec3(from.x, g0, from.z), dir.scale(-1), sc2, age, a);
        // The landing dust is kicked only after tick 5 and only when the caster is within 0.4 of
        // the floor.
        if (age > 5F && at.y - g1 < 0.4) {
            dustKick(b, c, L, U, new Vec3(at.x, g1, at.z), dir, sc2, age - 5F, a);
        }
    }

    /** A guard crescent behind the roller with a few blows coming in and
     *  glancing off it, each with a flash at the contact. */
    private static void glance(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, Vec3 at, Vec3 dir,
            float wd, float h, float sc2, float t, float alpha) {
        float k = Math.min(1F, t / 9F);
        float a = alpha * Mth.sin(Mth.PI * k);
        if (a < 0.02F) return;
        Vec3 axis = new Vec3(-dir.z, 0, dir.x);
        Vec3 back = dir.scale(-1);
        Vec3 center = at.add(0, h * 0.5, 0);
        float reach = wd * 0.5F + 0.32F * sc2;
        FxGeometry.crescentBlade(b, c, center, axis, back, reach, 0.2F * sc2, 130F, CREAM, 0.75F * a);
        for (int j = 0; j < GLANCES; j++) {
            // Each blow arrives 1.3 ticks after the last and lives 4 ticks.
            float tj = t - j * 1.3F;
            if (tj < 0 || tj > 4F) continue;
            float u = tj / 4F;
            Vec3 contact = center.add(back.scale(reach)).add(0, (j - 1) * 0.32 * h, 0);
            // In from behind, onto the guard, and deflected up and aside.
            Vec3[] path = {
                    contact.add(back.scale(1.6 * sc2)).add(axis.scale((hash(j, 0, 71) - 0.5) * 0.8 * sc2))
                            .add(0, 0.2 * (1 - j), 0),
                    contact,
                    contact.add(axis.scale((j % 2 == 0 ? 1 : -1) * 0.9 * sc2)).add(back.scale(0.5 * sc2))
                            .add(0, 0.9 * sc2, 0)};
            float headU = Math.min(1F, u * 1.6F);
            float tailU = Math.max(0, headU - 0.45F);
            Vec3[] pts = new Vec3[5];
            for (int n = 0; n < 5; n++) {
                pts[n] = along(path, tailU + (headU - tailU) * n / 4F);
            }
            float fadeJ = 1 - smooth((u - 0.6F) / 0.4F);
            FxGeometry.ribbon(b, c, L, U, pts, 0.02F * sc2, 0.13F * sc2, SLATE, IVORY, 0.1F * a * fadeJ,
                    0.9F * a * fadeJ);
            if (headU > 0.45F && headU < 0.8F) {
                float flash = 1 - Math.abs(headU - 0.55F) / 0.25F;
                FxGeometry.puff(b, c, L, U, contact.x, contact.y, contact.z, 0.3F * sc2, IVORY, GOLD,
                        Math.max(0, 0.7F * flash * a), 10);
            }
        }
    }

    // -----------------------------------------------------------------------
    //  EXTREME SPEED: a blitz onto the foe and a flurry of strokes
    // -----------------------------------------------------------------------

    private static final int BLITZ_LINES = 5;
    private static final int STROKES = 3;
    private static final float STROKE_FIRST = 1.5F, STROKE_GAP = 2.2F;
    private static final int STROKE_NODES = 7;

    /** Speed lines streaking from you to the foe, dust kicked up behind, and
     *  three strokes slashed across them in quick succession. */
    private static void extremeSpeed(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float peak, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float glare = CastNormal.glare(peak, fade);
        if (glare < 0.01F) return;

        Entity myself = world.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean own = ownEyes(myself);
        float h = myself != null ? myself.getBbHeight() : 1.8F * sc;
        Entity foe = foe(world);
        Vec3 head = foe != null ? foe.getPosition(FxClock.subTick()) : at.add(forward(yaw).scale(FALLBACK_REACH));
        float w = foe != null ? Math.max(0.5F, foe.getBbWidth()) : 0.6F;
        float fh = foe != null ? Math.max(0.6F, foe.getBbHeight()) : 1.8F;
        float sc2 = Mth.clamp(w / 0.6F, 1.0F, 3.0F);
        Vec3 out = flatToward(at, head, forward(yaw));
        Vec3 pt = head.add(0, fh * 0.55, 0);
        double r = w * 0.5 + 1.4 * sc2 + 1;
        if (!FxGeometry.visible(Math.min(at.x, head.x) - r, Math.min(at.y, head.y) - 1.5, Math.min(at.z, head.z) - r,
                Math.max(at.x, head.x) + r, Math.max(at.y + h, head.y + fh) + r, Math.max(at.z, head.z) + r)) return;

        int seed = FxAbilities.TARGET_ID_LIVE * 131 + 7;
        double g = floorUnder(world, at.x, at.y, at.z);
        // Dust is kicked backward from the caster's feet, opposite the rush.
        dustKick(b, c, L, U, new Vec3(at.x, g, at.z), out.scale(-1), sc, age, glare);
        blitz(b, c, L, U, at, head, out, w, fh, h, sc, own, age, glare);
        for (int k = 0; k < STROKES; k++) {
            // Strokes land at ticks 1.5, 3.7 and 5.9. Each is handed its own local time and
            // ignores times outside 0..5.
            stroke(b, c, L, U, pt, out, w, fh, sc2, k, seed, age - (STROKE_FIRST + STROKE_GAP * k), glare);
        }
    }

    /** Speed lines shooting from your body to the foe's near side. */
    private static void blitz(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, Vec3 at, Vec3 head,
            Vec3 out, float w, float fh, float h, float sc, boolean own, float age, float glare) {
        float a = glare * (1 - smooth((age - 2F) / 5F));
        if (a < 0.02F) return;
        Vec3 side = new Vec3(-out.z, 0, out.x);
        Vec3 stop = head.subtract(out.scale(w * 0.5));
        // In first person the speed lines begin 45% of the way to the foe so they do not start
        // inside the camera.
        float first = own ? 0.45F : 0;       // in first person the lines start ahead of your eyes
        for (int i = 0; i < BLITZ_LINES; i++) {
            double off = (i - 2.0) * 0.22 * sc;
            Vec3 s0 = at.add(side.scale(off)).add(0, h * (0.25 + 0.15 * i), 0);
            Vec3 e0 = new Vec3(stop.x, head.y + fh * (0.25 + 0.12 * i), stop.z).add(side.scale(off * 0.5));
            float reach = ease(Math.min(1F, (age + 0.3F * i) / 1.5F));
            float headF = first + (1 - first) * reach;
            if (headF - first < 0.01F) continue;
            FxGeometry.ribbon(b, c, L, U, new Vec3[] {s0.lerp(e0, first), s0.lerp(e0, headF)}, 0.02F * sc,
                    0.11F * sc, WHEAT, IVORY, 0.2F * a, 0.9F * a);
        }
    }

    /** One stroke slashed across the foe at its own angle, bursting where it
     *  crosses them. */
    private static void stroke(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, Vec3 pt, Vec3 out,
            float w, float fh, float sc2, int k, int seed, float t, float glare) {
        if (t < 0 || t > 5F) return;
        float a = glare * (t < 1.6F ? 1F : Math.max(0, 1F - (t - 1.6F) / 3.4F));
        if (a < 0.02F) return;
        // The first stroke runs along the approach, the others alternate to
        // either side.
        double az = Math.atan2(out.z, out.x)
                + (k == 0 ? 0 : (k % 2 == 1 ? 1 : -1) * (1.7 + 0.7 * hash(k, seed, 81)));
        double el = (hash(k, seed, 82) - 0.5) * 0.9;
        Vec3 d = new Vec3(Math.cos(az) * Math.cos(el), Math.sin(el), Math.sin(az) * Math.cos(el));
        Vec3 mid = pt.add(0, (hash(k, seed, 83) - 0.5) * fh * 0.35, 0);
        double half = w * 0.5 + 1.2 * sc2;
        Vec3 s0 = mid.subtract(d.scale(half)), e0 = mid.add(d.scale(half));
        float drawn = Math.min(1F, t / 0.8F);
        Vec3[] pts = new Vec3[STROKE_NODES];
        float[] widths = new float[STROKE_NODES];
        int[] clrs = new int[STROKE_NODES];
        float[] als = new float[STROKE_NODES];
        for (int n = 0; n < STROKE_NODES; n++) {
            float u = n / (float) (STROKE_NODES - 1);
            float profile = Mth.sin(Mth.PI * u);
            pts[n] = s0.lerp(e0, u * drawn);
            widths[n] = (0.02F + 0.2F * profile) * sc2;
            clrs[n] = FxGeometry.lerpColor(GOLD, IVORY, profile);
            als[n] = a * (0.35F + 0.65F * profile);
        }
        glowStrand(b, c, L, U, pts, widths, clrs, als, BRASS);
        // The burst waits until the stroke is half drawn.
        if (drawn < 0.5F) return;
        float burst = Mth.clamp((t - 0.4F) / 2.5F, 0, 1);
        if (burst >= 1F) return;
        FxGeometry.disc(b, c, mid, d, (0.2F + 0.55F * burst) * w, 14, IVORY, GOLD,
                0.85F * (1 - burst) * glare, 0);
        FxGeometry.puff(b, c, L, U, mid.x, mid.y, mid.z, (0.3F + 0.4F * burst) * w, IVORY, GOLD,
                0.5F * (1 - burst) * glare, 12);
    }

    // -----------------------------------------------------------------------
    //  ASCENDANT: lift-off and the slam wave
    // -----------------------------------------------------------------------

    private static final double WAVE_MIN = 10.0, WAVE_MAX = 14.0, WAVE_INNER = 0.8;
    private static final float WAVE_FRONT = 5.0F;
    private static final int WAVE_SEGS = 36;
    private static final int FIELD_STREAKS = 14;
    private static final float BEAM_HEIGHT = 9.0F;
    private static final int LIFT_PLUMES = 7;
    private static final int MAX_STRUCK = 16;

    /** Dust blown out from under the caster, a beam shooting up from the
     *  crown, and streaks drawn in along the floor from all around. */
    private static void ascendant(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float peak, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float glare = CastNormal.glare(peak, fade);
        if (glare < 0.01F) return;

        Entity myself = world.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean own = ownEyes(myself);
        float h = myself != null ? myself.getBbHeight() : 1.8F * sc, wd = myself != null ? Math.max(0.6F, myself.getBbWidth()) : 0.6F * sc;
        float sc2 = Math.min(wd / 0.6F, 2.5F);
        double g = floorUnder(world, at.x, at.y, at.z);
        double span = 11.0;
        if (!FxGeometry.visible(at.x - span, g - 1, at.z - span, at.x + span, at.y + h + BEAM_HEIGHT + 1,
                at.z + span)) return;

        int seed = FxAbilities.ANCHOR_ID_LIVE * 97 + 3;
        // In first person the plumes and streaks stop at the eye-clear floor radius.
        double inner = own ? clearAtFloor(h) + 0.3 : wd * 0.5 + 0.6;
        liftOff(b, c, L, U, new Vec3(at.x, g, at.z), sc2, inner, own, age, seed, glare);
        crownBeam(b, c, at, h, sc2, own, age, glare);
        drawIn(b, c, L, U, world, at, g, sc2, inner, age, seed, glare);
    }

    /** A ground flash and dust plumes blown outward from under the caster. */
    private static void liftOff(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, Vec3 ground, float sc2,
            double inner, boolean own, float age, int seed, float glare) {
        if (age >= 16F) return;
        float k = age / 16F;
        float a = glare * (1 - k);
        if (!own) {
            FxGeometry.disc(b, c, ground.add(0, 0.03, 0), UP, (0.6F + 1.8F * ease(k)) * sc2, 20, IVORY, WHEAT,
                    0.6F * a, 0);
        }
        float grow = ease(Math.min(1F, k * 1.6F));
        for (int i = 0; i < LIFT_PLUMES; i++) {
            double ang = i * 2.399963 + hash(i, seed, 91) * 0.8;
            double len = (0.8 + 1.4 * hash(i, seed, 92)) * sc2 * grow;
            double ox = Math.cos(ang), oz = Math.sin(ang);
            Vec3[] pts = new Vec3[5];
            float[] widths = new float[5];
            int[] clrs = new int[5];
            float[] als = new float[5];
            for (int n = 0; n < 5; n++) {
                float u = n / 4F;
                double d = inner + len * u;
                pts[n] = new Vec3(ground.x + ox * d, ground.y + 0.08 + 0.5 * sc2 * u * u * k, ground.z + oz * d);
                widths[n] = (0.25F + 0.45F * u) * sc2;
                clrs[n] = FxGeometry.lerpColor(WHEAT, TAUPE, u);
                als[n] = 0.6F * a * (1 - 0.75F * u);
            }
            FxGeometry.softStrand(b, c, L, U, pts, widths, clrs, als);
        }
    }

    /** A beam shooting up from over the caster's head, thinning away later. */
    private static void crownBeam(VertexConsumer b, Vec3 c, Vec3 at, float h, float sc2, boolean own,
            float age, float glare) {
        float shoot = ease(Mth.clamp((age - 2F) / 6F, 0, 1));
        float thin = smooth((age - 16F) / 14F);
        if (shoot <= 0 || thin >= 1F) return;
        double y0 = at.y + h + (own ? 0.75 : 0.15 * sc2);
        Vec3 lo = new Vec3(at.x, y0, at.z);
        Vec3 hi = new Vec3(at.x, y0 + BEAM_HEIGHT * shoot, at.z);
        float r = 0.16F * sc2 * (1 - thin);
        FxGeometry.cylinder(b, c, lo, hi, r * 3F, r, 12, GOLD, WHEAT, 0.25F * glare, 0.05F * glare);
        FxGeometry.cylinder(b, c, lo, hi, r, r * 0.35F, 10, IVORY, GOLD, 0.9F * glare, 0.5F * glare);
    }

    /** Streaks drawn in along the floor from far out toward the caster. */
    private static void drawIn(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, ClientLevel world, Vec3 at,
            double g, float sc2, double inner, float age, int seed, float glare) {
        for (int i = 0; i < FIELD_STREAKS; i++) {
            // Each streak runs 9 ticks from a start spread over the first 5 ticks.
            float u = (age - hash(i, seed, 93) * 5F) / 9F;
            if (u <= 0 || u >= 1F) continue;
            double ang = i * 2.399963 + hash(i, seed, 94) * 0.7;
            double cos = Math.cos(ang), sin = Math.sin(ang);
            // The head closes from 10 blocks out to the inner radius. The tail sits 2.6 behind it,
            // capped at 10.
            double rHead = 10.0 - (10.0 - inner) * ease(u);
            double rTail = Math.min(10.0, rHead + 2.6);
            double hx = at.x + cos * rHead, hz = at.z + sin * rHead;
            double tx = at.x + cos * rTail, tz = at.z + sin * rTail;
            Vec3 head = new Vec3(hx, floorUnder(world, hx, g, hz) + 0.15, hz);
            Vec3 tail = new Vec3(tx, floorUnder(world, tx, g, tz) + 0.15, tz);
            FxGeometry.ribbon(b, c, L, U, new Vec3[] {tail, tail.lerp(head, 0.5), head}, 0.03F * sc2, 0.3F * sc2,
                    WHEAT, IVORY, 0, 0.85F * glare * (1 - 0.5F * u * u));
        }
    }

    /** The slam: a shaft driven into the floor, a wall of light running out
     *  over the ground to the farthest foe struck, and each foe hammered as
     *  the wave reaches them. */
    private static void ascendantWave(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U,
            Vec3 at, float yaw, float sc, float peak, float fade, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float glare = CastNormal.glare(peak, fade);
        if (glare < 0.01F) return;

        List<Entity> struck = AuraProcFx.targets();
        double radius = WAVE_MIN;
        for (Entity e : struck) {
            // The ring grows to reach the farthest struck hitbox plus 0.3, but never shrinks below
            // WAVE_MIN. The next line caps it at WAVE_MAX, so a far foe is still drawn and
            // hammered once the front reaches full size.
            radius = Math.max(radius, SustainKit.toHitbox(e.getBoundingBox(), at) + 0.3);
        }
        radius = Math.min(radius, WAVE_MAX);
        double g = floorUnder(world, at.x, at.y, at.z);
        if (!FxGeometry.visible(at.x - radius - 1, g - 2, at.z - radius - 1, at.x + radius + 1, at.y + 3,
                at.z + radius + 1)) return;

        float dur = Fx.Archetype.STRIKE.duration;
        float front = ease(Math.min(1F, age / WAVE_FRONT));
        float a = glare * (1 - smooth((age - WAVE_FRONT) / (dur - WAVE_FRONT)));
        if (a < 0.02F) return;

        Vec3 ground = new Vec3(at.x, g, at.z);
        // In first person the shaft starts 0.65 below the eyes so it is not drawn through the
        // camera.
        Vec3 slamTop = ownEyes(world.getEntity(FxAbilities.ANCHOR_ID_LIVE)) ? at.add(0, -0.65, 0) : at;
        float slam = 1 - Math.min(1F, age / 3F);
        // The shaft is drawn only when the caster is more than 0.3 above the floor, and only for
        // the first 3 ticks.
        if (slamTop.y - g > 0.3 && slam > 0) {
            FxGeometry.cylinder(b, c, slamTop, ground.add(0, 0.05, 0), 0.55F * sc, 2.2F * sc, 14, IVORY, GOLD,
                    0.75F * slam * glare, 0.45F * slam * glare);
        }
        FxGeometry.disc(b, c, ground.add(0, 0.04, 0), UP, (1 + 2.6F * front) * sc, 20, IVORY, WHEAT,
                0.7F * (1 - 0.7F * front) * a, 0);
        waveWall(b, c, world, at, g, WAVE_INNER + (radius - WAVE_INNER) * front, front, a);
        float st = FxClock.subTick();
        int shown = Math.min(struck.size(), MAX_STRUCK);
        for (int i = 0; i < shown; i++) {
            hammered(b, c, L, U, struck.get(i), at, radius, age, dur, st, glare);
        }
    }

    /** A low wall of light on a ring at radius r, following the ground and
     *  broken wherever there is none. */
    private static void waveWall(VertexConsumer b, Vec3 c, ClientLevel world, Vec3 at, double g, double r,
            float front, float a) {
        float height = 1.7F - 0.8F * front;
        Vec3[] foot = new Vec3[WAVE_SEGS];
        Vec3[] outs = new Vec3[WAVE_SEGS];
        for (int i = 0; i < WAVE_SEGS; i++) {
            double ang = i * 0.17453292519943295;          // ten degrees a segment
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            double x = at.x + out.x * r, z = at.z + out.z * r;
            double ground = SustainKit.groundNear(world, x, g, z);
            // A ring point with no ground found is left empty, and both wall spans touching it are
            // skipped.
            foot[i] = Double.isNaN(ground) ? null : new Vec3(x, ground + 0.02, z);
            outs[i] = out;
        }
        for (int i = 0; i < WAVE_SEGS; i++) {
            // The last segment joins back to the first to close the ring of 36 segments, 10
            // degrees each.
            int j = (i + 1) % WAVE_SEGS;
            Vec3 p0 = foot[i], p1 = foot[j];
            if (p0 == null || p1 == null) continue;
            FxGeometry.wall(b, c, p0, p1, height, IVORY, CREAM, 0.8F * a, 0);
            FxGeometry.ridgeSpan(b, c, p0, p1, outs[i].scale(0.35), outs[j].scale(0.35), UP.scale(0.24),
                    UP.scale(0.24), WHEAT, TAUPE, 0.8F * a, 0.8F * a);
        }
    }

    /** One struck foe, once the wave reaches them: a plate slammed down onto
     *  their head, streaks blown through them and dust at their feet. */
    private static void hammered(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, Entity e, Vec3 at,
            double radius, float age, float dur, float st, float glare) {
        Vec3 p = e.getPosition(st);
        float w = Math.max(0.5F, e.getBbWidth());
        float h = Math.max(0.6F, e.getBbHeight());
        float sc2 = Mth.clamp(w / 0.6F, 1.0F, 3.0F);
        double d = Math.hypot(p.x - at.x, p.z - at.z);
        // Clamped to 0..1, so a foe inside WAVE_INNER is hit at once and one beyond the capped
        // radius is hit only as the front finishes. radius is never below WAVE_MIN (10), so the
        // divisor cannot reach zero.
        double frac = Mth.clamp((d - WAVE_INNER) / (radius - WAVE_INNER), 0.0, 1.0);
        // When the wave front reaches them, inverting its ease-out.
        float reached = WAVE_FRONT * (1 - (float) Math.cbrt(1 - frac));
        float t = age - reached;
        if (t < 0) return;
        // At least 1.5 ticks of life are allowed, so a foe reached just before the end still shows
        // a brief hit.
        float k = Math.min(1F, t / Math.max(1.5F, dur - reached));
        float a = glare * (1 - k);
        if (a < 0.02F) return;
        if (!FxGeometry.visible(p.x - w - 2, p.y - 1, p.z - w - 2, p.x + w + 2, p.y + h + 2.5, p.z + w + 2)) return;

        // A foe right at the centre is given +x as their away direction.
        Vec3 away = flatToward(at, p, new Vec3(1, 0, 0));
        float fall = Math.min(1F, t / 1.2F);
        Vec3 top = p.add(0, h + 0.08 + (1 - fall) * 1.2 * sc2, 0);
        FxGeometry.plate(b, c, top, UP, away, 0.45F * w + 0.15F, 0.12F * sc2, 0.12F * sc2, 6, CREAM, IVORY,
                0.9F * a);
        Vec3 chest = p.add(0, h * 0.5, 0);
        Vec3 side = new Vec3(-away.z, 0, away.x);
        for (int j = 0; j < 2; j++) {
            double s = j - 0.5;
            Vec3 headP = chest.add(away.scale(w * 0.3)).add(side.scale(s * 0.4 * w)).add(0, s * 0.3 * h, 0);
            Vec3 tailP = headP.subtract(away.scale((0.6 + 1.1 * k) * sc2));
            FxGeometry.ribbon(b, c, L, U, new Vec3[] {tailP, headP}, 0.02F * sc2, 0.22F * sc2, WHEAT, IVORY, 0,
                    0.85F * a);
        }
        FxGeometry.puff(b, c, L, U, p.x, p.y + 0.15, p.z, (0.4F + 0.6F * k) * w, WHEAT, TAUPE, 0.45F * a, 12);
    }

    // -----------------------------------------------------------------------
    //  Shared helpers
    // -----------------------------------------------------------------------

    /** Dust kicked up off the ground, fanning out along lean. */
    private static void dustKick(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, Vec3 ground, Vec3 lean,
            float sc2, float t, float alpha) {
        // Dust lives 8 ticks from its local start. Negative times are ignored so callers can pass
        // offsets.
        if (t < 0 || t > 8F) return;
        float k = t / 8F;
        float a = alpha * 0.6F * (1 - k);
        if (a < 0.02F) return;
        Vec3 side = new Vec3(-lean.z, 0, lean.x);
        for (int j = 0; j < 3; j++) {
            Vec3 dir = lean.scale(0.8).add(side.scale((j - 1) * 0.6)).normalize();
            Vec3[] pts = new Vec3[5];
            float[] widths = new float[5];
            int[] clrs = new int[5];
            float[] als = new float[5];
            for (int n = 0; n < 5; n++) {
                float u = n / 4F;
                pts[n] = ground.add(dir.scale((0.2 + 0.9 * k) * u * sc2))
                        .add(0, 0.05 + (0.1 + 0.7 * k) * u * u * sc2, 0);
                widths[n] = (0.15F + 0.4F * u) * sc2 * (0.6F + 0.6F * k);
                clrs[n] = FxGeometry.lerpColor(WHEAT, TAUPE, u);
                als[n] = a * (1 - 0.8F * u);
            }
            FxGeometry.softStrand(b, c, L, U, pts, widths, clrs, als);
        }
    }

    /** A strand drawn over a wider, fainter halo of the given colour. */
    private static void glowStrand(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, Vec3[] pts, float[] widths,
            int[] clrs, float[] als, int glow) {
        int n = pts.length;
        float[] wide = new float[n];
        int[] halo = new int[n];
        float[] faint = new float[n];
        for (int i = 0; i < n; i++) {
            wide[i] = widths[i] * 2.6F;
            halo[i] = glow;
            faint[i] = als[i] * 0.3F;
        }
        FxGeometry.strand(b, c, L, U, pts, wide, halo, faint);
        FxGeometry.strand(b, c, L, U, pts, widths, clrs, als);
    }

    /** Where Encourage's spark is held: over your head, or out in front of
     *  your eyes in first person. */
    private static Vec3 torch(Vec3 at, float h, float wd, float sc2, float face, boolean own) {
        Vec3 side = right(face);
        return own ? at.add(0, h * 0.5 + 0.9, 0).add(forward(face).scale(1.5)).add(side.scale(0.5))
                : at.add(0, h + 0.55 * sc2, 0).add(side.scale(wd * 0.3));
    }

    /** The point at t (0..1) along a polyline of evenly weighted segments. */
    private static Vec3 along(Vec3[] path, float t) {
        float x = Mth.clamp(t, 0, 1) * (path.length - 1);
        // The index is capped at length - 2 so that t = 1 lands on the last point instead of
        // stepping past the end of the array. The path needs at least two points.
        int i = Math.min((int) x, path.length - 2);
        return path[i].lerp(path[i + 1], x - i);
    }

    /** The live target, unless it is the caster themself. */
    private static Entity foe(ClientLevel world) {
        int id = FxAbilities.TARGET_ID_LIVE;
        // A target that is the caster is treated as no foe, so the strike arts fall back to a
        // point FALLBACK_REACH ahead and never stage on the caster.
        return id == FxAbilities.ANCHOR_ID_LIVE ? null : live(world, id);
    }

    private static Entity live(ClientLevel world, int id) {
        // Negative ids mean no target here and are never looked up.
        if (id < 0) return null;
        Entity e = world.getEntity(id);
        // Removed entities are treated as absent, so no art keeps drawing on a body that has left
        // the world.
        return e != null && !e.isRemoved() ? e : null;
    }

    /** Whether this is you, seen from your own eyes. */
    private static boolean ownEyes(Entity e) {
        Minecraft mc = Minecraft.getInstance();
        // Only the local player whose body is hidden from their own view counts. Other players'
        // casts, and third-person views, get the onlooker staging.
        return e != null && e == mc.player && SelfView.hidden(mc, e);
    }

    private static Vec3 flatToward(Vec3 from, Vec3 to, Vec3 fallback) {
        Vec3 d = new Vec3(to.x - from.x, 0, to.z - from.z);
        // A target almost straight above or below (under 0.01 squared horizontal distance) has no
        // usable heading, so the fallback direction is returned instead.
        return d.lengthSqr() > 1e-4 ? d.normalize() : fallback;
    }

    private static Vec3 forward(float yaw) {
        // The horizontal facing for a yaw in radians, zero yaw looking along +z.
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    private static Vec3 right(float yaw) {
        // Perpendicular to forward(yaw) in the horizontal plane.
        return new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
    }

    /** A unit vector perpendicular to dir, horizontal where possible. */
    private static Vec3 across(Vec3 dir) {
        Vec3 side = dir.cross(UP);
        // If dir is vertical its cross with UP vanishes. The x axis is then used, so the result is
        // always a unit vector perpendicular to dir.
        if (side.lengthSqr() < 1e-6) side = dir.cross(new Vec3(1, 0, 0));
        return side.normalize();
    }

    /** A parabolic arc from one point to another, peaking lift above the line. */
    private static Vec3 arc(Vec3 from, Vec3 to, double lift, double t) {
        // The lift term 4t(1 - t) is 0 at both ends and 1 at t = 0.5, so the arc starts and ends
        // exactly on the two points and peaks lift above their midpoint.
        return from.lerp(to, t).add(0, lift * 4 * t * (1 - t), 0);
    }

    private static Vec3 bezier(Vec3 a, Vec3 ctrl, Vec3 e, double t) {
        double u = 1 - t;
        // A quadratic Bezier: t 0 gives a, t 1 gives e, and ctrl pulls the curve toward itself
        // without lying on it.
        return a.scale(u * u).add(ctrl.scale(2 * u * t)).add(e.scale(t * t));
    }

    private static Vec3 bezierTangent(Vec3 a, Vec3 ctrl, Vec3 e, double t) {
        Vec3 d = ctrl.subtract(a).scale(2 * (1 - t)).add(e.subtract(ctrl).scale(2 * t));
        // The tangent vanishes only when all three control points coincide. Then the chord e - a
        // is used instead, and that chord would itself be zero.
        return d.lengthSqr() < 1e-9 ? e.subtract(a).normalize() : d.normalize();
    }

    /** How far out on the floor a ring must sit to stay clear of your own eyes. */
    private static double clearAtFloor(float h) {
        double half = h * 0.5;
        // This is the floor radius at which a point half the caster's height below the eye sits
        // CLEAR_OF_OWN_EYES (1.5) away. For h 1.8 it gives sqrt(2.25 - 0.81), about 1.2. Max(0,
        // ...) keeps the root real for very tall casters.
        return Math.sqrt(Math.max(0, (double) CLEAR_OF_OWN_EYES * CLEAR_OF_OWN_EYES - half * half));
    }

    private static float hash(int index, int cycle, int salt) {
        // The same seeded value for the same (index, cycle, salt) every frame, so the random
        // layouts hold steady across frames.
        return SustainKit.hash(index, cycle, salt);
    }

    private static float smooth(float t) {
        // The input is clamped, so any age offset may be passed. Values before the start read 0
        // and values past the end read 1.
        float c = Mth.clamp(t, 0, 1);
        return c * c * (3 - 2 * c);
    }

    /** The cast's brightness: its fade, normalised by how much of the body is left. */
    private static float glare(float peak, float fade) {
        // The body is the share of the cast left after the peak. With peak 0.6 the body is 0.64,
        // so a fade of 0.32 gives glare 0.5. A body of 0.02 or less returns 0 instead of dividing
        // by a near-zero value.
        float body = 1 - peak * peak;
        return body > 0.02F ? Math.min(1F, fade / body) : 0;
    }

    private static float ease(float t) {
        // This is an ease-out cubic, 1 - (1 - t)^3. It is not clamped, so callers clamp t to 0..1
        // first. For example, t 0.5 gives 0.875.
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    /** The floor under a point, searching a little above and below, else nearY. */
    private static double floorUnder(ClientLevel world, double x, double nearY, double z) {
        double y = SustainKit.groundNear(world, x, nearY, z);
        // The floor is searched first near nearY, then five blocks lower, then five higher. If all
        // three fail, nearY itself is used, so callers always get a number and never NaN.
        if (Double.isNaN(y)) y = SustainKit.groundNear(world, x, nearY - 5, z);
        if (Double.isNaN(y)) y = SustainKit.groundNear(world, x, nearY + 5, z);
        return Double.isNaN(y) ? nearY : y;
    }
}
