/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.allalin.kiosk;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "ie.jemstone.commonweal.permission.C2D_MESSAGE";
	}
}
