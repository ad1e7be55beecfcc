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
 * "Anchor Shot" — an iron anchor is conjured and swung on a chain around the caster's
 * hand, thrown in a lofted arc to bite into the target, held while the chain pulls
 * taut, and then hauled once with a ripple running down the chain.
 */
final class AnchorShotFx extends AbstractMoveFx {
    // Palette — iron and rust.
    private static final int RUST = 0xFF8C4A24;
    private static final int RUST_DEEP = 0xFF3A1C0C;
    private static final int IRON = 0xFF56524C;
    private static final int IRON_DEEP = 0xFF1E1C1A;
    private static final int TARNISH = 0xFF49C79A;
    private static final int GLINT = 0xFFE4FFF2;

    // Beat windows, design @54 ticks — scaled to this cast's real span.
    private static final int SWING_END = 14;
    private static final int FLIGHT_END = 26;
    private static final int BITE_TICK = 26;
    private static final int TAUT_TICKS = 5;
    private static final int GRIND_END = 38;
    private static final int HAUL_TICK = 40;
    private static final int MOVE_END = 54;

    private static final int LINKS = 24;
    private static final int LINK_SEGS = 3;
    private static final int LINK_SIDES = 3;
    private static final int SHANK_SIDES = 7;
    private static final int ARM_SEGS = 4;
    private static final int CORD_POINTS = 11;
    private static final int FLAKES = 12;
    private static final int FLAKE_LIFE = 16;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A rust chunk knocked loose at the bite — it flies, tumbles, and settles on the
     *  floor until its life runs out. */
    private static final class Flake {
        Vec3 pos, prev, vel; // vel: outward + up, then gravity
        float hx, hy, hz;
        long seed;
        double yaw, spin; // tumble angle; spin = rad/tick
        int age, life;
        boolean down;
    }

    private final List<Flake> flakes = new ArrayList<>();

    private final Vec3 lateral; // world-horizontal, ⊥ dir — the swing plane's in-line axis
    private final double bodyW; // target hitbox size
    private final double linkLen; // length of one chain link, from the caster's height
    private final float beatScale; // shrinks the choreography when the cast is short

    private double floorY; // floor height the chain and flakes stay above
    private Vec3 release; // anchor's first airborne point — the arc starts here
    private Vec3 biteOffset; // centre→impact, locked at the strike
    private Vec3 biteAxis = UP; // the anchor's shank axis once it has bitten
    private double spin; // shank roll around the lateral axis (tumble)
    private double spinRate = 0.18;
    private float snap; // impact flash strength, decaying
    private float haul; // haul ripple strength, decaying
    private boolean cast, bit, hauled;
    private int lastClack = -1;

    AnchorShotFx(Vec3 src, Entity target, Vec3 aimPoint, float scale, int duration) {
        super(src, target, aimPoint, scale, duration);
        this.bodyW = Math.max(1.0, targetBox.getSize());
        this.floorY = targetBox.minY;
        Vec3 lat = dir.cross(UP);
        // When the aim direction is vertical, dir × UP vanishes, so a fixed world X axis stands
        // in. Without it, normalize would be applied to a near-zero vector.
        this.lateral = lat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : lat.normalize();
        // link length scales with the caster's height above the target's feet.
        double h = Math.max(0.9, src.y - targetBox.minY) * 1.25;
        this.linkLen = Math.max(0.16, Math.min(0.60, h / 14.0));
        // beatScale is duration over the 54-tick design span, clamped to 0.5..1. A 27-tick cast
        // gives 0.5, and anything of 54 ticks or more plays at design speed. Shorter casts never
        // compress below half, so late beats can fall past the end.
        this.beatScale = Math.max(0.5F, Math.min(1.0F, duration / (float) MOVE_END));
    }

    private double casterH() {
        // This uses the same formula as the constructor's h, but against the live floorY, which
        // onTick refreshes from ground() every tick. Everything sized by casterH therefore follows
        // the floor as it changes.
        return Math.max(0.9, source.y - floorY) * 1.25;
    }

