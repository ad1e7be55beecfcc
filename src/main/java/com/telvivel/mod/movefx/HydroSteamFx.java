package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/* Hydro Steam: water is boiled at the mouth and released as a scalding steam
   jet. A water core runs inside a widening steam sheath into the target, breaks
   into rings and flags, scalds the body on impact, and after the jet is cut the
   steam hangs as a sagging bank toward the ground. */
final class HydroSteamFx extends AbstractMoveFx {

    private static final int WHITE      = 0xFFF7FDFF; // white heat
    private static final int STEAM      = 0xFFD4E8F2; // pale steam
    private static final int STEAM_FOG  = 0xFFA6BCC8; // faint pressure fog
    private static final int PALE_BLUE  = 0xFF8ED4FF; // jet shell
    private static final int CORE_BLUE  = 0xFF2C7CCE; // jet core
    private static final int DEEP_BLUE  = 0xFF14508E; // pressurised water
    private static final int HEAT_RED   = 0xFFFF4A24; // mouth heat seam
    private static final int EMBER      = 0xFFFFA24A; // scald ember

    private static final int NOMINAL = 50;
    private static final int BOIL_N = 16, JET_N = 16, SCALD_N = 32, JET_END_N = 42, MOVE_END_N = 50;
    private static final int JET_NODES = 9, SHEATH_SIDES = 12, CORE_SIDES = 8, RING_SIDES = 12,
            FRONT_RINGS = 4, FLAGS = 6, FLAG_POINTS = 6, SPITS = 6, SHEAR_SHEETS = 8, SHEET_POINTS = 5,
            BANK_NODES = 7, BANK_SIDES = 12;
    private static final double CORE_FADE = 1.45;
    private static final float POLE = 1.5708F;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int boilEnd = beat(BOIL_N);
    /**
     * At least 2 ticks, so the jet envelope never starts on tick 0 or 1 even when the scaled beat
     * rounds that low.
     */
    private final int jetStart = Math.max(2, beat(JET_N));
    /**
     * The floors chain the phases: the strike comes at least 6 ticks after the jet starts and the
     * cut at least 4 ticks after the strike, however short the duration.
     */
    private final int scaldAt = Math.max(jetStart + 6, beat(SCALD_N));
    private final int jetEnd = Math.max(scaldAt + 4, beat(JET_END_N));
    /**
     * Capped by duration, so with a very short move the plume may have less than the 6 ticks it
     * asks for after the cut.
     */
    private final int moveEnd = Math.min(duration, Math.max(jetEnd + 6, beat(MOVE_END_N)));

    private final double floorY = targetBox.minY;
    private Vec3 bankFrom, bankTo;

    private float boil, impactGlow, heat;
    private boolean lit, fired, scalded, cut;

    /**
     * Phase ticks come from beat(), so every phase scales with durationTicks against a NOMINAL
     * 50-tick move; at 100 ticks the boil ends at tick 32 and the jet at tick 84.
     */
    HydroSteamFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    private int beat(int nominal) {
        // Rounds nominal * duration / 50 and never returns 0, so a short move still has a one-tick
        // phase and the age / boilEnd divisions in onTick stay finite.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float f) {
        return f < 0F ? 0F : f > 1F ? 1F : f;
    }

    // size scale: mouth height above the floor, capped by the distance to the target
    private double casterReach() {
        // Never below 0.9, so a caster standing on the floor or right against the target still
        // gets a visible jet; at a mouth 1.6 above the floor and a 10-block surface distance this
        // is 1.6.
        return Math.max(0.9, Math.min(mouth().y - floorY, surfaceDist * 0.6));
    }

    // bore radius of the jet shaft at the mouth
    private float bore() {
        // Minimum 0.32; at a reach of 1.6 this gives 0.256, so the floor applies.
        return (float) Math.max(0.32, casterReach() * 0.16);
    }

