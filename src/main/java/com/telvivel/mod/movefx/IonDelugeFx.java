package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class IonDelugeFx extends AbstractSelfFx {

    // ===== palette ===========================================================
    private static final int WHITE = 0xFFFFFFFF;
    private static final int CORE = 0xFFFFFDE8;
    private static final int VOLT = 0xFFFFE23A;
    private static final int PALE_VIOLET = 0xFFC3A4FF;
    private static final int DEEP_VIOLET = 0xFF5F32B8;

    // ===== durations on the nominal 52-tick beat =============================
    private static final int NOMINAL = 52;
    private static final int DRAW_END = 8;
    private static final int FILL_END = 30;
    private static final int RETURN_END = 42;
    private static final int END_AT = 52;

    // ===== the storm field ===================================================
    private static final double FIELD_R = 6.0;     // driver field radius, in reaches
    private static final double SEED_HIGH = 3.6;   // top of the seed column, in reaches
    private static final double SEED_LOW = 1.4;    // floor of the seed column
    private static final int IONS_MAX = 46;        // cap on live ions
    private static final int SEED_RATE = 3;        // new ions per tick during the fill
    private static final int SEED_TRICKLE = 1;     // ...and during the storm
    private static final int REST_LIFE = 34;       // ticks a landed ion rests before it goes
    private static final double REST_LIFT = 0.045; // blocks an ion hangs above its floor

    // ===== arcs + structure ==================================================
    private static final int ARCS_MAX = 14;
    private static final int ARC_LIFE = 3;         // ticks one charge line stays lit
    private static final int ARC_JOINTS = 5;
    private static final double ARC_SPAN = 1.9;    // longest charge line, in reaches
    private static final int FIELD_SEGS = 16;      // ring segments for each driver band
    private static final int BANDS = 3;            // nested driver bands
    private static final double FIELD_LIFT = 0.04; // drivers sit just off the ground

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private static final class Ion {
        Vec3 at;
        Vec3 drift;
        double floor;
        int born;
        int landed = -1;   // tick it settled, -1 while still falling
        float size;

        boolean falling() {
            return landed < 0;
        }
    }

    private record Arc(Ion a, Ion b, int born, long seed) {
    }

    private final List<Ion> ions = new ArrayList<>();
    private final List<Arc> arcs = new ArrayList<>();

    // phase boundaries in local ticks, scaled from the 52-tick beat
    private final int drawEnd;
    private final int fillEnd;
    private final int returnEnd;
    private final int endAt;

    // surveyed driver bands: bandY[band][segment] is the ground height of each driver
    private final double[][] bandY = new double[BANDS][FIELD_SEGS];

    private Vec3 field;        // the middle of the field, resurveyed each tick
    private boolean surveyed;

    private float openFlash;
    private float returnFlash;
    private boolean opened;
    private boolean returned;
    private boolean settled;

    // posed shell cached per frame clock, because reach() is asked many times each frame
    private float memoT = Float.NaN;
    private AABB memoShell;

    IonDelugeFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        drawEnd = Math.max(3, beat(DRAW_END));
        // Each boundary keeps a minimum gap after the one before, so short durations still get
        // every phase. With duration 20 the boundaries are 3, 12, 17 and 20. There the gaps beat
        // the duration - 1 cap on endAt.
        fillEnd = Math.max(drawEnd + 8, beat(FILL_END));
        returnEnd = Math.max(fillEnd + 5, beat(RETURN_END));
        endAt = Math.max(returnEnd + 3, Math.min(duration - 1, beat(END_AT)));
    }

    private int beat(int nominal) {
        // Scales a tick from the 52-tick beat to this effect's duration, with at least 1. For
        // example, with duration 26, beat(30) = round(15.0) = 15.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3f - 2f * e);
    }

    // ==============================================================
    //  frame cache + geometry
    // ==============================================================

    private void frameAt(float t) {
        // memoT starts as NaN, which never equals anything, so the first call always poses the
        // shell. The null check covers a frame whose box was never set.
        if (t == memoT && memoShell != null) {
            return;
        }
        memoT = t;
        AABB posed = posedUserBox();
        // Falls back to the unposed body box when no posed box is available, so memoShell is not
        // left null by this branch.
        memoShell = posed != null ? posed : body();
    }

    private AABB shell() {
        if (memoShell == null) {
            // Lets reach() work before any tick or render has called frameAt.
            frameAt(age);
        }
        return memoShell;
    }

    private double reach() {
        AABB b = shell();
        // Reach is the largest box side, floored at 0.1, so a degenerate box never collapses every
        // radius and size to zero.
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private Vec3 middle() {
        return field != null ? field : casterGround();
    }

    // ==============================================================
    //  the surveyed driver rings
    //
    //  The three bands grow outward with the swell, so each one is rayed out from the
    //  field's centre and plants a driver at the ground under every sample. They are
    //  resurveyed as they grow, so a band that lands off a ledge never strands a driver
    //  floating in the air.
    // ==============================================================

    private double bandRadius(int i, float t) {
        // all three drivers are live from the open; the band grows only as the power builds
        double grow = 0.55 + 0.45 * ease((t - drawEnd) / Math.max(1, returnEnd - drawEnd));
        // Band i's radius is reach × FIELD_R × grow × (0.38 + 0.31·i). grow eases from 0.55 at
        // drawEnd to 1.0 at returnEnd. With reach 2 at full growth, band 0 sits at 4.56 blocks and
        // band 2 at 12 blocks.
        return reach() * FIELD_R * grow * (0.38 + 0.31 * i);
    }

    private void survey() {
        // The centre is refreshed every tick, so the field follows the caster's ground.
        field = casterGround();
        for (int b = 0; b < BANDS; b++) {
            double r = bandRadius(b, age);
            for (int i = 0; i < FIELD_SEGS; i++) {
                // The +0.5 samples the ground at the middle of each segment. drawBands draws
                // segment i from angle i to i+1 at this height.
                double a = (Math.PI * 2.0 / FIELD_SEGS) * (i + 0.5);
                bandY[b][i] = groundAt(field.x + Math.cos(a) * r, field.z + Math.sin(a) * r).y
                        + FIELD_LIFT;
            }
        }
        surveyed = true;
    }

    // ==============================================================
    //  the column
    //
    //  Each ion is seeded above the field and inside it, then fades in where it falls so
    //  the rain never pops. Landed ions linger on the ground, then leave.
    // ==============================================================

    private void seed(int n) {
        Vec3 c = middle();
        double r = reach();
        // IONS_MAX caps the list, so seeding stops early once the field is full.
        for (int i = 0; i < n && ions.size() < IONS_MAX; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            // Taking the square root of the random value spreads ions evenly over the disc's area
            // instead of bunching them at the centre. With reach 2, d runs from 0 to 12 blocks.
            double d = Math.sqrt(rnd.nextDouble()) * r * FIELD_R;   // uniform over the disc
            double x = c.x + Math.cos(a) * d;
            double z = c.z + Math.sin(a) * d;

            Ion ion = new Ion();
            ion.floor = groundAt(x, z).y;
            // The ion spawns between 1.4 and 3.6 reaches above the ground under it, not above the
            // caster.
            ion.at = new Vec3(x, ion.floor + r * (SEED_LOW + rnd.nextDouble() * (SEED_HIGH - SEED_LOW)), z);
            ion.drift = new Vec3((rnd.nextDouble() - 0.5) * 0.012,
                    -(0.03 + rnd.nextDouble() * 0.045),
                    (rnd.nextDouble() - 0.5) * 0.012);
            ion.born = age;
            ion.size = (float) (r * (0.035 + rnd.nextDouble() * 0.03)) * scale;
            ions.add(ion);
        }
    }

    private void fall() {
        for (Ion ion : ions) {
            if (!ion.falling()) {
                continue;
            }
            ion.at = ion.at.add(ion.drift);
            // Landing is clamped to exactly REST_LIFT above the floor, so a fast drop cannot sink
            // an ion below the ground.
            if (ion.at.y <= ion.floor + REST_LIFT) {
                ion.at = new Vec3(ion.at.x, ion.floor + REST_LIFT, ion.at.z);
                ion.landed = age;
                // Only about one landing in six plays a sound, which keeps a dense rain from
                // stacking hits.
                if (rnd.nextInt(6) == 0) {
                    sound(ion.at, SoundEvents.COPPER_HIT, 0.14f, 1.55f + rnd.nextFloat() * 0.35f);
                }
            }
        }
        // A landed ion is removed on the 35th tick after it settled, because the test is strictly
        // greater than REST_LIFE.
        ions.removeIf(ion -> ion.landed >= 0 && age - ion.landed > REST_LIFE);
    }

    // ==============================================================
    //  charge arcs
    //
    //  Lines of voltage leap between ions that are close enough to read as connected.
    // ==============================================================

    private void strike(int n) {
        double span = reach() * ARC_SPAN;
        for (int k = 0; k < n && arcs.size() < ARCS_MAX; k++) {
            // With fewer than two ions no pair exists, so the loop returns instead of spinning.
            if (ions.size() < 2) {
                return;
            }
            int a = rnd.nextInt(ions.size());
            int b = rnd.nextInt(ions.size());
            // A self-pair or an out-of-range pair still uses up one of the n attempts, so fewer
            // arcs than n may be added.
            if (a == b) {
                continue;
            }
            Ion ia = ions.get(a);
            Ion ib = ions.get(b);
            if (ia.at.distanceToSqr(ib.at) > span * span) {
                continue;
            }
            // Arcs hold the Ion objects themselves. An arc can still draw to an ion that fall()
            // has dropped from the list, for at most ARC_LIFE ticks.
            arcs.add(new Arc(ia, ib, age, rnd.nextLong()));
        }
    }

    // ==============================================================
    //  tick
    // ==============================================================

    @Override
    protected void onTick() {
        // The shell must be posed before survey(), because bandRadius reads reach().
        frameAt(age);
        survey();

        double r = reach();

        // ---- phase 0: winding up (0..drawEnd) -----------------------------------
        if (!opened) {
            opened = true;
            // The channel lasts at least 6 ticks.
            channelSelf(Math.max(6.0f, endAt - 6.0f));
            sound(center(), SoundEvents.COPPER_BULB_TURN_ON, 0.45f, 1.1f);
            sound(center(), SoundEvents.BEACON_AMBIENT, 0.25f, 0.9f);
        }
        if (age <= drawEnd) {
            for (int k = 0; k < 3; k++) {
                Vec3 at = onCasterBody();
                mote(at,
                        new Vec3(0.0, 0.05 + rnd.nextDouble() * 0.035, 0.0).add(jitter(0.014)),
                        12 + rnd.nextInt(6),
                        0.036f * scale, VOLT, CORE, 0f, 0.96f);
            }
            if (age % 3 == 0) {
                sound(center(), SoundEvents.COPPER_HIT, 0.2f, 1.05f + age * 0.06f);
            }
        }
        // Fires once, on the drawEnd tick itself. Phase 0 also runs on that tick.
        if (age == drawEnd) {
            // ---- the field wakes: a flash, the strike sounds and a light shake
            openFlash = 1.0f;
            sound(middle(), SoundEvents.LIGHTNING_BOLT_IMPACT, 0.45f, 1.65f);
            sound(middle(), SoundEvents.CONDUIT_ACTIVATE, 0.55f, 1.3f);
            traumaNear(0.05f, 24.0);
        }

        // ---- phase 1: the fill (drawEnd..fillEnd) -------------------------------
        if (age > drawEnd && age <= fillEnd) {
            seed(SEED_RATE);
            strike(2);
            if (age % 5 == 0) {
                sound(middle(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.14f, 1.5f + rnd.nextFloat() * 0.4f);
            }
        }

        // ---- release: a flash on the bands and a burst of ground motes ----------
        if (age >= fillEnd && !returned) {
            returned = true;
            returnFlash = 1.0f;
            sound(middle(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.4f, 1.25f);
            sound(middle(), SoundEvents.CHAIN_PLACE, 0.45f, 1.35f);
            // motes rising from the ground across the whole field
            for (int k = 0; k < 20; k++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                double d = Math.sqrt(rnd.nextDouble()) * r * FIELD_R;
                Vec3 at = groundAt(middle().x + Math.cos(a) * d, middle().z + Math.sin(a) * d)
                        .add(0.0, FIELD_LIFT, 0.0);
                mote(at,
                        new Vec3(0.0, 0.055 + rnd.nextDouble() * 0.045, 0.0).add(jitter(0.012)),
                        18 + rnd.nextInt(10),
                        0.042f * scale, VOLT, PALE_VIOLET, 0f, 0.97f);
            }
        }

        // ---- phase 2: the return (fillEnd..returnEnd) ---------------------------
        if (age > fillEnd && age <= returnEnd) {
            seed(2);
            strike(2);
            for (int k = 0; k < 2; k++) {
                Vec3 at = onCasterBody();
                mote(at,
                        jitter(0.02).add(0.0, 0.03, 0.0),
                        12 + rnd.nextInt(6),
                        0.034f * scale, CORE, VOLT, 0f, 0.96f);
            }
            if (age % 6 == 0) {
                sound(middle(), SoundEvents.COPPER_HIT, 0.18f, 0.95f + rnd.nextFloat() * 0.3f);
            }
        }

        // ---- phase 3: the settle (returnEnd..endAt) -----------------------------
        if (age >= returnEnd && !settled) {
            settled = true;
            sound(middle(), SoundEvents.BEACON_POWER_SELECT, 0.35f, 1.6f);
        }

        // ---- a slow trickle keeps the field charged -----------------------------
        if (age > returnEnd) {
            if (age % 2 == 0) {
                seed(SEED_TRICKLE);
            }
            if (age % 4 == 0) {
                strike(1);
            }
            if (age % 9 == 0) {
                sound(middle(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.1f, 1.7f + rnd.nextFloat() * 0.25f);
            }
        }

        // Movement runs after this tick's seeding, so new ions start falling on the tick they
        // appear.
        fall();
        // An arc lives for ARC_LIFE + 1 ticks. This matches drawArcs, where k runs from 0 to 1.
        arcs.removeIf(arc -> age - arc.born() > ARC_LIFE);

        // openFlash decays by 0.86 each tick and drops below the 0.03 draw threshold after about
        // 24 ticks.
        openFlash *= 0.86f;
        returnFlash *= 0.88f;
    }

    // ==============================================================
    //  render
    // ==============================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        frameAt(t);
        drawBands(buffer, cam, t);
        drawIons(buffer, cam, camLeft, camUp, t);
        drawArcs(buffer, cam, camLeft, camUp, t);
    }

    /** The three surveyed driver rings, brightening as the power returns. */
    private void drawBands(VertexConsumer buffer, Vec3 cam, float t) {
        if (!surveyed) {
            return;
        }
        Vec3 c = middle();

        // the bands brighten over the return and fade out at the end
        float back = t <= fillEnd ? 0f
                : ease((t - fillEnd) / Math.max(1, returnEnd - fillEnd));
        // out is 1 until 6 ticks before endAt and reaches 0 at endAt.
        float out = 1f - clamp01((t - endAt + 6f) / 6f);
        float base = (0.10f + 0.34f * back + 0.20f * returnFlash) * out * fade;
        // Skips the whole pass when the bands would be nearly invisible.
        if (base <= 0.02f) {
            return;
        }

        for (int b = 0; b < BANDS; b++) {
            float r = (float) bandRadius(b, t);
            float w = (float) (reach() * (0.34 - 0.07 * b)) * scale;
            // the outer rings shift from volt toward deep violet
            int tone = b == 0 ? VOLT : FxGeometry.lerpColor(VOLT, DEEP_VIOLET, b / 2.0f);
            float a = base * (1f - b * 0.22f);
            for (int i = 0; i < FIELD_SEGS; i++) {
                double a0 = (Math.PI * 2.0 / FIELD_SEGS) * i;
                double a1 = a0 + Math.PI * 2.0 / FIELD_SEGS;
                FxGeometry.ringArc(buffer, cam, c.x, bandY[b][i], c.z, r, w, a0, a1,
                        tone, a, 3);
            }
        }
    }

    private void drawIons(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float out = 1f - clamp01((t - endAt + 6f) / 6f);
        for (Ion ion : ions) {
            // in ramps from 0 to 1 over the first 3 ticks after seeding. Brand-new ions below 0.03
            // are skipped, so the rain fades in instead of popping.
            float in = ease((t - ion.born) / 3.0f);
            if (in <= 0.03f) {
                continue;
            }
            float alpha;
            if (ion.falling()) {
                alpha = 0.80f * in * out * fade;
            } else {
                // a grounded charge fades as it radiates into the field
                float lay = clamp01((t - ion.landed) / (float) REST_LIFE);
                // The grounded fade is quadratic. It holds bright early and reaches zero at
                // REST_LIFE ticks after landing.
                alpha = (1f - lay * lay) * 0.70f * out * fade;
            }
            if (alpha <= 0.02f) {
                continue;
            }
            // a hard spark: warm core, voltage halo
            FxGeometry.spark(buffer, cam, camLeft, camUp, ion.at.x, ion.at.y, ion.at.z,
                    ion.size, CORE, VOLT, alpha);
            if (!ion.falling()) {
                // a pinged ground ring, so the eye reads where the charge has landed
                FxGeometry.ringDir(buffer, cam, ion.at.x, ion.at.y, ion.at.z, UP,
                        ion.size * 3.4f, ion.size * 0.9f, VOLT, alpha * 0.45f, 10);
            }
        }
    }

    /** Short charge lines leaping between ions, plus the opening flash. */
    private void drawArcs(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float out = 1f - clamp01((t - endAt + 6f) / 6f);
        for (Arc arc : arcs) {
            float k = (t - arc.born()) / (float) ARC_LIFE;
            // Arcs outside their lifetime window at this frame time are skipped.
            if (k < 0f || k > 1f) {
                continue;
            }
            // Alpha falls linearly from 0.55 at birth to zero at the end of ARC_LIFE.
            float alpha = (1f - k) * 0.55f * out * fade;
            if (alpha <= 0.02f) {
                continue;
            }
            Vec3 a = arc.a().at;
            Vec3 b = arc.b().at;
            // a white-hot core inside a wider pale violet halo
            FxGeometry.bolt(buffer, cam, camLeft, camUp, a, b, arc.seed(),
                    (float) (reach() * 0.022) * scale, CORE, alpha, ARC_JOINTS);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, a, b, arc.seed(),
                    (float) (reach() * 0.045) * scale, PALE_VIOLET, alpha * 0.30f, ARC_JOINTS);
        }
        // the opening flash: a bright expanding dome around the caster
        if (openFlash > 0.03f) {
            Vec3 c = shell().getCenter();
            // The dome starts at 0.6 reach and grows toward 0.6 + 3.3 reach as openFlash decays.
            float r = (float) (reach() * (0.6 + (1f - openFlash) * FIELD_R * 0.55));
            FxGeometry.sphereBand(buffer, cam, c, UP, r, -0.9f, 0.9f, 3, 18,
                    VOLT, WHITE, 0.16f * openFlash * fade, 0.05f * openFlash * fade);
        }
    }
}
