/*
 * Keeps one reusable label entry per client Pokemon entity and recomputes it only when something
 * it depends on has changed. get() finds or creates the entry and then asks matches() whether its
 * recorded inputs still equal the live Pokemon data, ownership, owner name, config flags, language
 * and lens packet. If any differ, rebuild() overwrites the output strings, colors, line count,
 * flag text and lens lines in place and then records the inputs it read. The entries live in the
 * shared static ENTRIES map.
 */
package com.telvivel.mod.client.perf;

import com.pixelmonmod.pixelmon.api.config.PixelmonConfigProxy;
import com.pixelmonmod.pixelmon.api.config.PixelmonServerConfig;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.boss.BossTier;
import com.pixelmonmod.pixelmon.api.pokemon.ribbon.Ribbon;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.species.Stats;
import com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender;
import com.pixelmonmod.pixelmon.comm.packetHandlers.LensInfoPacket;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * The overhead label's line strings, cached per entity and rebuilt only when one of the
 * things it is built from changes.
 *
 * Weak keys, so an evicted entity's entry goes with it. The mutable value object is reused
 * across rebuilds.
 */
public final class PokemonLabelCache {

    /** Color used for shiny Pokemon. */
    public static final int SHINY = -15000;

    public static final Component FALLBACK_WARNING =
            Component.translatable("pixelmon.fallback.warning");

    /** Supplies the level and boss tag prefixes. */
    public interface Tags {
        String prime$lvlTag();
        String prime$bossTag();
    }

    /**
     * The package-private fields are the inputs recorded by rebuild() and read only by matches();
     * the public fields are the built output that callers read.
     */
    public static final class Entry {
        boolean owned;
        UUID ownerUuid;
        /** Owned by another client: re-resolved from the level on a tick change. */
        String ownerName;
        /**
         * Starts at a value a fresh entity's tick count does not have; rebuild() sets it whenever
         * another client owns the entity.
         */
        int ownerTick = Integer.MIN_VALUE;
        /** Owned by the local player: compared against getName() directly. */
        String localName;

        int level;
        boolean shiny;
        BossTier bossTier;
        boolean wildLevels;
        boolean wildNames;
        boolean nicknames;
        Language language;
        Species species;
        Stats form;
        Ribbon ribbon;
        boolean egg;
        Gender gender;
        Component nickname;
        /** A copy of the flags the labels were built from. */
        List<String> flags;
        /** Compared by identity. */
        LensInfoPacket lens;

        public String line1;
        public Component line2;
        public int line2Width;
        public String line3;
        /**
         * Both colors stay -1 unless a shiny or boss color is chosen in rebuild().
         */
        public int color1;
        public int color2;
        /**
         * 3 for any owned Pokemon, 2 for a wild one when wild names are shown, otherwise 0.
         */
        public int lines;
        /** An empty array when there are no flags. */
        public String[] flagText;

        public Component lensAbility;
        public Component lensNature;
        public Component lensIvs;
        /** {@code null} when the gender is {@link Gender#NONE}. */
        public Component lensGender;
    }

    private static final Map<AbstractClientEntity, Entry> ENTRIES = new WeakHashMap<>();

    /**
     * Shared by every entry without flags, so a rebuild for a flagless Pokemon allocates no array.
     */
    private static final String[] NO_FLAGS = new String[0];

    private PokemonLabelCache() {}

    /**
     * Returns the up-to-date labels for an entity, rebuilding them only when an input
     * has changed.
     *
     * @param owned whether the entity belongs to the local player
     * @param tags supplier of the level and boss tag prefixes
     * @param font font used to measure the second line
     * @param mc the client, whose player name is shown for owned Pokemon
     */
    public static Entry get(AbstractClientEntity entity, boolean owned, Tags tags,
                            Font font, Minecraft mc) {
        // A new entry holds a null language, so matches() fails against Language.getInstance() and
        // the first call builds the labels.
        Entry e = ENTRIES.get(entity);
        if (e == null) {
            e = new Entry();
            ENTRIES.put(entity, e);
        }
        // rebuild() fills the same object, so callers holding an earlier reference see the new
        // values.
        if (!matches(e, entity, owned, mc)) {
            rebuild(e, entity, owned, tags, font, mc);
        }
        return e;
    }

