package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Tar Shot — a blob of tar forms in front of the caster, is lobbed
 * onto the target and splats, coating the body in tongues of tar
 * with a crawling oily sheen, spreading a pool under the feet and
 * leaving sticky strings hanging from the coat to the ground. Late
 * in the move one string snaps and sheds a few beads.
 *
 * All beats are authored on a 48-tick timeline and scaled to the
 * actual duration with beat().
 */
final class TarShotFx extends AbstractMoveFx {

    // ====== palette ==========================================
    private static final int TAR        = 0xFF14100F; // pitch — dark crust, daub cores
    private static final int TAR_LIGHT  = 0xFF2A2320; // lighter tar for the rims
    private static final int GLOSS      = 0xFF6E6A66; // grey sheen seams
    // Iridescent oil sheen cycled across the coat.
    private static final int[] SHEEN = {
            0xFF4FE0C8, 0xFF6C7BFF, 0xFFC865FF, 0xFFFFB347, 0xFF7BFF8C};
    private static final int POOL       = 0xFF0C0A09; // deep wet tar on the ground
    private static final int GRIT       = 0xFF3A322A; // smoke flecks at the base

    // ====== authored beats (48-tick timeline) ===========
    private static final int AUTHORED = 48;
    private static final int SPIT_END   = 14;  // blob formed → launch
    private static final int LAND_TICK  = 26;  // impact + splat flash
    private static final int SPREAD_END = 38;  // coat settled
    private static final int MOVE_END   = 48;
    private static final int   LOBES = 3;
    private static final int   LOBE_RINGS = 2;
    private static final int   LOBE_SIDES = 9;
    private static final int   TONGUES = 10;
    private static final int   TONGUE_PANELS = 6;

    private static final int STRING_SEGS = 6;
    private static final int STRINGS = 6;    // strings from the coat to the ground
    private static final int STRING_SIDES = 5;
    private static final int MAX_DROPS = 16;
    private static final int BLISTER_LIFE = 40;

    // Launch arc: a lob that rises early and sags toward the end.
    private static final double RISE = 1.35;
    private static final double SAG = 0.55;

    // Coat shell clearance off the hull, plus a mid-height bulge.
    private static final double COAT_CLEAR = 0.04;
    private static final double COAT_BULGE = 0.05;
    private static final double SHEEN_SPEED = 0.03;
    // Where the strings attach on the coat, and how far that point works up and down.
    private static final double STRING_TOP = 0.375;
    private static final double STRING_WORK = 0.075;
    private static final int SNAP_STRING = 2;
    private static final int SNAP_TICK = 43;

    private static final class Drop {
        Vec3 pos, vel;
        float radius;
        boolean landed;
        int landedAt;
    }

    private final List<Drop> drops = new ArrayList<>();

    // Per-effect randomised tracks.
    private final Vec3[] lobeAxis = new Vec3[LOBES];
    private final double[] tongueYaw = new double[TONGUES];
    private final double[] tongueLag = new double[TONGUES];
    private final double[] tongueWidth = new double[TONGUES];
    private final double[] stringYaw = new double[STRINGS];
    private final double[] stringPhase = new double[STRINGS];

    private final double groundY = targetBox.minY;
    private final double bodyW = Math.max(0.9, targetBox.getSize());
    private final double bodyH = Math.max(1.0, targetBox.getYsize());
    private final Vec3 flat;
    private final int spitEnd, landTick, spreadEnd, end, snapTick;
    private Vec3 mass;
    private Vec3 launch;
    private boolean thrown, landed, snapped;
    private float slap, poolR;

