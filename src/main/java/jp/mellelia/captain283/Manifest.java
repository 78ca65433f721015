/*
 * Holds the app's custom C2D message permission name as a constant.
 */
package jp.mellelia.captain283;

public final class Manifest {
	public static final class permission {
		public static final String
				C2D_MESSAGE = "jp.mellelia.captain283.permission.C2D_MESSAGE";
	}
}
