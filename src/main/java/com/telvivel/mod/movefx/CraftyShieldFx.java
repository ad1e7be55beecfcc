package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Crafty Shield: a woven ring of stakes around the caster. All timings are authored on a 50-tick
 * beat sheet and scaled to the actual duration.
 *
 * <ol>
 *   <li>A feint mote circles the caster once.</li>
 *   <li>Nine stakes plant on a ring around the hub, one per tick, growing bottom-up.</li>
 *   <li>The warp is drawn: low strands from each stake to the next.</li>
 *   <li>The weft crosses them higher up, each strand skipping four stakes.</li>
 *   <li>The set: the rim flashes, the ring turns about the hub and the strands pull taut while the
 *       caster is braced.</li>
 *   <li>The cells wink in turn, then two stakes shed dust and the ring drains over the tail.</li>
 * </ol>
 */
final class CraftyShieldFx extends AbstractSelfFx {

    // ---- palette ----
    private static final int ROSE = 0xFFFF7FB8;
    private static final int HOT = 0xFFFF4FB0;
    private static final int PALE = 0xFFFFD9E8;
    private static final int WHITE = 0xFFFFF4FA;
    private static final int GOLD = 0xFFFFD98A;

    private static final int AUTHORED = 50;

    /**
     * Scales a tick on the 50-tick authored sheet to the real length, rounding and never going
     * below 1; for example, an authored tick of 27 in a 30-tick effect becomes round(16.2) = 16.
     */
    private static int beat(int authored, float length) {
        return Math.max(1, Math.round(length * authored / AUTHORED));
    }

    // Beat sheet (proportional to the authored 50-tick timeline).
    private final int feintEnd = Math.max(3, Math.min(beat(8, duration), duration / 4));
    /**
     * Each cue is pushed at least a tick or two past the one before it, so on short durations the
     * order feint, stakes, warp, weft, set and wink always holds even when the scaled beats would
     * collide.
     */
    private final int stakeTick = Math.max(feintEnd + 1, beat(11, duration));
    private final int warpTick = Math.max(stakeTick + 2, beat(16, duration));
    private final int weftTick = Math.max(warpTick + 2, beat(22, duration));
    /**
     * The set and the first wink are held back 8 and 6 ticks from the end so the taut pull and the
     * winks have room to play, unless the ordering floor pushes them later.
     */
    private final int setTick = Math.max(weftTick + 2, Math.min(beat(27, duration), duration - 8));
    private final int winkTick = Math.max(setTick + 1, Math.min(beat(30, duration), duration - 6));
    private final int winkStep;                                          // adaptive wink cadence
    private final int watchTick;                                         // ring drains from here
    private static final int STAKES = 9;

    private static final double RING_OUT = 0.55;   // ring offset beyond the body, as a fraction of reach
    private static final double STAKE_HEIGHT = 0.62;
    private static final double WARP_HEIGHT = 0.46, WEFT_HEIGHT = 0.72;
    private static final double WARP_BOW = 0.10, WEFT_BOW = 0.16;
    private static final double CROSS_STEP = 0.055;
    /**
     * This is the quarter-turn-free swing the ring makes during the set, in radians, reached once
     * set() eases to 1.
     */
    private static final double SET_TURN = 0.3490658503988659;
    private static final int STRAND_SEGS = 7;
    private static final int WEFT_SKIP = 4;
    private static final int LOOSE_ENDS = 2;
    private static final float STRAND_TICKS = 5.0f;

    private static final float TAUT_TICKS = 4.0f;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private static final class Stake {
        Vec3 foot;
        double phase;
    }

    private final Stake[] stakes = new Stake[STAKES];
    /**
     * This is captured once in plant(), so the ring stays where it was planted even if the caster
     * moves. Until then hub() falls back to the caster's current ground.
     */
    private Vec3 hub;                       // self-anchored ring center (caster ground at plant time)
    private boolean planted;
    private boolean taut;
    private float setFlash;                 // flash on the set frame, decaying each tick

    CraftyShieldFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Winks walk all nine cells, paced to fit the time left after the first wink.
        int room = Math.max(STAKES, duration - winkTick - 1);
        this.winkStep = Math.max(1, Math.min(2, room / STAKES));
        // Drainage starts no earlier than halfway through the winks and no later than two ticks
        // before the end. For 50 ticks that is max(30 + 4, 42) = 42.
        this.watchTick = Math.min(duration - 2, Math.max(winkTick + winkStep * STAKES / 2, beat(42, duration)));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    /**
     * Smoothstep on the clamped input, so progress starts and ends with zero slope and never
     * leaves 0..1.
     */
    private static float ease(float t) {
        float x = clamp01(t);
        return x * x * (3f - 2f * x);
    }

    private AABB drawnBody() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    /** Largest body extent (at least 0.6) — the unit most layout distances speak in. */
    private double reach() {
        AABB b = drawnBody();
        return Math.max(0.6, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private double ringRadius() {
        AABB b = drawnBody();
        // The radius is half the wider horizontal body size plus a margin that scales with reach.
        // A 0.6-wide body with reach 1.8 gives 0.3 + 0.99 = 1.29.
        return Math.max(b.getXsize(), b.getZsize()) * 0.5 + RING_OUT * reach();
    }

    /** 0..1 progress of the set: the ring's turn and the strands pulling taut. */
    private float set(float t) {
        return t < setTick ? 0f : ease((t - setTick) / TAUT_TICKS);
    }

    private Vec3 hub() {
        return hub != null ? hub : casterGround();
    }

    /** Stake foot — planted on the ring, swung up to SET_TURN about the hub as the set progresses. */
    private Vec3 stakeAt(int i, float t) {
        Stake s = stakes[i];
        // Before planting there are no stakes, so every stake collapses onto the hub.
        if (s == null) {
            return hub();
        }
        double turn = SET_TURN * set(t);
        // Skipping the rotation while the turn is negligible returns the stored foot unchanged,
        // which avoids building a new vector every frame before the set.
        if (turn < 1e-4) {
            return s.foot;
        }
        Vec3 g = hub();
        double dx = s.foot.x - g.x;
        double dz = s.foot.z - g.z;
        double c = Math.cos(turn), sn = Math.sin(turn);
        // Rotates the foot about the vertical axis through the hub. Height is kept from the foot,
        // so stakes on uneven ground stay on their own ground level.
        return new Vec3(g.x + dx * c - dz * sn, s.foot.y, g.z + dx * sn + dz * c);
    }

    private Vec3 stakeTop(int i, float t) {
        return stakeAt(i, t).add(0, reach() * STAKE_HEIGHT * plantedFraction(i, t), 0);
    }

    private float plantedFraction(int i, float t) {
        // Stake i starts growing on tick stakeTick + i and reaches full height three ticks later.
        return ease((t - (stakeTick + i)) / 3.0f);
    }

    /** Point at fraction k along the strand between stakes a and b at height fraction hf: bowed
     *  outward from the hub by bow, lifted at mid-span by lift, and breathing with phase bend. */
    private Vec3 strandPoint(int a, int b, double hf, double bow, double lift, double bend, float k,
                             float t) {
        Vec3 pa = stakeAt(a, t).add(0, reach() * hf, 0);
        Vec3 pb = stakeAt(b, t).add(0, reach() * hf, 0);
        Vec3 run = pa.lerp(pb, k);
        Vec3 g = hub();
        Vec3 out = new Vec3(run.x - g.x, 0, run.z - g.z);
        // A point directly above the hub has no outward direction, so the bow falls back to UP
        // instead of normalising a zero vector.
        out = out.lengthSqr() > 1e-6 ? out.normalize() : UP;
        // The sine is zero at k = 0 and k = 1, so bow and lift never move the strand's ends off
        // the stakes.
        double arc = Math.sin(k * Math.PI);                  // both ends planted, centre bowed clear
        double slack = 1.0 - 0.45 * set(t);                  // freshly drawn hangs slack, then pulls taut
        double breathe = Math.sin(t * 0.09 + bend) * reach() * 0.012 * slack;
        return run.add(out.scale(arc * reach() * bow * slack))
                .add(0, arc * reach() * lift + breathe, 0);
    }

    /** 0..1 draw progress of strand i, staggered one tick per strand. */
    private float drawn(int start, int i, float t) {
        return ease((t - (start + i)) / STRAND_TICKS);
    }

    private float wink(int i, float t) {
        // A wink jumps to full at its own tick and fades linearly to zero over five ticks. The
        // step factor keeps it dark before that tick, where the first term would clamp to 1.
        return clamp01(1f - (t - (winkTick + i * winkStep)) / 5.0f)
                * (t >= winkTick + i * winkStep ? 1f : 0f);
    }

    private float drained(float t) {
        return t < watchTick ? 0f : ease((t - watchTick) / 8.0f);
    }

    @Override
    protected void onTick() {
        // Decaying first means the flash set later this tick survives at full strength into this
        // tick's render.
        setFlash *= 0.86f;

        if (age == 1) {
            channelSelf(watchTick);
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.7f);
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.30f, 1.85f);
        }

        // ---- the feint into the stance -----------------------------------------------------
        if (age <= feintEnd) {
            // Goes once around the circle over the feint, reaching 2π exactly at feintEnd.
            double a = (float) age / feintEnd * Math.PI * 2.0;
            Vec3 at = feintPoint(a);
            mote(at, jitter(0.012).add(0, 0.010, 0), 14 + rnd.nextInt(6), 0.040f * scale,
                    ROSE, PALE, -0.0008f, 0.95f);
            if (age % 2 == 0) {
                sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.14f, 1.5f + rnd.nextFloat() * 0.45f);
            }
        }

