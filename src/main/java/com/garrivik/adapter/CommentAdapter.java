/*
 * Shows comments as rows with an avatar, author name, time and comment text, with short bracketed
 * face tokens replaced by images. The constructor sets up the shared image loader with rounded
 * avatar options and fetches the Controller. The Controller supplies the face map used when
 * converting text and the navigation to a user's detail screen. Each bind attaches two listeners:
 * the avatar opens the commenter's profile, and the comment area asks the hosting
 * NewsCommentActivity to open a reply dialog for that position. Because of that cast, the adapter
 * must be built with that activity.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.bean.Comment;
import com.garrivik.bean.Contact;
import com.garrivik.service.Controller;
import com.garrivik.utils.CommonUtils;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.NewsCommentActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentAdapter extends BaseAdapter {

    private String to_userId;
    private Activity activity;
    private String userId;
    private List<Comment> list;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private Controller controller;
    private String TAG = "CommentAdapter";
    private int type = 0;

    public CommentAdapter(Activity activity, List<Comment> list, int type) {
        this.activity = activity;
        this.list = list;
        initImageLoader(activity);
        this.controller = Controller.getController(activity);
        this.type = type;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final Comment data = list.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = ((LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.item_comment, null);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.comment = (TextView) convertView.findViewById(R.id.comment);
            holder.pl_info = (LinearLayout) convertView.findViewById(R.id.pl_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Comments without an image path get the default avatar directly. Otherwise the path is
        // appended to a fixed base address and loaded, with the same default shown while loading,
        // for an empty address and on failure.
        if (TextUtils.isEmpty(data.getImg())) {
            holder.img.setImageResource(R.drawable.ic_personal);
        } else {
            imageLoader.displayImage("http://files.example/" + data.getImg(), holder.img,
                    options);
        }
        holder.name.setText(data.getName());
        holder.time.setText(data.getTime());
        holder.comment.setText(convertNormalStringToSpannableString(data
                .getComment()));

        // Listeners are set again on every bind, so a recycled row acts on the comment it now
        // shows, not the one it held before.
        holder.img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Contact entity = new Contact();
                entity.setId(data.getUid());
                controller.goUserDetailActivity(activity, entity);
            }
        });
        holder.pl_info.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 点击弹出回复评论框
                if (position < list.size()) {
                    if (type == 0) {
                        ((com.garrivik.yantuyun.activity.NewsCommentActivity) activity).showCommentDialog(position);
                    } else {
                        ((com.garrivik.yantuyun.activity.NewsCommentActivity) activity).showCommentDialog(position);
                    }
                }
            }
        });

        return convertView;
    }

    static final class ViewHolder {
        ImageView img;
        TextView name, time, comment;
        LinearLayout pl_info;
    }

    private void initImageLoader(Context context) {
        imageLoader = ImageLoader.getInstance();
        // Avatars are drawn with rounded corners of 32 dp converted to pixels, and are cached both
        // in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .displayer(
                        new RoundedBitmapDisplayer(CommonUtils.dp2px(context,
                                (float) 32)))
                .showStubImage(R.drawable.ic_personal)
                .showImageForEmptyUri(R.drawable.ic_personal)
                .showImageOnFail(R.drawable.ic_personal).cacheInMemory()
                .cacheOnDisc().build();
    }

    /**
     * Matches a bracketed run of non-whitespace, as short as possible, so "[a][b]" yields the two
     * tokens "[a]" and "[b]" rather than one.
     */
    public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");

    private CharSequence convertNormalStringToSpannableString(String message) {
        String hackTxt;
        // A null message yields an empty text rather than an error.
        if (message == null)
            return "";
        // A message that is one bracketed block gets a trailing space, so "[smile]" becomes
        // "[smile] " and the text extends past the last possible span.
        if (message.startsWith("[") && message.endsWith("]")) {
            hackTxt = message + " ";
        } else {
            hackTxt = message;
        }
        SpannableString value = SpannableString.valueOf(hackTxt);

        Matcher localMatcher = EMOTION_URL.matcher(value);
        while (localMatcher.find()) {
            String str2 = localMatcher.group(0);
            int k = localMatcher.start();
            int m = localMatcher.end();
            // Only tokens shorter than 8 characters, brackets included, are looked up, so
            // "[smile]" (7) qualifies and "[laughing]" (10) does not. The whole token is the face
            // map key, and the value found is used as a drawable resource id.
            if (m - k < 8) {
                if (controller.getClientContext().getFaceMap().containsKey(str2)) {
                    int face = (Integer) controller.getClientContext().getFaceMap().get(str2);
                    Bitmap bitmap = BitmapFactory.decodeResource(
                            activity.getResources(), face);
                    // A token whose resource cannot be decoded stays as plain text.
                    if (bitmap != null) {
                        ImageSpan span = new ImageSpan(activity, bitmap,
                                ImageSpan.ALIGN_BASELINE);
                        value.setSpan(span, k, m, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        return value;
    }
}
