/*
 * Client-side visuals and sounds for siege shots in flight, their impact bursts, siege stomps and
 * matter a siege is holding. `launch` tracks each shot as a `Flying` entry with its own flight
 * sound. `burst` and `stomp` both go through `blow`, which plays a sound, shakes the camera by
 * distance and queues a `SiegeBurst`. `tick` advances the shared tick counter `now` and prunes
 * stale shots, bursts and held matter. The three render passes (`renderFog`, `render`,
 * `renderSolid`) draw from the same static lists and remove any entry whose drawing throws. All of
 * this state is static and unsynchronized.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.telvivel.mod.combat.boss.geo.SiegeEntity;
import com.telvivel.mod.combat.boss.geo.SiegeShotEntity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.Logger;

public final class SiegeFx {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Radius of the ground sample taken at a shot's landing point, and half-width of the box used
     * to cull its ground mark.
     */
    private static final float SPLASH = 3.5F;
    private static final float STOMP_REACH = 5.0F;
    /**
     * Caps on tracked shots and bursts; when a list is full, its oldest entry (index 0) is evicted
     * before a new one is added.
     */
    private static final int MAX_SHOTS = 24;
    private static final int MAX_BURSTS = 16;
    private static final double VIEW_RADIUS = 128;
    private static final float SHOT_SIZE = 1.0F;
    private static final double TRAIL_BLOCKS = 7.5;
    /**
     * Number of trail points, head included; `Flying.trailStep` spaces them so they cover about
     * `TRAIL_BLOCKS` of path.
     */
    private static final int TRAIL_NODES = 11;
    /**
     * Debris is shed every 2 units of flown distance, at most 6 pieces are drawn at once, and
     * globs fall with this gravity per tick squared.
     */
    private static final int SHED_EVERY = 2;
    private static final int SHED_ALIVE = 6;
    private static final float SHED_GRAVITY = 0.05F;
    /**
     * Camera shake reaches only within 24 blocks; impacts shake harder than stomps.
     */
    private static final double QUAKE_RANGE = 24.0;
    private static final float QUAKE = 0.5F;
    private static final float STOMP_QUAKE = 0.34F;
    private static final float IMPACT_VOLUME = 1;
    private static final float LAUNCH_VOLUME = 1;
    private static final float FLIGHT_VOLUME = 0.8F;
    private static final float STOMP_VOLUME = 1;

    private static final SoundEvent LAUNCH = event("siege.launch");
    private static final SoundEvent FLIGHT = event("siege.flight");
    private static final SoundEvent STOMP = event("siege.stomp");

    /**
     * One impact sound per shape, keyed by the lowercased shape name, so shape `ROCK` uses
     * "siege.impact.rock".
     */
    private static final Map<SiegeMatter.Shape, SoundEvent> IMPACTS
            = new EnumMap<SiegeMatter.Shape, SoundEvent>(SiegeMatter.Shape.class);

    static {
        for (SiegeMatter.Shape shape : SiegeMatter.Shape.values()) {
            IMPACTS.put(shape, event("siege.impact." + shape.name().toLowerCase(Locale.ROOT)));
        }
    }

    /**
     * Kept in launch order, so index 0 is always the oldest shot.
     */
    private static final List<Flying> SHOTS = new ArrayList<Flying>();
    private static final List<SiegeBurst> BURSTS = new ArrayList<SiegeBurst>();
    /**
     * Held matter keyed by siege entity id.
     */
    private static final Map<Integer, Held> HELD = new HashMap<Integer, Held>();
    /**
     * Tick count, advanced only in `tick` and never reset, even by `clearAll`; bursts record it as
     * their birth time.
     */
    private static long now;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final Vec3 DOWN = new Vec3(0.0, -1.0, 0.0);

    private SiegeFx() {
    }

    /**
     * Any runtime error is logged and swallowed so a failed effect cannot break the caller.
     */
    public static void launch(SiegeShotEntity shot) {
        try {
            Minecraft mc = Minecraft.getInstance();
            ClientLevel level = mc.level;
            if (level == null) {
                return;
            }
            // The evicted shot is silenced before it is dropped, so its flight sound does not keep
            // playing untracked.
            if (SHOTS.size() >= MAX_SHOTS) {
                SHOTS.remove(0).silence();
            }
            Flying flying = new Flying(level, shot);
            SHOTS.add(flying);
            if (shot.seenFromLaunch()) {
                // Pitch varies randomly between 0.94 and 1.06.
                level.playLocalSound(shot.getX(), shot.getY(), shot.getZ(), LAUNCH,
                        SoundSource.HOSTILE, LAUNCH_VOLUME,
                        0.94F + level.random.nextFloat() * 0.12F, false);
            }
            // The voice is set only after the entry is in `SHOTS`; if creating or playing it
            // throws, `voice` stays null, which `silence` tolerates.
            flying.voice = new SiegeFlightSound(FLIGHT, shot, FLIGHT_VOLUME);
            mc.getSoundManager().play(flying.voice);
        } catch (RuntimeException e) {
            LOGGER.warn("Siege shot not drawn: {}", e.toString());
        }
    }

    /**
     * Matches the tracked entry by object identity, then stops tracking it and ends its sound. The
     * entry's precomputed ground is reused only if the burst happens within 0.01 blocks of the
     * planned landing point in both x and z. For example, planned 10.0, burst at 10.3 gives a
     * fresh sample in `blow`. If no entry matches, `ground` stays null.
     */
    public static void burst(SiegeShotEntity shot) {
        SiegeGround ground = null;
        Iterator<Flying> it = SHOTS.iterator();
        while (it.hasNext()) {
            Flying flying = it.next();
            if (flying.shot != shot) {
                continue;
            }
            it.remove();
            flying.silence();
            if (Math.abs(flying.ground.x - shot.getX()) < 0.01
                    && Math.abs(flying.ground.z - shot.getZ()) < 0.01) {
                ground = flying.ground;
            }
            break;
        }
        SiegeMatter matter = SiegeMatter.of(shot.typeId());
        blow(matter, shot.getX(), shot.getY(), shot.getZ(), ground, SPLASH,
                false, shot.thrownLive(), IMPACTS.get(matter.shape()), IMPACT_VOLUME, SiegeFx.QUAKE);
    }

    /**
     * Stomps always count as live, have no precomputed ground and sample a wider area
     * (`STOMP_REACH`).
     */
    public static void stomp(SiegeEntity siege) {
        SiegeMatter matter = SiegeMatter.of(siege.typeId());
        blow(matter, siege.getX(), siege.getY(), siege.getZ(), null, STOMP_REACH,
                true, true, STOMP, STOMP_VOLUME, SiegeFx.STOMP_QUAKE);
    }

    /**
     * Sound and camera shake happen before the view-radius check, so both still apply when the
     * burst is too far away to be drawn. The shake falls off with the square of distance: at 12
     * blocks, falloff is 0.5, so an impact adds 0.5 × 0.25 = 0.125 trauma.
     */
    private static void blow(SiegeMatter matter, double x, double y, double z, SiegeGround known,
                             float reach, boolean stomp, boolean live, SoundEvent sound,
                             float volume, float quake) {
        try {
            Minecraft mc = Minecraft.getInstance();
            ClientLevel level = mc.level;
            if (level == null) {
                return;
            }
            level.playLocalSound(x, y, z, sound, SoundSource.HOSTILE, volume,
                    0.92F + level.random.nextFloat() * 0.16F, false);
            if (mc.player != null) {
                double dist = Math.sqrt(mc.player.distanceToSqr(x, y, z));
                if (dist < QUAKE_RANGE) {
                    float falloff = (float) (1 - dist / QUAKE_RANGE);
                    FxEngine.addTrauma(quake * falloff * falloff);
                }
            }
            if (mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(x, y, z)
                    > VIEW_RADIUS * VIEW_RADIUS) {
                return;
            }
            // Particle setting scales burst detail; any other setting draws at full detail.
            float detail = switch (mc.options.particles().get()) {
                case MINIMAL -> 0.45F;
                case DECREASED -> 0.7F;
                default -> 1;
            };
            if (BURSTS.size() >= MAX_BURSTS) {
                BURSTS.remove(0);
            }
            // One seed feeds both a freshly sampled ground and the burst, so the ground outline
            // and the burst stay consistent.
            long seed = level.random.nextLong();
            SiegeGround ground = known != null ? known
                    : new SiegeGround(level, x, y, z, reach, seed);
            BURSTS.add(new SiegeBurst(level, matter, ground, y, now, seed, stomp, live, detail));
        } catch (RuntimeException e) {
            LOGGER.warn("Siege burst not drawn: {}", e.toString());
        }
    }

    /**
     * The entry is created on the first call for a siege id, and its matter is fixed then; later
     * calls with another `typeId` change only position, charge and frame. Charge is capped at 1
     * but has no lower bound. The frame stamp marks the entry as fresh for the render passes and
     * for `tick`.
     */
    public static void holdMatter(int siegeId, double x, double y, double z, float charge,
                                  String typeId) {
        Held held = HELD.computeIfAbsent(siegeId, id -> new Held(typeId, id));
        held.x = x;
        held.y = y;
        held.z = z;
        held.charge = Math.min(1, charge);
        held.frame = FxEngine.frame();
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, everything is cleared and `now` does not advance.
        if (mc.level == null) {
            clearAll();
            return;
        }
        now++;
        ClientLevel level = mc.level;
        Iterator<Flying> it = SHOTS.iterator();
        while (it.hasNext()) {
            Flying flying = it.next();
            // A shot stays tracked only while it is in the current level, not removed and not yet
            // burst; otherwise it is dropped and silenced.
            if (flying.level == level && !flying.shot.isRemoved() && !flying.shot.hasBurst()) {
                continue;
            }
            it.remove();
            flying.silence();
        }
        // Bursts expire once their age in ticks exceeds their life, or when the level has changed.
        BURSTS.removeIf(burst -> burst.level != level || now - burst.born > burst.life);
        int frame = FxEngine.frame();
        // Held matter not updated for more than 2 frames is removed. The render passes already
        // skip it after 1 frame, so an entry with a gap of exactly 2 is kept but not drawn.
        HELD.values().removeIf(held -> frame - held.frame > 2);
    }

    /**
     * Silences every voice before clearing, so no flight sound outlives its entry.
     */
    public static void clearAll() {
        for (Flying flying : SHOTS) {
            flying.silence();
        }
        SHOTS.clear();
        BURSTS.clear();
        HELD.clear();
    }

    /**
     * Draws ground shadows under grounded shots and the under-light of each burst. `clock` is
     * `now` plus the partial tick, giving a smooth time value. Errors remove entries through the
     * iterator, which is safe during iteration.
     */
    public static void renderFog(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                                 float partialTick) {
        float clock = now + partialTick;
        Iterator<Flying> it = SHOTS.iterator();
        while (it.hasNext()) {
            Flying flying = it.next();
            try {
                if (flying.ground.grounded && flying.markInView(cam)) {
                    SiegeMark.shadow(buffer, cam, flying.ground, flying.progress(partialTick));
                }
            } catch (RuntimeException e) {
                dropShot(it, flying, e);
            }
        }
        Iterator<SiegeBurst> burstIt = BURSTS.iterator();
        while (burstIt.hasNext()) {
            SiegeBurst burst = burstIt.next();
            try {
                if (inView(burst, cam)) {
                    burst.underLight(buffer, cam, left, up, clock);
                }
            } catch (RuntimeException e) {
                dropBurst(burstIt, e);
            }
        }
    }

    /**
     * Light pass: ground marks for grounded shots, shot glow and trails, held matter (drawn facing
     * `DOWN`) and burst light.
     */
    public static void render(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                              float partialTick) {
        float clock = now + partialTick;
        Iterator<Flying> it = SHOTS.iterator();
        while (it.hasNext()) {
            Flying flying = it.next();
            try {
                if (flying.ground.grounded && flying.markInView(cam)) {
                    SiegeMark.light(buffer, cam, left, up, flying.ground, flying.matter,
                            flying.progress(partialTick), clock);
                }
                flying.light(buffer, cam, left, up, partialTick, clock);
            } catch (RuntimeException e) {
                dropShot(it, flying, e);
            }
        }
        Iterator<Held> heldIt = HELD.values().iterator();
        while (heldIt.hasNext()) {
            Held held = heldIt.next();
            try {
                if (!held.drawnThisFrame()) {
                    continue;
                }
                SiegeShapes.light(buffer, cam, left, up, held.matter, held.x, held.y, held.z,
                        DOWN, held.charge, held.seed, clock);
            } catch (RuntimeException e) {
                dropHeld(heldIt, e);
            }
        }
        Iterator<SiegeBurst> burstIt = BURSTS.iterator();
        while (burstIt.hasNext()) {
            SiegeBurst burst = burstIt.next();
            try {
                if (inView(burst, cam)) {
                    burst.light(buffer, cam, left, up, clock);
                }
            } catch (RuntimeException e) {
                dropBurst(burstIt, e);
            }
        }
    }

    /**
     * Solid pass: shot bodies with their shed debris, held matter (drawn facing `UP`) and solid
     * burst parts.
     */
    public static void renderSolid(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                                   float partialTick) {
        float clock = now + partialTick;
        Iterator<Flying> it = SHOTS.iterator();
        while (it.hasNext()) {
            Flying flying = it.next();
            try {
                flying.solid(buffer, cam, left, up, partialTick, clock);
            } catch (RuntimeException e) {
                dropShot(it, flying, e);
            }
        }
        Iterator<Held> heldIt = HELD.values().iterator();
        while (heldIt.hasNext()) {
            Held held = heldIt.next();
            try {
                if (!held.drawnThisFrame()) {
                    continue;
                }
                SiegeShapes.solid(buffer, cam, left, up, held.matter, held.skin, held.x, held.y,
                        held.z, UP, held.charge, held.seed, clock);
            } catch (RuntimeException e) {
                dropHeld(heldIt, e);
            }
        }
        Iterator<SiegeBurst> burstIt = BURSTS.iterator();
        while (burstIt.hasNext()) {
            SiegeBurst burst = burstIt.next();
            try {
                if (inView(burst, cam)) {
                    burst.solid(buffer, cam, left, up, clock);
                }
            } catch (RuntimeException e) {
                dropBurst(burstIt, e);
            }
        }
    }

    /**
     * A burst must be within `VIEW_RADIUS` and its box must pass `FxGeometry.visible`; the box is
     * 28 blocks wide and runs from 3 below to 20 above the burst.
     */
    private static boolean inView(SiegeBurst burst, Vec3 cam) {
        return cam.distanceToSqr(burst.x, burst.y, burst.z) <= VIEW_RADIUS * VIEW_RADIUS
                && FxGeometry.visible(burst.x - 14, burst.y - 3, burst.z - 14,
                        burst.x + 14, burst.y + 20, burst.z + 14);
    }

    /**
     * Unlike bursts and held matter, a dropped shot also has its sound ended.
     */
    private static void dropShot(Iterator<Flying> it, Flying flying, RuntimeException e) {
        it.remove();
        flying.silence();
        LOGGER.warn("Siege shot dropped after a render error: {}", e.toString());
    }

    private static void dropHeld(Iterator<Held> it, RuntimeException e) {
        it.remove();
        LOGGER.warn("Siege matter dropped after a render error: {}", e.toString());
    }

    private static void dropBurst(Iterator<SiegeBurst> it, RuntimeException e) {
        it.remove();
        LOGGER.warn("Siege burst dropped after a render error: {}", e.toString());
    }

    private static final class Held {
        final SiegeMatter matter;
        final SiegeLump.Skin skin;
        final long seed;
        double x;
        double y;
        double z;
        float charge;
        int frame;

        Held(String typeId, int siegeId) {
            this.matter = SiegeMatter.of(typeId);
            this.skin = SiegeShapes.skin(matter);
            // The seed is derived only from the siege id, so it stays the same for as long as that
            // id is held.
            this.seed = siegeId * -7046029254386353131L;
        }

        /**
         * True when the entry was updated in the current frame or the one before it.
         */
        boolean drawnThisFrame() {
            return FxEngine.frame() - frame <= 1;
        }
    }

    /**
     * Per-shot snapshot taken at launch: the flight path, matter, skin, seed and ground sampled at
     * the landing point, plus the playing flight sound.
     */
    private static final class Flying {
        final ClientLevel level;
        final SiegeShotEntity shot;
        final SiegeFlight flight;
        final SiegeMatter matter;
        final SiegeLump.Skin skin;
        final SiegeGround ground;
        final long seed;
        final double trailStep;
        SiegeFlightSound voice;

        Flying(ClientLevel level, SiegeShotEntity shot) {
            this.level = level;
            this.shot = shot;
            this.flight = shot.flight();
            this.matter = SiegeMatter.of(shot.typeId());
            this.skin = SiegeShapes.skin(matter);
            this.seed = shot.getId() * -4658895280553007687L;
            this.ground = new SiegeGround(level, shot.landX(), shot.landY(), shot.landZ(),
                    SPLASH, seed);
            // `span` is the horizontal length of the heading. `trailStep` is the progress gap
            // between trail nodes, sized so the nodes span about 7.5 blocks of a path taken as
            // `span + 2 × apex`, never less than 4. Example: span 20 and apex 5 give trailSpan 30,
            // so trailStep = 7.5 / 30 / 10 = 0.025.
            double span = Math.sqrt(flight.headingX() * flight.headingX()
                    + flight.headingZ() * flight.headingZ());
            double trailSpan = Math.max(4, span + 2 * flight.apex());
            this.trailStep = TRAIL_BLOCKS / trailSpan / (TRAIL_NODES - 1);
        }

        void silence() {
            if (voice != null) {
                voice.end();
            }
        }

        /**
         * Converts distance flown at this partial tick into a position along the flight, which the
         * path methods take as input.
         */
        float progress(float partialTick) {
            return (float) flight.progress(shot.flown(partialTick));
        }

        boolean markInView(Vec3 cam) {
            double x = ground.x;
            double y = ground.y;
            double z = ground.z;
            return cam.distanceToSqr(x, y, z) <= VIEW_RADIUS * VIEW_RADIUS
                    && FxGeometry.visible(x - SPLASH, y - 3, z - SPLASH,
                            x + SPLASH, y + 12, z + SPLASH);
        }

        Vec3 heading(double along) {
            double x = flight.headingX();
            double y = flight.headingY(along);
            double z = flight.headingZ();
            double len = Math.sqrt(x * x + y * y + z * z);
            // Normalized heading; a near-zero vector falls back to straight up to avoid dividing
            // by zero.
            return len < 1.0E-6 ? SiegeFx.UP : new Vec3(x / len, y / len, z / len);
        }

        void light(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float partialTick,
                   float clock) {
            double along = progress(partialTick);
            double x = flight.x(along);
            double y = flight.y(along);
            double z = flight.z(along);
            // Skips drawing when a 20-block box around the shot is off screen.
            if (!FxGeometry.visible(x - 10, y - 10, z - 10, x + 10, y + 10, z + 10)) {
                return;
            }
            trail(buffer, cam, left, up, along);
            SiegeShapes.light(buffer, cam, left, up, matter, x, y, z, heading(along), SHOT_SIZE,
                    seed, clock);
        }

        void trail(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, double along) {
            // Node count grows with progress, so `back` never goes below zero. With `along` = 2.5
            // × trailStep, there are 3 nodes at along, along − step and along − 2·step; with fewer
            // than 2 nodes there is no ribbon. `pts[0]` is the head.
            int nodes = Math.min(TRAIL_NODES, (int) (along / trailStep) + 1);
            if (nodes < 2) {
                return;
            }
            Vec3[] pts = new Vec3[nodes];
            for (int i = 0; i < nodes; i++) {
                double back = along - i * trailStep;
                pts[i] = new Vec3(flight.x(back), flight.y(back), flight.z(back));
            }
            // Wide, faint outer ribbon first, then a narrower, brighter core from the hot color to
            // the base color.
            FxGeometry.ribbon(buffer, cam, left, up, pts, 1.7F, 0.10F, matter.color(), matter.color(),
                    0.4F, 0);
            FxGeometry.ribbon(buffer, cam, left, up, pts, 0.7F, 0.05F, matter.hot(),
                    matter.color(), 0.8F, 0);
            if (matter.shape() == SiegeMatter.Shape.BOLT
                    && matter.motif() == FxStyle.Motif.VOLTAGE) {
                // Only voltage bolts get a jagged arc along the trail. Its seed changes every 2
                // ticks, so its shape changes at that rate.
                FxGeometry.bolt(buffer, cam, left, up, pts[0], pts[nodes - 1],
                        seed + shot.tickCount / 2, 0.09F, matter.hot(), 0.95F, 8, 0.9, 1.5);
            }
        }

        void solid(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float partialTick,
                   float clock) {
            double along = progress(partialTick);
            double x = flight.x(along);
            double y = flight.y(along);
            double z = flight.z(along);
            if (!FxGeometry.visible(x - 10, y - 10, z - 10, x + 10, y + 10, z + 10)) {
                return;
            }
            SiegeShapes.solid(buffer, cam, left, up, matter, skin, x, y, z, heading(along), SHOT_SIZE,
                    seed, clock);
            shed(buffer, cam, left, up, partialTick, clock);
        }

        /**
         * Only rock and glob shots shed debris.
         */
        private void shed(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                          float partialTick, float clock) {
            boolean rock = matter.shape() == SiegeMatter.Shape.ROCK;
            if (!rock && matter.shape() != SiegeMatter.Shape.GLOB) {
                return;
            }
            double flown = shot.flown(partialTick);
            // `last` is the flown distance rounded down to a multiple of 2. For example, flown 7.3
            // gives pieces at 6, 4, 2 and 0 with ages 1.3, 3.3, 5.3 and 7.3. Ages stay below 12,
            // so a rock's fade stays positive.
            int last = (int) (flown / SHED_EVERY) * SHED_EVERY;
            // Rock smoke is a half blend of the matter's shade toward a fixed gray; globs do not
            // use it.
            int smoke = rock ? FxGeometry.lerpColor(matter.shade(), 0xFF4A4640, 0.5F) : 0;
            for (int k = 0; k < SHED_ALIVE; k++) {
                int shedAt = last - k * SHED_EVERY;
                if (shedAt < 0) {
                    break;
                }
                float age = (float) (flown - shedAt);
                // Maps the flown distance at which the piece was shed to a point on the flight
                // path.
                double fraction = flight.progress(shedAt);
                double px = flight.x(fraction);
                double py = flight.y(fraction);
                double pz = flight.z(fraction);
                if (rock) {
                    float fade = 1 - age / 12;
                    // Rock puffs rise, grow and fade with age.
                    FxGeometry.puff(buffer, cam, left, up, px, py + age * 0.03, pz,
                            0.8F + age * 0.13F, smoke, smoke, 0.5F * fade, 12);
                } else {
                    // falling distance under constant gravity: g * t^2 / 2
                    double drop = 0.5 * SHED_GRAVITY * age * age;
                    // Glob pieces fall from their shed point and get smaller for older indices.
                    SiegeLump.COARSE.draw(buffer, cam, px, py - drop, pz, 0.2F - k * 0.015F,
                            SiegeFx.UP, 1.5F, 0, seed + shedAt, skin, clock, 0.95F);
                }
            }
        }
    }

    /**
     * Sounds live in the "telvivel" namespace.
     */
    private static SoundEvent event(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("telvivel", name));
    }
}
