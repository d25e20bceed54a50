/*
 * The tapes a quote can carry. In the tests, the live feed's z values 1, 2 and 3 arrive as NYSE,
 * AMEX and Nasdaq.
 */
package com.nv.datafye.roe;

public enum Tape {
	NYSE, AMEX, Nasdaq
}
