package com.telvivel.mod.combat.ui;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.primeapi.mod.network.msg.C2S_PastureActionPacket;
import com.primeapi.mod.pasture.PastureActions;
import com.primeapi.mod.pasture.PastureBlock;
import com.primeapi.mod.pasture.PastureFieldShape;
import com.primeapi.mod.pasture.PastureView;
import com.telvivel.mod.client.CameraHandoff;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Paint the shape of a pasture field on the ground: hold left click and the
 * mouse strokes a free-draw path across the terrain, which closes itself into
 * a loop when it crosses its own trail or comes back to where it started. The
 * finished loop is simplified into a handful of corners and sent to the stall
 * as a shape.
 *
 * <p>While drawing, the screen claims the camera through {@link CameraHandoff}
 * and looks down at the terrain from a fixed angle. The scroll wheel zooms
 * towards the ground under the cursor and WASD pans the view, within a limit
 * around the stall.
 *
 * <p>A roof would hide the ground from that view, so blocks above a height
 * around the stall can be cut away while the screen is open: space lifts the
 * cutaway and shift drops it.
 */
public class PastureDrawScreen extends Screen {

    /** Fixed camera pitch. */
    private static final float PITCH = 72f;

    /** Fixed camera yaw. */
    private static final float YAW = 180f;

    /** Zoom limits, in blocks of camera distance from the anchor. */
    private static final double NEAR = 8, FAR = 90;

    /** Consecutive paint samples closer than this are dropped. */
    private static final double STEP = 0.45;

    /** How close the stroke must come back to its start to close the loop. */
    private static final double CLOSE = 1.2;

    /** How far the camera anchor may move from the stall. */
    private static final double PAN_LIMIT = 52;

    private static final int PAINT = 0xFFFFF6D8, PAINT_GLOW = 0xFFFFC85A;
    private static final int GOOD = 0xFF6CFF8A, BAD = 0xFFFF5A5A;

    /** Radius of the cutaway, in blocks around the stall. */
    private static final double CUT_RADIUS = 52;

    /** How far below and above the stall the cutaway ever goes. */
    private static final int CUT_BELOW = 16, CUT_ABOVE = 48;

    private static PastureDrawScreen active;
    private static volatile int[] cut;

    /** The current camera transform, read from the frame the world is drawn with. */
    private static final Matrix4f INVERSE_VIEW = new Matrix4f();
    private static Vec3 viewCamera;

    private final Screen parent;
    private final PastureView view;
    private final BlockPos base;
    private final Direction facing;

    /** The raw stroke, as it is painted. */
    private final List<Vec3> stroke = new ArrayList<>();

    /** Surface height per column, cached. */
    private final Map<Long, Double> surfaces = new HashMap<>();

    /** The fill cells, drawn under the loop. */
    private final List<double[]> fillCells = new ArrayList<>();

    /** The camera's anchor on the ground; WASD and zoom move it. */
    private Vec3 target, previousTarget;

    /** Camera distance from the anchor, in blocks. */
    private double distance = 48, previousDistance = 48;

    /** The finished loop, or null while the player is still painting. */
    private List<Vec3> loop;

    /** The loop as field corners, in half-blocks. */
    private int[] encoded;

    /** Why the loop is not usable yet, or null when it is. */
    private String problem;

    private int area;
    private boolean painting, started, tooFar;
    private CameraType previousCamera;
    private boolean previousHideGui;
    private Button confirm, cutaway;
    private boolean cutOn;
    private int cutTop;

    public PastureDrawScreen(Screen parent, PastureView view) {
        super(Component.literal("Draw your field"));
        this.parent = parent;
        this.view = view;
        this.base = view.pos();
        ClientLevel level = Minecraft.getInstance().level;
        this.facing = level != null ? PastureBlock.facingOf(level.getBlockState(base)) : Direction.NORTH;
        this.target = view.field().center(base, facing);
        this.previousTarget = target;
    }

