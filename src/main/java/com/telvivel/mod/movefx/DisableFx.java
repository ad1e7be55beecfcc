package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <strong>Disable</strong> &mdash; an iron padlock forms in front of the caster, glides to the
 * target and snaps shut, then a chain is laid round the target's body and pulled taut while the
 * lock hangs and sways beside it.
 */
final class DisableFx extends AbstractMoveFx {

    private static final int IRON_BLACK = 0xFF0E1013; // darkest shade of the case, shackle and links

    // ==== iron and key palette ====
    private static final int IRON = 0xFF2E343A;       // case body & chain links
    private static final int IRON_EDGE = 0xFF585F66;  // shackle & lid plate
    private static final int KEY_BLUE = 0xFF4FA8FF;   // cool blue glow: scribed edges / chain / rings
    private static final int KEY_PALE = 0xFFBFE4FF;   // bright keyhole & flash highlights

    // ------------------------------------------------------------------ phase timeline
    // Nominal beats for a 44-tick effect, scaled to the actual duration by beat().
    private static final int NOMINAL = 44;       // effect ticks at full duration
    private static final int CASE_N = 6;
    private static final int SHACKLE_N = 11;
    private static final int FORM_N = 14;        // lock fully formed
    private static final int SHUT_N = 26;        // lock snaps shut
    private static final int WRAP_END_N = 33;    // chain fully in place, round & round
    private static final int TAUT_N = 34;
    private static final int HANG_N = 36;        // idle chinks start (then it hangs disabled)

    // ---- the chain: links round the body ----
    private static final int LINKS = 14;
    private static final int LINK_SEGS = 3;
    private static final int LINK_SIDES = 4;
    private static final int SHACKLE_SEGS = 9;
    private static final int SHACKLE_SIDES = 5;

    // ---- case body ----
    private static final int CASE_SEED = 4300;        // noise seed for the case body

    // ---- geometry ----
    private static final double SHACKLE_OPEN = 1.25;  // shackle swing angle when open, in radians

    private static final double TAUT_DRAW = 0.12;    // how far the loop shrinks when pulled taut
    private static final int TAUT_PULL_N = 3;        // draw tightens over this many nominal ticks
    private static final int[][] CASE_EDGES = {       // the 12 edges of the case box
            {0, 1}, {2, 3}, {4, 5}, {6, 7},
            {0, 2}, {1, 3}, {4, 6}, {5, 7},
            {0, 4}, {1, 5}, {2, 6}, {3, 7}
    };

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Vec3 aim;                                  // horizontal toward the rival
    private final int tautTicks;
    private final int caseTick, shackleTick, formEnd, shutTick, wrapEnd, tautTick, hangTick;

    // ---- state ----
    private float clickFlash;        // 1 at the shackle's click, decaying
    private float snapFlash;         // 1 when the chain pulls taut, decaying
    private float sway;              // 0..1 once locked; decays so the hang drifts into stillness
    private boolean shut, pulled;
    private int laid;                // links laid so far, for per-link chink cues

    DisableFx(Vec3 origin, Entity target, Vec3 snapshotPos,
              float strength, int durationTicks) {
        super(origin, target, snapshotPos, strength, durationTicks);

        Vec3 d = targetCenter.subtract(origin);
        // If the target is straight above or below the origin, the horizontal aim has no length,
        // so it falls back to +x rather than normalizing a zero vector.
        this.aim = (d.x * d.x + d.z * d.z > 1e-6)
                ? new Vec3(d.x, 0, d.z).normalize()
                : new Vec3(1, 0, 0);

        // The pull length scales with duration like the beats but is floored at 2 ticks so the
        // ease never divides by less than 2. For example, 22 ticks gives round(1.5) = 2.
        this.tautTicks = Math.max(2, Math.round(TAUT_PULL_N * duration / (float) NOMINAL));
        this.caseTick = beat(CASE_N);
        // Each floor below is based on the previous tick, so the phases stay in order even when
        // rounding squeezes them. For 22 ticks: case 3, shackle max(5, 6) = 6, form max(8, 7) = 8,
        // shut max(14, 13) = 14.
        this.shackleTick = Math.max(caseTick + 2, beat(SHACKLE_N));
        this.formEnd = Math.max(shackleTick + 2, beat(FORM_N));
        this.shutTick = Math.max(formEnd + 6, beat(SHUT_N));
        // Each phase keeps a minimum number of ticks after the previous one, even on a
        // short effect.
        this.wrapEnd = Math.max(shutTick + 5, beat(WRAP_END_N));
        this.tautTick = Math.max(wrapEnd + 1, beat(TAUT_N));
        this.hangTick = Math.max(tautTick + 1, beat(HANG_N));
    }

