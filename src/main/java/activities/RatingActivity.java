/*
 * Shows an app-rating prompt whose images, texts, posting endpoint and re-show interval come from
 * a remote JSON config fetched in onCreate. When the config arrives, popupDisplayDecision binds
 * the views, picks an opening state from the "ratingManager" preferences and renders it. Clicks
 * then switch between the enum states, open the store page, post written feedback or dismiss. The
 * exits the activity triggers itself all run through closePopup, which stores the next display
 * time (now plus the configured interval) before finishing. initUI must run before displayPopup,
 * because displayPopup writes to the view fields that initUI assigns.
 */
package activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.loopeer.shadow.ShadowView;
import com.jalnovan.foodApp.R;

import infra.ConfigDataMakoMobile;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.DictionaryUtils;
import stuff.Utils.Utils;

import widgets.CustomTextView;

/**
 * A single activity acts as the click listener for every tappable view, and onClick tells them
 * apart by view id or by tag.
 */
public class RatingActivity extends MMActivity implements View.OnClickListener {
    /**
     * Current screen of the prompt. It is null until the config callback runs
     * popupDisplayDecision.
     */
    private State mState;
    /**
     * Milliseconds added to the current time when the prompt closes. It stays 0 if the config
     * never loads, so a failed fetch stores the current time itself as the next display time.
     */
    private long timeToShowAfter;
    private CustomTextView firstButton;
    private CustomTextView smallHeaderTitle;
    private CustomTextView largeHeaderTitleFirstLine;
    private CustomTextView largeHeaderTitleSecondLine;
    private CustomTextView secondButton;
    private LinearLayout buttons;
    private ImageView icons;
    /**
     * Holds "timeToShowPopup", "laterFromSorryToBotherScreen" and "doNotShowPopupAgain". Only the
     * first two are read here.
     */
    private SharedPreferences ratingManager;
    private CustomTextView continueToImproveForYou;
    private EditText editText;
    /**
     * service is the endpoint that feedback is posted to. text holds the user's feedback captured
     * at send time.
     */
    private String service, text;
    private ShadowView ratingContainer;
    /**
     * SORRY_TO_BOTHER shows the three reaction icons. The other two states replace them with
     * tagged buttons, and UNSATISFIED_FROM_APP also shows a text field.
     */
    private enum State{
        SORRY_TO_BOTHER, SATISFIED_FROM_APP, UNSATISFIED_FROM_APP
    }
    /**
     * Config groups: images maps names to image URLs, and texts maps a state key to an object of
     * label strings that getTexts reads.
     */
    private JSONObject images, texts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated here, but its views are looked up only later in initUI, after the
        // config callback.
        super.initUI(R.layout.rating, false);

        ratingManager = getSharedPreferences("ratingManager", Context.MODE_PRIVATE);

