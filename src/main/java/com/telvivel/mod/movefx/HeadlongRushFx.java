/*
 * Plays a three-beat charge effect on a timeline scaled from a nominal 54 ticks. First the user
 * braces and grows earth armour, then it ploughs forward throwing dust and clods. On the strike it
 * knocks the target down and raises a ring of tipping floor plates and a shock ring, and
 * afterwards it sheds the armour and pants. onTick moves the phase flags and simulates clods and
 * seams, while renderCore and renderDark only read that state and interpolate by the render time
 * t. Most positions are rebuilt on every call from the user's current box through body, span,
 * forward and floorY, so the visuals follow the user as it moves.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class HeadlongRushFx extends AbstractMoveFx {

    /**
     * Packed ARGB colours with full alpha; each light tone is passed together with a darker
     * partner to the geometry calls, which blend or shade between the two.
     */
    private static final int EARTH = 0xFF6A5334;
    private static final int EARTH_DARK = 0xFF281D11;
    private static final int STONE = 0xFF7C7871;
    private static final int STONE_DARK = 0xFF2C2A26;
    private static final int DUST = 0xFFB6A184;
    private static final int DUST_DARK = 0xFF4A4034;
    private static final int PALE = 0xFFD8CCB4;
    private static final int SEAM = 0xFF120D08;

    /**
     * Phase marks on the 54-tick nominal timeline; beat rescales them and the constructor then
     * enforces minimum gaps between them.
     */
    private static final int NOMINAL = 54;
    private static final int SET_END = 14;
    private static final int RUSH_END = 26;
    private static final int HIT_END = 38;

    /**
     * Shoulder armour boulders; costAct sheds them in index order and drawArmour skips the pieces
     * already shed.
     */
    private static final int ARMOUR_PIECES = 3;
    private static final int PLOUGH_PANELS = 9;
    private static final double PLOUGH_SWEEP = 1.0;

    private static final int PLATES = 16;
    private static final int PLATE_TIP_TICKS = 8;
    private static final int COLLAR_PANELS = 14;
    private static final int COLLAR_LIFE = 22;

    private static final int SEAMS = 7;
    private static final int SEAM_LIFE = 34;

    /**
     * Hard cap on live clods, checked inside throwClod, so spawn loops may call it without
     * checking first.
     */
    private static final int MAX_CLODS = 20;

    /**
     * Breaths come every 9 ticks after hitEnd, and each breath's cone stays visible for 6 ticks.
     */
    private static final int BREATH_EVERY = 9;
    private static final float BREATH_LIFE = 6f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * A floor slab hinged on the ground around the impact: out points horizontally away from the
     * anvil, side is out turned 90 degrees in XZ, half, depth and thick are half-extents handed to
     * slab, and lean is the final tilt from vertical in radians.
     */
    private static final class Plate {
        Vec3 hinge;
        Vec3 out;
        Vec3 side;
        float half, depth, thick;
        float lean;
    }

    /**
     * A ground crack spreading from the user's feet; born is the tick it appeared, used both for
     * its fade and for pruning.
     */
    private static final class Seam {
        Vec3 at;
        Vec3 out;
        Vec3 side;
        double length;
        int born;
    }

    /**
     * A thrown earth chunk; prev keeps last tick's pos so renderDark can interpolate, seed keeps
     * the boulder's shape stable between frames, and age and life count ticks.
     */
    private static final class Clod {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        double yaw, spin;
        float size;
        long seed;
        int color, dark;
        int age, life;
    }

    private final Entity user;
    /**
     * Captured once from the fallback target position; floorY never returns anything lower than
     * this.
     */
    private final double fieldY;

    private final int setEnd;
    private final int rushEnd;
    private final int hitEnd;

    /**
     * armour runs 0..1: it grows in setAct, is held at 1 during the rush and drains in costAct.
     * plough and shock drive the front wall and the impact rings.
     */
    private float armour;
    private float plough;
    private float shock;
    /**
     * The impact point dropped to the floor, set in hitAct; until then it is the origin, which
     * nothing draws because plates are empty and shock is zero.
     */
    private Vec3 anvil = Vec3.ZERO;
    private int hitTick;
    /**
     * Starts far in the past so that drawBreath computes a negative strength and draws nothing
     * before the first breath.
     */
    private int breathTick = -100;

    /**
     * One-shot flags, so each phase's opening sounds and body reactions fire only on the phase's
     * first tick.
     */
    private boolean braced;
    private boolean charging;
    private boolean struck;
    private boolean spent;
    /**
     * Count of armour pieces already shed, from 0 to ARMOUR_PIECES.
     */
    private int shed;

    private final List<Plate> plates = new ArrayList<>();
    private final List<Seam> seams = new ArrayList<>();
    private final List<Clod> clods = new ArrayList<>();

    HeadlongRushFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fieldY = targetFallback.y;

        // The max calls guarantee at least 5 rush ticks and 6 ticks between strike and recovery.
        // For duration 10 the raw beats are 3, 5 and 7, which become setEnd 3, rushEnd 8 and
        // hitEnd 14.
        setEnd = beat(SET_END);
        rushEnd = Math.max(setEnd + 5, beat(RUSH_END));
        hitEnd = Math.max(rushEnd + 6, beat(HIT_END));
    }

    // Scales a tick on the nominal timeline to this effect's actual duration.
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /**
     * When the user is missing or removed, a 1.4-wide box around source stands in, reaching 1.3
     * below it and 0.4 above.
     */
    private AABB body() {
        if (user == null || user.isRemoved()) {
            return new AABB(source.subtract(0.7, 1.3, 0.7), source.add(0.7, 0.4, 0.7));
        }
        return drawnBox(user);
    }

    /**
     * Size reference for nearly every offset, never below 0.9 so that small or fallback boxes
     * still give visible effects.
     */
    private double span() {
        return Math.max(0.9, body().getSize());
    }

    /**
     * Horizontal part of the attack direction; a straight up or down direction falls back to +X.
     */
    private Vec3 forward() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /**
     * Horizontal right-angle to forward; for forward (1,0,0) the cross product with UP gives
     * (0,0,1).
     */
    private Vec3 lateral() {
        Vec3 side = forward().cross(UP);
        return side.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : side.normalize();
    }

    /**
     * The lower of the user's and target's box bottoms, but never below fieldY.
     */
    private double floorY() {
        return Math.max(fieldY, Math.min(body().minY, targetBox.minY));
    }

    /**
     * Centre of the user's box at ground level, lifted to the box bottom if the user is above the
     * floor.
     */
    private Vec3 userFeet() {
        AABB b = body();
        return new Vec3(b.getCenter().x, Math.max(floorY(), b.minY), b.getCenter().z);
    }

    /**
     * A point ahead of, beside and a little above the box centre, where the armour boulders and
     * shard sit.
     */
    private Vec3 shoulder() {
        AABB b = body();
        float pr = (float) (span() * 0.20);
        return b.getCenter().add(forward().scale(b.getZsize() * 0.35))
                .add(lateral().scale(b.getXsize() * 0.5 + pr * 0.7))
                .add(0, b.getYsize() * 0.16, 0);
    }

    /**
     * A point forward and high on the box, used as the origin of the breath cone.
     */
    private Vec3 head() {
        AABB b = body();
        return b.getCenter().add(forward().scale(span() * 0.42))
                .add(0, b.getYsize() * 0.26, 0);
    }

    /**
     * Smoothstep: 0, 0.5 and 1 map to themselves, and 0.25 maps to 0.15625.
     */
    private static float ease(float k) {
        return k * k * (3f - 2f * k);
    }

    @Override
    protected void onTick() {
        // Captured before the acts run, so on the tick where age equals rushEnd both rushAct and
        // hitAct run; struck then keeps hitAct from ever firing again.
        boolean strikingNow = !struck && age >= rushEnd;

        if (age <= setEnd) {
            setAct();
        } else if (age <= rushEnd) {
            rushAct();
        }

        if (strikingNow) {
            hitAct();
        }

        if (struck && age > hitEnd) {
            costAct();
        }

        advanceClods();
        // Seams older than 34 ticks are dropped, matching the end of drawSeams' fade.
        seams.removeIf(s -> age - s.born > SEAM_LIFE);

        // Shock stays at 1 on the strike tick and then loses 14% per tick; from 1 it falls under
        // renderCore's 0.03 threshold after 24 ticks, because 0.86^24 is about 0.027.
        if (!strikingNow) {
            shock *= 0.86f;
        }
    }

    /**
     * Runs every tick through setEnd; the sounds and the small camera shake happen only on the
     * first call.
     */
    private void setAct() {
        if (!braced) {
            braced = true;
            Vec3 feet = userFeet();
            sound(feet, SoundEvents.POLAR_BEAR_WARNING, 0.9f, 0.6f);
            sound(feet, SoundEvents.ROOTED_DIRT_BREAK, 0.85f, 0.5f);
            sound(feet, SoundEvents.GRAVEL_BREAK, 0.7f, 0.5f);
            traumaNear(0.08f, 22);
        }
        gatherSelf(1.0f);

        // Armour gains 1/max(2, setEnd) per tick, so with setEnd 14 it is full on the fourteenth
        // tick.
        armour = Math.min(1f, armour + 1f / Math.max(2, setEnd));

        // Every third tick adds a crack in a random ground direction, up to 7 at once; each starts
        // 0.3 span out from the feet so cracks don't overlap at the centre.
        if (age % 3 == 0 && seams.size() < SEAMS) {
            Seam s = new Seam();
            double a = rnd.nextDouble() * Math.PI * 2.0;
            s.out = new Vec3(Math.cos(a), 0, Math.sin(a));
            s.side = new Vec3(-s.out.z, 0, s.out.x);
            s.at = userFeet().add(s.out.scale(span() * 0.30)).add(0, 0.02, 0);
            s.length = span() * (0.7 + rnd.nextDouble() * 1.0);
            s.born = age;
            seams.add(s);
            sound(s.at, SoundEvents.STONE_BREAK, 0.5f, 0.5f + rnd.nextFloat() * 0.2f);
        }

        // Every fourth tick pops a small clod straight up from a random spot near the feet.
        if (age % 4 == 0 && clods.size() < MAX_CLODS) {
            Vec3 pos = userFeet().add(jitter(span() * 0.5)).add(0, 0.05, 0);
            Vec3 vel = new Vec3(0, 0.16 + rnd.nextDouble() * 0.1, 0).add(jitter(0.05));
            throwClod(pos, vel, (float) (span() * 0.06), EARTH, EARTH_DARK, 16 + rnd.nextInt(8));
        }

        for (int i = 0; i < 2; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2.0);
            puff(userFeet().add(out.scale(span() * 0.35)).add(0, 0.05, 0),
                    out.scale(0.04 + rnd.nextDouble() * 0.03).add(0, 0.015, 0),
                    22 + rnd.nextInt(10), 0.28f, 0.04f, DUST_DARK, 0.24f);
        }
    }

    /**
     * Runs every tick after setEnd through rushEnd; armour is forced to full in case bracing ended
     * early.
     */
    private void rushAct() {
        armour = 1f;
        // Plough gains 0.2 per tick, so it is full by the fifth rush tick, which the constructor's
        // minimum rush length guarantees happens before the strike.
        plough = Math.min(1f, plough + 0.2f);
        if (!charging) {
            charging = true;
            thrustSelf(0f);
            Vec3 centre = body().getCenter();
            sound(centre, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9f, 0.42f);
            sound(centre, SoundEvents.POLAR_BEAR_STEP, 0.9f, 0.5f);
            sound(centre, SoundEvents.ROOTED_DIRT_BREAK, 0.8f, 0.45f);
        }
        braceSelf(0.9f);

        Vec3 nose = body().getCenter().add(forward().scale(span() * 0.7));

        if (age % 4 == 0) {
            sound(nose, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.6f, 0.5f);
            sound(nose, SoundEvents.GRAVEL_BREAK, 0.45f, 0.6f + rnd.nextFloat() * 0.2f);
        }

        // Each heading mixes half of forward with a random lateral share of up to 0.9, so the dust
        // fans ahead and to the sides of the nose.
        for (int i = 0; i < 3; i++) {
            Vec3 heading = forward().scale(0.5)
                    .add(lateral().scale((rnd.nextDouble() - 0.5) * 1.8)).normalize();
            Vec3 rear = new Vec3(nose.x, floorY() + 0.06, nose.z)
                    .add(heading.scale(span() * 0.5));
            puff(rear, heading.scale(0.06 + rnd.nextDouble() * 0.05).add(0, 0.02, 0),
                    24 + rnd.nextInt(10), 0.34f, 0.05f, DUST, 0.28f);
        }

        // Every other tick throws a clod forward and upward from a quarter span above the floor.
        if (age % 2 == 0 && clods.size() < MAX_CLODS) {
            Vec3 heading = forward().scale(0.8)
                    .add(lateral().scale((rnd.nextDouble() - 0.5) * 1.6)).normalize();
            Vec3 pos = new Vec3(nose.x, floorY() + span() * 0.25, nose.z);
            Vec3 vel = heading.scale(0.1 + rnd.nextDouble() * 0.1)
                    .add(0, 0.14 + rnd.nextDouble() * 0.08, 0);
            throwClod(pos, vel, (float) (span() * (0.06 + rnd.nextDouble() * 0.05)),
                    EARTH, EARTH_DARK, 18 + rnd.nextInt(10));
        }

        if (age % 3 == 0) {
            traumaNear(0.10f, 24);
        }
    }

    /**
     * Runs once; hitTick and anvil fix where and when the plates, collar and shock rings are timed
     * and placed.
     */
    private void hitAct() {
        struck = true;
        hitTick = age;
        shock = 1f;
        anvil = new Vec3(impactPoint.x, floorY(), impactPoint.z);

        sound(anvil, SoundEvents.ANVIL_LAND, 1.0f, 0.4f);
        sound(anvil, SoundEvents.GENERIC_BIG_FALL, 1.0f, 0.45f);
        sound(anvil, SoundEvents.MACE_SMASH_GROUND, 0.9f, 0.42f);
        sound(anvil, SoundEvents.ROOTED_DIRT_BREAK, 0.95f, 0.5f);
        traumaNear(0.9f, 40);

        strikeTarget(1.7f, React.KNOCKDOWN);
        stompSelf(1.0f);
        ringTheFloor();

        // Mote directions are a ring direction plus 0.5 to 1.1 upward, normalised, so the debris
        // rises in a cone.
        for (int i = 0; i < 22; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2.0)
                    .add(0, 0.5 + rnd.nextDouble() * 0.6, 0).normalize();
            mote(anvil.add(0, span() * 0.35, 0).add(jitter(0.5)),
                    out.scale(0.2 + rnd.nextDouble() * 0.26),
                    18 + rnd.nextInt(12),
                    (0.07f + rnd.nextFloat() * 0.05f) * scale,
                    DUST, EARTH, 0.036f, 0.96f);
        }

        for (int i = 0; i < 18; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2.0);
            puff(anvil.add(out.scale(span() * (0.5 + rnd.nextDouble() * 1.2))).add(0, 0.15, 0),
                    out.scale(0.1 + rnd.nextDouble() * 0.08).add(0, 0.05, 0),
                    32 + rnd.nextInt(16), 0.55f, 0.08f, DUST, 0.42f);
        }

        // Up to 8 clods; the loop stops early once the cap is reached.
        for (int i = 0; i < 8 && clods.size() < MAX_CLODS; i++) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2.0);
            Vec3 pos = anvil.add(out.scale(span() * 0.6)).add(0, 0.2, 0);
            Vec3 vel = out.scale(0.16 + rnd.nextDouble() * 0.18)
                    .add(0, 0.24 + rnd.nextDouble() * 0.16, 0);
            throwClod(pos, vel, (float) (span() * (0.08 + rnd.nextDouble() * 0.08)),
                    EARTH, EARTH_DARK, 22 + rnd.nextInt(12));
        }
    }

    /**
     * Runs every tick after hitEnd; the sway, recoil and groan happen only on the first call.
     */
    private void costAct() {
        if (!spent) {
            spent = true;
            swaySelf(3, Math.max(7f, duration * 0.16f));
            recoilSelf(0.5f, 2f);
            sound(body().getCenter(), SoundEvents.POLAR_BEAR_AMBIENT, 0.55f, 0.7f);
        }

        // Armour drains over max(6, duration - hitEnd) ticks; with duration 54 and hitEnd 38 that
        // is 1/16 per tick.
        armour = Math.max(0f, armour - 1f / Math.max(6, duration - hitEnd));
        plough *= 0.86f;

        int since = age - hitEnd;

        // since % 9 == 1 gives breaths at 1, 10, 19 and so on ticks after hitEnd; breathTick
        // drives drawBreath's fade.
        if (since % BREATH_EVERY == 1) {
            Vec3 at = head();
            breathTick = age;
            sound(at, SoundEvents.PLAYER_BREATH, 0.7f, 0.6f + rnd.nextFloat() * 0.15f);
            for (int i = 0; i < 4; i++) {
                puff(at.add(forward().scale(span() * 0.2)).add(jitter(0.12)),
                        forward().scale(0.06 + rnd.nextDouble() * 0.04).add(0, -0.01, 0),
                        20 + rnd.nextInt(10), 0.22f, 0.05f, PALE, 0.26f);
            }
        }

        // Pieces drop at since 5, 10 and 15, the first in stone colours; when the clod list is
        // full the drop waits for the next multiple of 5.
        if (shed < ARMOUR_PIECES && since > 3 && since % 5 == 0 && clods.size() < MAX_CLODS) {
            Vec3 at = armourSeat(shed);
            Vec3 vel = lateral().scale(0.05).add(0, 0.05, 0);
            throwClod(at, vel, (float) (span() * 0.14),
                    shed == 0 ? STONE : EARTH, shed == 0 ? STONE_DARK : EARTH_DARK,
                    26 + rnd.nextInt(10));
            sound(at, SoundEvents.STONE_BREAK, 0.6f, 0.55f + shed * 0.1f);
            shed++;
        }

        if (age % 4 == 0) {
            puff(anvil.add(jitter(span() * 1.6)).add(0, 0.08, 0),
                    forward().scale(0.02).add(0, 0.02, 0),
                    28 + rnd.nextInt(12), 0.4f, 0.05f, DUST, 0.2f);
        }
    }

    /**
     * 16 plates at angles 22.5 degrees apart plus up to 0.06 rad of jitter, hinged 0.75 to 1.10
     * span from the anvil.
     */
    private void ringTheFloor() {
        for (int i = 0; i < PLATES; i++) {
            double a = (Math.PI * 2.0 * i / PLATES) + rnd.nextDouble() * 0.06;
            Plate p = new Plate();
            p.out = new Vec3(Math.cos(a), 0, Math.sin(a));
            p.side = new Vec3(-p.out.z, 0, p.out.x);
            double r = span() * (0.75 + rnd.nextDouble() * 0.35);
            p.hinge = anvil.add(p.out.scale(r));
            p.half = (float) (span() * (0.20 + rnd.nextDouble() * 0.14));
            p.depth = (float) (span() * (0.30 + rnd.nextDouble() * 0.28));
            p.thick = (float) (span() * (0.045 + rnd.nextDouble() * 0.035));
            p.lean = (float) (0.55 + rnd.nextDouble() * 0.45);
            plates.add(p);
        }
    }

    /**
     * Pieces step back and down from the shoulder: index 0 sits 0.10 span forward and 0.10 up,
     * index 1 at 0 and 0.01, and index 2 at -0.10 and -0.08.
     */
    private Vec3 armourSeat(int index) {
        Vec3 at = shoulder();
        return at.add(forward().scale(span() * (0.10 - index * 0.10)))
                .add(0, span() * (0.10 - index * 0.09), 0);
    }

    /**
     * Drops the clod when the cap is reached; prev starts equal to pos so that the first
     * interpolated frame has no streak.
     */
    private void throwClod(Vec3 at, Vec3 vel, float size, int color, int dark, int life) {
        if (clods.size() >= MAX_CLODS) {
            return;
        }
        Clod c = new Clod();
        c.pos = at;
        c.prev = at;
        c.vel = vel;
        c.size = size;
        c.color = color;
        c.dark = dark;
        c.seed = rnd.nextLong();
        c.yaw = rnd.nextDouble() * Math.PI * 2.0;
        c.spin = (rnd.nextDouble() - 0.5) * 0.4;
        c.life = life;
        clods.add(c);
    }

    private void advanceClods() {
        double floor = floorY();
        Iterator<Clod> it = clods.iterator();
        while (it.hasNext()) {
            Clod c = it.next();
            c.prev = c.pos;
            // Gravity of 0.046 per tick, then 1.5% drag on every component, applied before the
            // move.
            c.vel = c.vel.add(0, -0.046, 0).scale(0.985);
            c.pos = c.pos.add(c.vel);
            // A landing clamps the clod's bottom to the floor, zeroes its vertical speed, keeps
            // 35% of its horizontal speed and 40% of its spin.
            if (c.pos.y < floor + c.size) {
                c.pos = new Vec3(c.pos.x, floor + c.size, c.pos.z);
                c.vel = new Vec3(c.vel.x * 0.35, 0, c.vel.z * 0.35);
                c.spin *= 0.4;
            }
            c.yaw += c.spin;
            c.age++;
            if (c.age >= c.life) {
                it.remove();
            }
        }
    }

    /**
     * Before the strike and while armour shows, a ground arc spans 1 rad either side of the
     * heading at the feet, its alpha following armour.
     */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!struck && armour > 0.05f) {
            Vec3 feet = userFeet();
            double heading = Math.atan2(forward().z, forward().x);
            FxGeometry.ringArc(buffer, cam, feet.x, floorY() + 0.04, feet.z,
                    (float) span() * 0.5f, (float) span() * 0.20f,
                    heading - 1.0, heading + 1.0,
                    DUST, 0.28f * armour * fade, 12);
        }

        if (shock > 0.03f) {
            // The rings widen as shock decays: 5 ticks after the strike shock is about 0.47, so
            // open is 0.53 and the floor ring radius is span*(0.9+2.12), about 3.0 span.
            float open = 1f - shock;
            Vec3 at = anvil.add(0, span() * 0.45, 0).add(forward().scale(span() * 0.20 * open));
            FxGeometry.disc(buffer, cam, at, forward(), (float) span() * (0.55f + open * 1.5f),
                    18, PALE, EARTH_DARK, 0.30f * shock * fade, 0f);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, (float) span() * (0.8f + open * 2.4f),
                    (float) span() * 0.10f, DUST, 0.32f * shock * fade, 22);
            FxGeometry.ring(buffer, cam, anvil.x, anvil.y + 0.05, anvil.z,
                    (float) span() * (0.9f + open * 4.0f), (float) span() * 0.26f,
                    DUST, 0.30f * shock * fade, 30);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The plough is drawn only before the strike; after it, plough decay in costAct is never
        // seen.
        drawArmour(fog, cam);
        drawBreath(fog, cam, t);
        if (!struck) {
            drawPlough(fog, cam);
        }
        drawSeams(fog, cam, t);
        drawPlates(fog, cam, t);
        drawCollar(fog, cam, t);

        // Fraction of the tick between prev and pos, clamped so that a lagging or early t never
        // extrapolates.
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Clod c : clods) {
            Vec3 at = c.prev.lerp(c.pos, pt);
            // Clods fade linearly to zero at the end of their life.
            float left = 1f - c.age / (float) c.life;
            FxGeometry.boulder(fog, cam, at, c.size, c.size * 0.78f, c.size * 0.9f, 0.36f,
                    c.seed, c.yaw + c.spin * pt, c.color, c.dark, 0.9f * left * fade);
        }
    }

    /**
     * Piece i grows as armour rises from i/3 to (i+1)/3. At armour 0.5, piece 0 is full, piece 1
     * is at ease(0.5) = 0.5, and piece 2 is skipped. The fixed seeds keep each piece's shape the
     * same between frames.
     */
    private void drawArmour(VertexConsumer fog, Vec3 cam) {
        if (armour <= 0.05f) {
            return;
        }
        float alpha = 0.92f * Math.min(1f, armour * 1.4f) * fade;
        float s = (float) span();
        for (int i = shed; i < ARMOUR_PIECES; i++) {
            float grown = ease(Math.max(0f, Math.min(1f, armour * 3f - i)));
            if (grown <= 0.02f) {
                continue;
            }
            Vec3 at = armourSeat(i);
            FxGeometry.boulder(fog, cam, at, s * 0.20f * grown, s * 0.13f * grown, s * 0.17f * grown,
                    0.34f, 5501L + i * 37L, i * 0.9, EARTH, EARTH_DARK, alpha);
        }
        // The forward shard shows while any piece remains; its size follows armour.
        if (shed < ARMOUR_PIECES) {
            Vec3 point = shoulder().add(forward().scale(s * 0.22));
            FxGeometry.shard(fog, cam, shoulder(), point, s * 0.16f * armour, STONE, STONE_DARK, alpha);
        }
    }

    private void drawBreath(VertexConsumer fog, Vec3 cam, float t) {
        // k falls from 1 at breathTick to 0 six ticks later; values above 1 mean t is before the
        // breath, which is also skipped.
        float k = 1f - (t - breathTick) / BREATH_LIFE;
        if (k <= 0.02f || k > 1f) {
            return;
        }
        Vec3 muzzle = head().add(forward().scale(span() * 0.2));
        Vec3 out = muzzle.add(forward().scale(span() * 0.55))
                .subtract(0, span() * 0.12, 0);
        FxGeometry.cylinder(fog, cam, muzzle, out,
                (float) (span() * 0.05), (float) (span() * 0.17), 7,
                PALE, DUST_DARK, 0.30f * k * fade, 0f);
    }

    /**
     * The wall is built from 9 panels on a 2 rad arc of radius 0.85 span, centred ahead of the
     * body.
     */
    private void drawPlough(VertexConsumer fog, Vec3 cam) {
        if (plough <= 0.05f) {
            return;
        }
        Vec3 nose = body().getCenter().add(forward().scale(span() * 0.65));
        Vec3 at = new Vec3(nose.x, floorY() + 0.02, nose.z);
        double heading = Math.atan2(forward().z, forward().x);
        float r = (float) (span() * 0.85);
        float alpha = 0.55f * plough * fade;

        Vec3 prev = MoveFxDraw.onFlatRing(at, r, heading - PLOUGH_SWEEP);
        for (int i = 1; i <= PLOUGH_PANELS; i++) {
            double k = -PLOUGH_SWEEP + 2.0 * PLOUGH_SWEEP * i / PLOUGH_PANELS;
            Vec3 next = MoveFxDraw.onFlatRing(at, r, heading + k);
            // The height uses the panel's far-end angle k: 1.0 times the base at the centre,
            // falling to about 0.75 at k = ±1 rad because cos(1) ≈ 0.54.
            float h = (float) (span() * 0.5 * plough * (0.45 + 0.55 * Math.cos(k)));
            FxGeometry.wall(fog, cam, prev, next, h, EARTH, EARTH_DARK, alpha, 0f);
            prev = next;
        }
    }

    private void drawSeams(VertexConsumer fog, Vec3 cam, float t) {
        for (Seam s : seams) {
            float life = (t - s.born) / (float) SEAM_LIFE;
            if (life < 0f || life > 1f) {
                continue;
            }
            // A crack reaches full length in the first sixth of its life, about 5.7 ticks, while
            // alpha fades quadratically over the whole 34 ticks.
            float open = Math.min(1f, life * 6f);
            float alpha = 0.85f * (1f - life * life) * fade;

            Vec3 tip = s.at.add(s.out.scale(s.length * open));
            // A tapering quad, 0.11 length to each side at the root and 0.02 at the tip; the tip
            // is lighter and at 35% alpha so the crack fades out.
            Vec3 w0 = s.side.scale(s.length * 0.11);
            Vec3 w1 = s.side.scale(s.length * 0.02);
            FxGeometry.quadShaded(fog, cam,
                    s.at.add(w0).x, s.at.y, s.at.add(w0).z, SEAM, alpha,
                    s.at.subtract(w0).x, s.at.y, s.at.subtract(w0).z, SEAM, alpha,
                    tip.subtract(w1).x, tip.y, tip.subtract(w1).z, EARTH_DARK, alpha * 0.35f,
                    tip.add(w1).x, tip.y, tip.add(w1).z, EARTH_DARK, alpha * 0.35f);
        }
    }

    private void drawPlates(VertexConsumer fog, Vec3 cam, float t) {
        if (plates.isEmpty()) {
            return;
        }
        // Plates tip up over 8 ticks after the strike, then sink after hitEnd over max(6, duration
        // - hitEnd) ticks.
        float up = Math.max(0f, Math.min(1f, (t - hitTick) / (float) PLATE_TIP_TICKS));
        float sink = struck && t > hitEnd
                ? Math.max(0f, Math.min(1f, (t - hitEnd) / Math.max(6f, duration - hitEnd)))
                : 0f;
        float stand = ease(up) * (1f - sink);
        if (stand <= 0.02f) {
            return;
        }

        double floor = floorY();
        for (Plate p : plates) {
            // At stand 0 the angle is π/2, so the axis equals out and the plate lies flat; at
            // stand 1 it leans p.lean rad from vertical, away from the anvil.
            double angle = (Math.PI / 2.0) * (1f - stand) + p.lean * stand;
            Vec3 axis = UP.scale(Math.cos(angle)).add(p.out.scale(Math.sin(angle))).normalize();
            // The hinge is lifted by thick so the slab rests on the floor, and the centre sits one
            // depth along the axis so the slab's near end lies on the hinge.
            Vec3 hinge = new Vec3(p.hinge.x, floor + p.thick, p.hinge.z);
            Vec3 center = hinge.add(axis.scale(p.depth));
            slab(fog, cam, center, axis, p.side, p.half, p.depth, p.thick, EARTH, EARTH_DARK, 0.92f * fade);
        }
    }

    private void drawCollar(VertexConsumer fog, Vec3 cam, float t) {
        if (!struck) {
            return;
        }
        float life = (t - hitTick) / (float) COLLAR_LIFE;
        if (life < 0f || life > 1f) {
            return;
        }
        // Over 22 ticks the collar widens from 0.9 to 5.1 span, drops from 0.8 to 0.32 span in
        // height and fades linearly.
        double r = span() * (0.9 + life * 4.2);
        float h = (float) (span() * 0.8 * (1f - life * 0.6f));
        float alpha = 0.42f * (1f - life) * fade;
        double floor = floorY();

        Vec3 at = new Vec3(anvil.x, floor + 0.03, anvil.z);
        Vec3 prev = MoveFxDraw.onFlatRing(at, (float) r, 0.0);
        // The last panel ends at angle 2π, back at the first point, so the ring closes.
        for (int i = 1; i <= COLLAR_PANELS; i++) {
            Vec3 next = MoveFxDraw.onFlatRing(at, (float) r, Math.PI * 2.0 * i / COLLAR_PANELS);
            FxGeometry.wall(fog, cam, prev, next, h, DUST, DUST_DARK, alpha, 0f);
            prev = next;
        }
    }

    /**
     * Draws a box with half-extents half along side, depth along axis and thick across both, with
     * fallbacks when a direction vector is degenerate.
     */
    private static void slab(VertexConsumer fog, Vec3 cam, Vec3 center, Vec3 axis, Vec3 side,
                             float half, float depth, float thick, int color, int dark, float alpha) {
        Vec3 n = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
        Vec3 u = side.lengthSqr() < 1.0e-9 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 w = n.cross(u);
        w = w.lengthSqr() < 1.0e-9 ? new Vec3(0, 0, 1) : w.normalize();

        Vec3[] p = new Vec3[8];
        // Corner index bits: bit 0 picks the side sign, bit 1 the axis sign and bit 2 the
        // thickness sign.
        for (int i = 0; i < 8; i++) {
            p[i] = center.add(u.scale((i & 1) == 0 ? -half : half))
                    .add(n.scale((i & 2) == 0 ? -depth : depth))
                    .add(w.scale((i & 4) == 0 ? -thick : thick));
        }

        // Each row is one box face as four corner indices; each face pairs index sets that differ
        // only in the bits lying in its plane.
        int[][] faces = {
                {0, 1, 3, 2}, {4, 6, 7, 5}, {0, 2, 6, 4},
                {1, 5, 7, 3}, {2, 3, 7, 6}, {0, 4, 5, 1}
        };
        // Per-face blend from dark to color, so the faces read as lit from different directions.
        float[] shade = {0.55f, 0.30f, 0.85f, 0.40f, 1.0f, 0.20f};

        for (int f = 0; f < 6; f++) {
            int c = FxGeometry.lerpColor(dark, color, shade[f]);
            int[] q = faces[f];
            FxGeometry.quadFace(fog, cam, p[q[0]].x, p[q[0]].y, p[q[0]].z,
                    p[q[1]].x, p[q[1]].y, p[q[1]].z,
                    p[q[2]].x, p[q[2]].y, p[q[2]].z,
                    p[q[3]].x, p[q[3]].y, p[q[3]].z, c, alpha);
        }
    }
}
