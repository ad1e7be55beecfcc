package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Magic · Eerie Spell — three sigils mutter in front of the caster, settle
 * around the target's head, then crush shut one after another.
 *
 * <p>Phases: mutter (sigils wander near the caster) → cast (they glide into
 * slots around the head) → crush (each sigil shrinks, pulls a bead off the
 * head and shatters; the last one shrieks and strikes the target) → unravel
 * (the remaining rims tear outward and fade).
 */
final class EerieSpellFx extends AbstractMoveFx {

    // Palette: violets, sick greens and bone.
    private static final int VIOLET = 0xFF9A5CFF;
    private static final int VIOLET_DEEP = 0xFF3D1A7A;
    private static final int SICK_GREEN = 0xFF9BE07A;
    private static final int GREEN_DEEP = 0xFF3E7A2E;
    private static final int BONE = 0xFFF2ECD8;
    private static final int BONE_HOT = 0xFFFFFFF4;

    private static final int NOMINAL = 54;
    private static final int MUTTER_END = 18;     // the trio waiting in the air
    private static final int CAST_END = 32;       // sigils slide onto the head-dome slots
    private static final int FIRST_CRUSH = 35;    // first sigil shuts
    private static final int CRUSH_GAP = 4;
    private static final int DRAW_TICKS = 4;      // a sigil is seen coming ~this long first
    private static final int MIN_UNRAVEL = 6;     // shortest unravel, in ticks
    private static final int SIGILS = 3;
    private static final int SHARDS = 6;
    private static final int JAWS = 8;            // teeth in a strike-sigil's jaw
    /** Sides per sigil — distinct enough to tell apart, shared enough to read as one family. */
    private static final int[] SIDES = {3, 4, 5};
    /** Edge pattern inside each rim, one per sigil so no two sigils look alike. */
    private static final int STYLE_BARBS = 0, STYLE_CROSS = 1, STYLE_TICKS = 2;

    /** Per-sigil spin and the orbit/tilt asymmetry that keeps them from orbiting like planets. */
    private static final double[] SPIN = {0.085, -0.055, 0.13};
    private static final double[] ORBIT = {0.100, -0.070, 0.140};
    private static final double[] TILT = {0.0, 1.45, 0.72};
    private static final double[] LIFT = {0.0, 0.26, -0.22};

    private final int mutterEnd;
    private final int castEnd;
    private final int firstCrush;
    private final int unravelStart;
    private final int unravelTicks;

    private final Vec3[] castFrom = new Vec3[SIGILS];
    private final boolean[] crushed = new boolean[SIGILS];
    private final float[] crushFlash = new float[SIGILS];

    private final Vec3[][] shards = new Vec3[SIGILS][];

    EerieSpellFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.mutterEnd = beat(MUTTER_END);
        // Each phase boundary is first scaled by beat() and then pushed later if it would crowd
        // the one before it. The cast gets at least 8 ticks, and the first crush comes at least
        // CRUSH_GAP+1 ticks after castEnd, so short durations never collapse the phases onto one
        // tick.
        this.castEnd = Math.max(mutterEnd + 8, beat(CAST_END));
        // Because castEnd + CRUSH_GAP + 1 exceeds castEnd + DRAW_TICKS, the first draw-note tick
        // (crush - DRAW_TICKS) always falls after castEnd. That keeps it inside the crush branch
        // of onTick rather than the early-returning cast branch.
        this.firstCrush = Math.max(castEnd + CRUSH_GAP + 1, beat(FIRST_CRUSH));
        // The unravel begins two ticks after the last sigil crushes. This can run past duration on
        // short effects, and unravelTicks below still gives it room.
        this.unravelStart = crushAt(SIGILS - 1) + 2;
        // The unravel never lasts fewer than MIN_UNRAVEL ticks. If unravelStart is at or past
        // duration, the fade still spans 6 ticks instead of dividing by zero or a negative value.
        this.unravelTicks = Math.max(MIN_UNRAVEL, duration - unravelStart);
    }

    /**
     * Rescales a tick from the 54-tick nominal timeline to the real duration, rounding and never
     * below 1. For example, at duration 108, beat(18) gives 36, and at duration 27, beat(35) gives
     * 18.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0F ? 0F : (v > 1F ? 1F : v);
    }

    private int crushAt(int i) {
        return firstCrush + i * CRUSH_GAP;
    }

    /** Radius of the head the trio is closing on, never below 0.35. */
    private double headR() {
        // Scales with the target's box size (0.28 of it) but is floored at 0.35, so small targets
        // still get visible sigils.
        return Math.max(0.35, targetBox.getSize() * 0.28);
    }

    private Vec3 head() {
        // The head point sits 18% of the box height below the box top, on the target's centre
        // column.
        return new Vec3(targetCenter.x, targetBox.maxY - targetBox.getYsize() * 0.18, targetCenter.z);
    }

    /**
     * Where each sigil hangs during the mutter — spread around the caster's
     * front on eccentric orbits.
     */
    private Vec3 mutterAt(int i, float t) {
        // The mutter cluster is centred 0.6 + headR ahead of the caster along the aim, and each
        // sigil rides its own orbit rate. Sigil i starts 120° apart from the others.
        Vec3 c = source.add(dir.scale(0.6 + headR()));
        double ang = ORBIT[i] * t + (2.0 * Math.PI / SIGILS) * i;
        double r = 0.55 + headR();
        return c.add(aroundAim(ang).scale(r)).add(0.0, LIFT[i] * headR(), 0.0);
    }

    /** The slowly orbiting slot each sigil settles into around the head. */
    private Vec3 slotAt(int i, float t) {
        Vec3 h = head();
        // Placed in the horizontal plane, not the aim plane, with a slow orbit.
        double ang = (2.0 * Math.PI / SIGILS) * i + t * 0.035;
        // Far enough out to clear the target's box and the sigil's own size.
        double r = Math.max(headR() * 1.55, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5
                + sigilRadius(i, t) * 1.15);
        return h.add(Math.cos(ang) * r, LIFT[i] * headR() * 0.8, Math.sin(ang) * r);
    }

    /** A sigil's current centre: mutter wander → settle into its slot. */
    private Vec3 sigilAt(int i, float t) {
        // Until castFrom is filled on the tick age == mutterEnd, sigils keep wandering. A render
        // frame between mutterEnd and that tick therefore falls back to mutterAt rather than
        // lerping from null.
        if (t <= mutterEnd || castFrom[i] == null) return mutterAt(i, t);
        // k runs from 0 to 1 across the cast and stays at 1 afterwards, so after castEnd the sigil
        // simply follows its orbiting slot.
        float k = clamp01((t - mutterEnd) / (float) (castEnd - mutterEnd));
        float ease = k * k * (3F - 2F * k);   // smoothstep
        return castFrom[i].lerp(slotAt(i, t), ease);
    }

    /**
     * Each sigil's own face axis, blended from its mutter tilt toward pointing
     * at the head during the cast.
     */
    private Vec3 sigilAxis(int i, float t) {
        // The tilt is a rotation in the XY plane: tilt 0 gives straight up, and 1.45 gives nearly
        // horizontal.
        Vec3 own = new Vec3(Math.sin(TILT[i]), Math.cos(TILT[i]), 0.0);
        if (t <= mutterEnd || castFrom[i] == null) return own.normalize();
        Vec3 at = sigilAt(i, t);
        Vec3 look = head().subtract(at);
        // This guards against normalising a zero vector when a sigil sits on the head point.
        if (look.lengthSqr() < 1e-6) return own.normalize();
        float k = clamp01((t - mutterEnd) / (float) (castEnd - mutterEnd));
        // Blends from the sigil's own tilt toward facing the head at the same smoothness as k.
        // Because this is linear, not smoothstep, the face turns slightly ahead of the motion.
        return own.normalize().scale(1F - k).add(look.normalize().scale(k)).normalize();
    }

    private float sigilRadius(int i, float t) {
        float base = (float) (headR() * (0.80 + i * 0.08));
        // Sigils open over the first half of the mutter. For example, with mutterEnd 18 they reach
        // full size at t = 9.
        float open = clamp01(t / (mutterEnd * 0.5F));
        int crush = crushAt(i);
        if (t < crush - DRAW_TICKS) return base * open;
        // Shrinks over the last DRAW_TICKS before its crush.
        float k = clamp01((t - (crush - DRAW_TICKS)) / (float) DRAW_TICKS);
        // At the crush tick the radius is 34% of its full size, and it stays there afterwards.
        return base * open * (1F - 0.66F * k);
    }

    /** 0 = whole, 1 = unravelled — drives each sigil's tear-open and the fade. */
    private float unravel(float t) {
        if (t <= unravelStart) return 0F;
        return clamp01((t - unravelStart) / (float) unravelTicks);
    }

    @Override
    protected void onTick() {
        // The age == 1 block runs once. It assumes age starts counting at 1 before the first
        // onTick.
        if (age == 1) {
            sound(source, SoundEvents.ELDER_GUARDIAN_CURSE, 0.7F, 1.25F);
            sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.55F, 0.5F);
            // The caster channels until shortly after the cast.
            channelSelf(castEnd + 6F);
        }

        if (age <= mutterEnd) {
            gatherSelf(0.45F);
            // The mutter — quiet, low notes, sparse.
            if (age % 5 == 0) {
                sound(source.add(0, 0.6, 0), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(),
                        0.32F, 0.5F + (age % 3) * 0.06F);
                sound(source.add(0, 0.6, 0), SoundEvents.AMETHYST_BLOCK_PLACE, 0.22F, 0.7F);
            }
            // Two motes per tick are spawned, each on a randomly chosen sigil, so the trio
            // sparkles unevenly.
            for (int i = 0; i < 2; i++) {
                int s = rnd.nextInt(SIGILS);
                Vec3 at = mutterAt(s, age).add(jitter(0.12));
                mote(at, jitter(0.02), 9 + rnd.nextInt(5), 0.045F, VIOLET, SICK_GREEN, 0F, 0.95F);
            }
            // This captures the start points of the cast glide. It must happen on exactly this
            // tick, because sigilAt and sigilAxis read castFrom from here on.
            if (age == mutterEnd) {
                for (int i = 0; i < SIGILS; i++) castFrom[i] = mutterAt(i, age);
                sound(source, SoundEvents.EVOKER_CAST_SPELL, 0.75F, 1.35F);
                sound(source, SoundEvents.VEX_CHARGE, 0.6F, 1.2F);
            }
            // Returning here keeps crush and unravel logic out of the mutter.
            return;
        }

        if (age <= castEnd) {
            // The seating — soft clicks and motes along the sigils.
            if (age % 4 == 0) {
                sound(head(), SoundEvents.GLASS_PLACE, 0.35F, 1.6F + (age % 3) * 0.1F);
            }
            for (int i = 0; i < SIGILS; i++) {
                // Each tick feeds only one sigil in rotation, because age % 3 selects which one.
                if (age % SIGILS == i) {
                    Vec3 at = sigilAt(i, age);
                    mote(at.add(jitter(0.08)), jitter(0.02), 8, 0.04F, VIOLET, VIOLET_DEEP, 0F, 0.94F);
                }
            }
            if (age == castEnd) {
                sound(head(), SoundEvents.ILLUSIONER_CAST_SPELL, 0.65F, 1.4F);
                sound(head(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.5F, 0.65F);
            }
            return;
        }

        // The crush.
        for (int i = 0; i < SIGILS; i++) {
            // This fires DRAW_TICKS ahead of the crush, in step with the shrink in sigilRadius and
            // the bead in drawTheft.
            if (age == crushAt(i) - DRAW_TICKS) {
                // The sigil is seen coming — a draw-note ahead of the close.
                sound(head(), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.55F, 0.55F + i * 0.08F);
                sound(head(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.35F, 0.7F + i * 0.15F);
            }
            // The crushed flag keeps each sigil's burst to a single firing even if age repeats a
            // crush tick.
            if (age == crushAt(i) && !crushed[i]) {
                crushed[i] = true;
                crushFlash[i] = 1F;
                Vec3 at = sigilAt(i, age);
                // The shard frame is frozen at the crush, so shards keep flying in the plane the
                // sigil faced when it broke.
                shards[i] = frame(sigilAxis(i, age));   // the break throws out along its own face
                sound(at, SoundEvents.BONE_BLOCK_BREAK, 0.7F, 0.85F + i * 0.12F);
                sound(at, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.5F, 1.3F + i * 0.1F);
                // Only the last sigil actually strikes the target; the earlier crushes only shake
                // nearby players.
                if (i == SIGILS - 1) {
                    // The last sigil shrieks and strikes the target.
                    sound(at, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.75F, 1.25F);
                    strikeTarget(1.4F, React.WOOZY);
                    traumaNear(0.75F, 24);
                } else {
                    traumaNear(0.35F, 22);   // a crunch reads as a hit even when it crushes nothing
                }
                for (int k = 0; k < 14; k++) {
                    Vec3 out = jitter(1.0).normalize();
                    mote(at, out.scale(0.08 + rnd.nextDouble() * 0.16),
                            12 + rnd.nextInt(8), 0.05F, k % 3 == 0 ? BONE_HOT : SICK_GREEN, GREEN_DEEP,
                            0.01F, 0.93F);
                }
            }
        }
        // Hold the target until the unravel; each flash decays on every tick but its own crush tick.
        if (age < unravelStart) pressTarget(0.35F);
        for (int i = 0; i < SIGILS; i++) {
            // The flash stays at 1 on its own crush tick, then decays by 18% a tick. It drops
            // below the 0.03 draw threshold after about 18 ticks.
            if (age != crushAt(i)) crushFlash[i] *= 0.82F;
        }

        // The silence.
        if (age > unravelStart) {
            if (age == unravelStart + 1) {
                sound(head(), SoundEvents.CANDLE_EXTINGUISH, 0.5F, 0.8F);
                sound(head(), SoundEvents.BEACON_DEACTIVATE, 0.4F, 1.6F);
            }
            if (age % 3 == 0) {
                // Dim motes sinking away from the sigils.
                int i = rnd.nextInt(SIGILS);
                Vec3 at = sigilAt(i, age).add(jitter(headR() * 0.7));
                mote(at, new Vec3(0, -0.02, 0).add(jitter(0.02)),
                        14 + rnd.nextInt(8), 0.04F, GREEN_DEEP, VIOLET_DEEP, 0.004F, 0.96F);
            }
        }
    }

    /** Two unit vectors spanning a sigil's face, perpendicular to its axis. */
    private static Vec3[] frame(Vec3 axis) {
        Vec3 a = axis.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : axis.normalize();
        // The reference is swapped for X when the axis is near vertical, so the cross product
        // never degenerates.
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[] {u, v};
    }

    /**
     * One sigil, drawn on its face: a polygon rim of bars, the style's inner
     * marks and a faint core disc. {@code tear} (0..1) pushes the rim edges
     * outward and fades the marks; {@code alpha} carries the fade.
     */
    private void drawSigil(VertexConsumer buffer, Vec3 cam, Vec3 c, Vec3 axis, float radius,
                           int sides, int style, double rot, float alpha, float tear) {
        // Returning early here skips emitting geometry for sigils that are too small or too faint
        // to see.
        if (radius <= 0.02F || alpha <= 0.01F) return;
        Vec3[] f = frame(axis);
        Vec3 u = f[0], v = f[1];
        float bar = radius * 0.085F;

        Vec3[] corner = new Vec3[sides];
        for (int i = 0; i < sides; i++) {
            double ang = rot + (2 * Math.PI / sides) * i;
            corner[i] = c.add(u.scale(Math.cos(ang) * radius)).add(v.scale(Math.sin(ang) * radius));
        }

        // The rim — each edge is pushed outward and sheared as the tear climbs.
        for (int i = 0; i < sides; i++) {
            Vec3 a = corner[i];
            Vec3 b = corner[(i + 1) % sides];
            if (tear > 0.001F) {
                Vec3 mid = a.add(b).scale(0.5);
                Vec3 out = mid.subtract(c);
                out = out.lengthSqr() < 1e-6 ? u : out.normalize();
                // At tear 1 each edge has moved 2.2 radii outward, and its ends are sheared in
                // opposite directions along u.
                Vec3 push = out.scale(tear * radius * 2.2);
                Vec3 twist = u.scale(tear * radius * 0.5);
                a = a.add(push).add(twist);
                b = b.add(push).subtract(twist);
            }
            FxGeometry.cylinder(buffer, cam, a, b, bar, bar, 5, VIOLET_DEEP, VIOLET, alpha, alpha);
            FxGeometry.cylinder(buffer, cam, a, b, bar * 0.4F, bar * 0.4F, 4, VIOLET, BONE, alpha, alpha);
        }
        // At tear 0.35 the mark alpha would already be down to 12.5%, so the marks and core are
        // simply skipped from here on.
        if (tear > 0.35F) return;   // past this only the rim is drawn
        float markAlpha = alpha * (1F - tear * 2.5F);
        if (markAlpha <= 0.01F) return;

        // The face's own marks — the style is what tells the three sigils apart.
        switch (style) {
            case STYLE_BARBS -> {
                for (int i = 0; i < sides; i++) {
                    Vec3 in = c.subtract(corner[i]);
                    in = in.lengthSqr() < 1e-6 ? u : in.normalize();
                    Vec3 base = corner[i].add(in.scale(radius * 0.12));
                    FxGeometry.shard(buffer, cam, base, base.add(in.scale(radius * 0.52)),
                            bar * 1.5F, SICK_GREEN, BONE, markAlpha);
                }
            }
            case STYLE_CROSS -> {
                for (int i = 0; i < 2; i++) {
                    Vec3 d = i == 0 ? u : v;
                    FxGeometry.cylinder(buffer, cam, c.subtract(d.scale(radius * 0.92)),
                            c.add(d.scale(radius * 0.92)), bar * 0.7F, bar * 0.7F, 5,
                            SICK_GREEN, GREEN_DEEP, markAlpha, markAlpha);
                }
            }
            case STYLE_TICKS -> {
                int ticks = sides * 2;
                for (int i = 0; i < ticks; i++) {
                    double ang = rot * -1.4 + (2 * Math.PI / ticks) * i;
                    Vec3 out = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
                    FxGeometry.cylinder(buffer, cam, c.add(out.scale(radius * 0.46)),
                            c.add(out.scale(radius * 0.66)), bar * 0.6F, bar * 0.4F, 4,
                            SICK_GREEN, GREEN_DEEP, markAlpha, markAlpha);
                }
            }
            default -> { }
        }

        // The core — a faint disc at the centre.
        FxGeometry.disc(buffer, cam, c, axis, radius * 0.30F, sides * 2,
                GREEN_DEEP, VIOLET_DEEP, 0.22F * markAlpha, 0F);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float tear = unravel(t);
        for (int i = 0; i < SIGILS; i++) {
            Vec3 c = sigilAt(i, t);
            Vec3 axis = sigilAxis(i, t);
            float r = sigilRadius(i, t);
            // Sigils fade from 0.75 to 0.20 alpha across the unravel before the global fade
            // applies.
            float alpha = (0.75F - tear * 0.55F) * fade;
            // The loop index doubles as the style, so sigil i uses STYLE_BARBS, STYLE_CROSS or
            // STYLE_TICKS in order.
            drawSigil(buffer, cam, c, axis, r, SIDES[i], i, t * SPIN[i], alpha, tear);
            drawTheft(buffer, cam, camLeft, camUp, i, t, c);
        }
        // During the mutter, faint tethers run from the caster to each sigil.
        if (t <= mutterEnd) {
            float k = clamp01(t / (float) mutterEnd);
            for (int i = 0; i < SIGILS; i++) {
                Vec3 c = sigilAt(i, t);
                FxGeometry.cylinder(buffer, cam, source.add(0, 0.25, 0), c, 0.012F, 0.02F, 4,
                        VIOLET_DEEP, VIOLET, 0.10F * k * fade, 0.28F * k * fade);
            }
        }
    }

    /**
     * Per sigil: over the last ticks before its crush, a bead arcs from the
     * head to the sigil and its jaws close; on the crush it flashes and throws
     * shards.
     */
    private void drawTheft(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           int i, float t, Vec3 sigil) {
        int crush = crushAt(i);
        // k is 0 until DRAW_TICKS before the crush, then reaches 1 on the crush tick and stays
        // there.
        float k = clamp01((t - (crush - DRAW_TICKS)) / (float) DRAW_TICKS);

        // The pull — a curved bead from the head toward this sigil.
        if (k > 0 && t <= crush) {
            Vec3 h = head();
            Vec3 bow = h.lerp(sigil, 0.5).add(0, headR() * 0.45, 0);   // up-arc
            // Quadratic bezier h → bow → sigil, advanced by k.
            double a = (1 - k) * (1 - k);
            double b = 2 * (1 - k) * k;
            double c = k * k;
            Vec3 bead = h.scale(a).add(bow.scale(b)).add(sigil.scale(c));
            FxGeometry.cylinder(buffer, cam, h, bead, (float) (headR() * 0.030),
                    (float) (headR() * 0.05), 5, BONE, BONE_HOT, 0.25F * fade, 0.55F * fade);
            FxGeometry.sphereBand(buffer, cam, bead, new Vec3(0, 1, 0), (float) (headR() * 0.16),
                    -1.57F, 1.57F, 3, 9, BONE, BONE_HOT, 0.65F * fade, 0.85F * fade);
        }

        // The jaws close during the draw and linger while the crush flash lasts.
        if (k > 0 && (t <= crush || crushFlash[i] > 0.03F)) {
            drawJaws(buffer, cam, i, sigil, sigilAxis(i, t), sigilRadius(i, t), crushFlash[i], k);
        }

        // And the sigil that struck shatters.
        if (crushFlash[i] > 0.03F) {
            float f = crushFlash[i];
            // A camera-facing ring that widens as the flash decays.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, sigil,
                    (float) (headR() * (0.30 + (1 - f) * 1.5)), (float) (headR() * 0.10),
                    SICK_GREEN, 0.6F * f * fade, 22);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, sigil.x, sigil.y, sigil.z,
                    0.20F * f, 0.06F * f, 6, SICK_GREEN, BONE_HOT, 0.28F * f * fade, t * 0.3F);
            // The shards fly outward in the sigil's face plane.
            Vec3[] fr = shards[i];
            if (fr != null) {
                // thrown grows from 0 to 1 as the flash decays, carrying the shards outward.
                double thrown = 1 - f;
                for (int s = 0; s < SHARDS; s++) {
                    double ang = (2 * Math.PI / SHARDS) * s;
                    Vec3 out = fr[0].scale(Math.cos(ang)).add(fr[1].scale(Math.sin(ang)));
                    FxGeometry.shard(buffer, cam,
                            sigil.add(out.scale(headR() * 0.12 * thrown * 3.0)),
                            sigil.add(out.scale(headR() * (0.18 + 0.75 * thrown))),
                            (float) (headR() * 0.055F), BONE_HOT, SICK_GREEN, 0.9F * f * fade);
                }
            }
        }
    }

    /**
     * A sigil's jaws: JAWS teeth running from an outer rim toward a hub that
     * closes in with {@code draw}, skewed by the draw and the crush flash.
     */
    private void drawJaws(VertexConsumer buffer, Vec3 cam, int i, Vec3 sigil, Vec3 axis,
                          float r, float f, float draw) {
        Vec3[] fr = frame(axis);
        float shut = 1F - f;
        float bar = (float) (headR() * 0.05);
        // The jaws' alpha follows whichever is stronger, the draw or the crush flash.
        float a = 0.85F * Math.max(draw * 0.8F, f) * fade;
        if (a <= 0.02F) return;
        // Teeth run from the rim toward a hub that shrinks from the rim to a small closed size.
        double rim = Math.max(r * 1.25, headR() * 0.34);
        double bite = headR() * (0.05 + 0.22 * shut);
        // The hub moves linearly from the rim (at draw 0) in to the bite radius (at draw 1).
        double gap = rim * (1 - draw) + bite * draw;
        // Per-sigil angular offset.
        double offset = SPIN[i] * 3.0;
        for (int j = 0; j < JAWS; j++) {
            double ang = offset + (2 * Math.PI / JAWS) * j;
            // The inner end lags the outer end, so the teeth spiral as they close.
            double skew = ang - 0.55 * f - 0.45 * draw;
            Vec3 outer = fr[0].scale(Math.cos(ang)).add(fr[1].scale(Math.sin(ang)));
            Vec3 inner = fr[0].scale(Math.cos(skew)).add(fr[1].scale(Math.sin(skew)));
            FxGeometry.cylinder(buffer, cam, sigil.add(outer.scale(rim)), sigil.add(inner.scale(gap)),
                    bar * 0.60F, bar * 1.4F, 4, GREEN_DEEP, SICK_GREEN, a * 0.5F, a);
        }
    }
}