        getConfigData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void getConfigData(){
        // Nothing is shown until this request returns. A JSONException on success only logs, so
        // the activity then stays open with no popup content.
        Utils.getJSONObjectAsync(ConfigDataMakoMobile.getTagInGroup("sources", "rating-config"), RatingActivity.this.getApplicationContext(), true, new AsyncHTTPJSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    images = obj.getJSONObject("images");
                    texts = obj.getJSONObject("texts");
                    service = obj.getString("service");
                    // Parsed before popupDisplayDecision so that any later closePopup adds the
                    // configured interval.
                    timeToShowAfter = calculateTimeToShowAfter(obj.getString("timeToShowAfter"));
                    popupDisplayDecision();
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(String e) {
                closePopup();
            }
        });
    }

    // Multiplies the '*'-separated factors of the configured value
    private long calculateTimeToShowAfter(String timeInSpecialFormat){
        long result = 1;

        String[] newDatesPart = timeInSpecialFormat.split("\\*");

        for (int i=0; i< newDatesPart.length; i++){
            result = (long) (result * Float.parseFloat(newDatesPart[i]));
        }

        return result;
    }

    /**
     * Binds the views, then chooses the first screen. A stored time of 0 means no close has ever
     * been recorded, and the "later" flag set on the previous visit also forces the sorry screen.
     * Any other case skips straight to the satisfied screen.
     */
    private void popupDisplayDecision(){
        initUI();

        long timeToShowAgain = ratingManager.getLong("timeToShowPopup",0);
        boolean laterFromSorryToBotherScreen = ratingManager.getBoolean("laterFromSorryToBotherScreen", false);

        if (timeToShowAgain==0 || laterFromSorryToBotherScreen){
            mState = State.SORRY_TO_BOTHER;
        }else{
            mState = State.SATISFIED_FROM_APP;
        }

        // The flag is cleared once it has been used, so one "later" tap brings the sorry screen
        // back only on the next visit.
        if(laterFromSorryToBotherScreen){
            ratingManager.edit().putBoolean("laterFromSorryToBotherScreen", false).apply();
        }

        displayPopup();

        mAnalyticsAPI.trackEvent("Rate App", "Main Pop up Appearance", "");
    }

    /**
     * Called before mState is set. A gif logo's delayed callback in displayImage still sees the
     * chosen state, because it runs 500 ms later.
     */
    private void initUI(){
        String logo = images.optString("logo");
        ImageView logoImage = (ImageView) findViewById(R.id.logo);

        ratingContainer = (ShadowView) findViewById(R.id.ratingContainer);
        final FrameLayout background = (FrameLayout) findViewById(R.id.ratingBackground);
        smallHeaderTitle = (CustomTextView) findViewById(R.id.smallHeaderTitle);
        largeHeaderTitleFirstLine = (CustomTextView) findViewById(R.id.largeHeaderTitleFirstLine);
        largeHeaderTitleSecondLine = (CustomTextView) findViewById(R.id.largeHeaderTitleSecondLine);
        continueToImproveForYou = (CustomTextView) findViewById(R.id.continueToImproveForYou);
        continueToImproveForYou.setHebText("נמשיך להשתפר עבורכם, תודה!", "fonts/fbreformanarrow_regularRg.ttf");
        buttons = (LinearLayout) findViewById(R.id.buttons);
        View love = findViewById(R.id.love);
        View like = findViewById(R.id.like);
        View mad = findViewById(R.id.mad);

        icons = (ImageView) findViewById(R.id.icons);
        secondButton = (CustomTextView) findViewById(R.id.secondButton);
        firstButton = (CustomTextView) findViewById(R.id.ratingFirstButton);
        editText = (EditText) findViewById(R.id.editText);

        love.setOnClickListener(this);
        like.setOnClickListener(this);
        mad.setOnClickListener(this);
        firstButton.setOnClickListener(this);
        secondButton.setOnClickListener(this);
        ratingContainer.setOnClickListener(this);
        // The background gets a listener so that a tap outside the card dismisses. The container
        // gets one so that taps inside it fall through onClick without matching any branch.
        background.setOnClickListener(this);

        displayImage(logo, logoImage);
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity, and closePopup then still records the next display time.
        super.onBackPressed();
        closePopup();
    }

    /**
     * Each branch fills the labels from its own texts group and tags the buttons, so that onClick
     * can route on the tag rather than on the state.
     */
    private void displayPopup(){
        if (mState == State.SORRY_TO_BOTHER){
            smallHeaderTitle.setHebText(getTexts("sorryWeBother", "smallHeaderTitle"), "fonts/fbreformanarrow_regularRg.ttf");
            largeHeaderTitleFirstLine.setHebText(getTexts("sorryWeBother", "largeHeaderTitleFirstLine"), "fonts/fbreformanarrowmedium.ttf");
            largeHeaderTitleSecondLine.setHebText(getTexts("sorryWeBother", "largeHeaderTitleSecondLine"), "fonts/fbreformanarrowmedium.ttf");
            secondButton.setHebText(getTexts("sorryWeBother", "secondButton"), "fonts/fbreformanarrow_regularRg.ttf");
            // The second button's "later" tag is stored but onClick matches the second button by
            // reference.
            secondButton.setTag(R.string.rating_second_buttons_tags, "later");
            displayImage(images.optString("icons"), icons);
        }else if (mState == State.SATISFIED_FROM_APP){
            smallHeaderTitle.setHebText(getTexts("satisfiedFromTheApp", "smallHeaderTitle"), "fonts/fbreformanarrow_regularRg.ttf");
            largeHeaderTitleFirstLine.setHebText(getTexts("satisfiedFromTheApp", "largeHeaderTitleFirstLine"), "fonts/fbreformanarrowmedium.ttf");
            largeHeaderTitleSecondLine.setVisibility(View.GONE);
            buttons.setVisibility(View.GONE);
            icons.setVisibility(View.GONE);
            firstButton.setVisibility(View.VISIBLE);
            firstButton.setTag(R.string.rating_first_buttons_tags, "rate now");
            secondButton.setTag(R.string.rating_second_buttons_tags, "later");
            firstButton.setHebText(getTexts("satisfiedFromTheApp", "firstButton"), "fonts/fbreformanarrowmedium.ttf");
            secondButton.setHebText(getTexts("satisfiedFromTheApp", "secondButton"), "fonts/fbreformanarrow_regularRg.ttf");
            // Default button offsets in dp apply when no close time has been stored yet, leaving
            // room for the extra image shown in that case. Otherwise the headers move up to 20/40
            // dp and the buttons to 90/140 dp.
            int topOfFirstButton = 140;
            int topOfSecondButton = 190;
            if (ratingManager.getLong("timeToShowPopup", 0) == 0){
                ImageView imageView = (ImageView) findViewById(com.facebook.R.id.icon);
                imageView.setVisibility(View.VISIBLE);
                displayImage(images.optString("love"), imageView);
            }else{
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) smallHeaderTitle.getLayoutParams();
                layoutParams.topMargin = Utils.convertDipToPixels(getApplicationContext(), 20);
                smallHeaderTitle.setLayoutParams(layoutParams);
                layoutParams = (FrameLayout.LayoutParams) largeHeaderTitleFirstLine.getLayoutParams();
                layoutParams.topMargin = Utils.convertDipToPixels(getApplicationContext(), 40);
                largeHeaderTitleFirstLine.setLayoutParams(layoutParams);
                topOfFirstButton = 90;
                topOfSecondButton = 140;
            }
            // The top margins are changed on the existing LayoutParams objects without a
            // setLayoutParams call.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) firstButton.getLayoutParams();
            layoutParams.topMargin = Utils.convertDipToPixels(getApplicationContext(), topOfFirstButton);
            firstButton.setTextColor(Color.BLACK);
            layoutParams = (FrameLayout.LayoutParams) secondButton.getLayoutParams();
            layoutParams.topMargin = Utils.convertDipToPixels(getApplicationContext(), topOfSecondButton);
        }else if (mState == State.UNSATISFIED_FROM_APP){
            smallHeaderTitle.setHebText(getTexts("notSatisfiedFromTheApp", "smallHeaderTitle"), "fonts/fbreformanarrow_regularRg.ttf");
            largeHeaderTitleFirstLine.setHebText(getTexts("notSatisfiedFromTheApp", "largeHeaderTitleFirstLine"), "fonts/fbreformanarrowmedium.ttf");
            largeHeaderTitleSecondLine.setVisibility(View.GONE);
            buttons.setVisibility(View.GONE);
            firstButton.setVisibility(View.VISIBLE);
            firstButton.setTag(R.string.rating_first_buttons_tags, "send");
            // The container's visible bottom in its own coordinates is used so the thank-you line
            // sits 50 dp below the card, with the dp value converted to pixels.
            Rect rect = new Rect();
            ratingContainer.getLocalVisibleRect(rect);
            int bottom = rect.bottom;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) continueToImproveForYou.getLayoutParams();
            int dp50 = 50;
            layoutParams.topMargin = bottom + Utils.convertDipToPixels(getApplicationContext(), dp50);
            continueToImproveForYou.setLayoutParams(layoutParams);
            continueToImproveForYou.setVisibility(View.VISIBLE);
            secondButton.setTag(R.string.rating_second_buttons_tags, "no thanks");
            firstButton.setHebText(getTexts("notSatisfiedFromTheApp", "firstButton"), "fonts/fbreformanarrowmedium.ttf");
            secondButton.setHebText(getTexts("notSatisfiedFromTheApp", "secondButton"), "fonts/fbreformanarrowmedium.ttf");

            icons.setVisibility(View.GONE);
            layoutParams = (FrameLayout.LayoutParams) firstButton.getLayoutParams();
            layoutParams.topMargin = Utils.convertDipToPixels(getApplicationContext(), 140);
            firstButton.setTextColor(Color.BLACK);
            layoutParams = (FrameLayout.LayoutParams) secondButton.getLayoutParams();
            layoutParams.topMargin = Utils.convertDipToPixels(getApplicationContext(), 190);

            editText.setVisibility(View.VISIBLE);
            editText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/AriVuRegularV2.ttf"));
            editText.setHint("כתבו כאן");
            editText.setCursorVisible(true);
            editText.setSelection(0);
        }
    }

    /**
     * The URL is also kept as a view tag. Gifs load through Glide's gif path, and a delayed task
     * reveals the reaction icons after 500 ms if the prompt is still on the sorry screen.
     */
    private void displayImage(String imagePath, final ImageView imageView){
        imageView.setTag(R.string.gif_image_url, imagePath);

        if (imagePath.endsWith(".gif")) {
            Glide.with(getCurrentActivity()).asGif().load(imagePath).into(imageView);

            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mState == State.SORRY_TO_BOTHER){
                        buttons.setVisibility(View.VISIBLE);
                    }
                }
            }, 500);

        } else {
            Glide.with(getCurrentActivity()).load(imagePath).into(imageView);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the first button carries this tag, so for other views the value is null and the tag
        // branches are skipped.
        Object firstButtonTag = view.getTag(R.string.rating_first_buttons_tags);
        if (view.getId() == R.id.love || view.getId() == R.id.like || view.getId() == R.id.mad) {
            // "mad" leads to the feedback screen, while "love" and "like" both lead to the store
            // prompt. Re-rendering reuses the same views, which are hidden or shown per state.
            mState = view.getId() == R.id.mad ? State.UNSATISFIED_FROM_APP : State.SATISFIED_FROM_APP;
            displayPopup();
        } else if ("rate now".equals(firstButtonTag)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            // Set before closing. The stored next time is still written by closePopup.
            ratingManager.edit().putBoolean("doNotShowPopupAgain", true).apply();
            closePopup();
        } else if ("send".equals(firstButtonTag)) {
            text = editText.getText().toString();
            sendMail();
        } else if (view == secondButton || view.getId() == R.id.ratingBackground) {
            // The flag is true only for the second button on the sorry screen. A background tap,
            // or "later" and "no thanks" on later screens, write false, so the next visit opens on
            // the satisfied screen once a close time exists.
            ratingManager.edit().putBoolean("laterFromSorryToBotherScreen", view == secondButton && mState == State.SORRY_TO_BOTHER).apply();
            closePopup();
        }
    }

    /**
     * Stores the next allowed display time as epoch milliseconds, for example now plus 86400000
     * for one day, and then finishes.
     */
    private void closePopup(){
        long currentTime = new Date().getTime();
        long timeToShow = currentTime + timeToShowAfter;
        ratingManager.edit().putLong("timeToShowPopup", timeToShow).apply();
        finish();
    }

    /**
     * Builds form arguments from the "sendMail" texts group. Subject, sender name and body are
     * URL-encoded, and the body is the user's text followed by the device details.
     */
    private void sendMail(){
        HashMap<String,String> requestArgs = new HashMap<String,String>();

        requestArgs.put("service", getTexts("sendMail", "action"));
        requestArgs.put("administrationEmail", getTexts("sendMail", "mailBox"));
        requestArgs.put("email", getTexts("sendMail", "senderMail"));
        try {
            requestArgs.put("subject", URLEncoder.encode(getTexts("sendMail", "subject"),"UTF-8"));
            requestArgs.put("senderNameCoded", URLEncoder.encode(getTexts("sendMail", "senderName"),"UTF-8"));

            StringBuilder sb = buildMessageFromDeviceData(this);
            requestArgs.put("informationCoded", URLEncoder.encode(text + sb,"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Utils.post(service, RatingActivity.this, requestArgs, false, new AsyncHTTPStringResponseHandler() {
            @Override
            public void onSuccess(String obj){
                // Success and failure both mark the prompt as done and close after 3 seconds, so
                // the outcome of the post never keeps the activity open.
                ratingManager.edit().putBoolean("doNotShowPopupAgain", true).apply();

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) continueToImproveForYou.getLayoutParams();

                final int margin = layoutParams.topMargin;
                // The target margin is the current one plus 45 dp converted to pixels.
                final int newTopMargin = margin + Utils.convertDipToPixels(getApplicationContext(), 45);

                Animation pushAnimation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) continueToImproveForYou.getLayoutParams();
                        // The margin grows from 0 toward the target, and it is applied only once
                        // it passes the original. With a margin of 300 px and a target of 435 px,
                        // nothing moves until about 69% of the second, and then the line slides
                        // down 135 px.
                        layoutParams.topMargin = (int) (newTopMargin * interpolatedTime);
                        if (layoutParams.topMargin > margin) {
                            continueToImproveForYou.setLayoutParams(layoutParams);
                        }
                    }
                };

                pushAnimation.setDuration(1000); //1 sec
                continueToImproveForYou.startAnimation(pushAnimation);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closePopup();
                    }
                }, 3000);
            }

            @Override
            public void onFailure(String reason) {
                ratingManager.edit().putBoolean("doNotShowPopupAgain", true).apply();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closePopup();
                    }
                }, 3000);
            }
        });
    }

    /**
     * The three newlines separate the user's text from the appended identifiers, version, model
     * and screen size.
     */
    private static StringBuilder buildMessageFromDeviceData(Activity activity)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\n\n");
        sb.append("UDID: " + ConfigDataMakoMobile.sDeviceID + "\n");
        sb.append("App id: " + ConfigDataMakoMobile.sAppID + "\n");
        sb.append("Reg id: " +  DictionaryUtils.getValue("%REG_ID%") + "\n");

        sb.append("App Version: " + Utils.getAppVersionName(activity) + "\n");
        sb.append("Device: " + Utils.getDeviceModel() + "\n");
        sb.append("Screen Resolution: " + Utils.getScreenWidth(activity) + "x" + Utils.getScreenHeight(activity) + "\n");

        return sb;
    }

    /**
     * The state group must exist in texts as an object. A missing property inside the group yields
     * an empty string.
     */
    private String getTexts(String state, String property){
        return texts.optJSONObject(state).optString(property);
    }
}
