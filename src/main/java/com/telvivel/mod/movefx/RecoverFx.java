/*
 * Plays a self-targeted healing effect in three timed phases: motes and spiralling ribbons are
 * drawn in toward the body, ten seams close one after another on an ellipsoid shell, then a bloom
 * sphere swells outward. The constructor turns the duration into tick marks (knit start, each
 * seam's lock tick, bloom start). onTick fires the sounds, motes and state changes on those exact
 * ticks. renderCore reads that state plus the interpolated time to draw ribbons, seams, lit belts
 * and the bloom. The decaying values bloom, groundPulse and seamFlash are set to 1 on events and
 * fall off every tick.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Recover: motes and spiralling ribbons draw in toward the body, then seams close one by one
 * across a shell around it — six meridians and four belts — lighting the body green, before a
 * bloom sphere swells outward and fades.
 */
final class RecoverFx extends AbstractSelfFx {

    private static final int GREEN = 0xFF6FE39B;
    private static final int LIME = 0xFFC8FFD6;
    private static final int CREAM = 0xFFF4FFE9;
    private static final int DEEP = 0xFF1D6E47;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Fractions of the span at which knitting and the bloom begin.
     */
    private static final float KNIT_AT = 0.30f, BLOOM_AT = 0.70f;
    /**
     * MIN_SPAN keeps very short durations from squeezing the phases together. BLOOM_PUSH is how
     * many ticks the bloom sphere takes to swell and vanish.
     */
    private static final int MIN_SPAN = 24, BLOOM_PUSH = 8;

    /**
     * Seams 0 to 5 are meridians and 6 to 9 are belts, so SEAMS must equal MERIDIANS plus the
     * length of BELT_LAT. SEAM_CLOSE is the ticks one seam takes to close.
     */
    private static final int SEAMS = 10, MERIDIANS = 6, SEAM_CLOSE = 5, SEAM_SEGMENTS = 7;
    /**
     * Meridians stop at ±1.32 radians of latitude, short of the poles at about ±1.57.
     */
    private static final double MERIDIAN_SPAN = 1.32, SHELL_SWELL = 1.06;
    private static final double[] BELT_LAT = {-0.55, -0.10, 0.35, 0.80};
    private static final int DRAW_RIBBONS = 4, DRAW_POINTS = 15;
    private static final double DRAW_TURNS = 1.6;

    private final int knitStart, bloomStart;
    /**
     * Tick on which each seam finishes closing and flashes.
     */
    private final int[] seamDone = new int[SEAMS];
    private final float[] seamFlash = new float[SEAMS];
    private int seamsShut;
    private float bloom, groundPulse;

    RecoverFx(Entity user, Vec3 feet, float scale, int duration) {
        super(user, feet, scale, duration);

        // Example with duration 40: span 40, knitStart round(12.0)=12, bloomStart max(18, 28)=28.
        int span = Math.max(MIN_SPAN, this.duration);
        this.knitStart = Math.max(4, Math.round(span * KNIT_AT));
        // The lower bound leaves room for at least one full seam close between knitting and bloom.
        this.bloomStart = Math.max(knitStart + SEAM_CLOSE + 1, Math.round(span * BLOOM_AT));

        // Continuing the example: spread = 28-12-5 = 11, so seam 0 locks at 17 and seam 9 at
        // 12+11+5 = 28, the same tick as the bloom. Rounding can give two seams the same lock
        // tick. Each is still closed separately.
        int spread = Math.max(1, bloomStart - knitStart - SEAM_CLOSE);
        for (int k = 0; k < SEAMS; k++) seamDone[k] = knitStart + Math.round(k * spread / (float) (SEAMS - 1)) + SEAM_CLOSE;
    }

