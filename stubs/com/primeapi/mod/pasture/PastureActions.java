// Stand-in for PrimeAPI's pasture actions: what a stall's screen asks the server to do. The action
// travels as its ordinal; the server's handling is not rebuilt.
package com.primeapi.mod.pasture;

public final class PastureActions {
    private PastureActions() {}

    public enum Action {
        FIELD_SIZE, FIELD_SHAPE, FIELD_DRAW, SET_TITLE, SET_DESC, SET_THEME, TRUST, UNTRUST, ADD_PARTY, TAKE,
        SET_PRICE, SET_PRICE_ALL, SET_SALE, SET_SALE_ALL, SET_NOTE, BUY
    }
}
