package com.telvivel.mod.network;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client: the supporter's link state.
 *
 * <p>Carries the linked mate's UUID plus whether a pet is linked alongside
 * them, whether the player can link, and the list of players currently
 * supporting this player.
 */
public record S2C_SupportLinkPacket(UUID mate, boolean pet, boolean canLink,
                                     List<UUID> supporters) implements CustomPacketPayload {

    /** Cap on the supporter list. Enforced on both sides of the wire by the
     *  list codec. */
    public static final int MAX_SUPPORTERS = 16;

    public static final Type<S2C_SupportLinkPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "support_link"));

    /**
     * Wire order follows the composite arguments: mate, pet, canLink, then supporters. The record
     * constructor takes the same order, so the parameters and this list must change together.
     */
    public static final StreamCodec<FriendlyByteBuf, S2C_SupportLinkPacket> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, S2C_SupportLinkPacket::mate,
            ByteBufCodecs.BOOL, S2C_SupportLinkPacket::pet,
            ByteBufCodecs.BOOL, S2C_SupportLinkPacket::canLink,
            UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_SUPPORTERS)), S2C_SupportLinkPacket::supporters,
            S2C_SupportLinkPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
