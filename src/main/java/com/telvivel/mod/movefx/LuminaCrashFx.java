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

// Phase 1 GATHER:  a glass lens forms ahead of the caster and spins up while motes are drawn
//   in toward it; a beacon and note-block chime voice the charge.
// Phase 2 THROW:   the disc flies from where it formed to the impact point, trailing a short
//   white wake and shedding motes.
// Phase 3 CRASH:   on impact the lens shatters on the target, a sheet of light opens in the
//   disc's plane (cut off at the floor), strands reach from the target out to the sheet's
//   rim, and the target's surroundings dim.
// Phase 4 SETTLE:  the sheet fades and the dim eases down to its floor.
final class LuminaCrashFx extends AbstractMoveFx {

    private static final int GOLD_WHITE = 0xFFFFF2C0, GOLD_DEEP = 0xFFC79A2E;
    private static final int EDGE_GREEN = 0xFFD8FF7A, EDGE_DEEP = 0xFF7EA92B;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GLASS_BODY = 0xFF3A2E0E;
    private static final int DULL       = 0xFF141410;

    private static final int NOMINAL = 52;
    private static final int GATHER_END = 16;
    private static final int TURN_TICKS = 3;
    private static final int IMPACT_TICK = 28;
    private static final int CRASH_END = 40;
    private static final int MOVE_END = 52;

    private static final int LENS_SEGS = 16;
    private static final float LENS_MID = 0.55F;
    private static final float LENS_THICK = 0.35F;
    private static final int SHEET_SEGS = 24;
    private static final float SHEET_SKIN = 0.05F;
    private static final float SHEET_REACH = 3.4F;
    private static final int WAKE_POINTS = 5;
    private static final float DIM_FLOOR = 0.45F;

    /** One glowing cord from the target's body out to the sheet's rim. */
    private static final class Strand { final Vec3[] pts = new Vec3[4]; int bornAt; }

    // ---- geometry ----
    private final List<Strand> strands = new ArrayList<>();
    private double groundY, crashFloor, caster;
    private final int gatherEnd, turnTicks, impactAt, crashEnd, moveEnd;
    private float discRadius;
    private boolean measured;

    // ---- state ----
    private Vec3 launchFrom, crashAt;
    private Vec3 planeN = new Vec3(0, 0, 1), planeU = new Vec3(1, 0, 0), planeV = new Vec3(0, 1, 0);
    private float spin, spinRate, dim;
    private boolean thrown, crashed;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final int STRAND_LIFE = 10, STRAND_POINTS = 4, MAX_STRANDS = 14;
    private static final float POLE = 1.5708F;

    LuminaCrashFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        this.crashFloor = targetBox.minY;
        // The caster's size is first estimated from the target's height or the source's height
        // above the target's feet, whichever is larger. measureCaster replaces it once a posed box
        // exists.
        this.caster = Math.max(targetBox.getYsize(), source.y - targetBox.minY);
        // Beats stretch with the duration; the minimums keep them strictly ordered.
        this.gatherEnd  = Math.max(5, beat(GATHER_END));
        this.turnTicks  = Math.max(2, beat(TURN_TICKS));
        // Throw ticks start only once the lens has finished turning, and three more ticks of
        // flight are kept so the disc is seen travelling before it strikes.
        this.impactAt   = Math.max(gatherEnd + turnTicks + 3, beat(IMPACT_TICK));
        this.crashEnd   = Math.max(impactAt + 6, beat(CRASH_END));
        this.moveEnd    = Math.max(crashEnd + 6, beat(MOVE_END));
        this.discRadius = (float) (caster * 0.42) * scale;
        this.launchFrom = source;
    }

    private int beat(int nominal) {
        // Scales a nominal tick against the 52-tick plan. With a duration of 26, GATHER_END 16
        // maps to 8 and IMPACT_TICK 28 maps to 14. Never below 1, so later divisions by a beat
        // stay defined.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** Measures the caster from its posed box once, as soon as one is available. */
    private void measureCaster() {
        if (measured) return;
        AABB posed = posedUserBox();
        if (posed == null) return;
        // The largest extent is used so a crouched or sideways pose still gives a disc sized to
        // the body.
        caster = Math.max(posed.getYsize(), Math.max(posed.getXsize(), posed.getZsize()));
        // discRadius is recomputed here because it was first derived from the pre-measure
        // estimate.
        discRadius = (float) (caster * 0.42) * scale;
        measured = true;
    }

    private static float clamp01(float f) { return f < 0 ? 0 : f > 1 ? 1 : f; }
    private static float smooth(float k) { float c = clamp01(k); return c * c * (3 - 2 * c); }

    /** The target's posed box, or its plain box when no pose is available. */
    private AABB victim() { AABB b = posedTargetBox(); return b != null ? b : targetBox; }
    private double gauge() {
        AABB b = victim();
        // The target's size for the sheet is 0.72 of its largest extent. The sheet rim grows to
        // this times SHEET_REACH, so a 1.8-tall target gives about 1.8 × 0.72 × 3.4 ≈ 4.4.
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())) * 0.72;
    }
    private Vec3 side() {
        Vec3 s = dir.cross(UP);
        // A vertical aim has no horizontal cross product with UP, so world X is used as the
        // sideways axis.
        return s.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    // ---- beats ----

    /** Where the disc forms: ahead of the caster, kept above the ground. */
    private Vec3 holdAt() {
        Vec3 at = source.add(dir.scale(caster * 0.85));
        // The centre is held at least 1.05 radii above the ground so a disc formed in front of a
        // low caster is not cut by the floor.
        return new Vec3(at.x, Math.max(at.y, groundY + discRadius * 1.05), at.z);
    }

    /** The lens plane's face normal at age t — along the aim while gathering, then turning
     *  sideways over the first ticks of the throw. */
    private Vec3 faceNormal(float t) {
        if (t <= gatherEnd) return dir;
        // The turn from facing the aim to facing sideways spans turnTicks, which is at least 2, so
        // the division is never by zero.
        float k = smooth((t - gatherEnd) / turnTicks);
        Vec3 n = dir.scale(1 - k).add(side().scale(k));
        // When the blend of the aim and the side cancels out, the side axis alone is used so
        // normalize never sees a zero vector.
        return n.lengthSqr() < 1.0E-9 ? side() : n.normalize();
    }

    private Vec3 discAt(float t) {
        if (t <= gatherEnd) return holdAt();
        float k = clamp01((t - gatherEnd) / Math.max(1, impactAt - gatherEnd));
        // The ease starts at a speed of 0.75 and ends at 1.25, so the disc leaves briskly and
        // still speeds up into the strike. It is 0 at k=0 and 1 at k=1.
        float ease = k * k * 0.25F + k * 0.75F;
        Vec3 at = launchFrom.lerp(impactPoint, ease);
        return new Vec3(at.x, Math.max(at.y, groundY + discRadius * 0.6), at.z); // kept off the ground
    }

    private float lensAlpha(float t) {
        if (t <= gatherEnd) return smooth(t / gatherEnd);
        if (t < impactAt) return 1.0F;
        // After impact the lens fades out over two ticks.
        return Math.max(0.0F, 1.0F - (t - impactAt) / 2.0F);
    }
    /** The sheet's opening: 0 at the strike, 1 at the end of the crash. */
    private float sheetOpen(float t) {
        if (!crashed || t < impactAt) return 0.0F;
        return clamp01((t - impactAt) / Math.max(1, crashEnd - impactAt));
    }
    private float sheetAlpha(float t) {
        if (!crashed || t < impactAt) return 0.0F;
        // The sheet is at full alpha at the strike and drops to 0.65 by crashEnd. The settle fade
        // starts from that same 0.65, so there is no jump.
        if (t <= crashEnd) return 1.0F - 0.35F * sheetOpen(t);
        return Math.max(0.0F, 0.65F * (1.0F - (t - crashEnd) / Math.max(1, moveEnd - crashEnd)));
    }

    /** In-plane frame (u, v) for a plane with normal n, spun by the given turn. */
    private Vec3[] frameFor(Vec3 n, float turn) {
        // Near a vertical normal, UP would be almost parallel to it. The flattened aim is used as
        // the reference instead, and world X is used when even that is degenerate.
        Vec3 ref = Math.abs(n.y) < 0.9 ? UP : new Vec3(dir.x, 0, dir.z);
        Vec3 u0 = n.cross(ref.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : ref);
        u0 = u0.lengthSqr() < 1e-9 ? new Vec3(1, 0, 0) : u0.normalize();
        Vec3 v0 = n.cross(u0).normalize();
        double c = Math.cos(turn), s = Math.sin(turn);
        Vec3 u = u0.scale(c).add(v0.scale(s));
        // v is rebuilt from n × u so the spun frame stays orthonormal and right-handed.
        Vec3 v = n.cross(u).normalize();
        return new Vec3[]{u, v};
    }

    private Vec3 lift(Vec3 at) {
        // Points are raised 0.08 above the ground so geometry resting on the floor does not
        // z-fight with it.
        return at.y < groundY + 0.08 ? new Vec3(at.x, groundY + 0.08, at.z) : at;
    }

    // ---- simulation ----

    /** The sheet's living rim radius at age t — the thrown disc's radius at the strike,
     *  stretching to gauge × reach as it crashes; the strand seeds sample the same rim. */
    private float sheetRadius(float t) {
        // At the strike the rim equals the disc radius, and it lerps out to the full reach as
        // sheetOpen goes to 1. Strands sample this same rim, so their ends sit on the visible
        // edge.
        return discRadius + (float) (gauge() * SHEET_REACH - discRadius) * sheetOpen(t);
    }

    private void spawnStrand() {
        // Expired strands are pruned before the cap check, so the cap counts only living strands.
        strands.removeIf(old -> age - old.bornAt > STRAND_LIFE); // drop expired strands
        // No strands exist before the impact point is fixed. At most MAX_STRANDS are alive at
        // once.
        if (crashAt == null || strands.size() >= MAX_STRANDS) return;
        double a = rnd.nextDouble() * Math.PI * 2.0;
        Vec3 out = planeU.scale(Math.cos(a)).add(planeV.scale(Math.sin(a)));
        Vec3 from = onTargetBody();
        Vec3 rim = crashAt.add(out.scale(sheetRadius(age)));
        Strand s = new Strand();
        s.bornAt = age;
        for (int i = 0; i < STRAND_POINTS; i++) {
            Vec3 p = from.lerp(rim, i / (double) (STRAND_POINTS - 1));
            // The end points are not jittered, so each strand stays anchored on the body and on
            // the rim.
            s.pts[i] = (i == 0 || i == STRAND_POINTS - 1) ? p
                    : p.add(jitter(discRadius * 0.2));
        }
        strands.add(s);
    }

    @Override
    protected void onTick() {
        measureCaster();
        // The ground is re-read every tick because the caster may move during the move.
        groundY = casterGround().y;
        // The spin advances before the phase logic, so throw ticks keep the last spin angle once
        // spinRate is zeroed.
        spin += spinRate;

        // --- Phase 1: GATHER — the lens forms and spins up ---
        if (age <= gatherEnd) {
            // The spin rate ramps linearly from 0.05 to 0.40 per tick across the gather.
            spinRate = 0.05F + 0.35F * ((float) age / gatherEnd);
            cupSelf(0.95F);
            if (age == 1) {
                sound(holdAt(), SoundEvents.BEACON_ACTIVATE, 0.75F, 1.65F);
                sound(holdAt(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.6F, 1.3F);
            }
            if (age % 3 == 0) sound(holdAt(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.40F,
                    Math.min(2.0F, 0.85F + 1.05F * ((float) age / gatherEnd)));
            // motes drawn in toward the disc from around its rim
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3[] f = frameFor(dir, spin);
                Vec3 rim = holdAt().add(f[0].scale(Math.cos(a) * discRadius * 1.6))
                        .add(f[1].scale(Math.sin(a) * discRadius * 1.6));
                mote(rim, holdAt().subtract(rim).scale(0.10).add(jitter(0.02)),
                        9 + rnd.nextInt(5), 0.05F * scale,
                        rnd.nextBoolean() ? EDGE_GREEN : GOLD_WHITE, GOLD_DEEP, -0.002F, 0.94F);
            }
            // The gather phase ends the tick here, so none of the later phases run while the lens
            // is forming.
            return;
        }

        // --- Phase 2: THROW — the disc leaves the hand along the ray ---
        if (!thrown) {
            thrown = true;
            // The throw starts from the held position on the first throw tick, not from the
            // source, so the flight continues from where the lens was seen.
            launchFrom = holdAt();
            spinRate = 0.0F;
            thrustSelf(0.0F);
            sound(launchFrom, SoundEvents.WIND_CHARGE_THROW, 1.0F, 1.35F);
            sound(launchFrom, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8F, 1.6F);
            sound(launchFrom, SoundEvents.BREEZE_WHIRL, 0.55F, 1.75F);
        }
        if (age > gatherEnd && age < impactAt) {
            Vec3 at = discAt(age);
            for (int i = 0; i < 2; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.25)).normalize();
                mote(at.add(jitter(discRadius * 0.5)), out.scale(0.05 + rnd.nextDouble() * 0.06)
                                .subtract(dir.scale(0.05)), 8 + rnd.nextInt(5), 0.05F * scale,
                        EDGE_GREEN, GOLD_WHITE, 0.004F, 0.93F);
            }
            if (age % 2 == 0) sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.30F, 1.90F);
        }

        // --- Phase 3: CRASH — impact and shatter, then the sheet opens and the target's
        //     surroundings dim ---
        if (age >= impactAt && !crashed) {
            crashed = true;
            crashAt = impactPoint;
            // The floor is taken under the impact point, not under the caster, because the sheet
            // opens there.
            crashFloor = groundAt(crashAt.x, crashAt.z).y;
            // The plane is frozen here. After this the lens fades and the sheet, strands and motes
            // all use planeU and planeV.
            planeN = faceNormal(age); // the sheet's plane is fixed at the moment of impact
            Vec3[] f = frameFor(planeN, spin);
            planeU = f[0];
            planeV = f[1];
            strikeTarget(1.5F, AbstractMoveFx.React.WOOZY);
            traumaNear(0.8F, 34.0);
            sound(crashAt, SoundEvents.GLASS_BREAK, 1.0F, 1.1F);
            sound(crashAt, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9F, 1.3F);
            sound(crashAt, SoundEvents.BEACON_POWER_SELECT, 0.85F, 1.55F);
            for (int i = 0; i < 30; i++) { // the glass coming apart
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = planeU.scale(Math.cos(a)).add(planeV.scale(Math.sin(a)));
                mote(crashAt.add(out.scale(discRadius * 0.4)),
                        out.scale(0.22 + rnd.nextDouble() * 0.36), 14 + rnd.nextInt(10),
                        0.065F * scale, rnd.nextInt(3) == 0 ? WHITE : EDGE_GREEN, GOLD_DEEP,
                        0.004F, 0.95F);
            }
        }

        if (crashed && age <= crashEnd) {
            // The dim reaches 1 exactly at crashEnd, stepping 1/(crashEnd − impactAt) each tick.
            dim = Math.min(1.0F, dim + 1.0F / Math.max(1, crashEnd - impactAt));
            pressTarget(0.25F);
            spawnStrand();
            for (int i = 0; i < 3; i++) { // motes thrown off the target along the sheet's plane
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = planeU.scale(Math.cos(a)).add(planeV.scale(Math.sin(a)));
                mote(onTargetBody(), out.scale(0.14 + rnd.nextDouble() * 0.22),
                        16 + rnd.nextInt(10), 0.055F * scale, GOLD_WHITE, EDGE_DEEP, -0.001F, 0.96F);
            }
            if (age % 4 == 0) sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.30F,
                    Math.max(0.5F, 1.4F - 0.1F * (age - impactAt)));
        }

        // --- Phase 4: SETTLE — the dim eases down to its floor ---
        if (age > crashEnd) {
            // The dim drops by 0.03 each tick but never below DIM_FLOOR, so the surroundings stay
            // partly dimmed through the settle.
            dim = Math.max(DIM_FLOOR, dim - 0.03F);
            if (age == crashEnd + 1) sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.5F, 0.6F);
            if (age % 5 == 0) {
                mote(onTargetBody(), new Vec3(0, 0.02, 0).add(jitter(0.02)), 12, 0.045F * scale,
                        EDGE_DEEP, GOLD_DEEP, -0.001F, 0.96F);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawLens(buffer, cam, camLeft, camUp, t);
        drawWake(buffer, cam, camLeft, camUp, t);
        drawSheet(buffer, cam, camLeft, camUp, t);
        drawStrands(buffer, cam, camLeft, camUp, t);
    }

    /** The glass lens, with a bright cord and a wider, fainter halo around its rim. */
    private void drawLens(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float a = lensAlpha(t);
        if (a <= 0.02F) return;
        Vec3 at = lift(discAt(t));
        Vec3 n = faceNormal(t);
        // The spin is extrapolated by the partial tick so rendering between ticks turns smoothly.
        float turn = spin + spinRate * (t - age); // spin carried on between ticks
        Vec3[] f = frameFor(n, turn);
        // The lens grows from 35% to full radius as it fades in.
        float r = discRadius * (0.35F + 0.65F * a); // the lens grows as it fades in

        lens(buffer, cam, at, f[0], f[1], n, r, r * LENS_THICK, a * fade);
        rimCord(buffer, cam, camLeft, camUp, at, f[0], f[1], r, r * 0.090F, EDGE_GREEN, 0.95F * a * fade);
        rimCord(buffer, cam, camLeft, camUp, at, f[0], f[1], r * 1.02F, r * 0.22F, EDGE_DEEP, 0.30F * a * fade);
    }

    /** Both faces of the lens: quads fanned from a white hub out to a green rim, alternate
     *  facets tinted deeper. */
    private static void lens(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 u, Vec3 v,
                             Vec3 n, float r, float bulge, float alpha) {
        for (int i = 0; i < LENS_SEGS; i++) {
            double a0 = (Math.PI * 2.0 / LENS_SEGS) * i;
            double a1 = (Math.PI * 2.0 / LENS_SEGS) * (i + 1);
            Vec3 d0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0)));
            Vec3 d1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
            int facet = (i % 2 == 0) ? GOLD_WHITE : FxGeometry.lerpColor(GOLD_WHITE, GOLD_DEEP, 0.55F);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 hub = at.add(n.scale(bulge * s));
                Vec3 m0 = at.add(d0.scale(r * LENS_MID)).add(n.scale(bulge * 0.7 * s));
                Vec3 m1 = at.add(d1.scale(r * LENS_MID)).add(n.scale(bulge * 0.7 * s));
                Vec3 r0 = at.add(d0.scale(r)), r1 = at.add(d1.scale(r));
                FxGeometry.quadShaded(buffer, cam,
                        hub.x, hub.y, hub.z, WHITE, alpha,
                        m0.x, m0.y, m0.z, facet, alpha * 0.9F,
                        m1.x, m1.y, m1.z, facet, alpha * 0.9F,
                        hub.x, hub.y, hub.z, WHITE, alpha);
                FxGeometry.quadShaded(buffer, cam,
                        m0.x, m0.y, m0.z, facet, alpha * 0.9F,
                        r0.x, r0.y, r0.z, EDGE_GREEN, alpha * 0.55F,
                        r1.x, r1.y, r1.z, EDGE_GREEN, alpha * 0.55F,
                        m1.x, m1.y, m1.z, facet, alpha * 0.9F);
            }
        }
    }

    /** A lit cord around a ring of the given radius in the (u, v) plane. */
    private static void rimCord(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                                Vec3 at, Vec3 u, Vec3 v, float r, float th, int col, float alpha) {
        final double TAU = Math.PI * 2.0;
        final double da = TAU / LENS_SEGS;
        Vec3 prev = MoveFxDraw.onRing(at, u, v, r, 0);
        for (int i = 1; i <= LENS_SEGS; i++) {
            Vec3 next = MoveFxDraw.onRing(at, u, v, r, da * i);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, th, col, alpha);
            prev = next;
        }
    }

    /** A short white trail behind the disc during the throw. */
    private void drawWake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t <= gatherEnd) return;
        // The wake is still drawn for one tick after impact, so it does not vanish on the same
        // frame the lens shatters.
        if (t >= impactAt + 1) return;
        Vec3[] pts = new Vec3[WAKE_POINTS];
        for (int i = 0; i < WAKE_POINTS; i++) {
            // Wake samples trail back 1.4 ticks apart and are clamped at gatherEnd so they never
            // fall on the held position before the throw.
            pts[i] = lift(discAt(Math.max(gatherEnd, t - i * 1.4F)));
        }
        float a = 0.85F * fade;
        for (int i = 0; i < WAKE_POINTS - 1; i++) {
            // Alpha tapers from full at the disc to 0.25 on the last segment.
            float k = 1.0F - i / (float) (WAKE_POINTS - 1);
            FxGeometry.segment(buffer, cam, camLeft, camUp, pts[i], pts[i + 1],
                    discRadius * 0.05F, WHITE, a * k);
        }
    }

    private void drawStrands(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Strand s : strands) {
            float k = clamp01((t - s.bornAt) / (float) STRAND_LIFE);
            float a = (1.0F - k) * 0.8F * fade;
            if (a <= 0.02F) continue;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, s.pts, 0.1F * scale, 0.02F * scale,
                    GOLD_WHITE, EDGE_DEEP, a, a * 0.2F);
        }
    }

    /** The sheet of light opening in the disc's plane at the impact point, cut off at the
     *  floor. */
    private void drawSheet(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float a = sheetAlpha(t);
        if (a <= 0.02F || crashAt == null) return;
        float open = sheetOpen(t);
        float rOut = sheetRadius(t);
        float rIn = rOut * (0.20F + 0.55F * open);        // the inner edge widens as it opens
        float alpha = a * fade;

        // Each spoke is cut where it meets the floor, so the sheet does not reach below the
        // ground.
        double floorY = crashFloor + 0.08;
        for (int s = -1; s <= 1; s += 2) {
            // The two skins sit ±0.0075·rOut apart along the normal, which gives the sheet visible
            // depth from both sides.
            Vec3 c = crashAt.add(planeN.scale(rOut * SHEET_SKIN * s * 0.15)); // each skin offset slightly along the normal
            for (int i = 0; i < SHEET_SEGS; i++) {
                double a0 = (Math.PI * 2.0 / SHEET_SEGS) * i;
                double a1 = (Math.PI * 2.0 / SHEET_SEGS) * (i + 1);
                Vec3 d0 = planeU.scale(Math.cos(a0)).add(planeV.scale(Math.sin(a0)));
                Vec3 d1 = planeU.scale(Math.cos(a1)).add(planeV.scale(Math.sin(a1)));
                float lim0 = spokeLimit(c, d0, floorY), lim1 = spokeLimit(c, d1, floorY);
                // Both radii are clamped to the floor limit, so a sector that crosses the floor is
                // trimmed instead of sinking below it.
                float o0r = Math.min(rOut, lim0), o1r = Math.min(rOut, lim1);
                float i0r = Math.min(rIn, lim0), i1r = Math.min(rIn, lim1);
                // When the floor cuts inside the inner edge, the sector would be empty or
                // inverted, so it is skipped.
                if (o0r <= i0r || o1r <= i1r) continue; // nothing left of this sector above the floor
                Vec3 i0 = c.add(d0.scale(i0r)), i1 = c.add(d1.scale(i1r));
                Vec3 o0 = c.add(d0.scale(o0r)), o1 = c.add(d1.scale(o1r));
                FxGeometry.quadShaded(buffer, cam,
                        i0.x, i0.y, i0.z, GOLD_WHITE, alpha * 0.12F,
                        o0.x, o0.y, o0.z, EDGE_GREEN, alpha * 0.55F,
                        o1.x, o1.y, o1.z, EDGE_GREEN, alpha * 0.55F,
                        i1.x, i1.y, i1.z, GOLD_WHITE, alpha * 0.12F);
            }
        }
        // the bright rim; segments that dip below the floor are skipped
        Vec3 prev = MoveFxDraw.onRing(crashAt, planeU, planeV, rOut, 0);
        for (int i = 1; i <= SHEET_SEGS; i++) {
            Vec3 next = MoveFxDraw.onRing(crashAt, planeU, planeV, rOut, (Math.PI * 2.0 / SHEET_SEGS) * i);
            if (prev.y > floorY && next.y > floorY) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, rOut * 0.03F, WHITE, 0.85F * alpha);
            }
            prev = next;
        }
        // a bright line where the sheet meets the floor
        drawHem(buffer, cam, camLeft, camUp, rOut, floorY, alpha);
    }

    /** Distance along the spoke from c until it reaches the floor. */
    private float spokeLimit(Vec3 c, Vec3 d, double floorY) {
        // Spokes that are level or rising never meet the floor, so they get no limit.
        if (d.y > -1.0E-4) return Float.MAX_VALUE; // not pointing down — never reaches the floor
        // The distance is the centre's height over the floor divided by the spoke's downward
        // slope. A centre below the floor gives 0, which removes the sector.
        return (float) Math.max(0.0, (c.y - floorY) / -d.y);
    }

    /** One bright line along the chord where the sheet's plane crosses the floor. */
    private void drawHem(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                         float rOut, double floorY, float alpha) {
        // direction of the intersection of the sheet's plane with the floor plane; a
        // horizontal sheet has none
        Vec3 along = UP.cross(planeN);
        if (along.lengthSqr() < 1.0E-6) return;
        along = along.normalize();
        double h = crashAt.y - floorY; // height of the impact point above the floor
        // A hem exists only when the floor cuts the rim circle. The impact point must be above the
        // floor and less than rOut above it.
        if (h <= 0 || h >= rOut) return; // centre below the floor, or the rim never reaches it
        // This is the half-length of the chord where the floor crosses the circle. With rOut 4 and
        // h 2.4, half is 3.2.
        double half = Math.sqrt(rOut * rOut - h * h);
        Vec3 mid = new Vec3(crashAt.x, floorY, crashAt.z);
        FxGeometry.segment(buffer, cam, camLeft, camUp,
                mid.subtract(along.scale(half)), mid.add(along.scale(half)), rOut * 0.04F, WHITE, 0.85F * alpha);
    }

    /** Dark layer: fog bodies behind the lens, and a dimming shell around the target. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float lens = lensAlpha(t);
        if (lens > 0.02F) { // disc-shaped fog bodies on both faces of the lens
            Vec3 at = lift(discAt(t));
            Vec3 n = faceNormal(t);
            // The fog body matches the lens radius so the dark bodies grow in step with the lit
            // lens.
            float r = discRadius * (0.35F + 0.65F * lens);
            for (int face = -1; face <= 1; face += 2) {
                FxGeometry.cylinder(fog, cam, at, at.add(n.scale(r * 0.35F * face)),
                        r * 0.5F, r * 0.12F, 10, GLASS_BODY, GLASS_BODY,
                        0.30F * lens * fade, 0.18F * lens * fade);
            }
        }
        // Below this dim the shell would barely show, so it is not drawn.
        if (dim <= 0.03F) return;
        // the dimming shell around the target, sized from its posed box
        AABB b = victim();
        // The shell radius is 0.62 of the target's largest extent, a little smaller than the gauge
        // used for the sheet.
        float r = (float) (Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())) * 0.62);
        float a = 0.42F * dim * fade;
        // the band stops just short of the poles
        FxGeometry.sphereBand(fog, cam, targetCenter, UP, r,
                -POLE, POLE, 3, 12, DULL, DULL, a, a * 0.55F);
    }
}
