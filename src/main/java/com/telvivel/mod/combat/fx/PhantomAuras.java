package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shared rendering pieces for the phantom-family poke auras: ground mist,
 * standing veils, flame licks, glyph strokes, motes and orbiting soul flames.
 */
public final class PhantomAuras {
    private PhantomAuras() {}

    private static final double TAU = Math.PI * 2.0;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    // tints
    public static final int SPIRIT = 0xFF54F1FF;     // default ink
    private static final int WRAITH = 0xFFE5FCFF;    // bright face of the default ink
    private static final int VEIL = 0xFFB6E2E9;      // mist tint of the default ink
    private static final int MIST_GRAY = 0xFFDDE4E6; // gray the mist of other inks leans toward
    private static final int WHITE = 0xFFFFFFFF;

    private static final float MERE = 1.05f;         // reach, x size scale
    private static final float CLEAR = 0.36f;        // glyph-free centre, x reach
    private static final float HEM_ALPHA = 0.42f;
    private static final float HEM_MID = 0.30f;      // band centre, x reach
    private static final float HEM_HALF = 0.28f;     // band half-width, x reach
    private static final int VEIL_SWELLS = 26;
    private static final int VEIL_SWELLS_LOD = 10;
    private static final float VEIL_LIFE = 170.0f;
    private static final float VEIL_ALPHA = 0.42f;
    private static final float VEIL_FROM = 0.10f;    // x reach
    private static final float VEIL_TO = 0.90f;      // x reach
    private static final float VEIL_SIZE_FROM = 0.20f;
    private static final float VEIL_SIZE_TO = 0.46f;
    private static final float VEIL_DRAG_TICKS = 12.0f;
    private static final float VEIL_DRAG_CAP = 0.90f; // x reach
    private static final float POOL_ALPHA = 0.40f;
    private static final float POOL_REACH = 0.95f;   // x reach
    private static final int VAPORS = 8;
    private static final int VAPORS_LOD = 4;
    private static final float VAPOR_RISE = 0.0095f;
    private static final float VAPOR_ALPHA = 0.30f;
    private static final float VAPOR_CLIMB = 0.70f;  // x body height
    private static final float VAPOR_FROM = 0.60f;
    private static final float VAPOR_TO = 0.98f;
    private static final int FIRES = 7;
    private static final int FIRES_LOD = 4;
    private static final float FIRE_LIFE = 64.0f;
    private static final float FIRE_LIFE_SPAN = 48.0f;  // hash-spread
    private static final float FIRE_FROM = 0.58f;    // x reach
    private static final float FIRE_TO = 0.95f;      // x reach
    private static final float FIRE_HEIGHT = 0.30f;  // x size scale
    private static final float FIRE_HEIGHT_SPAN = 0.16f;
    private static final float FIRE_CAP = 0.42f;     // x body height
    private static final float FIRE_WIDTH = 0.12f;   // x size scale
    private static final float FIRE_ALPHA = 0.92f;
    private static final int GLYPHS = 4;
    private static final int GLYPHS_LOD = 2;
    private static final float GLYPH_LIFE = 190.0f;
    private static final float GLYPH_LIFE_SPAN = 60.0f; // hash-spread
    private static final float GLYPH_WRITE = 0.22f;  // head-reveal window
    private static final float GLYPH_FROM = 0.42f;   // x reach
    private static final float GLYPH_TO = 0.82f;     // x reach
    private static final float GLYPH_LENGTH = 0.55f; // stroke length, x reach
    private static final float GLYPH_BEND = 5.2f;    // rad of heading turn per stroke
    private static final float GLYPH_WIDTH = 0.10f;
    private static final float GLYPH_WIDTH_END = 0.025f; // end width
    private static final float GLYPH_ALPHA = 0.80f;
    private static final float GLYPH_GLOW = 0.24f;
    private static final float GLYPH_GLOW_WIDTH = 2.6f; // x line width
    private static final int GLYPH_POINTS = 16;
    private static final int MOTES = 14;
    private static final int MOTES_LOD = 6;
    private static final float MOTE_RISE = 0.0085f;
    private static final float MOTE_CLIMB = 1.25f;   // x body height
    private static final float MOTE_FROM = 0.48f;
    private static final float MOTE_TO = 1.0f;
    private static final float MOTE_CORE = 0.05f;    // x body height
    private static final float MOTE_HALO = 3.2f;     // halo x core
    private static final float MOTE_ALPHA = 0.95f;
    private static final float MOTE_HALO_ALPHA = 0.28f;
    private static final int SOULS = 5;
    private static final int SOULS_LOD = 3;
    private static final float SOUL_LIFE = 210.0f;
    private static final float SOUL_ORBIT = 2.6f;    // rad over the life
    private static final float SOUL_LAG = 4.0f;
    private static final float SOUL_DRAG = 0.50f;
    private static final float SOUL_DRAG_CAP = 0.80f;// x reach
    private static final float FLAME_SHARE = 0.24f;  // voice height, x body height
    private static final float FLAME_MIN = 0.16f;
    private static final float FLAME_MAX = 0.70f;
    private static final float FLAME_WIDTH = 0.52f;  // x flame height
    private static final float FLAME_REACH = 0.90f;
    private static final float FLAME_FOOT = 0.12f;
    private static final float FLAME_ALPHA = 0.95f;
    private static final float HEART_RADIUS = 0.55f; // x flame height
    private static final float BLOOM_RADIUS = 1.7f;  // x flame height
    private static final float BLOOM_ALPHA = 0.32f;
    private static final float GHOST_FLAME_ALPHA = 0.34f;
    private static final float GHOST_RADIUS = 0.60f; // x flame height
    private static final float GHOST_ALPHA = 0.45f;
    private static final float LEAN_PER_SPEED = 4.0f;
    private static final float LEAN_MAX = 0.55f;
    private static final int TAIL = 12;
    private static final float TAIL_STEP = 0.011f;
    private static final float TAIL_WIDTH = 0.16f;   // x world size
    private static final float TAIL_ALPHA = 0.55f;
    private static final int SMOKE = 12;
    private static final float SMOKE_STEP = 0.02f;
    private static final float SMOKE_WIDTH = 0.16f;
    private static final float SMOKE_ALPHA = 0.32f;
    private static final float DISSOLVE_FROM = 0.60f;
    private static final float DISSOLVE_SPAN = 0.25f;
    private static final float CURL_LENGTH = 1.20f;  // x flame height
    private static final float CURL_BEND = 5.2f;     // rad
    private static final float CURL_WIDTH = 0.26f;
    private static final float CURL_WIDTH_END = 0.03f;
    private static final float CURL_ALPHA = 0.70f;
    private static final int CURL_POINTS = 12;
    // the mantle: souls circling the king
    private static final int MANTLE = 12;
    private static final int MANTLE_LOD = 6;
    private static final float MANTLE_FROM = 1.0f;   // x body height
    private static final float MANTLE_SPAN = 0.6f;
    private static final float MANTLE_CLIMB = 2.2f;  // x body height
    private static final float MANTLE_RISE = 0.004f;
    private static final float MANTLE_TURN = 0.0303f;// rad per tick, slower on wider circles
    private static final float MANTLE_SOUL = 0.079f; // soul size, x body height
    private static final float MANTLE_ALPHA = 0.80f;
    private static final float MANTLE_LAG = 3.0f;
    private static final float FRONT_DIM = 0.55f;
    private static final float RIPPLE_SPAN = 0.12f;
    private static final float RIPPLE_RADIUS = 0.3f;
    private static final float RIPPLE_ALPHA = 0.32f;
    private static final float RIPPLE_FEATHER = 0.35f;
    // how much each field dims while the body moves
    private static final float MOVE_VEIL = 0.45f;
    private static final float MOVE_HEM = 0.30f;
    private static final float MOVE_POOL = 0.50f;
    private static final float MOVE_FIRE = 0.35f;
    private static final float MOVE_GLYPH = 0.6f;
    private static final float EASE_TICKS = 5.0f;   // velocity smoothing time
    private static final float SPAWN_TICKS = 20.0f;
    private static final float PROBE_TICKS = 5.0f;

