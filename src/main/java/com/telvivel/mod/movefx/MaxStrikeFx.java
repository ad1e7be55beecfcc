package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A column of light that hovers above the target while charging, drops
 * onto it, holds it pressed into the ground, then lifts off with a
 * release shockwave and a ring of vertical lances.
 *
 *   - 0.00-0.20 CHARGE: the column hovers above the target, motes gather
 *     inward, the beacon charges.
 *   - 0.20-0.44 DROP: the column base falls to the ground on a cubic ease,
 *     a mote trail streams down from it.
 *   - 0.44 IMPACT: the target is struck, shockwave disc and rings, haze
 *     and motes burst outward.
 *   - HOLD: the column stays sunk into the floor, pressing the target.
 *   - RELEASE: the column lifts off and fades, floor rings and lances
 *     spread from the lip.
 */
final class MaxStrikeFx extends AbstractMoveFx {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int SILVER = 0xFFD8DEE6;
    private static final int PALE_GOLD = 0xFFFFF0C8;
    private static final int STEEL = 0xFF9AA3AD;
    private static final int SLATE = 0xFF3F444A;
    private static final int HAZE = 0xFF6B7078; // impact fume

    private static final float CHARGE_END = 0.20F;
    private static final float DRIVE_END = 0.44F; // impact instant
    private static final int HANDOFF_TICKS = 4; // caster-to-column beams linger this long after the drop

    private static final int BODY_FLASH_TICKS = 5; // brief caster flash on impact
    private static final int HOLD_TICKS = 20; // hold after impact before release
    private static final int RELEASE_TICKS = 10; // column lift-off after release
    private static final int RELEASE_WAVE_TICKS = 12; // release shockwave duration
    private static final int LANCE_RISE = 3; // ticks for the lances to grow
    private static final double COLUMN_HEIGHT = 30.0; // how far ABOVE base the column climbs

    private static final int COLUMN_SIDES = 8; // the hull's octagon
    private static final int COLUMN_RIBS = 8;
    private static final double COLUMN_BITE = 1.5;
    private static final int RIBBONS = 4; // helix ribbons along the hull
    private static final int LIP_PANELS = 16;
    private static final float LIP_RADIUS = 1.6F; // lip radius as a multiple of the column radius
    private static final int LIP_LIFE = 48;
    private static final int LANCES = 12;
    private static final int SHOCK_RINGS = 3;
    private static final float HALF_PI = 1.5707964F;

    private final Entity user;
    private float hover, column;
    private boolean dropping, struck, released;
    /**
     * -1 means the event has not happened yet. Every render use is gated by its boolean, so the -1
     * is never subtracted.
     */
    private int dropTick = -1, impactTick = -1, releaseTick = -1;
    private float slam, ringLight;
    private Vec3 lipCenter; // where the lip's arena is centred
    private double floorY; // the floor level, pinned at impact

    MaxStrikeFx(
            Vec3 source,
            Entity user,
            Entity target,
            Vec3 targetFallback,
            float targetSize,
            int durationTicks) {
        super(source, target, targetFallback, targetSize, durationTicks);
        this.user = user;
        // A provisional floor level. It is re-pinned from ground() at impact, and renderCore and
        // renderDark read it for every floor-level ring.
        this.floorY = this.targetBox.minY;
    }

    private float phase() {
        return Math.min(1.0F, (float) age / duration);
    }

