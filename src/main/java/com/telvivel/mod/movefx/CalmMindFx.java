package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Calm Mind - meditation and composure. Motes drift up in the air around the caster, a spiral and a
 * coil climb from the feet, a halo sits above the head, chimes send out pulses, and as the cast ends
 * motes gather into the head.
 */
final class CalmMindFx extends AbstractSelfFx {

    private static final int SKY = 0xFF9FD9FF;
    private static final int WHITE = 0xFFF4FBFF;
    private static final int LILAC = 0xFFC9B8FF;
    private static final int DEEP = 0xFF2C4A7A;
    private static final int MIST = 0xFF3A4652;
    /**
     * These are absolute ticks, not scaled to duration; a cast shorter than a given tick never
     * plays that chime.
     */
    private static final int[] CHIMES = {12, 28, 44};             // ticks at which a chime pulse fires
    private static final float[] PITCHES = {0.9f, 1.1f, 1.35f};   // pitch of each chime

    private float calm;   // 0..1 overall stillness, ramps in
    private float angle;
    private float pulse;
    private float pulseRadius;
    private boolean stilled;

    CalmMindFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
    }

    private float breath() {
        return 0.5f + 0.5f * (float) Math.sin(age * 0.12);
    }

    @Override
    protected void onTick() {
        // The channel is set to end 10 ticks before the effect does.
        if (age == 1) channelSelf(duration - 10f);
        if (age == 1) sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 0.7f);
        // The effect reaches full calm at tick 16; every alpha in renderCore is scaled by it.
        calm = Math.min(1f, age / 16f);
        angle += 0.03f;

        // a column of calm rises in the surrounding air - it encloses the caster, never an emitter
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = center().add(Math.cos(a) * size() * 0.6,
                    (rnd.nextDouble() - 0.5) * height(),
                    Math.sin(a) * size() * 0.6);
            mote(at, new Vec3(0, 0.02, 0).add(jitter(0.004)), 30, 0.035f * scale, rnd.nextBoolean() ? SKY : LILAC, WHITE, -0.0005f, 0.99f);
        }

        // a soft mist gathering quietly about the feet
        if (age % 3 == 0) {
            Vec3 f = feet();
            double a = rnd.nextDouble() * Math.PI * 2;
            puff(f.add(Math.cos(a) * size() * 0.7, 0.05, Math.sin(a) * size() * 0.7),
                    new Vec3(0, 0.006, 0), 30, 0.3f, 0.01f, MIST, 0.12f);
        }

        for (int i = 0; i < CHIMES.length; i++) {
            if (age == CHIMES[i]) {
                pulse = 1f;
                // Each chime restarts the pulse ring from its smallest size, cutting off any ring
                // still expanding.
                pulseRadius = 0f;
                sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, PITCHES[i]);
                // Only the last chime adds the bell.
                if (i == CHIMES.length - 1) sound(center(), SoundEvents.BELL_RESONATE, 0.35f, 1.5f);
                for (int k = 0; k < 12; k++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    mote(center(), new Vec3(Math.cos(a) * 0.05, 0.01, Math.sin(a) * 0.05), 20, 0.04f * scale, WHITE, SKY, 0f, 0.98f);
                }
            }
        }

        // as the cast ends, motes around the body gather into the head
        if (age >= duration - 8 && !stilled) {
            stilled = true;
            Vec3 h = head();
            for (int k = 0; k < 20; k++) {
                Vec3 at = center().add(jitter(size() * 0.7));
                // A mote whose jitter lands exactly on the head would normalise a zero vector.
                mote(at, h.subtract(at).normalize().scale(0.12), 10, 0.04f * scale, WHITE, LILAC, 0f, 0.97f);
            }
        }

        // The pulse decays by 0.9 each tick, falling under the 0.03 draw threshold after about 34
        // ticks; the radius keeps growing regardless.
        pulse *= 0.9f;
        pulseRadius += 0.08f * scale;
    }

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float t) {
        Vec3 f = feet();
        Vec3 c = center();
        Vec3 h = head();
        float s = (float) size();
        float b2 = breath();

        // a breathing sky ring at the feet
        FxGeometry.ring(b, cam, f.x, f.y + 0.04, f.z, (0.8f + b2 * 0.25f) * s, 0.22f * scale, SKY, 0.32f * calm * fade, 28);

        // the rising lilac spiral - gathered, climbing
        FxGeometry.spiral(b, cam, f.x, f.y, f.z, s * 0.65f, (float) height() * 1.2f, 1.2f, angle + (t - age) * 0.03f, 0.14f * scale, LILAC, 0.28f * calm * fade, 36, calm);

        // a lilac-to-white ribbon coiled up from the feet, growing with calm
        int n = 24;
        Vec3[] coil = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // The coil's top climbs with calm, so the ribbon grows upward from the feet as calm
            // ramps in.
            float k = (float) i / (n - 1) * calm;
            // (t - age) is the partial-tick offset, so the turn advances smoothly between ticks at
            // the same 0.03 a tick as angle.
            double an = angle + (t - age) * 0.03f + k * 1.2f * Math.PI * 2;
            coil[i] = new Vec3(f.x + Math.cos(an) * s * 0.65f, f.y + k * height() * 1.2, f.z + Math.sin(an) * s * 0.65f);
        }
        FxGeometry.ribbon(b, cam, L, U, coil, 0.3f * scale, 0.08f * scale, LILAC, WHITE, 0.22f * calm * fade, 0.05f * calm * fade);

        // a faint halo band and a turning glyph above the head
        FxGeometry.sphereBand(b, cam, h.add(0, 0.4 * scale, 0), new Vec3(0, 1, 0), 0.34f * s * calm, -0.12f, 0.12f, 1, 12, WHITE, SKY, 0.16f * calm * fade, 0.16f * calm * fade);
        FxGeometry.glyph(b, cam, h.x, h.y + 0.4 * scale, h.z, 0.35f * s * calm, 12, 0.04f * scale, (angle + (t - age) * 0.03f) * 2, WHITE, 0.4f * calm * fade, false);

        // a soft breathing glow at the body centre
        FxGeometry.puff(b, cam, L, U, c.x, c.y, c.z, s * 0.8f, SKY, DEEP, 0.12f * calm * (0.8f + 0.2f * b2) * fade, 12);

        // chime pulse - an expanding ring at the feet and a flash above the head
        if (pulse > 0.03f) {
            FxGeometry.ring(b, cam, f.x, f.y + 0.05, f.z, (0.4f + pulseRadius) * s, 0.16f * scale, WHITE, 0.5f * pulse * fade, 28);
            FxGeometry.puff(b, cam, L, U, h.x, h.y + 0.2 * scale, h.z, 0.6f * scale * pulse, LILAC, WHITE, 0.4f * pulse * fade, 12);
        }
    }
}
