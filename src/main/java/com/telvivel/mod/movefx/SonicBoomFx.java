package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Warden sonic boom: a wind-up that gathers air into a knot ahead of the mouth,
 * then a crescent wave that travels toward the target, cuts it, and drags a hem
 * of dust along the ground behind its front.
 */
final class SonicBoomFx extends AbstractMoveFx {

    // === palette ===
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE_BLUE = 0xFFCFE6FF;
    private static final int STEEL_BLUE = 0xFF7FA8D8;
    /** Dust kicked up from the ground. */
    private static final int GRIT = 0xFF5F564B;

    /** Nominal move length in ticks. */
    private static final int NOMINAL = 46;
    /** End of the wind-up, in nominal ticks. */
    private static final int WIND_N = 11;
    /** Tick the wave is released. */
    private static final int CRACK_N = 12;
    /** Latest tick the wave cuts the target. */
    private static final int CUT_N = 26;
    /** Lingering dust around the cut point starts here. */
    private static final int RUNOUT_N = 38;

    /** Coil rings drawn around the knot during the wind-up. */
    private static final int WIND_HOOPS = 3;
    private static final int HOOP_RUN = 5;                  // ticks per coil ring
    private static final double KNOT_OUT = 0.55;            // knot distance ahead of the mouth, in reach

    private static final int ARC_POINTS = 13;               // crescent segments
    private static final double SMEAR_LAG = 0.30;           // smear lag, in half-spans (doubled)
    private static final double OVERRUN = 2.20;             // wave fades out at this multiple of the run
    private static final float THROUGH_KEEP = 0.45f;        // strength left after the cut
    private static final int RIMS = 3;
    private static final int RIM_TICKS = 9;
    private static final int HEM_POSTS = 8;
    private static final double HEM_SPAN = 0.55;            // fraction of the run the hem covers
    private static final double BED_LIFT = 0.04;            // hem height above the ground

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // === resolved at construction ===
    private final int windEnd;
    private final int crackAt;
    private final int cutAt;
    private final int runoutAt;
    /** Ticks the wave takes to cover the run. */
    private final int travel;

    private static final class Wave {
        Vec3 from, aim, lift, side;
        int born;
        boolean cut;
        final double[] hemY = new double[HEM_POSTS + 1]; // ground under each hem post
    }

    private Wave wave;
    private double reachNow;    // measured this tick
    private double run;         // horizontal source->target distance, at least 2
    private double cutDist;     // wave front distance at the cut
    private Vec3 cutPoint;      // world position of the cut; the target fallback until then
    private int cutTick = -1;
    private float wind;

    SonicBoomFx(final Vec3 source, final Entity target, final Vec3 targetFallback, final float scale, final int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The phase ticks are forced strictly increasing even when a short duration rounds them
        // together. Example: with duration 10, beats give 2, 3, 6, 8, but crackAt is lifted to
        // windEnd + 1 and cutAt to at least crackAt + 3.
        this.windEnd = Math.max(2, this.beat(WIND_N));
        this.crackAt = Math.max(this.windEnd + 1, this.beat(CRACK_N));
        this.cutAt = Math.max(this.crackAt + 3, this.beat(CUT_N));
        this.runoutAt = Math.max(this.cutAt + 2, this.beat(RUNOUT_N));
        // The travel time is at least 3 ticks, so speed() never divides by zero and the wave never
        // covers the run in a single jump.
        this.travel = Math.max(3, this.cutAt - this.crackAt);
        // The run is clamped to 2 blocks so a target standing on top of the source still gets a
        // visible wave and a nonzero speed.
        this.run = Math.max(2.0, this.horizontalRun());
        // Until the cut happens, the cut point holds the fallback target position, so drawMeasure
        // and the lingering dust always have a position to use.
        this.cutPoint = targetFallback;
    }