    @Override
    protected void init() {
        Minecraft mc = Minecraft.getInstance();
        // init() runs again whenever the window is resized, so the camera claim and settings
        // backup must happen only once. Otherwise a later init would save this screen's own
        // settings as the ones to restore.
        if (!started) {
            started = true;
            previousCamera = CameraHandoff.claim(mc);
            previousHideGui = mc.options.hideGui;
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            // Hide the HUD while painting.
            mc.options.hideGui = true;
            active = this;
            cutTop = base.getY() + 1;
            // The roof test starts two blocks above the stall, so the stall's own top block does
            // not count as a roof.
            if (roofed()) cutaway(true, cutTop);
        }
        int cx = width / 2, y = height - 30;
        addRenderableWidget(Button.builder(Component.literal("Clear"), b -> clearStroke())
                .bounds(cx - 207, y, 96, 20).build());
        confirm = addRenderableWidget(Button.builder(Component.literal("§aConfirm"), b -> confirmField())
                .bounds(cx - 101, y, 96, 20).build());
        cutaway = addRenderableWidget(Button.builder(cutawayLabel(), b -> cutaway(!cutOn, cutTop))
                .bounds(cx + 5, y, 96, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx + 111, y, 96, 20).build());
        confirm.active = encoded != null && problem == null;
    }