    // a clock gap or a position jump beyond these starts a new life
    private static final float REBORN_GAP = 40.0f;
    private static final double REBORN_JUMP_SQ = 16.0;

    /** The aura ink for a species: the base spirit tint unless shiny. */
    public static int inkOf(int dex, boolean mega, boolean shiny) {
        if (!shiny) {
            return SPIRIT;
        }
        switch (dex) {
            case 134:
                return -109313;
            case 135:
                return -8716460;
            case 154:
                return -11206822;
            case 157:
                return -3517185;
            case 160:
                return -43928;
            case 243:
                return -6316;
            case 244:
                return -8978604;
            case 245:
                return -43793;
            case 249:
                return -5286657;
            case 250:
                return -37548;
            case 251:
                return -43798;
            case 292:
                return -43835;
            case 302:
                return -29612;
            case 336:
                return -5548801;
            case 428:
                return mega ? -43777 : -43780;
            case 448:
                return mega ? -43942 : -40876;
            case 621:
                return -43938;
            case 706:
                return -3801260;
            case 867:
                return -6815916;
            case 937:
                return -43948;
            case 983:
                return -9109676;
            default:
                return SPIRIT;
        }
    }

    /**
     * Per-instance motion state: smoothed velocity, the spawn ease and the
     * ground probe slot.
     */
    public static final class State {
        double vx, vz;
        double lastX, lastZ;
        float lastAge = Float.NaN;
        float bornAge;
        int probeAt = Integer.MIN_VALUE;
        /** Ground height under the body, NaN while unknown. */
        public double ground = Double.NaN;
        /** Light level 0..1 scaling the aura's brightness. */
        public float lum = 1.0f;
        /** Spawn ease 0..1, ramping over SPAWN_TICKS from the start of this life. */
        public float spawn;

        /**
         * Feeds the current age and position. Returns true once per
         * PROBE_TICKS slot, when the caller should measure the ground again.
         */
        public boolean update(float age, double x, double z) {
            double dx = x - lastX, dz = z - lastZ;
            // A missing previous age, a gap over REBORN_GAP ticks or a jump over 4 blocks
            // (REBORN_JUMP_SQ is squared) starts a new life; the first call always lands here
            // because lastAge starts as NaN.
            if (Float.isNaN(lastAge) || age - lastAge > REBORN_GAP
                    || dx * dx + dz * dz > REBORN_JUMP_SQ) {
                // a fresh life: zero the velocity it inherits
                bornAge = age;
                vx = vz = 0.0;
            } else if (age < lastAge) {
                // the clock stepped backwards: recount from here
                bornAge = age - SPAWN_TICKS;
            } else if (age - lastAge > 0.001) {
                // blocks per tick, eased toward the latest step
                double dt = age - lastAge;
                // Frame-rate independent easing: k = 1 - e^(-dt/5), so one tick moves about 18% of
                // the way to the new velocity and five ticks about 63%.
                double k = 1.0 - Math.exp(-dt / EASE_TICKS);
                // The raw step is clamped to one block per tick per axis before easing, so a
                // teleport that slips under the jump limit cannot fling the aura.
                vx += (clamp(dx / dt, -1.0, 1.0) - vx) * k;
                vz += (clamp(dz / dt, -1.0, 1.0) - vz) * k;
            }
            lastAge = age;
            lastX = x;
            lastZ = z;
            // Example: 10 ticks after birth spawn is 0.5; it holds at 1 from 20 ticks on.
            spawn = (float) clamp((age - bornAge) / SPAWN_TICKS, 0.0, 1.0);
            // Slots are 5 ticks wide, so ages 0..4.99 share slot 0; probeAt starts at
            // Integer.MIN_VALUE so the first call always asks for a probe.
            int slot = (int) Math.floor(age / PROBE_TICKS);
            // Only the first call inside a slot returns true, however many frames fall in it.
            if (slot == probeAt) {
                return false;
            }
            probeAt = slot;
            return true;
        }
    }

    /**
     * One phase's worth of the shared frame: the camera, the motion state,
     * and the derived scalars every piece reads the same way.
     */
    private static final class Ctx {
        final Vec3 cam;
        final Vector3f L, U;
        final Vec3 at;
        final float age;
        final boolean detail;

        final int ink;
        final int wraith;   // bright ring face
        final int core;     // the hot inner cut of a flame / strand
        final int pale;     // the mid face around it
        final int deep;     // the dark belly / far end
        final int ghost;    // a fog-pass voice

        final int realm;
        final int realmWraith;
        final int veil;

        final double sc;     // size-scale
        final double R;      // reach in blocks
        final double H;      // body height
        final double ws;     // clamped body height
        final double fh;     // flame height

        // motion: velocity in blocks/tick, and 0..1 of "still -> fast"
        final double vx, vz;
        final double speed, m;

        // sp = eased spawn, vk/bk = light-driven brightness, gk = ground
        // gate, gr = reach growth with altitude, gy = ground y, alt = height above it
        final double sp, vk, bk;
        final double gk, gr, gy, alt;

        // horizontal direction from the body to the camera
        final double cdx, cdz;

        // horizontal direction of the camera's left axis
        final double camx, camz;

        Ctx(Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float age, boolean detail,
                float sc, float bodyHeight, int ink, State st) {
            this.cam = cam; this.L = L; this.U = U; this.at = at;
            this.age = age; this.detail = detail;
            this.ink = ink;
            this.wraith = FxGeometry.lerpColor(ink, WHITE, 0.86f);
            this.core = FxGeometry.lerpColor(ink, WHITE, 0.88f);
            this.pale = FxGeometry.lerpColor(ink, WHITE, 0.62f);
            this.deep = scale(ink, 0.38f);
            this.ghost = FxGeometry.lerpColor(ink, WHITE, 0.75f);

            boolean base = ink == SPIRIT;
            this.realm = ink;
            // The base ink uses hand-picked bright and mist tints; any other ink derives them by
            // mixing toward white or toward MIST_GRAY.
            this.realmWraith = base ? WRAITH : FxGeometry.lerpColor(ink, WHITE, 0.86f);
            this.veil = base ? VEIL : FxGeometry.lerpColor(ink, MIST_GRAY, 0.66f);

            this.sc = sc;
            this.R = MERE * sc;
            this.H = bodyHeight;
            // Body height is clamped to 0.5..4 for sizes that should not follow very small or very
            // tall bodies.
            this.ws = clamp(bodyHeight, 0.5, 4.0);
            // Example: a body 2 blocks tall gives 0.24 * 2 = 0.48; 0.5 blocks gives 0.12, lifted
            // to FLAME_MIN 0.16.
            this.fh = clamp(FLAME_SHARE * bodyHeight, FLAME_MIN, FLAME_MAX);

            this.vx = st.vx;
            this.vz = st.vz;
            this.speed = Math.sqrt(vx * vx + vz * vz);
            // LEAN_PER_SPEED = 4 makes m reach 1 at 0.25 blocks per tick; every MOVE_* dimming
            // scales with m.
            this.m = clamp(speed * LEAN_PER_SPEED, 0.0, 1.0);
            this.sp = smooth(st.spawn);

            double lum = clamp(st.lum, 0.0, 1.0);
            this.vk = 0.80 + 0.45 * lum;     // veil / hem / mist brightness
            this.bk = 0.55 + 0.65 * lum;     // fog-pass voice brightness
            if (Double.isNaN(st.ground)) {
                // no ground measured yet: the ground pieces stay off
                this.gy = at.y;
                this.gk = 0.0;
                this.gr = 1.0;
                // gk = 0 keeps every ground piece from drawing until a ground height has been
                // measured.
                this.alt = 99.0;
            } else {
                this.alt = Math.max(0.0, at.y - st.ground);
                this.gy = st.ground;
                // The ground gate is full up to 0.4 blocks above the ground and falls smoothly to
                // zero at 4 blocks.
                this.gk = 1.0 - smooth((alt - 0.4) / 3.6);
                // Reach grows 12% per block of altitude, capped at 4 blocks, which is +48%.
                this.gr = 1.0 + 0.12 * Math.min(alt, 4.0);
            }

            double dx = cam.x - at.x, dz = cam.z - at.z;
            double cl = Math.sqrt(dx * dx + dz * dz);
            // A camera straight above the body gives zero horizontal distance; dividing by 1
            // leaves the direction as (0, 0) instead of NaN.
            if (cl == 0) {
                cl = 1;
            }
            this.cdx = dx / cl;
            this.cdz = dz / cl;
            double ll = Math.sqrt(L.x() * L.x() + L.z() * L.z());
            // Same guard for a left axis with no horizontal part.
            if (ll == 0) {
                ll = 1;
            }
            this.camx = L.x() / ll;
            this.camz = L.z() / ll;
        }

