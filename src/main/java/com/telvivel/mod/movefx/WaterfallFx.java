/*
 * Plays a timed water attack effect: onTick advances state once per game tick, while renderCore
 * and renderDark draw from that state at a fractional time t. The constructor rescales nominal
 * tick marks to the real duration, and onTick compares age with them, so pour, climb, crest, crash
 * and settling run in that order. One-shot flags fire each phase's sounds and bursts once. The
 * gouts list holds thrown water chunks that onTick spawns and steps and renderCore draws.
 * basinGlow and impact are levels set on certain ticks and then decayed, and rendering scales
 * sizes and alphas by them.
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

/**
 * Waterfall -- a column of water rises between the user and the target, climbs, crests and crashes
 * down onto the target.
 *
 * <ol>
 *   <li><b>Pour:</b> a basin pools at the column's foot while the column fills.</li>
 *   <li><b>Climb:</b> a bulge of water climbs the column while spirals wind around the user.</li>
 *   <li><b>Crest and crash:</b> spray is flung from the top, then the torrent falls onto the impact
 *       point and bursts into spray, water chunks and mist.</li>
 *   <li><b>Aftermath:</b> the column sinks, the basin fades and walls of water spread outward.</li>
 * </ol>
 */
final class WaterfallFx extends AbstractMoveFx {

    // Water language.
    private static final int DEEP       = 0xFF12539C;
    private static final int BLUE       = 0xFF2F93E0;
    private static final int PALE       = 0xFF8FDCF7;
    private static final int FOAM       = 0xFFEFFCFF;
    private static final int WHITE      = 0xFFFFFFFF;
    private static final int MIST       = 0xFF7F96A4;
    /** Dark water tint for the fog layer. */
    private static final int WET        = 0xFF1E2830, NOMINAL_TICKS = 52;

    /**
     * Marks on the nominal 52-tick timeline; the constructor rescales each through beat and then
     * pushes them apart.
     */
    private static final int FALL_END = 12, CLIMB_END = 26, LAND_TICK = 31, CREST_END = 36;

    /** Where the torrent stands, as a fraction of the foot-to-target span. */
    private static final double COLUMN_ALONG = 0.6;
    /**
     * Mesh counts: sides and slices for the column skin, plus the number of descending helical
     * stripes and the points in each.
     */
    private static final int COLUMN_SIDES = 10, COLUMN_SLICES = 6, STRIPES = 10, STRIPE_POINTS = 6;
    /**
     * STRIPE_SPAN is a stripe's length as a fraction of the height, and FALL_RATE is the per-tick
     * drop in stripe phase, so one sweep takes about 18 ticks. STRIPE_TURNS is the part of a full
     * turn a stripe winds over the whole height.
     */
    private static final float STRIPE_SPAN = 0.42f, FALL_RATE = 0.055f, STRIPE_TURNS = 0.45f;
    private static final int BASIN_TEETH = 12, SHEETS = 9;
    /**
     * GOUT_MAX caps the live water chunks, and throwGout refuses new ones at the cap; TAIL_POINTS
     * is the point count of the falling ribbon.
     */
    private static final int GOUT_MAX = 42, TAIL_POINTS = 6;
    /**
     * About half of pi; the fall's head shell passes its negative and positive as the band's
     * bounds.
     */
    private static final float POLE = 1.5708f;
    private static final int LIP_PANELS = 12, LIP_CREST_POINTS = 9, LIP_SHEETS = 5, SHEET_POINTS = 5;
    private static final float LIP_RADIUS = 1.35f, LIP_HEIGHT = 0.6f;
    /**
     * Greatest outward bulge of a lip sheet; the sine in drawLip peaks near 0.71 of the sheet's
     * length.
     */
    private static final double SHEET_THROW = 0.35;
    private static final int HEAD_SPEARS = 6;
    private static final float SPEAR_LEN = 1.2f, SPEAR_GIRTH = 0.14f;

