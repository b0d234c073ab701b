/*
 * Builds and drives the on-screen controls for an inline video ad. The constructor reads a JSON
 * config group holding default button images, colors and a per-campaign override array.
 * createFeedrollView wraps a VideoAdSurface in a vertical layout with a label, the video, a
 * buffering spinner and a bottom bar with details and volume buttons, and stores those views as
 * tags on the returned root. resumeVideo and pauseVideo take that root back, read the tags and
 * drive the surface's FeedrollPlayer. setFeedrollControls applies any campaign override matching
 * the player's URL, then re-applies the mute state and sets the button images; overrides are
 * written into the instance fields, so they persist for later calls on the same handler.
 */
package handlers;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import base.IAdStarted;
import base.MakoLogger;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.jalnovan.foodApp.R;

import infra.ConfigDataMakoMobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.Utils;

import widgets.CustomTextView;

public class FeedrollUIHandler {
    private Activity activity;
    /**
     * Image sources loaded into the buttons with Glide; while a field is null the bundled
     * drawables are used instead. Each starts from the config group and may be overwritten by a
     * matching campaign entry in setFeedrollControls.
     */
    private String feedroll_mute_button = null, feedroll_unmute_button = null, details_text_color = null;
    private String details_background_color = null;
    /**
     * Array of objects keyed by campaign_url, scanned on each setFeedrollControls call; null when
     * the group is missing or has no such array.
     */
    private JSONArray feedroll_config_by_campaign = null;
    private String feedroll_details_button = null;

    public FeedrollUIHandler(Activity activity) {
        this.activity = activity;
        // The config is read once per handler; if the group is missing every field stays null, so
        // bundled images are used and no campaign overrides apply.
        String redevJson = ConfigDataMakoMobile.getTagInGroup("feedroll", "feedroll");
        if (redevJson != null) {
            try {
                JSONObject json = new JSONObject(redevJson);
                // The opt getters do not throw on missing keys, so only text that fails to parse
                // as a JSON object reaches the catch, which logs and leaves all fields null.
                this.feedroll_mute_button = json.optString("feedroll_mute_button");
                this.feedroll_unmute_button = json.optString("feedroll_unmute_button");
                this.details_text_color = json.optString("details_text_color");
                this.details_background_color = json.optString("details_background_color");
                this.feedroll_config_by_campaign = json.optJSONArray("feedroll_by_campaign");
                this.feedroll_details_button = json.optString("feedroll_details_button");

            } catch (JSONException e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            }
        }
    }

    /**
     * Returns an empty layout with no tags when the surface or its player is null, so resumeVideo
     * and pauseVideo given that view return early.
     */
    public LinearLayout createFeedrollView(VideoAdSurface v) {

        LinearLayout feedrollView = new LinearLayout(activity);
        if (v == null || v.getFeedrollPlayer() == null)
            return feedrollView;
        feedrollView.setOrientation(LinearLayout.VERTICAL);
        feedrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout lblsponsorLayout = new LinearLayout(activity);

        LinearLayout.LayoutParams lblsponsorLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lblsponsorLayoutParams.gravity =  Gravity.RIGHT;
        // A 10 dp margin converted to pixels and reused for the label row, the video frame and the
        // control bar.
        int margins = Utils.convertDipToPixels(activity, 10);
        lblsponsorLayoutParams.setMargins(0,margins,margins,0);
        lblsponsorLayout.setLayoutParams(lblsponsorLayoutParams);
        lblsponsorLayout.setGravity(Gravity.RIGHT);
        CustomTextView lblsponsor = new CustomTextView(activity);
        lblsponsor.setTextColor(Color.WHITE);
        lblsponsor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The label text is drawn with a custom font file loaded from the app's assets.
        lblsponsor.setHebText("פרסומת", "fonts/fbreformanarrow_regularRg.ttf");
        LinearLayout.LayoutParams sponsorParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT );
        sponsorParams.gravity = Gravity.RIGHT;
        lblsponsor.setBackgroundColor(Color.parseColor("#1B2E3E"));
        lblsponsor.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        lblsponsor.setLayoutParams(sponsorParams);
        lblsponsor.setPadding(25, 4, 25,4);
        lblsponsorLayout.addView(lblsponsor);
        feedrollView.addView(lblsponsorLayout);

        // A FrameLayout stacks its children in add order: the video, then the spinner frame, then
        // the control bar on top.
        FrameLayout videoLayout = new FrameLayout(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margins, 0, margins, margins);
        videoLayout.setLayoutParams(params);

