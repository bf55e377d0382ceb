/*
 * Asks the context's ViewConfiguration whether the device has a permanent menu key, replacing the
 * Compat_v11 answer on API 14 and later.
 */
package com.priletro.zalmetra.app40_viewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.ViewConfiguration;

@TargetApi(14)
public class Compat_v14 extends Compat_v11 {
	
	private static final String LOGTAG = "Compat v14";
	
	@Override
	public boolean hasHardwareMenuKey(Context c) {
		ViewConfiguration vc = ViewConfiguration.get(c);
		return vc.hasPermanentMenuKey();
	}
}
