package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Extreme Evoboost.
 *
 * Eight light-pillars rise in a ring around the user, then pour their light into her chest as
 * glowing arcs while they shrink, until she is crowned with a burst of light. Phases gate off a
 * beat table:
 *
 *   <ol>
 *     <li>**Open** — beacon and conduit chimes, a light quake nearby, and a camera sway.</li>
 *     <li>**Call** — the ring marks itself on the ground; white motes drift up out of it.</li>
 *     <li>**Kindle** — the pillars light one after another, each bursting in its own shade
 *         and growing into a tall column.</li>
 *     <li>**Pour** — each pillar arcs its light into her chest and shrinks as it is spent.</li>
 *     <li>**Crown** — a burst above her head, chevron wings turning over her, and dark haze
 *         puffing off the ground.</li>
 *     <li>**Glow** — the crown fades while sparks orbit her in each pillar's shade.</li>
 *   </ol>
 *
 * The pillar at {@code DARK_INDEX} draws no light shaft; its shaft is drawn in the dark pass.
 *
 * Client render/build only; nothing authoritative.
 */
final class ExtremeEvoboostFx extends AbstractSelfFx {

    // -- Palette: one shade per pillar in `KINDRED`; `DARK_INDEX` is the one drawn dark.
    private static final int WHITE = 0xFFFFFFFF;
    private static final int SILVER = 0xFFD8DEE6;
    private static final int PALE_GOLD = 0xFFFFF0C8;
    private static final int[] KINDRED = {
            0xFF57C8FF, // azure
            0xFFFFE04A, // gold
            0xFFFF7A2E, // orange
            0xFFE0A8FF, // lavender
            0xFFFFD45E, // amber (the pillar drawn dark)
            0xFF7BD36A, // green
            0xFFB6F0FF, // ice
            0xFFFFA8D4, // peach
    };
    private static final int DARK_INDEX = 4;
    private static final int DARK_SHAFT = 0xFF241F33;
    private static final int DARK_HAZE = 0xFF3A3350;

    // -- Beat table (nominal ticks at a 96-tick full read; scaled by this instance's duration).
    private static final int NOMINAL = 96;
    private static final int CALL = 16;        // the ring kindles on the ground
    private static final int KINDLE = 54;      // the pillars rise one after another
    private static final int POUR = 70;        // the pillars arc light into her
    private static final int CROWN = 72;       // the crowning
    private static final int GLOW = 92;        // the crowned lull

    // -- Gestures (integer beats; the period scales, the count does not).
    private static final int SWAY_BEATS = 6;

    // -- Pillars & ring (8 pillars, each its own shade; the ring is scaled by her measured reach).
    private static final int PILLARS = 8;
    private static final int RING_SIDES = 30;
    private static final double RING_R = 2.05;       // pillar ring radius, in reaches off her centre
    private static final double PILLAR_H = 2.6;      // column height, in reaches
    private static final double PILLAR_R = 0.26;     // column radius, in reaches
    private static final int PILLAR_BANDS = 5;
    private static final int ARC_POINTS = 10;
    private static final int STATS = 5;            // the five chevrons turning in the crown
    private static final int RANKS = 2;            // each chevron stacked twice
    private static final double CROWN_UP = 0.55;   // crown height above her head, in reaches
    private static final double CROWN_OUT = 0.95;  // ...and out from her, in reaches
    private static final double CROWN_SPAN = 0.42; // each chevron's arms, in reaches
    private static final double ORBIT_R = 1.05;     // the glow sparks' orbit radius, in reaches
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Pillar {
        Vec3 base;          // where the column stands (on the measured ground)
        double angle;       // its spot on the ring (also its orbit angle)
        int litAt;          // tick (in the Kindle span) at which it lights from the ground
        double wobble;      // personal phase for its arc sway and orbit bob
        float gauge;        // its size — 0.85..1.2, set when the ring is laid; scales its
                            // height, width and arc width
        int shade;          // its own shade of the light (from KINDRED)
        float up;           // 0..1 — lit from the ground in the Kindle
        float given;        // 0..1 — its light spent into the Pour (0 = full column; 1 = fully spent)
    }

    private final Pillar[] pillars = new Pillar[PILLARS];
    private final int callEnd;
    private final int kindleEnd;
    private final int pourEnd;
    private final int crownAt;
    private final int glowEnd;
    private double reachNow;
    private Vec3 floor;

