/*
 * Draws the dragon ability effects on the client. draw sends an effect key to one of fifteen
 * painters. Each painter turns progress and fade into a brightness, culls against a box, and emits
 * ribbons, strands, fangs, shells and flames through FxGeometry. Caster and struck entities come
 * from AuraProcFx, live yaw, pitch and ids from FxAbilities, and floor heights and hashes from
 * SustainKit. Timing mostly runs on age against an archetype duration; passAt starts a target's
 * reaction when an eased front reaches it. Only LOCKS persists between calls: the onslaught seize
 * writes a caster's lock, and later strikes and the execute read it.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.client.SelfView;
import com.telvivel.mod.combat.CombatClientState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Holds only static members; the effect painters are all private and are reached through draw, and
 * the private constructor keeps the class from being instantiated.
 */
final class CastDragon {

    // Palette
    private static final int WHITE_HOT = -593665;
    /**
     * The colours are packed ints passed straight to FxGeometry and lerpColor. The INDIGO, VIOLET,
     * PALE and WHITE_HOT family serves the claw, bite, hide, boon and dive effects, BONE the
     * fangs, the FIRE family the breath and fire effects, and the FURY pair the onslaught and
     * wrath effects.
     */
    private static final int PALE = -3096577;
    private static final int VIOLET = -7378185;
    private static final int INDIGO = -11523896;
    private static final int DUSK = -14019240;
    private static final int BONE = -1383681;
    private static final int FIRE_HOT = -792833;
    private static final int FIRE = -5079297;
    private static final int FIRE_DEEP = -10341672;
    private static final int FURY = -49808;
    private static final int FURY_HOT = -13605;

    /**
     * Shared vertical axis for shells, cross products and upward flames; across and horizontal
     * fall back to +X wherever a direction is parallel to it.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Radius around the caster's body inside which self-view strands are hidden. */
    private static final double CLEAR_OF_OWN_EYES = 1.5;

    /**
     * Half-angle of the talon sweep in radians. The talons travel from 52 degrees on the caster's
     * right of forward to 52 degrees on its left, a 104-degree arc, over RAKE_SWING ticks at
     * RAKE_RADIUS from the anchor's vertical axis.
     */
    private static final double RAKE_SPAN = Math.toRadians(52.0);
    private static final double RAKE_RADIUS = 2.3;
    private static final float RAKE_SWING = 4.5F;
    /**
     * Nodes per talon trail; more nodes give a smoother curve at the cost of more ribbon segments.
     */
    private static final int RAKE_NODES = 12;
    /**
     * The ember stream head takes SPIT_FLIGHT ticks to reach the impact point. The visible stream
     * spans SPIT_TAIL of the path behind the head, built from SPIT_NODES points, with SPIT_GOBBETS
     * gobbets hanging from it.
     */
    private static final float SPIT_FLIGHT = 3.5F;
    private static final float SPIT_TAIL = 0.55F;
    private static final int SPIT_NODES = 9;
    private static final int SPIT_GOBBETS = 5;
    /**
     * While still attached, a path point sags by half of TAIL_SAG times the square of the ticks
     * since the head passed it. A gobbet hangs for GOBBET_HANG ticks, then falls with acceleration
     * GOBBET_FALL and is gone GOBBET_DROP ticks later.
     */
    private static final float TAIL_SAG = 0.07F;
    private static final float GOBBET_FALL = 0.16F;
    private static final float GOBBET_HANG = 1.2F;
    private static final float GOBBET_DROP = 4.0F;
    /**
     * The bite's jaws snap fully shut at tick BITE_SLAM. BITE_ARC is the half-angle in radians of
     * each jaw curve around the prey, and BITE_TEETH teeth are spread over 82% of it.
     */
    private static final float BITE_SLAM = 5.0F;
    private static final double BITE_ARC = 1.75;
    private static final int BITE_TEETH = 7;
    /**
     * Plate count for the normal view of the scaled hide; the self-view path seats five plates on
     * each hand instead.
     */
    private static final int HIDE_SCALES = 26;
    /**
     * Living entities within BOON_REACH blocks of the anchor point are considered for the boon,
     * sorted nearest first and cut to BOON_MAX entries, with the caster always among them.
     */
    private static final double BOON_REACH = 6.0;
    private static final int BOON_MAX = 8;
    private static final double DIVE_REACH = 3.5;
    /**
     * Rank that rankReach assumes when the local player is not the caster, or when the client
     * reports no rank above zero. It is package-visible.
     */
    static final int UNKNOWN_RANK = 3;
    /**
     * Node whose rank, read through CombatClientState, lengthens the hyper breath by one block per
     * rank beyond BREATH_BASE, never past BREATH_MAX.
     */
    private static final String BREATH_NODE = "dragon.core.hyper_breath";
    private static final double BREATH_BASE = 12.0;
    private static final double BREATH_MAX = 20.0;
    /**
     * The cataclysm roar radius is ROAR_BASE plus ROAR_PER_RANK per rank, widened to reach struck
     * targets and capped at ROAR_MAX.
     */
    private static final String ROAR_NODE = "dragon.core.cataclysm_roar";
    private static final double ROAR_BASE = 5.0;
    private static final double ROAR_PER_RANK = 0.5;
    private static final double ROAR_MAX = 9.0;
    /**
     * The roar wall takes ROAR_TRAVEL ticks to roll out; ROAR_PANELS segments close its ring, and
     * ROAR_FURROWS ridges and ROAR_CHUNKS thrown rocks follow it.
     */
    private static final float ROAR_TRAVEL = 7.0F;
    private static final int ROAR_PANELS = 36;
    private static final int ROAR_FURROWS = 12;
    private static final int ROAR_CHUNKS = 10;

    /** The foe a caster's onslaught is fastened to, and the tick the lock was taken. */
    private record Lock(int target, double tick) {}

    /**
     * Keyed by caster entity id. draconicOnslaught writes an entry on each frame of a seize, and
     * the follow-up strikes and onslaughtExecute read it. Entries older than LOCK_TICKS are pruned
     * only when a seize is recorded, so readers check the age themselves where it matters.
     */
    private static final Map<Integer, Lock> LOCKS = new HashMap<>();
    /**
     * STRIKE_GAP is the tick spacing used to number follow-up strikes counted from the lock;
     * LOCK_TICKS is how long a lock still binds follow-ups to its target.
     */
    private static final double STRIKE_GAP = 5.0;
    private static final double LOCK_TICKS = 75.0;
    /**
     * The wrath front leaves the caster at tick WRATH_CHARGE and rolls from radius 0.6 out to
     * WRATH_REACH over WRATH_BLAST ticks. The same three numbers feed passAt for the ground fires,
     * embers and target lashes, so these catch as the front passes.
     */
    private static final double WRATH_REACH = 7.0;
    private static final float WRATH_CHARGE = 2.0F;
    private static final float WRATH_BLAST = 7.0F;
    private static final int WRATH_FLAMES = 32;
    private static final int WRATH_BURNS = 20;
    private static final int WRATH_ROWS = 3;
    /**
     * Lifetime in ticks of each wrath ground fire after the front passes its spot.
     */
    private static final float WRATH_BURN = 7.0F;
    private static final int WRATH_EMBERS = 22;
    private static final int OVERFLOW = 5;
    /**
     * Package-visible node name and base reach for the judgment wave, which grows one block per
     * rank up to JUDGMENT_MAX.
     */
    static final String JUDGMENT_NODE = "dragon.ultimate.draconic_judgment";
    static final double JUDGMENT_BASE = 9.0;
    private static final double JUDGMENT_MAX = 14.0;
    /**
     * At tick FIRST_SWEEP the judgment charge is spent: throat, drool and wisps fade over 4 ticks
     * and the mouth ball shrinks away over 3. SWEEP_TICKS is how long the judgment wave takes to
     * circle once.
     */
    private static final float FIRST_SWEEP = 20.0F;
    private static final float SWEEP_TICKS = 6.0F;
    /**
     * Start ticks of the judgment pulses. Each takes PULSE_CLIMB ticks to climb the throat before
     * it adds to the charge, so the last one reaches the mouth at 19.5, just before FIRST_SWEEP.
     */
    private static final float[] JUDGMENT_PULSES = {0.5F, 5.5F, 10.0F, 13.5F, 16.0F};
    private static final float PULSE_CLIMB = 3.5F;
    /**
     * Node and strand counts for the judgment throat, drool strands and heat wisps.
     */
    private static final int THROAT_NODES = 10;
    private static final int DROOL_STRANDS = 3;
    private static final int HEAT_WISPS = 3;
    /**
     * The judgment wave line has SWEEP_LINES points, each fed by its own torrent; the outer end
     * trails the leading edge by SWEEP_LAG radians.
     */
    private static final int SWEEP_LINES = 6;
    private static final double SWEEP_LAG = 0.55;

    private CastDragon() {
    }

