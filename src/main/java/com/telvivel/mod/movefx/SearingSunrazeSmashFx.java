package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// SEARING SUNRAZE SMASH: a sun is forged above the caster, arcs over to the
// victim while flattening into an anvil, the anvil drops onto the victim, and
// a burn spreads out from the crater and slowly cools, throwing off slag.
//
// The colours follow one forge ramp (white-hot -> gold -> deep red -> gunmetal)
// as the burn, the seams and the slag cool.

final class SearingSunrazeSmashFx extends AbstractMoveFx {

    // ── Forge palette ─────────────────────────────────────────────────────────
    private static final int WHITE_STAR = 0xFFFFFDF0;
    private static final int GOLD       = 0xFFFFD24A;
    private static final int CORONA     = 0xFFFF8A1E;
    private static final int DEEP       = 0xFFC93B05;
    private static final int CHROME     = 0xFFE8ECF0;  // bright highlights
    private static final int SILVER     = 0xFFB8BEC6;
    private static final int GUNMETAL   = 0xFF5A6068;  // cold iron, end of the ramp
    private static final int DARK_STEEL = 0xFF2E3237;
    private static final int SOOT       = 0xFF3A3A3A;
    private static final int SCORCH     = 0xFF1A120B;  // ashen black

    // ── Beat structure (frames @ the nominal 100T clock) ──────────────────────
    private static final int NOMINAL = 100;

    // Contact window, as fractions of the duration.
    private static final float CONTACT_MIN = 0.46F;
    private static final float CONTACT_MAX = 0.62F;
    private static final int HEADBUTT_LAG = 5;

    private static final int FURNACE_END = 24;  // the sun stops climbing
    private static final int ANVIL_END   = 42;  // the anvil is fully formed over the victim
    private static final int FALL        = 47;  // the anvil starts to fall
    private static final int LAND        = 52;  // the anvil lands
    private static final int RAZE        = 56;  // the burn begins under it
    private static final int RAZE_END    = 74;  // the field reaches full range

    // ── Geometry (× span, the locked body AABB) ───────────────────────────────
    private static final double STAR_OF_SPAN   = 0.55; // sun radius
    private static final double SKY_OF_SPAN    = 3.40; // anvil height above the victim
    private static final double ANVIL_OF_SPAN  = 1.45; // anvil radius
    private static final double BURN_OF_SPAN   = 2.60; // the carpet, in bodies
    private static final double BURN_OF_FIELD  = 0.45; // ...or a fraction of the range
    private static final int    STAR_RINGS     = 3;
    private static final int    STAR_SIDES     = 16;
    private static final int    STAR_FLARES    = 9;
    private static final int    ANVIL_SIDES    = 26;
    private static final int    COLUMN_SIDES   = 16;
    private static final int    BURN_ARCS      = 24;   // segments per ring band
    private static final int    BURN_BANDS     = 3;    // radial bands before the rim
    private static final int    SEAMS          = 9;    // crack spokes
    private static final int    SEAM_STEPS     = 9;    // each crack's detail
    private static final double DECAL_LIFT     = 0.04;

    // ── Slag ──────────────────────────────────────────────────────────────────
    private static final int    MAX_SLAG       = 26;
    private static final int    SLAG_LIFE      = 86;
    private static final double SLAG_FALL      = 0.032;
    private static final double SLAG_DRAG      = 0.976;
    private static final double SLAG_SKID      = 0.32;

    private static final double REST_LIFT      = 0.05;
    private static final double PROBE_LIFT     = 0.5;
    private static final double NO_FLOOR       = Double.NEGATIVE_INFINITY;

    // Tick intervals for forge sounds and drips.
    private static final int FORGE_EVERY = 7;
    private static final int DRIP_EVERY  = 3;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // A molten drip falling from the sun / anvil to the ground.
    private static final class Thread {
        Vec3 at;
        Vec3 vel;
        double floor = Double.NaN;
        int born;
        int life;
        boolean landed;
    }

    // A piece of slag thrown off by the raze.
    private static final class Slag {
        Vec3 pos, prev, vel, roll;
        float len, w;
        int age, life;
        double floor = Double.NaN;
        boolean landed;
    }

    // One crack in the ground: points walking out from the crater along a
    // bearing; the visible walk grows with the raze.
    private static final class Seam {
        double bearing;
        final Vec3[] pts = new Vec3[SEAM_STEPS];
        float width;
    }

    private final List<Thread> threads = new ArrayList<>();
    private final List<Slag> slag = new ArrayList<>();
    // Crack bearings + widths, built once.
    private final Seam[] seams = new Seam[SEAMS];
    // Ground heights under each burn band arc, keyed [band][arc], and under the
    // outer rim.
    private final double[][] burnY = new double[BURN_BANDS][BURN_ARCS];
    private final double[] rimY = new double[BURN_ARCS];
    // The sun's coronal flare directions, picked once.
    private final Vec3[] flares = new Vec3[STAR_FLARES];
    // Beat frames, scaled to the duration and kept inside the contact window.
    private final int furnaceEnd;  // frame the sun stops climbing
    private final int anvilEnd;    // frame the anvil is fully formed over the victim
    private final int fallTick;    // frame the anvil starts to fall
    private final int landTick;    // frame the anvil lands
    private final int razeTick;    // the burn begins
    private final int razeEnd;     // the burn reaches full range

    // The headbutt fires a few ticks before the landing.
    private final int gestureTick;

    // Refreshed every tick from the caster and victim boxes.
    private double span = 1.0;
    private double fieldSpan = 4.0;   // caster->victim ground distance, at least four spans
    private Vec3 casterTop = Vec3.ZERO;    // where the sun is forged
    private Vec3 craterAt = Vec3.ZERO;     // ground zero of raze + strike
    private Vec3 anvilAt = Vec3.ZERO;      // where the anvil hangs before it falls
    // Decaying envelopes.
    private float forge;       // forging glow envelope
    private float flash;       // the landing flash's decaying whiteness
    private float heat;        // peaks at land, slow fade
    private boolean rammed;    // headbutt fired
    private boolean razed;     // blast fired
    private boolean burnFrozen;
    private long starSeed;     // phase offset for the flare pulse

    SearingSunrazeSmashFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        contactMove();
        int band0 = (int) Math.ceil(duration * CONTACT_MIN);
        // band1 is at least two ticks past band0, so the window never collapses even when the
        // duration rounds it to nothing.
        int band1 = Math.max(band0 + 2, (int) Math.floor(duration * CONTACT_MAX));
        furnaceEnd = Math.max(6, beat(FURNACE_END));
        // Anvil, fall, landing and raze are clamped into the contact window so
        // the landing always happens before its end.
        anvilEnd   = Math.max(furnaceEnd + 4, Math.min(band0 - 2, beat(ANVIL_END)));
        // Each beat is clamped between the beat before it and the contact window (band0 to band1),
        // so the order furnace, anvil, fall, land, raze holds for short durations too. At duration
        // 100: band0 46, band1 62, furnaceEnd 24, anvilEnd 42, fallTick 47, landTick 52, razeTick
        // 56, razeEnd 74, gestureTick 47.
        fallTick   = Math.max(anvilEnd + 1, Math.min(band1 - 4, Math.max(band0, beat(FALL))));
        // At duration 40: band0 19, band1 24, furnaceEnd 10, anvilEnd 17, fallTick 19, landTick
        // 21, razeTick 23, razeEnd 30, gestureTick 16.
        landTick   = Math.min(band1 - 2, Math.max(fallTick + 2, beat(LAND)));
        razeTick   = Math.min(band1, Math.max(landTick + 2, beat(RAZE)));
        // razeEnd has only a lower bound of six ticks after the raze, so the burn's growth is not
        // held inside the contact window.
        razeEnd    = Math.max(razeTick + 6, beat(RAZE_END));
        gestureTick = Math.max(1, landTick - HEADBUTT_LAG);
        starSeed = rnd.nextLong();
        buildFlares();
        buildSeams();
        measure();
    }

    private int beat(int nominal) {
        // Scales a frame on the 100-tick clock to this duration, rounded and never below 1. At
        // duration 40, beat(52) = round(20.8) = 21.
        return Math.max(1, Math.round(nominal * (float) duration / NOMINAL));
    }

    private static float clamp01(float t) {
        return t < 0 ? 0 : (t > 1 ? 1 : t);
    }

    private static float ease(float t) {
        t = clamp01(t);
        // Smoothstep: flat at both ends, and 0.5 maps to 0.5.
        return t * t * (3 - 2 * t);
    }

    private static float phase(float a, int start, int end) {
        // A zero or reversed span reads as finished, which avoids a division by zero when two
        // beats share a frame.
        if (end <= start) return 1;
        return clamp01((a - start) / (float) (end - start));
    }

    private static double longest(AABB b) {
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private void buildFlares() {
        for (int i = 0; i < STAR_FLARES; i++) {
            // Random direction on the unit sphere.
            double a = rnd.nextDouble() * Math.PI * 2;
            // A uniform height with a uniform angle gives directions spread evenly over the
            // sphere's surface.
            double y = rnd.nextDouble() * 2 - 1;
            double r = Math.sqrt(Math.max(0, 1 - y * y));
            flares[i] = new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
        }
    }

    private void buildSeams() {
        for (int i = 0; i < SEAMS; i++) {
            Seam s = new Seam();
            // Evenly spaced bearings with a little jitter.
            s.bearing = i * (Math.PI * 2 / SEAMS) + (rnd.nextDouble() - 0.5) * 0.35;
            s.width = 0.6F + rnd.nextFloat() * 0.8F;
            seams[i] = s;
        }
    }

    // ── Sampled state ─────────────────────────────────────────────────────────
    private AABB casterBox() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        net.minecraft.world.entity.Entity user = userEntity();
        if (user != null) return drawnBox(user);
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    // Victim: the posed box when there is one, otherwise the tracked box.
    private AABB victimBox() {
        AABB posed = posedTargetBox();
        if (posed != null) return posed;
        return targetBox;
    }

    private void measure() {
        AABB caster = casterBox();
        AABB victim = victimBox();
        // span is at least 0.25 so that degenerate boxes still give visible geometry.
        span = Math.max(0.25, Math.max(longest(caster), longest(victim)));
        // The burn runs out to the larger of a few bodies and the
        // caster->victim distance.
        Vec3 feet = casterGround();
        Vec3 run = new Vec3(victim.getCenter().x - feet.x, 0, victim.getCenter().z - feet.z);
        // Example: span 1 with the victim 10 blocks away gives fieldSpan 10. Up close, fieldSpan
        // holds at 4.
        fieldSpan = Math.max(span * 4.0, run.length());
        casterTop = new Vec3(caster.getCenter().x, caster.maxY, caster.getCenter().z);
        // The crater sits on the ground under the victim.
        craterAt = groundAt(victim.getCenter().x, victim.getCenter().z);
        anvilAt = new Vec3(victim.getCenter().x, victim.maxY + span * SKY_OF_SPAN,
                victim.getCenter().z);
    }

    // How far the burn has grown by tick t.
    private double burnRadius(float t) {
        // Example: span 1 and fieldSpan 4 give max(2.6, 1.8) = 2.6. With fieldSpan 10 the radius
        // is 4.5.
        double full = Math.max(span * BURN_OF_SPAN, fieldSpan * BURN_OF_FIELD);
        if (t < razeTick) return 0;
        return full * ease(phase(t, razeTick, razeEnd));
    }

    // Where the sun is: climbing above the caster, then arcing over to the
    // anvil's spot above the victim.
    private Vec3 starAt(float t) {
        if (t <= furnaceEnd) {
            return casterTop.add(0, span * (0.6 + 1.2 * ease(phase(t, 0, furnaceEnd))), 0);
        }
        // This matches the climb's end height (0.6 + 1.2 = 1.8 spans), so the sun does not jump at
        // furnaceEnd.
        Vec3 from = casterTop.add(0, span * 1.8, 0);
        float k = ease(phase(t, furnaceEnd, anvilEnd));
        Vec3 flat = from.lerp(anvilAt, k);
        // The sine bump lifts the straight path by up to 0.9 span at its midpoint. It is zero at
        // both ends, so the arc joins the climb and the anvil spot without a jump.
        return flat.add(0, Math.sin(k * Math.PI) * span * 0.9, 0);
    }

    private float starRadius(float t) {
        // Growth starts at frame 2, so the sun holds at 15 percent size for its first two ticks.
        float t0 = phase(t, 2, furnaceEnd);
        return (float) (span * STAR_OF_SPAN * (0.15 + 0.85 * ease(t0)));
    }

    // 0..1: how much of the star has flattened into the anvil's face.
    private float flatten(float t) {
        return ease(phase(t, furnaceEnd, anvilEnd));
    }

    private float anvilRadius(float t) {
        float t0 = phase(t, furnaceEnd, anvilEnd);
        return (float) (span * ANVIL_OF_SPAN * (0.35 + 0.65 * ease(t0)));
    }

    // The anvil's position: riding the star, then hanging, then falling onto
    // the victim's box top.
    private Vec3 anvilNow(float t) {
        // Until anvilEnd the anvil is the flattening sun itself, at the end of its arc.
        if (t <= anvilEnd) return starAt(t);
        if (t < landTick) {
            // Between anvilEnd and fallTick the phase is still zero, so the anvil hangs at anvilAt
            // before it drops.
            float k = ease(phase(t, fallTick, landTick));
            return anvilAt.lerp(new Vec3(anvilAt.x, victimBox().maxY, anvilAt.z), k);
        }
        // After landing the anvil tracks the victim's current box top.
        return new Vec3(anvilAt.x, victimBox().maxY, anvilAt.z);
    }

    // The forge ramp: 0 white-hot, 0.35 gold, 0.7 deep red, 1 gunmetal. Every
    // cooling surface asks THIS, so the move cools as ONE.
    private int scarColour(float k) {
        // The ramp is split at 0.35 and 0.7. For example, k = 0.5 lies 43 percent of the way from
        // gold to deep red.
        if (k < 0.35F) return FxGeometry.lerpColor(WHITE_STAR, GOLD, k / 0.35F);
        if (k < 0.7F) return FxGeometry.lerpColor(GOLD, DEEP, (k - 0.35F) / 0.35F);
        return FxGeometry.lerpColor(DEEP, GUNMETAL, (k - 0.7F) / 0.3F);
    }

    // 0..1 cool progress of the raze/carpet, keyed from the raze frame on.
    private float cooled(float t) {
        // The total is at least 1, so a raze on the last tick does not divide by zero.
        float total = Math.max(1, duration - razeTick);
        return clamp01((t - razeTick) / total);
    }

    // ── Ground conform ────────────────────────────────────────────────────────

    // Samples the ground height under every band arc, the rim and each crack
    // point at the current burn radius; stops once the burn reaches full size.
    private void sampleBurn() {
        double outer = burnRadius(age);
        // Until the raze the radius is zero and nothing is sampled. The seam points stay null and
        // the height tables stay zero until then.
        if (outer < 0.05) return;             // burn not started yet
        final double STEP = Math.PI * 2 / BURN_ARCS;
        for (int band = 0; band < BURN_BANDS; band++) {
            double r = outer * (band + 0.5) / BURN_BANDS;
            for (int i = 0; i < BURN_ARCS; i++) {
                double a = (i + 0.5) * STEP;
                burnY[band][i] = surfaceUnder(craterAt.x + Math.cos(a) * r,
                        craterAt.z + Math.sin(a) * r, craterAt.y) + DECAL_LIFT;
            }
        }
        for (int i = 0; i < BURN_ARCS; i++) {
            double a = (i + 0.5) * STEP;
            rimY[i] = surfaceUnder(craterAt.x + Math.cos(a) * outer,
                    craterAt.z + Math.sin(a) * outer, craterAt.y) + DECAL_LIFT;
        }
        for (Seam s : seams) {
            double cx = Math.cos(s.bearing), cz = Math.sin(s.bearing);
            for (int k = 0; k < SEAM_STEPS; k++) {
                // Points run evenly from the crater out to the current radius. With nine steps,
                // point k sits at k/8 of the radius.
                double d = outer * (k / (double) (SEAM_STEPS - 1));
                double x = craterAt.x + cx * d, z = craterAt.z + cz * d;
                // Seams sit 1.4 times the decal lift above the ground, so they draw over the burn
                // bands.
                s.pts[k] = new Vec3(x, surfaceUnder(x, z, craterAt.y) + DECAL_LIFT * 1.4, z);
            }
        }
        // Freezing happens after this last sample, so the full-range heights are the ones kept.
        if (age >= razeEnd) burnFrozen = true;
    }

    // Ground height under a falling piece, or negative infinity when nothing
    // is found below the probe.
    private static double restFloor(Vec3 at) {
        double probe = at.y + PROBE_LIFT;
        double found = surfaceUnder(at.x, at.z, probe);
        // A result at or above the probe height means nothing was found below the piece, so no
        // floor is returned. A piece with no floor never lands and leaves only when its life runs
        // out.
        if (found >= probe - 1.0E-6) return NO_FLOOR;
        return found;
    }

    // ── The beats ─────────────────────────────────────────────────────────────
    @Override
    protected void onTick() {
        // The boxes are measured again each tick before sampling, so the crater and burn follow a
        // moving victim.
        measure();
        // Once the burn reaches full range the heights are frozen, and the carpet stops conforming
        // to later ground changes.
        if (!burnFrozen) sampleBurn();

        if (age == 1) openAct();

        if (age <= furnaceEnd) furnaceAct();
        if (age > furnaceEnd && age <= anvilEnd) haulAct();
        // The anvil falls between anvilEnd and the landing.
        if (age > anvilEnd && age < landTick) fallAct();

        // The caster headbutts a few ticks before the anvil lands.
        if (age == gestureTick && !rammed) {
            rammed = true;
            headbuttSelf(0);
        }

        if (age == landTick) landAct();
        // The razed flag keeps a repeat of the raze tick from firing the second strike and
        // spawning slag twice.
        if (age == razeTick && !razed) razeAct();
        if (age > razeTick) coolAct();

        advanceThreads();
        advanceSlag();
        // The envelopes decay by a fixed factor per tick and are pushed back up by the acts. The
        // forge falls to about 0.35 ten ticks after its last push, and the flash halves in about
        // four ticks.
        forge *= 0.90F;
        flash *= 0.84F;
        heat *= 0.93F;
    }

    // ── Cast the sun ──────────────────────────────────────────────────────────
    private void openAct() {
        sound(casterGround(), SoundEvents.BEACON_ACTIVATE, 0.95F, 0.70F);
        sound(casterGround(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.85F, 0.55F);
        sound(casterGround(), SoundEvents.SMITHING_TABLE_USE, 0.7F, 0.60F);
        traumaNear(0.12F, 34);
        // This reseeds the flare pulse phase when the cast opens, so the value picked in the
        // constructor only matters before the first tick.
        starSeed = rnd.nextLong();
    }

    // ── The furnace: rising glow, sparks and ground dust drawn up ─────────────
    private void furnaceAct() {
        float t = phase(age, 0, furnaceEnd);
        float k = ease(t);
        // Ramp the forge glow with the climb.
        forge = Math.max(forge, 0.30F + 0.70F * k);
        Vec3 star = starAt(age);
        // Motes drawn from the caster's body into the sun.
        for (int i = 0; i < 3; i++) {
            Vec3 from = onCasterBody();
            mote(from, star.subtract(from).scale(0.07 + 0.05 * k),
                    14 + rnd.nextInt(8), (float) (span * 0.035), CHROME, WHITE_STAR, 0, 0.97F);
        }
        // Furnace dust drawn skyward off the stone.
        if (age % 2 == 0) {
            Vec3 feet = casterGround();
            double a = rnd.nextDouble() * Math.PI * 2, d = span * (0.3 + rnd.nextDouble() * 0.9);
            Vec3 at = groundAt(feet.x + Math.cos(a) * d,
                    feet.z + Math.sin(a) * d).add(0, 0.06, 0);
            mote(at, star.subtract(at).scale(0.055), 20 + rnd.nextInt(10),
                    (float) (span * 0.03), SILVER, GOLD, 0, 0.97F);
        }
        // Faint smoke around the caster's feet.
        if (age % 3 == 0) {
            puff(casterGround().add(jitter(span * 0.5)).add(0, 0.08, 0),
                    new Vec3(0, 0.02, 0).add(jitter(0.012)), 26 + rnd.nextInt(12),
                    (float) (span * 0.18), 0.02F, SOOT, 0.22F);
        }
        if (age % FORGE_EVERY == 0) {
            sound(star, SoundEvents.BLAZE_SHOOT, 0.45F, 0.55F + 0.25F * k);
            sound(star, SoundEvents.GRINDSTONE_USE, 0.4F, 0.60F + 0.3F * k);
        }
        traumaNear(0.04F * k, 28);
    }

    // ── The haul: the sun arcs over to the victim, flattening into the anvil ──
    private void haulAct() {
        float k = ease(phase(age, furnaceEnd, anvilEnd));
        Vec3 star = starAt(age);
        forge = Math.max(forge, 1.0F);
        heat = Math.max(heat, 0.4F + 0.5F * k);
        if (age == furnaceEnd + 1) {
            sound(star, SoundEvents.BEACON_POWER_SELECT, 0.85F, 0.55F);
            sound(star, SoundEvents.NETHERITE_BLOCK_PLACE, 0.8F, 0.50F);
            traumaNear(0.18F, 32);
        }
        // Molten drips fall from the forming anvil.
        if (age % DRIP_EVERY == 0) dropThread(star, anvilRadius(age) * (0.2F + 0.8F * k));
        // Sparks drawn inward from the star's surface.
        for (int i = 0; i < 2; i++) {
            Vec3 out = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5);
            // Skips a near-zero vector that would not normalize.
            if (out.lengthSqr() < 1.0E-6) continue;
            out = out.normalize().scale(starRadius(age) * (1.0 + 0.4 * rnd.nextDouble()));
            mote(star.add(out), out.scale(-0.05), 10 + rnd.nextInt(6), (float) (span * 0.04),
                    WHITE_STAR, GOLD, 0, 0.93F);
        }
        if (age % FORGE_EVERY == 0) {
            sound(star, SoundEvents.FIRECHARGE_USE, 0.5F, 0.55F);
            sound(star, SoundEvents.VAULT_AMBIENT, 0.35F, 0.60F);
        }
        traumaNear(0.06F + 0.06F * k, 32);
    }

    // ── The drop (fall -> land): the anvil falls onto the victim ──────────────
    private void fallAct() {
        // Press down on the victim harder as the anvil nears.
        pressTarget(0.35F + 0.45F * ease(phase(age, anvilEnd, landTick)));
        Vec3 disc = anvilNow(age);
        if (age == fallTick) {
            sound(disc, SoundEvents.ELYTRA_FLYING, 0.7F, 0.55F);
            sound(disc, SoundEvents.ANVIL_USE, 0.80F, 0.55F);
        }
        if (age % 2 == 0) dropThread(disc, anvilRadius(age) * 0.8F);
        // Sparks streaming down from under the falling anvil.
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // The square root gives an even spread over the anvil's underside.
            double r = anvilRadius(age) * Math.sqrt(rnd.nextDouble());
            mote(disc.add(Math.cos(a) * r, -0.05, Math.sin(a) * r),
                    new Vec3(0, -0.1 - rnd.nextDouble() * 0.1, 0),
                    12 + rnd.nextInt(8), (float) (span * 0.04), GOLD, WHITE_STAR, 0.004F, 0.96F);
        }
        heat = Math.max(heat, 0.8F);
        traumaNear(0.10F, 32);
    }

    // ── The landing: flash, strike, sparks and dust ───────────────────────────
    private void landAct() {
        flash = 1.0F;
        heat = 1.0F;
        strikeTarget(1.4F, AbstractMoveFx.React.RATTLE);
        Vec3 at = impactPoint;
        sound(at, SoundEvents.ANVIL_LAND, 1.0F, 0.50F);
        sound(at, SoundEvents.IRON_GOLEM_DAMAGE, 0.9F, 0.50F);
        sound(at, SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, 0.75F, 0.55F);
        traumaNear(0.70F, 38);
        // Sparks burst outward from the crater.
        for (int i = 0; i < 22; i++) {
            Vec3 on = missed ? impactPoint.add(jitter(span * 0.35)) : onTargetBody();
            Vec3 out = on.subtract(craterAt);
            // A spark that spawns at the crater itself has no outward direction, so it is thrown
            // straight up.
            out = out.lengthSqr() > 1.0E-6 ? out.normalize() : UP;
            mote(on, out.scale(0.10 + rnd.nextDouble() * 0.18).add(0, 0.10, 0),
                    20 + rnd.nextInt(14), (float) (span * 0.045), WHITE_STAR, GOLD, 0.006F, 0.95F);
        }
        // Dust around the crater.
        for (int i = 0; i < 8; i++) {
            puff(craterAt.add(jitter(span * 0.7)).add(0, 0.10, 0),
                    new Vec3(0, 0.07, 0).add(jitter(0.03)), 30 + rnd.nextInt(16),
                    (float) (span * 0.30), 0.04F, SOOT, 0.32F);
        }
    }

    // ── The raze: second strike, slag thrown off, scorched smoke ──────────────
    private void razeAct() {
        razed = true;
        flash = 1.0F;
        strikeTarget(1.9F, AbstractMoveFx.React.CRUMPLE);
        sound(craterAt, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.5F);
        sound(craterAt, SoundEvents.NETHERITE_BLOCK_BREAK, 0.95F, 0.50F);
        sound(craterAt, SoundEvents.FIRECHARGE_USE, 0.85F, 0.55F);
        sound(craterAt, SoundEvents.BEACON_DEACTIVATE, 0.7F, 0.55F);
        traumaNear(1.0F, 44);
        double r = Math.max(span * BURN_OF_SPAN, fieldSpan * BURN_OF_FIELD);
        // Slag pieces thrown up and outward from around the crater.
        for (int i = 0; i < MAX_SLAG; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Slag s = new Slag();
            // Shards start 22 percent of the full burn radius out from the crater, lifted slightly
            // off the ground.
            s.pos = craterAt.add(out.scale(r * 0.22)).add(0, span * 0.12, 0);
            s.prev = s.pos;
            s.vel = out.scale(0.10 + rnd.nextDouble() * 0.20).add(0, 0.18 + rnd.nextDouble() * 0.20, 0);
            s.len = (float) (span * (0.07 + rnd.nextDouble() * 0.10));
            s.w = s.len * 0.55F;
            Vec3 roll = out.cross(UP);
            // out is horizontal, so its cross product with UP is normally nonzero. The fallback
            // only covers degenerate input.
            s.roll = roll.lengthSqr() > 1.0E-6 ? roll.normalize() : new Vec3(1, 0, 0);
            s.life = SLAG_LIFE + rnd.nextInt(24);
            slag.add(s);
        }
        // Scorched smoke over the crater.
        for (int i = 0; i < 12; i++) {
            puff(craterAt.add(jitter(span * 1.0)).add(0, 0.12, 0),
                    new Vec3(0, 0.09, 0).add(jitter(0.04)), 34 + rnd.nextInt(18),
                    (float) (span * 0.38), 0.05F, SCORCH, 0.34F);
        }
    }

    // ── Cooling: embers and smoke fade as the burn cools ──────────────────────
    private void coolAct() {
        float c = cooled(age);
        float left = 1.0F - c;
        // Dying ember-smoke seeps off the carpet while it still burns.
        if (left > 0.05F && age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // The square root makes the ember positions even over the carpet's area.
            double d = burnRadius(age) * Math.sqrt(rnd.nextDouble());
            Vec3 at = groundAt(craterAt.x + Math.cos(a) * d, craterAt.z + Math.sin(a) * d).add(0, 0.06, 0);
            mote(at, new Vec3(0, 0.04 + rnd.nextDouble() * 0.05, 0).add(jitter(0.015)),
                    24 + rnd.nextInt(14), (float) (span * 0.035), scarColour(c), CORONA, 0, 0.96F);
        }
        // Mote embers flying off the still-burning victim.
        if (!missed && left > 0.25F && age % 3 == 0) {
            mote(onTargetBody(), new Vec3(0, 0.05, 0).add(jitter(0.02)), 18 + rnd.nextInt(10),
                    (float) (span * 0.035), GOLD, CORONA, 0, 0.95F);
        }
        if (age % 4 == 0) {
            puff(craterAt.add(jitter(burnRadius(age) * 0.5)).add(0, 0.14, 0),
                    new Vec3(0, 0.05, 0).add(jitter(0.02)), 40 + rnd.nextInt(20),
                    (float) (span * 0.30), 0.04F, SOOT, 0.26F * left);
        }
        if (age % 11 == 0 && left > 0.15F) {
            sound(craterAt, SoundEvents.FIRE_EXTINGUISH, 0.35F * left, 0.55F);
        }
        if (age % 17 == 0 && left > 0.1F) {
            sound(craterAt, SoundEvents.CAMPFIRE_CRACKLE, 0.3F * left, 0.60F);
        }
    }

    // ── Drip and slag physics ─────────────────────────────────────────────────
    private void dropThread(Vec3 disc, float radius) {
        double a = rnd.nextDouble() * Math.PI * 2;
        // The square root spreads the drips evenly over the disc area instead of bunching them at
        // the centre.
        double r = radius * Math.sqrt(rnd.nextDouble());
        Thread th = new Thread();
        th.at = disc.add(Math.cos(a) * r, -0.08, Math.sin(a) * r);
        th.vel = new Vec3(0, -0.06, 0).add(jitter(0.012));
        th.born = age;
        th.life = 46 + rnd.nextInt(20);
        threads.add(th);
    }

    private void advanceThreads() {
        for (Iterator<Thread> it = threads.iterator(); it.hasNext(); ) {
            Thread th = it.next();
            if (!th.landed) {
                th.vel = th.vel.subtract(0, 0.028, 0).scale(0.985);
                th.at = th.at.add(th.vel);
                if (th.vel.y < 0) {
                    // The floor is probed once, on the first tick the piece moves downward, and
                    // cached. Ground that changes later is not seen.
                    if (Double.isNaN(th.floor)) th.floor = restFloor(th.at);
                    if (th.at.y < th.floor + REST_LIFT) {
                        th.at = new Vec3(th.at.x, th.floor + REST_LIFT, th.at.z);
                        th.vel = Vec3.ZERO;
                        th.landed = true;
                        for (int i = 0; i < 4; i++) {
                            double a = rnd.nextDouble() * Math.PI * 2;
                            mote(th.at, new Vec3(Math.cos(a) * 0.05, 0.05, Math.sin(a) * 0.05),
                                    14 + rnd.nextInt(8), (float) (span * 0.028), GOLD, CORONA, 0.004F, 0.94F);
                        }
                        // Only about one in five landings clicks, and none in the last four ticks.
                        if (rnd.nextInt(5) == 0 && age < duration - 4) {
                            sound(th.at, SoundEvents.COPPER_HIT, 0.3F, 0.6F + rnd.nextFloat() * 0.5F);
                        }
                    }
                }
            }
            // Removal depends only on age since birth, so landed drips keep drawing their cooling
            // ring until their life ends.
            if (age - th.born >= th.life) it.remove();
        }
    }

    private void advanceSlag() {
        for (Iterator<Slag> it = slag.iterator(); it.hasNext(); ) {
            Slag s = it.next();
            // prev is set before the move, so after this tick it holds the previous position,
            // including on the tick the piece lands.
            s.prev = s.pos;
            if (!s.landed) {
                s.vel = s.vel.subtract(0, SLAG_FALL, 0).scale(SLAG_DRAG);
                s.pos = s.pos.add(s.vel);
                if (s.vel.y < 0) {
                    if (Double.isNaN(s.floor)) s.floor = restFloor(s.pos);
                    if (s.pos.y < s.floor + REST_LIFT) {
                        s.pos = new Vec3(s.pos.x, s.floor + REST_LIFT, s.pos.z);
                        // On landing the vertical speed is dropped and the horizontal speed cut to
                        // 32 percent, so the shard skids briefly instead of bouncing.
                        s.vel = new Vec3(s.vel.x * SLAG_SKID, 0, s.vel.z * SLAG_SKID);
                        s.landed = true;
                        // Landing sounds stop in the last four ticks so none start as the move
                        // ends.
                        if (age < duration - 4 && rnd.nextInt(4) == 0) {
                            sound(s.pos, SoundEvents.METAL_BREAK, 0.26F, 0.6F + rnd.nextFloat() * 0.5F);
                        }
                    }
                }
            } else if (s.vel.lengthSqr() > 1.0E-5) {
                // A landed shard slows by 0.64 each tick until its speed squared falls below 1e-5,
                // then it stays put.
                s.vel = s.vel.scale(0.64);
                s.pos = s.pos.add(s.vel);
            }
            // The age is incremented before the check, so a shard with life N is updated exactly N
            // times.
            if (++s.age >= s.life) it.remove();
        }
    }

    // ── Core: sun, anvil, column, carpet, cracks, slag, the flash ─────────────
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        if (fade <= 0.03F) return;
        renderStar(buffer, cam, camLeft, camUp, t);
        renderThreads(buffer, cam, camLeft, camUp, t);
        renderColumn(buffer, cam, camLeft, camUp, t);
        renderBurn(buffer, cam, t);
        renderSeams(buffer, cam, camLeft, camUp, t);
        renderSlag(buffer, cam, t);
        renderFlash(buffer, cam, camLeft, camUp);
    }

    // The sun / the anvil: a glowing sphere that flattens into a disc-shaped
    // anvil with faces, halo rings and pulsing flares.
    private void renderStar(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            float t) {
        // After landing the anvil is no longer drawn, and the column and flash take over.
        if (t > landTick) return;     // the anvil has landed
        float flat = flatten(t);
        Vec3 at = anvilNow(t);
        // The sun's radius blends into the anvil's as it flattens.
        float sr = starRadius(Math.min(t, furnaceEnd));
        float ar = anvilRadius(t);
        float r = sr + (ar - sr) * flat;
        // Thickness falls to 20 percent of the radius once fully flat. The body cylinder is
        // skipped when it gets thinner than 0.02.
        float thick = r * (1.0F - 0.80F * flat);
        float a = (0.35F + 0.55F * forge) * fade;
        FxGeometry.sphereBand(buffer, cam, at, UP, r, -(float) (Math.PI / 2),
                (float) (Math.PI / 2), STAR_RINGS, STAR_SIDES, GOLD, WHITE_STAR,
                0.55F * a, 0.85F * a);
        if (thick > 0.02F) {
            // The anvil's body.
            FxGeometry.cylinder(buffer, cam, at.subtract(0, thick * 0.5, 0),
                    at.add(0, thick * 0.5, 0), r * 0.92F, r * 0.92F, ANVIL_SIDES, CORONA, WHITE_STAR,
                    0.30F * a, 0.45F * a);
        }
        if (flat > 0.15F) {
            // Bottom and top faces of the anvil.
            FxGeometry.disc(buffer, cam, at.subtract(0, thick * 0.5 + 0.02, 0), UP, r, ANVIL_SIDES,
                    WHITE_STAR, CORONA, flat * a, 0.35F * flat * a);
            FxGeometry.disc(buffer, cam, at.add(0, thick * 0.5 + 0.02, 0), UP, r * 0.88F, ANVIL_SIDES,
                    GOLD, DEEP, flat * a * 0.60F, 0.20F * flat * a);
        }
        // Two halo rings.
        for (int i = 0; i < 2; i++) {
            float rr = r * (1.1F + 0.22F * i);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP, rr, r * 0.10F,
                    i == 0 ? CHROME : SILVER, a * (0.55F - 0.18F * i), 28);
        }
        // Coronal flares, pulsing.
        float pulse = 0.6F + 0.4F
                * (float) Math.sin(t * 0.35 + starSeed * 1.0E-9);
        for (int i = 0; i < STAR_FLARES; i++) {
            Vec3 d = flares[i];
            // (i*37)%11 gives each flare a fixed length without randomness. For example, flare 1
            // uses 4/11, which makes it about 1.97 radii before flattening.
            double len = r * (1.5 + 1.3 * ((i * 37) % 11 / 11.0)) * (1.0 - 0.55 * flat);
            // Flares shorten and flatten with the anvil.
            Vec3 tip = at.add(d.x * len, d.y * len * (1 - 0.7 * flat), d.z * len);
            FxGeometry.segment(buffer, cam, camLeft, camUp, at, tip, r * 0.16F, WHITE_STAR,
                    a * 0.50F * pulse);
            FxGeometry.segment(buffer, cam, camLeft, camUp, at, tip, r * 0.06F, CHROME,
                    a * 0.80F * pulse);
        }
    }

    // Falling molten drips, and a cooling ring where each one landed.
    private void renderThreads(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                               float t) {
        float w = (float) (span * 0.035);
        for (Thread th : threads) {
            float k = clamp01((t - th.born) / th.life);
            if (th.landed) {
                float cool = clamp01((t - th.born) / th.life);
                FxGeometry.ring(buffer, cam, th.at.x, th.at.y, th.at.z,
                        (float) (span * (0.05 + 0.07 * cool)), (float) (span * 0.05),
                        scarColour(cool), 0.55F * (1.0F - cool) * fade, 12);
                continue;
            }
            Vec3 tail = th.at.subtract(th.vel.scale(2.4));
            FxGeometry.segment(buffer, cam, camLeft, camUp, tail, th.at, w * 1.8F, CORONA,
                    0.35F * (1.0F - k) * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, tail, th.at, w * 0.7F, WHITE_STAR,
                    0.85F * (1.0F - k) * fade);
        }
    }

    // The light column rising from the crater after the landing, shrinking
    // and fading out; nested glowing cylinders with a bright central shaft.
    private void renderColumn(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        if (t < landTick) return;
        // The column fades over 55 percent of the land-to-razeEnd gap. A 22-tick gap gives a
        // 12.1-tick fade, and the gap counts as at least 1.
        float k = clamp01(1.0F - (t - landTick) / Math.max(1.0F, (razeEnd - landTick) * 0.55F));
        if (k <= 0.02F) return;
        AABB v = victimBox();
        Vec3 top = new Vec3(craterAt.x, Math.max(v.maxY, craterAt.y) + span * SKY_OF_SPAN * 0.55 * k, craterAt.z);
        Vec3 foot = craterAt.add(0, 0.05, 0);
        float r = (float) (span * ANVIL_OF_SPAN * 0.42 * (0.55 + 0.45 * k));
        FxGeometry.cylinder(buffer, cam, foot, top, r * 1.5F, r * 0.9F, COLUMN_SIDES, CORONA,
                GOLD, 0.22F * k * fade, 0.05F * k * fade);
        FxGeometry.cylinder(buffer, cam, foot, top, r * 0.75F, r * 0.42F, COLUMN_SIDES, GOLD,
                WHITE_STAR, 0.45F * k * fade, 0.12F * k * fade);
        FxGeometry.cylinder(buffer, cam, foot, top, r * 0.28F, r * 0.14F, 12, WHITE_STAR,
                CHROME, 0.90F * k * fade, 0.25F * k * fade);
        // Rings rising up the column, widening as they go.
        for (int i = 0; i < 4; i++) {
            // Each ring climbs the column in 20 ticks, and the four rings are spaced a quarter
            // cycle apart.
            double u = (t * 0.05 + i * 0.25) % 1.0;
            Vec3 at = foot.lerp(top, u);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP,
                    r * (1.5F + 0.9F * (float) u), r * 0.14F, CHROME,
                    0.40F * k * (1.0F - (float) u) * fade, 22);
        }
        FxGeometry.segment(buffer, cam, camLeft, camUp, foot, top, r * 0.10F, WHITE_STAR,
                1.0F * k * fade);
    }

    // The carpet itself: radial bands cooling outward-first, plus a bright rim
    // riding the growth.
    private void renderBurn(VertexConsumer buffer, Vec3 cam, float t) {
        double outer = burnRadius(t);
        if (outer < 0.15) return;
        float c = cooled(t);      // the whole carpet steps cold-ward together
        final double STEP = Math.PI * 2 / BURN_ARCS;
        double width = outer / BURN_BANDS;
        for (int band = 0; band < BURN_BANDS; band++) {
            double r = outer * (band + 0.5) / BURN_BANDS;
            // Outer bands start further along the ramp (0.18 per band), so the carpet reads as
            // cooling outward-first. All values are capped at 1, which is gunmetal.
            int colour = scarColour(Math.min(1.0F, c + band * 0.18F));
            float alpha = (0.50F - 0.11F * band) * (1.0F - c * 0.55F) * fade;
            for (int i = 0; i < BURN_ARCS; i++) {
                double a0 = i * STEP;
                FxGeometry.ringArc(buffer, cam, craterAt.x, burnY[band][i], craterAt.z,
                        (float) r, (float) (width * 1.05), a0, a0 + STEP, colour, alpha, 2);
            }
        }
        // The edge: a wide bright rim while the burn grows, narrowing and
        // dimming once it reaches full range.
        float edge = 1.0F - clamp01((t - razeTick) / Math.max(1.0F, razeEnd - razeTick));
        for (int i = 0; i < BURN_ARCS; i++) {
            double a0 = i * STEP;
            FxGeometry.ringArc(buffer, cam, craterAt.x, rimY[i], craterAt.z, (float) outer,
                    (float) (outer * 0.07 + width * 0.25 * edge), a0, a0 + STEP,
                    WHITE_STAR, (0.30F + 0.60F * edge) * fade, 2);
        }
    }

    // The cracks: glowing seams growing out from the crater, cooling with the burn.
    private void renderSeams(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                             float t) {
        if (t < razeTick) return;
        float c = cooled(t);
        int colour = scarColour(c);
        float w = (float) (span * 0.07);
        float grow = ease(phase(t, razeTick, razeEnd));
        for (Seam s : seams) {
            for (int k = 1; k < SEAM_STEPS; k++) {
                // Points are null until the first burn sample after the raze.
                if (s.pts[k] == null || s.pts[k - 1] == null) continue;
                float along = k / (float) (SEAM_STEPS - 1);
                // Points are in order along the walk, so the first one beyond the growth ends the
                // seam.
                if (along > grow) break;      // the walk has not reached this far yet
                float taper = 1.0F - along * 0.8F;
                // A wide glow in the ramp colour under a white-hot core.
                FxGeometry.segment(buffer, cam, camLeft, camUp, s.pts[k - 1], s.pts[k],
                        w * s.width * taper * 2.0F, colour, 0.30F * (1.0F - c * 0.6F) * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp, s.pts[k - 1], s.pts[k],
                        w * s.width * taper * 0.7F, WHITE_STAR, 0.55F * (1.0F - c) * fade);
            }
        }
    }

    // The slag shards: hot while flying, dark iron once landed.
    private void renderSlag(VertexConsumer buffer, Vec3 cam, float t) {
        float c = cooled(t);
        int hot = scarColour(Math.min(1.0F, c + 0.15F));
        for (Slag s : slag) {
            float k = clamp01(s.age / (float) s.life);
            // Flying shards point along their motion. Landed ones lie along the fixed roll axis.
            Vec3 axis = s.landed ? s.roll
                    : (s.vel.lengthSqr() > 1.0E-6 ? s.vel.normalize() : UP);
            Vec3 tip = s.pos.add(axis.scale(s.len));
            FxGeometry.shard(buffer, cam, s.pos, tip, s.w, s.roll,
                    s.landed ? GUNMETAL : hot, s.landed ? DARK_STEEL : WHITE_STAR,
                    (0.95F - 0.45F * k) * fade);
        }
    }

    // The impact flash: expanding camera-facing rings and a ground disc.
    private void renderFlash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (flash <= 0.04F) return;
        // As the flash decays the ring widens from 0.8 to 5.3 spans, so a ring that is growing is
        // also dimming.
        float r = (float) (span * (0.8 + 4.5 * (1.0F - flash)));
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, r,
                (float) (span * 0.16), WHITE_STAR, 0.80F * flash * fade, 34);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, r * 0.62F,
                (float) (span * 0.10), GOLD, 0.60F * flash * fade, 28);
        FxGeometry.disc(buffer, cam, craterAt.add(0, 0.06, 0), UP,
                (float) (span * (0.6 + 2.6 * (1.0F - flash))), 26, WHITE_STAR, CORONA,
                0.55F * flash * fade, 0);
    }

    // ── Dark layer: the scorch and the anvil's shadow ─────────────────────────
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        if (fade <= 0.03F) return;
        renderScorch(fog, cam, t);
        renderAnvilShadow(fog, cam, t);
    }

    // The dark twin of the burn bands, darkening as the carpet cools.
    private void renderScorch(VertexConsumer fog, Vec3 cam, float t) {
        double outer = burnRadius(t);
        if (outer < 0.15) return;
        float c = cooled(t);
        final double STEP = Math.PI * 2 / BURN_ARCS;
        double width = outer / BURN_BANDS;
        for (int band = 0; band < BURN_BANDS; band++) {
            double r = outer * (band + 0.5) / BURN_BANDS;
            // The scorch darkens as the carpet cools, from 0.30 up to 0.68 on the inner band.
            float alpha = (0.30F + 0.38F * c) * (0.95F - 0.20F * band) * fade;
            for (int i = 0; i < BURN_ARCS; i++) {
                double a0 = i * STEP;
                // The scorch sits 0.005 below the glowing bands so the bright layer draws over it.
                FxGeometry.ringArc(fog, cam, craterAt.x, burnY[band][i] - 0.005, craterAt.z,
                        (float) r, (float) (width * 1.05), a0, a0 + STEP, SCORCH, alpha, 2);
            }
        }
    }

    // A dark disc just above the anvil while it flattens, hangs and falls.
    private void renderAnvilShadow(VertexConsumer fog, Vec3 cam, float t) {
        // Shown only from the furnace's end until the landing, matching when the anvil is drawn.
        if (t < furnaceEnd || t > landTick) return;
        float flat = flatten(t);
        if (flat < 0.1F) return;
        Vec3 at = anvilNow(t);
        float r = anvilRadius(t);
        FxGeometry.disc(fog, cam, at.add(0, r * 0.28, 0), UP, r * 1.25F, 26,
                DARK_STEEL, SOOT, 0.42F * flat * fade, 0.05F * flat * fade);
    }
}
