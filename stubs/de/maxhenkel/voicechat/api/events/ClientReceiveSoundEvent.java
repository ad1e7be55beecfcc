// Stand-in for Simple Voice Chat's client event for received voice audio, by where it plays from.
package de.maxhenkel.voicechat.api.events;

public interface ClientReceiveSoundEvent extends Event {
    short[] getRawAudio();

    void setRawAudio(short[] rawAudio);

    interface EntitySound extends ClientReceiveSoundEvent {}

    interface LocationalSound extends ClientReceiveSoundEvent {}

    interface StaticSound extends ClientReceiveSoundEvent {}
}
