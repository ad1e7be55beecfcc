package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>Hollow spines push up through the ground around the body, drive their tips into
 * the hull and inject; the venom then climbs the body as a front band with canals
 * reaching ahead of it, flares into a crown at the top and settles as a stain on the
 * ground.</b>
 *
 * <p>Every phase boundary is given in nominal ticks of a 32-tick cast and stretched
 * onto the actual cast length.</p>
 */
final class ToxicSpikesBiteFx extends AbstractSelfFx {
    // Palette.
    private static final int NEEDLE = 0xFF7B2FB4;      // violet barbs
    private static final int NEEDLE_DARK = 0xFF35104F; // deep violet stalk interior
    private static final int BEAD = 0xFFD8FFA0;        // pale lime beads
    private static final int LIVID = 0xFFC46CFF;       // magenta-violet highlights
    private static final int STAIN = 0xFF74C23A;       // venom green
    private static final int STAIN_DEEP = 0xFF2E5124;  // deep green

    /** Every phase boundary denominates to this nominal tick count. */
    private static final int NOMINAL_TICKS = 32;

    private static final int PIERCE_N = 1;             // needles break the ground
    private static final int PIERCE_RISE_N = 4;        // needles rise to standing length
    private static final int INJECT_N = 5;             // tips drive in, venom injected
    private static final int CLIMB_N = 7;              // venom front starts climbing
    private static final int WITHDRAW_N = 13;          // needles fully withdrawn
    private static final int CROWN_N = 24;             // the front reaches the crown
    private static final int CROWN_HOLD_N = 5;         // length of the crown flare
    private static final int SETTLE_N = 27;            // everything starts to fade
    private static final int END_N = 32;               // fully faded

    private static final int NEEDLES = 6;
    /** Rotation of the needle ring, in radians. */
    private static final double NEEDLE_YAW_OFFSET = 0.42;
    /** How far out from the centre the needles break the dirt (hull radii). */
    private static final double NEEDLE_FOOT_OUT = 1.22;
    /** Where the tips end (hull radii) - just inside the hull. */
    private static final double NEEDLE_TIP_IN = 0.96;
    /** Tip height as a fraction of the body height above its floor. */
    private static final double NEEDLE_TIP_HEIGHT = 0.30;
    /** Barb width, body radii. */
    private static final double NEEDLE_WIDTH_OF_BODY = 0.075;
    /** Fraction of the full extension the needles reach before the drive. */
    private static final float NEEDLE_STAND = 0.60f;
    /** Ticks a tip takes to reach full depth once the injection starts. */
    private static final float NEEDLE_DRIVE_TICKS = 2f;
    /** Thinnest a needle may get. */
    private static final double NEEDLE_WIDTH_FLOOR = 0.022;
    /** Bead radius as a multiple of the needle width. */
    private static final float BEAD_OF_NEEDLE = 2.1f;
    /** Number of venom canals climbing the body. */
    private static final int CAPILLARIES = 8;
    /** Segments along each canal. */
    private static final int CAPILLARY_SEGS = 3;
    /** Canal tube sides. */
    private static final int CAPILLARY_SIDES = 4;
    /** How far past the front each canal tip leads, in radians of pitch. */
    private static final double CAPILLARY_LEAD = 0.42;
    /** Lateral wander of a canal, in radians of yaw. */
    private static final double CAPILLARY_DRIFT = 0.38;
    /** Canal radius, body radii. */
    private static final double CAPILLARY_WIDTH_OF_BODY = 0.055;
    /** Canal head radius as a multiple of the canal width. */
    private static final double CAPILLARY_HEAD_OF_WIDTH = 2.4;

