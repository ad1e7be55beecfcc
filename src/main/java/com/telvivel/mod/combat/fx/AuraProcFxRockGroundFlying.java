package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

/**
 * Client half of the aura-proc entry bursts - {@link AuraProcFx}. Each entry is a multi-prim silhouette
 * keyed on its ability id: sturdy's slabs, sandtomb's vortex (opening + hold), tailwind's streamers.
 * All of them draw through the shared {@link FxGeometry} primitives with the style's palette.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class AuraProcFxRockGroundFlying {

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final double TAU = Math.PI * 2;

    private AuraProcFxRockGroundFlying() {
    }

    @SubscribeEvent
    public static void onRegister(AuraProcFx.Register event) {
        event.add("rock.aura_sturdy", Fx.Archetype.WARD, AuraProcFxRockGroundFlying::sturdy);
        event.add("ground.aura_sandtomb", Fx.Archetype.WARD, AuraProcFxRockGroundFlying::sandTomb);
        event.add("ground.aura_sandtombhold", Fx.Archetype.WARD, AuraProcFxRockGroundFlying::sandTombHold);
        event.add("flying.aura_tailwind", Fx.Archetype.WARD, AuraProcFxRockGroundFlying::tailwind);
    }

    // ------------------------------------------------------------------ rock: aura_sturdy
    // Six slabs fly in from a wide perch around the player to a ground-ring station, trailing a ribbon
    // while in flight. Once docked they show flashing fracture seams, then CRUMBLE into rubble chunks
    // that drift outward and fall to the floor, while dust curls rise around the impact.

    private static final int SLABS = 6;
    private static final double SLAB_LOCK = 0.44;          // ground-ring station radius
    private static final double SLAB_FLY = 2.0;            // launch radius: the perch far outside the station
    private static final float SLAB_FLIGHT = 0.24F;        // flight takes this share of p: perch -> ring station
    private static final float SLAB_STAGGER = 0.012F;      // each slab launches a beat after the previous
    private static final float CRUMBLE_AT = 0.7F;          // progress 0.7..1.0 of the burst: shattering
    private static final float CRACK_BREAK = 0.15F;        // break progress at which the slabs turn to rubble
    private static final long SLAB_SEED = 22482L;          // constant seed: shape fixed across the burst's frames
    /** Per-curl angular offset (0 = evenly spaced) - the curls are swept, not a mirrored fan. */
    private static final double[] CURL_TURN = {0.0, 0.31, -0.22, 0.40, -0.35};
    /** Per-curl size scale of the dust curls. */
    private static final double[] CURL_SIZE = {1.0, 0.8, 1.1, 0.9, 0.75};

    private static void sturdy(FxStyle s, VertexConsumer b,
                                Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc,
                                float p, float fade, float age) {
        // This width floor of 0.3 keeps ribbons and seams visible at small scales. Slab geometry
        // still uses the raw sc.
        float w = Math.max(sc, 0.3F);

        float g = glare(p, fade);

        // Maps progress CRUMBLE_AT..1 onto shatter 0..1 and holds it at 0 before that. For
        // example, p = 0.85 gives (0.85-0.7)/0.3 = 0.5.
        float shatter = p < CRUMBLE_AT ? 0F : (p - CRUMBLE_AT) / (1F - CRUMBLE_AT);
        // Slabs are slightly oblong plates: half-extents along the ring, vertical and outward (thin).
        float hx = 0.200F * sc;
        float hy = 0.150F * sc;
        float hz = 0.0375F * sc * 2F;
        int crack = FxGeometry.lerpColor(s.core(), s.accent(), 0.55F);
        for (int i = 0; i < SLABS; i++) {
            // Slabs are spaced 60 degrees apart, and slab 0 sits a quarter turn from yaw.
            double home = yaw + Math.PI / 2 + i * (Math.PI * 2 / SLABS);
            // Even slabs dock at 0.84*sc and odd ones at 1.1*sc.
            double tierY = (i % 2 == 0 ? 0.84 : 1.1) * sc;   // alternating tiers
            float start = i * SLAB_STAGGER;
            // Raw is flight progress. It passes 1 once docked, and the docked branch relies on
            // that. The last slab (i = 5) launches at p = 0.06 and docks at p = 0.30.
            float raw = (p - start) / SLAB_FLIGHT;
            if (raw <= 0F) continue;                       // not yet launched
            // Clamping stops e from passing 1 once raw overshoots after docking, so the docked
            // slab holds its station.
            float e = ease(clamp(raw));                    // one flight: perch -> ring station
            // The seed depends only on the slab index, so the boulder shape, crack pattern and
            // rubble stay the same from frame to frame.
            long seed = SLAB_SEED + i * 977L;              // constant through the fall
            // Once shatter reaches CRACK_BREAK the slab is drawn only as rubble. It gets no cracks
            // or trail, even if its flight has not finished.
            if (shatter >= CRACK_BREAK) {
                // Post-shatter: the slab is rubble - chunks drift outward, fall and thin out.
                float fall = (shatter - CRACK_BREAK) / (1F - CRACK_BREAK);
                // The rubble alpha falls linearly to zero as fall reaches 1, which is the end of
                // the burst.
                rubble(s, b, cam, at, home, tierY, sc, fall, seed, 0.95F * (1F - fall) * g);
                continue;
            }
            Vec3 c = slabAt(at, home, tierY, e, sc);
            // Orientation follows the slab's arc through the flight and settles face on at the station.
            double spin = home + 0.9 * (1F - e);
            // The extra (1 - e)*2.6 rad tumble unwinds to zero at docking, so the slab lands
            // face-on.
            FxGeometry.boulder(b, cam, c, hx, hy, hz, 0.18F, seed,
                    spin - Math.PI / 2 + (1F - e) * 2.6, s.core(), s.glow(), (0.55F + 0.42F * e) * g);
            if (raw < 1F) {
                // The four samples lag by 0.07 of flight each, and trail[0] is the slab's current
                // position.
                Vec3[] trail = new Vec3[4];
                for (int k = 0; k < trail.length; k++)
                    trail[k] = slabAt(at, home, tierY, ease(Math.max(0F, raw - k * 0.07F)), sc);
                // Flight trail along the slab's recent path, fading out as it arrives.
                FxGeometry.ribbon(b, cam, L, U, trail, 0.200F * w, 0.030F * w, s.core(), s.glow(), 0.55F * (1F - e) * g, 0F);
            } else {
                // Docked: a brief fracture flash on landing, a gentle pulse, and a flare as the break starts.
                float flash = Math.max(0F, 1F - (p - start - SLAB_FLIGHT) / 0.12F);
                // Tension can pass 1 during the flash and the break flare, and the min at the
                // cracks call caps it. The shatter term only reaches its full 0.6 at CRACK_BREAK,
                // where the rubble branch has already taken over.
                float tension = 0.70F + 0.20F * (float) Math.sin(age * 0.9 + i * 1.3) + 0.60F * flash
                        + (shatter > 0F ? shatter / CRACK_BREAK * 0.6F : 0F);
                // Seam width grows up to 1.4x as shatter approaches CRACK_BREAK.
                cracks(b, cam, L, U, c, spin, hx, hy, hz, w * (1F + (shatter > 0F ? 0.4F * (shatter / CRACK_BREAK) : 0F)),
                        seed, crack, Math.min(1F, tension) * g);
            }
        }
        // Dust curls crown the impact while the plates are coming down - they rise and dissipate
        // before the shatter.
        float d = clamp((p - 0.22F) / 0.45F);
        // Curls are drawn only while d is strictly between 0 and 1, which is p 0.22..0.67. They
        // are gone before CRUMBLE_AT.
        if (d > 0F && d < 1F) dustCurls(s, b, cam, L, U, at, yaw, sc, w, d, g);
    }

    /** A slab's world position mid-flight: perch ({@link #SLAB_FLY}) easing to the ring station
     *  ({@link #SLAB_LOCK}) - a slight rise-and-arc keeps it off the straight line between the two. */
    private static Vec3 slabAt(Vec3 at, double home, double tierY, float e, float sc) {
        // The radius shrinks from 2.0*sc at the perch to 0.44*sc at the station.
        double r = (SLAB_LOCK + (SLAB_FLY - SLAB_LOCK) * (1F - e)) * sc;
        // The angle here matches the spin in sturdy, so the slab faces along its own arc and lands
        // face-on at home.
        double a = home + 0.9 * (1F - e);
        // Height blends from 0.15*sc at the perch to tierY at the station. The sine adds a hump
        // peaking at 0.35*sc mid-flight that returns to zero at both ends.
        double h = 0.15 * sc + (tierY - 0.15 * sc) * e + Math.sin(Math.PI * e) * 0.35 * sc;
        return at.add(Math.cos(a) * r, h, Math.sin(a) * r);
    }

    /** Fracture seams on a slab's outward face: one diagonal seam plus a branch forking off it. */
    private static void cracks(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 c, double spin,
                                float hx, float hy, float hz, float w, long seed, int color, float alpha) {
        // Near-invisible draws are skipped. The same 0.003 cutoff is used throughout the file.
        if (alpha <= 0.003F) return;
        Vec3 out = new Vec3(Math.cos(spin), 0, Math.sin(spin));
        // Along is out rotated 90 degrees about Y. Both are horizontal unit vectors.
        Vec3 along = new Vec3(-Math.sin(spin), 0, Math.cos(spin));
        // Pushed out past the face so the seams never z-fight the plate.
        Vec3 f = c.add(out.scale(hz + 0.012));
        // Main seam: upper-left -> lower-right; the branch forks off partway down it. Two jagged bolts
        // with fixed seeds: the seams are identical every frame.
        Vec3 a0 = f.add(along.scale(-0.80 * hx)).add(0, 0.50 * hy, 0);
        Vec3 a1 = f.add(along.scale(0.75 * hx)).add(0, -0.55 * hy, 0);
        Vec3 fork = a0.lerp(a1, 0.45);
        Vec3 f1 = f.add(along.scale(-0.35 * hx)).add(0, -0.90 * hy, 0);
        FxGeometry.bolt(b, cam, L, U, a0, a1, seed, 0.030F * w, color, alpha, 5, 0.035, 1.5);
        // The seed differs from the main seam's, so the branch gets its own jag pattern.
        FxGeometry.bolt(b, cam, L, U, fork, f1, seed + 1, 0.022F * w, color, alpha * 0.85F, 3, 0.025, 1.5);
    }

    /** Post-shatter rubble: three chunks drift outward from the slab station, tumble and fall to the
     *  floor. They start at the {@link #slabAt} docked position. */
    private static void rubble(FxStyle s, VertexConsumer b, Vec3 cam, Vec3 at, double home, double tierY,
                                float sc, float fall, long seed, float alpha) {
        if (alpha <= 0.003F) return;
        Vec3 out = new Vec3(Math.cos(home), 0, Math.sin(home));
        Vec3 along = new Vec3(-Math.sin(home), 0, Math.cos(home));
        // This is the same point slabAt gives at e = 1 (radius SLAB_LOCK*sc, angle home, height
        // tierY). Every slab docks by p = 0.30, well before the break at p = 0.745, so the rubble
        // starts exactly where the docked slab stood.
        Vec3 base = at.add(out.scale(SLAB_LOCK * sc)).add(0, tierY, 0);
        // Elapsed fall time in ticks.
        double t = fall * 0.3F * 0.85F * Fx.Archetype.WARD.duration;
        double floorY = at.y + 0.07 * sc;                 // the scatter bottoms out on the ground, not beyond it
        for (int j = 0; j < 3; j++) {
            int side = j - 1;                              // spread sideways along the slab line
            // The middle chunk sits 0.05*sc higher and the side chunks 0.04*sc lower.
            Vec3 c = base.add(along.scale(side * 0.13 * sc)).add(0, (j == 1 ? 0.05 : -0.04) * sc, 0);
            // Drift outward and apart, fall and settle at the floor.
            Vec3 drift = out.scale(0.05 * t * sc).add(along.scale(side * 0.03 * t * sc));
            // The drop is quadratic in t and clamped at floorY, so chunks settle on the floor
            // instead of sinking below it.
            double y = Math.max(floorY, c.y - 0.035 * t * t);
            c = new Vec3(c.x + drift.x, y, c.z + drift.z);
            FxGeometry.boulder(b, cam, c, 0.085F * sc, 0.075F * sc, 0.070F * sc, 0.32F,
                    seed + j * 31L + 7, home - Math.PI / 2 + side * 0.35 * t + j, s.core(), s.glow(), alpha);
        }
    }

    /** The impact's dust: one curl per {@link #CURL_TURN} entry around the impact circle, each a
     *  rolling arc whose sweep and size grow with {@code d} while it fades out. Per-curl turn + size
     *  de-symmetrize the bloom. Widths are half-breadths; the renderer faces them. */
    private static void dustCurls(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                   float yaw, float sc, float w, float d, float g) {
        float grow = ease(d);
        float dissipate = (float) Math.pow(1F - d, 0.8);
        float alpha = 0.75F * dissipate * g;
        double span = (0.60 + 1.30 * grow) * Math.PI;     // how far each curl rolls over
        int n = 14;
        // CURL_TURN and CURL_SIZE are indexed together, so both arrays must stay the same length.
        for (int k = 0; k < CURL_TURN.length; k++) {
            // The five curls are spaced 72 degrees apart before each one's CURL_TURN offset.
            double a = yaw + k * (Math.PI * 2 / CURL_TURN.length) + CURL_TURN[k];
            double size = CURL_SIZE[k];
            Vec3 radial = new Vec3(Math.cos(a), 0, Math.sin(a));
            // The curl centre moves out from 0.30*sc to 1.15*sc (size 1) as the curl grows.
            double rc = (0.30 + 0.85 * grow * size) * sc;
            double rho = (0.10 + 0.16 * grow) * size * sc;
            Vec3[] spine = new Vec3[n + 1];
            float[] halfW = new float[n + 1];
            int[] cols = new int[n + 1];
            float[] alphas = new float[n + 1];
            for (int j = 0; j <= n; j++) {
                float f = (float) j / n;
                // The curl is an arc around a center above the ground, its radius shrinking toward the tip.
                double t = Math.PI - f * span;
                double r = rho * (1.0 - 0.5 * f);
                // The height offset rho + 0.03 keeps the curl above the ground. r never exceeds
                // rho, so r*sin(t) can pull a point down by at most rho, leaving at least 0.03 of
                // lift.
                Vec3 spineP = at.add(radial.scale(rc + r * Math.cos(t))).add(0, rho + 0.03 + r * Math.sin(t), 0);
                spine[j] = spineP;
                halfW[j] = (float) ((0.16F - 0.11F * f) * w * size);
                cols[j] = FxGeometry.lerpColor(s.core(), s.accent(), f);
                // The alpha ramps from 0.2 to full over the first 15% of the curl, then falls to
                // 40% at the tip.
                alphas[j] = alpha * Math.min(1F, 0.2F + f / 0.15F) * (1F - 0.6F * f);     // fade-in, fade toward the tip
            }
            FxGeometry.softStrand(b, cam, L, U, spine, halfW, cols, alphas);
        }
    }

    // ---------------------------------------------------------------- ground: aura_sandtomb(hold)
    // A sand vortex at the player's feet: a soft ground disc, three sand arms spiralling toward the eye,
    // helical bands and orbiting grains. The opening variant grows out and kicks up dust plumes; the
    // hold variant stays fully open.

    private static final int SAND_PULSE_TICKS = 20;
    /**
     * With this share, the hold runs at full strength for exactly SAND_PULSE_TICKS in the middle
     * of the burst. It must stay positive, so WARD.duration has to exceed SAND_PULSE_TICKS, or the
     * fade-in divides by zero or a negative.
     */
    private static final float SAND_BLEND = (float) (Fx.Archetype.WARD.duration - SAND_PULSE_TICKS) / (2F * Fx.Archetype.WARD.duration);   // fade-in/fade-out share of the burst
    /** Per-plume angular offset - an asymmetric bloom without randomness. */
    private static final double[] PLUME_TURN = {0.0, 0.27, -0.18, 0.36, -0.3};

    private static void sandTomb(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                  float yaw, float sc, float p, float fade, float age) {
        sandVortex(s, b, cam, L, U, at, sc, p, fade, true);
    }

    private static void sandTombHold(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                      float yaw, float sc, float p, float fade, float age) {
        sandVortex(s, b, cam, L, U, at, sc, p, fade, false);
    }

    private static void sandVortex(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                    float sc, float p, float fade, boolean cast) {
        float w = Math.max(sc, 0.3F);
        // The opening variant fades in quickly; the hold fades in and out over SAND_BLEND.
        float in = Math.min(1F, p / (cast ? 0.08F : SAND_BLEND));
        // The hold variant fades in over p 0..SAND_BLEND and out over 1-SAND_BLEND..1. If
        // SAND_BLEND passes 0.5 the two ramps overlap, so env never reaches full strength.
        float out = p < 1F - SAND_BLEND ? 1F : Math.max(0F, (1F - p) / SAND_BLEND);
        // The fade-out factor applies to both variants. Only the fade-in differs between the
        // opening and the hold.
        float env = in * out * glare(p, fade);
        if (env <= 0.003F) return;
        // The hold variant is always fully open, so its radius stays at 1.2*sc.
        float open = cast ? ease(Math.min(1F, p / 0.35F)) : 1F;
        // Rotation reads the shared clock rather than p, so the vortex turns at the same rate
        // whatever the burst's progress.
        double t = FxClock.ticks();
        // At 0.22 rad per tick, one full turn takes about 28.6 ticks.
        double rot = -t * 0.22;                       // one calm spinward turn
        // The radius opens from 0.30*sc when closed to 1.2*sc when fully open.
        double radius = (0.30 + 0.90 * open) * sc;

        // Contact pool: a soft sand disc just above ground.
        FxGeometry.disc(b, cam, at.add(0, 0.025, 0), UP, (float) (radius * 1.05), 32,
                s.glow(), s.core(), 0.5F * env, 0);

        // Three sand arms: spiral ribbons turning with the rotation.
        for (int k = 0; k < 3; k++) sandArm(s, b, cam, at, sc, w, radius, rot + k * (Math.PI * 2 / 3), open, env);
        // Helical bands rising above the arms: a wide soft glow band with a thinner core band on top.
        float scaling = (float) (0.55 * sc * open);         // band height
        for (int k = 0; k < 3; k++) {
            // The bands are offset 60 degrees from the arms, halfway between two arms spaced 120
            // degrees apart.
            float startAngle = (float) (rot + k * (Math.PI * 2 / 3) + Math.PI / 3);  // offset so the bands never align with the arms
            // The wide glow band is drawn first, and the thin core band follows along the same
            // path.
            FxGeometry.spiralDir(b, cam, at.x, at.y + 0.03, at.z, UP,
                    (float) radius, scaling, 1F, startAngle, 0.26F * w, s.glow(), 0.32F * env, 32, open);
            FxGeometry.spiralDir(b, cam, at.x, at.y + 0.03, at.z, UP,
                    (float) radius, scaling, 1F, startAngle, 0.12F * w, s.core(), 0.90F * env, 32, open);
        }
        // Orbit grains: short streaks spiralling in toward the eye, some hopping higher.
        for (int k = 0; k < 12; k++) {
            // Each grain loops its life u over 0..1 on the shared clock, and the k/12 phase
            // spreads the 12 grains evenly. Life is 0 at both ends of the loop, so a grain wraps
            // while invisible.
            double u = frac(t * 0.035 + k / 12.0);
            // Life ramps from 0 to 1 over the first 15% of u and back down over the last 15%.
            float life = (float) Math.min(1, Math.min(u / 0.15, (1 - u) / 0.15));
            if (life <= 0F) continue;
            Vec3[] streak = new Vec3[3];
            for (int j = 0; j < streak.length; j++) {
                // Trailing samples are clamped at u = 0, so a grain that has just spawned
                // collapses its streak onto the rim point.
                double uj = Math.max(0, u - j * 0.035);
                // The grain moves in from the rim radius to 0.10*sc.
                double r = radius * (1 - uj) + 0.10 * sc * uj;       // the spiral gathers in over the grain's life
                // 2.399 rad is close to the golden angle, which scatters the grain start angles
                // without clustering.
                double ang = rot * 1.3 + k * 2.399 + uj * 2.6 * Math.PI;
                // Every third grain (k = 0, 3, 6, 9) hops to 0.22*sc, and the others to 0.08*sc.
                double lift = (k % 3 == 0 ? 0.22 : 0.08) * Math.sin(Math.PI * uj) * sc;
                streak[j] = at.add(Math.cos(ang) * r, 0.06 + lift, Math.sin(ang) * r);
            }
            FxGeometry.ribbon(b, cam, L, U, streak, 0.055F * w, 0.010F * w, s.accent(), s.core(), 0.95F * env * life, 0.15F * env * life);
        }
        // Dust plumes kick off the pool early in the opening variant only.
        if (cast && p < 0.45F) sandPlumes(s, b, cam, L, U, at, sc, w, p / 0.45F, env);
    }

    /** One sand arm: a flat ribbon sweeping from the rim to the eye on a tight spiral. */
    private static void sandArm(FxStyle s, VertexConsumer b, Vec3 cam, Vec3 at, float sc, float w,
                                 double radius, double phase, float open, float env) {
        int n = 24;
        Vec3[] spine = new Vec3[n + 1];
        for (int j = 0; j <= n; j++) {
            double f = (double) j / n;
            double r = radius * (1 - f) + 0.12 * sc * f;          // rim in to a small eye radius
            double ang = phase + f * 2.5 * Math.PI;               // ~1.25 turns: a tight wind-up, not a fan
            spine[j] = at.add(Math.cos(ang) * r, 0.04, Math.sin(ang) * r);
        }
        Vec3[] binorm = new Vec3[n + 1];
        float[] rootW = new float[n + 1];
        int[] cols = new int[n + 1];
        float[] alphas = new float[n + 1];
        for (int j = 0; j <= n; j++) {
            float f = (float) j / n;
            // Central differences are used inside the spine and one-sided differences at the ends.
            Vec3 tgt = spine[Math.min(j + 1, n)].subtract(spine[Math.max(j - 1, 0)]);
            // The tangent is rotated 90 degrees in the horizontal plane, so the sheet lies flat on
            // the ground.
            Vec3 bn = new Vec3(-tgt.z, 0, tgt.x);
            // A degenerate tangent falls back to +X so the normalize never divides by zero.
            binorm[j] = bn.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : bn.normalize();
            // The width scales with open, so the arms are thin while the vortex is still closed.
            rootW[j] = (0.17F - 0.09F * f) * w * open;            // thick rim tapering into the eye
            cols[j] = FxGeometry.lerpColor(s.core(), s.accent(), f);
            // Alpha ramps in over the first 12% of the arm and brightens from 0.55 at the rim to
            // 1.0 at the eye.
            alphas[j] = env * 0.85F * Math.min(1F, f / 0.12F) * (0.55F + 0.45F * f);
        }
        FxGeometry.sheet(b, cam, spine, binorm, rootW, cols, alphas);
    }

    /** Opening dust plumes: one arcing plume per {@link #PLUME_TURN} entry, drawing in from the rim. */
    private static void sandPlumes(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                    float sc, float w, float q, float env) {
        // Sin(pi*q) is zero at q = 0 and q = 1.
        float alpha = (float) Math.sin(Math.PI * q) * env * 0.8F;    // starts dark, dies dark
        if (alpha <= 0.003F) return;
        // Plumes are fully revealed by q = 0.625, about p = 0.28.
        double reveal = Math.min(1, q * 1.6);                 // how much of each plume is drawn so far
        int n = 12;
        for (int k = 0; k < PLUME_TURN.length; k++) {
            // The plume angles ignore yaw (sandVortex has no yaw), so plumes keep a fixed world
            // orientation.
            double a = k * (Math.PI * 2 / PLUME_TURN.length) + PLUME_TURN[k];
            // Odd plumes rise to 0.65*sc and even ones to 0.55*sc.
            double lift = (0.55 + 0.10 * (k % 2)) * sc;
            Vec3[] spine = new Vec3[n + 1];
            float[] halfW = new float[n + 1];
            int[] cols = new int[n + 1];
            float[] alphas = new float[n + 1];
            for (int j = 0; j <= n; j++) {
                float f = (float) j / n;
                double seen = f * reveal;
                // A fully revealed plume ends at 15% of its start radius, 1.25*sc down to about
                // 0.19*sc.
                double r = 1.25 * sc * (1 - 0.85 * seen);     // draws inward as it arcs up
                double ang = a + seen * 0.9;
                spine[j] = at.add(Math.cos(ang) * r, 0.05 + Math.sin(Math.PI * seen) * lift, Math.sin(ang) * r);
                halfW[j] = (0.14F - 0.08F * f) * w;
                cols[j] = FxGeometry.lerpColor(s.glow(), s.core(), f);
                alphas[j] = alpha * (0.4F + 0.6F * f);
            }
            FxGeometry.softStrand(b, cam, L, U, spine, halfW, cols, alphas);
        }
    }

    // ------------------------------------------------------------------------------ flying: aura_tailwind
    // Four tapered streamers trail behind the player along the live heading, unfurling first and then
    // swaying on desynced waves; each is a core strand inside a wider soft-glow strand. A staggered
    // handful of short curved strokes sweep around the player, alternating sides.

    private static void tailwind(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                  float yaw, float sc, float p, float fade, float age) {
        float w = Math.max(sc, 0.3F);
        // Env fades in over p 0..0.12, holds, then fades linearly to 0 between p 0.6 and 1.
        float env = Math.min(1F, p / 0.12F) * (p < 0.6F ? 1F : Math.max(0F, 1F - (p - 0.6F) / 0.4F))
                * glare(p, fade);
        if (env <= 0.003F) return;
        // The streamers read the live heading rather than the yaw argument, so they keep trailing
        // behind as the player turns mid-burst.
        double head = FxAbilities.ANCHOR_YAW_LIVE;    // the live heading
        // This is the usual Minecraft forward vector for a yaw taken in radians, with yaw 0 facing
        // +Z.
        Vec3 fwd = new Vec3(-Math.sin(head), 0, Math.cos(head));
        // Rt is fwd rotated about Y and is perpendicular to it in the horizontal plane.
        Vec3 rt = new Vec3(-Math.cos(head), 0, -Math.sin(head));
        Vec3 back = fwd.scale(-1);
        float unfurl = ease(Math.min(1F, p / 0.3F));
        double t = FxClock.ticks();

        int n = 16;
        for (int k = 0; k < 4; k++) {   // outer k 0..1 fan wide, 2..3 hug the body
            // The lateral offsets are +0.30, -0.30, +0.18 and -0.18 (times sc) for k = 0..3.
            double lat = (k < 2 ? 0.30 : 0.18) * (k % 2 == 0 ? 1 : -1) * sc;
            double y0 = (k < 2 ? 1.26 : 1.06) * sc;
            Vec3[] spine = new Vec3[n + 1];
            float[] haloW = new float[n + 1];
            float[] coreW = new float[n + 1];
            int[] haloC = new int[n + 1];
            int[] coreC = new int[n + 1];
            float[] haloA = new float[n + 1];
            float[] coreA = new float[n + 1];
            for (int j = 0; j <= n; j++) {
                float f = (float) j / n;
                // The root stays 0.16*sc behind the player. The tip reaches 2.66*sc once fully
                // unfurled.
                double len = (0.16 + 2.5 * f * unfurl) * sc;              // grows out, holds its length
                // Sway and lift scale with f, so the root stays fixed while the waves travel out
                // along the streamer.
                double sway = Math.sin(t * 0.55 - f * 5 + k * 1.7) * 0.20 * f * sc;
                double lift = Math.cos(t * 0.47 - f * 4.2 + k * 2.3) * 0.12 * f * sc;
                double y = y0 - 0.30 * Math.pow(f, 1.4) * sc + lift;      // settles down as it stretches
                spine[j] = at.add(back.scale(len)).add(rt.scale(lat * (1 + 0.5 * f) + sway)).add(0, y, 0);
                // Tapered streamer: quick fade-in at the root, long fade toward the tip. One envelope
                // drives both strands' alpha.
                float fall = f < 0.12F ? f / 0.12F : (float) Math.pow(1 - (f - 0.12F) / 0.88F, 1.3);
                haloW[j] = (0.30F - 0.24F * f) * w;
                coreW[j] = (0.085F - 0.073F * f) * w;
                haloC[j] = s.glow();
                coreC[j] = FxGeometry.lerpColor(s.accent(), s.core(), f);
                haloA[j] = 0.40F * fall * env;
                coreA[j] = 0.95F * fall * env;
            }
            // The halo is drawn first so the core strand lies on top of it.
            FxGeometry.softStrand(b, cam, L, U, spine, haloW, haloC, haloA);
            FxGeometry.strand(b, cam, L, U, spine, coreW, coreC, coreA);
        }

        // Curved strokes: staggered life windows, each an arc around the player sweeping toward a fixed side.
        int m = 8;
        for (int k = 0; k < 6; k++) {
            // Stroke k lives during p k*0.11 .. k*0.11+0.32. The last one (k = 5) ends at p =
            // 0.87.
            float q = (p - k * 0.11F) / 0.32F;
            if (q <= 0F || q >= 1F) continue;
            double side = k % 2 == 0 ? 1 : -1;
            // The k*3%5 term gives the strokes height steps of 0,3,1,4,2,0 for k = 0..5.
            double y = (0.28 + 0.12 * (k * 3 % 5)) * sc + 0.05 * q * sc;           // fixed per-stroke heights
            double dh = (0.48 + 0.06 * (k % 3)) * sc * (1 + 0.25 * q);             // radius grows as it leaves
            // Q is strictly between 0 and 1 here, which is the range where smoothstep applies.
            double bendAt = Math.toRadians(25 + 140 * smooth(q));                   // the stroke sweeps front -> back
            float strokeA = (float) Math.sin(Math.PI * q) * env;                   // snap in, fade out
            Vec3[] spine = new Vec3[m + 1];
            float[] haloW = new float[m + 1];
            float[] coreW = new float[m + 1];
            int[] haloC = new int[m + 1];
            int[] coreC = new int[m + 1];
            float[] haloA = new float[m + 1];
            float[] coreA = new float[m + 1];
            for (int j = 0; j <= m; j++) {
                float f = (float) j / m;
                // The arc spans 55 degrees centred on bendAt. Its midpoint sweeps from 25 to 165
                // degrees off forward as q goes 0..1.
                double a = bendAt + Math.toRadians(-27.5 + 55 * f);   // 55-degree arc about the stroke's midpoint
                // Side mirrors the arc to the player's right or left.
                Vec3 dir = fwd.scale(Math.cos(a)).add(rt.scale(side * Math.sin(a)));
                spine[j] = at.add(dir.scale(dh)).add(0, y, 0);
                // Widest mid-stroke, pinched sharp at both tips (the calligraphy shape).
                float oval = (float) Math.pow(Math.sin(Math.PI * f), 0.7);
                // The 0.004 floor keeps the tips from reaching zero width.
                coreW[j] = (0.065F * oval + 0.004F) * w;
                // The halo is 2.8 times the core width.
                haloW[j] = coreW[j] * 2.8F;
                coreC[j] = FxGeometry.lerpColor(s.core(), s.accent(), f);
                haloC[j] = s.glow();
                coreA[j] = 0.90F * strokeA * (0.25F + 0.75F * oval);
                haloA[j] = 0.35F * strokeA * oval;
            }
            FxGeometry.softStrand(b, cam, L, U, spine, haloW, haloC, haloA);
            FxGeometry.strand(b, cam, L, U, spine, coreW, coreC, coreA);
        }
    }

    // ----------------------------------------------------------------------------------- helpers

    private static float glare(float p, float fade) {                // fade relative to a 1 - p^2 decay, capped at 1
        // Decay runs from 1 at p = 0 down to 0 at p = 1.
        float decay = 1F - p * p;
        // Fade is divided by the expected 1 - p^2 decay, which cancels that decay while it lasts.
        // Once decay drops to 0.05 or below (p above about 0.975), the ratio is replaced with 1 to
        // avoid blowing up near zero.
        return decay > 0.05F ? Math.min(1F, fade / decay) : 1F;
    }

    private static float ease(float t) {                             // ease-out cubic
        // The curve is only meaningful for t in 0..1, so callers clamp first. Ease(0.5) = 0.875.
        return 1F - (1F - t) * (1F - t) * (1F - t);
    }

    private static double smooth(double t) {                          // smoothstep - symmetric S for bends/arcs
        return t * t * (3 - 2 * t);
    }

    private static float clamp(float t) {
        return t < 0F ? 0F : Math.min(1F, t);
    }

    private static double frac(double v) {
        // This gives a result in 0..1 even for negative v. For example, frac(-0.25) = 0.75.
        return v - Math.floor(v);
    }
}
