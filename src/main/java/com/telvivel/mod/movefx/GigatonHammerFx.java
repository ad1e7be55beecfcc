/*
 * Animates a giant hammer swung by the user onto the target, on a timeline measured as age over
 * duration. In the heft phase the head rises from behind with dust and sparks. The swing phase
 * records a trail. A single landing tick fixes the impact spot, throws up ground plates and
 * strikes the target, and a dust burst and a ringing tail of sounds follow. Before landing the
 * head's pose comes from the swing angle, and after landing from a short blend into a planted
 * pose, so onTick and both render passes compute the same hammer position from the same helpers.
 * Tick and render share the phase flags, the decaying shock and ringing levels, the trail deque
 * and the plate list.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Gigaton Hammer.
 *
 * <p>The head is hefted up over the user, swung down onto the target and left planted
 * in a cracked crater, throwing up slabs of ground while the haft keeps ringing.</p>
 */
final class GigatonHammerFx extends AbstractMoveFx {
    /**
     * Packed colour ints passed to the particle and geometry calls.
     */
    private static final int IRON_PINK = 0xFFD2879F;
    private static final int IRON_DEEP = 0xFF7A4356;
    private static final int STEEL = 0xFFA6AEB8;
    private static final int STEEL_DARK = 0xFF3B424B;
    private static final int GLINT = 0xFFFFF2F6;
    private static final int DUST = 0xFFB6A187;
    private static final int DUST_DARK = 0xFF4B4136;
    private static final int GROUND = 0xFF6A5C48;
    private static final int GROUND_DARK = 0xFF2E271E;

    /**
     * Phase boundaries as fractions of duration. With duration 60 the heft runs ticks 0 to 16, the
     * head lands on tick 32 (the first with 32/60 ≥ 0.52), and the dust burst lasts through tick
     * 41 before the ringing tail.
     */
    private static final float HEFT_END = 0.28F;
    private static final float SWING_END = 0.52F;
    private static final float BURST_END = 0.69F;
    /**
     * Swing angles in radians from straight up, positive toward forward. The heft lifts the head
     * from behind the user to just short of vertical, and the swing carries it on to STRIKE_ANGLE;
     * clampToFloor limits every one of these angles.
     */
    private static final double DRAG_ANGLE = -2.30;
    private static final double OVERHEAD_ANGLE = -0.14;
    private static final double STRIKE_ANGLE = 1.95;
    /**
     * PLANT_LEAN tilts the planted haft back from vertical, away from forward. PLANT_BLEND is the
     * number of ticks the head takes to slide from its last swung position into the plant.
     */
    private static final double PLANT_LEAN = 0.38;
    private static final int PLANT_BLEND = 4;

    private static final int PLATES = 22;
    private static final int PLATE_LIFE = 24;
    private static final int DRAG_POINTS = 10;
    /**
     * RING_TRAVEL makes the glowing band climb the whole haft in exactly one bell interval, so
     * each tap starts a new band.
     */
    private static final int RING_EVERY = 11;
    private static final double RING_TRAVEL = 1.0 / RING_EVERY;

    /**
     * Four crack lines at quarter turns, each sampled at five evenly spaced points.
     */
    private static final int SPLITS = 4;
    private static final int SPLIT_POINTS = 5;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** One slab of ground thrown up around the impact. */
    private static final class Plate {
        Vec3 base;
        /**
         * Unit direction the plate is thrown along: outward from the impact and mostly upward.
         */
        Vec3 lean;
        double yaw;
        long seed;
        float half;
        float thick;
        float throwHeight;
        int born;
    }

