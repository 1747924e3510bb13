/*
 * Three fixed constants: WELSON, IROAD and ELECOM.
 */
package com.ixderia.welsen;

public enum OEM
{
	WELSON,
	IROAD,
	ELECOM	
}
