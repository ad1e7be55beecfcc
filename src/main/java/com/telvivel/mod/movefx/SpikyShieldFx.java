package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Spiky Shield — a cage of thorned vines grown around the caster.
 *
 * <ul>
 *   <li><b>Stems</b> grow up from the feet in staggered order, coiling over an ellipsoid
 *       around the caster, each with a glowing sap line along it.</li>
 *   <li><b>Thorns</b> sit along every grown stem and breathe slowly.</li>
 *   <li><b>The prick</b>: a dart flies in from the facing side; thorns pointing that way
 *       lengthen and bead at the tips.</li>
 *   <li><b>Loosening</b>: the cage swells slightly, the coils relax and every fourth stem
 *       lets its crown drift free.</li>
 * </ul>
 */
final class SpikyShieldFx extends AbstractSelfFx {

    /* ---- palette ----------------------------------------------------------------- */

    private static final int STEM = 0xFF3E8F32;        // green stem
    private static final int STEM_DEEP = 0xFF16391A;   // dark stem core
    private static final int SAP = 0xFF8AE45C;         // sap glow lines
    private static final int THORN = 0xFFDCF4A8;       // pale thorn
    private static final int BEAD = 0xFFD62C2C;        // prick bead highlight
    private static final int BEAD_DEEP = 0xFF5E0D0D;   // prick bead body
    private static final int WHITE = 0xFFFFFFFF;

    /* ---- timing ------------------------------------------------------------------ */

    private static final float WEAVE_AT = 0.35f;   // the weave closes
    private static final float PRICK_AT = 0.65f;   // a thorn takes the contact
    private static final float LOOSEN_AT = 0.83f;  // composure

    /* ---- geometry: stems --------------------------------------------------------- */

    private static final int STEMS = 12;
    private static final int STEM_SEGS = 7;
    private static final int STEM_SIDES = 4;       // four-sided stems
    private static final float STEM_GROW = 5f;     // ticks from born to full
    private static final int WEAVE_STRIDE = 5;     // coprime with STEMS: stems are born out of order

    private static final double TWIST = 1.15;      // radians a stem coils by the crown
    private static final double LAT_TOP = 1.30;    // latitude of the stem tops
    private static final double KNOT_LAT = 1.42;   // coil apex latitude, above the stem tops
    private static final float STEM_R = 0.055f;    // root radius, × radiusH
    private static final float SAP_PROUD = 1.25f;  // how far the sap line sits proud, × stem radius
    private static final float SAP_W = 1.8f;       // sap line width, × stem radius

    /* ---- geometry: thorns --------------------------------------------------------- */

    private static final int THORNS = 5;
    private static final double THORN_FIRST = 0.12; // first spike near the stem foot
    private static final double THORN_STEP = 0.17;
    private static final float THORN_LEN = 0.20f;  // base length, × radiusH
    private static final float THORN_W = 0.035f;
    private static final double THORN_LEAN = 0.38; // lean along the stem, alternating sides

    /* ---- the prick ----------------------------------------------------------------- */

    private static final float PRICK_GAIN = 1.45f; // peak thorn growth multiplier
    private static final float PRICK_TICKS = 3f;
    private static final float PRICK_REST = 0.32f; // extra growth pricked thorns settle at
    private static final double CONTACT_DOT = 0.25;

    /* ---- the dart ------------------------------------------------------------------- */

    private static final float BLOW_IN = 4f;
    private static final float BLOW_BACK = 4f;
    private static final float WEDGE_LEN = 0.9f;
    private static final float WEDGE_W = 0.16f;

    /* ---- the loosening --------------------------------------------------------------- */

    private static final float TWIST_EASE = 0.12f; // lost twist, of TWIST
    private static final float LOOSEN_EASE = 8f;   // ticks to ease off
    private static final int UNHOOK_EVERY = 4;     // every 4th stem lets go
    private static final double UNHOOK_CLEAR = 0.30; // how far it backs off, × radiusH

    /* ---- the cage ---------------------------------------------------------------------- */

    private static final double MARGIN = 0.55;
    private static final double ATTACK_REACH = 3.2; // attacker distance past the cage, blocks
    private static final float POLE = 1.5708f;

