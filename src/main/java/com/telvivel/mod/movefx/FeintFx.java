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
 * Feint. A guard shell rises around the target, a bait lane is laid out to one side of it, and then the real cut
 * comes in from the other side and breaks the shell into shards that fall and settle on the ground.
 */
final class FeintFx extends AbstractMoveFx
{
    private static final int FLASH = 0xFFFFFFFF, PALE = 0xFFF0E9DA, AMBER = 0xFFFFC578, AMBER_DEEP = 0xFFCE7822,
            DUST = 0xFF6E6154, GUARD = 0xFF7FE8FF, GUARD_PALE = 0xFFCFF7FF;

    private static final int NOMINAL = 48;       // ticks, the full guard-bait-break read

    // when each stage starts, in nominal ticks, scaled to the actual duration
    private static final int GUARD_NOMINAL  = 4;
    private static final int BAIT_NOMINAL   = 15;   // the offering
    private static final int BREAK_NOMINAL  = 25;   // the pass

    // bounds on when the pass fires, as a share of the duration
    private static final float CONTACT_MIN = 0.46f, CONTACT_MAX = 0.62f;
    // the caster's thrust starts this many ticks before the pass
    private static final int THRUST_LAG = 4;

    private static final int SHELL_HOOPS = 4;       // latitude bands
    private static final int SHELL_SIDES = 9;
    private static final int FACETS = 14;           // the guard, broken
    private static final int LANE_POINTS = 7;
    private static final double LANE_BOW = 0.55;    // the offering sweeps wide before it falls
    private static final int CHEVRONS = 3;          // pips riding the lane, that read as a direction without a sign
    private static final double REST_LIFT = 0.05;   // above the measured floor
    private static final double SKID_KEEP = 0.32;   // share of horizontal speed a shard keeps when it hits the floor

    private static final float FACET_FALL = 0.036f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Facet
    {
        Vec3 pos, prev, vel, roll, axis;
        float len, wide;
        boolean rested;
        double floor = Double.NaN;
    }

    private final Entity user;

    private final List<Facet> facets = new ArrayList<>();
    private final int guardTick;
    private final int baitTick;
    private final int breakTick;
    private final int baitSide;

    private Vec3[] lane;          // the offering, from the caster's blade to beside the shell
    private Vec3 cutFrom, cutTo;  // the pass, as offsets from the shell centre so it moves with the body
    private Vec3 cutAxis = new Vec3(1, 0, 0);

    private float shell;          // 0 absent, 1 fully raised
    private float lie;            // how far the blade has laid over onto the bait
    private float broke;          // the pass, washing down
    private boolean guarded, baited, broken;

    // The target's span, re-measured each tick and shared by everything sized from it during that tick.
    private double spanNow;

    FeintFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks)
    {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;

        // Pass tick is the nominal beat clamped to 46–62% of the duration. For a 48-tick read,
        // beat(25)=25, which already sits inside [22, 30], so it stays 25; for 20 ticks,
        // beat(25)=10 is lifted to the 9–12 band floor, giving 10.
        this.breakTick = Math.max(
            Math.round(duration * CONTACT_MIN),
            Math.min(Math.round(duration * CONTACT_MAX), beat(BREAK_NOMINAL)));

        // Never later than a few ticks before the pass, however short the read has been made.
        this.guardTick = Math.max(1, Math.min(breakTick - THRUST_LAG - 2, beat(GUARD_NOMINAL)));
        // The offering goes out after the shell is up and before the pass.
        this.baitTick = Math.max(guardTick + 2, Math.min(breakTick - 3, beat(BAIT_NOMINAL)));

        this.baitSide = flankFor();
    }

    /** A nominal tick count scaled to the actual duration. */
    private int beat(int nominal)
    {
        // Rounds nominal*duration/48, never below 1. Example: duration 24, nominal 15 gives
        // round(7.5) = 8.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** Stable per target, so the bait always goes to the same side of it. */
    private int flankFor()
    {
        Entity t = targetEntity();
        // Target id is mixed by a 64-bit multiply and xor with the class name hash, so the side
        // depends only on the id; with no target the seed is just the hash, so every targetless
        // feint picks one fixed side.
        long seed = (t != null ? t.getId() : 0) * 0x9E3779B97F4A7C15L ^ getClass().getName().hashCode();
        // Bit 31 of the seed picks the side: 0 gives +1, 1 gives -1.
        return ((seed >>> 31) & 1) == 0 ? 1 : -1;
    }

    private AABB casterHitbox()
    {
        // A removed or absent caster falls back to a box around the source, 1 below to 0.5 above
        // and 0.5 to each side.
        return user != null && !user.isRemoved() ? drawnBox(user)
            : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /** Posed where possible, falling back to the hitbox. */
    private AABB casterBody()
    {
        AABB posed = posedUserBox();
        return posed != null ? posed : casterHitbox();
    }

    /** The target's largest extent: the ruler the shell and shards are sized against. */
    private double measureSpan()
    {
        // A missed feint ignores the posed box and always measures the stored hitbox.
        AABB posed = missed ? null : posedTargetBox();
        AABB box = posed != null ? posed : targetBox;
        double span = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // Degenerate boxes under 1e-3 fall back to a span of 1 so the shell and shards never
        // collapse to zero size.
        return span > 1e-3 ? span : 1.0;
    }

    private double span()
    {
        // Uses the span cached this tick; before the first tick spanNow is 0, so it measures
        // directly.
        return spanNow > 0 ? spanNow : measureSpan();
    }

    /** Proud of the target's body, not clipping it. */
    private double shellR()
    {
        // Example: a span of 1.8 gives a shell radius of about 1.12.
        return span() * 0.62;
    }

    /** The target's posed body centre when there is one, so the shell follows it. */
    private Vec3 shellAt()
    {
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed.getCenter() : targetCenter;
    }

    /** Where the offering starts: at the front of the caster's body, facing the target. */
    private Vec3 launch()
    {
        AABB box = casterBody();
        // Forward by 48% of the box's x width along dir and up 5% of its height; x width is used
        // even when dir is not along x.
        return box.getCenter().add(dir.scale(box.getXsize() * 0.48)).add(0, box.getYsize() * 0.05, 0);
    }

    /** Any axis is fine here; this only has to be consistent for the seconds the shell is up. */
    private static Vec3 perp(Vec3 axis, double angle)
    {
        // Side is axis × up; for a near-vertical axis this vanishes, so world x stands in before
        // normalising.
        Vec3 side = axis.cross(UP);
        if (side.lengthSqr() < 1e-6) side = new Vec3(1, 0, 0);
        side = side.normalize();
        // up is perpendicular to both, so angle 0 gives side and π/2 gives up around axis.
        Vec3 up = side.cross(axis).normalize();
        return side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
    }

    @Override
    protected void onTick()
    {
        // Re-measured first so every size derived this tick agrees with the others.
        this.spanNow = measureSpan();

        // the cut flash fades
        broke *= 0.87f;

        if (age >= guardTick && !guarded)
        {
            guardAct();
        }

        // Shell rises 0.22 per tick, so it is fully up five ticks after the guard.
        if (guarded && !broken)
        {
            shell = Math.min(1f, shell + 0.22f);
        }

        if (age >= baitTick && !baited)
        {
            baitAct();
        }

        // Blade lay rises 0.25 per tick, full four ticks after the bait.
        if (baited && !broken)
        {
            lie = Math.min(1f, lie + 0.25f);
        }

        // The caster starts the thrust a few ticks before the pass lands.
        if (age == Math.max(1, breakTick - THRUST_LAG))
        {
            thrustSelf(0f);
        }

        // Runs before wakeAct so the break tick also starts the wake and fades lie and shell.
        if (age >= breakTick && !broken)
        {
            breakAct();
        }

        if (broken)
        {
            wakeAct();
        }

        advanceFacets();
    }

    /** The guard goes up around the target. */
    private void guardAct()
    {
        guarded = true;
        // guarded is set before the return so a miss does not retry every tick.
        if (missed) return;

        Vec3 at = shellAt();
        sound(at, SoundEvents.SHIELD_BLOCK, 0.6f, 1.2f);
        sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 1.65f);

        for (int i = 0; i < 10; i++)
        {
            Vec3 out = perp(dir, rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(at.add(out.scale(shellR())), out.scale(0.02).add(jitter(0.01)), 12,
                0.03f * scale, GUARD_PALE, GUARD, 0f, 0.93f);
        }
    }

    /** The bait: a bowed lane from the caster to a point beside the shell, on the bait side. */
    private void baitAct()
    {
        baited = true;

        Vec3 from = launch();
        Vec3 flat = new Vec3(targetCenter.x - from.x, 0, targetCenter.z - from.z);
        // Horizontal perpendicular to caster→target, flipped by baitSide; falls back to world z
        // when the caster stands directly over the target.
        Vec3 side = flat.lengthSqr() > 1e-6
            ? new Vec3(-flat.z, 0, flat.x).normalize().scale(baitSide)
            : new Vec3(0, 0, 1);

        Vec3 end = shellAt().add(side.scale(shellR() * 1.25));
        // Bow sideways is 55% of the lane length, peaking mid-lane by sin(kπ) and zero at both
        // ends.
        double bow = from.distanceTo(end) * LANE_BOW;

        lane = new Vec3[LANE_POINTS];
        for (int i = 0; i < LANE_POINTS; i++)
        {
            double k = i / (double) (LANE_POINTS - 1);
            lane[i] = from.lerp(end, k).add(side.scale(bow * Math.sin(k * Math.PI)));
        }

        sound(from, SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 1.7f);
        sound(from, SoundEvents.PHANTOM_SWOOP, 0.35f, 1.8f);

        for (int i = 0; i < 8; i++)
        {
            double k = rnd.nextDouble();
            // Index 0–5 only, since k < 1; the final lane point never sheds a mote here.
            int p = (int) (k * (LANE_POINTS - 1));
            mote(lane[p].add(jitter(0.1)), jitter(0.02), 8, 0.032f * scale, PALE, FLASH, 0f, 0.92f);
        }
    }

    private void breakAct()
    {
        broken = true;
        broke = 1f;
        // Lie forced to full so the lane is at full strength as it starts to fade.
        lie = 1f;

        if (missed)
        {
            // The pass is still thrown; there is just nowhere it lands.
            sound(source, SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 1.45f);
            return;
        }

        Vec3 at = shellAt();
        double r = shellR();

        cutAxis = dir;
        // Opposite sign to the bait side, so the cut comes from the other flank at ±1.15 rad.
        Vec3 across = perp(cutAxis, baitSide > 0 ? -1.15 : 1.15);
        // Stored relative to the shell centre so the cut follows the target's body while it moves.
        this.cutFrom = at.add(across.scale(r * 0.85)).subtract(cutAxis.scale(r * 0.55)).subtract(at);
        this.cutTo = at.subtract(across.scale(r * 0.7)).subtract(cutAxis.scale(r * 0.55))
            .add(0, -r * 0.30, 0).subtract(at);

        strikeTarget(0.85f, React.SPIN);
        traumaNear(0.30f, 26);

        sound(at, SoundEvents.SHIELD_BREAK, 1.0f, 0.90f);
        sound(at, SoundEvents.GLASS_BREAK, 0.90f, 1.15f);
        sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.90f, 1.3f);

        // The shell comes apart into shards thrown outward and up.
        for (int i = 0; i < FACETS; i++)
        {
            // Shards are spread evenly around the cut axis, then jittered so the ring is not
            // visibly regular.
            Vec3 out = perp(cutAxis, i * (Math.PI * 2 / FACETS)).add(jitter(0.45)).normalize();
            Facet f = new Facet();
            f.pos = at.add(out.scale(r));
            f.prev = f.pos;
            f.vel = out.scale(0.10 + rnd.nextDouble() * 0.14).add(0, 0.05 + rnd.nextDouble() * 0.06, 0);
            f.axis = out.add(jitter(0.5)).normalize();
            Vec3 seed = jitter(1.0);
            // A near-zero jitter would not normalise, so up stands in as the roll.
            f.roll = seed.lengthSqr() > 1e-6 ? seed.normalize() : UP;
            f.len = (float) (r * (0.22 + rnd.nextDouble() * 0.16));
            f.wide = (float) (r * (0.07 + rnd.nextDouble() * 0.05));
            facets.add(f);
        }

        for (int i = 0; i < 20; i++)
        {
            Vec3 out = perp(cutAxis, rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            mote(at.add(out.scale(r * 0.9)), out.scale(0.10 + rnd.nextDouble() * 0.20).add(0, 0.09, 0),
                16 + rnd.nextInt(10), 0.038f * scale, rnd.nextBoolean() ? GUARD_PALE : FLASH, GUARD, 0.026f, 0.94f);
        }

        for (int i = 0; i < 8; i++)
        {
            Vec3 on = at.add(jitter(r));
            puff(groundAt(on.x, on.z).add(0, 0.05, 0),
                jitter(0.03).add(0, 0.03, 0), 20 + rnd.nextInt(10), 0.18f, 0.028f, DUST, 0.22f, 0.0016f, 0.94f);
        }
    }

    private void wakeAct()
    {
        lie *= 0.88f;
        shell *= 0.80f;

        // The lane lingers a while, shedding motes as it fades.
        if (lane != null && lie > 0.1f && age % 2 == 0)
        {
            // Index 1–6 skips the point at the caster.
            int p = 1 + rnd.nextInt(LANE_POINTS - 1);
            mote(lane[p].add(jitter(0.08)), jitter(0.012).add(0, 0.012, 0), 10, 0.026f * scale,
                PALE, AMBER, -0.001f, 0.93f);
        }

        if (cutFrom != null && age % 3 == 0)
        {
            mote(onTargetBody(), new Vec3(0, -0.012, 0).add(jitter(0.01)), 14, 0.026f * scale,
                AMBER, PALE, 0.012f, 0.95f);
        }
    }

    private void advanceFacets()
    {
        // Gravity, drag and floor contact for the shards that are still moving.
        for (Facet f : facets)
        {
            if (f.rested) continue;

            // prev is kept before integrating.
            f.prev = f.pos;
            // Gravity is added before the 1.5% drag, so terminal fall stays finite.
            f.vel = f.vel.add(0, -FACET_FALL, 0).scale(0.985);
            f.pos = f.pos.add(f.vel);
            if (f.vel.lengthSqr() > 1e-6)
            {
                // Moving shards point along their velocity; stopped ones keep their last axis.
                f.axis = f.vel.normalize();
            }

            // Floor is only probed once the shard is falling.
            if (f.vel.y >= 0) continue;

            if (Double.isNaN(f.floor))
            {
                // Floor is sampled once per fall and cached until the next skid.
                f.floor = surfaceUnder(f.pos.x, f.pos.z, targetBox.minY);
            }
            if (f.pos.y > f.floor + REST_LIFT) continue;

            f.pos = new Vec3(f.pos.x, f.floor + REST_LIFT, f.pos.z);
            // Skids along instead of digging in.
            Vec3 skid = new Vec3(f.vel.x * SKID_KEEP, 0, f.vel.z * SKID_KEEP);
            // Below 0.01 blocks per tick of skid the shard stops for good; rested shards are never
            // touched again.
            if (skid.lengthSqr() < 1e-4)
            {
                f.rested = true;
                f.vel = Vec3.ZERO;
                // Lay it flat on the ground.
                Vec3 flat = new Vec3(f.axis.x, 0, f.axis.z);
                f.axis = flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
            }
            else
            {
                f.vel = skid;
                // After a skid the shard may slide off an edge, so the floor is probed again.
                f.floor = Double.NaN;
            }
        }
    }

    @Override
    protected void onMissed()
    {
        // No target to read: drop the shell, the lane, the cut and the shards.
        facets.clear();
        lane = null;
        cutFrom = null;
        cutTo = null;
        shell = 0f;
    }
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t)
    {
        // Near-invisible effects skip all drawing.
        if (fade <= 0.03f) return;

        drawShell(buffer, cam);
        drawLane(buffer, cam, camLeft, camUp, t);
        drawEdge(buffer, cam, camLeft, camUp);
        drawCut(buffer, cam, camLeft, camUp, t);
        drawFacets(buffer, cam);
    }

    /** The guard: latitude hoops, a half-sphere band, and a lit face that swings toward the bait side. */
    private void drawShell(VertexConsumer buffer, Vec3 cam)
    {
        if (shell <= 0.04f || missed) return;

        Vec3 at = shellAt();
        double r = shellR() * (0.82 + 0.18 * shell);
        // After the break the fading shell is also held at 45% alpha.
        float a = shell * fade * (broken ? 0.45f : 1f);

        for (int i = 0; i < SHELL_HOOPS; i++)
        {
            // Four latitudes from -1 to +1 rad in 2/3 steps.
            double lat = -1.0 + i * (2.0 / 3.0);
            double ring = r * Math.cos(lat);
            // Hoops lean forward along dir by 35% of their height, not straight up.
            Vec3 c = at.add(dir.scale(r * Math.sin(lat) * 0.35)).add(0, r * Math.sin(lat) * 0.92, 0);
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, UP,
                (float) ring, (float) (r * 0.055), GUARD, 0.32f * a, SHELL_SIDES);
        }

        // The band of the guard, and the face that turns toward the bait.
        FxGeometry.sphereBand(buffer, cam, at, dir, (float) r, -1.5708f, 1.5708f, 2, SHELL_SIDES,
            GUARD, GUARD_PALE, 0.10f * a, 0.16f * a);
        // Lit face swings up to 1.15 rad toward the bait as the blade lies over.
        double swing = lie * baitSide * 1.15;
        Vec3 face = perp(dir, swing);
        Vec3 lit = at.add(face.scale(r));
        FxGeometry.disc(buffer, cam, lit, face, (float) (r * 0.45), SHELL_SIDES,
            GUARD_PALE, GUARD, 0.38f * a, 0f);
        FxGeometry.ringDir(buffer, cam, lit.x, lit.y, lit.z, face,
            (float) (r * 0.45), (float) (r * 0.07), GUARD_PALE, 0.50f * a, SHELL_SIDES);
    }

    /** The offering, drawn wide around the target's body on the bait side. */
    private void drawLane(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t)
    {
        if (lane == null || lie <= 0.04f) return;
        float a = lie * fade;
        float w = (float) (span() * 0.10);

        FxGeometry.ribbon(buffer, cam, camLeft, camUp, lane, w, w * 0.25f,
            PALE, FLASH, 0.30f * a, 0.05f * a);

        // Chevrons marching down it: this is a line being laid out, not a spark that sits.
        for (int i = 0; i < CHEVRONS; i++)
        {
            // Chevrons scroll along the lane at 0.045 per frame, spaced a third apart, wrapping at
            // 1.
            double k = ((t * 0.045) + (i / (double) CHEVRONS)) % 1.0;
            double f = k * (LANE_POINTS - 1);
            int p = (int) f;
            // Guards against reading past the last lane point.
            if (p >= LANE_POINTS - 1) continue;
            Vec3 on = lane[p].lerp(lane[p + 1], f - p);
            Vec3 run = lane[p + 1].subtract(lane[p]);
            if (run.lengthSqr() < 1e-6) continue;
            Vec3 axis = run.normalize();
            Vec3 across = perp(axis, 0);
            float chev = (float) (span() * 0.22);
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                on.add(across.scale(chev)).subtract(axis.scale(chev * 0.7)), on, w * 0.6f, FLASH, 0.45f * a);
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                on.subtract(across.scale(chev)).subtract(axis.scale(chev * 0.7)), on, w * 0.6f, FLASH, 0.45f * a);
        }
    }

    /** A glow along the caster's edge on the bait side, or the other side if that one cannot be drawn. */
    private void drawEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp)
    {
        // The edge glow stops once the thrust begins.
        if (lie <= 0.05f || dying || age >= breakTick - THRUST_LAG) return;
        float a = lie * fade;
        AABB box = casterBody();
        float w = (float) (Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize())) * 0.032);
        // edgeFlow reports whether the side could be drawn; on failure the opposite side is tried.
        if (!edgeFlow(buffer, cam, camLeft, camUp, baitSide, 220, w, PALE, FLASH, 0.70f * a))
        {
            edgeFlow(buffer, cam, camLeft, camUp, -baitSide, 220, w, PALE, FLASH, 0.70f * a);
        }
    }

    /** The pass: a fast white cut across the shell from the side opposite the bait. */
    private void drawCut(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t)
    {
        if (cutFrom == null || broke <= 0.03f) return;
        Vec3 at = shellAt();
        Vec3 a0 = at.add(cutFrom);
        Vec3 a1 = at.add(cutTo);
        float a = broke * fade;
        float w = (float) (span() * 0.09);

        FxGeometry.segment(buffer, cam, camLeft, camUp, a0, a1, w, FLASH, 0.85f * a);
        FxGeometry.segment(buffer, cam, camLeft, camUp, a0, a1, w * 2.4f, PALE, 0.30f * a);

        Vec3 mid = a0.lerp(a1, 0.5);
        // The ring widens from 0.16 to 0.61 span as the flash decays.
        float r = (float) (span() * (0.16 + (1f - broke) * 0.45));
        FxGeometry.ringDir(buffer, cam, mid.x, mid.y, mid.z, cutAxis, r, r * 0.22f, AMBER, 0.45f * a, 16);
        FxGeometry.disc(buffer, cam, mid.subtract(cutAxis.scale(r * 0.5)), cutAxis, r * 0.55f, 14,
            FLASH, AMBER_DEEP, 0.40f * a, 0f);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, mid.x, mid.y, mid.z,
            r * 0.8f, r * 0.2f, 4, FLASH, PALE, 0.30f * a, t * 0.22f);
    }

    private void drawFacets(VertexConsumer buffer, Vec3 cam)
    {
        for (Facet f : facets)
        {
            Vec3 tip = f.pos.add(f.axis.scale(f.len));
            float a = (f.rested ? 0.40f : 0.75f) * fade;
            FxGeometry.shard(buffer, cam, f.pos, tip, f.wide, f.roll, f.rested ? GUARD : GUARD_PALE, FLASH, a);
        }
    }

    // Dark discs under the shards that have come to rest.

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t)
    {
        if (fade <= 0.03f || facets.isEmpty()) return;

        for (Facet f : facets)
        {
            // Only shards at rest cast a disc.
            if (!f.rested) continue;
            FxGeometry.disc(fog, cam, f.pos, UP, f.len * 0.7f, 6, DUST, DUST, 0.28f * fade, 0f);
        }
    }
}
