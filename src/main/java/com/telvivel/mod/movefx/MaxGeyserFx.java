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

final class MaxGeyserFx extends AbstractMoveFx {
    // ── sea palette (dark teal → foam) ──
    private static final int DEEP_SEA    = 0xFF0E3F7A;
    private static final int SEA         = 0xFF1E6BC4;
    private static final int CYAN        = 0xFF4FD3F0;
    private static final int FOAM        = 0xFFF0FBFF;
    private static final int WHITE       = 0xFFFFFFFF;
    private static final int PUDDLE      = 0xFF2C77C9;
    private static final int CRACK       = 0xFF1C2A3A;
    private static final int STEAM       = 0xFF9FB4C2;

    // ── the burst: cracks form, the pillar rises, it holds, then it topples ──
    private static final int CRACK_TICKS = 8;
    private static final int CRACKS      = 7;
    private static final int SEAM_JOINTS = 6;
    private static final double SEAM_WANDER = 0.20;

    private static final int ERUPT_TICK  = 10;
    private static final int ERUPT_TICKS = 6;     // pillar builds to full height
    private static final int RIDE_TICKS  = 14;    // pillar holds while it suspends the rider
    private static final int CROWN_TICK  = 22;    // bubble crown blossoms, then bursts
    private static final int FALL_TICK   = 26;    // pillar topples and floods
    private static final int COLLAPSE_TICKS = 3;

    private static final int FLOOD_TICKS = 14;

    // ── ambient rain over the whole field ──
    private static final int RAIN_START  = 30;
    private static final int RAIN_END    = 80;    // lingers after the flood so it falls back to calm
    private static final int RAIN_IN     = 6;
    private static final int RAIN_OUT    = 10;
    private static final int DROPS       = 220;
    private static final int MAX_PUDDLES = 110;
    private static final int PUDDLE_TICKS = 6;

    private static final double RAIN_HEIGHT = 14.0;  // drops fall from this far above the field
    private static final double DROP_LENGTH = 3.0;   // streak length in world units
    private static final float DROP_WIDTH   = 0.08F;

    // ── pillar detail ──
    private static final int COLUMN_SEGMENTS = 6;
    private static final int COLUMN_SIDES    = 12;
    private static final int SPRAY_RIBBONS   = 14;
    private static final int SPRAY_POINTS    = 6;
    private static final int BOLUS_TRAILS    = 5;

    private static final class Drop {
        Vec3 at;         // landing point on the ground
        float phase;     // 0..1 position within its fall loop
        float speed;     // how fast it loops (one fall per (1/speed) ticks)
    }

    private static final class Puddle {
        Vec3 at;
        int born;
    }

    private final List<Drop> drops = new ArrayList<>();
    private final List<Puddle> puddles = new ArrayList<>();

    private final Vec3 fieldCenter;
    private final double fieldRadius;
    private final double groundY;

    private final double bodyW;
    private final double bodyH;
    private final double pillarHeight;
    private final long crackSeed;

    private Vec3 vent;

    private float boil;
    private float crownGlow;
    private float floodGlow;
    private boolean erupted;
    private boolean fallen;

    // Sky-state follow.
    private float skyFloor = -1.0F;
    private float ceded;
    private static final float UNCEDE = 0.08F;

    MaxGeyserFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The feet sit on the target box's floor, not at the source's own y, so the field, the
        // ground level and the rain all share that one height.
        Vec3 feet = new Vec3(source.x, targetBox.minY, source.z);
        Vec3 run = ground().subtract(feet);
        Vec3 flat = new Vec3(run.x, 0.0, run.z);
        // The field is never shorter than 6 blocks, and then gets 5 blocks of margin all round. At
        // zero distance that gives a radius of 3 + 5 = 8.
        double fieldLength = Math.max(6.0, flat.length());
        this.groundY = targetBox.minY;
        this.fieldCenter = feet.add(flat.scale(0.5));
        this.fieldRadius = fieldLength * 0.5 + 5.0;
        this.bodyW = Math.max(1.0, targetBox.getSize());
        this.bodyH = Math.max(1.0, targetBox.getYsize());
        // The pillar is at least 22 blocks tall and otherwise six body heights. A 2-block-tall
        // target gets 22, and a 4-block-tall one gets 24.
        this.pillarHeight = Math.max(22.0, bodyH * 6.0);
        // The seed is drawn once, so every crack seam redraws the same jagged path each frame
        // instead of flickering.
        this.crackSeed = rnd.nextLong();
        // This is the first vent guess. It is re-read on age 1 and again at the eruption, so the
        // vent follows the ground as it stands at those moments.
        this.vent = ground();
        seedRain();
    }

    /** A fixed pattern of falling drops seeded across the field — the rain "sheet",
     *  deterministic so it looks the same every tick rather than re-rolling. */
    private void seedRain() {
        // The fixed seed means every instance lays out the same drop pattern relative to its
        // field. Drops are placed once, so the fieldRadius and fieldCenter in force at
        // construction decide where they all land.
        Random seeded = new Random(8823L);
        for (int i = 0; i < DROPS; i++) {
            Drop d = new Drop();
            // uniform over a disc: sqrt for radius, full circle for angle
            double a = seeded.nextDouble() * Math.PI * 2.0;
            // The square root spreads drops evenly by area. Without it they would bunch toward the
            // centre, since half of the uniform radius samples would fall inside a quarter of the
            // disc.
            double r = Math.sqrt(seeded.nextDouble()) * fieldRadius;
            d.at = new Vec3(fieldCenter.x + Math.cos(a) * r, groundY, fieldCenter.z + Math.sin(a) * r);
            d.phase = seeded.nextFloat();
            // The speed range 0.16..0.24 cycles per tick gives one fall every 1/0.24 ≈ 4.2 to
            // 1/0.16 = 6.25 ticks.
            d.speed = (float) (0.16 + seeded.nextDouble() * 0.08); // ~4..6 tick fall loop
            drops.add(d);
        }
    }

    /**
     * The pillar's height: 0 before the burst, a fast rise to full height, a gentle hold,
     * then a quick collapse — purely as geometry, because the lift and the topple are
     * applied once to the target.
     */
    private double columnHeight(float t) {
        if (t < ERUPT_TICK) return 0.0;
        if (t < ERUPT_TICK + ERUPT_TICKS) {
            float f = (t - ERUPT_TICK) / (float) ERUPT_TICKS;
            // fast ejection that decelerates as it tops out
            return pillarHeight * (1.0F - (1.0F - f) * (1.0F - f) * (1.0F - f));
        }
        if (t < FALL_TICK) {
            // holding — a gentle writhe, never a wobbling wall
            return pillarHeight * (1.0 + 0.02 * Math.sin(t * 0.9));
        }
        if (t < FALL_TICK + COLLAPSE_TICKS) {
            // The collapse is linear over COLLAPSE_TICKS ticks, from full height to 0. With 3
            // ticks, t = 27.5 gives one half of the height.
            return pillarHeight * (1.0F - (t - (float) FALL_TICK) / (float) COLLAPSE_TICKS);
        }
        return 0.0;
    }

    /** Field-wide rainfall 0..1 — eases in, holds, then falls away after the flood. */
    private float rain(float t) {
        return rainEnvelope(t) * hold();
    }

    private float rainEnvelope(float t) {
        if (t < RAIN_START || t > RAIN_END) return 0.0F;
        // The rain fades in over RAIN_IN ticks and out over RAIN_OUT ticks, and the smaller of the
        // two wins. At t = 33 the fade-in gives 0.5 and the fade-out is capped at 1, so the result
        // is 0.5.
        float in = Math.min(1.0F, (t - RAIN_START) / (float) RAIN_IN);
        float out = Math.min(1.0F, (RAIN_END - t) / (float) RAIN_OUT);
        return Math.min(in, out);
    }

    /** Where a drop sits along its fall, 0 (top) → 1 (on the ground). */
    private double fallFraction(Drop d, float t) {
        // Ticks times loops per tick plus the start offset gives a cycle count. Keeping only the
        // fractional part makes each fall repeat forever, and a negative t still maps into 0..1
        // through floor.
        double cycle = t * d.speed + d.phase;
        return cycle - Math.floor(cycle);
    }

    /** A crack tip out from the vent, on evenly spaced spokes around it. */
    private Vec3 crackTip(int i, float grown) {
        // The spokes are spaced 2π/7 apart and turned by 0.4 radians, so no crack lines up with an
        // axis. Both the glow pass and the dark pass call this with the same index to get the same
        // spoke.
        double a = i * (Math.PI * 2 / CRACKS) + 0.4;
        double len = bodyW * 1.7 * grown;
        return vent.add(Math.cos(a) * len, 0.05, Math.sin(a) * len);
    }

    /** Brittle ground-seam: a jagged line from vent to a crack tip. */
    private void seam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            Vec3 from, Vec3 to, long seed, float width, int color, float alpha) {
        // Each crack has its own fixed seed, so the wobble stays steady from frame to frame. The
        // glow pass and the dark pass share one seed per crack, so they trace the same line.
        Random jr = new Random(seed);
        Vec3 run = to.subtract(from);
        double span = run.length();
        // A zero-length seam is skipped, because the side vector below would be undefined.
        if (span < 0.0001) return;

        Vec3 side = new Vec3(-run.z, 0.0, run.x);
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();

        Vec3 prev = from;
        for (int k = 1; k <= SEAM_JOINTS; k++) {
            double u = k / (double) SEAM_JOINTS;
            // The last joint gets no wobble, so the seam ends exactly on the crack tip. The wander
            // grows with the span: ±10% of the length for 0.20.
            double wob = k == SEAM_JOINTS ? 0.0 : (jr.nextDouble() - 0.5) * span * SEAM_WANDER;
            Vec3 next = from.add(run.scale(u)).add(side.scale(wob));
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, width, color, alpha);
            prev = next;
        }
    }

    /** Sky-state follow: yields the effect's own rain to whatever real rain has built up
     *  since the effect began, easing back slowly once it clears. */
    private void followSky() {
        double[] field = new double[5];
        float now = TerrainFieldFx.standingWeather(fieldCenter, "RAINY", field)
                ? (float) field[4] : 0.0F;
        // The first sample fixes the baseline. The -1 sentinel can only hold until that first
        // tick, because any real reading is 0 or more.
        if (skyFloor < 0.0F) skyFloor = now;
        // The rise in real rain is rescaled over the headroom above the starting level. With
        // skyFloor 0.4 and now 0.7, want is 0.3 / 0.6 = 0.5. If the sky already started at full
        // rain, want stays 0 so the guard never divides by zero.
        float want = skyFloor >= 1.0F ? 0.0F : Math.max(0.0F, (now - skyFloor) / (1.0F - skyFloor));
        // Giving ground to real rain happens at once, but taking it back is limited to UNCEDE per
        // tick. From ceded 1.0 it takes about 13 ticks to fall back to 0.
        ceded = want > ceded ? want : Math.max(want, ceded - UNCEDE);
    }

    private float hold() {
        return 1.0F - ceded;
    }

    @Override
    protected void onTick() {
        followSky();
        boil *= 0.90F;
        crownGlow *= 0.82F;
        floodGlow *= 0.955F;

        if (age == 1) {
            channelSelf(30.0F);
            vent = ground();
            sound(vent, SoundEvents.STONE_BREAK, 0.9F, 0.6F);
            sound(vent, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 0.9F, 0.45F);
            sound(vent, SoundEvents.LAVA_EXTINGUISH, 0.6F, 1.2F);
            traumaNear(0.12F, 28.0);
        }

        // pressure cracks race out from the vent as the water builds under the ground
        if (age < ERUPT_TICK) {
            float grown = Math.min(1.0F, age / (float) CRACK_TICKS);
            if (age == 3 || age == CRACK_TICKS - 1) sound(vent, SoundEvents.FIRE_EXTINGUISH, 0.8F, 1.4F);
            if (age % 2 == 0) sound(vent, SoundEvents.STONE_BREAK, 0.5F, 0.7F + rnd.nextFloat() * 0.2F);
            for (int i = 0; i < 3; i++) {
                Vec3 at = crackTip(rnd.nextInt(CRACKS), rnd.nextFloat() * grown);
                // pale steam seeping from the widening seams
                puff(at, new Vec3(0.0, 0.12 + rnd.nextDouble() * 0.06, 0.0).add(jitter(0.02)),
                        16 + rnd.nextInt(8), 0.28F, 0.05F, STEAM, 0.36F);
                mote(at, new Vec3(0.0, 0.08, 0.0).add(jitter(0.03)), 8, 0.05F,
                        CYAN, SEA, 0.0F, 0.94F);
            }
            traumaNear(0.05F * grown, 26.0);
        }

        // ── THE BURST: the ground splits and the sea erupts skyward ──
        if (age == ERUPT_TICK && !erupted) {
            erupted = true;
            boil = 1.0F;
            vent = ground();
            // The target is lifted once here. The pillar's rise is drawn as geometry alone and is
            // not coupled to the lift.
            liftTarget(RIDE_TICKS);   // suspended with the pillar while it holds
            sound(vent, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 1.0F, 0.5F);
            sound(vent, SoundEvents.GENERIC_EXPLODE.value(), 0.8F, 0.9F);
            sound(vent, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0F, 0.6F);
            sound(vent, SoundEvents.DOLPHIN_SPLASH, 0.9F, 0.7F);
            traumaNear(0.4F, 34.0);

            // a bright ring of sea blasting outward while the pillar rises inside it
            for (int i = 0; i < 40; i++) {
                Vec3 out = new Vec3(Math.cos(i * 0.157), 0, Math.sin(i * 0.157))
                        .add(jitter(0.3)).normalize();
                mote(vent.add(0.0, 0.3, 0.0), out.scale(0.2 + rnd.nextDouble() * 0.3)
                        .add(0.0, 0.3 + rnd.nextDouble() * 0.3, 0.0),
                        16 + rnd.nextInt(10), 0.09F, FOAM, CYAN, 0.03F, 0.95F);
            }
            for (int i = 0; i < 12; i++) {
                puff(vent.add(jitter(0.6)).add(0.0, 0.2, 0.0),
                        new Vec3(0.0, 0.10, 0.0).add(jitter(0.05)),
                        24 + rnd.nextInt(10), 0.50F, 0.07F, STEAM, 0.34F);
            }
        }

        if (erupted && age < FALL_TICK) {
            double h = columnHeight(age);

            // foam churns inside the column as it's forced up — pressurised water
            if (age % 3 == 0) {
                sound(vent.add(0.0, h * 0.5, 0.0), SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE,
                        0.8F, 0.5F + rnd.nextFloat() * 0.2F);
            }
            if (age % 5 == 0) sound(vent, SoundEvents.WATER_AMBIENT, 0.7F, 0.6F);
            for (int i = 0; i < 4; i++) {
                double y = rnd.nextDouble() * h;
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                mote(vent.add(out.scale(bodyW * 0.7)).add(0.0, y, 0.0),
                        out.scale(0.12 + rnd.nextDouble() * 0.10).add(0.0, 0.05, 0.0),
                        12 + rnd.nextInt(8), 0.07F, FOAM, CYAN, 0.03F, 0.96F);
            }

            if (age == CROWN_TICK) {
                // the column blossoms at the top into a wide crown of foam and light
                crownGlow = 1.0F;
                sound(vent.add(0.0, h, 0.0), SoundEvents.GENERIC_SPLASH, 1.0F, 0.5F);
                sound(vent.add(0.0, h, 0.0), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 1.0F, 0.6F);
                traumaNear(0.15F, 30.0);
            }
        }

        // ── IT FALLS: the pillar topples and the field floods ──
        if (age == FALL_TICK && !fallen) {
            fallen = true;
            floodGlow = 1.0F;
            slamTarget();
            strikeTarget(1.4F, React.KNOCKDOWN);
            faceplantTarget(3.0F);                // the pillar slams them down into the sea
            sound(vent, SoundEvents.GENERIC_SPLASH, 1.0F, 0.5F);
            sound(vent, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0F, 0.5F);
            sound(vent, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.6F);
            sound(vent, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 1.0F, 0.4F);
            traumaNear(0.8F, 40.0);

            for (int i = 0; i < 50; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                mote(vent.add(0.0, 0.2, 0.0), out.scale(0.3 + rnd.nextDouble() * 0.4)
                        .add(0.0, 0.12 + rnd.nextDouble() * 0.15, 0.0),
                        18 + rnd.nextInt(12), 0.09F, rnd.nextBoolean() ? FOAM : CYAN, SEA, 0.03F, 0.95F);
            }
        }

        // Spray runs only for ticks FALL_TICK through FALL_TICK+5.
        if (fallen && age <= FALL_TICK + 5) {
            if (age == FALL_TICK + 1) {
                sound(vent, SoundEvents.BOAT_PADDLE_WATER, 1.0F, 0.5F);
                sound(vent, SoundEvents.PLAYER_SPLASH, 1.0F, 0.8F);
            }
            // spray thrown clear of the field as the pillar hits
            for (int i = 0; i < 6; i++) {
                puff(vent.add(jitter(bodyW)).add(0.0, 0.3, 0.0),
                        new Vec3(0.0, 0.06, 0.0).add(jitter(0.04)),
                        20 + rnd.nextInt(8), 0.45F, 0.05F, STEAM, 0.30F);
            }
        }

        // ── ambient rain spreads across the field ──
        float rain = rain(age);
        if (age == RAIN_START) sound(fieldCenter.add(0.0, 4.0, 0.0), SoundEvents.WEATHER_RAIN, 1.0F, 1.0F);
        if (rain > 0.0F) {
            if (age % 20 == 0) {
                sound(fieldCenter.add(0.0, 6.0, 0.0), SoundEvents.WEATHER_RAIN_ABOVE, 0.7F * rain, 1.0F);
            }
            // the odd drop hitting close by, so the rain is heard, not just seen
            if (age % 7 == 0) {
                // The sound comes from a real drop position, so it lands inside the rain field.
                // drops is always DROPS long, so nextInt never sees 0.
                Drop d = drops.get(rnd.nextInt(drops.size()));
                sound(d.at, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.5F * rain, 1.2F + rnd.nextFloat() * 0.5F);
            }

            // each drop that completes its fall this tick lands as a puddle
            for (Drop d : drops) {
                // A drop has landed this tick when its fall fraction wraps from near 1 back to
                // near 0, so "now < before" catches exactly one landing per loop. With speed 0.2
                // and phase 0.9, age 0 gives 0.9 and age 1 gives 0.1, which is a landing.
                double before = fallFraction(d, age - 1);
                double now = fallFraction(d, age);
                // Puddles are capped at MAX_PUDDLES and rolled against the current rain strength,
                // so weaker rain leaves fewer marks. Drops that land while the list is full are
                // simply skipped, not queued.
                if (now < before && puddles.size() < MAX_PUDDLES && rnd.nextFloat() < rain) {
                    Puddle p = new Puddle();
                    p.at = d.at;
                    p.born = age;
                    puddles.add(p);
                }
            }

            // rain dripping off the target too
            if (age % 2 == 0) mote(onTargetBody(), new Vec3(0.0, -0.06, 0.0).add(jitter(0.02)),
                    6, 0.04F, FOAM, CYAN, 0.02F, 0.95F);
        }

        puddles.removeIf(puddle -> age - puddle.born >= PUDDLE_TICKS);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderCrackGlow(buffer, cam, camLeft, camUp, t);
        renderColumn(buffer, cam, camLeft, camUp, t);
        renderFlood(buffer, cam, t);
        renderRain(buffer, cam, camLeft, camUp, t);
    }

    // ── cracks glow cyan-hot through the dark wall before anything breaks ──

    private void renderCrackGlow(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The crack glow lasts 2 ticks past the burst, so it overlaps the rising column. The dark
        // seams in renderDark stay until FALL_TICK.
        if (t >= ERUPT_TICK + 2) return;
        float grown = Math.min(1.0F, t / (float) CRACK_TICKS);
        for (int i = 0; i < CRACKS; i++) {
            seam(buffer, cam, camLeft, camUp, vent.add(0.0, 0.08, 0.0),
                    crackTip(i, grown).add(0.0, 0.03, 0.0),
                    crackSeed + i * 13L, 0.12F, CYAN, 0.55F * grown * fade);
        }
        // the vent itself lighting up right before it blows
        FxGeometry.puff(buffer, cam, camLeft, camUp, vent.x, vent.y + 0.2, vent.z,
                (float) bodyW * 0.6F * grown, CYAN, SEA, 0.30F * grown * fade, 10);
    }

    // ── the pillar: a live column that grows, holds, then topples ──

    /** The column itself: stacked, churning cylinder segments capped by a foam head. */
    private void renderColumn(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double h = columnHeight(t);
        if (h > 0.3) {
            float baseR = (float) (bodyW * 0.75);
            float topR = (float) (bodyW * 0.55);
            // Everything at the head is measured from this lowered foot, including the crown glow
            // head, which repeats the same 0.5 offset.
            Vec3 foot = vent.subtract(0.0, 0.5, 0.0);   // a touch below ground so nothing floats

            // stacked segments, each tapering slightly toward the top
            for (int s = 0; s < COLUMN_SEGMENTS; s++) {
                float k0 = s / (float) COLUMN_SEGMENTS;
                float k1 = (s + 1) / (float) COLUMN_SEGMENTS;
                Vec3 a = foot.add(0.0, h * k0, 0.0);
                Vec3 b = foot.add(0.0, h * k1, 0.0);
                // radius breathes a little so the surface churns instead of sitting like a pole
                float churn0 = 1.0F + 0.08F * (float) Math.sin(t * 0.8 + k0 * 9.0);
                float churn1 = 1.0F + 0.08F * (float) Math.sin(t * 0.8 + k1 * 9.0);
                // The radius is linearly tapered from baseR to topR, then scaled by churn.
                // Neighbouring segments use the same k at their shared edge, but the churn is also
                // the same there, so the joints match.
                float r0 = (baseR + (topR - baseR) * k0) * churn0;
                float r1 = (baseR + (topR - baseR) * k1) * churn1;

                // shell lightening into foam toward the crown
                int c0 = FxGeometry.lerpColor(SEA, FOAM, k0);
                int c1 = FxGeometry.lerpColor(SEA, FOAM, k1);
                // mantle → body → core, so the column reads as a lit volume not a flat tube
                FxGeometry.cylinder(buffer, cam, a, b, r0 * 1.35F, r1 * 1.35F, COLUMN_SIDES,
                        DEEP_SEA, SEA, 0.30F * fade, 0.30F * fade);
                FxGeometry.cylinder(buffer, cam, a, b, r0, r1, COLUMN_SIDES,
                        c0, c1, 0.55F * fade, 0.55F * fade);
                FxGeometry.cylinder(buffer, cam, a, b, r0 * 0.45F, r1 * 0.45F, 8,
                        FOAM, WHITE, 0.85F * fade, 0.85F * fade);
            }

            // the crown: a foam head and a halo band where it stands proud of the field
            Vec3 head = foot.add(0.0, h, 0.0);
            FxGeometry.sphereBand(buffer, cam, head, new Vec3(0, 1, 0), topR * 1.2F,
                    0.0F, (float) (Math.PI / 2), 3, 12, CYAN, WHITE, 0.60F * fade, 0.90F * fade);
            FxGeometry.disc(buffer, cam, head.add(0.0, 0.05, 0.0), new Vec3(0, 1, 0), topR * 1.3F,
                    12, WHITE, FOAM, 0.9F * fade, 0.30F * fade);

            // spray ribbons arcing out from the side and the bolus flinging down from the head
            renderSpray(buffer, cam, camLeft, camUp, foot, h, baseR, t);
            renderBolus(buffer, cam, camLeft, camUp, head, h, t);

            // from the crown tick until the pillar is gone: a growing crown of water at the top
            if (t >= CROWN_TICK && t < FALL_TICK + COLLAPSE_TICKS) {
                // The crown opens fully over 4 ticks. Its radius grows from 0.8 to 2.5 body
                // widths.
                float open = Math.min(1.0F, (t - CROWN_TICK) / 4.0F);
                float crownR = (float) (bodyW * (0.8 + 1.7 * open));
                FxGeometry.disc(buffer, cam, head.add(0.0, 0.1, 0.0), new Vec3(0, 1, 0),
                        crownR, 20, FOAM, CYAN, 0.70F * fade, 0.10F * fade);
                FxGeometry.ring(buffer, cam, head.x, head.y + 0.15, head.z, crownR * 1.0F, 0.6F,
                        FOAM, 0.75F * fade, 28);
                FxGeometry.ring(buffer, cam, head.x, head.y - 0.6, head.z, crownR * 0.8F, 0.4F,
                        CYAN, 0.5F * fade, 24);
            }
        }

        // the vent still digging — a pale wound punching up through the field
        if (boil > 0.03F) {
            FxGeometry.disc(buffer, cam, vent.add(0.0, 0.08, 0.0), new Vec3(0, 1, 0),
                    (float) (bodyW * 1.4) * boil, 16, WHITE, CYAN, 0.7F * boil * fade, 0.0F);
            FxGeometry.ring(buffer, cam, vent.x, vent.y + 0.1, vent.z,
                    (float) (bodyW * 0.8 + (1.0F - boil) * 4.0), 0.5F, CYAN,
                    0.6F * boil * fade, 32);
        }

        // the BIG burst: a burnished bubble crown that blossoms over the pillar, holds it, and
        // then bursts apart
        if (crownGlow > 0.03F && t < FALL_TICK + 3) {
            Vec3 head = vent.subtract(0.0, 0.5, 0.0).add(0.0, columnHeight(t), 0.0);
            // it swells hard over its life: small sun at first, a wide burst by the end
            float spread = 1.0F - crownGlow;
            float capR = (float) (bodyW * (0.9 + 1.9 * spread));
            // an upper dome only, so the column shows through rather than being sealed in a ball
            FxGeometry.sphereBand(buffer, cam, head, new Vec3(0, 1, 0), capR, -0.25F,
                    (float) (Math.PI / 2), 3, 14, CYAN, WHITE, 0.45F * crownGlow * fade, 0.85F * crownGlow * fade);
            // the column end, lit hot so it reads as a blast rather than a cap
            FxGeometry.cylinder(buffer, cam, head.add(0.0, capR * 0.22, 0.0), head.subtract(0.0, capR * 0.3, 0.0),
                    capR * 0.98F, capR * 0.62F, 16, WHITE, SEA, 0.60F * crownGlow * fade, 0.0F);
            // a star of streaks flaring off it
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, head.x, head.y, head.z,
                    0.30F, 0.08F, 8, FOAM, WHITE, 0.30F * crownGlow * fade, t * 0.2F);
        }
    }

    /** The foam ball at the head of the column, shedding ribbons that droop back down. */
    private void renderBolus(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 head, double h, float t) {
        float r = (float) (bodyW * 0.8);
        // a full foam ball at the head
        FxGeometry.sphereBand(buffer, cam, head, new Vec3(0, 1, 0), r, (float) (-Math.PI / 2),
                (float) (Math.PI / 2), 4, 12, CYAN, WHITE, 0.55F * fade, 0.85F * fade);

        Vec3[] pts = new Vec3[SPRAY_POINTS];
        for (int i = 0; i < BOLUS_TRAILS; i++) {
            double a = i * (Math.PI * 2 / BOLUS_TRAILS) + t * 0.08;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 start = head.add(out.scale(r * 0.9));
            for (int k = 0; k < pts.length; k++) {
                double u = k / (double) (SPRAY_POINTS - 1);
                pts[k] = start.add(out.scale(u * 1.4)).add(0.0, -u * 2.6, 0.0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.30F, 0.05F, FOAM, CYAN,
                    0.8F * fade, 0.0F);
        }

        // a ring of foam fanning over the head each time the column passes another five blocks
        double marks = h / 5.0;
        float frac = (float) (marks - Math.floor(marks));
        if (frac < 0.3F) {
            float pulse = 1.0F - frac / 0.3F;
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, head,
                    r * (1.2F + (1.0F - pulse) * 1.6F), 0.18F, FOAM, 0.6F * pulse * fade, 28);
        }
    }

    /** Curving spray ribbons throwing water off the sides of the column. */
    private void renderSpray(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            Vec3 foot, double h, float baseR, float t) {
        Vec3[] pts = new Vec3[SPRAY_POINTS];
        for (int i = 0; i < SPRAY_RIBBONS; i++) {
            double a = i * (Math.PI * 2 / SPRAY_RIBBONS) + t * 0.05;
            // each ribbon starts partway up and arcs out and down, like water shed off a standing wave
            double startY = (t * 0.9 + i * 1.7) % h;
            // This skips ribbons whose start would sit on the head itself.
            if (startY > h - 0.5) continue;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 start = foot.add(out.scale(baseR * 0.90)).add(0.0, startY, 0.0);
            for (int k = 0; k < pts.length; k++) {
                double u = k / (double) (SPRAY_POINTS - 1);
                // a ballistic out-and-down arc
                pts[k] = start.add(out.scale(u * 2.2))
                        .add(0.0, u * 0.8 - u * u * 2.6, 0.0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.28F, 0.05F, CYAN, FOAM,
                    0.75F * fade, 0.0F);
        }
    }

    // ── the flood: an expanding sheet of water across the field ──

    private void renderFlood(VertexConsumer buffer, Vec3 cam, float t) {
        // floodGlow decays by 0.955 per tick and crosses 0.03 after about 76 ticks, so this check,
        // not FLOOD_TICKS, ends the sheet.
        if (!fallen || floodGlow <= 0.03F) return;
        float since = t - FALL_TICK;
        float run = Math.min(1.0F, since / (float) FLOOD_TICKS);

        // a sheet spreading outward, edged by a bright foam lip and an inner ring
        float floodR = (float) (bodyW * 1.2 + run * (bodyW * 2.5 + 6.0));
        FxGeometry.disc(buffer, cam, vent.add(0.0, 0.05, 0.0), new Vec3(0, 1, 0),
                floodR, 24, SEA, CYAN, 0.45F * floodGlow * fade, 0.10F * floodGlow * fade);
        if (run < 1.0F) {
            FxGeometry.ring(buffer, cam, vent.x, vent.y + 0.08, vent.z, floodR, 0.9F,
                    FOAM, 0.7F * (1.0F - run) * fade, 36);
            FxGeometry.ring(buffer, cam, vent.x, vent.y + 0.09, vent.z, floodR * 0.85F, 0.4F,
                    CYAN, 0.6F * (1.0F - run) * fade, 32);
        }
    }

    // ── ambient rain: the field standing in it for a while ──

    private void renderRain(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float rain = rain(t);
        if (rain <= 0.02F) return;

        // each drop is a short, near-vertical streak falling from above — length along the world
        // down reads as "it fell here", which is what makes it read as rain rather than sparkle
        float alpha = 0.85F * rain * fade;
        for (Drop d : drops) {
            // A drop starts RAIN_HEIGHT above the ground and reaches the ground when the fraction
            // nears 1. The streak reaches DROP_LENGTH above that point.
            double y = groundY + RAIN_HEIGHT * (1.0 - fallFraction(d, t));
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                    new Vec3(d.at.x, y + DROP_LENGTH, d.at.z), new Vec3(d.at.x, y, d.at.z),
                    DROP_WIDTH, CYAN, alpha);
        }

        // puddles marking where drops landed — a bright ring that spreads and fades
        for (Puddle p : puddles) {
            // The clamp guards against partial ticks, where t can sit just before the puddle's
            // born tick.
            float k = Math.max(0.0F, Math.min(1.0F, (t - p.born) / (float) PUDDLE_TICKS));
            FxGeometry.ring(buffer, cam, p.at.x, p.at.y + 0.04, p.at.z,
                    0.12F + 0.45F * k, 0.08F, PUDDLE, 0.7F * (1.0F - k) * rain * fade, 8);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // the cracking ground stays torn dark open until the pillar falls
        if (t < FALL_TICK) {
            float grown = Math.min(1.0F, t / (float) CRACK_TICKS);
            for (int i = 0; i < CRACKS; i++) {
                seam(fog, cam, camLeft, camUp, vent.add(0.0, 0.06, 0.0), crackTip(i, grown),
                        crackSeed + i * 13L, 0.32F, CRACK, 0.90F * grown * fade);
            }
        }
    }
}