        /**
         * Dims pieces standing between the body and the camera, down to
         * 1 - FRONT_DIM; pieces on the far side keep full strength.
         */
        double star(double bearing) {
            // facing is the cosine between the piece's bearing and the direction to the camera; 1
            // means the piece sits straight between body and camera.
            double facing = Math.cos(bearing) * cdx + Math.sin(bearing) * cdz;
            // Dimming starts at facing 0.35 and is full from 0.85, so pieces to the side or behind
            // are untouched.
            return 1.0 - FRONT_DIM * smooth((facing - 0.35) / 0.5);
        }

        /** The ground reach, grown with altitude and eased in with the spawn. */
        double reach() {
            // The reach starts at 35% when spawned and grows to full as spawn eases in.
            return R * gr * (0.35 + 0.65 * sp);
        }
    }

    // ---- public phases -------------------------------------------------------------

    /** The fog pass: hem, veil, vapors and the smoky voices. */
    public static void renderFog(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float age, boolean detail, float sc, float bodyHeight,
            int ink, State st, int hidden) {
        Ctx c = new Ctx(cam, L, U, at, age, detail, sc, bodyHeight, ink, st);
        // Both passes build the same Ctx from the same State, so they skip together before the
        // aura has spawned in.
        if (c.sp <= 0.003) {
            return;
        }
        // the ground pieces only while the body is near the ground
        if (c.gk > 0.003) {
            // The numbers given to PokeAuraPieces.shows pick which pieces the hidden mask can
            // switch off; piece 10 is shared by both passes.
            if (PokeAuraPieces.shows(hidden, 4)) {
                hem(b, c);
                veil(b, c);
            }
            if (PokeAuraPieces.shows(hidden, 5)) {
                vapors(b, c);
            }
        }
        if (PokeAuraPieces.shows(hidden, 10)) {
            souls(b, c, true);
        }
    }

    /** The main pass: pool, glyphs, flames, motes, voices and the king's mantle. */
    public static void render(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
            Vec3 at, float age, boolean detail, float sc, float bodyHeight,
            int ink, State st, boolean king, int hidden) {
        Ctx c = new Ctx(cam, L, U, at, age, detail, sc, bodyHeight, ink, st);
        if (c.sp <= 0.003) {
            return;
        }
        if (c.gk > 0.003) {
            if (PokeAuraPieces.shows(hidden, 6)) {
                mere(b, c);
            }
            if (PokeAuraPieces.shows(hidden, 7)) {
                glyphs(b, c);
            }
            if (PokeAuraPieces.shows(hidden, 8)) {
                soulFire(b, c);
            }
        }
        if (PokeAuraPieces.shows(hidden, 9)) {
            motes(b, c);
        }
        if (PokeAuraPieces.shows(hidden, 10)) {
            souls(b, c, false);
        }
        if (king && PokeAuraPieces.shows(hidden, 11)) {
            mantle(b, c);
        }
    }

    // ---- the mist --------------------------------------------------------------------

    /** A soft ground band around the body, its brightness rolling along the ring. */
    private static void hem(VertexConsumer b, Ctx c) {
        int segs = c.detail ? 40 : 24;
        double R = c.reach();
        double mid = R * HEM_MID, half = R * HEM_HALF;
        double rIn = Math.max(0.0, mid - half), rOut = mid + half;
        // Each ground layer sits a little higher (hem 0.028, veil about 0.034, mere 0.04, ripple
        // 0.045, glyph 0.056) so stacked layers do not fight for depth.
        double y = c.gy + 0.028;
        double t = c.age * 0.02;
        double a = HEM_ALPHA * c.vk * c.gk * c.sp * (1.0 - MOVE_HEM * c.m);
        Vec3 at = c.at;

        for (int i = 0; i < segs; i++) {
            double a0 = TAU * i / segs, a1 = TAU * (i + 1) / segs;
            // The product of two slow waves with different lobe counts gives a brightness from
            // 0.10 to 1.00 times a that drifts around the ring.
            float k0 = (float) (a * (0.55 + 0.45 * Math.sin(a0 * 3.0 + t * 1.3) * Math.cos(a0 * 2.0 - t * 0.7)));
            float k1 = (float) (a * (0.55 + 0.45 * Math.sin(a1 * 3.0 + t * 1.3) * Math.cos(a1 * 2.0 - t * 0.7)));
            double c0 = Math.cos(a0), s0 = Math.sin(a0);
            double c1 = Math.cos(a1), s1 = Math.sin(a1);
            // inner half fades in toward the band centre, outer half fades out
            FxGeometry.quadShaded(b, c.cam,
                    at.x + c0 * rIn, y, at.z + s0 * rIn, c.veil, 0,
                    at.x + c1 * rIn, y, at.z + s1 * rIn, c.veil, 0,
                    at.x + c1 * mid, y, at.z + s1 * mid, c.veil, k1,
                    at.x + c0 * mid, y, at.z + s0 * mid, c.veil, k0);
            FxGeometry.quadShaded(b, c.cam,
                    at.x + c0 * mid, y, at.z + s0 * mid, c.veil, k0,
                    at.x + c1 * mid, y, at.z + s1 * mid, c.veil, k1,
                    at.x + c1 * rOut, y, at.z + s1 * rOut, c.veil, 0,
                    at.x + c0 * rOut, y, at.z + s0 * rOut, c.veil, 0);
        }
    }

