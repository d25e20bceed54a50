/*
 * The markets a request can name; SIP is the only one defined.
 */
package com.nv.datafye.roe;

public enum Market {
	SIP
}
