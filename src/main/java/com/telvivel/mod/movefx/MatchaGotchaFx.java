package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Matcha Gotcha: a bamboo whisk churns a bowl of matcha in front of the caster, building up
 * collars of froth, then the bowl is flung along an arc onto the target. The tea splashes over
 * the target, leaves stain patches on its hide and runs down it in rivulets while beads of tea
 * flow back to the caster; finally the patches dry out and flake.
 *
 * <p>Lifecycle tick counts scale from the nominal 50-tick cast, and geometry is rebuilt every
 * frame from the caster's height and the target's bounding box.
 */
final class MatchaGotchaFx extends AbstractMoveFx {

    // ---- palette: matcha green, bamboo tan, pale foam, dark clay, a hot orange-red ----
    private static final int MATCHA = 0xFF5EC22B;       // true matcha
    private static final int MATCHA_DEEP = 0xFF23610F;  // shade
    private static final int MATCHA_PALE = 0xFFB8F27A;  // foam-green highlight
    private static final int FROTH = 0xFFF2EEDA;        // pale cream froth
    private static final int FROTH_DRY = 0xFF9A9782;    // the patch top once it has dried
    private static final int STAIN = 0xFF3F4A2A;        // tea soaking into the hide
    private static final int HEAT = 0xFFFF6A2A;         // impact flash
    private static final int CLAY = 0xFF2E2622;         // the bowl
    private static final int CLAY_LIT = 0xFF6B5A4C;
    private static final int BAMBOO = 0xFFD9C489;       // the whisk
    private static final int STEAM = 0xFF8FA07E;        // haze rising off the hot tea

    // ---- cast clock (ticks) at the nominal 50-tick cast ----
    private static final int NOMINAL = 50;
    private static final int WHISK_END = 18;            // whisking ends, the bowl is flung
    private static final int FROTH_EVERY = 3;           // a fresh collar each 3 ticks
    private static final int FROTH_LAYERS = 6;
    private static final int LAND_TICK = 30;            // the bowl lands on the target
    private static final int DRAIN_END = 40;            // beads stop flowing back, drying begins
    private static final int MOVE_END = 50;

    private static final double WHISK_SPIN = 1.15;      // rad/tick of the whisk flick
    private static final int WHISK_TINES = 11;
    private static final int BOWL_SIDES = 12;
    private static final int TEA_SECTORS = 14;
    private static final double ARC_LIFT = 0.30;        // arc apex, as a fraction of surfaceDist
    private static final int ARC_SEGMENTS = 10;
    private static final double ROPE_LENGTH = 0.42;     // throw-trail behind the bowl, 0..1
    private static final int RUNNELS = 9;               // stain rivulets down the hide
    private static final int SPLAT_FINGERS = 12;
    private static final int RUNNEL_POINTS = 5;
    private static final int MAX_DROPS = 24;
    private static final int MAX_BEADS = 22;
    private static final int BEADS_PER_TICK = 3;
    private static final float BEAD_TICKS = 11f;        // travel time stain -> caster

    private static final int PATCHES = 7;               // stain patches on the hide
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A tea droplet following a parabola from its spawn point. */
    private static final class Drop {
        Vec3 from;
        Vec3 vel;
        float born;
        float size;
        int life;
    }

    /** A bead of tea drifting back from the victim's stain to the caster — position is derived. */
    private static final class Bead {
        float born;
        float speed; // travel-rate multiplier
    }

    /** One stain patch on the target's hide; dry flakes grow out of it. */
    private static final class Patch {
        double ang;     // angle around the target's centre
        double hy;      // height up the hide, 0..1 of the box
        float radius;   // wet-disc radius in world units
        double flake;   // angular offset of the three dry flakes
    }

    private final List<Drop> drops = new ArrayList<>();
    private final List<Bead> beads = new ArrayList<>();
    private final List<Patch> patches = new ArrayList<>();

    // ---- derived lifecycle points ----
    private final int whiskEnd = Math.max(8, beat(WHISK_END));
    /**
     * Each phase boundary is forced to sit a fixed number of ticks after the one before it, so
     * even a very short cast keeps the phases in order with room for each. For example, with
     * duration 20 the beats are 7, 12, 16 and 20, but the minimums lift them to whiskEnd 8,
     * landTick 16, drainEnd 22 and moveEnd 28. These initialisers read duration, so they depend on
     * the superclass constructor having set it first.
     */
    private final int landTick = Math.max(whiskEnd + 8, beat(LAND_TICK));
    private final int drainEnd = Math.max(landTick + 6, beat(DRAIN_END));
    private final int moveEnd = Math.max(drainEnd + 6, beat(MOVE_END));

    // ---- evolving state ----
    private int layers;          // foam collars on the whisked skin
    private float head;          // bowl's progress along the flight arc, 0..1
    private Vec3 bowlRest;       // where the bowl lies once landed (null before)
    private double bowlSpin;     // tip rate captured at the throw
    private Vec3 throwFrom;      // point the bowl was thrown from
    private float scald;         // impact energy
    private float drain;         // strength of the bulb at the caster during the drain
    private float dry;           // patch dryness, 0 -> 1
    private float fed;           // how much tea has come home, sizes the return bulb
    private float arrival;       // caster-side flash when a bead lands
    private boolean flung;
    private boolean landed;

    MatchaGotchaFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    /** Scale a nominal 50-tick beat onto the actual (possibly rushed) cast length, at least one tick. */
    private int beat(int nominal) {
        // The float divisor avoids integer truncation. For example, with duration 35 the WHISK_END
        // beat is 18 * 35 / 50 = 12.6, which rounds to 13. The floor of 1 keeps a beat from
        // collapsing to tick 0.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float t) {
        return t < 0f ? 0f : t > 1f ? 1f : t;
    }

    /** Smoothstep ease for the runnels. */
    private static float smooth(float t) {
        t = clamp01(t);
        return t * t * (3f - 2f * t);
    }

    /** Floor the victim stands on, from the real hitbox. */
    private double victimFloor() {
        return targetBox.minY;
    }

    /** The caster's height above that floor, measured live; falls back to the target's height. */
    private double casterHeight() {
        double h = source.y - victimFloor();
        // Heights of 1 or less, or 12 or more, are treated as unusable, for example a caster
        // standing far above or below the victim. In that case the target's own height stands in,
        // never less than 1.
        return h > 1.0 && h < 12.0 ? h : Math.max(1.0, targetBox.getYsize());
    }

    /** Bowl radius, derived from the caster's height. */
    private float bowlRadius() {
        // The bowl radius is never below 0.26. A 1.8-high caster gives 1.8 * 0.17 = 0.306.
        return (float) Math.max(0.26, casterHeight() * 0.17);
    }

    /** A unit vector lying in the horizontal plane at right angles to the throw. */
    private Vec3 lateral() {
        Vec3 side = dir.cross(UP);
        // When the throw direction is nearly vertical, its cross product with UP vanishes, so a
        // fixed X axis is used instead of normalising a zero vector.
        return side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
    }

    /** Where the bowl rides at age {@code t}: held by the caster, then flying, then resting. */
    private Vec3 bowlAt(float t) {
        if (!flung) {
            return held();
        }
        if (bowlRest != null) {
            return bowlRest;
        }
        // This is the same flight progress as head in onTick, recomputed here from t so rendering
        // can use a fractional age. The max(1, ...) guards the division, although the lifecycle
        // minimums already keep the gap at 8 or more.
        float k = clamp01((t - whiskEnd) / Math.max(1, landTick - whiskEnd));
        // the bowl trails the arc's leading point by a touch
        return arcPoint(Math.max(0f, k - 0.10f)).subtract(0, bowlRadius() * 0.35, 0);
    }

    /** The bowl held in front of the caster while the tea is whisked and the collars appear. */
    private Vec3 held() {
        return orbAnchor(mouth().add(dir.scale(0.55)).subtract(0, casterHeight() * 0.22, 0));
    }

    /** Centre of the tea surface, riding with the bowl. */
    private Vec3 teaCentre(float t) {
        return bowlAt(t).add(0, bowlRadius() * 0.30, 0);
    }

    /** The bamboo whisk's head at age {@code t}: a tight circle in the tea. */
    private Vec3 whiskHead(float t) {
        double a = t * WHISK_SPIN;
        double r = bowlRadius() * 0.42;
        return teaCentre(t)
                .add(lateral().scale(Math.cos(a) * r))
                .add(dir.scale(Math.sin(a) * r))
                .subtract(0, bowlRadius() * 0.22, 0);
    }

    /**
     * One point on the flight arc at progress {@code k} in {@code [0, 1]}: a straight line from
     * the throw point to the impact with a parabolic lift, never below the victim's floor.
     * Stateless so the rope can be built from any number of samples.
     */
    private Vec3 arcPoint(float k) {
        k = clamp01(k);
        // Before the throw, throwFrom is still null, so the arc starts from the live held
        // position. After the throw it is frozen, so the arc no longer follows the caster.
        Vec3 from = throwFrom != null ? throwFrom : held();
        Vec3 flat = from.lerp(impactPoint, k);
        // 4k(1-k) is 0 at both ends and 1 at k = 0.5, so the apex rises max(1, surfaceDist *
        // ARC_LIFT) above the straight line. For example, surfaceDist 10 gives an apex of 3.0, and
        // any short throw still lifts at least 1.0.
        double lift = Math.max(1.0, surfaceDist * ARC_LIFT) * 4.0 * k * (1.0 - k);
        double y = flat.y + lift;
        // The clamp keeps every arc sample at least 0.25 above the victim's floor, even when the
        // straight line from a low throw point would dip below it.
        return new Vec3(flat.x, Math.max(victimFloor() + 0.25, y), flat.z);
    }

    /** Half-thickness of the throw-trail rope at a 0 (tail) .. 1 (lead) position along the rope. */
    private float ropeGirth(float along) {
        float k = clamp01(along);
        // The girth is 0.45 of the bowl radius at both ends and peaks at 1.30 of it mid-rope,
        // where sin is 1.
        return bowlRadius() * (0.45f + 0.85f * (float) Math.sin(k * Math.PI));
    }

    /** Spawn one bounded drop from {@code at}. */
    private void drop(Vec3 at, Vec3 vel, float size, int life) {
        // Once MAX_DROPS are alive, new spawns are silently discarded rather than replacing old
        // drops.
        if (drops.size() >= MAX_DROPS) {
            return;
        }
        Drop d = new Drop();
        d.from = at;
        d.vel = vel;
        d.born = age;
        d.size = size;
        d.life = life;
        drops.add(d);
    }