    private AABB body() {
        // Falls back to a box around the source point once the caster is gone, so the beams and
        // the flash still have an anchor.
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    private float columnRadius() {
        // Clamped to 1.4..6.0 blocks. A box of size 1.0 gives 0.6, which rises to 1.4, and a
        // size-20 box caps at 6.0.
        return (float) Math.min(6.0, Math.max(1.4, targetBox.getSize() * 0.6));
    }

    private double hoverY() {
        // Hover height is the target's top plus its own height plus the column radius. With a box
        // 0.6..1.8 tall and r = 1.4, the base sits at maxY + 1.8 + 1.4.
        return targetBox.maxY + targetBox.getYsize() + columnRadius();
    }

    /** The column base: hovers above the target, drops to the ground, stays there, then lifts off on release. */
    private Vec3 columnBase(float t) {
        Vec3 g = ground();
        // This takes the partial-tick time t rather than age, so the hover and the drop
        // interpolate smoothly between ticks. A zero duration would divide by zero here and in
        // phase().
        float p = Math.min(1.0F, t / duration);
        if (p < CHARGE_END) {
            return new Vec3(g.x, hoverY() + Math.sin(t * 0.5) * 0.3, g.z);
        }
        if (!struck) {
            // Spreads the DROP window 0.20..0.44 over 0..1. The min clamp holds the base on the
            // ground if a tick arrives past DRIVE_END before onTick has set struck.
            float f = Math.min(1.0F, (p - CHARGE_END) / (DRIVE_END - CHARGE_END));
            // f cubed on the DROP span maps f = 0.5 to e = 0.125, so the base has covered only an
            // eighth of the fall at half time and the rest comes late. At f = 1 it lands exactly
            // on g.y.
            float e = f * f * f; // eased: creeps out, then rushes
            return new Vec3(g.x, hoverY() + (g.y - hoverY()) * e, g.z);
        }
        if (released) {
            // The lift uses f squared times 1.2 times COLUMN_HEIGHT. Two ticks after release f is
            // 0.2, giving 0.04 * 36 = 1.44 blocks, and after RELEASE_TICKS it reaches 36 blocks.
            float f = Math.min(1.0F, (t - releaseTick) / (float) RELEASE_TICKS);
            return new Vec3(g.x, g.y + f * f * COLUMN_HEIGHT * 1.2, g.z);
        }
        return g; // stays on the ground while held
    }

    @Override
    protected void onTick() {
        float p = phase();
        Vec3 g = ground();
        float r = columnRadius();

        // ---------- ACT I: CHARGE ----------
        if (p < CHARGE_END) {
            if (age == 1) {
                sound(g, SoundEvents.BEACON_ACTIVATE, 1.0F, 0.5F);
                sound(g, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.8F, 0.9F);
                sound(g, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8F, 0.5F);
            }
            // With steps of 0.09 the hover reaches full after 12 ticks. It is forced to 1 once
            // CHARGE ends.
            hover = Math.min(1.0F, hover + 0.09F);
            gatherSelf(0.9F);
            Vec3 base = columnBase(age);
            for (int i = 0; i < 4; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 at = base.add(out.scale(r * (2.0 + rnd.nextDouble() * 2.0)))
                        .add(0, rnd.nextDouble() * 8.0, 0);
                mote(at, out.scale(-0.2), 8, 0.1F, WHITE, SILVER, 0.0F, 0.95F);
            }
            if (age % 3 == 0) {
                sound(base, SoundEvents.BEACON_AMBIENT, 0.5F, 1.4F);
            }
            // Returning early keeps the later acts from running during charge. Each act below only
            // falls through once its phase window has passed.
            return;
        }
        hover = 1.0F;

        // ---------- ACT II: DROP ----------
        if (p < DRIVE_END) {
            // This one-shot block runs on the first DROP tick only. dropTick is what times the
            // fade of the caster beams.
            if (!dropping) {
                dropping = true;
                dropTick = age;
                // The column starts at 0.45 so it sits just under the 0.5 cutoff that hides the
                // hovering column, and it grows by 0.12 per tick from there.
                column = 0.45F;
                thrustSelf(0.0F);
                Vec3 base = columnBase(age);
                sound(base, SoundEvents.BREEZE_SHOOT, 1.0F, 0.4F);
                sound(base, SoundEvents.BREEZE_JUMP, 0.8F, 0.5F);
                sound(base, SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.7F, 0.5F);
            }
            column = Math.min(1.0F, column + 0.12F);
            // the trail streams DOWN out of the falling column base
            Vec3 base = columnBase(age);
            for (int i = 0; i < 4; i++) {
                mote(
                        base.add(jitter(r * 0.6)),
                        new Vec3(0, -0.35, 0),
                        6,
                        0.12F,
                        WHITE,
                        SILVER,
                        0.0F,
                        0.9F);
            }
            return;
        }

        // ---------- ACT III: IMPACT (the striking instant) ----------
        if (!struck) {
            // Guarded by struck, so this block runs exactly once. It pins floorY and lipCenter,
            // and the later rings and lip walls are all drawn around that point.
            struck = true;
            impactTick = age;
            slam = 1.0F;
            column = 1.0F;

            floorY = g.y;
            lipCenter = g;
            sound(g, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 1.7F);
            sound(g, SoundEvents.WARDEN_SONIC_BOOM, 0.7F, 1.5F);
            sound(g, SoundEvents.BEACON_ACTIVATE, 1.0F, 0.4F);
            sound(g, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0F, 0.4F);
            traumaNear(0.85F, 42.0);

            strikeTarget(1.6F, React.CRUMPLE);
            faceplantTarget(6.0F);
            stompSelf(0.0F);

            for (int i = 0; i < 26; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(
                        g.add(out.scale(r * (0.6 + rnd.nextDouble() * 0.6))).add(0, 0.2, 0),
                        out.scale(0.14 + rnd.nextDouble() * 0.08).add(0, 0.05, 0),
                        30 + rnd.nextInt(14),
                        0.6F,
                        0.08F,
                        HAZE,
                        0.34F);
            }
            for (int i = 0; i < 40; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(
                        g.add(0, 0.3, 0),
                        out.scale(0.35 + rnd.nextDouble() * 0.45)
                                .add(0, 0.08 + rnd.nextDouble() * 0.15, 0),
                        16 + rnd.nextInt(12),
                        0.11F,
                        rnd.nextBoolean() ? WHITE : SILVER,
                        PALE_GOLD,
                        0.025F,
                        0.95F);
            }
        }

        // ---------- ACT IV/V: HOLD, then RELEASE ----------
        int since = age - impactTick;
        // The hold lasts HOLD_TICKS + 1 ticks, since since = 0 is the impact tick itself. The
        // release then fires on the first tick after that.
        if (since <= HOLD_TICKS) {
            pressTarget(0.9F);
            braceSelf(0.8F);
            traumaNear(0.07F, 30.0);
            // The since >= 1 checks keep these pulses off the impact tick, which already plays its
            // own sounds. The beacon pitch rises 0.02 per tick of hold.
            if (since >= 1 && since % 4 == 0) {
                sound(g, SoundEvents.BEACON_AMBIENT, 0.8F, 1.6F + since * 0.02F);
            }
            if (since >= 1 && since % 3 == 0) {
                sound(g, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5F, 1.8F);
            }
            // motes rising around the column's foot
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 at =
                        MoveFxDraw.onFlatRing(g, r * 1.1F, a)
                                .add(0, rnd.nextDouble() * 3.0, 0);
                mote(at, new Vec3(0, 0.4, 0), 10, 0.09F, SILVER, WHITE, -0.004F, 0.97F);
            }
        } else if (!released) {
            // Guarded by released, so the release burst runs once. releaseTick drives the lift,
            // the shockwave and the lances.
            released = true;
            releaseTick = age;
            ringLight = 1.0F;
            sound(g, SoundEvents.BEACON_DEACTIVATE, 1.0F, 0.8F);
            sound(g, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.9F, 0.7F);
            sound(g, SoundEvents.GENERIC_EXPLODE.value(), 0.9F, 1.6F);
            traumaNear(0.35F, 36.0);
            // motes shoot up off the floor
            for (int i = 0; i < 24; i++) {
                Vec3 at = MoveFxDraw.onFlatRing(g, r * (0.4F + rnd.nextFloat() * 0.8F), rnd.nextDouble() * Math.PI * 2.0);
                mote(
                        at.add(0, 0.2, 0),
                        new Vec3(0, 0.5 + rnd.nextDouble() * 0.5, 0),
                        14 + rnd.nextInt(8),
                        0.1F,
                        WHITE,
                        SILVER,
                        0.0F,
                        0.97F);
            }
            // haze puffs where the lances will stand
            for (int i = 0; i < 12; i++) {
                Vec3 at = MoveFxDraw.onFlatRing(g, r * 1.6F, i * (Math.PI * 2 / 12));
                puff(
                        at.add(0, 0.2, 0),
                        new Vec3(0, 0.1, 0).add(jitter(0.03)),
                        26 + rnd.nextInt(10),
                        0.5F,
                        0.07F,
                        HAZE,
                        0.3F);
            }
        }
        if (released) {
            // Per-tick decays: the column fades by 0.82 each tick and the slam by 0.86, which
            // takes about 23 ticks to drop under the 0.03 draw cutoff.
            column *= 0.82F;
            ringLight *= 0.95F;
        }
        slam *= 0.86F;
    }

