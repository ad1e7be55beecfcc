/*
 * Plays a timed honey move effect. onTick decays floodGlow, steps every drop, then compares age
 * against fixed beat ticks to run each stage in turn: fountain, apple, split, pour, flood and
 * rain. Drops are thrown from the fountain and marked seeking during the apple window, so
 * advanceDrops pulls them in and feeds appleFill. At the split they scatter, and any drop that
 * reaches the ground becomes a bloom. The render methods redraw from this shared state using a
 * fractional time t. The flooded flag and floodAt, both set at the flood tick, gate the lake in
 * renderPour and renderDark.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A honey fountain spirals up from the user, the drops gather into a growing apple over the
 * target, the apple splits and pours onto the target, and the field is flooded and rained on
 * with honey.
 */
final class GmaxSweetnessFx extends AbstractMoveFx {

    /**
     * Colours are passed unchanged as the colour arguments of mote, puff and the FxGeometry calls.
     */
    private static final int HONEY = 0xFFE8A62B;
    private static final int DEEP_HONEY = 0xFFB57318;
    private static final int GOLD = 0xFFFFC94A;
    private static final int CREAM = 0xFFFFF0C4;
    private static final int WHITE = 0xFFFFFDEE;
    private static final int APPLE_RED = 0xFFD8322E;
    private static final int APPLE_GOLD = 0xFFF2B33A;
    private static final int STEM = 0xFF7A5124;
    private static final int LEAF = 0xFF4CA83A;
    private static final int HEAL = 0xFFBFF0A8;
    private static final int SOAK = 0xFF7A5A1E;

    // Beats.
    private static final int FOUNTAIN_END = 14;
    /**
     * Equal to FOUNTAIN_END, so tick 14 throws the last fountain drops and also starts the apple;
     * appleRadius returns 0 before this tick.
     */
    private static final int APPLE_START = 14;
    private static final int APPLE_FULL = 28;
    private static final int SPLIT_TICK = 30;
    /**
     * Number of ticks the apple takes to fade after SPLIT_TICK (alpha = 1 - since/10), so it is
     * gone by about tick 40.
     */
    private static final int HALVES_FLY = 10;
    /**
     * The pour runs from tick 31 up to but not including POUR_END, so it overlaps the flood at 34
     * and the rain start at 40.
     */
    private static final int POUR_START = 31;
    private static final int FLOOD_TICK = 34;
    private static final int POUR_END = 42;
    private static final int RAIN_START = 40;

    /**
     * One cap shared by throwDrop, rainDrop and dripDrop; each just returns while the list is
     * full.
     */
    private static final int MAX_DROPS = 40;
    /**
     * Blooms beyond this count are dropped oldest-first in land.
     */
    private static final int MAX_RINGS = 16;
    private static final int FLOOD_STRANDS = 8;
    private static final int GATHER_START = 15;
    private static final int SPIRAL_SEGS = 34;

    /**
     * Applied only to drops that are not seeking, before the 0.985 damping.
     */
    private static final float DROP_GRAVITY = 0.03f;

    /**
     * prev holds the position from before the last step so renderDrops can interpolate; a drop is
     * removed once age reaches life, when it lands, or when the apple captures it.
     */
    private static final class Drop {
        Vec3 pos, prev, vel;
        float size;
        int age, life;
        boolean seeking; // drawn toward the apple
        boolean rain; // drawn in the lighter rain colours
    }

    /**
     * born is the tick of landing, and renderBlooms measures each bloom's lifetime from it;
     * healing is decided once, in land.
     */
    private static final class Bloom {
        Vec3 at;
        int born;
        boolean healing;
    }

    private final List<Drop> drops = new ArrayList<>();
    private final List<Bloom> blooms = new ArrayList<>();

    /**
     * lateral is axis turned a quarter turn about the vertical: axis (1,0,0) gives lateral
     * (0,0,1).
     */
    private final Vec3 axis; // user to the target's ground point, flattened
    private final Vec3 lateral;
    private final double fieldLength;
    private final double groundY;
    private final int rainEnd;
    private final int sheetEnd;

    private float appleFill;
    private float floodGlow;
    private boolean split;
    private boolean flooded;
    private Vec3 floodAt;

    GmaxSweetnessFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        // Uses the user's x/z at the target's foot height, so the run to ground() is measured
        // horizontally.
        Vec3 feet = new Vec3(source.x, targetBox.minY, source.z);
        Vec3 run = ground().subtract(feet);
        Vec3 flat = new Vec3(run.x, 0, run.z);
        // Falls back to +x when the target is within about 0.001 horizontally, which avoids
        // normalizing a zero vector.
        this.axis = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1, 0, 0);
        this.lateral = new Vec3(-axis.z, 0, axis.x);
        // Never shorter than 6: a target 4 blocks away still gets a 6-block field.
        this.fieldLength = Math.max(6.0, flat.length());
        this.groundY = targetBox.minY;

        // Both are tied to the total duration; with duration 60, rain stops spawning at tick 54
        // and the flood sheet starts fading at 56.
        this.rainEnd = duration - 6;
        this.sheetEnd = duration - 4;
    }

    private double bodyW() {
        // Floored at 1.2 so small targets still get visible drops, strands and lake.
        return Math.max(1.2, targetBox.getSize());
    }

    private double bodyH() {
        return Math.max(1.5, targetBox.getYsize());
    }

    /** The apple hovers high above the target's head. */
    private Vec3 appleCenter() {
        // Built from the full radius rather than the current one, so the centre stays put while
        // the apple grows. Example: with bodyW 1.2 the full radius is 2.0, so y = maxY + 2.2 + 2.0
        // = maxY + 4.2.
        double y = targetBox.maxY + appleRadiusFull() * 1.1 + 2.0;
        return new Vec3(targetCenter.x, y, targetCenter.z);
    }

    private float appleRadiusFull() {
        // Never below 2.0; bodyW * 0.85 only takes over once bodyW passes about 2.35.
        return (float) Math.max(2.0, bodyW() * 0.85);
    }

    private float appleRadius(float t) {
        if (t < APPLE_START) {
            return 0;
        }
        // Grows linearly from tick 14 to 28, then holds at 1.
        float grow = Math.min(1f, (t - APPLE_START) / (float) (APPLE_FULL - APPLE_START));
        float breathe = 1f + 0.05f * (float) Math.sin(t * 0.45);
        // Feeding swells it up to full size.
        float eaten = 0.55f + appleFill * 0.45f;
        // Example at t = 21 with appleFill 0.3: grow = 0.5, eaten = 0.685, radius = full * 0.59 *
        // 0.685 ≈ 0.40 * full before breathing. advanceDrops passes the integer age while
        // rendering passes t.
        return appleRadiusFull() * (0.18f + 0.82f * grow) * Math.min(1f, eaten) * breathe;
    }

    private Vec3 fountainMouth() {
        // Offset 0.4 along dir and raised 0.2 before going through orbAnchor.
        return orbAnchor(source.add(dir.scale(0.4)).add(0, 0.2, 0));
    }

    private void throwDrop() {
        if (drops.size() >= MAX_DROPS) {
            return;
        }
        Drop d = new Drop();
        d.pos = fountainMouth().add(jitter(0.25));
        d.prev = d.pos;
        double spread = (rnd.nextDouble() - 0.5) * 0.9;
        // Mostly upward (0.62 to 0.92 per tick) plus 0.22 to 0.40 along axis; spread of ±0.45
        // times 0.35 gives at most ±0.1575 sideways.
        d.vel = axis.scale(0.22 + rnd.nextDouble() * 0.18)
                .add(lateral.scale(spread * 0.35))
                .add(0, 0.62 + rnd.nextDouble() * 0.30, 0);
        // Scaled to the body: 10% to 20% of bodyW.
        d.size = (float) (bodyW() * (0.10 + rnd.nextDouble() * 0.10));
        d.life = 60;
        drops.add(d);
    }

    private void rainDrop() {
        if (drops.size() >= MAX_DROPS) {
            return;
        }
        Drop d = new Drop();
        // Spawns over a rectangle centred on the midpoint of the field, 10 to 15 blocks above
        // groundY. Example: fieldLength 6 gives 14 blocks along axis by 14.8 across.
        Vec3 mid = new Vec3(source.x, groundY, source.z).add(axis.scale(fieldLength * 0.5));
        d.pos = mid.add(axis.scale((rnd.nextDouble() - 0.5) * (fieldLength + 8)))
                .add(lateral.scale((rnd.nextDouble() - 0.5) * (fieldLength * 0.8 + 10)))
                .add(0, 10.0 + rnd.nextDouble() * 5.0, 0);
        d.prev = d.pos;
        // Starts already falling at 0.28 to 0.44 per tick; gravity adds to this in advanceDrops.
        d.vel = new Vec3(0, -0.28 - rnd.nextDouble() * 0.16, 0).add(jitter(0.02));
        d.size = (float) (0.16 + rnd.nextDouble() * 0.16);
        d.life = 70;
        d.rain = true;
        drops.add(d);
    }

    /** A honey droplet falling off the target's body. */
    private void dripDrop() {
        if (drops.size() >= MAX_DROPS) {
            return;
        }
        Drop d = new Drop();
        // Starts at a point from onTargetBody, moving slowly downward.
        d.pos = onTargetBody();
        d.prev = d.pos;
        d.vel = new Vec3(0, -0.10, 0).add(jitter(0.02));
        d.size = (float) (0.14 + rnd.nextDouble() * 0.12);
        d.life = 50;
        d.rain = true;
        drops.add(d);
    }

    private void advanceDrops() {
        Vec3 apple = appleCenter();
        Iterator<Drop> it = drops.iterator();
        while (it.hasNext()) {
            Drop d = it.next();
            // prev must be copied before pos changes, otherwise renderDrops would have nothing to
            // interpolate from.
            d.prev = d.pos;

            if (d.seeking) {
                // The apple pulls, faster the closer it gets. Touch it and it feeds itself.
                Vec3 pull = apple.subtract(d.pos);
                double dist = pull.length();
                // The capture distance is at least 0.8, so drops are caught even while the apple
                // is still small. Each capture adds 0.07 to appleFill, capped at 1.
                if (dist < Math.max(0.8, appleRadius(age))) {
                    appleFill = Math.min(1f, appleFill + 0.07f);
                    it.remove();
                    continue;
                }
                // Pull strength is 0.16 + 0.5/dist: 0.285 at distance 4, and 0.66 at distance 1 or
                // less. normalize is safe here because dist is at least 0.8.
                Vec3 newPull = pull.normalize().scale(0.16 + (0.5 / Math.max(1, dist)));
                // Damping the old velocity by 0.84 lets the pull steer the drop instead of the
                // fountain's launch speed.
                d.vel = d.vel.scale(0.84).add(newPull);
            } else {
                d.vel = d.vel.add(0, -DROP_GRAVITY, 0).scale(0.985);
            }
            d.pos = d.pos.add(d.vel);

            // Checked after the move, so any drop can land, seeking or not. Landing removes the
            // drop before its age is counted.
            if (d.pos.y <= groundY + 0.06) {
                land(d);
                it.remove();
                continue;
            }
            if (++d.age >= d.life) {
                it.remove();
            }
        }
    }

    private void land(Drop d) {
        // The bloom sits just above groundY, directly under the drop, whatever height the ground
        // really has there.
        Vec3 at = new Vec3(d.pos.x, groundY + 0.05, d.pos.z);
        Bloom b = new Bloom();
        b.at = at;
        b.born = age;
        // Drops landing on the user's half of the field from the rain onward heal.
        b.healing = age >= RAIN_START && userSide(at);
        blooms.add(b);
        // Removes from the front, where the oldest blooms sit. Expired blooms stay in the list
        // until pushed out and are skipped in renderBlooms.
        while (blooms.size() > MAX_RINGS) {
            blooms.remove(0);
        }
        // Only about one landing in three plays a sound.
        if (rnd.nextInt(3) == 0) {
            sound(at, b.healing ? SoundEvents.AMETHYST_BLOCK_CHIME : SoundEvents.BEEHIVE_DRIP,
                    b.healing ? 0.45f : 0.35f, b.healing ? 1.4f : 1f + rnd.nextFloat() * 0.4f);
        }
        for (int i = 0; i < 3; i++) {
            mote(at.add(0, 0.1, 0), jitter(0.06).add(0, 0.05, 0), 10 + rnd.nextInt(6), 0.05f,
                    b.healing ? HEAL : GOLD, b.healing ? WHITE : HONEY, 0.01f, 0.94f);
        }
    }

    /** Whether a point lies on the user's half of the field axis. */
    private boolean userSide(Vec3 at) {
        Vec3 feet = new Vec3(source.x, groundY, source.z);
        // Compares the projection onto axis with half the field length. Points behind the user
        // project negatively and so also count as the user's side.
        return at.subtract(feet).dot(axis) < fieldLength * 0.5;
    }

    @Override
    protected void onTick() {
        // Decays before anything else, so on a tick that sets it to 1 the full value reaches
        // rendering. From 1 it drops below the 0.03 strand threshold after about 34 ticks (0.9^34
        // ≈ 0.028).
        floodGlow *= 0.9f;
        advanceDrops();

        // § FOUNTAIN, 0–14 — honey and cream line themselves into living strands off the fists.
        if (age == 1) {
            // One-shot start cues, keyed to the first tick.
            channelSelf(46);
            sound(source, SoundEvents.BOTTLE_FILL, 1f, 0.7f);
            sound(source, SoundEvents.HONEY_BLOCK_SLIDE, 1f, 0.8f);
            sound(source, SoundEvents.BEE_POLLINATE, 0.9f, 0.9f);
        }
        if (age <= FOUNTAIN_END) {
            gatherSelf(0.60f);
            // Four drops per tick fill the 40-drop cap within about ten ticks unless drops land;
            // extra calls simply return.
            for (int i = 0; i < 4; i++) {
                throwDrop();
            }
            if (age % 3 == 0) {
                sound(source, SoundEvents.BEEHIVE_DRIP, 0.6f, 0.9f + rnd.nextFloat() * 0.5f);
            }
            for (int i = 0; i < 2; i++) {
                mote(fountainMouth().add(jitter(0.30)),
                        new Vec3(0, 0.12 + rnd.nextDouble() * 0.10, 0).add(jitter(0.04)),
                        14 + rnd.nextInt(8), 0.06f, GOLD, CREAM, -0.002f, 0.96f);
            }
        }

        // § APPLE — every drop braids into a living orb.
        if (age == APPLE_START) {
            thrustSelf(0f);
            sound(appleCenter(), SoundEvents.ALLAY_ITEM_GIVEN, 1f, 0.8f);
            sound(appleCenter(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 0.6f);
        }
        // Runs from tick 15 through 29, ending just before the split.
        if (age >= APPLE_START + 1 && age < SPLIT_TICK) {
            braceSelf(0.40f);

            // Mid-flight drops fall to the apple.
            for (Drop d : drops) {
                // Re-marked every tick. A drop thrown later in this tick starts seeking on the
                // next one.
                d.seeking = true;
            }
            if (drops.size() < MAX_DROPS && age % 2 == 0) {
                throwDrop();
            }
            // Fills 0.02 per tick on top of captures, so 15 ticks alone reach 0.30 and the apple
            // swells even if no drops arrive.
            appleFill = Math.min(1f, appleFill + 0.02f);

            if (age % 4 == 0) {
                sound(appleCenter(), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.6f,
                        0.6f + rnd.nextFloat() * 0.3f);
            }
            Vec3 apple = appleCenter();
            float r = appleRadius(age);
            mote(apple.add(jitter(r * 1.1)), new Vec3(0, 0.03, 0), 10, 0.06f, APPLE_GOLD, GOLD,
                    -0.002f, 0.94f);
        }

        // § SPLIT, tick 30 — the apple bursts into a shower of golden loot.
        if (age == SPLIT_TICK && !split) {
            split = true;
            floodGlow = 1f;
            Vec3 apple = appleCenter();
            // Clearing seeking hands each drop back to gravity. Setting rain switches it to the
            // lighter colours in renderDrops.
            for (Drop d : drops) {
                d.seeking = false;
                d.rain = true;
                Vec3 away = d.pos.subtract(apple);
                // Pushes each drop 0.18 outward from the apple plus 0.12 downward. A drop sitting
                // almost exactly on the centre goes straight down instead of normalizing a
                // near-zero vector.
                d.vel = (away.lengthSqr() < 1e-4 ? new Vec3(0, -1, 0) : away.normalize())
                        .scale(0.18).add(0, -0.12, 0);
            }
            sound(apple, SoundEvents.SWEET_BERRY_BUSH_BREAK, 1f, 0.55f);
            sound(apple, SoundEvents.SLIME_BLOCK_BREAK, 1f, 0.7f);
            sound(apple, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.4f);
            traumaNear(0.25f, 32);
            for (int i = 0; i < 40; i++) {
                Vec3 out = jitter(1).normalize();
                // Motes start at 70% of the apple's radius on the split tick and move outward and
                // slightly down.
                mote(apple.add(out.scale(appleRadius(age) * 0.7)), out.scale(0.10 + rnd.nextDouble() * 0.20)
                        .add(0, -0.05, 0), 22 + rnd.nextInt(14), 0.08f,
                        rnd.nextInt(3) == 0 ? CREAM : GOLD, HONEY, 0.018f, 0.96f);
            }
        }

        // § WIND-UP, 31–41 — the sweetness binds itself to the target in sticky strands.
        if (age >= POUR_START && age < POUR_END) {
            // Runs for ticks 31 to 41, the same window in which renderPour draws the stream.
            pressTarget(0.70f);
            if (age % 2 == 0) {
                sound(targetCenter, SoundEvents.HONEY_BLOCK_SLIDE, 0.45f, 0.5f + rnd.nextFloat() * 0.2f);
            }
            // And from above, too.
            for (int i = 0; i < 3; i++) {
                mote(new Vec3(targetCenter.x, targetBox.maxY, targetCenter.z)
                                .add(jitter(bodyW() * 0.5)),
                        new Vec3(0, -0.22 - rnd.nextDouble() * 0.10, 0).add(jitter(0.03)),
                        12 + rnd.nextInt(8), 0.07f, GOLD, HONEY, 0.01f, 0.97f);
            }
        }

        // § FLOOD, tick 34 — the arena disappears under a sticky bright sea.
        if (age == FLOOD_TICK && !flooded) {
            flooded = true;
            // Captured once, so the lake and strands stay where the target stood at tick 34 even
            // if it moves.
            floodAt = ground();
            floodGlow = 1f;
            strikeTarget(1.30f, React.KNOCKDOWN);
            traumaNear(0.60f, 36);

            sound(floodAt, SoundEvents.GENERIC_SPLASH, 1f, 0.5f);
            sound(floodAt, SoundEvents.SLIME_SQUISH, 1f, 0.6f);
            sound(floodAt, SoundEvents.HONEY_DRINK, 1f, 0.5f);
            sound(floodAt, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 1.5f);

            for (int i = 0; i < 26; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // Random headings in the horizontal plane, starting on a circle of 0.6 bodyW.
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(floodAt.add(out.scale(bodyW() * 0.6)).add(0, 0.15, 0),
                        out.scale(0.16 + rnd.nextDouble() * 0.20).add(0, 0.16, 0),
                        20 + rnd.nextInt(12), 0.08f, GOLD, CREAM, 0.02f, 0.95f);
            }
            for (int i = 0; i < 10; i++) {
                puff(floodAt.add(jitter(bodyW() * 0.8)).add(0, 0.1, 0), jitter(0.03).add(0, 0.02, 0),
                        26 + rnd.nextInt(12), 0.4f, 0.05f, SOAK, 0.3f);
            }
        }

        // § RAIN, 40 onwards — drops now fall at the ground under gravity, striking left and right.
        if (age == RAIN_START) {
            sound(ground(), SoundEvents.BEE_POLLINATE, 1f, 1.1f);
            sound(ground(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 1.2f);
        }
        // rainDrop runs every second tick, dripDrop every third and the chime every ninth. All
        // drops still compete with leftover drops for the shared cap.
        if (age >= RAIN_START && age < rainEnd) {
            if (age % 2 == 0) {
                rainDrop();
            }
            if (age % 3 == 0) {
                dripDrop();
            }
            if (age % 9 == 0) {
                sound(new Vec3(source.x, groundY, source.z), SoundEvents.PLAYER_LEVELUP, 0.35f, 1.6f);
            }
            if (age % 5 == 0) {
                Vec3 at = onTargetBody();
                mote(at, new Vec3(0, -0.05, 0).add(jitter(0.02)), 16 + rnd.nextInt(8), 0.05f,
                        HONEY, GOLD, 0.008f, 0.97f);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The five layers are drawn in this fixed sequence each frame.
        renderFountainSpirals(b, cam, t);
        renderDrops(b, cam, t);
        renderApple(b, cam, camLeft, camUp, t);
        renderPour(b, cam, camLeft, camUp, t);
        renderBlooms(b, cam, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!flooded || floodAt == null) {
            return;
        }
        // Uses the same grow and fade as the lake in renderPour. Example with sheetEnd 56: at t =
        // 59, since = 25 and out = 1 - 3/6 = 0.5.
        float since = t - FLOOD_TICK;
        if (since < 0) {
            return;
        }
        float grow = Math.min(1f, since / 6f);
        float out = Math.max(0f, 1f - Math.max(0f, since - (sheetEnd - FLOOD_TICK)) / 6f);
        if (out <= 0.02f) {
            return;
        }
        // Cutting the bright flood sea out of the veil is what makes it read.
        FxGeometry.disc(fog, cam, floodAt.add(0, 0.03, 0), new Vec3(0, 1, 0),
                (float) (bodyW() * 1.9 * grow), 22, SOAK, DEEP_HONEY, 0.55f * out * fade, 0.10f * out * fade);
    }

    /**
     * § RENDER — liquid woven into corkscrew spirals rising around the user.
     */
    private void renderFountainSpirals(VertexConsumer b, Vec3 cam, float t) {
        // Spirals last until tick 20, six ticks past the fountain.
        if (t > FOUNTAIN_END + 6) {
            return;
        }
        // Ramps in over 4 ticks and out over 6 after tick 14: t = 2 gives 0.5, and t = 17 gives
        // 0.5.
        float strength = Math.min(1f, t / 4f) * Math.max(0f, 1f - Math.max(0f, t - FOUNTAIN_END) / 6f);
        if (strength <= 0.02f) {
            return;
        }
        Vec3 foot = new Vec3(source.x, groundY + 0.1, source.z);
        float wide = (float) (bodyW() * 0.55);
        float tall = (float) (bodyH() * 1.6);
        float spin = t * 0.22f;

        FxGeometry.spiral(b, cam, foot.x, foot.y, foot.z, wide, tall, 2.2f, spin, 0.30f,
                GOLD, 0.45f * strength * fade, SPIRAL_SEGS, 1f);
        // The second spiral shares the first's spin offset by π. The third below uses its own
        // negative phase, -t * 0.19.
        FxGeometry.spiral(b, cam, foot.x, foot.y, foot.z, wide * 0.72f, tall * 1.24f, 2.6f,
                spin + (float) Math.PI, 0.22f, CREAM, 0.35f * strength * fade, SPIRAL_SEGS, 1f);
        FxGeometry.spiral(b, cam, foot.x, foot.y, foot.z, wide * 0.90f, tall * 1.10f, -2.4f,
                -t * 0.19f, 0.22f, CREAM, 0.30f * strength * fade, SPIRAL_SEGS, 1f);
    }

    private void renderDrops(VertexConsumer b, Vec3 cam, float t) {
        // The fraction of a tick past age, clamped to 0..1; t = 20.4 at age 20 gives 0.4.
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Drop d : drops) {
            Vec3 at = d.prev.lerp(d.pos, partial);
            // The tail points against the velocity. A still drop gets an upward tail instead of a
            // normalized zero vector.
            Vec3 tail = d.vel.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : d.vel.normalize().scale(-1);
            teardrop(b, cam, at, tail, d.size, d.rain ? HONEY : DEEP_HONEY, d.rain ? CREAM : GOLD,
                    0.90f * fade);
        }
    }

    /** A teardrop: a round bulb that points its tail along the given tail direction. */
    private static void teardrop(VertexConsumer b, Vec3 cam, Vec3 at, Vec3 tail, float r,
                                 int bulb, int tip, float alpha) {
        // The bulb is a sphere band around the tail axis; a cone tapers off down the tail.
        FxGeometry.sphereBand(b, cam, at, tail, r, (float) (-Math.PI / 2), 0.30f, 1, 6,
                bulb, tip, alpha, alpha);
        // A cone from 0.28r to 2.2r down the tail, narrowing from 0.92r to a point and fading to
        // 45% alpha at the tip.
        FxGeometry.cylinder(b, cam, at.add(tail.scale(r * 0.28)), at.add(tail.scale(r * 2.2)),
                r * 0.92f, 0f, 7, tip, bulb, alpha, alpha * 0.45f);
    }

    /**
     * § RENDER — the swirling apple: a faceted red sphere with a golden sheen, a stem, and a leaf.
     */
    private void renderApple(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float r = appleRadius(t);
        // Also covers every t before APPLE_START, where appleRadius returns 0.
        if (r <= 0.05f) {
            return;
        }
        float since = t - SPLIT_TICK;
        // Example: t = 35 gives alpha 0.5. The early return below ends drawing at about tick 39.8.
        float alpha = since < 0 ? 1f : Math.max(0f, 1f - since / (float) HALVES_FLY);
        if (alpha <= 0.02f) {
            return;
        }
        Vec3 c = appleCenter();
        Vec3 up = new Vec3(0, 1, 0);

        // Halves drift apart once it splits.
        double part = since < 0 ? 0 : since * 0.32;
        Vec3 lowC = c.subtract(0, part * 0.7, 0).subtract(lateral.scale(part));
        Vec3 highC = c.add(0, part * 0.5, 0).add(lateral.scale(part));

        // Two halves of the skin, red shading to gold at the seam.
        FxGeometry.sphereBand(b, cam, lowC, up, r, (float) (-Math.PI / 2), -0.08f, 3, 12,
                APPLE_RED, APPLE_GOLD, 0.92f * alpha * fade, 0.92f * alpha * fade);
        FxGeometry.sphereBand(b, cam, highC, up, r * 0.99f, -0.08f, 1.15f, 3, 12,
                APPLE_GOLD, APPLE_RED, 0.92f * alpha * fade, 0.85f * alpha * fade);

        // The stem and leaf, on the upper half.
        Vec3 stemBase = highC.add(0, r * 0.88, 0);
        Vec3 stemTop = stemBase.add(0, r * 0.55, 0);
        FxGeometry.cylinder(b, cam, stemBase, stemTop, r * 0.11f, r * 0.08f, 6,
                STEM, STEM, 0.95f * alpha * fade, 0.95f * alpha * fade);
        Vec3 leafOut = lateral.scale(r * 0.75).add(0, r * 0.18, 0);
        FxGeometry.shard(b, cam, stemTop, stemTop.add(leafOut), r * 0.18f, LEAF, CREAM, 0.90f * alpha * fade);

        // The syrupy shine while it's still swallowing things.
        if (since < 0) {
            float shine = 0.4f + 0.3f * (float) Math.sin(t * 0.4);
            Vec3 hi = highC.add(lateral.scale(-r * 0.4)).add(0, r * 0.6, 0);
            FxGeometry.shard(b, cam, hi, hi.add(lateral.scale(r * 0.7)).add(0, r * 0.22, 0),
                    r * 0.10f, CREAM, WHITE, 0.60f * shine * alpha * fade);
            FxGeometry.starBurst(b, cam, camLeft, camUp, c.x, c.y + r * 0.5, c.z, 0.28f,
                    0.07f, 5, CREAM, WHITE, 0.28f * shine * fade, t * 0.1f);
        }
    }

    /**
     * § RENDER — the pour onto the target after the split, then the spreading honey-and-sugar flood.
     */
    private void renderPour(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The stream itself — apple down to the target, a column of honey with a cream core.
        if (t >= POUR_START && t < POUR_END) {
            // Ramps in over the first 4 ticks and fades over the last 5. Example: t = 39 gives out
            // = 1 - 2/5 = 0.6.
            float k = Math.min(1f, (t - POUR_START) / 4f);
            float out = Math.max(0f, 1f - Math.max(0f, t - (POUR_END - 5)) / 5f);
            // Still anchored on the apple centre after the apple itself has faded.
            Vec3 top = appleCenter();
            Vec3 bottom = new Vec3(targetCenter.x, targetBox.minY + 0.10, targetCenter.z);
            float rad = (float) (bodyW() * 0.34 * k);
            // Both columns widen toward the target: the outer one goes from 0.8 to 1.25 times rad.
            FxGeometry.cylinder(b, cam, top, bottom, rad * 0.8f, rad * 1.25f, 14,
                    GOLD, HONEY, 0.75f * out * fade, 0.55f * out * fade);
            FxGeometry.cylinder(b, cam, top, bottom, rad * 0.35f, rad * 0.5f, 10,
                    CREAM, GOLD, 0.85f * out * fade, 0.70f * out * fade);
        }

        // The flood — a wide honey lake with a cream ring spreading across the floor.
        if (!flooded || floodAt == null) {
            return;
        }
        float since = t - FLOOD_TICK;
        if (since < 0) {
            return;
        }
        // The same grow and fade as renderDark, so the lake and its fog cutout stay in step.
        float grow = Math.min(1f, since / 6f);
        float out = Math.max(0f, 1f - Math.max(0f, since - (sheetEnd - FLOOD_TICK)) / 6f);
        if (out <= 0.02f) {
            return;
        }
        // A ±6% slow wobble of the lake radius.
        float lap = 1f + 0.06f * (float) Math.sin(t * 0.18);
        float r = (float) (bodyW() * 1.75 * grow) * lap;
        FxGeometry.disc(b, cam, floodAt.add(0, 0.07, 0), new Vec3(0, 1, 0), r, 26,
                GOLD, HONEY, 0.40f * out * fade, 0.08f * out * fade);
        FxGeometry.ring(b, cam, floodAt.x, floodAt.y + 0.09, floodAt.z, r, 0.45f, CREAM,
                0.45f * out * fade, 30);

        // Strands of honey rearing up around the impact, spreading and rising as the glow fades.
        if (floodGlow > 0.03f) {
            // Example: 5 ticks after the flood the glow is about 0.59, so pull ≈ 0.41. Each foot
            // then sits about 0.87 w out and each strand rises about 1.56 w.
            float pull = 1f - floodGlow; // 0 at the flood, rising toward 1 as the glow fades
            double w = bodyW();
            for (int i = 0; i < FLOOD_STRANDS; i++) {
                // Evenly spaced 45° apart, turning slowly with t.
                double a = (Math.PI * 2) / FLOOD_STRANDS * i + t * 0.05;
                Vec3 away = new Vec3(Math.cos(a), 0, Math.sin(a));
                // A glob of rising honey, anchored near the floor.
                Vec3 foot = floodAt.add(away.scale(w * (0.5 + 0.9 * pull))).add(0, 0.06, 0);
                double rise = w * (0.7 + 2.1 * pull);
                Vec3 waist = foot.add(away.scale(w * 0.18)).add(0, rise * 0.55, 0);
                Vec3 head = foot.add(away.scale(w * 0.34)).add(0, rise, 0);
                float thick = (float) (w * 0.14) * floodGlow;
                FxGeometry.cylinder(b, cam, foot, waist, thick, thick * 0.3f, 6,
                        HONEY, GOLD, 0.85f * floodGlow * fade, 0.85f * floodGlow * fade);
                FxGeometry.cylinder(b, cam, waist, head, thick * 0.3f, thick * 0.55f, 6,
                        GOLD, CREAM, 0.85f * floodGlow * fade, 0.85f * floodGlow * fade);
                teardrop(b, cam, head, new Vec3(0, -1, 0), thick * 1.5f, GOLD, CREAM,
                        0.90f * floodGlow * fade);
            }
            FxGeometry.starBurst(b, cam, camLeft, camUp, floodAt.x, floodAt.y + 0.5, floodAt.z,
                    0.30f, 0.08f, 8, CREAM, WHITE, 0.30f * floodGlow * fade, t * 0.16f);
            // The ring grows from radius 1 toward 7 as the glow fades.
            MoveFxDraw.camRing(b, cam, camLeft, camUp, floodAt.add(0, 0.6, 0),
                    1.0f + (1f - floodGlow) * 6.0f, 0.22f, GOLD, 0.50f * floodGlow * fade, 28);
        }
    }

    /** Ground blooms: gold splashes, and rising pale rings where a landing heals. */
    private void renderBlooms(VertexConsumer b, Vec3 cam, float t) {
        for (Bloom bloom : blooms) {
            // Skips blooms whose born tick is still ahead of t.
            float since = t - bloom.born;
            if (since < 0) {
                continue;
            }

            if (bloom.healing) {
                // Healing blooms live 22 ticks and rise 0.16 per tick. Example: since = 11 gives k
                // = 0.5, an outer ring of radius 1.2 and a lift of 1.76.
                float k = since / 22f;
                if (k >= 1f) {
                    continue;
                }
                float rise = since * 0.16f;
                FxGeometry.ring(b, cam, bloom.at.x, bloom.at.y + rise, bloom.at.z,
                        0.5f + k * 1.4f, 0.20f, HEAL, 0.60f * (1f - k) * fade, 22);
                FxGeometry.ring(b, cam, bloom.at.x, bloom.at.y + rise * 0.6, bloom.at.z,
                        0.25f + k * 0.8f, 0.14f, WHITE, 0.40f * (1f - k) * fade, 18);
                continue;
            }

            // Plain splashes last only 9 ticks, growing from 0.2 to about 1.05 radius while
            // fading.
            float k = since / 9f;
            if (k >= 1f) {
                continue;
            }
            FxGeometry.ring(b, cam, bloom.at.x, bloom.at.y, bloom.at.z,
                    0.2f + k * 0.85f, 0.16f, GOLD, 0.60f * (1f - k) * fade, 16);
        }
    }
}
