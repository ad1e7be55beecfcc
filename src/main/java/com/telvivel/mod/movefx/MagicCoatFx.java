package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Magic Coat: a paneled cloak wraps around the user, settles close to the
 * body, then turns an incoming swipe back out along a mirrored path before
 * thinning away.
 *
 * <ol>
 *   <li><b>Wrap</b> — panels reveal around the user while motes gather at
 *       the leading edge;</li>
 *   <li><b>Settle</b> — the cloak closes in on the body and an incoming
 *       swipe approaches;</li>
 *   <li><b>Turn</b> — the swipe is deflected, a bright ripple runs around
 *       the cloth and the swipe flies back out;</li>
 *   <li><b>Thin</b> — the cloak fades out.</li>
 * </ol>
 */
final class MagicCoatFx extends AbstractSelfFx {
    private static final int SILVER = 0xFFD8E6F6;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int ROSE = 0xFFE87FC8;
    private static final int VIOLET = 0xFF9A5AE0;
    private static final int FLIPPED_SKY = 0xFF6FA6E6;
    private static final int FLIPPED_FLOOR = 0xFF8A6E4E;
    /** Timeline length the beats below are written against. */
    private static final int NOMINAL = 48;
    private static final int WRAP_END_N = 16;
    private static final int SETTLE_END_N = 32;
    private static final int TURN_END_N = 40;
    private static final int PANELS = 12;
    private static final int ROWS = 4;
    private static final int SEAM_SIDES = 4;
    private static final int HORIZON_SIDES = 4;

    // Bar thicknesses of the seam and horizon cylinders.
    private static final float SEAM_BAR = 0.035F;
    private static final float HORIZON_BAR = 0.05F;
    /** Bar thickness of the turning ripple's cylinders. */
    private static final float RIPPLE_BAR = 0.07F;

    /** How far in front of the contact point the swipe paths start and end. */
    private static final double THROW_REACH = 5.2;
    /** How far the approach arc swings off the straight line. */
    private static final double PATH_BOW = 1.15;
    /** Ticks before the settle that the incoming swipe starts. */
    private static final int APPROACH_TICKS = 5;
    private static final int PATH_POINTS = 8;
    /** Azimuth rad/tick the turning ripple travels along the front arc. */
    private static final double RIPPLE_SPEED = 0.34;
    private static final double RIPPLE_WIDTH = 1.05;

    /** Extra radius while the cloak is still open; it closes in as it
     * settles. */
    private static final double STAND_OFF = 0.55;
    /** Gap between the body and the cloth that rests on it. */
    private static final double CLOTH_GAP = 0.2;
    /** The hem rides just above the floor. */
    private static final double HEM_LIFT = 0.08;
    /** The collar clears the head. */
    private static final double COLLAR_LIFT = 0.12;

    private final Vec3 forward;
    private final int wrapEnd;
    private final int settleEnd;
    private final int turnEnd;
    /** When the incoming swipe starts. */
    private final int approachAt;
    private boolean turned;
    /** Burst strength after the turn, decays each tick. */
    private float flash;
    /** Brightness kick at the settle, decays each tick. */
    private float settleKick;

    MagicCoatFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.forward = facingOf(user);
        // Beats scale from the NOMINAL timeline and are clamped so each
        // phase keeps a few ticks before the next one.
        this.turnEnd = Math.min(duration - 4, Math.max(8, beat(TURN_END_N)));
        this.settleEnd = Math.min(turnEnd - 6, Math.max(5, beat(SETTLE_END_N)));
        this.wrapEnd = Math.min(settleEnd - 5, Math.max(2, beat(WRAP_END_N)));
        // The incoming swipe starts early enough to arrive at the turn.
        this.approachAt = Math.max(wrapEnd + 1, settleEnd - APPROACH_TICKS);
    }

    /** Scale a NOMINAL-tick beat into this effect's length. */
    private int beat(int nominal) {
        // The float divide keeps the rounding fair: beat 16 at duration 30 gives 16 * 30 / 48 =
        // 10. The result is at least 1 so a beat never lands on tick 0.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** Horizontal unit facing of the user, falling back to +X when unknown. */
    private static Vec3 facingOf(Entity user) {
        if (user == null) return new Vec3(1, 0, 0);
        double yaw = Math.toRadians(user.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // A zero-length facing would make normalize() divide by zero, so it falls back to +X.
        return f.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** Horizontal unit pointing to the user's right. */
    private Vec3 right() {
        // Rotating forward by 90 degrees about Y keeps the result unit length and horizontal,
        // because forward has no Y part.
        return new Vec3(forward.z, 0, -forward.x);
    }

    /** Unit direction at azimuth {@code angle}: 0 faces the user's
     * front, +90 degrees is their right. */
    private Vec3 outward(double angle) {
        return forward.scale(Math.cos(angle)).add(right().scale(Math.sin(angle)));
    }

    // ------------------------------------------------------------------
    //  Timeline

    /** 0..1 — the cloak wrapping around the user. */
    private float reveal(float t) {
        if (t >= wrapEnd) return 1f;
        // Negative t is clamped to 0 so the smoothstep stays in 0..1; wrapEnd is at least 1 when
        // durations are long enough for the clamps to hold.
        float k = Math.max(0f, t) / wrapEnd;
        return k * k * (3f - 2f * k);
    }

    /** 0..1 — the cloak closing in on the body after the wrap. */
    private float closed(float t) {
        if (t <= wrapEnd) return 0f;
        // The span is at least 1 so a zero-length settle phase cannot divide by zero.
        float k = Math.min(1f, (t - wrapEnd) / Math.max(1, settleEnd - wrapEnd));
        return k * k * (3f - 2f * k);
    }

    /** 0..1 — the coat fading out after the turn. */
    private float thinned(float t) {
        if (t <= turnEnd) return 0f;
        // Linear rather than smoothstep; presence() turns it into a fade that bottoms out at 10%.
        return Math.min(1f, (t - turnEnd) / Math.max(1, duration - turnEnd));
    }

    /** Overall presence of the coat while it thins. */
    private float presence(float t) {
        return 1f - 0.9f * thinned(t);
    }

    // ------------------------------------------------------------------
    //  Geometry: a cylinder of cloth around the body whose radius wavers
    //  slowly and swells where the turning ripple passes.

    private double clothRadius(double angle, float t) {
        // The body's larger horizontal extent sets the radius so the cloth clears the body
        // whichever way it is turned.
        double base = Math.max(body().getXsize(), body().getZsize()) * 0.5 + CLOTH_GAP;
        // Stands off the body while open, closing in as it settles.
        double stand = STAND_OFF * (1f - closed(t));
        // A few broad travelling waves along the cloth.
        double hemN = 0.055 * Math.sin(angle * 3 + t * 0.30)
            + 0.030 * Math.sin(angle * 5 - t * 0.21);
        // The waves scale the radius by at most about 8.5% (0.055 + 0.030), so the cloth never
        // crosses the body while closed.
        double r = (base + stand) * (1.0 + hemN);
        // The turning ripple pushes the cloth out where it passes.
        r += lit(angle, t) * 0.1;
        return r;
    }

    /** Height of the cloak's hem. */
    private double hemY() {
        return feet().y + HEM_LIFT;
    }

    private double collarY() {
        return head().y + COLLAR_LIFT;
    }

    /** Point on the cloth at the given azimuth and height. */
    private Vec3 cloth(double angle, double y, float t) {
        Vec3 c = center();
        return new Vec3(c.x, y, c.z).add(outward(angle).scale(clothRadius(angle, t)));
    }

    /** Smallest signed angular distance of an azimuth from the front. */
    private static double toFront(double angle) {
        double a = angle;
        while (a > Math.PI) a -= Math.PI * 2;
        while (a < -Math.PI) a += Math.PI * 2;
        return a;
    }

    /** 0..1 band intensity: a bright edge riding the turning ripple. */
    private float lit(double angle, float t) {
        if (!turned) return 0f;
        // The ripple starts at the front at the settle and spreads both ways; at 0.34 rad/tick it
        // reaches the back, PI, in about 9 to 10 ticks.
        double head = (t - settleEnd) * RIPPLE_SPEED;
        double d = Math.abs(toFront(angle));
        // A linear falloff that peaks where the distance from the front equals the head and
        // reaches 0 at RIPPLE_WIDTH radians away.
        double k = 1.0 - Math.abs(d - head) / RIPPLE_WIDTH;
        // While thinning, the band dims but keeps at least a quarter of its strength.
        return (float) Math.max(0.0, Math.min(1.0, k)) * Math.max(0.25f, 1f - thinned(t));
    }

    /** Where the swipe meets the cloth: the front of the cloak, just above
     * mid-height. */
    private Vec3 contact(float t) {
        // The contact moves with the cloth radius, so both swipe paths follow the cloak as it
        // closes and ripples.
        return cloth(0, center().y + height() * 0.06, t);
    }

    /** The incoming swipe: from out in front, arcing in to the contact. */
    private Vec3 approach(double u, float t) {
        Vec3 c = contact(t);
        Vec3 far = c.add(forward.scale(THROW_REACH)).add(right().scale(0.575))
            .add(0, 0.55, 0);
        // u = 0 is the far start and u = 1 is the contact; the sine bow is 0 at both ends and
        // largest at u = 0.5.
        Vec3 along = far.lerp(c, u);
        // The bow runs along the right axis, sine-profiled.
        return along.add(right().scale(Math.sin(u * Math.PI) * PATH_BOW));
    }

    /** The turned swipe's return arc: the mirrored sweep, flying back out. */
    private Vec3 mirrored(double u, float t) {
        Vec3 c = contact(t);
        Vec3 far = c.add(forward.scale(THROW_REACH)).subtract(right().scale(0.575))
            .add(0, 0.55, 0);
        // Mirrors approach across the forward axis: the offset and the bow are both on the left,
        // and u runs from the contact outward.
        return c.lerp(far, u).subtract(right().scale(Math.sin(u * Math.PI) * PATH_BOW));
    }

    /** 0..1 — the incoming swipe crossing its lane. */
    private float approachRun(float t) {
        // The span is at least 1 so the run cannot divide by zero even if approachAt meets
        // settleEnd.
        return Math.min(1f, Math.max(0f, (t - approachAt) / Math.max(1, settleEnd - approachAt)));
    }

    /** 0..1 — the turned swipe flying back out after the turn. */
    private float returnRun(float t) {
        if (!turned) return 0f;
        // The return runs from the settle to turnEnd, and it is 0 until turn() has set turned.
        return Math.min(1f, (t - settleEnd) / Math.max(1, turnEnd - settleEnd));
    }

    @Override
    protected void onTick() {
        // The decays run every tick before the phase branches, so they continue through every
        // phase.
        flash *= 0.80f;
        settleKick *= 0.85f;
        if (age == 1) throwOn();
        if (age <= wrapEnd) {
            gatherSelf(0.55f);
            wrapMotes();
            if (age % 3 == 0) {
                sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.22f, 1.45f + age * 0.02f);
            }
            // The early returns make each phase's branch exclusive; the settle and turn events
            // fire once on their exact tick.
            return;
        }
        // With the clamps in the constructor, wrapEnd + 1 is always earlier than settleEnd, so
        // settle() fires before this returns.
        if (age == wrapEnd + 1) settle();
        if (age < settleEnd) {
            braceSelf(0.7f);
            if (age == approachAt) incoming();
            return;
        }
        // The turn falls on settleEnd itself, so the ripple head starts at 0 and returnRun starts
        // from 0.
        if (age == settleEnd) turn();
        if (age > settleEnd && age <= turnEnd) {
            braceSelf(0.5f);
            if (age % 3 == 0) {
                sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f,
                    1.2f + (age - settleEnd) * 0.06f);
            }
            rippleMotes();
            return;
        }
        if (age == turnEnd + 1) thin();
    }

    /** Opening: start channelling and sound the coat going on. */
    private void throwOn() {
        // The user channels until turnEnd; thinning runs past it.
        channelSelf(turnEnd);
        Vec3 c = center();
        sound(c, SoundEvents.ARMOR_EQUIP_TURTLE.value(), 0.7f, 1.25f);
        sound(c, SoundEvents.GLASS_PLACE, 0.45f, 1.75f);
        sound(c, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.4f, 1.85f);
        traumaNear(0.07f, 14);
    }

    private void wrapMotes() {
        // Motes gather just behind the wrap edge, up to half a radian back.
        double edge = reveal(age) * Math.PI * 2;
        for (int i = 0; i < 2; i++) {
            double a = edge - rnd.nextDouble() * 0.5;
            double y = hemY() + rnd.nextDouble() * (collarY() - hemY());
            Vec3 at = cloth(a, y, age);
            mote(at, outward(a).scale(0.03).add(0, 0.02, 0),
                10 + rnd.nextInt(6), 0.045f, rnd.nextBoolean() ? SILVER : ROSE, WHITE,
                -0.001f, 0.94f);
        }
    }

    private void settle() {
        settleKick = 1f;
        Vec3 c = center();
        sound(c, SoundEvents.GLASS_PLACE, 0.7f, 1.35f);
        sound(c, SoundEvents.CHAIN_PLACE, 0.45f, 1.8f);
        sound(c, SoundEvents.AMETHYST_BLOCK_PLACE, 0.4f, 1.1f);
        for (int i = 0; i < 12; i++) {
            // One mote per panel column, evenly spaced around the collar.
            double a = i * (Math.PI * 2 / 12);
            Vec3 at = cloth(a, collarY(), age);
            mote(at, outward(a).scale(0.04).add(0, 0.03, 0),
                12 + rnd.nextInt(6), 0.045f, SILVER, WHITE, 0.002f, 0.95f);
        }
    }

    private void incoming() {
        sound(approach(0, age), SoundEvents.WIND_CHARGE_THROW, 0.55f, 0.9f);
        sound(approach(0, age), SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 0.7f);
    }

    /** The instant of the turn: the deflect sounds and sparks fly forward. */
    private void turn() {
        turned = true;
        flash = 1f;
        braceSelf(1f);
        Vec3 c = contact(age);
        sound(c, SoundEvents.BREEZE_DEFLECT, 1f, 1.1f);
        sound(c, SoundEvents.SHIELD_BLOCK, 0.8f, 1.55f);
        sound(c, SoundEvents.GLASS_HIT, 0.6f, 1.9f);
        sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.5f, 1.95f);
        traumaNear(0.16f, 20);
        for (int i = 0; i < 18; i++) {
            Vec3 out = forward.scale(0.6 + rnd.nextDouble() * 0.5)
                .add(right().scale((rnd.nextDouble() - 0.5) * 0.8))
                .add(0, (rnd.nextDouble() - 0.3) * 0.4, 0);
            mote(c.add(jitter(0.12)), out.scale(0.16), 12 + rnd.nextInt(8), 0.05f,
                rnd.nextInt(3) == 0 ? ROSE : WHITE, SILVER, 0.004f, 0.94f);
        }
    }

    private void rippleMotes() {
        double head = (age - settleEnd) * RIPPLE_SPEED;
        for (int s = -1; s <= 1; s += 2) {
            // One mote on each side of the ripple head, capped at the back, where the two fronts
            // meet.
            double a = s * Math.min(Math.PI, head);
            double y = hemY() + rnd.nextDouble() * (collarY() - hemY());
            mote(cloth(a, y, age), outward(a).scale(0.05),
                10 + rnd.nextInt(5), 0.04f, WHITE, ROSE, 0.001f, 0.95f);
        }
    }

    /** The thin-out: closing sounds and a few motes drifting off the cloth;
     * the cloth itself fades through presence. */
    private void thin() {
        Vec3 c = center();
        sound(c, SoundEvents.BEACON_DEACTIVATE, 0.45f, 1.7f);
        sound(c, SoundEvents.AMETHYST_BLOCK_PLACE, 0.35f, 0.95f);
        for (int i = 0; i < 8; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = cloth(a, hemY() + rnd.nextDouble() * (collarY() - hemY()), age);
            mote(at, new Vec3(0, 0.03, 0).add(jitter(0.02)),
                14 + rnd.nextInt(8), 0.04f, SILVER, ROSE, -0.002f, 0.96f);
        }
    }

    // ------------------------------------------------------------------
    //  Render

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        ripple(buffer, cam, t);
        turnBurst(buffer, cam, camLeft, camUp, t);
        paths(buffer, cam, camLeft, camUp, t);
        sheenGlow(buffer, cam, camLeft, camUp, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float open = reveal(t);
        float presence = presence(t);
        // Skips all cloak geometry before it is visible and once it has nearly faded.
        if (open <= 0.01f || presence <= 0.02f) return;
        cloakPanels(fog, cam, t, open, presence);
        seams(fog, cam, t, open, presence);
        horizon(fog, cam, t, open);
    }

    /** The turning ripple: bright bars on the cloth where the ripple is. */
    private void ripple(VertexConsumer buffer, Vec3 cam, float t) {
        if (!turned) return;
        for (int i = 0; i < PANELS; i++) {
            double a = i * (Math.PI * 2 / PANELS);
            float l = lit(a, t);
            if (l <= 0.05f) continue;
            float bar = RIPPLE_BAR * l;
            FxGeometry.cylinder(
                buffer, cam,
                cloth(a, hemY(), t),
                cloth(a, collarY(), t),
                bar, bar, 4,
                WHITE, WHITE,
                0.8f * l * fade, 0.8f * l * fade
            );
        }
    }

    /**
     * The cloth: PANELS columns of ROWS quads each, revealed around the
     * user up to the wrap edge, with per-corner colour and alpha.
     */
    private void cloakPanels(VertexConsumer buffer, Vec3 cam, float t, float open, float presence) {
        double edge = open * Math.PI * 2;
        double lo = hemY();
        double hi = collarY();
        for (int i = 0; i < PANELS; i++) {
            double a0 = i * (Math.PI * 2 / PANELS);
            double a1 = a0 + Math.PI * 2 / PANELS;
            // Only panels whose start the wrap edge has passed are drawn.
            if (a0 > edge) continue;
            // The panel at the wrap edge fades in as the edge crosses it.
            float reachIn = (float) Math.min(1.0, (edge - a0) / (Math.PI * 2 / PANELS));
            for (int r = 0; r < ROWS; r++) {
                double f0 = r / (double) ROWS;
                double f1 = (r + 1) / (double) ROWS;
                double y0 = lo + (hi - lo) * f0;
                double y1 = lo + (hi - lo) * f1;
                // The lit value is taken at each column edge so a ripple shades across the panel.
                float l0 = lit(a0, t);
                float l1 = lit(a1, t);
                int c00 = clothColor(f0, l0);
                int c01 = clothColor(f1, l0);
                int c11 = clothColor(f1, l1);
                int c10 = clothColor(f0, l1);
                float k = presence * reachIn * fade;
                float a00 = panelAlpha(f0, l0) * k;
                float a01 = panelAlpha(f1, l0) * k;
                float a11 = panelAlpha(f1, l1) * k;
                float a10 = panelAlpha(f0, l1) * k;
                Vec3 p00 = cloth(a0, y0, t);
                Vec3 p01 = cloth(a0, y1, t);
                Vec3 p11 = cloth(a1, y1, t);
                Vec3 p10 = cloth(a1, y0, t);
                FxGeometry.quadShaded(
                    buffer, cam,
                    p00.x, p00.y, p00.z, c00, a00,
                    p01.x, p01.y, p01.z, c01, a01,
                    p11.x, p11.y, p11.z, c11, a11,
                    p10.x, p10.y, p10.z, c10, a10
                );
            }
        }
    }

    /** Per-corner cloth colour by height fraction: a flipped sky/floor
     * gradient, pulled toward silver around the middle and toward white
     * where the ripple is lit. */
    private int clothColor(double f, float litness) {
        int arena = FxGeometry.lerpColor(FLIPPED_SKY, FLIPPED_FLOOR, (float) f);
        // Peaks at 1 at mid-height and reaches 0 at about 0.08 and 0.92 of the height.
        float atHorizon = (float) Math.max(0.0, 1.0 - Math.abs(f - 0.5) * 2.4);
        int mirror = FxGeometry.lerpColor(arena, SILVER, 0.25f + 0.5f * atHorizon);
        return FxGeometry.lerpColor(mirror, WHITE, litness);
    }

    private float panelAlpha(double f, float litness) {
        float atHorizon = (float) Math.max(0.0, 1.0 - Math.abs(f - 0.5) * 2.4);
        // Translucent at rest, more opaque around the middle, where lit
        // and right after the settle.
        return 0.50f + 0.15f * atHorizon + 0.30f * litness + 0.10f * settleKick;
    }

    /** The seams: vertical bars between panels, brightening where lit. */
    private void seams(VertexConsumer buffer, Vec3 cam, float t, float open, float presence) {
        double edge = open * Math.PI * 2;
        for (int i = 0; i < PANELS; i++) {
            double a = i * (Math.PI * 2 / PANELS);
            if (a > edge) continue;
            float l = lit(a, t);
            int color = FxGeometry.lerpColor(ROSE, WHITE, l);
            float alpha = (0.42f + 0.40f * l) * presence * fade;
            FxGeometry.cylinder(
                buffer, cam,
                cloth(a, hemY(), t),
                cloth(a, collarY(), t),
                SEAM_BAR, SEAM_BAR * 0.7f, SEAM_SIDES,
                VIOLET, color,
                alpha * 0.7f, alpha
            );
        }
    }

    /** The horizon band: a ring of bars at mid-height around the cloak. */
    private void horizon(VertexConsumer buffer, Vec3 cam, float t, float open) {
        double edge = open * Math.PI * 2;
        double y = hemY() + (collarY() - hemY()) * 0.5;
        for (int i = 0; i < PANELS; i++) {
            double a0 = i * (Math.PI * 2 / PANELS);
            double a1 = a0 + Math.PI * 2 / PANELS;
            if (a0 > edge) continue;
            // The settle kick lights the band at half strength even before the ripple starts.
            float l = Math.max(lit(a0, t), settleKick * 0.5f);
            int color = FxGeometry.lerpColor(SILVER, WHITE, l);
            float alpha = (0.55f + 0.40f * l) * fade;
            FxGeometry.cylinder(
                buffer, cam,
                cloth(a0, y, t), cloth(a1, y, t),
                HORIZON_BAR, HORIZON_BAR, HORIZON_SIDES,
                color, color,
                alpha, alpha
            );
        }
    }

    /** A soft glow at the centre while the coat thins. */
    private void sheenGlow(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float k = thinned(t);
        if (k <= 0.02f) return;
        float r = (float) (Math.max(body().getXsize(), body().getZsize()) * 0.55);
        Vec3 c = center();
        FxGeometry.puff(buffer, cam, camLeft, camUp, c.x, c.y, c.z, r * 0.35f, SILVER, ROSE, 0.10f * k * fade, 12);
    }

    private void turnBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (flash <= 0.03f) return;
        Vec3 c = contact(t);
        float spread = 1f - flash;
        // Two expanding camera-facing rings at the contact, a disc facing
        // forward and a ring on the ground.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c,
            (float) (size() * (0.25 + 1.5 * spread)), 0.09f, WHITE, 0.75f * flash * fade, 28);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c,
            (float) (size() * (0.15 + 0.9 * spread)), 0.05f, ROSE, 0.6f * flash * fade, 24);
        FxGeometry.disc(buffer, cam, c.add(forward.scale(0.04)), forward,
            (float) (size() * 0.42 * flash), 16, WHITE, SILVER, 0.55f * flash * fade, 0f);
        Vec3 f = feet();
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z,
            (float) (size() * (0.5 + 1.1 * spread)), 0.16f, ROSE, 0.35f * flash * fade, 28);
    }

    /** The swipe paths: the incoming one before the turn, the turned one
     * flying back out after it. */
    private void paths(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float in = approachRun(t);
        // The incoming path hides at the turn, even if its run has not finished.
        if (in > 0.01f && !turned) drawPath(buffer, cam, camLeft, camUp, t, in, false);
        float out = returnRun(t);
        // The return path is dropped once it has fully flown out.
        if (out > 0.01f && out < 1f) drawPath(buffer, cam, camLeft, camUp, t, out, true);
    }

    private void drawPath(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          float t, float run, boolean back) {
        // The ribbon trails a fixed stretch of the lane behind its head.
        double tail = Math.max(0.0, run - 0.34);
        Vec3[] pts = new Vec3[PATH_POINTS];
        for (int i = 0; i < PATH_POINTS; i++) {
            double u = tail + (run - tail) * i / (double) (PATH_POINTS - 1);
            pts[i] = back ? mirrored(u, t) : approach(u, t);
        }
        // Incoming swipe in violet/rose, the turned one in silver/white.
        int cold = back ? SILVER : VIOLET;
        int hot = back ? WHITE : ROSE;
        float alpha = (back ? 0.85f : 0.7f) * fade;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
            0.07f, 0.26f, cold, hot, 0f, alpha);
        // A shard and a glow puff at the head, pointing along the path.
        Vec3 headAt = pts[PATH_POINTS - 1];
        Vec3 stem = pts[PATH_POINTS - 2];
        Vec3 axis = headAt.subtract(stem);
        // A degenerate head segment falls back to forward so normalize() has a direction.
        if (axis.lengthSqr() < 1.0E-6) axis = forward;
        FxGeometry.shard(buffer, cam, headAt.subtract(axis.normalize().scale(0.32)),
            headAt.add(axis.normalize().scale(0.22)), 0.13f, hot, WHITE, alpha);
        FxGeometry.puff(buffer, cam, camLeft, camUp, headAt.x, headAt.y, headAt.z,
            0.30f, hot, cold, 0.45f * alpha, 10);
    }
}