    @Override
    protected void renderCore(
            VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float r = columnRadius();
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 g = ground();
        Vec3 base = columnBase(t);
        Vec3 top = base.add(0, COLUMN_HEIGHT, 0);

        // ---------- the hovering column while charging ----------
        if (!struck && hover > 0.03F && column < 0.5F && !dying) {
            float a = hover * fade;
            FxGeometry.cylinder(buffer, cam, base, top, r * 0.9F, r * 0.45F, COLUMN_SIDES, WHITE, SILVER,
                    0.16F * a, 0.02F * a);
            FxGeometry.cylinder(buffer, cam, base, top, r * 0.3F, r * 0.15F, COLUMN_SIDES, WHITE, WHITE,
                    0.25F * a, 0.03F * a);
            float pulse = 1.1F + 0.1F * (float) Math.sin(t * 0.6);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, base, r * pulse, r * 0.08F, SILVER,
                    0.5F * a, 28);
            FxGeometry.disc(buffer, cam, base, up, r * 0.9F, 20, WHITE, SILVER, 0.3F * a, 0.0F);
        }

        // ---------- ACT II: beams from the caster to the falling column ----------
        // they fade out over the first ticks of the drop
        if (dropping && !struck && !dying && t - dropTick < HANDOFF_TICKS) {
            Vec3 from = body().getCenter();
            // This is the horizontal perpendicular to dir. It falls back to +Z when dir is
            // vertical, so normalize is never given a zero vector.
            Vec3 lat = new Vec3(-dir.z, 0, dir.x);
            lat = lat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : lat.normalize();
            // The beams fade linearly to zero over HANDOFF_TICKS after the drop begins. At two
            // ticks in, a is 0.5 times fade.
            float a = Math.max(0.0F, 1.0F - (t - dropTick) / (float) HANDOFF_TICKS) * fade;
            for (int i = -1; i <= 1; i++) {
                Vec3 off = lat.scale(i * r * 0.55);
                FxGeometry.segment(buffer, cam, camLeft, camUp, from.add(off), base.add(off), r * 0.25F, WHITE, 0.85F * a);
            }
        }
        // the caster's brief impact flash
        if (struck && !dying && t - impactTick < BODY_FLASH_TICKS) {
            AABB b = body();
            float a = Math.max(0.0F, 1.0F - (t - impactTick) / (float) BODY_FLASH_TICKS) * fade;
            FxGeometry.sphereBand(buffer, cam, b.getCenter(), up, (float) (b.getSize() * 0.6),
                    -HALF_PI, HALF_PI, 5, 16, WHITE, SILVER, 0.25F * a, 0.4F * a);
        }

