/*
 * Turns a JSON scene document into a Scene, refusing any value out of range, any list past its cap
 * and any unknown key. parse reads the text into a Gson tree and wraps the root in Obj. Obj
 * carries a dotted path into every error, so each failure reads like "actors[2].pos: is missing".
 * read walks the top-level fields in a fixed order and hands blocks, plants, sky, post and every
 * animated value to helpers; channel handles the animated values. Block columns pass from base64
 * through inflate to decodeColumns, which uses readVar and unzig. The static fields are all
 * constants; per-call state such as the set of used ids is local to read.
 */
package com.telvivel.mod.cutscene.scene;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvivel.mod.emote.EmoteSampler;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads a scene document (format 1) into a {@link Scene}.
 *
 * <p>Every value is checked against a range, every list against a length, and anything
 * unknown is refused rather than skipped. An {@link IllegalArgumentException} carrying the
 * field's path reports what is wrong.</p>
 */
public final class SceneParser {

    /**
     * Longest scene in seconds; it bounds duration and also each subtitle's t0 and t1.
     */
    public static final double MAX_DURATION = 120;
    /**
     * Longest allowed side of the blocks box, checked separately for width, height and depth.
     */
    public static final int MAX_BOX_SIDE = 1024;
    /** Upper bound on the box volume, width times height times depth. */
    public static final long MAX_BOX_CELLS = 1L << 26;
    /**
     * Cap on non-air cells across all columns, counted as runs are decoded.
     */
    public static final int MAX_BLOCKS = 4_000_000;
    /** Total cells the columns may hold, air included; MAX_BLOCKS caps the non-air blocks. */
    public static final int MAX_CELLS = 8_000_000;
    /**
     * 16 << 20 is 16,777,216 bytes, the most the inflated column data may grow to.
     */
    public static final int MAX_COLUMN_BYTES = 16 << 20;
    /**
     * Most entries the block palette may list.
     */
    public static final int MAX_PALETTE = 4096;
    public static final int MAX_PLANTS = 65536;
    /**
     * Caps on list lengths; Obj.list refuses an array longer than the cap before reading any
     * entry.
     */
    public static final int MAX_ACTORS = 128;
    public static final int MAX_POKEMON = 32;
    public static final int MAX_LIGHTS = 16;
    public static final int MAX_TORCHES = 32;
    /** Most torches and lights that may be lit at once. */
    public static final int MAX_LIT = 8;
    /** Spacing in seconds of the sampling pass that checks {@link #MAX_LIT}. */
    public static final double LIT_STEP = 0.05;
    public static final int MAX_DEBRIS = 16;
    public static final int MAX_HAZE = 4;
    public static final int MAX_SUBS = 32;
    /**
     * Ids, skin names and part names; matches() needs the whole string to fit, so "Bob" or a
     * 33-character name is refused.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_]{1,32}");
    /**
     * A namespaced id such as "minecraft:zombie"; it is used for entity types, textures, sounds,
     * plant kinds and the base of each palette entry.
     */
    private static final Pattern RL = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * Exactly # and six hex digits; Obj.color strips the # and parses the rest as an RGB int.
     */
    private static final Pattern COLOR = Pattern.compile("#[0-9a-fA-F]{6}");
    /**
     * Either the literal "$partner" (the dollar is escaped) or a plain species name.
     */
    private static final Pattern SPECIES = Pattern.compile("\\$partner|[a-z0-9_-]{1,40}");
    /**
     * Unlike PALETTE, this allows zero characters, so an explicit empty form is accepted.
     */
    private static final Pattern FORM = Pattern.compile("[a-z0-9_-]{0,40}");
    private static final Pattern PALETTE = Pattern.compile("[a-z0-9_-]{1,40}");
    private static final Pattern ANIM = Pattern.compile("[a-z0-9_]{1,24}");
    /**
     * Only the alphabet and at most two trailing '=' are checked here; wrong padding length is
     * left to the decoder, whose exception blocks reports.
     */
    private static final Pattern BASE64 = Pattern.compile("[A-Za-z0-9+/]*={0,2}");
    /**
     * Every key allowed at the top level; read refuses any other key before looking at values.
     */
    private static final Set<String> FIELDS = Set.of("format", "id", "line", "kind", "duration",
            "anchor", "blocks", "plants", "actors", "pokemon", "torches", "lights", "debris",
            "rig", "sky", "fog", "haze", "post", "wind", "camera", "fade", "subs", "music", "preview");
    /**
     * Keys allowed in a channel object: hold value, keys, default easing, oscillators.
     */
    private static final Set<String> CHANNEL_FIELDS = Set.of("v", "k", "e", "osc");
    /**
     * Keys allowed in one oscillator entry of a channel's osc list.
     */
    private static final Set<String> WAVE_FIELDS = Set.of("c", "a", "f", "p", "w", "env");

    /**
     * Defaults handed out, one instance for all scenes, when rot, scale or camera roll is absent.
     */
    private static final SceneChannel ZERO3 = SceneChannel.constant(0, 0, 0);
    private static final SceneChannel ONE = SceneChannel.constant(1);
    private static final SceneChannel ZERO = SceneChannel.constant(0);

    /**
     * Only static methods; no instances are made.
     */
    private SceneParser() {}

    /** Parses format 1. Throws {@link IllegalArgumentException} naming the field at fault. */
    public static Scene parse(String json) {
        JsonElement root;
        // Gson reports malformed text with unchecked exceptions, so any RuntimeException here is
        // rewrapped with the "scene:" prefix used by every other error.
        try {
            root = JsonParser.parseString(json);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("scene: not JSON (" + e.getMessage() + ")", e);
        }
        // The empty path makes errors at the root print as "scene"; a root that is not an object
        // is refused by the Obj constructor.
        return read(new Obj(root, ""));
    }

