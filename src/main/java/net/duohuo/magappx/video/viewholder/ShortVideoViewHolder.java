/*
 * Binds one JSON item of a paged, two-column staggered list to a card. The card shows either a
 * user post (cover picture, author, text, picture count, play marker and applaud control) or a
 * picture ad, chosen when "_type" is "pic_ad". bindValue picks the branch, sizes the cover from
 * the picture's width and height, sets visibility, and stores the item or its id as view tags. The
 * four click listeners read those tags back, so each tag's type must match the listener that reads
 * it. Applaud clicks change the item and the visible count at once, then post to the server.
 */
package net.duohuo.magappx.video.viewholder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.generic.RoundingParams;
import com.kaiyuanrm.app.R;

import net.duohuo.core.build.UrlSchemeProxy;
import net.duohuo.core.fresco.FrescoImageView;
import net.duohuo.core.ioc.Ioc;
import net.duohuo.core.net.Net;
import net.duohuo.core.net.Result;
import net.duohuo.core.net.Task;
import net.duohuo.core.util.IUtil;
import net.duohuo.core.util.SafeJsonUtil;
import net.duohuo.magappx.API;
import net.duohuo.magappx.DataPageRecycleAdapter;
import net.duohuo.magappx.UrlScheme;
import net.duohuo.magappx.common.util.TextFaceUtil;
import net.duohuo.magappx.main.login.UserApi;
import net.duohuo.magappx.video.videoplay.VideoPlayActivity;

public class ShortVideoViewHolder extends DataPageRecycleAdapter.MagViewHolder<JSONObject> {

	@BindView(R.id.layout)
    View layoutV;
	@BindView(R.id.pic)
    FrescoImageView picV;
	@BindView(R.id.head_tag)
    FrescoImageView headTagV;
	@BindView(R.id.head)
    FrescoImageView headV;
	@BindView(R.id.name)
    TextView nameV;
	@BindView(R.id.content)
    TextView contentV;
	@BindView(R.id.content_layout)
    View contentLayoutV;
	@BindView(R.id.applaud_icon)
    ImageView applaudIconV;
	@BindView(R.id.applaud_layout)
    LinearLayout applaudV;
	@BindView(R.id.num)
    TextView numV;
	@BindView(R.id.click)
    TextView clickV;
	@BindView(R.id.icon_play)
    View playV;
    int picWidth;
    int maxHeight;
    int roundPx;
    Context mcontext;

    public ShortVideoViewHolder(Context context) {
        super(LayoutInflater.from(context).inflate(
                R.layout.item_staggeredgrid_card, null));
        // Each card is half of the display width less 30 dp; e.g. a 1080 px display at density 3
        // gives (1080 - 90) / 2 = 495 px.
        picWidth = (IUtil.getDisplayWidth() - IUtil.dip2px(
                Ioc.getApplicationContext(), 30)) / 2;
        roundPx = IUtil
                .dip2px(Ioc.getApplicationContext(), 8);
        // The tallest a cover may be is two thirds of the display height; dividing first drops the
        // remainder, e.g. 1919 / 3 * 2 = 1278.
        maxHeight = IUtil.getDisplayHeight() / 3 * 2;
        // This context starts screens and is cast to Activity for applauds, so applaud clicks need
        // the holder built with an Activity context.
        this.mcontext = context;

    }