        // ---------- THE COLUMN ----------
        // nested cylinders, edge shards and a base disc; while held, floor
        // rings and helix ribbons too
        if (column > 0.03F && dropping && (!released || t - releaseTick < RELEASE_TICKS)) {
            float lift = released ? Math.max(0.0F, 1.0F - (t - releaseTick) / (float) RELEASE_TICKS) : 1.0F;
            float pulse = struck && !released ? 0.85F + 0.15F * (float) Math.sin(t * 0.9) : 1.0F;
            float a = column * lift * pulse * fade;
            // while held, the column's foot is sunk below the floor so its
            // bottom never shows
            boolean sunk = struck && !released;
            // The foot sits r * 1.5 below the pinned floor, matching COLUMN_BITE's value, so the
            // cylinder's bottom cap stays underground.
            Vec3 foot = sunk ? new Vec3(base.x, floorY - r * COLUMN_BITE, base.z) : base;
            FxGeometry.cylinder(buffer, cam, foot, top, r * 1.25F, r * 0.7F, COLUMN_SIDES, SILVER, SILVER,
                    0.3F * a, 0.04F * a);
            FxGeometry.cylinder(buffer, cam, foot, top, r * 0.95F, r * 0.55F, COLUMN_SIDES, WHITE, PALE_GOLD,
                    0.75F * a, 0.15F * a);
            FxGeometry.cylinder(buffer, cam, foot, top, r * 0.45F, r * 0.25F, COLUMN_SIDES, WHITE, WHITE,
                    0.95F * a, 0.3F * a);
            for (int i = 0; i < COLUMN_SIDES; i++) {
                double ang = i * (Math.PI * 2.0 / COLUMN_SIDES);
                Vec3 corner = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                // shards along the outer hull's edges
                FxGeometry.shard(buffer, cam, foot.add(corner.scale(r * 1.25)), top.add(corner.scale(r * 0.7)),
                        r * 0.12F, WHITE, PALE_GOLD, 0.7F * a);
            }
            FxGeometry.disc(buffer, cam, base, up, r * 1.3F, 28, WHITE, SILVER, 0.8F * a,
                    0.2F * a);
            // glow at the column's foot
            FxGeometry.puff(buffer, cam, camLeft, camUp, base.x, base.y + r * 0.5, base.z, r * 1.2F,
                    WHITE, SILVER, 0.3F * a, 14);
            if (sunk) {
                FxGeometry.ring(buffer, cam, g.x, floorY + 0.04, g.z, r * 1.3F, r * 0.3F, WHITE, 0.9F * a, 36);
                FxGeometry.ring(buffer, cam, g.x, floorY + 0.06, g.z, r * 1.05F, r * 0.12F, PALE_GOLD, 0.8F * a, 30);
            }
            // helix ribbons winding around the held column
            if (sunk) {
                for (int i = 0; i < RIBBONS; i++) {
                    float ph = (float) (i * (Math.PI / 2) + t * 0.35);
                    FxGeometry.spiral(buffer, cam, base.x, base.y, base.z, r * 1.5F, 16.5F, 2.5F, ph, 0.4F,
                            SILVER, 0.75F * a, 48, 1.0F);
                    FxGeometry.spiral(buffer, cam, base.x, base.y, base.z, r * 1.5F, 16.5F, 2.5F, ph, 0.14F,
                            WHITE, 0.9F * a, 48, 1.0F);
                }
            }
        }

