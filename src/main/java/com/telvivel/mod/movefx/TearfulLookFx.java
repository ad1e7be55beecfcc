package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigPose;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>Tearful Look</b>: two beads gather beside the user's face, then shed drops
 * that fall and leave spreading stains on the ground. Rings travel from the
 * face to the target; when the first arrives the target is struck and cowers,
 * and dark wisps drain from its body into a widening pool beneath it.
 *
 * <p><b>Timeline:</b> BRIM (the beads grow) &rarr; SHED (drops fall every few
 * ticks, hoops launch) &rarr; GIVE (the target is struck) &rarr; DRAIN (wisps
 * fall, the pool widens) &rarr; EASE (the pool holds at full).</p>
 */
final class TearfulLookFx extends AbstractMoveFx {

    private static final int PLAIN_WHITE = 0xFFFFFFFF; // bright cores
    private static final int WARM_WHITE = 0xFFFFF4E2;  // hoop crests
    private static final int PALE_TRAIL = 0xFFFFE9A8;  // hoop rims, wisp sparks
    private static final int TEAR = 0xFFEAF2F7;        // the whole water family
    private static final int SPENT = 0xFF6A6E78;       // wisps, their stains, the pool
    private static final int WET = 0xFF2B2E2C;         // dark stains under landed drops

    private static final int NOMINAL = 46;     // the reference pacing
    private static final int BRIM_N = 12;      // the gathering
    private static final int GIVE_N = 26;      // the target gives up here
    private static final int DRAIN_N = 38;     // the drain ends here

    private static final int DROP_GAP = 4;     // ticks between shed drops
    private static final double BEAD_R = 0.055;
    private static final int BEAD_RINGS = 3, BEAD_SIDES = 10;
    private static final double DROP_FALL = 0.022, DROP_DRAG = 0.985;
    private static final int MARK_SPREAD = 6, MAX_MARKS = 14;

    private static final int HOOPS = 3, HOOP_SIDES = 26;
    private static final float HOOP_CROSS_F = 1.0F;   // hoop crossing time relative to the shed phase
    private static final float HOOP_OVERRUN = 0.28F;
    private static final int POOL_SEGS = 16;
    private static final double BED_LIFT = 0.04;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int brimEnd;             // the beads grow until here; shedding starts after
    private final int giveTick;            // the target gives up here
    private final int drainEnd;            // the drain ends

    private final int[] hoopTick = new int[HOOPS];   // launch ticks, staggered so the first arrives at giveTick
    private final float hoopCross;         // ticks to cross from face to target

    /** A drop in flight, or a remembered scar. */
    private static final class Drop {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        double radius;
        int landed;          // -1 while airborne
        double markY;
        Drop() { landed = -1; }
    }

    /** A dark wisp shed from the target during the drain; it falls and rests on the ground. */
    private static final class Wisp {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        double size;
        int age;
        int landed = -1;
    }

    private final List<Drop> drops = new ArrayList<>();
    private final List<Wisp> wisps = new ArrayList<>();

    private float memoT = -1;
    private AABB userDrawn;
    private double userReach;       // largest extent of the drawn user box; kept when the box is missing
    private double casterFloor;
    private double victimHalf;
    private double victimBase;      // bottom of the target, never below the ground under it
    private double victimSpan;      // base to top of the target
    private double victimFloor;

    private float brim;          // 0..1 fatness of the bead
    private float drain;         // 0..1 drain progress

    private boolean given;       // the target has been struck
    private int nextDrop;        // tick of the next shed drop

    TearfulLookFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Pacing scales with duration, but each phase keeps a minimum gap, so even a very short
        // duration still leaves at least eight ticks between the end of the brim and the strike.
        this.brimEnd = Math.max(4, beat(BRIM_N));
        this.giveTick = Math.max(brimEnd + 8, beat(GIVE_N));
        // The drain end is capped at duration - 4 so the ease phase always gets a few ticks. With
        // a very short duration this cap can put drainEnd before giveTick + 6.
        this.drainEnd = Math.min(duration - 4, Math.max(giveTick + 6, beat(DRAIN_N)));
        this.nextDrop = brimEnd + 1;