    private int beat(int designTick) {
        // Rounds the scaled tick and never returns 0, so a beat can never land before the first
        // tick. With beatScale 0.5, SWING_END 14 maps to 7 and HAUL_TICK 40 maps to 20.
        return Math.max(1, Math.round(designTick * beatScale));
    }

    private float beatF(int designTick) {
        // This is the unrounded partner of beat(), used for render-time math with partial ticks.
        // It can sit up to half a tick away from the integer beat() that onTick uses for the same
        // design tick.
        return designTick * beatScale;
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    private static double ease(double t) {
        return t * t * (3 - 2 * t);
    }

    /** Rodrigues: rotate {@code p} about the unit {@code axis} by {@code angle}. */
    private static Vec3 rot(Vec3 p, Vec3 axis, double angle) {
        if (angle == 0) return p;
        double c = Math.cos(angle), s = Math.sin(angle);
        // Rodrigues form is p·cos + (axis×p)·sin + axis(axis·p)(1−cos). It is only correct when
        // axis is unit length; lateral always is, since the constructor normalizes it or
        // substitutes (1,0,0).
        return p.scale(c).add(axis.cross(p).scale(s)).add(axis.scale(axis.dot(p) * (1 - c)));
    }

    private Vec3 hand() {
        return orbAnchor(source.add(dir.scale(casterH() * 0.18)).subtract(0, casterH() * 0.18, 0));
    }

    /** Where the anchor BITES — the body point it struck, kept above the floor. Falls
     *  back to the impact point until the strike has happened. */
    private Vec3 bitePoint() {
        if (biteOffset == null) return impactPoint;
        Vec3 p = targetCenter.add(biteOffset);
        // The bite is held at least 0.45 body widths above the floor, so a low impact point does
        // not bury the planted anchor.
        return new Vec3(p.x, Math.max(p.y, floorY + bodyW * 0.45), p.z);
    }

    private double swingRadius(float t) {
        double out = ease(Math.min(1.0, t / (double) beat(SWING_END)));
        double headroom = Math.max(0.6, hand().y - floorY - 0.3);
        // The radius cap headroom/0.86 matches the 0.86 vertical weight of the swing plane in
        // anchorAt. The lowest point of the circle therefore stays about 0.3 above the floor, with
        // a minimum headroom of 0.6.
        return Math.min(casterH() * (0.40 + 1.15 * out), headroom / 0.86);
    }

    /** The anchor's position this tick: a widening swing around the hand, a lofted
     *  flight from the release, then a stick to the bite. */
    private Vec3 anchorAt(float t) {
        // Both conditions are required. Before onTick sets bit, a render frame at or past the bite
        // time keeps showing the flight path instead of snapping to a bite point that has not been
        // chosen yet.
        if (t >= beatF(BITE_TICK) && bit) return bitePoint();
        // release is set only on the first throw tick, so until then the swing continues even
        // after SWING_END in render time.
        if (t >= beatF(SWING_END) && release != null) {
            double prog = clamp01((t - beatF(SWING_END)) / Math.max(1f, beatF(FLIGHT_END) - beatF(SWING_END)));
            Vec3 to = bit ? bitePoint() : impactPoint;
            Vec3 line = release.lerp(to, ease(prog));
            // The lob is 14% of the flight distance, at least 0.5, and sin(πu) makes it zero at
            // both ends. A 10-block throw peaks 1.4 above the straight line.
            double lob = Math.max(0.5, release.distanceTo(to) * 0.14) * Math.sin(prog * Math.PI);
            return new Vec3(line.x, Math.max(line.y + lob, floorY + bodyW * 0.50), line.z);
        }
        // working swing — an accelerating circle around the hand that widens as it winds up.
        double r = swingRadius(t);
        // The angle grows quadratically, so the swing speeds up: about 0.26 rad per tick at the
        // start, adding 0.056 rad per tick each tick.
        double th = t * 0.26 + t * t * 0.028;
        Vec3 plane = UP.scale(0.86).add(dir.scale(0.51)).normalize();
        return hand().add(lateral.scale(Math.cos(th) * r)).add(plane.scale(Math.sin(th) * r));
    }

    /** The shank's axis this tick: tumbles about {@link #lateral} while swinging and in
     *  flight, and holds the impact-time axis once it has bitten. */
    private Vec3 anchorAxis(float t) {
        if (bit && t >= beatF(BITE_TICK)) return biteAxis;
        // spin already counts whole ticks, so t − age adds only the partial-tick fraction of
        // spinRate. This keeps the tumble smooth between ticks.
        return rot(UP, lateral, spin + spinRate * Math.max(0, t - age));
    }

    /** How far the middle of the chain sags this tick: a light droop while swinging, a
     *  big swell mid-flight, then drawn taut over a few ticks after the bite. */
    private double slack(float t) {
        if (t < beatF(SWING_END)) return casterH() * 0.10;
        // !bit keeps the flight sag in place if rendering reaches the bite time before onTick has
        // locked the bite.
        if (t < beatF(BITE_TICK) || !bit) {
            // airborne: the sag peaks mid-flight and eases toward both ends.
            double u = clamp01((t - beatF(SWING_END)) / Math.max(1f, beatF(BITE_TICK) - beatF(SWING_END)));
            return casterH() * (0.32 + 0.62 * Math.sin(u * Math.PI));
        }
        // caught: the sag straightens out after the bite.
        double taut = Math.min(1.0, (t - beatF(BITE_TICK)) / (double) TAUT_TICKS);
        return casterH() * 0.34 * (1.0 - ease(taut));
    }

    private Vec3 chainAt(double u, float t) { return chainAt(hand(), anchorAt(t), u, t); }

    /**
     * A point at {@code u} along the chain: the straight line between the ends sagged by
     * {@link #slack}, kept above the floor, with a wave running down it from the anchor
     * toward the hand while the haul is active.
     */
    private Vec3 chainAt(Vec3 source, Vec3 anchor, double u, float t) {
        Vec3 line = source.lerp(anchor, u);
        double s = slack(t);
        double lower = Math.sin(u * Math.PI) * s;
        // keep the chain above the floor.
        double y = Math.max(floorY + 0.14, line.y - lower);
        if (haul > 0.02F) {
            // The ripple centre n starts at the anchor end (u = 1) at the haul and moves 0.11 of
            // the chain toward the hand each tick. It reaches the hand after about 9 ticks.
            double n = 1.0 - (t - beatF(HAUL_TICK)) * 0.11;
            double side = (u - n) * 5.0;
            // This is a Gaussian envelope around n. The wave is multiplied by haul, which decays
            // by 0.90 per tick, and it is skipped once haul drops below 0.02.
            double rip = Math.exp(-side * side);
            Vec3 bead = lateral.scale(Math.sin(side * 3.1) * casterH() * 0.09 * rip * haul);
            return new Vec3(line.x + bead.x, y + Math.sin(side * 3.1) * casterH() * 0.05 * rip * haul,
                    line.z + bead.z);
        }
        return new Vec3(line.x, y, line.z);
    }

    private int linkCount(float t) { return linkCount(hand(), anchorAt(t), t); }

    /** Links along the chain — enough to cover the sagging length, capped at {@link #LINKS}. */
    private int linkCount(Vec3 source, Vec3 anchor, float t) {
        // The straight distance is stretched by the sag. A slack of 0.8 adds 20%, so more links
        // are needed to cover the drooping curve.
        double d = source.distanceTo(anchor) * (1.0 + slack(t) * 0.25);
        return Math.max(1, Math.min(LINKS, (int) Math.round(d / linkLen)));
    }

    /** On a miss there is no body point to bite. */
    @Override
    protected void onMissed() { biteOffset = null; }

    @Override
    protected void onTick() {
        // The floor is re-read every tick, and casterH, bitePoint and the flake landing all follow
        // it.
        floorY = ground().y;
        spin += spinRate;
        snap *= 0.86F;
        if (haul > 0) haul *= 0.90F;

        if (age <= beat(SWING_END)) {
            // ---- conjure the anchor and swing it up: metal motes around it, a clack
            //      each time the chain gains a link.
            gatherSelf(0.6F);
            if (age == 1) {
                sound(hand(), SoundEvents.ANVIL_PLACE, 0.9F, 0.55F);
                sound(hand(), SoundEvents.CHAIN_PLACE, 0.8F, 0.65F);
                sound(hand(), SoundEvents.NETHERITE_BLOCK_PLACE, 0.6F, 0.5F);
            }
            // The tumble rate ramps with age during the swing, so by tick 14 it is about 0.49 rad
            // per tick.
            spinRate = 0.18 + age * 0.022;
            int pips = linkCount(age);
            // linkCount grows as the swing radius widens, so one clack plays per change in link
            // count, rising in pitch as links are added.
            if (pips != lastClack) {
                lastClack = pips;
                sound(anchorAt(age), SoundEvents.CHAIN_PLACE, 0.5F, 0.75F + pips * 0.05F);
            }
            if (age % 2 == 0) sound(hand(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.35F, 0.6F + age * 0.05F);
            Vec3 a = anchorAt(age);
            for (int i = 0; i < 2; i++) {
                mote(a.add(jitter(casterH() * 0.16)), jitter(0.03), 9 + rnd.nextInt(5),
                        0.045F * scale, TARNISH, RUST, 0.004F, 0.94F);
            }
            return;
        }

        if (age < beat(BITE_TICK)) {
            // ---- the throw: release sounds, a brace, and a wake streaming off the anchor.
            if (!cast) {
                cast = true;
                // The release point is sampled at the previous tick, the last true swing position.
                // This makes the flight start exactly where the swing ended.
                release = anchorAt(age - 1);
                spinRate = 0.42;
                thrustSelf(0.0F);
                sound(hand(), SoundEvents.MACE_SMASH_AIR, 0.85F, 1.60F);
                sound(hand(), SoundEvents.CHAIN_PLACE, 0.9F, 0.55F);
                sound(hand(), SoundEvents.WIND_CHARGE_THROW, 0.7F, 0.8F);
            }
            braceSelf(0.45F);
            Vec3 a = anchorAt(age);
            if (age % 2 == 0) sound(a, SoundEvents.CHAIN_PLACE, 0.4F, 0.55F + rnd.nextFloat() * 0.25F);
            for (int i = 0; i < 2; i++) {
                mote(a.add(jitter(casterH() * 0.20)), dir.scale(-0.05).add(jitter(0.03)),
                        8 + rnd.nextInt(5), 0.05F * scale, TARNISH, IRON, 0.006F, 0.94F);
            }
            if (age % 3 == 0) {
                puff(chainAt(0.5, age), new Vec3(0, 0.015, 0), 18 + rnd.nextInt(8),
                        0.18F, 0.02F, IRON_DEEP, 0.16F);
            }
            return;
        }

        // ---- the bite: the anchor locks onto the body point, the target is struck and
        //      shaken, and flakes, sparks and dust burst off the impact.
        if (!bit) {
            bit = true;
            snap = 1.0F;
            // The bite is stored relative to targetCenter, so the planted anchor follows a moving
            // target. onMissed clears it, and bitePoint then falls back to impactPoint.
            biteOffset = impactPoint.subtract(targetCenter);
            // the shank leans back along the throw, crown up.
            biteAxis = dir.scale(-0.82).add(0, 0.57, 0).normalize();
            strikeTarget(1.5F, React.SNAP);
            traumaNear(0.8F, 38);
            sound(bitePoint(), SoundEvents.ANVIL_LAND, 1.0F, 0.82F);
            sound(bitePoint(), SoundEvents.NETHERITE_BLOCK_BREAK, 0.95F, 0.60F);
            sound(bitePoint(), SoundEvents.IRON_GOLEM_DAMAGE, 0.85F, 0.70F);
            sound(bitePoint(), SoundEvents.CHAIN_HIT, 0.9F, 0.5F);
            knockLoose(bitePoint(), FLAKES);
            for (int i = 0; i < 30; i++) { // shrapnel off the planted anchor
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(bitePoint(), out.scale(0.20 + rnd.nextDouble() * 0.34).add(0, 0.12, 0),
                        13 + rnd.nextInt(10), 0.06F * scale, rnd.nextInt(3) == 0 ? GLINT : TARNISH,
                        RUST, 0.024F, 0.95F);
            }
            for (int i = 0; i < 9; i++) { // dust puffs around the bite
                puff(bitePoint().add(jitter(bodyW * 0.4)), jitter(0.04).add(0, 0.04, 0),
                        22 + rnd.nextInt(10), 0.32F, 0.045F, IRON_DEEP, 0.30F);
            }
        }

        // ---- the chain pulls taut: a clatter runs from the anchor back to the hand,
        //      ending in a jolt at the caster.
        if (age > beat(BITE_TICK) && age <= beat(BITE_TICK) + TAUT_TICKS) {
            pressTarget(0.7F);
            // u goes from 0.2 to 1, so the clatter point walks from the anchor end (u = 1 − u) to
            // the hand, and its pitch rises along the way.
            float u = (age - beat(BITE_TICK)) / (float) TAUT_TICKS;
            Vec3 p = chainAt(1.0 - u, age);
            sound(p, SoundEvents.CHAIN_HIT, 0.55F, 0.8F + u * 0.85F);
            for (int i = 0; i < 3; i++) {
                mote(p.add(jitter(bodyW * 0.1)), jitter(0.05), 9 + rnd.nextInt(5),
                        0.05F * scale, GLINT, TARNISH, 0.004F, 0.93F);
            }
            if (age == beat(BITE_TICK) + TAUT_TICKS) {
                snap = Math.max(snap, 0.8F);
                traumaNear(0.3F, 30);
                sound(hand(), SoundEvents.CHAIN_HIT, 0.9F, 0.5F);
                sound(hand(), SoundEvents.SHIELD_BLOCK, 0.6F, 0.6F);
            }
        }

        // ---- the hold: the anchor keeps its bite while the chain rattles, with a grind
        //      just before the haul.
        if (age > beat(BITE_TICK) + TAUT_TICKS && age < beat(HAUL_TICK)) {
            pressTarget(0.45F);
            if (age % 4 == 0) {
                sound(chainAt(0.5, age), SoundEvents.CHAIN_HIT, 0.25F, 0.55F + rnd.nextFloat() * 0.2F);
            }
            if (age == beat(GRIND_END)) sound(bitePoint(), SoundEvents.GRINDSTONE_USE, 0.6F, 0.7F);
        }

        // ---- the HAUL: the caster braces and yanks, the target is struck again, and a
        //      ripple runs down the chain.
        if (age >= beat(HAUL_TICK) && !hauled) {
            hauled = true;
            haul = 1.0F;
            snap = Math.max(snap, 0.55F);
            braceSelf(1.0F);
            pressTarget(1.0F);
            strikeTarget(0.6F, React.SNAP);
            traumaNear(0.32F, 30);
            sound(hand(), SoundEvents.ANVIL_USE, 0.85F, 0.60F);
            sound(bitePoint(), SoundEvents.CHAIN_HIT, 0.9F, 0.62F);
            sound(bitePoint(), SoundEvents.IRON_GOLEM_ATTACK, 0.7F, 0.65F);
            // only shed more flakes if they have time to live out before the move ends
            if (age + 16 <= duration) knockLoose(bitePoint(), 6);
            for (int i = 0; i < 16; i++) { // sparks off the bite
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).normalize();
                mote(bitePoint().add(out.scale(bodyW * 0.15)),
                        out.scale(0.14).add(dir.scale(-0.10)).add(0, 0.10, 0),
                        14 + rnd.nextInt(8), 0.055F * scale, TARNISH, RUST, 0.02F, 0.95F);
            }
        }

        if (hauled) {
            pressTarget(0.35F);
            if (age % 5 == 0) sound(chainAt(0.35, age), SoundEvents.CHAIN_HIT, 0.22F, 0.5F + rnd.nextFloat() * 0.25F);
        }

        advanceFlakes();
    }

    /**
     * Knock a few rust chunks loose at the bite — they fly out, tumble, arc over and
     * settle on the floor.
     */
    private void knockLoose(Vec3 from, int n) {
        for (int i = 0; i < n; i++) {
            Flake f = new Flake();
            f.pos = from.add(jitter(bodyW * 0.22));
            f.prev = f.pos;
            // a burst around the aim line, nudged back toward the caster and upward.
            f.vel = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.12 + rnd.nextDouble() * 0.20)
                    .add(dir.scale(-0.05)).add(0, 0.16 + rnd.nextDouble() * 0.16, 0);
            double sz = 0.7 + rnd.nextDouble() * 0.6;
            f.hx = (float) (bodyW * 0.075 * sz);
            f.hy = (float) (bodyW * 0.03 * sz);
            f.hz = (float) (bodyW * 0.06 * sz);
            f.seed = rnd.nextLong();
            f.yaw = rnd.nextDouble() * Math.PI * 2;
            f.spin = (rnd.nextDouble() - 0.5) * 0.4;
            f.life = FLAKE_LIFE;
            flakes.add(f);
        }
    }

