package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * HEAVY MOVE — <b>Hyper Drill</b>. A steel drill rig spins up in front of the user (tapered
 * body, three rifled flutes winding toward a glowing bit) while a hexagonal shield pane blooms
 * in front of the target. The tip pierces the pane, punches a hole with cracks racing outward,
 * then bores into the target, throwing sparks, curling shavings and grinding ribbons. When the
 * drill backs out the guard shatters into tumbling glass shards. All timings run on a
 * {@link #beatScale}-compressed clock so the whole sequence fits shorter casts.
 */
final class HyperDrillFx extends AbstractMoveFx {
    private static final int STEEL = 0xFFA3B4C8, STEEL_DEEP = 0xFF43566C, FLUTE = 0xFFF4F9FF;
    private static final int SHAVING = 0xFFFFE2A2;
    private static final int SHIELD = 0xFF8FCBFF, SHIELD_RIM = 0xFFDCF0FF, SHIELD_DEEP = 0xFF27577F;
    private static final int GRIT = 0xFF4B4339;
    private static final int SPIN_UP_END = 14, SHIELD_UP = 16, PIERCE_TICK = 22;
    private static final int BORE_START = 26, BORE_END = 38, MOVE_END = 52;
    private static final int CONE_SEGMENTS = 6, CONE_SIDES = 8, FLUTES = 3, FLUTE_POINTS = 13;
    private static final float FLUTE_TURNS = 2.6F;
    private static final int SHIELD_SIDES = 6, CRACKS = 7, CRACK_JOINTS = 4;
    private static final int GLASS_PLATES = 12, SHAVING_POINTS = 5;
    private static final int SHAVINGS_PER_TICK = 2, MAX_SHAVINGS = 26, SHAVING_LIFE = 13, BACK_CURLS = 12, CURL_POINTS = 6;
    private static final double SPIN_START = 0.24, SPIN_CLIMB = 0.085;

    private final Entity user;
    private final List<Shaving> shavings = new ArrayList<>();
    private final List<Glass> glass = new ArrayList<>();

    /** Compresses lifecycle timings (the design clock is 52 ticks) into the duration the move
     * system actually allots; never below 0.4 and never stretched above 1. */
    private final float beatScale;
    private float grow;        // rig materialising
    private float shieldUp;    // guard blooming up to full size
    private float pierce;      // tip punching through the rim
    private float bite;        // boring-through-the-mob crunch (0..1)
    private boolean pierced, bored, shattered, pulled;
    private Vec3 holeAt = Vec3.ZERO;
    private double floorY;

    private static final class Shaving {
        int born;
        double angle, curl, spread, back;
    }

    private static final class Glass {
        Vec3 pos, vel, tumble;
        Vec3[] local; // 3 vertices relative to pos
        double spin, turned;
        int age;
    }

    HyperDrillFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
            float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Compress lifecycle timings only when the allotted cast is shorter than the 52-tick design clock.
        this.beatScale = Math.max(0.40f, Math.min(1f, duration / (float) MOVE_END));
        this.floorY = targetFallback.y;
    }

    /** Scales a design-clock tick onto this cast's beat (rounded, at least 1). */
    private int beat(int designTick) {
        // The floor of 1 keeps every beat from landing on tick 0, so one-shot checks such as age
        // == beat(SHIELD_UP) still fire on very short casts.
        return Math.max(1, Math.round(designTick * beatScale));
    }

    /** Continuous (fractional) {@link #beat} — for age-vs-time comparisons that don't need a whole tick. */
    private float beatF(int designTick) {
        return designTick * beatScale;
    }

    /** A stable box for the user; falls back to the source point if the entity is already gone. */
    private AABB body() {
        // If the user is gone, the box is built around the source point, 1 below and 0.5 above it,
        // so the sizes stay usable.
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
                : drawnBox(user);
    }

    private double bodySize() {
        // A floor of 1 keeps the drill from shrinking on tiny bodies.
        return Math.max(1.0, body().getSize());
    }

    private double targetSize() {
        return Math.max(1.0, targetBox.getSize());
    }

    /** The drill's root is the move's source point. */
    private Vec3 root() {
        return source;
    }

    /** The drill's full extended length, scaled to the user's body. */
    private float maxLength() {
        // The length is at least 1.4 blocks, or 1.15 times the user's size if that is larger.
        return (float) Math.max(1.4, bodySize() * 1.15);
    }

    /** Current drill extension along {@link #dir}. */
    private float lengthAt(float t) {
        float full = maxLength();
        if (t < beatF(SPIN_UP_END)) {
            return full * Math.min(1f, t / Math.max(1f, beatF(SPIN_UP_END)));
        }
        if (t < beatF(BORE_START)) {
            return full;
        }
        if (t < beatF(BORE_END)) {
            // Bored through and riding out the far side of the target.
            return (float) (surfaceDist + targetSize() * 0.35);
        }
        // Backout progress from 0 to 1 across the BORE_END..MOVE_END window. The 1.35 factor
        // retracts the drill fully about 74% of the way through, and max(0) holds it at zero after
        // that.
        float back = (t - beatF(BORE_END)) / Math.max(1f, beatF(MOVE_END) - beatF(BORE_END));
        return (float) (surfaceDist + targetSize() * 0.35) * Math.max(0f, 1f - back * 1.35f);
    }

    private float girth() {
        return (float) Math.max(0.16, bodySize() * 0.17);
    }

    private Vec3 tipAt(float t) {
        return root().add(dir.scale(lengthAt(t)));
    }

    /** Cumulative rotor phase — slow first-turn, then a climbing howl. */
    private double spinAt(float t) {
        float ramp = Math.min(t, beatF(SPIN_UP_END));
        // Phase is the integral of a rate that climbs linearly from SPIN_START by SPIN_CLIMB per
        // tick, so the spin speeds up smoothly instead of jumping.
        double phase = SPIN_START * ramp + SPIN_CLIMB * 0.5 * ramp * ramp;
        // The rate reached at the end of spin-up; at beatScale 1 that is 0.24 + 0.085 * 14 = 1.43
        // rad per tick. Carrying it on keeps the phase continuous past SPIN_UP_END.
        double top = SPIN_START + SPIN_CLIMB * beatF(SPIN_UP_END);
        return phase + Math.max(0f, t - beatF(SPIN_UP_END)) * top;
    }

    private static float taper(float k) {
        // Radius factor along the body: 1.0 at the root (k=0), 0.3625 at k=0.5 and 0 at the tip,
        // so the cone closes to a point.
        float rest = Math.max(0f, 1f - k);
        return rest * rest * 0.55f + rest * 0.45f;
    }

    /** The guard pane's centre — set back from the impact point and kept above the floor. */
    private Vec3 shieldCenter() {
        Vec3 raw = impactPoint.subtract(dir.scale(targetSize() * 0.45));
        // The pane is lifted so its centre stays at least 0.9 radius above the floor, which keeps
        // most of the hexagon clear of the ground.
        return new Vec3(raw.x, Math.max(raw.y, floorY + shieldRadius() * 0.9), raw.z);
    }

    private float shieldRadius() {
        return (float) Math.max(0.9, targetSize() * 1.05);
    }

    private Vec3 shieldCorner(Vec3 center, int i, float radius) {
        return center.add(aroundAim(2.0 * Math.PI / SHIELD_SIDES * i).scale(radius));
    }

    /** No panel fragment may dip below the ground plane — the guard belongs in the air. */
    private boolean aboveFloor(Vec3 a, Vec3 b) {
        // An edge is skipped only when both ends sit at or below 0.05 above the floor. An edge
        // that crosses the floor is still drawn.
        return a.y > floorY + 0.05 || b.y > floorY + 0.05;
    }

    /** Stateless ±1 hash for stable per-segment crack wander. */
    private static double hash(int a, int b) {
        // This is a deterministic sine hash, so the same (a, b) gives the same offset every frame
        // and the cracks don't flicker.
        double s = Math.sin(a * 12.9898 + b * 78.233) * 43758.5453;
        // The fractional part is mapped to the range [-1, 1).
        return (s - Math.floor(s)) * 2.0 - 1.0;
    }

    @Override
    protected void onTick() {
        // Placements are derived from the live body box each tick.
        AABB box = body();
        // The floor is re-sampled every tick. The shield lift, glass landing and ribbon clamps all
        // follow the current ground height.
        floorY = ground().y;
        // The crunch decays by 14% per tick. After the bore sets it to 1, it falls below
        // renderBite's 0.03 cutoff about 24 ticks later.
        bite *= 0.86f;

        if (age == 1) {
            sound(source, SoundEvents.GRINDSTONE_USE, 0.8f, 0.65f);
            sound(source, SoundEvents.COPPER_BULB_TURN_ON, 0.7f, 0.75f);
            sound(source, SoundEvents.SMITHING_TABLE_USE, 0.6f, 0.9f);
        }

        // Rig materialising with a building rotor.
        if (age < beat(SPIN_UP_END)) {
            // The divisor is at least 2, so grow always takes two or more ticks to reach 1.
            grow = Math.min(1f, grow + 1f / Math.max(2, beat(SPIN_UP_END)));
            gatherSelf(0.9f);
            // k runs from 0 toward 1 during spin-up and raises the pitch of the rattle as the
            // rotor builds.
            float k = (float) age / beat(SPIN_UP_END);
            if (age % 2 == 0) {
                sound(source, SoundEvents.CHAIN_HIT, 0.5f, 0.85f + k);
                sound(source, SoundEvents.COPPER_HIT, 0.35f, 1.0f + k * 0.8f);
            }
            // Three sparks climbing the fluting as it spools up.
            for (int i = 0; i < FLUTES; i++) {
                double a = spinAt(age) + i * (Math.PI * 2 / FLUTES);
                Vec3 at = root().add(aroundAim(a).scale(girth() * 1.2));
                mote(at, dir.scale(0.1 + rnd.nextDouble() * 0.08).add(jitter(0.03)), 7 + rnd.nextInt(4),
                        0.05f, FLUTE, STEEL, 0f, 0.93f);
            }
        }

        // Guard blooming up in front of the target.
        if (age == beat(SHIELD_UP)) {
            thrustSelf(0f);
            sound(shieldCenter(), SoundEvents.GLASS_PLACE, 0.9f, 1.25f);
            sound(shieldCenter(), SoundEvents.BEACON_ACTIVATE, 0.55f, 1.6f);
        }
        if (age >= beat(SHIELD_UP) && !shattered) {
            // The guard reaches full size four ticks after it appears.
            shieldUp = Math.min(1f, shieldUp + 0.25f);
        }

        // Pierce the rim.
        boolean inReach = surfaceDist <= lengthAt(age) + targetSize() * 0.6;
        // The drill pierces early if the tip is in reach. Otherwise the fallback forces the pierce
        // two beats before BORE_START, so the hole always exists before boring starts.
        if (!pierced && age >= beat(PIERCE_TICK) && (inReach || age >= Math.max(1, beat(BORE_START) - 2))) {
            pierced = true;
            // The hole is fixed at the tip position on the pierce tick. Later tips do not move it.
            holeAt = root().add(dir.scale(lengthAt(age)));
            sound(holeAt, SoundEvents.GLASS_BREAK, 1f, 0.85f);
            sound(holeAt, SoundEvents.SHIELD_BREAK, 0.9f, 1.1f);
            sound(holeAt, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.7f, 1.4f);
            traumaNear(0.28f, 26);
            // Glass shards scatter from the punched hole.
            for (int i = 0; i < 20; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(holeAt.add(out.scale(shieldRadius() * 0.2)),
                        out.scale(0.14 + rnd.nextDouble() * 0.2).add(dir.scale(0.06)),
                        12 + rnd.nextInt(8), 0.055f, SHIELD_RIM, SHIELD, 0.01f, 0.94f);
            }
        }
        if (pierced && !shattered) {
            // Pierce reaches 1 over the pierce-to-bore-end span (16 ticks at beatScale 1). The
            // divisor is at least 2 so very short casts never divide by zero or jump to 1 at once.
            pierce = Math.min(1f, pierce + 1f / Math.max(2, beat(BORE_END) - beat(PIERCE_TICK)));
        }

        // Dust kicked up by the spin-up, then a hot grinding slurry once the bit is biting.
        if (age >= beat(SPIN_UP_END) && age < beat(BORE_START) && age % 2 == 0) {
            // The dust starts at the user's feet, using the body box sampled at the start of this
            // tick.
            Vec3 feet = new Vec3(box.getCenter().x, box.minY + 0.06, box.getCenter().z);
            puff(feet.add(jitter(0.3)), dir.scale(-0.06).add(0, 0.05, 0), 20 + rnd.nextInt(10),
                    0.28f, 0.045f, GRIT, 0.3f);
            sound(box.getCenter(), SoundEvents.CHAIN_HIT, 0.45f, 1.85f);
        }
        // The bored flag makes the strike and burst run exactly once, even if the beats round to
        // the same tick.
        if (age >= beat(BORE_START) && !bored) {
            bored = true;
            bite = 1f;
            strikeTarget(1.5f, React.CRUMPLE);
            traumaNear(0.7f, 34);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 0.8f);
            sound(impactPoint, SoundEvents.ANVIL_LAND, 0.8f, 1.5f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.6f);
            // A hot slurry burst from the crater.
            for (int i = 0; i < 26; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(dir.scale(-0.3)).normalize();
                mote(impactPoint, out.scale(0.2 + rnd.nextDouble() * 0.3).add(0, 0.06, 0),
                        13 + rnd.nextInt(9), 0.06f, rnd.nextBoolean() ? SHAVING : FLUTE, STEEL,
                        0.02f, 0.94f);
            }
            for (int i = 0; i < 8; i++) {
                puff(impactPoint.add(jitter(0.4)), jitter(0.04).add(0, 0.05, 0),
                        24 + rnd.nextInt(10), 0.32f, 0.05f, GRIT, 0.3f);
            }
        }
        if (age >= beat(BORE_START) && age < beat(BORE_END)) {
            pressTarget(0.9f);
            braceSelf(0.8f);
            // The grinding rasp + metal chatter while it chews the guard.
            if (age % 2 == 0) {
                sound(impactPoint, SoundEvents.CHAIN_HIT, 0.55f, 1.9f);
                sound(impactPoint, SoundEvents.COPPER_HIT, 0.45f, 1.7f + rnd.nextFloat() * 0.25f);
            }
            if (age % 3 == 0) {
                sound(impactPoint, SoundEvents.AXE_SCRAPE, 0.6f, 1.45f);
            }
            // Shavings peeling off the bit.
            for (int i = 0; i < SHAVINGS_PER_TICK && shavings.size() < MAX_SHAVINGS; i++) {
                Shaving s = new Shaving();
                s.born = age;
                s.angle = spinAt(age) + rnd.nextDouble() * Math.PI * 2;
                s.curl = 0.30 + rnd.nextDouble() * 0.22;
                s.spread = 0.055 + rnd.nextDouble() * 0.05;
                s.back = 0.09 + rnd.nextDouble() * 0.07;
                shavings.add(s);
            }
            // Showering sparks off the working bit.
            Vec3 tip = tipAt(age);
            for (int i = 0; i < 2; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(tip.add(out.scale(girth() * 1.4)),
                        out.scale(0.09).add(dir.scale(-0.1)).add(0, 0.03, 0),
                        10 + rnd.nextInt(6), 0.05f, SHAVING, STEEL, 0.004f, 0.94f);
            }
        }

        // Backout — the guard breaks as the bit pulls out.
        if (age >= beat(BORE_END) && !pulled) {
            pulled = true;
            sound(impactPoint, SoundEvents.PISTON_CONTRACT, 0.8f, 0.7f);
            sound(impactPoint, SoundEvents.METAL_BREAK, 0.6f, 0.9f);
        }
        // Shattering is tied to BORE_END, and shattered also freezes shieldUp and pierce at their
        // last values.
        if (age >= beat(BORE_END) && !shattered) {
            shattered = true;
            breakGuard();
            sound(shieldCenter(), SoundEvents.GLASS_BREAK, 1f, 1.15f);
            sound(shieldCenter(), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8f, 1.05f);
            sound(shieldCenter(), SoundEvents.CALCITE_HIT, 0.6f, 1.5f);
            traumaNear(0.2f, 24);
        }
        if (age > beat(BORE_END) && age % 4 == 0) {
            puff(impactPoint.add(jitter(0.3)), new Vec3(0, 0.05, 0), 22 + rnd.nextInt(10), 0.26f, 0.04f, GRIT, 0.24f);
        }

        advanceGlass();
        // Shavings are dropped after SHAVING_LIFE ticks, and new ones are capped at MAX_SHAVINGS.
        // Spawning only happens between BORE_START and BORE_END.
        shavings.removeIf(s -> age - s.born >= SHAVING_LIFE);
    }

    /** Splits the standing guard into falling triangle shards. */
    private void breakGuard() {
        Vec3 c = shieldCenter();
        float r = shieldRadius();
        // A pane with 6 corners splits into 12 triangles: 6 inner fan pieces from the centre and
        // 6 outer pieces bulging past the rim.
        for (int i = 0; i < GLASS_PLATES; i++) {
            // Indices 0-5 give the inner fan pieces and 6-11 the outer ones. Both halves walk the
            // same six edges, and corner + 1 = 6 wraps to corner 0 through the angle.
            int corner = i % SHIELD_SIDES;
            boolean outer = i >= SHIELD_SIDES;
            Vec3 a = shieldCorner(c, corner, r), b = shieldCorner(c, corner + 1, r);
            Vec3 mid = a.add(b).scale(0.5);
            // Inner pieces use the centre, corner a and the edge midpoint. Outer pieces use both
            // corners and the midpoint pushed 12% further out from the centre.
            Vec3 p0 = outer ? a : c, p1 = outer ? b : a.lerp(b, 0.5), p2 = outer ? mid.add(mid.subtract(c).scale(0.12)) : b;
            Vec3 centre = p0.add(p1).add(p2).scale(1.0 / 3.0);
            Glass g = new Glass();
            g.pos = centre;
            // Vertices are stored relative to the centroid, so rot() spins each shard about its
            // own middle.
            g.local = new Vec3[]{p0.subtract(centre), p1.subtract(centre), p2.subtract(centre)};
            Vec3 out = centre.subtract(c);
            // If a centroid coincides with the pane centre, normalize() would fail on a zero
            // vector, so an aim-plane direction indexed by i is used instead.
            out = out.lengthSqr() < 1e-6 ? aroundAim(i) : out.normalize();
            g.vel = out.scale(0.055 + rnd.nextDouble() * 0.06).add(dir.scale(0.03)).add(0, -0.02, 0);
            g.tumble = aroundAim(rnd.nextDouble() * Math.PI * 2);
            g.spin = (rnd.nextDouble() - 0.5) * 0.36;
            glass.add(g);
        }
    }

    private void advanceGlass() {
        for (Glass g : glass) {
            // Gravity of 0.028 per tick is added before the 3% drag is applied.
            g.vel = g.vel.add(0, -0.028, 0).scale(0.97);
            Vec3 next = g.pos.add(g.vel);
            // Shards land 0.08 above the floor. They lose vertical speed, half their sliding speed
            // and 45% of their spin each time they touch down.
            if (next.y < floorY + 0.08) {
                next = new Vec3(next.x, floorY + 0.08, next.z);
                g.vel = new Vec3(g.vel.x * 0.5, 0, g.vel.z * 0.5);
                g.spin *= 0.55;
            }
            g.pos = next;
            g.turned += g.spin;
            g.age++;
        }
    }

    /** Rodrigues rotation of point {@code p} about unit axis {@code n}. */
    private static Vec3 rot(Vec3 p, Vec3 n, double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return p.scale(c).add(n.cross(p).scale(s)).add(n.scale(n.dot(p) * (1 - c)));
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 tip = tipAt(t);
        renderDrill(buffer, cam, t);
        renderGuard(buffer, cam, camLeft, camUp, t);
        renderShavings(buffer, cam, camLeft, camUp, t, tip);
        renderBite(buffer, cam, camLeft, camUp, t, tip);
    }

    /** The drill rig itself: steel body, three rifled flutes winding toward a glowing bit. */
    private void renderDrill(VertexConsumer buffer, Vec3 cam, float t) {
        float len = lengthAt(t);
        // Nothing is drawn until the rig has started growing, or once the drill has fully
        // retracted.
        if (len <= 0.05f || grow <= 0.02f) {
            return;
        }
        // The alpha fades the rig in as grow rises and follows the overall fade.
        float alpha = grow * fade;
        if (alpha <= 0.02f) {
            return;
        }
        Vec3 root = root();
        float g = girth();

        // Body — tapered cone segments shading from deep steel at the root to bright toward the bit.
        for (int i = 0; i < CONE_SEGMENTS; i++) {
            float k0 = i / (float) CONE_SEGMENTS, k1 = (i + 1) / (float) CONE_SEGMENTS;
            Vec3 a = root.add(dir.scale(len * k0)), b = root.add(dir.scale(len * k1));
            int lit = FxGeometry.lerpColor(STEEL_DEEP, STEEL, k0);
            FxGeometry.cylinder(buffer, cam, a, b, g * taper(k0), g * taper(k1), CONE_SIDES,
                    lit, FxGeometry.lerpColor(STEEL, FLUTE, k1), 0.75f * alpha, 0.85f * alpha);
        }
        // Rifled flutes spiralling down the body, brighter toward the glowing bit.
        double spin = spinAt(t);
        for (int f = 0; f < FLUTES; f++) {
            double offset = f * (Math.PI * 2 / FLUTES);
            Vec3 prev = null;
            for (int p = 0; p < FLUTE_POINTS; p++) {
                float k = p / (float) (FLUTE_POINTS - 1);
                double ang = spin + offset + k * FLUTE_TURNS * Math.PI * 2;
                Vec3 at = root.add(dir.scale(len * k))
                        .add(aroundAim(ang).scale(g * taper(k) * 1.06));
                if (prev != null) {
                    float hot = 0.55f + 0.45f * k;
                    FxGeometry.cylinder(buffer, cam, prev, at, g * 0.10f, g * 0.07f, 4,
                            FLUTE, SHAVING, 0.9f * alpha * hot, 0.6f * alpha * hot);
                }
                prev = at;
            }
        }
        // Glowing diamond bit.
        Vec3 tip = tipAt(t);
        FxGeometry.sphereBand(buffer, cam, tip, dir, g * 0.34f, (float) (-Math.PI / 2),
                (float) (Math.PI / 2), 3, 8, SHAVING, FLUTE, 0.5f * alpha, 0.9f * alpha);
        // Collar disc near the root.
        FxGeometry.disc(buffer, cam, root.add(dir.scale(len * 0.05)), dir, g * 1.25f, 8,
                FLUTE, STEEL_DEEP, 0.35f * alpha, 0f);
    }

    /** The shield pane: a crystal polygon that blooms up, holes when the drill pierces it and
     * cracks outward from the hole; hidden once {@link #breakGuard} has shattered it. */
    private void renderGuard(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The pane stops drawing the moment it shatters. From then on only the glass shards in
        // renderDark show it.
        if (shieldUp <= 0.02f || shattered) {
            return;
        }
        Vec3 c = shieldCenter();
        float r = shieldRadius() * shieldUp;
        float alpha = shieldUp * fade;
        // The hole radius grows from 14% to 42% of the pane radius as pierce goes from 0 to 1.
        float hole = r * (0.14f + 0.28f * pierce);

        // The pane face — filled disc while intact, an annulus once the tip has punched it.
        if (pierce <= 0.02f) {
            FxGeometry.disc(buffer, cam, c, dir, r, SHIELD_SIDES, SHIELD, SHIELD_DEEP,
                    0.16f * alpha, 0.08f * alpha);
        } else {
            for (int i = 0; i < SHIELD_SIDES; i++) {
                Vec3 o0 = shieldCorner(c, i, r), o1 = shieldCorner(c, i + 1, r);
                if (!aboveFloor(o0, o1)) {
                    continue;
                }
                Vec3 i0 = shieldCorner(c, i, hole), i1 = shieldCorner(c, i + 1, hole);
                FxGeometry.quadShaded(buffer, cam,
                        i0.x, i0.y, i0.z, SHIELD_DEEP, 0.16f * alpha,
                        i1.x, i1.y, i1.z, SHIELD_DEEP, 0.16f * alpha,
                        o1.x, o1.y, o1.z, SHIELD, 0.16f * alpha,
                        o0.x, o0.y, o0.z, SHIELD, 0.16f * alpha);
            }
        }
        // Bright frame + inner facet ring.
        for (int i = 0; i < SHIELD_SIDES; i++) {
            Vec3 a = shieldCorner(c, i, r), b = shieldCorner(c, i + 1, r);
            if (aboveFloor(a, b)) {
                FxGeometry.cylinder(buffer, cam, a, b, r * 0.045f, r * 0.045f, 4,
                        SHIELD_RIM, SHIELD, 0.85f * alpha, 0.6f * alpha);
            }
            Vec3 ia = shieldCorner(c, i, r * 0.66f), ib = shieldCorner(c, i + 1, r * 0.66f);
            if (aboveFloor(ia, ib)) {
                FxGeometry.cylinder(buffer, cam, ia, ib, r * 0.022f, r * 0.022f, 4,
                        SHIELD, SHIELD_DEEP, 0.5f * alpha, 0.3f * alpha);
            }
        }
        if (pierce <= 0.02f) {
            return;
        }
        // The punched hole's rim, glasslike.
        Vec3 prev = c.add(aroundAim(0).scale(hole));
        for (int i = 1; i <= 12; i++) {
            Vec3 next = c.add(aroundAim(2.0 * Math.PI / 12 * i).scale(hole));
            if (aboveFloor(prev, next)) {
                FxGeometry.cylinder(buffer, cam, prev, next, r * 0.03f, r * 0.03f, 4,
                        SHIELD_RIM, SHIELD, 0.95f * alpha, 0.55f * alpha);
            }
            prev = next;
        }
        // Stress cracks racing outward from the hole.
        for (int k = 0; k < CRACKS; k++) {
            double base = 2.0 * Math.PI / CRACKS * k + hash(k, 0) * 0.25;
            Vec3 from = c.add(aroundAim(base).scale(hole));
            for (int j = 1; j <= CRACK_JOINTS; j++) {
                float f0 = j / (float) CRACK_JOINTS;
                double ang = base + hash(k, j) * 0.3;
                // The cracks lengthen with pierce, reaching the rim only when pierce is 1.
                Vec3 to = c.add(aroundAim(ang).scale(hole + (r - hole) * f0 * pierce));
                if (aboveFloor(from, to)) {
                    FxGeometry.segment(buffer, cam, camLeft, camUp, from, to,
                            r * 0.035f * (1f - f0 * 0.5f), SHIELD_RIM, 0.8f * alpha * (1f - f0 * 0.4f));
                }
                from = to;
            }
        }
    }

    /** Paper-curl shavings peeling off the bit as it bores. */
    private void renderShavings(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, Vec3 tip) {
        if (shavings.isEmpty()) {
            return;
        }
        float g = girth();
        // This array is reused for every shaving, and every entry is rewritten before each ribbon
        // call.
        Vec3[] pts = new Vec3[SHAVING_POINTS];
        for (Shaving s : shavings) {
            float life = (t - s.born) / (float) SHAVING_LIFE;
            // A shaving born this tick has life 0 until partial ticks advance, so it is skipped
            // rather than drawn collapsed at the tip.
            if (life <= 0f || life >= 1f) {
                continue;
            }
            for (int p = 0; p < SHAVING_POINTS; p++) {
                // Each later point trails 0.7 tick behind the one before, which spreads the ribbon
                // into a curl. Clamping at 0 stacks the not-yet-grown points on the head.
                float back = t - s.born - p * 0.7f;
                if (back < 0f) {
                    back = 0f;
                }
                double ang = s.angle + s.curl * back;
                double rad = g * (0.9 + s.spread * back * 3.0);
                pts[p] = tip.add(aroundAim(ang).scale(rad)).subtract(dir.scale(s.back * back));
            }
            float a = (1f - life) * fade;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, g * 0.26f, g * 0.05f,
                    SHAVING, FLUTE, 0.8f * a, 0f);
        }
    }

    /** The grinding crunch at the boring point: churning ribbons wound back along the bore axis. */
    private void renderBite(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, Vec3 tip) {
        if (bite <= 0.03f) {
            return;
        }
        float open = 1f - bite;
        float a = bite * fade;
        float g = girth();
        double len = targetSize() * 1.2;
        double spin = spinAt(t);
        Vec3[] pts = new Vec3[CURL_POINTS];
        // Churning grinding ribbons winding into the body along the bore axis.
        for (int c = 0; c < BACK_CURLS; c++) {
            double base = spin * 0.5 + c * (Math.PI / 6);
            // Even and odd ribbons wind in opposite directions, 2.2 turns each.
            double turn = (c % 2 == 0 ? 1 : -1) * 2.2 * Math.PI;
            for (int p = 0; p < pts.length; p++) {
                float k = p / (float) (pts.length - 1);
                double ang = base + turn * k;
                // As the bite decays, open grows toward 1 and the ribbons flare wider at the far
                // end, up to g * 4.55 instead of g * 2.35.
                double rad = g * (0.55 + (1.8 + open * 2.2) * k);
                Vec3 at = tip.subtract(dir.scale(len * k)).add(aroundAim(ang).scale(rad));
                // Ribbon points are kept 0.06 above the floor so the churn never sinks into the
                // ground.
                pts[p] = new Vec3(at.x, Math.max(floorY + 0.06, at.y), at.z);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, g * 0.32f, g * 0.06f,
                    FLUTE, SHAVING, 0.9f * a, 0f);
        }
        // Expanding ring on the ground under the bite.
        Vec3 gr = ground();
        FxGeometry.ring(buffer, cam, gr.x, gr.y + 0.05, gr.z, (float) (targetSize() * (0.6 + open * 2.2)),
                0.3f, STEEL, 0.35f * a, 26);
    }

    /** Tumbling guard shards, drawn through the fog buffer. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (glass.isEmpty()) {
            return;
        }
        for (Glass g : glass) {
            // Shards fade over the backout window, but over no fewer than 6 ticks, so they never
            // vanish instantly on short casts.
            float life = Math.max(0f, 1f - g.age / (float) Math.max(6, beat(MOVE_END) - beat(BORE_END)));
            if (life <= 0.02f) {
                continue;
            }
            // The tumble is extrapolated by the partial tick (t - age) so rotation stays smooth
            // between ticks.
            double turn = g.turned + g.spin * Math.max(0f, t - age);
            Vec3 p0 = g.pos.add(rot(g.local[0], g.tumble, turn));
            Vec3 p1 = g.pos.add(rot(g.local[1], g.tumble, turn));
            Vec3 p2 = g.pos.add(rot(g.local[2], g.tumble, turn));
            float a = 0.55f * life * fade;
            // The fourth vertex repeats p2, so this quad draws the triangular shard.
            FxGeometry.quadShaded(fog, cam, p0.x, p0.y, p0.z, SHIELD_DEEP, a,
                    p1.x, p1.y, p1.z, SHIELD, a * 0.8f, p2.x, p2.y, p2.z, SHIELD_DEEP, a,
                    p2.x, p2.y, p2.z, SHIELD_DEEP, a);
            FxGeometry.segment(fog, cam, camLeft, camUp, p0, p1, (float) (shieldRadius() * 0.03),
                    SHIELD_RIM, 0.5f * life * fade);
        }
    }
}
