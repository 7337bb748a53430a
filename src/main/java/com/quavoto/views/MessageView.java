/*
 * Renders one chat message as a view. It fills the text, or a localized line for a chat action, a
 * sender header, attachment strips for photos, videos, audio and documents, and forwarded
 * messages. setMessage is the entry point. It calls setAttachments when the attachment list is
 * non-empty, and addForwardedMessage for each forwarded item, which either nests another
 * MessageView or adds a button that opens the message in MainFragmentActivity. Children of the
 * forward layout are reused by index, so the same view can be bound to another message.
 * setInvertMode should come before setMessage, because the attachment and forward code reads
 * invertMode while building child views.
 */
package com.quavoto.views;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.AppConfig;
import com.quavoto.inhalerlite.Utils;
import com.quavoto.inhalerlite.Lounge;
import com.quavoto.inhalerlite.MainFragmentActivity;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.VkImageViewerActivity;
import com.perm.kate.api.Audio;
import com.perm.kate.api.Photo;
import com.perm.kate.api.ac;

import java.util.ArrayList;

public class MessageView extends LinearLayout {
    /**
     * 0 for a top-level view. addForwardedMessage increments it on every child it binds, so a
     * nested view shows its own forwards as buttons instead of further nesting.
     */
    public int nestLevel = 0;
    float density;
    ViewGroup photoScroll;
    ViewGroup videoScroll;
    View fwdIndicator;
    ViewGroup photoLayout;
    ViewGroup videoLayout;
    ViewGroup audioLayout;
    ViewGroup docLayout;
    ViewGroup userInfoLayout;
    Activity activity;
    /**
     * Pixel height shared by photo, video, sticker, gift and chronicle-free thumbnails; photo and
     * video widths are derived from it.
     */
    int attachHeight;
    TextView photoNote;
    private boolean invertMode = false;
    TextView videoNote;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * These four lists run in parallel and are rebuilt on every photo tap. Entry k of each
     * describes the same photo, and all four are sent together to VkImageViewerActivity.
     */
    ArrayList<String> urls = new ArrayList<String>();
    ArrayList<String> uids = new ArrayList<String>();
    ArrayList<String> pids = new ArrayList<String>();
    ArrayList<String> tokens = new ArrayList<String>();



    /**
     * Inflates message_view into this layout and looks up each child once. scale is stored as
     * density so nested views created later get the same value.
     */
    public MessageView(Activity a, float scale) {
        super(a);

        inflate(a, R.layout.message_view, this);

        activity = a;
        density = scale;

        fwdIndicator = findViewById(R.id.fwdIndicator);
        fwdIndicator.setBackgroundColor(Lounge.themeManager.overlayColor);
        userInfoLayout = (ViewGroup) findViewById(R.id.userInfoLayout);
        avatar = (ImageView) findViewById(R.id.imageView);
        nameView = (TextView) findViewById(R.id.nameTextView);
        messageText = (MyTextView) findViewById(R.id.text);
        messageText.setFocusable(false);
        attachLayout = (ViewGroup) findViewById(R.id.attachLayout);
        fwdLayout = (ViewGroup) findViewById(R.id.fwdLayout);
        dateView = (TextView) findViewById(R.id.date);
        photoScroll = (ViewGroup) findViewById(R.id.photo_scroll);
        videoScroll = (ViewGroup) findViewById(R.id.video_scroll);

        photoLayout = (ViewGroup) findViewById(R.id.photo_layout);
        videoLayout = (ViewGroup) findViewById(R.id.video_layout);

        audioLayout = (ViewGroup) findViewById(R.id.audio_layout);
        docLayout = (ViewGroup) findViewById(R.id.doc_layout);


        attachHeight = a.getResources().getDimensionPixelSize(R.dimen.profile_card_photo_attach_height);
        photoNote = (TextView) findViewById(R.id.photoNote);
        videoNote = (TextView) findViewById(R.id.videoNote);
    }

    public void enableTextSelection() {
        messageText.setTextIsSelectable(true);

    }

    ViewGroup fwdLayout;
    ImageView avatar;
    TextView nameView;
    TextView dateView;
    MyTextView messageText;
    ViewGroup attachLayout;