    /** Gravity and drag on airborne flakes; they stop on the floor and expire once
     *  their life runs out. */
    private void advanceFlakes() {
        Iterator<Flake> it = flakes.iterator();
        while (it.hasNext()) {
            Flake f = it.next();
            // prev is recorded before moving, so the renderer can interpolate between the last two
            // positions.
            f.prev = f.pos;
            if (!f.down) {
                // Gravity is 0.046 per tick followed by 2% drag. A flake launched at 0.24 upward
                // peaks after about 5 ticks.
                f.vel = f.vel.add(0, -0.046, 0).scale(0.98);
                f.pos = f.pos.add(f.vel);
                f.yaw += f.spin;
                if (f.pos.y <= floorY + f.hy) {
                    f.down = true;
                    // A landed flake rests at its half-height above the floor and stops updating,
                    // although it still ages.
                    f.pos = new Vec3(f.pos.x, floorY + f.hy, f.pos.z);
                }
            }
            // Removing through the iterator avoids a ConcurrentModificationException while the
            // list is being walked.
            if (++f.age >= f.life) it.remove();
        }
    }

    /** Dark pass: the chain, the solid anchor and the flakes. */
    @Override
    protected void renderDark(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float partial) {
        if (fade <= 0.02F) return;
        renderChain(buf, cam, partial);
        renderAnchor(buf, cam, partial, false);
        renderFlakes(buf, cam, partial);
    }

