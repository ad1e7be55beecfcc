package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The per-biome living sparkles: a thin scatter of gently drifting motes in
 * the reaches around you, shaped and tempered to match the element of the
 * biome they spawn in (see {@link FxStyle}). Motes are short-lived, only
 * spawn in open air, and scale with particle settings.
 *
 * <p>The mote is a <i>family</i>, not one sprite: softmotes, almond leaf-glints,
 * teardrop shards, voltage bolts, wisp strands, drifting star-glints, floating
 * glyphs, orbiting wisps and travel streaks. Every motion style (spin, orbit,
 * vortex, swirl, stream) lives in the one draw-and-step loop.
 */
public final class BiomeAmbience {

    private static final ResourceLocation REACHES =
            ResourceLocation.fromNamespaceAndPath("hostile", "combat");
    private static final String SUFFIX = "_reach";

    private static final int MAX_MOTES = 150;
    private static final double EMIT_MIN_R = 4.0;
    private static final double EMIT_SPAN_R = 12.0;
    private static final double DAMP = 0.94;   // horizontal velocity kept per tick
    private static final double DAMP_Y = 0.965;

    /** How a mote is drawn. */
    private enum Shape { PUFF, LEAF, SHARD, BOLT, TENDRIL, STAR, GLYPH, STREAK }

    private static final class Mote {
        double x, y, z;          // current
        double px, py, pz;       // previous, for smooth interpolation
        double vx, vy, vz;
        // ORBIT motion (wisps/helix): circles an anchor at a fixed radius while
        // drifting up with vy — so wisps swarm and climb round you.
        double cx, cz, ax, az;   // anchor + random horizontal unit direction
        boolean orbit;
        float orbitSpeed;        // radians/tick, signed
        int age, life;
        float size;
        float phase;             // spin, pulse, rune shimmer
        float spin;              // radians/tick — tumbles, runes, sparkles
        int core, glow, accent;  // colours
        FxStyle.Motif motif;
        Shape shape;
        long seed;               // this mote's bolt/glyph shape seed
    }

    private static final Random RANDOM = new Random();
    private static final BlockPos.MutableBlockPos SCRATCH = new BlockPos.MutableBlockPos();
    private static final List<Mote> MOTES = new ArrayList<>();

    private BiomeAmbience() {
    }

    public static void clearAll() {
        MOTES.clear();
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null) {
            clearAll();
            return;
        }

        // Existing motes keep moving and expiring even outside the reaches dimension, so they die
        // out on their own instead of freezing in place when you leave.
        simulate(); // movement must not care where you stand