    /** Mist discs swelling outward over the ground, trailing the body's travel. */
    private static void veil(VertexConsumer b, Ctx c) {
        int count = c.detail ? VEIL_SWELLS : VEIL_SWELLS_LOD;
        int sides = c.detail ? 16 : 10;
        double R = c.reach();
        int tint = FxGeometry.lerpColor(c.veil, c.realm, 0.18f);
        double baseA = VEIL_ALPHA * c.vk * c.gk * c.sp * (1.0 - MOVE_VEIL * c.m);
        double cap = VEIL_DRAG_CAP * R;

        for (int k = 0; k < count; k++) {
            // Spreading phases by k * VEIL_LIFE / count keeps the swells staggered; the hash
            // offset of up to 37 ticks breaks up the even spacing.
            double local = c.age + k * VEIL_LIFE / count + hash(k, 91) * 37.0;
            int cyc = (int) Math.floor(local / VEIL_LIFE);
            // q is the 0..1 position inside the current life; cyc changes each life, so the seed
            // below gives each life a fresh angle and size.
            double q = (local - cyc * (double) VEIL_LIFE) / VEIL_LIFE;
            double env = Math.pow(Math.sin(Math.PI * q), 1.1);
            if (env <= 0.004) {
                continue;
            }

            int seed = cyc * 11 + k * 5;
            double ang = hash(seed, 92) * TAU + c.age * 0.004 + q * 0.9;
            // The distance eases out from 10% to 90% of reach: fast at first, slowing toward the
            // rim.
            double dist = R * (VEIL_FROM + (VEIL_TO - VEIL_FROM) * (1.0 - Math.pow(1.0 - q, 1.5)));
            double size = R * (VEIL_SIZE_FROM + (VEIL_SIZE_TO - VEIL_SIZE_FROM) * q) * (0.8 + 0.4 * hash(seed, 93));

            // drift behind the movement, capped so the disc stays near the body
            double tau = Math.min(q * VEIL_LIFE, VEIL_DRAG_TICKS);
            double dx = -c.vx * tau, dz = -c.vz * tau;
            double dl = Math.sqrt(dx * dx + dz * dz);
            if (dl > cap) {
                dx *= cap / dl;
                dz *= cap / dl;
            }
            // The k % 5 step lifts the discs slightly apart so overlapping ones do not flicker
            // against each other.
            Vec3 ctr = new Vec3(c.at.x + Math.cos(ang) * dist + dx, c.gy + 0.034 + 0.004 * (k % 5),
                    c.at.z + Math.sin(ang) * dist + dz);
            FxGeometry.disc(b, c.cam, ctr, UP, (float) size, sides, tint, c.veil, (float) (baseA * env), 0.0f);
        }
    }

    /** Puffs of vapor rising from the rim of the reach. */
    private static void vapors(VertexConsumer b, Ctx c) {
        int count = c.detail ? VAPORS : VAPORS_LOD;
        double R = c.reach();
        int tint = FxGeometry.lerpColor(c.veil, c.realm, 0.28f);
        double baseA = VAPOR_ALPHA * c.vk * c.gk * c.sp * (1.0 - MOVE_VEIL * c.m);

        for (int i = 0; i < count; i++) {
            // VAPOR_RISE 0.0095 per tick gives each puff a life of about 105 ticks.
            double local = c.age * VAPOR_RISE + (double) i / count + hash(i, 121);
            int cyc = (int) Math.floor(local);
            double q = local - cyc;
            int seed = cyc * 19 + i * 3;
            double ang = hash(seed, 122) * TAU + c.age * 0.004;
            double r = R * (VAPOR_FROM + (VAPOR_TO - VAPOR_FROM) * hash(seed, 123));
            double drift = 0.1 * c.sc * q * Math.sin(c.age * 0.05 + i * 2.1);
            double x = c.at.x + Math.cos(ang) * r - Math.sin(ang) * drift;
            double z = c.at.z + Math.sin(ang) * r + Math.cos(ang) * drift;
            double y = c.gy + 0.08 + q * VAPOR_CLIMB * c.H;
            // The puff fades in over the first 18% of its life and fades out linearly to the top.
            double a = baseA * smooth(q / 0.18) * (1.0 - q) * c.star(ang);
            if (a > 0.003) {
                FxGeometry.puff(b, c.cam, c.L, c.U, x, y, z, (float) ((0.1 + 0.18 * q) * c.sc),
                        tint, c.veil, (float) a, 10);
            }
        }
    }

    /** Concentric rings of ground mist, brightest inside, gone at the rim. */
    private static void mere(VertexConsumer b, Ctx c) {
        double rMax = c.reach() * POOL_REACH;
        int rings = c.detail ? 10 : 6;
        int sides = c.detail ? 36 : 20;
        double y = c.gy + 0.04;
        // a slow breathing swell
        double breath = 1.0 - 0.25 * (0.5 + 0.5 * Math.sin(c.age * 0.045));
        double k = breath * c.gk * c.sp * (1.0 - MOVE_POOL * c.m);
        Vec3 at = c.at;

        for (int j = 0; j < rings; j++) {
            double uIn = j / (double) rings, uOut = (j + 1) / (double) rings;
            double rIn = rMax * uIn, rOut = rMax * uOut;
            float aIn = (float) (POOL_ALPHA * k * poolLight(uIn, c.age));
            float aOut = (float) (POOL_ALPHA * k * poolLight(uOut, c.age));
            int cIn = FxGeometry.lerpColor(c.realm, c.realmWraith, (float) (0.45 * (1 - uIn)));
            int cOut = FxGeometry.lerpColor(c.realm, c.realmWraith, (float) (0.45 * (1 - uOut)));

            for (int i = 0; i < sides; i++) {
                double a0 = TAU * i / sides, a1 = TAU * (i + 1) / sides;
                FxGeometry.quadShaded(b, c.cam,
                        at.x + Math.cos(a0) * rIn, y, at.z + Math.sin(a0) * rIn, cIn, aIn,
                        at.x + Math.cos(a1) * rIn, y, at.z + Math.sin(a1) * rIn, cIn, aIn,
                        at.x + Math.cos(a1) * rOut, y, at.z + Math.sin(a1) * rOut, cOut, aOut,
                        at.x + Math.cos(a0) * rOut, y, at.z + Math.sin(a0) * rOut, cOut, aOut);
            }
        }
    }

    /** The mere's light profile: peaked inside, gone at the rim, rolling. */
    private static double poolLight(double u, float age) {
        double env = (1.0 - u * u) * (1.0 - u * u);
        double swell = 1.0 - 0.55 * (0.5 + 0.5 * Math.cos(TAU * (u * 2.2 - age * 0.012)));
        return env * swell;
    }

