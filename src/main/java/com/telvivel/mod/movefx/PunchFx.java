/*
 * Animates a punch-style move as a timed sequence: a coil that builds an aura on the fist, a drive
 * toward the target, one or more landed hits, and a recovery, each chosen by the fraction of the
 * duration that has elapsed. onTick advances shared state (wreath, impact, stars and rage levels,
 * hit count, spur directions and drain heads) and emits particles and sounds. renderCore and
 * renderDark read that same state to draw geometry at the fist, the hit point, the ground and
 * above the target. A Style picked by move key fixes colours, hit count, weight and flags, and its
 * Impact selects each per-element branch.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigGestures;
import com.telvivel.mod.rig.RigPose;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Punch family effect: the fist coils, drives toward the target, lands one or more hits and
 * recovers, with per-element particles, sounds and geometry.
 */
final class PunchFx extends AbstractMoveFx {

    /**
     * Used as the tip or secondary colour for stars, steel and frost shards, and bolt cores.
     */
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Phase thresholds as fractions of the duration: coil runs below 0.18, drive from 0.18 to
     * below 0.46, and hits plus recovery from 0.46 on. For example, with a duration of 50, age 9
     * gives phase 0.18 and starts the drive, and age 23 gives 0.46 and opens the hit phase.
     */
    private static final float COIL_END = 0.18f;
    private static final float DRIVE_END = 0.46f;
    private static final float BITE_END = 0.62f;
    /**
     * Used as the latitude limits passed to sphereBand and as the step between the four steel
     * knuckle spurs.
     */
    private static final float HALF_PI = (float) (Math.PI / 2.0);

    /** Ticks between successive hits of a multi-hit move. */
    private static final int HIT_SPACING = 3;

    /**
     * Fixed particle colours that do not follow the style: DUST for ground and feet puffs, SMOKE
     * behind flame, blast and arc hits, MIST for frost and water, TOXIC for poison and BLOOD for
     * rage.
     */
    private static final int DUST = 0xFF4A4A4A;
    private static final int SMOKE = 0xFF2A2622;
    private static final int MIST = 0xFF9FC8DC;
    private static final int TOXIC = 0xFF5A1F7A;
    private static final int BLOOD = 0xFF3A0A10;

    /**
     * Caps each drain strand deque: recover pushes the newest point on the front and drops points
     * from the back until at most this many remain.
     */
    private static final int STRAND_HISTORY = 6;

    /**
     * Selects the branch in every per-element switch of coil, land, recover, the two sound methods
     * and renderCore.
     */
    enum Impact { FLAME, FROST, ARC, SHADE, BLAST, SPEED, DRAIN, STARS, STEEL, WATER, RAGE, PLASMA, POISON, SMASH, UPPER }

    /**
     * The three colour ints are handed unchanged to particles and geometry. hits is the number of
     * blows landed per swing; weight scales trauma, spark count, blast size, spur length, ground
     * shockwave and some sound volumes and pitches. confuse turns on the circling stars and
     * powerUp the rage glow at the fist.
     */
    record Style(String name, Impact impact, int core, int glow, int dark,
                 int hits, float weight, boolean confuse, boolean powerUp) {
    }

    /**
     * Visual style per move key; unknown keys fall back to a plain blast.
     */
    static Style style(String name) {
        // Keys are matched exactly; any other string, including a misspelling, gets a single-hit
        // BLAST at weight 1.0 that still records the given name. Switching on a null name throws
        // NullPointerException.
        return switch (name) {
            case "fire_punch"     -> new Style(name, Impact.FLAME,   -3408, -34278, -8771062, 1, 1.0f, false, false);
            case "ice_punch"      -> new Style(name, Impact.FROST,   -721665, -7350017, -13668432, 1, 1.0f, false, false);
            case "thunder_punch"  -> new Style(name, Impact.ARC,     -16, -8118, -7706112, 1, 1.0f, false, false);
            case "shadow_punch"   -> new Style(name, Impact.SHADE,   -2505473, -8765953, -15070669, 1, 0.9f, false, false);
            case "dynamic_punch"  -> new Style(name, Impact.BLAST,   -1056, -19641, -10867200, 1, 1.5f, true,  false);
            case "focus_punch"    -> new Style(name, Impact.BLAST,   -1, -11654, -9750016, 1, 1.6f, false, false);
            case "mega_punch"     -> new Style(name, Impact.BLAST,   -1, -5984, -9807312, 1, 1.15f, false, false);
            case "mach_punch"     -> new Style(name, Impact.SPEED,   -1, -5688, -8754608, 1, 0.7f, false, false);
            case "bullet_punch"   -> new Style(name, Impact.STEEL,   -1, -1971986, -11181201, 1, 0.7f, false, false);
            case "sucker_punch"   -> new Style(name, Impact.SHADE,   -1650433, -6464257, -14544845, 1, 0.9f, false, false);
            case "drain_punch"    -> new Style(name, Impact.DRAIN,   -1048608, -9443238, -14722536, 1, 1.0f, false, false);
            case "comet_punch"    -> new Style(name, Impact.STARS,   -1, -8080, -8754656, 4, 0.5f, false, false);
            case "dizzy_punch"    -> new Style(name, Impact.STARS,   -1, -10166, -8754656, 1, 1.0f, true,  false);
            case "power_up_punch" -> new Style(name, Impact.BLAST,   -3888, -29630, -8766960, 1, 0.75f, false, true);

            case "sky_uppercut"   -> new Style(name, Impact.UPPER,   -1, -5711617, -12947536, 1, 1.1f, false, false);
            case "plasma_fists"   -> new Style(name, Impact.PLASMA,  -1, -8728321, -14004304, 2, 1.25f, false, false);
            case "jet_punch"      -> new Style(name, Impact.WATER,   -1049857, -10499841, -14721120, 1, 0.75f, false, false);
            case "rage_fist"      -> new Style(name, Impact.RAGE,    -7968, -50630, -14022124, 1, 1.0f, false, false);

            case "meteor_mash"       -> new Style(name, Impact.STEEL,  -1, -20368, -11181201, 1, 1.3f, false, false);
            case "double_iron_bash"  -> new Style(name, Impact.STEEL,  -1, -1971986, -11181201, 2, 1.0f, false, false);
            case "surging_strikes"   -> new Style(name, Impact.WATER,  -1, -10499841, -14721120, 3, 0.7f, false, false);
            case "wicked_blow"       -> new Style(name, Impact.RAGE,   -12080, -7725057, -15333344, 1, 1.4f, false, false);
            case "thunderous_kick"   -> new Style(name, Impact.ARC,    -16, -8118, -7706112, 1, 1.2f, false, false);
            case "poison_jab"        -> new Style(name, Impact.POISON, -993025, -4961281, -12971936, 1, 0.8f, false, false);
            default               -> new Style(name, Impact.BLAST,   -1, -5984, -9807312, 1, 1.0f, false, false);
        };
    }