        // HOOP_CROSS_F is 1.0, so the first hoop launches at brimEnd and reaches the target at
        // giveTick. Example: with brimEnd 12 and giveTick 26, hoopCross is 14.
        this.hoopCross = Math.max(6.0F, HOOP_CROSS_F * (giveTick - brimEnd));
        // Example: with a crossing time of 14 the spacing is round(14 / 3) = 5. The hoops then
        // launch at ticks 12, 17 and 22, and only the first arrives exactly at giveTick.
        int spacing = Math.max(2, Math.round(hoopCross / HOOPS));
        for (int i = 0; i < HOOPS; i++) {
            // The launch tick is clamped to at least 1 because a hoop scheduled at tick 0 or
            // earlier would never match age in onTick, and it would play no launch sound.
            hoopTick[i] = Math.max(1, Math.round(giveTick - hoopCross) + i * spacing);
        }
    }

    private int beat(int n) {
        // This rescales a tick count from the 46-tick reference onto the real duration, never
        // returning less than 1. Example: with a duration of 92, beat(12) is 24.
        return Math.max(1, Math.round(n * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1, v);
    }

    private static float ease(float t) {
        t = clamp01(t);
        // Smoothstep: the slope is zero at both ends, and the input is clamped first, so values
        // outside 0..1 give 0 or 1.
        return t * t * (3 - 2 * t);
    }

    // ------------------------------------------------------------------
    // Geometry
    // ------------------------------------------------------------------

    /** Caches measurements of the posed user and target boxes; recomputed
     * only when {@code t} changes. */
    private void frameAt(float t) {
        // Render and tick both call this, often several times per frame with the same t. The exact
        // float comparison is only meant to skip repeat work for identical t.
        if (t == memoT) return;
        memoT = t;
        casterFloor = casterGround().y;

        // Without a posed box, keep the last reach or estimate it from the source height.
        userDrawn = posedUserBox();
        if (userDrawn != null) {
            userReach = Math.max(userDrawn.getYsize(),
                    Math.max(userDrawn.getXsize(), userDrawn.getZsize()));
        } else if (userReach <= 0) {
            // Dividing the source height above the floor by 0.72 treats the source as sitting at
            // about 72% of the user's height. Example: a source 1.08 above the floor gives a reach
            // of 1.5.
            userReach = Math.max(0.6, (source.y - casterFloor) / 0.72);
        }

        AABB drawn = posedTargetBox();
        // When no posed box exists, the plain target box is used instead, so victim is never null
        // here.
        AABB victim = drawn != null ? drawn : targetBox;
        this.victimHalf = Math.max(0.2, Math.max(victim.getXsize(), victim.getZsize()) * 0.5);
        // The target's base never lies below the ground under it.
        this.victimFloor = groundAt(targetCenter.x, targetCenter.z).y;
        this.victimBase = Math.max(victimFloor, victim.minY);
        // The span is at least 0.5, so a flat or buried target still gives the wisps and hoops a
        // usable height range.
        this.victimSpan = Math.max(0.5, victim.maxY - victimBase);
    }

    private double reach(float t) {
        frameAt(t);
        return Math.max(0.6, userReach);
    }

    private double beadR(float t) {
        return reach(t) * BEAD_R;
    }

    /** The drawn head when it lies within the (inflated) user box, else the mouth. */
    private Vec3 face() {
        Entity u = userEntity();
        if (u != null && userDrawn != null) {
            Vec3 head = RigPose.part(u.getId(), PokemonRig.Role.HEAD);
            // The slack lets a head that pokes slightly out of the box still count. A rig head far
            // outside the box falls back to the mouth.
            double slack = Math.max(0.35, userDrawn.getYsize() * 0.35);
            if (head != null && userDrawn.inflate(slack).contains(head)) return head;
        }
        return mouth();
    }

    private Vec3 flatDir() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // When aiming straight up or down, the horizontal direction has no length, so +X is used
        // to keep the lateral offset defined.
        return flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1, 0, 0);
    }

    /** A bead position in front of the face on one side ({@code side} = &plusmn;1),
     * bobbing slightly. */
    private Vec3 beadAt(int side, float t) {
        Vec3 f = face();
        Vec3 fwd = flatDir();
        Vec3 lat = new Vec3(-fwd.z, 0, fwd.x);
        double r = beadR(t);
        // The side term offsets the phase, so the two beads bob out of step with each other.
        double bob = Math.sin(t * 0.22 + side) * r * 0.25;
        return f.add(fwd.scale(r * 1.4)).add(lat.scale(side * r * 1.6))
                .add(0, -r * 0.5 + bob, 0);
    }

    /** Progress of hoop {@code i}: 0 at launch, 1 on reaching the target,
     * beyond 1 while it fades out. */
    private float hoopRun(int i, float t) {
        // This value is unclamped: it is negative before launch and grows past 1 after arrival.
        // Callers filter on the range they need.
        return (t - hoopTick[i]) / hoopCross;
    }

    private Vec3 hoopAt(int i, float t) {
        float k = hoopRun(i, t);
        Vec3 from = face();
        Vec3 to = new Vec3(targetCenter.x, victimBase + victimSpan * 0.66, targetCenter.z);
        return from.lerp(to, k);
    }

    // ------------------------------------------------------------------
    // Simulation
    // ------------------------------------------------------------------

    @Override
    protected void onTick() {
        frameAt(age);

        // Opening cue.
        if (age == 1) {
            sound(source, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.34F, 1.05F);
        }

        // The phases are checked in this order so that a drop shed on the giveTick can still
        // coexist with the strike in the same tick.
        if (age <= brimEnd) {
            brimAct();
        }
        if (age > brimEnd && age <= drainEnd) {
            shedAct();
        }
        for (int i = 0; i < HOOPS; i++) {
            if (age == hoopTick[i]) {
                sound(face(), SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.22F, 1.35F - i * 0.12F);
            }
        }

        // The given flag makes the strike happen exactly once, even if age skips past giveTick.
        if (age >= giveTick && !given) {
            giveUp();
        }
        if (given && age <= drainEnd) {
            drainAct();
        }
        if (age > drainEnd) {
            easeAct();
        }

        advanceDrops();
        advanceWisps();
    }

    /** The beads grow; motes drip from them. */
    private void brimAct() {
        float k = (float) age / brimEnd;
        brim = ease(k);
        gatherSelf(0.25F + 0.35F * k);

        if (age % 4 == 0) {
            sound(face(), SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.16F, 1.2F + k * 0.35F);
        }
        // Motes drip off alternating sides.
        if (age % 2 == 0) {
            // The side chosen here alternates with every mote (which fall on even ticks), giving
            // +1 at multiples of 4 and -1 otherwise.
            Vec3 at = beadAt(age % 4 == 0 ? 1 : -1, age);
            mote(at.add(jitter(beadR(age) * 0.7)), jitter(0.01).add(0, -0.01, 0),
                    9 + rnd.nextInt(5), 0.03F * scale, TEAR, PLAIN_WHITE, 0.002F, 0.96F);
        }
    }

    /** Sheds a drop from alternating sides every {@link #DROP_GAP} ticks. */
    private void shedAct() {
        gatherSelf(0.3F);
        if (age < nextDrop) {
            return;
        }
        // nextDrop is set from the current age rather than added to the old value, so a tick that
        // arrives late does not cause a burst of catch-up drops.
        nextDrop = age + DROP_GAP;
        // The side flips every DROP_GAP ticks, so consecutive drops come from opposite beads.
        int side = ((age / DROP_GAP) % 2 == 0) ? 1 : -1;
        Vec3 from = beadAt(side, age);

        Drop d = new Drop();
        d.pos = from;
        d.prev = from;
        // Tip-off, not lob: a drop falls off the bead, it is not thrown.
        d.vel = new Vec3(0, -0.02, 0).add(jitter(0.006));
        d.radius = beadR(age) * (0.75 + rnd.nextDouble() * 0.35);
        drops.add(d);
        sound(from, SoundEvents.NOTE_BLOCK_HARP.value(), 0.16F, 1.55F);
    }

    private void advanceDrops() {
        for (Drop d : drops) {
            if (d.landed >= 0) {
                continue;   // a scar waits on the ground
            }
            d.prev = d.pos;
            // Gravity is applied before drag, so the terminal speed is about DROP_FALL * DROP_DRAG
            // / (1 - DROP_DRAG), roughly 1.45 blocks per tick.
            d.vel = d.vel.add(0, -DROP_FALL, 0).scale(DROP_DRAG);
            Vec3 next = d.pos.add(d.vel);

            // The surface under the drop, falling back to the caster's floor.
            double floor = surfaceUnder(next.x, next.z, casterFloor);
            // A drop lands when its lower edge reaches the surface, but it rests at BED_LIFT
            // rather than at its radius, so its scar sits just above the ground.
            if (next.y <= floor + d.radius) {
                d.pos = new Vec3(next.x, floor + BED_LIFT, next.z);
                d.markY = floor + BED_LIFT;
                // landed holds the tick of landing. Scars use it to time their spread, and -1
                // means the drop is still falling.
                d.landed = age;
                d.vel = Vec3.ZERO;
                sound(d.pos, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.3F,
                        1.25F + rnd.nextFloat() * 0.25F);
                // Splash motes.
                for (int k = 0; k < 4; k++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    mote(d.pos.add(0, 0.02, 0),
                            new Vec3(Math.cos(a) * 0.035, 0.045 + rnd.nextDouble() * 0.02,
                                    Math.sin(a) * 0.035),
                            7 + rnd.nextInt(4), 0.024F * scale, TEAR, PLAIN_WHITE, 0.01F, 0.92F);
                }
                continue;
            }
            d.pos = next;
        }

        // Keep at most MAX_MARKS drops: oldest scars leave first.
        while (drops.size() > MAX_MARKS) {
            drops.remove(0);
        }
    }

    /** Strikes the target once; it cowers. */
    private void giveUp() {
        given = true;
        strikeTarget(0.35F, React.COWER);
        traumaNear(0.03F, 12);
        sound(targetCenter, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.38F, 0.95F);
        sound(targetCenter, SoundEvents.ALLAY_ITEM_TAKEN, 0.3F, 0.85F);
    }

    /** The drain: the pool widens and dark wisps leave the target's body. */
    private void drainAct() {
        drain = ease((float) (age - giveTick) / Math.max(1, drainEnd - giveTick));
        if ((age - giveTick) % 5 == 0) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.2F,
                    Math.max(0.6F, 1.1F - drain * 0.45F));
        }

        // Two passes on alternating ticks: pass 0 from the lower body, pass 1 from the upper.
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 runs on even ticks and pass 1 on odd ticks, so one wisp spawns per tick.
            if (age % 2 != pass) {
                continue;
            }
            Wisp w = new Wisp();
            Vec3 at = onTargetBody();
            double k = (at.y - victimBase) / Math.max(0.1, victimSpan);
            // A random body point in the wrong band is moved into the band for its pass (lower:
            // 18% to 46% of the span, upper: 62% to 92%), keeping its x and z.
            if (pass == 0 ? k > 0.55 : k < 0.50) {
                at = new Vec3(at.x,
                        victimBase + victimSpan * (pass == 0
                                ? 0.18 + rnd.nextDouble() * 0.28
                                : 0.62 + rnd.nextDouble() * 0.30),
                        at.z);
            }
            w.pos = at;
            w.prev = at;
            w.vel = new Vec3(0, -0.012, 0).add(jitter(0.01));
            w.size = victimHalf * (0.14 + rnd.nextDouble() * 0.10);
            wisps.add(w);
        }
    }

    /** After the drain: the pool holds at full, with an occasional note. */
    private void easeAct() {
        drain = 1.0F;
        if ((age - drainEnd) % 7 == 0) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_HARP.value(), 0.16F, 0.8F);
        }
    }

    private void advanceWisps() {
        Iterator<Wisp> it = wisps.iterator();
        while (it.hasNext()) {
            Wisp w = it.next();
            w.age++;
            if (w.landed >= 0) {
                // Landed wisps are compared against the effect age, not their own age, so they
                // stay for 40 ticks after landing.
                if (age - w.landed > 40) {
                    it.remove();   // landed wisps are dropped after 40 ticks
                }
                continue;
            }
            w.prev = w.pos;
            w.vel = w.vel.add(0, -0.01, 0).scale(0.965);
            Vec3 next = w.pos.add(w.vel);
            // Wisps fall back to the target's floor rather than the caster's, since they spawn on
            // the target.
            double floor = surfaceUnder(next.x, next.z, victimFloor);
            if (next.y <= floor + 0.04) {
                w.pos = new Vec3(next.x, floor + 0.04, next.z);
                w.vel = Vec3.ZERO;
                w.landed = age;
                continue;
            }
            w.pos = next;
        }
    }

    // ------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float t) {
        frameAt(t);
        drawBeads(buffer, cam, camLeft, camUp, t);
        drawDrops(buffer, cam, camLeft, camUp, t);
        drawHoops(buffer, cam, t);
        drawWisps(buffer, cam, camLeft, camUp, t);
        drawPool(buffer, cam, t);
    }

    /** Dark stains under landed drops. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float t) {
        for (Drop d : drops) {
            if (d.landed < 0) {
                continue;
            }
            float spread = clamp01((t - d.landed) / MARK_SPREAD);
            float r = (float) (d.radius * (1.4 + 1.6 * ease(spread)));
            FxGeometry.disc(fog, cam, new Vec3(d.pos.x, d.markY, d.pos.z), UP,
                    r, 12, WET, WET, 0.34F * fade, 0);
        }
    }

    /** The two beads beside the face, growing with the brim; hidden after the drain. */
    private void drawBeads(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t > drainEnd) return;
        float a = (0.35F + 0.45F * brim) * fade;
        if (a <= 0.02F) return;
        float r = (float) (beadR(t) * (0.45 + 0.55 * brim));
        for (int s = -1; s <= 1; s += 2) {
            Vec3 at = beadAt(s, t);
            FxGeometry.sphereBand(buffer, cam, at, UP, r,
                    -(float) (Math.PI / 2), (float) (Math.PI / 2), BEAD_RINGS, BEAD_SIDES,
                    TEAR, PLAIN_WHITE, 0.45F * a, 0.8F * a);
            // A small glint.
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    r * 1.7F, r * 0.45F, 4, PLAIN_WHITE, TEAR, 0.2F * a, t * 0.1F);
        }
    }

    /** Drops in flight (each a teardrop) and their scars. */
    private void drawDrops(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // pt is the fraction of the tick elapsed, used to interpolate between prev and pos. It is
        // clamped so a stale t does not extrapolate.
        float pt = clamp01(t - age);
        for (Drop d : drops) {
            if (d.landed >= 0) {
                // The scar: a spreading ring on the ground.
                float spread = clamp01((t - d.landed) / MARK_SPREAD);
                float r = (float) (d.radius * (1.2 + 1.4 * ease(spread)));
                FxGeometry.ringDir(buffer, cam, d.pos.x, d.markY + 0.005, d.pos.z, UP,
                        r, (float) (d.radius * 0.35), TEAR,
                        0.26F * (1.0F - spread * 0.6F) * fade, 14);
                continue;
            }
            Vec3 at = d.prev.lerp(d.pos, pt);
            // The tail points against the velocity. A stopped drop falls back to pointing up so
            // normalize is never called on a zero vector.
            Vec3 back = d.vel.lengthSqr() > 1.0E-8 ? d.vel.normalize().scale(-1) : UP;
            float r = (float) d.radius;
            // The round head.
            FxGeometry.sphereBand(buffer, cam, at, UP, r, -(float) (Math.PI / 2),
                    (float) (Math.PI / 2), BEAD_RINGS, BEAD_SIDES, TEAR, PLAIN_WHITE,
                    0.5F * fade, 0.85F * fade);
            // The tapered tail trailing behind the fall.
            FxGeometry.cylinder(buffer, cam, at, at.add(back.scale(r * 2.6)),
                    r * 0.85F, 0, 8, TEAR, PLAIN_WHITE, 0.55F * fade, 0);
            FxGeometry.segment(buffer, cam, camLeft, camUp, at, at.add(back.scale(r * 3.4)),
                    r * 0.35F, PLAIN_WHITE, 0.3F * fade);
        }
    }

    /** The hoops: rings travelling from the face to the target, widening as they
     * go, then fading out past arrival. */
    private void drawHoops(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 axis = dir.lengthSqr() > 1.0E-6 ? dir.normalize() : flatDir();
        for (int i = 0; i < HOOPS; i++) {
            float k = hoopRun(i, t);
            // Hoops are skipped before launch and once past the overrun. At k = 1 + HOOP_OVERRUN
            // the alpha would already be 0.
            if (k <= 0 || k > 1 + HOOP_OVERRUN) continue;
            Vec3 at = hoopAt(i, t);
            // The radius keeps growing during the overrun.
            float open = Math.min(k, 1 + HOOP_OVERRUN);
            float r = (float) (beadR(t) * 2.0 + (victimHalf * 2.1 + reach(t) * 0.35) * open);
            float a = (0.30F - 0.16F * Math.min(1, k)) * fade;
            // Fade out over the overrun.
            if (k > 1) {
                // Example: with k = 1.14 and an overrun of 0.28, the alpha is halved.
                a *= 1.0F - (k - 1) / HOOP_OVERRUN;
            }
            if (a <= 0.015F) continue;
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis, r,
                    (float) (r * 0.10), FxGeometry.lerpColor(PALE_TRAIL, WARM_WHITE,
                            Math.min(1, k)), a, HOOP_SIDES);
            // Faint fill.
            FxGeometry.disc(buffer, cam, at, axis, r * 0.92F, HOOP_SIDES, WARM_WHITE, PALE_TRAIL,
                    0.05F * a, 0.16F * a);
        }
    }

    /** Falling wisps and the stains they leave. */
    private void drawWisps(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float pt = clamp01(t - age);
        for (Wisp w : wisps) {
            if (w.landed >= 0) {
                // Landed: a stain that widens and fades.
                float rest = clamp01((t - w.landed) / 12);
                float a = 0.26F * (1.0F - rest * 0.45F) * fade;
                FxGeometry.disc(buffer, cam, w.pos, UP, (float) (w.size * (1.0 + 0.9 * rest)),
                        10, SPENT, SPENT, a, 0);
                continue;
            }
            Vec3 at = w.prev.lerp(w.pos, pt);
            // w.age is incremented before the first draw, so a new wisp starts at one third of its
            // alpha.
            float a = 0.34F * clamp01(w.age / 3.0F) * fade;   // fade in over the first ticks
            FxGeometry.segment(buffer, cam, camLeft, camUp, at, at.add(0, w.size * 0.9, 0),
                    (float) w.size * 0.55F, SPENT, a);
            FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    (float) w.size * 0.5F, SPENT, PALE_TRAIL, a * 0.7F);
        }
    }

    /** The pool: a ring around the target, widening with the drain; each segment
     * sits {@link #BED_LIFT} above the surface under its midpoint. */
    private void drawPool(VertexConsumer buffer, Vec3 cam, float t) {
        if (!given || drain <= 0.02F) {
            return;
        }
        float a = 0.20F * drain * fade;
        if (a <= 0.02F) return;
        frameAt(t);

        double r = victimHalf * (0.7 + 0.65 * drain);
        double step = Math.PI * 2 / POOL_SEGS;
        for (int i = 0; i < POOL_SEGS; i++) {
            double a0 = step * i, a1 = a0 + step;
            double mid = a0 + step * 0.5;
            double x = targetCenter.x + Math.cos(mid) * r;
            double z = targetCenter.z + Math.sin(mid) * r;
            // Each arc is lifted to the surface under its midpoint, so the pool follows uneven
            // ground in POOL_SEGS steps.
            double y = surfaceUnder(x, z, victimFloor) + BED_LIFT;
            FxGeometry.ringArc(buffer, cam, targetCenter.x, y, targetCenter.z,
                    (float) r, (float) (r * 0.40), a0, a1, SPENT, a, 2);
        }
    }
}