    /** Map a nominal beat onto this effect's (possibly scaled) duration. */
    private int beat(int nominal) {
        // The result is floored at 1 because tick 0 is never acted on. For 88 ticks, beat(6) = 12;
        // for 22 ticks, beat(6) = 3.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // =================================================================== geometry helpers

    /** The target's mean box size, floored at 0.9. */
    private double bodyW() {
        return Math.max(0.9, targetBox.getSize());
    }

    /** Iron's size grows with the body &mdash; a big body gets a proportionally big lockbox. */
    private double lockLen() {
        return Math.max(0.4, bodyW() * 0.45);
    }

    /** Horizontal, perpendicular to the aim &times; up. */
    private Vec3 side() {
        Vec3 s = aim.cross(UP);
        // Aim is horizontal and unit length, so the cross product with UP is normally unit length
        // too. The guard covers only a degenerate aim.
        return s.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    /** Where the lock forms: 30% down from the top of the target's box, set back toward the
     *  caster by one and a half body widths. */
    private Vec3 formPoint() {
        double y = targetBox.maxY - targetBox.getYsize() * 0.3;
        return new Vec3(impactPoint.x, y, impactPoint.z)
                .subtract(aim.scale(bodyW() * 1.5));
    }

    /** Where the lock settles once shut, just in front of the target at torso height. */
    private Vec3 restPoint() {
        double len = lockLen();
        // Hang below the chain line, but never lower than the lock's own size above the feet.
        double hang = targetBox.minY + targetBox.getYsize() * 0.45 - len * 0.4;
        // Whichever is higher wins. For a 1.8-tall box with lockLen 0.4, the hang height is minY +
        // 0.81 - 0.16 = minY + 0.65, and the floor is minY + 0.3.
        double y = Math.max(targetBox.minY + len * 0.75, hang);
        return new Vec3(impactPoint.x, y, impactPoint.z)
                .subtract(aim.scale(len * 0.55));
    }

    /** Where the lock sits at effect time {@code t}: bobbing at the form point, gliding to the
     *  rest point, then hanging there with a decaying sideways sway. */
    private Vec3 lockAt(float t) {
        Vec3 form = formPoint();
        Vec3 rest = restPoint();
        Vec3 at;
        if (t <= formEnd) {
            at = form.add(0, Math.sin(t * 0.22) * lockLen() * 0.09, 0);   // gentle bob while forming
        } else if (t < shutTick) {
            // The divisor is floored at 1 so t == shutTick can't divide by zero when the phases
            // collapse.
            double k = ease((t - formEnd) / (double) Math.max(1, shutTick - formEnd));
            at = form.lerp(rest, k);                                      // glide from the form point to the hang
        } else {
            at = rest;                                                    // the held (and later idle) home
        }
        // once shut the lock sways sideways, fading out with sway
        if (t >= shutTick && sway > 0.01f) {
            at = at.add(side().scale(Math.sin((t - shutTick) * 0.42) * lockLen() * 0.16 * sway));
        }
        return at;
    }

    /** Corner {@code i} (bits: x, y, z sign) of the case box centred at {@code at}, turned to
     *  face along the side axis. */
    private Vec3 caseCorner(Vec3 at, double len, int i) {
        Vec3 s = side();
        double yaw = Math.atan2(s.z, s.x);
        double cy = Math.cos(yaw);
        double sy = Math.sin(yaw);
        // Bit 0 picks the x sign, bit 1 the y sign and bit 2 the z sign. The half-sizes 0.42 /
        // 0.34 / 0.16 match the solid body boulder, so the scribed outline fits the case.
        double x = ((i & 1) == 0 ? -1 : 1) * len * 0.42;
        double y = ((i & 2) == 0 ? -1 : 1) * len * 0.34;
        double z = ((i & 4) == 0 ? -1 : 1) * len * 0.16;
        // This is a yaw rotation of (x, z) about the vertical axis, so the box's long x side lies
        // along side().
        return at.add(x * cy - z * sy, y, x * sy + z * cy);
    }

    // =================================================================== motion ease

    private static double ease(double k) {
        // Smoothstep, clamped to [0, 1]. Its slope is zero at both ends, so glides start and stop
        // without a jerk.
        return k <= 0 ? 0 : k >= 1 ? 1 : k * k * (3 - 2 * k);
    }

    // =================================================================== timeline

    /** Shackle angle around its hinge: fully open until the last three ticks before
     *  shutTick, then easing shut, 0 once locked. */
    private double shackleOpen(float t) {
        if (t < shackleTick) {
            return SHACKLE_OPEN;
        }
        if (t >= shutTick) {
            return 0;
        }
        // k runs from 0 at shutTick - 3 to 1 at shutTick. Before that it clamps to 0, which keeps
        // the shackle fully open.
        double k = Math.min(1.0, Math.max(0, (t - (shutTick - 3)) / 3.0));
        return SHACKLE_OPEN * (1.0 - ease(k));
    }

    /** Loop radius factor: 1 until tautTick, then easing down by TAUT_DRAW over tautTicks. */
    private double draw(float t) {
        if (t < tautTick) {
            return 1.0;
        }
        // A tautTicks value of at least 2 keeps this finite. After the pull, the radius holds at 1
        // - TAUT_DRAW = 0.88.
        double k = Math.min(1.0, (t - tautTick) / (double) tautTicks);
        return 1.0 - TAUT_DRAW * ease(k);
    }

    /** Fraction of the chain laid: 0 until shutTick, rising to 1 at wrapEnd. */
    private float wrap(float t) {
        // The chain starts only after the lock is shut. wrap reaches 1 exactly at wrapEnd, and
        // this must line up with the LAY branch in onTick.
        if (t <= shutTick) {
            return 0;
        }
        return Math.min(1, (t - shutTick) / (float) Math.max(1, wrapEnd - shutTick));
    }

    /** A point on the chain loop at angle {@code a} and effect time {@code t}: radius from the
     *  pull, at 45% of the body height. */
    private Vec3 loopPoint(double a, float t) {
        double d = draw(t);
        // The loop is an ellipse sized to the box's x and z extents, so a non-square box gets a
        // fitted loop. A factor of 0.62 keeps it just outside the box.
        double rx = targetBox.getXsize() * 0.62 * d;
        double rz = targetBox.getZsize() * 0.62 * d;
        double y = targetBox.minY + targetBox.getYsize() * 0.45;
        return new Vec3(targetCenter.x + Math.cos(a) * rx, y,
                targetCenter.z + Math.sin(a) * rz);
    }

    /** Rodrigues' rotation of {@code p} about the unit axis {@code n} by {@code a} radians.
     *  Used to swing the shackle open. */
    private static Vec3 rot(Vec3 p, Vec3 n, double a) {
        // This returns early when the angle is zero. The caller relies on rot being skipped once
        // the shackle is shut.
        if (a == 0) {
            return p;
        }
        double c = Math.cos(a);
        double s = Math.sin(a);
        // The rotation is exact only if n is unit length. The caller always passes UP.
        return p.scale(c).add(n.cross(p).scale(s))
                .add(n.scale(n.dot(p) * (1 - c)));
    }

    // =================================================================== tick

    @Override
    protected void onTick() {
        // The decays run every tick before any phase logic, so a flash set later in the same tick
        // starts at its full value of 1.
        clickFlash *= 0.84f;
        snapFlash *= 0.86f;
        if (sway > 0) {
            sway *= 0.94f;
        }

        // The caster's opening pose and cast sounds.
        if (age == 1) {
            gatherSelf(0.5f);
            thrustSelf(2.0f);
            sound(source, SoundEvents.ANVIL_PLACE, 0.6f, 0.75f);
            sound(source, SoundEvents.CHAIN_PLACE, 0.5f, 0.6f);
        }

        // ---- FORM: the case and shackle take shape at the form point ----
        if (age <= formEnd) {
            // The gather strength ramps from 0.35 to 0.85 across the form phase.
            gatherSelf(0.35f + 0.5f * (age / (float) formEnd));
            Vec3 at = formPoint();
            if (age == caseTick) {
                sound(at, SoundEvents.NETHERITE_BLOCK_PLACE, 0.7f, 0.6f);
                sound(at, SoundEvents.ANVIL_PLACE, 0.5f, 0.55f);
            }
            if (age == shackleTick) {
                sound(at, SoundEvents.CHAIN_PLACE, 0.7f, 0.7f);       // shackle appears, thrown open
                sound(at, SoundEvents.METAL_BREAK, 0.45f, 0.7f);
            }
            if (age == formEnd) {
                sound(at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.55f, 0.6f);
                sound(at, SoundEvents.COPPER_BULB_TURN_ON, 0.5f, 0.6f);
            }
            // quiet rising chinks and motes while the lock forms
            if (age % 3 == 0) {
                // The chink pitch climbs 0.15 per beat as the lock forms.
                sound(at, SoundEvents.CHAIN_PLACE, 0.25f, 0.6f + age * 0.05f);
                mote(at.add(jitter(lockLen() * 0.6)), jitter(0.02), 10 + rnd.nextInt(5),
                        0.04f * scale, KEY_BLUE, IRON_EDGE, 0.002f, 0.94f);
            }
            // Each phase returns early, so only one of FORM or CLOSE runs per tick. Later phases
            // are reached only from shutTick on.
            return;
        }

        // ---- CLOSE: the lock glides to the target while the shackle swings shut ----
        if (age < shutTick) {
            braceSelf(0.35f);
            if (age % 4 == 0) {
                sound(lockAt(age), SoundEvents.CHAIN_HIT, 0.22f, 0.55f + rnd.nextFloat() * 0.2f);
            }
            // motes trail off the lock as it moves
            if (age % 3 == 0) {
                mote(lockAt(age).add(jitter(lockLen() * 0.35)), dir.scale(-0.02).add(jitter(0.015)),
                        9, 0.035f * scale, KEY_BLUE, IRON, 0.002f, 0.94f);
            }
            return;
        }

        // ---- LOCKDOWN: the shackle CLICKS shut ----
        if (!shut) {
            shut = true;
            clickFlash = 1;
            sway = 1;
            sound(lockAt(age), SoundEvents.IRON_DOOR_CLOSE, 1.0f, 0.7f);
            sound(lockAt(age), SoundEvents.ANVIL_LAND, 0.75f, 0.65f);
            sound(lockAt(age), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.8f, 0.5f);
            traumaNear(0.06f, 18);
            // a burst of sparks from the lock
            for (int i = 0; i < 12; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).normalize();
                mote(lockAt(age), out.scale(0.08 + rnd.nextDouble() * 0.1), 11 + rnd.nextInt(6),
                        0.045f * scale, KEY_PALE, KEY_BLUE, 0.006f, 0.93f);
            }
        }

        // ---- LAY: the chain is laid round the body link by link ----
        if (age <= wrapEnd) {
            // A link cue fires only when the rounded link count changes, so slow wraps don't
            // repeat a chink. The pitch rises 0.04 per link.
            int out = Math.round(LINKS * wrap(age));
            if (out != laid) {
                laid = out;
                // a chink per link laid, rising as the chain goes round
                sound(loopPoint(out * (Math.PI * 2 / LINKS), age),
                        SoundEvents.CHAIN_PLACE, 0.45f, 0.65f + out * 0.04f);
            }
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.CHAIN_HIT, 0.3f, 0.6f + rnd.nextFloat() * 0.25f);
            }
        }

