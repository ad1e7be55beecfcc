package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * SANDSTORM: an opening gust fans out from the caster's feet, then a sand field rises between the caster and the
 * target. Streaks, grit and advancing dust fronts blow across it along a wind slanted off the aim, and the field
 * eases toward the live weather reported by {@link TerrainFieldFx#standingWeather}.
 */
final class SandstormFx extends AbstractMoveFx {

    private static final int TAN = 0xFFD8B36A;
    private static final int PALE_SAND = 0xFFF3DCA8;
    private static final int OCHRE = 0xFFC9913C;
    private static final int DULL_BROWN = 0xFF7A5C33;
    private static final int GRIT_DARK = 0xFF5A431F;
    private static final int DUST = 0xFFBFA478;         // ground billow where grit lands
    private static final int LID = 0xFFA8823F;          // cap of the field

    private static final int GUST_START = 1;            // first tick of the opening gust
    private static final int GUST_END = 14;             // last tick of the opening gust
    private static final int FAN_STRANDS = 9;           // ribbons in the opening fan
    private static final int FAN_POINTS = 6;
    private static final double FAN_SPREAD = 0.85;      // half-angle of the fan, radians
    private static final double FAN_SPEED = 1.5;        // blocks per tick the fan reaches out
    private static final int FAN_FADE = 8;

    private static final int RISE_START = 14;           // the field starts to rise
    private static final int RISE_END = 34;
    private static final int STORM_END = 60;
    private static final int STREAKS = 120;             // capped sparse streak sheet
    private static final int STREAK_POINTS = 7;
    private static final int SHEET_LAYERS = 3;          // stacked sheets drawn per streak
    private static final float SHEET_GAP = 0.18F;
    private static final float[] SHEET_WIDTH = {1.0F, 0.62F, 0.36F};

    private static final int MAX_GRIT = 96;
    private static final double GRIT_GRAVITY = 0.018;
    private static final double GRIT_BOUNCE = 0.35;
    private static final int GRIT_LIFE = 70;

    private static final double LID_HEIGHT = 13.0;      // height of the lid above the ground
    private static final int FRONT_EVERY = 14;          // ticks between new fronts
    private static final int FRONT_PANELS = 8;
    private static final double FRONT_SPEED = 0.9;      // blocks per tick a front advances

    private static final double WIND_YAW = 0.95;        // angle of the wind off the aim, radians
    private static final int DUNE_TICKS = 26;
    private static final double FIELD_EASE = 0.18;
    private static final float UNCEDE = 0.08F;

    private static final class Streak {
        double lateral;     // offset across the wind, blocks
        double height;      // blocks above the ground
        double phase;       // random phase along the wind axis
        double speed;       // traversal speed multiplier
        double len;         // streak length along the wind
        double bow;         // gust wave phase
        double tilt;        // slope along the wind axis
    }

    private static final class Grit {
        Vec3 pos, prev, vel, spinU, spinV;
        double spinSpeed, spinPhase;
        float len, width;
        int born;
        int shade;
    }

    private static final class Front {
        int born;           // tick at which this front was raised
    }

    private final List<Streak> streaks = new ArrayList<>();
    private final List<Grit> grit = new ArrayList<>();
    private final List<Front> fronts = new ArrayList<>();

    private final double groundY;
    private Vec3 fieldCenter;       // follows the live weather field once it is reported
    private double fieldR;          // field radius, eased toward the reported one
    private float ceded;            // 0..1 how far the field has been ceded
    private final Vec3 userFeet, foeFeet;
    private final Vec3 wind;        // unit vector the field drifts downwind along
    private final Vec3 cross;       // horizontal unit vector across the wind
    private final double bodySpan;
    private final int riseStart, riseEnd, stormEnd;

    SandstormFx(Vec3 src, Entity target, Vec3 targetPoint, float scale, int durationTicks) {
        super(src, target, targetPoint, scale, durationTicks);
        // All ground-level positions use the target box's bottom, so the caster's feet are
        // flattened onto the target's floor height.
        this.groundY = targetBox.minY;
        this.userFeet = new Vec3(src.x, groundY, src.z);
        this.foeFeet = new Vec3(targetCenter.x, groundY, targetCenter.z);
        this.fieldCenter = userFeet.add(foeFeet).scale(0.5);
        double span = userFeet.distanceTo(foeFeet);
        // This is a provisional radius. For example, a span of 10 gives max(13, 14.5) = 14.5, and
        // the radius is never below 13.
        this.fieldR = Math.max(13.0, span * 0.75 + 7.0);               // until the sky reports the real field
        this.bodySpan = Math.max(1.0, targetBox.getSize());

        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A vertical aim has no horizontal part, so it falls back to +x to keep the wind defined.
        flat = flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
        double c = Math.cos(WIND_YAW), s = Math.sin(WIND_YAW);
        // The flat aim is rotated by WIND_YAW about the vertical axis. The cross vector is the
        // wind turned a quarter turn, so wind and cross form a horizontal orthonormal pair.
        this.wind = new Vec3(flat.x * c - flat.z * s, 0, flat.x * s + flat.z * c).normalize();
        this.cross = new Vec3(-wind.z, 0, wind.x);

        // These three ticks scale with the duration but keep riseStart < riseEnd < stormEnd. For
        // example, duration 40 gives riseStart 10, riseEnd 20 and stormEnd 40. Duration 8 gives 4,
        // 10 and 18, so stormEnd can run past the duration.
        this.riseStart = Math.min(RISE_START, Math.max(4, duration / 4));
        this.riseEnd = Math.min(RISE_END, Math.max(riseStart + 6, duration / 2));
        this.stormEnd = Math.max(riseEnd + 8, Math.min(STORM_END, duration));

        buildStreaks();
    }

    private void buildStreaks() {
        for (int i = 0; i < STREAKS; i++) {
            Streak k = new Streak();
            k.lateral = (rnd.nextDouble() * 2 - 1) * fieldR;
            double h = rnd.nextDouble();
            // Squaring h biases heights toward 0.25. Only h near 1 reaches the 7.25 maximum.
            k.height = 0.25 + h * h * 7.0;                              // squared: most streaks stay low
            k.phase = rnd.nextDouble();
            k.speed = 0.85 + rnd.nextDouble() * 0.85;
            k.len = 2.6 + rnd.nextDouble() * 4.4;
            k.bow = rnd.nextDouble() * Math.PI * 2.0;
            k.tilt = (rnd.nextDouble() - 0.5) * 0.10;
            streaks.add(k);
        }
    }

    // ---- state -------------------------------------------------------------------------------

    /** Fraction of the storm present: 0 until the rise starts, filling to 1 as the field rises. */
    private float fill(float t) {
        if (t <= riseStart) return 0.0F;
        // The division is always safe because the constructor keeps riseEnd at least riseStart +
        // 6.
        return Math.min(1.0F, (t - riseStart) / (riseEnd - riseStart));
    }

    /** The opening fan: punches out quickly, then fades once the gust ends. */
    private float fanStrength(float t) {
        if (t < GUST_START) return 0.0F;
        // Strength ramps up over 3 ticks and is full from tick 4.
        if (t <= GUST_END) return Math.min(1.0F, (t - GUST_START) / 3.0F);
        // After GUST_END the fan fades linearly to nothing over FAN_FADE ticks, reaching zero at
        // tick 22.
        return Math.max(0.0F, 1.0F - (t - GUST_END) / (float) FAN_FADE);
    }

    // ---- sky ---------------------------------------------------------------------------------

    /** Eases the field toward the live weather field; without one, the ceding blend wears off. */
    private void followSky() {
        // Nothing is followed before the rise, so the early gust and fan use the provisional
        // centre and radius.
        if (age < riseStart) return;          // nothing to follow before the rise
        double[] real = new double[5];
        // Slots 0 and 2 hold the reported centre x and z, slot 3 the radius and slot 4 the ceded
        // fraction. The field's own y is kept.
        if (TerrainFieldFx.standingWeather(fieldCenter, "SANDSTORM", real)) {
            Vec3 want = new Vec3(real[0], fieldCenter.y, real[2]);
            // Each tick closes 18% of the remaining gap, so a sudden jump in the reported field is
            // followed smoothly rather than snapped to.
            fieldCenter = fieldCenter.add(want.subtract(fieldCenter).scale(FIELD_EASE));
            fieldR += (real[3] - fieldR) * FIELD_EASE;
            ceded = (float) real[4];
        } else {
            // With no reported field, ceding wears off at 0.08 per tick, so a full cede clears in
            // 13 ticks.
            ceded = Math.max(0.0F, ceded - UNCEDE);
        }
    }

    private float hold() { return 1.0F - ceded; }

    private double lateralOf(Vec3 p) { return p.subtract(fieldCenter).dot(cross); }

    /** Sawtooth wave in [-1,1). */
    private static double saw(double x) {
        // The result is in [-1, 1) for any x, including negative values, because floor is used
        // rather than truncation.
        double k = x - Math.floor(x);
        return k * 2.0 - 1.0;
    }

    private Vec3 aimFlat() {
        Vec3 u = new Vec3(dir.x, 0, dir.z);
        return u.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : u.normalize();
    }

    // ---- the grit flung along the gale -------------------------------------------------------

    private void spawnGrit(Vec3 pos, Vec3 vel, double body) {
        // The list is capped at MAX_GRIT. The grain furthest downwind is evicted because it is
        // closest to leaving anyway. This is a linear scan, which is fine at 96 grains.
        if (grit.size() >= MAX_GRIT) {                       // drop the one carried furthest downwind
            int worst = 0;
            double far = grit.get(0).pos.subtract(fieldCenter).dot(wind);
            for (int i = 1; i < grit.size(); i++) {
                double d = grit.get(i).pos.subtract(fieldCenter).dot(wind);
                if (d > far) { far = d; worst = i; }
            }
            grit.remove(worst);
        }
        Grit g = new Grit();
        g.pos = pos; g.prev = pos; g.vel = vel; g.born = age;
        g.len = (float) body;
        g.width = (float) (body * 0.30);
        Vec3 u = jitter(1.0);
        u = u.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : u.normalize();
        // The reference axis is switched when u is nearly vertical, so the cross product never
        // collapses toward zero before it is normalized.
        Vec3 ref = Math.abs(u.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        g.spinU = u;
        g.spinV = u.cross(ref).normalize();
        g.spinSpeed = 0.25 + rnd.nextDouble() * 0.5;
        g.spinPhase = rnd.nextDouble() * Math.PI * 2.0;
        g.shade = FxGeometry.lerpColor(GRIT_DARK, TAN, rnd.nextFloat());
        grit.add(g);
    }

    /** Blows a grain downwind, either anywhere across the field or past one of the two bodies. */
    private void blowGrit(boolean pastABody) {
        double lateral;
        if (pastABody) {
            Vec3 body = rnd.nextBoolean() ? userFeet : foeFeet;
            // A grain aimed past a body lands within ±0.8 body spans across the wind of that
            // body's feet.
            lateral = lateralOf(body) + (rnd.nextDouble() - 0.5) * bodySpan * 1.6;
        } else {
            lateral = (rnd.nextDouble() * 2 - 1) * fieldR;
        }
        // Grains start 0.2 to 1.1 radii upwind of the centre, so most of them cross the field
        // before leaving it.
        Vec3 at = fieldCenter.add(wind.scale(-fieldR * (0.20 + rnd.nextDouble() * 0.90)))
                .add(cross.scale(lateral)).add(0, 0.15 + rnd.nextDouble() * 1.5, 0);
        Vec3 vel = wind.scale(0.55 + rnd.nextDouble() * 0.45).add(jitter(0.05));
        spawnGrit(at, vel, bodySpan * (0.09 + rnd.nextDouble() * 0.09));
    }

    private void advanceGrit() {
        Iterator<Grit> it = grit.iterator();
        while (it.hasNext()) {
            Grit g = it.next();
            g.prev = g.pos;
            g.vel = new Vec3(g.vel.x, g.vel.y - GRIT_GRAVITY, g.vel.z);
            g.pos = g.pos.add(g.vel);
            // Grit bounces only while falling, so a grain already rising off the floor is not
            // flipped back down. The bounce keeps 35% of the vertical speed and 92% of the
            // horizontal speed.
            if (g.pos.y <= groundY + 0.06 && g.vel.y < 0) {
                g.pos = new Vec3(g.pos.x, groundY + 0.06, g.pos.z);
                g.vel = new Vec3(g.vel.x * 0.92, -g.vel.y * GRIT_BOUNCE, g.vel.z * 0.92);
                if (rnd.nextInt(3) == 0) {
                    puff(g.pos, wind.scale(0.05).add(0, 0.02, 0), 16 + rnd.nextInt(8), 0.18F, 0.03F, DUST, 0.2F);
                }
            }
            // A grain is removed once it is 1.15 radii downwind of the centre, or GRIT_LIFE ticks
            // old, whichever comes first.
            boolean gone = g.pos.subtract(fieldCenter).dot(wind) > fieldR * 1.15;
            if (gone || age - g.born >= GRIT_LIFE) it.remove();
        }
    }

    // ---- staging -----------------------------------------------------------------------------

    @Override
    protected void onTick() {
        followSky();

        // cast: sway, the opening sounds and a light shake nearby
        if (age == 1) {
            swaySelf(2, 9);
            thrustSelf(0);
            sound(userFeet, SoundEvents.SAND_BREAK, 1.0F, 0.5F);
            sound(userFeet, SoundEvents.BREEZE_SHOOT, 0.9F, 0.55F);
            sound(userFeet, SoundEvents.GRAVEL_BREAK, 0.8F, 0.4F);
            traumaNear(0.15F, 30);
        }

        // the gust: grit and dust fanning out from the caster's feet along the aim
        if (age >= GUST_START && age <= GUST_END) {
            braceSelf(0.6F);
            double reach = (age - GUST_START) * FAN_SPEED;
            int launch = 3;
            for (int i = 0; i < launch; i++) {
                double a = (rnd.nextDouble() * 2 - 1) * FAN_SPREAD;
                Vec3 out = rotateY(aimFlat(), a);
                Vec3 at = userFeet.add(out.scale(Math.max(0.5, reach * (0.6 + rnd.nextDouble() * 0.4))))
                        .add(0, 0.12 + rnd.nextDouble() * 0.5, 0);
                spawnGrit(at, out.scale(0.35 + rnd.nextDouble() * 0.30).add(0, 0.08, 0).add(jitter(0.04)),
                        bodySpan * (0.09 + rnd.nextDouble() * 0.08));
                puff(at, out.scale(0.12).add(0, 0.02, 0), 22 + rnd.nextInt(10), 0.34F, 0.05F, DUST, 0.3F);
            }
            if (age % 3 == 0) sound(userFeet.add(dir.scale(reach)), SoundEvents.SAND_FALL, 0.6F, 0.6F + rnd.nextFloat() * 0.3F);
        }

        // the field starts to rise
        if (age == riseStart) {
            sound(fieldCenter, SoundEvents.BREEZE_WHIRL, 1.0F, 0.5F);
            sound(fieldCenter, SoundEvents.SAND_BREAK, 0.9F, 0.4F);
            sound(fieldCenter, SoundEvents.ELYTRA_FLYING, 0.6F, 0.6F);
        }

        float f = fill(age);
        if (f > 0.02F) {
            // blow grit downwind, about a third of it past one of the bodies
            int grains = 1 + (int) (f * 2);
            // One to three grains per tick, with three only at full fill.
            for (int i = 0; i < grains; i++) blowGrit(rnd.nextInt(3) == 0);

            // a fresh advancing sheet off the horizon every so often
            if ((age - riseStart) % FRONT_EVERY == 0) {
                Front fr = new Front();
                fr.born = age;
                fronts.add(fr);
                sound(fieldCenter.add(wind.scale(-fieldR)), SoundEvents.BREEZE_SHOOT, 0.7F * f, 0.4F);
            }

            // dust billows blown across the field
            if (age % 2 == 0) {
                double lateral = (rnd.nextDouble() * 2 - 1) * fieldR;
                Vec3 at = fieldCenter.add(wind.scale(-fieldR * (0.4 + rnd.nextDouble() * 0.7)))
                        .add(cross.scale(lateral)).add(0, 0.2 + rnd.nextDouble() * 1.4, 0);
                puff(at, wind.scale(0.28 + rnd.nextDouble() * 0.20).add(0, 0.01, 0), 30 + rnd.nextInt(16),
                        0.5F * (0.6F + f), 0.05F, DUST, 0.26F * f);
            }

            // drifting motes higher up in the field
            if (age % 4 == 0) {
                Vec3 at = fieldCenter.add(cross.scale((rnd.nextDouble() * 2 - 1) * fieldR * 0.8))
                        .add(0, 0.5 + rnd.nextDouble() * 3.0, 0);
                mote(at, wind.scale(0.30).add(jitter(0.04)), 14 + rnd.nextInt(8),
                        0.05F * scale, PALE_SAND, OCHRE, 0.004F, 0.96F);
            }

            // steady wind and sand sounds
            if (age % 6 == 0) {
                sound(fieldCenter, age % 12 == 0 ? SoundEvents.BREEZE_IDLE_AIR : SoundEvents.BREEZE_IDLE_GROUND,
                        0.45F * f, 0.5F + rnd.nextFloat() * 0.3F);
            }
            if (age % 9 == 0) sound(fieldCenter, SoundEvents.SAND_FALL, 0.5F * f, 0.45F + rnd.nextFloat() * 0.35F);

            // occasional gravel rattle with a faint shake
            if (age % 13 == 0) {
                sound(fieldCenter, SoundEvents.GRAVEL_BREAK, 0.35F * f, 0.4F);
                traumaNear(0.03F * f, 26);
            }
        }

        // This sounds once, one tick before the storm ends.
        if (age == stormEnd - 1) sound(fieldCenter, SoundEvents.BREEZE_IDLE_AIR, 0.5F, 0.45F);

        // the older fronts blow clear off the far side
        fronts.removeIf(fr -> (age - fr.born) * FRONT_SPEED > fieldR * 2.2);

        advanceGrit();
    }

    // ---- rendering ---------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer sky, Vec3 cam, Vector3f left, Vector3f upV, float t) {
        renderFan(sky, cam, left, upV, t, true);
        renderStreaks(sky, cam, left, upV, t, true);
    }

    @Override
    protected void renderDark(VertexConsumer glass, Vec3 cam, Vector3f left, Vector3f upV, float t) {
        renderFan(glass, cam, left, upV, t, false);
        renderStreaks(glass, cam, left, upV, t, false);
        renderGrit(glass, cam, t);
        renderLid(glass, cam, t);
        renderFronts(glass, cam, t);
        renderDunes(glass, cam, t);
    }

    /** The opening fan of ribbons spreading from the caster's feet. */
    private void renderFan(VertexConsumer vc, Vec3 cam, Vector3f left, Vector3f up, float t, boolean core) {
        float s = fanStrength(t);
        if (s <= 0.02F) return;
        // Reach stops growing after GUST_END, so the fan holds its size while it fades, and it is
        // never below 0.6.
        double reach = Math.max(0.6, (Math.min(t, GUST_END) - GUST_START) * FAN_SPEED);
        Vec3 aim = aimFlat();
        Vec3[] pts = new Vec3[FAN_POINTS];
        for (int i = 0; i < FAN_STRANDS; i++) {
            // Strands are spread evenly from -FAN_SPREAD to +FAN_SPREAD, with the two outer
            // strands exactly on the edges.
            double a = -FAN_SPREAD + (2.0 * FAN_SPREAD) * i / (FAN_STRANDS - 1);
            Vec3 out = rotateY(aim, a);
            Vec3 side = new Vec3(-out.z, 0, out.x);
            // The centre strand reaches the full length. At the edge (a = 0.85), cos(1.7) ≈ -0.13,
            // which gives about 0.72 of the reach.
            double len = reach * (0.75 + 0.25 * Math.cos(2.0 * a));
            for (int k = 0; k < FAN_POINTS; k++) {
                double u = k / (double) (FAN_POINTS - 1);
                double wave = Math.sin(u * 5.0 + t * 0.4 + i) * 0.30 * u;
                pts[k] = userFeet.add(out.scale(0.4 + len * u)).add(side.scale(wave))
                        .add(0, 0.18 + 0.35 * Math.sin(u * 3.0 + t * 0.3) * u, 0);
            }
            FxGeometry.ribbon(vc, cam, left, up, pts,
                    core ? 0.16F : 0.42F, core ? 0.05F : 0.16F,
                    core ? PALE_SAND : DULL_BROWN, core ? TAN : GRIT_DARK,
                    (core ? 0.60F : 0.80F) * s * fade,
                    (core ? 0.12F : 0.30F) * s * fade);
        }
    }

    /** The sparse sand sheet: a capped budget of streaks running downwind across the field. */
    private void renderStreaks(VertexConsumer vc, Vec3 cam, Vector3f left, Vector3f up, float t, boolean core) {
        float f = fill(t);
        if (f <= 0.02F) return;
        float h = hold();
        if (h <= 0.01F) return;
        // live grows with the fill, and since fill never exceeds 1 it never indexes past the
        // STREAKS built.
        int live = Math.max(1, (int) (STREAKS * f));
        double travel = fieldR * 2.4;
        Vec3[] pts = new Vec3[STREAK_POINTS];
        for (int i = 0; i < live; i++) {
            // The lit pass draws only every third streak, so it stays sparse over the full dark
            // sheet.
            if (core && i % 3 != 0) continue;                     // the lit pass draws every third streak
            Streak s = streaks.get(i);
            // Java's % on doubles keeps the sign of the dividend, and every term here is
            // non-negative, so along wraps into [-travel/2, travel/2). For example, fieldR 13
            // gives travel 31.2; with phase 0.5, speed 1 and t 20, 15.6 + 20 = 35.6, % 31.2 = 4.4,
            // minus 15.6 = -11.2.
            double along = (s.phase * travel + t * s.speed) % travel - travel * 0.5;
            Vec3 head = fieldCenter.add(wind.scale(along)).add(cross.scale(s.lateral))
                    .add(0, s.height + Math.sin(t * 0.18 + s.bow) * 0.30, 0);
            // Opacity is 1 at the field centre and falls to 0 at either end of the travel, so the
            // wrap from downwind back to upwind happens while the streak is invisible.
            float edge = 1.0F - Math.abs((float) along) / (float) (travel * 0.5);
            float a = Math.max(0.0F, edge) * f;
            if (a <= 0.01F) continue;
            int layers = core ? 1 : SHEET_LAYERS;
            for (int layer = 0; layer < layers; layer++) {
                // The three dark layers sit one gap below, level with, and one gap above the
                // streak.
                double drop = core ? 0.0 : (layer - 1) * SHEET_GAP;
                for (int k = 0; k < STREAK_POINTS; k++) {
                    double u = k / (double) (STREAK_POINTS - 1);
                    double shear = saw(t * 0.04 + s.bow + u * 1.7 + layer * 0.31) * 0.22;
                    pts[k] = head.add(wind.scale(u * s.len)).add(cross.scale(shear))
                            .add(0, Math.max(groundY + 0.12 - head.y, s.tilt * u * s.len + drop), 0);
                }
                float w = core ? 1.0F : SHEET_WIDTH[layer];
                FxGeometry.ribbon(vc, cam, left, up, pts,
                        core ? 0.18F : 0.55F * w, core ? 0.06F : 0.22F * w,
                        core ? PALE_SAND : DULL_BROWN, core ? OCHRE : GRIT_DARK,
                        (core ? 0.42F : 0.55F) * a * fade * h, 0.0F);
            }
        }
    }

    /** Grit in the air, tumbling around a spinning axis, fading as it ages. */
    private void renderGrit(VertexConsumer glass, Vec3 cam, float t) {
        // This is the partial tick between the last two grit positions, clamped so a t outside the
        // current tick cannot extrapolate.
        float partial = Math.max(0.0F, Math.min(1.0F, t - age));
        float h = hold();
        if (h <= 0.01F) return;
        for (Grit g : grit) {
            Vec3 at = g.prev.lerp(g.pos, partial);
            Vec3 along = g.spinU.scale(Math.cos(g.spinPhase + t * g.spinSpeed))
                    .add(g.spinV.scale(Math.sin(g.spinPhase + t * g.spinSpeed)));
            // Life is measured against the render time rather than the tick, so the fade is
            // continuous. Grains past GRIT_LIFE are skipped even before advanceGrit removes them.
            float life = 1.0F - (t - g.born) / (float) GRIT_LIFE;
            if (life <= 0) continue;
            FxGeometry.shard(glass, cam, at, at.add(along.scale(g.len)), g.width,
                    g.shade, TAN, 0.9F * life * fade * h);
        }
    }

    /** A domed lid over the field and a wall of dust around it. */
    private void renderLid(VertexConsumer glass, Vec3 cam, float t) {
        float f = fill(t) * hold();
        if (f <= 0.02F) return;
        float r = (float) (fieldR * 1.6);
        // The centre is lowered by r·sin(0.5), so the band's 0.5 rad edge sits at LID_HEIGHT
        // whatever the radius.
        FxGeometry.sphereBand(glass, cam, new Vec3(fieldCenter.x, groundY + LID_HEIGHT - r * Math.sin(0.5), fieldCenter.z),
                new Vec3(0, 1, 0), r, 0.5F, (float) (Math.PI / 2.0), 5, 28,
                LID, DULL_BROWN, 0.30F * f * fade, 0.42F * f * fade);
        FxGeometry.cylinder(glass, cam, new Vec3(fieldCenter.x, groundY, fieldCenter.z),
                new Vec3(fieldCenter.x, groundY + LID_HEIGHT, fieldCenter.z),
                (float) (fieldR * 1.15), (float) (fieldR * 1.35), 24,
                OCHRE, LID, 0.18F * f * fade, 0.26F * f * fade);
    }

    /** The gale fronts: dust walls advancing downwind across the field, a little wider than it. */
    private void renderFronts(VertexConsumer glass, Vec3 cam, float t) {
        float f = fill(t) * hold();
        if (f <= 0.02F) return;
        float h = (float) (bodySpan * 2.2);
        double half = fieldR * 1.10;
        for (Front fr : fronts) {
            float local = t - fr.born;
            if (local < 0) continue;
            // Each front starts at the upwind rim and moves at FRONT_SPEED. k peaks as it crosses
            // the centre and fades to nothing at either rim.
            double along = -fieldR + local * FRONT_SPEED;
            if (along > fieldR) continue;
            float k = 1.0F - Math.abs((float) along) / (float) fieldR;
            if (k <= 0.02F) continue;
            Vec3 mid = fieldCenter.add(wind.scale(along)).add(0, 0.02, 0);
            for (int i = 0; i < FRONT_PANELS; i++) {
                double l0 = -half + (2.0 * half) * i / FRONT_PANELS;
                double l1 = -half + (2.0 * half) * (i + 1) / FRONT_PANELS;
                FxGeometry.wall(glass, cam, mid.add(cross.scale(l0)), mid.add(cross.scale(l1)), h,
                        DULL_BROWN, TAN, 0.45F * k * f * fade, 0.08F * k * f * fade);
            }
        }
    }

    /** Sand piling up on the windward side of each body as the storm goes on. */
    private void renderDunes(VertexConsumer glass, Vec3 cam, float t) {
        // Dunes grow over DUNE_TICKS from the rise and ignore hold, so piles stay visible while
        // the field is ceded.
        float g = Math.max(0.0F, Math.min(1.0F, (t - riseStart) / (float) DUNE_TICKS));
        if (g <= 0.02F) return;
        Vec3[] feet = {userFeet, foeFeet};
        for (Vec3 at : feet) {
            // The pile is offset upwind of each body by 0.45 of its span.
            Vec3 pile = at.subtract(wind.scale(bodySpan * 0.45)).add(0, 0.04, 0);
            float r = (float) (bodySpan * (0.55 + 0.75 * g));
            FxGeometry.disc(glass, cam, pile, new Vec3(0, 1, 0), r * 1.25F, 20,
                    DULL_BROWN, GRIT_DARK, 0.42F * g * fade, 0.0F);
            FxGeometry.sphereBand(glass, cam, pile.subtract(0, r * 0.22, 0), new Vec3(0, 1, 0), r,
                    0.22F, 0.62F, 2, 18, DULL_BROWN, TAN,
                    0.75F * g * fade, 0.55F * g * fade);
        }
    }

    private static Vec3 rotateY(Vec3 v, double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
    }
}
