package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Bee swarm attack. The caster raises a hand: a honey-gold hex ward spreads across the
 * floor and a sigil turns at the hand. Then the swarm answers, pouring in from both
 * flanks of the target into a funnel above it, stinging through the body in staggered
 * cycles, driving home together on the finish and scattering outward on the break.
 */
final class AttackOrderFx extends AbstractMoveFx {
    private static final int AMBER = 0xFFFFC23A;
    private static final int GOLD = 0xFFFFE9A0;
    private static final int HONEY = 0xFFFFA81E;
    private static final int BAND = 0xFF1A1206, CHITIN = 0xFF4A3208, WING_PALE = 0xFFE8D9B0;

    // --- Timeline (nominal 56-tick move; scaled by beat()) -----------------
    private static final int NOMINAL_TICKS = 56;
    private static final int ORDER_TICK = 2;             // palm rises: the order opens
    private static final int ORDER_END = 14;
    private static final int ANSWER_START = 14;          // the gush begins after the order has closed
    private static final int POUR_TICKS = 10;
    private static final int ATTACK_START = 24;          // first "attack" gesture: the swarm is on the body
    private static final int FINISH_TICK = 40;           // the commanded punch
    private static final int FINISH_HOLD = 3;
    private static final int BREAK_TICK = 45;            // the swarm scatters
    private static final int MOVE_END = 56;

    // --- Swarm shape --------------------------------------------------------
    private static final int BEES = 34;
    private static final double OFF_FIELD = 9.0;         // spawn arcs this many body-spans off the flank
    private static final double STING_CYCLE = 9.0;       // ticks between a bee's stings
    private static final double STING_WINDOW = 4.0;
    // Once the swarm is on the target the stings pass through it.
    private static final int STING_EVERY = 3;            // ticks between strikes registered on the target
    private static final double FUNNEL_SPIN = 0.17;      // the vortex turns; each bee's slot drifts around the hull
    private static final double FUNNEL_TOP = 2.2;        // funnel brim sits this many body-spans above the targetBox top
    private static final double FUNNEL_WIDE = 1.65;      // brim radius, in body-spans
    private static final double FUNNEL_TIGHT = 0.42;     // throat radius — near the hull
    private static final int FUNNEL_WALLS = 3;           // helix sheets wrapping the vortex
    private static final int FUNNEL_SEGMENTS = 24;

    // --- Order glyph ---------------------------------------------------------
    private static final int ORDER_SIDES = 6;            // hex ward spreading over the floor at the caster's feet
    private static final int SIGIL_SIDES = 6;

    // --- Bee body -------------------------------------------------------------
    private static final int BODY_SIDES = 6;
    private static final int WING_POINTS = 4;

    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Bee {
        Vec3 entry = Vec3.ZERO;
        Vec3 exit = Vec3.ZERO;
        Vec3 bodyDart = new Vec3(1, 0, 0); // per-bee direction through the target when it stings
        double lane;         // angular offset of this bee's slot around the funnel
        double phase;        // desyncs each bee's height and angle in the funnel
        double offset;       // desync each bee's sting cadence
        double bow;          // how hard this bee bows off the straight line
        int bornAt;          // absolute move tick this bee peels off the stream
        int side;            // -1 / +1: which wing of the target's aim line the bee arrives on
        float size;
    }

    private final List<Bee> swarm = new ArrayList<>();

