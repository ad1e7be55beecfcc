package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Ice fang effect.
 *
 * <p>Two fangs grow at the caster's mouth, lift over the target's head and drop onto
 * two wound points near the top of the target's box. While they are embedded, rime
 * crystals grow around the wounds and frost rings sweep over a sphere around the
 * target; at the shatter tick the fangs break into falling fragments.
 */
final class IceFangFx extends AbstractMoveFx {
    private static final int RIME = 0xFFF2FDFF;
    private static final int ICE = 0xFF9FE4FF;
    private static final int GLACIER = 0xFF3FA0E0;
    private static final int SHADOW_BLUE = 0xFF1E4C7A;
    private static final int FROST_MIST = 0xFF9FC8DC;

    // === ACT ===
    private static final float GROW_END = 0.13f;
    private static final float RAISE_END = 0.34f;
    private static final float EMBED_END = 0.42f;
    private static final float SHATTER_AT = 0.80f;
    private static final float LIFT_START = 0.40f;

    private static final int RING_COUNT = 3;

    private static final int RIME_MAX = 12;

    private static final int FRAG_PER_FANG = 7;
    private static final float FRAG_GRAVITY = 0.028f;
    private static final float FRAG_DRAG = 0.96f;

    private static final class Rime {
        Vec3 norm;
        Vec3 out;
        int born;
        float len;
        float w;
    }

    private static final class Frag {
        Vec3 pos;
        Vec3 vel;
        Vec3 axis;
        double spin;
        float len;
        float w;
        int born;
    }

    private final Entity user;

    private final int growEnd;                      // last tick of the fangs growing at the mouth
    private final int raiseEnd;                     // tick the fangs reach their place above the target
    private final int embedEnd;                     // tick the fangs bite into the target
    private final int shatterTick;
    private final int fragLife;

    /** Rime crystals on the target, anchored in box-normalised coordinates. */
    private final List<Rime> crust = new ArrayList<>();
    private final List<Frag> frags = new ArrayList<>();

    private Vec3 entryL = new Vec3(0.5, 0.9, 0.5);
    private Vec3 entryR = new Vec3(0.5, 0.9, 0.5);

    private float grow;
    private boolean reared, embedded, shattered;

    private float bite, spread, ringFade = 1f;

