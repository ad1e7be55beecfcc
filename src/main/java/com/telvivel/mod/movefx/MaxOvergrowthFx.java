package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * MAX mobility — OVERGROWTH. Vines wind up around the target and tighten into a cage, a bud
 * grows above it and blooms, a meadow of grass and wildflowers spreads across the field, and
 * then the vines brown and wither away.
 */
final class MaxOvergrowthFx extends AbstractMoveFx {

    // Palette.
    private static final int LEAF = 0xFF2E8B2E, DARK_LEAF = 0xFF1B5E1B, LIME = 0xFF9BE843;
    private static final int GOLD = 0xFFFFD24A, POLLEN = 0xFFFFE680, WHITE = 0xFFFFFCEA;
    private static final int PETAL = 0xFFF2FFE0, WITHERED = 0xFF6B4F2A, SOIL = 0xFF3A2C1E;

    // Acts.
    private static final int VINES = 8;
    private static final int BIND_TICKS = 12;             // each vine's growth takes this long
    private static final float VINE_STAGGER = 0.5F;       // delay between successive vines
    private static final int CLOSE_TICK = 17;             // the cage closes tight
    private static final int BUD_START = 19;              // the bud buds from the crown
    private static final int BUD_GROW = 12;               // ...and fattens over this
    private static final int[] SWELLS = {31, 33};         // bud swellings before it opens
    private static final int BLOOM_TICK = 35;             // the bud OPENS
    private static final int OPEN_TICKS = 4;              // petals unfold over this
    private static final int PETALS = 8;                  // petals on the opened bloom
    private static final int STAMENS = 12;                // stalks thrown out at the bloom
    private static final int PETAL_HOLD = 10;             // the bloom holds open
    private static final int PETAL_FADE = 14;             // ...then fades over this
    private static final int TERRAIN_START = 37;          // the meadow grows after the open
    private static final int TERRAIN_END = 84;
    private static final int BLADE_GROW = 6;
    // The meadow.
    private static final int TUFTS = 200;                 // tuft sites across the field
    private static final int SPROUTS = 3;                 // blades per tuft
    private static final int FLOWERS = 28;                // wildflowers dotting the field
    private static final int FLORET_PETALS = 5;           // petals per wildflower
    private static final float FLORET_GLINT = 0.12F;      // the bright core glint
    private static final float FLORET_GLINT_A = 0.3F;
    private static final float TERRAIN_WAVE = 1.2F;       // growth front speed, blocks per tick
    private static final float TIGHTEN_DEPTH = 0.38F;     // the cage constricts (radius scales down)
    private static final int WITHER_START = 51;
    private static final int WITHER_TICKS = 16;
    // Vine shape.
    private static final int VINE_POINTS = 14;
    private static final float VINE_TURNS = 1.25F;        // spiral turns around the body

    // ---- Geometry state.
    private static final class Blade {
        Vec3 root;          // on the ground
        float height, phase, lean, delay;
        double swayX, swayZ;
    }
    private static final class Flower {
        Vec3 at;            // head center
        Vec3 face;          // unit axis out from the head / toward the sky
        Vec3 side;          // perpendicular disc axis
        float delay, size;
        int color;
    }
    private final List<Blade> blades = new ArrayList<>();
    private final List<Flower> flowers = new ArrayList<>();
    private final double[] vineAngle = new double[VINES];
    private final Vec3 fieldCenter, axis;
    private final double fieldLength, groundY;
    private float tighten = 1.0F;
    private float bloomGlow, closeGlow;   // open flush; the vine cage closing shut
    private boolean bloomed;

