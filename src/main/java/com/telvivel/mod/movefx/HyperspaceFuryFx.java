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
 * Hyperspace Fury — six small tears open around the target and each throws an arm through in turn,
 * then a big pair opens on opposite sides and strikes together before sealing.
 */
final class HyperspaceFuryFx extends AbstractMoveFx {
    // void black — the inside of a tear, its dark pane and the impact smoke
    private static final int VOID_BLACK = 0xFF06040B;
    // rift violet — rim tube and flecks
    private static final int RIM_VIOLET = 0xFF6A18C8;
    // pale edge — rim teeth, seams and impact light
    private static final int RIM_PALE = 0xFFBFD4FF;
    // pale limb colour for the lit arms
    private static final int ARM_PALE = 0xFFCFC9D8;
    // dark limb colour for the arms drawn into the fog pass
    private static final int ARM_DARK = 0xFF2A2534;
    // near-white for hands and claws
    private static final int CLAW_WHITE = 0xFFF6F2FF;

    private static final int TEAR_END = 16;       // caster gathers until here
    private static final int FIRST_BLOW = 16;     // small blows land every BLOW_GAP ticks from here
    private static final int BLOW_GAP = 4;
    private static final int SMALL_BLOWS = 6;     // six small tears before the big pair
    private static final int PAIR_OPEN = 40;      // the big tears split wide open
    private static final int PAIR_BLOW = 44;      // and both strike on the same tick
    private static final int SEAL_START = 48;     // the big pair seals
    private static final int MOVE_END = 56;

    private static final int OPEN_TICKS = 5;      // hole fade-in
    private static final int SEAL_TICKS = 5;      // hole fade-out
    private static final int ARM_OUT = 3;         // limb punching through
    private static final int ARM_HOLD = 1;
    private static final int ARM_BACK = 3;

    private static final int RIFTS = 8;
    private static final int RIM_SEGMENTS = 16;

    private static final int TEAR_SHARDS = 9;
    private static final int FINGERS = 4;
    private static final int SEAM_TICKS = 8;

    private final List<Rift> rifts = new ArrayList<>();

    private final double floorY;
    private final int end;

    private static final class Rift {
        double bearing;   // rad around the target
        double lift;      // fraction of target height
        double reachOut;  // distance from the target as a multiple of body radius
        double spin;      // rim rad per tick
        float radius;     // tear radius as a multiple of body radius
        int openAt;
        int blowAt;
        boolean big;
        boolean spent;
        Vec3 landedAt;
        float flash;      // set to 1 at the blow, decays every tick
    }

    HyperspaceFuryFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.floorY = targetBox.minY;
        this.end = Math.min(MOVE_END, duration);
        buildRifts();
    }

    private void buildRifts() {
        // bearings spread so consecutive blows come from different sides; the big pair wait on opposite sides
        double[] bearings = {0.00, 2.30, 4.10, 1.20, 5.00, 3.10};
        double[] lifts = {0.75, 0.20, 0.95, 0.45, 0.85, 0.30};
        for (int i = 0; i < SMALL_BLOWS; i++) {
            Rift r = new Rift();
            r.bearing = bearings[i];
            // The table arrays hold exactly SMALL_BLOWS entries each; raising SMALL_BLOWS without
            // extending them throws out of bounds.
            r.lift = lifts[i];
            // Reach cycles 1.80, 2.02, 2.24 body radii so neighbouring tears sit at staggered
            // depths.
            r.reachOut = 1.80 + (i % 3) * 0.22;
            // Alternating sign makes even-indexed rims spin one way and odd-indexed the other, at
            // 0.05 to 0.10 rad per tick.
            r.spin = (0.05 + rnd.nextDouble() * 0.05) * (i % 2 == 0 ? 1 : -1);
            r.radius = 0.95f;
            // Blows land at 16, 20, 24, 28, 32, 36, leaving ticks 37 to 43 quiet before the pair
            // strikes at 44.
            r.blowAt = FIRST_BLOW + i * BLOW_GAP;
            // Tears open at 2, 4, 6, 8, 10, 12, so each is open well before its blow; the max
            // keeps openAt at least 1 because age starts at 1.
            r.openAt = Math.max(1, 2 + i * 2);
            rifts.add(r);
        }
        // RIFTS - SMALL_BLOWS is 2, giving the big pair; strike() treats the last list entry as
        // the one that plays the shared report.
        for (int i = 0; i < RIFTS - SMALL_BLOWS; i++) {
            Rift r = new Rift();
            // Bearings differ by pi so the pair sits on exactly opposite sides of the target.
            r.bearing = i == 0 ? 0.60 : 0.60 + Math.PI;
            r.lift = 0.55;
            r.reachOut = 2.15;
            r.spin = i == 0 ? 0.07 : -0.07;
            r.radius = 1.35f;
            r.blowAt = PAIR_BLOW;
            r.openAt = PAIR_OPEN;
            r.big = true;
            rifts.add(r);
        }
    }

    private double bodyR() {
        // Floor of 0.7 keeps tears and arms readable around very small targets.
        return Math.max(0.7, targetBox.getSize() * 0.5);
    }

    private float riftRadius(Rift r) {
        return (float) (bodyR() * r.radius);
    }

    private Vec3 riftCenter(Rift r) {
        double reach = bodyR() * r.reachOut;
        double h = targetBox.minY + targetBox.getYsize() * r.lift;
        Vec3 c = new Vec3(targetCenter.x + Math.cos(r.bearing) * reach, h,
                targetCenter.z + Math.sin(r.bearing) * reach);
        // keep the whole rim above the floor
        double minY = floorY + riftRadius(r) + 0.25;
        // Lifting the centre to floor + radius + 0.25 keeps the lowest rim point 0.25 above the
        // floor; a 0.95-scale tear at body radius 0.7 needs its centre at least 0.915 above
        // floorY.
        return c.y >= minY ? c : new Vec3(c.x, minY, c.z);
    }

    // unit direction from the tear to the target centre
    private Vec3 riftFacing(Rift r) {
        Vec3 f = targetCenter.subtract(riftCenter(r));
        // A tear whose centre coincides with the target falls back to +X so normalize never
        // divides by zero.
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    // where the line to the target centre enters its box, else half a body radius short of the centre
    private Vec3 handTarget(Rift r) {
        Vec3 c = riftCenter(r);
        Vec3 end = targetCenter;
        // The 0.05 inflation lets the segment catch the box face even when it grazes an edge; clip
        // finds no hit when the tear centre is already inside the box.
        return targetBox.inflate(0.05).clip(c, end)
                .orElse(targetCenter.subtract(riftFacing(r).scale(bodyR() * 0.5)));
    }

    private int shutAt(Rift r) {
        // Small tears shut once the arm has fully withdrawn: blowAt + 1 + 3, e.g. tick 20 for the
        // first blow at 16.
        return r.big ? SEAL_START : r.blowAt + 1 + ARM_BACK;
    }

    private float openness(Rift r, float t) {
        if (t < r.openAt) return 0;
        float up = Math.min(1, (t - r.openAt) / (float) OPEN_TICKS);
        int shut = shutAt(r);
        // Between opening and shutting openness is the fade-in fraction, reaching 1 after
        // OPEN_TICKS.
        if (t <= shut) return up;
        // After shutting, openness scales down linearly to 0 over SEAL_TICKS, starting from
        // whatever fade-in level was reached.
        return Math.max(0, up * (1 - (t - shut) / (float) SEAL_TICKS));
    }

    // 0..1 reach of the arm: grows out, holds a tick, pulls back
    private float extension(Rift r, float t) {
        // The arm starts ARM_OUT ticks before the blow so it reaches full length exactly on
        // blowAt.
        float out = r.blowAt - ARM_OUT;
        if (t <= out) return 0;
        if (t <= r.blowAt) return (t - out) / ARM_OUT;
        float retreat = r.blowAt + 1;
        // The single tick after the blow is the ARM_HOLD at full reach.
        if (t <= retreat) return 1;
        // Withdrawal ends at blowAt + 1 + ARM_BACK, the same tick shutAt returns for small tears.
        return Math.max(0, 1 - (t - retreat) / (float) ARM_BACK);
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            // Channelling lasts until PAIR_BLOW, the final strike.
            channelSelf(PAIR_BLOW);
            sound(targetCenter, SoundEvents.SOUL_ESCAPE.value(), 0.7f, 0.55f);
            sound(source, SoundEvents.ENDERMAN_SCREAM, 0.6f, 0.6f);
            sound(source, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.5f, 0.6f);
        }
        if (age == 2) sound(targetCenter, SoundEvents.SCULK_CATALYST_BLOOM, 0.7f, 0.9f);
        if (age <= TEAR_END) gatherSelf(0.55f);

        // Flash decays by 0.78 per tick, matching the decay computed in drawBlowFlash.
        for (Rift r : rifts) r.flash *= 0.78f;

        // six small tears cut in one cadence, then the two big ones split wide
        for (Rift r : rifts) {
            if (age == r.openAt) openRift(r);
            // The spent flag makes each rift strike at most once even if its blow tick were
            // reached twice.
            if (age == r.blowAt && !r.spent) strike(r);
        }

        if (age == PAIR_OPEN) {
            sound(targetCenter, SoundEvents.ENDERMAN_SCREAM, 0.7f, 0.55f);
            sound(targetCenter, SoundEvents.WARDEN_SONIC_CHARGE, 0.6f, 1.55f);
        }
        if (age == SEAL_START) {
            // the big pair seals
            sound(targetCenter, SoundEvents.PISTON_CONTRACT, 0.6f, 0.55f);
            sound(targetCenter, SoundEvents.ENDER_EYE_DEATH, 0.5f, 0.8f);
        }

        // leftover flecks on the target after the seal
        if (age > SEAL_START && age < end && age % 3 == 0) {
            Vec3 p = onTargetBody();
            mote(p, jitter(0.04), 12, 0.05f, RIM_VIOLET, RIM_PALE, -0.002f, 0.95f);
        }
    }

    private void openRift(Rift r) {
        Vec3 c = riftCenter(r);
        // The list index shifts pitch so successive tears sound distinct.
        int i = rifts.indexOf(r);
        if (r.big) {
            sound(c, SoundEvents.ENDERMAN_TELEPORT, 0.8f, 0.55f + i * 0.05f);
            sound(c, SoundEvents.GLASS_BREAK, 0.8f, 0.55f);
            sound(c, SoundEvents.TUFF_BREAK, 0.7f, 0.5f);
        } else {
            sound(c, SoundEvents.GLASS_BREAK, 0.6f, 0.75f + i * 0.06f);
            sound(c, SoundEvents.TUFF_BREAK, 0.5f, 0.6f);
            sound(c, SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, 1.5f - i * 0.05f);
        }
        float rad = riftRadius(r);
        int burst = r.big ? 12 : 7;
        for (int k = 0; k < burst; k++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // flecks drift out along the tear plane
            Vec3 u = perpAt(riftFacing(r), a);
            mote(c.add(u.scale(rad)), u.scale(0.1 + rnd.nextDouble() * 0.08), 12 + rnd.nextInt(8),
                    0.06f, RIM_VIOLET, RIM_PALE, 0f, 0.93f);
        }
        if (r.big) traumaNear(0.12f, 24);
    }

    // the blow lands: sounds, shake, a target reaction and a burst of motes at the impact point
    private void strike(Rift r) {
        r.spent = true;
        r.flash = 1f;
        r.landedAt = handTarget(r);
        Vec3 p = r.landedAt;
        if (r.big) {
            // Both big rifts strike on the same tick; only the last one plays the heavy report,
            // shake and reaction, so they fire once.
            if (r == rifts.get(RIFTS - 1)) {
                // the heavy report and the hit reaction play once for the pair
                sound(p, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.7f);
                sound(p, SoundEvents.IRON_GOLEM_ATTACK, 0.95f, 0.65f);
                sound(p, SoundEvents.WARDEN_SONIC_BOOM, 0.7f, 1.5f);
                traumaNear(0.66f, 30);
                strikeTarget(1.4f, React.CRUMPLE);
            }
            int burst = 18;
            for (int k = 0; k < burst; k++) {
                Vec3 d = jitter(1).normalize();
                mote(p, d.scale(0.18 + rnd.nextDouble() * 0.3), 14 + rnd.nextInt(10),
                        0.08f, RIM_PALE, RIM_VIOLET, 0.01f, 0.94f);
            }
            for (int k = 0; k < 5; k++) {
                puff(p.add(jitter(0.4)), jitter(0.05), 26 + rnd.nextInt(12), 0.36f, 0.05f,
                        VOID_BLACK, 0.32f);
            }
            // Big rifts return here and skip the small-blow sounds and reaction below.
            return;
        }
        int i = rifts.indexOf(r);
        sound(p, SoundEvents.PLAYER_ATTACK_STRONG, 0.7f, 0.9f + i * 0.07f);
        sound(p, SoundEvents.IRON_GOLEM_ATTACK, 0.45f, 1.25f + i * 0.06f);
        sound(p, SoundEvents.PLAYER_ATTACK_CRIT, 0.45f, 1.1f + i * 0.05f);
        traumaNear(0.22f, 22);
        strikeTarget(0.5f, React.SNAP);
        for (int k = 0; k < 9; k++) {
            // Flecks fly back toward the tear, opposite the facing, with 0.8 jitter before
            // normalizing.
            Vec3 d = riftFacing(r).scale(-1).add(jitter(0.8)).normalize();
            mote(p, d.scale(0.12 + rnd.nextDouble() * 0.2), 10 + rnd.nextInt(8),
                    0.06f, RIM_PALE, RIM_VIOLET, 0.008f, 0.94f);
        }
    }

    // any orthonormal pair spanning the plane perpendicular to axis — tear rims orbit in it
    private static Vec3[] frame(Vec3 axis) {
        // A near-zero axis falls back to +Y so the basis is always defined.
        Vec3 n = axis.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : axis.normalize();
        // reference must not be parallel to the normal, or the cross degenerates
        Vec3 ref = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = n.cross(ref).normalize();
        // n and u are unit and perpendicular, so v is already unit length; normalize only guards
        // rounding.
        Vec3 v = n.cross(u).normalize();
        return new Vec3[]{u, v};
    }

    private static Vec3 perpAt(Vec3 axis, double rad) {
        Vec3[] t = frame(axis);
        return t[0].scale(Math.cos(rad)).add(t[1].scale(Math.sin(rad)));
    }

    // keeps a point at least `lift` above the target's floor
    private Vec3 aboveFloor(Vec3 p, double lift) {
        double minY = floorY + lift;
        return p.y >= minY ? p : new Vec3(p.x, minY, p.z);
    }

    // one arm from the tear: three jointed cylinder segments, a plate at the wrist and
    // four claws spreading forward past the palm.
    private void drawArm(VertexConsumer sink, Vec3 camEye, Vec3 entry, Vec3 facing, double reach,
                         float ext, float radius, int color, int colorSoft, int colorEdge, float a) {
        // Skipping near-zero extension avoids drawing degenerate zero-length segments.
        if (ext <= 0.02f) return;
        Vec3 side = perpAt(facing, 0.9);
        double r = reach * ext;
        // elbow bent off-axis so the limb reads as a jointed limb, not a drill
        Vec3 shoulder = aboveFloor(entry.subtract(facing.scale(reach * 0.10)), 0.15);
        Vec3 elbow = aboveFloor(entry.add(facing.scale(r * 0.45)).add(side.scale(r * 0.16)), 0.15);
        Vec3 forearm = aboveFloor(entry.add(facing.scale(r * 0.64)).add(side.scale(r * 0.08)), 0.15);
        Vec3 wrist = aboveFloor(entry.add(facing.scale(r * 0.82)), 0.15);
        Vec3 knuckles = aboveFloor(entry.add(facing.scale(r)), 0.15);

        // jointed limb: shoulder→elbow, elbow→forearm, forearm→wrist
        FxGeometry.cylinder(sink, camEye, shoulder, elbow, radius, radius * 1.3f, 8, color, color, a, a);
        FxGeometry.cylinder(sink, camEye, elbow, forearm, radius * 1.3f, radius * 1.05f, 8, color, color, a, a);
        FxGeometry.cylinder(sink, camEye, forearm, wrist, radius * 1.05f, radius * 0.78f, 8, color, colorSoft, a, a);
        // plate at the wrist
        FxGeometry.disc(sink, camEye, wrist, facing, radius * 1.45f, 8, colorSoft, color, a, a * 0.6f);

        // claws run from around the wrist to points spread out past the knuckles
        for (int i = 0; i < FINGERS; i++) {
            // Claws sit a quarter turn apart, offset 0.4 rad so none lines up with the elbow side
            // at 0.9 rad.
            double rad = i * (Math.PI / 2) + 0.4;
            Vec3 spread = perpAt(facing, rad).scale(radius * 0.95);
            Vec3 base = wrist.add(spread);
            Vec3 tip = knuckles.add(facing.scale(radius * 2.4)).add(spread.scale(1.3));
            FxGeometry.shard(sink, camEye, base, aboveFloor(tip, 0.12), radius * 0.38f, colorSoft, colorEdge, a);
        }
    }

    @Override
    protected void renderCore(VertexConsumer sink, Vec3 camEye, Vector3f camLeft, Vector3f camUp, float t) {
        for (Rift r : rifts) {
            float open = openness(r, t);
            if (open > 0.02f) {
                // the rim shows only until the tear starts sealing
                if (t <= shutAt(r)) drawRim(sink, camEye, r, open, t);
                float ext = extension(r, t);
                if (ext > 0.02f) {
                    drawArm(sink, camEye, riftCenter(r), riftFacing(r), riftReach(r), ext,
                            (float) (bodyR() * (r.big ? 0.42 : 0.32)), ARM_PALE, CLAW_WHITE, CLAW_WHITE,
                            0.55f * fade);
                }
            }
            // seal: a bright slit shrinking after the tear shuts
            float seam = seamLife(r, t);
            if (seam > 0.02f) drawSeam(sink, camEye, r, seam);
            // landedAt is null until strike runs, so the flash is skipped for rifts that have not
            // struck.
            if (r.flash > 0.03f && r.landedAt != null) drawBlowFlash(sink, camEye, camLeft, camUp, r, t);
        }
    }

    private float seamLife(Rift r, float t) {
        int shut = shutAt(r);
        if (t < shut) return 0;
        // The seam shrinks linearly from full radius to nothing over SEAM_TICKS after the shut
        // tick.
        return Math.max(0, 1 - (t - shut) / (float) SEAM_TICKS);
    }

    private void drawSeam(VertexConsumer sink, Vec3 camEye, Rift r, float life) {
        Vec3 c = riftCenter(r);
        Vec3 n = riftFacing(r);
        Vec3 u = frame(n)[0];
        double len = riftRadius(r) * life;
        if (len <= 0.02) return;
        FxGeometry.shard(sink, camEye, c.subtract(u.scale(len)), c.add(u.scale(len)),
                (float) (riftRadius(r) * 0.06), RIM_PALE, RIM_VIOLET, 0.80f * life * fade);
    }

    private double riftReach(Rift r) {
        Vec3 c = riftCenter(r);
        // Reach is at least 0.6 so an arm never collapses when the tear sits against the body.
        return Math.max(0.6, handTarget(r).subtract(c).length());
    }

    // tube rim with spinning teeth pointing outward, and a dark pane in the mouth
    private void drawRim(VertexConsumer sink, Vec3 camEye, Rift r, float open, float t) {
        Vec3 c = riftCenter(r);
        Vec3 n = riftFacing(r);
        Vec3[] basis = frame(n);
        Vec3 u = basis[0], v = basis[1];
        float rad = riftRadius(r) * open;
        float rimR = rad * 0.13f;
        float a = fade * (0.55f + 0.45f * open);
        // Phase grows with time, so teeth orbit the rim at the rift's own spin rate.
        double phase = t * r.spin;

        // the rim ring: one continuous tube segmented by points on the plane
        Vec3 prev = c.add(u.scale(rad));
        // Segments run from angle 2pi/16 through 2pi, the last meeting the starting point so the
        // ring closes.
        for (int i = 1; i <= RIM_SEGMENTS; i++) {
            double ang = (Math.PI * 2) * i / RIM_SEGMENTS;
            Vec3 p = c.add(u.scale(Math.cos(ang) * rad)).add(v.scale(Math.sin(ang) * rad));
            FxGeometry.cylinder(sink, camEye, prev, p, rimR, rimR, 4, RIM_VIOLET, RIM_PALE, a, a);
            prev = p;
        }
        // teeth — shards whose bases sit on the rim, pointing out along the plane and slightly back
        for (int i = 0; i < TEAR_SHARDS; i++) {
            double ang = phase + (Math.PI * 2) * i / TEAR_SHARDS;
            Vec3 out = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
            Vec3 base = c.add(out.scale(rad * 0.94));
            // Tooth length cycles 0.30, 0.41, 0.52 of the radius by i mod 3.
            double reach = rad * (0.30 + 0.22 * ((i % 3) / 2.0));
            Vec3 tip = base.add(out.scale(reach)).subtract(n.scale(reach * 0.25));
            FxGeometry.shard(sink, camEye, base, tip, (float) (rad * 0.10), RIM_PALE, RIM_VIOLET,
                    a * 0.9f);
        }
        // near-black pane in the mouth, a hair toward the target
        FxGeometry.disc(sink, camEye, c.add(n.scale(rimR * 0.4)), n, rad * 0.9f, 12,
                VOID_BLACK, RIM_VIOLET, 0, 0.28f * a);
    }

    // impact flash at the struck point, decaying by 0.78 per tick after the blow: a cone thrown back
    // toward the tear and three flares; the big pair add a ring, shards, a disc and a star burst.
    private void drawBlowFlash(VertexConsumer sink, Vec3 camEye, Vector3f camLeft, Vector3f camUp,
                               Rift r, float t) {
        // Decay is recomputed from elapsed time so partial ticks render smoothly; the flash field
        // only gates drawing.
        float k = (float) Math.pow(0.78, Math.max(0, t - r.blowAt));
        if (k <= 0.03f) return;
        // burst rises from 0 toward 1 as the flash fades, driving the growth of cone, flares and
        // ring.
        float burst = 1f - k;
        float base = (float) (bodyR() * (r.big ? 1.1 : 0.6));
        Vec3 c = r.landedAt;
        Vec3 n = riftFacing(r);
        // tapering cone thrown back along the blow
        double reach = bodyR() * (r.big ? 1.9 : 1.2) * (0.45 + burst);
        FxGeometry.cylinder(sink, camEye, c,
                aboveFloor(c.subtract(n.scale(reach)), 0.15), (float) (bodyR() * 0.5 * k),
                0f, 6, RIM_PALE, RIM_VIOLET, 0.60f * k * fade, 0f);
        for (int i = 0; i < 3; i++) {
            // 2.0944 rad is a third of a turn, spacing the three flares evenly while they rotate
            // at 0.2 rad per tick.
            Vec3 flare = n.scale(-1).add(perpAt(n, i * 2.0944 + t * 0.2).scale(0.55)).normalize();
            Vec3 root = aboveFloor(c.add(flare.scale(bodyR() * 0.25)), 0.15);
            Vec3 tip = aboveFloor(root.add(flare.scale(bodyR() * (0.55 + 1.3 * burst))), 0.15);
            FxGeometry.shard(sink, camEye, root, tip,
                    (float) (bodyR() * 0.11 * k), RIM_PALE, CLAW_WHITE, 0.65f * k * fade);
        }
        if (r.big) {
            // a screen-flat ring that widens as it fades
            Vec3 ringAt = new Vec3(c.x, Math.max(c.y, floorY + base + 0.1), c.z);
            MoveFxDraw.camRing(sink, camEye, camLeft, camUp, ringAt, base * (1f + burst * 2.2f),
                    base * 0.14f, RIM_PALE, 0.65f * k * fade, 26);
            // shards spreading along the impact plane
            for (int i = 0; i < 9; i++) {
                double rad = t * 0.12 + (Math.PI * 2) * i / 9;
                Vec3 out = perpAt(n, rad);
                Vec3 root = aboveFloor(c.add(out.scale(base * 0.35)), 0.15);
                Vec3 tip = aboveFloor(root.add(out.scale(base * (0.40 + 1.5 * burst)))
                        .subtract(n.scale(base * 0.35 * burst)), 0.15);
                FxGeometry.shard(sink, camEye, root, tip,
                        base * 0.12f * k, CLAW_WHITE, RIM_VIOLET, 0.75f * k * fade);
            }
            // impact disc, a hair in front of the body
            FxGeometry.disc(sink, camEye, c.subtract(n.scale(base * 0.06)), n,
                    base * (0.5f + 0.9f * burst), 14, RIM_PALE, RIM_VIOLET, 0.35f * k * fade, 0f);
            FxGeometry.starBurst(sink, camEye, camLeft, camUp, c.x, c.y, c.z, 0.30f * k, 0.09f,
                    8, RIM_VIOLET, CLAW_WHITE, 0.28f * k * fade, t * 0.2f);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 camEye, Vector3f camLeft, Vector3f camUp, float t) {
        for (Rift r : rifts) {
            float open = openness(r, t);
            // The dark pass draws only while a tear is open, unlike the lit pass which also draws
            // seams and flashes.
            if (open <= 0.02f) continue;
            Vec3 c = riftCenter(r);
            Vec3 n = riftFacing(r);
            float rad = riftRadius(r) * open;
            // dark mouth of the tear and the throat behind it
            FxGeometry.disc(fog, camEye, c, n, rad, 14, VOID_BLACK, VOID_BLACK,
                    0.92f * fade, 0.55f * fade);
            FxGeometry.cylinder(fog, camEye, c.subtract(n.scale(rad * 0.8)), c,
                    rad * 0.35f, rad, 10, VOID_BLACK, VOID_BLACK, 0.85f * fade, 0.45f * fade);
            float ext = extension(r, t);
            if (ext > 0.02f) {
                // Dark arms are slightly thinner than the lit ones (0.27/0.36 vs 0.32/0.42) so the
                // lit limb covers them.
                drawArm(fog, camEye, c, n, riftReach(r), ext, (float) (bodyR() * (r.big ? 0.36 : 0.27)),
                        ARM_DARK, ARM_DARK, ARM_DARK, 0.85f * fade);
            }
        }
    }
}
