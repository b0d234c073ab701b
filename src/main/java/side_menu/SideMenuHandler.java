/*
 * Builds and drives a sliding, nested side menu from a JSON configuration. The static step,
 * parseJsonAndDownloadAllImages, parses the default style and the menu tree into static fields,
 * collects each distinct image URL, and downloads them, calling the listener once every download
 * has succeeded or failed. Each instance then binds its views in createMenu and builds the root
 * list. Tapping an item with children inflates a submenu, pushes it onto the opensMenu stack and
 * slides it in. Any other tap goes to onSideMenuItemClick, which starts an activity, a share
 * chooser, a routed screen or a contact email. dismissMenu pops one level or closes everything,
 * and createMenu shows no list unless the static parse has already filled mSideMenu.
 */
package side_menu;

import activities.LobbyActivity;
import activities.MMActivity;
import activities.MMActivityBase;
import activities.SearchActivity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.App;
import base.MakoBaseApplication;
import base.MakoLogger;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.jalnovan.foodApp.R;

import handlers.AppData;
import handlers.MakoDisplayScreenHandler;

import infra.AnalyticsAPI;
import infra.ConfigDataMakoMobile;

import java.util.ArrayList;
import java.util.HashMap;

import objects.Channel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.Notifications.IDeviceTagsResponse;
import stuff.Notifications.PNS;
import stuff.Utils.AsyncHTTPImageResponseHandler;
import stuff.Utils.DictionaryUtils;
import stuff.Utils.PageViewDetails;
import stuff.Utils.Utils;

import widgets.CustomTextView;
import widgets.EditTextBackEvent;
import widgets.EditTextImeBackListener;

public class SideMenuHandler {

    /**
     * Main content layout, which slides left by the menu's width when the root menu opens and
     * returns to zero on a full close.
     */
    private FrameLayout mHpMainLayout;
    private Context mContext;
    /**
     * True only between a root-level openMenu and a full close; sliding submenus in or out never
     * changes it.
     */
    private boolean isOpen;
    /**
     * Parsed menu tree shared by every instance; each call to parseJsonAndDownloadAllImages
     * replaces it.
     */
    private static ArrayList<SideMenuParams> mSideMenu;
    /**
     * ListView most recently built by initListView; building a submenu overwrites it.
     */
    private ListView mCurrentList;

    /**
     * Hosts the root list container, the optional shadow and every inflated submenu view, which
     * are added to it as children.
     */
    private FrameLayout mRootMenuContainer;
    /**
     * Made visible while the menu is open and hidden again on a full close.
     */
    private FrameLayout closeMenuLayout;

    /**
     * URL-to-Bitmap cache filled by the downloads and handed to every adapter; a failed download
     * leaves no entry for its URL.
     */
    private static HashMap<String, Bitmap> mImageHolder = new HashMap<>();
    /**
     * Distinct image URLs gathered during parsing; each add is guarded by contains(), so a URL
     * repeated in the JSON is downloaded only once.
     */
    private static ArrayList<String> imageUrls = new ArrayList<>();
    /**
     * Downloads still outstanding. It starts at imageUrls.size() and is decremented by both the
     * success and the failure callbacks.
     */
    private static int imageCounter;

    /**
     * Stack of list containers: index 0 is the root listContainer and the last entry is the
     * visible level. openMenu and dismissMenu animate the last two entries.
     */
    private ArrayList<FrameLayout> opensMenu = new ArrayList<>();
    /**
     * Selects the path in openMenu and dismissMenu: the whole menu slides when true, and only a
     * pair of submenu levels slides when false.
     */
    private boolean isRootMenu = true;

    private static SideMenuDefaultStyleParams mSideMenuDefaultStyleParams;

    /**
     * Optional view; when present it is raised after each submenu is added so that it stays drawn
     * above the lists.
     */
    private ImageView menuDarkShadow;

    /**
     * Resets the static caches first so that URLs from an earlier configuration are not downloaded
     * again. The style is parsed before the menu and both feed imageUrls, so downloading can only
     * start after both parses. A missing "default_style" or "side-menu" key throws here, is
     * logged, and the listener is never called.
     */
    public static void parseJsonAndDownloadAllImages(Context context, JSONObject json, IDownloadSideMenuImagesListener listener) {
        try {
            mImageHolder = new HashMap<>();
            imageUrls = new ArrayList<>();
            imageCounter = 0;

            JSONObject defaultStyle = json.getJSONObject("default_style");
            mSideMenuDefaultStyleParams = parseSideMenuDefaultStyleJson(defaultStyle);

            JSONArray jsonArray = json.getJSONArray("side-menu");
            mSideMenu = parseJson(jsonArray);

            downloadAllSideMenuImages(context, listener);
        } catch (JSONException e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }
    }