    /**
     * A thrown water chunk integrated once per tick; prev keeps last tick's position so rendering
     * can blend between the two, and age counts ticks toward life.
     */
    private static final class Gout {
        Vec3 pos, prev, vel;
        float len, girth;
        int age, life;
    }
    /**
     * Filled only by throwGout, stepped only by advanceGouts and read by renderCore.
     */
    private final List<Gout> gouts = new ArrayList<>();
    /**
     * May be null; body() then builds a box around source instead.
     */
    private final Entity user;
    /**
     * Floor-level point 60% of the way from the source's floor projection to the target's; column,
     * basin, lip and aftermath sheets are all built outward from it.
     */
    private final Vec3 columnFoot;
    /**
     * Bottom of the target box, fixed at construction; gouts are clamped just above it.
     */
    private final double floorY;
    private final float columnHeight, columnRadius;
    /**
     * Phase boundaries in real ticks, strictly increasing, each at least a fixed gap after the one
     * before.
     */
    private final int fallEnd, climbEnd, landTick, crestEnd;

    /**
     * One-shot flags so each phase's opening sounds and bursts fire on its first tick only.
     */
    private boolean poured, climbing, cresting, landed;
    /**
     * basinGlow is a 0..1 pool level that ramps during the pour and decays by 0.94 per tick while
     * settling. impact is set to 1 on landing and decays by 0.86 per tick, dropping under the 0.03
     * draw cut-off after 24 decays.
     */
    private float basinGlow, impact;

    WaterfallFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fallEnd = beat(FALL_END);
        // The max calls keep at least two ticks each for the climb and the fall, and three from
        // landing to crest end. With duration 26, beat yields 6, 13, 16 and 18, and crestEnd is
        // lifted from 18 to 19.
        this.climbEnd = Math.max(fallEnd + 2, beat(CLIMB_END));
        this.landTick = Math.max(climbEnd + 2, beat(LAND_TICK));
        this.crestEnd = Math.max(landTick + 3, beat(CREST_END));
        this.floorY = targetBox.minY;

        // Both ends are dropped to the target's floor height, so the foot lies on that floor even
        // when the source is higher.
        Vec3 from = new Vec3(source.x, floorY, source.z), to = new Vec3(targetCenter.x, floorY, targetCenter.z);
        this.columnFoot = from.lerp(to, COLUMN_ALONG);

