/*
 * Plays a timed self-heal effect on the user: a call at the mouth, twelve small workers flying in
 * from two sides, four body wounds sealed one after another, and the workers flying off again. The
 * constructor fixes every wound and worker up front, both from the phase ticks computed in the
 * field initializers and from random draws. onTick then only fires one-shot sounds, motes and
 * self-actions at phase boundaries and sets the sealed and hoop state of wounds. The render passes
 * turn the same tick value t into positions through workerAt, perch, woundAt and capped, so the
 * tick logic and the drawing agree without storing positions.
 */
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
 * A healing order: the user calls out from the mouth with a gold burst and a leaning wax fence, then twelve worker
 * bees fly in from the sides, perch around four dark wounds on the body, seal them one after another with wax caps,
 * and fly back out.
 */
final class HealOrderFx extends AbstractSelfFx {

    private static final int AMBER = 0xFFFFC23A, GOLD = 0xFFFFE9A0;
    private static final int WAX = 0xFFF3E4BE, WAX_DEEP = 0xFFCDB584;
    private static final int BAND = 0xFF1A1206, CHITIN = 0xFF4A3208;
    private static final int WING_PALE = 0xFFE8D9B0, POLLEN = 0xFFE8A93C;
    private static final int TORN = 0xFF33140F, TORN_EDGE = 0xFF5A2A1E;

    /**
     * Phase marks on a nominal 50-tick run; beat rescales each one to the real duration, and the
     * fields below keep them in the order call, arrive, work, leave.
     */
    private static final int NOMINAL_TICKS = 50;
    private static final int ORDER_TICK = 2, ORDER_END = 14;
    private static final int ARRIVE_START = 14, ARRIVE_END = 30;
    private static final int WORK_START = 30, WORK_END = 42;
    private static final int LEAVE_START = 42, MOVE_END = 50;

    private static final int WOUNDS = 4;
    private static final int CREW_PER_WOUND = 3;
    /**
     * Workers are grouped by index: worker i belongs to wound i / 3, so workers 0 to 2 serve wound
     * 0 and workers 9 to 11 serve wound 3.
     */
    private static final int WORKERS = WOUNDS * CREW_PER_WOUND;
    /**
     * Ticks between one wound's seal and the next; with four wounds the last seal comes 9 ticks
     * after workStart.
     */
    private static final int SEAL_GAP = 3;
    /** Ticks a wound's cap takes to ease fully closed. */
    private static final float CAP_TICKS = 3.5F;

    /**
     * How far out along the flank, in body sizes, each worker starts, so it enters from well
     * outside the body.
     */
    private static final double OFF_FIELD = 8.0;

    /**
     * Shortest flight from a worker's birth to its landing, and the tail of the arrival window
     * kept free of births.
     */
    private static final int POUR_MIN = 6;
    private static final int FENCE_SIDES = 6, SIGIL_SIDES = 6, TEAR_EDGES = 5, CAP_SIDES = 6, HOOP_SIDES = 14;
    private static final int BODY_SIDES = 5, WING_POINTS = 4;

    /**
     * Horizontal lean per unit of panel height; a panel 0.4 tall leans out 0.34.
     */
    private static final double FENCE_LEAN = 0.85;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * State of one wound: its direction around the body, its height as a fraction of body height,
     * its radius, its seal tick, a flare value that decays after sealing, and a flag so it seals
     * only once.
     */
    private static final class Wound {
        double yaw;
        double heightF;
        float span;
        int sealAt;
        float hoop;
        boolean sealed;
    }

    /**
     * One worker's flight plan: where it enters and leaves, which wound and where on that wound's
     * rim it perches, how high its flight bows, its bob phase, when it is born and lands, which
     * flank it comes from, and its drawn size.
     */
    private static final class Worker {
        Vec3 entry = Vec3.ZERO;
        Vec3 exit = Vec3.ZERO;
        int wound;
        double perchAngle, perchOut;
        double bow;
        double phase;
        int bornAt, landsAt;
        int side;
        float size;
    }

    private final Wound[] wounds = new Wound[WOUNDS];
    private final List<Worker> crew = new ArrayList<>();