    /** Where a drop sits at age {@code t} on its parabola. */
    private Vec3 dropAt(Drop d, float t) {
        double dt = Math.max(0.0, t - d.born);
        // Gravity here is 0.016 * dt². Its derivative, 0.032 * dt, is the velocity term used in
        // renderDrops, so the two constants must change together.
        return d.from.add(d.vel.scale(dt)).subtract(0, 0.016 * dt * dt, 0);
    }

    /** Drop drops that expired or reached the floor. */
    private void advanceDrops() {
        // A drop is removed when its life runs out or when it comes within 0.08 of the floor,
        // whichever happens first.
        drops.removeIf(d -> age - d.born >= d.life || dropAt(d, age).y <= victimFloor() + 0.08);
    }

    /**
     * A bead's progress along the arc, 1 (at the stain) .. 0 (home at the caster).
     * Faster beads close the gap in fewer ticks; all are derived from their spawn age.
     */
    private float beadAt(Bead b, float t) {
        // A bead starts at 1 on the tick it is born and reaches 0 after BEAD_TICKS / speed ticks.
        // With speed 1.0 that is 11 ticks; with speed 1.2 it is about 9.2.
        return 1f - (t - b.born) * b.speed / BEAD_TICKS;
    }

    /** Retire the beads that made it home. */
    private void advanceBeads() {
        Iterator<Bead> it = beads.iterator();
        while (it.hasNext()) {
            if (beadAt(it.next(), age) <= 0f) {
                it.remove();
                // Each bead that arrives adds 0.12 to fed, capped at 1, so the ninth arrival
                // saturates it (8 * 0.12 = 0.96).
                fed = Math.min(1f, fed + 0.12f);
                arrival = 1f;
            }
        }
    }

    /** A random point on the target's hide. */
    private Vec3 onHide() {
        double a = rnd.nextDouble() * Math.PI * 2.0;
        double hx = targetBox.getXsize() * 0.5 * 1.04;
        double hz = targetBox.getZsize() * 0.5 * 1.04;
        // Points are kept to the band from 25 % to 85 % of the box height, matching the height
        // range of the patches.
        double y = targetBox.minY + targetBox.getYsize() * (0.25 + rnd.nextDouble() * 0.60);
        return new Vec3(targetCenter.x + Math.cos(a) * hx, y, targetCenter.z + Math.sin(a) * hz);
    }

    /** Lay one stain patch on the hide, up to {@code PATCHES}. */
    private void layPatch() {
        // Extra calls after PATCHES patches have been laid do nothing, so the patch count stays at
        // 7 at most.
        if (patches.size() >= PATCHES) {
            return;
        }
        Patch p = new Patch();
        p.ang = rnd.nextDouble() * Math.PI * 2.0;
        p.hy = 0.25 + rnd.nextDouble() * 0.60;
        p.radius = (float) Math.max(0.16, targetBox.getSize() * (0.10 + rnd.nextDouble() * 0.08));
        p.flake = rnd.nextDouble() * Math.PI;
        patches.add(p);
    }

    /** World position of a patch on the hide; it settles a touch lower as it dries. */
    private Vec3 patchAt(Patch p) {
        double hx = targetBox.getXsize() * 0.52;
        double hz = targetBox.getZsize() * 0.52;
        // Drying lowers a patch by up to 10 % of the box height, but never below 5 %.
        double hy = Math.max(0.05, p.hy - 0.10 * dry);
        return new Vec3(targetCenter.x + Math.cos(p.ang) * hx,
                targetBox.minY + targetBox.getYsize() * hy,
                targetCenter.z + Math.sin(p.ang) * hz);
    }

    /** Outward hide-normal of a patch, for discs and everything clinging to them. */
    private Vec3 patchNormal(Patch p) {
        // The small upward tilt of 0.25 makes the patch discs face slightly skyward. Because that
        // Y component is never zero, the length guard can never actually trigger.
        Vec3 n = new Vec3(Math.cos(p.ang), 0.25, Math.sin(p.ang));
        return n.lengthSqr() < 1.0e-6 ? UP : n.normalize();
    }

