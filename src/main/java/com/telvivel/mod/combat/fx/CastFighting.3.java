package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Fighting effects: the Iron Guard hold with its vambraces and tethers, a barrage of fists,
 * and a rushing barrage that either runs a lane to a live target or hooks a remembered one.
 */
final class CastFighting {

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    // Foe ids remembered for an anchor, and the tick they were remembered at.
    private record Hold(int[] ids, double born) {}
    private record Scene(ClientLevel level, float tall, float sub, double born, boolean own) {}

    /** Two ground ridges along the run between two points, drawn only where both ends have floor. */
    private static void furrows(VertexConsumer b, Vec3 cam, ClientLevel level, Vec3 a, Vec3 c, float alpha) {
        double dx = c.x - a.x, dz = c.z - a.z;
        double run = Math.sqrt(dx * dx + dz * dz);
        if (run < 0.8 || alpha < 0.01F) return;
        double ya = SustainKit.groundNear(level, a.x, a.y, a.z);
        double yc = SustainKit.groundNear(level, c.x, c.y, c.z);
        if (Double.isNaN(ya) || Double.isNaN(yc) || Math.abs(ya - yc) > 1.2) return;
        Vec3 perp = new Vec3(-dz / run, 0.0, dx / run);
        for (int s = -1; s <= 1; s += 2)
            FxGeometry.ridgeSpan(b, cam, new Vec3(a.x, ya + 0.02, a.z).add(perp.scale(s * 0.22)),
                    new Vec3(c.x, yc + 0.02, c.z).add(perp.scale(s * 0.22)), perp.scale(0.12), perp.scale(0.16),
                    UP.scale(0.05), UP.scale(0.13), 0xFFFFD9C2, 0xFFC48A72, 0.35F * alpha, 0.8F * alpha);
    }

    /** Plated bracer from elbow to hand, ending in a fist. */
    private static void vambrace(VertexConsumer b, Vec3 cam, Vector3f camRight, Vector3f camUp,
                                 Vec3 elbow, Vec3 hand, Vec3 fwd, float S, long seed, float alpha) {
        if (alpha < 0.01F) return;
        Vec3 arm = hand.subtract(elbow);
        double len = arm.length();
        if (len < 0.05) return;
        Vec3 ua = arm.scale(1.0 / len);
        FxGeometry.cylinder(b, cam, elbow, hand, 0.11F * S, 0.10F * S, 7, 0xFF4E5662, 0xFFB4BCC6, 0.7F * alpha, 0.85F * alpha);
        for (int i = 0; i < 2; i++) {    // the forearm split into plate bands
            Vec3 c = elbow.add(arm.scale(0.30 + i * 0.32));
            FxGeometry.plate(b, cam, c, ua, fwd, 0.17F * S, 0.12F * S, 0.030F * S, 6,
                    0xFFB4BCC6, 0xFFFFEEE2, 0.9F * alpha);
        }
        fist(b, cam, camRight, camUp, hand.add(ua.scale(0.12 * S)), ua, fwd, 0.17F * S, seed, alpha);
    }

    // =========================== Iron Guard ===========================

