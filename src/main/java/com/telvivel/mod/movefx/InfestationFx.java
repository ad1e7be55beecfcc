package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Infestation: a crawling swarm stirs around the victim, lands on the body, then drills a ring of eight
 * pits around it, joined by bowed stitch threads, and pins the victim inside with shuddering floor seams.
 *
 * <p>Timeline, scaled from a nominal 54-tick cast onto the actual duration:
 * <ul>
 *   <li>Commit (tick 1): self thrust toward the landing and a silverfish scrape.</li>
 *   <li>Stir: up to {@link #STIR_END} nominal ticks the chaff circles the victim and dust kicks up from
 *       the ground under it.</li>
 *   <li>Landing: contact sounds, trauma, the strike reaction and a burst of motes on the body.</li>
 *   <li>Burrow: the pits open one by one, each loosing a puff of motes.</li>
 *   <li>Closed trap: once every pit is open the victim is pressed, a strain creak repeats and dust rattles
 *       up from the floor.</li>
 * </ul>
 * A missed strike only disperses the swarm.
 */
final class InfestationFx extends AbstractMoveFx {

    // Packed ARGB palette.
    private static final int CHITIN = 0xFF6FBF4A;     // hive body
    private static final int CHITIN_DARK = 0xFF24401A; // hive shadow
    private static final int SEAM = 0xFFCBF58A;       // fracture glow
    private static final int SICK = 0xFFBFDE96;       // sick light
    private static final int OOZE = 0xFF2E3A20;       // pit maw
    private static final int CHAFF = 0xFF3B4032;      // dust motes

    // Phase timings in NOMINAL 54-tick cycle ticks; scaled by duration/54.
    private static final int NOMINAL = 54;
    private static final int STIR_END = 16;
    private static final float DRIVE_END_F = 0.46F;   // earliest landing, of the cast
    private static final float LAND_F = 0.50F;        // preferred landing, of the cast
    private static final float BITE_END_F = 0.62F;    // latest landing, of the cast
    private static final int THRUST_LAG = 4;
    private static final int PITS = 8;
    private static final int PIT_GAP = 2;              // ticks between successive pit openings
    private static final float PIT_OPEN = 5.0F;        // ticks for one pit to drill open
    private static final double PIT_OUT = 1.05;        // pit ring radius, of the victim half-width
    // Fixed pit heights, of the victim's height.
    private static final double[] PIT_HIGH = {0.30, 0.52, 0.68, 0.41, 0.59, 0.34, 0.72, 0.47};
    private static final double PIT_BORE = 0.13;       // rim tube, of the victim half-width
    private static final double STITCH_BOW = 0.30;     // stitch bow outward, of the half-width
    private static final int STITCH_SEGS = 5;
    private static final float CRAWL_RATE = 0.11F;     // crawling stitch head, turns per tick
    private static final float SWELL_RATE = 0.16F;     // one pit's breathing rate per tick
    private static final int PIT_SIDES = 10;
    private static final int SWELL_RINGS = 2;
    private static final int SWELL_SIDES = 10;
    private static final float POLE = 1.5708F;
    private static final int SEAMS = 10;
    private static final double SEAM_FROM = 0.95;
    private static final double SEAM_TO = 1.85;
    private static final double SEAM_WIDTH = 0.10;     // seam ribbon half-width, of the half-width
    private static final float SEAM_RATE = 0.09F;      // shudder phase speed per tick
    private static final double FLOOR_LIFT = 0.04;
    private static final double GROUND_CLEAR = 0.55;
    private static final float CHAFF_FALL = 0.0024F;
    private static final float CHAFF_DRAG = 0.93F;
    private static final int RATTLE_EVERY = 3;         // floor rattle cadence
    private static final int STRAIN_EVERY = 11;        // strain creak cadence

    /** One drilling pit: its seat (outward direction, rim height, phase) plus the tick it opened (-1 until
     *  it opens). Direction, height and phase are fixed at construction. */
    private static final class Pit {
        Vec3 out = new Vec3(1, 0, 0);
        double high;
        int openedAt = -1;
        float phase;
    }

    private final Pit[] pits = new Pit[PITS];
    private final int landTick;
    private final int stirEnd;
    private final int pitGap;
    private boolean landed;
    private int opened;
    private float haze;
    private boolean whiffed;
    private int whiffAt = -100;
    /** Victim box refreshed once per tick in onTick() so every cue and render pass reads one position
     * instead of re-resolving it. */
    private AABB victimNow;

    InfestationFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        contactMove();
        // The landing is the preferred 50% mark clamped into [ceil(46%), floor(62%)] of the cast;
        // e.g. duration 54 gives open 25, close 33, preferred 27, so landTick 27.
        int open = (int) Math.ceil(duration * DRIVE_END_F);
        int close = (int) Math.floor(duration * BITE_END_F);
        landTick = Math.max(open, Math.min(close, Math.round(duration * LAND_F)));
        // Stir ends at least two ticks before landing and never before tick 2; with duration 54
        // that is min(25, 16) = 16, with duration 10 landTick is 5 and stirEnd clamps to 3.
        stirEnd = Math.max(2, Math.min(landTick - 2, beat(STIR_END)));
        // Pit spacing scales with the cast but stays at least one tick, so all eight pits open
        // within 8 * pitGap ticks of landing.
        pitGap = Math.max(1, beat(PIT_GAP));
        seedPits();
    }

    /** A nominal 54-tick count scaled onto the actual cast, never below 1. */
    private int beat(int nominal) {
        // Rounds after scaling, so duration 27 turns 16 nominal ticks into 8 and 2 into 1; the
        // floor of 1 keeps short casts from producing zero-tick phases.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0 ? 0 : (k > 1 ? 1 : k);
    }

    private static float ease(float k) {
        // Cubic ease-out: fast start, settling at 1; ease(0.5) = 0.875.
        return 1 - (1 - k) * (1 - k) * (1 - k);
    }

    /** Seed the pit rosette: eight seats around the victim with a bounded angular jitter, fixed heights
     *  and random phases. */
    private void seedPits() {
        for (int i = 0; i < PITS; i++) {
            Pit p = new Pit();
            // Seats sit 45 degrees apart with up to about 0.42 rad (roughly 24 degrees) of extra
            // turn, always less than the spacing, so the rosette never reorders around the ring.
            double a = Math.PI / 4.0 * i + rnd.nextDouble() * 0.42;
            p.out = new Vec3(Math.cos(a), 0, Math.sin(a));
            p.high = PIT_HIGH[i];
            p.phase = (float) (rnd.nextDouble() * Math.PI * 2);
            pits[i] = p;
        }
    }

    /** The victim box: the posed target (see posedTargetBox) when it can be resolved, else targetBox. */
    private AABB measureVictim() {
        // A missed strike stops tracking the struck body.
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /** The victim box frozen for this tick (see victimNow), measured directly before the first tick. */
    private AABB victim() {
        return victimNow != null ? victimNow : measureVictim();
    }

    /** Horizontal half-width of the victim. */
    private double victimHalf() {
        AABB v = victim();
        // The 0.05 floor keeps radii, bores and bows from collapsing to zero on a degenerate box.
        return Math.max(0.05, Math.max(v.getXsize(), v.getZsize()) * 0.5);
    }

    /** World position of one pit opening: at the pit's height on the victim's axis, pushed outward past
     *  the victim's side. */
    private Vec3 pitAt(Pit p) {
        AABB v = victim();
        Vec3 c = v.getCenter();
        // Pit heights are fractions of the victim's height above its feet, so the rosette follows
        // crouching or growing boxes.
        Vec3 axis = new Vec3(c.x, v.minY + v.getYsize() * p.high, c.z);
        return axis.add(p.out.scale(victimHalf() * PIT_OUT));
    }

    /** 0→1 ease of one pit opening. */
    private float pitOpen(Pit p, float t) {
        // Unopened pits report 0; an opened pit reaches full size PIT_OPEN ticks after openedAt,
        // e.g. 2.5 ticks in gives ease(0.5) = 0.875.
        return p.openedAt < 0 ? 0 : ease(clamp01((t - p.openedAt) / PIT_OPEN));
    }

    /** Whether the victim is close enough to the ground for floor effects. */
    private boolean victimGrounded() {
        AABB v = victim();
        Vec3 c = v.getCenter();
        // The allowed gap grows with tall victims: a 2-block-tall box may float 0.7 above the
        // surface, a short one only 0.55.
        return (v.minY - surfaceUnder(c.x, c.z, v.minY)) <= Math.max(GROUND_CLEAR, v.getYsize() * 0.35);
    }

    @Override
    protected void onTick() {
        // Measured before anything else so every act and render pass this tick reads the same box.
        victimNow = measureVictim();
        if (age == 1) {
            commitAct();
        }
        // After a miss the haze decays about 14% per tick and stir, landing, burrow and trap never
        // run again.
        if (missed) { // a whiffed hive only disperses (renderCore draws it); no contact, no trap
            haze *= 0.86F;
            return;
        }
        if (age <= stirEnd) {
            stirAct();
        }
        // The landed flag makes the landing fire exactly once even though age keeps passing
        // landTick.
        if (age >= landTick && !landed) {
            landAct();
        }
        if (landed) {
            burrowAct();
        }
        // The trap begins only once the last pit has opened, on the same tick at the earliest.
        if (landed && opened >= PITS) {
            trapAct();
        }
    }

    /** Commit cue (tick 1): thrust toward the landing, ending THRUST_LAG ticks early, and a silverfish
     *  scrape at the victim. */
    private void commitAct() {
        // The thrust ends THRUST_LAG ticks before the tick preceding landing; the 0 floor covers
        // casts where landing comes too early for any lead.
        thrustSelf(Math.max(0.0F, landTick - 1 - THRUST_LAG));
        sound(victim().getCenter(), SoundEvents.SILVERFISH_STEP, 0.35F, 0.70F);
    }

    /** Stir: chaff circles the victim, ground dust is kicked inward while the victim is grounded, and the
     *  scrape grows louder as the haze builds. */
    private void stirAct() {
        haze = Math.min(1.0F, haze + 0.11F);
        AABB v = victim();
        Vec3 c = v.getCenter();
        double r = victimHalf();
        double turn = age * 0.34;
        for (int i = 0; i < 3; i++) {
            double a = turn + rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 tangent = new Vec3(-flat.z, 0, flat.x);
            double high = v.getYsize() * (0.15 + rnd.nextDouble() * 0.7);
            Vec3 at = new Vec3(c.x, v.minY + high, c.z)
                    .add(flat.scale(r * (1.5 + rnd.nextDouble() * 0.8)));
            puff(at.add(jitter(r * 0.2)),
                    tangent.scale(0.055 + rnd.nextDouble() * 0.04).add(flat.scale(-0.02)).add(0, -0.006, 0),
                    18 + rnd.nextInt(10), (float) (r * 0.3), 0.02F, CHAFF, 0.24F, 0.0009F, 0.94F);
        }
        if (age % 2 == 0 && victimGrounded()) {
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 p = c.add(flat.scale(r * (1.3 + rnd.nextDouble() * 1.0)));
                puff(groundAt(p.x, p.z).add(0, 0.04, 0).add(jitter(0.09)),
                        flat.scale(-(0.04 + rnd.nextDouble() * 0.03)).add(0, 0.03, 0),
                        20 + rnd.nextInt(10), 0.17F, 0.024F, CHAFF, 0.26F, 0.0018F, 0.93F);
            }
        }
        if (age % 3 == 0) {
            sound(c, SoundEvents.SILVERFISH_STEP, 0.22F + 0.16F * haze, 0.62F + 0.30F * haze);
        }
    }

    /** Landing: contact sounds, trauma, the strike reaction and a burst of motes on the body. */
    private void landAct() {
        landed = true;
        haze = 0.0F;
        Vec3 at = victim().getCenter();
        sound(at, SoundEvents.SLIME_SQUISH, 0.55F, 1.25F);
        sound(at, SoundEvents.BEEHIVE_WORK, 0.60F, 0.85F);
        sound(at, SoundEvents.AZALEA_LEAVES_BREAK, 0.45F, 0.70F);
        traumaNear(0.16F, 20.0);
        strikeTarget(0.45F, React.COWER);
        for (int i = 0; i < 26; i++) {
            mote(onTargetBody(), jitter(0.02), 16 + rnd.nextInt(10), 0.045F * scale,
                    CHITIN, SEAM, 0.0F, 0.94F);
        }
    }

    /** Burrow: past the landing the pits open in order, one every pitGap ticks, each with a squish and a
     *  puff of motes thrown outward. */
    private void burrowAct() {
        // Pit count wanted by now: one at landTick, another every pitGap ticks, capped at eight;
        // e.g. pitGap 2 and age landTick+5 gives 3.
        int want = Math.min(PITS, (age - landTick) / pitGap + 1);
        // A loop rather than a single open so pits catch up if several are due in one tick.
        while (opened < want) {
            Pit p = pits[opened];
            // opened is read after the increment, so each successive squish is pitched 0.06
            // higher.
            p.openedAt = age;
            opened++;
            Vec3 at = pitAt(p);
            sound(at, SoundEvents.SLIME_SQUISH, 0.28F, 1.05F + 0.06F * opened);
            for (int i = 0; i < 6; i++) {
                Vec3 out = p.out.add(jitter(0.6)).normalize();
                mote(at.add(jitter(victimHalf() * 0.1)), out.scale(0.03 + rnd.nextDouble() * 0.045)
                                .add(0, 0.018, 0), 20 + rnd.nextInt(14),
                        (float) (victimHalf() * 0.10), rnd.nextBoolean() ? SICK : CHITIN,
                        SEAM, 0.0024F, 0.93F);
            }
        }
        // Chaff drifts down off the body every other tick.
        if (age % 2 == 0) {
            mote(onTargetBody(), new Vec3(0, -0.012, 0).add(jitter(0.012)), 26 + rnd.nextInt(12),
                    (float) (victimHalf() * 0.07), CHAFF, CHITIN_DARK, CHAFF_FALL, CHAFF_DRAG);
        }
    }

    /** Closed trap (every pit open): the victim is pressed, a strain creak repeats and dust rattles up from
     *  the floor while the victim is grounded. */
    private void trapAct() {
        pressTarget(0.6F);
        if (age % STRAIN_EVERY == 0) {
            sound(victim().getCenter(), SoundEvents.SILVERFISH_HURT, 0.30F, 0.65F);
        }
        if (age % RATTLE_EVERY == 0 && victimGrounded()) {
            AABB v = victim();
            Vec3 c = v.getCenter();
            double r = victimHalf();
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 p = c.add(flat.scale(r * (1.0 + rnd.nextDouble() * 0.8)));
            mote(groundAt(p.x, p.z).add(0, 0.04, 0), new Vec3(0, 0.014, 0).add(jitter(0.008)),
                    22 + rnd.nextInt(10), (float) (r * 0.06), CHITIN, SEAM, 0.0F, 0.96F);
        }
    }

    /** Whiff: a sweep and a silverfish cry play and the swarm scatters outward from the victim. */
    @Override
    protected void onMissed() {
        // A miss can be reported more than once; the flag keeps the sound and scatter to a single
        // burst and pins whiffAt to the first call.
        if (whiffed) return; // runs only once
        whiffed = true;
        whiffAt = age;
        sound(targetCenter, SoundEvents.PLAYER_ATTACK_SWEEP, 0.55F, 1.05F);
        sound(targetCenter, SoundEvents.SILVERFISH_HURT, 0.35F, 1.30F);
        AABB v = victim();
        Vec3 c = v.getCenter();
        double r = Math.max(0.05, Math.max(v.getXsize(), v.getZsize()) * 0.5);
        for (int i = 0; i < 14; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(c.add(flat.scale(r * 0.8)).add(jitter(r * 0.4)),
                    flat.scale(0.075 + rnd.nextDouble() * 0.05).add(0, -0.01, 0),
                    16 + rnd.nextInt(10), (float) (r * 0.28), 0.026F, CHAFF, 0.24F, 0.0016F, 0.93F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03F) {
            return;
        }
        // Once whiffed only the dispersal cloud is drawn, even if pits had opened before the miss.
        if (whiffed) {
            drawDispersal(buffer, cam, camLeft, camUp, t);
            return;
        }
        if (opened > 0) {
            drawRims(buffer, cam, camLeft, camUp, t);
            drawStitches(buffer, cam, camLeft, camUp, t);
        }
        if (opened >= PITS) {
            drawFloorSeams(buffer, cam, t);
        }
    }

    /** The dark pass: each open pit's maw disc plus a breathing half-sphere swelling out of it. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (whiffed || opened <= 0 || fade <= 0.03F) return;
        double bore = victimHalf() * PIT_BORE;
        for (Pit p : pits) {
            float k = pitOpen(p, t);
            if (k <= 0.02F) continue;
            Vec3 at = pitAt(p);
            FxGeometry.disc(fog, cam, at, p.out, (float) (bore * k), PIT_SIDES, OOZE, CHITIN_DARK, 0.75F * k * fade, 0.35F * k * fade);
            // Swell is a 0..1 sine per pit; the random phase keeps pits from breathing in step.
            float swell = (float) (0.5 + 0.5 * Math.sin(p.phase + t * SWELL_RATE));
            // The half-sphere is sunk slightly behind the maw along the outward direction so it
            // bulges out of the disc rather than floating in front of it.
            FxGeometry.sphereBand(fog, cam, at.subtract(p.out.scale(bore * 0.35)), p.out, (float) (bore * (1.3 + 0.7 * swell) * k),
                    0, POLE, SWELL_RINGS, SWELL_SIDES, CHITIN_DARK, OOZE, 0.24F * k * fade, 0.34F * k * swell * fade);
        }
    }

    private void drawRims(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double bore = victimHalf() * PIT_BORE;
        for (Pit p : pits) {
            float k = pitOpen(p, t);
            if (k <= 0.02F) {
                continue;
            }
            Vec3 at = pitAt(p);
            float r = (float) (bore * k);
            // Two rings around the pit: a bright inner rim and a wider chitin ring.
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, p.out, r * 1.15F, r * 0.42F, SEAM, 0.60F * k * fade, PIT_SIDES);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, p.out, r * 1.55F, r * 0.20F, CHITIN, 0.34F * k * fade, PIT_SIDES);
            // A pulsing bead that bobs out of the rim.
            float bead = (float) (0.5 + 0.5 * Math.sin(p.phase + t * SWELL_RATE));
            FxGeometry.puff(buffer, cam, camLeft, camUp,
                    at.x + p.out.x * bore * bead, at.y + bore * 0.35 * bead, at.z + p.out.z * bore * bead,
                    (float) (bore * 0.55 * k), SEAM, CHITIN, 0.45F * k * bead * fade, 8);
        }
    }

    private void drawStitches(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double bow = victimHalf() * STITCH_BOW;
        for (int i = 0; i < PITS; i++) {
            Pit a = pits[i];
            // Wraps the last pit back to the first, closing the ring with eight threads.
            Pit b = pits[(i + 1) % PITS];
            float ka = pitOpen(a, t);
            float kb = pitOpen(b, t);
            // A thread shows only as far as the less-open of its two pits, so it never reaches
            // toward a closed seat.
            float k = Math.min(ka, kb);
            if (k <= 0.05F) {
                continue;
            }
            Vec3 pa = pitAt(a);
            Vec3 pb = pitAt(b);
            Vec3 lift = a.out.add(b.out);
            // Opposite outward directions would cancel; straight up is used then so normalize
            // never sees a zero vector.
            lift = lift.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : lift.normalize();
            // The crawling head: a swelling that travels along the thread from pit to pit.
            float head = (float) ((a.phase * 0.2 + t * CRAWL_RATE) % 1.0);
            Vec3 prev = pa;
            for (int s = 1; s <= STITCH_SEGS; s++) {
                float f = s / (float) STITCH_SEGS;
                // The bow follows sin(f*pi), zero at both pits and full at the midpoint, scaled by
                // openness.
                Vec3 next = pa.lerp(pb, f).add(lift.scale(bow * Math.sin(f * Math.PI) * k));
                // Swell is measured at each segment's midpoint; with five segments these are 0.1,
                // 0.3, 0.5, 0.7, 0.9.
                float mid = f - 0.5F / STITCH_SEGS;
                // Within about 1/6 of the head a segment thickens up to 3.2 times.
                float swell = 1.0F + 2.2F * Math.max(0, 1.0F - Math.abs(mid - head) * 6.0F);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, (float) (bow * 0.10 * k * swell), CHITIN, 0.42F * k * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, (float) (bow * 0.04 * k * swell), SEAM, 0.55F * k * fade);
                prev = next;
            }
        }
    }

    /** The shuddering floor seams: cracks running out radially from the victim, their length and
     *  brightness pulsing. Ground-conformed via surfaceUnder, drawn only while the victim is grounded. */
    private void drawFloorSeams(VertexConsumer buffer, Vec3 cam, float t) {
        if (!victimGrounded()) {
            return;
        }
        AABB v = victim();
        Vec3 c = v.getCenter();
        double r = victimHalf();
        for (int i = 0; i < SEAMS; i++) {
            double a = Math.PI * 2 / SEAMS * i;
            // Each seam's pulse is offset by 0.8 rad so the cracks shudder out of step.
            double pull = 0.5 + 0.5 * Math.sin(t * SEAM_RATE + i * 0.8);
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 side = new Vec3(-flat.z, 0, flat.x).scale(r * SEAM_WIDTH);
            Vec3 from = c.add(flat.scale(r * SEAM_FROM));
            // Seam length runs from 0.95 to between 1.5 and 1.85 half-widths, shortening as the
            // pulse peaks.
            Vec3 to = c.add(flat.scale(r * (SEAM_TO - 0.35 * pull)));
            float alpha = (float) (0.20 + 0.28 * pull) * fade;
            floorQuad(buffer, cam, from, to, side, CHITIN, SEAM, alpha);
        }
    }

    /** One translucent ground-hugging ribbon, each corner lifted onto the surface under it and faded at
     *  the far end. */
    private void floorQuad(VertexConsumer buffer, Vec3 cam, Vec3 from, Vec3 to, Vec3 side,
                           int nearColor, int farColor, float alpha) {
        Vec3 a0 = from.subtract(side);
        Vec3 a1 = from.add(side);
        Vec3 b1 = to.add(side);
        Vec3 b0 = to.subtract(side);
        FxGeometry.quadShaded(buffer, cam,
                a0.x, surfaceUnder(a0.x, a0.z, from.y) + FLOOR_LIFT, a0.z, nearColor, alpha,
                a1.x, surfaceUnder(a1.x, a1.z, from.y) + FLOOR_LIFT, a1.z, nearColor, alpha,
                b1.x, surfaceUnder(b1.x, b1.z, to.y) + FLOOR_LIFT, b1.z, farColor, alpha * 0.25F,
                b0.x, surfaceUnder(b0.x, b0.z, to.y) + FLOOR_LIFT, b0.z, farColor, alpha * 0.25F);
    }

    // ---- whiff ----

    private void drawDispersal(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The cloud lives ten ticks after the whiff, then nothing is drawn.
        float k = clamp01((t - whiffAt) / 10.0F);
        if (k >= 1.0F) {
            return;
        }
        AABB v = victim();
        Vec3 c = v.getCenter();
        double r = Math.max(0.05, Math.max(v.getXsize(), v.getZsize()) * 0.5);
        // A cloud around the victim that grows and fades over ten ticks.
        FxGeometry.puff(buffer, cam, camLeft, camUp, c.x, c.y, c.z,
                (float) (r * (1.0 + k * 1.4)), CHITIN_DARK, CHAFF, 0.22F * (1.0F - k) * fade, 12);
    }
}
