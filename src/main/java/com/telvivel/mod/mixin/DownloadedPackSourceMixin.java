/*
 * Tracks server resource packs so that, on disconnect, a lone applied pack with a valid hash from
 * a remote address stays loaded instead of being popped. Each push records the pack's normalized
 * hash, and a successful reload fills the applied set. The disconnect cleanup then moves that lone
 * pack into the kept fields. The next connect drops it unless the address matches and packs are
 * allowed. A later push with the same id and hash reports it applied without a download. Local
 * worlds, local packs, rejection and any mismatch pop everything.
 */
package com.telvivel.mod.mixin;

import java.net.SocketAddress;
import java.net.URL;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.resources.server.DownloadedPackSource;
import net.minecraft.client.resources.server.PackLoadFeedback;
import net.minecraft.client.resources.server.PackReloadConfig;
import net.minecraft.client.resources.server.ServerPackManager;
import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps a single applied server resource pack loaded across a disconnect, and re-uses it
 * without downloading when the same server pushes the same pack id and hash again.
 */
@Mixin(DownloadedPackSource.class)
public abstract class DownloadedPackSourceMixin {

    @Shadow @Final ServerPackManager manager;

    @Shadow PackLoadFeedback packFeedback;

    @Shadow private PackReloadConfig.Callbacks pendingReload;

    /**
     * Normalized hash per pushed pack id, stored as null when the server sent none or it was not
     * 40 hex digits.
     */
    @Unique private final Map<UUID, String> prime$pushedHashes = new HashMap<>();

    /**
     * Ids of the packs loaded by the last successful reload, emptied on recovery and on every
     * connect.
     */
    @Unique private final Set<UUID> prime$applied = new HashSet<>();

    /**
     * Remote address as text for this connection, or null for a local world or an unknown address.
     */
    @Unique private String prime$address;

    @Unique private boolean prime$allowed;

    /**
     * Kept id, hash and address are set together on disconnect and cleared together, so a non-null
     * id means a pack is being held.
     */
    @Unique private UUID prime$keptId;

    @Unique private String prime$keptHash;

    @Unique private String prime$keptAddress;

    @Inject(method = "configureForServerControl", at = @At("TAIL"))
    private void prime$onConnect(Connection connection, ServerPackManager.PackPromptStatus promptStatus, CallbackInfo ci) {
        SocketAddress remote = connection.getRemoteAddress();
        // Addresses are compared as these strings, so a reconnect must produce the same text to
        // keep the pack.
        String addr = remote == null ? null : remote.toString();
        boolean allowed = promptStatus == ServerPackManager.PackPromptStatus.ALLOWED;
        // A kept pack only survives a reconnect to the same address with packs allowed.
        if (prime$keptId != null && (!allowed || addr == null || !prime$keptAddress.equals(addr))) {
            prime$dropKept();
        }
        prime$address = addr;
        prime$allowed = allowed;
        // Per-connection tracking starts empty, and a held pack lives only in the kept fields.
        prime$pushedHashes.clear();
        prime$applied.clear();
    }

    @Inject(method = "configureForLocalWorld", at = @At("TAIL"))
    private void prime$onLocalWorld(CallbackInfo ci) {
        prime$address = null;
        prime$pushedHashes.clear();
        prime$applied.clear();
        // A local world never re-uses a kept pack.
        if (prime$keptId != null) prime$dropKept();
    }

    @Inject(method = "allowServerPacks", at = @At("TAIL"))
    private void prime$onAllow(CallbackInfo ci) {
        prime$allowed = true;
    }

    @Inject(method = "rejectServerPacks", at = @At("TAIL"))
    private void prime$onReject(CallbackInfo ci) {
        prime$allowed = false;
        // Rejecting server packs drops a held pack at once rather than waiting for a push.
        if (prime$keptId != null) prime$dropKept();
    }

