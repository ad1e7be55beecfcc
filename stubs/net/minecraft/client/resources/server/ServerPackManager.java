// Stand-in for Minecraft's ServerPackManager: the server packs pushed to this client, in order,
// and whether the player allowed them. (Downloading is the server's part and is not rebuilt: a
// pushed pack counts as downloaded at once.)
package net.minecraft.client.resources.server;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ServerPackManager {
    public enum PackPromptStatus { PENDING, ALLOWED, DECLINED }

    /** A pack held: its id, where it came from (a URL, or a local path) and its hash. */
    public record Pack(UUID id, URL url, Path path, String hash) {}

    private final List<Pack> packs = new ArrayList<>();
    private PackPromptStatus promptStatus;

    public ServerPackManager(PackPromptStatus promptStatus) {
        this.promptStatus = promptStatus;
    }

    public List<Pack> packs() { return packs; }

    public PackPromptStatus promptStatus() { return promptStatus; }

    public void setPromptStatus(PackPromptStatus status) { promptStatus = status; }

    public void allowServerPacks() { promptStatus = PackPromptStatus.ALLOWED; }

    public void rejectServerPacks() {
        promptStatus = PackPromptStatus.DECLINED;
        packs.clear();
    }

    public void pushPack(UUID id, URL url, String hash) {
        popPack(id);
        packs.add(new Pack(id, url, null, hash));
    }

    public void pushLocalPack(UUID id, Path path) {
        popPack(id);
        packs.add(new Pack(id, null, path, null));
    }

    public void popPack(UUID id) { packs.removeIf(p -> p.id().equals(id)); }

    public void popAll() { packs.clear(); }
}
