package com.telvivel.mod.combat.boss;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Base for the sovereign forms: a model a subclass builds in {@link #build}, wires in
 * {@link #wire} and poses in {@link #animate}. The texture atlas is sized and the box UVs packed
 * automatically from the boxes the build adds through {@link #cube} and {@link #rot}.
 */
public abstract class SovereignForm {
    /** One frame of animation input, per entity. */
    public record Pose(float limbSwing, float limbAmount, float age,
                       float headYaw, float headPitch,
                       float attack, float cast, int move) {}

    public enum Material { PLATE, HIDE, CRYSTAL }

    /** The baked root and its single {@code all} child that every form builds under. */
    protected final ModelPart root;
    protected final ModelPart all;
    protected final List<ModelPart> body = new ArrayList<>();
    protected final List<ModelPart> armor = new ArrayList<>();
    protected final List<ModelPart> relic = new ArrayList<>();
    /** Set once {@link #wire} has run. */
    private boolean wired;

    /** Builds twice: once to measure the texture area the boxes need, then again to pack their
     *  UVs into a square atlas of that side. */
    protected SovereignForm() {
        uvBeginMeasure();
        // The measuring pass builds into a throwaway mesh only to add up footprints; the texOffs
        // it sets are discarded.
        build(new MeshDefinition().getRoot().addOrReplaceChild("all", CubeListBuilder.create(), PartPose.ZERO));
        int side = uvChooseSide();
        uvBeginPack(side);
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition allDef = mesh.getRoot().addOrReplaceChild("all", CubeListBuilder.create(), PartPose.ZERO);
        build(allDef);
        // The rows can run past the chosen side, so the atlas is made at least as tall as the last
        // row's bottom edge and kept square.
        textureSize = Math.max(side, uvY + uvRowH);
        root = LayerDefinition.create(mesh, textureSize, textureSize).bakeRoot();
        all = root.getChild("all");
    }

    /** Side of the square atlas this form's parts were packed into. */
    private final int textureSize;

    public final int textureSize() { return textureSize; }

    /** Wires the part references once; the constructor cannot, as subclass fields aren't set yet. */
    public final void ensureWired() {
        if (!wired) {
            wired = true;
            wire(all);
        }
    }

    /** Builds the rig under {@code parent}, the {@code all} part. Runs twice per instance. */
    protected abstract void build(PartDefinition parent);

    /** Captures the part references the pose needs from the baked {@code all} part. */
    protected abstract void wire(ModelPart first);

    /** Poses the parts for one frame. */
    public abstract void animate(Pose pose);

    /** The form's material family; {@link Material#PLATE} unless overridden. */
    public Material material() { return Material.PLATE; }

    /** The baked root the layer draws. */
    public final ModelPart root() { return root; }

    public final List<ModelPart> bodyParts() { return body; }

    public final List<ModelPart> armorParts() { return armor; }

    public final List<ModelPart> relicParts() { return relic; }

    // ---------------------------------------------------------------------------------------------
    // UV packing, shared by the constructor's two build passes

    private static int uvX;
    private static int uvY;
    private static int uvRowH;
    private static int uvWrap;
    private static boolean uvMeasuring;
    private static int uvArea;
    private static int uvWidest;

    private static void uvBeginMeasure() {
        uvMeasuring = true;
        uvArea = 0;
        uvWidest = 0;
    }

    /** A square covering the measured area with some slack, never narrower than the widest box. */
    private static int uvChooseSide() {
        // The 1.14 factor leaves 14% slack for row wrapping. For example, 1000 units of area gives
        // ceil(√1140) = 34.
        int side = (int) Math.ceil(Math.sqrt(uvArea * 1.14));
        return Math.max(side, uvWidest);
    }

    private static void uvBeginPack(int wrap) {
        uvMeasuring = false;
        uvWrap = wrap;
        uvX = 0;
        uvY = 0;
        uvRowH = 0;
    }

    /** Reserves a box's texture footprint (its unfolded net plus a margin) and returns its
     *  corner; while measuring it only tallies the footprint. Rows wrap at the chosen side. */
    private static int[] uvAlloc(int w, int h, int d) {
        // The unfolded net of a box is 2(w+d) wide and h+d tall, plus a 2-pixel margin. A 4×6×2
        // box takes 14×10.
        int footW = 2 * (w + d) + 2;
        int footH = h + d + 2;
        if (uvMeasuring) {
            uvArea += footW * footH;
            uvWidest = Math.max(uvWidest, footW);
            return new int[]{0, 0};
        }
        // A box that would overflow the row starts a new row below the tallest box so far. A box
        // wider than the wrap still fits, because the side is never narrower than the widest
        // footprint.
        if (uvX + footW > uvWrap) {
            uvX = 0;
            uvY += uvRowH;
            uvRowH = 0;
        }
        int[] at = {uvX, uvY};
        uvX += footW;
        uvRowH = Math.max(uvRowH, footH);
        return at;
    }

    /** A textured box on an offset part. The given {@code u}/{@code v} are ignored; the packer places it. */
    protected static PartDefinition cube(PartDefinition parent, String name, int u, int v,
                                         float x, float y, float z, int w, int h, int d,
                                         float px, float py, float pz) {
        // Both build passes must add the same boxes in the same order, or the packed layout won't
        // match the measured area.
        int[] at = uvAlloc(w, h, d);
        return parent.addOrReplaceChild(name, CubeListBuilder.create().texOffs(at[0], at[1]).addBox(x, y, z, w, h, d),
            PartPose.offset(px, py, pz));
    }

    /** As {@link #cube}, on an offset and rotated part. */
    protected static PartDefinition rot(PartDefinition parent, String name, int u, int v,
                                        float x, float y, float z, int w, int h, int d,
                                        float px, float py, float pz, float rx, float ry, float rz) {
        int[] at = uvAlloc(w, h, d);
        return parent.addOrReplaceChild(name, CubeListBuilder.create().texOffs(at[0], at[1]).addBox(x, y, z, w, h, d),
            PartPose.offsetAndRotation(px, py, pz, rx, ry, rz));
    }

    /** An empty offset part for children to hang from. */
    protected static PartDefinition pivot(PartDefinition parent, String name, float px, float py, float pz) {
        return parent.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offset(px, py, pz));
    }
}