        if (v != null) {
            // Height is screen width times 9/16, a 16:9 box; for a width of 1080 px this gives
            // 607.5, which the int cast below truncates to 607.
            float videoHeight = ((float)(Utils.getScreenWidth(activity) * 9 )/ 16);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int)videoHeight);
            v.setLayoutParams(layoutParams);
            // A view may have only one parent and addView throws if it already has one, so the
            // surface is detached first in case it was wrapped before.
            if (v.getParent() != null)
                ((ViewGroup)v.getParent()).removeView(v);
            videoLayout.addView(v);
        }

        LinearLayout progressBarFrame = new LinearLayout(activity);
        progressBarFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        progressBarFrame.setGravity(Gravity.CENTER);

        // The spinner's size is fixed at 150 by 86 pixels, not density-independent units.
        FrameLayout.LayoutParams pbLayoutParams = new FrameLayout.LayoutParams(
                150, 86);
        final ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setLayoutParams(pbLayoutParams);
        FeedrollPlayer mp = v.getFeedrollPlayer();
        // Shows the spinner when buffering starts and hides it on the first rendered frame or when
        // buffering ends; returns true only for these three info codes, false for any other.
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {

                boolean handled = false;
                if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                    // The video is now rendering. Let's get rid of the progress wheel.
                    progressBar.setVisibility(View.GONE);
                    handled = true;
                } else if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                    // Buffering started. Let's show a progress wheel.
                    progressBar.setVisibility(View.VISIBLE);
                    handled = true;
                } else if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                    // Buffering ended. Let's get rid of the progress wheel.
                    progressBar.setVisibility(View.GONE);
                    handled = true;
                }

                return handled;
            }
        });

        // The initial spinner state follows whether the player is prepared yet; after that the
        // info listener above takes over.
        if (!mp.isPrepared())
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.GONE);

        progressBarFrame.addView(progressBar);

        videoLayout.addView(progressBarFrame);

        RelativeLayout volumneLayout = new RelativeLayout(activity);
        FrameLayout.LayoutParams volumneLayoutParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        volumneLayoutParams.gravity = Gravity.BOTTOM;
        volumneLayoutParams.setMargins(margins,0,margins,margins);
        volumneLayout.setLayoutParams(volumneLayoutParams);

        ImageView detailsBtn = new ImageView(activity);
        // The generated id is also stored on the surface as adDetailsButtonId, so the surface side
        // can reach this button by id.
        int id = View.generateViewId();
        v.adDetailsButtonId = id;
        detailsBtn.setId(id);
        RelativeLayout.LayoutParams compaignBtnParams = new RelativeLayout.LayoutParams(189, 84);
        compaignBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        detailsBtn.setLayoutParams(compaignBtnParams);
        detailsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The surface comes from the clicked view's tag, set just below, rather than from
                // the enclosing method.
                VideoAdSurface surface =  (VideoAdSurface)v.getTag();
                surface.onAdClicked();
            }
        });
        detailsBtn.setTag(v);
        volumneLayout.addView(detailsBtn);

        final ImageView volumeBtn = new ImageView(activity);
        RelativeLayout.LayoutParams volumeParams = new RelativeLayout.LayoutParams(84, 84);
        volumeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        volumeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        volumeBtn.setLayoutParams(volumeParams);
        // A local copy of the campaign array reference as it stands at build time, captured by the
        // listeners below.
        final JSONArray configByCampaign = feedroll_config_by_campaign;
        volumeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the mute state, then setFeedrollControls reads isVolumeMute again and
                // picks the icon for the new state.
                VideoAdSurface surface = (VideoAdSurface)v.getTag();
                if(surface.isVolumeMute()) {
                    surface.unmuteVideo();

                }
                else {
                    surface.muteVideo();
                }
                setFeedrollControls(surface, volumeBtn,detailsBtn,configByCampaign );
            }
        });

        volumeBtn.setTag(v);

        v.setOnAdStartedListener(new IAdStarted() {
            @Override
            public void adComplete() {

                // On completion the volume button shows the mute image: the configured one when
                // set, else the bundled sound-off drawable.
                if(feedroll_mute_button == null)
                    volumeBtn.setImageResource( R.drawable.feedroll_sound_off);
                else
                    Glide.with(FacebookSdk.getApplicationContext()).load(feedroll_mute_button).into(volumeBtn);

            }

            @Override
            public void adStarted(String id) {
                    // When the ad starts, the player URL is known, so campaign overrides can be
                    // matched and icons applied.
                    setFeedrollControls(v, volumeBtn, detailsBtn, configByCampaign);


            }
        });

        volumneLayout.addView(volumeBtn);

        videoLayout.addView(volumneLayout);
        feedrollView.addView(videoLayout);
        // Tags keyed by string resource ids let resumeVideo and pauseVideo recover the surface,
        // buttons and spinner from this root view; the hp_child_type tag is set to 7.
        feedrollView.setTag(R.string.hp_video_ad_surface, v);
        feedrollView.setTag(R.string.hp_child_type, Integer.valueOf(7));
        feedrollView.setTag(R.string.hp_video_ad_volumne_btn, volumeBtn);
        feedrollView.setTag(R.string.hp_video_ad_progress_bar, progressBar);
        feedrollView.setTag(R.string.hp_video_ad_details_btn, detailsBtn);

        return feedrollView;
    }

    /**
     * Expects the root built by createFeedrollView; any view without a surface tag, or whose
     * surface has no player, is ignored.
     */
    public void resumeVideo (View clickedView) {

        if (clickedView == null)
            return;


        VideoAdSurface mvideoAdSurface = (VideoAdSurface)clickedView.getTag(R.string.hp_video_ad_surface);
        if (mvideoAdSurface == null || mvideoAdSurface.getFeedrollPlayer() == null)
            return;

        // Dynamic HP
        final ImageView volumnBtn = (ImageView)clickedView.getTag(R.string.hp_video_ad_volumne_btn);
        final ImageView detailsBtn = (ImageView)clickedView.getTag(R.string.hp_video_ad_details_btn);
        FeedrollPlayer mp = mvideoAdSurface.getFeedrollPlayer();
        final ProgressBar progressBar = (ProgressBar) clickedView.getTag(R.string.hp_video_ad_progress_bar);

        // Resumes only when the player is prepared, then re-applies controls so icons match the
        // current mute state; otherwise it just shows the spinner and does not resume.
        if (mp.isPrepared()) {
            progressBar.setVisibility(View.GONE);
            mp.resume();
            setFeedrollControls(mvideoAdSurface, volumnBtn,detailsBtn,feedroll_config_by_campaign );
        }
        else
            progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Pauses only when the player reports it is playing; any other state is left as is.
     */
    public void pauseVideo (View clickedView) {
        if (clickedView == null)
            return;

        VideoAdSurface mVideoAdSurface = (VideoAdSurface) clickedView.getTag(R.string.hp_video_ad_surface);
        if (mVideoAdSurface == null || mVideoAdSurface.getFeedrollPlayer() == null)
            return;
        FeedrollPlayer mp = mVideoAdSurface.getFeedrollPlayer();

        if(mp.isPlaying())
            mp.pause();

    }

    /**
     * Every campaign entry whose campaign_url equals the player's url exactly overwrites the
     * fields; keys that are absent or null keep the current value, and when several entries match,
     * the later one wins. An entry lacking campaign_url throws, is logged, and the loop moves on.
     * The details image key here is feedroll_more_details_button, not the base config's
     * feedroll_details_button.
     */
    private void setFeedrollControls(VideoAdSurface mvideoAdSurface, ImageView volumeBtn, ImageView detailsBtn, JSONArray config_by_campaign) {
        if (config_by_campaign != null) {
            for (int i = 0; i < config_by_campaign.length(); i++) {
                try {
                    String campaign_url = null;
                    JSONObject item =  config_by_campaign.getJSONObject(i);
                    campaign_url = item.getString("campaign_url");
                    if (mvideoAdSurface != null && mvideoAdSurface.getFeedrollPlayer() != null && mvideoAdSurface.getFeedrollPlayer().url != null && campaign_url.equals(mvideoAdSurface.getFeedrollPlayer().url)) {
                        feedroll_mute_button = item.isNull("feedroll_mute_button") ? feedroll_mute_button : item.getString("feedroll_mute_button") ;
                        feedroll_unmute_button = item.isNull("feedroll_unmute_button") ? feedroll_unmute_button : item.getString("feedroll_unmute_button") ;
                        feedroll_details_button = item.isNull("feedroll_more_details_button") ? feedroll_details_button : item.getString("feedroll_more_details_button") ;
                        details_text_color = item.isNull("details_text_color") ? details_text_color : item.getString("details_text_color");
                        details_background_color = item.isNull("details_background_color") ? details_background_color : item.getString("details_background_color") ;
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    MakoLogger.error("ERROR",e.getMessage());
                }
            }
        }

        // The surface must not be null here. The current mute state is pushed to the player again,
        // then the muted state gets the mute image (sound-off by default) and the unmuted state
        // the unmute image (sound-on by default).
        if(mvideoAdSurface.isVolumeMute()) {
            mvideoAdSurface.muteVideo();
            if(feedroll_mute_button == null)
                volumeBtn.setImageResource( R.drawable.feedroll_sound_off);
            else
                Glide.with(FacebookSdk.getApplicationContext()).load(feedroll_mute_button).into(volumeBtn);

        }
        else {
            mvideoAdSurface.unmuteVideo();
            if(feedroll_unmute_button == null)
                volumeBtn.setImageResource( R.drawable.feedroll_sound_on);
            else
                Glide.with(FacebookSdk.getApplicationContext()).load(feedroll_unmute_button).into(volumeBtn);
        }

        // The details button may be null when resumeVideo finds no such tag; then only the volume
        // button is updated.
        if (detailsBtn != null) {

            if (feedroll_details_button == null)
                detailsBtn.setImageResource( R.drawable.feedroll_more);
            else
                Glide.with(FacebookSdk.getApplicationContext()).load(feedroll_details_button).into(detailsBtn);
        }

    }
}