    /** The chain — oval links along the sagging curve, each rolled crosswise to its
     *  neighbour. */
    private void renderChain(VertexConsumer buf, Vec3 cam, float t) {
        Vec3 from = hand();
        Vec3 anchor = anchorAt(t);
        int n = linkCount(from, anchor, t);
        // Spacing is never below 0.6 of a link length, so links overlap rather than leaving gaps
        // when the count is capped at LINKS.
        double spacing = Math.max(linkLen * 0.6, from.distanceTo(anchor) / n);
        float alpha = 0.94F * fade;
        for (int i = 0; i < n; i++) {
            double u = (i + 0.5) / n;
            Vec3 ctr = chainAt(from, anchor, u, t);
            Vec3 ahead = chainAt(from, anchor, Math.min(1.0, u + 0.5 / n), t);
            Vec3 behind = chainAt(from, anchor, Math.max(0.0, u - 0.5 / n), t);
            Vec3 span = ahead.subtract(behind);
            // When the ends touch, the span falls back to dir, and the face falls back to lateral
            // when the roll axis is parallel to the span. Both guards keep normalize away from
            // zero vectors.
            span = span.lengthSqr() < 1.0E-6 ? dir : span.normalize();
            // alternate the roll axis so neighbouring links sit crosswise.
            Vec3 roll = (i % 2 == 0) ? lateral : UP;
            Vec3 face = roll.cross(span);
            face = face.lengthSqr() < 1.0E-6 ? lateral : face.normalize();
            link(buf, cam, ctr, span, face, (float) (spacing * 0.5), (float) (spacing * 0.28),
                    (float) (spacing * 0.08), IRON, IRON_DEEP, alpha);
        }
    }

