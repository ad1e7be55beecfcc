package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigPose;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * VICTORY DANCE. A floor ring opens under the user; three stamps each send a coloured
 * spoke across the ring and raise a matching band up the body. The bands then close in
 * on a crown above the head, which bursts in embers.
 */
final class VictoryDanceFx extends AbstractSelfFx {

    private static final int HOT_ORANGE = 0xFFFF7A1E, EMBER = 0xFFFFC46A, WHITE = 0xFFFFF6E8;
    private static final int ATK_RED = 0xFFFF4B4B, DEF_BLUE = 0xFF54A8FF, SPD_GOLD = 0xFFFFEFB4;
    private static final int GRIT = 0xFF4A4038;

    private static final int NOMINAL = 48, OPEN = 8, DANCE_END = 32, CLAIM_END = 42, STAMPS = 3;
    private static final float STAMP_DRIVE = 0.60f;   // fraction of a stamp period before that stamp lands
    private static final int[] BAND_COLOR = {ATK_RED, DEF_BLUE, SPD_GOLD};
    private static final float[] BAND_HOLD = {0.30f, 0.58f, 0.86f};   // fraction of body height each band settles at
    private static final float BAND_RISE = 6f;
    private static final int RING_POINTS = 20, SPOKE_SEGS = 5;
    private static final double RING_R = 2.20, BAND_R = 1.24, RING_LIFT = 0.030;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final float GRIT_FALL = 0.0026f, GRIT_DRAG = 0.92f;
    private static final int GRIT_PER_STAMP = 9;

    private final int openTick, danceEnd, claimEnd;
    private final float stampPeriod;

    /** A spoke laid along the floor from the ring's centre out through a stamp mark. */
    private static final class Spoke {
        Vec3[] run;      // floor samples from the ring's centre out to its rim
        Vec3 mark;       // the stamp point on the floor
        int born;        // tick the stamp landed
        int color;
    }
    private final Spoke[] spokes = new Spoke[STAMPS];
    private final int[] bandBorn = {-1, -1, -1};

    private Vec3 ringAt;          // floor point at the caster's feet
    private Vec3[] ringRim;       // the cast ring's rim, frozen on our floor
    private double reachNow, floorRNow;
    private Vec3 face = new Vec3(0, 0, 1);

    private float open, glow, burst;
    private int stampsThrown;
    private boolean claimed;

    VictoryDanceFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // At least tick 2, so the opening still has a tick after the first-tick sounds and grit.
        openTick = Math.max(2, beat(OPEN));
        // At least nine ticks of dance after the opening, however short the duration, so three
        // stamps still fit.
        danceEnd = Math.max(openTick + 9, beat(DANCE_END));
        // At least five claim ticks after the dance, but capped two ticks short of the end. With a
        // very short duration the cap can pull claimEnd back to or before danceEnd.
        claimEnd = Math.min(duration - 2, Math.max(danceEnd + 5, beat(CLAIM_END)));
        // Three stamps plus a quarter-period tail fill the dance, so the last stamp lands before
        // danceEnd. With duration 48: openTick 8, danceEnd 32, period 24/3.25 ≈ 7.38.
        stampPeriod = (danceEnd - openTick) / (STAMPS + 0.25f);
    }

    private int beat(int nominal) {
        // Rescales a tick from the 48-tick timing to the actual duration, never below 1. With
        // duration 24, beat(32) = 16.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB shell() {
        AABB posed = posedUserBox();
        return posed != null ? posed : body();
    }

    private double measureReach() {
        AABB b = shell();
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /** Size of the user, for the effect to scale against. Measured each tick. */
    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }

    private double measureFloorR() {
        AABB b = shell();
        return Math.max(0.1, Math.max(b.getXsize(), b.getZsize()) * 0.5);
    }

    private double floorR() { return floorRNow > 0 ? floorRNow : measureFloorR(); }

    /** The user's facing, flattened onto the floor. */
    private void updateFace() {
        Entity u = userEntity();
        if (u == null) return;
        double yaw = Math.toRadians(u.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        if (f.lengthSqr() > 1.0e-6) face = f.normalize();
    }

    private Vec3 lateral() { return new Vec3(-face.z, 0, face.x); }

    /** Snap a horizontal point onto the floor. */
    private Vec3 floorAt(double x, double z, double fallbackY) {
        return new Vec3(x, surfaceUnder(x, z, fallbackY), z);
    }

    private Vec3[] cutRim(Vec3 hub, double r, int points) {
        Vec3[] rim = new Vec3[points];
        for (int i = 0; i < points; i++) {
            double a = Math.PI * 2 / points * i;
            rim[i] = floorAt(hub.x + Math.cos(a) * r, hub.z + Math.sin(a) * r, hub.y);
        }
        return rim;
    }

    /** The stamping foot: the rig's live foot when available, else offset to that side of
     *  the body on the floor. */
    private Vec3 stampFoot(int side) {
        Vec3 live = liveFoot(side);
        if (live != null) return live;
        AABB b = shell();
        Vec3 c = b.getCenter();
        return new Vec3(c.x, b.minY, c.z).add(lateral().scale(floorR() * 0.52 * side));
    }

    private int stampTick(int i) {
        // Each stamp lands STAMP_DRIVE into its period. With period ≈ 7.38 and openTick 8, stamps
        // land on ticks 12, 19 and 27, all inside the dance for the nominal timing.
        return openTick + Math.round(i * stampPeriod + stampPeriod * STAMP_DRIVE);
    }

    @Override
    protected void onTick() {
        reachNow = measureReach();
        floorRNow = measureFloorR();
        updateFace();
        // Ring centre and rim are sampled once on the first tick and then stay fixed on the floor,
        // even if the user moves.
        if (age == 1) {
            ringAt = casterGround();
            ringRim = cutRim(ringAt, floorR() * RING_R, RING_POINTS);
        }

        // If claimEnd falls at or before danceEnd, claimAct runs first on the tick after the dance
        // and sets claimed. After that, holdAct takes over.
        if (age <= openTick) openAct();
        else if (age <= danceEnd) danceAct();
        else if (age > claimEnd && claimed) holdAct();
        else claimAct();
    }

    /** Opening: a first stamp, and the floor ring spreads out with embers. */
    private void openAct() {
        open = Math.min(1f, age / (float) openTick);
        glow = Math.max(glow, open * 0.7f);
        if (age == 1) {
            sound(ringAt, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.70f, 0.70f);
            sound(ringAt, SoundEvents.GRAVEL_BREAK, 0.55f, 0.72f);
            sound(ringAt, SoundEvents.PLAYER_ATTACK_STRONG, 0.45f, 0.80f);
            Vec3 lead = stampFoot(1);
            kickGrit(floorAt(lead.x, lead.z, ringAt.y), 6);
        }
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = floorR() * RING_R * open;
            Vec3 at = floorAt(ringAt.x + Math.cos(a) * r, ringAt.z + Math.sin(a) * r, ringAt.y);
            mote(at.add(0, 0.06, 0), new Vec3(0, 0.030, 0).add(jitter(0.01)), 10 + rnd.nextInt(6),
                 (float) (reach() * 0.034), EMBER, HOT_ORANGE, 0, 0.94f);
        }
        if (age == openTick) {
            swaySelf(3, stampPeriod);
            sound(ringAt, SoundEvents.NOTE_BLOCK_BASS.value(), 0.55f, 0.75f);
        }
    }

    /** The dance: stamps land on schedule, embers rise from the ring between them. */
    private void danceAct() {
        glow = Math.min(1f, glow + 0.05f);
        // At most one stamp per tick. A stamp whose tick has already passed fires on the next
        // dance tick, so none is skipped.
        if (stampsThrown < STAMPS && age >= stampTick(stampsThrown)) {
            throwStamp(stampsThrown);
            stampsThrown++;
        }
        if (age % 3 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = floorR() * RING_R;
            Vec3 at = floorAt(ringAt.x + Math.cos(a) * r, ringAt.z + Math.sin(a) * r, ringAt.y);
            mote(at.add(0, 0.06, 0), new Vec3(0, 0.024 + rnd.nextDouble() * 0.016, 0),
                 12 + rnd.nextInt(7), (float) (reach() * 0.028), EMBER, HOT_ORANGE, 0, 0.95f);
        }
    }

    /** One stamp: sounds and shake, a spoke from the ring's centre out through the stamp
     *  mark, grit and coloured motes at the mark, and the matching band starts to rise. */
    private void throwStamp(int i) {
        // Stamps alternate feet: stamps 0 and 2 use side 1, stamp 1 uses side -1.
        int side = i % 2 == 0 ? 1 : -1;
        Vec3 foot = stampFoot(side);
        Vec3 mark = floorAt(foot.x, foot.z, ringAt.y);
        bandBorn[i] = age;
        sound(mark, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.68f, 0.75f + i * 0.16f);
        sound(mark, SoundEvents.GRAVEL_BREAK, 0.45f, 0.70f + i * 0.10f);
        sound(mark, SoundEvents.NOTE_BLOCK_BELL.value(), 0.42f, 0.95f + i * 0.22f);
        traumaNear(0.07f, 16f);

        Vec3 out = new Vec3(mark.x - ringAt.x, 0, mark.z - ringAt.z);
        // A stamp at the ring's exact centre has no outward direction. The spoke then runs
        // sideways toward the stamping foot's side.
        out = out.lengthSqr() > 1.0e-6 ? out.normalize() : lateral().scale(side);
        Spoke s = new Spoke();
        s.run = new Vec3[SPOKE_SEGS + 1];
        s.mark = mark.add(0, RING_LIFT, 0);
        s.born = age;
        s.color = BAND_COLOR[i];
        double span = floorR() * RING_R;
        // SPOKE_SEGS + 1 samples, from the centre (k = 0) out to the ring's rim (k = SPOKE_SEGS).
        // The rim distance matches the ring radius floorR() * RING_R.
        for (int k = 0; k <= SPOKE_SEGS; k++) {
            double d = span * k / (double) SPOKE_SEGS;
            double x = ringAt.x + out.x * d, z = ringAt.z + out.z * d;
            s.run[k] = floorAt(x, z, ringAt.y).add(0, RING_LIFT, 0);
        }
        spokes[i] = s;

        kickGrit(mark, GRIT_PER_STAMP);
        for (int k = 0; k < 8; k++) {
            // Eight motes, spaced 45 degrees apart, ring the mark.
            double a = Math.PI * 0.25 * k;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(mark.add(flat.scale(floorR() * 0.35)).add(0, RING_LIFT, 0),
                 flat.scale(0.02).add(0, 0.10 + rnd.nextDouble() * 0.05, 0),
                 13 + rnd.nextInt(7), (float) (reach() * 0.036), BAND_COLOR[i], WHITE, 0, 0.93f);
        }
    }

    /** The claim: a one-time burst of embers at the crown, then chimes while the burst fades. */
    private void claimAct() {
        // Glow eases down but holds at 0.55 or above while the claim lasts.
        glow = Math.max(0.55f, glow - 0.02f);
        // The burst, sounds and shake fire only on the first claim tick. Later claim ticks only
        // chime and let the burst decay.
        if (!claimed) {
            claimed = true;
            burst = 1f;
            Vec3 crown = crownAt();
            sound(crown, SoundEvents.FIREWORK_ROCKET_BLAST, 0.80f, 0.95f);
            sound(crown, SoundEvents.PLAYER_ATTACK_CRIT, 0.75f, 1.05f);
            sound(crown, SoundEvents.NOTE_BLOCK_BELL.value(), 0.70f, 1.55f);
            traumaNear(0.14f, 20f);
            for (int k = 0; k < 26; k++) {
                Vec3 outward = jitter(1.0);
                // A zero jitter vector cannot be normalised, so that mote rises straight up
                // instead.
                outward = outward.lengthSqr() > 1.0e-6 ? outward.normalize() : UP;
                mote(crown.add(jitter(floorR() * 0.30)),
                     outward.scale(0.06 + rnd.nextDouble() * 0.10).add(0, 0.06, 0),
                     22 + rnd.nextInt(14), (float) (reach() * 0.038),
                     k % 3 == 0 ? WHITE : EMBER, HOT_ORANGE, 0.0026f, 0.95f);
            }
        }
        if (age % 4 == 0) {
            sound(crownAt(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.28f, 1.35f + rnd.nextFloat() * 0.30f);
        }
        // Burst decays by a tenth each tick. After 20 ticks it is about 0.12.
        burst *= 0.90f;
    }

    private void holdAct() {
        glow = Math.max(0.30f, glow - 0.03f);
        burst *= 0.88f;
        if (age % 6 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = floorR() * RING_R;
            Vec3 at = floorAt(ringAt.x + Math.cos(a) * r, ringAt.z + Math.sin(a) * r, ringAt.y);
            mote(at.add(0, 0.06, 0), new Vec3(0, 0.018, 0), 12, (float) (reach() * 0.024),
                 EMBER, HOT_ORANGE, 0, 0.95f);
        }
    }

    private void kickGrit(Vec3 mark, int count) {
        for (int i = 0; i < count; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(mark.add(flat.scale(floorR() * 0.30)).add(0, 0.03, 0),
                 flat.scale(0.04 + rnd.nextDouble() * 0.04).add(0, 0.055 + rnd.nextDouble() * 0.04, 0),
                 16 + rnd.nextInt(9), (float) (reach() * 0.13), 0.020f, GRIT, 0.26f, GRIT_FALL, GRIT_DRAG);
        }
    }

    /** Just above the user's head, following the live head when the rig has one. */
    private Vec3 crownAt() {
        AABB b = shell();
        Vec3 h = liveHead();
        Vec3 c = h != null ? h : b.getCenter();
        return new Vec3(c.x, b.maxY + reach() * 0.26, c.z);
    }

    private Vec3 liveHead() {
        Entity u = userEntity();
        if (u == null) return null;
        // A head position is used only when it lies within one box size of the body centre.
        // Otherwise the crown falls back to the box centre.
        Vec3 h = RigPose.part(u.getId(), PokemonRig.Role.HEAD);
        if (h == null) return null;
        AABB b = shell();
        double window = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        return h.distanceToSqr(b.getCenter()) < window * window ? h : null;
    }

    private float bandRise(int i, float t) {
        if (bandBorn[i] < 0) return 0f;
        float k = Math.min(1f, (t - bandBorn[i]) / BAND_RISE);
        // Smoothstep over BAND_RISE ticks from the band's stamp. It returns 0 before the stamp and
        // 1 once settled. Halfway through the rise, k = 0.5, so the value is 0.5.
        return k <= 0 ? 0f : k * k * (3f - 2f * k);
    }

    /** How far the champion's bands have closed in toward the crown, 0 = still on the
     *  beats, 1 = gathered overhead. */
    private float claimK(float t) {
        if (!claimed) return 0f;
        // Runs from the end of the dance to claimEnd and is clamped to 0–1. The divisor is at
        // least 1, so equal ticks cannot divide by zero.
        return Math.min(1f, Math.max(0f, (t - danceEnd) / (float) Math.max(1, claimEnd - danceEnd)));
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // ringAt is set on the first tick. Rendering before that draws nothing.
        if (fade <= 0.03f || ringAt == null) return;
        drawRing(buffer, cam, t);
        drawSpokes(buffer, cam, camLeft, camUp, t);
        drawBands(buffer, cam, t);
        drawCrown(buffer, cam, camLeft, camUp, t);
    }

    /** The cast ring, opening outward along the floor. */
    private void drawRing(VertexConsumer buffer, Vec3 cam, float t) {
        if (open <= 0.03f || ringRim == null) return;
        float a = fade * (0.42f + glow * 0.30f);
        Vec3 hub = ringAt.add(0, RING_LIFT, 0);
        double pulse = 1.0 + Math.sin(t * 0.16) * 0.020;
        for (int i = 0; i < RING_POINTS; i++) {
            // Rim points are scaled toward the hub by the opening fraction, with a pulse of ±2%.
            // The ring therefore grows out from the centre.
            Vec3 p0 = hub.add(ringRim[i].add(0, RING_LIFT, 0).subtract(hub).scale(open * pulse));
            Vec3 p1 = hub.add(ringRim[(i + 1) % RING_POINTS].add(0, RING_LIFT, 0).subtract(hub).scale(open * pulse));
            double thick = floorR() * 0.20;
            // The width offset points outward from the hub. At a zero opening it falls back to the
            // x axis.
            Vec3 offA = p0.subtract(hub); offA = offA.lengthSqr() < 1e-6 ? new Vec3(thick, 0, 0) : offA.normalize().scale(thick);
            Vec3 offB = p1.subtract(hub); offB = offB.lengthSqr() < 1e-6 ? new Vec3(thick, 0, 0) : offB.normalize().scale(thick);
            Vec3 rise = new Vec3(0, thick * 0.3, 0);
            FxGeometry.ridgeSpan(buffer, cam, p0, p1, offA, offB, rise, rise, HOT_ORANGE, EMBER, a, a);
        }
    }

    /** Each spoke growing out along the floor from the ring's centre, tapering outward. */
    private void drawSpokes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Spoke s : spokes) {
            if (s == null) continue;
            // Spokes grow over four ticks after their stamp.
            float k = Math.min(1f, (t - s.born) / 4f);
            if (k <= 0) continue;
            float a = fade * (0.30f + glow * 0.34f);
            float w = (float) (floorR() * 0.15);
            // At least one segment is drawn once a spoke is born. shown never exceeds SPOKE_SEGS,
            // so s.run[i + 1] stays in bounds.
            int shown = Math.max(1, Math.round(SPOKE_SEGS * k));
            for (int i = 0; i < shown; i++) {
                // Taper never reaches zero, because the divisor is SPOKE_SEGS + 1. The outermost
                // segment keeps 1/6 of the alpha.
                float taper = 1f - i / (float) (SPOKE_SEGS + 1);
                FxGeometry.segment(buffer, cam, camLeft, camUp, s.run[i], s.run[i + 1],
                        w * (0.6f + 0.4f * taper), s.color, a * taper);
                FxGeometry.segment(buffer, cam, camLeft, camUp, s.run[i], s.run[i + 1],
                        w * 0.35f * taper, WHITE, a * 0.8f * taper);
            }
        }
    }

    /** The bands: each rises up the body to its own height after its stamp, narrowing a
     *  little as it climbs, then all three converge on the crown and shrink to its size. */
    private void drawBands(VertexConsumer buffer, Vec3 cam, float t) {
        AABB b = shell();
        Vec3 c = b.getCenter();
        Vec3 crown = crownAt();
        float close = claimK(t);
        for (int i = 0; i < STAMPS; i++) {
            float rise = bandRise(i, t);
            if (rise <= 0.02f) continue;
            // The band climbs from the feet to its own fraction of body height as it rises. Red
            // settles lowest and gold highest.
            double held = b.minY + b.getYsize() * BAND_HOLD[i] * rise;
            // The radius shrinks from 1.05 to 0.93 of floorR() * BAND_R as the band rises.
            double heldR = floorR() * BAND_R * (1.05 - 0.12 * rise);
            // Blend each band from its held height and radius toward the crown.
            double y = held + (crown.y - held) * close;
            double x = c.x + (crown.x - c.x) * close;
            double z = c.z + (crown.z - c.z) * close;
            double r = heldR + (floorR() * 0.55 - heldR) * close;
            // Bands dim by up to 35% as they merge into the crown.
            float a = fade * (0.50f + glow * 0.24f) * (1f - close * 0.35f);
            FxGeometry.ringDir(buffer, cam, x, y, z, UP, (float) r, (float) (floorR() * 0.20), BAND_COLOR[i], a, 22);
            FxGeometry.ringDir(buffer, cam, x, y, z, UP, (float) (r * 0.96), (float) (floorR() * 0.07), WHITE, a * 0.7f, 22);
        }
    }

    /** The crown itself: rings and a burst that bloom above the user's head as the bands close in. */
    private void drawCrown(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float close = claimK(t);
        // The crown appears only once the claim is under way. It shares claimK with the bands, so
        // the two close in step.
        if (close <= 0.05f) return;
        Vec3 crown = crownAt();
        float a = fade * close;
        FxGeometry.ringDir(buffer, cam, crown.x, crown.y, crown.z, UP,
                (float) (floorR() * (0.55 + burst * 0.80)), (float) (floorR() * 0.24), HOT_ORANGE, 0.6f * a, 26);
        FxGeometry.ringDir(buffer, cam, crown.x, crown.y, crown.z, UP,
                (float) (floorR() * (0.55 + burst * 0.80) * 0.94), (float) (floorR() * 0.09), WHITE, 0.55f * a, 26);
        if (burst > 0.04f) {
            FxGeometry.puff(buffer, cam, camLeft, camUp, crown.x, crown.y, crown.z,
                    (float) (floorR() * 1.5 * burst), EMBER, HOT_ORANGE, 0.45f * burst * fade, 12);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, crown.x, crown.y, crown.z,
                    (float) (floorR() * 1.1 * burst), (float) (floorR() * 0.20), 6, EMBER, WHITE, 0.38f * burst * fade, t * 0.1f);
        }
    }

    /** A dark grit-coloured disc under each stamp mark. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        for (Spoke s : spokes) {
            if (s == null) continue;
            // Each dark disc grows with its spoke over the same four ticks.
            float k = Math.min(1f, (t - s.born) / 4f);
            if (k <= 0) continue;
            FxGeometry.disc(fog, cam, s.mark.subtract(0, 0.015, 0), UP,
                    (float) (floorR() * 0.50 * k), 12, GRIT, GRIT, 0.30f * fade, 0f);
        }
    }
}
