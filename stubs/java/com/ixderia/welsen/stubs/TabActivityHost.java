/*
 * HOST STAND-IN, not part of the app: lets a TabActivity build its TabHost as Android does.
 * Robolectric's own TabActivity shadow hands out a TabHost that is not in the activity's window,
 * so SetupActivity's tabs could not be found. With @Config(shadows = TabActivityHost.class) the
 * framework's TabActivity code runs unchanged.
 */
package com.ixderia.welsen.stubs;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

@Implements(TabActivity.class)
public class TabActivityHost extends ShadowActivityGroup {
}
