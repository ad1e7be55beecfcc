package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Item Embargo.
 *
 * <p>A gilded red mark is drawn stroke by stroke in front of the caster, flies to the
 * item held at the target's flank, stamps it and locks an iron cage around it. Three
 * beats on a {@link #SPEC_TICKS}-tick spec clock:</p>
 * <ul>
 *   <li><b>Scribe</b> (to {@link #DRAW_END}) — the mark builds its rune-strokes in
 *       sequence, a glowing tip walking each stroke.</li>
 *   <li><b>Flight</b> (to {@link #STAMP_TICK}) — the mark eases to the item and shrinks
 *       to cage size.</li>
 *   <li><b>Cage</b> (to {@link #CAGE_END}) — stamp flash, gold shards and iron puffs,
 *       then eight bars seat around the item and the cage shuts with two hoops; the shut
 *       cage creaks periodically.</li>
 * </ul>
 */
final class EmbargoFx extends AbstractMoveFx {
    private static final int SEAL_BLACK = 0xFF15101A;   // obsidian face
    private static final int SEAL_IRON = 0xFF2A2230;    // dull iron
    private static final int SEAL_RED = 0xFF8E2230;     // deep red
    private static final int RED_GLOW = 0xFFD8414F;     // inner red line
    private static final int STAMP_GOLD = 0xFFE8B84B;   // gilded outer
    private static final int STAMP_PALE = 0xFFFFF0C0;   // gold flare
    private static final int ITEM_HUE = 0xFFD8763A;     // the item
    private static final int ITEM_CORE = 0xFFFFC98A;    // held item's core

    // ---- beats ---------------------------------------------------------------------

    private static final int SPEC_TICKS = 46;
    private static final int DRAW_END = 16;    // the scribe: the mark is built stroke by stroke
    private static final int STAMP_TICK = 28;  // the mark reaches the item, iron impacts
    private static final int CAGE_END = 38;    // the cage is sealed around the item

    // ---- geometry counts -----------------------------------------------------------

    private static final int RIM_EDGES = 8;
    private static final int SQUARE_EDGES = 4;
    private static final int RULE_BARS = 3;
    private static final int STROKES = RIM_EDGES + SQUARE_EDGES + RULE_BARS;
    private static final float STROKE_GROW = 2.4F;     // spec-ticks for one rune-stroke to thread out
    private static final int CAGE_BARS = 8;
    private static final int HOOP_SIDES = 12;
    private static final int SKIRT_SHARDS = 14;        // flare shards from the stamp

    private Vec3 stampAxis;    // stamp facing, frozen at touchdown
    private Vec3 markLaunch;   // where the mark tore off the easel
    private float flash;       // touchdown flash
    private float cageGlow;    // bar-seating and close-lock glow
    private boolean stamped;
    private boolean shut;
    private int barsIn;        // cage bars already clanked in

    EmbargoFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    // ---- beat helpers --------------------------------------------------------------

    /** Spec tick (of {@link #SPEC_TICKS}) → actual age on the instance's clock. */
    private int beat(int specTick) {
        // Rescales a spec tick onto this instance's duration, rounded to whole ticks for comparing
        // with age. With duration 92, DRAW_END (16) becomes 32 and STAMP_TICK (28) becomes 56.
        return Math.round(specTick * duration / (float) SPEC_TICKS);
    }

    /**
     * Unrounded form of beat(), used for the render-time t, which is fractional between ticks.
     */
    private float beatF(int specTick) {
        return specTick * duration / (float) SPEC_TICKS;
    }

    private double bodySize() {
        return Math.max(0.8, targetBox.getSize());
    }

    private float itemR() {
        // The item: small Minecraft-item-sized cube visually (nicely centered in its cage).
        return (float) Math.min(0.45, Math.max(0.11, bodySize() * 0.085));
    }

    /** Where the mark is drawn: just in front of and above the caster. */
    private Vec3 easel() {
        return source.add(dir.scale(0.85 * scale)).add(0.0, 0.18 * scale, 0.0);
    }

    /**
     * Where the held item sits: at the target's flank, a little back from its centre,
     * at about hand height.
     */
    private Vec3 itemSpot() {
        // Uses half the larger horizontal extent of the box, so the item clears the body on either
        // facing.
        double half = Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5;
        Vec3 flank = dir.cross(new Vec3(0.0, 1.0, 0.0));
        // When dir is vertical, the cross product with up is zero, so +X stands in as the flank.
        flank = flank.lengthSqr() < 1e-6 ? new Vec3(1.0, 0.0, 0.0) : flank.normalize();
        double hold = Math.max(0.55, targetBox.getYsize() * 0.38);
        return new Vec3(targetCenter.x, targetBox.minY + hold, targetCenter.z)
                .subtract(dir.scale(half * 0.5))
                .add(flank.scale(half * 0.85 + 0.2));
    }

    /** Cage base: the ring of bar feet and the close-lock hoop. */
    private Vec3 cageBase(float t) {
        Vec3 at = itemSpot();
        float cr = cageRadius(t);
        // The bar feet sit 1.15 cage radii under the item, but never lower than 0.06 above the
        // target's feet.
        return new Vec3(at.x, Math.max(targetBox.minY + 0.06, at.y - cr * 1.15), at.z);
    }

    // ---- timed centres -------------------------------------------------------------

    /** The gilded mark: drawn at the easel, floats to the item on the stamp. */
    private Vec3 markCenter(float t) {
        if (t <= beatF(DRAW_END)) return easel();
        if (stamped || t >= beatF(STAMP_TICK)) return itemSpot().add(0, cageRadius(t) * 1.5, 0);
        // The max(1, …) keeps the divisor positive when the draw and stamp beats round close
        // together on short durations.
        float f = (t - beatF(DRAW_END)) / Math.max(1f, beatF(STAMP_TICK) - beatF(DRAW_END));
        Vec3 from = markLaunch != null ? markLaunch : easel();
        Vec3 to = itemSpot().add(0, cageRadius(t) * 1.5, 0);
        return from.add(to.subtract(from).scale(ease(f)));
    }

    /** The mark's radius: large on the easel, shrinking to cage size in flight. */
    private float markRadius(float t) {
        float big = (float) Math.max(0.75, bodySize() * 0.5) * scale;
        float small = cageRadius(t) * 1.05F;
        if (t <= beatF(DRAW_END)) return big;
        if (t >= beatF(STAMP_TICK)) return small;
        float f = (t - beatF(DRAW_END)) / Math.max(1f, beatF(STAMP_TICK) - beatF(DRAW_END));
        return big + (small - big) * ease(f);
    }

    private float cageRadius(float t) {
        float open = itemR() * 4.4F * scale;   // bars fly in wide
        float closed = itemR() * 2.7F * scale; // then close-lock in tight
        if (t <= beatF(STAMP_TICK)) return open;
        // The cage closes from the open radius, 4.4 item radii, to 2.7 over the cage beat, and
        // then holds at the closed size.
        float f = Math.min(1f, (t - beatF(STAMP_TICK)) / Math.max(1f, beatF(CAGE_END) - beatF(STAMP_TICK)));
        return open + (closed - open) * ease(f);
    }

    /**
     * Smoothstep on an input clamped to 0..1, so callers may pass values outside that range.
     */
    private static float ease(float f) {
        if (f < 0f) f = 0f;
        if (f > 1f) f = 1f;
        return f * f * (3f - 2f * f);
    }

    /** Ticks between consecutive rune-strokes starting, spread over the draw beat. */
    private float strokeStep() {
        // Dividing the draw beat by 16.6 rather than by STROKES lets the last stroke finish inside
        // the scribe. At duration 46 the step is about 0.964 ticks, so stroke 14 starts near 13.5
        // and, with 2.4 ticks to grow, is done near 15.9, before DRAW_END at 16.
        return Math.max(0.05f, beatF(DRAW_END) / 16.6F);
    }

    /** 0..1 how scribed stroke {@code i} already is at time {@code t}. */
    private float scribed(int i, float t) {
        // The 0.5 floor keeps the divisor away from zero when duration is very short.
        float grow = Math.max(0.5f, STROKE_GROW * duration / (float) SPEC_TICKS); // in actual ticks
        float f = (t - i * strokeStep()) / grow;
        return f < 0f ? 0f : Math.min(1f, f);
    }

    /** Ticks between consecutive bars starting to descend. */
    private float cageStep() {
        // The cage beat is split evenly so the eight bars start in sequence. The 0.05 floor keeps
        // the later division defined.
        return Math.max(0.05f, (beatF(CAGE_END) - beatF(STAMP_TICK)) / CAGE_BARS);
    }

    /** 0..1 how seated bar {@code k} already is at time {@code t}. */
    private float barSeated(int k, float t) {
        float start = beatF(STAMP_TICK) + k * cageStep();
        // A bar takes 3 spec ticks to seat, scaled to the instance's clock, with the same 0.5
        // floor as the strokes.
        float seat = Math.max(0.5f, 3.0F * duration / (float) SPEC_TICKS); // actual ticks
        float f = (t - start) / seat;
        return f < 0f ? 0f : Math.min(1f, f);
    }

    /** Two unit vectors spanning the plane perpendicular to {@code axis}. */
    private static Vec3[] planeFrame(Vec3 axis) {
        // A near-zero axis falls back to +Z so that normalize() never gets a zero vector.
        Vec3 a = axis.lengthSqr() < 1e-9 ? new Vec3(0, 0, 1) : axis.normalize();
        // The reference vector switches to +X when the axis is nearly vertical, so the cross
        // product below never collapses toward zero.
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[]{u, v};
    }

    // ---- lifecycle -----------------------------------------------------------------

    @Override
    protected void onTick() {
        // Per-tick decay. 0.8^16 is about 0.028, so the touchdown flash drops below the 0.03
        // render cutoff roughly 16 ticks after the stamp.
        flash *= 0.8F;
        cageGlow *= 0.88F;

        if (age <= beat(DRAW_END)) {
            // === the scribe at the easel ===
            if (age == 1) {
                // The caster's channel runs 4 ticks past the scribe beat, covering the moment of
                // launch.
                channelSelf(beatF(DRAW_END) + 4);
                sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.5F, 0.55F);
                sound(source, SoundEvents.COPPER_PLACE, 0.4F, 0.8F);
            }
            float step = strokeStep();
            // A stroke is counted as started when age crosses a multiple of the step. Comparing
            // with the previous tick plays at most one stroke sound per tick, even when the step
            // is under one tick and several strokes start together.
            int laid = (int) (age / step);
            int wasLaid = (int) ((age - 1) / step);
            // Capping at STROKES stops sounds for stroke indices past the last drawn stroke.
            if (laid != wasLaid && laid <= STROKES) {
                sound(easel(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.24F, 0.8F + laid * 0.055F);
                Vec3 e = easel();
                for (int i = 0; i < 2; i++) {
                    mote(e.add(jitter(markRadius(age))), jitter(0.02), 8, 0.035F,
                            STAMP_GOLD, SEAL_RED, 0F, 0.93F);
                }
            }
            return;
        }
        if (age <= beat(STAMP_TICK)) {
            // === launch + flight ===
            if (markLaunch == null) {
                markLaunch = easel();
                thrustSelf(0F);
                sound(source, SoundEvents.WIND_CHARGE_THROW, 0.5F, 0.75F);
                sound(source, SoundEvents.CHAIN_PLACE, 0.45F, 0.7F);
            }
            if (age % 3 == 0) {
                sound(markCenter(age), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.18F, 1.6F);
                mote(markCenter(age).add(jitter(0.2)), jitter(0.02), 7, 0.035F,
                        SEAL_RED, RED_GLOW, 0F, 0.92F);
            }
            return;
        }
        // Touchdown runs exactly once. The code then falls through so the first bar can clank on
        // the same tick.
        if (!stamped) {
            // === touchdown: the iron hits the item ===
            stamped = true;
            flash = 1f;
            Vec3 at = itemSpot();
            sound(at, SoundEvents.ANVIL_LAND, 0.95F, 1.45F);
            sound(at, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.7F, 0.55F);
            sound(at, SoundEvents.COPPER_HIT, 0.6F, 0.7F);
            traumaNear(0.10F, 16);
            strikeTarget(0.4F, React.COWER); // hard cower at the brand
            for (int i = 0; i < 18; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.3)).normalize();
                mote(at.add(out.scale(0.1)), out.scale(0.05 + rnd.nextDouble() * 0.09),
                        12 + rnd.nextInt(8), 0.05F, STAMP_GOLD, STAMP_PALE, 0.004F, 0.94F);
            }
            // iron puffs at the impact
            for (int i = 0; i < 5; i++) {
                puff(at.add(jitter(0.25)), jitter(0.02).add(0, 0.015, 0), 20, 0.2F, 0.025F, SEAL_IRON, 0.22F);
            }
        }
        if (age <= beat(CAGE_END)) {
            // === bars clank into place ===
            int want = (int) Math.floor((age - beat(STAMP_TICK)) / cageStep()) + 1;
            // A while loop rather than an if, so several bars are caught up in one tick when
            // cageStep is under one tick. It never counts past CAGE_BARS.
            while (barsIn < Math.min(CAGE_BARS, want)) {
                sound(itemSpot(), SoundEvents.CHAIN_PLACE, 0.38F, 1.15F + barsIn * 0.06F);
                cageGlow = 1f;
                barsIn++;
            }
        } else if (!shut) {
            shut = true;
            cageGlow = 1f;
            sound(itemSpot(), SoundEvents.CHAIN_HIT, 0.8F, 0.7F);
            sound(itemSpot(), SoundEvents.COPPER_BULB_TURN_OFF, 0.55F, 0.65F);
            traumaNear(0.06F, 14);
        }
        // Once shut, the cage creaks every 12 ticks and lifts the glow to at least half.
        if (shut && age % 12 == 0) {
            // periodic creak of the shut cage
            sound(itemSpot(), SoundEvents.CHAIN_HIT, 0.2F, 1.7F);
            cageGlow = Math.max(cageGlow, 0.5F);
        }
    }

    // ---- render --------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 center = markCenter(t);
        // The stamp facing is taken once, on the first frame at or past the stamp beat, from that
        // frame's camera. Before that the mark always faces the camera. If the camera sits on the
        // mark centre, dir is used instead.
        if (stampAxis == null && t >= beatF(STAMP_TICK)) {
            Vec3 lock = cam.subtract(center);
            stampAxis = lock.lengthSqr() < 1e-6 ? dir : lock.normalize();
        }
        Vec3 axis = stampAxis != null ? stampAxis : cam.subtract(center);
        // The mark is pushed back along its axis in proportion to flash, so it punches in at
        // touchdown and eases back as flash decays.
        center = center.subtract(axis.normalize().scale(0.25 * flash)); // punch into the target on touchdown
        Vec3[] f = planeFrame(axis);
        float r = markRadius(t);
        float w = r * 0.075F; // stroke thickness
        // Oscillates between 0.3 and 1.0 and pulses the red vein and item glow.
        float breathe = 0.65F + 0.35F * (float) Math.sin(t * 0.18);

        // the rune-strokes, drawn in sequence (gold casing, red vein)
        for (int i = 0; i < STROKES; i++) {
            float made = scribed(i, t);
            if (made <= 0.01F) continue;
            Vec3[] ends = strokeEnds(i, center, f[0], f[1], r);
            Vec3 a = ends[0];
            // The stroke is drawn from its start point out to the fraction that has been scribed,
            // so it threads out from one end.
            Vec3 b = ends[0].add(ends[1].subtract(ends[0]).scale(made));
            FxGeometry.cylinder(buffer, cam, a, b, w * 1.45F, w * 1.45F, 6,
                    STAMP_GOLD, STAMP_GOLD, 0.26F * fade, 0.26F * fade);
            FxGeometry.cylinder(buffer, cam, a, b, w * 0.55F, w * 0.55F, 5,
                    SEAL_RED, RED_GLOW, 0.3F * breathe * fade, 0.34F * breathe * fade);
            // The tip is shown only while the stroke is still growing.
            if (made < 0.99F) {
                // the quill tip walking the stroke
                FxGeometry.sphereBand(buffer, cam, b, new Vec3(0, 1, 0), w * 2.2F,
                        -1.57F, 1.57F, 2, 8, STAMP_PALE, STAMP_GOLD, 0.7F * fade, 0.4F * fade);
            }
        }

        if (flash > 0.03F) {
            // gold flare shards flung from the sealing mark
            float out0 = r * 0.95F, out1 = r * (1.1F + 1.9F * (1 - flash));
            for (int i = 0; i < SKIRT_SHARDS; i++) {
                // 0.4487989505128276 is 2π/14, which spaces the SKIRT_SHARDS evenly around the
                // full circle. The 0.19 only rotates the whole fan.
                double a = i * 0.4487989505128276 + 0.19;
                Vec3 out = f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
                FxGeometry.shard(buffer, cam, center.add(out.scale(out0)), center.add(out.scale(out1)),
                        r * 0.06F, STAMP_PALE, STAMP_GOLD, 0.75F * flash * fade);
            }
        }

        // the held item's glow
        if (t >= beatF(DRAW_END)) {
            Vec3 at = itemSpot();
            float ir = itemR() * scale;
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), ir * 1.6F,
                    -1.57F, 1.57F, 2, 10, ITEM_HUE, ITEM_CORE, 0.22F * breathe * fade, 0.3F * breathe * fade);
        }

        if (t >= beatF(STAMP_TICK)) {
            float cr = cageRadius(t);
            Vec3 base = cageBase(t);
            float h = cr * 2.3F;
            float rim = 0.22F + 0.5F * cageGlow;
            float gauge = itemR() * 0.12F * scale; // thin iron stakes
            for (int k = 0; k < CAGE_BARS; k++) {
                float seat = barSeated(k, t);
                if (seat <= 0.01F) continue;
                // The eight bars sit π/4 apart; the 0.2 offset rotates the whole ring.
                double a = k * (Math.PI / 4) + 0.2;
                // An unseated bar hangs up to 1.1 cage radii above its foot and drops onto the
                // ring as seat goes from 0 to 1.
                Vec3 foot = MoveFxDraw.onFlatRing(base, cr, a).add(0, (1 - seat) * cr * 1.1, 0);
                FxGeometry.cylinder(buffer, cam, foot, foot.add(0, h, 0), gauge, gauge, 5,
                        SEAL_RED, RED_GLOW, rim * fade, rim * 0.6F * fade);
            }
            if (shut) {
                float hoopR = itemR() * 0.11F * scale;
                hoop(buffer, cam, base, cr, hoopR, RED_GLOW, rim * 0.8F * fade);
                hoop(buffer, cam, base.add(0, h, 0), cr, hoopR, RED_GLOW, rim * 0.8F * fade);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 center = markCenter(t);
        Vec3 axis = stampAxis != null ? stampAxis : cam.subtract(center);
        center = center.subtract(axis.normalize().scale(0.25 * flash));
        Vec3[] f = planeFrame(axis);
        float r = markRadius(t);
        float w = r * 0.075F;
        // the mark's dark seal on the item's face once stamped
        if (stamped && stampAxis != null) {
            Vec3 face = itemSpot().add(stampAxis.scale(itemR() * 1.05));
            FxGeometry.disc(fog, cam, face, stampAxis, r * 0.9F, 20,
                    SEAL_BLACK, SEAL_IRON, 0.88F * fade, 0.55F * fade);
        }
        // the dark core of each rune-stroke
        for (int i = 0; i < STROKES; i++) {
            float made = scribed(i, t);
            if (made <= 0.01F) continue;
            Vec3[] ends = strokeEnds(i, center, f[0], f[1], r);
            Vec3 a = ends[0];
            Vec3 b = ends[0].add(ends[1].subtract(ends[0]).scale(made));
            FxGeometry.cylinder(fog, cam, a, b, w, w, 6, SEAL_BLACK, SEAL_IRON, 0.92F * fade, 0.92F * fade);
        }
        // the held item's body as a rough boulder
        if (t >= beatF(DRAW_END)) {
            Vec3 at = itemSpot();
            float ir = itemR() * scale;
            FxGeometry.boulder(fog, cam, at, ir, ir * 1.15F, ir, 0.18F,
                    71L, t * 0.012, ITEM_HUE, 0xFF5A2A10, 0.95F * fade);
        }
        if (t >= beatF(STAMP_TICK)) {
            float cr = cageRadius(t);
            Vec3 base = cageBase(t);
            float h = cr * 2.3F;
            float gauge = itemR() * 0.20F * scale;
            for (int k = 0; k < CAGE_BARS; k++) {
                float seat = barSeated(k, t);
                if (seat <= 0.01F) continue;
                double a = k * (Math.PI / 4) + 0.2;
                Vec3 foot = MoveFxDraw.onFlatRing(base, cr, a).add(0, (1 - seat) * cr * 1.1, 0);
                FxGeometry.cylinder(fog, cam, foot, foot.add(0, h, 0), gauge, gauge, 5,
                        SEAL_BLACK, SEAL_IRON, 0.95F * fade, 0.88F * fade);
            }
            if (shut) {
                float hoopR = itemR() * 0.18F * scale;
                hoop(fog, cam, base, cr, hoopR, SEAL_BLACK, 0.95F * fade);
                hoop(fog, cam, base.add(0, h, 0), cr, hoopR, SEAL_BLACK, 0.95F * fade);
            }
        }
    }

    /** Closed hoop: segments joining points on a flat ring (bottom and top of the cage). */
    private static void hoop(VertexConsumer buffer, Vec3 cam, Vec3 center, float radius, float width, int color,
            float alpha) {
        Vec3 prev = MoveFxDraw.onFlatRing(center, radius, 0.0);
        // Running i up to HOOP_SIDES ends back at angle 2π, which closes the ring onto its first
        // point.
        for (int i = 1; i <= HOOP_SIDES; i++) {
            Vec3 next = MoveFxDraw.onFlatRing(center, radius, i * (2 * Math.PI / HOOP_SIDES));
            FxGeometry.cylinder(buffer, cam, prev, next, width, width, 4, color, color, alpha, alpha);
            prev = next;
        }
    }

    /**
     * Stroke endpoints (plain geometry — the mark's letters): 8 rim edges, 4 inner
     * square edges, 3 horizontal rules. Each reads as a gilded-and-vein rune stroke once
     * {@link #scribed} walks it in.
     */
    private static Vec3[] strokeEnds(int i, Vec3 center, Vec3 u, Vec3 v, float r) {
        if (i < RIM_EDGES) {
            // The rim strokes form an octagon whose corners are offset by π/8, so its edges are
            // not axis-aligned.
            double a0 = i * (Math.PI / 4) + Math.PI / 8;
            double a1 = a0 + Math.PI / 4;
            return new Vec3[] {
                    center.add(u.scale(Math.cos(a0) * r)).add(v.scale(Math.sin(a0) * r)),
                    center.add(u.scale(Math.cos(a1) * r)).add(v.scale(Math.sin(a1) * r)) };
        }
        if (i < RIM_EDGES + SQUARE_EDGES) {
            int k = i - RIM_EDGES;
            // The inner square uses corners at 0.62 r, starting at π/4.
            double s = r * 0.62;
            double a0 = k * (Math.PI / 2) + Math.PI / 4;
            double a1 = a0 + Math.PI / 2;
            return new Vec3[] {
                    center.add(u.scale(Math.cos(a0) * s)).add(v.scale(Math.sin(a0) * s)),
                    center.add(u.scale(Math.cos(a1) * s)).add(v.scale(Math.sin(a1) * s)) };
        }
        int k = i - RIM_EDGES - SQUARE_EDGES;
        // With RULE_BARS at 3, the rules sit at -0.26 r, 0 and +0.26 r. The middle rule (k == 1
        // under integer division) is longer, with a half-length of 0.58 r against 0.44 r.
        double y = (k - (RULE_BARS - 1) / 2F) * r * 0.26;
        double half = r * (k == (RULE_BARS - 1) / 2 ? 0.58 : 0.44);
        return new Vec3[] { center.add(u.scale(-half)).add(v.scale(y)), center.add(u.scale(half)).add(v.scale(y)) };
    }
}