    /**
     * One link: an oval traced as six tube segments, long along {@code along} and
     * short along {@code face}.
     */
    private static void link(VertexConsumer buf, Vec3 cam, Vec3 ctr, Vec3 along, Vec3 face,
            float halfLong, float halfShort, float tube, int color, int dark, float alpha) {
        Vec3 prev = ctr.add(along.scale(halfLong));
        for (int s = 1; s <= 6; s++) {
            // Six steps of 60° trace the full oval, starting at +along, which is the initial prev,
            // and ending back there.
            double a = Math.PI / 3.0 * s;
            Vec3 run = ctr.add(along.scale(Math.cos(a) * halfLong)).add(face.scale(Math.sin(a) * halfShort));
            FxGeometry.cylinder(buf, cam, prev, run, tube, tube, LINK_SIDES, color, dark, alpha, alpha * 0.8F);
            prev = run;
        }
    }

    /**
     * The anchor: on the dark pass a tapered shank, an eye link at the crown, a stock
     * across it, two curved arms from the foot and shard flukes at their ends; the lit
     * pass draws only glowing fluke tips.
     */
    private void renderAnchor(VertexConsumer buf, Vec3 cam, float t, boolean lit) {
        Vec3 at = anchorAt(t);
        Vec3 axis = anchorAxis(t);
        double len = Math.max(0.85, casterH() * 0.82);
        // When axis is parallel to lateral, the cross product vanishes, so dir is used instead.
        Vec3 side = axis.cross(lateral);
        side = side.lengthSqr() < 1.0E-6 ? dir : side.normalize();
        Vec3 cross = axis.cross(side).normalize();
        Vec3 crown = at.add(axis.scale(len * 0.5));
        Vec3 foot = at.subtract(axis.scale(len * 0.5));
        float shankR = (float) (len * 0.085);
        float alpha = (lit ? 0.75F : 0.95F) * fade;
        int warm = lit ? TARNISH : RUST, cold = lit ? GLINT : RUST_DEEP;
        if (!lit) {
            // shank, eye link and stock.
            FxGeometry.cylinder(buf, cam, crown, foot, shankR * 0.8F, shankR, SHANK_SIDES,
                    RUST, RUST_DEEP, alpha, alpha);
            link(buf, cam, crown.add(axis.scale(len * 0.1)), axis, side, (float) (len * 0.12),
                    (float) (len * 0.09), shankR * 0.55F, IRON, IRON_DEEP, alpha);
            FxGeometry.cylinder(buf, cam, crown.subtract(side.scale(len * 0.3)),
                    crown.add(side.scale(len * 0.3)), shankR * 0.55F, shankR * 0.55F, 5,
                    RUST, RUST_DEEP, alpha, alpha);
        }
        for (int flank = -1; flank <= 1; flank += 2) {
            Vec3 prev = foot;
            Vec3 outward = cross.scale(flank);
            // each arm curves out from the foot and up toward the crown.
            for (int i = 1; i <= ARM_SEGS; i++) {
                double k = i / (double) ARM_SEGS;
                Vec3 p = foot.add(outward.scale(len * 0.44 * k)).add(axis.scale(len * 0.3 * k * k));
                if (!lit) {
                    FxGeometry.cylinder(buf, cam, prev, p, shankR * (1.0F - 0.25F * (float) k),
                            shankR * (1.0F - 0.35F * (float) k), 5, warm, cold, alpha, alpha);
                }
                prev = p;
            }
            Vec3 tip = prev.add(outward.scale(len * 0.2)).add(axis.scale(len * 0.26));
            if (lit) {
                FxGeometry.cylinder(buf, cam, prev, tip, (float) (len * 0.03), (float) (len * 0.01), 6,
                        TARNISH, GLINT, 0.85F * fade, 0.35F * fade);
            } else {
                FxGeometry.shard(buf, cam, prev, tip, (float) (len * 0.13), RUST, RUST_DEEP, alpha);
            }
        }
    }

