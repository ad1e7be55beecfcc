package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * One bombardment impact or stomp: the flash, blast dome and rising column, the ground stain
 * and flash, the motif's own effects, an optional lingering patch, and the thrown pieces,
 * each flying on a seeded ballistic arc.
 */
final class SiegeBurst {
    private static final float GRAVITY = 0.06F;
    private static final int SHOT_LIFE = 46;
    private static final int STOMP_LIFE = 36;
    private static final int PATCH_TICKS = 60;
    private static final int PATCH_FADE = 12;
    private static final int STAIN_FADE = 26;
    private static final float COLUMN_HEIGHT = 9.0F;
    private static final float CHUNK = 0.3F;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // Stomp debris is earth brown with a darker shade, whatever the motif.
    private static final int EARTH = 0xFF6E5A42;
    private static final int EARTH_SHADE = 0xFF2E241A;

    // Spot, dust-puff and billow counts, and how long the billows last.
    private static final int SPOTS = 12;
    private static final int DUST = 10;
    private static final int BILLOWS = 10;
    private static final int BILLOW_TICKS = 15;

    final ClientLevel level;
    final double x;
    final double y;
    final double z;
    final long born;
    final int life;

    private final SiegeMatter matter;
    private final SiegeLump.Skin skin;
    private final SiegeGround ground;
    private final long seed;
    private final boolean stomp;
    private final boolean lingers;
    private final Piece[] pieces;
    private final double[] spotX = new double[SPOTS];
    private final double[] spotY = new double[SPOTS];
    private final double[] spotZ = new double[SPOTS];
    private final float[] alphas = new float[7];

    SiegeBurst(ClientLevel level, SiegeMatter matter, SiegeGround ground, double impactY,
               long born, long seed, boolean stomp, boolean live, float detail) {
        this.level = level;
        this.matter = matter;
        this.skin = stomp
                ? new SiegeLump.Skin(EARTH, EARTH_SHADE, 0.0F, matter.color(), 0.10F, 0.24F, 0.0F)
                : SiegeShapes.skin(matter);
        this.born = born;
        this.seed = seed;
        this.stomp = stomp;
        // Only live, non-stomp EMBERS, VENOM and SHARDS bursts leave a lingering patch.
        this.lingers = !stomp && live && switch (matter.motif()) {
            case EMBERS, VENOM, SHARDS -> true;
            default -> false;
        };
        // A lingering burst must live past PATCH_TICKS (60). 86 leaves room for the 26-tick stain
        // fade to start after the patch has gone.
        this.life = stomp ? STOMP_LIFE : lingers ? 86 : SHOT_LIFE;

        // Sit on the ground when it was found; otherwise keep the impact height.
        this.ground = ground;
        this.x = ground.x;
        // The spots and cracks sample ground.heightAt, while the column, dome and billows use y.
        // An ungrounded burst keeps the impact height and skips everything drawn on the ground.
        this.y = ground.grounded ? ground.y : impactY;
        this.z = ground.z;

        // One Random seeded by seed drives the spots first and then the pieces, in that order. The
        // same seed replays the same burst, but reordering these draws or changing SPOTS moves
        // every piece.
        Random rng = new Random(seed);
        for (int i = 0; i < SPOTS; i++) {
            double a = rng.nextDouble() * Math.PI * 2.0;
            // The sqrt of a uniform draw spreads the spots evenly over the disc area instead of
            // bunching them at the center. They stay inside 86% of reach.
            double r = ground.reach * 0.86 * Math.sqrt(rng.nextDouble());
            spotX[i] = x + Math.cos(a) * r;
            spotY[i] = ground.heightAt(r, a);
            spotZ[i] = z + Math.sin(a) * r;
        }

        // detail scales the piece count and rounds: 18 ROCK pieces at detail 0.5 gives 9. At 0, or
        // for BOLT, the array is empty and every piece loop does nothing.
        int count = Math.round(pieceCount(matter, stomp) * detail);
        this.pieces = new Piece[count];
        for (int i = 0; i < count; i++) pieces[i] = new Piece(rng, stomp);
    }

    private static int pieceCount(SiegeMatter m, boolean stomp) {
        if (stomp) return 10;
        return switch (m.shape()) {
            case ROCK -> 18;
            case GLOB -> 24;
            case ORB -> 16;
            case SHARD -> 22;
            case BOLT -> 0; // bolts throw no pieces
        };
    }

