package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigPose;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * SHORE UP: damp sand seeps in around the user, three rings of sand roll
 * inward and pack up the body as a rising tide-mark, then the field is
 * mended with pale rings and a star over the crown.
 */
final class ShoreUpFx extends AbstractSelfFx {

    // --- palette ---
    private static final int SAND = 0xFFD8B36A;        // rgb(216,179,106)
    private static final int SAND_DARK = 0xFF8A6A34;   // rgb(138,106,52)
    private static final int OCHRE = 0xFFF0C878;       // rgb(240,200,120)
    private static final int DEEP_BROWN = 0xFF4A3618;  // shadowed pack
    private static final int PALE = 0xFFFFE9C0;        // end slap warmth

    // --- 46t reference frames; named anchors rescale to any cast duration ---
    private static final int NOMINAL = 46;
    private static final int SEEP_END = 8;                 // t 0-8 damp seeps in
    private static final int[] ROLL_AT = {8, 18, 28};      // t 8-30 roll sequence
    private static final int ROLL_TICKS = 8;
    private static final int MEND = 38;                    // t 38-46 smoothed + gold
    private static final int ROLLS = ROLL_AT.length;

    // --- authored geometry ---
    private static final int RIM_POINTS = 16;     // points on the roll ring
    private static final double LIP = 0.09;       // roll ring lip, x reach; grows 0.7->1.0
    private static final double FLOOR_LIFT = 0.04;
    private static final int HOOPS = 3;
    private static final int SHELL_SIDES = 14;    // tide-mark column sides

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // --- derived ---
    private final int seepEnd;
    private final int[] rollAt = new int[ROLLS];
    private final int rollTicks;
    private final int mendTick;

    // --- per-tick state ---
    private Vec3 floor;                 // caster's ground
    private Vec3[] rimNow;
    private Vec3[] rimPrev;             // last tick's ring, for interpolation
    private double reachNow;
    private double outerR;
    private int roll = -1;              // -1 none, else 0..2
    private float rollK;
    private float pack;                 // 0..1; tide-mark rise
    private float packLift;             // 1 at each pack, then decays
    private float damp;
    private float mend;
    private boolean seeped, mended;

    ShoreUpFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Floors keep the seep and each roll at least a few ticks long on very short casts, so the
        // per-tick steps stay above zero.
        seepEnd = Math.max(2, beat(SEEP_END));
        rollTicks = Math.max(3, beat(ROLL_TICKS));
        int last = seepEnd;
        for (int i = 0; i < ROLLS; i++) {
            // Each roll may start no earlier than one tick after the previous roll ends, so roll
            // windows never overlap even when rounding squeezes a short cast. At 23 ticks the
            // rolls start at 4, 9 and 14, each lasting 4 ticks.
            rollAt[i] = Math.max(last, beat(ROLL_AT[i]));
            // One spare tick after the roll's last tick, so the next roll's start tick never
            // equals this roll's pack tick.
            last = rollAt[i] + rollTicks + 1;
        }
        // Mend is pulled back to three ticks before the end, but it never starts before the last
        // roll has packed. That lower bound wins if the two conflict. At 23 ticks: max(19, min(20,
        // 19)) = 19.
        mendTick = Math.max(last, Math.min(duration - 3, beat(MEND)));
    }

    private int beat(int nominal) {
        // The product is formed in int before the float divide, then rounded. At 92 ticks, 8 maps
        // to 16. The result is never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float ease(float k) {
        k = k < 0 ? 0 : (k > 1 ? 1 : k);
        // Clamped smoothstep: 0 at k=0, 0.5 at k=0.5, 1 at k=1, with flat ends.
        return k * k * (3 - 2 * k);
    }

    private AABB drawn() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : body();
    }

    /** Largest side of the drawn box. */
    private double measureReach() {
        AABB b = drawn();
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private double reach() {
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** Footprint half-extent (x/z) - where the pack lies. */
    private double bodyHalf() {
        AABB b = drawn();
        return Math.max(b.getXsize(), b.getZsize()) * 0.5;
    }

    private double bodyTall() {
        return drawn().getYsize();
    }

    /**
     * Crown anchor: above the live head if there is one, else above the box
     * centre, lifted over the top of the box.
     */
    private Vec3 crown(double above) {
        AABB b = drawn();
        Vec3 h = liveHead();
        Vec3 c = h != null ? h : b.getCenter();
        return new Vec3(c.x, b.maxY + above, c.z);
    }

    /**
     * Animated HEAD joint of the target, only if it lies within the box's
     * largest side of the box centre; otherwise null.
     */
    private Vec3 liveHead() {
        Entity u = targetEntity();
        if (u == null) return null;
        Vec3 h = RigPose.part(u.getId(), PokemonRig.Role.HEAD);
        if (h == null) return null;
        AABB b = drawn();
        double window = Math.max(b.getYsize(),
                Math.max(b.getXsize(), b.getZsize()));
        // The head joint is used only while it lies within one largest-side length of the box
        // centre. A joint left far away falls back to the box centre.
        return h.distanceToSqr(b.getCenter()) < window * window ? h : null;
    }

    // floor cached this tick, else the caster's ground
    private Vec3 floor() {
        return floor != null ? floor : casterGround();
    }

    /** Ring radius at phase k: eases from the outer radius in to the body footprint. */
    private double rollRadius(float k) {
        return outerR + (bodyHalf() * 1.05 - outerR) * ease(k);
    }

    /** Sample a sand-skimming ring about the floor, ground-hugged per point. */
    private void seatRim(double r) {
        Vec3 f = floor();
        Vec3[] ring = new Vec3[RIM_POINTS];
        for (int i = 0; i < RIM_POINTS; i++) {
            double a = i * (Math.PI * 2 / RIM_POINTS);
            ring[i] = groundAt(f.x + Math.cos(a) * r, f.z + Math.sin(a) * r);
        }
        // On a roll's first tick the previous ring was dropped, so prev equals the new ring. This
        // stops the ring from blending in from a stale position.
        rimPrev = (rimNow != null && rimNow.length == RIM_POINTS) ? rimNow : ring;
        rimNow = ring;
    }

    /** Ring blended to this render frame. */
    private Vec3[] rimAt(float t) {
        if (rimNow == null) return null;
        if (rimPrev == null) return rimNow;
        // The fraction of the tick since the last update, clamped to 0..1 so render frames never
        // extrapolate.
        double pt = Math.max(0, Math.min(1, t - age));
        Vec3[] out = new Vec3[RIM_POINTS];
        for (int i = 0; i < RIM_POINTS; i++) out[i] = rimPrev[i].lerp(rimNow[i], pt);
        return out;
    }

    @Override
    protected void onTick() {
        // Reach is measured before anything reads it, so reach() and outerR use this tick's box
        // rather than last tick's.
        reachNow = measureReach();
        floor = casterGround();
        outerR = reach() * 1.4;
        // Decay runs before the acts, so a pack or mend that sets these to 1 this tick renders at
        // full strength.
        packLift *= 0.86f;
        mend *= 0.9f;
        if (age <= seepEnd) seepAct();
        roll = -1;
        for (int i = 0; i < ROLLS; i++) {
            // The window includes both ends, so a roll lasts rollTicks + 1 ticks and rollK runs
            // from exactly 0 up to 1.
            if (age < rollAt[i] || age > rollAt[i] + rollTicks) continue;
            roll = i;
            rollK = (float) (age - rollAt[i]) / rollTicks;
            // Launch effects play only on the first tick, and the pack only on the last tick, when
            // rollK is 1.
            if (age == rollAt[i]) rollStart(i);
            rollAct(i);
            if (age == rollAt[i] + rollTicks) packAct(i);
        }
        // With no ring, both render passes skip the roll wall, crest and spikes.
        if (roll < 0) rimNow = null;    // drop the ring outside the roll window
        if (age >= mendTick) mendAct();
    }

    /** t0-8: damp seeps in, with sand wisps rising off the ground. */
    private void seepAct() {
        // Damp climbs by 1/seepEnd per tick, reaching 1 by the end of the seep.
        damp = Math.min(1f, damp + 1f / Math.max(1, seepEnd));
        Vec3 f = floor();
        if (!seeped) {
            seeped = true;
            sound(f, SoundEvents.SAND_BREAK, 0.55f, 0.6f);
            sound(f, SoundEvents.MUD_BREAK, 0.45f, 0.65f);
            sound(f, SoundEvents.NOTE_BLOCK_BASS.value(), 0.3f, 0.55f);
        }
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // The wisp radius scales with damp, so wisps start near the centre and spread outward
            // as the patch grows.
            double r = outerR * (0.5 + rnd.nextDouble() * 0.5) * damp;
            Vec3 seat = groundAt(f.x + Math.cos(a) * r, f.z + Math.sin(a) * r);
            mote(seat.add(0, FLOOR_LIFT, 0),
                    new Vec3(0, 0.03 + rnd.nextDouble() * 0.02, 0).add(jitter(0.008)),
                    10 + rnd.nextInt(6), 0.03f * scale, SAND, OCHRE, 0.006f, 0.95f);
        }
        if (age % 3 == 0) sound(f, SoundEvents.SAND_STEP, 0.3f, 0.55f + damp * 0.15f);
    }

    /**
     * Roll N launches: a sand/gravel sound, a small shake and a ring of puffs
     * at the outer radius already moving inward.
     */
    private void rollStart(int i) {
        Vec3 f = floor();
        float pitch = 0.6f + i * 0.1f;
        sound(f, SoundEvents.SAND_BREAK, 0.7f, pitch);
        sound(f, SoundEvents.GRAVEL_HIT, 0.45f, pitch + 0.1f);
        traumaNear(0.05f + i * 0.02f, 14);

        for (int k = 0; k < 10; k++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 seat = groundAt(f.x + out.x * outerR, f.z + out.z * outerR);
            // moving IN
            puff(seat.add(0, FLOOR_LIFT, 0), out.scale(-0.03).add(0, 0.03, 0),
                    16 + rnd.nextInt(8), 0.2f, 0.03f, SAND_DARK, 0.26f, 0.0016f, 0.94f);
        }
    }

    /** Per roll tick: the ring walks the ground toward the body, with motes
     * and puffs gathering inward off it. */
    private void rollAct(int i) {
        seatRim(rollRadius(rollK));
        gatherSelf(0.35f + 0.35f * rollK);

        Vec3 c = center();
        // motes running from the ring toward the body
        for (int k = 0; k < 4; k++) {
            // rimNow was just set by seatRim, so it is non-null here.
            Vec3 on = rimNow[rnd.nextInt(RIM_POINTS)];
            Vec3 to = onBody();
            Vec3 run = to.subtract(on);
            mote(on.add(0, FLOOR_LIFT, 0).add(jitter(0.06)),
                    run.scale(0.1).add(0, 0.05, 0),
                    14 + rnd.nextInt(8), 0.035f * scale,
                    rnd.nextBoolean() ? SAND : OCHRE, PALE,
                    0.01f, 0.96f);
        }
        // puffs drifting inward from the ring toward the centre
        for (int k = 0; k < 2; k++) {
            Vec3 on = rimNow[rnd.nextInt(RIM_POINTS)];
            Vec3 in = new Vec3(c.x - on.x, 0, c.z - on.z);
            // A point at the centre has no inward direction, so it is skipped rather than
            // normalising a zero vector.
            if (in.lengthSqr() < 1.0E-6) continue;
            puff(on.add(0, FLOOR_LIFT, 0).add(jitter(0.08)),
                    in.normalize().scale(0.03).add(0, 0.02, 0),
                    14 + rnd.nextInt(8), 0.16f, 0.028f, SAND_DARK, 0.24f, 0.0015f, 0.94f);
        }
        if (age % 3 == 0) sound(rimNow[0], SoundEvents.SAND_STEP, 0.4f, 0.55f + rollK * 0.25f);
    }

    /** Roll landing N: the pack rises one step, sand settles on the body and
     * dust is kicked out around its footprint. */
    private void packAct(int i) {
        // The pack steps to 1/3, 2/3 and then 1 across the three rolls. It is set, not added, so
        // it never exceeds 1.
        pack = (i + 1f) / ROLLS;
        packLift = 1f;
        Vec3 c = center();
        sound(c, SoundEvents.SAND_PLACE, 0.75f, 0.7f + i * 0.1f);
        sound(c, SoundEvents.GRAVEL_BREAK, 0.4f, 0.65f + i * 0.1f);
        sound(c, SoundEvents.SAND_FALL, 0.45f, 0.8f);
        traumaNear(0.08f, 14);

        // sand settling on the body
        for (int k = 0; k < 14; k++) {
            Vec3 on = onBody();
            mote(on, jitter(0.008), 22 + rnd.nextInt(10), 0.04f * scale,
                    rnd.nextBoolean() ? SAND : SAND_DARK, OCHRE,
                    0.003f, 0.96f);
        }
        // dust ring pushed out around the body's footprint
        Vec3 f = floor();
        double r = bodyHalf() * 1.2;
        for (int k = 0; k < 8; k++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(groundAt(f.x + out.x * r, f.z + out.z * r).add(0, FLOOR_LIFT, 0),
                    out.scale(0.03).add(0, 0.025, 0),
                    16 + rnd.nextInt(8), 0.18f, 0.03f, SAND_DARK, 0.26f, 0.0016f, 0.94f);
        }
    }

    /** End slap + mend: a one-off burst, then the damp fades and pale motes rise off the ring. */
    private void mendAct() {
        if (!mended) {
            mended = true;
            mend = 1f;
            Vec3 c = center();
            sound(c, SoundEvents.SAND_PLACE, 0.7f, 1.0f);
            sound(c, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.6f);
            sound(c, SoundEvents.PLAYER_LEVELUP, 0.3f, 1.4f);
            traumaNear(0.06f, 14);
            for (int k = 0; k < 16; k++) {
                Vec3 on = onBody();
                Vec3 out = new Vec3(on.x - c.x, 0, on.z - c.z);
                // A body point directly above the centre gets a fixed +x direction instead of a
                // zero vector.
                out = out.lengthSqr() > 1.0E-6 ? out.normalize() : new Vec3(1, 0, 0);
                mote(on, out.scale(0.03 + rnd.nextDouble() * 0.03).add(0, 0.02, 0),
                        26 + rnd.nextInt(12), 0.035f * scale, SAND, OCHRE,
                        0.012f, 0.95f);
            }
        }
        // Damp falls by 0.06 per tick from mend onward, so a full patch clears in about 17 ticks.
        damp = Math.max(0f, damp - 0.06f);
        if (age % 2 == 0) {
            Vec3 f = floor();
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = MoveFxDraw.onFlatRing(f.add(0, FLOOR_LIFT, 0),
                    (float) (bodyHalf() * 1.1), a);
            mote(at, new Vec3(0, 0.1 + rnd.nextDouble() * 0.06, 0).add(jitter(0.008)),
                    12 + rnd.nextInt(6), 0.045f * scale, PALE, OCHRE,
                    0.004f, 0.95f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once the effect has almost fully faded.
        if (fade <= 0.03f) return;

        // ---- the crest: a thin bright ribbon along the ring's lip
        {
            Vec3[] rim = rimAt(t);
            // A roll index is also required, because the ring can still be non-null between the
            // tick update and this frame.
            if (rim != null && roll >= 0) {
                float lip = lipNow();
                float a = rollAlpha();
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, crest(rim, lip),
                        lip * 0.12f, lip * 0.12f, OCHRE, PALE, 0.40f * a * fade, 0.40f * a * fade);
            }
        }

        // ---- tide-mark: rings and a faint column climbing with the pack
        if (pack > 0.02f) {
            Vec3 f = floor();
            float half = (float) (bodyHalf() * 1.06);
            // The tide-mark tops out at 88% of the body height when the pack is full.
            float rise = (float) (bodyTall() * 0.88 * pack);
            float glow = 0.35f + 0.45f * packLift;
            FxGeometry.ringDir(buffer, cam, f.x, f.y + FLOOR_LIFT + rise, f.z, UP,
                    half, half * 0.14f, OCHRE, glow * fade, 20);
            FxGeometry.ringDir(buffer, cam, f.x, f.y + FLOOR_LIFT + rise * 0.5, f.z, UP,
                    half * 1.02f, half * 0.08f, SAND_DARK, 0.25f * fade, 20);
            FxGeometry.cylinder(buffer, cam, f.add(0, FLOOR_LIFT, 0),
                    f.add(0, FLOOR_LIFT + rise, 0), half * 1.02f, half, SHELL_SIDES,
                    SAND_DARK, SAND, 0.10f * fade, 0.16f * glow * fade);
            if (packLift > 0.03f) {
                FxGeometry.ring(buffer, cam, f.x, f.y + FLOOR_LIFT + 0.01, f.z,
                        half * (1.2f + (1f - packLift) * 1.4f),
                        half * 0.20f, SAND, 0.35f * packLift * fade, 22);
            }
        }

        // ---- mend: pale hoops rising up the body, plus a star over the crown
        if (t >= mendTick) {
            // k ramps from 0 to 1 over the first 7 ticks after mend.
            float k = Math.min(1f, (t - mendTick) / 7f);
            Vec3 f = floor();
            float half = (float) (bodyHalf() * 1.12);
            float tall = (float) bodyTall();
            for (int i = 0; i < HOOPS; i++) {
                // Each hoop starts 0.15 later in k. Scaling by 1.3 lets the last hoop still reach
                // the top, since 1.3 - 0.3 = 1.
                float rise = Math.min(1f, Math.max(0f, k * 1.3f - i * 0.15f));
                // Hoops dim as they rise, and all of them dim further as k grows.
                float ha = (1f - rise * 0.7f) * (1f - k * 0.5f);
                FxGeometry.ringDir(buffer, cam, f.x, f.y + FLOOR_LIFT + tall * rise, f.z, UP,
                        half * (1f - rise * 0.25f), 0.09f * scale,
                        PALE, 0.55f * ha * fade, 20);
            }
            if (mend > 0.03f) {
                // star above the crown, plus a widening floor ring
                Vec3 h = crown(reach() * 0.15);
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, h.x, h.y, h.z,
                        (float) (reach() * 0.18) * mend, (float) (reach() * 0.05),
                        5, PALE, OCHRE, 0.3f * mend * fade, t * 0.2f);
                FxGeometry.ring(buffer, cam, f.x, f.y + FLOOR_LIFT + 0.01, f.z,
                        (float) (bodyHalf() * (1.2 + 2.0 * (1f - mend))), 0.20f * scale,
                        PALE, 0.40f * mend * fade, 24);
            }
        }
    }

    private float lipNow() {
        // The lip grows from 70% to 100% of 0.09 × reach across the roll.
        return (float) (reach() * LIP) * (0.7f + 0.3f * rollK);
    }

    private float rollAlpha() {
        // Alpha runs from about 0.56 at rollK 0, peaks at 1.0 near rollK 0.35, and falls to 0.2
        // from rollK 0.85 on.
        return (float) Math.sin(Math.min(1f, rollK + 0.15f) * Math.PI) * 0.8f + 0.2f;
    }

    /** Closed loop of points along the top of the ring's lip. */
    private static Vec3[] crest(Vec3[] rim, float lip) {
        // One extra point repeats the first, so the ribbon closes the loop.
        Vec3[] crest = new Vec3[RIM_POINTS + 1];
        for (int i = 0; i <= RIM_POINTS; i++) {
            crest[i] = rim[i % RIM_POINTS].add(0, FLOOR_LIFT + lip * 0.9, 0);
        }
        return crest;
    }

    /** Dark pass: the damp patch on the floor and the rolling sand ring. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;

        // ---- damp patch: a dark disc with a rim, scaled by damp
        if (damp > 0.03f) {
            Vec3 f = floor();
            // The patch shrinks to 45% of its radius once the pack is full, drawing in toward the
            // body.
            double r = outerR * (1 - 0.55 * pack) * damp;
            FxGeometry.disc(fog, cam, f.add(0, 0.03, 0), UP, (float) r, 20,
                    DEEP_BROWN, SAND_DARK, 0.30f * damp * fade, 0.04f * damp * fade);
            FxGeometry.ring(fog, cam, f.x, f.y + FLOOR_LIFT, f.z, (float) r,
                    (float) (r * 0.12), DEEP_BROWN, 0.28f * damp * fade, 24);
        }

        // ---- the roll ring: a wall around the rim, a crest ribbon and
        // inward-leaning spikes
        Vec3[] rim = rimAt(t);
        if (rim != null && roll >= 0) {
            float lip = lipNow();
            float a = rollAlpha();
            for (int i = 0; i < RIM_POINTS; i++) {
                Vec3 start = rim[i].add(0, FLOOR_LIFT, 0);
                // Index wrap joins the last rim point back to the first, closing the wall.
                Vec3 end = rim[(i + 1) % RIM_POINTS].add(0, FLOOR_LIFT, 0);
                FxGeometry.wall(fog, cam, start, end, lip, SAND_DARK, SAND, 0.55f * a * fade, 0.7f * a * fade);
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, crest(rim, lip),
                    lip * 0.30f, lip * 0.30f, SAND, OCHRE, 0.60f * a * fade, 0.60f * a * fade);
            // spikes on every other point, leaning toward the body
            for (int i = 0; i < RIM_POINTS; i += 2) {
                Vec3 base = rim[i].add(0, FLOOR_LIFT + lip * 0.5, 0);
                Vec3 in = center().subtract(base);
                in = new Vec3(in.x, 0, in.z);
                // Same guard as the puffs: a rim point at the centre gets no spike.
                if (in.lengthSqr() < 1.0E-6) continue;
                Vec3 tip = base.add(in.normalize().scale(lip * 0.6)).add(0, lip * 0.8, 0);
                FxGeometry.spike(fog, cam, camLeft, camUp, base, tip,
                        lip * 0.12f, SAND_DARK, SAND, 0.55f * a * fade);
            }
        }
    }
}
