/*
 * Loads a JSON table of species body plans on every client resource reload and turns each
 * species/form entry into an immutable Variant holding a focal recipe, bone regions, amplitude map
 * and flags. The reload listener parses the file into a Loaded pair. It then swaps the volatile
 * entries and floors maps as whole units and empties the per-entity cache. lookup builds a key
 * from the stripped species name and the lower-cased form name, and reuses a cached Variant while
 * that key is unchanged. Otherwise resolve picks the first gender-fitting entry, then the first
 * entry, then a synthetic FALLBACK variant.
 */
package com.telvivel.mod.rig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.species.Stats;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.slf4j.Logger;

/* 
 * Species body plans, runtime half: loads body_plans.json when the client
 * resources reload, and answers {@link #lookup}: which plan a pokemon runs,
 * its focal-point recipe, its bone regions and its amplitude overrides.
 * Species forms missing from the table get a FALLBACK plan. */
public final class GlobalPlans {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * load reads only this one location; if it is absent, the table becomes empty and every key
     * resolves to a fallback variant.
     */
    public static final ResourceLocation TABLE =
        ResourceLocation.fromNamespaceAndPath("telvivel", "worldboss/body_plans.json");

    /** A limb: the joint it hangs from, its chain end (null = none) and the
     *  bones attached to it. */
    public record Limb(String joint, String tip, List<String> attach) {}

    /** One head of a multi-headed body: the head node and the segments of
     *  its neck (empty = none). {@code primary} heads are ordered first. */
    public record Head(String head, List<String> neck, boolean primary) {}

    /** Where the focal path anchors, and which bones define it. Bone strings
     *  are node names in the species' rig (null = the plan has none). */
    public record Focal(String anchor, String handR, String handL,
                        String bone, String upper, String head) {}

    /** The solve-ready record for one species/form. */
    public static final class Variant {
        /**
         * The "species:form" key this Variant was resolved for; lookup compares it with a fresh
         * keyOf to notice a form change on the same entity.
         */
        public final String key;
        public final String plan;
        public final Focal focal;

        // Regions - bone names in the form's rig.
        public final String head, chest, mouthBone, mouthUpper, hat;
        public final List<String> neck;
        public final Limb armR, armL, legR, legL, frontR, frontL;
        public final List<Limb> armsExtraR, armsExtraL;
        public final List<Limb> wingsR, wingsL, finsR, finsL;
        public final List<List<String>> tails;
        public final List<String> spine;
        public final List<Head> heads;
        public final List<String> pivot;
        public final String pivotMode;
        public final double pivotBack;
        public final double armsGain;

        /** Channel -> amplitude. Entries without an "a" block inherit the
         *  plan's floor amps from the table's "plan_floor" section. */
        public final Map<String, Double> amps;
        public final boolean spin;
        public final double pitchCap;
        public final double hs, ls;

        /** Upper-case gender tags this entry applies to; empty or "ALL"
         *  means every gender. */
        final List<String> genders;