        // Only spawning is limited to this dimension; simulation has already run above.
        if (!level.dimension().location().equals(REACHES)) {
            return;
        }
        int cap = capFor(mc);
        // Bail early once at the cap for the current particle setting, which also stops extra
        // tries when the setting has just been lowered.
        if (MOTES.size() >= cap) {
            return;
        }
        int tries = triesFor(mc);
        double ex = player.getX();
        double ey = player.getEyeY();
        double ez = player.getZ();
        // Each try picks a point on a ring 4 to 16 blocks out and from 3 below to 7 above eye
        // height; a failed try is not retried, so tries is an upper bound on spawns per tick.
        for (int i = 0; i < tries && MOTES.size() < cap; i++) {
            double ang = RANDOM.nextDouble() * Math.PI * 2.0;
            double rad = EMIT_MIN_R + RANDOM.nextDouble() * EMIT_SPAN_R;
            double mx = ex + Math.cos(ang) * rad;
            double mz = ez + Math.sin(ang) * rad;
            double my = ey + RANDOM.nextDouble() * 10.0 - 3.0;
            // Reuses one shared mutable position to avoid allocating on every try; it must not be
            // held past this call.
            SCRATCH.set(Mth.floor(mx), Mth.floor(my), Mth.floor(mz));
            if (!level.getBlockState(SCRATCH).isAir()) {
                continue; // only spawn in open air
            }
            // The biome is read at the spawn point, not at the player, so motes near a border take
            // on the neighbour's style.
            String type = reachTypeAt(level, SCRATCH);
            if (type == null) {
                continue;
            }
            spawn(type, mx, my, mz);
        }
    }

    /**
     * Returns the biome path with the suffix removed, for example "ember_reach" gives "ember";
     * returns null for unregistered biomes, other namespaces or paths without the suffix.
     */
    private static String reachTypeAt(ClientLevel level, BlockPos pos) {
        Optional<ResourceKey<Biome>> key = level.getBiome(pos).unwrapKey();
        if (key.isEmpty()) {
            return null;
        }
        ResourceLocation id = key.get().location();
        if (!"hostile".equals(id.getNamespace())) {
            return null;
        }
        String path = id.getPath();
        if (!path.endsWith(SUFFIX)) {
            return null;
        }
        // A path that is exactly the suffix gives an empty type string.
        return path.substring(0, path.length() - SUFFIX.length());
    }

    // === simulation ===

    private static void simulate() {
        // Age is bumped before the test, so a mote is drawn for ages 1 through life and dropped on
        // the tick its age passes life; with life 34 it lives 34 ticks.
        MOTES.removeIf(mote -> ++mote.age > mote.life);
        for (Mote m : MOTES) {
            // Previous position is saved before any movement so render can interpolate between
            // last tick and this one with partialTick.
            m.px = m.x;
            m.py = m.y;
            m.pz = m.z;
            m.phase += m.spin;
            // Orbiting motes skip the motif forces and the horizontal damping; their x and z are
            // set purely by rotation about the anchor, so the radius never drifts.
            if (m.orbit) {
                // Orbiting motes rotate round their anchor (cx/cz) at a fixed
                // radius and climb with vy.
                double dx = m.x - m.cx, dz = m.z - m.cz;
                // A plain 2D rotation of the offset from the anchor by orbitSpeed radians; at 0.11
                // rad per tick a wisp goes round about once every 57 ticks.
                double c = Math.cos(m.orbitSpeed), s = Math.sin(m.orbitSpeed);
                m.x = m.cx + dx * c - dz * s;
                m.z = m.cz + dx * s + dz * c;
                m.y += m.vy;
                m.vy *= DAMP_Y;
                continue;
            }
            switch (m.motif) {
                case EMBERS -> m.vy += 0.0016;                      // rising heat
                case FLOW -> {
                    // a laminar current: steady drift plus a gentle side-to-side
                    // sway — streamlines, not fireflies darting across the flow
                    double s = Math.sin(m.phase) * 0.010;
                    m.vx += m.ax * s;
                    m.vz += m.az * s;
                    m.vy += 0.0006;                                 // roiling up off the water
                }
                case VOLTAGE -> {
                    m.vx += (RANDOM.nextDouble() - 0.5) * 0.004;   // static
                    m.vz += (RANDOM.nextDouble() - 0.5) * 0.004;
                }
                case PETALS -> {
                    // tumble on a slow gust while settling down
                    double s = Math.sin(m.phase) * 0.013;
                    m.vx += m.ax * s;
                    m.vz += m.az * s;
                    m.vy -= 0.0016;
                }
                case SHARDS -> m.vy -= 0.0018;                      // quick falls
                case VENOM -> m.vy -= 0.0022;                       // sinking
                case DUST -> m.vy -= 0.0002;                        // barely settling
                case GUSTS -> {
                    // Turns the horizontal velocity by 0.05 rad each tick without changing its
                    // length, so gust streaks curve rather than speed up.
                    double c = Math.cos(0.05), s = Math.sin(0.05);  // slow wind shear
                    double nvx = m.vx * c - m.vz * s, nvz = m.vx * s + m.vz * c;
                    m.vx = nvx;
                    m.vz = nvz;
                }
                case SWARM -> {
                    // butterflies: erratic flutter, some lift
                    m.vx += (RANDOM.nextDouble() - 0.5) * 0.010;
                    m.vy += (RANDOM.nextDouble() - 0.5) * 0.008;
                    m.vz += (RANDOM.nextDouble() - 0.5) * 0.010;
                }
                case STONES -> m.vy -= 0.0026;                      // gravel patters down
                case VOID -> {
                    // gathering into the seam — every tick tighter than the last
                    double dx = m.cx - m.x, dz = m.cz - m.z;
                    m.vx += dx * 0.010;
                    m.vz += dz * 0.010;
                }
                case STARS -> m.vy += 0.0004;                       // barely rise
                case SHOCK -> m.vy += 0.0006;                       // thermals climbing
                default -> { }
            }
            // Damping runs after the motif forces, so each force is partly eaten in the same tick;
            // with DAMP 0.94 a steady push settles at roughly 16 times its per-tick size.
            m.vx *= DAMP;
            m.vy *= DAMP_Y;
            m.vz *= DAMP;
            m.x += m.vx;
            m.y += m.vy;
            m.z += m.vz;
        }
    }

    private static void spawn(String type, double x, double y, double z) {
        FxStyle st = FxStyle.of(type);
        Mote m = new Mote();
        // Previous and current start equal so the first rendered frame does not streak from the
        // origin.
        m.px = m.x = x;
        m.py = m.y = y;
        m.pz = m.z = z;
        m.core = st.core();
        m.glow = st.glow();
        m.accent = st.accent();
        m.motif = st.motif();
        m.shape = Shape.PUFF;
        m.seed = RANDOM.nextLong();
        // A random start phase keeps spinning or swaying motes in one place from moving in step.
        m.phase = RANDOM.nextFloat() * 6.2832f;
        // The defaults here are overwritten by most motifs in the switch below; with 20 ticks per
        // second, 34 to 73 ticks is about 1.7 to 3.7 seconds.
        m.life = 34 + RANDOM.nextInt(40); // ~1.7-3.7s: sparkle, not clutter
        m.size = 0.05f + RANDOM.nextFloat() * 0.03f;
        // A random horizontal unit direction used as sway axis, drift direction, bolt heading and
        // orbit start offset.
        double a = RANDOM.nextDouble() * Math.PI * 2.0;
        m.ax = Math.cos(a);
        m.az = Math.sin(a);
        switch (m.motif) {
            case EMBERS -> {
                m.vy = 0.02 + RANDOM.nextDouble() * 0.02;
                m.life = 26 + RANDOM.nextInt(24);
                m.size = 0.04f + RANDOM.nextFloat() * 0.03f;
            }
            case FLOW -> m.vy = 0.004;                              // mostly lateral, set in simulate
            case VOLTAGE -> {
                // arcs crawl and snap; short-lived
                m.shape = RANDOM.nextInt(4) == 0 ? Shape.PUFF : Shape.BOLT;
                m.life = 5 + RANDOM.nextInt(8);
                m.size = 0.05f;
            }
            case PETALS -> {
                m.shape = Shape.LEAF;
                m.vy = -0.006 - RANDOM.nextDouble() * 0.006;
                m.spin = (RANDOM.nextBoolean() ? 1 : -1) * 0.10f;
                m.life = 50 + RANDOM.nextInt(40);
                m.size = 0.11f + RANDOM.nextFloat() * 0.05f;
            }
            case SHARDS -> {
                m.shape = Shape.SHARD;
                m.vy = -0.010;
                m.spin = (RANDOM.nextBoolean() ? 1 : -1) * 0.05f;
                m.size = 0.10f + RANDOM.nextFloat() * 0.05f;
            }
            case VENOM -> {
                m.vy = 0.018 + RANDOM.nextDouble() * 0.014;   // bubbles rising
                m.size = 0.06f + RANDOM.nextFloat() * 0.04f;
            }
            case DUST -> {
                // a lazy breeze: drift one way, settle slowly, still a while
                m.vx = m.ax * 0.01;
                m.vz = m.az * 0.01;
                m.vy = 0.001;
                m.size = 0.04f + RANDOM.nextFloat() * 0.03f;
            }
            case GUSTS -> {
                m.shape = Shape.STREAK;                          // the wind shows its speed
                double sp = 0.06 + RANDOM.nextDouble() * 0.05;
                m.vx = m.ax * sp;
                m.vz = m.az * sp;
                m.life = 18 + RANDOM.nextInt(16);
                m.size = 0.05f;                                  // streak length scales this
            }
            case SWARM -> {
                m.size = 0.03f + RANDOM.nextFloat() * 0.02f;     // small soft bodies
                m.life = 30 + RANDOM.nextInt(30);
            }
            case STONES -> {
                // dry chips and gravel: tumbling down, not wafting
                m.vy = -0.004;
                m.size = 0.055f + RANDOM.nextFloat() * 0.04f;
            }
            case VOID -> {
                // a whorl pulling towards a nearby anchor
                m.cx = x + (RANDOM.nextDouble() - 0.5) * 3.0;
                m.cz = z + (RANDOM.nextDouble() - 0.5) * 3.0;
                m.size = 0.05f + RANDOM.nextFloat() * 0.03f;
                m.life = 34 + RANDOM.nextInt(26);
            }
            case STARS -> {
                // drifting star-glints: rise lazily, spin, twinkle
                m.shape = Shape.STAR;
                m.vy = 0.003;
                m.spin = (RANDOM.nextBoolean() ? 1 : -1) * 0.02f;
                m.life = 30 + RANDOM.nextInt(30);
                m.size = 0.10f + RANDOM.nextFloat() * 0.06f;
            }
            case SHOCK -> {
                // heat thermals climbing off the dry cracks
                m.vy = 0.006;
            }
            case IMPACT -> {
                // blasted clear of the crater: fast, short, then gone
                double sp = 0.05 + RANDOM.nextDouble() * 0.05;
                m.vx = m.ax * sp;
                m.vz = m.az * sp;
                m.life = 12 + RANDOM.nextInt(10);
            }
            case RUNES -> {
                // the old wards leaking out: glyphs drifting on a slow turn
                m.shape = RANDOM.nextInt(3) == 0 ? Shape.PUFF : Shape.GLYPH;
                m.spin = (RANDOM.nextBoolean() ? 1 : -1) * 0.03f;
                m.life = 50 + RANDOM.nextInt(40);
                // Only glyphs are drawn large; the puff variant keeps a small size.
                m.size = m.shape == Shape.GLYPH ? 0.20f + RANDOM.nextFloat() * 0.12f : 0.05f;
            }
            case WISPS -> {
                if (RANDOM.nextInt(3) == 0) {
                    // a ghostly tendril rising off a spirit stone
                    m.shape = Shape.TENDRIL;
                    m.vy = 0.012;
                    m.life = 22 + RANDOM.nextInt(14);
                    m.size = 0.5f + RANDOM.nextFloat() * 0.3f;   // tendrils read large
                } else {
                    // an orbiting wisp: swarms a radius, climbs
                    setOrbit(m, x, z, 0.5, (RANDOM.nextBoolean() ? 1 : -1) * 0.11f);
                    m.vy = 0.012;
                    m.life = 40 + RANDOM.nextInt(30);
                }
            }
            case HELIX -> {
                // a rune strand on a tight, fast orbit, climbing hard
                setOrbit(m, x, z, 0.42, (RANDOM.nextBoolean() ? 1 : -1) * 0.16f);
                m.vy = 0.014;
                m.life = 40 + RANDOM.nextInt(30);
            }
            case GLINTS -> {
                // gilded dust: a quick streak or a star, catching turn after turn
                m.shape = RANDOM.nextInt(4) == 0 ? Shape.STAR : Shape.STREAK;
                double sp = 0.05 + RANDOM.nextDouble() * 0.04;
                m.vx = m.ax * sp;
                m.vz = m.az * sp;
                m.life = 10 + RANDOM.nextInt(8);
                m.size = m.shape == Shape.STAR ? 0.09f + RANDOM.nextFloat() * 0.05f : 0.05f;
                m.spin = (RANDOM.nextBoolean() ? 1 : -1) * 0.06f;
            }
            default -> {
            }
        }
        MOTES.add(m);
    }

    /** A mote that circles (x,z) at radius r along its outward direction,
     *  turning horizontally round as it climbs — wisps swarm, helixes coil. */
    private static void setOrbit(Mote m, double x, double z, double r, float speed) {
        m.orbit = true;
        m.orbitSpeed = speed;
        m.cx = x;
        m.cz = z;
        // The start point is r blocks out from the anchor along the mote's ax/az direction, and
        // previous is matched so there is no first-frame jump.
        m.x = m.px = x + m.ax * r;
        m.z = m.pz = z + m.az * r;
    }

    // === rendering ===

    /** Draw every live mote — shape, spin and all. */
    public static void render(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float partialTick) {
        for (Mote m : MOTES) {
            // t runs from about 0 at spawn to 1 at end of life; fade returns 0 at or past both
            // ends, so a mote is invisible on its first and last frames.
            float t = (m.age + partialTick) / m.life;
            float alpha = peak(m.motif) * fade(t);
            // Skips nearly invisible motes so no geometry is emitted for them.
            if (alpha <= 0.001f) {
                continue;
            }
            // Linear interpolation between the last two ticks; partialTick is the fraction of a
            // tick elapsed since the last update.
            double x = m.px + (m.x - m.px) * partialTick;
            double y = m.py + (m.y - m.py) * partialTick;
            double z = m.pz + (m.z - m.pz) * partialTick;

            switch (m.shape) {
                case PUFF -> softMote(buffer, cam, camLeft, camUp, x, y, z, m.size, m.core, m.glow, alpha);
                case LEAF -> almond(buffer, cam, camLeft, camUp, x, y, z, m.size, m.phase,
                        m.core, m.accent, alpha, 0.5f);
                case SHARD -> almond(buffer, cam, camLeft, camUp, x, y, z, m.size, m.phase,
                        m.core, m.accent, alpha, 0.3f);
                case BOLT -> {
                    // one short jagged arc, re-seeded each tick as it crawls
                    Vec3 mid = new Vec3(x, y, z);
                    // The bolt leans upward at a fixed slope and is centred on the mote; its
                    // length grows with size, 0.5 for size 0.05.
                    Vec3 dir = new Vec3(m.ax, 0.35, m.az).normalize().scale(0.35 + m.size * 3.0);
                    FxGeometry.bolt(buffer, cam, camLeft, camUp, mid.subtract(dir.scale(0.5)),
                            mid.add(dir.scale(0.5)), m.seed + m.age, 0.03f, m.core, alpha, 4);
                }
                case TENDRIL -> FxGeometry.tendril(buffer, cam, camLeft, camUp, x, y, z, m.size,
                        0.12f, m.phase, 0.05f, m.glow, m.accent, alpha, 5);
                case STAR -> {
                    float tw = 0.65f + 0.35f * (float) Math.sin(m.phase * 3.0);
                    int points = m.motif == FxStyle.Motif.STARS ? 5 : 4;
                    FxGeometry.starBurst(buffer, cam, camLeft, camUp, x, y, z,
                            m.size, m.size * 0.4f, points, m.core, m.accent, alpha * tw, m.phase);
                }
                case GLYPH -> {
                    // a spinning ward; side count picked from the seed
                    int sides = 3 + (int) (m.seed & 3L);
                    FxGeometry.glyph(buffer, cam, x, y, z, m.size, sides,
                            m.size * 0.18f, m.phase, m.core, alpha, true);
                }
                case STREAK -> {
                    Vec3 v = new Vec3(m.vx, m.vy, m.vz);
                    // A nearly still streak falls back to its spawn heading so normalize never
                    // gets a zero vector.
                    if (v.lengthSqr() < 1.0e-6) {
                        v = new Vec3(m.ax, 0, m.az);
                    }
                    v = v.normalize();
                    boolean wide = m.motif == FxStyle.Motif.GUSTS;
                    Vec3 cur = new Vec3(x, y, z);
                    // Gust streaks are longer and wider than glint streaks and use the core colour
                    // instead of the accent.
                    Vec3 tail = cur.subtract(v.scale(m.size * (wide ? 7.0 : 4.0)));
                    FxGeometry.segment(buffer, cam, camLeft, camUp, tail, cur,
                            m.size * (wide ? 1.3f : 0.5f),
                            wide ? m.core : m.accent, alpha);
                }
            }
        }
    }

    /** A soft glowing mote: wide dim halo, bright core. */
    private static void softMote(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                                 double x, double y, double z, float size, int core, int glow,
                                 float alpha) {
        // A dim halo at 2.4 times the size and 28 percent alpha is drawn first, then the bright
        // core over it.
        FxGeometry.puff(buffer, cam, left, up, x, y, z, size * 2.4f, glow, glow, alpha * 0.28f, 10);
        FxGeometry.puff(buffer, cam, left, up, x, y, z, size, core, glow, alpha, 8);
    }

    /** Two slim spikes along the mote's rotating orientation — leaves
     *  tumble, shards (widthFrac smaller) knife down. Tips fade to `tip`. */
    private static void almond(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                               double x, double y, double z, float size, float phase,
                               int core, int tip, float alpha, float widthFrac) {
        // The spike axis turns with phase inside the camera plane, so leaves and shards always
        // face the viewer while tumbling.
        double dx = Math.cos(phase), dy = Math.sin(phase);
        Vec3 axis = new Vec3(left.x * dx + up.x * dy, left.y * dx + up.y * dy,
                left.z * dx + up.z * dy);
        Vec3 c = new Vec3(x, y, z);
        FxGeometry.spike(buffer, cam, left, up, c, c.add(axis.scale(size)), size * widthFrac,
                core, tip, alpha);
        FxGeometry.spike(buffer, cam, left, up, c, c.subtract(axis.scale(size)), size * widthFrac,
                core, tip, alpha);
    }

    private static float fade(float t) {
        if (t <= 0f || t >= 1f) {
            return 0f;
        }
        // Quick fade-in over the first fifth of life, then a linear fade-out over the rest: t=0.1
        // gives 0.5, t=0.2 gives 1, t=0.6 gives 0.5.
        return t < 0.2f ? t / 0.2f : 1f - (t - 0.2f) / 0.8f;
    }

    /** Peak opacity per motif, so motes fill space without gathering into
     *  a brighter plane across open ground. */
    private static float peak(FxStyle.Motif motif) {
        return switch (motif) {
            case VOLTAGE -> 0.85f;  // brief snaps
            case DUST, SWARM, STONES -> 0.50f; // soft bodies kept at low alpha
            case VOID -> 0.34f;     // kept quiet
            case STARS, GLINTS -> 0.72f; // catchlights, briefly
            case SHOCK -> 0.44f;    // a soft promise, not smoke
            default -> 0.60f;
        };
    }

    /**
     * More spawn attempts per tick at higher particle settings.
     */
    private static int triesFor(Minecraft mc) {
        return switch (mc.options.particles().get()) {
            case MINIMAL -> 1;
            case DECREASED -> 2;
            case ALL -> 3;
        };
    }

    /**
     * The live mote cap follows the particle setting; ALL uses MAX_MOTES.
     */
    private static int capFor(Minecraft mc) {
        return switch (mc.options.particles().get()) {
            case MINIMAL -> 45;
            case DECREASED -> 95;
            case ALL -> MAX_MOTES;
        };
    }
}