    /** Surface lift for everything riding on the body shell. */
    private static final double SHELL_SWELL = 1.045;
    /** Standoff of the hide sheet from the hull. */
    private static final double SHEET_SWELL = 1.02;
    /** Highest latitude the front climbs to, in radians. */
    private static final double CROWN_PITCH = 1.34;
    /** Lower latitude of the crown cap band. */
    private static final double CAP_LAT = 0.92;
    /** Waist ratio bounding the crown cap radius by the body radius. */
    private static final double CAP_WAIST = 0.61;
    /** Lift of the front above the floor line at the start of the climb. */
    private static final double FRONT_LIFT = 0.06;
    /** Tongues around the front band. */
    private static final int TONGUES = 18;
    /** Latitude span of each tongue. */
    private static final double TONGUE_LAT = 0.12;
    /** Extra standoff of the tongue tips over the shell. */
    private static final double TONGUE_SWELL = SHEET_SWELL;
    /** Tongue width, body radii. */
    private static final double TONGUE_WIDTH_OF_BODY = 0.090;
    /** How far below the front line the hoop sits, in radians of latitude. */
    private static final double HOOP_DROP = 0.11;
    private static final int HOOP_SIDES = 20;
    private static final int HOOP_TUBE_SIDES = 4;
    /** Hoop tube radius, body radii. */
    private static final double HOOP_WIDTH_OF_BODY = 0.055;
    /** Bands of the hide sheet from the floor line to the front. */
    private static final int SHEET_BANDS = 3;
    /** Sides of the hide sheet. */
    private static final int SHEET_SIDES = 20;
    /** Alpha cap of the hide sheet. */
    private static final float HIDE_ALPHA_CAP = 0.40f;
    /** Ground stain radius, body radii. */
    private static final double STAIN_RADIUS_OF_BODY = 1.55;
    private static final int STAIN_SIDES = 22;
    /** Ticks the ground stain takes to widen out. */
    private static final int STAIN_GROW_TICKS = 6;

    private static final float POLE = 1.5708f;
    /** Range of the camera trauma. */
    private static final double TRAUMA_RANGE = 18.0;

    private static final class Capillary {
        double yaw;         // baseline yaw around the vertical axis
        double drift;       // signed yaw drift along the canal
        double lead;        // tip lead past the front pitch
        double wobble;      // mid-span sway amplitude
        float phase;        // sway offset
    }

    private final Capillary[] capillaries = new Capillary[CAPILLARIES];
    private final double[] needleYaw = new double[NEEDLES];

    private Vec3 halfExtents;  // half sizes of the body box along x, y and z
    private Vec3 bodyCenter;
    /** Narrowest horizontal radius of the body (half the smaller of its x and z sizes):
     *  the size that needles, canals, hoops and the ground stain scale with. */
    private double narrowR;
    private final double groundY;
    private final Vec3 patch;

    // Phase boundaries resolved from N onto the denominated timeline.
    private final int pierceTick, pierceRise, injectTick, climbTick;
    private final int withdrawEnd, crownTick, crownHold, settleTick, endTick;

    ToxicSpikesBiteFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Body sizes must exist before the ground line and stain patch are fixed from the target
        // box.
        syncBody();
        // The ground line and patch are captured once, so the stain and needle feet stay put even
        // if the body later moves; the body-hugging parts follow it through syncBody().
        this.groundY = targetBox.minY;
        this.patch = new Vec3(targetCenter.x, groundY, targetCenter.z);

        this.pierceTick = beat(PIERCE_N);
        // pierceRise is a duration, not an onset, so it is floored at 2 ticks rather than chained
        // after pierceTick.
        this.pierceRise = Math.max(2, beat(PIERCE_RISE_N));
        // Each boundary is clamped a minimum gap past the previous one so short casts keep every
        // phase in order and non-empty. With a 4-tick cast beat() gives pierce 1 and inject 1, so
        // injection is pushed to tick 3.
        this.injectTick = Math.max(pierceTick + 2, beat(INJECT_N));
        this.climbTick = Math.max(injectTick + 1, beat(CLIMB_N));
        this.withdrawEnd = Math.max(climbTick + 3, beat(WITHDRAW_N));
        this.crownTick = Math.max(withdrawEnd + 4, beat(CROWN_N));
        // Like pierceRise this is a length; crown() divides by it, so the floor of 3 also keeps
        // that divisor non-zero.
        this.crownHold = Math.max(3, beat(CROWN_HOLD_N));
        this.settleTick = Math.max(crownTick + 2, beat(SETTLE_N));
        // On short casts endTick can pass the cast length, in which case the settle fade is cut
        // off before drain() reaches 1.
        this.endTick = Math.max(settleTick + 3, beat(END_N));

        for (int i = 0; i < NEEDLES; i++) {
            // Six needles 60 degrees apart; Math.PI / 3 assumes NEEDLES stays 6, so changing the
            // count leaves a gap or overlap in the ring.
            needleYaw[i] = (Math.PI / 3) * i + NEEDLE_YAW_OFFSET;
        }

