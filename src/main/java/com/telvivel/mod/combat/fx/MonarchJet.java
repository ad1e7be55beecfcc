/*
 * Each client tick collects every living entity within 72 blocks of the local player that is alive
 * and using the staff into a shared list, and both render passes walk that list, so rendering
 * always uses the set gathered on the last tick. For each holder that still qualifies, a path is
 * traced from the point MonarchCarry gives, aimed at a spot 11 blocks along the holder's view ray,
 * stepping under gravity and friction until a block collider is hit or the step limit runs out.
 * The main and sheen passes each retrace that path independently.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.boss.MonarchCarry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3f;

/**
 * Client-side render of the Little Monarch staff's stream for every nearby entity using it.
 *
 * The path is traced from the staff head step by step: gravity bends the velocity before each
 * move, friction damps it after, and the trace stops at the first block it hits. Drips fall from
 * the stream and a splash is drawn where it lands.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class MonarchJet {

    private static final String STAFF_ID = "primeapi:little_monarch";
    private static Item staff;

    /** Everyone currently spraying, refreshed each client tick. */
    private static final List<LivingEntity> HOLDERS = new ArrayList<>();

    /** Launch speed, blocks/tick. */
    private static final double LAUNCH = 1.25;
    /** Downward acceleration per step. */
    private static final double GRAVITY = 0.02;
    /** Velocity multiplier per step. */
    private static final double FRICTION = 0.9;
    /** Maximum simulated steps. */
    private static final int MAX_STEPS = 40;
    /**
     * Each simulated step adds this many interpolated points, so an unbroken 40-step flight yields
     * 1 + 40 * 3 = 121 path points.
     */
    private static final int SAMPLES_PER_STEP = 3;
    /** Distance along the view ray that the stream aims at. */
    private static final double CONVERGE = 11.0;
    /** Gather and render radius. */
    private static final double VISIBLE = 72.0;

    /** Stream palette: rim, body, inner core, sheen, splash. */
    private static final int ICHOR_RIM = 0x7E8EA2;
    private static final int ICHOR = 0xC6D6E6;
    private static final int ICHOR_DEEP = 0x9DB0C4;
    private static final int ICHOR_PALE = 0xF4F9FF;
    private static final int WET = 0xA8BCCE;

    private MonarchJet() {
    }

    /** Main pass: stream body, drips and splash. */
    public static void renderLiquid(VertexConsumer b, net.minecraft.world.phys.Vec3 cam, Vector3f l,
                                    Vector3f u, float pt) {
        each(b, cam, l, u, pt, false);
    }

    /** Sheen pass: one thin pale line along the stream. */
    public static void renderSheen(VertexConsumer b, net.minecraft.world.phys.Vec3 cam, Vector3f l,
                                   Vector3f u, float pt) {
        // Both passes trace the same path again, so the stream's shape matches between them for a
        // given partial tick.
        each(b, cam, l, u, pt, true);
    }

    private static void each(VertexConsumer b, net.minecraft.world.phys.Vec3 cam, Vector3f l,
                             Vector3f u, float pt, boolean sheen) {
        // Checked first so frames with nobody spraying skip all further work.
        if (HOLDERS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) {
            return;
        }
        net.minecraft.world.phys.Vec3 eye = mc.player.getEyePosition(pt);
        for (int i = 0; i < HOLDERS.size(); i++) {
            LivingEntity holder = HOLDERS.get(i);
            // An entity gathered on the last tick may since have died, stopped using the item or
            // changed level, so it is rechecked here.
            if (holder.level() != level || !spraying(holder)) {
                continue;
            }
            // The gather used an inflated box, whose corners reach past 72 blocks; this trims
            // holders to a sphere around the local player's eye.
            if (holder.distanceToSqr(eye) > VISIBLE * VISIBLE) {
                continue;
            }
            drawOne(b, cam, l, u, holder, pt, level, sheen);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Clearing before the early returns means leaving the world or a missing staff item leaves
        // the list empty, so nothing is drawn.
        HOLDERS.clear();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // An unknown id resolves to air in the item registry, which disables gathering entirely.
        if (level == null || mc.player == null || staff() == Items.AIR) {
            return;
        }
        HOLDERS.addAll(level.getEntitiesOfClass(LivingEntity.class,
                mc.player.getBoundingBox().inflate(VISIBLE), MonarchJet::spraying));
    }

    public static boolean spraying(LivingEntity entity) {
        return entity != null && entity.isAlive() && entity.isUsingItem()
                && isStaff(entity.getUseItem());
    }

    public static boolean isStaff(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        Item item = staff();
        return item != Items.AIR && stack.getItem() == item;
    }

    private static Item staff() {
        // The result is cached even when it is air, so the lookup runs at most once per session of
        // this class.
        if (staff == null) {
            staff = BuiltInRegistries.ITEM.get(ResourceLocation.parse(STAFF_ID));
        }
        return staff;
    }

    private static void drawOne(VertexConsumer b, net.minecraft.world.phys.Vec3 cam, Vector3f l,
                                Vector3f u, LivingEntity shooter, float pt, ClientLevel level,
                                boolean sheen) {
        net.minecraft.world.phys.Vec3 mouth = staffHead(shooter, pt);
        // Aiming at a point ahead of the eyes, rather than along the view vector, makes a stream
        // leaving an offset head cross the holder's line of sight.
        net.minecraft.world.phys.Vec3 aim = shooter.getEyePosition(pt)
                .add(shooter.getViewVector(pt).scale(CONVERGE)).subtract(mouth).normalize();
        // Includes the partial tick so the pulse, sway and drips animate smoothly between ticks.
        float age = shooter.tickCount + pt;

        List<net.minecraft.world.phys.Vec3> path = new ArrayList<>(MAX_STEPS * SAMPLES_PER_STEP);
        net.minecraft.world.phys.Vec3 prev = mouth;
        net.minecraft.world.phys.Vec3 vel = aim.scale(LAUNCH);
        boolean landed = false;
        path.add(prev);
        // With a level launch, horizontal speed after n steps is 1.25 * 0.9^n, so the farthest
        // horizontal reach over 40 steps is about 1.25 * (1 - 0.9^40) / 0.1, roughly 12.3 blocks.
        for (int i = 0; i < MAX_STEPS && !landed; i++) {
            /* Apply gravity, then move. */
            vel = vel.subtract(0.0, GRAVITY, 0.0);
            net.minecraft.world.phys.Vec3 next = prev.add(vel);
            // Fluids are ignored, so the stream passes through water and lands on the block
            // beneath.
            net.minecraft.world.phys.Vec3 hit = surface(level, prev, next);
            // Using the hit point as the step's end makes the last samples stop exactly on the
            // surface.
            net.minecraft.world.phys.Vec3 tip = hit != null ? hit : next;
            /* Several samples per step for a smoother curve. */
            for (int k = 1; k <= SAMPLES_PER_STEP; k++) {
                path.add(prev.lerp(tip, k / (double) SAMPLES_PER_STEP));
            }
            if (hit != null) {
                landed = true;
            }
            prev = tip;
            vel = vel.scale(FRICTION);
        }
        if (path.size() < 2) {
            return;
        }
        int segs = path.size() - 1;

        /* Width grows toward the far end, with a travelling pulse and a slight sideways sway. */
        for (int i = 0; i < segs; i++) {
            double t = i / (double) segs;
            net.minecraft.world.phys.Vec3 a = path.get(i);
            net.minecraft.world.phys.Vec3 c = path.get(i + 1);
            // Width runs from 0.17 at the mouth toward 0.59 at the end; at t = 0.5 it is 0.17 +
            // 0.42 * 0.25 = 0.275, then scaled by the pulse between 0.84 and 1.16.
            float w = (float) (0.17 + 0.42 * t * t);
            float pump = 1f + 0.16f * (float) Math.sin(age * 0.8 - i * 0.42);
            w *= pump;
            float bend = (float) (Math.sin(age * 0.9 + i * 0.55) * 0.020 * (0.2 + t));
            // (-z, 0, x) is the aim direction turned a quarter turn in the horizontal plane, so
            // the sway is sideways to the stream.
            net.minecraft.world.phys.Vec3 lat = new net.minecraft.world.phys.Vec3(-aim.z, 0.0, aim.x)
                    .normalize().scale(bend);
            a = a.add(lat);
            c = c.add(lat);
            float fade = (float) (1.0 - 0.25 * t);

            // The sheen pass draws only this thin line and returns before drips and splash, so
            // they are drawn once per frame.
            if (sheen) {
                FxGeometry.segment(b, cam, l, u, a, c, w * 0.22f, ICHOR_PALE, 0.30f * fade);
                continue;
            }
            /* Rim, body and core layers. */
            FxGeometry.segment(b, cam, l, u, a, c, w * 1.25f, ICHOR_RIM, 0.45f * fade);
            FxGeometry.segment(b, cam, l, u, a, c, w, ICHOR, 0.94f * fade);
            FxGeometry.segment(b, cam, l, u, a, c, w * 0.55f, ICHOR_DEEP, 0.80f * fade);
        }
        if (sheen) {
            return;
        }

        /* Drops falling from points along the stream. */
        for (int i = 0; i < 6; i++) {
            // The drip's source point advances 1.7 indices per tick and wraps; for example with
            // 120 segments, age 100 and i = 2, (170 + 22) % 120 = 72. The max guards against a
            // zero modulus.
            int spawn = (int) ((age * 1.7 + i * 11.0) % Math.max(1, segs));
            net.minecraft.world.phys.Vec3 drop = path.get(Math.min(segs, spawn));
            float fall = (float) ((age * 0.10 + i * 0.37) % 1.0);
            // Fall fraction repeats every 10 ticks, and squaring it makes the drop accelerate to 3
            // blocks below its source.
            double y = fall * fall * 3.0;
            float len = 0.10f + fall * 0.30f;
            FxGeometry.segment(b, cam, l, u, drop.subtract(0.0, y, 0.0),
                    drop.subtract(0.0, y + len, 0.0), 0.13f * (1f - fall * 0.4f), ICHOR, 0.80f * (1f - fall));
        }

        /* A ring of splash streaks where it lands. */
        if (landed) {
            // The last path point is the clip location, so the splash sits where the stream met
            // the block.
            splat(b, cam, l, u, path.get(segs), age);
        }
    }

    private static void splat(VertexConsumer b, net.minecraft.world.phys.Vec3 cam, Vector3f l,
                              Vector3f u, net.minecraft.world.phys.Vec3 spot, float age) {
        int droplets = 10;
        for (int i = 0; i < droplets; i++) {
            // 2.399963 radians is the golden angle, spreading the ten streaks around the point
            // without lining them up.
            double a = i * 2.399963;
            // Each streak cycles about every 14.3 ticks, sliding outward from 0.12 and fading and
            // narrowing as it goes.
            float t = (float) ((age * 0.07 + i * 0.13) % 1.0);
            double out = 0.12 + t * 0.55;
            double reach = out + 0.22 + t * 0.30;
            double cx = Math.cos(a);
            double cz = Math.sin(a);
            FxGeometry.segment(b, cam, l, u,
                    new net.minecraft.world.phys.Vec3(spot.x + cx * out, spot.y + 0.03, spot.z + cz * out),
                    new net.minecraft.world.phys.Vec3(spot.x + cx * reach, spot.y + 0.03, spot.z + cz * reach),
                    0.085f * (1f - t * 0.6f), WET, 0.60f * (1f - t));
        }
        // A fixed flat bar across the landing point along the x axis.
        FxGeometry.segment(b, cam, l, u,
                new net.minecraft.world.phys.Vec3(spot.x - 0.18, spot.y + 0.02, spot.z),
                new net.minecraft.world.phys.Vec3(spot.x + 0.18, spot.y + 0.02, spot.z), 0.30f, ICHOR, 0.45f);
    }

    private static Vec3 surface(ClientLevel level, Vec3 from, Vec3 to) {
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        // Null on a miss tells the caller the step did not land.
        return hit.getType() == HitResult.Type.MISS ? null : hit.getLocation();
    }

    /** Where the stream comes out, as published by MonarchCarry. */
    private static net.minecraft.world.phys.Vec3 staffHead(LivingEntity shooter, float pt) {
        return MonarchCarry.dittoMouth(shooter, pt);
    }
}