    private int beat(final int nominal) {
        // Scales a nominal tick from the 46-tick schedule to the actual duration, rounded and
        // never below 1. Example: with duration 23, CUT_N 26 gives round(26 * 23 / 46) = 13.
        return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL));
    }

    /** Horizontal distance from the source to the target center. */
    private double horizontalRun() {
        return new Vec3(this.targetCenter.x, 0, this.targetCenter.z).subtract(new Vec3(this.source.x, 0, this.source.z)).length();
    }

    private double measureReach() {
        final AABB user = this.posedUserBox();
        // Without a posed user box, reach falls back to half the target box height. Otherwise it
        // uses the largest extent of the user box, so a wide user gives a large knot and crescent.
        return user == null ? this.targetBox.getYsize() * 0.5 : Math.max(user.getYsize(), Math.max(user.getXsize(), user.getZsize()));
    }

    /** Reach measured this tick, or a fresh measurement before the first one. */
    private double reach() {
        // A reach of zero means onTick has not measured yet. Render calls that run before the
        // first tick measure fresh instead of using 0.
        return this.reachNow > 0.0 ? this.reachNow : this.measureReach();
    }

    /** Horizontal half-extent of the target box, posed when it was hit. */
    private double victimHalf() {
        // On a miss the posed box is ignored and the plain target box is used, so the rings and
        // dust size to the unposed box.
        final AABB hit = this.missed ? null : this.posedTargetBox();
        final AABB box = hit != null ? hit : this.targetBox;
        return Math.max(box.getXsize(), box.getZsize()) * 0.5;
    }

    /** The knot: where the air gathers, ahead of the mouth. */
    private Vec3 knot() {
        return this.mouth().add(this.dir.scale(this.reach() * KNOT_OUT));
    }

    /** Unit vector perpendicular to the aim in its vertical plane; the crescent spans along it. */
    private static Vec3 liftFor(final Vec3 dir) {
        final Vec3 side = dir.cross(UP);
        // When the aim is vertical, its cross product with up vanishes. The crescent then spans
        // along +Z so the frame does not collapse.
        if (side.lengthSqr() < 1.0E-6) {
            return new Vec3(0, 0, 1);
        }
        final Vec3 lift = side.normalize().cross(dir);
        // Reached only in degenerate cases. Up keeps the lift a unit vector.
        return lift.lengthSqr() < 1.0E-6 ? UP : lift.normalize();
    }

    private static Vec3 sideFor(final Vec3 dir) {
        final Vec3 side = dir.cross(UP);
        // For a vertical aim the sideways spread falls back to +X. The dust and hem only use the x
        // and z parts of this vector.
        return side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
    }

    /** Blocks per tick; the wave covers the run in {@link #travel} ticks. */
    private double speed() {
        return this.run / this.travel;
    }

    /** Distance of the wave front from its origin; 0 before the crack. */
    private double head(final float a) {
        // The front stays at 0 until the wave exists. The value is clamped so a partial tick
        // before the wave's birth tick cannot give a negative distance.
        return this.wave == null ? 0.0 : Math.max(0.0, this.speed() * (a - this.wave.born));
    }

    /** Crescent half-span. */
    private double halfSpan() {
        return this.reach() * 0.62;
    }

    /** How far the crescent's middle leads its tips. */
    private double bowDepth() {
        return this.reach() * 0.22;
    }

    /** Depth of the crescent sheet along the aim. */
    private float sheetThickness() {
        return (float) (this.reach() * 0.10);
    }

    /** Alpha of the live wave: fades in briefly, fades out over its travel, and
     * weakens once past the cut point. */
    private float waveAlpha(final float a) {
        if (this.wave == null || a < this.wave.born) {
            return 0.0f;
        }
        final double head = this.head(a);
        // Life is the fraction of 2.2 runs covered. Example: with a run of 10, the wave reaches
        // zero alpha at a front distance of 22, well past the target.
        final float life = (float) (head / (this.run * OVERRUN));
        if (life >= 1.0f) {
            return 0.0f;
        }
        // Fades in over 1.5 ticks after release, so the first frame does not pop in at full
        // strength.
        final float bornFade = Math.min(1.0f, (a - this.wave.born) / 1.5f);
        // Only the part of the flight past the recorded cut distance is dimmed, to 45%.
        final float pierce = (this.wave.cut && head > this.cutDist) ? THROUGH_KEEP : 1.0f;
        return bornFade * pierce * (1.0f - life) * this.fade;
    }

    /**
     * Point on the crescent: {@code u} runs 0..1 from one tip to the other, and
     * the middle bows forward along the aim.
     */
    private Vec3 crest(final Wave w, final double head, final double u) {
        // This maps u in 0..1 onto t in -1..1. The bow is a parabola: the full bowDepth at the
        // middle and 0 at both tips.
        final double t = (u - 0.5) * 2.0;               // -1..1
        final double bow = (1.0 - t * t) * this.bowDepth();
        // The tips spread along the lift, across the aim, not sideways, so the crescent stands in
        // the vertical plane of the aim.
        return w.from.add(w.aim.scale(head + bow)).add(w.lift.scale(t * this.halfSpan()));
    }

    // === tick ===

    @Override
    protected void onTick() {
        // Reach is measured before anything else, so every helper this tick sees the same value.
        this.reachNow = this.measureReach();

        if (this.age <= this.windEnd) {
            // Wind-up: keep measuring the run while the knot gathers.
            this.run = Math.max(2.0, this.horizontalRun());
            final float dst = this.age / (float) this.windEnd;
            this.wind = dst;
            this.gatherSelf(0.3f + 0.6f * dst);
            this.windAct();
            return;
        }

        // Release happens only on the exact crack tick. If ticks skip that value, no wave is ever
        // made, and every later phase stays silent.
        if (this.age == this.crackAt && this.wave == null) {
            this.crack();
        }
        if (this.wave == null) {
            return;
        }

        final double head = this.head(this.age);
        // The cut happens when the front first reaches the target surface, or at cutAt at the
        // latest. A target farther away is still struck on time, at the distance the front has
        // reached.
        if (!this.wave.cut && (head >= this.surfaceDist || this.age >= this.cutAt)) {
            this.wave.cut = true;
            this.cutDist = head;
            this.cutTick = this.age;
            // The cut point is on the front line, not on the target, so the rings and lingering
            // dust appear where the wave actually was.
            this.cutPoint = this.wave.from.add(this.wave.aim.scale(head));
            this.cut();
        }

        // Whirl follows the wave front until it cuts.
        if (this.age % 3 == 0 && !this.wave.cut) {
            // The pitch rises from 1.2 toward 1.75 as the front nears the run distance. The
            // divisor is floored at 1 to avoid a tiny denominator.
            this.sound(this.wave.from.add(this.wave.aim.scale(head)), SoundEvents.BREEZE_WHIRL, 0.30f, 1.2f + (float) (head / Math.max(1.0, this.run)) * 0.55f);
        }
        // The hem heights are sampled on ticks only. The render calls reuse these heights for any
        // partial tick, so they do not query the ground every frame.
        this.sampleHem(this.wave);

        // Dust kicked up under the wave front, spread across its span.
        if (this.age % 2 == 0 && head > 0.4 && head < this.run * OVERRUN) {
            final Vec3 at = this.wave.from.add(this.wave.aim.scale(head));
            for (int i = 0; i < 2; i++) {
                final double off = (this.rnd.nextDouble() - 0.5) * this.halfSpan() * 1.1;
                final Vec3 on = this.groundAt(at.x + this.wave.side.x * off, at.z + this.wave.side.z * off);
                this.puff(on.add(0, 0.10, 0), this.wave.aim.scale(0.045).add(this.wave.side.scale(off * 0.03)).add(0, 0.03, 0),
                        20 + this.rnd.nextInt(12), (float) (this.reach() * 0.13), 0.035f, GRIT, 0.24f, 0.002f, 0.93f);
            }
        }

        // Lingering dust around the cut point.
        if (this.age >= this.runoutAt && this.age % 5 == 0 && this.wave.cut) {
            // The ring is a unit direction around the origin, scaled next by a random length of
            // 0.8 to 2.0 victim half-widths.
            final Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, this.rnd.nextDouble() * Math.PI * 2.0);
            final double len = this.victimHalf() * (0.8 + this.rnd.nextDouble() * 1.2);
            final Vec3 on = this.groundAt(this.cutPoint.x + out.x * len, this.cutPoint.z + out.z * len);
            this.puff(on.add(0, 0.12, 0), out.scale(0.020).add(0, 0.018, 0), 24 + this.rnd.nextInt(12),
                    (float) (this.victimHalf() * 0.42), 0.04f, GRIT, 0.20f, 0.0018f, 0.94f);
        }

        if (this.age > this.crackAt) {
            // The crack flash decays by 16% per tick after release. It drives the knot glow in
            // drawKnot.
            this.crackFlash *= 0.84f;
        }
    }

    private float crackFlash;

    /** Wind-up: sounds, motes pulled into the knot, dust drawn along the ground. */
    private void windAct() {
        if (this.age == 1) {
            this.sound(this.source, SoundEvents.BREEZE_INHALE, 0.55f, 1.35f);
            this.sound(this.source, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.35f, 0.7f);
        }
        if (this.age % 4 == 0) {
            // The pitch is floored at 0.5. Wind only runs from 0 to 1, so the floor does not take
            // effect.
            this.sound(this.source, SoundEvents.BREEZE_WHIRL, 0.35f, Math.max(0.5f, 1.1f + this.wind * 0.55f));
        }

        final Vec3 knot = this.knot();

        // Motes converge on the knot from all around, faster as the wind-up builds.
        for (int i = 0; i < 3; i++) {
            final Vec3 out = this.aroundAim(this.rnd.nextDouble() * Math.PI * 2.0).add(this.jitter(0.5)).normalize();
            final double far = this.reach() * (0.80 + this.rnd.nextDouble() * 1.50);
            final Vec3 at = knot.add(out.scale(far));
            Vec3 in = knot.subtract(at);
            in = in.lengthSqr() < 1.0E-6 ? this.dir : in.normalize();
            this.mote(at, in.scale(0.14 + this.rnd.nextDouble() * 0.10 + this.wind * 0.18), 9 + this.rnd.nextInt(5),
                    0.045f * this.scale, WHITE, PALE_BLUE, 0.0f, 0.94f);
        }

        // Dust along the ground, drawn toward the knot.
        if (this.age % 2 == 0) {
            final double a = this.rnd.nextDouble() * Math.PI * 2.0;
            final double r = this.reach() * (0.70 + this.rnd.nextDouble() * 0.90);
            final Vec3 on = this.groundAt(knot.x + Math.cos(a) * r, knot.z + Math.sin(a) * r);
            Vec3 in = new Vec3(knot.x - on.x, 0, knot.z - on.z);
            in = in.lengthSqr() < 1.0E-6 ? this.dir : in.normalize();
            this.puff(on.add(0, 0.09, 0), in.scale(0.04 + this.wind * 0.05).add(0, 0.026, 0), 18 + this.rnd.nextInt(10),
                    (float) (this.reach() * 0.11), 0.028f, GRIT, 0.22f, 0.0022f, 0.92f);
        }

        this.traumaNear(0.030f * this.wind, 20.0);
    }

    /** Releases the wave from the knot. */
    private void crack() {
        final Wave w = new Wave();
        w.from = this.knot();
        w.aim = this.dir;
        w.lift = liftFor(this.dir);
        w.side = sideFor(this.dir);
        w.born = this.age;
        this.wave = w;
        // Re-measure the run at release.
        this.run = Math.max(2.0, this.horizontalRun());
        this.crackFlash = 1.0f;

        this.thrustSelf(0.0f);

        this.sound(w.from, SoundEvents.PLAYER_ATTACK_SWEEP, 0.95f, 1.7f);
        this.sound(w.from, SoundEvents.WIND_CHARGE_BURST.value(), 0.8f, 1.25f);
        this.sound(w.from, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.55f, 0.95f);
        this.traumaNear(0.180f, 26.0);

        // Burst of motes just ahead of the mouth, thrown along the aim.
        final Vec3 jaw = this.mouth();
        for (int i = 0; i < 12; i++) {
            final Vec3 d = this.aroundAim(this.rnd.nextDouble() * Math.PI * 2.0);
            this.mote(jaw.add(this.dir.scale(this.reach() * 0.22)).add(d.scale(this.reach() * 0.14)),
                    this.dir.scale(0.22 + this.rnd.nextDouble() * 0.12).add(d.scale(0.06)), 8 + this.rnd.nextInt(5),
                    0.050f * this.scale, WHITE, PALE_BLUE, 0.0f, 0.95f);
        }
    }

    /** The wave reaches the target. */
    private void cut() {
        this.strikeTarget(1.0f, React.RATTLE);
        this.traumaNear(0.550f, 32.0);

        this.sound(this.cutPoint, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 1.25f);
        this.sound(this.cutPoint, SoundEvents.WOOL_HIT, 0.85f, 0.8f);
        this.sound(this.cutPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.75f, 0.7f);
        // Gravel at the target's feet.
        final Vec3 stand = this.groundAt(this.targetCenter.x, this.targetCenter.z);
        this.sound(stand, SoundEvents.GRAVEL_BREAK, 0.5f, 0.85f);

        // Motes bursting out of the target's body.
        for (int i = 0; i < 24; i++) {
            final Vec3 d = this.aroundAim(this.rnd.nextDouble() * Math.PI * 2.0).add(this.jitter(0.45)).normalize();
            this.mote(this.onTargetBody(), d.scale(0.16 + this.rnd.nextDouble() * 0.22).add(this.dir.scale(0.14)),
                    12 + this.rnd.nextInt(9), 0.055f * this.scale, this.rnd.nextBoolean() ? WHITE : PALE_BLUE, STEEL_BLUE, 0.008f, 0.95f);
        }

        // Dust ring on the ground under the target.
        for (int i = 0; i < 10; i++) {
            final Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, this.rnd.nextDouble() * Math.PI * 2.0);
            final double len = this.victimHalf() * (0.6 + this.rnd.nextDouble() * 1.0);
            final Vec3 on = this.groundAt(stand.x + out.x * len, stand.z + out.z * len);
            this.puff(on.add(0, 0.12, 0), out.scale(0.05).add(this.dir.scale(0.035)).add(0, 0.038, 0),
                    24 + this.rnd.nextInt(14), (float) (this.victimHalf() * 0.50), 0.05f, GRIT, 0.28f, 0.0022f, 0.93f);
        }
    }

    /** Samples the ground height under each hem post. */
    private void sampleHem(final Wave w) {
        final double head = this.head(this.age);
        final double span = this.run * HEM_SPAN;
        for (int i = 0; i <= HEM_POSTS; i++) {
            // Post 0 sits at the front, and post HEM_POSTS sits 55% of the run behind it. Posts
            // are clamped at the origin so the hem never reaches back past the knot.
            final double along = Math.max(0.0, head - span * (i / (double) HEM_POSTS));
            w.hemY[i] = this.groundAt(w.from.x + w.aim.x * along, w.from.z + w.aim.z * along).y + BED_LIFT;
        }
    }

    /** Hem post {@code i}, counted back from the wave front. */
    private Vec3 hemPoint(final Wave w, final double head, final int i) {
        final double span = this.run * HEM_SPAN;
        final double along = Math.max(0.0, head - span * (i / (double) HEM_POSTS));
        // Must use the same spacing formula as sampleHem, so that hemY[i] belongs to the same
        // post.
        return new Vec3(w.from.x + w.aim.x * along, w.hemY[i], w.from.z + w.aim.z * along);
    }

    // === geometry ===

    @Override
    protected void renderCore(final VertexConsumer buf, final Vec3 cam, final Vector3f right, final Vector3f up, final float age) {
        if (this.fade <= 0.03f) {
            return;
        }
        this.drawKnot(buf, cam, right, up, age);
        if (this.wave == null) {
            return;
        }
        this.drawCrescent(buf, cam, right, up, age);
        this.drawHem(buf, cam, right, up, age);
        this.drawMeasure(buf, cam, age);
    }

    /** Glow at the knot; during the wind-up, coil rings closing in on it. */
    private void drawKnot(final VertexConsumer buf, final Vec3 cam, final Vector3f right, final Vector3f up, final float age) {
        // Before release, the glow follows the wind-up progress. After release, it follows the
        // decaying crack flash.
        final float open = this.wave == null ? Math.min(1.0f, this.wind) : this.crackFlash;
        if (open <= 0.03f || this.dying) {
            return;
        }
        final Vec3 knot = this.knot();
        final float grip = (float) (this.reach() * 0.14) * (0.45f + 0.55f * open);
        FxGeometry.puff(buf, cam, right, up, knot.x, knot.y, knot.z, grip * 1.8f, WHITE, PALE_BLUE, 0.26f * open * this.fade, 12);
        FxGeometry.disc(buf, cam, knot, this.dir, grip * 1.1f, 16, WHITE, PALE_BLUE, 0.42f * open * this.fade, 0.0f);

        if (this.wave != null) {
            return;
        }
        for (int i = 0; i < WIND_HOOPS; i++) {
            // The rings are staggered by 2.75 ticks. A negative age early on makes the float
            // remainder negative, so those rings are skipped until their turn comes.
            final float p = ((age - i * 2.75f) % HOOP_RUN) / HOOP_RUN;
            if (p < 0) {
                continue;
            }
            final float g = 1.0f - p;
            // A ring shrinks from 1.3 reach to 0.25 reach over its 5-tick cycle while brightening,
            // so the rings appear to close in on the knot.
            final float gr = (float) (this.reach() * (0.25 + 1.05 * g));
            final float ga = 0.40f * p * Math.min(1.0f, this.wind * 1.4f) * this.fade;
            FxGeometry.ringDir(buf, cam, knot.x, knot.y, knot.z, this.dir, gr, (float) (this.reach() * 0.045), PALE_BLUE, ga, 20);
        }
    }

    /** The crescent: leading sheet, trailing smear, tip tendrils, ridge line and a
     * spark at its middle. */
    private void drawCrescent(final VertexConsumer buf, final Vec3 cam, final Vector3f right, final Vector3f up, final float age) {
        final float a = this.waveAlpha(age);
        if (a <= 0.02f) {
            return;
        }
        final Wave w = this.wave;
        final double head = this.head(age);
        // A front under 0.15 blocks would draw a crescent folded into the knot.
        if (head < 0.15) {
            return;
        }
        final float th = this.sheetThickness();
        final Vec3 front = w.aim.scale(th);

        // Leading sheet.
        this.drawSheet(buf, cam, right, up, w, head, front, a, true);
        // Fainter, thinner smear trailing behind.
        final double smear = head - this.halfSpan() * SMEAR_LAG * 2.0;
        if (smear > 0.1) {
            this.drawSheet(buf, cam, right, up, w, smear, w.aim.scale(th * 0.7), a * 0.40f, false);
        }

        // Tendrils from each tip trailing back along the travel.
        final Vec3 back = w.from.add(w.aim.scale(Math.max(0.0, head - this.halfSpan() * 1.3)));
        for (int s = -1; s <= 1; s += 2) {
            final Vec3 tip = this.crest(w, head, s < 0 ? 0.0 : 1.0);
            final Vec3 tail = back.add(w.lift.scale(s * this.halfSpan() * 0.30));
            final Vec3[] path = {tip, tip.add(tail.subtract(tip).scale(0.5)), tail};
            FxGeometry.ribbon(buf, cam, right, up, path, th * 1.6f, th * 0.30f, WHITE, STEEL_BLUE, a * 0.30f, 0.0f);
        }

        // Ridge line along the front.
        Vec3 prev = this.crest(w, head, 0.0);
        for (int i = 1; i <= ARC_POINTS; i++) {
            final Vec3 next = this.crest(w, head, i / (double) ARC_POINTS);
            FxGeometry.segment(buf, cam, right, up, prev, next, th * 0.55f, WHITE, Math.min(1.0f, a * 1.35f));
            prev = next;
        }
        final Vec3 apex = this.crest(w, head, 0.5);
        FxGeometry.spark(buf, cam, right, up, apex.x, apex.y, apex.z, th * 1.3f, WHITE, PALE_BLUE, a * 0.8f);
    }

    /** One sheet of the crescent, deepest and brightest at its middle. */
    private void drawSheet(final VertexConsumer buf, final Vec3 cam, final Vector3f right, final Vector3f up,
                           final Wave w, final double head, final Vec3 front, final float a, final boolean lit) {
        Vec3 prev = this.crest(w, head, 0.0);
        for (int i = 1; i <= ARC_POINTS; i++) {
            final double p0 = (i - 1) / (double) ARC_POINTS;
            final double p1 = i / (double) ARC_POINTS;
            final Vec3 next = this.crest(w, head, p1);
            // 1 at the middle, 0 at the tips.
            final float s0 = (float) (1.0 - Math.abs(p0 - 0.5) * 2.0);
            final float s1 = (float) (1.0 - Math.abs(p1 - 0.5) * 2.0);
            FxGeometry.ridgeSpan(buf, cam, prev, next, front.scale(0.35 + 0.65 * s0), front.scale(0.35 + 0.65 * s1),
                    Vec3.ZERO, Vec3.ZERO, lit ? WHITE : PALE_BLUE, STEEL_BLUE, a * (0.35f + 0.55f * s0), a * (0.35f + 0.55f * s1));
            prev = next;
        }
    }

    /** Three nested rings and a disc expanding from the cut point for
     * {@link #RIM_TICKS} ticks. */
    private void drawMeasure(final VertexConsumer buf, final Vec3 cam, final float age) {
        if (this.cutTick < 0 || this.wave == null) {
            return;
        }
        // RIM_TICKS is an int and age is a float, so this is float division. Example: 4 ticks
        // after the cut gives t = 4/9.
        final float t = (age - this.cutTick) / RIM_TICKS;
        if (t < 0.0f || t >= 1.0f) {
            return;
        }
        // Ease-out: e goes from 0 to 1, fast at first, and e = 1 at t = 1.
        final float e = t * (2.0f - t);                 // ease-out
        final float r = (float) this.victimHalf();
        for (int i = 0; i < RIMS; i++) {
            final float radius = r * (0.55f + 0.75f * i) + r * 1.6f * e;
            // The inner rings are brighter. Ring i starts at 0.55 - 0.14i, so the outer ring
            // starts at 0.27.
            final float a = (1.0f - t) * (0.55f - i * 0.14f) * this.fade;
            if (a <= 0.02f) {
                continue;
            }
            FxGeometry.ringDir(buf, cam, this.cutPoint.x, this.cutPoint.y, this.cutPoint.z, this.wave.aim,
                    radius, r * 0.16f, i == 0 ? WHITE : PALE_BLUE, a, 24);
        }
        FxGeometry.disc(buf, cam, this.cutPoint, this.wave.aim, r * (0.40f + 0.90f * e), 20, WHITE, PALE_BLUE, (1.0f - t) * 0.35f * this.fade, 0.0f);
    }

    /** Ground line trailing the wave front, fading toward its tail. */
    private void drawHem(final VertexConsumer buf, final Vec3 cam, final Vector3f right, final Vector3f up, final float age) {
        final float a = this.waveAlpha(age);
        if (a <= 0.03f) {
            return;
        }
        final Wave w = this.wave;
        final double head = this.head(age);
        if (head < 0.5) {
            return;
        }

        Vec3 prev = this.hemPoint(w, head, 0);
        for (int i = 1; i <= HEM_POSTS; i++) {
            final Vec3 next = this.hemPoint(w, head, i);
            // The hem fades linearly from the front to zero at the last post, so that final
            // segment is drawn invisible.
            final float g = a * 0.40f * (1.0f - i / (float) HEM_POSTS);
            FxGeometry.segment(buf, cam, right, up, prev, next, (float) (this.reach() * 0.09), PALE_BLUE, g);
            prev = next;
        }
    }

    // === fog ===

    /** Low dark wall of dust along the hem. */
    @Override
    protected void renderDark(final VertexConsumer buf, final Vec3 cam, final Vector3f right, final Vector3f up, final float age) {
        if (this.wave == null) {
            return;
        }
        final float a = this.waveAlpha(age);
        if (a <= 0.04f) {
            return;
        }
        final Wave w = this.wave;
        final double head = this.head(age);
        if (head < 0.8) {
            return;
        }

        Vec3 prev = this.hemPoint(w, head, 0);
        for (int i = 1; i <= HEM_POSTS; i++) {
            final Vec3 next = this.hemPoint(w, head, i);
            final float h = (float) (this.reach() * 0.14);
            FxGeometry.wall(buf, cam, prev, next, h, GRIT, GRIT, 0.20f * a * (1.0f - i / (float) HEM_POSTS), 0.0f);
            prev = next;
        }
    }
}
