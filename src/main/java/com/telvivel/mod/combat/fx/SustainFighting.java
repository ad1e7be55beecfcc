package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Sustain effects for fighting moves: CounterStance, BerserkersFury, SecondWind, RushingBarrage, RisingDragon, Momentum, Guard. */
final class SustainFighting {

    private static final int BONE = 0xFFFFEEE2, PEACH = 0xFFFFD9C2;
    private static final int CORAL = 0xFFE86A4A, CRIMSON = 0xFFB03028;
    private static final int BLOOD = 0xFF7A1014, OCHRE = 0xFFC48A72;
    private static final int TAPE = 0xFFF7EEDF;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private SustainFighting() {}

    private static final float CLEAR_OF_OWN_EYES = 1.5f;
    private static final float BEAT_TICKS = 8f;
    private static final float RAGE_REACH = 2.6f;
    private static final int VEINS = 6, VEIN_NODES = 6, PLUMES = 3, STEAM_NODES = 6, GOUGES = 5;
    private static final float STRIDE_TICKS = 6f;
    private static final int KICKS = 3, PRINTS = 5;
    private static final float[] PAD_SHAPE = {0.5f, 0.85f, 1f, 0.95f, 0.6f};
    private static final float[] CRACK_TURN = {1.45f, -1.55f, 2.8f};
    private static final int CRACK_NODES = 4;
    private static final float PUNCH_TICKS = 12f, THROW = 0.25f;
    private static final int KNUCKLES = 4;
    private static final int TRACKS_CAP = 64;

    /** One planted foot: where it landed, so it stays there for {@link #PRINTS} strides. */
    private record Print(double x, double y, double z, double heading, int stride, int cracks) {}
    /** The last {@link #PRINTS} strides, in a ring indexed by stride. */
    private static final class Tracks {
        final Print[] prints = new Print[PRINTS];
        int last;
        Tracks(int stride) { last = stride; }
    }
    private static final Map<Integer, Tracks> TRACKS = new HashMap<>();

    private static final int WRAP_NODES = 22;
    private static final float WRAP_TURNS = 2.25f;
    private static final int TAIL_NODES = 6;

    private static final int AIR = 0xFFF2F6F8, MIST = 0xFFC9D8E0;
    private static final float BREATH_TICKS = 20f, INHALE = 0.6f;
    private static final int AIR_STREAMS = 5, AIR_NODES = 8;
    private static final int BRUISES = 2, BRUISE_CRACKS = 2, BRUISE_CRACK_NODES = 4;
    private static final float ECHO_TICKS = 4f, SWOOP_TICKS = 3f, BLOW_TICKS = 7f;
    private static final int ECHO_BACK = 4, SWOOP_NODES = 6, THROUGH_STREAKS = 3, CHIPS = 2;
    private static final float CHIP_TICKS = 10f;
    private static final double CHIP_FALL = 0.035;
    private static final int TALONS = 4, DRAGON_SCALES = 6;
    private static final double SCALE_FALL = 0.04;
    private static final int DRAG_STREAKS = 4;

    // ---- CounterStance ----
    static void counterStance(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        // Bodies narrower than 0.6 are treated as 0.6 wide, so scale never drops below 1 and every
        // size below is relative to a player-width body.
        float girth = Math.max(0.6f, body.getBbWidth());
        float tall = body.getBbHeight();
        float scale = girth / 0.6f;
        // The cull box must cover the riposte arc, palms and heel ridges; the extra 4 blocks leave
        // room for a foe the riposte reaches out to.
        double span = girth * 0.5 + 2.2 * scale + 4.0;
        if (!FxGeometry.visible(at.x - span, at.y - 2.0, at.z - span, at.x + span, at.y + tall + 2.0, at.z + span))
            return;

        float clock = f.clock();
        float ending = f.ending();
        // As the stance ends the guard flickers. With ending at 1, waver swings between 0.6 and
        // 1.0 at the sine's rate.
        float waver = 1f - 0.4f * ending * (0.5f + 0.5f * Mth.sin(clock * 2.3f));
        float guard = f.strength() * (1f - 0.55f * ending) * waver;
        float hit = struck(f);
        // The striker is only looked up while the hurt animation is playing, so an old damage
        // source never draws a riposte.
        LivingEntity foe = hit > 0f ? striker(body) : null;
        Vec3 fwd = forward(yaw(body, f.partialTick(), true));
        // Rotating forward a quarter turn gives the body's left in Minecraft's frame. For yaw 0
        // forward is (0,0,1) and left is (1,0,0).
        Vec3 left = new Vec3(fwd.z, 0, -fwd.x);
        double floor = floorUnder(f, at);

        if (f.bodyShown()) {
            palms(f, at, fwd, left, girth, tall, scale, clock, guard, ending);
        }
        riposteArc(f, at, girth, tall, scale, clock, guard, ending, hit, foe);
        heelRidges(f, at, floor, fwd, left, girth, tall, scale, guard);
        if (foe != null) riposte(f, at, fwd, left, girth, tall, scale, clock, ending, hit, foe);
    }

    /** Where a palm rests, the lead one further forward than the rear one. */
    private static Vec3 palm(Vec3 at, Vec3 fwd, Vec3 left, float girth, float tall, float scale,
                             int hand, float clock, float ending) {
        boolean right = hand == 0;
        // Hand 0 is the lead hand and reaches 0.4 scale units past the body face, while the rear
        // hand reaches 0.15. Both pull in by up to 35% as the stance ends.
        double reach = girth * 0.5 + (right ? 0.4 : 0.15) * scale * (1f - 0.35f * ending);
        double side = (right ? 0.12 : -0.26) * girth;
        // The hands sink as the stance ends.
        double height = tall * ((right ? 0.7 : 0.8) - 0.16 * ending) + 0.03 * scale * Mth.sin(clock * 1.7f + hand * 2.1f);
        return at.add(fwd.scale(reach)).add(left.scale(side)).add(0.0, height, 0.0);
    }

    /** Two palms held open in front while the stance is held. */
    private static void palms(SustainFrame f, Vec3 at, Vec3 fwd, Vec3 left, float girth, float tall, float scale,
                              float clock, float guard, float ending) {
        // Below this alpha nothing would show, so the draw calls are skipped.
        if (guard < 0.02f) return;
        VertexConsumer b = f.b();
        Vec3 cam = f.cam();
        for (int hand = 0; hand < 2; hand++) {
            Vec3 p = palm(at, fwd, left, girth, tall, scale, hand, clock, ending);
            // The elbows sit on opposite sides of the body, but both palms come from palm(), which
            // offsets the rear hand across the front.
            double side = hand == 0 ? 1 : -1;
            Vec3 elbow = at.add(left.scale(side * girth * 0.44)).add(fwd.scale(girth * 0.16)).add(0.0, tall * 0.55, 0.0);
            // The forearm.
            FxGeometry.cylinder(b, cam, elbow, p, 0.06f * scale, 0.09f * scale, 6, CRIMSON, CORAL, 0.45f * guard, 0.7f * guard);
            float r = (hand == 0 ? 0.26f : 0.22f) * scale;
            FxGeometry.puff(b, cam, f.L(), f.U(), p.x, p.y, p.z, r * 1.7f, CORAL, CRIMSON, 0.38f * guard, 14);
            FxGeometry.plate(b, cam, p, fwd, UP, r, 0.08f * scale, 0.03f * scale, 6, CORAL, BONE, 0.8f * guard);
            stroke(f, FxGeometry.plateRim(p, fwd, UP, r * 1.12f, 6), 0.05f * scale, 0.05f * scale, BONE, CORAL, 0.85f * guard);
        }
    }

    /** A pale arc sweeping in front of the body while the stance holds. */
    private static void riposteArc(SustainFrame f, Vec3 at, float girth, float tall, float scale,
                                   float clock, float guard, float ending, float hit, LivingEntity foe) {
        boolean shown = f.bodyShown();
        // The blade sways with the facing and snaps toward the foe when struck.
        Vec3 dir = forward(yaw(f.body(), f.partialTick(), shown) + 0.32f * Mth.sin(clock * 0.21f));
        float snap = 0f;
        if (foe != null) {
            // The arc turns toward the foe's feet on the horizontal plane, so a foe above or below
            // does not tilt the blade.
            Vec3 feet = foe.getPosition(f.partialTick());
            Vec3 flat = new Vec3(feet.x - at.x, 0.0, feet.z - at.z);
            // When the foe stands almost on top of the body, the direction would degenerate. In
            // that case the blade keeps its swaying facing and does not snap.
            if (flat.lengthSqr() > 1e-4) { dir = flat.normalize(); snap = hit; }
        }
        float thick = (0.55f + 0.25f * snap) * scale;
        float radius = girth * 0.5f + 1.2f * scale;
        // Kept clear of the player's own camera.
        if (!shown) radius = Math.max(radius, CLEAR_OF_OWN_EYES + thick * 0.95f + 0.05f);
        // The arc narrows from 150 to 80 degrees as the stance ends, and a hit widens it by up to
        // 25%.
        float arc = (150f - 70f * ending) * (1f + 0.25f * snap);
        float alpha = Math.min(1f, guard + 0.6f * snap * f.strength());
        if (alpha < 0.02f) return;
        // In first person the arc is dropped to 0.22 of the height, so it sits low in view instead
        // of level with the eye.
        Vec3 center = new Vec3(at.x, at.y + tall * (shown ? 0.5 : 0.22), at.z);
        FxGeometry.crescentBlade(f.b(), f.cam(), center, UP, dir, radius, thick * 1.9f, arc, CRIMSON, 0.30f * alpha);
        FxGeometry.crescentBlade(f.b(), f.cam(), center, UP, dir, radius, thick, arc, CORAL, 0.75f * alpha);
        FxGeometry.crescentBlade(f.b(), f.cam(), center, UP, dir, radius + thick * 0.34f, thick * 0.26f, arc * 0.9f, BONE, 0.9f * alpha);
    }

    /** Ridges of earth pushed up behind the heels. */
    private static void heelRidges(SustainFrame f, Vec3 at, double floor, Vec3 fwd, Vec3 left,
                                   float girth, float tall, float scale, float guard) {
        if (guard < 0.02f) return;
        // In first person the ridges start where the eye-clearance sphere meets the floor, plus a
        // margin. Otherwise they would pass under the camera.
        double from = f.bodyShown() ? girth * 0.30 : clearAtFloor(tall) + 0.35;
        // The span is always at least 0.6 scale units long, even when the first-person start is
        // pushed far out.
        double to = Math.max(from + 0.6 * scale, girth * 0.30 + 1.6 * scale);
        Vec3 off = left.scale(0.20 * scale);

        for (int k = -1; k <= 1; k += 2) {
            double sx = at.x + left.x * k * girth * 0.28;
            double sz = at.z + left.z * k * girth * 0.28;
            double hx = sx - fwd.x * from, hz = sz - fwd.z * from;
            double tx = sx - fwd.x * to, tz = sz - fwd.z * to;
            double hy = SustainKit.groundNear(f.level(), hx, floor, hz);
            double ty = SustainKit.groundNear(f.level(), tx, floor, tz);
            // The ridge is skipped when either end finds no ground, or when the two ends differ by
            // more than 1.1 blocks; that would mean it straddles a ledge.
            if (Double.isNaN(hy) || Double.isNaN(ty) || Math.abs(hy - ty) > 1.1) continue;

            // Both ends rise a hair, highest at the heel.
            FxGeometry.ridgeSpan(f.b(), f.cam(),
                    new Vec3(hx, hy + 0.02, hz), new Vec3(tx, ty + 0.02, tz),
                    off, off.scale(0.5), UP.scale(0.17 * scale), UP.scale(0.04 * scale),
                    PEACH, OCHRE, 0.8f * guard, 0.12f * guard);
        }
    }

