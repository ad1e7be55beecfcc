// Stand-in for Minecraft's MultiBufferSource: one counting buffer per render type. As in the game,
// the types share one buffer: asking for another type ends the batch of the one asked for before,
// and its builder then takes no more vertices.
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
        private RenderType lastShared;

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            if (lastShared != null && lastShared != type) endBatch(lastShared);
            lastShared = type;
            BufferBuilder builder = buffers.computeIfAbsent(type, t -> new BufferBuilder());
            builder.building = true;
            return builder;
        }

        public void endBatch() {
            buffers.values().forEach(b -> b.building = false);
            lastShared = null;
            batchesEnded++;
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = buffers.get(type);
            if (builder != null) builder.building = false;
            if (type == lastShared) lastShared = null;
            batchesEnded++;
        }

        /** All vertices emitted through this source. */
        public int vertices() {
            return buffers.values().stream().mapToInt(b -> b.vertices).sum();
        }
    }
}
