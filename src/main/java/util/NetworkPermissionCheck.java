/*
 * Returns the platform's grant result for the network-state permission, checked against the given
 * context.
 */
package util;

import android.Manifest;
import android.content.Context;

public abstract class NetworkPermissionCheck {
	public static int checkNetworkPermission(Context context) {
		return context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
	}
}