    /** The lead palm driving at the attacker and bursting on it at the riposte. */
    private static void riposte(SustainFrame f, Vec3 at, Vec3 fwd, Vec3 left, float girth, float tall,
                               float scale, float clock, float ending, float hit, LivingEntity foe) {
        VertexConsumer b = f.b();
        Vec3 cam = f.cam();
        // Foes narrower than 0.5 are sized as 0.5, so the burst never shrinks to nothing.
        float wide = Math.max(0.5f, foe.getBbWidth());
        Vec3 heart = foe.getPosition(f.partialTick()).add(0.0, foe.getBbHeight() * 0.55, 0.0);

        // The lead palm is where the strike starts; it flies out at the attacker.
        Vec3 start = palm(at, fwd, left, girth, tall, scale, 0, clock, ending);
        Vec3 line = heart.subtract(start);
        double length = line.length();
        // A foe within 0.2 of the lead palm gives no usable direction, so the riposte is skipped.
        if (length < 0.2) return;
        Vec3 dir = line.scale(1.0 / length);
        // The burst lands on the near face of the foe, half its width back from its chest, not at
        // its centre.
        Vec3 face = heart.subtract(dir.scale(wide * 0.5));
        // The square root keeps the burst bright for longer as hit decays. For example, hit 0.25
        // still gives half alpha.
        float alpha = Mth.sqrt(hit) * f.strength();
        // The palm covers the whole distance during the first ~29% of the hurt fade, where hit
        // drops from 1 to about 0.71. After that drive stays at 1.
        float drive = Math.min(1f, (1f - hit) * 3.5f);

        if (f.bodyShown()) {
            Vec3 fist = start.add(face.subtract(start).scale(drive));
            stroke(f, new Vec3[]{start, fist}, 0.07f * scale, 0.22f * scale, PEACH, CORAL, 0.8f * alpha);
            FxGeometry.plate(b, cam, fist, dir, UP, 0.30f * scale, 0.10f * scale, 0.04f * scale, 6, CORAL, BONE, 0.9f * alpha);
        } else if (face.distanceTo(at.add(0.0, tall * 0.5, 0.0)) < CLEAR_OF_OWN_EYES) {
            return; // would burst in the viewer's face
        }
        // The burst only blooms once the palm has fully arrived.
        if (drive < 1f) return;

        // The blast blooms on the foe once the palm arrives.
        float burst = 1f - hit;
        FxGeometry.disc(b, cam, face, dir, (0.35f + 0.8f * burst) * wide, 16, BONE, CRIMSON, 0.85f * alpha, 0f);
        FxGeometry.puff(b, cam, f.L(), f.U(), face.x, face.y, face.z, (0.5f + 0.6f * burst) * wide, CORAL, CRIMSON, 0.4f * alpha, 14);
    }

    // ---- BerserkersFury ----
    static void berserkersFury(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float girth = Math.max(0.6f, body.getBbWidth());
        float tall = body.getBbHeight();
        float scale = girth / 0.6f;
        // RAGE_REACH is measured from the body face and scaled, so gouges stay in proportion on
        // large bodies.
        float reach = girth * 0.5f + RAGE_REACH * scale;
        double span = reach + 2.0;
        // The cull box is extended upward by the steam plume's rise plus a margin.
        if (!FxGeometry.visible(at.x - span, at.y - 3.0, at.z - span, at.x + span, at.y + tall + 2.5 * scale + 1.0, at.z + span))
            return;

        float clock = f.clock();
        float strength = f.strength();
        float ending = f.ending();
        // beat counts whole BEAT_TICKS periods, and within is the 0..1 fraction through the
        // current one.
        float beats = clock / BEAT_TICKS;
        int beat = Mth.floor(beats);
        float within = beats - beat;
        // A faltered beat draws no thump and no vein pulse. Which beats falter is fixed by the
        // beat number, so the choice is stable from frame to frame.
        float beatOn = faltered(beat, ending) ? 0f : 1f;
        // The heart's lurch, falling away through the beat.
        float thump = beatOn * (float) Math.exp(-within * 6.5f);
        float life = strength * (1f - 0.45f * ending);
        double floor = floorUnder(f, at);

        if (f.bodyShown()) {
            heart(f, at, girth, tall, scale, life, thump, beatOn, within);
            steam(f, body, at, girth, tall, scale, clock, life, thump, ending);
        }
        gouges(f, at, floor, girth, tall, scale, reach, beat, within, strength, ending);
    }

    /** Some beats fail as the heart tires, so the rhythm shudders rather than stops dead. */
    private static boolean faltered(int beat, float ending) {
        // The hash depends only on the beat number, so the same beat falters every frame. The
        // chance climbs from 0 to 65% as ending goes from 0 to 1.
        return SustainKit.hash(beat, 0, 61) < ending * 0.65f;
    }

    /** The crimson heart, and the blood-vessels threaded out from it over the body. */
    private static void heart(SustainFrame f, Vec3 at, float girth, float tall, float scale,
                              float life, float thump, float beatOn, float within) {
        VertexConsumer b = f.b();
        Vec3 cam = f.cam();
        Vec3 fwd = forward(yaw(f.body(), f.partialTick(), true));
        // facing is the world angle of forward, measured for cos/sin on the X–Z plane, so veins
        // can be placed around the body by angle.
        double facing = Math.atan2(fwd.z, fwd.x);
        Vec3 core = at.add(fwd.scale(girth * 0.42)).add(0.0, tall * 0.64, 0.0);

        // The lurch: a flash as it strikes, gone within a heartbeat.
        FxGeometry.puff(b, cam, f.L(), f.U(), core.x, core.y, core.z, (0.5f + 0.4f * thump) * scale,
                CORAL, BLOOD, (0.30f + 0.35f * thump) * life, 16);

        // The heart itself, swelling and draining with every beat.
        float pump = (0.6f + 0.3f * thump) * life;
        FxGeometry.sphereBand(b, cam, core, UP, (0.15f + 0.07f * thump) * scale,
                -Mth.HALF_PI, Mth.HALF_PI, 3, 8, CRIMSON, BONE, pump, pump);

        // Each vein's shape is fixed by its index, so the same six vessels reappear every frame.
        for (int v = 0; v < VEINS; v++) vein(f, core, at, facing, girth, tall, scale, v, life, beatOn, within);
    }

    private static void vein(SustainFrame f, Vec3 core, Vec3 at, double facing, float girth, float tall,
                             float scale, int v, float life, float beatOn, float within) {
        // Even-indexed veins run to the body's left of facing and odd ones to its right.
        double side = (v & 1) == 0 ? 1 : -1;
        double climb = (v < 2 ? 0.30 : v < 4 ? -0.32 : 0.04) * tall; // shoulders, then arms, then neck
        // Each vein wraps 1.25 to 1.6 radians around the body for the first four, and 1.75 to 2.1
        // for the last two.
        double sweep = (v < 4 ? 1.25 : 1.75) + 0.35 * SustainKit.hash(v, 0, 62);
        double skin = girth * 0.5 + 0.03;
        Vec3[] pts = new Vec3[VEIN_NODES];
        float[] w = new float[VEIN_NODES];
        int[] col = new int[VEIN_NODES];
        float[] a = new float[VEIN_NODES];

        for (int k = 0; k < VEIN_NODES; k++) {
            // t runs from 0 at the heart to 1 at the vein's tip.
            float t = k / (float) (VEIN_NODES - 1);
            if (k == 0) {
                pts[k] = core; // every vessel rises from the heart
            } else {
                double ang = facing + side * (0.12 + sweep * t);
                double kink = (SustainKit.hash(v * 8 + k, 0, 63) - 0.5) * 0.06 * tall;
                // Nodes after the first lie on a ring just outside the body face, not along a line
                // from the heart.
                pts[k] = new Vec3(at.x + Math.cos(ang) * skin, core.y + climb * t + kink, at.z + Math.sin(ang) * skin);
            }
            // A pulse runs up each vessel away from the heart.
            float lead = (t - within * 1.4f) / 0.22f;
            float surge = beatOn * (float) Math.exp(-lead * lead);
            w[k] = (0.12f - 0.08f * t) * scale * (1f + 0.5f * surge);
            col[k] = FxGeometry.lerpColor(CRIMSON, BONE, surge);
            a[k] = (0.50f + 0.45f * surge) * life * (1f - 0.35f * t);
        }
        glowStrand(f, pts, w, col, a, CRIMSON);
    }

