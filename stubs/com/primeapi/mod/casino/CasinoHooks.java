// Stand-in for PrimeAPI's casino hooks: PrimeAPI's client half hands each casino message it
// receives to CLIENT, which the client mod sets at client setup.
package com.primeapi.mod.casino;

import com.primeapi.mod.casino.game.Bar;
import com.primeapi.mod.casino.net.CasinoNet;
import com.primeapi.mod.casino.net.DjNet;
import com.primeapi.mod.casino.net.PhotoNet;
import com.primeapi.mod.casino.net.StanceNet;
import java.util.List;

public final class CasinoHooks {
    /** Where casino messages go on the client; does nothing until the client mod sets it. */
    public static Client CLIENT = new Client() {};

    private CasinoHooks() {}

    public interface Client {
        default void seated(CasinoNet.Seated message) {}

        default void stood() {}

        default void view(CasinoNet.View message) {}

        default void note(String message) {}

        default void jackpot(long jackpot, long fullBet) {}

        default void menu(List<Bar.Drink> menu) {}

        default void tipsy(CasinoNet.Tipsy state) {}

        default void coins(int entity) {}

        default void djLibrary(DjNet.Library library) {}

        default void djChunk(DjNet.Chunk chunk) {}

        default void stance(StanceNet.Stance stance) {}

        default void guests(CasinoNet.GuestList guests) {}

        default void photo(PhotoNet.Picture picture) {}

        default void viewPhoto(String file) {}
    }
}
