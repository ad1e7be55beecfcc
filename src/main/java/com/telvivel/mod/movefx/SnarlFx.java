package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A roar that travels as three jaw-shaped fronts from the caster towards the
 * target, with a dust carpet washing over the ground beneath them.
 *
 * <p>Timeline at the nominal length, in ticks:
 * <pre>
 *   0..10   throat lights up, motes are drawn in towards the caster
 *  12..20   three barks, each releasing one front
 *  25       the fronts close on the target - strike, trauma, dust film
 *  25..36   two follow-up presses on the target
 *  36..48   the dust film drains away
 * </pre>
 */
final class SnarlFx extends AbstractMoveFx {
    private static final int BLACK = 0xFF0B0710;
    private static final int MURK = 0xFF1C1226;
    private static final int VIOLET = 0xFF6E2BD9;
    private static final int MAGENTA = 0xFFB44BFF;
    private static final int PALE = 0xFFE3C8FF;

    /** Beat positions are given for this length and scaled to the actual duration. */
    private static final int NOMINAL = 48;
    private static final int DRAW = 10;
    private static final int BARK = 12;
    private static final int LAND = 25;
    private static final int WASH_END = 36;

    private static final int THRUST_TO_IMPACT = 4;
    private static final int FRONTS = 3;
    private static final int FRONT_GAP = 4;

    /** Cross-section rings drawn behind each front. */
    private static final int RIBS = 4;
    private static final int HOOP_SIDES = 22;
    private static final int CONE_SIDES = 16;

    /** How far past the target surface the fronts travel. */
    private static final double OVERREACH = 1.55;

    private static final int SHREDS = 5;

    private final int snapTick;
    private final int barkTick;
    private final int landTick;
    private final int washEnd;
    private final int frontGap;

    private Vec3 casterFloor;   // ground under the caster
    private double reachNow;
    private float throat;       // brightness of the glow at the caster
    private float film;         // strength of the dust cover on the target
    private int barks;
    private int shoves;
    private boolean drew;
    private boolean broke;
    private boolean hoarse;

