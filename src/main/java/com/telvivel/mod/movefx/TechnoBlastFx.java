/*
 * Plays a timed charged-blaster move effect between a source and a target. The constructor scales
 * a set of nominal beat ticks to the actual duration. onTick then walks age through deploy,
 * charge, beam, vent and stow phases, updating the shared charge, beam and flash levels, the fired
 * flag and the slug list, and emitting sounds, particles, shake and hits. renderCore reads that
 * state, together with age, to draw converging intakes, a square beam carrying cube slugs, a
 * muzzle flash and an expanding impact band and ground ring. Because drawing depends on what
 * onTick leaves behind, the beam and flash fade in onTick rather than in the draw code.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Charged blaster: intakes draw in a charge, then a square beam carries a train of slug cubes to the target, followed by a vent. */
final class TechnoBlastFx extends AbstractMoveFx {
    private static final int WHITE = 0xffffffff;
    private static final int FRAME_METAL = 0xffdce6ef;
    private static final int BRUSHED_STEEL = 0xff232a31;
    private static final int VENT_GRAY = 0xff2c2f33;
    private static final int[] COLOR_WHEEL = {0xffffe24a, 0xffff5a20, 0xff8ce6ff, 0xff3c82ff};

    /**
     * Total length in ticks that the beat constants are laid out against; beat rescales them to
     * the real duration.
     */
    private static final int NOMINAL = 56;
    private static final int ARM_TICK = 10;       // arming clank
    private static final int DRIVE_TICK = 13;        // drive engages, charge starts filling
    private static final int CHARGE_START = 18;    // charge phase begins
    private static final int CHARGE_END = 26;      // charge full
    private static final int HIT_TICK = 28;        // beam impact
    private static final int BEAM_END = 40;        // beam ends, vent begins
    private static final int STOW_TICK = 46;       // blaster stowed

    private static final int BORE_SIDES = 4;      // Square lance cross-section
    /**
     * Half-width of the outer beam shaft before scaling, so at scale 1 and full beam the shaft is
     * 0.68 units across.
     */
    private static final float SHAFT_HALF = 0.34F;
    private static final int SLUG_EVERY = 2;          // Firing loader feed interval
    private static final double SLUG_SPEED = 0.16;    // Slug progress along the beam per tick
    private static final int MAX_SLUGS = 10;          // Maximum projectiles in flight
    private static final int INTAKES = 4;         // charge intakes

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * Accent color picked once per instance; pHot and pDeep are derived from it toward white and
     * brushed steel.
     */
    private final int pCol;
    private final int pHot;
    private final int pDeep;

    /**
     * Phase ticks after scaling; each one is forced a minimum number of ticks past the one before,
     * so short durations never merge two phases.
     */
    private final int armTick;
    private final int driveTick;
    private final int chargeStart;
    private final int chargeEnd;
    private final int fireTick;
    private final int hitTick;
    private final int beamEnd;
    private final int ventTick;
    private final int stowTick;

    /**
     * Progress of each slug along the beam, 0 at the muzzle and 1 at the impact point; entries
     * past 1.05 are dropped.
     */
    private final List<Double> slugs = new ArrayList<>();
    /**
     * Charge level in 0..1. It rises from driveTick to chargeEnd, holds at 1 through the beam,
     * then drains by 0.12 per tick after the vent.
     */
    private float charge;
    /**
     * Beam strength. It is set to 1 on every beam tick and multiplied by 0.72 each tick after
     * beamEnd, so it falls below the 0.03 draw threshold about 11 ticks later.
     */
    private float beam;
    /**
     * Muzzle flash level, set to 1 on firing and multiplied by 0.72 every tick from then on; it
     * stays above the 0.04 draw threshold for about 10 ticks.
     */
    private float flash;
    /**
     * Guards the firing burst so it runs on the first beam tick only.
     */
    private boolean fired;

    TechnoBlastFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        pCol = COLOR_WHEEL[rnd.nextInt(COLOR_WHEEL.length)];
        pHot = FxGeometry.lerpColor(pCol, WHITE, 0.6f);
        pDeep = FxGeometry.lerpColor(pCol, BRUSHED_STEEL, 0.5f);

