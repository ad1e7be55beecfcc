/*
 * Plays a timed effect for one move, with visuals and sounds. A hex disc travels from beside the
 * user into the neck, a stack of hoops fills with a colour picked at random, a crest grows on the
 * head, the strike fires hexagonal shock rings along the aim, and the disc is thrown out and
 * fades. The constructor rescales a fixed 52-tick script of phase boundaries to the duration.
 * onTick advances the shared fields once per tick: wash, crest, drain, discIn, impact, and the
 * disc's pose and path. renderCore and renderDark only read those fields, using the partial tick
 * t. Phases are picked by comparing age with the scaled ticks in order, so each tick runs exactly
 * one of the slot, charge or post-charge branches.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A hexagonal disc is slotted in at the user's neck, filling a stack of hoops
 * with its colour; a crest charges on the user's brow, the strike sends
 * hexagonal shock rings along the aim, and the spent disc is then ejected.
 */
final class MultiAttackFx extends AbstractMoveFx {
    private static final int WHITE = 0xFFFFFFFF, STEEL = 0xFFA6B4C0,
            GUNMETAL = 0xFF4C5761, DARK_STEEL = 0xFF212830;
    /**
     * One of these ARGB colours is picked per instance in the constructor, and its hot and deep
     * variants are blended from it, so each use of the move may show a different colour.
     */
    private static final int[] MEMORIES = {
            0xFFE8453C, 0xFF3C8BE8, 0xFF48D25A, 0xFFFFD83C, 0xFF9B5CE8, 0xFF3CE0D2};
    private final int memory, memoryHot, memoryDeep;

    /**
     * The phase ticks below describe a 52-tick move; beat() rescales each one to the actual
     * duration.
     */
    private static final int NOMINAL = 52;
    private static final int SLOT_TICK = 4;
    private static final int SLOT_CLICK = 8;
    private static final int SLOT_END = 14;
    private static final int CHARGE_END = 24;
    private static final int HIT_TICK = 26;
    private static final int HIT_END = 36;
    private static final int EJECT_TICK = 44;
    private static final int MOVE_END = 52;
    private static final int STAMP_TICKS = 4;

    private static final int HOOPS = 9;
    private static final int SEAMS = 8;
    private static final int SHOCKS = 3;
    private static final float SHOCK_MAX = 2.4F;
    private static final float DISC_RADIUS = 0.30F;
    private static final float DISC_HALF_THICK = 0.055F;
    private static final float DRAIN_MAX = 0.75F;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private float wash, crest, drain;
    private float discIn;
    private double discSpin, discPrecess;
    private float impact;
    private float discOut;
    private Vec3 ejectAt, ejectVel = Vec3.ZERO;
    private boolean slotted, struck, ejecting;

    MultiAttackFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
            float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.memory = MEMORIES[rnd.nextInt(MEMORIES.length)];
        this.memoryHot = FxGeometry.lerpColor(memory, 0xFFFFFFFF, 0.62F);
        this.memoryDeep = FxGeometry.lerpColor(memory, DARK_STEEL, 0.45F);
        // Each boundary is forced a few ticks past the previous one, so phases stay ordered and
        // non-empty at short durations. With duration 10, slotTick=1, clickTick=max(4,2)=4,
        // slotEnd=10, chargeEnd=16, hitTick=18, hitEnd=24, ejectTick=28 and moveEnd=max(34,6)=34.
        slotTick = beat(SLOT_TICK);
        clickTick = Math.max(slotTick + 3, beat(SLOT_CLICK));
        slotEnd = Math.max(clickTick + 6, beat(SLOT_END));
        chargeEnd = Math.max(slotEnd + 6, beat(CHARGE_END));
        ramTick = chargeEnd;
        hitTick = Math.max(ramTick + 2, beat(HIT_TICK));
        hitEnd = Math.max(hitTick + 6, beat(HIT_END));
        ejectTick = Math.max(hitEnd + 4, beat(EJECT_TICK));
        // moveEnd is taken STAMP_TICKS before the rescaled end of the script, unless the minimum
        // gap after ejectTick is larger.
        moveEnd = Math.max(ejectTick + 6, beat(MOVE_END) - STAMP_TICKS);
    }

    /**
     * The float division keeps fractions before rounding, and the floor of 1 keeps no beat at tick
     * zero; with duration 26, beat(26)=13.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /**
     * These are assigned once in the constructor; ramTick is the same tick as chargeEnd.
     */
    private final int slotTick, clickTick, slotEnd, chargeEnd, ramTick, hitTick,
            hitEnd, ejectTick, moveEnd;

    /**
     * Uses the user's drawn box while the user is present; otherwise it uses a box around source,
     * reaching 1 below and 0.5 above, so every anchor still resolves.
     */
    private AABB body() {
        if (user != null && !user.isRemoved()) {
            return drawnBox(user);
        }
        return new AABB(source.subtract(0.5D, 1.0D, 0.5D),
                source.add(0.5D, 0.5D, 0.5D));
    }

    /**
     * The horizontal part of the aim, falling back to +X when the aim is nearly vertical, so
     * normalize never runs on a near-zero vector.
     */
    private Vec3 flat() {
        Vec3 f = new Vec3(dir.x, 0.0D, dir.z);
        return f.lengthSqr() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : f.normalize();
    }

    /** Horizontal axis perpendicular to the facing direction. */
    private Vec3 side() {
        // Facing +X gives (1,0,0)×(0,1,0) = (0,0,1), so the side axis points to +Z.
        Vec3 s = flat().cross(UP);
        return s.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : s.normalize();
    }

    /**
     * 80% up the body, pushed forward along the facing by 22% of the body's width.
     */
    private Vec3 neck() {
        AABB b = body();
        Vec3 c = b.getCenter();
        return new Vec3(c.x, b.minY + b.getYsize() * 0.80D, c.z)
                .add(flat().scale(b.getXsize() * 0.22D));
    }

    /**
     * A further 16% of the width forward and 10% of the height above the neck.
     */
    private Vec3 crestRoot() {
        AABB b = body();
        return neck().add(flat().scale(b.getXsize() * 0.16D))
                .add(0.0D, b.getYsize() * 0.10D, 0.0D);
    }

    /**
     * Runs from 0 for the bottom hoop to 1 for the top hoop (i = 8).
     */
    private float hoopHeight(int i) {
        return i / (HOOPS - 1.0F);
    }

    /**
     * The wash lights hoops from the top down and the drain puts them out from the bottom up, each
     * over a band 1/3.2 wide. With wash 0.5, the top hoop gets (0.5-0)*3.2, clamped to 1, while
     * the middle hoop gets 0. A drain of 0.75 removes 80% of the light from the h=0.5 hoop and
     * none from hoops at h ≥ 0.75.
     */
    private float hoopLit(int i) {
        float h = hoopHeight(i);
        float filled = Math.min(1.0F, Math.max(0.0F, (wash - (1.0F - h)) * 3.2F));
        float gone = Math.min(1.0F, Math.max(0.0F, (drain - h) * 3.2F));
        return filled * (1.0F - gone);
    }

    /** The disc's resting spot — beside and above the neck. */
    private Vec3 discHome() {
        AABB b = body();
        return neck().add(side().scale(b.getXsize() * 0.85D))
                .add(0.0D, b.getYsize() * 0.22D, 0.0D);
    }

    /** Where the disc is right now: along the eject path, or between home and neck while slotting. */
    private Vec3 discAt(float t) {
        if (ejecting) {
            // ejectAt already holds this tick's position, so the path steps back one velocity and
            // moves forward by the fraction of t past age, clamped to 0..1.
            double pt = Math.max(0.0D, Math.min(1.0D, t - age));
            return ejectAt.subtract(ejectVel).add(ejectVel.scale(pt));
        }
        return discHome().lerp(neck(), discIn);
    }

    /** Its current axis: precessing while loose, blending into the side axis
     *  as it slots in, and tilted while ejected. */
    private Vec3 discAxis(float t) {
        if (ejecting) {
            // While ejected, the axis circles the vertical as discPrecess grows, tilted by the
            // fixed 0.4 vertical part.
            return new Vec3(Math.cos(discPrecess), 0.4D, Math.sin(discPrecess)).normalize();
        }
        Vec3 locked = side();
        if (discIn > 0.02F) {
            Vec3 loose = new Vec3(Math.cos(discPrecess), 0.55D, Math.sin(discPrecess)).normalize();
            // Blending two unit vectors shortens the result, hence the normalize; at discIn 1 the
            // axis is exactly the side axis. Below 0.02 the loose axis is used unchanged.
            return loose.lerp(locked, discIn).normalize();
        }
        return new Vec3(Math.cos(discPrecess), 0.55D, Math.sin(discPrecess)).normalize();
    }

    /** An orthonormal in-plane frame for a disc of this axis. */
    private static Vec3[] frameOf(Vec3 axis) {
        // A zero axis falls back to up. The reference vector is switched to X when the axis is
        // within about 25° of vertical, so the cross product never nears zero.
        Vec3 a = axis.lengthSqr() < 1.0E-9D ? new Vec3(0, 1, 0) : axis.normalize();
        Vec3 ref = Math.abs(a.y) < 0.9D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 u = a.cross(ref).normalize();
        return new Vec3[]{u, a.cross(u).normalize()};
    }

    /** A hexagonal ring.  {@code roll} turns the hexagon in its plane. */
    private static void hexHoop(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, Vec3 center, Vec3 axis, float radius,
            float width, double roll, int color, float alpha) {
        // Corners lie 60° apart starting at roll; the sixth segment ends at roll+2π, which closes
        // the ring on the first corner.
        Vec3[] f = frameOf(axis);
        Vec3 prev = hexCorner(center, f, radius, roll);
        for (int i = 1; i <= 6; i++) {
            Vec3 next = hexCorner(center, f, radius, roll + i * (Math.PI / 3.0D));
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, width, color, alpha);
            prev = next;
        }
    }

    private static Vec3 hexCorner(Vec3 center, Vec3[] f, float radius, double angle) {
        return center.add(f[0].scale(Math.cos(angle) * radius))
                .add(f[1].scale(Math.sin(angle) * radius));
    }

    @Override
    protected void onTick() {
        AABB b = body();
        Vec3 n = neck();
        // With the ternary, the loose rates fall as the disc slots in: at discIn 1 both are 0.10
        // per tick. While ejecting, the rates are fixed and faster.
        discPrecess += ejecting ? 0.42D : 0.34D - 0.24D * discIn;
        discSpin += ejecting ? 0.46D : 0.30D - 0.20D * discIn;

        // The slot branch returns, so the charge and strike code never runs before slotEnd.
        if (age <= slotEnd) {
            // SLOT — the disc moves in to the neck
            gatherSelf(0.7F);
            if (age == 1) {
                sound(n, SoundEvents.BEACON_ACTIVATE, 0.75F, 1.45F);
                sound(n, SoundEvents.NOTE_BLOCK_BELL.value(), 0.60F, 1.6F);
            }
            // discIn rises by 0.25 per tick from slotTick, reaching 1 at slotTick+3. clickTick is
            // at least that late, so the disc is fully in when the lock fires.
            if (age >= slotTick) {
                discIn = Math.min(1.0F, discIn + 0.25F);
            }
            // The slotted flag makes the lock sounds and burst happen once, though the age test
            // stays true for the rest of the phase.
            if (age >= clickTick && !slotted) {
                slotted = true;
                sound(n, SoundEvents.IRON_DOOR_CLOSE, 0.9F, 1.5F);
                sound(n, SoundEvents.COPPER_HIT, 0.9F, 1.15F);
                sound(n, SoundEvents.NOTE_BLOCK_BELL.value(), 0.8F, 1.0F);
                traumaNear(0.10F, 18.0D);
                // the lock — a burst of motes at the neck
                for (int i = 0; i < 14; i++) {
                    mote(n.add(jitter(0.16D)), jitter(0.10D), 10 + rnd.nextInt(6),
                            0.06F, memoryHot, memory, 0.004F, 0.93F);
                }
            }
            if (slotted) {
                // At 0.16 per tick, the wash is full after seven ticks. slotEnd is at least
                // clickTick+6, which gives seven ticks, so the hoops are full when charging
                // starts.
                wash = Math.min(1.0F, wash + 0.16F);
            }
            if (slotted && age % 2 == 0) {
                // The chime pitch climbs with the wash, from 0.8 to 1.6.
                sound(n, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.30F, 0.8F + wash * 0.8F);
            }
            return;
        }

        if (age <= chargeEnd) {
            // CHARGE — the crest grows while motes stream toward its root
            wash = Math.min(1.0F, wash + 0.16F);
            // The crest grows linearly from slotEnd to chargeEnd, a gap of at least 6, so the
            // division never hits zero. The drain follows at 75% of the crest.
            crest = Math.min(1.0F, (float) (age - slotEnd) / (chargeEnd - slotEnd));
            drain = crest * DRAIN_MAX;
            gatherSelf(1.0F);
            if (age == slotEnd + 1) {
                sound(n, SoundEvents.GRINDSTONE_USE, 0.8F, 1.5F);
            }
            // On every third tick, a mote starts at a random height and sideways offset on the
            // body and heads for the crest root at 0.16 per tick.
            if (age % 3 == 0) {
                Vec3 at = new Vec3(b.getCenter().x,
                        b.minY + rnd.nextDouble() * b.getYsize(), b.getCenter().z)
                        .add(side().scale((rnd.nextDouble() - 0.5D) * b.getXsize()));
                mote(at, crestRoot().subtract(at).normalize().scale(0.16D), 9,
                        0.055F, memoryHot, memory, 0.0F, 0.92F);
            }
            if (age % 4 == 0) {
                sound(crestRoot(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.26F,
                        1.2F + crest * 0.7F);
            }
            traumaNear(0.05F * crest, 16.0D);
            return;
        }

        // After charging, the drain stays at its maximum and the crest is held full through
        // hitEnd; both decay in the fade-out below.
        drain = DRAIN_MAX;
        if (age <= hitEnd) {
            crest = 1.0F;
        }

        // The equality test fires the ram motion and sweep sound only on the tick after chargeEnd.
        if (age == ramTick + 1) {
            thrustSelf(0.0F);
            headbuttSelf(0.0F);
            sound(n, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8F, 0.85F);
        }

        // hitTick is at least ramTick+2. The struck flag applies the hit, sounds and burst once.
        if (age >= hitTick && !struck) {
            struck = true;
            impact = 1.0F;
            strikeTarget(1.6F, React.SPIN);
            traumaNear(0.85F, 32.0D);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.95F);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9F, 0.8F);
            sound(impactPoint, SoundEvents.ANVIL_LAND, 0.85F, 1.35F);
            // motes burst out around the aim direction
            for (int i = 0; i < 34; i++) {
                // 34 motes fly outward in random directions around the aim, jittered and given a
                // 0.08 upward push.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0D)
                        .add(jitter(0.45D)).normalize();
                mote(impactPoint, out.scale(0.24D + rnd.nextDouble() * 0.4D)
                                .add(0.0D, 0.08D, 0.0D),
                        14 + rnd.nextInt(12), 0.085F,
                        rnd.nextBoolean() ? memoryHot : memory, memoryDeep, 0.018F, 0.95F);
            }
            // smoke puffs at the impact
            for (int i = 0; i < 8; i++) {
                puff(impactPoint.add(jitter(0.45D)),
                        jitter(0.04D).add(0.0D, 0.04D, 0.0D),
                        22 + rnd.nextInt(12), 0.34F, 0.045F, GUNMETAL, 0.24F);
            }
        }
        // Every other tick until hitEnd, a small mote marks the struck body.
        if (struck && age <= hitEnd && age % 2 == 0) {
            mote(onTargetBody(), jitter(0.05D), 9, 0.05F, memory, memoryDeep,
                    0.0F, 0.93F);
        }
        if (age > hitEnd) {
            // After the hit, a full wash empties in about 14 ticks and the crest in 10.
            wash = Math.max(0.0F, wash - 0.075F);
            crest = Math.max(0.0F, crest - 0.10F);
            if (age % 4 == 0) {
                sound(n, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.30F, 1.5F - wash * 0.6F);
            }
        }
        // EJECT — the disc pops out sideways and falls under gravity
        if (age == ejectTick) {
            ejecting = true;
            // The ejected disc starts at the neck, moving 0.13 sideways, 0.05 backward and 0.10 up
            // per tick.
            ejectAt = n;
            ejectVel = side().scale(0.13D).add(flat().scale(-0.05D)).add(0.0D, 0.10D, 0.0D);
            sound(n, SoundEvents.GLASS_PLACE, 0.85F, 1.5F);
            sound(n, SoundEvents.ITEM_PICKUP, 0.7F, 0.9F);
            swaySelf(2, 10.0F);
        }
        if (ejecting) {
            // The position steps before gravity (0.004 per tick) is applied. discOut goes from 0
            // to 1 across ejectTick..moveEnd, a gap of at least 6.
            ejectAt = ejectAt.add(ejectVel);
            ejectVel = ejectVel.add(0.0D, -0.004D, 0.0D);
            discOut = Math.min(1.0F, (float) (age - ejectTick) / (moveEnd - ejectTick));
        }
        // Impact decays by 20% per tick: 0.8, 0.64, and so on, dropping below the shock threshold
        // of 0.03 on the 16th tick after the strike.
        impact *= 0.80F;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float t) {
        AABB b = body();
        Vec3 c = b.getCenter();
        // The hoop radius is 0.56 of the larger horizontal size, but never below 0.35.
        float r = (float) Math.max(0.35D, Math.max(b.getXsize(), b.getZsize()) * 0.56D);

        // THE WASH — stacked hoops lit by the wash and put out by the drain
        for (int i = 0; i < HOOPS; i++) {
            float lit = hoopLit(i);
            if (lit <= 0.02F) {
                continue;
            }
            // Hoop heights span from 6% to 94% of the body, each wobbling ±5% in radius with a
            // phase offset per hoop.
            double y = b.minY + b.getYsize() * (0.06D + 0.88D * hoopHeight(i));
            float wobble = 1.0F + 0.05F * (float) Math.sin(t * 0.35D + i);
            FxGeometry.ring(buffer, cam, c.x, y, c.z, r * wobble, 0.10F,
                    FxGeometry.lerpColor(memory, memoryHot, lit), 0.55F * lit * fade, 18);
        }
        // vertical seams spanning the lit height
        float reach = Math.max(0.0F, Math.min(wash, 1.0F - drain));
        if (reach > 0.02F) {
            double top = b.minY + b.getYsize() * 0.86D;
            double front = b.minY + b.getYsize() * (0.86D - 0.80D * reach);
            // The up frame is horizontal, so eight seams stand 45° apart around the body and turn
            // 0.04 rad per tick.
            Vec3[] f = frameOf(UP);
            for (int i = 0; i < SEAMS; i++) {
                double a = (Math.PI * 2.0D / SEAMS) * i + t * 0.04D;
                Vec3 off = f[0].scale(Math.cos(a) * r).add(f[1].scale(Math.sin(a) * r));
                Vec3 a0 = new Vec3(c.x, top, c.z).add(off);
                Vec3 a1 = new Vec3(c.x, front, c.z).add(off);
                // A wide, dim pass under a narrow, bright one gives each seam a glowing core.
                FxGeometry.segment(buffer, cam, camLeft, camUp, a0, a1, 0.075F, memory, 0.45F * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp, a0, a1, 0.03F, memoryHot, 0.7F * fade);
            }
        }

        // THE CREST — three shards sweeping up and back from the crest root
        if (crest > 0.03F) {
            Vec3 root = crestRoot();
            Vec3 back = flat().scale(-1.0D);
            float len = (float) Math.max(0.45D, b.getYsize() * 0.36D) * crest;
            // Three shards sit 0.16 of the width apart (at least 0.6 wide in total), each sweeping
            // back by 0.55 of its length and up by its full length.
            for (int i = -1; i <= 1; i++) {
                Vec3 base = root.add(side().scale(i * 0.16D * Math.max(0.6D, b.getXsize())));
                Vec3 tip = base.add(back.scale(len * 0.55D)).add(0.0D, len, 0.0D);
                FxGeometry.shard(buffer, cam, base, tip, 0.075F, memoryDeep, WHITE, 0.85F * crest * fade);
                FxGeometry.shard(buffer, cam, base, tip, 0.03F, memoryHot, WHITE, 0.95F * crest * fade);
            }
            // a hex disc and a glow at its root
            FxGeometry.disc(buffer, cam, root.add(flat().scale(0.10D)), flat(),
                    0.34F * crest, 6, WHITE, memory, 0.70F * crest * fade, 0.10F * crest * fade);
            FxGeometry.puff(buffer, cam, camLeft, camUp, root.x, root.y, root.z,
                    0.40F * crest, memoryHot, memory, 0.35F * crest * fade, 12);
            // a trailing ribbon from the ram to the end of the hit
            if (age >= ramTick && age <= hitEnd) {
                // Five points trail backward, spaced 0.45 of the width (at least 0.7) and dropping
                // 0.05 each.
                Vec3[] pts = new Vec3[5];
                for (int i = 0; i < pts.length; i++) {
                    pts[i] = root.add(back.scale(i * 0.45D * Math.max(0.7D, b.getXsize())))
                            .add(0.0D, -i * 0.05D, 0.0D);
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.42F, 0.04F,
                        memoryHot, memoryDeep, 0.55F * fade, 0.0F);
            }
        }

        // THE SHOCK — hexagonal rings expanding along the strike direction
        if (impact > 0.03F) {
            // ring size is capped by the impact's height above the target's floor
            double floorY = targetBox.minY;
            // The ring size is limited to the impact's height above the target floor, less 0.12
            // and at least 0.35.
            float head = (float) Math.max(0.35D, impactPoint.y - floorY - 0.12D);
            for (int i = 0; i < SHOCKS; i++) {
                // Ring i lags by 0.22 of impact and grows as its k falls. At impact 0.8, ring 0
                // has k 0.8, radius 0.6+3.2*0.2=1.24, and sits 0.64 along the aim. Ring 1 has
                // radius 1.944 and sits 2.244 along the aim, assuming head allows it.
                float k = impact - i * 0.22F;
                if (k <= 0.03F) {
                    continue;
                }
                float spread = 1.0F - k;
                float rr = Math.min(SHOCK_MAX, Math.min(head, 0.6F + 3.2F * spread));
                Vec3 nose = impactPoint.add(dir.scale(spread * 3.2D + i * 0.9D));
                // A ring whose bottom would drop below the floor is raised to keep a 0.05 gap.
                double lift = floorY + rr + 0.05D;
                Vec3 at = nose.y >= lift ? nose : new Vec3(nose.x, lift, nose.z);
                // Each ring faces the aim and thins as its k falls. Ring 0 is white, and each
                // ring's roll is offset by a further 0.5 rad.
                hexHoop(buffer, cam, camLeft, camUp, at, dir, rr, 0.16F * k,
                        0.30D + i * 0.5D, i == 0 ? WHITE : memory, 0.8F * k * fade);
            }
            // the impact point flashes
            FxGeometry.disc(buffer, cam, impactPoint.add(dir.scale(0.12D)), dir,
                    Math.min(head, 0.6F + 1.5F * (1.0F - impact)), 6,
                    WHITE, memory, 0.75F * impact * fade, 0.0F);
            // a hemisphere burst at the impact point
            FxGeometry.sphereBand(buffer, cam, impactPoint, UP,
                    Math.min(head, 0.75F + 0.5F * (1.0F - impact)),
                    -1.5708F, 1.5708F, 3, 10, memoryDeep, memoryHot,
                    0.28F * impact * fade, 0.4F * impact * fade);
        }

        // THE DISC — visible while slotting in and while being ejected
        boolean seated = discIn >= 0.99F && !ejecting;
        if (!seated && (!ejecting || discOut < 0.99F)) {
            Vec3 at = discAt(t);
            Vec3 axis = discAxis(t);
            float alpha = (ejecting ? 1.0F - discOut : 1.0F - discIn) * fade;
            float radius = DISC_RADIUS;
            hexHoop(buffer, cam, camLeft, camUp, at, axis, radius, 0.055F,
                    discSpin, memoryHot, 0.85F * alpha);
            FxGeometry.disc(buffer, cam, at, axis, radius * 0.4F, 6,
                    WHITE, memory, 0.8F * alpha, 0.2F * alpha);
        }
        // the lock flash
        if (!ejecting && t >= clickTick && t <= clickTick + 4) {
            float k = 1.0F - (t - clickTick) / 4.0F;
            hexHoop(buffer, cam, camLeft, camUp, neck(), side(), 0.34F,
                    0.05F, discSpin, WHITE, 0.9F * k * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float t) {
        // Uses the same visibility rules as the disc in renderCore, so the steel body and its glow
        // appear and vanish together.
        if (ejecting && discOut >= 0.99F) {
            return;
        }
        if (!ejecting && discIn >= 0.99F) {
            return;
        }
        // the disc body as a solid hexagonal steel drum
        Vec3 at = discAt(t);
        Vec3 axis = discAxis(t);
        float alpha = (ejecting ? 1.0F - discOut : 1.0F - discIn) * 0.88F * fade;
        float radius = DISC_RADIUS;
        float half = DISC_HALF_THICK;
        // Two hexagonal caps sit half the thickness to each side along the axis, and a six-sided
        // cylinder joins them into a drum at 88% of the glow's alpha.
        FxGeometry.disc(fog, cam, at.add(axis.scale(half)), axis, radius, 6, STEEL, GUNMETAL, alpha, alpha);
        FxGeometry.disc(fog, cam, at.subtract(axis.scale(half)), axis, radius, 6, STEEL, GUNMETAL, alpha, alpha);
        FxGeometry.cylinder(fog, cam, at.subtract(axis.scale(half)),
                at.add(axis.scale(half)), radius, radius, 6, GUNMETAL, DARK_STEEL, alpha, alpha);
    }
}
