package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Solar Blade gather effect: a blade of light condenses above the caster, is honed three times,
 * then sheds leaves from its edge until the channel ends.
 */
final class SolarBladeGatherFx extends AbstractSelfFx {

    /** Solar palette, kept in signed-AARRGGBB literals. */
    private static final int WHITE = 0xFFFFFDE8; // edge line, collar, mote and leaf highlights
    private static final int SUN = 0xFFFFF0B0; // blade sides, gather rays
    private static final int GOLD = 0xFFFFC94A; // blade top facets, core tube, mote fades
    private static final int GREEN_GOLD = 0xFFCDE861; // bottom facets, curls, glint
    private static final int LEAF = 0xFF63C74D; // shed leaves and leaf motes

    private static final int NOMINAL = 40; // nominal channel length in ticks
    private static final int LINE_END = 12; // condense phase end at nominal length (.30)
    private static final int EDGE_END = 28; // honing phase end at nominal length (.70)
    private static final int SEGMENTS = 8; // blade segments along its length
    private static final int LEAVES = 6; // halo leaves fanned down the edge
    private static final int HONES = 3; // honing beats
    private static final int RAYS = 6; // gather ray count
    private static final double SPREAD = 2.399963D; // golden angle, radians - ray fan
    private static final int CURLS = 3; // curl ribbons riding the edge
    private static final int CURL_POINTS = 7; // spine stations per curl
    private static final float GLINT_R = 0.26F; // glint radius
    private static final float GLINT_A = 0.28F; // glint alpha

    private final int lineEnd;
    private final int edgeEnd;
    private final int[] hones; // honing beats, evenly spread along the edge phase

    private Vec3 face = new Vec3(0, 0, 1); // horizontal facing of the caster
    private float grown; // blank length progress over the condense phase [0, 1]
    private float sharp; // edge state, stepped at each hone [0, 1]
    private float collar = -1F; // the ring running along the edge; <0 before first hone
    private float spark; // flash set at each hone and decaying afterwards [0, 1]

    SolarBladeGatherFx(Entity caster, Vec3 feet, float quality, int duration) {
        super(caster, feet, quality, duration);
        this.lineEnd = beat(LINE_END);
        // This floor keeps the edge phase at least 8 ticks long even for short channels. For
        // duration 10, lineEnd = 3 and beat(28) = 7, so edgeEnd is raised to 11.
        this.edgeEnd = Math.max(lineEnd + 8, beat(EDGE_END));
        this.hones = new int[HONES];
        for (int i = 0; i < HONES; i++) {
            // Hones are spread evenly from lineEnd + 2 to edgeEnd - 2. The edgeEnd floor of
            // lineEnd + 8 keeps the span at least 4 ticks, so the beats stay inside the edge
            // phase. At nominal length that gives 14, 21 and 28.
            hones[i] = lineEnd + 2 + Math.round((float) (edgeEnd - lineEnd - 4) * i / Math.max(1, (HONES - 1)));
        }
    }

    private int beat(int nominal) {
        // This scales a nominal tick to the real duration, rounding to nearest, and is never below
        // 1. For duration 20, beat(12) = 6. The float cast keeps the division from truncating.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float t) {
        return t < 0F ? 0F : (t > 1F ? 1F : t);
    }

