package net.duohuo.magappx.common.web;

import com.kaiyuanrm.app.R;

import net.duohuo.core.ioc.Ioc;
import net.duohuo.magappx.common.util.UrlUtils;

public class MallHelper {
    /** Whether a base URL is the site's mall, whose pages get the user's token. */
    public static boolean isMallSafeUrl(String baseUrl) {
        return UrlUtils.isWhiteDomain(Ioc.getApplicationContext().getString(R.string.site_mall_domain), UrlUtils.getHost(baseUrl));
    }
}
