package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * FREEZE SHOCK. A ball of frost plates falls from a deep-freeze sky onto the
 * target and shatters on impact — that moment is the damage beat. The plates
 * scatter around the landing point and form a FROST CAGE: plates chained
 * together by jagged lightning arcs that convulse the target. Afterwards the
 * cage fades and the plates go dull.
 */
final class FreezeShockFx extends AbstractMoveFx {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int RIME = 0xFFE6FAFF;
    private static final int ICE = 0xFFA8E4FF;
    private static final int DEEP_ICE = 0xFF2A6FB8;
    private static final int CURRENT = 0xFFFFF6A8;
    private static final int VIOLET = 0xFFC9B4FF;
    private static final int MIST = 0xFF7E93A0;
    private static final int SHADOW = 0xFF1E2A33;

    private static final int NOMINAL = 58;
    private static final int DROP_END = 14;
    private static final int SHATTER_END = 24;
    private static final int CAGE_END = 42;
    private static final double SKY_HEIGHT = 24.0;
    private static final int PLATES = 10;
    private static final int PLATE_SIDES = 6;
    private static final int RIBS = 6;
    private static final int RIB_JOINTS = 6;
    private static final int RIB_LIFE = 4;
    private static final int MAX_SPLINTERS = 34;
    private static final int SPLINTER_LIFE = 24;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** One plate of the frost cage. */
    private static final class Slab {
        Vec3 at;          // disc centre
        Vec3 normal;      // orientation, tilted outward from the landing point
        double spin;
        float radius;
        int born;         // tick when the plate was placed
        float life;       // ticks until the plate starts going dull
    }

    private static final class Rib {
        int from;
        int to;
        long seed;
        int born;
    }

    private static final class Splinter {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 axis;
        int born;
        float len;
        float width;
    }

    private final List<Slab> slabs = new ArrayList<>();
    private final List<Rib> ribs = new ArrayList<>();
    private final List<Splinter> splinters = new ArrayList<>();
    private final Random frameRnd = new Random();
    private final double fieldY; // the ground under the frozen mob
    private final int dropEnd;
    private final int shatterEnd;
    private final int cageEnd;
    private Vec3 landing;
    private float flash;
    private float cage;
    private boolean broke;

    FreezeShockFx(Vec3 origin, Entity target, Vec3 landPos, float power, int duration) {
        super(origin, target, landPos, power, duration);
        fieldY = targetBox.minY;
        dropEnd = beat(DROP_END);
        // The shatter window is kept at least 5 ticks after the drop, even when a short duration
        // compresses the beats together.
        shatterEnd = Math.max(dropEnd + 5, beat(SHATTER_END));
        // The cage is kept at least 8 ticks after the shatter. Example: with duration 10, dropEnd
        // = 2, shatterEnd = max(7, 4) = 7, and cageEnd = max(15, 7) = 15.
        cageEnd = Math.max(shatterEnd + 8, beat(CAGE_END));
    }

    private int beat(int base) {
        // Scales a tick count from the nominal timeline to this effect's duration, never below 1.
        // Example: with duration 29, beat(14) = round(14 * 29 / 58) = 7.
        return Math.max(1, Math.round(base * duration / (float) NOMINAL));
    }

    private static float clamp01(float value) {
        return value < 0.0F ? 0.0F : (value > 1.0F ? 1.0F : value);
    }

    /** Base radius of the frost mass, scaled to the target's size. */
    private float radius() {
        // The radius is never below 0.65, so small targets still get a readable effect.
        return (float) Math.max(0.65, targetBox.getSize() * 0.48);
    }

    private Vec3 mark() {
        // Before the shatter there is no fixed landing, so the strike point follows the target's
        // centre, raised by 15% of its height. After the shatter it stays at the landing point.
        return landing != null ? landing : targetCenter.add(0, targetBox.getYsize() * 0.15, 0);
    }