    TarShotFx(Vec3 originAnchor, Entity target, Vec3 targetPoint, float scale, int durationTicks) {
        super(originAnchor, target, targetPoint, scale, durationTicks);
        this.mass = originAnchor;
        Vec3 flatDir = new Vec3(dir.x, 0, dir.z);
        // A straight up or down aim has no horizontal part to normalise, so the x axis is used
        // instead of dividing by zero.
        flat = flatDir.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flatDir.normalize();

        // Lobe axes: three roughly even directions, jittered per effect.
        for (int i = 0; i < LOBES; i++) {
            double a = Math.PI * 2 / LOBES * i + rnd.nextDouble() * 0.4;
            // The vertical part is biased downward (range -0.48 to 0.32 before normalising), so
            // lobes tend to sit low on the blob.
            lobeAxis[i] = new Vec3(Math.cos(a), (rnd.nextDouble() - 0.6) * 0.8, Math.sin(a)).normalize();
        }

        // Tongues evenly around the body, each with its own delay and width.
        for (int i = 0; i < TONGUES; i++) {
            tongueYaw[i] = Math.PI * 2 / TONGUES * i + (rnd.nextDouble() - 0.5) * 0.24;
            tongueLag[i] = rnd.nextDouble() * 0.3;
            tongueWidth[i] = 0.6 + rnd.nextDouble() * 0.55;
        }

        // Strings evenly around the body, each swaying on its own phase.
        for (int i = 0; i < STRINGS; i++) {
            stringYaw[i] = Math.PI * 2 / STRINGS * i + (rnd.nextDouble() - 0.5) * 0.3;
            stringPhase[i] = rnd.nextDouble() * Math.PI * 2;
        }

        int s = SPIT_END, l = LAND_TICK, su = SPREAD_END, e = MOVE_END;
        spitEnd = beat(s);
        // Later beats are pushed at least a few ticks past the previous one so no phase collapses
        // to zero length on short durations, which keeps the divisions by (landTick - spitEnd) and
        // (spreadEnd - landTick) in massAt() and front() nonzero. For example, a 20-tick duration
        // gives spitEnd 6, landTick 11, spreadEnd 16.
        landTick = Math.max(spitEnd + 4, beat(l));
        spreadEnd = Math.max(landTick + 4, beat(su));
        // end never exceeds the authored 48 ticks unless the spread needs more room, and always
        // leaves at least 6 ticks of string phase after spreadEnd.
        end = Math.max(spreadEnd + 6, Math.min(e, duration));
        // The snap lands at least 2 ticks after the spread and at least 4 ticks before end when
        // those bounds allow, so the recoil stumps get time on screen. If spreadEnd + 2 is later
        // than end - 4, the lower bound wins.
        snapTick = Math.max(spreadEnd + 2, Math.min(beat(SNAP_TICK), end - 4));
    }

    private static float clamp01(float f) {
        return f < 0f ? 0f : f > 1f ? 1f : f;
    }

    // ====== timing helpers ================================
    private int beat(int authorTick) { return Math.max(1, Math.round(duration * authorTick / (float) AUTHORED)); }

    /** The maw: where the blob is conjured, in front of the source. */
    private Vec3 maw() {
        double s = scale;
        return orbAnchor(source.add(dir.scale(0.5 * s)).subtract(0, 0.12 * s, 0));
    }

    /** Blob radius, growing from 40% to full size while it forms in the maw. */
    private float massRadius(float t) {
        float grow = t < spitEnd ? 0.4f + 0.6f * clamp01(t / spitEnd) : 1f;
        return (float)(bodyW * 0.20) * grow;
    }

    /** Drip cycle in [0,1]: rises over three quarters of the cycle and
     *  falls back over the rest — drives the blob's sag and drip stretch. */
    private float hang(float t) {
        // The cycle repeats about every 11 ticks.
        float s = (float)((t * 0.09) % 1.0);
        // Example: at t = 5, s = 0.45, which gives 0.6 on the rise. At t = 10, s = 0.9, which
        // gives 0.4 on the fall.
        return s < 0.75f ? s / 0.75f : 1f - ((s - 0.75f) / 0.25f);
    }

    /** The mass: held in the maw until launch, then lobbed along an
     *  arc from the launch point to the impact point. */
    private Vec3 massAt(float t) {
        // Before the throw, launch is still null, so the held position is returned. The renderer
        // can ask for a partial time past spitEnd before onTick has set launch.
        if (t < spitEnd || launch == null)
            return mass;                         // in the maw
        float p = clamp01((t - spitEnd) / (landTick - spitEnd));
        Vec3 c = launch.add(impactPoint.subtract(launch).scale(p));
        // The lift is zero at both ends (p = 0 and p = 1), so the arc starts at the maw and ends
        // exactly on the impact point. The sag term only pulls the middle and late part of the
        // flight down.
        c = c.add(0, RISE * Math.sin(Math.PI * p) * (1 - p) - SAG * p * p * (1 - p), 0);
        return c;
    }

    /** A lobe centre: pushed out along its axis by a wobbling fraction
     *  of the radius, with the lower lobes sagging as the drip stretches. */
    private Vec3 lobeAt(int i, Vec3 centre, float r, float t) {
        double w = 0.26 + 0.14 * Math.sin(t * 0.34 + i * 2.1);
        // Lobe 0 stays on the centre height so the mass keeps an anchor while the others droop.
        double sag = i == 0 ? 0 : hang(t) * r * 0.5; // weight gathers as the drop stretches
        return centre.add(lobeAxis[i].scale(r * w)).subtract(0, sag, 0);
    }

