package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Self charge effect: a barrel-shaped cell around the caster that fills in
 * five graduated steps, spills violet over its brim, seals with a lid flash
 * and then holds with crackling arcs until the effect ends.
 *
 * <p>Phases: crawl (rods climb the wall), fill (graduations light one by
 * one), seal (overflow and lid flash), hold (quiet arcs and sparks). A dark
 * casing layer is drawn behind the bright core.</p>
 */
final class ChargeFx extends AbstractSelfFx {

    // ---- palette --------------------------------------------------------
    private static final int HOT_WHITE = 0xFFFFFDE8;
    private static final int SPARK_YELLOW = 0xFFFFE85C;
    private static final int AMBER = 0xFFFFB627;
    private static final int VIOLET_SPILL = 0xFFB47CFF;
    private static final int DEEP_VIOLET = 0xFF5B2FA8;
    private static final int DARK_CELL = 0xFF14161E;
    private static final int CASING = 0xFF2A2E3C;

    // ---- phase ends in ticks at the nominal 44-tick duration -------------
    private static final int NOMINAL = 44;
    private static final int CRAWL_END = 14;
    private static final int FILL_END = 30;
    private static final int SEAL_END = 38;
    private static final int HOLD_END = 44;

    // ---- geometry counts -------------------------------------------------
    private static final int NOTCHES = 5;
    private static final int RIBS = 8;
    private static final int SPILLS = 6;
    private static final int CRAWLERS = 4;

    private static final int BARREL_SIDES = 14;
    private static final int TUBE_SIDES = 4;
    private static final int SPILL_POINTS = 7;
    private static final int HOOP_SEGS = 18;
    private static final int HOOP_TUBE = 3;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int crawlEnd;
    private final int fillEnd;
    private final int sealEnd;
    private final int endTick;

    /** Caster heading (horizontal); the rib directions turn with it. */
    private Vec3 face = new Vec3(0, 0, 1);
    /** Graduations already lit: 0 = none, NOTCHES = full. */
    private int filled;
    /** Plasma slosh kick, decaying 1 -> 0. */
    private float slosh;
    /** Lid flash after the seal, decaying. */
    private float lidFlash;
    /** The seal has happened. */
    private boolean sealed;
    /** Re-randomised on cadence so held arcs writhe. */
    private long arcSeed;

    ChargeFx(Entity owner, Vec3 anchor, float scale, int duration) {
        super(owner, anchor, scale, duration);
        this.crawlEnd = beat(CRAWL_END);
        // Each later phase keeps a minimum length, so the fill window is never under 10 ticks and
        // seal and hold are never under 4. With duration 22 this gives crawl 7, fill 17 (not 15),
        // seal 21 (not 19) and end 25 (not 22), so the phases can run past the requested duration.
        this.fillEnd = Math.max(crawlEnd + 10, beat(FILL_END));
        this.sealEnd = Math.max(fillEnd + 4, beat(SEAL_END));
        this.endTick = Math.max(sealEnd + 4, beat(HOLD_END));
    }

