package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigPose;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Behemoth Blade: a huge quill grows in at the caster, rises overhead and
 * swings down in a single stroke to plant point-first at the target, shedding
 * steel petals. A bright plane stands at the cut while the ground splits open
 * beside it; then the sword dissolves and the plane lifts away.
 */
final class BehemothBladeFx extends AbstractMoveFx {

    private static final int DEEP_BLUE = 0xFF16357F, STEEL_BLUE = 0xFF5C9BF0, PALE_BLUE = 0xFFBFE2FF,
            CHROME = 0xFFD7E2F0, EDGE_WHITE = 0xFFFFFFFF, GOLD = 0xFFFFD264, GOLD_DEEP = 0xFFB87A16,
            GLOOM = 0xFF07090F, SPLIT_DARK = 0xFF13161E;

    private static final int NOMINAL_TICKS = 58;
    private static final int DRAW_END = 16;     // the quill growing in
    private static final int RAISE_END = 26;    // lift to the overhead guard
    private static final int STROKE_TICKS = 4;  // fast downward stroke
    private static final int PLANE_HOLD = 6;    // ticks the ground split takes to open
    private static final int DISSOLVE_TICKS = 14; // sword melting into petals after it plants
    private static final double RAISE_TILT = -0.42; // backward lean of the raised blade
    private static final int BLADE_SIDES = 8;
    private static final int PLANE_SLICES = 7;  // height bands of the plane wall
    private static final int SPLIT_PLATES = 9;  // plates in the ground split
    private static final int PETAL_MAX = 44;
    private static final int PETALS_PER_TICK = 3;
    private static final double PLANE_BASE = 0.25;
    private static final float CHISEL = 0.85F;
    private static final int GHOST_BLADES = 4;  // fading swing copies behind the real blade
    private static final float GHOST_ARC = 0.6F; // fraction of the stroke the copies span
    private static final float GLINT_R = 0.28F, GLINT_A = 0.28F;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private final double groundY;
    private final double bladeLen;
    private final int drawEnd;
    private final int raiseEnd;
    private final int strokeTicks;
    private final int planeHold;
    private final int sheatheAt;     // when the planted sword starts melting
    private final int dissolveEnd;
    private Vec3 cutAt;       // the strike point on the ground
    private Vec3 aimFlat;     // unit horizontal: caster -> cut point; the stroke plane
    private Vec3 lateral;     // unit horizontal perpendicular to aim: the split's opening axis
    private float flash;      // strike-moment whiteout, decays
    private float pall;       // darkness veil under the stroke
    private boolean cut;

    private static final class Petal {
        Vec3 pos, prev, vel, axis;
        float len, width;
        int age, life;
    }

    private final List<Petal> petals = new ArrayList<>();

    BehemothBladeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.groundY = targetBox.minY;
        // The quill scales with the larger of the caster and the target: three
        // times that height, never shorter than ten blocks.
        double uh = user != null ? Math.max(1.0, drawnHeight(user)) : 2.0;
        // Worked example: a 2-block caster next to a 4-block target gives max(10, 4 * 3) = 12
        // blocks.
        this.bladeLen = Math.max(10.0, Math.max(uh, targetBox.getYsize()) * 3.0);
        // Phase boundaries are fractions of the canonical 58-tick form, so a
        // short duration still reaches the cut.
        this.drawEnd = beat(DRAW_END);
        // The raise keeps at least two ticks after the draw, so hiltRest's lift divisor stays
        // positive and the raise is visible.
        this.raiseEnd = Math.max(drawEnd + 2, beat(RAISE_END));
        // At least two stroke ticks, so strokeP rises through one midpoint before it reaches 1.
        this.strokeTicks = Math.max(2, beat(STROKE_TICKS));
        this.planeHold = Math.max(4, beat(PLANE_HOLD));
        // The dissolve never starts before the stroke has landed and the split opened.
        this.sheatheAt = raiseEnd + strokeTicks + planeHold;
        // Clamped to duration, so the dissolve may end early on short forms. ghost() and hilt()
        // guard its length with Math.max(1, ...).
        this.dissolveEnd = Math.min(duration, sheatheAt + Math.max(6, beat(DISSOLVE_TICKS)));
        this.cutAt = ground();
        reaim();
    }

    /** Phase tick at a nominal 58-tick form, scaled to this instance's duration. */
    private int beat(int nominal) {
        // Worked example: with duration 29, DRAW_END 16 becomes round(16 * 29 / 58) = 8. The
        // result is never below 1, so no phase collapses to tick 0.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /** Re-derive the stroke plane from the caster to the CURRENT cut point. */
    private void reaim() {
        Vec3 run = new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z);
        // Falls back to +X when the target stands directly above the source, where normalize would
        // divide by almost zero.
        aimFlat = run.lengthSqr() > 1.0E-6 ? run.normalize() : new Vec3(1, 0, 0);
        // Rotates aimFlat 90 degrees about Y, so lateral is horizontal, unit length and
        // perpendicular to the stroke.
        lateral = new Vec3(-aimFlat.z, 0, aimFlat.x);
    }

    @Override
    protected void onMissed() {
        // Even a miss swings at and splits the ground under the foe.
        if (!cut) {
            // The cut point is re-fixed only before the strike. Once cut is set, a late miss
            // leaves the seam and split where they landed.
            reaim();
            cutAt = ground();
        }
    }

    // ----- user-local geometry, animation-aware -----

    /** The caster's drawn box for this frame, or a small box around the source when gone. */
    private net.minecraft.world.phys.AABB body() {
        return (user != null && !user.isRemoved())
                ? drawnBox(user)
                : new net.minecraft.world.phys.AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
    }

    /** The caster's feet, mid-animation. */
    private Vec3 userFeet() {
        net.minecraft.world.phys.AABB bb = body();
        return new Vec3(bb.getCenter().x, bb.minY, bb.getCenter().z);
    }

    /** The caster's height at this frame. */
    private double userHeight() {
        return Math.max(1.0, body().getYsize());
    }

    /** Where the quill is held: the caster's mouth anchor when known,
     *  otherwise the head; null when neither is available. */
    private Vec3 liveCarry() {
        Entity u = userEntity();
        if (u == null) return null;
        Vec3 at = RigPose.part(u.getId(), PokemonRig.Role.MOUTH);
        return at != null ? at : RigPose.part(u.getId(), PokemonRig.Role.HEAD);
    }

    private boolean carried() {
        return liveCarry() != null;
    }

    /** 0->1 growth of the blade over the draw phase. */
    private float grown(float t) {
        float k = Math.max(0f, Math.min(1f, t / (float) drawEnd));
        return k * k * (3f - 2f * k); // smoothstep
    }

    /** Progress of the strike, accelerating into the blow. */
    private float strokeP(float t) {
        if (t <= raiseEnd) return 0f;
        float k = (t - raiseEnd) / (float) strokeTicks;
        if (k >= 1f) return 1f;
        return k * k;
    }

    /** The blade's angle from vertical in the stroke plane: from the raised,
     *  slightly back-leaning guard (RAISE_TILT) round to pointing straight down (PI). */
    private double swingAngle(float t) {
        // 3.5616 is PI minus RAISE_TILT, so at full stroke progress the angle is exactly PI: -0.42
        // + 3.5616 = 3.1416, with the blade pointing straight down.
        return RAISE_TILT + 3.561592653589793 * (double) strokeP(t);
    }

    /** The blade (guard -> tip) direction: up while raised, ending point-down. */
    private Vec3 along(float t) {
        double a = swingAngle(t);
        return UP.scale(Math.cos(a)).add(aimFlat.scale(Math.sin(a))).normalize();
    }

    /** The guard above the caster's head, rising and drawing back during the raise. */
    private Vec3 hiltRest(float t) {
        // lift runs 0 -> 1 over the raise phase
        double lift = t <= drawEnd ? 0
                : Math.min(1.0, (t - drawEnd) / (double) Math.max(1, raiseEnd - drawEnd));
        return userFeet().add(0, userHeight() * 1.05 + bladeLen * (0.10 + 0.22 * lift), 0)
                .subtract(aimFlat.scale(bladeLen * 0.12 * lift));
    }

    /**
     * The end-pose guard: straight above the strike point, one blade length up,
     * so the blade ends planted point-down at the cut.
     */
    private Vec3 hiltEnd() {
        return new Vec3(cutAt.x, groundY + bladeLen + 0.05, cutAt.z);
    }

    /** 1->0 fade of the sword once its strike has spent. */
    private float ghost(float t) {
        return t <= sheatheAt ? 1f
                : Math.max(0f, 1f - (t - sheatheAt) / (float) Math.max(1, dissolveEnd - sheatheAt));
    }

    private Vec3 hilt(float t) {
        float p = strokeP(t);
        // During the stroke the guard travels from where the raise left it to hiltEnd. Using the
        // raiseEnd pose as the start keeps the motion continuous at the moment of the swing.
        Vec3 h = p <= 0f ? hiltRest(t) : hiltRest(raiseEnd).lerp(hiltEnd(), p);
        if (t <= sheatheAt) return h;
        // While dissolving, the guard drifts back toward its raised position.
        float k = 1f - ghost(t);
        // The k * k curve starts the drift slowly, so the sword first thins where it stands before
        // it withdraws.
        return h.lerp(hiltRest(sheatheAt), k * k);
    }

    /** Tip along `ax` from hilt `h`, pulled up so it never digs past the floor. */
    private Vec3 tip(Vec3 h, Vec3 ax, float len) {
        Vec3 p = h.add(ax.scale(len));
        // The tip is clamped 0.04 above groundY, so a long point-down blade shortens visually
        // instead of sinking below the target's feet.
        return p.y < groundY + 0.04 ? new Vec3(p.x, groundY + 0.04, p.z) : p;
    }

    /** The blade's wide axis: perpendicular to its length within the stroke plane.
     *  Degenerate cases fall back to the aim direction. */
    private Vec3 widthAxis(Vec3 ax) {
        // The cross product with lateral keeps the wide axis inside the stroke plane. It is
        // degenerate only if the blade lies along lateral, which along() never produces.
        Vec3 w = ax.cross(lateral);
        return w.lengthSqr() < 1e-6 ? aimFlat : w.normalize();
    }

    // The plane's half-span and height scale with the blade.
    private double cutHalf() { return bladeLen * 0.52; }
    private double cutHeight() { return Math.max(4.0, bladeLen * 0.72); }

    /** 0 before the strike lands, 1 until the sheathe, then fading out by the end. */
    private float plane(float t) {
        // Zero until the strike tick, raiseEnd + strokeTicks, when cut also becomes true.
        float born = raiseEnd + strokeTicks;
        if (t < born) return 0f;
        if (t < sheatheAt) return 1f;
        // Fades over everything left after the sheathe. If sheatheAt is at or past duration, the
        // divisor is held at 1.
        return Math.max(0f, 1f - (t - sheatheAt) / (float) Math.max(1, duration - sheatheAt));
    }

    /** The lowest visible altitude of the plane: 0 while standing, rising after
     *  the sheathe so the plane lifts away. */
    private double planeFloor(float t) {
        if (t < sheatheAt) return 0;
        float k = Math.min(1f, (t - sheatheAt) / (float) Math.max(1, duration - sheatheAt));
        // The squared curve makes the floor rise slowly at first, then lift the whole wall away by
        // the end.
        return cutHeight() * k * k;
    }

    /** 0->1 split opening, from the strike over planeHold ticks. */
    private double splitOpen(float t) {
        if (!cut) return 0;
        // Returns 0 until the strike sets cut, so the split never opens on a form that has not
        // reached the strike tick.
        return Math.min(1.0, (double) (t - (raiseEnd + strokeTicks)) / Math.max(1, planeHold));
    }

    /** 0->1 closing of the split after the sheathe. */
    private float close(float t) {
        if (t < sheatheAt) return 0;
        return Math.min(1f, (t - sheatheAt) / (float) Math.max(1, duration - sheatheAt));
    }

    @Override
    protected void onTick() {
        // Decays per tick: after 10 ticks the flash is about 0.84^10 ≈ 0.18.
        flash *= 0.84f;

        if (age == 1) {
            // The caster channels until the strike tick.
            channelSelf(raiseEnd + strokeTicks);
            // Heavy entrance: metal, a chime and a beacon swell.
            sound(source, SoundEvents.NETHERITE_BLOCK_PLACE, 1f, 0.45f);
            sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 0.5f);
            sound(source, SoundEvents.BEACON_ACTIVATE, 0.8f, 0.55f);
            traumaNear(0.14f, 30);
        }

        // Draw: the caster gathers, the veil darkens, the quill grows in.
        if (age <= drawEnd) {
            gatherSelf(0.5f + 0.5f * grown(age));
            // Reaches its 0.3 cap exactly at drawEnd.
            pall = Math.min(0.3f, pall + 0.3f / drawEnd);
            if (age % 3 == 0) {
                // Grinding and chains, the pitch climbing as the blade grows.
                sound(source, SoundEvents.GRINDSTONE_USE, 0.55f, 0.6f + grown(age) * 0.7f);
                sound(source, SoundEvents.CHAIN_PLACE, 0.4f, 0.5f + grown(age) * 0.5f);
            }
            shedPetals(PETALS_PER_TICK, 0.05);
            if (!carried()) {
                for (int i = 0; i < 2; i++) {
                    // Motes along the blade's current, still-growing length.
                    Vec3 ax = along(age);
                    Vec3 at = hilt(age).add(ax.scale(bladeLen * grown(age) * rnd.nextDouble()));
                    mote(at.add(jitter(0.25)), jitter(0.04).add(0, -0.02, 0),
                            10 + rnd.nextInt(6), 0.06f, PALE_BLUE, STEEL_BLUE, 0.004f, 0.96f);
                }
            }
        }

        // Raise begins.
        if (age == drawEnd + 1) {
            sound(source, SoundEvents.BEACON_AMBIENT, 1f, 0.45f);
            sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 0.42f);
        }

        // The lift overhead.
        if (age > drawEnd && age <= raiseEnd) {
            gatherSelf(1f);
            pall = Math.min(0.34f, pall + 0.01f);
            shedPetals(2, 0.04);
            if (age % 6 == 0) {
                // A charging tone, rising through the raise.
                sound(source, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.35f,
                        0.45f + (age - drawEnd) * 0.02f);
            }
        }

        // Stroke begins: fix the plane onto where the target is now, and swing.
        if (age == raiseEnd + 1) {
            // The cut point is re-aimed at the target's current position at the swing, so a target
            // that moved during the draw is still struck where it stands.
            reaim();
            cutAt = ground();
            thrustSelf(0f);
            sound(hilt(age), SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 0.4f);
            sound(hilt(age), SoundEvents.BREEZE_WHIRL, 0.8f, 0.5f);
        }

        // STRIKE MOMENT: flash, crack, burst — and the split begins.
        if (age == raiseEnd + strokeTicks && !cut) {
            cut = true;
            flash = 1f;
            // The veil is cleared at impact and does not build again, because pall only grows
            // during the draw and raise.
            pall = 0f;
            strikeTarget(1.8f, React.KNOCKDOWN);
            faceplantTarget(4.0f);
            traumaNear(0.9f, 44);
            sound(cutAt, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 0.55f);
            sound(cutAt, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.35f);
            sound(cutAt, SoundEvents.ANVIL_LAND, 1f, 0.4f);
            sound(cutAt, SoundEvents.NETHERITE_BLOCK_BREAK, 0.9f, 0.45f);
            sound(cutAt, SoundEvents.STONE_BREAK, 0.9f, 0.35f);
            for (int i = 0; i < PETAL_MAX; i++) {
                // Motes burst mostly sideways and upward from the cut.
                Vec3 out = lateral.scale((rnd.nextDouble() - 0.5) * 2.0)
                        .add(UP.scale(0.2 + rnd.nextDouble() * 0.9))
                        .add(aimFlat.scale((rnd.nextDouble() - 0.5) * 1.4))
                        .normalize();
                mote(cutAt.add(0, 0.2 + rnd.nextDouble() * targetBox.getYsize(), 0),
                        out.scale(0.24 + rnd.nextDouble() * 0.36),
                        18 + rnd.nextInt(14), 0.09f,
                        rnd.nextInt(3) == 0 ? EDGE_WHITE : PALE_BLUE, STEEL_BLUE, 0.02f, 0.95f);
            }
            // Dark dust rising around the impact.
            for (int i = 0; i < 14; i++) {
                puff(cutAt.add(jitter(bladeLen * 0.14)).add(0, 0.25, 0),
                        new Vec3(0, 0.07, 0).add(jitter(0.05)),
                        28 + rnd.nextInt(14), 0.55f, 0.06f, SPLIT_DARK, 0.38f);
            }
            shedPetals(10, 0.34);
        }

        // The spent sword starts to dissolve.
        if (age == sheatheAt) {
            sound(cutAt, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9f, 0.55f);
            sound(cutAt, SoundEvents.CHAIN_BREAK, 0.7f, 0.7f);
        }
        if (age > sheatheAt) {
            // Petals shed only while the sword still exists. renderSword stops drawing at
            // dissolveEnd.
            if (age < dissolveEnd) // the planted sword thins to nothing as it leaves
                shedPetals(3, 0.1);
            if (age % 6 == 0) {
                sound(cutAt, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f,
                        1.1f + rnd.nextFloat() * 0.5f);
            }
            // Faint dark smoke venting at the cut.
            if (age % 4 == 0) {
                puff(cutAt.add(jitter(bladeLen * 0.2)).add(0, 0.2, 0),
                        new Vec3(0, 0.03, 0).add(jitter(0.02)),
                        26 + rnd.nextInt(12), 0.4f, 0.04f, SPLIT_DARK, 0.2f);
            }
            // Any remaining veil keeps decaying after the sheathe.
            pall *= 0.9f;
        }

        // Petals advance every tick, so petals shed earlier keep falling after their source has
        // stopped.
        advancePetals();
    }

    private void shedPetals(int count, double power) {
        // A carried quill sheds no petals.
        if (carried()) return;
        Vec3 ax = along(age);
        Vec3 h = hilt(age);
        // Petals spawn along the blade's current length.
        float len = (float) (bladeLen * grown(age) * (0.35f + 0.65f * ghost(age)));
        // The live petal count is capped at PETAL_MAX. Requests beyond it are dropped, not queued.
        for (int i = 0; i < count && petals.size() < PETAL_MAX; i++) {
            Petal p = new Petal();
            // Spawn starts 15% from the hilt, so no petals appear on the crossguard.
            double u = 0.15 + rnd.nextDouble() * 0.85; // hilt -> tip spread
            p.pos = h.add(ax.scale(len * u)).add(jitter(0.3));
            // prev equals pos on spawn, so the first render does not interpolate from the origin.
            p.prev = p.pos;
            p.vel = lateral.scale((rnd.nextDouble() - 0.5) * (0.1 + power))
                    .add(0, 0.02 + rnd.nextDouble() * (0.04 + power * 0.5), 0)
                    .add(aimFlat.scale((rnd.nextDouble() - 0.5) * (0.06 + power * 0.6)));
            p.axis = jitter(1.0).normalize();
            p.len = (float) (0.3 + rnd.nextDouble() * 0.45);
            p.width = 0.07f + rnd.nextFloat() * 0.06f;
            p.life = 26 + rnd.nextInt(18);
            petals.add(p);
        }
    }

    private void advancePetals() {
        Iterator<Petal> it = petals.iterator();
        while (it.hasNext()) {
            Petal p = it.next();
            p.prev = p.pos;
            // Per-tick gravity of 0.006, then 2.8% drag. Fall speed settles near 0.006 / 0.028 ≈
            // 0.21 blocks per tick.
            p.vel = p.vel.add(0, -0.006, 0).scale(0.972);
            p.pos = p.pos.add(p.vel);
            // Petals rest 0.05 above the ground, losing vertical speed and half their slide on
            // contact.
            if (p.pos.y < groundY + 0.05) {
                p.pos = new Vec3(p.pos.x, groundY + 0.05, p.pos.z);
                p.vel = new Vec3(p.vel.x * 0.5, 0, p.vel.z * 0.5);
            }
            p.axis = p.axis.add(jitter(0.06)).normalize();
            // The age is incremented before the compare, so a petal lives exactly life ticks.
            if (++p.age >= p.life) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // A carried quill is drawn along the mouth trail; otherwise the free sword.
        if (carried()) {
            renderJawEdge(buffer, cam, camLeft, camUp, t);
        } else if (t < dissolveEnd) {
            renderSword(buffer, cam, camLeft, camUp, t);
        }
        renderPlane(buffer, cam, camLeft, camUp, t);
        renderSeam(buffer, cam, camLeft, camUp, t);
        renderPetals(buffer, cam, t);
        renderFlash(buffer, cam, camLeft, camUp, t);
    }

    /**
     * The carried quill: a tapered ribbon along the mouth's recent trail (the
     * head's when the mouth has none), skipping degenerate and over-long segments.
     */
    private void renderJawEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Entity u = userEntity();
        if (u == null) return;
        float alpha = (0.35f + 0.6f * grown(t)) * ghost(t) * fade;
        if (alpha <= 0.02f) return;

        List<Vec3> path = RigPose.trail(u.getId(), PokemonRig.Role.MOUTH, 260L);
        // Falls back to the head trail when the mouth has fewer than two points, the same order
        // liveCarry uses.
        if (path.size() < 2) path = RigPose.trail(u.getId(), PokemonRig.Role.HEAD, 260L);
        if (path.size() < 2) return;

        float width = (float) Math.max(0.12, drawnBox(u).getSize() * 0.1);
        double maxSeg = Math.max(0.8, drawnBox(u).getSize() * 0.4);
        double maxSqr = maxSeg * maxSeg;
        int n = path.size();
        for (int i = 0; i + 1 < n; i++) {
            Vec3 a = path.get(i), b = path.get(i + 1);
            double d = a.distanceToSqr(b);
            // Skips zero-length segments and segments longer than maxSeg. The second case avoids a
            // ribbon bridging a gap in the trail.
            if (d < 1.0E-5 || d > maxSqr) continue;
            // Both width and alpha taper from the first trail point to the last.
            float k = 1f - i / (float) n;
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, width * (0.9f * k + 0.1f), STEEL_BLUE, alpha * k);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, width * 0.35f * k, EDGE_WHITE, alpha * 0.85f * k);
        }
    }

    /** The free sword: a faint sleeve, twin chrome crests ending in a point, lit
     *  edges, a travelling light band, a gilded crossguard with angled quills,
     *  and the grip with its pommel. Its length tracks grown() and ghost(). */
    private void renderSword(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float grown = grown(t);
        if (grown <= 0.02f) return;
        float ghost = ghost(t);
        float alpha = grown * ghost * fade;
        if (alpha <= 0.02f) return;
        Vec3 ax = along(t);
        Vec3 h = hilt(t);
        // A dissolving blade shrinks toward 35% of its length rather than vanishing in place.
        // Alpha takes it the rest of the way.
        float len = (float) (bladeLen * grown * (0.35f + 0.65f * ghost));
        Vec3 point = tip(h, ax, len);
        // The shoulder is also clamped by tip(), so it never drops below the point's floor.
        Vec3 shoulder = tip(h, ax, len * CHISEL); // where the blade meets the point
        Vec3 wide = widthAxis(ax);
        float half = (float) (bladeLen * 0.045);   // blade half-width
        float thick = (float) (bladeLen * 0.022);  // half-thickness across the stroke plane

        FxGeometry.cylinder(buffer, cam, h, point, half * 2.4f, half * 0.6f, BLADE_SIDES,
                STEEL_BLUE, PALE_BLUE, 0.18f * alpha, 0.05f * alpha); // faint sleeve along the length
        for (int side = -1; side <= 1; side += 2) {
            // Two crests offset either side of the stroke plane give the blade thickness. The
            // point converges to 20% of that offset.
            Vec3 off = lateral.scale(thick * side);
            // Crest from hilt to shoulder, then a shard converging to the point.
            FxGeometry.cylinder(buffer, cam, h.add(off), shoulder.add(off), half, half, 4,
                    CHROME, CHROME, 0.8f * alpha, 0.8f * alpha);
            FxGeometry.shard(buffer, cam, shoulder.add(off), point.add(off.scale(0.2)),
                    half, CHROME, EDGE_WHITE, 0.8f * alpha);
        }
        // Lit edges: a glowing cutting edge on one side, a dimmer back edge on the other.
        Vec3 edgeRoot = h.add(wide.scale(half * 1.5));
        Vec3 edgeTip = point.add(wide.scale(half * 0.4));
        FxGeometry.segment(buffer, cam, camLeft, camUp, edgeRoot, edgeTip, half * 1.4f, PALE_BLUE, 0.35f * alpha);
        FxGeometry.segment(buffer, cam, camLeft, camUp, edgeRoot, edgeTip, half * 0.42f, EDGE_WHITE, 0.95f * alpha);
        FxGeometry.segment(buffer, cam, camLeft, camUp, h.subtract(wide.scale(half * 1.2)),
                point.subtract(wide.scale(half * 0.3)), half * 0.3f, STEEL_BLUE, 0.45f * alpha);

        // A light band travelling from hilt to tip along the blade.
        float u = (t * 0.075f) % 1f;
        Vec3 bandA = h.add(ax.scale(len * u));
        Vec3 bandB = h.add(ax.scale(len * Math.min(1f, u + 0.17f)));
        FxGeometry.cylinder(buffer, cam, bandA, bandB, half * 1.9f, half * 1.5f, BLADE_SIDES,
                DEEP_BLUE, EDGE_WHITE, 0.3f * alpha, 0.7f * alpha);

        // Crossguard: a gilded bar set across the wide axis.
        float guard = (float) (bladeLen * 0.18);
        Vec3 guardL = h.subtract(wide.scale(guard)), guardR = h.add(wide.scale(guard));
        FxGeometry.cylinder(buffer, cam, guardL, guardR, half * 1.6f, half * 1.6f, 8,
                GOLD_DEEP, GOLD, 0.9f * alpha, 0.9f * alpha);
        // A quill at each guard end, angled 30 degrees out toward the tip.
        double quill = Math.toRadians(30.0);
        for (int s = -1; s <= 1; s += 2) {
            Vec3 root = s < 0 ? guardL : guardR;
            Vec3 outward = wide.scale(s * Math.cos(quill)).add(ax.scale(Math.sin(quill))).normalize();
            FxGeometry.shard(buffer, cam, root, root.add(outward.scale(bladeLen * 0.1)),
                    half * 1.1f, GOLD_DEEP, GOLD, 0.9f * alpha);
        }
        // The grip: a shaft from the guard down to a round pommel.
        Vec3 gripEnd = h.subtract(ax.scale(bladeLen * 0.085));
        FxGeometry.cylinder(buffer, cam, h, gripEnd, half * 0.45f, half * 0.38f, 8,
                DEEP_BLUE, STEEL_BLUE, 0.9f * alpha, 0.9f * alpha);
        FxGeometry.disc(buffer, cam, gripEnd.subtract(ax.scale(bladeLen * 0.018)), ax,
                half * 1.1f, 8, GOLD, GOLD_DEEP, 0.9f * alpha, 0.9f * alpha);
    }

    /** The plane: a wall along the stroke through the cut point, white at the
     *  bottom shading to steel blue at the top, with a bright central spine.
     *  After the sheathe its floor rises so it lifts away. */
    private void renderPlane(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float p = plane(t);
        if (p <= 0.02f) return;
        double floor = planeFloor(t);
        double top = cutHeight();
        // Stops drawing once the rising floor has almost reached the top, avoiding zero-height
        // bands.
        if (top - floor <= 0.05) return;
        Vec3 a = cutAt.subtract(aimFlat.scale(cutHalf())).add(0, PLANE_BASE, 0);
        Vec3 b = cutAt.add(aimFlat.scale(cutHalf())).add(0, PLANE_BASE, 0);
        // The wall is built from stacked height bands between floor and top.
        for (int i = 0; i < PLANE_SLICES; i++) {
            double y0 = floor + (top - floor) * i / PLANE_SLICES;
            double y1 = floor + (top - floor) * (i + 1) / PLANE_SLICES;
            // Colour and alpha use absolute height over top, not height within the visible span,
            // so the gradient stays fixed as the floor rises.
            float k0 = (float) (y0 / top), k1 = (float) (y1 / top);
            int c0 = FxGeometry.lerpColor(EDGE_WHITE, STEEL_BLUE, k0);
            int c1 = FxGeometry.lerpColor(EDGE_WHITE, STEEL_BLUE, k1);
            // Alpha fades toward the top.
            float a0 = (0.55f - 0.4f * k0) * p * fade;
            float a1 = (0.55f - 0.4f * k1) * p * fade;
            FxGeometry.wall(buffer, cam, a.add(0, y0, 0), b.add(0, y0, 0), (float) (y1 - y0), c0, c1, a0, a1);
        }
        // A bright vertical spine at the cut point.
        Vec3 spineLow = cutAt.add(0, PLANE_BASE + floor, 0), spineHigh = cutAt.add(0, PLANE_BASE + top, 0);
        FxGeometry.segment(buffer, cam, camLeft, camUp, spineLow, spineHigh, 0.36f, PALE_BLUE, 0.35f * p * fade);
        FxGeometry.segment(buffer, cam, camLeft, camUp, spineLow, spineHigh, 0.12f, EDGE_WHITE, 0.9f * p * fade);
    }

    /** The glowing seam along the ground where the stroke landed, widening as
     *  the split opens and fading over the rest of the move. */
    private void renderSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!cut) return;
        float open = (float) splitOpen(t);
        // The glow fades from the strike over the rest of the duration, measured from raiseEnd. It
        // starts slightly below 1 at the strike tick.
        float glow = Math.max(0f, 1f - (t - (raiseEnd + strokeTicks)) / (float) Math.max(1, duration - raiseEnd));
        if (glow <= 0.02f) return;
        Vec3 a = cutAt.subtract(aimFlat.scale(cutHalf())).add(0, 0.06, 0);
        Vec3 b = cutAt.add(aimFlat.scale(cutHalf())).add(0, 0.06, 0);
        FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, (float) (0.9 * open + 0.2), STEEL_BLUE, 0.45f * glow * fade);
        FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, (float) (0.16 * open + 0.05), EDGE_WHITE, 0.9f * glow * fade);
    }

    /** Petals as small shards, interpolated between ticks and shrinking with age. */
    private void renderPetals(VertexConsumer buffer, Vec3 cam, float t) {
        // Partial tick between the last advance and this frame. It is clamped so prev-to-pos
        // interpolation never extrapolates.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Petal p : petals) {
            Vec3 at = p.prev.lerp(p.pos, pt);
            // Shrinks width and alpha linearly to zero at the end of the petal's life.
            float left = 1f - p.age / (float) p.life;
            FxGeometry.shard(buffer, cam, at.subtract(p.axis.scale(p.len * 0.3)),
                    at.add(p.axis.scale(p.len * 0.7)), p.width * left, STEEL_BLUE, PALE_BLUE, 0.75f * left * fade);
        }
    }

    /** The strike moment: a spreading ground ring, a camera-facing ring at the
     *  target's heart, ghost copies of the swing, and a small star burst. */
    private void renderFlash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (flash <= 0.03f) return;
        // The rings grow as the flash decays, so they expand while fading.
        float spread = 1f - flash;
        Vec3 heart = new Vec3(cutAt.x, groundY + targetBox.getYsize() * 0.55, cutAt.z);
        FxGeometry.ring(buffer, cam, cutAt.x, groundY + 0.08, cutAt.z,
                (float) (bladeLen * (0.12 + spread * 0.85)), 0.8f, PALE_BLUE, 0.6f * flash * fade, 40);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, heart,
                (float) (bladeLen * (0.1 + spread * 0.55)), 0.3f, EDGE_WHITE, 0.55f * flash * fade, 30);
        // Fading copies of the swing behind the real blade; none while the quill is carried.
        if (!carried()) {
            renderStrokeGhosts(buffer, cam, camLeft, camUp);
        }
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, heart.x, heart.y, heart.z,
                GLINT_R * flash, GLINT_R * 0.3F, 4, PALE_BLUE, EDGE_WHITE, GLINT_A * flash * fade, t * 0.08f);
    }

    /** Copies of the quill at earlier points of the stroke, fading the further
     *  back they are, so the swing reads as speed. */
    private void renderStrokeGhosts(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        float half = (float) (bladeLen * 0.045);
        // Ghosts use full bladeLen and the stroke's start and end guards, so they follow the path
        // the real blade swept.
        Vec3 rest = hiltRest(raiseEnd), end = hiltEnd();
        for (int i = 1; i <= GHOST_BLADES; i++) {
            // Trailing points of the stroke, behind the real blade.
            float p = 1f - i / (float) (GHOST_BLADES + 1) * GHOST_ARC;
            // Same span as swingAngle: PI minus RAISE_TILT. Ghost p values run below 1, so each
            // copy sits earlier in the arc than the planted blade.
            double ang = RAISE_TILT + 3.561592653589793 * (double) p;
            Vec3 ax = UP.scale(Math.cos(ang)).add(aimFlat.scale(Math.sin(ang))).normalize();
            Vec3 h = rest.lerp(end, p);
            Vec3 point = tip(h, ax, (float) bladeLen);
            Vec3 shoulder = tip(h, ax, (float) bladeLen * CHISEL);
            // Copies further back are fainter. All of them vanish with the flash.
            float a = 0.42f * (1f - i / (float) (GHOST_BLADES + 1)) * flash * fade;
            FxGeometry.cylinder(buffer, cam, h, shoulder, half * 0.8f, half * 0.8f, 4,
                    STEEL_BLUE, CHROME, a, a);
            FxGeometry.shard(buffer, cam, shoulder, point, half * 0.8f, CHROME, EDGE_WHITE, a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, h, point, half * 0.28f, EDGE_WHITE, a * 0.9f);
        }
    }

    /** Darkness: a veil on the ground between caster and cut point, then the
     *  ground splitting along the stroke into plates pushed apart to either side. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The veil spans the caster's feet and the strike point.
        if (pall > 0.02f) {
            Vec3 mid = userFeet().lerp(cutAt, 0.5);
            // The radius covers half the caster-to-cut distance plus margin, so the disc spans
            // both ends.
            float r = (float) (userFeet().distanceTo(cutAt) * 0.7 + bladeLen * 0.4);
            FxGeometry.disc(fog, cam, new Vec3(mid.x, groundY + 0.02, mid.z), UP, r, 30,
                    GLOOM, SPLIT_DARK, 0f, Math.min(0.3f, pall) * fade);
        }
        if (!cut) return;
        float open = (float) splitOpen(t);
        float shut = 1f - close(t); // 1 while held open, -> 0 as the halves drift back
        // Nothing is drawn until the split has begun or once it has closed.
        if (open <= 0.02f || shut <= 0.01f) return;
        double half = cutHalf();
        double step = half * 2.0 / SPLIT_PLATES;
        double lip = Math.max(0.18, bladeLen * 0.03); // height of the exposed rim
        for (int i = 0; i < SPLIT_PLATES; i++) {
            // Each plate covers 92% of its step along the seam, leaving small breaks between
            // plates.
            double u0 = -half + step * i, u1 = u0 + step * 0.92;
            // Centre plates part furthest, the ends least, with a minimum gap.
            double taper = 1.0 - Math.abs((u0 + step * 0.5) / half);
            double seamHalf = 0.45 + 0.35 * open;
            // Plates always sit at least 0.2 beyond the seam half-width, so they never overlap the
            // glowing seam.
            double spread = Math.max(seamHalf + 0.2, (0.25 + 1.5 * Math.max(0.05, taper)) * open);
            // Closing: the gap shrinks with `shut`.
            double gap = spread * shut;
            double width = step * 0.9; // plate width away from the gap
            Vec3 baseA = cutAt.add(aimFlat.scale(u0)), baseB = cutAt.add(aimFlat.scale(u1));

            // Dark floor of the gap between the seam and each plate's inner edge.
            if (gap > seamHalf + 0.02) {
                for (int side = -1; side <= 1; side += 2) {
                    Vec3 s0 = baseA.add(lateral.scale(seamHalf * side)).add(0, 0.03, 0);
                    Vec3 s1 = baseB.add(lateral.scale(seamHalf * side)).add(0, 0.03, 0);
                    Vec3 g0 = baseA.add(lateral.scale(gap * side)).add(0, 0.03, 0);
                    Vec3 g1 = baseB.add(lateral.scale(gap * side)).add(0, 0.03, 0);
                    FxGeometry.quadFace(fog, cam, s0.x, s0.y, s0.z, s1.x, s1.y, s1.z,
                            g1.x, g1.y, g1.z, g0.x, g0.y, g0.z,
                            GLOOM, 0.94f * shut * fade);
                }
            }
            for (int side = -1; side <= 1; side += 2) {
                Vec3 inA = baseA.add(lateral.scale(gap * side)).add(0, 0.04, 0);
                Vec3 inB = baseB.add(lateral.scale(gap * side)).add(0, 0.04, 0);
                Vec3 outA = inA.add(lateral.scale(width * side));
                Vec3 outB = inB.add(lateral.scale(width * side));
                // The plate tilts up toward its outer edge.
                double rake = 0.16 * open * shut;
                FxGeometry.quadFace(fog, cam, inA.x, inA.y, inA.z, inB.x, inB.y, inB.z,
                        outB.x, outB.y + rake, outB.z, outA.x, outA.y + rake, outA.z,
                        SPLIT_DARK, 0.92f * shut * fade);
                // The exposed lip along the plate's inner edge.
                FxGeometry.wall(fog, cam, inA, inB, (float) (lip * open * shut),
                        GLOOM, SPLIT_DARK, 0.9f * shut * fade, 0.55f * shut * fade);
            }
        }
    }
}
