/*
 * Draws seasonal rift particle effects on the client from server packet data, and keeps each
 * effect alive only while packets keep refreshing it. accept checks a packet, then stores or
 * refreshes an Emitter in the static EMITTERS map under a key built from kind and id, or removes
 * that entry when the packet is closing. onClientTick counts down every emitter's hold once per
 * unpaused tick. It drops emitters that have expired or belong to another level, and passes the
 * rest to riftRing, barrierStrip or domeAir by kind. Those three only work out positions and send
 * every particle through send, which drops points out of range of the local player's block and
 * scatters the rest with Gaussian jitter.
 */
package com.telvivel.mod.combat.fx;

import com.telvivel.mod.network.S2C_SeasonalFxPacket;

import net.minecraft.core.particles.ParticleTypes;

/**
 * Client side: renders seasonal rift effects sent from the server as S2C_SeasonalFxPacket data. Each
 * emitter stays alive for HOLD_TICKS after its last packet and is re-rendered every tick from the stored
 * inputs (vanilla-style randomized particle sprays).
 */
@net.neoforged.fml.common.EventBusSubscriber(
        modid = "telvivel",
        value = net.neoforged.api.distmarker.Dist.CLIENT
)
public final class SeasonalRiftFx {

    /**
     * Ticks an emitter lasts without a new packet. accept sets hold to 60 and each tick decrements
     * it before drawing, so one refresh gives 59 drawn ticks and the emitter is removed on the
     * 60th.
     */
    private static final int HOLD_TICKS = 60;
    /**
     * Radius around the viewer's block centre inside which send spawns particles;
     * closerToCenterThan requires the distance to be strictly less than 32.
     */
    private static final double SEND_RANGE = 32.0;

    /**
     * Kind codes carried in the packet. accept rejects any value outside 0..2, so every stored
     * emitter matches one case of the tick switch.
     */
    private static final int RIFT_RING = 0, BARRIER_STRIP = 1, DOME_AIR = 2;
    /**
     * The typeId that riftRing draws in its volcanic style; in RIM_OF_TYPE this index holds ASH.
     */
    private static final int VOLCANIC = 18;
    // === Rift portal geometry: a layered elliptical rim, a narrowing cone of rings and a barrier
        // wall behind it, turned to face the nearest player each tick. ===
        private static final int RIM_LAYERS = 3, CONE_LAYERS = 8, POINTS_PER_RING = 40;
        private static final double RADIUS_X = 1.4, RADIUS_Y = 2.4, DEPTH_STEP = 0.25;
        /**
         * The barrier wall is a 14 by 22 grid, which is 308 points, each sending 4 barrier
         * particles, plus 1 glow particle when volcanic.
         */
        private static final int WALL_POINTS_X = 14, WALL_POINTS_Y = 22;
        private static final net.minecraft.core.particles.DustParticleOptions WALL_RED =
                new net.minecraft.core.particles.DustParticleOptions(
                        new org.joml.Vector3f(0.8f, 0.05f, 0.05f), 1.0f);
        private static final net.minecraft.core.particles.DustParticleOptions WALL_GLOW =
                new net.minecraft.core.particles.DustParticleOptions(
                        new org.joml.Vector3f(1.0f, 0.1f, 0.1f), 1.5f);

