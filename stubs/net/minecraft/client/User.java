// Stand-in for Minecraft's signed-in user: an offline player's name and id.
package net.minecraft.client;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class User {
    private final String name;
    private final UUID profileId;

    public User(String name) {
        this.name = name;
        this.profileId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }

    public UUID getProfileId() { return profileId; }
}
