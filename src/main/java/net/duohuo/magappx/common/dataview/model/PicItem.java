/*
 * Bean that fastjson fills in. Plain getters and setters map title and link by name, while the
 * picture list is mapped from the JSON key pic_arr through the JSONField annotations on both of
 * its accessors.
 */
package net.duohuo.magappx.common.dataview.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * One slide: a title, the link it opens and its pictures.
 */
public class PicItem {
    private String title;
    private String link;
    private List<Pic> picArr;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * Both the getter and the setter carry the name, so reading JSON and writing it both use
     * pic_arr.
     */
    @JSONField(name = "pic_arr")
    public List<Pic> getPicArr() {
        return picArr;
    }

    @JSONField(name = "pic_arr")
    public void setPicArr(List<Pic> picArr) {
        this.picArr = picArr;
    }

    public static class Pic {
        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
