package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxEngine;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.PokemonRig;
import com.telvivel.mod.rig.RigGestures;
import com.telvivel.mod.rig.RigPose;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Flamethrower effect: a widening cone of flame packets from the attacker's mouth to the target,
 * with embers, smoke, impact splashes and flames licking up the target's body while it burns.
 * On a miss the stream is steered to a phantom box beside the target instead.
 */
final class FlamethrowerFx implements MoveFx {
    private static final int WHITE_HOT = 0xFFFFF6D8;
    private static final int YELLOW = 0xFFFFC63C;
    private static final int ORANGE = 0xFFFF7A1E;
    private static final int DEEP = 0xFFE1350C;
    private static final int RIM_RED = 0xFF9E1B06;
    private static final int SMOKE_DARK = 0xFF332C25;
    private static final int SMOKE_LIGHT = 0xFF5C534A;

    // --- Timeline: ignite -> stream -> peak trauma -> burn-out -------------------------------
    private static final int IGNITE_TICKS = 4;
    private static final int BURN_TAIL = 22;

    /** Length of the peak flash after the stream ends. */
    private static final int PEAK_FLASH_TICKS = 8;

    /** Cone geometry: mouth radius, throat radius, outer sheath factor. */
    private static final float CONE_MOUTH = 0.10F;
    private static final float CONE_THROAT = 0.40F;
    private static final float CONE_SHEATH = 1.80F;
    private static final float HALF_PI = (float) Math.PI / 2F;

    private static final int MAX_PACKETS = 48;
    private static final int MAX_EMBERS = 40;
    private static final int MAX_SMOKE = 80;
    private static final int MAX_SPLASH = 24;
    private static final int MAX_BODY_FLAMES = 46;
    private static final int RIM_LICKS = 5;

    private static final class Packet {
        Vec3 pos, prev, vel;
        int age;
        float size;
    }

    private static final class Ember {
        Vec3 pos, prev, vel;
        int age, life;
    }

    private static final class Smoke {
        Vec3 pos, prev, vel;
        int age, life;
        float size;
        int color;
    }

    private static final class Splash {
        Vec3 pos, rise;
        int age, life;
        float height, flick;
    }

    private static final class BodyFlame {
        /** Normalised box coords (0-1) inside the target box: {x,y,z} fractions. */
        double nx, ny, nz;
        int age, life;
        float height, flick, curl;
    }

    private final Random rnd = new Random();
    private final List<Packet> packets = new ArrayList<>();
    private final List<Ember> embers = new ArrayList<>();
    private final List<Smoke> smokes = new ArrayList<>();
    private final List<Splash> splashes = new ArrayList<>();
    private final List<BodyFlame> bodyFlames = new ArrayList<>();

    /** The target's drawn box, refreshed every tick while the target exists. */
    private AABB bodyBox;
    /** The box the stream is actually aimed at (the body, or a phantom beside it on a miss). */
    private AABB targetBox;
    private Vec3 targetCenter, dir, impactPoint;
    /** Breath origin; follows the attacker's mouth once the attacker is known. */
    private Vec3 source;
    /** Origin at spawn; live mouth positions more than 3 blocks from it are ignored. */
    private final Vec3 spawnSource;
    /** The entity the stream is aimed at; may be null. */
    private final Entity target;
    private final float scale;
    private final int streamEnd;
    private final int duration;
    private double surfaceDist;
    private int age;
    private boolean dying;
    private float fade = 1f;
    /** The attacker's entity id. -1 = unresolved. */
    private int attackerId = -1;
    /** Set once the first packet reaches the surface and never cleared. */
    private boolean caught;
    private boolean peakStruck;
    private float impactGlow;
    private float engulf;
    /**
     * Miss state: a dodged miss keeps aiming at the vacated spot for {@link #DODGE_GRACE} ticks or
     * until the body has cleared it, then goes wide; a plain miss goes wide straight away.
     */
    private boolean missed, dodged, wide;
    private int missAge;
    private int missSide = 1;
    private static final int DODGE_GRACE = 8;

    FlamethrowerFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        this.source = source;
        this.spawnSource = source;
        this.target = target;
        this.scale = scale;
        // Never shorter than one second.
        this.duration = Math.max(20, durationTicks);
        // The stream stops 22 ticks before the effect ends, leaving a burn tail. Streaming needs
        // age > 4 and age <= streamEnd, so any duration under 27 produces no stream ticks. For
        // example, duration 60 gives streamEnd 38 and streams on ticks 5 to 38.
        this.streamEnd = duration - BURN_TAIL;
        this.targetCenter = targetFallback;
        // The fallback box is 1.2 x 1.5 x 1.2 around the fallback point. It is replaced by the
        // drawn box whenever the target entity exists.
        this.bodyBox = new AABB(targetFallback.subtract(0.6, 0.75, 0.6), targetFallback.add(0.6, 0.75, 0.6));
        this.targetBox = bodyBox;
        // Aiming once here ensures dir, impactPoint and surfaceDist are non-null before the first
        // tick or render.
        retarget();
    }

    /** Sets the attacking entity so the breath follows its mouth. */
    void attacker(int entityId) {
        attackerId = entityId;
    }

    /**
     * Re-aims the cone: refreshes the origin and the target box, then the direction, the impact point
     * on the box surface and the distance to it.
     */
    private void retarget() {
        if (attackerId >= 0) {
            source = liveMouth();
        }
        if (target != null && !target.isRemoved()) {
            bodyBox = AbstractMoveFx.drawnBox(target);
        }
        // Everything the stream reads steers off this box, so a miss redirects all of it at once.
        targetBox = aim();
        targetCenter = targetBox.getCenter();
        Vec3 ray = targetCenter.subtract(source);
        // When source and aim centre coincide, the direction falls back to +X so later normalising
        // and cross products never see a zero vector.
        dir = ray.lengthSqr() > 1.0E-6 ? ray.normalize() : new Vec3(1, 0, 0);
        // The ray is extended 4 blocks past the centre so it passes through the box. It is clipped
        // against a slightly inflated box so a source lying on the face still hits. If it misses,
        // the point half a box width before the centre along the aim is used.
        impactPoint = targetBox.inflate(0.05).clip(source, targetCenter.add(dir.scale(4))).orElse(targetCenter.subtract(dir.scale(targetBox.getXsize() / 2)));
        // The distance is at least 0.5 so packets always travel a little and the along-stream
        // spawn ranges are never empty.
        surfaceDist = Math.max(0.5, impactPoint.subtract(source).length());
    }

    /**
     * The breath origin now: the attacker's mouth part, else a point derived from its head, else the
     * spawn origin. Positions too far from the spawn origin are rejected.
     */
    private Vec3 liveMouth() {
        Vec3 at = RigPose.part(attackerId, PokemonRig.Role.MOUTH);
        if (at == null) {
            // No mouth part this tick: push out from the head toward the target (horizontally only)
            // and drop slightly below the head centre.
            Vec3 head = RigPose.part(attackerId, PokemonRig.Role.HEAD);
            if (head != null) {
                ClientLevel level = Minecraft.getInstance().level;
                Entity user = level == null ? null : level.getEntity(attackerId);
                double reach = user != null ? AbstractMoveFx.drawnWidth(user) * 0.35 : 0.30;
                Vec3 fwd = targetCenter == null ? null : targetCenter.subtract(head);
                // The horizontal-only push needs a non-trivial horizontal offset. If the target is
                // straight above or below the head, the head itself is used.
                if (fwd != null && fwd.horizontalDistanceSqr() > 1.0E-4) {
                    Vec3 flat = new Vec3(fwd.x, 0, fwd.z).normalize();
                    // The offset is drawnWidth * 0.35 forward and a third of that down. For
                    // example, a 2-wide user gives 0.7 forward and 0.245 down.
                    at = head.add(flat.scale(reach)).subtract(0, reach * 0.35, 0);
                } else {
                    at = head;
                }
            }
        }
        // The value 9.0 is 3 blocks squared. A missing or far-off mouth reverts to the spawn
        // origin instead of jumping the stream.
        return at != null && at.distanceToSqr(spawnSource) < 9.0 ? at : spawnSource;
    }

    /** Cone radius at distance fraction f in [0,1] along the beam. */
    private float coneRadius(float f) {
        // The radius grows linearly from 0.10 * scale at the mouth to 0.40 * scale at the impact.
        // The sheath in renderBeam is 1.8 times that, so 0.72 * scale at the far end.
        return (CONE_MOUTH + 0.3F * f) * scale;
    }

    @Override
    public boolean tick() {
        // Dying is decided before age is incremented, so the tick at which age reaches duration
        // still runs as a live tick.
        if (!dying && age >= duration) {
            dying = true;
        }
        if (dying) {
            // Fade shrinks by 20% per dying tick. 0.8^15 is about 0.035, so the effect ends
            // roughly 15 ticks after dying starts, through the fade check below.
            fade *= 0.8F;
        }
        age++;
        if (missed) {
            missAge++;
        }
        // Re-aiming happens every tick before spawning, so new particles follow a moving attacker
        // or target.
        retarget();

        if (age == 1 && !dying) {
            sound(source, SoundEvents.FIRECHARGE_USE, 0.90F, 0.85F);
            sound(source, SoundEvents.BLAZE_SHOOT, 0.70F, 0.70F);
        }
        boolean streaming = !dying && age > IGNITE_TICKS && age <= streamEnd;
        if (streaming) {
            // The attacker braces against the stream; a caught target leans into the heat.
            if (attackerId >= 0) {
                RigGestures.brace(attackerId, target != null ? target.getId() : -1, 0.7F);
            }
            if (caught && !missed && target != null && !target.isRemoved() && attackerId >= 0) {
                RigGestures.press(target.getId(), attackerId, 0.55F);
            }
            spawnPackets();
            if (age % 2 == 0) {
                spawnEmber();
            }
            if (age % 2 == 0) {
                spawnStreamSmoke();
            }
            // Fire ambience at a random point along the stream, with pitch jitter.
            if (age % 4 == 0) {
                Vec3 at = source.add(dir.scale(surfaceDist * (0.2 + rnd.nextDouble() * 0.6)));
                sound(at, SoundEvents.FIRE_AMBIENT, 0.65F, 0.85F + rnd.nextFloat() * 0.3F);
            }
            if (age % 9 == 0) {
                sound(source, SoundEvents.FIRECHARGE_USE, 0.45F, 0.62F);
            }
        }
        advancePackets();
        advanceEmbers();
        advanceSmoke();
        // Age is incremented inside the predicate, so each splash and body flame ages exactly once
        // per tick.
        splashes.removeIf(s -> ++s.age >= s.life);
        bodyFlames.removeIf(b -> ++b.age >= b.life);

        // Engulf envelope: partial while streaming, full after the stream, fading over the last 8 ticks.
        float targetEngulf = caught && !dying ? (age <= streamEnd ? 0.55F : (age <= duration - 8
                ? 1F
                : Math.max(0F, 1F - (age - (duration - 8)) / 8F))) : 0F;
        engulf += (targetEngulf - engulf) * 0.25F;

        if (caught && !dying) {
            spawnBurnSmoke();
            spawnBurnSmoke();
            if (engulf > 0.6F) {
                spawnBurnSmoke();
            }
            if (engulf > 0.05F) {
                spawnBodyFlames();
                if (age % 5 == 0) {
                    sound(targetCenter, SoundEvents.CAMPFIRE_CRACKLE, 0.9F, 0.9F + rnd.nextFloat() * 0.2F);
                }
            }
        }
        // The peak fires once and only if the stream has already caught. A stream that never
        // reaches the surface gets no peak shake or reaction.
        if (!peakStruck && caught && age >= streamEnd && !dying) {
            peakStruck = true;
            traumaNear(0.18F);
            sound(targetCenter, SoundEvents.FIRECHARGE_USE, 1.0F, 0.5F);
            if (!missed && target != null && !target.isRemoved() && attackerId >= 0) {
                RigGestures.react(target.getId(), attackerId, RigGestures.Reaction.SCORCH, 1.3F, 0.0F);
            }
        }
        // This fires on the exact tick where the engulf ramp-down begins.
        if (caught && !dying && age == duration - 8) {
            sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.9F, 0.9F);
        }
        impactGlow *= 0.86F;
        if (dying && fade <= 0.04F) {
            return false;
        }
        // The effect ends when all particle lists are empty at least 10 ticks past duration. In
        // practice, dying usually ends it first through the fade check.
        return !(age >= duration + 10 && packets.isEmpty() && splashes.isEmpty() && bodyFlames.isEmpty() && embers.isEmpty() && smokes.isEmpty());
    }

    /** Up to three flame packets per tick from the mouth along the aim. */
    private void spawnPackets() {
        // At most 3 packets are added per tick, and spawning stops at 48 live packets.
        for (int i = 0; i < 3 && packets.size() < MAX_PACKETS; i++) {
            Packet p = new Packet();
            p.pos = source.add(jitter(0.06));
            p.prev = p.pos;
            p.vel = dir.scale(0.85 + rnd.nextDouble() * 0.25).add(jitter(0.06 * scale));
            p.size = (0.13F + rnd.nextFloat() * 0.05F) * scale;
            packets.add(p);
        }
    }

    private void advancePackets() {
        Iterator<Packet> it = packets.iterator();
        while (it.hasNext()) {
            Packet p = it.next();
            p.prev = p.pos;
            // A small upward drift per tick makes long streams rise slightly toward the end.
            p.vel = p.vel.add(0, 0.004, 0);
            p.pos = p.pos.add(p.vel);
            p.age++;
            // The packet grows 0.028 * scale per tick up to a cap of 0.42 * scale, which takes
            // about 10 ticks from the starting size.
            p.size = Math.min(p.size + 0.028F * scale, 0.42F * scale);
            // A packet is retired on reaching the surface distance, or after 30 ticks as a
            // backstop if the aim moved away from it. Either way it counts as an arrival.
            if (p.pos.subtract(source).length() >= surfaceDist || p.age > 30) {
                arrive(p);
                it.remove();
            }
        }
    }

    /** A packet reached the surface: impact glow, a flame splash, sometimes an ember. */
    private void arrive(Packet p) {
        // The first arrival latches caught, which turns on burn smoke, body flames and the engulf
        // envelope from then on.
        if (!caught) {
            // First contact: shake, hit reaction, eruption sounds and an initial puff of smoke.
            caught = true;
            traumaNear(0.10F);
            if (!missed && target != null && !target.isRemoved() && attackerId >= 0) {
                RigGestures.hit(target.getId(), attackerId, 0.8F, 0.0F);
            }
            sound(impactPoint, SoundEvents.BLAZE_SHOOT, 1.0F, 0.55F);
            sound(impactPoint, SoundEvents.FIRE_AMBIENT, 0.8F, 0.7F);
            for (int i = 0; i < 3; i++) {
                spawnBurnSmoke();
            }
        }
        impactGlow = Math.min(1F, impactGlow + 0.34F);
        // About two arrivals in three make a splash, while the splash cap allows it.
        if (splashes.size() < MAX_SPLASH && rnd.nextInt(3) > 0) {
            Splash s = new Splash();
            Vec3 radial = dir.cross(new Vec3(0, 1, 0));
            // When dir is vertical, the cross product with up is zero, so a fixed X axis is used
            // to build the ring.
            if (radial.lengthSqr() < 1e-6) {
                radial = new Vec3(1, 0, 0);
            }
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 side = radial.normalize().scale(Math.cos(a)).add(dir.cross(radial).normalize().scale(Math.sin(a)));
            s.pos = impactPoint.add(side.scale(0.15));
            // The splash rises outward from the ring, back toward the source and upward, and is
            // normalised to a unit direction.
            s.rise = side.scale(0.8).add(dir.scale(-0.25)).add(0, 0.45, 0).normalize();
            s.life = 8 + rnd.nextInt(5);
            s.height = (0.45F + rnd.nextFloat() * 0.5F) * scale;
            s.flick = rnd.nextFloat() * 6.28F;
            splashes.add(s);
        }
        // About one arrival in four sheds an ember.
        if (embers.size() < MAX_EMBERS && rnd.nextInt(4) == 0) {
            Ember e = new Ember();
            e.pos = impactPoint;
            e.prev = e.pos;
            e.vel = jitter(0.22).add(0, 0.18, 0);
            e.life = 12 + rnd.nextInt(10);
            embers.add(e);
        }
    }

    private void spawnEmber() {
        if (embers.size() >= MAX_EMBERS) {
            return;
        }
        Ember e = new Ember();
        // Embers start between 15% and 65% of the way to the surface.
        double along = 0.15 + rnd.nextDouble() * 0.50;
        e.pos = source.add(dir.scale(surfaceDist * along)).add(jitter(0.15));
        e.prev = e.pos;
        e.vel = dir.scale(0.25 + rnd.nextDouble() * 0.20).add(jitter(0.10)).add(0, 0.10, 0);
        e.life = 14 + rnd.nextInt(10);
        embers.add(e);
    }

    private void advanceEmbers() {
        Iterator<Ember> it = embers.iterator();
        while (it.hasNext()) {
            Ember e = it.next();
            e.prev = e.pos;
            // Gravity is applied before 4% drag, so embers arc and slow down.
            e.vel = e.vel.add(0, -0.014, 0).scale(0.96);
            e.pos = e.pos.add(e.vel);
            if (++e.age >= e.life) {
                it.remove();
            }
        }
    }

    /** A little smoke drifting up from along the stream. */
    private void spawnStreamSmoke() {
        if (smokes.size() >= MAX_SMOKE) return;
        Smoke s = new Smoke();
        // Stream smoke starts between 30% and 90% along the stream and is lifted 0.25 * scale
        // above it.
        double along = 0.30 + rnd.nextDouble() * 0.60;
        s.pos = source.add(dir.scale(surfaceDist * along)).add(jitter(0.2)).add(0, 0.25 * scale, 0);
        s.prev = s.pos;
        s.vel = dir.scale(0.05).add(jitter(0.02)).add(0, 0.06 + rnd.nextDouble() * 0.03, 0);
        s.life = 20 + rnd.nextInt(12);
        s.size = (0.25F + rnd.nextFloat() * 0.14F) * scale;
        s.color = smokeShade();
        smokes.add(s);
    }

    /** Burn-phase plume: heavier, slower, rising off the top of the target box. */
    private void spawnBurnSmoke() {
        if (smokes.size() >= MAX_SMOKE) return;
        Smoke s = new Smoke();
        s.pos = new Vec3(
                targetBox.minX + rnd.nextDouble() * targetBox.getXsize(),
                targetBox.maxY + 0.1 + rnd.nextDouble() * 0.4,
                targetBox.minZ + rnd.nextDouble() * targetBox.getZsize());
        s.prev = s.pos;
        s.vel = new Vec3(jitter(0.025).x, 0.11 + rnd.nextDouble() * 0.05, jitter(0.025).z);
        s.life = 32 + rnd.nextInt(18);
        // The burn plume size is not multiplied by scale, unlike stream smoke.
        s.size = 0.42F + rnd.nextFloat() * 0.30F;
        s.color = smokeShade();
        smokes.add(s);
    }

    private int smokeShade() {
        return FxGeometry.lerpColor(SMOKE_DARK, SMOKE_LIGHT, rnd.nextFloat());
    }

    private void advanceSmoke() {
        Iterator<Smoke> it = smokes.iterator();
        while (it.hasNext()) {
            Smoke s = it.next();
            s.prev = s.pos;
            s.pos = s.pos.add(s.vel);
            s.size += 0.035F;
            if (++s.age >= s.life) {
                it.remove();
            }
        }
    }

    /** Flames licking up the target's body, more of them the stronger the engulf. */
    private void spawnBodyFlames() {
        // At least one flame is spawned per call: 1 at low engulf and up to 3 at full engulf.
        int count = Math.max(1, Math.round(engulf * 3F));
        for (int i = 0; i < count && bodyFlames.size() < MAX_BODY_FLAMES; i++) {
            BodyFlame b = new BodyFlame();
            // Flames are kept 12% in from each horizontal edge so they sit on the body, not at its
            // corners.
            b.nx = 0.12 + rnd.nextDouble() * 0.76;
            b.ny = rnd.nextDouble() * 0.6; // lower 60% of the box
            b.nz = 0.12 + rnd.nextDouble() * 0.76;
            b.life = 10 + rnd.nextInt(8);
            // The height follows the box height, but never less than the value for a 0.8-tall box.
            b.height = (float) ((0.4 + rnd.nextDouble() * 0.55) * Math.max(0.8, targetBox.getYsize()));
            b.flick = rnd.nextFloat() * 6.28F;
            b.curl = (rnd.nextFloat() - 0.5F) * 0.5F;
            bodyFlames.add(b);
        }
    }

    private Vec3 jitter(double m) {
        // Each axis is uniform in [-m, m].
        return new Vec3((rnd.nextDouble() - 0.5) * 2 * m, (rnd.nextDouble() - 0.5) * 2 * m, (rnd.nextDouble() - 0.5) * 2 * m);
    }

    /** Plays a sound through {@link MoveSounds} with this effect as owner. */
    private void sound(Vec3 at, SoundEvent event, float volume, float pitch) {
        MoveSounds.play(this, at, event, volume, pitch);
    }

    /** Screen shake when the local player is within 26 blocks of the impact; weaker on a miss. */
    private void traumaNear(float amount) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null && p.distanceToSqr(impactPoint.x, impactPoint.y, impactPoint.z) < 26 * 26) {
            FxEngine.addTrauma(missed ? amount * 0.4F : amount);
        }
    }

    @Override
    public void render(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        float t = age + partialTick;
        // The flare draws for the first 6 ticks and reaches full size at tick 4, when the stream
        // begins.
        if (age <= 6 && !dying) {
            // Ignition flare at the mouth.
            float f = Math.min(1F, t / IGNITE_TICKS);
            FxGeometry.sphereBand(buffer, cam, source, dir, (0.1F + 0.24F * f) * scale, -0.35F, HALF_PI, 3, 10,
                    DEEP, YELLOW, 0.2F * f * fade, 0.42F * f * fade);
            FxGeometry.puff(buffer, cam, camLeft, camUp, source.x, source.y, source.z, (0.12F + 0.22F * f) * scale,
                    WHITE_HOT, YELLOW, 0.5F * f * fade, 8);
        }
        renderBeam(buffer, cam, camLeft, camUp, t);
        for (Packet p : packets) {
            Vec3 at = p.prev.lerp(p.pos, partialTick);
            // Packets cool from white-hot to orange as they age.
            float heat = Math.min(1F, p.age / 9F);
            int core = FxGeometry.lerpColor(WHITE_HOT, ORANGE, heat);
            int halo = FxGeometry.lerpColor(YELLOW, RIM_RED, heat);
            // The packet is drawn as a short cylinder trailing back 1.6 sizes along its velocity.
            FxGeometry.cylinder(buffer, cam, at.subtract(p.vel.normalize().scale(p.size * 1.6)), at, p.size * 0.45F,
                    p.size, 6, halo, core, 0.3F * fade, 0.45F * fade);
            FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, p.size, core, halo,
                    (0.62F - heat * 0.18F) * fade);
        }
        for (Ember e : embers) {
            Vec3 at = e.prev.lerp(e.pos, partialTick);
            float lifeF = (float) e.age / e.life;
            int c = FxGeometry.lerpColor(YELLOW, DEEP, lifeF);
            FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, 0.05F * scale, c, RIM_RED,
                    (0.8F - lifeF * 0.6F) * fade);
        }
        if (impactGlow > 0.03F) {
            FxGeometry.disc(buffer, cam, impactPoint.subtract(dir.scale(0.04)), dir, 0.6F * scale * impactGlow, 12,
                    WHITE_HOT, ORANGE, 0.45F * impactGlow * fade, 0.12F * impactGlow * fade);
            FxGeometry.sphereBand(buffer, cam, impactPoint, dir.scale(-1), 0.5F * scale * impactGlow, 0F,
                    HALF_PI, 2, 10, ORANGE, YELLOW, 0.26F * impactGlow * fade, 0.1F * impactGlow * fade);
            FxGeometry.puff(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.55F * scale * impactGlow, WHITE_HOT, ORANGE, 0.55F * impactGlow * fade, 10);
            Vec3 radial = dir.cross(new Vec3(0, 1, 0));
            if (radial.lengthSqr() < 1e-6) {
                radial = new Vec3(1, 0, 0);
            }
            radial = radial.normalize();
            Vec3 other = dir.cross(radial).normalize();
            // Flame tongues fanning back out around the impact rim, slowly rotating.
            for (int i = 0; i < RIM_LICKS; i++) {
                // Licks are spaced evenly around the rim, with a slow rotation of 0.05 radians per
                // tick.
                double a = Math.PI * 2 / RIM_LICKS * i + t * 0.05;
                Vec3 out = radial.scale(Math.cos(a)).add(other.scale(Math.sin(a)));
                Vec3 at = impactPoint.add(out.scale(0.55 * scale * impactGlow));
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                        out.scale(0.75).add(dir.scale(-0.55)).add(0, 0.25, 0), 1.5F * scale * impactGlow,
                        0.16F * scale, DEEP, WHITE_HOT, 0.7F * impactGlow * fade, (float) (t * 0.6 + i));
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.3F * scale * impactGlow, 0.06F * scale, 5, YELLOW, WHITE_HOT, 0.3F * impactGlow * fade, t * 0.35F);
        }
        for (Splash s : splashes) {
            float lifeF = (float) s.age / s.life;
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, s.pos.x, s.pos.y, s.pos.z, s.rise,
                    s.height * (1F - lifeF * 0.4F), 0.1F * scale, ORANGE, YELLOW, (0.75F - lifeF * 0.6F) * fade,
                    s.flick + t * 0.5F);
        }
        renderBodyFlames(buffer, cam, camLeft, camUp, t);
        if (peakStruck) {
            // Brief bloom around the target right after the stream ends.
            float f = (t - streamEnd) / PEAK_FLASH_TICKS;
            if (f >= 0F && f <= 1F) {
                float pulse = (float) Math.sin(f * Math.PI);
                float radius = (float) targetBox.getSize() * 0.62F * (0.6F + 0.4F * f);
                Vec3 c = targetCenter;
                FxGeometry.sphereBand(buffer, cam, c, new Vec3(0, 1, 0), radius, -HALF_PI, HALF_PI, 4, 12,
                        DEEP, WHITE_HOT, 0.3F * pulse * fade, 0.5F * pulse * fade);
                FxGeometry.puff(buffer, cam, camLeft, camUp, c.x, c.y, c.z, radius, WHITE_HOT, YELLOW, 0.62F * pulse * fade,
                        12);
            }
        }
    }

    /** The stream itself: a slightly swaying cone in joints, with an outer sheath and a hot core. */
    private void renderBeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float env = beamEnvelope(t);
        if (env <= 0.02F) {
            return;
        }
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 perp = dir.cross(up);
        // A vertical aim has no horizontal perpendicular, so a fixed X axis keeps the sway plane
        // defined.
        perp = perp.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : perp.normalize();
        Vec3 perpUp = perp.cross(dir).normalize();
        int joints = 5;
        Vec3 prev = source;
        for (int i = 1; i <= joints; i++) {
            float f = (float) i / joints;
            Vec3 straight = source.lerp(impactPoint, f);
            // Sway and bob scale with f, so the mouth end stays steady and the far joints move
            // most.
            double sway = Math.sin(t * 0.55 + f * 7.3) * 0.1 * f * scale;
            double bob = Math.cos(t * 0.47 + f * 5.1) * 0.07 * f * scale;
            // The last joint is pinned to the impact point.
            Vec3 next = i == joints ? impactPoint : straight.add(perp.scale(sway)).add(perpUp.scale(bob));
            int body = FxGeometry.lerpColor(YELLOW, ORANGE, f);
            float f0 = (float) (i - 1) / joints;
            float r0 = coneRadius(f0);
            float r1 = coneRadius(f);
            FxGeometry.cylinder(buffer, cam, prev, next, r0 * CONE_SHEATH, r1 * CONE_SHEATH, 8, DEEP, ORANGE,
                    0.16F * env * fade, 0.11F * env * fade);
            FxGeometry.cylinder(buffer, cam, prev, next, r0, r1, 8, FxGeometry.lerpColor(YELLOW, ORANGE, f0), body,
                    0.24F * env * fade, 0.18F * env * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, 0.55F * scale, RIM_RED, 0.1F * env * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, 0.3F * scale, body, 0.26F * env * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, 0.13F * scale,
                    FxGeometry.lerpColor(WHITE_HOT, YELLOW, f * 0.7F), 0.5F * env * fade);
            prev = next;
        }
    }

    /** Beam strength: ramps in after ignition, ramps out over 4 ticks once the stream ends. */
    private float beamEnvelope(float t) {
        // A dying effect shows no beam, even mid-stream.
        if (dying) {
            return 0F;
        }
        if (t <= IGNITE_TICKS) {
            return 0F;
        }
        float in = Math.min(1F, (t - IGNITE_TICKS) / 4F);
        // For example, with streamEnd 38, the envelope is 1 at t 38, 0.5 at t 40, and 0 from t 42
        // on.
        float out = t >= streamEnd ? Math.max(0F, 1F - (t - streamEnd) / 4F) : 1F;
        return in * out;
    }

    private void renderBodyFlames(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (bodyFlames.isEmpty()) {
            return;
        }
        // The centre is read each frame, so flames ride along when the box moves.
        double cx = (targetBox.minX + targetBox.maxX) / 2;
        double cz = (targetBox.minZ + targetBox.maxZ) / 2;
        for (BodyFlame b : bodyFlames) {
            double x = targetBox.minX + b.nx * targetBox.getXsize();
            double y = targetBox.minY + b.ny * targetBox.getYsize();
            double z = targetBox.minZ + b.nz * targetBox.getZsize();
            float lifeF = (float) b.age / b.life;
            // Flame alpha is scaled by engulf, so flames dim together as engulf eases down.
            float alpha = (0.72F - lifeF * 0.5F) * engulf * fade;
            // Flames curl outward from the box centre.
            float curlX = (float) (x - cx) * 0.6F + b.curl;
            float curlZ = (float) (z - cz) * 0.6F + b.curl;
            FxGeometry.flameLick(buffer, cam, camLeft, camUp, x, y, z, b.height * (0.75F + 0.25F * engulf),
                    0.16F * scale, curlX, curlZ, DEEP, ORANGE, YELLOW, alpha, b.flick + t * 0.45F, 5);
        }
    }

    @Override
    public void renderFog(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        for (Smoke s : smokes) {
            Vec3 at = s.prev.lerp(s.pos, partialTick);
            float lifeF = (float) s.age / s.life;
            // Alpha rises over the first roughly 29% of the smoke's life and falls off as 1 -
            // lifeF^2, reaching zero at the end of its life.
            float alpha = 0.5F * Math.min(1F, lifeF * 3.5F) * (1F - lifeF * lifeF) * fade;
            FxGeometry.puff(fog, cam, camLeft, camUp, at.x, at.y, at.z, s.size, s.color, s.color, alpha, 6);
        }
    }

    @Override
    public void fadeOut() {
        // The extinguish sound plays only on the first fade call and only after the stream has
        // caught.
        if (!dying && caught) {
            sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.8F, 0.95F);
        }
        dying = true;
    }

    /** Marks the move as missed (or dodged) and steers the stream off the target. */
    @Override public void miss(boolean dodged) {
        // A repeated miss call is ignored, so the side, the vacated box and the dodge flag are
        // fixed by the first call.
        if (missed) {
            return;
        }
        missed = true;
        this.dodged = dodged;
        missAge = 0;
        // The side is chosen once per miss, so the phantom box stays on one side instead of
        // flickering between ticks.
        missSide = rnd.nextBoolean() ? 1 : -1;
        // Remember where the body stood; a dodged stream keeps aiming there for a while.
        vacatedBody = bodyBox;
        // The vacated aim is built with side 0 from the body box as it stood, and it is not
        // rebuilt when the body moves later.
        vacatedAim = MissAim.phantom(bodyBox, source, 0);
        if (dodged) {
            sound(bodyBox.getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.7F, 1.35F);
        }
        // Re-aiming immediately means the current tick's packets already steer to the miss box.
        retarget();
    }

    /** The body box at the moment of the miss, and the aim box built from it. */
    private AABB vacatedBody, vacatedAim;

    /**
     * The box to aim at: the body on a hit; on a dodge the vacated spot for the grace ticks or while
     * the body has cleared it; otherwise a phantom box to one side of the body.
     */
    private AABB aim() {
        if (!missed) {
            return bodyBox;
        }
        if (dodged && !wide) {
            // The code keeps the vacated aim while the grace ticks last, and after that for as
            // long as the body stays clear of the spot. The stream goes wide only once grace is
            // over and the body is still within reach of where it stood.
            if (missAge < DODGE_GRACE || cleared()) {
                return vacatedAim;
            }
            // Once set, wide is never cleared, so the phantom aim from here on is permanent for
            // this effect.
            wide = true;
        }
        return MissAim.phantom(bodyBox, source, missSide);
    }

    /** Whether the body has moved horizontally far enough away from where it stood at the miss. */
    private boolean cleared() {
        Vec3 now = bodyBox.getCenter();
        Vec3 then = vacatedBody.getCenter();
        double dx = now.x - then.x;
        double dz = now.z - then.z;
        // The clearance radius scales with the box width captured at the miss. For example, a
        // 1.2-wide box needs 1.2 * 0.6 + 0.25 = 0.97 blocks of horizontal travel. Vertical
        // movement is ignored.
        double need = vacatedBody.getXsize() * 0.6 + 0.25;
        return dx * dx + dz * dz >= need * need;
    }
}