        // ---- the stake ring goes up ---------------------------------------------------------
        if (age >= stakeTick && !planted) {
            plant();
        }
        for (int i = 0; i < STAKES; i++) {
            // This check relies on plant() having run earlier this same tick, so stake 0's sound
            // fires on stakeTick itself.
            if (age == stakeTick + i && stakes[i] != null) {
                Vec3 f = stakes[i].foot;
                sound(f, SoundEvents.AMETHYST_CLUSTER_PLACE, 0.30f, 1.2f + i * 0.06f);
                for (int k = 0; k < 3; k++) {
                    mote(f.add(jitter(reach() * 0.05)).add(0, 0.05, 0),
                            new Vec3(0, 0.05 + rnd.nextDouble() * 0.05, 0).add(jitter(0.015)),
                            12 + rnd.nextInt(6), 0.035f * scale, PALE, ROSE, 0.0012f, 0.94f);
                }
            }
        }

        // ---- warp / weft chimes ------------------------------------------------------------
        if (age == warpTick) {
            sound(center(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.35f, 1.4f);
        }
        if (age == weftTick) {
            sound(center(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.35f, 1.05f);
        }

        // ---- motes along the strands -------------------------------------------------------
        if (age > warpTick && age < setTick && age % 2 == 0) {
            int i = rnd.nextInt(STAKES);
            // Weft motes are only possible once the weft has started; after that, warp and weft
            // are picked with even odds.
            boolean weft = age >= weftTick && rnd.nextBoolean();
            Vec3 at = weft
                    ? strandPoint(i, (i + WEFT_SKIP) % STAKES, WEFT_HEIGHT, WEFT_BOW, CROSS_STEP, i * 0.7, rnd.nextFloat(), age)
                    : strandPoint(i, (i + 1) % STAKES, WARP_HEIGHT, WARP_BOW, -CROSS_STEP, i * 0.4, rnd.nextFloat(), age);
            mote(at, jitter(0.010), 12 + rnd.nextInt(6), 0.032f * scale, PALE, ROSE, 0f, 0.95f);
            if (age % 4 == 0) {
                sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.12f, 1.75f + rnd.nextFloat() * 0.25f);
            }
        }

        // ---- the set: rim flashes taut and the ring turns ----------------------------------
        if (age == setTick) {
            taut = true;
            setFlash = 1f;
            Vec3 g = hub();
            sound(g, SoundEvents.CHAIN_PLACE, 0.40f, 1.55f);
            sound(g, SoundEvents.NOTE_BLOCK_BELL.value(), 0.55f, 1.25f);
            sound(g, SoundEvents.BEACON_ACTIVATE, 0.28f, 1.6f);
            for (int i = 0; i < STAKES; i++) {
                Vec3 at = stakeTop(i, age);
                mote(at, new Vec3(0, 0.04, 0).add(jitter(0.03)), 16 + rnd.nextInt(8),
                        0.045f * scale, GOLD, WHITE, 0.0010f, 0.94f);
            }
        }
        // Bracing is renewed every tick from the set until the watch tick and then stops.
        if (taut && age < watchTick) {
            braceSelf(0.55f);   // held until the watch tick
        }

        // ---- the cells wink in turn --------------------------------------------------------
        for (int i = 0; i < STAKES; i++) {
            if (age == winkTick + i * winkStep) {
                Vec3 at = cellCentre(i, age);
                sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.22f, 1.1f + i * 0.09f);
                mote(at, jitter(0.02), 12 + rnd.nextInt(6), 0.05f * scale, WHITE, ROSE, 0f, 0.95f);
            }
        }