    /**
     * Binds forwarded message number idx into slot idx of vg, reusing the child already there when
     * there is one. Both branches look up the same slot, and each branch always creates its own
     * kind of child, so the cast matches as long as this view keeps taking the same branch.
     */
    void addForwardedMessage(final ac message, ViewGroup vg, final int idx) {
        // nested message views only at the top level and on Jelly Bean or newer, otherwise a button
        if (nestLevel == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // getChildAt returns null past the last child, which is how an empty slot is detected.
            // New views are appended, so the slot index matches only because setMessage fills
            // slots in order from 0.
            MessageView mw = (MessageView) vg.getChildAt(idx);
            if (mw == null) {
                mw = new MessageView(activity, density);
                vg.addView(mw);
            } else {
                mw.setVisibility(View.VISIBLE);
            }
            // Only ever switches inverted colors on, so a child keeps them after it is reused for
            // a later bind.
            if (this.invertMode) mw.setInvertMode(true);
            // Any value above 0 sends the child's own forwards down the button branch.
            mw.nestLevel++;
            mw.setMessage(message);
            mw.fwdIndicator.setVisibility(View.VISIBLE);
            mw.userInfoLayout.setVisibility(View.VISIBLE);
        } else {
            Button b = (Button) vg.getChildAt(idx);
            if (b == null) {
                b = new Button(activity);
                b.setBackgroundResource(R.drawable.imagebutton_selector);
                if (this.invertMode) {
                    b.setTextColor(0xFFFFFFFF);
                    b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_social_chat_side_white, 0, 0, 0);
                } else {
                    b.setTextColor(activity.getResources().getColor(R.color.text_primary_light));
                    b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_social_chat_side, 0, 0, 0);
                }
                b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                vg.addView(b);
            } else b.setVisibility(View.VISIBLE);
            // The two name parts are HTML-escaped before markup is added, so characters such as <
            // in them show literally. Html.fromHtml then renders the smaller second line.
            String s = TextUtils.htmlEncode(message.z + " " + message.A) + "<br/><small>" + activity.getString(R.string.forwarded_message) + "</small>";
            b.setText(Html.fromHtml(s));
            b.setFocusable(false);
            // Opens fragment 12 of MainFragmentActivity with the forwarded message's fields as
            // extras. message.b() is called twice, once for the extra and once for the logging
            // loop.
            b.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(activity.getApplicationContext(), MainFragmentActivity.class);
                    i.putExtra("fragment", 12);
                    i.putExtra("first_name", message.z);
                    i.putExtra("last_name", message.A);
                    i.putExtra("uid", message.m);
                    i.putExtra("photo", message.x);
                    i.putExtra("unparsedMessage", message.D);
                    i.putStringArrayListExtra("users_fwd", message.b());
                    ArrayList<String>tdd=message.b();

                    for (int ey=0;ey<tdd.size();ey++)
                    {
                        Utils.logError("SUUUS " + tdd.get(ey));
                    }

