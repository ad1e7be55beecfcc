package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Guard Split.
 *
 * <p>A glass vessel forms above the line between caster and target and fills from both sides with
 * two liquids, one gold and one violet, held apart by a glowing partition. The vessel is then
 * stirred: it spins, the partition fades out and the two levels meet at one shared level. Finally
 * the vessel splits into two halves that travel back to the two chests, where a mark is drawn.</p>
 *
 * <p><b>Beats</b> (nominal ticks on a 48-tick timeline, scaled to the duration): 0-16 condense ·
 * 17-30 pour · 31-40 stir and level · 41-48 split and return.</p>
 */
final class GuardSplitFx extends AbstractMoveFx {
    // --- palette -------------------------------------------------------------------------
    private static final int GOLD = 0xFFFFC94A;
    private static final int GOLD_DEEP = 0xFFB4760E;
    private static final int VIOLET = 0xFF9B5BFF;
    private static final int VIOLET_DEEP = 0xFF4A1F8C;
    private static final int SHARED = 0xFFDCBBF0;
    private static final int SHARED_DEEP = 0xFF7F5FA8;
    private static final int GLASS = 0xFFB8D2E8;
    private static final int GLASS_RIM = 0xFFEAF6FF;
    private static final int WHITE = 0xFFFFFFFF;

    // --- nominal beat ticks on a 48-tick timeline --------------------------------------------
    private static final int NOMINAL = 48, NOMINAL_VESSEL_END = 16, NOMINAL_POUR_END = 30, NOMINAL_STIR_END = 40, NOMINAL_END = 48;

    /** Stave count of the dome, and the tessellation of the shell, fluid, pours and rim. */
    private static final int STAVES = 18, SHELL_RINGS = 3, SHELL_SIDES = 14, FLUID_RINGS = 4, FLUID_SIDES = 14, POUR_SEGS = 9, POUR_SIDES = 6, RIM_SIDES = 28;
    /** Fill levels of the two liquids, the shared level after the stir, and the surface dimple depth. */
    private static final float GOLD_FILL = 0.34f, VIOLET_FILL = 0.78f, LEVEL_FILL = 0.56f, DIMPLE = 0.20f;
    /** Partition slice count — depth for a vertical plane drawn as horizontal bands. */
    private static final int PARTITION_SLICES = 3;
    /** Radians the bowl spins over the whole stir (≈1.1 turns). */
    private static final float SPIN = 7f;
    /** Stir strands: how many, points per strand, and the turns each one winds. */
    private static final int STRANDS = 3, STRAND_POINTS = 12;
    private static final float STRAND_TURNS = 1.6f;
    /** One full turn in radians. */
    private static final double TAU = Math.PI * 2.0;

    private final double floorY;
    /**
     * Tick boundaries of the four beats, fixed at construction; the progress functions divide by
     * their differences, so the constructor keeps each one after the last.
     */
    private final int vesselEnd, pourEnd, stirEnd, endTick;
    /** Chest anchors frozen at the end of the condense beat. */
    private Vec3 rigUser, rigFoe;
    /** Decaying level-out flash, and once-flags for the level-out and the split. */
    private float levelFlash;
    /**
     * Both flags make their one-shot bursts fire once even if onTick sees the same age twice.
     */
    private boolean levelled, shared;

    GuardSplitFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        floorY = targetBox.minY;