    // ----------------------------------------------------------------------------
    // Under-light pass — the ground stain and the impact billows.
    // ----------------------------------------------------------------------------

    void underLight(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float clock) {
        float t = clock - born;
        if (ground.grounded) stain(b, cam, t);
        if (!stomp && t < BILLOW_TICKS) billows(b, cam, left, up, t);
    }

    private void stain(VertexConsumer b, Vec3 cam, float t) {
        // Scorch/stain on the ground, fading over STAIN_FADE before the end of life.
        // The darkening radiates out over the first ticks.
        float fade = Mth.clamp((life - t) / STAIN_FADE, 0.0F, 1.0F);
        // spread reaches 1 by t = 2, so at t = 0 only rings with r <= 1/3 are drawn. The stain
        // opens outward over three ticks.
        float spread = Math.min(1.0F, (t + 1.0F) / 3.0F);
        float strength = matter.shape() == SiegeMatter.Shape.GLOB ? 0.60F : 0.46F;
        for (int i = 0; i <= 6; i++) {
            float r = i / 6.0F;
            // The last ring has zero alpha and the one before it half alpha. This gives the stain
            // a soft edge instead of a hard rim.
            float rim = (i == 6) ? 0.0F : (i == 5 ? 0.5F : 1.0F);
            alphas[i] = (r <= spread) ? strength * fade * rim : 0.0F;
        }
        int color = matter.shape() == SiegeMatter.Shape.GLOB
                ? matter.shade()  // glob stains use the plain shade
                : FxGeometry.lerpColor(matter.shade(), 0xFF000000, 0.55F);
        ground.disc(b, cam, color, alphas, true);
    }

    private void billows(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // A short dome of motif-tinted puffs swelling out from the impact, fading quickly.
        float k = 1.0F - t / BILLOW_TICKS;
        // This is an ease-out, 1 - (1 - s)^2, with s reaching 1 at t = 7. The dome swells fast and
        // then settles.
        float swell = 1.0F - (1.0F - Math.min(1.0F, t / 7.0F)) * (1.0F - Math.min(1.0F, t / 7.0F));
        int color = FxGeometry.lerpColor(matter.color(), matter.body(), 0.22F);
        for (int i = 0; i < BILLOWS; i++) {
            Vec3 d = SiegeShapes.pointOnSphere(seed, 60 + i);
            double reach = ground.reach * 0.86 * swell;
            FxGeometry.puff(b, cam, left, up,
                    x + d.x * reach, y + 0.7 + Math.abs(d.y) * reach, z + d.z * reach,
                    2.5F + 1.7F * swell, color, color, 0.85F * k * k, 16);
        }
    }

    // ----------------------------------------------------------------------------
    // Self-lit passes — wisps, trajectory effects, fissure/fire glow, puffs.
    // ----------------------------------------------------------------------------

    void light(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float clock) {
        float t = clock - born;
        if (!stomp) {
            flash(b, cam, left, up, t);
            blast(b, cam, t);
            column(b, cam, t);
        }
        if (ground.grounded) groundFlash(b, cam, t);
        if (lingers && ground.grounded) patch(b, cam, left, up, t);

        if (stomp) {
            fissures(b, cam, t);
            return;
        }
        switch (matter.motif()) {
            case EMBERS -> flames(b, cam, left, up, t);
            case VOLTAGE -> lightning(b, cam, left, up, t);
            case GUSTS, RUNES -> cyclone(b, cam, left, up, t);
            case WISPS -> wisps(b, cam, left, up, t);
            case VOID -> collapse(b, cam, left, up, t);
            case STARS -> stars(b, cam, left, up, t);
            default -> { }
        }
        // EMBERS rock bursts skip the cracks, since their flame tongues already cover the ground.
        if (matter.shape() == SiegeMatter.Shape.ROCK && matter.motif() != FxStyle.Motif.EMBERS) {
            fissures(b, cam, t);
        }
        if (matter.shape() == SiegeMatter.Shape.SHARD) streaks(b, cam, left, up, t);
        if (matter.shape() == SiegeMatter.Shape.GLOB) droplets(b, cam, left, up, t);
    }

    // --- the skyward column + its start flash ---