    /**
     * Builds the whole field in the constructor, so the blade and flower lists are never empty
     * when the ticks pick from them at random.
     */
    MaxOvergrowthFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        Vec3 start = new Vec3(source.x, targetBox.minY, source.z);
        Vec3 along = ground().subtract(start);
        Vec3 flat = new Vec3(along.x, 0.0, along.z);
        // A target straight above or below the source gives an almost zero horizontal run, and
        // normalizing that would divide by near zero, so the axis falls back to +X.
        axis = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        // The field is at least 6 blocks long even when source and target touch. Its center sits
        // halfway along the ground run from the source column to the target's feet.
        fieldLength = Math.max(6.0, flat.length());
        groundY = targetBox.minY;
        fieldCenter = start.add(axis.scale(fieldLength * 0.5));
        double twist = rnd.nextDouble() * Math.PI * 2.0;
        // The eight vines are spaced a quarter turn (π/4) apart from a random twist, so together
        // they wrap one full circle.
        for (int v = 0; v < VINES; v++) vineAngle[v] = twist + v * (Math.PI * 0.25);
        plantField();
    }

    private double bodyW() { return Math.max(1.0, targetBox.getSize()); }
    private double bodyH() { return Math.max(1.0, targetBox.getYsize()); }
    private double plantRadius() { return fieldLength * 0.5 + 5.0; }
    private double waveExtent() { return fieldLength + 5.0; }

    private void plantField() {
        // A fixed seed lays out the same meadow every time. This layout is separate from the
        // per-effect rnd, which drives only the twist and the particles.
        Random g = new Random(4471L);
        double radius = plantRadius();
        for (int i = 0; i < TUFTS; i++) {
            double ang = g.nextDouble() * Math.PI * 2.0;
            // Taking the square root of a uniform draw keeps the tufts evenly spread per area. A
            // plain uniform radius would crowd them toward the center.
            double r = Math.sqrt(g.nextDouble()) * radius;   // √ → even coverage of the disc
            Vec3 root = fieldCenter.add(Math.cos(ang) * r, 0, Math.sin(ang) * r);
            for (int k = 0; k < SPROUTS; k++) {
                Blade b = new Blade();
                // The three sprouts of a tuft scatter within ±0.25 blocks of its root.
                b.root = root.add((g.nextDouble() - 0.5) * 0.5, 0, (g.nextDouble() - 0.5) * 0.5);
                b.height = (float) (0.5 + g.nextDouble() * 0.7);
                b.phase = g.nextFloat() * 6.28F;
                b.lean = (float) (0.1 + g.nextDouble() * 0.3);
                double lean = g.nextDouble() * Math.PI * 2.0;
                b.swayX = Math.cos(lean); b.swayZ = Math.sin(lean);
                blades.add(b);
            }
        }
        for (int i = 0; i < FLOWERS; i++) {
            Flower f = new Flower();
            double ang = g.nextDouble() * Math.PI * 2.0;
            double r = Math.sqrt(g.nextDouble()) * radius;
            f.at = fieldCenter.add(Math.cos(ang) * r, 0.35 + g.nextDouble() * 0.4, Math.sin(ang) * r);
            // Each head faces mostly up, tilted a little toward a random direction.
            double cap = g.nextDouble() * 0.55, facingAngle = g.nextDouble() * Math.PI * 2.0;
            // A polar angle up to 0.55 rad keeps each head tilted no more than about 31° from
            // straight up.
            f.face = new Vec3(Math.cos(facingAngle) * Math.sin(cap), Math.cos(cap),
                    Math.sin(facingAngle) * Math.sin(cap)).normalize();
            // side ⟂ face — the petals' in-plane axis, from face crossed with world up
            // (falls back to +X when the head points straight up).
            Vec3 s = f.face.cross(new Vec3(0, 1, 0));
            // The cross product is near zero only when the face points straight up. Normalizing it
            // then would blow up, so +X is used instead.
            f.side = s.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : s.normalize();
            f.size = (float) (0.16 + g.nextDouble() * 0.14);
            int pick = g.nextInt(3);
            f.color = pick == 0 ? GOLD : (pick == 1 ? PETAL : WHITE);
            flowers.add(f);
        }
    }

    /** Stagger the blades' rise by horizontal distance from the ground point (a growth wave). */
    private void timeField() {
        // Runs only at the bloom, so every delay is measured from the ground point at that moment
        // rather than where it was at spawn.
        Vec3 from = ground();
        for (Blade b : blades)
            b.delay = (float) (b.root.subtract(from).horizontalDistance() / TERRAIN_WAVE);
        // Flowers open a few ticks behind the blades.
        for (Flower f : flowers)
            f.delay = (float) (f.at.subtract(from).horizontalDistance() / TERRAIN_WAVE) + 3.0F;
    }

    /**
     * Returns how far up vine v reaches, from 0 to 1. Vine v starts at 1 + 0.5·v, so vine 7 starts
     * at tick 4.5 and is full by 16.5, just before the cage closes. Each vine then withers 0.6
     * ticks after the one before it.
     */
    private float reveal(int v, float t) {
        float start = 1.0F + v * VINE_STAGGER;
        // Clamping to [0, 1] makes reveal 0 before the vine starts and holds it at 1 once it is
        // grown.
        float in = Math.max(0, Math.min(1, (t - start) / BIND_TICKS));
        float out = Math.max(0, Math.min(1, (t - WITHER_START - v * 0.6F) / WITHER_TICKS));
        return in * (1.0F - out);
    }
    /**
     * Goes from 0 at tick 51 to 1 at tick 67. This drives the browning of the bark and leaf
     * colours.
     */
    private float wither(float t) { return Math.max(0, Math.min(1, (t - WITHER_START) / WITHER_TICKS)); }

    private Vec3 vinePoint(int v, double s) {
        // The spiral starts at one body width out at the ground and narrows to half a width, times
        // the tighten factor, at the crown. The sine term adds ±0.15 of wobble, phased per vine.
        double r0 = bodyW() * 1.0;
        double r1 = bodyW() * 0.5 * tighten;
        double ang = vineAngle[v] + s * VINE_TURNS * Math.PI * 2.0;
        double r = r0 + (r1 - r0) * s + Math.sin(s * Math.PI * 2.0 + v) * 0.15;
        // The vine climbs to 1.05 times the body height, so its end passes just over the top of
        // the box.
        double y = targetBox.minY + s * bodyH() * 1.05;
        return new Vec3(targetCenter.x + Math.cos(ang) * r, y, targetCenter.z + Math.sin(ang) * r);
    }

    private Vec3 vineTop() { return new Vec3(targetCenter.x, targetBox.maxY + 0.1, targetCenter.z); }
    private float budRadius(float t) {
        float g = Math.max(0, Math.min(1, (t - BUD_START) / BUD_GROW));
        float swell = 0;
        for (int s : SWELLS) {
            // Each swelling is a 2-tick sine pulse starting at its tick, adding up to 12% to the
            // radius.
            float k = (t - s) / 2.0F;
            if (k >= 0 && k <= 1) swell = Math.max(swell, (float) Math.sin(k * Math.PI) * 0.12F);
        }
        // The bud grows from 0.3 to 0.7 body widths over BUD_GROW ticks. Because bodyW is at least
        // 1, this never shrinks below 0.3.
        return (float) (0.3 + (bodyW() * 0.7 - 0.3) * g) * (1.0F + swell);
    }
    /**
     * The centre is raised by the radius, so the bottom of the bud stays about 0.6 above the crown
     * as it grows.
     */
    private Vec3 budCenter(float t) { return vineTop().add(0, 0.6 + budRadius(t), 0); }

    @Override
    protected void onTick() {
        // The glows decay on every tick and are reset to 1 by their events. Nothing is drawn once
        // they fall below 0.03.
        bloomGlow *= 0.88F; closeGlow *= 0.85F;

        if (age == 1) {
            // Channels until the tick before the bloom.
            channelSelf(BLOOM_TICK - 1);
            sound(ground(), SoundEvents.ROOTED_DIRT_BREAK, 1.0F, 0.6F);
            sound(ground(), SoundEvents.GRASS_BREAK, 1.0F, 0.5F);
            sound(ground(), SoundEvents.BONE_MEAL_USE, 0.8F, 0.6F);
            traumaNear(0.12F, 30);
        }

        // -- Bind: each vine ropes up from the ground in turn — at its anchor, soil and a
        // leafy spray rise with it.
        for (int v = 0; v < VINES; v++) {
            // Fires each vine's sound on the whole tick its growth starts. With a stagger of 0.5,
            // floor pairs the vines, so vines 0 and 1 both fire at tick 1, vines 2 and 3 at tick
            // 2, and so on.
            if (Math.floor(1.0F + v * VINE_STAGGER) != age) continue;
            Vec3 anchor = vinePoint(v, 0);
            sound(anchor, SoundEvents.VINE_BREAK, 0.9F, 0.6F + v * 0.05F);
            sound(anchor, SoundEvents.BAMBOO_BREAK, 0.6F, 0.7F);
            for (int s = 0; s < 6; s++)
                puff(anchor.add(jitter(0.25)), new Vec3(0, 0.08 + rnd.nextDouble() * 0.05, 0).add(jitter(0.03)),
                        18 + rnd.nextInt(8), 0.32F, 0.04F, SOIL, 0.4F);
            for (int s = 0; s < 5; s++)
                mote(anchor.add(0, 0.2, 0), jitter(0.12).add(0, 0.16, 0), 12 + rnd.nextInt(6), 0.06F, LIME, LEAF, 0.02F, 0.95F);
        }

        // -- Tighten: the cage constricts around the target, leaves drifting off the vines.
        if (age > 1 && age <= CLOSE_TICK) {
            // Tighten eases from 1 down to 0.62 over ticks 1 to 17. It is left at 0.62 from then
            // on, so the cage stays tight.
            tighten = 1.0F - TIGHTEN_DEPTH * Math.min(1, (age - 1) / (float) (CLOSE_TICK - 1));
            pressTarget(age >= CLOSE_TICK - 3 ? 0.9F : 0.6F);
            if (age % 3 == 0) sound(targetCenter, SoundEvents.VINE_STEP, 0.6F, 0.8F + rnd.nextFloat() * 0.3F);
            for (int s = 0; s < 2; s++) {
                int v = rnd.nextInt(VINES);
                // The mote is placed at a random point along the part of the vine already grown,
                // so it never appears past the tip.
                Vec3 at = vinePoint(v, rnd.nextDouble() * reveal(v, age));
                mote(at, jitter(0.03).add(0, 0.03, 0), 8, 0.05F, LIME, LEAF, 0, 0.94F);
            }
        }
        // Cage closes: the target crumples.
        if (age == CLOSE_TICK) {
            closeGlow = 1.0F;
            strikeTarget(0.8F, React.CRUMPLE);
            sound(targetCenter, SoundEvents.CAVE_VINES_BREAK, 1.0F, 0.5F);
            sound(targetCenter, SoundEvents.BIG_DRIPLEAF_TILT_DOWN, 1.0F, 0.6F);
            sound(targetCenter, SoundEvents.AZALEA_LEAVES_BREAK, 0.8F, 0.7F);
            traumaNear(0.25F, 30);
        }

        // -- The bud: buds at vineTop, sheds bright dust and swells before it opens.
        if (age == BUD_START) {
            sound(vineTop(), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.9F, 0.6F);
            sound(vineTop(), SoundEvents.MOSS_BREAK, 0.8F, 0.8F);
        }
        if (age > BUD_START && age < BLOOM_TICK) {
            Vec3 bud = budCenter(age); float r = budRadius(age);
            if (age % 2 == 0) mote(bud.add(jitter(r * 0.9)), new Vec3(0, 0.03, 0), 8, 0.05F, LIME, WHITE, -0.002F, 0.94F);
            for (int s : SWELLS) {
                if (age == s) {
                    sound(bud, SoundEvents.CHORUS_FLOWER_GROW, 0.8F, 0.9F);
                    sound(bud, SoundEvents.SPORE_BLOSSOM_BREAK, 0.7F, 1.2F);
                    traumaNear(0.08F, 24);
                }
            }
        }

        // -- Bloom: the bud OPENS, pollen bursts out and the meadow starts to grow.
        if (age == BLOOM_TICK && !bloomed) {
            bloomed = true;
            bloomGlow = 1.0F;
            Vec3 bud = budCenter(age);
            strikeTarget(1.4F, React.WOOZY);
            traumaNear(0.7F, 36);
            sound(bud, SoundEvents.CHORUS_FLOWER_GROW, 1.0F, 0.6F);
            sound(bud, SoundEvents.GENERIC_EXPLODE.value(), 0.8F, 1.3F);
            sound(bud, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.9F, 1.2F);
            sound(bud, SoundEvents.BEE_POLLINATE, 1.0F, 0.7F);
            sound(bud, SoundEvents.BONE_MEAL_USE, 1.0F, 1.0F);
            // Pollen burst from the opening bud.
            for (int i = 0; i < 70; i++) {
                Vec3 d = jitter(1.0).normalize();
                mote(bud.add(d.scale(budRadius(age) * 0.5)), d.scale(0.12 + rnd.nextDouble() * 0.2).add(0, -0.05, 0),
                        26 + rnd.nextInt(16), 0.09F, rnd.nextInt(3) == 0 ? WHITE : GOLD, POLLEN, 0.02F, 0.965F);
            }
            // The field must be timed before TERRAIN_START. renderTerrain reads the delays and
            // only runs once bloomed is set.
            timeField();
        }

        // Pollen drifts off the target until the withering.
        if (bloomed && age < WITHER_START && age % 2 == 0)
            for (int i = 0; i < 3; i++)
                mote(onTargetBody(), new Vec3(0, -0.03, 0).add(jitter(0.02)), 10, 0.06F, GOLD, POLLEN, 0.01F, 0.95F);

        // -- The meadow starts growing out from the ground point.
        if (age == TERRAIN_START) {
            sound(ground(), SoundEvents.GRASS_PLACE, 1.0F, 0.7F);
            sound(ground(), SoundEvents.MOSS_BREAK, 0.9F, 0.6F);
            sound(ground(), SoundEvents.BONE_MEAL_USE, 1.0F, 0.8F);
        }
        // Rustling and leaf motes while the meadow grows.
        if (age > TERRAIN_START && age < 57) {
            if (age % 4 == 0) {
                // This is only non-empty because TUFTS × SPROUTS blades are always planted.
                Blade b = blades.get(rnd.nextInt(blades.size()));
                sound(b.root, SoundEvents.GRASS_BREAK, 0.45F, 1.0F + rnd.nextFloat() * 0.4F);
            }
            if (age % 6 == 0) sound(fieldCenter, SoundEvents.AZALEA_LEAVES_BREAK, 0.4F, 1.1F);
            for (int s = 0; s < 3; s++) {
                Blade b = blades.get(rnd.nextInt(blades.size()));
                mote(b.root.add(0, 0.15, 0), new Vec3(0, 0.05, 0).add(jitter(0.02)), 10, 0.05F, LIME, LEAF, -0.002F, 0.95F);
            }
        }
        // Pollen rising off a random flower.
        if (age > TERRAIN_START && age % 3 == 0 && age < TERRAIN_END) {
            Flower f = flowers.get(rnd.nextInt(flowers.size()));
            mote(f.at.add(0, 0.1, 0), new Vec3(0, 0.02, 0).add(jitter(0.01)), 12, 0.04F, f.color, POLLEN, -0.001F, 0.96F);
        }

        // -- Withering: the cage browns and falls away.
        if (age == WITHER_START) {
            sound(targetCenter, SoundEvents.CROP_BREAK, 0.9F, 0.5F);
            sound(targetCenter, SoundEvents.VINE_BREAK, 0.8F, 0.45F);
        }
        if (age > WITHER_START && age < WITHER_START + WITHER_TICKS) {
            if (age % 4 == 0) sound(targetCenter, SoundEvents.GRASS_BREAK, 0.5F, 0.5F);
            for (int s = 0; s < 2; s++) {
                int v = rnd.nextInt(VINES);
                float tip = reveal(v, age);
                // Skips vines that have almost withered away, so no motes spawn at the base.
                if (tip <= 0.05F) continue;
                Vec3 at = vinePoint(v, tip);
                mote(at, new Vec3(0, -0.04, 0).add(jitter(0.03)), 14 + rnd.nextInt(8), 0.06F,
                        WITHERED, DARK_LEAF, 0.015F, 0.96F);
            }
        }
    }

    // ---- Geometry ----

    @Override
    protected void renderCore(VertexConsumer c, Vec3 cam, Vector3f camL, Vector3f camU, float t) {
        // renderCore and renderDark draw the same vines. The bright ribbon here is narrower than
        // the dark body, so the dark body shows around it as an edge.
        renderVineLight(c, cam, camL, camU, t);
        renderBudLight(c, cam, camL, camU, t);
        renderTerrain(c, cam, camL, camU, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camL, Vector3f camU, float t) {
        renderVineBodies(fog, cam, camL, camU, t);
        renderBudBody(fog, cam, t);
    }

    /** Outward direction for a vine point (the leaf/thorn fan normal). */
    private Vec3 leafOut(Vec3 at) {
        Vec3 o = new Vec3(at.x - targetCenter.x, 0, at.z - targetCenter.z);
        Vec3 away = o.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : o.normalize();
        // The y offset of 0.35 tilts the leaves upward as they point outward.
        return away.add(0, 0.35, 0).normalize();
    }

    private void renderVineBodies(VertexConsumer fog, Vec3 cam, Vector3f camL, Vector3f camU, float t) {
        float wither = wither(t);
        // bark colours shift toward soil / withered brown as the vines die
        int darkBark = FxGeometry.lerpColor(DARK_LEAF, SOIL, wither);
        int midBark = FxGeometry.lerpColor(LEAF, WITHERED, wither);
        Vec3[] line = new Vec3[VINE_POINTS];
        for (int v = 0; v < VINES; v++) {
            float tip = reveal(v, t);
            // Vines that are barely shown are skipped, which avoids drawing degenerate ribbons of
            // almost zero length.
            if (tip <= 0.02F) continue;
            // The points spread along only the revealed part of the spiral, so the vine grows from
            // the ground and shrinks back as it withers.
            for (int i = 0; i < VINE_POINTS; i++) line[i] = vinePoint(v, tip * i / (double) (VINE_POINTS - 1));
            // Dark-side wide bark ribbon = the vine body.
            FxGeometry.ribbon(fog, cam, camL, camU, line, 0.42F, 0.20F, darkBark, midBark,
                    0.92F * fade, 0.82F * fade);
            // Small darker leaves/thorns jutting from the bark.
            for (int i = 3; i < VINE_POINTS; i += 3) {
                Vec3 at = line[i], out = leafOut(at);
                FxGeometry.shard(fog, cam, at, at.add(out.scale(0.5 * (1.0F - wither * 0.5F))), 0.12F,
                        darkBark, midBark, 0.90F * fade);
            }
        }
    }

    private void renderVineLight(VertexConsumer c, Vec3 cam, Vector3f camL, Vector3f camU, float t) {
        float wither = wither(t);
        int midLeaf = FxGeometry.lerpColor(LEAF, WITHERED, wither);
        int tip = FxGeometry.lerpColor(LIME, WITHERED, wither);
        Vec3[] pts = new Vec3[VINE_POINTS];
        for (int v = 0; v < VINES; v++) {
            float reach = reveal(v, t);
            if (reach <= 0.02F) continue;
            for (int i = 0; i < VINE_POINTS; i++) pts[i] = vinePoint(v, reach * i / (VINE_POINTS - 1.0));
            // Bright light ribbon over the dark body.
            FxGeometry.ribbon(c, cam, camL, camU, pts, 0.28F, 0.12F, midLeaf, tip,
                    0.90F * fade, 0.80F * fade);
            for (int i = 3; i < VINE_POINTS; i += 3) {
                Vec3 at = pts[i], out = leafOut(at), tipLeaf = at.add(out.scale(0.5 * (1.0F - wither * 0.5F)));
                FxGeometry.shard(c, cam, tipLeaf.subtract(out.scale(0.18)), tipLeaf, 0.05F, midLeaf, tip, 0.85F * fade);
            }
        }
        // The closing cage flashes a glowing ring about the body as it snaps tight.
        if (closeGlow > 0.03F)
            MoveFxDraw.camRing(c, cam, camL, camU, targetCenter,
                    (float) (bodyW() * 0.5 + (1.0F - closeGlow) * 1.5), 0.12F, LIME, 0.5F * closeGlow * fade, 24);
    }

    private void renderBudBody(VertexConsumer fog, Vec3 cam, float t) {
        if (t < BUD_START) return;
        Vec3 top = vineTop(), bud = budCenter(t);
        float r = budRadius(t);
        float bloom = t - BLOOM_TICK;
        // Full until the bloom's hold ends, then fades out.
        float calyx = bloom < PETAL_HOLD ? 1.0F
                : Math.max(0, 1.0F - (bloom - PETAL_HOLD) / (float) PETAL_FADE);
        if (calyx <= 0.02F) return;
        // Stem
        FxGeometry.cylinder(fog, cam, top, bud.subtract(0, r * 0.8, 0), 0.16F, 0.12F, 8,
                DARK_LEAF, LEAF, 0.92F * calyx * fade, 0.92F * calyx * fade);
        // Its sepal calyx only exists while it's a closed bud.
        if (bloom >= 0) return;
        FxGeometry.sphereBand(fog, cam, bud, new Vec3(0, 1, 0), r, -1.5707964F,
                1.5707964F, 6, 14, DARK_LEAF, LEAF, 0.95F * fade, 0.95F * fade);
        for (int p = 0; p < 5; p++) {
            double ang = p * (Math.PI * 2.0 / 5) + t * 0.02;
            Vec3 base = bud.add(Math.cos(ang) * r * 0.5, -r * 0.7, Math.sin(ang) * r * 0.5);
            Vec3 tip = bud.add(Math.cos(ang) * r * 0.55, r * 0.75, Math.sin(ang) * r * 0.55);
            FxGeometry.shard(fog, cam, base, tip, r * 0.30F, DARK_LEAF, LEAF, 0.95F * fade);
        }
    }

    private void renderBudLight(VertexConsumer c, Vec3 cam, Vector3f camL, Vector3f camU, float t) {
        if (t < BUD_START) return;
        Vec3 bud = budCenter(t);
        float r = budRadius(t);
        float bloom = t - BLOOM_TICK;
        float calyx = bloom < PETAL_HOLD ? 1.0F
                : Math.max(0, 1.0F - (bloom - PETAL_HOLD) / (float) PETAL_FADE);
        if (calyx <= 0.02F) return;

        if (bloom < 0) {
            // Crown: a glowing cap over the top of the closed bud.
            FxGeometry.sphereBand(c, cam, bud, new Vec3(0, 1, 0), r * 1.01F, 0.6F,
                    1.5707964F, 2, 12, LIME, WHITE, 0.35F * fade, 0.75F * fade);
        } else {
            // The bloom: petals start folded up along +Y and sweep outward, then droop as the
            // flower fades.
            float push = Math.min(1.0F, bloom / OPEN_TICKS);    // 0 folded in -> 1 fully flared
            float droop = Math.min(1.0F, Math.max(0.0F, (bloom - PETAL_HOLD) / (float) PETAL_FADE))
                    * 0.6F;                               // the flower sags as it fades
            float petalLen = r * 2.2F;
            for (int p = 0; p < PETALS; p++) {
                double ang = p * (Math.PI * 2.0 / PETALS) + 0.3;
                Vec3 flare = new Vec3(Math.cos(ang), 0.0, Math.sin(ang));
                // The petal axis starts along +Y (folded in) and rotates to full flare.
                Vec3 dirP = new Vec3(0, 1, 0).scale(1.0F - push).add(flare.scale(push))
                        .add(0, 0.3 - droop, 0).normalize();
                FxGeometry.shard(c, cam, bud, bud.add(dirP.scale(petalLen)), r * 0.35F,
                        PETAL, WHITE, 0.85F * calyx * fade);
            }
            FxGeometry.sphereBand(c, cam, bud, new Vec3(0, 1, 0), r * 0.4F, -1.5707964F,
                    1.5707964F, 4, 10, GOLD, WHITE, 0.80F * calyx * fade, 0.90F * calyx * fade);
        }
        // Bloom flash: stalks with glowing heads fan out and down from the bud as the glow decays.
        if (bloomGlow > 0.03F) {
            float grow = 1.0F - bloomGlow;                   // 0 at full bloom -> 1 spent
            for (int b = 0; b < STAMENS; b++) {
                double ang = b * (Math.PI * 2.0 / STAMENS) + t * 0.05;
                Vec3 out = new Vec3(Math.cos(ang), 0.0, Math.sin(ang));
                // The stamens start steep and close to vertical, then swing out and nearly flat as
                // the glow is spent, reaching to 4.6 bud radii.
                Vec3 dirP = out.scale(0.35 + 1.35 * grow).add(0, 1.0 - 0.9 * grow, 0).normalize();
                Vec3 head = bud.add(dirP.scale(r * (1.4F + 3.2F * grow)));
                FxGeometry.cylinder(c, cam, bud, head, r * 0.09F, r * 0.05F, 4,
                        LIME, POLLEN, 0.85F * bloomGlow * fade, 0.85F * bloomGlow * fade);
                FxGeometry.sphereBand(c, cam, head, dirP, r * 0.17F, -1.5707964F,
                        1.5707964F, 1, 6, GOLD, WHITE, 0.9F * bloomGlow * fade, 0.9F * bloomGlow * fade);
            }
            // A star burst at the bud, and rings expanding outward.
            FxGeometry.starBurst(c, cam, camL, camU, bud.x, bud.y, bud.z,
                    0.3F, 0.08F, 10, GOLD, WHITE, 0.30F * bloomGlow * fade, t * 0.2F);
            MoveFxDraw.camRing(c, cam, camL, camU, bud, 0.6F + grow * 5.5F, 0.25F, POLLEN, 0.55F * bloomGlow * fade, 32);
            Vec3 feet = ground();
            FxGeometry.ring(c, cam, feet.x, feet.y + 0.06, feet.z, (float) (bodyW() * 0.6 + grow * 5.0),
                    0.5F, LIME, 0.55F * bloomGlow * fade, 32);
            FxGeometry.puff(c, cam, camL, camU, bud.x, bud.y, bud.z, r * 2.2F * bloomGlow, POLLEN, GOLD, 0.4F * bloomGlow * fade, 14);
        }
    }

    private void renderTerrain(VertexConsumer c, Vec3 cam, Vector3f camL, Vector3f camU, float t) {
        // bloomed guards against rendering before timeField has set the blade and flower delays.
        if (t < TERRAIN_START || !bloomed) return;
        // The meadow fades out linearly over 6 ticks after TERRAIN_END and is gone by tick 90.
        float fadeOut = t < TERRAIN_END ? 1.0F : Math.max(0, 1.0F - (t - TERRAIN_END) / 6.0F);
        fadeOut *= fade;
        if (fadeOut <= 0.02F) return;
        Vec3 ground = ground();
        // The front radius grows by 1.2 blocks per tick from the ground point.
        float front = (t - TERRAIN_START) * TERRAIN_WAVE;

        double planted = plantRadius(), extent = waveExtent();
        // The field floor, fading in as the growth front spreads.
        float soilReveal = (float) Math.min(front, planted);
        FxGeometry.disc(c, cam, new Vec3(fieldCenter.x, groundY + 0.04, fieldCenter.z),
                new Vec3(0, 1, 0), (float) planted, 28,
                LIME, LEAF, 0.30F * fadeOut * Math.min(1, soilReveal / (float) planted), 0.0F);
        // The growth front ring, with a fainter trailing ring behind it; both fade toward the extent.
        if (front < extent) {
            float edge = 0.6F;
            FxGeometry.ring(c, cam, ground.x, ground.y + 0.06, ground.z, front, edge,
                    LIME, 0.50F * (1.0F - front / (float) extent) * fadeOut, 40);
        }
        // The trailing ring follows 1.5 blocks behind the front and only shows once it is more
        // than 0.5 out.
        float since = front - 1.5F;
        if (since > 0.5F && since < extent)
            FxGeometry.ring(c, cam, ground.x, ground.y + 0.05, ground.z, since, 0.35F,
                    LIME, 0.32F * (1.0F - since / (float) extent) * fadeOut, 32);

        // Grass blades grow up behind the front and sway.
        for (Blade b : blades) {
            // Each blade rises over 6 ticks after the front reaches it. Before that its grow value
            // is 0 or below, and it is skipped.
            float grow = Math.min(1.0F, (t - TERRAIN_START - b.delay) / (float) BLADE_GROW);
            if (grow <= 0) continue;
            double sway = Math.sin(t * 0.22 + b.phase) * 0.35 * b.lean;
            Vec3 tip = b.root.add(b.swayX * sway, b.height * grow, b.swayZ * sway);
            FxGeometry.spike(c, cam, camL, camU, b.root, tip, 0.07F, LEAF, LIME, 0.9F * grow * fadeOut);
        }
        // Flowers open behind the blades and fade with the rest of the meadow.
        for (Flower f : flowers) {
            float grow = Math.min(1.0F, (t - TERRAIN_START - f.delay) / (float) BLADE_GROW);
            if (grow <= 0) continue;
            floret(c, cam, camL, camU, f, grow, 0.85F * grow * fadeOut);
        }
    }

    /**
     * A five-petal flower head built from {@link FxGeometry#quadShaded}: each petal a quad from a
     * white throat through two raised shoulders to the tip, with a glint at the center.
     */
    private void floret(VertexConsumer c, Vec3 cam, Vector3f camL, Vector3f camU, Flower f, float grow, float alpha) {
        if (alpha <= 0.02F) return;
        float R = f.size * grow;                              // the whole flower opens with the growth
        // face and side are perpendicular unit vectors, so perp completes an orthonormal frame on
        // the head's disc.
        Vec3 perp = f.face.cross(f.side).normalize();
        for (int p = 0; p < FLORET_PETALS; p++) {
            double a = p * (Math.PI * 2.0 / FLORET_PETALS);
            Vec3 side = f.side.scale(Math.cos(a)).add(perp.scale(Math.sin(a)));     // the petal's outward axis
            // sideP is the tangent to the petal's axis, scaled to 0.3 R, which sets the half-width
            // of the shoulders.
            Vec3 sideP = f.side.scale(-Math.sin(a)).add(perp.scale(Math.cos(a))).scale(R * 0.30);
            Vec3 throat = f.at.add(f.face.scale(R * 0.08));
            // The shoulders are raised along the face by 0.18 R, which cups the petal.
            Vec3 belly = f.at.add(side.scale(R * 0.55)).add(f.face.scale(R * 0.18));
            Vec3 tip = f.at.add(side.scale(R * 1.0));
            Vec3 left = belly.add(sideP), right = belly.subtract(sideP);
            FxGeometry.quadShaded(c, cam,
                    throat.x, throat.y, throat.z, WHITE, alpha,       // the bright throat
                    left.x, left.y, left.z, f.color, alpha * 0.9F,    // shoulder
                    tip.x, tip.y, tip.z, f.color, alpha * 0.7F,       // tip
                    right.x, right.y, right.z, f.color, alpha * 0.9F);// far shoulder
        }
        FxGeometry.starBurst(c, cam, camL, camU, f.at.x, f.at.y, f.at.z,
                FLORET_GLINT * grow, FLORET_GLINT * 0.3F, 5, POLLEN, WHITE, FLORET_GLINT_A * alpha, 0.0F);
    }
}