    /**
     * Beat ticks are clamped upward in order, so snap < bark < land < washEnd holds even for very
     * short durations; e.g. duration 8 gives snap 2, bark 3, land 8, washEnd 14, letting the tail
     * run past the nominal length.
     */
    SnarlFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.snapTick = Math.max(2, beat(DRAW));
        this.barkTick = Math.max(snapTick + 1, beat(BARK));
        this.landTick = Math.max(barkTick + 5, beat(LAND));
        this.washEnd = Math.max(landTick + 6, beat(WASH_END));
        this.frontGap = Math.max(2, beat(FRONT_GAP));
    }

    /**
     * Scales a nominal tick to the real duration, never below 1; e.g. duration 96 turns BARK 12
     * into 24, duration 24 turns it into 6.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** Largest extent of the posed user box; half the target height if there is none. */
    private double measureReach() {
        AABB posed = posedUserBox();
        if (posed == null) return targetBox.getYsize() * 0.5;
        return Math.max(posed.getYsize(), Math.max(posed.getXsize(), posed.getZsize()));
    }

    /** The value measured this tick, or a fresh measurement before the first tick. */
    private double reach() {
        // reachNow stays 0 until the first tick, so anything that runs before it measures afresh
        // instead of reading 0.
        return reachNow > 0.0 ? reachNow : measureReach();
    }

    /** Distance a front travels from the source. */
    private double range() {
        // Runs at least OVERREACH times the surface distance, so a front passes through the target
        // rather than stopping at it; a large caster box can stretch it further.
        return Math.max(reach() * 1.6, surfaceDist * OVERREACH);
    }

    private int flight() {
        // At least 3 ticks, so the division in frontRun never uses a zero or tiny flight.
        return Math.max(3, landTick - barkTick);
    }

    /** Front {@code i}'s normalized run at time {@code t}; -1 before it has been released. */
    private float frontRun(int i, float t) {
        // Front i is released frontGap ticks after the one before; with the float time t, run
        // grows smoothly between ticks for rendering.
        float left = t - (barkTick + i * frontGap);
        return left <= 0f ? -1f : left / flight();
    }

    /** The front's centre, from the source ({@code run} 0) to the end of its range ({@code run} 1). */
    private Vec3 frontAt(float run) {
        return source.add(dir.scale(range() * run));
    }

    /** A front's radius, sized from the caster reach and target box and growing along its run. */
    private double frontR(float run) {
        AABB drawn = posedTargetBox();
        AABB box = drawn != null ? drawn : targetBox;
        double span = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        double base = Math.max(reach() * 0.34, span * 0.26);
        // Radius grows from 0.55x base at release to 2.4x base at run 1.
        return base * (0.55 + run * 1.85);
    }

    private float frontAlpha(float run) {
        if (run < 0f) return 0f;
        if (run > 1.15f) return 0f;
        // Fades in over the first sixth of the run, then thins linearly; at run 1 it is 0.28 of
        // full, and it is cut entirely past 1.15.
        float in = Math.min(1f, run * 6f);
        return in * Math.max(0f, 1f - run * 0.72f);
    }

    @Override
    protected void onTick() {
        // Reach and caster floor are refreshed before any act reads them this tick.
        reachNow = measureReach();
        casterFloor = casterGround();

        if (age <= snapTick) intakeAct();
        // Barks fire on every frontGap-th tick from barkTick until FRONTS have gone; the counter,
        // not the age, caps them, so the beat spacing matches frontRun's release times.
        if (age >= barkTick && barks < FRONTS && (age - barkTick) % frontGap == 0) barkAct();
        if (age > barkTick) washAct();
        // The broke flag makes the impact fire exactly once even though age stays at or past
        // landTick.
        if (age >= landTick && !broke) breakAct();
        if (age > landTick && age < washEnd) pressAct();
        if (age >= washEnd) hoarseAct();
    }

    /** Draw-in: motes pulled towards the caster, dust gathering on the ground, a growl and an inhale. */
    private void intakeAct() {
        // Throat reaches full brightness by snapTick; washAct later drains it 0.06 per tick.
        throat = Math.min(1f, throat + 1f / Math.max(1, snapTick));
        if (!drew) {
            drew = true;
            // Thrust length is chosen so the caster's lunge peaks THRUST_TO_IMPACT ticks before
            // the bark tick; it is clamped at 0 when the bark comes early.
            thrustSelf(Math.max(0f, barkTick - 1 - THRUST_TO_IMPACT));
            sound(source, SoundEvents.WOLF_GROWL, 0.7f, 0.55f);
            sound(source, SoundEvents.BREEZE_INHALE, 0.55f, 0.7f);
        }
        double r = reach() * 0.55;
        for (int i = 0; i < 3; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5)).normalize();
            // Motes start on a shell around the source, pulled slightly back against the aim, with
            // velocity pointing inward.
            Vec3 at = source.add(out.scale(r * (0.6 + rnd.nextDouble() * 0.6))).subtract(dir.scale(r * 0.2));
            mote(at, at.subtract(source).normalize().scale(-0.10 - rnd.nextDouble() * 0.06),
                8 + rnd.nextInt(5), 0.045f * scale, VIOLET, MAGENTA, 0f, 0.95f);
        }
        if (age % 3 == 0 && casterFloor != null) {
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2.0);
            Vec3 at = casterFloor.add(out.scale(reach() * (0.3 + rnd.nextDouble() * 0.4)));
            // Snaps the puff onto the ground surface near the caster's floor height, lifted 0.05
            // so it is not buried.
            puff(new Vec3(at.x, surfaceUnder(at.x, at.z, casterFloor.y) + 0.05, at.z),
                out.scale(-0.025).add(0, 0.015, 0), 16 + rnd.nextInt(8), 0.2f, 0.02f, MURK, 0.30f, 0.001f, 0.95f);
        }
    }

    /** One bark per front; each one is pitched a step further. */
    private void barkAct() {
        barks++;
        // k is 0, 1/3, 2/3 for the three barks, so later barks drop the didgeridoo pitch and raise
        // the other two.
        float k = (barks - 1) / (float) FRONTS;
        if (barks == 1) {
            // The first bark adds a roar, a sonic boom and camera trauma.
            sound(source, SoundEvents.RAVAGER_ROAR, 1f, 0.75f);
            sound(source, SoundEvents.WARDEN_SONIC_BOOM, 0.55f, 1.15f);
            traumaNear(0.22f, 26f);
        }
        sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.75f, 0.95f - k * 0.30f);
        sound(source, SoundEvents.ENDERMAN_SCREAM, 0.40f, 0.62f + k * 0.18f);
        sound(source, SoundEvents.BREEZE_SHOOT, 0.45f, 0.70f + k * 0.20f);
        // Motes thrown forward from the source.
        for (int i = 0; i < 10; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
            mote(source.add(out.scale(reach() * 0.16)).add(dir.scale(reach() * 0.12)),
                dir.scale(0.22 + rnd.nextDouble() * 0.18).add(out.scale(0.06)),
                10 + rnd.nextInt(8), 0.05f * scale, rnd.nextInt(3) == 0 ? PALE : MAGENTA, VIOLET, 0f, 0.94f);
        }
    }

    /** Wash: ground dust and motes trailing each travelling front. */
    private void washAct() {
        throat = Math.max(0f, throat - 0.06f);
        // Wash spawns only on even ticks to halve particle load.
        if (age % 2 != 0) return;
        for (int i = 0; i < FRONTS; i++) {
            float run = frontRun(i, age);
            // Skips a front just after release and once it has passed its range.
            if (run <= 0.05f || run > 1.05f) continue;
            Vec3 at = frontAt(run);
            double r = frontR(run);
            Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2.0);
            Vec3 spot = at.add(out.scale(r * 0.8));
            puff(groundAt(spot.x, spot.z).add(0, 0.05, 0),
                out.scale(0.05).add(dir.scale(0.05)).add(0, 0.03, 0), 18 + rnd.nextInt(10), 0.22f, 0.035f,
                MURK, 0.26f, 0.0012f, 0.94f);
            mote(at.add(aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(r * 0.9)), dir.scale(0.1).add(jitter(0.04)),
                9 + rnd.nextInt(6), 0.04f * scale, VIOLET, MAGENTA, 0f, 0.94f);
        }
    }

    /**
     * Impact: on a hit the target is struck and cowers, camera trauma is applied,
     * and a burst of motes and dark puffs covers the target. On a miss only a
     * whirl sound plays at the impact point.
     */
    private void breakAct() {
        broke = true;
        if (missed) {
            sound(impactPoint, SoundEvents.BREEZE_WHIRL, 0.55f, 0.85f);
            return;
        }
        // Film starts at full here and stays 0 on a miss, so the press and tail puffs scaled by it
        // vanish.
        film = 1f;
        strikeTarget(1f, React.COWER);
        traumaNear(0.42f, 28f);
        sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.60f, 0.70f);
        sound(targetCenter, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.70f, 0.85f);
        sound(targetCenter, SoundEvents.WOOL_HIT, 0.45f, 0.60f);
        for (int i = 0; i < 26; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(dir.scale(0.5)).normalize();
            mote(onTargetBody(), out.scale(0.14 + rnd.nextDouble() * 0.22), 12 + rnd.nextInt(10),
                0.055f * scale, rnd.nextInt(3) == 0 ? PALE : MAGENTA, VIOLET, 0f, 0.94f);
        }
        for (int i = 0; i < 12; i++) {
            puff(onTargetBody(), dir.scale(0.03).add(jitter(0.02)), 26 + rnd.nextInt(14), 0.26f, 0.02f, BLACK, 0.40f);
        }
    }

    /** Follow-up presses on the target, one front gap apart, plus lingering dust and motes. */
    private void pressAct() {
        if (missed) return;
        // Presses line up with the second and third fronts' arrival, one frontGap apart after
        // landTick; shoves caps them at two.
        for (int i = 1; i < FRONTS && shoves < 2; i++) {
            // The exact-tick match means a press is skipped if landTick + i * frontGap falls on or
            // after washEnd.
            if (age == landTick + i * frontGap) {
                shoves++;
                pressTarget(0.45f);
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.40f, 0.60f + i * 0.10f);
            }
        }
        if (age % 2 == 0) puff(onTargetBody(), jitter(0.012), 24 + rnd.nextInt(12), 0.2f, 0.012f, MURK, 0.34f * film);
        if (age % 3 == 0) mote(onTargetBody(), jitter(0.03), 10 + rnd.nextInt(6), 0.035f * scale, VIOLET, MAGENTA, 0f, 0.93f);
    }

    /** Tail: a last growl, then the dust film on the target fades out. */
    private void hoarseAct() {
        if (!hoarse) {
            hoarse = true;
            sound(source, SoundEvents.WOLF_GROWL, 0.4f, 0.6f);
            if (!missed) sound(targetCenter, SoundEvents.SCULK_CATALYST_BLOOM, 0.45f, 0.7f);
        }
        // Drains 0.02 per tick, so a full film drops below the 0.04 puff cutoff in about 48 ticks.
        film = Math.max(0f, film - 0.020f);
        if (missed || film <= 0.04f || age % 3 != 0) return;
        puff(onTargetBody(), new Vec3(0, -0.012, 0).add(jitter(0.008)), 28 + rnd.nextInt(14), 0.18f, 0.01f, MURK, 0.30f * film);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Both passes skip drawing once the overall fade is nearly gone.
        if (fade <= 0.03f) return;
        drawFronts(buffer, cam, t, false);
        drawThroat(buffer, cam, camLeft, camUp, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawFronts(fog, cam, t, true);
    }

    /**
     * Draws each front. The dark pass draws a cone trailing behind the front and a
     * dark rim ring; the bright pass draws the rim rings, an inner disc and ribs
     * receding behind the front.
     */
    private void drawFronts(VertexConsumer buffer, Vec3 cam, float t, boolean dark) {
        for (int i = 0; i < FRONTS; i++) {
            float run = frontRun(i, t);
            float a = frontAlpha(run) * fade;
            if (a <= 0.02f) continue;
            Vec3 at = frontAt(run);
            float r = (float) frontR(run);

            if (dark) {
                // The cone trails 1.5 radii behind the front, narrowing from 0.94r to 0.3r, with
                // alpha falling from front to tail.
                FxGeometry.cylinder(buffer, cam, at, at.subtract(dir.scale(r * 1.5)), r * 0.94f, r * 0.3f,
                    CONE_SIDES, BLACK, MURK, 0.62f * a, 0.10f * a);
                FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r, r * 0.20f, BLACK, 0.55f * a, HOOP_SIDES);
                continue;
            }
            // Main rim ring, a thin outer ring, an inner disc, and ribs shrinking behind the front.
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r, r * 0.16f, MAGENTA, 0.7f * a, HOOP_SIDES);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r * 1.06f, r * 0.07f, PALE, 0.45f * a, HOOP_SIDES);
            FxGeometry.disc(buffer, cam, at.subtract(dir.scale(r * 0.22)), dir, r * 0.82f, CONE_SIDES,
                VIOLET, MAGENTA, 0.12f * a, 0.30f * a);
            for (int k = 1; k <= RIBS; k++) {
                // back runs 0.25..1; ribs sit up to 1.25 radii behind the front, shrinking to
                // 0.58r and fading to 0.35 of the rib alpha.
                float back = k / (float) RIBS;
                Vec3 rib = at.subtract(dir.scale(r * back * 1.25));
                FxGeometry.ringDir(buffer, cam, rib.x, rib.y, rib.z, dir, r * (1f - back * 0.42f),
                    r * 0.055f, VIOLET, 0.34f * a * (1f - back * 0.65f), HOOP_SIDES);
            }
        }
    }

    /** Glow in front of the caster while the throat value is up. */
    private void drawThroat(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The glow is skipped once throat has decayed below 0.04.
        if (throat <= 0.04f) return;
        float a = throat * fade;
        float r = (float) (reach() * 0.22);
        Vec3 at = source.add(dir.scale(r));
        FxGeometry.disc(buffer, cam, at, dir, r, CONE_SIDES, MAGENTA, VIOLET, 0.55f * a, 0.15f * a);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r * 1.15f, r * 0.14f, VIOLET, 0.45f * a, HOOP_SIDES);
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.4f, VIOLET, MAGENTA, 0.30f * a, 10);
        // Five rotating, pulsing spikes around the glow.
        for (int i = 0; i < 5; i++) {
            // Spikes are spaced 72 degrees apart and rotate with time; each length pulses between
            // 0.8r and 1.8r with its own phase.
            double ang = t * 0.10 + i * (Math.PI * 2.0 / 5);
            Vec3 out = aroundAim(ang);
            Vec3 tip = at.add(out.scale(r * (1.3 + 0.5 * Math.sin(t * 0.22 + i)))).subtract(dir.scale(r * 0.5));
            FxGeometry.segment(buffer, cam, camLeft, camUp, at, tip, r * 0.16f, MAGENTA, 0.4f * a);
        }
    }
}
