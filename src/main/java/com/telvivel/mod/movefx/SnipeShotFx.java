/*
 * Plays a timed snipe effect between a source and a target: a sighting phase in which marks lock
 * along a straight aim line, a round that flies down that line through three vane funnels, and a
 * splash at the impact point. onTick advances the phases by age and spawns sounds, motes and
 * puffs, while renderCore draws from the float time t. Both sides read state set in the
 * constructor and strike(): the stretched beat ticks, the line endpoints, the mark count and the
 * funnel list. They also share the muzzle and splash strengths, which tick code raises and decays
 * and rendering reads.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Snipe shot: sight marks lock along the aim line, then a round flies down it, punching through
 * vane funnels that swing in across the line, and splashes on the target.
 */
final class SnipeShotFx extends AbstractMoveFx {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int SIGHT = 0xFFF4FAFF;
    private static final int BLUE = 0xFF2E6FD8;
    private static final int DEEP = 0xFF123C86;
    private static final int FOAM = 0xFFBBE2FF;
    private static final int VANE = 0xFF3E6F82;
    private static final int VANE_RIM = 0xFF7FB6CC;
    private static final int SPRAY = 0xFF4A6272;

    /**
     * Phase boundaries on a 48-tick nominal timeline, converted to real ticks through beat();
     * sighting ends and the shot fires at the same nominal tick 16.
     */
    private static final int NOMINAL = 48;
    private static final int SIGHT_END_N = 16;
    private static final int SHOT_N = 16;
    private static final int ARRIVE_N = 30;
    private static final int PASS_END_N = 34;
    private static final int FADE_END_N = 48;

    /**
     * Positions of the three funnels as fractions of the aim line, and also of the flight, since
     * travel is linear.
     */
    private static final double[] VANE_AT = {0.30, 0.55, 0.78};
    /**
     * Ticks a funnel takes to swing fully onto the line; VANE_FALL below is the ticks it takes to
     * drop after being punched.
     */
    private static final int VANE_SWING = 5;
    private static final int VANE_PANELS = 8;
    private static final double VANE_SPAN = 1.15;
    private static final int VANE_FALL = 10;

    /**
     * One sight mark per two blocks of line length, clamped to 3..9; a 11-block line gives 5
     * marks, a 30-block line gives 9.
     */
    private static final int TICK_SPACING_BLOCKS = 2;
    private static final int MIN_TICKS = 3;
    private static final int MAX_TICKS = 9;
    private static final int SPINDLE_SIDES = 8;
    private static final int CORD_SIDES = 4;

    private static final int SPLASH_BLADES = 8;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A vane funnel that swings in across the line and drops once the round punches it. */
    private static final class Funnel {
        /**
         * frac is the funnel's fraction along the line, born the tick it starts swinging in, and
         * side is +1 or -1, the lateral side it swings from and falls toward.
         */
        double frac;
        int born;
        int side;
        /**
         * -1 until the round reaches frac; passAct then stores the age of that hit, which starts
         * the fall and opens the hole in the vanes.
         */
        int punched = -1;
        double tilt;
        /**
         * NaN until punched, so funnelCenter falls back to a floor derived from the target box;
         * passAct replaces it with restFloorFor.
         */
        double restY = Double.NaN;
    }

    private final List<Funnel> funnels = new ArrayList<>();

    /**
     * Real-tick phase boundaries; each is pushed past the previous one so the phases keep their
     * order and minimum gaps when the duration is short.
     */
    private final int sightEnd;
    private final int shotAt;
    private final int arriveAt;
    private final int passEnd;
    private final int fadeEnd;

    /**
     * Endpoints of the aim line, set by strike() and re-aimed on a miss only while the round has
     * not fired, so a round in flight keeps its path.
     */
    private Vec3 lineFrom;
    private Vec3 lineTo;
    private int marks;

    /**
     * Effect strengths set to 1 on firing and on arrival and decayed each tick in onTick.
     */
    private float muzzle;
    private float splash;
    private boolean fired;
    private boolean arrived;

    SnipeShotFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // With duration 48 this yields 16, 16, 30, 34, 48; with duration 24 it yields 8, 8, 15,
        // 17, 24, and the floors leave both of these cases unchanged.
        sightEnd = Math.max(6, beat(SIGHT_END_N));
        shotAt = Math.max(sightEnd, beat(SHOT_N));
        arriveAt = Math.max(shotAt + 6, beat(ARRIVE_N));
        passEnd = Math.max(arriveAt + 2, beat(PASS_END_N));
        fadeEnd = Math.max(passEnd + 6, beat(FADE_END_N));
        strike();
        // Sides alternate +1, -1, +1. Each funnel's born tick is set so its swing ends when the
        // round reaches it: for duration 48, round(16 + 14 * 0.30) - 5 = 15, giving born ticks 15,
        // 19 and 22. The floor keeps any funnel from closing before shotAt + 1.
        for (int i = 0; i < VANE_AT.length; i++) {
            Funnel f = new Funnel();
            f.frac = VANE_AT[i];
            f.side = i % 2 == 0 ? 1 : -1;
            f.born = Math.max(shotAt - VANE_SWING + 1,
                    (int) Math.round(shotAt + (arriveAt - shotAt) * f.frac) - VANE_SWING);
            funnels.add(f);
        }
    }

    /** A nominal 48-tick beat stretched to this move's actual duration. */
    private int beat(int nominal) {
        // Scales a nominal tick by duration / 48 with rounding and never returns less than 1;
        // nominal 30 at duration 24 gives 15.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0.0F ? 0.0F : k > 1.0F ? 1.0F : k;
    }

    /**
     * Smoothstep easing on 0..1, with zero slope at both ends; callers clamp k first.
     */
    private static float smooth(float k) {
        return k * k * (3.0F - 2.0F * k);
    }

    private void strike() {
        lineFrom = source;
        lineTo = impactPoint;
        double span = lineTo.subtract(lineFrom).length();
        // Integer division of the length by the spacing truncates before clamping, so a 7.9-block
        // line gives 3 marks.
        marks = Math.max(MIN_TICKS, Math.min(MAX_TICKS, (int) (span / TICK_SPACING_BLOCKS)));
    }

    @Override
    protected void onMissed() {
        if (!fired) strike();
    }

    private Vec3 axis() {
        Vec3 d = lineTo.subtract(lineFrom);
        // A line shorter than 0.001 blocks has no usable direction, so the move's dir is used
        // instead of normalizing a near-zero vector.
        return d.lengthSqr() < 1.0E-6 ? dir : d.normalize();
    }

    private Vec3 lateral() {
        Vec3 a = axis();
        Vec3 side = a.cross(UP);
        // A vertical aim line makes the cross product with UP vanish, so world +X is used as the
        // sideways axis.
        return side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
    }

    /** 0..1 along the line: held at the muzzle while sighting, then 0..1 over the flight. */
    private float travel(float t) {
        // The round holds at the muzzle before the shot, then moves linearly; the Math.max(1, …)
        // guards a zero-length flight against division by zero.
        if (t < shotAt) return 0.0F;
        return clamp01((t - shotAt) / Math.max(1, arriveAt - shotAt));
    }

    private Vec3 roundAt(float t) {
        return lineFrom.lerp(lineTo, travel(t));
    }

    /** Fraction of the line erased after the pass, eased so the gap opens smoothly. */
    private float erased(float t) {
        if (t < passEnd) return 0.0F;
        // Stays 0 until passEnd, then eases to 1 over at least 3 ticks, which is 14 ticks at
        // duration 48.
        return smooth(clamp01((t - passEnd) / Math.max(3, fadeEnd - passEnd)));
    }

    private float closed(Funnel f, float t) {
        // Before born the clamp yields 0, so an unborn funnel sits fully open and is skipped by
        // drawFunnels.
        return smooth(clamp01((t - f.born) / (float) VANE_SWING));
    }

    private float fallen(Funnel f, float t) {
        return f.punched < 0 ? 0.0F : clamp01((t - f.punched) / (float) VANE_FALL);
    }

    /**
     * The funnel starts 2.6 vane radii to its side and slides onto the line as closed() goes from
     * 0 to 1. After a punch it sinks by 1.1 r times drop squared, which gives an accelerating
     * fall, and drifts 1.4 r sideways.
     */
    private Vec3 funnelCenter(Funnel f, float t) {
        Vec3 on = lineFrom.lerp(lineTo, f.frac);
        float k = closed(f, t);
        Vec3 out = lateral().scale(f.side * vaneRadius() * 2.6 * (1.0F - k));
        float drop = fallen(f, t);
        Vec3 p = on.add(out)
                .subtract(0, vaneRadius() * 1.1 * drop * drop, 0)
                .add(lateral().scale(f.side * vaneRadius() * 1.4 * drop));
        // Clamp the descent at the funnel's resting plane.
        double restY = Double.isNaN(f.restY) ? targetBox.minY + vaneRadius() * 0.8 : f.restY;
        if (p.y < restY) p = new Vec3(p.x, restY, p.z);
        return p;
    }

    /** Where this funnel comes to rest: beside the line, on the ground below. */
    private double restFloorFor(Funnel f) {
        // Uses the same 1.4 r sideways offset as the fall drift in funnelCenter, so the ground is
        // sampled where the funnel ends up when drop reaches 1.
        Vec3 rest = lineFrom.lerp(lineTo, f.frac).add(lateral().scale(f.side * vaneRadius() * 1.4));
        return groundAt(rest.x, rest.z).y + vaneRadius() * 0.8;
    }

    /** Actual posed silhouette when the victim can be perceived, else the standing-box fallback. */
    private AABB victim() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /** Largest body dimension of the victim we are striking: scales the vanes and ticks to size. */
    private double bodySpan() {
        // The largest of height, width and depth; a 0.6 by 1.8 by 0.6 box gives 1.8.
        AABB b = victim();
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private float vaneRadius() {
        // 42% of the body span times the move scale; a 1.8 span at scale 1 gives a radius of about
        // 0.76 blocks.
        return (float) (bodySpan() * 0.42) * scale;
    }

    @Override
    protected void onTick() {
        // The opening channel and sounds run once, on the first tick.
        if (age == 1) {
            channelSelf(sightEnd + 2.0F);
            sound(lineFrom, SoundEvents.BEACON_POWER_SELECT, 0.55F, 1.4F);
            sound(lineFrom, SoundEvents.CONDUIT_ACTIVATE, 0.5F, 1.4F);
        }
        if (age <= sightEnd) sightAct();
        // The shot fires on exactly the shotAt tick, and passAct runs on that same tick and every
        // later one. Because shotAt can equal sightEnd, sighting and firing may share a tick.
        if (age == shotAt && !fired) shoot();
        if (fired) passAct();
        if (age > passEnd && age % 5 == 0) {
            sound(lineTo, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.3F, 1.3F + rnd.nextFloat() * 0.3F);
        }
        // Muzzle falls below the 0.03 draw threshold after 16 ticks and splash after 24, since
        // 0.8^16 ≈ 0.028 and 0.86^24 ≈ 0.027.
        muzzle *= 0.8F;
        splash *= 0.86F;
    }

    private void sightAct() {
        gatherSelf(0.3F + 0.45F * (age / (float) sightEnd));
        // Count of marks locked so far, growing from 1 to marks over sighting; with 5 marks at age
        // 8 of 16 it is 1 + (int) 2.5 = 3.
        int locked = Math.min(marks, 1 + (int) (marks * (age / (float) sightEnd)));
        if (age % 2 == 0 && locked > 0) {
            // The chime sounds at the newest locked mark's spot and rises in pitch by 0.09 per
            // locked mark.
            sound(lineFrom.lerp(lineTo, (float) locked / (marks + 1)),
                    SoundEvents.NOTE_BLOCK_BIT.value(), 0.3F, 1.1F + locked * 0.09F);
        }
        Vec3 side = lateral();
        double along = rnd.nextDouble();
        // Each tick one mote spawns at a random point along the line, scattered up to 1.2 blocks
        // sideways and 0.6 vertically, and drifts sideways.
        Vec3 on = lineFrom.lerp(lineTo, along).add(side.scale((rnd.nextDouble() - 0.5) * 2.4))
                .add(0, (rnd.nextDouble() - 0.5) * 1.2, 0);
        mote(on, side.scale(0.10 + rnd.nextDouble() * 0.06).add(0, -0.01, 0), 16 + rnd.nextInt(8),
                0.035F * scale, BLUE, DEEP, 0.002F, 0.97F);
        if (age % 5 == 0) {
            puff(lineFrom.lerp(lineTo, rnd.nextDouble()).add(jitter(0.9)), side.scale(0.05),
                    20 + rnd.nextInt(10), 0.26F, 0.03F, SPRAY, 0.14F);
        }
    }

    private void shoot() {
        fired = true;
        muzzle = 1.0F;
        thrustSelf(0);
        sound(lineFrom, SoundEvents.TRIDENT_THROW.value(), 1.0F, 1.35F);
        sound(lineFrom, SoundEvents.ARROW_SHOOT, 0.9F, 0.6F);
        sound(lineFrom, SoundEvents.WIND_CHARGE_THROW, 0.8F, 1.55F);
        traumaNear(0.18F, 24.0);
        Vec3 back = axis().scale(-1);
        // Sixteen motes burst backward from the muzzle, fanned around the aim direction.
        for (int i = 0; i < 16; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.3)).normalize();
            mote(lineFrom, back.scale(0.10 + rnd.nextDouble() * 0.14).add(out.scale(0.12)),
                    10 + rnd.nextInt(8), 0.05F * scale, FOAM, BLUE, 0.012F, 0.94F);
        }
    }

    private void passAct() {
        float p = travel(age);
        Vec3 at = roundAt(age);
        for (Funnel f : funnels) {
            // Each funnel is punched once, on the first tick the flight fraction reaches its frac.
            // The punch stores the tick, a random tilt within ±0.45 and the rest floor, and sets
            // restY before funnelCenter reads it.
            if (f.punched < 0 && p >= f.frac) {
                f.punched = age;
                f.tilt = (rnd.nextDouble() - 0.5) * 0.9;
                f.restY = restFloorFor(f);
                Vec3 on = funnelCenter(f, age);
                sound(on, SoundEvents.BREEZE_DEFLECT, 0.7F, 0.85F + rnd.nextFloat() * 0.2F);
                sound(on, SoundEvents.GLASS_HIT, 0.55F, 0.7F);
                sound(on, SoundEvents.COPPER_HIT, 0.45F, 1.3F);
                Vec3 side = lateral();
                for (int i = 0; i < 10; i++) {
                    mote(at.add(jitter(0.2)),
                            side.scale((rnd.nextDouble() - 0.5) * 0.3).add(0, (rnd.nextDouble() - 0.3) * 0.16, 0),
                            14 + rnd.nextInt(10), 0.045F * scale, VANE_RIM, VANE, 0.014F, 0.95F);
                }
            }
        }
        // A trail of two motes per tick follows the round until it arrives.
        if (p < 1.0F) {
            for (int i = 0; i < 2; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(at.add(out.scale(0.08 * scale)), out.scale(0.10).subtract(axis().scale(0.04)),
                        8 + rnd.nextInt(5), 0.04F * scale, FOAM, BLUE, 0.02F, 0.95F);
            }
        }
        // The arrived flag makes the impact sounds, hit and burst run only once, even though
        // passAct keeps running every tick after p reaches 1.
        if (!arrived && p >= 1.0F) {
            arrived = true;
            splash = 1.0F;
            sound(lineTo, SoundEvents.SPLASH_POTION_BREAK, 0.95F, 1.15F);
            sound(lineTo, SoundEvents.ARROW_HIT, 0.9F, 0.75F);
            sound(lineTo, SoundEvents.PLAYER_ATTACK_CRIT, 0.95F, 1.2F);
            sound(lineTo, SoundEvents.GENERIC_EXPLODE.value(), 0.5F, 1.8F);
            traumaNear(0.45F, 26.0);
            strikeTarget(1.2F, React.SNAP);
            Vec3 back = axis().scale(-1);
            for (int i = 0; i < 22; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.25)).normalize();
                mote(lineTo, back.scale(0.16 + rnd.nextDouble() * 0.22).add(out.scale(0.20)).add(0, 0.06, 0),
                        12 + rnd.nextInt(10), 0.055F * scale, rnd.nextInt(3) == 0 ? WHITE : FOAM,
                        BLUE, 0.03F, 0.94F);
            }
            for (int i = 0; i < 5; i++) {
                puff(lineTo.add(jitter(0.25)), back.scale(0.04).add(0, 0.05, 0),
                        20 + rnd.nextInt(10), 0.24F, 0.03F, SPRAY, 0.22F);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Draw order is aim line, funnels, round, then splash.
        drawLine(buffer, cam, t);
        drawFunnels(buffer, cam, t);
        drawRound(buffer, cam, camLeft, camUp, t);
        drawSplash(buffer, cam, camLeft, camUp, t);
    }

    private void drawLine(VertexConsumer buffer, Vec3 cam, float t) {
        float gone = erased(t);
        // Once 99% of the line is erased there is nothing left to draw, including the marks.
        if (gone >= 0.99F) return;
        // The start point moves from the muzzle toward the target as erasing proceeds, so the line
        // shrinks toward the impact end.
        Vec3 a = lineFrom.lerp(lineTo, gone);
        float alpha = 0.75F * fade;
        // Pale sight core inside a faint blue sheath, erased from the muzzle end once the pass is over.
        FxGeometry.cylinder(buffer, cam, a, lineTo, 0.05F * scale, 0.05F * scale, 4, SIGHT, WHITE, alpha, alpha);
        FxGeometry.cylinder(buffer, cam, a, lineTo, 0.16F * scale, 0.16F * scale, 4, BLUE, DEEP, 0.20F * fade, 0.20F * fade);

        Vec3 side = lateral();
        Vec3 up = side.cross(axis()).normalize();
        float tickLen = (float) (bodySpan() * 0.17) * scale;

        // Sight marks appear one by one and slide out to full length as the line locks;
        // each disappears once the erased part of the line reaches it.
        int locked = t <= sightEnd ? Math.min(marks, 1 + (int) (marks * (t / (float) sightEnd))) : marks;
        for (int i = 1; i <= locked; i++) {
            // Marks sit evenly at i / (marks + 1), keeping both line ends free; with 5 marks, mark
            // 3 sits at 0.5.
            float k = i / (float) (marks + 1);
            if (k < gone) continue;
            // Mark i starts sliding at tick sightEnd * (i - 1) / marks and reaches full slide
            // about 1.7 ticks later. Meanwhile it moves from 55% of its final distance to 100% and
            // grows from half to full length.
            float slide = t <= sightEnd ? clamp01((t - sightEnd * (i - 1) / (float) marks) * 0.6F) : 1.0F;
            Vec3 on = lineFrom.lerp(lineTo, k * (0.55F + 0.45F * slide));
            float len = tickLen * (0.5F + 0.5F * slide);
            Vec3 e0 = on.subtract(side.scale(len));
            Vec3 e1 = on.add(side.scale(len));
            FxGeometry.cylinder(buffer, cam, e0, e1, 0.035F * scale, 0.035F * scale, 4, WHITE, SIGHT, 0.7F * fade, 0.7F * fade);
            FxGeometry.shard(buffer, cam, e0, e0.subtract(side.scale(len * 0.3)), 0.05F * scale, WHITE, SIGHT, 0.65F * fade);
            FxGeometry.shard(buffer, cam, e1, e1.add(side.scale(len * 0.3)), 0.05F * scale, WHITE, SIGHT, 0.65F * fade);
            FxGeometry.cylinder(buffer, cam, on.subtract(up.scale(len * 0.6)), on.add(up.scale(len * 0.6)),
                    0.028F * scale, 0.028F * scale, 4, SIGHT, BLUE, 0.5F * fade, 0.5F * fade);
        }
    }

    private void drawFunnels(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 ax = axis();
        Vec3 side = lateral();
        // Index of the arc point at angle 0; the two panels ending at points gap and gap + 1 are
        // the ones either side of the round's path.
        int gap = VANE_PANELS / 2;
        for (Funnel f : funnels) {
            float k = closed(f, t);
            // Skips funnels that are barely swung in and funnels that have finished their fall.
            if (k <= 0.02F) continue;
            float drop = fallen(f, t);
            if (drop >= 1.0F) continue;
            float alive = (1.0F - drop) * fade;
            Vec3 c = funnelCenter(f, t);
            float r = vaneRadius();
            float h = r * 1.5F;
            // Tilt grows with the fall, lifting one end of the arc and lowering the other through
            // the sin(a) term.
            double tilt = f.tilt * drop;
            Vec3 prev = null;
            for (int i = 0; i <= VANE_PANELS; i++) {
                // The arc spans -1.15..1.15 radians in the plane of the axis and the sideways
                // direction, bulging forward along the axis. Nine points give 8 panels, each an
                // outer face, an inner face at 82% radius, and top and bottom rims.
                double a = -VANE_SPAN + 2 * VANE_SPAN * i / VANE_PANELS;
                Vec3 out = ax.scale(Math.cos(a)).add(side.scale(Math.sin(a)));
                Vec3 p = c.add(out.scale(r)).add(0, Math.sin(a) * r * tilt, 0);
                if (prev != null) {
                    // After the punch the two middle panels are left out, which shows the hole the
                    // round made.
                    boolean holed = f.punched >= 0 && (i == gap || i == gap + 1);
                    if (!holed) {
                        FxGeometry.quadFace(buffer, cam,
                                prev.x, prev.y - h / 2, prev.z, p.x, p.y - h / 2, p.z, p.x, p.y + h / 2, p.z,
                                prev.x, prev.y + h / 2, prev.z, VANE, 0.42F * k * alive);
                        Vec3 pi = c.add(prev.subtract(c).scale(0.82));
                        Vec3 qi = c.add(p.subtract(c).scale(0.82));
                        FxGeometry.quadFace(buffer, cam,
                                pi.x, pi.y - h / 2, pi.z, qi.x, qi.y - h / 2, qi.z, qi.x, qi.y + h / 2, qi.z,
                                pi.x, pi.y + h / 2, pi.z, VANE_RIM, 0.22F * k * alive);
                        FxGeometry.cylinder(buffer, cam, prev.add(0, h / 2, 0), p.add(0, h / 2, 0),
                                0.028F * scale, 0.028F * scale, 4, VANE_RIM, VANE, 0.45F * k * alive, 0.45F * k * alive);
                        FxGeometry.cylinder(buffer, cam, prev.subtract(0, h / 2, 0), p.subtract(0, h / 2, 0),
                                0.028F * scale, 0.028F * scale, 4, VANE, VANE_RIM, 0.35F * k * alive, 0.35F * k * alive);
                    }
                }
                prev = p;
            }
            // A faint membrane across the funnel mouth is drawn only until the round punches
            // through.
            if (f.punched < 0) {
                FxGeometry.disc(buffer, cam, c.add(ax.scale(r * 0.55)), ax, r * 0.55F, 10,
                        VANE_RIM, VANE, 0.10F * k * alive, 0.0F);
            }
        }
    }

    private void drawRound(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (muzzle > 0.03F) {
            // The flash disc grows from 0.3 to 0.9 times scale as muzzle decays from 1 to 0, while
            // its opacity drops with muzzle.
            FxGeometry.disc(buffer, cam, lineFrom, axis(), 0.30F * scale * (1.0F + 2.0F * (1.0F - muzzle)),
                    12, WHITE, BLUE, 0.55F * muzzle * fade, 0.0F);
            FxGeometry.ringDir(buffer, cam, lineFrom.x, lineFrom.y, lineFrom.z, axis(),
                    0.25F * scale + 1.5F * scale * (1.0F - muzzle), 0.10F * scale, FOAM, 0.40F * muzzle * fade, 16);
        }
        float p = travel(t);
        // The round shows only between firing and arrival, when the splash takes over.
        if (!fired || p >= 1.0F) return;
        Vec3 ax = axis();
        Vec3 at = roundAt(t);
        float r = 0.11F * scale;
        // The nose sits 2.6 r ahead of the round's point and the tail 4.2 r behind it, with r =
        // 0.11 times scale.
        Vec3 nose = at.add(ax.scale(r * 2.6));
        Vec3 mid = at;
        Vec3 tail = at.subtract(ax.scale(r * 4.2));
        // Tapered round: tail cone, nose cone and a bright core, with a wake ribbon behind.
        FxGeometry.cylinder(buffer, cam, tail, mid, 0.0F, r, SPINDLE_SIDES, DEEP, BLUE, 0.0F, 0.85F * fade);
        FxGeometry.cylinder(buffer, cam, mid, nose, r, 0.0F, SPINDLE_SIDES, BLUE, FOAM, 0.85F * fade, 1.0F * fade);
        FxGeometry.cylinder(buffer, cam, tail, nose, r * 0.3F, r * 0.3F, 4, WHITE, WHITE, 0.9F * fade, 0.9F * fade);
        // The wake runs from 9 r behind the tail up to the round's midpoint.
        Vec3[] wake = {tail.subtract(ax.scale(r * 9.0F)), tail.subtract(ax.scale(r * 3.0F)), mid};
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, wake, r * 0.2F, r * 1.4F, DEEP, FOAM, 0.0F, 0.45F * fade);
    }

    private void drawSplash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (splash <= 0.03F) return;
        Vec3 ax = axis();
        // The splash sits just short of the impact point, pulled back toward the shooter by 0.06
        // times scale.
        Vec3 at = lineTo.subtract(ax.scale(0.06 * scale));
        float r = (float) (bodySpan() * 0.17) * scale;
        // Impact ring widening as the splash decays.
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, ax,
                r * (1.0F + 1.6F * (1.0F - splash)), r * 0.24F, FOAM, 0.6F * splash * fade, 20);
        FxGeometry.disc(buffer, cam, at, ax, r * (0.8F + 0.8F * splash), 12, WHITE, BLUE, 0.55F * splash * fade, 0.0F);
        // Slowly turning splinters flung outward and back from the impact point.
        Vec3 side = lateral();
        Vec3 up = side.cross(ax).normalize();
        for (int i = 0; i < SPLASH_BLADES; i++) {
            // Eight blades at 45° spacing turn 0.05 radians per tick of t, and their tips lengthen
            // and bend back toward the shooter as splash decays.
            double a = Math.PI * 0.25 * i + t * 0.05;
            Vec3 out = side.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
            Vec3 base = at.add(out.scale(r * 0.55));
            Vec3 tip = base.add(out.scale(r * (0.8F + 1.4F * (1.0F - splash)))).subtract(ax.scale(r * 0.55));
            FxGeometry.shard(buffer, cam, base, tip, r * 0.16F, FOAM, WHITE, 0.55F * splash * fade);
        }
        // Spray cones: one ahead of the impact, one opening back along the axis.
        float open = 1.0F - splash;
        Vec3 mouth = at.add(ax.scale(r * 0.08));
        // The forward cone shrinks as splash fades, while the backward cone lengthens and widens
        // with open = 1 - splash.
        FxGeometry.cylinder(buffer, cam, mouth, at.add(ax.scale(r * (1.2F + 1.4F * splash))),
                r * 0.5F * splash + 0.02F, 0.0F, 8, WHITE, FOAM, 0.75F * splash * fade, 0.0F);
        FxGeometry.cylinder(buffer, cam, mouth, mouth.subtract(ax.scale(r * (0.9F + 2.6F * open))),
                r * 0.18F, r * (0.45F + 1.3F * open), 8, WHITE, BLUE, 0.80F * splash * fade, 0.0F);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, 0.30F, 0.08F, 4,
                WHITE, FOAM, 0.30F * splash * fade, t * 0.18F);
    }
}