    @Inject(method = "pushPack(Ljava/util/UUID;Ljava/net/URL;Ljava/lang/String;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void prime$reuseKeptPack(UUID id, URL url, String hash, CallbackInfo ci) {
        String norm = hash == null ? null : hash.toLowerCase(Locale.ROOT);
        // Lower-casing first lets an upper-case hash match, while anything other than 40 hex
        // digits becomes null and can never be kept.
        if (norm != null && !norm.matches("[a-f0-9]{40}")) norm = null;
        // A held pack either matches this push exactly or is dropped, with everything popped,
        // before vanilla handles the push.
        if (prime$keptId != null) {
            if (prime$allowed && norm != null && prime$keptId.equals(id) && prime$keptHash.equals(norm)) {
                // Re-take the kept pack instead of downloading it, reporting the same
                // ACCEPTED -> DOWNLOADED -> APPLIED sequence a fresh download would.
                prime$pushedHashes.put(id, norm);
                prime$applied.add(id);
                prime$keptId = null;
                prime$keptHash = null;
                prime$keptAddress = null;
                packFeedback.reportUpdate(id, PackLoadFeedback.Update.ACCEPTED);
                packFeedback.reportUpdate(id, PackLoadFeedback.Update.DOWNLOADED);
                packFeedback.reportFinalResult(id, PackLoadFeedback.FinalResult.APPLIED);
                ci.cancel();
                return;
            }
            prime$dropKept();
        }
        // Recorded even when null, so the disconnect check sees that this pack has no usable hash.
        prime$pushedHashes.put(id, norm);
    }

    @Inject(method = "pushLocalPack", at = @At("HEAD"))
    private void prime$onLocalPack(UUID id, Path path, CallbackInfo ci) {
        if (prime$keptId != null) prime$dropKept();
        // A local pack gets no hash entry, so it can never become the kept pack.
        prime$pushedHashes.remove(id);
    }

    @Inject(method = "popPack", at = @At("HEAD"))
    private void prime$onPop(UUID id, CallbackInfo ci) {
        prime$applied.remove(id);
        // Only the kept fields are cleared here, since the pop itself removes the pack.
        if (id.equals(prime$keptId)) prime$forgetKept();
    }

    @Inject(method = "popAll", at = @At("HEAD"))
    private void prime$onPopAll(CallbackInfo ci) {
        prime$applied.clear();
        prime$forgetKept();
    }

    @Inject(method = "onReloadSuccess", at = @At("HEAD"))
    private void prime$onReloadSuccess(CallbackInfo ci) {
        // The applied set is replaced by exactly the packs of the reload that just succeeded.
        if (pendingReload == null) return;
        prime$applied.clear();
        for (PackReloadConfig.IdAndPath toLoad : pendingReload.packsToLoad()) {
            prime$applied.add(toLoad.id());
        }
    }

    @Inject(method = "onRecovery", at = @At("HEAD"))
    private void prime$onRecovery(CallbackInfo ci) {
        prime$applied.clear();
    }

    @Inject(method = "onRecoveryFailure", at = @At("HEAD"))
    private void prime$onRecoveryFailure(CallbackInfo ci) {
        prime$applied.clear();
    }

    /**
     * Disconnect pops everything unless exactly one pack with a known hash is applied from a
     * remote server and no reload is pending; that pack is then kept for the next connect.
     */
    @Redirect(method = "cleanupAfterDisconnect",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/resources/server/ServerPackManager;popAll()V"),
            require = 0)
    private void prime$keepPackOnDisconnect(ServerPackManager manager) {
        boolean kept = false;
        // One applied pack with a hash, on a remote connection with no reload in flight, is kept;
        // two packs, a pending reload, or a local world pop all.
        if (pendingReload == null && prime$applied.size() == 1 && prime$address != null) {
            UUID id = prime$applied.iterator().next();
            String hash = prime$pushedHashes.get(id);
            if (hash != null) {
                prime$keptId = id;
                prime$keptHash = hash;
                prime$keptAddress = prime$address;
                kept = true;
            }
        }
        prime$pushedHashes.clear();
        prime$applied.clear();
        // When a pack is kept, popAll is skipped so it stays loaded, and tracking is cleared
        // either way.
        if (!kept) manager.popAll();
    }

    /** The held pack is no longer valid, so forget it and pop all packs. */
    @Unique
    private void prime$dropKept() {
        prime$forgetKept();
        manager.popAll();
    }

    @Unique
    private void prime$forgetKept() {
        prime$keptId = null;
        prime$keptHash = null;
        prime$keptAddress = null;
    }
}