    private final Vec3 forward;
    private final int[] stemBorn = new int[STEMS];
    private final double[] stemLon = new double[STEMS];
    private final double[] stemTwist = new double[STEMS];
    private final float[] bristle = new float[STEMS * THORNS];
    private final boolean[] pricked = new boolean[STEMS * THORNS];

    /* ---- derived windows -------------------------------------------------------------------- */

    private final int weaveEnd;
    private final int prickTick;
    private final int loosenTick;

    private float radiusH;
    private float radiusV;
    private float prickFlash;

    SpikyShieldFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.forward = facingOf(user);

        int d = duration;
        // beat clamps want into [from, by], and when by is below from it returns from, so each
        // beat always lands at least that many ticks after the previous one. For example, at 40
        // ticks: weaveEnd 14, prickTick 26, loosenTick 33.
        this.weaveEnd = beat(Math.round(d * WEAVE_AT), 10, duration - 6);
        this.prickTick = beat(Math.round(d * PRICK_AT), weaveEnd + 4, duration - 3);
        this.loosenTick = beat(Math.round(d * LOOSEN_AT), prickTick + 4, duration - 1);

        // stems are born in stride order, spread across the weave window
        int spread = Math.max(1, Math.round((weaveEnd - 1) - STEM_GROW));
        for (int i = 0; i < STEMS; i++) {
            // Because 5 and 12 are coprime, i * 5 mod 12 visits every slot 0..11 exactly once, so
            // neighbouring stems are born far apart in time.
            int slot = (i * WEAVE_STRIDE) % STEMS;        // spread across the weave window
            // Stems sit evenly around the caster, each nudged by up to ±0.1 rad so the cage does
            // not look machine-made.
            this.stemLon[i] = (Math.PI * 2.0 / STEMS) * i + (rnd.nextDouble() - 0.5) * 0.20;
            // Even stems coil one way and odd stems the other, each by 85%–115% of TWIST, which
            // makes the stems cross into a weave.
            this.stemTwist[i] = (i % 2 == 0 ? 1 : -1) * TWIST * (0.85 + rnd.nextDouble() * 0.30);
            // Slot 0 is born on tick 1 and slot 11 on tick 1 + spread. Births are never earlier
            // than tick 1, which is when sow runs.
            stemBorn[i] = 1 + Math.round(slot * spread / (float) (STEMS - 1));
        }
        for (int i = 0; i < bristle.length; i++) {
            // Random phases stop the thorns from breathing in unison.
            bristle[i] = (float) (rnd.nextDouble() * Math.PI * 2.0);
        }
        measure();
    }

    private static int beat(int want, int from, int by) {
        // The inner max(from, by) keeps the upper bound from falling below the lower one.
        return Math.max(from, Math.min(want, Math.max(from, by)));
    }

    private static Vec3 facingOf(Entity user) {
        if (user == null) return new Vec3(1, 0, 0);
        double yaw = Math.toRadians(user.getYRot());
        // This is the horizontal look direction for the entity's yaw. Yaw 0 faces +Z.
        Vec3 f = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        // A degenerate facing falls back to +X so forward is always unit length.
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** Sizes the cage from the body footprint and height, plus {@link #MARGIN}. */
    private void measure() {
        AABB b = body();
        double half = Math.hypot(b.getXsize(), b.getZsize()) * 0.5;
        this.radiusV = (float) (height() + MARGIN);
        // The horizontal radius is never less than 55% of the vertical one, so thin bodies still
        // get a rounded cage rather than a tall spindle.
        this.radiusH = (float) Math.max(half + MARGIN, radiusV * 0.55);
    }

    /* =============================== the cage geometry ===============================================================================
     * An ellipsoid cage centred on the feet; every stem and thorn is placed on it. */

    /** A point on the spiky-shield ellipsoid: latitude up from the ground plane, longitude around. */
    private Vec3 onCage(double lat, double lon, double swell) {
        double rh = radiusH * swell;
        double rv = radiusV * swell;
        // Latitude 0 is the ground ring and POLE is the crown straight above the feet. The height
        // uses radiusV and the width uses radiusH.
        return feet().add(Math.cos(lat) * rh * Math.cos(lon),
                Math.sin(lat) * rv,
                Math.cos(lat) * rh * Math.sin(lon));
    }

    /** Outward direction from the feet to a cage point. */
    private Vec3 outward(double lat, double lon) {
        Vec3 d = onCage(lat, lon, 1.0).subtract(feet());
        // At the pole the offset has no horizontal part. The fallback points along the longitude
        // so thorns never normalize a zero vector.
        return d.lengthSqr() < 1.0e-9 ? new Vec3(Math.cos(lon), 0.0, Math.sin(lon)) : d.normalize();
    }

    /** A stem's grown fraction, eased. */
    private float stemGrow(int i, float frame) {
        float k = (frame - stemBorn[i]) / STEM_GROW;
        if (k <= 0f) return 0f;
        if (k >= 1f) return 1f;
        // Smoothstep gives a gentle start and a gentle settle over the STEM_GROW ticks.
        return k * k * (3f - 2f * k);
    }

    /** The cage swell: grows slightly once the cage loosens. */
    private double swell(float frame) {
        if (frame <= loosenTick) return 1.0;
        float k = Math.min(1f, (frame - loosenTick) / LOOSEN_EASE);
        // The cage swells by at most 5.5%, and only after loosenTick.
        return 1.0 + 0.055 * (k * k * (3f - 2f * k));
    }

    /** How far the loosening has progressed, 0..1. */
    private float loose(float frame) {
        if (frame <= loosenTick) return 0f;
        float k = Math.min(1f, (frame - loosenTick) / LOOSEN_EASE);
        return k * k * (3f - 2f * k);
    }

    private double twistScale(float frame) {
        // The coils lose up to 12% of their twist as the cage loosens.
        return 1.0 - TWIST_EASE * loose(frame);
    }

    private double stemLat(int seg) {
        // The top segment reaches LAT_TOP, which is below KNOT_LAT, so the knot always sits above
        // the stem tops.
        return LAT_TOP * seg / (double) STEM_SEGS;
    }

    /** Azimuth at a fraction up the stem: base fixed, crown coiled. */
    private double turnAt(int i, double f, float frame) {
        return stemLon[i] + stemTwist[i] * twistScale(frame) * f;
    }

    /** Longitude of a stem segment: base fixed, crown coiled. */
    private double stemTurn(int i, int seg, float frame) {
        return turnAt(i, seg / (double) STEM_SEGS, frame);
    }

    private Vec3 stemPoint(int i, int seg, float frame) {
        return onCage(stemLat(seg), stemTurn(i, seg, frame), swell(frame));
    }

    /** The sap line: the stem's axis, sitting proud of the bark. */
    private Vec3 sapPoint(int i, int seg, float frame) {
        // The sap line rides about 6.9% outside the cage surface (1 + 0.055 × 1.25), so it shows
        // over the bark.
        return onCage(stemLat(seg), stemTurn(i, seg, frame), swell(frame) * (1.0 + STEM_R * SAP_PROUD));
    }

    /** A stem's coil apex — where it knots its own crown. */
    private Vec3 knotPoint(int i, float frame, double swellScale) {
        double lon = stemTurn(i, STEM_SEGS, frame);
        Vec3 knot = onCage(KNOT_LAT, lon, swell(frame) * swellScale);
        // Only stems 0, 4 and 8 unhook. The loop in loosen() uses the same stride, so its motes
        // appear at those knots.
        if (i % UNHOOK_EVERY != 0) return knot;
        // unhooked stems drift outward and up as the cage loosens
        double free = UNHOOK_CLEAR * radiusH * loose(frame);
        // The knot drifts outward along its longitude and rises at 35% of that distance, up to
        // 0.30 × radiusH out.
        return knot.add(Math.cos(lon) * free, free * 0.35, Math.sin(lon) * free);
    }

    /** Thorn j's position as a fraction up its stem. */
    private double thornAt(int j) {
        // The thorns sit at 0.12, 0.29, 0.46, 0.63 and 0.80 up the stem, so they always fall
        // inside the stem.
        return THORN_FIRST + THORN_STEP * j;
    }

    private Vec3 thornBase(int i, int j, float frame) {
        double f = thornAt(j);
        return onCage(LAT_TOP * f, turnAt(i, f, frame), swell(frame));
    }

    private Vec3 thornDir(int i, int j, float frame) {
        double f = thornAt(j);
        Vec3 out = outward(LAT_TOP * f, turnAt(i, f, frame));
        // The tangent is sampled 0.08 further up. Even the top thorn samples only 0.88, so the
        // clamp to 1.0 never takes effect here.
        Vec3 next = onCage(LAT_TOP * Math.min(1.0, f + 0.08), turnAt(i, f + 0.08, frame), swell(frame));
        Vec3 tangent = next.subtract(thornBase(i, j, frame));
        if (tangent.lengthSqr() < 1.0e-9) return out;
        // Even thorns lean up the stem and odd thorns lean down it.
        Vec3 along = tangent.normalize().scale(THORN_LEAN * (j % 2 == 0 ? 1 : -1));
        return out.add(along).normalize();
    }

    /** Thorn length: breathes slowly, grows when pricked and settles back as the cage loosens. */
    private float thornLength(int i, int j, float frame) {
        int id = i * THORNS + j;
        float breathe = 1f + 0.16f * (float) Math.sin(frame * 0.34 + bristle[id]);
        float drive = 0f;
        if (pricked[id]) {
            // Only thorns flagged in prick() take this branch, and that happens on prickTick
            // itself, so k is never negative here.
            float k = Math.min(1f, (frame - prickTick) / PRICK_TICKS);
            float ease = k * k * (3f - 2f * k);
            float back = frame <= loosenTick ? 0f
                    : Math.min(1f, (frame - loosenTick) / Math.max(4f, (duration - loosenTick) * 0.7f));
            // Growth eases up to PRICK_GAIN and then, as back reaches 1, settles to exactly
            // PRICK_REST: 1.45 × (1 − (1 − 0.32 / 1.45)) = 0.32.
            drive = PRICK_GAIN * ease * (1f - back * (1f - PRICK_REST / PRICK_GAIN));
        }
        return THORN_LEN * radiusH * (breathe + drive);
    }

    /** The attacker's position: out past the cage along the facing, partway up. */
    private Vec3 attackerPoint() {
        return feet().add(forward.scale(ATTACK_REACH + radiusH)).add(0.0, radiusV * 0.55, 0.0);
    }

    /** Where the attacker meets the cage: low on the facing meridian, just outside it. */
    private Vec3 contactPoint() {
        double lon = Math.atan2(forward.z, forward.x);
        // The contact point sits at 6% beyond the cage surface, so the dart stops outside the
        // bark.
        return onCage(0.55, lon, 1.06);
    }

    /* =============================== the scheduler =============================== */

    @Override
    protected void onTick() {
        // The flash decays by 15% each tick, to roughly 20% of its peak after 10 ticks.
        prickFlash *= 0.85f;

        if (age == 1) sow();
        for (int i = 0; i < STEMS; i++) {
            // Every stem has a distinct slot, but rounding can give two stems the same birth tick.
            // Both are pushed on that tick.
            if (age == stemBorn[i]) push(i);
        }

        // --- weaving: the stems grow while the caster gathers ------------------
        if (age < weaveEnd) {
            gatherSelf(0.8f);
        }
        if (age == weaveEnd) close();
        if (age > weaveEnd && age < prickTick) {
            braceSelf(0.9f);
            // A leaf rustles every 5 ticks between the close and the prick.
            if ((age - weaveEnd) % 5 == 0) rustle();
        }

        // --- the prick: a nearby attacker meets a thorn ------------------------
        if (age == prickTick) prick();
        if (age > prickTick) braceSelf(0.5f);

        // --- composure: the cage loosens -----------------------------------------
        if (age == loosenTick) loosen();
    }

    /** Tick 1: roots stir at the feet and dust puffs outward. */
    private void sow() {
        stompSelf(0f);
        channelSelf(duration);
        Vec3 f = feet();
        sound(f, SoundEvents.ROOTED_DIRT_BREAK, 0.65f, 0.65f);
        sound(f, SoundEvents.CAVE_VINES_BREAK, 0.55f, 0.70f);
        sound(f, SoundEvents.MOSS_BREAK, 0.4f, 0.85f);
        for (int i = 0; i < 10; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            puff(f.add(out.scale(radiusH * 0.9)).add(0.0, 0.06, 0.0),
                    out.scale(0.03 + rnd.nextDouble() * 0.03).add(0.0, 0.02, 0.0),
                    16 + rnd.nextInt(8), 0.18f, 0.025f, STEM_DEEP, 0.28f);
        }
    }

    /** A stem breaks ground at its foot on the cage. */
    private void push(int i) {
        Vec3 at = onCage(0.0, stemLon[i], 1.0).add(0.0, 0.05, 0.0);
        sound(at, SoundEvents.CAVE_VINES_BREAK, 0.26f, 0.85f + i * 0.05f);
        if (i % 3 == 0) sound(at, SoundEvents.AZALEA_LEAVES_BREAK, 0.2f, 1.2f + rnd.nextFloat() * 0.3f);
        if (i % UNHOOK_EVERY == 0) sound(at, SoundEvents.HANGING_ROOTS_BREAK, 0.18f, 0.9f);
        for (int k = 0; k < 2; k++) {
            mote(at.add(jitter(0.05)), new Vec3(0, 0.05 + rnd.nextDouble() * 0.05, 0).add(jitter(0.03)),
                    10 + rnd.nextInt(5), 0.04f, SAP, STEM, 0.004f, 0.93f);
        }
    }

    /** The weave closes at the crown. */
    private void close() {
        Vec3 crown = onCage(POLE, 0.0, 1.0);
        sound(crown, SoundEvents.GRASS_PLACE, 0.55f, 0.8f);
        sound(crown, SoundEvents.CROP_BREAK, 0.4f, 1.15f);
        sound(crown, SoundEvents.BAMBOO_BREAK, 0.3f, 0.95f);
        traumaNear(0.08f, 16.0);
        for (int k = 0; k < 6; k++) {
            mote(crown.add(jitter(0.12)), jitter(0.04), 12 + rnd.nextInt(6),
                    0.045f, THORN, SAP, 0.003f, 0.93f);
        }
    }

    /** A leaf settles during the weave. */
    private void rustle() {
        Vec3 at = onCage(0.4 + rnd.nextDouble() * 0.6, rnd.nextDouble() * Math.PI * 2.0, 1.0);
        sound(at, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.14f, 1.45f + rnd.nextFloat() * 0.35f);
        mote(at, jitter(0.02), 12, 0.03f, SAP, THORN, -0.001f, 0.95f);
    }

    /** Contact: thorns facing the attacker are pricked and the first few shed beads. */
    private void prick() {
        prickFlash = 1f;
        Vec3 hit = contactPoint();
        sound(hit, SoundEvents.BEE_STING, 0.7f, 0.9f);
        sound(hit, SoundEvents.BAMBOO_BREAK, 0.55f, 1.35f);
        sound(hit, SoundEvents.SWEET_BERRY_BUSH_BREAK, 0.45f, 0.8f);
        traumaNear(0.13f, 20.0);

        int count = 0;
        for (int i = 0; i < STEMS; i++) {
            for (int j = 0; j < THORNS; j++) {
                Vec3 dir = thornDir(i, j, age);
                // A thorn is pricked only if it points at least this far toward the facing. The
                // dot product of two unit vectors is at least 0.25, which is within about 75.5°.
                if (dir.dot(forward) < CONTACT_DOT) continue;
                pricked[i * THORNS + j] = true;
                // Only the first three pricked thorns in stem order shed a bead mote. The rest are
                // only flagged.
                if (count++ < 3) {
                    Vec3 tip = thornBase(i, j, age).add(thornDir(i, j, age).scale(thornLength(i, j, age)));
                    mote(tip, thornDir(i, j, age).scale(0.06).add(jitter(0.03)),
                            12 + rnd.nextInt(6), 0.045f, BEAD, THORN, 0.006f, 0.92f);
                }
            }
        }
    }

    /** Composure: the cage unhooks every fourth stem and breathes out. */
    private void loosen() {
        Vec3 f = feet();
        sound(f, SoundEvents.VINE_BREAK, 0.32f, 0.75f);
        sound(f, SoundEvents.MOSS_BREAK, 0.25f, 1.05f);
        Vec3 crown = onCage(KNOT_LAT, 0.0, 1.0);
        sound(crown, SoundEvents.AZALEA_LEAVES_BREAK, 0.22f, 0.85f);
        for (int i = 0; i < STEMS; i += UNHOOK_EVERY) {
            Vec3 at = knotPoint(i, age, 0.92);
            mote(at, jitter(0.03), 14 + rnd.nextInt(6), 0.04f, SAP, STEM, 0.002f, 0.94f);
        }
    }

    /* =============================== coloured ================================ */

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float frame) {
        // This guard keeps widths and lengths from being drawn at zero or negative size.
        if (radiusH <= 0f) return;
        float a = fade;

        sapLines(buffer, cam, camLeft, camUp, frame, a);
        thornTips(buffer, cam, camLeft, camUp, frame, a);
        // The dart is drawn from 4 ticks before the prick until 6 ticks after it. Its alpha
        // reaches 0 after 4 ticks, so the last two ticks exit early in blow().
        if (frame >= prickTick - BLOW_IN && frame < prickTick + BLOW_BACK + 2f) {
            blow(buffer, cam, camLeft, camUp, frame, a);
        }

        // a breathing ground ring at the feet
        Vec3 feet = feet();
        float ring = (float) (radiusH * (0.94 + 0.06 * Math.sin(frame * 0.09)));
        FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.05, feet.z, ring, 0.16f, SAP,
                (0.22f + 0.40f * prickFlash) * a, 30);
    }

    /** Glow along each stem's line: a wave travels the sap as a twitch. */
    private void sapLines(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          float frame, float a) {
        float w = STEM_R * radiusH * SAP_W;
        for (int i = 0; i < STEMS; i++) {
            float g = stemGrow(i, frame);
            if (g <= 0.02f) continue;
            // Any visible growth draws at least the first segment, so a newly born stem never
            // vanishes.
            int upTo = Math.max(1, Math.round(g * STEM_SEGS));
            Vec3 prev = sapPoint(i, 0, frame);
            for (int s = 1; s <= upTo; s++) {
                Vec3 next = sapPoint(i, s, frame);
                float lit = 0.30f + 0.25f * (float) Math.sin(frame * 0.18 + i * 0.7 + s * 0.4);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, w, SAP, lit * a);
                prev = next;
            }
            if (g >= 1f) {
                // The sap knot uses the same 0.92 pull-in as the bark knot, raised by the sap
                // offset, so the two stay aligned.
                Vec3 knot = knotPoint(i, frame, 0.92 * (1.0 + STEM_R * SAP_PROUD));
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, knot, w * 0.8f, SAP, 0.28f * a);
            }
        }
    }

    /** Visible thorn points, plus beads on the pricked ones. */
    private void thornTips(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           float frame, float a) {
        float w = THORN_W * radiusH * 0.8f;
        float dim = 1f - 0.55f * loose(frame);
        for (int i = 0; i < STEMS; i++) {
            // Thorns appear only once their stem is 60% grown, matching thorns().
            if (stemGrow(i, frame) < 0.6f) continue;
            for (int j = 0; j < THORNS; j++) {
                Vec3 base = thornBase(i, j, frame);
                Vec3 dir = thornDir(i, j, frame);
                float len = thornLength(i, j, frame);
                Vec3 tip = base.add(dir.scale(len));
                boolean bled = pricked[i * THORNS + j];
                FxGeometry.spike(buffer, cam, camLeft, camUp,
                        base.add(dir.scale(len * 0.55)), tip, w, THORN, bled ? BEAD : THORN,
                        (0.45f + 0.35f * prickFlash) * a);
                if (bled) {
                    // The beads swell to full size over 6 ticks after the prick.
                    float b = Math.min(1f, (frame - prickTick) / 6f);
                    FxGeometry.sphereBand(buffer, cam, tip, dir, STEM_R * radiusH * 0.8f * b,
                            -POLE, POLE, 2, 7, BEAD_DEEP, BEAD, 0.8f * dim * a, 0.5f * dim * a);
                }
            }
        }
    }

    /**
     * The dart: a wedge flies from the attacker's position to the contact point,
     * then draws partway back and fades.
     */
    private void blow(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                      float frame, float a) {
        Vec3 from = attackerPoint();
        Vec3 stop = contactPoint().add(forward.scale(0.22));
        Vec3 lane = from.subtract(stop);
        // The lane points from the contact point back toward the attacker, so the wedge's base
        // trails behind the tip.
        lane = lane.lengthSqr() < 1.0e-6 ? forward : lane.normalize();

        float k = (frame - (prickTick - BLOW_IN)) / BLOW_IN;
        Vec3 tip;
        float alpha;
        if (k <= 1f) {
            // k² makes the dart accelerate into the contact point.
            tip = from.lerp(stop, k * k);
            alpha = 0.85f;
        } else {
            float back = Math.min(1f, (frame - prickTick) / BLOW_BACK);
            // The dart retreats 45% of the way back toward the attacker while fading out over 4
            // ticks.
            tip = stop.lerp(from, back * 0.45f);
            alpha = 0.85f * (1f - back);
        }
        if (alpha <= 0.02f) return;

        // The dart size follows the cage but never shrinks below the size it has at radiusH ≈
        // 1.14.
        float w = WEDGE_W * Math.max(0.8f, radiusH * 0.7f);
        Vec3 base = tip.add(lane.scale(WEDGE_LEN * Math.max(0.8f, radiusH * 0.7f)));
        FxGeometry.shard(buffer, cam, base, tip, w, THORN, WHITE, alpha * a);
    }
    /* =============================== the dark world ============================= */

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float frame) {
        if (radiusH <= 0f) return;
        float a = 0.9f * fade;
        stems(fog, cam, frame, a);
        thorns(fog, cam, frame, a);
    }

    /** The cage bark: tapered stems. */
    private void stems(VertexConsumer fog, Vec3 cam, float frame, float a) {
        for (int i = 0; i < STEMS; i++) {
            float g = stemGrow(i, frame);
            if (g <= 0.02f) continue;
            int upTo = Math.max(1, Math.round(g * STEM_SEGS));
            Vec3 prev = stemPoint(i, 0, frame);
            for (int s = 1; s <= upTo; s++) {
                Vec3 next = stemPoint(i, s, frame);
                // The stem tapers from full radius at the root to 65% at the crown (1 − 0.35).
                float r0 = STEM_R * radiusH * (1f - 0.35f * (s - 1) / STEM_SEGS);
                float r1 = STEM_R * radiusH * (1f - 0.35f * s / STEM_SEGS);
                FxGeometry.cylinder(fog, cam, prev, next, r0, r1, STEM_SIDES, STEM, STEM_DEEP, a, a);
                prev = next;
            }
            if (g >= 1f) {
                // the tucked coil apex; unhooked stems pull it outward as the cage loosens
                Vec3 knot = knotPoint(i, frame, 0.92);
                FxGeometry.cylinder(fog, cam, prev, knot, STEM_R * radiusH * 0.6f,
                        STEM_R * radiusH * 0.35f, STEM_SIDES, STEM_DEEP, STEM, a, a);
            }
        }
    }

    /** The thorns as dark shards along their grown stems. */
    private void thorns(VertexConsumer fog, Vec3 cam, float frame, float a) {
        for (int i = 0; i < STEMS; i++) {
            if (stemGrow(i, frame) < 0.6f) continue;
            for (int j = 0; j < THORNS; j++) {
                Vec3 base = thornBase(i, j, frame);
                Vec3 tip = base.add(thornDir(i, j, frame).scale(thornLength(i, j, frame)));
                FxGeometry.shard(fog, cam, base, tip, THORN_W * radiusH, STEM_DEEP, THORN, a);
            }
        }
    }
}