        // Height follows whichever box, target or user, is taller. A 1.8-tall box gives 5.76, so
        // the 7-block floor wins, and a 2.5-tall box gives 8. A 0.6-wide user gives radius 0.51,
        // which is raised to 1.
        double bh = Math.max(targetBox.getYsize(), body().getYsize());
        this.columnHeight = (float) Math.max(7.0, bh * 3.2);
        this.columnRadius = (float) Math.max(1.0, body().getXsize() * 0.85);
    }

    /**
     * Rescales a nominal mark to this duration, rounding and never going below 1; with duration
     * 104 the mark 12 becomes 24.
     */
    private int beat(int n) { return Math.max(1, Math.round(n * duration / (float) NOMINAL_TICKS)); }

    private AABB body() {
        // Uses the user's drawn box while the user is present; otherwise a 1.2-wide, 1.8-tall box
        // reaching 1.2 below and 0.6 above source.
        if (user != null && !user.isRemoved()) return drawnBox(user);
        return new AABB(source.subtract(.6, 1.2, .6), source.add(.6, .6, .6));
    }

    private Vec3 columnTop() { return columnFoot.add(0, columnHeight, 0); }

    /**
     * Horizontal unit vector from foot toward target. When foot and target nearly share x and z it
     * returns +x, so drawLip's atan2 gets a defined angle.
     */
    private Vec3 pourDir() {
        Vec3 d = new Vec3(targetCenter.x - columnFoot.x, 0, targetCenter.z - columnFoot.z);
        return d.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : d.normalize();
    }

    /** 0..1 pooled water at the feet over the pour beat. */
    private float poured(float tick) { return Math.min(1f, tick / (fallEnd * 0.6f)); }

    /** 0..1 the climbing water's progress up the column. */
    private float climb(float tick) {
        if (tick <= fallEnd) return 0f;
        if (tick >= climbEnd) return 1f;
        float u = (tick - fallEnd) / (float) (climbEnd - fallEnd);
        // Smoothstep of the linear fraction, easing in and out: u 0.25 gives 0.156 and u 0.5 gives
        // 0.5.
        return u * u * (3f - 2f * u);
    }

    /** Column girth at a height fraction and climb fraction; the climbing water bulges. */
    private float girth(float y01, float climb01) {
        // Gaussian bulge of up to 60% centred on the climb height; at 0.2 of the height away it
        // falls to about 0.22. It is off at exactly 0 and 1, and drawColumn passes a negative
        // climb to turn it off.
        double bulge = climb01 > 0f && climb01 < 1f ? 0.6 * Math.exp(-Math.pow((y01 - climb01) * 5.0, 2)) : 0.0;
        return (float) (columnRadius * (1.0 + bulge));
    }

    @Override protected void onTick() {
        float t = age;

        // Each phase branch returns early, so a tick runs exactly one of pour, climb, or the
        // shared crest, crash and settle tail.
        if (age <= fallEnd) {                                                                    // pour
            if (!poured) {
                poured = true;
                sound(columnTop(), SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 1f, .45f);
                sound(columnTop(), SoundEvents.WATER_AMBIENT, .8f, .45f);
            }
            gatherSelf(0.7f);
            basinGlow = poured(t);
            // The foot splash fires once, at 60% of the pour rounded but not before tick 2;
            // fallEnd 12 gives tick 7.
            if (age == Math.max(2, Math.round(fallEnd * 0.6f))) {
                sound(columnFoot, SoundEvents.GENERIC_SPLASH, 1f, .5f);
                sound(columnFoot, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, .8f, .5f);
                traumaNear(0.18f, 26);
            }
            if (age % 3 == 0) {
                sound(columnFoot, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, .7f, .45f + rnd.nextFloat() * 0.2f);
            }
            for (int i = 0; i < 3; i++) {                                                       // rising motes
                double a = rnd.nextDouble() * Math.PI * 2;
                // Motes start just outside the skin and drift outward along the angle they spawned
                // at while rising.
                Vec3 at = MoveFxDraw.onFlatRing(columnFoot, columnRadius * 1.05f, a).add(0, 0.1, 0);
                mote(at, new Vec3(Math.cos(a) * 0.12, 0.16 + rnd.nextDouble() * .1, Math.sin(a) * 0.12),
                        12 + rnd.nextInt(8), .075f * scale, FOAM, PALE, .02f, .96f);
            }
            if (age % 2 == 0) {                                                                 // mist at the rim
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 rim = MoveFxDraw.onFlatRing(columnFoot, columnRadius * 1.3f, a).add(0, 0.3, 0);
                puff(rim, new Vec3(0, .06, 0).add(jitter(.02)), 24 + rnd.nextInt(12), .38f, .05f, MIST, .24f);
            }
            // Gouts are stepped in every branch, so chunks keep moving whatever the phase.
            advanceGouts();
            return;
        }

        if (age <= climbEnd) {                                                                  // climb
            if (!climbing) {
                climbing = true;
                thrustSelf(0f);
                sound(columnFoot, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1f, .7f);
                sound(columnFoot, SoundEvents.BOAT_PADDLE_WATER, .9f, .6f);
            }
            // The pool is pinned at full for the climb; settling later decays it from this value.
            basinGlow = 1f;
            float c = climb(t);
            // Sound pitch, motes and mist follow the climbing front, which sits at fraction c of
            // the column height.
            Vec3 at = columnFoot.add(0, columnHeight * c, 0);
            if (age % 2 == 0) {
                sound(at, SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, .8f, .55f + c * 0.6f);
            }
            for (int i = 0; i < 5; i++) {                                                       // inner motes hug the rising skin
                double a = rnd.nextDouble() * Math.PI * 2;
                // girth(c, c) is the radius at the bulge peak, so motes ride the widest point.
                Vec3 on = MoveFxDraw.onFlatRing(at, girth(c, c) * 1.05f, a);
                mote(on.add(0, (rnd.nextDouble() - 0.5) * 0.8, 0), new Vec3(Math.cos(a) * .16, -0.1 - rnd.nextDouble() * .12, Math.sin(a) * .16),
                        10 + rnd.nextInt(8), .08f * scale, FOAM, BLUE, .01f, .95f);
            }
            if (age % 2 == 0) {
                puff(at.add(jitter(0.5)), new Vec3(0, 0.05, 0), 20 + rnd.nextInt(10), .34f, .045f, MIST, .22f);
            }
            traumaNear(0.025f, 24);
            advanceGouts();
            return;
        }

        // Runs on the first tick after climbEnd. Up to 14 spray gouts leave the top, 360/14
        // degrees apart, each with an upward push of 0.26.
        if (!cresting) {                                                                        // crest
            cresting = true;
            sound(columnTop(), SoundEvents.DOLPHIN_SPLASH, 1f, 1.15f);
            sound(columnTop(), SoundEvents.PLAYER_SPLASH, .9f, 1f);
            traumaNear(0.2f, 28);
            // Spray flung outward from the top of the column.
            for (int i = 0; i < 14 && gouts.size() < GOUT_MAX; i++) {
                double a = i * (Math.PI * 2 / 14);
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                throwGout(columnTop(), out.scale(0.2 + rnd.nextDouble() * 0.16).add(0, 0.26, 0));
            }
        }

        boolean justLanded = false;
        // landTick is at least climbEnd + 2, so the crash always comes on a later tick than the
        // crest burst.
        if (age >= landTick && !landed) {                                                       // crash
            // justLanded skips this tick's decay, so the frames after the crash draw impact at a
            // full 1.
            landed = true; justLanded = true; impact = 1f;
            sound(impactPoint, SoundEvents.GENERIC_SPLASH, 1f, .5f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), .85f, .65f);
            sound(impactPoint, SoundEvents.CONDUIT_ATTACK_TARGET, .9f, .6f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, .8f, .7f);
            traumaNear(0.7f, 34);
            crushSelf();
            strikeTarget(1.4f, React.RATTLE);

            // SPRAY BLOOM
            for (int i = 0; i < 36; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(.5)).normalize();
                mote(onTargetBody(), out.scale(0.26 + rnd.nextDouble() * 0.34).add(0, .22, 0),
                        20 + rnd.nextInt(14), (.09f + rnd.nextFloat() * .06f) * scale,
                        rnd.nextBoolean() ? WHITE : PALE, BLUE, .032f, .965f);
            }
            // WATER CHUNKS carry the crush.
            for (int i = 0; i < 16 && gouts.size() < GOUT_MAX; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(.45)).normalize();
                throwGout(impactPoint, out.scale(0.26 + rnd.nextDouble() * 0.24).add(0, 0.24 + rnd.nextDouble() * .16, 0));
            }
            // MIST
            for (int i = 0; i < 14; i++) {
                Vec3 at = ground().add(jitter(1.3)).add(0, .3, 0);
                puff(at, new Vec3(0, .07, 0).add(jitter(.04)), 28 + rnd.nextInt(14), .48f, .065f, MIST, .32f);
            }
        }

        // Settling starts after crestEnd; from landing up to crestEnd the else branch drips water
        // off the target every other tick instead.
        if (age > crestEnd) {                                                                   // burst settles
            // From 1, the pool falls under the 0.03 draw cut-off after about 57 ticks of this
            // decay.
            basinGlow *= 0.94f;
            if (age == crestEnd + 1) {
                sound(columnFoot, SoundEvents.WATER_AMBIENT, .9f, .4f);
                sound(columnFoot, SoundEvents.GENERIC_SPLASH, .7f, .85f);
            }
            if (age % 5 == 0) {
                sound(columnFoot, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, .5f, .8f + rnd.nextFloat() * .5f);
            }
            if (age % 2 == 0) {                                                                 // seep off the rim
                double a = rnd.nextDouble() * Math.PI * 2;
                // Seep spawns 1 to 3 radii out from the foot.
                Vec3 rim = MoveFxDraw.onFlatRing(columnFoot, (float) (columnRadius * (1f + rnd.nextDouble() * 2.0)), a);
                mote(rim.add(0, .12, 0), new Vec3(Math.cos(a) * .07, .03, Math.sin(a) * .07),
                        14 + rnd.nextInt(8), .06f * scale, PALE, BLUE, .006f, .95f);
                puff(rim.add(0, .2, 0), new Vec3(0, .035, 0), 24 + rnd.nextInt(12), .34f, .04f, MIST, .18f);
            }
        } else if (landed && age % 2 == 0) {
            // Water dripping off the target until the crest ends.
            mote(onTargetBody(), new Vec3(0, -0.1, 0).add(jitter(0.03)), 12, .055f * scale,
                    PALE, FOAM, .02f, .96f);
        }

        // impact stays 0 until landing, so this decay only matters afterwards.
        if (!justLanded) impact *= 0.86f;
        advanceGouts();
    }

    private void throwGout(Vec3 at, Vec3 vel) {
        // At the cap the chunk is dropped without notice.
        if (gouts.size() >= GOUT_MAX) return;
        Gout g = new Gout();
        // pos and prev start equal, so the first frame draws the chunk at its spawn point.
        g.pos = at; g.prev = at; g.vel = vel;
        g.len = (float) (0.6 + rnd.nextDouble() * 0.8);
        g.girth = 0.10f + rnd.nextFloat() * 0.07f;
        // Lifetime is 18 to 29 ticks, length 0.6 to 1.4 and girth 0.10 to 0.17.
        g.life = 18 + rnd.nextInt(12);
        gouts.add(g);
    }

    private void advanceGouts() {
        Iterator<Gout> it = gouts.iterator();
        while (it.hasNext()) {
            Gout g = it.next();
            g.prev = g.pos;
            // Gravity of 0.032 per tick, then 1.5% drag on all three axes, applied before the
            // move.
            g.vel = g.vel.add(0, -0.032, 0).scale(0.985);
            g.pos = g.pos.add(g.vel);
            // Chunks reaching the floor are held 0.05 above it; velocity is not changed, so they
            // keep sliding in x and z until removed.
            if (g.pos.y < floorY + 0.05) g.pos = new Vec3(g.pos.x, floorY + 0.05, g.pos.z);
            // age increments before the check, so a chunk with life 18 is stepped 18 times.
            if (++g.age >= g.life) it.remove();
        }
    }

    @Override protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        float standing = standing(t);
        // Column and lip draw only while standing is above 2% and the effect is not dying.
        if (standing > 0.02f && !dying) {
            drawColumn(b, cam, left, up, t, standing);
            drawLip(b, cam, left, up, t, standing);
        }

        // Water chunks.
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Gout g : gouts) {
            Vec3 p = g.prev.lerp(g.pos, pt);
            // u falls linearly from 1 to 0 over the chunk's life, thinning and fading its shard.
            float u = 1f - (float) g.age / g.life;
            // The shard points along the velocity; a stalled chunk points straight down.
            Vec3 dir = g.vel.lengthSqr() > 1e-6 ? g.vel.normalize() : new Vec3(0, -1, 0);
            FxGeometry.shard(b, cam, p, p.add(dir.scale(g.len)), g.girth * u, BLUE, FOAM, 0.68f * u * fade);
        }

        // Basin pool.
        if (basinGlow > 0.03f && !dying) {
            float go = basinGlow;
            FxGeometry.disc(b, cam, columnFoot.add(0, 0.05, 0), new Vec3(0, 1, 0),
                    columnRadius * 2.2f * go, 20, FOAM, BLUE, 0.34f * go * fade, 0.04f * go * fade);
            // The ring breathes between 1.4 and 2.0 radii with sin(t * 0.3), scaled by basinGlow.
            FxGeometry.ring(b, cam, columnFoot.x, columnFoot.y + 0.07, columnFoot.z,
                    columnRadius * (1.7f + 0.3f * (float) Math.sin(t * 0.3)) * go, 0.36f * scale, PALE, 0.42f * go * fade, 26);
            for (int i = 0; i < BASIN_TEETH; i++) {
                // Twelve teeth at 30-degree steps close the circle and turn slowly with t; heights
                // swing between 0.8 and 1.3 times scale.
                double a = i * (Math.PI / 6) + t * 0.05;
                Vec3 on = MoveFxDraw.onFlatRing(columnFoot, columnRadius * 1.5f * go, a);
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                float h = (0.8f + 0.5f * (float) Math.abs(Math.sin(a * 3 + t * 0.35))) * go * scale;
                FxGeometry.shard(b, cam, on.add(0, 0.04, 0), on.add(out.scale(0.55)).add(0, h, 0),
                        0.17f * go * scale, BLUE, FOAM, 0.55f * go * fade);
            }
        }

        // Climbing water detail.
        float c = climb(t);
        // Drawn only during the climb; the sphere band and cap disc ride the bulge at c, sized by
        // girth(c, c) as in onTick.
        if (t > fallEnd && t <= climbEnd && !dying) {
            Vec3 at = columnFoot.add(0, columnHeight * c, 0);
            float r = girth(c, c);
            FxGeometry.sphereBand(b, cam, at, new Vec3(0, 1, 0), r * 1.25f, -0.55f, 0.55f, 2, 10,
                    PALE, WHITE, 0.4f * fade, 0.6f * fade);
            FxGeometry.disc(b, cam, at.add(0, r * 0.4, 0), new Vec3(0, 1, 0),
                    r * 1.5f, 18, WHITE, PALE, 0.3f * fade, 0f);
            // Twin spirals wound around the user.
            AABB bb = body();
            // Spirals start at the user's feet and span the user's box height, wound in opposite
            // senses at different rates.
            Vec3 base = new Vec3(bb.getCenter().x, bb.minY, bb.getCenter().z);
            float sr = (float) Math.max(0.7, bb.getXsize() * 0.72);
            FxGeometry.spiral(b, cam, base.x, base.y, base.z, sr, (float) bb.getYsize(),
                    2.4f, t * 0.55f, 0.28f * scale, PALE, 0.55f * fade, 26, 1f);
            FxGeometry.spiral(b, cam, base.x, base.y, base.z, sr * 0.78f, (float) bb.getYsize(),
                    -2.0f, -t * 0.42f, 0.20f * scale, FOAM, 0.65f * fade, 22, 1f);
        }

        // The fall: a ribbon of water drops from the column top onto the impact point, led by a
        // shell of water and a ring of trailing spears.
        if (t > climbEnd && t <= landTick && !dying) {
            // f runs 0..1 from climbEnd to landTick; the divisor is at least 1.
            float f = Math.min(1f, (t - climbEnd) / Math.max(1f, landTick - climbEnd));
            // The head follows f squared, so it starts slowly and speeds up like a fall; at f 0.5
            // it has covered a quarter of the way.
            Vec3 head = columnTop().lerp(impactPoint, f * f);
            Vec3[] tail = new Vec3[TAIL_POINTS];
            for (int i = 0; i < TAIL_POINTS; i++) {
                // Each tail point trails 0.10 behind in squared progress and is clamped at the
                // top. At f 0.5 the lags give 0.25, 0.15 and 0.05, and the other three points sit
                // at the top.
                float lag = f * f - i * 0.10f;
                tail[i] = columnTop().lerp(impactPoint, Math.max(0f, lag));
            }
            FxGeometry.ribbon(b, cam, left, up, tail, columnRadius * 0.9f, 0.06f * scale, WHITE, BLUE, 0.7f * fade, 0f);
            float mist = 0.5f;                                                                   // leading shell of the falling water
            FxGeometry.sphereBand(b, cam, head, new Vec3(0, 1, 0), columnRadius * 1.15f,
                    -POLE, POLE, 3, 10, BLUE, WHITE, mist * fade, 0.75f * fade);
            for (int i = 0; i < HEAD_SPEARS; i++) {
                double a = i * (Math.PI / 3) + t * 0.15;
                Vec3 on = head.add(MoveFxDraw.onFlatRing(Vec3.ZERO, columnRadius * 0.55f, a));
                // Spears extend from the head back toward the column top, so they trail the fall;
                // if top and impact coincide, dir defaults to down and the spears point up.
                Vec3 dir = impactPoint.subtract(columnTop()).lengthSqr() > 1e-6
                        ? impactPoint.subtract(columnTop()).normalize() : new Vec3(0, -1, 0);
                FxGeometry.shard(b, cam, on, on.subtract(dir.scale(SPEAR_LEN * scale)), SPEAR_GIRTH * scale, BLUE, FOAM, 0.55f * fade);
            }
            // The flare at the top widens from 1.6 to 3.0 radii while fading out over the fall.
            FxGeometry.disc(b, cam, columnTop().add(0, 0.2, 0), new Vec3(0, 1, 0),
                    columnRadius * (1.6f + 1.4f * f), 20, WHITE, PALE, 0.45f * (1f - f) * fade, 0f);
        }

        // Impact splash: a disc, rings and a puff that open out as the impact fades.
        if (impact > 0.03f) {
            // spread grows from 0 toward 1 as impact decays, so the disc and rings widen while
            // their alpha drops.
            float spread = 1f - impact;
            FxGeometry.disc(b, cam, impactPoint, new Vec3(0, 1, 0),
                    (1.1f + 2.8f * spread) * scale, 22, WHITE, PALE, 0.55f * impact * fade, 0.05f * impact * fade);
            MoveFxDraw.camRing(b, cam, left, up, impactPoint, (0.9f + 3.2f * spread) * scale, 0.3f * scale,
                    FOAM, 0.55f * impact * fade, 26);
            Vec3 g = ground();
            FxGeometry.ring(b, cam, g.x, g.y + 0.05, g.z, (1f + 5.5f * spread) * scale, 0.45f * scale, PALE, 0.5f * impact * fade, 30);
            FxGeometry.puff(b, cam, left, up, impactPoint.x, impactPoint.y, impactPoint.z,
                    1.6f * scale * impact, FOAM, PALE, 0.5f * impact * fade, 14);
        }

        // Burst settles.
        if (t > crestEnd && !dying) {
            // settle runs 0..1 over the ticks left after crestEnd; at 1 the sheets stop drawing.
            float settle = Math.min(1f, (t - crestEnd) / Math.max(1f, duration - crestEnd));
            if (settle < 1f) drawSheets(b, cam, t, settle);
        }
    }

    /**
     * The column rises with the pour curve and stands through crestEnd. It then sinks linearly
     * over 1.2 times the climb-to-crest span, which is 12 ticks on the nominal timeline.
     */
    private float standing(float t) {
        if (t <= fallEnd) return poured(t);
        if (t <= crestEnd) return 1f;
        float k = (t - crestEnd) / Math.max(1f, (crestEnd - climbEnd) * 1.2f);
        return Math.max(0f, 1f - k);
    }

    private void drawColumn(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t, float standing) {
        // Outside the climb c is -1, which turns off the bulge in girth.
        float c = t > fallEnd && t <= climbEnd ? climb(t) : -1f;
        // top shrinks with standing, but girth still takes fractions of the full height, so a
        // sinking column keeps its radius profile.
        float top = columnHeight * standing;
        // Skin.
        for (int i = 0; i < COLUMN_SLICES; i++) {
            float y0 = top * i / COLUMN_SLICES, y1 = top * (i + 1) / COLUMN_SLICES;
            Vec3 a = columnFoot.add(0, y0, 0), bb = columnFoot.add(0, y1, 0);
            float r0 = girth(y0 / columnHeight, c), r1 = girth(y1 / columnHeight, c);
            FxGeometry.cylinder(b, cam, a, bb, r0 * 1.22f, r1 * 1.22f, COLUMN_SIDES, DEEP, BLUE, 0.16f * fade, 0.13f * fade);
            // The pale inner core is drawn on even slices only, leaving alternating bands.
            if ((i & 1) == 0) {
                FxGeometry.cylinder(b, cam, a, bb, r0 * 0.55f, r1 * 0.55f, COLUMN_SIDES, PALE, FOAM, 0.24f * fade, 0.20f * fade);
            }
        }
        // Helical stripes descending.
        for (int s = 0; s < STRIPES; s++) {
            // A stripe's leading fraction falls from 1 toward 0 as t grows, offset 0.1 per stripe,
            // and wraps back to the top.
            float phase = 1f - ((t * FALL_RATE + s / (float) STRIPES) % 1f);
            float f0 = phase, f1 = Math.max(0f, phase - STRIPE_SPAN);
            // Near the foot the span is clipped at 0, and stripes shorter than 0.05 of the height
            // are skipped.
            if (f0 - f1 < 0.05f) continue;
            Vec3[] pts = new Vec3[STRIPE_POINTS];
            for (int i = 0; i < STRIPE_POINTS; i++) {
                float f = f0 + (f1 - f0) * i / (STRIPE_POINTS - 1);
                double a = s * (Math.PI * 2 / STRIPES) + f * STRIPE_TURNS * Math.PI * 2;
                float lipBlend = Math.max(0f, Math.min(1f, (f - 0.82f) / 0.18f));           // near the top the stripes widen to the lip
                // At f 0.91 lipBlend is 0.5, so the radius sits halfway between the skin radius
                // and the lip radius.
                float r = girth(f, c) * 1.12f * (1f - lipBlend) + columnRadius * LIP_RADIUS * lipBlend;
                // Heights are clamped to the current top, so stripes never rise above a sinking
                // column.
                pts[i] = columnFoot.add(Math.cos(a) * r, Math.min(top, columnHeight * f), Math.sin(a) * r);
            }
            // Stripes fade out as their leading end drops into the bottom quarter of the column.
            float near = Math.min(1f, f0 / 0.25f);
            FxGeometry.ribbon(b, cam, left, up, pts, 0.30f * scale, 0.10f * scale, WHITE, PALE,
                    0.55f * near * fade, 0.10f * near * fade);
        }
    }

    /** The lip: a bright crest of water over the rim facing the target, with sheets spilling below. */
    private void drawLip(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t, float standing) {
        // The lip sits 0.6 times scale above the current column top.
        Vec3 rim = columnFoot.add(0, columnHeight * standing + LIP_HEIGHT * scale, 0);
        Vec3 pour = pourDir();
        // Angle of the pour direction; the crest spans a half circle centred on it, and the sheets
        // spread over 0.8 of a half circle.
        double base = Math.atan2(pour.z, pour.x);
        float r = columnRadius * LIP_RADIUS;
        Vec3[] crest = new Vec3[LIP_CREST_POINTS];
        for (int i = 0; i < LIP_CREST_POINTS; i++) {
            double a = base + (i / (double) (LIP_CREST_POINTS - 1) - 0.5) * Math.PI;
            crest[i] = MoveFxDraw.onFlatRing(rim, r, a);
        }
        FxGeometry.ribbon(b, cam, left, up, crest, 0.55f * scale, 0.55f * scale, FOAM, WHITE, 0.7f * standing * fade, 0.7f * standing * fade);
        for (int sh = 0; sh < LIP_SHEETS; sh++) {
            double a = base + (sh / (double) (LIP_SHEETS - 1) - 0.5) * Math.PI * 0.8;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 top = MoveFxDraw.onFlatRing(rim, r, a);
            Vec3[] sheet = new Vec3[SHEET_POINTS];
            for (int i = 0; i < SHEET_POINTS; i++) {
                double f = i / (double) (SHEET_POINTS - 1);
                // Each sheet bulges out by up to SHEET_THROW while dropping with f squared, ending
                // 0.3 of the column height below the rim.
                sheet[i] = top.add(out.scale(SHEET_THROW * Math.sin(f * Math.PI * 0.7))).add(0, -f * f * columnHeight * 0.3, 0);
            }
            FxGeometry.ribbon(b, cam, left, up, sheet, 0.42f * scale, 0.10f * scale, WHITE, PALE, 0.6f * standing * fade, 0.08f * fade);
        }
    }

    /** Burst aftermath: walls of water spreading outward from the foot while sinking. */
    private void drawSheets(VertexConsumer b, Vec3 cam, float t, float k) {
        // Walls move outward with k squared, from 1 to 4.4 radii, while their height sinks
        // linearly from 0.55 of the column.
        float settle = k * k;
        float h = columnHeight * 0.55f * (1f - k);
        // Once the height is under 0.15, no walls are drawn.
        if (h < 0.15f) return;
        for (int i = 0; i < SHEETS; i++) {
            double a0 = i * (Math.PI * 2 / SHEETS) + t * 0.02;
            // Each wall covers 82% of its ninth of the circle, leaving gaps between the nine.
            double a1 = a0 + Math.PI * 2 / SHEETS * 0.82;
            float r = columnRadius * (1f + 3.4f * settle);
            Vec3 e0 = MoveFxDraw.onFlatRing(columnFoot, r, a0).add(0, 0.05, 0);
            Vec3 e1 = MoveFxDraw.onFlatRing(columnFoot, r, a1).add(0, 0.05, 0);
            FxGeometry.wall(b, cam, e0, e1, h, DEEP, PALE, 0.26f * (1f - k) * fade, 0.05f * (1f - k) * fade);
        }
    }

    @Override protected void renderDark(VertexConsumer fogSheet, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Nothing of the fog layer draws once dying.
        if (dying) return;
        float standing = standing(t);
        if (standing > 0.02f) {
            Vec3 rim = columnFoot.add(0, columnHeight * standing, 0);
            float r = columnRadius * LIP_RADIUS;
            // Twelve dark panels close the full circle at the same radius as the bright lip crest.
            for (int i = 0; i < LIP_PANELS; i++) {                                              // dark band around the rim
                double a0 = i * (Math.PI * 2 / LIP_PANELS), a1 = (i + 1) * (Math.PI * 2 / LIP_PANELS);
                FxGeometry.wall(fogSheet, cam, MoveFxDraw.onFlatRing(rim, r, a0), MoveFxDraw.onFlatRing(rim, r, a1),
                        0.6f * scale, WET, WET, 0.62f * standing * fade, 0.34f * standing * fade);
            }
        }
        if (basinGlow > 0.03f) {
            // Dark pool disc, slightly wider than the bright basin disc (2.4 against 2.2 radii)
            // and set just below it.
            FxGeometry.disc(fogSheet, cam, new Vec3(columnFoot.x, floorY + 0.02, columnFoot.z), new Vec3(0, 1, 0),
                    columnRadius * 2.4f * basinGlow, 20, WET, WET, 0.50f * basinGlow * fade, 0f);
        }
    }
}