        // ---- the watch: two stakes shed their dust, then the ring drains --------------------
        if (age == watchTick) {
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.28f, 0.95f);
            for (int i = 0; i < LOOSE_ENDS; i++) {
                // Indices 0 and 4 pick two stakes that are roughly opposite on the nine-stake
                // ring.
                Vec3 at = stakeTop(i * 4, age);
                for (int k = 0; k < 4; k++) {
                    puff(at.add(jitter(reach() * 0.05)), jitter(0.018).add(0, -0.004, 0),
                            12 + rnd.nextInt(10), (float) (reach() * 0.05), 0.006f, PALE, 0.20f, 0.0012f, 0.95f);
                }
            }
        }
        if (age > watchTick && age % 5 == 0) {
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.10f, 1.9f);
        }
    }

    /** Feint point at angle a on a circle just inside the ring, at warp height. */
    private Vec3 feintPoint(double a) {
        Vec3 g = casterGround();
        double r = ringRadius() * 0.85;
        return new Vec3(g.x + Math.cos(a) * r, g.y + reach() * 0.46, g.z + Math.sin(a) * r);
    }

    /** Plants the stakes evenly on the ring around the hub, each with its own random strand phase. */
    private void plant() {
        this.planted = true;
        this.hub = casterGround();
        Vec3 g = hub;
        double r = ringRadius();
        for (int i = 0; i < STAKES; i++) {
            double a = Math.PI * 2.0 / STAKES * i;
            Stake s = new Stake();
            s.foot = groundAt(g.x + Math.cos(a) * r, g.z + Math.sin(a) * r);
            s.phase = rnd.nextDouble() * Math.PI * 2.0;
            stakes[i] = s;
        }
    }

    /** Centre of cell i — midpoint of the rim edge toward the next stake, raised to about mid-body
     *  (time-dependent: the cells turn with the set). */
    private Vec3 cellCentre(int i, float t) {
        return stakeAt(i, t).lerp(stakeAt((i + 1) % STAKES, t), 0.5).add(0, reach() * 1.18 * 0.5, 0);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // During the drain, strength drops to 40 percent of the fade, not to zero. Nothing is
        // drawn once it falls to 0.03 or below.
        float live = fade * (1f - 0.6f * drained(t));
        if (live <= 0.03f) {
            return;
        }
        drawStakes(buffer, cam, camLeft, camUp, t, live);
        drawWarp(buffer, cam, camLeft, camUp, t, live);
        drawWeft(buffer, cam, camLeft, camUp, t, live);
        drawCells(buffer, cam, camLeft, camUp, t, live);
        drawRim(buffer, cam, camLeft, camUp, t, live);
    }

    private void drawStakes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            float t, float live) {
        for (int i = 0; i < STAKES; i++) {
            float up = plantedFraction(i, t);
            if (up <= 0.03f) {
                continue;
            }
            Vec3 foot = stakeAt(i, t);
            Vec3 top = stakeTop(i, t);
            float a = 0.55f * up * live;
            // rose shaft tapering to a pale tip, with a spark on top
            FxGeometry.cylinder(buffer, cam, foot, top, (float) (reach() * 0.022), (float) (reach() * 0.010),
                    5, ROSE, PALE, a, a * 0.8f);
            FxGeometry.spark(buffer, cam, camLeft, camUp, top.x, top.y, top.z,
                    (float) (reach() * 0.035) * scale, WHITE, ROSE, a * 0.9f);
        }
    }

    private void drawWarp(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          float t, float live) {
        for (int i = 0; i < STAKES; i++) {
            float k = drawn(warpTick, i, t);
            if (k <= 0.02f) {
                continue;
            }
            strand(buffer, cam, camLeft, camUp, i, (i + 1) % STAKES, WARP_HEIGHT, WARP_BOW,
                    -CROSS_STEP, i * 0.4, k, t, 0.60f * live, ROSE);
        }
    }

    private void drawWeft(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          float t, float live) {
        for (int i = 0; i < STAKES; i++) {
            float k = drawn(weftTick, i, t);
            if (k <= 0.02f) {
                continue;
            }
            strand(buffer, cam, camLeft, camUp, i, (i + WEFT_SKIP) % STAKES, WEFT_HEIGHT, WEFT_BOW,
                    CROSS_STEP, i * 0.7, k, t, 0.48f * live, PALE);
        }
    }

    /** Draws the revealed part of a strand: a coloured band with a thin white core. */
    private void strand(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, int a,
                        int b, double hf, double bow, double lift, double bend, float reveal, float t,
                        float alpha, int color) {
        // Adding the stake's random phase keeps strands from breathing in step. Before planting
        // the phase is 0.
        double bd = bend + (stakes[a] != null ? stakes[a].phase : 0);
        Vec3 prev = strandPoint(a, b, hf, bow, lift, bd, 0f, t);
        // At least one segment is always drawn once a strand is visible, and a full reveal draws
        // all seven.
        int shown = Math.max(1, Math.round(STRAND_SEGS * reveal));
        for (int i = 1; i <= shown; i++) {
            Vec3 next = strandPoint(a, b, hf, bow, lift, bd, i / (float) STRAND_SEGS, t);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, (float) (reach() * 0.016) * scale, color, alpha);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, (float) (reach() * 0.006) * scale, WHITE, alpha * 0.7f);
            prev = next;
        }
    }

    private void drawCells(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           float t, float live) {
        for (int i = 0; i < STAKES; i++) {
            float w = wink(i, t);
            if (w <= 0.03f) {
                continue;
            }
            Vec3 c = cellCentre(i, t);
            Vec3 g = hub();
            Vec3 axis = new Vec3(c.x - g.x, 0, c.z - g.z);
            // The ring's facing axis points outward from the hub, falling back to UP when the cell
            // sits over the hub.
            if (axis.lengthSqr() < 1e-6) axis = UP;
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, axis, (float) (reach() * 0.14),
                    (float) (reach() * 0.022), GOLD, 0.45f * w * live, 12);
            FxGeometry.spark(buffer, cam, camLeft, camUp, c.x, c.y, c.z,
                    (float) (reach() * 0.05) * scale, WHITE, GOLD, 0.35f * w * live);
        }
    }

    private void drawRim(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                         float t, float live) {
        // The rim needs planted stake feet; before planting, stakeAt would give the hub for every
        // point.
        if (!planted) {
            return;
        }
        float a = (0.26f + 0.24f * setFlash) * live;   // the set flash brightens the whole rim
        if (a <= 0.02f) {
            return;
        }
        for (int i = 0; i < STAKES; i++) {
            Vec3 p = stakeAt(i, t).add(0, 0.03, 0);
            Vec3 q = stakeAt((i + 1) % STAKES, t).add(0, 0.03, 0);
            FxGeometry.segment(buffer, cam, camLeft, camUp, p, q, (float) (reach() * 0.030) * scale, ROSE, a);
            FxGeometry.disc(buffer, cam, p, UP, (float) (reach() * 0.05), 8,
                    WHITE, HOT, a * 0.9f, 0f);
        }
    }
}