    private void flash(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // ~0.35s impact flash: an oversized dissipating puff.
        if (t >= 7) return;
        float k = 1.0F - t / 7.0F;
        double cy = y + 1.4;
        FxGeometry.puff(b, cam, left, up, x, cy, z, 8.5F - 3.0F * k, matter.color(),
                matter.color(), 0.70F * k, 24);
        FxGeometry.puff(b, cam, left, up, x, cy, z, 3.0F, matter.hot(), matter.color(),
                0.80F * k, 20);
    }

    private void blast(VertexConsumer b, Vec3 cam, float t) {
        if (t >= 7) return;
        // Same ease-out over 4 ticks. The 0.1 floor keeps the dome from having zero radius at t =
        // 0.
        float grow = 1.0F - (1.0F - Math.min(1.0F, t / 4.0F)) * (1.0F - Math.min(1.0F, t / 4.0F));
        float k = 1.0F - t / 7.0F;
        float r = ground.reach * 1.05F * Math.max(0.1F, grow);
        FxGeometry.sphereBand(b, cam, new Vec3(x, y, z), new Vec3(0, 1, 0), r, 0.0F,
                (float) (Math.PI * 0.5), 6, 22,
                matter.color(), matter.color(), 0.34F * k, 0.12F * k);
    }

    private void column(VertexConsumer b, Vec3 cam, float t) {
        // Two cylinders rising from the impact up to COLUMN_HEIGHT, thinning and fading
        // over ~0.65s.
        if (t >= 13) return;
        float rise = Math.min(1.0F, (t + 1.0F) / 5.0F);
        float k = 1.0F - t / 13.0F;
        Vec3 foot = new Vec3(x, y, z);
        Vec3 top = foot.add(0, COLUMN_HEIGHT * rise, 0);
        FxGeometry.cylinder(b, cam, foot, top, 1.5F * k + 0.3F, 0.12F, 12,
                matter.color(), matter.color(), 0.60F * k, 0.0F);
        FxGeometry.cylinder(b, cam, foot, top, 0.5F * k + 0.1F, 0.05F, 8,
                matter.hot(), matter.color(), 0.70F * k, 0.0F);
    }

    private void groundFlash(VertexConsumer b, Vec3 cam, float t) {
        // The disc flash: bright full-disc under-fill for ~0.8s, motif color, decaying.
        float k = Math.max(0.0F, 1.0F - t / 16.0F);
        if (k <= 0.0F) return;
        for (int i = 0; i <= 6; i++) {
            float r = i / 6.0F;
            alphas[i] = (stomp ? 0.45F : 0.62F) * k * (i == 6 ? 0.0F : 1.0F - 0.4F * r);
        }
        ground.disc(b, cam, matter.color(), alphas, true);
    }

    // --- lingering patches ---

    private void patch(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (t >= PATCH_TICKS) return;
        // Fades in over the first 6 ticks and out over the last PATCH_FADE (12) ticks of
        // PATCH_TICKS. At t = 0 the patch is invisible.
        float k = Mth.clamp((PATCH_TICKS - t) / PATCH_FADE, 0.0F, 1.0F) * Math.min(1.0F, t / 6.0F);
        float beat = 0.82F + 0.18F * (float) Math.sin(t * 0.4F);

        // A pulsing disc under whatever the motif adds above it.
        for (int i = 0; i <= 6; i++) alphas[i] = (i == 6) ? 0.0F : 0.36F * k * beat;
        ground.disc(b, cam, matter.color(), alphas, true);

        for (int i = 0; i < SPOTS; i++) {
            double seedAt = SiegeLump.hash01(seed, 440 + i);
            switch (matter.motif()) {
                case EMBERS -> FxGeometry.flameTongue(b, cam, left, up, spotX[i], spotY[i],
                        spotZ[i], (1.0F + 0.9F * (float) seedAt) * k, 0.3F,
                        matter.hot(), matter.color(), 0.85F * k, t * 0.8F + i * 1.3F);
                case VENOM -> {
                    // Each spot's puff rises on its own 16-tick loop. The seeded phase offset
                    // keeps the spots out of step.
                    float rise = (float) ((t / 16.0 + seedAt) % 1.0);
                    FxGeometry.puff(b, cam, left, up, spotX[i], spotY[i] + rise * 1.5, spotZ[i],
                            0.14F + 0.28F * rise, matter.hot(), matter.color(),
                            0.80F * (1.0F - rise) * k, 10);
                }
                default -> { // a pulsing 4-point star
                    float twinkle = 0.5F + 0.5F * (float) Math.sin(t * 0.5F + i * 2.1F);
                    FxGeometry.star(b, cam, left, up, new Vec3(spotX[i], spotY[i] + 0.25, spotZ[i]),
                            UP, 0.7F * twinkle, 0.06F, matter.hot(), matter.color(),
                            0.9F * k, 4, 0.5F);
                }
            }
        }
    }

