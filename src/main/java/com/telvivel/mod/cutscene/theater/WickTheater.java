package com.telvivel.mod.cutscene.theater;

import com.mojang.logging.LogUtils;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import com.telvivel.mod.client.CameraHandoff;
import com.telvivel.mod.client.TelviVelNameTags;
import com.telvivel.mod.cutscene.AscensionCutscene;
import com.telvivel.mod.cutscene.DuelCutscene;
import com.telvivel.mod.cutscene.scene.Scene;
import com.telvivel.mod.cutscene.scene.SceneMath;
import com.telvivel.mod.cutscene.scene.SceneParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.slf4j.Logger;

/**
 * Plays Wick's Tale: the scenes under cutscenes/wicktale/, started at the
 * server's direction, with the camera, the HUD and the screen held for the
 * length of the tale. Where Wick stands is where the tale is anchored.
 */
public final class WickTheater {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int LINES = 13;
    private static final String DIR = "cutscenes/wicktale/";
    private static final StageRenderer RENDERER = new StageRenderer();

    /** Skip prompt height as a share of the screen, and its inset from the edges. */
    private static final double PROMPT_SIZE = 0.022;
    private static final double PROMPT_INSET = 0.03;
    /** Music fade-out in seconds: at the end of the tale, and on a skip. */
    private static final double MUSIC_FADE_END = 2.5;
    private static final double MUSIC_FADE_SKIP = 1.5;

    /** How far Wick's head may turn from his facing, in degrees. */
    private static final double HEAD_LIMIT = 75;

    /** Ticks the screens must stay clear before a held start begins or the
     *  ready reply goes out: 2s at 20 TPS. */
    static final int SETTLE_TICKS = 40;

    /** The one tale on screen, or null. Read from the client tick and every
     *  render path: volatile. */
    private static volatile Tale tale;
    /** An ask or a start still waiting for the screens to clear. */
    private static boolean asked;
    private static TaleDirection.Start held;
    private static int clearTicks;
    /**
     * Whether TheaterScreen has been added to JourneyMap's screen blacklist
     * (ScreenEventHandler's named field), which keeps its minimap off the tale.
     * Written once and never undone.
     */
    private static boolean minimapKept;

    private static final class Tale {
        final TaleDirection.Start where;
        final double facing;
        final List<Scene> scenes;
        final TalePlan plan;
        final StageRenderer.Stage[] stages;
        final List<CompletableFuture<SceneMesher.Mesh>> meshes = new ArrayList<>();
        final TheaterCast[] casts;

        final SkipHold skip = new SkipHold();
        long startNanos;
        volatile boolean cancelled;
        boolean skipDown;
        boolean cameraTaken;
        boolean handedBack;
        boolean ended;
        CameraType savedCamera;
        /**
         * The value -1 means no scene has been entered yet.
         */
        int shownScene = -1;
        boolean musicStarted;
        /**
         * Long.MIN_VALUE marks that no real hour is currently saved.
         */
        long savedDayTime = Long.MIN_VALUE;
        boolean savedHideGui;
        TheaterScreen screen;

        Tale(TaleDirection.Start where, double facing, List<Scene> scenes) {
            this.where = where;
            this.facing = facing;
            this.scenes = scenes;
            List<TalePlan.Entry> entries = new ArrayList<>();
            for (Scene s : scenes) entries.add(new TalePlan.Entry(s.line(), s.duration()));
            this.plan = new TalePlan(entries);
            this.stages = new StageRenderer.Stage[scenes.size()];
            this.casts = new TheaterCast[scenes.size()];
            for (int i = 0; i < scenes.size(); i++) meshes.add(null);
        }

        /**
         * The clock runs from startNanos, so moving that value back moves the whole tale forward
         * in time.
         */
        double now() {
            return (double) (Util.getNanos() - startNanos) / 1_000_000_000.0;
        }
    }

    private WickTheater() {}

