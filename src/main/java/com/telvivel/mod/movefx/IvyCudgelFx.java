package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Ivy Cudgel: a vine-wrapped bough grows out of the grip, is swung down at the
// impact point, dents the floor and sprouts vines around the dent. Five beats:
//   1. GROW   - the bough rises with a creeper spiral, leaves and tendrils.
//   2. SWING  - the head comes down, trailing a sap wake and shedding leaves.
//   3. PLANT  - the hit: debris burst, floor dent with clods, vines and a
//               corona of leaf shards around the point.
//   4. LINGER - the body braces while the floor rustles.
//   5. UNWIND - the wrap peels back toward the grip and the knot shrinks away.
final class IvyCudgelFx extends AbstractMoveFx {

    // Palette - forest over bark over dirt.
    private static final int VINE = 0xFF2F7A32;
    private static final int VINE_DEEP = 0xFF15401A;
    private static final int LEAF = 0xFF66B93F;
    private static final int LEAF_PALE = 0xFFB6E27A;
    private static final int SAP = 0xFFDDF7A0;
    private static final int WOOD = 0xFF5E4325;
    private static final int WOOD_DARK = 0xFF2C1E10;
    private static final int SOIL = 0xFF3A2C1E;
    private static final int DENT = 0xFF1E160E;

    // ---- beat boundaries (ticks) ----
    private static final int GROW_END = 16;       // creeper stalks finish unfurling up the bough
    private static final int SWING_START = 16;    // the head comes down
    private static final int CONTACT_TICK = 28;   // point meets the floor
    private static final int HIT_END = 38;        // dent held, vines standing
    private static final int UNWIND_START = 38;   // stalks lose grip, start to fall back
    private static final int UNWIND_END = 52;     // stalks gone
    private static final int KNOT_DROP = 48;      // the knot starts shrinking away
    private static final int MOVE_END = 54;       // core retires

    private static final float FOLLOW_TICKS = 8f;
    private static final float WRAP_TURNS = 3.2f;    // spiral revolutions down the haft
    private static final int WRAP_STRANDS = 2;       // twin creeper stalks
    private static final int WRAP_POINTS = 14;
    private static final int HAFT_JOINTS = 4;
    private static final int HAFT_SIDES = 6;
    private static final int LEAF_STATIONS = 6;
    private static final int WAKE_POINTS = 8;
    private static final double WAKE_MIN_SPAN_SQ = 0.09; // ribbon needs real shape
    private static final int TENDRILS = 3;
    private static final int UNWIND_STRANDS = 5;
    private static final int UNWIND_TENDRILS = 4;
    private static final int VINES = 7;
    private static final int VINE_JOINTS = 4;
    private static final int VINE_SPURS = 3;
    private static final float VINE_HOLD = 6f;        // vines hold before withering
    private static final float VINE_WITHDRAW = 6f;
    private static final int MAX_DEBRIS = 46;
    private static final int DEBRIS_LIFE = 40;
    private static final int CLODS = 6;
    private static final int DENT_SIDES = 14;
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Debris {
        Vec3 pos, prev, vel, along;   // along = long axis; spin turns it
        double spin;
        float size;
        int age, life;
        boolean splinter, down;       // down = fallen, lies flat and stops moving
    }

    private static final class Clod {
        Vec3 at;
        double yaw;
        float size;
        long seed;
    }

    private final Entity user;
    private final Deque<Vec3> wake = new ArrayDeque<>();
    private final List<Debris> debris = new ArrayList<>();
    private final List<Clod> clods = new ArrayList<>();
    private final List<Vec3[]> vines = new ArrayList<>();

    private Vec3 swingPoint;     // where the swing aims (locked when the swing starts)
    private Vec3 dentAt;         // where the floor was struck (locked at impact)
    private float dentR, coronaR;
    private float shock;         // 1 at impact -> 0
    private boolean packed, swung, landed;
    private int lastAdvanced = -1;

    IvyCudgelFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
    }

    // ---- geometry ----

    private AABB body() {
        // With no live user the body is a fixed box around the source, 1.2 wide and 1.5 tall, so
        // the derived sizes stay defined after the user is removed.
        return user != null && !user.isRemoved()
                ? drawnBox(user) : new AABB(source.subtract(0.6, 1, 0.6), source.add(0.6, 0.5, 0.6));
    }

    // Aim-independent ground beneath the start, never below a floor derived from
    // the body size.
    private double fieldY() {
        // The floor sits at least one block below the source and deeper for larger bodies. A body
        // of size 2 puts it 2.8 below.
        double floor = source.y - Math.max(1.0, body().getSize() * 1.4);
        // The target's foot is used only when it lies between that floor and 0.4 below the source.
        // This keeps the ground from jumping when the aim moves.
        return Math.max(floor, Math.min(targetBox.minY, source.y - 0.4));
    }

    // Where the hands grip the bough, kept above the ground so the haft never
    // dips below its own landing.
    private Vec3 grip() {
        Vec3 hands = orbAnchor(source);
        // The grip is lifted to 0.7 above fieldY so a low anchor cannot put the haft base under
        // the landing.
        return new Vec3(hands.x, Math.max(fieldY() + 0.7, hands.y), hands.z);
    }

    private double clubLength() {
        // The minimum is 2.6. A body of size 2 gives 4.2.
        return Math.max(2.6, body().getSize() * 2.1);
    }

    private float haftRadius() {
        // The haft radius is 7.5% of the club length with a floor of 0.14. A length of 4.2 gives
        // 0.315.
        return (float) Math.max(0.14, clubLength() * 0.075);
    }

    // The club's working reach: the rest length until the blow is in flight, then
    // it swells to the real grip-to-point distance so the point lands on the dent.
    private double clubReach(float f) {
        double rest = clubLength();
        // far never drops below the rest length, so the club only lengthens toward the target and
        // never shrinks to reach a near point.
        double far = Math.max(rest, hit().distanceTo(grip()));
        // swingK can overshoot to 1.12 after contact, so it is clamped here to stop the reach
        // running past the dent.
        double k = Math.max(0, Math.min(1, swingK(f)));
        return rest + (far - rest) * k;
    }

    private Vec3 hit() {
        return swingPoint != null ? swingPoint : impactPoint;   // target centre until the swing locks it
    }

    private static Vec3[] frame(Vec3 axis) {
        // A zero axis falls back to UP so normalize never divides by zero.
        Vec3 a = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
        // The helper switches to X when the axis is within about 26 degrees of vertical, because a
        // cross product with a nearly parallel vector would collapse.
        Vec3 u = a.cross(Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0));
        u = u.lengthSqr() < 1.0e-9 ? new Vec3(1, 0, 0) : u.normalize();
        return new Vec3[]{u, a.cross(u).normalize()};
    }

    // Rest pose: upright, leaning back away from the aim direction.
    private Vec3 restAxis() {
        // The axis leans back by 0.55 of the horizontal aim. With dir pointing along +X it is
        // (-0.55, 1, 0) before normalizing.
        Vec3 a = new Vec3(-dir.x * 0.55, 1, -dir.z * 0.55);
        return a.lengthSqr() < 1.0e-6 ? UP : a.normalize();
    }

    private Vec3 strikeAxis() {
        Vec3 a = hit().subtract(grip());
        // When the grip sits on the hit point, the fallback aims forward and down along dir.
        return a.lengthSqr() < 1.0e-6 ? new Vec3(dir.x, -0.5, dir.z).normalize() : a.normalize();
    }

    // One driver for the downswing: a gather hold, then the fall (ease-in - the
    // whole point of a swing is to land fast), then an over-rotated settle.
    private float swingK(float f) {
        // The value holds at 0 through the whole grow beat, so the club stays in its rest pose
        // until SWING_START.
        if (f <= GROW_END) return 0;
        if (f < CONTACT_TICK) {
            // Over the 12 ticks from 16 to 28 the value is quadratic. At tick 22 k is 0.5 and the
            // result is 0.25, so most of the travel happens late.
            float k = (f - GROW_END) / (CONTACT_TICK - GROW_END);
            return k * k;
        }
        float after = Math.min(1, (f - CONTACT_TICK) / FOLLOW_TICKS);
        // After contact the value rises to 1.12 at 4 ticks past contact and settles back to 1 at
        // 8. The overshoot carries clubAxis past the strike axis.
        return 1 + 0.12f * (float) Math.sin(after * Math.PI);
    }

    private Vec3 clubAxis(float f) {
        float k = swingK(f);
        // This is a linear blend followed by renormalizing, not a slerp. With k above 1 the rest
        // axis gets a negative weight, which produces the over-rotation.
        Vec3 a = restAxis().scale(1 - k).add(strikeAxis().scale(k));
        return a.lengthSqr() < 1.0e-6 ? UP : a.normalize();
    }

    // How much of the bough has grown out: smoothstep up over the grow beat,
    // then withdrawn as the stalks unwind.
    private float clubGrown(float f) {
        float out = Math.max(0, Math.min(1, f / GROW_END));
        // Smoothstep reaches 0.5 at tick 8 and 1 at GROW_END.
        out = out * out * (3 - 2 * out);                       // smoothstep growth
        // The withdrawal runs from HIT_END to UNWIND_END, 14 ticks, and reaches 0 at tick 52.
        float back = Math.max(0, Math.min(1, (f - HIT_END) / (UNWIND_END - HIT_END)));
        return out * (1 - back);
    }

    // How much the creeper has wound the haft: full spiral while it is out and
    // swinging, easing off during the unwind.
    private float wrapTurns(float f) {
        float back = Math.max(0, Math.min(1, (f - HIT_END) / (UNWIND_END - HIT_END)));
        // The wrap never fully unwinds. At the end of the unwind 15% of the turns remain, which is
        // 0.48 revolutions.
        return WRAP_TURNS * (1 - back * 0.85f);
    }

    private Vec3 headAt(float f) {
        return grip().add(clubAxis(f).scale(clubReach(f) * clubGrown(f)));
    }

    private Vec3 onClub(float f, double u) {
        return grip().add(clubAxis(f).scale(clubReach(f) * clubGrown(f) * u));
    }

    private float unwindK(float f) {
        return Math.max(0, Math.min(1, (f - UNWIND_START) / (UNWIND_END - UNWIND_START)));
    }

    // The knot swells in with the growth, holds through the hit, then shrinks
    // away after KNOT_DROP.
    private float knotScale(float f) {
        if (f <= HIT_END) {
            // This is the same smoothstep as the growth, so the knot and the bough come in
            // together.
            float k = Math.max(0, Math.min(1, f / GROW_END));
            return k * k * (3 - 2 * k);
        }
        if (f <= KNOT_DROP) return 1;
        // The knot shrinks linearly over the 6 ticks from KNOT_DROP to MOVE_END and reaches 0 at
        // tick 54.
        return Math.max(0, 1 - (f - KNOT_DROP) / (float) (MOVE_END - KNOT_DROP));
    }

    // How grown the floor vines are: they rise just after the point lands,
    // hold, then wither.
    private float vineK(float f) {
        if (f < CONTACT_TICK) return 0;
        // The vines grow in over 2 ticks from contact.
        float in = Math.min(1, (f - CONTACT_TICK) / 2f);
        // The withering starts at tick 36 and ends at tick 42. The literals here do not follow
        // VINE_HOLD or VINE_WITHDRAW.
        float out = Math.max(0, 1 - (f - 36) / 6f);
        return in * out;
    }

    // Creeper wound down the haft: a spiral in the axis frame whose radius widens
    // toward the head. Each strand is phase-offset so the strands braid, and the
    // phase drifts with time so the wrap appears to crawl.
    private Vec3[] wrapPoints(Vec3 g, Vec3 axis, double len, float f, int strand, int of) {
        Vec3[] fr = frame(axis);
        float r = haftRadius();
        float turns = wrapTurns(f);
        // The strands sit evenly around the haft, with two strands half a turn apart. The 0.05 per
        // tick drift makes the wrap appear to crawl.
        double phase = Math.PI * 2 / of * strand + f * 0.05;
        Vec3[] pts = new Vec3[WRAP_POINTS];
        for (int i = 0; i < WRAP_POINTS; i++) {
            double u = i / (double) (WRAP_POINTS - 1);
            double a = phase + u * turns * Math.PI * 2;
            // The radius grows from 1.25 to 2.2 times the haft radius between grip and head.
            double rr = r * (1.25 + 0.95 * u);
            pts[i] = g.add(axis.scale(len * u))
                    .add(fr[0].scale(Math.cos(a) * rr)).add(fr[1].scale(Math.sin(a) * rr));
        }
        return pts;
    }

    // ---- core ----

    @Override
    protected void onTick() {
        // The shock decays every tick, including during grow. It reaches about 0.03 after 20
        // ticks, which is where drawShock stops.
        shock *= 0.84f;

        // 1. GROW - the bough rises out of the grip, the wood creaks.
        if (age <= GROW_END) {
            gatherSelf(0.8f);
            if (age == 1) {
                sound(grip(), SoundEvents.CAVE_VINES_BREAK, 0.85f, 0.55f);
                sound(grip(), SoundEvents.ROOTED_DIRT_BREAK, 0.65f, 0.6f);
                sound(grip(), SoundEvents.MOSS_BREAK, 0.55f, 0.75f);
            }
            if (age % 3 == 0) {
                sound(grip(), SoundEvents.VINE_STEP, 0.45f, 0.6f + age * 0.04f);   // creak, rising with the growth
                sound(headAt(age), SoundEvents.CHORUS_FLOWER_GROW, 0.35f, 0.8f + age * 0.05f);
            }
            // This fires at tick 14, two ticks before the grow beat ends.
            if (age == GROW_END - 2) {
                sound(headAt(age), SoundEvents.WOOD_PLACE, 0.8f, 0.55f);            // knot seats on the bough
                sound(headAt(age), SoundEvents.BONE_MEAL_USE, 0.55f, 0.75f);
            }
            if (!hasHands()) {
                for (int i = 0; i < 2; i++) {
                    double u = rnd.nextDouble();
                    Vec3 on = onClub(age, u);
                    mote(on.add(jitter(0.12)), jitter(0.03).add(0, 0.02, 0), 9 + rnd.nextInt(5),
                            0.045f * scale, SAP, LEAF, -0.002f, 0.94f);
                }
            }
            // The packed flag makes the seat sound fire once, even if the tick repeats at
            // GROW_END.
            if (!packed && age == GROW_END) {
                packed = true;
                sound(headAt(age), SoundEvents.WOOD_BREAK, 0.7f, 0.5f);
            }
            // Every grow tick returns here, so the swing setup below first runs at tick 17.
            return;
        }

        // 2. SWING - the downswing toward the point.
        if (!swung) {
            swung = true;
            // The swing point is locked once. From here on hit() stops following the target, so
            // the club aims at a fixed spot.
            swingPoint = impactPoint;
            // The wake only collects points before contact. Each tick the newest head is pushed to
            // the front and it is capped at WAKE_POINTS, so the ribbon runs from newest to oldest.
            thrustSelf(0);
            sound(grip(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.6f);
            sound(grip(), SoundEvents.BREEZE_WHIRL, 0.8f, 0.55f);           // the whip behind the point
            sound(grip(), SoundEvents.AZALEA_LEAVES_BREAK, 0.6f, 0.65f);    // hissing through leaves
        }
        if (age < CONTACT_TICK) {
            Vec3 head = onClub(age, 1.0);
            wake.addFirst(head);
            while (wake.size() > WAKE_POINTS) wake.removeLast();
            if (age % 2 == 0) {
                sound(head, SoundEvents.BREEZE_WHIRL, 0.4f, 0.7f + (age - GROW_END) * 0.06f);
            }
            if (!hasHands()) {
                shed(head, 2, false);               // leaves tear off along the whip
                for (int i = 0; i < 2; i++) {
                    mote(head.add(jitter(0.25)), clubAxis(age).scale(-0.08).add(jitter(0.05)),
                            8 + rnd.nextInt(5), 0.05f * scale, LEAF_PALE, VINE, 0.004f, 0.94f);
                }
            }
            return;
        }

        // 3. PLANT - the floor takes the blow, the dent and the vines form.
        if (!landed) {
            landed = true;
            shock = 1;
            // This guards a landing that happens without a prior swing tick.
            if (swingPoint == null) swingPoint = impactPoint;
            strikeTarget(1.6f, React.RATTLE);
            traumaNear(0.72f, 38);
            sound(hit(), SoundEvents.WOOD_BREAK, 1.0f, 0.5f);
            sound(hit(), SoundEvents.MACE_SMASH_GROUND, 0.95f, 0.7f);       // the floor taking it
            sound(hit(), SoundEvents.PLAYER_ATTACK_CRIT, 0.9f, 0.6f);
            sound(hit(), SoundEvents.AZALEA_LEAVES_BREAK, 0.85f, 0.55f);
            sound(ground(), SoundEvents.ROOTED_DIRT_BREAK, 0.7f, 0.5f);     // the floor giving way
            shed(hit(), 26, true);
            // dentFloor must run before growVines so the vines use the locked dentAt for their
            // feet.
            dentFloor();
            growVines();
            sound(hit(), SoundEvents.CAVE_VINES_BREAK, 0.85f, 0.45f);
            sound(dentAt, SoundEvents.HANGING_ROOTS_PLACE, 0.75f, 0.5f);
            for (int i = 0; i < 30; i++) {          // sap and leaf burst around the point
                // The burst direction is a horizontal ring around the aim, jittered and then
                // normalized. The speed is 0.24 to 0.66 plus 0.14 upward.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
                mote(hit(), out.scale(0.24 + rnd.nextDouble() * 0.42).add(0, 0.14, 0),
                        14 + rnd.nextInt(12), 0.07f * scale,
                        rnd.nextBoolean() ? SAP : LEAF_PALE, VINE, 0.028f, 0.95f);
            }
            for (int i = 0; i < 12; i++) {          // soil dust kicked up from the bite
                puff(ground().add(jitter(0.8)).add(0, 0.12, 0), new Vec3(0, 0.06, 0).add(jitter(0.05)),
                        26 + rnd.nextInt(12), 0.42f, 0.055f, SOIL, 0.34f);
            }
            // The landing runs once and returns, so the linger beat starts on the following tick.
            return;
        }

        // 4. LINGER - the body braces; every fourth tick the grass rustles nearby.
        if (age < UNWIND_START) {
            braceSelf(0.45f);
            if (age % 4 == 0) {
                sound(ground().add(jitter(1.2)), SoundEvents.GRASS_BREAK, 0.35f, 0.85f + rnd.nextFloat() * 0.4f);
            }
            return;
        }

        // 5. UNWIND - the stalks let go, leaves drop, the knot shrinks away.
        if (age == UNWIND_START) {
            sound(grip(), SoundEvents.VINE_BREAK, 0.7f, 0.55f);             // the binding letting go
            sound(grip(), SoundEvents.HANGING_ROOTS_BREAK, 0.55f, 0.65f);
        }
        // On even ticks from 38 to 50 the fibres part, giving 7 rounds of sounds and motes.
        if (age < UNWIND_END && (age - UNWIND_START) % 2 == 0) {
            Vec3 g = grip();
            sound(g, SoundEvents.VINE_BREAK, 0.34f, 0.8f + rnd.nextFloat() * 0.35f);    // fibres parting
            sound(g, SoundEvents.AZALEA_LEAVES_BREAK, 0.26f, 1.1f + rnd.nextFloat() * 0.3f); // dried leaves shredding
            if (!hasHands()) {
                for (int i = 0; i < 3; i++) {
                    Vec3 on = onClub(age, rnd.nextDouble());
                    mote(on.add(jitter(0.18)), jitter(0.05).add(0, 0.02, 0), 12 + rnd.nextInt(6),
                            0.05f * scale, LEAF, VINE_DEEP, 0.004f, 0.95f);
                }
            }
        }
        if (age == KNOT_DROP) {
            sound(grip(), SoundEvents.WOOD_BREAK, 0.6f, 0.7f);
            sound(grip(), SoundEvents.CAVE_VINES_BREAK, 0.55f, 0.85f);
        }
    }

    @Override
    protected void onMissed() {
        // This clears the floor only if the blow never landed. A dent that already formed stays.
        if (!landed) {
            swingPoint = impactPoint;
            clods.clear();                          // no dent, no vines
            vines.clear();
            dentAt = null;
        }
    }

    // Tear leaves/splinters off a point: a wide fast scatter when burst, a light
    // trailing flutter otherwise.
    private void shed(Vec3 at, int count, boolean burst) {
        // The shed stops at MAX_DEBRIS. Once the list is full, extra leaves are dropped without
        // notice.
        for (int i = 0; i < count && debris.size() < MAX_DEBRIS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Debris d = new Debris();
            // About a quarter of the pieces are wood splinters, which fall faster and drag less.
            d.splinter = rnd.nextInt(4) == 0;
            d.pos = at.add(jitter(burst ? 0.55 : 0.3));
            d.prev = d.pos;
            double power = burst ? 0.26 + rnd.nextDouble() * 0.34 : 0.08 + rnd.nextDouble() * 0.14;
            d.vel = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(power)
                    .add(0, (burst ? 0.2 : 0.07) + rnd.nextDouble() * 0.18, 0);
            d.along = jitter(1).normalize();
            d.size = (float) (d.splinter ? 0.24 + rnd.nextDouble() * 0.16 : 0.30 + rnd.nextDouble() * 0.26);
            d.spin = (rnd.nextDouble() - 0.5) * 0.3;
            d.life = DEBRIS_LIFE;
            debris.add(d);
        }
    }

    // The dent: locks its centre and radii on the floor and scatters clods
    // around its rim.
    private void dentFloor() {
        Vec3 at = ground();
        // The dent sits at the ground's x and z but at fieldY height, so it matches where debris
        // lands.
        dentAt = new Vec3(at.x, fieldY(), at.z);
        dentR = (float) Math.max(0.9, targetBox.getSize() * 0.8);
        coronaR = (float) Math.max(1.2, targetBox.getSize() * 1.4);
        for (int i = 0; i < CLODS; i++) {
            // The six clods are spaced 60 degrees apart with up to 0.4 radians of jitter, which
            // covers the full rim.
            double a = Math.PI / 3 * i + rnd.nextDouble() * 0.4;
            Clod c = new Clod();
            c.at = MoveFxDraw.onFlatRing(new Vec3(dentAt.x, dentAt.y + 0.08, dentAt.z),
                    (float) (dentR * (0.9 + rnd.nextDouble() * 0.35)), a);
            c.yaw = rnd.nextDouble() * Math.PI * 2;
            c.size = (float) (0.16 + rnd.nextDouble() * 0.12);
            c.seed = rnd.nextLong();
            clods.add(c);
        }
    }

    // Vines arching from the point down to feet spread around the dent, each
    // bowed outward (randomised once, then kept).
    private void growVines() {
        Vec3 from = hit();
        // When no dent exists, the vines use the same fieldY floor under the ground point.
        Vec3 floor = dentAt != null ? dentAt : new Vec3(ground().x, fieldY(), ground().z);
        double r = Math.max(1.1, targetBox.getSize() * 1.15);
        for (int i = 0; i < VINES; i++) {
            double a = Math.PI * 2 / VINES * i + rnd.nextDouble() * 0.35;
            Vec3 foot = MoveFxDraw.onFlatRing(floor, (float) (r * (0.85 + rnd.nextDouble() * 0.5)), a);
            Vec3 bowOut = aroundAim(a);
            Vec3[] pts = new Vec3[VINE_JOINTS + 1];
            for (int j = 0; j <= VINE_JOINTS; j++) {
                double u = j / (double) VINE_JOINTS;
                // The vine bulges most at its middle, by 0.3 of the ring radius, and lifts 22% of
                // that upward.
                double bow = Math.sin(u * Math.PI) * r * 0.3;   // belly bulges outward mid-length
                pts[j] = from.lerp(foot, u).add(bowOut.scale(bow)).add(0, bow * 0.22, 0);
            }
            vines.add(pts);
        }
    }

    private void advanceDebris() {
        for (Iterator<Debris> it = debris.iterator(); it.hasNext(); ) {
            Debris d = it.next();
            d.prev = d.pos;
            if (!d.down) {
                // A splinter gains 0.028 of gravity per tick and keeps 97% of its speed. A leaf
                // gains 0.014 and keeps 91%, so it flutters down.
                d.vel = d.vel.add(0, d.splinter ? -0.028 : -0.014, 0).scale(d.splinter ? 0.97 : 0.91);
                d.pos = d.pos.add(d.vel);
                double c = Math.cos(d.spin), s = Math.sin(d.spin);        // tumble about UP
                // The long axis turns about UP by spin, and its vertical part decays by 6% per
                // tick, so the pieces slowly flatten.
                d.along = new Vec3(d.along.x * c - d.along.z * s, d.along.y * 0.94,
                        d.along.x * s + d.along.z * c).normalize();
                // Landing is judged against fieldY, which is re-evaluated every tick, so the floor
                // follows the body.
                if (d.pos.y <= fieldY() + 0.06) {
                    d.down = true;                  // lands: from here it lies still
                    d.pos = new Vec3(d.pos.x, fieldY() + 0.05, d.pos.z);
                    d.along = new Vec3(d.along.x, 0.06, d.along.z).normalize(); // flat on the dirt
                }
            }
            // Fallen pieces still age out after DEBRIS_LIFE ticks.
            if (++d.age >= d.life) it.remove();
        }
    }

    // ---- additive pass ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float f) {
        // Debris advances once per game tick even though renderCore runs every frame. Frames in
        // between interpolate through prev.
        if (age != lastAdvanced) {
            lastAdvanced = age;
            advanceDebris();
        }
        float grown = clubGrown(f);
        // Below 2% growth the club is too small to draw.
        if (grown > 0.02f) {
            Vec3 g = grip();
            Vec3 axis = clubAxis(f);
            double len = clubReach(f) * grown;
            drawSeam(buffer, cam, camLeft, camUp, g, axis, len, f, grown);
        }
        drawWake(buffer, cam, camLeft, camUp, f);
        drawShock(buffer, cam, camLeft, camUp);
    }

    // The glowing growth: edge flows along the held item when there are hands,
    // otherwise glowing ribbons along the wrap and a flare at the head. Both
    // brighten with the swing.
    private void drawSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          Vec3 g, Vec3 axis, double len, float f, float grown) {
        float drive = Math.max(0, Math.min(1, swingK(f)));      // the stroke flares it
        // The glow stays at 0.25 while the club is idle and rises to 0.9 at full swing, scaled by
        // growth and fade.
        float lit = (0.25f + 0.65f * drive) * grown * fade;
        if (hasHands()) {
            float w = (float) body().getSize() * 0.055f;
            edgeFlow(buffer, cam, camLeft, camUp, 1, 260L, w, LEAF, SAP, lit);
            edgeFlow(buffer, cam, camLeft, camUp, -1, 260L, w, LEAF, SAP, lit);
            return;
        }
        float r = haftRadius();
        for (int s = 0; s < WRAP_STRANDS; s++) {
            Vec3[] pts = wrapPoints(g, axis, len, f, s, WRAP_STRANDS);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * 1.3f, r * 1.8f,
                    VINE, LEAF_PALE, lit * 0.32f, lit * 0.4f);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * 0.5f, r * 0.7f,
                    SAP, LEAF_PALE, lit, lit);
        }
        Vec3 head = g.add(axis.scale(len));             // sap flare at the head
        FxGeometry.sphereBand(buffer, cam, head, axis, r * 3.4f * grown, -POLE, POLE, 2, 8,
                VINE, SAP, 0.20f * grown * fade, 0.34f * (0.4f + 0.6f * drive) * fade);
    }

    // The sap wake the head paints through the air, fading out after contact.
    private void drawWake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float f) {
        // The ribbon needs at least three points and is shown for at most 6 ticks after contact.
        if (hasHands() || wake.size() < 3 || f > CONTACT_TICK + 6) return;
        // A wake that spans less than 0.3 blocks from end to end is skipped.
        if (wake.getFirst().distanceToSqr(wake.getLast()) < WAKE_MIN_SPAN_SQ) return;
        // The wake holds full strength until contact, then fades linearly to 0 over 6 ticks.
        float out = Math.max(0, 1 - Math.max(0, f - CONTACT_TICK) / 6f);
        Vec3[] pts = wake.toArray(new Vec3[0]);
        float w = haftRadius() * 5.5f;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w * 0.1f,
                LEAF_PALE, VINE_DEEP, 0.42f * out * fade, 0);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.35f, w * 0.04f,
                SAP, LEAF, 0.55f * out * fade, 0);
    }

    // Shock rings: one facing the camera at the point, one flat on the floor
    // round the dent, both spreading as the shock decays.
    private void drawShock(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // The rings need a dent, so a missed blow never draws them.
        if (shock <= 0.03f || dentAt == null) return;
        // As the shock decays from 1 to 0, the camera ring grows from 0.7 to 4.9 dent radii and
        // the floor ring from 1 to 6.
        float spread = 1 - shock;
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, hit(), (float) (dentR * (0.7 + spread * 4.2)),
                0.30f, LEAF_PALE, 0.65f * shock * fade, 30);
        FxGeometry.ring(buffer, cam, dentAt.x, dentAt.y + 0.05, dentAt.z,
                dentR * (1 + spread * 5f), 0.45f * scale, LEAF, 0.45f * shock * fade, 30);
    }

    // ---- dark pass ----

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float f) {
        float grown = clubGrown(f);
        if (grown > 0.02f) {
            Vec3 g = grip();
            Vec3 axis = clubAxis(f);
            double len = clubReach(f) * grown;
            drawHaft(fog, cam, g, axis, len);
            drawWrap(fog, cam, camLeft, camUp, g, axis, len, f, grown);
            drawLeaves(fog, cam, g, axis, len, grown);
            // Tendrils are drawn only up to 2 ticks past GROW_END, and they have mostly shrunk to
            // nothing by then.
            if (f <= GROW_END + 2) drawTendrils(fog, cam, camLeft, camUp, g, f);
        }
        drawKnot(fog, cam, f);
        drawUnwind(fog, cam, camLeft, camUp, f);
        drawVines(fog, cam, f);
        drawCorona(fog, cam, f);
        drawDent(fog, cam, f);
        drawDebris(fog, cam, f);
    }

    // The bough itself: tapered segments thickening toward the head.
    private void drawHaft(VertexConsumer fog, Vec3 cam, Vec3 g, Vec3 axis, double len) {
        if (hasHands()) return;
        float r = haftRadius();
        for (int k = 0; k < HAFT_JOINTS; k++) {
            float u0 = k / (float) HAFT_JOINTS;
            float u1 = (k + 1) / (float) HAFT_JOINTS;
            FxGeometry.cylinder(fog, cam, g.add(axis.scale(len * u0)), g.add(axis.scale(len * u1)),
                    r * (0.62f + 0.55f * u0), r * (0.62f + 0.55f * u1), HAFT_SIDES,
                    FxGeometry.lerpColor(VINE_DEEP, VINE, u0), FxGeometry.lerpColor(VINE_DEEP, VINE, u1),
                    0.95f * fade, 0.95f * fade);
        }
    }

    // The knot at the head: one wooden boulder, sized by knotScale and turned
    // with the club's heading.
    private void drawKnot(VertexConsumer fog, Vec3 cam, float f) {
        if (hasHands()) return;
        float k = knotScale(f);
        if (k <= 0.02f) return;
        float r = haftRadius();
        Vec3 axis = clubAxis(f);
        Vec3 head = headAt(f);
        // The fixed seed gives the knot the same shape every frame, and its yaw follows the club's
        // horizontal heading.
        FxGeometry.boulder(fog, cam, head, r * 3.2f * k, r * 3.7f * k, r * 3.2f * k,
                0.30f, 88041L, Math.atan2(axis.z, axis.x), WOOD, WOOD_DARK, 0.96f * fade);
    }

    // The creeper binding: twin stalks wound down the haft as ribbons.
    private void drawWrap(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          Vec3 g, Vec3 axis, double len, float f, float grown) {
        if (hasHands()) return;
        float r = haftRadius();
        for (int s = 0; s < WRAP_STRANDS; s++) {
            Vec3[] pts = wrapPoints(g, axis, len, f, s, WRAP_STRANDS);
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, r * 1.05f, r * 1.5f,
                    VINE_DEEP, VINE, 0.95f * grown * fade, 0.92f * grown * fade);
        }
    }

    private void drawLeaves(VertexConsumer fog, Vec3 cam, Vec3 g, Vec3 axis, double len, float grown) {
        if (hasHands()) return;
        Vec3[] f = frame(axis);
        float r = haftRadius();
        for (int i = 0; i < LEAF_STATIONS; i++) {
            // The stations cover 18% to 90% of the haft, so no leaf sits on the grip or the knot.
            double u = 0.18 + 0.72 * i / (LEAF_STATIONS - 1);
            // Successive leaves turn by 2.2 radians around the haft, so neighbours do not line up.
            double a = i * 2.2;
            Vec3 on = g.add(axis.scale(len * u));
            Vec3 out = f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
            Vec3 base = on.add(out.scale(r * 1.6));
            Vec3 tip = base.add(out.scale(r * 6.0 * grown)).add(axis.scale(r * 2.6 * grown));
            FxGeometry.shard(fog, cam, base, tip, r * 1.4f * grown, VINE, LEAF, 0.94f * fade);
        }
    }

    // Tendrils curling around the grip while the bough grows, shrinking away
    // by the end of the grow beat.
    private void drawTendrils(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 g, float f) {
        if (hasHands()) return;
        float left = Math.max(0, 1 - f / (float) GROW_END);
        if (left <= 0.03f) return;
        for (int i = 0; i < TENDRILS; i++) {
            Vec3 at = g.add(aroundAim(i * 2.1 + f * 0.12).scale(haftRadius() * 2.4));
            FxGeometry.tendril(fog, cam, camLeft, camUp, at.x, at.y, at.z,
                    (float) clubLength() * 0.45f * left, 0.22f, (float) (f * 0.35 + i * 2.0),
                    haftRadius() * 1.3f, VINE_DEEP, VINE, 0.85f * left * fade, 6);
        }
    }

    // The unwind: wrap strands peel off one after another and are pulled back
    // behind the grip, while tendrils at the grip shrink away.
    private void drawUnwind(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float f) {
        if (hasHands()) return;
        float k = unwindK(f);
        if (k <= 0.01f || f > UNWIND_END + 1) return;
        Vec3 g = grip();
        Vec3 axis = clubAxis(f);
        // The full reach is used here, not the grown length, so the peeling strands stay long
        // while the bough withdraws.
        double len = clubReach(f);
        float r = haftRadius();
        Vec3 past = g.subtract(axis.scale(0.5));        // the strands drift back behind the grip
        for (int s = 0; s < UNWIND_STRANDS; s++) {
            // Each strand starts peeling 2 ticks after the one before and takes 8 ticks to finish.
            // Strand 4 starts at tick 46.
            float peel = Math.max(0, Math.min(1, (f - (UNWIND_START + s * 2)) / 8f));
            if (peel <= 0.01f) continue;
            Vec3[] pts = wrapPoints(g, axis, len, f, s, UNWIND_STRANDS);
            for (int i = 0; i < pts.length; i++) {
                double u = i / (double) (pts.length - 1);
                // The pull is capped at 0.92, so no strand point fully collapses onto the point
                // behind the grip.
                double pull = Math.min(0.92, peel * (0.35 + 1.25 * u)); // the grip end lets go last
                pts[i] = pts[i].lerp(past, pull);
            }
            float a = 0.92f * (1 - peel * 0.55f) * fade;
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, r * 1.2f, r * 0.35f, VINE_DEEP, VINE, a, a * 0.7f);
        }
        float left = 1 - k;
        for (int i = 0; i < UNWIND_TENDRILS; i++) {
            Vec3 at = g.add(aroundAim(i * 1.57 + f * 0.2).scale(r * 1.8));
            FxGeometry.tendril(fog, cam, camLeft, camUp, at.x, at.y, at.z,
                    (float) clubLength() * 0.5f * left, 0.3f, (float) (f * 0.4 + i * 1.9),
                    r * 1.2f, VINE_DEEP, VINE, 0.85f * fade, 6);
        }
    }

    // The floor vines: tapered stems from the point to the floor with leaf
    // spurs at each foot, thickening as they grow and thinning as they wither.
    private void drawVines(VertexConsumer fog, Vec3 cam, float f) {
        float k = vineK(f);
        if (k <= 0.02f || vines.isEmpty()) return;
        float r = haftRadius();
        float a = 0.94f * Math.min(1, k * 1.4f) * fade;
        for (Vec3[] pts : vines) {
            for (int j = 0; j < VINE_JOINTS; j++) {     // the stem
                float u0 = j / (float) VINE_JOINTS;
                float u1 = (j + 1) / (float) VINE_JOINTS;
                FxGeometry.cylinder(fog, cam, pts[j], pts[j + 1],
                        r * (0.9f - 0.6f * u0) * k, r * (0.9f - 0.6f * u1) * k, 6,
                        VINE_DEEP, VINE, a, a);
            }
            Vec3 foot = pts[VINE_JOINTS];               // leaf spurs where it touches the floor
            for (int s = 0; s < VINE_SPURS; s++) {
                // The spur angles are offset by the foot's x, so each vine's spurs face a
                // different way while staying stable from frame to frame.
                double sa = Math.PI * 2 / VINE_SPURS * s + foot.x * 0.7;
                Vec3 out = new Vec3(Math.cos(sa), 0, Math.sin(sa));
                FxGeometry.shard(fog, cam, foot.add(out.scale(r * 0.6)),
                        foot.add(out.scale(r * 2.0)).add(0, 0.4 * k, 0),
                        r * 0.75f * k, VINE_DEEP, LEAF, a);
            }
        }
    }

    // The corona: leaf shards ringing the point, spreading outward as the blow
    // lands and fading soon after.
    private void drawCorona(VertexConsumer fog, Vec3 cam, float f) {
        if (!landed || coronaR <= 0) return;
        // The corona spreads over 5 ticks from contact, then fades over 9 ticks and is gone at
        // tick 42.
        float open = Math.max(0, Math.min(1, (f - CONTACT_TICK) / 5f));
        float out = Math.max(0, 1 - Math.max(0, f - (CONTACT_TICK + 5)) / 9f);
        if (out <= 0.02f) return;
        float r = haftRadius();
        for (int i = 0; i < 6; i++) {
            double a = Math.PI / 3 * i + 0.3;
            Vec3 way = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 base = hit().add(way.scale(coronaR * (0.35 + 0.65 * open)));
            Vec3 tip = base.add(way.scale(r * 6.0)).add(0, r * 1.6, 0);
            FxGeometry.shard(fog, cam, base, tip, r * 1.8f, VINE, LEAF_PALE, 0.94f * out * fade);
        }
    }

    // The dent: a dark soil disc on the floor with clods at its rim, opening
    // right after contact and dulling away later.
    private void drawDent(VertexConsumer fog, Vec3 cam, float f) {
        if (!landed || clods.isEmpty() || dentAt == null) return;
        // The dent opens over 4 ticks from contact. The negative value before contact returns
        // below.
        float open = Math.min(1, (f - CONTACT_TICK) / 4f);
        if (open <= 0) return;
        // From tick 42 the dent dulls to nothing over 12 ticks.
        float dull = Math.max(0, 1 - Math.max(0, f - (HIT_END + 4)) / 12f);
        float a = open * dull * fade;
        if (a <= 0.02f) return;
        FxGeometry.disc(fog, cam, new Vec3(dentAt.x, dentAt.y + 0.03, dentAt.z), UP,
                dentR * open, DENT_SIDES, DENT, SOIL, 0.75f * a, 0.05f * a);
        for (Clod c : clods) {
            FxGeometry.boulder(fog, cam, c.at.add(0, c.size * open, 0), c.size, c.size * 0.75f, c.size * 0.9f,
                    0.38f, c.seed, c.yaw, SOIL, DENT, 0.92f * a);
        }
    }

    // The shed debris: leaves and wood splinters drawn as shards along their
    // tumbling axis, interpolated between ticks and fading near the end of life.
    private void drawDebris(VertexConsumer fog, Vec3 cam, float f) {
        if (debris.isEmpty()) return;
        // The partial tick is clamped so the interpolation never runs past the last two positions.
        float partial = Math.max(0, Math.min(1, f - age));
        for (Debris d : debris) {
            Vec3 at = d.prev.lerp(d.pos, partial);
            float life = 1 - d.age / (float) d.life;
            int base = d.splinter ? WOOD_DARK : VINE_DEEP;
            int tip = d.splinter ? WOOD : LEAF;
            FxGeometry.shard(fog, cam, at.subtract(d.along.scale(d.size * 0.4)),
                    at.add(d.along.scale(d.size * 0.6)), d.size * (d.splinter ? 0.22f : 0.32f),
                    base, tip, 0.92f * Math.min(1, life * 2.6f) * fade);
        }
    }
}