    // ====== coat geometry (body-local) =====================
    /** A point on the coat shell: azimuth around the body and height
     *  fraction (0 = ground, 1 = top), slightly proud of the hull. */
    private Vec3 shellPoint(double az, double h) {
        // Height is clamped so callers may pass fractions just outside [0,1], such as seg - 0.05
        // in renderSheen.
        double hh = Math.max(0.0, Math.min(1.0, h));
        double bulge = COAT_CLEAR + COAT_BULGE * Math.sin(Math.PI * hh);
        // The 0.3 minimum keeps the coat from collapsing onto very thin hitboxes. The bulge is
        // scaled by bodyW on both axes, so the shell stays round-ish on uneven boxes.
        double rx = Math.max(0.3, targetBox.getXsize() * 0.5) + bodyW * bulge;
        double rz = Math.max(0.3, targetBox.getZsize() * 0.5) + bodyW * bulge;
        return new Vec3(targetCenter.x + Math.cos(az) * rx,
                groundY + bodyH * hh,
                targetCenter.z + Math.sin(az) * rz);
    }

    /** Leading-edge height of a tongue at this tick: at the top until
     *  the splat, then creeping down to the ground by the end of the
     *  spread, each tongue delayed by its own lag. */
    private double front(int i, float t) {
        if (t < landTick)
            return 1.0;
        // A tongue's lag delays its start; the divisor then stretches the rest so delayed tongues
        // still reach bottom. With lag 0.3, the front reaches q = 1 when p = 0.85, that is at full
        // progress.
        double p = (double)(t - landTick) / (spreadEnd - landTick) - tongueLag[i];
        double q = Math.max(0, Math.min(1, p / (1 - tongueLag[i] * 0.5)));
        // Runs from 0.92 down to 0, so the tongue leading edge never starts above 0.92 of the body
        // height once the splat lands.
        return 0.92 - 0.92 * (q * q);           // eases in: slow start, faster finish
    }

    /** Height of a tongue's sheen streak, sliding down the tongue and
     *  wrapping back to the top. */
    private double sheenAt(int i, float t) {
        // This is negative-safe only while t ≥ landTick, and it is only used after landing. The
        // per-tongue 0.17 offset desynchronises the streaks.
        return 1.0 - ((t - landTick) * SHEEN_SPEED + i * 0.17) % 1.0;
    }

    /** The sheen palette cycled continuously, wrapping every unit of h. */
    private static int sheenColour(double h) {
        // The double modulo keeps f in [0, length) for negative h as well. Java's % keeps the sign
        // of the dividend.
        double f = ((h % 1.0) + 1.0) % 1.0 * SHEEN.length;
        int k = (int) f;
        return FxGeometry.lerpColor(SHEEN[k % SHEEN.length], SHEEN[(k + 1) % SHEEN.length], (float)(f - k));
    }

    /** A point along string i at fraction s from its attachment on the
     *  coat (0) to its foot on the ground (1), swaying sideways mid-span. */
    private Vec3 stringPoint(int i, double s, float t) {
        // The attachment height oscillates between 0.3 and 0.45 of the body.
        double work = STRING_TOP + STRING_WORK * Math.sin((t - spreadEnd) * 0.22 + stringPhase[i]);
        Vec3 top = shellPoint(stringYaw[i], work);
        Vec3 foot = new Vec3(top.x, groundY + 0.02, top.z)
                .add(Math.cos(stringYaw[i]) * 0.1, 0, Math.sin(stringYaw[i]) * 0.1);
        Vec3 on = top.lerp(foot, s);
        // The sin(s·π) factor pins both ends so only the mid-span sways.
        double sway = Math.sin(t * 0.16 + stringPhase[i] + s * 2.2) * bodyW * 0.045 * Math.sin(s * Math.PI);
        // An offset of 1.57 (about π/2) swings the string sideways to its radial, not in and out
        // from the body.
        return on.add(Math.cos(stringYaw[i] + 1.57) * sway, 0, Math.sin(stringYaw[i] + 1.57) * sway);
    }

    private float stringRadius(double s) {
        // Example: s = 0.5 gives w = 0.28, and s = 0 or s = 1 gives w = 1.
        double w = 0.28 + 0.72 * Math.abs(s * 2 - 1); // thinnest at the middle of the strand
        return (float)(bodyW * 0.075 * w);
    }

