package com.telvivel.mod.combat.fx;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The stone sustains: Stonewall, Colossus, Rockguard, Stonefall, Mountainheart and Aegis of Stone.
 * Each is painted around the body it sustains, or around the viewer when that body is not shown.
 */
final class SustainRock {

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private static final int GRANITE = -3159882;
    private static final int GRANITE_DARK = -11054518;
    private static final int GRANITE_PALE = -1185574;
    private static final int MORTAR = -14488;
    private static final float RAMPART_SPAN = 2.6F;

    private static final int SANDSTONE = -2246278;
    private static final int SANDSTONE_PALE = -860752;
    private static final int SANDSTONE_SHADE = -5929388;
    private static final int BASALT = -11781340;
    private static final int GOLD_DEEP = -2057682;
    private static final int GOLD_HOT = -4680;
    private static final float PULSE_TICKS = 10.0F;
    private static final float QUAKE_EVERY = 20.0F;
    private static final double FIST_ACROSS = 1.06;
    private static final double FIST_FORWARD = 0.16;
    private static final float FIST_OWN_EYES = 2.4F;
    private static final float FIST_OWN_EYES_TURN = 0.6F;
    private static final int CRATER_SLABS = 5;
    private static final int CRATER_GRIT = 3;
    private static final int RIDGE_SEGMENTS = 4;
    private static final float RIDGE_REST = 0.14F;
    private static final float RIDGE_BUCKLE = 0.6F;
    private static final int[][] SLAB_FACES = {{4, 5, 7, 6}, {2, 3, 7, 6}, {1, 3, 7, 5}, {0, 1, 5, 4}, {0, 2, 6, 4},
            {0, 1, 3, 2}};
    private static final float[] SLAB_SHADE = {1.0F, 0.78F, 0.62F, 0.5F, 0.4F, 0.22F};
    // Golem masses: across, up, forward offsets, then half extents.
    private static final float[][] GOLEM = {{-0.34F, 0.42F, 0.0F, 0.24F, 0.42F, 0.26F},
            {0.34F, 0.42F, 0.0F, 0.24F, 0.42F, 0.26F}, {0.0F, 1.0F, 0.0F, 0.5F, 0.26F, 0.36F},
            {0.0F, 1.52F, 0.03F, 0.68F, 0.36F, 0.44F}, {-0.92F, 1.92F, 0.0F, 0.36F, 0.3F, 0.38F},
            {0.92F, 1.92F, 0.0F, 0.36F, 0.3F, 0.38F}, {-1.0F, 1.42F, 0.0F, 0.23F, 0.34F, 0.25F},
            {1.0F, 1.42F, 0.0F, 0.23F, 0.34F, 0.25F}, {0.0F, 2.4F, 0.08F, 0.27F, 0.26F, 0.29F}};

    private static final int SLATE = -5327688;
    private static final int SLATE_DARK = -12696504;
    private static final int QUARTZ = -855834;
    private static final int QUARTZ_HOT = -1040;
    private static final int CITRINE = -1002930;
    // Crust masses: angle about the body, height fraction, then half extents.
    private static final float[][] CRUST = {{3.14F, 0.62F, 0.42F, 0.17F, 0.26F}, {1.75F, 0.36F, 0.3F, 0.2F, 0.24F},
            {-1.6F, 0.44F, 0.3F, 0.18F, 0.24F}, {0.35F, 0.2F, 0.28F, 0.14F, 0.22F}};
    private static final int CRYSTALS = 3;
    private static final int FLAGSTONES = 12;
    private static final int CHIPS = 6;

    private static final int CRAG_STONES = 9;
    private static final int POISED = 8;
    private static final int COLUMN_STONES = 6;

    private static final int CRAG = -4998970;
    private static final int CRAG_DARK = -12236200;
    private static final int CRAG_PALE = -2235925;
    private static final int SNOW = -525825;
    private static final int LODE = -20936;
    private static final int LODE_HOT = -4158;
    private static final float HEART_BEAT = 26.0F;
    private static final float HEART_ECHO = 5.0F;
    private static final int THRUM_STONES = 6;
    private static final float THRUM_TICKS = 9.0F;
    private static final int GEODE_CRYSTALS = 5;

    private SustainRock() {}

    // ============= Stonewall — a wall raised before the body, a ram for the blow =============

    static void stonewall(SustainFrame frame) {
        Entity body = frame.body();
        Vec3 at = frame.at();
        float w = Math.max(0.6F, body.getBbWidth());
        float h = body.getBbHeight();
        float s = w / 0.6F;
        boolean own = frame.bodyShown();
        // When the body is not shown, the fixed 1.8 ring is centred on the viewer.
        float r = own ? (w * 0.5F + 0.85F * s) : 1.8F;   // the wall's ring about the body
        float course = (own ? 0.44F : 0.34F) * Math.max(1.0F, h / 1.8F);
        LivingEntity foe = striker(frame);
        double reach = r + 1.5;
        if (foe != null) {
            reach = Math.max(reach, reachTo(at, foe));
        }
        // The culling box is widened to reach the attacker, so the ram is still drawn when only
        // the foe's side is in view.
        if (!FxGeometry.visible(at.x - reach, at.y - 3.0, at.z - reach,
                at.x + reach, at.y + h + 2.0, at.z + reach)) return;

        float life = frame.strength();
        // Erode runs over the first half of the ending and sink over the second half.
        float erode = Mth.clamp(frame.ending() * 2.0F, 0.0F, 1.0F);
        float sink = Mth.clamp(frame.ending() * 2.0F - 1.0F, 0.0F, 1.0F);
        float fade = life * (1.0F - 0.5F * sink);
        double drop = course * 2.2 * (1.0F - life + 0.85F * sink * sink);

        double ground = SustainKit.groundNear(frame.level(), at.x, at.y, at.z);
        double floor = Double.isNaN(ground) ? at.y : ground;
        float yaw = (float) Math.toRadians(own
                ? bodyYaw(body, frame.partialTick())
                : body.getViewYRot(frame.partialTick()));
        float kick = struck(frame);

        rampart(frame, at, floor, yaw, r, course, s, drop, fade, erode, sink, kick);
        if (own) rooted(frame, at, floor, yaw, w, h, fade, sink);
        if (kick > 0.0F) {
            answer(frame, at, floor, yaw, r, course, foe, kick, life, own);
        }
    }

    /** Two courses of stones in an arc before the body, seamed with mortar. */
    private static void rampart(SustainFrame frame, Vec3 at, double floor, float yaw, float r,
                                float course, float s, double drop, float fade, float erode,
                                float sink, float kick) {
        int salt = frame.body().getId();
        float d = 0.20F * Math.min(s, 1.6F);
        // The seam between the two courses, one point per lower stone.
        Vec3[] quarry = new Vec3[7];
        for (int ring = 0; ring < 2; ring++) {
            int count = (ring == 0) ? 7 : 6;
            float arc = RAMPART_SPAN;
            float half = r * arc / count * 0.47F;
            for (int i = 0; i < count; i++) {
                double a = yaw + (((i + 0.5F) / count) - 0.5F) * arc;
                double ox = -Math.sin(a);
                double oz = Math.cos(a);
                double x = at.x + ox * r;
                double z = at.z + oz * r;
                double ground = SustainKit.groundNear(frame.level(), x, floor, z);
                if (Double.isNaN(ground)) ground = floor;
                if (ring == 0) {
                    // The lower ring has seven stones and fills all seven seam points. The upper
                    // ring has six and leaves the array alone.
                    quarry[i] = new Vec3(x, ground + course - drop, z);
                }
                double cy = ground + course * (ring + 0.5) - drop;
                // The top of a stone sits half a course above its centre. Once that top is below
                // the ground, the stone is skipped rather than drawn underground.
                if (cy + course * 0.5 < ground) continue;    // buried — nothing shows
                float lean = sink * (SustainKit.hash(i, ring, salt) - 0.5F) * 0.6F;
                FxGeometry.boulder(frame.b(), frame.cam(), new Vec3(x, cy, z),
                        half, course * 0.46F, d, 0.10F + 0.20F * erode,
                        salt * 31L + ring * 7L + i, a + lean,
                        GRANITE, GRANITE_DARK, 0.78F * fade);
                // The erosion: a crack running down the face of some lower stones.
                if (ring == 0 && erode > 0.0F && SustainKit.hash(i, salt, 3) < 0.6F) {
                    double cr = r + d + 0.03;
                    double topY = ground + course * 2.0F - drop;
                    Vec3 top = new Vec3(at.x + ox * cr, topY, at.z + oz * cr);
                    Vec3 tip = new Vec3(at.x - Math.sin(a + 0.1) * cr, topY - erode * course * 1.9,
                            at.z + Math.cos(a + 0.1) * cr);
                    FxGeometry.bolt(frame.b(), frame.cam(), frame.L(), frame.U(), top, tip,
                            salt * 13L + i, 0.05F, MORTAR, 0.9F * erode * fade, 4, 0.12, 2.0);
                }
            }
        }
        // The glowing mortar seam, brighter as the wall cracks or is struck.
        float rd = 0.10F * Math.min(s, 1.6F);
        // The seam is hidden once the wall has sunk nearly a full course. The seam sits on top of
        // the lower course, so it would otherwise float above buried stones.
        if (drop < course * 0.95) {
            float breathe = 0.5F + 0.5F * Mth.sin(frame.clock() * 0.18F);
            float bright = Math.min(1.0F, (0.45F + 0.15F * breathe + 0.30F * erode + 0.50F * kick) * fade);
            FxGeometry.ribbon(frame.b(), frame.cam(), frame.L(), frame.U(), quarry,
                    rd, rd, MORTAR, MORTAR, bright, bright);
        }
        // Struck or cracking: grit falling from the top of the wall to the ground.
        float thrown = Math.max(kick, erode);
        double coping = floor + course * 2.0F - drop;
        // Grit is drawn only when the wall is struck or eroding, and only while its top stands
        // more than 0.1 above the floor.
        if (thrown <= 0.0F || coping <= floor + 0.1) return;
        for (int f = 0; f < 5; f++) {
            // The 9.1-tick offsets stagger the five grains. The floor of the beat picks a fresh
            // angle on each sixteen-tick volley, and t runs from 0 to 1 within it.
            float beat = (frame.clock() + f * 9.1F) / 16.0F;
            int volley = Mth.floor(beat);
            float t = beat - volley;
            double a = yaw + (SustainKit.hash(f, volley, salt) - 0.5F) * RAMPART_SPAN * 0.9F;
            double rr = r + d * 1.3;
            Vec3 fromC = new Vec3(at.x - Math.sin(a) * rr, coping - t * t * (coping - floor),
                    at.z + Math.cos(a) * rr);
            FxGeometry.shard(frame.b(), frame.cam(), fromC, fromC.add(0.0, -0.12, 0.0),
                    0.05F, GRANITE, GRANITE_PALE, 0.85F * thrown * fade * (1.0F - t));
        }
    }

    /** Stones about the body's own feet — it reads as planted into the ground. */
    private static void rooted(SustainFrame frame, Vec3 at, double floor, float yaw,
                               float w, float h, float fade, float sink) {
        int salt = frame.body().getId();
        float s = w / 0.6F;
        double footY = floor - 0.35 * sink;   // sinking a little with the wall
        double fx = Math.cos(yaw);
        double fz = Math.sin(yaw);
        FxGeometry.boulder(frame.b(), frame.cam(), new Vec3(at.x, footY + 0.08, at.z),
                w * 0.85F, 0.10F, w * 0.85F, 0.15F, salt * 17L, yaw,
                GRANITE, GRANITE_DARK, 0.7F * fade);
        for (int side = -1; side <= 1; side += 2) {
            FxGeometry.boulder(frame.b(), frame.cam(),
                    new Vec3(at.x + fx * side * 0.13 * s, footY + h * 0.17, at.z + fz * side * 0.13 * s),
                    0.15F * s, h * 0.17F, 0.17F * s, 0.12F,
                    salt * 17L + 2L + side, yaw, GRANITE, GRANITE_DARK, 0.72F * fade);
        }
    }