    // --- impact glow + cracks ---

    private void fissures(VertexConsumer b, Vec3 cam, float t) {
        // Glowing cracks across the ground: six wandering sheets, hot at the center,
        // tapering and fading over ~1.2s.
        if (t >= 24 || !ground.grounded) return;
        float k = 1.0F - t / 24.0F;
        float run = Math.min(1.0F, (t + 1.0F) / 4.0F);
        int nodes = 7;
        Vec3[] pts = new Vec3[nodes];
        Vec3[] sides = new Vec3[nodes];
        float[] widths = new float[nodes];
        int[] colors = new int[nodes];
        float[] alphaAt = new float[nodes];
        for (int crack = 0; crack < 6; crack++) {
            double heading = SiegeLump.hash01(seed, 300 + crack) * Math.PI * 2.0;
            double length = ground.reach * (0.55 + 0.42 * SiegeLump.hash01(seed, 310 + crack)) * run;
            for (int j = 0; j < nodes; j++) {
                float u = (float) j / (nodes - 1);
                // Wandering nodes, not a straight line.
                double a = heading + (SiegeLump.hash01(seed, 320 + crack * 8 + j) - 0.5) * 0.7 * u;
                double r = length * u;
                pts[j] = new Vec3(x + Math.cos(a) * r, ground.heightAt(r, a) + 0.03, z + Math.sin(a) * r);
                sides[j] = new Vec3(-Math.sin(a), 0, Math.cos(a));
                widths[j] = 0.34F * (1.0F - 0.8F * u);
                colors[j] = FxGeometry.lerpColor(matter.hot(), matter.color(), u);
                alphaAt[j] = 0.95F * k * (1.0F - 0.5F * u);
            }
            FxGeometry.sheet(b, cam, pts, sides, widths, colors, alphaAt);
        }
    }

    // --- motif trajectory/ambient FX ---

    private void flames(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Fire: a flame tongue at each spot, plus smoke riding the airborne pieces.
        if (t >= 22) return;
        float k = 1.0F - t / 22.0F;
        for (int i = 0; i < SPOTS; i++) {
            float h = (2.6F + 3.4F * (float) SiegeLump.hash01(seed, 400 + i))
                    * k * Math.min(1.0F, (t + 1.0F) / 3.0F);
            FxGeometry.flameTongue(b, cam, left, up, spotX[i], spotY[i], spotZ[i], h, 0.42F,
                    matter.hot(), matter.color(), 0.9F * k, t * 0.7F + i * 1.3F);
        }
        // Smoke around each airborne piece.
        for (Piece p : pieces) {
            if (t >= p.landAt) continue;
            FxGeometry.puff(b, cam, left, up, p.x(x, t), p.y(y, t), p.z(z, t), p.size * 2.4F,
                    matter.color(), matter.color(), 0.45F * k, 8);
        }
    }

    private void lightning(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Strikes from the sky onto the first six spots plus forks from the center to the
        // rest; the pattern re-rolls every 2 ticks.
        if (t >= 14) return;
        float k = 1.0F - t / 14.0F;
        // flicker changes once per 2 ticks, since the cast truncates t/2. The strike layout holds
        // for two frames and then re-rolls. Multiplying by 17 keeps the sub-seeds of neighboring
        // windows apart.
        long flicker = seed + (long) (t / 2.0F) * 17L;
        for (int i = 0; i < 6; i++) {
            // About 30% of the sky strikes are dropped in each flicker window.
            if (SiegeLump.hash01(flicker, i) < 0.30) continue; // not every arc survives a flicker
            Vec3 foot = new Vec3(spotX[i], spotY[i], spotZ[i]);
            Vec3 sky = foot.add((SiegeLump.hash01(flicker, 20 + i) - 0.5) * 6.0, 15.0,
                    (SiegeLump.hash01(flicker, 40 + i) - 0.5) * 6.0);
            FxGeometry.bolt(b, cam, left, up, sky, foot, flicker + i,
                    0.20F, matter.hot(), k, 11, 1.8, 1.5);
        }
        // The ground fork: crackling paths across the disc, from center to the sampled spots.
        Vec3 center = new Vec3(x, y + 0.2, z);
        for (int i = 6; i < SPOTS; i++) {
            FxGeometry.bolt(b, cam, left, up, center,
                    new Vec3(spotX[i], spotY[i] + 0.15, spotZ[i]), flicker + i,
                    0.11F, matter.hot(), 0.9F * k, 7, 0.7, 1.5);
        }
    }

