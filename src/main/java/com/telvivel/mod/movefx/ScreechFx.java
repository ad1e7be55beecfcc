package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * SCREECH: held-air hoops form along the cast line, are torn apart by spreading arcs, and a shell
 * of plates around the target cracks and falls away.
 *
 * <p>Beats are given for a nominal {@code N} = 44 ticks and scaled to the real duration.</p>
 * <ul>
 *   <li>0–12, STILL: seven held-air hoops unfold along the cast</li>
 *   <li>12–36, TEAR: arcs sweep from the caster and shatter the hoops nearest to farthest</li>
 *   <li>26: the guard shell of plates appears around the target</li>
 *   <li>28: the crack; plates spall off one by one, tumble and fall to the floor</li>
 * </ul>
 * The plates sit on a fibonacci sphere around the target.
 */
final class ScreechFx extends AbstractMoveFx {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int STILL_AIR = 0xFFDCE6F2;
    private static final int HOT_PINK = 0xFFFF2E86;
    private static final int PLATE = 0xFFB4BAC4;
    private static final int PLATE_DARK = 0xFF414C4C;

    private static final int NOMINAL_TICKS = 44;
    private static final int STILL_END_N = 12;
    private static final int GUARD_SEEN_N = 26;       // the guard shell appears
    private static final int CRACK_N = 28;
    private static final int CRACK_END_N = 36;
    private static final int STILL_HOOPS = 7;
    private static final int HOOP_SEGMENTS = 14;
    private static final int HOOP_TUBE_SIDES = 3;
    private static final int PANE_SIDES = 16;
    private static final double HOOP_TUBE = 0.060;    // fraction of the target body span
    private static final double HOOP_TUBE_END = 0.035;
    private static final float HOOP_HALO = 2.2f;
    private static final int SHATTER_CHORDS = 12;
    private static final float SHATTER_LIFE = 9f;
    private static final double SHATTER_SPEED = 0.10;

    private static final int ARC_INTERVAL = 2;
    private static final int ARC_JOINTS = 11;
    private static final float ARC_OVERRUN = 1.55f;
    private static final int ARC_MAX_LIVE = 14;
    private static final double ARC_R0 = 0.30;        // empty hub radius, fraction of the body
    private static final double ARC_SPREAD = 1.05;    // outward speed, bodies/phase
    private static final double ARC_NOTCH = 0.75;     // radial jitter of the arc joints
    private static final float ARC_GAP_BASE = 0.14f;
    private static final float ARC_GAP_GROWTH = 0.55f;
    private static final float ARC_BLADE_W = 0.050f;
    private static final double ARC_BLADE_PUSH = 0.25; // cusp reaches this far past the head

    private static final int PLATES = 14;
    private static final double SHELL_EXTENT = 0.55;  // shell radius from the body width
    private static final double SHELL_MARGIN = 0.20;  // clear of the entity hitbox
    private static final float PLATE_HALF_W = 0.30f;
    private static final float PLATE_HALF_H = 0.22f;
    private static final float RAIL_RADIUS = 0.022f;
    private static final int RAIL_SIDES = 3;
    private static final float SPALL_STEP = 0.5f;
    private static final float FLAKE_FALL = 0.014f;   // fall acceleration per beat^2
    private static final double FLAKE_PUSH = 0.045;   // outward drift per beat
    private static final float SOCKET_FADE = 10f;
    // Floor clamp for panels, flakes and motes.
    private static final double GROUND_CLEAR = 0.08;

    private final int stillEnd;
    private final int guardSeen;
    private final int crackTick;
    private final int crackEnd;
    private final int arcFlight;

    private final List<HeldAir> held = new ArrayList<>();
    private final List<TornArc> arcs = new ArrayList<>();
    private final List<Plate> plates = new ArrayList<>();
    private boolean cracked;
    private int spalledSoFar;
    private double floorY;
    private double bodySpan;

    /** A held-air hoop pinned along the cast line; shatters when the sweep reaches it. */
    private static final class HeldAir {
        Vec3 at;
        Vec3 u;
        Vec3 v;
        double along;     // 0..1 along the source→anchor line
        float radius;
        int born;
        int shattered = -1;
        long seed;
    }

    /** One torn arc: a jagged arc around the aim line, gapped and moving outward. */
    private static final class TornArc {
        int born;
        long seed;
        double start;
        double span;
    }