    /**
     * May be null; body() and fist() then fall back to estimates built from source and the fist
     * sign, and no rig gestures are keyed.
     */
    private final Entity user;
    private final Style style;

    /**
     * Unit directions for the spikes drawn around the hit point. land clears them on every hit and
     * refills them only for FROST, STEEL and SMASH, so other impacts leave the list empty.
     */
    private final List<Vec3> spurs = new ArrayList<>();
    /** Trailing heads for drain. */
    private final List<Vec3> streams = new ArrayList<>();
    /** Each head's recent path, kept between ticks so the strand can be drawn as a ribbon. */
    private final List<ArrayDeque<Vec3>> strands = new ArrayList<>();

    /**
     * Fist aura level in 0..1: rises 0.14 per coil tick, is forced to 1 while driving and
     * multiplied by 0.88 each recovery tick. It scales the size and alpha of everything drawn at
     * the fist and along its trail.
     */
    private float wreath;
    /**
     * Latch so the drive sound plays once, on the first drive tick only.
     */
    private boolean driving;

    /**
     * Counts landed blows up to style.hits().
     */
    private int hitsLanded;
    /**
     * -1 means the hit phase has not been entered yet; onTick sets it to the current age on the
     * first hit-phase tick, so the first blow lands at once and later ones follow every
     * HIT_SPACING ticks.
     */
    private int nextHitTick = -1;

    /**
     * Set to 1 on each hit and multiplied by 0.85 at the end of every onTick; the hit flash is
     * drawn while it exceeds 0.03. After a single hit that takes 22 decays, since 0.85^21 is about
     * 0.033 and 0.85^22 about 0.028.
     */
    private float impact;
    /**
     * The sign picks the hand: +1 is the right hand and -1 is the left. The sign flips after each
     * hit that has another hit to follow.
     */
    private int fist = 1;
    /**
     * Stars and rage are set to 1 by confusing and power-up or rage hits and decay by 0.95 and
     * 0.97 per onTick; each is drawn above 0.05, which lasts 59 and 99 decays respectively.
     */
    private float stars;
    private float rage;
    /**
     * Passed to FxGeometry.bolt so bolt shapes stay steady between frames; land draws a new one on
     * each hit.
     */
    private long seed;
    /**
     * Null until the first hit lands; renderCore then uses impactPoint for the flash.
     */
    private Vec3 hitPoint;

    PunchFx(Vec3 source, Entity user, Entity target, Vec3 fallback,
             float scale, int duration, Style style) {
        super(source, target, fallback, scale, duration);
        this.user = user;
        this.style = style;
        // Seeded up front because the arc and plasma fist bolts are drawn during the coil, before
        // any hit replaces it.
        this.seed = rnd.nextLong();
        contactMove();
    }

    /**
     * age is cast to float before dividing, so the result is fractional; for example age 30 with
     * duration 40 gives 0.75. It is capped at 1, so calls after the duration has passed stay in
     * the hit and recovery branch.
     */
    private float phase() {
        return Math.min(1f, (float) age / duration);
    }

    /** The user's drawn box, or a box around the source once the user is gone. */
    private AABB body() {
        // Without a live user the box is one block wide, reaching one block below source and half
        // a block above, so fist estimates and aura radii still have a size to work from.
        if (user == null || user.isRemoved()) {
            return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
        }
        return drawnBox(user);
    }

    /**
     * The live hand position from the rig, or an estimate in front of the body box on the
     * current fist's side.
     */
    private Vec3 fist(AABB box) {
        // The rig is asked for the hand matching the current fist sign, so after a sign flip the
        // other hand's position is used.
        if (user != null) {
            Vec3 real = RigPose.part(user.getId(), role());
            if (real != null) return real;
        }
        // Estimate: start at the box centre, push forward half the box width along dir, shift
        // sideways by 0.22 of the width on the fist's side, then lower by 5% of the height (or
        // raise by 45% for SMASH). For a box 1 wide and 2 tall with fist -1 that is 0.22 toward
        // the negative side of aroundAim(0) and 0.1 down.
        double side = fist * box.getXsize() * 0.22;
        double high = style.impact() == Impact.SMASH ? box.getYsize() * 0.45 : -box.getYsize() * 0.05;
        return box.getCenter().add(dir.scale(box.getXsize() * 0.5)).add(aroundAim(0).scale(side)).add(0, high, 0);
    }

    private PokemonRig.Role role() {
        return fist > 0 ? PokemonRig.Role.HAND_R : PokemonRig.Role.HAND_L;
    }

    /**
     * Returns -1 when there is no target entity; the value is only handed to the rig gesture
     * calls.
     */
    private int targetId() {
        Entity t = targetEntity();
        return t == null ? -1 : t.getId();
    }

    /**
     * Where this blow meets the target: the nearest point of the target box to the fist, the
     * entry point along the aim when the fist is already inside, or the impact point when the
     * fist is too far from the box.
     */
    private Vec3 contact(Vec3 fist) {
        // Inflating by 0.08 places the contact slightly outside the target's box surface.
        AABB b = targetBox.inflate(0.08);
        Vec3 near = new Vec3(
                Mth.clamp(fist.x, b.minX, b.maxX),
                Mth.clamp(fist.y, b.minY, b.maxY),
                Mth.clamp(fist.z, b.minZ, b.maxZ));
        // Distance is checked first, so a fist inside the box (distance 0) always passes; with
        // scale 1, a fist more than 1.6 blocks from the box snaps the hit to impactPoint.
        if (near.distanceTo(fist) > 1.6 * scale) return impactPoint;
        if (!b.contains(fist)) return near;
        // A fist inside the box clamps to itself, so a ray is cast from a point pulled back along
        // dir by the box size plus one up to the fist; its first crossing of the box face becomes
        // the contact, with the fist itself as the fallback.
        return b.clip(fist.subtract(dir.scale(b.getSize() + 1)), fist).orElse(near);
    }

    @Override
    protected void onTick() {
        // Phase, body box and fist are computed once and shared by every step of this tick.
        float t = phase();
        AABB box = body();
        Vec3 fist = fist(box);

        // Key the rig's punch gesture once per swing.
        if (age == 1 && user != null) {
            // The gesture gets the starting fist sign and the whole duration, and only fires at
            // age exactly 1.
            RigGestures.punch(user.getId(), this.fist, duration, targetId());
        }

        // The two ranges do not overlap, so a tick runs coil or drive or neither, never both.
        if (t < COIL_END) coil(box, fist);
        if (t >= COIL_END && t < DRIVE_END) drive(box, fist);

        if (t >= DRIVE_END) {
            // Latches the hit clock at the first hit-phase tick so the opening blow needs no
            // waiting.
            if (nextHitTick < 0) nextHitTick = age;
            // A blow needs hits remaining, spacing elapsed and phase below 0.72. With duration 40
            // the window is ages 19 to 28, so comet punch's four hits land at 19, 22, 25 and 28;
            // with duration 30 the window is ages 14 to 21 and only three land, at 14, 17 and 20.
            if (hitsLanded < style.hits() && age >= nextHitTick && t < 0.72f) {
                land(box, fist);
                hitsLanded++;
                nextHitTick = age + HIT_SPACING;
                // The sign flips only when another blow follows, so the final hit's hand stays
                // selected for recovery and rendering.
                if (hitsLanded < style.hits()) this.fist = -this.fist;
                // More hits to come: key a jab from the other hand.
                if (hitsLanded < style.hits() && user != null) {
                    RigGestures.jab(user.getId(), this.fist, targetId());
                }
            }
            // Recovery runs on every hit-phase tick, including ticks that land a blow and ticks
            // after the phase reaches 1.
            recover(box);
        }

        // These decays run on every tick regardless of phase, so values set in land start fading
        // on the same tick.
        impact *= 0.85f;
        stars *= 0.95f;
        rage *= 0.97f;
    }