        // Each beat is kept behind the previous one by the max calls. For a 28-tick duration:
        // armTick 5, driveTick max(8, 7)=8, chargeStart max(12, 9)=12, chargeEnd max(18, 13)=18,
        // fireTick 19, hitTick max(20, 14)=20, beamEnd max(28, 20)=28, stowTick max(32, 23)=32.
        armTick = beat(ARM_TICK);
        driveTick = Math.max(armTick + 3, beat(DRIVE_TICK));
        chargeStart = Math.max(driveTick + 4, beat(CHARGE_START));
        chargeEnd = Math.max(chargeStart + 6, beat(CHARGE_END));
        // Firing follows full charge by exactly one tick, so the beam branch in onTick starts on
        // the tick right after the charge branch stops.
        fireTick = chargeEnd + 1;
        hitTick = Math.max(fireTick + 1, beat(HIT_TICK));
        beamEnd = Math.max(hitTick + 8, beat(BEAM_END));
        // The vent begins on the last beam tick, so a slug loaded on that tick is cleared at once.
        ventTick = beamEnd;
        stowTick = Math.max(ventTick + 4, beat(STOW_TICK));
    }

    /**
     * Scales a nominal tick to the real duration, rounding to the nearest tick and never going
     * below 1; at duration 56 every beat equals its nominal value.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /**
     * Point 0.55 behind and 0.22 above the source along the aim, both scaled; deploy smoke, clanks
     * and vent sparks come from here.
     */
    private Vec3 breech() {
        return source.add(dir.scale(-0.55 * scale)).add(0.0, 0.22 * scale, 0.0);
    }

    /**
     * Point 0.26 ahead of and 0.16 above the source, both scaled; the beam, charge glow and flash
     * are anchored here.
     */
    private Vec3 muzzle() {
        return source.add(dir.scale(0.26 * scale)).add(0.0, 0.16 * scale, 0.0);
    }

    /** The square cross-section of the blaster, as two perpendicular axes. */
    private static Vec3[] frameOf(Vec3 axis) {
        // A zero-length axis falls back to up, so normalize never divides by zero.
        Vec3 a = axis.lengthSqr() < 1.0E-9 ? new Vec3(0, 1, 0) : axis.normalize();
        // Up is used as the reference unless the axis is nearly vertical, which keeps the cross
        // product away from zero length.
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        // Both returned vectors are unit length, perpendicular to each other and to the axis.
        return new Vec3[] {u, a.cross(u).normalize()};
    }

    /**
     * Angle 0 gives f[0] and π/2 gives f[1]; other angles give unit directions in between, in the
     * plane of the frame.
     */
    private static Vec3 radial(Vec3[] f, double angle) {
        return f[0].scale(Math.cos(angle)).add(f[1].scale(Math.sin(angle)));
    }

    /** One flat-shaded box: each of its six faces gets its own shade between the dark and base color. */
    private static void slab(VertexConsumer c, Vec3 cam, Vec3 center, Vec3 u, Vec3 v, Vec3 w,
                             double hu, double hv, double hw, int baseColor, int darkColor, float a) {
        Vec3 uu = u.scale(hu);
        Vec3 vv = v.scale(hv);
        Vec3 ww = w.scale(hw);
        Vec3[] p = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Bit 0 of i picks the sign of u, bit 1 the sign of v and bit 2 the sign of w, so the
            // eight indices cover every corner, from -u-v-w at 0 to +u+v+w at 7.
            p[i] = center.add((i & 1) == 0 ? uu.scale(-1) : uu)
                    .add((i & 2) == 0 ? vv.scale(-1) : vv)
                    .add((i & 4) == 0 ? ww.scale(-1) : ww);
        }
        // corner indices per face, and a fixed shade level per face so every side reads apart
        int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 2, 6, 4}, {1, 5, 7, 3}, {2, 3, 7, 6}, {0, 4, 5, 1}};
        // In face order these are the -w, +w, -u, +u, +v and -v sides, so the +v side gets the
        // highest shade and -v the lowest.
        float[] shade = {0.55f, 0.30f, 0.85f, 0.45f, 1.0f, 0.22f};
        for (int i = 0; i < 6; i++) {
            int col = FxGeometry.lerpColor(darkColor, baseColor, shade[i]);
            int[] q = faces[i];
            FxGeometry.quadFace(c, cam,
                    p[q[0]].x, p[q[0]].y, p[q[0]].z,
                    p[q[1]].x, p[q[1]].y, p[q[1]].z,
                    p[q[2]].x, p[q[2]].y, p[q[2]].z,
                    p[q[3]].x, p[q[3]].y, p[q[3]].z,
                    col, a);
        }
    }

    /** A square shaft between two points, shading from the core color at a to the rim color at b. */
    private static void squareShaft(VertexConsumer c, Vec3 cam, Vec3 a, Vec3 b, Vec3[] f,
                                    float half, int core, int rim, float coreA, float rimA) {
        Vec3[] ca = new Vec3[4];
        Vec3[] cb = new Vec3[4];
        // The signs run around the square in order, so corners i and i+1 are neighbours and each
        // pair spans one side.
        int[][] sgn = {{1, 1}, {-1, 1}, {-1, -1}, {1, -1}};
        for (int i = 0; i < 4; i++) {
            // Both ends use the same offset, so the cross-section stays the same size along the
            // whole shaft; no end caps are drawn.
            Vec3 off = f[0].scale(sgn[i][0] * half).add(f[1].scale(sgn[i][1] * half));
            ca[i] = a.add(off);
            cb[i] = b.add(off);
        }
        for (int i = 0; i < 4; i++) {
            Vec3 s0 = ca[i];
            Vec3 s1 = ca[(i + 1) % 4];
            Vec3 e1 = cb[(i + 1) % 4];
            Vec3 e0 = cb[i];
            // Each side quad takes the core color and alpha at end a and the rim color and alpha
            // at end b.
            FxGeometry.quadShaded(c, cam,
                    s0.x, s0.y, s0.z, core, coreA, s1.x, s1.y, s1.z, core, coreA,
                    e1.x, e1.y, e1.z, rim, rimA, e0.x, e0.y, e0.z, rim, rimA);
        }
    }

    /**
     * Charge is updated first. The deploy and charge phases then run and return early; past them,
     * the beam, vent and stow are handled, then slugs move and the flash decays. Because of the
     * early returns, slug movement and flash decay begin only after the charge is full.
     */
    @Override
    protected void onTick() {
        Vec3 bre = breech();
        Vec3 mzl = muzzle();
        if (age <= chargeEnd) {
            // Before driveTick the ratio is negative and clamps to 0. With duration 56, age 18
            // gives (18 - 13) / 13 ≈ 0.38; max(1, ...) keeps the divisor positive.
            charge = Math.min(1.0f, Math.max(0.0f, (float) (age - driveTick) / Math.max(1, chargeEnd - driveTick)));
        } else if (age > ventTick) {
            // Between chargeEnd and ventTick neither branch runs, so charge holds the 1 it reached
            // at chargeEnd.
            charge = Math.max(0.0f, charge - 0.12f);
        }

        // Deploy
        if (age <= chargeStart) {
            gatherSelf(0.85f);
            if (age == 1) {
                sound(bre, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.9f, 0.7f);
                sound(bre, SoundEvents.CHAIN_HIT, 0.7f, 0.7f);
            }
            // Lighter clanks every third tick until the arming tick.
            if (age % 3 == 0 && age < armTick) {
                sound(bre, SoundEvents.CHAIN_HIT, 0.45f, 1.1f + rnd.nextFloat() * 0.5f);
            }
            if (age == armTick) {
                sound(bre, SoundEvents.NETHERITE_BLOCK_PLACE, 0.9f, 0.7f);
                sound(bre, SoundEvents.PISTON_EXTEND, 0.7f, 0.8f);
                traumaNear(0.06f, 18.0);
            }
            if (age == driveTick) {
                sound(bre, SoundEvents.COPPER_HIT, 1.0f, 0.6f);
                sound(bre, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.9f, 0.6f);
                sound(bre, SoundEvents.NETHERITE_BLOCK_PLACE, 0.8f, 0.8f);
                traumaNear(0.08f, 18.0);
            }
            // smoke drifting up around the breech
            if (age % 3 == 0) {
                puff(bre.add(jitter(0.3 * scale)),
                        jitter(0.02).add(0.0, 0.02, 0.0),
                        16 + rnd.nextInt(8), 0.16f, 0.020f, VENT_GRAY, 0.180f);
            }
            return;
        }

        // Charge
        if (age <= chargeEnd) {
            gatherSelf(1.0f);
            // Progress from 0 at chargeStart to 1 at chargeEnd; it raises the pitch of the tick
            // sound, the mote speed and the shake. The constructor keeps the divisor at 6 or more.
            float k = (float) (age - chargeStart) / (chargeEnd - chargeStart);
            if (age == chargeStart + 1) {
                sound(mzl, SoundEvents.BEACON_POWER_SELECT, 0.85f, 1.25f);
                sound(bre, SoundEvents.COPPER_BULB_TURN_ON, 0.7f, 0.8f);
            }
            if (age % 2 == 0) {
                sound(mzl, SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 0.9f + k * 1.0f);
            }
            for (int i = 0; i < 3; i++) {
                Vec3 from = onCasterBody();
                Vec3 pull = mzl.subtract(from);
                // A mote spawned right at the muzzle has no usable pull direction, so it drifts
                // along the aim instead.
                pull = pull.lengthSqr() > 1.0E-6 ? pull.normalize().scale(0.09 + k * 0.11) : dir.scale(0.10);
                mote(from, pull, 9, 0.05f * scale, pHot, pCol, 0.0f, 0.92f);
            }
            traumaNear(0.05f + 0.07f * k, 20.0);
            return;
        }

        // Focused beam
        if (age >= fireTick && age <= beamEnd) {
            beam = 1.0f;
            braceSelf(1.0f);
            pressTarget(0.55f);
            if (!fired) {
                fired = true;
                flash = 1.0f;
                thrustSelf(0.0f);
                sound(mzl, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.62f);
                sound(mzl, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.35f);
                sound(mzl, SoundEvents.BLAZE_SHOOT, 1.0f, 0.55f);
                sound(mzl, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.7f, 1.4f);
                // Muzzle sparks thrown outward and slightly back
                for (int i = 0; i < 18; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                    mote(mzl.add(out.scale(0.2 * scale)),
                            out.scale(0.18 + rnd.nextDouble() * 0.2).add(dir.scale(-0.12)),
                            12 + rnd.nextInt(8), 0.08f * scale, WHITE, FRAME_METAL, 0.010f, 0.93f);
                }
            }
            // keep a train of projectiles loading into the barrel
            if ((age - fireTick) % SLUG_EVERY == 0 && slugs.size() < MAX_SLUGS) {
                slugs.add(0.0);
                sound(bre, SoundEvents.NOTE_BLOCK_BIT.value(), 0.32f, 0.55f);
            }
            // Impact on the target
            if (age == hitTick) {
                strikeTarget(1.6f, React.KNOCKDOWN);
                traumaNear(0.85f, 34.0);
                sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.80f);
                sound(impactPoint, SoundEvents.ANVIL_LAND, 0.8f, 1.25f);
                // a burst of sparks around the aim axis
                for (int i = 0; i < 30; i++) {
                    // Jitter is added before normalizing, so sparks spread off the aim plane while
                    // each direction is still unit length before it is scaled.
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                    mote(impactPoint, out.scale(0.26 + rnd.nextDouble() * 0.36).add(0.0, 0.10, 0.0),
                            16 + rnd.nextInt(12), 0.09f * scale,
                            rnd.nextBoolean() ? pHot : pCol, pDeep, 0.020f, 0.95f);
                }
                // impact dust drifting up
                for (int i = 0; i < 10; i++) {
                    puff(impactPoint.add(jitter(0.5)),
                            jitter(0.04).add(0.0, 0.05, 0.0),
                            26 + rnd.nextInt(14), 0.42f, 0.050f, VENT_GRAY, 0.300f);
                }
            }
            // sparks on the struck body while the beam holds
            if (age > hitTick && age % 2 == 0) {
                mote(onTargetBody(), jitter(0.05), 9, 0.06f * scale, pCol, pDeep, 0.0f, 0.93f);
            }
        } else if (age > beamEnd) {
            // Once firing stops, the beam fades geometrically instead of cutting off.
            beam *= 0.72f;
        }

        // Vent
        if (age == ventTick) {
            // Clears any slugs still in the bore, including one loaded earlier in this same tick.
            slugs.clear();
            sound(bre, SoundEvents.CHAIN_HIT, 1.0f, 1.55f);
            sound(bre, SoundEvents.COPPER_HIT, 0.85f, 1.3f);
            swaySelf(2, 9.0f);
            Vec3 side = dir.cross(UP);
            // When the aim is straight up or down, dir × up is zero, so the x axis serves as the
            // sideways direction.
            side = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
            // sparks spread sideways, back and up from the breech
            for (int i = 0; i < 18; i++) {
                Vec3 out = side.scale((rnd.nextDouble() - 0.5) * 0.50)
                        .add(dir.scale(-0.10 - rnd.nextDouble() * 0.12))
                        .add(0.0, 0.10 + rnd.nextDouble() * 0.10, 0.0);
                mote(bre.add(jitter(0.12 * scale)), out, 14 + rnd.nextInt(8), 0.055f * scale,
                        rnd.nextBoolean() ? pHot : FRAME_METAL, pCol, 0.012f, 0.93f);
            }
        }
        // Vent smoke every second tick for the ten ticks after the vent, five puffs in all.
        if (age > ventTick && age <= ventTick + 10 && age % 2 == 0) {
            puff(bre.add(jitter(0.18 * scale)),
                    jitter(0.02).add(dir.scale(-0.04)).add(0.0, 0.05, 0.0),
                    24 + rnd.nextInt(10), 0.20f, 0.032f, VENT_GRAY, 0.280f);
        }
        if (age == stowTick) {
            sound(bre, SoundEvents.PISTON_CONTRACT, 0.85f, 0.75f);
            sound(bre, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.6f, 1.3f);
        }

        // The 1.05 cutoff lets a slug reach the impact point before it is removed.
        for (int i = 0; i < slugs.size(); i++) {
            slugs.set(i, slugs.get(i) + SLUG_SPEED);
        }
        slugs.removeIf(s -> s > 1.05);
        flash *= 0.72f;
    }

    /**
     * Draws from the state onTick leaves behind: the charge while it is above 0.01, the beam and
     * slugs while beam is above 0.03, the flash, then the impact shapes for twelve ticks after
     * hitTick unless the effect is dying.
     */
    @Override
    protected void renderCore(VertexConsumer c, Vec3 cam, Vector3f cl, Vector3f cu, float t) {
        Vec3 mzl = muzzle();

        if (charge > 0.01f) {
            drawCharge(c, cam, cl, cu, mzl, t);
        }

        if (beam > 0.03f) {
            Vec3 end = impactPoint;
            Vec3[] f = frameOf(dir);
            // At full beam the half-width is SHAFT_HALF × scale; as the beam fades it narrows
            // toward 85% of that.
            float half = SHAFT_HALF * scale * (0.85f + 0.15f * beam);
            // outer shaft and white core
            squareShaft(c, cam, mzl, end, f, half, pCol, pHot, 0.44f * beam * fade, 0.34f * beam * fade);
            // The white core is 38% as wide as the outer shaft.
            squareShaft(c, cam, mzl, end, f, half * 0.38f, WHITE, WHITE, 0.92f * beam * fade, 0.80f * beam * fade);
            // cube projectiles in the bore
            for (double s : slugs) {
                // Progress can reach 1.05, so it is clamped to keep each cube inside the beam.
                float k = (float) Math.max(0.0, Math.min(1.0, s));
                Vec3 nose = mzl.lerp(end, k);
                // The tail sits 0.09 of the beam length behind the nose and is clamped at the
                // muzzle; a 10-unit beam gives cubes 0.9 long.
                Vec3 tail = mzl.lerp(end, Math.max(0.0f, k - 0.09f));
                Vec3 mid = tail.lerp(nose, 0.5);
                // The cube's length runs along dir, with a half-length of at least 0.05; its
                // cross-section is 62% of the shaft half-width.
                slab(c, cam, mid, dir, f[0], f[1],
                        Math.max(0.05, nose.subtract(tail).length() * 0.5), half * 0.62, half * 0.62,
                        WHITE, pCol, 0.90f * beam * fade);
                FxGeometry.disc(c, cam, nose, dir, half * 0.66f, 12, WHITE, pHot,
                        0.95f * beam * fade, 0.25f * beam * fade);
            }
        }

        // muzzle flash
        if (flash > 0.04f) {
            // The flash disc grows as flash decays: at flash 0.72 its radius is (0.7 + 1.5 × 0.28)
            // × scale = 1.12 × scale.
            FxGeometry.disc(c, cam, mzl.add(dir.scale(0.10 * scale)), dir,
                    (0.7f + 1.5f * (1 - flash)) * scale, 4, WHITE, FRAME_METAL,
                    0.85f * flash * fade, 0.0f);
            for (int i = 0; i < 4; i++) {
                // Four shards a quarter turn apart; their outward reach shrinks as flash fades.
                Vec3 out = aroundAim(i * Math.PI * 0.5 + 0.4);
                FxGeometry.shard(c, cam, mzl.add(dir.scale(0.05 * scale)),
                        mzl.add(out.scale(1.5 * scale * flash)).add(dir.scale(0.5 * scale)),
                        0.11f * scale, FRAME_METAL, WHITE, 0.75f * flash * fade);
            }
        }

        // impact: a growing sphere band and a widening ground ring
        if (age >= hitTick && age <= hitTick + 12 && !dying) {
            // k falls from 1 at hitTick to 0 twelve ticks later. Over that time the band radius
            // grows from 0.9 to 2.3 and the ring radius from 1.1 to 5.1, both times scale, while
            // both fade with k.
            float k = 1.0f - (age - hitTick) / 12.0f;
            FxGeometry.sphereBand(c, cam, impactPoint, UP, (0.9f + 1.4f * (1 - k)) * scale,
                    -1.5708f, 1.5708f, 3, 10, pDeep, pHot, 0.30f * k * fade, 0.44f * k * fade);
            FxGeometry.ring(c, cam, ground().x, ground().y + 0.05, ground().z,
                    (1.1f + 4.0f * (1 - k)) * scale, 0.42f * scale, pCol, 0.45f * k * fade, 26);
        }
    }

    /** The charge: intakes converging on the muzzle, glow discs there and a shrinking ring on the ground. */
    private void drawCharge(VertexConsumer c, Vec3 cam, Vector3f cl, Vector3f cu, Vec3 mzl, float t) {
        Vec3[] f = frameOf(dir);
        // Before firing, the intakes follow charge; after firing they retract over four ticks
        // counted from fireTick, while the muzzle discs still follow charge.
        float pull = fired ? Math.max(0.0f, 1.0f - (t - fireTick) / 4.0f) : charge;
        for (int i = 0; i < INTAKES; i++) {
            // intakes fill one after another as the charge grows
            float k = Math.min(1.0f, Math.max(0.0f, pull * INTAKES - i));
            if (k <= 0.01f) {
                continue;
            }
            // The intakes sit at 45°, 135°, 225° and 315°, on the diagonals of the square frame.
            Vec3 out = radial(f, Math.PI * 0.25 + i * Math.PI * 0.5);
            // As an intake fills, its far end moves in from about 0.89 to 0.34 times scale from
            // the muzzle, and it also sits 0.25 × scale behind the muzzle.
            float reach = 1.05f - k * 0.65f;
            Vec3 far = mzl.add(out.scale(0.85 * scale * reach)).subtract(dir.scale(0.25 * scale));
            Vec3 near = mzl.add(out.scale(0.16 * scale));
            // outer segment, then a brighter inner segment near the muzzle
            FxGeometry.segment(c, cam, cl, cu, far, near, 0.05f * scale * k, pCol, 0.55f * k * fade);
            FxGeometry.segment(c, cam, cl, cu, far.lerp(near, 0.55), near, 0.028f * scale * k,
                    pHot, 0.85f * k * fade);
        }
        // glow discs at the muzzle
        FxGeometry.disc(c, cam, mzl.add(dir.scale(0.02 * scale)), dir,
                0.20f * scale * charge, 4, pHot, pCol, 0.60f * charge * fade, 0.18f * charge * fade);
        FxGeometry.disc(c, cam, mzl, dir, 0.11f * scale * charge, 4, WHITE, pDeep,
                0.55f * charge * fade, 0.25f * charge * fade);
        // ground ring around the caster
        Vec3 g = casterGround();
        // The ground ring shrinks from 1.5 to 0.6 times scale as charge goes from 0 to 1.
        FxGeometry.ring(c, cam, g.x, g.y + 0.04, g.z, (1.5f - 0.9f * charge) * scale,
                0.16f * scale, pCol, 0.30f * charge * fade, 26);
    }
}
