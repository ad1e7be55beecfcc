package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Dire Claw: three claws unsheathe from the user's hand, rake across the target and dose it
 * with three venom strains — a branching purple vein, swelling yellow blisters and a creeping grey
 * crust — while toxin pellets are flung off the claws at the moment of the dose.
 */
final class DireClawFx extends AbstractMoveFx {

    // Claw colours: pale bone toward the tip, dark root, a violet rim and a bright cut line.
    private static final int CLAW_BONE = 0xFFE6DCC4, CLAW_ROOT = 0xFF57503F;
    private static final int RIM_VIOLET = 0xFF8A3FD8, CUT_BRIGHT = 0xFFFFE2F0;
    // Toxin colours, one per strain, plus the shared dark they fade into.
    private static final int VENOM_PURPLE = 0xFF9A2BD8, VENOM_YELLOW = 0xFFD6D33A;
    private static final int VENOM_GREY = 0xFF77796E, VENOM_DARK = 0xFF23142C;

    // Beat timings at the nominal duration; beat() scales them to the actual duration.
    private static final int NOMINAL_TICKS = 50;
    private static final int UNSHEATHE_NOMINAL = 14;
    private static final int RAKE_NOMINAL = 14;
    // The rake is the fastest thing in the move.
    private static final int RAKE_TICKS_NOMINAL = 8;
    private static final int DOSE_NOMINAL = 24;
    // The veins creep at full pace until here, then slow down.
    private static final int PUMP_END_NOMINAL = 34;

    private static final float DOSE_POWER = 1.4f;
    private static final float DOSE_TRAUMA = 0.75f;
    private static final double TRAUMA_RANGE = 30.0;

    private static final int CLAWS = 3;
    private static final int CLAW_SEGS = 4;
    private static final int BEAD_RINGS = 2, BEAD_SIDES = 7;
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    // One colour per claw and strain.
    private static final int[] VENOM = {VENOM_PURPLE, VENOM_YELLOW, VENOM_GREY};
    // Per-tick growth of each strain's reach.
    private static final float[] CREEP_RATE = {0.050f, 0.034f, 0.019f};

    // Tick at which each claw starts to unsheathe.
    private static final int[] UNSHEATHE_STEP = {0, 2, 4};

    private static final int VEIN_BRANCHES = 5, VEIN_JOINTS = 4;

    /** Ticks for a pulse to run the length of a branch. */
    private static final float PULSE_TICKS = 14f;
    private static final float LEAD_IN_TICKS = 2f;

    private static final int FLING_LIFE = 22, FLING_SIDES = 6;
    // Blisters swelling along the yellow strain, popped after a fixed life.
    private static final int MAX_BLISTERS = 10, BLISTER_LIFE = 8;
    // Crust plates laid down along the grey strain.
    private static final int MAX_CRUST = 26, CRUST_PER_TICK = 2;

    /** One toxin pellet flung off a claw. */
    private static final class Fling {
        Vec3 pos, prev, vel;
        int color, age;
    }

    /** A pocket on the yellow strain — swells, then pops. */
    private static final class Blister {
        Vec3 off;
        int born;
    }

    /** A scab plate on the grey strain, spanned by two half-axes. */
    private static final class Crust {
        Vec3 off, u, v;
    }

    /** One forked line out of a vein. */
    private static final class Branch {
        Vec3[] off;
        float startAt;
    }

    private static final class Vein {
        Vec3 cutFrom, cutTo;
        Vec3 midOff, runDir, acrossDir;
        Branch[] branches;
        double span;
        int color;
        float rate, reach;
        // Position of a pulse along a branch, 0..1; -1 when idle.
        float pulse = -1f;
        int pulseBranch;
    }

    private final List<Fling> flings = new ArrayList<>();
    private final List<Blister> blisters = new ArrayList<>();
    private final List<Crust> crusts = new ArrayList<>();
    private final Vein[] veins = new Vein[CLAWS];
    private Vec3 faceOut = new Vec3(0, 0, 1);

    private final int unsheatheEnd, rakeStart, rakeTicks, doseAt, pumpEnd;
    private final Entity user;
    private final double floorY;

    private float bite; // impact envelope, set to 1 at the dose and decaying each tick
    private boolean dosed;

    DireClawFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
               float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.floorY = targetBox.minY;
        unsheatheEnd = beat(UNSHEATHE_NOMINAL);
        // The rake never starts before every claw has finished unsheathing, even when rounding
        // puts the two beats out of order.
        rakeStart = Math.max(unsheatheEnd, beat(RAKE_NOMINAL));
        // Floors the rake at four ticks so very short moves still show a stroke rather than a
        // jump.
        rakeTicks = Math.max(4, beat(RAKE_TICKS_NOMINAL));
        // The dose is clamped to fall after the rake's first two ticks and no later than its end,
        // so flings leave the claws mid-stroke even when scaled beats would put the dose
        // elsewhere. At 50 ticks: rakeStart 14, rakeTicks 8, dose 24 clamps to 22.
        doseAt = Math.min(Math.max(rakeStart + 2, beat(DOSE_NOMINAL)), rakeStart + rakeTicks);
        // The slowdown starts at least four ticks after the dose, so the veins always get some
        // full-pace creep.
        pumpEnd = Math.max(doseAt + 4, beat(PUMP_END_NOMINAL));
    }

    private int beat(int nominal) {
        // Scales a nominal beat to the real duration, never below tick 1. At 25 ticks a nominal 14
        // becomes round(7.0) = 7; at 100 ticks it becomes 28.
        return Math.max(1, Math.round(nominal * (float) duration / NOMINAL_TICKS));
    }

    // ---- anatomy: the user's and the target's boxes ---------------------------------------------

    private AABB body() {
        if (user == null || user.isRemoved()) {
            return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
        }
        return drawnBox(user);
    }

    /** One body length, live off the eased render box. */
    private double userSpan() {
        return Math.max(0.9, body().getSize());
    }

    private double bodySpan() {
        return Math.max(0.9, targetBox.getSize());
    }

    private Vec3 lateral() {
        Vec3 sideways = dir.cross(UP);
        // Falls back to the world x axis when dir is vertical and the cross product is zero.
        return sideways.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : sideways.normalize();
    }

    /** Keep a point above the target's floor. */
    private Vec3 above(Vec3 point) {
        // Lifts points to 0.1 above the target's floor so geometry is never drawn under the
        // ground.
        return point.y >= floorY + 0.1 ? point : new Vec3(point.x, floorY + 0.1, point.z);
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    private static float smoothstep(float t) {
        float u = clamp01(t);
        return u * u * (3f - 2f * u);
    }

    // ---- choreography: sheath, rake, dose, pump -------------------------------------------------

    private Vec3 pawRest() {
        AABB box = body();
        Vec3 off = box.getCenter()
                .add(dir.scale(box.getXsize() * 0.40))
                .subtract(lateral().scale(box.getXsize() * 0.26))
                .subtract(0.0, box.getYsize() * 0.10, 0.0);
        return above(orbAnchor(off));
    }

    /** Where the rake starts — to one side of the target, low and on the near side. */
    private Vec3 rakeFrom() {
        double span = Math.max(0.5, targetBox.getXsize() * 0.55);
        double lift = Math.max(0.6, targetBox.getYsize());
        return above(targetCenter.add(lateral().scale(span * 1.05))
                .subtract(0.0, lift * 0.42, 0.0)
                .subtract(dir.scale(span * 0.8)));
    }

    /** Where the rake ends — across the target to the other side and up. */
    private Vec3 rakeTo() {
        double span = Math.max(0.5, targetBox.getXsize() * 0.55);
        double lift = Math.max(0.6, targetBox.getYsize());
        return targetCenter.subtract(lateral().scale(span * 0.95)).add(0.0, lift * 0.60, 0.0)
                .subtract(dir.scale(span * 0.8));
    }

    /** The stroke, eased — fast off the launch, slowing to the end. */
    private float stroke(float t) {
        float s = clamp01((t - rakeStart) / rakeTicks);
        // Ease-out cubic: at a quarter of the rake the paw has already covered about 58% of the
        // stroke.
        return 1f - (1f - s) * (1f - s) * (1f - s);
    }

    /** The paw the claws grow from: at rest, then moved to the rake's start over the last two
     *  ticks before it, then swept along the rake. */
    private Vec3 clawAt(float t) {
        // The paw sits at rest until two ticks before the rake, then blends into the rake start
        // over those two ticks.
        if (t <= rakeStart - LEAD_IN_TICKS) {
            return pawRest();
        }
        if (t <= rakeStart) {
            return above(pawRest().lerp(rakeFrom(), smoothstep((t - (rakeStart - LEAD_IN_TICKS)) / LEAD_IN_TICKS)));
        }
        return above(rakeFrom().lerp(rakeTo(), stroke(t)));
    }

    /** The aim the three claws unsheathe along: forward and lifted at rest, blending into the
     *  rake direction just before the rake starts. */
    private Vec3 clawAim(float t) {
        Vec3 guard = dir.scale(0.85).add(0.0, 0.35, 0.0).normalize();
        Vec3 along = rakeTo().subtract(rakeFrom());
        Vec3 rake = along.lengthSqr() < 1.0e-6 ? dir : along.normalize();
        if (t <= rakeStart - LEAD_IN_TICKS) {
            return guard;
        }
        if (t >= rakeStart) {
            return rake;
        }
        Vec3 aim = guard.lerp(rake, smoothstep((t - (rakeStart - LEAD_IN_TICKS)) / LEAD_IN_TICKS));
        return aim.lengthSqr() < 1.0e-6 ? rake : aim.normalize();
    }

    /** The axis the claws spread along: horizontal before the rake, in the rake plane after. */
    private Vec3 spreadAxis(float t) {
        Vec3 aim = clawAim(t);
        // Before the rake the spread is horizontal, perpendicular to the aim and world up;
        // afterwards it is perpendicular to the aim within the rake plane.
        Vec3 sideways = t <= rakeStart ? aim.cross(UP) : dir.cross(aim);
        return sideways.lengthSqr() < 1.0e-6 ? lateral() : sideways.normalize();
    }

    /** Emergence fraction of one claw: staggered out, then drawn back in after the strike. */
    private float clawOut(int claw, float t) {
        // Each claw's reveal starts at its own step and ends at unsheatheEnd, so later claws open
        // faster; the divisor is held at 1 or more to avoid division by zero.
        float reveal = clamp01((t - UNSHEATHE_STEP[claw]) / Math.max(1, unsheatheEnd - UNSHEATHE_STEP[claw]));
        // Claws retract linearly over six ticks once the rake is over.
        float recede = 1f - Math.max(0f, t - (rakeStart + rakeTicks)) / 6f;
        return clamp01(reveal) * clamp01(recede) * fade;
    }

    private double clawLength() {
        return Math.max(0.30, userSpan() * 0.34);
    }

    /** Size of the venom bead at a claw, growing after it unsheathes and gone at the dose. */
    private float bead(int claw, float t) {
        if (t >= doseAt) {
            return 0f;
        }
        // The bead starts one tick after its claw begins, is zero before that, and vanishes at the
        // dose.
        return clamp01((t - UNSHEATHE_STEP[claw] - 1f) / Math.max(1, unsheatheEnd - 2));
    }

    /** The tip of one claw: out from the paw along the aim, spaced along the spread axis. */
    private Vec3 clawTip(int claw, float t) {
        Vec3 paw = clawAt(t);
        Vec3 aim = clawAim(t);
        Vec3 spread = spreadAxis(t);
        double step = Math.max(0.09, userSpan() * 0.12);
        return above(paw.add(spread.scale((claw - 1) * step))
                .add(aim.scale(clawLength() * clawOut(claw, t))));
    }

    /** Where a strain's venom sits: beside the live main hand when there is one, else at the
     *  drawn claw tip. */
    private Vec3 venomAt(int strain, float t) {
        // With live hands the venom hangs off the real hand position, shifted per strain along the
        // spread; otherwise it is on the drawn claw tip.
        if (hasHands()) {
            Vec3 held = mainHand(null);
            if (held != null) {
                Vec3 sideways = spreadAxis(t).scale((strain - 1) * Math.max(0.07, userSpan() * 0.09));
                return above(held.add(sideways).add(clawAim(t).scale(clawLength() * 0.35 * clawOut(strain, t))));
            }
        }
        return clawTip(strain, t);
    }

    @Override
    protected void onTick() {
        // Decays by 16% per tick; after about 8 ticks bite falls below 0.25, the floor renderCuts
        // keeps the cut glow at.
        bite *= 0.84f;

        if (age < unsheatheEnd) {
            gatherSelf(0.55f);
            // Each claw scrapes out on its own step and drips from its bead.
            for (int i = 0; i < CLAWS; ++i) {
                // One scrape per claw, one tick after its unsheathe step, pitched higher for each
                // later claw.
                if (age == UNSHEATHE_STEP[i] + 1) {
                    sound(pawRest(), SoundEvents.AXE_SCRAPE, 0.65f, 0.95f + i * 0.14f);
                }
                // Staggers drips by claw index so no two claws drip on the same tick, and only
                // once the bead is over a third grown.
                if (bead(i, age) > 0.35f && age % 4 == i) {
                    mote(venomAt(i, age).add(jitter(0.05)), new Vec3(0, -0.02, 0), 10, 0.045f * scale,
                            VENOM[i], VENOM_DARK, 0.004f, 0.94f);
                }
            }
            if (age % 5 == 0) {
                sound(pawRest(), SoundEvents.SLIME_SQUISH, 0.30f, 1.4f + age * 0.02f);
            }
        }

        if (age == rakeStart) {
            thrustSelf(0.0f);
            sound(rakeFrom(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 1.3f);
            sound(rakeFrom(), SoundEvents.CHAIN_HIT, 0.6f, 1.7f);
        }

        if (age > rakeStart && age < rakeStart + rakeTicks) {
            braceSelf(0.5f);
            for (int i = 0; i < CLAWS; ++i) {
                mote(venomAt(i, age).add(jitter(0.10)), UP.scale(0.05).add(jitter(0.04)),
                        8 + rnd.nextInt(5), 0.045f * scale, VENOM[i], VENOM_DARK, 0.003f, 0.93f);
            }
        }

        if (age >= doseAt && !dosed) {
            dose();
        }

        if (dosed) {
            for (Vein v : veins) {
                if (v == null) continue;
                // After pumpEnd every strain creeps at 55% of its rate; reach is capped at 1 and
                // stops growing once the move is dying.
                float pace = age > pumpEnd ? 0.55f : 1f;
                if (!dying) v.reach = Math.min(1f, v.reach + v.rate * pace);
                if (v.pulse >= 0f) v.pulse += 1f / PULSE_TICKS;
                // A pulse lasts PULSE_TICKS ticks before going idle; a new one can start every 6
                // ticks, so two never overlap.
                if (v.pulse > 1f) v.pulse = -1f;
            }
            // Index 0 is the purple strain, the only one given branches in dose().
            Vein purple = veins[0]; // only the branched strain runs pulses
            if (!dying && purple != null && purple.branches != null) {
                if (age % 6 == 0) {
                    purple.pulse = 0f;
                    purple.pulseBranch = rnd.nextInt(VEIN_BRANCHES);
                    sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.35f, 0.6f + rnd.nextFloat() * 0.25f);
                }
                if (age % 4 == 2 && purple.reach > 0.02f) {
                    mote(above(veinPoint(purple, rnd.nextInt(VEIN_BRANCHES), rnd.nextDouble() * purple.reach)),
                            jitter(0.02), 12, 0.04f * scale, purple.color, VENOM_DARK, -0.002f, 0.95f);
                }
            }
            // New blisters and crust only while the move is alive; existing blisters still pop.
            if (!dying) {
                swellBlister();
                creepCrust();
            }
            // Runs outside the dying check so blisters already swelling still pop rather than
            // vanish.
            popBlisters();
        }
        advanceFlings();
    }

    // ---- blisters and crust ---------------------------------------------------------------------

    private void swellBlister() {
        Vein yellow = veins[1];
        // Spawns at most one blister every three ticks, capped at MAX_BLISTERS alive at once.
        if (yellow == null || yellow.reach <= 0.02f || age % 3 != 0 || blisters.size() >= MAX_BLISTERS) {
            return;
        }
        Blister b = new Blister();
        // Swell along the far end of what the strain has reached.
        double along = yellow.span * yellow.reach * (0.55 + rnd.nextDouble() * 0.45);
        double across = (rnd.nextDouble() - 0.5) * yellow.span * 0.35;
        b.off = yellow.midOff.add(yellow.runDir.scale(along)).add(yellow.acrossDir.scale(across));
        b.born = age;
        blisters.add(b);
    }

    private void popBlisters() {
        Iterator<Blister> it = blisters.iterator();
        while (it.hasNext()) {
            Blister b = it.next();
            // Each blister lives BLISTER_LIFE ticks, then pops with a sound and four motes and is
            // removed.
            if (age - b.born < BLISTER_LIFE) continue;
            Vec3 at = above(targetCenter.add(b.off));
            sound(at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.26f, 0.9f + rnd.nextFloat() * 0.45f);
            for (int k = 0; k < 4; ++k) {
                mote(at.add(jitter(0.05)), faceOut.scale(0.05).add(jitter(0.05)), 12, 0.04f * scale,
                        VENOM_YELLOW, VENOM_DARK, 0.004f, 0.94f);
            }
            it.remove();
        }
    }

    private void creepCrust() {
        Vein grey = veins[2];
        // The cap is checked once before the batch, so the list can end up to CRUST_PER_TICK - 1
        // plates past MAX_CRUST. Crust is never removed, so it only builds up.
        if (grey == null || grey.reach <= 0.02f || crusts.size() >= MAX_CRUST) {
            return;
        }
        for (int k = 0; k < CRUST_PER_TICK; ++k) {
            Crust c = new Crust();
            double along = grey.span * grey.reach * (0.70 + rnd.nextDouble() * 0.30);
            double across = (rnd.nextDouble() - 0.5) * grey.span * 0.45;
            double edge = Math.max(0.06, bodySpan() * 0.10) * (0.7 + rnd.nextDouble() * 0.6);
            double skew = rnd.nextDouble() * Math.PI;
            c.off = grey.midOff.add(grey.runDir.scale(along)).add(grey.acrossDir.scale(across));
            // u and v are the run/across frame turned by the same angle, so they stay
            // perpendicular and of equal length, giving a square plate of half-side edge.
            c.u = grey.runDir.scale(Math.cos(skew)).add(grey.acrossDir.scale(Math.sin(skew))).scale(edge);
            c.v = grey.runDir.scale(-Math.sin(skew)).add(grey.acrossDir.scale(Math.cos(skew))).scale(edge);
            crusts.add(c);
        }
        if (age % 7 == 3) {
            sound(targetCenter, SoundEvents.TUFF_BREAK, 0.22f, 0.62f + rnd.nextFloat() * 0.20f);
        }
    }

    // ---- the throw: toxin pellets flung off the claws -------------------------------------------

    /** Flings one pellet per strain from its venom point down the rake. */
    private void flingLoad() {
        Vec3 run = rakeTo().subtract(rakeFrom());
        Vec3 fallDir = run.lengthSqr() < 1.0e-6 ? UP : run.normalize();
        for (int i = 0; i < CLAWS; ++i) {
            Fling f = new Fling();
            f.pos = venomAt(i, age);
            f.prev = f.pos;
            // Down the rake, with each strain's own speed and sideways skew so the three spray apart.
            f.vel = fallDir.scale(0.30 + i * 0.04)
                    .add(UP.scale(0.15))
                    .add(lateral().scale((i - 1) * 0.045));
            f.color = VENOM[i];
            flings.add(f);
        }
        sound(clawTip(1, age), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.45f, 0.7f);
    }

    private void advanceFlings() {
        Iterator<Fling> it = flings.iterator();
        while (it.hasNext()) {
            Fling f = it.next();
            f.prev = f.pos;
            // With 0.15 upward kick and 0.018 gravity a pellet rises for about 8 ticks before
            // falling; it is dropped after FLING_LIFE ticks.
            f.vel = f.vel.add(0, -0.018, 0); // gravity, so the pellets arc
            f.pos = f.pos.add(f.vel);
            f.age++;
            if (f.age >= FLING_LIFE) {
                it.remove();
            }
        }
    }

    // ---- the dose: venom reaches the body -------------------------------------------------------

    private void dose() {
        // Set first so onTick never calls dose twice, even if age jumps past doseAt.
        dosed = true;
        bite = 1.0f;

        // Three parallel cuts along the claws' aim, spaced across the target's face.
        Vec3 along = clawAim(age);
        Vec3 out = dir.scale(-1);
        Vec3 across = out.cross(along);
        across = across.lengthSqr() < 1.0e-6 ? lateral() : across.normalize();
        double gap = Math.max(0.22, bodySpan() * 0.20);
        double cut = Math.max(0.28, bodySpan() * 0.30);
        faceOut = out;

        for (int i = 0; i < CLAWS; ++i) {
            Vein v = new Vein();
            // Claw indices 0..2 become offsets -1, 0, +1 gaps, centring the middle cut on the
            // impact point; the small push outward keeps the cut off the surface.
            Vec3 centreOf = impactPoint.add(across.scale((i - 1) * gap)).add(out.scale(0.04));
            v.cutFrom = centreOf.subtract(along.scale(cut * 0.5)).subtract(targetCenter);
            v.cutTo = centreOf.add(along.scale(cut * 0.5)).subtract(targetCenter);
            v.midOff = centreOf.subtract(targetCenter);
            // Each strain runs at its own slant off the cut direction.
            double lean = (i - 1) * 0.55;
            v.runDir = along.scale(Math.cos(lean)).add(across.scale(Math.sin(lean))).normalize();
            v.acrossDir = across;
            v.span = Math.max(0.50, bodySpan() * 0.62);
            v.color = VENOM[i];
            v.rate = CREEP_RATE[i];
            if (i == 0) {
                // Only the purple strain gets branches, and from a seed drawn once, so its shape
                // stays fixed for the rest of the move. Yellow and grey carry no branches and are
                // skipped by the vein renderer.
                v.branches = growVein(v.midOff, along, across, new Random(rnd.nextLong()));
            }
            veins[i] = v;
        }

        // Must run after faceOut and the veins are set, and uses venomAt at the dose tick, so
        // pellets leave from where the claws were at the strike.
        flingLoad();

        strikeTarget(DOSE_POWER, React.WOOZY);
        traumaNear(DOSE_TRAUMA, TRAUMA_RANGE);

        sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.70f, 1.45f);
        sound(impactPoint, SoundEvents.SLIME_ATTACK, 0.85f, 0.62f);
        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.38f, 0.58f);

        // A burst of each strain's colour off the target's body.
        for (int i = 0; i < CLAWS; ++i) {
            for (int k = 0; k < 8; ++k) {
                Vec3 dirV = out.scale(0.6).add(jitter(0.7)).normalize();
                mote(above(onTargetBody()), dirV.scale(0.10 + rnd.nextDouble() * 0.16),
                        14 + rnd.nextInt(8), 0.050f * scale, VENOM[i], VENOM_DARK, 0.012f, 0.94f);
            }
        }
        // A dark churn around the target.
        for (int i = 0; i < 6; ++i) {
            puff(targetCenter.add(jitter(0.5)), jitter(0.03), 22, 0.28f, 0.035f, VENOM_DARK, 0.30f);
        }
    }

    // ---- veins: branched runs out of the wound --------------------------------------------------

    private Branch[] growVein(Vec3 rootOff, Vec3 along, Vec3 across, Random seed) {
        Branch[] set = new Branch[VEIN_BRANCHES];
        double span = Math.max(0.50, bodySpan() * 0.62);
        for (int b = 0; b < VEIN_BRANCHES; ++b) {
            Branch br = new Branch();
            // Staggers branch starts by 0.11 of reach, so the fifth branch only begins once reach
            // passes 0.44.
            br.startAt = b * 0.11f;
            br.off = new Vec3[VEIN_JOINTS + 1];
            br.off[0] = rootOff; // every line runs out of the one wound
            // Centres the fan on the middle branch: with five branches the base leans are -1.1,
            // -0.55, 0, 0.55 and 1.1 radians, each jittered by up to ±0.2.
            double lean = (b - (VEIN_BRANCHES - 1) / 2.0) * 0.55 + (seed.nextDouble() - 0.5) * 0.4;
            Vec3 heading = along.scale(Math.cos(lean)).add(across.scale(Math.sin(lean)));
            Vec3 at = rootOff;
            for (int j = 1; j <= VEIN_JOINTS; ++j) {
                double wander = (seed.nextDouble() - 0.5) * 0.55;
                heading = heading.add(across.scale(wander)).add(along.scale(wander * 0.35)).normalize();
                at = at.add(heading.scale(span / VEIN_JOINTS));
                br.off[j] = at;
            }
            set[b] = br;
        }
        return set;
    }

    /** Re-anchors the cuts, veins, blisters and crust onto the updated impact point. */
    @Override
    protected void onMissed() {
        // Before the dose no vein, blister or crust exists, so there is nothing to move.
        if (!dosed) {
            return; // nothing placed yet
        }
        Vec3 along = clawAim(age);
        Vec3 out = dir.scale(-1);
        Vec3 across = out.cross(along);
        across = across.lengthSqr() < 1.0e-6 ? lateral() : across.normalize();
        double gap = Math.max(0.22, bodySpan() * 0.20);
        double cut = Math.max(0.28, bodySpan() * 0.30);
        faceOut = out;
        for (int i = 0; i < CLAWS; ++i) {
            Vein v = veins[i];
            if (v == null) continue;
            Vec3 centreOf = impactPoint.add(across.scale((i - 1) * gap)).add(out.scale(0.04));
            // The whole wound slides rigidly so its cut centre lands on the new point.
            Vec3 slide = centreOf.subtract(targetCenter).subtract(v.cutFrom.lerp(v.cutTo, 0.5));
            v.cutFrom = v.cutFrom.add(slide);
            v.cutTo = v.cutTo.add(slide);
            v.midOff = v.midOff.add(slide);
            v.acrossDir = across;
            if (v.branches != null) {
                for (Branch br : v.branches) {
                    for (int j = 0; j < br.off.length; ++j) {
                        br.off[j] = br.off[j].add(slide);
                    }
                }
            }
            // Blisters ride the yellow vein and crust the grey one, so each shifts with its own
            // strain's slide.
            if (i == 1) {
                for (Blister b : blisters) b.off = b.off.add(slide);
            } else if (i == 2) {
                for (Crust c : crusts) c.off = c.off.add(slide);
            }
        }
    }

    /** A live point at fraction {@code along} (0..1) down one branch. */
    private Vec3 veinPoint(Vein v, int branch, double along) {
        Branch br = v.branches[branch];
        // Maps the fraction past this branch's late start onto joint space; branches with a higher
        // startAt cover the same length in less of the reach. The result is clamped, so fractions
        // outside 0..1 land on the ends.
        float f = clamp01((float) ((along - br.startAt) / (1.0 - br.startAt))) * VEIN_JOINTS;
        // Caps the segment at the last one so a fraction of exactly 1 reads the final joint
        // instead of indexing past the array.
        int seg = Math.min(VEIN_JOINTS - 1, (int) f);
        Vec3 a = targetCenter.add(br.off[seg]);
        Vec3 b = targetCenter.add(br.off[seg + 1]);
        return a.lerp(b, f - seg);
    }

    // ---- render --------------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderClaws(buffer, cam, camLeft, camUp, t, true);
        renderCuts(buffer, cam, camLeft, camUp, t);
        renderVeins(buffer, cam, camLeft, camUp, t);
        renderBlisters(buffer, cam, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderClaws(fog, cam, camLeft, camUp, t, false);
        renderFlings(fog, cam, t);
        renderCrust(fog, cam);
    }

    private void renderClaws(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, boolean lit) {
        Vec3 spread = spreadAxis(t);
        float headW = (float) Math.max(0.035, userSpan() * 0.055);
        boolean live = hasHands();

        // With live hands the claws are shown as an edge glow instead of drawn geometry.
        if (live && lit) {
            float shown = clawOut(1, t);
            if (shown > 0.02f) {
                if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 240L, headW * 1.5f, RIM_VIOLET, CUT_BRIGHT,
                        0.90f * shown)) {
                    edgeFlow(buffer, cam, camLeft, camUp, -1, 240L, headW * 1.5f, RIM_VIOLET, CUT_BRIGHT,
                            0.90f * shown);
                }
            }
        }

        for (int i = 0; i < CLAWS; ++i) {
            float drawn = clawOut(i, t);
            if (drawn <= 0.02f) continue;

            if (!live) {
                // A curved claw in segments: straight out along the aim, curling off the spread plane
                // and tapering toward the tip.
                Vec3 aim = clawAim(t);
                Vec3 planeOff = spread.cross(aim);
                // Flips the normal so the claw curls to the opposite side; if the aim and spread
                // are parallel the curl goes straight down.
                planeOff = planeOff.lengthSqr() < 1.0e-6 ? new Vec3(0, -1, 0) : planeOff.normalize().scale(-1);
                double step0 = Math.max(0.09, userSpan() * 0.12);
                Vec3 root = clawAt(t).add(spread.scale((i - 1) * step0));
                double len = clawLength() * drawn;
                Vec3 prev = root;
                for (int s = 1; s <= CLAW_SEGS; ++s) {
                    float p0 = (s - 1) / (float) CLAW_SEGS;
                    float p1 = s / (float) CLAW_SEGS;
                    Vec3 forward = aim.scale(len * p1);
                    // The curl grows with the square of the distance along the claw, so the tip
                    // bends most: at the tip it is 22% of the length.
                    Vec3 curl = planeOff.scale(len * 0.22 * p1 * p1);
                    Vec3 next = above(root.add(forward).add(curl));
                    float w = headW * (float) (1.0 - p0 * 0.82);
                    if (lit) {
                        FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, w * 0.55f, RIM_VIOLET,
                                0.55f * drawn);
                    } else {
                        FxGeometry.shard(buffer, cam, prev, next, w, CLAW_ROOT, CLAW_BONE, 0.95f * drawn);
                    }
                    prev = next;
                }
            }

            // The venom bead hanging from each claw until the dose.
            float grown = bead(i, t);
            if (grown > 0.05f) {
                Vec3 from = venomAt(i, t);
                float r = (float) Math.max(0.05, userSpan() * 0.075) * grown;
                double hang = Math.sin(t * 0.5 + i * 2.1) * r * 0.25; // sideways wobble
                Vec3 center = from.subtract(0.0, r * 1.35, 0.0).add(spread.scale(hang));
                if (lit) {
                    FxGeometry.sphereBand(buffer, cam, center, UP, r, -POLE, POLE,
                            BEAD_RINGS, BEAD_SIDES, VENOM[i], VENOM[i],
                            0.55f * grown * fade, 0.35f * grown * fade);
                } else {
                    FxGeometry.sphereBand(buffer, cam, center, UP, r, -POLE, POLE,
                            BEAD_RINGS, BEAD_SIDES, VENOM_DARK, VENOM[i],
                            0.85f * grown * fade, 0.75f * grown * fade);
                    FxGeometry.cylinder(buffer, cam, from, center, headW * 0.5f, r * 0.9f, 7,
                            VENOM[i], VENOM[i], 0.7f * grown * fade, 0.85f * grown * fade);
                }
            }
        }
    }

    private void renderCuts(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!dosed) {
            return;
        }
        float glow = Math.max(0.25f, bite);
        for (Vein v : veins) {
            if (v == null) continue;
            Vec3 a = above(targetCenter.add(v.cutFrom));
            Vec3 b = above(targetCenter.add(v.cutTo));
            // A bright core, then a wider halo in the strain's colour.
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, 0.045f, CUT_BRIGHT, 0.85f * glow * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, 0.090f, v.color, 0.35f * glow * fade);
        }
    }

    private void renderVeins(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!dosed) {
            return;
        }
        for (Vein v : veins) {
            if (v == null || v.branches == null || v.reach <= 0.01f) continue;
            for (int b = 0; b < VEIN_BRANCHES; ++b) {
                Branch br = v.branches[b];
                // Matches veinPoint's mapping so the drawn length and the pulse and motes agree on
                // where each branch has reached.
                float got = (v.reach - br.startAt) / (1f - br.startAt);
                if (got <= 0.02f) continue;
                got = clamp01(got);
                float ends = got * VEIN_JOINTS;
                Vec3 prev = above(targetCenter.add(br.off[0]));
                for (int j = 1; j <= VEIN_JOINTS; ++j) {
                    float into = Math.min(1f, ends - (j - 1));
                    if (into <= 0f) break;
                    Vec3 a = above(targetCenter.add(br.off[j - 1]));
                    Vec3 b2 = above(targetCenter.add(br.off[j - 1].lerp(br.off[j], into)));
                    float w = 0.055f * (1f - 0.60f * ((j - 1) / (float) VEIN_JOINTS));
                    // Body and halo.
                    FxGeometry.segment(buffer, cam, camLeft, camUp, a, b2, w, v.color, 0.80f * fade);
                    FxGeometry.segment(buffer, cam, camLeft, camUp, a, b2, w * 2.1f, v.color, 0.22f * fade);
                    prev = b2;
                }
                // A bead at the growing tip.
                if (got < 0.99f) {
                    FxGeometry.sphereBand(buffer, cam, prev, UP, 0.055f, -POLE, POLE, 1, 6,
                            v.color, v.color, 0.75f * fade, 0.45f * fade);
                }
            }
            // The pulse crawling the reached part of one branch.
            if (v.pulse >= 0f) {
                Vec3 p = above(veinPoint(v, v.pulseBranch, v.pulse * v.reach));
                FxGeometry.sphereBand(buffer, cam, p, UP, 0.075f, -POLE, POLE, 1, 7,
                        v.color, CUT_BRIGHT, 0.85f * fade, 0.55f * fade);
            }
        }
    }

    private void renderFlings(VertexConsumer fog, Vec3 cam, float t) {
        if (flings.isEmpty()) {
            return;
        }
        // t minus age is the partial tick used to interpolate each pellet between its last two
        // positions.
        float partial = Math.max(0f, Math.min(1f, t - age));
        double maxTail = bodySpan() * 0.60;
        for (Fling f : flings) {
            Vec3 at = f.prev.lerp(f.pos, partial);
            Vec3 back = f.vel.lengthSqr() < 1.0e-9 ? UP : f.vel.normalize();
            double tail = Math.min(maxTail, 0.12 + f.age * 0.14);
            Vec3 tailEnd = at.subtract(back.scale(tail));
            // Pellets fade out over their last six ticks of life.
            float fade01 = 1f - clamp01((f.age - FLING_LIFE + 6) / 6f);
            // A tapering tail behind a small bead.
            FxGeometry.cylinder(fog, cam, at, tailEnd, (float) (bodySpan() * 0.040), 0.0f,
                    FLING_SIDES, f.color, VENOM_DARK, 0.8f * fade01 * fade, 0.0f);
            FxGeometry.sphereBand(fog, cam, at, UP, (float) (userSpan() * 0.060), -POLE, POLE, 2, 7,
                    VENOM_DARK, f.color, 0.90f * fade01 * fade, 0.85f * fade01 * fade);
        }
    }

    private void renderBlisters(VertexConsumer buffer, Vec3 cam, float t) {
        if (blisters.isEmpty()) {
            return;
        }
        double size0 = Math.max(0.04, bodySpan() * 0.060);
        for (Blister b : blisters) {
            float life = clamp01((t - b.born) / BLISTER_LIFE);
            // Grows from 35% to 110% of size0 over its life; the blister is removed when it pops,
            // so it never shrinks.
            float sz = (float) size0 * (0.35f + 0.75f * life); // swell, then the pop drops it out
            FxGeometry.sphereBand(buffer, cam, above(targetCenter.add(b.off)), faceOut,
                    sz, -0.30f, POLE, 2, 8,
                    VENOM_YELLOW, CUT_BRIGHT, 0.75f * fade, 0.45f * fade);
        }
    }

    private void renderCrust(VertexConsumer fog, Vec3 cam) {
        if (crusts.isEmpty()) {
            return;
        }
        // Plates sit slightly off the surface along the face normal.
        Vec3 proud = faceOut.scale(0.02);
        Vec3 shadow = faceOut.scale(0.01);
        for (Crust c : crusts) {
            Vec3 at = above(targetCenter.add(c.off));
            Vec3 bu = c.u.scale(1.18), bv = c.v.scale(1.18);
            // A wider dark panel just behind each scab reads as a shadow edge.
            plate(fog, cam, at.add(shadow), bu, bv, VENOM_DARK, 0.85f * fade);
            plate(fog, cam, at.add(proud), c.u, c.v, VENOM_GREY, 0.90f * fade);
        }
    }

    private void plate(VertexConsumer fog, Vec3 cam, Vec3 centre, Vec3 u, Vec3 v, int color, float alpha) {
        Vec3 a = centre.add(u).add(v);
        Vec3 b = centre.subtract(u).add(v);
        Vec3 c = centre.subtract(u).subtract(v);
        Vec3 d = centre.add(u).subtract(v);
        FxGeometry.quadFace(fog, cam,
                a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z, d.x, d.y, d.z,
                color, alpha);
    }
}
