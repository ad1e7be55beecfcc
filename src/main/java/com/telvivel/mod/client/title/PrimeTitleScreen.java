package com.telvivel.mod.client.title;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.slf4j.Logger;

/**
 * The main menu that carries the scene. Replaces the recognized vanilla
 * buttons with styled buttons at the same positions. Multiplayer routes to
 * the server list; the other entries keep their vanilla action.
 */
public class PrimeTitleScreen extends TitleScreen {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Scene failures are logged once: a broken scene must not spam every frame. */
    private static boolean sceneFailLogged;

    @Override
    protected void init() {
        // The vanilla buttons must exist before they can be found and replaced, so the parent init
        // runs first.
        super.init();
        try {
            // Matches are collected first and swapped afterwards, because removing widgets while
            // iterating children() would change the list being walked.
            List<Button> targets = new ArrayList<>();
            for (GuiEventListener child : children()) {
                if (child instanceof Button b && role(b) != null) {
                    targets.add(b);
                }
            }
            for (Button b : targets) {
                String key = role(b);
                Component label = Component.literal(label(key));
                Button.OnPress action;
                // Multiplayer opens the server list directly with this screen as its parent, so
                // backing out returns here.
                if (key.equals("multiplayer")) {
                    action = bb -> {
                        if (minecraft != null) {
                            minecraft.setScreen(new JoinMultiplayerScreen(this));
                        }
                    };
                } else {
                    // Other roles keep the vanilla behaviour by pressing the hidden original
                    // button.
                    Button orig = b;
                    action = bb -> orig.onPress();
                }
                // The styled button takes the original's exact bounds, so the layout is unchanged.
                PrimeMenuButton styled = new PrimeMenuButton(b.getX(), b.getY(), b.getWidth(), b.getHeight(), key, label, action);
                styled.active = b.active;
                removeWidget(b);
                addRenderableWidget(styled);
            }
        } catch (Throwable ignored) {
            // Keep vanilla buttons; never break entering the menu.
        }
    }

    /**
     * Buttons are recognized by translation key rather than by text, so the match holds in every
     * language; literal or unknown labels give null and are left alone.
     */
    private static String role(Button b) {
        if (b.getMessage().getContents() instanceof TranslatableContents tc) {
            return switch (tc.getKey()) {
                case "menu.singleplayer" -> "singleplayer";
                case "menu.multiplayer" -> "multiplayer";
                case "menu.online" -> "realms";
                case "menu.options" -> "options";
                case "menu.quit" -> "quit";
                case "fml.menu.mods" -> "mods";
                default -> null;
            };
        }
        return null;
    }

    /**
     * Only keys that role() returns reach this switch, so the default case covers just "mods".
     */
    private static String label(String role) {
        return switch (role) {
            case "singleplayer" -> "SOLO ADVENTURE";
            case "multiplayer" -> "BEGIN YOUR JOURNEY";
            case "realms" -> "DISTANT REALMS";
            case "options" -> "SETTINGS";
            case "quit" -> "REST FOR NOW";
            default -> "MODS";
        };
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Any scene failure must fall back to a flat backdrop: a dead scene
        // should never cost the player the menu itself
        try {
            PrimeTitleArt.background(g, width, height);
        } catch (Throwable t) {
            // The flag is static, so the warning appears once per game session rather than once
            // per screen instance.
            if (!sceneFailLogged) {
                sceneFailLogged = true;
                LOGGER.warn("[TelviVel] Title scene unavailable, using fallback", t);
            }
            g.fillGradient(0, 0, width, height, LivingWorld.FALLBACK_TOP, LivingWorld.FALLBACK_BOTTOM);
        }
        // Each widget is drawn on its own, so one that throws skips only itself.
        for (Renderable r : renderables) {
            try {
                r.render(g, mouseX, mouseY, partialTick);
            } catch (Throwable ignored) {
                // A bad widget renderer must not cost the rest of the menu
            }
        }
        // The logo is drawn after the widgets so it sits on top of them.
        try {
            PrimeTitleArt.logo(g, width, height);
        } catch (Throwable ignored) {
        }
        try {
            g.drawString(font, "Pixelmon Prime", 2, height - 20, 0xD9FFFFFF, true);
            g.drawString(font, "Minecraft 1.21.1", 2, height - 10, 0xD9FFFFFF, true);
        } catch (Throwable ignored) {
        }
    }
}