    /**
     * Horizontal unit vector at a random yaw; workers come in and leave along this axis,
     * even-indexed ones from its positive end.
     */
    private final Vec3 flank;
    /**
     * Instance initializers run in textual order after super(...), so each phase tick can use the
     * ones above it and the duration the superclass set.
     */
    private final int orderTick = beat(ORDER_TICK);
    private final int orderEnd = Math.max(orderTick + 4, beat(ORDER_END));
    private final int arriveStart = Math.max(orderEnd, beat(ARRIVE_START));
    /**
     * Leaves room for the last-born worker's minimum flight plus two ticks, however short the
     * duration.
     */
    private final int arriveEnd = Math.max(arriveStart + POUR_MIN + 2, beat(ARRIVE_END));
    private final int workStart = Math.max(arriveEnd, beat(WORK_START));
    /**
     * Guarantees the work phase lasts at least 13 ticks; at a 50-tick duration beat gives 42, but
     * 30 + 13 makes workEnd 43, and leaveStart follows to 43.
     */
    private final int workEnd = Math.max(workStart + WORKERS + 1, beat(WORK_END));
    private final int leaveStart = Math.max(workEnd, beat(LEAVE_START));
    /**
     * At a 20-tick duration the marks come out as 1, 6, 6, 14, 14, 27, 27, and moveEnd is max(33,
     * min(20, 20)) = 33.
     */
    private final int moveEnd = Math.max(leaveStart + 6, Math.min(duration, beat(MOVE_END)));

    private float sigil; // brightness of the hand sigil, decaying each tick
    /**
     * One-shot flags so the call, the arrival sounds, the landing jolt and the departure sounds
     * each fire a single time.
     */
    private boolean ordered;
    private boolean answered;
    private boolean landedOnce;
    private boolean dismissed;

    HealOrderFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);

        double yaw = rnd.nextDouble() * Math.PI * 2.0;
        flank = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));

        for (int i = 0; i < WOUNDS; i++) {
            Wound w = new Wound();
            /* a quarter turn apart with a small offset, each wound a little lower on the body */
            w.yaw = Math.PI / 2.0 * i + 0.55;
            // Heights fall from 0.82 to 0.64, 0.46 and 0.28 of the body, spread a quarter turn
            // apart around it.
            w.heightF = 0.82 - i * 0.18;
            w.span = (float) (size() * (0.26 + rnd.nextDouble() * 0.08));
            // With workStart 30 the wounds seal at ticks 30, 33, 36 and 39.
            w.sealAt = workStart + i * SEAL_GAP;
            wounds[i] = w;
        }

        double span = size();
        // Worker size has a floor of 0.22 so small users still get visible workers.
        float worker = (float) Math.max(0.22, span * 0.2);
        for (int i = 0; i < WORKERS; i++) {
            Worker k = new Worker();
            k.wound = i / CREW_PER_WOUND;
            k.side = i % 2 == 0 ? 1 : -1;
            /* spread each wound's crew around its rim so they don't stack on one spot */
            k.perchAngle = Math.PI * 2.0 / CREW_PER_WOUND * (i % CREW_PER_WOUND) + rnd.nextDouble() * 0.3;
            k.perchOut = 0.75 + rnd.nextDouble() * 0.45;
            k.bow = 0.7 + rnd.nextDouble() * 1.1;
            k.phase = rnd.nextDouble() * Math.PI * 2.0;
            k.size = worker * (0.85F + rnd.nextFloat() * 0.35F);
            // Births are staggered evenly in integer steps; with arrival 14 to 30 the spread is 10
            // ticks, so worker 11 is born at 14 + 110 / 12 = 23.
            k.bornAt = arriveStart + i * (arriveEnd - arriveStart - POUR_MIN) / Math.max(1, WORKERS);
            // Lands 6 to 8 ticks after birth but never after arriveEnd; worker 11 above would land
            // at 29 to 31, capped to 30.
            k.landsAt = Math.min(arriveEnd, k.bornAt + POUR_MIN + rnd.nextInt(3));

            // Offset runs out along the flank on the worker's side, plus a sideways scatter of up
            // to 1.5 body sizes either way.
            Vec3 off = flank.scale(k.side * span * OFF_FIELD)
                    .add(new Vec3(-flank.z, 0.0, flank.x).scale((rnd.nextDouble() - 0.5) * span * 3.0));
            k.entry = new Vec3(center().x + off.x,
                    feet().y + span * (0.9 + rnd.nextDouble() * 1.5), center().z + off.z);
            // The exit point lies three more body sizes out on the same side, so the worker flies
            // away toward where it came from.
            k.exit = k.entry.add(flank.scale(k.side * span * 3.0));

            crew.add(k);
        }
    }

    private int beat(int nominal) {
        // Example: at a 100-tick duration beat(14) = round(14 * 100 / 50) = 28; the floor of 1
        // keeps tiny durations from yielding tick 0.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float f) {
        return f < 0.0F ? 0.0F : f > 1.0F ? 1.0F : f;
    }

    private static float ease(float k) {
        // Smoothstep: 0 and 1 map to themselves with zero slope at both ends; 0.5 maps to 0.5 and
        // 0.25 maps to about 0.156.
        return k * k * (3.0F - 2.0F * k);
    }

    private Vec3 above(Vec3 p, double clear) {
        double floor = feet().y;
        // Lifts a point to at least clear above the user's feet, so flight paths don't dip below
        // the floor.
        return p.y < floor + clear ? new Vec3(p.x, floor + clear, p.z) : p;
    }

    private Vec3 woundOut(Wound w) {
        return new Vec3(Math.cos(w.yaw), 0.0, Math.sin(w.yaw));
    }

    private Vec3 woundAt(Wound w) {
        Vec3 c = center();
        Vec3 out = woundOut(w);
        // Places wounds just outside the body's half-width, with a 0.35 floor for thin bodies, at
        // a fixed fraction of the body's height.
        double r = Math.max(0.35, body().getXsize() * 0.5) * 1.03;
        return new Vec3(c.x + out.x * r, body().minY + height() * w.heightF, c.z + out.z * r);
    }

    /** How far a wound's cap has closed: 0 before its seal tick, easing up to 1. */
    private float capped(Wound w, float t) {
        if (t < w.sealAt) {
            return 0.0F;
        }
        // Halfway through the 3.5-tick close, at sealAt + 1.75, clamp gives 0.5 and ease returns
        // 0.5.
        return ease(clamp01((t - w.sealAt) / CAP_TICKS));
    }

    /** Where a worker sits on its wound's rim, held out past the surface and bobbing while its wound is sealed. */
    private Vec3 perch(Worker k, float t) {
        Wound w = wounds[k.wound];
        Vec3 at = woundAt(w);
        Vec3 out = woundOut(w);
        Vec3 side = new Vec3(-out.z, 0.0, out.x);
        // perchOut lies in 0.75 to 1.2, so the perch radius lies between about 1.46 and 1.71 wound
        // spans.
        double r = w.span * (1.05 + k.perchOut * 0.55);
        // The bob runs from three ticks before the wound's seal until its cap finishes closing,
        // and pushes the worker in and out along the wound's outward direction.
        double busy = t >= w.sealAt - SEAL_GAP && t < w.sealAt + CAP_TICKS
                ? Math.sin(t * 0.9 + k.phase) * w.span * 0.35 : 0.0;
        return at.add(side.scale(Math.cos(k.perchAngle) * r))
                .add(0.0, Math.sin(k.perchAngle) * r, 0.0)
                .add(out.scale(k.size * 1.05 + busy));
    }

    private Vec3 workerAt(Worker k, float t) {
        // Checks run in phase order: still waiting, leaving, still flying in, and otherwise
        // perched.
        if (t <= k.bornAt) {
            return k.entry;
        }
        Vec3 seat = perch(k, t);
        if (t >= leaveStart) {
            // The leave blends from the current perch, bob included, to the exit over leaveStart
            // to moveEnd.
            float g = ease(clamp01((t - leaveStart) / Math.max(1, moveEnd - leaveStart)));
            return above(seat.lerp(k.exit, g), k.size * 1.2);
        }
        if (t < k.landsAt) {
            float g = ease(clamp01((t - k.bornAt) / Math.max(1, k.landsAt - k.bornAt)));
            /* the flight in bows upward instead of running straight to the perch */
            Vec3 straight = k.entry.lerp(seat, g);
            // The lift is sin(g * pi), zero at both ends and largest halfway, scaled by the
            // worker's bow of 0.7 to 1.8.
            Vec3 bowOut = UP.scale(Math.sin(g * Math.PI) * size() * k.bow * 0.45);
            return above(straight.add(bowOut), k.size * 1.4);
        }
        return seat;
    }

    /** 1 while a worker flies, 0 while it is perched; blends over two ticks at landing and takeoff. */
    private float airborne(Worker k, float t) {
        if (t <= k.bornAt) {
            return 1.0F;
        }
        if (t >= leaveStart) {
            return clamp01((t - leaveStart) / 2.0F);
        }
        // Landing blends over the last two ticks; with landsAt 20, t = 19 gives 1 - 0.5 = 0.5.
        return 1.0F - clamp01((t - (k.landsAt - 2)) / 2.0F);
    }

    private Vec3 workerHeading(Worker k, float t) {
        // While mostly airborne, heading is the motion over the last 0.6 ticks, a finite
        // difference of workerAt.
        if (airborne(k, t) > 0.15F) {
            Vec3 run = workerAt(k, t).subtract(workerAt(k, Math.max(0.0F, t - 0.6F)));
            // Before birth both samples return the entry point, so the difference is zero and the
            // perched heading is used instead.
            if (run.lengthSqr() > 1e-8) {
                return run.normalize();
            }
        }
        Wound w = wounds[k.wound];
        Vec3 out = woundOut(w);
        Vec3 side = new Vec3(-out.z, 0.0, out.x);
        /* In toward the wound from the perch. */
        Vec3 inward = side.scale(-Math.cos(k.perchAngle)).add(0.0, -Math.sin(k.perchAngle), 0.0);
        return inward.lengthSqr() < 1e-6 ? out : inward.normalize();
    }

    @Override
    protected void onTick() {
        // Per-tick decay: the sigil drops below the 0.03 draw cutoff after about 57 ticks, and a
        // hoop drops below 0.04 after about 22.
        sigil *= 0.94F;
        for (Wound w : wounds) {
            w.hoop *= 0.86F;
        }

        // During the call phase only the call runs; the early return keeps the later phase checks
        // from firing before arrival.
        if (age < arriveStart) {
            if (!ordered && age >= orderTick) {
                ordered = true;
                sigil = 1.0F;
                /* The order itself: a flash at the mouth and a burst of gold motes. */
                thrustSelf(0.0F);
                sound(orbAnchor(mouth()), SoundEvents.NOTE_BLOCK_BIT.value(), 0.16F, 2.0F);
                for (int i = 0; i < 8; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2.0;
                    Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                    mote(orbAnchor(mouth()).add(out.scale(size() * 0.2)),
                            out.scale(0.07 + rnd.nextDouble() * 0.07).add(0.0, 0.02, 0.0),
                            10 + rnd.nextInt(5), 0.045F * scale, GOLD, AMBER, 0.002F, 0.94F);
                }
            } else if (age < orderTick) {
                // Before orderTick the user gathers each tick; between orderTick and arriveStart
                // nothing further happens.
                gatherSelf(0.5F);
            }
            return;
        }

        if (!answered) {
            answered = true;
            /* Held until the crew leaves. */
            channelSelf(Math.max(12.0F, leaveStart - arriveStart));
            sound(center(), SoundEvents.BEEHIVE_WORK, 0.7F, 0.85F);
            sound(center(), SoundEvents.PHANTOM_FLAP, 0.5F, 1.6F);
        }

        // A low hum every five ticks until the crew leaves.
        if (age < leaveStart && age % 5 == 0) {
            sound(center(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.1F, 0.62F + rnd.nextFloat() * 0.1F);
        }

        // Fires two ticks before the last allowed landing.
        if (!landedOnce && age >= arriveEnd - 2) {
            landedOnce = true;
            /* A small jolt as the crew lands. */
            traumaNear(0.06F, 18.0);
            sound(center(), SoundEvents.BEEHIVE_ENTER, 0.55F, 1.05F);
        }

        // The seal window runs at least 13 ticks, while the last wound seals 9 ticks after
        // workStart, so each wound reaches its sealAt inside it.
        if (age >= workStart && age < Math.min(leaveStart, workEnd)) {
            braceSelf(0.24F);
            for (int i = 0; i < WOUNDS; i++) {
                Wound w = wounds[i];
                // Each wound seals once, on the first tick at or after its sealAt; sealing sets
                // the hoop to 1, and the per-tick decay then shrinks it.
                if (w.sealed || age < w.sealAt) {
                    continue;
                }
                w.sealed = true;
                w.hoop = 1.0F;
                Vec3 at = woundAt(w);
                // Pitch steps down per wound: 1.3, 1.2, 1.1, 1.0.
                sound(at, SoundEvents.SLIME_SQUISH, 0.28F, 1.3F - i * 0.1F);
                if (i == WOUNDS - 1) {
                    /* The last seal gets its own finishing sounds. */
                    sound(at, SoundEvents.HONEY_BLOCK_PLACE, 0.5F, 1.0F);
                    sound(at, SoundEvents.AMETHYST_BLOCK_PLACE, 0.35F, 1.45F);
                }
                Vec3 out = woundOut(w);
                for (int m = 0; m < 6; m++) {
                    mote(at.add(jitter(w.span * 0.6)),
                            out.scale(0.03 + rnd.nextDouble() * 0.05).add(0.0, 0.02, 0.0),
                            12 + rnd.nextInt(6), 0.045F * scale, GOLD, AMBER, 0.004F, 0.94F);
                }
            }
        }

        if (age >= leaveStart && !dismissed) {
            dismissed = true;
            sound(center(), SoundEvents.PHANTOM_FLAP, 0.55F, 1.05F);
            sound(center(), SoundEvents.BAT_TAKEOFF, 0.5F, 1.2F);
        }

        // A fading note every six ticks after leaving starts; at a 50-tick duration, age 49 gives
        // k = 6/7, volume about 0.03 and pitch about 1.09.
        if (age > leaveStart && (age - leaveStart) % 6 == 0) {
            float k = clamp01((age - leaveStart) / (float) Math.max(1, moveEnd - leaveStart));
            sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.22F * (1.0F - k), 1.35F - k * 0.3F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Drawn in order: the call fence and sigil, then wound hoops, then worker streaks.
        drawCommand(buffer, cam, camLeft, camUp, t);
        drawHoops(buffer, cam, t);
        drawSheen(buffer, cam, camLeft, camUp, t);
    }

    private void drawCommand(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Drawn only once the call has fired and for two ticks past orderEnd.
        if (!ordered || t > orderEnd + 2) {
            return;
        }
        float k = clamp01((t - orderTick) / Math.max(1, orderEnd - orderTick));
        // Opacity falls as 1 - k squared, so at k = 0.5 it is still 0.75 before fade.
        float a = (1.0F - k * k) * fade;
        if (a <= 0.02F) {
            return;
        }

        /* A ring of outward-leaning panels around the feet, spreading wide and shrinking in height as it goes. */
        Vec3 foot = feet().add(0.0, 0.05, 0.0);
        // The ring widens from 0.55 to 5.75 body sizes while the panels shrink to zero height.
        float radius = (float) (size() * (0.55 + 5.2 * k));
        float tall = (float) (size() * 0.5 * (1.0F - k));
        double lean = tall * FENCE_LEAN;
        double spin = t * 0.05;
        Vec3 prev = MoveFxDraw.onFlatRing(foot, radius, spin);
        Vec3 prevTop = leanTop(foot, prev, tall, lean);
        // Looping from 1 through FENCE_SIDES ends back at the starting angle plus a full turn,
        // closing the ring.
        for (int i = 1; i <= FENCE_SIDES; i++) {
            Vec3 next = MoveFxDraw.onFlatRing(foot, radius, spin + Math.PI * 2.0 / FENCE_SIDES * i);
            Vec3 nextTop = leanTop(foot, next, tall, lean);
            /* Wax panel with a gold rim along its top edge. */
            FxGeometry.quadFace(buffer, cam, prev.x, prev.y, prev.z, next.x, next.y, next.z,
                    nextTop.x, nextTop.y, nextTop.z, prevTop.x, prevTop.y, prevTop.z, WAX, 0.7F * a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prevTop, nextTop, (float) (size() * 0.05), GOLD,
                    0.6F * a);
            prev = next;
            prevTop = nextTop;
        }

        /* Two counter-rotating camera-facing hexagons at the mouth while the sigil lasts. */
        if (sigil > 0.03F) {
            Vec3 hand = orbAnchor(mouth());
            float r = (float) size() * 0.4F;
            Vec3 left = new Vec3(camLeft.x, camLeft.y, camLeft.z);
            Vec3 up = new Vec3(camUp.x, camUp.y, camUp.z);
            for (int ring = 0; ring < 2; ring++) {
                float rr = r * (ring == 0 ? 1.0F : 0.58F);
                // The inner ring, at 0.58 of the radius, turns the other way and faster than the
                // outer one.
                double turn = spin * (ring == 0 ? 1.6 : -2.4);
                Vec3 p = MoveFxDraw.onRing(hand, left, up, rr, turn);
                for (int i = 1; i <= SIGIL_SIDES; i++) {
                    Vec3 q = MoveFxDraw.onRing(hand, left, up, rr, turn + Math.PI * 2.0 / SIGIL_SIDES * i);
                    FxGeometry.segment(buffer, cam, camLeft, camUp, p, q, rr * 0.11F,
                            ring == 0 ? WAX : GOLD, 0.75F * sigil * fade);
                    p = q;
                }
            }
        }
    }

    /** The far edge of one leaning panel: out from the field's middle, up, and over the lean. */
    private static Vec3 leanTop(Vec3 hub, Vec3 foot, float tall, double lean) {
        Vec3 out = foot.subtract(hub);
        // A foot exactly at the hub has no outward direction, so +x is used.
        out = out.lengthSqr() < 1e-6 ? new Vec3(1.0, 0.0, 0.0) : out.normalize();
        return foot.add(out.scale(lean)).add(0.0, tall, 0.0);
    }

    private void drawHoops(VertexConsumer buffer, Vec3 cam, float t) {
        /* A gold hoop flaring out from each wound as it seals, fading as the hoop value decays. */
        for (Wound w : wounds) {
            // Hoop is only changed in onTick, so it steps once per tick and not smoothly with t.
            if (w.hoop <= 0.04F) {
                continue;
            }
            float a = w.hoop * fade;
            // As the hoop decays, the disc widens from 1.1 spans toward 3.7 and fades, reaching
            // about 3.6 spans at the 0.04 cutoff.
            float open = 1.0F - w.hoop;
            Vec3 at = woundAt(w);
            FxGeometry.disc(buffer, cam, at.add(woundOut(w).scale(0.02)), woundOut(w),
                    w.span * (1.1F + open * 2.6F), HOOP_SIDES, GOLD, AMBER, 0.05F * a, 0.35F * a);
        }
    }

    private void drawSheen(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        /* A gold streak along each worker's heading. */
        for (Worker k : crew) {
            // Unborn workers sit at their entry point and are not drawn.
            if (t < k.bornAt) {
                continue;
            }
            Vec3 at = workerAt(k, t);
            Vec3 head = workerHeading(k, t);
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                    at.subtract(head.scale(k.size * 0.7)), at.add(head.scale(k.size * 0.45)),
                    k.size * 0.5F, GOLD, 0.45F * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawWounds(fog, cam, t);

        // Parity of the whole tick; the wing curl flips sign each tick.
        boolean flip = (int) t % 2 == 0;
        for (Worker k : crew) {
            if (t < k.bornAt) {
                continue;
            }
            // Workers fade in over two ticks after birth; one tick in, opacity is 0.475 times
            // fade.
            float a = 0.95F * fade * Math.min(1.0F, (t - k.bornAt) / 2.0F);
            if (a <= 0.02F) {
                continue;
            }
            drawWorker(fog, cam, camLeft, camUp, k, workerAt(k, t), workerHeading(k, t), airborne(k, t), flip, a);
        }
    }

    private void drawWounds(VertexConsumer fog, Vec3 cam, float t) {
        for (Wound w : wounds) {
            Vec3 at = woundAt(w);
            Vec3 out = woundOut(w);
            float cap = capped(w, t);
            /* The dark wound shrinks and fades as its cap closes. */
            float open = (1.0F - cap) * fade;
            // The open wound shrinks from its full span to 0.55 of it as the cap closes, and stops
            // drawing once nearly covered.
            if (open > 0.03F) {
                FxGeometry.disc(fog, cam, at.add(out.scale(0.01)), out, w.span * (0.55F + 0.45F * open), 8,
                        TORN, TORN_EDGE, 0.9F * open, 0.7F * open);
                for (int e = 0; e < TEAR_EDGES; e++) {
                    double ang = Math.PI * 2.0 / TEAR_EDGES * e + w.yaw;
                    Vec3 side = new Vec3(-out.z, 0.0, out.x);
                    Vec3 rim = at.add(side.scale(Math.cos(ang) * w.span * 0.7))
                            .add(0.0, Math.sin(ang) * w.span * 0.7, 0.0);
                    FxGeometry.shard(fog, cam, rim, rim.add(out.scale(w.span * 0.45)),
                            w.span * 0.16F, TORN_EDGE, TORN, 0.85F * open);
                }
            }
            // For most of the 3.5-tick close the fading wound and the growing cap overlap.
            if (cap > 0.02F) {
                /* The wax cap over the wound, growing as it closes. */
                FxGeometry.sphereBand(fog, cam, at, out, w.span * (0.8F + 0.5F * cap), -0.25F, 1.35F, 2, CAP_SIDES,
                        WAX_DEEP, WAX, 0.85F * cap * fade, 0.6F * cap * fade);
            }
        }
    }

    /** A small dark bee: banded abdomen, thorax, head, pollen baskets and two wings swept by how airborne it is. */
    private void drawWorker(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            Worker k, Vec3 at, Vec3 head, float air, boolean flip, float a) {
        float r = k.size;
        // Side and lift make a frame around the heading; a vertical heading gives no cross product
        // with UP, so +x is used as the side.
        Vec3 side = head.cross(UP);
        side = side.lengthSqr() < 1e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        Vec3 lift = side.cross(head).normalize();

        /* Abdomen behind the thorax, along the heading. */
        Vec3 abdomen = at.subtract(head.scale(r * 0.52));
        FxGeometry.sphereBand(fog, cam, abdomen, head, r * 0.7F, -1.2F, 1.2F, 2, BODY_SIDES, CHITIN, AMBER, a, a);
        /* A band around the middle of the abdomen. */
        FxGeometry.cylinder(fog, cam, abdomen.subtract(head.scale(r * 0.1)), abdomen.add(head.scale(r * 0.1)),
                r * 0.74F, r * 0.74F, 5, BAND, BAND, a, a);

        Vec3 thorax = at.add(head.scale(r * 0.45));
        FxGeometry.sphereBand(fog, cam, thorax, head, r * 0.55F, -1.2F, 1.2F, 2, 4, BAND, CHITIN, a, a);
        /* The head, in front of the thorax. */
        Vec3 skull = at.add(head.scale(r * 1.05));
        FxGeometry.sphereBand(fog, cam, skull, head, r * 0.36F, -1.1F, 1.1F, 1, 4, BAND, CHITIN, a, a);

        /* Pollen baskets on either side, below the abdomen. */
        for (int s = -1; s <= 1; s += 2) {
            Vec3 basket = abdomen.add(side.scale(s * r * 0.62)).subtract(lift.scale(r * 0.3));
            FxGeometry.cylinder(fog, cam, basket.subtract(head.scale(r * 0.18)), basket.add(head.scale(r * 0.18)),
                    r * 0.24F, r * 0.3F, 4, POLLEN, GOLD, 0.9F * a, 0.9F * a);
        }

        float bow = flip ? 1.0F : -1.0F;
        for (int s = -1; s <= 1; s += 2) {
            /* Wings spread out while flying and fold back when perched; the curl flips every tick. */
            Vec3[] pts = new Vec3[WING_POINTS];
            for (int i = 0; i < pts.length; i++) {
                double u = i / (double) (pts.length - 1);
                // Flying, a wing reaches 2.2r out and 0.95r back with a 0.9r curl at its tip;
                // perched, it tucks to 0.34r out and 2.05r back with no curl.
                double out = r * (2.2 * air + 0.34 * (1.0F - air)) * u;
                double back = r * (0.95 * air + 2.05 * (1.0F - air)) * u * u;
                double curl = bow * r * 0.9 * air * u * u;
                pts[i] = thorax.add(side.scale(s * out)).subtract(head.scale(back)).add(lift.scale(curl));
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, r * 0.66F, r * 0.13F, WING_PALE, GOLD,
                    (0.3F + 0.28F * air) * a, 0.1F * a);
        }
    }
}
