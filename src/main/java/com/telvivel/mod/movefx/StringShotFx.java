package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>String Shot</b> – silk strands shot at the target's legs, wrapped around them, cinched
 * tight, and then parting and sagging away.
 *
 * <p>Beats ({@link #NOMINAL_TICKS} 44, scaled to the duration): a silk coil spins at the mouth; 14
 * strands fly out to the legs and wrap them, nudging the target; the wrap cinches inward (rows
 * pull together, the ring shrinks and squeezes, with a dark cylinder around it); then the strands
 * part and loose ends droop off, ending (no loop). The wrap is built in a flat world-space frame
 * ({@link #flatSide}/{@link #flatDir} from the move direction, {@link #legCenter} from the
 * target's box).
 */
final class StringShotFx extends AbstractMoveFx {
    // ---------------------------------------------------------------------- palette
    private static final int SILK = 0xFFF6F8F2;     // bright filament white
    private static final int SILK_DIM = 0xFFB9C3B6; // shadow / grey strand
    private static final int SHEEN = 0xFFDCEAF6;    // silk glint
    private static final int SAG = 0xFF9AA294;      // darkened sagging silk
    private static final int BEAD = 0xFFFFFFFF;     // an adhesive glint

    // ---------------------------------------------------------------------- beat timings
    private static final int NOMINAL_TICKS = 44;
    private static final int SPIN_END_N = 14;     // coil spins at the mouth
    private static final int CROSS_END_N = 28;    // strands laced on / taut
    private static final int CINCH_END_N = 36;    // wrap fully cinched
    // beat ends, scaled from the nominal timings to the live duration in the constructor.
    private final int spinEnd;
    private final int crossEnd;
    private final int cinchEnd;

    // ---------------------------------------------------------------------- the coil
    private static final int COIL_TURNS = 7;            // turns of the spinning coil
    private static final int COIL_STEPS = 34;           // polyline segments along the coil
    private static final double COIL_R = 0.3;           // coil radius (× bodySpan)
    private static final float COIL_ROPE = 2.2f;        // thickness factor of the coil's first turns
    private static final int COIL_ROPE_TURNS = 3;       // how many turns are drawn thick
    private static final int FEED_LINES = 2;            // strings from the mouth to the coil
    private static final int FEED_SEGS = 5;             // segments per feed line
    private static final double FEED_BOW = 0.34;        // feed line bow (× bodySpan)

    // ---------------------------------------------------------------------- the lacing
    private static final int STRANDS = 14;              // web strands quilting the legs
    private static final float FLIGHT_TICKS = 5f;       // each strand's fling-out beat
    private static final int FLIGHT_SEGS = 6;           // polyline segments per strand
    private static final int TURN_SEGS = 7;             // segments turning one strand around a leg
    private static final double TURN_SPAN = 4.2;        // angle one strand sweeps around a leg
    private static final float THREAD_TUBE = 0.022f;    // a thin tube — a delicate thread
    private static final int THREAD_SIDES = 3;
    // first strand's launch tick and the spacing between launches
    private final int firstStrand;
    private final int strandStep;

    // ---------------------------------------------------------------------- leg wrap + loose ends
    private static final double BOW = 0.55;             // lateral bow for each flung line
    private static final double LEG_BASE = 0.06;        // leg-wrap centre above the feet
    private static final double LEG_SPAN = 0.34;        // leg-wrap row spacing (× target height)
    private static final double LEG_R = 0.44;           // snug leg-wrap ring radius
    private static final double CINCH_IN = 0.34;        // wrap inward contraction at full cinch
    private static final double CINCH_SQUEEZE = 0.46;   // wrap squeezes into a compressed oval
    private static final int ENDS = 6;                  // sagging ends hanging from the wrap
    private static final int END_SEGS = 5;              // droop polyline segments
    private static final double END_LEN = 0.75;         // droop length (× bodySpan)
    private static final double END_SAG = 0.40;         // loose ends fall away from the wrap (× bodySpan)
    private static final double GROUND_CLEAR = 0.06;    // sagging string never tunnels below the floor

    // ---------------------------------------------------------------------- per-frame state
    private double bodySpan = 1;
    private double floorY;
    private boolean spinning, cinched, parted;
    private int laid;   // strands whose flight has been queued so far

    StringShotFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.spinEnd = beat(SPIN_END_N);
        // Lacing must finish at least 8 ticks before the end and get at least 10 ticks after the
        // spin. The end cap wins over the floor, so a short duration can pull crossEnd below
        // spinEnd + 10. At the nominal 44 ticks this gives min(36, max(24, 28)) = 28.
        this.crossEnd = Math.min(duration - 8, Math.max(spinEnd + 10, beat(CROSS_END_N)));
        // Same pattern: at least 6 ticks of cinch, capped 2 ticks before the end, so the loosen
        // beat always gets a last tick or two. At 44 ticks this gives min(42, max(34, 36)) = 36.
        this.cinchEnd = Math.min(duration - 2, Math.max(crossEnd + 6, beat(CINCH_END_N)));
        // strands fly from the first cast toward the last so the whole lacing lands before the cinch.
        this.firstStrand = Math.max(2, spinEnd - 3);
        // The launch spacing is floored to an integer and clamped to at least 1. Launches never
        // bunch on one tick, but with a long lacing window and a 1-tick step the last strands can
        // land after crossEnd. At 44 ticks this gives firstStrand 11 and step (28-11)/14 = 1, so
        // the last launch is at tick 24 and it lands around tick 29.
        this.strandStep = Math.max(1, (crossEnd - firstStrand) / STRANDS);
        this.floorY = targetFallback.y;
    }

    /** the nominal-{@link #NOMINAL_TICKS} beat {@code n} scaled to this instance's live duration (rounded, clamped ≥1). */
    private int beat(int nominal) {
        // The float divide keeps rounding instead of truncating. At duration 30, beat 14 gives
        // round(9.55) = 10. The cast to float happens after nominal * duration, so that int
        // product is the only overflow point.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /** the tick the {@code i}-th strand is flung out — staggered along the build. */
    private int launchTick(int i) { return firstStrand + i * strandStep; }

    private void measure() {
        bodySpan = Math.max(0.9, targetBox.getSize());
        // Uses the lower of the ground probe and the box bottom, so a floating target still clamps
        // to its own feet. This is recomputed every tick because the target moves.
        floorY = Math.min(ground().y, targetBox.minY);
    }

    /** flat forward: the move direction projected onto the horizontal plane. */
    private Vec3 flatDir() {
        Vec3 d = new Vec3(dir.x, 0, dir.z);
        // Guards against a vertical or zero move direction, which has no horizontal heading. In
        // that case it falls back to +X so the frame stays defined.
        return d.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : d.normalize();
    }

    /** the horizontal side axis, perpendicular to {@link #flatDir}. */
    private Vec3 flatSide() { return flatDir().cross(new Vec3(0, 1, 0)).normalize(); }

    /** smoothstep, so the cinch eases in/out. */
    private static float ease(float k) {
        k = k < 0 ? 0 : k > 1 ? 1 : k;
        return k * k * (3 - 2 * k);
    }

    /** 0..1 cinch intensity — 0 while lacing, eases to 1 by {@link #cinchEnd}. */
    private float cinch(float t) {
        if (t <= crossEnd) return 0;
        // The window is clamped to at least 1 tick, so a collapsed cinch window can't divide by
        // zero.
        return ease((t - crossEnd) / Math.max(1f, cinchEnd - crossEnd));
    }

    /** the horizontal centre the wrap gathers around — the middle of the legs the web strikes. */
    private Vec3 legCenter() {
        double y = targetBox.minY + Math.max(0.55, targetBox.getYsize()) * 0.23;
        // Keeps the wrap centre clear of the floor even for short targets. bodySpan × 0.1 adds at
        // least 0.09 above GROUND_CLEAR.
        double lo = floorY + GROUND_CLEAR + bodySpan * 0.1;   // never the string below the floor
        return new Vec3(targetCenter.x, Math.max(y, lo), targetCenter.z);
    }

    /**
     * the rest point of strand-end {@code i} of {@code STRANDS} around a leg at ring angle
     * {@code a}, AFTER the cinch {@code c}: laid in horizontal bands up and down the legs,
     * contracting inward toward {@link #legCenter}, shrinking onto the body, and clamped above the
     * floor. World-space (flat frame sampled live) so it contracts in place, not with the view.
     */
    private Vec3 wrapPoint(float t, int i, double a) {
        return wrapPoint(t, i, a, flatSide(), flatDir(), legCenter());
    }

    /**
     * {@link #wrapPoint} with the (side,fwd,centre) frame passed in so {@link #renderCore} can
     * hoist the frame once instead of re-deriving it for every point. Identical math.
     */
    private Vec3 wrapPoint(float t, int i, double a, Vec3 side, Vec3 fwd, Vec3 leg) {
        float c = cinch(t);
        double span = Math.max(0.55, targetBox.getYsize()) * LEG_SPAN;     // bands span the leg height
        // Spreads strands evenly from -0.5 for strand 0 to +0.5 for strand 13. This needs STRANDS
        // > 1, or the divide is by zero.
        double u = (i / (double) (STRANDS - 1)) - 0.5;                      // -0.5..0.5 along the legs
        // At full cinch the band height shrinks to 55%. For a 1.8-high target, span is 0.612, so
        // strand 0 sits at -0.306 before the cinch and about -0.168 after it.
        double h = u * span * (1 - c * 0.45);                               // rows pull to the centre as they shrink
        // The ring radius comes from the wider horizontal side of the box, with a 0.16 floor so
        // very thin targets still get a visible ring. For a 0.6-wide box this gives max(0.16, 0.6
        // × 0.5 × 0.44) = 0.16.
        double r = Math.max(0.16, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5 * LEG_R);
        r *= (1 - CINCH_IN * c);
        // ring squeeze: the leg-wrap oval compresses side-to-side as it cinches (enclosure).
        double across = r * (1 - CINCH_SQUEEZE * c);
        Vec3 p = leg.add(0, h, 0)
                .add(side.scale(Math.cos(a) * across))
                .add(fwd.scale(Math.sin(a) * r));
        // a low band can end up below the floor — clamp above it.
        return new Vec3(p.x, Math.max(p.y, floorY + GROUND_CLEAR), p.z);
    }

    /**
     * the wrap point strand {@code i}'s line ARRIVES at: a distinct ring angle per strand around
     * the leg, alternating caps so neighbours lace round both sides (criss-cross quilt).
     */
    private Vec3 entry(float t, int i) { return wrapPoint(t, i, entryAngle(i)); }

    /** {@link #entry} with the frame hoisted (no re-derivation). */
    private Vec3 entry(float t, int i, Vec3 side, Vec3 fwd, Vec3 leg) {
        return wrapPoint(t, i, entryAngle(i), side, fwd, leg);
    }

    /** strand {@code i}'s ring angle around the leg — distinct per strand, alternating caps. */
    private double entryAngle(int i) {
        double cap = (i % 2 == 0) ? BOW : -BOW;                             // alternate up/down the arc
        return Math.PI + cap + i * 0.21;                                    // distinct ring angle per strand
    }

    /** world point along strand {@code i}'s flying line at flight progress {@code u} (0..1). */
    private Vec3 flightPoint(float t, int i, double u) {
        return flightPoint(t, i, u, mouth(), flatSide(), flatDir(), legCenter());
    }

    /** {@link #flightPoint} with the frame hoisted. Identical math. */
    private Vec3 flightPoint(float t, int i, double u, Vec3 from, Vec3 side, Vec3 fwd, Vec3 leg) {
        Vec3 to = entry(t, i, side, fwd, leg);
        // a little radial bow so the threads arc as they fly.
        double bowSide = BOW * Math.sin(i * 1.93) * bodySpan;
        double bowUp = BOW * 0.5 * Math.cos(i * 2.41) * bodySpan;
        Vec3 p = from.lerp(to, u)
                .add(side.scale(Math.sin(Math.PI * u) * bowSide))
                .add(0, Math.sin(Math.PI * u) * bowUp, 0);
        // same floor clearance as wrapPoint: keeps the bowed mid-flight arc above the floor.
        return new Vec3(p.x, Math.max(p.y, floorY + GROUND_CLEAR), p.z);
    }

    /** 0..1 a strand's flight progress at {@code t}. */
    private float reveal(float t, int i) {
        // Returns 0 before launch and reaches 1 after FLIGHT_TICKS (5) ticks, whatever the
        // duration scale.
        return Math.max(0f, Math.min(1f, (t - launchTick(i)) / FLIGHT_TICKS));
    }

    /** 0..1 a strand's break progress at {@code t} (staggered per strand after the cinch). */
    private float part(float t, int i) {
        if (t <= cinchEnd) return 0;
        // Strands break in a stagger 0.45 ticks apart, each over 5 ticks. Strand 13 starts about
        // 5.85 ticks after cinchEnd, so the last break finishes about 11 ticks after it, which can
        // run past the duration.
        return Math.max(0f, Math.min(1f, (t - cinchEnd - i * 0.45f) / 5f));
    }

    // ================================================================== simulation side (main thread)

    @Override
    protected void onTick() {
        measure();

        // ---- A the silk coil spins at the mouth.
        if (age <= spinEnd && age < launchTick(0)) spin();

        // ---- B 14 strands fling out + lace onto the legs, target tugged.
        if (age >= launchTick(0) && age <= crossEnd) cross();

        // ---- C the dark cinch — the wrap contracts tight around the legs.
        else if (age > crossEnd && age <= cinchEnd) cinchUp();

        // ---- D loosen — the threads part, the wrap droops and sags off. Ends.
        else if (age > cinchEnd) loose();
    }

    private void spin() {
        if (!spinning) {
            spinning = true;
            channelSelf(spinEnd + 6f);
            // web-cast windup.
            sound(mouth(), SoundEvents.SILVERFISH_AMBIENT, 0.34f, 1.3f);
            sound(mouth(), SoundEvents.SLIME_SQUISH, 0.22f, 1.6f);
        }
        gatherSelf(0.28f);
        // a rising thread-hum.
        if (age % 3 == 0) {
            float k = age / (float) Math.max(1, spinEnd);
            sound(mouth(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.10f, 1.45f + k * 0.45f);
        }
        // sheen motes drifting ahead of the mouth.
        Vec3 head = mouth().add(flatDir().scale(bodySpan * 0.3));
        mote(head.add(jitter(0.05)), flatDir().scale(0.01), 10, 0.03f, SILK, SHEEN, 0f, 0.95f);
    }

    private void cross() {
        // Runs once, on the first tick of lacing, while no strand has been queued yet.
        if (laid == 0) { thrustSelf(0f); }
        // queue strands whose launch tick has come.
        while (laid < STRANDS && age >= launchTick(laid)) {
            laid++;
            // only every third strand plays sounds so the lacing isn't a wall of ticks.
            if (laid % 3 == 1) {
                sound(mouth(), SoundEvents.WIND_CHARGE_THROW, 0.14f, 1.3f + (laid / 3) * 0.10f);
                sound(entry(age, laid - 1), SoundEvents.SLIME_SQUISH, 0.12f, 1.75f); // quiet adhesive snap on landing
            }
        }
        // the target is tugged as the threads land.
        pressTarget(0.22f);
        // bright sheen motes along one of the laid lines.
        if (age % 2 == 0) {
            // Cycles through the strands already laid. The max(1, ...) guard avoids a modulo by
            // zero if no strand has launched yet.
            int i = (age / 2) % Math.max(1, laid);
            Vec3 p = flightPoint(age, i, 0.35 + rnd.nextDouble() * 0.5);
            mote(p, jitter(0.012), 10 + rnd.nextInt(5), 0.026f, SHEEN, SILK, 0f, 0.96f);
        }
    }

    private void cinchUp() {
        if (!cinched) {
            cinched = true;
            Vec3 feet = legCenter();
            // the cinch: chain clatter + a hollow basedrum thud + a soft woolen hiss as the wrap clamps the legs (one-shot).
            sound(feet, SoundEvents.CHAIN_HIT, 0.5f, 0.8f);
            sound(feet, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.45f, 0.55f);
            sound(feet, SoundEvents.WOOL_PLACE, 0.32f, 0.7f);
            strikeTarget(0.4f, AbstractMoveFx.React.CRUMPLE);
            traumaNear(0.11f, 14);
        }
        // a quiet tightening creak every few ticks.
        if (age % 3 == 0) {
            sound(legCenter(), SoundEvents.WOOL_HIT, 0.14f, 1.1f + rnd.nextFloat() * 0.4f);
        }
        // glints around the squeezing wrap.
        for (int i = 0; i < 2; i++) {
            int s = rnd.nextInt(STRANDS);
            Vec3 p = wrapPoint(age, s, rnd.nextDouble() * Math.PI * 2);
            mote(p, jitter(0.01), 12, 0.026f, BEAD, SHEEN, 0.002f, 0.95f);
        }
    }

    private void loose() {
        if (!parted) {
            parted = true;
            // a dull thrum as the threads go slack and the silk frays open.
            sound(mouth(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.26f, 0.6f);
            sound(legCenter(), SoundEvents.CHAIN_BREAK, 0.24f, 1.3f);
        }
        // faint slack drips.
        if (age % 4 == 0) sound(legCenter(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.12f, 1.35f);
        // shredded silk falling off the wrap.
        if (age % 3 == 0) {
            Vec3 p = wrapPoint(age, rnd.nextInt(STRANDS), rnd.nextDouble() * Math.PI * 2);
            mote(p.subtract(0, bodySpan * 0.1, 0), new Vec3(0, -0.008, 0), 16, 0.024f,
                    SILK_DIM, SHEEN, 0.002f, 0.97f);
        }
    }

    // ================================================================== render side (render thread)

    @Override
    protected void renderCore(VertexConsumer fill, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 from = mouth();
        Vec3 side = flatSide();
        Vec3 fwd = flatDir();
        Vec3 leg = legCenter();    // one leg-centre call for the whole frame

        // ---- the spinning coil at the mouth during A.
        if (t < launchTick(0) + 5f) coil(fill, cam, t, from, side, fwd);

        // ---- the 14 strand threads: flying out, then laid/taut around the leg, splitting later.
        for (int i = 0; i < STRANDS; i++) strand(fill, cam, t, i, from, side, fwd, leg);

        // ---- the sagging loose ends after the cinch.
        if (t > cinchEnd) ends(fill, cam, t, side, fwd, leg);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float c = cinch(t);
        // Below 5% cinch the cylinder would be almost invisible, so it is skipped. This also
        // covers the whole lacing phase, where c is 0.
        if (c <= 0.05f) return;
        // a dark cylinder around the squeezing wrap, sized as the ring tightens.
        Vec3 side = flatSide();
        Vec3 fwd = flatDir();
        Vec3 mid = legCenter();
        // the wrap's vertical extent: from the bottom band to the top band.
        Vec3 lo = wrapPoint(t, 0, 0, side, fwd, mid).add(0, -0.02, 0);
        Vec3 hi = wrapPoint(t, STRANDS - 1, 0, side, fwd, mid).add(0, 0.02, 0);
        // Repeats the radius formula from wrapPoint, then takes it 8% smaller so the fog sits
        // inside the strands. Keep the two in sync.
        double r = Math.max(0.16, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5 * LEG_R) * (1 - CINCH_IN * c) * 0.92;
        // a vertical cylinder through the leg centre spanning min/max y.
        Vec3 a = new Vec3(mid.x, Math.min(lo.y, hi.y), mid.z);
        Vec3 b = new Vec3(mid.x, Math.max(lo.y, hi.y), mid.z);
        FxGeometry.cylinder(fog, cam, a, b, (float) r, (float) r, 10,
                SILK_DIM, SAG, 0.55f * c * fade, 0.42f * c * fade);
    }

    /** the spinning thread-coil at the mouth during A. */
    private void coil(VertexConsumer fill, Vec3 cam, float t, Vec3 from, Vec3 side, Vec3 fwd) {
        float open = Math.min(1f, t / Math.max(1f, spinEnd));
        // The coil fades linearly over 6 ticks after spinEnd and is fully gone at spinEnd + 6.
        float fadeOut = (t <= spinEnd) ? 1f : Math.max(0f, 1f - (t - spinEnd) / 6f);
        float alpha = 0.70f * fadeOut * fade;
        if (alpha <= 0.02f) return;
        // side × fwd gives world down, not up, because flatSide = fwd × up. The coil is symmetric,
        // so the sign has no visible effect.
        Vec3 up = side.cross(fwd).normalize();
        Vec3 ctr = from.add(fwd.scale(bodySpan * 0.1));
        double r = bodySpan * COIL_R;
        int seg = COIL_STEPS;
        Vec3 prev = null;
        for (int i = 0; i <= seg; i++) {
            double u = i / (double) seg;
            double ang = u * COIL_TURNS * Math.PI * 2 + t * 0.30;
            double rr = r * (0.45 + 0.55 * open) * (1 - u * 0.35);
            Vec3 p = ctr.add(fwd.scale((u - 0.5) * r * 0.9))
                    .add(side.scale(Math.cos(ang) * rr))
                    .add(up.scale(Math.sin(ang) * rr));
            if (prev != null) {
                // the first turns are drawn as a thicker rope.
                boolean rope = u * COIL_TURNS <= COIL_ROPE_TURNS;
                float tube = rope ? THREAD_TUBE * COIL_ROPE : THREAD_TUBE;
                FxGeometry.cylinder(fill, cam, prev, p, tube, tube, rope ? 5 : THREAD_SIDES,
                        SILK, SHEEN, alpha, alpha);
            }
            prev = p;
        }
        // the bright spool core.
        Vec3 core = ctr.add(fwd.scale(r * 0.55));
        FxGeometry.sphereBand(fill, cam, core, fwd, (float) (bodySpan * 0.10 * open),
                (float) (-Math.PI / 2), (float) (Math.PI / 2), 2, 8, SILK, SHEEN, alpha, alpha * 0.8f);
        FxGeometry.disc(fill, cam, core, fwd, (float) (r * 0.4 * open), 9, BEAD, SHEEN, alpha, 0f);
        // feed lines: two bowed strings from the mouth to the spinning coil.
        for (int k = 0; k < FEED_LINES; k++) {
            double phase = t * 0.22 + k * Math.PI;
            Vec3 nock = from.add(side.scale(bodySpan * 0.06 * (k == 0 ? 1 : -1)));
            double ra = phase;
            double rr = r * (0.45 + 0.55 * open);
            Vec3 land = ctr.add(fwd.scale(r * 0.2))
                    .add(side.scale(Math.cos(ra) * rr))
                    .add(up.scale(Math.sin(ra) * rr));
            Vec3 dropAxis = (k == 0 ? up : side);
            Vec3 last = nock;
            for (int s = 1; s <= FEED_SEGS; s++) {
                double u = s / (double) FEED_SEGS;
                Vec3 p = nock.lerp(land, u)
                        .add(dropAxis.scale(Math.sin(Math.PI * u) * bodySpan * FEED_BOW));
                float tube = 0.028599998f;
                FxGeometry.cylinder(fill, cam, last, p, tube, tube, THREAD_SIDES,
                        SHEEN, SILK, alpha * 0.9f, alpha * 0.9f);
                last = p;
            }
        }
    }

    /** one web strand: a bowed line flying out to its leg-wrap point, then a turn around the leg. */
    private void strand(VertexConsumer fill, Vec3 cam, float t, int i, Vec3 from, Vec3 side, Vec3 fwd, Vec3 leg) {
        float r = reveal(t, i);
        if (r <= 0) return;
        float alpha = 0.78f * fade;
        float cut = part(t, i);
        int breakAt = 3;   // segment index where the silk breaks
        // the flight line, drawn as a polyline up to the current revealed u.
        Vec3 prev = null;
        for (int s = 0; s <= FLIGHT_SEGS; s++) {
            double u = s / (double) FLIGHT_SEGS;
            // The polyline stops at the last whole segment inside the revealed progress, so the
            // line grows in sixths rather than smoothly.
            if (u > r) break;
            Vec3 p = flightPoint(t, i, u, from, side, fwd, leg);
            // breaking: the parted strand sags down, most at the break point.
            if (cut > 0) {
                // The sag weight peaks at 1 at breakAt (segment 3) and falls to 0 at both ends, so
                // the strand hangs from its anchors.
                double hang = s <= breakAt ? (double) s / breakAt : (double) (FLIGHT_SEGS - s) / (FLIGHT_SEGS - breakAt);
                p = p.subtract(0, hang * hang * bodySpan * 0.40 * cut, 0);
                // GROUND_CLEAR: a parted strand droops toward the floor — lift it above, same as wrapPoint does.
                p = new Vec3(p.x, Math.max(p.y, floorY + GROUND_CLEAR), p.z);
            }
            // After 12% of the break, the segment just past the break point is skipped, and this
            // is what opens the visible gap.
            if (prev != null && !(cut > 0.12f && s == breakAt + 1)) {
                float tw = THREAD_TUBE;
                FxGeometry.cylinder(fill, cam, prev, p, tw, tw, THREAD_SIDES,
                        SILK, SHEEN, alpha * (1f - cut * 0.35f), alpha * (1f - cut * 0.35f));
            }
            prev = p;
        }
        // once landed (r near 1), lace one turn AROUND the leg starting at that wrap point.
        if (r >= 0.98f) {
            double a0 = entryAngle(i);
            Vec3 lastTurn = wrapPoint(t, i, a0, side, fwd, leg);
            for (int s = 1; s <= TURN_SEGS; s++) {
                double ang = a0 + (TURN_SPAN * s / TURN_SEGS);
                Vec3 p = wrapPoint(t, i, ang, side, fwd, leg);
                FxGeometry.cylinder(fill, cam, lastTurn, p, 0.0275f, 0.0275f, THREAD_SIDES,
                        SILK, SILK_DIM, alpha, alpha * 0.8f);
                lastTurn = p;
            }
            // a bright adhesive glint sliding round the turn (travels per strand).
            double phase = (t * 0.035 + i * 0.13) % 1.0;
            double ga = a0 + TURN_SPAN * phase;
            Vec3 glint = wrapPoint(t, i, ga, side, fwd, leg);
            FxGeometry.sphereBand(fill, cam, glint, new Vec3(0, 1, 0), 0.052800003f,
                    (float) (-Math.PI / 2), (float) (Math.PI / 2), 3, 8, SHEEN, BEAD, alpha * 0.75f, alpha);
        }
    }

    /** the sagging loose ends draping off the wrap after the threads part. */
    private void ends(VertexConsumer fill, Vec3 cam, float t, Vec3 side, Vec3 fwd, Vec3 leg) {
        // The loose ends fade in over 8 ticks after cinchEnd, with easing, instead of popping in.
        float k = ease((t - cinchEnd) / 8f);
        float alpha = 0.62f * k * fade;
        if (alpha <= 0.02f) return;
        for (int e = 0; e < ENDS; e++) {
            double a0 = (Math.PI * 2 / ENDS) * e + 0.3;
            // Ends root on even strands only (0, 2, 4, ..., 10), so they are spread across the
            // lower and middle bands.
            Vec3 root = wrapPoint(t, (e * 2) % STRANDS, a0, side, fwd, leg);
            Vec3 drape = side.scale(Math.cos(a0)).add(fwd.scale(Math.sin(a0)));
            double total = bodySpan * END_LEN;
            Vec3 prev = root;
            for (int s = 1; s <= END_SEGS; s++) {
                double u = s / (double) END_SEGS;
                // the droop sways a little and falls under gravity (END_SAG).
                double sway = Math.sin(t * 0.13 + e * 1.7 + u * 2.2) * bodySpan * 0.07 * u;
                Vec3 p = root.add(drape.scale(total * u * 0.45))
                        .subtract(0, bodySpan * END_SAG * u * u, 0)
                        .add(flatDir().scale(sway));
                // a sagging end can droop below the floor — clamp above it.
                p = new Vec3(p.x, Math.max(p.y, floorY + GROUND_CLEAR), p.z);
                float tp = 0.022f * (1.1f - (float) u * 0.5f);
                float tq = 0.022f * (1.1f - (float) u * 0.6f);
                FxGeometry.cylinder(fill, cam, prev, p, tp, tq, THREAD_SIDES,
                        SILK_DIM, SAG, alpha * (1f - (float) u * 0.4f), alpha * (1f - (float) u * 0.5f));
                prev = p;
            }
        }
    }
}
