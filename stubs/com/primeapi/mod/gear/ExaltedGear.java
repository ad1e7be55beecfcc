// Stand-in for PrimeAPI's exalted gear.
package com.primeapi.mod.gear;

public class ExaltedGear {
}
