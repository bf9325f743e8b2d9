/*
 * Its only constructor always throws NullPointerException, so no instance ever exists.
 */
package app.nfc.m24lr;

import android.annotation.TargetApi;

@TargetApi(18)
public final class LegacyDeviceScanner extends BaseDeviceScanner {

	public LegacyDeviceScanner() {
		super(null, null);
		throw new NullPointerException();
	}
}