    private void renderFlakes(VertexConsumer buf, Vec3 cam, float t) {
        if (flakes.isEmpty()) return;
        // In this pass t is the partial-tick argument, so t − age is not a fraction of the current
        // tick. The clamp keeps the interpolation factor between 0 and 1.
        float partial = Math.max(0.0F, Math.min(1.0F, t - age));
        for (Flake f : flakes) {
            Vec3 at = f.prev.lerp(f.pos, partial);
            // Alpha holds near full and only fades over the last ~38% of a flake's life, since
            // life·2.6 stays at or above 1 until then.
            float life = 1.0F - (float) f.age / f.life;
            FxGeometry.boulder(buf, cam, at, f.hx, f.hy, f.hz, 0.35F, f.seed, f.yaw + f.spin * partial,
                    RUST, RUST_DEEP, 0.9F * Math.min(1.0F, life * 2.6F) * fade);
        }
    }

    /** Core pass: the glowing cord along the chain, the lit fluke tips and the impact
     *  flash. */
    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float partial) {
        renderCord(buf, cam, left, up, partial);
        renderAnchor(buf, cam, partial, true);
        renderSnap(buf, cam, left, up, partial);
    }

    private void renderCord(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float t) {
        Vec3 from = hand();
        Vec3 anchor = anchorAt(t);
        Vec3[] pts = new Vec3[CORD_POINTS];
        for (int i = 0; i < CORD_POINTS; i++) {
            pts[i] = chainAt(from, anchor, i / (double) (CORD_POINTS - 1), t);
        }
        float w = (float) (linkLen * 0.22);
        float lift = bit ? 0.34F : 0.2F;
        FxGeometry.ribbon(buf, cam, left, up, pts, w, w, TARNISH, TARNISH, lift * fade, lift * 0.7F * fade);
        if (snap > 0.05F) {
            FxGeometry.ribbon(buf, cam, left, up, pts, w * 0.5F, w * 0.5F, GLINT, TARNISH,
                    0.75F * snap * fade, 0.45F * snap * fade);
        }
        // a bright bead running down the chain as it pulls taut after the bite.
        if (bit && t >= beatF(BITE_TICK) && t <= beatF(BITE_TICK) + TAUT_TICKS + 1.0F) {
            // The bead runs from the anchor (u = 1) to the hand over TAUT_TICKS. The extra tick
            // lets it linger at the hand, with u clamped at 0.
            double u = Math.max(0.0, 1.0 - (t - beatF(BITE_TICK)) / TAUT_TICKS);
            Vec3 at = chainAt(from, anchor, u, t);
            FxGeometry.sphereBand(buf, cam, at, UP, (float) (linkLen * 0.42), -1.5708F, 1.5708F, 2, 8,
                    TARNISH, GLINT, 0.55F * fade, 0.85F * fade);
        }
    }

    /** The impact flash: a widening ring at the bite, a disc facing the throw and a
     *  ground ring, all fading with {@link #snap}. */
    private void renderSnap(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (snap <= 0.03F) return;
        Vec3 at = bitePoint();
        // k rises from 0 toward 1 as snap decays, so the rings widen while they fade. A ring with
        // radius 0.5·bodyW grows toward about 2.1·bodyW.
        float k = 1.0F - snap;
        float r = (float) (bodyW * (0.5 + k * 1.6));
        MoveFxDraw.camRing(buf, cam, left, up, at, r, (float) (bodyW * 0.055), GLINT, 0.7F * snap * fade, 22);
        FxGeometry.disc(buf, cam, at.subtract(dir.scale(bodyW * 0.08)), dir, (float) (bodyW * 0.45 * (0.6 + k)), 16,
                GLINT, TARNISH, 0.5F * snap * fade, 0.0F);
        Vec3 g = ground();
        FxGeometry.ring(buf, cam, g.x, g.y + 0.05, g.z, (float) (bodyW * (0.7 + k * 2.0)), (float) (bodyW * 0.22),
                TARNISH, 0.42F * snap * fade, 26);
    }
}