    /**
     * Maps latitude and longitude in radians onto an ellipsoid 6% larger than the body box. Each
     * radius is at least 0.35.
     */
    private Vec3 shell(double lat, double lon) {
        Vec3 c = center();
        double rx = Math.max(0.35, body().getXsize() * 0.5 * SHELL_SWELL);
        double ry = Math.max(0.35, body().getYsize() * 0.5 * SHELL_SWELL);
        double rz = Math.max(0.35, body().getZsize() * 0.5 * SHELL_SWELL);
        // Clamps the lower part of the shell to just above the feet so seams never dip below the
        // ground.
        double y = Math.max(feet().y + 0.06, c.y + Math.sin(lat) * ry);
        return new Vec3(c.x + Math.cos(lat) * Math.cos(lon) * rx, y, c.z + Math.cos(lat) * Math.sin(lon) * rz);
    }

    /** Point on seam k at parameter s ∈ [0,1]: meridians run bottom to top, belts go once around. */
    private Vec3 seamPoint(int k, double s) {
        // Meridian k sits at longitude k·π/3, six lines spaced 60° apart.
        return k < MERIDIANS
                ? shell(-MERIDIAN_SPAN + s * MERIDIAN_SPAN * 2, k * (Math.PI / (MERIDIANS / 2)))
                : shell(BELT_LAT[k - MERIDIANS], s * Math.PI * 2);
    }

    /** Seam k's own closing progress, 0 open → 1 locked, smoothstepped. */
    private float seamClosure(int k, float t) {
        // Smoothstep over the SEAM_CLOSE ticks ending at seamDone[k]. Example: seamDone 17, t 14.5
        // gives s=(14.5-12)/5=0.5, returning 0.5.
        float s = (t - (seamDone[k] - SEAM_CLOSE)) / (float) SEAM_CLOSE;
        if (s <= 0f) return 0f;
        if (s >= 1f) return 1f;
        return s * s * (3f - 2f * s);
    }

    @Override
    protected void onTick() {
        // Decays run before any event on this tick, so a value set to 1 is drawn at full strength
        // for one tick first.
        if (bloom > 0f) bloom *= 0.93f;
        groundPulse *= 0.80f;

        if (age == 1) beginDraw();
        // Runs on every tick up to and including knitStart, alongside the channel start on that
        // same tick.
        if (age <= knitStart) { cupSelf(0.7f); drawIn(); }
        // Channels for exactly the ticks left until the bloom.
        if (age == knitStart) channelSelf(bloomStart - knitStart);

        for (int k = 0; k < SEAMS; k++) {
            seamFlash[k] *= 0.82f;
            // A seam closes only on its exact lock tick, so age must advance one at a time.
            if (age == seamDone[k]) closeSeam(k);
        }

        if (age == bloomStart) openBloom();
    }

    private void beginDraw() {
        Vec3 c = center();
        sound(c, SoundEvents.ALLAY_ITEM_GIVEN, 0.7f, 1.25f);
        sound(c, SoundEvents.BEACON_AMBIENT, 0.45f, 1.5f);
        sound(c, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 0.9f);
    }

