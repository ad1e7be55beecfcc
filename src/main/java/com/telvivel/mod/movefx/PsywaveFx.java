package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigPose;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Psywave: a focus gathers at the caster's brow, then a ringed wave runs from the caster to the
 * target. When it arrives it breaks on the target with a flash, closing rings and ground ripples,
 * and the target is struck woozy.
 */
final class PsywaveFx extends AbstractMoveFx {

    // Psychic palette: a clear mind's white, its pink, the violet heart of the field.
    private static final int WHITE   = 0xFFFFF0FF;
    private static final int PINK    = 0xFFFF7ED8;
    private static final int MAGENTA = 0xFFD84BFF;
    private static final int VIOLET  = 0xFF8A5CFF;
    private static final int DEEP    = 0xFF4A1F8C;

    // ---- Nominal timeline: every beat below is scaled from this length. ----
    private static final int NOMINAL = 46;
    private static final int FOCUS_END = 10;       // end of the brow gather
    private static final int LAND = 24;            // wave arrives at the target
    private static final int BREAK_END = 32;       // main break settles
    private static final int END_AT = 44;          // psychic dust fades

    // ---- The wave's body: a train of rings run along the road, a bright disc at its front. ----
    private static final int HOOPS = 5;
    private static final double HOOP_SPACING = 1.1;     // in crest heights, one after another
    private static final int HOOP_SIDES = 18;
    private static final int SPINE_POINTS = 26;
    private static final double TRAIN_LENGTH = 7.5;     // the wave is this many crest heights long
    private static final double CRESTS = 3.2;           // bends of the wave along its length
    private static final double CREST_RUN = 0.55;       // how fast the crests roll toward the target
    private static final double AMP = 0.32;             // crest height, in body-gauges

    // ---- Where it breaks. ----
    private static final int CLOSE_HOOPS = 3;       // rings that start open then snap shut on the body
    private static final float CLOSE_TICKS = 6f;
    private static final float CLOSE_STAGGER = 1.5f;
    private static final int RIPPLES = 3;           // concentric ground waves left behind
    private static final float RIPPLE_GAP = 4f;
    private static final float RIPPLE_LIFE = 12f;

    // ---- The brow gather. ----
    private static final double FOCUS_STAND = 1.25;     // how far out the gather ring stands
    private static final double FOCUS_SPAN = 1.9477874452256718;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ---- Beats (ticks), scaled from the nominal timeline. ----
    private final int focusEnd;
    private final int landAt;
    private final int breakEnd;
    private final int endAt;

    private float memoT = Float.NaN;
    private AABB memoUser, memoTarget;

    // Origin the ribbon grows from once the wave is loosed.
    private Vec3 launchFrom;
    private Vec3 floorAt;
    private float focus, landFlash;
    private boolean released, landed;

    PsywaveFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Each later beat is forced at least a few ticks past the one before, so the gather,
        // flight and break never share a tick however short the duration; with duration 10,
        // focusEnd 4, landAt 10, breakEnd 14.
        this.focusEnd = Math.max(4, beat(FOCUS_END));
        this.landAt = Math.max(focusEnd + 6, beat(LAND));
        this.breakEnd = Math.max(landAt + 4, beat(BREAK_END));
        // endAt is capped at duration - 1 unless that would squeeze it under breakEnd + 2, in
        // which case the ordering wins over the cap.
        this.endAt = Math.max(breakEnd + 2, Math.min(duration - 1, beat(END_AT)));
        this.floorAt = new Vec3(targetCenter.x, targetBox.minY, targetCenter.z);
    }

    private int beat(int nominal) {
        // Integer multiply before the float divide keeps whole ticks exact; e.g. nominal 24 over a
        // 23-tick duration gives round(12.0) = 12, and the floor of 1 keeps a tiny duration from
        // collapsing a beat to tick 0.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // ============================== SHAPE HELPERS ==============================

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
    private static float ease(float k) { float e = clamp01(k); return e * e * (3 - 2 * e); }

    /** Recompute the pose-true figures for time {@code t}; memoized so each t resolves once. */
    private void frameAt(float t) {
        // Tick and render both call this with the same t many times per frame; the null check
        // forces a first fill even when t happens to equal the stored value.
        if (t == memoT && memoUser != null) return;
        memoT = t;
        AABB posed = posedUserBox();
        // Pose-true box first, then the drawn entity box, then a fixed box around the source so
        // the shells are never null once framed.
        if (posed != null) memoUser = posed;
        else {
            Entity user = userEntity();
            // Fallback box spans 1.4 below to 0.3 above the source, treating source as roughly
            // head height.
            memoUser = user != null ? drawnBox(user)
                    : new AABB(source.subtract(0.6, 1.4, 0.6), source.add(0.6, 0.3, 0.6));
        }
        AABB aimed = posedTargetBox();
        memoTarget = aimed != null ? aimed : targetBox;
    }

    private AABB userShell() { if (memoUser == null) frameAt(age); return memoUser; }
    private AABB targetShell() { if (memoTarget == null) frameAt(age); return memoTarget; }

    private double gauge() {
        AABB b = userShell();
        // Largest box side, floored at 0.1 so amp() and the gather reach never drop to zero on a
        // flat or empty box.
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /** Crest height — scales with the caster's body so a larger caster casts a larger wave. */
    private float amp() { return (float) (gauge() * AMP) * scale; }

    private double targetHalf() {
        AABB b = targetShell();
        // Half the wider horizontal side, floored at 0.05, so break rings keep a visible radius on
        // a sliver-thin target.
        return Math.max(0.05, Math.max(b.getXsize(), b.getZsize()) * 0.5);
    }

    /** The live head joint, or null. */
    private Vec3 liveHead() {
        Entity u = userEntity();
        return u == null ? null : RigPose.part(u.getId(), PokemonRig.Role.HEAD);
    }

    /** The brow the wave rises from, projected toward the aim. */
    private Vec3 brow() {
        return browFrom(liveHead());
    }

    private Vec3 browFrom(Vec3 head) {
        if (head == null) return source;
        AABB b = userShell();
        double push = Math.max(b.getXsize(), b.getZsize()) * 0.30;
        // Pushes the brow forward by 30% of the caster's width along the aim and lifts it 4% of
        // its height, so the gather sits just in front of the face.
        return head.add(dir.scale(push)).add(0, b.getYsize() * 0.04, 0);
    }

    /** Where the wave breaks: the impact point. */
    private Vec3 landing() {
        return impactPoint;
    }

    /** Where the wave starts: its caster's brow, fixed once loosed. */
    private Vec3 root() {
        // Before release the root follows the live brow; after release it is pinned, so the ribbon
        // does not drag with the caster's head.
        return launchFrom != null ? launchFrom : brow();
    }

    /** Unit axis the ribbon runs along, from caster toward the break. */
    private Vec3 along() {
        Vec3 r = landing().subtract(root());
        // Falls back to the aim direction when root and landing coincide, avoiding a normalize of
        // a zero vector.
        return r.lengthSqr() > 1.0e-6 ? r.normalize() : dir;
    }

    private double roadLength() { return Math.max(0.05, landing().distanceTo(root())); }

    /** A side vector for the ribbon's sway so it curls about a real axis, never degenerate. */
    private Vec3 sideOf(Vec3 unit) {
        Vec3 s = unit.cross(UP);
        // Straight up or down travel makes the cross product vanish; the fixed X axis then gives
        // the ribbon a usable sideways frame.
        return s.lengthSqr() > 1.0e-6 ? s.normalize() : new Vec3(1, 0, 0);
    }

    /** Growth/power, 0.4→1.0 — the wave's size wobbles over time. */
    private float swell(float t) {
        // The product-plus-sine term stays within -1.5..1.5, so the result lies in 0.4..1.0 around
        // 0.7.
        double a = Math.sin(t * 0.83) * Math.sin(t * 0.29 + 1.7) + 0.5 * Math.sin(t * 1.31 + 0.6);
        return (float) (0.7 + 0.2 * a);
    }

    /** How far the wave front has run along the road, 0 at the brow → 1 at the breakpoint. */
    private float crossed(float t) {
        if (t <= focusEnd) return 0f;
        // Smoothstep over the flight window: 0 through focusEnd, 1 at landAt, with the span
        // floored at 1 to avoid dividing by zero.
        return ease((t - focusEnd) / Math.max(1, landAt - focusEnd));
    }

    /** A point of the ribbon's centreline at road-fraction {@code k}, time {@code t}, shared by the
     *  ribbon render and the in-flight motes. The crest is a sine along the axis that rolls toward
     *  the target, with a gentler sway side to side. */
    private Vec3 spinePoint(float k, float t, Vec3 unit, Vec3 side, Vec3 lift) {
        double len = roadLength();
        float a = amp() * swell(t);
        // Phase grows with k and falls with t, so a fixed crest moves to higher k, toward the
        // target, as time passes.
        double phase = k * CRESTS * Math.PI * 2.0 - t * CREST_RUN;   // crests roll toward the target
        double rise = Math.sin(phase) * a;
        // The sway runs at half the spatial frequency of the rise and only 30% of its size, a
        // slower side curl under the main crest.
        double sway = Math.cos(phase * 0.5 - t * 0.30) * a * 0.3;
        return root().add(unit.scale(k * len)).add(lift.scale(rise)).add(side.scale(sway));
    }

    /** How far the break has faded after it settled, 0→1. */
    private float spent(float t) {
        if (t <= breakEnd) return 0f;
        return ease((t - breakEnd) / Math.max(1, endAt - breakEnd));
    }

    // ============================== TICK ==============================

    @Override
    protected void onTick() {
        frameAt(age);
        floorAt = groundAt(targetCenter.x, targetCenter.z);
        // Decays each tick from the 1.0 set on landing; after about 20 ticks it is under the 0.03
        // draw cutoff.
        landFlash *= 0.84f;

        // ---------- GATHER at the brow: bells rise in pitch as the focus builds. ----------
        if (age <= focusEnd) {
            // focusEnd is at least 4, so this never divides by zero and rises 0→1 across the
            // gather.
            focus = (float) age / focusEnd;
            gatherSelf(0.6f);
            Vec3 b = brow();
            if (age == 1) sound(b, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.65f, 0.85f);
            if (age % 5 == 0) {
                sound(b, SoundEvents.NOTE_BLOCK_BELL.value(), 0.30f, 1.25f + focus * 0.55f);
            }
            // motes drawn in from the surround toward the brow, the ring tightening.
            double reach = gauge() * (0.90 - focus * 0.50);
            for (int i = 0; i < 3; i++) {
                Vec3 out = jitter(1.0);
                // A zero jitter cannot be normalized, so that mote is skipped.
                if (out.lengthSqr() < 1.0e-6) continue;
                Vec3 at = b.add(out.normalize().scale(reach));
                mote(at, b.subtract(at).normalize().scale(0.09 + rnd.nextDouble() * 0.05),
                        7 + rnd.nextInt(4), 0.045f * scale, PINK, MAGENTA, 0.0f, 0.95f);
            }
        }

        // ---------- RELEASE: the gather empties into the wave. ----------
        if (age > focusEnd && !released) {
            // The released flag makes this run exactly once, on the first tick after focusEnd.
            released = true;
            launchFrom = brow();
            sound(launchFrom, SoundEvents.BEACON_POWER_SELECT, 0.5f, 1.6f);
            sound(launchFrom, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.45f, 1.2f);
            sound(launchFrom, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 1.0f);
            for (int k = 0; k < 10; k++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
                mote(launchFrom.add(out.scale(amp() * 0.4)), out.scale(0.04).add(dir.scale(0.10)),
                        8 + rnd.nextInt(4), 0.05f * scale, WHITE, PINK, 0.0f, 0.94f);
            }
        }

        // ---------- IN FLIGHT: the front runs the wave across the gap, shedding motes off its rings
        // perpendicular to the axis, with periodic bells at the front. ----------
        if (age > focusEnd && age < landAt) {
            // Lets the gather value decay after release instead of dropping to zero.
            focus *= 0.80f;
            Vec3 unit = along();
            Vec3 side = sideOf(unit);
            Vec3 lift = side.cross(unit).normalize();
            float front = crossed(age);
            double len = roadLength();
            int shower = 2;   // constant trickle: the whole body showers, not only the crest front
            for (int i = 0; i < shower; i++) {
                int h = rnd.nextInt(HOOPS);
                // Hoops sit HOOP_SPACING crest heights apart behind the front, converted to road
                // fraction; hoops not yet past the brow (kh ≤ 0) shed nothing.
                float kh = front - (float) (h * HOOP_SPACING * amp() / len);
                if (kh <= 0f) continue;
                Vec3 c = spinePoint(kh, age, unit, side, lift);
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = side.scale(Math.cos(a)).add(lift.scale(Math.sin(a)));
                mote(c.add(out.scale(amp() * swell(age))), out.scale(0.03).add(unit.scale(0.05)),
                        8 + rnd.nextInt(4), 0.045f * scale, rnd.nextBoolean() ? PINK : WHITE, VIOLET, 0.0f, 0.93f);
            }
            if (age % 6 == 0) {
                Vec3 at = spinePoint(front, age, unit, side, lift);
                sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.28f, 1.05f + swell(age) * 0.85f);
            }
        }

        // ---------- THE BREAK: it arrives at the target, flash, and the target swims. ----------
        if (age >= landAt && !landed) {
            // The landed flag fires the strike, shake and burst once, even if ticks skip past
            // landAt.
            landed = true;
            landFlash = 1.0f;
            strikeTarget(0.90f, React.WOOZY);
            traumaNear(0.35f, 24.0);
            sound(impactPoint, SoundEvents.ELDER_GUARDIAN_CURSE, 0.45f, 1.50f);
            sound(impactPoint, SoundEvents.AMETHYST_BLOCK_CHIME, 0.50f, 1.25f);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BASS.value(), 0.50f, 0.60f);
            for (int k = 0; k < 24; k++) {
                Vec3 out = jitter(1.0);
                if (out.lengthSqr() < 1.0e-6) continue;
                out = out.normalize();
                mote(onTargetBody(), out.scale(0.06 + rnd.nextDouble() * 0.08),
                        12 + rnd.nextInt(8), 0.05f * scale,
                        rnd.nextBoolean() ? WHITE : MAGENTA, PINK, 0.0f, 0.93f);
            }
        }

        // ---------- BROKEN ON IT: motes rise off the target's body while the break settles. ----------
        if (age > landAt && age <= breakEnd) {
            for (int i = 0; i < 3; i++) {
                mote(onTargetBody(), jitter(0.02).add(0, 0.03, 0),
                        10 + rnd.nextInt(4), 0.045f * scale, WHITE, MAGENTA, -0.002f, 0.94f);
            }
            if (age % 6 == 0) {
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.25f, 0.90f + swell(age) * 0.6f);
            }
        }

        // ---------- AFTER: a thinning trickle of psychic dust off the target. ----------
        if (age > breakEnd && age <= endAt) {
            if (age % 2 == 0) {
                mote(onTargetBody(), new Vec3(0, 0.05, 0).add(jitter(0.01)),
                        12 + rnd.nextInt(4), 0.04f * scale, PINK, VIOLET, -0.003f, 0.96f);
            }
            if (age % 6 == 0) {
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.16f, 1.10f + swell(age) * 0.5f);
            }
        }
    }

    // ============================== RENDER ==============================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Render uses the partial tick t, so the shells are refreshed for it, not for the last
        // whole age.
        frameAt(t);
        drawFocus(buffer, cam, camLeft, camUp, t);
        drawWave(buffer, cam, camLeft, camUp, t);
        drawBreak(buffer, cam, camLeft, camUp, t);
    }

    /** The gather: counter-turning arcs around the head, with a spark and puff at the brow. */
    private void drawFocus(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float in = ease(t / Math.max(1, focusEnd));
        // Fades the gather out over 3 ticks after release while the wave takes over.
        float out = t <= focusEnd ? 0f : ease((t - focusEnd) / 3.0f);
        float alpha = in * (1f - out) * fade;
        if (alpha <= 0.02f) return;

        // Parented to the LIVE head joint, so the ring tracks the head.
        Vec3 head = liveHead();
        Vec3 b = browFrom(head);
        AABB u = userShell();
        float r = (float) (Math.max(u.getXsize(), u.getZsize()) * 0.5 * FOCUS_STAND);
        Vec3 hub = head != null ? new Vec3(head.x, b.y, head.z) : new Vec3(u.getCenter().x, b.y, u.getCenter().z);

        double turn = t * 0.28;
        for (int s = 0; s < 2; s++) {
            double from = turn + s * Math.PI;
            FxGeometry.ringArcDir(buffer, cam, hub.x, hub.y, hub.z, UP, r, r * 0.08f,
                    from, from + FOCUS_SPAN, PINK, 0.55f * alpha, 14);
            FxGeometry.ringArcDir(buffer, cam, hub.x, hub.y + r * 0.1, hub.z, UP, r * 1.12f, r * 0.04f,
                    -from, -from + FOCUS_SPAN * 0.7, VIOLET, 0.40f * alpha, 12);
        }
        FxGeometry.spark(buffer, cam, camLeft, camUp, b.x, b.y, b.z, amp() * (0.25f + 0.35f * in),
                WHITE, PINK, 0.7f * alpha);
        FxGeometry.puff(buffer, cam, camLeft, camUp, b.x, b.y, b.z, amp() * 0.55f * in, PINK, MAGENTA, 0.3f * alpha, 10);
    }

    /** The ribbon and its train of rings, run down the road to the breakpoint. */
    private void drawWave(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Without a pinned launch point the ribbon would have no fixed root yet.
        if (t <= focusEnd || launchFrom == null) return;

        // After landing the ribbon fades out over 4 ticks as the break takes over.
        float collapse = t <= landAt ? 0f : ease((t - landAt) / 4.0f);   // condenses at the last
        float alpha = (1f - collapse) * fade;
        if (alpha <= 0.02f) return;

        Vec3 unit = along();
        Vec3 side = sideOf(unit);
        Vec3 lift = side.cross(unit).normalize();
        float a = amp();
        float sw = swell(t);
        double len = roadLength();

        // The ribbon spans the road behind the front, fading into its tail. SPINE_POINTS of it, one
        // centreline sampled off the SAME spinePoint() the in-flight motes use.
        float front = crossed(t);
        // The tail trails the front by TRAIN_LENGTH crest heights in road fraction, clamped at the
        // brow; e.g. amp 0.5 on a 10-block road gives a tail 0.375 behind the front.
        float tail = Math.max(0f, front - (float) (TRAIN_LENGTH * a / len));
        // A near-zero span, as on the first flight tick, would give coincident points and a
        // degenerate ribbon.
        if (front - tail <= 0.005f) return;

        Vec3[] pts = new Vec3[SPINE_POINTS + 1];
        for (int i = 0; i <= SPINE_POINTS; i++) {
            float k = tail + (front - tail) * i / (float) SPINE_POINTS;
            pts[i] = spinePoint(k, t, unit, side, lift);
        }

        // The ribbon: a glowing cord of wave riding along its centreline — outer violet, hot pink core.
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, a * 0.10f, a * 0.22f, VIOLET, PINK, 0.20f * alpha, 0.60f * alpha);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, a * 0.03f, a * 0.08f, PINK, WHITE, 0.35f * alpha, 0.85f * alpha);

        // The train of rings trailing the crest front back down the ribbon.
        for (int h = 0; h < HOOPS; h++) {
            float kh = front - (float) (h * HOOP_SPACING * a / len);
            // Hoops are ordered front to back, so the first one behind the tail ends the loop.
            if (kh <= tail) break;
            Vec3 c = spinePoint(kh, t, unit, side, lift);
            float k = h / (float) HOOPS;
            float r = a * sw * (1.0f - 0.12f * h) * (1.0f + 0.08f * (float) Math.sin(t * 0.9 + h * 1.3));
            int col = FxGeometry.lerpColor(PINK, VIOLET, k);
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, unit, r, a * 0.10f, col, (0.60f - 0.30f * k) * alpha, HOOP_SIDES);
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, unit, r * 0.55f, a * 0.05f,
                    FxGeometry.lerpColor(WHITE, MAGENTA, k), (0.35f - 0.15f * k) * alpha, HOOP_SIDES - 4);
        }

        // The crest front itself — a bright disc at the head of the wave.
        Vec3 f = pts[SPINE_POINTS];
        FxGeometry.disc(buffer, cam, f, unit, a * sw * 0.9f, 14, WHITE, MAGENTA, 0.35f * alpha, 0f);
        FxGeometry.spark(buffer, cam, camLeft, camUp, f.x, f.y, f.z, a * 0.45f, WHITE, PINK, 0.7f * alpha);
    }

    /** The break: the rings close, the flash blooms, and ripples roll across the ground. */
    private void drawBreak(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < landAt) return;

        float gone = spent(t);
        float alpha = (1f - gone) * fade;
        if (alpha <= 0.02f) return;

        AABB b = targetShell();
        Vec3 c = b.getCenter();
        float half = (float) targetHalf();
        float a = amp();
        float sw = swell(t);

        // The rings start open then snap shut on the body, staggered.
        for (int j = 0; j < CLOSE_HOOPS; j++) {
            // Each lower-index ring begins closing CLOSE_STAGGER ticks before the next and takes
            // CLOSE_TICKS to shut; a negative input eases to 0 and is skipped.
            float shut = ease((t - landAt - j * CLOSE_STAGGER) / CLOSE_TICKS);
            if (shut <= 0f) continue;
            double y = b.minY + b.getYsize() * (0.28 + 0.22 * j);
            float open = Math.max(half * 2.2f, a * 2.4f);
            // Radius shrinks from the open size to 1.15 target half-widths as shut goes 0→1.
            float r = open + (half * 1.15f - open) * shut;
            // swell centres on 0.7, so this adds at most about ±3% breathing once shut.
            r *= 1.0f + 0.10f * (sw - 0.7f) * shut;
            float k = j / (float) CLOSE_HOOPS;
            FxGeometry.ringDir(buffer, cam, c.x, y, c.z, UP, r, half * 0.10f,
                    FxGeometry.lerpColor(MAGENTA, VIOLET, k), 0.6f * shut * alpha, 20);
            FxGeometry.ringDir(buffer, cam, c.x, y, c.z, UP, r * 1.06f, half * 0.04f, PINK, 0.35f * shut * alpha, 20);
        }

        // The flash at the break.
        if (landFlash > 0.03f) {
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    a * (0.6f + (1f - landFlash) * 1.2f), a * 0.12f, 6, WHITE, PINK, 0.40f * landFlash * fade, t * 0.2f);
            FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, dir,
                    a * (0.5f + (1f - landFlash) * 2.4f), a * 0.12f, PINK, 0.55f * landFlash * fade, 22);
        }

        // The aftermath: ripples rolling OUT across the ground.
        for (int r = 0; r < RIPPLES; r++) {
            // Ripples start RIPPLE_GAP ticks apart and each lives RIPPLE_LIFE ticks, drawn only
            // while k is strictly inside 0..1.
            float k = (t - landAt - r * RIPPLE_GAP) / RIPPLE_LIFE;
            if (k <= 0f || k >= 1f) continue;
            FxGeometry.ring(buffer, cam, floorAt.x, floorAt.y + 0.03, floorAt.z,
                    half * (0.5f + 2.4f * k), half * 0.18f, r == 0 ? MAGENTA : VIOLET, 0.45f * (1f - k) * fade, 24);
        }
        // And a deep violet pool at the spot.
        FxGeometry.ring(buffer, cam, floorAt.x, floorAt.y + 0.02, floorAt.z,
                half * (0.9f + 0.15f * sw), half * 0.12f, DEEP, 0.30f * alpha, 20);
    }
}
