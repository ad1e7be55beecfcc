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
 * A ground slam, 46 nominal ticks. A tapered limb with a club head winds back behind the user,
 * sweeps down onto the target, and lands with a welt along the contact line, dust banks pushed
 * out to either side, and a knockdown. During recovery the tip sags and drags furrows along the
 * ground.
 */
final class SlamFx extends AbstractMoveFx {
    // ── this move's palette ─────────────────────────────────────────────────
    private static final int WHITE    = 0xFFFFFFFF;   // swept plane and welt highlight
    private static final int PALE     = 0xFFF4EEE0;   // outer swept band and welt edge
    private static final int TAN      = 0xFFC3AC87;   // landing dust and welt nodes
    private static final int HIDE     = 0xFF6B5B49;   // limb, lit
    private static final int HIDE_DARK= 0xFF2C241C;   // limb, shaded
    private static final int DUST     = 0xFF6E6154;   // dust puffs and banks
    private static final int FURROW_MARK = 0xFF241D16; // drag marks on the ground

    /** Nominal length the beats below are authored against. */
    private static final int NOMINAL = 46;
    private static final int COCK_END = 14;  // end of the wind-up
    private static final int SWEEP_END = 24; // end of the downswing, the slam lands
    private static final int LAND_END = 34;  // recovery starts after this
    /** Limb length = this × body span. */
    private static final float LIMB_REACH = 1.5F;
    private static final int LIMB_JOINTS = 6;
    private static final int LIMB_SIDES = 8;
    /** Limb girth at the pivot (× body span). */
    private static final float ROOT_GIRTH = 0.17F;
    /** Limb girth at the tip (× body span). */
    private static final float TIP_GIRTH = 0.065F;
    /** Where the tapering shaft turns into the club head (limb parameter). */
    private static final float CLUB_FROM = 0.80F;
    /** Club head girth (× body span). */
    private static final float CLUB_GIRTH = 0.105F;
    /** Yaw (radians) the limb is wound back from the landing line while cocked. */
    private static final float COCK_ANGLE = 2.95F;
    /** Pitch (radians) of the limb while cocked. */
    private static final float COCK_PITCH = 0.32F;
    /** Yaw carried past the contact after landing. */
    private static final float FOLLOW_ANGLE = 0.30F;      // radians
    private static final float FOLLOW_TICKS = 6.0F;
    /** Extra downward pitch while the limb sags during recovery. */
    private static final float SAG_PITCH = 0.55F;         // radians
    /** The swept-plane ledger — bounded, ages out on its own. */
    private static final int SWEPT_SAMPLES = 11;          // one sample per tick
    private static final int SWEPT_BANDS = 3;
    private static final float SWEPT_INNER = 0.28F;       // fraction along the limb where the plane starts
    private static final float SWEPT_LIFE = 9.0F;
    /** The welt left along the contact line. */
    private static final int WELT_SIDES = 8;
    private static final int WELT_NODES = 5;
    private static final int NODE_SIDES = 8;
    private static final float WELT_TICKS = 9.0F;
    /** Dust banks pushed out to either side of the welt. */
    private static final int BANK_PANELS = 5;
    private static final float BANK_TICKS = 16.0F;
    /** Furrows — drag marks from the tip during recovery. */
    private static final int MAX_FURROW = 14;
    private static final float FURROW_HALF = 0.16F;       // half-width × body span
    private static final float FURROW_LIFE = 26.0F;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /** The entity doing the swing — the limb is anchored to it. */
    private final Entity user;

    /** A swept-plane sample: the limb's pivot and tip at one tick of the downswing. */
    private static final class Swept { Vec3 pivot, tip; int born; }

    /** A ground drag mark left by the tip during recovery. */
    private static final class Furrow { Vec3 from, to; int born; }

    private final List<Swept> swept = new ArrayList<>();
    private final List<Furrow> furrows = new ArrayList<>();
    private final double fieldY;     // ground plane, taken from the bottom of the target box
    private final int cockEnd, sweepEnd, landEnd;

    private final int hand;          // +1 / -1 — which shoulder the swing comes over (drawn per cast)
    private boolean rearing, swinging, landed, dropping;
    private int landTick = -1;
    private Vec3 scarFrom, scarTo;
    private Vec3 scarNormal = new Vec3(1, 0, 0);
    private Vec3 lastDrag;


    SlamFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fieldY = targetBox.minY;
        this.cockEnd = beat(COCK_END);
        // The downswing is kept at least 4 ticks long even when scaling rounds it shorter, so
        // swingAt never divides a zero span; e.g. duration 10 gives cockEnd 3 and beat(SWEEP_END)
        // 5, raised to 7.
        this.sweepEnd = Math.max(cockEnd + 4, beat(SWEEP_END));
        // Recovery starts at least 4 ticks after landing and, where that floor allows, 4 ticks
        // before the end; if duration is too short the floor wins and landEnd can pass the end.
        this.landEnd = Math.max(sweepEnd + 4, Math.min(duration - 4, beat(LAND_END)));
        // Which side the swing comes over is picked per cast.
        this.hand = rnd.nextBoolean() ? 1 : -1;
    }

    /**
     * Rescales a beat authored against NOMINAL to the actual duration, never below 1; e.g. 14
     * nominal at duration 23 gives round(7.0) = 7.
     */
    private int beat(int nominalTicks) { return Math.max(1, Math.round(nominalTicks * duration / (float) NOMINAL)); }

    // ── world poses ─────────────────────────────────────────────────────────

    /** The user's drawn box, or a stand-in around the source once the user is gone. */
    private AABB body() {
        // Once the user is removed the limb is anchored to a fixed box around the source, so
        // drawing keeps going after the user leaves.
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /** The size this swing scales with — the body's size, never below 0.9. */
    private double span() { return Math.max(0.9, body().getSize()); }

    /** Forward on the ground (the aim, flattened). Falls back to +X when looking straight up or
     *  down. */
    private Vec3 fwd() {
        Vec3 f = new Vec3(dir.x, 0.0, dir.z);
        // A flat aim shorter than 1e-3 cannot be normalized, so straight up or down falls back to
        // +X.
        return f.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private Vec3 side() {
        Vec3 s = fwd().cross(UP);
        // Guards the cross product with UP, which vanishes only if fwd() were vertical; fwd() is
        // always flat, so this is a backstop.
        return s.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    /** Ground point under the user, kept on the field. */
    private Vec3 feet() {
        AABB b = body();
        Vec3 c = b.getCenter();
        // Clamped to fieldY so feet dust never sits below the target's ground even when the user
        // stands lower.
        return new Vec3(c.x, Math.max(fieldY, b.minY) + 0.03, c.z);
    }

    /** The limb's root: off the body centre toward the swing hand, slightly back and up. */
    private Vec3 pivot() {
        AABB b = body();
        Vec3 c = b.getCenter();
        return c.add(side().scale(hand * b.getXsize() * 0.22))
                .subtract(fwd().scale(span() * 0.1))
                .add(0.0, b.getYsize() * 0.16, 0.0);
    }

    /** Where the tip lands: beside the impact point on the side opposite the swing hand, slightly
     *  forward. */
    private Vec3 faceTip() {
        AABB t = targetBox;
        // Sideways offset scales with the target's footprint but at least 0.9 × 0.55 ≈ 0.5, so
        // tiny targets still get a visible gap.
        double across = Math.max(0.9, t.getXsize() + t.getZsize()) * 0.55;
        return impactPoint.add(side().scale(-hand * across))
                .add(fwd().scale(t.getXsize() * 0.15));
    }

    /** Swing progress: 0 while cocked, easing in to 1 over the downswing. */
    private float swingAt(float age) {
        if (age <= cockEnd) return 0.0F;
        if (age >= sweepEnd) return 1.0F;
        float t = (age - cockEnd) / Math.max(1, sweepEnd - cockEnd);
        // Quadratic ease: halfway through the downswing the limb has covered only a quarter of the
        // arc.
        return t * t; // slow start, hard finish
    }

    /** Follow-through after landing, 0..1 over FOLLOW_TICKS. */
    private float followAt(float age) {
        if (!landed) return 0.0F;
        // Clamped to 0..1 so the follow-through yaw stops at FOLLOW_ANGLE after FOLLOW_TICKS.
        return Math.max(0.0F, Math.min(1.0F, (age - landTick) / FOLLOW_TICKS));
    }

    /** Recovery sag: rises then falls back to 0 over the rest of the move. */
    private float sagAt(float age) {
        if (!dropping || age <= landEnd) return 0.0F;
        // The recovery window is at least 4 ticks, so a landEnd near the end still gives a finite
        // phase rather than a division by zero or a negative span.
        float phase = (age - landEnd) / Math.max(4.0F, duration - landEnd);
        if (phase >= 1.0F) return 0.0F;
        // Triangle: rises to 1 over the first 45% of recovery, then falls back to 0 by its end.
        return phase < 0.45F ? phase / 0.45F : 1.0F - ((phase - 0.45F) / 0.55F);
    }

    /** Tip position: wound back from the landing line while cocked, swung through onto it, then
     *  followed through and sagged; never below the ground. */
    private Vec3 tipAt(float age) {
        Vec3 p = pivot();
        double reach = span() * LIMB_REACH;
        Vec3 ray = faceTip().subtract(p);
        Vec3 flat = new Vec3(ray.x, 0.0, ray.z);
        // Yaw is measured from the flat direction to the landing point; if the tip would land
        // straight below the pivot, forward is used instead.
        Vec3 base = flat.lengthSqr() < 1.0E-6 ? fwd() : flat.normalize();
        Vec3 aim = ray.lengthSqr() < 1.0E-6 ? fwd() : ray.normalize();
        // Clamped to ±0.95 so asin stays finite and the landing pitch never reaches vertical.
        double landPitch = Math.asin(Math.max(-0.95, Math.min(0.95, aim.y)));
        float k = swingAt(age);
        // At k = 0 the limb is wound back COCK_ANGLE (≈169°) toward the swing hand; at k = 1 it
        // lies on the landing line, then follow-through adds up to FOLLOW_ANGLE past it.
        double angle = hand * (COCK_ANGLE * (1.0F - k) + FOLLOW_ANGLE * followAt(age));
        double pitch = COCK_PITCH * (1.0F - k) + landPitch * k - SAG_PITCH * sagAt(age);
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        Vec3 out = new Vec3(base.x * c - base.z * s, 0.0, base.x * s + base.z * c).normalize();
        Vec3 tip = p.add(out.scale(reach * Math.cos(pitch))).add(0.0, reach * Math.sin(pitch), 0.0);
        // Keeps the tip 0.06 above the ground so sag and a low landing pitch cannot bury it.
        return tip.y < fieldY + 0.06 ? new Vec3(tip.x, fieldY + 0.06, tip.z) : tip;
    }

    /** Limb girth at limb parameter u ∈[0,1]: tapered shaft, with a club head bulging out past
     *  CLUB_FROM. */
    private float girth(float u) {
        float g = ROOT_GIRTH + (TIP_GIRTH - ROOT_GIRTH) * u;
        if (u > CLUB_FROM) {
            float v = (u - CLUB_FROM) / (1.0F - CLUB_FROM);   // 0..1 along the head
            // The sine bump starts and ends at the shaft's taper, so the head joins without a step
            // and peaks at CLUB_GIRTH midway along it.
            g += (CLUB_GIRTH - g) * (float) Math.sin(v * Math.PI);
        }
        return g * (float) span();
    }

    // ── sim ─────────────────────────────────────────────────────────────────

    @Override
    protected void onTick() {
        AABB b = body();
        Vec3 c = b.getCenter();

        // An age exactly at cockEnd still counts as wind-up; the downswing begins the tick after.
        if (age <= cockEnd) cockAct(c);
        else if (age <= sweepEnd) sweepAct(c);
        // The strike lands once the downswing is over.
        if (age >= sweepEnd && !landed) land();
        if (age > landEnd) recoverAct(c);

        // The plane ledger: sample the limb every tick of the downswing.
        if (age > cockEnd && age <= sweepEnd) {
            Swept s = new Swept();
            s.pivot = pivot();
            s.tip = tipAt(age);
            s.born = age;
            swept.add(s);
            while (swept.size() > SWEPT_SAMPLES) swept.remove(0);
        }
        // Furrows are added during recovery; keep only the newest.
        while (furrows.size() > MAX_FURROW) furrows.remove(0);
    }

    @Override
    protected void onMissed() {
        if (landed) {
            // When the hit misses, the contact line is rebuilt from the current impact point so
            // the welt and banks follow it.
            scarFrom = impactPoint;
            scarTo = tipAt(landTick);
            scarNormal = acrossContact();
        }
    }

    private Vec3 acrossContact() {
        Vec3 line = scarTo != null && scarFrom != null ? scarTo.subtract(scarFrom) : fwd();
        Vec3 normal = line.cross(UP);
        // Sideways normal of the contact line, negated; a degenerate line falls back to forward.
        return normal.lengthSqr() < 1.0E-6 ? fwd() : normal.normalize().scale(-1.0);
    }

    private void cockAct(Vec3 c) {
        if (!rearing) {
            rearing = true;
            sound(c, SoundEvents.BIG_DRIPLEAF_TILT_DOWN, 0.85F, 0.5F);
            sound(feet(), SoundEvents.SAND_STEP, 0.6F, 0.55F);
        }
        gatherSelf(0.9F);
        // The wind-up: a creak at the tip rising in pitch, dust kicked back from the feet.
        if (age % 4 == 0) {
            // Wind-up progress 0..1, so the creak's pitch climbs from 0.55 to 1.0.
            float age01 = (float) age / Math.max(1, cockEnd);
            sound(tipAt(age), SoundEvents.WOOL_HIT, 0.3F, 0.55F + 0.45F * age01);
        }
        puff(feet().add(jitter(0.25)),
                fwd().scale(-0.03).add(0.0, 0.022, 0.0),
                20 + rnd.nextInt(8), 0.24F, 0.032F, DUST, 0.22F);
    }

    private void sweepAct(Vec3 c) {
        if (!swinging) {
            swinging = true;
            thrustSelf(0.0F);
            sound(c, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9F, 0.55F);
            sound(c, SoundEvents.PHANTOM_FLAP, 0.7F, 0.6F);
        }
        float prog = swingAt(age);
        Vec3 tip = tipAt(age);

        // A whoosh at the tip that rises in pitch as the swing speeds up.
        if (age % 3 == 0) {
            sound(tip, SoundEvents.WIND_CHARGE_THROW, 0.35F, 0.7F + prog * 0.8F);
        }
        // Dust kicks up only once the tip nears the ground.
        if (tip.y < fieldY + span() * 0.55) {
            puff(new Vec3(tip.x, fieldY + 0.05, tip.z).add(jitter(0.2)),
                    new Vec3(0.0, 0.03, 0.0).add(jitter(0.02)),
                    20 + rnd.nextInt(8), 0.26F, 0.04F, DUST, 0.24F);
        }
    }

    /** The strike lands: fix the contact line, hit the target, shake the camera, and throw dust
     *  out to both sides of the contact. */
    private void land() {
        landed = true;
        landTick = age;
        scarFrom = impactPoint;
        scarTo = tipAt(landTick);
        // Must follow scarTo, since acrossContact reads both ends of the line.
        scarNormal = acrossContact();

        strikeTarget(1.5F, React.KNOCKDOWN);
        traumaNear(0.8F, 38.0);
        // Layered ground hit.
        sound(scarFrom, SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.0F, 0.8F);
        sound(scarFrom, SoundEvents.ANVIL_LAND, 0.85F, 0.52F);
        sound(scarFrom, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0F, 0.5F);
        sound(scarFrom, SoundEvents.GRAVEL_BREAK, 1.0F, 0.55F);

        // Dust spread along the contact line, pushed out to either side at random.
        Vec3 line = scarTo.subtract(scarFrom);
        // At least 0.6 long so dust still spreads when the tip lands next to the impact point.
        double len = Math.max(0.6, line.length());
        Vec3 a = line.lengthSqr() < 1.0E-6 ? side() : line.normalize();
        Vec3 n = scarNormal;
        for (int i = 0; i < 18; i++) {
            Vec3 p = scarFrom.add(a.scale(len * rnd.nextDouble()));
            int s = rnd.nextBoolean() ? 1 : -1;
            puff(p.add(n.scale(s * 0.25)).add(jitter(0.18)),
                    n.scale(s * (0.07 + rnd.nextDouble() * 0.05)).add(0.0, 0.035, 0.0),
                    26 + rnd.nextInt(14), 0.40F, 0.055F, DUST, 0.36F);
        }
        for (int i = 0; i < 12; i++) {
            Vec3 p = new Vec3(scarFrom.x, fieldY + 0.05, scarFrom.z)
                    .add(a.scale(len * rnd.nextDouble()));
            int s = rnd.nextBoolean() ? 1 : -1;
            puff(p.add(n.scale(s * 0.35)),
                    n.scale(s * 0.09).add(0.0, 0.025, 0.0),
                    28 + rnd.nextInt(12), 0.34F, 0.05F, TAN, 0.32F);
        }
    }

    private void recoverAct(Vec3 c) {
        if (!dropping) {
            dropping = true;
            sound(c, SoundEvents.SAND_PLACE, 0.55F, 0.5F);
        }
        Vec3 end = tipAt(age);
        if (end.y <= fieldY + 0.12) {
            Vec3 p = new Vec3(end.x, fieldY + 0.02, end.z);
            // Needs a previous drag point and a step over about 0.14 (squared 0.02), so a resting
            // tip adds no zero-length furrows.
            if (lastDrag != null && lastDrag.distanceToSqr(p) > 0.02) {
                Furrow f = new Furrow();
                f.from = lastDrag;
                f.to = p;
                f.born = age;
                furrows.add(f);
            }
            // Updated on every grounded tick, so a lift and re-contact joins to the last grounded
            // point.
            lastDrag = p;
            if (age % 3 == 0) {
                sound(p, SoundEvents.GRAVEL_HIT, 0.4F, 0.5F + rnd.nextFloat() * 0.15F);
                puff(p.add(jitter(0.18)), new Vec3(0.0, 0.03, 0.0).add(jitter(0.02)),
                        24 + rnd.nextInt(10), 0.28F, 0.045F, DUST, 0.26F);
            }
        }
        if (age % 6 == 0) sound(c, SoundEvents.STONE_HIT, 0.3F, 0.5F);
    }

    // ── the picture ─────────────────────────────────────────────────────────

    /** The aura buffer: the swept plane of the downswing and the welt on landing. */
    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partial) {
        drawSweptPlane(buf, cam, partial);
        drawWelt(buf, cam, partial);
    }

    /** The swept plane: between each pair of consecutive samples, a strip of 3 bands from
     *  SWEPT_INNER out to the tip, fading with the older sample's age. */
    private void drawSweptPlane(VertexConsumer buf, Vec3 cam, float partial) {
        // A strip needs two consecutive samples.
        if (swept.size() < 2) return;
        for (int i = 0; i < swept.size() - 1; i++) {
            Swept a = swept.get(i);
            Swept b = swept.get(i + 1);
            // Fades from the older sample's birth.
            float t = (partial - a.born) / SWEPT_LIFE;
            if (t < 0.0F || t >= 1.0F) continue;
            float alpha = (1.0F - t) * (1.0F - t) * 0.4F * fade;
            if (alpha < 0.01F) continue;
            for (int band = 0; band < SWEPT_BANDS; band++) {
                double f0 = SWEPT_INNER + (1.0 - SWEPT_INNER) * (band / (double) SWEPT_BANDS);
                double f1 = SWEPT_INNER + (1.0 - SWEPT_INNER) * ((band + 1) / (double) SWEPT_BANDS);
                Vec3 a0 = a.pivot.lerp(a.tip, f0), a1 = a.pivot.lerp(a.tip, f1);
                Vec3 b0 = b.pivot.lerp(b.tip, f0), b1 = b.pivot.lerp(b.tip, f1);
                // Band colour shifts from tan toward pale as the band moves outward along the
                // limb.
                int inner = FxGeometry.lerpColor(TAN, PALE, (float) f1);
                FxGeometry.quadShaded(buf, cam,
                        a0.x, a0.y, a0.z, inner, alpha * 0.55F,
                        a1.x, a1.y, a1.z, WHITE, alpha,
                        b1.x, b1.y, b1.z, WHITE, alpha * 0.85F,
                        b0.x, b0.y, b0.z, inner, alpha * 0.45F);
            }
        }
    }

    /** The welt: a bright tapered cylinder along the contact line with discs spreading out of it,
     *  fading over WELT_TICKS after landing. */
    private void drawWelt(VertexConsumer buf, Vec3 cam, float partial) {
        if (!landed || scarFrom == null || scarTo == null) return;
        float lt = partial - landTick;
        if (lt < 0.0F || lt >= WELT_TICKS) return;
        float t = lt / WELT_TICKS;
        float alpha = (1.0F - t) * fade;
        float base = (float) span() * (0.085F + 0.05F * (1.0F - t));
        FxGeometry.cylinder(buf, cam, scarFrom, scarTo, base, base * 0.55F, WELT_SIDES, WHITE, PALE, 0.65F * alpha, 0.25F * alpha);
        Vec3 line = scarTo.subtract(scarFrom);
        // Flips the normal so the welt discs always face back against the aim.
        Vec3 push = scarNormal.dot(dir) > 0.0 ? scarNormal.scale(-1.0) : scarNormal;
        for (int i = 0; i < WELT_NODES; i++) {
            double along = (i + 0.5) / WELT_NODES;
            Vec3 node = scarFrom.add(line.scale(along));
            // Nodes taper toward the ends: the middle node is full size, the end nodes about 72%.
            float taper = 1.0F - 0.35F * (float) Math.abs(along - 0.5) * 2.0F;
            float radius = (float) span() * (0.16F + 0.22F * t) * taper;
            FxGeometry.disc(buf, cam, node.add(push.scale(0.04)), push, radius, NODE_SIDES, WHITE, TAN, 0.42F * alpha, 0.0F);
        }
    }

    /** The dark buffer: the limb, the dust banks and the furrows. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partial) {
        // Skips drawing the dark layer once the move is nearly faded out.
        if (fade <= 0.03F) return;
        drawLimb(fog, cam, partial);
        drawBanks(fog, cam, partial);
        drawFurrows(fog, cam, partial);
    }

    /** The limb: one straight run of cylinders from the pivot to the tip, girth from girth(). */
    private void drawLimb(VertexConsumer fog, Vec3 cam, float partial) {
        Vec3 p = pivot();
        // Uses the interpolated age so the limb moves smoothly between ticks.
        Vec3 ray = tipAt(partial).subtract(p);
        float a = 0.95F * fade;
        for (int s = 0; s < LIMB_JOINTS; s++) {
            float u0 = s / (float) LIMB_JOINTS;
            float u1 = (s + 1) / (float) LIMB_JOINTS;
            Vec3 a0 = p.add(ray.scale(u0));
            Vec3 a1 = p.add(ray.scale(u1));
            // Lit near the root, darkening toward the tip.
            int top0 = FxGeometry.lerpColor(HIDE_DARK, HIDE, 1.0F - u0 * 0.6F);
            int top1 = FxGeometry.lerpColor(HIDE_DARK, HIDE, 1.0F - u1 * 0.6F);
            FxGeometry.cylinder(fog, cam, a0, a1, girth(u0), girth(u1), LIMB_SIDES, top0, top1, a, a);
        }
    }

    /** Dust banks on both sides of the contact line, pushed outward and shrinking over
     *  BANK_TICKS. */
    private void drawBanks(VertexConsumer fog, Vec3 cam, float partial) {
        if (!landed || scarFrom == null || scarTo == null) return;
        float age = partial - landTick;
        if (age < 0.0F || age >= BANK_TICKS) return;
        float t = age / BANK_TICKS;
        Vec3 wall = new Vec3(scarFrom.x, fieldY + 0.02, scarFrom.z);
        Vec3 end = new Vec3(scarTo.x, fieldY + 0.02, scarTo.z);
        Vec3 line = end.subtract(wall);
        Vec3 n = new Vec3(scarNormal.x, 0.0, scarNormal.z);
        n = n.lengthSqr() < 1.0E-6 ? side() : n.normalize();
        float push = (float) span() * (0.30F + 1.05F * t);
        float height = (float) span() * (0.55F - 0.42F * t);
        if (height < 0.05F) return;
        // Fades in over the first quarter of BANK_TICKS, then fades out toward its end.
        float alpha = 0.42F * (1.0F - t) * Math.min(1.0F, t * 4.0F) * fade;
        for (int side = -1; side <= 1; side += 2) {
            Vec3 offset = n.scale(side * push);
            for (int i = 0; i < BANK_PANELS; i++) {
                Vec3 p0 = wall.add(line.scale(i / (double) BANK_PANELS)).add(offset);
                Vec3 p1 = wall.add(line.scale((i + 1) / (double) BANK_PANELS)).add(offset);
                FxGeometry.wall(fog, cam, p0, p1, height, DUST, TAN, alpha, 0.0F);
            }
        }
    }

    /** The drag marks as flat strips on the ground, fading over FURROW_LIFE. */
    private void drawFurrows(VertexConsumer fog, Vec3 cam, float partial) {
        if (furrows.isEmpty()) return;
        // Every furrow is widened along the current side axis, not along its own direction.
        Vec3 half = side().scale(FURROW_HALF * span());
        for (Furrow f : furrows) {
            float t = (partial - f.born) / FURROW_LIFE;
            if (t < 0.0F || t >= 1.0F) continue;
            Vec3 a0 = f.from.subtract(half), a1 = f.from.add(half);
            Vec3 b1 = f.to.add(half), b0 = f.to.subtract(half);
            FxGeometry.quadFace(fog, cam,
                    a0.x, a0.y, a0.z, a1.x, a1.y, a1.z,
                    b1.x, b1.y, b1.z, b0.x, b0.y, b0.z,
                    FURROW_MARK, 0.65F * (1.0F - t) * fade);
        }
    }

}