        for (int i = 0; i < CAPILLARIES; i++) {
            Capillary c = new Capillary();
            // Canals are spaced 45 degrees apart (assumes CAPILLARIES is 8), each nudged by up to
            // 0.30 rad so the ring does not look regular.
            c.yaw = (Math.PI / 4) * i + rnd.nextDouble() * 0.30;
            // Drift is uniform in [-CAPILLARY_DRIFT, +CAPILLARY_DRIFT], i.e. about plus or minus
            // 0.38 rad.
            c.drift = (rnd.nextDouble() - 0.5) * 2.0 * CAPILLARY_DRIFT;
            // Lead ranges over 0.55 to 1.30 of CAPILLARY_LEAD, about 0.23 to 0.55 rad.
            c.lead = CAPILLARY_LEAD * (0.55 + rnd.nextDouble() * 0.75);
            c.wobble = 0.10 + rnd.nextDouble() * 0.10;
            // Deterministic phase per canal so their sways and pulses stay out of step.
            c.phase = i * 0.77f;
            capillaries[i] = c;
        }
    }

    /** Nominal-tick onset mapped onto this cast's own length (never below tick 1). */
    private int beat(int nominalTick) {
        // Integer multiply before the float divide; rounds to nearest. With a 16-tick cast,
        // nominal 5 maps to round(80 / 32f) = round(2.5) = 3. Tiny casts would round early onsets
        // to 0, so the floor of 1 keeps every beat on a real tick.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL_TICKS));
    }

    /** Re-derived on every call from the live body box. */
    private void syncBody() {
        // Each half size is floored at 0.3 so a thin or zero-sized box still gives geometry with
        // room and no divide by zero in hullR().
        this.halfExtents = new Vec3(Math.max(0.3, body().getXsize() * 0.5),
                Math.max(0.3, body().getYsize() * 0.5), Math.max(0.3, body().getZsize() * 0.5));
        this.bodyCenter = center();
        // Smaller of the x and z sizes, so widths scale with the thin side of a long box; also
        // floored at 0.3.
        this.narrowR = Math.max(0.3, Math.min(body().getXsize(), body().getZsize()) * 0.5);
    }

    private Vec3 half() { return halfExtents; }

    private double bodyR() { return narrowR; }

    /** Distance from the body centre to the side of its box along a horizontal yaw:
     *  the smaller of the two axis intercepts. */
    private double hullR(double yaw) {
        double c = Math.abs(Math.cos(yaw));
        double s = Math.abs(Math.sin(yaw));
        Vec3 h = half();
        // Near an axis the other intercept blows up; 1e9 stands in for infinity so Math.min picks
        // the finite one. For half sizes 0.3 and 0.5 at 45 degrees: 0.3 / 0.707 = 0.42 and 0.5 /
        // 0.707 = 0.71, so 0.42.
        double byX = c > 1.0e-4 ? h.x / c : 1e9;
        double byZ = s > 1.0e-4 ? h.z / s : 1e9;
        return Math.min(byX, byZ);
    }

    /** A point on the body hull from horizontal yaw, latitude and a swell (>1 stands off). */
    private Vec3 shell(double yaw, double lat, double swell) {
        // Horizontal radius shrinks with cos(lat), giving a box-bounded ellipsoid that closes
        // toward the poles.
        double r = hullR(yaw) * Math.cos(lat) * swell;
        return bodyCenter.add(Math.cos(yaw) * r, Math.sin(lat) * half().y * swell,
                Math.sin(yaw) * r);
    }

    /** Latitude of the shell just above the body's floor (the floor line). */
    private double floorPitch(double swell) {
        double hy = half().y * swell;
        // Floor line sits 0.05 above the box bottom; the sine is clamped to [-1, 1] because the
        // swell can make the ratio fall outside asin's domain.
        double sin = (body().minY + 0.05 - bodyCenter.y) / Math.max(1e-4, hy);
        return Math.asin(Math.max(-1.0, Math.min(1.0, sin)));
    }

    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }

    /**
     * Smoothstep on a clamped input, so every phase curve holds at 0 before its start and at 1
     * after its end.
     */
    private static float ease(float p) {
        float x = clamp01(p);
        return x * x * (3f - 2f * x);
    }

    /** Needle rise: 0 before the ground breaks, 1 once the barbs stand. */
    private float rise(float tick) { return ease((tick - pierceTick) / (float) pierceRise); }

    /** Drive: the tips sinking to full depth once the injection starts. */
    private float drive(float tick) { return ease((tick - injectTick) / NEEDLE_DRIVE_TICKS); }

    /** Live tip extension: {@link #NEEDLE_STAND} once risen, growing to 1.0 on the drive. */
    private float extend(float tick) {
        // Needles stand at 60 percent after the rise and reach full length only over the drive, so
        // the tips touch the hull exactly at injection.
        return rise(tick) * (NEEDLE_STAND + (1f - NEEDLE_STAND) * drive(tick));
    }

    /** 0 with the needles planted -> 1 fully withdrawn. */
    private float withdraw(float tick) {
        // Withdraw and climb share climbTick as a start, so the needles pull out while the front
        // rises; the max(1, ...) guards the divisor.
        return ease((tick - climbTick) / (float) Math.max(1, withdrawEnd - climbTick));
    }

    /** 0 at the start of the climb -> 1 with the front at the crown. */
    private float climb(float tick) {
        return ease((tick - climbTick) / (float) Math.max(1, crownTick - climbTick));
    }

    /** 0 -> 1 over the crown's hold (clamped past it). */
    private float crown(float tick) { return clamp01((tick - crownTick) / (float) crownHold); }

    /** 0 -> 1 over the settle. */
    private float drain(float tick) {
        return clamp01((tick - settleTick) / (float) Math.max(1, endTick - settleTick));
    }

    /** The front's live latitude: the floor line eased up to {@link #CROWN_PITCH}. */
    private double frontPitch(float tick) {
        // The climb starts FRONT_LIFT above the floor line, so at climb 0 the front and sheet
        // bottom never coincide.
        double lo = floorPitch(SHELL_SWELL) + FRONT_LIFT;
        return lo + (CROWN_PITCH - lo) * climb(tick);
    }

    /** Needle width, never thinner than {@link #NEEDLE_WIDTH_FLOOR}. */
    private float needleWidth() {
        return (float) Math.max(NEEDLE_WIDTH_FLOOR, bodyR() * NEEDLE_WIDTH_OF_BODY);
    }

    /** Needle {@code i}'s point where it breaks the dirt. */
    private Vec3 needleFoot(int i) {
        double yaw = needleYaw[i];
        return new Vec3(patch.x + Math.cos(yaw) * hullR(yaw) * NEEDLE_FOOT_OUT, groundY + 0.02,
                patch.z + Math.sin(yaw) * hullR(yaw) * NEEDLE_FOOT_OUT);
    }

    /** Needle {@code i}'s tip point, just inside the hull at engagement height. */
    private Vec3 needleTip(int i) {
        double yaw = needleYaw[i];
        return new Vec3(bodyCenter.x + Math.cos(yaw) * hullR(yaw) * NEEDLE_TIP_IN,
                body().minY + height() * NEEDLE_TIP_HEIGHT,
                bodyCenter.z + Math.sin(yaw) * hullR(yaw) * NEEDLE_TIP_IN);
    }

    /** Latitude of canal {@code c}'s tip: a pulsing lead past the front, shrinking as
     *  the climb goes on, never above {@link #CROWN_PITCH}. */
    private double capillaryTop(Capillary c, float tick) {
        double lead = c.lead * (0.75 + 0.25 * Math.sin(tick * 0.30 + c.phase));
        // Lead pulses between 75 and 100 percent and halves by the end of the climb; the min keeps
        // the tips from passing the crown latitude.
        return Math.min(CROWN_PITCH, frontPitch(tick) + lead * (1.0 - 0.5 * climb(tick)));
    }

    /** Canal {@code c}'s point at fraction {@code k} from the front to its tip, with
     *  its yaw drifting and swaying along the way. */
    private Vec3 capillaryPoint(Capillary c, float k, float tick) {
        double base = frontPitch(tick);
        double pitch = base + (capillaryTop(c, tick) - base) * k;
        // The sine term is 0 at both ends of the canal (k 0 and 1) only when the phase is 0;
        // otherwise the ends are also offset by the sway.
        double yaw = c.yaw + c.drift * k + Math.sin(k * Math.PI + c.phase) * c.wobble;
        return shell(yaw, pitch, SHELL_SWELL);
    }

    @Override
    protected void onTick() {
        syncBody();

        // Exact-tick equality fires each cue once; it relies on the beats being distinct, which
        // the constructor's gaps ensure for the earlier phases.
        if (age == pierceTick) {
            // The breach: dirt parts, barbs ring, a thin needle note.
            sound(patch, SoundEvents.ROOTED_DIRT_BREAK, 0.5f, 1.55f);
            sound(patch, SoundEvents.CHAIN_HIT, 0.4f, 1.70f);
            sound(patch, SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 1.9f);
            kickDirt();
        }

        if (age == injectTick) {
            // Inject: a splash, a wet squelch and a sting, with the hit reaction.
            sound(patch, SoundEvents.SPLASH_POTION_BREAK, 0.55f, 0.8f);
            sound(patch, SoundEvents.SLIME_SQUISH, 0.45f, 0.7f);
            sound(patch, SoundEvents.BEE_STING, 0.5f, 1.15f);
            traumaNear(0.10f, TRAUMA_RANGE);
            strikeTarget(0.45f, React.SNAP);
            spendBeads();
        }

        if (age == climbTick) {
            // The climb starts: a brew, a slime wobble and a low drone.
            sound(center(), SoundEvents.BREWING_STAND_BREW, 0.5f, 0.6f);
            sound(center(), SoundEvents.SLIME_SQUISH, 0.4f, 0.55f);
            sound(center(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.35f, 0.6f);
        }

        // A bass note halfway up the climb, then bubbles rising in pitch with the front.
        if (age == climbTick + (crownTick - climbTick) / 2) {
            sound(shell(0, frontPitch(age), SHELL_SWELL), SoundEvents.NOTE_BLOCK_BASS.value(),
                    0.4f, 0.55f + climb(age) * 0.5f);
        }
        // Strictly between the climb start and the crown, so the press does not double with the
        // strike on either boundary tick.
        if (age > climbTick && age < crownTick) {
            pressTarget(0.35f);
            if (age % 3 == 0) {
                float k = climb(age);
                sound(shell(0, frontPitch(age), SHELL_SWELL),
                        SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.20f, 0.8f + k * 0.85f);
            }
            if (age % 2 == 0) frontMotes();
        }

        if (age == crownTick) {
            // The crown: the sculk gulp, the amethyst creak, a splash; heavier impact.
            sound(head(), SoundEvents.SCULK_CATALYST_BREAK, 0.6f, 1.0f);
            sound(head(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.55f, 0.6f);
            sound(head(), SoundEvents.SPLASH_POTION_BREAK, 0.5f, 0.55f);
            traumaNear(0.22f, TRAUMA_RANGE);
            strikeTarget(0.65f, React.WOOZY);
        }

        if (age == settleTick) {
            // Last venom dripping off: a slow drip.
            sound(center(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.30f, 0.58f);
            shedDrops();
        }
    }

    /** Earth kicked up around each needle's foot. */
    private void kickDirt() {
        for (int i = 0; i < NEEDLES; i++) {
            Vec3 foot = needleFoot(i);
            Vec3 out = new Vec3(Math.cos(needleYaw[i]), 0, Math.sin(needleYaw[i]));
            puff(foot.add(0, 0.04, 0), out.scale(0.022).add(0, 0.030, 0),
                    16 + rnd.nextInt(6), 0.17f, 0.026f, STAIN, 0.26f);
        }
    }

    /** Every needle tip casts off a bead upward and a dark puff sinking below it. */
    private void spendBeads() {
        for (int i = 0; i < NEEDLES; i++) {
            Vec3 tip = needleTip(i);
            Vec3 out = new Vec3(Math.cos(needleYaw[i]), 0, Math.sin(needleYaw[i]));
            mote(tip, out.scale(0.035).add(0, 0.045, 0), 12 + rnd.nextInt(5), 0.045f * scale,
                    BEAD, NEEDLE, 0.012f, 0.93f);
            puff(tip.add(0, -0.05, 0), out.scale(0.018).add(0, -0.01, 0),
                    20 + rnd.nextInt(8), 0.20f, 0.022f, STAIN_DEEP, 0.22f);
        }
    }

    /** Motes on the front band, two at a time, never a haze. */
    private void frontMotes() {
        double pitch = frontPitch(age);
        for (int i = 0; i < 2; i++) {
            double yaw = rnd.nextDouble() * Math.PI * 2;
            mote(shell(yaw, pitch, SHELL_SWELL), jitter(0.01).add(0, 0.012, 0), 9,
                    0.030f * scale, LIVID, NEEDLE, 0.004f, 0.94f);
        }
    }

    /** Dark puffs rising off the stained patch. */
    private void shedDrops() {
        double r = bodyR() * STAIN_RADIUS_OF_BODY * 0.8;
        for (int i = 0; i < 2; i++) {
            Vec3 at = patch.add(jitter(r));
            puff(new Vec3(at.x, groundY + 0.06, at.z), new Vec3(0, 0.014, 0),
                    18 + rnd.nextInt(6), 0.16f, 0.014f, STAIN_DEEP, 0.26f);
        }
    }

    // ----- rendering: glow layer (needle sheen, beads, front band, crown, stain rim) -----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            float tick) {
        // Body is re-synced per frame as well as per tick, because render happens between ticks
        // and the body may have changed size.
        syncBody();
        drawNeedleSheen(buffer, cam, tick);
        drawBeads(buffer, cam, tick);
        drawFrontBand(buffer, cam, tick);
        drawCapillaryHeads(buffer, cam, tick);
        drawCrownCap(buffer, cam, tick);
        drawStainRim(buffer, cam, tick);
    }

    /** The glowing sheen over the needles while they stand: violet at the foot,
     *  magenta toward the tip. They vanish with the withdraw. */
    private void drawNeedleSheen(VertexConsumer buffer, Vec3 cam, float tick) {
        float out = extend(tick);
        if (out <= 0.02f) return;
        // Withdrawal scales both the length (toward the foot) and the alpha.
        float present = 1f - withdraw(tick);
        if (present <= 0.02f) return;
        float width = needleWidth() * scale * 1.35f;
        float alpha = 0.7f * present * fade;
        for (int i = 0; i < NEEDLES; i++) {
            Vec3 foot = needleFoot(i);
            Vec3 tip = foot.lerp(needleTip(i), out * present);
            FxGeometry.cylinder(buffer, cam, foot, tip, width, width * 0.25f, 4,
                    NEEDLE, LIVID, alpha * 0.55f, alpha);
        }
    }

    /** Beads at the needle tips, swelling with the rise and shrinking on the drive. */
    private void drawBeads(VertexConsumer buffer, Vec3 cam, float tick) {
        float out = extend(tick);
        if (out <= 0.05f) return;
        // Beads peak once the rise completes and vanish over the drive, since drive() falls toward
        // 1 then.
        float grow = (1f - drive(tick)) * rise(tick);
        if (grow <= 0.03f) return;
        float r = needleWidth() * scale * BEAD_OF_NEEDLE * grow;
        for (int i = 0; i < NEEDLES; i++) {
            Vec3 at = needleFoot(i).lerp(needleTip(i), out);
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r,
                    -POLE, POLE, 2, 7, NEEDLE, BEAD, 0.6f * fade, 0.9f * fade);
        }
    }

    /** The climbing front: a ring of tongues at the front line and a hoop a little
     *  below it, dimming at the crown and fading over the settle. */
    private void drawFrontBand(VertexConsumer buffer, Vec3 cam, float tick) {
        if (tick < climbTick) return;
        float alpha = (1f - crown(tick) * 0.75f) * (1f - drain(tick)) * fade;
        if (alpha <= 0.02f) return;
        double floor = floorPitch(SHELL_SWELL);
        double front = frontPitch(tick);
        drawTongues(buffer, cam, front, alpha * 0.9f);
        // Hoop stays HOOP_DROP below the front but never below the floor line; early in the climb
        // it is hidden when the gap is 0.01 rad or less.
        double hoop = Math.max(floor, front - HOOP_DROP);
        if (front - hoop > 0.01) drawHoop(buffer, cam, hoop, alpha * 0.4f);
    }

    /** One tongue every 20 degrees, each a shard from the shell at the front line up
     *  to a point slightly higher and further out. */
    private void drawTongues(VertexConsumer buffer, Vec3 cam, double lat, float alpha) {
        float tube = (float) (bodyR() * TONGUE_WIDTH_OF_BODY) * scale;
        for (int i = 0; i < TONGUES; i++) {
            // TONGUES of 18 gives the 20-degree step in the method comment.
            double yaw = i * (Math.PI * 2 / TONGUES);
            FxGeometry.shard(buffer, cam, shell(yaw, lat, SHELL_SWELL),
                    shell(yaw, lat + TONGUE_LAT, SHELL_SWELL * TONGUE_SWELL), tube, NEEDLE, LIVID, alpha);
        }
    }

    /** A ring of tube segments around the body at the given latitude. */
    private void drawHoop(VertexConsumer buffer, Vec3 cam, double lat, float alpha) {
        float tube = (float) (bodyR() * HOOP_WIDTH_OF_BODY) * scale;
        Vec3 prev = shell(0, lat, SHELL_SWELL);
        // Starts at yaw 0 and ends at 2 pi, so the last segment closes back on the first point.
        for (int i = 1; i <= HOOP_SIDES; i++) {
            Vec3 next = shell((Math.PI * 2 / HOOP_SIDES) * i, lat, SHELL_SWELL);
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, HOOP_TUBE_SIDES,
                    NEEDLE, NEEDLE, alpha, alpha);
            prev = next;
        }
    }

    /** Glowing heads at the canal tips while the front climbs, dimming as it nears
     *  the crown. */
    private void drawCapillaryHeads(VertexConsumer buffer, Vec3 cam, float tick) {
        if (tick < climbTick || tick >= crownTick) return;
        float alpha = (1f - climb(tick) * 0.5f) * fade;
        float r = (float) (bodyR() * CAPILLARY_WIDTH_OF_BODY * CAPILLARY_HEAD_OF_WIDTH) * scale;
        for (Capillary c : capillaries) {
            Vec3 at = capillaryPoint(c, 1f, tick);
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r,
                    -POLE, POLE, 3, 7, NEEDLE, LIVID, 0.55f * alpha, 0.85f * alpha);
        }
    }

    /** The crown: a cap band over the top of the body that swells and fades out over
     *  the crown's hold. */
    private void drawCrownCap(VertexConsumer buffer, Vec3 cam, float tick) {
        float swell = crown(tick);
        if (swell <= 0f) return;
        float alpha = (1f - swell) * (1f - drain(tick)) * 0.8f * fade;
        if (alpha <= 0.02f) return;
        // Cap radius is bounded both by half the height and by the narrow radius over the waist
        // ratio, so a squat or a tall box does not overflow the top.
        float r = (float) (Math.min(half().y, bodyR() / CAP_WAIST) * SHELL_SWELL * (1.0 + 0.18 * swell));
        // Centred almost a full radius below the top so the band at CAP_LAT and up hugs the top of
        // the box.
        Vec3 at = new Vec3(center().x, body().maxY - r * 0.98, center().z);
        FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r, (float) CAP_LAT,
                1.555092f, 2, 16, NEEDLE, LIVID, alpha * 0.5f, alpha);
    }

    /** The glowing rim of the ground stain, widening from the injection on. */
    private void drawStainRim(VertexConsumer buffer, Vec3 cam, float tick) {
        // The stain grows over a fixed 6 ticks, not scaled with the cast length like the phase
        // beats.
        float arrive = ease((tick - injectTick) / (float) STAIN_GROW_TICKS);
        if (arrive <= 0.02f) return;
        float alpha = 0.4f * arrive * (1f - drain(tick)) * fade;
        if (alpha <= 0.02f) return;
        double footprint = bodyR() * STAIN_RADIUS_OF_BODY;
        float r = (float) (footprint * arrive);
        FxGeometry.ring(buffer, cam, patch.x, groundY + 0.045, patch.z, r,
                (float) (bodyR() * 0.12) * scale, NEEDLE, alpha, 22);
    }

    // ----- rendering: dark layer (needles, hide, canals, ground stain) -----

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float tick) {
        syncBody();
        drawNeedles(fog, cam, tick);
        drawTurnedHide(fog, cam, tick);
        drawCapillaries(fog, cam, tick);
        drawStain(fog, cam, tick);
    }

    private void drawNeedles(VertexConsumer fog, Vec3 cam, float tick) {
        float out = extend(tick);
        if (out <= 0.02f) return;
        float present = 1f - withdraw(tick);
        if (present <= 0.02f) return;
        float width = needleWidth() * scale;
        float alpha = 0.92f * present * fade;
        for (int i = 0; i < NEEDLES; i++) {
            Vec3 foot = needleFoot(i);
            // Dark violet shaft, lighter violet toward the tip.
            FxGeometry.shard(fog, cam, foot, foot.lerp(needleTip(i), out * present), width,
                    NEEDLE_DARK, NEEDLE, alpha);
        }
    }

    /** The poisoned hide: a sheet over the body from the floor line up to the front,
     *  shaded from deep green at the bottom to venom green at the top. */
    private void drawTurnedHide(VertexConsumer fog, Vec3 cam, float tick) {
        if (tick < climbTick) return;
        double floor = floorPitch(SHEET_SWELL);
        double front = frontPitch(tick);
        if (front - floor < 0.03) return;
        // The min is inert while drain is 0 or more, since 0.4 - 0.14 * drain never exceeds the
        // cap of 0.40.
        float alpha = Math.min(HIDE_ALPHA_CAP, 0.4f - 0.14f * drain(tick)) * (1f - drain(tick)) * fade;
        if (alpha <= 0.02f) return;
        // Each band reuses the previous band's top ring as its bottom ring.
        Vec3[] ring = new Vec3[HOOP_SIDES + 1];
        for (int i = 0; i <= HOOP_SIDES; i++)
            ring[i] = shell((Math.PI * 2 / HOOP_SIDES) * i, floor, SHEET_SWELL);
        for (int b = 0; b < SHEET_BANDS; b++) {
            // Bands split the span from floor to front evenly; with 3 bands the tops sit at one,
            // two and three thirds.
            double l1 = floor + (front - floor) * (b + 1) / (double) SHEET_BANDS;
            float k0 = b / (float) SHEET_BANDS;
            float k1 = (b + 1) / (float) SHEET_BANDS;
            int c0 = FxGeometry.lerpColor(STAIN_DEEP, STAIN, k0);
            int c1 = FxGeometry.lerpColor(STAIN_DEEP, STAIN, k1);
            float a0 = alpha * (0.75f + 0.25f * k0);
            float a1 = alpha * (0.75f + 0.25f * k1);
            Vec3[] next = new Vec3[HOOP_SIDES + 1];
            for (int i = 0; i <= HOOP_SIDES; i++)
                next[i] = shell((Math.PI * 2 / HOOP_SIDES) * i, l1, SHEET_SWELL);
            for (int i = 0; i < HOOP_SIDES; i++) {
                // Bottom edge in the band's lower colour, top edge in its upper colour.
                Vec3 p00 = ring[i], p10 = ring[i + 1], p11 = next[i + 1], p01 = next[i];
                FxGeometry.quadShaded(fog, cam, p00.x, p00.y, p00.z, c0, a0, p10.x, p10.y, p10.z, c0, a0,
                        p11.x, p11.y, p11.z, c1, a1, p01.x, p01.y, p01.z, c1, a1);
            }
            ring = next;
        }
    }

    /** The canals as tapering tubes from the front up to their tips while the front
     *  climbs. */
    private void drawCapillaries(VertexConsumer fog, Vec3 cam, float tick) {
        if (tick < climbTick || tick >= crownTick) return;
        float alpha = 0.70f * (1f - climb(tick) * 0.35f) * fade;
        if (alpha <= 0.02f) return;
        float width = (float) (bodyR() * CAPILLARY_WIDTH_OF_BODY) * scale;
        for (Capillary c : capillaries) {
            Vec3 prev = capillaryPoint(c, 0f, tick);
            for (int s = 1; s <= CAPILLARY_SEGS; s++) {
                float k0 = (s - 1) / (float) CAPILLARY_SEGS;
                float k1 = s / (float) CAPILLARY_SEGS;
                Vec3 next = capillaryPoint(c, k1, tick);
                FxGeometry.cylinder(fog, cam, prev, next,
                        width * (1f - k0 * 0.55f), width * (1f - k1 * 0.55f), CAPILLARY_SIDES,
                        STAIN_DEEP, NEEDLE_DARK, alpha, alpha * 0.8f);
                prev = next;
            }
        }
    }

    /** The ground stain: a breathing disc, deep green fading out to venom green at the
     *  edge, with a darker inner disc over it. */
    private void drawStain(VertexConsumer fog, Vec3 cam, float tick) {
        float arrive = ease((tick - injectTick) / (float) STAIN_GROW_TICKS);
        if (arrive <= 0.02f) return;
        // Breathing scales both the radius and the alpha, by 0.86 to 1.0, on a slow period of
        // about 57 ticks.
        float breathe = 0.86f + 0.14f * (float) Math.sin(tick * 0.11);
        float alpha = 0.42f * arrive * breathe * (1f - drain(tick)) * fade;
        if (alpha <= 0.02f) return;
        double footprint = bodyR() * STAIN_RADIUS_OF_BODY;
        float r = (float) (footprint * arrive * breathe);
        Vec3 at = new Vec3(patch.x, groundY + 0.035, patch.z);
        FxGeometry.disc(fog, cam, at, new Vec3(0, 1, 0), r, STAIN_SIDES, STAIN_DEEP, STAIN,
                alpha, 0f);
        // Raised 0.005 over the outer disc so the two do not z-fight.
        FxGeometry.disc(fog, cam, at.add(0, 0.005, 0), new Vec3(0, 1, 0), r * 0.55f, 14,
                STAIN_DEEP, STAIN_DEEP, alpha * 0.85f, alpha * 0.25f);
    }
}