    private static Scene read(Obj s) {
        // Unknown keys are checked first, so a misspelt field is reported even if other fields are
        // also wrong.
        for (String k : s.keys()) {
            if (!FIELDS.contains(k)) throw bad(k, "is not a scene field");
        }
        // isNumber also covers a missing or non-numeric format, so all of these give the same
        // message.
        if (!isNumber(s.opt("format")) || s.opt("format").getAsDouble() != Scene.FORMAT) {
            throw bad("format", "must be 1");
        }

        String id = s.str("id", NAME, "1 to 32 of a-z, 0-9 and _");
        // The line is a whole number from 0 to 13 inclusive.
        int line = s.integer("line", 0, 13);
        double duration = s.num("duration", 0.1, MAX_DURATION);
        // matches() needs the whole string, so only "set" or "world" pass; "settings" does not.
        String kind = s.str("kind", Pattern.compile("set|world"), "\"set\" or \"world\"");
        boolean world = kind.equals("world");
        // A world shot plays in the live world and carries no scene dressing: blocks, plants,
        // torches, lights, fog and haze are an error there, not ignored.
        String anchor = null;
        SceneBlocks blocks = null;
        List<Scene.Plant> plants = List.of();
        if (world) {
            // A world shot must name its anchor, and the only accepted value is "wick".
            anchor = s.str("anchor", Pattern.compile("wick"), "\"wick\" for a world shot");
            // The error names "blocks" even when only plants are present.
            if (s.has("blocks") || s.has("plants")) {
                throw bad("blocks", "a world shot plays in the live world and carries no scene blocks or plants");
            }
            for (String k : new String[]{"torches", "lights", "fog", "haze"}) {
                if (s.has(k)) throw bad(k, "a world shot plays in the live world, which the game lights and fogs itself");
            }
            // The four effect keys are refused here, before post() reads the same object further
            // down.
            Obj p = s.objOpt("post");
            if (p != null) {
                for (String k : new String[]{"exposure", "bloom", "godRays", "dof"}) {
                    if (p.has(k)) throw bad(p.at(k), "a world shot takes only the grade over the live frame");
                }
            }
        } else {
            // A set shot has no anchor: the field is refused, not ignored.
            if (s.has("anchor")) throw bad("anchor", "only a world shot has an anchor");
            // A set shot must have blocks; plants stay an empty list when absent.
            blocks = blocks(s.obj("blocks"));
            if (s.has("plants")) plants = plants(s.obj("plants"));
        }

        // One set for both loops, so an actor and a pokemon may not share an id.
        Set<String> ids = new HashSet<>();
        List<Scene.Actor> actors = new ArrayList<>();
        for (Obj a : s.list("actors", MAX_ACTORS)) {
            String aid = uniqueId(a, ids);
            // A skin is optional, but when given it must be a key of Scene.SKINS.
            String type = a.str("type", RL, "an entity id like \"minecraft:zombie\"");
            String skin = a.has("skin") ? a.str("skin", NAME, "a name") : null;
            if (skin != null && !Scene.SKINS.containsKey(skin)) {
                throw bad(a.at("skin"), "is not a skin the cast has");
            }
            // LinkedHashMap keeps the parts in the order the object's keys are iterated, and each
            // part is a 3-value channel.
            Map<String, SceneChannel> parts = new LinkedHashMap<>();
            Obj p = a.objOpt("parts");
            if (p != null) {
                for (String k : p.keys()) {
                    if (!NAME.matcher(k).matches()) throw bad(p.at(k), "is not a part name");
                    parts.put(k, p.ch(k, 3));
                }
            }
            Obj w = a.objOpt("walk");
            // Walk phase and rate may be any finite number within ±1e9; amount is a 1-value
            // channel.
            Scene.Walk walk = w == null ? null : new Scene.Walk(
                    w.num("phase", -1e9, 1e9), w.num("rate", -1e9, 1e9), w.ch("amount", 1));
            // show gives the [from, to] visibility window, unbounded at both ends when the key is
            // absent.
            double[] show = show(a);
            // pos is required and must have 3 values; rot falls back to the zero vector and scale
            // to 1.
            actors.add(new Scene.Actor(aid, type, skin,
                    a.ch("pos", 3), a.ch("rot", 3, ZERO3), a.ch("scale", 1, ONE),
                    Collections.unmodifiableMap(parts), walk, show[0], show[1]));
        }

        List<Scene.Pokemon> pokemon = new ArrayList<>();
        for (Obj p : s.list("pokemon", MAX_POKEMON)) {
            String pid = uniqueId(p, ids);
            List<Scene.Anim> anims = new ArrayList<>();
            // anim must be a non-empty list of [time, name] pairs; without it the pokemon gets one
            // "idle" key at time 0.
            if (p.has("anim")) {
                JsonElement ae = p.opt("anim");
                if (!ae.isJsonArray() || ae.getAsJsonArray().isEmpty()) {
                    throw bad(p.at("anim"), "must be [[t, \"idle\"], ...] in time order");
                }
                for (JsonElement x : ae.getAsJsonArray()) {
                    if (!x.isJsonArray() || x.getAsJsonArray().size() != 2) {
                        throw bad(p.at("anim"), "must be [[t, \"idle\"], ...] in time order");
                    }
                    JsonArray pair = x.getAsJsonArray();
                    double t = number(pair.get(0), p.at("anim"), -1e9, 1e9);
                    String name = string(pair.get(1), p.at("anim"), ANIM, "an animation name like \"idle\"");
                    // Equal times pass because only a strictly earlier time is refused, so
                    // [[0,"idle"],[0,"walk"]] is accepted.
                    if (!anims.isEmpty() && t < anims.get(anims.size() - 1).t()) {
                        throw bad(p.at("anim"), "must be in time order");
                    }
                    anims.add(new Scene.Anim(t, name));
                }
            } else {
                anims.add(new Scene.Anim(0, "idle"));
            }
            double[] show = show(p);
            // form defaults to "", palette to "none", and animRate to 1 within 0 to 10.
            pokemon.add(new Scene.Pokemon(pid,
                    p.str("species", SPECIES, "a species name like \"pikachu\" or \"$partner\""),
                    p.has("form") ? p.str("form", FORM, "a form name") : "",
                    p.has("palette") ? p.str("palette", PALETTE, "a palette name") : "none",
                    p.ch("pos", 3), p.ch("rot", 3, ZERO3), p.ch("scale", 1, ONE),
                    List.copyOf(anims), p.num("animRate", 0, 10, 1), show[0], show[1]));
        }

        List<Scene.Torch> torches = new ArrayList<>();
        for (Obj t : s.list("torches", MAX_TORCHES)) {
            // A torch sits at whole block coordinates each within ±1e9; decay defaults to 1.6,
            // while a light's defaults to 2.
            torches.add(new Scene.Torch(t.ints("at", 3), t.color("color"),
                    t.ch("intensity", 1), t.num("distance", 0, 64), t.num("decay", 0, 4, 1.6)));
        }
        List<Scene.Light> lights = new ArrayList<>();
        for (Obj l : s.list("lights", MAX_LIGHTS)) {
            lights.add(new Scene.Light(l.ch("pos", 3), l.color("color"),
                    l.ch("intensity", 1), l.num("distance", 0, 64), l.num("decay", 0, 4, 2),
                    l.has("shadow") && l.bool("shadow")));
        }
        // Runs after both lists are built, because the cap counts torches and lights together.
        checkLit(torches, lights, duration);

        List<Scene.Debris> debris = new ArrayList<>();
        for (Obj d : s.list("debris", MAX_DEBRIS)) {
            // items must be a non-empty flat array whose length is a multiple of 8, one group per
            // piece: 16 numbers make two pieces.
            JsonElement ie = d.req("items");
            if (!ie.isJsonArray() || ie.getAsJsonArray().isEmpty() || ie.getAsJsonArray().size() % 8 != 0) {
                throw bad(d.at("items"), "must be groups of 8 numbers: size, angle, out, up, offset, spin x, y, z");
            }
            double[] items = numbers(ie, d.at("items"), ie.getAsJsonArray().size());
            // tint defaults to white 0xFFFFFF; r0, y0 and cull default to 0 within ±16.
            debris.add(new Scene.Debris(d.nums("at", 3),
                    d.str("texture", RL, "a texture id like \"minecraft:block/dirt\""),
                    d.color("tint", 0xFFFFFF), d.num("rate", 0, 100), d.num("life", 0, 100),
                    d.num("gravity", 0, 100), d.num("r0", -16, 16, 0), d.num("y0", -16, 16, 0),
                    d.num("cull", -16, 16, 0), items));
        }

        // Inside a rig, sun is required and hemi and fill are optional; a set shot must have a
        // rig, and a world shot may leave it null.
        Scene.Rig rig = null;
        Obj r = s.objOpt("rig");
        if (r != null) {
            Obj sun = r.obj("sun");
            Obj hemi = r.objOpt("hemi");
            Obj fill = r.objOpt("fill");
            rig = new Scene.Rig(
                    new Scene.Sun(sun.nums("dir", 3), sun.color("color"),
                            sun.num("intensity", 0, 100), sun.nums("target", 3), sun.num("box", 1, 512)),
                    hemi == null ? null : new Scene.Hemi(hemi.color("sky"), hemi.color("ground"),
                            hemi.num("intensity", 0, 100)),
                    fill == null ? null : new Scene.Fill(fill.color("color"),
                            fill.num("intensity", 0, 100), fill.nums("dir", 3)));
        } else if (!world) {
            throw bad("rig", "is missing");
        }
        // Sky follows the same rule as rig: required for a set shot, null allowed for a world
        // shot.
        Scene.Sky sky = null;
        Obj k = s.objOpt("sky");
        if (k != null) sky = sky(k);
        else if (!world) throw bad("sky", "is missing");

        Obj f = s.objOpt("fog");
        // Fog is optional for a set shot and already refused for a world shot above.
        Scene.Fog fog = f == null ? null : new Scene.Fog(f.color("color"), f.num("density", 0, 1));
        List<Scene.Haze> haze = new ArrayList<>();
        for (Obj h : s.list("haze", MAX_HAZE)) {
            haze.add(new Scene.Haze(h.num("y", -64, 512), h.num("falloff", 0.01, 512),
                    h.num("density", 0, 1), h.color("color")));
        }

        // post() fills in defaults when the key is absent, so post is never null.
        Scene.Post post = post(s.objOpt("post"));
        Obj w = s.objOpt("wind");
        // Without a wind object the scene uses Scene.Wind.DEFAULT.
        Scene.Wind wind = w == null ? Scene.Wind.DEFAULT : new Scene.Wind(w.ch("strength", 1),
                w.num("speed", 0, 10));
        // Every scene must have a camera; pos, at and fov are required channels, and roll defaults
        // to zero.
        Obj c = s.obj("camera");
        Scene.Camera camera = new Scene.Camera(c.ch("pos", 3), c.ch("at", 3), c.ch("fov", 1), c.ch("roll", 1, ZERO));
        Obj fa = s.objOpt("fade");
        Scene.Fade fade = fa == null ? null : new Scene.Fade(fa.color("color"), fa.ch("alpha", 1));
        List<Scene.Subtitle> subs = new ArrayList<>();
        // Cues must be in time order without overlap, though touching is allowed: [1, 3] then [3,
        // 5] passes, while [1, 3] then [2.5, 4] is refused.
        for (Obj u : s.list("subs", MAX_SUBS)) {
            double t0 = u.num("t0", 0, MAX_DURATION);
            double t1 = u.num("t1", 0, MAX_DURATION);
            if (t1 <= t0) throw bad(u.path, "t1 must be after t0");
            if (!subs.isEmpty() && t0 < subs.get(subs.size() - 1).t1()) {
                throw bad(u.path, "overlaps the cue before it");
            }
            // (?s) lets the dot match line breaks, so a cue may span lines; isBlank then refuses
            // text that is only whitespace.
            String text = u.str("text", Pattern.compile("(?s).{1,240}"), "1 to 240 characters");
            if (text.isBlank()) throw bad(u.at("text"), "must be 1 to 240 characters");
            subs.add(new Scene.Subtitle(t0, t1, text));
        }
        Obj m = s.objOpt("music");
        // Music is optional; offset is 0 to 3600 seconds and volume 0 to 1, defaulting to 1.
        Scene.Music music = m == null ? null : new Scene.Music(
                m.str("sound", RL, "a sound id like \"telvivel:wicktale\""),
                m.num("offset", 0, 3600), m.num("volume", 0, 1, 1));

        // List.copyOf turns the working lists into unmodifiable ones for the Scene.
        return new Scene(id, line, world, anchor, duration, blocks, List.copyOf(plants),
                List.copyOf(actors), List.copyOf(pokemon), List.copyOf(torches),
                List.copyOf(lights), List.copyOf(debris), rig, sky, fog, List.copyOf(haze),
                post, wind, camera, fade, List.copyOf(subs), music);
    }