    /** The answer to a blow: a plate lifting to the chest, and a stone rammed at the attacker. */
    private static void answer(SustainFrame frame, Vec3 at, double floor, float yaw, float r,
                               float course, LivingEntity foe, float kick, float life, boolean own) {
        Entity body = frame.body();
        // Kick counts down from 1 to 0, so this value rises from 0 to 1 as the hurt wears off.
        float grow = 1.0F - kick;   // 0 the instant struck → 1 as the hurt time runs out
        if (own) {
            double fx = -Math.sin(yaw);
            double fz = Math.cos(yaw);
            double faceOut = body.getBbWidth() * 0.5;
            Vec3 start = new Vec3(at.x + fx * r, floor + course * 2.0F, at.z + fz * r);
            Vec3 ramPos = new Vec3(at.x + fx * faceOut, at.y + body.getBbHeight() * 0.62, at.z + fz * faceOut);
            // Arcing from the wall top to the chest.
            float e = smooth(Math.min(1.0F, grow * 1.7F));
            Vec3 flying = start.lerp(ramPos, e).add(0.0, Math.sin(Math.PI * e) * 0.45, 0.0);
            float flare = grow < 0.7F ? 1.0F : 1.0F - (grow - 0.7F) / 0.3F;
            float d = 0.20F * Math.max(1.0F, body.getBbWidth() / 0.6F);
            FxGeometry.plate(frame.b(), frame.cam(), flying, new Vec3(fx, 0.0, fz), UP,
                    d, d * 0.25F, d * 0.12F, 6, GRANITE_PALE, MORTAR, 0.9F * life * flare);
        }
        if (foe == null) return;
        double dx = foe.getX() - at.x;
        double dz = foe.getZ() - at.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // A foe nearer than 0.2 gives no usable direction, so the ram is skipped. A foe beyond 8
        // is skipped as well.
        if (dist < 0.2 || dist > 8.0) return;
        dx /= dist;
        dz /= dist;
        double from = own ? Math.min(body.getBbWidth() * 0.5 + 0.2, dist * 0.6) : 1.5;
        Vec3 fromP = new Vec3(at.x + dx * from, floor + course, at.z + dz * from);
        Vec3 toP = new Vec3(foe.getX() + dx * 0.8, foe.getY() + foe.getBbHeight() * 0.4, foe.getZ() + dz * 0.8);
        float lurch = smooth(Math.min(1.0F, grow * 2.4F));
        Vec3 flying = fromP.lerp(toP, lurch);
        float flare = grow < 0.55F ? 1.0F : Math.max(0.0F, 1.0F - (grow - 0.55F) / 0.45F);
        float s = Math.max(0.8F, Mth.sqrt(foe.getBbWidth() / 0.6F));
        FxGeometry.boulder(frame.b(), frame.cam(), flying,
                0.30F * s, 0.26F * s, 0.36F * s, 0.18F, body.getId() * 41L + foe.getId(),
                Math.atan2(-dx, dz), GRANITE, GRANITE_DARK, 0.88F * life * flare);
        FxGeometry.ribbon(frame.b(), frame.cam(), frame.L(), frame.U(), new Vec3[]{fromP, flying},
                0.10F, 0.5F * s, GRANITE_PALE, MORTAR, 0.0F, 0.5F * life * flare);
        // Landing: a burst of shards flung up and out along the impact.
        float hit = Mth.clamp((grow - 0.35F) / 0.65F, 0.0F, 1.0F);
        if (hit <= 0.0F) return;
        for (int i = 0; i < 4; i++) {
            double ang = (SustainKit.hash(i, foe.getId(), 7) - 0.5) * 1.6;
            double rx = dx * Math.cos(ang) - dz * Math.sin(ang);
            double rz = dx * Math.sin(ang) + dz * Math.cos(ang);
            Vec3 dp = new Vec3(toP.x + rx * hit * 1.1,
                    toP.y + (0.6 * hit - 0.9 * hit * hit) * s, toP.z + rz * hit * 1.1);
            FxGeometry.shard(frame.b(), frame.cam(), dp, dp.add(rx * 0.15, 0.05, rz * 0.15),
                    0.06F * s, GRANITE, GRANITE_PALE, 0.85F * life * (1.0F - hit));
        }
    }

    // ============= Colossus — fists on the ground, craters and ridges breaking out =============

    // Per body: the last quake cue seen (absolute game tick) and how many pulses have passed since the first.
    private static final Map<Integer, long[]> QUAKE_CUES = new HashMap<>();

    static void colossus(SustainFrame frame) {
        float age = quakeAge(frame);
        Entity body = frame.body();
        Vec3 at = frame.at();
        float w = Math.max(0.6F, body.getBbWidth());
        float h = body.getBbHeight();
        double reach = 6.0;
        if (!FxGeometry.visible(at.x - reach, at.y - 4.0, at.z - reach,
                at.x + reach, at.y + h * 1.6 + 2.0, at.z + reach)) return;

        float life = frame.strength();
        float erode = frame.ending();
        float fade = life * (1.0F - 0.5F * erode);
        boolean own = frame.bodyShown();
        double ground = SustainKit.groundNear(frame.level(), at.x, at.y, at.z);
        double floor = Double.isNaN(ground) ? at.y : ground;
        int salt = body.getId();
        float s = w / 0.6F;
        double across = s * (1.0F + 0.35F * erode);   // the fists widening as the effect ends
        float yaw = (float) Math.toRadians(own
                ? bodyYaw(body, frame.partialTick())
                : body.getViewYRot(frame.partialTick()));

        if (age >= 0.0F) {
            float craterR = 0.6F * Math.min(s, 1.6F);
            // The tick this quake landed; alternate quakes send the third plate off the other fist's ridge.
            long cueBeat = Math.round((double) frame.level().getGameTime() + frame.partialTick() - age);
            // This works out which twenty-tick cycle the cue fell in and takes its low bit.
            // Successive quakes therefore swap which fist's ridge end supplies the third plate.
            int phaseA = (int) (cueBeat / 20L & 1L);
            // Where each fist struck, plus the end of one ridge — the plates fly from these.
            Vec3[] strikes = new Vec3[3];
            for (int side = 0; side < 2; side++) {
                // A null landing means no ground was found under that fist. In that case its
                // crater, ridge and plate slot are all skipped, and the plates step ignores null
                // slots.
                Vec3 epicenter = fistLanding(frame, at, floor, yaw, across, side == 0 ? -1 : 1, own);
                if (epicenter == null) continue;
                crater(frame, epicenter, craterR, age, fade, erode, salt, side);
                Vec3 tip = ridge(frame, at, epicenter, craterR, age, fade, erode, salt, side);
                strikes[side] = epicenter;
                if (side == phaseA) strikes[2] = tip;
            }
            plates(frame, at, h, strikes, age, fade, own);
        }
        if (own) {
            golem(frame, at, floor, w, h, yaw, across, life, erode, fade, age);
        }
    }

    /**
     * Ticks since this body's latest quake. The pulse cue is recovered as an absolute game tick and counted per
     * body: the first two pulses wind up, after that quakes land every {@code QUAKE_EVERY} ticks, alternating
     * half a cycle apart.
     */
    private static float quakeAge(SustainFrame frame) {
        long clock = frame.level().getGameTime();
        long cue = Math.round((double) clock + frame.partialTick() - frame.sincePulse());
        int key = frame.body().getId();
        long[] slot = QUAKE_CUES.get(key);
        // A miss, a cue behind the last one, or a gap too long to follow starts the count over.
        if (slot == null || cue < slot[0] || cue - slot[0] > 30L) {
            slot = new long[] {cue, 0L};
            QUAKE_CUES.put(key, slot);
        } else if (cue != slot[0]) {
            // Pulses arrive ten ticks apart, so a cue gap is turned into a pulse count by
            // rounding. Example: a gap of 20 ticks adds 2, and a gap of 9 or 11 still adds 1.
            slot[1] += Math.round((cue - slot[0]) / 10.0);
            slot[0] = cue;
        }
        // Entries whose last cue is more than 60 ticks old are dropped here. Without this the map
        // would keep one entry for every body that ever quaked.
        QUAKE_CUES.values().removeIf(e -> clock - e[0] > 60L);
        if (slot[1] >= 2L) {
            // From the third pulse on, odd counts add half a cycle before the modulo. This places
            // alternate quakes ten ticks apart within the twenty-tick cycle.
            return ((slot[1] & 1L) == 0L ? frame.sincePulse() : frame.sincePulse() + PULSE_TICKS) % QUAKE_EVERY;
        }
        // While the count is below two the result is negative, so callers read it as the wind-up
        // and draw no strike. Example: count 1 with 3 ticks since the pulse gives 10 + 3 − 20 =
        // −7.
        return slot[1] * PULSE_TICKS + frame.sincePulse() - QUAKE_EVERY;
    }

    /** Where one fist lands — beside the shown body, or out ahead of the viewer. */
    private static Vec3 fistLanding(SustainFrame frame, Vec3 at, double floor, float yaw,
                                    double across, int side, boolean own) {
        double ex;
        double ez;
        if (own) {
            double fx = Math.cos(yaw);
            double fz = Math.sin(yaw);
            ex = at.x + fx * side * FIST_ACROSS * across - fz * FIST_FORWARD * across;
            ez = at.z + fz * side * FIST_ACROSS * across + fx * FIST_FORWARD * across;
        } else {
            double a = yaw + side * FIST_OWN_EYES_TURN;
            ex = at.x - Math.sin(a) * FIST_OWN_EYES;
            ez = at.z + Math.cos(a) * FIST_OWN_EYES;
        }
        double gy = SustainKit.groundNear(frame.level(), ex, floor, ez);
        return Double.isNaN(gy) ? null : new Vec3(ex, gy, ez);
    }

    /** The crater a fist leaves: a broken ring of tumbled slabs, dust lifted, gold through the grit. */
    private static void crater(SustainFrame frame, Vec3 epi, float craterR, float age, float fade,
                               float erode, int salt, int side) {
        int seed = salt * 2 + side;
        float impact = heave(age);              // heaving up for the slam's first instant
        float jump = (float) Math.exp(-age / 2.5F);
        float tilt = 1.0F - erode;              // the slabs lie down as the effect ends
        double swirl = SustainKit.hash(side, salt, 62) * Math.PI * 2.0;
        float fade2 = Math.min(1.0F, (0.78F + 0.2F * impact) * fade * (1.0F - 0.5F * erode));
        for (int i = 0; i < CRATER_SLABS; i++) {
            double a = swirl + (i + (SustainKit.hash(i, seed, 63) - 0.5) * 0.7) * (Math.PI * 2.0 / CRATER_SLABS);
            double cx = Math.cos(a);
            double cz = Math.sin(a);
            float size = 0.8F + 0.45F * SustainKit.hash(i, seed, 64);
            double halfLen = craterR * 0.36 * size;
            double halfWid = craterR * 0.50 * size;
            double halfThk = 0.08 * size;
            double crack = (0.35 + 0.40 * SustainKit.hash(i, seed, 65) + 0.55 * impact) * tilt;
            double r = craterR * (0.75 + 0.15 * impact);
            Vec3 center = new Vec3(epi.x + cx * r,
                    epi.y + halfLen * Math.sin(crack) + halfThk + 0.25 * impact * size - 0.12 * erode,
                    epi.z + cz * r);
            slab(frame, center, new Vec3(cz, 0.0, -cx), crack, halfWid, halfLen, halfThk,
                    SANDSTONE, BASALT, fade2);
        }
        // Dust and a gold flash at the strike.
        FxGeometry.puff(frame.b(), frame.cam(), frame.L(), frame.U(),
                epi.x, epi.y + 0.18, epi.z, craterR * (1.0F + 0.6F * jump),
                GOLD_HOT, GOLD_DEEP, Math.min(1.0F, (0.2F + 0.6F * jump) * fade * tilt), 14);
        // A few grains leaping out of the break and falling back.
        if (age >= 8.0F) return;
        float d = age / 8.0F;
        for (int i = 0; i < CRATER_GRIT; i++) {
            double a = swirl + i * 2.1 + SustainKit.hash(i, seed, 66);
            double cx = Math.cos(a);
            double cz = Math.sin(a);
            double r = craterR * 0.5 + 1.3 * d;
            double y = epi.y + 0.15 + 1.5 * d - 1.7 * d * d;
            Vec3 grain = new Vec3(epi.x + cx * r, y, epi.z + cz * r);
            if (y <= epi.y) continue;
            FxGeometry.shard(frame.b(), frame.cam(), grain, grain.add(cx * 0.14, 0.10, cz * 0.14),
                    0.07F, SANDSTONE, SANDSTONE_PALE, 0.85F * fade * (1.0F - d));
        }
    }

