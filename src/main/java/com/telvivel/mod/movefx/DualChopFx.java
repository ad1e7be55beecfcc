package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * {@code dual_chop}: a two-cut melee move. The caster sets his stance, winds up with a quick close,
 * then lands a lead chop followed by a second draw-cut. Each cut opens a hanging seam on the target,
 * which is only damaged on impact through {@link AbstractMoveFx#strikeTarget}.
 */
final class DualChopFx extends AbstractMoveFx {

    // ---------------- palette ----------------
    /** Main violet body (#9B4BFF). */
    private static final int VIOLET = 0xFF9B4BFF;
    /** Deep shadow inside the violet body. */
    private static final int VIOLET_DEEP = 0xFF4A1C96;
    /** Tear-white: hot seam cores, glints and guide marks. */
    private static final int TEAR_WHITE = 0xFFFFF6E4;
    /** Dark wound colour: seam openings, drips and the foot scuff. */
    private static final int WOUND = 0xFF25092F;
    /** Dark grey-violet: impact smoke and opening rims. */
    private static final int HIDE = 0xFF3B2438;
    /** Ground dust kicked up by footwork and impacts. */
    private static final int DUST = 0xFF6E6154;

    // ---------------- cadence (authored on the 48-frame reference, scaled) ----------------
    /** Reference length the nominal beats are authored against. */
    private static final int NOMINAL = 48;
    /** End of the set stance. */
    private static final int SET_END = 12;
    /** End of the quick closing wind. */
    private static final int CLOSE_END = 20;
    /** Nominal ticks of the lead chop and of the second cut. */
    private static final int CHOP_ONE_NOMINAL = 23;
    private static final int CHOP_TWO_NOMINAL = 29;
    /** Both cuts fall within this fraction of the duration. */
    private static final float CONTACT_MIN = 0.46F, CONTACT_MAX = 0.62F;

    // Gesture relationships are expressed as frame offsets from the scaled events.
    /** The off-hand jab fires this many ticks before the second cut. */
    private static final int JAB_LAG = 3;
    /** Minimum gap in ticks between the two cuts. */
    private static final int CHOP_GAP_MIN = 4;

    /** Two guide lines drawn ahead of the caster before the first cut. */
    private static final int SCORE_LINES = 2;
    private static final float SCORE_LEAD = 0.85F;
    private static final float SCORE_SPREAD = 0.34F;
    private static final float SCORE_RUN = 0.72F;

    // ---------------- wounds and edge ----------------
    /** The seam hangs in world space and fades over ~1.3 s. */
    private static final float SEAM_TICKS = 26f;
    private static final float SEAM_SPAN = 0.62F;     // fraction of the target's larger box side spanned by the seam
    private static final float KEEN_TICKS = 7f;       // brief flash after each chop
    private static final long EDGE_WINDOW_MS = 240L;
    private static final int CHIPS_PER_CHOP = 11;
    private static final int CHIP_LIFE = 34;          // minimum chip lifetime in ticks
    private static final double CHIP_GRAVITY = 0.03;
    private static final double CHIP_DRAG = 0.945;

    private static final double NO_REST = Double.NEGATIVE_INFINITY;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ---------------- actor ----------------
    private final Entity user;
    private final int closeEnd, setEnd;
    private final int chopOne, chopTwo;
    private final int jabAt;
    private final int leadSide;   // ±1; the chop arm (lead)
    // ---------------- particle state ----------------
    private static final class Seam {
        Vec3 offset;  // relative to the target centre
        Vec3 along;   // unit direction of the cut
        int born;
    }

    private static final class Chip {
        Vec3 pos, vel, axis, roll;
        double rest = NO_REST; // floor height under this shard; computed lazily on its first fall
        float len;
        int age, life;
    }

    private final List<Seam> seams = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();
    private float sight, edge;     // score power, edge power
    private int keenAt = -1;
    private boolean scuffed, closing, cutOne, cutTwo;
    private Vec3 scuffAt;

    DualChopFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;

        contactMove();

        int min = (int) Math.ceil(duration * CONTACT_MIN);
        int max = (int) Math.floor(duration * CONTACT_MAX);
        // Clamped into [min, max - CHOP_GAP_MIN] so the second cut still has room for its gap; the
        // lower bound wins if the window is narrower than the gap. With duration 48: min =
        // ceil(22.08) = 23, max = floor(29.76) = 29, beat(23) = 23, so chopOne = 23.
        chopOne = Math.max(min, Math.min(max - CHOP_GAP_MIN, beat(CHOP_ONE_NOMINAL)));
        // The second cut follows the first by a readable gap, within the contact window.
        chopTwo = Math.min(max, Math.max(chopOne + CHOP_GAP_MIN, beat(CHOP_TWO_NOMINAL)));
        // The jab never lands on or before the first cut's tick; with chopOne 23 and chopTwo 29 it
        // fires at 26, but if the cuts are only 4 apart it sits 3 ticks before the second.
        jabAt = Math.max(chopOne + 1, chopTwo - JAB_LAG);

        // Set and close phases end before the first chop.
        setEnd = Math.max(2, Math.min(chopOne - 6, beat(SET_END)));
        // Close always ends after the set and at least one tick before the first chop, so the
        // phase machine hands over before chop() resets sight and edge.
        closeEnd = Math.max(setEnd + 1, Math.min(chopOne - 1, beat(CLOSE_END)));
        // Derived only from duration and chopOne, so every instance with the same timing leads
        // with the same arm; duration 48 with chopOne 23 gives an odd sum and a lead of -1.
        leadSide = ((duration + chopOne) & 1) == 0 ? 1 : -1; // lead side follows the timing parity
    }

    /** Scale a 48-frame nominal beat onto this variant's duration, rounding half-up. */
    private int beat(int nominalTick) {
        // Multiplies before dividing as float to keep the fraction; e.g. nominal 23 on duration 30
        // is 14.375, which rounds to 14. Never returns less than 1, so no beat falls on tick 0.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL));
    }

    // ---------------- geometry helpers ----------------
    private static float clamp01(float f) {
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    /** The caster's posed box, else his drawn box, else a box around the source. */
    private AABB body() {
        AABB pose = posedUserBox();
        if (pose != null) return pose;
        if (user != null && !user.isRemoved()) return drawnBox(user);
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /** Longest side of the caster's box, used as the effect scale. */
    private double reach() {
        AABB b = body();
        double s = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // Falls back to 1 block when the box is degenerate, so every size derived from reach stays
        // non-zero.
        return s > 1e-3 ? s : 1.0;
    }

    private Vec3 flatAim() {
        Vec3 h = new Vec3(dir.x, 0, dir.z);
        // A straight-up or straight-down aim has no horizontal part; +X is used so later
        // normalize() never sees a zero vector.
        return h.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : h.normalize();
    }

    private Vec3 flatSide() {
        Vec3 p = flatAim().cross(UP);
        // Same guard as flatAim: the cross product with UP is zero only if the aim is vertical,
        // which flatAim already excludes, but the check keeps normalize() safe.
        return p.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : p.normalize();
    }

    /** The arm on his line this beat: the lead chop, then the following draw-cut. */
    private int cuttingSide() {
        // Reads cutTwo, so the draw-cut arm takes over from the very tick of the second chop
        // onwards.
        return cutTwo ? -leadSide : leadSide;
    }

    /** Point on the front face of the caster's box, at its centre height. */
    private Vec3 front() {
        AABB b = body();
        // Uses the X extent as the half-depth for every aim direction, so the point only sits
        // exactly on the face when the box is square in X and Z.
        return b.getCenter().add(flatAim().scale(b.getXsize() * 0.5));
    }

    /** A world point nudged to its terrain or surface floor, so grounded effects never start halfway down a slope. */
    private Vec3 floorUnder(Vec3 p) {
        // casterGround().y is the fallback height passed in case no surface is found under (x, z).
        return new Vec3(p.x, surfaceUnder(p.x, p.z, casterGround().y), p.z);
    }

    private Vec3 setFoot() {
        Vec3 measured = leadFoot(null);
        if (measured != null) return measured;
        AABB b = body();
        // Used only when no measured foot exists: about a third of the box width forward and a
        // fifth sideways toward the lead arm.
        return casterGround().add(flatAim().scale(b.getXsize() * 0.34)).add(flatSide().scale(b.getXsize() * 0.20 * leadSide));
    }

    // ---------------- tick ----------------
    private Vec3 seamAt(Seam s) {
        return targetCenter.add(s.offset);
    }

    @Override
    protected void onTick() {
        // ---- phase machine ----
        if (age <= setEnd) {
            set();
        } else if (age <= closeEnd) {
            close();
        }

        // Fired once on tick 1 with the whole duration, so the rig gesture spans the full move
        // rather than individual beats.
        if (age == 1 && user != null) {
            // Start the lead punch gesture on the first tick.
            RigGestures.punch(user.getId(), leadSide, duration, targetId());
        }

        // ---- the two cuts ----
        if (age == chopOne && !cutOne) {
            cutOne = true;
            chop(1.0F, React.SPIN, 0.55);
        }
        if (age == jabAt && user != null) {
            // Off-hand jab just before the second cut.
            RigGestures.jab(user.getId(), -leadSide, targetId());
        }
        if (age == chopTwo && !cutTwo) {
            cutTwo = true;
            // Second cut hits harder (1.25 vs 1.0) and rolls its seam the opposite way from the
            // first.
            chop(1.25F, React.CRUMPLE, -0.70);
        }

        // ---- after-mark ----
        if (cutOne) {
            // Decays edge by 12% per tick once the first cut has landed; from 1.0 it drops below
            // drawEdge's 0.04 cutoff after about 26 ticks.
            edge *= 0.88F;
            weep();
        }

        advanceChips();
    }

    /** Phase 1 — the set: motes drawn toward the guiding hand, and a foot scuffing the ground. */
    private void set() {
        // Ramps sight to a cap of 0.4 over the set; close() then carries it to 1.0.
        sight = Math.min(0.4F, sight + 0.4F / setEnd);
        // The opening sounds play once, on the first set tick.
        if (!scuffed) {
            scuffed = true;
            sound(body().getCenter(), SoundEvents.ENDER_DRAGON_GROWL, 0.55F, 0.65F); // tension swell
            sound(body().getCenter(), SoundEvents.GRINDSTONE_USE, 0.6F, 0.6F);       // foot honing stone
        }
        // Motes drift from the body toward the main hand.
        Vec3 pull = mainHand(front());
        for (int i = 0; i < 2; i++) {
            Vec3 o = onCasterBody();
            Vec3 toward = pull.subtract(o);
            // Skips a mote that would start on the hand itself, since its direction cannot be
            // normalized.
            if (toward.lengthSqr() < 1e-4) continue;
            mote(o, toward.normalize().scale(0.055 + rnd.nextDouble() * 0.04),
                    12 + rnd.nextInt(6), 0.045F * scale, VIOLET, TEAR_WHITE, 0F, 0.94F);
        }
        // Dust puffs on the real floor under the lead foot.
        Vec3 foot = floorUnder(setFoot());
        // Recorded every set tick so the dark scuff disc sits under the last foot position.
        scuffAt = foot;
        if (age % 3 == 0) {
            sound(foot, SoundEvents.GRAVEL_HIT, 0.32F, 0.55F + rnd.nextFloat() * 0.12F);
            Vec3 drag = flatAim().scale(-0.06);
            puff(foot.add(jitter(0.12)).add(0, 0.04, 0), drag.add(0, 0.03, 0),
                    20 + rnd.nextInt(8), 0.20F, 0.03F, DUST, 0.26F, 0.0022F, 0.93F);
        }
    }

    /** Phase 2 — the quick closing wind: sparks at the hand and dust under the foot. */
    private void close() {
        // Divisor floored at 2 so a one-tick close never divides by a tiny span.
        sight = Math.min(1.0F, sight + 0.6F / Math.max(2, closeEnd - setEnd));
        edge = Math.min(1.0F, edge + 0.22F);
        if (!closing) {
            closing = true;
            sound(body().getCenter(), SoundEvents.ENDER_DRAGON_FLAP, 0.55F, 1.45F); // thin spark on the raised arm
            sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.6F, 0.6F); // blade to open guard
        }
        Vec3 hand = mainHand(front());
        // A brief edge line follows the closing hand; the seam opens only on contact.
        if (age % 2 == 0) {
            mote(hand.add(jitter(0.16 * scale)), flatAim().scale(0.05).add(jitter(0.02)),
                    10, 0.045F * scale, VIOLET, TEAR_WHITE, 0F, 0.93F);
        }
        // Dust under the lead foot every tick of the wind.
        Vec3 foot = floorUnder(setFoot());
        Vec3 drag = flatAim().scale(-0.045);
        puff(foot.add(jitter(0.16)).add(0, 0.04, 0), drag.add(0, 0.03, 0),
                18 + rnd.nextInt(8), 0.22F, 0.032F, DUST, 0.24F, 0.0018F, 0.94F);
    }

    /** A chop lands: opens a seam on the target, strikes it and throws sparks, smoke, chips and dust. */
    private void chop(float power, React how, double rollRad) {
        // Landing a cut hides the guide lines, maxes the edge glow and restarts the keen flash
        // timer.
        sight = 0; edge = 1.0F; keenAt = age;

        Seam s = new Seam();
        // Stored relative to the target centre so the seam follows the target as it moves.
        s.offset = impactPoint.subtract(targetCenter);
        s.along = aroundAim(rollRad);               // the cut rolls around his own direction of attack
        s.born = age;
        seams.add(s);

        // Damage is applied here, on the chop tick, not when the gesture starts.
        strikeTarget(power, how); // impact: now, not the moment his shoulder moved
        traumaNear(0.30F + 0.28F * power, 28.0);

        // ---- sounds ----
        Vec3 at = seamAt(s);
        // cutTwo is already true during the second chop, so its bite and fracture are pitched
        // lower.
        sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.9F, cutTwo ? 0.7F : 0.95F);          // blade bite
        sound(at, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.75F, cutTwo ? 0.62F : 0.85F);    // crystal fracture
        sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7F, 0.75F);                     // recoil thump
        if (cutTwo) {
            sound(at, SoundEvents.ENDER_DRAGON_GROWL, 0.6F, 0.85F);                      // the draw's low coda
        }

        // ---- the glint: violet and white sparks along the wound, fading to deep violet ----
        for (int i = 0; i < 24; i++) {
            Vec3 along = s.along.scale((rnd.nextDouble() - 0.5) * 2.0); // full wound span
            Vec3 dirOut = along.add(dir.scale(0.35)).add(jitter(0.28)).normalize();
            mote(at.add(along.scale(seamHalf() * 0.6)),
                    dirOut.scale(0.16 + rnd.nextDouble() * 0.30).add(0, 0.09, 0),
                    15 + rnd.nextInt(11), 0.06F * scale, rnd.nextBoolean() ? VIOLET : TEAR_WHITE, VIOLET_DEEP, 0.028F, 0.94F);
        }

        // ---- dark smoke at the impact ----
        for (int i = 0; i < 8; i++) {
            puff(at.add(jitter(0.28)), dir.scale(0.045).add(0, 0.028, 0), 22 + rnd.nextInt(10), 0.28F, 0.042F,
                    HIDE, 0.32F, 0.0016F, 0.94F);
        }

        // ---- uneven splinters ----
        throwChips(at, CHIPS_PER_CHOP);

        // ---- ground dust ring under the impact ----
        Vec3 g = groundAt(at.x, at.z);
        for (int i = 0; i < 9; i++) {
            double theta = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 flat = new Vec3(Math.cos(theta), 0, Math.sin(theta));
            puff(g.add(flat.scale(0.30 + rnd.nextDouble() * 0.5)).add(0, 0.05, 0),
                    flat.scale(0.06 + rnd.nextDouble() * 0.05).add(0, 0.025, 0),
                    24 + rnd.nextInt(10), 0.30F, 0.046F, DUST, 0.28F, 0.0018F, 0.94F);
        }
    }

    private double seamHalf() {
        AABB bb = posedTargetBox();
        if (bb == null) bb = targetBox;
        double s = Math.max(bb.getXsize(), bb.getYsize());
        // Half the seam length: e.g. a box 0.6 wide and 1.8 tall gives 1.8 * 0.62 * 0.5 = 0.558.
        return (s > 1e-3 ? s : 1.0) * SEAM_SPAN * 0.5;
    }

    /** Every third tick a drip falls from the wounded target. */
    private void weep() {
        // Drips only every third tick, only after a seam exists, and never after a miss.
        if (age % 3 != 0 || seams.isEmpty() || missed) return;
        mote(onTargetBody(), new Vec3(0, -0.025, 0).add(jitter(0.015)),
                18, 0.035F * scale, VIOLET, WOUND, 0.016F, 0.96F);
    }

    /** Gravity chips: a few shards thrown out around the cut, tumbling and eventually settling. */
    private void throwChips(Vec3 at, int count) {
        for (int i = 0; i < count; i++) {
            Chip c = new Chip();
            c.pos = at.add(jitter(0.22));
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(dir.scale(0.30))
                    .add(jitter(0.25)).normalize();

            c.vel = out.scale(0.14 + rnd.nextDouble() * 0.20).add(0, 0.16 + rnd.nextDouble() * 0.14, 0);
            c.axis = out;
            c.roll = jitter(1.0).normalize();
            c.len = (float) (reach() * (0.030 + rnd.nextDouble() * 0.035));
            // Chips live 34 to 43 ticks.
            c.life = CHIP_LIFE + rnd.nextInt(10);
            chips.add(c);
        }
    }

    private void advanceChips() {
        Iterator<Chip> it = chips.iterator();
        while (it.hasNext()) {
            Chip c = it.next();
            c.vel = c.vel.add(0, -CHIP_GRAVITY, 0).scale(CHIP_DRAG);
            // Sample the floor once, when the shard starts falling.
            if (c.rest == NO_REST && c.vel.y < 0) {
                c.rest = surfaceUnder(c.pos.x, c.pos.z, targetBox.minY);
            }
            c.pos = c.pos.add(c.vel);
            // Before the floor is sampled rest is NO_REST, so a rising chip never snaps to the
            // ground.
            if (c.rest != NO_REST && c.pos.y < c.rest + 0.04) {
                // Land on the sampled surface, kill the vertical speed and slide with friction.
                c.pos = new Vec3(c.pos.x, c.rest + 0.04, c.pos.z);
                // Landing keeps 38% of horizontal speed each tick it stays on the floor, so
                // grounded chips skid to a stop.
                c.vel = new Vec3(c.vel.x * 0.38, 0, c.vel.z * 0.38);
                if (c.vel.lengthSqr() > 1e-5) c.axis = c.vel.normalize();
            } else if (c.vel.lengthSqr() > 1e-5) {
                c.axis = c.vel.normalize(); // keep the shard pointing where it flies
            }
            // Removal goes through the iterator so the list can shrink during the loop.
            if (++c.age >= c.life) it.remove();
        }
    }

    private int targetId() {
        Entity t = targetEntity();
        return t == null ? -1 : t.getId();
    }

    @Override
    protected void onMissed() {
        // Clearing seams also turns off weep, drawSeams, drawKeen and drawOpenings, which all
        // return early on an empty list.
        seams.clear(); // nothing was struck: no wound hangs in the air
        keenAt = -1;
    }

    // ---------------- core pass ----------------
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float seconds) {
        // Skips all drawing once the effect has almost faded out.
        if (fade <= 0.03F) return;
        drawScore(buffer, cam, camLeft, camUp, seconds);
        drawEdge(buffer, cam, camLeft, camUp);
        drawSeams(buffer, cam, camLeft, camUp, seconds);
        drawKeen(buffer, cam, camLeft, camUp, seconds);
        drawChips(buffer, cam);
    }

    /**
     * Before the first cut: two guide lines run from beside the caster toward the strike point,
     * with a ring where they end.
     */
    private void drawScore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float seconds) {
        // Guide lines show only before the first cut; chop() also zeroes sight.
        if (sight <= 0.02F || cutOne) return;
        Vec3 nose = front();
        double r = reach();
        double depth = r * SCORE_LEAD;
        Vec3 strike = nose.add(dir.scale(depth));
        float a = 0.4F * sight * fade;
        for (int i = 0; i < SCORE_LINES; i++) {
            int side = i == 0 ? leadSide : -leadSide;          // lead line starts on his lead side
            // The two lines are lifted in opposite directions, one above and one below the front
            // point.
            double lift = (i == 0 ? 1 : -1) * r * SCORE_SPREAD * 0.42;
            Vec3 from = nose.add(flatSide().scale(side * r * SCORE_SPREAD)).add(0, lift, 0);
            Vec3 to = from.lerp(strike, SCORE_RUN);
            // violet stroke over a white-hot core
            FxGeometry.segment(buffer, cam, camLeft, camUp, from, to, (float) (r * 0.022), VIOLET, a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, from, to, (float) (r * 0.008), TEAR_WHITE, a * 0.75F);
        }
        // a fading violet ring where the guide lines end
        Vec3 mouth = nose.add(dir.scale(depth * SCORE_RUN));
        FxGeometry.ringDir(buffer, cam, mouth.x, mouth.y, mouth.z, dir, (float) (r * SCORE_SPREAD * 0.55),
                (float) (r * 0.026), VIOLET, 0.28F * sight * fade, 16);
    }

    /** Edge glow on the cutting hand; falls back to a disc and ring in front of the caster. */
    private void drawEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (edge <= 0.04F) return;
        double r = reach();
        float w = (float) (r * 0.055 * edge);
        float a = 0.7F * edge * fade;
        int lead = cuttingSide();
        // Try the cutting hand first, then the other hand, before the fixed fallback.
        if (edgeFlow(buffer, cam, camLeft, camUp, lead, EDGE_WINDOW_MS, w, VIOLET, TEAR_WHITE, a)) return;
        if (edgeFlow(buffer, cam, camLeft, camUp, -lead, EDGE_WINDOW_MS, w, VIOLET, TEAR_WHITE, a)) return;
        Vec3 anchor = front().add(dir.scale(r * 0.14));
        FxGeometry.disc(buffer, cam, anchor, dir, (float) (r * 0.34 * edge), 18, TEAR_WHITE, VIOLET, 0.30F * edge * fade, 0);
        FxGeometry.ringDir(buffer, cam, anchor.x, anchor.y, anchor.z, dir, (float) (r * 0.34 * edge),
                (float) (r * 0.030), VIOLET, 0.42F * edge * fade, 18);
    }

    /** The seams: a glowing line across each wound, with two tapered cones closing toward its middle. */
    private void drawSeams(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float seconds) {
        if (seams.isEmpty() || missed) return;
        double half = seamHalf();
        for (Seam s : seams) {
            // Compares render seconds with born ages in ticks, so SEAM_TICKS and KEEN_TICKS act as
            // tick counts here.
            float since = seconds - s.born;
            if (since < 0 || since >= SEAM_TICKS) continue;
            float k = clamp01(since / SEAM_TICKS);
            float a = (1.0F - k) * fade;
            Vec3 c = seamAt(s);
            // Offset against the aim direction so the seam sits toward the caster's side of the
            // target.
            Vec3 lift = dir.scale(-half * 0.10); // the mark floats in front of the target, on the camera side

            Vec3 p0 = c.add(s.along.scale(half)).add(lift);
            Vec3 p1 = c.subtract(s.along.scale(half)).add(lift);
            FxGeometry.segment(buffer, cam, camLeft, camUp, p0, p1,
                    (float) (half * 0.13 * (1.0F - k * 0.6F)), VIOLET, 0.55F * a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, p0, p1,
                    (float) (half * 0.045), TEAR_WHITE, 0.75F * a);
            Vec3 mid = c.add(lift);
            float thick = (float) (half * 0.075 * (1.0F - k * 0.55F));
            FxGeometry.cylinder(buffer, cam, p0, mid, 0, thick, 8, VIOLET, VIOLET_DEEP, 0, 0.34F * a);
            FxGeometry.cylinder(buffer, cam, p1, mid, 0, thick, 8, VIOLET, VIOLET_DEEP, 0, 0.34F * a);
        }
    }

    /** Keen flash: a brief four-point star and expanding ring over the latest seam. */
    private void drawKeen(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float seconds) {
        if (keenAt < 0 || missed || seams.isEmpty()) return;
        float since = seconds - keenAt;
        if (since < 0 || since >= KEEN_TICKS) return;
        float k = since / KEEN_TICKS;
        float a = (1.0F - k) * fade;
        double r = reach();
        // The flash sits on the newest seam only, pulled slightly back toward the caster.
        Vec3 at = seamAt(seams.get(seams.size() - 1)).subtract(dir.scale(r * 0.05));
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                (float) (r * 0.24 * (0.5F + k)), (float) (r * 0.05), 4, TEAR_WHITE, VIOLET, 0.45F * a,
                seconds * 0.2F);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, (float) (r * (0.18 + 0.6 * k)),
                (float) (r * 0.032 * (1.0F - k) + 0.01), VIOLET, 0.48F * a, 20);
    }

    /** Chip shards, fading out over their life. */
    private void drawChips(VertexConsumer buffer, Vec3 cam) {
        if (chips.isEmpty()) return;
        for (Chip c : chips) {
            // Age never reaches life while a chip is in the list, so t stays below 1 and the alpha
            // above 0 until removal.
            float t = (float) c.age / c.life;
            float a = (1.0F - t) * 0.85F * fade;
            if (a <= 0.02F) continue;
            Vec3 tip = c.pos.add(c.axis.scale(c.len));
            FxGeometry.shard(buffer, cam, c.pos, tip, c.len * 0.42F, c.roll, VIOLET_DEEP, VIOLET, a);
        }
    }

    // ---------------- dark pass ----------------
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float seconds) {
        if (fade <= 0.03F) return;
        drawScuff(fog, cam, seconds);
        drawOpenings(fog, cam, seconds);
    }

    /** Dark scuff disc under the lead foot, fading out after the set phase. */
    private void drawScuff(VertexConsumer fog, Vec3 cam, float seconds) {
        // Fades the scuff over the 24 ticks after the set ends, then stops drawing it.
        if (scuffAt == null || seconds > setEnd + 24F) return;
        float k = clamp01((seconds - setEnd) / 24F);
        float a = (1.0F - k) * 0.42F * fade;
        double r = reach();
        FxGeometry.disc(fog, cam, scuffAt.add(0, 0.02, 0), UP, (float) (r * 0.20), 12, WOUND, DUST, a, 0);
    }

    /**
     * Dark openings along each seam: a tapered dark cylinder from an inner radius of a quarter of
     * {@code rim} out to {@code rim}, widening shortly after the cut.
     */
    private void drawOpenings(VertexConsumer fog, Vec3 cam, float seconds) {
        if (seams.isEmpty() || missed) return;
        double half = seamHalf();
        for (Seam s : seams) {
            float since = seconds - s.born;
            if (since < 0 || since >= SEAM_TICKS) continue;
            float a = (1.0F - since / SEAM_TICKS) * 0.70F * fade;
            Vec3 c = seamAt(s);
            Vec3 lift = dir.scale(-half * 0.06);          // nearer the eye than the glint
            // The rim starts at 55% of full size and reaches full size about 2.9 ticks after the
            // cut (1 / 0.35).
            float rim = (float) (half * 0.16 * (0.55 + 0.45 * Math.min(1.0F, since * 0.35F)));
            FxGeometry.cylinder(fog, cam,
                    c.add(s.along.scale(half * 0.92)).add(lift),
                    c.subtract(s.along.scale(half * 0.92)).add(lift),
                    rim * 0.25F, rim, 10, WOUND, HIDE, a * 0.5F, a);
        }
    }
}