    /**
     * Rim particle per typeId. accept uses its length of 20 as the typeId bound, and AIR_OF_TYPE
     * also has 20 entries, so domeAir stays in bounds.
     */
    private static final net.minecraft.core.particles.ParticleOptions[] RIM_OF_TYPE = {
            net.minecraft.core.particles.ParticleTypes.FLAME, net.minecraft.core.particles.ParticleTypes.SPLASH,
            net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK, net.minecraft.core.particles.ParticleTypes.CHERRY_LEAVES,
            net.minecraft.core.particles.ParticleTypes.SNOWFLAKE,
            new net.minecraft.core.particles.BlockParticleOption(net.minecraft.core.particles.ParticleTypes.FALLING_DUST, net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState()),
            net.minecraft.core.particles.ParticleTypes.CLOUD, net.minecraft.core.particles.ParticleTypes.WITCH,
            net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME,
            net.minecraft.core.particles.ParticleTypes.GLOW, net.minecraft.core.particles.ParticleTypes.DRAGON_BREATH,
            net.minecraft.core.particles.ParticleTypes.SCRAPE,
            new net.minecraft.core.particles.BlockParticleOption(net.minecraft.core.particles.ParticleTypes.FALLING_DUST, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState()),
            net.minecraft.core.particles.ParticleTypes.COMPOSTER, net.minecraft.core.particles.ParticleTypes.SNEEZE,
            net.minecraft.core.particles.ParticleTypes.CRIT, net.minecraft.core.particles.ParticleTypes.SOUL,
            net.minecraft.core.particles.ParticleTypes.ENCHANTED_HIT, net.minecraft.core.particles.ParticleTypes.ASH,
            net.minecraft.core.particles.ParticleTypes.SOUL
    };
    /**
     * Same order as RIM_OF_TYPE for indices 0 to 17; indices 18 and 19 are both CLOUD here.
     */
    private static final net.minecraft.core.particles.ParticleOptions[] AIR_OF_TYPE = {
            net.minecraft.core.particles.ParticleTypes.FLAME, net.minecraft.core.particles.ParticleTypes.SPLASH,
            net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK, net.minecraft.core.particles.ParticleTypes.CHERRY_LEAVES,
            net.minecraft.core.particles.ParticleTypes.SNOWFLAKE,
            new net.minecraft.core.particles.BlockParticleOption(net.minecraft.core.particles.ParticleTypes.FALLING_DUST, net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState()),
            net.minecraft.core.particles.ParticleTypes.CLOUD, net.minecraft.core.particles.ParticleTypes.WITCH,
            net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME,
            net.minecraft.core.particles.ParticleTypes.GLOW, net.minecraft.core.particles.ParticleTypes.DRAGON_BREATH,
            net.minecraft.core.particles.ParticleTypes.SCRAPE,
            new net.minecraft.core.particles.BlockParticleOption(net.minecraft.core.particles.ParticleTypes.FALLING_DUST, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState()),
            net.minecraft.core.particles.ParticleTypes.COMPOSTER, net.minecraft.core.particles.ParticleTypes.SNEEZE,
            net.minecraft.core.particles.ParticleTypes.CRIT, net.minecraft.core.particles.ParticleTypes.SOUL,
            net.minecraft.core.particles.ParticleTypes.ENCHANTED_HIT, net.minecraft.core.particles.ParticleTypes.CLOUD,
            net.minecraft.core.particles.ParticleTypes.CLOUD
    };

    /**
     * Copy of one packet's inputs plus the level it arrived in and its remaining hold count. The
     * meaning of a to d depends on kind, as given in each draw method's comment.
     */
    private static final class Emitter {
        final int kind;
        final int typeId;
        final double x, y, z;
        final int a, b, c, d;
        /**
         * Compared by reference against the current level in accept and in the tick, so emitters
         * from a previous level are replaced or dropped.
         */
        net.minecraft.client.multiplayer.ClientLevel level;
        /**
         * Starts at 0 in the constructor; accept always sets it straight after.
         */
        int hold;

        Emitter(S2C_SeasonalFxPacket msg, net.minecraft.client.multiplayer.ClientLevel level) {
            this.kind = msg.kind();
            this.typeId = msg.typeId();
            this.x = msg.x();
            this.y = msg.y();
            this.z = msg.z();
            this.a = msg.a();
            this.b = msg.b();
            this.c = msg.c();
            this.d = msg.d();
            this.level = level;
        }