    /** The frost mass's centre at a moment: descending from the deep-freeze
     * sky to the strike point, accelerating on the way in. */
    private Vec3 ball(float t) {
        Vec3 land = mark();
        Vec3 sky = new Vec3(land.x, fieldY + SKY_HEIGHT, land.z);
        float k = clamp01(t / (float) dropEnd);
        // Squaring k gives an eased-in fall: at the halfway tick the mass has covered only a
        // quarter of the height, and it reaches the landing point at dropEnd.
        return sky.lerp(land, k * k);
    }

    /** Evenly spread unit direction for plate i — a golden-angle spiral over
     * the sphere, slowly turning with time so the ball keeps its shape. */
    private static Vec3 seat(int i, float t) {
        // pt runs evenly from just under 1 down to just above -1, one step per plate. Each plate
        // gets an equal band of height, and 2.399963 rad, the golden angle, spaces the plates
        // around the axis.
        double pt = 1.0 - 2.0 * (i + 0.5) / (double) PLATES;
        // Math.max guards against a slightly negative value from rounding before the square root.
        double sine = Math.sqrt(Math.max(0.0, 1.0 - pt * pt));
        double azi = i * 2.399963 + 0.16 * t;
        return new Vec3(Math.cos(azi) * sine, pt, Math.sin(azi) * sine);
    }

    private static Vec3 slabAnchor(Slab slab) {
        return slab.at.add(slab.normal.scale(slab.radius * 0.5));
    }

    /** 0 while a plate is sound, rising to 1 as it goes dull. */
    private float dull(Slab slab, float t) {
        // Dulling ramps linearly over 14 ticks once the plate's life has run out.
        return clamp01((t - slab.born - slab.life) / 14.0F);
    }

