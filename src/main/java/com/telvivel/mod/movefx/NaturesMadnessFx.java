package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * {@code nmadness}: a bind at the caster, a seam run along the floor to the
 * victim's feet, a ring marked under them, then the ground breaks.
 *
 * <ol>
 *   <li><b>Bind</b> — motes rise off the caster and two nested sigils grow at
 *       the caster's feet.
 *   <li><b>Send</b> — beads run from the caster to the victim's feet along
 *       {@link #arc}, a floor-following seam cut once when the send starts and
 *       sampled {@value #SEAM_PTS} ways.
 *   <li><b>Mark</b> — a ring is painted under the victim and motes drift in from
 *       its rim. Everything from here on hangs off {@link #footing}, the floor
 *       point under the victim, which is pinned at the strike.
 *   <li><b>Break</b> — the strike: the victim crumples, clods of earth are thrown
 *       up and fall back to rest on the floor, dust puffs out, and
 *       {@value #NEEDLES} thorns stab up around the footing.
 *   <li><b>Wrath</b> — the column fades while motes keep rising inside it.
 *   <li><b>Drain</b> — the thorns retract and the remaining marks fade out.
 * </ol>
 */
final class NaturesMadnessFx extends AbstractMoveFx {

    // Every colour literal is opaque ARGB.
    private static final int WHITE = 0xFFFFFFFF, PINK = 0xFFFFD9EC,
            ROSE = 0xFFFF8FC8, LAVENDER = 0xFFC9B6FF,
            GRIT = 0xFF8C8578, GRIT_DARK = 0xFF4E4A42, DUST = 0xFF6A5C48;

    // ── Nominal beat table (56 ticks).
    private static final int NOMINAL = 56;
    private static final int CALL_END = 12;
    private static final int ARRIVE = 22;
    private static final int BREAK = 30;
    private static final int DRAIN_END = 44;
    /** Bounds on the break tick as a fraction of the clip. */
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;

    private static final int SEAM_PTS = 16;
    private static final int NEEDLES = 9;
    private static final int RISE_TICKS = 4;
    private static final int DRAIN_TICKS = 6;
    private static final int SIGIL_SIDES = 6;
    private static final int COLUMN_SIDES = 14;
    private static final double FLOOR_LIFT = 0.04;
    private static final double CLOD_FALL = 0.03;
    private static final double CLOD_DRAG = 0.985;
    private static final int CLODS = 14;
    private static final int CHIME_EVERY = 5;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** A thrown lump of earth: falls, bounces once it hits hard, then rests. */
    private static final class Clod {
        Vec3 pos;
        Vec3 prevPos;
        Vec3 vel;
        float hx;
        float hy;
        float hz;
        double yaw;
        double spin;
        long seed;
        /** Floor height under the clod, NaN until looked up. */
        double floor = Double.NaN;
        int age;
        int life;
        boolean resting;
    }

    private final int callEnd;
    private final int arriveTick;
    private final int breakTick;
    private final int drainEnd;

    /**
     * Scales a nominal 56-tick beat to this clip's length, never below 1; e.g. nominal 30 at
     * duration 28 gives 15.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }
    private static float clamp01(float x) { return x < 0 ? 0 : x > 1 ? 1 : x; }
    /**
     * Smoothstep on the clamped input, 0 at 0 and 1 at 1 with flat ends.
     */
    private static float ease(float x) { float c = clamp01(x); return c * c * (3 - 2 * c); }

    // ── Contact point.
    /** The caster's largest box extent. */
    private double casterReach;
    /** The floor under the victim; followed live until the strike pins it. */
    private Vec3 footing;
    /** Floor-following seam from the caster to the footing, SEAM_PTS+1 samples. */
    private Vec3[] arc;
    private Vec3 casterHub;

    // ── Needles.
    private Vec3[] needleAt;
    private long[] needleSeed;

    private float sigil;     // 0..1 bind underfoot
    private float send;      // 0..1 the seam forming
    private float mark;      // 0..1 ring under the victim
    private float burst;     // strike flash, decays
    /** 0..1 the column standing. */
    private float column;

    private int slaps;
    private boolean sent;
    private boolean arrived;
    private boolean struck;

    /** Thrown clods of earth. */
    private final List<Clod> shards = new ArrayList<>();

    NaturesMadnessFx(Vec3 from, Entity target, Vec3 targetPos,
                     float scale, int durationTicks) {
        super(from, target, targetPos, scale, durationTicks);
        // Clamps the strike tick into [46%, 62%] of the clip around its scaled beat; e.g. at 56
        // ticks beat(30)=30, bounds 26..35, so the strike lands at tick 30.
        this.breakTick = Math.max(Math.round(duration * CONTACT_MIN),
                Math.min(Math.round(duration * CONTACT_MAX), beat(BREAK)));
        // The bind ends at least 10 ticks before the strike and never before tick 3; at 56 ticks
        // beat(12)=12, the cap is 20, so callEnd is 12.
        this.callEnd = Math.max(3, Math.min(breakTick - 10, beat(CALL_END)));
        // Arrival sits at least 4 ticks after the bind and at least 4 ticks before the strike,
        // leaving the send and the mark each a few ticks; at 56 ticks beat(22)=22.
        this.arriveTick = Math.max(callEnd + 4, Math.min(breakTick - 4, beat(ARRIVE)));
        // The drain ends at least RISE_TICKS+6 ticks after the strike so the thorns finish rising
        // first, and 2 ticks before the clip ends; at 56 ticks beat(44)=44.
        this.drainEnd = Math.min(duration - 2, Math.max(
                breakTick + RISE_TICKS + 6, beat(DRAIN_END)));
    }

    // ─── PHYSICS ───────────────────────────────────────────────────

    private void measureCaster() {
        AABB box = posedUserBox();
        // When the pose cannot be read, a reach measured earlier is kept; only with no earlier
        // reach does it fall back to the target box.
        if (box == null && casterReach > 0) return; // no pose: hold the last good reach
        if (box == null) box = targetBox;
        casterReach = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    /** Falls back to one block if the pose was never read. */
    private double reach() { return casterReach > 0 ? casterReach : 1.0; }

    /** The posed victim box when available, the plain target box otherwise;
     *  missed shots never use the pose. */
    private AABB measureVictim() {
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /** Victim box measured at the start of this tick in {@link #onTick}. */
    private AABB victimNow;

    private AABB victim() { return victimNow != null ? victimNow : measureVictim(); }

    private double victimHalf() {
        AABB v = victim();
        return Math.max(0.1, Math.max(v.getXsize(), v.getZsize()) * 0.5);
    }

    private double victimH() {
        // Never shorter than half the caster's reach, so a small box does not flatten it.
        return Math.max(victim().getYsize(), reach() * 0.5);
    }

    /** The floor point under (x, z), searching from the given height. */
    private Vec3 impactAt(double ax, double az, double hitY) {
        double surf = surfaceUnder(ax, az, hitY);
        return new Vec3(ax, surf, az);
    }

    /** The floor point under the victim's centre. */
    private Vec3 footingNow() {
        Vec3 c = victim().getCenter();
        return impactAt(c.x, c.z, victim().minY);
    }

    private void cutArc() {
        Vec3 from = casterHub;
        Vec3 to = footing;
        arc = new Vec3[SEAM_PTS + 1];
        for (int i = 0; i <= SEAM_PTS; i++) {
            double t = i / (double) SEAM_PTS;
            arc[i] = impactAt(from.x + (to.x - from.x) * t, from.z + (to.z - from.z) * t,
                    from.y + (to.y - from.y) * t);
        }
    }

    private Vec3 arcAt(float t) {
        // t is clamped, and i is capped at SEAM_PTS-1 so i+1 stays in bounds at t=1; e.g. t=0.5
        // gives f=8 and point arc[8].
        float f = clamp01(t) * SEAM_PTS;
        int i = Math.min(SEAM_PTS - 1, (int) f);
        return arc[i].lerp(arc[i + 1], f - i);
    }

    private void cutNeedles() {
        needleAt = new Vec3[NEEDLES];
        needleSeed = new long[NEEDLES];
        // Needles stand on a circle 1.3 victim half-widths around the footing, evenly spaced from
        // a random starting angle.
        double radius = victimHalf() * 1.3;
        double offset = rnd.nextDouble() * Math.PI * 2;
        for (int i = 0; i < NEEDLES; i++) {
            double ang = offset + Math.PI * 2 / NEEDLES * i;
            double x = footing.x + Math.cos(ang) * radius;
            double z = footing.z + Math.sin(ang) * radius;
            needleAt[i] = impactAt(x, z, footing.y);
            needleSeed[i] = rnd.nextLong();
        }
    }

    /** 0..1 — raised at break, folded back over the drain. */
    private float needleAt(float t) {
        // Before the strike this returns 0, and the renderers call it before the needle array
        // exists.
        if (t < breakTick) return 0;
        float rise = ease((t - breakTick) / RISE_TICKS);
        // The fall starts DRAIN_TICKS before drainEnd, so the thorns are fully retracted by
        // drainEnd.
        float fall = ease((t - (drainEnd - DRAIN_TICKS)) / DRAIN_TICKS);
        return rise * (1 - fall);
    }

    private Vec3 needleTip(int i, float t) {
        // Tips lean outward, away from the footing.
        Vec3 at = needleAt[i];
        Vec3 out = new Vec3(at.x - footing.x, 0, at.z - footing.z);
        // A needle sitting on the footing has no outward direction, so +X is used to avoid
        // normalizing a zero vector.
        out = out.lengthSqr() > 1.0e-6 ? out.normalize() : new Vec3(1, 0, 0);
        double len = victimH() * 0.6 * needleAt(t);
        return at.add(0, len, 0).add(out.scale(len * 0.22));
    }

    // ─── BEAT ──────────────────────────────────────────────────────

    @Override
    protected void onTick() {
        measureCaster();
        // The caster's floor point is taken once on the first tick; the sigil and the seam start
        // stay there for the whole clip.
        if (age == 1) {
            casterHub = casterGround();
            // The caster channels until two ticks before the strike.
            channelSelf(breakTick - 2);
            sound(casterHub, SoundEvents.BELL_RESONATE, 0.7f, 0.7f);
            sound(casterHub, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.55f, 1.15f);
        }
        // Measured once per tick so every helper this tick sees the same victim box.
        victimNow = measureVictim();
        // The footing follows the victim until the strike pins it.
        if (!struck) {
            footing = footingNow();
        }
        // The strike flash decays by 14% a tick, down to about 1% after 30 ticks.
        burst *= 0.86f;

        if (age <= callEnd) callAct();
        if (age > callEnd && age <= arriveTick) sendAct();
        if (age > arriveTick && age < breakTick) markAct();
        // The struck flag makes the strike fire exactly once, even when ticks pass the break tick.
        if (age >= breakTick && !struck) breakAct();
        if (age > breakTick && age <= drainEnd) wrathAct();
        if (age > drainEnd) drainAct();

        advanceShards();
    }

    // ── 1 Bind: the sigil grows under the caster, motes rise off their body
    //       and around the sigil's rim.
    private void callAct() {
        sigil = ease(age / (float) callEnd);
        for (int i = 0; i < 2; i++) {
            mote(onCasterBody(), new Vec3(0, 0.025 + rnd.nextDouble() * 0.02, 0).add(jitter(0.008)),
                    10 + rnd.nextInt(6), (float) (reach() * 0.03), PINK, ROSE, 0f, 0.95f);
        }
        if (age % 2 == 0) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = casterHub.add(Math.cos(ang) * reach() * 0.9, 0.04,
                    Math.sin(ang) * reach() * 0.9);
            at = impactAt(at.x, at.z, casterHub.y).add(0, 0.04, 0);
            mote(at, new Vec3(0, 0.03, 0), 8 + rnd.nextInt(5), (float) (reach() * 0.028),
                    ROSE, LAVENDER, 0f, 0.94f);
        }
    }

    // ── 2 Send: the seam is cut once, then motes ride its head toward the
    //       victim with a rising chime.
    private void sendAct() {
        // The seam is cut only on the first send tick, from the footing at that moment, so it does
        // not follow the victim during the send.
        if (!sent) {
            sent = true;
            cutArc();
            sound(casterHub, SoundEvents.AMETHYST_CLUSTER_PLACE, 0.6f, 0.8f);
        }
        send = ease((float) (age - callEnd) / Math.max(1, arriveTick - callEnd));
        Vec3 crest = arcAt(send);
        for (int i = 0; i < 3; i++) {
            mote(crest.add(jitter(reach() * 0.06)).add(0, 0.04, 0),
                    new Vec3(0, 0.035 + rnd.nextDouble() * 0.02, 0).add(jitter(0.01)),
                    8 + rnd.nextInt(6), (float) (reach() * 0.03), ROSE, PINK, 0f, 0.94f);
        }
        if (age % CHIME_EVERY == 0) {
            sound(crest, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.3f, 1.0f + send * 0.8f);
        }
    }

    // ── 3 Mark: a ring grows under the victim; motes drift inward from its rim.
    private void markAct() {
        if (!arrived) {
            arrived = true;
            sound(footing, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.55f, 1.3f);
            sound(footing, SoundEvents.NOTE_BLOCK_BELL.value(), 0.4f, 0.9f);
        }
        mark = ease((float) (age - arriveTick) / Math.max(1, breakTick - arriveTick));
        // 1.35 matches the ring radius drawn under the victim in renderCore, so the motes start on
        // the painted rim.
        double ring = victimHalf() * 1.35;
        for (int i = 0; i < 3; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 base = footing.add(Math.cos(ang) * ring, 0, Math.sin(ang) * ring);
            Vec3 site = impactAt(base.x, base.z, footing.y).add(0, 0.04 + victimH() * 0.25, 0);
            // The ring radius is at least 0.135 from the footing, so the flat inward vector is
            // never zero before normalizing.
            Vec3 in = new Vec3(footing.x - site.x, 0, footing.z - site.z).normalize();
            mote(site, in.scale(0.05).add(0, -0.03, 0), 8, (float) (reach() * 0.03),
                    ROSE, LAVENDER, 0f, 0.94f);
        }
    }

    // ── 4 Break: the strike lands, the thorns are placed and the ground
    //       shatters.
    private void breakAct() {
        struck = true;
        burst = 1;
        column = 1;
        cutNeedles();
        strikeTarget(1.5f, React.CRUMPLE);
        traumaNear(0.5f, 28.0);

        sound(footing, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 0.9f);
        sound(footing, SoundEvents.BELL_BLOCK, 0.9f, 0.55f);
        sound(footing, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9f, 0.8f);
        sound(footing, SoundEvents.ROOTED_DIRT_BREAK, 0.7f, 0.6f);
        sound(footing, SoundEvents.GRAVEL_BREAK, 0.5f, 0.6f);

        shatter();
    }

    private void shatter() {
        for (int i = 0; i < CLODS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            Clod b = new Clod();
            b.pos = footing.add(flat.scale(victimHalf() * (0.5 + rnd.nextDouble() * 0.6)))
                    .add(0, 0.04, 0);
            b.prevPos = b.pos;
            // Kicked outward and up.
            b.vel = flat.scale(0.04 + rnd.nextDouble() * 0.06).add(0, 0.18 + rnd.nextDouble() * 0.14, 0);
            float s = (float) (victimHalf() * (0.06 + rnd.nextDouble() * 0.06));
            b.hx = s; b.hy = s * 0.7f; b.hz = s * (0.8f + rnd.nextFloat() * 0.5f);
            b.yaw = rnd.nextDouble() * Math.PI * 2;
            b.spin = (rnd.nextDouble() - 0.5) * 0.5;
            b.seed = rnd.nextLong();
            b.life = 40 + rnd.nextInt(18);
            shards.add(b);
        }
        // Dust puffing out from the footing.
        for (int i = 0; i < 10; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(footing.add(flat.scale(victimHalf() * 0.6)).add(0, 0.04, 0),
                    flat.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.06, 0),
                    20 + rnd.nextInt(10), (float) (victimHalf() * 0.4), 0.035f, DUST, 0.32f, 0.002f, 0.93f);
        }
        // The flash rides on the victim.
        for (int i = 0; i < 30; i++) {
            Vec3 at = onTargetBody();
            mote(at, new Vec3(0, 0.1 + rnd.nextDouble() * 0.12, 0).add(jitter(0.04)),
                    16 + rnd.nextInt(10), (float) (reach() * 0.036),
                    rnd.nextBoolean() ? PINK : ROSE, WHITE, 0f, 0.93f);
        }
    }

    // ── 5 Wrath: the column fades while motes keep rising inside it.
    private void wrathAct() {
        // Fading 0.05 a tick, the column is gone 20 ticks after the strike.
        column = Math.max(0, column - 0.05f);
        if (age % 2 == 0 && column > 0.1f) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // Taking the square root of the random value spreads the motes evenly over the disc
            // rather than bunching them at the centre.
            double r = victimHalf() * 0.8 * Math.sqrt(rnd.nextDouble());
            Vec3 at = footing.add(Math.cos(a) * r, 0.04, Math.sin(a) * r);
            mote(at, new Vec3(0, 0.06 + rnd.nextDouble() * 0.05, 0),
                    12 + rnd.nextInt(6), (float) (reach() * 0.03), ROSE, PINK, 0f, 0.95f);
        }
    }

    // ── 6 Drain: everything left fades out.
    private void drainAct() {
        column = Math.max(0, column - 0.08f);
        mark = Math.max(0, mark - 0.06f);
        sigil = Math.max(0, sigil - 0.06f);
        send = Math.max(0, send - 0.1f);

        // The settling sound plays only on the first drain tick.
        if (age == drainEnd + 1) sound(footing, SoundEvents.ROOTED_DIRT_PLACE, 0.4f, 0.55f);
    }

    private void advanceShards() {
        Iterator<Clod> it = shards.iterator();
        while (it.hasNext()) {
            Clod c = it.next();
            // prevPos is set every tick, even for resting clods, so the render interpolation does
            // not drift between ticks.
            c.prevPos = c.pos;
            if (!c.resting) {
                c.vel = c.vel.add(0, -CLOD_FALL, 0).scale(CLOD_DRAG);
                Vec3 next = c.pos.add(c.vel);
                if (c.vel.y < 0) {
                    // The floor is looked up only once per fall, the first tick the clod is
                    // descending, not every tick.
                    if (Double.isNaN(c.floor)) {
                        double found = surfaceUnder(next.x, next.z, next.y);
                        // A floor found at or above the clod counts as no floor, so the clod falls
                        // freely instead of snapping upward onto it.
                        c.floor = found < next.y ? found : Double.NEGATIVE_INFINITY;
                    }
                    double rest = c.floor + c.hy;
                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);
                        // Only landings faster than 0.12 per tick bounce; slower ones settle, so
                        // every clod comes to rest after a few bounces.
                        if (c.vel.y < -0.12) {
                            // Hard landing: bounce and look the floor up again.
                            c.vel = new Vec3(c.vel.x * 0.4, -c.vel.y * 0.22, c.vel.z * 0.4);
                            c.spin *= 0.4;
                            // Clears the cached floor so the next descent looks it up again from
                            // the clod's new position.
                            c.floor = Double.NaN;
                        } else {
                            c.resting = true;
                            c.vel = Vec3.ZERO;
                            c.spin = 0;
                            // At most four landing sounds are played per effect, however many
                            // clods settle.
                            if (slaps < 4) {
                                slaps++;
                                sound(next, SoundEvents.GRAVEL_HIT, 0.26f, 0.75f + rnd.nextFloat() * 0.3f);
                            }
                        }
                    }
                }
                c.pos = next;
                c.yaw += c.spin;
            }
            // Clods are removed when their life runs out, resting or not; the render fade uses the
            // same age/life ratio.
            if (++c.age >= c.life) {
                it.remove();
            }
        }
    }

    // ─── CANVAS ────────────────────────────────────────────────────

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        if (fade <= 0.03f) return;
        // The partial tick is clamped to 0..1 for the interpolation between prevPos and pos.
        float partial = Math.max(0f, Math.min(1f, pt - age));
        for (Clod c : shards) {
            float k = 1f - (float) c.age / c.life;
            Vec3 at = c.prevPos.lerp(c.pos, partial);
            FxGeometry.boulder(fog, cam, at, c.hx, c.hy, c.hz, 0.42f, c.seed, c.yaw, GRIT, GRIT_DARK,
                    Math.min(1f, k * 2.6f) * fade);
        }
        // Dark collars where the thorns break the ground.
        float s = needleAt(pt);
        // The needle array is null until the strike; s is positive only from the strike on, and
        // the null check covers that ordering too.
        if (s > 0.03f && needleAt != null) {
            for (int i = 0; i < NEEDLES; i++) {
                Vec3 seat = needleAt[i];
                FxGeometry.ringDir(fog, cam, seat.x, seat.y + FLOOR_LIFT, seat.z, UP,
                        (float) (victimHalf() * 0.2), (float) (victimHalf() * 0.08), GRIT_DARK,
                        0.55f * s * fade, 10);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (fade <= 0.03f || casterHub == null) return;

        // ── Caster's sigil: nested glyphs underfoot.
        if (sigil > 0.03f) {
            float a = sigil * fade;
            double y = casterHub.y + FLOOR_LIFT;
            float r = (float) (reach() * 0.9);
            FxGeometry.glyph(buffer, cam, casterHub.x, y, casterHub.z, r, SIGIL_SIDES,
                    (float) (reach() * 0.07), t * 0.05, ROSE, 0.55f * a, true);
            FxGeometry.glyph(buffer, cam, casterHub.x, y, casterHub.z, r * 0.55f, SIGIL_SIDES,
                    (float) (reach() * 0.05), -t * 0.08, LAVENDER, 0.45f * a, false);
            FxGeometry.ring(buffer, cam, casterHub.x, y, casterHub.z, r * 1.08f,
                    (float) (reach() * 0.05), PINK, 0.3f * a, 24);
        }

        // ── The send seam: a ribbon along the floor up to the moving head.
        if (arc != null && send > 0.03f) {
            float rev = Math.min(1f, send * 2.0f) * fade;
            // Whole seam samples up to the head are drawn, followed by the interpolated head
            // point; at least one segment is always drawn.
            int drawn = Math.max(1, (int) Math.ceil(send * SEAM_PTS));
            Vec3[] crest = new Vec3[drawn + 1];
            for (int i = 0; i < drawn; i++) {
                crest[i] = arc[i].add(0, FLOOR_LIFT, 0);
            }
            crest[drawn] = arcAt(send).add(0, FLOOR_LIFT, 0);
            FxGeometry.ribbon(buffer, cam, left, up, crest, (float) (reach() * 0.05),
                    (float) (reach() * 0.1), LAVENDER, ROSE, 0.3f * rev, 0.7f * rev);
            FxGeometry.spark(buffer, cam, left, up, crest[drawn].x, crest[drawn].y + 0.04,
                    crest[drawn].z, (float) (reach() * 0.09), WHITE, ROSE, 0.65f * rev);
        }

        // ── The mark: glyph and ring under the victim, plus the impact wave.
        float seat = Math.max(mark, burst) * fade;
        if (seat > 0.03f && footing != null) {
            double y = footing.y + FLOOR_LIFT;
            float r = (float) (victimHalf() * 1.35);
            FxGeometry.glyph(buffer, cam, footing.x, y, footing.z,
                    r * (0.6f + 0.4f * mark), SIGIL_SIDES, (float) (victimHalf() * 0.1),
                    -t * 0.08, ROSE, 0.6f * seat, true);
            FxGeometry.ring(buffer, cam, footing.x, y, footing.z, r * 1.06f,
                    (float) (victimHalf() * 0.06), PINK, 0.35f * seat, 24);
            if (burst > 0.03f) {
                // The impact wave — a flat expanding ground ring.
                FxGeometry.ring(buffer, cam, footing.x, y, footing.z,
                        (float) (victimHalf() * (0.8 + (1 - burst) * 3.0)),
                        (float) (victimHalf() * 0.3), PINK, 0.45f * burst * fade, 26);
            }
        }

        // ── The column: two tapered cylinders over the footing, a starburst at
        //    the top while the burst lasts, and two rings around its middle.
        if (column > 0.03f && footing != null) {
            float a = column * fade;
            double h = victimH();
            float r = (float) (victimHalf() * 1.05);
            Vec3 base = footing.add(0, FLOOR_LIFT, 0);
            // The column stands 1.35 victim heights tall at the strike and sinks to one height as
            // it fades.
            Vec3 top = footing.add(0, h * (1.0 + 0.35 * column), 0);
            FxGeometry.cylinder(buffer, cam, base, top, r, r * 0.55f, COLUMN_SIDES, ROSE, PINK,
                    0.5f * a, 0.05f * a);
            FxGeometry.cylinder(buffer, cam, base, top, r * 1.35f, r * 0.9f, COLUMN_SIDES, LAVENDER, PINK,
                    0.22f * a, 0f);
            FxGeometry.starBurst(buffer, cam, left, up, top.x, top.y, top.z, (float) (h * 0.3) * burst,
                    (float) (h * 0.06), 6, WHITE, PINK, 0.35f * burst * fade, t * 0.2f);
            // The mid rings stay at least 35% bright after the burst dies down.
            float line = Math.max(0.35f, burst) * fade;
            FxGeometry.ringDir(buffer, cam, footing.x, footing.y + h * 0.5, footing.z, UP, r * 1.15f,
                    (float) (h * 0.035), WHITE, 0.85f * line, 24);
            FxGeometry.ringDir(buffer, cam, footing.x, footing.y + h * 0.5, footing.z, UP, r * 1.15f,
                    (float) (h * 0.09), PINK, 0.35f * line, 24);
        }

        // ── The thorns around the footing.
        float s = needleAt(t);
        if (s > 0.03f && needleAt != null) {
            float a = s * fade;
            float w = (float) (victimHalf() * 0.14);
            for (int i = 0; i < NEEDLES; i++) {
                Vec3 base = needleAt[i].add(0, FLOOR_LIFT, 0);
                Vec3 tip = needleTip(i, t);
                FxGeometry.shard(buffer, cam, base, tip, w, ROSE, WHITE, 0.65f * a);
                FxGeometry.spike(buffer, cam, left, up, base, tip, w * 0.8f, PINK, WHITE, 0.55f * a);
                FxGeometry.spark(buffer, cam, left, up, tip.x, tip.y, tip.z,
                        (float) (victimHalf() * 0.1), WHITE, ROSE, 0.55f * a);
            }
        }
    }
}
