/*
 * Plays a gather, flash and return sequence on a 40-tick nominal timeline rescaled by beat. Facets
 * close in around core until coatEnd and burst at flash; then a prismatic beam runs from the
 * source to the impact point until beamEnd. onTick and renderCore read the same three ticks, and
 * prism supplies every shifting colour, cycling cyan, violet and rose as its argument rises.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Mirror Coat: a shell of iridescent mirror facets closes around the user, flashes as it
 * catches the blow it was waiting for, and throws it back as a prismatic beam that strikes the
 * target twice as hard.
 */
final class MirrorCoatFx extends AbstractMoveFx {

    private static final int SILVER = 0xFFE8F0FF;
    private static final int CYAN = 0xFF8CF2FF;
    private static final int VIOLET = 0xFFC7A2FF;
    private static final int ROSE = 0xFFFFB3D9;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * The phase ticks below are written against this nominal length and rescaled by beat.
     */
    private static final int NOMINAL = 40;
    private static final int COAT_END = 14;
    private static final int FLASH = 20;
    private static final int BEAM_END = 32;
    private static final int FACETS = 8;

    private final int coatEnd;
    private final int flash;
    private final int beamEnd;
    /** Centre of the coat: a little behind the source, on the user. */
    private final Vec3 core;

    MirrorCoatFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.coatEnd = beat(COAT_END);
        // The guards put the flash at least 2 ticks after the coat closes and the beam end at
        // least 6 after the flash, so the strike at flash + 3 always falls in the beam window. For
        // duration 20 the ticks are 7, 10 and 16.
        this.flash = Math.max(coatEnd + 2, beat(FLASH));
        this.beamEnd = Math.max(flash + 6, beat(BEAM_END));
        // Set 0.4 back from the source, against the aim direction.
        this.core = source.subtract(dir.scale(0.4));
    }

    private int beat(int nominal) {
        // Rounds the nominal tick scaled by duration/40 and never returns less than 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float x) { return x < 0f ? 0f : (x > 1f ? 1f : x); }

    private static int prism(float k) {
        // Takes the fractional part, so any k, negative too, wraps into [0, 1): -0.2 becomes 0.8.
        k = k - (float) Math.floor(k);
        // Each third blends one pair of colours and the last returns to CYAN, so the cycle has no
        // seam; k = 0.5 sits about halfway from VIOLET to ROSE.
        return k < 0.33f ? FxGeometry.lerpColor(CYAN, VIOLET, k * 3f)
                : k < 0.66f ? FxGeometry.lerpColor(VIOLET, ROSE, (k - 0.33f) * 3f)
                : FxGeometry.lerpColor(ROSE, CYAN, (k - 0.66f) * 3f);
    }

    private double coatRadius() { return 0.9 * scale; }

    @Override
    protected void onTick() {
        if (age == 1) {
            braceSelf(0.7f);
            sound(core, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.8f, 1.2f);
            sound(core, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f, 1.4f);
        }
        // On even ticks before the coat closes, a mote appears at a random point on the coat
        // sphere and drifts inward, its colour stepping through prism with age.
        if (age < coatEnd && age % 2 == 0) {
            Vec3 p = core.add(jitter(1).normalize().scale(coatRadius()));
            mote(p, core.subtract(p).scale(0.05), 8, 0.04f, WHITE, prism(age * 0.07f), 0f, 0.95f);
        }
        if (age == flash) {
            sound(core, SoundEvents.GLASS_BREAK, 0.7f, 1.6f);
            sound(core, SoundEvents.ILLUSIONER_MIRROR_MOVE, 0.9f, 1.0f);
            thrustSelf(0f);
            traumaNear(0.2f, 18.0);
            // Twelve motes fly outward from the coat surface, their colours spread evenly round
            // the prism cycle.
            for (int i = 0; i < 12; i++) {
                Vec3 out = jitter(1).normalize();
                mote(core.add(out.scale(coatRadius())), out.scale(0.08), 12, 0.05f, WHITE, prism(i / 12f), 0.004f, 0.94f);
            }
        }
        if (age == flash + 3) {
            strikeTarget(0.9f, React.SNAP);
            sound(impactPoint, SoundEvents.BEACON_DEACTIVATE, 0.8f, 1.8f);
        }
        // Each beam tick places one mote at a random point between source and impact, in a random
        // prism colour.
        if (age > flash && age <= beamEnd) {
            Vec3 p = source.lerp(impactPoint, rnd.nextDouble());
            mote(p, jitter(0.04), 10, 0.05f, WHITE, prism(rnd.nextFloat()), 0f, 0.94f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        float close = clamp01(t / coatEnd);
        // The coat ramps in over coatEnd and fades over the 4 ticks after the flash, so it is gone
        // as the beam takes over.
        float coat = close * (1f - clamp01((t - flash) / 4f));
        if (coat > 0.01f) {
            // Facets ring the user on two bands, each a small mirror plate turned outward.
            for (int band = 0; band < 2; band++) {
                for (int i = 0; i < FACETS; i++) {
                    // The two bands turn in opposite directions at 0.04 radians per tick, and the
                    // lower band is offset by 0.4 radians.
                    double a = i * (Math.PI * 2 / FACETS) + t * 0.04 * (band == 0 ? 1 : -1) + band * 0.4;
                    // The y of plus or minus 0.25 before normalising tilts one band slightly up
                    // and the other down.
                    Vec3 out = new Vec3(Math.cos(a), band == 0 ? 0.25 : -0.25, Math.sin(a)).normalize();
                    // Facets start at 1.6 times the coat radius and close to 1.0 times it as close
                    // reaches 1.
                    Vec3 at = core.add(out.scale(coatRadius() * (1.6 - 0.6 * close)));
                    // The disc normal is out, so each plate faces away from core.
                    FxGeometry.disc(buffer, cam, at, out, 0.22f * scale, 4, WHITE, prism(i / (float) FACETS + t * 0.02f),
                            0.6f * coat * fade, 0.35f * coat * fade);
                }
            }
            FxGeometry.sphereBand(buffer, cam, core, new Vec3(0, 1, 0), (float) coatRadius(), -1.2f, 1.2f, 3, 14,
                    VIOLET, CYAN, 0.12f * coat * fade, 0.2f * coat * fade);
        }
        // Rises over 3 ticks after the flash and fades over 5 ticks after beamEnd.
        float beam = clamp01((t - flash) / 3f) * (1f - clamp01((t - beamEnd) / 5f));
        if (beam > 0.01f) {
            float w = 0.3f * scale * beam;
            for (int i = 0; i < 3; i++) {
                // Three strands 120 degrees apart spin round the aim at 0.3 radians per tick.
                Vec3 off = aroundAim(i * (Math.PI * 2 / 3) + t * 0.3).scale(w * 0.6);
                // At the impact end the offset shrinks to 30%, so the strands converge on the
                // target.
                FxGeometry.segment(buffer, cam, left, up, source.add(off), impactPoint.add(off.scale(0.3)), w * 0.6f, prism(i / 3f + t * 0.03f), 0.55f * fade);
            }
            FxGeometry.segment(buffer, cam, left, up, source, impactPoint, w * 0.4f, WHITE, 0.9f * fade);
            FxGeometry.starBurst(buffer, cam, left, up, impactPoint.x, impactPoint.y, impactPoint.z,
                    w * 3f, w, 6, SILVER, WHITE, 0.8f * beam * fade, t * 0.2f);
        }
    }
}