    // ---------------------------------------------------------------------
    // The directions that come from the server
    // ---------------------------------------------------------------------

    /**
     * Obeys a direction from the server: an end, an ask, or a start with where
     * the tale stands. Anything else is ignored.
     */
    public static void direct(String kind) {
        // held is cleared before the abort, so an end that arrives while a start waits for the
        // screens also drops that start.
        if (TaleDirection.isEnd(kind)) { held = null; abort(); }
        else if (TaleDirection.isAsk(kind)) ask();
        else { TaleDirection.Start start = TaleDirection.parseStart(kind); if (start != null) start(start); }
    }

    /**
     * Tells the server the tale's scenes are here, and arms the settle wait for
     * the ready reply.
     */
    private static void ask() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !hasScenes(mc)) return;
        asked = true;
        clearTicks = 0;
        mc.player.connection.sendCommand("wicktale hello");
    }

    /**
     * Begins at once if nothing is on screen; otherwise holds the start until
     * the screens clear and tells the server it is waiting.
     */
    private static void start(TaleDirection.Start where) {
        Minecraft mc = Minecraft.getInstance();
        if (tale != null || mc.player == null || mc.level == null) return;
        // A clear screen starts the tale at once with no settle wait. Only a blocked start is held
        // and reported to the server as waiting.
        if (screensClear(mc)) {
            begin(where);
            return;
        }
        // A start that is blocked by another cutscene, or that has no scene files, is dropped
        // rather than held.
        if (otherCutscene() || !hasScenes(mc)) return;
        held = where;
        clearTicks = 0;
        mc.player.connection.sendCommand("wicktale waiting");
    }

    /**
     * Counts ticks with the screens clear. After {@link #SETTLE_TICKS} a held
     * start begins, or else the server hears that the client is ready.
     */
    private static void settle(Minecraft mc) {
        // Nothing is pending, so the count is left alone.
        if (!asked && held == null) return;
        if (mc.player == null || mc.level == null) return;
        // Any tick with a screen open, a dead player or another cutscene resets the count, so the
        // 40 ticks must run clear back to back.
        clearTicks = screensClear(mc) && !otherCutscene() ? clearTicks + 1 : 0;
        if (clearTicks < SETTLE_TICKS) return;
        clearTicks = 0;
        // A held start wins over a pending ask: once the screens settle it begins the tale, and
        // the ready reply is not sent.
        if (held != null) {
            TaleDirection.Start where = held;
            held = null;
            begin(where);
        } else {
            asked = false;
            mc.player.connection.sendCommand("wicktale ready");
        }
    }

    /** Nothing on top of the gameplay screen, and the player alive. */
    private static boolean screensClear(Minecraft mc) {
        return mc.screen == null && mc.getOverlay() == null
                && mc.player != null && mc.player.isAlive();
    }

    /** Another cutscene already holds the camera. */
    private static boolean otherCutscene() {
        return AscensionCutscene.isHeld() || DuelCutscene.isHeld();
    }

    private static boolean hasScenes(Minecraft mc) {
        return mc.getResourceManager().getResource(
                ResourceLocation.fromNamespaceAndPath("telvivel", DIR + "s01.json")).isPresent();
    }

    private static void begin(TaleDirection.Start where) {
        Minecraft mc = Minecraft.getInstance();
        if (tale != null || mc.player == null || mc.level == null) return;
        if (otherCutscene()) {
            LOGGER.info("[TelviVel] Wick's Tale not started: another cutscene holds the camera");
            return;
        }
        List<Scene> scenes = loadScenes();
        if (scenes.isEmpty()) {
            LOGGER.warn("[TelviVel] Wick's Tale not started: no scene files could be read");
            return;
        }
        Tale t = new Tale(where, SceneMath.facingToward(
                where.x(), where.z(), mc.player.getX(), mc.player.getZ(), where.yaw()), scenes);
        t.startNanos = Util.getNanos();
        tale = t;
        // Whatever was playing stops: the tale brings its own sound.
        asked = false;
        // The sound manager is stopped before the tale's own music can start.
        mc.getSoundManager().stop();
        mc.player.connection.sendCommand("wicktale started");
        schedule(t, 0);
        // The HUD hides for the length of the tale.
        t.savedHideGui = mc.options.hideGui;
        mc.options.hideGui = true;
        keepMinimapOff();
        // The tale plays inside its own screen.
        t.screen = new TheaterScreen();
        mc.setScreen(t.screen);
    }

    /** Once, and for good - see {@link #minimapKept}. */
    private static void keepMinimapOff() {
        // The flag is set before the attempt, so a failed reflection lookup is tried and logged
        // only once.
        if (minimapKept) return;
        minimapKept = true;
        try {
            Field field = Class.forName("journeymap.client.event.handlers.ScreenEventHandler")
                    .getDeclaredField("BLACK_LISTED_SCREENS");
            field.setAccessible(true);
            @SuppressWarnings("unchecked") List<String> screens = (List<String>) field.get(null);
            // The contains check keeps the name from being added twice if the list already holds
            // it.
            if (!screens.contains(TheaterScreen.class.getName()))
                screens.add(TheaterScreen.class.getName());
        } catch (ClassNotFoundException e) {
            // no JourneyMap installed: nothing is drawing a minimap
        } catch (Throwable e) {
            LOGGER.warn("[TelviVel] Wick's Tale: JourneyMap's minimap could not be kept off the tale ({})",
                    e.toString());
        }
    }

    private static List<Scene> loadScenes() {
        var resources = Minecraft.getInstance().getResourceManager();
        List<Scene> out = new ArrayList<>();
        // Scene files are read in order from s01 to s13. Missing or unreadable ones are left out,
        // so list indexes need not match line numbers.
        for (int line = 1; line <= LINES; line++) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                    "telvivel", DIR + String.format("s%02d.json", line));
            Optional<Resource> res = resources.getResource(id);
            if (res.isEmpty()) continue;
            try (InputStream in = res.get().open()) {
                Scene s = SceneParser.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // A line number that does not match is only warned about. The scene is still kept
                // at its position in the file order.
                if (s.line() != line)
                    LOGGER.warn("[TelviVel] Wick's Tale: {} says it is line {}", id, s.line());
                out.add(s);
            } catch (Exception e) {
                LOGGER.warn("[TelviVel] Wick's Tale: scene {} left out ({})", id, e.getMessage());
            }
        }
        return out;
    }

    // ---------------------------------------------------------------------
    // Leaving it
    // ---------------------------------------------------------------------

    /** Ends the tale on the server's word, stopping its music at once. */
    private static void abort() {
        if (tale == null) return;
        TaleMusic.stop(Minecraft.getInstance());
        end(Minecraft.getInstance());
    }

    /** Routed from the skip key's mapping. */
    static void skipKey(boolean down) {
        if (tale != null) tale.skipDown = down;
    }

    // ---------------------------------------------------------------------
    // The tick
    // ---------------------------------------------------------------------

    /**
     * Runs the tale: the skip hold, taking and handing back the camera, keeping
     * our screen open, scene changes and the scene's hour. Without a tale, it
     * counts the settle wait.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        Tale t = tale;
        Minecraft mc = Minecraft.getInstance();
        if (t == null) {
            // A pending ask or start waits for the screens to clear.
            settle(mc);
            return;
        }
        if (mc.player == null || mc.level == null) { end(mc); return; }

        double now = t.now();
        // The skip counts only while our own screen is on top, so a key held over a pause menu or
        // chat does not fill the hold. After the hand-back the skip is ignored.
        if (!t.handedBack && t.skip.update(t.skipDown && mc.screen == t.screen, now)) {
            skip(mc, t, now);
            // The clock has just jumped, so now is read again before the plan is sampled.
            // Otherwise this tick would still act on the skipped moment.
            now = t.now();
        }
        TalePlan.Frame f = t.plan.at(now);

        // The camera is taken on the first SCENE frame, not during the intro, and is never taken
        // again after the hand-back.
        if (!t.cameraTaken && !t.handedBack && f.phase() == TalePlan.Phase.SCENE) takeCamera(mc, t);
        // The hand-back can come before DONE. The tale keeps drawing its closing fade while the
        // camera and HUD are already the player's own.
        if (!t.handedBack && now >= t.plan.handBack()) {
            handBack(mc, t);
            // The server hears the tale is over as the camera comes back.
            mc.player.connection.sendCommand("wicktale finished");
        }
        if (f.phase() == TalePlan.Phase.DONE) { end(mc); return; }

        // If something closed our screen mid-tale, it is reopened every tick until the tale ends.
        if (mc.screen == null) mc.setScreen(t.screen);

        int scene = f.scene();
        if (scene >= 0 && scene != t.shownScene) enterScene(mc, t, scene);

        // A world scene that asks for a time holds it; any other scene gets the
        // world's own hour back.
        holdDayTime(mc, t, scene);
    }

    /**
     * Tells the server which line was skipped, moves the clock to the
     * hand-back, lets the music go quickly and gives the camera back.
     */
    private static void skip(Minecraft mc, Tale t, double now) {
        if (mc.player != null) {
            mc.player.connection.sendCommand("wicktale skip " + t.plan.lineAt(now));
        }
        double back = t.plan.handBack();
        // Moving startNanos back by the gap makes now() equal the hand-back time at once. For
        // example, a skip at now=10 with handBack=40 moves the start 30 s earlier, so the next
        // now() reads 40.
        if (now < back) t.startNanos -= (long) ((back - now) * 1_000_000_000.0);
        TaleMusic.fadeOut(MUSIC_FADE_SKIP);
        handBack(mc, t);
    }

    private static void enterScene(Minecraft mc, Tale t, int index) {
        t.shownScene = index;
        // What the player has moved on from can go.
        for (int i = 0; i < index; i++) {
            if (t.stages[i] != null) { RENDERER.release(t.stages[i]); t.stages[i] = null; }
            t.casts[i] = null;
        }
        schedule(t, index);
        // Only the next set scene is built ahead.
        for (int i = index + 1; i < t.scenes.size(); i++) {
            if (!t.scenes.get(i).world()) { schedule(t, i); break; }
        }
        Scene s = t.scenes.get(index);
        // The cast is kept if drawSet already made it for this scene.
        if (t.casts[index] == null) t.casts[index] = TheaterCast.cast(s);
        // The first scene with a music cue starts the soundtrack.
        if (s.music() != null && !t.musicStarted && !t.handedBack) startMusic(mc, t, s.music());
    }

    private static void schedule(Tale t, int index) {
        // Each scene is scheduled at most once: a non-null future marks it as queued.
        if (index >= t.scenes.size() || t.meshes.get(index) != null) return;
        // World scenes build no mesh: they play in the world itself.
        Scene s = t.scenes.get(index);
        if (s.world()) return;
        CompletableFuture<SceneMesher.Mesh> job = CompletableFuture.supplyAsync(
                () -> SceneMesher.build(new SceneLevel(s), () -> t.cancelled), Util.backgroundExecutor());
        // whenComplete runs on the builder's thread and can finish after end(). The cancelled
        // check makes sure a late mesh is still freed.
        job.whenComplete((mesh, error) -> {
            if (error != null) LOGGER.warn("[TelviVel] Wick's Tale: scene {} could not be built", s.id(), error);
            // A build that outlives the tale frees its mesh.
            if (mesh != null && t.cancelled) mesh.free();
        });
        t.meshes.set(index, job);
    }

    private static void takeCamera(Minecraft mc, Tale t) {
        t.cameraTaken = true;
        t.savedCamera = CameraHandoff.claim(mc);
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
    }

    private static void handBack(Minecraft mc, Tale t) {
        t.handedBack = true;
        // The music fades out as the camera comes back.
        TaleMusic.fadeOut(MUSIC_FADE_END);
        restoreDayTime(mc, t);
        if (t.cameraTaken) {
            // With no saved camera type, this falls back to first person.
            mc.options.setCameraType(t.savedCamera == null ? CameraType.FIRST_PERSON : t.savedCamera);
        }
        t.cameraTaken = false;
        // The HUD comes back as it was.
        mc.options.hideGui = t.savedHideGui;
        // The screen itself is closed in {@link #end}.
    }

    /**
     * A world scene with a sky time sets the world's hour, saving the real one
     * the first time; any other scene restores it.
     */
    private static void holdDayTime(Minecraft mc, Tale t, int scene) {
        if (t.handedBack || mc.level == null) return;
        Scene s = scene >= 0 ? t.scenes.get(scene) : null;
        if (s != null && s.world() && s.sky() != null && s.sky().time() >= 0) {
            // Long.MIN_VALUE means nothing is saved. Only the first held scene records the real
            // hour, so moving between two held scenes does not save a forced hour.
            if (t.savedDayTime == Long.MIN_VALUE) t.savedDayTime = mc.level.getDayTime();
            mc.level.setDayTime(s.sky().time());
        } else {
            restoreDayTime(mc, t);
        }
    }

    private static void restoreDayTime(Minecraft mc, Tale t) {
        // With nothing saved this does nothing, so it is safe to call on every tick and from both
        // handBack and end.
        if (t.savedDayTime == Long.MIN_VALUE || mc.level == null) return;
        mc.level.setDayTime(t.savedDayTime);
        t.savedDayTime = Long.MIN_VALUE;
    }

    private static void startMusic(Minecraft mc, Tale t, Scene.Music cue) {
        ResourceLocation id = ResourceLocation.parse(cue.sound());
        // Marked started either way: an unregistered sound is warned about once,
        // and the tale does not try again.
        t.musicStarted = true;
        if (mc.getSoundManager().getSoundEvent(id) == null) {
            LOGGER.warn("[TelviVel] Wick's Tale: music {} is not registered", id);
            return;
        }
        TaleMusic.start(mc, id, (float) cue.volume());
    }

    private static void end(Minecraft mc) {
        Tale t = tale;
        if (t == null) return;
        // tale is cleared first, so a second end() call returns at once. Every render path that
        // reads tale also sees the tale gone from here on.
        tale = null;
        // Cancelling stops pending mesh builds and frees what they finish.
        t.ended = true;
        t.cancelled = true;
        // Whatever path ended the tale, the camera and the HUD come back.
        if (!t.handedBack) handBack(mc, t);
        restoreDayTime(mc, t);
        for (int i = 0; i < t.stages.length; i++) {
            if (t.stages[i] != null) RENDERER.release(t.stages[i]);
            t.stages[i] = null;
        }
        // Only builds that are already done are freed here. Builds still running see cancelled and
        // free their own mesh in whenComplete.
        for (CompletableFuture<SceneMesher.Mesh> job : t.meshes) {
            if (job != null && job.isDone() && !job.isCompletedExceptionally()) {
                SceneMesher.Mesh mesh = job.getNow(null);
                if (mesh != null) mesh.free();
            }
        }
        // The renderer is shared across tales and is disposed at the end of each one. warm() is
        // called again in the next tale's intro.
        RENDERER.dispose();
        // Close our screen only if it is still the one open.
        if (mc.screen == t.screen) mc.setScreen(null);
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Leaving the world drops any pending ask or start and ends the tale.
        asked = false; held = null; clearTicks = 0;
        end(Minecraft.getInstance());
    }

    // ---------------------------------------------------------------------
    // The hooks for the camera, the actors and the HUD
    // ---------------------------------------------------------------------

    /** True while the tale holds the camera. */
    public static boolean controlsCamera() {
        Tale t = tale;
        return t != null && t.cameraTaken && !t.handedBack;
    }

    public static boolean isActive() {
        return tale != null;
    }

    /**
     * Wick's head turned toward the camera, within {@link #HEAD_LIMIT} of his
     * facing. Null off the tale.
     */
    public static float[] wickHeadLook(Entity wick) {
        Tale t = filming(wick);
        if (t == null) return null;
        var cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double[] look = new double[2];
        SceneMath.headToward(
                new double[] {wick.getX(), wick.getY() + wick.getEyeHeight(), wick.getZ()},
                new double[] {cam.x, cam.y, cam.z}, t.facing, HEAD_LIMIT, look);
        return new float[] {(float) look[0], (float) look[1]};
    }

    /** The facing Wick's body holds while the tale films him. Null off the tale. */
    public static Float wickFacing(Entity wick) {
        Tale t = filming(wick);
        return t == null ? null : (float) t.facing;
    }

    /** The tale, if it holds the camera and this entity stands where the tale
     *  is anchored. */
    private static Tale filming(Entity wick) {
        Tale t = tale;
        if (t == null || !controlsCamera()) return null;
        // Wick is recognised by standing within one block of the anchor: the squared distance is
        // at most 1.
        return wick.distanceToSqr(t.where.x(), t.where.y(), t.where.z()) > 1 ? null : t;
    }

    /** The camera shot now, or null when no world scene has played yet. */
    public static TaleCamera.Shot liveShot() {
        Tale t = tale;
        if (t == null) return null;
        TalePlan.Frame f = t.plan.at(t.now());
        // index can be -1 before the first scene, in which case the loop does not run and null is
        // returned.
        int index = f.scene();
        double local = f.local();
        // The current world scene's shot, or the last shot of the nearest world
        // scene before it.
        for (int i = index; i >= 0; i--) {
            Scene s = t.scenes.get(i);
            if (s.world()) {
                double at = i == index ? local : s.duration();
                return TaleCamera.toWorld(TaleCamera.sample(s.camera(), at), anchor(t), t.facing);
            }
        }
        return null;
    }

    private static double[] anchor(Tale t) {
        return new double[] {t.where.x(), t.where.y(), t.where.z()};
    }

    /**
     * Fills in the camera's angles (yaw, pitch, roll) and position from the
     * live shot. False when there is no shot.
     */
    public static boolean placeCamera(float[] angles, double[] pos) {
        TaleCamera.Shot shot = liveShot();
        if (shot == null) return false;
        double[] look = new double[2];
        SceneMath.lookAngles(shot.pos(), shot.at(), look);
        angles[0] = (float) look[0];
        angles[1] = (float) look[1];
        angles[2] = TaleCamera.gameRoll(shot.roll());
        System.arraycopy(shot.pos(), 0, pos, 0, 3);
        return true;
    }

    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (!controlsCamera()) return;
        TaleCamera.Shot shot = liveShot();
        if (shot != null) event.setFOV(shot.fov());
    }

    /**
     * While the tale holds the camera, hides owned Pixelmon and real players -
     * only entities the level still knows by their id.
     */
    public static boolean hides(Entity e) {
        // The identity check skips entities the level does not hold under this id, so only real
        // level entities are hidden. Pixelmon without an owner stay visible.
        if (!controlsCamera() || e.level().getEntity(e.getId()) != e) return false;
        if (e instanceof PixelmonEntity mon) return mon.getOwnerUUID() != null;
        return e instanceof Player p && !TelviVelNameTags.isNonPlayerActor(p);
    }

    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        if (hides(event.getEntity())) event.setCanceled(true);
    }

    /** Draws the world scene's actors once the world's entities are drawn. */
    public static void onRenderStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Tale t = tale;
        // Actors are drawn only while the camera is held, which is the same window in which the
        // real players are hidden.
        if (t == null || !t.cameraTaken || t.handedBack) return;
        TalePlan.Frame f = t.plan.at(t.now());
        int index = f.scene();
        if (index < 0 || !t.scenes.get(index).world() || t.casts[index] == null) return;
        var camera = event.getCamera().getPosition();
        t.casts[index].drawWorld(camera, f.local(), anchor(t), (float) t.facing);
    }

    public static void onGuiRender(RenderGuiEvent.Pre event) {
        if (tale != null) event.setCanceled(true);
    }

    // ---------------------------------------------------------------------
    // What draws inside our screen
    // ---------------------------------------------------------------------

    /** Draws the sets, fades, subtitles and skip prompt inside our screen. */
    static void renderScreen(GuiGraphics g) {
        Tale t = tale;
        if (t == null) return;
        Minecraft mc = Minecraft.getInstance();
        double now = t.now();
        TalePlan.Frame f = t.plan.at(now);
        int index = f.scene();
        double local = f.local();
        boolean showsScene = index >= 0 && t.cameraTaken && !t.handedBack;
        int w = g.guiWidth();
        int h = g.guiHeight();

        // What is batched goes out before the set is drawn.
        g.flush();
        // The intro warms the renderer up.
        if (f.phase() == TalePlan.Phase.INTRO) RENDERER.warm();

        Scene scene = showsScene ? t.scenes.get(index) : null;
        if (scene != null) {
            // World scenes grade the live world; set scenes draw their set, or
            // black while it builds.
            if (scene.world()) {
                RENDERER.gradeLive(scene.post());
            } else if (!drawSet(t, index, local)) {
                g.fill(0, 0, w, h, 0xFF000000);
            }
            // The scene's own fade over it.
            if (scene.fade() != null) {
                double a = Mth.clamp(scene.fade().alpha().sample(local), 0, 1);
                if (a > 0) g.fill(0, 0, w, h, alpha(a) << 24 | scene.fade().color() & 0xFFFFFF);
            }
        }
        if (f.black() > 0) g.fill(0, 0, w, h, alpha(f.black()) << 24);

        if (scene != null) subtitle(g, mc.font, scene, local, w, h, mc.getWindow().getGuiScale());
        if (!t.handedBack) prompt(g, mc.font, t, now, w, h, mc.getWindow().getGuiScale());
        // Uploads start at scene 0 even before the first scene, so the first sets can reach the
        // GPU during the intro.
        if (!t.handedBack) uploadAhead(t, Math.max(index, 0));
    }

    /**
     * Uploads at most one ready mesh per frame, from the current scene and the
     * two after it.
     */
    private static void uploadAhead(Tale t, int from) {
        if (RENDERER.failed()) return;
        // The loop returns after the first finished future, even one whose mesh is null. This caps
        // GPU upload work at one mesh per frame.
        for (int i = from; i < t.scenes.size() && i <= from + 2; i++) {
            if (t.stages[i] != null || t.scenes.get(i).world()) continue;
            CompletableFuture<SceneMesher.Mesh> job = t.meshes.get(i);
            if (job == null || !job.isDone() || job.isCompletedExceptionally()) continue;
            SceneMesher.Mesh mesh = job.getNow(null);
            if (mesh != null) t.stages[i] = RENDERER.upload(t.scenes.get(i), mesh);
            return;
        }
    }

    /** Draws a set scene with its actors. False while its mesh builds. */
    private static boolean drawSet(Tale t, int index, double local) {
        // Once the renderer has failed, set scenes always show black.
        if (RENDERER.failed()) return false;
        if (t.stages[index] == null) {
            CompletableFuture<SceneMesher.Mesh> job = t.meshes.get(index);
            // A scene reached without being prebuilt gets its build queued here, and shows black
            // until it is done.
            if (job == null) schedule(t, index);
            if (job == null || !job.isDone() || job.isCompletedExceptionally()) return false;
            SceneMesher.Mesh mesh = job.getNow(null);
            if (mesh == null) return false;
            t.stages[index] = RENDERER.upload(t.scenes.get(index), mesh);
        }
        TheaterCast cast = t.casts[index];
        if (cast == null) cast = t.casts[index] = TheaterCast.cast(t.scenes.get(index));
        return RENDERER.drawSet(t.stages[index], local, cast);
    }

    /**
     * The current subtitle, sized by {@link SubtitleLayout}, fading in and out
     * over a dim box.
     */
    private static void subtitle(GuiGraphics g, Font font, Scene scene, double local, int w, int h, double guiScale) {
        Scene.Subtitle cue = scene.subtitleAt(local);
        if (cue == null) return;
        double a = SubtitleLayout.alpha(cue.t0(), cue.t1(), local);
        if (a <= 0.02) return;
        SubtitleLayout l = SubtitleLayout.of(cue.text(), w, h, guiScale, font::width, font.lineHeight, 4f);
        g.pose().pushPose();
        // A dim box behind the text.
        fillF(g, l.boxX0(), l.boxY0(), l.boxX1(), l.boxY1(), alpha(a * SubtitleLayout.BACKDROP) << 24);
        int color = alpha(a) << 24 | SubtitleLayout.TEXT_COLOR;
        for (int i = 0; i < l.lines().size(); i++) {
            g.pose().pushPose();
            g.pose().translate(l.lineX()[i], l.lineY()[i], 0);
            g.pose().scale(l.scale(), l.scale(), 1);
            g.drawString(font, l.lines().get(i), 0, 0, color, false);
            g.pose().popPose();
        }
        g.pose().popPose();
    }

    /**
     * The skip prompt at the bottom right, with a bar under it that fills while
     * the skip key is held.
     */
    private static void prompt(GuiGraphics g, Font font, Tale t, double now, int w, int h, double guiScale) {
        if (TheaterKeys.SKIP == null) return;
        Component text = Component.translatable("telvivel.wicktale.skip",
                TheaterKeys.SKIP.getTranslatedKeyMessage());
        // About 2.2% of the screen height, at an integer scale step.
        float scale = (float) (Math.max(1, Math.round(h * guiScale * PROMPT_SIZE / font.lineHeight)) / guiScale);
        float tw = font.width(text) * scale;
        float th = font.lineHeight * scale;
        float x = (float) (w * (1 - PROMPT_INSET)) - tw;
        float y = (float) (h * (1 - PROMPT_INSET)) - th * 1.6f;
        double held = t.skip.progress(now);
        double shown = t.skip.promptAlpha(now);
        // A held key brightens the prompt, from alpha 150 to 235. The whole prompt is skipped once
        // it falls below 5.
        int a = (int) Math.round((held > 0 ? 235 : 150) * shown);
        if (a < 5) return;

        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1);
        g.drawString(font, text, 0, 0, a << 24 | 0xFFF6E6, true);
        g.pose().popPose();

        // A faint bar under the prompt, and over it the held share of the skip.
        float barY = y + th * 1.25f;
        float barH = Math.max(1, th * 0.18f);
        fillF(g, x, barY, x + tw, barY + barH, (int) Math.round(80 * shown) << 24);
        if (held > 0) fillF(g, x, barY, x + (float) (tw * held), barY + barH, 0xE0FFF6E6);
    }

    private static void fillF(GuiGraphics g, float x0, float y0, float x1, float y1, int argb) {
        g.pose().pushPose();
        g.pose().translate(x0, y0, 0);
        // Scaling a 1×1 fill lets the box take fractional GUI coordinates, which the integer
        // fill(...) cannot draw.
        g.pose().scale(x1 - x0, y1 - y0, 1);
        g.fill(0, 0, 1, 1, argb);
        g.pose().popPose();
    }

    private static int alpha(double a) {
        // The alpha is clamped to 0-255, so it can be shifted into the top byte of an ARGB colour.
        // For example, 0.55 becomes 140.
        return Mth.clamp((int) Math.round(a * 255), 0, 255);
    }
}