    /**
     * Dispatches on the effect key. A null or unlisted key returns false without drawing. A listed
     * key returns true even when its painter draws nothing, as painters return early on low
     * brightness, missing entities or off-screen boxes. All arguments pass through unchanged;
     * forward and aim read yaw as radians, and age is compared with archetype durations in ticks.
     */
    static boolean draw(String key, FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                        Vec3 at, float yaw, float sc, float p, float fade, float age) {
        if (key == null) return false;
        switch (key) {
            case "dragon.talon_rake" -> talonRake(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dragon.ember_breath" -> emberBreath(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dragon.crushing_bite" -> crushingBite(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dragon.scaled_hide" -> scaledHide(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dragon.dragons_boon" -> dragonsBoon(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dragon.sky_dive" -> skyDive(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dragon.dive_impact" -> diveImpact(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dragon.hyper_breath" -> hyperBreath(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dragon.cataclysm_roar" -> cataclysmRoar(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dragon.draconic_onslaught" -> draconicOnslaught(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dragon.onslaught_execute" -> onslaughtExecute(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dragon.wrath_incarnate" -> wrathIncarnate(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dragon.eternal_ascendance" -> eternalAscendance(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dragon.draconic_judgment" -> draconicJudgment(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            case "dragon.judgment_wave" -> judgmentWave(s, b, cam, L, U, at, yaw, sc, p, fade, age);
            default -> {
                return false;
            }
        }
        return true;
    }

    // ==================================================================
    // Talon rake : three talons sweep across the front, then gash the struck
    // ==================================================================

    private static void talonRake(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // Brightness from progress and fade; below 0.01 nothing would show, so the whole effect is
        // skipped.
        float glare = glare(p, fade);
        if (glare < 0.01F) return;
        // Culls on a 10-by-5-by-10 box around the anchor, enough for the arc at radius 2.3 plus
        // the talon reach.
        if (!FxGeometry.visible(at.x - 5, at.y - 1, at.z - 5, at.x + 5, at.y + 4, at.z + 5)) return;

        // Both the trail fade and the gash fade end at the STRIKE archetype's duration.
        float dur = Fx.Archetype.STRIKE.duration;
        Entity caster = AuraProcFx.anchor();
        // The arc sits 62% up the caster's box, or at a scaled 1.1 when there is no anchor entity.
        double torsoY = at.y + (caster != null ? caster.getBbHeight() * 0.62 : 1.1 * sc);
        Vec3 f = forward(yaw);
        Vec3 l = leftOf(yaw);

        // one sweep across the front; the trail holds until the sweep ends, then fades
        float sweep = ease(Math.min(1f, age / RAKE_SWING));
        // The eased sweep maps 0..1 onto the arc from -RAKE_SPAN to +RAKE_SPAN. At age 2.25, age /
        // 4.5 = 0.5, which eases to 0.875, so head = -52 + 104 * 0.875 = 39 degrees, already well
        // past forward.
        double head = -RAKE_SPAN + 2 * RAKE_SPAN * sweep;
        // The trail holds at full strength during the swing, then fades linearly to zero at the
        // effect's end.
        float marks = glare * (age < RAKE_SWING
            ? 1f : Math.max(0f, 1f - (age - RAKE_SWING) / (dur - RAKE_SWING)));
        // Talons stay fully visible until tick 4.5 and are gone at tick 6.
        float blades = glare * Mth.clamp((6.0f - age) / 1.5f, 0f, 1f);

        // Three lanes, each a parallel claw track that rakePoint offsets in height.
        for (int t = 0; t < 3; t++) {
            // No trail until the head is 0.05 radians past the start, which avoids a zero-length
            // ribbon on the first frames.
            if (head > -RAKE_SPAN + 0.05 && marks > 0.01F) {
                Vec3[] trail = new Vec3[RAKE_NODES];
                for (int i = 0; i < RAKE_NODES; i++) {
                    // Nodes spread evenly from the arc start to the current head, so the trail
                    // stretches as the head advances rather than sliding along.
                    double theta = -RAKE_SPAN + (head + RAKE_SPAN) * i / (RAKE_NODES - 1.0);
                    trail[i] = rakePoint(at, torsoY, f, l, theta, t, RAKE_RADIUS, sc);
                }
                // A wide faint glow first, then a narrow bright core over the same nodes.
                FxGeometry.ribbon(b, cam, L, U, trail, 0.2f * sc, 0.62f * sc, INDIGO, VIOLET,
                    0.12f * marks, 0.5f * marks);
                FxGeometry.ribbon(b, cam, L, U, trail, 0.05f * sc, 0.17f * sc, PALE, WHITE_HOT,
                    0.35f * marks, 0.95f * marks);
            }
            // the talon itself leads its trail
            if (blades > 0.01F) {
                // The root sits 0.42 radians behind the head on a slightly wider radius. The tip
                // sits 0.06 ahead, 0.18 inward and 0.2 lower, so the talon leans along its travel
                // and hooks in and down.
                Vec3 root = rakePoint(at, torsoY, f, l, head - 0.42, t, RAKE_RADIUS + 0.12, sc);
                Vec3 tip = rakePoint(at, torsoY, f, l, head + 0.06, t, RAKE_RADIUS - 0.18, sc)
                    .add(0, -0.2 * sc, 0);
                // Bow points outward from the anchor through the talon's midpoint, tilted upward
                // and 0.2 scaled units long; fang uses it to curve the talon.
                Vec3 bow = horizontal(root.add(tip).scale(0.5).subtract(at)).add(0, 0.6, 0).normalize()
                    .scale(0.2 * sc);
                FxGeometry.fang(b, cam, root, tip, bow, 0.17f * sc, BONE, 0.92f * blades);
            }
        }

        // Called every frame; each target's tear starts only once the sweep reaches that target's
        // bearing.
        gashes(b, cam, L, U, at, f, l, sc, age, glare, dur);
    }

    /** A point on the swept arc for one of the three rake lanes. */
    private static Vec3 rakePoint(Vec3 at, double torsoY, Vec3 f, Vec3 l,
                                  double theta, int rake, double armRadius, float sc) {
        // rakes march downward as the arc goes across, like a claw
        double progress = (theta + RAKE_SPAN) / (2 * RAKE_SPAN);
        // Lane 0 starts 0.66 scaled units above the torso and ends 0.06 above; lane 2 starts 0.06
        // below and ends 0.66 below. All lanes drop 0.6 as progress runs 0..1, so the three claws
        // descend while sweeping.
        double y = torsoY + (1 - rake) * 0.36 * sc + 0.3 * sc - 0.6 * sc * progress;
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        // theta 0 points straight along forward, negative theta swings toward the caster's right,
        // positive toward the left, armRadius out from the anchor; height comes only from y above.
        double worldX = at.x + (f.x * cos + l.x * sin) * armRadius;
        double worldZ = at.z + (f.z * cos + l.z * sin) * armRadius;
        return new Vec3(worldX, y, worldZ);
    }

    /**
     * Lays a three-talon tear across each struck target's hurt box, opening at the moment
     * the sweep passes that target's bearing.
     */
    private static void gashes(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, Vec3 f, Vec3 l,
                               float sc, float age, float glare, float dur) {
        // Positions are interpolated at the partial tick, so tears stay on moving targets.
        float sub = FxClock.subTick();
        for (Entity e : AuraProcFx.targets()) {
            Vec3 feet = e.getPosition(sub);
            // Height and width are floored at 0.4 so tiny or zero-size boxes still get a visible
            // tear.
            double bb = Math.max(0.4, e.getBbHeight());
            double w = Math.max(0.4, e.getBbWidth());
            Vec3 centre = feet.add(0, bb * 0.55, 0);
            Vec3 rel = centre.subtract(at);
            // this body's own place on the sweep, so its tear lands when it is struck
            double theta = Mth.clamp(Math.atan2(rel.dot(l), rel.dot(f)), -RAKE_SPAN, RAKE_SPAN);
            // The bearing is measured from forward toward left, like rakePoint's theta; clamping
            // gives targets outside the arc the time of the nearer end. passAt inverts the sweep's
            // ease: a target dead ahead (u 0.5) is struck at 4.5 * (1 - 0.794) ≈ 0.93 ticks.
            float strike = age - passAt(theta, -RAKE_SPAN, RAKE_SPAN, RAKE_SWING);
            // Before the sweep reaches this target there is nothing to draw for it.
            if (strike < 0) continue;

            // The tear opens to its full length over 1.2 ticks after the strike.
            float fold = Math.min(1f, strike / 1.2f);
            // Full for 1.5 ticks after the strike, then linear down to zero at the effect's end.
            // age minus strike is the pass time, so the divisor is what remains after those 1.5
            // ticks, floored at 1 so late strikes still fade rather than divide by near zero.
            float tailA = glare * Mth.clamp(1f - (strike - 1.50f) / Math.max(1f, dur - (age - strike) - 1.50f), 0f, 1f);
            if (tailA < 0.01F) continue;

            // Unit vector on the ground plane from the target's feet toward the anchor; the tear
            // is laid on that face.
            Vec3 right = horizontal(at.subtract(feet));             // toward the caster
            // Derivative of rakePoint's direction with respect to theta: the direction the talons
            // are moving at this target's bearing.
            Vec3 sweepDir = f.scale(-Math.sin(theta)).add(l.scale(Math.cos(theta)));
            // The tear runs mostly along the sweep and slopes downward, matching the claws'
            // descent across the arc.
            Vec3 drag = sweepDir.scale(0.75).add(0, -0.66, 0).normalize();
            // Perpendicular to both the caster direction and the drag, so the three parallel cuts
            // lie side by side on the caster-facing surface.
            Vec3 across = right.cross(drag).normalize();
            // a wider body takes a wider rake
            double length = Mth.clamp(bb * 0.70, 0.60, 2.40);
            // Cut spacing stays 0.20 up to width 0.6 and scales with width beyond; width 1.2 gives
            // 0.40. Length is 70% of height, clamped 0.6 to 2.4.
            double spread = 0.20 * Math.max(1.0, w / 0.60);
            // The cuts sit just outside the target's half-width, 0.06 clear of its box on the
            // caster side.
            Vec3 skin = centre.add(right.scale(w * 0.5 + 0.06));
            for (int k = 0; k < 3; k++) {
                // Each cut starts half its length up-drag from the skin point and is offset by -1,
                // 0 or +1 spacing across.
                Vec3 tipAt = skin.add(drag.scale(-length * 0.5)).add(across.scale((k - 1) * spread));
                Vec3[] tear = new Vec3[4];
                for (int t = 0; t < 4; t++) {
                    // fold opens the cut from its start: at fold 0.5 the four points cover only
                    // the first half. The sine pushes the middle of the cut 0.12 toward the
                    // caster, so it bows out of the surface.
                    double g = fold * t / 3.0;
                    tear[t] = tipAt.add(drag.scale(length * g)).add(right.scale(0.12 * Math.sin(Math.PI * g)));
                }
                FxGeometry.ribbon(b, cam, L, U, tear,
                    0.42f * sc, 0.30f * sc, VIOLET, INDIGO, 0.40f * tailA, 0.25f * tailA);
                FxGeometry.ribbon(b, cam, L, U, tear,
                    0.15f * sc, 0.04f * sc, WHITE_HOT, PALE, 0.95f * tailA, 0.70f * tailA);
            }
        }
    }

    // ==================================================================
    // Ember breath : a lobbed stream of fire that sheds dripping gobbets
    // ==================================================================

    private static void emberBreath(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float glare = glare(p, fade);
        if (glare < 0.01F) return;

        // The splash timing and the gobbet fade both end at the STRIKE archetype's duration.
        float dur = Fx.Archetype.STRIKE.duration;
        float sub = FxClock.subTick();
        Entity caster = AuraProcFx.anchor();
        // The direction uses the live pitch, so the stream tilts up or down with the caster's
        // view.
        Vec3 direction = aim(yaw, FxAbilities.ANCHOR_PITCH_LIVE);
        // The mouth is 0.15 below eye height and 0.45 along the aim, or at a scaled 1.45 with no
        // anchor entity.
        Vec3 jaw = at.add(0, caster != null ? caster.getEyeHeight() - 0.15 : 1.45 * sc, 0).add(direction.scale(0.45));
        // In self-view the mouth moves 1.1 further out and 0.3 down, so the stream starts in front
        // of the camera rather than inside it.
        if (ownEyes(caster)) jaw = jaw.add(direction.scale(1.1)).add(0, -0.30, 0);
        // aim the stream at the struck target instead of a fixed ray
        List<Entity> trapped = AuraProcFx.targets();
        // Only the first target is aimed at; with none, the stream ends 7 blocks down the aim.
        Entity primary = trapped.isEmpty() ? null : trapped.get(0);
        Vec3 impact = primary != null ? primary.getPosition(sub).add(0, primary.getBbHeight() * 0.55, 0)
            : jaw.add(direction.scale(7.0));
        Vec3 budge = impact.subtract(jaw);
        double reach = budge.length();
        // Skipped when mouth and impact are under 0.3 apart, which would leave no usable
        // direction, or when the whole span is off-screen.
        if (reach < 0.3 || !spanVisible(jaw, impact, 2.5)) return;

        // Unit direction plus two perpendiculars, used to orbit the head tongues and to spray the
        // splash droplets.
        Vec3 f = budge.scale(1.0 / reach);
        Vec3 r = across(f);
        Vec3 upV = r.cross(f).normalize();
        // The lob peaks at 12% of the distance: a target 5 blocks away gets a 0.6-block rise at
        // the middle of the path.
        double arcRise = 0.12 * reach;

        // The caster's id keys the gobbet hashes, so each caster's gobbets sit at their own places
        // along the path.
        int predation = FxAbilities.ANCHOR_ID_LIVE;
        // Fraction of the path the head has covered; it keeps growing past 1 after arrival, so the
        // tail and the gobbets keep moving on.
        float taken = age / SPIT_FLIGHT;
        spitTail(b, cam, L, U, jaw, impact, arcRise, taken, predation, sc, glare);
        // Gobbets fade over the last 1.5 ticks of the duration, on top of the brightness.
        gobbets(b, cam, L, U, jaw, impact, arcRise, taken, age, predation, sc,
            glare * Mth.clamp((dur - age) / 1.5f, 0f, 1f));

        // During flight only the head is drawn; the return keeps the splash and burns for after
        // arrival at tick SPIT_FLIGHT.
        if (age < SPIT_FLIGHT) {
            Vec3 mouth = spitPoint(jaw, impact, arcRise, taken);
            FxGeometry.puff(b, cam, L, U, mouth.x, mouth.y, mouth.z,
                0.62f * sc, FIRE, FIRE_DEEP, 0.50f * glare, 14);
            // A half-shell facing along the stream caps the head.
            FxGeometry.sphereBand(b, cam, mouth, f, 0.24f * sc,
                -(float) (Math.PI / 2), (float) (Math.PI / 2), 3, 10, FIRE_DEEP, FIRE_HOT,
                0.85f * glare, 0.95f * glare);
            for (int i = 0; i < 3; i++) {
                // Three tongues 120 degrees apart orbit the head and point back against the
                // direction of travel.
                double orbit = age * 1.3 + i * (Math.PI * 2 / 3);
                Vec3 off = r.scale(Math.cos(orbit)).add(upV.scale(Math.sin(orbit)));
                Vec3 teeth = mouth.add(off.scale(0.14 * sc));
                FxGeometry.flameTongueDir(b, cam, L, U, teeth.x, teeth.y, teeth.z,
                    f.scale(-1).add(off.scale(0.3)), 0.95f * sc, 0.17f * sc,
                    FIRE, FIRE_DEEP, 0.85f * glare, age * 1.1f + i * 2.1f);
            }
            return;
        }

        // splash at the target
        float hit = (age - SPIT_FLIGHT) / (dur - SPIT_FLIGHT);
        // hit runs from 0 at arrival to 1 at the effect's end. The splash sits on the target's
        // near surface: half its width, at least 0.3, back toward the mouth.
        Vec3 wound = primary != null ? impact.subtract(f.scale(Math.max(0.3, primary.getBbWidth() * 0.5))) : impact;
        // The splash shell widens from 0.25 to 0.85 scaled units and is gone by hit 0.45.
        float squash = Math.max(0f, 1f - hit / 0.45f);
        if (squash > 0) {
            FxGeometry.sphereBand(b, cam, wound, f.scale(-1),
                (0.25f + 0.60f * (1f - squash)) * sc, -0.3f, (float) (Math.PI / 2),
                3, 12, FIRE, FIRE_HOT, 0.7f * squash * glare, 0.3f * squash * glare);
        }
        // short droplet streaks thrown back off the splash
        for (int g = 0; g < 6; g++) {
            // Golden-angle steps spread the six droplets around the splash without lining up.
            double a = g * 2.399963 + 0.7;
            Vec3 sp = f.scale(-0.5).add(r.scale(Math.cos(a) * 0.9))
                .add(upV.scale(Math.sin(a) * 0.9 + 0.3)).normalize();
            double d = (1.3 + 0.5 * hash(g, 0, 41)) * sc;
            Vec3[] arc = new Vec3[4];
            for (int i = 0; i < 4; i++) {
                // Each streak point lags 0.06 behind the next, so the streak trails its leading
                // point; the clamp holds late points at the splash until their turn.
                double t = Math.max(0, hit - 0.18 + 0.06 * i);
                // Droplets fly outward and drop quadratically with their own time.
                arc[i] = wound.add(sp.scale(d * t)).add(0, -1.4 * t * t * sc, 0);
            }
            FxGeometry.ribbon(b, cam, L, U, arc, 0.03f * sc, 0.11f * sc,
                FIRE_DEEP, FIRE_HOT, 0.0f, 0.85f * (1f - hit) * glare);
        }

        // Flames need a real target; the fallback impact point gets only the splash.
        if (primary == null) return;
        Vec3 anchor = primary.getPosition(sub);
        float wb = Math.max(0.4f, primary.getBbWidth());
        float bb = Math.max(0.4f, primary.getBbHeight());
        // Flame size scales with width over 0.6, clamped 1 to 3.
        float k = Mth.clamp(wb / 0.6f, 1f, 3f);
        // flames catch on the side of the target facing the caster
        float r0 = Math.min(1f, hit / 0.30f);
        // The flames grow to full height over the first 30% of hit. heading is the angle back
        // toward the mouth, and the four flames fan from 1.2 radians to one side of it to 1.2 to
        // the other, on a ring at 45% of the width.
        double heading = Math.atan2(-f.z, -f.x);
        for (int i = 0; i < 4; i++) {
            double a = heading + (i - 1.5) * 0.8;
            double px = anchor.x + Math.cos(a) * wb * 0.45;
            double pz = anchor.z + Math.sin(a) * wb * 0.45;
            // Flame bases climb from 15% to 75% of the height; alpha falls as 1 minus hit squared,
            // slowly at first and quickly at the end.
            FxGeometry.flameLick(b, cam, L, U, px, anchor.y + bb * (0.15 + 0.20 * i), pz,
                (0.55f + 0.15f * i) * k * r0, 0.30f * k, 0f, 0f,
                FIRE_HOT, FIRE, FIRE_DEEP, 0.90f * (1f - hit * hit) * glare, age * 0.9f + i * 2.3f, 6);
        }
    }

    /**
     * Point at fraction taken along the straight line, plus a parabolic lift that is zero at both
     * ends and arcRise at the middle; taken 0.25 lifts by 0.75 of arcRise.
     */
    private static Vec3 spitPoint(Vec3 from, Vec3 to, double arcRise, double taken) {
        Vec3 midpoint = from.lerp(to, taken);
        return midpoint.add(0, arcRise * 4 * taken * (1 - taken), 0);
    }

    /** The continuous body of the stream between the gobbets. */
    private static void spitTail(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                 Vec3 from, Vec3 to, double arcRise,
                                 float taken, int key, float sc, float alpha) {
        // The head stops at the impact while the tail keeps moving, so after arrival the stream
        // shortens. Taken 0.8 shows 0.25 to 0.8, taken 1.5 shows 0.95 to 1, and the stream is gone
        // once under 0.02 of path remains.
        float head = Math.min(1f, taken);
        float tail = Math.max(0f, taken - SPIT_TAIL);
        if (head - tail < 0.02f || alpha < 0.01f) return;
        int n = SPIT_NODES;
        Vec3[] nodes = new Vec3[n];
        // paired glow/core width, colour and alpha arrays for the soft and the hard pass
        float[] glowW = new float[n], coreW = new float[n];
        int[] glowC = new int[n], coreC = new int[n];
        float[] glowA = new float[n], coreA = new float[n];
        for (int i = 0; i < n; i++) {
            // k runs from 0 at the tail to 1 at the head; the head end is wider, hotter and more
            // opaque.
            float k = i / (n - 1f);
            float at = tail + (head - tail) * k;
            // Ticks since the head passed this point; the sag grows with the square, so 2 ticks
            // gives 0.5 * 0.07 * 4 = 0.14 blocks down.
            float since = (taken - at) * SPIT_FLIGHT;
            nodes[i] = spitPoint(from, to, arcRise, at).add(0, -0.5 * TAIL_SAG * since * since, 0);
            // the stream swells where a gobbet is still hanging from it
            float puncture = 0f;
            for (int g = 0; g < SPIT_GOBBETS; g++) {
                // Ticks since the head passed gobbet g. A gobbet swells the stream only from then
                // until 1.7 ticks later: the 1.2-tick hang plus 0.5 ticks of closing.
                float dropped = (taken - gobbetAt(g, key)) * SPIT_FLIGHT;
                if (dropped < 0 || dropped > 1.7f) continue;
                // Gaussian bump 0.05 of the path wide, centred on the gobbet's place.
                float d = (at - gobbetAt(g, key)) / 0.05f;
                // Full while the gobbet hangs, then falling linearly to zero over the 0.5 ticks
                // after release.
                float sealed = dropped < GOBBET_HANG ? 1f : (1f - (dropped - GOBBET_HANG) / 0.5f);
                puncture = Math.max(puncture, (float) Math.exp(-d * d) * sealed);
            }
            glowW[i] = (0.10f + 0.32f * k + 0.14f * puncture) * sc;
            coreW[i] = (0.03f + 0.09f * k + 0.05f * puncture) * sc;
            glowC[i] = FxGeometry.lerpColor(FIRE_DEEP, FIRE, k);
            // The core turns hot either toward the head or where a gobbet still hangs.
            coreC[i] = FxGeometry.lerpColor(FIRE, FIRE_HOT, Math.max(k, puncture));
            glowA[i] = (0.35f + 0.50f * k) * alpha;
            coreA[i] = (0.50f + 0.45f * Math.max(k, puncture)) * alpha;
        }
        // Soft glow first, then the hard core on the same nodes.
        FxGeometry.softStrand(b, cam, L, U, nodes, glowW, glowC, glowA);
        FxGeometry.strand(b, cam, L, U, nodes, coreW, coreC, coreA);
    }

    /** Gobbets that hang from the stream, then drop free. */
    private static void gobbets(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                Vec3 from, Vec3 to, double arcRise,
                                float taken, float age, int key, float sc, float alpha) {
        if (alpha < 0.01f) return;
        // Start of the visible stream; a neck is drawn only for gobbets the tail has not yet
        // passed.
        float tail = Math.max(0f, taken - SPIT_TAIL);
        for (int g = 0; g < SPIT_GOBBETS; g++) {
            float at = gobbetAt(g, key);
            // Ticks since the head passed this gobbet's place; falling stays negative while the
            // gobbet hangs.
            float since = (taken - at) * SPIT_FLIGHT;
            float falling = since - GOBBET_HANG;        // after a visible hang
            // Skips gobbets the head has not reached and those that have fallen for GOBBET_DROP
            // ticks.
            if (since <= 0 || falling >= GOBBET_DROP) continue;
            // Fades over the last 1.5 ticks of the fall.
            float ttl = alpha * Math.min(1f, (GOBBET_DROP - falling) / 1.5f);
            // Radius varies per gobbet through its own hash salt.
            float r = (0.10f + 0.05f * hash(g, key, 46)) * sc;
            Vec3 core;
            if (falling < 0) {
                // Hang fraction 0 to 1; the gobbet follows the sagging stream and stretches from
                // 0.08 to 0.34 scaled units below it.
                float hang = since / GOBBET_HANG;
                Vec3 mouth = spitPoint(from, to, arcRise, at).add(0, -0.5 * TAIL_SAG * since * since, 0);
                core = mouth.add(0, -(0.08 + 0.26 * hang) * sc, 0);
                // the neck shows only while the stream still passes over this gobbet
                if (at >= tail) {
                    FxGeometry.ribbon(b, cam, L, U, new Vec3[]{mouth, mouth.lerp(core, 0.6), core},
                        0.12f * sc, (0.08f - 0.04f * hang) * sc,
                        FIRE, FIRE_HOT, 0.8f * ttl, 0.9f * ttl);
                }
                // Grows from 60% to full size while hanging.
                r *= 0.6f + 0.4f * hang;
            } else {
                // free fall, starting from the sag and stretch reached at the end of the hang
                double offset = 0.05040000422000895 + 0.34 * sc;
                // The 0.34 scaled term equals the hang's stretch at hang 1 (0.08 plus 0.26). The
                // gap starts at the sag speed reached at the end of the hang, TAIL_SAG times
                // GOBBET_HANG, and adds GOBBET_FALL acceleration, so the motion carries on from
                // the hang without a jump in speed.
                double gap = TAIL_SAG * GOBBET_HANG * falling + GOBBET_FALL * 0.5 * falling * falling;
                core = spitPoint(from, to, arcRise, at).add(0, -offset - gap, 0);
            }
            // A full shell around the gobbet, cool below and hot above.
            FxGeometry.sphereBand(b, cam, core, UP, r,
                -(float) (Math.PI / 2), (float) (Math.PI / 2), 3, 8,
                FIRE_DEEP, FIRE_HOT, 0.9f * ttl, 0.95f * ttl);
            // The flame stays at half height while hanging and grows to full over the first 1.5
            // ticks of the fall.
            float flame = falling < 0 ? 0.50f : 0.5f + 0.5f * Math.min(1f, falling / 1.5f);
            FxGeometry.flameTongueDir(b, cam, L, U, core.x, core.y + r * 0.4, core.z, UP,
                (0.38f + 0.18f * hash(g, key, 47)) * flame * sc, 0.06f * sc, FIRE, FIRE_DEEP,
                0.85f * ttl, age * 1.3f + g * 2.1f);
        }
    }

    /**
     * Gobbet g takes the g-th of five equal slots between 0.16 and 0.80 of the path, jittered
     * within 20% to 80% of the slot. With a hash of 0.5, g 0 lands at 0.224 and g 4 at 0.736, so
     * the gobbets never overlap.
     */
    private static float gobbetAt(int g, int key) {
        return 0.16f + 0.64f * (g + 0.2f + 0.6f * hash(g, key, 45)) / 5f;
    }

    // ==================================================================
    // Crushing bite : a jaw closes on the target, grinds, and spits shards
    // ==================================================================

    private static void crushingBite(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float glare = glare(p, fade);
        List<Entity> trapped = AuraProcFx.targets();
        // Needs at least one target; only the first is bitten.
        if (glare < 0.01F || trapped.isEmpty()) return;

        // Alpha, shard travel and fade are all measured against the NOVA archetype's duration.
        float dur = Fx.Archetype.NOVA.duration;
        float sub = FxClock.subTick();
        Entity prey = trapped.get(0);
        Vec3 center = prey.getPosition(sub);
        float w = Math.max(0.5f, prey.getBbWidth());
        float bb = Math.max(0.5f, prey.getBbHeight());
        // Jaw and tooth sizes scale with the prey's width over 0.6, clamped 1 to 3.
        float k = Mth.clamp(w / 0.6f, 1f, 3f);
        // Jaw radius around the prey: width 0.6 gives k 1 and 0.372 + 0.25 = 0.622.
        double jaw = w * 0.62 + 0.25 * k;
        if (!FxGeometry.visible(center.x - jaw - 2, center.y - 1, center.z - jaw - 2,
            center.x + jaw + 2, center.y + bb + 2, center.z + jaw + 2)) return;

        Entity caster = AuraProcFx.anchor();
        // The caster's feet, or the anchor point when there is no caster entity.
        Vec3 origin = caster != null ? caster.getPosition(sub) : at;
        // The jaw faces along caster-to-prey on the ground plane; spread is its horizontal
        // perpendicular and serves as the hinge axis.
        Vec3 toward = horizontal(center.subtract(origin));
        Vec3 spread = toward.cross(UP).normalize();

        // gape wider, snap shut at the slam
        float upperOpen = age < 3.5f ? 0.62f + 0.30f * ease(age / 3.5f)
            : age < BITE_SLAM ? 0.92f * (1f - ((age - 3.5f) / 1.5f) * ((age - 3.5f) / 1.5f)) : 0f;
        // The gape widens from 0.62 to 0.92 radians over 3.5 ticks, then shuts quadratically by
        // tick 5 and stays shut; at age 4.25 it is 0.92 * (1 - 0.25) = 0.69. The lower jaw opens
        // 70% as far.
        float lowerOpen = upperOpen * 0.70f;
        // After the slam the jaws grind side to side until tick 10, their amplitude falling
        // linearly to zero.
        float grind = (age > BITE_SLAM && age < 10.0f)
            ? 0.05f * k * Mth.sin(age * 5.5f) * (1f - (age - 5f) / 5f) : 0f;
        // From tick 11 the whole bite lifts 0.08 per tick.
        double lift = Math.max(0f, age - 11f) * 0.08;
        // Fades in over 1.5 ticks and out over the last 5.
        float alpha = glare * Math.min(1f, age / 1.5f) * Mth.clamp((dur - age) / 5f, 0f, 1f);

        Vec3 shoulder = center.add(0, bb * 0.5 + lift, 0).add(spread.scale(grind));
        // The hinge sits jaw * cos(BITE_ARC) from the shoulder; that cosine is negative, so it
        // lies on the caster side. jawPoint adds jaw * (cos(sweep) - cos(BITE_ARC)), so before
        // opening every jaw point lies on a circle of radius jaw around the shoulder and both ends
        // rest on the hinge line.
        Vec3 hinge = shoulder.add(toward.scale(jaw * Math.cos(BITE_ARC)));

        for (int row = 0; row < 2; row++) {
            boolean upper = row == 0;
            // Opposite signs turn the two jaws in opposite directions about the hinge axis,
            // opening the mouth.
            double open = upper ? (double) upperOpen : -lowerOpen;
            Vec3[] arc = new Vec3[11];
            for (int i = 0; i < arc.length; i++) {
                // Eleven points from -BITE_ARC to +BITE_ARC along one jaw.
                double sweep = -BITE_ARC + 2 * BITE_ARC * i / (arc.length - 1.0);
                arc[i] = jawPoint(hinge, toward, spread, jaw, sweep, upper, open, k);
            }
            FxGeometry.ribbon(b, cam, L, U, arc, 0.50f * k, 0.50f * k,
                INDIGO, VIOLET, 0.35f * alpha, 0.35f * alpha);
            FxGeometry.ribbon(b, cam, L, U, arc, 0.17f * k, 0.17f * k,
                BONE, PALE, 0.85f * alpha, 0.85f * alpha);
            // teeth sit on the jaw curve and swing with it
            for (int i = 0; i < BITE_TEETH; i++) {
                // Teeth cover 82% of the arc, leaving the ends near the hinge bare.
                double sweep = -BITE_ARC * 0.82 + 2.0 * BITE_ARC * 0.82 * i / (BITE_TEETH - 1.0);
                Vec3 rootAt = jawPoint(hinge, toward, spread, jaw, sweep, upper, open, k);
                // Inward direction from the jaw point toward the prey.
                Vec3 towardCenter = toward.scale(-Math.cos(sweep)).add(spread.scale(-Math.sin(sweep)));
                // Upper teeth point down and lower teeth up, leaning a quarter inward, then turn
                // with their jaw so they stay square to it.
                Vec3 point = rotate(new Vec3(0, upper ? -1 : 1, 0).add(towardCenter.scale(0.25)), spread, open)
                    .normalize();
                // Teeth are longest at the front, 0.44 scaled by k at sweep 0, and shorter toward
                // the hinge.
                double length = (0.28 + 0.16 * Math.cos(sweep * 0.9)) * k;
                FxGeometry.fang(b, cam, rootAt, rootAt.add(point.scale(length)),
                    rotate(towardCenter, spread, open).scale(0.05 * k), 0.085f * k, BONE, 0.92f * alpha);
            }
        }
        // A post at each end joins the upper and lower jaws at the hinge, stretching as they open.
        for (int side : new int[]{-1, 1}) {
            Vec3 topRoot = jawPoint(hinge, toward, spread, jaw, side * BITE_ARC, true, upperOpen, k);
            Vec3 bottomRoot = jawPoint(hinge, toward, spread, jaw, side * BITE_ARC, false, -lowerOpen, k);
            FxGeometry.cylinder(b, cam, topRoot, bottomRoot, 0.07f * k, 0.07f * k,
                6, VIOLET, INDIGO, 0.60f * alpha, 0.60f * alpha);
        }

        // Nothing more until the jaws have slammed.
        if (age < BITE_SLAM) return;
        // bone shrapnel after the slam
        float shards = (age - BITE_SLAM) / (dur - BITE_SLAM);
        // Shards fly over the time left after the slam, alternating sides, thrown outward and
        // upward by per-shard hashes and dropping quadratically.
        for (int i = 0; i < 6; i++) {
            double side = (i & 1) == 0 ? 1 : -1;
            Vec3 dir = spread.scale(side).add(toward.scale((hash(i, 0, 51) - 0.5) * 0.9))
                .add(0, 0.25 + 0.60 * hash(i, 0, 52), 0).normalize();
            double dist = (0.6 + 1.2 * ease(shards)) * k * (0.8 + 0.4 * hash(i, 0, 53));
            Vec3 shardAt = shoulder.add(dir.scale(jaw * 0.6 + dist)).add(0, -0.9 * shards * shards * k, 0);
            FxGeometry.shard(b, cam, shardAt, shardAt.add(dir.scale(0.28 * k)),
                0.07f * k, PALE, WHITE_HOT, 0.90f * (1f - shards) * glare);
        }
    }

    private static Vec3 jawPoint(Vec3 origin, Vec3 forwardVector, Vec3 cross,
                                 double jaw, double sweep, boolean upper, double open, float k) {
        // Zero at the arc ends and largest at sweep 0, so the curve starts and ends on the hinge
        // line; the small up or down offset keeps the two jaws from overlapping when shut.
        double closure = Math.cos(sweep) - Math.cos(BITE_ARC);
        Vec3 point = forwardVector.scale(jaw * closure).add(cross.scale(jaw * Math.sin(sweep)))
            .add(0, (upper ? 0.06 : -0.06) * k, 0);
        // Rotating about the hinge axis through the hinge opens the jaw like a real jaw; the arc
        // ends lie along that axis, so they hardly move.
        return origin.add(rotate(point, cross, open));
    }

    // ==================================================================
    // Scaled hide : plates drop in and seat on the caster's body
    // ==================================================================

    private static void scaledHide(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float glare = glare(p, fade);
        Entity player = AuraProcFx.anchor();
        // Needs the caster entity; its box sets where the plates seat.
        if (glare < 0.01F || player == null) return;
        float bb = Math.max(0.6f, player.getBbWidth());
        float bh = Math.max(0.6f, player.getBbHeight());
        // Plate size scales with width over 0.6; the 0.6 floor keeps k at 1 or more.
        float k = bb / 0.6f;
        double reach = bb + 2.5;
        if (!FxGeometry.visible(at.x - reach, at.y - 1, at.z - reach, at.x + reach, at.y + bh + 2, at.z + reach)) return;

        float dur = Fx.Archetype.WARD.duration;
        // Plates fade over the last 6 ticks of the WARD archetype's duration.
        float a = glare * Mth.clamp((dur - age) / 6f, 0f, 1f);
        // The sheen runs from 0 at tick 12.5 to 1 at tick 18 and shows only while between -0.3 and
        // 1.3, roughly ticks 10.9 to 19.7.
        float sheen = (age - 12.5f) / 5.5f;
        // Self-view: no plates over the eyes; a small bracer seats on each hand instead.
        if (ownEyes(player)) {
            // The live yaw is used because the body the scales would cover is not drawn in this
            // view.
            double liveYaw = FxAbilities.ANCHOR_YAW_LIVE;
            Vec3 forward = forward(liveYaw);
            Vec3 outward = leftOf(liveYaw);
            for (int side : new int[]{-1, 1}) {
                // Each hand point is 1.8 ahead and 0.72 to either side, at half height.
                Vec3 hand = at.add(0, bh * 0.5, 0).add(forward.scale(1.8)).add(outward.scale(0.72 * side));
                // Plates line up along the forearm, running back toward the caster, slightly down
                // and out; the plate normal faces mostly up and a little back.
                Vec3 length = forward.scale(-0.8).add(0, -0.25, 0).add(outward.scale(0.15 * side)).normalize();
                Vec3 surfaceNormal = forward.scale(-0.55).add(0, 0.8, 0).add(outward.scale(0.3 * side)).normalize();
                Vec3 width = length.cross(surfaceNormal);
                for (int plate = 0; plate < 5; plate++) {
                    // The five plates per hand land at ticks 2, 3.6, 5.2, 6.8 and 8.4.
                    float landing = 2f + 1.6f * plate;
                    // Each plate appears 3 ticks before landing and eases in over those 3 ticks.
                    float drop = ease(Mth.clamp((age - landing + 3f) / 3f, 0, 1));
                    if (drop <= 0) continue;
                    // Plates start 0.6 out along the normal and 0.4 up, then settle onto the
                    // forearm.
                    Vec3 bracer = hand.add(length.scale(0.12 * plate)).add(surfaceNormal.scale(0.6 * (1f - drop)))
                        .add(0, 0.4 * (1f - drop), 0);
                    // The sheen crosses the five plates in order as it runs 0 to 1, about 0.3
                    // wide.
                    float phase = (plate / 4f - sheen) / 0.3f;
                    float shine = sheen > -0.3f && sheen < 1.3f ? (float) Math.exp(-phase * phase) : 0f;
                    float settled = Mth.clamp((age - landing) / 1.5f, 0, 1);
                    hideScale(b, cam, L, U, bracer, surfaceNormal, width, 0.20f, settled, shine, drop * a);
                }
            }
            return;
        }

        // Scales drop in from above and seat on the body; a sheen races up once.
        double t = Math.toRadians(bodyYaw(player));
        // The golden-angle spiral starts from the body's facing in radians, so the pattern turns
        // with the body. Scales land from tick 1.5 to tick 12, one every 0.42 ticks.
        for (int i = 0; i < HIDE_SCALES; i++) {
            float landAt = 1.5f + 10.5f * i / 25f;
            float drop = ease(Mth.clamp((age - landAt + 3f) / 3f, 0, 1));
            if (drop <= 0) continue;
            // Height fraction on the body from about 0.914 for the first scale down to about 0.126
            // for the last, so scales fill from the shoulders down.
            float b2 = 0.93f - 0.82f * (i + 0.5f) / HIDE_SCALES;
            double ang = t + i * 2.399963;     // golden-angle spread
            double ca = Math.cos(ang), sa = Math.sin(ang);
            // profile bulges outward mid-body
            double r = bb * (0.5 + 0.08 * Math.sin(Math.PI * b2));
            // each scale starts out and up from its seat and turns from edge-on to face-out as it lands
            Vec3 away = new Vec3(ca, -0.45, sa).normalize();
            // Tangent around the body at this scale; radius bulges to 0.58 of width at mid-height.
            // Each scale starts 0.9 out and 0.6 up, scaled by k, and comes in along away.
            Vec3 flatAway = new Vec3(-sa, 0, ca);
            Vec3 center = new Vec3(at.x + ca * r, at.y + bh * b2, at.z + sa * r)
                .add(away.scale(0.9 * (1f - drop) * k)).add(0, 0.6 * (1f - drop) * k, 0);
            // The normal blends from the tangent, edge-on, to away, face-out, as the drop
            // completes.
            Vec3 surfaceNormal = flatAway.scale(1f - drop).add(away.scale(drop)).normalize();
            // Gaussian flash where the sheen's height meets the scale's, 0.16 of the body tall.
            float hit = (b2 - sheen) / 0.16f;
            float flare = sheen > -0.3f && sheen < 1.3f ? (float) Math.exp(-hit * hit) : 0f;
            float landed = Mth.clamp((age - landAt) / 1.5f, 0, 1);
            // The plate's width axis is horizontal around the body.
            hideScale(b, cam, L, U, center, surfaceNormal, surfaceNormal.cross(UP), 0.21f * k, landed, flare, drop * a);
        }
    }

    private static void hideScale(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 c,
                                  Vec3 n, Vec3 u, float plateRadius, float seated, float flare, float a) {
        // Too faint to draw.
        if (a < 0.01F) return;
        // The base colour moves from 40% of the way to VIOLET to full VIOLET as the plate seats,
        // then brightens toward PALE with the flare.
        int base = FxGeometry.lerpColor(INDIGO, VIOLET, 0.4f + 0.6f * seated);
        int face = FxGeometry.lerpColor(base, PALE, flare);
        FxGeometry.plate(b, cam, c, n, u, plateRadius, plateRadius * 0.33f, plateRadius * 0.10f,
            5, face, FxGeometry.lerpColor(PALE, WHITE_HOT, flare), (0.62f + 0.33f * flare) * a);
        // A bright rim is added only when the flare is noticeable.
        if (flare > 0.05f) {
            FxGeometry.ribbon(b, cam, L, U, FxGeometry.plateRim(c, n, u, plateRadius, 5),
                plateRadius * 0.17f, plateRadius * 0.17f, WHITE_HOT, PALE, 0.9f * flare * a, 0.9f * flare * a);
        }
        // A seating puff shows only between touchdown and fully seated.
        if (seated > 0 && seated < 1) {
            FxGeometry.puff(b, cam, L, U, c.x, c.y, c.z, plateRadius * 0.80f,
                WHITE_HOT, VIOLET, 0.6f * (1f - seated) * a, 10);
        }
    }

    // ==================================================================
    // Dragon's boon : streams leap to nearby allies and coil around them
    // ==================================================================

    private static void dragonsBoon(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float glare = glare(p, fade);
        ClientLevel level = Minecraft.getInstance().level;
        Entity player = AuraProcFx.anchor();
        if (glare < 0.01F || level == null || player == null) return;
        // Cull box of 8 blocks around the anchor, enough for streams to allies up to BOON_REACH
        // away.
        double reach = 8.0;
        if (!FxGeometry.visible(at.x - reach, at.y - 3, at.z - reach, at.x + reach, at.y + 6, at.z + reach)) return;

        float dur = Fx.Archetype.WARD.duration;
        float sub = FxClock.subTick();
        boolean fp = ownEyes(player);
        float bh = player.getBbHeight();
        // Streams start at 60% of the caster's height; in self-view they are hidden near the torso
        // centre.
        Vec3 shoulders = at.add(0, bh * 0.60, 0);
        Vec3 torso = at.add(0, bh * 0.5, 0);
        float a = glare * Mth.clamp((dur - age) / 6f, 0f, 1f);
        // Stream heads travel out over 7 ticks; the streams then fade between ticks 7 and 12.
        float over = ease(Math.min(1f, age / 7f));
        float out = glare * Mth.clamp(1f - (age - 7f) / 5f, 0f, 1f);

        // Includes the caster, who gets a helix but no stream.
        for (Entity ally : allies(level, player, at)) {
            boolean primary = ally == player;
            Vec3 af = ally.getPosition(sub);
            float allyW = Math.max(0.5f, ally.getBbWidth());
            float allyH = Math.max(0.5f, ally.getBbHeight());
            // No stream from the caster to itself.
            if (!primary && out > 0.01F) {
                stream(b, cam, L, U, shoulders, af.add(0, allyH * 0.6, 0), over, out, fp ? torso : null);
            }
            // In self-view the caster's helix is drawn 2.3 wide so it circles around the camera.
            boolean wide = primary && fp;
            // Helices start 1.5 ticks in for the caster and 5.5 ticks in for allies, about when
            // their streams arrive.
            helix(b, cam, L, U, af, wide ? 2.3f : allyW, allyH, age - (primary ? 1.5f : 5.5f),
                age, a, wide);
        }
    }

    private static List<Entity> allies(ClientLevel level, Entity player, Vec3 at) {
        double r = BOON_REACH;
        // box query, then an exact sphere test; the caster is always included
        List<Entity> found = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
            new AABB(at.x - r, at.y - r, at.z - r, at.x + r, at.y + r, at.z + r),
            e -> e.isAlive() && (e == player || ally(e)) && e.position().distanceToSqr(at) <= r * r));
        // The caster is added even when the query missed it, so it always gets its helix.
        if (!found.contains(player)) found.add(player);
        // Sorted nearest first, so the cap keeps the closest eight.
        found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(at)));
        return found.size() > BOON_MAX ? found.subList(0, BOON_MAX) : found;
    }

    private static boolean ally(Entity entity) {
        // Any player counts, and any AbstractClientEntity that has an owner UUID.
        return entity instanceof Player
            || entity instanceof AbstractClientEntity pokemon && pokemon.getOwnerUUID() != null;
    }

    /** One arcing stream from the caster to an ally, hidden where it would pass through the self-view body. */
    private static void stream(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                               Vec3 from, Vec3 to, float ride, float a, Vec3 clearOf) {
        int n = 10;
        // The arc height grows with distance: allies 4 blocks away get a 2.0-block rise at the
        // midpoint.
        double rise = 1.0 + 0.25 * from.distanceTo(to);
        // the path rises and falls as one arc, clipped to a moving head and tail
        float tail = Math.max(0f, ride - 0.55f);
        Vec3[] pts = new Vec3[n];
        float[] cw = new float[n];
        int[] cc = new int[n];
        float[] ca = new float[n];
        // Each node lies between the tail, 0.55 behind the head, and the head at ride; the head
        // reaches the ally when ride hits 1.
        for (int i = 0; i < n; i++) {
            float k = i / (n - 1f);
            float at = tail + (ride - tail) * k;
            // Straight line plus a parabola, zero at both ends and rise at the middle.
            Vec3 riding = from.lerp(to, at).add(0, rise * 4 * at * (1f - at), 0);
            pts[i] = riding;
            cw[i] = 0.22f + 0.30f * k;
            cc[i] = FxGeometry.lerpColor(VIOLET, WHITE_HOT, k);
            // Nodes within CLEAR_OF_OWN_EYES of the clear point get zero alpha, hiding the stretch
            // that would pass through the camera.
            ca[i] = clearOf != null && riding.distanceTo(clearOf) < CLEAR_OF_OWN_EYES ? 0f
                : (0.35f + 0.50f * k) * a;
        }
        FxGeometry.softStrand(b, cam, L, U, pts, cw, cc, ca);
        // A bead marks the head, also hidden near the clear point.
        Vec3 bead = pts[n - 1];
        if (clearOf == null || bead.distanceTo(clearOf) >= CLEAR_OF_OWN_EYES)
            FxGeometry.puff(b, cam, L, U, bead.x, bead.y, bead.z, 0.32f, WHITE_HOT, VIOLET, 0.7f * a, 12);
    }

    /** A double helix climbing an ally, with a soft glow once it has grown. */
    private static void helix(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                              Vec3 feet, float w, float bh, float tLocal, float age, float a, boolean wide) {
        // tLocal is ticks since this helix started; nothing before then.
        if (tLocal <= 0 || a < 0.01F) return;
        // Self-view uses k 1; otherwise stroke width scales with width over 0.6, clamped 1 to 3.
        float k = wide ? 1f : Mth.clamp(w / 0.6f, 1f, 3f);
        // The coil grows upward to its full height over 7 ticks.
        float bloom = ease(Math.min(1f, tLocal / 7f));
        int n = 14;
        double rise = bh + 0.25;
        for (int strand = 0; strand < 2; strand++) {
            Vec3[] coil = new Vec3[n];
            for (int i = 0; i < n; i++) {
                double fk = bloom * i / (n - 1.0);
                // helix hugs the body while ascending
                double ang = fk * Math.PI * 2 * 1.6 + age * 0.22 + strand * Math.PI;
                // The coil makes 1.6 turns over its height, spins slowly with age, and the second
                // strand runs half a turn behind; its radius tightens from 0.72 to 0.54 of width
                // going up, plus 0.08.
                double rr = w * (0.72 - 0.18 * fk) + 0.08;
                coil[i] = feet.add(Math.cos(ang) * rr, rise * fk, Math.sin(ang) * rr);
            }
            FxGeometry.ribbon(b, cam, L, U, coil, 0.16f * k, 0.07f * k, VIOLET, WHITE_HOT, 0.55f * a, 0.95f * a);
        }

        // The wide self-view helix has no body glow, which would fill the camera.
        if (wide) return;
        // Glow peaks at tick 7 of the helix and is zero before 3 and after 11.
        float emerge = Math.max(0f, 1f - Math.abs(tLocal - 7f) / 4f);
        FxGeometry.puff(b, cam, L, U, feet.x, feet.y + bh * 0.55, feet.z, w * 1.10f,
            PALE, VIOLET, (0.25f + 0.45f * emerge) * a, 16);
    }

    // ==================================================================
    // Sky dive : a wing beat, air streams down to the floor, a landing ring
    // ==================================================================

    private static void skyDive(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float glare = glare(p, fade);
        ClientLevel level = Minecraft.getInstance().level;
        Entity player = AuraProcFx.anchor();
        if (glare < 0.01F || level == null || player == null) return;

        // The hold fade runs to the DASH archetype's duration.
        float dur = Fx.Archetype.DASH.duration;
        float bw = Math.max(0.6f, player.getBbWidth());
        float bh = Math.max(0.6f, player.getBbHeight());
        // Wing and stream sizes scale with width over 0.6.
        float k = bw / 0.6f;

        // height above the floor below
        double ground = floorUnder(level, at.x, at.y, at.z);
        // Height above the floor, clamped to 0..9; streams reach down this far.
        double airborne = Mth.clamp(at.y - ground, 0, 9);
        // The box extends down to the floor so the streams and ring are kept.
        if (!FxGeometry.visible(at.x - 4, at.y - airborne - 1, at.z - 4, at.x + 4, at.y + bh + 2, at.z + 4)) return;

        boolean fp = ownEyes(player);
        Vec3 torso = at.add(0, bh * 0.5, 0);
        // Live yaw, so the wings follow where the caster faces.
        double yaw0 = FxAbilities.ANCHOR_YAW_LIVE;
        Vec3 f = forward(yaw0);
        Vec3 l = leftOf(yaw0);

        // -------- wings sweeping down in one beat --------
        float beat = Math.min(1f, age / 5f);
        // One beat over 5 ticks; alpha falls as 1 minus beat squared, slowly at first.
        float strike = glare * (1f - beat * beat);
        if (strike > 0.01F) {
            // The wings swing from 0.9 radians above horizontal to 0.9 below.
            double swing = 0.9 - 1.8 * ease(beat);   // overhead -> down
            Vec3 anchorP = at.add(0, bh * 0.62, 0);
            for (int side : new int[]{-1, 1}) {
                // Each wing points sideways, tilted by the swing; the pair mirror each other.
                Vec3 bladeDir = l.scale(side * Math.cos(swing)).add(0, Math.sin(swing), 0);
                FxGeometry.crescentBlade(b, cam, anchorP, f, bladeDir, 1.7f * k, 0.55f * k, 60f, PALE, 0.70f * strike);
                FxGeometry.crescentBlade(b, cam, anchorP, f, bladeDir, 1.7f * k, 0.18f * k, 60f, WHITE_HOT, 0.9f * strike);
            }
        }

        // -------- air streams spiralling down to the floor and spreading --------
        float hold = glare * Mth.clamp(1f - (age - 3f) / (dur - 3f), 0f, 1f);
        // The streams fade from tick 3 to the end; wake eases 0 to 1 over 6 ticks and spreads the
        // floor part.
        float wake = ease(Math.min(1f, age / 6f));
        // No streams when nearly on the ground, where there is no height to descend.
        if (airborne > 0.3 && hold > 0.01F) {
            int n = 9;
            for (int j = 0; j < 6; j++) {
                // Six streams 60 degrees apart, each jittered by its hash.
                double ang0 = j * (Math.PI / 3) + hash(j, 0, 61) * 0.6;
                Vec3[] arc = new Vec3[n];
                float[] cw = new float[n];
                int[] cc = new int[n];
                float[] ca = new float[n];
                for (int i = 0; i < n; i++) {
                    float fk = i / (n - 1f);
                    // near the body first, then out along the floor
                    double dive = Math.min(1.0, fk / 0.6);
                    // The first 60% of nodes descend from the body to the floor at radius 0.25 to
                    // 0.60; the rest run out along the floor. At wake 1 the last node sits at 0.6
                    // + 2.4 = 3.0, scaled by k.
                    double out = fk < 0.6f
                        ? 0.25 + 0.35 * dive
                        : 0.60 + (fk - 0.6) / 0.4 * 2.4 * wake;
                    double ang = ang0 + dive * 0.9;
                    // The floor part sits 0.08 above at.y minus airborne, the floor height unless
                    // airborne was clamped.
                    arc[i] = new Vec3(at.x + Math.cos(ang) * out * k, at.y - dive * airborne + (fk >= 0.6f ? 0.08 : 0),
                        at.z + Math.sin(ang) * out * k);
                    cw[i] = (0.22f + 0.35f * fk) * k;
                    cc[i] = FxGeometry.lerpColor(WHITE_HOT, VIOLET, fk);
                    // A brightness wave travels along each stream.
                    float flow = 0.55f + 0.45f * Mth.sin(fk * 9f - age * 1.4f);
                    // Self-view hides nodes near the torso.
                    ca[i] = fp && arc[i].distanceTo(torso) < CLEAR_OF_OWN_EYES ? 0f : 0.75f * flow * hold;
                }
                FxGeometry.softStrand(b, cam, L, U, arc, cw, cc, ca);
            }
        }

        // -------- ring spreading on the floor --------
        if (at.y - ground < 9 && hold > 0.01F) {
            // The landing ring shows only when the floor is under 9 blocks below.
            Vec3 impact = new Vec3(at.x, ground, at.z);
            // A low band on the floor, widening from 0.6 to 3.0 and fading as it spreads.
            FxGeometry.sphereBand(b, cam, impact, UP, (0.6f + 2.4f * wake) * k,
                0f, 0.45f, 2, 20, PALE, INDIGO, 0.5f * hold * (1f - 0.6f * wake), 0f);
        }
    }

    // ==================================================================
    // Dive impact : a spear of light down to the floor, shockwave, debris
    // ==================================================================

    private static void diveImpact(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float glare = glare(p, fade);
        ClientLevel level = Minecraft.getInstance().level;
        if (glare < 0.01F || level == null) return;

        float dur = Fx.Archetype.STRIKE.duration;
        Entity player = AuraProcFx.anchor();
        // With no anchor entity, a scaled 1.8 stands in for its height.
        float bh = player != null ? player.getBbHeight() : 1.8f * sc;
        double ground = floorUnder(level, at.x, at.y, at.z);
        double descent = at.y - ground;
        // Grounded only when a floor lies between 0.5 above and 9 below the anchor.
        boolean grounded = descent > -0.5 && descent < 9;
        // The box spans from the lower of anchor and floor up past the head.
        if (!FxGeometry.visible(at.x - 6, Math.min(at.y, ground) - 1, at.z - 6, at.x + 6, at.y + bh + 3, at.z + 6)) return;

        // k runs linearly over the whole STRIKE duration; boom eases to full over 4 ticks.
        float k = Math.min(1f, age / dur);
        float boom = ease(Math.min(1f, age / 4f));

        // -------- descent streak down to the landing point --------
        if (grounded && descent > 0.6 && age < 5f) {
            // The streak shows during the first 5 ticks when landing from more than 0.6 above the
            // floor. In self-view it starts 0.6 below the anchor so it clears the camera.
            float fall = glare * (1f - age / 5f);
            Vec3 head = at.add(0, ownEyes(player) ? -0.6 : bh * 0.5, 0);
            Vec3 foot = new Vec3(at.x, ground + 0.05, at.z);
            // Skips a streak too short to taper.
            if (head.y - foot.y > 0.3) {
                // Two tapering cylinders, a wide faint one and a narrow core, wider at the top.
                FxGeometry.cylinder(b, cam, head, foot, 0.55f * sc, 0.08f * sc, 10,
                    VIOLET, WHITE_HOT, 0.35f * fall, 0.9f * fall);
                FxGeometry.cylinder(b, cam, head, foot, 0.22f * sc, 0.04f * sc, 8,
                    PALE, WHITE_HOT, 0.8f * fall, 0.95f * fall);
            }
        }

        // -------- expanding shockwave --------
        float spread = glare * (age < 4f ? 1f : Math.max(0f, 1f - (age - 4f) / (dur - 4f)));
        // The ring holds for 4 ticks then fades to the end; its radius eases from 0.6 to 3.5.
        float R = (float) (0.6 + 2.9 * boom);
        FxGeometry.ring(b, cam, at.x, at.y + 0.15, at.z, R, 0.6f, PALE, 0.75f * spread, 48);
        FxGeometry.ring(b, cam, at.x, at.y + 0.15, at.z, R, 0.16f, WHITE_HOT, 0.95f * spread, 48);

        // -------- flash on the floor and thrown debris --------
        if (grounded) {
            // Flash and debris sit on the found floor; the flash fades over 5 ticks.
            Vec3 impact = new Vec3(at.x, ground + 0.04, at.z);
            float dust = Math.max(0f, 1f - age / 5f);
            FxGeometry.disc(b, cam, impact, UP, (0.8f + 1.4f * boom) * sc, 20, WHITE_HOT, VIOLET, 0.75f * dust * glare, 0f);
            for (int i = 0; i < 8; i++) {
                // Golden-angle spacing with hashed jitter spreads eight rocks.
                double ang0 = i * 2.399963 + hash(i, 0, 71) * 0.8;
                double dist = (0.5 + 2.2 * hash(i, 0, 72)) * boom * sc;
                // Parabolic hop 4k(1-k), highest at mid-effect; at k 0.5 a rock with hash 0 is 1.0
                // scaled block up.
                double hop = (1.0 + 1.4 * hash(i, 0, 73)) * 4.0 * k * (1f - k) * sc;
                float size = (0.12f + 0.10f * hash(i, 0, 74)) * sc;
                Vec3 bp = impact.add(Math.cos(ang0) * dist, 0.1 + hop, Math.sin(ang0) * dist);
                // A distinct seed per rock, so each keeps its own shape.
                FxGeometry.boulder(b, cam, bp, size, size * 0.8f, size, 0.40f, 6151L * (i + 1), ang0 + age * 0.5,
                    PALE, DUSK, 0.9f * (1f - k) * glare);
            }
        }

        // -------- knock-up streak on the struck --------
        float sub = FxClock.subTick();
        // For each target, a streak rises from below its feet and grows with the boom, with a ring
        // at its feet, fading as the effect runs.
        for (Entity e : AuraProcFx.targets()) {
            Vec3 fr = e.getPosition(sub);
            float bb = Mth.clamp(Math.max(0.5f, e.getBbWidth()) / 0.6f, 1f, 3f);
            float strikeK = glare * (1f - k);
            Vec3[] streak = {fr.add(0, -1.6 * bb * boom, 0), fr.add(0, -0.8 * bb * boom, 0), fr.add(0, e.getBbHeight() * 0.3, 0)};
            FxGeometry.ribbon(b, cam, L, U, streak, 0.05f * bb, 0.60f * bb,
                INDIGO, PALE, 0f, 0.6f * strikeK);
            FxGeometry.ribbon(b, cam, L, U, streak, 0.02f * bb, 0.22f * bb,
                VIOLET, WHITE_HOT, 0f, 0.95f * strikeK);
            FxGeometry.sphereBand(b, cam, fr, UP, (0.35f + 0.6f * boom) * bb,
                -0.2f, (float) (Math.PI / 2), 2, 12, PALE, VIOLET, 0.6f * (1f - 0.7f * boom) * strikeK, 0.05f * strikeK);
        }
    }

    // ==================================================================
    // Hyper breath : a beam of fire that sets the struck alight
    // ==================================================================

    private static void hyperBreath(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float glare = glare(p, fade);
        if (glare < 0.01F) return;

        float dur = Fx.Archetype.NOVA.duration;
        float sub = FxClock.subTick();
        Entity player = AuraProcFx.anchor();
        boolean fp = ownEyes(player);
        Vec3 f = aim(yaw, FxAbilities.ANCHOR_PITCH_LIVE);
        // The mouth is 0.1 below eye height and 0.45 along the aim, or at a scaled 1.5 with no
        // anchor entity.
        Vec3 jaw = at.add(0, player != null ? player.getEyeHeight() - 0.1 : 1.5 * sc, 0).add(f.scale(0.45));
        // In self-view the mouth moves 1.2 further out and 0.4 down, ahead of the camera.
        if (fp) jaw = jaw.add(f.scale(1.2)).add(0, -0.4, 0);
        List<Entity> trapped = AuraProcFx.targets();
        // the beam reaches at least past every struck target
        double length = rankReach(BREATH_NODE, BREATH_BASE, 1.0);
        // Starts from the rank reach (15 at the default rank 3) and stretches to 1.5 past each
        // target's distance along the aim. A target 17 along gives 18.5, and the cap of 20 then
        // applies.
        for (Entity e : trapped) {
            Vec3 c = e.getPosition(sub).add(0, e.getBbHeight() * 0.5, 0);
            length = Math.max(length, c.subtract(jaw).dot(f) + 1.5);
        }
        length = Math.min(length, BREATH_MAX);
        // Culls on the box around the full beam, padded by 2.
        if (!spanVisible(jaw, jaw.add(f.scale(length)), 2.0)) return;

        // The front grows out over 2.5 ticks; from tick 9 the back chases it over 6 ticks, so the
        // beam retracts from the mouth end.
        float grow = ease(Math.min(1f, age / 2.5f));
        float dissolve = age < 9f ? 0f : ease(Math.min(1f, (age - 9f) / 6f));
        // body + core cylinders plus two opposite helical strands
        double front = length * grow, back = length * dissolve;
        // The visible beam runs from back to front along the aim; across and over frame the helix
        // strands around it.
        Vec3 across = across(f), over = across.cross(f).normalize();
        // The whole beam pulses 12% in and out.
        float breathe = 1f + 0.12f * Mth.sin(age * 2.2f);
        // Drawn only while more than 0.2 of beam remains.
        if (front - back > 0.2) {
            Vec3 p0 = jaw.add(f.scale(back)), p1 = jaw.add(f.scale(front));
            // The radius widens from 0.32 at the mouth to 0.62 at full length.
            float r0 = (float) (0.32 + 0.3 * back / length) * sc * breathe;
            float r1 = (float) (0.32 + 0.3 * front / length) * sc * breathe;
            FxGeometry.cylinder(b, cam, p0, p1, r0 * 2.1f, r1 * 2.1f, 12, FIRE, FIRE_DEEP, 0.32f * glare, 0.22f * glare);
            FxGeometry.cylinder(b, cam, p0, p1, r0, r1, 10, WHITE_HOT, FIRE_HOT, 0.9f * glare, 0.75f * glare);
            int n = 26;
            for (int strand = 0; strand < 2; strand++) {
                Vec3[] pts = new Vec3[n];
                for (int i = 0; i < n; i++) {
                    double d = back + (front - back) * i / (n - 1.0);
                    double r = (0.32 + 0.3 * d / length) * sc * 2.3;
                    // The strands twist 1.5 radians per block, spin with age, and stay half a turn
                    // apart.
                    double ang = d * 1.5 - age * 1.7 + strand * Math.PI;
                    pts[i] = jaw.add(f.scale(d)).add(across.scale(Math.cos(ang) * r)).add(over.scale(Math.sin(ang) * r));
                }
                FxGeometry.ribbon(b, cam, L, U, pts, 0.16f * sc, 0.24f * sc, FIRE, PALE, 0.8f * glare, 0.6f * glare);
            }
        }
        // mouth flare, kept off the camera in self-view
        if (!fp && age < 11f) {
            // The flare is skipped in self-view; it holds until tick 9 and fades out by tick 11.
            float shape = glare * (age < 9f ? 1f : 1f - (age - 9f) / 2f);
            FxGeometry.disc(b, cam, jaw, f, 0.75f * sc * breathe, 16, FIRE_HOT, FIRE_DEEP, 0.8f * shape, 0f);
            for (int i = 0; i < 3; i++) {
                double ang = i * 2.2 + age * 0.6 + hash(i, 0, 111);
                Vec3 d = across.scale(Math.cos(ang)).add(over.scale(Math.sin(ang)));
                Vec3 base = jaw.add(d.scale(0.3 * sc));
                FxGeometry.flameTongueDir(b, cam, L, U, base.x, base.y, base.z, d.scale(0.5).add(f.scale(-0.8)),
                    (0.7f + 0.3f * hash(i, 0, 112)) * sc, 0.20f * sc, FIRE, FIRE_DEEP, 0.8f * shape, age * 0.9f + i * 1.7f);
            }
        }

        // struck targets flash and burn once the beam front reaches them
        for (Entity e : trapped) {
            // Each target reacts once the eased front reaches its projection on the beam; passAt
            // uses the same 2.5-tick ease as the front's growth.
            Vec3 fr = e.getPosition(sub);
            float cb = Math.max(0.5f, e.getBbHeight());
            float ck = Math.max(0.5f, e.getBbWidth());
            float bb = Mth.clamp(ck / 0.6f, 1f, 3f);
            Vec3 len = fr.add(0, cb * 0.5, 0);
            float since = age - passAt(len.subtract(jaw).dot(f), 0, length, 2.5f);
            if (since < 0) continue;
            // The burn fades in over 1.5 ticks and out over the last 4.
            float ka = glare * Math.min(1f, since / 1.5f) * Mth.clamp((dur - age) / 4f, 0f, 1f);
            if (ka < 0.01F) continue;
            // An impact shell widens from 0.3 to 1.0 scaled by width over 4 ticks.
            float impact = Math.max(0f, 1f - since / 4f);
            if (impact > 0) FxGeometry.sphereBand(b, cam, len, f, (0.3f + 0.7f * (1f - impact)) * bb,
                -(float) (Math.PI / 2), (float) (Math.PI / 2), 3, 12, FIRE, FIRE_HOT, 0.55f * impact * glare, 0.25f * impact * glare);
            for (int i = 0; i < 3; i++) {
                // Flame angles hash on the entity id, so each target keeps its own placement.
                double ang = i * 2.1 + hash(i, e.getId(), 113) * 1.2;
                double tx = fr.x + Math.cos(ang) * ck * 0.4, tz = fr.z + Math.sin(ang) * ck * 0.4;
                FxGeometry.flameLick(b, cam, L, U, tx, fr.y + cb * (0.1 + 0.25 * i), tz,
                    (0.7f + 0.20f * i) * bb, 0.34f * bb, 0f, 0f, FIRE_HOT, FIRE, FIRE_DEEP, 0.9f * ka, age * 0.8f + i * 2.2f, 6);
            }
        }
    }

    // ==================================================================
    // Cataclysm roar : a standing wall rolling outward, furrows, thrown rock
    // ==================================================================

    private static void cataclysmRoar(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float glare = glare(p, fade);
        ClientLevel level = Minecraft.getInstance().level;
        if (glare < 0.01F || level == null) return;

        float dur = Fx.Archetype.NOVA.duration;
        float sub = FxClock.subTick();
        List<Entity> trapped = AuraProcFx.targets();
        // Rank reach, 6.5 at the default rank 3.
        double R = rankReach(ROAR_NODE, ROAR_BASE, ROAR_PER_RANK);
        // Widens to 0.4 past the farthest target measured flat; a target at 7.2 gives 7.6, then
        // the cap of 9 applies.
        for (Entity e : trapped) {
            Vec3 fr = e.getPosition(sub);
            R = Math.max(R, Math.sqrt((fr.x - at.x) * (fr.x - at.x) + (fr.z - at.z) * (fr.z - at.z)) + 0.4);
        }
        R = Math.min(R, ROAR_MAX);
        // The cull box adds 2.5 beyond the radius for the leaning wall and thrown rocks.
        double cull = R + 2.5;
        if (!FxGeometry.visible(at.x - cull, at.y - 4, at.z - cull, at.x + cull, at.y + 5, at.z + cull)) return;

        double ground = floorUnder(level, at.x, at.y, at.z);
        float wall = ease(Math.min(1f, age / ROAR_TRAVEL));
        // The front eases from radius 0.8 to the full reach over ROAR_TRAVEL ticks.
        double rr = 0.8 + (R - 0.8) * wall;
        // The wall stands at full strength while travelling, then fades and is gone one tick
        // before the end.
        float stand = age < ROAR_TRAVEL ? 1f : Math.max(0f, 1f - (age - ROAR_TRAVEL) / (dur - ROAR_TRAVEL - 1f));
        curtain(b, cam, L, U, level, at, ground, rr, age, glare * stand);
        // Furrows fade over the last 5 ticks.
        furrows(b, cam, level, at, ground, rr, R, glare * Mth.clamp((dur - age) / 5f, 0f, 1f));

        // rock chunks thrown up as the front passes
        for (int i = 0; i < ROAR_CHUNKS; i++) {
            // Each chunk starts 2.0 + (R - 2.5) times its hash from the centre and flies while its
            // time since the front passed, divided by ROAR_TRAVEL, is between 0 and 1.
            double d0 = 2.0 + (R - 2.5) * hash(i, 0, 84);
            float local = (age - passAt(d0, 0.8, R, ROAR_TRAVEL)) / ROAR_TRAVEL;
            if (local < 0 || local > 1) continue;
            double ang = i * 2.399963 + hash(i, 0, 83);
            double d = d0 + 1.6 * local;
            // Arched throw highest at local 0.5: 7.2 * 0.25 = 1.8, times a hashed factor.
            double rise = 7.2 * local * (1f - local) * (0.6 + 0.6 * hash(i, 0, 85));
            float size = (0.14f + 0.12f * hash(i, 0, 86)) * sc;
            Vec3 c = new Vec3(at.x + Math.cos(ang) * d, ground + 0.15 + rise, at.z + Math.sin(ang) * d);
            FxGeometry.boulder(b, cam, c, size, size * 0.75f, size, 0.45f, 8209L * (i + 1), ang + local * 3.0,
                PALE, DUSK, 0.9f * (1f - local * local) * glare);
        }

        // the moving front shoves what it overtakes
        for (Entity e : trapped) {
            // Each target reacts when the front reaches its flat distance and stays for 6 ticks.
            Vec3 fr = e.getPosition(sub);
            double dx = fr.x - at.x, dz = fr.z - at.z, d = Math.sqrt(dx * dx + dz * dz);
            // Targets at the centre have no outward direction and are skipped.
            if (d < 0.1) continue;
            float local = (age - passAt(d, 0.8, R, ROAR_TRAVEL)) / 6f;
            if (local < 0 || local > 1) continue;
            // outward radial streak plus a foot ring
            Vec3 out = new Vec3(dx / d, 0, dz / d);
            // Sizes scale with width over 0.6, clamped 1 to 3. The streak runs inward from the
            // body's centre along the outward direction, reaching full length 2 scaled by width in
            // the first third.
            float bb = Mth.clamp(Math.max(0.5f, e.getBbWidth()) / 0.6f, 1f, 3f);
            Vec3 body = fr.add(0, e.getBbHeight() * 0.5, 0);
            double reach = 2.0 * bb * Math.min(1f, local * 3f);
            Vec3[] radial = new Vec3[5];
            for (int i = 0; i < 5; i++)
                radial[i] = body.subtract(out.scale(reach * (1.0 - i / 4.0)));
            float ka = glare * (1f - local);
            FxGeometry.ribbon(b, cam, L, U, radial, 0.10f * bb, 0.9f * bb,
                INDIGO, PALE, 0f, 0.55f * ka);
            FxGeometry.ribbon(b, cam, L, U, radial, 0.03f * bb, 0.30f * bb,
                VIOLET, WHITE_HOT, 0f, 0.9f * ka);
            FxGeometry.sphereBand(b, cam, fr, UP, (0.4f + 0.7f * local) * bb, 0f, 0.6f, 2, 12,
                PALE, INDIGO, 0.55f * ka, 0f);
        }
    }

    /** The standing wall on the roar's front, following the ground height. */
    private static void curtain(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, ClientLevel level, Vec3 at,
                                double ground, double front, float age, float alpha) {
        // Too faint to draw.
        if (alpha < 0.01F) return;
        Vec3[] low = new Vec3[ROAR_PANELS + 1];
        Vec3[] mid = new Vec3[ROAR_PANELS + 1];
        Vec3[] top = new Vec3[ROAR_PANELS + 1];
        for (int i = 0; i <= ROAR_PANELS; i++) {
            // ROAR_PANELS + 1 points, the last wrapping back to angle 0 so the final panel closes
            // the ring.
            double ang = (i % ROAR_PANELS) * (Math.PI * 2 / ROAR_PANELS);
            double ca = Math.cos(ang), sa = Math.sin(ang);
            double x = at.x + ca * front;
            double z = at.z + sa * front;
            // Each point follows the local ground, falling back to the centre's floor height when
            // none is found.
            double y = groundOr(level, x, ground, z);
            // Height 2.3 with two travelling waves, giving a ragged top that shifts over time.
            double tall = 2.3 + 0.45 * Math.sin(ang * 5.0 + age * 0.9) + 0.25 * Math.sin(ang * 3.0 - age * 1.3);
            low[i] = new Vec3(x, y + 0.02, z);
            // the wall leans outward as it rises
            mid[i] = new Vec3(x + ca * 0.22, y + tall * 0.45, z + sa * 0.22);
            top[i] = new Vec3(x + ca * 0.5, y + tall, z + sa * 0.5);
        }
        for (int i = 0; i < ROAR_PANELS; i++) {
            Vec3 l0 = low[i], l1 = low[i + 1];
            Vec3 m0 = mid[i], m1 = mid[i + 1];
            Vec3 t0 = top[i], t1 = top[i + 1];
            // The lower quad fades in from the floor to a bright middle, and the upper quad fades
            // out to fully clear at the top.
            FxGeometry.quadShaded(b, cam, l0.x, l0.y, l0.z, VIOLET, 0.45f * alpha, l1.x, l1.y, l1.z, VIOLET,
                0.45f * alpha, m1.x, m1.y, m1.z, PALE, 0.8f * alpha, m0.x, m0.y, m0.z, PALE, 0.8f * alpha);
            FxGeometry.quadShaded(b, cam, m0.x, m0.y, m0.z, PALE, 0.8f * alpha, m1.x, m1.y, m1.z, PALE,
                0.8f * alpha, t1.x, t1.y, t1.z, INDIGO, 0f, t0.x, t0.y, t0.z, INDIGO, 0f);
        }
        // A bright rim traces the middle height around the ring.
        FxGeometry.ribbon(b, cam, L, U, mid, 0.24f, 0.24f, WHITE_HOT, WHITE_HOT, 0.9f * alpha, 0.9f * alpha);
    }

    /** Radial ridges torn into the ground behind the front. */
    private static void furrows(VertexConsumer b, Vec3 cam, ClientLevel level, Vec3 at, double ground,
                                double front, double radius, float alpha) {
        // Too faint to draw.
        if (alpha < 0.01F) return;
        for (int i = 0; i < ROAR_FURROWS; i++) {
            // Twelve ridges spaced around the centre, each angle jittered by its hash.
            double hueg = (i + (hash(i, 0, 81) - 0.5) * 0.7) * (Math.PI * 2 / ROAR_FURROWS);
            // Length stays 0.3 behind the front and is capped at 60% to 95% of the full radius;
            // ridges of 1.2 or less are skipped, so they appear only once the front has moved out.
            double len = Math.min(front - 0.3, radius * (0.60 + 0.35 * hash(i, 0, 82)));
            if (len <= 1.2) continue;
            double cx = Math.cos(hueg), cz = Math.sin(hueg);
            // Ridges start 1 block from the centre and follow the ground at both ends.
            Vec3 groundA = onFloor(level, at.x + cx, ground, at.z + cz);
            Vec3 groundB = onFloor(level, at.x + cx * len, ground, at.z + cz * len);
            Vec3 perpendicular = new Vec3(-cz, 0, cx);
            FxGeometry.ridgeSpan(b, cam, groundA, groundB, perpendicular.scale(0.40), perpendicular.scale(0.14),
                new Vec3(0, 0.22, 0), new Vec3(0, 0.10, 0), PALE, INDIGO, 0.85f * alpha, 0.45f * alpha);
        }
    }

    // ==================================================================
    // Draconic onslaught : seize the target, then rake it on each beat
    // ==================================================================

    private static void draconicOnslaught(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                          Vec3 at, float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Absolute game time plus the partial tick; locks are stamped and checked on this clock.
        double now = level.getGameTime() + FxClock.subTick();
        int caster = FxAbilities.ANCHOR_ID_LIVE;
        int[] targets = FxAbilities.TARGET_IDS_LIVE;
        float glare = glare(p, fade);

        // -------- the cast names a target: lock onto it and seize --------
        if (targets != null && targets.length > 0) {
            // A cast that names a target is the seize. A missing or removed target draws nothing
            // and records no lock.
            Entity seized = level.getEntity(targets[0]);
            if (seized == null || seized.isRemoved()) return;
            // Stale locks from any caster are dropped here, the only place entries are removed.
            LOCKS.values().removeIf(held -> now - held.tick() > LOCK_TICKS);
            // Stamped with now minus age, the tick this seize began, so every frame of one cast
            // writes the same start tick while age keeps pace with game time.
            LOCKS.put(caster, new Lock(seized.getId(), now - age));
            if (glare >= 0.01F) seize(b, cam, L, U, at, seized, sc, age, glare);
            return;
        }

        // Follow-up casts name no target.
        if (glare < 0.01F) return;
        // -------- follow-up strikes rake the locked target, or the nearest foe --------
        Lock lock = LOCKS.get(caster);
        // A lock binds only within LOCK_TICKS of its start; otherwise, or when its target is gone,
        // the nearest foe is raked as strike 1.
        boolean bound = lock != null && now - lock.tick() <= LOCK_TICKS;
        Entity victim = bound ? level.getEntity(lock.target()) : null;
        if (victim == null || victim.isRemoved()) victim = nearestFoe(level, at);
        if (victim == null) return;
        // which strike of the chain this is, counted from the lock
        int rendered = bound ? Mth.clamp((int) Math.round((now - age - lock.tick()) / STRIKE_GAP), 1, 10)
            : 1;
        rake(b, cam, L, U, at, victim, rendered, age, glare);
    }

    /** The seize: talons close in on the target while a tether draws out from the caster. */
    private static void seize(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                              Vec3 at, Entity e, float sc, float age, float glare) {
        // Fades over the last 5 ticks of the NOVA archetype's duration.
        float dur = Fx.Archetype.NOVA.duration;
        float sub = FxClock.subTick();
        Vec3 fr = e.getPosition(sub);
        float bw = Math.max(0.5f, e.getBbWidth());
        float bh = Math.max(0.5f, e.getBbHeight());
        float bk = Mth.clamp(bw / 0.6f, 1f, 3f);
        Vec3 body = fr.add(0, bh * 0.55, 0);
        Entity caster = AuraProcFx.anchor();
        Vec3 origin = caster != null
            ? caster.getPosition(sub).add(0, caster.getBbHeight() * 0.60, 0)
            : at.add(0, 1.1 * sc, 0);
        // Culls on the box spanning caster and target, padded by 3.
        if (!spanVisible(origin, body, 3)) return;

        // Flat direction from caster to target, with l its horizontal perpendicular.
        Vec3 dir = horizontal(body.subtract(origin));
        Vec3 l = dir.cross(UP).normalize();
        // The talons close in over 4 ticks; the grip clenches from tick 4 to 7.
        float strike = ease(Math.min(1f, age / 4f));
        float seize = Mth.clamp((age - 4f) / 3f, 0f, 1f);
        float ka = glare * Mth.clamp((dur - age) / 5f, 0f, 1f);
        // Talon ring radius: for width 0.6 it starts at 0.3 + 0.15 + 1.1 = 1.55 and closes to
        // 0.45.
        double radius = bw * 0.5 + 0.15 + 1.10 * (1f - strike);

        // three talons from above and a thumb from below
        for (int i = 0; i < 4; i++) {
            boolean thumb = i == 3;
            // Talons sit at -0.75, 0 and 0.75 radians around the caster-facing side; angle pi puts
            // the thumb on the far side.
            double ang = thumb ? Math.PI : (i - 1) * 0.75;
            Vec3 socket = dir.scale(-Math.cos(ang)).add(l.scale(Math.sin(ang)));
            // Talons reach down from above the body and the thumb up from below; the tip lies
            // inside the body, from a quarter of the width out down to a tenth as the grip
            // clenches.
            double climb = thumb ? -0.25 * bk - 0.10 * bh : 0.35 * bk + 0.15 * bh;
            Vec3 tipAt = body.add(socket.scale(radius)).add(0, climb, 0);
            // tips pierce inward as the grip clenches
            Vec3 tip = body.add(socket.scale(bw * 0.25 * (1.0 - 0.6 * seize)))
                .add(0, (thumb ? 0.05 : -0.05) * bh, 0);
            // Bow curves each talon outward, up for talons and down for the thumb.
            Vec3 bow = socket.scale(0.25 * bk).add(0, (thumb ? -0.15 : 0.20) * bk, 0);
            FxGeometry.fang(b, cam, tipAt, tip, bow, 0.15f * bk, BONE, 0.9f * ka);
            FxGeometry.puff(b, cam, L, U, tipAt.x, tipAt.y, tipAt.z, 0.28f * bk,
                FURY, INDIGO, 0.45f * ka, 12);
        }

        // tether from caster to target, pulling taut as the grip clenches
        Vec3 torso = caster != null ? caster.getPosition(sub).add(0, caster.getBbHeight() * 0.5, 0) : origin;
        // In self-view the tether stretch near the torso is hidden.
        boolean eyeProjection = ownEyes(caster);
        int n = 10;
        Vec3[] cableNodes = new Vec3[n];
        float[] cableWidths = new float[n], cableCores = new float[n], cableAlphas = new float[n];
        int[] cableColors = new int[n], cableCoreColors = new int[n];
        for (int i = 0; i < n; i++) {
            // The tether grows out with the strike; its sag and sideways wobble fade as the grip
            // clenches, pulling it straight.
            float k = strike * i / (n - 1f);
            Vec3 node = origin.lerp(body, k).add(0, -0.25 * Math.sin(Math.PI * k) * (1f - seize), 0)
                .add(l.scale(0.12 * Math.sin(Math.PI * k * 2 + age * 1.5) * (1.0 - 0.7 * seize)));
            cableNodes[i] = node;
            // Tapers 30% toward the target.
            cableWidths[i] = 0.30f * (1f - 0.30f * k);
            cableCores[i] = 0.07f;
            cableColors[i] = FxGeometry.lerpColor(FURY, VIOLET, k);
            cableCoreColors[i] = FURY_HOT;
            cableAlphas[i] = eyeProjection && node.distanceTo(torso) < CLEAR_OF_OWN_EYES ? 0f : 0.75f * ka;
        }
        FxGeometry.softStrand(b, cam, L, U, cableNodes, cableWidths, cableColors, cableAlphas);
        // Glow and core share the alpha array, so a hidden stretch vanishes in both.
        FxGeometry.strand(b, cam, L, U, cableNodes, cableCores, cableCoreColors, cableAlphas);
    }

    /**
     * One strike of the chain: a diagonal slash across the target, alternating side each
     * strike and growing a little bolder with each.
     */
    private static void rake(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                             Vec3 at, Entity victim, int rendered, float age, float glare) {
        float sub = FxClock.subTick();
        Vec3 fr = victim.getPosition(sub);
        float w = Math.max(0.5f, victim.getBbWidth());
        float h = Math.max(0.5f, victim.getBbHeight());
        // Each later strike is 7% larger: strike 5 gives 1.28.
        float k = 1f + 0.07f * (rendered - 1);             // each strike a touch bolder
        Vec3 core = fr.add(0, h * 0.55, 0);

        // Slash radius is 75% of height, at least 1, scaled by strike number.
        double reach = Math.max(1.0, h * 0.75) * k;
        if (!FxGeometry.visible(core.x - reach - 3, fr.y - reach - 2, core.z - reach - 3,
            core.x + reach + 3, fr.y + h + reach + 2, core.z + reach + 3)) return;

        Entity caster = AuraProcFx.anchor();
        // The caster's feet, or the anchor point when there is no caster entity.
        Vec3 origin = caster != null ? caster.getPosition(sub) : at;
        Vec3 toStrike = horizontal(core.subtract(origin));
        Vec3 l = toStrike.cross(UP).normalize();
        // alternate the slash diagonal on each strike
        double hand = (rendered & 1) == 0 ? 1.0 : -1.0;
        // Odd strikes slant one way and even strikes the other; rawLine points down and to the
        // side, and q is its perpendicular across the strike plane.
        Vec3 rawLine = l.scale(0.72 * hand).add(0, -0.70, 0).normalize();
        Vec3 q = toStrike.cross(rawLine).normalize();
        // Chosen so arcPoint at angle 0 lands at core minus 0.35 of the width toward the caster,
        // putting the arc's middle on the near side of the body.
        Vec3 centre = core.subtract(toStrike.scale(w * 0.35)).add(q.scale(reach));
        double halfArc = 0.90;
        float swish = ease(Math.min(1f, age / 3f));
        // The head sweeps from -0.9 to 0.9 radians over 3 ticks, eased.
        double head = -halfArc + 2 * halfArc * swish;
        // The trail covers at most 1.3 radians behind the head.
        double tail = Math.max(-halfArc, head - 1.30);
        // The trail fades from tick 3 to tick 12.
        float trailA = glare * Mth.clamp(1f - (age - 3f) / 9f, 0f, 1f);
        // Strike 1 gives 0.75; strikes 10 and up give full strength.
        float accent = Math.min(1.0f, 0.72f + 0.03f * rendered);

        if (head - tail > 0.02 && trailA > 0.01F) {
            double mid = (head + tail) * 0.5;
            // Direction at the middle of the visible arc, used to place the crescent.
            Vec3 poseDir = q.scale(-Math.cos(mid)).add(rawLine.scale(Math.sin(mid)));
            // Arc length in degrees of the visible part, from tail to head.
            float arcDeg = (float) Math.toDegrees(head - tail);
            FxGeometry.crescentBlade(b, cam, centre, toStrike, poseDir, (float) reach,
                0.7f * k, arcDeg, VIOLET, 0.55f * trailA * accent);
            FxGeometry.crescentBlade(b, cam, centre, toStrike, poseDir, (float) reach,
                0.22f * k, arcDeg, WHITE_HOT, 0.95f * trailA * accent);
        }

        // the claw leads the arc
        if (age < 4.5f) {
            // The claw fades between ticks 3 and 4.5; its root trails the head and its tip leads
            // it, as in talonRake.
            float clawA = glare * Mth.clamp((4.5f - age) / 1.5f, 0f, 1f);
            Vec3 dirRoot = arcPoint(centre, q, rawLine, reach + 0.12, head - 0.45);
            Vec3 tipAt = arcPoint(centre, q, rawLine, reach - 0.12, head + 0.08);
            Vec3 bow = dirRoot.add(tipAt).scale(0.5).subtract(centre).normalize().scale(0.22 * k);
            FxGeometry.fang(b, cam, dirRoot, tipAt, bow, 0.20f * k, BONE, 0.92f * clawA);
        }

        // shards flung from where the slash leaves the body
        float shattered = (age - 2.50f) / 7.0f;
        // Shards fly from tick 2.5 to 9.5.
        if (shattered > 0 && shattered < 1) {
            // They leave from 60% along the half-arc, where the slash exits the body.
            Vec3 exit = arcPoint(centre, q, rawLine, reach, halfArc * 0.6);
            for (int i = 0; i < 4; i++) {
                // Hashes keyed on the strike number give each strike its own shard spray.
                Vec3 dir = rawLine.add(toStrike.scale(-0.4 + 0.8 * hash(i, rendered, 91)))
                    .add(l.scale((hash(i, rendered, 92) - 0.5) * 0.8)).normalize();
                Vec3 frag = exit.add(dir.scale((0.3 + 1.3 * ease(shattered)) * k))
                    .add(0, -0.6 * shattered * shattered, 0);
                FxGeometry.shard(b, cam, frag, frag.add(dir.scale(0.22 * k)),
                    0.06f * k, PALE, WHITE_HOT, 0.9f * (1f - shattered) * glare);
            }
        }
    }

    /**
     * Point at angle ang on a circle of radius r around c, spanned by -u and line: ang 0 gives c -
     * u*r, and +pi/2 gives c + line*r.
     */
    private static Vec3 arcPoint(Vec3 c, Vec3 u, Vec3 line, double r, double ang) {
        return c.add(u.scale(-Math.cos(ang) * r)).add(line.scale(Math.sin(ang) * r));
    }

    /** The finishing blow: two great fangs drive into the target, then it bursts. */
    private static void onslaughtExecute(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                         Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float glare = glare(p, fade);
        ClientLevel level = Minecraft.getInstance().level;
        if (glare < 0.01F || level == null) return;
        // fall back to the locked target when the cast names none
        List<Entity> trapped = AuraProcFx.targets();
        // Takes the first named target, else the caster's locked target whatever its age.
        Entity e = trapped.isEmpty() ? null : trapped.get(0);
        if (e == null) {
            Lock c = LOCKS.get(FxAbilities.ANCHOR_ID_LIVE);
            if (c != null) e = level.getEntity(c.target());
        }
        // Nothing is drawn without a live target.
        if (e == null || e.isRemoved()) return;

        float dur = Fx.Archetype.STRIKE.duration;
        float sub = FxClock.subTick();
        Vec3 fr = e.getPosition(sub);
        float w = Math.max(0.5f, e.getBbWidth());
        float h = Math.max(0.5f, e.getBbHeight());
        // Sizes scale with width over 0.6, clamped 1 to 3.
        float k = Mth.clamp(w / 0.6f, 1f, 3f);
        Vec3 body = fr.add(0, h * 0.5, 0);
        if (!FxGeometry.visible(body.x - 4, fr.y - 3, body.z - 4, body.x + 4, fr.y + h + 4, body.z + 4)) return;

        Entity caster = AuraProcFx.anchor();
        Vec3 origin = caster != null ? caster.getPosition(sub) : at;
        Vec3 toward = horizontal(body.subtract(origin));
        float strike = ease(Math.min(1f, age / 2.5f));
        float ka = glare * Mth.clamp((dur - age) / 3.5f, 0f, 1f);

        // Fangs are at least 1.6 long, or 110% of height for tall targets.
        double clawLen = Math.max(1.6, h * 1.1);
        // Mixed 40% from BONE toward FURY_HOT, a bloodied bone tint.
        int torn = FxGeometry.lerpColor(BONE, FURY_HOT, 0.4f);
        for (int side = 0; side < 2; side++) {
            double s2 = side == 0 ? -1 : 1;
            // The first fang drives down from above, the second up from below, each leaning toward
            // the target.
            Vec3 dives = toward.scale(0.45).add(0, s2, 0).normalize();
            // Tips end 0.12 of the height below and above the centre, so the fangs pass each other
            // slightly; until the strike lands they are held back 1.6 scaled units along their
            // drive.
            Vec3 tip = body.add(toward.scale(0.1)).add(0, s2 * 0.12 * h, 0)
                .subtract(dives.scale((1f - strike) * 1.6 * k));
            Vec3 base = tip.subtract(dives.scale(clawLen));
            // A motion trail behind each fang shows only while it is still driving in.
            if (strike < 1f) {
                Vec3[] trail = {base.subtract(dives.scale(1.2 * (1f - strike))), base, tip};
                FxGeometry.ribbon(b, cam, L, U, trail, 0.10f * k, 0.70f * k,
                    INDIGO, FURY, 0f, 0.5f * (1f - strike) * ka);
            }
            // The fang's bow points back toward the caster.
            FxGeometry.fang(b, cam, base, tip, toward.scale(-0.3 * k), 0.32f * k, torn, 0.95f * ka);
        }

        // The burst follows once the fangs land at tick 2.5.
        if (age < 2.5f) return;
        // shatter runs 0 to 1 over the remaining time; lash falls off quadratically from full.
        float shatter = (age - 2.5f) / (dur - 2.5f);
        float lash = (1f - shatter) * (1f - shatter);
        FxGeometry.sphereBand(b, cam, body, UP, (0.30f + 1.2f * ease(shatter)) * k,
            -(float) (Math.PI / 2), (float) (Math.PI / 2), 3, 14, FURY, FURY_HOT, 0.75f * lash * glare, 0.3f * lash * glare);
        for (int i = 0; i < 8; i++) {
            // Hashes keyed on the entity id give each target its own shard spray.
            double ang = hash(i, e.getId(), 161) * Math.PI * 2;
            Vec3 dir = new Vec3(Math.cos(ang), -0.3 + 1.1 * hash(i, e.getId(), 162), Math.sin(ang)).normalize();
            Vec3 f = body.add(dir.scale((0.3 + 1.8 * ease(shatter)) * k)).add(0, -0.8 * shatter * shatter * k, 0);
            FxGeometry.shard(b, cam, f, f.add(dir.scale(0.30 * k)), 0.08f * k, FURY_HOT, WHITE_HOT,
                0.9f * (1f - shatter) * glare);
        }
    }

    /** The nearest foe around the caster, used when no locked target remains. */
    private static Entity nearestFoe(ClientLevel level, Vec3 at) {
        Entity caster = AuraProcFx.anchor();
        if (caster == null) return null;
        // Asks SustainKit for foes near the anchor point with radius 6.0 and takes the first
        // entry, if any.
        List<LivingEntity> foes = SustainKit.foesNear(level, caster, at, 6.0, 1);
        return foes.isEmpty() ? null : foes.get(0);
    }

    // ==================================================================
    // Wrath incarnate : a chest charge, then a ring of fire rolling out
    // ==================================================================

    private static void wrathIncarnate(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                       Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float glare = glare(p, fade);
        ClientLevel level = Minecraft.getInstance().level;
        if (glare < 0.01F || level == null) return;

        // Cull box of 8.5, enough for the front at 7.0 plus its flames.
        double reach = 8.5;
        if (!FxGeometry.visible(at.x - reach, at.y - 2, at.z - reach, at.x + reach, at.y + 5, at.z + reach)) return;

        Entity player = AuraProcFx.anchor();
        float bh = player != null ? player.getBbHeight() : 1.8f * sc;
        // Scales with width over 0.6, or falls back to the scale argument with no anchor entity.
        float k = player != null ? Math.max(0.6f, player.getBbWidth()) / 0.6f : sc;
        boolean fp = ownEyes(player);
        // Chest height for the charge; stance is the middle of the body, the lash origin in
        // self-view.
        Vec3 center = at.add(0, bh * 0.58, 0);
        Vec3 stance = at.add(0, bh * 0.5, 0);

        // -------- phase 1 : charge at the chest, or held out in front in self-view --------
        if (age < 4f) {
            // In self-view the core is held 1.7 ahead, 0.2 down and at size 0.5, so it is visible
            // without filling the camera.
            if (fp) {
                Vec3 held = stance.add(forward(FxAbilities.ANCHOR_YAW_LIVE).scale(1.7)).add(0, -0.2, 0);
                furyCore(b, cam, L, U, held, 0.5f, age, glare, true);
            } else {
                furyCore(b, cam, L, U, center, k, age, glare, false);
            }
        }

        // -------- phase 2 : the fire front rolls out --------
        float released = (age - WRATH_CHARGE) / WRATH_BLAST;
        // released runs 0 to 1 as the front travels from tick WRATH_CHARGE over WRATH_BLAST ticks;
        // before that only the core shows.
        if (released <= 0) return;
        // The front eases from 0.6 out to 7.0, the same span passAt uses.
        double rr = 0.6 + 6.4 * ease(Math.min(1f, released));
        double ground = floorUnder(level, at.x, at.y, at.z);
        // in self-view keep the flames clear of the camera
        double clear = fp ? 2.4 : 0.0;

        // In self-view, flames and embers closer than 2.4 to the centre are skipped.
        furyFront(b, cam, L, U, level, at, ground, rr, released, age, glare, clear);

        furyEmbers(b, cam, level, at, ground, age, glare, clear);

        // struck foes are lashed and burn, staggered by when the front reaches them
        float sub = FxClock.subTick();
        for (Entity e : AuraProcFx.targets()) {
            Vec3 ef = e.getPosition(sub);
            double dist = Math.sqrt((ef.x - at.x) * (ef.x - at.x) + (ef.z - at.z) * (ef.z - at.z));
            // Flat distance from the centre; local is ticks since the front reached it, over 10,
            // and the lash shows only during that window.
            float local = (age - WRATH_CHARGE - passAt(dist, 0.6, WRATH_REACH, WRATH_BLAST)) / 10f;
            if (local < 0 || local > 1) continue;
            float ebh = Math.max(0.5f, e.getBbHeight()), ebw = Math.max(0.5f, e.getBbWidth());
            float bk = Mth.clamp(ebw / 0.6f, 1f, 3f);

            // an arcing lash from the charge to the target
            Vec3 target = ef.add(0, ebh * 0.5, 0);
            // In self-view the lash starts 1.5 from the body toward the target; otherwise from the
            // chest.
            Vec3 forge = fp ? stance.add(target.subtract(stance).normalize().scale(1.5)) : center;
            // Sideways axis for the lash's bow, which straightens as local grows.
            Vec3 curveRight = horizontal(target.subtract(forge)).cross(UP);
            // The lash extends to the target over its first 2.5 ticks and fades as local runs to
            // 1.
            float reveal = Math.min(1f, local * 4f), lock = glare * (1f - local);
            int n = 9;
            Vec3[] poly = new Vec3[n];
            float[] cw = new float[n], cc = new float[n], ca = new float[n];
            int[] col = new int[n], core = new int[n];
            for (int i = 0; i < n; i++) {
                // Lash nodes reach only as far as reveal; the arc rises 0.9 at its middle.
                float k2 = reveal * i / (n - 1f);
                poly[i] = forge.lerp(target, k2).add(0, 0.9 * Math.sin(Math.PI * k2), 0)
                    .add(curveRight.scale(0.5 * Math.sin(Math.PI * k2) * (1f - local)));
                cw[i] = (0.55f - 0.20f * k2) * bk;
                cc[i] = (0.12f - 0.05f * k2) * bk;
                col[i] = FxGeometry.lerpColor(FURY_HOT, FURY, k2);
                core[i] = WHITE_HOT;
                ca[i] = 0.85f * lock;
            }
            FxGeometry.softStrand(b, cam, L, U, poly, cw, col, ca);
            FxGeometry.strand(b, cam, L, U, poly, cc, core, ca);
            // The target catches fire only once the lash has fully reached it.
            if (reveal < 1f) continue;
            for (int i = 0; i < 3; i++) {
                double ang = i * 2.1 + hash(i, e.getId(), 125) * 1.2;
                double tx = ef.x + Math.cos(ang) * ebw * 0.4, tz = ef.z + Math.sin(ang) * ebw * 0.4;
                FxGeometry.flameLick(b, cam, L, U, tx, ef.y + ebh * (0.10 + 0.25 * i), tz,
                    (0.75f + 0.20f * i) * bk * (1f - 0.5f * local), 0.34f * bk, 0f, 0f,
                    FURY_HOT, FURY, INDIGO, 0.90f * lash(lock), age * 0.8f + i * 2.2f, 6);
            }
        }
    }

    /**
     * Returns lock unchanged, so the burn alpha follows the lash's fade.
     */
    private static float lash(float lock) {
        return lock;
    }

    /** The advancing flame front, and the ground fires it leaves burning behind it. */
    private static void furyFront(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  ClientLevel level, Vec3 at, double ground, double front,
                                  float blast, float age, float glare, double clear) {
        // Full while the front travels; afterwards (blast - 1) * WRATH_BLAST counts ticks past the
        // end, fading over 4.
        float sweep = glare * (blast < 1f ? 1f : Math.max(0f, 1f - (blast - 1f) * WRATH_BLAST / 4f));
        if (sweep > 0.01F) {
            for (int i = 0; i < WRATH_FLAMES; i++) {
                // Each flame sits up to 0.5 behind the front, so the line looks ragged.
                double d = front - 0.5 * hash(i, 0, 172);
                // Flames inside the self-view clear radius are skipped.
                if (d <= clear) continue;
                double ang = (i + (hash(i, 0, 171) - 0.5) * 0.7) * (Math.PI * 2 / WRATH_FLAMES);
                double cx = Math.cos(ang), cz = Math.sin(ang);
                double wx = at.x + cx * d, wz = at.z + cz * d;
                // Hashed height with a 15% flicker.
                float h = (1.2f + 0.7f * hash(i, 0, 173)) * (0.85f + 0.15f * Mth.sin(age * 1.7f + i * 2.3f));
                // Front flames lean outward by 80% of their height.
                float lean = 0.80f * h;
                FxGeometry.flameLick(b, cam, L, U, wx, groundOr(level, wx, ground, wz), wz,
                    h, 0.80f, (float) (cx * lean), (float) (cz * lean),
                    FURY_HOT, FURY, INDIGO, 0.90f * sweep, age * 1.1f + i * 1.9f, 6);
            }
        }
        // rows of ground fires that catch as the front passes, then burn down
        for (int i = 0; i < WRATH_BURNS; i++) {
            // Three rows split the 0.6 to 7.0 span into thirds, each fire jittered within its
            // band. Row 0 at hash 0.5 sits at 0.6 + 6.4 * 0.575 / 3 ≈ 1.83.
            for (int row = 0; row < WRATH_ROWS; row++) {
                double dg = 0.6 + 6.4 * (row + 0.3 + 0.55 * hash(i, row, 174)) / WRATH_ROWS;
                if (dg <= clear) continue;
                // Ticks since the front passed this fire; it burns only for WRATH_BURN ticks after
                // that.
                float since = age - WRATH_CHARGE - passAt(dg, 0.6, WRATH_REACH, WRATH_BLAST);
                if (since <= 0 || since >= WRATH_BURN) continue;
                // It flares up over 1 tick, then dies down over 6.
                float lit = since < 1f ? since : (1f - (since - 1f) / 6f);
                double ang = (i + (hash(i, row, 175) - 0.5) * 0.9) * (Math.PI * 2 / WRATH_BURNS);
                double cx = Math.cos(ang), cz = Math.sin(ang);
                double wx = at.x + cx * dg, wz = at.z + cz * dg;
                float h = (0.6f + 0.5f * hash(i, row, 176)) * lit;
                // The lean shrinks as the fire burns down.
                float lean = 0.45f * h * (1f - since / WRATH_BURN);
                FxGeometry.flameLick(b, cam, L, U, wx, groundOr(level, wx, ground, wz), wz,
                    h, 0.50f, (float) (cx * lean), (float) (cz * lean),
                    FURY_HOT, FURY, INDIGO, 0.85f * glare * Math.min(1f, lit * 1.5f),
                    age * 0.9f + i * 1.3f + row * 2.7f, 6);
            }
        }
    }

    /** Embers rising from the burnt ground once the front has passed. */
    private static void furyEmbers(VertexConsumer b, Vec3 cam, ClientLevel level, Vec3 at,
                                   double ground, float age, float glare, double clear) {
        for (int j = 0; j < WRATH_EMBERS; j++) {
            // The square root spreads embers evenly by area between 0.9 and 6.5 from the centre.
            double d0 = 0.9 + 5.6 * Math.sqrt(hash(j, 0, 181));
            // Each ember starts when the front passes its spot, plus a hashed delay of up to 1.5
            // ticks.
            float since = age - WRATH_CHARGE - passAt(d0, 0.6, WRATH_REACH, WRATH_BLAST) - 1.5f * hash(j, 0, 182);
            // Embers live 8 to 13 ticks.
            float span = 8f + 5f * hash(j, 0, 183);
            if (since <= 0 || since >= span) continue;
            // embers drift slowly outward as they climb
            double loft = d0 + 0.06 * since;
            // Drifts 0.06 outward per tick; skipped inside the self-view clear radius.
            if (loft <= clear) continue;
            float k = since / span;
            double ang = j * 2.399963 + hash(j, 0, 184) * 0.7;
            double ca = Math.cos(ang), sa = Math.sin(ang);
            // rise from the ground at the spawn column
            double baseY = groundOr(level, at.x + ca * d0, ground, at.z + sa * d0);
            // Rises 0.10 to 0.16 per tick from the ground under its spawn point, with a growing
            // sideways sway.
            double rise = 0.10 + 0.06 * hash(j, 0, 185);
            double sway = 0.3 * k * Math.sin(since * 0.8 + j);
            Vec3 c = new Vec3(at.x + ca * loft - sa * sway, baseY + 0.2 + rise * since,
                at.z + sa * loft + ca * sway);
            // Direction of motion; the shard streaks behind the ember along it.
            Vec3 outward = new Vec3(ca * 0.06, rise, sa * 0.06).normalize();
            FxGeometry.shard(b, cam, c, c.subtract(outward.scale(0.3)), 0.08f,
                FxGeometry.lerpColor(FURY_HOT, FURY, k), FURY, 0.95f * (1f - k * k) * glare);
        }
    }

    private static void furyCore(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                 Vec3 at, float k, float age, float glare, boolean held) {
        // Charge builds over 2 ticks; the core holds until tick 2 then fades out by tick 4.
        float charge = Math.min(1f, age / WRATH_CHARGE);
        float hold = age <= 2f ? 1f : Math.max(0f, 1f - (age - 2f) / 2f);
        float ka = glare * hold;
        if (ka < 0.01F) return;
        // The pulse quickens as the charge builds.
        float pulse = 0.5f + 0.5f * Mth.sin(age * (0.6f + 1.6f * charge));
        // Outside self-view the core swells up to 2.5 times as it fades.
        float swell = held ? 1f : 1f + 1.5f * (1f - hold);
        // Radius 0.22 growing with charge squared to 0.72, pulsing 12%, times k and swell.
        float r = (0.22f + 0.50f * charge * charge) * k * (1f + 0.12f * pulse) * swell;
        // The halo puff is skipped for the held self-view core.
        if (!held) FxGeometry.puff(b, cam, L, U, at.x, at.y, at.z, r * 2.4f, FURY, INDIGO, (0.30f + 0.30f * charge) * ka, 18);
        FxGeometry.sphereBand(b, cam, at, UP, r,
            -(float) (Math.PI / 2), (float) (Math.PI / 2), 4, 14, FURY, FURY_HOT, 0.8f * ka, 0.9f * ka);
        // cracks spreading over the shell as the charge builds
        for (int i = 0; i < 5; i++) {
            // Each crack circles the shell around its own hashed axis.
            Vec3 axis = new Vec3(hash(i, 0, 121) - 0.5, hash(i, 0, 122) - 0.5, hash(i, 0, 123) - 0.5);
            // A near-zero axis falls back to UP so normalize does not fail.
            axis = axis.lengthSqr() < 1e-4 ? UP : axis.normalize();
            Vec3 e1 = across(axis), e2 = axis.cross(e1).normalize();
            double phase = hash(i, 0, 124) * Math.PI * 2;
            // Cracks lengthen from 0.4 to 2.4 radians of arc as the charge builds.
            double span = 0.40 + 2.0 * charge;
            Vec3[] crack = new Vec3[6];
            for (int j = 0; j < 6; j++) {
                double ang = phase + span * j / 5.0;
                double rr = r * 1.04;
                crack[j] = at.add(e1.scale(Math.cos(ang) * rr)).add(e2.scale(Math.sin(ang) * rr));
            }
            FxGeometry.ribbon(b, cam, L, U, crack, 0.07f * k, 0.030f * k, WHITE_HOT, FURY_HOT, 0.95f * ka, 0.6f * ka);
        }
    }

    // ==================================================================
    // Eternal ascendance : a fire geyser from the head, spilling to the ground
    // ==================================================================

    private static void eternalAscendance(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                          Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float glare = glare(p, fade);
        ClientLevel level = Minecraft.getInstance().level;
        Entity player = AuraProcFx.anchor();
        if (glare < 0.01F || level == null || player == null) return;

        // The fades run to the VORTEX archetype's duration.
        float dur = Fx.Archetype.VORTEX.duration;
        float bw = Math.max(0.6f, player.getBbWidth());
        float bh = Math.max(0.6f, player.getBbHeight());
        float k = bw / 0.6f;
        if (!FxGeometry.visible(at.x - 5, at.y - 2, at.z - 5, at.x + 5, at.y + bh + 8, at.z + 5)) return;
        boolean fp = ownEyes(player);
        Vec3 center = at.add(0, bh * 0.5, 0);
        double ground = floorUnder(level, at.x, at.y, at.z);
        // The column rises over 6 ticks; everything fades over the last 12 ticks.
        float raise = ease(Math.min(1f, age / 6f));
        float hold = Mth.clamp((dur - age) / 12f, 0f, 1f);

        // -------- the column : from above the head up to its crown --------
        // in self-view the column starts above the camera
        double baseY = fp ? center.y + 1.5 : at.y + bh + 0.05;
        // In self-view the column starts 1.5 above the body's centre, clear of the camera;
        // otherwise just above the head. The peak reaches 5.5 above the head and sinks as hold
        // drops.
        double peak = at.y + bh + 0.05 + 5.5 * raise * Mth.sqrt(hold);
        Vec3 b0 = new Vec3(at.x, baseY, at.z);
        // The top stays at least 0.2 above the base, so the column never inverts.
        Vec3 b1 = new Vec3(at.x, Math.max(baseY + 0.2, peak), at.z);
        float a = glare * Math.min(1f, hold * 1.5f);
        // Drawn while visible and more than 0.25 tall.
        if (a > 0.01F && b1.y - b0.y > 0.25) {
            FxGeometry.cylinder(b, cam, b0, b1, 0.38f * k, 0.20f * k, 10, FIRE_HOT, FIRE, 0.85f * a, 0.60f * a);
            FxGeometry.cylinder(b, cam, b0, b1, 0.80f * k, 0.45f * k, 12, FIRE, FIRE_DEEP, 0.30f * a, 0.15f * a);
            for (int i = 0; i < 4; i++) {
                double ang = i * 1.9 + age * 0.4;
                // Four flames at 15%, 35%, 55% and 75% up the column, turning slowly.
                double y = b0.y + (b1.y - b0.y) * (0.15 + 0.2 * i);
                float h = (0.8f + 0.3f * hash(i, 0, 131)) * k;
                FxGeometry.flameLick(b, cam, L, U, at.x + Math.cos(ang) * 0.3 * k, y,
                    at.z + Math.sin(ang) * 0.3 * k, h, 0.30f * k,
                    (float) (Math.cos(ang) * 0.5 * k), (float) (Math.sin(ang) * 0.5 * k),
                    FIRE_HOT, FIRE, FIRE_DEEP, 0.85f * a, age * 0.8f + i * 1.9f, 6);
            }
        }

        // -------- the crown : a swell at the column's top --------
        float crown = Math.max(0f, 1f - Math.abs(age - 6f) / 4f);
        // The crown peaks at tick 6 and is zero before 2 and after 10.
        if (crown > 0) FxGeometry.sphereBand(b, cam, b1, UP, (0.5f + 0.7f * crown) * k, -0.4f,
            (float) (Math.PI / 2), 3, 14, FIRE, FIRE_HOT, 0.75f * crown * glare, 0.30f * crown * glare);

        // -------- streams spilling from the crown to the ground --------
        float beam = glare * hold;
        // Five streams spill out, starting at ticks 5, 5.7, 6.4, 7.1 and 7.8 and each growing out
        // over 5 ticks.
        for (int i = 0; i < 5; i++) {
            float deploy = (age - 5f - 0.7f * i) / 5f;
            if (deploy <= 0 || beam < 0.01F) continue;
            // The landing angles turn slowly with age.
            double ang = i * (Math.PI * 2 / 5) + hash(i, 0, 132) * 0.7 + age * 0.02;
            double reach = (2.6 + 0.5 * hash(i, 0, 133)) * k;
            double tx = at.x + Math.cos(ang) * reach, tz = at.z + Math.sin(ang) * reach;
            Vec3 target = new Vec3(tx, groundOr(level, tx, ground, tz) + 0.03, tz);
            // In self-view, stream stretches near the body's centre are hidden.
            spillStream(b, cam, L, U, b1, target, Math.min(1f, deploy), age, i, beam, fp ? center : null, k);
            if (deploy < 1f) continue;
            // flames where each stream lands
            for (int j = 0; j < 2; j++) {
                // Landing flames appear once a stream has fully landed and reach full height 3
                // ticks later.
                double fa = ang + (j - 0.5) * 0.6;
                float h = (0.6f + 0.25f * Mth.sin(age * 0.5f + i * 1.7f + j * 2.2f)) * k * Math.min(1f, deploy - 0.6f);
                FxGeometry.flameLick(b, cam, L, U, target.x + Math.cos(fa) * 0.18 * k, target.y,
                    target.z + Math.sin(fa) * 0.18 * k, h, 0.32f * k,
                    (float) (Math.cos(ang) * 0.15), (float) (Math.sin(ang) * 0.15),
                    FIRE_HOT, FIRE, FIRE_DEEP, 0.85f * beam, age * 0.6f + i * 2.1f + j * 1.3f, 6);
            }
        }
    }

    /** One stream arcing from the crown out to where it lands. */
    private static void spillStream(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 crown, Vec3 floor, float grow, float age, int i,
                                    float alpha, Vec3 clearOf, float k) {
        int n = 9;
        // Arch height over the body, scaled with width.
        double arc = 0.6 * k;
        Vec3[] poly = new Vec3[n];
        float[] cw = new float[n], halo = new float[n], ca = new float[n], haloA = new float[n];
        int[] col = new int[n];
        for (int j = 0; j < n; j++) {
            float t = grow * j / (n - 1f);
            // arc up over the body then plunge to the landing point
            double y = crown.y + arc * 4 * t * (1f - t) * (1f - t) + (floor.y - crown.y) * t * t;
            // The arch term 4t(1-t)^2 peaks early in the stream, while t^2 carries the fall to the
            // floor, so it rises briefly and plunges; at t 1/3 the arch adds 0.59 of arc.
            poly[j] = new Vec3(crown.x + (floor.x - crown.x) * t, y, crown.z + (floor.z - crown.z) * t);
            cw[j] = (0.30f - 0.12f * t) * k;
            halo[j] = cw[j] * 2.4f;
            col[j] = FxGeometry.lerpColor(FIRE_HOT, FIRE, t);
            float flame = 0.6f + 0.4f * Mth.sin(t * 10f - age * 0.9f + i);
            // Nodes near the clear point are hidden.
            boolean hidden = clearOf != null && poly[j].distanceTo(clearOf) < CLEAR_OF_OWN_EYES;
            ca[j] = hidden ? 0f : (0.55f + 0.35f * flame) * alpha;
            // The halo is 2.4 times as wide and 35% as opaque as the core.
            haloA[j] = 0.35f * ca[j];
        }
        FxGeometry.softStrand(b, cam, L, U, poly, halo, col, haloA);
        FxGeometry.strand(b, cam, L, U, poly, cw, col, ca);
    }

    // ==================================================================
    // Draconic judgment : pulses climb the throat and gather at the mouth
    // ==================================================================

    private static void draconicJudgment(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                         Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float glare = glare(p, fade);
        Entity casterEntity = AuraProcFx.anchor();
        if (glare < 0.01F || casterEntity == null) return;
        float bh = Math.max(0.6f, casterEntity.getBbHeight());
        float casterW = Math.max(0.6f, casterEntity.getBbWidth());
        float k = casterW / 0.6f;
        double span = casterW + 2.5;
        if (!FxGeometry.visible(at.x - span, at.y - 3, at.z - span, at.x + span, at.y + bh + 3, at.z + span)) return;

        boolean fp = ownEyes(casterEntity);
        Vec3 f = forward(FxAbilities.ANCHOR_YAW_LIVE);
        // In self-view the mouth sits 1.7 ahead and 0.45 below the eyes; otherwise just outside
        // the front of the box, 0.1 below the eyes.
        Vec3 jaw = fp ? at.add(0, casterEntity.getEyeHeight() - 0.45, 0).add(f.scale(1.7))
            : at.add(0, casterEntity.getEyeHeight() - 0.1, 0).add(f.scale(casterW * 0.5 + 0.05));
        // Self-view uses a fixed 0.6 size.
        float size = fp ? 0.6f : k;

        // each pulse feeds the charge once it has climbed the throat
        float gather = 0f, flare = 0f;
        // Each pulse adds up to 1 over the 1.5 ticks after it finishes climbing, and flare decays
        // over 2 ticks after the latest arrival. At age 10: pulse 0.5 gives 1, pulse 5.5 gives
        // 0.667, and pulse 10 gives 0, so gather is 1.667 and flare is 0.5.
        for (float t0 : JUDGMENT_PULSES) {
            float local = age - t0 - PULSE_CLIMB;
            gather += Mth.clamp(local / 1.5f, 0f, 1f);
            if (local >= 0) flare = Math.max(flare, 1f - Math.min(1f, local / 2f));
        }
        // Charge 0 to 1 over the five pulses.
        float charge = gather / JUDGMENT_PULSES.length;
        // Throat, drool and wisps fade over 4 ticks after FIRST_SWEEP and fade in over the first 2
        // ticks.
        float mute = age < FIRST_SWEEP ? 1f : Math.max(0f, 1f - (age - FIRST_SWEEP) / 4f);
        float ka = glare * mute * Math.min(1f, age / 2f);
        if (ka > 0.01F) {
            // the throat is skipped in self-view, where it would run through the camera
            if (!fp) {
                // The throat needs the body's height and width to run from the chest.
                throat(b, cam, L, U, at, jaw, f, bh, casterW, k, age, charge, ka);
            }
            drool(b, cam, L, U, jaw, f, size, age, charge, ka);
            heatWisps(b, cam, L, U, jaw, f, size, age, charge, ka, fp);
        }

        // -------- the glowing ball at the mouth, swelling with each pulse, then spent --------
        float expel = age < FIRST_SWEEP ? 0f : (age - FIRST_SWEEP) / 3f;
        // After FIRST_SWEEP the ball shrinks to nothing over 3 ticks. Its radius grows 0.09 per
        // arrived pulse from 0.15, so a full charge gives 0.60 times size, with a 20% swell on
        // each arrival.
        if (expel < 1f) {
            float r = size * (0.15f + 0.09f * gather) * (1f + 0.20f * flare) * (1f - expel);
            float wa = glare * Math.min(1f, age / 2f);
            // The halo puff is skipped in self-view.
            if (!fp) FxGeometry.puff(b, cam, L, U, jaw.x, jaw.y, jaw.z, r * 2.4f,
                FIRE, FIRE_DEEP, (0.30f + 0.30f * charge) * wa, 14);
            FxGeometry.sphereBand(b, cam, jaw, f, r,
                -(float) (Math.PI / 2), (float) (Math.PI / 2), 3, 12, FIRE_DEEP, FIRE_HOT,
                0.85f * wa, 0.95f * wa);
        }
    }

    private static void throat(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                               Vec3 at, Vec3 jaw, Vec3 f, float bh, float bw, float k,
                               float age, float charge, float alpha) {
        // a glowing pipe from the chest up to the mouth, brightening as the charge builds
        Vec3 pipe = at.add(0, bh * 0.5, 0).add(f.scale(bw * 0.5 + 0.04));
        // The bend point lies 55% of the way to the jaw, pushed 0.10 forward, bowing the pipe out.
        Vec3 arc = pipe.lerp(jaw, 0.55).add(f.scale(0.10 * k));
        int n = THROAT_NODES;
        Vec3[] poly = new Vec3[n];
        float[] cw = new float[n], cc = new float[n], ca = new float[n], coreA = new float[n];
        int[] col = new int[n], core = new int[n];
        for (int i = 0; i < n; i++) {
            float t = i / (n - 1f);
            poly[i] = bezier(pipe, arc, jaw, t);
            // swallowed pulses climb the pipe as bright knots
            float knot = 0f;
            // Each pulse's knot rides the pipe at smooth(local), a Gaussian 0.14 wide, and dims
            // over the quarter climb after reaching the mouth.
            for (float t0 : JUDGMENT_PULSES) {
                float local = (age - t0) / PULSE_CLIMB;
                if (local <= 0 || local >= 1.25f) continue;
                float d = (t - smooth(local)) / 0.14f;
                float rise = local < 1f ? 1f : 1f - (local - 1f) / 0.25f;
                knot = Math.max(knot, (float) Math.exp(-d * d) * rise);
            }
            // Width and brightness grow with charge and swell at knots.
            cw[i] = (0.22f + 0.16f * charge + 0.34f * knot) * k;
            cc[i] = (0.05f + 0.10f * knot) * k;
            col[i] = FxGeometry.lerpColor(
                FxGeometry.lerpColor(FIRE_DEEP, FIRE, 0.3f + 0.7f * charge), FIRE_HOT, knot);
            core[i] = FxGeometry.lerpColor(FIRE_HOT, WHITE_HOT, knot);
            ca[i] = (0.40f + 0.30f * charge + 0.30f * knot) * alpha;
            coreA[i] = (0.30f + 0.25f * charge + 0.40f * knot) * alpha;
        }
        FxGeometry.softStrand(b, cam, L, U, poly, cw, col, ca);
        FxGeometry.strand(b, cam, L, U, poly, cc, core, coreA);
        // A ball rides each climbing pulse at the same smooth(local) point as its knot.
        for (float t0 : JUDGMENT_PULSES) {
            float local = (age - t0) / PULSE_CLIMB;
            if (local <= 0 || local >= 1f) continue;
            Vec3 pt = bezier(pipe, arc, jaw, smooth(local));   // matches the climbing knot
            FxGeometry.sphereBand(b, cam, pt, UP, (0.12f + 0.06f * charge) * k,
                -(float) (Math.PI / 2), (float) (Math.PI / 2), 3, 10, FIRE, FIRE_HOT, 0.85f * alpha, 0.95f * alpha);
        }
    }

    private static void drool(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                              Vec3 jaw, Vec3 f, float size, float age, float charge, float alpha) {
        // Horizontal perpendicular to the facing.
        Vec3 side = new Vec3(-f.z, 0, f.x);
        // The mouth line sits 0.14 below the jaw point and a little forward.
        Vec3 maw = jaw.add(0, -0.14 * size, 0).add(f.scale(0.06 * size));

        // the glowing lower lip under the mouth
        int n = 5;
        Vec3[] curve = new Vec3[n];
        float[] lipW = new float[n], lipA = new float[n];
        int[] lipCol = new int[n];
        for (int i = 0; i < n; i++) {
            // w runs -1 to 1 across the lip; the ends curve back and the middle is wider and
            // hotter.
            double w = i / (n - 1.0) * 2 - 1;
            curve[i] = maw.add(side.scale(w * 0.22 * size)).add(f.scale(-0.07 * w * w * size));
            lipW[i] = (0.14f + 0.08f * (float) (1 - w * w)) * size;
            lipCol[i] = FxGeometry.lerpColor(FIRE, FIRE_HOT, (float) (1 - w * w));
            lipA[i] = (0.55f + 0.35f * charge) * alpha;
        }
        FxGeometry.softStrand(b, cam, L, U, curve, lipW, lipCol, lipA);

        // independently phased strands: each stretches, sheds a drop and starts over
        for (int i = 0; i < DROOL_STRANDS; i++) {
            // Each strand has a period of 5 to 7 ticks and its own phase offset.
            float period = 5.0f + 2.0f * hash(i, 0, 191);
            float phased = age + period * hash(i, 0, 192);
            // cycle counts completed periods; local is ticks into the current one.
            int cycle = (int) (phased / period);
            float local = phased - cycle * period;
            float gathered = local / period;
            // Three strands at -0.7, 0 and 0.7 across the lip.
            double w = (i / (DROOL_STRANDS - 1.0) * 2.0 - 1.0) * 0.70;
            Vec3 root = maw.add(side.scale(w * 0.22 * size)).add(f.scale(-0.07 * w * w * size));
            // Length grows quadratically through each cycle, re-rolled per cycle through hash(i,
            // cycle), and grows with the charge.
            double length = (0.18 + 0.40 * charge) * size * (0.8 + 0.4 * hash(i, cycle, 193))
                * (0.25 + 0.75 * gathered * gathered);
            // The tip sways slightly forward and back.
            Vec3 tip = root.add(f.scale(0.03 * size * Math.sin(age * 0.6 + i))).add(0, -length, 0);
            Vec3[] string = {root, root.lerp(tip, 0.5).add(f.scale(0.02 * size)), tip};
            FxGeometry.ribbon(b, cam, L, U, string, 0.10f * size, 0.045f * size,
                FIRE_HOT, FIRE, 0.85f * alpha, 0.75f * alpha);
            FxGeometry.sphereBand(b, cam, tip, UP, (0.05f + 0.035f * gathered) * size,
                -(float) (Math.PI / 2), (float) (Math.PI / 2), 3, 8, FIRE, FIRE_HOT, 0.9f * alpha, 0.95f * alpha);

            // the drop shed at the end of the previous cycle, still falling
            if (local > age || local >= 4f) continue;
            // local exceeds age only in the first cycle with a positive phase offset, where no
            // earlier drop exists; drops are also gone after 4 ticks. The release point uses the
            // previous cycle's length at full gather, where that strand's tip ended.
            double releaseLength = (0.18 + 0.40 * charge) * size * (0.8 + 0.4 * hash(i, cycle - 1, 193));
            // Accelerating fall: 0.10 per tick plus 0.06 times ticks squared.
            double fall = 0.10 * local + 0.06 * local * local;
            Vec3 drop = root.add(0, -releaseLength - fall, 0);
            // Drops cool in colour and fade over their 4 ticks.
            float age01 = local / 4f;
            FxGeometry.sphereBand(b, cam, drop, UP, 0.080f * size,
                -(float) (Math.PI / 2), (float) (Math.PI / 2), 3, 8,
                FxGeometry.lerpColor(FIRE, FIRE_DEEP, age01),
                FxGeometry.lerpColor(FIRE_HOT, FIRE, age01),
                0.9f * (1f - age01) * alpha, 0.95f * (1f - age01) * alpha);
        }
    }

    private static void heatWisps(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 jaw, Vec3 f, float size, float age, float charge,
                                  float alpha, boolean fp) {
        Vec3 side = new Vec3(-f.z, 0, f.x);
        // in self-view the wisps rise straight up instead of trailing back past the camera
        double back = fp ? 0 : 0.6;
        // Outside self-view, wisps curl 0.6 backward by their top, bending quadratically.
        int n = 7;
        for (int strand = 0; strand < HEAT_WISPS; strand++) {
            // Three roots side by side, 0.14 apart, just above the mouth.
            Vec3 root = jaw.add(side.scale((strand - 1.0) * 0.14 * size)).add(0, 0.08 * size, 0);
            Vec3[] rise = new Vec3[n];
            float[] w = new float[n], a = new float[n];
            int[] col = new int[n];
            for (int i = 0; i < n; i++) {
                float k = i / (n - 1f);
                // The curl grows toward the top and drifts with age.
                double curl = Math.sin(age * 0.45 + k * 4 + strand * 2.1) * 0.15 * k;
                rise[i] = root.add(0, 1.0 * k * size, 0).add(f.scale(-back * k * k * size))
                    .add(side.scale(curl * size));
                w[i] = (0.10f + 0.30f * k) * size;
                col[i] = FxGeometry.lerpColor(FIRE, DUSK, k);
                // Opacity fades toward the top and grows with the charge.
                a[i] = (0.10f + 0.50f * (1f - k)) * (0.45f + 0.55f * charge) * alpha;
            }
            FxGeometry.softStrand(b, cam, L, U, rise, w, col, a);
        }
    }

    // ==================================================================
    // Judgment wave : a line of flame sweeping once around the caster
    // ==================================================================

    private static void judgmentWave(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 at, float yaw, float sc, float p, float fade, float age) {
        float glare = glare(p, fade);
        ClientLevel level = Minecraft.getInstance().level;
        if (glare < 0.01F || level == null) return;

        float dur = Fx.Archetype.STRIKE.duration;
        float sub = FxClock.subTick();
        Entity player = AuraProcFx.anchor();
        // the sweep reaches at least past every struck target
        List<Entity> trapped = AuraProcFx.targets();
        // Rank reach, 12 at the default rank 3, widened to 0.5 past the farthest target measured
        // flat and capped at 14.
        double reach = rankReach(JUDGMENT_NODE, JUDGMENT_BASE, 1.0);
        for (Entity e : trapped) {
            Vec3 ef = e.getPosition(sub);
            reach = Math.max(reach, Math.sqrt((ef.x - at.x) * (ef.x - at.x) + (ef.z - at.z) * (ef.z - at.z)) + 0.5);
        }
        reach = Math.min(reach, JUDGMENT_MAX);
        double ground = floorUnder(level, at.x, at.y, at.z);
        double cull = reach + 2.5;
        // The cull box starts 2 below the floor, since the line follows the ground.
        if (!FxGeometry.visible(at.x - cull, ground - 2, at.z - cull, at.x + cull, at.y + 4, at.z + cull)) return;

        boolean fp = ownEyes(player);
        // Eye height for the torrent source, or a scaled 1.5 with no anchor entity.
        double eyeH = player != null ? player.getEyeHeight() : 1.5 * sc;
        // the line sweeps once around
        float sweep = ease(Math.min(1f, age / SWEEP_TICKS));
        // forward(yaw) is (-sin yaw, cos yaw) in x and z, whose angle in atan2(z, x) is yaw +
        // pi/2, so base is the facing in this cos/sin frame. The leading edge eases once around
        // from it over SWEEP_TICKS.
        double base = yaw + Math.PI / 2;
        double leaderFront = base + sweep * Math.PI * 2;
        // Full during the sweep, then fades to the end.
        float burn = glare * (age < SWEEP_TICKS ? 1f : Math.max(0f, 1f - (age - SWEEP_TICKS) / (dur - SWEEP_TICKS)));

        // in self-view the torrents pour from a point beside the camera, turning with the sweep
        Vec3 throat = fp
            ? at.add(Math.cos(leaderFront) * 1.6, eyeH - 0.6, Math.sin(leaderFront) * 1.6)
            : at.add(0, eyeH - 0.1, 0);
        // The torrents pour from the mouth, or in self-view from 1.6 out along the leading edge.
        // The line runs from 1.8 to the full reach and follows the ground.
        if (burn > 0.01F) {
            int n = SWEEP_LINES;
            Vec3[] pts = new Vec3[n];
            for (int i = 0; i < n; i++) {
                float k = i / (n - 1f);
                double r = 1.8 + (reach - 1.8) * k;
                double ang = leaderFront - SWEEP_LAG * k;   // the outer end trails behind
                double gx = at.x + Math.cos(ang) * r;
                double gz = at.z + Math.sin(ang) * r;
                pts[i] = new Vec3(gx, groundOr(level, gx, ground, gz) + 0.05, gz);
                torrent(b, cam, L, U, throat, pts[i], k, burn);
            }
            for (int i = 0; i + 1 < n; i++) {
                Vec3 p0 = pts[i], p1 = pts[i + 1];
                // Between consecutive points a ridge and two flames form a continuous burning
                // line.
                Vec3 across = horizontal(p1.subtract(p0)).cross(UP);
                FxGeometry.ridgeSpan(b, cam, p0, p1, across.scale(0.55), across.scale(0.55),
                    new Vec3(0, 0.30, 0), new Vec3(0, 0.30, 0),
                    FIRE_HOT, FIRE_DEEP, 0.85f * burn, 0.85f * burn);
                // two flames along each span
                for (int j = 0; j < 2; j++) {
                    Vec3 ft = p0.lerp(p1, (j + 0.5) / 2.0);
                    // Flame heights are hashed per span slot, with a 20% flicker.
                    float h = (1.0f + 0.6f * hash(i * 2 + j, 0, 151)) * (0.8f + 0.2f * Mth.sin(age * 1.3f + i + j));
                    FxGeometry.flameLick(b, cam, L, U, ft.x, ft.y, ft.z, h, 0.5f, 0f, 0f,
                        FIRE_HOT, FIRE, FIRE_DEEP, 0.90f * burn, age * 0.9f + i * 1.7f + j, 6);
                }
            }
        }

        // ignite struck foes as the leading edge reaches their bearing
        for (Entity e : trapped) {
            Vec3 ef = e.getPosition(sub);
            // Target bearing relative to base, wrapped into 0 to 2pi by the floor step.
            double rel = Math.atan2(ef.z - at.z, ef.x - at.x) - base;
            rel -= Math.floor(rel / (Math.PI * 2)) * Math.PI * 2;
            // Ticks since the leading edge passed the bearing; a target behind (rel pi) is reached
            // at 6 * (1 - 0.794) ≈ 1.24 ticks.
            float local = age - passAt(rel, 0, Math.PI * 2, SWEEP_TICKS);
            if (local < 0) continue;
            // The burn fades in over 1.2 ticks and out over the last 2.5.
            float ka = glare * Math.min(1f, local / 1.2f) * Mth.clamp((dur - age) / 2.5f, 0f, 1f);
            if (ka < 0.01F) continue;
            float bh = Math.max(0.5f, e.getBbHeight()), bw2 = Math.max(0.5f, e.getBbWidth());
            float bk = Mth.clamp(bw2 / 0.6f, 1f, 3f);
            for (int i = 0; i < 3; i++) {
                double fa = i * 2.1 + hash(i, e.getId(), 152) * 1.2;
                FxGeometry.flameLick(b, cam, L, U, ef.x + Math.cos(fa) * bw2 * 0.4, ef.y + bh * (0.1 + 0.25 * i),
                    ef.z + Math.sin(fa) * bw2 * 0.4, (0.8f + 0.2f * i) * bk, 0.36f * bk, 0f, 0f,
                    FIRE_HOT, FIRE, FIRE_DEEP, 0.9f * ka, age * 0.8f + i * 2.2f, 6);
            }
            FxGeometry.puff(b, cam, L, U, ef.x, ef.y + bh * 0.5, ef.z, bw2 * 1.2f,
                FIRE, FIRE_DEEP, 0.4f * ka, 14);
        }
    }

    /** A curved torrent of fire from the mouth down to one point of the line. */
    private static void torrent(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                Vec3 throat, Vec3 ground, float k, float alpha) {
        int n = 7;
        // The control point is 40% of the way down, raised 0.4 to 1.0 toward the outer end, so
        // torrents arch over.
        Vec3 control = throat.lerp(ground, 0.40).add(0, 0.4 + 0.6 * k, 0);
        Vec3[] poly = new Vec3[n];
        float[] cw = new float[n], ca = new float[n];
        int[] col = new int[n];
        for (int i = 0; i < n; i++) {
            float t = i / (n - 1f);
            double it = 1f - t;
            // Quadratic Bezier written inline.
            poly[i] = throat.scale(it * it).add(control.scale(2 * it * t)).add(ground.scale(t * t));
            // The stream widens toward the ground, more so for the outer points.
            cw[i] = 0.30f + (0.60f + 0.50f * k) * t;
            // Hot at the mouth, cooling to deep fire at the ground.
            col[i] = t < 0.5f ? FxGeometry.lerpColor(FIRE_HOT, FIRE, t * 2)
                : FxGeometry.lerpColor(FIRE, FIRE_DEEP, t * 2 - 1);
            ca[i] = (0.75f - 0.20f * t) * alpha;
        }
        FxGeometry.softStrand(b, cam, L, U, poly, cw, col, ca);
    }

    // ------------------- shared phase curves & subject helpers -------------------

    /** Overall brightness: follows the fade, normalised by the remaining body of the effect. */
    private static float glare(float p, float fade) {
        // Divides fade by 1 - p^2: p 0.5 and fade 0.6 give 0.6 / 0.75 = 0.8, capped at 1. Once 1 -
        // p^2 drops to 0.02 or below (p above about 0.99), it returns 0 instead of dividing by a
        // vanishing number.
        float body = 1f - p * p;
        return body > 0.02f ? Math.min(1f, fade / body) : 0f;
    }

    /** Cubic ease-out. */
    private static float ease(float t) {
        // ease(0.5) = 1 - 0.125 = 0.875: fast at first, flat at the end. Inputs are not clamped,
        // so callers cap t with min first; passAt inverts this curve.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /**
     * Clamped smoothstep, flat at both ends; throat places both knot and ball with it so they
     * match.
     */
    private static float smooth(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** Quadratic Bezier through a bend point. */
    private static Vec3 bezier(Vec3 a, Vec3 bend, Vec3 c, double t) {
        // Weights u^2, 2ut and t^2: the curve starts at a, ends at c and bends toward the middle
        // point without reaching it.
        double u = 1.0 - t;
        return a.scale(u * u).add(bend.scale(2.0 * u * t)).add(c.scale(t * t));
    }

    /** Reach for a ranked node; only the local caster's rank is known, others use a default. */
    private static double rankReach(String node, double base, double perRank) {
        // Reads a rank only when the local player is the caster: the higher of
        // CombatClientState.rank and secondRank for the node. Zero or negative, or any other
        // caster, falls back to UNKNOWN_RANK. The breath at rank 5 gives 12 + 5 = 17; unknown
        // gives 15.
        Minecraft mc = Minecraft.getInstance();
        int rank = 0;
        if (mc.player != null && mc.player.getId() == FxAbilities.ANCHOR_ID_LIVE) {
            rank = Math.max(CombatClientState.rank(node), CombatClientState.secondRank(node));
        }
        return base + perRank * (rank > 0 ? rank : UNKNOWN_RANK);
    }

    /** The tick at which an eased-out front, crossing from..to over {@code dur}, reaches {@code d}. */
    private static float passAt(double d, double from, double to, float dur) {
        // Solves ease(t) = u: u is d's fraction of the way from from to to, clamped to 0..1, and 1
        // - cbrt(1 - u) inverts 1 - (1 - t)^3. Halfway over 7 ticks gives 7 * (1 - 0.794) ≈ 1.44.
        // The 0.001 floor guards a zero-length span.
        double u = Mth.clamp((d - from) / Math.max(0.001, to - from), 0, 1);
        // inverse of the cubic ease-out
        return dur * (1f - (float) Math.cbrt(1 - u));
    }

    /**
     * Bounding box of the two points padded by pad on every side, passed to FxGeometry.visible.
     */
    private static boolean spanVisible(Vec3 a, Vec3 b, double pad) {
        return FxGeometry.visible(Math.min(a.x, b.x) - pad, Math.min(a.y, b.y) - pad, Math.min(a.z, b.z) - pad,
            Math.max(a.x, b.x) + pad, Math.max(a.y, b.y) + pad, Math.max(a.z, b.z) + pad);
    }

    /** Local first-person self-view means our own model/eyes are suppressed. */
    private static boolean ownEyes(Entity e) {
        // True only for the local player and only when SelfView.hidden reports its body hidden;
        // null gives false.
        Minecraft mc = Minecraft.getInstance();
        return e != null && e == mc.player && SelfView.hidden(mc, e);
    }

    /**
     * yaw 0 gives +Z and yaw pi/2 gives -X.
     */
    private static Vec3 forward(double yaw) {
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /**
     * A quarter turn from forward on the same plane: yaw 0 gives +X and yaw pi/2 gives +Z.
     */
    private static Vec3 leftOf(double yaw) {
        return new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
    }

    /**
     * Pitch 0 equals forward; positive pitch tilts downward since y is -sin(pitch). The horizontal
     * part is scaled by cos(pitch), keeping the vector unit length.
     */
    private static Vec3 aim(double yaw, double pitch) {
        double flat = Math.cos(pitch);
        return new Vec3(-Math.sin(yaw) * flat, -Math.sin(pitch), Math.cos(yaw) * flat);
    }

    /** Flattened unit direction; +X when the input has no horizontal part. */
    private static Vec3 horizontal(Vec3 v) {
        // Length is measured on x and z only, so a vertical input cannot be normalised and gets
        // +X.
        double length = Math.sqrt(v.x * v.x + v.z * v.z);
        return length < 1e-06 ? new Vec3(1, 0, 0) : new Vec3(v.x / length, 0, v.z / length);
    }

    /** A unit vector perpendicular to {@code dir} and to up; +X when {@code dir} is vertical. */
    private static Vec3 across(Vec3 dir) {
        // Cross with UP; a vertical direction gives a near-zero product, replaced by +X.
        Vec3 side = dir.cross(UP);
        return side.lengthSqr() < 1e-06 ? new Vec3(1, 0, 0) : side.normalize();
    }

    /** Rodrigues rotation of {@code v} about the unit {@code axis}. */
    private static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
        // Standard Rodrigues formula; axis must be unit length for the result to keep v's length.
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return v.scale(cos).add(axis.cross(v).scale(sin)).add(axis.scale(axis.dot(v) * (1.0 - cos)));
    }

    /**
     * Living entities use the body rotation interpolated at the partial tick, others the entity
     * yaw; both in degrees, which callers convert.
     */
    private static float bodyYaw(Entity body) {
        return body instanceof LivingEntity living
            ? Mth.rotLerp(FxClock.subTick(), living.yBodyRotO, living.yBodyRot)
            : body.getYRot();
    }

    /** Ground height near the point, searching a little below and above; the point's own height if none. */
    private static double floorUnder(ClientLevel level, double x, double nearY, double z) {
        // Probes at the given height, then 5 below, then 5 above; NaN means no ground was found,
        // and with all three failing the point's own height is used.
        double y = SustainKit.groundNear(level, x, nearY, z);
        if (Double.isNaN(y)) y = SustainKit.groundNear(level, x, nearY - 5.0, z);
        if (Double.isNaN(y)) y = SustainKit.groundNear(level, x, nearY + 5.0, z);
        return Double.isNaN(y) ? nearY : y;
    }

    private static double groundOr(ClientLevel level, double x, double floor, double z) {
        // A single probe near the given floor, keeping that floor on NaN; used to follow terrain
        // point by point.
        double y = SustainKit.groundNear(level, x, floor, z);
        return Double.isNaN(y) ? floor : y;
    }

    /**
     * Lifted 0.02 above the ground to avoid sitting flush with it.
     */
    private static Vec3 onFloor(ClientLevel level, double x, double floor, double z) {
        return new Vec3(x, groundOr(level, x, floor, z) + 0.02, z);
    }

    /**
     * Callers pass a different salt for each random property of an item, so one item's size, angle
     * and timing come from different keys.
     */
    private static float hash(int index, int cycle, int salt) {
        return SustainKit.hash(index, cycle, salt);
    }
}
