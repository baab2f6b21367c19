/*
 * Builds a content page link step by step: showView keeps the context, id stores the id, and go
 * hands the finished URL to UrlScheme.toUrl.
 */
package net.duohuo.core.build;

import android.content.Context;

import net.duohuo.magappx.UrlScheme;

/**
 * Builds links to the app's pages: UrlSchemeProxy.showView(ctx).id(id).go() opens a content page.
 */
public class UrlSchemeProxy {
    public static ShowView showView(Context context) {
        return new ShowView(context);
    }

    public static class ShowView {
        private final Context context;
        private String id;

        ShowView(Context context) {
            this.context = context;
        }

        public ShowView id(String id) {
            this.id = id;
            return this;
        }

        public void go() {
            // The URL starts with http, so toUrl opens it in the app's web page.
            UrlScheme.toUrl(context, "http://site.example/mag/circle/v1/show/contentView?id=" + id);
        }
    }
}