        Variant(String key, JsonObject v, Map<String, Map<String, Double>> floors) {
            this.key = key;
            // A missing or non-string "p" gives "FALLBACK", so such an entry also picks up the
            // FALLBACK plan's floor amps below.
            this.plan = str(v, "p", "FALLBACK");
            JsonObject f = v.has("f") && v.get("f").isJsonObject()
                ? v.getAsJsonObject("f") : new JsonObject();
            String hr = null, hl = null;
            if (f.has("hands") && f.get("hands").isJsonArray()) {
                JsonArray h = f.getAsJsonArray("hands");
                // Index 0 is the right hand and 1 the left; with fewer than two elements both stay
                // null. The CHEST anchor in GlobalFocal then uses the single focal bone instead of
                // the hand midpoint.
                if (h.size() >= 2) { hr = nameOf(h.get(0)); hl = nameOf(h.get(1)); }
            }
            // An absent "anchor" defaults to "ABOVE", which GlobalFocal.record's switch treats
            // like any unlisted anchor: no point is recorded.
            this.focal = new Focal(
                str(f, "anchor", "ABOVE"),
                hr, hl,
                str(f, "bone", null), str(f, "upper", null), str(f, "head", null));

            JsonObject r = v.has("r") && v.get("r").isJsonObject()
                ? v.getAsJsonObject("r") : new JsonObject();
            this.head = str(r, "head", null);
            this.chest = str(r, "chest", null);
            this.mouthBone = str(r, "mouth_bone", null);
            this.mouthUpper = str(r, "mouth_upper", null);
            this.hat = str(r, "hat", null);
            this.neck = names(r, "neck");
            this.armR = limb(r, "arm_r");           this.armL = limb(r, "arm_l");
            this.legR = limb(r, "leg_r");           this.legL = limb(r, "leg_l");
            this.frontR = limb(r, "front_r");       this.frontL = limb(r, "front_l");
            this.armsExtraR = limbs(r, "arms_extra_r");
            this.armsExtraL = limbs(r, "arms_extra_l");
            this.wingsR = limbs(r, "wings_r");      this.wingsL = limbs(r, "wings_l");
            this.finsR = limbs(r, "fins_r");        this.finsL = limbs(r, "fins_l");
            List<List<String>> t = new ArrayList<>();
            if (r.has("tails") && r.get("tails").isJsonArray()) {
                for (JsonElement e : r.getAsJsonArray("tails")) {
                    // Non-array tail elements are dropped, but an array with no string names still
                    // adds an empty chain, so tails.size() counts it.
                    if (!e.isJsonArray()) continue;
                    List<String> chain = new ArrayList<>();
                    for (JsonElement b : e.getAsJsonArray()) {
                        String n = nameOf(b);
                        if (n != null) chain.add(n);
                    }
                    t.add(List.copyOf(chain));
                }
            }
            this.tails = List.copyOf(t);
            this.spine = names(r, "spine");
            List<Head> headList = new ArrayList<>();
            if (r.has("heads") && r.get("heads").isJsonArray()) {
                for (JsonElement e : r.getAsJsonArray("heads")) {
                    if (!e.isJsonObject()) continue;
                    JsonObject h = e.getAsJsonObject();
                    String hn = str(h, "head", null);
                    // A head object without a string "head" name is skipped entirely, neck and
                    // primary flag included.
                    if (hn == null) continue;
                    headList.add(new Head(hn, names(h, "neck"),
                        h.has("primary") && h.get("primary").getAsBoolean()));
                }
            }
            this.heads = List.copyOf(headList);
            this.pivot = names(r, "pivot");
            this.pivotMode = str(r, "pivot_mode", null);
            this.pivotBack = num(r, "pivot_back", 0.0);
            this.armsGain = num(r, "arms_gain", 1.0);

            // Amps: an "a" block is an explicit override; without one the
            // plan's floor applies.
            Map<String, Double> a = new HashMap<>();
            // Any "a" object, even an empty one, replaces the floor wholesale rather than merging
            // with it. For example, {"a":{"tail":0.4}} leaves every other channel at 0 via amp(),
            // whatever the floor holds.
            if (v.has("a") && v.get("a").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : v.getAsJsonObject("a").entrySet()) {
                    if (e.getValue().isJsonPrimitive())
                        a.put(e.getKey(), e.getValue().getAsDouble());
                }
            } else {
                // During a reload, floors is the map load built from "plan_floor" just before
                // parsing entries. That is why load parses that section first.
                Map<String, Double> floor = floors.get(plan);
                if (floor != null) a.putAll(floor);
            }
            this.amps = Collections.unmodifiableMap(a);

            // "s" is read as a number and only values above 0.5 turn spin on. A JSON true is not
            // numeric, so num falls back to 0 and spin stays off.
            this.spin = num(v, "s", 0) > 0.5;
            this.pitchCap = num(v, "c", 30);
            this.hs = num(v, "hs", 0);
            this.ls = num(v, "ls", 0);
            List<String> g = new ArrayList<>();
            if (v.has("g") && v.get("g").isJsonArray()) {
                for (JsonElement e : v.getAsJsonArray("g")) {
                    String n = nameOf(e);
                    // Tags are upper-cased because fits compares them case-sensitively with the
                    // gender enum's name() from genderOf; "all" therefore also matches as "ALL".
                    if (n != null) g.add(n.toUpperCase(Locale.ROOT));
                }
            }
            this.genders = List.copyOf(g);
        }

        Variant(String key, Map<String, Map<String, Double>> floors) {
            // Runs the full JSON path on the synthetic entry, giving plan FALLBACK, anchor ABOVE,
            // empty regions and whatever floor amps exist for FALLBACK.
            this(key, fallbackJson(), floors);
        }

        public double amp(String group) {
            Double v = amps.get(group);
            // A channel with no entry reads 0, so it produces no amplitude rather than an error.
            return v == null ? 0 : v;
        }