        // ---- TAUT: the chain pulls tight round the target ----
        if (age >= tautTick && !pulled) {
            pulled = true;
            snapFlash = 1;
            // This re-kicks the sway to at least 0.8 so the lock visibly jolts with the pull even
            // after it has decayed.
            sway = Math.max(sway, 0.8f);
            strikeTarget(0.5f, React.SNAP);
            traumaNear(0.1f, 20);
            sound(targetCenter, SoundEvents.CHAIN_HIT, 0.9f, 0.5f);
            sound(targetCenter, SoundEvents.METAL_BREAK, 0.6f, 0.6f);
            sound(targetCenter, SoundEvents.SHIELD_BLOCK, 0.5f, 0.55f);
            // sparks fly out radially from the loop
            for (int i = 0; i < 16; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = loopPoint(a, age);
                mote(at, at.subtract(targetCenter).normalize().scale(0.06)
                                .add(0, 0.03 + rnd.nextDouble() * 0.04, 0),
                        12 + rnd.nextInt(6), 0.04f * scale, KEY_PALE, IRON_EDGE, 0.004f, 0.94f);
            }
        }

        // idle chinks while the lock hangs
        if (age >= hangTick && age % 6 == 0) {
            sound(lockAt(age), SoundEvents.CHAIN_HIT, 0.18f, 0.5f + rnd.nextFloat() * 0.15f);
        }
    }

    // =================================================================== render

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up, float t) {
        // Nothing is drawn before tick 1, which is where the scribe begins.
        if (t < 1f) {
            return;
        }
        Vec3 at = lockAt(t);
        float len = (float) lockLen();

        // ---- the case outline, scribed edge by edge before the solid case appears ----
        drawScribe(buf, cam, at, len, t);

        // ---- the keyhole glow, fading in with the case body ----
        float build = Math.min(1f, Math.max(0f, (t - caseTick) / 4f));
        if (build <= 0.02f) {
            return;
        }
        // The keyhole is fully lit through the glide. After the shut it fades linearly to 0 over
        // two ticks.
        float key = (t < shutTick ? 1f : Math.max(0f, 1f - (t - shutTick) / 2f)) * build;   // fades out over two ticks after the shut
        if (key > 0.01f) {
            // keyhole disc on the face toward the caster
            Vec3 face = at.subtract(aim.scale(len * 0.16));
            Vec3 look = aim.scale(-1);
            FxGeometry.disc(buf, cam, face, look, len * 0.11f, 10,
                    KEY_PALE, KEY_BLUE, 0.85f * key * fade, 0.25f * key * fade);
            // the keyhole slot hanging below it
            FxGeometry.shard(buf, cam, face.subtract(0, len * 0.04, 0),
                    face.subtract(0, len * 0.30, 0), len * 0.055f, KEY_BLUE, KEY_PALE, 0.7f * key * fade);
            // a bright line along the slot
            FxGeometry.segment(buf, cam, right, up, face,
                    face.subtract(0, len * 0.30, 0), len * 0.05f, KEY_PALE, 0.5f * key * fade);
        }

        if (clickFlash > 0.04f) {
            // the click: a bright shackle flash and an expanding ring
            shackle(buf, cam, at, t, len * 0.045f, KEY_PALE, KEY_BLUE, 0.8f * clickFlash * fade);
            MoveFxDraw.camRing(buf, cam, right, up, at, len * (0.6f + (1f - clickFlash) * 1.8f), len * 0.06f,
                    KEY_BLUE, 0.55f * clickFlash * fade, 22);
        }

        // ---- the chain laid so far, brightening when it pulls taut ----
        float w = wrap(t);
        if (w > 0.01f) {
            // At least one segment is drawn once the wrap passes 1%, so the chain appears at once
            // instead of after a rounding step.
            int out = Math.max(1, Math.round(LINKS * w));
            Vec3 prev = loopPoint(0, t);
            for (int i = 1; i <= out; i++) {
                Vec3 next = loopPoint(i * (Math.PI * 2 / LINKS), t);
                FxGeometry.segment(buf, cam, right, up, prev, next, len * 0.035f, KEY_BLUE,
                        (0.2f + 0.55f * snapFlash) * fade);
                prev = next;
            }
        }

        // ---- TAUT: a shrinking ground ring and one bright link running round the loop ----
        if (t >= tautTick && t <= tautTick + tautTicks + 1) {
            float p = Math.max(0, Math.min(1, (t - tautTick) / (float) tautTicks));
            Vec3 g = ground();
            FxGeometry.ring(buf, cam, g.x, g.y + 0.05, g.z,
                    (float) (bodyW() * (0.5 - 0.3 * p)), (float) (bodyW() * 0.1), KEY_BLUE,
                    0.45f * (1 - p * 0.35f) * fade, 24);
            // The bright link steps round the loop one link slot at a time as p goes from 0 to 1.
            double a = Math.floor(p * LINKS) * (Math.PI * 2 / LINKS);
            FxGeometry.segment(buf, cam, right, up, loopPoint(a, t), loopPoint(a + (Math.PI * 2) / LINKS, t),
                    len * 0.09f, KEY_PALE, 0.9f * fade);
        }
    }

    /**
     * Scribes the case's twelve edges one by one between tick 1 and caseTick, then fades the
     * outline out.
     */
    private void drawScribe(VertexConsumer buf, Vec3 cam, Vec3 at, float len, float t) {
        // k reaches 1 at caseTick, with the divisor floored at 1. Past 1 the outline fades, at 0.9
        // alpha per unit of k.
        float k = (t - 1) / (float) Math.max(1, caseTick - 1);
        if (k <= 0) {
            return;
        }
        // Edges are drawn in CASE_EDGES order, four x edges first, so the box is scribed one edge
        // at a time.
        int drawn = Math.min(CASE_EDGES.length, Math.round(CASE_EDGES.length * k));
        if (drawn <= 0) {
            return;
        }
        float a = (k <= 1 ? 0.55f : Math.max(0f, 0.55f - (k - 1f) * 0.9f)) * fade;
        if (a <= 0.02f) {
            return;
        }
        float bar = len * 0.02f;
        for (int i = 0; i < drawn; i++) {
            Vec3 p0 = caseCorner(at, len, CASE_EDGES[i][0]);
            Vec3 p1 = caseCorner(at, len, CASE_EDGES[i][1]);
            FxGeometry.cylinder(buf, cam, p0, p1, bar, bar, 4, KEY_BLUE, KEY_PALE, a, a * 0.7f);
        }
    }

    @Override
    protected void renderDark(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up, float t) {
        // The solid case starts at caseTick, matching the end of the scribe and the keyhole build
        // in renderCore.
        if (fade <= 0.02f || t < caseTick) {
            return;
        }
        Vec3 at = lockAt(t);
        float len = (float) lockLen();
        float alpha = 0.95f * fade;

        // The solid case body and its lid plate grow in over four ticks.
        float body = Math.min(1f, (t - caseTick) / 4f);
        if (body <= 0.02f) {
            return;
        }
        Vec3 s = side();
        double yaw = Math.atan2(s.z, s.x);
        // The body half-sizes match caseCorner's 0.42 / 0.34 / 0.16, so the scribed edges sit on
        // the solid body.
        FxGeometry.boulder(buf, cam, at, len * 0.42f * body, len * 0.34f * body, len * 0.16f * body,
                0.03f, CASE_SEED, yaw, IRON, IRON_BLACK, alpha);
        FxGeometry.boulder(buf, cam, at.add(0, len * 0.36 * body, 0), len * 0.2f * body, len * 0.08f * body,
                len * 0.13f * body, 0.02f, 4307L, yaw, IRON_EDGE, IRON_BLACK, alpha);

        // the shackle bow over the lid, once it has appeared
        if (t >= shackleTick) {
            shackle(buf, cam, at, t, len * 0.075f, IRON_EDGE, IRON_BLACK, alpha);
        }

        // ---- the chain links round the body, darkening as the chain pulls taut ----
        float w = wrap(t);
        if (w > 0.01f) {
            int out = Math.max(1, Math.round(LINKS * w));
            double step = (Math.PI * 2) / LINKS;
            for (int i = 0; i < out; i++) {
                double a = i * step;
                Vec3 centre = loopPoint(a, t);
                Vec3 ahead = loopPoint(a + step * 0.5, t);
                Vec3 behind = loopPoint(a - step * 0.5, t);
                Vec3 along = ahead.subtract(behind);   // this link's own tangent
                // A zero tangent would break the cross product, so the effect direction stands in.
                along = along.lengthSqr() < 1e-6 ? dir : along.normalize();
                // alternate the stand-up axis so neighbours interlock instead of lying flat
                Vec3 flat = (i % 2 == 0 ? UP : centre.subtract(targetCenter).normalize()).cross(along);
                flat = flat.lengthSqr() < 1e-6 ? UP : flat.normalize();
                // The gap is a full link pitch, twice the half-step chord, so adjacent links
                // overlap slightly at 0.52 half-length.
                double gap = centre.distanceTo(ahead) * 2;
                // The colour fraction runs 0 before the pull to 1 at full draw, so the links
                // darken as the chain tightens.
                int lit = FxGeometry.lerpColor(IRON, IRON_BLACK, (float) ((1.0 - draw(t)) / TAUT_DRAW));
                link(buf, cam, centre, along, flat, (float) (gap * 0.52), (float) (gap * 0.38),
                        (float) (gap * 0.1), lit, IRON_BLACK, alpha);
            }
        }

    }

    /** The padlock shackle: a half-circle bow over the case, swung about its hinge by
     *  {@link #shackleOpen(float)}. */
    private void shackle(VertexConsumer buf, Vec3 cam, Vec3 at, float t, float bar, int color, int dark, float alpha) {
        float len = (float) lockLen();
        Vec3 s = side();
        Vec3 hinge = at.add(s.scale(-len * 0.26)).add(0, len * 0.40, 0);
        double open = shackleOpen(t);
        // the bow sweeps from the hinge side over the lid to the other side
        double radius = len * 0.26;
        Vec3 centre = at.add(0, len * 0.40, 0);
        Vec3 prev = null;
        for (int i = 0; i <= SHACKLE_SEGS; i++) {
            // i runs from 0 to SHACKLE_SEGS, giving SHACKLE_SEGS + 1 points and that many
            // cylinders along a half circle.
            double a = Math.PI * i / SHACKLE_SEGS;   // arc over the top of the case
            Vec3 p = centre.add(s.scale(-Math.cos(a) * radius)).add(0, Math.sin(a) * radius, 0);
            if (open != 0) {
                // The rotation grows along the bow, from 0 at the hinge end to the full angle at
                // the free end, so the bow swings like a hinged shackle.
                p = hinge.add(rot(p.subtract(hinge), UP, open * (i / (double) SHACKLE_SEGS)));
            }
            if (prev != null) {
                FxGeometry.cylinder(buf, cam, prev, p, bar, bar, SHACKLE_SIDES, color, dark, alpha, alpha * 0.85f);
            }
            prev = p;
        }
    }

    // --------------------------------------------------------------- links

    /** A chain link: a flattened hexagonal loop in the along/flat plane with a stud bar across
     *  its middle. */
    private static void link(VertexConsumer buf, Vec3 cam, Vec3 centre, Vec3 along, Vec3 flat,
                             float halfLong, float halfShort, float bar, int color, int dark, float alpha) {
        // the link's outline
        Vec3 prev = centre.add(along.scale(halfLong));
        // Six 60° steps close the hexagon back on its starting vertex at angle 0.
        for (int i = 1; i <= 6; i++) {
            double a = (Math.PI / 3) * i;
            Vec3 p = centre.add(along.scale(Math.cos(a) * halfLong)).add(flat.scale(Math.sin(a) * halfShort));
            FxGeometry.cylinder(buf, cam, prev, p, bar, bar, LINK_SIDES, color, dark, alpha, alpha * 0.8f);
            prev = p;
        }
        // the stud bar across the middle
        FxGeometry.cylinder(buf, cam, centre.subtract(flat.scale(halfShort)),
                centre.add(flat.scale(halfShort)), bar, bar, LINK_SIDES, color, dark, alpha, alpha * 0.8f);
    }

}