    /** Motes race in toward the centre from a ring that shrinks as the draw goes on. */
    private void drawIn() {
        // Draw progress from about 0 to 1. knitStart is at least 4, so this never divides by zero.
        float k = age / (float) knitStart;
        Vec3 c = center();
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // The spawn ring shrinks from 2.1 to 0.7 of size as k goes 0 to 1, with a random 0.7
            // to 1.2 factor on top.
            double r = size() * (2.1 - 1.4 * k) * (0.7 + rnd.nextDouble() * 0.5);
            Vec3 at = c.add(Math.cos(a) * r, (rnd.nextDouble() - 0.45) * height() * 0.8, Math.sin(a) * r);
            mote(at, c.subtract(at).normalize().scale(0.09 + rnd.nextDouble() * 0.05), 14 + rnd.nextInt(6),
                    0.048f, rnd.nextBoolean() ? LIME : CREAM, GREEN, -0.001f, 0.97f);
        }
        if (age % 4 == 0) {
            // Bell pitch rises as the draw nears its end.
            sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.22f, 1.1f + k * 0.5f);
            sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.18f, 1.3f + k * 0.4f);
        }
    }

    private void closeSeam(int k) {
        seamFlash[k] = 1f;
        groundPulse = 1f;
        // Capped so the lit fraction never exceeds 1.
        seamsShut = Math.min(SEAMS, seamsShut + 1);
        Vec3 at = seamPoint(k, 0.5);
        // Seam index runs 0 to 1, so chime pitch climbs from 1.0 to 1.85 as later seams lock.
        float step = k / (float) (SEAMS - 1);
        sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.35f, 1.0f + step * 0.85f);
        sound(at, SoundEvents.BEACON_POWER_SELECT, 0.22f, 1.1f + step * 0.6f);
        for (int i = 0; i < 4; i++)
            mote(at.add(jitter(0.07)), jitter(0.045).add(0, 0.02, 0), 10 + rnd.nextInt(6),
                    0.05f, CREAM, GREEN, -0.002f, 0.94f);
    }

    private void openBloom() {
        bloom = 1f;
        Vec3 c = center();
        sound(c, SoundEvents.PLAYER_LEVELUP, 0.85f, 1.35f);
        sound(c, SoundEvents.SCULK_CATALYST_BLOOM, 0.75f, 1.2f);
        sound(c, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f, 1.55f);
        traumaNear(0.12f, 20);
        for (int i = 0; i < 26; i++) {
            Vec3 out = jitter(1.0).normalize();
            // Motes start on a sphere of 0.4·size and fly outward along their own direction.
            mote(c.add(out.scale(size() * 0.4)), out.scale(0.1 + rnd.nextDouble() * 0.1),
                    18 + rnd.nextInt(10), 0.055f, rnd.nextBoolean() ? LIME : CREAM, GREEN, -0.002f, 0.96f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float t) {
        drawRibbons(buf, cam, left, up, t);
        seams(buf, cam, left, up, t);
        litBody(buf, cam, left, up, t);
        bloomSphere(buf, cam, t);
    }

    private void drawRibbons(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Ribbons stay full until knitStart, then fade out linearly over 8 ticks.
        float live = Math.max(0f, 1f - Math.max(0f, t - knitStart) / 8f);
        if (live <= 0.02f) return;

        // Ribbons grow from their outer end and are fully drawn by 70% of the draw phase.
        float reveal = Math.min(1f, t / (knitStart * 0.7f));
        for (int i = 0; i < DRAW_RIBBONS; i++) {
            Vec3[] path = new Vec3[DRAW_POINTS];
            double base = i * (Math.PI / 2) - t * 0.08, outer = size() * 2.2, inner = Math.max(0.4, size() * 0.52);
            for (int k = 0; k < DRAW_POINTS; k++) {
                double s = (k / (double) (DRAW_POINTS - 1)) * reveal;
                double a = base + s * Math.PI * 2 * DRAW_TURNS;
                // Radius eases from outer at s=0 to inner at s=1. At s=0.5 it is outer/4 +
                // inner/2.
                double r = outer * (1 - s) * (1 - s) + inner * s;
                // The path climbs from 12% to 98% of the body's height as it winds 1.6 turns
                // inward.
                double y = feet().y + height() * (0.12 + 0.86 * s);
                path[k] = new Vec3(center().x + Math.cos(a) * r, y, center().z + Math.sin(a) * r);
            }
            FxGeometry.ribbon(buf, cam, left, up, path, 0.06f, 0.26f, CREAM, GREEN, 0.10f * live * fade, 0.55f * live * fade);
        }
    }

    /** Each seam closes from both ends toward its middle and flashes white as it locks. */
    private void seams(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float t) {
        for (int k = 0; k < SEAMS; k++) {
            float c = seamClosure(k, t);
            if (c <= 0.01f) continue;
            float flash = seamFlash[k];
            // Colour whitens with the lock flash and, up to 35%, with closure.
            int color = FxGeometry.lerpColor(GREEN, WHITE, Math.min(1f, flash + c * 0.35f));
            float a = (0.45f + 0.5f * flash) * fade, w = 0.075f + 0.075f * flash;
            arcRun(buf, cam, left, up, k, 0, c * 0.5, color, a, w);
            // The two runs meet at the midpoint only when c reaches 1.
            arcRun(buf, cam, left, up, k, 1 - c * 0.5, 1, color, a, w);
            if (flash > 0.05f) {
                // The ring widens from 0.12 toward 0.57 as the flash decays.
                MoveFxDraw.camRing(buf, cam, left, up, seamPoint(k, 0.5), 0.12f + 0.45f * (1 - flash), 0.045f,
                        WHITE, 0.85f * flash * fade, 16);
                FxGeometry.segment(buf, cam, left, up, seamPoint(k, 0.45), seamPoint(k, 0.55),
                        0.16f * flash, LIME, 0.9f * flash * fade);
            }
        }
    }

    private void arcRun(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up,
                        int k, double from, double to, int color, float alpha, float width) {
        // Skips runs too short to draw, such as both halves of a barely started seam.
        if (to - from < 0.0001) return;
        Vec3 prev = seamPoint(k, from);
        for (int i = 1; i <= SEAM_SEGMENTS; i++) {
            Vec3 next = seamPoint(k, from + (to - from) * i / (double) SEAM_SEGMENTS);
            FxGeometry.segment(buf, cam, left, up, prev, next, width, color, alpha);
            prev = next;
        }
    }

    /** The belts brighten in green as seams shut, with a ring at the feet that kicks on each closure. */
    private void litBody(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // After all seams shut, lit stays at 1. The bloom value can hold the belts bright before
        // that.
        float lit = seamsShut / (float) SEAMS, held = Math.max(lit, bloom);
        if (held <= 0.02f) return;

        // slow breathing shimmer
        float breath = 0.85f + 0.15f * (float) Math.sin(t * 0.22);
        int color = FxGeometry.lerpColor(DEEP, GREEN, held);
        float belt = (0.18f + 0.30f * held) * breath * fade;
        for (int k = MERIDIANS; k < SEAMS; k++)
            arcRun(buf, cam, left, up, k, 0, 1, color, belt, 0.05f + 0.04f * held);

        Vec3 f = feet();
        // Each seam closure enlarges the foot ring by 55%, and the kick decays by 20% per tick.
        float kick = 1f + 0.55f * groundPulse;
        FxGeometry.ring(buf, cam, f.x, f.y + 0.05, f.z, (float) (size() * (0.55 + 0.25 * held) * kick),
                0.18f, LIME, (0.25f + 0.35f * held + 0.3f * groundPulse) * fade, 30);
    }

    /** Bloom sphere swelling outward from the body and fading over its first beats. */
    private void bloomSphere(VertexConsumer buf, Vec3 cam, float t) {
        if (t < bloomStart || bloom <= 0.03f) return;
        // Swell progress over BLOOM_PUSH ticks. At k=1 the sphere is done and nothing is drawn.
        float k = Math.min(1f, (t - bloomStart) / (float) BLOOM_PUSH);
        if (k >= 1f) return;
        // The radius grows from 0.55 to 2.6 times size while alpha falls quadratically. Example:
        // halfway, k=0.5 gives alpha 0.25.
        float r = (float) (size() * (0.55 + 2.05 * k)), a = (1f - k) * (1f - k) * fade;
        Vec3 c = center();
        FxGeometry.sphereBand(buf, cam, c, new Vec3(0, 1, 0), r, -1.25f, 1.25f, 6, 16, GREEN, LIME, 0.32f * a, 0.20f * a);
        FxGeometry.sphereBand(buf, cam, c, new Vec3(0, 1, 0), r * 0.82f, -1.25f, 1.25f, 4, 14, CREAM, WHITE, 0.18f * a, 0.10f * a);
        Vec3 f = feet();
        FxGeometry.ring(buf, cam, f.x, f.y + 0.05, f.z, r * 1.1f, 0.24f, LIME, 0.35f * a, 28);
    }
}