    /** True when every input of the labels is unchanged. */
    private static boolean matches(Entry e, AbstractClientEntity entity, boolean owned,
                                   Minecraft mc) {
        Pokemon pokemon = entity.getPokemon();
        UUID owner = entity.getOwnerUUID();
        // A change of ownership switches the label layout, so it always forces a rebuild.
        if (e.owned != owned || !Objects.equals(e.ownerUuid, owner)) {
            return false;
        }
        if (owned) {
            if (!mc.player.getName().getString().equals(e.localName)) {
                return false;
            }
        } else if (owner != null && entity.tickCount != e.ownerTick) {
            e.ownerTick = entity.tickCount;
            if (!ownerName(entity, owner).equals(e.ownerName)) {
                return false;
            }
        }
        // Most inputs are compared by identity, so a new Language instance or another species,
        // form or ribbon object rebuilds. Flags use equals() against the copy taken in rebuild(),
        // so a change to the Pokemon's flag list is still detected.
        return e.level == pokemon.getPokemonLevel()
                && e.shiny == pokemon.isShiny()
                && e.bossTier == entity.getBossTier()
                && e.wildLevels == PixelmonServerConfig.renderWildLevels
                && e.wildNames == PixelmonConfigProxy.getGraphics().isShowWildNames()
                && e.nicknames == PixelmonConfigProxy.getGeneral().isAllowPokemonNicknames()
                && e.language == Language.getInstance()
                && e.species == pokemon.getSpecies()
                && e.form == pokemon.getForm()
                && e.ribbon == pokemon.getDisplayedRibbon()
                && e.egg == pokemon.isEgg()
                && e.gender == pokemon.getGender()
                && e.lens == lens(entity)
                && Objects.equals(e.nickname, pokemon.getNickname())
                && Objects.equals(e.flags, pokemon.getFlags());
    }

