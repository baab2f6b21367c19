package net.duohuo.magappx.common.base;

import android.app.Activity;

/**
 * The base of the app's pages.
 */
public class MagBaseActivity extends Activity {
}
