/*
 * Builds an aurora-beam effect as a timed sequence driven by the inherited tick counter. The tick
 * phase boundaries (prism, wash start, wash end, move end) are scaled from a 46-tick nominal
 * timeline to the actual duration. onTick advances state once per tick: it spawns particles and
 * sounds, fires one-shot events through the fired, landed and broken latches, and records
 * splinters. renderCore reads that state with a fractional time t to draw the prism, the opening
 * wedges, the banded curtain, the freeze wash and the falling splinters. Most positions pass
 * through above so that geometry never sinks below the target's floor.
 */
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
 * Aurora beam: a crystal prism condenses in front of the mouth, flares into
 * three colored wedges, then opens into a twisting multi-band curtain that
 * runs to the target. On landing the target is frozen, colored belts sweep
 * down its body, and the prism shatters into falling splinters.
 */
final class AuroraBeamFx extends AbstractMoveFx {
    // Palette.
    private static final int GREEN = -8653388, CYAN = -10692865, VIOLET = -4947201;
    private static final int CORE = -851969;
    private static final int PRISM_ICE = -3281153, PRISM_DEEP = -11887406;
    private static final int HAZE = -12431270;

    /**
     * The reference length of the timeline; the tick constants below are positions on it that beat
     * rescales to the real duration.
     */
    private static final int NOMINAL_TICKS = 46;
    private static final int PRISM_END = 14;
    private static final int WASH_START = 30;
    private static final int WASH_END = 38;
    private static final int MOVE_END = 46;

    /**
     * Curtain resolution: 5 bands, each built from SEGS+1 = 13 points, giving 12 quads per band.
     */
    private static final int BANDS = 5;
    private static final int SEGS = 12;
    private static final int SPLIT_WEDGES = 3;
    private static final double RIPPLE_SPEED = 0.26;
    private static final double RIPPLE_WAVE = 4.1;
    private static final double RIPPLE_STAGGER = 0.85;
    private static final double RIPPLE_AMP = 0.55;
    private static final float COLOR_SPEED = 0.045F;
    /**
     * The splay factor grows linearly from SPLAY_NEAR at the source to SPLAY_NEAR+SPLAY_FAR = 1.3
     * at the far end.
     */
    private static final double SPLAY_NEAR = 0.35;
    private static final double SPLAY_FAR = 0.95;
    private static final double TWIST = 2.1;
    private static final float BAND_ALPHA = 0.72F;

    private static final int PRISM_FACES = 3;
    private static final float PRISM_ROLL = 0.4F;

    private static final int WASH_BELTS = 3;
    private static final float BELT_STAGGER = 0.22F;
    private static final int BELT_SIDES = 14;
    private static final int STREAMERS = 3;

    private static final int SHARD_PIECES = 6;
    private static final int SHARD_LIFE = 20;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final float HIT_POWER = 1.3F;
    private static final float HIT_TRAUMA = 0.7F;

    /**
     * Field initializers run after super(...), so beat here sees the duration left by the
     * superclass constructor. The later boundaries are set in the constructor body because they
     * depend on prismEnd.
     */
    private final int prismEnd = beat(PRISM_END);
    private final int washStart;
    private final int washEnd;
    private final int moveEnd;
    /**
     * Size scale for every offset and radius in the effect: the target box size, never less than
     * 0.9.
     */
    private final double unit;
    /**
     * Floor height captured once at construction; above clamps against it even if the target later
     * moves.
     */
    private final double groundY;

    /**
     * One shattered prism piece. It is launched from `from` with velocity `vel` at tick `born`,
     * and is drawn as a shard of length len along `lie`.
     */
    private static final class Splinter {
        Vec3 from = Vec3.ZERO;
        Vec3 vel = Vec3.ZERO;
        Vec3 lie = new Vec3(1, 0, 0);
        float len;
        float wide;
        int born;
    }

    private final List<Splinter> splinters = new ArrayList<>();

    /**
     * One-shot latches. Each flips once and is never reset, so its event happens a single time.
     */
    private boolean fired;
    private boolean landed;
    private boolean broken;
    /**
     * Impact flash strength: set to 1 on landing and multiplied by 0.85 each tick.
     */
    private float flash;

    AuroraBeamFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each boundary is kept at least 4 ticks after the previous one, so short durations cannot
        // collapse the phases. For example, duration 10 gives prismEnd 3, washStart max(7, 7) = 7,
        // washEnd max(11, 8) = 11 and moveEnd max(15, min(10, 10)) = 15.
        washStart = Math.max(prismEnd + 4, beat(WASH_START));
        washEnd = Math.max(washStart + 4, beat(WASH_END));
        moveEnd = Math.max(washEnd + 4, Math.min(duration, beat(MOVE_END)));
        unit = Math.max(0.9, targetBox.getSize());
        groundY = targetBox.minY;
    }

    private int beat(int nominal) {
        // Rounds the proportional tick and floors it at 1. With duration 23, beat(14) = 7 and
        // beat(38) = 19; with duration 46 each value is unchanged.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    /** Rodrigues rotation of v about a unit axis. */
    private static Vec3 turn(Vec3 v, Vec3 axis, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        // Expects a unit-length axis. With angle 0 it returns v unchanged (c = 1, s = 0).
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1.0 - c)));
    }

    /** Keeps a point slightly above the target's ground level. */
    private Vec3 above(Vec3 p) {
        return p.y < groundY + 0.08 ? new Vec3(p.x, groundY + 0.08, p.z) : p;
    }

    private Vec3 prismAt() {
        return mouth().add(dir.scale(unit * 0.42));
    }

    /**
     * Grows from 35% to full size (unit*0.17) over the prism phase, then shrinks to zero between
     * washEnd and moveEnd. With unit 1: 0.0595 at t = 0 and 0.17 at prismEnd.
     */
    private float prismRadius(float t) {
        float grow = clamp01(t / Math.max(1, prismEnd));
        float shrink = 1.0F - clamp01((t - washEnd) / Math.max(1, moveEnd - washEnd));
        return (float) (unit * 0.17 * (0.35F + 0.65F * grow) * shrink);
    }

    /** Wandering hue: green -> cyan -> violet -> green. */
    private static int bandColor(float k) {
        // Keeps only the fractional part, so any k, including a negative one, wraps into [0, 1).
        // For example, -0.25 becomes 0.75, which lies in the violet-to-green span; k = 1.5 gives p
        // = 0.5, about 48% of the way from cyan to violet.
        float p = k - (float) Math.floor(k);
        if (p < 0.34F) return FxGeometry.lerpColor(GREEN, CYAN, p / 0.34F);
        if (p < 0.67F) return FxGeometry.lerpColor(CYAN, VIOLET, (p - 0.34F) / 0.33F);
        return FxGeometry.lerpColor(VIOLET, GREEN, (p - 0.67F) / 0.33F);
    }

    /**
     * Curtain presence from 0 to 1: zero through the prism phase or while dying, ramped in over 3
     * ticks after prismEnd, and faded out between washEnd and moveEnd.
     */
    private float sheet(float t) {
        if (dying || t <= prismEnd) return 0;
        float in = clamp01((t - prismEnd) / 3.0F);
        float out = 1.0F - clamp01((t - washEnd) / Math.max(1, moveEnd - washEnd));
        return in * out;
    }

    @Override
    protected void onTick() {
        // Decays before any phase check so the flash fades on every tick, including those that
        // return early. It drops below the 0.03 draw threshold about 22 ticks after landing.
        flash *= 0.85F;

        // Prism phase. The early return keeps every later event from starting before prismEnd has
        // passed.
        if (age <= prismEnd) {
            gatherSelf(0.7F);
            if (age == 1) {
                sound(mouth(), SoundEvents.GLASS_PLACE, 0.75F, 1.45F);
                sound(mouth(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.65F, 0.85F);
            }
            if (age % 4 == 0) {
                sound(mouth(), SoundEvents.GLASS_PLACE, 0.26F, 1.5F + age * 0.03F);
            }
            // Crystal drift contracting into the prism.
            for (int i = 0; i < 3; i++) {
                // The ring radius shrinks with age from 0.9*unit toward 0.15*unit, so the drift
                // visibly converges on the prism.
                double taper = Math.max(0.15, 0.9 - age * (0.75 / Math.max(1, prismEnd)));
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(unit * taper);
                mote(above(prismAt().add(out)), out.normalize().scale(-0.07), 7, 0.055F * scale,
                        CORE, PRISM_ICE, 0, 0.95F);
            }
            return;
        }

        // ---- the ray forms ----
        if (!fired) {
            // Set before the sounds so the ray-forming burst plays only on the first tick after
            // the prism phase.
            fired = true;
            thrustSelf(0);
            sound(mouth(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.85F, 1.1F);
            sound(mouth(), SoundEvents.PLAYER_HURT_FREEZE, 0.8F, 0.75F);
            sound(mouth(), SoundEvents.GLASS_PLACE, 0.7F, 0.65F);
        }

        // ---- curtain singing + wash building ----
        if (age <= washEnd) {
            braceSelf(0.6F);
            pressTarget(0.45F);
            if (age % 3 == 0) {
                sound(source.add(dir.scale(surfaceDist * 0.5)), SoundEvents.POWDER_SNOW_STEP, 0.38F,
                        0.65F + rnd.nextFloat() * 0.3F);
            }
            if (age % 5 == 0) {
                sound(impactPoint, SoundEvents.GLASS_PLACE, 0.22F, 1.7F + rnd.nextFloat() * 0.25F);
            }
            // Motes scattered along the beam, drifting forward, hue walking.
            for (int i = 0; i < 2; i++) {
                // A random fraction along the beam, which also offsets the mote's hue so colors
                // vary along its length.
                double f = rnd.nextDouble();
                Vec3 on = source.add(dir.scale(surfaceDist * f));
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(unit * 0.2);
                mote(above(on.add(out)), out.scale(0.06).add(dir.scale(0.16)), 9 + rnd.nextInt(5), 0.05F * scale,
                        bandColor((float) f + age * COLOR_SPEED), CORE, -0.002F, 0.95F);
            }
            if (age % 4 == 0) {
                Vec3 on = source.add(dir.scale(surfaceDist * (0.25 + rnd.nextDouble() * 0.6)));
                puff(above(on.add(jitter(0.22))), new Vec3(0, -0.015, 0).add(jitter(0.01)),
                        20 + rnd.nextInt(10), 0.26F, 0.028F, HAZE, 0.14F);
            }
        }

        // ---- the freeze lands ----
        if (age >= washStart && !landed) {
            landed = true;
            flash = 1.0F;
            strikeTarget(HIT_POWER, AbstractMoveFx.React.FREEZE);
            traumaNear(HIT_TRAUMA, 30);
            sound(impactPoint, SoundEvents.GLASS_BREAK, 1.0F, 0.8F);
            sound(impactPoint, SoundEvents.PLAYER_HURT_FREEZE, 0.9F, 0.6F);
            sound(impactPoint, SoundEvents.POWDER_SNOW_BREAK, 0.8F, 0.7F);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.45F, 1.85F);
            for (int i = 0; i < 22; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(above(onTargetBody()), out.scale(0.14 + rnd.nextDouble() * 0.2).add(0, 0.06, 0),
                        14 + rnd.nextInt(10), 0.06F * scale, bandColor(i / 22.0F), CORE, 0.012F, 0.95F);
            }
            for (int i = 0; i < 8; i++) {
                puff(above(ground().add(jitter(unit * 0.5)).add(0, 0.1, 0)),
                        new Vec3(0, 0.03, 0).add(jitter(0.03)), 26 + rnd.nextInt(12), 0.34F, 0.04F, HAZE, 0.22F);
            }
        }

        // Runs only after the hit, through washEnd, and keeps the target visibly streaming during
        // the wash.
        if (landed && age <= washEnd) {
            // Motes streaming off the frozen target along the beam.
            if (age % 2 == 0) {
                mote(above(onTargetBody()), dir.scale(0.12).add(jitter(0.04)),
                        16 + rnd.nextInt(8), 0.055F * scale, VIOLET, CYAN, -0.003F, 0.96F);
            }
            if (age % 4 == 0) {
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.3F, 0.7F + rnd.nextFloat() * 0.3F);
            }
        }

        // ---- the prism shatters ----
        if (age > washEnd && !broken) {
            broken = true;
            sound(prismAt(), SoundEvents.GLASS_BREAK, 0.6F, 1.55F);
            sound(prismAt(), SoundEvents.AMETHYST_BLOCK_BREAK, 0.5F, 1.25F);
            float r = prismRadius(age);
            for (int i = 0; i < SHARD_PIECES; i++) {
                Splinter s = new Splinter();
                // Six evenly spaced angles, 60 degrees apart, each jittered by up to 0.4 rad and
                // tilted slightly forward along dir before normalizing.
                Vec3 out = aroundAim(i * (Math.PI * 2 / SHARD_PIECES) + rnd.nextDouble() * 0.4)
                        .add(dir.scale(0.20)).normalize();
                s.from = above(prismAt().add(out.scale(r)));
                s.vel = out.scale(0.06 + rnd.nextDouble() * 0.08).add(0, 0.03 + rnd.nextDouble() * 0.05, 0);
                // The resting direction leans upward (y + 0.6) so the shards tumble at an angle
                // rather than lying flat.
                s.lie = out.add(0, 0.6, 0).normalize();
                s.len = (float) (unit * (0.10 + rnd.nextDouble() * 0.10));
                s.wide = (float) (unit * 0.035);
                // Records the spawn tick. drawSplinters measures each shard's age from it, and the
                // list keeps all six after their life ends.
                s.born = age;
                splinters.add(s);
            }
        }
        if (age > washEnd && age % 4 == 0) {
            sound(prismAt(), SoundEvents.GLASS_PLACE, 0.20F, 1.8F + rnd.nextFloat() * 0.2F); // shards tinkling
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Two perpendicular frame directions around the aim axis.
        final Vec3 lateral = aroundAim(0);
        final Vec3 vertical = aroundAim(Math.PI / 2.0);
        // Draw order: prism, wedges, curtain, wash, splinters. Each part returns early outside its
        // own time window.
        drawPrism(buffer, cam, lateral, vertical, t);
        drawSplit(buffer, cam, lateral, vertical, t);
        drawCurtain(buffer, cam, lateral, vertical, t);
        drawWash(buffer, cam, camLeft, camUp, t);
        drawSplinters(buffer, cam, t);
    }

    private void drawPrism(VertexConsumer buffer, Vec3 cam, Vec3 lateral, Vec3 vertical, float t) {
        float r = prismRadius(t);
        // Skips the draw once the radius is negligible, which covers late times when prismRadius
        // has shrunk to zero.
        if (r <= 0.01F) return;
        float a = 0.85F * fade;
        if (broken) {
            // Shrinks and fades out over ten ticks after breaking.
            float g = clamp01((t - washEnd) / Math.max(1, 10));
            if (g >= 1.0F) return;
            r *= 1.0F - g;
            a = 0.45F * (1.0F - g) * fade;
        }
        Vec3 at = above(prismAt());
        float half = r * 1.55F;
        // An outer prism plus an inner one at 45% radius and 80% length with brighter colors,
        // which reads as a glowing core.
        prism(buffer, cam, at, vertical, lateral, r, half, PRISM_DEEP, PRISM_ICE, a);
        prism(buffer, cam, at, vertical, lateral, r * 0.45F, half * 0.8F, PRISM_ICE, CORE, a * 0.9F);
    }

    /** Triangular prism around the given axis, with triangular end caps. */
    private static void prism(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis, Vec3 side,
            float radius, float half, int faceColor, int edgeColor, float alpha) {
        Vec3 u = side.normalize();
        // Builds the cross-section basis: u along side, and v perpendicular to both axis and u.
        Vec3 v = axis.cross(u).normalize();
        Vec3[] top = new Vec3[PRISM_FACES];
        Vec3[] bot = new Vec3[PRISM_FACES];
        for (int i = 0; i < PRISM_FACES; i++) {
            // Vertices sit 120 degrees apart, offset by PRISM_ROLL so that no face lines up
            // exactly with the side direction.
            double ang = PRISM_ROLL + 2.0 * Math.PI / PRISM_FACES * i;
            Vec3 out = u.scale(Math.cos(ang) * radius).add(v.scale(Math.sin(ang) * radius));
            top[i] = center.add(axis.scale(half)).add(out);
            bot[i] = center.subtract(axis.scale(half)).add(out);
        }
        for (int i = 0; i < PRISM_FACES; i++) {
            // Wraps around, so the last face joins vertex 2 back to vertex 0.
            int j = (i + 1) % PRISM_FACES;
            FxGeometry.quadFace(buffer, cam,
                    bot[i].x, bot[i].y, bot[i].z, bot[j].x, bot[j].y, bot[j].z,
                    top[j].x, top[j].y, top[j].z, top[i].x, top[i].y, top[i].z, faceColor, alpha);
        }
        // End caps: triangles drawn as quads with a repeated last vertex.
        FxGeometry.quadFace(buffer, cam,
                top[0].x, top[0].y, top[0].z, top[1].x, top[1].y, top[1].z,
                top[2].x, top[2].y, top[2].z, top[2].x, top[2].y, top[2].z, edgeColor, alpha * 0.8F);
        // Bottom cap, built the same way from the bot vertices, closes the other end.
        FxGeometry.quadFace(buffer, cam,
                bot[0].x, bot[0].y, bot[0].z, bot[1].x, bot[1].y, bot[1].z,
                bot[2].x, bot[2].y, bot[2].z, bot[2].x, bot[2].y, bot[2].z, edgeColor, alpha * 0.8F);
    }

    private void drawSplit(VertexConsumer buffer, Vec3 cam, Vec3 lateral, Vec3 vertical, float t) {
        // Visible only until 2 ticks after the prism phase, while the curtain fades in over its
        // first 3 ticks.
        if (t > prismEnd + 2 || dying) return;
        float k = clamp01(t / Math.max(1.0F, prismEnd));
        // Drops from 1 to 0 over the 2 ticks after prismEnd, folding the wedges back toward the
        // prism.
        float close = 1.0F - clamp01((t - prismEnd) / 2.0F);
        Vec3 at = above(prismAt());
        float reach = (float) (unit * 0.95 * k);
        float spread = (float) (unit * 0.42 * k * close);
        // Three colored wedges fanning out from the prism, closing as the curtain opens.
        int[] hues = {GREEN, CYAN, VIOLET};
        for (int i = 0; i < SPLIT_WEDGES; i++) {
            // Leans of -0.55, 0 and 0.55 rad. The middle wedge (sin 0) points straight along
            // vertical, and the other two tilt to either side.
            double lean = (i - 1) * 0.55;
            Vec3 tip = at.add(dir.scale(reach))
                    .add(lateral.scale(spread * Math.sin(lean)))
                    .add(vertical.scale(spread * Math.cos(lean) * 0.6));
            Vec3 w = vertical.scale(unit * 0.05);
            Vec3 wide = vertical.scale(unit * 0.16 * k);
            Vec3 a0 = above(at.subtract(w)), a1 = above(at.add(w));
            Vec3 b1 = above(tip.add(wide)), b0 = above(tip.subtract(wide));
            // Both tip vertices have alpha 0, so each wedge fades from the prism's core color to
            // nothing at its colored tip.
            FxGeometry.quadShaded(buffer, cam,
                    a0.x, a0.y, a0.z, CORE, 0.6F * k * close * fade,
                    a1.x, a1.y, a1.z, CORE, 0.6F * k * close * fade,
                    b1.x, b1.y, b1.z, hues[i], 0, b0.x, b0.y, b0.z, hues[i], 0);
        }
    }

    /**
     * The curtain: several twisting, rippling bands from the source to the
     * target surface, plus a thin core cylinder from the prism to the impact.
     */
    private void drawCurtain(VertexConsumer buffer, Vec3 cam, Vec3 lateral, Vec3 vertical, float t) {
        float live = sheet(t);
        if (live <= 0.02F) return;
        float width = (float) (unit * 0.17 * live);
        float reach = (float) surfaceDist;
        float alpha = BAND_ALPHA * live * fade;

        for (int b = 0; b < BANDS; b++) {
            // Gives 0, 0.5, 1, 0.5, 0 for bands 0 to 4, peaking at the center band.
            float edge = 1.0F - Math.abs(b - (BANDS - 1) / 2.0F) / ((BANDS - 1) / 2.0F);
            // Inner bands open first, outer ones as the sheet grows.
            float alive = clamp01((live - 0.15F) * 3.0F + edge);
            if (alive <= 0.02F) continue;
            // The base hue offset runs 0 to 0.67 across the bands, so they start green, cyan and
            // violet, and all drift together over time.
            int color = bandColor(b / (float) (BANDS - 1) * 0.67F + t * COLOR_SPEED * 0.35F);
            Vec3 prevLow = null, prevHigh = null;
            for (int s = 0; s <= SEGS; s++) {
                float f = s / (float) SEGS;
                // Recomputes the same twisted up vector curtainPoint uses, so the band's height
                // matches its twisted frame.
                Vec3 up = turn(vertical, dir, f * TWIST);
                Vec3 at = curtainPoint(b, f, t, width, reach, lateral, vertical);
                // The band is thickest mid-beam (factor 1.0) and thinner at both ends (0.65).
                float halfH = (float) (unit * 0.13 * live * (0.65 + 0.35 * Math.sin(f * Math.PI)));
                Vec3 low = above(at.subtract(up.scale(halfH)));
                Vec3 high = above(at.add(up.scale(halfH)));
                // The first point only seeds prevLow and prevHigh, so 13 points produce 12 quads.
                if (prevLow != null) {
                    // Fades by up to 25% toward the target end of the beam.
                    float a0 = alpha * alive * (1.0F - 0.25F * f);
                    // Vertical gradient: stronger at the low edge, fainter at the high edge.
                    FxGeometry.quadShaded(buffer, cam,
                            prevLow.x, prevLow.y, prevLow.z, color, a0,
                            prevHigh.x, prevHigh.y, prevHigh.z, color, a0 * 0.55F,
                            high.x, high.y, high.z, color, a0 * 0.55F,
                            low.x, low.y, low.z, color, a0);
                }
                prevLow = low;
                prevHigh = high;
            }
        }
        // The center ray from prism to impact.
        FxGeometry.cylinder(buffer, cam, above(prismAt()), above(impactPoint),
                (float) (unit * 0.035 * live), (float) (unit * 0.05 * live), 7,
                CORE, CORE, 0.8F * live * fade, 0.45F * live * fade);
    }

    /**
     * One point of a band at fraction f along the beam. Splay spreads the
     * bands apart toward the far end, the frame twists about the aim axis
     * along the beam, and a traveling ripple keeps the curtain moving.
     */
    private Vec3 curtainPoint(int band, float f, float t, float width, float reach,
            Vec3 lateral, Vec3 vertical) {
        Vec3 along = source.add(dir.scale(reach * f));
        double splay = SPLAY_NEAR + SPLAY_FAR * f;
        // Band index offsets of -2 to 2 from center, times width and splay. Bands start packed at
        // 0.35 width apart and end 1.3 width apart.
        double seat = (band - (BANDS - 1) / 2.0) * width * splay;
        // A wave travelling along the beam with a per-band phase, so neighbouring bands ripple out
        // of step.
        double bow = Math.sin(t * RIPPLE_SPEED + f * RIPPLE_WAVE + band * RIPPLE_STAGGER)
                * width * RIPPLE_AMP;
        double lift = Math.cos(t * RIPPLE_SPEED * 0.7 + f * RIPPLE_WAVE * 0.55 + band)
                * width * 0.35;
        // The frame rolls about dir by f*TWIST, reaching 2.1 rad at the far end.
        Vec3 side = turn(lateral, dir, f * TWIST);
        Vec3 up = turn(vertical, dir, f * TWIST);
        return along.add(side.scale(seat + bow)).add(up.scale(lift));
    }

    private void drawWash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn until the hit has happened in onTick.
        if (!landed) return;
        float k = clamp01((t - washStart) / Math.max(1, moveEnd - washStart));
        // Alpha falls from full fade to 30% of it as k runs 0 to 1.
        float a = (1.0F - k * 0.7F) * fade;
        if (a <= 0.03F) return;
        float radius = (float) Math.max(0.55, targetBox.getXsize() * 0.62);

        // Staggered colored belts sweeping from the top of the target down to its feet.
        int[] hues = {GREEN, CYAN, VIOLET};
        for (int i = 0; i < WASH_BELTS; i++) {
            // Each belt sweeps while k*1.6 - i*0.22 lies strictly between 0 and 1: belt 0 for k in
            // (0, 0.625), belt 1 for (0.1375, 0.7625), belt 2 for (0.275, 0.9).
            float belt = clamp01(k * 1.6F - i * BELT_STAGGER);
            if (belt <= 0 || belt >= 1) continue;
            // Belt 0 is at maxY and belt 1 at minY; the next line keeps it at least 0.1 above the
            // recorded floor.
            double y = targetBox.maxY - targetBox.getYsize() * belt;
            Vec3 at = new Vec3(targetCenter.x, Math.max(groundY + 0.1, y), targetCenter.z);
            FxGeometry.sphereBand(buffer, cam, at, UP, radius * (1.0F + belt * 0.12F),
                    -0.26F, 0.26F, 1, BELT_SIDES, hues[i], CORE,
                    0.55F * a, 0.3F * a);
        }

        // Three rotating streamers trailing from the target along the beam.
        for (int i = 0; i < STREAMERS; i++) {
            // Evenly spaced at 120 degrees and rotating at 0.06 rad per tick.
            double ang = i * (Math.PI * 2 / STREAMERS) + t * 0.06;
            Vec3 out = aroundAim(ang);
            // Rooted near the target's side, a little below its center, then bending out along the
            // beam and upward.
            Vec3 root = above(targetCenter.add(out.scale(radius * 0.9))
                    .subtract(0, targetBox.getYsize() * 0.18, 0));
            Vec3[] pts = {root,
                    above(root.add(dir.scale(unit * 0.5)).add(out.scale(radius * 0.3))),
                    above(root.add(dir.scale(unit * 1.1)).add(0, unit * 0.18, 0)),
                    above(root.add(dir.scale(unit * 1.8)).add(0, unit * 0.34, 0))};
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    (float) (unit * 0.11), 0.01F, VIOLET, CYAN, 0.55F * a, 0);
        }

        // The strike flash: an expanding camera-facing ring and a disc at the impact point.
        if (flash > 0.03F) {
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, above(impactPoint),
                    (float) (unit * (0.5 + (1 - flash) * 2.1)), (float) (unit * 0.1),
                    CORE, 0.7F * flash * fade, 26);
            // Pulled 0.05*unit back along dir from the impact point.
            FxGeometry.disc(buffer, cam, above(impactPoint).subtract(dir.scale(unit * 0.05)), dir,
                    (float) (unit * 0.75 * flash), 18, CORE, CYAN, 0.6F * flash * fade, 0);
        }
    }

    private void drawSplinters(VertexConsumer buffer, Vec3 cam, float t) {
        for (Splinter s : splinters) {
            // Each shard lives 20 ticks; times before birth or past the end are skipped.
            float life = (t - s.born) / (float) SHARD_LIFE;
            if (life < 0 || life >= 1) continue;
            double dt = t - s.born;
            // Ballistic motion: linear velocity plus a drop of 0.009*dt^2, which is 0.9 by dt =
            // 10, clamped above the floor.
            Vec3 at = above(s.from.add(s.vel.scale(dt)).subtract(0, 0.009 * dt * dt, 0));
            FxGeometry.shard(buffer, cam, at, at.add(s.lie.scale(s.len)),
                    s.wide, PRISM_DEEP, CORE, (1.0F - life * life) * 0.8F * fade);
        }
    }

}
