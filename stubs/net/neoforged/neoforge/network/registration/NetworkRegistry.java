// Stand-in for NeoForge's NetworkRegistry: the table of registered payload types. receive()
// decodes a payload from its bytes through the registered codec and hands it to the handler,
// the way the client connection does with a packet from the server.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.ClientPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toClient, boolean optional, String version) {}

    private static final Map<ResourceLocation, Entry<?>> ENTRIES = new LinkedHashMap<>();

    private NetworkRegistry() {}

    static void register(Entry<?> entry) {
        if (ENTRIES.putIfAbsent(entry.type().id(), entry) != null) {
            throw new IllegalStateException("Payload " + entry.type().id() + " registered twice");
        }
    }

    public static Map<ResourceLocation, Entry<?>> entries() {
        return ENTRIES;
    }

    public static Entry<?> get(ResourceLocation id) {
        return ENTRIES.get(id);
    }

    /** Encodes a payload with its registered codec. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> byte[] encode(T payload) {
        Entry<T> entry = (Entry<T>) ENTRIES.get(payload.type().id());
        if (entry == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec<FriendlyByteBuf, T>) entry.codec()).encode(buf, payload);
        byte[] out = new byte[buf.readableBytes()];
        buf.readBytes(out);
        return out;
    }

    /** Decodes a server-to-client payload from its bytes and hands it to its handler. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> T receive(ResourceLocation id, byte[] bytes) {
        Entry<T> entry = (Entry<T>) ENTRIES.get(id);
        if (entry == null || !entry.toClient()) throw new IllegalStateException("No client handler for " + id);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        T payload = ((StreamCodec<FriendlyByteBuf, T>) entry.codec()).decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException(buf.readableBytes() + " bytes left after decoding " + id);
        }
        entry.handler().handle(payload, new ClientPayloadContext());
        return payload;
    }
}
