package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Lucky Chant: three spoken verse rings fly out along the caster's facing, then a gold ward
 * ribbon is walked around the caster's floor and closes into a skirted ring. Once the ring is
 * set, glass slivers are thrown in from beyond the rim, strike ward stones and skid along the
 * ward.
 */
final class LuckyChantFx extends AbstractSelfFx {

    /** Gold — ribbon, skirt, stampings, verse rings. */
    private static final int GOLD = 0xFFFFE9A8;
    /** Warmer white set between the gold. */
    private static final int GOLD_WHITE = 0xFFFFF8E2;
    /** Pure white — chaser motes, ribbon head, sliver flash core. */
    private static final int WHITE = 0xFFFFFFFF;
    /** Cut glass of the slivers; the rim catching the light. */
    private static final int GLASS = 0xFFD5DAE2;
    private static final int GLASS_RIM = 0xFFF2F5FA;

    /** Nominal beats, scaled to duration: verses land by 16; the ribbon is walked to 30; the ring
     *  sets at 38; the effect ends at 48. */
    private static final int NOMINAL = 48;
    private static final int CHANT_END = 16;
    private static final int WALK_END = 30;
    private static final int SET_END = 38;
    private static final int END_AT = 48;

    private static final int VERSES = 3;
    /** Each verse flies out this many caster-gauges over its life. */
    private static final double VERSE_REACH = 2.1;
    /** Verse ring radius, as a multiple of the gauge, that it widens from. */
    private static final double VERSE_OPEN = 0.85;
    private static final int VERSE_SEGS = 18;
    /** Ticks a verse lives. */
    private static final int VERSE_LIFE = 12;

    /** Ward ring radius in caster-gauges; the ribbon is laid by walking these stones in order. */
    private static final double WARD_R = 2.7;
    private static final int WARD_POINTS = 28;
    /** The ring's wall height, in caster-gauges. */
    private static final double SKIRT_H = 0.4;
    /** Chimes and stampings at every Nth ward stone. */
    private static final int MARK_EVERY = 4;

    private static final int SLIVERS = 3;
    /** Ticks a sliver takes to cross from beyond the rim to its ward stone. */
    private static final int SLIVER_FLIGHT = 5;
    /** Ticks kept at the end for the last sliver to skid along the ward. */
    private static final int SLIVER_SKID = 6;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private record Verse(Vec3 from, Vec3 axis, int born) {}

    private static final class Sliver {
        Vec3 from;       // origin beyond the rim
        int at;          // struck ward stone index
        int arriveAt;    // tick it strikes
        int skid;        // ticks along the ward
        int way;         // +1 / -1 along tangent
        float length;
    }

    private final List<Verse> verses = new ArrayList<>();
    private final List<Sliver> slivers = new ArrayList<>();
    private final int chantEnd, walkEnd, setEnd, endAt;
    private final int[] verseAt = new int[VERSES];
    private final int[] sliverAt = new int[SLIVERS];

    private Vec3[] ward;          // laid stones in order; stays through the sliver beats
    private double skirt;
    private float closeFlash, turnFlash;
    private boolean opened, laid, closed;
    private int spoken, thrown, marked;
    private Vec3 facing = new Vec3(1, 0, 0);

    LuckyChantFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        chantEnd = Math.max(6, beat(CHANT_END));
        walkEnd = Math.max(chantEnd + 8, beat(WALK_END));
        setEnd = Math.max(walkEnd + 3, beat(SET_END));
        // The floors chain each beat after the last, so even a very short duration keeps at least
        // 8 walk ticks, 3 set ticks and room for the last sliver to skid; the floor wins over
        // duration - 1 when the two disagree.
        endAt = Math.max(setEnd + 3 + SLIVER_SKID, Math.min(duration - 1, beat(END_AT)));
        for (int i = 0; i < VERSES; i++) {
            // Verses land at quarter points of the chant; with chantEnd 16 they come at ticks 4, 8
            // and 12, never at tick 0.
            verseAt[i] = Math.max(1, (int) Math.round((i + 1) * chantEnd / (VERSES + 1.0)));
        }
        // The slivers fall after the ring sets, spread over the remaining time.
        for (int i = 0; i < SLIVERS; i++) {
            // Each sliver strikes at its own tick after the ring sets; with setEnd 38 and endAt 48
            // they strike at 40, 42 and 44, and each is thrown SLIVER_FLIGHT ticks earlier.
            sliverAt[i] = setEnd + 2 + (int) Math.round(i * (endAt - setEnd - 2) / (SLIVERS + 1.0));
        }
    }

    private int beat(int nominal) {
        // Scales a nominal beat to the real duration and never returns 0; at duration 96, beat 16
        // becomes 32.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1f, v);
    }

    /** Eases in and out of a beat's progress. */
    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3 - 2 * e);
    }

    /** Representative standing box: the posed user's, else the effect's body box. */
    private AABB shell() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    private double gauge() {
        AABB b = shell();
        // The largest side of the standing box, floored at 0.1 so radii and reaches never collapse
        // to zero for a tiny box.
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /** The ground point under the casting user — the ward's centre. */
    private Vec3 floorUnder() {
        return casterGround();
    }

    private void updateFacing() {
        Entity u = userEntity();
        if (u == null) return;
        double yaw = Math.toRadians(u.getYRot());
        // Unit ground-plane vector of the user's yaw; the y component is always 0, so verses fly
        // level.
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // Keeps the last good facing if the vector degenerates.
        if (f.lengthSqr() > 1.0E-6) {
            facing = f.normalize();
        }
    }

    /** Lays the ring of ward stones around the caster's floor, in walking order. */
    private void layWard() {
        Vec3 c = floorUnder();
        double r = gauge() * WARD_R;
        // One stone more than WARD_POINTS: the last repeats the first angle so the laid path
        // closes the ring, and ward[upto] is valid for upto up to WARD_POINTS.
        ward = new Vec3[WARD_POINTS + 1];
        for (int i = 0; i <= WARD_POINTS; i++) {
            double a = (2 * Math.PI / WARD_POINTS) * i;
            // Each stone is snapped to the ground under it and lifted slightly, so the ribbon
            // follows uneven floor.
            ward[i] = groundAt(c.x + Math.cos(a) * r, c.z + Math.sin(a) * r).add(0, 0.04, 0);
        }
        skirt = gauge() * SKIRT_H;
    }

    /** 0 while speaking, then eases to 1 as the ring is walked. */
    private float walk(float t) {
        if (t < chantEnd) return 0;
        // Divisor floored at 1 so equal beats never divide by zero.
        return ease((t - chantEnd) / Math.max(1, walkEnd - chantEnd));
    }

    /** 0 while walking, then eases to 1 as the ring sets. */
    private float steady(float t) {
        if (t < walkEnd) return 0;
        return ease((t - walkEnd) / Math.max(1, setEnd - walkEnd));
    }

    @Override
    protected void onTick() {
        updateFacing();
        if (!opened) {
            opened = true;
            // Opens once on the first tick, channelling for at least 10 ticks.
            channelSelf(Math.max(10f, setEnd - 2));
            sound(center(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.3f, 0.86f);
        }
        // Verses: a note pair from the mouth and motes pouring along the facing.
        for (int i = 0; i < VERSES; i++) {
            // Tests age for equality, so a verse whose tick is skipped is never spoken; spoken
            // also blocks repeats.
            if (spoken > i || age != verseAt[i]) continue;
            spoken = i + 1;
            Vec3 m = mouth();
            verses.add(new Verse(m, facing, age));
            sound(m, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.42f, 0.9f + i * 0.16f);
            sound(m, SoundEvents.NOTE_BLOCK_HARP.value(), 0.22f, 1.2f + i * 0.2f);
            for (int k = 0; k < 6; k++) {
                mote(m.add(jitter(gauge() * 0.06)),
                        facing.scale(0.055 + rnd.nextDouble() * 0.045).add(jitter(0.014)),
                        12 + rnd.nextInt(6), 0.04f * scale, GOLD_WHITE, GOLD, 0f, 0.96f);
            }
        }
        // The ward is laid once; every later ward use checks for null until then.
        if (age >= chantEnd && !laid) {
            laid = true;
            layWard();
            sound(floorUnder(), SoundEvents.BEACON_ACTIVATE, 0.4f, 1.45f);
        }
        // The ribbon circles: a chaser along the ward stones, chiming every Nth.
        if (ward != null && age >= chantEnd && age <= walkEnd) {
            float w = walk(age);
            // Cast to int floors; clamped so a walk of exactly 1 still indexes a real stone.
            int head = Math.min(WARD_POINTS, (int) (w * WARD_POINTS));
            Vec3 at = ward[head];
            for (int k = 0; k < 3; k++) {
                mote(at.add(jitter(0.05 * scale)),
                        new Vec3(0, 0.03 + rnd.nextDouble() * 0.025, 0).add(jitter(0.012)),
                        13 + rnd.nextInt(7), 0.04f * scale, WHITE, GOLD, -0.0003f, 0.97f);
            }
            // Catches up every mark passed since the last tick, so fast walks still chime each Nth
            // stone once.
            while (marked * MARK_EVERY < head) {
                marked++;
                sound(ward[Math.min(WARD_POINTS, marked * MARK_EVERY)], SoundEvents.AMETHYST_BLOCK_PLACE,
                        0.16f, 1.3f + marked * 0.05f);
            }
        }
        // The ring closes: a chime and gold motes rising off the skirt.
        if (ward != null && age > walkEnd && !closed) {
            closed = true;
            closeFlash = 1f;
            sound(ward[0], SoundEvents.AMETHYST_BLOCK_CHIME, 0.46f, 1.05f);
            sound(center(), SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.34f, 1.4f);
            for (int k = 0; k < 14; k++) {
                // Draws only 0 to WARD_POINTS - 1, leaving out the duplicate closing stone.
                Vec3 p = ward[rnd.nextInt(WARD_POINTS)];
                mote(p.add(0, skirt * rnd.nextDouble(), 0),
                        new Vec3(0, 0.035 + rnd.nextDouble() * 0.03, 0).add(jitter(0.01)),
                        16 + rnd.nextInt(8), 0.042f * scale, GOLD_WHITE, GOLD, -0.0003f, 0.97f);
            }
        }
        // Slivers thrown from beyond the rim into ward stones.
        if (ward != null) {
            for (int i = 0; i < SLIVERS; i++) {
                // Thrown SLIVER_FLIGHT ticks before its strike tick; an exact-tick test, like the
                // verses.
                if (thrown <= i && age == sliverAt[i] - SLIVER_FLIGHT) {
                    thrown = i + 1;
                    Sliver s = new Sliver();
                    // Spreads strikes around the ring; with 28 stones, i = 0, 1, 2 strike stones
                    // 5, 12 and 20.
                    s.at = (int) (WARD_POINTS * (0.18 + 0.27 * i)) % WARD_POINTS;
                    s.arriveAt = sliverAt[i];
                    // At least 3 ticks of skid even when the strike lands close to endAt.
                    s.skid = Math.max(3, endAt - s.arriveAt);
                    // Alternate slivers skid in opposite directions.
                    s.way = (i % 2 == 0) ? 1 : -1;
                    s.length = (float) (gauge() * 0.55);
                    Vec3 hit = ward[s.at].add(0, skirt * 0.8, 0);
                    // Launched from outward of that stone, away from the caster, and above it.
                    Vec3 out = hit.subtract(floorUnder());
                    Vec3 flat = new Vec3(out.x, 0, out.z);
                    // Falls back to the facing when the stone sits straight under the caster.
                    flat = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : facing;
                    s.from = hit.add(flat.scale(gauge() * 2.2)).add(0, gauge() * 0.35, 0);
                    slivers.add(s);
                    sound(s.from, SoundEvents.WIND_CHARGE_THROW, 0.26f, 1.55f);
                }
            }
            for (Sliver s : slivers) {
                // Strike effects play only on the exact arrival tick.
                if (age != s.arriveAt) continue;
                turnFlash = 1f;
                Vec3 hit = ward[s.at].add(0, skirt * 0.8, 0);
                sound(hit, SoundEvents.GLASS_HIT, 0.5f, 1.35f);
                sound(hit, SoundEvents.COPPER_HIT, 0.32f, 1.7f);
                traumaNear(0.04f, 12.0);
                Vec3 along = tangent(s.at).scale(s.way);
                for (int k = 0; k < 10; k++) {
                    mote(hit.add(jitter(0.05 * scale)),
                            along.scale(0.1 + rnd.nextDouble() * 0.1)
                                    .add(0, 0.02 + rnd.nextDouble() * 0.03, 0)
                                    .add(jitter(0.02)),
                            10 + rnd.nextInt(6), 0.042f * scale,
                            rnd.nextBoolean() ? GLASS_RIM : GOLD_WHITE, GOLD, 0.002f, 0.94f);
                }
            }
        }
        // Flashes decay each tick; closeFlash falls below 0.03 after about 24 ticks.
        closeFlash *= 0.86f;
        turnFlash *= 0.84f;
    }

    /** Tangent of the ward ring at stone i, from its neighbours. */
    private Vec3 tangent(int i) {
        // Wraps with WARD_POINTS rather than the array length, so stone 0 uses stone 27 as its
        // left neighbour and the duplicate closing stone is skipped.
        Vec3 a = ward[(i + WARD_POINTS - 1) % WARD_POINTS];
        Vec3 b = ward[(i + 1) % WARD_POINTS];
        Vec3 d = b.subtract(a);
        return d.lengthSqr() > 1.0E-6 ? d.normalize() : facing;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawVerses(buffer, cam, t);
        drawWard(buffer, cam, camLeft, camUp, t);
        drawSlivers(buffer, cam, camLeft, camUp, t);
    }

    /** Verse rings flung along the facing, widening as they fly, with a fainter trailing ring. */
    private void drawVerses(VertexConsumer buffer, Vec3 cam, float t) {
        double g = gauge();
        for (Verse v : verses) {
            // Verse progress 0 to 1 over its life; rings outside that span are not drawn.
            float k = (t - v.born()) / (float) VERSE_LIFE;
            if (k < 0 || k > 1) continue;
            // Sine envelope fades the ring in and out, peaking halfway through its flight.
            float a = (float) Math.sin(Math.PI * k) * 0.52f * fade;
            if (a <= 0.02f) continue;
            Vec3 at = v.from().add(v.axis().scale(g * VERSE_REACH * k));
            float r = (float) (g * VERSE_OPEN * (0.22 + 1.1 * k));
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, v.axis(), r,
                    0.075f * scale * (1 - k * 0.6f), GOLD, a, VERSE_SEGS);
            Vec3 back = at.subtract(v.axis().scale(g * 0.22));
            FxGeometry.ringDir(buffer, cam, back.x, back.y, back.z, v.axis(), r * 0.72f, 0.04f * scale,
                    GOLD_WHITE, a * 0.55f, VERSE_SEGS);
        }
    }

    /** The gold ribbon laid stone by stone, its skirt, stampings and the closing flash. */
    private void drawWard(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (ward == null) return;
        float w = walk(t);
        // At least one segment is drawn, so the path always has two points.
        int upto = Math.min(WARD_POINTS, Math.max(1, (int) (w * WARD_POINTS)));
        float set = steady(t);
        // Setting dims the ribbon to 35% of its walked brightness.
        float wash = (1 - set * 0.65f) * fade;
        // The ribbon: a flat run of band across the stones laid so far.
        float a = (0.30f + 0.35f * w) * wash;
        // Returning here also skips skirt, stamps, head and the closing flash.
        if (a <= 0.02f) return;
        Vec3[] laidPath = new Vec3[upto + 1];
        // Copies stones 0..upto inclusive, which is why ward needs WARD_POINTS + 1 entries.
        System.arraycopy(ward, 0, laidPath, 0, upto + 1);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, laidPath, 0.14f * scale, 0.14f * scale,
                GOLD, GOLD_WHITE, a, a);
        // The skirt: wall quads rising off the laid stones.
        float skirtA = a * (0.55f - 0.2f * set);
        if (skirtA > 0.02f) {
            for (int i = 0; i < upto; i++) {
                FxGeometry.wall(buffer, cam, ward[i], ward[i + 1], (float) skirt,
                        GOLD, GOLD_WHITE, skirtA, 0f);
            }
        }
        // Discs stamped at every Nth stone.
        for (int i = 0; i < upto; i += MARK_EVERY) {
            FxGeometry.disc(buffer, cam, ward[i], UP, (float) (gauge() * 0.09), 8, GOLD_WHITE, GOLD,
                    a * 0.7f, 0f);
        }
        // A spark and post at the ribbon's head while the lay is still open.
        if (w < 1f) {
            Vec3 head = ward[upto];
            FxGeometry.spark(buffer, cam, camLeft, camUp, head.x, head.y + skirt * 0.5, head.z,
                    0.1f * scale, WHITE, GOLD_WHITE, 0.8f * fade);
            FxGeometry.cylinder(buffer, cam, head, head.add(0, skirt * 1.25, 0), 0.06f * scale,
                    0.02f * scale, 6, WHITE, GOLD, 0.6f * fade, 0f);
        }
        if (closeFlash > 0.03f) {
            Vec3 c = floorUnder();
            FxGeometry.ringDir(buffer, cam, c.x, c.y + 0.05, c.z, UP,
                    (float) (gauge() * WARD_R * (0.55 + (1 - closeFlash) * 0.5)), 0.13f * scale,
                    GOLD_WHITE, 0.4f * closeFlash * fade, 28);
        }
    }

    /** Cut-glass slivers flying from beyond the rim, striking the ward, skidding along it. */
    private void drawSlivers(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (ward == null) return;
        for (Sliver s : slivers) {
            Vec3 hit = ward[s.at].add(0, skirt * 0.8, 0);
            if (t < s.arriveAt) {
                // In flight: tip-first spike with a rim trail.
                float k = clamp01(1f - (s.arriveAt - t) / (float) SLIVER_FLIGHT);
                Vec3 at = s.from.lerp(hit, ease(k));
                // Points back along the incoming path so the spike's tip leads.
                Vec3 back = s.from.subtract(hit).normalize().scale(s.length);
                FxGeometry.spike(buffer, cam, camLeft, camUp, at.add(back), at, 0.055f * scale,
                        GLASS, GLASS_RIM, 0.85f * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp, at.add(back.scale(2.2)), at, 0.03f * scale,
                        GLASS_RIM, 0.3f * fade);
                continue;
            }
            float k = clamp01((t - s.arriveAt) / (float) Math.max(1, s.skid));
            // A sliver stops drawing once its skid is done.
            if (k >= 1) continue;
            Vec3 along = tangent(s.at).scale(s.way);
            // Slides up to 1.5 gauges along the ring tangent, shrinking as it goes.
            Vec3 at = hit.add(along.scale(gauge() * 1.5 * ease(k)));
            float len = s.length * (1 - k);
            FxGeometry.spike(buffer, cam, camLeft, camUp, at.subtract(along.scale(len)), at,
                    0.045f * scale * (1 - k), GLASS, GLASS_RIM, 0.7f * (1 - k) * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, hit, at, 0.035f * scale,
                    GOLD_WHITE, 0.45f * (1 - k) * fade);
            // turnFlash is shared, so any strike flashes every skidding sliver's stone.
            if (turnFlash > 0.05f) {
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, hit.x, hit.y, hit.z,
                        0.22f * scale * turnFlash, 0.05f * scale, 5, GOLD_WHITE, WHITE,
                        0.3f * turnFlash * fade, t * 0.3f);
            }
        }
    }
}
