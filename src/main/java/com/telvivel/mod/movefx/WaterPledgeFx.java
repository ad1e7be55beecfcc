package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Water pledge: a ring of water rises around the foe, stands as a wall, then
 * crushes down on them and drains away across the ground.
 *
 * <ul>
 *   <li><b>The sheet</b> spreads out over the ground in a widening annulus, a low
 *       rim wall rippling around it and swell rings lying inside it.</li>
 *   <li><b>The wall</b> rises around the foe — a crested curtain with an inner
 *       face, drops and mist worked up its face.</li>
 *   <li><b>The crush</b> — the wall falls on them. A dome and shock rings widen
 *       out from the foe, water-blades are flung outward, spray rains, and the
 *       water then drains across the ground in runnels.</li>
 * </ul>
 */
final class WaterPledgeFx extends AbstractMoveFx {

    // Sea blues, dark → cold → foam → near-white. All colours are negative ARGB ints.
    private static final int SEA_DEEP = 0xFF0A_3A6B;
    private static final int SEA = 0xFF1A_72B4;
    private static final int GLASS = 0xFF7F_D4F2;
    private static final int FOAM = 0xFFE8_FBFF;
    private static final int WHITE = 0xFFFF_FFFF;
    private static final int WET_SLATE = 0xFF1E_2830;
    private static final int MIST = 0xFF7E_96A4;

    // Nominal beats, scaled to the real duration.
    private static final int NOMINAL = 52;
    private static final int SHEET_END = 16;
    private static final int WALL_END = 28;
    private static final int CRUSH_END = 40;
    private static final int COLLAPSE_TICKS = 3;

    // Geometry.
    private static final int RIM_PANELS = 28;
    private static final int SWELL_RINGS = 3;
    /** The rim stands this fraction of the body's height at most. */
    private static final double RIM_FRACTION = 0.18;
    private static final float RIM_FLOOR = 0.25f;
    private static final int WALL_PANELS = 18;
    /** The wall closes to this fraction of its raised radius before it falls. */
    private static final double WALL_CLOSE = 0.72;
    private static final float WALL_CAP = 0.80f;
    private static final double CRUSH_CAP = 0.60;
    private static final int BLADES = 24;
    private static final int BLADE_MAX = 40;
    private static final int DRAIN_RUNNELS = 8;
    private static final int RUNNEL_POINTS = 5;
    private static final int WET_BANDS = 9;

    /** One water-blade carved at the crush, flung outward and weighted down. */
    private static final class Blade {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        float len;
        float girth;
        int age;
        int life;
    }

    private final List<Blade> blades = new ArrayList<>();

    /** Where the sheet is planted — below the source, on the defender's floor. */
    private final Vec3 plantAt;
    /** The defender's floor height. */
    private final double floorY;

    private final int sheetEnd;
    private final int wallEnd;
    private final int crushEnd;

    /** Where the wall stands and falls, taken from the foe's ground point. */
    private Vec3 ringAt;

    /** How wet the ground is; drives the sheet and its shadow. */
    private float wet;
    private float crushGlow;
    /** Tick the pledge fell on; the crush glow decays after it. */
    private int crushAt = -1;

    private boolean standing;
    private boolean crushed;

    WaterPledgeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        floorY = targetBox.minY;
        plantAt = new Vec3(source.x, floorY, source.z);
        // A first guess at where the wall stands, so the draw code has a point before the wall
        // phase begins. The wall phase sets it again once.
        ringAt = ground();

