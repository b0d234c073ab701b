/*
 * Runs an article poll overlay. It fetches a vote and its options from a configured service URL
 * and parses them into an ArticleVoteDetails. It then restores the user's earlier choice for this
 * article from a file keyed by the VCM id. displayOptions places the options one by one on a
 * circle in the options container, with a close bar at the bottom. A click on a new option logs
 * analytics, saves the choice, swaps the styling and local counts between the old and new option,
 * reports the choice to the server, and ends with the overlay fading out. The stored-selection map
 * is filled only while parsing, so displayOptions relies on a successful download first.
 */
package widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import base.App;
import base.MakoLogger;

import com.jalnovan.makocore.R;

import infra.AnalyticsAPI;
import infra.ConfigDataMakoMobile;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import objects.ArticleVoteDetails;
import objects.ArticleVoteOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.DictionaryUtils;
import stuff.Utils.Utils;

/**
 * One instance serves one vote. It holds the bubble and container views passed in, plus the parsed
 * vote and the selection state shared by the click handlers.
 */
public class ArticleVoteHandler {

    private Context mContext;
    /**
     * Used only as a property and label in analytics events.
     */
    private String mUrl;

    /**
     * Holds the option views and the close bar; its visibility and fade are toggled by the open
     * and close animations.
     */
    private FrameLayout mOptionsContainer;
    private FrameLayout mBubbleImage;
    /**
     * Shows the vote title or the chosen option's title, depending on whether a choice exists.
     */
    private CustomTextView mBubbleText;
    private VoteOptionListener mListener;
    /**
     * Set when a download starts; keys the persisted selection map and fills the save-vote URL.
     */
    private String mVcmID;

    /**
     * Only ever set to true, so it does not go back to false after a later failed download.
     */
    private boolean mSuccessfullyLoadOptions;
    private ArticleVoteDetails mVote;
    /**
     * A self-reposting step that adds one option view per run until every option is placed.
     */
    private Runnable runnable;
    private int mOptionIndex;
    /**
     * Created in displayOptions; resizeOptionOnClick's end handler also uses it, so it must exist
     * before any option is clicked.
     */
    ImageView closeBtn;
    /**
     * View of the option currently styled as selected, kept so it can be restyled as unselected
     * when another option is picked.
     */
    private View mLastSelectedOptionView;
    /**
     * Maps each VCM id to the option chosen for that article. The whole map is read from and
     * written to the "article_selected_options" file, so choices from other articles are kept too.
     */
    private HashMap<String, ArticleVoteOptions> mSelectedOptions;

    public ArticleVoteDetails getmVote() {
        return mVote;
    }

    public void setmVote(ArticleVoteDetails mVote) {
        this.mVote = mVote;
    }

    /**
     * Only stores references; no network or view work happens until downloadVoteOptionsFromService
     * and displayOptions are called.
     */
    public ArticleVoteHandler(FrameLayout bubbleImage, CustomTextView bubbleText, FrameLayout optionsContainer, Context context, String Url, VoteOptionListener voteOptionListener) {
        mContext = context;
        mUrl = Url;
        mOptionsContainer = optionsContainer;
        mListener = voteOptionListener;
        mBubbleText = bubbleText;
        mBubbleImage = bubbleImage;
    }

    /**
     * Callbacks fire from the async HTTP handlers and the view click listeners.
     */
    public interface VoteOptionListener {

        void successfullyDownloadVoteOptionsFromService();

        /**
         * Fires for a failed request, a null or empty JSON object, or a payload that fails to
         * parse.
         */
        void failedToDownloadVoteOptionsFromService();

        /**
         * Fires as soon as the close button is tapped, while the reverse and fade animations are
         * still pending.
         */
        void closed();

        /**
         * Fires only when a different option is chosen, before the views are restyled.
         */
        void voted();
    }

