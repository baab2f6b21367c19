package net.duohuo.magappx.common.dataview.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * A slide banner's settings: its style (height), where titles show, and either its own items or
 * the place whose ads it shows.
 */
public class PicSlideItem {
    private int style;
    private boolean titleShow;
    /** "true": title under the pictures, "false": over them, null: not set. */
    private String title_show_outside;
    private String place;
    private List<PicItem> picItems;

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    @JSONField(name = "title_show")
    public boolean getTitleShow() {
        return titleShow;
    }

    @JSONField(name = "title_show")
    public void setTitleShow(boolean titleShow) {
        this.titleShow = titleShow;
    }

    public String getTitle_show_outside() {
        return title_show_outside;
    }

    public void setTitle_show_outside(String title_show_outside) {
        this.title_show_outside = title_show_outside;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    @JSONField(name = "pic_items")
    public List<PicItem> getPicItems() {
        return picItems;
    }

    @JSONField(name = "pic_items")
    public void setPicItems(List<PicItem> picItems) {
        this.picItems = picItems;
    }
}
