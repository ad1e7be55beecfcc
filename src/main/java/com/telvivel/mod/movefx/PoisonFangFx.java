/*
 * Animates a two-fang poison bite on a tick timeline whose phase boundaries are fixed fractions of
 * the inherited duration. onTick advances the simulation. It re-predicts the two wound points
 * until the fangs sink, plays one-shot sounds as each phase begins, and spawns drops, puddles,
 * veins and blisters into four capped lists. renderCore and renderDark only read that state, and
 * recompute fang positions each frame from sink and pullOut at the frame time t. Wounds, veins and
 * blister anchors are kept in the target's normalized box coordinates and mapped back through
 * fromBox when used, so they are placed against whatever targetBox holds at that moment.
 */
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
 * POISON fang move: two hollow fangs grow out of the user's mouth, drive into the
 * target and sink into two wounds. While they are in, venom veins spread over the
 * target and blisters swell on its body; venom drips from the fangs and wounds and
 * lands in fading puddles. The fangs then pull free. The dark layer draws a shadow
 * along both fangs.
 */
final class PoisonFangFx extends AbstractMoveFx {

    private static final int VENOM = 0xFFB44BFF;
    private static final int DEEP_VIOLET = 0xFF4A1070;
    private static final int TOXIC = 0xFF7CE84A;
    private static final int PALE_LILAC = 0xFFE8D0FF;
    private static final int BILE = 0xFF2A1038;

    /**
     * Phase boundaries as fractions of duration. For a 60-tick move the constructor yields form
     * end 10, drive end 25, sink end 38 and spread end 50, and pull-out finishes at 55.2.
     */
    private static final float FORM_END = 0.17f;
    private static final float DRIVE_END = 0.42f;
    private static final float SINK_END = 0.63f;
    private static final float SPREAD_END = 0.83f;
    private static final float PULSE_PERIOD = 5f;
    /**
     * Sink value at which contact fires. Through the smoothstep in sink this is reached about 57%
     * of the way from driveEnd to sinkEnd, which is tick 33 in the 60-tick example.
     */
    private static final float CONTACT_SINK = 0.6f;
    private static final float PULLOUT_END = 0.92f;
    private static final double FACE_STANDOFF = 0.1;
    /**
     * Caps on live drops, puddles, veins and blisters. Extra drips, veins and blisters are
     * skipped, while a new puddle evicts the oldest one.
     */
    private static final int DROP_MAX = 10;
    private static final int SPLAT_MAX = 8;
    private static final int VEIN_MAX = 12;
    private static final int BUBBLE_MAX = 10;
    private static final int BUBBLE_LIFE = 22;
    /**
     * Gravity is added to velocity each tick. A wound drop starting at 0.12 downward falls 0.12·n
     * + 0.01·n(n+1) blocks in n ticks (jitter aside), which is about 1.14 over the 6 ticks before
     * the end when wound drips stop.
     */
    private static final float DROP_GRAVITY = 0.02f;
    private static final int DRIP_FALL_TICKS = 6;
    private static final double WOUND_DRIP_SPEED = 0.12;

    private final Entity user;
    private final int formEnd;
    private final int driveEnd;
    private final int sinkEnd;
    private final int spreadEnd;
    /**
     * Puddle lifetime in ticks. It is used both to fade puddles in renderCore and to remove them
     * in onTick.
     */
    private final int splatLife;

    /**
     * A falling drop in world coordinates. floorY is the height where it turns into a puddle, and
     * born is the age at which it was spawned.
     */
    private static final class Drop {
        Vec3 pos;
        Vec3 vel;
        double floorY;
        int born;
    }

    private static final class Splat {
        Vec3 at;
        float radius;
        int born;
    }

    /**
     * from and to are normalized target-box coordinates. The seed is stored so the bolt is drawn
     * with the same seed on every frame.
     */
    private static final class Vein {
        Vec3 from;
        Vec3 to;
        long seed;
        int born;
    }