    private double bodyR() {
        return Math.max(0.7, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
    }

    // the boil sits just ahead of the lips
    private Vec3 boilAt() {
        return mouth().add(dir.scale(bore() * 1.4));
    }

    // CORE radius shrinks away from the mouth;
    // the SHEATH widens toward the target
    private float coreRadius(double u) {
        // With CORE_FADE 1.45 the core reaches zero at u of about 0.69, near the break point, so
        // the water core never reaches the target.
        return (float) Math.max(0.0, bore() * (1.0 - CORE_FADE * u));
    }

    private float sheathRadius(double u) {
        // Grows from 1.15 bores at the mouth to 2.95 bores at the body.
        return (float) (bore() * (1.15 + 1.8 * u));
    }

    // where the stream breaks up along the reach
    private double breakPoint() {
        // Always about 0.69; the 0.92 cap never takes effect with these constants.
        return Math.min(0.92, 2.0 / 2.9);
    }

    // stream point at parameter u (0 mouth -> 1 the body)
    private Vec3 along(double u) {
        return mouth().lerp(impactPoint, u);
    }

    /**
     * Envelope from 0 to 1: a 3-tick ramp in after jetStart and a 4-tick ramp out after jetEnd. It
     * is 0 before jetStart and while dying.
     */
    private float jet(float t) {
        if (t < jetStart || dying) return 0F;
        float in = Math.min(1F, (t - jetStart) / 3F);
        float out = t <= jetEnd ? 1F : Math.max(0F, 1F - (t - jetEnd) / 4F);
        return in * out;
    }

    @Override
    protected void onTick() {
        // Decays every tick, so the scald visuals die out after the jet unless the SCALDING block
        // keeps adding to them.
        impactGlow *= 0.87f;

        // ---- BOIL: pressurise & ignite at the mouth ----
        if (age <= boilEnd) {
            // The latch makes the ignition sounds play once, not on every boil tick.
            if (!lit) {
                lit = true;
                sound(source, SoundEvents.LAVA_EXTINGUISH, 0.9f, 0.9f);
                sound(source, SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 0.8f, 0.6f);
            }
            gatherSelf(0.5f + 0.4f * ((float) age / boilEnd));
            // Adding 1/boilEnd each tick brings boil to 1 exactly when the boil phase ends.
            boil = Math.min(1f, boil + 1f / boilEnd);
            heat = boil;
            Vec3 b = boilAt();
            if (age % 2 == 0)
                sound(b, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.25f, 1.1f + boil * 0.7f);
            if (age % 3 == 0)
                sound(b, SoundEvents.LAVA_POP, 0.35f, 1.3f + boil * 0.5f);
            // seething boil motes
            for (int i = 0; i < 2; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(b.add(out.scale(bore() * 1.2)), out.scale(0.05).add(0, 0.05, 0),
                        9 + rnd.nextInt(5), 0.055f * scale, WHITE, PALE_BLUE, -0.003f, 0.95f);
            }
            // heat shimmer rising
            if (age % 2 == 0)
                puff(b.add(0, bore(), 0).add(jitter(0.15)), new Vec3(0, 0.06, 0).add(jitter(0.02)),
                        20 + rnd.nextInt(10), 0.24f, 0.04f, STEAM_FOG, 0.22f * boil);
            return;
        }

        // ---- Release: the lips blast open ----
        if (!fired) {
            fired = true;
            thrustSelf(0f);
            sound(source, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1f, 0.8f);
            sound(source, SoundEvents.BLAZE_SHOOT, 0.8f, 0.6f);
            sound(source, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.6f, 0.6f);
            traumaNear(0.16f, 24);
        }

        // ---- JET + breakthrough ----
        if (age <= jetEnd) {
            braceSelf(0.75f);
            // Heat never drops below 0.55 while the jet is on, so the mouth seam stays lit.
            heat = Math.max(0.55f, heat * 0.99f);
            if (age % 3 == 0)
                sound(along(0.5), SoundEvents.LAVA_POP, 0.35f, 0.7f + rnd.nextFloat() * 0.5f);
            if (age % 4 == 0)
                sound(along(0.75), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.3f, 0.8f + rnd.nextFloat() * 0.4f);
            double brk = breakPoint();
            // the core spits white water along the shaft
            for (int i = 0; i < 3; i++) {
                // Spits land between 40% and 100% of the way to the break point.
                double u = brk * (0.4 + rnd.nextDouble() * 0.6);
                Vec3 p = along(u);
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(p.add(out.scale(sheathRadius(u) * 0.8)),
                        out.scale(0.07).add(dir.scale(0.18)).add(0, 0.03, 0),
                        10 + rnd.nextInt(8), 0.06f * scale, WHITE, STEAM, -0.004f, 0.96f);
            }
            // billowing steam past the break
            for (int i = 0; i < 2; i++) {
                // Billows land only between the break point and the body.
                double u = brk + (1.0 - brk) * rnd.nextDouble();
                Vec3 p = along(u);
                puff(p.add(jitter(sheathRadius(u) * 0.7)),
                        dir.scale(0.05).add(0, 0.045, 0).add(jitter(0.02)),
                        22 + rnd.nextInt(12), 0.36f, 0.055f, STEAM_FOG, 0.28f);
            }
        }

        // ---- IMPACT: the jet strikes ----
        if (!scalded && age >= scaldAt) {
            scalded = true;
            impactGlow = 1f;
            heat = 1f;
            strikeTarget(1.5f, React.SCORCH);
            traumaNear(0.8f, 34);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 1.15f);
            sound(impactPoint, SoundEvents.LAVA_EXTINGUISH, 1f, 0.6f);
            sound(impactPoint, SoundEvents.PLAYER_HURT_ON_FIRE, 0.7f, 0.85f);
            // white scald blast with occasional embers
            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                // Each spray starts from its own onTargetBody() point rather than one shared
                // point.
                mote(onTargetBody(), out.scale(0.18 + rnd.nextDouble() * 0.24)
                                .subtract(dir.scale(0.08)).add(0, 0.1, 0),
                        16 + rnd.nextInt(12), 0.075f * scale,
                        rnd.nextInt(4) == 0 ? EMBER : WHITE, STEAM, 0.014f, 0.96f);
            }
            // scalding steam bloom over the body
            for (int i = 0; i < 12; i++)
                puff(onTargetBody(), new Vec3(0, 0.08, 0).add(jitter(0.05)),
                        28 + rnd.nextInt(14), 0.44f, 0.065f, STEAM_FOG, 0.34f);
        }