    private int beat(int nominal) {
        // Scales a tick mark on the 44-tick timeline to this effect's duration. For example, with
        // duration 22, CRAWL_END 14 becomes round(14 * 22 / 44) = 7. The floor of 1 keeps crawlEnd
        // nonzero, because onTick and drawCrawl divide by it.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    // ---- geometry helpers -------------------------------------------------

    private float cellRadius() {
        return (float) Math.max(0.55, Math.max(body().getXsize(), body().getZsize()) * 0.7);
    }

    private float barrelHeight() {
        return (float) (height() * 1.18);
    }

    private Vec3 floor() {
        return feet().add(0, 0.04, 0);
    }

    private Vec3 brim() {
        return floor().add(0, barrelHeight(), 0);
    }

    /** Fill fraction 0..1 from the lit graduations, plus a slosh wobble. */
    private float level(float t) {
        if (t <= crawlEnd) return 0f;
        float base = (float) filled / NOTCHES;
        // Past the fill window the cell reads full even if the fifth notch never lit.
        if (t > fillEnd) base = 1f;
        // The slosh adds at most ±0.055 to the fill fraction and dies out as slosh decays. clamp01
        // keeps the surface between the floor and the brim.
        float sloshPhase = slosh * 0.055f * (float) Math.sin((t - crawlEnd) * 1.1);
        return clamp01(base + sloshPhase);
    }

    private Vec3 surface(float t) {
        return floor().add(0, barrelHeight() * level(t), 0);
    }

    /** Horizontal radial direction for rib i (staves + spill fan use these). */
    private Vec3 ribDir(int i) {
        // The steps are 45 degrees starting from the caster heading, so 8 consecutive indices
        // cover the circle once. Larger indices wrap around; ribDir(9) equals ribDir(1).
        double a = Math.atan2(face.z, face.x) + (Math.PI / 4.0) * i;
        return new Vec3(Math.cos(a), 0, Math.sin(a));
    }

    // ---- tick simulation --------------------------------------------------

    @Override
    protected void onTick() {
        updateFace();
        slosh *= 0.80f;
        lidFlash *= 0.84f;
        // Re-roll the held-arc seed every other tick so they writhe.
        if (age % 2 == 0) arcSeed = rnd.nextLong();

        // Each phase branch returns, so only one phase's behaviour runs per tick.
        if (age <= crawlEnd) {
            // Brace strength ramps from 0.35 to 0.8 across the crawl. This division relies on
            // crawlEnd being at least 1.
            braceSelf(0.35f + 0.45f * ((float) age / crawlEnd));
            if (age == 1) {
                channelSelf(fillEnd);
                sound(feet(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.45f, 0.95f);
                sound(feet(), SoundEvents.COPPER_BULB_TURN_ON, 0.4f, 0.85f);
            }
            if (age % 3 == 0) {
                sound(feet(), SoundEvents.LAVA_POP, 0.22f, 1.55f + rnd.nextFloat() * 0.35f);
            }
            // Sparks rise from a ring on the floor near the cell wall.
            Vec3 f = floor();
            for (int i = 0; i < 2; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                double r = cellRadius() * (0.70 + rnd.nextDouble() * 0.30);
                mote(f.add(Math.cos(ang) * r, 0.02, Math.sin(ang) * r),
                        new Vec3(0, 0.06 + rnd.nextDouble() * 0.05, 0).add(jitter(0.015)),
                        12 + rnd.nextInt(6), 0.045f, SPARK_YELLOW, AMBER, -0.002f, 0.95f);
            }
            return;
        }
        if (age <= fillEnd) {
            gatherSelf(0.45f + 0.40f * clamp01((float) (age - crawlEnd) / (fillEnd - crawlEnd)));
            // Graduations light on a fixed cadence through the fill.
            int want = Math.min(NOTCHES, 1 + (int) ((age - crawlEnd)
                    / Math.max(1f, (fillEnd - crawlEnd) / (float) NOTCHES)));
            // Only a rise in the count fires the slosh, sounds and burst, so each notch triggers
            // them once.
            if (want > filled) {
                filled = want;
                slosh = 1.0f;
                float t01 = (float) filled / NOTCHES;
                // Rising bass + a bulb click; each notch higher.
                sound(surface(age), SoundEvents.NOTE_BLOCK_BASS.value(), 0.38f, 0.75f + t01 * 1.10f);
                sound(surface(age), SoundEvents.COPPER_BULB_TURN_ON, 0.32f, 0.90f + t01 * 0.7f);
                // Burst of hot motes off the plasma surface.
                for (int i = 0; i < 9; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 sp = surface(age).add(Math.cos(a) * cellRadius() * 0.92,
                            0, Math.sin(a) * cellRadius() * 0.92);
                    mote(sp, new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0)
                                    .add(jitter(0.02)), 10 + rnd.nextInt(6), 0.05f,
                            HOT_WHITE, SPARK_YELLOW, -0.001f, 0.94f);
                }
            }
            if (age % 4 == 0) {
                sound(center(), SoundEvents.LAVA_POP, 0.16f, 1.70f);
            }
            return;
        }
        if (age <= sealEnd) {
            braceSelf(0.55f);
            // If the fill cadence ended before the fifth notch, the cell is forced full here so
            // the seal and the dark layer agree.
            if (filled < NOTCHES) filled = NOTCHES; // full cell, always
            if (age == fillEnd + 1) {
                slosh = 1.0f;
                sound(brim(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.38f, 0.7f);
                sound(brim(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.30f, 1.85f);
            }
            // Violet motes spill over the brim and slide down the wall.
            if (age % 2 == 0) {
                Vec3 dir = ribDir(rnd.nextInt(RIBS));
                Vec3 sp = brim().add(dir.scale(cellRadius() * 1.02));
                mote(sp, dir.scale(0.012).add(0, -0.035 - rnd.nextDouble() * 0.02, 0),
                        16 + rnd.nextInt(8), 0.05f, VIOLET_SPILL, DEEP_VIOLET, 0.004f, 0.96f);
            }
            // Seal: flash the lid and throw a ring of hot motes off the brim.
            if (!sealed && age >= sealEnd - 2) {
                sealed = true;
                lidFlash = 1.0f;
                stompSelf(0f);
                sound(brim(), SoundEvents.GLASS_PLACE, 0.55f, 0.8f);
                sound(brim(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5f, 0.7f);
                sound(brim(), SoundEvents.WIND_CHARGE_BURST.value(), 0.35f, 1.55f);
                traumaNear(0.14f, 20.0);
                for (int i = 0; i < 18; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    mote(brim().add(Math.cos(a) * cellRadius(), 0.02, Math.sin(a) * cellRadius()),
                            new Vec3(Math.cos(a) * 0.05, 0.02, Math.sin(a) * 0.05)
                                    .add(jitter(0.02)), 14 + rnd.nextInt(8), 0.05f,
                            HOT_WHITE, SPARK_YELLOW, 0.004f, 0.94f);
                }
            }
            return;
        }
        braceSelf(0.25f);
        // Hold: rare pops and sparks.
        if (age % 4 == 0) sound(center(), SoundEvents.LAVA_POP, 0.14f, 1.85f);
        if (age % 3 == 0) {
            mote(center().add(jitter(cellRadius() * 0.7)), jitter(0.03), 8, 0.045f,
                    SPARK_YELLOW, AMBER, 0f, 0.92f);
        }
    }

    private void updateFace() {
        Entity e = targetEntity();
        if (e == null) return;
        double rad = Math.toRadians(e.getYRot());
        // Turns the entity's yaw into a horizontal heading. Yaw 0 gives +Z. If there is no target,
        // the previous heading is kept.
        Vec3 f = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
        if (f.lengthSqr() > 1.0e-6) face = f.normalize();
    }

    // ---- rendering --------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float p) {
        drawCrawl(buffer, cam, camLeft, camUp, p);
        drawFill(buffer, cam, p);
        drawGraduations(buffer, cam, p);
        drawSpill(buffer, cam, camLeft, camUp, p);
        drawLid(buffer, cam, camLeft, camUp, p);
        drawHeldArcs(buffer, cam, camLeft, camUp, p);
    }

    /** Crawl phase: staggered rods climbing the cell wall, wrapped in bolts. */
    private void drawCrawl(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float p) {
        // Rods linger 3 ticks past the crawl and fade linearly over that time, overlapping the
        // start of the fill.
        if (p > crawlEnd + 3 || dying) return;
        float e = p <= crawlEnd ? 1f : Math.max(0f, 1f - (p - crawlEnd) / 3f);
        float r = cellRadius() * 0.82f;
        // Four rods on every other rib start one after another and grow upward.
        for (int i = 0; i < CRAWLERS; i++) {
            // Each rod starts 1.6 ticks after the previous one. A rod is skipped until it has
            // grown past 2%.
            float k = clamp01((p - i * 1.6f) / Math.max(1, crawlEnd));
            if (k <= 0.02f) continue;
            Vec3 dir = ribDir(i * 2);
            Vec3 base = floor().add(dir.scale(r));
            Vec3 tip = base.add(0, barrelHeight() * 0.92 * k, 0);
            FxGeometry.cylinder(b, cam, base, tip, 0.055f, 0.018f, 5,
                    AMBER, SPARK_YELLOW, 0.22f * e * fade, 0.05f * e * fade);
            // Both bolts use the same seed, so the wide yellow halo and the thin white core trace
            // the same path.
            FxGeometry.bolt(b, cam, camLeft, camUp, base, tip,
                    arcSeed + i * 733L, 0.07f, SPARK_YELLOW, 0.45f * e * fade, 7);
            FxGeometry.bolt(b, cam, camLeft, camUp, base, tip,
                    arcSeed + i * 733L, 0.028f, HOT_WHITE, 0.8f * e * fade, 7);
        }
    }

    /** The plasma core: staves up to the surface, the surface disc + hot rim. */
    private void drawFill(VertexConsumer b, Vec3 cam, float p) {
        float lv = level(p);
        if (lv <= 0.01f) return;
        Vec3 base = floor();
        Vec3 surf = surface(p);
        float r = cellRadius() * 0.94f;
        float staveR = cellRadius() * 0.96f;
        float glow = fade * (sealed ? 0.9f : 1.0f);
        // staves run from the floor to the plasma surface, so they rise as the
        // cell fills.
        for (int i = 0; i < RIBS; i++) {
            Vec3 dir = ribDir(i);
            FxGeometry.cylinder(b, cam, base.add(dir.scale(staveR)), surf.add(dir.scale(staveR)),
                    0.075f, 0.075f, TUBE_SIDES, AMBER, SPARK_YELLOW, 0.55f * glow, 0.85f * glow);
        }
        // plasma surface breathes with the slosh.
        float shear = 1.0f + slosh * 0.06f * (float) Math.sin(p * 1.3);
        FxGeometry.disc(b, cam, surf, UP, r * shear, BARREL_SIDES,
                HOT_WHITE, SPARK_YELLOW, 0.7f * glow, 0.35f * glow);
        hoop(b, cam, surf, r * shear, 0.065f, HOT_WHITE, (0.65f + 0.30f * slosh) * glow);
    }

    /** The five graduations stepping up the barrel as it fills. */
    private void drawGraduations(VertexConsumer b, Vec3 cam, float p) {
        if (p <= crawlEnd - 2 || dying) return;
        float r = cellRadius() * 1.07f;
        float lv = level(p);
        for (int i = 1; i <= NOTCHES; i++) {
            float at = (float) i / NOTCHES;
            // Uses the same 0.02 tolerance as the casing pass in renderDark. Each graduation is
            // therefore drawn either lit here or carved there, never both and never neither.
            if (lv < at - 0.02f) continue; // not yet lit
            Vec3 ring = floor().add(0, barrelHeight() * at, 0);
            hoop(b, cam, ring, r, 0.055f, HOT_WHITE, 0.62f * fade);
        }
    }

    /** Overflow: violet spill draping down the casing once the fill is over. */
    private void drawSpill(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float p) {
        if (p <= fillEnd || dying) return;
        float k = clamp01((p - fillEnd) / 7f);
        float r = cellRadius();
        for (int i = 0; i < SPILLS; i++) {
            // Even lobes take ribs 0, 2 and 4; odd lobes take 5, 7 and 9, and rib 9 wraps to rib
            // 1. This spreads the six lobes around the brim.
            Vec3 dir = ribDir(i + (i % 2 == 0 ? 0 : 4));
            // each lobe starts at the brim, bulges outward and sags down.
            float sag = barrelHeight() * (0.28f + 0.22f * ((i * 37) % 7) / 7f) * k;
            Vec3[] pts = new Vec3[SPILL_POINTS];
            for (int j = 0; j < SPILL_POINTS; j++) {
                double t = j / (double) (SPILL_POINTS - 1);
                double out = r * (1.01 + Math.sin(t * Math.PI) * 0.06);
                // Quadratic in t, so each lobe leaves the brim nearly flat and steepens as it
                // falls. The sin term bulges the lobe outward by up to 6% at its middle.
                double down = sag * t * t;
                pts[j] = brim().add(dir.scale(out)).subtract(0, down, 0);
            }
            FxGeometry.ribbon(b, cam, camLeft, camUp, pts, 0.16f, 0.05f,
                    VIOLET_SPILL, DEEP_VIOLET, 0.6f * fade, 0.10f * fade);
        }
        // a pool forming around the brim.
        FxGeometry.disc(b, cam, brim().add(0, 0.02, 0), UP, r * 1.05f, BARREL_SIDES,
                VIOLET_SPILL, DEEP_VIOLET, 0.22f * k * fade, 0.05f * k * fade);
    }

    /** The sealed barrel: lid cap, dome and the flash ring and staves. */
    private void drawLid(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float p) {
        if (!sealed) return;
        Vec3 top = brim();
        float r = cellRadius();
        // the lid: a bright cap that brightens with the flash.
        FxGeometry.disc(b, cam, top.add(0, 0.05, 0), UP, r * 1.02f, BARREL_SIDES,
                HOT_WHITE, SPARK_YELLOW, (0.35f + 0.45f * lidFlash) * fade, 0.18f * fade);
        FxGeometry.sphereBand(b, cam, top, UP, r * 1.02f, 0f, 0.55f, 2, BARREL_SIDES,
                SPARK_YELLOW, HOT_WHITE, 0.25f * fade, (0.30f + 0.40f * lidFlash) * fade);
        // a ring expanding outward as the flash fades.
        if (lidFlash > 0.03f) {
            MoveFxDraw.camRing(b, cam, camLeft, camUp, top,
                    r * (1.2f + (1f - lidFlash) * 2.2f), 0.14f * lidFlash, HOT_WHITE,
                    0.55f * lidFlash * fade, 26);
            for (int i = 0; i < RIBS; i++) {
                Vec3 dir = ribDir(i);
                FxGeometry.cylinder(b, cam, floor().add(dir.scale(r * 1.05)),
                        top.add(dir.scale(r * 1.05)), 0.045f, 0.045f, TUBE_SIDES,
                        HOT_WHITE, HOT_WHITE, 0.6f * lidFlash * fade, 0.6f * lidFlash * fade);
            }
        }
    }

    /** Sealed and holding: yellow arcs jumping between ribs, quieting over time. */
    private void drawHeldArcs(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float p) {
        if (!sealed || p <= sealEnd) return;
        // Arc strength falls from 1 at sealEnd to 0.45 at endTick and then stays at 0.45. The
        // max(1, ...) guards against a zero-length hold.
        float life = 0.45f + 0.55f * Math.max(0f, 1f - (p - sealEnd) / Math.max(1, endTick - sealEnd));
        float r = cellRadius() * 1.05f;
        for (int i = 0; i < 3; i++) {
            // Three bits are taken from the seed per arc, at shifts 0, 5 and 10, giving a rib from
            // 0 to 7. arcSeed is re-rolled every other tick, so the arcs jump around.
            int r0 = (int) ((arcSeed >> (i * 5)) & 7L) % RIBS;
            // An offset of 2 + i means an arc never starts and ends on the same rib.
            int r1 = (r0 + 2 + i) % RIBS;
            float h0 = barrelHeight() * (0.35f + 0.18f * i);
            Vec3 a = floor().add(ribDir(r0).scale(r)).add(0, h0, 0);
            Vec3 c = floor().add(ribDir(r1).scale(r)).add(0, h0 + barrelHeight() * 0.12, 0);
            FxGeometry.bolt(b, cam, camLeft, camUp, a, c, arcSeed + i * 401L,
                    0.032f, SPARK_YELLOW, 0.5f * life * fade, 5);
        }
    }

    // ---- dark layer -------------------------------------------------------

    @Override
    protected void renderDark(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float p) {
        // The casing opens in over a few ticks shortly before the crawl ends.
        if (p <= crawlEnd - 4) return;
        float r = cellRadius();
        // The casing opens over 5 ticks, from 4 ticks before the crawl ends until 1 tick after it.
        float open = clamp01((p - (crawlEnd - 4)) / 5f);
        Vec3 top = brim();
        // Dark fill only over the empty part of the cell, above the plasma surface.
        Vec3 jetTop = surface(p);
        // The dark column is skipped once the surface reaches within 0.02 of the brim, which
        // avoids a degenerate cylinder when the cell is full.
        if (jetTop.y < top.y - 0.02) {
            FxGeometry.cylinder(b, cam, jetTop, top, r, r, BARREL_SIDES,
                    DARK_CELL, DARK_CELL, 0.55f * open * fade, 0.34f * open * fade);
        }
        // casing staves from floor to brim.
        for (int i = 0; i < RIBS; i++) {
            Vec3 dir = ribDir(i);
            FxGeometry.cylinder(b, cam, floor().add(dir.scale(r * 1.05)),
                    top.add(dir.scale(r * 1.05)), 0.05f, 0.038f, TUBE_SIDES,
                    CASING, CASING, 0.62f * open * fade, 0.50f * open * fade);
        }
        // unlit graduations stay carved in the casing.
        float filledK = level(p);
        for (int i = 1; i <= NOTCHES; i++) {
            float at = (float) i / NOTCHES;
            if (filledK >= at - 0.02f) continue;
            Vec3 ring = floor().add(0, barrelHeight() * at, 0);
            hoop(b, cam, ring, cellRadius() * 1.07f, 0.03f, CASING, 0.55f * open * fade);
        }
    }

    // ---- shared builders --------------------------------------------------

    /** A horizontal ring built from short tube segments. */
    private static void hoop(VertexConsumer b, Vec3 cam, Vec3 c, float radius,
            float tube, int rgb, float alpha) {
        // Rings that are too faint or too small are skipped entirely.
        if (alpha <= 0.02f || radius <= 0.03f) return;
        Vec3 prev = c.add(radius, 0, 0);
        // Runs through i == HOOP_SEGS so the last segment ends back at angle 0 and closes the
        // ring.
        for (int i = 1; i <= HOOP_SEGS; i++) {
            double a = (Math.PI * 2 / HOOP_SEGS) * i;
            Vec3 next = c.add(Math.cos(a) * radius, 0, Math.sin(a) * radius);
            FxGeometry.cylinder(b, cam, prev, next, tube, tube, HOOP_TUBE,
                    rgb, rgb, alpha, alpha);
            prev = next;
        }
    }
}