    /**
     * Curling strokes written onto the ground: a wide glow strip under a
     * tapered core strip, revealed head first and then faded.
     */
    private static void glyphs(VertexConsumer b, Ctx c) {
        int count = c.detail ? GLYPHS : GLYPHS_LOD;
        int n = c.detail ? GLYPH_POINTS : 10;
        double R = c.reach();
        double y = c.gy + 0.056;
        // The clear disc uses the plain reach, not the spawn-eased one, so it holds its size while
        // the glyphs grow.
        double clear = c.R * CLEAR;
        double k0 = c.gk * c.sp * (1.0 - MOVE_GLYPH * c.m);

        for (int i = 0; i < count; i++) {
            double life = GLYPH_LIFE + GLYPH_LIFE_SPAN * hash(i, 101);
            // Each glyph has its own life between 190 and 250 ticks, and a hashed phase so the
            // glyphs do not cycle together.
            double local = c.age + hash(i, 102) * life;
            int cyc = (int) Math.floor(local / life);
            double q = (local - cyc * life) / life;
            // burn in, hold, fade
            double write = smooth(q / GLYPH_WRITE);
            // Full strength until 62% of the life, then faded out over the last 38%.
            double a = GLYPH_ALPHA * (1 - smooth((q - 0.62) / 0.38))
                    * (0.85 + 0.15 * Math.sin(c.age * 0.07 + i * 1.9)) * k0;
            // Written as !(a > 0.003) so a NaN alpha is skipped too.
            if (!(a > 0.003) || write <= 0.02) {
                continue;
            }

            int seed = cyc * 17 + i * 5;
            double sign = hash(seed, 103) < 0.5 ? 1 : -1;
            double ang = hash(seed, 104) * TAU + c.age * 0.003 * sign;
            double r0 = R * (GLYPH_FROM + (GLYPH_TO - GLYPH_FROM) * hash(seed, 105));
            // The stroke's points are spaced evenly along a length of 0.55 to 0.75 times the
            // reach.
            double step = R * (GLYPH_LENGTH + 0.20 * hash(seed, 106)) / (n - 1);

            // walk the stroke, each point turning the heading a touch more -
            // that growing turn is what makes it a glyph and not an arc
            double heading = ang + sign * Math.PI / 2;
            double x = Math.cos(ang) * r0, z = Math.sin(ang) * r0;

            Vec3[] pts = new Vec3[n];
            double[] halves = new double[n], glow = new double[n], alps = new double[n], haze = new double[n];
            int[] cols = new int[n];
            for (int j = 0; j < n; j++) {
                double t = j / (double) (n - 1);
                if (j > 0) {
                    // The turn grows as t^2.4, so the stroke starts almost straight and turns up
                    // to 5.2 rad at its end.
                    double h = heading + sign * GLYPH_BEND * Math.pow(t, 2.4);
                    x += Math.cos(h) * step;
                    z += Math.sin(h) * step;
                }
                // points inside the clear disc are pushed out to its edge
                double px = x, pz = z, pl = Math.sqrt(px * px + pz * pz);
                // Points within 1e-6 of the centre are left where they are, since their direction
                // is undefined.
                if (pl < clear && pl > 1e-6) {
                    px *= clear / pl;
                    pz *= clear / pl;
                }
                pts[j] = new Vec3(c.at.x + px, y, c.at.z + pz);
                halves[j] = c.sc * (GLYPH_WIDTH + (GLYPH_WIDTH_END - GLYPH_WIDTH) * t) * 0.5;
                glow[j] = halves[j] * GLYPH_GLOW_WIDTH;
                // write * 1.08 lets the reveal pass slightly beyond t = 1 so the last point
                // reaches full strength; the 0.08 width softens the moving head.
                double shown = smooth((write * 1.08 - t) / 0.08);
                alps[j] = a * shown;
                haze[j] = a * GLYPH_GLOW * shown;
                cols[j] = FxGeometry.lerpColor(c.core, c.ink, (float) (0.35 + 0.65 * t));
            }
            int[] inkCols = new int[n];
            Arrays.fill(inkCols, c.ink);
            // The wide ink glow strip goes down first so the narrow core strip draws over it.
            groundStrip(b, c, pts, glow, inkCols, haze);
            groundStrip(b, c, pts, halves, cols, alps);
        }
    }

    // ---- flames ------------------------------------------------------------------------

    /** Flame licks flaring up and dying around the reach. */
    private static void soulFire(VertexConsumer b, Ctx c) {
        int count = c.detail ? FIRES : FIRES_LOD;
        int segs = c.detail ? 7 : 5;
        double R = c.reach();
        double k0 = c.gk * c.sp * (1.0 - MOVE_FIRE * c.m);

        for (int i = 0; i < count; i++) {
            // Each flame lives 64 to 112 ticks.
            double life = FIRE_LIFE + FIRE_LIFE_SPAN * hash(i, 81);
            double local = c.age + hash(i, 82) * life;
            int cyc = (int) Math.floor(local / life);
            double q = (local - cyc * life) / life;
            // Flares in over the first 15% of the life and dies over the last 28%.
            double env = smooth(q / 0.15) * (1 - smooth((q - 0.72) / 0.28));
            if (env <= 0.004) {
                continue;
            }

            int seed = cyc * 13 + i * 7;
            double ang = hash(seed, 83) * TAU + c.age * 0.004;
            double r = R * (FIRE_FROM + (FIRE_TO - FIRE_FROM) * hash(seed, 84));
            // "h" not "fh": the ctx already carries the voice flame height there
            double h = Math.min((FIRE_HEIGHT + FIRE_HEIGHT_SPAN * hash(seed, 85)) * c.sc,
                    FIRE_CAP * c.H);
            double flick = 0.88 + 0.12 * Math.sin(c.age * 0.61 + i * 2.7);
            // At least 45% of the full height while shown; the env^0.6 makes it shoot up early and
            // sink late.
            float height = (float) (h * (0.45 + 0.55 * Math.pow(env, 0.6)) * flick);
            float width = (float) (FIRE_WIDTH * c.sc * (0.8 + 0.4 * hash(seed, 86)));

            double[] lean = leanOf(c, height);
            float curlX = (float) (Math.cos(ang) * 0.06 * c.sc + lean[0]);
            float curlZ = (float) (Math.sin(ang) * 0.06 * c.sc + lean[1]);
            FxGeometry.flameLick(b, c.cam, c.L, c.U,
                    c.at.x + Math.cos(ang) * r, c.gy + 0.03, c.at.z + Math.sin(ang) * r,
                    height, width, curlX, curlZ, c.core, c.ink, c.deep,
                    (float) (FIRE_ALPHA * env * k0), (float) (c.age * (0.48 + 0.02 * i) + i * 2.1), segs);
        }
    }

    /** Glowing motes drifting up around the body. */
    private static void motes(VertexConsumer b, Ctx c) {
        int count = c.detail ? MOTES : MOTES_LOD;
        // Motes use the reach grown with altitude but without the spawn ease; their alpha carries
        // the spawn instead.
        double R = c.R * c.gr;
        // start from the ground when near it, from the body when aloft
        double baseY = c.at.y + (c.gy - c.at.y) * c.gk;
        float core = (float) (MOTE_CORE * c.ws);

        for (int k = 0; k < count; k++) {
            double local = c.age * MOTE_RISE + (double) k / count + hash(k, 61);
            int cyc = (int) Math.floor(local);
            double q = local - cyc;
            int seed = cyc * 7 + k * 3;
            double ang = hash(seed, 62) * TAU + c.age * 0.006 * (hash(seed, 63) < 0.5 ? 1 : -1);
            double rad = R * (MOTE_FROM + (MOTE_TO - MOTE_FROM) * hash(seed, 64)) * (1.0 - 0.25 * q);
            double wob = 0.06 * c.ws * Math.sin(TAU * (q * 1.6 + hash(seed, 65)));
            double x = c.at.x + Math.cos(ang) * rad - Math.sin(ang) * wob;
            double z = c.at.z + Math.sin(ang) * rad + Math.cos(ang) * wob;
            // MOTE_RISE 0.0085 per tick gives a life of about 118 ticks, climbing 1.25 body
            // heights.
            double y = baseY + 0.06 + q * MOTE_CLIMB * c.H;
            double a = MOTE_ALPHA * smooth(q / 0.12) * Math.pow(1.0 - q, 1.3) * c.star(ang) * c.sp;
            if (a > 0.003) {
                FxGeometry.puff(b, c.cam, c.L, c.U, x, y, z, core * MOTE_HALO, c.ink, c.deep,
                        (float) (MOTE_HALO_ALPHA * a), 10);
                FxGeometry.puff(b, c.cam, c.L, c.U, x, y, z, core, c.core, c.ink, (float) a, 8);
            }
        }
    }