    // -- Evolving gestures.
    private float mark;    // 0..1 -> the Call/Kindle span (ring + spokes + glyph)
    private float pour;    // 0..1 -> the Pour, ramped by this instance's length
    private float crown;   // 1 -> 0 fading out at Glow
    private float burst;   // decaying white pulse from the crowning
    private float turn;    // rolling ring turn
    private boolean laid;
    private boolean crowned;

    ExtremeEvoboostFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // The clamps below keep the phases in strict order however short the duration: Kindle
        // lasts at least 8 ticks, Pour at least 4, the crowning comes after the Pour ends, and
        // Glow lasts at least 4 ticks.
        this.callEnd = Math.max(2, beat(CALL));
        this.kindleEnd = Math.max(callEnd + 8, beat(KINDLE));
        this.pourEnd = Math.max(kindleEnd + 4, beat(POUR));
        // The crowning is held at least 6 ticks before the end unless the lower bound pourEnd + 1
        // overrides that. At a 20-tick duration the phase ends are 3, 11, 15, 16 and 20, so the
        // crowning lands at 16 even though duration - 6 is 14.
        this.crownAt = Math.max(pourEnd + 1, Math.min(duration - 6, beat(CROWN)));
        // glowEnd is capped at the duration unless crownAt + 4 is larger, so Glow can run past the
        // duration on very short instances.
        this.glowEnd = Math.max(crownAt + 4, Math.min(duration, beat(GLOW)));
    }

    /**
     * Scales a nominal beat to this instance's length, never below 1. At a 48-tick duration, CALL
     * 16 gives 8, KINDLE 54 gives 27, POUR 70 gives 35, CROWN 72 gives 36 and GLOW 92 gives 46.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    private double measureReach() {
        AABB box = posedUserBox();
        if (box == null) box = body();
        // The largest box side, floored at 0.1, so sizes scaled by reach never collapse to zero.
        return Math.max(0.1, Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize())));
    }

    /** The per-tick-cached hero size pillars measure off; rendering uses the last measure until it refreshes. */
    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }
    /** The hero's live centre — where the arcs gather to her and the glow orbits. */
    private Vec3 heart() {
        AABB box = posedUserBox();
        return box != null ? box.getCenter() : center();
    }
    /** The crown point above her (just over half a reach above her head). */
    private double crownY() {
        AABB box = posedUserBox();
        return (box != null ? box.maxY : body().maxY) + reach() * CROWN_UP;
    }

    /** The ring's stable ground reference, measured once at its centre; pillars/runes read its live surface. */
    private Vec3 groundHere() {
        // Measured once and cached, so the ring centre stays put even if she moves. Height per
        // point still comes from surfaceUnder.
        if (floor == null) floor = casterGround();
        return floor;
    }

    private Vec3 onGround(double angle, double radius, double lift) {
        Vec3 c = groundHere();
        double x = c.x + Math.cos(angle) * radius;
        double z = c.z + Math.sin(angle) * radius;
        // Uses the cached centre height as the reference for the surface search, and lifts 0.03
        // above the surface so the ground marks do not sit flush with it.
        return new Vec3(x, surfaceUnder(x, z, c.y) + 0.03 + lift, z);
    }

    private float ringRadius() { return (float) (reach() * RING_R); }

    /**
     * Smoothstep with the input clamped to 0..1, so values of up or given outside that range still
     * ease safely.
     */
    private static float ease(float k) { float c = Math.max(0, Math.min(1, k)); return c * c * (3 - 2 * c); }

    private void layRing() {
        laid = true;
        int run = Math.max(2, kindleEnd - callEnd);
        for (int i = 0; i < PILLARS; i++) {
            Pillar p = new Pillar();
            // Starts a quarter turn back, so pillar 0 sits at angle -π/2 and the ring goes round
            // from there.
            p.angle = Math.PI * 2 * i / PILLARS - Math.PI / 2;
            p.base = onGround(p.angle, ringRadius(), 0.02);
            // Lighting is spread evenly over the Kindle span, and the last pillar lights exactly
            // on kindleEnd. With callEnd 8 and kindleEnd 27, the run is 19 and the pillars light
            // at 10, 13, 15, 18, 20, 22, 25 and 27. Every litAt falls inside the span where
            // kindleAct fires its burst.
            p.litAt = callEnd + Math.round(run * ((i + 1) / (float) PILLARS));
            p.wobble = rnd.nextDouble() * Math.PI * 2;
            p.gauge = 0.85f + rnd.nextFloat() * 0.35f;     // each pillar a little bigger or smaller
            p.shade = KINDRED[i];
            pillars[i] = p;
        }
    }

    /** The pillar's standing height: lit, then scaled by its gauge, then reduced by the Pour. */
    private double pillarHeight(Pillar p) {
        // Smoothstep on both terms. A fully spent pillar keeps 45% of its lit height, and
        // pillarRadius keeps 65% of its width.
        return reach() * PILLAR_H * p.gauge * ease(p.up) * (1.0 - 0.55 * ease(p.given));
    }

    private float pillarRadius(Pillar p) {
        return (float) (reach() * PILLAR_R * p.gauge * (1.0 - 0.35 * ease(p.given)));
    }

    @Override
    protected void onTick() {
        reachNow = measureReach();
        // The ring turns faster as the Pour fills: 0.03 per tick at first, 0.054 at full Pour.
        turn += 0.03f + 0.024f * pour;

        if (age == 1) openAct();
        if (age <= callEnd) callAct();
        // The ring is laid on the last Call tick, so pillars stay null until then. Every reader of
        // pillars therefore has to skip null entries.
        if (age == callEnd && !laid) layRing();
        if (age > callEnd && age <= kindleEnd) kindleAct();
        if (age > kindleEnd && age <= pourEnd) pourAct();
        if (age == crownAt) crownAct();
        if (age > crownAt) glowAct();

        advancePillars();
        // The white pulse decays by 0.84 each tick, so it drops under the 0.03 draw cutoff in
        // drawCrown about 21 ticks after the crowning.
        burst *= 0.84f;
    }

    /** Open: beacon and conduit chimes, a light quake nearby, and the camera sway. */
    private void openAct() {
        // The sway runs over the whole span up to the crowning, at least 8 ticks long. The extra
        // quarter beat in the divisor makes the six periods end just short of the window.
        float window = Math.max(8, crownAt - 1);
        swaySelf(SWAY_BEATS, window / (SWAY_BEATS + 0.25f));
        Vec3 c = groundHere();
        sound(c, SoundEvents.BEACON_ACTIVATE, 0.8f, 1.15f);
        sound(c, SoundEvents.CONDUIT_ACTIVATE, 0.65f, 1.3f);
        traumaNear(0.08f, 22);
    }

    /** Call: white motes drift up out of the ring, fading to silver, with a rising bell. */
    private void callAct() {
        mark = Math.min(1, age / (float) callEnd);
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = onGround(a, ringRadius() * (0.25 + rnd.nextDouble() * 0.85), 0.05);
            mote(at, new Vec3(0, 0.026 + rnd.nextDouble() * 0.024, 0).add(jitter(0.01)),
                    16 + rnd.nextInt(10), (float) (reach() * 0.04), WHITE, SILVER, 0f, 0.97f);
        }
        if (age % 5 == 0) sound(groundHere(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.26f, 0.8f + mark * 0.35f);
    }

    /** Kindle: each seed bursts in its own shade of the light and the pillar rises. */
    private void kindleAct() {
        mark = 1f;
        for (int i = 0; i < PILLARS; i++) {
            Pillar p = pillars[i];
            // Fires only on the pillar's own litAt tick, so each pillar bursts exactly once.
            if (p == null || age != p.litAt) continue;
            sound(p.base, SoundEvents.NOTE_BLOCK_BELL.value(), 0.44f, 0.7f + i * 0.13f);
            for (int k = 0; k < 7; k++) {
                mote(p.base.add(jitter(pillarRadius(p) + 0.05)).add(0, 0.06, 0),
                        new Vec3(0, 0.07 + rnd.nextDouble() * 0.06, 0).add(jitter(0.02)),
                        14 + rnd.nextInt(10), (float) (reach() * 0.042),
                        i == DARK_INDEX ? KINDRED[DARK_INDEX] : p.shade, i == DARK_INDEX ? PALE_GOLD : WHITE, 0f, 0.96f);
            }
        }
        // rising light up the kindling pillars
        for (Pillar p : pillars) {
            // The rising motes start only once a pillar has begun to light, and appear for about a
            // third of the lit pillars each tick.
            if (p == null || p.up <= 0.05f || rnd.nextInt(3) != 0) continue;
            double h = pillarHeight(p);
            mote(p.base.add(jitter(pillarRadius(p) * 0.8)).add(0, rnd.nextDouble() * h, 0),
                    new Vec3(0, 0.03 + rnd.nextDouble() * 0.03, 0), 12 + rnd.nextInt(8),
                    (float) (reach() * 0.03), p.shade, WHITE, 0f, 0.97f);
        }
    }

    /** Pour: each pillar arcs its light into her chest as motes streaming inward. */
    private void pourAct() {
        // Linear 0..1 over the Pour span. crownAct later forces it to 1.
        pour = Math.min(1, (float) (age - kindleEnd) / Math.max(1, pourEnd - kindleEnd));
        if (age == kindleEnd + 1) {
            sound(heart(), SoundEvents.WARDEN_SONIC_CHARGE, 0.7f, 1.35f);
            sound(heart(), SoundEvents.BEACON_POWER_SELECT, 0.55f, 1.45f);
        }
        for (Pillar p : pillars) {
            if (p == null) continue;
            double u = rnd.nextDouble();
            // About 18% of the motes start on her body rather than on an arc, so the stream also
            // shows at its end.
            Vec3 at = u > 0.82 ? onBody() : arcPoint(p, u, age);
            Vec3 in = heart().subtract(at);
            double d = in.length();
            in = d > 0.0001 ? in.scale(1 / d) : UP;
            mote(at, in.scale(0.055 + rnd.nextDouble() * 0.055).add(jitter(0.012)),
                    10 + rnd.nextInt(7), (float) (reach() * 0.038),
                    p.shade, p.shade == KINDRED[DARK_INDEX] ? PALE_GOLD : WHITE, 0f, 0.96f);
        }
        if (age % 4 == 0) sound(heart(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.32f, 1.05f + pour * 0.7f);
    }

    /** Crown: the crowning burst above her head, with dark haze rising off the ground. */
    private void crownAct() {
        crowned = true;
        pour = 1f;
        crown = 1f;
        burst = 1f;
        Vec3 c = heart();
        sound(c, SoundEvents.PLAYER_LEVELUP, 1.0f, 1.05f);
        sound(c, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.8f, 1.3f);
        sound(c, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 1.45f);
        traumaNear(0.20f, 24);

        // the crowning: an all-over burst above her head, then each pillar's shade thrown outward
        Vec3 top = new Vec3(c.x, crownY(), c.z);
        for (int i = 0; i < 34; i++) {
            Vec3 out = jitter(1.0);
            // Guards normalising a near-zero jitter vector.
            out = out.lengthSqr() > 1e-6 ? out.normalize() : UP;
            mote(top.add(out.scale(reach() * 0.25)),
                    out.scale(0.09 + rnd.nextDouble() * 0.11).add(0, 0.08 + rnd.nextDouble() * 0.07, 0),
                    26 + rnd.nextInt(18), (float) (reach() * 0.045), i % 3 == 0 ? PALE_GOLD : WHITE, SILVER, 0.014f, 0.95f);
        }
        for (Pillar p : pillars) {
            if (p == null) continue;
            for (int k = 0; k < 3; k++) {
                mote(top.add(jitter(reach() * 0.3)),
                        new Vec3(Math.cos(p.angle), 0, Math.sin(p.angle)).scale(0.07).add(0, 0.05 + rnd.nextDouble() * 0.05, 0),
                        22 + rnd.nextInt(14), (float) (reach() * 0.038), p.shade, WHITE, 0.01f, 0.96f);
            }
        }
        // dark haze puffing off the ground around her
        for (int i = 0; i < 6; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(onGround(a, ringRadius() * 0.45, 0.06), out.scale(0.05).add(0, 0.02, 0),
                    24 + rnd.nextInt(14), (float) (reach() * 0.26), 0.03f, DARK_HAZE, 0.2f, 0.0014f, 0.94f);
        }
    }

    /** Glow: the crown fades while motes drift off the orbiting pillar shades. */
    private void glowAct() {
        // Fades linearly from 1 at crownAt to 0 at glowEnd.
        crown = Math.max(0, 1f - (float) (age - crownAt) / Math.max(1, glowEnd - crownAt));
        // Once the crown has nearly faded, no new sparks are spawned.
        if (crown <= 0.02f) return;
        if (rnd.nextInt(2) == 0) {
            Pillar p = pillars[rnd.nextInt(PILLARS)];
            if (p != null) {
                mote(orbitAt(p, age), new Vec3(0, 0.014, 0).add(jitter(0.012)),
                        16 + rnd.nextInt(10), (float) (reach() * 0.028), p.shade, WHITE, 0f, 0.97f);
            }
        }
        if (age == glowEnd) sound(heart(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.34f, 1.55f);
    }

    private void advancePillars() {
        for (Pillar p : pillars) {
            if (p == null) continue;
            // up climbs 0.16 per tick, so a pillar reaches full height 7 ticks after it lights.
            if (age >= p.litAt) p.up = Math.min(1f, p.up + 0.16f);
            // given climbs 0.075 per tick from the start of the Pour, so a pillar is fully spent
            // after 14 ticks, even if the Pour is shorter.
            if (age > kindleEnd) p.given = Math.min(1f, p.given + 0.075f);
        }
    }

    // ----------------------------------------------------------------------- points

    /** An arc fibre from a pillar's standing column (u<0.35) to her chest — bowing and swaying. */
    private Vec3 arcPoint(Pillar p, double u, float t) {
        double h = pillarHeight(p);
        Vec3 top = p.base.add(0, h, 0);
        Vec3 c = heart();
        // The first 35% of u runs up the column. The rest bows from the column top to her centre,
        // with a sine lift that peaks at mid-arc at 0.45 reach and a sideways sway across the ring
        // tangent.
        if (u < 0.35) return p.base.add(0, h * (u / 0.35), 0); // still on the column
        double k = (u - 0.35) / 0.65;
        Vec3 flat = top.lerp(c, k);
        double lift = Math.sin(k * Math.PI) * reach() * 0.45;
        double sway = Math.sin(t * 0.09 + p.wobble + k * 3.4) * reach() * 0.12;
        Vec3 side = new Vec3(-Math.sin(p.angle), 0, Math.cos(p.angle));
        return flat.add(0, lift, 0).add(side.scale(sway));
    }

    /** A point on the glow sparks' slow orbit around her, after the crowning. */
    private Vec3 orbitAt(Pillar p, float t) {
        // The sparks orbit from each pillar's ring angle, so their colours keep the ring's order.
        // Each spark bobs on its own wobble phase.
        double a = p.angle + t * 0.045;
        double r = reach() * ORBIT_R;
        Vec3 c = heart();
        return new Vec3(c.x + Math.cos(a) * r,
                c.y + Math.sin(t * 0.07 + p.wobble) * reach() * 0.18 + reach() * 0.22,
                c.z + Math.sin(a) * r);
    }

    // ----------------------------------------------------------------------- render

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawRing(buffer, cam, camLeft, camUp);
        drawPillars(buffer, cam, t);
        drawArcs(buffer, cam, camLeft, camUp, t);
        drawCrown(buffer, cam, camLeft, camUp, t);
        drawOrbit(buffer, cam, camLeft, camUp, t);
    }

    /** The rolling silver ring on the ground, spokes in each pillar's shade, and a turning glyph inside. */
    private void drawRing(VertexConsumer b, Vec3 cam, Vector3f cl, Vector3f cu) {
        if (mark <= 0.02f) return;
        // After the crowning the ring dims along with the crown, down to 55% of its strength.
        float hold = fade * (0.28f + 0.42f * mark) * (crowned ? (0.55f + 0.45f * crown) : 1f);
        float r = ringRadius();
        float w = (float) (reach() * 0.07);
        // the ring's spans in silver
        Vec3 prev = onGround(turn, r, 0.04);
        for (int i = 1; i <= RING_SIDES; i++) {
            double a = turn + Math.PI * 2 * i / RING_SIDES;
            Vec3 at = onGround(a, r, 0.04);
            FxGeometry.segment(b, cam, cl, cu, prev, at, w, SILVER, hold * 0.7f);
            FxGeometry.segment(b, cam, cl, cu, prev, at, w * 0.42f, WHITE, hold * 0.6f);
            prev = at;
        }
        // spokes to each pillar: coloured once its pillar is lit, silver before
        for (Pillar p : pillars) {
            if (p == null) continue;
            Vec3 in = onGround(p.angle, r * 0.52, 0.05);
            Vec3 out = onGround(p.angle, r * 0.94, 0.05);
            // A spoke switches from silver to its pillar's shade as soon as the pillar starts to
            // light.
            int shade = p.up > 0.02f ? p.shade : SILVER;
            FxGeometry.segment(b, cam, cl, cu, in, out, w * 0.6f, shade, hold * (0.35f + 0.35f * p.up));
        }
        // the glyph sits at the ring's centre, turning slowly
        Vec3 c = groundHere();
        FxGeometry.glyph(b, cam, c.x, c.y + 0.05, c.z, (float) (r * 0.4), 8,
                (float) (reach() * 0.055), -turn * 0.7, PALE_GOLD, hold * 0.45f, true);
    }

    /** The columns: a standing shaft, climbing light bands, and their cap; the dark pillar's shaft is drawn in the dark pass. */
    private void drawPillars(VertexConsumer b, Vec3 cam, float t) {
        // The pillars stop drawing at the crowning, even if they are not fully spent.
        if (crowned) return; // once she is crowned, the pillars have given all their light
        for (int i = 0; i < PILLARS; i++) {
            Pillar p = pillars[i];
            if (p == null || p.up <= 0.02f) continue;
            double h = pillarHeight(p);
            if (h <= 0.05) continue;
            float rr = pillarRadius(p);
            float a = fade * (0.5f + 0.25f * p.up) * (1f - 0.75f * ease(p.given));
            Vec3 top = p.base.add(0, h, 0);
            // the standing shaft
            if (i != DARK_INDEX) {
                FxGeometry.cylinder(b, cam, p.base, top, rr, rr * 0.45f, 12, p.shade, WHITE, a * 0.55f, 0f);
                FxGeometry.cylinder(b, cam, p.base, top, rr * 0.38f, rr * 0.16f, 10, WHITE, WHITE, a * 0.7f, 0f);
            }
            // climbing light bands
            for (int band = 0; band < PILLAR_BANDS; band++) {
                // Each band climbs and wraps at the top. The bands are evenly phased, a fifth of
                // the column apart, and they narrow and fade as they climb.
                double u = (t * 0.018 + band / (float) PILLAR_BANDS) % 1.0;
                Vec3 on = p.base.add(0, h * u, 0);
                float br = rr * (1.35f - 0.55f * (float) u);
                FxGeometry.ringDir(b, cam, on.x, on.y, on.z, UP, br, rr * 0.22f,
                        i == DARK_INDEX ? KINDRED[DARK_INDEX] : p.shade, a * 0.6f * (1f - (float) u * 0.5f), 20);
            }
            // the cap where the light gathers
            FxGeometry.disc(b, cam, top, UP, rr * 1.5f, 18, i == DARK_INDEX ? KINDRED[DARK_INDEX] : WHITE, p.shade, a * 0.35f, 0f);
        }
    }

    /** The arcs: each pillar's fibre drawn as a two-layer streak into her chest. */
    private void drawArcs(VertexConsumer b, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        if (pour <= 0.02f || crowned) return;
        float hold = fade * 0.62f * pour;
        for (Pillar p : pillars) {
            if (p == null || p.up <= 0.05f) continue;
            Vec3 prev = null;
            for (int k = 0; k <= ARC_POINTS; k++) {
                // u starts at 0.35, so only the bowed part is drawn as streaks. The column part
                // appears only through the motes in pourAct.
                double u = 0.35 + (k / (double) ARC_POINTS) * 0.65;
                Vec3 at = arcPoint(p, u, t);
                if (prev != null) {
                    // Streaks narrow toward her chest: the last segment is 55% of the first width.
                    float w = (float) (reach() * 0.042 * p.gauge * (1.0 - 0.45 * (k / (double) ARC_POINTS)));
                    FxGeometry.segment(b, cam, cl, cu, prev, at, w, p.shade, hold * 0.7f);
                    FxGeometry.segment(b, cam, cl, cu, prev, at, w * 0.4f,
                            p.shade == KINDRED[DARK_INDEX] ? PALE_GOLD : WHITE, hold * 0.55f);
                }
                prev = at;
            }
        }
    }

    /** The crowning: five pairs of pale-gold chevrons turning above her, with a burst when crowned. */
    private void drawCrown(VertexConsumer b, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        float k = crownFade();
        if (k <= 0.02f) return;
        Vec3 c = heart();
        double y = crownY();
        float hold = fade * (0.55f + 0.4f * burst) * k;
        for (int s = 0; s < STATS; s++) {
            double a = Math.PI * 2 * s / STATS + t * 0.02;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 side = new Vec3(-Math.sin(a), 0, Math.cos(a));
            for (int r = 0; r < RANKS; r++) {
                // Rank 1 sits 0.4 reach above rank 0. As the crown fades, both ranks rise by up to
                // 0.3 reach more.
                double lift = reach() * (0.2 + 0.4 * r) + reach() * 0.3 * (1f - k);
                Vec3 apex = new Vec3(c.x, y, c.z).add(out.scale(reach() * CROWN_OUT)).add(0, lift, 0);
                // Each chevron's arms hang down and to the sides of the apex, forming an inverted
                // V.
                Vec3 wingL = apex.add(side.scale(reach() * CROWN_SPAN)).subtract(0, reach() * CROWN_SPAN * 0.8, 0);
                Vec3 wingR = apex.subtract(side.scale(reach() * CROWN_SPAN)).subtract(0, reach() * CROWN_SPAN * 0.8, 0);
                float w = (float) (reach() * 0.07 * (1f - 0.25f * r));
                float a2 = hold * (r == 0 ? 1f : 0.75f);
                FxGeometry.segment(b, cam, cl, cu, wingL, apex, w, PALE_GOLD, a2 * 0.8f);
                FxGeometry.segment(b, cam, cl, cu, wingR, apex, w, PALE_GOLD, a2 * 0.8f);
                FxGeometry.segment(b, cam, cl, cu, wingL, apex, w * 0.4f, WHITE, a2 * 0.7f);
                FxGeometry.segment(b, cam, cl, cu, wingR, apex, w * 0.4f, WHITE, a2 * 0.7f);
            }
        }
        if (burst > 0.03f) {
            Vec3 top = new Vec3(c.x, y, c.z);
            FxGeometry.starBurst(b, cam, cl, cu, top.x, top.y, top.z,
                    (float) (reach() * (0.55 + 0.9 * (1 - burst))), (float) (reach() * 0.14), 8,
                    WHITE, PALE_GOLD, 0.4f * burst * fade, t * 0.05f);
            MoveFxDraw.camRing(b, cam, cl, cu, top, (float) (reach() * (0.7 + 2.2 * (1 - burst))),
                    (float) (reach() * 0.09), WHITE, 0.55f * burst * fade, 28);
            Vec3 g = groundHere();
            FxGeometry.ring(b, cam, g.x, g.y + 0.05, g.z, (float) (ringRadius() * (0.6 + 1.1 * (1 - burst))),
                    (float) (reach() * 0.16), PALE_GOLD, 0.4f * burst * fade, 28);
        }
    }

    /** The Glow sparks: each pillar's shade orbiting her while the crown fades. */
    private void drawOrbit(VertexConsumer b, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        if (!crowned) return;
        float k = crownFade();
        if (k <= 0.02f) return;
        for (Pillar p : pillars) {
            if (p == null) continue;
            Vec3 at = orbitAt(p, t);
            FxGeometry.spark(b, cam, cl, cu, at.x, at.y, at.z, (float) (reach() * 0.075),
                    p.shade, WHITE, 0.55f * k * fade);
        }
    }

    /**
     * Before the crowning, crown holds no meaning, so the crown and the orbit stay hidden.
     */
    private float crownFade() { return crowned ? crown : 0f; }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        if (fade <= 0.03f) return;
        // The dark pass ends at the crowning, matching drawPillars.
        if (crowned) return;
        // the dark pillar: a shaft of dark haze with a dark pool at its base
        Pillar p = pillars[DARK_INDEX];
        // The dark pillar follows the same lit and height cutoffs as the light pillars.
        if (p == null || p.up <= 0.02f) return;
        double h = pillarHeight(p);
        if (h <= 0.05) return;
        float rr = pillarRadius(p);
        float a = fade * (0.7f + 0.2f * p.up) * (1f - 0.8f * ease(p.given));
        Vec3 top = p.base.add(0, h, 0);
        FxGeometry.cylinder(fog, cam, p.base, top, rr, rr * 0.45f, 12, DARK_SHAFT, DARK_HAZE, a * 0.85f, a * 0.25f);
        FxGeometry.disc(fog, cam, p.base.add(0, 0.03, 0), UP, rr * 2.1f, 18, DARK_SHAFT, DARK_HAZE, a * 0.4f, 0f);
    }
}