    private void addDrop(Vec3 p, Vec3 vel, float r) {
        // The cap bounds the list; extra drops (for example from the ten-gobbet fling) are
        // silently dropped.
        if (drops.size() >= MAX_DROPS)
            return;
        Drop d = new Drop();
        d.pos = p;
        d.vel = vel;
        d.radius = r;
        drops.add(d);
    }

    // ====== autonomous simulation ===========================
    @Override
    protected void onTick() {
        // Slap decays every tick in every phase, so the splat flash fades to under 0.04 in about
        // 19 ticks.
        slap *= 0.84f;

        // ---- SPIT: conjure the blob in the maw ----
        if (age <= spitEnd) {
            gatherSelf(0.8f);
            mass = maw();
            if (age == 1) {
                sound(source, SoundEvents.SLIME_SQUISH, 0.75f, 0.45f);
                sound(source, SoundEvents.HONEY_BLOCK_SLIDE, 0.6f, 0.5f);
                sound(source, SoundEvents.BREWING_STAND_BREW, 0.4f, 0.55f);
            }
            if (age % 4 == 0) {
                sound(mass, SoundEvents.SLIME_SQUISH, 0.30f, 0.45f + rnd.nextFloat() * 0.15f);
                // A bead drips off the bottom of the forming blob.
                Vec3 mouth = mass.subtract(0, massRadius(age) * (1.4 + hang(age)), 0);
                addDrop(mouth.add(jitter(0.07)), new Vec3(0, -0.02, 0), (float)(bodyW * 0.045));
            }
            // Sticky flecks creep across the blob's face as it forms.
            if (age % 3 == 0) {
                Vec3 d = jitter(1).normalize();
                mote(mass.add(d.scale(massRadius(age) * 1.25)), d.scale(0.02),
                        9, 0.035f * scale, GLOSS, TAR_LIGHT, 0.004f, 0.94f);
            }
            advanceDrops();
            return;
        }

        // ---- WHIP: the lob to the target ----
        if (age < landTick) {
            // Launch is captured once from the maw at the moment of throwing and fixed for the
            // whole arc; massAt reads it.
            if (!thrown) {
                thrown = true;
                launch = maw();
                thrustSelf(0f);
                sound(source, SoundEvents.SLIME_ATTACK, 0.85f, 0.5f);
                sound(source, SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 0.55f);
                sound(source, SoundEvents.SPLASH_POTION_THROW, 0.45f, 0.5f);
            }
            mass = massAt(age);
            // The dripping tail: the blob leaves beads behind it.
            if (age % 3 == 0) {
                sound(mass, SoundEvents.HONEY_BLOCK_SLIDE, 0.32f, 0.5f + rnd.nextFloat() * 0.15f);
                Vec3 trail = mass.subtract(0, massRadius(age) * 1.1, 0);
                addDrop(trail.add(jitter(0.10)), dir.scale(0.03).add(0, -0.02, 0), (float)(bodyW * 0.04));
            }
            // Tar flecks trailing the lob.
            if (age % 2 == 0) {
                Vec3 d = jitter(1).normalize();
                mote(mass.add(d.scale(massRadius(age) * 1.2)), d.scale(0.02),
                        8, 0.035f * scale, GLOSS, TAR_LIGHT, 0.005f, 0.95f);
            }
            advanceDrops();
            return;
        }

        // ---- SPLAT: the blob hits ----
        if (!landed) {
            landed = true;
            slap = 1f;
            // The mass snaps to the impact point so anything still reading mass sees the landed
            // position.
            mass = impactPoint;
            sound(impactPoint, SoundEvents.SLIME_BLOCK_BREAK, 0.9f, 0.45f);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.8f, 0.5f);
            sound(impactPoint, SoundEvents.HONEY_BLOCK_SLIDE, 0.7f, 0.45f);
            traumaNear(0.18f, 20);
            strikeTarget(0.40f, React.CRUMPLE);
            // The fling: gobbets thrown outward and up from the impact.
            for (int i = 0; i < 10; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 at = impactPoint.add(out.scale(bodyW * 0.3)).add(0, bodyW * 0.12, 0);
                addDrop(at, out.scale(0.05 + rnd.nextDouble() * 0.06).add(0, 0.06 + rnd.nextDouble() * 0.05, 0),
                        (float)(bodyW * (0.04 + rnd.nextDouble() * 0.04)));
            }
            // Tar motes on the body, smoke at the base.
            for (int i = 0; i < 8; i++)
                mote(onTargetBody(), jitter(0.05).add(0, 0.02, 0),
                        12 + rnd.nextInt(6), 0.045f * scale, GLOSS, TAR_LIGHT, 0.008f, 0.94f);
            for (int i = 0; i < 5; i++)
                puff(new Vec3(ground().x, groundY + 0.14, ground().z).add(jitter(bodyW * 0.6)),
                        new Vec3(0, 0.018, 0).add(jitter(0.012)), 22 + rnd.nextInt(10), 0.26f, 0.03f, GRIT, 0.22f);
        }