        boolean fits(String gender) {
            // A null gender matches only entries with no tags or with ALL.
            return genders.isEmpty() || genders.contains("ALL")
                || (gender != null && genders.contains(gender));
        }
    }

    /**
     * Both maps are replaced as whole immutable units by apply and never mutated, so a reader sees
     * either the old table or the new one.
     */
    private static volatile Map<String, List<Variant>> entries = Map.of();
    private static volatile Map<String, Map<String, Double>> floors = Map.of();
    private static volatile boolean loaded;
    private static final Map<Integer, Variant> BY_ENTITY =
        Collections.synchronizedMap(new HashMap<>());

    private GlobalPlans() {}

    /** Resource reload: load the table, then clear the per-entity cache so
     *  the next frame resolves against the fresh table. */
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(new SimplePreparableReloadListener<Loaded>() {
            @Override protected Loaded prepare(ResourceManager resources, ProfilerFiller profiler) {
                return load(resources);
            }
            @Override protected void apply(Loaded table, ResourceManager resources, ProfilerFiller profiler) {
                // floors is null only when parsing failed, so the previous floors survive a broken
                // file. entries still becomes empty, sending every key to the fallback.
                if (table.floors() != null) floors = table.floors();
                entries = table.entries();
                loaded = true;
                // Cleared after the swap because lookup only re-resolves on a key change; without
                // this, variants built from the old table would keep being returned.
                BY_ENTITY.clear();
            }
        });
    }

    /** A loaded table. A null {@code floors} (unreadable file) keeps the
     *  previous floors; entries are replaced either way. */
    private record Loaded(Map<String, List<Variant>> entries,
                          Map<String, Map<String, Double>> floors) {}

    private static Loaded load(ResourceManager resources) {
        Optional<Resource> res = resources.getResource(TABLE);
        // Unlike a parse failure, a missing file also empties floors, so fallback variants get no
        // amps at all.
        if (res.isEmpty()) {
            LOGGER.error("[TelviVel] world boss body table missing: {}", TABLE);
            return new Loaded(Map.of(), Map.of());
        }
        try (Reader in = new InputStreamReader(res.get().open(), StandardCharsets.UTF_8)) {
            JsonObject doc = JsonParser.parseReader(in).getAsJsonObject();
            Map<String, Map<String, Double>> fl = new HashMap<>();
            // Each plan_floor value must be an object of numbers; any other shape throws, and the
            // catch below returns an empty table.
            if (doc.has("plan_floor")) {
                for (Map.Entry<String, JsonElement> e : doc.getAsJsonObject("plan_floor").entrySet()) {
                    Map<String, Double> m = new HashMap<>();
                    for (Map.Entry<String, JsonElement> g : e.getValue().getAsJsonObject().entrySet()) {
                        m.put(g.getKey(), g.getValue().getAsDouble());
                    }
                    fl.put(e.getKey(), Map.copyOf(m));
                }
            }
            Map<String, List<Variant>> out = new HashMap<>();
            JsonObject es = doc.getAsJsonObject("entries");
            if (es != null) {
                // Keys whose value is not an array, or whose array holds no objects, are left out
                // and resolve to the fallback. Variant order is kept for resolve's first-fit scan.
                for (Map.Entry<String, JsonElement> e : es.entrySet()) {
                    if (!e.getValue().isJsonArray()) continue;
                    List<Variant> vs = new ArrayList<>();
                    for (JsonElement v : e.getValue().getAsJsonArray()) {
                        if (v.isJsonObject()) vs.add(new Variant(e.getKey(), v.getAsJsonObject(), fl));
                    }
                    if (!vs.isEmpty()) out.put(e.getKey(), List.copyOf(vs));
                }
            }
            LOGGER.info("[TelviVel] world boss body table: {} species forms", out.size());
            return new Loaded(Map.copyOf(out), Map.copyOf(fl));
        } catch (Exception e) {
            LOGGER.error("[TelviVel] world boss body table unreadable", e);
            return new Loaded(Map.of(), null);
        }
    }

    /** Lower-cases a name and keeps only ASCII letters and digits. */
    public static String stripped(String name) {
        // A null name gives "", so keyOf then builds a key like ":base". For example, "Ho-Oh"
        // becomes "hooh".
        if (name == null) return "";
        StringBuilder b = new StringBuilder(name.length());
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) b.append(c);
        }
        return b.toString();
    }

    /** The plan for one world boss. Memoized per entity and re-resolved
     *  when the entity's key changes. */
    public static Variant lookup(PixelmonEntity e) {
        Variant cached = BY_ENTITY.get(e.getId());
        String key = keyOf(e);
        // The key is rebuilt on every call so that a form change on a cached entity triggers a
        // fresh resolve.
        if (cached != null && cached.key.equals(key)) return cached;
        Variant v = resolve(key, genderOf(e));
        // A crude bound: once more than 64 entities are cached, the whole cache is dropped before
        // inserting, and later calls rebuild it entry by entry.
        if (BY_ENTITY.size() > 64) BY_ENTITY.clear();
        BY_ENTITY.put(e.getId(), v);
        return v;
    }

    public static String keyOf(PixelmonEntity e) {
        Species species = e.getSpecies();
        Stats form = e.getForm();
        String s = species == null ? "" : stripped(species.getName());
        String f = form == null ? "base" : form.getName();
        // The form name is only lower-cased, not stripped like the species. A null or empty form
        // becomes "base", so a species "Ho-Oh" with no form name keys as "hooh:base".
        return s + ":" + (f == null || f.isEmpty() ? "base" : f.toLowerCase(Locale.ROOT));
    }

    /** Gender name of the entity's pokemon, or null when unavailable. */
    private static String genderOf(PixelmonEntity e) {
        try {
            Pokemon p = e.getPokemon();
            return p == null || p.getGender() == null ? null : p.getGender().name();
        } catch (Throwable t) {
            // Any failure reading the pokemon or its gender counts as an unknown gender, which
            // fits only untagged or ALL entries.
            return null;
        }
    }

    static Variant resolve(String key, String gender) {
        List<Variant> vs = entries.get(key);
        // The fallback is built fresh on each call and never added to entries; lookup's per-entity
        // cache is what keeps it from being rebuilt every frame.
        if (vs == null || vs.isEmpty()) return new Variant(key, floors);
        for (Variant v : vs) if (v.fits(gender)) return v;
        // When no variant fits the gender, the first one listed in the table wins.
        return vs.get(0);
    }

    /**
     * Set by the first apply, even when the table was missing or unreadable.
     */
    public static boolean loaded() { return loaded; }

    /** The entry used for species forms missing from the table. */
    private static JsonObject fallbackJson() {
        JsonObject o = new JsonObject();
        o.addProperty("p", "FALLBACK");
        JsonObject f = new JsonObject();
        f.addProperty("anchor", "ABOVE");
        o.add("f", f);
        o.add("r", new JsonObject());
        return o;
    }

    // ------------------------------------------------ json helpers --

    /** The string value of a JSON primitive, or null for anything else. */
    private static String nameOf(JsonElement e) {
        // Numbers and booleans are primitives too, so they come back as their string form, for
        // example 3 as "3".
        return e != null && !e.isJsonNull() && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static String str(JsonObject o, String k, String def) {
        if (!o.has(k)) return def;
        String s = nameOf(o.get(k));
        return s == null ? def : s;
    }

    private static double num(JsonObject o, String k, double def) {
        if (!o.has(k) || !o.get(k).isJsonPrimitive()) return def;
        // A non-numeric string such as "x" makes getAsDouble throw, and the default is returned
        // instead.
        try { return o.get(k).getAsDouble(); } catch (RuntimeException ex) { return def; }
    }

    private static List<String> names(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonArray()) return List.of();
        List<String> out = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray(k)) {
            String n = nameOf(e);
            if (n != null) out.add(n);
        }
        return List.copyOf(out);
    }

    private static Limb limbOf(JsonElement e) {
        if (e == null || !e.isJsonObject()) return null;
        JsonObject o = e.getAsJsonObject();
        String joint = str(o, "joint", null);
        // A limb without a string joint counts as absent, the same as a missing key.
        if (joint == null) return null;
        return new Limb(joint, str(o, "tip", null), names(o, "attach"));
    }

    private static Limb limb(JsonObject r, String k) {
        return r.has(k) ? limbOf(r.get(k)) : null;
    }

    private static List<Limb> limbs(JsonObject r, String k) {
        // Elements that fail limbOf are skipped, so the list holds only limbs with a joint.
        if (!r.has(k) || !r.get(k).isJsonArray()) return List.of();
        List<Limb> out = new ArrayList<>();
        for (JsonElement e : r.getAsJsonArray(k)) {
            Limb l = limbOf(e);
            if (l != null) out.add(l);
        }
        return List.copyOf(out);
    }
}
