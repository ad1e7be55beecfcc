package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * UPROAR: a roar given physical shape. Each shout leaves the mouth as a squashed, torn ring of sound that
 * travels down the aim line and widens as it fades. A few shouts shove the target, and the peak shout
 * launches one oversized hoop, hits hard and throws dust across the ground.
 */
final class UproarFx extends AbstractMoveFx {

    // ---- palette (ARGB) ----
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFF2EFEA;         // shell / highlight
    private static final int DUST_GREY = 0xFF9A938A;
    private static final int HOT_PINK = 0xFFFF5A9E;     // shout
    private static final int DEEP_PINK = 0xFFB01E5E;    // hoop shadow
    private static final int GRIT = 0xFF5F564B;        // ground dust

    private static final int NOMINAL = 58;

    // nominal shout ticks on the cue sheet, scaled to the actual duration by beat()
    private static final int[] SHOUT_TICK = {
            1, 3, 4,
            8, 11, 12,
            16, 19, 20,
            24, 25,
            29, 32, 33,
            37,
            44,
            47, 49, 52, 55
    };
    // per-shout hoop size
    private static final float[] SHOUT_SIZE = {
            1.0f, 0.55f, 0.75f,
            1.3f, 0.6f, 0.9f, 1.55f,
            0.7f, 1.1f, 0.5f, 1.35f,
            0.85f, 1.7f, 0.65f, 1.15f,
            0.8f, 1.45f, 0.6f, 1.0f, 0.75f
    };
    // nominal ticks at which the target takes a shove
    private static final int[] SHOVE_TICK = {12, 19, 26, 31, 36};
    private static final int SECOND_WIND = 22;            // second bellow
    private static final int PEAK_TICK = 41;
    private static final float PEAK_SIZE = 3.6f;
    private static final int MOVE_END = 58;

    private static final float HEADBUTT_SPAN = 1.45f;     // shouts this size and up get a headbutt

    private static final int PEAK_SPLINTERS = 12;

    private static final double FOOT_ARC = 0.8;
    private static final int HOOP_SEGMENTS = 12;

    private static final int TUBE_SIDES = 4;              // sides of the tube's cross-section

    private static final int HOOP_LIFE = 14;
    private static final int MAX_HOOPS = 7;
    private static final double TEAR = 0.3;
    private static final double BUCKLE = 0.26;
    private static final int BELLOW_SHARDS = 7;
    private static final float HOOP_SPEED = 1.25f;

    /** one expanding/drifting ring of sound */
    private static final class Hoop {
        Vec3 from;            // where it left the mouth
        int born;
        float span;           // radius scale in body widths
        float squash;         // vertical squeeze of the ellipse
        double roll;
        double buckle;        // warp along the travel axis
        boolean peak;
        final float[] tear = new float[HOOP_SEGMENTS + 1]; // radial jitter per rim point
    }

    private final List<Hoop> hoops = new ArrayList<>();
    private final double groundY;
    private final double bodyW;
    private final int[] shoutAt = new int[SHOUT_TICK.length];
    private final int[] shoveAt = new int[SHOVE_TICK.length];
    private final int peakAt;
    private final int secondAt;
    private final int endTick;
    private Vec3 lateral = new Vec3(1, 0, 0);
    private Vec3 vertical = new Vec3(0, 1, 0);
    private int nextShout;
    private int shoved;
    private float peakGlow;       // flash driver for the peak hoop
    private boolean peaked;
    private Hoop peakHoop;

    UproarFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        // Floor of one block, so small targets still get readable hoops and motes.
        this.bodyW = Math.max(1.0, targetBox.getSize());
        // Cue ticks are fixed here; a short duration can squeeze several shouts onto one tick, and
        // onTick then fires them one per tick.
        for (int i = 0; i < SHOUT_TICK.length; i++) shoutAt[i] = beat(SHOUT_TICK[i]);
        for (int i = 0; i < SHOVE_TICK.length; i++) shoveAt[i] = beat(SHOVE_TICK[i]);
        this.peakAt = beat(PEAK_TICK);
        this.secondAt = beat(SECOND_WIND);
        // End of the move: at least six ticks past the peak so it can play out, but never past the
        // real duration.
        this.endTick = Math.min(duration, Math.max(peakAt + 6, beat(MOVE_END)));
        aimFrame();
    }

    /** nominal cue-sheet tick → actual tick under the real duration */
    private int beat(int nominal) {
        // Integer product before the float divide, so scaling stays exact; minimum 1 keeps every
        // cue after the age-0 tick. Example: duration 29 gives beat(12) = round(348 / 58) = 6, and
        // beat(1) = round(0.5) rounds up to 1.
        return Math.max(1, Math.round(nominal * duration / (float) MOVE_END));
    }

    private void aimFrame() {
        // side and up axes around the aim line; fall back to world axes when the aim is degenerate
        Vec3 lv = dir.cross(new Vec3(0, 1, 0));
        lateral = lv.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : lv.normalize();
        Vec3 vv = lateral.cross(dir);
        vertical = vv.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : vv.normalize();
    }

    // ---- hoops ----

    private void shout(float span, boolean peakShout) {
        // Drops the oldest hoop when seven are live; this keeps the
        // list to seven after the add.
        if (hoops.size() >= MAX_HOOPS) hoops.remove(0); // cap the live hoops
        Hoop h = new Hoop();
        h.from = mouth();
        h.born = age;
        h.span = span;
        h.peak = peakShout;
        h.squash = 0.72f + rnd.nextFloat() * 0.45f;
        h.roll = rnd.nextDouble() * Math.PI * 2.0;
        h.buckle = (rnd.nextDouble() - 0.5) * 2.0 * BUCKLE;
        // 12 segments + a repeat of tear[0] so the rim closes
        Random tr = new Random(rnd.nextLong());
        for (int i = 0; i < HOOP_SEGMENTS; i++) {
            // About one segment in four gets the deeper bite. The offset of -0.45 skews tears
            // outward: 0.30 gives -0.135..0.165 of the radius, 0.54 gives -0.243..0.297.
            double bite = tr.nextInt(4) == 0 ? 0.54 : 0.30;
            h.tear[i] = (float) ((tr.nextDouble() - 0.45) * bite);
        }
        // The last entry repeats the first so the segment from point 11 to point 12 closes back on
        // point 0.
        h.tear[HOOP_SEGMENTS] = h.tear[0];
        hoops.add(h);
        if (peakShout) peakHoop = h;
    }

    /** fraction of the hoop's life that has passed */
    private float run(Hoop h, float now) {
        // Below zero is clamped, but above one is not: radius keeps
        // growing while hoopAlpha returns zero.
        return Math.max(0f, (now - h.born) / HOOP_LIFE);
    }

    /**
     * Hoop centre at {@code now}: it travels down the aim line (faster for the peak hoop), capped at 1.8× the
     * surface distance, and is kept above the ground by its own radius plus a lift that grows with travel.
     */
    private Vec3 hoopAt(Hoop h, float now) {
        // Travel in blocks: 1.25 matches HOOP_SPEED, and the peak hoop goes 1.4 times faster.
        // Example: 4 ticks old gives 5 blocks, or 7 for the peak.
        double gt = HOOP_SPEED * Math.max(0f, now - h.born) * (h.peak ? 1.4 : 1.0);
        Vec3 at = h.from.add(dir.scale(Math.min(gt, surfaceDist * 1.8)));
        // Lift keeps the squashed lower rim off the ground: vertical radius plus 0.25, plus 0.35
        // per block travelled up to surfaceDist.
        double climb = radius(h, now) * h.squash + 0.25 + 0.35 * Math.min(gt, surfaceDist);
        return new Vec3(at.x, Math.max(at.y, groundY + climb), at.z);
    }

    private float radius(Hoop h, float now) {
        float k = run(h, now);
        // Radius runs from 0.35 to 1.5 times span times bodyW over the hoop's life. Example: bodyW
        // 1, span 1.3, halfway gives 1.3 × 0.925 ≈ 1.2.
        return (float) (bodyW * h.span * (0.35 + 1.15 * k));
    }

    private float hoopAlpha(Hoop h, float now) {
        float k = run(h, now);
        if (k >= 1f) return 0f;
        // Fades in over the first 1.5 ticks so the hoop doesn't pop in at full strength.
        float keep = Math.min(1f, (now - h.born) / 1.5f);
        // Quadratic fade-out: the hoop stays bright for most of its life, then drops quickly near
        // k = 1.
        return (h.peak ? 0.95f : 0.8f) * keep * (1f - k * k) * fade;
    }

    /** a rim point: ellipse across the aim line with the seeded tear, buckled along the aim */
    private Vec3 rimPoint(Hoop h, Vec3 c, int i, float r) {
        double ang = (Math.PI * 2.0 / HOOP_SEGMENTS) * i + h.roll;
        // The modulo maps i = 12 back to tear[0]; the inner ring also passes index 0 when it
        // closes.
        double rr = r * (1.0 + h.tear[i % HOOP_SEGMENTS]);
        double lat = Math.cos(ang) * rr;
        double vert = Math.sin(ang) * rr * h.squash;
        // Warps along the aim line twice per turn, giving a saddle shape whose depth is
        // proportional to the radius.
        double bob = Math.cos(ang * 2.0 + h.roll) * h.buckle * r;
        Vec3 along = dir.scale(bob);
        return c.add(lateral.scale(lat)).add(vertical.scale(vert)).add(along);
    }

    @Override
    protected void onTick() {
        // The aim frame is rebuilt every tick because dir can change while the target moves.
        aimFrame();
        // Decays about 14% per tick. Renderers stop drawing peak effects once it falls below 0.03,
        // roughly 23 ticks after the peak.
        peakGlow *= 0.86f;

        if (age == 1) {
            swaySelf(5, 9f);
            // the opening roar over two didgeridoo notes
            sound(source, SoundEvents.ENDER_DRAGON_GROWL, 1.0f, 1.6f);
            sound(source, SoundEvents.BREEZE_SHOOT, 0.8f, 0.8f);
            sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.8f, 0.62f);
            sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.7f, 0.71f);

            traumaNear(0.18f, 30);
        }

        // ---- shouts ----
        for (int i = 0; i < shoutAt.length; i++) {
            // Shouts fire strictly in order, at most one per tick; a late one still fires on the
            // next tick, so none is skipped.
            if (nextShout == i && age >= shoutAt[i]) {
                nextShout++;
                shout(SHOUT_SIZE[i], false);
                crack(SHOUT_SIZE[i], i);
                // the biggest shouts get a headbutt, the large ones a thrust
                braceSelf(0.8f);
                if (SHOUT_SIZE[i] >= HEADBUTT_SPAN) headbuttSelf(0f);
                else if (SHOUT_SIZE[i] > 1.2f) thrustSelf(0f);
                break;
            }
        }

        // second bellow
        if (age == secondAt) {
            sound(source, SoundEvents.ENDER_DRAGON_GROWL, 0.85f, 1.7f);
            sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.6f, 0.55f);
        }

        // shoves: light hits on the target with a burst of motes around the body
        for (int i = 0; i < SHOVE_TICK.length; i++) {
            // Same ordering as the shouts: one shove per tick, in sequence, even when several are
            // already due.
            if (shoved != i || age < shoveAt[i]) continue;
            shoved++;
            strikeTarget(0.40f);
            traumaNear(0.12f, 26);
            sound(targetCenter, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.5f, 1.3f + rnd.nextFloat() * 0.4f);
            sound(targetCenter, SoundEvents.GRAVEL_BREAK, 0.45f, 0.8f + rnd.nextFloat() * 0.5f);
            for (int k = 0; k < 10; k++) {
                Vec3 ou = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(targetCenter.add(ou.scale(bodyW * 0.45)),
                        ou.scale(0.12 + rnd.nextDouble() * 0.16), 10 + rnd.nextInt(8),
                        0.055f, WHITE, PALE, 0.005f, 0.95f);
            }
            break;
        }

        // ---- the peak ----

        if (age == peakAt && !peaked) {
            peaked = true;
            peakGlow = 1.0f;
            shout(PEAK_SIZE, true);

            thrustSelf(0f);
            strikeTarget(1.40f, AbstractMoveFx.React.WOOZY);
            recoilSelf(0.6f, 2f);
            traumaNear(0.75f, 40);
            sound(source, SoundEvents.RAVAGER_ROAR, 1.0f, 0.55f);
            sound(targetCenter, SoundEvents.ENDER_DRAGON_GROWL, 0.9f, 1.55f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.6f);
            sound(targetCenter, SoundEvents.ANVIL_LAND, 0.7f, 0.5f);
            for (int i = 0; i < 34; i++) {
                Vec3 o = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
                mote(targetCenter.add(o.scale(bodyW * 0.5)),
                        o.scale(0.22 + rnd.nextDouble() * 0.32).add(dir.scale(0.16)),
                        14 + rnd.nextInt(12), 0.07f,
                        rnd.nextBoolean() ? WHITE : HOT_PINK, PALE, 0.008f, 0.95f);
            }
            // dust thrown forward off the ground
            for (int i = 0; i < 10; i++) {
                Vec3 o = ground().add(jitter(bodyW)).add(0, 0.15, 0);
                puff(o, dir.scale(0.09 + rnd.nextDouble() * 0.07).add(0, 0.05, 0),
                        26 + rnd.nextInt(14), 0.42f, 0.06f, GRIT, 0.30f);
            }
        }
        // The thumb fires on three ticks, with pitch 0.5, 0.6 and 0.7.
        if (age >= peakAt && age <= peakAt + 2) { // low drum thump, rising over three ticks
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1.0f, 0.5f + (age - peakAt) * 0.1f);
        }

        // dust kicked up along the line
        if (age % 7 == 3 || age % 5 == 1) {
            traumaNear(0.06f, 26);
            double ft = 0.2 + rnd.nextDouble() * 0.7;
            Vec3 fp = source.lerp(targetCenter, ft);
            Vec3 o = new Vec3(fp.x, groundY + 0.10, fp.z).add(jitter(1.40));
            puff(o, new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.03)),
                    22 + rnd.nextInt(12), 0.30f, 0.040f, GRIT, 0.24f);
        }
        if (age % 9 == 5) sound(ground().add(jitter(3)), SoundEvents.STONE_FALL, 0.35f, 0.9f + rnd.nextFloat() * 0.5f);

        // faint motes streaming out in front of the mouth
        for (int k = 0; k < 2; k++) {
            Vec3 ou = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(mouth().add(dir.scale(0.3 + rnd.nextDouble() * 0.6)).add(ou.scale(bodyW * 0.20)),
                    dir.scale(0.16 + rnd.nextDouble() * 0.12).add(ou.scale(0.05)), 8 + rnd.nextInt(6),
                    0.05f, rnd.nextBoolean() ? PALE : HOT_PINK, DUST_GREY, 0f, 0.95f);
        }

        // A grace of two ticks past the life of 14. By then hoopAlpha is already zero, so removal
        // never cuts off a visible hoop.
        hoops.removeIf(h -> age - h.born > 16);
    }

    /**
     * One percussive crack at the mouth: a drum thump, a stone break or wind throw, a breeze hiss, gravel
     * on the big shouts, and a spray of motes forward.
     */
    private void crack(float span, int i) {
        Vec3 m = mouth();
        // Bigger shouts crack louder and lower. Example: span 1.7 gives volume 0.775 and pitch
        // 0.88.
        sound(m, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.35f + span * 0.25f, 1.9f - span * 0.6f);
        sound(m, i % 2 == 0 ? SoundEvents.TUFF_BREAK : SoundEvents.WIND_CHARGE_THROW, 0.35f + span * 0.20f, 0.8f + rnd.nextFloat() * 0.8f);
        sound(m, SoundEvents.BREEZE_SHOOT, 0.35f + span * 0.15f, 0.7f + rnd.nextFloat() * 0.7f);
        if (span > 1.2f) sound(m, SoundEvents.GRAVEL_BREAK, 0.55f, 0.55f + rnd.nextFloat() * 0.3f);
        for (int k = 0; k < 8; k++) { // crack-dust forward, level with the mouth
            Vec3 ou = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.30)).normalize();
            mote(m.add(ou.scale(bodyW * 0.25)), ou.scale(0.08).add(dir.scale(0.18)),
                    9 + rnd.nextInt(6), 0.05f, WHITE, HOT_PINK, 0f, 0.95f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f upV, float now) {
        renderBellow(buffer, cam, left, upV, now);
        for (Hoop h : hoops) renderHoop(buffer, cam, left, upV, h, now);
        renderPeak(buffer, cam, left, upV, now);
    }

    // ---- the bellow: shards fanning out of the mouth ----

    private void renderBellow(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f upV, float now) {
        // reseeded per tick; frozen at endTick while dying
        Random r = new Random((dying ? (long) endTick : (long) now) * 7919L + 31L);
        Vec3 m = mouth();
        float reach = (float) (bodyW * (0.9 + 0.5 * peakGlow));
        for (int i = 0; i < BELLOW_SHARDS; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            double spread = 0.25 + r.nextDouble() * 0.55;
            Vec3 d = dir.add(lateral.scale(Math.cos(ang) * spread)).add(vertical.scale(Math.sin(ang) * spread));
            d = d.lengthSqr() < 1e-6 ? dir : d.normalize();
            float len = reach * (0.5f + r.nextFloat());
            Vec3 tip = m.add(d.scale(len));
            // Tips are clamped 0.2 above the ground so shards never sink into it.
            if (tip.y < groundY + 0.20) tip = new Vec3(tip.x, groundY + 0.20, tip.z);
            FxGeometry.shard(buffer, cam, m.add(d.scale(reach * 0.18)), tip,
                    (float) (bodyW * 0.07), r.nextBoolean() ? WHITE : HOT_PINK, PALE, 0.55f * fade);
        }
        // a camera-facing arc in front of the mouth
        MoveFxDraw.camArc(buffer, cam, left, upV, m.add(dir.scale(reach * 0.4)), reach * 0.7f,
                (float) (bodyW * 0.05), DEEP_PINK, 0.30f * fade, 14, 0.2, Math.PI * 1.6);
    }

    // ---- the hoops: tube rings with torn rims ----

    private void renderHoop(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f upV, Hoop h, float now) {
        float alpha = hoopAlpha(h, now);
        if (alpha <= 0.02f) return;
        Vec3 c = hoopAt(h, now);
        float r = radius(h, now);
        // The tube has a floor of 0.06 so young, small hoops still show. It is 24% of the radius
        // for the peak hoop and 10% otherwise.
        float tube = Math.max(0.06f, r * (h.peak ? 0.24f : 0.10f));

        // the rim: a wide faint glow tube under a bright core tube, one segment at a time
        Vec3 a = rimPoint(h, c, 0, r);
        for (int i = 1; i <= HOOP_SEGMENTS; i++) {
            Vec3 b = rimPoint(h, c, i, r);
            // skip segments lying entirely at ground level
            if (a.y > groundY + 0.12 || b.y > groundY + 0.12) {
                FxGeometry.cylinder(buffer, cam, a, b, tube * 1.7f, tube * 1.7f, TUBE_SIDES, DEEP_PINK,
                        HOT_PINK, 0.30f * alpha, 0.30f * alpha);
                FxGeometry.cylinder(buffer, cam, a, b, tube, tube, TUBE_SIDES, WHITE, PALE, alpha, alpha * 0.75f);
            }
            a = b;
        }

        // only large hoops and the peak hoop get the inner ring
        if (h.span < 1.2f && !h.peak) return;

        // the inner ring, wound in the opposite direction
        float maw = r * 0.52f;
        float itube = Math.max(0.04f, maw * 0.09f);
        a = rimPoint(h, c, 0, maw);
        for (int i = 1; i <= HOOP_SEGMENTS; i++) {
            // Walks the indices backward, from 11 down to 0, tracing the same ellipse in reverse.
            Vec3 b = rimPoint(h, c, HOOP_SEGMENTS - i, maw);
            if (a.y > groundY + 0.12 || b.y > groundY + 0.12)
                FxGeometry.cylinder(buffer, cam, a, b, itube, itube, TUBE_SIDES, HOT_PINK, WHITE,
                        0.70f * alpha, 0.70f * alpha);
            a = b;
        }
    }

    // ---- the peak: shards off the peak hoop's rim and two rings sweeping the ground ----

    private void renderPeak(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f upV, float now) {
        if (peakGlow <= 0.03f) return;
        // Spread grows from 0 toward 1 as the glow decays, so the ground arcs widen as they fade.
        float spread = 1f - peakGlow;

        // shards pointing outward from each rim point of the peak hoop
        if (peakHoop != null && hoopAlpha(peakHoop, now) > 0.02f) {
            Vec3 c = hoopAt(peakHoop, now);
            float r = radius(peakHoop, now);
            for (int i = 0; i < HOOP_SEGMENTS; i++) {
                Vec3 a = rimPoint(peakHoop, c, i, r);
                Vec3 out = a.subtract(c);
                // Falls back to lateral when a rim point sits on the centre, which would give a
                // zero vector to normalise.
                out = out.lengthSqr() < 1e-6 ? lateral : out.normalize();
                FxGeometry.shard(buffer, cam, a, a.add(out.scale(r * 0.45)),
                        r * 0.06f, WHITE, HOT_PINK, 0.80f * peakGlow * fade);
            }
        }

        // two rotating ground arcs that widen as the glow fades
        double swirl = now * 0.12;
        float rr = (float) (bodyW * (1.0 + spread * 3.4));
        for (int q = 0; q < 2; q++) {
            // The two arcs are half a turn apart, and each spans 0.8 radians.
            double a0 = swirl + q * Math.PI;
            FxGeometry.ringArc(buffer, cam, ground().x, groundY + 0.06, ground().z,
                    rr, (float) (bodyW * 0.35), a0, a0 + FOOT_ARC,
                    PALE, 0.50f * peakGlow * fade, 6);
        }
    }

    // ---- dark ground slab between source and target ----

    @Override
    protected void renderDark(VertexConsumer darkBuf, Vec3 cam, Vector3f left, Vector3f upV, float now) {
        float growth = Math.min(1f, now / 8f);
        float a = growth * fade * 0.22f;
        if (a <= 0.02f) return;
        Vec3 mid = source.lerp(targetCenter, 0.5);
        Vec3 b0 = new Vec3(mid.x, groundY + 0.03, mid.z);
        // Slab radius is 0.45 of the source-to-target distance, clamped to between 2.5 and 6
        // blocks.
        float r = (float) Math.min(6.0, Math.max(2.5, source.distanceTo(targetCenter) * 0.45));
        // a flat-topped cylinder whose height bobs slowly
        Vec3 sway = new Vec3(0, 0.35 + 0.15 * Math.sin(now * 0.25), 0);
        FxGeometry.cylinder(darkBuf, cam, b0, b0.add(sway), r, r * 1.04f, 18,
                GRIT, GRIT, a, 0f);
    }
}