    @Override
    protected void onTick() {
        // These decays run every tick, before any phase logic. At a factor of 0.88 per tick, scald
        // falls below the 0.03 render threshold after about 28 ticks.
        scald *= 0.88f;
        arrival *= 0.80f;
        advanceDrops();
        advanceBeads();

        // The whisk phase returns early, so none of the fling, landing, drain or dry logic runs
        // until age passes whiskEnd.
        if (age <= whiskEnd) {
            // ---- whisk: cup the bowl, churn the tea, draw the collars ----
            cupSelf(0.55f + 0.35f * ((float) age / whiskEnd));
            if (age == 1) {
                sound(held(), SoundEvents.GLASS_PLACE, 0.7f, 0.85f);
                sound(held(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.4f, 1.35f);
            }
            // At most FROTH_LAYERS collars are added, one every 3 ticks. All 6 collars need a
            // whisk phase lasting at least 18 ticks, so a rushed cast shows fewer.
            if (age % FROTH_EVERY == 0 && layers < FROTH_LAYERS) {
                layers++;
                sound(held(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.28f, 1.1f + layers * 0.12f);
            }
            // the whisk drags froth through the tea; the tea lifts a misting steam
            if (age % 2 == 0) {
                sound(held(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.22f, 1.45f + rnd.nextFloat() * 0.45f);
                Vec3 h = whiskHead(age);
                mote(h.add(jitter(bowlRadius() * 0.30)), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                        8 + rnd.nextInt(5), 0.040f, MATCHA_PALE, MATCHA, -0.002f, 0.94f);
            }
            if (age % 5 == 0) {
                puff(teaCentre(age).add(jitter(bowlRadius() * 0.40)),
                        new Vec3(0, 0.04, 0).add(jitter(0.015)), 20 + rnd.nextInt(8),
                        0.16f, 0.030f, STEAM, 0.20f);
            }
            return;
        }

        // This runs once, on the first tick after the whisk. It freezes throwFrom and the tumble
        // rate, so every later arc sample uses the same start point.
        if (!flung) {
            flung = true;
            throwFrom = held();
            bowlSpin = 0.55 + rnd.nextDouble() * 0.25;
            thrustSelf(0f);
            sound(throwFrom, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 0.7f);
            sound(throwFrom, SoundEvents.WIND_CHARGE_THROW, 0.85f, 0.8f);
            sound(throwFrom, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.6f, 0.6f);
        }

        if (age < landTick) {
            // ---- fling: the bowl carries the trail of tea and foam it spills ----
            braceSelf(0.55f);
            // head rises from just above 0 to just below 1 during the flight. It is set to exactly
            // 1 only on the landing tick.
            head = clamp01((float) (age - whiskEnd) / Math.max(1, landTick - whiskEnd));
            Vec3 at = arcPoint(head);
            // the bowl sheds droplets as it flies
            for (int i = 0; i < 2; i++) {
                drop(arcPoint(head).add(jitter(bowlRadius() * 0.5)),
                        arcPoint(head).subtract(arcPoint(Math.max(0f, head - 0.08f))).scale(0.35)
                                .add(0, -0.020, 0),
                        0.07f + rnd.nextFloat() * 0.05f, 26);
            }
            for (int i = 0; i < 3; i++) {
                float back = head - rnd.nextFloat() * 0.42f;
                mote(arcPoint(Math.max(0f, back)).add(jitter(bowlRadius() * 0.55)),
                        jitter(0.03).add(0, 0.02, 0), 9 + rnd.nextInt(6), 0.055f,
                        rnd.nextInt(3) == 0 ? FROTH : MATCHA_PALE, MATCHA, 0.006f, 0.95f);
            }
            if (age % 3 == 0) {
                puff(arcPoint(Math.max(0f, head - 0.16f)).add(jitter(0.30)),
                        new Vec3(0, 0.05, 0).add(jitter(0.02)), 22 + rnd.nextInt(10),
                        0.28f, 0.040f, STEAM, 0.26f);
                sound(at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.26f, 0.95f + rnd.nextFloat() * 0.4f);
            }
        }

        // The landing runs once. It can fall on the same tick as the last fling step, because the
        // fling block ends at landTick.
        if (age >= landTick && !landed) {
            landed = true;
            head = 1f;
            scald = 1f;
            strikeTarget(1.4f, React.SCORCH);
            traumaNear(0.65f, 34.0);
            sound(impactPoint, SoundEvents.SPLASH_POTION_BREAK, 1.0f, 0.9f);
            sound(impactPoint, SoundEvents.FIRE_EXTINGUISH, 0.95f, 0.7f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.75f);
            // the bowl comes to rest on the floor just past the impact
            bowlRest = new Vec3(impactPoint.x, victimFloor() + bowlRadius() * 0.35, impactPoint.z)
                    .add(dir.scale(Math.max(1.0, targetBox.getSize() * 0.9)));
            // stain the hide with patches
            for (int i = 0; i < PATCHES; i++) {
                layPatch();
            }
            // a burst of arcing flecks
            for (int i = 0; i < 30; i++) {
                // Each burst direction is jittered and then renormalised, so the spread is not a
                // flat ring around the aim.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                        .add(jitter(0.40)).normalize();
                mote(impactPoint.add(jitter(0.25)),
                        out.scale(0.16 + rnd.nextDouble() * 0.30).add(0, 0.14, 0),
                        14 + rnd.nextInt(12), 0.070f, rnd.nextInt(3) == 0 ? FROTH : MATCHA_PALE,
                        MATCHA, 0.018f, 0.95f);
            }
            for (int i = 0; i < 8; i++) {
                drop(impactPoint.add(jitter(0.30)),
                        aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(0.08 + rnd.nextDouble() * 0.12)
                                .add(0, 0.10 + rnd.nextDouble() * 0.10, 0),
                        0.07f + rnd.nextFloat() * 0.05f, 30);
            }
            for (int i = 0; i < 9; i++) {
                puff(impactPoint.add(jitter(0.5)), new Vec3(0, 0.08, 0).add(jitter(0.03)),
                        26 + rnd.nextInt(12), 0.34f, 0.055f, STEAM, 0.32f);
            }
        }

        if (landed && age < drainEnd) {
            // ---- drain: beads of tea flow back from the stain to the caster ----
            drain = Math.min(1f, drain + 0.14f);
            // New beads are capped by how many are currently in flight, not by a total. Beads that
            // arrive home free up slots for new ones.
            for (int i = 0; i < BEADS_PER_TICK && beads.size() < MAX_BEADS; i++) {
                Bead b = new Bead();
                b.born = age;
                b.speed = 0.85f + rnd.nextFloat() * 0.35f;
                beads.add(b);
            }
            if (age % 2 == 0) {
                sound(source, SoundEvents.ITEM_PICKUP, 0.30f, 1.1f + drain * 0.6f);
            }
            if (age % 3 == 0) {
                puff(onHide(), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                        20 + rnd.nextInt(8), 0.26f, 0.040f, STEAM, 0.24f);
            }
        }

        if (age >= drainEnd) {
            // ---- dry: the bulb fades, the patches dry out on the hide ----
            drain = Math.max(0f, drain - 0.10f);
            // Dryness climbs linearly to 1 over the dry phase. For example, a 10-tick phase adds
            // 0.1 per tick. The minimum divisor of 2 guards against a zero-length phase.
            dry = Math.min(1f, dry + 1f / Math.max(2f, moveEnd - drainEnd));
            if (age == drainEnd) {
                sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.45f, 1.50f);
                sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 1.2f);
            }
            // dry flakes crackle now and then
            if (age % 4 == 0 && !patches.isEmpty()) {
                Patch p = patches.get(rnd.nextInt(patches.size()));
                sound(patchAt(p), SoundEvents.TUFF_BREAK, 0.22f, 1.35f + rnd.nextFloat() * 0.35f);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        renderTeaSurface(b, cam, pt);
        renderArc(b, cam, left, up, pt);
        renderDrops(b, cam, pt);
        renderRunnels(b, cam, left, up, pt);
        renderBeads(b, cam, pt);
        renderScald(b, cam, left, up, pt);
    }

    /** The tea skin inside the bowl, rippling around the whisk — absent once the bowl is away. */
    private void renderTeaSurface(VertexConsumer b, Vec3 cam, float pt) {
        // The pt parameter is used throughout rendering as an age on the same tick scale as
        // whiskEnd and landTick, not as a 0..1 fraction.
        if (flung || dying) {
            return;
        }
        float r = bowlRadius();
        Vec3 c = teaCentre(pt);
        // the skin dips under the whisk over the first few ticks
        double dip = r * 0.28 * Math.min(1.0, pt / 4.0);
        Vec3 mid = c.subtract(0, dip, 0);
        Vec3 lat = lateral();
        for (int i = 0; i < TEA_SECTORS; i++) {
            double a0 = (2.0 * Math.PI / TEA_SECTORS) * i - pt * WHISK_SPIN * 0.35;
            double a1 = a0 + 2.0 * Math.PI / TEA_SECTORS;
            Vec3 rimA = rimPoint(c, lat, r * 0.88, a0, pt);
            Vec3 rimB = rimPoint(c, lat, r * 0.88, a1, pt);
            FxGeometry.quadShaded(b, cam,
                    mid.x, mid.y, mid.z, MATCHA_DEEP, 0.55f * fade,
                    rimA.x, rimA.y, rimA.z, MATCHA, 0.80f * fade,
                    rimB.x, rimB.y, rimB.z, MATCHA, 0.80f * fade,
                    mid.x, mid.y, mid.z, MATCHA_DEEP, 0.55f * fade);
        }
    }

    private Vec3 rimPoint(Vec3 c, Vec3 lat, double r, double a, float pt) {
        double lift = Math.sin(a * 3.0 + pt * WHISK_SPIN) * bowlRadius() * 0.10;
        return c.add(lat.scale(Math.cos(a) * r)).add(dir.scale(Math.sin(a) * r)).add(0, lift, 0);
    }

    /**
     * The rope of tea and foam trailing the flung bowl along the arc: a dark tea cord, a slimmer
     * bright cord inside, a foam cord twisting around them, a froth ribbon along the top and a hot
     * line along the underside. It wanes after landing, lingering faintly while the drain runs.
     */
    private void renderArc(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        if (!flung || dying) {
            return;
        }
        // Once landed, the lead is pinned at 1 so the rope ends at the impact.
        float lead = landed ? 1f : clamp01((pt - whiskEnd) / Math.max(1, landTick - whiskEnd));
        // After landing, the rope fades linearly to nothing over 6 ticks. While the drain runs,
        // live is held up at drain * 0.45 at least.
        float wane = landed ? Math.max(0f, 1f - (pt - landTick) / 6f) : 1f;
        float live = Math.max(wane, drain * 0.45f);
        if (live <= 0.03f) {
            return;
        }
        // The rope covers at most 0.42 of the arc behind its lead, the same value as ROPE_LENGTH,
        // and is clamped at the throw point.
        float tail = Math.max(0f, lead - 0.42f);

        Vec3[] crest = new Vec3[ARC_SEGMENTS + 1];
        Vec3[] rim = new Vec3[ARC_SEGMENTS + 1];
        Vec3 prev = arcPoint(tail);
        // foam twists around the tea: the seam is a second cylinder round the rope axis
        Vec3 seamPrev = seamPoint(tail, tail, lead, live, pt);
        for (int i = 1; i <= ARC_SEGMENTS; i++) {
            float k0 = tail + (lead - tail) * ((i - 1) / (float) ARC_SEGMENTS);
            float k1 = tail + (lead - tail) * (i / (float) ARC_SEGMENTS);
            Vec3 next = arcPoint(k1);
            // The 0.05 floor prevents division by zero on the first flight frame, when lead and
            // tail coincide.
            float g0 = ropeGirth((k0 - tail) / Math.max(0.05f, lead - tail)) * live;
            float g1 = ropeGirth((k1 - tail) / Math.max(0.05f, lead - tail)) * live;

            // dark outer tea cord
            FxGeometry.cylinder(b, cam, prev, next, g0, g1, 8, MATCHA_DEEP, MATCHA,
                    0.30f * live * fade, 0.45f * live * fade);
            // a slimmer bright cord inside
            FxGeometry.cylinder(b, cam, prev, next, g0 * 0.38f, g1 * 0.38f, 6, MATCHA,
                    MATCHA_PALE, 0.65f * live * fade, 0.75f * live * fade);
            // the foam cord twists round the tea
            Vec3 seamNext = seamPoint(k1, tail, lead, live, pt);
            FxGeometry.cylinder(b, cam, seamPrev, seamNext, g0 * 0.18f, g1 * 0.18f, 5, MATCHA_PALE,
                    FROTH, 0.70f * live * fade, 0.85f * live * fade);
            seamPrev = seamNext;
            crest[i] = next.add(0, g1 * 0.75, 0);
            rim[i] = next.subtract(0, g1 * 0.80, 0);
            prev = next;
        }
        // close the crest/rim ribbons at the tail end
        crest[0] = arcPoint(tail).add(0, ropeGirth(0f) * 0.75 * live, 0);
        rim[0] = arcPoint(tail).subtract(0, ropeGirth(0f) * 0.80 * live, 0);
        // foam crowns the top of the rope
        FxGeometry.ribbon(b, cam, left, up, crest, bowlRadius() * 0.35f, bowlRadius() * 0.75f, FROTH, MATCHA_PALE,
                0.25f * live * fade, 0.70f * live * fade);
        // and a hot line runs along the underside
        FxGeometry.ribbon(b, cam, left, up, rim, bowlRadius() * 0.25f, bowlRadius() * 0.25f, HEAT, HEAT,
                0f, 0.50f * live * fade);
    }

    /** A point on the twisting foam seam, laid around the rope axis as it swings through the air. */
    private Vec3 seamPoint(float k, float tail, float lead, float live, float pt) {
        float g = ropeGirth((k - tail) / Math.max(0.05f, lead - tail)) * live;
        return arcPoint(k).add(aroundAim(k * 6.0 + pt * WHISK_SPIN).scale(g * 0.70));
    }

    /** Tea droplets as shards, pointed along their current velocity with gravity folded in. */
    private void renderDrops(VertexConsumer b, Vec3 cam, float pt) {
        if (drops.isEmpty()) {
            return;
        }
        for (Drop d : drops) {
            Vec3 at = dropAt(d, pt);
            double dt = Math.max(0.0, pt - d.born);
            Vec3 vel = d.vel.subtract(0, 0.032 * dt, 0);
            Vec3 back = vel.lengthSqr() < 1.0e-6 ? UP : vel.normalize().scale(-1); // anti-velocity
            FxGeometry.shard(b, cam, at.add(back.scale(d.size * 2.4)), at, d.size * 0.85f,
                    MATCHA, MATCHA_PALE, 0.90f * fade);
        }
    }

    /** Tea rivulets running down the hide from the impact, fading as the patches dry. */
    private void renderRunnels(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        if (!landed || dying) {
            return;
        }
        float run = smooth((pt - landTick) / 8f);
        float alive = Math.max(0f, 1f - dry * 0.75f);
        if (run <= 0.02f || alive <= 0.03f) {
            return;
        }
        double hx = targetBox.getXsize() * 0.52;
        double hz = targetBox.getZsize() * 0.52;
        double top = Math.min(targetBox.maxY, impactPoint.y);
        Vec3[] pts = new Vec3[RUNNEL_POINTS];
        for (int i = 0; i < RUNNELS; i++) {
            double a = 2.0 * Math.PI / RUNNELS * i + 0.35;
            for (int p = 0; p < RUNNEL_POINTS; p++) {
                double k = p / (double) (RUNNEL_POINTS - 1) * run;
                double wob = Math.sin(pt * 0.18 + i * 1.9 + k * 4.0) * 0.12;
                double y = top - (top - targetBox.minY) * k;
                pts[p] = new Vec3(targetCenter.x + Math.cos(a + wob) * hx, Math.max(targetBox.minY + 0.05, y),
                        targetCenter.z + Math.sin(a + wob) * hz);
            }
            FxGeometry.ribbon(b, cam, left, up, pts, 0.16f, 0.06f, MATCHA_PALE, MATCHA_DEEP,
                    0.70f * alive * fade, 0.25f * alive * fade);
            // a foam-beaded head on each runnel
            Vec3 headAt = pts[RUNNEL_POINTS - 1];
            FxGeometry.sphereBand(b, cam, headAt, UP, 0.11f, -POLE, POLE, 2, 6, FROTH, MATCHA_PALE,
                    0.70f * alive * fade, 0.50f * alive * fade);
        }
    }

    /** Beads of tea travelling back along the arc from the stain to the caster. */
    private void renderBeads(VertexConsumer b, Vec3 cam, float pt) {
        if (beads.isEmpty()) {
            return;
        }
        for (Bead bd : beads) {
            float k = beadAt(bd, pt);
            // Beads that have already arrived (k ≤ 0) are skipped. The k > 1 check guards against
            // sampling with a pt earlier than a bead's birth.
            if (k <= 0f || k > 1f) {
                continue;
            }
            Vec3 at = arcPoint(k);
            // the little trailing rope from the bead back along the arc
            Vec3 behind = arcPoint(Math.min(1f, k + 0.10f));
            FxGeometry.cylinder(b, cam, behind, at, 0.030f, 0.060f, 6, MATCHA_PALE, FROTH, 0.30f * fade, 0.75f * fade);
            // the bead itself, stretched along its direction of travel
            Vec3 ahead = arcPoint(Math.max(0f, k - 0.06f));
            Vec3 run = ahead.subtract(at);
            // When the arc samples coincide, a short upward stub is used instead of normalising a
            // zero vector.
            run = run.lengthSqr() < 1.0e-6 ? UP.scale(0.10) : run.normalize().scale(0.22);
            FxGeometry.shard(b, cam, at.subtract(run), at.add(run), 0.19f, MATCHA, MATCHA_PALE, 0.95f * fade);
        }
    }

    /**
     * Impact scald: shock band, splat fingers, flash disc and star; then the drain bulb and the
     * arrival flash at the caster.
     */
    private void renderScald(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        if (scald > 0.03f) {
            float open = 1f - scald;
            // ±1.0472 (π/3) limits the shock band to a 120° slice around dir.
            FxGeometry.sphereBand(b, cam, impactPoint, dir,
                    (float) Math.max(0.7, targetBox.getSize() * (0.45 + open * 1.5)),
                    -1.0472f, 1.0472f, 3, 12, HEAT, FROTH, 0.30f * scald * fade, 0.45f * scald * fade);
            float span = (float) Math.max(0.6, targetBox.getSize() * 0.5);
            for (int i = 0; i < SPLAT_FINGERS; i++) {
                Vec3 out = aroundAim(2.0 * Math.PI / SPLAT_FINGERS * i + 0.20);
                Vec3 root = impactPoint.add(out.scale(span * 0.20));
                // As the splash opens, the finger tips reach out and lean back against the throw
                // direction.
                Vec3 end = impactPoint.add(out.scale(span * (0.35 + 1.15 * open)))
                        .subtract(dir.scale(span * 0.10 * open));
                FxGeometry.cylinder(b, cam, root, end, 0.13f * span * scald, 0.03f * span, 5, MATCHA,
                        MATCHA_PALE, 0.75f * scald * fade, 0.45f * scald * fade);
                FxGeometry.sphereBand(b, cam, end, out, 0.09f * span * scald, -POLE, POLE, 1, 6, FROTH,
                        MATCHA_PALE, 0.70f * scald * fade, 0.45f * scald * fade);
            }
            FxGeometry.disc(b, cam, impactPoint.subtract(dir.scale(span * 0.08)), dir,
                    span * (0.30f + 0.70f * open), 14, HEAT, MATCHA_DEEP, 0.40f * scald * fade, 0f);
            FxGeometry.starBurst(b, cam, left, up, impactPoint.x, impactPoint.y, impactPoint.z, 0.30f * scald,
                    0.09f, 5, MATCHA_PALE, FROTH, 0.28f * scald * fade, pt * 0.18f);
        }
        // at the caster: a bulb swelling as the beads come home, then an arrival flash
        if (drain > 0.04f) {
            Vec3 home = held();
            float swell = 0.8f + 1.1f * fed;
            FxGeometry.sphereBand(b, cam, home, UP, bowlRadius() * swell * drain, -POLE, POLE, 2, 9,
                    MATCHA, MATCHA_PALE, 0.35f * drain * fade, 0.60f * drain * fade);
            FxGeometry.puff(b, cam, left, up, home.x, home.y, home.z, bowlRadius() * (1.1f + 0.6f * fed) * drain,
                    MATCHA, MATCHA_DEEP, 0.22f * drain * fade, 12);
        }
        if (arrival > 0.03f) {
            Vec3 home = held();
            FxGeometry.disc(b, cam, home, dir, bowlRadius() * 1.6f * (0.55f + 0.45f * (1f - arrival)),
                    12, MATCHA_PALE, MATCHA_DEEP, 0.60f * arrival * fade, 0f);
        }
    }

    @Override
    protected void renderDark(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        renderBowl(b, cam, pt);
        if (!flung) {
            renderWhisk(b, cam, pt);
        }
        renderPatches(b, cam, pt);
    }

    /** The clay bowl — held, tumbling through the air, then rocking to rest on the ground. */
    private void renderBowl(VertexConsumer b, Vec3 cam, float pt) {
        float r = bowlRadius();
        Vec3 at = bowlAt(pt);
        float a = 0.95f * fade;
        // tip: upright while held, tumbling in flight, rocking to rest on the ground
        double tip;
        if (!flung) {
            tip = 0.0;
        } else if (bowlRest != null) {
            // The landed bowl rocks with an amplitude that dies out linearly over 10 ticks and
            // then rests flat.
            tip = Math.sin((pt - landTick) * 0.55) * 0.35 * Math.max(0f, 1f - (pt - landTick) / 10f);
        } else {
            tip = (pt - whiskEnd) * bowlSpin;
        }
        Vec3 axis = UP.scale(Math.cos(tip)).add(dir.scale(Math.sin(tip)));
        // The length guard is defensive: cos and sin of the same angle always give a unit-length
        // combination here.
        axis = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
        Vec3 base = at.subtract(axis.scale(r * 0.36));
        Vec3 rim = at.add(axis.scale(r * 0.34));
        // body flaring to the rim, a base disc, then a foot ring below
        FxGeometry.cylinder(b, cam, base, rim, r * 0.58f, r, BOWL_SIDES, CLAY, CLAY_LIT, a, a);
        FxGeometry.disc(b, cam, base, axis, r * 0.58f, BOWL_SIDES, CLAY, CLAY, a, a);
        FxGeometry.cylinder(b, cam, base.subtract(axis.scale(r * 0.22)), base, r * 0.34f, r * 0.46f,
                8, CLAY, CLAY_LIT, a, a);
        // the froth collars on the whisked skin (only while held)
        if (!flung && layers > 0) {
            Vec3 skin = teaCentre(pt);
            for (int i = 0; i < layers; i++) {
                // Each higher collar is 7.5 % of r narrower. The sixth collar is 0.485 r, so the
                // break only matters if FROTH_LAYERS is raised to about 12 or more.
                float lr = r * (0.86f - i * 0.075f);
                if (lr <= 0.03f) {
                    break;
                }
                Vec3 on = skin.add(0, r * (0.05 + i * 0.055), 0);
                FxGeometry.disc(b, cam, on, UP, lr, BOWL_SIDES, FROTH, FxGeometry.lerpColor(FROTH, MATCHA_PALE, 0.5f),
                        (0.55f + 0.07f * i) * fade, 0.25f * fade);
            }
        }
    }

    /** The bamboo whisk in the bowl, its tines spinning. */
    private void renderWhisk(VertexConsumer b, Vec3 cam, float pt) {
        float r = bowlRadius();
        Vec3 headAt = whiskHead(pt);
        Vec3 grip = headAt.add(0, r * 1.55, 0);
        float a = 0.95f * fade;
        FxGeometry.cylinder(b, cam, grip, headAt, r * 0.11f, r * 0.14f, 6, BAMBOO, BAMBOO, a, a);
        Vec3 lat = lateral();
        for (int i = 0; i < WHISK_TINES; i++) {
            double ang = 2.0 * Math.PI / WHISK_TINES * i + pt * 0.20;
            Vec3 out = lat.scale(Math.cos(ang)).add(dir.scale(Math.sin(ang)));
            Vec3 tip = headAt.add(out.scale(r * 0.36)).subtract(0, r * 0.34, 0);
            FxGeometry.shard(b, cam, headAt, tip, r * 0.035f, BAMBOO, FROTH, a);
        }
    }

    /** Stain patches on the hide: wet froth caps that darken as they dry, then peel into flakes. */
    private void renderPatches(VertexConsumer b, Vec3 cam, float pt) {
        if (patches.isEmpty() || !landed) {
            return;
        }
        int top = FxGeometry.lerpColor(FROTH, FROTH_DRY, dry);
        int under = FxGeometry.lerpColor(FxGeometry.lerpColor(FROTH, MATCHA_PALE, 0.5f), STAIN, dry);
        float lift = (float) Math.max(0.05, targetBox.getSize() * 0.02);
        for (Patch p : patches) {
            Vec3 at = patchAt(p);
            Vec3 n = patchNormal(p);
            float r = p.radius * (1f - 0.40f * dry);
            // two stacked caps
            FxGeometry.disc(b, cam, at.add(n.scale(lift)), n, r, 10, top, under, 0.88f * fade, 0.40f * fade);
            FxGeometry.disc(b, cam, at.add(n.scale(lift * 2f)), n, r * 0.72f, 9, top, under, 0.82f * fade,
                    0.38f * fade);
            // Below half dryness only the pale crown is drawn. Above it, f remaps dryness from
            // 0.5..1 onto 0..1 to drive the flakes.
            if (dry <= 0.5f) {
                // still wet: a pale crown only
                FxGeometry.disc(b, cam, at.add(n.scale(lift * 3f)), n, r * 0.50f, 8, FROTH, top,
                        (0.78f - 0.5f * dry) * fade, 0.30f * fade);
            } else {
                // dried: three flakes peel off the cap and sag away
                float f = (dry - 0.5f) / 0.5f;
                Vec3 u = n.cross(UP);
                // The same zero-vector fallback as in lateral is used here. Since v is the cross
                // product of two perpendicular unit vectors, it is already unit length.
                u = u.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : u.normalize();
                Vec3 v = n.cross(u).normalize();
                for (int cu = 0; cu < 3; cu++) {
                    // 2.0944 is about 2π/3, so the three flakes sit 120° apart, starting from each
                    // patch's random offset.
                    double ang = p.flake + cu * 2.0944;
                    Vec3 out = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
                    Vec3 base = at.add(n.scale(lift * 3f)).add(out.scale(r * 0.30))
                            .subtract(0, r * 1.6 * f, 0);
                    Vec3 tip = base.add(out.scale(r * 0.55)).add(n.scale(lift * (1.0 + f)))
                            .subtract(0, r * 0.45, 0);
                    FxGeometry.shard(b, cam, base, tip, r * 0.25f, STAIN, FROTH_DRY,
                            Math.max(0f, 1f - f) * 0.85f * fade);
                }
            }
        }
    }
}