        // Beats scaled to this instance's duration, each section kept to a minimum length.
        vesselEnd = beat(NOMINAL_VESSEL_END);
        // Each later beat is pushed past the previous one so no section collapses; duration 10
        // gives vesselEnd 3, pourEnd max(9, 6) = 9, stir max(14, 8) = 14, end 20.
        pourEnd = Math.max(vesselEnd + 6, beat(NOMINAL_POUR_END));
        int stir = Math.max(pourEnd + 5, beat(NOMINAL_STIR_END));
        int end = Math.max(stir + 6, beat(NOMINAL_END));
        // When the minimum lengths overrun the duration, the end is clamped to the last tick and
        // the stir squeezed between pourEnd + 2 and end - 4. The stir can then end at or past
        // endTick, so returnK's span may be zero or negative.
        if (end > duration) {
            // A short duration: end on the last tick and fit the stir into what remains.
            end = duration;
            // With duration 10 from the example above: end = 10, stir = min(14, max(11, 6)) = 11,
            // which lies past endTick; in that case the split beat never runs before the end.
            stir = Math.min(stir, Math.max(pourEnd + 2, end - 4));
        }
        stirEnd = stir;
        endTick = end;
    }

    /** A nominal beat, scaled to this instance's duration. */
    private int beat(int nominal) {
        // Integer overflow is avoided by dividing as float; with duration 24, nominal 30 gives
        // round(15.0) = 15. The floor of 1 keeps the condense beat from being zero, which would
        // make built() divide by zero.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_END));
    }

    // ---------------------------------------------------------------------------------- rig

    /** The lower of the target's floor and one block below the source. */
    private double userFloorY() { return Math.min(floorY, source.y - 1.0); }

    /** Mid-chest on the caster, kept above the floor — where the gold pour starts. */
    private Vec3 userChest() {
        // Drops at least 0.28 m below the source, more on tall targets (26% of box height), and
        // leans 0.18 m toward the target.
        Vec3 c = source.subtract(0, Math.max(0.28, targetBox.getYsize() * 0.26), 0).add(dir.scale(0.18));
        // Kept 0.55 m above the lower of the two floors so the anchor never sits in the ground.
        return c.y < userFloorY() + 0.55 ? new Vec3(c.x, userFloorY() + 0.55, c.z) : c;
    }

    /** Mid-chest on the target, kept above its floor — where the violet pour starts. */
    private Vec3 foeChest() {
        Vec3 c = impactPoint.subtract(dir.scale(0.22)).add(0, targetBox.getYsize() * 0.10, 0);
        return c.y < floorY + 0.55 ? new Vec3(c.x, floorY + 0.55, c.z) : c;
    }

    /** The frozen caster anchor, or the live chest before it is frozen. */
    private Vec3 anchorUser() { return rigUser != null ? rigUser : userChest(); }

    /** The frozen target anchor — see {@link #anchorUser}. */
    private Vec3 anchorFoe() { return rigFoe != null ? rigFoe : foeChest(); }

    /**
     * Where the vessel sits: above the midpoint between the two anchors, high enough to clear
     * the floor.
     */
    private Vec3 bowlCenter() {
        Vec3 mid = anchorUser().lerp(anchorFoe(), 0.5);
        double altitude = Math.max(0.55, targetBox.getYsize() * 0.30);
        // Clear the lower floor by the radius plus a margin.
        double y = Math.max(Math.min(floorY, userFloorY()) + bowlRadius() + 0.85, mid.y + altitude);
        return new Vec3(mid.x, y, mid.z);
    }

    /**
     * Bowl radius (m), clamped to 1.0-2.6 and sized off the target box and the distance between
     * the two anchors.
     */
    private float bowlRadius() {
        // Uses the larger of 55% of the target box size and 17% of the anchor gap; a 10 m gap
        // gives 1.7 m, then clamped to 1.0-2.6.
        return (float) Math.max(1.0, Math.min(2.6, Math.max(targetBox.getSize() * 0.55, anchorUser().distanceTo(anchorFoe()) * 0.17)));
    }

    /** Horizontal unit vector caster → target. */
    private Vec3 lateralU() {
        Vec3 u = new Vec3(dir.x, 0, dir.z);
        // A vertical or zero dir has no horizontal part; +X is used then so normalize never sees a
        // zero vector.
        return u.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : u.normalize();
    }

    /** Horizontal unit vector perpendicular to {@link #lateralU}. */
    private Vec3 lateralV() {
        Vec3 u = lateralU();
        // Rotating (x, z) by 90° to (-z, x) gives the axis of the partition plane.
        return new Vec3(-u.z, 0, u.x);
    }

    // ---------------------------------------------------------------------- beat progress

    /** Condense: 0 → 1 across the condense beat. */
    private float built(float t) { return Math.min(1f, t / vesselEnd); }

    /** Pour: 0 → 1 across the pour beat, smoothstepped. */
    private float pourK(float t) {
        if (t <= vesselEnd) {
            return 0f;
        }
        float k = Math.min(1f, (t - vesselEnd) / (pourEnd - vesselEnd));
        // Smoothstep 3k² − 2k³: eases in and out with k 0.5 mapping to 0.5.
        return k * k * (3f - 2f * k);
    }

    /** Stir: 0 → 1 across the stir beat. */
    private float stirK(float t) {
        if (t <= pourEnd) {
            return 0f;
        }
        float k = Math.min(1f, (t - pourEnd) / (stirEnd - pourEnd));
        return k * k * (3f - 2f * k);
    }

    /** Split and return: 0 → 1 across the last beat. */
    private float returnK(float t) {
        if (t <= stirEnd) {
            return 0f;
        }
        float k = Math.min(1f, (t - stirEnd) / (endTick - stirEnd));
        return k * k * (3f - 2f * k);
    }

    /**
     * Live fill levels. The gold level rises during the pour and again during the stir, up to
     * the shared level.
     */
    private float goldLevel(float t) {
        // At the stir's end the sums meet: 0.34 + 0.22 = 0.56 for gold, 0.78 − 0.22 = 0.56 for
        // violet, so both levels match LEVEL_FILL exactly.
        return GOLD_FILL * pourK(t) + (LEVEL_FILL - GOLD_FILL) * stirK(t);
    }

    /** The violet level rises higher during the pour, then drops to the shared level during the stir. */
    private float violetLevel(float t) {
        return VIOLET_FILL * pourK(t) + (LEVEL_FILL - VIOLET_FILL) * stirK(t);
    }

    /** Liquid colours, blending toward the shared colour as the stir progresses. */
    private int goldHue(float t) { return FxGeometry.lerpColor(GOLD, SHARED, stirK(t)); }

    private int violetHue(float t) { return FxGeometry.lerpColor(VIOLET, SHARED, stirK(t)); }

    /**
     * Where a half is: the vessel centre until the split, then moving from there toward its
     * chest as the return progresses.
     */
    private Vec3 halfHome(boolean user, float t) {
        float k = returnK(t);
        if (k <= 0f) {
            return bowlCenter();
        }
        // The return lerps toward the live chest, so a moving body pulls its half along.
        return bowlCenter().lerp(user ? userChest() : foeChest(), k);
    }

    // ----------------------------------------------------------------------------------- fx

    @Override
    protected void onTick() {
        levelFlash *= 0.85f;
        // Freeze the anchors once the vessel is built.
        if (age == vesselEnd) {
            // Frozen here so the vessel and pours stop following moving bodies once built.
            // userChest and foeChest are still read live elsewhere (pours, return targets, chest
            // marks), so the halves still land on the current chests.
            rigUser = userChest();
            rigFoe = foeChest();
        }
        // Each beat returns early, so only one beat's particles and sounds run per tick; the order
        // of these checks defines the timeline.
        if (age <= vesselEnd) {
            // Condense: the vessel forms and motes rise along its rim.
            if (age == 1) {
                // One channel call at the first tick covers the whole effect up to endTick.
                channelSelf(endTick); // channel for the whole effect
                sound(bowlCenter(), SoundEvents.GLASS_PLACE, 0.45f, 0.8f);
                sound(bowlCenter(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.4f, 1.5f);
                sound(bowlCenter(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 1.15f);
            }
            gatherSelf(0.3f);
            if (age % 3 == 0) {
                sound(bowlCenter(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 1.1f + built(age) * 0.7f);
            }
            // Motes rise from just under the rim while the vessel forms.
            Vec3 c = bowlCenter();
            float r = bowlRadius();
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * TAU;
                Vec3 at = c.add(Math.cos(a) * r, -r * 0.35, Math.sin(a) * r);
                mote(at, new Vec3(0, 0.035, 0), 11, 0.045f, GLASS_RIM, GLASS, -0.002f, 0.94f);
            }
            if (age == vesselEnd) {
                sound(c, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.35f, 1.45f);
            }
            return;
        }
        if (age <= pourEnd) {
            // Pour: a stream of each liquid arcs from its chest into its side of the bowl.
            gatherSelf(0.45f);
            if (age == vesselEnd + 1) {
                sound(userChest(), SoundEvents.BOTTLE_FILL, 0.5f, 0.7f);
                sound(foeChest(), SoundEvents.BUCKET_EMPTY, 0.4f, 0.85f);
                sound(bowlCenter(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.3f, 0.6f);
            }
            if (age % 3 == 0) {
                sound(bowlCenter(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.16f, 0.7f + rnd.nextFloat() * 0.5f);
            }
            if (age % 5 == 0) {
                sound(bowlCenter(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.18f, 1.2f);
            }
            float k = pourK(age);
            // Spill length varies between 70% and 100% of the pour progress.
            double reach = Math.max(0.15, k * (0.7 + rnd.nextDouble() * 0.3));
            spill(pourPath(true, reach), goldHue(age), k);
            spill(pourPath(false, reach), violetHue(age), k);
            return;
        }
        if (age <= stirEnd) {
            // Stir: the vessel spins, the liquids churn, and at the end both settle to one level.
            braceSelf(0.25f);
            if (age == pourEnd + 1) {
                sound(bowlCenter(), SoundEvents.BREWING_STAND_BREW, 0.45f, 0.9f);
                sound(bowlCenter(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.3f, 0.7f);
            }
            if (age % 4 == 0) {
                sound(bowlCenter(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.15f, 0.7f + rnd.nextFloat() * 0.6f);
            }
            Vec3 c = bowlCenter();
            float r = bowlRadius();
            // Motes carried around the inside wall.
            double spin = age * 0.55;
            for (int i = 0; i < 2; i++) {
                double a = spin + i * Math.PI;
                double lift = -r * 0.20 + rnd.nextDouble() * r * 0.30;
                Vec3 at = c.add(Math.cos(a) * r * 0.7, lift, Math.sin(a) * r * 0.7);
                Vec3 vel = new Vec3(-Math.sin(a), 0.01, Math.cos(a)).scale(0.07);
                mote(at, vel, 10, 0.05f, FxGeometry.lerpColor(goldHue(age), violetHue(age), rnd.nextFloat()), WHITE, 0f, 0.93f);
            }
            // Fires on the last stir tick only; the flag guards against a repeat at the same age.
            if (age == stirEnd && !levelled) {
                levelled = true;
                levelFlash = 1f;
                sound(c, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 1.0f);
                sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 1.35f);
                sound(c, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.4f, 0.9f);
                traumaNear(0.12f, 18.0);
                // Level-out: a ring of motes thrown outward from the rim.
                for (int i = 0; i < 16; i++) {
                    double a = rnd.nextDouble() * TAU;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    mote(c.add(out.scale(r)), out.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.02, 0), 14 + rnd.nextInt(6), 0.05f, SHARED, WHITE, 0.002f, 0.93f);
                }
            }
            return;
        }
        // Split: the vessel breaks into two halves that travel back to the two chests.
        if (!shared) {
            shared = true;
            Vec3 c = bowlCenter();
            sound(c, SoundEvents.GLASS_BREAK, 0.4f, 1.25f);
            sound(c, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.3f, 1.1f);
            sound(c, SoundEvents.CHAIN_PLACE, 0.25f, 1.6f);
            // Shards of the level, thrown each way off the parting seam.
            Vec3 across = lateralV();
            for (int i = 0; i < 10; i++) {
                // Alternating sign throws even-index shards one way across the seam and odd ones
                // the other.
                Vec3 out = across.scale(i % 2 == 0 ? 1.0 : -1.0).add(jitter(0.30));
                mote(c.add(jitter(bowlRadius() * 0.6)), out.scale(0.05).add(0, 0.02, 0), 12 + rnd.nextInt(6), 0.045f, GLASS_RIM, SHARED, 0.003f, 0.94f);
            }
        }
        if (age % 4 == 0) {
            sound(bowlCenter(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.16f, 1.6f - returnK(age) * 0.5f);
        }
        // Fires four ticks before the end, roughly as the halves arrive; with a clamped short
        // duration this tick may fall before the split beat and never match.
        if (age == endTick - 4) {
            // Bells at both chests as the halves arrive.
            sound(userChest(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.7f);
            sound(foeChest(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.7f);
            sound(foeChest(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.3f, 1.2f);
        }
        float k = returnK(age);
        // Motes drift from each half toward its chest, faster as the return progresses.
        for (int i = 0; i < 2; i++) {
            Vec3 home = i == 0 ? userChest() : foeChest();
            Vec3 at = halfHome(i == 0, age).add(jitter(bowlRadius() * 0.5));
            // Avoid normalizing a zero vector when a mote already sits at its chest.
            Vec3 toward = home.subtract(at);
            // A mote already at its chest would give a zero vector; it gets a small upward drift
            // instead of a NaN direction.
            Vec3 vel = toward.lengthSqr() < 1.0e-6 ? new Vec3(0, 0.02, 0) : toward.normalize().scale(0.04 + k * 0.05);
            mote(at, vel, 10, 0.045f, SHARED, WHITE, 0f, 0.94f);
        }
    }

    private void spill(Vec3[] path, int hue, float k) {
        // Index 1 onward, so the chest point itself never spawns a drop; the path has POUR_SEGS +
        // 1 = 10 points.
        int i = 1 + rnd.nextInt(path.length - 1);
        // Jitter moves the particle, not its velocity.
        Vec3 at = path[i].add(jitter(0.07));
        // Fall along the stream: the velocity is the next path point minus this one.
        Vec3 fall = path[Math.min(path.length - 1, i + 1)].subtract(path[i]).scale(0.35);
        mote(at, fall, 9, 0.05f * (0.7f + k * 0.5f), hue, WHITE, 0.004f, 0.95f);
    }

    /**
     * One stream's centreline: a quadratic curve from a chest over a raised apex into its own
     * side of the bowl, cut short to {@code reach} of its length.
     */
    private Vec3[] pourPath(boolean user, double reach) {
        Vec3 from = user ? userChest() : foeChest();
        Vec3 c = bowlCenter();
        float r = bowlRadius();
        // Each stream enters on its own side, a little below the rim.
        Vec3 entry = c.add(lateralU().scale(user ? -r * 0.45 : r * 0.45)).subtract(0, r * 0.15, 0);
        // The apex rises at least 0.8 m, or 1.6 radii, above the chest–entry midpoint, so the
        // stream arcs over the rim.
        Vec3 apex = from.lerp(entry, 0.5).add(0, Math.max(0.8, r * 1.6), 0);
        // Clamped to 0.05-1.0 so a tiny or excessive reach still gives a valid partial curve.
        double span = Math.max(0.05, Math.min(1.0, reach));
        int n = POUR_SEGS;
        Vec3[] pts = new Vec3[n + 1];
        for (int i = 0; i <= n; i++) {
            // Fraction along the curve, scaled by `span`, so a short stream is the start of the
            // full curve.
            double s = (double) i / n * span;
            Vec3 a = from.lerp(apex, s);
            Vec3 b = apex.lerp(entry, s);
            // Two nested lerps give a quadratic Bézier; at s = 1 the point is exactly the entry.
            pts[i] = a.lerp(b, s);
        }
        return pts;
    }

    // ---------------------------------------------------------------------------- render

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float r = bowlRadius();
        float split = returnK(t);
        // Each half's arc starts a quarter turn off the fight axis, so the halves meet on the
        // partition plane along lateralV.
        double heading = Math.atan2(lateralU().z, lateralU().x);
        double spin = stirK(t) * SPIN;
        // Start angles of each half's 180° arc; both turn with the stir.
        double userFrom = heading + Math.PI / 2 + spin;
        double foeFrom = heading - Math.PI / 2 + spin;
        Vec3 userBowl = halfHome(true, t);
        Vec3 foeBowl = halfHome(false, t);
        // The halves shrink to 45% of the radius by the end of the return.
        float shrink = 1f - split * 0.55f;

        // GLASS — banded dome + stave shafts + rim, per half.
        float glassA = Math.min(1f, built(t) * 1.2f) * (1f - split * 0.6f) * fade;
        vesselHalf(buffer, cam, userBowl, r * shrink, userFrom, built(t), glassA);
        vesselHalf(buffer, cam, foeBowl, r * shrink, foeFrom, built(t), glassA);

        // THE PARTITION: fades out as the stir progresses.
        float pane = (1f - stirK(t)) * Math.min(1f, built(t) * 1.4f) * fade;
        // The partition is drawn only in the whole bowl; after the split it is gone even if still
        // faintly visible.
        if (pane > 0.02f && split <= 0f) {
            partition(buffer, cam, bowlCenter(), r, pane);
        }

        // THE TWO LEVELS — side by side, the dimple dipping during the stir.
        float dip = DIMPLE * (float) Math.sin(Math.min(1f, stirK(t)) * Math.PI);
        // The cut faces close each half while the liquids are still separate or the halves have
        // parted; only the fully mixed, unsplit bowl is drawn without them.
        boolean cut = stirK(t) < 1f || split > 0f;
        fluidHalf(buffer, cam, userBowl, r * shrink, levelOf(true, t), userFrom, cut, dip, goldHue(t), GOLD_DEEP, 0.72f * fade);
        fluidHalf(buffer, cam, foeBowl, r * shrink, levelOf(false, t), foeFrom, cut, dip, violetHue(t), VIOLET_DEEP, 0.72f * fade);

        // THE STIR: three spiral strands, two gold and one violet, blending to the shared colour
        // as the stir finishes.
        float stir = stirK(t);
        // The strands are skipped at the stir's very start and end and after the split.
        if (stir > 0.02f && stir < 1f && split <= 0f) {
            Vec3 c = bowlCenter();
            float a = 0.85f * fade * (1f - stir * 0.35f);
            for (int i = 0; i < STRANDS; i++) {
                int base = (i == 2) ? VIOLET : GOLD;
                strand(buffer, cam, camLeft, camUp, c, r, t * 0.42 + i * (Math.PI * 2 / STRANDS), FxGeometry.lerpColor(base, SHARED, stir), a);
            }
        }

        // THE POURS — rope streams, fading out over three ticks after the pour ends.
        if (t > vesselEnd && t <= pourEnd + 3) {
            // Alpha fades from 1 to 0 over three ticks past pourEnd.
            float tail = t <= pourEnd ? 1f : 1f - (t - pourEnd) / 3f;
            double reach = Math.max(0.15, pourK(t));
            rope(buffer, cam, pourPath(true, reach), r * 0.20f, goldHue(t), GOLD_DEEP, tail);
            rope(buffer, cam, pourPath(false, reach), r * 0.20f, violetHue(t), VIOLET_DEEP, tail);
        }

        // LEVEL-OUT FLASH — one soft ring off the surface and a few white rays.
        if (levelFlash > 0.03f) {
            Vec3 c = bowlCenter();
            // g grows as the flash decays, so the ring widens while it fades.
            float g = 1f - levelFlash;
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, r * (1.1f + g * 2.0f), 0.07f + levelFlash * 0.06f, WHITE, 0.7f * levelFlash * fade, 24);
            levelCrown(buffer, cam, c, r, levelFlash);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.x, c.y, c.z, 0.28f, 0.10f, 6, SHARED, WHITE, 0.28f * levelFlash * fade, t * 0.12f);
        }

        // CHEST MARKS — one in front of each chest once the halves are most of the way home.
        if (split > 0.55f) {
            // The marks ramp in between 55% and 90% of the return.
            float show = Math.min(1f, (split - 0.55f) / 0.35f) * fade;
            Vec3 userAt = userChest().add(dir.scale(Math.max(0.55, targetBox.getXsize() * 0.55)));
            Vec3 foeAt = foeChest().subtract(dir.scale(Math.max(0.35, targetBox.getXsize() * 0.35)));
            chestMark(buffer, cam, camLeft, camUp, userAt, r, t, show);
            chestMark(buffer, cam, camLeft, camUp, foeAt, r, t, show * 0.95f);
        }
    }

    /**
     * A plate at the shared level and a crown of eighteen shards around the rim, spreading and
     * fading with {@code levelFlash}.
     */
    private void levelCrown(VertexConsumer buffer, Vec3 cam, Vec3 c, float r, float flash) {
        // Height of the shared level inside the bowl.
        double surfY = (c.y - r) + r * LEVEL_FILL;

        // The level itself: a plate that spreads out as the flash fades.
        Vec3 plate = new Vec3(c.x, surfY, c.z);
        float spread = r * (1f + (1f - flash) * 1.7f);
        FxGeometry.disc(buffer, cam, plate, new Vec3(0, 1, 0), spread, 14, WHITE, SHARED, 0.55f * flash * fade, 0f);

        // The crown: shards from the rim, reaching outward and upward with the flash.
        for (int i = 0; i < 18; i++) {
            double a = (Math.PI * 2 / 18) * i;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 foot = c.add(out.scale(r * 0.96));
            Vec3 tip = c.add(out.scale(r * (1.12 + flash * 0.34))).add(0, r * (0.14 + flash * 0.44), 0);
            FxGeometry.shard(buffer, cam, foot, tip, r * 0.07f, GLASS_RIM, WHITE, 0.85f * flash * fade);
        }
    }

    /** One spiral strand of the stir, drawn as a camera-facing ribbon. */
    private void strand(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 c, float r, double phase, int color, float alpha) {
        // The spiral runs from deep in the bowl upward, staying inside the wall.
        Vec3[] pts = new Vec3[STRAND_POINTS];
        for (int i = 0; i < STRAND_POINTS; i++) {
            // k runs 0-1 over the points; the strand rises from 0.78 r to 0.40 r below the centre.
            double k = i / (double) (STRAND_POINTS - 1);
            double a = phase + k * STRAND_TURNS * Math.PI * 2;
            double dy = r * (-0.78 + 0.38 * k);
            // The sphere's horizontal radius at height dy, pulled in to 92% so the strand stays
            // inside the wall.
            double wall = Math.sqrt(Math.max(0, r * r - dy * dy)) * 0.92;
            double rad = Math.min(wall, r * (0.55 - 0.35 * k)); // tightens as it rises
            pts[i] = c.add(Math.cos(a) * rad, dy, Math.sin(a) * rad);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * 0.12f, r * 0.12f, color, color, alpha, alpha * 0.55f);
    }

    private float levelOf(boolean user, float t) {
        return user ? goldLevel(t) : violetLevel(t);
    }

    // ------------------------------------------------------------------ geometry helpers

    /**
     * One half of the vessel: a half-shell spanning {@code from} to {@code from + π}, staves that
     * appear one by one as {@code grown} rises, a rim band and a glint shard.
     */
    private void vesselHalf(VertexConsumer buffer, Vec3 cam, Vec3 center, float radius, double from, float grown, float alpha) {
        if (alpha <= 0.02f) {
            return;
        }
        double to = from + Math.PI;
        // The dome itself: banded so it reads as glass, not a flat umbrella.
        shell(buffer, cam, center, radius, from, to, SHELL_RINGS, SHELL_SIDES, GLASS, GLASS_RIM, alpha * 0.35f, alpha * 0.55f);
        // Stave shafts — the two end staves stand on the half's diameter.
        int staves = Math.max(2, STAVES / 2);
        // At least one stave shows even at grown 0; the rest appear in proportion to grown.
        int up = Math.max(1, Math.round(staves * Math.min(1f, grown)));
        for (int i = 0; i < up; i++) {
            double a = from + Math.PI / (staves - 1) * i;
            Vec3 foot = center.add(0, -radius, 0);
            Vec3 lip = center.add(Math.cos(a) * radius, 0, Math.sin(a) * radius);
            // A kink partway up each shaft.
            Vec3 mid = center.add(Math.cos(a) * radius * 0.72, -radius * 0.72, Math.sin(a) * radius * 0.72);
            FxGeometry.cylinder(buffer, cam, foot, mid, radius * 0.035f, radius * 0.045f, 4, GLASS_RIM, GLASS, alpha * 0.75f, alpha * 0.85f);
            FxGeometry.cylinder(buffer, cam, mid, lip, radius * 0.045f, radius * 0.035f, 4, GLASS, GLASS_RIM, alpha * 0.85f, alpha * 0.95f);
        }
        // The rim band along the half's top edge.
        arcRim(buffer, cam, center, radius * 0.97f, radius * 1.12f, from, to, SHELL_SIDES, GLASS_RIM, alpha * 0.9f);
        // One glint shard riding the rim.
        Vec3 out = new Vec3(Math.cos(from), 0, Math.sin(from));
        FxGeometry.shard(buffer, cam, center.add(out.scale(radius * 0.98)), center.add(out.scale(radius * 1.22)), radius * 0.09f, GLASS_RIM, WHITE, alpha * 0.9f);
    }

    /**
     * The partition: a plane through the diameter, drawn as {@link #PARTITION_SLICES}
     * horizontal bands down to the bottom, and a brighter seam along its top edge. Fading out
     * with {@code alpha} is the melt.
     */
    private void partition(VertexConsumer buffer, Vec3 cam, Vec3 center, float radius, float alpha) {
        Vec3 v = lateralV();
        for (int i = 0; i < PARTITION_SLICES; i++) {
            // Bands run from the centre's height down to the bottom, each a third of the radius
            // deep.
            double y0 = -radius * (i / (double) PARTITION_SLICES);
            double y1 = -radius * ((i + 1) / (double) PARTITION_SLICES);
            // Width follows the sphere at each height.
            double w0 = Math.sqrt(Math.max(0, radius * radius - y0 * y0));
            double w1 = Math.sqrt(Math.max(0, radius * radius - y1 * y1));
            Vec3 p0 = center.add(v.scale(w0)).add(0, y0, 0);
            Vec3 p1 = center.subtract(v.scale(w0)).add(0, y0, 0);
            Vec3 p2 = center.subtract(v.scale(w1)).add(0, y1, 0);
            Vec3 p3 = center.add(v.scale(w1)).add(0, y1, 0);
            FxGeometry.quadFace(buffer, cam, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, p3.x, p3.y, p3.z, GLASS_RIM, alpha * 0.25f);
        }
        // The seam: a thin bright strip across the top of the partition.
        Vec3 e0 = center.add(v.scale(radius));
        Vec3 e1 = center.subtract(v.scale(radius));
        Vec3 lip = lateralU().scale(radius * 0.030);
        FxGeometry.quadFace(buffer, cam, e0.x - lip.x, e0.y, e0.z - lip.z, e0.x + lip.x, e0.y, e0.z + lip.z,
                e1.x + lip.x, e1.y, e1.z + lip.z, e1.x - lip.x, e1.y, e1.z - lip.z, WHITE, alpha * 0.7f);
    }

    /**
     * One half's liquid: wall bands up to the surface, a flat cut face along the half's starting
     * edge when {@code cut} is set, and a top surface whose centre dips by {@code dimple}.
     */
    private void fluidHalf(VertexConsumer buffer, Vec3 cam, Vec3 center, float radius, float level, double from, boolean cut, float dimple, int color, int deep, float alpha) {
        if (level <= 0.01f || alpha <= 0.02f) {
            return;
        }
        double bottom = center.y - radius;
        // level is a fraction of one radius from the bottom, so 0.56 puts the surface a little
        // above the bottom half; values above 1 would sit above the centre.
        double surfY = bottom + radius * level;
        // Radius of the sphere at the surface height.
        double surfR = Math.sqrt(Math.max(0, radius * radius - (surfY - center.y) * (surfY - center.y)));
        // THE WALL BANDS, shaded by height from `deep` at the bottom to `color` at the surface.
        double step = Math.PI / FLUID_SIDES;
        for (int k = 0; k < FLUID_RINGS; k++) {
            double y0 = bottom + (surfY - bottom) * k / FLUID_RINGS;
            double y1 = bottom + (surfY - bottom) * (k + 1) / FLUID_RINGS;
            double r0 = Math.sqrt(Math.max(0, radius * radius - (y0 - center.y) * (y0 - center.y)));
            double r1 = Math.sqrt(Math.max(0, radius * radius - (y1 - center.y) * (y1 - center.y)));
            int c0 = FxGeometry.lerpColor(deep, color, k / (float) FLUID_RINGS);
            int c1 = FxGeometry.lerpColor(deep, color, (k + 1) / (float) FLUID_RINGS);
            for (int i = 0; i < FLUID_SIDES; i++) {
                double a0 = from + step * i;
                double a1 = a0 + step;
                Vec3 p0 = center.add(Math.cos(a0) * r0, y0 - center.y, Math.sin(a0) * r0);
                Vec3 p1 = center.add(Math.cos(a1) * r0, y0 - center.y, Math.sin(a1) * r0);
                Vec3 p2 = center.add(Math.cos(a1) * r1, y1 - center.y, Math.sin(a1) * r1);
                Vec3 p3 = center.add(Math.cos(a0) * r1, y1 - center.y, Math.sin(a0) * r1);
                FxGeometry.quadShaded(buffer, cam, p0.x, p0.y, p0.z, c0, alpha * 0.80f, p1.x, p1.y, p1.z, c0, alpha * 0.80f,
                        p2.x, p2.y, p2.z, c1, alpha, p3.x, p3.y, p3.z, c1, alpha);
            }
            // Only the starting edge gets a face; the other open edge faces the other half.
            if (cut) {
                // The flat face closing this band at the half's starting edge.
                cutFace(buffer, cam, center, from, y0, y1, r0, r1, c0, c1, alpha * 0.55f);
            }
        }
        // THE TOP FACE: one wedge per side from the surface rim to the dipped centre.
        Vec3 eye = new Vec3(center.x, surfY - radius * dimple * level, center.z);
        for (int i = 0; i < FLUID_SIDES; i++) {
            double a0 = from + step * i;
            double a1 = a0 + step;
            Vec3 p0 = new Vec3(center.x + Math.cos(a0) * surfR, surfY, center.z + Math.sin(a0) * surfR);
            Vec3 p1 = new Vec3(center.x + Math.cos(a1) * surfR, surfY, center.z + Math.sin(a1) * surfR);
            // The first and last vertices are the same, giving a triangle drawn as a degenerate
            // quad.
            FxGeometry.quadShaded(buffer, cam, eye.x, eye.y, eye.z, WHITE, alpha * 0.55f,
                    p0.x, p0.y, p0.z, color, alpha,
                    p1.x, p1.y, p1.z, color, alpha,
                    eye.x, eye.y, eye.z, WHITE, alpha * 0.55f);
        }
    }

    /** A vertical face for one band, from the axis out to the wall at {@code angle}. */
    private void cutFace(VertexConsumer buffer, Vec3 cam, Vec3 center, double angle, double y0, double y1, double r0, double r1, int c0, int c1, float alpha) {
        double cx = Math.cos(angle);
        double cz = Math.sin(angle);
        Vec3 a0 = new Vec3(center.x, y0, center.z);
        Vec3 b0 = new Vec3(center.x + cx * r0, y0, center.z + cz * r0);
        Vec3 b1 = new Vec3(center.x + cx * r1, y1, center.z + cz * r1);
        Vec3 a1 = new Vec3(center.x, y1, center.z);
        FxGeometry.quadShaded(buffer, cam, a0.x, a0.y, a0.z, c0, alpha, b0.x, b0.y, b0.z, c0, alpha, b1.x, b1.y, b1.z, c1, alpha, a1.x, a1.y, a1.z, c1, alpha);
    }

    /** The pour rope: six-sided tube segments along the curve, tapering toward the end. */
    private void rope(VertexConsumer buffer, Vec3 cam, Vec3[] pts, float width, int color, int deep, float alpha) {
        if (alpha <= 0.02f) {
            return;
        }
        for (int i = 0; i < pts.length - 1; i++) {
            // The rope tapers from 1.1 to 0.65 of the width along the stream.
            float k0 = i / (float) (pts.length - 1);
            float k1 = (i + 1) / (float) (pts.length - 1);
            FxGeometry.cylinder(buffer, cam, pts[i], pts[i + 1], width * (1.1f - k0 * 0.45f), width * (1.1f - k1 * 0.45f), POUR_SIDES,
                    FxGeometry.lerpColor(color, deep, k0 * 0.4f), color, alpha * 0.85f * fade, alpha * fade);
        }
    }

    /**
     * A chest mark: two camera-facing rings, the inner one breathing, over a sphere band and a
     * disc facing along the fight axis.
     */
    private void chestMark(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 at, float radius, float t, float alpha) {
        if (alpha <= 0.02f) {
            return;
        }
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, radius, 0.09f, SHARED, 0.65f * alpha, 22);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, radius * (0.62f + 0.04f * (float) Math.sin(t * 0.25)), 0.05f, WHITE, 0.35f * alpha, 18);
        FxGeometry.sphereBand(buffer, cam, at, dir, radius, -0.4f, 0.9f, 2, 14, SHARED_DEEP, SHARED, 0.18f * alpha, 0.18f * alpha);
        FxGeometry.disc(buffer, cam, at, dir, radius * 0.45f, 12, WHITE, SHARED_DEEP, 0.30f * alpha, 0f);
    }

    /** A banded lower half-dome between two longitudes, coloured and faded from the bottom up to the rim. */
    private static void shell(VertexConsumer buffer, Vec3 cam, Vec3 center, float radius, double from, double to, int rings, int sides, int lowColor, int highColor, float alphaLow, float alphaHigh) {
        double step = (to - from) / sides;
        for (int r = 0; r < rings; r++) {
            // Latitudes from −π/2 (bottom) to 0 (rim), so only the lower half-dome is built.
            double l0 = -Math.PI / 2 + (Math.PI / 2) * r / rings;
            double l1 = -Math.PI / 2 + (Math.PI / 2) * (r + 1) / rings;
            float k0 = r / (float) rings;
            float k1 = (r + 1) / (float) rings;
            int c0 = FxGeometry.lerpColor(lowColor, highColor, k0);
            int c1 = FxGeometry.lerpColor(lowColor, highColor, k1);
            float a0 = alphaLow + (alphaHigh - alphaLow) * k0;
            float a1 = alphaLow + (alphaHigh - alphaLow) * k1;
            double h0 = Math.sin(l0) * radius;
            double h1 = Math.sin(l1) * radius;
            double w0 = Math.cos(l0) * radius;
            double w1 = Math.cos(l1) * radius;
            for (int i = 0; i < sides; i++) {
                double a = from + step * i;
                double b = a + step;
                Vec3 p00 = center.add(Math.cos(a) * w0, h0, Math.sin(a) * w0);
                Vec3 p01 = center.add(Math.cos(b) * w0, h0, Math.sin(b) * w0);
                Vec3 p11 = center.add(Math.cos(b) * w1, h1, Math.sin(b) * w1);
                Vec3 p10 = center.add(Math.cos(a) * w1, h1, Math.sin(a) * w1);
                FxGeometry.quadShaded(buffer, cam, p00.x, p00.y, p00.z, c0, a0, p01.x, p01.y, p01.z, c0, a0, p11.x, p11.y, p11.z, c1, a1, p10.x, p10.y, p10.z, c1, a1);
            }
        }
    }

    /** A flat ring band at the centre's height between two angles. */
    private static void arcRim(VertexConsumer buffer, Vec3 cam, Vec3 center, float rIn, float rOut, double from, double to, int sides, int color, float alpha) {
        if (alpha <= 0.02f) {
            return;
        }
        // Clamped to at least 1 so zero sides does not divide by zero; the loop then draws
        // nothing.
        double step = (to - from) / Math.max(1, sides);
        for (int i = 0; i < sides; i++) {
            double a = from + step * i;
            double b = a + step;
            Vec3 p0 = center.add(Math.cos(a) * rIn, 0, Math.sin(a) * rIn);
            Vec3 p1 = center.add(Math.cos(a) * rOut, 0, Math.sin(a) * rOut);
            Vec3 p2 = center.add(Math.cos(b) * rOut, 0, Math.sin(b) * rOut);
            Vec3 p3 = center.add(Math.cos(b) * rIn, 0, Math.sin(b) * rIn);
            FxGeometry.quadFace(buffer, cam, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, p3.x, p3.y, p3.z, color, alpha);
        }
    }
}
