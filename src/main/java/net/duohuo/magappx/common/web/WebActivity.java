package net.duohuo.magappx.common.web;

import net.duohuo.magappx.common.base.MagBaseActivity;

/**
 * The in-app web page: shows the "url" extra.
 */
public class WebActivity extends MagBaseActivity {
}