    /** Souls circling and climbing around a king, lagging behind its travel. */
    private static void mantle(VertexConsumer b, Ctx c) {
        int count = c.detail ? MANTLE : MANTLE_LOD;
        // The soul size follows body height but is held to 0.1..0.3 blocks.
        float size = (float) clamp(MANTLE_SOUL * c.H, 0.1, 0.3);
        double dx = -c.vx * MANTLE_LAG, dz = -c.vz * MANTLE_LAG;
        double dl = Math.sqrt(dx * dx + dz * dz);
        double cap = 0.5 * c.R;
        if (dl > cap) {
            dx *= cap / dl;
            dz *= cap / dl;
        }

        for (int i = 0; i < count; i++) {
            double k = frac(c.age * MANTLE_RISE + hash(i, 171));
            double rr = c.H * (MANTLE_FROM + MANTLE_SPAN * hash(i, 172));
            double dir = i % 2 == 0 ? 1.0 : -1.0;
            // Angular speed times H / rr keeps the same speed along the path: a circle twice as
            // wide turns half as fast. Even souls turn one way and odd souls the other.
            double a = TAU * hash(i, 173) + c.age * MANTLE_TURN * (c.H / rr) * dir;
            // sin(pi * k) fades each soul in at the bottom of its climb and out at the top.
            double alpha = Math.sin(Math.PI * k) * MANTLE_ALPHA * c.star(a) * c.sp;
            if (alpha > 0.01) {
                Vec3 p = new Vec3(c.at.x + Math.cos(a) * rr + dx, c.at.y + c.H * (0.1 + MANTLE_CLIMB * k),
                        c.at.z + Math.sin(a) * rr + dz);
                PhantomKingFx.soul(b, c.cam, c.L, c.U, p, size, (float) alpha, -Math.sin(a) * dir,
                        Math.cos(a) * dir, c.ink, c.core);
            }
        }
    }

    /** A flat ring on the ground, brightest on its radius and feathered both ways. */
    private static void ripple(VertexConsumer b, Ctx c, double x, double y, double z, double radius, double alpha) {
        if (!(alpha > 0.003)) {
            return;
        }
        int segs = c.detail ? 28 : 16;
        // The feather is never under 0.02 blocks, so a ripple that starts tiny still has a visible
        // band.
        double half = Math.max(0.02, radius * RIPPLE_FEATHER);
        double rIn = Math.max(0.0, radius - half), rOut = radius + half;
        float a = (float) alpha;

        for (int i = 0; i < segs; i++) {
            double a0 = TAU * i / segs, a1 = TAU * (i + 1) / segs;
            double c0 = Math.cos(a0), s0 = Math.sin(a0);
            double c1 = Math.cos(a1), s1 = Math.sin(a1);
            FxGeometry.quadShaded(b, c.cam,
                    x + c0 * rIn, y, z + s0 * rIn, c.ink, 0,
                    x + c1 * rIn, y, z + s1 * rIn, c.ink, 0,
                    x + c1 * radius, y, z + s1 * radius, c.wraith, a,
                    x + c0 * radius, y, z + s0 * radius, c.wraith, a);
            FxGeometry.quadShaded(b, c.cam,
                    x + c0 * radius, y, z + s0 * radius, c.wraith, a,
                    x + c1 * radius, y, z + s1 * radius, c.wraith, a,
                    x + c1 * rOut, y, z + s1 * rOut, c.ink, 0,
                    x + c0 * rOut, y, z + s0 * rOut, c.ink, 0);
        }
    }

    // ---- the voices -------------------------------------------------------------------

    /**
     * A voice's life as a pure function of time - position and fade share it,
     * and the tail has to retrace the head's path to stay glued to it.
     */
    private static final class Soul {
        final int i;
        final double u;      // 0..1 within the life
        final double theta;  // launch angle
        final double turn;   // orbit direction
        final double r0;     // launch radius
        final double hmax;   // rise ceiling
        final double phase;  // wobble phase

        Soul(Ctx c, int i, int count) {
            this.i = i;
            // Souls are spread evenly over the life, plus up to 29 ticks of hashed offset.
            double local = c.age + i * SOUL_LIFE / count + hash(i, 71) * 29.0;
            int cyc = (int) Math.floor(local / SOUL_LIFE);
            this.u = (local - cyc * (double) SOUL_LIFE) / SOUL_LIFE;

            int seed = cyc * 5 + i * 13;
            this.theta = hash(seed, 72) * TAU;
            this.turn = hash(seed, 73) < 0.5 ? 1 : -1;
            this.r0 = c.R * (0.56 + 0.12 * hash(seed, 74));
            this.hmax = c.H * (0.55 + 0.30 * hash(seed, 75));
            this.phase = hash(seed, 76) * TAU;
        }
    }

    private static void souls(VertexConsumer b, Ctx c, boolean fog) {
        int count = c.detail ? SOULS : SOULS_LOD;
        int segs = c.detail ? 8 : 5;
        for (int i = 0; i < count; i++) {
            Soul s = new Soul(c, i, count);
            double u = s.u;

            // a ripple on the ground where the voice rises, only when grounded
            if (!fog && u < RIPPLE_SPAN) {
                double q = u / RIPPLE_SPAN;
                // The ripple is full up to 0.1 blocks above the ground and gone by 0.4.
                double grounded = 1.0 - smooth((c.alt - 0.10) / 0.30);
                ripple(b, c, c.at.x + Math.cos(s.theta) * s.r0, c.gy + 0.045,
                        c.at.z + Math.sin(s.theta) * s.r0,
                        RIPPLE_RADIUS * c.ws * (0.25 + 0.75 * (1 - (1 - q) * (1 - q))),
                        RIPPLE_ALPHA * Math.pow(Math.sin(Math.PI * q), 0.8) * grounded * c.sp);
            }

            double fIn = smooth(u / 0.10);
            double d = smooth((u - DISSOLVE_FROM) / DISSOLVE_SPAN);
            Vec3 head = soulAt(c, s, u);
            double star = c.star(Math.atan2(head.z - c.at.z, head.x - c.at.x));
            double fa = fIn * (1 - d) * star * c.sp;
            // uc runs 0..1 over the dissolve part of the life, from u = 0.6 to 1; the curl is
            // shown only inside it.
            double uc = (u - DISSOLVE_FROM) / (1.0f - DISSOLVE_FROM);
            double curlA = (uc > 0 && uc < 1)
                    ? CURL_ALPHA * Math.pow(Math.sin(Math.PI * uc), 0.8) * star * c.sp : 0;
            if (fa <= 0.003 && curlA <= 0.003) {
                continue;
            }

            double fh = c.fh * (1.0 - 0.45 * d);
            double fw = FLAME_WIDTH * c.fh;
            Vec3 foot = new Vec3(head.x, head.y - FLAME_FOOT * fh, head.z);
            // the head puff never dips below the ground
            double lift = Math.max(0, head.y - c.gy - 0.012) / Math.max(0.30, Math.abs(c.U.y()));
            double[] lean = leanOf(c, fh);

            if (fog) {
                // a smoke trail behind the voice
                double smokeA = SMOKE_ALPHA * fIn * (1 - 0.6 * d) * star * c.sp;
                // The smoke trail draws only in detail mode.
                if (smokeA > 0.003 && c.detail) {
                    Vec3[] pts = new Vec3[SMOKE + 1];
                    int n = 0;
                    pts[n++] = head;
                    for (int k = 1; k <= SMOKE; k++) {
                        // Tail points before the start of the life are cut off, so a young voice
                        // has a shorter trail.
                        double uk = u - k * SMOKE_STEP;
                        if (uk < 0) {
                            break;
                        }
                        pts[n++] = soulAt(c, s, uk);
                    }
                    // A trail needs at least three points; reach scales how far the colour and
                    // fade run along a shortened trail.
                    if (n >= 3) {
                        softTail(b, c, pts, n, SMOKE_WIDTH * c.ws, VEIL, VEIL, smokeA, (n - 1) / (double) SMOKE);
                    }
                }
                // and a pale flame riding it
                if (fa > 0.003) {
                    softFlame(b, c, foot, fh * FLAME_REACH, fw, lean,
                            c.ghost, c.ghost, VEIL, GHOST_FLAME_ALPHA * c.bk * fa, c.age * 0.31 + s.i * 2.1, segs);
                    FxGeometry.puff(b, c.cam, c.L, c.U, head.x, head.y, head.z,
                            (float) Math.min(GHOST_RADIUS * fh, lift), c.ghost, VEIL,
                            (float) (GHOST_ALPHA * c.bk * fa), 12);
                }
                continue;
            }

            if (fa > 0.003) {
                int tail = c.detail ? TAIL : 6;
                Vec3[] pts = new Vec3[tail + 1];
                int n = 0;
                pts[n++] = head;
                for (int k = 1; k <= tail; k++) {
                    double uk = u - k * TAIL_STEP;
                    if (uk < 0) {
                        break;
                    }
                    pts[n++] = soulAt(c, s, uk);
                }
                if (n >= 3) {
                    softTail(b, c, pts, n, TAIL_WIDTH * c.ws, c.wraith, c.ink,
                            TAIL_ALPHA * fa, (n - 1) / (double) tail);
                }

                double flick = 0.9 + 0.1 * Math.sin(c.age * 0.53 + s.i * 1.7);
                softFlame(b, c, foot, fh * FLAME_REACH, fw, lean,
                        c.core, c.pale, c.ink, FLAME_ALPHA * fa * flick, c.age * 0.31 + s.i * 2.1, segs);
                FxGeometry.puff(b, c.cam, c.L, c.U, head.x, head.y, head.z,
                        (float) Math.min(HEART_RADIUS * fh, lift), c.core, c.ink, (float) (0.95 * fa), 12);
                if (c.detail) {
                    FxGeometry.puff(b, c.cam, c.L, c.U, head.x, head.y, head.z,
                            (float) Math.min(BLOOM_RADIUS * fh, lift), c.ink, c.deep,
                            (float) (BLOOM_ALPHA * fa * star), 14);
                }
            }

            if (curlA > 0.003 && c.detail) {
                Vec3 tip = new Vec3(foot.x + lean[0], foot.y + 0.92 * fh * FLAME_REACH, foot.z + lean[1]);
                soulCurl(b, c, s, tip, uc, fw, curlA);
            }
        }
    }