        /**
         * Leaves out kind because kind is already part of the map key. Positions are compared with
         * exact double equality, so any change in position rebuilds the emitter.
         */
        boolean same(S2C_SeasonalFxPacket msg) {
            return typeId == msg.typeId() && x == msg.x() && y == msg.y() && z == msg.z()
                    && a == msg.a() && b == msg.b() && c == msg.c() && d == msg.d();
        }
    }

    /**
     * Live emitters by key(kind, id). A LinkedHashMap draws them in first-insertion order, and a
     * put on an existing key keeps its place.
     */
    private static final java.util.Map<Long, Emitter> EMITTERS = new java.util.LinkedHashMap<>();

    private SeasonalRiftFx() {
    }

    /**
     * Puts kind in the high 32 bits and id in the low 32. The mask stops a negative id from
     * sign-extending over kind: kind 1 with id -1 gives 0x1_FFFFFFFF, but without the mask it
     * would give -1 for every kind.
     */
    private static long key(int kind, int id) {
        return ((long) kind << 32) | (id & 0xFFFFFFFFL);
    }

    public static void accept(S2C_SeasonalFxPacket msg) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Rejected before the closing check, so a closing packet with an unknown kind removes
        // nothing.
        if (msg.kind() < RIFT_RING || msg.kind() > DOME_AIR) {
            return;
        }
        // Checked for every kind, including barrier strips that never read typeId, and also for
        // closing packets.
        if (msg.typeId() < 0 || msg.typeId() >= RIM_OF_TYPE.length) {
            return;
        }

