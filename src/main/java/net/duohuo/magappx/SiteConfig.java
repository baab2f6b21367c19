package net.duohuo.magappx;

import android.content.Context;

import com.kaiyuanrm.app.R;

/**
 * The site's settings, shipped in res/values/site_config.xml.
 */
public class SiteConfig {
    /** Domains whose pages get the user's token, comma separated. */
    public String domainWhite;
    /** Partner domains whose pages get the union token, comma separated. */
    public String domainCooperation;
    /** Patterns whose first group is a thread id, and one whose first group is a user id. */
    public String seekExp;
    public String global_thread_regular_expression;
    public String homeEep;

    public SiteConfig(Context context) {
        domainWhite = context.getString(R.string.site_domain_white);
        domainCooperation = context.getString(R.string.site_domain_cooperation);
        seekExp = context.getString(R.string.site_seek_exp);
        global_thread_regular_expression = context.getString(R.string.site_global_thread_regular_expression);
        homeEep = context.getString(R.string.site_home_exp);
    }
}