    View.OnClickListener itemClick = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // The tag here is the content id string that bindValue sets on the card layout.
            UrlSchemeProxy.showView(mcontext).id((String) v.getTag())
                    .go();
        }
        
    };
    
    View.OnClickListener adClick = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // The ad item itself is the tag, and only its "link" is used.
            JSONObject jo = (JSONObject) v.getTag();
            UrlScheme.toUrl(mcontext,
                    SafeJsonUtil.getString(jo, "link"));
        }
        
    };
    
    View.OnClickListener picClick = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            JSONObject item = (JSONObject) v.getTag();
            if(TextUtils.isEmpty(SafeJsonUtil.getString(item, "video_url"))){
                // 如果不是视频，打开详情页
                UrlSchemeProxy.showView(mcontext).id(SafeJsonUtil.getString(item, "id")).go();
            } else {
                // 如果是视频
                Intent intent = new Intent(mcontext, VideoPlayActivity.class);
                // Unlike the detail path, which passes the id as a String, this puts the id in as
                // an Integer extra under "contentId".
                intent.putExtra("contentId", SafeJsonUtil.getInteger(item, "id"));
                mcontext.startActivity(intent);
            }
        }
        
    };
    
    View.OnClickListener applaudClick = new View.OnClickListener(){

        @Override
        public void onClick(final View v) {
            // The cast needs mcontext to be an Activity; the toggle runs only inside the login
            // callback.
            UserApi.afterLogin((Activity) mcontext, new UserApi.LoginCallBack() {
                
                @Override
                public void onLogin() {
                    // The tag is the item object passed to bindValue, so the toggle is written
                    // into that object and a later bind of it shows the new state.
                    final JSONObject jo = (JSONObject) v.getTag();
                    boolean applaud = SafeJsonUtil.getBoolean(jo, "is_applaud");
                    // The count moves before any request; e.g. count 5 with is_applaud true
                    // becomes 4 and false, and a count that reaches 0 shows "赞" instead of a
                    // number.
                    jo.put("applaud_count", SafeJsonUtil.getInteger(jo, "applaud_count") + (applaud ? -1 :1));
                    jo.put("is_applaud", !applaud);
                    
                    ((TextView) v.findViewById(R.id.click)).setText(SafeJsonUtil.getInteger(jo, "applaud_count") < 1 ? "赞" :
                        SafeJsonUtil.getInteger(jo,"applaud_count") + "");
                    ((ImageView) v.findViewById(R.id.applaud_icon)).setImageResource((SafeJsonUtil.getBoolean(jo, "is_applaud")) ? R.drawable.list_waterfall_icon_zan_f : R.drawable.list_waterfall_icon_zan_n);
                    // 请求接口，更该状态
                    String url = applaud ? "http://app.example/mag/circle/v1/show/contentCancelApplaud" : "http://app.example/mag/circle/v1/show/contentAddApplaud";
                    // The URL follows the state before the toggle: applauded items get the cancel
                    // call, others the add call.
                    Net request = Net.url(url);
                    request.param("content_id", SafeJsonUtil.getString(jo, "id"));
                    request.showProgress(false);
                    // The callback does nothing, so the local change stands whatever the server
                    // replies.
                    request.post(new Task<Result>() {
                        
                        @Override
                        public void onResult(Result r) {
                            
                        }
                    });
                    
                }
            });
        }
        
    };

    @Override
    public void bindValue(JSONObject item, int position) {

        // Any exception while binding is caught and dropped, leaving the card with whatever was
        // set before it.
        try {
            if (!"pic_ad".equals(SafeJsonUtil.getString(item, "_type"))) {
                // Holders are reused between ads and posts, and the ad branch hides these views,
                // so every post bind turns them back on.
                contentLayoutV.setVisibility(View.VISIBLE);
                numV.setVisibility(View.VISIBLE);
                playV.setVisibility(View.VISIBLE);
                contentV.setVisibility(View.VISIBLE);
                // Only the first entry of "pics_arr" sizes and fills the cover.
                JSONObject pic = SafeJsonUtil.getJSONObject(
                        SafeJsonUtil.getJSONArray(item, "pics_arr"), "0");
                
                int height;
                // The height keeps the picture's aspect ratio at picWidth, capped at maxHeight.
                // For example, a 1000 x 2000 picture at picWidth 495 gives 495 / 1000 * 2000 =
                // 990.
                if (SafeJsonUtil.getInteger(pic, "picHeight") == 0) {
                    height = (int) ((float) picWidth
                            / SafeJsonUtil.getInteger(pic, "width") * SafeJsonUtil
                            .getInteger(pic, "height"));
                    if (height > maxHeight) {
                        height = maxHeight;
                    }
                    if (height == 0) {
                        height = picWidth;
                    }
                    // Storing the result in the picture object lets later binds of the same item
                    // skip the calculation through the else branch.
                    pic.put("picHeight", height);
                } else {
                    height = SafeJsonUtil.getInteger(pic, "picHeight");
                }
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) picV
                        .getLayoutParams();
                layoutParams.height = height;
                picV.setLayoutParams(layoutParams);
                picV.setWidthAndHeight(picWidth, height);
                // Fresco takes corners as top-left, top-right, bottom-right, bottom-left, so only
                // the top corners are rounded here.
                picV.setRoundingParams(new RoundingParams().setCornersRadii(roundPx, roundPx, 0f, 0f));

                picV.loadView(API.fixUrl(SafeJsonUtil.getString(pic, "url")),
                        R.color.image_def);

                // 内容
                if (TextUtils.isEmpty(SafeJsonUtil.getString(item, "content"))) {
                    contentV.setVisibility(View.GONE);
                } else {
                    contentV.setVisibility(View.VISIBLE);
                    contentV.setText(TextFaceUtil.parseTopicLink(SafeJsonUtil.getString(item, "content")));
                }
                
                // The whole item is the tag because picClick needs both "video_url" and "id".
                picV.setOnClickListener(picClick);
                picV.setTag(item);

                // 用户名
                nameV.setText(SafeJsonUtil.getString(item, "user.name"));
                // 头像
                headV.loadCircleView(SafeJsonUtil.getString(item, "user.head"),
                        R.color.image_def, true);
                // itemview
                layoutV.setOnClickListener(itemClick);
                // A plain id string, matching the String cast in itemClick.
                layoutV.setTag(SafeJsonUtil.getString(item, "id"));
                //是否视频
                playV.setVisibility(TextUtils.isEmpty(SafeJsonUtil.getString(item, "video_url")) ? View.GONE : View.VISIBLE);
                // A post with no video and 3 pictures shows "3图"; a single picture or any video
                // hides the count.
                if(TextUtils.isEmpty(SafeJsonUtil.getString(item, "video_url")) && SafeJsonUtil.getJSONArray(item, "pics_arr").size() > 1){
                    numV.setText(SafeJsonUtil.getJSONArray(item, "pics_arr").size() + "图");
                    numV.setVisibility(View.VISIBLE);
                }else{
                    numV.setVisibility(View.GONE);
                }
                
                // applaud_count
                clickV.setText(SafeJsonUtil.getInteger(item, "applaud_count") < 1 ? "赞" :
                    SafeJsonUtil.getInteger(item,"applaud_count") + "");
                // 赞
                applaudV.setOnClickListener(applaudClick);
                // applaudClick toggles this same object and finds the count and icon as children
                // of this layout.
                applaudV.setTag(item);
                
                // is_applaud
                applaudIconV.setImageResource(SafeJsonUtil.getBoolean(item,
                        "is_applaud") ? R.drawable.list_waterfall_icon_zan_f
                        : R.drawable.list_waterfall_icon_zan_n);
                
                // The certification badge shows only when the user has a cert picture URL;
                // otherwise it is hidden, since a reused holder may still show one.
                if (!TextUtils.isEmpty(SafeJsonUtil.getString(item,
                        "user.cert_pic_url"))) {
                    headTagV.loadView(SafeJsonUtil.getString(item,
                            "user.cert_pic_url"), R.color.image_def);
                    headTagV.setVisibility(View.VISIBLE);
                }else{
                    headTagV.setVisibility(View.GONE);
                }
            } else {

                // Ads read their picture from "pic_arr" rather than "pics_arr".
                JSONObject pic = SafeJsonUtil.getJSONObject(
                        SafeJsonUtil.getJSONArray(item, "pic_arr"), "0");
                
                int height;
                // As in the content branch, a picture without a usable size gets a square tile.
                if (SafeJsonUtil.getInteger(pic, "picHeight") == 0) {
                    height = (int) ((float) picWidth
                            / SafeJsonUtil.getInteger(pic, "width") * SafeJsonUtil
                            .getInteger(pic, "height"));
                    if (height > maxHeight) {
                        height = maxHeight;
                    }
                    if (height == 0) {
                        height = picWidth;
                    }
                    pic.put("picHeight", height);
                } else {
                    height = SafeJsonUtil.getInteger(pic, "picHeight");
                }
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) picV.getLayoutParams();
                layoutParams.height = height;
                // All four corners are rounded, as no text area sits below an ad.
                picV.setRoundingParams(new RoundingParams().setCornersRadii(roundPx, roundPx, roundPx, roundPx));
                picV.setLayoutParams(layoutParams);
                picV.setWidthAndHeight(picWidth, height);
                picV.loadView(API.fixUrl(SafeJsonUtil.getString(pic, "url")),
                        R.color.image_def);
                // 广告
                contentLayoutV.setVisibility(View.GONE);
                contentV.setVisibility(View.GONE);
                numV.setVisibility(View.GONE);
                playV.setVisibility(View.GONE);

                // Both the layout and the picture get adClick with the item tag, replacing any
                // post listeners left from an earlier bind, so a tap anywhere on the ad opens its
                // link.
                layoutV.setOnClickListener(adClick);
                layoutV.setTag(item);
                picV.setOnClickListener(adClick);
                picV.setTag(item);
            }
        } catch (Exception e) {

        }
    }

}
