/*
 * AlertDialog subclass adding only a protected constructor that passes the context up.
 */
package com.ixderia.welsen;

import android.app.AlertDialog;
import android.content.Context;

public class CustomWidget extends AlertDialog {

	protected CustomWidget(Context context) {
		super(context);
	}
}