    /** @param user the caster; when null or removed, a box around {@code source} stands in for it. */
    IceFangFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // At least 2 ticks so the per-tick grow step 1/growEnd never divides by zero or fills in a
        // single tick; e.g. duration 40 gives growEnd 5, raiseEnd 14, embedEnd 17, shatterTick 32.
        this.growEnd = Math.max(2, Math.round(duration * GROW_END));
        this.raiseEnd = Math.round(duration * RAISE_END);
        this.embedEnd = Math.round(duration * EMBED_END);
        this.shatterTick = Math.round(duration * SHATTER_AT);
        // Fragments live at least 8 ticks even when the shatter lands at the very end; with
        // duration 40 and shatterTick 32 this is max(8, 7) = 8.
        this.fragLife = Math.max(8, duration - shatterTick - 1);
    }

    private AABB body() {
        // A 1×1.5 box hanging below the source stands in for a missing caster, so the jaw gap and
        // fang length still have a size to use.
        if (user == null || user.isRemoved()) {
            return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
        }
        return drawnBox(user);
    }

    private double jawGap() {
        return Math.max(0.2, body().getXsize() * 0.26);
    }

    private double fangLength() {
        return Math.max(0.55, body().getYsize() * 0.46);
    }

    /** Radius of the target: half its average box size, at least 0.6. */
    private double bodyRadius() {
        return Math.max(0.6, targetBox.getSize() * 0.5);
    }

    // === BOX-NORMALISED ANCHOR SPACE ===
    // Points on the target are kept as [0,1]^3 coordinates of its live box, so they
    // follow the box as it moves.
    private Vec3 fromBox(Vec3 n) {
        return new Vec3(targetBox.minX + n.x * targetBox.getXsize(),
                targetBox.minY + n.y * targetBox.getYsize(),
                targetBox.minZ + n.z * targetBox.getZsize());
    }

    private Vec3 toBox(Vec3 world) {
        // The 0.001 floor keeps a flat or zero-size box from dividing by zero.
        return new Vec3((world.x - targetBox.minX) / Math.max(0.001, targetBox.getXsize()),
                (world.y - targetBox.minY) / Math.max(0.001, targetBox.getYsize()),
                (world.z - targetBox.minZ) / Math.max(0.001, targetBox.getZsize()));
    }

    /** The point at normalised coordinate {@code norm}, snapped onto the box face that
     *  {@code out} points through most strongly and pushed slightly outside it. */
    private Vec3 faceAnchor(Vec3 norm, Vec3 out) {
        Vec3 p = fromBox(norm);
        double ax = Math.abs(out.x), ay = Math.abs(out.y), az = Math.abs(out.z);
        if (ax >= ay && ax >= az) {
            return new Vec3(out.x > 0 ? targetBox.maxX + 0.03 : targetBox.minX - 0.03, p.y, p.z);
        } else if (ay >= az) {
            return new Vec3(p.x, out.y > 0 ? targetBox.maxY + 0.03 : targetBox.minY - 0.03, p.z);
        }
        return new Vec3(p.x, p.y, out.z > 0 ? targetBox.maxZ + 0.03 : targetBox.minZ - 0.03);
    }

    /** Where a fang will bite: near the top of the target, offset sideways by side and
     *  pulled back toward the caster. */
    private Vec3 predictEntry(int side) {
        // The entry is moved sideways by a quarter of the box width and pulled back toward the
        // caster, so the two fangs land apart on the near side of the head.
        Vec3 lateral = aroundAim(0.0);
        return new Vec3(targetCenter.x, targetBox.maxY - targetBox.getYsize() * 0.14, targetCenter.z)
                .add(lateral.scale(side * targetBox.getXsize() * 0.24))
                .subtract(dir.scale(targetBox.getXsize() * 0.16));
    }

    /** Entry normalised by side: side < 0 is -lateral, side > 0 is +lateral. */
    private Vec3 entryNorm(int side) {
        return side < 0 ? entryL : entryR;
    }

    /** {@link #entryNorm(int)} placed on the target's <em>current</em> box. */
    private Vec3 wound(int side) {
        return fromBox(entryNorm(side));
    }

    /** Fang root at the caster's mouth, spread sideways by the jaw gap. */
    private Vec3 mouthBase(int side) {
        return mouth().add(aroundAim(0.0).scale(side * jawGap())).add(0, fangLength() * 0.3, 0);
    }

    private Vec3 mouthTip(int side) {
        return mouthBase(side).add(dir.scale(fangLength() * 0.34)).subtract(0, fangLength() * 1.05, 0);
    }

    /** The fang embedded at the target's <em>current</em> wound, root above it and tip below. */
    private Vec3 stuckBase(int side) {
        return wound(side).add(0, fangLength() * 0.88, 0).subtract(dir.scale(fangLength() * 0.2));
    }

    private Vec3 stuckTip(int side) {
        return wound(side).subtract(0, targetBox.getYsize() * 0.2, 0);
    }

    /** The fang held upright above the target's head before the drop. */
    private Vec3 apexBase(int side) {
        Vec3 s = stuckBase(side);
        return new Vec3(s.x, targetCenter.y + targetBox.getYsize() * 0.9 + fangLength(), s.z);
    }

    private Vec3 apexTip(int side) {
        return apexBase(side).subtract(0, fangLength(), 0);
    }

    /** Smoothstep from the mouth to the apex, starting part way into the raise. */
    private float lift(float t) {
        float from = raiseEnd * LIFT_START;
        if (t <= from) {
            return 0f;
        }
        // The divisor is kept at least 1 so a short raise cannot divide by zero; k runs 0..1 from
        // 40% of raiseEnd to raiseEnd and is smoothstepped.
        float k = Math.min(1f, (t - from) / Math.max(1f, raiseEnd - from));
        return k * k * (3f - 2f * k);
    }

    /** 0 at the raise, 1 at the bite — drives the fangs down onto the wounds. */
    private float descent(float t) {
        if (t <= raiseEnd) {
            return 0f;
        }
        // Squared, so the drop starts slow and hits hardest at the bite; the max(1) guards
        // embedEnd equal to raiseEnd.
        float k = Math.min(1f, (t - raiseEnd) / Math.max(1f, embedEnd - raiseEnd));
        return k * k;
    }

    /** A vertical drop from the apex height down to the embedded position. */
    private static Vec3 drop(Vec3 apex, Vec3 stuck, float k) {
        return new Vec3(stuck.x, apex.y + (stuck.y - apex.y) * k, stuck.z);
    }

    private Vec3 liveBase(int side, float t) {
        float d = descent(t);
        // Once descent is positive the fang falls straight down from the apex; before that it
        // travels from the mouth toward the apex. Both ends sit at the apex when d is 0, so the
        // switch does not jump.
        return d > 0f ? drop(apexBase(side), stuckBase(side), d)
                : mouthBase(side).lerp(apexBase(side), lift(t));
    }

    private Vec3 liveTip(int side, float t) {
        float d = descent(t);
        return d > 0f ? drop(apexTip(side), stuckTip(side), d)
                : mouthTip(side).lerp(apexTip(side), lift(t));
    }

    @Override
    protected void onTick() {
        AABB box = body();
        net.minecraft.world.phys.Vec3 center = box.getCenter();

        // Refresh the bite point until it latches. Everything else re-derives from the
        // live target box every tick.
        if (!embedded) {
            entryL = toBox(predictEntry(-1));
            entryR = toBox(predictEntry(1));
        }

        // GROW-IN — the fangs form at the caster's mouth.
        if (age <= growEnd) {
            if (age == 1) {
                sound(center, SoundEvents.POWDER_SNOW_BREAK, 0.8f, 1.1f);
                sound(center, SoundEvents.GLASS_PLACE, 0.5f, 1.6f);
            }
            grow = Math.min(1f, grow + 1f / growEnd);
            gatherSelf(0.6f);
            for (int side = -1; side <= 1; side += 2) {
                mote(mouthTip(side).add(jitter(0.1)), jitter(0.015).add(0, -0.01, 0),
                        10, 0.045f * scale, RIME, ICE, 0.004f, 0.96f);
            }
            if (age % 2 == 0) {
                puff(mouth().add(dir.scale(0.2)).add(jitter(0.18)), dir.scale(0.03).add(0, -0.01, 0),
                        18 + rnd.nextInt(8), 0.22f, 0.03f, FROST_MIST, 0.2f);
            }
        }

        // RAISE — the fangs lift over the target's head.
        if (age > growEnd && age <= raiseEnd) {
            grow = 1f;
            if (!reared) {
                reared = true;
                sound(center, SoundEvents.BREEZE_JUMP, 0.7f, 0.6f);
                sound(center, SoundEvents.POWDER_SNOW_STEP, 0.6f, 0.7f);
            }
            for (int side = -1; side <= 1; side += 2) {
                mote(liveTip(side, age).add(jitter(0.12)),
                        new Vec3(0, -0.06, 0).add(jitter(0.02)),
                        14 + rnd.nextInt(8), 0.05f * scale, ICE, RIME, 0.012f, 0.97f);
            }
            if (age % 4 == 0) {
                sound(center, SoundEvents.POWDER_SNOW_STEP, 0.4f, 0.55f + rnd.nextFloat() * 0.25f);
            }
        }

        // LOCK-ON — the descent bites.
        if (age > raiseEnd && age < embedEnd) {
            if (age == raiseEnd + 1) {
                sound(center, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 0.55f);
                sound(targetCenter, SoundEvents.POWDER_SNOW_BREAK, 0.5f, 0.85f);
            }
            for (int side = -1; side <= 1; side += 2) {
                mote(liveTip(side, age).add(jitter(0.1)), new Vec3(0, -0.14, 0).add(jitter(0.03)),
                        10 + rnd.nextInt(6), 0.055f * scale, RIME, ICE, 0.008f, 0.96f);
            }
        }

        // EMBED — both jaws bite in.
        if (age >= embedEnd && !embedded) {
            embedded = true;
            bite = 1f;
            sound(impactPoint, SoundEvents.EVOKER_FANGS_ATTACK, 1f, 0.7f);
            sound(impactPoint, SoundEvents.GLASS_BREAK, 0.9f, 0.7f);
            sound(impactPoint, SoundEvents.PLAYER_HURT_FREEZE, 0.8f, 0.9f);
            traumaNear(0.5f, 26);
            strikeTarget(1f, React.FREEZE);
            headbuttSelf(0f);
            for (int side = -1; side <= 1; side += 2) {
                Vec3 w = wound(side);
                for (int i = 0; i < 12; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                    mote(w, out.scale(0.14 + rnd.nextDouble() * 0.22).add(0, 0.12, 0),
                            16 + rnd.nextInt(10), 0.06f * scale,
                            rnd.nextBoolean() ? RIME : ICE, GLACIER, 0.02f, 0.95f);
                }
                for (int i = 0; i < 5; i++) {
                    puff(w.add(jitter(0.28)), jitter(0.025).add(0, 0.02, 0),
                            26 + rnd.nextInt(10), 0.30f, 0.035f, FROST_MIST, 0.28f);
                }
            }
        }

        // CRUST — rime grows around both wounds while the fangs are held in.
        if (embedded && !shattered) {
            pressTarget(0.45f);
            // spread reaches 1 exactly at the shatter tick; the floor of 2 avoids division by zero
            // when shatterTick equals embedEnd.
            spread = Math.min(1f, spread + 1f / Math.max(2, shatterTick - embedEnd));
            // Crystals are added on every other tick up to RIME_MAX, so the crust stops growing
            // even if the embed phase is long.
            if (age % 2 == 0 && crust.size() < RIME_MAX) {
                growCrust();
            }
            if (age % 4 == 0) {
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.3f, 0.55f + rnd.nextFloat() * 0.2f);
            }
        }

        // SHATTER — fangs and crystals break apart.
        if (age >= shatterTick && !shattered) {
            shattered = true;
            sound(targetCenter, SoundEvents.GLASS_BREAK, 1f, 0.9f);
            sound(targetCenter, SoundEvents.GLASS_BREAK, 0.7f, 1.5f);
            sound(targetCenter, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.6f, 1.2f);
            sound(targetCenter, SoundEvents.POWDER_SNOW_BREAK, 0.8f, 0.8f);
            traumaNear(0.3f, 24);
            for (int side = -1; side <= 1; side += 2) {
                burstFang(side);
            }
            for (Rime r : crust) {
                Vec3 at = faceAnchor(r.norm, r.out);
                for (int i = 0; i < 2; i++) {
                    mote(at, r.out.scale(0.12 + rnd.nextDouble() * 0.14).add(0, 0.08, 0),
                            14 + rnd.nextInt(8), 0.045f * scale, RIME, ICE, 0.022f, 0.96f);
                }
            }
            // Crystals are cleared after their burst so the render loop stops drawing them once
            // they have broken.
            crust.clear();
        }

        // The spreading rings decay by 10% per tick after the shatter and stop drawing below 0.04,
        // about 31 ticks later.
        if (shattered) {
            ringFade *= 0.9f;
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.GLASS_BREAK, 0.22f, 1.7f + rnd.nextFloat() * 0.3f);
            }
        }

        advanceFrags();
        // The bite ring decays by 14% per tick after the embed sets it to 1; it is drawn growing
        // and fading until it drops below 0.03.
        bite *= 0.86f;
    }

    // === THE CRYSTAL FORMATION ===

    /** Adds one rime crystal near a randomly chosen wound, pointing away from the box centre. */
    private void growCrust() {
        Rime r = new Rime();
        Vec3 base = entryNorm(rnd.nextBoolean() ? 1 : -1);
        // Scattered sideways and downward from the bite point, in box coordinates so it
        // stays in place on the target as it moves.
        r.norm = new Vec3(clamp01(base.x + (rnd.nextDouble() - 0.5) * 0.55),
                clamp01(base.y - rnd.nextDouble() * 0.45),
                clamp01(base.z + (rnd.nextDouble() - 0.5) * 0.55));
        Vec3 out = new Vec3(r.norm.x - 0.5, r.norm.y - 0.5, r.norm.z - 0.5);
        // A crystal at the exact box centre has no outward direction, so it points straight up
        // instead of normalising a near-zero vector.
        r.out = out.lengthSqr() < 1e-4 ? new Vec3(0, 1, 0) : out.normalize();
        r.born = age;
        r.len = (float) ((0.16 + rnd.nextDouble() * 0.22) * Math.max(0.8, targetBox.getYsize() * 0.55));
        r.w = 0.05f + rnd.nextFloat() * 0.04f;
        crust.add(r);
    }

    private static double clamp01(double v) {
        // Anchors are kept in 0.05..0.95 so crystals stay inside the box faces rather than on its
        // edges or corners.
        return v < 0.05 ? 0.05 : Math.min(v, 0.95);
    }

    private void burstFang(int side) {
        Vec3 base = stuckBase(side);
        Vec3 tip = stuckTip(side);
        for (int i = 0; i < FRAG_PER_FANG; i++) {
            Frag f = new Frag();
            double t = (i + 0.5) / FRAG_PER_FANG;
            f.pos = base.lerp(tip, t);
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.35)).normalize();
            f.vel = out.scale(0.10 + rnd.nextDouble() * 0.14).add(0, 0.12 + rnd.nextDouble() * 0.10, 0);
            f.axis = jitter(1.0).normalize();
            f.spin = (rnd.nextDouble() - 0.5) * 0.5;
            f.len = (float) (fangLength() * (0.18 + rnd.nextDouble() * 0.16));
            f.w = 0.045f + rnd.nextFloat() * 0.035f;
            f.born = age;
            frags.add(f);
        }
        for (int i = 0; i < 10; i++) {
            mote(base.lerp(tip, rnd.nextDouble()), jitter(0.16).add(0, 0.08, 0),
                    14 + rnd.nextInt(10), 0.055f * scale, RIME, ICE, 0.024f, 0.95f);
        }
    }

    private void advanceFrags() {
        // Fragments come to rest slightly above the target's feet, which also move with the
        // target's box.
        double floor = targetBox.minY + 0.06;
        for (Iterator<Frag> it = frags.iterator(); it.hasNext(); ) {
            Frag f = it.next();
            f.vel = f.vel.add(0, -FRAG_GRAVITY, 0).scale(FRAG_DRAG);
            f.pos = f.pos.add(f.vel);
            if (f.pos.y < floor) {
                f.pos = new Vec3(f.pos.x, floor, f.pos.z);
                // On landing, vertical speed is dropped and sideways speed halved, so the shards
                // slide and settle instead of bouncing.
                f.vel = new Vec3(f.vel.x * 0.5, 0, f.vel.z * 0.5);
            }
            // Removal uses whole ticks while rendering fades by the partial tick, so a shard is
            // already fully faded when it is removed.
            if (age - f.born > fragLife) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float d = descent(t);

        // === THE FANGS ===
        if (grow > 0.02f && !shattered) {
            float w = 0.13f * scale * grow;
            for (int side = -1; side <= 1; side += 2) {
                Vec3 base = liveBase(side, t);
                Vec3 tip = liveTip(side, t);
                // The fang is drawn from its base only out to the grown fraction, so during the
                // grow phase it extends from the root toward the tip.
                Vec3 grown = base.lerp(tip, grow);
                FxGeometry.shard(buffer, cam, base, grown, w, GLACIER, RIME, 0.8f * fade);
                FxGeometry.shard(buffer, cam, base, grown, w * 0.42f, ICE, RIME, 0.95f * fade);
                // The wound the jaws have pierced as the descent passes.
                if (d > 0.5f) {
                    Vec3 wound = wound(side);
                    FxGeometry.sphereBand(buffer, cam, wound, new Vec3(0, 1, 0),
                            (float) (bodyRadius() * 0.3 * d), -0.25f, 1.4f, 2, 9,
                            GLACIER, RIME, 0.45f * fade, 0.7f * fade);
                }
            }
        }

        if (bite > 0.03f) {
            for (int side = -1; side <= 1; side += 2) {
                Vec3 wound = wound(side);
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, wound,
                        (0.25f + (1f - bite) * 1.1f) * scale, 0.14f * scale, RIME,
                        0.7f * bite * fade, 22);
            }
        }

        // === THE CRYSTALLISATION SPREADING ===
        // Bands on a sphere around the target, sweeping from the wound latitude toward the
        // equator and fading as they go.
        if (spread > 0.02f && ringFade > 0.04f) {
            // Start latitude taken from the live wound height.
            double dy = (wound(-1).y + wound(1).y) * 0.5 - targetCenter.y;
            // Clamping dy/radius to ±0.95 keeps asin defined when the wound sits outside the
            // sphere, e.g. a tall box whose wound height exceeds bodyRadius; the start latitude
            // stays within about ±72 degrees.
            float woundLat = (float) Math.asin(Math.max(-0.95, Math.min(0.95, dy / bodyRadius())));
            for (int i = 0; i < RING_COUNT; i++) {
                // Rings are spaced a third of a cycle apart and wrap with % 1; spread goes from 0
                // to 1 over the embed, so each ring sweeps about 1.6 times from wound latitude
                // down to the equator, fading as phase nears 1.
                float phase = (spread * 1.6f + i / (float) RING_COUNT) % 1f;
                float lat = woundLat * (1f - phase);
                float a = 0.5f * (1f - phase) * ringFade * fade;
                if (a <= 0.02f) {
                    continue;
                }
                FxGeometry.sphereBand(buffer, cam, targetCenter, new Vec3(0, 1, 0),
                        (float) bodyRadius(), lat - 0.22f, lat, 2, 12,
                        ICE, RIME, a, a * 0.6f);
            }
        }

        // === THE CRYSTALS ===
        // Each crystal grows out of its box face over four ticks.
        for (Rime r : crust) {
            // Partial ticks make the 4-tick growth smooth; crystals born in this tick can have g ≤
            // 0 and are skipped.
            float g = Math.min(1f, (t - r.born) / 4f);
            if (g <= 0f) {
                continue;
            }
            Vec3 base = faceAnchor(r.norm, r.out);
            FxGeometry.shard(buffer, cam, base, base.add(r.out.scale(r.len * g * scale)),
                    r.w * scale * g, GLACIER, RIME, 0.72f * fade);
        }

        // === THE SHARDS ===
        for (Frag f : frags) {
            float life = 1f - (t - f.born) / fragLife;
            if (life <= 0f) {
                continue;
            }
            // The shard's axis spun about the vertical.
            double a = f.spin * (age - f.born);
            double ca = Math.cos(a);
            double sa = Math.sin(a);
            Vec3 axis = new Vec3(f.axis.x * ca - f.axis.z * sa, f.axis.y,
                    f.axis.x * sa + f.axis.z * ca);
            FxGeometry.shard(buffer, cam, f.pos, f.pos.add(axis.scale(f.len * scale)),
                    f.w * scale, ICE, RIME, 0.85f * life * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The shadow inside the body shows only while the fangs are embedded, from the bite until
        // the shatter.
        if (!embedded || shattered) {
            return;
        }
        // The jaws biting in — shadow collecting where they're driven into the body.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 base = stuckBase(side);
            Vec3 tip = stuckTip(side);
            FxGeometry.cylinder(fog, cam, base, tip, 0.055f * scale, 0.012f * scale, 6,
                    SHADOW_BLUE, GLACIER, 0.45f * fade, 0.20f * fade);
        }
    }
}
