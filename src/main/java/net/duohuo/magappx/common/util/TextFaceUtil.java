/*
 * Turns every #name# in a text into a clickable span that opens that topic's page on the site.
 */
package net.duohuo.magappx.common.util;

import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.duohuo.magappx.API;
import net.duohuo.magappx.UrlScheme;

public class TextFaceUtil {
    /**
     * A topic is one or more characters, with no # or whitespace, between two # marks. "#cats# hi
     * #dogs#" gives two topics; "# cats#" gives none.
     */
    private static final Pattern TOPIC = Pattern.compile("#([^#\\s]+)#");

    /** The text with each #topic# a link to that topic's page. */
    public static CharSequence parseTopicLink(String text) {
        SpannableString spannable = new SpannableString(text);
        Matcher matcher = TOPIC.matcher(text);
        while (matcher.find()) {
            // The name is URL-encoded so that non-ASCII and reserved characters stay inside the
            // name parameter.
            final String url = API.SITE + "/mag/circle/v1/topic/topicView?name=" + Uri.encode(matcher.group(1));
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    UrlScheme.toUrl(widget.getContext(), url);
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