    /** A ridge of buckled slabs running out from the crater; returns the last segment placed, or null. */
    private static Vec3 ridge(SustainFrame frame, Vec3 at, Vec3 epi, float craterR, float age,
                              float fade, float erode, int salt, int side) {
        double dx = epi.x - at.x;
        double dz = epi.z - at.z;
        double blend = Math.sqrt(dx * dx + dz * dz);
        double near = blend + craterR;
        // The ridge runs from the crater's edge out to five blocks from the body, split into four
        // segments. If a segment would be shorter than 0.3, no ridge is drawn at all.
        double seg = (5.0 - near) / RIDGE_SEGMENTS;
        if (blend < 0.001 || seg < 0.3) return null;
        Vec3 rad = new Vec3(dx / blend, 0.0, dz / blend);
        double tx = -rad.z;
        double tz = rad.x;
        Vec3 reach = null;
        for (int i = 0; i < RIDGE_SEGMENTS; i++) {
            // The ridge falls apart from its far end as the effect ends.
            float intact = Mth.clamp((1.0F - erode) * 5.0F - i, 0.0F, 1.0F);
            if (intact <= 0.0F) break;
            double t = near + seg * (i + 0.5);
            double side2 = (SustainKit.hash(i, salt * 2 + side, 61) - 0.5) * 0.30;
            double sx = at.x + rad.x * t + tx * side2;
            double sz = at.z + rad.z * t + tz * side2;
            double sy = SustainKit.groundNear(frame.level(), sx, epi.y, sz);
            if (Double.isNaN(sy)) break;
            float taper = 1.0F - 0.35F * i / (RIDGE_SEGMENTS - 1.0F);
            // The heave travels outward, reaching the far end six ticks after the strike.
            float age2 = age - 6.0F * (float) ((t - blend) / (5.0 - blend));
            float head = heave(age2);
            double halfLen = 0.42 * taper;
            double rise = (RIDGE_REST + RIDGE_BUCKLE * head) * taper * (1.0F - 0.7F * erode);
            // The rise is capped at the slab's full length before the arcsine, so the argument
            // never goes past 1. Two slabs of half length hl, each tilted by this angle, then peak
            // exactly at the rise.
            double crack = Math.asin(Math.min(1.0, rise / (2.0 * halfLen)));
            double halfThk = 0.09 * taper;
            float fade2 = Math.min(1.0F, (0.72F + 0.28F * head) * fade * intact);
            for (int eye = -1; eye <= 1; eye += 2) {   // the two slabs of the buckled ridge
                double off = eye * halfLen * Math.cos(crack);
                Vec3 c = new Vec3(sx + tx * off, sy + halfLen * Math.sin(crack) + halfThk,
                        sz + tz * off);
                slab(frame, c, rad, -eye * crack, seg * 0.54, halfLen, halfThk,
                        SANDSTONE, BASALT, fade2);
            }
            if (head > 0.05F) {
                FxGeometry.puff(frame.b(), frame.cam(), frame.L(), frame.U(),
                        sx, sy + rise * 0.4, sz, (float) (0.3 + 0.3 * head),
                        GOLD_HOT, GOLD_DEEP, 0.55F * head * fade * intact, 12);
            }
            // Grit flung up as the ridge rises, falling to the sides.
            if (age2 > 0.0F && age2 < 7.0F) {
                double sgn = ((i & 1) == 0) ? 1.0 : -1.0;
                Vec3 gp = new Vec3(sx + tx * sgn * 0.09 * age2,
                        sy + rise + 0.32 * age2 - 0.045 * age2 * age2,
                        sz + tz * sgn * 0.09 * age2);
                if (gp.y > sy) {
                    FxGeometry.shard(frame.b(), frame.cam(), gp,
                            gp.add(tx * sgn * 0.12, 0.08, tz * sgn * 0.12), 0.06F,
                            SANDSTONE, SANDSTONE_PALE, 0.85F * fade * intact * (1.0F - age2 / 7.0F));
                }
            }
            reach = new Vec3(sx, sy, sz);
        }
        return reach;
    }

    /** The rising-and-settling curve of one ground heave, keyed to ticks since it broke. */
    private static float heave(float age) {
        if (age <= 0.0F) return 0.0F;
        // The curve ramps linearly over the first half tick and then decays. Example: at age 0.5
        // it is about 0.80, and at age 3 about 0.26.
        return (float) Math.exp(-age * 0.45F) * Math.min(1.0F, age * 2.0F);
    }

    /** Plates of ground flying from the strikes back to the chest (or just before the viewer). */
    private static void plates(SustainFrame frame, Vec3 at, float h, Vec3[] epi, float age,
                               float fade, boolean own) {
        float lift = (age - 1.5F) / 7.0F;
        if (lift <= 0.0F || lift >= 1.2F) return;
        for (int side = 0; side < 3; side++) {
            float fly = Mth.clamp(lift - side * 0.1F, 0.0F, 1.0F);
            if (fly <= 0.0F || fly >= 1.0F || epi[side] == null) continue;
            Vec3 from = epi[side];
            Vec3 aim;
            if (own) {
                aim = new Vec3(at.x, at.y + h * 0.84, at.z);
            } else {
                double dx = from.x - at.x;
                double dz = from.z - at.z;
                double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
                double trip = 1.7;   // stopping short of the viewer
                aim = new Vec3(at.x + dx / len * trip, at.y + 0.5, at.z + dz / len * trip);
            }
            float e = smooth(fly);
            Vec3 plate = from.lerp(aim, e).add(0.0, Math.sin(Math.PI * e) * 1.4, 0.0);
            float flare = fly < 0.75F ? 1.0F : 1.0F - (fly - 0.75F) / 0.25F;
            FxGeometry.plate(frame.b(), frame.cam(), plate, aim.subtract(from), UP,
                    0.28F, 0.08F, 0.05F, 6, SANDSTONE_PALE, GOLD_HOT, 0.88F * fade * flare);
        }
    }

    /** The golem around the body: boulder masses, fists, a gold heart with cracks, lit eyes. */
    private static void golem(SustainFrame frame, Vec3 at, double floor, float w, float h,
                              float yaw, double across, float life, float erode, float fade, float age) {
        Entity body = frame.body();
        int salt = body.getId();
        float s = w / 0.6F;
        float hs = h / 1.8F;
        double fwdX = -Math.sin(yaw);
        double fwdZ = Math.cos(yaw);
        double sideX = Math.cos(yaw);
        double sideZ = Math.sin(yaw);
        // It stands up as the strength comes in and slumps as the effect ends.
        float grow = 0.35F * (1.0F - life) + 0.6F * erode * erode;
        float solid = 1.0F - grow;
        float roughen = 0.22F + 0.2F * erode;
        float paint = 0.6F * fade;
        float breathe = 0.03F * Mth.sin(frame.clock() * 0.12F);
        for (int n = 0; n < GOLEM.length; n++) {
            float[] m = GOLEM[n];
            double oy = m[1] * hs * solid + (m[1] > 1.2F ? breathe : 0.0F);
            Vec3 base = local(at, sideX, sideZ, fwdX, fwdZ, m[0] * across, oy, m[2] * across);
            // A mass is raised if needed so its bottom stays above the floor, even when the golem
            // slumps.
            base = new Vec3(base.x, Math.max(floor + m[4] * hs * 0.5, base.y), base.z); // never sunk in
            FxGeometry.boulder(frame.b(), frame.cam(), base, m[3] * s, m[4] * hs, m[5] * s, roughen,
                    salt * 101L + n, yaw, SANDSTONE, BASALT, paint);
        }
        // The fists rise over the quake cycle and slam down at its end.
        float ri = (age < 0.0F) ? age + QUAKE_EVERY : age;
        // The fists stay down for two ticks after a slam, then rise until 18.5 ticks. They drop
        // back over the last 1.5 ticks of the cycle. A negative (wind-up) age is first wrapped
        // into the cycle.
        float groundedness = (ri < 2.0F) ? 0.0F
                : (ri < 18.5F)
                ? smooth(Math.min(1.0F, (ri - 2.0F) / 16.5F))
                : Math.max(0.0F, 1.0F - sq((ri - 18.5F) / 1.5F));
        // The fist is kept at least a quarter of the scaled height above the floor, so a low
        // crouch never sinks it into the ground.
        double fistY = Math.max((0.32 + 0.78 * groundedness) * hs * solid, floor - at.y + 0.25 * hs);
        for (int side = -1; side <= 1; side += 2) {
            Vec3 elbow = local(at, sideX, sideZ, fwdX, fwdZ, side * 1.0 * across, 1.1 * hs * solid, 0.02 * across);
            Vec3 fist = local(at, sideX, sideZ, fwdX, fwdZ, side * FIST_ACROSS * across, fistY, FIST_FORWARD * across);
            FxGeometry.cylinder(frame.b(), frame.cam(), elbow, fist, 0.17F * s, 0.20F * s, 6,
                    SANDSTONE, SANDSTONE_SHADE, paint, paint);
            FxGeometry.boulder(frame.b(), frame.cam(), fist, 0.30F * s, 0.28F * hs, 0.32F * s, roughen,
                    salt * 101L + 20L + side, yaw, SANDSTONE, BASALT, Math.min(1.0F, paint * 1.15F));
            // A streak trailing each fist just after the slam.
            if (age >= 0.0F && age < 2.5F) {
                Vec3 shoulder = local(at, sideX, sideZ, fwdX, fwdZ, side * FIST_ACROSS * across, 1.1 * hs * solid, FIST_FORWARD * across);
                FxGeometry.ribbon(frame.b(), frame.cam(), frame.L(), frame.U(), new Vec3[]{shoulder, fist},
                        0.12F * s, 0.55F * s, SANDSTONE_PALE, GOLD_HOT, 0.0F,
                        0.55F * (1.0F - age / 2.5F) * fade);
            }
        }
        // The heart: a gold core pulsing in the chest, cracks spreading from it.
        float pulse = (age >= 0.0F) ? Math.max(0.0F, 1.0F - age / 3.0F) : 0.0F;
        float hold = 0.85F + 0.15F * Mth.sin(frame.clock() * 0.9F);
        double chestY = 1.55 * hs * solid;
        Vec3 coreP = local(at, sideX, sideZ, fwdX, fwdZ, 0.0, chestY, 0.2 * across);
        FxGeometry.puff(frame.b(), frame.cam(), frame.L(), frame.U(),
                coreP.x, coreP.y, coreP.z, 0.50F * s * (1.0F + 0.25F * pulse),
                GOLD_HOT, GOLD_DEEP, Math.min(1.0F, (0.38F + 0.35F * pulse) * fade * hold), 18);
        Vec3 front = local(at, sideX, sideZ, fwdX, fwdZ, 0.0, chestY, 0.48 * across);
        for (int i = 0; i < 3; i++) {
            double a = 0.5 + i * 2.1;
            Vec3 tip = front.add(sideX * Math.cos(a) * 0.5 * s, Math.sin(a) * 0.3 * hs,
                    sideZ * Math.cos(a) * 0.5 * s);
            FxGeometry.bolt(frame.b(), frame.cam(), frame.L(), frame.U(), front, tip,
                    salt * 7L + i, 0.045F * s, GOLD_HOT,
                    Math.min(1.0F, (0.6F + 0.4F * pulse) * fade * hold), 3, 0.08 * s, 2.0);
        }
        // Two eyes, lit from within.
        double eyeY = 2.44 * hs * solid + breathe;
        for (int side = -1; side <= 1; side += 2) {
            Vec3 eye = local(at, sideX, sideZ, fwdX, fwdZ, side * 0.10 * across, eyeY, 0.38 * across);
            FxGeometry.spark(frame.b(), frame.cam(), frame.L(), frame.U(), eye.x, eye.y, eye.z,
                    0.05F * s, GOLD_HOT, GOLD_DEEP, 0.9F * fade);
        }
    }

