package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Jungle healing: roots breach from the user's feet toward up to two nearby living entities behind
 * them, leaves and blossoms open at each station, pollen marks gather into the blossoms, then the
 * whole grove folds back into the ground.
 */
final class JungleHealingFx extends AbstractSelfFx {
    private static final int JUNGLE = -14783692;
    private static final int LEAF = -11946918;
    private static final int TIP = -5707670;
    private static final int BLOSSOM = -2846;
    private static final int HEART = -12185;
    private static final int GOLD = -7520;
    private static final int SOIL = -13688557;
    private static final int CRUST = -11912670;
    private static final int MARK = -12377777;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private static final class Station {
        Vec3 at;      // ground point the trunk stands on
        double span;  // trunk/reach radius
        double crown; // crown height (top of the leaves)
        int born;     // tick this station starts growing
        float flare;  // catch light 0..1, decays each tick
    }

    private static final class Ridge {
        Station to;      // walk straight to the next staggered station, or
        double bearing;  // free ridge: bearing + reach from the source
        double reach;
        double wander;   // gentle sideways sway as it noses out
        double waves;    // half-sine count along it
        double phase;
        float reveal;    // 0..1 breached length
    }

    private static final class Mark {
        Vec3 from, out; // lift rise, then the line into the blossom
        Station into;
        int blossom;
        int born;       // tick it lifted off
    }

    private final List<Station> stations = new ArrayList<>();
    private final List<Ridge> ridges = new ArrayList<>();
    private final List<Mark> marks = new ArrayList<>();

    // Phase windows scaled from a nominal 54-tick run; guards keep them ordered for short durations.
    private final int rootEnd = beat(18);  // roots breach
    /**
     * Keeps the bloom window at least 10 ticks past rootEnd, so with a very short duration the
     * phases stay in order and bloomSpan() is never zero.
     */
    private final int bloomEnd = Math.max(rootEnd + 10, beat(36)); // blossoms open
    private final int lightEnd = Math.max(bloomEnd + 6, beat(46)); // marks gather → fold
    private final int endTick = Math.max(lightEnd + 4, beat(54));

    private Vec3 origin;   // feet position captured on the first tick
    private double groundY;
    private int nextRustle = 2;

    JungleHealingFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
    }

    /**
     * Scales a tick count from the nominal 54-tick run to this effect's duration, never below 1.
     * With duration 27, beat(18) gives 9 and beat(54) gives 27.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / 54.0F));
    }

    private static float clamp01(float v) {
        return v < 0.0F ? 0.0F : (v > 1.0F ? 1.0F : v);
    }

    private Vec3 facing() {
        Entity e = targetEntity();
        // With no entity there is no yaw, so +X is used as a fixed forward direction.
        if (e == null) return new Vec3(1, 0, 0);
        double yaw = Math.toRadians(e.getYRot());
        // Minecraft yaw 0 faces +Z, and increasing yaw turns toward -X. Yaw 90 gives (-1, 0, 0).
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /** Plant the stations: the user's own trunk plus up to two living non-player entities
     *  close behind them, nearest first. */
    private void plant() {
        Station self = new Station();
        self.at = new Vec3(origin.x, groundY, origin.z);
        self.span = Math.max(0.9, size() * 0.95);
        self.crown = head().y;
        self.born = bloomStart(0);
        stations.add(self);
        Entity caster = targetEntity();
        ClientLevel level = Minecraft.getInstance().level;
        if (caster == null || level == null) return;
        Vec3 fwd = facing();
        Vec3 here = center();
        List<Entity> cands = new ArrayList<>();
        for (Entity e : level.getEntities(caster, drawnBox(caster).inflate(8.0))) {
            if (e.isRemoved() || !(e instanceof LivingEntity) || e instanceof Player) continue;
            Vec3 toE = drawnBox(e).getCenter().subtract(here);
            // Skips candidates closer than 1 block, which also keeps normalize() away from a zero
            // vector. Also skips anything not behind the user: the dot product with facing must be
            // at or below -0.15.
            if (toE.lengthSqr() < 1.0 || toE.normalize().dot(fwd) > -0.15) continue;
            // Limits stations to 6 blocks back along the facing axis. The 8-block inflated search
            // box also lets in entities to the side.
            if (-toE.dot(fwd) > 6.0) continue;
            AABB b = drawnBox(e);
            // Drops entities that are too small or short, or whose feet are more than 3 blocks
            // above or below the user's ground, so roots are not drawn to floating or buried
            // targets.
            if (b.getSize() < Math.max(0.6, size() * 0.5) || b.getYsize() < 0.8
                    || Math.abs(b.minY - groundY) > 3.0) continue;
            cands.add(e);
        }
        // Stops once the user plus two extra stations are planted, so there are at most three
        // stations. The nearest remaining candidate is taken each pass.
        while (stations.size() <= 2 && !cands.isEmpty()) {
            Entity best = null;
            double bestD = Double.MAX_VALUE;
            for (Entity e : cands) {
                double d = e.distanceToSqr(here.x, here.y, here.z);
                if (d < bestD) {
                    bestD = d;
                    best = e;
                }
            }
            if (best == null) break;
            cands.remove(best);
            Station st = new Station();
            st.at = new Vec3(best.getX(), drawnBox(best).minY, best.getZ());
            st.span = Math.max(0.9, drawnBox(best).getSize() * 0.55);
            st.crown = drawnBox(best).maxY;
            st.born = bloomStart(stations.size());
            stations.add(st);
        }
    }

    /** Bloom start tick for station {@code i}, staggered after the roots have breached. */
    private int bloomStart(int i) {
        // Station i starts blooming one eighth of the bloom span after station i-1. With bloomSpan
        // 18 the step is 2, so stations start at rootEnd+1, +3 and +5.
        return rootEnd + 1 + i * Math.max(1, bloomSpan() / 8);
    }

    private int bloomSpan() {
        return Math.max(1, bloomEnd - rootEnd);
    }

    private int slot() {
        // One slot is the stagger between successive leaves and blossoms of a station. Leaves use
        // slots 0..4 and blossoms use slots 5..7.
        return Math.max(1, bloomSpan() / 10);
    }

    /** Ticks each piece takes to open; never below three. */
    private float pieceOpen() {
        return Math.max(3.0F, slot() * 1.5F);
    }

    /** Dig the ridgelines: six roots, one to each extra station, the rest fanned out behind
     *  the user. */
    private void dig() {
        Vec3 fwd = facing();
        // Bearing pointing straight behind the user, in the same atan2(z, x) convention that
        // ridgePoint uses.
        double back = Math.atan2(-fwd.z, -fwd.x);
        int link = Math.max(0, stations.size() - 1);
        // Linked ridges take the first slots and the rest are free. With three stations, two
        // ridges are linked and four are free. The minimum of 1 only matters if there are more
        // than seven stations, which plant() never produces.
        int free = Math.max(1, 6 - link);
        for (int i = 0; i < 6; i++) {
            Ridge r = new Ridge();
            if (i < link) {
                r.to = stations.get(i + 1);
                Vec3 d = r.to.at.subtract(origin);
                r.bearing = Math.atan2(d.z, d.x);
                // A linked ridge reaches its station but never more than 4 sizes or less than 1.5
                // blocks. ridgePoint clamps the end point to this reach.
                r.reach = Math.max(1.5, Math.min(d.horizontalDistance(), size() * 4.0));
            } else {
                int f = i - link;
                // Spreads the free ridges evenly across a 2.4-radian fan centred on the back
                // bearing. With 4 free ridges the offsets are -1.5, -0.5, 0.5 and 1.5 times 0.6
                // rad.
                r.bearing = back + (f - (free - 1) / 2.0) * (2.4 / free);
                r.reach = Math.max(2.5, size() * (2.2 + rnd.nextDouble() * 1.4));
            }
            r.wander = 0.35 + rnd.nextDouble() * 0.55;
            r.waves = 1.1 + rnd.nextDouble() * 1.3;
            r.phase = rnd.nextDouble() * Math.PI * 2.0;
            ridges.add(r);
        }
    }

    /** Point along a ridge at {@code s} 0..1, offset sideways by a sine wander that vanishes at
     *  both ends so the rootlets wander a little as they nose out. */
    private Vec3 ridgePoint(Ridge r, double s) {
        Vec3 a = new Vec3(origin.x, groundY, origin.z);
        Vec3 b = r.to != null
                ? new Vec3(r.to.at.x, groundY, r.to.at.z)
                : origin.add(Math.cos(r.bearing) * r.reach, 0, Math.sin(r.bearing) * r.reach);
        Vec3 seg = b.subtract(a);
        double len = seg.horizontalDistance();
        // Shortens a ridge whose target lies beyond reach. The length check avoids dividing by a
        // zero length.
        if (len > r.reach && len > 1.0E-6) b = a.add(seg.scale(r.reach / len));
        Vec3 c = a.lerp(b, s);
        // The trailing sin(s·π) is zero at s = 0 and s = 1, so the sway never moves the ridge's
        // root or tip.
        double off = Math.sin(r.phase + s * Math.PI * r.waves) * r.wander * Math.sin(s * Math.PI);
        // The offset is applied along the perpendicular of the bearing, (-sin, cos), and the point
        // sits 0.13 above ground.
        return new Vec3(c.x - Math.sin(r.bearing) * off, groundY + 0.13, c.z + Math.cos(r.bearing) * off);
    }

    private float ridgeThick(double s, float age) {
        // Thickness tapers to 45% at the tip and shrinks to 15% once the fold is complete.
        return (float) (0.21F * (1.0 - s * 0.55) * (1.0F - 0.85F * fold(age)));
    }

    /** 0 until the light act ends, then ramps to 1 shortly before the end. */
    private float fold(float age) {
        if (age <= lightEnd) return 0.0F;
        // The ramp finishes 2 ticks before endTick, so everything tied to fold() is fully closed
        // for the last ticks. The max(1) guards against a zero divisor.
        return clamp01((age - lightEnd) / Math.max(1, endTick - lightEnd - 2));
    }

    @Override
    protected void onTick() {
        // The first tick captures the feet and builds the stations and ridges once. Renderers
        // return early until origin is set.
        if (origin == null) {
            origin = feet();
            groundY = origin.y;
            plant();
            dig();
            channelSelf(lightEnd);
            stompSelf(0.0F);
            // Opening: root break, moss and a low didgeridoo note.
            sound(origin, SoundEvents.ROOTED_DIRT_BREAK, 0.7F, 0.6F);
            sound(origin, SoundEvents.MOSS_BREAK, 0.55F, 0.75F);
            sound(origin, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.35F, 0.55F);
            traumaNear(0.1F, 18.0);
        }
        // Each tick the flare decays by 14% from the 1.0 it is set to on a mark hit.
        for (Station s : stations) s.flare *= 0.86F;

        if (age <= rootEnd) {
            rootAct();
        } else if (age <= bloomEnd) {
            bloomAct();
        } else if (age <= lightEnd) {
            lightAct();
        } else {
            foldAct();
        }
        // Runs after the act so that marks spawned this tick are at age 0 and are not eaten. Marks
        // are removed after age 8, the tick on which they are eaten.
        eatMarks();
        marks.removeIf(m -> age - m.born > 8);
    }

    /** Roots breach: the ridges creep out toward their stations while the ground rustles with
     *  soil puffs and leaf motes. */
    private void rootAct() {
        gatherSelf(0.3F + 0.4F * ((float) age / rootEnd));
        float d = clamp01((float) age / rootEnd);
        for (int i = 0; i < ridges.size(); i++) {
            Ridge r = ridges.get(i);
            // Ridges breach one after another, each 0.04 behind the previous one. Taking the max
            // means reveal never shrinks during the root act.
            r.reveal = Math.max(r.reveal, clamp01(d * 1.15F - i * 0.04F));
        }
        // Rustle sounds and particles fire every other tick at the current breach front of one
        // random ridge.
        if (age >= nextRustle) {
            Ridge r = ridges.get(rnd.nextInt(ridges.size()));
            Vec3 p = ridgePoint(r, r.reveal);
            sound(p, SoundEvents.TUFF_BREAK, 0.30F, 0.8F + rnd.nextFloat() * 0.45F);
            puff(p.add(jitter(0.12)), new Vec3(0, 0.018, 0).add(jitter(0.012)),
                    18 + rnd.nextInt(8), 0.2F, 0.026F, SOIL, 0.24F);
            mote(p.add(jitter(0.10)), new Vec3(0, 0.03, 0), 11, 0.038F, LEAF, TIP, -0.001F, 0.95F);
            nextRustle = age + 2;
        }
        if (age % 6 == 0) {
            sound(origin, SoundEvents.ROOTED_DIRT_PLACE, 0.32F, 0.55F + rnd.nextFloat() * 0.25F);
        }
    }

    /** Blossoms open station by station: grass rustles while the leaves unfold, a pop when the
     *  blossoms go, and pollen rising around each station. */
    private void bloomAct() {
        if (age == rootEnd + 1) {
            sound(origin, SoundEvents.BONE_MEAL_USE, 0.6F, 0.85F);
            sound(origin, SoundEvents.GRASS_PLACE, 0.45F, 0.65F);
        }
        for (Station s : stations) {
            int since = age - s.born;
            if (since < 0) continue;
            // Grass rustles every other tick while the five leaves open, that is for 5 slots after
            // the station's start.
            if (since % 2 == 0 && since <= 5 * slot()) {
                sound(s.at, SoundEvents.GRASS_PLACE, 0.22F, 0.75F + rnd.nextFloat() * 0.5F);
            }
            // 5*slot+1 is one tick after the first blossom's start offset, 5*slot, used in
            // blossomOpen, which is the first tick its openness exceeds zero.
            if (since == 5 * slot() + 1) { // this station's blossoms start opening
                sound(s.at, SoundEvents.SPORE_BLOSSOM_BREAK, 0.45F, 1.15F);
                sound(s.at, SoundEvents.CHORUS_FLOWER_GROW, 0.35F, 1.35F);
            }
            if (age % 3 == 0) {
                double ang = rnd.nextDouble() * Math.PI * 2.0;
                double r = s.span * (0.8 + rnd.nextDouble() * 0.4);
                mote(s.at.add(Math.cos(ang) * r, 0.25 + rnd.nextDouble() * 0.5, Math.sin(ang) * r),
                        new Vec3(0, 0.022, 0).add(jitter(0.01)), 20 + rnd.nextInt(8), 0.038F,
                        TIP, LEAF, -0.001F, 0.97F); // pollen rising around the station
            }
        }
        if (age % 5 == 0) {
            sound(origin, SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.16F, 1.2F + rnd.nextFloat() * 0.45F);
        }
    }

    /** Light act: pollen marks rise from each station into its blossoms, bells climb in pitch
     *  and gold motes well up. */
    private void lightAct() {
        if (age == bloomEnd + 1) {
            swaySelf(2, 16.0F);
            sound(origin, SoundEvents.SCULK_CATALYST_BLOOM, 0.45F, 1.25F);
            sound(origin, SoundEvents.BONE_MEAL_USE, 0.5F, 0.7F);
            sound(origin, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35F, 1.15F);
            traumaNear(0.05F, 16.0);
        }
        if (age == bloomEnd + 2) {
            sound(origin, SoundEvents.FIRE_EXTINGUISH, 0.35F, 1.45F);
        }
        // Every 4 ticks each station gets one mark, which takes 8 ticks to reach a random one of
        // its three blossoms.
        if (age % 4 == 0) {
            for (Station s : stations) {
                Mark m = new Mark();
                m.into = s;
                m.blossom = rnd.nextInt(3);
                m.born = age;
                double ang = rnd.nextDouble() * Math.PI * 2.0;
                // A mark starts at 35–85% of the station's height from ground to crown, just
                // outside its span.
                double rise = (s.crown - s.at.y) * (0.35 + rnd.nextDouble() * 0.5);
                m.from = s.at.add(Math.cos(ang) * s.span * 1.02, rise, Math.sin(ang) * s.span * 1.02);
                m.out = s.at.add(Math.cos(ang) * s.span * 1.35, rise + 0.1, Math.sin(ang) * s.span * 1.35);
                marks.add(m);
            }
            sound(origin, SoundEvents.LAVA_POP, 0.22F, 1.35F + rnd.nextFloat() * 0.35F);
        }
        if (age % 6 == 0) {
            sound(origin, SoundEvents.NOTE_BLOCK_BELL.value(), 0.18F,
                    1.05F + 0.7F * ((float) (age - bloomEnd) / Math.max(1, lightEnd - bloomEnd)));
        }
        // Gold motes rising off every station.
        for (Station s : stations) {
            mote(s.at.add(jitter(s.span * 0.7)).add(0, 0.12, 0),
                    new Vec3(0, 0.055 + rnd.nextDouble() * 0.03, 0), 16 + rnd.nextInt(8), 0.045F,
                    GOLD, TIP, -0.003F, 0.96F);
        }
    }

    /** Marks that reach their blossom flare the station and burst into sparks. */
    private void eatMarks() {
        boolean rang = false;
        for (Mark m : marks) {
            // Acts only on the exact tick a mark arrives. Only the first arrival each tick plays
            // the pop, which keeps several stations from stacking sounds.
            if (age - m.born != 8) continue;
            m.into.flare = 1.0F;
            Vec3 to = blossomHead(m.into, m.blossom, age);
            if (!rang) {
                rang = true;
                sound(to, SoundEvents.LAVA_POP, 0.26F, 1.65F);
            }
            for (int i = 0; i < 4; i++) {
                mote(to.add(jitter(0.1)), jitter(0.03).add(0, 0.035, 0),
                        12 + rnd.nextInt(6), 0.042F, GOLD, BLOSSOM, -0.002F, 0.94F);
            }
        }
    }

    /** Fold: leaves and blossoms close, the roots retract and soil puffs settle around the user. */
    private void foldAct() {
        if (age == lightEnd + 1) {
            sound(origin, SoundEvents.BIG_DRIPLEAF_TILT_DOWN, 0.45F, 0.85F);
            sound(origin, SoundEvents.MOSS_BREAK, 0.4F, 0.7F);
        }
        float k = fold(age);
        for (Ridge r : ridges) {
            // Pull the roots home: the ridge drains back toward the user.
            r.reveal = Math.max(0.0F, r.reveal - 0.06F);
        }
        if (age % 3 == 0) {
            Vec3 c = origin.add(jitter(size() * 1.4));
            puff(new Vec3(c.x, groundY + 0.08, c.z), new Vec3(0, 0.012, 0),
                    16 + rnd.nextInt(8), 0.17F, 0.022F, SOIL, 0.18F);
            sound(new Vec3(c.x, groundY, c.z), SoundEvents.GRASS_PLACE, 0.18F, 0.6F + k * 0.3F);
        }
    }

    // ---- lit geometry ----

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float age) {
        if (origin == null) return;
        drawSeams(buf, cam, age);
        for (Station s : stations) {
            drawLeafLight(buf, cam, s, age);
            drawBlossoms(buf, cam, s, age);
            drawClimb(buf, cam, s, age);
        }
    }

    /** Glowing seams over each breached stretch of every ridge, with a light chase running along
     *  them: leaf-green at first, gold once the light act feeds them, fading through the fold. */
    private void drawSeams(VertexConsumer buf, Vec3 cam, float age) {
        // Seams glow faintly (0.22) until the light act, then ramp to full. They switch from leaf
        // to gold once feed passes 0.5.
        float feed = age <= bloomEnd ? 0.22F
                : 0.22F + 0.78F * clamp01((age - bloomEnd) / Math.max(1, lightEnd - bloomEnd));
        float out = 1.0F - fold(age);
        if (out <= 0.02F) return;
        for (Ridge r : ridges) {
            if (r.reveal <= 0.03F) continue;
            int n = Math.max(2, (int) (8.0F * r.reveal));
            for (int i = 0; i < n; i++) {
                // Segments cover only the revealed part, 0..reveal, with between 2 and 8 pieces
                // according to how far it has grown.
                double s0 = (double) (r.reveal * i) / n;
                double s1 = (double) (r.reveal * (i + 1)) / n;
                // A bright band travels along each ridge at 0.05 of its length per tick and wraps
                // around. It peaks where headS is 0.5.
                double headS = (age * 0.05 + s0) % 1.0;
                float chase = (float) (0.45 + 0.55 * Math.max(0.0, 1.0 - Math.abs(headS - 0.5) * 3.0));
                Vec3 a = ridgePoint(r, s0).add(0, ridgeThick(s0, age) * 0.75, 0);
                Vec3 b = ridgePoint(r, s1).add(0, ridgeThick(s1, age) * 0.75, 0);
                FxGeometry.cylinder(buf, cam, a, b, ridgeThick(s0, age) * 0.30F, ridgeThick(s1, age) * 0.30F, 4,
                        feed > 0.5F ? GOLD : LEAF, TIP,
                        0.55F * feed * chase * out * fade, 0.35F * feed * out * fade);
            }
        }
    }

    /** Glowing midribs along the open leaves during the light act. */
    private void drawLeafLight(VertexConsumer buf, Vec3 cam, Station s, float age) {
        float feed = clamp01((age - bloomEnd) / Math.max(1, lightEnd - bloomEnd)) * (1.0F - fold(age));
        if (feed <= 0.02F) return;
        for (int i = 0; i < 5; i++) {
            float open = leafOpen(s, i, age);
            if (open <= 0.05F) continue;
            Vec3[] ax = leafAxes(s, i, age);
            double len = leafLength(s, age) * open;
            FxGeometry.cylinder(buf, cam, ax[0], ax[0].add(ax[1].scale(len)), 0.045F, 0.012F, 4,
                    GOLD, TIP, 0.75F * feed * fade, 0.25F * feed * fade);
        }
    }

    /** Blossoms: a stem, petals fanning wider as the blossom opens, and a glowing disc at the
     *  head that brightens when a mark lands. */
    private void drawBlossoms(VertexConsumer buf, Vec3 cam, Station s, float age) {
        for (int i = 0; i < 3; i++) {
            float open = blossomOpen(s, i, age);
            if (open <= 0.03F) continue;
            Vec3 head = blossomHead(s, i, age);
            Vec3 foot = new Vec3(head.x, s.at.y + 0.05, head.z);
            double sc = s.span * 0.34;
            // Stem.
            FxGeometry.cylinder(buf, cam, foot, head, (float) (sc * 0.16), (float) (sc * 0.10), 5,
                    JUNGLE, LEAF, 0.9F * fade, 0.9F * fade);
            // Petals: shards fanning from the head, opening wider as the blossom unfurls.
            double fan = 0.35 + open * 0.95;
            for (int p = 0; p < 6; p++) {
                double ang = Math.PI * 2.0 / 6.0 * p + i * 0.4;
                Vec3 dir = new Vec3(Math.cos(ang) * Math.sin(fan), Math.cos(fan), Math.sin(ang) * Math.sin(fan));
                FxGeometry.shard(buf, cam, head, head.add(dir.scale(sc * (0.5 + open))),
                        (float) (sc * 0.26 * open), BLOSSOM, HEART, 0.85F * fade);
            }
            // Glowing heart.
            float glow = 0.55F + 0.45F * s.flare;
            FxGeometry.disc(buf, cam, head.add(0, sc * 0.12, 0), UP,
                    (float) (sc * (0.30 + 0.25 * s.flare)), 8, HEART, GOLD,
                    glow * fade, 0.25F * fade);
        }
    }

    /** Rings climbing each station during the light act: three staggered rising rings plus a
     *  steady ring at the base. */
    private void drawClimb(VertexConsumer buf, Vec3 cam, Station s, float age) {
        // Rings fade in over 5 ticks after the bloom and fade out faster than the fold, reaching 0
        // at about 71% fold.
        float gather = clamp01((age - bloomEnd) / 5.0F) * Math.max(0.0F, 1.0F - fold(age) * 1.4F);
        if (gather <= 0.02F) return;
        double rise = Math.max(1.0, s.crown - s.at.y);
        for (int i = 0; i < 3; i++) {
            // Three rings are spaced a third of a cycle apart, and each cycle lasts 14 ticks. Each
            // ring fades in quickly near the base and fades out toward the top.
            float phase = ((age - bloomEnd) / 14.0F + i / 3.0F) % 1.0F;
            // This local fade shadows the field, which is why the alpha below uses this.fade.
            float fade = gather * (1.0F - phase) * (float) Math.min(1.0, phase * 6.0);
            FxGeometry.ring(buf, cam, s.at.x, s.at.y + 0.05 + rise * phase * 1.05, s.at.z,
                    (float) (s.span * (1.0 - 0.45 * phase)), 0.12F, i == 0 ? GOLD : TIP,
                    0.5F * fade * this.fade, 24);
        }
        // Base ring.
        FxGeometry.ring(buf, cam, s.at.x, s.at.y + 0.05, s.at.z,
                (float) (s.span * 1.15), 0.18F, GOLD, 0.3F * gather * fade, 28);
    }

    // ---- dark geometry ----

    @Override
    protected void renderDark(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float age) {
        if (origin == null) return;
        drawRidges(buf, cam, age);
        for (Station s : stations) {
            drawLeaves(buf, cam, s, age);
        }
        drawMarks(buf, cam, age);
    }

    /** The root ridges themselves: soil-to-jungle cylinders along the breached part, with
     *  crust shards jutting out alternately on either side. */
    private void drawRidges(VertexConsumer buf, Vec3 cam, float age) {
        float alpha = (1.0F - fold(age)) * this.fade;
        if (alpha <= 0.03F) return;
        for (Ridge r : ridges) {
            if (r.reveal <= 0.03F) continue;
            int n = Math.max(2, (int) (8.0F * r.reveal));
            for (int i = 0; i < n; i++) {
                double s0 = (double) (r.reveal * i) / n;
                double s1 = (double) (r.reveal * (i + 1)) / n;
                FxGeometry.cylinder(buf, cam, ridgePoint(r, s0), ridgePoint(r, s1),
                        ridgeThick(s0, age), ridgeThick(s1, age), 5,
                        SOIL, JUNGLE, 0.92F * alpha, 0.92F * alpha);
            }
            // Crust shards along the grown part.
            for (int i = 0; i < 4; i++) {
                double s = (i + 0.5) / 4.0;
                if (s > r.reveal) continue;
                Vec3 c = ridgePoint(r, s);
                double side = (i % 2 == 0 ? 1 : -1) * ridgeThick(s, age) * 1.5;
                // Drops the shard foot slightly below the ridge line so it appears to jut out of
                // the soil.
                Vec3 foot = c.add(-Math.sin(r.bearing) * side, -0.052000000000000005, Math.cos(r.bearing) * side);
                Vec3 tip = foot.add(-Math.sin(r.bearing) * side * 0.7, ridgeThick(s, age) * 1.6,
                        Math.cos(r.bearing) * side * 0.7);
                FxGeometry.shard(buf, cam, foot, tip, ridgeThick(s, age) * 0.7F, CRUST, SOIL, 0.9F * alpha);
            }
        }
    }

    /** Each leaf: a tapered blade (two faces plus a midrib cylinder), folding shut at the end. */
    private void drawLeaves(VertexConsumer buf, Vec3 cam, Station s, float age) {
        float alpha = 0.92F * (1.0F - fold(age)) * this.fade;
        if (alpha <= 0.03F) return;
        for (int i = 0; i < 5; i++) {
            float open = leafOpen(s, i, age);
            if (open <= 0.03F) continue;
            Vec3[] ax = leafAxes(s, i, age);
            double len = leafLength(s, age) * open;
            double wide = len * 0.34;
            leaf(buf, cam, ax[0], ax[1], ax[2], ax[3], len, wide, alpha);
        }
    }

    /** Pollen marks flying into their blossoms. */
    private void drawMarks(VertexConsumer buf, Vec3 cam, float age) {
        for (Mark m : marks) {
            float k = clamp01((age - m.born) / 8.0F);
            if (k >= 1.0F) continue;
            Vec3 to = blossomHead(m.into, m.blossom, age);
            // For the first quarter of the flight the mark moves from its lift point to its out
            // point. It then eases toward the blossom, which is reached at k = 1.
            Vec3 p = m.from.lerp(m.out, clamp01(k / 0.25F)).lerp(to, k * k);
            double sc = m.into.span * 0.22 * (1.0F - k);
            Vec3 dir = to.subtract(p);
            // Falls back to pointing up when the mark sits on the blossom, to avoid normalizing a
            // zero vector.
            Vec3 tip = p.add(dir.lengthSqr() < 1.0E-6 ? UP.scale(sc) : dir.normalize().scale(sc));
            FxGeometry.shard(buf, cam, p, tip, (float) (sc * 0.5), MARK, JUNGLE, 0.85F * (1.0F - k) * fade);
        }
    }

    // ---- leaf geometry, shared by the lit and dark passes ----

    /** 0..1 leaf openness: opens piece by piece across the bloom, and folds shut at the end. */
    private float leafOpen(Station s, int i, float age) {
        // Leaf i starts i slots after the station is born and opens over pieceOpen ticks. The fold
        // only closes it to 20%, not to nothing.
        float open = (age - (s.born + i * slot())) / pieceOpen();
        if (open <= 0.0F) return 0.0F;
        open = Math.min(1.0F, open);
        return open * (1.0F - 0.8F * fold(age));
    }

    /** 0..1 blossom openness, after its station has its leaves. */
    private float blossomOpen(Station s, int i, float age) {
        float open = (age - (s.born + (5 + i) * slot())) / pieceOpen();
        if (open <= 0.0F) return 0.0F;
        return Math.min(1.0F, open) * (1.0F - fold(age));
    }

    private double leafLength(Station s, float age) {
        return s.span * (0.95 + 0.25 * Math.sin(age * 0.09));
    }

    private Vec3 blossomHead(Station s, int i, float age) {
        double ang = Math.PI * 2.0 / 3.0 * i + 0.6;
        double out = s.span * 1.12;
        // The head rises as the blossom opens, from 0.55 to 0.85 of the span, so marks follow a
        // moving target.
        double rise = s.span * (0.55 + 0.3 * blossomOpen(s, i, age));
        return s.at.add(Math.cos(ang) * out, 0.05 + rise, Math.sin(ang) * out);
    }

    /** {base, grow direction, width side axis, up-of-leaf axis} for one leaf. */
    private Vec3[] leafAxes(Station s, int i, float age) {
        double ang = Math.PI * 2.0 / 5.0 * i + 0.25; // five leaves evenly round the station
        Vec3 outDir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
        Vec3 base = s.at.add(outDir.scale(s.span * 0.92)).add(0, 0.05, 0);
        // Leaves lean outward, lean further as they fold, and sway gently.
        double tilt = 0.42 + 0.95 * fold(age) + 0.06 * Math.sin(age * 0.12 + i);
        // Tilt is measured from vertical, so 0.42 rad leans slightly outward, and the fold adds up
        // to 0.95 rad toward horizontal.
        Vec3 grow = outDir.scale(Math.sin(tilt)).add(0, Math.cos(tilt), 0).normalize();
        Vec3 side = grow.cross(UP);
        // If grow is vertical, the cross product with UP is zero, so the tangent to the circle
        // around the station is used instead.
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(-outDir.z, 0, outDir.x) : side.normalize();
        Vec3 midrib = side.cross(grow).normalize();
        return new Vec3[]{base, grow, side, midrib};
    }

    /** One tapered leaf blade: two faces meeting at a raised midrib, plus the midrib itself. */
    private static void leaf(VertexConsumer buf, Vec3 cam, Vec3 base, Vec3 grow, Vec3 side,
                             Vec3 midrib, double len, double half, float alpha) {
        Vec3 tip = base.add(grow.scale(len));
        Vec3 waist = base.add(grow.scale(len * 0.42));
        // The midrib ridge sits at 42% of the length, lifted off the blade plane, so the two faces
        // form a shallow crease.
        Vec3 top = waist.add(midrib.scale(half * 0.45));
        Vec3 a = waist.add(side.scale(half));
        Vec3 b = waist.subtract(side.scale(half));
        // Two faces, one on each side of the raised midrib...
        FxGeometry.quadFace(buf, cam, base.x, base.y, base.z, a.x, a.y, a.z, tip.x, tip.y, tip.z,
                top.x, top.y, top.z, LEAF, alpha);
        FxGeometry.quadFace(buf, cam, base.x, base.y, base.z, top.x, top.y, top.z, tip.x, tip.y, tip.z,
                b.x, b.y, b.z, JUNGLE, alpha);
        // ...and a tapered midrib from base to tip.
        FxGeometry.cylinder(buf, cam, base, tip, (float) (half * 0.14), (float) (half * 0.03), 4,
                JUNGLE, LEAF, alpha, alpha * 0.8F);
    }
}
