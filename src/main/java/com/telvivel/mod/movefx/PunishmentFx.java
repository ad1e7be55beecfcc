package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Punishment — a ghost sheath is drawn over the target, threads pull tight to
 * a wound on its body, a soot trail runs back to the caster, and the wound
 * then ruptures with a burst of shards, peeling flakes and a fading bruise.
 *
 * <p>Phases: strip (sheath draw, peel flakes, threads), hold (drain trail back
 * to the caster), blow-out (strike, rupture burst), aftertaste (bruise wanes,
 * wound shuts).
 */
final class PunishmentFx extends AbstractMoveFx {

    // Clip timing — ticks on a nominal 46-tick move; beat() scales.
    private static final int NOMINAL = 46, STRIP_END = 13, SEAT_BY = 6, LAND = 26, SHUT = 34;
    private static final int FINISHER_TO_IMPACT = 6, LEAD = 1;
    // Thread count / peel-flake life.
    private static final int THREADS = 9, THREAD_POINTS = 6;
    private static final int FLAKE_LIFE = 50;
    // Ground panels along the target-to-caster trail.
    private static final int RUN_PANELS = 9;
    private static final int RING_SIDES = 22, SHELL_SIDES = 14;

    // ── Palette: dark bruise tones around a violet wound ──
    private static final int VOID = 0xFF07050C;
    private static final int MURK = 0xFF191026;
    private static final int VIOLET = 0xFF7A2FD2;
    private static final int VIOLET_LIT = 0xFFBE86FF;
    private static final int BORROWED = 0xFFFFD98A;
    private static final int SPENT = 0xFF6B5C3E;

    // Ground lift for surfaces drawn over the floor (avoids z-fighting).
    private static final double FLOOR_LIFT = 0.04;
    // Half-turn latitude limit for the sphere bands.
    private static final float POLE = 1.5708F;

    /** Physics state for one peel particle. */
    private static final class Flake {
        Vec3 pos, prev, vel, lean, roll;
        double floorY;
        float size;
        int age;
        boolean down;                 // settled on the floor
    }

    // Entities.
    private final Entity user;

    // Phase marks (strip < hold < blow-out < aftertaste).
    private final int stripEnd, seatBy, landTick, shutTick;

    /* ── Render state ──────────────────────────────────────────── */

    private final List<Flake> flakes = new ArrayList<>();
    // Thread start points, cached once as offsets from targetCenter and
    // resolved live each frame so they follow a moving target.
    private final Vec3[] threadFrom = new Vec3[THREADS];
    // Wound anchor as an offset from targetCenter, and its outward direction.
    private Vec3 woundOffset;
    private Vec3 woundOut = new Vec3(1.0, 0.0, 0.0);
    private Vec3[] run;                  // the soot trail ground points, target → caster
    private float woundNow, sheath, strip, drain, open, bruise;  // measured extent, phase 0..1
    private boolean seated, sentenced, struck, shut;

    /**
     * @param user   the caster, or null.
     * @param target the targeted entity, or null.
     */
    PunishmentFx(Vec3 source, Entity user, Entity target,
                 Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Strip needs at least 4 ticks so its per-tick step 1/stripEnd still builds up over
        // several frames on very short clips.
        this.stripEnd = Math.max(4, beat(STRIP_END));
        // Seating is forced no later than one tick before the strip ends, so the threads and
        // sheath always have a seated wound to draw toward; e.g. a 23-tick clip gives stripEnd 7
        // and seatBy 3.
        this.seatBy = Math.max(2, Math.min(stripEnd - 1, beat(SEAT_BY)));
        // Impact lands at least 3 ticks after the strip ends, so the hold phase is never empty and
        // the drain trail is always laid before the rupture.
        this.landTick = Math.max(stripEnd + 3, beat(LAND));
        // Shut after landTick, but before the clip's last 2 ticks.
        this.shutTick = Math.min(duration - 2, Math.max(landTick + 3, beat(SHUT)));
        contactMove();
    }