    /**
     * Iron Guard while held: two vambraces crossed before the chest, sparks glancing off when the
     * body is struck, and, for a while after the cast, a tether to each foe it hauled.
     */
    static void ironGuardHold(SustainFrame f) {
        Entity body = f.body();
        Vec3 anchor = f.at();
        float h = body.getBbHeight();
        // Scale is relative to a 0.6-wide body and never below 1, so small bodies keep the base
        // size and a 1.2-wide body gets S = 2.
        float S = Math.max(0.6F, body.getBbWidth()) / 0.6F;
        Hold h1 = held(body.getId(), 1);
        // With no remembered hold the age is set to 170, which falls outside the held window, so
        // tethers and the widened cull box are skipped; the window starts three ticks early so a
        // hold stamped slightly ahead of the frame still counts.
        double age = h1 == null ? 170.0 : f.level().getGameTime() + f.partialTick() - h1.born();
        boolean held = age > -3.0 && age < 170.0;
        double r = 3.0;
        // The cull radius grows to reach each hauled foe plus two blocks, with the foe distance
        // capped at 18 so one stray id cannot inflate the box past the tether range.
        if (held) for (int id : h1.ids()) {
            Entity ent = f.level().getEntity(id);
            if (ent != null && ent != body) r = Math.max(r, Math.min(18.0, ent.distanceTo(body)) + 2.0);
        }
        if (!FxGeometry.visible(anchor.x - r, anchor.y - 2, anchor.z - r, anchor.x + r, anchor.y + h + 2.5, anchor.z + r)) return;
        VertexConsumer b = f.b();
        Vec3 cam = f.cam();
        float s = f.strength();
        float e = f.ending();
        float t = f.clock();
        // While held the arms fade in over ticks 16 to 24 of the hold; outside a hold they show at
        // full weight.
        float settle = held ? smooth((float) (age - 16.0) / 8.0F) : 1.0F;
        float A = s * (1.0F - 0.6F * e) * settle;
        float hit = struck(body, f.partialTick());
        Vec3 fwd = forward(bodyYaw(body, f.partialTick()));
        Vec3 side = leftOf(fwd);
        Vec3 waist = anchor.add(0.0, h * 0.72, 0.0);
        double droop = 0.30 * e * S;
        double breathe = 0.020 * Mth.sin(t * 0.15F) * S;
        Vec3 gripPoint = waist.add(fwd.scale(0.42 * S)).add(0.0, 0.24 * S - droop + breathe, 0.0);
        if (f.bodyShown()) {
            // A fresh hit brightens the vambraces by up to half the strength, capped at full
            // opacity.
            float worn = Math.min(1.0F, A + 0.5F * hit * s * settle);
            for (int arm = 0; arm < 2; arm++) {
                double out = arm == 0 ? 1.0 : -1.0;
                Vec3 elbow = waist.add(side.scale(out * 0.36 * S)).add(fwd.scale((0.18 + 0.05 * arm) * S))
                        .add(0.0, -0.18 * S - droop * 0.5, 0.0);
                Vec3 fist = waist.add(side.scale(-out * (0.16 + 0.20 * e) * S))
                        .add(fwd.scale((0.50 + 0.05 * arm) * S)).add(0.0, 0.42 * S - droop + breathe, 0.0);
                vambrace(b, cam, f.L(), f.U(), elbow, fist, fwd, S, body.getId() * 2L + arm, worn);
            }
        }
        if (hit > 0.0F) {
            Vec3 off = gripPoint;
            // Without a visible body the sparks sit at a fixed point 1.9 ahead at thirty percent
            // height instead of at the grip.
            if (!f.bodyShown()) off = anchor.add(0.0, h * 0.30, 0.0).add(fwd.scale(1.9));
            glanceOff(f, off, fwd, body, S, hit * s);
        }
        if (!held) return;
        // Tethered to the foes it hauled.
        for (int id : h1.ids()) {
            // The caster's own id can sit among the remembered ids and is skipped so no tether
            // loops back to itself.
            if (id == body.getId()) continue;
            Entity foe = f.level().getEntity(id);
            // The 18 cutoff matches the cap used for the cull radius, so every drawn tether lies
            // inside the visibility box.
            if (!(foe instanceof LivingEntity) || !foe.isAlive() || foe.distanceTo(body) > 18.0) continue;
            Vec3 target = chest(foe, f.partialTick());
            Vec3 hand = f.bodyShown() ? gripPoint : anchor.add(0.0, h * 0.55, 0.0).add(flat(target.subtract(anchor), fwd).scale(1.6));
            tether(f, hand, target, id, A, e, t, S);
        }
    }

