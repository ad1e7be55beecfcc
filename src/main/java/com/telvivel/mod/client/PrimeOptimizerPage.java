/*
 * Builds a Sodium options page titled "Prime" with one tick-box option that mirrors
 * UltraOptimizer's enabled flag. The option reads and writes through a Storage object. getData
 * refreshes its cached boolean from UltraOptimizer, the binding lambdas edit that cached copy, and
 * save pushes the value back with setEnabled.
 */
package com.telvivel.mod.client;

import com.google.common.collect.ImmutableList;

import net.caffeinemc.mods.sodium.client.gui.options.OptionGroup;
import net.caffeinemc.mods.sodium.client.gui.options.OptionImpact;
import net.caffeinemc.mods.sodium.client.gui.options.OptionImpl;
import net.caffeinemc.mods.sodium.client.gui.options.OptionPage;
import net.caffeinemc.mods.sodium.client.gui.options.control.TickBoxControl;
import net.caffeinemc.mods.sodium.client.gui.options.storage.OptionStorage;
import net.minecraft.network.chat.Component;

/**
 * Prime page for Sodium's options screen with the Ultra Optimizer toggle.
 */
public final class PrimeOptimizerPage {
    /**
     * A single static instance serves every page that create() builds, so all of them bind to the
     * same cached flag.
     */
    private static final Storage STORAGE = new Storage();

    private PrimeOptimizerPage() {
    }

    public static OptionPage create() {
        OptionGroup group = OptionGroup.createBuilder()
            .add(OptionImpl.createBuilder(Boolean.class, STORAGE)
                .setName(Component.literal("Ultra Optimizer"))
                .setTooltip(Component.literal("Trades a little distant detail for speed on weaker machines: "
                    + "armor type sheen thins past 20 blocks and is gone past 48, and Pokemon sounds farther than "
                    + "24 blocks play without reverb tracing. Nothing changes within arm's reach."))
                .setControl(TickBoxControl::new)
                .setBinding((storage, value) -> storage.enabled = value, storage -> storage.enabled)
                .setImpact(OptionImpact.MEDIUM)
                .build())
            .build();
        return new OptionPage(Component.literal("Prime"), ImmutableList.of(group));
    }

    private static final class Storage implements OptionStorage<Storage> {
        /**
         * Seeded when the class loads; getData re-reads it before the options screen uses it.
         */
        boolean enabled = UltraOptimizer.enabled();

        @Override
        public Storage getData() {
            // Re-read the current setting.
            this.enabled = UltraOptimizer.enabled();
            // Returning the same object lets the binding lambdas write into the field that save
            // later reads.
            return this;
        }

        @Override
        public void save() {
            // Until save runs, ticking the box only changes the cached field, not UltraOptimizer
            // itself.
            UltraOptimizer.setEnabled(this.enabled);
        }
    }
}
