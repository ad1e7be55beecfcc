package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * TerrainFieldFx — terrain and weather fields drawn over an area.
 *
 * <p>A field arrives as a key shaped
 * {@code "<prefix>|<kind>|<radiusTenths>|<turnsLeft>|<flags>"}; flag value 2 marks an extreme
 * field, and a kind of {@code none} ends the nearby fields of that layer. A key prefixed
 * {@code primeweather} belongs to the weather layer, everything else to the terrain layer.
 *
 * <p>Up to {@link #MAX_FIELDS} fields may stand at once, and each kind reads differently:
 * <ul>
 *   <li><b>electric</b> — a conducted grid; lines brighten with a wave rolling out from the
 *       centre, nodes pulse at the corners and short arcs jump between them.</li>
 *   <li><b>grassy</b> — a meadow carpet with blades that bend in a seeded wind, a few
 *       flowers on the tips and pollen drifting up.</li>
 *   <li><b>misty</b> — expanding rings of mist and drifting wisps over a low dome of fog.</li>
 *   <li><b>psychic</b> — nested glyph rings turning against each other, a seal expanding
 *       from the centre and stalks rising off the ground.</li>
 * </ul>
 *
 * <p><b>Weather.</b> Sunny, rainy, sandstorm, hail and snow fields cover a wider span, with a
 * sky shell overhead and their own sound bed and accents.
 */
public final class TerrainFieldFx {
    private TerrainFieldFx() {
    }

    private enum Kind {
        ELECTRIC, GRASSY, MISTY, PSYCHIC, SUNNY, RAINY, SANDSTORM, HAIL, SNOW;

        boolean weather() {
            return ordinal() >= SUNNY.ordinal();
        }
    }

    private static final int ELECTRIC_LINE = 0xFFFFE04A;
    private static final int ELECTRIC_NODE = 0xFFFFF7C8;
    private static final int ELECTRIC_EDGE = 0xFF9A5CFF;
    private static final int GRASS_BLADE = 0xFF4FBE3A;
    private static final int GRASS_TIP = 0xFFB6F07A;
    private static final int GRASS_GLOW = 0xFF2E7D2A;
    private static final int GRASS_FLOWER = 0xFFFFE066;
    private static final int MIST_LOW = 0xFFFFC9DE;
    private static final int MIST_HIGH = 0xFFFFF0F6;
    private static final int MIST_DEEP = 0xFFE59ABE;
    private static final int PSY_RING = 0xFFFF52D8;
    private static final int PSY_SPOKE = 0xFF6FA8FF;
    private static final int PSY_CORE = 0xFFFFE9FF;

    private static final int FADE_IN_TICKS = 24;
    private static final int FADE_OUT_TICKS = 26;

    /**
     * Fields of the same layer within this distance are treated as THE SAME field being resent
     * and follow instead of stacking.
     */
    private static final double SAME_FIELD = 14.0;
    /** How quickly a field slides to its new centre. */
    private static final double CENTRE_EASE = 0.12;
    /** Hard cap on fields standing at once. */
    private static final int MAX_FIELDS = 4;

    /** Lift above the surface so fields don't fight with the ground. */
    private static final double LIFT = 0.035;
    private static final double DETAIL_RANGE = 34.0;
    /** How far from the player a weather bed may sit before it is pulled in toward them. */
    private static final double AUDIBLE = 15.0;
    /** Weight a field eases down to on its last turn. */
    private static final float WANE_FLOOR = 0.62f;
    private static final float WANE_EASE = 0.025f;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final float HALF_PI = (float) (Math.PI / 2.0);

    /** A field's looping sound, and how far above the ground it plays. */
    private record Bed(SoundEvent event, float volume, float pitch, double lift) {
    }

    private static final List<Field> LIVE = new ArrayList<>();
    private static final Random ACCENTS = new Random();

    private static final int GRID = 9;       // electric units either way of centre
    private static final int SUN_SHAFT = 0xFFFFE9A8;
    private static final int SUN_FLOOR = 0xFFFFD06A;
    private static final int SUN_BODY = 0xFFFFFDF0;
    private static final int SUN_GOLD = 0xFFFFD34A;
    private static final int RAIN_STREAK = 0xFFA8C8E8;
    private static final int RAIN_PUDDLE = 0xFFD6ECFF;
    private static final int CLOUD_BODY = 0xFF39424C;
    private static final int CLOUD_DEEP = 0xFF1E242A;
    private static final int SAND_GRIT = 0xFFD8B87A;
    private static final int SAND_PALE = 0xFFF3DCA8;
    private static final int SAND_LID = 0xFFA8823F;
    private static final int SAND_OCHRE = 0xFFC9913C;
    private static final int SAND_DEEP = 0xFF7A5C33;
    private static final int SAND_GRAIN = 0xFF5A431F;
    private static final int ICE_STONE = 0xFFD8F0FF;
    private static final int ICE_EDGE = 0xFF8FC8E8;
    private static final int CAP_BODY = 0xFFB9C6CE;
    private static final int CAP_DEEP = 0xFF6D7880;
    private static final int SNOW_FLAKE = 0xFFFFFFFF;
    private static final int SNOW_SHADE = 0xFFD6E4F0;
    private static final int OVERCAST = 0xFFE7EDF4;
    private static final int OVERCAST_DEEP = 0xFFAFBDCB;
    /** Height of each sky shell's lower edge above the field's centre. */
    private static final double CLOUD_Y = 15.0;
    private static final double CAP_Y = 13.0;
    private static final double OVERCAST_Y = 16.5;
    private static final double DUST_Y = 13.0;
    private static final double SUN_Y = 16.0;         // height of the sun above the field
    private static final float CLOUD_LAT = 0.45f;     // latitude where each shell's band begins
    private static final float CAP_LAT = 0.50f;
    private static final float OVERCAST_LAT = 0.68f;
    private static final float DUST_LAT = 0.50f;
    private static final double SPAN_MIN = 18;        // smallest span a weather field is drawn to
    private static final double SAND_SPAN_MIN = 13;   // …and the smaller floor for sandstorms
    private static final double SPAN_MAX = 24;
    private static final double SPAN_OF_RADIUS = 1.5;
    private static final double SHELL_SPAN = 1.6;     // shells roll out a little past the rain
    private static final int BELLIES = 10;            // cloud lobes around a rain shell
    private static final int SUN_SHAFTS = 6;
    private static final int SUN_SPINES = 14;
    private static final int HAIL_LITTER = 80;
    private static final int LITTER_LAID = 10;        // what the ground holds the moment it begins
    private static final float LITTER_EVERY = 1.5f;   // ticks per new stone
    private static final int SNOW_DRIFTS = 9;
    private static final float SNOW_LAID = 0.35f;     // a storm lands running, not from zero
    private static final float SNOW_SETTLE = 90f;     // ticks until the snow has fully settled
    private static final int FRONT_EVERY = 90;        // ticks between sweeps of a sandstorm
    private static final int FRONT_PANELS = 8;        // strips laid across the front
    private static final double FRONT_SPEED = 0.42;   // blocks per tick
    private static final int STRAND_POINTS = 7;       // points along a sand ribbon
    private static final int SHEET_LAYERS = 3;        // ribbon layers per sand strand
    private static final double SHEET_GAP = 0.18;     // height between ribbon layers

    /** Width of each sand ribbon layer, front to back. */
    private static final float[] SHEET_WIDTH = {1.0f, 0.62f, 0.36f};

    private static final class Field {
        final Kind kind;
        final long seed;
        Vec3 centre;
        double radius;
        int turnsLeft;
        boolean extreme;

        float age;
        float hold;
        boolean dying;
        float fade;

        /** 1 = full weight; eases toward {@code WANE_FLOOR} on a field's final turn so its
            ending RECEDES instead of winking out. */
        float wane = 1f;

        /** Seeded carpets so a field keeps its shape between ticks. */
        double[] scatterX;
        double[] scatterZ;
        float[] scatterA;
        float[] scatterB;
        double windX = 1;
        double windZ;
        /** The field's playing loop, kept so it can be stopped. */
        SimpleSoundInstance bed;
        /** Ticks until the bed is next restarted. */
        int bedIn;
        int accentIn;

        Field(Kind kind, Vec3 centre, double radius, int turnsLeft, long seed) {
            this.kind = kind;
            this.centre = centre;
            this.radius = radius;
            this.turnsLeft = turnsLeft;
            this.seed = seed;
            layout();
        }

        private void layout() {
            // The count sets each kind's particle budget. SUNNY's first SUN_SHAFTS entries drive
            // the shafts, and HAIL's count equals HAIL_LITTER so litter indices stay in range.
            int count = switch (kind) {
                case ELECTRIC -> 0;   // lattice, not carpet
                case GRASSY -> 340;
                case MISTY -> 90;
                case PSYCHIC -> 60;
                case SUNNY -> 24;
                case RAINY -> 200;
                case SANDSTORM -> 120;
                case HAIL -> 80;
                case SNOW -> 190;
            };
            scatterX = new double[count];
            scatterZ = new double[count];
            scatterA = new float[count];
            scatterB = new float[count];
            // Everything below comes from the field's seed, so the carpet and wind keep their
            // shape for as long as the field stands.
            Random rnd = new Random(seed);
            for (int i = 0; i < count; i++) {
                // The square root spreads points evenly over the unit disc's area. Entries lie
                // within radius 1 and are scaled by radius or span when drawn.
                double r = Math.sqrt(rnd.nextDouble());
                double a = rnd.nextDouble() * Math.PI * 2;
                scatterX[i] = Math.cos(a) * r;
                scatterZ[i] = Math.sin(a) * r;
                scatterA[i] = rnd.nextFloat();
                scatterB[i] = rnd.nextFloat();
            }
            // One prevailing wind direction per field.
            double wind = rnd.nextDouble() * Math.PI * 2;
            windX = Math.cos(wind);
            windZ = Math.sin(wind);
        }

        /** 0..1: fade-in over the first ticks, times the fade and the wane. */
        float presence() {
            // Fade-in runs over FADE_IN_TICKS of age and is multiplied by fade and wane, so a
            // dying field fades out from wherever it stands.
            float in = Math.min(1f, age / (float) FADE_IN_TICKS);
            return in * fade * wane;
        }

        float heavy() {
            return extreme ? 1.45f : 1.0f;
        }

        /**
         * The radius a WEATHER field is drawn to: its radius scaled by {@code SPAN_OF_RADIUS},
         * never below a floor and never above {@code SPAN_MAX}. Terrain fields keep their radius.
         */
        double span() {
            if (!kind.weather()) return radius;
            double floor = kind == Kind.SANDSTORM ? SAND_SPAN_MIN : SPAN_MIN;
            // Example: radius 10 gives 15; radius 20 gives 30, capped to 24; radius 8 gives 12,
            // raised to 18 (or 13 for a sandstorm).
            return Math.max(floor, Math.min(SPAN_MAX, radius * SPAN_OF_RADIUS));
        }

        /**
         * Particle budget by the player's distance to {@link #centre}: full within
         * {@code DETAIL_RANGE}, halved out to twice that, a quarter out to three times,
         * an eighth beyond.
         */
        int detail(int full) {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) return full;
            double d = Math.sqrt(player.distanceToSqr(centre.x, centre.y, centre.z));
            // Integer division can reach 0 for small budgets far away, so callers that must draw
            // something wrap this in grid or sky with a floor.
            return d <= DETAIL_RANGE ? full
                    : d <= DETAIL_RANGE * 2 ? full / 2
                    : d <= DETAIL_RANGE * 3 ? full / 4
                    : full / 8;
        }

        /** Lattice size, thinned with distance but never below 4. */
        int grid(int full) {
            return Math.max(4, detail(full));
        }

        /** A sky shell's parallels: thinned with distance, but never below {@code floor}. */
        int sky(int full, int floor) {
            return Math.max(floor, detail(full));
        }
    }

    /** Starts, refreshes or ends a field from a {@code |}-separated key. */
    public static void accept(String key, double x, double y, double z, int duration) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || key == null) return;
        String[] parts = key.split("\\|");
        // A key needs at least a prefix and a kind; anything shorter is ignored.
        if (parts.length < 2) return;
        Vec3 at = new Vec3(x, y, z);
        String name = parts[1];
        // Only the prefix picks the layer, so a weather kind sent under a terrain prefix still
        // matches against the terrain layer when "none" is handled.
        boolean weatherLayer = key.startsWith("primeweather");

        // "none" marks every field of this layer within SAME_FIELD as dying instead of removing
        // it, so they fade out over FADE_OUT_TICKS.
        if (name.equals("none")) {
            for (Field f : LIVE) {
                if (f.kind.weather() == weatherLayer && f.centre.distanceToSqr(at) <= SAME_FIELD * SAME_FIELD) {
                    f.dying = true;
                }
            }
            return;
        }

        Kind kind;
        try {
            kind = Kind.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return;   // a terrain kind the client doesn't know yet — show nothing rather than guess
        }

        // Missing trailing parts default: radius 8 blocks, zero turns, no flags.
        double radius = parts.length > 2 ? parseInt(parts[2]) / 10.0 : 8.0;
        int turns = parts.length > 3 ? parseInt(parts[3]) : 0;
        int flags = parts.length > 4 ? parseInt(parts[4]) : 0;
        // A radius under 2 blocks, including a missing or unparsable one (parsed as 0), falls back
        // to 8 blocks. Example: "35" tenths gives 3.5 blocks.
        if (radius < 2) radius = 8.0;

        Field found = null;
        for (Field f : LIVE) {
            if (f.kind.weather() == kind.weather() && (!f.dying || f.kind == kind)
                    && f.centre.distanceToSqr(at) <= SAME_FIELD * SAME_FIELD) {
                found = f;
                break;
            }
        }
        // A nearby field of the same layer but a different kind is replaced: the old one is marked
        // dying and fades out while the new one fades in beside it.
        if (found != null && found.kind == kind) {
            // The same field being resent: follow, refresh.
            found.centre = found.centre.add(at.subtract(found.centre).scale(CENTRE_EASE));
            found.radius += (radius - found.radius) * CENTRE_EASE;
            found.turnsLeft = turns;
            found.extreme = (flags & 2) != 0;
            found.hold = duration;
            found.dying = false;
            return;
        }
        if (found != null) found.dying = true;
        // At the cap the oldest field is dropped at once, with its sound stopped, without fading;
        // LIVE is kept in arrival order, so index 0 is the oldest.
        if (LIVE.size() >= MAX_FIELDS) retire(LIVE.remove(0));
        // Seed mixes the world's game time with the kind, so two fields started on the same tick
        // still lay out differently, and a resent field keeps its layout because it is followed
        // rather than rebuilt.
        Field field = new Field(kind, at, radius, turns, mc.level.getGameTime() * 31 + kind.ordinal());
        field.extreme = (flags & 2) != 0;
        field.hold = duration;
        field.fade = 1f;
        LIVE.add(field);
        onset(field);
    }

    private static void onset(Field field) {
        // Start the bed right away; the first accent waits a few ticks.
        field.bedIn = 0;
        field.accentIn = 4;
        sustain(field);
    }

    /**
     * Unparsable or empty numbers read as 0, so a malformed part falls back instead of throwing.
     */
    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException ignored) { return 0; }
    }

    /** Each field's looping sound: event, volume, pitch and how high above the ground it plays. */
    private static Bed bedOf(Kind kind) {
        return switch (kind) {
            case ELECTRIC -> new Bed(SoundEvents.BEACON_AMBIENT, 0.10f, 1.3f, 0.5);
            case GRASSY -> new Bed(SoundEvents.BEEHIVE_WORK, 0.08f, 0.6f, 0.5);
            case MISTY -> new Bed(SoundEvents.AMETHYST_BLOCK_CHIME, 0.085f, 1.1f, 0.6);
            case PSYCHIC -> new Bed(SoundEvents.BEACON_AMBIENT, 0.09f, 0.8f, 0.5);
            case SUNNY -> new Bed(SoundEvents.FIRE_AMBIENT, 0.24f, 0.6f, 2.0);
            case RAINY -> new Bed(SoundEvents.WEATHER_RAIN, 0.34f, 0.95f, 3.0);
            case SANDSTORM -> new Bed(SoundEvents.BREEZE_IDLE_GROUND, 0.34f, 0.5f, 1.5);
            case HAIL -> new Bed(SoundEvents.BREEZE_IDLE_AIR, 0.28f, 0.55f, 2.5);
            case SNOW -> new Bed(SoundEvents.BREEZE_IDLE_GROUND, 0.20f, 0.7f, 2.5);
        };
    }

    /** Weather rides NEUTRAL, terrain stays AMBIENT. */
    private static SoundSource channelOf(Kind kind) {
        return kind.weather() ? SoundSource.NEUTRAL : SoundSource.AMBIENT;
    }

    /** Ticks between bed restarts: the clip's length at its pitch, a little early; 80 if unknown. */
    private static int bedPeriod(Bed bed) {
        // Pitch is clamped to the same 0.5..2 range used when the instance is played, so the
        // period matches the speed the clip actually plays at.
        float pitch = Mth.clamp(bed.pitch(), 0.5f, 2.0f);
        float seconds = MoveSoundLengths.seconds(bed.event()) / pitch;
        if (seconds <= 0f) return 80;
        // Two ticks early so the next copy starts before the clip ends, with at least 8 ticks
        // between restarts. Example: a 4 s clip at pitch 2 plays for 2 s, giving 40 - 2 = 38
        // ticks.
        return Math.max(8, Math.round(seconds * 20f) - 2);
    }

    /**
     * Keep the field's bed playing while it stands — a SoundInstance restarted just before it
     * ends, stopped the moment the field starts dying.
     */
    private static void sustain(Field f) {
        if (f.dying) return;
        // Post-decrement: the bed restarts on the tick bedIn reaches 0, and onset sets it to 0 so
        // the first call plays at once.
        if (f.bedIn-- > 0) return;   // still playing

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Bed bed = bedOf(f.kind);
        // Volume follows presence but never drops below a quarter, so a field fading in is still
        // audible from its first tick.
        float volume = bed.volume() * Math.max(0.25f, f.presence());

        // The previous instance is stopped before the new one starts, so restarts never stack two
        // copies of the loop.
        stopBed(f);
        // Weather plays at the player while they stand inside its span; from farther than
        // AUDIBLE it sits AUDIBLE blocks from them toward the field. Otherwise it plays over the centre.
        Vec3 at = f.centre.add(0, bed.lift(), 0);
        LocalPlayer player = mc.player;
        if (f.kind.weather() && player != null) {
            double reach = f.span();
            double dx = player.getX() - f.centre.x, dz = player.getZ() - f.centre.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // Inside the span the bed plays at the player. Beyond AUDIBLE it is placed AUDIBLE
            // blocks from the player toward the field. Example: player 30 blocks east of the
            // centre gives k = 0.5, so the sound sits 15 blocks east of the centre. Between span
            // and AUDIBLE it stays over the centre.
            if (d <= reach) {
                at = new Vec3(player.getX(), player.getY() + bed.lift(), player.getZ());
            } else if (d > AUDIBLE) {
                double k = AUDIBLE / d;
                at = new Vec3(player.getX() - dx * k, player.getY() + bed.lift(),
                        player.getZ() - dz * k);
            }
        }
        SimpleSoundInstance instance = new SimpleSoundInstance(bed.event(), channelOf(f.kind), volume,
                Mth.clamp(bed.pitch(), 0.5f, 2.0f), RandomSource.create(f.seed),
                at.x, at.y, at.z);
        mc.getSoundManager().play(instance);
        f.bed = instance;
        f.bedIn = bedPeriod(bed);
    }

    /** Stop whatever the field is playing, so it is never left on the speakers. */
    private static void stopBed(Field f) {
        if (f.bed == null) return;
        Minecraft.getInstance().getSoundManager().stop(f.bed);
        f.bed = null;
    }

    private static void retire(Field f) {
        stopBed(f);
    }

    /** Ticks between short accent sounds, 0 for fields without accents. */
    private static int accentGap(Kind kind) {
        return switch (kind) {
            case ELECTRIC -> 71;   // charged air gives the odd snap — sparse on purpose
            case RAINY -> 37;
            case SANDSTORM -> 29;
            case HAIL -> 11;
            case SNOW -> 61;
            default -> 0;          // carpets have soundbeds, not percussion
        };
    }

    private static void accent(Field f) {
        int gap = accentGap(f.kind);
        if (gap <= 0 || f.dying) return;
        if (f.accentIn-- > 0) return;
        // The next accent comes after the gap plus a random extra of up to half the gap (at least
        // 2 choices), so accents don't fall on a fixed beat. Example: hail's 11 gives 11..15
        // ticks.
        f.accentIn = gap + ACCENTS.nextInt(Math.max(2, gap / 2));

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        SoundEvent event;
        float volume;
        float pitch;
        switch (f.kind) {
            case ELECTRIC -> {
                event = SoundEvents.FIREWORK_ROCKET_BLAST;   // the crackle
                volume = 0.07f;
                pitch = 2.0f;
            }
            case RAINY -> {
                event = SoundEvents.POINTED_DRIPSTONE_DRIP_WATER;
                volume = 0.16f;
                pitch = 0.9f + ACCENTS.nextFloat() * 0.6f;
            }
            case SANDSTORM -> {
                event = SoundEvents.SAND_FALL;
                volume = 0.20f;
                pitch = 0.7f + ACCENTS.nextFloat() * 0.3f;
            }
            case HAIL -> {
                event = SoundEvents.GLASS_BREAK;
                volume = 0.13f;
                pitch = 1.5f + ACCENTS.nextFloat() * 0.5f;
            }
            case SNOW -> {
                event = SoundEvents.SNOW_STEP;
                volume = 0.09f;
                pitch = 0.7f + ACCENTS.nextFloat() * 0.2f;
            }
            default -> { return; }
        }
        double a = ACCENTS.nextDouble() * Math.PI * 2;
        // The square root of a uniform value spreads accents evenly over the disc's area instead
        // of bunching them at the centre.
        double r = Math.sqrt(ACCENTS.nextDouble()) * f.span();
        mc.level.playLocalSound(f.centre.x + Math.cos(a) * r, f.centre.y + 0.5, f.centre.z + Math.sin(a) * r,
                event, channelOf(f.kind), volume * Math.max(0.3f, f.presence()), pitch, false);
    }

    public static void tick() {
        if (Minecraft.getInstance().level == null) {
            // Without a level every field is dropped, so none carries over into the next world and
            // no sound is left playing in a menu.
            clearAll();      // no level: drop every field and its sound
            return;
        }
        Iterator<Field> it = LIVE.iterator();
        while (it.hasNext()) {
            Field f = it.next();
            f.age += 1f;
            f.hold -= 1f;

            // Last turn: ease down to a floor, don't cut.
            float want = f.turnsLeft == 1 ? WANE_FLOOR : 1f;
            f.wane += (want - f.wane) * WANE_EASE;

            // Hold counts down from the duration of the last accepted key; a field not resent in
            // time starts dying on its own.
            if (f.hold <= 0) f.dying = true;
            if (f.dying) {
                f.fade -= 1f / FADE_OUT_TICKS;
                // The bed stops on the first dying tick, not when the fade ends, because sustain
                // no longer runs for dying fields.
                stopBed(f);   // the loop stops as the field fades
                if (f.fade <= 0) {
                    retire(f);
                    it.remove();
                }
                continue;
            }
            if (f.fade < 1f) f.fade = Math.min(1f, f.fade + 1f / FADE_IN_TICKS);
            sustain(f);
            accent(f);
        }
    }

    /** World unload / disconnect — never leave a field standing over nothing, or audible in a menu. */
    public static void clearAll() {
        for (Field f : LIVE) retire(f);
        LIVE.clear();
    }

    /** Is {@code at} standing inside any live field? */
    public static boolean fieldAt(Vec3 at) {
        for (Field f : LIVE) {
            if (!f.dying && f.centre.distanceToSqr(at) <= f.radius * f.radius) return true;
        }
        return false;
    }

    /**
     * The nearest live terrain field. On true, {@code field} is filled as
     * {@code [x, y, z, radius]}, plus presence if there is room for it.
     */
    public static boolean standingField(Vec3 at, double[] field) {
        return nearest(at, null, field);
    }

    /** The nearest live weather field of ONE kind, filled the same way with its span. */
    public static boolean standingWeather(Vec3 at, String kind, double[] field) {
        return nearest(at, kind, field);
    }

    private static boolean nearest(Vec3 at, String kind, double[] field) {
        boolean weather = kind != null;
        Field best = null;
        // Only fields within SAME_FIELD of the point count; a farther field is never reported even
        // when it is the only one.
        double nearest = SAME_FIELD * SAME_FIELD;
        for (Field f : LIVE) {
            if (f.dying || f.kind.weather() != weather) continue;
            // The kind is matched against the enum name, so callers must pass it upper-case, for
            // example "RAINY".
            if (weather && !f.kind.name().equals(kind)) continue;
            double d = f.centre.distanceToSqr(at);
            if (d <= nearest) {
                nearest = d;
                best = f;
            }
        }
        if (best == null) return false;
        field[0] = best.centre.x;
        field[1] = best.centre.y;
        field[2] = best.centre.z;
        field[3] = weather ? best.span() : best.radius;
        // Presence is clamped to 0..1 and written only when the array has a fifth slot; callers
        // must supply at least four.
        if (field.length > 4) field[4] = Math.max(0f, Math.min(1f, best.presence()));
        return true;
    }

    /** World pass. All fields share one buffer. */
    public static void render(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        if (LIVE.isEmpty()) return;
        for (Field f : LIVE) {
            float t = f.age + partialTick;
            float a = f.presence();
            // Fields that are almost invisible are skipped entirely, which also skips their onset
            // ring.
            if (a <= 0.01f) continue;
            switch (f.kind) {
                case ELECTRIC -> electric(buffer, cam, camLeft, camUp, f, t, a);
                case GRASSY -> grassy(buffer, cam, camLeft, camUp, f, t, a);
                case MISTY -> mistyLight(buffer, cam, camLeft, camUp, f, t, a);
                case PSYCHIC -> psychic(buffer, cam, camLeft, camUp, f, t, a);
                case SUNNY -> sunny(buffer, cam, camLeft, camUp, f, t, a);
                case RAINY -> rainy(buffer, cam, camLeft, camUp, f, t, a);
                case SANDSTORM -> sandstorm(buffer, cam, camLeft, camUp, f, t, a);
                case HAIL -> hail(buffer, cam, camLeft, camUp, f, t, a);
                case SNOW -> snow(buffer, cam, f, t, a);
            }
            // Weather fields get an onset ring while they fade in.
            establish(buffer, cam, f, t, a);
        }
    }

    /** Fog pass: mist bodies, weather skies and everything falling through them. */
    public static void renderFog(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        if (LIVE.isEmpty()) return;
        for (Field f : LIVE) {
            float a = f.presence();
            if (a <= 0.01f) continue;
            float t = f.age + partialTick;
            switch (f.kind) {
                case MISTY -> mistyBody(fog, cam, f, t, a);
                case RAINY -> rainSky(fog, cam, f, t, a);
                case SANDSTORM -> sandSky(fog, cam, camLeft, camUp, f, t, a);
                case HAIL -> hailSky(fog, cam, f, t, a);
                case SNOW -> snowSky(fog, cam, f, t, a);
                default -> { }
            }
        }
    }

    /**
     * ELECTRIC — a conducted grid. Staggered live lines brighten as a wave rolls out from
     * the centre, a dimmer net of secondary lines runs through the cells, nodes pulse at the
     * corners and scripted arcs jump between crossings.
     */
    private static void electric(VertexConsumer b, Vec3 cam, Vector3f lft, Vector3f up, Field f, float t, float a) {
        int grid = f.grid(GRID);             // far away the net thins to a lattice
        // The lattice spans grid units either side of the centre, but each unit is half a cell, so
        // the outermost columns fall past the radius and are culled by the distance test below.
        double step = f.radius * 2.0 / grid;   // cell edge length
        double y = f.centre.y + LIFT;
        float base = 0.30f * a;

        // --- the lattice: every unit edge is a segment, brightness flows across it ---
        for (int iz = -grid; iz <= grid; iz++) {
            double z0 = iz * step * 0.5;
            double z1 = z0;
            // a hex-ish stagger so the units read as honeycomb, not graph paper
            double stagger = (iz & 1) == 0 ? 0.0 : step * 0.5;
            for (int ix = -grid; ix <= grid; ix++) {
                double x0 = ix * step + stagger;
                double x1 = x0 + step;
                double r0 = Math.sqrt(x0 * x0 + z0 * z0);
                double r1 = Math.sqrt(x1 * x1 + z1 * z1);
                // An edge is kept if either end lies inside the radius, so edges crossing the rim
                // still draw and the edge fade hides the overhang.
                if (r0 > f.radius && r1 > f.radius) continue;

                double flow = (r0 + r1) * 0.5;
                float crest = wave(t, flow, f.radius);
                float fading = edge(flow, f.radius);
                if (fading <= 0.02f) continue;

                Vec3 p0 = new Vec3(f.centre.x + x0, y, f.centre.z + z0);
                Vec3 p1 = new Vec3(f.centre.x + x1, y, f.centre.z + z1);
                int live = FxGeometry.lerpColor(ELECTRIC_EDGE, ELECTRIC_LINE, crest);
                FxGeometry.segment(b, cam, lft, up, p0, p1,
                        0.035f + 0.03f * crest, live, base * fading * (0.45f + 0.55f * crest));
                // the secondary line: the net between the cells
                if (((ix + iz) & 1) == 0 && iz < grid) {
                    Vec3 p2 = new Vec3(f.centre.x + x0 + step * 0.5 - stagger * 2.0 * 0.0,
                            y, f.centre.z + z0 + step * 0.5);
                    if (p2.subtract(f.centre).horizontalDistance() <= f.radius) {
                        FxGeometry.segment(b, cam, lft, up, p0, p2,
                                0.03f + 0.022f * crest, live, base * fading * 0.7f * (0.4f + 0.6f * crest));
                    }
                }
            }
        }

        // --- nodes: the unit corners, pulsing with the wave ---
        for (int iz = -grid; iz <= grid; iz += 2) {
            double z = iz * step * 0.5;
            for (int ix = -grid; ix <= grid; ix += 2) {
                double x = ix * step;
                double r = Math.sqrt(x * x + z * z);
                if (r > f.radius) continue;
                float pulse = wave(t, r, f.radius);
                float fading = edge(r, f.radius);
                FxGeometry.glyph(b, cam, f.centre.x + x, y + 0.01, f.centre.z + z,
                        0.13f + 0.10f * pulse, 4, 0.035f, t * 0.9 + r,
                        ELECTRIC_NODE, 0.55f * a * fading * pulse, false);
            }
        }

        // --- scripted arcs: a few short jumps across the lattice, reseeded every 5 ticks ---
        long beat = (long) (t / 5f);
        Random rnd = new Random(f.seed ^ (beat * 7919L));
        int arcs = 3;
        for (int i = 0; i < arcs; i++) {
            double ang = (rnd.nextInt(grid + 1) - grid / 2.0) * step;   // a unit corner
            double other = (rnd.nextInt(grid + 1) - grid / 2.0) * step;
            // Arcs landing near the rim are skipped, so fewer than three may show on some beats.
            if (Math.sqrt(ang * ang + other * other) > f.radius * 0.92) continue;
            double step2 = rnd.nextBoolean() ? step : -step;
            double step3 = rnd.nextBoolean() ? step * 0.5 : -step * 0.5;
            float life = 1f - ((t / 5f) - beat);
            FxGeometry.bolt(b, cam, lft, up,
                    new Vec3(f.centre.x + ang, y + 0.05, f.centre.z + other),
                    new Vec3(f.centre.x + ang + step2, y + 0.05, f.centre.z + other + step3),
                    f.seed + i * 31L + beat, 0.045f, ELECTRIC_NODE, 0.5f * a * life, 3);
        }

        // --- the rim, flaring on the last turn ---
        FxGeometry.ring(b, cam, f.centre.x, y + 0.005, f.centre.z, (float) f.radius, 0.10f,
                ELECTRIC_EDGE, 0.22f * a * ending(f), 56);
    }

    /**
     * GRASSY — a meadow carpet. Blades of a seeded carpet lean with a wind wave, a few
     * tips carry flowers and pollen lifts off the field.
     */
    private static void grassy(VertexConsumer b, Vec3 cam, Vector3f lft, Vector3f up, Field f, float t, float a) {
        double y = f.centre.y + LIFT;

        // the carpet itself — a green wash under the blades
        FxGeometry.disc(b, cam, new Vec3(f.centre.x, y, f.centre.z), new Vec3(0, 1, 0), (float) f.radius, 48,
                GRASS_GLOW, GRASS_BLADE, 0.12f * a, 0.03f * a);

        // blades: root fixed to the seeded carpet, tip blown by the wind wave
        double wind = t * 0.045;
        int shown = f.detail(f.scatterX.length);
        for (int i = 0; i < shown; i++) {
            double px = f.scatterX[i] * f.radius;
            double pz = f.scatterZ[i] * f.radius;
            double d = Math.sqrt(px * px + pz * pz);
            float fading = edge(d, f.radius);
            if (fading <= 0.02f) continue;
            double gust = wind + f.scatterA[i] * Math.PI * 2 + d * 0.22;
            float lean = (float) Math.sin(gust) * 0.22f;
            // Blades grow with presence, reaching full height once presence is about 0.71 (1/1.4),
            // so the meadow rises as the field fades in.
            float height = (0.42f + 0.40f * f.scatterB[i]) * Math.min(1f, f.presence() * 1.4f);
            Vec3 root = new Vec3(f.centre.x + px, y, f.centre.z + pz);
            Vec3 tip = root.add(lean * 0.9f, height, lean * 0.55f);
            FxGeometry.shard(b, cam, root, tip, 0.035f + 0.02f * f.scatterB[i], GRASS_BLADE, GRASS_TIP,
                    0.5f * a * fading);
            // Only entries with scatterA above 0.93 carry a flower, about 7% of the blades.
            if (f.scatterA[i] > 0.93f) {
                // a flower on a few of the tips
                FxGeometry.starBurst(b, cam, lft, up, tip.x, tip.y + 0.04, tip.z,
                        0.07f, 0.028f, 5, GRASS_FLOWER, GRASS_TIP, 0.4f * a * fading, (float) (gust * 0.4));
            }
        }

        // pollen drifting up
        long beat = (long) (t / 9f);
        Random rnd = new Random(f.seed ^ (beat * 6151L));
        for (int i = 0; i < 6; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            double rr = Math.sqrt(rnd.nextDouble()) * f.radius;
            // All pollen rises in step over a 90-tick cycle while positions are reseeded every 9
            // ticks.
            double rise = ((t % 90f) / 90f) * 1.6;
            FxGeometry.spark(b, cam, lft, up, f.centre.x + Math.cos(ang) * rr, y + 0.2 + rise,
                    f.centre.z + Math.sin(ang) * rr, 0.045f, GRASS_FLOWER, GRASS_TIP, 0.3f * a);
        }

        FxGeometry.ring(b, cam, f.centre.x, y + 0.004, f.centre.z, (float) f.radius, 0.14f,
                GRASS_TIP, 0.16f * a * ending(f), 52);
    }

    private static void mistyBody(VertexConsumer fog, Vec3 cam, Field f, float t, float a) {
        double y = f.centre.y + LIFT;
        float breath = 1f + 0.05f * (float) Math.sin(t * 0.035);
        float height = 0.30f * breath;   // 30% off the floor
        // The dome's centre is sunk so only its top 30% of radius sits above the floor; the start
        // latitude is the angle at which the sphere meets the ground.
        FxGeometry.sphereBand(fog, cam, new Vec3(f.centre.x, y - f.radius * (1 - height), f.centre.z),
                new Vec3(0, 1, 0), (float) f.radius * breath,
                (float) (Math.PI / 2 - Math.asin(Math.min(0.999, 1 - height))), HALF_PI,
                4, 40, MIST_DEEP, MIST_LOW, 0.16f * a, 0.05f * a);
    }

    /**
     * MISTY — the body is drawn in {@link #renderFog}. Here: rolling rings of mist and
     * wisps drifting up and down over the field.
     */
    private static void mistyLight(VertexConsumer b, Vec3 cam, Vector3f lft, Vector3f up, Field f, float t, float a) {
        double y = f.centre.y + LIFT;
        // the rolling rings, staggered so the mist never empties
        for (int i = 0; i < 3; i++) {
            // Three rings a third of a cycle apart, each swelling out to the radius and fading in
            // and out by a sine.
            float phase = ((t * 0.006f) + i / 3f) % 1f;
            float r = (float) (f.radius * phase);
            if (r < 0.4f) continue;
            float wave = (float) Math.sin(phase * Math.PI);
            FxGeometry.ring(b, cam, f.centre.x, y + 0.01, f.centre.z, r, 0.16f,
                    MIST_HIGH, 0.20f * a * wave, 44);
        }
        // wisps: a small carpet bobbing over the field
        int shown = f.detail(f.scatterX.length);
        for (int i = 0; i < shown; i++) {
            double px = f.scatterX[i] * f.radius;
            double pz = f.scatterZ[i] * f.radius;
            double d = Math.sqrt(px * px + pz * pz);
            float fading = edge(d, f.radius);
            if (fading <= 0.02f) continue;
            double drift = Math.sin(t * 0.022 + f.scatterA[i] * Math.PI * 2) * 0.28 + 0.42;
            FxGeometry.starBurst(b, cam, lft, up, f.centre.x + px, y + drift, f.centre.z + pz,
                    0.05f + 0.035f * f.scatterB[i], 0.018f, 4, MIST_HIGH, MIST_LOW,
                    0.34f * a * fading, t * 0.05f + f.scatterB[i] * 6f);
        }
        // the seam of the cloud bank
        FxGeometry.ring(b, cam, f.centre.x, y + 0.004, f.centre.z, (float) f.radius, 0.18f,
                MIST_LOW, 0.20f * a * ending(f), 52);
    }

    /**
     * PSYCHIC — nested glyph rings counter-turning on the floor, a seal expanding from the
     * centre, and stalks rising off the ground with a spark on each tip.
     */
    private static void psychic(VertexConsumer b, Vec3 cam, Vector3f lft, Vector3f up, Field f, float t, float a) {
        double y = f.centre.y + LIFT;

        // the floor: nested glyph rings counter-turning
        for (int i = 0; i < 3; i++) {
            float r = (float) (f.radius * (0.42f + 0.29f * i));
            int sides = 6 + i * 3;
            float turn = t * (i % 2 == 0 ? 0.35f : -0.26f) * (1f - i * 0.18f);
            FxGeometry.glyph(b, cam, f.centre.x, y + 0.012 + i * 0.004, f.centre.z, r, sides, 0.09f, turn,
                    i == 1 ? PSY_SPOKE : PSY_RING, (0.26f - 0.05f * i) * a, true);
        }

        // the seal expanding from the centre
        float reveal = (t * 0.008f) % 1f;
        FxGeometry.ring(b, cam, f.centre.x, y + 0.02, f.centre.z, (float) (f.radius * reveal),
                0.13f, PSY_CORE, 0.30f * a * (float) Math.sin(reveal * Math.PI), 46);

        // stalks rising off the ground, bending outward
        int shown = f.detail(f.scatterX.length);
        for (int i = 0; i < shown; i++) {
            double px = f.scatterX[i] * f.radius;
            double pz = f.scatterZ[i] * f.radius;
            double d = Math.sqrt(px * px + pz * pz);
            float fading = edge(d, f.radius);
            if (fading <= 0.02f) continue;
            double bend = Math.sin(t * 0.03 + f.scatterA[i] * Math.PI * 2) * 0.20;
            float height = (0.55f + 0.55f * f.scatterB[i]) * Math.min(1f, f.presence() * 1.3f);
            Vec3 root = new Vec3(f.centre.x + px, y, f.centre.z + pz);
            // The stalk bends along its outward direction; a root at the very centre gets no bend,
            // so nothing divides by zero.
            Vec3 tip = root.add(bend * (d < 1e-4 ? 0 : px / d), height, bend * (d < 1e-4 ? 0 : pz / d));
            FxGeometry.segment(b, cam, lft, up, root, tip, 0.022f,
                    FxGeometry.lerpColor(PSY_RING, PSY_SPOKE, f.scatterB[i]), 0.30f * a * fading);
            FxGeometry.spark(b, cam, lft, up, tip.x, tip.y, tip.z, 0.035f, PSY_CORE, PSY_RING,
                    0.34f * a * fading);
        }

        // the turned edge — the field's border, alive
        FxGeometry.ring(b, cam, f.centre.x, y + 0.004, f.centre.z, (float) f.radius, 0.12f,
                PSY_RING, 0.22f * a * ending(f), 56);
    }

    /** A sky shell's radius: a little past the weather's span. */
    private static double skyRadius(Field f) {
        return f.span() * SHELL_SPAN;
    }

    /** The centre of a shell of radius {@code r}, sunk so its band from {@code lat} upward
        begins {@code height} blocks above the field. */
    private static Vec3 shellCentre(Field f, double height, float lat, double r) {
        // The centre is lowered by r times the sine of lat, so that band latitude lands exactly
        // height blocks above the field.
        return new Vec3(f.centre.x, f.centre.y + height - r * Math.sin(lat), f.centre.z);
    }

    /**
     * Onset of a weather field: a ring grows from the centre out to its span over the
     * fade-in, fading as it goes.
     */
    private static void establish(VertexConsumer b, Vec3 cam, Field f, float t, float alpha) {
        // Runs only while t is within the fade-in, growing from the centre out to the span as the
        // ring's alpha falls to 0.
        if (!f.kind.weather() || t > FADE_IN_TICKS) return;
        float k = Math.max(0f, Math.min(1f, t / (float) FADE_IN_TICKS));
        Kind kind = f.kind;
        int color = switch (kind) {
            case SUNNY -> SUN_BODY;
            case RAINY -> RAIN_PUDDLE;
            case SANDSTORM -> SAND_PALE;
            case HAIL -> ICE_STONE;
            case SNOW -> SNOW_FLAKE;
            default -> SUN_BODY;
        };
        FxGeometry.ring(b, cam, f.centre.x, f.centre.y + LIFT + 0.02, f.centre.z,
                (float) (f.span() * k), 0.30f, color, 0.42f * (1 - k) * alpha, 40);
    }

    /**
     * SUNNY — a sun overhead with turning spines, shafts of light reaching down to the
     * ground, motes rising off a warm floor.
     */
    private static void sunny(VertexConsumer b, Vec3 cam, Vector3f lft, Vector3f up, Field f, float t, float a) {
        double y = f.centre.y + LIFT;
        float heavy = f.heavy();
        double span = f.span();

        // the sun and its halo
        Vec3 sun = new Vec3(f.centre.x, f.centre.y + SUN_Y, f.centre.z);
        float r = 2.4f * heavy;
        FxGeometry.sphereBand(b, cam, sun, UP, r, -HALF_PI, HALF_PI, f.sky(4, 2), f.sky(14, 7),
                SUN_GOLD, SUN_BODY, 0.55f * a, 0.85f * a);
        FxGeometry.sphereBand(b, cam, sun, UP, r * 1.45f, -HALF_PI, HALF_PI, f.sky(3, 1), f.sky(12, 6),
                SUN_FLOOR, SUN_GOLD, 0.16f * a, 0.1f * a);

        // spines turning around the sun
        int spines = f.sky(SUN_SPINES, 6);
        for (int i = 0; i < spines; i++) {
            double ang = Math.PI * 2 / spines * i + t * 0.018;
            double tilt = Math.sin(i * 1.7) * 0.5;
            Vec3 out = new Vec3(Math.cos(ang), tilt, Math.sin(ang)).normalize();
            double reach = r * (1.7 + 0.5 * Math.sin(t * 0.16 + i));
            FxGeometry.shard(b, cam, sun.add(out.scale(r * 0.9)), sun.add(out.scale(reach)), r * 0.2f,
                    SUN_GOLD, SUN_BODY, 0.55f * a);
        }

        // shafts from the sun down to pools of light on the ground
        int shafts = f.sky(SUN_SHAFTS, 3);
        for (int i = 0; i < shafts; i++) {
            // Shafts reuse the first SUN_SHAFTS scatter entries; the motes below start after them.
            double swing = f.scatterA[i] * Math.PI * 2;
            double ang = Math.PI / 3 * i + Math.sin(t * 0.03 + swing) * 0.22;
            double rr = span * (0.3 + 0.5 * f.scatterB[i]);
            Vec3 foot = new Vec3(f.centre.x + Math.cos(ang) * rr, y + 0.02, f.centre.z + Math.sin(ang) * rr);
            float breathe = 0.7f + 0.3f * (float) Math.sin(t * 0.1 + swing);
            float top = 1.55f;
            float foundation = 3.2f * breathe * heavy;
            FxGeometry.cylinder(b, cam, sun, foot, top * 1.7f, foundation * 1.7f, 10, SUN_BODY, SUN_GOLD,
                    0.06f * a, 0.14f * a * breathe);
            FxGeometry.cylinder(b, cam, sun, foot, top, foundation, 10, SUN_BODY, SUN_GOLD,
                    0.22f * a, 0.4f * a * breathe);
            FxGeometry.disc(b, cam, foot.add(0, 0.05, 0), UP, 1.6f * breathe, 18, SUN_BODY, SUN_GOLD,
                    0.45f * a, 0f);
            FxGeometry.ring(b, cam, foot.x, foot.y + 0.06, foot.z, 1.7f * breathe, 0.12f, SUN_GOLD,
                    0.3f * a, 16);
        }

        // heat motes; the first scatter entries belong to the shafts
        int shown = f.detail(f.scatterX.length);
        // Starts at SUN_SHAFTS so no entry is both a shaft and a mote; if detail drops below that,
        // no motes are drawn.
        for (int i = SUN_SHAFTS; i < shown; i++) {
            double px = f.scatterX[i] * span;
            double pz = f.scatterZ[i] * span;
            double d = Math.sqrt(px * px + pz * pz);
            float fading = edge(d, span);
            if (fading <= 0.02f) continue;
            Vec3 foot = new Vec3(f.centre.x + px, y + 0.02, f.centre.z + pz);
            FxGeometry.segment(b, cam, lft, up, foot,
                    foot.add(Math.sin(t * 0.05 + i) * 0.14, 0.95, Math.cos(t * 0.04 + i) * 0.1), 0.03f,
                    SUN_SHAFT, 0.1f * a * fading);
        }

        // the warm floor
        FxGeometry.disc(b, cam, new Vec3(f.centre.x, y, f.centre.z), UP, (float) span, 40, SUN_FLOOR, SUN_SHAFT,
                0.1f * a * heavy, 0.02f * a);
        // The rim uses the field's radius rather than its span, so it marks the sent area inside
        // the wider weather.
        FxGeometry.ring(b, cam, f.centre.x, y + 0.004, f.centre.z, (float) f.radius, 0.12f,
                SUN_FLOOR, 0.14f * a * ending(f), 48);
    }

    /** RAINY — slanted streaks falling with the wind, splash rings where they land. */
    private static void rainy(VertexConsumer b, Vec3 cam, Vector3f lft, Vector3f up, Field f, float t, float a) {
        double y = f.centre.y + LIFT;
        float heavy = f.heavy();
        int shown = f.detail(f.scatterX.length);
        double reach = f.span();
        double fall = 13.5;
        double slant = 0.16;
        for (int i = 0; i < shown; i++) {
            double px = f.scatterX[i] * reach;
            double pz = f.scatterZ[i] * reach;
            double d = Math.sqrt(px * px + pz * pz);
            float fading = edge(d, reach);
            if (fading <= 0.02f) continue;
            // Height loops from fall down to 0; scatterA staggers drops so they don't fall in
            // sync, and an extreme field falls 1.45 times faster.
            double drop = fall - (t * 0.62 * heavy + f.scatterA[i] * fall) % fall;
            Vec3 head = new Vec3(f.centre.x + px + f.windX * drop * slant, y + drop,
                    f.centre.z + pz + f.windZ * drop * slant);
            FxGeometry.segment(b, cam, lft, up, head, head.add(f.windX * 0.14, 0.85, f.windZ * 0.14), 0.038f,
                    RAIN_STREAK, 0.62f * a * fading * heavy);
            // A splash ring shows only during the drop's last block of fall, growing and fading as
            // it lands.
            if (drop < 1.0) {
                // the splash as the drop lands
                float hit = (float) (1.0 - drop);
                FxGeometry.ring(b, cam, f.centre.x + px, y + 0.01, f.centre.z + pz, 0.1f + 0.5f * hit, 0.055f,
                        RAIN_PUDDLE, 0.45f * a * fading * (1f - hit), 10);
            }
        }
        FxGeometry.ring(b, cam, f.centre.x, y + 0.004, f.centre.z, (float) f.radius, 0.12f,
                RAIN_PUDDLE, 0.14f * a * ending(f), 48);
    }

    /** The rain cloud: a dark shell overhead with lobes slowly turning round its rim. */
    private static void rainSky(VertexConsumer fog, Vec3 cam, Field f, float t, float a) {
        float heavy = f.heavy();
        double r = skyRadius(f);
        FxGeometry.sphereBand(fog, cam, shellCentre(f, CLOUD_Y, CLOUD_LAT, r), UP, (float) r, CLOUD_LAT, HALF_PI,
                f.sky(5, 2), f.sky(30, 14), CLOUD_DEEP, CLOUD_BODY, 0.5f * a * heavy, 0.28f * a * heavy);
        int lobes = f.sky(BELLIES, 5);
        double br = r * 0.75;
        float lobeR = (float) (f.span() * 0.3);
        for (int i = 0; i < lobes; i++) {
            double ang = Math.PI * 2 / lobes * i + t * 0.01;
            Vec3 at = new Vec3(f.centre.x + Math.cos(ang) * br, f.centre.y + CLOUD_Y - 0.4,
                    f.centre.z + Math.sin(ang) * br);
            FxGeometry.sphereBand(fog, cam, at, UP, lobeR, -0.6f, 0.4f, f.sky(2, 1), f.sky(10, 6),
                    CLOUD_DEEP, CLOUD_BODY, 0.45f * a * heavy, 0.2f * a * heavy);
        }
    }

    /** SANDSTORM — low sand ribbons blowing along the wind; the rest is in {@link #sandSky}. */
    private static void sandstorm(VertexConsumer b, Vec3 cam, Vector3f lft, Vector3f up, Field f, float t, float a) {
        double y = f.centre.y + LIFT;
        int shown = f.detail(f.scatterX.length);
        Vec3[] pts = new Vec3[STRAND_POINTS];
        // Only every third entry draws a low ribbon here; the fog pass draws the full set.
        for (int i = 0; i < shown; i += 3) {
            float sheet = strand(f, i, t, 1, pts);
            if (sheet <= 0.01f) continue;
            FxGeometry.ribbon(b, cam, lft, up, pts, 0.18f, 0.06f, SAND_PALE, SAND_OCHRE, 0.42f * sheet * a, 0f);
        }
        FxGeometry.ring(b, cam, f.centre.x, y + 0.004, f.centre.z, (float) f.radius, 0.14f,
                SAND_GRIT, 0.16f * a * ending(f), 48);
    }

    /** The sandstorm's body: a dust lid, a wall of dust around the span, layered ribbons and a
        front sweeping across along the wind. */
    private static void sandSky(VertexConsumer fog, Vec3 cam, Vector3f lft, Vector3f up, Field f, float t, float a) {
        float heavy = f.heavy();
        double r = skyRadius(f);
        double reach = f.span();
        FxGeometry.sphereBand(fog, cam, shellCentre(f, DUST_Y, DUST_LAT, r), UP, (float) r, DUST_LAT, HALF_PI,
                f.sky(5, 2), f.sky(28, 12), SAND_LID, SAND_DEEP, 0.3f * a * heavy, 0.42f * a * heavy);
        FxGeometry.cylinder(fog, cam, new Vec3(f.centre.x, f.centre.y, f.centre.z),
                new Vec3(f.centre.x, f.centre.y + DUST_Y, f.centre.z), (float) (reach * 1.15), (float) (reach * 1.35),
                f.sky(24, 10), SAND_OCHRE, SAND_LID, 0.18f * a * heavy, 0.26f * a * heavy);

        int shown = f.detail(f.scatterX.length);
        int layers = Math.max(1, Math.min(SHEET_LAYERS, f.detail(3)));
        Vec3[] pts = new Vec3[STRAND_POINTS];
        for (int i = 0; i < shown; i++) {
            for (int layer = 0; layer < layers; layer++) {
                float sheet = strand(f, i, t, layer, pts);
                // If the strand isn't drawn, no layer of it is, because taper doesn't depend on
                // the layer.
                if (sheet <= 0.01f) break;
                float w = SHEET_WIDTH[layer];
                FxGeometry.ribbon(fog, cam, lft, up, pts, 0.55f * w, 0.22f * w, SAND_DEEP, SAND_GRAIN,
                        0.55f * sheet * a, 0f);
            }
        }

        // the front: a low wall crossing the span along the wind, once every FRONT_EVERY ticks
        double along = -reach + t % FRONT_EVERY * FRONT_SPEED;
        if (along <= reach) {
            // Brightest as it crosses the centre, fading to nothing at either edge.
            float k = 1f - Math.abs((float) along) / (float) reach;
            if (k > 0.02f) {
                double half = reach * 1.1;
                double cx = -f.windZ;
                double cz = f.windX;
                Vec3 mid = new Vec3(f.centre.x + f.windX * along, f.centre.y + 0.02, f.centre.z + f.windZ * along);
                float h = (float) (reach * 0.3);
                for (int i = 0; i < FRONT_PANELS; i++) {
                    double l0 = -half + 2.0 * half * i / FRONT_PANELS;
                    double l1 = -half + 2.0 * half * (i + 1) / FRONT_PANELS;
                    FxGeometry.wall(fog, cam, mid.add(cx * l0, 0, cz * l0), mid.add(cx * l1, 0, cz * l1), h,
                            SAND_DEEP, SAND_GRIT, 0.45f * k * a, 0.08f * k * a);
                }
            }
        }
    }

    /**
     * Lays out one sand ribbon for scatter entry {@code i} into {@code pts}, travelling along the
     * wind. Returns its strength, fading toward the ends of its run; 0 when it isn't drawn.
     */
    private static float strand(Field f, int i, float t, int layer, Vec3[] pts) {
        double reach = f.span();
        double travel = reach * 2.4;
        // Each strand moves along a run of 2.4 times the span, centred on the field, and wraps
        // around; taper fades it out at both ends of the run.
        double along = (f.scatterA[i] * travel + t * (0.55 + 0.5 * f.scatterB[i])) % travel - travel * 0.5;
        float taper = 1f - Math.abs((float) along) / (float) (travel * 0.5);
        if (taper <= 0.01f) return 0f;
        // Strands with larger scatterX ride higher, up to about 7 blocks, and are never lower than
        // 0.12 above the ground.
        double lift = 0.25 + f.scatterX[i] * f.scatterX[i] * 7.0 + Math.sin(t * 0.18 + f.scatterA[i] * 6.2) * 0.3;
        double tilt = (f.scatterA[i] - 0.5) * 0.1;
        double lateral = f.scatterZ[i] * reach;
        // Layer 1 sits at the strand's own height, layer 0 one SHEET_GAP below it and layer 2 one
        // above.
        double drop = (layer - 1) * SHEET_GAP;
        double cx = -f.windZ;
        double cz = f.windX;
        double len = 2.6 + 4.4 * f.scatterB[i];
        for (int k = 0; k < STRAND_POINTS; k++) {
            double u = k / (double) (STRAND_POINTS - 1);
            double shear = saw(t * 0.04 + f.scatterA[i] * 6.2 + u * 1.7 + layer * 0.31) * 0.22;
            double off = lateral + shear;
            pts[k] = new Vec3(f.centre.x + f.windX * (along + u * len) + cx * off,
                    f.centre.y + LIFT + Math.max(0.12, lift + drop + tilt * u * len),
                    f.centre.z + f.windZ * (along + u * len) + cz * off);
        }
        return taper;
    }

    /** Sawtooth wave from -1 to 1 with period 1. */
    private static double saw(double x) {
        double k = x - Math.floor(x);
        return k * 2.0 - 1.0;
    }

    /** HAIL — impact rings where the stones land; the stones themselves fall in {@link #hailSky}. */
    private static void hail(VertexConsumer b, Vec3 cam, Vector3f lft, Vector3f up, Field f, float t, float a) {
        double y = f.centre.y + LIFT;
        int shown = f.detail(f.scatterX.length);
        double reach = f.span();
        double fall = 11.8;
        for (int i = 0; i < shown; i++) {
            double px = f.scatterX[i] * reach;
            double pz = f.scatterZ[i] * reach;
            double d = Math.sqrt(px * px + pz * pz);
            float fading = edge(d, reach);
            if (fading <= 0.02f) continue;
            double drop = fall - (t * 0.7 + f.scatterA[i] * fall) % fall;
            // Impact rings only draw in the last 0.8 blocks of each stone's fall, matching the
            // stones falling in hailSky.
            if (drop >= 0.8) continue;
            float hit = (float) (1.0 - drop / 0.8);
            FxGeometry.ring(b, cam, f.centre.x + px, y + 0.01, f.centre.z + pz, 0.07f + 0.34f * hit, 0.045f,
                    ICE_STONE, 0.5f * a * fading * (1f - hit), 10);
        }
        FxGeometry.ring(b, cam, f.centre.x, y + 0.004, f.centre.z, (float) f.radius, 0.12f,
                ICE_EDGE, 0.16f * a * ending(f), 48);
    }

    /** The hail cloud, tumbling stones and the litter building up on the ground. */
    private static void hailSky(VertexConsumer fog, Vec3 cam, Field f, float t, float a) {
        float heavy = f.heavy();
        double r = skyRadius(f);
        double reach = f.span();
        FxGeometry.sphereBand(fog, cam, shellCentre(f, CAP_Y, CAP_LAT, r), UP, (float) r, CAP_LAT, HALF_PI,
                f.sky(5, 2), f.sky(30, 14), CAP_DEEP, CAP_BODY, 0.44f * a * heavy, 0.22f * a * heavy);
        double y = f.centre.y + LIFT;
        double fall = 11.8;
        int shown = f.detail(f.scatterX.length);
        for (int i = 0; i < shown; i++) {
            double px = f.scatterX[i] * reach;
            double pz = f.scatterZ[i] * reach;
            double d = Math.sqrt(px * px + pz * pz);
            float fading = edge(d, reach);
            if (fading <= 0.02f) continue;
            double drop = fall - (t * 0.7 + f.scatterA[i] * fall) % fall;
            float size = 0.16f + 0.14f * f.scatterB[i];
            Vec3 at = new Vec3(f.centre.x + px, y + drop, f.centre.z + pz);
            double spin = t * 0.26 + f.scatterB[i] * 6.0;
            FxGeometry.shard(fog, cam,
                    at.add(-size * 0.6 * Math.cos(spin), -size * 0.6, -size * 0.6 * Math.sin(spin)),
                    at.add(size * Math.cos(spin), size, size * Math.sin(spin)), size * 0.55f, ICE_EDGE, ICE_STONE,
                    0.92f * a * fading);
        }

        // stones lying on the ground, more as the storm goes on
        int laid = Math.min(HAIL_LITTER, LITTER_LAID + (int) (t / LITTER_EVERY));
        int litter = Math.min(laid, f.detail(HAIL_LITTER));
        int len = f.scatterX.length;
        for (int i = 0; i < litter; i++) {
            // The index steps by 7 through the scatter so litter spreads over the field, and the
            // swapped x/z keeps it away from the falling stones' spots.
            int k = (i * 7 + 3) % len;
            double px = f.scatterZ[k] * reach;
            double pz = f.scatterX[k] * reach;
            Vec3 base = new Vec3(f.centre.x + px, y + 0.02, f.centre.z + pz);
            FxGeometry.shard(fog, cam, base, base.add(0, 0.1, 0), 0.13f + 0.06f * f.scatterB[k], ICE_EDGE, ICE_STONE,
                    0.92f * a);
        }
    }

    /** SNOW — a settling white floor; the flakes and drifts are in {@link #snowSky}. */
    private static void snow(VertexConsumer b, Vec3 cam, Field f, float t, float a) {
        double y = f.centre.y + LIFT;
        float settled = settled(t);
        FxGeometry.disc(b, cam, new Vec3(f.centre.x, y + 0.03, f.centre.z), UP,
                (float) (f.span() * (0.3 + 0.62 * settled)), 36, SNOW_FLAKE, SNOW_SHADE,
                0.1f * a * settled, 0.01f * a * settled);
        FxGeometry.ring(b, cam, f.centre.x, y + 0.004, f.centre.z, (float) f.radius, 0.12f,
                SNOW_FLAKE, 0.14f * a * ending(f), 48);
    }

    /** The overcast shell, wandering flakes, the settling blanket and drifts piling up. */
    private static void snowSky(VertexConsumer fog, Vec3 cam, Field f, float t, float a) {
        double r = skyRadius(f);
        double reach = f.span();
        FxGeometry.sphereBand(fog, cam, shellCentre(f, OVERCAST_Y, OVERCAST_LAT, r), UP, (float) r, OVERCAST_LAT,
                HALF_PI, f.sky(5, 2), f.sky(30, 14), OVERCAST_DEEP, OVERCAST, 0.34f * a, 0.2f * a);
        double y = f.centre.y + LIFT;
        double fall = 14.5;
        int shown = f.detail(f.scatterX.length);
        for (int i = 0; i < shown; i++) {
            double px = f.scatterX[i] * reach;
            double pz = f.scatterZ[i] * reach;
            double d = Math.sqrt(px * px + pz * pz);
            float fading = edge(d, reach);
            if (fading <= 0.02f) continue;
            double drop = fall - (t * 0.13 + f.scatterA[i] * fall) % fall;
            double wander = Math.sin(t * 0.026 + f.scatterB[i] * 6.2) * 0.75;
            double cross = Math.cos(t * 0.019 + f.scatterA[i] * 6.2) * 0.55;
            Vec3 at = new Vec3(f.centre.x + px + wander, y + drop, f.centre.z + pz + cross);
            double turn = t * 0.05 + f.scatterB[i] * 6.2;
            float w = 0.055f + 0.05f * f.scatterB[i];
            Vec3 axis = new Vec3(Math.cos(turn) * 0.38, 1.0, Math.sin(turn) * 0.38).normalize().scale(w * 0.55);
            FxGeometry.shard(fog, cam, at.subtract(axis), at.add(axis), w, SNOW_SHADE, SNOW_FLAKE,
                    0.9f * a * fading);
        }

        float settled = settled(t);
        FxGeometry.disc(fog, cam, new Vec3(f.centre.x, y + 0.02, f.centre.z), UP,
                (float) (reach * (0.3 + 0.62 * settled)), f.sky(36, 14), SNOW_FLAKE, SNOW_SHADE,
                0.42f * a * settled, 0.1f * a * settled);

        // drifts growing as the snow settles
        int drifts = Math.min(f.sky(SNOW_DRIFTS, 3), (int) (settled * SNOW_DRIFTS) + 1);
        int len = f.scatterX.length;
        for (int i = 0; i < drifts; i++) {
            int k = (i * 11 + 5) % len;
            double px = f.scatterZ[k] * reach * 0.85;
            double pz = f.scatterX[k] * reach * 0.85;
            float dr = (float) (0.9 + 1.5 * f.scatterB[k]) * settled;
            FxGeometry.sphereBand(fog, cam, new Vec3(f.centre.x + px, y - dr * 0.7, f.centre.z + pz), UP, dr,
                    0.8f, 1.4f, 1, 7, SNOW_SHADE, SNOW_FLAKE, 0.8f * a, 0.62f * a);
        }
    }

    private static float settled(float t) {
        // Starts at SNOW_LAID's value of 0.35 and reaches 1 after about 58 ticks (0.65 × 90).
        return Math.min(1f, SNOW_LAID + t / SNOW_SETTLE);
    }

    private static float wave(float t, double distance, double radius) {
        // Phase falls with distance, so crests roll outward from the centre. A radius under 1 is
        // treated as 1, so nothing divides by zero.
        double phase = t * 0.018 - (distance / Math.max(1.0, radius)) * 1.4;
        return (float) (0.5 + 0.5 * Math.sin(phase * Math.PI * 2));
    }

    /** Fade toward the rim so a field never ends in a hard circle. */
    private static float edge(double distance, double radius) {
        if (distance >= radius) return 0f;
        double inner = radius * 0.80;
        if (distance <= inner) return 1f;
        return (float) (1.0 - (distance - inner) / (radius - inner));
    }

    /** The finale beat: a field's last turn flares so it reads ENDING. */
    private static float ending(Field f) {
        // Only a field with exactly one turn left pulses its rim; zero turns is treated as not
        // counting down.
        if (f.turnsLeft <= 1 && f.turnsLeft > 0) {
            return 0.55f + 0.45f * (float) Math.sin(f.age * 0.35);
        }
        return 1f;
    }
}