    private static void rebuild(Entry e, AbstractClientEntity entity, boolean owned,
                                Tags tags, Font font, Minecraft mc) {
        Pokemon pokemon = entity.getPokemon();
        int level = pokemon.getPokemonLevel();

        String l1;
        Component l2;
        // Only the owned layouts set a third line; both colors default to -1.
        String l3 = null;
        int c1 = -1;
        int c2 = -1;
        int n;

        e.owned = owned;
        e.ownerUuid = entity.getOwnerUUID();
        // Both names are cleared so one left over from the previous layout can never satisfy
        // matches().
        e.ownerName = null;
        e.localName = null;

        // Owned by the local player, owned by someone else, or wild (boss or not).
        if (owned) {
            n = 3;
            if (pokemon.isShiny()) c2 = SHINY;
            l1 = mc.player.getName().getString();
            e.localName = l1;
            l2 = pokemon.getDisplayNameWithRibbon();
            // For level 25 this yields the translated level label, a space, then "25".
            l3 = I18n.get("gui.screenpokechecker.lvl", new Object[0]) + " " + level;
        } else if (e.ownerUuid != null) {
            n = 3;
            if (pokemon.isShiny()) c2 = SHINY;
            // Seeding the tick here means matches() does not look the owner up again until the
            // tick count moves.
            e.ownerTick = entity.tickCount;
            e.ownerName = ownerName(entity, e.ownerUuid);
            l1 = e.ownerName;
            l2 = pokemon.getDisplayNameWithRibbon();
            l3 = I18n.get("gui.screenpokechecker.lvl", new Object[0]) + " " + level;
        } else {
            BossTier tier = entity.getBossTier();
            boolean notBoss = tier.isNotBoss();
            if (notBoss) {
                if (PixelmonServerConfig.renderWildLevels) {
                    l1 = tags.prime$lvlTag();
                    l2 = Component.literal(String.valueOf(level));
                } else {
                    l1 = "";
                    l2 = Component.empty();
                }
                if (pokemon.isShiny()) c1 = c2 = SHINY;
            } else {
                l1 = tags.prime$bossTag();
                l2 = Component.translatable(tier.getName());
                int boss = tier.getColor().getRGB();
                if (PixelmonConfigProxy.getGraphics().isShowWildNames()) c1 = boss; else c2 = boss;
            }
            if (PixelmonConfigProxy.getGraphics().isShowWildNames()) {
                l1 = l1 + " " + l2.getString();
                l2 = pokemon.getDisplayNameWithRibbon();
                n = 2;
            } else {
                n = 0;
            }
        }

        e.line1 = l1;
        e.line2 = l2;
        // Measured once per rebuild instead of on each frame.
        e.line2Width = font.width(l2);
        e.line3 = l3;
        e.color1 = c1;
        e.color2 = c2;
        e.lines = n;

        List<String> flags = pokemon.getFlags();
        // A copy, so a later change to the Pokemon's own list makes Objects.equals in matches()
        // fail.
        e.flags = new ArrayList<>(flags);
        if (flags.isEmpty()) {
            e.flagText = NO_FLAGS;
        } else {
            String[] out = new String[flags.size()];
            for (int i = 0; i < out.length; i++) {
                // Each flag is lower-cased with Locale.ROOT to form its key, so "Untradeable"
                // becomes "pixelmon.flag.untradeable" whatever the system locale.
                out[i] = I18n.get("pixelmon.flag." + flags.get(i).toLowerCase(Locale.ROOT),
                        new Object[0]);
            }
            e.flagText = out;
        }

        LensInfoPacket lens = lens(entity);
        e.lens = lens;
        // The gender is stored before the lens block because the lens gender line is built from
        // it.
        e.gender = pokemon.getGender();
        if (lens != null) {
            e.lensAbility = Component.translatable("gui.screenpokechecker.ability")
                    .append(": ").append(Component.translatable(lens.abilityLangKey));
            e.lensNature = Component.translatable("gui.screenpokechecker.nature")
                    .append(": ").append(Component.translatable(lens.nature.getTranslationKey()));
            e.lensIvs = Component.translatable("gui.trainereditor.ivs")
                    .append(": (" + lens.ivs.getPercentageString(0) + "%) "
                            + lens.ivs.getShorthand("/"));
            e.lensGender = e.gender == Gender.NONE ? null
                    : Component.translatable("gui.trainereditor.gender")
                            .append(": ").append(Component.translatable(e.gender.getTranslationKey()));
        } else {
            // Without a lens packet all four lens lines are cleared, so nothing from an earlier
            // packet stays visible.
            e.lensAbility = null;
            e.lensNature = null;
            e.lensIvs = null;
            e.lensGender = null;
        }

        // The inputs are recorded only after the labels are built, and matches() compares against
        // exactly these values.
        e.level = level;
        e.shiny = pokemon.isShiny();
        e.bossTier = entity.getBossTier();
        e.wildLevels = PixelmonServerConfig.renderWildLevels;
        e.wildNames = PixelmonConfigProxy.getGraphics().isShowWildNames();
        e.nicknames = PixelmonConfigProxy.getGeneral().isAllowPokemonNicknames();
        e.language = Language.getInstance();
        e.nickname = pokemon.getNickname();
        e.species = pokemon.getSpecies();
        e.form = pokemon.getForm();
        e.ribbon = pokemon.getDisplayedRibbon();
        e.egg = pokemon.isEgg();
    }

    private static String ownerName(AbstractClientEntity entity, UUID owner) {
        Player p = entity.level().getPlayerByUUID(owner);
        // A player not loaded in the client level is shown by the literal name "Unknown", which is
        // not translated.
        return p == null ? "Unknown" : p.getName().getString();
    }

    /** The lens packet for an entity, or {@code null}. */
    private static LensInfoPacket lens(AbstractClientEntity entity) {
        // Only a PixelmonEntity carries lens data; any other entity yields null, which matches a
        // stored null by identity.
        return entity instanceof PixelmonEntity pe ? pe.getClientOnlyInfo() : null;
    }
}