    /**
     * Reads an entry's id, records it in the shared set and refuses it if the set already holds
     * it.
     */
    private static String uniqueId(Obj o, Set<String> ids) {
        String id = o.str("id", NAME, "1 to 32 of a-z, 0-9 and _");
        // Ids are shared by actors and pokemon, so each may appear only once.
        if (!ids.add(id)) throw bad(o.at("id"), "\"" + id + "\" is used twice");
        return id;
    }

    /**
     * Samples the torch and light intensities every {@link #LIT_STEP} seconds and refuses a
     * scene with more than {@link #MAX_LIT} of them lit at once, naming the time.
     */
    private static void checkLit(List<Scene.Torch> torches, List<Scene.Light> lights, double duration) {
        // With at most MAX_LIT torches and lights in total the cap cannot be passed, so sampling
        // is skipped.
        if (torches.size() + lights.size() <= MAX_LIT) return;
        List<SceneChannel> intensities = new ArrayList<>();
        for (Scene.Torch t : torches) intensities.add(t.intensity());
        for (Scene.Light l : lights) intensities.add(l.intensity());
        // Time is computed as i times the step, not summed, so it does not drift; samples fall at
        // 0, 0.05, 0.1 and so on up to the duration, and a light lit only between two samples is
        // not counted.
        for (int i = 0; i * LIT_STEP <= duration; i++) {
            double t = i * LIT_STEP;
            int n = 0;
            // A light counts as lit when its intensity sample is above zero.
            for (SceneChannel c : intensities) if (c.sample(t) > 0) n++;
            if (n > MAX_LIT) {
                // The time is rounded to two decimals for the message, so 1.234 s prints as 1.23.
                throw bad("lights", n + " torches and lights are lit at "
                        + Math.round(t * 100) / 100.0 + " s, at most " + MAX_LIT + " at once");
            }
        }
    }

