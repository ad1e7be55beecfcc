/*
 * Times and draws a seed-planting move effect. During the windup the seed rises at the caster's
 * fist. It then arcs onto the target's brow, lodges there and grows a stalk with leaves and roots,
 * while a gold cog held in front of the chest is shoved in, dropped, falls under simple gravity
 * and settles on the floor. onTick advances state once per tick at beats scaled from a 46-tick
 * spec onto the real duration, and sets one-shot flags so each event fires once. renderCore and
 * renderDark read those flags, the stored lodge offset and the fall state, and interpolate with
 * the fractional time t between ticks.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class WorrySeedFx extends AbstractMoveFx {

    // palette ────────────────────────────────────────────────────────────────
    private static final int SEED_BROWN = 0xFF6B4A2A;
    private static final int SEED_DARK = 0xFF2A1C10;
    private static final int SPROUT_DULL = 0xFF5F7A42;
    private static final int SPROUT_PALE = 0xFF9EB07A;
    private static final int RIM_LIME = 0xFF8FB25A;
    private static final int COG_GOLD = 0xFFFFC94A;
    private static final int COG_DEEP = 0xFF8A6412;
    private static final int COG_DEAD = 0xFF4A3A20;

    // timeline (fractions of the spec's 46-tick window) ──────────────────────
    private static final int END = 46;
    /**
     * Spec length that every beat is scaled against: with a 23-tick duration, beat(LAND) =
     * round(26 * 23 / 46) = 13.
     */
    private static final int NOMINAL = 46;
    private static final int HOLD_END = 14;   // seed visible in the fist
    private static final int LAND = 26;   // seed touches the brow
    private static final int PUSH = 27;   // sigil flares faint
    private static final int DROP = 30;   // cog lets go
    private static final int FLINCH = 31;   // entity jerks (impact)
    private static final int SPROUT_END = 38; // stem fully grown

    /**
     * drawCog puts a tooth on rim points 0, 2, 4…, so COG_TEETH * 2 must stay at or below
     * COG_RIM_POINTS or the tooth index runs past the rim array.
     */
    private static final int STALK_NODES = 5;
    private static final int ROOTS = 3;
    private static final int COG_TEETH = 6;
    private static final int COG_RIM_POINTS = 12;
    private static final int COG_HUB_POINTS = 8;

    private static final double STALK_LEAN = 0.32; // how far the tip droops
    private static final double COG_TILT = 0.44; // held cog tilts off vertical

    // cog fall ──────────────────────────────────────────────────────────────
    private static final double COG_GRAVITY = 0.030;
    /**
     * Height above floorY where the cog settles; the drop solver subtracts it from the fall height
     * and fallDrawn never draws the cog below it.
     */
    private static final double COG_REST = 0.07;

    // state ─────────────────────────────────────────────────────────────────
    private Vec3 seedOffset;   // skull-relative resting spot, fixed at impact
    /**
     * Both stay null until the drop tick, which is why the render passes check fallPos before
     * drawing the falling cog.
     */
    private Vec3 fallPos;
    private Vec3 fallVel;
    private double fallSpin;
    private double restSpin;
    /**
     * Reread from the target box at construction, at impact and at the drop, so the floor follows
     * a target that has moved.
     */
    private double floorY;

    /**
     * Decays by 0.9 per tick after the push until it is under 0.12; the held cog stays drawn while
     * it is above 0.03, so it lingers faintly until the drop hides it.
     */
    private float sigilLight = 1f;   // 1 pure gold -> 0 flare
    /**
     * Set to 1 on the landing tick, then multiplied by 0.95 per tick with a floor of 0.35.
     */
    private float restLight;  // 1 -> 0.35 guttering after the clang
    /**
     * Grows by 0.10 per tick from beat(36), so it is full ten ticks later.
     */
    private float chestSprout;
    /**
     * One-shot event flags, each set only once; the render passes gate what they draw on them.
     */
    private boolean landed, pushed, struck, dropped, rested;

    WorrySeedFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        floorY = targetBox.minY;
    }

    /**
     * The int product is divided as a float and then rounded, so on short durations several spec
     * ticks can share one beat; with duration 10, PUSH lands on the LAND tick (6) and DROP and
     * FLINCH share tick 7, and the flags let both fire in order.
     */
    private int beat(int specTick) {
        return Math.round(specTick * duration / (float) NOMINAL);
    }

    /**
     * Unrounded beat time, used wherever a smooth interpolation parameter is needed rather than an
     * exact tick match.
     */
    private float beatF(int specTick) {
        return specTick * duration / (float) NOMINAL;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    // sizes ───────────────────────────────────────────────────────────────────

    private double bodySize() {
        // The 0.8 floor keeps effects readable on small targets; for a box size of 2.0, seedRadius
        // is 0.18 * scale and cogRadius is 0.52 * scale before the clamps.
        return Math.max(0.8, targetBox.getSize());
    }

    private double seedRadius() {
        return Math.max(0.13, Math.min(0.34, bodySize() * 0.09)) * scale;
    }

    private double cogRadius() {
        return Math.max(0.32, Math.min(1.05, bodySize() * 0.26)) * scale;
    }

    // shared geometry ─────────────────────────────────────────────────────────

    private Vec3 hold(float t) {
        // u rises from 0 to 1 over the windup and lifts the seed up to 0.28 above the anchor; the
        // max(1, …) guard avoids dividing by a near-zero windup on very short durations.
        float u = clamp01(t / Math.max(1f, beatF(HOLD_END)));
        // fist, cast side offset between you and your target
        return orbAnchor(source.add(dir.scale(0.38)).subtract(0, 0.10, 0)).add(0, 0.28 * u, 0);
    }

    // where the seed lodges: the skull, boosted forward through the brow.
    private Vec3 skull() {
        // Once the offset is stored the spot follows targetCenter as the target moves. Before
        // that, it is rebuilt each call with the same formula used at impact, so the seed does not
        // jump when the stored offset takes over.
        if (seedOffset != null) return targetCenter.add(seedOffset);
        double half = Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5;
        return targetCenter.add(0, targetBox.getYsize() * 0.40, 0).subtract(dir.scale(half * 0.32));
    }

    private Vec3 flight(float t) {
        // u runs 0 to 1 from the end of the hold to LAND; the start point is the fully lifted hold
        // position, so the throw begins exactly where the windup left the seed.
        float u = clamp01((t - beatF(HOLD_END)) / Math.max(1f, beatF(LAND) - beatF(HOLD_END)));
        Vec3 from = hold(beatF(HOLD_END));
        Vec3 to = skull();
        // The arc peak is 20% of the throw distance at u = 0.5, capped at 1.8: a 5-block throw
        // rises 1.0, while a 12-block throw would rise 2.4 but is held to 1.8.
        double rise = Math.min(1.8, from.distanceTo(to) * 0.20);
        return from.lerp(to, u).add(0, Math.sin(u * Math.PI) * rise, 0);
    }

    // the draw-step tick routes seed effects to this: the throw holds the
    // seed, everything after is the living thing in the skull.
    private Vec3 seedAt(float t) {
        // Checking landed first keeps the seed on the skull even when a partial-tick t falls just
        // before LAND after impact.
        if (landed || t >= beatF(LAND)) return skull();
        if (t <= beatF(HOLD_END)) return hold(t);
        return flight(t);
    }

    private Vec3 chest() {
        return targetCenter.add(0, targetBox.getYsize() * 0.10, 0);
    }

    private Vec3 chestFront() {
        double half = Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5;
        // Pushed back against dir by half the widest horizontal extent plus 0.2, which sets the
        // point just outside the box on that side.
        return chest().subtract(dir.scale(half + 0.2));
    }

    private float sprout(float t) {
        // Growth fraction: 0 at LAND and 1 at SPROUT_END, with the same guard against a
        // zero-length span.
        return clamp01((t - beatF(LAND)) / Math.max(1f, beatF(SPROUT_END) - beatF(LAND)));
    }

    // tick ────────────────────────────────────────────────────────────────────

    @Override
    protected void onTick() {
        // ── windup ──────────────────────────────────────────────────────────
        if (age <= beat(HOLD_END)) {
            // The windup returns early, so none of the later phases run until the hold ends.
            gatherSelf(0.5f);
            if (age == 1) sound(source, SoundEvents.BONE_MEAL_USE, 0.55f, 0.75f);
            if (age == beat(7)) sound(hold(age), SoundEvents.ROOTED_DIRT_BREAK, 0.4f, 0.8f);
            if (age % 4 == 0) {
                sound(hold(age), SoundEvents.GRASS_BREAK, 0.18f, 0.7f + rnd.nextFloat() * 0.2f);
                puff(hold(age).add(jitter(0.16)), jitter(0.01).add(0, 0.012, 0),
                        16 + rnd.nextInt(6), 0.13f, 0.012f, SEED_DARK, 0.2f);
            }
            return;
        }

        // ── throw lands ─────────────────────────────────────────────────────
        if (age == beat(HOLD_END) + 1) {
            // Runs once, on the first tick after the hold, to start the throw.
            thrustSelf(0f);
            sound(source, SoundEvents.WIND_CHARGE_THROW, 0.45f, 1.35f);
            sound(source, SoundEvents.GRASS_BREAK, 0.35f, 0.9f);
        }
        // Flight phase: trail puffs every other tick along the same path the renderer uses, then
        // an early return until the landing beat.
        if (age < beat(LAND)) {
            if (age % 2 == 0) puff(flight(age).add(jitter(0.1)), jitter(0.01),
                    14, 0.11f, 0.01f, SEED_DARK, 0.16f);
            return;
        }

        // ── impact: lodge in the skull ──────────────────────────────────────
        if (!landed) {
            // The flag is set first, and the offset repeats the fallback formula in skull(), so
            // from here on skull() returns a point fixed relative to the target.
            landed = true;
            double half = Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5;
            seedOffset = new Vec3(0, targetBox.getYsize() * 0.40, 0)
                    .subtract(dir.scale(half * 0.32));
            floorY = targetBox.minY;
            sound(skull(), SoundEvents.WOOL_HIT, 0.55f, 0.9f);
            sound(skull(), SoundEvents.ROOTED_DIRT_BREAK, 0.45f, 0.7f);
            for (int i = 0; i < 8; i++) {
                puff(skull().add(jitter(0.16)), jitter(0.02).add(0, 0.01, 0),
                        18 + rnd.nextInt(8), 0.14f, 0.016f, SEED_DARK, 0.22f);
            }
        }

        // ── the sprout: tendrils out, pair of leaves, pierce rising ─────────
        if (age <= beat(SPROUT_END)) {
            // PUSH, DROP and FLINCH all sit inside this block; their beats never exceed
            // beat(SPROUT_END), so each still gets its matching tick.
            if (age % 3 == 0) {
                sound(skull(), SoundEvents.AZALEA_LEAVES_BREAK, 0.24f, 0.75f + rnd.nextFloat() * 0.25f);
                puff(skull().add(jitter(0.18)), new Vec3(0, 0.015, 0).add(jitter(0.008)),
                        20, 0.14f, 0.014f, SPROUT_DULL, 0.18f);
            }

            // the sigil flares faint as the seed lodges
            if (age == beat(PUSH) && !pushed) {
                pushed = true;
                sound(chestFront(), SoundEvents.GLASS_PLACE, 0.5f, 0.6f);
                sound(chestFront(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.35f, 0.7f);
            }

            // the crush lands: the orator buckles around the tree
            if (age == beat(FLINCH) && !struck) {
                struck = true;
                strikeTarget(0.40f, React.COWER);
                traumaNear(0.08f, 16);
                sound(chestFront(), SoundEvents.CROP_BREAK, 0.5f, 0.6f);
                sound(chestFront(), SoundEvents.AMETHYST_BLOCK_BREAK, 0.45f, 0.7f);
            }

            // the cog lets go
            if (age == beat(DROP) && !dropped) {
                dropped = true;
                floorY = targetBox.minY;
                fallPos = cogSeat(beatF(DROP)).add(0, 0.05, 0);
                // Drop solver: n is the number of ticks until the stem is grown, at least 2, and h
                // is the fall height, at least 0.2.
                int n = Math.max(2, beat(SPROUT_END) - beat(DROP));
                double h = Math.max(0.2, fallPos.y - (floorY + COG_REST));
                // Falling h in n ticks with gravity g needs n*v0 - g*n(n+1)/2 = -h, so v0 =
                // 0.015(n+1) - h/n for g = 0.03; with n = 8 and h = 1.5 that gives -0.0525. The
                // min(0, …) stops a short drop from tossing the cog upward.
                double v0 = Math.min(0, 0.015 * (n + 1) - h / n);
                // A random horizontal direction, scaled by 0.03, gives the cog a slight sideways
                // drift as it falls.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                fallVel = new Vec3(out.x, 0, out.z).scale(0.03).add(0, v0, 0);
                // Spin rate per unit of t; the draw angle is fallSpin * t.
                fallSpin = 0.22 + rnd.nextDouble() * 0.10;
                sound(chestFront(), SoundEvents.AMETHYST_BLOCK_BREAK, 0.4f, 0.55f);
            }
        }

        if (pushed && sigilLight > 0.12f) sigilLight *= 0.90f;
        if (dropped && !rested) {
            // Horizontal velocity keeps 98.5% each tick and gravity lowers the vertical speed
            // before the position steps, so the drop solver's timing holds almost exactly.
            fallVel = new Vec3(fallVel.x * 0.985, fallVel.y - COG_GRAVITY, fallVel.z * 0.985);
            fallPos = fallPos.add(fallVel);
            // Landing snaps the cog to the rest height and freezes its current angle in restSpin,
            // so the rested cog in renderDark keeps the orientation it had.
            if (fallPos.y <= floorY + COG_REST) {
                rested = true;
                restLight = 1f;
                restSpin = fallSpin * age;
                fallPos = new Vec3(fallPos.x, floorY + COG_REST, fallPos.z);
                sound(fallPos, SoundEvents.STONE_BREAK, 0.55f, 0.65f);
                sound(fallPos, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.40f, 0.55f);
                // A collar of puffs 1.2 cog radii out, one per rim point, with gold motes on every
                // other point.
                double collar = cogRadius() * 1.2;
                for (int i = 0; i < COG_RIM_POINTS; i++) {
                    Vec3 out = aroundAim(i / (double) COG_RIM_POINTS * Math.PI * 2);
                    Vec3 flat = new Vec3(out.x, 0, out.z);
                    puff(new Vec3(fallPos.x + flat.x * collar, floorY + 0.05, fallPos.z + flat.z * collar),
                            flat.scale(0.03), 22, 0.17f, 0.022f, COG_DEAD, 0.24f);
                    if (i % 2 == 0) {
                        mote(fallPos.add(flat.scale(0.12)), flat.scale(0.05).add(0, 0.03, 0),
                                12 + rnd.nextInt(6), 0.04f * scale, COG_GOLD, COG_DEEP, 0.004f, 0.94f);
                    }
                }
            }
        }
        if (rested) restLight = Math.max(0.35f, restLight * 0.95f);

        // The chest sprout starts at spec tick 36, two beats before the stem finishes.
        if (age >= beat(36)) {
            chestSprout = Math.min(1f, chestSprout + 0.10f);
            if (age % 5 == 0) {
                puff(chestFront().add(jitter(0.14)), new Vec3(0, 0.012, 0),
                        20, 0.12f, 0.012f, SPROUT_DULL, 0.16f);
                sound(chestFront(), SoundEvents.AZALEA_LEAVES_BREAK, 0.18f, 0.65f);
            }
        }
    }

    // render ──────────────────────────────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        double r = cogRadius();

        // gold cog held at the chest, spinning slowly
        if (!dropped && sigilLight > 0.03f) {
            Vec3 at = cogSeat(t);
            Vec3[] f = planeFrame(cogAxis(t));
            drawCog(buffer, cam, at, f, r, t * 0.03, COG_GOLD, 0.8f * sigilLight * fade);
        }

        // cog on the floor: spin down, then guttering gold hub
        if (dropped && fallPos != null) {
            // Between ticks fallDrawn extrapolates along the velocity, so the falling cog moves
            // smoothly.
            Vec3 at = fallDrawn(t);
            if (!rested) {
                Vec3[] f = planeFrame(tumbleAxis(t));
                // A fixed blend partway from dead to gold for the tumbling cog.
                int cogColor = FxGeometry.lerpColor(COG_DEAD, COG_GOLD, 0.55f);
                drawCog(buffer, cam, at, f, r, fallSpin * t, cogColor, 0.55f * fade);
            } else {
                // Once rested, the core pass draws only a floor ring 1.35 radii wide that gutters
                // with restLight.
                FxGeometry.ring(buffer, cam, at.x, floorY + 0.04, at.z,
                        (float) (r * 1.35), (float) (r * 0.16),
                        COG_GOLD, 0.35f * restLight * fade, 24);
            }
        }

        // sprout stem when planted
        float grown = sprout(t);
        if (landed && grown > 0.02f) {
            Vec3[] stalk = stalkPath(t);
            // reach counts grown segments: at grown 0.6 it is 2.4, so segments 0 and 1 draw whole,
            // segment 2 draws 40% of its length, and segment 3 has local 0 and stops the loop.
            float reach = grown * (STALK_NODES - 1);
            for (int i = 0; i < STALK_NODES - 1; i++) {
                float local = clamp01(reach - i);
                if (local <= 0.01f) break;
                Vec3 a = stalk[i];
                Vec3 b = a.add(stalk[i + 1].subtract(a).scale(local));
                FxGeometry.segment(buffer, cam, camLeft, camUp, a, b,
                        (float) (seedRadius() * 0.22), RIM_LIME, 0.16f * fade);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        double sr = seedRadius();

        // fading cog in the air (the dropped one joins the dark)
        if (dropped && fallPos != null) {
            Vec3 cogAt = fallDrawn(t);
            Vec3[] cf = planeFrame(rested ? new Vec3(0, 1, 0) : tumbleAxis(t));
            // A rested cog lies flat on a vertical axis at its frozen angle; while falling it
            // tumbles.
            drawCog(fog, cam, cogAt, cf, cogRadius(), rested ? restSpin : fallSpin * t, COG_DEAD, 0.85f * fade);
        }

        // the seed itself: tumbling in the draw, then a split-open bud
        Vec3 seed = seedAt(t);
        Vec3 axis = landed ? new Vec3(0, 1, 0) : tumbleAxis(t);
        // The seed grows from 15% to full size over the windup, stays full during flight because u
        // clamps at 1, and is full after landing.
        float grow = landed ? 1f : clamp01(t / Math.max(1f, beatF(HOLD_END)));
        double hr = sr * (0.15 + 0.85 * grow);
        FxGeometry.sphereBand(fog, cam, seed, axis, (float) hr, -1.57f, 1.57f,
                2, 8, SEED_DARK, SEED_BROWN, 0.92f * fade, 0.92f * fade);
        // split open: dark crack through the equator, a green nub at the tip
        FxGeometry.cylinder(fog, cam, seed.subtract(axis.scale(hr * 0.1)),
                seed.add(axis.scale(hr * 0.1)), (float) (hr * 1.1), (float) (hr * 1.1),
                8, SEED_DARK, SEED_DARK, 0.95f * fade, 0.95f * fade);
        if (grow > 0.55f) {
            // The nub appears at grow 0.55 and is full at 1; at grow 0.775 leaf is 0.5.
            float leaf = clamp01((grow - 0.55f) / 0.45f);
            FxGeometry.shard(fog, cam, seed.add(axis.scale(hr * 0.8)),
                    seed.add(axis.scale(hr * (0.8 + 1.1 * leaf))).add(dir.scale(-hr * 0.7 * leaf)),
                    (float) (hr * 0.32 * leaf), SPROUT_DULL, SPROUT_PALE, 0.85f * fade);
        }
        if (!landed && grow < 1f) {
            // roots curling down as it journeys
            float curl = clamp01(1f - grow / 0.6f);
            for (int k = 0; k < 3 && curl > 0.02f; k++) {
                Vec3 out = aroundAim(k * (Math.PI * 2 / 3) + 0.5).scale(sr * 1.2 * curl);
                FxGeometry.cylinder(fog, cam, seed.add(out).subtract(0, sr * 0.3 * curl, 0),
                        seed, (float) (sr * 0.15), (float) (sr * 0.06), 5, SEED_BROWN, SEED_DARK,
                        0.8f * curl * fade, 0.85f * curl * fade);
            }
        }

        // stalk / pierce rising with the sprout
        float grown = sprout(t);
        if (landed && grown > 0.02f) {
            Vec3[] stalk = stalkPath(t);
            float reach = grown * (STALK_NODES - 1);
            // the living pierce: a thick tapering shoot up the spine
            for (int i = 0; i < STALK_NODES - 1; i++) {
                float local = clamp01(reach - i);
                if (local <= 0.01f) break;
                Vec3 a = stalk[i];
                Vec3 b = a.add(stalk[i + 1].subtract(a).scale(local));
                // Width tapers by 0.06 seed radii per node, from 0.42 at the base to 0.18 at the
                // tip.
                float w0 = (float) (sr * (0.42 - 0.06 * i));
                float w1 = (float) (sr * (0.42 - 0.06 * (i + 1)));
                FxGeometry.cylinder(fog, cam, a, b, w0, w1, 6, SPROUT_DULL, SPROUT_PALE, 0.9f * fade, 0.9f * fade);
            }
            // the twin leaves, unfurling upward
            for (int l = 0; l < 2; l++) {
                // Leaf l opens as reach passes 1 + l and hangs from node 2 + l; the min guards the
                // index if STALK_NODES shrinks.
                float open = clamp01(reach - (1 + l));
                if (open <= 0.02f) continue;
                Vec3 node = stalk[Math.min(STALK_NODES - 1, 2 + l)];
                Vec3 out = aroundAim(l * Math.PI + 0.4).scale(sr * 1.9 * open);
                FxGeometry.shard(fog, cam, node, node.add(out).add(0, sr * 0.5 * open, 0),
                        (float) (sr * 0.45 * open), SPROUT_DULL, SPROUT_PALE, 0.88f * fade);
            }
            // roots crawling outward and down from the seed
            for (int k = 0; k < ROOTS; k++) {
                // Roots start staggered: root 0 is full at grown of about 0.71, and root 2 starts
                // at 0.29 and is full at 1.0.
                float crawl = clamp01(grown * 1.4f - k * 0.2f);
                if (crawl <= 0.02f) continue;
                Vec3 out = aroundAim(k * (Math.PI * 2 / ROOTS) + 0.7);
                Vec3 end = seed.add(out.scale(sr * 2.2 * crawl)).subtract(0, sr * 1.4 * crawl, 0);
                FxGeometry.cylinder(fog, cam, seed, end, (float) (sr * 0.20), (float) (sr * 0.07),
                        5, SEED_BROWN, SPROUT_DULL, 0.88f * fade, 0.80f * fade);
            }
        }

        // chest sprout: after the burial, something pale pokes out the front
        if (chestSprout > 0.02f) {
            Vec3 at = chestFront();
            double h = sr * 3.4 * chestSprout;
            // The top leans against dir by a quarter of its height.
            Vec3 top = at.add(0, h, 0).subtract(dir.scale(h * 0.25));
            FxGeometry.cylinder(fog, cam, at, top, (float) (sr * 0.34), (float) (sr * 0.16),
                    6, SPROUT_DULL, SPROUT_PALE, 0.9f * fade, 0.88f * fade);
            for (int l = 0; l < 2; l++) {
                // Adding t to the angle turns the two opposite leaves slowly.
                Vec3 out = aroundAim(l * Math.PI + t * 0.02).scale(sr * 1.6 * chestSprout);
                FxGeometry.shard(fog, cam, top, top.add(out).add(0, sr * 0.4, 0),
                        (float) (sr * 0.4 * chestSprout), SPROUT_DULL, SPROUT_PALE,
                        0.86f * fade);
            }
        }
    }

    // cog helpers ─────────────────────────────────────────────────────────────

    // where the held cog hangs: level with the chest, just in front of the body.
    private Vec3 cogSeat(float t) {
        Vec3 home = chestFront();
        // After PUSH the cog slides back against dir by 0.9 radii and down by 0.35 radii, reaching
        // that offset at DROP.
        if (t <= beatF(PUSH)) return home;
        float u = clamp01((t - beatF(PUSH)) / Math.max(1f, beatF(DROP) - beatF(PUSH)));
        // a little inward shove, then it drops
        return home.subtract(dir.scale(cogRadius() * 0.9 * u)).add(0, -cogRadius() * 0.35 * u, 0);
    }

    private Vec3 cogAxis(float t) {
        // The axis tilts COG_TILT radians up from dir; after the push it blends toward vertical.
        // The result is not unit length, but planeFrame normalizes it.
        Vec3 up = dir.scale(Math.cos(COG_TILT)).add(0, Math.sin(COG_TILT), 0).normalize();
        if (t <= beatF(PUSH)) return up;
        float u = clamp01((t - beatF(PUSH)) / Math.max(1f, beatF(DROP) - beatF(PUSH)));
        return up.scale(1 - u).add(0, u * 0.9, 0); // straightens as it falls
    }

    private Vec3 fallDrawn(float t) {
        if (rested || fallVel == null) return fallPos;
        // ex is the partial time since the last tick, clamped to 0..4, and the y clamp keeps the
        // extrapolated cog from sinking below its rest height.
        float ex = Math.max(0, Math.min(4, t - age));
        Vec3 p = fallPos.add(fallVel.scale(ex));
        return new Vec3(p.x, Math.max(floorY + COG_REST, p.y), p.z);
    }

    private Vec3 tumbleAxis(float t) {
        double a = t * 0.34;
        // The y and z components cannot both be zero for the same angle, so the vector always
        // normalizes.
        return new Vec3(Math.sin(a), Math.cos(a) * 0.5, Math.cos(a * 0.7)).normalize();
    }

    private Vec3[] stalkPath(float t) {
        Vec3 seat = skull();
        double h = seedRadius() * 5.0;
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // The stalk leans horizontally against dir and falls back to +x when dir is nearly
        // vertical, where flattening leaves no direction.
        Vec3 lean = flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize().scale(-1);
        Vec3[] pts = new Vec3[STALK_NODES];
        for (int i = 0; i < STALK_NODES; i++) {
            double s = i / (double) (STALK_NODES - 1);
            double sway = Math.sin(t * 0.09 + s * 2.2) * seedRadius() * 0.3 * s;
            // Lean grows with s squared, so the base stays upright and the tip droops by
            // STALK_LEAN * h; sway is zero at the base and largest at the tip.
            pts[i] = seat.add(0, h * s, 0)
                    .add(lean.scale(h * STALK_LEAN * s * s))
                    .add(aroundAim(1.2).scale(sway));
        }
        return pts;
    }

    private void drawCog(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3[] f, double r,
                         double spin, int color, float alpha) {
        // Skips all geometry when the cog would be nearly invisible.
        if (alpha <= 0.01f) return;
        float w = (float) (r * 0.075);
        // rim ring, teeth, hub
        Vec3[] rim = new Vec3[COG_RIM_POINTS];
        for (int k = 0; k < COG_RIM_POINTS; k++) {
            double a = spin + k / (double) COG_RIM_POINTS * Math.PI * 2;
            rim[k] = at.add(f[0].scale(Math.cos(a) * r)).add(f[1].scale(Math.sin(a) * r));
        }
        for (int k = 0; k < COG_RIM_POINTS; k++) {
            FxGeometry.cylinder(buffer, cam, rim[k], rim[(k + 1) % COG_RIM_POINTS],
                    w, w, 5, color, color, alpha, alpha);
        }
        // Each tooth runs from its rim point out to 1.3 radii and tapers from 1.2 to 0.5 of the
        // stroke width.
        for (int k = 0; k < COG_TEETH; k++) { // a tooth on every other point
            int idx = k * 2;
            Vec3 out = rim[idx].subtract(at);
            FxGeometry.cylinder(buffer, cam, rim[idx], at.add(out.scale(1.3)),
                    w * 1.2f, w * 0.5f, 5, color, color, alpha, alpha * 0.8f);
        }
        for (int k = 0; k < COG_HUB_POINTS; k++) {
            // The hub ring sits at 0.42 radii and turns 1.4 times as fast in the opposite
            // direction.
            double a0 = spin * -1.4 + k / (double) COG_HUB_POINTS * Math.PI * 2;
            double a1 = spin * -1.4 + (k + 1) / (double) COG_HUB_POINTS * Math.PI * 2;
            Vec3 p0 = at.add(f[0].scale(Math.cos(a0) * r * 0.42)).add(f[1].scale(Math.sin(a0) * r * 0.42));
            Vec3 p1 = at.add(f[0].scale(Math.cos(a1) * r * 0.42)).add(f[1].scale(Math.sin(a1) * r * 0.42));
            FxGeometry.cylinder(buffer, cam, p0, p1, w * 0.7f, w * 0.7f, 5, color, color, alpha * 0.9f, alpha * 0.9f);
        }
    }

    private static Vec3[] planeFrame(Vec3 axis) {
        // Returns two unit vectors perpendicular to the axis and to each other. A zero axis falls
        // back to z, and the reference switches to x when the axis is near vertical, so the cross
        // product never collapses.
        Vec3 a = axis.lengthSqr() < 1.0E-9 ? new Vec3(0, 0, 1) : axis.normalize();
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[]{u, v};
    }
}