    /** Launch on the orbit, spiral out as it rises, trailing the body's travel. */
    private static Vec3 soulAt(Ctx c, Soul s, double u) {
        double rise = 1.0 - Math.pow(1.0 - u, 1.25);
        double phi = s.theta + s.turn * SOUL_ORBIT * u;
        double rad = s.r0 * (1.0 + 0.15 * u);
        // older points of the path lag further behind, capped to the reach
        double lag = SOUL_LAG + SOUL_DRAG * (s.u - u) * SOUL_LIFE;
        double dx = -c.vx * lag, dz = -c.vz * lag;
        double dl = Math.sqrt(dx * dx + dz * dz), cap = SOUL_DRAG_CAP * c.R;
        if (dl > cap) {
            dx *= cap / dl;
            dz *= cap / dl;
        }
        return new Vec3(
                c.at.x + Math.cos(phi) * rad + dx,
                c.at.y + 0.4 * c.fh + 0.02 + s.hmax * rise + 0.05 * c.ws * Math.sin(TAU * 1.3 * u + s.phase) * u,
                c.at.z + Math.sin(phi) * rad + dz);
    }

    /** The lean a flame takes against the body's movement. */
    private static double[] leanOf(Ctx c, double fh) {
        if (c.speed < 1e-4) {
            return new double[]{0, 0};
        }
        // The lean grows with speed up to 55% of the flame height, reached at about 0.14 blocks
        // per tick.
        double k = fh * Math.min(LEAN_MAX, LEAN_PER_SPEED * c.speed);
        // Dividing by speed gives the unit direction against the movement; speeds below 1e-4
        // return no lean to avoid dividing by zero.
        return new double[]{-c.vx / c.speed * k, -c.vz / c.speed * k};
    }

    // ---- shared ribbons -----------------------------------------------------------------

    /**
     * A flame column: {@code base} to {@code mid} to {@code tip} up its height,
     * wide at the foot and tapering to the tip, a soft glow strip under the body.
     */
    private static void softFlame(VertexConsumer b, Ctx c, Vec3 foot, double h, double w,
            double[] lean, int base, int mid, int tip, double alpha, double flick, int segs) {
        Vec3[] pts = new Vec3[segs + 1];
        double[] halves = new double[segs + 1], wide = new double[segs + 1],
                glow = new double[segs + 1], alps = new double[segs + 1];
        int[] cols = new int[segs + 1];
        for (int i = 0; i <= segs; i++) {
            double t = i / (double) segs;
            double ease = t * t * (3 - 2 * t);
            // The side-to-side lick grows toward the tip and moves along the camera's left axis,
            // so it always shows across the view.
            double lick = Math.sin(flick + t * 4.0) * w * 0.35 * t;
            pts[i] = new Vec3(
                    foot.x + lean[0] * t * t + c.camx * lick,
                    foot.y + ease * h,
                    foot.z + lean[1] * t * t + c.camz * lick);
            double profile = Math.sin((1 - t) * Math.PI * 0.5) * (0.82 + 0.18 * Math.sin(t * Math.PI));
            halves[i] = w * 0.5 * profile;
            wide[i] = halves[i] * 1.8;
            cols[i] = t < 0.5
                    ? FxGeometry.lerpColor(base, mid, (float) (t * 2))
                    : FxGeometry.lerpColor(mid, tip, (float) ((t - 0.5) * 2));
            // Alpha fades in over the first 18% of the height, then drops to 65% at the tip.
            alps[i] = alpha * smooth(t / 0.18) * (1 - 0.35 * t);
            glow[i] = alps[i] * 0.3;
        }
        softStrip(b, c, pts, segs + 1, wide, cols, glow);
        softStrip(b, c, pts, segs + 1, halves, cols, alps);
    }

    /** A thin smoke curl unrolling upward from the flame tip. */
    private static void soulCurl(VertexConsumer b, Ctx c, Soul s, Vec3 tip,
            double uc, double fw, double alpha) {
        double sign = s.i % 2 == 0 ? 1 : -1;
        double length = CURL_LENGTH * c.fh * (0.35 + 0.65 * uc);
        double h0 = 0.30 * Math.sin(c.age * 0.05 + s.i * 1.3);
        double step = length / (CURL_POINTS - 1);
        Vec3[] pts = new Vec3[CURL_POINTS];
        double[] halves = new double[CURL_POINTS], alps = new double[CURL_POINTS];
        int[] cols = new int[CURL_POINTS];
        double x = tip.x, y = tip.y, z = tip.z;
        pts[0] = tip;
        for (int j = 1; j < CURL_POINTS; j++) {
            double t = j / (double) (CURL_POINTS - 1);
            double h = h0 + sign * CURL_BEND * Math.pow(t, 2.4);
            x += c.camx * Math.sin(h) * step;
            z += c.camz * Math.sin(h) * step;
            y += Math.cos(h) * step;
            pts[j] = new Vec3(x, y, z);
        }
        for (int j = 0; j < CURL_POINTS; j++) {
            double t = j / (double) (CURL_POINTS - 1);
            halves[j] = fw * (CURL_WIDTH + (CURL_WIDTH_END - CURL_WIDTH) * t) * 0.5;
            cols[j] = FxGeometry.lerpColor(c.pale, c.deep, (float) t);
            // smooth(j / 2) fades the first two points in so the curl does not start with a hard
            // edge.
            alps[j] = alpha * smooth(j / 2.0) * (1 - 0.85 * t);
        }
        softStrip(b, c, pts, CURL_POINTS, halves, cols, alps);
    }