    private static double[] show(Obj o) {
        // An absent show means visible for the whole scene.
        if (!o.has("show")) return new double[]{Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] v = o.nums("show", 2);
        // from equal to to passes; only to before from is refused.
        if (v[1] < v[0]) throw bad(o.at("show"), "must be [from, to] seconds");
        return v;
    }

    private static Scene.Sky sky(Obj k) {
        Obj sun = k.objOpt("sun");
        Obj moon = k.objOpt("moon");
        Obj stars = k.objOpt("stars");
        Obj clouds = k.objOpt("clouds");
        Scene.Clouds cl = null;
        if (clouds != null) {
            int[] size = clouds.ints("size", 2);
            // The product is taken in long so that two large sides cannot overflow int; 256 by 256
            // is 65,536 cells and passes, while 257 by 256 is refused.
            if ((long) size[0] * size[1] > 64 * 1024) {
                throw bad(clouds.at("size"), "covers too many cells");
            }
            cl = new Scene.Clouds(clouds.num("y", -64, 512), clouds.ints("from", 2), size,
                    clouds.nums("origin", 2), clouds.color("color"), clouds.num("opacity", 0, 1),
                    clouds.has("drift") ? clouds.nums("drift", 2) : new double[]{0, 0});
        }
        // time is -1 when absent. The sun body always gets phase 0, the moon's phase defaults to
        // 0, and the stars' seed defaults to 3.
        return new Scene.Sky(k.color("top"), k.color("mid"), k.color("horizon"), k.color("below"),
                k.color("sunColor"), k.num("glow", 0, 10),
                k.has("time") ? k.integer("time", 0, 23999) : -1,
                sun == null ? null : new Scene.Body(sun.nums("dir", 3), sun.num("size", 0, 500), sun.nums("color", 3), 0),
                moon == null ? null : new Scene.Body(moon.nums("dir", 3), moon.num("size", 0, 500),
                        moon.nums("color", 3), moon.has("phase") ? moon.integer("phase", 0, 7) : 0),
                stars == null ? null : new Scene.Stars(stars.integer("count", 0, 5000),
                        stars.num("minHeight", -1, 1), stars.has("seed") ? stars.integer("seed", 0, Integer.MAX_VALUE) : 3),
                cl);
    }

    private static Scene.Post post(Obj p) {
        // Without post: exposure 1, no bloom, god rays or depth of field, and the default grade.
        if (p == null) return new Scene.Post(1, null, null, null, Scene.Grade.DEFAULT);
        Obj b = p.objOpt("bloom");
        Obj g = p.objOpt("godRays");
        Obj d = p.objOpt("dof");
        Obj gr = p.objOpt("grade");
        Scene.Grade def = Scene.Grade.DEFAULT;
        // Each grade field falls back to its own default, so a grade object giving only contrast
        // keeps every other default value.
        Scene.Grade grade = gr == null ? def : new Scene.Grade(
                gr.num("contrast", -10, 10, def.contrast()), gr.num("saturation", -10, 10, def.saturation()),
                gr.num("vignette", -10, 10, def.vignette()), gr.num("grain", -10, 10, def.grain()),
                gr.num("ca", -10, 10, def.ca()),
                gr.has("shadowTint") ? gr.nums("shadowTint", 3) : def.shadowTint(),
                gr.has("highTint") ? gr.nums("highTint", 3) : def.highTint(),
                gr.num("lift", -10, 10, def.lift()));
        return new Scene.Post(p.num("exposure", 0, 10, 1),
                b == null ? null : new Scene.Bloom(b.num("strength", 0, 10), b.num("radius", 0, 10), b.num("threshold", 0, 10)),
                g == null ? null : new Scene.GodRays(g.num("exposure", 0, 10), g.num("decay", 0, 10),
                        g.num("density", 0, 10), g.num("weight", 0, 10), g.nums("tint", 3)),
                d == null ? null : new Scene.Dof(d.ch("focus", 1), d.num("aperture", 0, 1), d.num("maxblur", 0, 1)),
                grade);
    }