    /** One plate of the shell: a seat on the guard sphere + a spin for its fall. */
    private static final class Plate {
        Vec3 normal;
        Vec3 u;
        Vec3 v;
        float spall;      // beats after the crack before this plate comes off
        double spin;      // tumble rad/beat after spalling
        double drift;     // outward slide factor after spalling
    }

    ScreechFx(Vec3 source, Entity target, Vec3 targetFallback, float powerScale, int duration) {
        super(source, target, targetFallback, powerScale, duration);
        this.stillEnd = beat(STILL_END_N);
        // Every phase boundary is clamped to sit strictly after the one before, so short durations
        // keep the order STILL < guard < crack < crack end. Example: with duration 10 the beats
        // come out as 3, 6, 6 and 8, and the clamps turn them into 3, 5, 6 and 12.
        this.guardSeen = Math.max(stillEnd + 2, beat(GUARD_SEEN_N));
        this.crackTick = Math.max(guardSeen + 1, beat(CRACK_N));
        this.crackEnd = Math.max(crackTick + 6, beat(CRACK_END_N));
        // Arc flight is the time from the first torn arc to the crack, never less than 6. It sets
        // the arc travel speed, and it sets when the sweep front reaches each hoop.
        this.arcFlight = Math.max(6, crackTick - (stillEnd + 2));
        this.floorY = targetFallback.y;
        this.bodySpan = 1.0;
        buildGuard();
    }

    private int beat(int nominal) {
        // Scales a nominal 44-tick beat to the real duration, never below 1. Example: with
        // duration 88, beat(12) comes out as 24.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private void buildGuard() {
        // The fixed seed makes the spin and drift values identical on every cast. The plate seats
        // come from the fibonacci formula and do not depend on the seed.
        Random r = new Random(0x5CEEC4L); // fixed guard: the same shell every cast
        for (int i = 0; i < PLATES; i++) {
            // Fibonacci sphere: even coverage
            double k = (i + 0.5) / PLATES;
            double phi = Math.acos(1 - 2 * k);
            // Multiplying by pi(1+sqrt5) rotates each plate by the golden angle times two, which
            // spreads the plates evenly around the sphere.
            double theta = Math.PI * (1 + Math.sqrt(5)) * i;
            Vec3 n = new Vec3(Math.sin(phi) * Math.cos(theta), Math.cos(phi), Math.sin(phi) * Math.sin(theta));
            // The reference axis switches to X near the poles so the cross product does not
            // collapse toward zero length.
            Vec3 ref = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            Vec3 u = n.cross(ref).normalize();
            Plate p = new Plate();
            p.normal = n;
            p.u = u;
            p.v = n.cross(u).normalize();
            // Plates come off in index order, one every half beat, so all 14 plates are gone 7
            // beats after the crack.
            p.spall = i * SPALL_STEP;
            p.spin = 0.14 + r.nextDouble() * 0.16;
            p.drift = 0.6 + r.nextDouble() * 0.8;
            plates.add(p);
        }
    }

    private void measure() {
        floorY = ground().y;
        // Measured every tick because the target box can move or change size. The 0.8 floor keeps
        // hoops and plates visible on tiny targets.
        bodySpan = Math.max(0.8, targetBox.getSize());
    }

    private float shellRadius() {
        double widest = Math.max(Math.max(targetBox.getXsize(), targetBox.getZsize()), targetBox.getYsize());
        return (float) (widest * SHELL_EXTENT + SHELL_MARGIN);
    }