    private void cyclone(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Gale/arcane: four ribbons spiraling up from the impact, turning.
        if (t >= 22) return;
        float k = 1.0F - t / 22.0F;
        float rise = Math.min(1.0F, (t + 2.0F) / 8.0F); // the whirl grows taller over time
        int nodes = 16;
        for (int strand = 0; strand < 4; strand++) {
            Vec3[] pts = new Vec3[nodes];
            for (int j = 0; j < nodes; j++) {
                float u = (float) j / (nodes - 1);
                double a = strand * (float) (Math.PI * 0.5) + u * 7.5 + t * 0.55;
                double r = (0.5 + 2.8 * u) * (0.7 + 0.5 * rise);
                pts[j] = new Vec3(x + Math.cos(a) * r, y + 0.2 + u * 10.0 * rise, z + Math.sin(a) * r);
            }
            FxGeometry.ribbon(b, cam, left, up, pts, 0.6F, 0.10F, matter.hot(), matter.color(), 0.9F * k, 0.0F);
        }
    }

    private void wisps(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Wisps: tapered tendrils rising from each spot.
        if (t >= 30) return;
        float k = 1.0F - t / 30.0F;
        for (int i = 0; i < SPOTS; i++) {
            float h = 4.5F * Math.min(1.0F, (t + 2.0F) / 10.0F);
            FxGeometry.tendril(b, cam, left, up, spotX[i], spotY[i], spotZ[i], h, 0.55F,
                    t * 0.25F + i, 0.34F, matter.color(), matter.hot(), 0.8F * k, 9);
        }
    }

    private void collapse(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Void: straight segments collapsing inward across the dome.
        if (t >= 16) return;
        float k = 1.0F - t / 16.0F;
        Vec3 heart = new Vec3(x, y + 1.2, z);
        for (int i = 0; i < 40; i++) {
            // This local life is a cycle phase, not the field. Each segment wraps from the outer
            // shell toward the heart every 16 ticks, with the 40 segments spread evenly in phase.
            float life = (t / 16.0F + i / 40.0F) % 1.0F; // cyclic collapse
            Vec3 d = SiegeShapes.pointOnSphere(seed, i);
            // Mirroring y upward keeps the segments in the upper half-dome, above the ground.
            Vec3 way = new Vec3(d.x, Math.abs(d.y), d.z);
            Vec3 from = heart.add(way.scale(ground.reach * 1.9 * (1.0 - life)));
            Vec3 to = heart.add(way.scale(ground.reach * 1.35 * (1.0 - life)));
            FxGeometry.segment(b, cam, left, up, from, to, 0.11F, matter.hot(), k);
        }
    }

    private void stars(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Starfall: stars climbing off the patch, twinkling.
        if (t >= 26) return;
        float k = 1.0F - t / 26.0F;
        for (int i = 0; i < SPOTS; i++) {
            float twinkle = 0.55F + 0.45F * (float) Math.sin(t * 0.9F + i * 2.3F);
            double lift = (0.8 + 4.5 * SiegeLump.hash01(seed, 420 + i)) * Math.min(1.0F, (t + 1.0F) / 8.0F);
            FxGeometry.star(b, cam, left, up, new Vec3(spotX[i], spotY[i] + lift, spotZ[i]), UP,
                    1.6F * twinkle, 0.12F, matter.hot(), matter.color(), k, 4, 0.5F);
        }
    }