    /**
     * Reads the {@code blocks} object: a palette, the box, and the columns as base64 of
     * deflated run-length varints.
     */
    private static SceneBlocks blocks(Obj b) {
        // The palette must be an array of 1 to MAX_PALETTE entries.
        JsonElement pe = b.req("palette");
        if (!pe.isJsonArray() || pe.getAsJsonArray().isEmpty()
                || pe.getAsJsonArray().size() > MAX_PALETTE) {
            throw bad(b.at("palette"), "must be 1 or more block ids like \"minecraft:stone\"");
        }
        List<String> palette = new ArrayList<>();
        for (JsonElement e : pe.getAsJsonArray()) {
            // ".+" takes any non-empty string; the real check is on the part before the first '['.
            String id = string(e, b.at("palette"), Pattern.compile(".+"), "block ids like \"minecraft:stone\"");
            // Validate the base id, but store the full entry so blockstate properties in
            // brackets are kept.
            if (!RL.matcher(id.split("\\[", 2)[0]).matches()) {
                throw bad(b.at("palette"), "must be 1 or more block ids like \"minecraft:stone\"");
            }
            palette.add(id);
        }
        // origin and size must be whole numbers within ±1e9; the sides are then held to 1 to
        // MAX_BOX_SIDE.
        int[] origin = b.ints("origin", 3);
        int[] size = b.ints("size", 3);
        for (int n : size) if (n < 1 || n > MAX_BOX_SIDE) throw bad(b.at("size"), "each side must be 1 to "
                + MAX_BOX_SIDE);
        // In long arithmetic, 256 × 256 × 1024 is exactly 2^26 and passes, while 512 × 512 × 512
        // is 2^27 and is refused.
        if ((long) size[0] * size[1] * size[2] > MAX_BOX_CELLS) {
            throw bad(b.at("size"), "the box is too large");
        }
        String columns = b.str("columns", BASE64, "base64");
        byte[] raw;
        try {
            // The basic decoder throws IllegalArgumentException on malformed input, which is
            // caught together with inflate's errors below.
            raw = inflate(Base64.getDecoder().decode(columns));
        } catch (IllegalArgumentException | DataFormatException e) {
            throw bad(b.at("columns"), "is not deflated base64 (" + e.getMessage() + ")");
        }
        return decodeColumns(raw, origin, size, List.copyOf(palette));
    }