    /** Horizontal facing taken from the caster's body yaw. */
    private void updateFace() {
        Entity e = targetEntity();
        // With no target entity, the last known facing (initially +Z) is kept.
        if (e == null) return;
        double yaw = Math.toRadians(e.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // A near-zero vector is skipped so the previous facing is kept, rather than normalizing it
        // into NaN.
        if (f.lengthSqr() > 1.0E-6D) face = f.normalize();
    }

    /** The blade's centre, raised above the head's orb anchor. */
    private Vec3 anchor() {
        return orbAnchor(head().add(0, 0.35, 0)).add(0, 0.55, 0);
    }

    /** The blade's length, scaled with the caster's height. */
    private double length() {
        return Math.max(1.6, height() * 1.65);
    }

    /** The blade's direction, lateral to the facing; after the honing phase it slowly turns. */
    private Vec3 along(float t) {
        // The blade starts turning only after the honing phase, at 0.055 rad per tick, which is
        // roughly a full turn every 114 ticks.
        double turn = t > edgeEnd ? (t - edgeEnd) * 0.055D : 0D;
        // This is the facing rotated a quarter turn about Y, so the blade lies across the caster.
        // The cutting edge still points along the facing.
        Vec3 lat = new Vec3(-face.z, 0, face.x);
        double c = Math.cos(turn), s = Math.sin(turn);
        return new Vec3(lat.x * c - lat.z * s, 0, lat.x * s + lat.z * c).normalize();
    }

    /** A point on the blade's line - {@code u} in -0.5..0.5 along its grown length. */
    private Vec3 onEdge(double u, float t) {
        // The offset scales with grown, so every point on the edge collapses to the anchor while
        // grown is 0.
        return anchor().add(along(t).scale(u * length() * grown));
    }

    @Override
    protected void onTick() {
        updateFace();
        // The collar runs along the blade after each hone, throwing motes off the edge.
        if (collar >= 0F && collar <= 1F) {
            Vec3 at = onEdge(collar - 0.5D, age);
            for (int k = 0; k < 4; k++) {
                mote(at.add(face.scale(0.1D)),
                        face.scale(0.10D + rnd.nextDouble() * 0.10D)
                                .add(0, 0.05D + rnd.nextDouble() * 0.06D, 0)
                                .add(jitter(0.04D)),
                        12 + rnd.nextInt(8), 0.05F, rnd.nextBoolean() ? GREEN_GOLD : WHITE, GOLD, 0.01F, 0.95F);
            }
            collar += 0.22F;
        }
        if (age <= lineEnd) {
            // CONDENSE - motes fly in onto the blade line while the blank grows.
            grown = Math.min(1F, grown + 1F / Math.max(1, lineEnd));
            if (age == 1) {
                // The channel is set 3 ticks shorter than the effect's duration.
                channelSelf(duration - 3F);
                cupSelf(0.60F);
                sound(anchor(), SoundEvents.BEACON_ACTIVATE, 0.85F, 1.45F);
                sound(anchor(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.60F, 1.60F);
                sound(feet(), SoundEvents.GRASS_BREAK, 0.50F, 0.8F);
            }
            cupSelf(0.55F + 0.35F * grown);
            if (age % 4 == 0) sound(anchor(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.35F, 1.3F + grown * 0.6F);
            for (int i = 0; i < 5; i++) {
                double u = rnd.nextDouble() - 0.5D;
                Vec3 land = onEdge(u, age);
                // Spawn points sit on an upper-biased shell 2.4 to 4 blocks out. Each mote's
                // velocity points back along the same ray toward its landing point.
                Vec3 out = new Vec3(rnd.nextDouble() - 0.5D, rnd.nextDouble() * 0.6D + 0.1D, rnd.nextDouble() - 0.5D)
                        .normalize().scale(2.4D + rnd.nextDouble() * 1.6D);
                mote(land.add(out), out.normalize().scale(-0.20D), 10 + rnd.nextInt(4), 0.055F,
                        rnd.nextInt(4) == 0 ? LEAF : SUN, GOLD, 0F, 0.98F);
            }
        } else if (age <= edgeEnd) {
            // EDGE - three honing beats, each starting the collar and a spark flash.
            grown = 1F;
            cupSelf(0.90F);
            // The spark decays by 0.82 per tick, so a hone flash drops below the 0.04 render
            // threshold after about 16 ticks.
            spark *= 0.82F;
            for (int i = 0; i < HONES; i++) {
                if (age == hones[i]) {
                    collar = 0F;
                    spark = 1F;
                    // The edge state steps to 1/3, 2/3 and then 1 at the three hones. If two hone
                    // ticks coincide, the later index wins.
                    sharp = (i + 1) / (float) HONES;
                    sound(anchor(), SoundEvents.GRINDSTONE_USE, 0.75F, 1.15F + i * 0.15F);
                    sound(anchor(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.55F, 1.40F + i * 0.25F);
                    sound(anchor(), SoundEvents.BEACON_POWER_SELECT, 0.35F, 1.50F + i * 0.20F);
                    traumaNear(0.06F, 16D);
                }
            }
            if (age % 3 == 0) sound(anchor(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.25F, 1.7F + sharp * 0.3F);
        } else {
            // CLOSE - the finished blade sheds leaf motes until the channel ends.
            sharp = 1F;
            cupSelf(1.0F);
            // This runs once, on the first tick of the close phase. It never fires if the effect
            // ends at edgeEnd.
            if (age == edgeEnd + 1) {
                sound(anchor(), SoundEvents.BEACON_POWER_SELECT, 0.85F, 1.25F);
                sound(anchor(), SoundEvents.AZALEA_LEAVES_BREAK, 0.60F, 0.9F);
                swaySelf(2, 10F);
            }
            if (age % 3 == 0) {
                double u = rnd.nextDouble() - 0.5D;
                Vec3 at = onEdge(u, age).add(face.scale(0.12D));
                mote(at, face.scale(0.04D).add(0, 0.03D + rnd.nextDouble() * 0.03D, 0).add(jitter(0.03D)),
                        18 + rnd.nextInt(10), 0.055F, LEAF, GREEN_GOLD, 0.006F, 0.97F);
                sound(anchor(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.20F, 1.9F);
            }
            spark *= 0.88F;
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f L, Vector3f U, float t) {
        // Nothing is drawn until the blade has grown past 2%. This avoids degenerate geometry
        // while the edge length is near zero.
        if (grown <= 0.02F) return;
        Vec3 dir = along(t);
        Vec3 mid = anchor();
        float len = (float) (length() * grown);
        // Widths use the full length, not the grown length, so the blade's thickness is set before
        // it reaches full length.
        double bladeLen = length();
        // At sharp 0 the width is 11% of the length, falling to 6% when fully sharp. Thickness
        // goes from 4.5% to 1.7%.
        float bladeW = (float) (bladeLen * (0.11D - 0.05D * sharp)); // narrows as the edge sharpens
        float bodyThick = (float) (bladeLen * (0.045D - 0.028D * sharp));
        float a = fade;
        float shine = 0.55F + 0.25F * sharp;
        // 1) The blade body.
        blank(buffer, cam, mid, dir, face, len, bladeW, bodyThick, shine * a);
        // Core tube along the blade's spine.
        FxGeometry.cylinder(buffer, cam, mid.subtract(dir.scale(len * 0.5D)), mid.add(dir.scale(len * 0.5D)),
                bodyThick * 0.6F, bodyThick * 0.6F, 8, GOLD, SUN, 0.75F * a, 0.75F * a);
        // The bright cutting edge, thinning as the blade sharpens.
        Vec3 e0 = mid.subtract(dir.scale(len * 0.5D)).add(face.scale(bladeW));
        Vec3 e1 = mid.add(dir.scale(len * 0.5D)).add(face.scale(bladeW));
        FxGeometry.segment(buffer, cam, L, U, e0, e1, bodyThick * (0.55F - 0.25F * sharp), WHITE, 0.95F * a);

        // 1b) THE COLLAR - the ring running along the edge after a hone.
        if (collar >= 0F && collar <= 1F) {
            Vec3 cc = onEdge(collar - 0.5D, t);
            MoveFxDraw.camRing(buffer, cam, L, U, cc, bladeW * 2.6F, bladeW * 0.3F, WHITE, 0.75F * a, 18);
            FxGeometry.disc(buffer, cam, cc, dir, bladeW * 1.6F, 12, WHITE, GREEN_GOLD, 0.55F * a, 0F);
        }
        // 2) Once fully sharp - a halo of light-leaves drifts off the edge.
        if (sharp >= 0.99F) {
            for (int i = 0; i < LEAVES; i++) {
                // Each leaf cycles on a phase in [0, 1), offset by i / LEAVES so the leaves are
                // staggered. At 0.035 per tick a full cycle takes about 29 ticks.
                float lt = (t * 0.035F + i / (float) LEAVES) % 1F;
                double u = (i / (double) LEAVES - 0.5D) * 0.9D;
                Vec3 at = onEdge(u, t).add(face.scale(bladeW + lt * 0.8D)).add(0, lt * 0.5D - 0.1D, 0);
                leaf(buffer, cam, at,
                        dir.scale(Math.cos(lt * 6.0D)).add(0, Math.sin(lt * 6.0D), 0).normalize(), face,
                        (float) (bladeLen * 0.13D), (1F - lt) * 0.7F * a);
            }
        }
        // 3) GATHER RAYS - shards drawn in onto the blade line, fading out by the end of the honing.
        if (age <= edgeEnd) {
            // Fraction of the way through the honing phase. The rays shorten from 4.5 to 1.5
            // blocks and fade to zero by edgeEnd.
            float f = clamp01((float) age / edgeEnd);
            for (int i = 0; i < RAYS; i++) {
                double u = i / (double) RAYS - 0.5D;
                // Successive rays are stepped by the golden angle so they never line up, and the
                // whole fan slowly rotates with t.
                double ang = i * SPREAD + t * 0.02D;
                Vec3 in = new Vec3(Math.cos(ang), 0.45D, Math.sin(ang)).normalize();
                Vec3 land = onEdge(u, t);
                Vec3 from = land.add(in.scale(4.5D - 3.0D * f));
                FxGeometry.shard(buffer, cam, from, land, (float) (bladeLen * 0.035D * (1F - f)), SUN, WHITE, 0.45F * (1F - f) * a);
            }
            FxGeometry.cylinder(buffer, cam, mid.subtract(dir.scale(len * 0.5D)), mid.add(dir.scale(len * 0.5D)),
                    bladeW * 2.4F, bladeW * 2.4F, 8, SUN, GOLD, 0.28F * (1F - f) * a, 0.14F * a);
        }
        // 4) After a hone - curls rise off the edge and a glint flashes at the blade's centre.
        if (spark > 0.04F) {
            curls(buffer, cam, L, U, dir, len, bladeW, t, a);
            FxGeometry.starBurst(buffer, cam, L, U, mid.x, mid.y, mid.z, GLINT_R * spark, 0.078F,
                    RAYS, GREEN_GOLD, WHITE, GLINT_A * spark * a, t * 0.20F);
        }
    }

    /** Curl ribbons off the edge - each a tapering spine spiralling up and out from the blade. */
    private void curls(VertexConsumer buffer, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 dir, float len, float bladeW, float t, float a) {
        Vec3 up = new Vec3(0, 1, 0);
        // Before the first hone (collar < 0) the curls use a full run. During a sweep they follow
        // the collar's progress.
        float run = collar >= 0F ? Math.min(1F, collar) : 1F;
        Vec3[] s = new Vec3[CURL_POINTS];
        for (int c = 0; c < CURLS; c++) {
            // Later curls sit further along the blade. For run = 1 the roots fall at u = -0.2,
            // 0.16 and 0.5, with the last one clamped at the tip.
            double u = -0.5D + Math.min(1D, run * (0.3D + 0.32D * c) + 0.04D * c);
            if (u > 0.5D) u = 0.5D;
            Vec3 root = onEdge(u, t).add(face.scale(bladeW));
            double turns = 2.3D + c * 0.5D;
            double rise = length() * 0.075D * (1D + 0.3D * c);
            for (int i = 0; i < CURL_POINTS; i++) {
                double k = i / (double) (CURL_POINTS - 1);
                // The angle spans 2.3 to 3.3 radians, so each spine loops up and back over the
                // edge rather than closing a full circle.
                double ang = k * turns;
                s[i] = root.add(face.scale(rise * Math.sin(ang)))
                        .add(up.scale(rise * (1D - Math.cos(ang))))
                        .subtract(dir.scale(k * length() * 0.05D));
            }
            for (int i = 0; i < CURL_POINTS - 1; i++) {
                // Radius and alpha taper linearly toward the curl's end. Radius goes from 0.9 to
                // 0.18 of the blade width, and alpha reaches 0 at the tip.
                float k0 = i / (float) (CURL_POINTS - 1), k1 = (i + 1) / (float) (CURL_POINTS - 1);
                FxGeometry.cylinder(buffer, cam, s[i], s[i + 1],
                        bladeW * (0.9F - 0.72F * k0), bladeW * (0.9F - 0.72F * k1), 3,
                        GREEN_GOLD, SUN, 0.75F * spark * a * (1F - k0), 0.75F * spark * a * (1F - k1));
            }
            FxGeometry.ribbon(buffer, cam, L, U, s, bladeW * 0.45F, bladeW * 0.10F,
                    WHITE, GREEN_GOLD, 0.85F * spark * a, 0F);
        }
    }

    /** The blade body from shaded quads: per segment a top and a bottom facet meeting at the edge,
     *  plus a back face, tapered along the length by {@link #profile}. */
    private static void blank(VertexConsumer buffer, Vec3 cam, Vec3 mid, Vec3 dir, Vec3 out,
                              float len, float width, float thick, float a) {
        // This is fixed at 8 segments and matches SEGMENTS.
        final int n = SEGMENTS;
        for (int i = 0; i < n; i++) {
            double u0 = i / (double) n - 0.5D, u1 = (i + 1) / (double) n - 0.5D;
            float h0 = profile(u0), h1 = profile(u1);
            Vec3 s0 = mid.add(dir.scale(u0 * len)), s1 = mid.add(dir.scale(u1 * len));
            Vec3 top0 = s0.add(0, thick * h0, 0), top1 = s1.add(0, thick * h1, 0);
            Vec3 bot0 = s0.subtract(0, thick * h0, 0), bot1 = s1.subtract(0, thick * h1, 0);
            Vec3 e0 = s0.add(out.scale(width * h0)), e1 = s1.add(out.scale(width * h1));
            // Top facet, bottom facet, then the back face.
            FxGeometry.quadShaded(buffer, cam, top0.x, top0.y, top0.z, GOLD, 0.80F * a,
                    top1.x, top1.y, top1.z, GOLD, 0.80F * a,
                    e1.x, e1.y, e1.z, WHITE, 1.0F * a, e0.x, e0.y, e0.z, WHITE, 1.0F * a);
            FxGeometry.quadShaded(buffer, cam, bot0.x, bot0.y, bot0.z, GREEN_GOLD, 0.60F * a,
                    bot1.x, bot1.y, bot1.z, GREEN_GOLD, 0.60F * a,
                    e1.x, e1.y, e1.z, WHITE, 1.0F * a, e0.x, e0.y, e0.z, WHITE, 1.0F * a);
            FxGeometry.quadShaded(buffer, cam, top0.x, top0.y, top0.z, SUN, 0.45F * a,
                    top1.x, top1.y, top1.z, SUN, 0.45F * a,
                    bot1.x, bot1.y, bot1.z, SUN, 0.45F * a, bot0.x, bot0.y, bot0.z, SUN, 0.45F * a);
        }
    }

    /** Profile along the blade: fullest at the centre, tapering to points at both ends. */
    private static float profile(double u) {
        // cos(u * pi) is 1 at the centre and 0 at u = +/-0.5. The 0.55 power fattens the
        // shoulders, and max(0) keeps pow away from a negative base.
        return (float) Math.pow(Math.max(0D, Math.cos(u * Math.PI)), 0.55D);
    }

    /** A light-leaf - two flat halves from root to tip around a waist, with a midrib shard. */
    private static void leaf(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 along, Vec3 out, float len, float a) {
        Vec3 tip = at.add(along.scale(len));
        Vec3 waist = at.add(along.scale(len * 0.42D));
        for (int s = -1; s <= 1; s += 2) {
            Vec3 w = waist.add(out.scale(len * 0.30D * s));
            // Each half repeats the tip vertex to make a triangle from a quad. s = -1 and s = 1
            // mirror the halves across the midrib.
            FxGeometry.quadShaded(buffer, cam, at.x, at.y, at.z, GREEN_GOLD, 0.50F * a,
                    w.x, w.y, w.z, LEAF, 1.0F * a, tip.x, tip.y, tip.z, WHITE, 0.60F * a, tip.x, tip.y, tip.z, WHITE, 0.60F * a);
        }
        FxGeometry.shard(buffer, cam, at, tip, len * 0.07F, GREEN_GOLD, WHITE, a);
    }
}