                    activity.startActivity(i);
                }
            });
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    /**
     * Clears the four strips, then walks message.u once and builds one view for each recognized
     * type, counting them so strips and count notes can be shown or hidden afterwards. Types that
     * match no branch are skipped. Stickers and gifts count as photos. Doc, wall, geo, link,
     * wall_reply and chronicle count as docs.
     */
    void setAttachments(final ac message) {

        // Cleared first because this view may already hold views from an earlier message.
        photoLayout.removeAllViews();
        videoLayout.removeAllViews();
        audioLayout.removeAllViews();
        docLayout.removeAllViews();
        int photos = 0, videos = 0, audios = 0, docs = 0;
        for (int i = 0; i < message.u.size(); i++) {
            final com.perm.kate.api.d a = message.u.get(i);

            if (a.a.equals("video")) {
                videos++;
                VideoView vw = new VideoView(activity);
                vw.setVideo(a.c);

                // Videos get a size computed from AppConfig limits and attachHeight, not from the
                // video itself, and only the returned width p.first is used.
                Pair<Integer, Integer> p = Utils.calcAspectSize(AppConfig.maxWidthMedium, AppConfig.maxWidthXSmall, 0, attachHeight, false);

                RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(p.first, attachHeight);
                vw.setLayParams(relParams);

                vw.setPadding(1, 1, 1, 1);
                videoLayout.addView(vw);
            } else if (a.a.equals("photo")) {
                ImageView vw = new ImageView(activity);
                Photo photo = a.b;
                // photo.r and photo.s go through Utils.calcAspectSize with attachHeight. Only the
                // returned width is used, and the height stays attachHeight.
                int width = (Integer) Utils.calcAspectSize(photo.r, photo.s, 0, attachHeight, false).first;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, attachHeight);
                vw.setLayoutParams(params);
                vw.setPadding(1, 1, 1, 1);
                vw.setAdjustViewBounds(true);
                // The position of this attachment in message.u, used to find its place in the
                // url list built on click.
                final int attachIndex = i;
                vw.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // Rebuilt on each tap from every attachment whose type contains photo or
                        // graffiti, so the viewer can page through them all. Example: with
                        // attachments [photo, audio, photo], tapping the second photo (attachIndex
                        // 2) gives two urls and position 1.
                        urls.clear();
                        pids.clear();
                        uids.clear();
                        tokens.clear();
                        int position = 0;

                        for (int i = 0; i < message.u.size(); i++) {
                            if (message.u.get(i).a.contains("photo") || message.u.get(i).a.contains("graffiti") || message.u.get(i).a.contains("posted_photo")) {
                                if (i == attachIndex) position = urls.size();
                                urls.add(Photo.a(message.u.get(i).b));
                                pids.add(String.valueOf(message.u.get(i).b.a));
                                uids.add(String.valueOf(message.u.get(i).b.e));
                                tokens.add(message.u.get(i).b.u);
                            }
                        }
                        Intent intent = new Intent(activity, VkImageViewerActivity.class);
                        intent.putExtra("uids",uids);
                        intent.putExtra("pids",pids);
                        intent.putExtra("tokens",tokens);

                        intent.putExtra("imagesURLs", urls);
                        intent.putExtra("position", position);
                        intent.putExtra("from_dialog", true);
                        activity.startActivity(intent);
                    }
                });
                // The thumbnail loads from a.b.h, while the viewer gets its url list from Photo.a.
                imageLoader.displayImage(a.b.h, vw);
                photoLayout.addView(vw);
                photos++;

            } else if (a.a.equals("doc")) {
                DocumentView dw = new DocumentView(activity);
                dw.setDocument(a.j_3);
                if (invertMode) dw.applyTextColors();
                docLayout.addView(dw);
                docs++;
            } else if (a.a.equals("wall")) {
                DocumentView dw = new DocumentView(activity);
                dw.setWall(a.k);
                if (invertMode) dw.applyTextColors();
                docLayout.addView(dw);
                docs++;
            } else if (a.a.equals("audio")) {
                AudioView av = new AudioView(activity);
                av.setAudio(a.d);
                if (invertMode) av.applyLightTheme();
                av.setFocusable(false);
                av.getImageButton().setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ArrayList<Audio> queue = new ArrayList<Audio>();
                        int position = 0;
                        // Example: with audio attachments A, B and C, tapping B's button builds
                        // the queue [A, B, C] with position 1.
                        for (int i = 0; i < message.u.size(); i++) {
                            com.perm.kate.api.d att = message.u.get(i);
                            if (att.a.equals("audio")) {
                                queue.add(att.d);
                                // position within the audio queue, not within all attachments
                                if (att.d.a == a.d.a) position = queue.size() - 1;
                            }
                        }
                        Utils.playQueue(queue, position);
                    }
                });
                audioLayout.addView(av);
                // This is the audio's position among audio attachments seen so far. It matches its
                // place in the queue built on click, because both count audio entries in the same
                // order.
                final int index = audios;
                // Tapping the row itself starts the queue at this track and also opens fragment 27
                // of MainFragmentActivity.
                av.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ArrayList<Audio> queue = new ArrayList<Audio>();
                        for (int i = 0; i < message.u.size(); i++) {
                            com.perm.kate.api.d att = message.u.get(i);
                            if (att.a.equals("audio")) queue.add(att.d);
                        }
                        Utils.playQueue(queue, index);

                        Intent i = new Intent(activity.getApplicationContext(), MainFragmentActivity.class);
                        i.putExtra("fragment", 27);
                        activity.startActivity(i);
                    }
                });

                audios++;
            } else if (a.a.equals("sticker")) {
                ImageView vw = new ImageView(activity);
                // Stickers and gifts use a square attachHeight by attachHeight box.
                vw.setLayoutParams(new ViewGroup.LayoutParams(attachHeight, attachHeight));
                vw.setAdjustViewBounds(true);
                imageLoader.displayImage(a.m.b, vw);
                photos++;
                photoLayout.addView(vw);
            } else if (a.a.equals("geo")) {
                DocumentView dw = new DocumentView(activity);
                dw.setGeo(a.i);
                if (invertMode) dw.applyTextColors();
                docLayout.addView(dw);
                docs++;
            } else if (a.a.equals("gift")) {
                ImageView vw = new ImageView(activity);
                vw.setLayoutParams(new ViewGroup.LayoutParams(attachHeight, attachHeight));
                vw.setAdjustViewBounds(true);
                imageLoader.displayImage(a.n.b, vw);
                photos++;
                photoLayout.addView(vw);
            } else if (a.a.equals("link")) {
                DocumentView dw = new DocumentView(activity);
                dw.setLink(a.e);
                if (invertMode) dw.applyTextColors();
                docLayout.addView(dw);
                docs++;
            } else if (a.a.equals("wall_reply")) {
                DocumentView dw = new DocumentView(activity);
                dw.setWallReply(a.q);
                if (invertMode) dw.applyTextColors();
                docLayout.addView(dw);
                docs++;
            } else if (a.a.equals("chronicle")) {
                // Counted as a doc before its view is built, and added to the doc strip at the end
                // of this branch.
                docs++;
                View v = activity.getLayoutInflater().inflate(R.layout.chronicle_view, null);
                ImageView image = (ImageView) v.findViewById(R.id.image);
                TextView time = (TextView) v.findViewById(R.id.label);
                TextView appname = (TextView) v.findViewById(R.id.app_name);
                ImageView appicon = (ImageView) v.findViewById(R.id.icon);
                if (invertMode) appname.setTextColor(0xFFFFFFFF);
                imageLoader.displayImage(a.p.e, image, Lounge.roundedOptions);
                imageLoader.displayImage(a.p.d, appicon);
                time.setText(a.p.f);
                appname.setText(a.p.c);
                v.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        final PackageManager pm = activity.getPackageManager();
                        //if snapster
                        try {
                            // A missing launch intent is turned into NameNotFoundException, so
                            // "not installed" takes the same store-page fallback in the catch
                            // block.
                            if (pm.getLaunchIntentForPackage("com.vk.snapster") == null)
                                throw new PackageManager.NameNotFoundException();

                            Intent intent = new Intent("com.vk.action.OPEN_SECRET_MESSAGE");
                            intent.putExtra("SECRET_MESSAGE_ID", (int) a.p.a);
                            intent.putExtra("SECRET_MESSAGE_OWNER_ID", (int) a.p.b);
                            activity.startActivity(intent);


                        } catch (PackageManager.NameNotFoundException e) {
                            Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.vk.snapster"));
                            activity.startActivity(marketIntent);
                        }
                    }
                });
                docLayout.addView(v);
            }
        }

        // A count note shows only for two or more items. For example, photos = 3 shows "3 "
        // followed by the lowercased photos string.
        if (photos > 0) {
            photoScroll.setVisibility(View.VISIBLE);
            if (photos > 1) {
                photoNote.setVisibility(View.VISIBLE);
                photoNote.setText(String.valueOf(photos) + " " + activity.getString(R.string.photos).toLowerCase());
            } else photoNote.setVisibility(View.GONE);
        } else photoScroll.setVisibility(View.GONE);

        if (videos > 0) {
            if (videos > 1) {
                videoNote.setVisibility(View.VISIBLE);
                videoNote.setText(String.valueOf(videos) + " " + activity.getString(R.string.videos).toLowerCase());
            } else videoNote.setVisibility(View.GONE);
            videoScroll.setVisibility(View.VISIBLE);
        } else videoScroll.setVisibility(View.GONE);
        if (audios > 0) audioLayout.setVisibility(View.VISIBLE);
        else audioLayout.setVisibility(View.GONE);
        if (docs > 0) docLayout.setVisibility(View.VISIBLE);
        else docLayout.setVisibility(View.GONE);


        // Shown whenever this method runs. setMessage hides it only when the message has no
        // attachments.
        attachLayout.setVisibility(View.VISIBLE);

    }

    /**
     * The three text colors are set to white whatever v is. The flag only affects child views
     * built afterwards.
     */
    public void setInvertMode(boolean v) {
        invertMode = v;
        messageText.setTextColor(0xFFFFFFFF);
        dateView.setTextColor(0x95FFFFFF);
        nameView.setTextColor(0xFFFFFFFF);
    }

    /**
     * A non-null message.L marks a service message, whose text is built from a localized template
     * instead of being taken from message.q. A null message is ignored and leaves the previous
     * content in place.
     */
    public void setMessage(final ac message) {
        if (message == null) return;
        if (message.L == null) {
            messageText.setText(message.q);
        }
        else {
        // service message (chat actions)
        String vikingFrom = "...";
        // Missing first parts fall back to "..." and missing second parts to empty. Each part is
        // escaped because the result goes through Html.fromHtml.
        String vikingFromL = "";
        String vikingTo = "...";
        String vikingToL = "";
        if (message.R != null) vikingFrom = TextUtils.htmlEncode(message.R);
        if (message.S != null) vikingFromL = TextUtils.htmlEncode(message.S);
        if (message.z != null) vikingTo = TextUtils.htmlEncode(message.z);
        if (message.A != null) vikingToL = TextUtils.htmlEncode(message.A);
        String res = "";
        // Branches use contains and are tested in order, so the first action that matches wins. A
        // value that matches none leaves messageText unchanged.
        if (message.L.contains("chat_create")) {
            res = String.format(activity.getString(R.string.user_created_chat), vikingTo + " " + vikingToL);
            messageText.setText(Html.fromHtml("<strong>" + res + "</strong>"));
        } else if (message.L.contains("chat_invite_user"))
        {
            //Если приглашает сам себя
            if (message.Q == message.m) {
                res = String.format(activity.getString(R.string.user_join_chat), vikingTo + " " + vikingToL);
                messageText.setText(Html.fromHtml("<strong>" + res + "</strong>"));
            } else //Если кого-то пригласили в чат
            {
                res = String.format(activity.getString(R.string.user_invited_to_chat), vikingTo + " " + vikingToL, vikingFrom + " " + vikingFromL);
                messageText.setText(Html.fromHtml("<strong>" + res + "</strong>"));
            }
        } else if (message.L.contains("chat_kick_user")) {
            //Если вышел сам
            if (message.Q == message.m) {
                res = String.format(activity.getString(R.string.user_left_chat), vikingTo + " " + vikingToL);
                messageText.setText(Html.fromHtml("<strong>" + res + "</strong>"));
            } else //Если кого-то исключили из чата
            {
                res = String.format(activity.getString(R.string.user_kicked_out_of_chat), vikingTo + " " + vikingToL, vikingFrom + " " + vikingFromL);
                messageText.setText(Html.fromHtml("<strong>" + res + "</strong>"));
            }
        } else if (message.L.contains("chat_title_update")) {
            res = String.format(activity.getString(R.string.user_changed_title), vikingTo + " " + vikingToL, message.q);
            messageText.setText(Html.fromHtml("<strong>" + res + "</strong>"));
        } else if (message.L.contains("chat_photo_update")) {
            res = activity.getString(R.string.chat_photo_updated);
            messageText.setText(Html.fromHtml("<strong>" + res + "</strong>"));
        }
    }

        // && binds tighter than ||, so the text shows when message.q is non-empty or when this is
        // a service message. For example, q = "" with L set still shows the line.
        if (message.q != null && message.q.length() >= 1 || message.L != null)
        {
            messageText.setVisibility(View.VISIBLE);
        } else {
            messageText.setVisibility(View.GONE);
        }

        // setAttachments sets attachLayout visible again if an earlier bind hid it.
        if (message.u.size() >= 1) {
            setAttachments(message);
        } else {
            attachLayout.setVisibility(View.GONE);
        }

        // The header is filled only when message.K is true. Otherwise the name, date and avatar
        // keep what they held before.
        if (message.K) {
            dateView.setText(Utils.formatDateTime(message.l, true));
            if (message.z != null && message.A != null) {
                nameView.setText(message.z + " " + message.A);
            } else {
                nameView.setText("...");
            }
            imageLoader.displayImage(message.x, avatar, Lounge.avatarOptions);

            avatar.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Ids above 1000000000 open a group with the computed id. For example, m =
                    // 1000000005 calls startGroup(-5), while m = 42 calls startProfile(42).
                    if (message.m > 1000000000L)
                        Utils.startGroup(1000000000 - message.m);
                    else Utils.startProfile(message.m);
                }
            });

        }

        if (message.J != null) {
            fwdLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < message.J.size(); i++)
                addForwardedMessage(message.J.get(i), fwdLayout, i);

            // Extra children are hidden, not removed, so addForwardedMessage can reuse them later.
            // Example: after a bind with 3 forwards, a bind with 1 sets children 1 and 2 to GONE.
            if (fwdLayout.getChildCount() > message.J.size()) {
                for (int i = message.J.size(); i < fwdLayout.getChildCount(); i++) {
                    View v = fwdLayout.getChildAt(i);
                    if (v != null) v.setVisibility(View.GONE);
                }
            }
        } else fwdLayout.setVisibility(View.GONE);


        // message.Z is applied as the text size in scaled pixels on every bind.
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, message.Z);

    }

}