    // ============= Rockguard — flagstones about the feet, a crystal crust, chips on a blow =============

    static void rockGuard(SustainFrame frame) {
        Entity body = frame.body();
        Vec3 at = frame.at();
        float w = Math.max(0.5F, body.getBbWidth());
        float h = Math.max(0.5F, body.getBbHeight());
        float s = Math.max(1.0F, Mth.sqrt(w / 0.6F));   // the guard's growth, never below normal size
        boolean own = frame.bodyShown();
        float rIn = own ? (w * 0.45F) : 1.8F;
        float rOut = own ? (w * 0.6F + s) : 3.1999998F;
        double reach = rOut + 2.0 * s;
        if (!FxGeometry.visible(at.x - reach, at.y - 3.0, at.z - reach,
                at.x + reach, at.y + h + 2.0, at.z + reach)) return;

        float life = frame.strength();
        float erode = frame.ending();
        float fade = life * (1.0F - 0.45F * erode);
        double ground = SustainKit.groundNear(frame.level(), at.x, at.y, at.z);
        double floor = Double.isNaN(ground) ? at.y : ground;
        int salt = body.getId();
        float kick = struck(frame);
        Vec3 flingDir = kick > 0.0F ? blowFrom(frame, at, own) : null;

        paving(frame, at, floor, rIn, rOut, s * (own ? 1.0F : 1.3F), fade, erode, salt);
        Vec3 chip = own ? crust(frame, at, w, h, fade, life, erode, kick, flingDir, salt) : null;
        if (flingDir != null) {
            chips(frame, at, w, h, s, kick, life, flingDir, own, chip);
        }
    }

    /** Flagstones in a ring about the feet, cracking and sinking as the effect ends. */
    private static void paving(SustainFrame frame, Vec3 at, double floor, float rIn, float rOut,
                               float s, float fade, float erode, int salt) {
        double spin = SustainKit.hash(1, salt, 31) * Math.PI * 2.0;
        for (int i = 0; i < FLAGSTONES; i++) {
            // Steps of 2.399963 radians, about 137.5°, keep the twelve stones from lining up.
            // Taking the radius from the square root of the index spreads them evenly over the
            // area.
            double a = spin + i * 2.399963;   // golden-angle spread, so no rays or rings form
            double r = rIn + (rOut - rIn) * Mth.sqrt((i + 0.5F) / FLAGSTONES);
            double x = at.x - Math.sin(a) * r;
            double z = at.z + Math.cos(a) * r;
            double gy = SustainKit.groundNear(frame.level(), x, floor, z);
            if (Double.isNaN(gy)) continue;
            float size = s * (0.85F + 0.3F * SustainKit.hash(i, salt, 32));
            float crack = Mth.clamp((erode - 0.5F * SustainKit.hash(i, salt, 33)) * 2.0F, 0.0F, 1.0F);
            FxGeometry.boulder(frame.b(), frame.cam(),
                    new Vec3(x, gy + 0.05 * size - 0.1 * crack, z),
                    0.34F * size, 0.07F * size, 0.27F * size, 0.16F + 0.30F * crack,
                    salt * 71L + i, a, SLATE, SLATE_DARK,
                    0.74F * fade * (1.0F - 0.55F * crack));
        }
    }

    /**
     * The crust of slate masses on the body with crystals budding from them. Returns the outer face of the
     * mass facing the blow, or null.
     */
    private static Vec3 crust(SustainFrame frame, Vec3 at, float w, float h, float fade,
                              float life, float erode, float kick, Vec3 blowDir, int salt) {
        float yaw = (float) Math.toRadians(bodyYaw(frame.body(), frame.partialTick()));
        float rise = smooth(life);          // the crust climbing the body
        float bloom = smooth(Mth.clamp(life * 1.4F - 0.4F, 0.0F, 1.0F));   // crystals after
        float cRef = Mth.clamp(Math.min(w, h) * 0.34F, 0.34F, 1.1F);       // crystal reference length
        float shimmer = 0.5F + 0.5F * Mth.sin(frame.clock() * 0.11F);
        float shed = Mth.clamp(erode * 2.5F, 0.0F, 1.0F);   // crust cracking near the end
        // The mass facing the blow most directly takes the hit.
        int shook = -1;
        if (blowDir != null) {
            double best = -2.0;
            for (int i = 0; i < CRUST.length; i++) {
                double wy = yaw + CRUST[i][0];
                double dot = (-Math.sin(wy)) * blowDir.x + Math.cos(wy) * blowDir.z;
                if (dot > best) { best = dot; shook = i; }
            }
        }
        Vec3 chip = null;
        for (int i = 0; i < CRUST.length; i++) {
            float[] m = CRUST[i];
            float dmelt = Mth.clamp((erode - 0.35F - 0.35F * SustainKit.hash(i, salt, 42)) / 0.3F, 0.0F, 1.0F);
            // A fully melted mass is left out entirely, so it can never return the chip point.
            if (dmelt >= 1.0F) continue;
            double wrapA = yaw + m[0];
            double sdx = -Math.sin(wrapA);
            double sdz = Math.cos(wrapA);
            double tdx = Math.cos(wrapA);
            double tdz = Math.sin(wrapA);
            float grow = 0.6F + 0.4F * rise;
            float slabH = m[2] * w * grow;
            float slabT = m[3] * h * grow;
            float slabD = m[4] * w * grow;
            float kk = (i == shook) ? kick : 0.0F;   // the blow pushes the struck mass in
            double r = w * (0.42 + 0.30 * dmelt - 0.06 * kk);
            double mNoise = h * m[1] * rise;
            double y = at.y + mNoise - dmelt * dmelt * h * 0.5;
            Vec3 mPos = new Vec3(at.x + sdx * r, y, at.z + sdz * r);
            float paint = fade * (1.0F - dmelt);
            FxGeometry.boulder(frame.b(), frame.cam(), mPos, slabH, slabT, slabD, 0.34F,
                    salt * 43L + i, wrapA, SLATE, SLATE_DARK,
                    Math.min(1.0F, (0.74F + 0.20F * kk) * paint));
            // A glowing crack across the mass where it was struck or is shedding.
            float seam = Math.max(kk, shed * (1.0F - dmelt));
            if (seam > 0.02F) {
                Vec3 rim = mPos.add(sdx * slabD * 1.1, 0.0, sdz * slabD * 1.1);
                FxGeometry.bolt(frame.b(), frame.cam(), frame.L(), frame.U(),
                        rim.add(tdx * slabH * 0.85, slabT * 0.45, tdz * slabH * 0.85),
                        rim.add(-tdx * slabH * 0.85, -slabT * 0.5, -tdz * slabH * 0.85),
                        salt * 47L + i, 0.035F + slabH * 0.06F,
                        FxGeometry.lerpColor(CITRINE, QUARTZ_HOT, kk),
                        Math.min(1.0F, 0.95F * seam * life), 4, slabT * 0.25, 2.0);
            }
            // Crystals budding off the mass — brighter where the blow landed.
            Vec3 budBase = mPos.add(sdx * slabD * 0.55, slabT * 0.25, sdz * slabD * 0.55);
            int mood = FxGeometry.lerpColor(CITRINE, QUARTZ_HOT, 0.8F * kk);
            for (int c = 0; c < CRYSTALS; c++) {
                int id = i * CRYSTALS + c;
                float fade2 = Mth.clamp((erode - 0.50F * SustainKit.hash(id, salt, 44)) / 0.35F, 0.0F, 1.0F);
                float cLen = cRef * (0.75F + 0.5F * SustainKit.hash(id, salt, 45)) * bloom * (1.0F - fade2);
                if (cLen < 0.03F) continue;
                double spread = (c - 1) * 0.45 + (SustainKit.hash(id, salt, 46) - 0.5) * 0.30;
                double rise2 = 0.55 + 0.30 * SustainKit.hash(id, salt, 47);
                Vec3 lean = new Vec3(sdx * 0.7 + tdx * spread, rise2, sdz * 0.7 + tdz * spread).normalize();
                Vec3 anchor = budBase.add(tdx * slabH * 0.3 * (c - 1), 0.0, tdz * slabH * 0.3 * (c - 1));
                Vec3 shoulder = anchor.add(lean.scale(cLen * 0.74));
                Vec3 point = anchor.add(lean.scale(cLen));
                float cRad = cLen * 0.22F;
                float cPaint = Math.min(1.0F, (0.80F + 0.20F * kk) * paint);
                FxGeometry.cylinder(frame.b(), frame.cam(), anchor, shoulder,
                        cRad, cRad * 0.92F, 6, mood, QUARTZ, cPaint, cPaint);
                FxGeometry.cylinder(frame.b(), frame.cam(), shoulder, point,
                        cRad * 0.92F, 0.0F, 6, QUARTZ, QUARTZ_HOT, cPaint, cPaint);
            }
            // A faint glow at the buds.
            FxGeometry.puff(frame.b(), frame.cam(), frame.L(), frame.U(),
                    budBase.x, budBase.y, budBase.z, cRef * (0.7F + 0.5F * kk),
                    CITRINE, CITRINE, Math.min(1.0F, (0.26F + 0.10F * shimmer + 0.40F * kk) * paint * bloom), 14);
            if (i == shook) chip = mPos.add(sdx * slabD, 0.0, sdz * slabD);
        }
        return chip;
    }

    /** Chips flung out along the blow's bearing. */
    private static void chips(SustainFrame frame, Vec3 at, float w, float h, float s,
                              float kick, float life, Vec3 blowDir, boolean own, Vec3 chip) {
        float out = 1.0F - kick;   // 0 the instant struck → 1 as they fall
        int salt = blowSeed(frame);
        double r0 = own ? w * 0.55 : 1.5;
        Vec3 origin = chip != null ? chip
                : new Vec3(at.x + blowDir.x * r0, at.y + (own ? h * 0.55 : 1.0), at.z + blowDir.z * r0);
        for (int i = 0; i < CHIPS; i++) {
            double sp = (SustainKit.hash(i, salt, 51) - 0.5) * 1.8;
            double dx = blowDir.x * Math.cos(sp) - blowDir.z * Math.sin(sp);
            double dz = blowDir.x * Math.sin(sp) + blowDir.z * Math.cos(sp);
            double reach = (1.0 + 0.8 * SustainKit.hash(i, salt, 52)) * s * out;
            // The chips rise and then fall as "out" goes from 0 to 1. The height peaks near out =
            // 0.36 and is negative at 1.
            double rise = (0.5 + 0.6 * SustainKit.hash(i, salt, 53)) * s * (out * 1.6 - out * out * 2.2);
            Vec3 p = new Vec3(origin.x + dx * reach, origin.y + rise, origin.z + dz * reach);
            FxGeometry.shard(frame.b(), frame.cam(), p, p.add(dx * 0.18 * s, 0.06 * s, dz * 0.18 * s),
                    0.07F * s, SLATE, QUARTZ, 0.9F * life * (1.0F - out * out));
        }
    }

