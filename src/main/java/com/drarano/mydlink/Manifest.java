/*
 * Holds the custom permission name for cloud-to-device push messages.
 */
package com.drarano.mydlink;

public final class Manifest {
	public static final class permission {

		public static final String C2D_MESSAGE = "com.drarano.mydlink.permission.C2D_MESSAGE";
	}
}
