// Stand-in for Minecraft's DownloadedPackSource: the client side of server resource packs. Packs
// the server pushes go to the pack manager; once allowed, each is reported accepted and
// downloaded and a resource reload is pending, whose success reports them applied. A disconnect
// pops every pack. (The feedback that would go to the server is kept in order.)
package net.minecraft.client.resources.server;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.Connection;

public class DownloadedPackSource {
    final ServerPackManager manager = new ServerPackManager(ServerPackManager.PackPromptStatus.PENDING);
    /** What was reported about each pack, in order ("id UPDATE"). */
    public final List<String> feedback = new ArrayList<>();
    PackLoadFeedback packFeedback = new PackLoadFeedback() {
        @Override
        public void reportUpdate(UUID id, Update update) { feedback.add(id + " " + update); }

        @Override
        public void reportFinalResult(UUID id, FinalResult result) { feedback.add(id + " " + result); }
    };
    private PackReloadConfig.Callbacks pendingReload;
    private Connection connection;

    public ServerPackManager manager() { return manager; }

    public PackReloadConfig.Callbacks pendingReload() { return pendingReload; }

    public void configureForServerControl(Connection connection, ServerPackManager.PackPromptStatus promptStatus) {
        this.connection = connection;
        manager.setPromptStatus(promptStatus);
    }

    public void configureForLocalWorld() {
        connection = null;
        manager.setPromptStatus(ServerPackManager.PackPromptStatus.ALLOWED);
    }

    /**
     * Packs pushed while prompting get no ACCEPTED or DOWNLOADED here once allowed, unlike
     * Minecraft, which then downloads and reports them.
     */
    public void allowServerPacks() {
        manager.allowServerPacks();
        scheduleReload();
    }

    public void rejectServerPacks() {
        for (ServerPackManager.Pack pack : manager.packs()) packFeedback.reportFinalResult(pack.id(), PackLoadFeedback.FinalResult.DECLINED);
        manager.rejectServerPacks();
    }

    public void pushPack(UUID id, URL url, String hash) {
        manager.pushPack(id, url, hash);
        if (manager.promptStatus() != ServerPackManager.PackPromptStatus.ALLOWED) return;
        packFeedback.reportUpdate(id, PackLoadFeedback.Update.ACCEPTED);
        packFeedback.reportUpdate(id, PackLoadFeedback.Update.DOWNLOADED);
        scheduleReload();
    }

    public void pushLocalPack(UUID id, Path path) {
        manager.pushLocalPack(id, path);
        scheduleReload();
    }

    /**
     * No DISCARDED is reported here; Minecraft reports it for a popped pack.
     */
    public void popPack(UUID id) {
        manager.popPack(id);
        scheduleReload();
    }

    public void popAll() {
        manager.popAll();
        scheduleReload();
    }

    /** The pending reload finished: every pack it loaded is applied. */
    public void onReloadSuccess() {
        if (pendingReload == null) return;
        for (PackReloadConfig.IdAndPath pack : pendingReload.packsToLoad()) {
            packFeedback.reportFinalResult(pack.id(), PackLoadFeedback.FinalResult.APPLIED);
        }
        pendingReload = null;
    }

    /** The reload failed and the game recovered with the packs it had. */
    public void onRecovery() {
        pendingReload = null;
    }

    /** The reload failed and could not recover: every server pack is dropped. */
    public void onRecoveryFailure() {
        pendingReload = null;
        manager.popAll();
    }

    public void cleanupAfterDisconnect() {
        connection = null;
        manager.setPromptStatus(ServerPackManager.PackPromptStatus.PENDING);
        manager.popAll();
    }

    private void scheduleReload() {
        List<PackReloadConfig.IdAndPath> toLoad = new ArrayList<>();
        for (ServerPackManager.Pack pack : manager.packs()) {
            toLoad.add(new PackReloadConfig.IdAndPath(pack.id(), pack.path() != null ? pack.path() : Path.of("downloads", pack.id().toString())));
        }
        pendingReload = () -> toLoad;
    }
}