    /** A tapered trail behind a moving soul, its width kept from dipping below the ground. */
    private static void softTail(VertexConsumer b, Ctx c, Vec3[] pts, int count,
            double w0, int c0, int c1, double a0, double reach) {
        int n = count - 1;
        // L cross U gives the view direction; crossing the tangent with it gives the sideways
        // direction that faces the camera.
        Vec3 camDir = new Vec3(c.L.x(), c.L.y(), c.L.z()).cross(new Vec3(c.U.x(), c.U.y(), c.U.z()));
        double[] halves = new double[count], alps = new double[count];
        int[] cols = new int[count];
        for (int i = 0; i <= n; i++) {
            Vec3 tan = pts[Math.min(i + 1, n)].subtract(pts[Math.max(i - 1, 0)]);
            Vec3 side = tan.cross(camDir);
            double sy = side.lengthSqr() < 1e-9 ? c.U.y() : side.normalize().y;
            double k = i / (double) n * reach;
            double width = w0 * 0.5 * Math.sin(Math.PI * Math.pow(i / (double) n, 0.55));
            // Each half-width is held under the point's height above the ground, using the
            // vertical part of its side direction (at least 0.30).
            halves[i] = Math.min(width, Math.max(0, pts[i].y - c.gy - 0.012) / Math.max(0.30, Math.abs(sy)));
            cols[i] = FxGeometry.lerpColor(c0, c1, (float) Math.min(1, k * 1.6));
            alps[i] = a0 * Math.pow(1 - k, 1.4);
        }
        softStrip(b, c, pts, count, halves, cols, alps);
    }

    /**
     * A camera-facing ribbon along the points, opaque on its centre line and
     * fading to zero at both edges.
     */
    private static void softStrip(VertexConsumer b, Ctx c, Vec3[] pts, int count,
            double[] halves, int[] cols, double[] alps) {
        int n = count - 1;
        if (n < 1) {
            return;
        }
        Vec3 camDir = new Vec3(c.L.x(), c.L.y(), c.L.z()).cross(new Vec3(c.U.x(), c.U.y(), c.U.z()));
        Vec3 up = new Vec3(c.U.x(), c.U.y(), c.U.z());
        Vec3[] side = new Vec3[count];
        for (int i = 0; i <= n; i++) {
            Vec3 s = pts[Math.min(i + 1, n)].subtract(pts[Math.max(i - 1, 0)]).cross(camDir);
            // Where the tangent is near zero or parallel to the view the cross product vanishes;
            // the camera up axis is used instead.
            side[i] = s.lengthSqr() < 1e-9 ? up : s.normalize();
        }
        for (int i = 0; i < n; i++) {
            float a0 = (float) alps[i], a1 = (float) alps[i + 1];
            // Segments with both ends at zero or less alpha are skipped.
            if (a0 <= 0 && a1 <= 0) {
                continue;
            }
            Vec3 p = pts[i], q = pts[i + 1];
            Vec3 l0 = p.subtract(side[i].scale(halves[i])), r0 = p.add(side[i].scale(halves[i]));
            Vec3 l1 = q.subtract(side[i + 1].scale(halves[i + 1])),
                    r1 = q.add(side[i + 1].scale(halves[i + 1]));
            // Two quads per segment: alpha goes from the centre line out to zero at each edge.
            FxGeometry.quadShaded(b, c.cam,
                    l0.x, l0.y, l0.z, cols[i], 0, p.x, p.y, p.z, cols[i], a0,
                    q.x, q.y, q.z, cols[i + 1], a1, l1.x, l1.y, l1.z, cols[i + 1], 0);
            FxGeometry.quadShaded(b, c.cam,
                    p.x, p.y, p.z, cols[i], a0, r0.x, r0.y, r0.z, cols[i], 0,
                    r1.x, r1.y, r1.z, cols[i + 1], 0, q.x, q.y, q.z, cols[i + 1], a1);
        }
    }

    /** Like softStrip, but lying flat on the ground: widened sideways in the horizontal plane. */
    private static void groundStrip(VertexConsumer b, Ctx c, Vec3[] pts, double[] halves, int[] cols, double[] alps) {
        int n = pts.length - 1;
        if (n < 1) {
            return;
        }
        double[] sx = new double[n + 1], sz = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            Vec3 t = pts[Math.min(i + 1, n)].subtract(pts[Math.max(i - 1, 0)]);
            double l = Math.sqrt(t.x * t.x + t.z * t.z);
            // A segment with no horizontal extent falls back to widening along x.
            sx[i] = l < 1e-9 ? 1.0 : -t.z / l;
            sz[i] = l < 1e-9 ? 0.0 : t.x / l;
        }
        for (int i = 0; i < n; i++) {
            float a0 = (float) alps[i], a1 = (float) alps[i + 1];
            if (a0 <= 0 && a1 <= 0) {
                continue;
            }
            Vec3 p = pts[i], q = pts[i + 1];
            double h0 = halves[i], h1 = halves[i + 1];
            FxGeometry.quadShaded(b, c.cam,
                    p.x - sx[i] * h0, p.y, p.z - sz[i] * h0, cols[i], 0, p.x, p.y, p.z, cols[i], a0,
                    q.x, q.y, q.z, cols[i + 1], a1, q.x - sx[i + 1] * h1, q.y, q.z - sz[i + 1] * h1, cols[i + 1], 0);
            FxGeometry.quadShaded(b, c.cam,
                    p.x, p.y, p.z, cols[i], a0, p.x + sx[i] * h0, p.y, p.z + sz[i] * h0, cols[i], 0,
                    q.x + sx[i + 1] * h1, q.y, q.z + sz[i + 1] * h1, cols[i + 1], 0, q.x, q.y, q.z, cols[i + 1], a1);
        }
    }

    /** Scales the RGB channels of a colour by {@code k}, forcing full alpha. */
    private static int scale(int argb, float k) {
        // Each channel is truncated, so 0.38 * 255 gives 96.
        int r = (int) (((argb >> 16) & 0xFF) * k);
        int g = (int) (((argb >> 8) & 0xFF) * k);
        int blue = (int) ((argb & 0xFF) * k);
        return 0xFF000000 | (r << 16) | (g << 8) | blue;
    }

    private static double clamp(double x, double lo, double hi) {
        return x < lo ? lo : x > hi ? hi : x;
    }

    /** Hermite ease. */
    private static double smooth(double x) {
        x = clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    private static double frac(double x) {
        return x - Math.floor(x);
    }

    /** A stable per-(index, salt) pseudo-random value in 0..1. */
    private static double hash(int i, int salt) {
        // The multiply and shifts wrap in 32-bit ints by design; only the low 16 bits are kept,
        // giving 0..1 in steps of 1/65535.
        int h = i * 374761393 + salt * 668265263;
        h = (h ^ h >>> 13) * 1274126177;
        return ((h ^ h >>> 16) & 0xFFFF) / 65535.0;
    }
}
