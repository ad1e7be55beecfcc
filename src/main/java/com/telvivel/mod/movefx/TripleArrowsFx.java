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
 * Triple Arrows: a shadow heel drops onto the target, a leaf-limbed bow forms in the orb and
 * draws, three arrows are loosed in turn and stick in the target, and the stuck shafts then
 * wither away, shedding leaves as they go.
 */
final class TripleArrowsFx extends AbstractMoveFx {

    // ---- fixed hues ----------------------------------------------------------------
    private static final int FOREST = 0xFF2F8A43;   // deep leaf green anchor
    private static final int LEAF = 0xFF7BE07A;     // vivid leaf green
    private static final int PALE_GREEN = 0xFFD6FFD0;
    private static final int WHITE_FLETCH = 0xFFF4FFF2;
    private static final int GOLD = 0xFFFFD98A;
    private static final int SHAFT_DARK = 0xFF1A4A28;
    private static final int DUST = 0xFF5B5245;     // ground dust

    /** Nominal 54-tick timeline (kick land @10, nock across @14, first loose @24, last loose @36, leaves until ~@54). */
    private static final int NOMINAL_TICKS = 54;
    private static final int KICK_LAND = 10;
    private static final int KICK_END = 14;
    private static final int NOCK_START = 14;
    private static final int NOCK_END = 24;
    private static final int SHOT_FIRST = 24;
    private static final int SHOT_STEP = 6;
    private static final int ARROWS = 3;
    private static final int FLIGHT = 4;
    private static final int LEAF_START = 40;
    private static final int LEAF_END = 54;
    private static final int MAX_LEAVES = 30;
    private static final float LEAF_LIFE = 30f;

    private static final double HEEL_RISE = 2.6;  // shadow foot starts this many target-heights above the target's top
    private static final int HEEL_SIDES = 10;
    private static final int BOW_POINTS = 9;
    private static final int SHAFT_SIDES = 5;
    private static final int FLETCHES = 3;
    private static final float RING_LIFE = 14f;
    private static final int VOLLEY_LEAVES = 10;  // leaves scattered by the finishing volley
    private static final float GLINT_R = 0.28f;
    private static final float GLINT_A = 0.28f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int kickLand, kickEnd, nockStart, nockEnd, shotFirst, shotStep, leafStart, leafEnd;
    private final double floorY;
    private float heel;
    private float kickRingBorn = -1f;
    private float volleyRingBorn = -1f;
    private float draw;
    private float bow;

    private final List<Arrow> arrows = new ArrayList<>();
    private final List<Leaf> leaves = new ArrayList<>();

    /** One arrow: nocked on the string, loosed in order, and stuck in the target. */
    private static final class Arrow {
        Vec3 from;      // bow-nock origin this flies from
        Vec3 at;        // head position at the loose
        Vec3 rel;       // embedded head, offset from the target box centre in box sizes per axis
        Vec3 into;      // world flight direction, frozen on landing
        Vec3 spread = Vec3.ZERO; // small offset from the aim line so the trio doesn't pile in one hole
        int shotAt = -1, hitAt = -1;
        boolean loosed, embedded;
        float eaten, lane;      // eaten: how far the shaft has withered (0 fresh -> 1 gone); lane: side offset on the string
    }

    /** One shed leaf, drifting down and sideways past the eaten shaft. */
    private static final class Leaf {
        Vec3 pos, prev, vel;
        double spin, flutter;
        float size, born;
    }

    TripleArrowsFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.floorY = targetBox.minY;
        // Each phase is scaled from the 54-tick plan, then pushed after the one before it, so
        // short durations never reorder or overlap phases. At 27 ticks, beat(10) = 5, so kickLand
        // is 5.
        this.kickLand = Math.max(4, beat(KICK_LAND));
        this.kickEnd = Math.max(kickLand + 2, beat(KICK_END));
        this.nockStart = Math.max(kickEnd, beat(NOCK_START));
        this.nockEnd = Math.max(nockStart + 5, beat(NOCK_END));
        this.shotFirst = Math.max(nockEnd, beat(SHOT_FIRST));
        this.shotStep = Math.max(3, beat(SHOT_STEP));
        // Leaf shedding never starts before the last arrow's loose tick, even when scaling would
        // put it earlier; the last arrow lands FLIGHT ticks later still.
        this.leafStart = Math.max(shotFirst + shotStep * ARROWS, beat(LEAF_START));
        this.leafEnd = Math.max(leafStart + 6, beat(LEAF_END));
        for (int i = 0; i < ARROWS; i++) {
            Arrow a = new Arrow();
            // Lanes come out as -0.5, 0, 0.5 for three arrows, which centres the middle arrow on
            // the aim line.
            a.lane = (i - (ARROWS - 1) / 2f) * 0.5f;
            arrows.add(a);
        }
    }

    private int beat(int nominal) {
        // Rounds the scaled tick and keeps it at least 1, so a phase never falls on tick 0. For
        // example, duration 108 doubles every beat, so beat(24) = 48.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /** Arrow length scales with the target, with a minimum length for small targets. */
    private float arrowLength() {
        return (float) Math.max(1.3, targetBox.getYsize() * 0.8);
    }

    /** Bow arm length — a touch over half the arrow. */
    private float bowRadius() {
        return arrowLength() * 0.55f;
    }

    /** The ready bow sits in the orb, a little ahead of the source along the aim. */
    private Vec3 bowAt() {
        return orbAnchor(source.add(dir.scale(0.4)));
    }

    /** Where the shadow foot sole is at age t (ticks): high above the target at t=0, down on it by kickLand. */
    private Vec3 heelSole(float t) {
        // The fall height is at least 2 blocks. For a 1.8-tall target it is 1.8 * 2.6 = 4.68.
        double rise = Math.max(2.0, targetBox.getYsize() * HEEL_RISE);
        // The fall follows k squared, so the foot starts slowly and moves fastest just before it
        // reaches the target's top at kickLand.
        float k = clamp01(t / kickLand);
        double drop = rise * (1 - k * k); // ease-in rush down
        return new Vec3(targetCenter.x, targetBox.maxY + drop, targetCenter.z);
    }

    @Override
    protected void onTick() {
        // ---- opening (t=1): sweep and breeze kick-off ----
        if (age == 1) {
            stompSelf(0f);
            sound(source, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 1.3f);
            sound(targetCenter, SoundEvents.BREEZE_JUMP, 0.6f, 1.2f);
        }
        // ---- heel (t=1..kickLand): the shadow foot rushes down onto the target ----
        if (age <= kickLand) {
            // The foot reaches full strength two ticks before it lands, so it is fully visible on
            // impact.
            heel = Math.min(1f, heel + 1f / Math.max(1, kickLand - 2));
            Vec3 sole = heelSole(age);
            // leaf motes dripping off the foot as it descends
            for (int i = 0; i < 3; i++) {
                mote(sole.add(jitter(0.3)), new Vec3(0, -0.06, 0).add(jitter(0.03)),
                        10 + rnd.nextInt(6), 0.06f * scale, LEAF, FOREST, -0.004f, 0.94f);
            }
        }
        // ---- heel landing (t=kickLand): crunch, leaf splash, dust ----
        if (age == kickLand) {
            kickRingBorn = age;
            thrustSelf(0f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_STRONG, 1f, 0.8f);
            sound(ground(), SoundEvents.GRASS_BREAK, 0.85f, 0.6f);
            sound(ground(), SoundEvents.STONE_HIT, 0.7f, 0.7f);
            traumaNear(0.35f, 24.0);
            strikeTarget(0.6f, React.CRUMPLE);
            // leaf splash off the plant
            for (int i = 0; i < 20; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(ground().add(0, 0.15, 0), out.scale(0.18 + rnd.nextDouble() * 0.24).add(0, 0.1, 0),
                        14 + rnd.nextInt(10), 0.07f * scale, LEAF, FOREST, 0.02f, 0.94f);
            }
            // dust cascade
            for (int i = 0; i < 8; i++) {
                puff(ground().add(jitter(0.7)), new Vec3(0, 0.05, 0).add(jitter(0.03)),
                        24 + rnd.nextInt(12), 0.34f, 0.05f, DUST, 0.32f);
            }
        }
        // ---- heel recovery + bow summon: the foot fades away, the bow forms in the orb ----
        if (age > kickLand) {
            // Past the landing, the foot fades out over kickEnd - kickLand ticks. The extra guard
            // keeps the divisor from reaching zero.
            heel = Math.max(0f, heel - 1f / Math.max(1, kickEnd - kickLand));
        }
        if (age == nockStart) {
            // channel for the length of the draw
            channelSelf(nockEnd - nockStart);
            sound(source, SoundEvents.CROSSBOW_LOADING_START.value(), 0.9f, 1.1f);
        }

        // ---- draw (nockStart..nockEnd): pull the string ----
        if (age >= nockStart && age <= nockEnd) {
            bow = Math.min(1f, bow + 1f / Math.max(1, nockEnd - nockStart));
            draw = ease(clamp01((age - nockStart) / (float) Math.max(1, nockEnd - nockStart)));
            gatherSelf(0.6f);
            // string-ready click on quarters of the draw
            int span = Math.max(3, nockEnd - nockStart);
            for (int i = 1; i <= 3; i++) {
                if (age == nockStart + Math.round(span * i / 4f)) {
                    sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 0.9f + i * 0.22f);
                }
            }
            // faint motes rising from the bow
            if (age % 3 == 0) {
                mote(bowAt().add(jitter(0.35)), jitter(0.02).add(0, 0.02, 0), 12,
                        0.045f * scale, PALE_GREEN, FOREST, -0.002f, 0.95f);
            }
        }
        // ---- past the draw the string re-tightens after each loose ----
        if (age > nockEnd && age <= shotFirst + shotStep * ARROWS) {
            // After each loose resets the draw to 0, the string refills within about shotStep - 1
            // ticks, so the next arrow is drawn before it is loosed.
            draw = Math.min(1f, draw + 1f / Math.max(1, shotStep - 1));
        }

        // ---- loose + plant ----
        for (int i = 0; i < ARROWS; i++) {
            Arrow a = arrows.get(i);
            int shot = shotFirst + i * shotStep;
            // The loosed flag stops a second loose if the same tick is seen again.
            if (age == shot && !a.loosed) loose(a, i);
            // Using >= rather than == still lets an arrow land if its hit tick was skipped.
            if (a.loosed && !a.embedded && age >= a.hitAt) land(a, i);
        }
        // ---- bow eases off after the last arrow leaves ----
        if (age > shotFirst + shotStep * (ARROWS - 1)) {
            bow = Math.max(0f, bow - 0.12f);
        }

        // ---- wake leaves: the withering shafts shed a leaf every other tick ----
        if (age >= leafStart) {
            // Each embedded shaft withers from 0 to 1 across leafStart..leafEnd. Arrows that have
            // not landed yet are skipped and do not wither.
            float step = 1f / Math.max(1, leafEnd - leafStart);
            for (Arrow a : arrows) {
                if (!a.embedded) continue;
                float was = a.eaten;
                a.eaten = Math.min(1f, a.eaten + step);
                // A leaf is shed only while the shaft is still shrinking, on even ticks, and while
                // the pool is under MAX_LEAVES. This caps how many leaves exist at once.
                if (a.eaten > was && leaves.size() < MAX_LEAVES && age % 2 == 0) {
                    shedLeaf(a);
                }
            }
            if (age % 6 == 0) {
                sound(targetCenter, SoundEvents.AZALEA_LEAVES_BREAK, 0.34f, 1.1f + rnd.nextFloat() * 0.4f);
            }
        }
        // Leaves keep moving after shedding stops. Each one is removed LEAF_LIFE ticks after it
        // was born.
        for (Leaf l : leaves) stepLeaf(l);
        leaves.removeIf(l -> age - l.born >= LEAF_LIFE);
    }

    /** Start an arrow from its nock point toward the impact. */
    private void loose(Arrow a, int index) {
        a.loosed = true;
        a.shotAt = age;
        a.hitAt = age + FLIGHT;
        // The arrow leaves from wherever the nock sits at this tick, before the draw is reset
        // below. Resetting first would start it at the undrawn position.
        a.from = nockPoint(a, age);
        a.at = a.from;
        // each arrow takes its own small lane off the aim line so repeated hits don't stack in one spot
        a.spread = aroundAim(0).scale(a.lane * targetBox.getXsize() * 0.3)
                .add(0, (index - 1) * targetBox.getYsize() * 0.18, 0);
        float rise = 1f + index * 0.12f;
        // Pitch goes up with each arrow and is capped at 2.
        sound(source, SoundEvents.ARROW_SHOOT, 0.9f, Math.min(2f, 1.0f * rise));
        sound(source, SoundEvents.BREEZE_SHOOT, 0.45f, Math.min(2f, 1.2f * rise));
        thrustSelf(0f); // string snap jolts the shooter
        draw = 0f; // string eases off at the loose
    }

    /** Plant the head, lock it relative to the target box, and seat the hit. */
    private void land(Arrow a, int index) {
        a.embedded = true;
        // embed in target-relative space so the shaft stays glued if the entity is moving
        Vec3 c = targetBox.getCenter();
        Vec3 at = impactPoint.add(a.spread);
        a.rel = new Vec3(
                (at.x - c.x) / Math.max(0.3, targetBox.getXsize()),
                (at.y - c.y) / Math.max(0.3, targetBox.getYsize()),
                (at.z - c.z) / Math.max(0.3, targetBox.getZsize()));
        // The direction is fixed at landing, so the shaft keeps its angle even if the aim changes
        // later.
        a.into = dir;
        boolean last = (index == ARROWS - 1);
        sound(impactPoint, SoundEvents.ARROW_HIT, 0.95f, last ? 0.8f : 1.1f + index * 0.1f);
        sound(impactPoint, SoundEvents.AZALEA_LEAVES_BREAK, 0.6f, 1.3f);
        if (last) {
            volleyRingBorn = age;
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1f, 0.85f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.35f, 1.6f); // low thump
            traumaNear(0.6f, 28.0);
            strikeTarget(1.2f, React.SNAP);
        } else {
            strikeTarget(0.5f);
        }
        // plant cascade of leaf motes, the finisher the loudest
        int count = last ? 20 : 10;
        for (int i = 0; i < count; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            mote(impactPoint, out.scale(0.12 + rnd.nextDouble() * 0.2).add(0, 0.06, 0),
                    12 + rnd.nextInt(10), 0.055f * scale, rnd.nextInt(4) == 0 ? GOLD : LEAF, FOREST, 0.012f, 0.94f);
        }
    }

    /** Shed one leaf off a shaft's tail, drifting and settling toward the floor. */
    private void shedLeaf(Arrow a) {
        Leaf l = new Leaf();
        Vec3 tail = arrowTail(a);
        l.pos = tail.add(jitter(0.12));
        // Setting prev equal to pos means a new leaf does not smear out of some earlier position
        // on its first drawn frame.
        l.prev = l.pos;
        l.vel = new Vec3((rnd.nextDouble() - 0.5) * 0.05, 0.03 + rnd.nextDouble() * 0.02,
                (rnd.nextDouble() - 0.5) * 0.05);
        l.spin = rnd.nextDouble() * Math.PI * 2;
        l.flutter = (rnd.nextDouble() - 0.5) * 0.3;
        l.size = arrowLength() * (0.10f + rnd.nextFloat() * 0.07f);
        l.born = age;
        leaves.add(l);
    }

    private void stepLeaf(Leaf l) {
        l.prev = l.pos;
        l.spin += l.flutter;
        double sway = Math.sin(l.spin) * 0.016;
        // Side drift is damped by 0.9 each tick. Fall speed is capped at -0.02 per tick, which
        // gives the slow drift down.
        l.vel = new Vec3((l.vel.x + sway) * 0.9, Math.max(-0.02, l.vel.y - 0.0016),
                (l.vel.z - sway * 0.6) * 0.9);
        l.pos = l.pos.add(l.vel);
        // Leaves rest just above the target box's starting floor, so they don't sink into the
        // ground.
        if (l.pos.y < floorY + 0.05) l.pos = new Vec3(l.pos.x, floorY + 0.05, l.pos.z);
    }

    /** An arrow's resting point on the string: pulled back by the draw, one lane off the spine. */
    private Vec3 nockPoint(Arrow a, float t) {
        Vec3 side = aroundAim(0);
        Vec3 back = dir.scale(-arrowLength() * 0.55 * draw);
        return bowAt().add(side.scale(a.lane * bowRadius() * 0.42)).add(back)
                .add(0, Math.sin(t * 0.25 + a.lane) * 0.02, 0); // faint nock bob
    }

    /** Tail of an embedded arrow, derived live from the locked head (world space). */
    private Vec3 arrowTail(Arrow a) {
        // The shaft shortens from the tail toward the head as it withers. At eaten = 0.5, only
        // half the arrow length remains.
        return arrowHead(a).subtract(a.into.scale(arrowLength() * (1f - a.eaten)));
    }

    /** Embedded head in world space, from the target-relative lock. */
    private Vec3 arrowHead(Arrow a) {
        Vec3 c = targetBox.getCenter();
        return c.add(a.rel.x * targetBox.getXsize(), a.rel.y * targetBox.getYsize(),
                a.rel.z * targetBox.getZsize());
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float len = arrowLength();

        // ---- shadow foot: the heel dropping onto the target with a leaf-lit sole ----
        if (heel > 0.02f) {
            // During the render the tick is capped at kickLand, so the fading foot stays on the
            // target instead of dropping further.
            Vec3 sole = heelSole(Math.min(t, kickLand));
            float r = (float) Math.max(0.45, targetBox.getXsize() * 0.42);
            // shin shaft rising from the sole, with a faint outer shell
            Vec3 shin = sole.add(0, r * 3.4, 0);
            FxGeometry.cylinder(buffer, cam, sole, shin, r, r * 0.55f, HEEL_SIDES,
                    PALE_GREEN, FOREST, 0.55f * heel * fade, 0.1f * heel * fade);
            FxGeometry.cylinder(buffer, cam, sole, shin.add(0, r * 0.8, 0), r * 1.35f, r * 0.7f, HEEL_SIDES,
                    LEAF, FOREST, 0.18f * heel * fade, 0f);
            // sole contact disc
            FxGeometry.disc(buffer, cam, sole, UP, r * 1.05f, HEEL_SIDES + 4, PALE_GREEN, FOREST,
                    0.75f * heel * fade, 0.15f * heel * fade);
        }
        // plant shockwave ring from the moment the heel lands
        if (kickRingBorn >= 0f) {
            // Both rings last RING_LIFE ticks. Their radius grows and their alpha and width shrink
            // linearly.
            float life = (t - kickRingBorn) / RING_LIFE;
            if (life >= 0f && life < 1f) {
                Vec3 g = ground();
                float rr = (float) (targetBox.getXsize() * 0.5 + 5.5 * life);
                FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, rr, 0.45f * (1f - life),
                        LEAF, 0.55f * (1f - life) * fade, 30);
                FxGeometry.ring(buffer, cam, g.x, g.y + 0.06, g.z, rr * 0.55f, 0.25f * (1f - life),
                        PALE_GREEN, 0.4f * (1f - life) * fade, 24);
            }
        }

        // ---- bow: a leaf-limb arc with the string pulled back by the draw ----
        if (bow > 0.02f) {
            Vec3 at = bowAt();
            Vec3 side = aroundAim(0);
            Vec3 up = side.cross(dir);
            // Falls back to world up when the side vector runs parallel to the aim, where the
            // cross product would be degenerate.
            up = up.lengthSqr() < 1e-6 ? UP : up.normalize();
            float r = bowRadius();
            // the limb: a smooth arc
            Vec3[] limb = new Vec3[BOW_POINTS];
            for (int i = 0; i < BOW_POINTS; i++) {
                double k = i / (double) (BOW_POINTS - 1);
                double ang = (k - 0.5) * 2.2;
                limb[i] = at.add(up.scale(Math.sin(ang) * r))
                        .add(dir.scale(Math.cos(ang) * r * 0.42)); // belly bows forward
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, limb, r * 0.1f, r * 0.1f,
                    FOREST, LEAF, 0.55f * bow * fade, 0.55f * bow * fade);
            // taut string from limb tip to the drawn nock
            Vec3 nock = at.subtract(dir.scale(len * 0.55 * draw));
            FxGeometry.segment(buffer, cam, camLeft, camUp, limb[0], nock, r * 0.045f, PALE_GREEN, 0.75f * bow * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, limb[BOW_POINTS - 1], nock, r * 0.045f,
                    PALE_GREEN, 0.75f * bow * fade);
        }

        // ---- arrows: stuck (eaten shafts), in flight, and nocked on the string ----
        for (Arrow a : arrows) {
            if (a.embedded) {
                // A shaft is treated as gone at 0.99, so a sliver of almost zero length is never
                // drawn.
                if (a.eaten >= 0.99f) continue; // shaft fully withered
                Vec3 head = arrowHead(a);
                Vec3 tail = arrowTail(a);
                // The fletching is dropped once the shaft is more than 60% withered.
                arrow(buffer, cam, camLeft, camUp, tail, head, len * 0.055f, 0.9f * fade, a.eaten < 0.6f);
                continue;
            }
            if (a.loosed) {
                // Uses the partial tick t, so the arrow moves smoothly between ticks. k reaches 1
                // exactly at hitAt, where land takes over.
                float k = clamp01((t - a.shotAt) / (float) FLIGHT); // flight progress toward the impact
                Vec3 head = a.from.lerp(impactPoint.add(a.spread), k);
                Vec3 tail = head.subtract(dir.scale(len));
                arrow(buffer, cam, camLeft, camUp, tail, head, len * 0.055f, fade, true);
                // leaf-wake dragging behind the flight
                Vec3[] trail = {tail.subtract(dir.scale(len * 1.6 * k)), tail, head};
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, trail, len * 0.02f, len * 0.09f,
                        FOREST, LEAF, 0f, 0.45f * fade);
                continue;
            }
            // Nocked arrows that have not been loosed are only drawn while the bow is visible.
            if (bow > 0.02f) {
                Vec3 tail = nockPoint(a, t);
                arrow(buffer, cam, camLeft, camUp, tail, tail.add(dir.scale(len)), len * 0.055f,
                        0.85f * bow * fade, true);
            }
        }

        // ---- finisher volley: ring + leaf scatter off the last plant + spinning glint ----
        if (volleyRingBorn >= 0f) {
            float life = (t - volleyRingBorn) / RING_LIFE;
            if (life >= 0f && life < 1f) {
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                        (float) (targetBox.getXsize() * 0.4 + 3.0 * life), 0.22f * (1f - life),
                        PALE_GREEN, 0.6f * (1f - life) * fade, 22);
                float spray = (float) Math.max(0.35, targetBox.getXsize() * 0.5);
                for (int i = 0; i < VOLLEY_LEAVES; i++) {
                    double a = (i / (double) VOLLEY_LEAVES) * Math.PI * 2 + life * 1.2;
                    Vec3 fwd = aroundAim(a);
                    Vec3 blade = fwd.cross(dir);
                    blade = blade.lengthSqr() < 1e-6 ? UP : blade.normalize();
                    Vec3 seat = impactPoint.add(fwd.scale(spray * (0.4 + 2.2 * life)));
                    leaf(buffer, cam, seat, fwd, blade, len * 0.16f, LEAF, GOLD, 0.75f * (1f - life) * fade);
                }
                FxGeometry.starBurst(buffer, cam, camLeft, camUp,
                        impactPoint.x, impactPoint.y, impactPoint.z,
                        GLINT_R, GLINT_R * 0.3f, 6, LEAF, GOLD, GLINT_A * (1f - life) * fade, t * 0.2f);
            }
        }

        // ---- wake leaves tumbling down ----
        double pt = Math.max(0, Math.min(1, t - age));
        for (Leaf l : leaves) {
            float life = (t - l.born) / LEAF_LIFE;
            if (life < 0f || life >= 1f) continue;
            Vec3 at = l.prev.lerp(l.pos, pt);
            double spin = l.spin + l.flutter * pt;
            Vec3 fwd = new Vec3(Math.cos(spin), Math.sin(spin * 0.7) * 0.4, Math.sin(spin)).normalize();
            Vec3 side = fwd.cross(UP);
            // The spin direction can point straight up, which would make the cross product zero.
            // In that case x is used as the spread axis.
            side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
            float a = (1f - life) * 0.85f * fade;
            leaf(buffer, cam, at, fwd, side, l.size, LEAF, GOLD, a);
        }
    }

    /**
     * One arrow segment tail->head: dark shaft with a pale core, a leaf-green head fading to white,
     * and (only while it still has them) a three-blade fletching whorl just forward of the nock.
     */
    private void arrow(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                       Vec3 tail, Vec3 head, float r, float alpha, boolean fletched) {
        Vec3 axis = head.subtract(tail);
        // Nothing is drawn for an arrow of zero length, so normalize never has to divide by zero.
        if (axis.lengthSqr() < 1e-6) return;
        Vec3 unit = axis.normalize();
        // shaft: dark outer wood with a pale inner core, up to the neck of the head
        Vec3 neck = head.subtract(unit.scale(axis.length() * 0.18));
        FxGeometry.cylinder(buffer, cam, tail, neck, r, r * 0.75f, SHAFT_SIDES, SHAFT_DARK, LEAF, alpha, alpha);
        FxGeometry.cylinder(buffer, cam, tail, neck, r * 0.35f, r * 0.28f, SHAFT_SIDES, PALE_GREEN, WHITE_FLETCH,
                alpha, alpha);
        // leaf-green point fading to a white tip
        FxGeometry.shard(buffer, cam, neck, head, r * 1.5f, LEAF, WHITE_FLETCH, alpha);
        if (!fletched) return;
        // fletching whorl: three blades fanned around the shaft near the nock
        Vec3 side = unit.cross(UP);
        // Same guard for an arrow pointing straight up or down.
        side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 other = unit.cross(side).normalize();
        for (int i = 0; i < FLETCHES; i++) {
            double ang = (i / (double) FLETCHES) * Math.PI * 2;
            Vec3 out = side.scale(Math.cos(ang)).add(other.scale(Math.sin(ang)));
            Vec3 root = tail.add(unit.scale(axis.length() * 0.06));
            FxGeometry.shard(buffer, cam, root, root.add(out.scale(r * 2.6)).add(unit.scale(-r * 1.2)),
                    r * 0.5f, WHITE_FLETCH, PALE_GREEN, alpha * 0.9f);
        }
    }

    /**
     * One two-lobed leaf at {@code at}: length {@code len} along {@code fwd}, spread along
     * {@code side}, body at {@code color}, rim at {@code rim}. Used for shed leaves and the
     * volley scatter.
     */
    private static void leaf(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 fwd, Vec3 side,
                             float len, int color, int rim, float alpha) {
        Vec3 tip = at.add(fwd.scale(len));
        Vec3 mid = at.add(fwd.scale(len * 0.45));
        // Assumes fwd and side are not parallel. Both callers pass a side built by a cross product
        // with fwd, or a guarded fallback.
        Vec3 fold = fwd.cross(side).normalize().scale(len * 0.12);
        // two lobes, one to each side, lifted slightly along the fold
        Vec3 wingA = mid.add(side.scale(len * 0.34)).add(fold);
        Vec3 wingB = mid.subtract(side.scale(len * 0.34)).add(fold);
        FxGeometry.quadShaded(buffer, cam,
                at.x, at.y, at.z, rim, alpha * 0.8f,
                wingA.x, wingA.y, wingA.z, color, alpha,
                tip.x, tip.y, tip.z, rim, alpha * 0.7f,
                mid.x, mid.y, mid.z, color, alpha);
        FxGeometry.quadShaded(buffer, cam,
                at.x, at.y, at.z, rim, alpha * 0.8f,
                wingB.x, wingB.y, wingB.z, color, alpha,
                tip.x, tip.y, tip.z, rim, alpha * 0.7f,
                mid.x, mid.y, mid.z, color, alpha);
    }

    private static float ease(float k) {
        // Smoothstep: it starts and ends with zero slope. For example, ease(0.5) = 0.5 and
        // ease(0.25) = 0.15625.
        return k * k * (3f - 2f * k);
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }
}