    private void coil(AABB box, Vec3 fist) {
        // Capped at 1; from 0 it takes eight coil ticks to get there (seven steps reach 0.98).
        wreath = Math.min(1f, wreath + 0.14f);
        // Only plays if age 1 falls in the coil: with a duration of 5 or less, 1/duration is
        // already at least 0.18 and no coil sound is played.
        if (age == 1) coilSound(box.getCenter());

        // Several branches emit only on even ages to halve their particle rate.
        switch (style.impact()) {
            case FLAME    -> {
                for (int i = 0; i < 2; i++)
                    mote(fist.add(jitter(0.15 * scale)), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                        7, 0.05f * scale, style.glow(), style.core(), -0.004f, 0.94f);
            }
            case FROST    -> {
                for (int i = 0; i < 2; i++)
                    mote(fist.add(jitter(0.20 * scale)), jitter(0.015), 9, 0.04f * scale, style.core(), style.glow(), 0.002f, 0.96f);
            }
            case ARC, PLASMA -> {
                if (age % 2 == 0)
                    mote(fist.add(jitter(0.25 * scale)), jitter(0.06), 4, 0.06f * scale, style.core(), style.glow(), 0f, 0.9f);
            }
            case SHADE, RAGE -> {
                puff(fist.add(jitter(0.12)), jitter(0.01), 8, 0.16f * scale, 0.01f, style.dark(), 0.30f);
                mote(fist.add(jitter(0.2)), new Vec3(0, 0.02, 0), 8, 0.04f * scale, style.glow(), style.dark(), -0.002f, 0.95f);
            }
            case BLAST, SPEED, SMASH, UPPER -> {
                if (age % 2 == 0)
                    mote(fist.add(jitter(0.18 * scale)), jitter(0.02), 6, 0.05f * scale, style.core(), style.glow(), 0f, 0.94f);
            }
            case DRAIN    -> {
                // Motes drawn in toward the fist from around it.
                for (int i = 0; i < 2; i++) {
                    // Each mote starts 0.9*scale from the fist in a random direction, with a
                    // velocity of 12% of that offset pointing back toward the fist.
                    Vec3 out = jitter(1).normalize().scale(0.9 * scale);
                    mote(fist.add(out), out.scale(-0.12), 8, 0.045f * scale, style.glow(), style.core(), 0f, 0.95f);
                }
            }
            case STARS    -> {
                if (age % 2 == 0)
                    mote(fist.add(jitter(0.20)), jitter(0.02), 8, 0.05f * scale, style.glow(), WHITE, 0f, 0.95f);
            }
            case STEEL    -> mote(fist.add(jitter(0.20 * scale)), jitter(0.02), 7, 0.045f * scale, style.glow(), WHITE, 0f, 0.95f);
            case WATER    -> {
                for (int i = 0; i < 2; i++)
                    mote(fist.add(jitter(0.18)), jitter(0.03).add(0, -0.01, 0), 8, 0.04f * scale, style.core(), style.glow(), 0.01f, 0.95f);
            }
            case POISON   -> {
                if (age % 2 == 0)
                    mote(fist.add(jitter(0.12)), new Vec3(0, -0.03, 0), 12, 0.045f * scale, style.glow(), style.dark(), 0.006f, 0.97f);
            }
        }

        // Only the heavier styles reach this (dynamic, focus, meteor mash and wicked blow): dust
        // rises at the user's feet every third coil tick.
        if (style.weight() >= 1.3f && age % 3 == 0) {
            Vec3 feet = new Vec3(box.getCenter().x, box.minY, box.getCenter().z);
            puff(feet.add(jitter(0.3)), jitter(0.02).add(0, 0.03, 0), 12, 0.25f, 0.03f, DUST, 0.25f);
        }
    }

    private void drive(AABB box, Vec3 fist) {
        // Forced to full in case the coil was too short to build it up.
        wreath = 1f;
        if (!driving) {
            driving = true;
            // SPEED uses a high-pitched swoop; every other impact uses a low-pitched jump.
            sound(box.getCenter(), style.impact() == Impact.SPEED
                    ? SoundEvents.PHANTOM_SWOOP : SoundEvents.BREEZE_JUMP, 0.8f, style.impact() == Impact.SPEED ? 1.6f : 0.75f);
        }
        // SPEED leaves more streak motes per tick. Each starts 0.15 to 0.45 behind the fist along
        // dir and drifts further back.
        int n = style.impact() == Impact.SPEED ? 5 : 3;
        for (int i = 0; i < n; i++) {
            mote(fist.subtract(dir.scale(0.15 + rnd.nextDouble() * 0.3)).add(jitter(0.12)),
                    dir.scale(-0.15).add(jitter(0.02)), 7, 0.05f * scale, style.glow(), style.core(), 0f, 0.95f);
        }
        // Only flame and rage leave smoke behind the fist during the drive.
        if (style.impact() == Impact.FLAME || style.impact() == Impact.RAGE) {
            puff(fist.subtract(dir.scale(0.3)).add(jitter(0.1)), dir.scale(-0.05), 10, 0.18f, 0.02f, SMOKE, 0.20f);
        }
    }

