package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Triple Axel: the user spins up in frost, then throws three ice hoops in turn
 * that fly to the target and settle at rising heights, each landing harder than
 * the last. Once the third phase point is reached the hoops shatter one by one,
 * lowest first.
 *
 *   Spin-up 0–17.9%     • Kicks at 17.9/35.7/53.6%, each hoop travels TRAVEL ticks
 *   Shatter 71.4%+      • one hoop every SHATTER_GAP ticks
 */
final class TripleAxelFx extends AbstractMoveFx {

    private static final int ICE_WHITE = 0xFFF2FDFF, PALE_CYAN = 0xFFB4EEFF, CYAN = 0xFF5FC8FF,
            SHADOW_BLUE = 0xFF2A5C96, FROST = 0xFFDFF6FF;

    private static final float SPIN_END = 0.179f;
    /** Phase points at which each kick is thrown and the hoops begin to shatter. */
    private static final float KICK_ONE = 0.179f, KICK_TWO = 0.357f, KICK_THREE = 0.536f, STACK = 0.714f;

    /** A kick takes this many ticks to bring its hoop to the seat. */
    private static final int TRAVEL = 4, SHATTER_GAP = 4;
    private static final int CROWN_SHARDS = 12, RING_SEGMENTS = 30, ORBIT_CRYSTALS = 7, DEBRIS_LIFE = 28;
    private static final int HOOP_SEGMENTS = 24, HOOP_SIDES = 5, CHIP_BLADES = 4;
    /** Pieces of broken rim thrown off by a shatter. */
    private static final int RIM_ARCS = 2, RIM_ARC_LIFE = 20;
    private static final double RIM_ARC_SPAN = 0.8;

    private static final float[] KICK_POWER = {0.6f, 0.9f, 1.3f};
    /** Screen shake when each hoop lands, heavier with each kick. */
    private static final float[] KICK_TRAUMA = {0.15f, 0.25f, 0.55f};
    /** Where each hoop seats, as a fraction of the target's height — low, middle, high. */
    private static final float[] RING_HEIGHT = {0.12f, 0.48f, 0.88f};

    private static final class Hoop {
        Vec3 from;
        int index, born;
        int shatterTick = -1;
        boolean landed, shattered;
        float flash;
    }

    private static final class Splinter {
        Vec3 pos, vel, along;
        float len, w;
        double spin;
        int age;
    }

    /** A broken piece of hoop rim, drifting and turning after a shatter. */
    private static final class RimArc {
        Vec3 pos, vel;
        float radius;
        double from, spin;
        int age;
    }

    private final Entity user;

    private final List<Hoop> hoops = new ArrayList<>();
    private final List<Splinter> splinters = new ArrayList<>();
    private final List<RimArc> rimArcs = new ArrayList<>();
    private float spin, frost;
    private int kicksThrown, shattersDone, lastAdvanced = -1;

    TripleAxelFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float s, int dur) {
        super(source, target, targetFallback, s, dur);
        this.user = user;
    }

    private float phase() {
        return Math.min(1f, (float) age / duration);
    }

    /**
     * The user, drawn. Falls back to a box around the source when the user is
     * missing or removed.
     */
    private AABB body() {
        // A removed user no longer gives a usable box, so the effect keeps playing around the
        // source instead.
        return (user != null && !user.isRemoved())
                ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /** The user's feet — where the rings are cast. */
    private Vec3 feet(AABB b) {
        return new Vec3(b.getCenter().x, b.minY, b.getCenter().z);
    }

    /** Where a hoop comes to rest on the target; the first never sits lower than 0.45 above its feet. */
    private Vec3 seat(int hoop) {
        // The first hoop is floored at 0.45. For a target 1.8 tall the seats sit at 0.45 (not
        // 0.216), 0.864 and 1.584 above its feet.
        double y = targetBox.minY + Math.max(hoop == 0 ? 0.45 : 0, targetBox.getYsize() * RING_HEIGHT[hoop]);
        return new Vec3(targetCenter.x, y, targetCenter.z);
    }

    /** Just above the target's floor; shadow rings never sink below it. */
    private double floorY() {
        return targetBox.minY + 0.05;
    }

    /** The radius of a seated hoop, sized from the larger of the target and the user. */
    private float seatRadius() {
        // The radius never drops below 0.55, however small both boxes are.
        return (float) Math.max(0.55, Math.max(targetBox.getSize(), body().getSize()) * 0.72);
    }

    /** A hoop's travel progress in an ease-in — it speeds up and snaps to its seat. */
    private float travel(Hoop h, float t) {
        // Progress is clamped to 0..1 and squared. For example, two ticks into a four-tick flight
        // k is 0.5, so the hoop has covered only 0.25 of the distance.
        float k = Math.max(0f, Math.min(1f, (t - h.born) / (float) TRAVEL));
        return k * k;
    }

    /** A hoop in flight — from the kick to its seat. */
    private Vec3 hoopCenter(Hoop h, float t) {
        return h.from.lerp(seat(h.index), travel(h, t));
    }

    /** A hoop grows as it travels — born at the kick, seated at full size. */
    private float hoopRadius(Hoop h, float t) {
        AABB b = body();
        // The starting size is never under 0.35. The radius grows with the same eased progress as
        // the flight, so it reaches seatRadius() exactly when the hoop lands.
        float start = (float) Math.max(0.35, b.getSize() * 0.4);
        float k = travel(h, t);
        return start + (seatRadius() - start) * k;
    }

    @Override protected void onTick() {
        float p = phase();
        AABB b = body();
        Vec3 center = b.getCenter();

        if (p < SPIN_END) {
            // The opening sway and sounds play once, on the first tick.
            if (age == 1) {
                swaySelf(4, 3f);
                sound(center, SoundEvents.POWDER_SNOW_BREAK, 0.9f, 1.25f);
                sound(center, SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 1.7f);
            }
            // Spin reaches full strength after about seven ticks of spin-up, and frost reaches it
            // after about eight.
            spin = Math.min(1f, spin + 0.16f);
            frost = Math.min(1f, frost + 0.14f);
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(center.add(out.scale(b.getSize() * 0.6)).add(0, (rnd.nextDouble() - 0.5) * b.getYsize() * 0.6, 0),
                        out.scale(0.06).add(0, 0.03, 0),
                        12 + rnd.nextInt(6), 0.055f * scale, ICE_WHITE, PALE_CYAN, 0.004f, 0.96f);
            }
            // Every third tick adds a frost puff at the feet with a quieter crunch at a varied
            // pitch.
            if (age % 3 == 0) {
                puff(feet(b).add(jitter(0.4)).add(0, 0.06, 0), jitter(0.03), 18, 0.24f, 0.03f, FROST, 0.2f);
                sound(center, SoundEvents.POWDER_SNOW_BREAK, 0.4f, 1.6f + rnd.nextFloat() * 0.3f);
            }
        }

        throwKick(p, KICK_ONE, 0, React.SNAP);
        throwKick(p, KICK_TWO, 1, React.SNAP);
        throwKick(p, KICK_THREE, 2, React.FREEZE);

        for (Hoop h : hoops) {
            // The landing test uses the same TRAVEL count as travel(), so a hoop lands on the tick
            // its eased progress reaches 1.
            if (!h.landed && age - h.born >= TRAVEL) {
                h.landed = true;
                h.flash = 1f;
                Vec3 at = seat(h.index);
                // Each impact is a note up the scale.
                sound(at, SoundEvents.GLASS_BREAK, 0.9f, 1.0f + h.index * 0.2f);
                sound(at, SoundEvents.PLAYER_HURT_FREEZE, 0.7f, 0.9f + h.index * 0.15f);
                sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.8f, 0.95f + h.index * 0.25f);
                // The third landing shakes hardest; its later shatter adds another 0.55.
                traumaNear(KICK_TRAUMA[h.index], 24);
                burst(at, hoopRadius(h, age), 14 + h.index * 6, h.index);
            }
        }

        // If a hoop has not been thrown yet, the shatter waits here until it exists.
        if (p >= STACK && shattersDone < hoops.size()) {
            // Hoops are added in kick order, so shattersDone indexes straight into the list and
            // the lowest hoop (index 0) breaks first.
            Hoop next = hoops.get(shattersDone);
            // Shatters are timed from the stack point, not from landing. For example, duration 56
            // gives round(39.98) = 40, so the hoops break at ticks 40, 44 and 48. At most one hoop
            // breaks per tick.
            int due = Math.round(duration * STACK) + shattersDone * SHATTER_GAP;
            if (age >= due && !next.shattered) {
                next.shattered = true;
                next.shatterTick = age;
                shattersDone++;
                Vec3 at = seat(next.index);
                sound(at, SoundEvents.GLASS_BREAK, 1.0f, 0.85f + next.index * 0.25f);
                sound(at, SoundEvents.POWDER_SNOW_BREAK, 0.8f, 0.7f + next.index * 0.2f);
                // Only the top hoop's shatter gets the explosion and the extra shake.
                if (next.index == 2) {
                    sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.45f);
                    traumaNear(0.55f, 26);
                }
                shatter(at, hoopRadius(next, age));
            }
        }

        // The flash decays by 0.82 each tick. It drops under the 0.03 drawing cutoff about 18
        // ticks after landing.
        for (Hoop h : hoops) h.flash *= 0.82f;

        // Spin and frost hold at their level during spin-up and only decay afterwards. Spin
        // shrinks by 0.88 per tick.
        spin *= p < SPIN_END ? 1f : 0.88f;
        frost *= p < SPIN_END ? 1f : 0.97f;
    }

    private void throwKick(float p, float at, int index, React how) {
        // A kick fires only once its predecessors have fired, so the three kicks always go in
        // order. If the phase jumps past several kick points in one tick, the calls in onTick
        // throw them all in that same tick.
        if (kicksThrown != index || p < at) return;
        kicksThrown++;
        AABB b = body();
        Hoop h = new Hoop();
        h.index = index;
        h.born = age;
        // This uses the same height rule as seat(), applied to the user's box, so each hoop starts
        // at the matching height on the user and flies level with its seat.
        h.from = new Vec3(b.getCenter().x, b.minY + Math.max(index == 0 ? 0.45 : 0,
                b.getYsize() * RING_HEIGHT[index]), b.getCenter().z);
        hoops.add(h);
        thrustSelf(0f);
        sound(h.from, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 1.2f + index * 0.25f);
        sound(h.from, SoundEvents.POWDER_SNOW_BREAK, 0.7f, 1.1f + index * 0.2f);
        strikeTarget(KICK_POWER[index], 4f, how);
        for (int i = 0; i < 10; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(h.from.add(out.scale(0.35)), out.scale(0.14).add(0, 0.02, 0),
                    10 + rnd.nextInt(6), 0.06f * scale, ICE_WHITE, CYAN, 0.006f, 0.95f);
        }
    }

    private void frostAccents(Vec3 at, float radius, int count) {
        for (int i = 0; i < count; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), (rnd.nextDouble() - 0.4) * 0.5, Math.sin(a)).normalize();
            mote(at.add(out.scale(radius * 0.8)), out.scale(0.16 + rnd.nextDouble() * 0.22).add(0, 0.08, 0),
                    14 + rnd.nextInt(10), 0.07f * scale, ICE_WHITE, PALE_CYAN, 0.03f, 0.95f);
        }
        for (int i = 0; i < 5; i++)
            puff(at.add(jitter(radius * 0.6)), jitter(0.03).add(0, -0.01, 0),
                    24 + rnd.nextInt(10), 0.3f, 0.035f, FROST, 0.24f);
    }

    /** Splinters flung off a landing hoop, more for each later kick, plus frost. */
    private void burst(Vec3 at, float radius, int count, int index) {
        // Later kicks throw more splinters: 8, 10, then 12. Each angle is jittered by up to 0.16
        // radians so the spacing is not exact.
        int n = 8 + 2 * index;
        for (int i = 0; i < n; i++) {
            double a = i * (Math.PI * 2 / n) + rnd.nextDouble() * 0.16;
            Vec3 tangent = new Vec3(-Math.sin(a), 0, Math.cos(a));
            Splinter s = new Splinter();
            s.pos = MoveFxDraw.onFlatRing(at, radius, a);
            s.along = tangent;
            // Splinters fly along the ring's tangent with an upward kick, so they spin off the
            // rim.
            s.vel = tangent.scale(0.18 + rnd.nextDouble() * 0.14).add(0, 0.12, 0);
            s.len = radius * (0.22f + rnd.nextFloat() * 0.18f);
            s.w = radius * (0.05f + rnd.nextFloat() * 0.04f);
            s.spin = (rnd.nextDouble() - 0.5) * 0.22;
            splinters.add(s);
        }
        frostAccents(at, radius, count);
    }

    /** Breaks a seated hoop into a ring of splinters, a few drifting rim arcs and frost. */
    private void shatter(Vec3 at, float radius) {
        for (int i = 0; i < CROWN_SHARDS; i++) {
            double a = i * (Math.PI * 2 / CROWN_SHARDS) + rnd.nextDouble() * 0.2;
            Vec3 tangent = new Vec3(-Math.sin(a), 0, Math.cos(a));
            Splinter s = new Splinter();
            s.pos = MoveFxDraw.onFlatRing(at, radius, a);
            s.along = tangent;
            s.vel = tangent.scale(0.2 + rnd.nextDouble() * 0.1).add(0, 0.06, 0);
            s.len = radius * (0.22f + rnd.nextFloat() * 0.2f);
            s.w = radius * (0.05f + rnd.nextFloat() * 0.04f);
            s.spin = (rnd.nextDouble() - 0.5) * 0.18;
            splinters.add(s);
        }
        for (int i = 0; i < RIM_ARCS; i++) {
            double mid = rnd.nextDouble() * Math.PI * 2;
            RimArc a = new RimArc();
            a.pos = at;
            a.radius = radius;
            // The arc is stored by its start angle. The arc is centred on the direction it drifts
            // in, and it covers RIM_ARC_SPAN radians.
            a.from = mid - RIM_ARC_SPAN / 2;
            a.vel = new Vec3(Math.cos(mid), 0.03, Math.sin(mid)).scale(0.10 + rnd.nextDouble() * 0.06);
            a.spin = (rnd.nextDouble() - 0.5) * 0.12;
            rimArcs.add(a);
        }
        frostAccents(at, radius, 16);
    }

    private void advanceDebris() {
        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter s = it.next();
            // Each tick adds gravity, then drag.
            s.vel = s.vel.add(0, -0.03, 0).scale(0.96);
            s.pos = s.pos.add(s.vel);
            double c = Math.cos(s.spin), sn = Math.sin(s.spin);
            // The splinter's direction turns about the vertical axis by its spin, in radians per
            // tick.
            s.along = new Vec3(s.along.x * c - s.along.z * sn, s.along.y, s.along.x * sn + s.along.z * c);
            // A splinter is removed when its life runs out or when it falls more than 0.2 below
            // the target's feet.
            if (++s.age >= DEBRIS_LIFE || s.pos.y < targetBox.minY - 0.2) it.remove();
        }
        Iterator<RimArc> arcs = rimArcs.iterator();
        while (arcs.hasNext()) {
            RimArc a = arcs.next();
            a.vel = a.vel.add(0, -0.014, 0).scale(0.95);
            a.pos = a.pos.add(a.vel);
            // Turning the start angle rotates the whole arc, because its end is always the start
            // plus the span.
            a.from += a.spin;
            if (++a.age >= RIM_ARC_LIFE) arcs.remove();
        }
    }

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB b = body();
        phase();

        // Rendering can run several frames per tick. Debris therefore advances once per game tick,
        // not once per frame, or it would move faster at high frame rates.
        if (age != lastAdvanced) {
            lastAdvanced = age;
            advanceDebris();
        }

        // Spin-up visuals stop as soon as the effect is dying, even if spin has not yet decayed.
        if (spin > 0.04f && !dying) {
            Vec3 c = b.getCenter();
            // The orbit tightens as spin grows, down to 70% at full spin, but never inside 0.45.
            double orbit = Math.max(0.45, b.getSize() * 0.62 * (1.0 - 0.3 * spin));
            for (int i = 0; i < ORBIT_CRYSTALS; i++) {
                double a = t * 0.42 + i * (Math.PI * 2 / ORBIT_CRYSTALS);
                double lift = Math.sin(t * 0.3 + i * 1.7) * b.getYsize() * 0.30;
                Vec3 at = new Vec3(c.x + Math.cos(a) * orbit, c.y + lift, c.z + Math.sin(a) * orbit);
                Vec3 up = new Vec3(Math.cos(a) * 0.3, 1, Math.sin(a) * 0.3).normalize();
                FxGeometry.shard(buffer, cam, at, at.add(up.scale(0.34 * spin)),
                        0.09f * spin, CYAN, ICE_WHITE, 0.85f * spin * fade);
            }
            Vec3 feet = feet(b);
            float r = (float) b.getXsize() * (0.9f + 0.5f * frost);
            FxGeometry.disc(buffer, cam, feet.add(0, 0.04, 0), new Vec3(0, 1, 0),
                    r, 24, PALE_CYAN, SHADOW_BLUE, 0.22f * frost * fade, 0f);
            FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.05, feet.z, r, 0.18f, ICE_WHITE, 0.4f * frost * fade, 26);
        }

        for (Hoop h : hoops) {
            // Shattered hoops stay in the list so that shattersDone keeps indexing correctly. They
            // are only skipped when drawing.
            if (h.shattered) continue;
            drawHoop(buffer, cam, camLeft, camUp, h, t);
        }

        for (Splinter s : splinters) {
            float life = 1f - s.age / (float) DEBRIS_LIFE;
            FxGeometry.shard(buffer, cam, s.pos, s.pos.add(s.along.scale(s.len)),
                    s.w, PALE_CYAN, ICE_WHITE, 0.85f * life * fade);
        }
        for (RimArc a : rimArcs) {
            float life = 1f - a.age / (float) RIM_ARC_LIFE;
            FxGeometry.ringArc(buffer, cam, a.pos.x, a.pos.y, a.pos.z,
                    a.radius, a.radius * 0.2f, a.from, a.from + RIM_ARC_SPAN,
                    ICE_WHITE, 0.75f * life * fade, 8);
        }

        // The last hoop's shatter — a brief spreading frost flare.
        if (shattersDone > 0 && !dying) {
            Hoop last = hoops.get(shattersDone - 1);
            // The shatter tick is whole, while t can fall between ticks, so the flare runs for 12
            // ticks after the break and is hidden before it.
            float since = t - last.shatterTick;
            if (since >= 0 && since < 12) {
                float k = since / 12f;
                Vec3 at = seat(last.index);
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, seatRadius() * (1f + k * 1.8f), 0.16f * scale,
                        PALE_CYAN, 0.5f * (1f - k) * fade, 26);
            }
        }
    }

    /**
     * A flat ice hoop built from short tube segments, its brightness rising and
     * falling around the ring.
     */
    private static void iceHoop(VertexConsumer buffer, Vec3 cam, Vec3 center, float radius, float tube, float alpha) {
        Vec3 prev = null;
        // The loop runs to HOOP_SEGMENTS inclusive so the last segment meets the first and closes
        // the ring. The first point has no predecessor and draws nothing.
        for (int i = 0; i <= HOOP_SEGMENTS; i++) {
            double ang = (Math.PI * 2 / HOOP_SEGMENTS) * i;
            Vec3 p = MoveFxDraw.onFlatRing(center, radius, ang);
            if (prev != null) {
                // Brightness peaks four times around the ring, between 0.65 and 1 of alpha.
                float hot = 0.65f + 0.35f * (float) Math.abs(Math.sin(ang * 2));
                FxGeometry.cylinder(buffer, cam, prev, p, tube, tube, HOOP_SIDES,
                        ICE_WHITE, CYAN, alpha, alpha * hot);
            }
            prev = p;
        }
    }

    private void drawHoop(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Hoop h, float t) {
        Vec3 c = hoopCenter(h, t);
        float r = hoopRadius(h, t);
        float a = (0.75f + 0.25f * h.flash) * fade;

        // The hoop itself — ice tube segments with a glow ring over them.
        iceHoop(buffer, cam, c, r, r * 0.1f, 0.85f * a);
        FxGeometry.ring(buffer, cam, c.x, c.y, c.z, r, r * 0.1f, ICE_WHITE, 0.45f * a, RING_SEGMENTS);

        // A slowly turning crown of shards standing up from the hoop; while it travels,
        // each also trails a shard leaning back across the ring.
        boolean flying = travel(h, t) < 1f;
        for (int i = 0; i < CROWN_SHARDS; i++) {
            // Each hoop's crown is offset by its index, so stacked hoops do not line their shards
            // up.
            double ang = (Math.PI * 2 / CROWN_SHARDS) * i + h.index * 0.26 + t * 0.03;
            Vec3 on = MoveFxDraw.onFlatRing(c, r, ang);
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 tip = on.add(out.scale(r * 0.18)).add(0, r * 0.52, 0);
            FxGeometry.shard(buffer, cam, on, tip,
                    r * 0.11f, CYAN, ICE_WHITE, 0.9f * a);
            if (flying) {
                Vec3 lean = on.add(out.scale(-r * 0.42)).subtract(0, r * 0.1, 0);
                FxGeometry.shard(buffer, cam, on, lean,
                        r * 0.07f, ICE_WHITE, PALE_CYAN, 0.7f * a);
            }
        }

        // Landing flash — a few outward blades and a bright disc, fading with the flash.
        if (h.flash > 0.03f) {
            for (int i = 0; i < CHIP_BLADES; i++) {
                double ang = i * (Math.PI / 2) + h.index * 0.4;
                Vec3 base = MoveFxDraw.onFlatRing(c, r * 1.15f, ang);
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                Vec3 tip = base.add(out.scale(r * 0.45)).add(0, r * 0.25, 0);
                FxGeometry.shard(buffer, cam, base, tip,
                        r * 0.09f, ICE_WHITE, CYAN, 0.9f * h.flash * fade);
            }
            FxGeometry.disc(buffer, cam, c, new Vec3(0, 1, 0),
                    r * 1.1f, 24, ICE_WHITE, PALE_CYAN, 0.35f * h.flash * fade, 0f);
        }
    }

    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // A shadow ring just under each unbroken hoop, kept above the floor.
        for (Hoop h : hoops) {
            if (h.shattered) continue;
            Vec3 c = hoopCenter(h, t);
            float r = hoopRadius(h, t);
            // The shadow sits a little under the hoop but is clamped to floorY(), so a low hoop's
            // shadow never goes below the floor.
            FxGeometry.ring(fog, cam, c.x, Math.max(floorY(), c.y - r * 0.22),
                    c.z, r * 0.92f, r * 0.14f, SHADOW_BLUE, 0.45f * fade, 20);
        }
    }
}