    @Override
    protected void onTick() {
        // Ticks 1..dropEnd are the drop phase. Each later phase returns early, so only one phase
        // runs per tick.
        if (age <= dropEnd) {
            if (age == 1) {
                // The sounds run only on the first tick, so they are not repeated every frame.
                channelSelf(dropEnd + 4.0F);
                sound(ball(0), SoundEvents.GLASS_PLACE, 0.7F, 0.6F);
                sound(ground(), SoundEvents.BREEZE_SHOOT, 0.7F, 0.6F);
                sound(ground(), SoundEvents.POWDER_SNOW_BREAK, 0.6F, 0.8F);
            }
            Vec3 at = ball(age);
            float k = age / (float) dropEnd;
            // the growing approach: metal ringing louder and higher as it falls
            if (age % 2 == 0) {
                sound(at, SoundEvents.COPPER_HIT, 0.35F + 0.3F * k, 1.2F + k * 0.7F);
                sound(at, SoundEvents.BREEZE_SHOOT, 0.3F + 0.4F * k, 0.9F + k * 0.9F);
            }
            // frost motes shed from the falling mass
            for (int i = 0; i < 3; i++) {
                mote(at.add(jitter(radius() * 1.1)),
                        new Vec3(0, -0.1, 0).add(jitter(0.05)),
                        10 + rnd.nextInt(6), 0.06F, rnd.nextInt(3) == 0 ? CURRENT : RIME,
                        ICE, 0.006F, 0.97F);
            }
            if (age % 2 == 0) {
                puff(at.subtract(0, radius(), 0),
                        new Vec3(0, -0.06, 0).add(jitter(0.02)),
                        20 + rnd.nextInt(10), 0.38F, 0.04F, MIST, 0.2F);
            }
            return;
        }
        // This branch runs once, on the first tick after the drop. It is the single damage beat;
        // later cage jolts are weaker.
        if (!broke) {
            // ===== SHATTER + THE SHEET CAGE (damage beat) =====
            broke = true;
            // The landing point is frozen here. From now on mark() no longer follows the moving
            // target, so plates, splinters and rings all stay where the ball hit.
            landing = ball(dropEnd);
            flash = 1.0F;
            cage = 1.0F;
            sound(landing, SoundEvents.GLASS_BREAK, 1.0F, 0.55F);
            sound(landing, SoundEvents.GENERIC_EXPLODE.value(), 0.95F, 1.15F);
            sound(landing, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0F, 0.85F);
            sound(landing, SoundEvents.PLAYER_HURT_FREEZE, 0.8F, 0.7F);
            traumaNear(0.85F, 36);
            strikeTarget(1.6F, React.CONVULSE);
            plateFall();
            // frost shockwave racing out from the impact
            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                        .add(jitter(0.6)).normalize();
                mote(landing, out.scale(0.26 + rnd.nextDouble() * 0.4).add(0, 0.14, 0),
                        14 + rnd.nextInt(12), 0.08F, rnd.nextInt(3) == 0 ? CURRENT : WHITE,
                        ICE, 0.024F, 0.95F);
            }
            for (int i = 0; i < 12; i++) {
                fanSplinter();
            }
            for (int i = 0; i < 10; i++) {
                puff(ground().add(jitter(0.8)).add(0, 0.12, 0),
                        jitter(0.05).add(0, 0.04, 0), 26 + rnd.nextInt(12), 0.45F, 0.055F,
                        MIST, 0.3F);
            }
            return;
        }
        if (age <= cageEnd) {
            // ===== THE SHEET CAGE =====
            pressTarget(0.5F);
            if (age % 2 == 0) {
                arcRib();
            }
            // the cage periodically jolts the target
            if (age % 6 == 0) {
                strikeTarget(0.3F, React.CONVULSE);
                sound(targetCenter, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.45F, 1.4F + rnd.nextFloat() * 0.4F);
                traumaNear(0.10F, 24);
            }
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.COPPER_HIT, 0.3F, 1.5F + rnd.nextFloat() * 0.4F);
                mote(onTargetBody(), jitter(0.06), 9, 0.06F, CURRENT, VIOLET, 0, 0.93F);
            }
            // shatterEnd falls inside the cage window because the cage starts right after dropEnd,
            // and shatterEnd is at least dropEnd + 5.
            if (age == shatterEnd) {
                sound(targetCenter, SoundEvents.CONDUIT_ATTACK_TARGET, 0.8F, 0.7F);
            }
            advanceSplinters();
            flash *= 0.82F;
            return;
        }
        // ===== FADE =====
        cage *= 0.88F;
        if (age % 4 == 0 && cage > 0.12F) {
            arcRib();
        }
        // The check on the slab list guards nextInt, which requires a positive bound.
        if (age % 3 == 0 && !slabs.isEmpty()) {
            Slab slab = slabs.get(rnd.nextInt(slabs.size()));
            // a thawing plate ticks as it goes dull
            sound(slab.at, rnd.nextBoolean() ? SoundEvents.AMETHYST_CLUSTER_BREAK : SoundEvents.GLASS_BREAK,
                    0.35F, 1.2F + rnd.nextFloat() * 0.6F);
            mote(slabAnchor(slab), new Vec3(0, -0.04, 0).add(jitter(0.03)),
                    14, 0.05F, RIME, ICE, 0.012F, 0.97F);
        }
        if (age % 5 == 0) {
            puff(ground().add(jitter(1.2)).add(0, 0.1, 0),
                    new Vec3(0, 0.02, 0).add(jitter(0.02)), 24, 0.34F, 0.03F, MIST, 0.16F);
        }
        advanceSplinters();
        flash *= 0.86F;
    }

    /** The shatter: the plates scatter outward from the seats they held in the
     * ball and settle around the landing point, tilted outward, low to the
     * ground. Each lasts until about the end of the cage. */
    private void plateFall() {
        double reach = Math.max(1.0, targetBox.getSize());
        for (int i = 0; i < PLATES; i++) {
            Vec3 seat = seat(i, dropEnd);
            Vec3 out = new Vec3(seat.x, 0, seat.z);
            // A seat right at a pole has almost no horizontal part and cannot be normalised, so a
            // random flat direction is used instead.
            out = out.lengthSqr() < 1e-4 ? MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0F, rnd.nextDouble() * Math.PI * 2.0) : out.normalize();
            Slab slab = new Slab();
            slab.at = new Vec3(mark().x, fieldY + 0.06 + rnd.nextDouble() * 0.84,
                    mark().z).add(out.scale(reach * (1.1 + rnd.nextDouble() * 0.9)));
            slab.normal = new Vec3(out.x * 0.85, 0.5 + rnd.nextDouble() * 0.3, out.z * 0.85).normalize();
            slab.radius = radius() * 0.62F;
            slab.spin = rnd.nextDouble() * Math.PI * 2.0;
            slab.born = age;
            // The plate stays sound until about cageEnd, plus 0 to 5 ticks so the plates go dull
            // at slightly different times.
            slab.life = cageEnd - age + rnd.nextInt(6); // plates go dull shortly after the cage ends
            slabs.add(slab);
        }
    }

    /** Queue a lightning arc between two roughly opposite plates. */
    private void arcRib() {
        if (slabs.size() < 2) {
            return;
        }
        Rib rib = new Rib();
        rib.from = rnd.nextInt(slabs.size());
        // Picks a partner about half the ring away, shifted by -1, 0 or +1. Adding size keeps the
        // sum non-negative before the modulo. Example: with 10 slabs and from = 3, the result is
        // 7, 8 or 9.
        rib.to = (rib.from + slabs.size() / 2 + rnd.nextInt(3) - 1 + slabs.size()) % slabs.size();
        // With 2 or 3 slabs the offset can land back on the same plate, so the partner is moved to
        // the next slab.
        if (rib.to == rib.from) {
            rib.to = (rib.from + 1) % slabs.size();
        }
        rib.seed = rnd.nextLong();
        rib.born = age;
        ribs.add(rib);
        // Only the newest RIBS arcs are kept, and the oldest are dropped first.
        while (ribs.size() > RIBS) {
            ribs.remove(0);
        }
    }

    /** A shard of frost flung from the strike, arcing out and falling. */
    private void fanSplinter() {
        // New splinters are capped at MAX_SPLINTERS. Any extra spawn request is dropped.
        if (splinters.size() >= MAX_SPLINTERS) {
            return;
        }
        double azi = rnd.nextDouble() * Math.PI * 2.0;
        Splinter s = new Splinter();
        s.pos = mark().add(0, 0.2, 0);
        s.prev = s.pos;
        s.vel = new Vec3(Math.cos(azi), 0, Math.sin(azi)).scale(0.22 + rnd.nextDouble() * 0.26)
                .add(0, 0.14 + rnd.nextDouble() * 0.16, 0);
        s.axis = jitter(1.0).normalize();
        s.born = age;
        s.len = (float) (0.22 + rnd.nextDouble() * 0.30);
        s.width = 0.05F + rnd.nextFloat() * 0.04F;
        splinters.add(s);
    }

    private void advanceSplinters() {
        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter s = it.next();
            // prev is saved before the move, so rendering can interpolate between the last two
            // positions.
            s.prev = s.pos;
            s.vel = s.vel.add(0, -0.036, 0).scale(0.96);
            s.pos = s.pos.add(s.vel);
            // A splinter that passes below the ground is clamped 0.10 above fieldY. It bounces
            // with 26% of its vertical speed and keeps 58% of its horizontal speed.
            if (s.pos.y < fieldY + 0.10) {
                s.pos = new Vec3(s.pos.x, fieldY + 0.10, s.pos.z);
                s.vel = new Vec3(s.vel.x * 0.58, Math.abs(s.vel.y) * 0.26, s.vel.z * 0.58);
            }
            // A splinter is removed after SPLINTER_LIFE ticks, even if it is still moving.
            if (age - s.born >= SPLINTER_LIFE) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        if (!broke) {
            drawFallingBall(buf, cam, left, up, pt);
        }
        drawSlabs(buf, cam, pt);
        drawCage(buf, cam, left, up, pt);
        drawSplinters(buf, cam, pt);
        drawBreak(buf, cam, left, up, pt);
    }

    /** The falling frost mass: PLATES plates seated around it, a
     * current-cored band through its body, and branched frost lightning
     * trailing from the surface. */
    private void drawFallingBall(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        Vec3 c = ball(pt);
        float r = radius();
        // as the mass approaches, its plates spread slightly apart
        float split = clamp01(pt / (float) dropEnd) * 0.22F;
        for (int i = 0; i < PLATES; i++) {
            Vec3 outward = seat(i, pt);
            plate(buf, cam, c.add(outward.scale(r * (1.0F + split))), outward,
                    r * 0.58F, i * 1.7 + pt * 0.05, 0.75F * fade);
        }
        FxGeometry.sphereBand(buf, cam, c, UP, r * 0.92F, -1.5708F, 1.5708F, 3, 14,
                DEEP_ICE, CURRENT, 0.18F * fade, 0.30F * fade);
        // The seed changes only every 2 render-time units, so the bolt shapes hold steady between
        // frames instead of flickering.
        frameRnd.setSeed((long) (pt * 0.5) * 977L);
        for (int i = 0; i < 3; i++) {
            // Plates 0, 3 and 6 are used as bolt roots, spread around the spiral.
            Vec3 from = c.add(seat(i * 3, pt).scale(r * 1.05));
            Vec3 down = from.add(new Vec3(frameRnd.nextDouble() - 0.5,
                    -frameRnd.nextDouble() * 0.8, frameRnd.nextDouble() - 0.5)
                    .normalize().scale(r * (1.4 + frameRnd.nextDouble())));
            FxGeometry.bolt(buf, cam, left, up, from, down, frameRnd.nextLong(), r * 0.1F,
                    VIOLET, 0.45F * fade, 5);
            FxGeometry.bolt(buf, cam, left, up, from, down, frameRnd.nextLong(), r * 0.04F,
                    CURRENT, 0.85F * fade, 5);
        }
    }

    private void drawSlabs(VertexConsumer buf, Vec3 cam, float pt) {
        for (Slab slab : slabs) {
            float worn = 1.0F - dull(slab, pt);
            if (worn <= 0.0F) {
                continue;
            }
            plate(buf, cam, slab.at, slab.normal, slab.radius, slab.spin, 0.85F * worn * fade);
            // a sharp CURRENT edge glancing off the outer lip: lightning
            // crawling around the plate
            Vec3 lip = slab.at.add(slab.normal.scale(slab.radius * 0.18));
            FxGeometry.disc(buf, cam, lip, slab.normal, slab.radius * 0.45F,
                    6, CURRENT, WHITE, 0.55F * worn * cage * fade, 0.15F * worn * cage * fade);
        }
    }

    /** One plate: a hexagonal frost disc with three spikes —
     * read as a shard of ice, not a token. */
    private static void plate(VertexConsumer buf, Vec3 cam, Vec3 at, Vec3 normal, float radius, double spin, float alpha) {
        FxGeometry.disc(buf, cam, at, normal, radius, PLATE_SIDES, RIME, ICE, 0.55F * alpha, 0.20F * alpha);
        // spikes: 3 fans, evenly spread, reaching half a radius outward
        Vec3 ref = Math.abs(normal.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = normal.cross(ref).normalize();
        Vec3 v = normal.cross(u).normalize();
        for (int i = 0; i < 3; i++) {
            double a = spin + Math.PI * 2.0 * i / 3.0;
            Vec3 base = at.add(u.scale(Math.cos(a) * radius * 0.7)).add(v.scale(Math.sin(a) * radius * 0.7));
            Vec3 tip = base.add(normal.scale(radius * 0.5));
            FxGeometry.shard(buf, cam, base, tip, radius * 0.16F, DEEP_ICE, WHITE, 0.8F * alpha);
        }
    }

    private void drawCage(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        if (cage <= 0.04F || ribs.isEmpty()) {
            return;
        }
        Vec3 apex = targetCenter.add(0, targetBox.getYsize() * 0.75, 0);
        for (Rib rib : ribs) {
            // Each arc fades linearly over RIB_LIFE ticks after it was queued.
            float k = 1.0F - (pt - rib.born) / (float) RIB_LIFE;
            // Ribs store slab indices, so any index past the current slab list is skipped rather
            // than read.
            if (k <= 0.0F || rib.from >= slabs.size() || rib.to >= slabs.size()) {
                continue;
            }
            Vec3 a = slabAnchor(slabs.get(rib.from));
            Vec3 b = slabAnchor(slabs.get(rib.to));
            float strength = k * cage * fade;
            // plate-to-plate lightning, routed through a point above the target
            FxGeometry.bolt(buf, cam, left, up, a, apex, rib.seed, 0.20F * 1.0F,
                    VIOLET, 0.35F * strength, RIB_JOINTS);
            FxGeometry.bolt(buf, cam, left, up, a, apex, rib.seed, 0.07F,
                    CURRENT, 0.85F * strength, RIB_JOINTS);
            FxGeometry.bolt(buf, cam, left, up, apex, b, rib.seed + 31L, 0.20F,
                    VIOLET, 0.35F * strength, RIB_JOINTS);
            FxGeometry.bolt(buf, cam, left, up, apex, b, rib.seed + 31L, 0.07F,
                    CURRENT, 0.85F * strength, RIB_JOINTS);
        }
        // a glow where the arcs meet above the target
        FxGeometry.puff(buf, cam, left, up, apex.x, apex.y, apex.z,
                radius() * 0.5F * cage, CURRENT, WHITE, 0.30F * cage * fade, 12);
    }

    private void drawSplinters(VertexConsumer buf, Vec3 cam, float pt) {
        // This is the fraction of the current tick elapsed, clamped to 0..1 for interpolation.
        float partial = Math.max(0.0F, Math.min(1.0F, pt - age));
        for (Splinter s : splinters) {
            float k = 1.0F - (pt - s.born) / (float) SPLINTER_LIFE;
            if (k <= 0.0F) {
                continue;
            }
            Vec3 at = s.prev.lerp(s.pos, partial);
            // When a splinter has almost stopped, its velocity cannot be normalised, so its fixed
            // random axis orients it instead.
            Vec3 along = s.vel.lengthSqr() < 1.0e-6 ? s.axis : s.vel.normalize();
            FxGeometry.shard(buf, cam, at.subtract(along.scale(s.len * 0.5)),
                    at.add(along.scale(s.len * 0.5)), s.width, DEEP_ICE, WHITE, 0.8F * k * fade);
        }
    }

    /** The shatter flash: frost rings racing out along the ground. */
    private void drawBreak(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        if (flash <= 0.03F) {
            return;
        }
        // As the flash decays, spread rises toward 1, so the rings grow outward while they fade.
        float spread = 1.0F - flash;
        float r = radius();
        Vec3 c = mark();
        Vec3 g = new Vec3(c.x, fieldY + 0.05, c.z);
        MoveFxDraw.camRing(buf, cam, left, up, c, r * (1.0F + spread * 5.5F),
                r * 0.20F, WHITE, 0.6F * flash * fade, 30);
        FxGeometry.ring(buf, cam, g.x, g.y, g.z, r * (1.2F + spread * 4.5F), r * 0.38F,
                ICE, 0.5F * flash * fade, 30);
        FxGeometry.ring(buf, cam, g.x, g.y + 0.01, g.z, r * (0.7F + spread * 2.6F), r * 0.18F,
                CURRENT, 0.45F * flash * fade, 24);
        FxGeometry.disc(buf, cam, g.add(0, 0.02, 0), UP, r * (0.8F + spread * 1.6F), 18,
                WHITE, ICE, 0.4F * flash * fade, 0.0F);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        if (!broke) {
            // storm-shadow on the ground as the mass descends
            float k = clamp01(pt / (float) dropEnd);
            Vec3 g = new Vec3(mark().x, fieldY + 0.04, mark().z);
            // The shadow shrinks from 2.4 to 1.1 times the radius and darkens as the mass nears
            // the ground.
            FxGeometry.disc(fog, cam, g, UP, radius() * (2.4F - 1.3F * k), 18,
                    SHADOW, SHADOW, (0.25F + 0.35F * k) * fade, 0.06F * fade);
            return;
        }
        for (Slab slab : slabs) {
            float worn = 1.0F - dull(slab, pt);
            if (worn <= 0.0F) {
                continue;
            }
            // dark backing behind each plate for depth
            FxGeometry.disc(fog, cam, slab.at.subtract(slab.normal.scale(slab.radius * 0.06)),
                    slab.normal, slab.radius * 0.55F, 6, DEEP_ICE, DEEP_ICE, 0.7F * worn * fade, 0.45F * worn * fade);
        }
    }
}