    /** A sagging line out to one hauled foe, flickering as the guard ends, with a mote along it. */
    private static void tether(SustainFrame f, Vec3 hand, Vec3 target, int id, float A, float e, float t, float S) {
        float flicker = 1.0F - 0.45F * e * (0.5F + 0.5F * Mth.sin(t * 2.3F + id));
        float line = 0.75F * A * flicker;
        if (line < 0.02F) return;
        Vec3 seg = target.subtract(hand);
        double len = seg.length();
        if (len < 0.4) return;
        // Sag grows with length and with the ending, but never past one block; a 10-long cord sags
        // 0.3 while held and 1.0 once fully ending.
        double dip = Math.min(1.0, len * (0.030 + 0.10 * e));  // the cord sags more as the guard ends
        int n = 8;
        Vec3[] pts = new Vec3[n];
        for (int i = 0; i < n; i++) {
            float u = i / (float) (n - 1);
            // The term 4u(1-u) is zero at both ends and 1 at the middle, so the cord droops by
            // exactly dip at its centre.
            pts[i] = hand.add(seg.scale(u)).add(0.0, -dip * 4.0 * u * (1.0F - u), 0.0);
        }
        FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), pts, 0.30F * S, 0.24F * S, 0xFFB03028, 0xFFB03028, 0.25F * line, 0.25F * line); // haze
        FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), pts, 0.09F * S, 0.07F * S, 0xFFB4BCC6, 0xFFE86A4A, line, line); // the cord
        // Each foe's mote is phase-shifted by its id so several tethers do not pulse in step; one
        // trip takes 20 clock units.
        float u = 1.0F - ((t + id * 7) % 20.0F) / 20.0F;        // the mote runs from the foe back to the hand
        // Rounding a value in 0..1 onto point indices can land on either end, and the clamp keeps
        // the index inside the array.
        Vec3 mote = pts[Mth.clamp(Math.round(u * (n - 1)), 0, n - 1)];
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), mote.x, mote.y, mote.z, 0.20F * S, 0xFFFFEEE2, 0xFFE86A4A, 0.8F * line, 12);
    }

    /** A flash and two skidding streaks facing where the last blow came from. */
    private static void glanceOff(SustainFrame f, Vec3 from, Vec3 fwd, Entity body, float S, float a) {
        Vec3 out = fwd;
        Vec3 src = blowFrom(body, f.partialTick());
        // The streaks face the blow's source flattened to the horizontal, falling back to the
        // body's forward direction when no source is known.
        if (src != null) out = flat(src.subtract(from), fwd);
        // Square root keeps the flash bright for most of the fade while the size term q grows as
        // the hit weakens.
        float power = Mth.sqrt(Mth.clamp(a, 0.0F, 1.0F));
        float q = 1.0F - a;
        Vec3 spark = from.add(out.scale(0.12 * S));
        FxGeometry.disc(f.b(), f.cam(), spark, out, (0.30F + 0.50F * q) * S, 14, 0xFFFFEEE2, 0xFFB4BCC6, 0.85F * power, 0.0F);
        Vec3 across = leftOf(out);
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            Vec3 ray = across.scale(sgn).add(out.scale(0.45)).add(0.0, 0.25 * sgn, 0.0).normalize();
            Vec3 end = spark.add(ray.scale((0.35 + 0.80 * q) * S));
            FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), new Vec3[]{ spark, end }, 0.16F * S, 0.03F * S,
                    0xFFFFEEE2, 0xFFE86A4A, 0.9F * power, 0.2F * power);
        }
    }

    /** Where the last blow came from, or null when unknown. */
    private static Vec3 blowFrom(Entity body, float pt) {
        if (!(body instanceof LivingEntity living)) return null;
        DamageSource src = living.getLastDamageSource();
        if (src == null) return null;
        Entity who = src.getDirectEntity();
        if (who != null && who != body) return who.getPosition(pt);
        // Sources with no entity, or self-inflicted ones, fall back to the source position, which
        // itself can be null.
        return src.getSourcePosition();
    }

    /** 1 at the instant of impact, easing to 0 as the hurt flash fades. */
    private static float struck(Entity body, float pt) {
        if (!(body instanceof LivingEntity living) || living.hurtTime <= 0) return 0.0F;
        // Subtracting the partial tick lets the value fall smoothly between ticks; the max guards
        // a zero hurt duration.
        return Mth.clamp((living.hurtTime - pt) / Math.max(1, living.hurtDuration), 0.0F, 1.0F);
    }

    /** Interpolated facing of the body, in radians. */
    private static float bodyYaw(Entity body, float pt) {
        float yaw = body instanceof LivingEntity living
                ? Mth.rotLerp(pt, living.yBodyRotO, living.yBodyRot)
                : Mth.rotLerp(pt, body.yRotO, body.getYRot());
        return (float) Math.toRadians(yaw);
    }

    /**
     * A barrage of fists: translucent sheets from the caster toward up to four targets, and
     * fourteen staggered punches landing on them, each leaving a dent.
     */
    private static void hundredFists(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 anchor, float yaw, float S, float tap, float e, float t) {
        Scene sc = scene(S, t);
        if (sc == null) return;
        float A = glare(tap, e);
        if (A < 0.01F) return;
        List<Entity> ents = AuraProcFx.targets();
        Entity first = ents.isEmpty() ? null : ents.get(0);
        Vec3 fwd = forward(yaw);
        if (first != null) fwd = flat(first.getPosition(sc.sub()).subtract(anchor), fwd); // face the first target
        Vec3 side = leftOf(fwd);
        Vec3 hub = anchor.add(0.0, sc.tall() * 0.72, 0.0);
        Vec3 tip = first != null ? chest(first, sc.sub()) : hub.add(fwd.scale(2.6 * S));
        if (!visibleAround(anchor, tip, 3.5, sc.tall() + 2.0)) return;
        int seed = FxAbilities.ANCHOR_ID_LIVE * 23;
        // At least one lane runs even with no targets, aimed at the fallback tip; at most four
        // targets get lanes.
        int lanes = Math.max(1, Math.min(ents.size(), 4));
        Vec3 open = sc.own() ? hub.add(fwd.scale(1.3)).add(0.0, -0.25, 0.0) : hub.add(fwd.scale(0.25 * S));
        // --- Streaks from the caster toward each target, widening toward the target.
        float wind = A * smooth(t / 1.5F) * (1.0F - smooth((t - 9.5F) / 3.0F));
        if (wind > 0.01F) {
            for (int i = 0; i < lanes; i++) {
                // When targets exist, lanes never exceeds their count, so get(i) stays in range.
                Entity foe = ents.isEmpty() ? null : ents.get(i);
                Vec3 strike = foe != null ? face(foe, open, sc.sub()) : tip;
                float fh = foe != null ? foe.getBbHeight() : 1.6F;
                Vec3 path = strike.subtract(open);
                Vec3 perp = perpendicular(path);
                int n = 6;
                Vec3[] pts = new Vec3[n], nz = new Vec3[n], ns = new Vec3[n];
                float[] hz = new float[n], hx = new float[n];
                int[] cols = new int[n];
                float[] as = new float[n];
                for (int j = 0; j < n; j++) {
                    float u = j / (float) (n - 1);
                    pts[j] = open.add(path.scale(u));
                    nz[j] = UP; ns[j] = perp;
                    hz[j] = (0.12F + (fh * 0.42F - 0.12F) * u) * S;
                    hx[j] = hz[j] * 0.7F;
                    cols[j] = FxGeometry.lerpColor(0xFFB03028, 0xFFE86A4A, u);
                    as[j] = wind * (0.25F + 0.25F * u) * (0.85F + 0.15F * Mth.sin(t * 3.1F + j * 1.3F));
                }
                FxGeometry.sheet(b, cam, pts, nz, hz, cols, as);   // one upright sheet and one level sheet
                FxGeometry.sheet(b, cam, pts, ns, hx, cols, as);
            }
        }
        // --- Fourteen punches, staggered in time, alternating sides.
        for (int i = 0; i < 14; i++) {
            // Punches start about 0.65 apart with a small hashed jitter, so the fourteenth starts
            // near 8.8 and each lasts 3.4.
            float volley = i * 0.65F + 0.3F * hash(i, seed, 1);
            float age = t - volley;
            if (age < 0.0F || age > 3.4F) continue;
            // Punches cycle through the lanes, so with two targets even punches hit the first and
            // odd ones the second.
            Entity foe = ents.isEmpty() ? null : ents.get(i % lanes);
            Vec3 target = foe != null ? chest(foe, sc.sub()) : tip;
            float th = foe != null ? foe.getBbHeight() : 1.6F;
            float tw = foe != null ? foe.getBbWidth() : 0.6F;
            double fingerSide = (i & 1) == 0 ? 1.0 : -1.0;       // alternate left and right
            double spread = (hash(i, seed, 2) - 0.5) * 0.25;
            Vec3 knuckle = sc.own() ? open.add(side.scale(fingerSide * 0.30)).add(0.0, spread - 0.05, 0.0)
                    : hub.add(side.scale(fingerSide * 0.28 * S)).add(0.0, spread * S, 0.0);
            Vec3 line = leftOf(flat(target.subtract(knuckle), fwd));
            Vec3 struck = target.add(line.scale((hash(i, seed, 3) - 0.5) * tw * 0.9))
                    .add(0.0, (hash(i, seed, 4) - 0.5) * th * 0.55, 0.0);
            Vec3 straight = struck.subtract(knuckle);
            // Skips a punch whose knuckle sits within 0.2 of its mark, where the direction cannot
            // be normalised reliably.
            if (straight.lengthSqr() < 0.04) continue;
            straight = straight.normalize();
            Vec3 stop = struck.subtract(straight.scale(tw * 0.45));
            float size = 0.17F * S;
            // Full opacity for the first 1.5, then a linear fade to zero at 3.4, matching the skip
            // above.
            float alpha = 0.75F * A * (age < 1.5F ? 1.0F : 1.0F - (age - 1.5F) / 1.9F);
            Vec3 flyTo = knuckle.add(straight.scale(0.25));
            Vec3 landAt = stop.subtract(straight.scale(size * 0.8));
            // The fist travels over the first 0.9 and then rests at the landing point; the dent
            // starts growing at that same 0.9.
            Vec3 at = flyTo.add(landAt.subtract(flyTo).scale(ease(age / 0.9F)));
            punch(b, cam, L, U, knuckle, at, line, 0.08F * S, size, seed + i, alpha);
            dent(b, cam, L, U, stop, straight, (age - 0.9F) / 2.4F, 0.32F * Math.max(1.0F, tw / 0.6F), 0.9F * A);
        }
    }

    /**
     * With a live target: remembers it and draws the rush lane toward it. Without one: hooks the
     * foe remembered from an earlier cast, if that was recent enough.
     */
    private static void rushingBarrage(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 anchor, float yaw, float S, float tap, float e, float t) {
        Scene sc = scene(S, t);
        if (sc == null) return;
        float A = glare(tap, e);
        if (A < 0.01F) return;
        int id = FxAbilities.ANCHOR_ID_LIVE;
        if (FxAbilities.TARGET_ID_LIVE >= 0) {
            // Remember the target for the hook, then draw the lane.
            remember(id, 2, new int[]{ FxAbilities.TARGET_ID_LIVE }, sc.born());
            rushLane(b, cam, L, U, sc, anchor, yaw, S, t, A);
            return;
        }
        Hold h2 = held(id, 2);
        Entity tgt = null;
        int orderly = 1;
        if (h2 != null) {   // a target remembered by an earlier cast
            double age = sc.born() - h2.born();
            // Only memories between half a tick and 90 ticks old are hooked; anything fresher is
            // still the same cast.
            if (age > 0.5 && age < 90.0) {
                tgt = foe(sc.level(), h2.ids()[0], anchor);
                // The hook count grows by one for roughly every four ticks since the remembered
                // cast, never below one.
                orderly = Math.max(1, (int) Math.round(age / 4.0));
            }
        }
        hook(b, cam, L, U, sc, anchor, yaw, S, t, A, tgt, orderly);
    }

    /**
     * The rush toward the live target: a ground lane narrowing toward it, six streaks sliding
     * along the lane, and fading afterimages when the target is far enough.
     */
    private static void rushLane(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Scene sc,
                                 Vec3 anchor, float yaw, float S, float t, float A) {
        Entity tgt = foe(sc.level(), FxAbilities.TARGET_ID_LIVE, anchor);
        if (tgt == null) return;
        Vec3 tp = tgt.getPosition(sc.sub());
        if (!visibleAround(anchor, tp, 2.0, sc.tall() + 1.5)) return;
        Vec3 diff = new Vec3(tp.x - anchor.x, 0.0, tp.z - anchor.z);
        double range = diff.length();
        // A target directly overhead or underneath gives no horizontal direction, so the body's
        // facing is used instead.
        Vec3 dir = range > 0.001 ? diff.scale(1.0 / range) : forward(yaw);
        Vec3 side = leftOf(dir);
        double floorY = floorUnder(sc.level(), anchor.x, anchor.y, anchor.z);  // the lane runs at ground height
        // The lane stops 0.9 short of the target but is never shorter than 1.2, even when the
        // target is close.
        double lane = Math.max(1.2, range - 0.9);
        float alpha = A * (1.0F - smooth((t - 8.0F) / 6.0F));
        if (alpha < 0.01F) return;
        int seed = FxAbilities.ANCHOR_ID_LIVE * 29;
        // The lane: a flat strip along the ground, narrowing toward the target.
        int n = 8;
        Vec3[] pts = new Vec3[n];
        Vec3[] nz = new Vec3[n];
        float[] hx = new float[n];
        int[] cols = new int[n];
        float[] as = new float[n];
        for (int i = 0; i < n; i++) {
            float u = i / (float) (n - 1);
            pts[i] = new Vec3(anchor.x + dir.x * lane * u, floorY + 0.06, anchor.z + dir.z * lane * u);
            nz[i] = side;
            hx[i] = (0.65F - 0.30F * u) * S;
            cols[i] = FxGeometry.lerpColor(0xFFB03028, 0xFFE86A4A, u);
            // Opacity rises over the first quarter of the lane so the strip does not start with a
            // hard edge under the caster.
            as[i] = 0.75F * alpha * smooth(u * 4.0F);
        }
        FxGeometry.sheet(b, cam, pts, nz, hx, cols, as);
        // Streaks at rising heights, sliding along the lane toward the target.
        for (int i = 0; i < 6; i++) {
            double offY = 0.35 + 0.28 * i;
            double offS = (hash(i, seed, 1) - 0.5) * 0.9 * S;
            // Each streak starts a third of the way along and eases to the lane end; the hashed
            // offset staggers their arrival.
            double travel = lane * Math.min(1.0, 0.35 + 0.65 * ease(t / 3.0F + hash(i, seed, 2) * 0.3F));
            double tail = (0.8 + 0.8 * hash(i, seed, 3)) * S;
            Vec3 base = new Vec3(anchor.x + side.x * offS, anchor.y + offY * S, anchor.z + side.z * offS);
            Vec3 front = base.add(dir.scale(travel));
            // The tail is clamped at the base so no streak extends back behind the caster.
            Vec3 back = base.add(dir.scale(Math.max(0.0, travel - tail)));
            FxGeometry.ribbon(b, cam, L, U, new Vec3[]{ back, front }, 0.03F * S, 0.12F * S,
                    0xFFE86A4A, 0xFFFFEEE2, 0.1F * alpha, 0.8F * alpha);
        }
        // Afterimages spaced along the lane, fading one after another.
        if (range > 2.0 && !sc.own()) {
            for (int i = 0; i < 3; i++) {
                // Each afterimage starts fading one unit after the previous one, nearer ones
                // fainter than farther ones.
                float peel = alpha * (0.35F + 0.15F * i) * (1.0F - smooth((t - 2.0F - i) / 4.0F));
                Vec3 station = anchor.add(dir.scale(lane * (0.25 + 0.25 * i)));
                ghost(b, cam, station, dir, side, sc.tall(), S, peel);
            }
        }
    }

}