    private final Entity user;
    /**
     * Filled on landing, pruned in onTick once older than PLATE_LIFE, and read by renderDark.
     */
    private final List<Plate> plates = new ArrayList<>();
    /**
     * Head positions, newest first. The deque grows during the swing and loses one point per tick
     * after landing.
     */
    private final Deque<Vec3> drag = new ArrayDeque<>();
    /**
     * Climbs 0.10 per heft tick, so it is full after ten ticks, and is pinned to 1 once the swing
     * starts. It scales glow brightness from 55% to 100%.
     */
    private float heft;
    /**
     * Set to 1 on landing and decayed geometrically at the end of every onTick call.
     */
    private float shock;
    private float ringing;
    /**
     * One-shot flags so that each phase's opening sounds fire once. landed also switches the head
     * and haft axis to the plant blend and freezes floorY.
     */
    private boolean lifted;
    private boolean swinging;
    private boolean landed;
    private boolean released;
    /**
     * Age at which the head landed; lastBell starts at the same age.
     */
    private int landTick;
    private int lastBell;
    /**
     * Impact spot on the floor, set on landing. arcEnd is where the swung head was at that moment
     * and is the start of the plant blend.
     */
    private Vec3 anvil = Vec3.ZERO;
    private Vec3 arcEnd = Vec3.ZERO;
    /**
     * Follows the bottom of the user's box until landing, then holds the ground height there.
     */
    private double floorY;

    GigatonHammerFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                    float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Initial floor estimate; refreshed every tick until the head lands.
        this.floorY = targetFallback.y;
    }

    /**
     * Clamped to 1 so the timeline holds at its end if age runs past duration.
     */
    private float phase() {
        return Math.min(1.0F, (float) age / duration);
    }

    /**
     * Without a live user, uses a 1 wide, 1.5 tall box around source (1 below, 0.5 above), so
     * every size stays defined.
     */
    private AABB body() {
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /**
     * Scale for every hammer size, never below 0.9. With bulk 1 the haft is 3.1 long, the head is
     * 1.56 long and 1.2 thick, and the haft radius is 0.16.
     */
    private double bulk() {
        return Math.max(0.9, body().getSize());
    }

    private float haftLength() {
        return (float) (bulk() * 3.1);
    }

    private float headHalfLength() {
        return (float) (bulk() * 0.78);
    }

    private float headHalfGirth() {
        return (float) (bulk() * 0.6);
    }

    /** The grip point: the orb anchor, falling back to just above the body's centre. */
    private Vec3 grip(AABB box) {
        Vec3 fallback = box.getCenter().add(0.0, box.getYsize() * 0.12, 0.0);
        return orbAnchor(fallback);
    }

    /** The cast direction, flattened onto the horizontal plane. */
    private Vec3 forward() {
        // Falls back to +x when the cast direction is nearly vertical, so the swing plane is
        // always defined.
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        return flat.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : flat.normalize();
    }

    private Vec3 lateral() {
        // Horizontal and perpendicular to forward: the side axis of the head and the axis the
        // swing turns about.
        Vec3 side = forward().cross(UP);
        return side.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : side.normalize();
    }

    /**
     * Smoothstep, with zero slope at both ends; for example 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float ease(float k) {
        return k * k * (3.0F - 2.0F * k);
    }

    /** Rotation of the grip-to-head axis from straight up, toward forward. */
    private double swingAngle(float ticks) {
        // During the heft the angle eases from DRAG_ANGLE to OVERHEAD_ANGLE, with a sine wobble
        // that dies out as k reaches 1. After that it accelerates quadratically: halfway through
        // the swing k² = 0.25 gives -0.14 + 2.09·0.25 ≈ 0.38, and it holds at STRIKE_ANGLE once k
        // clamps. ticks may be fractional when rendering.
        float t = Math.min(1.0F, ticks / (float) duration);
        if (t < HEFT_END) {
            float k = ease(Math.min(1.0F, t / HEFT_END));
            double wobble = Math.sin(ticks * 0.85) * 0.16 * (1.0F - k);
            return clampToFloor(DRAG_ANGLE + (OVERHEAD_ANGLE - DRAG_ANGLE) * k + wobble);
        }
        float k = Math.min(1.0F, (t - HEFT_END) / (SWING_END - HEFT_END));
        return clampToFloor(OVERHEAD_ANGLE + (STRIKE_ANGLE - OVERHEAD_ANGLE) * (k * k));
    }

    /** Limits the swing so the head stays above the floor. */
    private double clampToFloor(double angle) {
        // How far below the grip the head centre may go before the head's lower part (80% of its
        // larger half-size) reaches the floor.
        double headroom = grip(body()).y - (floorY + Math.max(headHalfGirth(), headHalfLength()) * 0.8);
        // The head sits at grip.y + cos(angle)·haft, so staying above the floor needs cos(angle) ≥
        // -headroom/haft. With headroom 1 and haft 3.1 the limit is about 1.90 rad, so 1.95
        // becomes 1.90 and -2.30 becomes -1.90. The ±0.999 clamp keeps acos in range.
        double limit = Math.acos(Math.max(-0.999, Math.min(0.999, -headroom / haftLength())));
        return Math.max(-limit, Math.min(limit, angle));
    }

    /** Unit vector from the grip, at this rotation out from straight up. */
    private Vec3 haftDir(double angle) {
        // An angle of 0 points straight up and π/2 points horizontally forward; negative angles
        // lean behind the user.
        return UP.scale(Math.cos(angle)).add(forward().scale(Math.sin(angle)));
    }

    private Vec3 carriedHead(float t) {
        return grip(body()).add(haftDir(swingAngle(t)).scale(haftLength()));
    }

    /** Where the head rests once planted on the floor. */
    private Vec3 plantedHead() {
        // Half-buried: the centre sits only 45% of the half girth above the floor.
        return new Vec3(anvil.x, floorY + headHalfGirth() * 0.45, anvil.z);
    }

    private Vec3 plantDir() {
        // Tilts from up toward -forward, so the grip end leans back toward the user.
        return UP.scale(Math.cos(PLANT_LEAN)).add(forward().scale(-Math.sin(PLANT_LEAN))).normalize();
    }

    /** Head position for the current tick, blending from the carried pose to the plant. */
    private Vec3 headAt(float t) {
        if (!landed) return carriedHead(t);
        // Two ticks after landing k is 0.5 and the head is halfway to the plant; after four ticks
        // it rests in place.
        float k = Math.min(1.0F, (t - landTick) / (float) PLANT_BLEND);
        return arcEnd.lerp(plantedHead(), ease(k));
    }

    /** Head-to-grip axis for the current tick, blending from swung to planted. */
    private Vec3 haftAxisAt(float t) {
        // Negated because haftDir points from grip to head, while this returns the axis from head
        // to grip.
        if (!landed) return haftDir(swingAngle(t)).scale(-1.0);
        float k = Math.min(1.0F, (t - landTick) / (float) PLANT_BLEND);
        // The blend starts from the strike pose, clamped against the current floorY.
        Vec3 swung = haftDir(clampToFloor(STRIKE_ANGLE)).scale(-1.0);
        return swung.scale(1.0F - ease(k)).add(plantDir().scale(ease(k))).normalize();
    }

    /**
     * Order matters: floorY is refreshed before the head is placed, so clampToFloor uses this
     * tick's floor.
     */
    @Override
    protected void onTick() {
        float t = phase();
        AABB box = body();
        if (!landed) floorY = box.minY;
        Vec3 head = headAt(age);
        if (t < HEFT_END) {
            heft = Math.min(1.0F, heft + 0.10F);
            braceSelf(1.0F);
            if (!lifted) {
                lifted = true;
                swaySelf(2, Math.max(4.0F, duration * 0.12F));
                sound(box.getCenter(), SoundEvents.CHAIN_PLACE, 0.8F, 0.6F);
                sound(box.getCenter(), SoundEvents.ANVIL_USE, 0.7F, 0.5F);
                sound(box.getCenter(), SoundEvents.NETHERITE_BLOCK_BREAK, 0.5F, 0.55F);
            }
            if (age % 4 == 0) {
                sound(head, SoundEvents.GRINDSTONE_USE, 0.45F, 0.55F + rnd.nextFloat() * 0.15F);
            }
            // Dust kicked up while the head drags low; sparks falling off the head.
            if (head.y < floorY + headHalfGirth() * 1.4) {
                // Dust and sparks are spawned only while hasHands() is false; the trauma below
                // runs either way.
                if (!hasHands()) {
                    for (int i = 0; i < 2; i++) {
                        puff(new Vec3(head.x, floorY + 0.06, head.z).add(jitter(0.5)),
                                new Vec3(0.0, 0.03 + rnd.nextDouble() * 0.03, 0.0).add(jitter(0.02)),
                                22 + rnd.nextInt(10), 0.34F, 0.045F, DUST_DARK, 0.30F);
                    }
                }
                traumaNear(0.06F, 26.0);
            }
            if (age % 2 == 0 && !hasHands()) {
                mote(head.add(jitter(headHalfGirth() * 0.8)),
                        new Vec3(0.0, -0.02, 0.0).add(jitter(0.03)),
                        14 + rnd.nextInt(8), 0.05F, IRON_PINK, GLINT, 0.01F, 0.95F);
            }
            // Heft ticks skip all later code, including the decay and plate pruning at the end.
            return;
        }
        // Also runs on the landing tick, because landed is set only further down; that tick's head
        // joins the trail before the impact.
        if (!landed) {
            heft = 1.0F;
            if (!swinging) {
                swinging = true;
                thrustSelf(0.0F);
                sound(box.getCenter(), SoundEvents.MACE_SMASH_AIR, 1.0F, 0.55F);
                sound(box.getCenter(), SoundEvents.BREEZE_WHIRL, 0.8F, 0.6F);
                sound(box.getCenter(), SoundEvents.RAVAGER_ROAR, 0.45F, 0.55F);
            }
            // Trail of the swing, with dust and sparks shed from the head.
            drag.addFirst(head);
            while (drag.size() > DRAG_POINTS) drag.removeLast();
            // Dust drifts back along the haft from the head.
            if (!hasHands()) {
                for (int i = 0; i < 3; i++) {
                    puff(head.add(jitter(headHalfGirth() * 0.9)),
                            haftDir(swingAngle(age)).scale(-0.05).add(jitter(0.03)),
                            20 + rnd.nextInt(10), 0.40F, 0.055F, DUST, 0.26F);
                }
                for (int i = 0; i < 2; i++) {
                    mote(head.add(jitter(headHalfGirth())), jitter(0.06),
                            10 + rnd.nextInt(6), 0.06F, GLINT, IRON_PINK, 0.004F, 0.94F);
                }
            }
            traumaNear(0.10F, 24.0);
        }
        // Fires once. arcEnd is captured before floorY switches to ground().y, so it matches the
        // last swung pose.
        if (t >= SWING_END && !landed) {
            landed = true;
            landTick = age;
            shock = 1.0F;
            ringing = 1.0F;
            lastBell = age;
            arcEnd = carriedHead(age);
            floorY = ground().y;
            // The face meets the ground just ahead of the impact point.
            anvil = new Vec3(impactPoint.x, floorY, impactPoint.z).add(forward().scale(headHalfLength() * 0.35));
            sound(anvil, SoundEvents.MACE_SMASH_GROUND, 1.0F, 0.5F);
            sound(anvil, SoundEvents.ANVIL_LAND, 1.0F, 0.45F);
            sound(anvil, SoundEvents.GENERIC_EXPLODE.value(), 0.9F, 0.35F);
            sound(anvil, SoundEvents.DEEPSLATE_BREAK, 0.9F, 0.4F);
            // heaveGround below reads anvil and floorY, so it must follow their assignment.
            traumaNear(0.9F, 44.0);
            strikeTarget(1.7F, React.KNOCKDOWN);
            stompSelf(1.0F);
            heaveGround();
            // Sparks and dust thrown outward from the impact.
            for (int i = 0; i < 34; i++) {
                // A ring of radius 1 around zero gives a random horizontal unit direction. Sparks
                // fly out at 0.26 to 0.68 and up at 0.14 to 0.34, and about one in three is a
                // glint.
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0F, rnd.nextDouble() * Math.PI * 2.0);
                mote(anvil.add(0.0, 0.1, 0.0).add(jitter(0.6)),
                        out.scale(0.26 + rnd.nextDouble() * 0.42).add(0.0, 0.14 + rnd.nextDouble() * 0.20, 0.0),
                        20 + rnd.nextInt(14), 0.09F + rnd.nextFloat() * 0.05F,
                        rnd.nextInt(3) == 0 ? GLINT : IRON_PINK, IRON_DEEP, 0.035F, 0.96F);
            }
            for (int i = 0; i < 18; i++) {
                puff(anvil.add(jitter(1.3)).add(0.0, 0.1, 0.0),
                        MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0F, rnd.nextDouble() * Math.PI * 2.0)
                                .scale(0.10 + rnd.nextDouble() * 0.08).add(0.0, 0.07, 0.0),
                        34 + rnd.nextInt(16), 0.62F, 0.085F, DUST, 0.42F);
            }
        }
        // Dust burst: a wide puff every other tick while the burst lasts.
        if (landed && t < BURST_END) {
            if (age % 2 == 0) {
                puff(anvil.add(jitter(2.0)).add(0.0, 0.08, 0.0),
                        new Vec3(0.0, 0.05, 0.0).add(jitter(0.03)),
                        30 + rnd.nextInt(14), 0.48F, 0.065F, DUST, 0.28F);
            }
            traumaNear(0.08F, 30.0);
        }
        // Ringing tail: two settling sounds once, then periodic bell taps and small puffs.
        if (landed && t >= BURST_END) {
            if (!released) {
                released = true;
                sound(anvil, SoundEvents.STONE_FALL, 0.7F, 0.6F);
                sound(anvil, SoundEvents.ANVIL_PLACE, 0.6F, 0.7F);
            }
            // lastBell starts at the landing age, so a tap plays once 11 ticks have passed since
            // landing or since the last tap, and only within this phase.
            if (age - lastBell >= RING_EVERY) {
                lastBell = age;
                // The haft keeps ringing, each tap a little lower in pitch.
                float step = Math.max(0.5F, 1.35F - (age - landTick) * 0.012F);
                // Example: 22 ticks after landing, step = 1.35 − 0.264 = 1.086. It bottoms out at
                // 0.5 about 71 ticks after landing, while both volumes shrink with ringing.
                sound(anvil, SoundEvents.ANVIL_PLACE, 0.4F * ringing, step);
                sound(anvil, SoundEvents.NOTE_BLOCK_BASS.value(), 0.34F * ringing, step * 0.6F);
            }
            if (age % 3 == 0) {
                puff(anvil.add(jitter(0.9)).add(0.0, 0.05, 0.0),
                        new Vec3(0.0, 0.02, 0.0), 24 + rnd.nextInt(10), 0.30F, 0.035F, DUST, 0.16F);
            }
        }
        // After landing the trail shrinks by one point per tick.
        if (landed && !drag.isEmpty()) drag.removeLast();
        // Removes plates PLATE_LIFE ticks after they were born.
        plates.removeIf(p -> age - p.born >= PLATE_LIFE);
        // At 0.86 per tick, shock falls below the 0.03 draw threshold after 24 ticks. ringing
        // halves about every 38 ticks and drops under 0.05 after about 165.
        shock *= 0.86F;
        ringing *= 0.982F;
    }

    /**
     * Each plate's angle steps by a fixed increment per index, with up to ±0.09 jitter. Its radius
     * is 0.55 to 1.45 of reach; with bulk 1 reach is 1.705, so plates rise 0.94 to 2.47 from the
     * anvil.
     */
    private void heaveGround() {
        float reach = shockBase();
        for (int i = 0; i < PLATES; i++) {
            double a = i * 0.28559933214452665 + (rnd.nextDouble() - 0.5) * 0.18;
            double r = reach * (0.55 + rnd.nextDouble() * 0.9);
            Plate p = new Plate();
            p.base = MoveFxDraw.onFlatRing(new Vec3(anvil.x, floorY, anvil.z), (float) r, a);
            // Outward 0.55 plus up 1, normalised, so plates fly mostly upward and lean away from
            // the impact.
            p.lean = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0F, a).scale(0.55).add(0.0, 1.0, 0.0).normalize();
            p.yaw = a;
            p.seed = rnd.nextLong();
            p.half = (float) (0.30 + rnd.nextDouble() * 0.36);
            p.thick = (float) (0.09 + rnd.nextDouble() * 0.09);
            p.throwHeight = (float) (0.80 + rnd.nextDouble() * 1.50);
            p.born = age;
            plates.add(p);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawWeaponLight(buffer, cam, camLeft, camUp, t);
        if (shock > 0.03F) {
            // Flash disc, glowing split lines and a ring around the impact, opening as the shock fades.
            float open = 1.0F - shock;
            Vec3 pad = new Vec3(anvil.x, floorY + 0.06, anvil.z);
            float base = shockBase();
            // As shock fades the disc widens: at shock 0.5, open is 0.5 and the radius is 3.1
            // times base, while alpha halves.
            FxGeometry.disc(buffer, cam, pad, UP, base * (1.0F + open * 4.2F), 28,
                    GLINT, IRON_PINK, 0.55F * shock * fade, 0.0F);
            // No cracks are drawn while open ≤ 0.02, that is while shock is still at least 0.98.
            for (int s = 0; s < SPLITS && open > 0.02F; s++) {
                FxGeometry.ribbon(buffer, cam, camLeft, camUp,
                        splitPoints(s, open, floorY + 0.04),
                        base * 0.30F, base * 0.02F, GLINT, IRON_DEEP, 0.7F * shock * fade, 0.0F);
            }
            FxGeometry.ring(buffer, cam, anvil.x, floorY + 0.03, anvil.z,
                    headHalfLength() * 1.6F, headHalfLength() * 0.30F, IRON_PINK, 0.6F * shock * fade, 24);
        }
        if (landed) {
            // A faint pulsing ring around the planted head, fading with the ringing.
            Vec3 pad = new Vec3(anvil.x, floorY + 0.05, anvil.z);
            float hg = headHalfGirth();
            // Glow swings between 0.08 and 0.28 with a period of about 28.6 ticks, scaled by
            // ringing.
            float glow = 0.18F + 0.10F * (float) Math.sin(t * 0.22);
            FxGeometry.ring(buffer, cam, pad.x, pad.y, pad.z, hg * 1.55F, hg * 0.30F,
                    IRON_PINK, glow * ringing * fade, 20);
        }
    }

    /**
     * Glowing parts of the hammer. With hands present, energy flows along the edges
     * instead and nothing else is drawn.
     */
    private void drawWeaponLight(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // With hands, only two opposite edge flows are drawn and the method returns early.
        if (hasHands()) {
            float w = (float) Math.max(0.05, bulk() * 0.12);
            float a = (0.55F + 0.45F * heft) * fade;
            edgeFlow(buffer, cam, camLeft, camUp, 1, 260L, w, IRON_PINK, GLINT, 0.95F * a);
            edgeFlow(buffer, cam, camLeft, camUp, -1, 260L, w, IRON_DEEP, GLINT, 0.95F * a);
            return;
        }
        Vec3 head = headAt(t);
        Vec3 axis = haftAxisAt(t);
        Vec3 strike = strikeAxis(t);
        Vec3 side = lateral();
        float hl = headHalfLength();
        float hg = headHalfGirth();
        float lit = (0.55F + 0.45F * heft) * fade;
        // Glint lines along the two side edges of the striking face.
        for (int s = -1; s <= 1; s += 2) {
            // Endpoints lie on the striking face, at one side edge, spanning ±0.92 of the girth
            // along the haft axis.
            Vec3 a = head.add(strike.scale(hl)).add(side.scale(hg * 0.95 * s)).add(axis.scale(-hg * 0.92));
            Vec3 b = head.add(strike.scale(hl)).add(side.scale(hg * 0.95 * s)).add(axis.scale(hg * 0.92));
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, hg * 0.15F, GLINT, 0.8F * lit);
        }
        FxGeometry.disc(buffer, cam, head.add(strike.scale(hl * 1.02)), strike, hg * 0.92F, 10,
                GLINT, IRON_PINK, 0.32F * lit, 0.06F * lit);
        // A glowing collar where the haft leaves the head.
        FxGeometry.cylinder(buffer, cam, head.add(axis.scale(hg * 0.7)), head.add(axis.scale(hg * 1.35)),
                hg * 0.30F, hg * 0.24F, 8, GLINT, IRON_PINK, 0.4F * lit, 0.14F * lit);
        if (landed && ringing > 0.05F) {
            // A bright band travelling up the haft while it rings.
            double travel = ((t - landTick) * RING_TRAVEL) % 1.0;
            Vec3 bandLow = head.add(axis.scale(haftLength() * travel));
            Vec3 bandHigh = head.add(axis.scale(haftLength() * Math.min(1.0, travel + 0.12)));
            FxGeometry.cylinder(buffer, cam, bandLow, bandHigh, haftRadius() * 1.5F, haftRadius() * 1.5F, 8,
                    GLINT, STEEL, 0.75F * ringing * fade, 0.15F * ringing * fade);
            FxGeometry.disc(buffer, cam, head.add(axis.scale(haftLength())), axis, haftRadius() * 2.1F, 10,
                    GLINT, STEEL, 0.40F * ringing * fade, 0.0F);
        }
        // The glowing trail shows only mid-swing; the dark dust trail in drawWeapon also stays
        // while it shrinks after landing.
        if (swinging && !landed && drag.size() > 2) {
            // Glowing trail of the swing.
            Vec3[] pts = drag.toArray(new Vec3[0]);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    hg * 0.55F, hg * 0.08F, GLINT, IRON_DEEP, 0.32F * fade, 0.0F);
        }
    }

    /**
     * Impact reach, tied to haft length: 1.705 with bulk 1.
     */
    private float shockBase() {
        return haftLength() * 0.55F;
    }

    private Vec3[] splitPoints(int s, float open, double y) {
        // The first crack follows the forward heading, and the others are quarter turns from it.
        double a = s * (Math.PI / 2.0) + Math.atan2(forward().z, forward().x);
        // Crack length grows with open, up to five times shockBase.
        Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, shockBase() * 5.0F * open, a);
        Vec3[] pts = new Vec3[SPLIT_POINTS];
        for (int i = 0; i < SPLIT_POINTS; i++) {
            // Points at 0, ¼, ½, ¾ and all of the crack's length, flattened to the given height so
            // the cracks lie on the floor.
            Vec3 at = anvil.add(out.scale(i / (double) (SPLIT_POINTS - 1)));
            pts[i] = new Vec3(at.x, y, at.z);
        }
        return pts;
    }

    /** Direction the striking face points, perpendicular to the haft. */
    private Vec3 strikeAxis(float t) {
        Vec3 axis = haftAxisAt(t);
        // The haft axis lies in the plane of up and forward, and lateral is perpendicular to that
        // plane, so the cross product is perpendicular to the haft within that plane. It falls
        // back to forward if the cross product is degenerate.
        Vec3 s = axis.cross(lateral());
        return s.lengthSqr() < 1.0E-6 ? forward() : s.normalize();
    }

    private float haftRadius() {
        return (float) (bulk() * 0.16);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawWeapon(fog, cam, camLeft, camUp, t);
        if (shock > 0.03F) {
            // Dark cracks along the split lines.
            float open = 1.0F - shock;
            for (int s = 0; s < SPLITS && open > 0.02F; s++) {
                FxGeometry.ribbon(fog, cam, camLeft, camUp, splitPoints(s, open, floorY + 0.025),
                        shockBase() * 0.34F, shockBase() * 0.03F, GROUND_DARK, GROUND_DARK, 0.8F * fade, 0.0F);
            }
        }
        for (Plate p : plates) {
            // life is the fraction of the plate's span; it is negative if a frame is drawn before
            // the plate's birth tick, and such plates are skipped.
            float life = (t - p.born) / PLATE_LIFE;
            if (life < 0.0F || life >= 1.0F) continue;
            // sin(life·π) rises and falls back to zero. With throwHeight 2, at life 0.25 the plate
            // is 1.41 along its lean.
            double flight = Math.sin(Math.min(1.0F, life) * Math.PI) * p.throwHeight;
            Vec3 at = p.base.add(p.lean.scale(flight)).add(0.0, p.thick, 0.0);
            // Keeps the plate from sinking below the floor on its way back down.
            if (at.y < floorY + p.thick) at = new Vec3(at.x, floorY + p.thick, at.z);
            // Brightness fades from 1 to 0.65 over the plate's life.
            float dim = 1.0F - life * 0.35F;
            FxGeometry.boulder(fog, cam, at, p.half, p.thick, p.half * 0.86F, 0.30F, p.seed,
                    p.yaw + life * 1.4, GROUND, GROUND_DARK, 0.92F * dim * fade);
        }
    }

    private void drawWeapon(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (hasHands()) return;
        // Drawn nothing with hands. Planted, the hammer is slightly more opaque.
        float alpha = (landed ? 0.95F : 0.92F) * fade;
        Vec3 head = headAt(t);
        Vec3 axis = haftAxisAt(t);
        // The butt is one haft length from the head along the head-to-grip axis.
        Vec3 butt = head.add(axis.scale(haftLength()));
        Vec3 strike = strikeAxis(t);
        Vec3 side = lateral();
        float hl = headHalfLength();
        float hg = headHalfGirth();
        // The head, with a slightly wider steel band around its middle.
        ironBox(fog, cam, head, strike, axis, side, hl, hg * 0.92F, hg, IRON_PINK, IRON_DEEP, alpha);
        ironBox(fog, cam, head, strike, axis, side, hl * 0.42F, hg * 0.98F, hg * 1.04F, STEEL, STEEL_DARK, alpha);
        // The haft: tapered toward the grip and bound with three iron bands.
        FxGeometry.cylinder(fog, cam, head, butt, haftRadius(), haftRadius() * 0.8F, 8,
                STEEL, STEEL_DARK, alpha, alpha);
        for (int i = 0; i < 3; i++) {
            // Bands start at 0.62, 0.71 and 0.80 of the haft from the head, each 0.05 of it long.
            double k = 0.62 + i * 0.09;
            Vec3 a = head.add(axis.scale(haftLength() * k));
            Vec3 b = head.add(axis.scale(haftLength() * (k + 0.05)));
            FxGeometry.cylinder(fog, cam, a, b, haftRadius() * 1.22F, haftRadius() * 1.22F, 6,
                    IRON_DEEP, STEEL_DARK, alpha, alpha);
        }
        // The grip cap.
        FxGeometry.cylinder(fog, cam, butt, butt.add(axis.scale(haftRadius() * 1.4)),
                haftRadius() * 1.35F, haftRadius() * 0.9F, 8, STEEL, STEEL_DARK, alpha, alpha);
        // Drawn whenever the trail has at least three points, including while it shrinks after
        // landing.
        if (drag.size() > 2) {
            // Dust trail of the swing.
            Vec3[] pts = drag.toArray(new Vec3[0]);
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, hg * 1.5F, hg * 0.25F,
                    DUST, DUST_DARK, 0.42F * fade, 0.0F);
        }
    }

    /** A box oriented on the given axes, each face shaded between the dark and light colour. */
    private static void ironBox(VertexConsumer fog, Vec3 cam, Vec3 center, Vec3 axis, Vec3 up,
                                Vec3 side, float halfAxis, float halfUp, float halfSide,
                                int light, int dark, float alpha) {
        // Half-extent vectors: the head is drawn with the striking direction as axis and the haft
        // axis as up.
        Vec3 a = axis.scale(halfAxis);
        Vec3 u = up.scale(halfUp);
        Vec3 s = side.scale(halfSide);
        Vec3[] p = new Vec3[8];
        // Bit 0 of i picks the sign along axis, bit 1 along up, and bit 2 along side.
        for (int i = 0; i < 8; i++) {
            p[i] = center.add(a.scale((i & 1) == 0 ? -1.0 : 1.0))
                    .add(u.scale((i & 2) == 0 ? -1.0 : 1.0))
                    .add(s.scale((i & 4) == 0 ? -1.0 : 1.0));
        }
        // Faces in order: −side, +side, −axis, +axis, +up, −up.
        int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 2, 6, 4},
                {1, 5, 7, 3}, {2, 3, 7, 6}, {0, 4, 5, 1}};
        // One shade per face; +axis is brightest (the striking face when called with strikeAxis)
        // and −up is darkest.
        float[] shade = {0.62F, 0.44F, 0.30F, 1.0F, 0.82F, 0.22F};
        for (int f = 0; f < 6; f++) {
            int[] q = faces[f];
            int c = FxGeometry.lerpColor(dark, light, shade[f]);
            // The first and last corners of each quad are pulled 32% further toward dark, giving
            // each face a gradient.
            int cLow = FxGeometry.lerpColor(c, dark, 0.32F);
            FxGeometry.quadShaded(fog, cam,
                    p[q[0]].x, p[q[0]].y, p[q[0]].z, cLow, alpha,
                    p[q[1]].x, p[q[1]].y, p[q[1]].z, c, alpha,
                    p[q[2]].x, p[q[2]].y, p[q[2]].z, c, alpha,
                    p[q[3]].x, p[q[3]].y, p[q[3]].z, cLow, alpha);
        }
    }
}
