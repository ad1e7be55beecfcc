// Stand-in for Minecraft's MultiBufferSource: one counting buffer per render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        /** Each render type asked for, with the buffer that counted its vertices. */
        public final Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();
        public int batchesEnded;

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return buffers.computeIfAbsent(type, t -> new BufferBuilder());
        }

        /**
         * Only counts the call; Minecraft's endBatch draws the pending buffers, while here every
         * buffer is kept.
         */
        public void endBatch() { batchesEnded++; }

        public void endBatch(RenderType type) { batchesEnded++; }

        /** All vertices emitted through this source. */
        public int vertices() {
            return buffers.values().stream().mapToInt(b -> b.vertices).sum();
        }
    }
}