    /**
     * Every timeline mark comes from beat(), so the move keeps its shape at any length; for
     * example a 28-tick duration halves each nominal mark, and FINISH_TICK 40 lands on tick 20.
     */
    private final int orderTick = beat(ORDER_TICK);
    /**
     * Each later mark is floored at the previous mark plus a minimum gap, so rounding at short
     * durations can never collapse or reorder the phases; the order always lasts at least 4 ticks.
     */
    private final int orderEnd = Math.max(orderTick + 4, beat(ORDER_END));
    private final int answerStart = Math.max(orderEnd, beat(ANSWER_START));
    private final int pourTicks = Math.max(5, beat(POUR_TICKS));
    /**
     * The attack cannot begin before the last bee has had its full pour, so the pour phase is
     * never cut off.
     */
    private final int attackStart = Math.max(answerStart + pourTicks, beat(ATTACK_START));
    private final int finishTick = Math.max(attackStart + 6, beat(FINISH_TICK));
    /**
     * The break always waits past the whole finish hold plus 2 ticks, so the finishing dive in
     * stingK is never cut short by the break.
     */
    private final int breakTick = Math.max(finishTick + FINISH_HOLD + 2, beat(BREAK_TICK));
    /**
     * moveEnd is capped by duration but floored at 6 ticks after the break, so the scatter always
     * has room to ease out even when duration is shorter.
     */
    private final int moveEnd = Math.max(breakTick + 6, Math.min(duration, beat(MOVE_END)));

    // --- Live state ----------------------------------------------------------
    private float sigil, finish;
    private int darts;
    private boolean ordered, answered, finished, dismissed;

    AttackOrderFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        Vec3 lateral = flank();
        double span = bodySpan();
        float bee = (float) Math.max(0.14, span * 0.1);