    private void streaks(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Shards: motion-stretched needles along each piece's flight.
        if (t >= 10) return;
        float k = 1.0F - t / 10.0F;
        for (Piece p : pieces) {
            if (t >= p.landAt) continue;
            Vec3 at = new Vec3(p.x(x, t), p.y(y, t), p.z(z, t));
            Vec3 tail = new Vec3(p.x(x, t - 2.5F), p.y(y, t - 2.5F), p.z(z, t - 2.5F));
            FxGeometry.segment(b, cam, left, up, tail, at, 0.14F, matter.hot(), 0.9F * k);
        }
    }

    private void droplets(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Glob: droplets flying with each airborne piece.
        for (Piece p : pieces) {
            if (t >= p.landAt) continue;
            FxGeometry.puff(b, cam, left, up, p.x(x, t), p.y(y, t), p.z(z, t), p.size * 1.8F,
                    matter.color(), matter.color(), 0.5F, 8);
        }
    }

    // ----------------------------------------------------------------------------
    // Solid passes — the projectile and stomp debris.
    // ----------------------------------------------------------------------------

    void solid(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float clock) {
        float t = clock - born;
        // Solid pieces fade over the last 14 ticks of life. Below 0.02 nothing is drawn.
        float alpha = Mth.clamp((life - t) / 14.0F, 0.0F, 1.0F);
        if (alpha <= 0.02F) return;
        // Stomp debris is always drawn as rubble, whatever the matter's shape.
        boolean rubble = stomp || matter.shape() == SiegeMatter.Shape.ROCK;

        // Rubble and shards raise dust.
        if (rubble || matter.shape() == SiegeMatter.Shape.SHARD) dust(b, cam, left, up, t);
        if (matter.motif() == FxStyle.Motif.VOID && !stomp && t < 12) {
            FxGeometry.puff(b, cam, left, up, x, y + 1.3, z, 3.2F * (1.0F - t / 12.0F),
                    0xFF07040B, 0xFF07040B, 0.95F, 18);
        }

        for (Piece p : pieces) {
            // A piece stops moving once it has landed.
            float at = Math.min(t, p.landAt);
            double px = p.x(x, at);
            double py = p.y(y, at);
            double pz = p.z(z, at);
            Vec3 heading = p.heading(at);

            if (rubble) {
                // The 0.30 split against sizes of 0.14 to 0.76 sends most pieces to the cheaper
                // boulder. The product of two uniform draws is skewed toward small sizes.
                if (p.size > 0.30F) {
                    // Big pieces get the full coarse lump.
                    SiegeLump.COARSE.draw(b, cam, px, py + p.size * 0.6, pz, p.size, heading, 1.0F,
                            at * p.spin, p.seed, skin, clock, alpha);
                } else {
                    // Small pieces use the cheaper boulder.
                    FxGeometry.boulder(b, cam, new Vec3(px, py + p.size * 0.6, pz), p.size,
                            p.size * 0.80F, p.size * 0.90F, 0.38F, p.seed, at * p.spin,
                            skin.lit(), skin.dark(), alpha);
                }
                continue;
            }

            switch (matter.shape()) {
                case GLOB -> {
                    // Airborne: a blob stretched along its flight.
                    if (t < p.landAt) {
                        SiegeLump.COARSE.draw(b, cam, px, py, pz, p.size, heading, 1.7F, 0.0F,
                                p.seed, skin, clock, 0.95F);
                    } else {
                        // Landed: a fading puddle.
                        float wet = Mth.clamp(1.0F - (t - p.landAt) / 10.0F, 0.0F, 1.0F);
                        if (wet > 0.0F) {
                            FxGeometry.disc(b, cam, new Vec3(px, py + 0.03, pz), UP,
                                    p.size * 2.2F, 10, skin.lit(), skin.dark(), 0.9F * wet, 0.6F * wet);
                        }
                    }
                }
                case BOLT -> {} // bolts have no pieces
                case ORB -> {
                    // SHARDS orbs throw splinters; the others throw small lumps while airborne.
                    if (matter.motif() == FxStyle.Motif.SHARDS) {
                        spindle(b, cam, p, px, py, pz, heading, clock, alpha);
                    } else if (t < p.landAt) {
                        SiegeLump.COARSE.draw(b, cam, px, py, pz, p.size, heading, 1.0F,
                                at * 0.2F, p.seed, skin, clock, alpha);
                    }
                }
                case SHARD -> spindle(b, cam, p, px, py, pz, heading, clock, alpha);
                case ROCK -> {} // handled in the rubble branch above
            }
        }
    }