    /** Inflates the column data, refusing truncated input and output past MAX_COLUMN_BYTES. */
    private static byte[] inflate(byte[] data) throws DataFormatException {
        // The no-argument Inflater expects the zlib wrapper around the deflate data.
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            // The output buffer starts at four times the input size, at least 64 bytes, and grows
            // as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    Math.max(64, data.length * 4));
            byte[] buf = new byte[65536];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // No output while more input or a preset dictionary is needed means the stream
                // stopped before its end; without this check the loop would spin forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("the data ends early");
                }
                out.write(buf, 0, n);
                // The size is checked after each chunk, so up to one buffer of 65,536 bytes past
                // the cap is held before refusal.
                if (out.size() > MAX_COLUMN_BYTES) {
                    throw new DataFormatException("it inflates past " + MAX_COLUMN_BYTES
                            + " bytes");
                }
            }
            return out.toByteArray();
        } finally {
            // end() frees the inflater's native memory on both the normal and the error path.
            inflater.end();
        }
    }

    /**
     * Decodes the run-length columns, enforcing the block and cell caps. Each column, z-major
     * then x, is a varint run count (0 = empty column), a zigzag delta of its top, and then
     * runs from the top down: varint run length, then palette index (0 = air). Cells are
     * stored bottom-up per column; the block count covers only non-air cells.
     */
    static SceneBlocks decodeColumns(byte[] bytes, int[] origin, int[] size, List<String> palette) {
        // Each side is at most 1024, so there are at most 1,048,576 columns and no overflow;
        // column c is (z - oz) * width + (x - ox).
        int columnsTotal = size[0] * size[2];
        int[] bottom = new int[columnsTotal];
        int[] start = new int[columnsTotal];
        int[] height = new int[columnsTotal];
        // The cell array grows as data arrives, bounded by MAX_CELLS, so a large box size does
        // not force a large allocation up front. The run buffers hold one column.
        short[] cells = new short[Math.min(MAX_CELLS, Math.max(1024, bytes.length * 2))];
        int used = 0;
        int count = 0;
        // A one-element array serves as the read cursor that readVar advances.
        int[] p = {0};
        // The first non-empty column's top is a delta from the box's bottom row.
        long prevTop = origin[1];
        // Each run is at least 1 high and must fit in the box, so a column can never need more
        // than size[1] runs.
        int[] runLen = new int[size[1]];
        int[] runId = new int[size[1]];
        for (int z = origin[2]; z < origin[2] + size[2]; z++) {
            for (int x = origin[0]; x < origin[0] + size[0]; x++) {
                long runs = readVar(bytes, p);
                // An empty column leaves bottom, start and height at 0 and does not move prevTop.
                if (runs == 0) continue;
                // The run arrays are size[1] long.
                if (runs > size[1]) throw bad("blocks", "column " + x + "," + z
                        + " has more runs than the box is tall");
                // The top arrives delta-coded against the previous non-empty column's top.
                long top = prevTop + unzig(readVar(bytes, p));
                long y = top;
                for (int r = 0; r < runs; r++) {
                    long n = readVar(bytes, p);
                    long id = readVar(bytes, p);
                    if (n < 1) throw bad("blocks", "column " + x + "," + z + " has an empty run");
                    // Ids from 0 to palette.size() inclusive pass this check.
                    if (id > palette.size()) throw bad("blocks", "column " + x + "," + z
                            + " names block " + id + " past a palette of " + palette.size());
                    // A run covers rows y - n + 1 to y. With origin y 60 and height 10 the box
                    // holds rows 60 to 69, so from top 69 a run of 10 fits and a run of 11 reaches
                    // row 59 and is refused.
                    if (y - n + 1 < origin[1] || y >= origin[1] + size[1]) {
                        throw bad("blocks", "column " + x + "," + z + " leaves the box");
                    }
                    // Because the box check above already held n to at most size[1], count + n
                    // cannot overflow.
                    if (id != 0 && count + n > MAX_BLOCKS) throw bad("blocks", "more than "
                            + MAX_BLOCKS + " blocks");
                    if (id != 0) count += n;
                    // Runs arrive from the top; they are staged until the column's height is known.
                    runLen[r] = (int) n;
                    runId[r] = (int) id;
                    y -= n;
                }
                int c = (z - origin[2]) * size[0] + (x - origin[0]);
                // h is the sum of the run lengths: top 69 with runs of 3 and 2 ends with y at 64,
                // so h is 5 and the bottom row is 65.
                int h = (int) (top - y);
                // Air cells count toward this cap even though only non-air cells count toward
                // MAX_BLOCKS.
                if (used + h > MAX_CELLS) throw bad("blocks", "the columns hold more than "
                        + MAX_CELLS + " cells");
                if (used + h > cells.length) {
                    // Grow by doubling, at least to the need, capped at MAX_CELLS.
                    short[] grown = new short[(int) Math.min(MAX_CELLS, Math.max(cells.length * 2L,
                            (long) used + h))];
                    System.arraycopy(cells, 0, grown, 0, used);
                    cells = grown;
                }
                // y has stepped one below the last run, so y + 1 is the column's lowest row.
                bottom[c] = (int) (y + 1);
                start[c] = used;
                height[c] = h;
                // Writing from the highest index down puts the bottom cell at start and the top at
                // start + h - 1. Runs of 3 × id 2 then 2 × id 0 are stored as 0, 0, 2, 2, 2.
                int i = used + h - 1;
                for (int r = 0; r < runs; r++) {
                    for (int j = 0; j < runLen[r]; j++) cells[i--] = (short) runId[r];
                }
                used += h;
                // Only non-empty columns move the reference for the next delta.
                prevTop = top;
            }
        }
        // Every byte must be used; trailing bytes are refused, not ignored.
        if (p[0] != bytes.length) {
            throw bad("blocks", (bytes.length - p[0]) + " bytes left over after the last column");
        }
        // The working array may be larger than needed, so it is copied down to exactly the used
        // cells.
        short[] exact = new short[used];
        System.arraycopy(cells, 0, exact, 0, used);
        return new SceneBlocks(palette, origin, size, bottom, start, height, exact, count);
    }

    /** A base-128 varint of at most 5 bytes: low 7 bits first, high bit set on every byte but the last. */
    private static long readVar(byte[] b, int[] p) {
        long v = 0;
        long mul = 1;
        for (int i = 0; i < 5; i++) {
            if (p[0] >= b.length) throw bad("blocks", "the column data ends inside a number");
            int x = b[p[0]++] & 0xFF;
            v += (x & 0x7F) * mul;
            if ((x & 0x80) == 0) return v;
            mul *= 128;
        }
        throw bad("blocks", "a number in the column data is too long");
    }

    /** Undoes the zigzag that signs the delta-coded column tops. */
    private static long unzig(long v) {
        // Odd codes map to negative values and even codes to non-negative: 0 → 0, 1 → -1, 2 → 1, 3
        // → -2, 4 → 2.
        return (v & 1) != 0 ? -(v + 1) / 2 : v / 2;
    }

    private static List<Scene.Plant> plants(Obj o) {
        // kinds is an array of namespaced block ids that the kind numbers in list index from 0.
        JsonElement ke = o.req("kinds");
        if (!ke.isJsonArray()) throw bad(o.at("kinds"), "must be block ids");
        List<String> kinds = new ArrayList<>();
        for (JsonElement e : ke.getAsJsonArray()) kinds.add(string(e, o.at("kinds"), RL, "block ids"));
        JsonElement le = o.req("list");
        // list is a flat array of six numbers per plant; an empty array passes and gives no
        // plants.
        if (!le.isJsonArray() || le.getAsJsonArray().size() % 6 != 0) {
            throw bad(o.at("list"), "must be groups of 6 numbers: x, y, z, kind, ox, oz");
        }
        double[] v = numbers(le, o.at("list"), le.getAsJsonArray().size());
        // The cap is checked after every number has been read and validated.
        if (v.length / 6 > MAX_PLANTS) throw bad(o.at("list"), "has too many plants");
        List<Scene.Plant> out = new ArrayList<>(v.length / 6);
        for (int i = 0; i < v.length; i += 6) {
            String at = o.at("list") + "[" + (i / 6) + "]";
            if (!whole(v[i]) || !whole(v[i + 1]) || !whole(v[i + 2])) {
                throw bad(at, "x, y and z must be whole");
            }
            // The kind must be a whole index into kinds, so with three kinds only 0, 1 and 2 pass,
            // and an empty kinds array refuses every plant.
            if (!whole(v[i + 3]) || v[i + 3] < 0 || v[i + 3] >= kinds.size()) {
                throw bad(at, "kind is not in \"kinds\"");
            }
            // Offsets of exactly ±0.5 are allowed.
            if (Math.abs(v[i + 4]) > 0.5 || Math.abs(v[i + 5]) > 0.5) {
                throw bad(at, "offsets must be within half a block");
            }
            out.add(new Scene.Plant((int) v[i], (int) v[i + 1], (int) v[i + 2],
                    kinds.get((int) v[i + 3]), v[i + 4], v[i + 5]));
        }
        return out;
    }

    // -- channels ------------------------------------------------------------------------------

    /**
     * Reads a channel: a bare number/array (one hold), a {@code {v}} hold, or a {@code {k}}
     * keyframe list with an optional default easing {@code e}, plus optional {@code osc} wave
     * components. {@code wantDim} is the vector size the channel must have (0 accepts any);
     * each oscillator's component must lie inside it.
     */
    static SceneChannel channel(JsonElement e, String path, int wantDim) {
        double[] times;
        double[][] values;
        int[] ease;
        // The default easing code when "e" is absent; a single-key channel marks its key -1,
        // meaning no easing of its own.
        int def = 2;
        SceneChannel.Wave[] waves = new SceneChannel.Wave[0];
        // A bare number or array becomes one hold key at time 0, so 5 and [1, 2, 3] both read as
        // constants.
        if (e.isJsonArray() || (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber())) {
            times = new double[]{0};
            values = new double[][]{vector(e, path, "value")};
            ease = new int[]{-1};
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (String k : o.keySet()) if (!CHANNEL_FIELDS.contains(k)) {
                throw bad(path, "unknown field \"" + k + "\"");
            }
            // Both keys present, or neither, is refused.
            if (o.has("v") == o.has("k")) {
                throw bad(path, "needs exactly one of \"v\" and \"k\"");
            }
            if (o.has("e")) {
                // EmoteSampler.easing turns the name into a code, and a negative code is treated
                // as an unknown name.
                def = EmoteSampler.easing(string(o.get("e"), path, Pattern.compile("[a-z_]+"), "an easing name"));
                if (def < 0) throw bad(path, "unknown easing \"" + o.get("e").getAsString() + "\"");
            }
            if (o.has("v")) {
                times = new double[]{0};
                values = new double[][]{vector(o.get("v"), path, "v")};
                ease = new int[]{-1};
            } else {
                JsonElement ke = o.get("k");
                if (!ke.isJsonArray() || ke.getAsJsonArray().isEmpty()) {
                    throw bad(path, "\"k\" must be a non-empty array of keys");
                }
                JsonArray keys = ke.getAsJsonArray();
                times = new double[keys.size()];
                values = new double[keys.size()][];
                ease = new int[keys.size()];
                for (int i = 0; i < keys.size(); i++) {
                    JsonElement key = keys.get(i);
                    // Each key is [t, value] or [t, value, easing]; any other length is refused.
                    if (!key.isJsonArray() || key.getAsJsonArray().size() < 2 || key.getAsJsonArray().size() > 3) {
                        throw bad(path, "key " + i + " is not [t, value] or [t, value, easing]");
                    }
                    JsonArray k = key.getAsJsonArray();
                    if (!isNumber(k.get(0))) throw bad(path, "key " + i + " time is not a number");
                    times[i] = k.get(0).getAsDouble();
                    // Equal times are allowed; only a time earlier than the key before it is
                    // refused.
                    if (i > 0 && times[i] < times[i - 1]) {
                        // Out-of-order keys are refused, not sorted.
                        throw bad(path, "key " + i + " is earlier than key " + (i - 1));
                    }
                    values[i] = vector(k.get(1), path, "key " + i + " value");
                    ease[i] = -1;
                    if (k.size() == 3) {
                        ease[i] = EmoteSampler.easing(string(k.get(2), path, Pattern.compile("[a-z_]+"),
                                "an easing name"));
                        if (ease[i] < 0) throw bad(path, "key " + i + " has unknown easing \""
                                + k.get(2).getAsString() + "\"");
                    }
                    // Every key must have as many values as key 0, so [[0, [1, 2]], [1, 3]] is
                    // refused.
                    if (values[i].length != values[0].length) {
                        throw bad(path, "key " + i + " has a different size from key 0");
                    }
                }
            }
            if (o.has("osc")) {
                JsonElement we = o.get("osc");
                if (!we.isJsonArray()) throw bad(path, "\"osc\" must be an array");
                List<SceneChannel.Wave> list = new ArrayList<>();
                int i = 0;
                for (JsonElement w : we.getAsJsonArray()) {
                    String at = "osc " + (i++);
                    if (!w.isJsonObject()) throw bad(path, at + " is not an object");
                    JsonObject wo = w.getAsJsonObject();
                    for (String k : wo.keySet()) if (!WAVE_FIELDS.contains(k)) {
                        throw bad(path, at + " has unknown field \"" + k + "\"");
                    }
                    // Amplitude and frequency are required; phase defaults to 0 and the wave shape
                    // to "sin".
                    if (!isNumber(wo.get("a")) || !isNumber(wo.get("f"))) {
                        throw bad(path, at + " needs numbers \"a\" and \"f\"");
                    }
                    if (wo.has("p") && !isNumber(wo.get("p"))) throw bad(path, at + " \"p\" is not a number");
                    String wave = wo.has("w") ? string(wo.get("w"), path, Pattern.compile("sin|abs"),
                            at + " \"w\" as \"sin\" or \"abs\"") : "sin";
                    int c = 0;
                    if (wo.has("c")) {
                        // c must be a whole, non-negative number; the clamp keeps the cast in int
                        // range, and the component check further down then refuses any value too
                        // large.
                        if (!isNumber(wo.get("c")) || !whole(wo.get("c").getAsDouble()) || wo.get("c").getAsDouble() < 0) {
                            throw bad(path, at + " \"c\" is not a component index");
                        }
                        c = (int) Math.min(Integer.MAX_VALUE, wo.get("c").getAsDouble());
                    }
                    // An envelope is itself a 1-value channel read by recursion, its path extended
                    // as in "camera.fov osc 0 env".
                    SceneChannel env = wo.has("env") ? channel(wo.get("env"), path + " " + at + " env", 1) : null;
                    list.add(new SceneChannel.Wave(c, wo.get("a").getAsDouble(), wo.get("f").getAsDouble(),
                            wo.has("p") ? wo.get("p").getAsDouble() : 0, wave.equals("abs"), env));
                }
                waves = list.toArray(new SceneChannel.Wave[0]);
            }
        } else {
            throw bad(path, "is not a number, an array or a channel object");
        }

        // The dimension comes from key 0 or the single hold value; wantDim 0 accepts any size.
        int dim = values[0].length;
        if (wantDim != 0 && dim != wantDim) {
            throw bad(path, "has " + dim + " values, wants " + wantDim);
        }
        for (int i = 0; i < waves.length; i++) {
            // Components count from 0, so a 3-value channel takes c from 0 to 2 and refuses 3.
            if (waves[i].component() >= dim) {
                throw bad(path, "osc " + i + " \"c\" " + waves[i].component() + " is outside " + dim + " values");
            }
        }
        return new SceneChannel(dim, times, values, ease, def, waves);
    }

    /**
     * Accepts a single number or an array of 1 to 4 finite numbers.
     */
    private static double[] vector(JsonElement e, String path, String what) {
        if (isNumber(e)) return new double[]{e.getAsDouble()};
        if (e.isJsonArray() && !e.getAsJsonArray().isEmpty() && e.getAsJsonArray().size() <= 4) {
            JsonArray a = e.getAsJsonArray();
            double[] v = new double[a.size()];
            for (int i = 0; i < v.length; i++) {
                if (!isNumber(a.get(i))) throw bad(path, what + " is not a number or an array of 1 to 4 numbers");
                v[i] = a.get(i).getAsDouble();
            }
            return v;
        }
        throw bad(path, what + " is not a number or an array of 1 to 4 numbers");
    }

    // -- primitives ----------------------------------------------------------------------------

    private static boolean isNumber(JsonElement e) {
        // Refuses null, non-numbers and NaN or infinite values, so callers may treat any value
        // that passes as finite.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                && Double.isFinite(e.getAsDouble());
    }

    private static boolean whole(double v) {
        // True only for exact integers below 1e15 in magnitude; 3.0 passes and 3.5 fails.
        return v == Math.rint(v) && Math.abs(v) < 1e15;
    }

    private static double number(JsonElement e, String path, double lo, double hi) {
        // Both ends are inclusive.
        if (!isNumber(e) || e.getAsDouble() < lo || e.getAsDouble() > hi) {
            throw bad(path, "must be a number from " + lo + " to " + hi);
        }
        return e.getAsDouble();
    }

    private static double[] numbers(JsonElement e, String path, int n) {
        // The array must have exactly n entries, each passing isNumber.
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() != n) {
            throw bad(path, "must be " + n + " numbers");
        }
        double[] v = new double[n];
        for (int i = 0; i < n; i++) {
            if (!isNumber(e.getAsJsonArray().get(i))) throw bad(path, "must be " + n + " numbers");
            v[i] = e.getAsJsonArray().get(i).getAsDouble();
        }
        return v;
    }

    private static String string(JsonElement e, String path, Pattern p, String what) {
        // Only JSON strings pass, not numbers written as text, and the pattern must match the
        // whole value.
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()
                || !p.matcher(e.getAsString()).matches()) {
            throw bad(path, "must be " + what);
        }
        return e.getAsString();
    }

    private static IllegalArgumentException bad(String path, String message) {
        // Returns rather than throws, so each caller writes "throw bad(...)"; an empty path prints
        // as "scene".
        return new IllegalArgumentException((path.isEmpty() ? "scene" : path) + ": " + message);
    }

    // -- typed accessors over JsonObject -------------------------------------------------------

    /** A JsonObject that knows its own path, for error messages. */
    private static final class Obj {
        /**
         * The wrapped object and its path, such as "actors[2]" or "" for the root.
         */
        final JsonObject o;
        final String path;

        Obj(JsonElement e, String path) {
            // Any non-object, including null, is refused here, so every Obj wraps a real object.
            if (e == null || !e.isJsonObject()) throw bad(path, "must be an object");
            this.o = e.getAsJsonObject();
            this.path = path;
        }

        String at(String k) {
            // A root-level key stands alone; "actors[0]" with key "pos" gives "actors[0].pos".
            return path.isEmpty() ? k : path + "." + k;
        }

        Set<String> keys() {
            return o.keySet();
        }

        JsonElement opt(String k) {
            return o.get(k);
        }

        boolean has(String k) {
            return o.has(k);
        }

        /**
         * A key with no member is refused with "is missing" on its full path.
         */
        JsonElement req(String k) {
            JsonElement e = o.get(k);
            if (e == null) throw bad(at(k), "is missing");
            return e;
        }

        double num(String k, double lo, double hi) {
            return SceneParser.number(req(k), at(k), lo, hi);
        }

        /**
         * The default is returned as given and is not checked against lo and hi.
         */
        double num(String k, double lo, double hi, double def) {
            return has(k) ? SceneParser.number(o.get(k), at(k), lo, hi) : def;
        }

        int integer(String k, int lo, int hi) {
            // The range is checked first and then wholeness, so 3.5 within the range is refused as
            // "must be a whole number".
            double v = num(k, lo, hi);
            if (!whole(v)) throw bad(at(k), "must be a whole number");
            return (int) v;
        }

        boolean bool(String k) {
            JsonElement e = req(k);
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) {
                throw bad(at(k), "must be true or false");
            }
            return e.getAsBoolean();
        }

        String str(String k, Pattern p, String what) {
            return SceneParser.string(req(k), at(k), p, what);
        }

        int color(String k) {
            // "#ffaa00" becomes 0xFFAA00, that is 16755200.
            return Integer.parseInt(SceneParser.string(req(k), at(k), COLOR, "a color like \"#ffaa00\"").substring(1), 16);
        }

        int color(String k, int def) {
            return has(k) ? color(k) : def;
        }

        double[] nums(String k, int n) {
            return SceneParser.numbers(req(k), at(k), n);
        }

        int[] ints(String k, int n) {
            double[] v = nums(k, n);
            int[] out = new int[n];
            for (int i = 0; i < n; i++) {
                // The ±1e9 bound keeps the int cast exact.
                if (!whole(v[i]) || Math.abs(v[i]) > 1e9) throw bad(at(k), "must be " + n + " whole numbers");
                out[i] = (int) v[i];
            }
            return out;
        }

        SceneChannel ch(String k, int dim) {
            return SceneParser.channel(req(k), at(k), dim);
        }

        SceneChannel ch(String k, int dim, SceneChannel def) {
            // When absent, the shared default instance is returned rather than a copy.
            return has(k) ? SceneParser.channel(o.get(k), at(k), dim) : def;
        }

        Obj obj(String k) {
            return new Obj(req(k), at(k));
        }

        Obj objOpt(String k) {
            // An absent key gives null, but a present key whose value is not an object throws.
            return has(k) ? new Obj(o.get(k), at(k)) : null;
        }

        List<Obj> list(String k, int max) {
            // An absent list reads as empty, so every capped list is optional unless a caller
            // checks otherwise.
            if (!has(k)) return List.of();
            JsonElement e = o.get(k);
            if (!e.isJsonArray()) throw bad(at(k), "must be an array");
            if (e.getAsJsonArray().size() > max) {
                throw bad(at(k), "has " + e.getAsJsonArray().size() + " entries, at most " + max);
            }
            List<Obj> out = new ArrayList<>();
            int i = 0;
            // Each entry gets an indexed path such as "torches[3]", and an entry that is not an
            // object is refused by the constructor.
            for (JsonElement x : e.getAsJsonArray()) out.add(new Obj(x, at(k) + "[" + (i++) + "]"));
            return out;
        }
    }
}
