// Stand-in for Minecraft's skin manager. No skin server is reached here: every profile gets the
// default skin its id picks.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.function.Supplier;

public class SkinManager {
    public PlayerSkin getInsecureSkin(GameProfile profile) { return DefaultPlayerSkin.get(profile.getId()); }

    public Supplier<PlayerSkin> lookupInsecure(GameProfile profile) {
        PlayerSkin skin = getInsecureSkin(profile);
        return () -> skin;
    }
}
