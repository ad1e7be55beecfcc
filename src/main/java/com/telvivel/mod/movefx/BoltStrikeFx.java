package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Strike from the heavens: a tether drops from high above onto the user, binds them in a
 * lightning wrap, charges, then a bolt strikes the target and the anchor whips away.
 *
 * <p>Four panels: <b>mantle</b> (anchor descends and latches onto the shoulders),
 * <b>charge</b> (anchor eases back to the sky, trails build), <b>strike</b> (the bolt lands at
 * the impact point with ground arcs, pins and a crawl) and <b>whip</b> (the anchor flies off
 * forward and up).</p>
 */
final class BoltStrikeFx extends AbstractMoveFx {

    // -----------------------------------------------------------------------------------
    // Palette.
    // -----------------------------------------------------------------------------------
    private static final int WHITE    = 0xFFFFFFFF;
    private static final int PALE     = 0xFFE4F4FF;
    private static final int ARC      = 0xFF7FC2FF;
    private static final int DEEP     = 0xFF2E63E6;
    private static final int VIOLET   = 0xFF8E5CFF;
    private static final int EDGE     = 0xFF5B2FD0;
    private static final int SCORCH   = 0xFF22201C;   // scorch haze

    // -----------------------------------------------------------------------------------
    // Panel clocks + strike staging.
    // -----------------------------------------------------------------------------------
    private static final float MANTLE_END_F = 0.276f;
    private static final float CHARGE_END_F = 0.517f;
    private static final float STRIKE_END_F = 0.724f;

    /** The anchor starts this far above the shoulders. */
    private static final double SKY_HEIGHT     = 34.0;
    /** Ticks to descend to the body. */
    private static final int    DESCENT_TICKS  = 5;
    /** Per-tick lerp factor of the anchor toward its sky point during the charge. */
    private static final double ANCHOR_LAG     = 0.10;

    /** Length of the wake and rake trails. */
    private static final int    WAKE_POINTS    = 14;

    /** Strands in the wrap, and the turns each makes over the body's height. */
    private static final int    WRAP_STRANDS   = 4;
    private static final float  WRAP_TURNS     = 1.35f;
    /** Points per strand. */
    private static final int    WRAP_POINTS    = 7;

    /** Ground arcs fanning out from the strike point, landing between these radii. */
    private static final int    EARTH_ARCS     = 12;
    private static final float  EARTH_NEAR     = 8.0f;
    private static final float  EARTH_FAR      = 10.0f;

    /** Height of the pins at each ground arc's end, and for how many ticks after the strike
     * they show. */
    private static final float  EARTH_PIN      = 1.5f;
    private static final int    EARTH_PIN_TICKS = 6;
    /** Maximum length of the widened lower section of the strike column. */
    private static final double EARTH_COLUMN = 8.0;
    /** Arcs in the floor crawl after the strike. */
    private static final int    CRAWL_ARCS     = 7;
    /** Height the anchor climbs per tick during the whip. */
    private static final double WHIP_RISE      = 2.4;

    // -----------------------------------------------------------------------------------
    // Moving parts.
    // -----------------------------------------------------------------------------------
    private final Entity user;

    private final int mantleEnd, chargeEnd, strikeEnd;

    /** Trails, newest point first. */
    private final Deque<Vec3> wake  = new ArrayDeque<>();
    private final Deque<Vec3> rake  = new ArrayDeque<>();

    // -----------------------------------------------------------------------------------
    // Cached geometry + latched animation state.
    // -----------------------------------------------------------------------------------
    private Vec3   anchor;          // top end of the tether
    private float  descent;         // 0→1 anchor descent
    private float  mantle;          // wrap and tether intensity (1 at full)
    private float  flash;           // strike flash, decays each tick
    private float  latchFlash;      // flash of the latch itself
    private float  crawl;           // 1 at the strike → 0 as it goes dark
    private long   boltSeed, wrapSeed, crawlSeed;
    private double wrapPhase;       // rotation accumulator for the wrap

    private boolean latched, running, struck, whipped;

    /** Where the strike landed. */
    private Vec3    strikeAt;
    /** Age at which the strike landed. */
    private int     strikeTickAge = -99;

    BoltStrikeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                 float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Panel ends are fractions of the duration, but each panel lasts at least 6 ticks after
        // the previous one. With a duration of 100 this gives 28, 52 and 72. With a duration of 10
        // it gives 6, 12 and 18, so the whip panel never runs and the strike runs past the
        // duration.
        this.mantleEnd = Math.max(6, Math.round(duration * MANTLE_END_F));
        // The max against mantleEnd + 6 keeps the ends strictly increasing, so the tick dispatch
        // always reaches the charge panel before the strike.
        this.chargeEnd = Math.max(mantleEnd + 6, Math.round(duration * CHARGE_END_F));
        this.strikeEnd = Math.max(chargeEnd + 6, Math.round(duration * STRIKE_END_F));
        // These seeds are replaced every tick in onTick. Setting them here means a render before
        // the first tick still gets a valid seed.
        this.boltSeed  = rnd.nextLong();
        this.wrapSeed  = rnd.nextLong();
        this.crawlSeed = rnd.nextLong();
    }

    // -----------------------------------------------------------------------------------
    // Geometry helpers.
    // -----------------------------------------------------------------------------------
    private AABB body() {
        // A missing or removed user falls back to a box around the source, 1.2 tall and 1.2 wide.
        // The box runs 1.2 below the source and 0.6 above it, so the wrap and tether keep a body
        // to draw around.
        return (user == null || user.isRemoved())
                ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6))
                : drawnBox(user);
    }

    private Vec3 shoulder(AABB box) {
        Vec3 c = box.getCenter();
        // The shoulder point is 12% of the box height below its top. For a 1.8-tall box that is
        // about 0.22 below maxY.
        return new Vec3(c.x, box.maxY - box.getYsize() * 0.12, c.z);
    }

    /** Lower end of the tether: slides from the anchor down to the shoulders as the descent
     * runs. */
    private Vec3 tetherFoot(AABB box) {
        Vec3 sh = shoulder(box);
        // Once the descent is complete the foot follows the live shoulders instead of a lerp from
        // the anchor. The anchor moves during the charge, so this keeps the tether tied to the
        // body.
        if (descent >= 1f) return sh;
        return anchor.lerp(sh, descent);
    }

    // -----------------------------------------------------------------------------------
    // Tick.
    // -----------------------------------------------------------------------------------
    @Override
    protected void onTick() {
        // The box is recomputed every tick, so the wrap, shoulders and tether foot follow a moving
        // user.
        AABB box = body();
        Vec3 sh = shoulder(box);

        // The anchor starts high above the shoulders.
        if (anchor == null) anchor = sh.add(0, SKY_HEIGHT, 0);

        // Bolt and wrap shapes are redrawn every tick; the crawl every other tick.
        boltSeed = rnd.nextLong();
        wrapSeed = rnd.nextLong();
        // The crawl pattern changes only on even ages, so it flickers at half the rate of the
        // bolts.
        if (age % 2 == 0) crawlSeed = rnd.nextLong();
        wrapPhase += 0.32;

        // The panels are chosen by age with inclusive ends. Each one-shot flag (latched, running,
        // struck, whipped) fires on the first tick of its panel.
        if (age <= mantleEnd)        mantleTick(box, sh);
        else if (age <= chargeEnd)   chargeTick(box, sh);
        else if (age <= strikeEnd)   strikeTick(box);
        else                         whipTick();

        // All decays run after the panel code. On the tick a flash is set to 1 it is already
        // reduced before the first render, for example 1 becomes 0.80 for flash.
        flash      *= 0.80f;
        latchFlash *= 0.78f;
        // The crawl drops below the 0.04 render cutoff after about 45 ticks, because 0.93^45 is
        // roughly 0.038.
        crawl      *= 0.93f;
    }

    /** Rake position: a point on the line from the anchor toward the tether foot, or toward the
     * strike point once struck. */
    private Vec3 rakePoint(AABB box) {
        Vec3 foot = (struck && strikeAt != null) ? strikeAt : tetherFoot(box);
        // The rake point sits 65% of the way from the anchor to the foot. Once struck, the foot is
        // the frozen strike point.
        return anchor.lerp(foot, 0.65);
    }

    // -----------------------------------------------------------------------------------
    // Panel 1 — MANTLE: the descent, the latch, the binding.
    // -----------------------------------------------------------------------------------
    private void mantleTick(AABB box, Vec3 sh) {
        // These intro sounds and the shake assume the first tick runs at age 1.
        if (age == 1) {
            sound(sh, SoundEvents.BEACON_ACTIVATE, 0.85f, 0.55f);
            sound(sh, SoundEvents.FIREWORK_ROCKET_BLAST, 0.7f, 0.45f);
            traumaNear(0.12f, 30);
        }

        // Linear descent over DESCENT_TICKS.
        descent = Math.min(1f, age / (float) DESCENT_TICKS);

        // The latch fires only once, on the first tick the descent completes.
        if (!latched && descent >= 1f) {
            latched = true;
            mantle = 1f; latchFlash = 1f;
            sound(sh, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0f, 0.70f);
            sound(sh, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 1.35f);
            traumaNear(0.35f, 30);
            // Latch burst: motes thrown outward from the shoulders.
            for (int i = 0; i < 22; i++) {
                // The vertical part is only ever 0 to 0.6, so the burst never throws motes
                // downward.
                Vec3 out = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() * 0.6,
                        rnd.nextDouble() - 0.5).normalize();
                mote(sh, out.scale(0.16 + rnd.nextDouble() * 0.22), 12 + rnd.nextInt(8), 0.08f,
                        rnd.nextBoolean() ? WHITE : ARC, VIOLET, 0.010f, 0.94f);
            }
        }

        braceSelf(0.85f);

        if (latched) {
            // The mantle is already 1 from the latch, so this clamp only matters if the mantle was
            // lowered elsewhere.
            mantle = Math.min(1f, mantle + 0.12f);
            // Sparks inside the bound body.
            for (int i = 0; i < 2; i++)
                mote(inBox(box), jitter(0.09), 8, 0.06f, ARC, VIOLET, 0f, 0.92f);
            if (age % 3 == 0)
                sound(box.getCenter(), SoundEvents.LIGHTNING_BOLT_IMPACT, 0.35f, 1.5f + rnd.nextFloat() * 0.35f);
            if (age % 5 == 0)
                sound(box.getCenter(), SoundEvents.COPPER_HIT, 0.4f, 1.7f);
        }
    }

    // -----------------------------------------------------------------------------------
    // Panel 2 — CHARGE.
    // -----------------------------------------------------------------------------------
    private void chargeTick(AABB box, Vec3 sh) {
        if (!running) {
            running = true;
            thrustSelf(0f);
            sound(box.getCenter(), SoundEvents.BREEZE_SHOOT, 0.9f, 0.6f);
            sound(box.getCenter(), SoundEvents.CHAIN_HIT, 0.7f, 0.5f);
        }
        // These are forced to full each charge tick in case the mantle panel ended before the
        // latch, which happens when mantleEnd is below DESCENT_TICKS.
        mantle = 1f; descent = 1f;

        // The anchor eases back toward its point high above the shoulders.
        Vec3 want = sh.add(0, SKY_HEIGHT, 0);
        // A 10% lerp per tick closes 90% of the gap in about 22 ticks. The sky point follows the
        // shoulders, so the anchor trails a moving user.
        anchor = anchor.lerp(want, ANCHOR_LAG);

        // The trails are newest-first and capped at WAKE_POINTS. The oldest points drop off the
        // tail.
        wake.addFirst(anchor);
        while (wake.size() > WAKE_POINTS) wake.removeLast();
        rake.addFirst(rakePoint(box));
        while (rake.size() > WAKE_POINTS) rake.removeLast();

        // Sparks streaming back off the body.
        for (int i = 0; i < 3; i++)
            mote(inBox(box), dir.scale(-0.12).add(jitter(0.07)), 10 + rnd.nextInt(6), 0.07f,
                    rnd.nextBoolean() ? PALE : ARC, DEEP, 0f, 0.95f);

        if (age % 3 == 0)
            sound(box.getCenter(), SoundEvents.LIGHTNING_BOLT_IMPACT, 0.4f, 1.3f + rnd.nextFloat() * 0.5f);
        if (age % 4 == 0)
            sound(box.getCenter(), SoundEvents.BREEZE_WHIRL, 0.45f, 1.5f);
    }

    // -----------------------------------------------------------------------------------
    // Panel 3 — STRIKE.
    // -----------------------------------------------------------------------------------
    private void strikeTick(AABB box) {
        if (!struck) {
            struck = true;
            // The impact point is captured once and frozen. Later target movement does not move
            // the strike, the floor effects or the whip sounds.
            strikeAt = impactPoint;
            // This stores the integer age. The column flare in renderStrike compares it with the
            // partial-tick time t.
            strikeTickAge = age;
            flash = 1f;
            crawl = 1f;

            sound(strikeAt, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.0f, 0.60f);
            sound(strikeAt, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0f, 0.85f);
            sound(strikeAt, SoundEvents.GENERIC_EXPLODE.value(), 0.95f, 0.50f);
            traumaNear(0.90f, 40);

            strikeTarget(1.7f, React.CONVULSE);

            // Burst of sparks from the impact point.
            for (int i = 0; i < 34; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
                mote(strikeAt, out.scale(0.30 + rnd.nextDouble() * 0.45).add(0, 0.14, 0),
                        16 + rnd.nextInt(14), 0.10f,
                        rnd.nextBoolean() ? WHITE : ARC, VIOLET, 0.020f, 0.95f);
            }
            // Scorch haze at the struck ground.
            for (int i = 0; i < 10; i++)
                puff(floorPoint().add(jitter(1.4)), new Vec3(0, 0.07, 0).add(jitter(0.03)),
                        30 + rnd.nextInt(14), 0.46f, 0.055f, SCORCH, 0.30f);
            // The strike tick only sets things up. Decay and the lingering effects start on the
            // following tick.
            return;
        }

        mantle *= 0.86f;
        if (age % 2 == 0)
            mote(onTargetBody(), jitter(0.08), 8, 0.07f, ARC, VIOLET, 0f, 0.92f);
        if (age % 4 == 0)
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5f, 1.2f + rnd.nextFloat() * 0.4f);
    }

    // -----------------------------------------------------------------------------------
    // Panel 4 — WHIP: the anchor flies off forward and up.
    // -----------------------------------------------------------------------------------
    private void whipTick() {
        if (!whipped) {
            whipped = true;
            // The fallback covers a whip reached without a strike tick, which cannot happen given
            // the strictly increasing panel ends.
            sound(strikeAt == null ? targetCenter : strikeAt, SoundEvents.CHAIN_BREAK, 0.9f, 0.6f);
            sound(strikeAt == null ? targetCenter : strikeAt, SoundEvents.BREEZE_SHOOT, 0.7f, 1.6f);
        }

        mantle *= 0.82f;
        // Each tick the anchor moves 0.6 along dir and WHIP_RISE upward, so after 10 ticks it is 6
        // forward and 24 up.
        anchor = anchor.add(dir.scale(0.60)).add(0, WHIP_RISE, 0);
        wake.addFirst(anchor);
        while (wake.size() > WAKE_POINTS) wake.removeLast();
        rake.addFirst(rakePoint(body()));
        while (rake.size() > WAKE_POINTS) rake.removeLast();

        // Sparks lingering on the floor.
        if (age % 3 == 0)
            mote(floorPoint().add(jitter(2.0)).add(0, 0.12, 0), jitter(0.05).add(0, 0.05, 0),
                    12, 0.06f, ARC, VIOLET, -0.003f, 0.94f);

        // One last crackle as it goes out.
        if (age % 4 == 0)
            sound(targetCenter, SoundEvents.COPPER_HIT, 0.35f, 1.6f + rnd.nextFloat() * 0.3f);
    }

    private Vec3 floorPoint() {
        Vec3 at = strikeAt == null ? targetCenter : strikeAt;
        // The floor height comes from the target box. x and z come from the strike point, so a
        // target that has moved shifts only the height.
        return new Vec3(at.x, targetBox.minY + 0.05, at.z);
    }

    // -----------------------------------------------------------------------------------
    // Wrap strand: points along a helix around the box, from near its floor to above its top.
    // -----------------------------------------------------------------------------------
    private Vec3[] helix(AABB box, double phase) {
        Vec3 c = box.getCenter();
        // The wrap radius is 64% of the wider horizontal side, with a minimum of 0.55. A 0.6-wide
        // box gives 0.55.
        double r = Math.max(0.55, Math.max(box.getXsize(), box.getZsize()) * 0.64);
        double lo = box.minY + box.getYsize() * 0.06;
        double hi = box.maxY + box.getYsize() * 0.12;
        Vec3[] pts = new Vec3[WRAP_POINTS];
        for (int i = 0; i < WRAP_POINTS; i++) {
            // f runs from 0 to 1 inclusive, so the strand ends touch both lo and hi. WRAP_POINTS
            // must be at least 2.
            double f = i / (double) (WRAP_POINTS - 1);
            // Over the full height the strand turns 1.35 × 2π, about 486 degrees.
            double a = phase + f * WRAP_TURNS * Math.PI * 2;
            pts[i] = new Vec3(c.x + Math.cos(a) * r, lo + (hi - lo) * f, c.z + Math.sin(a) * r);
        }
        return pts;
    }

    // -----------------------------------------------------------------------------------
    // Render.
    // -----------------------------------------------------------------------------------
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn until the first tick has placed the anchor.
        if (anchor == null) return;
        AABB box = body();
        renderTether(buffer, cam, camLeft, camUp, box);
        renderWrap(buffer, cam, camLeft, camUp, box);
        renderLatch(buffer, cam, camLeft, camUp, box);
        renderWake(buffer, cam, camLeft, camUp);
        renderHeldHoop(buffer, cam, box);
        renderStrike(buffer, cam, camLeft, camUp, t);
        renderCrawl(buffer, cam, camLeft, camUp);
    }

    // ---- The tether: glow cylinders plus three layered bolts from anchor to foot ------
    private void renderTether(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, AABB box) {
        // After the strike the tether uses a decaying 60% of the mantle. Before that the descent
        // keeps it visible while the mantle is still 0.
        float power = struck ? mantle * 0.6f : Math.max(descent, mantle);
        if (power <= 0.04f) return;

        int seg = 10;
        // Once struck, the tether runs from the anchor to the frozen strike point instead of the
        // body.
        Vec3 foot = struck ? (strikeAt == null ? targetCenter : strikeAt) : tetherFoot(box);

        FxGeometry.cylinder(buffer, cam, anchor, foot, 1.70f * power, 0.45f * power, seg,
                EDGE, DEEP, 0.06f * fade, 0.14f * power * fade);
        FxGeometry.cylinder(buffer, cam, anchor, foot, 0.70f * power, 0.18f * power, 8,
                DEEP, ARC, 0.12f * fade, 0.26f * power * fade);
        // Each bolt is drawn three times with the same seed: wide dim, medium, thin white core.
        for (int i = 0; i < 3; i++) {
            // Each of the three passes draws one bolt path, using the same seed at three widths to
            // stack glow layers. The three passes get different seeds, 1301 apart.
            long seed = boltSeed + i * 1301L;
            FxGeometry.bolt(buffer, cam, camLeft, camUp, anchor, foot, seed, 0.42f * power, DEEP, 0.24f * fade, 10);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, anchor, foot, seed, 0.18f * power, ARC, 0.52f * fade, 12);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, anchor, foot, seed, 0.07f * power, WHITE, 0.90f * fade, 12);
        }
    }

    // ---- The wrap: helical strands around the body ----------------------------------
    private void renderWrap(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, AABB box) {
        if (mantle <= 0.05f) return;
        float a = mantle * fade;
        for (int s = 0; s < WRAP_STRANDS; s++) {
            // The four strands are offset by a quarter turn each, which spaces them evenly only
            // while WRAP_STRANDS is 4.
            Vec3[] pts = helix(box, wrapPhase + s * (Math.PI / 2));
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.24f, 0.1f, DEEP, ARC, 0.30f * a, 0.16f * a);
            // Short bolts along each segment of the strand.
            for (int i = 0; i < pts.length - 1; i++) {
                // The seeds are spread by strand and segment so that neighbouring bolts differ
                // within one tick.
                long seed = wrapSeed + s * 733L + i * 97L;
                FxGeometry.bolt(buffer, cam, camLeft, camUp, pts[i], pts[i + 1], seed, 0.12f, ARC, 0.55f * a, 3);
                FxGeometry.bolt(buffer, cam, camLeft, camUp, pts[i], pts[i + 1], seed, 0.05f, WHITE, 0.85f * a, 3);
            }
        }
        // Band at the shoulders where the tether ties on.
        {
            Vec3 c = shoulder(box);
            FxGeometry.sphereBand(buffer, cam, c, new Vec3(0, 1, 0),
                    (float) Math.max(0.45, box.getXsize() * 0.45) * mantle, -0.25f, 0.25f, 1, 12,
                    VIOLET, PALE, 0.22f * a, 0.34f * a);
        }
    }

    // ---- Latch: an expanding sphere and ring at the shoulders ------------------------
    private void renderLatch(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, AABB box) {
        if (latchFlash <= 0.03f) return;
        float p = latchFlash;
        // grow rises from 0 to 1 as the flash decays, so the sphere and ring expand while fading.
        float grow = 1f - p;
        Vec3 c = shoulder(box);
        float r = (float) Math.max(0.6, box.getXsize() * 0.7);
        FxGeometry.sphereBand(buffer, cam, c, new Vec3(0, 1, 0), r * (0.8f + 2.0f * grow), -1.5708f, 1.5708f,
                2, 12, DEEP, WHITE, 0.30f * p * fade, 0.55f * p * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, r * (1.2f + 4.0f * grow), 0.26f, PALE, 0.48f * p * fade, 24);
    }

    // ---- Trails of the anchor and the rake point -------------------------------------
    private static final Vec3[] NO_WAKE = new Vec3[0];

    private void renderWake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // Ribbons need at least three points. Shorter trails are skipped.
        if (wake.size() >= 3) {
            Vec3[] pts = wake.toArray(NO_WAKE);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 1.15f, 0.08f, VIOLET, EDGE, 0.34f * fade, 0f);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.42f, 0.03f, PALE, VIOLET, 0.42f * fade, 0f);
        }
        // The rake trail is a narrower copy of the wake.
        if (rake.size() >= 3) {
            Vec3[] pts = rake.toArray(NO_WAKE);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.69f, 0.05f, VIOLET, EDGE, 0.34f * fade, 0f);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.25f, 0.02f, PALE, VIOLET, 0.42f * fade, 0f);
        }
    }

    // ---- The held hoop: rings at the user's feet during the mantle -------------------
    private void renderHeldHoop(VertexConsumer buffer, Vec3 cam, AABB box) {
        // The hoop shows only during the mantle panel, and only after the latch has raised the
        // mantle.
        if (age > mantleEnd || struck || mantle <= 0.05f) return;
        Vec3 c = box.getCenter();
        float r = (float) Math.max(0.9, box.getXsize() * 1.15);
        FxGeometry.ring(buffer, cam, c.x, box.minY + 0.04, c.z, r, 0.30f, VIOLET, 0.28f * mantle * fade, 26);
        FxGeometry.ring(buffer, cam, c.x, box.minY + 0.05, c.z, r * 0.62f, 0.16f, EDGE, 0.20f * mantle * fade, 22);
    }

    // ---- The strike: column, impact, ground arcs -------------------------------------
    private void renderStrike(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The strike draws only while the flash is above 0.03, which takes about 16 ticks at 0.80
        // decay.
        if (!struck || flash <= 0.03f || strikeAt == null) return;
        float p = flash;
        float grow = 1f - p;
        Vec3 floor = floorPoint();

        // Impact hemisphere.
        FxGeometry.sphereBand(buffer, cam, strikeAt, new Vec3(0, 1, 0), 0.9f + 2.4f * grow, -1.5708f, 1.5708f,
                3, 12, DEEP, WHITE, 0.35f * p * fade, 0.55f * p * fade);

        // Strike column: an upper part down to a knee, a lower part flaring open at the ground,
        // and a thin hot core over the full length.
        Vec3 up = anchor.subtract(strikeAt);
        // This guards the normalize below when the anchor sits on the strike point.
        if (up.lengthSqr() > 1e-6) {
            // The flare fully opens 2 ticks after the strike, using the partial tick for
            // smoothness.
            float flare = Math.min(1.0f, (t - strikeTickAge) * 0.5f);
            // The knee is at half the anchor-to-strike distance, but never more than 8 above the
            // strike point.
            double tl = Math.min(EARTH_COLUMN, up.length() * 0.5);
            Vec3 knee = strikeAt.add(up.normalize().scale(tl));
            FxGeometry.cylinder(buffer, cam, anchor, knee, 0.45f, 0.70f, 10, EDGE, DEEP,
                    0.10f * p * fade, 0.24f * p * fade);
            FxGeometry.cylinder(buffer, cam, knee, strikeAt, 0.70f, 0.70f + 2.3f * flare, 10,
                    DEEP, WHITE, 0.30f * p * fade, 0.52f * p * fade);
            FxGeometry.cylinder(buffer, cam, anchor, strikeAt, 0.25f, 0.25f, 6, WHITE, WHITE,
                    0.55f * p * fade, 0.90f * p * fade);
        }

        // Ground arcs from the strike point out to a ring, with pins at their ends for the
        // first ticks after the strike.
        boolean pins = age - strikeTickAge <= EARTH_PIN_TICKS;
        // The arc layout is seeded from boltSeed, so it changes each tick with the bolts.
        Random fr = new Random(boltSeed + 4409L);
        for (int i = 0; i < EARTH_ARCS; i++) {
            // The arcs are spaced 30 degrees apart, plus up to 0.2 rad of jitter each.
            double a = Math.PI * 2 / EARTH_ARCS * i + fr.nextDouble() * 0.2;
            Vec3 on = MoveFxDraw.onFlatRing(floor, EARTH_NEAR + fr.nextFloat() * (EARTH_FAR - EARTH_NEAR), a);
            Vec3 to = new Vec3(on.x, floor.y + 0.1, on.z);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, strikeAt, to, boltSeed + i * 311L, 0.22f, DEEP, 0.28f * p * fade, 6);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, strikeAt, to, boltSeed + i * 311L, 0.09f, ARC, 0.60f * p * fade, 6);
            if (pins)
                FxGeometry.shard(buffer, cam, to, to.add(0, EARTH_PIN, 0), 0.12f, ARC, WHITE, 0.55f * p * fade);
        }

        // Expanding ring on the floor.
        FxGeometry.ring(buffer, cam, floor.x, floor.y, floor.z, 1.4f + 6.5f * grow, 0.55f, ARC, 0.45f * p * fade, 30);
    }

    // ---- The crawl: arcs walking outward along the floor -----------------------------
    private void renderCrawl(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (!struck || crawl <= 0.04f) return;
        Vec3 floor = floorPoint();
        Random fr = new Random(crawlSeed);
        // The reach grows from 2.2 to about 6.7 as the crawl decays from 1 toward 0.
        float reach = 2.2f + 4.5f * (1.0f - crawl);   // arcs race outward as the charge dies
        for (int i = 0; i < CRAWL_ARCS; i++) {
            double a = fr.nextDouble() * Math.PI * 2;
            Vec3 from = MoveFxDraw.onFlatRing(floor, reach * 0.25f, a);
            Vec3 to = MoveFxDraw.onFlatRing(floor, reach * (0.7f + fr.nextFloat() * 0.5f), a + (fr.nextDouble() - 0.5) * 0.7);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, crawlSeed + i * 613L, 0.10f, ARC, 0.42f * crawl * fade, 5);
        }
        // A wide rim, dying with the charge.
        FxGeometry.ring(buffer, cam, floor.x, floor.y, floor.z, reach, 0.35f, VIOLET, 0.22f * crawl * fade, 26);
    }

    // ---- Scorch ring under the strike point ------------------------------------------
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!struck) return;
        Vec3 floor = floorPoint();
        // The scorch fades in over 6 ticks from the end of the charge. On the strike tick, at
        // chargeEnd + 1, k is 1/6.
        float k = Math.min(1f, (age - chargeEnd) / 6f);
        FxGeometry.ring(fog, cam, floor.x, floor.y - 0.02, floor.z, 2.6f, 0.9f, SCORCH, 0.34f * k * fade, 24);
    }
}