    /**
     * The flat bearing from the body toward the last attacker, else toward the camera, else along the view.
     */
    private static Vec3 blowFrom(SustainFrame frame, Vec3 at, boolean own) {
        Entity body = frame.body();
        // Only a shown living body looks up its attacker and then the camera. Otherwise, or if
        // neither gives a direction, the view heading is used.
        if (own && body instanceof LivingEntity living) {
            DamageSource src = living.getLastDamageSource();
            Entity culprit = (src == null) ? null
                    : (src.getDirectEntity() != null) ? src.getDirectEntity() : src.getEntity();
            if (culprit != null && culprit != body) {
                Vec3 d = flat(culprit.getX() - at.x, culprit.getZ() - at.z);
                if (d != null) return d;
            }
            Vec3 d = flat(frame.cam().x - at.x, frame.cam().z - at.z);
            if (d != null) return d;
        }
        float yaw = (float) Math.toRadians(body.getViewYRot(frame.partialTick()));
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    // ============= Stonefall — the crag overhead, stones poised over foes, a column underfoot =============

    static void stonefall(SustainFrame frame) {
        Entity body = frame.body();
        Vec3 at = frame.at();
        double reach = CastRock.stonefallReach(body);
        // Tall by design: the crag hangs six blocks up.
        if (!FxGeometry.visible(at.x - reach - 2.0, at.y - 6.0, at.z - reach - 2.0,
                at.x + reach + 2.0, at.y + 6.0 + 3.0, at.z + reach + 2.0)) return;

        float life = frame.strength();
        float erode = frame.ending();
        float fade = 1.0F - erode;   // how much of the crag is left
        double ground = SustainKit.groundNear(frame.level(), at.x, at.y, at.z);
        double floor = Double.isNaN(ground) ? at.y : ground;
        float flash = (float) Math.exp(-frame.sincePulse() / 2.5F);
        int salt = body.getId();

        crag(frame, at, life, fade, flash, salt);
        poised(frame, at, reach, life, fade, flash);
        column(frame, at, floor, life, erode, salt);
    }

    /** The crag aloft: a slowly turning ring of boulders over the body, emptying as the effect ends. */
    private static void crag(SustainFrame frame, Vec3 at, float life, float fade, float flash, int salt) {
        // The crag sags a little as it empties.
        Vec3 core = new Vec3(at.x, at.y + 6.0 - 0.8 * (1.0F - fade), at.z);
        float swirl = frame.clock() * 0.012F;
        // Boulders drop away one by one as the stock runs out.
        float show = fade * CRAG_STONES;
        for (int i = 0; i < CRAG_STONES; i++) {
            float paint = Mth.clamp(show - i, 0.0F, 1.0F);
            if (paint <= 0.0F) break;
            double a = swirl + i * 2.399963;   // golden-angle spread
            double r = 0.5 + 1.7 * Math.sqrt((i + 0.5) / CRAG_STONES);
            double rise = (SustainKit.hash(i, salt, 91) - 0.5) * 1.2
                    + 0.06 * flash * Mth.sin(frame.clock() * 3.1F + i);   // shiver on each pulse
            float d = 0.55F + 0.45F * SustainKit.hash(i, salt, 92);
            Vec3 c = core.add(Math.cos(a) * r, rise - (1.0F - paint) * 1.5, Math.sin(a) * r);
            FxGeometry.boulder(frame.b(), frame.cam(), c,
                    d, d * 0.8F, d * 0.9F, 0.32F,
                    salt * 59L + i, a, GRANITE, GRANITE_DARK,
                    0.82F * life * paint);
        }
        if (fade <= 0.02F) return;
        // Dust glowing in the middle of the ring.
        FxGeometry.puff(frame.b(), frame.cam(), frame.L(), frame.U(),
                core.x, core.y, core.z, 1.8F * Math.max(0.4F, fade),
                MORTAR, GOLD_DEEP, 0.35F * life * fade, 16);
        // Streams of grit sifting down from the crag.
        for (int i = 0; i < 3; i++) {
            double a = swirl * 2.0F + i * 2.1;
            Vec3 inner = core.add(Math.cos(a) * 1.1, -0.9, Math.sin(a) * 1.1);
            FxGeometry.ribbon(frame.b(), frame.cam(), frame.L(), frame.U(),
                    new Vec3[]{inner, inner.add(0.0, -2.4, 0.0)},
                    0.3F, 0.05F, GRANITE_PALE, GRANITE_DARK,
                    0.60F * life * fade, 0.0F);
        }
    }

    /** A boulder hanging over each nearby foe, with grit sifting down from it. */
    private static void poised(SustainFrame frame, Vec3 at, double reach, float life, float fade, float flash) {
        float paint = life * Math.min(1.0F, fade * 3.0F);
        if (paint < 0.01F) return;
        for (LivingEntity foe : SustainKit.foesNear(frame.level(), frame.body(), at, reach, POISED)) {
            Vec3 feet = foe.getPosition(frame.partialTick());
            float d = CastRock.poiseSize(foe.getBbWidth());
            double shudder = 0.03 + 0.08 * flash;   // shaking harder on each pulse
            int salt = foe.getId();
            Vec3 c = new Vec3(feet.x + shudder * Mth.sin(frame.clock() * 2.7F + salt),
                    feet.y + foe.getBbHeight() + 3.5,
                    feet.z + shudder * Mth.cos(frame.clock() * 3.3F + salt));
            FxGeometry.boulder(frame.b(), frame.cam(), c,
                    d, d * 0.85F, d * 0.95F, 0.30F, salt * 61L, salt * 0.7,
                    GRANITE, GRANITE_DARK, 0.85F * paint);
            FxGeometry.ribbon(frame.b(), frame.cam(), frame.L(), frame.U(),
                    new Vec3[]{c.add(0.0, -d * 0.7, 0.0), c.add(0.0, -d * 0.7 - 1.4, 0.0)},
                    d * 0.5F, 0.04F, GRANITE_PALE, GRANITE_DARK, 0.55F * paint, 0.0F);
            FxGeometry.puff(frame.b(), frame.cam(), frame.L(), frame.U(),
                    c.x, c.y, c.z, d * 1.6F, MORTAR, GOLD_DEEP,
                    (0.18F + 0.3F * flash) * paint, 12);
        }
    }

    /** A column of stones from the ground up to the feet while the body is above the ground. */
    private static void column(SustainFrame frame, Vec3 at, double floor, float life, float erode, int salt) {
        double top = at.y - (frame.bodyShown() ? 0.15 : 0.6);   // just under the feet
        double drop = top - floor;
        if (drop < 0.3) return;   // standing on or near the ground
        float w = Math.max(0.6F, frame.body().getBbWidth());
        // Each stone covers at least about 0.55 blocks of the drop, with at most six stones.
        // Example: a drop of 1.2 gives three stones.
        int stones = Math.min(COLUMN_STONES, (int) Math.ceil(drop / 0.55));
        // Stones go from the top down, so as the effect ends the column loses its upper stones
        // first.
        float rise = stones * (1.0F - erode);   // stones taken away from the top as the effect ends
        float course = (float) (drop / stones * 0.55);
        for (int j = 0; j < stones; j++) {
            float paint = Mth.clamp(rise - j, 0.0F, 1.0F);
            if (paint <= 0.0F) break;
            double cy = floor + drop * (j + 0.5) / stones - (1.0F - paint) * 0.5;
            Vec3 c = new Vec3(at.x + (SustainKit.hash(j, salt, 93) - 0.5) * 0.12,
                    cy, at.z + (SustainKit.hash(j, salt, 94) - 0.5) * 0.12);
            // Narrowing stone by stone toward the top.
            float d = w * (0.62F - 0.06F * j);
            FxGeometry.boulder(frame.b(), frame.cam(), c,
                    d, course, d, 0.22F, salt * 67L + j, SustainKit.hash(j, salt, 95) * 3.0,
                    GRANITE, GRANITE_DARK, 0.78F * life * paint);
        }
    }

    // ============= Mountainheart — peaks on the back, a lodestone heart, plates regrown each beat =============

    // Plate seats: across, height fraction, forward offset, then the upward tilt of the face.
    private static final float[][] HEART_PLATES = {{-0.17F, 0.74F, 0.16F, 0.15F}, {0.17F, 0.74F, 0.16F, 0.15F},
            {-0.3F, 0.8F, 0.07F, 0.5F}, {0.3F, 0.8F, 0.07F, 0.5F}, {-0.38F, 0.84F, -0.06F, 1.4F},
            {0.38F, 0.84F, -0.06F, 1.4F}, {-0.07F, 0.5F, 0.17F, -0.1F}, {0.08F, 0.41F, 0.16F, -0.15F}};
    private static final int REGROW_STEP = 3;
    private static final float REGROW_TICKS = 7.0F;
    private static final float SHED_TICKS = 7.0F;
    private static final float OWN_PLATES_NEAR = 1.9F;
    private static final float OWN_PLATES_DEPTH = 0.8F;
    private static final float OWN_PLATE_SIZE = 0.24F;
    // For the unseen body: the beat each plate was last regrown on, and the view heading at that time.
    private static final int[] OWN_PLATE_BEAT = new int[HEART_PLATES.length];
    private static final float[] OWN_PLATE_HEADING = new float[HEART_PLATES.length];
    private static int ownThrumBeat;
    private static float ownThrumHeading;

    static void mountainHeart(SustainFrame frame) {
        Entity body = frame.body();
        Vec3 at = frame.at();
        float w = Math.max(0.6F, body.getBbWidth());
        float h = Math.max(0.9F, body.getBbHeight());
        float s = Math.max(1.0F, Mth.sqrt(w / 0.6F));
        double reach = 4.0F * s + w * 0.5;
        if (!FxGeometry.visible(at.x - reach, at.y - 3.0, at.z - reach,
                at.x + reach, at.y + h * 1.6 + 1.0, at.z + reach)) return;

        float life = frame.strength();
        float ending = frame.ending();
        boolean own = frame.bodyShown();
        int salt = body.getId();
        double ground = SustainKit.groundNear(frame.level(), at.x, at.y, at.z);
        double floor = Double.isNaN(ground) ? at.y : ground;
        float yaw = (float) Math.toRadians(bodyYaw(body, frame.partialTick()));
        float lookYaw = (float) Math.toRadians(body.getViewYRot(frame.partialTick()));

        // The heartbeat, offset per entity so a crowd of hearts doesn't throb in unison.
        float time = frame.clock() + (salt & 0x3F) * 3.7F;
        int pulse = Mth.floor(time / HEART_BEAT);
        float phase = time - pulse * HEART_BEAT;
        float starve = Math.max(thump(phase), 0.55F * thump(phase - HEART_ECHO)) * (1.0F - 0.6F * ending);

        crack(frame, at, floor, w, s, own, lookYaw, pulse, phase, life, ending, salt);

        if (own) {
            peak(frame, at, w, h, yaw, life, ending, salt);
            geode(frame, at, w, h, yaw, starve, life, ending, salt);
            heartPlates(frame, at, w, h, yaw, pulse, phase, starve, life, ending, salt);
        } else {
            // The unseen body has no chest to carry the plates, so they rise from the ground around it.
            ownPlates(frame, at, floor, lookYaw, pulse, phase, starve, life, ending, salt);
        }
    }

    /** The heartbeat's thump — a quick swell that decays. */
    private static float thump(float sinceBeat) {
        if (sinceBeat <= 0.0F) return 0.0F;
        return sinceBeat < 1.5F ? (sinceBeat / 1.5F) : (float) Math.exp(-(sinceBeat - 1.5F) / 3.5F);
    }

    /** Pebbles hopping off the ground around the body at the start of each beat. */
    private static void crack(SustainFrame frame, Vec3 at, double floor, float w, float s, boolean own,
                              float lookYaw, int pulse, float phase, float life, float ending, int salt) {
        if (phase >= THRUM_TICKS) return;
        // For the unseen body the pebbles keep the heading of the beat they started on.
        if (!own && ownThrumBeat != pulse + 1) {
            ownThrumBeat = pulse + 1;
            ownThrumHeading = lookYaw;
        }
        float t = phase / THRUM_TICKS;
        float coup = 0.85F * life * (1.0F - 0.7F * ending) * Math.min(1.0F, t * 8.0F)
                * Math.min(1.0F, (1.0F - t) * 6.0F);
        if (coup < 0.01F) return;
        double inner = own ? (w * 0.5 + 0.7) : 1.75;
        // All around the shown body; in an arc to the side of the unseen one.
        for (int i = 0; i < THRUM_STONES; i++) {
            double a = own ? (SustainKit.hash(i, pulse, 84) * Math.PI * 2.0)
                    : (ownThrumHeading + Math.PI / 2.0 + (SustainKit.hash(i, pulse, 84) - 0.5) * 2.6);
            double r = inner + 1.8 * s * SustainKit.hash(i, pulse, 85);
            double ox = Math.cos(a);
            double oz = Math.sin(a);
            double gx = at.x + ox * r;
            double gz = at.z + oz * r;
            double gy = SustainKit.groundNear(frame.level(), gx, floor, gz);
            if (Double.isNaN(gy)) continue;
            float d = (0.09F + 0.06F * SustainKit.hash(i, pulse, 86)) * s;
            double pop = (0.30 + 0.35 * SustainKit.hash(i, pulse, 87)) * s * (1.0F - 0.6F * ending);
            double lift = 4.0 * pop * t * (1.0F - t);
            Vec3 c = new Vec3(gx, gy + d * 0.8 + lift, gz);
            FxGeometry.boulder(frame.b(), frame.cam(), c, d, d * 0.8F, d, 0.3F, salt * 97L + i * 13L + pulse,
                    a + t * 2.5, CRAG, CRAG_DARK, coup);
        }
    }

    /** Stones on the shoulders and two snow-capped peaks rising behind them. */
    private static void peak(SustainFrame frame, Vec3 at, float w, float h, float yaw,
                             float life, float ending, int salt) {
        double fwdX = -Math.sin(yaw), fwdZ = Math.cos(yaw);
        double sideX = Math.cos(yaw), sideZ = Math.sin(yaw);
        float s = w / 0.6F;
        float hs = h / 1.8F;
        float grow = smooth(life);
        // As the effect ends the peaks crack, then the stones fall away.
        float crack = Mth.clamp(ending * 2.5F, 0.0F, 1.0F);
        float shatter = Mth.clamp(ending * 1.6F - 0.6F, 0.0F, 1.0F);
        float peakLife = life * (1.0F - 0.6F * shatter);
        double floorY = h * 0.7;
        Vec3 spanning = new Vec3(fwdX + sideX, 0.0, fwdZ + sideZ);

        // The shoulder stones the peaks stand on.
        for (int i = 0; i < 3; i++) {
            float breach = Mth.clamp(shatter * 1.5F - (i == 1 ? 0.5F : 0.0F), 0.0F, 1.0F);
            Vec3 at2 = local(at, sideX, sideZ, fwdX, fwdZ, (i - 1) * (0.36 + 0.4 * breach) * s,
                    floorY - breach * breach * h * 0.6, -0.28 * s - 0.15 * breach * s);
            FxGeometry.boulder(frame.b(), frame.cam(), at2, 0.24F * s, 0.13F * hs, 0.18F * s, 0.32F,
                    salt * 109L + i, yaw + breach * (i - 1), CRAG, CRAG_DARK,
                    0.80F * peakLife * (1.0F - breach));
        }
        // The great peak and a lesser one beside it.
        mountain(frame, at, sideX, sideZ, fwdX, fwdZ, spanning, 0.08 * s, -0.55 * s, floorY - 0.06 * hs,
                h * 1.48, 0.62F * s, grow, crack, shatter, peakLife, salt * 113L);
        mountain(frame, at, sideX, sideZ, fwdX, fwdZ, spanning, -0.38 * s, -0.45 * s, floorY - 0.10 * hs,
                h * 1.12, 0.38F * s, grow, crack, shatter, peakLife, salt * 113L + 7L);
    }

    private static void mountain(SustainFrame frame, Vec3 at, double sideX, double sideZ, double fwdX, double fwdZ,
                                 Vec3 spanning, double dOut, double dFwd, double floorY, double apexY,
                                 float w, float grow, float crack, float shatter, float peakLife, long seed) {
        double topY = floorY + (apexY - floorY) * grow * (1.0F - 0.7F * shatter);
        if (topY - floorY < 0.05) return;
        Vec3 base = local(at, sideX, sideZ, fwdX, fwdZ, dOut, floorY - 0.25 * shatter, dFwd);
        Vec3 summit = local(at, sideX, sideZ, fwdX, fwdZ, dOut * 0.85, topY, dFwd - 0.06 * w);
        FxGeometry.shard(frame.b(), frame.cam(), base, summit, w, spanning, CRAG_DARK, CRAG_PALE, 0.82F * peakLife);
        float snow = 0.88F * peakLife * (1.0F - crack);
        if (snow > 0.02F) {
            FxGeometry.shard(frame.b(), frame.cam(), base.lerp(summit, 0.64),
                    summit.add(0.0, 0.04, 0.0), w * 0.4F, spanning, SNOW, SNOW, snow);
        }
        if (crack <= 0.0F) return;
        Vec3 heading = new Vec3(-fwdX, 0.0, -fwdZ);
        Vec3 side = new Vec3(sideX, 0.0, sideZ);
        // The factors scale the shard half-width down to the half-width of the back face, which
        // the cracks span.
        double rib = w * 0.894 * 0.707;   // the half-width of the peak's back face
        Vec3 rim = summit.lerp(base, 0.12).add(heading.scale(rib * 0.12 + 0.04));
        for (int side2 = -1; side2 <= 1; side2 += 2) {
            Vec3 end = base.add(heading.scale(rib + 0.04)).add(side.scale(side2 * rib * 0.55));
            FxGeometry.bolt(frame.b(), frame.cam(), frame.L(), frame.U(), rim, rim.lerp(end, crack),
                    seed + 3L + side2, 0.04F + 0.04F * w, LODE_HOT,
                    Math.min(1.0F, 0.95F * crack * peakLife), 4, 0.08 * w, 2.0);
        }
    }

    /** The lodestone in the chest: two stones parting on the beat, crystals fanning out, a glow. */
    private static void geode(SustainFrame frame, Vec3 at, float w, float h, float yaw,
                              float starve, float life, float ending, int salt) {
        double fwdX = -Math.sin(yaw), fwdZ = Math.cos(yaw);
        double sideX = Math.cos(yaw), sideZ = Math.sin(yaw);
        float s = w / 0.6F;
        float hs = h / 1.8F;
        float deflate = smooth(Mth.clamp(ending * 1.4F, 0.0F, 1.0F));   // closing up as the effect ends
        float host = life * (1.0F - 0.5F * deflate);
        Vec3 core = local(at, sideX, sideZ, fwdX, fwdZ, 0.0, h * 0.63, w * 0.3);
        // The two halves part wider on the beat.
        double seam = (0.10 + (0.05 + 0.06 * starve) * (1.0F - deflate)) * s;
        for (int side = -1; side <= 1; side += 2) {
            FxGeometry.boulder(frame.b(), frame.cam(), core.add(sideX * side * seam, 0.0, sideZ * side * seam),
                    0.08F * s, 0.15F * hs, 0.09F * s, 0.3F,
                    salt * 127L + side, yaw + side * 0.35, CRAG, CRAG_DARK, 0.85F * host);
        }
        // Crystals fanning out of the seam.
        float bloom = smooth(Mth.clamp(life * 1.3F - 0.3F, 0.0F, 1.0F)) * (1.0F - 0.85F * deflate);
        Vec3 mid = core.subtract(fwdX * 0.05 * s, 0.0, fwdZ * 0.05 * s);
        float fade = Math.min(1.0F, (0.80F + 0.20F * starve) * host);
        for (int i = 0; i < GEODE_CRYSTALS; i++) {
            double fan = (i - 2.0) * 0.42;
            double up = (i % 2 == 0 ? 0.40 : -0.25) + (SustainKit.hash(i, salt, 88) - 0.5) * 0.20;
            Vec3 dir = new Vec3(fwdX + sideX * fan, up, fwdZ + sideZ * fan).normalize();
            float cLen = (0.20F + 0.07F * SustainKit.hash(i, salt, 89) + 0.08F * starve) * s * bloom;
            if (cLen < 0.02F) continue;
            FxGeometry.shard(frame.b(), frame.cam(), mid, mid.add(dir.scale(cLen)),
                    cLen * 0.3F, LODE, LODE_HOT, fade);
        }
        // The lodestone's own glow, breathing with the beat.
        FxGeometry.puff(frame.b(), frame.cam(), frame.L(), frame.U(),
                core.x, core.y, core.z, (0.28F + 0.22F * starve) * s * (1.0F - 0.5F * deflate),
                LODE, LODE, Math.min(1.0F, (0.30F + 0.5F * starve) * host), 16);
    }

    /** Plates seated on the chest; one is shed and one regrown each beat. */
    private static void heartPlates(SustainFrame frame, Vec3 at, float w, float h, float yaw,
                                    int pulse, float phase, float starve, float life, float ending, int salt) {
        double fwdX = -Math.sin(yaw), fwdZ = Math.cos(yaw);
        double sideX = Math.cos(yaw), sideZ = Math.sin(yaw);
        float s = w / 0.6F;
        Vec3 core = local(at, sideX, sideZ, fwdX, fwdZ, 0.0, h * 0.63, w * 0.3);
        int spawning = regrowSlot(pulse);

        for (int i = 0; i < HEART_PLATES.length; i++) {
            float seat = plateGrown(i, pulse, phase, life, ending);
            float tumble = plateLoose(i, pulse, phase, ending, salt);
            if (seat <= 0.02F || tumble >= 1.0F) continue;   // not yet grown, or fallen off
            float[] sp = HEART_PLATES[i];
            Vec3 rest = local(at, sideX, sideZ, fwdX, fwdZ, sp[0] * s, h * sp[1], sp[2] * s);
            Vec3 outward = new Vec3(sideX * sp[0] + fwdX * (sp[2] + 0.12), 0.0,
                    sideZ * sp[0] + fwdZ * (sp[2] + 0.12)).normalize();
            // Grows out from the heart onto its seat, or drops off and falls.
            Vec3 p = core.lerp(rest, seat).add(outward.scale(0.20 * s * tumble))
                    .add(0.0, -tumble * tumble * h * 0.5, 0.0);
            Vec3 face = outward.add(0.0, sp[3] - tumble * 1.6, 0.0);
            float d = 0.15F * s * seat * (1.0F - 0.35F * tumble);
            // The plate regrowing this beat glows hot while it grows.
            float born = i == spawning ? (1.0F - seat) : 0.0F;
            int body = FxGeometry.lerpColor(LODE, LODE_HOT, born);
            float fade = Math.min(1.0F, (0.82F + 0.12F * starve + 0.1F * born) * life * (1.0F - tumble));
            FxGeometry.plate(frame.b(), frame.cam(), p, face, UP,
                    d, d * 0.5F, d * 0.12F, 6, body, LODE_HOT, fade);
            if (born > 0.05F) {
                FxGeometry.puff(frame.b(), frame.cam(), frame.L(), frame.U(),
                        p.x, p.y, p.z, 0.2F * s, LODE_HOT, LODE, 0.55F * born * life, 12);
            }
            // A loose plate trails a crumb beneath it.
            if (tumble > 0.25F) {
                Vec3 fall = p.add(0.0, -d * (0.6 + 1.5 * tumble), 0.0);
                FxGeometry.shard(frame.b(), frame.cam(), fall, fall.add(0.0, -0.09 * s, 0.0),
                        0.04F * s, CRAG_PALE, LODE, fade);
            }
        }
    }

    /** The same plates for the unseen body, standing up out of the ground beside the viewer. */
    private static void ownPlates(SustainFrame frame, Vec3 at, double floor, float lookYaw, int pulse, float phase,
                                  float starve, float life, float ending, int salt) {
        int spawning = regrowSlot(pulse);
        for (int i = 0; i < HEART_PLATES.length; i++) {
            float seat = plateGrown(i, pulse, phase, life, ending);
            float tumble = plateLoose(i, pulse, phase, ending, salt);
            if (seat <= 0.02F || tumble >= 1.0F) continue;
            // The beat this plate was last regrown on; it keeps the heading the viewer had then.
            int grew = pulse;
            // This walks back at most one full cycle of beats, looking for the last beat that
            // regrew this plate.
            for (int k = 0; k < HEART_PLATES.length && regrowSlot(grew) != i; k++) {
                grew--;
            }
            // The stored value is beat + 1, so the arrays' initial zeros never match a real beat.
            // That holds except for beat −1, which stores 0.
            if (OWN_PLATE_BEAT[i] != grew + 1) {
                OWN_PLATE_BEAT[i] = grew + 1;
                OWN_PLATE_HEADING[i] = lookYaw;
            }
            double a = OWN_PLATE_HEADING[i] + Math.PI / 2.0 + (SustainKit.hash(i, grew, 143) - 0.5) * 2.0;
            double dist = OWN_PLATES_NEAR + OWN_PLATES_DEPTH * SustainKit.hash(i, grew, 144);
            double ox = Math.cos(a);
            double oz = Math.sin(a);
            double x = at.x + ox * dist;
            double z = at.z + oz * dist;
            double gy = SustainKit.groundNear(frame.level(), x, floor, z);
            if (Double.isNaN(gy)) continue;
            float d = OWN_PLATE_SIZE * (0.6F + 0.4F * seat) * (1.0F - 0.3F * tumble);
            Vec3 p = new Vec3(x, gy - d + d * 2.05 * seat - d * 1.6 * tumble, z);
            Vec3 face = new Vec3(-ox, 0.3 + 0.8 * tumble, -oz);
            float born = i == spawning ? (1.0F - seat) : 0.0F;
            float fade = Math.min(1.0F, (0.82F + 0.12F * starve + 0.1F * born) * life * (1.0F - tumble));
            FxGeometry.plate(frame.b(), frame.cam(), p, face, UP,
                    d, d * 0.5F, d * 0.12F, 6, FxGeometry.lerpColor(LODE, LODE_HOT, born), LODE_HOT, fade);
            // Two stubs propping the plate up.
            double stub = d * 0.9 * seat * (1.0F - tumble);
            if (stub > 0.03) {
                for (int side = -1; side <= 1; side += 2) {
                    Vec3 base = new Vec3(x - oz * side * d * 0.75, gy, z + ox * side * d * 0.75);
                    FxGeometry.shard(frame.b(), frame.cam(), base, base.add(-oz * side * 0.06, stub, ox * side * 0.06),
                            d * 0.28F, LODE, LODE_HOT, fade);
                }
            }
            if (born > 0.05F) {
                FxGeometry.puff(frame.b(), frame.cam(), frame.L(), frame.U(),
                        x, gy + d * 0.5, z, d * 1.6F, LODE_HOT, LODE, 0.55F * born * life, 12);
            }
        }
    }

    /** How far a plate has grown onto its seat: all grow in with the strength, the one regrowing this beat anew. */
    private static float plateGrown(int plate, int pulse, float phase, float life, float ending) {
        // Plates grow in staggered by their index. Plate 0 is full at a strength of 2/3, and the
        // last plate only at full strength.
        float held = smooth(Mth.clamp(life * 1.5F - 0.5F * plate / (HEART_PLATES.length - 1.0F), 0.0F, 1.0F));
        // Only the slot regrowing this beat is still gathering; the rest hold their seat.
        if (plate != regrowSlot(pulse)) return held;
        float spawn = smooth(Mth.clamp(phase / REGROW_TICKS, 0.0F, 1.0F)) * (1.0F - ending);
        return Math.min(held, spawn);
    }

    /** How loose a plate is: shed late in the beat before it regrows, or crumbling as the effect ends. */
    private static float plateLoose(int plate, int pulse, float phase, float ending, int salt) {
        // The plate to regrow next beat falls off over the last ticks of this one.
        float pop = plate == regrowSlot(pulse + 1)
                ? Mth.clamp((phase - (HEART_BEAT - SHED_TICKS)) / SHED_TICKS, 0.0F, 1.0F) : 0.0F;
        float slip = Mth.clamp((ending - 0.15F - 0.55F * SustainKit.hash(plate, salt, 141)) / 0.3F, 0.0F, 1.0F);
        return Math.max(pop, slip);
    }

    /** Which plate beat {@code pulse} regrows, stepping in strides coprime to the plate count. */
    private static int regrowSlot(int pulse) {
        // A stride of 3 over 8 plates is coprime, so it visits every slot once in eight beats.
        // Example: the slots go 0, 3, 6, 1, 4, 7, 2, 5. floorMod keeps negative pulses inside the
        // range.
        return Math.floorMod(pulse * REGROW_STEP, HEART_PLATES.length);
    }

    // ============= Aegis of Stone — a mantle wrapping the back, a train on the ground, pauldrons =============

    private static final int AEGIS_RIM = -598616;
    private static final float[] MANTLE_HEIGHT = {0.66F, 0.48F, 0.3F};
    private static final float[] MANTLE_FLARE = {1.0F, 1.07F, 1.16F};
    private static final int[] MANTLE_STONES = {4, 5, 4};
    private static final int TRAIN_STONES = 5;
    private static final int OWN_TRAIN_STONES = 7;
    private static final float TRAIN_SWEEP = 0.95F;
    private static final float OWN_TRAIN_SWEEP = 2.5F;
    private static final float OWN_TRAIN_NEAR = 1.55F;

    static void aegisOfStone(SustainFrame frame) {
        Entity body = frame.body();
        Vec3 at = frame.at();
        float h = Math.max(0.6F, body.getBbHeight());
        float w = Math.max(0.4F, body.getBbWidth());
        float s = w / 0.6F;
        boolean own = frame.bodyShown();
        double reach = Math.max(w * 0.5 + 1.4 * s, 2.85F) + 0.5;
        if (!FxGeometry.visible(at.x - reach, at.y - 3.0, at.z - reach,
                at.x + reach, at.y + h + 1.5, at.z + reach)) return;

        float life = frame.strength();
        float erode = frame.ending();
        int salt = body.getId();
        double ground = SustainKit.groundNear(frame.level(), at.x, at.y, at.z);
        double floor = Double.isNaN(ground) ? at.y : ground;
        float peel = Mth.clamp(erode * 2.0F, 0.0F, 1.0F);     // cracks spreading first
        float settle = smooth(Mth.clamp(erode * 2.0F - 0.8F, 0.0F, 1.0F));   // then the pauldrons slipping off
        float shatter = struck(frame);
        Vec3 foe = shatter > 0.0F ? blowFrom(frame, at, own) : null;
        float yaw = (float) Math.toRadians(own
                ? bodyYaw(body, frame.partialTick())
                : body.getViewYRot(frame.partialTick()));

        train(frame, at, floor, yaw, w, s, own, life, erode, shatter, foe, salt);
        Vec3 crackFrom = null;
        if (own) {
            crackFrom = mantle(frame, at, yaw, w, h, s, life, erode, peel, shatter, foe, salt);
            pauldrons(frame, at, w, h, life, peel, settle, salt);
        }
        if (foe != null) {
            chips(frame, at, w, h, Math.max(1.0F, Mth.sqrt(s)), shatter, life, foe, own, crackFrom);
        }
    }

    /**
     * Courses of stones on an ellipse around the back, pushed in where the blow lands. Returns the outer face
     * of the stone facing the blow most directly, or null.
     */
    private static Vec3 mantle(SustainFrame frame, Vec3 at, float yaw, float w, float h, float s,
                               float life, float erode, float peel, float shatter, Vec3 foe, int salt) {
        double fwdX = -Math.sin(yaw), fwdZ = Math.cos(yaw);
        double sideX = Math.cos(yaw), sideZ = Math.sin(yaw);
        double halfAcross = w * 0.5 + 0.2 * s;   // shoulder clearance
        double halfBack = w * 0.5 + 0.03 * s;
        double spacing = 0.875;                  // radians between stations
        float pitch = h * 0.1F;                  // course half height
        float body2 = life * (1.0F - 0.3F * erode);
        Vec3 crackFrom = null;
        double nearFoe = 0.3;

        for (int course = 0; course < MANTLE_HEIGHT.length; course++) {
            // The top course sets first, the lower ones after.
            float fade = smooth(Mth.clamp(life * 2.2F - course * 0.45F, 0.0F, 1.0F));
            if (fade <= 0.02F) continue;
            int stones = MANTLE_STONES[course];
            double across = halfAcross * MANTLE_FLARE[course];
            double back = halfBack * MANTLE_FLARE[course];
            for (int i = 0; i < stones; i++) {
                int id = course * 8 + i;
                // The stations are centred on π, which is the back in the body frame, and spread
                // by `spacing` on each side.
                double theta = Math.PI + (i - (stones - 1) * 0.5) * spacing;
                double sinT = Math.sin(theta), cosT = Math.cos(theta);
                // Outward normal of the ellipse at this station.
                double ns = sinT / across;
                double nf = cosT / back;
                double nl = Math.sqrt(ns * ns + nf * nf);
                Vec3 rad = new Vec3((sideX * ns + fwdX * nf) / nl, 0.0, (sideZ * ns + fwdZ * nf) / nl);
                Vec3 along = new Vec3(rad.z, 0.0, -rad.x);
                // When there is no blow this is −1, so no stone is dented and none can beat the
                // 0.3 needed to give the crack point.
                double support = foe == null ? -1.0 : rad.x * foe.x + rad.z * foe.z;
                float dent = support > 0.0 ? shatter * (float) (support * support) : 0.0F;
                // Lower courses come loose first as the effect ends.
                float unpick = Mth.clamp((erode - 0.3F - 0.12F * (MANTLE_HEIGHT.length - 1 - course)
                        - 0.2F * SustainKit.hash(id, salt, 151)) / 0.25F, 0.0F, 1.0F);
                float paint = Math.min(1.0F, (0.8F + 0.15F * dent) * body2 * (1.0F - unpick));
                if (paint < 0.02F) continue;
                float bulk = 0.92F + 0.16F * SustainKit.hash(id, salt, 152);
                // This is the length of the ellipse arc between stations, found from the local
                // speed times the angle step. It sets the stone's length so neighbours meet.
                double arc = Math.sqrt(across * across * cosT * cosT + back * back * sinT * sinT) * spacing;
                float halfL = (float) (arc * 0.56) * bulk * (1.0F + 0.15F * dent);
                float halfH = pitch * bulk * fade;
                float halfT = 0.07F * s * (1.0F + 1.3F * dent);
                double grind = 0.035 * s * dent * Mth.sin(frame.clock() * 2.6F + id * 1.7F);
                double up = h * MANTLE_HEIGHT[course] + (1.0F - fade) * h * 0.12 - unpick * unpick * h * 0.55;
                Vec3 c = local(at, sideX, sideZ, fwdX, fwdZ, across * sinT, up, back * cosT)
                        .add(rad.scale(0.04 * s * dent + 0.25 * s * unpick)).add(along.scale(grind));
                double stoneYaw = Math.atan2(along.z, along.x) + unpick * (SustainKit.hash(id, salt, 153) - 0.5) * 1.2;
                FxGeometry.boulder(frame.b(), frame.cam(), c, halfL, halfH, halfT, 0.16F + 0.2F * peel,
                        salt * 157L + id, stoneYaw, FxGeometry.lerpColor(GRANITE, GRANITE_PALE, dent),
                        GRANITE_DARK, paint);
                float split = peel * (1.0F - unpick);
                if (split > 0.02F && SustainKit.hash(id, salt, 154) < 0.7F) {
                    Vec3 face = c.add(rad.scale(halfT * 1.3));
                    Vec3 from = face.add(along.scale(halfL * 0.6)).add(0.0, halfH * 0.6, 0.0);
                    Vec3 to = face.add(along.scale(-halfL * 0.5)).add(0.0, -halfH * 0.7, 0.0);
                    FxGeometry.bolt(frame.b(), frame.cam(), frame.L(), frame.U(), from,
                            from.lerp(to, Math.min(1.0F, split * 1.6F)), salt * 163L + id,
                            Math.max(0.03F, 0.045F * s), MORTAR, Math.min(1.0F, 0.95F * split * life), 3,
                            0.05 * s, 2.0);
                }
                if (support > nearFoe) {
                    nearFoe = support;
                    crackFrom = c.add(rad.scale(halfT));
                }
            }
        }
        return crackFrom;
    }

    /** Flat stones on the ground in an arc behind the body (wider around the unseen one). */
    private static void train(SustainFrame frame, Vec3 at, double floor, float yaw, float w, float s,
                              boolean own, float life, float erode, float shatter, Vec3 foe, int salt) {
        float deploy = smooth(Mth.clamp(life * 2.2F - 1.2F, 0.0F, 1.0F));
        if (deploy <= 0.02F) return;
        int count = own ? TRAIN_STONES : OWN_TRAIN_STONES;
        double sweep = own ? TRAIN_SWEEP : OWN_TRAIN_SWEEP;
        double near = own ? w * 0.5 + 0.12 * s : OWN_TRAIN_NEAR;
        float size = own ? s : 1.3F;
        for (int i = 0; i < count; i++) {
            // The stones are spread evenly across ±sweep about the direction behind the body.
            double phi = yaw + Math.PI + ((i + 0.5) / count * 2.0 - 1.0) * sweep;
            double dx = -Math.sin(phi);
            double dz = Math.cos(phi);
            double support = foe == null ? 0.0 : dx * foe.x + dz * foe.z;
            float dent = support > 0.0 ? shatter * (float) (support * support) : 0.0F;
            float crumble = Mth.clamp((erode - 0.45F - 0.3F * SustainKit.hash(i, salt, 171)) / 0.25F, 0.0F, 1.0F);
            float paint = Math.min(1.0F, (0.78F + 0.15F * dent) * life * (1.0F - crumble));
            if (paint < 0.02F) continue;
            float halfT = 0.3F * size * deploy * (1.0F - 0.35F * crumble);
            double r = near + halfT + 0.12 * size * SustainKit.hash(i, salt, 172);
            double x = at.x + dx * r;
            double z = at.z + dz * r;
            double gy = SustainKit.groundNear(frame.level(), x, floor, z);
            if (Double.isNaN(gy)) continue;
            float halfL = (float) (sweep * 2.0 / count * r * 0.6) * (0.9F + 0.2F * SustainKit.hash(i, salt, 173))
                    * (1.0F - 0.35F * crumble);
            float halfH = 0.05F * size * (1.0F + dent);
            double y = gy + halfH + 0.06 * size * dent - 0.1 * size * crumble;
            FxGeometry.boulder(frame.b(), frame.cam(), new Vec3(x, y, z), halfL, halfH, halfT,
                    0.22F + 0.25F * crumble, salt * 179L + i, phi,
                    FxGeometry.lerpColor(GRANITE, GRANITE_PALE, dent), GRANITE_DARK, paint);
        }
    }

    /** A stone on each shoulder with a glowing rim, slipping off as the effect ends. */
    private static void pauldrons(SustainFrame frame, Vec3 at, float w, float h, float life, float peel,
                                  float settle, int salt) {
        float paint = 0.8F * life * (1.0F - settle);
        if (paint < 0.01F) return;
        float yaw = (float) Math.toRadians(bodyYaw(frame.body(), frame.partialTick()));
        double fwdX = -Math.sin(yaw), fwdZ = Math.cos(yaw);
        double sideX = Math.cos(yaw), sideZ = Math.sin(yaw);
        float s = w / 0.6F;
        float hs = h / 1.8F;
        double seat = (1.0F - smooth(life)) * 0.25 * hs;   // settling down onto the shoulders
        double slip = settle * settle * h * 0.45;
        float seam = Math.min(1.0F, 0.75F * life * (1.0F - settle) * (1.0F - 0.5F * peel));
        for (int side = -1; side <= 1; side += 2) {
            double across = side * (w * 0.5 + 0.03 * s + slip * 0.3);
            double up = h * 0.8 + seat - slip;
            FxGeometry.boulder(frame.b(), frame.cam(), local(at, sideX, sideZ, fwdX, fwdZ, across, up, 0.0),
                    0.17F * s, 0.09F * hs, 0.17F * s, 0.18F + 0.25F * peel, salt * 137L + side,
                    yaw + side * 0.25, GRANITE, GRANITE_DARK, paint);
            double rim = across + side * 0.15 * s;
            Vec3[] edge = {local(at, sideX, sideZ, fwdX, fwdZ, rim, up - 0.02 * hs, 0.15 * s),
                    local(at, sideX, sideZ, fwdX, fwdZ, rim + side * 0.03 * s, up + 0.07 * hs, 0.0),
                    local(at, sideX, sideZ, fwdX, fwdZ, rim, up - 0.02 * hs, -0.15 * s)};
            FxGeometry.ribbon(frame.b(), frame.cam(), frame.L(), frame.U(), edge, 0.06F * s, 0.06F * s,
                    MORTAR, AEGIS_RIM, seam, seam);
        }
    }

    // ============= Shared helpers =============

    /** How much of the body's hurt time is left, 1 the instant it was struck, 0 when not hurt. */
    private static float struck(SustainFrame frame) {
        // Hurt time counts down, so subtracting the partial tick makes the value fall smoothly
        // between ticks. The divisor is held at 1 or more, so a zero hurt duration cannot divide
        // by zero. Example: hurtTime 8, partial 0.5, duration 10 gives 0.75.
        if (frame.body() instanceof LivingEntity living && living.hurtTime > 0) {
            return Mth.clamp((living.hurtTime - frame.partialTick()) / Math.max(1, living.hurtDuration), 0.0F, 1.0F);
        }
        return 0.0F;
    }

    /** The living non-player that just hurt the body directly, or null. */
    private static LivingEntity striker(SustainFrame frame) {
        if (frame.body() instanceof LivingEntity living && living.hurtTime > 0) {
            DamageSource source = living.getLastDamageSource();
            // Players, the body itself and dead entities are never returned, so the ram only
            // chases living mobs.
            if (source != null && source.getDirectEntity() instanceof LivingEntity foe
                    && !(foe instanceof Player) && foe != living && foe.isAlive()) {
                return foe;
            }
            return null;
        }
        return null;
    }

    /** A seed fixed for the duration of one hurt: the tick the body was struck. */
    private static int blowSeed(SustainFrame frame) {
        if (frame.body() instanceof LivingEntity living) {
            // The hurt time counts down from the hurt duration, so now minus the time elapsed
            // gives the tick of the blow. That value stays the same on every frame of one hurt.
            return (int) (frame.level().getGameTime() - (living.hurtDuration - living.hurtTime));
        }
        return 0;
    }

    private static double reachTo(Vec3 at, Entity foe) {
        return Math.max(Math.abs(foe.getX() - at.x), Math.abs(foe.getZ() - at.z)) + foe.getBbWidth() + 2.0;
    }

    private static float bodyYaw(Entity body, float partialTick) {
        return body instanceof LivingEntity living ? Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot)
                : body.getViewYRot(partialTick);
    }