    /**
     * Resets the per-instance navigation state. If mSideMenu is null or empty, no list is built
     * and opensMenu stays empty.
     */
    public void createMenu(Context context, final FrameLayout hpMainLayout, FrameLayout closeMenuLayout, final FrameLayout rootMenuContainer) {
        mContext = context;
        mRootMenuContainer = rootMenuContainer;
        mHpMainLayout = hpMainLayout;
        isRootMenu = true;
        isOpen = false;
        opensMenu = new ArrayList<>();

        menuDarkShadow = (ImageView) mRootMenuContainer.findViewById(R.id.shadow_dark);
        if(menuDarkShadow != null){
            // Raised so the shadow draws over the root list container.
            menuDarkShadow.bringToFront();
        }
        this.closeMenuLayout = closeMenuLayout;

        if (SideMenuHandler.mSideMenu != null && !SideMenuHandler.mSideMenu.isEmpty()) {
            // The root container is pushed before the list is built, which keeps it at index 0 of
            // the stack.
            opensMenu.add((FrameLayout) mRootMenuContainer.findViewById(R.id.listContainer));
            initListView((FrameLayout) mRootMenuContainer.findViewById(R.id.listContainer), SideMenuHandler.mSideMenu, null);
        }
    }

    /**
     * Fills listContainer with a list for one menu level. name is null for the root and is the
     * parent item's name for a submenu. A submenu gets a title header whose tap pops one level.
     * The root gets a search header if search is enabled, otherwise header buttons if those are
     * enabled, and never both. The colors go through Color.parseColor, so the configured strings
     * must be in a form it accepts, such as "#RRGGBB".
     */
    private void initListView(FrameLayout listContainer, ArrayList<SideMenuParams> rootMenu, String name) {

        listContainer.setBackgroundColor(Color.parseColor(mSideMenuDefaultStyleParams.getBgColor()));

        final SideMenuAdapter adapter;
        // Taps reported by the adapter take the same path as leaf taps but do not dismiss the
        // menu.
        adapter = new SideMenuAdapter(mContext, rootMenu, mSideMenuDefaultStyleParams, mImageHolder, new SideMenuAdapter.IMoreAppsClickListener() {
            @Override
            public void onClick(SideMenuParams param) {
                onSideMenuItemClick(param);
            }
        });
        mCurrentList = (ListView) listContainer.findViewById(R.id.ListView);
        mCurrentList.setSmoothScrollbarEnabled(true);
        mCurrentList.setAdapter(adapter);
        mCurrentList.setBackgroundColor(Color.parseColor(mSideMenuDefaultStyleParams.getBgColor()));
        mCurrentList.setSmoothScrollbarEnabled(true);

        //Add an empty footer
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View emptyFooter = inflater.inflate(R.layout.lobby_empty_footer, null, false);
        emptyFooter.setBackgroundColor(Color.parseColor(mSideMenuDefaultStyleParams.getBgColor()));
        emptyFooter.findViewById(R.id.footer_view).setBackgroundColor(Color.parseColor(mSideMenuDefaultStyleParams.getBgColor()));
        // A padding footer is added to every level. Because it carries no data, tapping it yields
        // a null item, which the click listener ignores.
        mCurrentList.addFooterView(emptyFooter);

        if (name != null && !name.isEmpty()) {
            LayoutInflater InflaterOfChannelName = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View header_channel_name = InflaterOfChannelName.inflate(R.layout.side_menu_header_channel_name, null, false);

            CustomTextView channelTitle = (CustomTextView) header_channel_name.findViewById(R.id.channelTitle);
            channelTitle.setHebText(name, "fonts/fbreformanarrow_boldbold.ttf");

            RelativeLayout containerChannelName = (RelativeLayout) header_channel_name.findViewById(R.id.container);
            containerChannelName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the submenu title pops this level rather than closing the whole
                    // menu.
                    dismissMenu(false);
                }
            });

            ImageView closeMenu = (ImageView) header_channel_name.findViewById(R.id.closeMenu);
            closeMenu.setImageResource(Utils.getResourceId(mContext, "side_menu_channel_open", "drawable"));

            View line = header_channel_name.findViewById(R.id.line);
            line.setBackgroundColor(Color.parseColor(mSideMenuDefaultStyleParams.getGroupDividerColor()));

            mCurrentList.addHeaderView(header_channel_name);
        } else {
            if (mSideMenuDefaultStyleParams.isEnableSearch()) {
                createSearchHeader(mCurrentList);
            } else if (mSideMenuDefaultStyleParams.isEnableHeaderButtons()) {
                createHeaderButtons(mCurrentList);
            }
        }

        mCurrentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Header and footer rows were added without data, so getItemAtPosition returns
                // null for them and the check below skips them.
                SideMenuParams item = (SideMenuParams) parent.getItemAtPosition(position);
                if (item != null) {
                    // Any non-null child list opens a submenu, even an empty one produced by an
                    // empty "children" array.
                    if (item.getChildList() != null) {
                        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View subMenu = inflater.inflate(R.layout.side_menu_submenu_layout, null, false);

                        FrameLayout subMenuContainer = (FrameLayout) subMenu.findViewById(R.id.sideMenuLayout);

                        // The level is built recursively in the same way, with the item's name
                        // shown as its header.
                        initListView(subMenuContainer, item.getChildList(), item.getName());
                        mRootMenuContainer.addView(subMenu);

                        // The new level is pushed only after its view is attached, because
                        // openMenu reads the last two stack entries.
                        opensMenu.add(subMenuContainer);
                        if(menuDarkShadow != null){
                            menuDarkShadow.bringToFront();
                        }
                        // Setting this to false makes openMenu slide the previous and new levels
                        // instead of the whole menu.
                        isRootMenu = false;
                        openMenu();
                    } else {
                        onSideMenuItemClick(item);
                        // A leaf tap runs the item's action and then closes every level, not just
                        // the current one.
                        dismissMenu(true);
                    }
                }
            }
        });

    }

    /**
     * Requires createMenu to have run. In the submenu branch, opensMenu must hold at least two
     * entries.
     */
    public void openMenu() {

        if (isRootMenu) {
            isOpen = true;

            closeMenuLayout.setVisibility(View.VISIBLE);

            // Delayed selection, the list does not scroll back to the top smoothly otherwise
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    ListView listView = (ListView) mRootMenuContainer.findViewById(R.id.ListView);
                    // findViewById returns the first view with this id in the container, which
                    // resets the list's scroll to the top.
                    listView.setSelection(0);

                }
            }, 100);

            if (mRootMenuContainer != null && mHpMainLayout != null) {

                ObjectAnimator animator = ObjectAnimator.ofFloat(mRootMenuContainer, "translationX", 0);
                animator.setDuration(250);
                animator.start();

                // getWidth() is read when the call runs; before the container has been laid out it
                // returns 0, and the main layout does not move.
                animator = ObjectAnimator.ofFloat(mHpMainLayout, "translationX", -mRootMenuContainer.getWidth());
                animator.setDuration(250);
                animator.start();

                AnalyticsAPI.getInstance(mContext.getApplicationContext()).trackEvent("AppNavBar", "Open Main", null);

                // Raised so the menu draws above the main layout it overlaps.
                mRootMenuContainer.bringToFront();
            }
        } else {
            // Example: with the stack [root, A, B], A slides left by its own width and B slides to
            // x = 0, which shows B in A's place.
            FrameLayout subMenu = opensMenu.get(opensMenu.size() - 2);
            ObjectAnimator animator = ObjectAnimator.ofFloat(subMenu, "translationX", -subMenu.getWidth());
            animator.setDuration(250);
            animator.start();

            subMenu = opensMenu.get(opensMenu.size() - 1);
            animator = ObjectAnimator.ofFloat(subMenu, "translationX", 0);
            animator.setDuration(250);
            animator.start();
        }
    }

    /**
     * With isCloseAll false, this pops one submenu level, or closes the menu when only the root is
     * showing. With true, it closes the menu and removes every submenu.
     */
    public void dismissMenu(boolean isCloseAll) {

        if (mRootMenuContainer != null && mRootMenuContainer.findViewById(R.id.listContainer) != null) {
            // The pop path removes a level only when its animation ends and never resets
            // isRootMenu itself, so this check is what makes isRootMenu true again. Example:
            // [root, A] pops to [root]; the next call sees one entry that is the root and closes
            // the menu.
            if (opensMenu.size() == 1 && opensMenu.get(0) == (FrameLayout) mRootMenuContainer.findViewById(R.id.listContainer)) {
                isRootMenu = true;
            }
        }

        if (!isRootMenu && !isCloseAll) {

            FrameLayout subMenu;

            subMenu = opensMenu.get(opensMenu.size() - 2);
            // The level below the top slides back to x = 0.
            ObjectAnimator animator = ObjectAnimator.ofFloat(subMenu, "translationX", 0);
            animator.setDuration(250);
            animator.start();

            subMenu = opensMenu.get(opensMenu.size() - 1);

            final FrameLayout finalSubMenu = subMenu;
            // The top level slides right by its own width, moving it off the visible area.
            animator = ObjectAnimator.ofFloat(subMenu, "translationX", subMenu.getWidth());
            animator.setDuration(250);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The removal waits for the animation to end. The inflated submenu root is the
                    // container's parent, so that parent is the view added in initListView.
                    mRootMenuContainer.removeView((View) finalSubMenu.getParent());
                    opensMenu.remove(finalSubMenu);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        } else {
            // Full close: this runs when only the root is showing or when isCloseAll is true.
            isOpen = false;
            isRootMenu = true;

            closeMenuLayout.setVisibility(View.GONE);

            if (isCloseAll) {//remove all sub menus, keep the root list
                // The loop iterates over a clone because opensMenu is modified inside it. It
                // starts at 1, so the root at index 0 stays.
                ArrayList<FrameLayout> tmpList = (ArrayList<FrameLayout>) opensMenu.clone();
                for (int i = 1; i < tmpList.size(); i++) {
                    FrameLayout layout = tmpList.get(i);
                    mRootMenuContainer.removeView((View) layout.getParent());
                    opensMenu.remove(layout);
                }

                // The root is reset to x = 0 so the next open shows it rather than its slid-aside
                // position. This reads opensMenu.get(0), so it needs the root entry added by
                // createMenu.
                ObjectAnimator animator = ObjectAnimator.ofFloat(opensMenu.get(0), "translationX", 0);
                animator.setDuration(250);
                animator.start();
            }

            if (mRootMenuContainer != null && mHpMainLayout != null) {
                // Reverses openMenu: the menu slides right by its width and the main layout
                // returns to x = 0.
                ObjectAnimator animator = ObjectAnimator.ofFloat(mRootMenuContainer, "translationX", mRootMenuContainer.getWidth());
                animator.setDuration(250);
                animator.start();

                animator = ObjectAnimator.ofFloat(mHpMainLayout, "translationX", 0);
                animator.setDuration(250);
                animator.start();
            }
            AnalyticsAPI.getInstance(mContext.getApplicationContext()).trackEvent("AppNavBar", "Close Main", null);
        }

    }

    private void onSideMenuItemClick(SideMenuParams item) {

        // Items whose name contains this fixed Hebrew text take no action while a context is set.
        if (item.getName() != null && item.getName().contains("התראות") && mContext != null) {
            return;
        }
        if (item.getActivityName() != null) {
            try {
                // The configured name is loaded by reflection. An unknown class is logged and
                // execution falls through to the source handling below.
                Intent intent = new Intent(mContext, Class.forName(item.getActivityName()));
                intent.putExtra("partner", "Partner=AppNavBar");
                intent.putExtra("referer", "");

                // Lobby items get special handling only while the lobby stack exists and is
                // non-empty; every other activity takes the else branch.
                if (item.getActivityName().contains("LobbyActivity") && AppData.mLobbyStack != null && !AppData.mLobbyStack.empty()) {

                    boolean isChannelExist = true;

                    // Despite its name, isChannelExist becomes false only when the topmost
                    // activity is a lobby already showing a channel with this item's guid. In that
                    // case nothing is started.
                    if (MMActivityBase.activities.get(MMActivityBase.activities.size() - 1) instanceof LobbyActivity) {
                        LobbyActivity activity = AppData.mLobbyStack.peek();
                        if ((activity != null) && (activity.mCurrentChannel != null)) {
                            if (item.getGuid() != null && activity.mCurrentChannel.mGuid.equals(item.getGuid())) {
                                isChannelExist = false;
                            }
                        }
                    }

                    if (isChannelExist) {
                        // The channel passed to the lobby is built from the item, with the
                        // tracking screen as its name and the item's name as its title.
                        Channel channel = new Channel();
                        channel.mName = item.getTrackingScreen();
                        channel.mTitle = item.getName();
                        channel.mAdData = item.getAdArea();
                        channel.mGuid = item.getGuid();
                        channel.mMetricsPageUrl = item.getMetricsPage();
                        intent.putExtra("channel", channel);

                        // For the item titled with this fixed Hebrew text, lobbies above the
                        // bottom one are popped and finished. Example: with a stack size of 3 the
                        // loop runs for i = 3 and i = 2, leaving one lobby. The flags then bring
                        // that remaining lobby to the top.
                        if (channel.mTitle.equals("ראשי")) {
                            if (AppData.mLobbyStack != null) {
                                int size = AppData.mLobbyStack.size();
                                for (int i = size; i > 1; i--) {
                                    LobbyActivity activity = AppData.mLobbyStack.pop();
                                    activity.finish();
                                }
                            }

                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    } else {
                        return;
                    }
                } else {
                    // CLEAR_TOP with SINGLE_TOP reuses an instance already in the task rather than
                    // stacking a new copy. Lobby items that open a channel other than the fixed
                    // title get no flags.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                mContext.startActivity(intent);

                // Only activities whose name contains "Settings" stop here. For other activity
                // items, execution continues, so an item with both an activity and a source also
                // opens its source.
                if (item.getActivityName().contains("Settings")) {
                    return;
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            }
        }
        if (item.getSource() != null) {
            // A share item sends plain text of the form "<subtitle> <source>" with the share title
            // as subject, and opens nothing else.
            if (item.isShare()) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, item.getShareTitle());
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, item.getShareSubtitle() + " " + item.getSource());
                Intent shareChooser = Intent.createChooser(sharingIntent, "שלח מייל");
                mContext.startActivity(shareChooser);
                return;
            }

            String fullUrl = null;
            // A scheme is used exactly as configured. Without one, the source is resolved against
            // the configured article domain, and the raw source is the fallback when that returns
            // null.
            if (item.getScheme() != null) {
                fullUrl = Uri.parse(item.getScheme()).toString();
                fullUrl = item.getScheme();

            } else
                fullUrl = Utils.getMakoAbsolutePath(item.getSource(), ConfigDataMakoMobile.getTagInGroup("sources", "article-domain"));

            if (fullUrl == null) {
                fullUrl = item.getSource();
            }

            // For listed URLs, the saved notification date is reset and the screen opens only
            // after device tags arrive; the tags themselves are not used.
            if (isUrlInGPTList(fullUrl)) {
                PNS.resetPNSSaveDate();
                final String finalUrl = fullUrl;
                PNS.getDeviceTags(new IDeviceTagsResponse() {
                    @Override
                    public void tagsReceived(ArrayList<String> tags) {
                        displayScreen(finalUrl, "Partner=AppNavBar");
                    }
                });
            } else {
                displayScreen(fullUrl, "Partner=AppNavBar");
            }
            // Every source item ends here, so the contact-us branch is only reached by items
            // without a source.
            return;
        }

        // Only acts when the configured contact address contains '@'; otherwise the tap does
        // nothing.
        if (item.getEnglishName() != null && item.getEnglishName().equals("contact-us")) {
            //Show an implicit email intent
            String to = ConfigDataMakoMobile.getTagInGroup("sources", "contact-us-url");
            if (to != null && to.contains("@")) {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "יצירת קשר דרך אפליקציית מאקו");
                StringBuilder messageText = buildMessageFromDeviceData();

                if (App.sEnableLogger) {
                    try {
                        // The log is appended only when logging is enabled. Any failure while
                        // reading it is swallowed so the email still opens.
                        messageText.append(MakoLogger.getLogString());
                    } catch (Exception e) {

                    }
                }
                emailIntent.putExtra(Intent.EXTRA_TEXT, messageText.toString());
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});

                String title = "צור קשר באמצעות:";

                Intent chooser = Intent.createChooser(emailIntent, title);
                mContext.startActivity(chooser);
            }
        }
    }


    /**
     * Builds a separator line followed by one "Label: value" line per field. StringBuilder writes
     * a null value as "null". The builder is returned so the caller can append the log text.
     */
    private StringBuilder buildMessageFromDeviceData() {

        StringBuilder builder = new StringBuilder();

        builder.append("__________________________________________________________________________\n\n\n");

        String udid = ConfigDataMakoMobile.sDeviceID;
        builder.append("UDID: ").append(udid).append("\n");

        String appId = ConfigDataMakoMobile.sAppID;
        builder.append("App id: ").append(appId).append("\n");

        String regId = DictionaryUtils.getValue("%REG_ID%");
        builder.append("Reg id: ").append(regId).append("\n");

        String appVersion = Utils.getAppVersionName(mContext);
        builder.append("App Version: ").append(appVersion).append("\n");

        String deviceModel = Utils.getDeviceModel();
        builder.append("Device: ").append(deviceModel).append("\n");

        String screenResolution = Utils.getScreenWidth(mContext) + "x" + Utils.getScreenHeight(mContext);
        builder.append("Screen Resolution: ").append(screenResolution).append("\n");

        String buildInfo = MakoBaseApplication.versionBuildInfo;
        builder.append("Build info: ").append(buildInfo).append("\n");

        return builder;
    }

    /**
     * Every key is optional: a missing key or a JSON null leaves the default in params. Only
     * JSONException is caught, so a non-numeric "font_size" or "group_height" throws
     * NumberFormatException out of this method.
     */
    private static SideMenuDefaultStyleParams parseSideMenuDefaultStyleJson(JSONObject defaultStyle) {

        SideMenuDefaultStyleParams params = new SideMenuDefaultStyleParams();

        try {
            // A JSONException stops parsing at the failing key, and the settings read up to that
            // point are still returned.
            if (!defaultStyle.isNull("background")) {
                params.setBgColor(defaultStyle.getString("background"));
            }
            if (!defaultStyle.isNull("font_color")) {
                params.setFontColor(defaultStyle.getString("font_color"));
            }
            if (!defaultStyle.isNull("small_item_font_color")) {
                params.setSmallItemFontColor(defaultStyle.getString("small_item_font_color"));
            }
            if (!defaultStyle.isNull("font_type")) {
                params.setFontType(defaultStyle.getString("font_type"));
            }
            if (!defaultStyle.isNull("font_size") && !defaultStyle.getString("font_size").isEmpty()) {
                params.setFontSize(Integer.parseInt(defaultStyle.getString("font_size")));
            }
            // Boolean.parseBoolean yields true only for "true" in any letter case. getString turns
            // a JSON boolean into its text, so both "true" and true enable the feature.
            if (!defaultStyle.isNull("enable_search")) {
                params.setEnableSearch(Boolean.parseBoolean(defaultStyle.getString("enable_search")));
            }
            if (!defaultStyle.isNull("enable_header_buttons")) {
                params.setEnableHeaderButtons(Boolean.parseBoolean(defaultStyle.getString("enable_header_buttons")));
            }
            // Button image URLs are queued for download too, although createHeaderButtons loads
            // them through Glide. An empty array leaves the header buttons unset, and
            // createHeaderButtons then adds nothing.
            if (!defaultStyle.isNull("buttons")) {
                JSONArray buttons = defaultStyle.getJSONArray("buttons");
                ArrayList<HeaderButton> headerButtons = new ArrayList<>();

                for (int i = 0; i < buttons.length(); i++) {
                    JSONObject jsonObject = buttons.getJSONObject(i);
                    HeaderButton headerButton = new HeaderButton();

                    if (!jsonObject.isNull("name")) {
                        headerButton.setName(jsonObject.getString("name"));
                    }
                    if (!jsonObject.isNull("image")) {
                        headerButton.setImageUrl(jsonObject.getString("image"));
                        if (!imageUrls.contains(jsonObject.getString("image"))) {
                            imageUrls.add(jsonObject.getString("image"));
                        }
                    }
                    if (!jsonObject.isNull("link")) {
                        headerButton.setClickUrl(jsonObject.getString("link"));
                    }

                    headerButtons.add(headerButton);
                }
                if (!headerButtons.isEmpty()) {
                    params.setHeaderButtons(headerButtons);
                }
            }
            if (!defaultStyle.isNull("separator_color")) {
                params.setGroupDividerColor(defaultStyle.getString("separator_color"));
            }
            if (!defaultStyle.isNull("group_height") && !defaultStyle.getString("group_height").isEmpty()) {
                params.setGroupHeight(Integer.parseInt(defaultStyle.getString("group_height")));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }

        return params;
    }

    /**
     * Parses one level and recurses for children. Each item is added to the list before its fields
     * are read, so a JSONException keeps that partly filled item and ends this level. A failure
     * inside a child level is caught by the recursive call, so the parent level continues.
     */
    private static ArrayList<SideMenuParams> parseJson(JSONArray menu) {
        ArrayList<SideMenuParams> params = new ArrayList<>();

        try {

            for (int i = 0; i < menu.length(); i++) {

                JSONObject jn = menu.getJSONObject(i);
                SideMenuParams smp = new SideMenuParams();
                params.add(smp);
                // Regular is the default type; the logo and more-apps checks below may override
                // it.
                smp.setType(SideMenuAdapter.VIEW_TYPE_REGULAR);

                if (!jn.isNull("name")) {
                    smp.setName(jn.getString("name"));
                }

                if (!jn.isNull("guid")) {
                    smp.setGuid(jn.getString("guid"));
                }

                if (!jn.isNull("scheme")) {
                    smp.setScheme(jn.getString("scheme"));
                }

                if (!jn.isNull("metrics-page")) {
                    smp.setMetricsPage(jn.getString("metrics-page"));
                }

                if (!jn.isNull("activity")) {
                    smp.setActivityName(jn.getString("activity"));
                }

                if (!jn.isNull("tracking-screen")) {
                    smp.setTrackingScreen(jn.getString("tracking-screen"));
                }

                if (!jn.isNull("english-name")) {
                    smp.setEnglishName(jn.getString("english-name"));
                }

                if (!jn.isNull("source")) {
                    smp.setSource(jn.getString("source"));
                }

                if (!jn.isNull("ad-area-alias")) {
                    smp.setAdArea(jn.getString("ad-area-alias"));
                }

                // Empty strings are skipped. "right_image_path" and "image" both set the right
                // image, so "image" wins when both are present. "left_image_path",
                // "left_button_close_image_path" and "left_button_off_image_path" all set the left
                // image, and the last one present wins.
                if (!jn.isNull("image_path") && !jn.getString("image_path").isEmpty()) {
                    smp.setImageUrl(jn.getString("image_path"));
                    if (!imageUrls.contains(jn.getString("image_path"))) {
                        imageUrls.add(jn.getString("image_path"));
                    }
                }
                if (!jn.isNull("right_image_path") && !jn.getString("right_image_path").isEmpty()) {
                    smp.setRightImageUrl(jn.getString("right_image_path"));
                    if (!imageUrls.contains(jn.getString("right_image_path"))) {
                        imageUrls.add(jn.getString("right_image_path"));
                    }
                }
                if (!jn.isNull("image") && !jn.getString("image").isEmpty()) {
                    smp.setRightImageUrl(jn.getString("image"));
                    if (!imageUrls.contains(jn.getString("image"))) {
                        imageUrls.add(jn.getString("image"));
                    }
                }
                if (!jn.isNull("left_image_path") && !jn.getString("left_image_path").isEmpty()) {
                    smp.setLeftImageUrl(jn.getString("left_image_path"));
                    if (!imageUrls.contains(jn.getString("left_image_path"))) {
                        imageUrls.add(jn.getString("left_image_path"));
                    }
                }
                if (!jn.isNull("left_button_close_image_path") && !jn.getString("left_button_close_image_path").isEmpty()) {
                    smp.setLeftImageUrl(jn.getString("left_button_close_image_path"));
                    if (!imageUrls.contains(jn.getString("left_button_close_image_path"))) {
                        imageUrls.add(jn.getString("left_button_close_image_path"));
                    }
                }
                if (!jn.isNull("left_button_off_image_path") && !jn.getString("left_button_off_image_path").isEmpty()) {
                    smp.setLeftImageUrl(jn.getString("left_button_off_image_path"));
                    if (!imageUrls.contains(jn.getString("left_button_off_image_path"))) {
                        imageUrls.add(jn.getString("left_button_off_image_path"));
                    }
                }
                if (!jn.isNull("left_button_on_image_path") && !jn.getString("left_button_on_image_path").isEmpty()) {
                    smp.setLeftImageOnUrl(jn.getString("left_button_on_image_path"));
                    if (!imageUrls.contains(jn.getString("left_button_on_image_path"))) {
                        imageUrls.add(jn.getString("left_button_on_image_path"));
                    }
                }

                if (!jn.isNull("image_width")) {
                    smp.setImageWidth(jn.getString("image_width"));
                }

                if (!jn.isNull("image_height")) {
                    smp.setImageHeight(jn.getString("image_height"));
                }

                if (!jn.isNull("font_size")) {
                    smp.setFontSize(jn.getString("font_size"));
                }

                if (!jn.isNull("font_type")) {
                    smp.setFontType(jn.getString("font_type"));
                }

                if (!jn.isNull("font_color")) {
                    smp.setFontColor(jn.getString("font_color"));
                }

                if (!jn.isNull("small_item")) {
                    smp.setSmallItem(Boolean.parseBoolean(jn.getString("small_item")));
                }

                if (!jn.isNull("different_color")) {
                    smp.setDifferentFontColor(Boolean.parseBoolean(jn.getString("different_color")));
                }

                if (!jn.isNull("separator_color")) {
                    smp.setSeparatorColor(jn.getString("separator_color"));
                }

                // Unlike the parseBoolean flags, this check needs exactly the lower-case string
                // "true".
                if (!jn.isNull("is_logo") && jn.getString("is_logo").equals("true")) {
                    smp.setType(SideMenuAdapter.VIEW_TYPE_LOGO);
                }

                if (!jn.isNull("share")) {
                    smp.setShare(Boolean.parseBoolean(jn.getString("share")));
                }

                if (!jn.isNull("share_title")) {
                    smp.setShareTitle(jn.getString("share_title"));
                }

                if (!jn.isNull("share_subtitle")) {
                    smp.setShareSubtitle(jn.getString("share_subtitle"));
                }

                // "children" takes precedence over "horizontal_children". Only the horizontal form
                // marks the item as more-apps, and either form gives it a child list, which makes
                // a row tap open a submenu.
                if (!jn.isNull("children") || !jn.isNull("horizontal_children")) {

                    JSONArray childMenu = null;
                    if (!jn.isNull("children")) {
                        childMenu = jn.getJSONArray("children");
                    } else {
                        childMenu = jn.getJSONArray("horizontal_children");
                        smp.setType(SideMenuAdapter.VIEW_TYPE_MORE_APPS);
                    }
                    smp.setChildList(parseJson(childMenu));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }

        return params;
    }

    /**
     * The layout has three fixed slots, filled from the first three configured buttons. A button
     * without a link is not made clickable. Images are loaded from their URLs, not from
     * mImageHolder.
     */
    private void createHeaderButtons(ListView headerButtonsView) {
        if (mSideMenuDefaultStyleParams.getHeaderButtons() != null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View buttonsView = inflater.inflate(R.layout.side_menu_header_button, null, false);

            RelativeLayout firstButton = (RelativeLayout) buttonsView.findViewById(R.id.firstButton);
            RelativeLayout secondButton = (RelativeLayout) buttonsView.findViewById(R.id.secondButton);
            RelativeLayout thirdButton = (RelativeLayout) buttonsView.findViewById(R.id.thirdButton);

            ImageView firstButtonImage = (ImageView) buttonsView.findViewById(R.id.firstButtonImage);
            ImageView secondButtonImage = (ImageView) buttonsView.findViewById(R.id.secondButtonImage);
            ImageView thirdButtonImage = (ImageView) buttonsView.findViewById(R.id.thirdButtonImage);

            CustomTextView firstButtonText = (CustomTextView) buttonsView.findViewById(R.id.firstButtonText);
            CustomTextView secondButtonText = (CustomTextView) buttonsView.findViewById(R.id.secondButtonText);
            CustomTextView thirdButtonText = (CustomTextView) buttonsView.findViewById(R.id.thirdButtonText);

            // The list is copied so the padding below does not change the stored list. Buttons
            // after the third are ignored.
            ArrayList<HeaderButton> buttons = new ArrayList<>(mSideMenuDefaultStyleParams.getHeaderButtons());
            // A slot without a configured button is left empty.
            while (buttons.size() < 3) {
                buttons.add(new HeaderButton());
            }
            if (buttons.get(0).getName() != null) {
                firstButtonText.setHebText(buttons.get(0).getName(), "fonts/fbreformanarrow_regularRg.ttf");
            }
            if (buttons.get(1).getName() != null) {
                secondButtonText.setHebText(buttons.get(1).getName(), "fonts/fbreformanarrow_regularRg.ttf");
            }
            if (buttons.get(2).getName() != null) {
                thirdButtonText.setHebText(buttons.get(2).getName(), "fonts/fbreformanarrow_regularRg.ttf");
            }
            if (buttons.get(0).getImageUrl() != null) {
                // Loading with the application context ties the image requests to the application
                // lifecycle rather than to an activity's.
                Glide.with(FacebookSdk.getApplicationContext()).load(buttons.get(0).getImageUrl()).into(firstButtonImage);
            }
            if (buttons.get(1).getImageUrl() != null) {
                Glide.with(FacebookSdk.getApplicationContext()).load(buttons.get(1).getImageUrl()).into(secondButtonImage);
            }
            if (buttons.get(2).getImageUrl() != null) {
                Glide.with(FacebookSdk.getApplicationContext()).load(buttons.get(2).getImageUrl()).into(thirdButtonImage);
            }
            if (buttons.get(0).getClickUrl() != null) {
                firstButton.setOnClickListener(new HeaderButtonOnClickListener(buttons.get(0).getClickUrl()));
            }
            if (buttons.get(1).getClickUrl() != null) {
                secondButton.setOnClickListener(new HeaderButtonOnClickListener(buttons.get(1).getClickUrl()));
            }
            if (buttons.get(2).getClickUrl() != null) {
                thirdButton.setOnClickListener(new HeaderButtonOnClickListener(buttons.get(2).getClickUrl()));
            }
            // This becomes a data-less list header, so taps on its row yield a null item; the
            // buttons handle their own clicks.
            headerButtonsView.addHeaderView(buttonsView);
        }
    }

    /**
     * Adds a search field as a list header. The keyboard search action hides the keyboard,
     * searches and clears the field, while the search button searches without clearing. Pressing
     * back from the keyboard pops one menu level. The clear button is shown only while the field
     * has text.
     */
    private void createSearchHeader(final ListView header) {
        LayoutInflater headerInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View searchHeader = headerInflater.inflate(R.layout.side_menu_search_item, null, false);

        final EditTextBackEvent editText = (EditTextBackEvent) searchHeader.findViewById(R.id.searchHeaderEdit);
        editText.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/fbreformanarrow_regularRg.ttf"));
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (v.getText().length() > 0) {
                        Utils.hideKeybaord(mContext, v);
                        performSearch(v.getText().toString());
                        editText.setText("");
                        // The hint is restored after clearing because tapping or focusing the
                        // field removes it.
                        editText.setHint("חפש");
                        return true;
                    }
                }
                // Returning false leaves other actions, and a search with empty text, to the
                // editor's default handling.
                return false;
            }
        });

        View btnSearch = searchHeader.findViewById(R.id.searchHeaderBtnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editText.getText().length() > 0) {
                    Utils.hideKeybaord(mContext, v);
                    performSearch(editText.getText().toString());
                }
            }
        });

        final Button btnClear = (Button) searchHeader.findViewById(R.id.searchHeaderBtnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
                editText.setHint("חפש");
            }
        });

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setHint(null);
                // Delayed selection, the list does not scroll back to the top smoothly otherwise
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        header.setSelection(0);
                    }
                }, 100);
            }
        });

        editText.setOnEditTextImeBackListener(new EditTextImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                // Back from the keyboard pops one level, or closes the menu when only the root is
                // showing.
                dismissMenu(false);
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editText.setHint(null);
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    btnClear.setVisibility(View.VISIBLE);
                } else {
                    btnClear.setVisibility(View.GONE);
                }
            }
        });

        header.addHeaderView(searchHeader);
    }

    private void performSearch(String search) {
        Intent intent = new Intent(mContext, SearchActivity.class);
        intent.putExtra("search-string", search);
        // Relies on MMActivity.getCurrentActivity() returning an activity, whose ad data is passed
        // along to the search screen.
        intent.putExtra("ad-data", MMActivity.getCurrentActivity().mAdData);
        mContext.startActivity(intent);
    }


    /**
     * The counter is set to the total before any request starts, and the listener fires when it
     * reaches zero. Example: with 3 URLs the callbacks take it 3→2→1→0, and only the last one
     * fires. With no URLs the listener fires at once.
     */
    private static void downloadAllSideMenuImages(final Context context, final IDownloadSideMenuImagesListener listener) {

        imageCounter = imageUrls.size();

        if (!imageUrls.isEmpty()) {
            for (int i = 0; i < imageUrls.size(); i++) {

                final String imageUrl = imageUrls.get(i);
                Utils.getImageAsync(imageUrl, context, false, new AsyncHTTPImageResponseHandler() {
                    @Override
                    public void onSuccess(Bitmap bmp) {
                        // The bitmap is stored before the decrement, so the cache is complete when
                        // the listener runs.
                        mImageHolder.put(imageUrl, bmp);
                        if (--imageCounter == 0) {
                            if (listener != null) {
                                listener.downloadComplete();
                            }
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        // Failures count toward completion, so the listener still fires even when
                        // every download fails.
                        if (--imageCounter == 0) {
                            if (listener != null) {
                                listener.downloadComplete();
                            }
                        }
                    }
                });

            }
        } else {
            if (listener != null) {
                listener.downloadComplete();
            }
        }
    }

    // Getters

    public boolean isSideMenuOpened(){
        // False after any full close, even while submenu levels were showing before it.
        return isOpen;
    }

    public static SideMenuDefaultStyleParams getSideMenuDefaultStyleParams(){
        // Null until parseJsonAndDownloadAllImages has run.
        return mSideMenuDefaultStyleParams;
    }

    /**
     * Called at most once per parse, after every queued download has succeeded or failed. It is
     * never called when the top-level JSON keys are missing.
     */
    public interface IDownloadSideMenuImagesListener {
        void downloadComplete();
    }

    public boolean isRootMenu() {
        // False while a submenu level is pushed. It becomes true again on a full close, or when
        // dismissMenu finds only the root left on the stack.
        return isRootMenu;
    }

    /**
     * Logs the tap with its URL, then opens the URL the same way menu sources are opened, waiting
     * for device tags first when the URL is listed.
     */
    private class HeaderButtonOnClickListener implements View.OnClickListener {

        String clickUrl;

        public HeaderButtonOnClickListener(String clickUrl) {
            this.clickUrl = clickUrl;
        }

        @Override
        public void onClick(View v) {
            AnalyticsAPI.getInstance(mContext.getApplicationContext()).trackEvent("AppNavBar", "Header Button Click", clickUrl);
            if (isUrlInGPTList(clickUrl)) {
                PNS.resetPNSSaveDate();
                PNS.getDeviceTags(new IDeviceTagsResponse() {
                    @Override
                    public void tagsReceived(ArrayList<String> tags) {
                        displayScreen(clickUrl, "Partner=AppNavBar");
                    }
                });
            } else {
                displayScreen(clickUrl, "Partner=AppNavBar");
            }
        }
    }

    /**
     * The config value is parsed as a JSON array of URLs and compared by exact, case-insensitive
     * match. Any exception, such as a missing value or invalid JSON, yields false.
     */
    private boolean isUrlInGPTList(String url) {

        try {
            String gptList = ConfigDataMakoMobile.getTagInGroup("defaults", "gpt_url_list");
            JSONArray jsonArray = new JSONArray(gptList);
            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.getString(i).equalsIgnoreCase(url)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void displayScreen(String url, String partner) {
        PageViewDetails pvd = null;
        // A URL the routing handler does not recognize falls back to a Webview page that loads the
        // URL itself.
        pvd = App.sRoutingHandler.findScreen(url);
        if (pvd == null) {
            pvd = new PageViewDetails();
            pvd.setPageType("Webview");
            pvd.setPageOriginalUrl(url);
        }
        MakoDisplayScreenHandler.displayScreen(mContext, pvd, null, partner, "", false);
    }

}