        // ---- COAT: the tar spreads over the body and pools ----
        if (age <= spreadEnd) {
            pressTarget(0.45f);
            // The pool grows to full size in about 10 ticks of spread, then keeps creeping by 0.04
            // per tick during the strings phase, capped at 1.
            poolR = Math.min(1f, poolR + 0.11f);
            if (age % 2 == 0)
                sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.32f, 0.45f + rnd.nextFloat() * 0.2f);
            if (age % 4 == 0) {
                int i = rnd.nextInt(TONGUES);
                Vec3 drip = shellPoint(tongueYaw[i], front(i, age));
                sound(drip, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.28f, 0.55f + rnd.nextFloat() * 0.2f);
                mote(drip, jitter(0.02), 12, 0.04f * scale, sheenColour(sheenAt(i, age)), GLOSS, 0.003f, 0.95f);
            }
            advanceDrops();
            return;
        }

        // ---- STRINGS: the tar hangs off the target, then one snaps ----
        poolR = Math.min(1f, poolR + 0.04f);
        pressTarget(0.2f);
        if (age % 5 == 0)
            sound(ground(), SoundEvents.HONEY_BLOCK_SLIDE, 0.22f, 0.5f + rnd.nextFloat() * 0.15f);
        if (age % 7 == 0)
            sound(ground(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.22f, 0.6f);
        // The flag makes the snap fire once; the test uses ≥ so it still fires if snapTick is
        // skipped.
        if (age >= snapTick && !snapped) {
            snapped = true;
            Vec3 at = stringPoint(SNAP_STRING, 0.5, age);
            sound(at, SoundEvents.SLIME_SQUISH, 0.5f, 1.35f);
            sound(at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.4f, 1.1f);
            // The snap shakes loose beads at the break.
            for (int i = 0; i < 6; i++)
                addDrop(at.add(jitter(0.06)), jitter(0.05).add(0, 0.05, 0), (float)(bodyW * 0.03));
        }
        advanceDrops();
    }

    /** Per-tick downward pull on airborne drops. */
    private static final float DROP_GRAVITY = 0.03f;

    /** Drops fall with gravity and drag, settle onto the ground, and
     *  are removed a while after landing. */
    private void advanceDrops() {
        for (Iterator<Drop> it = drops.iterator(); it.hasNext(); ) {
            Drop d = it.next();
            if (!d.landed) {
                // Gravity is applied before drag, and position is updated with the new velocity.
                d.vel = d.vel.add(0, -DROP_GRAVITY, 0).scale(0.99);
                d.pos = d.pos.add(d.vel);
                // Landing is detected slightly above the ground and the drop is pinned at groundY
                // + 0.04, so splats sit just over the pool discs at 0.035.
                if (d.pos.y <= groundY + 0.05) {
                    d.landed = true;
                    d.landedAt = age;
                    d.pos = new Vec3(d.pos.x, groundY + 0.04, d.pos.z);
                    if (rnd.nextInt(3) == 0)
                        sound(d.pos, SoundEvents.SLIME_SQUISH, 0.26f, 0.9f + rnd.nextFloat() * 0.3f);
                }
            } else if (age - d.landedAt >= BLISTER_LIFE) {
                it.remove();
            }
        }
    }

    // ====== render ============================================
    @Override
    protected void renderCore(VertexConsumer buf, Vec3 t, Vector3f l, Vector3f upV, float partial) {
        renderWet(buf, t, partial);
    }

    /** Glossy highlights: a sheen band on the flying mass; after the
     *  splat, a flash around the body and a glossy film over the pool,
     *  followed by the coat's sheen streaks and the string gloss. */
    private void renderWet(VertexConsumer buf, Vec3 t, float partial) {
        if (!landed) {
            // Partial is passed here as the time value, so massAt and massRadius are evaluated at
            // that value directly.
            Vec3 c = massAt(partial);
            float r = massRadius(partial);
            FxGeometry.sphereBand(buf, t, c, new Vec3(0, 1, 0), r * 1.42f,
                    0.22f, 0.72f, 1, LOBE_SIDES,
                    GLOSS, TAR_LIGHT, 0.55f * fade, 0.15f * fade);
            return;
        }
        // The coat and pool gloss ramp in over 6 ticks after landTick.
        float settle = clamp01((partial - landTick) / 6f);
        if (slap > 0.04f) {
            FxGeometry.sphereBand(buf, t, targetCenter, new Vec3(0, 1, 0),
                    (float) (bodyW * 0.5 + bodyW * 0.09 * 1.08),
                    0.1f, 0.55f, 1, 12,
                    GLOSS, TAR_LIGHT, 0.50f * slap * fade, 0.12f * slap * fade);
        }
        // The pooling sheen: tar settling glassy under the body.
        float ps = 0.3f * settle * fade;
        if (ps > 0.02f) {
            Vec3 c = new Vec3(targetCenter.x, groundY + 0.07, targetCenter.z);
            FxGeometry.disc(buf, t, c, new Vec3(0, 1, 0),
                    (float) (bodyW * 0.85 * poolR), 18,
                    GLOSS, TAR, ps * 0.5f, 0f);
        }
        renderSheen(buf, t, partial);
        renderStringGloss(buf, t, partial);
    }

    /** The oil streaks on the coat: a thin strip per tongue, lifted a
     *  little off the coat surface, coloured from the sheen palette and
     *  sliding down the tongue above its leading edge. */
    private void renderSheen(VertexConsumer buf, Vec3 t, float partial) {
        if (!landed)
            return;
        float k = clamp01((partial - landTick) / 5f);
        float alpha = 0.7f * k * fade;
        if (alpha <= 0.02f)
            return;
        for (int i = 0; i < TONGUES; i++) {
            double seg = sheenAt(i, partial);
            double lead = front(i, partial);
            // A streak only shows on the covered part of a tongue, above its leading edge, and
            // below 0.95 where the tongue panels end.
            if (seg < lead || seg > 0.95)
                continue;
            double w = 0.055 * tongueWidth[i];
            Vec3 a0 = shellPoint(tongueYaw[i] - w, seg);
            Vec3 a1 = shellPoint(tongueYaw[i] + w, seg);
            Vec3 b0 = shellPoint(tongueYaw[i] - w, seg - 0.05);
            Vec3 b1 = shellPoint(tongueYaw[i] + w, seg - 0.05);
            int c = sheenColour(seg * 1.6 + i * 0.11);
            // Lift the streak off the coat surface along the radial from
            // the body, so it never z-fights.
            Vec3 out = new Vec3(a0.x - targetCenter.x, 0, a0.z - targetCenter.z);
            // If the radial is degenerate, flat is used at its full unit length, not the 0.02
            // lift.
            out = out.lengthSqr() < 1e-6 ? flat : out.normalize().scale(0.02);
            FxGeometry.quadShaded(buf, t,
                    a0.x + out.x, a0.y, a0.z + out.z, c, alpha,
                    a1.x + out.x, a1.y, a1.z + out.z, c, alpha,
                    b1.x + out.x, b1.y, b1.z + out.z, GLOSS, alpha * 0.25f,
                    b0.x + out.x, b0.y, b0.z + out.z, GLOSS, alpha * 0.25f);
        }
    }

    /** Glossy sleeves over the hanging strings once the coat has settled. */
    private void renderStringGloss(VertexConsumer buf, Vec3 t, float partial) {
        // Strings do not exist until the coat settles; the same gate is used in renderDark.
        if (!landed || partial < spreadEnd)
            return;
        float alpha = 0.3f * fade;
        if (alpha <= 0.02f)
            return;
        for (int i = 0; i < STRINGS; i++) {
            // The snapped string gets no gloss sleeves; renderStrings draws it as stumps instead.
            if (snapped && i == SNAP_STRING)
                continue; // broken at the snap
            for (int k = 1; k <= STRING_SEGS; k++) {
                double s0 = (k - 1) / (double) STRING_SEGS;
                double s1 = k / (double) STRING_SEGS;
                FxGeometry.cylinder(buf, t, stringPoint(i, s0, partial), stringPoint(i, s1, partial),
                        stringRadius(s0) * 1.25f, stringRadius(s1) * 1.25f, STRING_SIDES,
                        GLOSS, TAR_LIGHT, alpha, 0.12f * fade);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 t, Vector3f l, Vector3f upV, float partial) {
        // Nothing is drawn when the effect is almost fully faded out.
        if (fade <= 0.02f)
            return;
        // ---- the blob in the air: lumpy mass + trailing smear ----
        if (!landed)
            renderMass(fog, t, l, upV, partial);
        // ---- drops falling back to the ground ----
        renderDrops(fog, t, partial);
        if (landed) {
            renderCoat(fog, t, partial);
            renderPool(fog, t, partial);
        }
        if (landed && partial >= spreadEnd)
            renderStrings(fog, t, partial);
    }

    /**
     * The blob in the air: three wobbling lobes so the mass reads as
     * amorphous tar rather than a ball, a drip stretching from its
     * underside, and once launched a ribbon smeared behind along its path.
     */
    private void renderMass(VertexConsumer fog, Vec3 t, Vector3f l, Vector3f upV, float partial) {
        Vec3 c = massAt(partial);
        float r = massRadius(partial);
        float a = 0.95f * fade;
        for (int i = 0; i < LOBES; i++) {
            Vec3 lp = lobeAt(i, c, r, partial);
            float k = 1f + 0.10f * (float) Math.sin(partial * 0.4 + i * 1.7);
            FxGeometry.sphereBand(fog, t, lp, new Vec3(0, 1, 0), r * 0.85f * k,
                    -(float) Math.PI / 2, (float) Math.PI / 2, LOBE_RINGS, LOBE_SIDES, TAR, TAR_LIGHT,
                    a, a * 0.9f);
        }
        // The drip hangs off the bottom, stretching and necking with hang().
        float stretch = hang(partial);
        Vec3 top = c.subtract(0, r * 0.8, 0);
        Vec3 tip = top.subtract(0, r * (0.6 + 2.4 * stretch), 0);
        Vec3 mid = top.lerp(tip, 0.6);
        FxGeometry.cylinder(fog, t, top, mid, r * 0.42f,
                r * (0.18f - 0.12f * stretch), 6, TAR, TAR, a, a);
        FxGeometry.cylinder(fog, t, mid, tip, r * (0.18f - 0.12f * stretch),
                r * 0.22f, 6, TAR, TAR_LIGHT, a, a * 0.9f);
        FxGeometry.sphereBand(fog, t, tip, new Vec3(0, 1, 0), r * 0.26f,
                -(float) Math.PI / 2, (float) Math.PI / 2, 1, 7, TAR, TAR_LIGHT, a, a);
        // Once thrown, the blob smears into a ribbon along its recent path.
        if (partial >= spitEnd && launch != null) {
            Vec3[] smear = new Vec3[5];
            for (int k = 0; k < smear.length; k++) {
                // Sample times are clamped to spitEnd so the smear never reaches back into the
                // held phase, where massAt returns the maw position.
                float back = Math.max(spitEnd, partial - k * 1.6f);
                smear[k] = massAt(back).subtract(0, k * r * 0.16, 0);
            }
            FxGeometry.ribbon(fog, t, l, upV, smear, r * 1.0f, r * 0.15f,
                    TAR, TAR_LIGHT, a * 0.9f, 0f);
        }
    }

    /** Droplets: spheres while falling, spreading splats once they've hit. */
    private void renderDrops(VertexConsumer fog, Vec3 t, float partial) {
        float a = 0.92f * fade;
        for (Drop d : drops) {
            if (d.landed) {
                // A landed splat widens from 1.4× to 2.5× its radius over 5 ticks.
                float k = clamp01((partial - d.landedAt) / 5f); // spreads over ~5 ticks
                FxGeometry.sphereBand(fog, t, d.pos, new Vec3(0, 1, 0), d.radius * (1.4f + 1.1f * k),
                        -0.1f, 0.45f, 1, 8, TAR, POOL, a * 0.9f, a * 0.4f);
            } else {
                FxGeometry.sphereBand(fog, t, d.pos, new Vec3(0, 1, 0), d.radius,
                        -(float) Math.PI / 2, (float) Math.PI / 2, 1, 7, TAR, TAR_LIGHT, a, a);
            }
        }
    }

    /** The coat: each tongue runs from its leading edge up to near the
     *  top of the body in panels that narrow toward the top, with a bead
     *  of tar at the leading edge. */
    private void renderCoat(VertexConsumer fog, Vec3 t, float partial) {
        float alpha = 0.93f * clamp01((partial - landTick) / 3f) * fade;
        if (alpha <= 0.02f)
            return;
        for (int i = 0; i < TONGUES; i++) {
            double low = front(i, partial);
            double half = 0.055 * tongueWidth[i];
            for (int p = 0; p < TONGUE_PANELS; p++) {
                // Panels divide the span from the leading edge up to 0.95. Width shrinks with
                // height: the panel bottom uses the wider (p + 1) step, so each tongue tapers
                // toward the top.
                double f0 = low + (0.95 - low) * p / (double) TONGUE_PANELS;
                double f1 = low + (0.95 - low) * (p + 1) / (double) TONGUE_PANELS;
                double w0 = half * (0.55 + 0.45 * (p + 1) / (double) TONGUE_PANELS);
                double w1 = half * (0.55 + 0.45 * p / (double) TONGUE_PANELS);
                Vec3 a0 = shellPoint(tongueYaw[i] - w0, f0);
                Vec3 a1 = shellPoint(tongueYaw[i] + w0, f0);
                Vec3 b1 = shellPoint(tongueYaw[i] + w1, f1);
                Vec3 b0 = shellPoint(tongueYaw[i] - w1, f1);
                FxGeometry.quadShaded(fog, t,
                        a0.x, a0.y, a0.z, TAR, alpha,
                        a1.x, a1.y, a1.z, TAR, alpha,
                        b1.x, b1.y, b1.z, TAR_LIGHT, alpha * 0.92f,
                        b0.x, b0.y, b0.z, TAR_LIGHT, alpha * 0.92f);
            }
            Vec3 bead = shellPoint(tongueYaw[i], low);
            FxGeometry.sphereBand(fog, t, bead, new Vec3(0, 1, 0), (float) (bodyW * 0.055 * tongueWidth[i]),
                    -(float) Math.PI / 2, (float) Math.PI / 2, 1, 7, TAR, POOL, alpha, alpha);
        }
    }

    /** The spreading pool of tar soaking out under the body. */
    private void renderPool(VertexConsumer fog, Vec3 t, float partial) {
        if (poolR <= 0.02f)
            return;
        float a = 0.9f * fade;
        Vec3 c = new Vec3(targetCenter.x, groundY + 0.035, targetCenter.z);
        FxGeometry.disc(fog, t, c, new Vec3(0, 1, 0), (float) (bodyW * 0.55 * poolR),
                20, POOL, TAR, a, a * 0.55f);
        // A pool lobe at the foot of each tongue.
        for (int i = 0; i < TONGUES; i++) {
            Vec3 p = c.add(Math.cos(tongueYaw[i]) * bodyW * 0.62 * poolR, 0.004,
                    Math.sin(tongueYaw[i]) * bodyW * 0.62 * poolR);
            FxGeometry.disc(fog, t, p, new Vec3(0, 1, 0), (float) (bodyW * 0.24 * tongueWidth[i] * poolR), 10,
                    TAR, POOL, a * 0.85f, a * 0.3f);
        }
    }

    /** The strings from coat to ground; the snapped one is drawn as two
     *  stumps, one hanging from the coat and one rising from the ground,
     *  that shrink back over a few ticks. */
    private void renderStrings(VertexConsumer fog, Vec3 t, float partial) {
        float a = 0.92f * fade;
        for (int i = 0; i < STRINGS; i++) {
            if (snapped && i == SNAP_STRING) {
                Vec3 top = stringPoint(i, 0, partial), bot = stringPoint(i, 1, partial);
                // The recoil reaches 1 six ticks after the snap, which halves both stump lengths.
                float recoil = Math.min(1f, (partial - snapTick) / 6f);
                FxGeometry.cylinder(fog, t, top, top.subtract(0, bodyH * 0.1 * (1 - recoil * 0.5f), 0),
                        stringRadius(0), stringRadius(0.2), STRING_SIDES, TAR, TAR_LIGHT, a, a * 0.6f);
                FxGeometry.cylinder(fog, t, bot, bot.add(0, bodyH * 0.06 * (1 - recoil * 0.5f), 0),
                        stringRadius(1), stringRadius(0.8), STRING_SIDES, POOL, TAR, a, a * 0.6f);
                continue;
            }
            Vec3 prev = stringPoint(i, 0, partial);
            for (int k = 1; k <= STRING_SEGS; k++) {
                double s = k / (double) STRING_SEGS;
                Vec3 cur = stringPoint(i, s, partial);
                FxGeometry.cylinder(fog, t, prev, cur, stringRadius((k - 1) / (double) STRING_SEGS),
                        stringRadius(s), STRING_SIDES, TAR, TAR_LIGHT, a, a * 0.95f);
                prev = cur;
            }
        }
    }

}
