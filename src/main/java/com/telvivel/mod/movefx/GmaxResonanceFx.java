/*
 * Runs a timed, multi-phase move effect. onTick advances on whole ticks by age: it spawns Song,
 * Hoop and Crystal records into lists and fires sounds and particles at fixed ticks. renderCore
 * draws from those lists and from functions of the partial frame time t, so curtain, veil and hoop
 * positions are recomputed each frame rather than stored. All placement derives from fieldY, axis,
 * lateral and fieldLength, which the constructor fixes once. Rendering only reads the lists;
 * onTick alone adds, steps and removes entries.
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

// Resonance move: expanding song rings leave the user's mouth, six aurora curtains
// grow in the sky with falling light shafts, hoops converge from the curtains onto
// the target, a burst throws ice crystals, and finally a veil of shimmering wall
// panels rises in an arc in front of the user while the aurora sinks.
final class GmaxResonanceFx extends AbstractMoveFx {

    private static final int WHITE = -721153;

    private static final int AURORA_GREEN = -10682448;
    private static final int AURORA_VIOLET = -5211137;
    private static final int AURORA_PINK = -28718;
    private static final int ICE_BLUE = -6297345;
    private static final int MIST = -9534314;

    /**
     * Cyclic gradient: auroraColor blends the last stop back into the first, so hues wrap without
     * a seam.
     */
    private static final int[] AURORA_STOPS = {
            AURORA_GREEN, AURORA_VIOLET, AURORA_PINK, ICE_BLUE
    };

    /**
     * Songs spawn while age <= 14 on odd ticks (1, 3, …, 13), seven in all, and each lives 26
     * ticks.
     */
    private static final int SONG_END = 14;
    private static final int SONG_EVERY = 2;
    private static final int SONG_LIFE = 26;

    private static final int AURORA_START = 14;
    private static final int AURORA_FULL = 26;

    /**
     * With CONVERGE_EVERY at 1 a hoop spawns on each tick 40 through 47, eight ticks, matching the
     * HOOPS cap.
     */
    private static final int CONVERGE_START = 40;
    private static final int CONVERGE_EVERY = 1;
    private static final int CONVERGE_LAST = 47;

    /**
     * Hoops are timed to reach the target exactly at this tick, when the burst fires and they are
     * cleared.
     */
    private static final int BURST_TICK = 50;

    private static final int CRYSTAL_LIFE = 26;

    /**
     * The veil rises over 12 ticks from 52 while the aurora fades and moves over 16; veil
     * particles run until MOVE_END.
     */
    private static final int VEIL_START = 52;
    private static final int VEIL_RISE = 12;
    private static final int SINK_TICKS = 16;

    private static final int MOVE_END = 88;

    private static final int CURTAINS = 6;
    private static final int CURTAIN_SEGMENTS = 20;
    private static final float CURTAIN_HEIGHT = 12f;
    private static final double AURORA_HEIGHT = 13.0;

    private static final int SHAFTS_PER_CURTAIN = 4;
    private static final double SHAFT_LENGTH = 6.5;
    private static final int SHAFT_SIDES = 7;

    private static final int SONG_SIDES = 24;
    private static final int HOOPS = 8;
    private static final int HOOP_SIDES = 20;

    private static final int CRYSTALS = 22;

    private static final int VEIL_PANELS = 16;
    private static final double VEIL_SPAN = 2.6;
    private static final int VEIL_FOOT_SEGMENTS = 30;

    /**
     * drift is vertical rise per tick: renderSong lifts the ring by (t - born) * drift.
     */
    private static final class Song {
        Vec3 from;
        int born;
        double drift;
    }

    /**
     * normal points from the start point at the target; tilt rotates where the ring outline starts
     * within its plane.
     */
    private static final class Hoop {
        Vec3 from;
        Vec3 normal;
        int born;
        double startRadius;
        double tilt;
    }

    /**
     * along is the shard's orientation, kept as the last non-negligible velocity direction.
     */
    private static final class Crystal {
        Vec3 pos;
        Vec3 vel;
        Vec3 along;
        int born;
        float length;
        float width;
    }

    private final List<Song> songs = new ArrayList<>();
    private final List<Hoop> hoops = new ArrayList<>();
    private final List<Crystal> crystals = new ArrayList<>();

    /**
     * Floor height taken from the bottom of the target box; every ground-level feature is placed
     * relative to it.
     */
    private final double fieldY;

    /**
     * Horizontal unit vector from the user toward ground(); lateral is the same vector turned 90
     * degrees about Y.
     */
    private final Vec3 axis;
    private final Vec3 lateral;
    private final double fieldLength;

    /**
     * Lateral width of every curtain, at least 26; for example fieldLength 15 gives 33.
     */
    private final double curtainSpan;
    private final double[] curtainPhase = new double[CURTAINS];
    private final double[] curtainDepth = new double[CURTAINS];
    private final double[] curtainHue = new double[CURTAINS];

    /**
     * Set to 1 at the burst and multiplied by 0.87 each tick; it drops under renderBurst's 0.03
     * cutoff after about 26 ticks.
     */
    private float burstGlow;
    /**
     * Makes the burst fire once even if age == BURST_TICK were seen twice.
     */
    private boolean burst;

    GmaxResonanceFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        this.fieldY = targetBox.minY;

        // Only the horizontal part of this difference is used, so the y values cancel out.
        Vec3 run = ground().subtract(new Vec3(source.x, targetBox.minY, source.z));
        Vec3 flat = new Vec3(run.x, 0.0, run.z);

        // Falls back to +X when the user stands directly above or below the ground point, since
        // normalizing a zero vector would fail.
        this.axis = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1.0, 0.0, 0.0);
        this.lateral = new Vec3(-axis.z, 0.0, axis.x);
        // Floored at 7 so close-range casts still get a wide field.
        this.fieldLength = Math.max(7.0, flat.length());

        this.curtainSpan = Math.max(26.0, fieldLength * 2.2);

        for (int i = 0; i < CURTAINS; i++) {
            curtainPhase[i] = rnd.nextDouble() * Math.PI * 2.0;
            // Depth offsets are centred on zero: i - 2.5 times the spacing. With fieldLength 7 the
            // spacing is max(2.5, 1.96) = 2.5, giving -6.25 to 6.25 along the axis.
            curtainDepth[i] = (i - (CURTAINS - 1) * 0.5) * Math.max(2.5, fieldLength * 0.28);
            // Hues start evenly spaced at 0, 1/6, …, 5/6 so neighbouring curtains differ in
            // colour.
            curtainHue[i] = i / (double) CURTAINS;
        }
    }

    private Vec3 userFeet() {
        return new Vec3(source.x, fieldY, source.z);
    }

    private double userHeight() {
        // Source height above the floor plus 0.6, never below 2.4.
        return Math.max(2.4, (source.y - fieldY) + 0.6);
    }

    private double veilRadius() {
        return Math.max(fieldLength * 0.45, userHeight() * 1.1);
    }

    private float veilHeight() {
        return (float) Math.max(7.0, userHeight() * 0.95);
    }

    private Vec3 skyCenter() {
        // Point 65% of the way from the user's feet to ground(); curtains centre on it.
        return userFeet().lerp(ground(), 0.65);
    }

    private static int auroraColor(double u) {
        // The double modulo maps any u, including negatives, into [0, 1): -0.25 becomes 0.75,
        // scaled 3, so i = 3 blends the last stop into the first. With u = 1.3, p = 0.3, scaled
        // 1.2, it blends stops 1 and 2 at 0.2.
        double p = ((u % 1.0) + 1.0) % 1.0;
        double scaled = p * AURORA_STOPS.length;
        int i = (int) scaled;
        return FxGeometry.lerpColor(AURORA_STOPS[i % AURORA_STOPS.length],
                AURORA_STOPS[(i + 1) % AURORA_STOPS.length], (float) (scaled - i));
    }

    /**
     * Constant until the veil starts, then moves linearly to veilHeight() + 1 over SINK_TICKS.
     * With veilHeight 7 the hem sits at fieldY + 10.5 halfway (k = 0.5).
     */
    private double hemY(float t) {
        if (t <= VEIL_START) {
            return fieldY + AURORA_HEIGHT;
        }

        float k = Math.min(1f, (t - VEIL_START) / (float) SINK_TICKS);
        return fieldY + AURORA_HEIGHT + (veilHeight() + 1.0 - AURORA_HEIGHT) * k;
    }

    /**
     * Fades in over ticks 14–26 and out over 16 ticks after 52, scaled by fade and zero while
     * dying. For example t = 20 gives in = 0.5, and t = 60 gives out = 0.5.
     */
    private float auroraAlpha(float t) {
        if (t < AURORA_START || dying) {
            return 0f;
        }

        float in = Math.min(1f, (t - AURORA_START) / (float) (AURORA_FULL - AURORA_START));
        float out = t > VEIL_START ? Math.max(0f, 1f - (t - VEIL_START) / (float) SINK_TICKS) : 1f;
        return in * out * fade;
    }

    /**
     * u in [0, 1] runs across the curtain along lateral. wave sways the curtain along axis around
     * its depth, and bob adds up to 1.6 vertically, both drifting with t.
     */
    private Vec3 curtainPoint(int c, double u, float t) {
        double along = (u - 0.5) * curtainSpan;
        double wave = Math.sin(u * Math.PI * 3.0 + curtainPhase[c] + t * 0.05)
                * Math.max(1.5, fieldLength * 0.22);
        double bob = Math.sin(u * Math.PI * 2.0 + curtainPhase[c] * 1.4 + t * 0.04) * 1.6;

        return skyCenter()
                .add(lateral.scale(along))
                .add(axis.scale(curtainDepth[c] + wave))
                .add(0.0, hemY(t) - fieldY + bob, 0.0);
    }

    /**
     * 0 before tick 52, reaching 1 twelve ticks later; t = 58 gives 0.5.
     */
    private float veilRise(float t) {
        if (t < VEIL_START) {
            return 0f;
        }
        return Math.min(1f, (t - VEIL_START) / (float) VEIL_RISE);
    }

    /**
     * Maps k in [0, 1] to an angle (k - 0.5) * 2.6, about ±1.3 rad either side of axis, on a
     * circle of veilRadius around the user's feet. k = 0.5 points straight along axis.
     */
    private Vec3 veilPoint(double k) {
        double angle = (k - 0.5) * VEIL_SPAN;
        Vec3 out = axis.scale(Math.cos(angle)).add(lateral.scale(Math.sin(angle)));
        return userFeet().add(out.scale(veilRadius()));
    }

    @Override
    protected void onTick() {
        // Decays before the burst check, so the burst tick still ends at exactly 1.0.
        burstGlow *= 0.87f;

        if (age == 1) {
            channelSelf(CONVERGE_START);
            sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0f, 0.55f);
            sound(source, SoundEvents.BELL_RESONATE, 0.8f, 0.7f);
            sound(source, SoundEvents.CONDUIT_AMBIENT, 0.7f, 0.6f);
        }

        if (age <= SONG_END && age % SONG_EVERY == 1) {
            Song s = new Song();
            s.from = mouth();
            s.born = age;
            s.drift = 0.10 + rnd.nextDouble() * 0.06;
            songs.add(s);

            // Pitch climbs with each song: age 1 gives 0.85, age 13 gives 1.45.
            sound(s.from, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 0.8f + age * 0.05f);

            for (int i = 0; i < 3; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
                mote(s.from.add(out.scale(0.40)), out.scale(0.07).add(0.0, 0.06, 0.0),
                        12, 0.06f, WHITE, ICE_BLUE, 0f, 0.96f);
            }
        }

        // Songs are dropped after SONG_LIFE ticks; renderSong also skips k > 1 for the frames in
        // between.
        songs.removeIf(s -> age - s.born > SONG_LIFE);

        if (age == AURORA_START) {
            Vec3 sky = skyCenter().add(0.0, AURORA_HEIGHT, 0.0);
            sound(sky, SoundEvents.BEACON_ACTIVATE, 1.0f, 1.5f);
            sound(sky, SoundEvents.CONDUIT_ACTIVATE, 0.9f, 1.2f);
            sound(sky, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.9f, 1.4f);
            traumaNear(0.12f, 34.0);
        }

        // Ambient hum every 6 ticks between the aurora and the convergence: ticks 18, 24, 30 and
        // 36.
        if (age > AURORA_START && age < CONVERGE_START && age % 6 == 0) {
            sound(skyCenter().add(0.0, AURORA_HEIGHT * 0.6, 0.0),
                    SoundEvents.BEACON_AMBIENT, 0.45f, 1.3f + rnd.nextFloat() * 0.4f);
        }

        // Light falls from random curtain points from tick 15 through tick 67.
        if (age > AURORA_START && age < BURST_TICK + 18) {
            for (int i = 0; i < 2; i++) {
                int c = rnd.nextInt(CURTAINS);
                Vec3 on = curtainPoint(c, rnd.nextDouble(), age);

                mote(on.add(jitter(0.6)), new Vec3(0.0, -0.04 - rnd.nextDouble() * 0.04, 0.0),
                        18 + rnd.nextInt(10), 0.06f, auroraColor(curtainHue[c] + rnd.nextDouble()),
                        WHITE, 0f, 0.97f);
            }
        }

        if (age >= CONVERGE_START && age <= CONVERGE_LAST && age % CONVERGE_EVERY == 0
                && hoops.size() < HOOPS) {
            Hoop h = new Hoop();

            int c = rnd.nextInt(CURTAINS);
            Vec3 born = curtainPoint(c, rnd.nextDouble(), age);

            // Raises the start to at least max(6, 0.6 * fieldLength) above the target centre so
            // every hoop descends onto it.
            h.from = new Vec3(born.x, Math.max(born.y, targetCenter.y + Math.max(6.0, fieldLength * 0.6)), born.z);

            Vec3 n = targetCenter.subtract(h.from);
            // Falls back to straight down if the start point coincides with the target centre.
            h.normal = n.lengthSqr() > 1.0e-6 ? n.normalize() : new Vec3(0.0, -1.0, 0.0);

            h.born = age;
            h.startRadius = Math.max(2.0, targetBox.getSize() * 1.6);
            h.tilt = rnd.nextDouble() * Math.PI;
            hoops.add(h);

            // Pitch uses the count after adding, so the first hoop sounds at 1.2 and the eighth at
            // 1.9.
            sound(h.from.lerp(targetCenter, 0.5), SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 1.1f + hoops.size() * 0.1f);
        }

        if (age >= CONVERGE_START && age < BURST_TICK) {
            pressTarget(0.40f);

            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 1.2f + age * 0.02f);
            }
        }

        // Crystals are thrown and hoops cleared in the same tick, so hoops never render past k =
        // 1.
        if (age == BURST_TICK && !burst) {
            burst = true;
            burstGlow = 1.0f;
            strikeTarget(1.3f, AbstractMoveFx.React.RATTLE);
            traumaNear(0.6f, 38.0);

            sound(targetCenter, SoundEvents.CONDUIT_ATTACK_TARGET, 1.0f, 0.8f);
            sound(targetCenter, SoundEvents.GLASS_BREAK, 1.0f, 0.8f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 1.5f);
            sound(targetCenter, SoundEvents.PLAYER_HURT_FREEZE, 0.9f, 0.9f);

            throwCrystals();

            for (int i = 0; i < 36; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5)).normalize();
                mote(targetCenter, out.scale(0.22 + rnd.nextDouble() * 0.35),
                        16 + rnd.nextInt(10), 0.07f, auroraColor(rnd.nextDouble()), WHITE, 0.008f, 0.95f);
            }

            hoops.clear();
        }

        // Runs every tick, including the burst tick, so freshly thrown crystals move immediately.
        advanceCrystals();

        if (age == VEIL_START) {
            sound(veilPoint(0.5), SoundEvents.BEACON_POWER_SELECT, 1.0f, 1.3f);
            sound(veilPoint(0.5), SoundEvents.AMETHYST_CLUSTER_PLACE, 0.9f, 0.9f);
            sound(veilPoint(0.5), SoundEvents.GLASS_PLACE, 0.8f, 0.7f);
        }

        // Emission runs on ticks 53 through 87.
        if (age > VEIL_START && age < MOVE_END) {
            if (age % 9 == 0) {
                sound(veilPoint(rnd.nextDouble()), SoundEvents.AMETHYST_BLOCK_CHIME,
                        0.35f, 1.4f + rnd.nextFloat() * 0.5f);
            }

            // One k sets both the mist foot and the mote colour, so colour follows position along
            // the arc.
            double k = rnd.nextDouble();
            Vec3 foot = veilPoint(k);

            puff(new Vec3(foot.x, fieldY + 0.25, foot.z), new Vec3(0.0, 0.02, 0.0).add(jitter(0.015)),
                    26 + rnd.nextInt(12), 0.40f, 0.04f, MIST, 0.16f);

            if (age % 2 == 0) {
                mote(new Vec3(foot.x, fieldY + 0.4 + rnd.nextDouble() * veilHeight(), foot.z),
                        new Vec3(0.0, 0.05, 0.0).add(jitter(0.02)), 16, 0.055f,
                        auroraColor(k + age * 0.01), WHITE, 0f, 0.97f);
            }
        }
    }

    /**
     * Base directions sit at even angles i/22 of a full turn before jitter, so the spray covers
     * every side. Each shard starts at least 0.8 from the centre with an upward kick.
     */
    private void throwCrystals() {
        for (int i = 0; i < CRYSTALS; i++) {
            Crystal c = new Crystal();

            Vec3 out = aroundAim((i / (double) CRYSTALS) * Math.PI * 2.0).add(jitter(0.35)).normalize();
            c.pos = targetCenter.add(out.scale(Math.max(0.8, targetBox.getSize() * 0.4)));
            c.vel = out.scale(0.24 + rnd.nextDouble() * 0.30).add(0.0, 0.10 + rnd.nextDouble() * 0.14, 0.0);
            c.along = out;
            c.born = age;
            c.length = (float) (0.5 + rnd.nextDouble() * 0.7);
            c.width = (float) (0.09 + rnd.nextDouble() * 0.09);
            crystals.add(c);
        }
    }

    private void advanceCrystals() {
        for (Crystal c : crystals) {
            // Gravity of 0.026 is applied, then 3.5% drag, each tick.
            c.vel = c.vel.add(0.0, -0.026, 0.0).scale(0.965);
            c.pos = c.pos.add(c.vel);

            // Keeps the previous orientation when velocity is near zero instead of normalizing a
            // zero vector.
            if (c.vel.lengthSqr() > 1.0e-6) {
                c.along = c.vel.normalize();
            }
        }

        // A crystal is culled after 26 ticks or once it falls half a block below the floor.
        crystals.removeIf(c -> age - c.born > CRYSTAL_LIFE || c.pos.y < fieldY - 0.5);
    }

    @Override
    protected void renderCore(VertexConsumer v, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderSong(v, cam, camLeft, camUp, t);
        renderAurora(v, cam, camLeft, camUp, t);
        renderHoops(v, cam, camLeft, camUp, t);
        renderBurst(v, cam, camLeft, camUp, t);
        renderCrystals(v, cam, t);
        renderVeil(v, cam, camLeft, camUp, t);
    }

    private void renderSong(VertexConsumer v, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Song s : songs) {
            // Since k * SONG_LIFE equals t - born, the ring rises by drift per tick and moves up
            // to 1.6 along dir.
            float k = (t - s.born) / (float) SONG_LIFE;
            if (k < 0f || k > 1f) {
                continue;
            }

            // Alpha falls off quadratically: k = 0.5 gives 0.25 * fade, while the radius grows
            // from 0.5 to 4.7.
            float a = (1f - k) * (1f - k) * fade;

            Vec3 at = s.from.add(0.0, k * SONG_LIFE * s.drift, 0.0).add(dir.scale(k * 1.6));
            float r = 0.5f + k * 4.2f;

            MoveFxDraw.camRing(v, cam, camLeft, camUp, at, r, 0.14f, WHITE, 0.60f * a, SONG_SIDES);
            MoveFxDraw.camRing(v, cam, camLeft, camUp, at, r * 0.62f, 0.09f, ICE_BLUE, 0.45f * a, SONG_SIDES);
        }
    }

    private void renderAurora(VertexConsumer v, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float alpha = auroraAlpha(t);
        if (alpha <= 0.02f) {
            return;
        }

        // Curtain height grows from 0 to 12 over ticks 14–26.
        float grown = Math.min(1f, (t - AURORA_START) / (float) (AURORA_FULL - AURORA_START));
        float curtainH = CURTAIN_HEIGHT * grown;
        float floorAlpha = 0.42f * alpha;
        float ridge = 0.85f * alpha;
        float featherAlpha = 0.22f * alpha;

        // Reused for each curtain; every pass overwrites all 21 points before use.
        Vec3[] hem = new Vec3[CURTAIN_SEGMENTS + 1];

        for (int c = 0; c < CURTAINS; c++) {
            // Width reveals 1.2 times faster than height; full width at grown ≥ 0.833. Reveal 0.5
            // spans u from 0.25 to 0.75 around the centre.
            double reveal = Math.min(1.0, grown * 1.2);

            for (int i = 0; i <= CURTAIN_SEGMENTS; i++) {
                double u = 0.5 + ((i / (double) CURTAIN_SEGMENTS) - 0.5) * reveal;
                hem[i] = curtainPoint(c, u, t);
            }

            for (int i = 0; i < CURTAIN_SEGMENTS; i++) {
                int c0 = auroraColor(curtainHue[c] + i / (double) CURTAIN_SEGMENTS + t * 0.004);
                int c1 = auroraColor(curtainHue[c] + (i + 1) / (double) CURTAIN_SEGMENTS + t * 0.004);

                Vec3 a = hem[i];
                Vec3 b = hem[i + 1];

                // The top edge is WHITE at alpha 0, so each sheet fades out upward from its
                // coloured hem.
                FxGeometry.quadShaded(v, cam,
                        a.x, a.y, a.z, c0, floorAlpha,
                        b.x, b.y, b.z, c1, floorAlpha,
                        b.x, b.y + curtainH, b.z, WHITE, 0f,
                        a.x, a.y + curtainH, a.z, WHITE, 0f);
            }

            FxGeometry.ribbon(v, cam, camLeft, camUp, hem, 0.45f, 0.45f,
                    auroraColor(curtainHue[c]), auroraColor(curtainHue[c] + 0.5), ridge, ridge);

            for (int s = 0; s < SHAFTS_PER_CURTAIN; s++) {
                // Shafts hang at u = 0.125, 0.375, 0.625 and 0.875.
                double u = (s + 0.5) / (double) SHAFTS_PER_CURTAIN;
                Vec3 top = curtainPoint(c, u, t);

                // Length oscillates between 70% and 100% of 6.5, from 4.55 to 6.5, with phase
                // offset per shaft and curtain.
                double drop = SHAFT_LENGTH * (0.7 + 0.3 * Math.sin(t * 0.08 + s + curtainPhase[c]));

                FxGeometry.cylinder(v, cam, top, top.subtract(0.0, drop, 0.0),
                        0.30f, 0.05f, SHAFT_SIDES,
                        auroraColor(curtainHue[c] + u), WHITE, featherAlpha, 0f);
            }
        }
    }

    private void renderHoops(VertexConsumer v, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Hoop h : hoops) {
            // Time runs from birth to BURST_TICK, so a hoop born at 40 travels 10 ticks and one
            // born at 47 travels 3. Max(1, …) keeps the divisor non-zero.
            float k = (t - h.born) / (float) Math.max(1, BURST_TICK - h.born);
            if (k < 0f || k > 1f) {
                continue;
            }

            Vec3 at = h.from.lerp(targetCenter, k);

            // Shrinks to 8% of the start radius as it arrives, while alpha ramps from 0.35 to
            // 0.95.
            float r = (float) (h.startRadius * (1.0 - k * 0.92));
            float a = (0.35f + 0.60f * k) * fade;

            int color = auroraColor(h.tilt / Math.PI + k * 0.4);

            hoop(v, cam, camLeft, camUp, at, h.normal, h.tilt, r, 0.16f, color, 0.80f * a);
            hoop(v, cam, camLeft, camUp, at, h.normal, h.tilt, r * 0.6f, 0.10f, WHITE, 0.55f * a);
        }
    }

    /**
     * Draws a ring perpendicular to normal as HOOP_SIDES straight segments.
     */
    private static void hoop(VertexConsumer v, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                             Vec3 center, Vec3 normal, double tilt, float radius, float width,
                             int color, float alpha) {
        Vec3 n = normal.lengthSqr() < 1.0e-9 ? new Vec3(0.0, 1.0, 0.0) : normal.normalize();
        // Switches the reference to X when n is near vertical, so the cross product does not
        // collapse to zero.
        Vec3 ref = Math.abs(n.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 u = n.cross(ref).normalize();
        Vec3 w = n.cross(u).normalize();

        // Rotates the in-plane basis by tilt; a and b stay orthonormal.
        Vec3 a = u.scale(Math.cos(tilt)).add(w.scale(Math.sin(tilt)));
        Vec3 b = u.scale(-Math.sin(tilt)).add(w.scale(Math.cos(tilt)));

        Vec3 prev = center.add(a.scale(radius));

        // Runs from i = 1 to HOOP_SIDES starting at angle 0, so the last segment returns to the
        // first point and closes the loop.
        for (int i = 1; i <= HOOP_SIDES; i++) {
            double ang = Math.PI * 2.0 / HOOP_SIDES * i;
            Vec3 next = center.add(a.scale(Math.cos(ang) * radius)).add(b.scale(Math.sin(ang) * radius));
            FxGeometry.segment(v, cam, camLeft, camUp, prev, next, width, color, alpha);
            prev = next;
        }
    }

    private void renderBurst(VertexConsumer v, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (burstGlow <= 0.03f) {
            return;
        }

        // spread rises from 0 to 1 as the glow decays, growing rings while they fade; the pink
        // ring goes from body to 6.5 * body.
        float spread = 1f - burstGlow;
        float body = (float) Math.max(1.2, targetBox.getSize() * 0.8);

        FxGeometry.sphereBand(v, cam, targetCenter, new Vec3(0.0, 1.0, 0.0), body * (0.7f + spread * 2.6f),
                -(float) (Math.PI / 2.0), (float) (Math.PI / 2.0), 4, 16,
                ICE_BLUE, WHITE,
                0.45f * burstGlow * fade, 0.6f * burstGlow * fade);

        MoveFxDraw.camRing(v, cam, camLeft, camUp, targetCenter, body * (1.0f + spread * 5.5f),
                0.32f, AURORA_PINK, 0.70f * burstGlow * fade, 34);
        MoveFxDraw.camRing(v, cam, camLeft, camUp, targetCenter, body * (0.7f + spread * 3.6f),
                0.20f, AURORA_GREEN, 0.60f * burstGlow * fade, 28);

        // Lifted 0.07 above the floor so the ground ring sits just over it.
        FxGeometry.ring(v, cam, ground().x, fieldY + 0.07, ground().z, body * (1.2f + spread * 7.0f),
                0.6f, ICE_BLUE, 0.50f * burstGlow * fade, 36);
    }

    private void renderCrystals(VertexConsumer v, Vec3 cam, float t) {
        for (Crystal c : crystals) {
            float k = (t - c.born) / (float) CRYSTAL_LIFE;
            if (k < 0f || k > 1f) {
                continue;
            }

            // Centred 40% behind and 60% ahead of pos along the flight direction.
            FxGeometry.shard(v, cam, c.pos.subtract(c.along.scale(c.length * 0.4)),
                    c.pos.add(c.along.scale(c.length * 0.6)),
                    c.width, ICE_BLUE, WHITE, (1f - k * k) * 0.90f * fade);
        }
    }

    private void renderVeil(VertexConsumer v, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float rise = veilRise(t);
        if (rise <= 0.02f) {
            return;
        }

        float h = veilHeight() * rise;

        // Veil panels along the arc, each in its aurora hue: a full-height sheet plus a lower white-based sheet.
        for (int i = 0; i < VEIL_PANELS; i++) {
            double k0 = i / (double) VEIL_PANELS;
            double k1 = (i + 1) / (double) VEIL_PANELS;

            Vec3 a = veilPoint(k0);
            Vec3 b = veilPoint(k1);

            // Panel bases are flattened to just above the floor whatever the user's height.
            a = new Vec3(a.x, fieldY + 0.04, a.z);
            b = new Vec3(b.x, fieldY + 0.04, b.z);

            int color = auroraColor(k0 * 1.5 + t * 0.012);
            // Shimmer oscillates between 0.5 and 1.0, phase-shifted per panel.
            float shimmer = 0.75f + 0.25f * (float) Math.sin(t * 0.22 + i * 0.9);

            FxGeometry.wall(v, cam, a, b, h, color, WHITE,
                    0.30f * shimmer * rise * fade, 0.05f * rise * fade);
            // A second sheet at 35% height adds a bright lower band.
            FxGeometry.wall(v, cam, a, b, h * 0.35f, WHITE, color,
                    0.22f * shimmer * rise * fade, 0f);
        }

        // bright lip along the full crest.
        Vec3[] crest = new Vec3[VEIL_PANELS + 1];
        for (int i = 0; i <= VEIL_PANELS; i++) {
            Vec3 p = veilPoint(i / (double) VEIL_PANELS);
            crest[i] = new Vec3(p.x, fieldY + 0.04 + h, p.z);
        }
        FxGeometry.ribbon(v, cam, camLeft, camUp, crest, 0.22f, 0.22f,
                auroraColor(t * 0.012), auroraColor(t * 0.012 + 0.5), 0.70f * rise * fade, 0.70f * rise * fade);

        // ground arc around the user's feet under the veil.
        Vec3 feet = userFeet();
        // lateral is axis turned +90°, so theta plus veilPoint's angle gives the same world angle
        // and the ground arc lines up under the panels.
        double theta = Math.atan2(axis.z, axis.x);

        for (int i = 0; i < VEIL_PANELS; i++) {
            double a0 = theta + (i / (double) VEIL_PANELS - 0.5) * VEIL_SPAN;
            double a1 = theta + ((i + 1) / (double) VEIL_PANELS - 0.5) * VEIL_SPAN;

            FxGeometry.ringArc(v, cam, feet.x, fieldY + 0.05, feet.z, (float) veilRadius(), 0.6f, a0, a1,
                    auroraColor(i / (double) VEIL_PANELS * 1.5 + t * 0.012), 0.55f * rise * fade, 2);
        }
    }
}