    /** Wisps of steam curling up off the overheated head and shoulders. */
    private static void steam(SustainFrame f, Entity body, Vec3 at, float girth, float tall, float scale,
                              float clock, float life, float thump, float ending) {
        // xo and zo hold last tick's position, so this difference is roughly one tick's travel.
        // Multiplied by 4 and negated, it gives a backward lean.
        double leanX = -(body.getX() - body.xo) * 4.0; // the steam leans against the motion
        double leanZ = -(body.getZ() - body.zo) * 4.0;
        double lean = Math.sqrt(leanX * leanX + leanZ * leanZ);
        // The lean is capped at length 1, so a sprint or a teleport cannot fling the steam far
        // away.
        if (lean > 1.0) { leanX /= lean; leanZ /= lean; }
        Vec3 fwd = forward(yaw(body, f.partialTick(), true));
        Vec3 left = new Vec3(fwd.z, 0, -fwd.x);

        for (int p = 0; p < PLUMES; p++) {
            // Plume 0 sits centred on top of the head, and plumes 1 and 2 sit on the left and
            // right shoulders.
            double side = p == 0 ? 0 : (p == 1 ? 1 : -1);
            Vec3 base = at.add(left.scale(side * girth * 0.36)).add(0.0, tall * (p == 0 ? 1.0 : 0.86), 0.0);
            float rise = (p == 0 ? 1.7f : 1.25f) * scale * (1f - 0.4f * ending);
            Vec3[] pts = new Vec3[STEAM_NODES];
            float[] w = new float[STEAM_NODES];
            int[] col = new int[STEAM_NODES];
            float[] a = new float[STEAM_NODES];
            for (int k = 0; k < STEAM_NODES; k++) {
                float t = k / (float) (STEAM_NODES - 1);
                double drift = side * 0.25 * scale * t + 0.22 * scale * t * Math.sin(clock * 0.19 + p * 2.2 + t * 3.4);
                // The lean grows with t², so plumes stay rooted at the base and bend more toward
                // the tip.
                pts[k] = new Vec3(base.x + left.x * drift + leanX * t * t,
                                  base.y + rise * t, base.z + left.z * drift + leanZ * t * t);
                w[k] = (0.22f + 0.6f * t) * scale;
                col[k] = FxGeometry.lerpColor(CORAL, BLOOD, t); // hot at the base, darker as it cools
                // Alpha falls to zero at the tip, so each plume ends without a hard edge.
                a[k] = (0.55f + 0.30f * thump) * life * (1f - t);
            }
            FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts, w, col, a);
        }
    }

    /** Torn-earth gouges ripped open on each beat, newest kept sharpest and deepest. */
    private static void gouges(SustainFrame f, Vec3 at, double floor, float girth, float tall, float scale,
                               float reach, int beat, float within, float strength, float ending) {
        VertexConsumer b = f.b();
        Vec3 cam = f.cam();
        float inner = girth * 0.5f + 0.4f * scale;
        // In first person the gouges never start inside the area covered by the eye-clearance
        // sphere.
        if (!f.bodyShown()) inner = Math.max(inner, (float) clearAtFloor(tall) + 0.65f * scale);
        // The ring is always at least 0.5 wide, even when the inner edge has been pushed out past
        // the reach.
        float outer = Math.max(reach, inner + 0.5f);

        for (int s = 0; s < GOUGES; s++) {
            // Slot s holds the gouge made s beats ago. Its position comes from hashing that beat
            // number, so a gouge stays put as it ages.
            int made = beat - s;
            if (faltered(made, ending)) continue;
            // age goes from 0 to 1 across GOUGES beats. With GOUGES = 5, a gouge made two beats
            // ago, halfway through the current beat, has age 0.5.
            float age = (s + within) / GOUGES; // 0 just made, 1 nearly gone
            float heat = 1f - age;
            float alpha = strength * heat;
            if (alpha < 0.02f) continue;

            double a = SustainKit.hash(made, 1, 71) * Math.PI * 2;
            // The square root of a uniform hash spreads gouges evenly by area across the ring,
            // instead of crowding them near the inner edge.
            double r = inner + (outer - inner) * Math.sqrt(SustainKit.hash(made, 1, 72));
            double cx = at.x + Math.cos(a) * r;
            double cz = at.z + Math.sin(a) * r;
            // The gouge lies roughly tangent to the ring, with up to ±0.45 radians of jitter.
            double heading = a + Math.PI * 0.5 + (SustainKit.hash(made, 1, 73) - 0.5) * 0.9;
            double half = (0.45 + 0.30 * SustainKit.hash(made, 1, 74)) * scale;
            double dx = Math.cos(heading) * half, dz = Math.sin(heading) * half;

            double y0 = SustainKit.groundNear(f.level(), cx - dx, floor, cz - dz);
            double y1 = SustainKit.groundNear(f.level(), cx + dx, floor, cz + dz);
            // A gouge is skipped when either end finds no ground or the ends differ by more than
            // 0.6; that would mean it spans a step.
            if (Double.isNaN(y0) || Double.isNaN(y1) || Math.abs(y0 - y1) > 0.6) continue;

            Vec3 endA = new Vec3(cx - dx, y0 + 0.03, cz - dz);
            Vec3 endB = new Vec3(cx + dx, y1 + 0.03, cz + dz);
            Vec3 mid = new Vec3(cx, (y0 + y1) * 0.5 + 0.03, cz);
            Vec3 across = new Vec3(-Math.sin(heading), 0, Math.cos(heading));
            // The cleft opens over the first 1/12 of its life, then narrows to 45% of full width
            // by the end.
            float open = 0.17f * scale * Math.min(1f, age * 12f) * (1f - 0.55f * age);

            // The lips along both edges, heaped higher mid-span and low where it ends.
            Vec3 lipRise = UP.scale(0.13 * scale * (0.4 + 0.6 * heat));
            Vec3 tipRise = UP.scale(0.02 * scale);
            for (int side = -1; side <= 1; side += 2) {
                Vec3 shift = across.scale(side * (open + 0.06 * scale));
                Vec3 off = across.scale(side * 0.15 * scale);
                FxGeometry.ridgeSpan(b, cam, endA.add(shift.scale(0.3)), mid.add(shift), off.scale(0.5), off,
                        tipRise, lipRise, PEACH, CRIMSON, 0.20f * alpha, 0.75f * alpha);
                FxGeometry.ridgeSpan(b, cam, mid.add(shift), endB.add(shift.scale(0.3)), off, off.scale(0.5),
                        lipRise, tipRise, PEACH, CRIMSON, 0.75f * alpha, 0.20f * alpha);
            }

            // The cleft itself, hottest mid-span.
            int hot = FxGeometry.lerpColor(BONE, CRIMSON, age);
            FxGeometry.sheet(b, cam, new Vec3[]{endA, mid, endB},
                    new Vec3[]{across, across, across},
                    new float[]{0.02f * scale, open, 0.02f * scale},
                    new int[]{CORAL, hot, CORAL},
                    new float[]{0.35f * alpha, 0.95f * alpha, 0.35f * alpha});

            // Only the newest gouge throws debris.
            if (s == 0) debris(f, mid, new Vec3(Math.cos(a), 0, Math.sin(a)), across, scale, within, made, strength);
        }
    }

    /** A few chunks thrown up off the newest gouge. */
    private static void debris(SustainFrame f, Vec3 mid, Vec3 outward, Vec3 across, float scale,
                               float within, int made, float strength) {
        float alpha = 0.85f * strength * (1f - within * within);
        if (alpha < 0.02f) return;
        for (int c = 0; c < 2; c++) {
            double side = c == 0 ? 1 : -1;
            Vec3 away = outward.scale(0.8).add(across.scale(side * 0.6));
            double out = (0.15 + 0.7 * within) * scale;
            // 4·w·(1−w) is a parabola that peaks at 1 halfway through the beat and returns to zero
            // at both ends. The debris rises and lands within one beat.
            double up = 1.1 * scale * 4.0 * within * (1.0 - within) * (0.8 + 0.4 * SustainKit.hash(made, c, 75));
            Vec3 pos = mid.add(away.scale(out)).add(0.0, 0.05 + up, 0.0);
            float size = (0.08f + 0.04f * SustainKit.hash(made, c, 76)) * scale;
            // The seed mixes in a prime and the chunk index, so the two chunks of a beat differ
            // and each beat's chunks stay the same across frames.
            FxGeometry.boulder(f.b(), f.cam(), pos, size, size * 0.8f, size * 0.9f, 0.4f,
                    made * 7919L + c, within * 6.0 + c, PEACH, CRIMSON, alpha);
        }
    }

    // ---- SecondWind ----
    static void secondWind(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float girth = Math.max(0.6f, body.getBbWidth());
        float tall = body.getBbHeight();
        float scale = girth / 0.6f;
        float reach = girth * 0.5f + 2.0f + 0.4f * scale;
        double span = reach + 1.0;
        if (!FxGeometry.visible(at.x - span, at.y - 1.0, at.z - span, at.x + span, at.y + tall + 1.5, at.z + span))
            return;

        float clock = f.clock();
        float ending = f.ending();
        float waver = 1f - 0.4f * ending * (0.5f + 0.5f * Mth.sin(clock * 2.1f));
        float life = f.strength() * (1f - 0.45f * ending) * waver;

        float breaths = clock / BREATH_TICKS;
        float within = breaths - Mth.floor(breaths);
        // Over each breath cycle, fill eases up during the first INHALE fraction (0.6) and eases
        // back down over the rest.
        float fill = within < INHALE ? smooth(within / INHALE) : 1f - smooth((within - INHALE) / (1 - INHALE));
        // pull tightens quickly in the first 0.15 of the cycle and lets go within 0.20 after the
        // inhale ends.
        float pull = within < INHALE ? smooth(within / 0.15f) : 1f - smooth((within - INHALE) / 0.20f);
        // flare is 0 while inhaling. At the exhale it jumps to 1 and decays with a time constant
        // of 3 ticks, since BREATH_TICKS turns the fraction back into ticks.
        float flare = within < INHALE ? 0f : (float) Math.exp(-(within - INHALE) * BREATH_TICKS / 3f);

        indrawnAir(f, at, girth, tall, scale, reach, clock, life, ending, pull, flare);
        // The air streams are also drawn in first person, where the inner ring is kept out at
        // 1.65. The throat and core would sit inside the camera, so they are skipped.
        if (!f.bodyShown()) return;

        Vec3 fwd = forward(yaw(body, f.partialTick(), true));
        Vec3 core = at.add(fwd.scale(girth * 0.42)).add(0.0, tall * 0.5, 0.0);
        throat(f, body, at, fwd, core, girth, scale, life, within);
        breathCore(f, core, scale, life, fill, flare);
    }

    private static void indrawnAir(SustainFrame f, Vec3 at, float girth, float tall, float scale,
                                   float reach, float clock, float life, float ending, float pull, float flare) {
        boolean shown = f.bodyShown();
        // Widths are capped at 2.5× player size, so huge bodies do not get air streams thick
        // enough to fill the screen.
        float sw = Math.min(scale, 2.5f);
        float inner = shown ? girth * 0.5f + 0.08f : 1.65f;
        float outer = Math.max(reach, inner + 1.2f);
        double recede = (1f - pull) * 0.35 * sw;
        int id = f.body().getId();

        for (int s = 0; s < AIR_STREAMS; s++) {
            // Streams drop out one by one as the effect ends.
            float keep = Mth.clamp(((SustainKit.hash(s, id, 131) * 0.85f + 0.15f) - ending) / 0.15f, 0f, 1f);
            float alpha = life * keep * (0.4f + 0.6f * pull);
            if (alpha < 0.02f) continue;

            double start = s * (Math.PI * 2 / AIR_STREAMS) + SustainKit.hash(s, id, 132) * 0.8 + clock * 0.004;
            float rise = (shown ? 0.38f : 0.10f) + (shown ? 0.34f : 0.30f) * SustainKit.hash(s, id, 133);
            // The outer end's height is shifted by a per-stream hash centred near 0.35, so more
            // streams start above the body's rise height than below it.
            double yOut = at.y + tall * rise + (SustainKit.hash(s, id, 134) - 0.35) * 0.9 * sw;
            // When shown, every stream converges on the mid-body. In first person each stays at
            // its own height.
            double yIn = at.y + tall * (shown ? 0.5f : rise);
            float gust = Mth.frac(clock / 14f + SustainKit.hash(s, id, 135));

            Vec3[] pts = new Vec3[AIR_NODES];
            float[] softW = new float[AIR_NODES], coreW = new float[AIR_NODES];
            int[] softC = new int[AIR_NODES], coreC = new int[AIR_NODES];
            float[] softA = new float[AIR_NODES], coreA = new float[AIR_NODES];

            for (int k = 0; k < AIR_NODES; k++) {
                float u = k / (float) (AIR_NODES - 1); // 0 far out, 1 at the body
                // The exponent 0.8 makes the radius close in a little faster at first than a
                // linear path would.
                double r = outer + (inner + recede - outer) * Math.pow(u, 0.8);
                double a = start + 1.6 * u; // spiral inward
                double wave = 0.14 * sw * (1f - u) * Math.sin(clock * 0.23 + s * 1.7 + u * 5.0);
                double y = yOut + (yIn - yOut) * smooth(u) + wave;
                pts[k] = new Vec3(at.x + Math.cos(a) * r, y, at.z + Math.sin(a) * r);

                // A bright gust travels inward along each stream once every 14 ticks, with a
                // per-stream phase.
                float lead = (u - gust) / 0.16f;
                float g = (float) Math.exp(-(lead * lead));
                float appear = smooth(u / 0.3f); // fades in far out, no hard edge at the start

                softW[k] = (0.55f - 0.25f * u) * sw;
                coreW[k] = (0.14f - 0.06f * u) * sw * (1f + 0.4f * g);
                softC[k] = FxGeometry.lerpColor(MIST, AIR, u);
                // The core only warms toward PEACH over the inner 45% of the stream, and most
                // strongly during the exhale flare.
                coreC[k] = FxGeometry.lerpColor(AIR, PEACH, smooth((u - 0.55f) / 0.45f) * (0.5f + 0.5f * flare));
                softA[k] = alpha * (0.5f + 0.25f * g) * appear;
                coreA[k] = Math.min(1f, alpha * (0.6f + 0.4f * g) * appear);
            }
            FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts, softW, softC, softA);
            FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), pts, coreW, coreC, coreA);

            if (shown) {
                Vec3 end = pts[AIR_NODES - 1];
                FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), end.x, end.y, end.z,
                        (0.28f + 0.2f * flare) * sw, AIR, MIST, (0.3f * pull + 0.35f * flare) * alpha, 12);
            }
        }
    }

    /** The breath drawn in at the mouth and carried down a bowed path into the chest. */
    private static void throat(SustainFrame f, Entity body, Vec3 at, Vec3 fwd, Vec3 core,
                               float girth, float scale, float life, float within) {
        float sw = Math.min(scale, 2.5f);
        Vec3 mouth = at.add(fwd.scale(girth * 0.40)).add(0.0, body.getEyeHeight() * 0.92, 0.0);
        Vec3 bow = mouth.add(core).scale(0.5).add(fwd.scale(girth * 0.08));
        // drawing holds at 1 through the inhale, then fades over a quarter of the cycle.
        float drawing = within < INHALE ? 1f : 1f - smooth((within - INHALE) / 0.25f);
        stroke(f, new Vec3[]{mouth, bow, core}, 0.12f * sw, 0.18f * sw, AIR, MIST, (0.45f + 0.4f * drawing) * life);

        if (within >= INHALE) return;
        // The bead follows a quadratic Bézier through mouth, bow and core, with t eased by smooth
        // so it starts and stops gently.
        double t = smooth(within / INHALE);
        // A bead of air rides the bow down into the chest, not the straight chord.
        Vec3 bead = mouth.scale((1 - t) * (1 - t))
                .add(bow.scale(2 * t * (1 - t)))
                .add(core.scale(t * t));
        // The bead fades in over the first tenth of the cycle, so it does not pop into view at the
        // mouth.
        float a = life * Math.min(1f, within / 0.1f);
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), bead.x, bead.y, bead.z, 0.26f * sw, AIR, MIST, 0.45f * a, 12);
        FxGeometry.sphereBand(f.b(), f.cam(), bead, UP, 0.09f * sw, -Mth.HALF_PI, Mth.HALF_PI, 3, 8, MIST, AIR, 0.85f * a, 0.85f * a);
    }

    /** The glowing furnace and the swollen chest it heats. */
    private static void breathCore(SustainFrame f, Vec3 core, float scale, float life, float fill, float flare) {
        float sw = Math.min(scale, 2.5f);
        // Chest swells with the held breath, then settles as it is loosed.
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), core.x, core.y, core.z,
                (0.5f + 0.2f * fill + 0.3f * flare) * sw, PEACH, CORAL, (0.25f + 0.35f * flare) * life, 16);
        FxGeometry.sphereBand(f.b(), f.cam(), core, UP, (0.2f + 0.12f * fill) * sw,
                -Mth.HALF_PI, Mth.HALF_PI, 4, 12, MIST, AIR, 0.38f * life, 0.5f * life);
        float heart = Math.min(1f, (0.62f + 0.38f * flare) * life);
        FxGeometry.sphereBand(f.b(), f.cam(), core, UP, (0.1f + 0.05f * flare) * sw,
                -Mth.HALF_PI, Mth.HALF_PI, 3, 10, CORAL, BONE, heart, heart);
    }

    // ---- RushingBarrage ----
    static void rushingBarrage(SustainFrame f) {
        if (!f.bodyShown()) return; // the whole effect sits on the body, which the camera is inside
        Entity body = f.body();
        Vec3 at = f.at();
        float wide = Math.max(0.5f, body.getBbWidth());
        float tall = body.getBbHeight();
        // Size scale is kept between 1× and 3× player width.
        float big = Mth.clamp(wide / 0.6f, 1f, 3f);
        double span = wide * 0.5 + 1.8 * big;
        if (!FxGeometry.visible(at.x - span, at.y - 2.5, at.z - span, at.x + span, at.y + tall + big, at.z + span))
            return;

        float strength = f.strength();
        float ending = f.ending();
        int id = body.getId();
        Vec3 fwd = forward(yaw(body, f.partialTick(), true));
        double facing = Math.atan2(fwd.z, fwd.x);
        double skin = wide * 0.5 + 0.03;
        double floor = floorUnder(f, at);

        // The rhythm changes pace as the effect ends.
        float slack = 1f - ending;
        double now = f.level().getGameTime() + f.partialTick();
        // Phase advances at one blow per ECHO_TICKS ticks, minus the integral of the slowdown. The
        // rate is slack², and the offset 40·(ending − (1 − slack³)/3) matches that integral when
        // ending runs over 40 ticks. This keeps the phase continuous as it slows. A per-body hash
        // offsets it so bodies do not strike in step.
        double phase = (now - 40.0 * (ending - (1.0 - slack * slack * slack) / 3.0)) / ECHO_TICKS
                + SustainKit.hash(id, 0, 168);
        // rate is phase per tick. The floor keeps the division for since finite as slack reaches
        // zero.
        float rate = Math.max(0.0001f, slack * slack / ECHO_TICKS);
        long latest = (long) Math.floor(phase);

        // Replay the last few blows.
        float fade = strength * (1f - 0.45f * ending);
        float[] flare = new float[BRUISES];
        // At the very end the rate is essentially zero, so the replay is skipped instead of
        // dividing into huge tick counts.
        if (ending < 0.999f) {
            // The four most recent blows are replayed, drawn oldest first.
            for (int back = 3; back >= 0; back--) {
                long blow = latest - back;
                // Parity is taken from the long blow index, so fists alternate even when the phase
                // is negative.
                int j = (int) (blow & 1); // parity picks the fist, so the two alternate
                // Ticks since this blow was thrown.
                float since = (float) ((phase - blow) / rate);
                // A bruise flares when its fist lands, at SWOOP_TICKS, then decays with a time
                // constant of SWOOP_TICKS.
                if (since >= SWOOP_TICKS) flare[j] = Math.max(flare[j], (float) Math.exp(-(since - SWOOP_TICKS) / SWOOP_TICKS));
                echoBlow(f, at, bruiseAngle(facing, j), bruiseHeight(at, tall, j), skin, floor, big, j, blow, since, id, fade);
            }
        }

        // The knuckle size is limited by the body's smaller dimension, so short or thin bodies do
        // not get marks bigger than themselves.
        float k = Math.min(0.12f * big, 0.20f * Math.min(wide, tall));
        for (int j = 0; j < BRUISES; j++) {
            // The bruises fade as the flurry tires out, the second one first.
            float keep = j == 0 ? 1f - 0.55f * smooth((ending - 0.4f) / 0.6f) : 1f - smooth((ending - 0.45f) / 0.4f);
            // A fresh hit can briefly relight a bruise that has otherwise faded.
            float alpha = strength * Math.max(keep, 0.9f * flare[j]);
            if (alpha < 0.02f) continue;
            double a = bruiseAngle(facing, j);
            double y = bruiseHeight(at, tall, j);
            knuckles(f, at, a, y, skin, k, flare[j], ending, alpha);
            hideCracks(f, at, a, y, skin, tall, big, k, strength, ending, id, j, alpha);
        }
    }

    /** Each bruise's bearing around the body, fixed so every blow lands in the same place. */
    private static double bruiseAngle(double facing, int j) { return facing + (j == 0 ? 0.32 : -0.32); }

    /** Each bruise's height, fixed so every blow lands in the same place. */
    private static double bruiseHeight(Vec3 at, float tall, int j) { return at.y + tall * (j == 0 ? 0.68 : 0.40); }

    /**
     * One past blow: a phantom fist hooking in to the bruise, then streaks through the body and
     * chips thrown off where it landed.
     */
    private static void echoBlow(SustainFrame f, Vec3 at, double a, double y, double skin, double floor,
                                 float big, int j, long blow, float since, int id, float fade) {
        // Once the longest follow-up (chips or streaks) has finished after landing, nothing is
        // left to draw.
        if (since > SWOOP_TICKS + Math.max(CHIP_TICKS, BLOW_TICKS)) return;
        Vec3 n = new Vec3(Math.cos(a), 0, Math.sin(a)); // outward
        // The fist swings in from opposite sides for the two bruises.
        Vec3 side = j == 0 ? new Vec3(-n.z, 0, n.x) : new Vec3(n.z, 0, -n.x);
        Vec3 hit = new Vec3(at.x + n.x * skin, y, at.z + n.z * skin);

        double out = 0.45 + 0.55 * big;
        Vec3 start = hit.add(n.scale(out * 0.55)).add(side.scale(out)).add(0.0, 0.25 * big, 0.0);
        Vec3 bend = hit.add(n.scale(out)); // the hook's bend, straight out from the hit

        float landed = since - SWOOP_TICKS; // lands after the sweep
        swing(f, start, bend, hit, side, big, since, landed, blow, id, fade);
        if (landed < 0f) return; // not landed yet

        // Streaks driven out through the far side of the body.
        blowThrough(f, at, n, side, y, skin, big, landed, blow, fade);
        // And chips thrown off the impact.
        for (int c = 0; c < CHIPS; c++) chip(f, hit, n, side, floor, big, landed, blow, c, id, fade);
    }

    /** A point along the hook's quadratic curve. */
    private static Vec3 hook(Vec3 start, Vec3 bend, Vec3 hit, double t) {
        double u = 1 - t;
        // Quadratic Bézier: at t = 0 it is start, at t = 1 it is hit, and it bends toward bend in
        // between.
        return start.scale(u * u).add(bend.scale(2 * u * t)).add(hit.scale(t * t));
    }

    private static Vec3 hookTangent(Vec3 start, Vec3 bend, Vec3 hit, double t) {
        Vec3 d = (bend.subtract(start)).scale(1 - t).add((hit.subtract(bend)).scale(t));
        // This is the derivative direction of the Bézier. If start and bend coincide at t = 0, the
        // derivative vanishes, so the bend-to-hit direction is used instead.
        return d.lengthSqr() < 1e-8 ? hit.subtract(bend).normalize() : d.normalize();
    }

    /** The fist hooking in along its curve, comet-tailed, with fading copies behind it. */
    private static void swing(SustainFrame f, Vec3 start, Vec3 bend, Vec3 hit, Vec3 side,
                              float big, float since, float landed, long blow, int id, float fade) {
        float q = since / SWOOP_TICKS;
        // reach = q(0.35 + 0.65q) goes past 1 after landing; for example q = 1.2 gives 1.356. head
        // is clamped to 1, but tail and the ghost copies keep advancing.
        float reach = q * (0.35f + 0.65f * q); // the wind-up loiters, the swing snaps through
        float head = Math.min(1f, reach);
        Vec3 dir = hookTangent(start, bend, hit, head);

        float size = 0.26f * big;
        // The fist's centre sits slightly behind the curve point, so its knuckle face lands on the
        // curve.
        Vec3 fist = hook(start, bend, hit, head).subtract(dir.scale(size * 0.8));
        // Fade the fist as it nears the camera.
        float clear = smooth((float) (fist.distanceTo(f.cam()) - 0.6) / 0.6f);
        // The fist fades in over the first 30% of the swing and fades out over 2.5 ticks after
        // landing.
        float alpha = fade * clear * smooth(q / 0.3f) * (1f - smooth(landed / 2.5f));
        if (alpha < 0.02f) return;

        // The comet tail traced back along the hook.
        float tail = Math.max(0f, reach - 0.5f);
        if (head - tail > 0.02f) {
            Vec3[] pts = new Vec3[SWOOP_NODES];
            float[] w = new float[SWOOP_NODES];
            int[] col = new int[SWOOP_NODES];
            float[] a = new float[SWOOP_NODES];
            for (int k = 0; k < SWOOP_NODES; k++) { // oldest and thinnest at the back
                float u = k / (float) (SWOOP_NODES - 1);
                pts[k] = hook(start, bend, hit, tail + (head - tail) * u);
                w[k] = (0.08f + 0.36f * u) * big;
                col[k] = FxGeometry.lerpColor(CRIMSON, CORAL, u);
                a[k] = 0.55f * alpha * u;
            }
            FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts, w, col, a);
        }
        // Fading copies of the fist lagging back down its path.
        for (int g = 2; g >= 1; g--) {
            float lag = Mth.clamp(reach - 0.16f * g, 0f, 1f);
            Vec3 along = hookTangent(start, bend, hit, lag);
            Vec3 ghost = hook(start, bend, hit, lag).subtract(along.scale(size * 0.8));
            float s = size * (1f - 0.10f * g);
            FxGeometry.boulder(f.b(), f.cam(), ghost, s, s * 0.8f, s * 0.8f, 0.12f,
                    id * 53L + blow * 3L + g, Math.atan2(along.z, along.x),
                    CORAL, BLOOD, (0.55f - 0.18f * g) * alpha);
        }

        phantomFist(f, fist, dir, side, size, id * 37L + blow, alpha);
    }

    /** The phantom hand itself: a mass with a row of knuckles and a thumb tucked under them. */
    private static void phantomFist(SustainFrame f, Vec3 center, Vec3 dir, Vec3 side, float size,
                                    long seed, float alpha) {
        VertexConsumer b = f.b();
        Vec3 cam = f.cam();
        // The fist leads: the knuckle row faces forward, the wrist trails.
        Vec3 across = side.subtract(dir.scale(side.dot(dir)));
        if (across.lengthSqr() < 1e-6) across = new Vec3(-dir.z, 0.0, dir.x);
        if (across.lengthSqr() < 1e-6) across = new Vec3(1, 0, 0);
        across = across.normalize();
        Vec3 lift = dir.cross(across);
        // lift is flipped to point upward, so knuckles always sit on top whichever way across
        // points.
        if (lift.y < 0.0) lift = lift.scale(-1.0);

        double turn = Math.atan2(across.z, across.x);
        FxGeometry.puff(b, cam, f.L(), f.U(), center.x, center.y, center.z, size * 2f, CORAL, CRIMSON, 0.35f * alpha, 14);
        FxGeometry.boulder(b, cam, center, size, size * 0.8f, size * 0.8f, 0.12f, seed, turn, CORAL, BLOOD, 0.85f * alpha);

        // The knuckles in a row across the front, the outer two smaller.
        float bone = Math.min(1f, 0.95f * alpha);
        for (int j = 0; j < 4; j++) {
            Vec3 knuckle = center.add(dir.scale(size * 0.72))
                    .add(across.scale((j - 1.5) * size * 0.46))
                    .add(lift.scale(size * 0.28));
            float r = size * (j == 0 || j == 3 ? 0.20f : 0.24f);
            FxGeometry.plate(b, cam, knuckle, dir, lift, r, size * 0.30f, size * 0.08f, 6, PEACH, BONE, bone);
        }
        // The thumb, tucked under the knuckles.
        Vec3 thumbFrom = center.add(dir.scale(size * 0.60)).add(lift.scale(-size * 0.34)).add(across.scale(size * 0.70));
        Vec3 thumbTo = center.add(dir.scale(size * 0.80)).add(lift.scale(-size * 0.30)).add(across.scale(-size * 0.15));
        FxGeometry.cylinder(b, cam, thumbFrom, thumbTo, size * 0.20f, size * 0.17f, 6, PEACH, CORAL, 0.85f * alpha, 0.85f * alpha);
    }

    /** Streaks driven out through the far side of the body after a blow lands. */
    private static void blowThrough(SustainFrame f, Vec3 at, Vec3 n, Vec3 side, double y,
                                    double skin, float big, float landed, long blow, float fade) {
        float k = landed / BLOW_TICKS;
        // The streaks last BLOW_TICKS after landing. go eases out to full length over that time
        // while left fades them.
        if (k >= 1f) return;
        float left = 1f - k;
        float go = 1f - left * left;
        if (go < 0.04f) return;
        Vec3 far = new Vec3(at.x - n.x * skin, y, at.z - n.z * skin); // back of the body
        // The blow index is narrowed to int for hashing. This only repeats after 2³² blows.
        int cycle = (int) blow;
        for (int i = 0; i < THROUGH_STREAKS; i++) {
            double h1 = SustainKit.hash(i, cycle, 161) - 0.5, h2 = SustainKit.hash(i, cycle, 162) - 0.5;
            Vec3 d = n.scale(-1).add(side.scale(-0.3 + 0.8 * h1)).add(0.0, 0.6 * h2, 0.0).normalize();
            double reach = (0.8 + 0.5 * SustainKit.hash(i, cycle, 163)) * big;
            Vec3 head = far.add(d.scale(reach * go)); // driving outward and away from the fist
            Vec3 tail = far.add(d.scale(reach * Math.max(0f, go - 0.45f)));
            stroke(f, new Vec3[]{tail, head}, 0.03f * big, 0.13f * big, BONE, CORAL, 0.9f * left * fade);
        }
    }

    /** The knuckle bruise printed where the blows land, flaring as each one connects. */
    private static void knuckles(SustainFrame f, Vec3 at, double a, double y, double skin,
                                 float k, float flare, float ending, float alpha) {
        VertexConsumer b = f.b();
        Vec3 cam = f.cam();
        float heat = 0.55f + 0.45f * flare;
        // The bruise cools as the flurry tires out and flares hot on each hit.
        int hot = FxGeometry.lerpColor(BONE, CORAL, Mth.clamp(0.25f + 0.6f * ending - 0.5f * flare, 0f, 1f));
        int deep = FxGeometry.lerpColor(CORAL, CRIMSON, 0.3f + 0.7f * ending);

        // A glow around the bruise.
        FxGeometry.puff(b, cam, f.L(), f.U(),
                at.x + Math.cos(a) * skin, y - k, at.z + Math.sin(a) * skin,
                (3.6f + 1.2f * flare) * k, CRIMSON, BLOOD, 0.42f * heat * alpha, 14);

        // Knuckle marks along the body's curve, the outer two lower and smaller.
        float bone = Math.min(1f, (0.75f + 0.25f * heat) * alpha);
        for (int j = 0; j < KNUCKLES; j++) {
            boolean outer = j == 0 || j == KNUCKLES - 1;
            // The knuckles are spread along the body's curve by arc length: k·1.45 of surface
            // distance apart, converted to angle by dividing by skin.
            double aj = a + (j - (KNUCKLES - 1) * 0.5) * k * 1.45 / skin;
            Vec3 n = new Vec3(Math.cos(aj), 0.0, Math.sin(aj));
            Vec3 knuckle = new Vec3(at.x + n.x * skin, y - (outer ? k * 0.4 : 0.0), at.z + n.z * skin);
            FxGeometry.plate(b, cam, knuckle, n, UP,
                    k * (outer ? 0.85f : 1f), 0.40f * k, 0f, 6, hot, BONE, bone);
        }
        // A band under the knuckles, so it reads as a hand.
        Vec3[] band = new Vec3[3];
        for (int j = 0; j < 3; j++) {
            double aj = a + (j - 1) * k * 2.1 / skin;
            band[j] = new Vec3(at.x + Math.cos(aj) * skin, y - k * 1.9, at.z + Math.sin(aj) * skin);
        }
        FxGeometry.sheet(b, cam, band, new Vec3[]{UP, UP, UP}, new float[]{k * 0.5f, k * 0.75f, k * 0.5f}, new int[]{deep, hot, deep}, new float[]{0.5f * alpha, 0.8f * alpha, 0.5f * alpha});
    }

    /** Cracks spreading over the body from each bruise. */
    private static void hideCracks(SustainFrame f, Vec3 at, double a, double y, double skin, float tall,
                                  float big, float k, float grow, float ending, int id, int i, float alpha) {
        // Hot while fresh, cooling as the effect ends.
        int hot = FxGeometry.lerpColor(BONE, CORAL, 0.3f + 0.6f * ending);
        double from = 3.0 * k; // just off the knuckle marks
        double low = at.y + tall * 0.05, high = at.y + tall * 0.95;
        for (int c = 0; c < BRUISE_CRACKS; c++) {
            double turn = (c == 0 ? 0.7 : 3.6) + (SustainKit.hash(i * 4 + c, id, 144) - 0.5);
            // A crack's direction on the surface: cu runs around the body and cv runs up it. turns
            // of 0.7 and 3.6 send the two cracks up-right and down-left.
            double cu = Math.cos(turn), cv = Math.sin(turn); // along the surface from the blow
            double length = (0.30 + 0.20 * SustainKit.hash(i * 4 + c, id, 145)) * big * grow;
            Vec3[] pts = new Vec3[BRUISE_CRACK_NODES];
            float[] w = new float[BRUISE_CRACK_NODES];
            int[] col = new int[BRUISE_CRACK_NODES];
            float[] al = new float[BRUISE_CRACK_NODES];
            for (int n = 0; n < BRUISE_CRACK_NODES; n++) {
                float t = n / (float) (BRUISE_CRACK_NODES - 1);
                double d = from + length * t;
                double jag = n == 0 ? 0 : (SustainKit.hash(i * 16 + c * 4 + n, id, 146) - 0.5) * 0.14 * big;
                // The around-body offset is divided by skin, turning surface distance into angle.
                double an = a + (cu * d - cv * jag) / skin;
                // Clamped to the body's height, so a crack never runs off above or below it.
                double cy = Mth.clamp(y + cv * d + cu * jag, low, high);
                pts[n] = new Vec3(at.x + Math.cos(an) * (skin + 0.01), cy, at.z + Math.sin(an) * (skin + 0.01));
                w[n] = (0.10f - 0.05f * t) * big;
                col[n] = FxGeometry.lerpColor(hot, CRIMSON, t);
                al[n] = alpha * (0.9f - 0.45f * t);
            }
            glowStrand(f, pts, w, col, al, CRIMSON);
        }
    }

    /** A chip thrown off where the blow landed. */
    private static void chip(SustainFrame f, Vec3 hit, Vec3 n, Vec3 side, double floor,
                             float big, float landed, long blow, int c, int id, float fade) {
        float t = landed / CHIP_TICKS;
        if (t >= 1f) return;
        float alpha = 0.9f * fade * (1f - smooth((t - 0.7f) / 0.3f));
        if (alpha < 0.02f) return;
        int cycle = (int) blow;
        double spread = (SustainKit.hash(c, cycle, 165) - 0.5) * 0.9;
        Vec3 away = n.scale(0.8).add(side.scale(-0.45 + spread));
        double drift = Math.min(0.8 * big, (0.05 + 0.03 * SustainKit.hash(c, cycle, 166)) * big * landed);
        // The chips fall on a parabola with its peak at landed = 2 ticks and never go below the
        // floor plus a margin.
        double py = Math.max(floor + 0.06 * big, hit.y + 0.07 * big * landed - 0.0175 * landed * landed);
        Vec3 pos = new Vec3(hit.x + away.x * drift, py, hit.z + away.z * drift);
        float size = (0.08f + 0.04f * SustainKit.hash(c, cycle, 167)) * big;
        FxGeometry.boulder(f.b(), f.cam(), pos, size, size * 0.8f, size, 0.35f,
                id * 131L + blow * 7L + c, landed * 0.6 + c, PEACH, CRIMSON, alpha);
    }

    // ---- RisingDragon ----
    static void risingDragon(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float wide = Math.max(0.5f, body.getBbWidth());
        float tall = body.getBbHeight();
        float big = Math.max(1f, wide / 0.6f);
        double span = wide * 0.5 + 1.2 * big;
        if (!FxGeometry.visible(at.x - span, at.y - 3.5, at.z - span, at.x + span, at.y + tall + 0.5, at.z + span))
            return;

        float strength = f.strength();
        float ending = f.ending();
        Vec3 fwd = forward(yaw(body, f.partialTick(), true));
        boolean shown = f.bodyShown();

        dragonFoot(f, at, fwd, wide, tall, big, strength, ending, shown);
        // The streaks and scales only make sense on a body the camera is outside of.
        if (!shown) return;
        dragDown(f, at, fwd, wide, tall, big, f.clock(), strength * (1f - 0.55f * ending));
        shedScales(f, at, fwd, wide, tall, big, floorUnder(f, at), strength, ending, body.getId());
    }

    /** A spectral dragon's foot gripping the ankle; its talons spring open as the effect ends. */
    private static void dragonFoot(SustainFrame f, Vec3 at, Vec3 fwd, float wide, float tall, float big,
                                   float strength, float ending, boolean shown) {
        float grip = strength * (1f - 0.35f * ending);
        if (grip < 0.02f) return;
        VertexConsumer b = f.b();
        Vec3 cam = f.cam();
        double facing = Math.atan2(fwd.z, fwd.x);
        // The talons spring open late in the effect.
        float open = smooth((ending - 0.35f) / 0.65f);
        // In first person the talons are kept short, so they stay below the view.
        double reachUp = Math.min(tall * (shown ? 0.42 : 0.20), (shown ? 1.3 : 0.4) * big);
        double root = wide * 0.5 + 0.12 * big; // just off the body face
        float heel = wide * 0.38f + 0.08f * big;

        // The sole under the foot.
        FxGeometry.boulder(b, cam, at.add(0.0, 0.09 * big, 0.0), heel, 0.07f * big, heel, 0.3f,
                f.body().getId() * 17L, facing, CRIMSON, BLOOD, 0.8f * grip);

        for (int t = 0; t < TALONS; t++) {
            boolean hind = t == TALONS - 1;
            // Three front talons fan out at −0.75, 0 and +0.75 radians about the facing. The last
            // one points straight back.
            double a = hind ? facing + Math.PI : facing + (t - 1) * 0.75;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 base = new Vec3(at.x + out.x * root, at.y + 0.10 * big, at.z + out.z * root);
            double tipR = wide * 0.38 + open * 0.75 * big; // closed wraps the ankle, open spreads wide
            double tipY = at.y + reachUp * (hind ? 0.8 : 1.0) * (1.0 - 0.3 * open);
            Vec3 tip = new Vec3(at.x + out.x * tipR, tipY, at.z + out.z * tipR);
            Vec3 bow = out.scale((0.22 + 0.1 * open) * big).add(0.0, -0.05 * big, 0.0);
            // A plate at the root and a curved talon out to the point.
            FxGeometry.plate(b, cam, base, out.add(0.0, 0.4, 0.0), UP, 0.13f * big, 0.06f * big, 0.03f * big, 6, CRIMSON, CORAL, 0.85f * grip);
            FxGeometry.fang(b, cam, base.add(0.0, 0.04 * big, 0.0), tip, bow, 0.11f * big, BONE, Math.min(1f, 0.95f * grip));
        }
    }

    /** Streaks sliding down the body's sides toward the ground. */
    private static void dragDown(SustainFrame f, Vec3 at, Vec3 fwd, float wide, float tall, float big,
                                 float clock, float alpha) {
        if (alpha < 0.02f) return;
        double facing = Math.atan2(fwd.z, fwd.x);
        double skin = wide * 0.5 + 0.08 * big;
        double top = at.y + tall * 0.95;
        // bottom is clamped to top so very short bodies still get a valid span.
        double bottom = Math.min(top, at.y + 0.12 * big);
        double length = Math.min(tall * 0.40, 1.1 * big);
        for (int s = 0; s < DRAG_STREAKS; s++) {
            double a = facing + Math.PI * 0.25 + s * (Math.PI * 2 / DRAG_STREAKS) + Math.sin(clock * 0.05 + s) * 0.15;
            float run = Mth.frac(clock / 11f + s * 0.37f); // each streak plunges down on its own beat
            float fade = smooth(run / 0.15f) * (1f - smooth((run - 0.80f) / 0.20f));
            if (fade < 0.02f) continue;
            // The exponent 1.6 keeps the head slow near the top and speeds it up toward the
            // bottom.
            double head = top - (top - bottom) * Math.pow(run, 1.6); // accelerating plunge
            // The tail trails above the head but is capped just under the top of the body.
            double tail = Math.min(head + length, at.y + tall * 0.98);
            if (tail - head < 0.05) continue;
            double c = Math.cos(a), sn = Math.sin(a);
            Vec3[] pts = {new Vec3(at.x + c * skin, tail, at.z + sn * skin),
                          new Vec3(at.x + c * skin, (tail + head) * 0.5, at.z + sn * skin),
                          new Vec3(at.x + c * (skin + 0.03 * big), head, at.z + sn * (skin + 0.03 * big))};
            stroke(f, pts, 0.03f * big, 0.13f * big, CORAL, CRIMSON, 0.8f * alpha * fade);
        }
    }

    /** Scales shed one by one as the effect ends, tumbling to the ground and fading. */
    private static void shedScales(SustainFrame f, Vec3 at, Vec3 fwd, float wide, float tall, float big,
                                   double floor, float strength, float ending, int id) {
        double facing = Math.atan2(fwd.z, fwd.x);
        double skin = wide * 0.5 + 0.04;
        float size = 0.15f * big;
        for (int j = 0; j < DRAGON_SCALES; j++) {
            // 2.399963 radians is the golden angle, and 0.618034 is the golden ratio's fraction.
            // Together they scatter the six scales evenly around and up the body.
            double a = facing + j * 2.399963 + SustainKit.hash(j, id, 151) * 0.4;
            double y = at.y + tall * (0.22f + 0.40f * Mth.frac(j * 0.618034f + 0.3f));
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            Vec3 pos = new Vec3(at.x + out.x * skin, y, at.z + out.z * skin);
            Vec3 axis = out.add(0.0, 0.5, 0.0);
            float alpha = 0.85f * strength;
            // Scale j comes loose at ending 0.85·(j + 0.6)/6.6. The first goes at about 0.077 and
            // the last at about 0.80, one after another.
            float loose = (j + 0.6f) / (DRAGON_SCALES + 0.6f) * 0.85f; // staggered shedding point
            // since counts ticks after loosening, taking the effect's end as 40 ticks.
            double since = (ending - loose) * 40.0f;
            if (since > 0) {
                double away = Math.min(0.6 * big, 0.05 * since * big);
                pos = new Vec3(pos.x + out.x * away, Math.max(floor + 0.05, y - 0.02 * since * since), pos.z + out.z * away);
                double tumble = since * 0.45;
                axis = out.scale(Math.cos(tumble)).add(0.0, Math.sin(tumble) + 0.3, 0.0);
                // Each scale falls for 5 ticks, then fades out over the next 5.
                alpha *= 1f - smooth((float) (since - 5) / 5f); // then it fades away
            }
            if (alpha < 0.02f) continue;
            // A scale plate with a rim.
            FxGeometry.plate(f.b(), f.cam(), pos, axis, UP, size, 0.07f * big, 0.03f * big, 6, CRIMSON, CORAL, alpha);
            stroke(f, FxGeometry.plateRim(pos, axis, UP, size * 1.08f, 6),
                   0.035f * big, 0.035f * big, CORAL, CRIMSON, 0.8f * alpha);
        }
    }

    // ---- Momentum ----
    static void momentum(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float girth = Math.max(0.6f, body.getBbWidth());
        float tall = body.getBbHeight();
        float scale = girth / 0.6f;
        float clock = f.clock();
        float ending = f.ending();
        float life = f.strength() * (1f - 0.55f * ending);

        // Velocity from the body's last tick of movement.
        double vx = body.getX() - body.xo, vz = body.getZ() - body.zo;
        double speed = Math.sqrt(vx * vx + vz * vz);
        // Full drive is reached at 0.28 blocks per tick, roughly sprint speed.
        float drive = Mth.clamp((float) speed / 0.28f, 0f, 1f);
        Vec3 fwd = forward(yaw(body, f.partialTick(), true));
        Vec3 left = new Vec3(fwd.z, 0, -fwd.x);
        double floor = floorUnder(f, at);

        float strides = clock / STRIDE_TICKS;
        int n = Mth.floor(strides);
        float within = strides - n;
        // track() is called every frame but only logs one print per stride number.
        Tracks tracks = track(f, at, floor, fwd, left, girth, scale, n, vx, vz, speed);

        // Cull against the trail, not just the body: a print far behind the player is still on screen.
        double span = girth * 0.5 + 3.6 * scale + 1.0;
        double minX = at.x - span, minY = at.y - 2.0, minZ = at.z - span;
        double maxX = at.x + span, maxY = at.y + tall + 2.0, maxZ = at.z + span;
        double pawReach = 1.1 * scale;
        for (Print p : tracks.prints) {
            if (p == null) continue;
            minX = Math.min(minX, p.x() - pawReach); maxX = Math.max(maxX, p.x() + pawReach);
            minY = Math.min(minY, p.y() - 0.5);      maxY = Math.max(maxY, p.y() + 1.0);
            minZ = Math.min(minZ, p.z() - pawReach); maxZ = Math.max(maxZ, p.z() + pawReach);
        }
        if (!FxGeometry.visible(minX, minY, minZ, maxX, maxY, maxZ)) return;

        prints(f, tracks, at, tall, scale, clock, n, within, life, ending);
        if (f.bodyShown()) fists(f, at, fwd, left, girth, tall, scale, clock, life, ending, drive);
        kickUp(f, at, floor, fwd, left, girth, tall, scale, clock, life, ending, drive);
    }

    /**
     * The stride log: one record per stride, kept for the last {@link #PRINTS}. Heading follows
     * the velocity, or the facing when nearly still. A print is only recorded on ground close
     * underfoot.
     */
    private static Tracks track(SustainFrame f, Vec3 at, double floor, Vec3 fwd, Vec3 left,
                                float girth, float scale, int n, double vx, double vz, double speed) {
        int id = f.body().getId();
        Tracks tracks = TRACKS.get(id);
        // The trail is reset when the stride count goes backward or skips more than PRINTS
        // strides, for example after a restart of the clock. Otherwise stale prints would sit in
        // ring slots that look current.
        if (tracks == null || n < tracks.last || n - tracks.last > PRINTS) {
            // The cap only applies when a new body is added. Stale entries are judged by this
            // body's stride count, and the map is wiped if pruning does not free a slot.
            if (tracks == null && TRACKS.size() >= TRACKS_CAP) { // drop stale trails before the map grows
                TRACKS.values().removeIf(old -> n < old.last || n - old.last > PRINTS);
                if (TRACKS.size() >= TRACKS_CAP) TRACKS.clear();
            }
            // Starting at n − 1 means the check below always logs the current stride.
            tracks = new Tracks(n - 1); // start fresh with nothing behind
            TRACKS.put(id, tracks);
        }
        // Later frames in the same stride reuse the print already logged.
        if (tracks.last == n) return tracks;
        tracks.last = n;

        // Even strides plant on the left and odd strides on the right.
        double foot = ((n & 1) == 0 ? 1 : -1) * girth * 0.25;
        double px = at.x + left.x * foot, pz = at.z + left.z * foot;
        double py = SustainKit.groundNear(f.level(), px, floor, pz);
        Print print = null;
        // Nothing is printed when the body is more than 0.6 above the ground, which covers jumping
        // and falling. The ring slot is still cleared to null.
        if (!Double.isNaN(py) && at.y - py < 0.6) { // only the ground actually underfoot
            double heading = speed > 0.03 ? Math.atan2(vz, vx) : Math.atan2(fwd.z, fwd.x);
            int cracks = 0;
            for (int j = 0; j < CRACK_TURN.length; j++) {
                double a = crackAngle(heading, n, j);
                double reach = crackLength(n, j, scale);
                double ey = SustainKit.groundNear(f.level(), px + Math.cos(a) * reach, py, pz + Math.sin(a) * reach);
                // A crack is only drawn if its far end finds ground within 0.3 of the print
                // height. The result is kept as a bit per crack.
                if (!Double.isNaN(ey) && Math.abs(ey - py) < 0.3) cracks |= 1 << j;
            }
            print = new Print(px, py, pz, heading, n, cracks);
        }
        // floorMod keeps the slot index non-negative even for negative stride numbers.
        tracks.prints[Math.floorMod(n, PRINTS)] = print;
        return tracks;
    }

    /** Every print still within the last {@link #PRINTS} strides. */
    private static void prints(SustainFrame f, Tracks tracks, Vec3 at, float tall, float scale,
                               float clock, int n, float within, float life, float ending) {
        boolean shown = f.bodyShown();
        // The margin kept clear under a first-person camera.
        double clear = clearAtFloor(tall) + 0.9 * scale;
        for (Print p : tracks.prints) {
            if (p == null) continue;
            int back = n - p.stride();
            // Prints from more than PRINTS strides back, or from a stride that is now in the
            // future, are ignored.
            if (back < 0 || back >= PRINTS) continue;
            // Some prints are lost as the gait breaks down, so the trail thins.
            if (SustainKit.hash(p.stride(), 3, 91) < ending * 0.7f) continue;
            float age = (back + within) / PRINTS;
            float alpha = life * (1f - age);
            if (alpha < 0.02f) continue;
            // First person, a print close underfoot draws an opaque band across the whole view.
            if (!shown) {
                double dx = p.x() - at.x, dz = p.z() - at.z;
                if (dx * dx + dz * dz < clear * clear) continue;
            }
            float gutter = 1f - 0.5f * ending * (0.5f + 0.5f * Mth.sin(clock * 2.1f + p.stride()));
            // since is the time in ticks since the print was planted.
            paw(f, p, scale, (back + within) * STRIDE_TICKS, age, alpha * gutter, ending);
        }
    }

    /** One paw print: padded sole, three toes, a spider of fracture lines. */
    private static void paw(SustainFrame f, Print p, float scale, float since, float age,
                            float alpha, float ending) {
        VertexConsumer b = f.b();
        Vec3 cam = f.cam();
        Vec3 along = new Vec3(Math.cos(p.heading()), 0.0, Math.sin(p.heading()));
        Vec3 across = new Vec3(-along.z, 0.0, along.x);
        Vec3 mid = new Vec3(p.x(), p.y() + 0.03, p.z());
        float length = 0.55f * scale;
        float wide = 0.2f * scale;

        // Fresh prints glow hot and cool with age; the claws and cracks open out over time.
        float spread = Math.min(1f, since / 2.5f) * (1f - 0.45f * ending);
        int hot = FxGeometry.lerpColor(BONE, CORAL, Math.min(1f, age * 2.5f));
        int cool = FxGeometry.lerpColor(CORAL, CRIMSON, age);
        // The whole sole as one piece: rounded toward the toe line and tapering into the heel,
        // drawn together so the gaps between parts never show through.
        int nodes = PAD_SHAPE.length;
        Vec3[] pts = new Vec3[nodes];
        Vec3[] sides = new Vec3[nodes];
        float[] half = new float[nodes];
        int[] colors = new int[nodes];
        float[] alphas = new float[nodes];
        for (int k = 0; k < nodes; k++) {
            float t = k / (float) (nodes - 1);
            pts[k] = mid.add(along.scale((t - 0.55f) * length));
            sides[k] = across;
            half[k] = wide * PAD_SHAPE[k];
            // The colour is hottest at t = 0.45, just toe-ward of centre, and cools toward both
            // ends.
            colors[k] = FxGeometry.lerpColor(hot, cool, Math.abs(t - 0.45f) * 1.8f);
            alphas[k] = alpha * (0.5f + 0.45f * PAD_SHAPE[k]);
        }
        FxGeometry.sheet(b, cam, pts, sides, half, colors, alphas);

        // The toes, fanned out ahead of the pad.
        Vec3 pivot = mid.add(along.scale(length * 0.12));
        for (int k = -1; k <= 1; k++) {
            double turn = k * 0.62;
            Vec3 dir = along.scale(Math.cos(turn)).add(across.scale(Math.sin(turn)));
            Vec3 side = new Vec3(-dir.z, 0, dir.x);
            Vec3 toe = pivot.add(dir.scale(length * (k == 0 ? 0.62 : 0.56)));
            Vec3 tip = toe.add(dir.scale(length * 0.12));
            FxGeometry.sheet(b, cam,
                    new Vec3[]{toe.subtract(dir.scale(length * 0.12)), toe, tip},
                    new Vec3[]{side, side, side},
                    new float[]{wide * 0.3f, wide * 0.42f, wide * 0.24f},
                    new int[]{cool, hot, cool},
                    new float[]{alpha * 0.6f, alpha * 0.92f, alpha * 0.6f});
            // A claw streak growing out of the toe.
            if (spread > 0.05f) {
                stroke(f, new Vec3[]{tip, tip.add(dir.scale(0.24 * scale * spread))},
                        0.06f * scale, 0.015f * scale, hot, CORAL, alpha * 0.85f);
            }
        }

        // Fractures opening outward; on rough ground only the ones that found solid footing.
        for (int j = 0; j < CRACK_TURN.length; j++) {
            if ((p.cracks() & 1 << j) == 0) continue;
            double a = crackAngle(p.heading(), p.stride(), j);
            double ca = Math.cos(a), sa = Math.sin(a);
            double from = wide * 0.7, to = from + (crackLength(p.stride(), j, scale) - from) * spread;
            if (to - from < 0.05) continue;
            Vec3[] line = new Vec3[CRACK_NODES];
            float[] w = new float[CRACK_NODES];
            int[] col = new int[CRACK_NODES];
            float[] al = new float[CRACK_NODES];
            for (int k = 0; k < CRACK_NODES; k++) {
                float t = k / (float) (CRACK_NODES - 1);
                double r = from + (to - from) * t;
                // The jitter is keyed on stride and crack index, so each crack keeps its shape as
                // it grows.
                double jag = k == 0 ? 0 : (SustainKit.hash(p.stride() * 4 + j, k, 95) - 0.5) * 0.18 * scale;
                line[k] = new Vec3(mid.x + ca * r - sa * jag, mid.y, mid.z + sa * r + ca * jag);
                w[k] = (0.10f - 0.07f * t) * scale;
                col[k] = FxGeometry.lerpColor(hot, CRIMSON, t);
                al[k] = alpha * (1f - 0.45f * t);
            }
            glowStrand(f, line, w, col, al, CRIMSON);
        }

        // The impact itself: a low flash that dies away in a few ticks.
        float flash = (float) Math.exp(-since / 3f);
        if (flash > 0.05f) {
            FxGeometry.puff(b, cam, f.L(), f.U(), mid.x, mid.y + 0.08, mid.z,
                    (0.45f + 0.25f * flash) * scale, CORAL, CRIMSON, 0.5f * flash * alpha, 12);
        }
    }

    /** A fracture's angle, fixed per stride: the split in the ground does not re-roll each frame. */
    private static double crackAngle(double heading, int stride, int j) {
        return heading + CRACK_TURN[j] + (SustainKit.hash(stride, j, 92) - 0.5) * 0.8;
    }

    /** A fracture's full length, fixed per stride. */
    private static double crackLength(int stride, int j, float scale) {
        return (0.45 + 0.4 * SustainKit.hash(stride, j, 93)) * scale;
    }

    /**
     * Alternating punches thrown ahead of the body: a fist with knuckles and a thumb, a comet
     * trail behind it, and rays flying out on impact.
     */
    private static void fists(SustainFrame f, Vec3 at, Vec3 fwd, Vec3 left, float girth, float tall,
                              float scale, float clock, float life, float ending, float drive) {
        float punches = clock / PUNCH_TICKS;
        int punch = Mth.floor(punches);
        float u = punches - punch;
        // Which punches drop out is decided by the punch number, so a dropped punch stays dropped
        // for its whole cycle.
        if (SustainKit.hash(punch, 4, 94) < ending * 0.7f) return; // punches drop out as the effect ends
        float settle = Mth.clamp((u - 0.5f) / 0.5f, 0f, 1f);
        // Visibility holds through the first half of the punch cycle, then smoothsteps down to
        // zero.
        float vis = life * (1f - settle * settle * (3f - 2f * settle));
        if (vis < 0.02f) return;

        double side = (punch & 1) == 0 ? 1 : -1;
        float drove = Math.min(1f, u / THROW);
        // The cubic ease-out reaches full extension at u = THROW (0.25 of the cycle). After that
        // the fist creeps up to 12% further.
        float ext = 1f - (1f - drove) * (1f - drove) * (1f - drove); // shoot out, then settle
        ext += 0.12f * Math.max(0f, (u - THROW) / (1f - THROW));
        // impact is 0 until the fist lands, then jumps to 1 and decays quickly.
        float impact = u < THROW ? 0f : (float) Math.exp(-(u - THROW) * 10f);

        double reach = girth * 0.5 + (0.9 + 0.7 * drive) * scale * (1f - 0.4f * ending);
        Vec3 shoulder = at.add(fwd.scale(girth * 0.3))
                .add(left.scale(side * girth * 0.32))
                .add(0.0, tall * 0.62, 0.0);
        Vec3 target = at.add(fwd.scale(reach))
                .add(left.scale(side * girth * 0.1))
                .add(0.0, tall * 0.58, 0.0);
        Vec3 line = target.subtract(shoulder);
        double length = line.length();
        if (length < 0.1) return;
        Vec3 d = line.scale(1.0 / length);
        // across is horizontal. The punch line never runs vertical here, since shoulder and target
        // sit at nearly equal heights.
        Vec3 across = new Vec3(d.z, 0, -d.x).normalize();
        Vec3 up = d.cross(across);

        Vec3 fist = shoulder.add(line.scale(ext));
        float size = 0.2f * scale * (1f + 0.2f * impact);
        VertexConsumer b = f.b();
        Vec3 cam = f.cam();

        // The comet: two glowing streaks behind the fist, strongest as the punch is thrown.
        float trail = 0.7f * vis * (u < THROW ? 1f : (float) Math.exp(-(u - THROW) * 6f));
        double run = length * Math.min(1f, ext) * 0.8;
        Vec3 back = fist.subtract(d.scale(size * 0.7));
        for (int s = -1; s <= 1; s += 2) {
            Vec3 from = back.add(up.scale(s * size * 0.45));
            glowStrand(f, new Vec3[]{from, from.subtract(d.scale(run * 0.4)), from.subtract(d.scale(run))},
                    new float[]{0.10f * scale, 0.06f * scale, 0.02f * scale},
                    new int[]{BONE, PEACH, CORAL},
                    new float[]{trail, trail * 0.6f, 0f}, CORAL);
        }

        // The fist: a glow around a knuckle-block mass.
        FxGeometry.puff(b, cam, f.L(), f.U(), fist.x, fist.y, fist.z,
                size * (1.9f + 0.9f * impact), CORAL, CRIMSON, (0.32f + 0.3f * impact) * vis, 14);
        FxGeometry.boulder(b, cam, fist, size, size * 0.8f, size * 0.75f, 0.12f,
                f.body().getId() * 7L + (side > 0 ? 1 : 2), Math.atan2(across.z, across.x),
                CORAL, CRIMSON, 0.8f * vis);
        float bone = Math.min(1f, (0.85f + 0.3f * impact) * vis);
        // Knuckles along the front of the fist.
        for (int j = 0; j < 4; j++) {
            Vec3 knuckle = fist.add(d.scale(size * 0.7))
                    .add(across.scale((j - 1.5) * size * 0.48))
                    .add(up.scale(size * 0.30));
            FxGeometry.plate(b, cam, knuckle, d, up,
                    size * 0.28f, size * 0.38f, size * 0.10f, 5, PEACH, BONE, bone);
        }
        // Thumb tucked back along the fist.
        Vec3 thumbFrom = fist.add(d.scale(size * 0.62)).add(up.scale(-size * 0.32)).add(across.scale(-side * size * 0.85));
        Vec3 thumbTo = fist.add(d.scale(size * 0.72)).add(up.scale(-size * 0.32)).add(across.scale(side * size * 0.1));
        FxGeometry.cylinder(b, cam, thumbFrom, thumbTo, size * 0.20f, size * 0.17f, 6, PEACH, CORAL, 0.8f * vis, 0.8f * vis);

        // Knockback rays that fly out ahead of the landed fist and fade as they travel.
        if (impact < 0.03f) return;
        float travel = (0.25f + 0.75f * (1f - impact)) * scale;
        for (int j = -1; j <= 1; j++) {
            Vec3 from = fist.add(d.scale(size * 1.1)).add(across.scale(j * size * 0.5)).add(up.scale(size * 0.2));
            Vec3 head = from.add(d.scale(travel)).add(across.scale(j * 0.12 * scale * (1f - impact)));
            stroke(f, new Vec3[]{from.add(head.subtract(from).scale(0.4)), head},
                    0.03f * scale, 0.11f * scale, BONE, CORAL, 0.9f * impact * vis);
        }
    }

    /** Puffs of earth kicked up behind the feet, fewer as the move tires. */
    private static void kickUp(SustainFrame f, Vec3 at, double floor, Vec3 fwd, Vec3 left,
                               float girth, float tall, float scale, float clock, float life,
                               float ending, float drive) {
        VertexConsumer b = f.b();
        Vec3 cam = f.cam();
        // Emitted at the heel, not the mesh centre: first person has to be OUTSIDE the body.
        double heel = f.bodyShown() ? girth * 0.3 : Math.max(girth * 0.3, clearAtFloor(tall) + 0.3);
        float strides = clock / STRIDE_TICKS;
        int n = Mth.floor(strides);
        float within = strides - n;
        for (int s = 0; s < KICKS; s++) {
            int made = n - s;
            // Thinning is decided by the stride number, so a dropped kick stays dropped.
            if (SustainKit.hash(made, 2, 81) < ending * 0.7f) continue; // the cloud thins as it tires
            float age = (s + within) / KICKS; // 0 just kicked, 1 nearly settled
            float alpha = 0.85f * life * (1f - age * age);
            if (alpha < 0.02f) continue;

            double foot = ((made & 1) == 0 ? 1 : -1) * girth * 0.25;
            double ox = at.x - fwd.x * heel + left.x * foot;
            double oz = at.z - fwd.z * heel + left.z * foot;
            double oy = SustainKit.groundNear(f.level(), ox, floor, oz);
            if (Double.isNaN(oy)) continue;

            // Dirt kicked at speed gets flung further behind on a higher arc.
            double reach = (0.9 + 0.9 * drive) * scale * (0.7 + 0.6 * SustainKit.hash(made, 2, 82));
            double lift = (0.5 + 0.5 * drive) * scale;
            double fan = (SustainKit.hash(made, 2, 83) - 0.5) * 0.9;
            double dx = -fwd.x * Math.cos(fan) + left.x * Math.sin(fan);
            double dz = -fwd.z * Math.cos(fan) + left.z * Math.sin(fan);

            // Two clods per kick, the first wrapped in a dust puff.
            for (int c = 0; c < 2; c++) {
                double d = reach * age * (1.0 - 0.25 * c);
                // Clods follow a parabola that peaks halfway through their life. The second clod
                // flies 25% shorter and 30% higher.
                double h = lift * 4.0 * age * (1.0 - age) * (1.0 + 0.3 * c);
                double spread = (c - 0.5) * 0.2 * scale;
                Vec3 pos = new Vec3(ox + dx * d + left.x * spread, oy + 0.05 + h, oz + dz * d + left.z * spread);
                float size = (0.09f + 0.05f * SustainKit.hash(made, c, 84)) * scale;
                if (c == 0) FxGeometry.puff(b, cam, f.L(), f.U(), pos.x, pos.y, pos.z,
                        (0.25f + 0.30f * age) * scale, OCHRE, CRIMSON, 0.35f * alpha, 12);
                // A clod of earth spinning as it tumbles.
                FxGeometry.boulder(b, cam, pos, size, size * 0.8f, size, 0.35f,
                        made * 31L + c, age * 5.0 + c, PEACH, CRIMSON, alpha);
            }
        }
    }

    // ---- Guard ----
    static void guard(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float girth = Math.max(0.6f, body.getBbWidth());
        float tall = body.getBbHeight();
        float scale = girth / 0.6f;
        double span = girth * 0.5 + 2.4 * scale + 1.0;
        if (!FxGeometry.visible(at.x - span, at.y - 2.0, at.z - span, at.x + span, at.y + tall + 2.0, at.z + span))
            return;

        float clock = f.clock();
        float strength = f.strength();
        float ending = f.ending();
        float hit = struck(f);
        Vec3 fwd = forward(yaw(body, f.partialTick(), true));
        double floor = floorUnder(f, at);

        if (f.bodyShown()) wraps(f, at, fwd, girth, tall, scale, strength, ending, hit);
        tails(f, at, floor, fwd, girth, tall, scale, clock, strength, ending);
        if (hit > 0f) glance(f, body, at, fwd, girth, tall, scale, hit * strength);
    }

    /** Two tape bands spiralling about the body, cinched tighter the stronger the guard. */
    private static void wraps(SustainFrame f, Vec3 at, Vec3 fwd, float girth, float tall, float scale,
                              float strength, float ending, float hit) {
        // The tape cinches tighter with the guard's strength.
        float cinch = strength * strength * (3f - 2f * strength);
        double facing = Math.atan2(fwd.z, fwd.x);
        double tight = girth * 0.53;
        double lo = tall * 0.14, hi = tall * 0.86; // trunk only
        float band = Math.min(0.2f * scale, tall * 0.07f);
        float glow = Math.min(1f, strength * (0.85f + 0.4f * hit));

        for (int w = 0; w < 2; w++) {
            double hand = w == 0 ? 1 : -1;
            Vec3[] pts = new Vec3[WRAP_NODES];
            Vec3[] sides = new Vec3[WRAP_NODES];
            float[] half = new float[WRAP_NODES];
            float[] wide = new float[WRAP_NODES];
            int[] tape = new int[WRAP_NODES];
            int[] edge = new int[WRAP_NODES];
            float[] alphas = new float[WRAP_NODES];
            float[] faint = new float[WRAP_NODES];
            for (int k = 0; k < WRAP_NODES; k++) {
                float t = k / (float) (WRAP_NODES - 1);
                // The tape peels off from the bottom and falls slack as the effect ends.
                float loose = Mth.clamp((ending * 1.25f - t) / 0.25f, 0f, 1f);
                // The second band starts half a turn around and spirals the other way.
                double a = facing + w * Math.PI + hand * t * WRAP_TURNS * Math.PI * 2;
                // A loose guard sits up to 70% wider than tight, and peeled tape swings a further
                // half-girth out.
                double r = tight * (1.0 + 0.7 * (1f - cinch)) + girth * 0.5 * loose;
                double y = at.y + lo + (hi - lo) * t - tall * 0.25 * loose * loose;
                pts[k] = new Vec3(at.x + Math.cos(a) * r, y, at.z + Math.sin(a) * r);
                sides[k] = UP; // a true horizontal sweep
                half[k] = band * (1f - 0.4f * loose);
                wide[k] = half[k] * 1.9f;
                tape[k] = TAPE;
                edge[k] = CORAL;
                alphas[k] = 0.85f * glow * (1f - loose);
                faint[k] = alphas[k] * 0.35f;
            }
            // A faint halo under a crisp tape, so the wraps read as lit cloth.
            FxGeometry.sheet(f.b(), f.cam(), pts, sides, wide, edge, faint);
            FxGeometry.sheet(f.b(), f.cam(), pts, sides, half, tape, alphas);
        }
    }

    /** Two wrap tails trailing out from the body, waving and drooping more as the effect ends. */
    private static void tails(SustainFrame f, Vec3 at, double floor, Vec3 fwd, float girth, float tall,
                              float scale, float clock, float strength, float ending) {
        if (strength < 0.02f) return;
        boolean shown = f.bodyShown();
        Vec3 left = new Vec3(fwd.z, 0, -fwd.x);
        // First person, the tails start clear of the camera.
        double inner = shown ? girth * 0.5 : CLEAR_OF_OWN_EYES + 0.25;
        double reach = Math.max(inner + 0.6 * scale, girth * 0.5 + 1.7 * scale);
        double root = at.y + tall * (shown ? 0.84 : 0.30);
        for (int s = 0; s < 2; s++) {
            double side = s == 0 ? 1 : -1;
            // Shown, the tails trail back; in first person they angle slightly forward, where the
            // camera can see them.
            Vec3 out = left.scale(side).add(fwd.scale(shown ? -0.7 : 0.35)).normalize(); // back when shown, slightly forward otherwise
            Vec3[] pts = new Vec3[TAIL_NODES];
            float[] w = new float[TAIL_NODES];
            int[] col = new int[TAIL_NODES];
            float[] a = new float[TAIL_NODES];
            for (int k = 0; k < TAIL_NODES; k++) {
                float t = k / (float) (TAIL_NODES - 1);
                double d = inner + (reach - inner) * t;
                // A travelling wave, drooping more as the effect ends.
                double wave = 0.22 * scale * t * Math.sin(clock * 0.33 - t * 4.5 + s * 1.9);
                double droop = (0.15 + 0.85 * ending) * tall * 0.6 * t * t;
                // The tails droop but never dip below the floor.
                double y = Math.max(floor + 0.06, root + wave - droop);
                pts[k] = new Vec3(at.x + out.x * d, y, at.z + out.z * d);
                w[k] = (0.16f - 0.06f * t) * scale; // thickest at the root, thinning to the tip
                col[k] = FxGeometry.lerpColor(TAPE, PEACH, t);
                a[k] = 0.8f * strength * (1f - 0.55f * t);
            }
            glowStrand(f, pts, w, col, a, CORAL);
        }
    }

    /** A deflection flash facing where the blow came from, with streaks glancing off to both sides. */
    private static void glance(SustainFrame f, Entity body, Vec3 at, Vec3 fwd, float girth, float tall,
                               float scale, float power) {
        // Where it came from, or failing that the way the body already faces.
        Vec3 dir = fwd;
        Vec3 from = blowFrom(body, f.partialTick());
        if (from != null) {
            Vec3 flat = new Vec3(from.x - at.x, 0.0, from.z - at.z);
            // If the source position is almost directly above or below, the body's own facing is
            // used instead.
            if (flat.lengthSqr() > 1e-4) dir = flat.normalize();
        }
        // The body-hugging shell only makes sense on a body the camera is outside of.
        boolean shown = f.bodyShown();
        double radius = shown ? girth * 0.5 + 0.12 * scale : CLEAR_OF_OWN_EYES + 0.25 * scale;
        Vec3 center = new Vec3(at.x, at.y + tall * (shown ? 0.55 : 0.3), at.z);
        float alpha = Mth.sqrt(power);
        float spread = 1f - power; // the streaks spread as the hit fades

        // A shell flaring on the side the blow came from.
        if (shown) FxGeometry.sphereBand(f.b(), f.cam(), center, dir, (float) radius, 0.8f, Mth.HALF_PI, 2, 10,
                CORAL, BONE, 0.40f * alpha, 0.85f * alpha);

        // Glancing streaks sweeping away to both sides.
        double facing = Math.atan2(dir.z, dir.x);
        for (int side = -1; side <= 1; side += 2) {
            Vec3[] pts = new Vec3[5];
            for (int k = 0; k < 5; k++) {
                // The streaks sweep outward up to about 1.3 radians, spreading further as the hit
                // fades.
                double a = facing + side * (0.15 + 1.3 * (0.3 + 0.7 * spread) * k / 4.0);
                double y = center.y + 0.12 * scale * k * (side > 0 ? 1 : -1) * spread;
                pts[k] = new Vec3(center.x + Math.cos(a) * radius, y, center.z + Math.sin(a) * radius);
            }
            stroke(f, pts, 0.2f * scale, 0.04f * scale, BONE, CORAL, 0.9f * alpha);
        }
    }

    private static Vec3 blowFrom(Entity body, float partialTick) {
        if (!(body instanceof LivingEntity living)) return null;
        DamageSource source = living.getLastDamageSource();
        if (source == null) return null;
        Entity direct = source.getDirectEntity();
        // A projectile or other direct entity gives its interpolated position. Otherwise the
        // damage source's own position is used, which may be null.
        if (direct != null && direct != body) return direct.getPosition(partialTick);
        return source.getSourcePosition();
    }

    /** 1 the tick it is struck, easing to 0 as the hurt animation plays out. Always 0 for a non-living body. */
    private static float struck(SustainFrame f) {
        if (!(f.body() instanceof LivingEntity living) || living.hurtTime <= 0) return 0f;
        // hurtTime counts down in ticks. Subtracting partialTick smooths it between ticks, and
        // Math.max guards against a zero duration.
        return Mth.clamp((living.hurtTime - f.partialTick()) / Math.max(1, living.hurtDuration), 0f, 1f);
    }

    /** The living thing the current blow came from, or null for a player, the self, or nothing. */
    private static LivingEntity striker(Entity body) {
        if (!(body instanceof LivingEntity living)) return null;
        DamageSource source = living.getLastDamageSource();
        if (source == null || !(source.getDirectEntity() instanceof LivingEntity foe)) return null;
        // Players, the body itself and dead entities are excluded, so no riposte is aimed at them.
        if (foe instanceof Player || foe == living || !foe.isAlive()) return null;
        return foe;
    }

    /** Yaw in radians; {@code torso} picks the body's facing, otherwise its look direction. */
    private static float yaw(Entity body, float partialTick, boolean torso) {
        // Non-living entities have no body rotation, so they always use the plain yaw.
        float degrees = torso && body instanceof LivingEntity living
                ? Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot)
                : Mth.rotLerp(partialTick, body.yRotO, body.getYRot());
        return (float) Math.toRadians(degrees);
    }

    /** Minecraft yaw 0 faces +Z, so forward is (-sin, cos). */
    private static Vec3 forward(float yawRadians) {
        return new Vec3(-Mth.sin(yawRadians), 0.0, Mth.cos(yawRadians));
    }

    /** The ground under the body, or its feet level when there is none to read. */
    private static double floorUnder(SustainFrame f, Vec3 at) {
        double y = SustainKit.groundNear(f.level(), at.x, at.y, at.z);
        return Double.isNaN(y) ? at.y : y;
    }

    /**
     * How far out along the floor the camera's clearance sphere still reaches, taking the eye at
     * half the body's height. Never below zero.
     */
    private static double clearAtFloor(float tall) {
        double half = tall * 0.5;
        // This is the horizontal distance where the clearance sphere around the eye meets the
        // floor. For a 1.8-tall body: √(1.5² − 0.9²) = 1.2.
        return Math.sqrt(Math.max(0.0, CLEAR_OF_OWN_EYES * CLEAR_OF_OWN_EYES - half * half));
    }

    /** A crisp core with a soft glow around it, so a stroke reads at range. */
    private static void stroke(SustainFrame f, Vec3[] pts, float widthStart, float widthEnd,
                               int core, int glow, float alpha) {
        if (alpha < 0.02f) return;
        FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), pts,
                widthStart * 2.4f, widthEnd * 2.4f, glow, glow, alpha * 0.3f, alpha * 0.3f);
        FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), pts,
                widthStart, widthEnd, core, core, alpha, alpha);
    }

    /** A strand lit from within by {@code glow}: a wide halo under a crisper line in the given colours. */
    private static void glowStrand(SustainFrame f, Vec3[] pts, float[] w, int[] col, float[] a, int glow) {
        int n = pts.length;
        float[] wide = new float[n];
        int[] halo = new int[n];
        float[] faint = new float[n];
        for (int i = 0; i < n; i++) {
            // The halo is 2.6× wider at 30% alpha, drawn first so the crisp line sits on top.
            wide[i] = w[i] * 2.6f;
            halo[i] = glow;
            faint[i] = a[i] * 0.3f;
        }
        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), pts, wide, halo, faint);
        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), pts, w, col, a);
    }

    /**
     * Smoothstep on a clamped input: 0 below 0, 1 above 1, with zero slope at both ends.
     */
    private static float smooth(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }
}
