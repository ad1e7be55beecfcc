package com.telvivel.mod.expedition;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C payload carrying the expedition team for the client overlay.
 *
 * <p>Wire format: a {@link CompoundTag} via {@link net.minecraft.network.FriendlyByteBuf#writeNbt},
 * with these keys:
 * <ul>
 *   <li>{@code Active} (boolean) — true while the expedition HUD should override.
 *   <li>{@code Count} (int) — number of slots to read.
 *   <li>{@code Slot0..Slot{N-1}} (CompoundTag) — one Pokémon per slot; absent slots are skipped.
 * </ul>
 *
 * <p>An empty / inactive payload clears the override (back to real party).
 */
public record ExpeditionHudPayload(CompoundTag data) implements CustomPacketPayload {

    /**
     * Channel id shared with the server side; both ends must match exactly or the payload is not
     * recognised.
     */
    public static final Type<ExpeditionHudPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("primeexpeditions", "hud_team")
    );

    /**
     * Both directions carry only the NBT tag; readNbt can return null, which the handler treats as
     * inactive.
     */
    public static final StreamCodec<FriendlyByteBuf, ExpeditionHudPayload> STREAM_CODEC = StreamCodec.of(
        (buf, msg) -> buf.writeNbt(msg.data()),
        buf -> new ExpeditionHudPayload(buf.readNbt())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