    @Override
    protected void onTick() {
        // Hoops and arcs read bodySpan and floorY, so measuring has to happen before any phase
        // logic runs.
        measure();
        if (age <= stillEnd) {
            holdTheAir();
            return;
        }
        if (age <= crackEnd) {
            tear();
        }
        // Arcs are culled on every tick past STILL, including after TEAR stops adding new ones, so
        // the last arcs can finish their overrun.
        arcs.removeIf(a -> age - a.born > arcFlight * ARC_OVERRUN);
        if (age == guardSeen) { // the guard shell shows itself
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.32f, 1.55f);
        }
        if (age == crackTick) {
            crack();
        }
        if (age > crackTick) {
            spall();
        }
    }

    // ── the pre-shatter: the air is held ─────────────────────────────────────────────────────────

    private void holdTheAir() {
        gatherSelf(0.55f);
        if (age == 1) { // drone + breath at the caster
            sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.34f, 0.62f);
            sound(source, SoundEvents.PLAYER_BREATH, 0.30f, 1.55f);
        }
        // Hoops appear one by one at their stations along the cast
        if (held.size() < STILL_HOOPS && age >= Math.round((held.size() + 1) * (float) stillEnd / STILL_HOOPS)) {
            int i = held.size();
            HeldAir h = new HeldAir();
            // Hoops sit between 0.16 and 0.94 of the way along the cast, and the radius grows from
            // 0.45 to 1.1 bodies. The divisor STILL_HOOPS−1 assumes at least two hoops.
            h.along = 0.16 + 0.78 * (i / (double) (STILL_HOOPS - 1));
            h.radius = (float) (bodySpan * (0.45 + 0.65 * (i / (double) (STILL_HOOPS - 1))));
            h.at = source.add(dir.scale(surfaceDist * h.along));
            h.u = aroundAim(0);
            h.v = aroundAim(Math.PI / 2);
            h.born = age;
            h.seed = rnd.nextLong();
            held.add(h);
            sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.13f, 0.85f + i * 0.09f);
        }
        // The air rippling: a few still motes scattered around the cast line
        for (int i = 0; i < 3; i++) {
            Vec3 at = source.add(dir.scale(surfaceDist * (0.15 + rnd.nextDouble() * 0.8)))
                    .add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(bodySpan * rnd.nextDouble() * 0.7));
            // Motes that would fall below the floor clearance are skipped rather than clamped.
            if (at.y > floorY + GROUND_CLEAR) mote(at, Vec3.ZERO, 30 + rnd.nextInt(10),
                    0.035f, STILL_AIR, WHITE, 0, 1);
        }
    }

    // ── the purge: torn apart ────────────────────────────────────────────────────────────────────

    private void tear() {
        braceSelf(0.5f);
        if (age == stillEnd + 1) { // the first arc tears loose
            thrustSelf(0f);
            sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.5f, 2f);
            sound(source, SoundEvents.SPLASH_POTION_BREAK, 0.38f, 1.9f);
            sound(source, SoundEvents.WIND_CHARGE_THROW, 0.34f, 0.6f);
        }
        // The purge line itself: a torn arc every other beat
        if ((age - stillEnd) % ARC_INTERVAL == 0) {
            TornArc a = new TornArc();
            a.born = age;
            a.seed = rnd.nextLong();
            a.start = rnd.nextDouble() * Math.PI * 2;
            a.span = Math.PI * (0.55 + rnd.nextDouble() * 0.85);
            arcs.add(a);
            // Dropping the oldest arc caps the live list at 14.
            if (arcs.size() > ARC_MAX_LIVE) arcs.remove(0);
            sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.14f, 1.55f + rnd.nextFloat() * 0.45f);
        }
        // The same sweep reaching each hoop (nearest→farthest) shatters it
        double front = (double) (age - stillEnd) / arcFlight;
        for (HeldAir h : held) {
            // Checking shattered < 0 makes sure each hoop shatters only once and plays its sound
            // only once.
            if (h.shattered < 0 && front >= h.along) {
                h.shattered = age;
                sound(source.add(dir.scale(surfaceDist * h.along)), SoundEvents.GLASS_PLACE,
                        0.20f, 1.7f + rnd.nextFloat() * 0.30f);
            }
        }
    }

    // ── the break: the pane comes off and falls ──────────────────────────────────────────────────

    private void crack() {
        cracked = true;
        sound(impactPoint, SoundEvents.STONE_BREAK, 0.62f, 0.78f);
        sound(impactPoint, SoundEvents.AMETHYST_BLOCK_PLACE, 0.48f, 0.68f);
        sound(impactPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.40f, 0.55f);
        traumaNear(0.20f, 18);
        strikeTarget(0.50f, React.RATTLE);
    }

    private void spall() {
        float since = age - crackTick;
        // The number of due plates rises by one every half beat and is capped at PLATES. The while
        // loop catches up if ticks produce more than one due plate at a time.
        int due = Math.min(PLATES, (int) (since / SPALL_STEP));
        while (spalledSoFar < due) {
            Plate p = plates.get(spalledSoFar++);
            // Puffs and sparks start from the plate's seat on the shell, not from its falling
            // position.
            Vec3 at = targetCenter.add(p.normal.scale(shellRadius()));
            if (at.y > floorY + GROUND_CLEAR) {
                puff(at, p.normal.scale(0.03), 22 + rnd.nextInt(10), 0.18f, 0.02f, PLATE_DARK, 0.30f);
                // pink sparks thrown off the plate
                mote(at, p.normal.scale(0.06).add(jitter(0.03)), 12 + rnd.nextInt(8),
                        0.045f, HOT_PINK, WHITE, 0.004f, 0.94f);
            }
            if (spalledSoFar % 3 == 0) {
                sound(at, SoundEvents.TUFF_BREAK, 0.26f, 0.85f + rnd.nextFloat() * 0.6f);
            }
        }
        // Continuing breakage during the fall
        if (age % 3 == 0 && spalledSoFar >= PLATES) {
            sound(ground(), SoundEvents.TUFF_BREAK, 0.16f, 0.6f + rnd.nextFloat() * 0.4f);
        }
    }

    // ── rendering ────────────────────────────────────────────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (HeldAir h : held) heldAir(buffer, cam, h, t);
        for (TornArc a : arcs) tornArc(buffer, cam, a, t);
        cracksAndSockets(buffer, cam, camLeft, camUp, t);
    }

    private void heldAir(VertexConsumer buffer, Vec3 cam, HeldAir h, float t) {
        // A hoop with a null position is skipped during rendering.
        if (h.at == null) return;
        if (h.shattered < 0) {
            // Fades in over 3 beats from the hoop's birth. A value of t at or before born draws
            // nothing.
            float in = Math.min(1f, (t - h.born) / 3f); // the flash appearing
            if (in <= 0) return;
            float tube = (float) (bodySpan * HOOP_TUBE);
            float thin = (float) (bodySpan * HOOP_TUBE_END);
            Vec3 axis = h.u.cross(h.v);
            FxGeometry.disc(buffer, cam, h.at, axis, h.radius, PANE_SIDES,
                    STILL_AIR, STILL_AIR, 0.10f * in * fade, 0.02f * in * fade); // the held pane
            for (int i = 0; i < HOOP_SEGMENTS; i++) { // the hoop ring with its halo
                double a0 = Math.PI * 2 / HOOP_SEGMENTS * i;
                double a1 = Math.PI * 2 / HOOP_SEGMENTS * (i + 1);
                Vec3 p0 = onHoop(h, a0, h.radius);
                Vec3 p1 = onHoop(h, a1, h.radius);
                // A wide faint outer tube forms the halo and a thinner bright tube forms the core.
                FxGeometry.cylinder(buffer, cam, p0, p1, tube * HOOP_HALO, thin * HOOP_HALO,
                        HOOP_TUBE_SIDES, STILL_AIR, STILL_AIR, 0.18f * in * fade, 0.18f * in * fade);
                FxGeometry.cylinder(buffer, cam, p0, p1, tube, thin,
                        HOOP_TUBE_SIDES, WHITE, STILL_AIR, 0.55f * in * fade, 0.55f * in * fade);
            }
            return;
        }
        // Each shattered hoop's chords last SHATTER_LIFE beats, and alpha drops linearly over that
        // time.
        float life = (t - h.shattered) / SHATTER_LIFE;
        if (life < 0 || life >= 1) return;
        float a = (1 - life) * fade;
        // Seeding from the hoop keeps each chord's speed the same in every frame.
        Random rr = new Random(h.seed);
        for (int i = 0; i < SHATTER_CHORDS; i++) { // the broken ring flies apart
            double a0 = Math.PI * 2 / SHATTER_CHORDS * i;
            // Each chord covers 70% of its 1/12 sector, which leaves visible gaps between pieces.
            double a1 = a0 + Math.PI * 1.4 / SHATTER_CHORDS;
            Vec3 push = onHoop(h, a0 + (a1 - a0) * 0.5, 1).subtract(h.at).normalize()
                    .scale(SHATTER_SPEED * life * SHATTER_LIFE * (0.6 + rr.nextDouble() * 0.8));
            Vec3 p0 = clampFloor(onHoop(h, a0, h.radius).add(push));
            Vec3 p1 = clampFloor(onHoop(h, a1, h.radius).add(push));
            FxGeometry.cylinder(buffer, cam, p0, p1, 0.035f, 0.010f,
                    HOOP_TUBE_SIDES, WHITE, HOT_PINK, 0.42f * a, 0f);
        }
    }

    private Vec3 onHoop(HeldAir h, double angle, double radius) {
        return h.at.add(h.u.scale(Math.cos(angle) * radius)).add(h.v.scale(Math.sin(angle) * radius));
    }

    private void tornArc(VertexConsumer buffer, Vec3 cam, TornArc a, float t) {
        float k = (t - a.born) / (float) arcFlight;
        // Arcs keep travelling up to 1.55× their flight time, past the point where they reach the
        // target.
        if (k < 0 || k > ARC_OVERRUN) return;
        // Alpha ramps up over the first 0.15 of travel and fades out over the final 0.45 before
        // the overrun ends.
        float alpha = Math.min(k / 0.15f, Math.min(1f, (ARC_OVERRUN - k) / 0.45f)) * fade;
        if (alpha <= 0.02f) return;
        Vec3 hub = source.add(dir.scale(surfaceDist * k));
        float r = (float) (bodySpan * (ARC_R0 + ARC_SPREAD * k));
        // Every random draw below comes from rr in a fixed order: the joints first, then the gaps.
        // Adding draws in between would change both the shape and the gap pattern.
        Random rr = new Random(a.seed); // frozen jags: same shape every frame
        Vec3[] p = new Vec3[ARC_JOINTS + 1];
        for (int j = 0; j <= ARC_JOINTS; j++) {
            double ang = a.start + a.span * j / ARC_JOINTS;
            // Joint jitter grows with k, so older arcs look more ragged.
            double notch = 1 + (rr.nextDouble() - 0.5) * ARC_NOTCH * (0.5f + k);
            p[j] = hub.add(aroundAim(ang).scale(r * notch));
        }
        // The chance of a gap starts at 0.14 and rises to about 0.99 at the end of the overrun, so
        // the arcs break apart as they go.
        float gapChance = ARC_GAP_BASE + k * ARC_GAP_GROWTH;
        double cut = floorY + GROUND_CLEAR + 0.04;
        float w = ARC_BLADE_W * (float) bodySpan * (1 - k * 0.35f);
        for (int j = 0; j < ARC_JOINTS; j++) {
            if (rr.nextFloat() < gapChance) continue; // the gap: torn, not connected
            // A segment is dropped only when both of its ends are below the floor cut. Segments
            // that cross the cut are kept.
            if (p[j].y < cut && p[j + 1].y < cut) continue;
            Vec3 out = p[j + 1].subtract(hub);
            // A joint sitting on the hub has no outward direction, so the cast direction is used
            // instead.
            out = out.lengthSqr() < 1e-6 ? dir : out.normalize();
            Vec3 tip = p[j + 1].add(out.scale(r * ARC_BLADE_PUSH));
            FxGeometry.shard(buffer, cam, p[j], tip, w * 1.9f, HOT_PINK, HOT_PINK, 0.18f * alpha);
            FxGeometry.shard(buffer, cam, p[j], tip, w, WHITE, HOT_PINK, 0.85f * alpha);
        }
    }

    private void cracksAndSockets(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The guard shell starts drawing one beat before its sound, to leave room for the fade-in.
        if (t < guardSeen - 1) return;
        float r = shellRadius();
        for (int i = 0; i < PLATES; i++) {
            Plate p = plates.get(i);
            // A negative value means this plate has not spalled yet.
            float since = t - crackTick - p.spall;
            Vec3 seat = targetCenter.add(p.normal.scale(r));
            // Before the crack nothing is drawn here. After the crack, plates still in place show
            // a seam.
            if (!cracked || since < 0) {
                if (cracked) { // the seam across a cracked plate still in place
                    Vec3 e0 = seat.add(p.u.scale(PLATE_HALF_W * bodySpan));
                    Vec3 e1 = seat.subtract(p.u.scale(PLATE_HALF_W * bodySpan));
                    FxGeometry.cylinder(buffer, cam, e0, e1, 0.018f, 0.018f,
                            HOOP_TUBE_SIDES, HOT_PINK, WHITE, 0.8f * fade, 0.8f * fade);
                }
                continue;
            }
            // The empty socket glow fades over SOCKET_FADE beats after the plate leaves.
            float socket = 1f - since / SOCKET_FADE;
            if (socket > 0) { // the empty socket glowing pink on the shell
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, seat,
                        (float) (PLATE_HALF_W * bodySpan * 1.1), 0.02f, HOT_PINK, 0.30f * socket * fade, 10);
            }
            Vec3 at = flakeAt(p, since);
            if (at == null) continue;
            Vec3[] b = flakeBasis(p, since);
            Vec3 c0 = at.add(b[0].scale(PLATE_HALF_W * bodySpan * 0.92));
            Vec3 c1 = at.subtract(b[0].scale(PLATE_HALF_W * bodySpan * 0.92));
            FxGeometry.cylinder(buffer, cam, c0, c1, 0.016f, 0.016f,
                    HOOP_TUBE_SIDES, HOT_PINK, WHITE, 0.55f * fade, 0.55f * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < guardSeen - 1) return;
        float r = shellRadius();
        // The shell fades in over two beats, starting at guardSeen−1.
        float seen = Math.min(1f, (t - (guardSeen - 1)) / 2f); // the guard fading in around the target
        for (int i = 0; i < PLATES; i++) {
            Plate p = plates.get(i);
            float since = t - crackTick - p.spall;
            if (!cracked || since < 0) {
                panel(fog, cam, targetCenter.add(p.normal.scale(r)), p.u, p.v, 0.86f * seen * fade);
                continue;
            }
            Vec3 at = flakeAt(p, since);
            if (at == null) continue;
            Vec3[] b = flakeBasis(p, since);
            // Fallen plates fade down to a floor of 0.30 alpha over 22 beats and stay visible at
            // that level.
            float k = Math.max(0f, 1f - since / 22f); // the fallen plate slowly fading
            panel(fog, cam, at, b[0], b[1], (0.30f + 0.56f * k) * fade);
        }
    }

    private void panel(VertexConsumer fog, Vec3 cam, Vec3 at, Vec3 u, Vec3 v, float alpha) {
        // Nearly invisible panels are skipped.
        if (alpha <= 0.02f) return;
        double hw = PLATE_HALF_W * bodySpan;
        double hh = PLATE_HALF_H * bodySpan;
        Vec3 a = at.add(u.scale(hw)).add(v.scale(hh));
        Vec3 b = at.add(u.scale(hw)).subtract(v.scale(hh));
        Vec3 c = at.subtract(u.scale(hw)).subtract(v.scale(hh));
        Vec3 d = at.subtract(u.scale(hw)).add(v.scale(hh));
        FxGeometry.quadFace(fog, cam, a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z, d.x, d.y, d.z,
                PLATE, alpha);
        float rail = (float) (RAIL_RADIUS * bodySpan);
        FxGeometry.cylinder(fog, cam, a, b, rail, rail, RAIL_SIDES, PLATE_DARK, PLATE_DARK, alpha, alpha);
        FxGeometry.cylinder(fog, cam, b, c, rail, rail, RAIL_SIDES, PLATE_DARK, PLATE_DARK, alpha, alpha);
        FxGeometry.cylinder(fog, cam, c, d, rail, rail, RAIL_SIDES, PLATE_DARK, PLATE_DARK, alpha, alpha);
        FxGeometry.cylinder(fog, cam, d, a, rail, rail, RAIL_SIDES, PLATE_DARK, PLATE_DARK, alpha, alpha);
    }

    /** Flake centre after {@code since} beats, held at the floor once it lands. */
    private Vec3 flakeAt(Plate p, float since) {
        // The outward drift grows linearly with time while the drop grows quadratically. Example:
        // after 10 beats the drop is 0.014·100 = 1.4 blocks.
        Vec3 out = p.normal.scale(FLAKE_PUSH * p.drift * since);
        double drop = FLAKE_FALL * since * since;
        Vec3 at = targetCenter.add(p.normal.scale(shellRadius())).add(out).subtract(0, drop, 0);
        double rest = floorY + GROUND_CLEAR;
        // The same floor clamp as clampFloor, so a landed flake rests at the floor clearance
        // height.
        return at.y < rest ? new Vec3(at.x, rest, at.z) : at;
    }

    /** Tumbling in-face axes: {@code u} tips toward the plate normal as the flake spins about {@code v}. */
    private Vec3[] flakeBasis(Plate p, float since) {
        double a = p.spin * since;
        // Rotating u toward the normal while keeping v fixed tumbles the flake about v.
        Vec3 u = p.u.scale(Math.cos(a)).add(p.normal.scale(Math.sin(a)));
        return new Vec3[]{u.normalize(), p.v};
    }

    private Vec3 clampFloor(Vec3 at) {
        double rest = floorY + GROUND_CLEAR;
        return at.y < rest ? new Vec3(at.x, rest, at.z) : at;
    }
}