    private void land(AABB box, Vec3 fist) {
        impact = 1f;
        // New bolt seed per hit so each blow's lightning differs from the last.
        seed = rnd.nextLong();
        spurs.clear();
        float wgt = style.weight();
        // hitPoint must be set before biteSound, which plays its sounds at that point.
        hitPoint = contact(fist);
        biteSound(hitsLanded == 0);
        // Trauma is 0.25 per unit of weight plus 0.15 for single-hit moves or 0.05 per blow of a
        // multi-hit move: focus punch gives 0.55, comet punch 0.175 per blow.
        traumaNear(0.25f * wgt + (style.hits() > 1 ? 0.05f : 0.15f), 26);
        // Grows with weight and is capped at 1.6: weight 0.7 gives 1.005 and weight 1.6 gives
        // 1.59.
        float min = Math.min(1.6f, 0.55f + 0.65f * wgt);
        // Every blow except the last gets SNAP; only the final blow picks the element-specific
        // reaction.
        React react = hitsLanded < style.hits() - 1 ? React.SNAP : switch (style.impact()) {
            case FLAME -> React.SCORCH;
            case FROST -> React.FREEZE;
            case ARC, PLASMA -> React.CONVULSE;
            case SHADE -> React.COWER;
            case BLAST -> React.KNOCKDOWN;
            case SPEED, WATER -> React.SNAP;
            case DRAIN, RAGE -> React.CRUMPLE;
            case STARS -> style.confuse() ? React.WOOZY : React.SNAP;
            case STEEL -> React.RATTLE;
            case POISON -> React.WOOZY;
            case SMASH -> React.KNOCKDOWN;
            case UPPER -> React.KNOCKDOWN;
        };
        strikeTarget(min, react);
        Vec3 hit = hitPoint;

        // The int cast applies before the division: weight 1.0 single hit gives 34 sparks, focus
        // punch 47, and comet punch 23 halved to 11 per blow.
        int sparks = (int) (12 + 22 * wgt) / Math.max(1, style.hits() > 1 ? 2 : 1);
        for (int i = 0; i < sparks; i++) {
            // Direction spreads around the aim ring with jitter and a small forward bias before
            // normalising.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).add(dir.scale(0.2)).normalize();
            mote(hit, out.scale(0.15 + rnd.nextDouble() * 0.3 * wgt).add(0, 0.1, 0),
                    14 + rnd.nextInt(12), 0.07f * scale, rnd.nextBoolean() ? style.core() : style.glow(), style.glow(), 0.03f, 0.94f);
        }

        switch (style.impact()) {
            case FLAME -> {
                for (int i = 0; i < 10; i++)
                    puff(hit.add(jitter(0.4)), jitter(0.04).add(0, 0.07, 0), 24 + rnd.nextInt(10), 0.4f, 0.05f, SMOKE, 0.34f);
                for (int i = 0; i < 12; i++)
                    mote(onTargetBody(), new Vec3(0, 0.06, 0).add(jitter(0.03)), 18, 0.06f * scale, style.glow(), style.core(), -0.003f, 0.96f);
            }
            case FROST -> {
                // Frost spurs fan around the aim with a forward bias of 0.2; steel uses more
                // jitter and 0.25, smash no forward bias.
                for (int i = 0; i < 8; i++)
                    spurs.add(aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.3)).add(dir.scale(0.2)).normalize());
                for (int i = 0; i < 12; i++)
                    puff(hit.add(jitter(0.5)), jitter(0.03).add(0, -0.01, 0), 30 + rnd.nextInt(12), 0.35f, 0.04f, MIST, 0.28f);
            }
            case ARC, PLASMA -> {
                for (int i = 0; i < 8; i++)
                    mote(onTargetBody(), jitter(0.08), 6, 0.06f * scale, style.core(), style.glow(), 0f, 0.9f);
                puff(hit.add(jitter(0.3)), new Vec3(0, 0.05, 0), 22, 0.3f, 0.02f, SMOKE, 0.24f);
            }
            case SHADE -> {
                for (int i = 0; i < 14; i++) {
                    Vec3 out = jitter(1).normalize().scale(1.1 * scale);
                    puff(hit.add(out), out.scale(-0.08), 14, 0.3f, -0.01f, style.dark(), 0.40f);
                }
                for (int i = 0; i < 10; i++)
                    mote(hit.add(jitter(0.3)), jitter(0.04).add(0, 0.03, 0), 22, 0.05f * scale, style.glow(), style.dark(), -0.002f, 0.96f);
            }
            case BLAST -> {
                // Smoke count follows weight truncated to int: 16 for focus punch, 11 for mega
                // punch, 7 for power-up punch.
                for (int i = 0; i < (int) (10 * wgt); i++)
                    puff(hit.add(jitter(0.5 * wgt)), jitter(0.06).add(0, 0.05, 0), 26 + rnd.nextInt(12), 0.45f * wgt, 0.06f, SMOKE, 0.36f);
                for (int i = 0; i < 12; i++)
                    puff(ground().add(jitter(0.7)), jitter(0.05).add(0, 0.05, 0), 26, 0.45f, 0.06f, DUST, 0.34f);
                // Dynamic punch is the only BLAST style with confuse, and power-up punch the only
                // one with powerUp.
                if (style.confuse()) stars = 1f;
                if (style.powerUp()) rage = 1f;
            }
            case SPEED -> {
                for (int i = 0; i < 6; i++)
                    puff(hit.add(jitter(0.25)), jitter(0.04), 12, 0.2f, 0.03f, DUST, 0.22f);
            }
            case DRAIN -> {
                // Each hit replaces all drain heads; index i of streams and strands always refers
                // to the same head, and each strand starts with its head's position.
                streams.clear();
                strands.clear();
                for (int i = 0; i < 14; i++) {
                    Vec3 at = hit.add(jitter(0.5));
                    streams.add(at);
                    ArrayDeque<Vec3> path = new ArrayDeque<>();
                    path.addFirst(at);
                    strands.add(path);
                }
            }
            case STARS -> {
                // Only dizzy punch has confuse here; comet punch hits without stars.
                if (style.confuse()) stars = 1f;
                for (int i = 0; i < 8; i++)
                    puff(hit.add(jitter(0.3)), jitter(0.03), 14, 0.22f, 0.02f, DUST, 0.20f);
            }
            case STEEL -> {
                for (int i = 0; i < 8; i++)
                    spurs.add(aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.35)).add(dir.scale(0.25)).normalize());
                for (int i = 0; i < 10; i++)
                    puff(ground().add(jitter(0.6)), jitter(0.05).add(0, 0.06, 0), 24, 0.4f, 0.05f, DUST, 0.32f);
            }
            case WATER -> {
                for (int i = 0; i < 24; i++)
                    mote(hit, jitter(1).normalize().scale(0.12 + rnd.nextDouble() * 0.25).add(0, 0.2, 0),
                            18 + rnd.nextInt(10), 0.06f * scale, style.core(), style.glow(), 0.03f, 0.96f);
                for (int i = 0; i < 8; i++)
                    puff(hit.add(jitter(0.4)), jitter(0.03).add(0, 0.02, 0), 18, 0.3f, 0.03f, MIST, 0.26f);
            }
            case POISON -> {
                for (int i = 0; i < 16; i++)
                    mote(hit, jitter(1).normalize().scale(0.1 + rnd.nextDouble() * 0.22).add(0, 0.18, 0),
                            22 + rnd.nextInt(12), 0.09f * scale, style.glow(), style.dark(), 0.035f, 0.95f);
                for (int i = 0; i < 8; i++)
                    puff(hit.add(jitter(0.35)), jitter(0.02).add(0, 0.01, 0), 30, 0.3f, 0.03f, TOXIC, 0.30f);
            }
            case RAGE -> {
                // Rage is set on every rage hit, not only through the powerUp flag.
                rage = 1f;
                for (int i = 0; i < 12; i++) {
                    Vec3 out = jitter(1).normalize().scale(1.0 * scale);
                    puff(hit.add(out), out.scale(-0.07), 14, 0.3f, -0.01f, BLOOD, 0.42f);
                }
                for (int i = 0; i < 12; i++)
                    mote(hit.add(jitter(0.3)), jitter(0.05).add(0, 0.04, 0), 20, 0.06f * scale, style.glow(), style.core(), -0.002f, 0.95f);
            }
            case UPPER -> {
                // Motes thrown straight up from the contact.
                for (int i = 0; i < 18; i++)
                    mote(hit, new Vec3(0, 0.25 + rnd.nextDouble() * 0.25, 0).add(jitter(0.08)),
                            16 + rnd.nextInt(8), 0.07f * scale, style.core(), style.glow(), 0.01f, 0.95f);
                for (int i = 0; i < 6; i++)
                    puff(ground().add(jitter(0.4)), jitter(0.03).add(0, 0.04, 0), 18, 0.3f, 0.04f, DUST, 0.26f);
            }
            case SMASH -> {
                for (int i = 0; i < 18; i++)
                    puff(ground().add(jitter(0.9)), jitter(0.06).add(0, 0.07, 0), 30 + rnd.nextInt(12), 0.5f, 0.07f, DUST, 0.40f);
                for (int i = 0; i < 6; i++)
                    spurs.add(aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.2)).normalize());
            }
        }
    }

    private void recover(AABB box) {
        // Shrinks the aura each recovery tick; from 1 it drops under the 0.03 draw limit after 28
        // ticks.
        wreath *= 0.88f;
        switch (style.impact()) {
            case FLAME -> {
                if (age % 2 == 0)
                    mote(onTargetBody(), new Vec3(0, 0.05, 0).add(jitter(0.02)), 12, 0.05f * scale, style.glow(), style.core(), -0.003f, 0.96f);
            }
            case FROST -> {
                if (age % 3 == 0)
                    mote(onTargetBody(), new Vec3(0, -0.01, 0).add(jitter(0.01)), 16, 0.04f * scale, style.core(), style.glow(), 0.004f, 0.97f);
            }
            case ARC, PLASMA -> {
                if (age % 2 == 0)
                    mote(onTargetBody(), jitter(0.05), 5, 0.05f * scale, style.glow(), style.core(), 0f, 0.9f);
            }
            case DRAIN -> {
                for (int i = 0; i < streams.size(); i++) {
                    Vec3 at = streams.get(i);
                    // Each head steps 0.35 toward source per tick with a little jitter and is
                    // restarted once within about 0.548 of it (squared 0.30). A head 2.0 away
                    // moves through 1.65, 1.3, 0.95, 0.6 and 0.25 and is reset on the next tick.
                    Vec3 to = source.subtract(at);
                    // The lookup tolerates a strands list shorter than streams by treating that
                    // head as having no path.
                    ArrayDeque<Vec3> path = i < strands.size() ? strands.get(i) : null;
                    if (to.lengthSqr() < 0.30) {
                        // Reached the source: restart the head at the impact point.
                        Vec3 reborn = impactPoint.add(jitter(0.5));
                        streams.set(i, reborn);
                        if (path != null) { path.clear(); path.addFirst(reborn); }
                    } else {
                        // The mote is spawned only for moved heads, at their new position.
                        Vec3 next = at.add(to.normalize().scale(0.35)).add(jitter(0.03));
                        streams.set(i, next);
                        if (path != null) {
                            path.addFirst(next);
                            while (path.size() > STRAND_HISTORY) path.removeLast();
                        }
                        mote(next, Vec3.ZERO, 5, 0.05f * scale, style.glow(), style.core(), 0f, 0.9f);
                    }
                }
            }
            case POISON -> {
                if (age % 2 == 0)
                    mote(onTargetBody(), new Vec3(0, -0.04, 0), 14, 0.05f * scale, style.glow(), style.dark(), 0.006f, 0.97f);
            }
            default -> {}
        }
        // Power-up and rage styles keep glinting at the current fist on even ages through the
        // whole recovery.
        if (style.powerUp() || style.impact() == Impact.RAGE) {
            Vec3 f = fist(box);
            if (age % 2 == 0)
                mote(f.add(jitter(0.18)), new Vec3(0, 0.04, 0), 8, 0.05f * scale, style.glow(), style.core(), -0.002f, 0.94f);
        }
    }

    private void coilSound(Vec3 at) {
        switch (style.impact()) {
            case FLAME  -> sound(at, SoundEvents.BLAZE_SHOOT, 0.7f, 1.3f);
            case FROST  -> sound(at, SoundEvents.POWDER_SNOW_BREAK, 0.9f, 0.9f);
            case ARC, PLASMA -> sound(at, SoundEvents.BEACON_POWER_SELECT, 0.6f, 1.8f);
            case SHADE, RAGE -> sound(at, SoundEvents.SOUL_ESCAPE.value(), 0.7f, 0.6f);
            // Weight 1.5 or more (dynamic and focus punch) gets the lower pitch.
            case BLAST, SMASH -> sound(at, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.6f, style.weight() >= 1.5f ? 0.7f : 1.1f);
            case SPEED, STARS, UPPER -> sound(at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 1.4f);
            case DRAIN  -> sound(at, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6f, 0.6f);
            case STEEL  -> sound(at, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.8f, 0.9f);
            case WATER  -> sound(at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.8f, 1.1f);
            case POISON -> sound(at, SoundEvents.SLIME_SQUISH, 0.8f, 0.7f);
        }
    }

    private void biteSound(boolean first) {
        // Base hit volume grows with weight up to 1: weight 0.5 gives 0.725, weight 1 or more
        // gives 0.9. The first blow is pitched lower than later blows, so follow-up hits sound
        // lighter.
        float v = 0.55f + 0.35f * Math.min(1f, style.weight());
        sound(hitPoint, SoundEvents.PLAYER_ATTACK_STRONG, v, first ? 0.9f : 1.15f);
        switch (style.impact()) {
            case FLAME -> {
                sound(hitPoint, SoundEvents.FIRECHARGE_USE, 0.8f, 1.1f);
                sound(hitPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.4f, 1.4f);
            }
            case FROST -> {
                sound(hitPoint, SoundEvents.GLASS_BREAK, 0.8f, 0.8f);
                sound(hitPoint, SoundEvents.PLAYER_HURT_FREEZE, 0.6f, 0.9f);
            }
            case ARC -> {
                sound(hitPoint, SoundEvents.FIREWORK_ROCKET_BLAST, 0.9f, 1.7f);
                sound(hitPoint, SoundEvents.CONDUIT_ATTACK_TARGET, 0.6f, 1.6f);
            }
            case SHADE -> {
                sound(hitPoint, SoundEvents.SOUL_ESCAPE.value(), 0.9f, 0.5f);
                sound(hitPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.6f, 0.7f);
            }
            case BLAST -> {
                // Blast explosion volume rises with weight, reaching 1.08 for focus punch.
                sound(hitPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.6f + 0.3f * style.weight(), style.weight() >= 1.5f ? 0.8f : 1.1f);
                sound(hitPoint, SoundEvents.ANVIL_LAND, 0.4f, 1.3f);
            }
            case SPEED -> sound(hitPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.8f, 1.5f);
            case DRAIN  -> {
                sound(hitPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7f, 0.9f);
                sound(hitPoint, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.7f, 1.2f);
            }
            case STARS  -> sound(hitPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.7f, first ? 1.2f : 1.5f);
            case STEEL  -> {
                sound(hitPoint, SoundEvents.ANVIL_LAND, 0.8f, 1.1f);
                sound(hitPoint, SoundEvents.IRON_GOLEM_ATTACK, 0.6f, 0.9f);
            }
            case WATER  -> {
                sound(hitPoint, SoundEvents.GENERIC_SPLASH, 0.9f, 1.2f);
                sound(hitPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.5f, 1.0f);
            }
            case RAGE -> {
                sound(hitPoint, SoundEvents.WOLF_GROWL, 0.8f, 0.6f);
                sound(hitPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.8f);
            }
            case PLASMA -> {
                sound(hitPoint, SoundEvents.FIREWORK_ROCKET_BLAST, 1.0f, 1.3f);
                sound(hitPoint, SoundEvents.CONDUIT_ATTACK_TARGET, 0.8f, 1.2f);
            }
            case POISON -> {
                sound(hitPoint, SoundEvents.SPLASH_POTION_BREAK, 0.8f, 0.7f);
                sound(hitPoint, SoundEvents.SLIME_SQUISH, 0.7f, 0.5f);
            }
            case SMASH -> {
                sound(hitPoint, SoundEvents.ANVIL_LAND, 1.0f, 0.7f);
                sound(hitPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 0.9f);
                sound(hitPoint, SoundEvents.STONE_BREAK, 0.9f, 0.7f);
            }
            case UPPER -> {
                sound(hitPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.8f);
                sound(hitPoint, SoundEvents.BREEZE_SHOOT, 0.6f, 1.4f);
            }
        }
    }

    /**
     * Draws one run of trail points as a ribbon whose width and alpha taper with the run's
     * position in the whole trail.
     */
    private void trailRibbon(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                             List<Vec3> run, int from, int total, float r) {
        if (run.size() < 2) return;
        // k0 and k1 fall from 1 at trail index 0 toward 0 at the end, measured over the whole
        // trail. A run of 3 points from index 4 of 10 gives k0 0.6 and k1 0.4, so widths r*0.84
        // and r*0.6 and start alpha 0.204 times wreath and fade.
        float k0 = 1f - (float) from / total;
        float k1 = Math.max(0f, 1f - (float) (from + run.size() - 1) / total);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, run.toArray(new Vec3[0]),
                r * (1.2f * k0 + 0.12f), r * (1.2f * k1 + 0.12f),
                style.glow(), style.dark(), 0.34f * k0 * wreath * fade, 0.1f * k1 * wreath * fade);
    }

    /**
     * Draws a star as shards radiating from the centre in the camera plane.
     */
    private static void solidStar(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                                  Vec3 center, float outer, float thick, int points, double rotation,
                                  int coreColor, int tipColor, float alpha) {
        // Tips are spaced 2π/points apart on a circle of radius outer in the plane of camLeft and
        // camUp, so the star always faces the camera; five points gives 72 degrees between tips.
        for (int i = 0; i < points; i++) {
            double a = rotation + Math.PI * 2 / points * i;
            double cx = Math.cos(a) * outer;
            double cy = Math.sin(a) * outer;
            Vec3 tip = center.add(camLeft.x * cx + camUp.x * cy,
                                  camLeft.y * cx + camUp.y * cy,
                                  camLeft.z * cx + camUp.z * cy);
            FxGeometry.shard(buffer, cam, center, tip, thick, coreColor, tipColor, alpha);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The body, fist and phase are recomputed here rather than taken from onTick.
        AABB box = body();
        Vec3 fist = fist(box);
        float p = phase();

        // The fist aura, its element extras and the fist trail are all skipped once dying is set
        // or wreath falls to 0.03 or below.
        if (wreath > 0.03f && !dying) {
            // The radius uses the body size but never less than 0.6: a size-1.0 box at full wreath
            // and weight 1 gives 0.28, and weight 1.6 gives about 0.33.
            float r = (float) Math.max(0.6, box.getSize()) * 0.28f * wreath * (0.7f + 0.3f * style.weight());
            FxGeometry.sphereBand(buffer, cam, fist, dir, r * 1.15f, -HALF_PI, HALF_PI, 3, 8, style.glow(), style.core(), 0.30f * wreath * fade, 0.5f * wreath * fade);
            FxGeometry.puff(buffer, cam, camLeft, camUp, fist.x, fist.y, fist.z, r * 1.6f, style.glow(), style.dark(), 0.40f * wreath * fade, 12);
            FxGeometry.puff(buffer, cam, camLeft, camUp, fist.x, fist.y, fist.z, r, style.core(), style.glow(), 0.6f * wreath * fade, 12);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, fist.x, fist.y, fist.z,
                    0.28f * scale, 0.06f * scale, 4, style.core(), style.glow(), 0.3f * wreath * fade, t * 0.4f);

            switch (style.impact()) {
                case FLAME -> {
                    // Tongues rise off the fist, splayed around the aim.
                    for (int i = 0; i < 3; i++)
                        FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, fist.x, fist.y, fist.z,
                                new Vec3(0, 1, 0).add(aroundAim(i * 2.1).scale(0.3)), r * 2.2f, r * 0.7f, style.glow(), style.core(), 0.7f * wreath * fade, t * 0.5f + i);
                }
                case FROST -> {
                    for (int i = 0; i < 5; i++) {
                        Vec3 d = aroundAim(i * 1.26 + t * 0.2).add(dir.scale(0.4)).normalize();
                        Vec3 point = fist.add(d.scale(r * 1.8));
                        FxGeometry.shard(buffer, cam, fist, point, r * 0.22f,
                                style.glow(), WHITE, 0.55f * wreath * fade);
                        FxGeometry.spike(buffer, cam, camLeft, camUp, fist, point, r * 0.25f,
                                style.glow(), WHITE, 0.7f * wreath * fade);
                    }
                }
                case ARC, PLASMA -> {
                    for (int i = 0; i < 3; i++) {
                        Vec3 a = fist.add(aroundAim(t * 0.5 + i * 2.1).scale(r * 1.4));
                        Vec3 b = fist.add(aroundAim(t * 0.5 + i * 2.1 + 1.8).scale(r * 1.4));
                        FxGeometry.bolt(buffer, cam, camLeft, camUp, a, b, seed + i + age,
                                r * 0.18f, style.glow(), 0.6f * wreath * fade, 4);
                    }
                }
                case SHADE, RAGE -> {
                    for (int i = 0; i < 4; i++) {
                        Vec3 at = fist.add(aroundAim(i * 1.57 + t * 0.06f).scale(r * 0.5f));
                        FxGeometry.tendril(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                                r * 2.4f, r * 0.45f, t * 0.35f + i * 1.7f, r * 0.30f,
                                style.glow(), style.core(), 0.55f * wreath * fade, 5);
                    }
                }
                case DRAIN -> MoveFxDraw.camRing(buffer, cam, camLeft, camUp, fist, r * 1.5f, r * 0.2f,
                        style.glow(), 0.5f * wreath * fade, 16);
                case STEEL -> {
                    // Knuckle spurs pointing along the aim, with a bar behind the fist.
                    for (int i = 0; i < 4; i++) {
                        Vec3 out = aroundAim(i * HALF_PI + t * 0.08f);
                        Vec3 knuckle = fist.add(out.scale(r * 0.55f));
                        FxGeometry.shard(buffer, cam, knuckle, knuckle.add(dir.scale(r * 1.1f)).add(out.scale(r * 0.25f)), r * 0.22f, style.glow(), WHITE, 0.65f * wreath * fade);
                    }
                    FxGeometry.cylinder(buffer, cam, fist.subtract(dir.scale(r * 0.9f)), fist.add(dir.scale(r * 0.2f)),
                            r * 0.78f, r * 1.02f, 10, style.glow(), style.core(), 0.35f * wreath * fade, 0.6f * wreath * fade);
                }
                case POISON -> {
                    for (int i = 0; i < 2; i++) {
                        Vec3 drip = fist.add(aroundAim(i * 3.1).scale(r * 0.4));
                        Vec3 bead = drip.add(0, -r * 1.6, 0);
                        FxGeometry.shard(buffer, cam, drip, bead, r * 0.16f, style.glow(), style.dark(), 0.5f * wreath * fade);
                        FxGeometry.spike(buffer, cam, camLeft, camUp, drip, bead, r * 0.18f, style.glow(), style.dark(), 0.6f * wreath * fade);
                    }
                }
            }

            // The fist's recent path as ribbons, split wherever consecutive points jump too far.
            List<Vec3> trail = user != null ? RigPose.trail(user.getId(), role(), 260) : List.of();
            if (trail.size() >= 2) {
                int n = trail.size();
                // Steps longer than max(0.8, 0.4 times the box size) split the trail into separate
                // runs; a box size of 3 gives 1.2.
                double maxSeg = Math.max(0.8, box.getSize() * 0.4);
                double maxSegSqr = maxSeg * maxSeg;
                List<Vec3> run = new ArrayList<>();
                int runStart = 0;
                for (int i = 0; i < n; i++) {
                    Vec3 pt = trail.get(i);
                    // runStart records where the run sits in the whole trail so the ribbon taper
                    // is measured against the full length.
                    if (run.isEmpty()) { runStart = i; }
                    else {
                        double d = pt.distanceToSqr(run.get(run.size() - 1));
                        // Points closer than 1e-5 squared to the previous kept point are dropped
                        // as duplicates.
                        if (d < 1.0e-5) continue;
                        if (d > maxSegSqr) {
                            trailRibbon(buffer, cam, camLeft, camUp, run, runStart, n, r);
                            run.clear(); runStart = i;
                        }
                    }
                    run.add(pt);
                }
                // Flushes the last open run, which the loop never closes.
                trailRibbon(buffer, cam, camLeft, camUp, run, runStart, n, r);
                // A second pass draws a glow and a narrower core segment per pair, skipping the
                // same duplicates and jumps, tapering with k = 1 - i/n.
                for (int i = 0; i + 1 < n; i++) {
                    Vec3 a = trail.get(i);
                    Vec3 b = trail.get(i + 1);
                    if (a.distanceToSqr(b) < 1.0e-5 || a.distanceToSqr(b) > maxSegSqr) continue;
                    float k = 1f - (float) i / n;
                    FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, r * (0.9f * k + 0.1f), style.glow(), 0.55f * k * wreath * fade);
                    FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, r * 0.35f * k, style.core(), 0.7f * k * wreath * fade);
                }
            } else if (p >= COIL_END && p < DRIVE_END) {
                // No rig trail: streak back from the fist while driving.
                for (int i = 0; i < 3; i++)
                    FxGeometry.segment(buffer, cam, camLeft, camUp,
                            fist.add(aroundAim(i * 2.1).scale(0.08 * scale)), fist.subtract(dir.scale((0.5 + i * 0.25) * scale * (style.impact() == Impact.SPEED ? 2.2f : 1f))),
                            0.05f * scale, style.glow(), 0.4f * wreath * fade);
            }
        }

        // The hit flash lasts while impact exceeds 0.03, and fades even if dying is set.
        if (impact > 0.03f) {
            float wgt = style.weight();
            Vec3 hit = hitPoint != null ? hitPoint : impactPoint;
            // At weight 1, scale 1 and a fresh hit this is 2.6, so the central puff starts with
            // radius 1.3 and shrinks as impact decays.
            float blast = (1f + 1.6f * wgt) * scale * impact;

            // Unlike the puff, the band grows as impact decays: from 0.8 to 2.4 times scale at
            // weight 1.
            FxGeometry.sphereBand(buffer, cam, hit, dir,
                    (0.8f + (1f - impact) * 1.6f) * scale * wgt, -HALF_PI, HALF_PI, 3, 10,
                    style.glow(), style.core(), 0.26f * impact * fade, 0.7f * impact * fade);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, hit.x, hit.y, hit.z,
                    0.3f * scale, 0.06f * scale, style.impact() == Impact.STARS ? 5 : 4, style.core(), style.glow(),
                    0.3f * impact * fade, t * 0.2f);
            FxGeometry.puff(buffer, cam, camLeft, camUp, hit.x, hit.y, hit.z,
                    blast * 0.5f, style.core(), style.glow(), 0.6f * impact * fade, 12);

            // Heading of dir around the vertical axis, used only to orient the blast arc.
            float yaw = (float) Math.atan2(-dir.x, dir.z);
            switch (style.impact()) {
                case FLAME -> {
                    for (int i = 0; i < 6; i++)
                        FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, hit.x, hit.y, hit.z,
                                aroundAim(i * 1.05 + t * 0.1).add(dir.scale(0.3)).normalize(), blast * 0.9f, blast * 0.25f, style.glow(), style.core(), 0.75f * impact * fade, t * 0.4f + i);
                }
                case FROST, STEEL, SMASH -> {
                    for (Vec3 d : spurs) {
                        // Spike length grows from 0.4 to 1.8 times scale and weight as impact
                        // decays, while the width shrinks with impact.
                        Vec3 point = hit.add(d.scale((0.4 + (1f - impact) * 1.4) * scale * wgt));
                        FxGeometry.shard(buffer, cam, hit, point, 0.10f * scale * impact,
                                style.glow(), WHITE, 0.6f * impact * fade);
                        FxGeometry.spike(buffer, cam, camLeft, camUp, hit, point, 0.09f * scale * impact,
                                style.glow(), WHITE, 0.8f * impact * fade);
                    }
                }
                case ARC, PLASMA -> {
                    for (int i = 0; i < 4; i++) {
                        // Each end is jittered per call, so the bolts flicker between calls even
                        // though the seed holds per hit.
                        Vec3 end = hit.add(aroundAim(i * 1.57 + t * 0.2).scale(1.2 * scale * wgt)).add(jitter(0.2));
                        FxGeometry.bolt(buffer, cam, camLeft, camUp, hit, end, seed + i, 0.07f * scale,
                                style.glow(), 0.8f * impact * fade, 6);
                        FxGeometry.bolt(buffer, cam, camLeft, camUp, hit, end, seed + i, 0.03f * scale,
                                WHITE, 0.9f * impact * fade, 6);
                    }
                }
                case SHADE, RAGE -> MoveFxDraw.camRing(buffer, cam, camLeft, camUp, hit, (0.3f + impact * 1.4f) * scale, 0.2f * scale,
                        style.glow(), 0.6f * impact * fade, 26);
                case BLAST -> {
                    MoveFxDraw.camRing(buffer, cam, camLeft, camUp, hit, (0.5f + (1f - impact) * 2.8f * wgt) * scale, 0.3f * scale,
                            style.glow(), 0.5f * impact * fade, 30);
                    FxGeometry.arc(buffer, cam, hit.x, hit.y, hit.z, yaw, -1.5f, 1.5f,
                            (0.5f + (1f - impact)) * scale * wgt, 0.7f * scale, style.glow(), 0.5f * impact * fade, 18);
                }
                case WATER -> MoveFxDraw.camRing(buffer, cam, camLeft, camUp, hit, (0.4f + (1f - impact) * 1.6f) * scale, 0.25f * scale,
                        style.glow(), 0.55f * impact * fade, 24);
                case POISON -> MoveFxDraw.camRing(buffer, cam, camLeft, camUp, hit, (0.3f + (1f - impact) * 1.2f) * scale, 0.3f * scale,
                        style.glow(), 0.5f * impact * fade, 20);
                case UPPER -> {
                    // A rising column from the hit with a flared cap on top.
                    Vec3 top = hit.add(0, (0.5 + (1f - impact) * 2.2) * scale, 0);
                    FxGeometry.cylinder(buffer, cam, hit, top, 0.30f * scale * impact, 0.10f * scale * impact, 10,
                            style.glow(), style.core(), 0.4f * impact * fade, 0.12f * impact * fade);
                    FxGeometry.segment(buffer, cam, camLeft, camUp, hit, top, 0.35f * scale * impact, style.glow(), 0.6f * impact * fade);
                    FxGeometry.cylinder(buffer, cam, top, top.add(0, 0.7 * scale * impact, 0), 0.12f * scale, 0.75f * scale * impact, 12,
                            style.glow(), style.core(), 0.55f * impact * fade, 0f);
                    FxGeometry.starBurst(buffer, cam, camLeft, camUp, top.x, top.y, top.z,
                            0.28f * scale, 0.07f * scale, 4, WHITE, style.glow(), 0.3f * impact * fade, t * 0.3f);
                }
            }

            // Ground shockwave for heavy hits.
            if (wgt >= 1f) {
                Vec3 g = ground();
                float gr = (0.6f + (1f - impact) * 2.2f * wgt) * scale;
                FxGeometry.cylinder(buffer, cam, g.add(0, 0.03, 0), g.add(0, 0.45 * wgt * scale, 0),
                        gr * 0.92f, gr * 1.14f, 20, style.glow(), style.core(), 0.3f * impact * fade, 0.05f * impact * fade);
                FxGeometry.ring(buffer, cam, g.x, g.y + 0.04, g.z, gr, 0.3f * scale, style.glow(), 0.45f * impact * fade, 26);
            }
        }

        // One ribbon per drain strand.
        if (style.impact() == Impact.DRAIN && !dying) {
            for (ArrayDeque<Vec3> path : strands) {
                // Strands with fewer than two points, such as a head just restarted at the impact
                // point, draw nothing.
                if (path.size() < 2) continue;
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, path.toArray(new Vec3[0]),
                        0.16f * scale, 0.04f * scale, style.glow(), style.core(), 0.45f * fade, 0f);
            }
        }

        // Stars circling over the target's head.
        if (stars > 0.05f && !dying) {
            // The ring sits 55% of the target's height above its centre, with radius 0.45 plus 0.3
            // of the target's width, times scale.
            Vec3 head = targetCenter.add(0, targetBox.getYsize() * 0.55, 0);
            for (int i = 0; i < 5; i++) {
                // Five stars 72 degrees apart orbit with t, each bobbing by 0.05 at twice the
                // orbit angle; the solid star and the starburst share the same centre.
                double a = t * 0.28 + i * Math.PI * 2 / 5;
                Vec3 at = MoveFxDraw.onFlatRing(head, (0.45f + (float) targetBox.getXsize() * 0.3f) * scale, a);
                Vec3 spun = new Vec3(at.x, at.y + Math.sin(a * 2.0) * 0.05, at.z);
                solidStar(buffer, cam, camLeft, camUp, spun, 0.22f * scale,
                        0.06f * scale, 5, a, style.glow(), WHITE, 0.8f * stars * fade);
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y + Math.sin(a * 2.0) * 0.05, at.z,
                        0.22f * scale, 0.08f * scale, 5, style.glow(), WHITE, 0.8f * stars * fade, (float) a);
            }
        }

        if (rage > 0.05f && !dying) {
            Vec3 f = fist(box);
            // The glow shrinks with rage, from 0.3 times scale at full.
            FxGeometry.puff(buffer, cam, camLeft, camUp, f.x, f.y, f.z,
                    0.3f * scale * rage, style.glow(), style.dark(), 0.45f * rage * fade, 10);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Only shade and rage styles draw into the fog buffer: a dark sphere band and puff at the
        // fist, shrinking and fading with wreath.
        if ((style.impact() == Impact.SHADE || style.impact() == Impact.RAGE) && wreath > 0.05f && !dying) {
            Vec3 f = fist(body());
            FxGeometry.sphereBand(fog, cam, f, dir, 0.30f * scale * wreath,
                    -HALF_PI, HALF_PI, 3, 8, style.dark(), style.dark(), 0.55f * wreath * fade, 0.4f * wreath * fade);
            FxGeometry.puff(fog, cam, camLeft, camUp, f.x, f.y, f.z, 0.32f * scale * wreath, style.dark(), style.dark(), 0.55f * wreath * fade, 10);
        }
    }
}