    /**
     * norm is an anchor in box coordinates, and out is the unit direction from the box centre to
     * that anchor.
     */
    private static final class Bubble {
        Vec3 norm;
        Vec3 out;
        float radius;
        int born;
    }

    private final List<Drop> drops = new ArrayList<>();
    private final List<Splat> splats = new ArrayList<>();
    private final List<Vein> veins = new ArrayList<>();
    private final List<Bubble> bubbles = new ArrayList<>();

    // wound points in TARGET normalized box coords, re-predicted until the fangs sink
    private Vec3 entryL = new Vec3(0.35, 0.6, 0.5);
    private Vec3 entryR = new Vec3(0.65, 0.6, 0.5);

    /**
     * grow is the drawn fraction of fang length. running and spreading make their phase sounds
     * play once. lastPulse starts at -1 so the first sunk tick counts as a new pulse. mark is a
     * flash set to 1 at contact.
     */
    private float grow;
    private boolean running;
    private boolean sunk;
    private boolean spreading;
    private int lastPulse = -1;
    private float mark;

    PoisonFangFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // formEnd is kept at 2 or more because onTick divides by it for the grow step. splatLife
        // is kept at 20 ticks or more.
        this.formEnd = Math.max(2, Math.round(duration * FORM_END));
        this.driveEnd = Math.round(duration * DRIVE_END);
        this.sinkEnd = Math.round(duration * SINK_END);
        this.spreadEnd = Math.round(duration * SPREAD_END);
        this.splatLife = Math.max(20, duration - formEnd);
    }

    /**
     * Without a live user, a 1×1.5×1 box is built around source, reaching 1 block below it and 0.5
     * above it.
     */
    private AABB body() {
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /**
     * Jaw sizes come from the user's box, with floors so a tiny or absent user still gets visible
     * fangs. jawDrop is negative, so the fang bases sit below the mouth.
     */
    private double jawGap() {
        return Math.max(0.18, body().getXsize() * 0.24);
    }

    private double jawDrop() {
        return -Math.max(0.1, body().getYsize() * 0.1);
    }

    private double fangLength() {
        return Math.max(0.5, body().getXsize() * 0.7);
    }

    /**
     * The fangs sink 26% of the target's width past the wound point along dir.
     */
    private double maxDepth() {
        return targetBox.getXsize() * 0.26;
    }

    /**
     * Half of the box's getSize, with a floor of 0.6. It scales wound rings, bite holes and
     * blister offsets.
     */
    private double bodyRadius() {
        return Math.max(0.6, targetBox.getSize() * 0.5);
    }

    /**
     * Maps each axis from [0,1] onto the target box. It is the inverse of toBox.
     */
    private Vec3 fromBox(Vec3 n) {
        return new Vec3(
                targetBox.minX + n.x * targetBox.getXsize(),
                targetBox.minY + n.y * targetBox.getYsize(),
                targetBox.minZ + n.z * targetBox.getZsize());
    }

    /**
     * Each box size is clamped to 0.001 so a flat box does not divide by zero; points on a
     * degenerate axis then get large coordinates rather than NaN.
     */
    private Vec3 toBox(Vec3 world) {
        return new Vec3(
                (world.x - targetBox.minX) / Math.max(0.001, targetBox.getXsize()),
                (world.y - targetBox.minY) / Math.max(0.001, targetBox.getYsize()),
                (world.z - targetBox.minZ) / Math.max(0.001, targetBox.getZsize()));
    }

    private Vec3 facePoint() {
        // Stepped back 0.1 from impactPoint against dir, so the wounds sit just in front of the
        // surface.
        return impactPoint.subtract(dir.scale(FACE_STANDOFF));
    }

    /** Where a fang meets the target's facing surface. */
    private Vec3 predictEntry(int side) {
        // Each fang enters 18% of the target width to the left or right along aroundAim(0). For a
        // 0.6-wide target, that is 0.108 either side.
        return facePoint().add(aroundAim(0).scale(side * targetBox.getXsize() * 0.18));
    }

    private Vec3 wound(int side) {
        return fromBox(side < 0 ? entryL : entryR);
    }

    private Vec3 fangBase(int side) {
        return mouth().add(aroundAim(0).scale(side * jawGap())).add(0, jawDrop(), 0);
    }

    /** 0 = fangs out, 1 = fangs fully sunk into the target. Smoothly eased. */
    private float sink(float t) {
        // Before driveEnd the fangs stay free. After it, the linear ramp k is eased by 3k²−2k³.
        // With driveEnd 25 and sinkEnd 38, t = 31.5 gives k = 0.5 and sink 0.5. Dividing by at
        // least 1 keeps equal boundaries safe.
        if (t <= driveEnd) {
            return 0;
        }
        float k = Math.min(1f, (t - driveEnd) / Math.max(1f, sinkEnd - driveEnd));
        return k * k * (3f - 2f * k);
    }

    private float pullOut(float t) {
        if (t <= spreadEnd) {
            return 0;
        }
        // Linear ramp from spreadEnd to 92% of duration. With 60 ticks, t = 52.6 gives
        // (52.6−50)/5.2 = 0.5.
        return Math.min(1f, (t - spreadEnd) / Math.max(1f, duration * PULLOUT_END - spreadEnd));
    }

    /** Fang tip position given sink/pull state. */
    private Vec3 fangTip(int side, float s, float out) {
        // The free tip points forward and down from the jaw. The tip blends toward the point
        // beyond the wound by s, then back toward the free point by out, so pull-out retraces the
        // sink path.
        Vec3 free = fangBase(side).add(dir.scale(fangLength())).add(0, -fangLength() * 0.3, 0);
        Vec3 sunkTo = wound(side).add(dir.scale(maxDepth()));
        Vec3 at = free.lerp(sunkTo, s);
        return out > 0 ? at.lerp(free, out) : at;
    }

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 center = box.getCenter();
        // Sampled once at the integer age; the contact, sunk and pull-out checks below all use
        // these values.
        float s = sink(age);
        float out = pullOut(age);

        // Re-aim wounds from the live attack point until the fangs go in.
        if (!sunk) {
            // Once sunk is set, the wounds are frozen in box coordinates so veins and drips keep
            // using the same spots.
            entryL = toBox(predictEntry(-1));
            entryR = toBox(predictEntry(1));
        }

        // ---- form: fangs grow out of the mouth, venom drips from the tips ----
        if (age <= formEnd) {
            if (age == 1) {
                sound(center, SoundEvents.SLIME_SQUISH, 0.6f, 0.65f);
                sound(center, SoundEvents.BREWING_STAND_BREW, 0.5f, 0.8f);
            }
            // Each form tick adds 1/formEnd, so with formEnd 10 the fangs reach full length on the
            // tenth tick.
            grow = Math.min(1f, grow + 1f / formEnd);
            gatherSelf(0.5f);
            if (age % 2 == 0) {
                // Tip drips fall to just above the user's floor, not the target's.
                drip(fangTip(rnd.nextBoolean() ? 1 : -1, 0, 0), box.minY + 0.04);
            }
        }

        // ---- drive: the fangs lunge, venom keeps dripping ----
        if (age > formEnd && age <= driveEnd) {
            // Forces full length in case the form phase ended before grow reached 1.
            grow = 1f;
            if (!running) {
                running = true;
                sound(center, SoundEvents.WOLF_GROWL, 0.6f, 0.5f);
                sound(center, SoundEvents.PHANTOM_SWOOP, 0.6f, 0.6f);
            }
            if (age % 3 == 0) {
                drip(fangTip(rnd.nextBoolean() ? 1 : -1, 0, 0), box.minY + 0.04);
            }
            if (age % 2 == 0) {
                float fr = 0.22f;
                puff(center.subtract(dir.scale(0.3)).add(jitter(fr)), dir.scale(-0.04).add(0, 0.02, 0),
                        20 + rnd.nextInt(8), 0.24f, 0.03f, BILE, 0.22f);
            }
        }

        // ---- THE CONTACT — the fangs bite into the real body ----
        if (!sunk && s >= CONTACT_SINK) {
            // Runs once, on the first tick s reaches CONTACT_SINK. This can be during the drive
            // phase itself, because sink rises from driveEnd onward.
            sunk = true;
            mark = 1f;
            sound(impactPoint, SoundEvents.SLIME_ATTACK, 0.9f, 0.6f);
            sound(impactPoint, SoundEvents.HONEY_DRINK, 0.8f, 0.7f);
            sound(impactPoint, SoundEvents.SLIME_SQUISH, 0.7f, 0.45f);
            traumaNear(0.25f, 22);
            strikeTarget(0.9f, AbstractMoveFx.React.WOOZY);
            headbuttSelf(0f);
            // opening venom burst radiating from both wounds
            for (int side = -1; side <= 1; side += 2) {
                for (int i = 0; i < 8; i++) {
                    // Eight motes per wound, sixteen in all, in random directions around the aim
                    // with a slight upward bias.
                    Vec3 v = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                    mote(wound(side), v.scale(0.1 + rnd.nextDouble() * 0.16).add(0, 0.06, 0),
                            18 + rnd.nextInt(10), 0.055f * scale, VENOM, DEEP_VIOLET, 0.014f, 0.96f);
                }
            }
        }

        // ---- sunk: hold the target while the fangs stay in ----
        if (sunk && out <= 0) {
            pressTarget(0.5f);
            // rhythmic pulse sounds, rising in pitch
            int pulse = (int) ((age - driveEnd) / PULSE_PERIOD);
            if (pulse != lastPulse) {
                lastPulse = pulse;
                sound(targetCenter, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.45f, 0.75f + Math.min(0.6f, pulse * 0.08f));
            }
        }
        if (age > sinkEnd && age <= spreadEnd) {
            if (!spreading) {
                spreading = true;
                sound(targetCenter, SoundEvents.SPLASH_POTION_BREAK, 0.7f, 0.7f);
                sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.8f, 0.4f);
                sound(targetCenter, SoundEvents.BREWING_STAND_BREW, 0.6f, 0.6f);
                traumaNear(0.4f, 24);
            }
            // At most one vein per tick until the cap of 12, so a spread phase shorter than 12
            // ticks leaves fewer veins.
            if (veins.size() < VEIN_MAX) {
                growVein();
            }
            if (age % 2 == 0 && bubbles.size() < BUBBLE_MAX) {
                blister();
            }
            if (age % 3 == 0) {
                mote(onTargetBody(), new Vec3(0, 0.04, 0).add(jitter(0.02)),
                        16, 0.05f * scale, TOXIC, VENOM, -0.002f, 0.96f);
            }
        }
        // Wound drips stop 6 ticks before the end so late drops have time to fall before the move
        // finishes.
        if (sunk && age > sinkEnd && age % 3 == 0 && age < duration - DRIP_FALL_TICKS) {
            // drops falling from the wounds
            Vec3 w = wound(rnd.nextBoolean() ? 1 : -1);
            drip(w, targetBox.minY + 0.04, WOUND_DRIP_SPEED);
        }

        // ---- pull out: fangs withdraw, a few more blisters ----
        if (out > 0) {
            if (age % 4 == 0 && bubbles.size() < BUBBLE_MAX) {
                blister();
            }
            // spreadEnd+1 is the first tick on which out is above zero.
            if (age == spreadEnd + 1) {
                sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.5f, 0.9f);
            }
        }

        // Drops move and may land before puddles and blisters are expired, so a puddle created
        // this tick survives the removeIf.
        advanceDrops();
        splats.removeIf(sp -> age - sp.born > splatLife);
        bubbles.removeIf(b -> age - b.born > BUBBLE_LIFE);
        // Decays the contact flash, e.g. 1 → 0.35 after 10 ticks, which dims the wound ring from
        // alpha 0.7 toward 0.35.
        mark *= 0.9f;
    }

    /** A venom drop peels off {@code at} and falls to {@code floorY}. */
    private void drip(Vec3 at, double floorY) {
        drip(at, floorY, 0.02);
    }

    private void drip(Vec3 at, double floorY, double speed) {
        // When full, the new drop is dropped silently and no sound plays.
        if (drops.size() >= DROP_MAX) {
            return;
        }
        Drop d = new Drop();
        d.pos = at.add(jitter(0.05));
        d.vel = new Vec3(0, -speed, 0).add(jitter(0.012));
        d.floorY = floorY;
        d.born = age;
        drops.add(d);
        // Roughly one drip in three makes a sound.
        if (rnd.nextInt(3) == 0) {
            sound(at, SoundEvents.BEEHIVE_DRIP, 0.35f, 0.7f + rnd.nextFloat() * 0.3f);
        }
    }

    private void advanceDrops() {
        Iterator<Drop> it = drops.iterator();
        while (it.hasNext()) {
            Drop d = it.next();
            // Velocity is updated before position, so a tip drip of speed 0.02 already moves 0.04
            // on its first tick.
            d.vel = d.vel.add(0, -DROP_GRAVITY, 0);
            d.pos = d.pos.add(d.vel);
            // The landing point is snapped to floorY so the puddle lies on the floor even if the
            // drop overshot.
            if (d.pos.y <= d.floorY) {
                land(new Vec3(d.pos.x, d.floorY, d.pos.z));
                it.remove();
            } else if (age - d.born > 40) {
                it.remove();
            }
        }
    }

    private void land(Vec3 at) {
        // Splats are appended at the end, so index 0 is the oldest and is evicted first.
        if (splats.size() >= SPLAT_MAX) {
            splats.remove(0);
        }
        Splat sp = new Splat();
        sp.at = at;
        sp.radius = 0.16f + rnd.nextFloat() * 0.14f;
        sp.born = age;
        splats.add(sp);
        for (int i = 0; i < 3; i++) {
            mote(at.add(0, 0.03, 0), jitter(0.05).add(0, 0.03, 0),
                    10 + rnd.nextInt(6), 0.04f * scale, TOXIC, VENOM, 0.01f, 0.94f);
        }
        if (rnd.nextInt(3) == 0) {
            sound(at, SoundEvents.SPLASH_POTION_BREAK, 0.25f, 1.4f + rnd.nextFloat() * 0.3f);
        }
    }

    private void growVein() {
        Vein v = new Vein();
        // Veins alternate between the left and right wound by list size parity.
        v.from = veins.size() % 2 == 0 ? entryL : entryR;
        Vec3 lateral = aroundAim(0);
        // Endpoint offset sideways by up to half the target width plus 0.1, and vertically by up
        // to 45% of its height, either way.
        double u = (rnd.nextDouble() - 0.5) * 2 * (targetBox.getXsize() * 0.5 + 0.1);
        double rise = (rnd.nextDouble() - 0.5) * 2 * (targetBox.getYsize() * 0.45);
        Vec3 end = fromBox(v.from).add(lateral.scale(u)).add(0, rise, 0);
        // Stored back in box coordinates, so the endpoint may fall outside [0,1] when the offset
        // leaves the box.
        v.to = toBox(end);
        v.seed = rnd.nextLong();
        v.born = age;
        veins.add(v);
    }

    private void blister() {
        Bubble b = new Bubble();
        // Anchors stay inside the box: x and z in [0.15, 0.85], y in [0.2, 0.9].
        b.norm = new Vec3(0.15 + rnd.nextDouble() * 0.7, 0.2 + rnd.nextDouble() * 0.7,
                0.15 + rnd.nextDouble() * 0.7);
        Vec3 o = new Vec3(b.norm.x - 0.5, b.norm.y - 0.5, b.norm.z - 0.5);
        // Falls back to straight up when the anchor is practically at the box centre, since
        // normalizing a zero vector is undefined.
        b.out = o.lengthSqr() < 0.0001 ? new Vec3(0, 1, 0) : o.normalize();
        b.radius = 0.07f + rnd.nextFloat() * 0.07f;
        b.born = age;
        bubbles.add(b);
        if (rnd.nextInt(4) == 0) {
            sound(fromBox(b.norm), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.3f, 0.6f + rnd.nextFloat() * 0.4f);
        }
    }

    /** Hollow fang: pointed shell, inner venom bore, dark mouth at the base. */
    private static void hollowFang(VertexConsumer buffer, Vec3 cam, Vec3 base, Vec3 tip,
            float radius, int wall, int bore, float alpha) {
        // The shell tapers to 10% of its radius at the tip. The inner bore starts 16% along the
        // axis at 46% of the radius and narrows to 4%. The disc caps the open base.
        Vec3 axis = tip.subtract(base);
        Vec3 throat = base.add(axis.scale(0.16));
        // outer shell — pointed
        FxGeometry.cylinder(buffer, cam, base, tip, radius, radius * 0.1f, 8,
                wall, PALE_LILAC, alpha, alpha * 0.85f);
        // the venom bore inside the shell
        FxGeometry.cylinder(buffer, cam, throat, tip, radius * 0.46f, radius * 0.04f, 6,
                bore, bore, alpha * 0.85f, alpha * 0.25f);
        // dark mouth at the base
        FxGeometry.disc(buffer, cam, base, axis, radius, 8, bore, wall, alpha * 0.75f, alpha);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float s = sink(t);
        float out = pullOut(t);

        // ---- the two fangs, with venom beads running along them once sunk ----
        if (grow > 0.02f) {
            // Fang thickness grows with grow as well as length.
            float r = 0.085f * scale * grow;
            for (int side = -1; side <= 1; side += 2) {
                Vec3 base = fangBase(side);
                Vec3 tip = fangTip(side, s, out);
                // grow-in: the fang extends toward its target length
                Vec3 grown = base.lerp(tip, grow);
                hollowFang(buffer, cam, base, grown, r, VENOM, DEEP_VIOLET, 0.85f * fade);
                // venom beads travelling along the fang
                if (sunk && out < 0.95f) {
                    for (int k = 0; k < 2; k++) {
                        // Two beads, half a cycle apart, loop base to tip every PULSE_PERIOD. At
                        // t−driveEnd = 7.5 they sit at u = 0.5 and u = 0; sin(uπ) gives them full
                        // and zero alpha.
                        double u = ((t - driveEnd) / PULSE_PERIOD + k * 0.5) % 1.0;
                        if (u < 0) {
                            u += 1.0;
                        }
                        Vec3 bead = base.lerp(grown, u);
                        float a = (float) Math.sin(u * Math.PI) * 0.9f * fade;
                        FxGeometry.sphereBand(buffer, cam, bead, dir, r * 0.85f,
                                -1.57f, 1.57f, 2, 7, TOXIC, PALE_LILAC, a, a * 0.5f);
                    }
                }
            }
        }

        // ---- the wounds: puncture ring and dark bite-hole ----
        if (sunk) {
            for (int side = -1; side <= 1; side += 2) {
                Vec3 w = wound(side);
                // Brighter right after contact via mark, and fading to nothing with pull-out;
                // near-invisible wounds are skipped.
                float a = (0.35f + 0.35f * mark) * (1f - out) * fade;
                if (a <= 0.02f) {
                    continue;
                }
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, w,
                        (float) (bodyRadius() * 0.3), 0.07f * scale, VENOM, a, 16);
                // dark bore — a glimpse straight into the body
                FxGeometry.sphereBand(buffer, cam, w, dir.scale(-1), (float) (bodyRadius() * 0.12),
                        -0.4f, 1.2f, 2, 8, DEEP_VIOLET, VENOM, a * 0.5f, a);
            }
        }

        // ---- venom veins spreading from the wounds ----
        for (Vein v : veins) {
            // Each vein extends from its wound to its endpoint over 4 ticks after it is born.
            float g = Math.min(1f, (t - v.born) / 4f);
            if (g <= 0) {
                continue;
            }
            float a = 0.75f * g * (1f - out * 0.8f) * fade;
            Vec3 from = fromBox(v.from);
            Vec3 to = from.lerp(fromBox(v.to), g);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, v.seed,
                    0.045f * scale, DEEP_VIOLET, a * 0.5f, 5);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, v.seed,
                    0.018f * scale, VENOM, a, 5);
        }

        // ---- blisters: swell, then shrink and fade ----
        for (Bubble b : bubbles) {
            float k = (t - b.born) / (float) BUBBLE_LIFE;
            if (k < 0 || k > 1) {
                continue;
            }
            // Swell peaks near k ≈ 0.44, about tick 10 of 22. From k = 0.8 the size holds at
            // sin(0.9π) ≈ 0.31 while alpha keeps falling to zero.
            float swell = (float) Math.sin(Math.min(1f, k * 1.25f) * Math.PI * 0.9);
            // Offset outward along out by 0.55 of bodyRadius so blisters sit on the surface.
            Vec3 at = fromBox(b.norm).add(b.out.scale(bodyRadius() * 0.55))
                    .add(0, k * bodyRadius() * 0.45, 0); // drifts upward as it ages
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0),
                    b.radius * swell * scale, -1.57f, 1.57f, 2, 8,
                    TOXIC, PALE_LILAC, 0.55f * (1f - k) * fade, 0.25f * (1f - k) * fade);
        }

        // ---- falling venom drops + their stretch string ----
        for (Drop d : drops) {
            FxGeometry.sphereBand(buffer, cam, d.pos, new Vec3(0, 1, 0), 0.055f * scale,
                    -1.57f, 1.57f, 2, 7, VENOM, PALE_LILAC, 0.85f * fade, 0.55f * fade);
            // A thin tapered cylinder 0.14 above each drop gives it a trailing string.
            FxGeometry.cylinder(buffer, cam, d.pos, d.pos.add(0, 0.14, 0), 0.03f * scale,
                    0.004f * scale, 5, VENOM, DEEP_VIOLET, 0.6f * fade, 0f);
        }

        // ---- landed puddles: spread, then fade ----
        for (Splat sp : splats) {
            // A puddle opens to full radius over 3 ticks and fades linearly across splatLife.
            float life = Math.max(0f, 1f - (t - sp.born) / (float) splatLife);
            float open = Math.min(1f, (t - sp.born) / 3f);
            FxGeometry.disc(buffer, cam, sp.at.add(0, 0.03, 0), new Vec3(0, 1, 0),
                    sp.radius * open * scale, 12, TOXIC, DEEP_VIOLET, 0.55f * life * fade, 0.1f * life * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn until the fangs are visible, matching the threshold in renderCore.
        if (grow <= 0.02f) {
            return;
        }
        float s = sink(t);
        float out = pullOut(t);
        // a dark shadow along both fangs
        for (int side = -1; side <= 1; side += 2) {
            Vec3 base = fangBase(side);
            Vec3 tip = base.lerp(fangTip(side, s, out), grow);
            FxGeometry.cylinder(fog, cam, base, tip, 0.05f * scale, 0.008f * scale, 6,
                    BILE, DEEP_VIOLET, 0.55f * fade, 0.2f * fade);
        }
    }
}