    /** A point in the body's frame: across to the side, up, and forward. */
    private static Vec3 local(Vec3 at, double sx, double sz, double fx, double fz, double across, double up, double fwd) {
        return new Vec3(at.x + sx * across + fx * fwd, at.y + up, at.z + sz * across + fz * fwd);
    }

    /** A box lying along {@code along}, tilted about that axis, drawn face by face with fixed shading. */
    private static void slab(SustainFrame frame, Vec3 c, Vec3 along, double tilt, double hl, double hw, double ht,
                             int color, int dark, float alpha) {
        double cos = Math.cos(tilt);
        double sin = Math.sin(tilt);
        double[] p = new double[24];
        for (int i = 0; i < 8; i++) {
            double l = (i & 1) == 0 ? -hl : hl;
            double w = (i & 2) == 0 ? -hw : hw;
            double t = (i & 4) == 0 ? -ht : ht;
            // Corners are picked by bits 0 to 2 of the index: length, width and thickness. The
            // width and thickness axes are turned by the tilt about the `along` axis.
            p[i * 3] = c.x + along.x * l - along.z * cos * w + along.z * sin * t;
            p[i * 3 + 1] = c.y + sin * w + cos * t;
            p[i * 3 + 2] = c.z + along.z * l + along.x * cos * w - along.x * sin * t;
        }
        // SLAB_FACES and SLAB_SHADE line up index by index. Each face gets a fixed blend from dark
        // to colour.
        for (int k = 0; k < SLAB_FACES.length; k++) {
            int[] q = SLAB_FACES[k];
            int a = q[0] * 3;
            int b = q[1] * 3;
            int d = q[2] * 3;
            int e = q[3] * 3;
            FxGeometry.quadFace(frame.b(), frame.cam(), p[a], p[a + 1], p[a + 2], p[b], p[b + 1], p[b + 2],
                    p[d], p[d + 1], p[d + 2], p[e], p[e + 1], p[e + 2],
                    FxGeometry.lerpColor(dark, color, SLAB_SHADE[k]), alpha);
        }
    }

    /** The unit horizontal direction (x, z), or null when it is too short to have one. */
    private static Vec3 flat(double x, double z) {
        double len = Math.sqrt(x * x + z * z);
        // Directions shorter than 0.001 return null. Callers then fall back to the next choice.
        return len < 0.001 ? null : new Vec3(x / len, 0.0, z / len);
    }

    private static float smooth(float t) {
        // This is the smoothstep curve. Inputs are expected in 0 to 1, where it returns 0 at 0 and
        // 1 at 1 with flat ends.
        return t * t * (3.0F - 2.0F * t);
    }

    private static float sq(float v) {
        return v * v;
    }
}
