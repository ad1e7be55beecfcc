package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Flower kick: a vine wraps up from the user's boot, the swing throws a ring of petals onto the
 * target, golden streams drain from the target into the fallen petals, then the vine unwinds.
 */
final class TropKickFx extends AbstractMoveFx {

    // Palette.
    private static final int VINE = 0xFF2F8F3A;
    private static final int LEAF = 0xFF8CD84A;
    private static final int STEM = 0xFF1C5A24;
    private static final int PETAL = 0xFFFF4FA2;
    private static final int PETAL_PALE = 0xFFFFC2DE;
    private static final int GOLD = 0xFFFFD26A;
    private static final int GOLD_WARM = 0xFFFFA73C;

    // Phase cuts: wrap → swing → burst/drain → unwind.
    private static final int BLOOM_END = 14; // end of the wrap
    private static final int SWING_END = 24; // end of the swing, impact tick
    private static final int BURST_END = 34; // end of the drain
    private static final int SETTLE_END = 46; // end of the unwind

    private static final float VINE_TURNS = 2.5F; // helix loops on the vine
    private static final int VINE_STEPS = 14; // helix resolution
    private static final int LEAF_BLADES = 6; // leaf blades along the vine
    private static final int FLOWERS = 4; // full flowers opening on the vine
    private static final int[] FLOWER_BEATS = {3, 6, 9, 12}; // ticks at which each flower opens
    private static final int FLOWER_PETALS = 5; // petals per full flower
    private static final int LOOSE_PETALS = 10; // petals orbiting the boot during the wrap
    private static final int BURST_PETALS = 24; // petals thrown at impact
    private static final int DRAIN_STREAMS = 10; // golden streams from the target into the petals
    private static final int DRAIN_POINTS = 5; // polyline resolution per drain stream
    private static final int BEADS_PER_STREAM = 2;
    private static final float DRAIN_TICKS = 10F; // drain length, also the bead travel period
    private static final int WAKE_POINTS = 10; // length of the swing's wake
    private static final float WAKE_DRAIN = 6F; // ticks for the wake to fade out after the swing
    private static final float POLE = 1.5708F; // quarter turn in radians
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** One free petal: orbiting during the wrap, or thrown at impact and settling on the floor. */
    private static final class Blossom {
        Vec3 pos, prev, vel;
        Vec3 axisA, axisB; // basis of the petal's rotation plane
        double roll, spin;
        float len, wide;
        float gold; // 0 petal colour → 1 gold
        boolean settled;
    }

    /** One drain stream: a seat on the target's body → one burst petal. */
    private static final class Drain {
        Vec3 out; // horizontal direction off the body
        double heightFrac; // seat height along the body
        int petal; // which burst petal this stream feeds
        long seed; // varies the arc height
    }

    private final Deque<Vec3> wake = new ArrayDeque<>(); // newest first — the swing's streak
    private final List<Blossom> blossoms = new ArrayList<>();
    private final List<Blossom> gathering = new ArrayList<>(); // orbit ring during wrap
    private final List<Drain> drains = new ArrayList<>();

    private final Entity user;
    private final double floorY;
    private float wrap, unwind, shock, wakeFade = 1F;
    private int burstTick = -1;
    private boolean sown, swung, landed, pollinated;

    TropKickFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.floorY = targetBox.minY;
        // The fixed seed gives the orbit ring the same axes and sizes on every use.
        Random seeded = new Random(0x17FEL); // fixed seed: the orbit ring looks the same every time
        for (int i = 0; i < LOOSE_PETALS; i++) { // a 10-petal ring orbits the boot while the vine climbs
            Blossom b = new Blossom();
            Vec3 u = new Vec3(seeded.nextGaussian(), seeded.nextGaussian(), seeded.nextGaussian());
            // A zero-length Gaussian vector cannot be normalized, so it falls back to UP.
            u = u.lengthSqr() > 1e-6 ? u.normalize() : UP;
            b.axisA = u;
            // Crosses against the x axis when u is near vertical so the cross product does not
            // vanish.
            b.axisB = u.cross(Math.abs(u.y) < 0.9 ? UP : new Vec3(1, 0, 0)).normalize();
            b.roll = (Math.PI * 2 / LOOSE_PETALS) * i;
            b.spin = 0.22 + seeded.nextDouble() * 0.12;
            b.len = 0.26F + seeded.nextFloat() * 0.10F;
            b.wide = 0.11F + seeded.nextFloat() * 0.05F;
            b.pos = source; b.prev = source; b.vel = Vec3.ZERO;
            gathering.add(b);
        }
    }

    // ---- User geometry ---------------------------------------------------------------------

    private AABB body() {
        // The user's box is used only while the user is still present.
        return user != null && !user.isRemoved() ? drawnBox(user)
                // User gone: a box around the last-known source.
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /** Horizontal part of the aim direction. */
    private Vec3 flatDir() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // Falls back to +x when the aim is close to vertical.
        return flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
    }

    private static double widthOf(AABB box) {
        return Math.max(box.getXsize(), box.getZsize());
    }

    /** Top of the vine: hip height, offset to the side. */
    private Vec3 hip(AABB box) {
        Vec3 c = box.getCenter();
        Vec3 flat = flatDir();
        Vec3 lat = new Vec3(-flat.z, 0, flat.x);
        return new Vec3(c.x, box.minY + box.getYsize() * 0.52, c.z)
                .add(lat.scale(Math.max(0.4, box.getXsize() * 0.36)));
    }

    /** The boot along the swing: an arc around the body rising from knee to waist, pulled
     *  toward the impact point until the hit lands. */
    private Vec3 footAt(float k) {
        AABB box = body();
        Vec3 c = box.getCenter();
        double h = box.minY + box.getYsize() * (0.28 + 0.34 * k); // sweep rises from knee to waist
        double reach = Math.max(0.8, box.getXsize() * 0.80);
        double sweep = Math.PI * 1.15;
        // The arc runs from -0.55 to +0.45 of the sweep around the aim direction, so it begins
        // behind-left and ends past the front.
        double a = -sweep * 0.55 + sweep * k; // the 207° swing
        Vec3 flat = flatDir();
        Vec3 lat = new Vec3(-flat.z, 0, flat.x);
        Vec3 out = flat.scale(Math.cos(a)).add(lat.scale(Math.sin(a)));
        Vec3 arc = new Vec3(c.x, h, c.z).add(out.scale(reach));
        // Once the hit has landed the boot no longer bends to the impact point, so it does not
        // snap back when k stops growing.
        if (landed) return arc; // after the hit the boot stays on its arc
        // The k*k weight keeps the early swing on its arc and lets it reach impactPoint exactly at
        // k=1.
        return arc.lerp(impactPoint, k * k); // bends toward the impact point as the swing goes on
    }

    private float swingPhase(float t) {
        if (t <= BLOOM_END) return 0F;
        if (t >= SWING_END) return 1F;
        return (t - BLOOM_END) / (float) (SWING_END - BLOOM_END);
    }

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 boot = footAt(swingPhase(age));

        if (age < BLOOM_END) {
            // ---- WRAP ----------------------------------------------------------------------
            wrap = Math.min(1F, wrap + 1F / (BLOOM_END - 1));
            gatherSelf(0.6F);
            if (!sown) {
                sown = true;
                sound(boot, SoundEvents.GRASS_PLACE, 0.7F, 0.8F);
                sound(boot, SoundEvents.BONE_MEAL_USE, 0.8F, 1.2F);
            }
            // Chime as the second flower opens.
            if (age == FLOWER_BEATS[1]) sound(boot, SoundEvents.CHORUS_FLOWER_GROW, 0.5F, 1.5F);
            if (age % 3 == 0) sound(boot, SoundEvents.MOSS_BREAK, 0.3F, 0.8F + rnd.nextFloat() * 0.5F);
            for (Blossom b : gathering) {
                b.roll += b.spin;
                b.prev = b.pos;
                // Radius runs from the outer value at wrap 0 down to outer minus inner at wrap 1,
                // e.g. for a 0.6-wide box 0.57 down to 0.24.
                double radius = Math.max(0.55, box.getXsize() * 0.95) // ring closes in as the vine wraps
                        - Math.max(0.3, box.getXsize() * 0.55) * wrap;
                b.pos = boot.add(Math.cos(b.roll) * radius,
                        box.getYsize() * 0.10 * Math.sin(b.roll * 1.7), Math.sin(b.roll) * radius);
            }
            for (int i = 0; i < 2; i++)
                mote(boot.add(jitter(0.35)), jitter(0.03).add(0, 0.04, 0),
                        12 + rnd.nextInt(6), 0.05F * scale, LEAF, VINE, -0.002F, 0.94F);
        } else if (age < SWING_END) {
            // ---- SWING ---------------------------------------------------------------------
            wrap = 1F;
            if (!swung) {
                swung = true;
                thrustSelf(0F);
                sound(box.getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.8F, 0.9F);
                sound(box.getCenter(), SoundEvents.BREEZE_SHOOT, 0.6F, 1.2F);
            }
            wake.addFirst(boot);
            while (wake.size() > WAKE_POINTS) wake.removeLast();
            // The orbiting petals follow the boot, spinning around the aim axis.
            for (Blossom b : gathering) {
                b.roll += b.spin * 1.8;
                b.prev = b.pos;
                b.pos = boot.add(aroundAim(b.roll).scale(0.35));
            }
            for (int i = 0; i < 3; i++) { // petal dust streaming back from the boot
                Vec3 back = boot.subtract(dir.scale(0.2 + rnd.nextDouble() * 0.4));
                mote(back, dir.scale(-0.08).add(jitter(0.04)),
                        12 + rnd.nextInt(8), 0.055F * scale, PETAL_PALE, PETAL, 0.006F, 0.95F);
            }
        } else if (!landed) {
            // ---- IMPACT --------------------------------------------------------------------
            landed = true;
            // burstTick stays -1 until the impact; renderCore uses that to hold back the drain
            // streams.
            burstTick = age;
            shock = 1F;
            strikeTarget(1.4F, React.SNAP);
            traumaNear(0.75F, 28);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_STRONG, 1F, 0.9F);
            sound(impactPoint, SoundEvents.AZALEA_LEAVES_BREAK, 0.9F, 0.8F);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BELL.value(), 0.5F, 1.85F); // drain's opening note
            throwRing();
            // Clearing stops the orbit petals from being drawn past the impact; from here on only
            // the burst petals are rendered.
            gathering.clear(); // the orbit ring is replaced by the burst
            // 26 pollen motes bursting out from the impact point.
            for (int i = 0; i < 26; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.3)).normalize();
                mote(impactPoint, out.scale(0.22 + rnd.nextDouble() * 0.34).add(0, 0.1, 0),
                        14 + rnd.nextInt(10), 0.06F * scale, PETAL_PALE, PETAL, 0.02F, 0.95F);
            }
        } else if (age <= BURST_END) {
            // ---- DRAIN — the fed petals turn gold ------------------------------------------
            float step = 1F / DRAIN_TICKS;
            for (Drain d : drains) {
                // The burst petals from throwRing are never removed, so every drain's petal index
                // stays valid.
                Blossom b = blossoms.get(d.petal);
                // Each fed petal gains 1/DRAIN_TICKS per tick and is clamped at 1, so it turns
                // fully gold after 10 drain ticks.
                b.gold = Math.min(1F, b.gold + step);
            }
            // Rising chime every third tick.
            if (age % 3 == 0) sound(targetCenter, SoundEvents.EXPERIENCE_ORB_PICKUP,
                    0.3F, 0.9F + (age - burstTick) * 0.06F);
            for (int i = 0; i < 2; i++)
                mote(onTargetBody(), jitter(0.05).add(0, 0.03, 0), 12,
                        0.05F * scale, GOLD, GOLD_WARM, -0.002F, 0.94F);
        } else if (age <= SETTLE_END) {
            // ---- UNWIND — the plants go home ------------------------------------------------
            unwind = Math.min(1F, unwind + 1F / 12F);
            wrap = 1F - unwind; // the vine shrinks back
            if (!pollinated) {
                pollinated = true;
                sound(ground(), SoundEvents.BEE_POLLINATE, 0.4F, 1.3F);
            }
            if (age % 4 == 0) sound(ground(), SoundEvents.GRASS_BREAK, 0.25F, 1F + rnd.nextFloat() * 0.5F);
        }

        // After the swing the wake shrinks from its tail and fades out.
        if (age >= SWING_END) {
            // Shrinks the wake by one point per tick, and the ribbon is only drawn while more than
            // 2 points remain.
            if (!wake.isEmpty()) wake.pollLast();
            wakeFade = Math.max(0F, wakeFade - 1F / WAKE_DRAIN);
        }

        advanceBlossoms();
        // Shock decays by 15% per tick; the rings stop drawing once it drops below 0.03.
        shock *= 0.85F;
    }

    /** Spawns the burst petals and the drain streams; called once at impact. */
    private void throwRing() {
        for (int i = 0; i < BURST_PETALS; i++) {
            double a = Math.PI * 2 / BURST_PETALS * i + (rnd.nextDouble() - 0.5) * 0.15;
            Vec3 out = aroundAim(a); // radial around the aim axis
            Blossom b = new Blossom();
            b.axisA = out;
            Vec3 cross = out.cross(this.dir);
            // Falls back to a second radial direction a quarter turn on when out is parallel to
            // the aim, so the basis never degenerates.
            b.axisB = cross.lengthSqr() < 1e-6 ? aroundAim(a + POLE) : cross.normalize();
            b.roll = a;
            b.spin = (rnd.nextDouble() - 0.5) * 0.36;
            b.len = 0.30F + rnd.nextFloat() * 0.14F;
            b.wide = 0.13F + rnd.nextFloat() * 0.06F;
            b.pos = impactPoint.add(out.scale(0.3));
            b.prev = b.pos;
            b.vel = out.scale(0.20 + rnd.nextDouble() * 0.18).add(0, 0.07 + rnd.nextDouble() * 0.07, 0);
            blossoms.add(b);
        }
        // Drain streams: seats ringing the target, fixed seed.
        Random seeded = new Random(0x23FBL);
        for (int i = 0; i < DRAIN_STREAMS; i++) {
            // The 0.4 offset turns the stream seats away from the aim axis.
            double a = Math.PI * 2 / DRAIN_STREAMS * i + 0.4;
            Drain d = new Drain();
            d.out = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Seats alternate between low and high on the body.
            d.heightFrac = i % 2 == 0 ? 0.16 + seeded.nextDouble() * 0.18
                    : 0.52 + seeded.nextDouble() * 0.20;
            // Maps stream i to an evenly spaced burst petal, e.g. i=3 gives
            // round(3*24/10)=round(7.2)=7; the modulo keeps the index below BURST_PETALS, so
            // blossoms.get(d.petal) stays in range as long as throwRing has added all burst petals
            // first.
            d.petal = (int) Math.round(i * BURST_PETALS / (double) DRAIN_STREAMS) % BURST_PETALS;
            d.seed = seeded.nextLong();
            drains.add(d);
        }
    }

    /** The start of a drain stream: the target's flank at the seat height. */
    private Vec3 limbSeat(Drain d) {
        double reach = Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.52;
        return new Vec3(targetCenter.x, targetBox.minY + targetBox.getYsize() * d.heightFrac,
                targetCenter.z).add(d.out.scale(reach));
    }

    private void advanceBlossoms() {
        for (Blossom b : blossoms) {
            // prev is updated even for settled petals so render interpolation does not smear them.
            b.prev = b.pos;
            if (b.settled) continue;
            // Drag is applied after gravity, so a fall's speed levels off instead of growing
            // without bound.
            b.vel = b.vel.add(0, -0.02, 0).scale(0.955); // gravity and drag
            b.pos = b.pos.add(b.vel);
            b.roll += b.spin;
            // Land on the target's floor level.
            if (b.pos.y <= floorY + 0.04) {
                b.pos = new Vec3(b.pos.x, floorY + 0.04, b.pos.z);
                b.vel = Vec3.ZERO;
                b.axisA = new Vec3(1, 0, 0); // lie flat
                b.axisB = new Vec3(0, 0, 1);
                b.spin = 0;
                b.settled = true;
            }
        }
    }

    // ================================ RENDER =====================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB box = body();
        Vec3 boot = footAt(swingPhase(t));
        double bodyWidth = widthOf(box);
        // The partial-tick fraction between prev and pos, clamped to [0,1].
        double pt = Math.max(0, Math.min(1, t - age));

        // Vine helix with flowers opening along it.
        if (wrap > 0.03F) {
            Vec3 top = hip(box);
            Vec3 prev = boot;
            // At least 2 segments are drawn, and only wrap of the VINE_STEPS segments, so the vine
            // grows from the boot.
            int steps = Math.max(2, Math.round(VINE_STEPS * wrap)); // the helix grows with wrap
            for (int i = 1; i <= steps; i++) {
                Vec3 next = vinePoint(boot, top, i / (float) VINE_STEPS, t, bodyWidth, 0, 1);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, 0.05F * scale, LEAF, 0.7F * wrap * fade);
                prev = next;
            }
            float bloom = (float) Math.max(0.26, bodyWidth * 0.26);
            for (int f = 0; f < FLOWERS; f++) {
                // A flower appears only from its beat tick onward and then opens fully over 5
                // ticks.
                if (age < FLOWER_BEATS[f]) continue;
                float open = Math.min(1F, (t - FLOWER_BEATS[f]) / 5F) * wrap;
                Vec3 at = vinePoint(boot, top, 0.10F + 0.20F * f, t, bodyWidth, 0, 1);
                Vec3 spine = at.subtract(boot);
                spine = spine.lengthSqr() > 1e-6 ? spine.normalize() : UP;
                flower(buffer, cam, at, spine, open * bloom, open * bloom * 0.44F, 0.85F * open * fade);
            }
        }

        // Orbiting petals.
        for (Blossom b : gathering)
            blossomAt(buffer, cam, b, b.prev.lerp(b.pos, pt), 0.85F * fade);

        // The swing's wake: outer and inner ribbon.
        if (wake.size() > 2 && wakeFade > 0.02F) {
            Vec3[] pts = wake.toArray(new Vec3[0]);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.42F * scale, 0.05F * scale,
                    LEAF, VINE, 0.5F * wakeFade * fade, 0F);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.16F * scale, 0.02F * scale,
                    PETAL_PALE, LEAF, 0.6F * wakeFade * fade, 0F);
        }

        // Impact shock rings.
        if (shock > 0.03F) {
            float span = (float) Math.max(0.9, targetBox.getSize());
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                    span * (0.55F + 2.1F * (1 - shock)), 0.13F * scale, LEAF, 0.5F * shock * fade, 22);
            FxGeometry.ring(buffer, cam, targetCenter.x, floorY + 0.04, targetCenter.z,
                    span * (0.7F + 1.5F * (1 - shock)), 0.26F, VINE, 0.4F * shock * fade, 22);
        }

        // Burst petals — flying, then settled.
        for (Blossom b : blossoms) {
            Vec3 at = b.prev.lerp(b.pos, pt);
            blossomAt(buffer, cam, b, at, (b.settled ? 0.7F : 0.9F) * fade);
        }

        // Drain streams: arcs from the target to their petals, with beads travelling along.
        if (burstTick >= 0 && !drains.isEmpty()) {
            // Streams stay fully visible for DRAIN_TICKS after the impact, then fade over 8 ticks,
            // e.g. t = burstTick+14 gives live = 1-(14-10)/8 = 0.5; clamped to [0,1].
            float live = Math.min(1F, Math.max(0, 1F - (t - burstTick - DRAIN_TICKS) / 8F));
            if (live > 0.02F) {
                for (Drain d : drains) {
                    Blossom b = blossoms.get(d.petal);
                    Vec3 from = limbSeat(d);
                    Vec3[] path = drainPath(from, b.pos, d);
                    FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, 0.11F * scale, 0.04F * scale,
                            GOLD_WARM, GOLD, 0.45F * live * fade, 0.2F * live * fade);
                    for (int k = 0; k < BEADS_PER_STREAM; k++) {
                        // Beads are spaced evenly along the stream, e.g. with 2 beads one is at
                        // phase p and the other at p+0.5, and each makes one full trip every
                        // DRAIN_TICKS ticks.
                        double phase = ((t - burstTick) / DRAIN_TICKS + k / (double) BEADS_PER_STREAM) % 1.0;
                        Vec3 bead = alongPath(path, phase);
                        FxGeometry.sphereBand(buffer, cam, bead, UP, 0.09F * scale,
                                -POLE, POLE, 1, 6,
                                GOLD_WARM, GOLD, 0.7F * live * fade, 0.85F * live * fade);
                    }
                }
            }
        }
    }

    /** Point on the vine helix at fraction {@code k} from the boot to the top. */
    private Vec3 vinePoint(Vec3 boot, Vec3 top, float k, float t, double bodyWidth,
                           double phase, int turns) {
        // A negative turns value reverses handedness; t*0.05 makes the helix turn slowly over
        // time.
        double a = turns * (k * VINE_TURNS * Math.PI * 2) + phase + t * 0.05;
        // At the top the radius shrinks to 55% of its base value.
        double radius = Math.max(0.18, bodyWidth * 0.26) * (1 - k * 0.45); // narrows toward the top
        Vec3 flat = flatDir();
        Vec3 lat = new Vec3(-flat.z, 0, flat.x);
        return boot.lerp(top, k).add(flat.scale(Math.cos(a) * radius))
                .add(lat.scale(Math.sin(a) * radius));
    }

    /** One-apex arc from the seat on the target to the fed petal. */
    private Vec3[] drainPath(Vec3 from, Vec3 to, Drain d) {
        Vec3[] pts = new Vec3[DRAIN_POINTS];
        // Uses the seed's low 3 bits, so the lift lies between 0.35 and 0.70.
        double lift = 0.35 + (d.seed & 7) * 0.05; // per-stream arc height
        for (int i = 0; i < DRAIN_POINTS; i++) {
            double k = i / (double) (DRAIN_POINTS - 1);
            // The sine bump is zero at both ends, so the arc meets its seat and its petal exactly.
            pts[i] = from.lerp(to, k).add(0, Math.sin(k * Math.PI) * lift, 0);
        }
        return pts;
    }

    /** Position at phase {@code k} ∈ [0,1) along a polyline. */
    private Vec3 alongPath(Vec3[] path, double k) {
        // Clamps below 1 so that i+1 never runs past the last point; with 5 points, k=0.5 gives
        // f=2.0, the middle point.
        double f = Math.max(0, Math.min(0.9999, k)) * (path.length - 1);
        int i = (int) f;
        return path[i].lerp(path[i + 1], f - i);
    }

    private void blossomAt(VertexConsumer buffer, Vec3 cam, Blossom b, Vec3 at, float alpha) {
        Vec3 spine = b.axisA.scale(Math.cos(b.roll)).add(b.axisB.scale(Math.sin(b.roll)));
        Vec3 side = b.axisA.scale(-Math.sin(b.roll)).add(b.axisB.scale(Math.cos(b.roll)));
        int rim = FxGeometry.lerpColor(PETAL, GOLD, b.gold);
        int heart = FxGeometry.lerpColor(PETAL_PALE, GOLD_WARM, b.gold);
        petal(buffer, cam, at, spine, side, b.len, b.wide, rim, heart, alpha);
    }

    /** A full flower: {@link #FLOWER_PETALS} petals spoked around the axis + a centre disc. */
    private void flower(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 axis,
                        float len, float wide, float alpha) {
        if (len <= 0.01F) return;
        // The reference is switched near vertical so the cross product never becomes zero.
        Vec3 ref = Math.abs(axis.y) < 0.9 ? UP : new Vec3(1, 0, 0); // perp basis for spoking
        Vec3 u = axis.cross(ref).normalize();
        Vec3 v = axis.cross(u).normalize();
        for (int i = 0; i < FLOWER_PETALS; i++) {
            double a = Math.PI * 2 / FLOWER_PETALS * i;
            Vec3 spine = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
            Vec3 side = u.scale(-Math.sin(a)).add(v.scale(Math.cos(a)));
            petal(buffer, cam, at, spine, side, len, wide, PETAL, PETAL_PALE, alpha);
        }
        FxGeometry.disc(buffer, cam, at, axis, len * 0.30F, 8, GOLD, GOLD_WARM, alpha, alpha * 0.5F);
    }

    /**
     * One petal as two quads meeting at a notch between two tips, with the sides bowed out of
     * the petal plane and a {@code heart} colour at the base.
     */
    private static void petal(VertexConsumer buffer, Vec3 cam, Vec3 base, Vec3 spine, Vec3 side,
                              float length, float width, int rim, int heart, float alpha) {
        Vec3 bowAxis = spine.cross(side); // petal normal
        // A degenerate spine/side pair gives no bow rather than a NaN normal.
        Vec3 bow = bowAxis.lengthSqr() < 1e-9 ? Vec3.ZERO : bowAxis.normalize().scale(width * 0.35);
        Vec3 notch = base.add(spine.scale(length * 0.76)); // notch between the two tips
        Vec3 tipL = base.add(spine.scale(length)).add(side.scale(width * 0.32));
        Vec3 tipR = base.add(spine.scale(length)).subtract(side.scale(width * 0.32));
        Vec3 hipL = base.add(spine.scale(length * 0.45)).add(side.scale(width)).add(bow);
        Vec3 hipR = base.add(spine.scale(length * 0.45)).subtract(side.scale(width)).add(bow);
        FxGeometry.quadShaded(buffer, cam,
                base.x, base.y, base.z, heart, alpha,
                hipL.x, hipL.y, hipL.z, rim, alpha,
                tipL.x, tipL.y, tipL.z, rim, alpha * .8F,
                notch.x, notch.y, notch.z, heart, alpha);
        FxGeometry.quadShaded(buffer, cam,
                base.x, base.y, base.z, heart, alpha,
                notch.x, notch.y, notch.z, heart, alpha,
                tipR.x, tipR.y, tipR.z, rim, alpha * .8F,
                hipR.x, hipR.y, hipR.z, rim, alpha);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (wrap <= 0.03F) return;
        AABB box = body();
        Vec3 boot = footAt(swingPhase(t));
        Vec3 top = hip(box);
        double bodyWidth = widthOf(box);
        int steps = Math.max(2, Math.round(VINE_STEPS * wrap));

        // Two opposite-handed vine strands.
        for (int strand = 0; strand < 2; strand++) {
            // The second strand is offset by half a turn and wound the other way, so the two
            // strands cross.
            double phase = strand == 0 ? 0 : Math.PI;
            int turns = strand == 0 ? 1 : -1;
            Vec3 prev = boot;
            for (int i = 1; i <= steps; i++) {
                float k = i / (float) VINE_STEPS;
                Vec3 next = vinePoint(boot, top, k, t, bodyWidth, phase, turns);
                float girth = (float) Math.max(0.07, bodyWidth * 0.085) * (1 - k * 0.4F);
                FxGeometry.cylinder(fog, cam, prev, next, girth * 1.1F, girth, 6,
                        STEM, VINE, 0.85F * wrap * fade, 0.75F * wrap * fade);
                prev = next;
            }
        }

        // Leaf blades pointing out from the vine.
        float bladeWidth = (float) Math.max(0.06, bodyWidth * 0.06);
        double bladeReach = Math.max(0.28, bodyWidth * 0.28);
        for (int i = 0; i < LEAF_BLADES; i++) {
            float k = (i + 0.5F) / LEAF_BLADES;
            // Blades beyond the grown part of the vine are skipped.
            if (k > wrap) continue;
            Vec3 at = vinePoint(boot, top, k, t, bodyWidth, 0, 1);
            Vec3 outward = at.subtract(boot.lerp(top, k));
            outward = outward.lengthSqr() > 1e-6 ? outward.normalize() : flatDir();
            FxGeometry.shard(fog, cam, at, at.add(outward.scale(bladeReach)).add(0, 0.1, 0),
                    bladeWidth, VINE, LEAF, 0.8F * wrap * fade);
        }
    }
}