        // ---- SCALDING: the target is held in the jet while it lasts ----
        if (scalded && age <= jetEnd) {
            pressTarget(0.7f);
            // Keeps impactGlow near 1 against the 0.87 decay while the target stays in the jet.
            impactGlow = Math.min(1f, impactGlow + 0.28f);
            if (age % 3 == 0)
                puff(onTargetBody(), new Vec3(0, 0.07, 0).add(jitter(0.03)),
                        26 + rnd.nextInt(12), 0.32f, 0.05f, STEAM_FOG, 0.26f);
        }

        // ---- CUT: the jet dies, the plume hangs and sags ----
        if (!cut && age > jetEnd) {
            cut = true;
            bankFrom = mouth();
            bankTo = impactPoint;
            sound(impactPoint, SoundEvents.FIRE_EXTINGUISH, 0.8f, 1.0f);
        }

        if (cut) {
            // Plume progress from 0 to 1 between the cut and moveEnd; the max(1, ...) guards the
            // case where moveEnd equals jetEnd.
            float k = clamp01((float) (age - jetEnd) / Math.max(1, moveEnd - jetEnd));
            heat *= 0.94f;
            // falling water drips from the sagging plume
            if (age % 4 == 0)
                sound(bankAt(0.5, age), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.25f * (1f - k),
                        0.8f + rnd.nextFloat() * 0.3f);
            if (age % 2 == 0) {
                double u = rnd.nextDouble();
                puff(bankAt(u, age).add(jitter(0.4)),
                        new Vec3(0, 0.02, 0).add(jitter(0.015)), 30 + rnd.nextInt(16),
                        0.4f, 0.05f, STEAM_FOG, 0.24f * (1f - k));
            }
        }
    }

    // point on the sagging plume left after the cut, kept above the floor
    private Vec3 bankAt(double u, float t) {
        // Before the cut there is no frozen path, so this falls back to the live stream line.
        if (bankFrom == null || bankTo == null) return along(u);
        // The sag grows 0.14 per tick after the cut, up to 1.6, and is deepest mid-span; u = 0.5
        // ten ticks after the cut drops 1.4.
        double sag = Math.min(1.6, (t - jetEnd) * 0.14) * Math.sin(u * Math.PI);
        Vec3 p = bankFrom.lerp(bankTo, u);
        // Points are kept at least 0.3 above the target's feet.
        return new Vec3(p.x, Math.max(floorY + 0.3, p.y - sag), p.z);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderBoil(buffer, cam, camLeft, camUp, t);
        renderJet(buffer, cam, camLeft, camUp, t);
        renderScald(buffer, cam, camLeft, camUp, t);
        renderMouthHeat(buffer, cam, t);
    }

    // ---------- 1. BOIL: a seething sphere of compressed steam ----------
    private void renderBoil(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t > boilEnd + 2 || dying) return;
        // Fades out over 2 ticks after the boil ends instead of vanishing at once.
        float on = Math.min(1f, boil) * Math.max(0f, 1f - Math.max(0f, t - boilEnd) / 2f) * fade;
        if (on <= 0.02f) return;
        Vec3 b = boilAt();
        float r = bore() * (0.55f + 0.65f * boil);
        // a periodic bright flash beat inside the seething ball
        float fp = (float) ((t * 0.34) % 1.0);
        float flash = (float) Math.pow(Math.max(0.0, Math.sin(fp * Math.PI)), 3);
        // shell + core + flash
        FxGeometry.sphereBand(buffer, cam, b, UP, r, -POLE, POLE, 3, 12,
                DEEP_BLUE, CORE_BLUE, 0.45f * on, 0.35f * on);
        FxGeometry.sphereBand(buffer, cam, b, UP, r * 0.55f, -POLE, POLE, 2, 8,
                CORE_BLUE, PALE_BLUE, 0.4f * on, 0.6f * on);
        FxGeometry.sphereBand(buffer, cam, b, UP, r * (1.2f + 0.25f * flash), -POLE, POLE, 2, 12,
                STEAM, WHITE, 0.14f * on, (0.2f + 0.55f * flash) * on);
        // steam plumes folding off the ball
        for (int i = 0; i < 6; i++) {
            double a = (Math.PI * 2.0 / 6) * i + t * 0.22;
            Vec3 out = aroundAim(a).add(0, 0.35, 0).normalize();
            Vec3 seat = b.add(out.scale(r * 0.9));
            float len = r * (0.7f + 1.5f * (float) Math.abs(Math.sin(t * 0.7 + i * 1.9)));
            FxGeometry.cylinder(buffer, cam, seat, seat.add(out.scale(len)),
                    r * 0.16f, r * 0.05f, 6, WHITE, STEAM, 0.55f * on, 0f);
        }
    }

    // ---------- 2. JET: gradient steam sheath + the water core ----------
    private void renderJet(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float env = jet(t);
        if (env <= 0.02f) return;
        float a = env * fade;
        double brk = breakPoint();

        // the shaft as a chain of segments: the sheath widens and brightens toward the target,
        // the core thins and fades out
        Vec3 prev = along(0.0);
        float prevS = sheathRadius(0.0);
        float prevC = coreRadius(0.0);
        for (int i = 1; i <= JET_NODES; i++) {
            double u = i / (double) JET_NODES;
            Vec3 cur = along(u);
            float s = sheathRadius(u);
            float c = coreRadius(u);
            float k = (float) u;
            // steam sheath (steam -> white)
            FxGeometry.cylinder(buffer, cam, prev, cur, prevS, s, SHEATH_SIDES,
                    STEAM, WHITE, (0.16f + 0.1f * k) * a, (0.2f + 0.12f * k) * a);
            // Past the point where the core radius hits zero, no core or needle is drawn for the
            // rest of the shaft.
            if (prevC > 0.01f) {
                // the water core fades toward the target
                FxGeometry.cylinder(buffer, cam, prev, cur, prevC, c, CORE_SIDES,
                        CORE_BLUE, PALE_BLUE, (0.65f - 0.35f * k) * a, (0.55f - 0.3f * k) * a);
                // a white needle of the densest water
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, cur, prevC * 0.45f,
                        WHITE, (0.55f - 0.35f * k) * a);
            }
            prev = cur;
            prevS = s;
            prevC = c;
        }

        // the break front - a pulsing bright drum ring with a disc
        Vec3 front = along(brk);
        float fr = sheathRadius(brk);
        float pulse = 0.85f + 0.15f * (float) Math.sin(t * 0.8);
        drumRing(buffer, cam, front, fr * 0.9f * pulse, fr * 0.1f, WHITE, 0.8f * a);
        FxGeometry.disc(buffer, cam, front, dir, fr * 0.75f, 12, WHITE, STEAM, 0.3f * a, 0f);

        // turbulence rings rolling from the break toward the target
        for (int i = 0; i < FRONT_RINGS; i++) {
            // Each ring loops from the break point to the body about every 18 ticks, and the rings
            // stay evenly spaced in phase.
            double phase = (t * 0.055 + i / (double) FRONT_RINGS) % 1.0;
            double u = brk + (1.0 - brk) * phase;
            // Rings start at the core radius at the break point and grow a little past the sheath
            // radius as they travel.
            float r = (float) (coreRadius(brk) + (sheathRadius(u) - coreRadius(brk)) * phase * 1.15);
            drumRing(buffer, cam, along(u), r, (float) (bore() * 0.07),
                    FxGeometry.lerpColor(WHITE, STEAM, (float) phase), (0.55f - 0.4f * (float) phase) * a);
        }

        // pressure flags streaming off the sheath
        Vec3[] pts = new Vec3[FLAG_POINTS];
        for (int i = 0; i < FLAGS; i++) {
            // Flags sit evenly from 18% to 84% of the reach; FLAGS must be more than 1 or this
            // divides by zero.
            double u0 = 0.18 + 0.66 * (i / (double) (FLAGS - 1));
            Vec3 seat = along(u0);
            Vec3 out = aroundAim(t * 0.11 + i * 2.1);
            for (int p = 0; p < FLAG_POINTS; p++) {
                double v = p / (double) (FLAG_POINTS - 1);
                double wander = Math.sin(t * 0.5 + i * 1.7 + v * 4.2) * bore() * 0.5 * v;
                pts[p] = seat.add(out.scale(sheathRadius(u0) * (0.85 + 1.5 * v) + wander))
                        .add(dir.scale(surfaceDist * 0.12 * v)).add(0, bore() * 0.5 * v, 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, bore() * 0.55f, bore() * 0.08f,
                    WHITE, STEAM, 0.34f * a, 0f);
        }
    }

    // ---------- 3. SCALD: the gout on the body and the sheets curling past it ----------
    private void renderScald(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (impactGlow <= 0.03f) return;
        float a = impactGlow * fade;
        float br = (float) bodyR();
        // scalding gout disc at the body face
        FxGeometry.disc(buffer, cam, impactPoint.subtract(dir.scale(0.05)), dir,
                br * (0.9f + 0.5f * impactGlow), 16, WHITE, PALE_BLUE, 0.5f * a, 0.06f * a);
        // a cone of spent steam flaring back from the body toward the caster
        FxGeometry.cylinder(buffer, cam, impactPoint, impactPoint.subtract(dir.scale(br * 1.7)),
                sheathRadius(1.0) * 0.5f, br * 1.9f, SHEATH_SIDES, WHITE, STEAM,
                0.3f * a, 0f);
        // an expanding ring in front of the body face
        drumRing(buffer, cam, impactPoint.subtract(dir.scale(br * 0.4)),
                br * (1.1f + 1.3f * (1f - impactGlow)), br * 0.1f, WHITE, 0.45f * a);
        // white steam sheets curling outward and on past the body
        Vec3[] pts = new Vec3[SHEET_POINTS];
        for (int i = 0; i < SHEAR_SHEETS; i++) {
            double a0 = (Math.PI * 2.0 / SHEAR_SHEETS) * i + t * 0.05;
            Vec3 out = aroundAim(a0);
            for (int p = 0; p < SHEET_POINTS; p++) {
                double v = p / (double) (SHEET_POINTS - 1);
                pts[p] = impactPoint.add(out.scale(br * (0.5 + 1.5 * v)))
                        .add(dir.scale(br * 1.9 * v * v))
                        .add(0, br * 0.35 * Math.sin(v * Math.PI), 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, br * 0.34f, br * 0.06f,
                    WHITE, STEAM, 0.4f * a, 0f);
        }
        // the scalding dissolve puff
        FxGeometry.puff(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                br * 1.5f * impactGlow, WHITE, STEAM, 0.45f * a, 12);
    }

    // ---------- 4. MOUTH HEAT: the glowing red seam around the mouth ----------
    private void renderMouthHeat(VertexConsumer buffer, Vec3 cam, float t) {
        if (heat <= 0.03f) return;
        float pulse = 0.7f + 0.3f * (float) Math.sin(t * 0.55);
        drumRing(buffer, cam, mouth().add(dir.scale(bore() * 1.2)), bore() * 1.9f, bore() * 0.18f,
                FxGeometry.lerpColor(HEAT_RED, EMBER, pulse), 0.6f * heat * pulse * fade);
        drumRing(buffer, cam, mouth().add(dir.scale(bore() * 2.2)), bore() * 2.6f,
                bore() * 0.1f, HEAT_RED, 0.3f * heat * fade);
    }

    // a flat drum: a short cylinder along the aim direction
    private void drumRing(VertexConsumer buffer, Vec3 cam, Vec3 at, float radius, float thickness,
                          int color, float alpha) {
        // Skips rings too faint or too small to see.
        if (alpha <= 0.02f || radius <= 0.01f) return;
        // The drum spans twice its thickness along the aim.
        Vec3 half = dir.scale(thickness);
        FxGeometry.cylinder(buffer, cam, at.subtract(half), at.add(half), radius, radius,
                RING_SIDES, color, color, alpha, alpha);
    }

    // ---------- dark overlay: heavy mist while the plume hangs ----------
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The mist only draws after the cut, once bankFrom and bankTo are set.
        if (!cut) return;
        // fades in after the jet dies, lingers, then fades out with the plume
        float k = Math.min(1f, (t - jetEnd) / 4f);
        // The mist stays at full strength for 4 ticks after the cut, then fades linearly until
        // moveEnd.
        float out = (t - jetEnd) <= 4f ? 1f
                : Math.max(0f, 1f - (t - jetEnd - 4f) / Math.max(1, moveEnd - jetEnd - 4));
        float alpha = 0.34f * k * out * fade;
        if (alpha <= 0.02f) return;
        // heavy puffy cloudbanks blanketing the sagging plume
        for (int i = 0; i < BANK_NODES; i++) {
            // Samples sit at the middle of each of the BANK_NODES equal spans, never at the ends.
            double u = (i + 0.5) / BANK_NODES;
            Vec3 at = bankAt(u, t);
            float r = (float) (bore() * (2.0 + 3.4 * u) * (1f + 0.55f * k));
            FxGeometry.sphereBand(fog, cam, at, UP, r, -0.9f, 0.9f, 2, BANK_SIDES,
                    STEAM_FOG, STEAM_FOG, alpha, alpha * 0.45f);
        }
    }
}
