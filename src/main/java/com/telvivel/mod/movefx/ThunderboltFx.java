package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Efeito de trovão: uma fase de carga com faíscas e arcos girando em torno da origem,
 * seguida de raios em zigue-zague que caem de um topo acima do alvo até o ponto de
 * impacto, com clarão, fumaça queimada e fagulhas presas no alvo.
 *
 * <p>Cada raio é desenhado como duas bainhas cilíndricas cônicas e três camadas de
 * relâmpago ({@link FxGeometry#bolt}) — halo escuro, arco azul e núcleo branco.
 */
final class ThunderboltFx extends AbstractMoveFx {
    private static final int WHITE = 0xFFF2FBFF;
    private static final int ARC = 0xFF8FD4FF;
    private static final int DEEP = 0xFF3A7BE0;
    private static final int VIOLET = 0xFFB69BFF;
    private static final int SCORCH = 0xFF2A2622;

    /** Duração da carga, em ticks. */
    private static final int CHARGE_TICKS = 10;
    /** Janela, em ticks após a carga, em que os raios podem cair. */
    private static final int STRIKE_TICKS = 26;
    /** Altura do topo do raio acima do alvo (escalada). */
    private static final double ARC_HEIGHT = 15.0d;
    /** Quantas pontas tem o estouro em estrela do impacto. */
    private static final int STREAMERS = 6;

    private int flashTick = -1; // tempo do último clarão de impacto
    private long flashSeed;     // semente do clarão (cada clarão é um zigue-zague novo)
    private float glow;

    ThunderboltFx(final Vec3 source, final Entity target, final Vec3 targetFallback,
                  final float scale, final int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    /**
     * Vertical top above the target center, so every bolt falls straight down onto the impact
     * point.
     */
    private Vec3 apex() {
        return this.targetCenter.add(0, ARC_HEIGHT * this.scale, 0);
    }

    @Override
    protected void onTick() {
        if (this.age == 1) {
            sound(this.source, SoundEvents.BEACON_POWER_SELECT, 0.7F, 1.9F);
        }

        if (this.age <= CHARGE_TICKS) {
            // Carga: faíscas girando e se fechando em torno da origem.
            final double spin = this.age * 0.85D;
            for (int i = 0; i < 3; i++) {
                // Three sparks spaced 120° apart, rotating 0.85 rad per tick.
                final double a = spin + i * (Math.PI * 2.0D / 3.0D);
                // The radius shrinks linearly from 1.05·scale toward 0.40·scale at the end of the
                // charge, so the sparks close in on the origin.
                final double r = (1.05D - this.age / (double) CHARGE_TICKS * 0.65D) * this.scale;
                final Vec3 at = this.source.add(aroundAim(a).scale(r));
                mote(at, aroundAim(a + 1.6D).scale(0.05D), 5, 0.09F * this.scale, WHITE, ARC, 0.0F, 0.92F);
            }
            if (this.age % 3 == 0) {
                sound(this.source, SoundEvents.BEACON_AMBIENT, 0.35F, 1.6F + this.age * 0.05F);
            }
            // While charging, nothing else runs: no strikes, no fagulhas and no glow decay.
            return;
        }

        final int since = this.age - CHARGE_TICKS;

        // Clarões: o primeiro atinge o alvo com crack e impacto;
        // os demais são rajadas mais fracas e aleatórias.
        if (since <= STRIKE_TICKS && (since == 1 || this.rnd.nextInt(3) == 0)) {
            this.flashTick = this.age;
            // A new seed on every flash gives each strike a new zigzag in both the bolt and the
            // impact arcs.
            this.flashSeed = this.rnd.nextLong();
            this.glow = 1.0F;
            if (since == 1) {
                sound(this.impactPoint, SoundEvents.FIREWORK_ROCKET_BLAST, 1.0F, 1.7F);   // crack
                sound(this.impactPoint, SoundEvents.CONDUIT_ATTACK_TARGET, 0.8F, 1.5F);   // o impacto
                traumaNear(0.2F, 24.0D);
                // Shake, reaction and self bracing happen only on the first strike; later flashes
                // are just sound and particles.
                strikeTarget(1.0F, React.CONVULSE);
                braceSelf(0.8F);
            } else {
                sound(this.impactPoint, SoundEvents.FIREWORK_ROCKET_BLAST, 0.35F, 1.9F + this.rnd.nextFloat() * 0.3F); // trovão
            }
            for (int i = 0; i < 6; i++) {
                mote(this.impactPoint, jitter(0.28D).add(0, 0.1D, 0), 8 + this.rnd.nextInt(6),
                        0.07F * this.scale, WHITE, ARC, 0.02F, 0.94F);
            }
            if (this.rnd.nextBoolean()) {
                puff(this.impactPoint.add(jitter(0.3D)), new Vec3(0, 0.05D, 0), 22 + this.rnd.nextInt(10),
                        0.3F, 0.02F, SCORCH, 0.26F);
            }
        }

        // Fagulhas elétricas presas no alvo.
        if (since > 1 && this.age % 2 == 0) {
            final Vec3 a = onTargetBody();
            mote(a, jitter(0.05D), 6, 0.06F * this.scale, ARC, VIOLET, 0.0F, 0.9F);
            if (this.rnd.nextInt(6) == 0) {
                sound(a, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.25F, 1.8F + this.rnd.nextFloat() * 0.4F);
            }
        }
        // glow decays by 28% per tick, so from 1.0 it falls under the 0.03 drawing threshold after
        // about 11 ticks without a new flash.
        this.glow *= 0.72F;
    }

    @Override
    protected void renderCore(final VertexConsumer buffer, final Vec3 cam,
                              final Vector3f camLeft, final Vector3f camUp, final float t) {
        // Carga: esfera e arcos em torno da origem, encolhendo conforme a carga avança.
        if (this.age <= CHARGE_TICKS && !this.dying) {
            final float f = this.age / (float) CHARGE_TICKS;
            // Same shrink as the sparks in onTick, with 1.15 down to 0.45 times scale, so the
            // sphere wraps the particles.
            final float r = (1.15F - f * 0.7F) * this.scale;
            FxGeometry.sphereBand(buffer, cam, this.source, new Vec3(0, 1, 0),
                    r * 0.96F, -1.5F, 1.5F, 3, 10, DEEP, ARC, 0.08F * f * this.fade, 0.16F * f * this.fade);
            for (int i = 0; i < 3; i++) {
                final double a0 = t * 0.55D + i * (Math.PI * 2.0D / 3.0D);
                final Vec3 p0 = this.source.add(aroundAim(a0).scale(r));
                final Vec3 p1 = this.source.add(aroundAim(a0 + 2.1D).scale(r));
                // Adding age to the seed redraws the charge arcs with a new shape on every tick,
                // so they flicker; flashSeed is still 0 at this point.
                FxGeometry.bolt(buffer, cam, camLeft, camUp, p0, p1, this.flashSeed + i + this.age, 0.035F * this.scale,
                        ARC, 0.5F * f * this.fade, 5);
            }
            FxGeometry.puff(buffer, cam, camLeft, camUp, this.source.x, this.source.y, this.source.z,
                    0.22F * this.scale * f, WHITE, ARC, 0.45F * f * this.fade, 8);
        }

        // O raio: do topo ao impacto, duas bainhas e três camadas de relâmpago.
        if (this.flashTick >= 0 && this.age - this.flashTick <= 1 && !this.dying) {
            final Vec3 origin = apex();
            boltSheath(buffer, cam, origin, this.impactPoint, this.flashSeed, 11, 0.46F * this.scale, 0.14F * this.scale, 6,
                    DEEP, ARC, 0.09F * this.fade, 0.20F * this.fade);
            boltSheath(buffer, cam, origin, this.impactPoint, this.flashSeed, 11, 0.18F * this.scale, 0.06F * this.scale, 5,
                    ARC, WHITE, 0.16F * this.fade, 0.34F * this.fade);
            for (int i = 0; i < 3; i++) {
                // Each of the three layers shares a seed, so halo, arc and core follow the same
                // path; the 977 offset gives each group of three a distinct branch.
                final long seed = this.flashSeed + i * 977L;
                FxGeometry.bolt(buffer, cam, camLeft, camUp, origin, this.impactPoint, seed, 0.22F * this.scale, DEEP, 0.24F * this.fade, 11);
                FxGeometry.bolt(buffer, cam, camLeft, camUp, origin, this.impactPoint, seed, 0.11F * this.scale, ARC, 0.58F * this.fade, 11);
                FxGeometry.bolt(buffer, cam, camLeft, camUp, origin, this.impactPoint, seed, 0.045F * this.scale, WHITE, 0.98F * this.fade, 11);
            }
        }

        // O clarão de impacto: esfera, lufada, arcos subindo e o estouro em estrela.
        if (this.glow > 0.03F) {
            FxGeometry.sphereBand(buffer, cam, this.impactPoint, new Vec3(0, 1, 0),
                    0.52F * this.scale * this.glow, -1.57F, 1.57F, 4, 12, ARC, WHITE, 0.28F * this.glow * this.fade, 0.5F * this.glow * this.fade);
            FxGeometry.puff(buffer, cam, camLeft, camUp, this.impactPoint.x, this.impactPoint.y, this.impactPoint.z,
                    0.7F * this.scale * this.glow, WHITE, ARC, 0.6F * this.glow * this.fade, 10);
            for (int i = 0; i < 6; i++) {
                // Adding glow makes the six crests turn as the flash fades; 2·a in the sine varies
                // the height between 0.8 and 1.3 times scale.
                final double a = (Math.PI / 3.0D) * i + this.glow * 2.0D;
                final Vec3 crest = this.impactPoint.add(Math.cos(a) * 0.55D * this.scale,
                        (0.8D + 0.5D * Math.abs(Math.sin(a * 2.0D))) * this.scale,
                        Math.sin(a) * 0.55D * this.scale);
                FxGeometry.bolt(buffer, cam, camLeft, camUp, this.impactPoint, crest, this.flashSeed + i * 401L,
                        0.05F * this.scale, DEEP, 0.4F * this.glow * this.fade, 4);
                FxGeometry.bolt(buffer, cam, camLeft, camUp, this.impactPoint, crest, this.flashSeed + i * 401L,
                        0.02F * this.scale, WHITE, 0.8F * this.glow * this.fade, 4);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, this.impactPoint.x, this.impactPoint.y, this.impactPoint.z,
                    0.3F * this.scale * this.glow, 0.06F * this.scale, STREAMERS, ARC, WHITE, 0.3F * this.glow * this.fade,
                    t * 0.4F);
        }
    }

    /** Bainha tubular de um relâmpago: uma cadeia de cilindros de raio cônico sob o mesmo jitter. */
    private static void boltSheath(final VertexConsumer buffer, final Vec3 cam, final Vec3 from, final Vec3 to,
                                   final long seed, final int joints, final float rFrom, final float rTo,
                                   final int sides, final int colorFrom, final int colorTo,
                                   final float alphaFrom, final float alphaTo) {
        // A fresh Random from the seed makes the zigzag repeat identically every frame and for
        // both sheaths drawn with the same flashSeed, so they overlap as one tube.
        final Random random = new Random(seed);
        Vec3 prev = from;
        for (int i = 1; i <= joints; i++) {
            final float k = (float) i / joints;
            final Vec3 straight = from.lerp(to, k);
            // Displacement peaks at the midpoint and falls to zero at both ends: k=0.5 gives jag
            // 0.45, k=0.1 or 0.9 gives 0.09, so the sheath stays pinned to its endpoints.
            final double jag = (1.0F - Math.abs(k * 2.0F - 1.0F)) * 0.45D;
            // The last joint snaps exactly to the target, so the chain always closes on the impact
            // point whatever the jitter.
            final Vec3 next = (i == joints) ? to : straight.add(
                    (random.nextDouble() - 0.5D) * jag * 2.0D,
                    (random.nextDouble() - 0.5D) * jag * 2.0D,
                    (random.nextDouble() - 0.5D) * jag * 2.0D);
            // Radius, colour and alpha are interpolated at both ends of each segment, so
            // neighbouring cylinders meet with no jump in thickness or tone.
            final float k0 = (float) (i - 1) / joints;
            FxGeometry.cylinder(buffer, cam, prev, next, rFrom + (rTo - rFrom) * k0, rFrom + (rTo - rFrom) * k, sides,
                    FxGeometry.lerpColor(colorFrom, colorTo, k0), FxGeometry.lerpColor(colorFrom, colorTo, k),
                    alphaFrom + (alphaTo - alphaFrom) * k0, alphaFrom + (alphaTo - alphaFrom) * k);
            prev = next;
        }
    }
}
