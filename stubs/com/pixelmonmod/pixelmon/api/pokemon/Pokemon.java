// Stand-in for Pixelmon's Pokemon: holds what a save tag carries (species, level, shiny, nature,
// ability, IVs), read by PokemonFactory.
package com.pixelmonmod.pixelmon.api.pokemon;

import com.pixelmonmod.pixelmon.api.pokemon.ability.Ability;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.stats.IVStore;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class Pokemon {
    private final UUID uuid;
    private final Species species;
    private final int level;
    private final boolean shiny;
    private final Nature nature;
    private final Ability ability;
    private final IVStore ivs;

    public Pokemon(UUID uuid, Species species, int level, boolean shiny, Nature nature, Ability ability, IVStore ivs) {
        this.uuid = uuid;
        this.species = species;
        this.level = level;
        this.shiny = shiny;
        this.nature = nature;
        this.ability = ability;
        this.ivs = ivs;
    }

    private boolean egg;
    private int experience;

    public boolean isEgg() { return egg; }

    void setEgg(boolean egg) { this.egg = egg; }

    void setExperience(int experience) { this.experience = experience; }

    /** Experience from this level to the next, on the medium-fast curve (level cubed). */
    public int getExperienceToLevelUp() { return (level + 1) * (level + 1) * (level + 1) - level * level * level; }

    public float getExperienceFraction() { return experience / (float) getExperienceToLevelUp(); }

    public UUID getUUID() { return uuid; }

    public Species getSpecies() { return species; }

    private com.pixelmonmod.pixelmon.api.pokemon.species.Stats form = new com.pixelmonmod.pixelmon.api.pokemon.species.Stats();

    public com.pixelmonmod.pixelmon.api.pokemon.species.Stats getForm() { return form; }

    public void setForm(com.pixelmonmod.pixelmon.api.pokemon.species.Stats form) { this.form = form; }

    public int getPokemonLevel() { return level; }

    public boolean isShiny() { return shiny; }

    public Nature getNature() { return nature; }

    public Ability getAbility() { return ability; }

    public IVStore getIVs() { return ivs; }

    /**
     * The moveset starts empty, and nothing in this stub ever adds a move to it.
     */
    private final Moveset moveset = new Moveset(java.util.List.of());

    public Moveset getMoveset() { return moveset; }

    public net.minecraft.network.chat.Component getDisplayName() {
        return net.minecraft.network.chat.Component.literal(species.getName());
    }

    /** The sprite texture of the species, as Pixelmon lays its sprites out. */
    public ResourceLocation getSprite() {
        return ResourceLocation.fromNamespaceAndPath("pixelmon", "textures/sprites/" + (shiny ? "shinypokemon/" : "pokemon/")
                + species.getName().toLowerCase(java.util.Locale.ROOT) + ".png");
    }

    /**
     * With no setters, these stay false here: the Pokémon never faints and is never unbreedable.
     */
    private boolean fainted;
    private boolean unbreedable;

    public boolean isFainted() { return fainted; }

    public boolean isUnbreedable() { return unbreedable; }

    /**
     * Gender, nickname and ribbon have no setters here, so every Pokémon is genderless, unnamed
     * and shows no ribbon.
     */
    private com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender gender = com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender.NONE;
    private net.minecraft.network.chat.Component nickname;
    private com.pixelmonmod.pixelmon.api.pokemon.ribbon.Ribbon displayedRibbon;
    private final java.util.List<String> flags = new java.util.ArrayList<>();

    public com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender getGender() { return gender; }

    /** The nickname, or null without one. */
    public net.minecraft.network.chat.Component getNickname() { return nickname; }

    public com.pixelmonmod.pixelmon.api.pokemon.ribbon.Ribbon getDisplayedRibbon() { return displayedRibbon; }

    /** The nickname, else the species name (the ribbon's title draws nothing here). */
    public net.minecraft.network.chat.Component getDisplayNameWithRibbon() {
        return nickname != null ? nickname : getDisplayName();
    }

    public java.util.List<String> getFlags() { return flags; }

    private double size = 1.0;
    private String palette = "none";

    /** Takes the species' form of that name, if it has one. */
    public void setForm(String name) {
        com.pixelmonmod.pixelmon.api.pokemon.species.Stats named = species.getForm(name);
        if (named != null) form = named;
    }

    public double getSize() { return size; }

    public void setSize(double size) { this.size = size; }

    /**
     * A fresh properties object comes back on each call with its fallback never set, so
     * usingFallback is always false here.
     */
    public com.pixelmonmod.pixelmon.api.pokemon.species.palette.PaletteProperties getPalette() {
        var properties = new com.pixelmonmod.pixelmon.api.pokemon.species.palette.PaletteProperties();
        properties.name = palette;
        return properties;
    }

    public void setPalette(String palette) { this.palette = palette; }

    /**
     * With no setters, the held item stays empty, growth stays ordinary, friendship stays 0 and
     * the original trainer stays null.
     */
    private net.minecraft.world.item.ItemStack heldItem = net.minecraft.world.item.ItemStack.EMPTY;
    private net.minecraft.core.Holder<com.pixelmonmod.pixelmon.api.pokemon.growth.Growth> growth =
            net.minecraft.core.Holder.direct(new com.pixelmonmod.pixelmon.api.pokemon.growth.Growth("ordinary"));
    private int friendship;
    private String originalTrainer;
    private final com.pixelmonmod.pixelmon.api.pokemon.stats.EVStore evs = new com.pixelmonmod.pixelmon.api.pokemon.stats.EVStore();

    public net.minecraft.world.item.ItemStack getHeldItem() { return heldItem; }

    public net.minecraft.core.Holder<com.pixelmonmod.pixelmon.api.pokemon.growth.Growth> getGrowth() { return growth; }

    public int getFriendship() { return friendship; }

    public boolean hasFlag(String flag) { return flags.contains(flag); }

    /** The original trainer's name, or null for none. */
    public String getOriginalTrainer() { return originalTrainer; }

    public com.pixelmonmod.pixelmon.api.pokemon.stats.EVStore getEVs() { return evs; }
}