        // ---------- the slam: horizontal shockwave disc + rings ----------
        if (slam > 0.03F) {
            Vec3 floor = new Vec3(g.x, floorY, g.z);
            // The disc radius grows as slam decays, from 0.6r at the moment of impact toward 5.1r
            // as slam approaches zero.
            FxGeometry.disc(buffer, cam, floor.add(0, 0.06, 0), up, r * (0.6F + (1.0F - slam) * 4.5F), 32,
                    WHITE, SILVER, 0.75F * slam * fade, 0.0F);
            for (int k = 0; k < SHOCK_RINGS; k++) {
                // Each ring expands faster than the one inside it, with rates of 3.5, 5.1 and 6.7
                // times r per unit of decay.
                float rad = r * (0.5F + (1.0F - slam) * (3.5F + k * 1.6F));
                FxGeometry.ring(buffer, cam, floor.x, floor.y + 0.06, floor.z, rad, r * 0.3F,
                        k == 1 ? SILVER : WHITE, 0.6F * slam * fade, 32);
            }
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                    r * (1.0F + (1.0F - slam) * 3.5F), r * 0.25F, PALE_GOLD, 0.5F * slam * fade, 32);
        }

        // ---------- ground rings lit on release ----------
        if (ringLight > 0.03F) {
            Vec3 floor = new Vec3(g.x, floorY, g.z);
            FxGeometry.ring(buffer, cam, floor.x, floor.y + 0.05, floor.z, r * 1.4F, r * 0.45F, PALE_GOLD,
                    0.7F * ringLight * fade, 36);
            FxGeometry.ring(buffer, cam, floor.x, floor.y + 0.07, floor.z, r * 1.1F, r * 0.15F, WHITE,
                    0.8F * ringLight * fade, 30);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, floor.add(0, 0.5, 0), r * 1.4F, r * 0.12F,
                    SILVER, 0.5F * ringLight * fade, 32);
        }

        // ---------- release shockwave across the floor + vertical lances around the lip ----------
        if (released && lipCenter != null) {
            float since = t - releaseTick;
            // The release wave runs from k = 0 to 1 over RELEASE_WAVE_TICKS. At k = 0.5 the disc
            // spans 6r and fades to half.
            float k = Math.min(1.0F, since / (float) RELEASE_WAVE_TICKS);
            if (k < 1.0F) {
                float a = (1.0F - k) * fade;
                Vec3 floor = new Vec3(lipCenter.x, floorY, lipCenter.z);
                FxGeometry.disc(buffer, cam, floor.add(0, 0.09, 0), up, r * (1.0F + 10.0F * k), 32, WHITE, SILVER, 0.7F * a, 0.0F);
                FxGeometry.ring(buffer, cam, floor.x, floor.y + 0.11, floor.z, r * (0.9F + 8.6F * k), r * 0.4F, WHITE, 0.6F * a, 40);
                FxGeometry.ring(buffer, cam, floor.x, floor.y + 0.13, floor.z, r * (0.6F + 6.4F * k), r * 0.22F, PALE_GOLD, 0.6F * a, 36);
            }
            float grow = Math.min(1.0F, since / LANCE_RISE);
            // lances grow over the first ticks, hold, then fade out
            float lanceA = (since < LANCE_RISE ? 1.0F : Math.max(0.0F, 1.0F - (since - LANCE_RISE) / 10.0F)) * fade;
            if (lanceA > 0.02F) {
                for (int i = 0; i < LANCES; i++) {
                    Vec3 at = MoveFxDraw.onFlatRing(new Vec3(lipCenter.x, floorY, lipCenter.z), r * 1.6F,
                            i * (Math.PI * 2 / LANCES));
                    FxGeometry.shard(buffer, cam, at, at.add(0, r * 2.2 * grow, 0), r * 0.18F, WHITE, PALE_GOLD, 0.85F * lanceA);
                }
            }
        }
    }

    @Override
    protected void renderDark(
            VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (struck && lipCenter != null) {
            // The lip walls live for LIP_LIFE ticks counted from the moment of impact, whether or
            // not the release has happened yet.
            float life = (t - impactTick) / (float) LIP_LIFE;
            if (life < 0.0F || life >= 1.0F) return;
            // The walls rise over the first 10% of their life and sink over the remaining 90%. The
            // sqrt keeps them near full height longer, for example 0.5 becomes about 0.71.
            float stand = life < 0.1F ? life / 0.1F : Math.max(0.0F, 1.0F - (life - 0.1F) / 0.9F);
            stand = (float) Math.sqrt(stand);
            float alpha = 0.95F * fade;
            float r = columnRadius();
            Vec3 floor = new Vec3(lipCenter.x, floorY, lipCenter.z);
            // two rings of dark wall panels that rise around the lip, then sink
            for (int ring = 0; ring < 2; ring++) {
                // The outer ring sits 22% wider than the inner one at only 55% of its height. With
                // r = 1.4 the radii come to 2.24 and about 2.73.
                float rad = r * LIP_RADIUS * (ring == 0 ? 1.0F : 1.22F);
                float h = r * 0.5F * stand * (ring == 0 ? 1.0F : 0.55F);
                for (int i = 0; i < LIP_PANELS; i++) {
                    Vec3 a = MoveFxDraw.onFlatRing(floor, rad, i * (Math.PI * 2 / LIP_PANELS)).add(0, 0.02, 0);
                    Vec3 b = MoveFxDraw.onFlatRing(floor, rad, (i + 1) * (Math.PI * 2 / LIP_PANELS)).add(0, 0.02, 0);
                    FxGeometry.wall(fog, cam, a, b, h, SLATE, STEEL, alpha, alpha * 0.85F);
                }
            }
        }
    }
}
