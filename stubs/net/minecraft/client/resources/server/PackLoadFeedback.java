// Stand-in for Minecraft's PackLoadFeedback: what the client tells the server about a pushed pack.
package net.minecraft.client.resources.server;

import java.util.UUID;

public interface PackLoadFeedback {
    void reportUpdate(UUID id, Update update);

    void reportFinalResult(UUID id, FinalResult result);

    enum Update { ACCEPTED, DOWNLOADED }

    enum FinalResult { DECLINED, APPLIED, DISCARDED, DOWNLOAD_FAILED, ACTIVATION_FAILED }
}