    /** Nominal beat tick → this clip's tick, scaled linearly by duration. */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }


    // ── Resolved geometry ──

    private int targetId() { Entity t = targetEntity(); return t == null ? -1 : t.getId(); }

    private AABB body() {
        return (user != null && !user.isRemoved()) ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double casterSpan() {
        AABB posed = posedUserBox(), box = posed != null ? posed : body();
        return Math.max(box.getXsize(), box.getZsize());
    }

    /** Victim volume: the posed box when available, else the target box. */
    private AABB victim() { AABB posed = posedTargetBox(); return posed != null ? posed : targetBox; }

    /** Wound size, proportional to the victim's horizontal extent. */
    private float measureWound() {
        AABB v = victim();
        return (float) Math.max(v.getXsize(), v.getZsize()) * 0.22F;
    }

    // ── Moving-target geometry ──
    // Victim-bound points are cached as offsets from targetCenter so the
    // wound and the thread ends follow a moving target.

    /** The wound size measured this tick, else a fresh measurement. */
    private float wound() { return woundNow > 0f ? woundNow : measureWound(); }

    /** The wound position, following targetCenter once seated. */
    private Vec3 woundAt() { return woundOffset == null ? impactPoint : targetCenter.add(woundOffset); }

    /** A thread's start point off targetCenter, or the wound when uncached. */
    private Vec3 threadAt(int i) { return threadFrom[i] == null ? woundAt() : targetCenter.add(threadFrom[i]); }

    @Override protected void onTick() {
        // Decay runs before any phase code, so the open = 1 set by blowAct shows at full strength
        // for one tick and only then shrinks, to 0.86 the tick after.
        open *= 0.86f;                                    // rupture flash decay

        // Measured fresh every tick so the wound follows a posed or changing target box; wound()
        // only falls back to a new measurement while this is still zero.
        woundNow = measureWound();
        advanceFlakes();

        // Opening sounds and the finisher gesture start on the first tick only; age 0 never
        // reaches this point.
        if (age == 1) begin();

        if (age <= stripEnd) stripAct();
        // Hold and blow-out never overlap: blow-out starts on the exact tick hold stops, and
        // struck keeps it to a single tick.
        if (age > stripEnd && age < landTick) holdAct();
        if (age >= landTick && !struck) blowAct();
        // Runs on the strike tick too, so the bruise set to 1 by blowAct already takes its first
        // fade that same tick.
        if (age >= landTick) debtAct();
    }

    /** Miss: seat the wound at the impact point and cache the threads once. */
    @Override protected void onMissed() {
        seated = true;
        woundOffset = impactPoint.subtract(targetCenter);
        // A wound seated exactly at targetCenter has no outward direction, so it faces back along
        // the move direction instead.
        woundOut = woundOffset.lengthSqr() > 1e-6 ? woundOffset.normalize() : dir.scale(-1);
        // Each call picks a fresh point on the body, giving every thread its own start.
        for (int i = 0; i < THREADS; i++) threadFrom[i] = onTargetBody().subtract(targetCenter);
    }

    /* ── BEAT: the opening ── */

    private void begin() {
        sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 0.62f);
        sound(targetCenter, SoundEvents.SCULK_BLOCK_CHARGE, 0.4f, 0.6f);
        // Caster finisher gesture, timed to land shortly before impact.
        if (user != null) RigGestures.finisher(user.getId(), LEAD, targetId(),
                Math.max(0, (landTick - FINISHER_TO_IMPACT) - LEAD));
    }

    /* ── STRIP: the sheath draw ──────────────────────────────────── */

    private void stripAct() {
        // Step chosen so sheath and strip reach 1 exactly at stripEnd.
        final float k = 1f / Math.max(1, stripEnd);
        sheath = Math.min(1f, sheath + k);
        strip = Math.min(1f, strip + k);

        // Seats as soon as a body shape is known, and otherwise at seatBy at the latest, so a
        // target with no shape still gets a wound.
        if (!seated && (bodyShape() != null || age >= seatBy)) seat();

        // Rising motes on the live target body.
        for (int i = 0; i < 2; i++) {
            Vec3 on = onTargetBody();
            mote(on, new Vec3(0, 0.03, 0).add(jitter(0.014)),
                    12 + rnd.nextInt(6), 0.045f * scale, BORROWED, SPENT, 0.004f, 0.94f);
        }
        if (age % 2 == 0) peel(2);
        // The second chime is held to at least tick 4 so it never falls on tick 2 with the first.
        if (age == 2 || age == Math.max(4, stripEnd - 2))
            sound(woundAt(), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.32f, 0.72f);
    }

    /* ── HOLD: the drain trail back to the caster ─────────────────── */

    /** Seat the wound on the target body and cache the thread start points,
     *  all as offsets from targetCenter. Runs once. */
    private void seat() {
        seated = true;
        Vec3 at = onTargetBody();
        woundOffset = at.subtract(targetCenter);
        // Same zero-length guard as onMissed: a wound at the target centre faces back along the
        // move direction.
        woundOut = woundOffset.lengthSqr() > 1e-6 ? woundOffset.normalize() : dir.scale(-1);
        for (int i = 0; i < THREADS; i++)
            threadFrom[i] = onTargetBody().subtract(targetCenter);
    }

    private void holdAct() {
        drain = Math.min(1f, drain + 0.13f);
        strip = Math.min(1f, strip + 0.05f);
        // The sheath shrinks by 6% per tick but never below a quarter, so the shell stays visible
        // through the whole hold.
        sheath = Math.max(0.25f, sheath * 0.94f);

        // The trail and the hold sounds happen once, on the first hold tick.
        if (!sentenced) {
            sentenced = true;
            layRun();
            sound(body().getCenter(), SoundEvents.SCULK_CATALYST_BLOOM, 0.4f, 0.58f);
            sound(woundAt(), SoundEvents.CANDLE_EXTINGUISH, 0.55f, 0.6f);
            traumaNear(0.10f, 22);
        }

        if (age % 2 == 0) peel(1);
        // Dark puffs and motes around the caster.
        if (age % 2 == 0) puff(onCasterBody(), jitter(0.02).add(0, 0.008, 0),
                14 + rnd.nextInt(6), 0.16f, 0.012f, VOID, 0.30f);
        if (age % 3 == 0) mote(onCasterBody(), jitter(0.02),
                10 + rnd.nextInt(5), 0.040f * scale, VIOLET, MURK, 0f, 0.96f);
    }

    /* ── BLOW-OUT: the rupture ────────────────────────────────────── */

    private void blowAct() {
        struck = true;
        open = 1f;
        bruise = 1f;
        // Zeroing sheath and strip hides the shell and threads at the moment of the rupture.
        sheath = 0f;
        strip = 0f;
        strikeTarget(1.4f, React.CRUMPLE);
        traumaNear(0.5f, 30);
        Vec3 w = woundAt();

        sound(w, SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 0.72f);
        sound(w, SoundEvents.SOUL_ESCAPE.value(), 0.85f, 0.55f);
        sound(w, SoundEvents.NOTE_BLOCK_BASS.value(), 0.55f, 0.55f);
        sound(w, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 0.62f);

        // Motes drawn inward from the body to the wound.
        for (int i = 0; i < 18; i++) {
            Vec3 on = onTargetBody();
            Vec3 in = w.subtract(on);
            mote(on, in.scale(0.16).add(jitter(0.02)), 8 + rnd.nextInt(4),
                    0.055f * scale, BORROWED, SPENT, 0f, 0.90f);
        }
        // The burst — motes flung outward from the wound.
        for (int i = 0; i < 26; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .add(woundOut.scale(0.6)).add(jitter(0.3));
            // A near-zero sum would not normalise, so it falls back to the wound's outward
            // direction.
            out = out.lengthSqr() < 1e-6 ? woundOut : out.normalize();
            // Speeds range 0.13 to 0.39 blocks per tick, plus a small upward kick.
            mote(w, out.scale(0.13 + rnd.nextDouble() * 0.26).add(0, 0.05, 0),
                    16 + rnd.nextInt(12), 0.07f * scale,
                    rnd.nextBoolean() ? VIOLET_LIT : VIOLET, MURK,
                    0.018f, 0.95f);
        }
        peel(6);
        // Dark ground puffs racing out from under the victim.
        for (int i = 0; i < 10; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Puffs start between 40% and 100% of the victim's X width out from the centre.
            Vec3 at = targetCenter.add(out.scale(victim().getXsize() * (0.4 + rnd.nextDouble() * 0.6)));
            puff(groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0).add(jitter(0.12)),
                    out.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.025, 0),
                    24 + rnd.nextInt(12), 0.28f, 0.04f, VOID, 0.32f, 0.0016f, 0.94f);
        }
    }

    /* ── AFTERTASTE: bruise wanes, wound shuts ─────────── */

    private void debtAct() {
        drain *= 0.92f;
        // The bruise fades faster once the wound has shut.
        bruise *= age >= shutTick ? 0.962f : 0.99f;

        // The shut flag makes the sounds fire once even if the tick check is reached again.
        if (age == shutTick && !shut) {
            shut = true;
            sound(woundAt(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.4f, 0.55f);
            sound(woundAt(), SoundEvents.SCULK_VEIN_BREAK, 0.35f, 0.6f);
        }

        // Sparse motes rising off the bruise.
        if (bruise > 0.10f && age % 3 == 0)
            mote(woundAt().add(jitter(wound() * 0.8)),
                    new Vec3(0, 0.02, 0).add(jitter(0.01)),
                    14, 0.040f * scale, VIOLET, MURK, -0.002f, 0.97f);
    }

    /* ── Peel flakes: chunks on gravity that settle on the floor ──── */

    /** Spawn {@code count} flakes on the live target body. */
    private void peel(int count) {
        for (int i = 0; i < count; i++) {
            Flake f = new Flake();
            f.pos = onTargetBody();
            f.prev = f.pos;
            Vec3 out = f.pos.subtract(targetCenter);
            // A flake spawned at the exact centre has no outward direction, so it is thrown back
            // along the move direction.
            out = out.lengthSqr() > 1e-6 ? out.normalize() : dir.scale(-1);
            // Thrown outward and upward off the body.
            f.vel = out.scale(0.035 + rnd.nextDouble() * 0.045)
                    .add(0, 0.05 + rnd.nextDouble() * 0.05, 0);
            f.lean = out.add(0, 0.6, 0).normalize();
            f.roll = out;
            f.size = (float) (0.05 + rnd.nextDouble() * 0.05) * scale;
            // The floor is sampled once at spawn, under the spawn point, not where the flake
            // lands.
            f.floorY = surfaceUnder(f.pos.x, f.pos.z, victim().minY);
            flakes.add(f);
        }
    }

    private void advanceFlakes() {
        for (Iterator<Flake> it = flakes.iterator(); it.hasNext(); ) {
            Flake f = it.next();
            f.prev = f.pos;
            if (!f.down) {
                // Gravity of 0.024 per tick with 4% drag each tick.
                f.vel = f.vel.add(0, -0.024, 0).scale(0.96);
                f.pos = f.pos.add(f.vel);
                // The flake's centre rests 0.3 of its size above the floor, so it sits on the
                // floor instead of sinking into it.
                if (f.pos.y <= f.floorY + f.size * 0.3) {
                    // Settle: rest on the floor, leaned nearly flat along the
                    // horizontal direction of travel.
                    f.pos = new Vec3(f.pos.x, f.floorY + f.size * 0.3, f.pos.z);
                    f.down = true;
                    Vec3 flat = new Vec3(f.vel.x, 0, f.vel.z);
                    // A flake that fell straight down has no travel direction, so it leans along
                    // +X.
                    f.lean = flat.lengthSqr() < 1e-6
                            ? new Vec3(1, 0.12, 0).normalize()
                            : flat.normalize().add(0, 0.12, 0).normalize();
                    f.vel = Vec3.ZERO;
                }
            }
            // Flakes are removed after FLAKE_LIFE ticks whether or not they have settled.
            if (++f.age >= FLAKE_LIFE) it.remove();
        }
    }

    /** Lay the soot trail — ground points from the target's floor back to
     *  the caster's feet. */
    private void layRun() {
        Vec3 from = groundAt(targetCenter.x, targetCenter.z);
        Vec3 to = casterGround();
        // RUN_PANELS panels need one more point than panels; run[0] is under the target and the
        // last point under the caster.
        run = new Vec3[RUN_PANELS + 1];
        for (int i = 0; i <= RUN_PANELS; i++) {
            double f = i / (double) RUN_PANELS;
            double x = from.x + (to.x - from.x) * f, z = from.z + (to.z - from.z) * f;
            // Each point is dropped to the ground locally, so the trail follows steps and slopes
            // instead of a straight line.
            run[i] = groundAt(x, z).add(0, FLOOR_LIFT, 0);
        }
    }

    /* ── Rendering ──────────────────────────────────────────────────── */

    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawThreads(buffer, cam, camLeft, camUp, t);
        drawRun(buffer, cam, camLeft, camUp);
        drawEdge(buffer, cam, camLeft, camUp);
        drawWound(buffer, cam, camLeft, camUp);
        drawFlakes(buffer, cam, t);
    }

    /** The threads: swaying ribbons from the body to the wound, pulled
     *  tighter as the strip progresses. */
    private void drawThreads(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The first cached thread marks the whole set as seated; the threads vanish once the
        // rupture strikes.
        if (threadFrom[0] == null || strip <= 0.03f || struck) return;
        Vec3 w = woundAt();
        float a = strip * fade;
        for (int i = 0; i < THREADS; i++) {
            // Each thread's tail draws toward the wound as the strip grows.
            Vec3 tail = threadAt(i).lerp(w, strip * 0.68f);
            // Sway fades out toward the wound end.
            Vec3[] pts = new Vec3[THREAD_POINTS];
            for (int p = 0; p < THREAD_POINTS; p++) {
                double f = p / (double) (THREAD_POINTS - 1);
                // The sway amplitude is 0.32 of the wound size at the tail and falls to zero at
                // the wound end.
                double wave = Math.sin(f * 4.3 + t * 0.28 + i * 1.9) * wound() * 0.32 * (1 - f);
                pts[p] = tail.lerp(w, f).add(aroundAim(i * 0.7 + Math.PI / 2).scale(wave));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    wound() * 0.090f, wound() * 0.030f, MURK, VIOLET, 0.22f * a, 0.60f * a);
        }
    }

    /** The ground trail, tapering from the target toward the caster. */
    private void drawRun(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (run == null || drain <= 0.03f || dying) return;
        float a = drain * fade;
        // Trail width scales with the caster's horizontal extent.
        float half = (float) (casterSpan() * 0.22);
        for (int i = 0; i < RUN_PANELS; i++) {
            Vec3 p0 = run[i], p1 = run[i + 1];
            // k0 and k1 fall from 1 under the target to 0 at the caster, so the trail narrows and
            // fades toward the caster.
            float k0 = 1f - i / (float) RUN_PANELS, k1 = 1f - (i + 1) / (float) RUN_PANELS;
            FxGeometry.segment(buffer, cam, camLeft, camUp, p0, p1,
                    half * (0.4f + 0.6f * k0), k0 > 0.5f ? BORROWED : SPENT, 0.4f * a * k0);
            FxGeometry.segment(buffer, cam, camLeft, camUp, p0, p1,
                    half * 0.25f * k1, VIOLET, 0.3f * a * k1);
        }
    }

    /** The glowing edge flow, from the end of the strip onward. */
    private void drawEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (age < stripEnd || dying) return;
        // Driven by the rupture once struck, by the drain before that.
        float a = (struck ? Math.max(open, 0.28f) : drain) * fade;
        if (a <= 0.04f) return;
        float w = (float) (casterSpan() * 0.07);
        // Try one side first; fall back to the other.
        if (!edgeFlow(buffer, cam, camLeft, camUp, +1, 220, w, VIOLET, VIOLET_LIT, 0.85f * a))
            edgeFlow(buffer, cam, camLeft, camUp, -1, 220, w, VIOLET, VIOLET_LIT, 0.85f * a);
    }

    /** The wound: the rupture flash once struck, then the fading bruise ring. */
    private void drawWound(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (!struck) return;
        Vec3 w = woundAt();
        float r = wound();
        if (open > 0.03f) {
            // Rupture: a disc face, a short cylinder, shards and a star burst,
            // all growing as the flash decays.
            float t01 = 1f - open;
            float a = open * fade;
            Vec3 face = w.add(woundOut.scale(r * 0.55f));
            FxGeometry.disc(buffer, cam, face, woundOut, r * (0.8f + t01 * 1.4f), 14, VIOLET_LIT, VIOLET, 0.55f * a, 0.05f * a);
            FxGeometry.cylinder(buffer, cam, w.subtract(woundOut.scale(r * 0.4)), w.add(woundOut.scale(r * (1.0f + t01 * 1.5f))), r * 0.52f, 0f, 14, VIOLET, VIOLET_LIT, 0.40f * a, 0f);
            // Four shards around the aim axis.
            for (int i = 0; i < 4; i++) {
                Vec3 along = aroundAim(i * (Math.PI / 2) + open * 0.5);
                FxGeometry.shard(buffer, cam, face, face.add(along.scale(r * (1.0f + t01 * 1.8f))).add(woundOut.scale(r * 0.15)),
                        r * 0.12f * open, MURK, VIOLET_LIT, 0.7f * a);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, face.x, face.y, face.z, r * 0.85f * open, r * 0.20f, 5, VIOLET_LIT, VIOLET, 0.32f * a, open * 0.5f);
        }
        if (bruise > 0.04f) {
            // The bruise ring shrinks and fades as the bruise wanes.
            float k = 1f - bruise;
            FxGeometry.ringDir(buffer, cam, w.x, w.y, w.z, woundOut,
                    r * (1.8f - 1.0f * k), r * 0.12f, VIOLET, 0.30f * bruise * fade, RING_SIDES);
        }
    }

    /** Flakes, interpolated between the last two ticks. */
    private void drawFlakes(VertexConsumer buffer, Vec3 cam, float t) {
        if (flakes.isEmpty()) return;
        // Sub-tick fraction clamped to 0..1, so render times outside the current tick pin to the
        // previous or current position.
        double sub = Math.max(0, Math.min(1, t - age));
        for (Flake f : flakes) {
            float left = 1f - f.age / (float) FLAKE_LIFE;
            // Defensive: flakes at full age are already removed in advanceFlakes.
            if (left <= 0) continue;
            Vec3 at = f.prev.lerp(f.pos, sub);
            int tip = f.down ? SPENT : BORROWED;
            FxGeometry.shard(buffer, cam, at, at.add(f.lean.scale(f.size * 1.8)),
                    f.size * 0.45f, f.roll, SPENT, tip, 0.7f * left * fade);
        }
    }

    /* Dark layer — the sheath shell over the wound during the draw, and the
     * bruise mound after the rupture. */
    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        float r = wound();
        Vec3 w = woundAt();
        // The sheath shell is drawn only before the strike, and from then on the bruise mound
        // takes its place.
        if (seated && sheath > 0.03f && !struck) {
            // The sheath shell, pushed out from the wound as it grows.
            Vec3 at = w.add(woundOut.scale(r * (0.55 + 0.4 * sheath)));
            FxGeometry.sphereBand(fog, cam, at, woundOut, r * sheath,
                    -POLE, POLE, 2, SHELL_SIDES, VOID, MURK, 0.8f * sheath * fade, 0.5f * sheath * fade);
        }
        if (seated && bruise > 0.04f) {
            // The bruise mound: a half shell over the wound, shrinking as it wanes.
            Vec3 at = w.add(woundOut.scale(r * 0.30));
            // The mound radius runs from 0.87 of the wound at full bruise down toward 0.55 as it
            // wanes.
            FxGeometry.sphereBand(fog, cam, at, woundOut, r * (0.55f + 0.32f * bruise),
                    0f, POLE, 2, SHELL_SIDES, VOID, MURK, 0.72f * bruise * fade, 0.34f * bruise * fade);
        }
    }

}