    /** Whether ground blocks sit above the stall, so the cutaway starts on. */
    private boolean roofed() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return false;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int y = base.getY() + 2; y <= base.getY() + CUT_ABOVE; y++) {
            m.set(base.getX(), y, base.getZ());
            if (ground(level, m)) return true;
        }
        return false;
    }

    private Component cutawayLabel() {
        return Component.literal(cutOn ? "Cutaway: §aOn" : "Cutaway: §7Off");
    }

    private void cutaway(boolean on, int top) {
        int was = cutOn ? cutTop : Integer.MAX_VALUE;
        // The cut height stays between CUT_BELOW under the stall's floor and CUT_ABOVE above the
        // stall, so Space and Shift stop at those ends.
        top = Mth.clamp(top, base.getY() + 1 - CUT_BELOW, base.getY() + CUT_ABOVE);
        cutOn = on;
        cutTop = top;
        // The array is replaced whole rather than edited, so hides() on another thread sees either
        // the old triple or the new one, never a mix.
        cut = on ? new int[]{base.getX(), base.getZ(), top} : null;
        // Cached surfaces may have been read on blocks the cutaway now changes.
        surfaces.clear();
        if (cutaway != null) cutaway.setMessage(cutawayLabel());
        // Only chunks from the lower of the old and new cut heights upward need rebuilding. For
        // example, moving the cut from 70 to 71 dirties from 69 up, and switching it off from 70
        // dirties from 69 up as well. MAX_VALUE stands for "no cut", so turning off an already-off
        // cutaway rebuilds nothing.
        rebuild(Math.min(was, on ? top : Integer.MAX_VALUE));
    }

    private void rebuild(int fromY) {
        Minecraft mc = Minecraft.getInstance();
        if (fromY == Integer.MAX_VALUE || mc.levelRenderer == null || mc.level == null) return;
        int r = (int) Math.ceil(CUT_RADIUS) + 1;
        mc.levelRenderer.setBlocksDirty(base.getX() - r, fromY - 1, base.getZ() - r,
                base.getX() + r, mc.level.getMaxBuildHeight(), base.getZ() + r);
    }

    /** Whether the cutaway hides this block. */
    public static boolean hides(int x, int y, int z) {
        // Read the volatile field once, so the null check and the reads use the same array.
        int[] c = cut;
        // Blocks at or below the cut height always stay; only blocks strictly above it and inside
        // the radius are hidden.
        if (c == null || y <= c[2]) return false;
        double dx = x + 0.5 - c[0], dz = z + 0.5 - c[1];
        return dx * dx + dz * dz <= CUT_RADIUS * CUT_RADIUS;
    }

    /**
     * Picking has to go through the same projection the terrain was drawn with,
     * so the matrices and camera position of the rendered frame are kept here.
     */
    public static void captureView(Matrix4f projection, Matrix4f modelView, Vec3 camera) {
        if (active == null) return;
        // The projection times model-view is inverted, so the picking code can turn screen
        // coordinates back into camera-relative world positions.
        INVERSE_VIEW.set(projection).mul(modelView).invert();
        viewCamera = camera;
    }

    /** Passes a fresh view on to the stall screen beneath. */
    public void update(PastureView fresh) {
        if (parent instanceof PastureScreen screen) screen.updateQuietly(fresh);
    }

    @Override
    public void removed() {
        Minecraft mc = Minecraft.getInstance();
        if (started) {
            mc.options.setCameraType(previousCamera);
            mc.options.hideGui = previousHideGui;
            started = false;
            // The cutaway is switched off only after started is cleared; cutaway() dirties chunks
            // so the hidden blocks come back.
            if (cutOn) cutaway(false, cutTop);
        }
        // Only the screen that owns the static state clears it, so a newer draw screen already in
        // place is left alone.
        if (active == this) {
            active = null;
            viewCamera = null;
        }
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // No background: the world behind the screen must stay visible.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int cx = width / 2;
        g.fill(0, 0, width, 34, 0xA0000000);
        g.drawCenteredString(font, "§fHold §eleft click §fand paint your field's border on the ground.",
                cx, 7, 0xFFFFFF);
        g.drawCenteredString(font, "§7Close the loop to finish  ·  scroll to zoom  ·  WASD to move"
                + "  ·  Space/Shift to move the cutaway", cx, 20, 0xFFFFFF);

        g.fill(0, height - 52, width, height, 0xA0000000);
        String status;
        if (loop == null) {
            status = tooFar ? "§cThat is too far from the stall - stay within " + (int) FIELD_MAX + " blocks."
                    : stroke.isEmpty() ? "§7Start anywhere near your stall."
                    : "§7Keep going - bring the line back to close the loop.";
        } else if (problem != null) {
            status = "§c" + problem;
        } else {
            status = "§aGround: " + String.format("%,d", area) + " / " + String.format("%,d", 2304)
                    + " blocks  §7- ready to confirm";
        }
        g.drawCenteredString(font, status, cx, height - 45, 0xFFFFFF);

        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void tick() {
        // The previous values are saved before any change, so cameraPosition() can interpolate
        // between ticks.
        previousTarget = target;
        previousDistance = distance;

        // WASD pans the anchor. Key mappings do not fire while a screen is
        // open, so read the keys directly.
        Minecraft mc = Minecraft.getInstance();
        long window = mc.getWindow().getWindow();
        Options o = mc.options;
        // The pan speed grows with zoom: at distance 48 each tick moves 1.92 blocks, and at 8 it
        // moves 0.32.
        double step = 0.04 * distance;
        double dx = 0, dz = 0;
        if (InputConstants.isKeyDown(window, o.keyUp.getKey().getValue())) dz -= step;
        if (InputConstants.isKeyDown(window, o.keyDown.getKey().getValue())) dz += step;
        if (InputConstants.isKeyDown(window, o.keyLeft.getKey().getValue())) dx -= step;
        if (InputConstants.isKeyDown(window, o.keyRight.getKey().getValue())) dx += step;
        if (dx != 0 || dz != 0) {
            Vec3 stall = Vec3.atCenterOf(base);
            Vec3 next = target.add(dx, 0, dz);
            Vec3 off = new Vec3(next.x - stall.x, 0, next.z - stall.z);
            // The anchor is held inside a circle of PAN_LIMIT around the stall, measured in XZ
            // only; its height is not changed by panning.
            if (off.length() > PAN_LIMIT) off = off.normalize().scale(PAN_LIMIT);
            target = new Vec3(stall.x + off.x, target.y, stall.z + off.z);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        Options o = Minecraft.getInstance().options;
        // The first press only switches the cutaway on at its current height; later presses raise
        // it by one block.
        if (o.keyJump.matches(keyCode, scanCode)) { cutaway(true, cutOn ? cutTop + 1 : cutTop); return true; }
        if (o.keyShift.matches(keyCode, scanCode)) { cutaway(true, cutOn ? cutTop - 1 : cutTop); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double next = Mth.clamp(distance - scrollY * 4, NEAR, FAR);
        if (next == distance) return true;
        // Zoom on the patch of ground under the cursor, not on the stall: the
        // ground the mouse is over stays under the mouse.
        Vec3 anchor = pick(mouseX, mouseY);
        if (anchor != null) {
            // Scale about the anchor so it keeps its screen position.
            Vec3 moved = anchor.add(target.subtract(anchor).scale(next / distance));
            Vec3 stall = Vec3.atCenterOf(base);
            Vec3 off = new Vec3(moved.x - stall.x, 0, moved.z - stall.z);
            if (off.length() > PAN_LIMIT) off = off.normalize().scale(PAN_LIMIT);
            target = new Vec3(stall.x + off.x, moved.y, stall.z + off.z);
            // Both previous values are set too, so the zoom jumps at once instead of being
            // interpolated over the next tick.
            previousTarget = target;
        }
        distance = next;
        previousDistance = next;
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        // Painting starts only between the top and bottom bars, and only while no loop has been
        // closed yet.
        if (button == 0 && loop == null && mouseY > 34 && mouseY < height - 52) {
            painting = true;
            paint(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (painting && button == 0) {
            paint(mouseX, mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) painting = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    // --- camera ---

    /** Whether a draw screen currently controls the camera. */
    public static boolean controlsCamera() {
        return active != null;
    }

    public static float cameraYaw() {
        return YAW;
    }

    public static float cameraPitch() {
        return PITCH;
    }

    /** Back the camera off along the view from the anchor it looks at. */
    public static Vec3 cameraPosition(float partialTick) {
        PastureDrawScreen s = active;
        if (s == null) return Vec3.ZERO;
        Vec3 look = Vec3.directionFromRotation(PITCH, YAW);
        Vec3 at = s.previousTarget.lerp(s.target, partialTick);
        double d = Mth.lerp(partialTick, s.previousDistance, s.distance);
        return at.subtract(look.scale(d));
    }

    // --- painting ---

    private void paint(double mouseX, double mouseY) {
        Vec3 ground = pick(mouseX, mouseY);
        if (ground == null) return;
        Vec3 stall = Vec3.atCenterOf(base);
        if (Math.hypot(ground.x - stall.x, ground.z - stall.z) > FIELD_MAX) {
            tooFar = true;
            return;
        }
        tooFar = false;
        if (!stroke.isEmpty()) {
            Vec3 last = stroke.get(stroke.size() - 1);
            // Samples closer than STEP to the last one are dropped, which keeps the stroke short
            // and the crossing test cheap.
            if (Math.hypot(ground.x - last.x, ground.z - last.z) < STEP) return;
        }
        stroke.add(ground);
        closeIfLooped();
    }

    /**
     * The ground point under the cursor. The ray is unprojected through the
     * captured view when there is one; otherwise it is built from the fixed
     * camera angle and the field of view.
     */
    private Vec3 pick(double mouseX, double mouseY) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return null;
        // Mouse position is mapped to normalised device coordinates, -1 to 1 on both axes, with y
        // pointing up.
        double nx = mouseX / width * 2 - 1;
        double ny = 1 - mouseY / height * 2;
        Vec3 camera = viewCamera;
        if (camera != null) {
            // Unproject the click through the exact transform the terrain was
            // drawn with.
            Vector4f near = INVERSE_VIEW.transform(new Vector4f((float) nx, (float) ny, -1, 1));
            Vector4f far = INVERSE_VIEW.transform(new Vector4f((float) nx, (float) ny, 1, 1));
            Vec3 a = new Vec3(near.x / near.w, near.y / near.w, near.z / near.w);
            Vec3 b = new Vec3(far.x / far.w, far.y / far.w, far.z / far.w);
            // Unprojection gives points relative to the camera, so the captured camera position is
            // added to place the ray in the world.
            return groundAlong(level, camera.add(a), b.subtract(a).normalize(), PICK_DISTANCE);
        }
        // This fallback is used before any frame has been captured, for example on the first
        // click.
        Vec3 eye = cameraPosition(1f);
        Vec3 look = Vec3.directionFromRotation(PITCH, YAW);
        Vec3 right = look.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 up = right.cross(look).normalize();
        // Field of view of a vertical slice through the centre line.
        double tanY = Math.tan(Math.toRadians(mc.options.fov().get()) / 2);
        // The aspect comes from the window's framebuffer size, not the scaled
        // GUI size.
        double tanX = tanY * mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight());
        Vec3 dir = look.add(right.scale(nx * tanX)).add(up.scale(ny * tanY)).normalize();
        return groundAlong(level, eye, dir, PICK_DISTANCE);
    }

    /**
     * Walks the grid along the ray until it enters ground or water after having
     * passed through open space, and returns that point set on the surface.
     * Every block the ray touches is sampled.
     */
    private Vec3 groundAlong(ClientLevel level, Vec3 from, Vec3 dir, double maxDistance) {
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int sx = dir.x > 0 ? 1 : -1, sy = dir.y > 0 ? 1 : -1, sz = dir.z > 0 ? 1 : -1;
        double dx = Math.abs(1 / dir.x), dy = Math.abs(1 / dir.y), dz = Math.abs(1 / dir.z);
        double tx = (dir.x > 0 ? x + 1 - from.x : from.x - x) * dx;
        double ty = (dir.y > 0 ? y + 1 - from.y : from.y - y) * dy;
        double tz = (dir.z > 0 ? z + 1 - from.z : from.z - z) * dz;
        double t = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        boolean clear = false;
        while (t <= maxDistance) {
            // The grid walk is a standard voxel traversal: tx, ty, tz hold the ray distance to the
            // next boundary on each axis and dx, dy, dz the distance between boundaries. A zero
            // direction component gives an infinite step, so that axis is never chosen.
            m.set(x, y, z);
            boolean wet = wet(level, m);
            boolean solid = wet || ground(level, m);
            // A hit counts only after at least one open block has been passed, so a ray that
            // starts inside terrain keeps going instead of returning the block the camera sits in.
            if (solid && clear) {
                Vec3 at = from.add(dir.scale(t));
                // Over water the point sits just under the top of the block.
                return new Vec3(at.x, wet ? y + 0.9 : surface(x, z, y), at.z);
            }
            // Once open space has been seen, clear stays set for the rest of the walk.
            if (!solid) clear = true;
            if (tx < ty && tx < tz) { t = tx; tx += dx; x += sx; }
            else if (ty < tz) { t = ty; ty += dy; y += sy; }
            else { t = tz; tz += dz; z += sz; }
        }
        return null;
    }

    /**
     * The top of the terrain in column (x, z), searched outward from the height
     * near, first downward and then upward. Cached per column.
     */
    private double surface(int x, int z, int near) {
        long key = PastureFieldShape.key(x, z);
        Double known = surfaces.get(key);
        if (known != null) return known;
        ClientLevel level = Minecraft.getInstance().level;
        double y = near;
        if (level != null) {
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            // The search goes down first at each distance, so a floor below wins over a ledge the
            // same distance above. It looks at most 32 blocks each way and falls back to the start
            // height if nothing is found.
            for (int d = 0; d <= 32; d++) {
                double found = top(level, m, x, near - d, z);
                if (Double.isNaN(found) && d > 0) found = top(level, m, x, near + d, z);
                if (!Double.isNaN(found)) {
                    y = found;
                    break;
                }
            }
        }
        surfaces.put(key, y);
        return y;
    }

    /** The surface height if block y is the top of its column, or NaN otherwise. */
    private static double top(ClientLevel level, BlockPos.MutableBlockPos m, int x, int y, int z) {
        m.set(x, y + 1, z);
        // A block counts as the top only if the block above is neither ground nor fluid.
        if (ground(level, m) || wet(level, m)) return Double.NaN;
        m.set(x, y, z);
        if (wet(level, m)) return y + 0.9;
        if (!ground(level, m)) return Double.NaN;
        VoxelShape shape = level.getBlockState(m).getShape(level, m);
        if (shape.isEmpty()) shape = level.getBlockState(m).getCollisionShape(level, m);
        // A full block with no shape still gives a height of y + 1.
        return y + (shape.isEmpty() ? 1 : shape.max(Direction.Axis.Y));
    }

    /** Whether a block is the kind of ground a field is drawn on. */
    private static boolean ground(ClientLevel level, BlockPos pos) {
        if (hides(pos.getX(), pos.getY(), pos.getZ())) return false;
        BlockState state = level.getBlockState(pos);
        if (tree(state)) return false;
        // Blocks without collision, such as grass and flowers, are not ground.
        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) return false;
        // Only shapes covering at least half of the block's footprint count.
        double footprint = 0;
        for (AABB box : shape.toAabbs()) {
            footprint += (box.maxX - box.minX) * (box.maxZ - box.minZ);
        }
        // For example, a slab covers a footprint of 1.0, and a fence post at about 0.06 does not
        // count as ground.
        return footprint >= 0.5;
    }

    /** Whether the block holds a fluid, unless the cutaway hides it. */
    private static boolean wet(ClientLevel level, BlockPos pos) {
        return !hides(pos.getX(), pos.getY(), pos.getZ()) && !level.getFluidState(pos).isEmpty();
    }

    /** Tree blocks are looked through, so the ground under them can be painted. */
    private static boolean tree(BlockState state) {
        if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)
                || state.getBlock() instanceof LeavesBlock) return true;
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return path.contains("leaves") || path.contains("leaf")
                || path.endsWith("_log") || path.endsWith("_wood") || path.endsWith("_stem")
                || path.endsWith("_hyphae") || path.contains("branch") || path.contains("mushroom_block")
                || path.contains("azalea") || path.equals("mangrove_roots") || path.equals("cactus");
    }

    /** How far from the stall a stroke may be painted. */
    private static final double FIELD_MAX = 40;

    /** Longest ray followed when picking the ground. */
    private static final double PICK_DISTANCE = 256;

    /**
     * A stroke closes itself in two ways: its newest segment crosses an earlier
     * one, or, once it is long enough, it comes back close to where it started.
     */
    private void closeIfLooped() {
        int n = stroke.size();
        // A loop needs at least six samples before it is tested for closing.
        if (n < 6) return;
        Vec3 a = stroke.get(n - 2), b = stroke.get(n - 1);
        // The segment right before the newest one shares an endpoint with it,
        // so it is not tested.
        for (int i = 0; i < n - 3; i++) {
            Vec3 cross = crossing(a, b, stroke.get(i), stroke.get(i + 1));
            if (cross == null) continue;
            List<Vec3> closed = new ArrayList<>();
            closed.add(cross);
            // The closed loop is the crossing point followed by every sample between the two
            // crossed segments; the tail before the crossing is dropped.
            closed.addAll(stroke.subList(i + 1, n - 1));
            setLoop(closed);
            return;
        }
        // Otherwise a long enough stroke that ends near its start closes too.
        Vec3 start = stroke.get(0);
        // Closing near the start needs at least ten samples, so a short first few strokes beside
        // the start point do not close at once.
        if (n >= 10 && Math.hypot(b.x - start.x, b.z - start.z) < CLOSE) {
            setLoop(new ArrayList<>(stroke));
        }
    }

    private void setLoop(List<Vec3> closed) {
        painting = false;
        loop = closed;
        // Simplify until it fits. A free hand makes more corners than the wire
        // allows; coarser simplification always helps.
        double tolerance = 0.6;
        int[] pts = encode(closed, tolerance);
        // Each retry raises the tolerance by half again, from 0.6 to 0.9 to 1.35 and so on, until
        // at most 120 corners remain.
        while (pts.length / 2 > 120) {
            tolerance *= 1.5;
            pts = encode(closed, tolerance);
        }
        encoded = pts;
        problem = PastureFieldShape.problem(pts);
        PastureFieldShape shape = new PastureFieldShape(2, 0, pts);
        area = shape.area();
        // The preview fills every column the shape covers, one quad each.
        fillCells.clear();
        for (long key : shape.columns(base, facing)) {
            int x = PastureFieldShape.cellX(key), z = PastureFieldShape.cellZ(key);
            // Search the column's surface from the height of the nearest stroke point.
            Vec3 nearest = closed.get(0);
            double best = Double.MAX_VALUE;
            for (Vec3 p : closed) {
                double d = (p.x - x - 0.5) * (p.x - x - 0.5) + (p.z - z - 0.5) * (p.z - z - 0.5);
                if (d < best) {
                    best = d;
                    nearest = p;
                }
            }
            // The nearest stroke point's height gives the surface search a start close to the
            // drawn line, so a column under an overhang picks the ground the player painted on.
            fillCells.add(new double[]{x, surface(x, z, Mth.floor(nearest.y - 0.01)), z});
        }
        if (confirm != null) confirm.active = problem == null;
    }

    private int[] encode(List<Vec3> closed, double tolerance) {
        List<double[]> pts = new ArrayList<>();
        for (Vec3 p : closed) {
            // Corners are stored in half-blocks relative to the stall block, so a point 3.25
            // blocks east of the stall's corner becomes 6.5 and rounds to 7.
            pts.add(new double[]{(p.x - base.getX()) * 2, (p.z - base.getZ()) * 2});
        }
        List<double[]> kept = simplify(pts, tolerance);
        int[] out = new int[kept.size() * 2];
        for (int i = 0; i < kept.size(); i++) {
            out[i * 2] = (int) Math.round(kept.get(i)[0]);
            out[i * 2 + 1] = (int) Math.round(kept.get(i)[1]);
        }
        return out;
    }

    /**
     * Loop simplification: Ramer-Douglas-Peucker works on open chains, so the
     * loop is split at its first point and the point farthest from it and
     * simplified as two chains meeting there.
     */
    private static List<double[]> simplify(List<double[]> pts, double tolerance) {
        // With fewer than four points there is nothing to split, so the points are returned as
        // they are.
        if (pts.size() < 4) return pts;
        // The point farthest from the start is definitely a corner.
        int far = 0;
        double best = -1;
        for (int i = 1; i < pts.size(); i++) {
            double d = Math.hypot(pts.get(i)[0] - pts.get(0)[0], pts.get(i)[1] - pts.get(0)[1]);
            if (d > best) {
                best = d;
                far = i;
            }
        }
        List<double[]> first = new ArrayList<>(pts.subList(0, far + 1));
        // The second chain runs from the far point back to the start, so the two chains together
        // walk the whole loop.
        List<double[]> second = new ArrayList<>(pts.subList(far, pts.size()));
        second.add(pts.get(0));
        List<double[]> out = new ArrayList<>(dp(first, tolerance));
        List<double[]> rest = dp(second, tolerance);
        // The shared end points are dropped from the second chain, because the first chain already
        // holds both of them.
        out.addAll(rest.subList(1, rest.size() - 1));
        return out;
    }

    private static List<double[]> dp(List<double[]> pts, double tolerance) {
        if (pts.size() < 3) return pts;
        double[] a = pts.get(0), b = pts.get(pts.size() - 1);
        int index = -1;
        double best = 0;
        for (int i = 1; i < pts.size() - 1; i++) {
            double d = lineDistance(pts.get(i), a, b);
            if (d > best) {
                best = d;
                index = i;
            }
        }
        // If no inner point is farther than the tolerance from the chord, only the two end points
        // are kept.
        if (best <= tolerance) return List.of(a, b);
        List<double[]> left = dp(pts.subList(0, index + 1), tolerance);
        List<double[]> right = dp(pts.subList(index, pts.size()), tolerance);
        // The split point ends the left list and starts the right one, so it is taken from the
        // left side only once.
        List<double[]> out = new ArrayList<>(left.subList(0, left.size() - 1));
        out.addAll(right);
        return out;
    }

    private static double lineDistance(double[] p, double[] a, double[] b) {
        double dx = b[0] - a[0], dz = b[1] - a[1];
        double len = Math.hypot(dx, dz);
        if (len < 1e-9) return Math.hypot(p[0] - a[0], p[1] - a[1]);
        return Math.abs(dx * (a[1] - p[1]) - dz * (a[0] - p[0])) / len;
    }

    /** The point where two XZ segments meet, or null if they do not. */
    private static Vec3 crossing(Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
        double r1 = b.x - a.x, r2 = b.z - a.z;
        double s1 = d.x - c.x, s2 = d.z - c.z;
        double den = r1 * s2 - r2 * s1;
        if (Math.abs(den) < 1e-9) return null;
        // t and u are the fractions along each segment at which the two lines meet; both must lie
        // in 0 to 1 for the segments to cross.
        double t = ((c.x - a.x) * s2 - (c.z - a.z) * s1) / den;
        double u = ((c.x - a.x) * r2 - (c.z - a.z) * r1) / den;
        if (t < 0 || t > 1 || u < 0 || u > 1) return null;
        // The crossing takes its height from the newer segment's start point.
        return new Vec3(a.x + r1 * t, a.y, a.z + r2 * t);
    }

    private void clearStroke() {
        stroke.clear();
        fillCells.clear();
        surfaces.clear();
        loop = null;
        encoded = null;
        problem = null;
        area = 0;
        tooFar = false;
        if (confirm != null) confirm.active = false;
    }

    private void confirmField() {
        if (encoded == null || problem != null) return;
        PacketDistributor.sendToServer(new C2S_PastureActionPacket(base,
                PastureActions.Action.FIELD_DRAW.ordinal(), null, 0, PastureFieldShape.format(encoded)));
        onClose();
    }

    // --- in-world drawing ---

    /** Draws the stall marker, the fill and the stroke while a draw screen is open. */
    public static void renderWorld(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float partialTick) {
        PastureDrawScreen s = active;
        if (s != null) s.drawWorld(b, cam, left, up);
    }

    private void drawWorld(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up) {
        double now = Util.getMillis() / 1000.0;
        Vec3 stall = Vec3.atCenterOf(base);
        // The stall ring sits just above the surface found under the stall, so it is not hidden
        // inside the terrain.
        double stallY = surface(base.getX(), base.getZ(), base.getY() - 1) + 0.05;

        // A pulsing ring and puff mark the stall.
        float beat = 0.6f + 0.4f * (float) Math.sin(now * 4);
        FxGeometry.disc(b, cam, new Vec3(stall.x, stallY, stall.z), new Vec3(0, 1, 0),
                4.5f, 40, 0xFFFFE08A, 0xFFFFE08A, 0.22f * beat, 0);
        FxGeometry.puff(b, cam, left, up, stall.x, stallY + 1.6, stall.z, 0.9f, 0xFFFFFFFF, PAINT_GLOW, 0.7f * beat, 20);

        // The fill, one quad per cell, on the surface of each cell.
        if (loop != null) {
            int fill = problem == null ? GOOD : BAD;
            for (double[] c : fillCells) {
                double x = c[0], y = c[1] + 0.03, z = c[2];
                FxGeometry.quadFace(b, cam, x, y, z, x + 1, y, z, x + 1, y, z + 1, x, y, z + 1, fill, 0.13f);
            }
        }

        // The stroke: a glowing ribbon following the ground under the line.
        List<Vec3> path = loop != null ? closedPath(loop) : stroke;
        if (path.size() < 2) return;
        int core = loop == null ? PAINT : (problem == null ? GOOD : BAD);
        int glow = loop == null ? PAINT_GLOW : core;
        band(b, cam, path, glow, 0.55f, 0.45f);
        band(b, cam, path, core, 0.16f, 1.0f);
    }

    private static List<Vec3> closedPath(List<Vec3> loop) {
        List<Vec3> out = new ArrayList<>(loop);
        out.add(loop.get(0));
        return out;
    }

    /**
     * Draws the path as a ribbon draped over the ground. The path is sampled
     * every quarter block on the surface, and where the surface height jumps
     * between two samples a vertical step is inserted.
     */
    private void band(VertexConsumer b, Vec3 cam, List<Vec3> path, int color, float width, float alpha) {
        List<Vec3> nodes = new ArrayList<>();
        List<Vec3> sides = new ArrayList<>();
        Vec3 side = new Vec3(1, 0, 0);
        for (int i = 0; i + 1 < path.size(); i++) {
            Vec3 p = path.get(i), q = path.get(i + 1);
            double len = Math.hypot(q.x - p.x, q.z - p.z);
            if (len < 1e-4) continue;
            double dx = (q.x - p.x) / len, dz = (q.z - p.z) / len;
            side = new Vec3(-dz, 0, dx);
            int steps = Math.max(1, (int) Math.ceil(len / 0.25));
            // After the first segment, the first sample of each segment repeats the last sample of
            // the one before, so it is skipped.
            for (int k = i == 0 ? 0 : 1; k <= steps; k++) {
                double t = (double) k / steps;
                double x = p.x + (q.x - p.x) * t, z = p.z + (q.z - p.z) * t;
                // The 0.01 bias keeps a point lying exactly on a block top in that block, not in
                // the one above it.
                double y = surface(Mth.floor(x), Mth.floor(z), Mth.floor(Mth.lerp(t, p.y, q.y) - 0.01)) + 0.04;
                if (!nodes.isEmpty()) {
                    Vec3 prev = nodes.get(nodes.size() - 1);
                    if (Math.abs(prev.y - y) > 0.05) {
                        // A vertical step halfway between the two samples,
                        // nudged slightly along the path.
                        double mx = (prev.x + x) / 2, mz = (prev.z + z) / 2;
                        // The step is nudged a little along the path, so its high and low edges do
                        // not sit at the same spot.
                        double off = prev.y > y ? 0.03 : -0.03;
                        Vec3 edgeHigh = new Vec3(mx + dx * off, prev.y, mz + dz * off);
                        Vec3 edgeLow = new Vec3(mx + dx * off, y, mz + dz * off);
                        nodes.add(edgeHigh); sides.add(side);
                        nodes.add(edgeLow); sides.add(side);
                    }
                }
                nodes.add(new Vec3(x, y, z)); sides.add(side);
            }
        }
        int n = nodes.size();
        if (n < 2) return;
        float[] widths = new float[n];
        float[] alphas = new float[n];
        int[] colors = new int[n];
        for (int i = 0; i < n; i++) { widths[i] = width; alphas[i] = alpha; colors[i] = color; }
        FxGeometry.sheet(b, cam, nodes.toArray(new Vec3[0]), sides.toArray(new Vec3[0]),
                widths, colors, alphas);
    }
}
