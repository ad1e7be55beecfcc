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
 * <b>Iceburn.</b> An icy tidal wall rolls in: a frontal sweep front rolls out from the
 * caster across the ground, rears up and crests with a frosty lip, then breaks over the
 * target and freezes it. Where the front passes it leaves ground track marks. Once
 * engulfed, the target is locked inside a frozen shell that sprouts jagged crust spikes,
 * which later crack, shed shards and fall away.
 *
 * <p>Geometry: the moving wall is a ribbon stamped along the sweep front with a row
 * of curling crest tongues; the track is a sparse scatter of ground rings with small
 * spurs; the crust is shard spikes on the target body that shrink away once cracked.</p>
 */
final class IceBurnFx extends AbstractMoveFx {

    // Palette — white-cold -> rime blue -> cold blue-purple flame -> deep blue.
    private static final int WHITE = 0xFFF4FEFF;
    private static final int RIME = 0xFFD8F4FF;
    private static final int COLD_FLAME = 0xFF89DCFF;
    private static final int DEEP_BLUE = 0xFF1E5AA8;
    private static final int SHADOW_BLUE = 0xFF10305C;
    private static final int MIST = 0xFF8BA3B0;

    // 58-tick nominal timeline (push (mouth) -> roll -> engulf -> linger)
    private static final int NOMINAL = 58;
    private static final int MOUTH_END = 12;
    private static final int ROLL_END = 32;
    private static final int ENGULF_END = 44;

    private static final int PANELS = 18;     // frontal-wall ribbon panels
    private static final int CREST_TONGUES = 15; // curl tongues along the crest
    private static final int MAX_TRACKS = 22; // ground track marks
    private static final int MAX_CRUST = 12;  // jagged crust spikes
    private static final int MAX_SHED = 12;   // shed shard pieces
    private static final int TRACK_SPURS = 2; // spurs per drawn track
    private static final int SHED_LIFE = 18;  // ticks a shed shard lives

    private static final double OVERRUN = 1.35; // wall overshoots the target

    /** One track mark laid by the rolling front. */
    private static final class Track {
        Vec3 at;         // ground point
        int born;
        float radius;
        Vec3[] spurBase = new Vec3[TRACK_SPURS];
        Vec3[] spurLean = new Vec3[TRACK_SPURS];
        float[] spurLen = new float[TRACK_SPURS];
    }

    /** One crust spike sprouting from the frozen shell. */
    private static final class Crust {
        double angle;    // around the body, horizontal plane
        double height;   // height fraction on the body (0..1)
        Vec3 out;        // outward growth direction
        float length;
        float width;
        int born;
        int cracked = -1; // tick it cracked & shed
    }

    /** A falling shard broken off the crust. */
    private static final class Shed {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 axis;
        float len;
        float width;
        int born;
    }

    private final List<Track> tracks = new ArrayList<>();
    private final List<Crust> crust = new ArrayList<>();
    private final List<Shed> shed = new ArrayList<>();

    private final double fieldY;        // ground height under the target
    private final double frontWidth;    // sweep front lateral width
    private final int mouthEnd;
    private final int rollEnd;
    private final int engulfEnd;

    private float wall;    // 0..1 frontal wall presence
    private float freeze;  // 0..1 frozen-shell weight
    private boolean engulfed; // the one-shot engulf already fired

    IceBurnFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.fieldY = targetBox.minY;
        this.frontWidth = Math.min(40.0, Math.max(14.0, surfaceDist * 1.8));
        this.mouthEnd = beat(MOUTH_END);
        // Each later stage is forced to stay at least a few ticks past the previous one, so short
        // durations still give the roll 8 ticks and the engulf 6. For example, a 20-tick duration
        // scales the stage ends to 4, 11 and 15, which are raised to 4, 12 and 18.
        this.rollEnd = Math.max(mouthEnd + 8, beat(ROLL_END));
        this.engulfEnd = Math.max(rollEnd + 6, beat(ENGULF_END));
    }

    private int beat(int nominal) {
        // This scales a nominal tick on the 58-tick timeline to the real duration and never
        // returns less than 1. For example, 12 at a duration of 29 becomes round(6.0), which is 6.
        return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    private Vec3 lateral() {
        Vec3 l = new Vec3(-dir.z, 0, dir.x);
        // When dir is vertical or zero the horizontal perpendicular collapses, so a fixed x axis
        // stands in to keep the front from becoming NaN.
        return l.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : l.normalize();
    }

    /** Front travel fraction (0 launch, 1 at the target, overshoots slightly). */
    private float travel(float t) {
        if (t <= mouthEnd) return 0.04f;
        // The front sits at 4% during the mouth stage, then rises linearly and is capped at
        // OVERRUN, so it ends about 35% past the target. The max(1, ...) guards against a
        // zero-length roll.
        return Math.min((float) OVERRUN, (t - mouthEnd) / Math.max(1, rollEnd - mouthEnd));
    }

    /** Wall height by stage: low lip growing to rear-up. */
    private float wallHeight(float t) {
        double body = Math.max(1.2, targetBox.getYsize());
        // The height starts at 0.35 times the body height and reaches 2.2 times it over 8 ticks
        // after the mouth stage. The body height is floored at 3.2, so a 1.8-tall target gives a
        // wall that grows from 1.12 to 7.04.
        return (float) (Math.max(3.2, body) * (0.35 + 1.85 * clamp01((t - mouthEnd) / 8f)));
    }

    /**
     * Point on the moving wall's leading face. {@code k} is lateral position (-1..1).
     * The face bows so the middle leads, like a little ice tsunami.
     */
    private Vec3 frontPoint(double k, float t) {
        Vec3 lat = lateral();
        double along = surfaceDist * travel(t);
        // The bow is parabolic in k. It is largest at the centre (k = 0) and zero at the edges (k
        // = ±1), so the middle of the face leads.
        double bow = (1.0 - k * k) * Math.max(1.2, frontWidth * 0.16);
        Vec3 base = new Vec3(source.x, fieldY + 0.05, source.z);
        return base.add(dir.scale(along + bow)).add(lat.scale(k * frontWidth * 0.5));
    }

    /** Lay a track mark where the front is currently rolling. */
    private void layTrack(float t) {
        if (tracks.size() >= MAX_TRACKS) return;
        Track tr = new Track();
        // This samples k in -0.8..0.8, keeping tracks off the outermost edges of the front. The
        // mark is stepped back 0.4 so it lies behind the leading face.
        double k = (rnd.nextDouble() - 0.5) * 1.6;
        tr.at = frontPoint(k, t).subtract(dir.scale(0.4));
        tr.born = age;
        tr.radius = (float) ((0.6 + rnd.nextDouble() * 0.8) * Math.max(1.0, frontWidth / 8.0));
        for (int i = 0; i < TRACK_SPURS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            tr.spurBase[i] = tr.at.add(Math.cos(a) * tr.radius * 0.7, 0.02, Math.sin(a) * tr.radius * 0.7);
            tr.spurLean[i] = new Vec3(Math.cos(a) * 0.4, 1.0, Math.sin(a) * 0.4).normalize();
            tr.spurLen[i] = (float) (0.28 + rnd.nextDouble() * 0.34);
        }
        tracks.add(tr);
    }

    /** Lock a crust spike onto the frozen shell. */
    private void lockCrust() {
        if (crust.size() >= MAX_CRUST) return;
        Crust c = new Crust();
        // This is the bearing pointing back toward the caster. Spikes spread ±1.5 rad around it,
        // so the crust mostly faces the side the wave came from.
        double windward = Math.atan2(-dir.z, -dir.x);
        c.angle = windward + (rnd.nextDouble() - 0.5) * 3.0;
        c.height = 0.2 + rnd.nextDouble() * 0.68;
        // The vertical term falls in -0.21..0.49, which biases spikes slightly upward before
        // normalizing.
        c.out = new Vec3(Math.cos(c.angle), (rnd.nextDouble() - 0.3) * 0.7, Math.sin(c.angle)).normalize();
        c.length = (float) (Math.max(0.5, targetBox.getSize()) * (0.22 + rnd.nextDouble() * 0.26));
        c.width = (float) (0.06 + rnd.nextDouble() * 0.05);
        c.born = age;
        crust.add(c);
    }

    /** Base point of a crust spike on the frozen body surface. */
    private Vec3 crustBase(Crust c) {
        return new Vec3(
                targetCenter.x + Math.cos(c.angle) * targetBox.getXsize() * 0.48,
                targetBox.minY + c.height * targetBox.getYsize(),
                targetCenter.z + Math.sin(c.angle) * targetBox.getZsize() * 0.48);
    }

    @Override
    protected void onTick() {
        // The stages are if/return blocks in time order. Each block returns, so a single tick runs
        // exactly one stage.
        if (age <= mouthEnd) {
            wall = Math.min(1f, wall + 1f / Math.max(1, mouthEnd));
            // This block is keyed to age 1, so it only fires if ticking starts at age 1.
            if (age == 1) {
                channelSelf(mouthEnd + 6f);
                sound(source, SoundEvents.FIRE_EXTINGUISH, 1f, 0.5f);
                sound(source, SoundEvents.POWDER_SNOW_BREAK, 0.8f, 0.6f);
                sound(source, SoundEvents.BREEZE_INHALE, 0.7f, 0.7f);
            }
            braceSelf(0.7f);
            if (age % 3 == 0) {
                sound(frontPoint(0, age), SoundEvents.FIRE_EXTINGUISH, 0.45f, 1.2f + rnd.nextFloat() * 0.3f);
            }
            // tight ground mist gathering at the front
            for (int i = 0; i < 3; i++) {
                Vec3 at = frontPoint((rnd.nextDouble() - 0.5) * 1.8, age);
                mote(at, new Vec3(0.0, 0.1 + rnd.nextDouble() * 0.06, 0.0).add(dir.scale(0.03)),
                        11 + rnd.nextInt(6), 0.06f, rnd.nextBoolean() ? WHITE : COLD_FLAME, DEEP_BLUE,
                        -0.005f, 0.96f);
            }
            return;
        }
        if (age <= rollEnd) {
            wall = 1f;
            braceSelf(0.9f);
            pressTarget(0.4f);
            if (age == mouthEnd + 1) {
                sound(frontPoint(0, age), SoundEvents.FIRE_EXTINGUISH, 1f, 0.45f);
                sound(frontPoint(0, age), SoundEvents.BREEZE_SHOOT, 0.9f, 0.55f);
                sound(frontPoint(0, age), SoundEvents.GLASS_PLACE, 0.7f, 0.5f);
                traumaNear(0.22f, 26);
            }
            if (age % 2 == 0) {
                layTrack(age);
            }
            if (age % 3 == 0) {
                sound(frontPoint(0, age), SoundEvents.FIRE_EXTINGUISH, 0.55f, 0.9f + rnd.nextFloat() * 0.4f);
                sound(frontPoint(0, age), SoundEvents.POWDER_SNOW_BREAK, 0.35f, 1.3f);
            }
            // ice shards + crest mist climbing the wall
            for (int i = 0; i < 6; i++) {
                Vec3 at = frontPoint((rnd.nextDouble() - 0.5) * 2.0, age)
                        .add(0, rnd.nextDouble() * wallHeight(age), 0);
                mote(at, dir.scale(0.10).add(0.0, 0.08 + rnd.nextDouble() * 0.06, 0.0).add(jitter(0.03)),
                        12 + rnd.nextInt(6), 0.06f, WHITE, COLD_FLAME, -0.004f, 0.96f);
            }
            if (age % 2 == 0) {
                puff(frontPoint((rnd.nextDouble() - 0.5) * 1.6, age).add(0, 0.2, 0),
                        dir.scale(0.04).add(0.0, 0.02, 0.0), 26 + rnd.nextInt(12), 0.5f, 0.05f, MIST, 0.26f);
            }
            traumaNear(0.05f, 22);
            return;
        }
        if (age <= engulfEnd) {
            // The engulf burst is one-shot. The flag keeps the sounds, strike and particle burst
            // from repeating on every engulf tick.
            if (!engulfed) {
                // the wall breaks over the target and freezes it
                engulfed = true;
                // Freeze jumps to 1 and then decays by 0.9 each tick here, and by 0.88 each tick
                // while lingering. drawFreeze stops drawing once it falls to 0.03 or below.
                freeze = 1f;
                sound(impactPoint, SoundEvents.FIRE_EXTINGUISH, 1f, 0.42f);
                sound(impactPoint, SoundEvents.PLAYER_HURT_FREEZE, 1f, 0.6f);
                sound(impactPoint, SoundEvents.GLASS_PLACE, 0.9f, 0.5f);
                sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 1.5f);
                traumaNear(0.85f, 34);
                strikeTarget(1.6f, React.FREEZE);
                for (int i = 0; i < 28; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5)).normalize();
                    mote(onTargetBody(), out.scale(0.18 + rnd.nextDouble() * 0.28).add(dir.scale(0.12)).add(0, 0.1, 0),
                            16 + rnd.nextInt(12), 0.07f, rnd.nextBoolean() ? WHITE : RIME, COLD_FLAME, 0.012f, 0.96f);
                }
                for (int i = 0; i < 10; i++) {
                    puff(onTargetBody(), dir.scale(0.05).add(0, 0.04, 0), 30 + rnd.nextInt(14), 0.48f, 0.05f,
                            MIST, 0.32f);
                }
            }
            if (age % 2 == 0) {
                lockCrust();
            }
            if (age % 2 == 0) {
                layTrack(age);
            }
            if (age % 4 == 0) {
                sound(impactPoint, SoundEvents.GLASS_PLACE, 0.4f, 1.3f + rnd.nextFloat() * 0.4f);
                mote(onTargetBody(), jitter(0.05).add(0, 0.05, 0), 12, 0.055f, RIME, WHITE,
                        -0.003f, 0.96f);
            }
            wall = 1f; // the wall stays up around the target while it is engulfed
            freeze *= 0.9f;
            return;
        }
        // linger: the crust cracks off piece by piece, the wall withdraws
        wall *= 0.86f;
        // Every other tick, only the first uncracked spike cracks, because of the break below.
        // Twelve spikes therefore take up to 24 ticks to clear.
        if (age % 2 == 0) {
            for (Crust c : crust) {
                if (c.cracked < 0) {
                    c.cracked = age;
                    sound(crustBase(c), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.4f, 1.2f + rnd.nextFloat() * 0.6f);
                    for (int k = 0; k < 3; k++) {
                        mote(crustBase(c).add(c.out.scale(c.length)),
                                c.out.scale(0.08).add(jitter(0.04)).add(0, -0.02, 0),
                                16, 0.05f, RIME, COLD_FLAME, 0.014f, 0.97f);
                    }
                    shedPiece(c);
                    break;
                }
            }
        }
        advanceShed();
        if (age % 5 == 0) {
            puff(ground().add(jitter(1.4)).add(0, 0.12, 0), dir.scale(-0.02).add(0, 0.01, 0),
                    28, 0.40f, 0.035f, MIST, 0.18f);
            sound(ground(), SoundEvents.FIRE_EXTINGUISH, 0.25f, 1.5f);
        }
        freeze *= 0.88f;
    }

    private void shedPiece(Crust c) {
        // Once the shed list is full, a cracked spike still shrinks away but sheds no falling
        // piece.
        if (shed.size() >= MAX_SHED) return;
        Shed s = new Shed();
        s.pos = crustBase(c).add(c.out.scale(c.length * 0.5));
        s.prev = s.pos;
        s.vel = c.out.scale(0.05 + rnd.nextDouble() * 0.04).add(0, -0.02, 0);
        s.axis = c.out.add(jitter(0.5)).normalize();
        s.len = c.length * 0.8f;
        s.width = c.width;
        s.born = age;
        shed.add(s);
    }

    private void advanceShed() {
        Iterator<Shed> it = shed.iterator();
        while (it.hasNext()) {
            Shed s = it.next();
            // The previous position is kept so that drawShed can interpolate between ticks.
            s.prev = s.pos;
            s.vel = s.vel.add(0, -0.022, 0).scale(0.97);
            s.pos = s.pos.add(s.vel);
            // A shard is dropped once it nears the ground or outlives SHED_LIFE, whichever comes
            // first.
            if (s.pos.y < fieldY + 0.3 || age - s.born >= SHED_LIFE) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTicks) {
        // The lane is drawn first and the freeze last, so the pulse overlays the wall and crust.
        drawLane(buffer, cam, partialTicks);
        drawWall(buffer, cam, camLeft, camUp, partialTicks);
        drawCrust(buffer, cam, partialTicks);
        drawShed(buffer, cam, partialTicks);
        drawFreeze(buffer, cam, camLeft, camUp, partialTicks);
    }

    private void drawShed(VertexConsumer buffer, Vec3 cam, float partialTicks) {
        // Render callers pass an absolute tick here, so subtracting age leaves the fraction of the
        // current tick, clamped to 0..1 and used to lerp each shard from prev to pos.
        float pt = Math.max(0.0f, Math.min(1.0f, partialTicks - age));
        for (Shed s : shed) {
            // The same absolute tick measures shard age, so left falls from 1 to 0 across
            // SHED_LIFE ticks, matching the tick-side removal in advanceShed.
            float left = 1f - (partialTicks - s.born) / (float) SHED_LIFE;
            if (left <= 0) continue;
            Vec3 at = s.prev.lerp(s.pos, pt);
            FxGeometry.shard(buffer, cam, at, at.add(s.axis.scale(s.len)), s.width,
                    DEEP_BLUE, WHITE, 0.85f * left * fade);
        }
    }

    private void drawWall(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Below this threshold the withdrawing wall counts as gone. The decay of 0.86 per tick
        // takes about 23 ticks to get there from 1.
        if (wall <= 0.03f) return;
        float a = wall * fade;
        float h = wallHeight(t);

        // leading face, banded so it reads vertically as the wave height climbs
        Vec3[] crest = new Vec3[PANELS + 1];
        for (int i = 0; i <= PANELS; i++) {
            // This maps panel index 0..PANELS onto k in -1..1. PANELS + 1 crest points are made so
            // that the ribbon spans every panel edge.
            double k = i / (double) PANELS * 2.0 - 1.0;
            Vec3 foot = frontPoint(k, t);
            crest[i] = foot.add(0.0, h, 0.0);
            if (i < PANELS) {
                Vec3 next = frontPoint((i + 1) / (double) PANELS * 2.0 - 1.0, t);
                FxGeometry.wall(buffer, cam, foot, next, h, DEEP_BLUE, COLD_FLAME, 0.34f * a, 0.10f * a);
                // lower inner band in brighter teal
                FxGeometry.wall(buffer, cam, foot.add(dir.scale(0.25)), next.add(dir.scale(0.25)),
                        h * 0.72f, COLD_FLAME, WHITE, 0.26f * a, 0.08f * a);
            }
        }

        // bright scalloped crest lip
        float crestWidth = (float) (frontWidth * 0.035);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, crest, crestWidth, crestWidth, WHITE, RIME,
                0.75f * a, 0.55f * a);

        // curl tongues rolling forward off the crest
        for (int i = 0; i < CREST_TONGUES; i++) {
            // The half-step offset centres each tongue within its slice, so no tongue sits exactly
            // on an edge.
            double k = (i + 0.5) / (double) CREST_TONGUES * 2.0 - 1.0;
            Vec3 at = frontPoint(k, t).add(0, h * 0.55, 0);
            Vec3 rise = dir.scale(0.85).add(0, 0.7, 0).normalize();
            float len = h * (0.55f + 0.35f * (float) Math.abs(Math.sin(t * 0.22 + i)));
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, rise, len,
                    (float) (frontWidth * 0.045), DEEP_BLUE, WHITE, 0.85f * a, (float) (t * 0.55 + i));
        }
    }

    private void drawLane(VertexConsumer buffer, Vec3 cam, float partialTicks) {
        for (Track tr : tracks) {
            // A track's spurs grow over 5 ticks, and the mark fades out fully after 40 ticks.
            float k = clamp01((partialTicks - tr.born) / 5f);
            float dull = Math.max(0f, 1f - (partialTicks - tr.born) / 40f);
            if (dull <= 0) continue;
            FxGeometry.ring(buffer, cam, tr.at.x, tr.at.y, tr.at.z,
                    tr.radius * (0.7f + 0.5f * k), 0.22f, RIME, 0.26f * dull * fade, 16);
            for (int i = 0; i < TRACK_SPURS; i++) {
                Vec3 base = tr.spurBase[i];
                Vec3 tip = base.add(tr.spurLean[i].scale(tr.spurLen[i] * k));
                FxGeometry.shard(buffer, cam, base, tip, 0.055f * k, DEEP_BLUE, WHITE, 0.75f * dull * fade);
            }
        }
    }

    private void drawCrust(VertexConsumer buffer, Vec3 cam, float partialTicks) {
        for (Crust c : crust) {
            float grown = clamp01((partialTicks - c.born) / 4f);
            if (grown <= 0) continue;
            // Once cracked, a spike shrinks to nothing over 8 ticks. Until then it stays at full
            // size.
            float shrink = c.cracked < 0 ? 1f : Math.max(0f, 1f - (partialTicks - c.cracked) / 8f);
            if (shrink <= 0) continue;
            Vec3 base = crustBase(c);
            Vec3 tip = base.add(c.out.scale(c.length * grown * shrink));
            FxGeometry.shard(buffer, cam, base, tip, c.width * grown * shrink, DEEP_BLUE, WHITE, 0.85f * fade);
            // a brighter inner splinter
            FxGeometry.shard(buffer, cam, base, tip.subtract(c.out.scale(c.length * 0.2 * grown)),
                    c.width * 0.4f * grown, RIME, WHITE, 0.9f * fade);
        }
    }

    private void drawFreeze(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            float partialTicks) {
        if (freeze <= 0.03f) return;
        float a = freeze * fade;
        // Spread grows as freeze decays, so the rings widen while they fade.
        float spread = 1f - freeze; // rings expand as the freeze recedes
        float r = (float) Math.max(0.9, targetBox.getSize() * 0.8);
        // burst disc at the shell
        FxGeometry.disc(buffer, cam, impactPoint.subtract(dir.scale(0.1)), dir,
                r * (0.9f + spread * 2.2f), 20, WHITE, COLD_FLAME, 0.55f * a, 0f);
        // freeze pulse ring round the victim + a ground frost ring
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter, r * (1f + spread * 3.4f),
                r * 0.14f, RIME, 0.45f * a, 28);
        Vec3 g = ground();
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, r * (1.1f + spread * 3.0f), r * 0.26f,
                COLD_FLAME, 0.4f * a, 28);
    }

    // dark backing band just behind the wall's leading face
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTicks) {
        // This cutoff is slightly higher than the one drawWall uses, so the dark band disappears
        // before the bright face does.
        if (wall <= 0.04f) return;
        float h = wallHeight(partialTicks);
        for (int i = 0; i < PANELS; i++) {
            double k0 = i / (double) PANELS * 2.0 - 1.0;
            double k1 = (i + 1) / (double) PANELS * 2.0 - 1.0;
            Vec3 a = frontPoint(k0, partialTicks).subtract(dir.scale(0.45));
            Vec3 b = frontPoint(k1, partialTicks).subtract(dir.scale(0.45));
            FxGeometry.wall(fog, cam, a, b, h * 0.85f,
                    SHADOW_BLUE, MIST, 0.30f * wall * fade, 0.05f * wall * fade);
        }
    }
}