        sheetEnd = beat(SHEET_END);
        // The floors of six and eight ticks keep each phase some length on very short durations,
        // so the divisions by (wallEnd - sheetEnd) and the crush window stay nonzero. With a
        // duration of 10, sheetEnd = 3, wallEnd = 9 and crushEnd = 17, so crushEnd can run past
        // the duration.
        wallEnd = Math.max(sheetEnd + 6, beat(WALL_END));
        crushEnd = Math.max(wallEnd + 8, beat(CRUSH_END));
    }

    private int beat(int nominal) {
        // Maps a beat on the 52-tick script onto the real duration, never below tick 1. With a
        // duration of 26, beat(16) = 8 and beat(28) = 14.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private double bodyW() {
        return Math.max(1.0, targetBox.getSize());
    }

    private double bodyH() {
        return Math.max(1.0, targetBox.getYsize());
    }

    private static float clamp01(float f) {
        return f < 0f ? 0f : f > 1f ? 1f : f;
    }

    /** Rim radius at the apex — the sheet's reach, scaled to the distance to the foe. */
    private double span() {
        // The reach covers the horizontal gap from the plant point to the foe plus one body width,
        // and is never less than 3. A foe 5 blocks away with a width of 1 gives a radius of 6.
        return Math.max(3.0, ground().subtract(plantAt).horizontalDistance() + bodyW());
    }

    /** Rim radius at a beat: gathering, then static through the wall, then evaporating. */
    private double rimRadius(float t) {
        if (t <= sheetEnd) {
            // t is a partial tick while rendering. clamp01 holds f to 0..1 even for t values
            // slightly out of range.
            float f = clamp01(t / sheetEnd);
            float eased = f * f * (3f - 2f * f); // smoothstep
            return 0.5 + (span() - 0.5) * eased;
        }
        if (t <= crushEnd) return span();
        // The divisor is at least 4, so the fade back still runs when crushEnd reaches or passes
        // the duration. Once back reaches 1 the radius is 0, and the draw code skips on its
        // small-radius checks.
        float back = clamp01((t - crushEnd) / Math.max(4, duration - crushEnd));
        return span() * (1.0 - back);
    }

    /** How far the wall has risen: raise → stand → fall → gone. 0 means no wall. */
    private float wallStand(float t) {
        // Before the wall phase this returns 0, while wallRadius would give a negative up
        // fraction. Callers check wallStand first.
        if (t < sheetEnd) return 0f;
        float up = clamp01((t - sheetEnd) / (wallEnd - sheetEnd));
        // The wall drops to 0 over COLLAPSE_TICKS after wallEnd, while the crush fires at wallEnd
        // + 3. So the wall is fully gone on the crush tick.
        float down = clamp01((t - wallEnd) / COLLAPSE_TICKS);
        return up * (1f - down);
    }

    /** The wall's current radius — it closes in as it rises and caves as it falls. */
    private double wallRadius(float t) {
        float up = clamp01((t - sheetEnd) / (wallEnd - sheetEnd));
        float fall = clamp01((t - wallEnd) / (float) COLLAPSE_TICKS);
        double open = Math.max(2.0, bodyW() * 1.55);
        // The wall closes by up to 28% as it rises, which gives WALL_CLOSE 0.72. It then caves by
        // up to 88% during the fall. With a body width of 2 it is open at 3.1, stands at about
        // 2.23 and falls to about 0.27.
        return open * (1.0 - 0.28 * up) * (1.0 - 0.88 * fall);
    }

    // ------------------------------------------------------------------ tick

    @Override
    protected void onTick() {
        advanceBlades();
        // The glow decays by a factor of 0.9 each tick after the crush, so drawCrush stops once it
        // drops to 0.03. That takes about 33 ticks.
        if (crushAt >= 0 && age > crushAt) crushGlow *= 0.9f;

        if (age <= sheetEnd) {
            // Age starts counting from 1 here, so the opening cues play only once.
            if (age == 1) {
                stompSelf(0f);
                channelSelf(wallEnd + 2f);
                // A heavy body-fall of water: two layers, low octaves, and the
                // bubble-column whirl audible through it.
                sound(plantAt, SoundEvents.WATER_AMBIENT, 0.9f, 0.5f);
                sound(plantAt, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.9f, 0.5f);

                traumaNear(0.10f, 24.0);
            }
            gatherSelf(0.55f);
            // Wetness only ever rises during the sheet phase and reaches 1 at sheetEnd.
            wet = Math.max(wet, age / (float) sheetEnd);

            // Drips and rising drops along the spreading rim.
            if (age % 3 == 0) {
                sound(rimSpot(age), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.4f, 0.7f + rnd.nextFloat() * 0.4f);
            }
            for (int i = 0; i < 3; i++) {
                Vec3 at = rimSpot(age);
                mote(at.add(0, 0.1, 0), new Vec3(0, 0.035 + rnd.nextDouble() * 0.03, 0)
                                .add(jitter(0.02)),
                        12 + rnd.nextInt(6), 0.055f * scale, GLASS, SEA, -0.001f, 0.95f);
            }
            traumaNear(0.015f, 24.0);
            return;
        }

        if (age <= wallEnd) {
            if (!standing) {
                standing = true;
                // The wall locks onto the foe's ground point once, when it rises. The crush,
                // blades and drain all reuse this point even if the foe moves.
                ringAt = ground();
                sound(ringAt, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.95f, 0.6f);

                sound(ringAt, SoundEvents.BOAT_PADDLE_WATER, 0.8f, 0.6f);

                traumaNear(0.18f, 28.0);
            }
            braceSelf(WALL_CAP);
            pressTarget(0.5f);
            wet = 1f;

            if (age % 3 == 0) {
                sound(ringAt, SoundEvents.SPLASH_POTION_BREAK, 0.45f, 0.55f + rnd.nextFloat() * 0.25f);
            }
            if (age % 5 == 1) {
                sound(ringAt, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.5f, 0.7f);
            }

            // The wall BOILS on the rim: bright drops lifting off up the curtain,
            // fading to deep sea-tones.
            double r = wallRadius(age);
            float stand = wallStand(age);
            for (int i = 0; i < 4; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = ringAt.add(Math.cos(a) * r, bodyH() * WALL_CAP * stand * rnd.nextDouble(),
                        Math.sin(a) * r);
                mote(at, new Vec3(0, 0.13 + rnd.nextDouble() * 0.08, 0).add(jitter(0.03)),
                        10 + rnd.nextInt(6), 0.06f * scale, GLASS, SEA_DEEP, -0.004f, 0.95f);
            }
            // The curtain's mist, thick and slow.
            if (age % 2 == 0) {
                puff(ringAt.add(jitter(r * 0.8)).add(0, bodyH() * 0.5, 0), new Vec3(0, 0.04, 0).add(jitter(0.02)),
                        22 + rnd.nextInt(10), 0.32f, 0.04f, MIST, 0.18f);
            }
            traumaNear(0.030f, 26.0);
            return;
        }

        // The crush waits until the fall is finished. On the ticks between wallEnd and wallEnd + 3
        // no branch returns early, so those ticks fall through to the crushed check below and do
        // nothing.
        if (!crushed && age >= wallEnd + 3) {
            crushed = true;
            // Recording the crush tick starts the glow decay on the next tick, so the first frame
            // draws at full strength.
            crushAt = age;
            crushGlow = 1f;
            crushSelf();

            // The implosion: a hard double-hit underneath everything, then the rain.
            sound(ringAt, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 0.5f);

            sound(ringAt, SoundEvents.SPLASH_POTION_BREAK, 1.0f, 0.5f);
            sound(ringAt, SoundEvents.ANVIL_LAND, 0.6f, 0.55f);
            sound(ringAt, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.7f, 0.5f);

            traumaNear(0.80f, 38.0);
            // The two strikes differ in strength and reaction. The second one takes an extra
            // argument.
            strikeTarget(1.50f, React.KNOCKDOWN);
            strikeTarget(0.40f, 5f, React.SNAP);

            throwBlades(BLADES);

            // The water bursts up and out at once — spray over the whole ground.
            for (int i = 0; i < 32; i++) {
                // Random jitter can point the direction mostly up or down before it is normalized.
                // The upward lift added afterwards tilts every drop skyward.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(onTargetBody(), out.scale(0.18 + rnd.nextDouble() * 0.28).add(0, 0.26, 0),
                        18 + rnd.nextInt(12), (0.08f + rnd.nextFloat() * 0.05f) * scale,
                        rnd.nextBoolean() ? FOAM : GLASS, SEA, 0.028f, 0.965f);
            }
            // And a low mist left behind at the feet.
            for (int i = 0; i < 12; i++) {
                puff(ringAt.add(jitter(bodyW())).add(0, 0.4, 0), new Vec3(0, 0.08, 0).add(jitter(0.04)),
                        28 + rnd.nextInt(14), 0.46f, 0.06f, MIST, 0.34f);
            }
            return;
        }

        // The crushed flag keeps this phase from running if the crush never fired. The guard below
        // does the same for the drain.
        if (crushed && age <= crushEnd) {
            wet = 1f;
            if (age % 3 == 0) {
                sound(ringAt, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.45f, 0.6f + rnd.nextFloat() * 0.4f);
            }
            // Wet ground patter, the foam still rolling.
            for (int i = 0; i < 3; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).normalize();
                mote(ringAt.add(out.scale(bodyW() * (0.8 + rnd.nextDouble() * 2.0))).add(0, 0.15, 0),
                        out.scale(0.14).add(0, 0.1 + rnd.nextDouble() * 0.08, 0),
                        14 + rnd.nextInt(8), 0.06f * scale, FOAM, GLASS, 0.022f, 0.96f);
            }
            return;
        }

        if (!crushed) return;

        // ---------------- The drain: the water flowing away across the ground.
        if (age == crushEnd + 1) {
            sound(plantAt, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 0.5f, 0.8f);
        }
        // Wetness decays by a factor of 0.94 each tick during the drain. The sheet hides below
        // 0.03 and the shadow below 0.04, which takes roughly 55 ticks from 1.
        wet *= 0.94f;
        if (age % 4 == 0) {
            sound(rimSpot(age), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.45f, 0.8f + rnd.nextFloat() * 0.4f);
        }
        // Stragglers along the shrinking rim.
        if (age % 3 == 1) {
            Vec3 at = rimSpot(age);
            mote(at.add(0, 0.08, 0), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                    12 + rnd.nextInt(8), 0.05f * scale, GLASS, SEA, -0.001f, 0.94f);
            puff(at.add(0, 0.12, 0), new Vec3(0, 0.03, 0), 22 + rnd.nextInt(10), 0.28f, 0.035f, MIST, 0.16f);
        }
    }

    /** A random point on the current rim, just above the floor. */
    private Vec3 rimSpot(float t) {
        double a = rnd.nextDouble() * Math.PI * 2;
        double r = rimRadius(t);
        return plantAt.add(Math.cos(a) * r, 0.03, Math.sin(a) * r);
    }

    // ------------------------------------------------------- water-blades

    /** Flings water-blades from the collapsing wall, weighted and thrown outward. */
    private void throwBlades(int count) {
        // No more than BLADE_MAX blades exist at once. Angles are spread evenly around the circle
        // with up to 0.3 rad of jitter.
        for (int i = 0; i < count && blades.size() < BLADE_MAX; i++) {
            double a = ((Math.PI * 2 / count) * i) + rnd.nextDouble() * 0.3;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Blade b = new Blade();
            b.pos = ringAt.add(out.scale(bodyW() * 0.35)).add(0, bodyH() * 0.22, 0);
            b.prev = b.pos;
            b.vel = out.scale(0.34 + rnd.nextDouble() * 0.30)
                    .add(0, 0.10 + rnd.nextDouble() * 0.12, 0);
            b.len = (float) (0.7 + rnd.nextDouble() * 0.9);
            b.girth = 0.10f + rnd.nextFloat() * 0.07f;
            // A blade's life is clipped so it ends about two ticks before the effect does, but it
            // always lasts at least 4 ticks.
            b.life = Math.min(18 + rnd.nextInt(12), Math.max(4, duration - age - 2));
            blades.add(b);
        }
    }

    /** Every tick: blades fall with gravity, carry outward, and expire. */
    private void advanceBlades() {
        Iterator<Blade> it = blades.iterator();
        while (it.hasNext()) {
            Blade b = it.next();
            b.prev = b.pos;
            // Gravity is applied first, then drag. Blades that land keep 35% of their sideways
            // speed and drop all vertical speed, then slide to a halt.
            b.vel = b.vel.add(0, -0.032, 0).scale(0.982);
            Vec3 next = b.pos.add(b.vel);
            // Blades meet the foe's floor and plough a moment along it.
            if (next.y < floorY + 0.06) {
                next = new Vec3(next.x, floorY + 0.06, next.z);
                b.vel = new Vec3(b.vel.x * 0.35, 0, b.vel.z * 0.35);
            }
            b.pos = next;
            // Blades are removed through the iterator so the list can shrink while it is being
            // looped over.
            if (++b.age >= b.life) it.remove();
        }
    }

    // ---------------------------------------------------------------- render

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawSheet(buffer, cam, camLeft, camUp, t);
        drawWall(buffer, cam, camLeft, camUp, t);
        drawCrush(buffer, cam, camLeft, camUp, t);
        drawDrain(buffer, cam, camLeft, camUp, t);
        drawBlades(buffer, cam, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The shadow is skipped when barely wet or when the rim has almost vanished, so no rings
        // are drawn with zero or negative width.
        if (wet <= 0.04f) return;
        // Cold shadow over the whole wet area.
        double r = rimRadius(t);
        if (r <= 0.5) return;
        float k = Math.min(1f, wet);
        double y = floorY + 0.02;
        // Concentric dark bands from the middle out to the rim, darker toward the rim.
        double inner = r * 0.55;
        double step = (r - inner) / WET_BANDS;
        for (int i = 0; i < WET_BANDS; i++) {
            double rr = inner + step * (i + 0.5);
            // Band opacity rises from 35% at the inner band to about 93% at the outer band, scaled
            // by wetness and the global fade.
            float a = 0.20f * k * fade * (0.35f + 0.65f * (i / (float) WET_BANDS));
            FxGeometry.ring(fog, cam, plantAt.x, y, plantAt.z, (float) rr, (float) step * 1.1f,
                    WET_SLATE, a, 32);
        }
    }

    // ----------------------------------------------------------- the sheet

    private void drawSheet(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (wet <= 0.03f) return;

        double r = rimRadius(t);
        if (r <= 0.4) return;
        double y = floorY + 0.04;
        float k = Math.min(1f, wet);

        // A broad, pale flat band of water inside the rim.
        FxGeometry.ring(buffer, cam, plantAt.x, y, plantAt.z, (float) (r * 0.72), (float) (r * 0.56),
                GLASS, 0.20f * k * fade, 40);

        // The rim wall — a low ridge of standing water with rippling panels — and
        // the swell rings inside it.
        float rim = Math.max(RIM_FLOOR, (float) (bodyH() * RIM_FRACTION));
        Vec3 prev = MoveFxDraw.onFlatRing(plantAt, (float) r, 0).add(0, y - plantAt.y, 0);
        for (int i = 1; i <= RIM_PANELS; i++) {
            double a = (Math.PI * 2 / RIM_PANELS) * i;
            Vec3 next = MoveFxDraw.onFlatRing(plantAt, (float) r, a).add(0, y - plantAt.y, 0);
            // Each panel's height ripples between 60% and 100% of the rim on its own phase.
            float h = rim * (0.8f + 0.2f * (float) Math.sin(t * 0.3 + i * 0.9));
            FxGeometry.wall(buffer, cam, prev, next, h, SEA, FOAM, 0.38f * k * fade, 0.6f * k * fade);
            prev = next;
        }

        // Faint concentric swell rings inside the rim.
        for (int i = 0; i < SWELL_RINGS; i++) {
            double rr = r * (0.82 - i * 0.16);
            // The inner swell rings are dropped once the rim gets small. At r = 0.5 only the first
            // ring, at 0.41, is drawn.
            if (rr <= 0.3) continue;
            FxGeometry.ring(buffer, cam, plantAt.x, y + 0.01 + i * 0.01, plantAt.z, (float) rr,
                    0.16f * scale, (i == 0) ? FOAM : GLASS,
                    (0.34f - i * 0.08f) * k * fade, 34);
        }
    }

    // ----------------------------------------------------------- the wall

    private void drawWall(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float stand = wallStand(t);
        // The wall is not drawn while it is too low to see. This also skips negative radii from
        // wallRadius before the wall phase.
        if (stand <= 0.02f) return;

        double r = wallRadius(t);
        double h = bodyH() * WALL_CAP * stand;
        double y = floorY + 0.05;

        // The curtain of water: a crested shell with two faces and a wavering top.
        Vec3[] crest = new Vec3[WALL_PANELS + 1];
        Vec3 prev = MoveFxDraw.onFlatRing(ringAt, (float) r, 0);
        prev = new Vec3(prev.x, y, prev.z);
        crest[0] = prev.add(0, h, 0);
        for (int i = 1; i <= WALL_PANELS; i++) {
            double a = (Math.PI * 2 / WALL_PANELS) * i;
            Vec3 p = MoveFxDraw.onFlatRing(ringAt, (float) r, a);
            Vec3 next = new Vec3(p.x, y, p.z);
            // Each panel bobs on its own phase, so the crest waves.
            double bob = Math.sin(t * 0.35 + i * 1.1) * h * 0.08;
            FxGeometry.wall(buffer, cam, prev, next, (float) (h + bob), SEA_DEEP, GLASS,
                    0.42f * fade, 0.26f * fade);
            crest[i] = next.add(0, h + bob, 0);
            prev = next;
        }
        // An inner face waving against the first.
        Vec3 iprev = MoveFxDraw.onFlatRing(ringAt, (float) (r * 0.84), 0);
        iprev = new Vec3(iprev.x, y, iprev.z);
        for (int i = 1; i <= WALL_PANELS; i++) {
            double a = (Math.PI * 2 / WALL_PANELS) * i;
            Vec3 p = MoveFxDraw.onFlatRing(ringAt, (float) (r * 0.84), a);
            Vec3 next = new Vec3(p.x, y, p.z);
            double bob = Math.sin(-t * 0.28 + i * 0.8) * h * 0.06;
            FxGeometry.wall(buffer, cam, iprev, next, (float) (h * 0.86 + bob), SEA, GLASS,
                    0.22f * fade, 0.14f * fade);
            iprev = next;
        }

        // The foaming crest and a pale collar where the wall meets the floor.
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, crest,
                0.34f * scale, 0.34f * scale, WHITE, FOAM, 0.60f * stand * fade, 0.42f * stand * fade);
        FxGeometry.ring(buffer, cam, ringAt.x, y + 0.02, ringAt.z, (float) (r * 1.08), 0.28f * scale,
                FOAM, 0.40f * stand * fade, 30);
    }

    // ------------------------------------------------------------ the crush

    private void drawCrush(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (crushGlow <= 0.03f) return;
        float g = crushGlow;
        // As the glow fades, everything widens out from the defender.
        float open = 1f - g;
        Vec3 foot = new Vec3(ringAt.x, floorY + 0.06, ringAt.z);
        double capH = bodyH() * CRUSH_CAP;
        double domeR = bodyW() * (1.0 + 2.2 * open);

        // The dome: a low cap of a sphere, bright at first, widening and flattening.
        float latTo = (float) Math.min(0.45, java.lang.Math.asin(Math.min(1.0, capH / Math.max(0.1, domeR))));
        FxGeometry.sphereBand(buffer, cam, new Vec3(ringAt.x, floorY + 0.05, ringAt.z), new Vec3(0, 1, 0),
                (float) domeR, 0f, latTo, 2, 20, WHITE, GLASS, 0.50f * g * fade, 0.22f * g * fade);

        // The pressure ring racing out along the ground as the dome lands.
        FxGeometry.ring(buffer, cam, ringAt.x, floorY + 0.06, ringAt.z,
                (float) (bodyW() * 0.9 + open * 11.0), 0.62f * scale, FOAM, 0.60f * g * fade, 40);

        // A central press at the point of landing, fading.
        FxGeometry.disc(buffer, cam, foot.add(0, 0.02, 0), new Vec3(0, 1, 0), (float) (bodyW() * (0.8 + open * 2.4)),
                20, WHITE, SEA_DEEP, 0.45f * g * fade, 0.04f * g * fade);

        // Echo rings stepping out after the first — three shock bands, thinning as they go.
        for (int i = 0; i < 3; i++) {
            float lead = open - i * 0.18f;
            // Each echo ring appears only after the opening passes 0, 0.18 or 0.36 respectively.
            // It fades as its own lead grows.
            if (lead <= 0f) continue;
            FxGeometry.ring(buffer, cam, foot.x, foot.y + 0.02 + i * 0.02, foot.z,
                    (float) (bodyW() * 0.9 + lead * 9.0), (0.55f - i * 0.13f) * scale,
                    i == 0 ? WHITE : FOAM, 0.5f * g * (1f - lead) * fade, 32);
        }

        // A camera-facing ring at half the cap's height, widening as the dome opens.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp,
                new Vec3(ringAt.x, floorY + capH * 0.5, ringAt.z),
                (float) Math.min(capH * 0.5, bodyW() * 0.7 + open * 4.0), 0.22f * scale, FOAM,
                0.45f * g * fade, 26);
    }

    // ------------------------------------------------------------ the drain

    /** Runnels of water across the ground, shrinking with the rim after the crush. */
    private void drawDrain(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t <= crushEnd) return;
        // This uses the same fade-back fraction as rimRadius, so the runnels and the rim shrink
        // together.
        float back = clamp01((t - crushEnd) / Math.max(4, duration - crushEnd));
        float left = 1f - back;
        if (left <= 0.02f) return;

        double r = rimRadius(t);
        double y = floorY + 0.05;
        if (r > 0.4) {
            // Each runnel runs from the rim in to the centre, wobbling sideways.
            Vec3[] run = new Vec3[RUNNEL_POINTS];
            Vec3 mark = new Vec3(plantAt.x, y, plantAt.z);
            for (int i = 0; i < DRAIN_RUNNELS; i++) {
                double a = (Math.PI * 2 / DRAIN_RUNNELS) * i + Math.sin(t * 0.05 + i) * 0.12;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 side = new Vec3(-out.z, 0, out.x);
                for (int k = 0; k < RUNNEL_POINTS; k++) {
                    // Runnel points run from the rim (f = 1) to the centre (f = 0) in quarter
                    // steps, which assumes RUNNEL_POINTS is 5. The wobble shrinks to nothing at
                    // the centre.
                    double f = 1.0 - k / 4.0;
                    double wob = Math.sin(t * 0.22 + i * 1.6 + k * 1.1) * 0.22 * f;
                    run[k] = mark.add(out.scale(r * f)).add(side.scale(wob));
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, run, 0.3f * scale, 0.08f * scale, GLASS, FOAM,
                        0.55f * left * fade, 0.85f * left * fade);
            }
        }
        // The wet pool left at the plant point, shrinking away.
        FxGeometry.disc(buffer, cam, new Vec3(plantAt.x, y + 0.01, plantAt.z), new Vec3(0, -1, 0),
                (float) (bodyW() * left), 20, FOAM, SEA, 0.55f * left * fade, 0.1f * left * fade);
    }

    // --------------------------------------------------------------- blades

    /** The carved water-blades: heavy shards falling while they last. */
    private void drawBlades(VertexConsumer buffer, Vec3 cam, float t) {
        if (blades.isEmpty()) return;
        // This is the fraction of the current tick from partial-tick render time, clamped to 0..1.
        // It is used to interpolate between each blade's previous and current position.
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Blade b : blades) {
            Vec3 at = b.prev.lerp(b.pos, pt);
            float left = 1f - (b.age / (float) b.life);
            // A blade that has come to a stop points straight up, so normalize never gets a zero
            // vector.
            Vec3 along = (b.vel.lengthSqr() > 1.0E-6) ? b.vel.normalize() : new Vec3(0, 1, 0);
            FxGeometry.shard(buffer, cam, at, at.add(along.scale(b.len)), b.girth * left,
                    SEA, FOAM, 0.68f * left * fade);
        }
    }
}