    /** A splinter: the coarse lump stretched along its heading. */
    private void spindle(VertexConsumer b, Vec3 cam, Piece p, double px, double py, double pz,
                         Vec3 heading, float clock, float alpha) {
        SiegeLump.COARSE.draw(b, cam, px, py, pz, p.size * 0.95F, heading, 3.2F,
                0.0F,
                p.seed, skin, clock, alpha);
    }

    private void dust(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // The burst dust: translucent puffs opening around the impact, ~1.7s, over the disc.
        if (t >= 34) return;
        float k = 1.0F - t / 34.0F;
        int color = FxGeometry.lerpColor(skin.lit(), 0xFF6E675C, 0.55F);
        int rim = FxGeometry.lerpColor(color, 0xFF2A2622, 0.3F);
        for (int i = 0; i < DUST; i++) {
            double a = SiegeLump.hash01(seed, 500 + i) * Math.PI * 2.0;
            // Puffs open out from 35% of their radius to the full radius at t = 9.1. After that
            // they keep rising and growing until tick 34.
            double r = ground.reach * (0.25 + 0.85 * Math.sqrt(SiegeLump.hash01(seed, 510 + i)))
                    * Math.min(1.0F, 0.35F + t / 14.0F);
            double rise = 0.5 + 0.11 * t * (0.5 + SiegeLump.hash01(seed, 520 + i));
            FxGeometry.puff(b, cam, left, up, x + Math.cos(a) * r, y + rise, z + Math.sin(a) * r,
                    1.3F + t * 0.10F, color, rim, 0.62F * k, 14);
        }
    }

    // ----------------------------------------------------------------------------
    // Ballistics — each piece's position is computed from the ticks since the burst.
    // ----------------------------------------------------------------------------

    /** One thrown piece: a seeded launch offset and velocity, falling under GRAVITY until it
     *  returns to launch height. */
    private static final class Piece {
        final double ox, oz, vx, vy, vz;
        final float size, spin, landAt;
        final long seed;

        Piece(Random rng, boolean stomp) {
            double a = rng.nextDouble() * Math.PI * 2.0;
            double climb = Math.toRadians(25 + rng.nextDouble() * 58);
            double speed = (stomp ? 0.20 : 0.34) + rng.nextDouble() * (stomp ? 0.2 : 0.46);
            this.vx = Math.cos(a) * Math.cos(climb) * speed;
            this.vy = Math.sin(climb) * speed;
            this.vz = Math.sin(a) * Math.cos(climb) * speed;
            double start = rng.nextDouble() * Math.PI * 2.0;
            // The sqrt again spreads the launch offsets evenly over the disc: radius 2.4 for a
            // stomp, 1.6 otherwise.
            double off = (stomp ? 2.4 : 1.6) * Math.sqrt(rng.nextDouble());
            this.ox = Math.cos(start) * off;
            this.oz = Math.sin(start) * off;
            // rng.nextFloat() * rng.nextFloat() makes large pieces rare. The size range is 0.14 to
            // 0.76.
            this.size = 0.14F + rng.nextFloat() * rng.nextFloat() * 0.62F;
            this.spin = 0.15F + rng.nextFloat() * 0.35F;
            this.seed = rng.nextLong();
            // Flight time until the arc returns to launch height.
            this.landAt = Math.max(2.0F, (float) (2.0 * vy / SiegeBurst.GRAVITY));
        }

        double x(double from, float t) { return from + ox + vx * Math.max(0.0F, t); }

        double y(double from, float t) {
            // Negative t is clamped to 0, so streaks() asking for t - 2.5 in the first ticks gets
            // the launch point rather than a point behind it.
            float s = Math.max(0.0F, t);
            // The 0.10 lift starts each piece just above its origin height.
            return from + 0.10 + vy * s - SiegeBurst.GRAVITY / 2.0 * s * s;
        }

        double z(double from, float t) { return from + oz + vz * Math.max(0.0F, t); }

        Vec3 heading(float t) {
            // The heading follows the velocity, with vy reduced by gravity. It turns from rising
            // to falling at t = vy/GRAVITY, half of landAt. Normalizing assumes the velocity is
            // never zero. vx, vy and vz are never all zero, since speed is at least 0.20 and climb
            // is at least 25 degrees.
            return new Vec3(vx, vy - SiegeBurst.GRAVITY * t, vz).normalize();
        }
    }
}