        long key = key(msg.kind(), msg.id());
        if (msg.closing()) {
            EMITTERS.remove(key);
            return;
        }
        Emitter emitter = EMITTERS.get(key);
        // Rebuilds the emitter when the key is new, the level changed or any input differs;
        // otherwise the existing emitter is kept and only its hold is refreshed.
        if (emitter == null || emitter.level != mc.level || !emitter.same(msg)) {
            emitter = new Emitter(msg, mc.level);
            EMITTERS.put(key, emitter);
        }
        // Every accepted packet, even an identical repeat, pushes expiry back to a full
        // HOLD_TICKS.
        emitter.hold = HOLD_TICKS;
    }

    public static void clearAll() {
        EMITTERS.clear();
    }

    /**
     * Runs after each client tick and is the only place emitters age, expire and get drawn.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        if (EMITTERS.isEmpty()) {
            return;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        net.minecraft.client.player.LocalPlayer player = mc.player;
        // With no level or player nothing can be drawn, so every emitter is discarded.
        if (level == null || player == null) {
            clearAll();
            return;
        }
        // Returns before the countdown, so emitters keep their remaining hold while the game is
        // paused.
        if (mc.isPaused()) {
            return;
        }

        // Sampled once per tick and shared by every send call as the range centre.
        net.minecraft.core.BlockPos viewer = player.blockPosition();
        java.util.Iterator<Emitter> it = EMITTERS.values().iterator();
        while (it.hasNext()) {
            Emitter e = it.next();
            // The pre-decrement means hold reaching 0 removes the emitter on that tick without
            // drawing it.
            if (e.level != level || --e.hold <= 0) {
                it.remove();
                continue;
            }

            // No default branch is needed because accept only stores kinds 0 to 2.
            switch (e.kind) {
                case RIFT_RING -> riftRing(level, viewer, e);
                case BARRIER_STRIP -> barrierStrip(level, viewer, e);
                case DOME_AIR -> domeAir(level, viewer, e);
            }
        }
    }

    /** Inputs: x/y/z = rift position, typeId = season type. */
        private static void riftRing(net.minecraft.client.multiplayer.ClientLevel level,
                                     net.minecraft.core.BlockPos viewer, Emitter e) {
            double sx = e.x, sy = e.y, sz = e.z;
            boolean volcanic = e.typeId == VOLCANIC;

            // Path beacon - a column of light above the rift site so players can find it from afar.
            if (level.getGameTime() % 10 == 0L) {
                // Every 10 game ticks: 22 END_ROD particles at heights 2, 4 and so on up to 44,
                // then a PORTAL burst of 8 at height 45.
                for (int h = 2; h <= 44; h += 2) {
                    send(level, viewer, net.minecraft.core.particles.ParticleTypes.END_ROD, sx, sy + h, sz, 1, 0.05, 0.4, 0.05, 0.0);
                }
                send(level, viewer, net.minecraft.core.particles.ParticleTypes.PORTAL, sx, sy + 45, sz, 8, 0.3, 0.6, 0.3, 0.02);
            }

                // === Anchor the portal to the nearest player so the ellipse always faces the viewer. ===
                net.minecraft.world.entity.player.Player nearest = level.getNearestPlayer(sx, sy, sz, 32.0, false);
                // Horizontal unit vector from the nearest player within 32 blocks toward the rift,
                // or +Z when there is none.
                net.minecraft.world.phys.Vec3 look = nearest != null
                        ? new net.minecraft.world.phys.Vec3(sx - nearest.getX(), 0, sz - nearest.getZ()).normalize()
                        : new net.minecraft.world.phys.Vec3(0, 0, 1);
                net.minecraft.world.phys.Vec3 up = new net.minecraft.world.phys.Vec3(0, 1, 0);
                net.minecraft.world.phys.Vec3 right = look.cross(up).normalize();
                // When the player stands directly over the rift centre, Vec3.normalize gives a
                // zero look, so the cross product is zero and right falls back to the world X
                // axis.
                if (right.lengthSqr() < 1.0e-6) {
                    right = new net.minecraft.world.phys.Vec3(1, 0, 0);
                }
                // With a horizontal look this comes out as world up: look (0,0,1) gives right
                // (-1,0,0), and right crossed with look is (0,1,0).
                net.minecraft.world.phys.Vec3 portalUp = right.cross(look).normalize();
                // look points away from the viewer, so the portal front sits 0.6 blocks behind the
                // rift centre and deeper layers recede further.
                net.minecraft.world.phys.Vec3 basePos = new net.minecraft.world.phys.Vec3(sx, sy, sz).add(look.scale(0.6));

                net.minecraft.core.particles.ParticleOptions typeParticle = RIM_OF_TYPE[e.typeId];
                net.minecraft.core.particles.ParticleOptions whiteParticle = volcanic ? net.minecraft.core.particles.ParticleTypes.FLAME : net.minecraft.core.particles.ParticleTypes.END_ROD;
                net.minecraft.core.particles.ParticleOptions barrierParticle = volcanic ? WALL_RED : net.minecraft.core.particles.ParticleTypes.DRAGON_BREATH;

                // === Tier 1 - outer rim: stacked elliptical rings in the season's particle, shrinking
                // slightly with depth; volcanic rifts add smoke on every rim point. ===
                for (int layer = 0; layer < RIM_LAYERS; layer++) {
                    // Layer 1 gives frac 1/3, so rx = 1.4 × (1 - 0.0667) ≈ 1.31 and ry ≈ 2.24,
                    // placed at depth 0.25.
                    double frac = layer / (double) RIM_LAYERS;
                    double rx = RADIUS_X * (1 - frac * 0.2);
                    double ry = RADIUS_Y * (1 - frac * 0.2);
                    net.minecraft.world.phys.Vec3 rimBase = basePos.add(look.scale(layer * DEPTH_STEP));
                    for (int i = 0; i < POINTS_PER_RING; i++) {
                        double theta = (2.0 * Math.PI * i) / POINTS_PER_RING;
                        net.minecraft.world.phys.Vec3 offset = right.scale(Math.cos(theta) * rx).add(portalUp.scale(Math.sin(theta) * ry));
                        net.minecraft.world.phys.Vec3 pos = rimBase.add(offset);
                        send(level, viewer, typeParticle, pos.x, pos.y, pos.z, 1, 0.01, 0.01, 0.01, 0.0);
                        if (volcanic) {
                            send(level, viewer, net.minecraft.core.particles.ParticleTypes.SMOKE, pos.x, pos.y, pos.z, 1, 0.02, 0.02, 0.02, 0.0);
                        }
                    }
                }

                // === Tier 2 - inner cone: rings that narrow as they recede along the look direction. ===
                double rxFinal = RADIUS_X, ryFinal = RADIUS_Y;
                net.minecraft.world.phys.Vec3 baseFinal = basePos;
                // Layer numbers continue from 3 to 7, giving five rings at depths 0.75 to 1.75.
                // frac divides by CONE_LAYERS, so layer 3 shrinks to 0.775, giving rx ≈ 1.09,
                // already narrower than the last rim's 1.21.
                for (int layer = RIM_LAYERS; layer < CONE_LAYERS; layer++) {
                    double frac = layer / (double) CONE_LAYERS;
                    double shrink = 1 - frac * 0.6;
                    // After the loop these hold layer 7's values: shrink 0.475, rx 0.665, ry 1.14
                    // and depth 1.75, which size and place the wall.
                    rxFinal = RADIUS_X * shrink;
                    ryFinal = RADIUS_Y * shrink;
                    baseFinal = basePos.add(look.scale(layer * DEPTH_STEP));
                    for (int i = 0; i < POINTS_PER_RING; i++) {
                        double theta = (2.0 * Math.PI * i) / POINTS_PER_RING;
                        net.minecraft.world.phys.Vec3 offset = right.scale(Math.cos(theta) * rxFinal).add(portalUp.scale(Math.sin(theta) * ryFinal));
                        net.minecraft.world.phys.Vec3 pos = baseFinal.add(offset);
                        send(level, viewer, whiteParticle, pos.x, pos.y, pos.z, 2, 0.02, 0.02, 0.02, 0.0);
                    }
                }

                // === Tier 3 - barrier wall: a flat grid of particles just behind the last cone ring,
                // sized to that ring. Volcanic uses red dust with a glow, other types use DRAGON_BREATH. ===
                net.minecraft.world.phys.Vec3 wallPos = baseFinal.add(look.scale(DEPTH_STEP));
                for (int ix = 0; ix < WALL_POINTS_X; ix++) {
                    for (int iy = 0; iy < WALL_POINTS_Y; iy++) {
                        // Runs from -0.5 to +0.5 inclusive, so the grid's outer points land
                        // exactly on the last ring's width and height.
                        double xFrac = ix / (double) (WALL_POINTS_X - 1) - 0.5;
                        double yFrac = iy / (double) (WALL_POINTS_Y - 1) - 0.5;
                        net.minecraft.world.phys.Vec3 offset = right.scale(xFrac * rxFinal * 2).add(portalUp.scale(yFrac * ryFinal * 2));
                        net.minecraft.world.phys.Vec3 pos = wallPos.add(offset);
                        send(level, viewer, barrierParticle, pos.x, pos.y, pos.z, 4, 0.05, 0.05, 0.05, 0.0);
                        if (volcanic) {
                            send(level, viewer, WALL_GLOW, pos.x, pos.y, pos.z, 1, 0.03, 0.03, 0.03, 0.0);
                        }
                    }
                }
        }

        /**
         * Inputs: x = min x, a = max x, z = min z, b = max z, y = base y, c = height,
         * d = number of passes over the strip.
         */
        private static void barrierStrip(net.minecraft.client.multiplayer.ClientLevel level,
                                         net.minecraft.core.BlockPos viewer, Emitter e) {
            // The casts truncate toward zero, so -3.7 becomes -3 and not -4. The loops include
            // both bounds and draw nothing when a minimum exceeds its maximum.
            int minX = (int) e.x;
            int maxX = e.a;
            int minZ = (int) e.z;
            int maxZ = e.b;
            int y = (int) e.y;
            int height = e.c;
            // Needed because nextInt requires a positive bound.
            if (height <= 0) {
                return;
            }
            net.minecraft.util.RandomSource random = level.random;
            // Each of the d passes gives every column in the strip a 35% chance of one smoke
            // particle; a d of 0 or less draws nothing.
            for (int n = 0; n < e.d; n++) {
                for (int x = minX; x <= maxX; x++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        if (random.nextFloat() > 0.35f) {
                            continue;
                        }

                        // Uniform over heights y to y + height - 1.
                        int py = y + random.nextInt(height);
                        send(level, viewer, ParticleTypes.LARGE_SMOKE,
                                x + 0.5, py + 0.5, z + 0.5, 1, 0.0, 0.05, 0.0, 0.0);
                    }
                }
            }
        }

        /**
         * Inputs: x/y/z = dome centre, a = particle count, b = clear radius, c = dome radius,
         * typeId = season type.
         */
        private static void domeAir(net.minecraft.client.multiplayer.ClientLevel level,
                                    net.minecraft.core.BlockPos viewer, Emitter e) {
            int cx = (int) e.x;
            int cz = (int) e.z;
            int y = (int) e.y;
            // An angle and a horizontal radius between the clear radius and the dome radius are
            // drawn uniformly, then points outside the spherical shell are thrown away.
            int radius = e.b;
            int domeRadius = e.c;
            int vertical = domeRadius;
            // Needed because nextInt requires a positive bound.
            if (vertical <= 0) {
                return;
            }
            net.minecraft.core.particles.ParticleOptions particle = AIR_OF_TYPE[e.typeId];
            net.minecraft.util.RandomSource random = level.random;
            for (int i = 0; i < e.a; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                double r = radius + random.nextDouble() * (domeRadius - radius);

                double x = cx + Math.cos(a) * r;
                double z = cz + Math.sin(a) * r;
                // Heights run from y + 2 to y + domeRadius + 1.
                double py = y + 2 + random.nextInt(vertical);
                // With b = 4 and c = 10, a point at horizontal radius 9 and height 5 above y gives
                // 81 + 25 = 106, which is more than 100, so it is skipped. If b exceeds c, no
                // point can pass.
                double distSq = Math.pow(x - cx, 2) + Math.pow(py - y, 2) + Math.pow(z - cz, 2);
                if (distSq < radius * radius || distSq > domeRadius * domeRadius) {
                    continue;
                }

                send(level, viewer, particle, x + 0.5, py, z + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        private static void send(net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.core.BlockPos viewer,
                                 net.minecraft.core.particles.ParticleOptions options,
                                 double x, double y, double z, int count,
                                 double xDist, double yDist, double zDist, double maxSpeed) {
            // The range check comes first, so points out of range cost no random draws.
            if (!viewer.closerToCenterThan(new net.minecraft.world.phys.Vec3(x, y, z), SEND_RANGE)) {
                return;
            }
            float xd = (float) xDist;
            float yd = (float) yDist;
            float zd = (float) zDist;
            float speed = (float) maxSpeed;
            net.minecraft.util.RandomSource random = level.random;
            // Count 0 spawns a single particle whose velocity is the spread scaled by maxSpeed, in
            // the vanilla manner; no call in this class passes 0.
            if (count == 0) {
                level.addParticle(options, x, y, z, speed * xd, speed * yd, speed * zd);
                return;
            }
            // Each particle gets a Gaussian offset scaled by the spread and a Gaussian velocity
            // scaled by maxSpeed; most callers pass 0.0, which leaves them still.
            for (int i = 0; i < count; i++) {
                double dx = random.nextGaussian() * xd;
                double dy = random.nextGaussian() * yd;
                double dz = random.nextGaussian() * zd;
                double dirX = random.nextGaussian() * speed;
                double dirY = random.nextGaussian() * speed;
                double dirZ = random.nextGaussian() * speed;
                level.addParticle(options, x + dx, y + dy, z + dz, dirX, dirY, dirZ);
            }
        }
}