        for (int i = 0; i < BEES; i++) {
            Bee b = new Bee();
            b.side = (i % 2 == 0) ? 1 : -1;
            b.lane = Math.PI * 2 / BEES * i + rnd.nextDouble() * 0.2;
            b.phase = rnd.nextDouble() * Math.PI * 2;
            // Offsets are spread evenly across one sting cycle, so the bees sting in a rolling
            // wave and not all at once; bee 17 starts about 4.5 ticks after bee 0, plus up to 1
            // tick of random jitter.
            b.offset = (i * STING_CYCLE) / BEES + rnd.nextDouble();
            b.bow = 0.6 + rnd.nextDouble() * 1.2;
            b.size = bee * (0.82f + rnd.nextFloat() * 0.42f);
            // Births are spread over only 70% of the pour window, so even the last bee gets at
            // least 30% of pourTicks to fly in; with pourTicks 10 and 34 bees, bee 33 is born
            // about 7 ticks after answerStart.
            b.bornAt = answerStart + Math.round(i * (pourTicks * 0.7f) / BEES);
            // Entry: spawn off the flank, low and loose, then fall onto the aim line.
            Vec3 off = lateral.scale(b.side * span * OFF_FIELD)
                    .add(dir.scale((rnd.nextDouble() - 0.5) * span * 3.0));
            b.entry = new Vec3(targetCenter.x + off.x, floorY() + span * (0.8 + rnd.nextDouble() * 1.6), targetCenter.z + off.z);
            // Exit: after the break each bee flies back out past its own flank.
            b.exit = b.entry.add(lateral.scale(b.side * span * 3.0));
            // What the bee ends up flying at inside the body: roughly the caster's bearing,
            // a cone's worth of scatter, and a little lateral spread.
            Vec3 into = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4));
            // A near-zero vector cannot be normalized, so the bee falls back to the caster's
            // bearing.
            b.bodyDart = into.lengthSqr() < 1.0e-6 ? dir : into.normalize();
            swarm.add(b);
        }
    }

    private int beat(int nominal) {
        // Integer arithmetic would truncate nominal * duration / 56 to zero for short moves, so
        // the division is done in float and the result floored at 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : f > 1 ? 1 : f;
    }

    private static float ease(float k) {
        return k * k * (3 - 2 * k);
    }

    /** Reference size of the target's body, from its hitbox, with a lower bound. */
    private double bodySpan() {
        return Math.max(0.9, targetBox.getSize());
    }

    /** The horizontal flank the hive musters on — 90 degrees off the caster's bearing. */
    private Vec3 flank() {
        Vec3 side = dir.cross(UP);
        // When the bearing is vertical its cross product with UP vanishes, so a fixed X axis
        // stands in for the flank.
        return side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
    }

    /** Lowest ground near the pair, so strikes and the burst never land in the floor. */
    private double floorY() {
        Entity t = targetEntity();
        double tb = t != null ? drawnBox(t).minY : targetBox.minY;
        // The floor is the lower of the target's feet and a point just under the caster, so
        // strikes stay above whichever ground sits lower.
        return Math.min(tb, source.y - 0.4);
    }

    /** Hover rule: nothing a no-clip swarm draws may sit below the struck ground. */
    private Vec3 above(Vec3 p, double clear) {
        double floor = floorY();
        return p.y < floor + clear ? new Vec3(p.x, floor + clear, p.z) : p;
    }

    // --- Funnel ---------------------------------------------------------------

    /** Where the vortex brim opens, in world space. */
    private Vec3 funnelTop() {
        return new Vec3(targetCenter.x, targetBox.maxY + bodySpan() * FUNNEL_TOP, targetCenter.z);
    }

    /**
     * Where a swarming bee is AT real-valued time t: a slot on the funnel hull.
     * The bee bobs between the wide brim and the throat while orbiting the vortex.
     */
    private Vec3 funnelSlot(Bee b, float t) {
        double descend = 0.5 + 0.45 * Math.sin(b.phase * 1.7 + t * 0.13);     // 0 = brim, 1 = throat
        double ang = b.lane + (t - attackStart) * FUNNEL_SPIN + b.phase * 0.1;
        double span = bodySpan();
        double r = span * (FUNNEL_WIDE - (FUNNEL_WIDE - FUNNEL_TIGHT) * descend);
        Vec3 top = funnelTop();
        double y = top.y - descend * (top.y - targetCenter.y);
        return above(new Vec3(top.x + Math.cos(ang) * r, y, top.z + Math.sin(ang) * r), b.size * 1.6);
    }

    /** Pour-in length for this bee, so every bee reaches its slot as the attack begins. */
    private float pourFor(Bee b) {
        // The pour is floored at 3 ticks, so a bee born at or after attackStart still eases in and
        // never divides by zero or jumps straight to its slot.
        return Math.max(3f, attackStart - b.bornAt);
    }

    /**
     * How far this bee is lunged into the target right now (0..1).
     * Stings begin only once the attack has started; the finishing
     * punch dives EVERY bee at once for a couple of ticks.
     */
    private double stingK(Bee b, float t) {
        if (t < attackStart) {
            return 0;
        }
        // The finish window is checked before the cutoff below, so during the 3-tick hold every
        // bee dives in one sine pulse whatever its own cycle is.
        if (t >= finishTick && t < finishTick + FINISH_HOLD) {
            return Math.sin(Math.PI * clamp01((t - finishTick) / FINISH_HOLD));
        }
        // The finish test covers the break test too, since breakTick always comes after
        // finishTick; stings stop after the hold.
        if (t >= breakTick || t >= finishTick) {
            return 0;
        }
        // Java's % keeps the sign of the dividend, so a bee whose offset is still ahead of it
        // gives a negative remainder that is wrapped back into 0..STING_CYCLE.
        double c = (t - attackStart - b.offset) % STING_CYCLE;
        if (c < 0) {
            c += STING_CYCLE;
        }
        // Only the first 4 of each 9-tick cycle are a lunge; the rest of the time the bee hangs on
        // its slot.
        if (c > STING_WINDOW) {
            return 0;
        }
        return Math.sin(Math.PI * (c / STING_WINDOW));
    }

    /** Where a bee is AT real-valued time t. "Attack" sends it THROUGH the body. */
    private Vec3 beeAt(Bee b, float t) {
        if (t <= b.bornAt) {
            return b.entry;
        }
        if (t >= breakTick) {
            // The break: each bee eases from where it was back out to its exit point.
            float k = ease(clamp01((t - breakTick) / (float) Math.max(1, moveEnd - breakTick)));
            // Continue from wherever the bee was at the break.
            Vec3 slotAt = funnelSlot(b, breakTick);
            Vec3 from = above(slotAt.lerp(targetCenter.add(b.bodyDart.scale(bodySpan() * 0.3)), stingK(b, breakTick)),
                    b.size * 1.2);
            return above(from.lerp(b.exit, k), b.size * 1.2);
        }
        Vec3 slot = funnelSlot(b, t);
        float pour = pourFor(b);
        if (t < b.bornAt + pour) {
            // Pour-in: ease from the entry point to the funnel slot, bowing out along the aim.
            float k = ease(clamp01((t - b.bornAt) / pour));
            Vec3 straight = b.entry.lerp(slot, k);
            // The sine bow is zero at both ends, so the curve still starts at the entry and lands
            // exactly on the slot.
            Vec3 bowOut = dir.scale(Math.sin(k * Math.PI) * bodySpan() * b.bow);
            return above(straight.add(bowOut), b.size * 1.4);
        }
        double s = stingK(b, t);
        if (s <= 0.001) {
            return slot;
        }
        Vec3 through = targetCenter.add(b.bodyDart.scale(bodySpan() * 0.3));
        return above(slot.lerp(through, s), b.size * 1.2);
    }

    /** Flight heading: where the bee is headed, not where it hangs. */
    private Vec3 beeHeading(Bee b, float t) {
        // The heading comes from a position 0.6 ticks earlier, clamped at tick 0; a bee standing
        // still falls back to the caster's bearing.
        Vec3 run = beeAt(b, t).subtract(beeAt(b, Math.max(0, t - 0.6f)));
        return run.lengthSqr() < 1.0e-8 ? dir : run.normalize();
    }

    // --- Simulation ----------------------------------------------------------
    @Override
    protected void onTick() {
        // The pulses decay every tick from a peak of 1; the finish shell drops below its 0.03 draw
        // cutoff after about 28 ticks.
        sigil *= 0.95f;
        finish *= 0.88f;

        // The return at the end of this branch keeps the sound and strike steps below from running
        // before the answer.
        if (age < answerStart) {
            // --- Order phase: the hand rises, the sigil bites, nothing moves yet. ---
            if (!ordered && age >= orderTick) {
                ordered = true;
                sigil = 1f;
                thrustSelf(0f); // the hand rising is the whole gesture
                sound(source, SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 1.8f);
                sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.42f, 1.9f);
                for (int i = 0; i < 10; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                    mote(source.add(out.scale(0.3)), out.scale(0.10 + rnd.nextDouble() * 0.1),
                            10 + rnd.nextInt(5), 0.05f * scale, GOLD, AMBER, 0.002f, 0.94f);
                }
            } else if (age < orderTick) {
                gatherSelf(0.6f); // drawing the command in before the hand raises
            }
            return;
        }

        if (!answered) {
            answered = true;
            // The channel is held at least 8 ticks, even when the break comes sooner.
            channelSelf(Math.max(8f, breakTick - answerStart)); // the arm holds out until the break
            sound(targetCenter, SoundEvents.BEE_POLLINATE, 0.9f, 0.72f);  // the hive takes the order
            sound(targetCenter, SoundEvents.PHANTOM_FLAP, 0.6f, 1.7f);
            sound(targetCenter, SoundEvents.BAT_TAKEOFF, 0.55f, 0.9f);
        }

        // --- The loose swarm: a steady buzz while the bees are up. ---
        if (age < breakTick && age % 3 == 0) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.14f, 1.7f + rnd.nextFloat() * 0.3f);
        }
        if (age < breakTick && age % 4 == 0) {
            sound(targetCenter, SoundEvents.BAT_TAKEOFF, 0.16f, 1.6f + rnd.nextFloat() * 0.35f);
        }

        // --- "Attack": the target is held, and every few ticks a sting lands —
        // a light strike, a rising sting pitch and a spray of motes off the body. ---
        if (age >= attackStart && age < finishTick) {
            pressTarget(0.35f);
            // The sting cadence counts from attackStart, so the first strike lands on the first
            // attack tick.
            if ((age - attackStart) % STING_EVERY == 0) {
                darts++;
                strikeTarget(0.30f);                         // light, never launching
                traumaNear(0.10f, 22);
                // Each sting raises the pitch by 0.055, capped at 2.0, the top pitch these sounds
                // reach; the cap is met after about 16 stings.
                float rise = Math.min(2.0f, 1.15f + darts * 0.055f);
                sound(impactPoint, SoundEvents.BEE_STING, 0.4f, rise);
                sound(impactPoint, SoundEvents.PLAYER_ATTACK_WEAK, 0.34f, Math.min(2f, rise * 1.1f));
                for (int i = 0; i < 5; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).normalize();
                    mote(onTargetBody(), out.scale(0.10 + rnd.nextDouble() * 0.12).add(0, 0.05, 0),
                            9 + rnd.nextInt(5), 0.045f * scale, GOLD, HONEY, 0.01f, 0.93f);
                }
            }
        }

        // --- "Finish": the whole swarm drives home together: a heavy rattling strike,
        // a burst of gold motes off the body and dust kicked up from the ground. ---
        if (age >= finishTick && !finished) {
            finished = true;
            finish = 1f;
            strikeTarget(1.4f, React.RATTLE);
            traumaNear(0.75f, 32);
            sound(impactPoint, SoundEvents.BEE_STING, 1.0f, 0.82f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.9f);
            sound(impactPoint, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.6f, 1.2f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.85f);
            for (int i = 0; i < 34; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(onTargetBody(), out.scale(0.22 + rnd.nextDouble() * 0.32).add(0, 0.08, 0),
                        13 + rnd.nextInt(10), 0.065f * scale, rnd.nextBoolean() ? GOLD : AMBER, HONEY, 0.012f, 0.95f);
            }
            for (int i = 0; i < 8; i++) {
                puff(ground().add(jitter(0.8)).add(0, 0.1, 0), new Vec3(0, 0.045, 0).add(jitter(0.03)),
                        22 + rnd.nextInt(10), 0.32f, 0.045f, CHITIN, 0.26f);
            }
        }

        // --- "Break": the swarm is dismissed and flies off, its buzz fading out. ---
        if (age >= breakTick && !dismissed) {
            dismissed = true;
            sound(targetCenter, SoundEvents.BAT_TAKEOFF, 0.65f, 1.15f);
            sound(targetCenter, SoundEvents.PHANTOM_FLAP, 0.5f, 1.05f);
        }
        // The strictly-greater test leaves the break tick to the one-shot dismissal sounds; after
        // that the buzz volume fades linearly to zero at moveEnd.
        if (age > breakTick && age % 4 == 0) {
            float k = clamp01((age - breakTick) / (float) Math.max(1, moveEnd - breakTick));
            sound(targetCenter, SoundEvents.BAT_TAKEOFF, 0.3f * (1f - k), 1.3f - k * 0.3f);
        }
    }

    // --- Core render ---------------------------------------------------------
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawOrder(buffer, cam, camLeft, camUp, t);
        drawFunnelWalls(buffer, cam, camLeft, camUp, t);
        drawSheen(buffer, cam, camLeft, camUp, t);
        drawFinish(buffer, cam, camLeft, camUp, t);
    }

    /** The order: a hex ward spreading over the floor from the caster, and a sigil at the hand. */
    private void drawOrder(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The ward draws only after the order fires, and for 2 ticks past orderEnd at most; by
        // then k is 1 and the alpha has already reached zero.
        if (!(ordered && !(t > orderEnd + 2))) return;
        float k = clamp01((t - orderTick) / (float) Math.max(1, orderEnd - orderTick));
        // The alpha falls as 1 - k², so the ward stays bright early and fades fast near the end.
        float a = (1f - k * k) * fade;
        if (a <= 0.02f) {
            return;
        }
        // The ward: a hex that widens across the floor and flattens as it goes.
        double reach = Math.max(2.0, source.distanceTo(targetCenter) + bodySpan());
        float radius = (float) (bodySpan() * 0.6 + reach * k);
        float height = (float) (bodySpan() * 0.55 * (1f - k));
        // The ward sits 0.05 above the floor, so it does not clip into the ground.
        Vec3 foot = new Vec3(source.x, Math.min(floorY(), source.y - 0.4) + 0.05, source.z);
        double spin = t * 0.06;
        Vec3 prev = MoveFxDraw.onFlatRing(foot, radius, spin);
        for (int i = 1; i <= ORDER_SIDES; i++) {
            Vec3 next = MoveFxDraw.onFlatRing(foot, radius, spin + i * (Math.PI * 2 / ORDER_SIDES));
            FxGeometry.wall(buffer, cam, prev, next, height, AMBER, GOLD, 0.8f * a, 0f);
            prev = next;
        }
        FxGeometry.glyph(buffer, cam, foot.x, foot.y + 0.02, foot.z, radius * 0.55f, 6,
                (float) (bodySpan() * 0.16), -spin * 1.6, HONEY, 0.45f * a, true);
        // The sigil in the palm: two counter-rotating rings facing the camera at the hand,
        // fading with the sigil pulse.
        if (sigil > 0.03f) {
            Vec3 hand = orbAnchor(source);
            float r = (float) bodySpan() * 0.45f;
            for (int ring = 0; ring < 2; ring++) {
                Vec3 prevP = MoveFxDraw.onRing(hand, new Vec3(camLeft.x, camLeft.y, camLeft.z),
                        new Vec3(camUp.x, camUp.y, camUp.z), r * (ring == 0 ? 1f : 0.6f), spin * (ring == 0 ? 1 : -2));
                for (int i = 1; i <= SIGIL_SIDES; i++) {
                    Vec3 nextP = MoveFxDraw.onRing(hand, new Vec3(camLeft.x, camLeft.y, camLeft.z),
                            new Vec3(camUp.x, camUp.y, camUp.z), r * (ring == 0 ? 1f : 0.6f), spin * (ring == 0 ? 1 : -2) + i * (Math.PI * 2 / SIGIL_SIDES));
                    FxGeometry.segment(buffer, cam, camLeft, camUp, prevP, nextP,
                            r * 0.1f, ring == 0 ? AMBER : GOLD, 0.75f * sigil * fade);
                    prevP = nextP;
                }
            }
        }
    }

    /**
     * The vortex: helix ribbons spiralling from the wide brim above the target down
     * to the narrow throat at its center, shown from the attack until the break.
     */
    private void drawFunnelWalls(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The 2-tick margins on each side leave room for the fade in and fade out computed below.
        if (t < attackStart - 2 || t > breakTick + 2) {
            return;
        }
        // The walls fade in over 4 ticks, from 2 ticks before the attack to 2 ticks after it.
        float in = clamp01((t - (attackStart - 2)) / 4f);       // fade in as the attack begins
        float out = 1f - clamp01((t - breakTick) / 3f);         // fade out after the break
        float a = in * out * fade;
        if (a <= 0.02f) {
            return;
        }
        Vec3 top = funnelTop();
        double span = bodySpan();
        Vec3[] pts = new Vec3[FUNNEL_SEGMENTS + 1];
        for (int w = 0; w < FUNNEL_WALLS; w++) {
            double phase = t * FUNNEL_SPIN + w * (Math.PI * 2 / FUNNEL_WALLS);
            for (int i = 0; i <= FUNNEL_SEGMENTS; i++) {
                double descend = i / (double) FUNNEL_SEGMENTS;
                double r = span * (FUNNEL_WIDE - (FUNNEL_WIDE - FUNNEL_TIGHT) * descend);
                double y = top.y - descend * (top.y - targetCenter.y);
                // Each wall winds 1.35 full turns from brim to throat. The walls are spaced a
                // third of a turn apart.
                double ang = phase + descend * 1.35 * Math.PI * 2;
                pts[i] = new Vec3(top.x + Math.cos(ang) * r, y, top.z + Math.sin(ang) * r);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    (float) (span * 0.14), (float) (span * 0.05), GOLD, HONEY, 0.4f * a, 0.20f * a);
        }
    }

    /** A short gold streak along each bee's heading. */
    private void drawSheen(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Bee b : swarm) {
            if (t < b.bornAt) {
                continue;
            }
            Vec3 at = beeAt(b, t);
            Vec3 head = beeHeading(b, t);
            float a = 0.55f * fade;
            FxGeometry.segment(buffer, cam, camLeft, camUp, at.subtract(head.scale(b.size * 0.8)),
                    at.add(head.scale(b.size * 0.5)), b.size * 0.55f, GOLD, a);
        }
    }

    /** The finishing punch: a honey shell around the target that widens as the finish pulse fades. */
    private void drawFinish(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (finish <= 0.03f) {
            return;
        }
        float open = 1f - finish;
        float span = (float) bodySpan();
        FxGeometry.sphereBand(buffer, cam, targetCenter, UP, span * (0.55f + open * 1.2f), -POLE, POLE, 3, 12,
                HONEY, GOLD, 0.45f * finish * fade, 0.28f * finish * fade);
    }

    // --- Dark core: the insects -----------------------------------------------
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Wing poses switch on whole ticks, not frames, so the flap reads as a flicker at tick
        // rate.
        boolean flip = ((int) t) % 2 == 0; // wing-flap: wings reposition every other tick
        for (Bee b : swarm) {
            if (t < b.bornAt) {
                continue;
            }
            // A new bee fades in over 2 ticks after its birth.
            float a = 0.95f * fade * Math.min(1f, (t - b.bornAt) / 2f);
            if (a <= 0.02f) {
                continue;
            }
            drawBee(fog, cam, camLeft, camUp, b, beeAt(b, t), beeHeading(b, t), flip, a);
        }
    }

    /** A bee: chitin-and-amber abdomen, dark band, dark thorax and pale wings either side. */
    private void drawBee(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                         Bee b, Vec3 at, Vec3 head, boolean flip, float a) {
        float r = b.size;
        // Body: an elongated hexagonal insect shell along the heading.
        Vec3 side = head.cross(UP);
        // A vertical heading gives a zero cross product with UP, so a fixed axis stands in; lift
        // is then made perpendicular to both.
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 lift = side.cross(head).normalize();
        // Abdomen (tail), a chitin band floating over the seam, and the thorax under the head.
        Vec3 abdomen = at.subtract(head.scale(r * 0.55));
        FxGeometry.sphereBand(fog, cam, abdomen, head, r * 0.72f, -POLE, POLE, 3, BODY_SIDES, CHITIN, AMBER, a, a);
        FxGeometry.cylinder(fog, cam, abdomen.subtract(head.scale(r * 0.12)), abdomen.add(head.scale(r * 0.12)),
                r * 0.76f, r * 0.76f, BODY_SIDES, BAND, BAND, a, a);
        Vec3 thorax = at.add(head.scale(r * 0.55));
        FxGeometry.sphereBand(fog, cam, thorax, head, r * 0.55f, -POLE, POLE, 3, BODY_SIDES - 1, BAND, CHITIN, a, a);
        // Wings: one ribbon per wing, swept back and out of the thorax, flapping vertically.
        float bow = flip ? 1f : -1f;
        Vec3[] pts = new Vec3[WING_POINTS];
        // s runs over -1 and +1, one wing for each side. The pts array is reused, so ribbon must
        // use it before the next wing overwrites it.
        for (int s = -1; s <= 1; s += 2) {
            for (int k = 0; k < WING_POINTS; k++) {
                double u = k / (double) (WING_POINTS - 1);
                pts[k] = thorax.add(side.scale(s * r * 1.9 * u))
                        .subtract(head.scale(r * 1.0 * u * u))
                        .add(lift.scale(bow * r * 0.95 * u * u));
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, r * 0.7f, r * 0.14f, WING_PALE, GOLD, 0.55f * a, 0.12f * a);
        }
    }
}