    public void downloadVoteOptionsFromService(String VcmID, String ChannelId) {

        // Must be stored before the request, because parsing looks up the saved choice under this
        // id.
        mVcmID = VcmID;

        // String.replace swaps every occurrence of each placeholder; a null id or channel throws
        // NullPointerException here.
        String url = ConfigDataMakoMobile.getTagInGroup("sources", "article-vote_options").replace("%VCM_ID%", VcmID).replace("%CHANNEL_ID%", ChannelId);

        Utils.getJSONObjectAsync(url, mContext, false, new AsyncHTTPJSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject result) {

                // An empty object such as {} is treated as a failure without attempting to parse.
                if (result != null && result.length() > 0) {
                    if (parseArticleVoteOptions(result)) {
                        mSuccessfullyLoadOptions = true;
                        if (mListener != null)
                            mListener.successfullyDownloadVoteOptionsFromService();
                    } else {
                        if (mListener != null)
                            mListener.failedToDownloadVoteOptionsFromService();
                    }
                } else {
                    if (mListener != null)
                        mListener.failedToDownloadVoteOptionsFromService();
                }
            }

            @Override
            public void onFailure(String error) {
                if (mListener != null)
                    mListener.failedToDownloadVoteOptionsFromService();
            }
        });
    }

    /**
     * Both "vote" and "options" must be present and non-null; every field inside them is optional.
     * A JSONException (for example, "options" not being an array) is logged and reported as false.
     * By then mVote may already hold a partly filled vote.
     */
    private boolean parseArticleVoteOptions(JSONObject result) {

        try {
            if (!result.isNull("vote") && !result.isNull("options")) {
                JSONObject jObject = result.getJSONObject("vote");
                // A fresh object replaces any earlier vote and drops its last selection; the saved
                // choice is restored below.
                setmVote(new ArticleVoteDetails());

                if (!jObject.isNull("id"))
                    getmVote().setId(jObject.getString("id"));

                if (!jObject.isNull("title"))
                    getmVote().setTitle(jObject.getString("title"));

                if (!jObject.isNull("background"))
                    getmVote().setBgColor(jObject.getString("background"));

                if (!jObject.isNull("description"))
                    getmVote().setVoteDescription(jObject.getString("description"));

                if (!jObject.isNull("vote_type"))
                    getmVote().setVoteType(jObject.getString("vote_type"));


                // Options keep the server's order; their "index" field, not their list position,
                // later decides where each one sits on the circle.
                JSONArray jArray = result.getJSONArray("options");
                ArrayList<ArticleVoteOptions> options = new ArrayList<>();
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObjectOption = jArray.getJSONObject(i);
                    ArticleVoteOptions option = new ArticleVoteOptions();

                    if (!jObjectOption.isNull("id"))
                        option.setId(jObjectOption.getString("id"));

                    if (!jObjectOption.isNull("title"))
                        option.setTitle(jObjectOption.getString("title"));

                    if (!jObjectOption.isNull("motionColor"))
                        option.setRateBgColor(jObjectOption.getString("motionColor"));

                    if (!jObjectOption.isNull("result"))
                        option.setResult(jObjectOption.getString("result"));

                    if (!jObjectOption.isNull("index"))
                        option.setIndex(jObjectOption.getInt("index"));

                    options.add(option);
                }

                getmVote().setOptions(options);

                // Must run after setOptions, because restoring matches the saved option id against
                // these new option objects.
                readSelectedOptionsFromPref();

                return true;
            } else
                return false;
        } catch (JSONException e) {
            MakoLogger.error("ERROR", e.getMessage());
            return false;
        }
    }


    /**
     * Does nothing when no vote is loaded. removeAllViews clears option views and the close bar
     * left from an earlier call, so calling it again does not duplicate them.
     */
    public void displayOptions(final Activity activity) {

        if (getmVote() != null) {

            HashMap<String, String> eventProperties = new HashMap<>();
            eventProperties.put("url", mUrl);
            eventProperties.put("vcmId", mVcmID);
            eventProperties.put("description", getmVote().getVoteDescription() );
            eventProperties.put("vote_type", getmVote().getVoteType() );

            AnalyticsAPI.getInstance(mContext).trackEvent("Vote", "Vote Screen Opened", mUrl + "|" + mVcmID, eventProperties);


            mOptionsContainer.setVisibility(View.VISIBLE);
            mOptionsContainer.setClickable(true);

            mOptionsContainer.removeAllViews();
            bgStartAnimation();

            final ArrayList<ArticleVoteOptions> options = getmVote().getOptions();
            // ArrayList.clone is shallow: removing picks from the copy leaves the vote's list
            // intact, but both lists share the same option objects, so count changes made on click
            // show up in the vote.
            final ArrayList<ArticleVoteOptions> optionsCopyList = (ArrayList<ArticleVoteOptions>) options.clone();
            final Random random = new Random();

            // new Handler() binds to the calling thread's Looper, so this method has to run on a
            // thread that has one, normally the main thread.
            final Handler handler = new Handler();
            runnable = new Runnable() {

                public void run() {

                    // Once the copy is empty the runnable stops reposting itself, which ends the
                    // staggered insertion.
                    if (optionsCopyList.size() > 0) {

                        // Picks without replacement: with four options, the draws come from 4,
                        // then 3, 2 and 1 remaining entries, so the appearance order is random.
                        int index = random.nextInt(optionsCopyList.size());
                        final ArticleVoteOptions option = optionsCopyList.get(index);
                        optionsCopyList.remove(index);

                        LayoutInflater layoutInflater = activity.getLayoutInflater();
                        final View option_layout = layoutInflater.inflate(R.layout.article_vote_option, null);
                        final View option_container = option_layout.findViewById(R.id.optionContainer);
                        final CustomTextView rate = (CustomTextView) option_layout.findViewById(R.id.rate);
                        final CustomTextView title = (CustomTextView) option_layout.findViewById(R.id.title);

                        // Initial styling comes from the persisted map. The false flag leaves
                        // counts untouched, because the server result already includes this vote.
                        if (mSelectedOptions.get(mVcmID) != null && mSelectedOptions.get(mVcmID).getId().equals(option.getId())) {
                            mLastSelectedOptionView = option_layout;
                            updateSelectedOptionUI(option_layout, option, false);
                        } else {
                            updateUnselectedOptionUI(option_layout, option, false);
                        }

                        title.setHebText(option.getTitle(), "fonts/fbreformanarrow_regularRg.ttf");

                        // Groups digits, so a result of "1234567" is shown as "1,234,567"; the
                        // result must be an integer string or parseInt throws.
                        DecimalFormat myFormatter = new DecimalFormat("#,###,###");

                        if (option.getResult() != null)
                            rate.setHebText(myFormatter.format(Integer.parseInt(option.getResult())), "fonts/fbreformanarrow_regularRg.ttf");
                        else rate.setHebText("0", "fonts/fbreformanarrow_regularRg.ttf");

                        option_container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {


                                // Tapping the option that is already selected does nothing: no
                                // analytics, no count change and no request.
                                if (getmVote().getLastSelectedOption() == null || !option.getId().equals(getmVote().getLastSelectedOption().getId())) {


                                    HashMap<String, String> eventProperties = new HashMap<>();
                                    eventProperties.put("url", mUrl);
                                    eventProperties.put("vcmId", mVcmID);
                                    eventProperties.put("selected_option_title", option.getTitle() );
                                    eventProperties.put("description", getmVote().getVoteDescription() );
                                    eventProperties.put("vote_type", getmVote().getVoteType() );


                                    AnalyticsAPI.getInstance(mContext).trackEvent("Vote", "Vote Option Clicked", mUrl + "|" + mVcmID + "|" + option.getId(), eventProperties);

                                    // The choice is persisted before the UI changes, replacing any
                                    // earlier choice for this article.
                                    saveSelectedOptionInPref(option);

                                    // Decrements the previous option's count and returns it to the
                                    // unselected colours.
                                    if (getmVote().getLastSelectedOption() != null) {
                                        //restore previous option
                                        updateUnselectedOptionUI(mLastSelectedOptionView, getmVote().getLastSelectedOption(), true);
                                    }

                                    if (mListener != null)
                                        mListener.voted();

                                    // References are updated before restyling, so the next click
                                    // restores this view and option.
                                    mLastSelectedOptionView = option_layout;
                                    getmVote().setLastSelectedOption(option);



                                    updateSelectedOptionUI(option_layout, option, true);

                                    // Fire-and-forget; a failed request is ignored and the local
                                    // count stays incremented.
                                    sendSelectedOption(option.getId());

                                    // The scale animation's end handler closes the overlay, so a
                                    // vote also dismisses the screen.
                                    resizeOptionOnClick(option_container);
                                }

                            }
                        });


                        // place the options evenly on a circle around the upper part of the screen
                        double width = Utils.getScreenWidth(mContext);
                        double centerRx = Utils.getScreenWidth(mContext) / 2;
                        double centerRy = (Utils.getScreenHeight(mContext) * 2 / 5);
                        // Both axes use this radius, so the path is a circle. For a 320 px wide
                        // screen the radius is 110 px.
                        double Rx = (width * 0.34375);

                        // Angle = index / (n/2) * π − π/2. With n = 4: index 0 gives −π/2 (top,
                        // since y grows downward), 1 gives 0 (right), 2 gives π/2 (bottom) and 3
                        // gives π (left).
                        double theta = ((option.getIndex() / (options.size() / (double) 2)) * Math.PI) - (Math.PI / 2);

                        double xRotate = Rx * Math.cos(theta);
                        double y = Rx * Math.sin(theta);

                        double x = centerRx + xRotate;
                        double y1 = centerRy + y;


                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Shifts the top-left corner up and left by 55dp, so the computed point
                        // lies 55dp inside the view. Example: 320x480 px gives centre (160, 192),
                        // and index 0 lands at (160, 82) before the shift.
                        params.topMargin = (int) (y1) - Utils.convertDipToPixels(mContext, 55);
                        params.leftMargin = (int) (x) - Utils.convertDipToPixels(mContext, 55);
                        option_layout.setLayoutParams(params);

                        mOptionsContainer.addView(option_layout);

                        resizeOptionOnStart(option_layout);
                        // The next option is added 50 ms later, giving a staggered pop-in on top
                        // of each view's own random start offset.
                        handler.postDelayed(runnable, 50);
                    }
                }
            };
            // Even with zero delay this runs after the method returns, so the close bar below is
            // added to the container before any option.
            handler.postDelayed(runnable, 0);


            // Full-width bar 90dp tall, anchored 30dp above the bottom of the container, that
            // hosts the close button.
            FrameLayout cont = new FrameLayout(mContext);
            cont.setPadding(0, 0, 0, 0);
            FrameLayout.LayoutParams contParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Utils.convertDipToPixels(mContext, 90));
            contParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            contParams.bottomMargin = Utils.convertDipToPixels(mContext, 30);
            contParams.topMargin = 0;
            cont.setLayoutParams(contParams);


            closeBtn = new ImageView(mContext);
            FrameLayout.LayoutParams btn1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Utils.convertDipToPixels(mContext, 70));
            btn1.gravity = Gravity.TOP;
            btn1.bottomMargin = Utils.convertDipToPixels(mContext, 7);
            closeBtn.setLayoutParams(btn1);
            // The cast requires the resource to inflate as an AnimationDrawable (an
            // animation-list); it starts playing immediately.
            closeBtn.setBackgroundResource(R.drawable.vote_bubble_animation);
            ((AnimationDrawable) closeBtn.getBackground()).start();

            closeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Plays the reverse bubble animation, then starts the fade-out 300 ms later so
                    // the two do not overlap.
                    closeBtn.setBackgroundResource(R.drawable.vote_bubble_animation_reverse);
                    ((AnimationDrawable) closeBtn.getBackground()).start();

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bgCloseAnimation();
                        }
                    }, 300);

                    if (mListener != null)
                        mListener.closed();
                }
            });


            cont.addView(closeBtn);
            mOptionsContainer.addView(cont);
        }

    }

    /**
     * Uses the inverse of the unselected colours: the container takes the option's colour and the
     * rate badge takes the global background. The flag only controls a local +1 on the count (for
     * example, "7" becomes "8") and makes no request. The new count is set without digit grouping
     * or the custom font.
     */
    private void updateSelectedOptionUI(View optionLayout, ArticleVoteOptions option, boolean sendResultToServer) {

        View option_container = optionLayout.findViewById(R.id.optionContainer);
        CustomTextView rate = (CustomTextView) optionLayout.findViewById(R.id.rate);
        CustomTextView title = (CustomTextView) optionLayout.findViewById(R.id.title);

        // mutate() stops the colour change from leaking into other views that share the same
        // drawable state.
        GradientDrawable optionBg = (GradientDrawable) option_container.getBackground().mutate();
        optionBg.setColor(Color.parseColor(option.getRateBgColor()));
        title.setTextColor(Color.parseColor(App.sArticleVoteOptionUIDetails.getRateColor()));

        rate.setTextColor(Color.parseColor(option.getRateBgColor()));
        GradientDrawable rateBg = (GradientDrawable) rate.getBackground().mutate();
        rateBg.setColor(Color.parseColor(App.sArticleVoteOptionUIDetails.getBgColor()));


        if (sendResultToServer) {
            Integer result = option.getResult() != null ? Integer.parseInt(option.getResult()) : 0;
            result = result + 1;
            rate.setText(result.toString());
            option.setResult(result.toString());
        }

        // Each space becomes a line break, so "Yes please" is shown in the bubble as two lines.
        String st = option.getTitle().replace(" ", "\n");
        mBubbleText.setText(st);
    }

    /**
     * Restores the default colours; the option's own colour moves to the rate badge background.
     */
    private void updateUnselectedOptionUI(View optionLayout, ArticleVoteOptions option, boolean sendResultToServer) {

        View option_container = optionLayout.findViewById(R.id.optionContainer);
        CustomTextView rate = (CustomTextView) optionLayout.findViewById(R.id.rate);
        CustomTextView title = (CustomTextView) optionLayout.findViewById(R.id.title);

        GradientDrawable optionBg = (GradientDrawable) option_container.getBackground().mutate();
        optionBg.setColor(Color.parseColor(App.sArticleVoteOptionUIDetails.getBgColor()));

        title.setTextColor(Color.parseColor(App.sArticleVoteOptionUIDetails.getTitleColor()));

        rate.setTextColor(Color.parseColor(App.sArticleVoteOptionUIDetails.getRateColor()));
        GradientDrawable rateBg = (GradientDrawable) rate.getBackground().mutate();
        rateBg.setColor(Color.parseColor(option.getRateBgColor()));


        // Decrements only a non-null count other than "0", so "5" becomes "4" while "0" stays "0";
        // the initial layout passes false and never changes counts.
        if (option.getResult() != null && !option.getResult().equals("0") && sendResultToServer) {
            Integer result = Integer.parseInt(option.getResult());
            result = result - 1;
            rate.setText(result.toString());
            option.setResult(result.toString());
        }
    }


    /**
     * Builds a GET URL from the config template with the VCM id, the device id from
     * DictionaryUtils and the option id. Both callbacks are empty, so the server's answer has no
     * effect.
     */
    private void sendSelectedOption(final String optionId) {
        String url = ConfigDataMakoMobile.getTagInGroup("sources", "article-save-user-vote").replace("%VCM_ID%", mVcmID)
                .replace(
                        "%DEVICE_ID%", DictionaryUtils.getValue("%DEVICE_ID%")
                ).replace("%SELECTED_OPTION_ID%", optionId);

        Utils.getStringAsync(url, mContext, false, new AsyncHTTPStringResponseHandler() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onFailure(String error) {
            }
        });
    }

    /**
     * Scales 1 to 1.3 about the centre, but ReverseInterpolator runs it backwards, so the view
     * shrinks from 1.3 to 1 over 400 ms and fillAfter keeps the final frame.
     */
    private void resizeOptionOnClick(View view) {

        ScaleAnimation fade_in = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        fade_in.setFillAfter(true);
        fade_in.setDuration(400);
        fade_in.setInterpolator(new ReverseInterpolator());
        fade_in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Repeats the close button's dismiss sequence but does not call listener.closed();
                // only voted() is reported for this path.
                closeBtn.setBackgroundResource(R.drawable.vote_bubble_animation_reverse);
                ((AnimationDrawable) closeBtn.getBackground()).start();

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bgCloseAnimation();
                    }
                }, 300);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.setAnimation(fade_in);
    }

    /**
     * Grows each option from zero to full size about its centre over 200 ms, after a random 0–99
     * ms delay so the options do not pop in uniformly.
     */
    private void resizeOptionOnStart(View view) {

        ScaleAnimation fade_in = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        fade_in.setInterpolator(new DecelerateInterpolator());
        fade_in.setFillAfter(true);
        Random r = new Random();
        int randomOffset = r.nextInt(100);
        fade_in.setStartOffset(randomOffset);
        fade_in.setDuration(200);
        view.setAnimation(fade_in);
    }


    public class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float paramFloat) {
            // For t in [0,1] this equals 1 − t, so 0.25 maps to 0.75 and the animation plays in
            // reverse.
            return Math.abs(paramFloat - 1f);
        }
    }


    /**
     * Shows the selected option's title when there is one, otherwise the vote title; full alpha is
     * restored only in the selected case.
     */
    public void setBubbleText() {

        if (getmVote() != null) {

            mOptionIndex = 0;

            mBubbleText.setText(getmVote().getTitle());

            if (getmVote().getLastSelectedOption() == null) {

                String st = getmVote().getTitle();
                mBubbleText.setText(st);

            } else {
                mBubbleText.setText(getmVote().getLastSelectedOption().getTitle());
                mBubbleText.setAlpha(1);
            }
        }
    }

    /**
     * Slides only the bubble frame 70dp down over 1.5 s; without fillAfter it snaps back when the
     * animation ends.
     */
    public void animateBubbleOnScrollDown() {

        TranslateAnimation anim = new TranslateAnimation(
                0, 0,
                0, Utils.convertDipToPixels(mContext, 70));
        anim.setDuration(1500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mBubbleImage.startAnimation(anim);

    }

    /**
     * Slides from 70dp down back to 0 over 100 ms. One animation instance drives both the frame
     * and the text, and its end refreshes the bubble text.
     */
    public void animateBubbleOnScrollUp() {

        TranslateAnimation anim = new TranslateAnimation(
                0, 0,
                Utils.convertDipToPixels(mContext, 70), 0);
        anim.setDuration(100);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                setBubbleText();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mBubbleImage.startAnimation(anim);
        mBubbleText.startAnimation(anim);

    }

    /**
     * Fades the container in over 300 ms when the overlay opens.
     */
    private void bgStartAnimation() {

        if (mOptionsContainer != null) {

            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(300);
            mOptionsContainer.startAnimation(animation);
        }
    }

    public void bgCloseAnimation() {

        // Runs only while the view's alpha property is above 0.5; after the 300 ms fade the
        // container is set to GONE, which hides it until displayOptions shows it again.
        if (mOptionsContainer != null && mOptionsContainer.getAlpha() > 0.5) {
            AlphaAnimation animation = new AlphaAnimation(1, 0);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(300);
            animation.setStartTime(500);
            animation.setAnimationListener(new AlphaAnimation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mOptionsContainer.setVisibility(View.GONE);
                }
            });
            mOptionsContainer.startAnimation(animation);
        }
    }

    /**
     * Overwrites any earlier choice for this article and rewrites the whole map to the file on
     * each vote.
     */
    private void saveSelectedOptionInPref(ArticleVoteOptions sOption) {

        mSelectedOptions.put(mVcmID, sOption);
        Utils.saveObjectToFile(mContext, "article_selected_options", mSelectedOptions);
    }

    private void readSelectedOptionsFromPref() {
        // A missing or unreadable file yields null, which is replaced with an empty map so later
        // lookups and saves work.
        mSelectedOptions = (HashMap<String, ArticleVoteOptions>) Utils.readObjectFromFile(mContext, "article_selected_options");

        if (mSelectedOptions == null)
            mSelectedOptions = new HashMap<>();

        if(mSelectedOptions.get(mVcmID)!=null) {
            ArticleVoteOptions stored = mSelectedOptions.get(mVcmID);
            ArticleVoteOptions restored = stored;
            // Swaps the deserialized copy for the option with the same id in the freshly parsed
            // list, so count changes affect the displayed object. If no id matches, the stored
            // copy is kept.
            for (ArticleVoteOptions option : getmVote().getOptions()) {
                if (stored.getId() != null && stored.getId().equals(option.getId()))
                    restored = option;
            }
            getmVote().setLastSelectedOption(restored);
            mBubbleText.setHebText(mSelectedOptions.get(mVcmID).getTitle(), "fonts/fbreformanarrow_regularRg.ttf");
        }
        else
            mBubbleText.setHebText(getmVote().getTitle(), "fonts/fbreformanarrow_regularRg.ttf");
    }

    /**
     * Reports whether any download so far has parsed successfully.
     */
    public boolean successfullyLoadOptions() {
        return mSuccessfullyLoadOptions;
    }

    public boolean isOptionSelected() {
        // Requires a loaded vote; with no vote, getmVote() returns null here.
        return getmVote().getLastSelectedOption() != null ? true : false;
    }


}
