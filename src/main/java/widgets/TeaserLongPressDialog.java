/*
 * Shows a long-press menu for an article teaser: a snapshot of the pressed view sits above a
 * column of buttons built from the labels in the given params. Only the single-argument
 * constructor inflates the layout and finds the options container and preview image, and addView
 * uses both, so it depends on that constructor. Each button acts on the article's URL or GUID from
 * the data table and then dismisses. The delete action reports back through DialogOptionsCallback
 * once the removal is saved.
 */
package widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import base.ArticlesHandler;
import base.SaveArticleListener;

import com.jalnovan.makocore.R;

import infra.ConfigDataMakoMobile;

import java.util.Hashtable;

import objects.ArticleLongPressDialogParams;

import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;

public class TeaserLongPressDialog extends Dialog {

    /**
     * Keys into the params' button table, whose values are the button labels.
     */
    public static final String BUTTON_SHARE = "share";
    public static final String BUTTON_DELETE_TEEZER = "delete_teaser";
    public static final String BUTTON_ADD_TO_FAVORITE = "add_to_favorites";
    public static final String BUTTON_REMOVE_FROM_FAVORITE = "remove_from_favorites";

    private Context context;
    private Button shareBtn;
    private Button deleteBtn;
    private Button favoriteBtn;
    private LinearLayout mOptionsContainer;
    private ImageView mTeezer;
    private DialogOptionsCallback callback;

    /**
     * Inflates the dialog layout and finds the button container and the image that shows the
     * teaser snapshot.
     */
    public TeaserLongPressDialog(Context context) {
        super(context);
        this.context = context;
        setContentView(R.layout.article_long_press_dialog_layout);
        mOptionsContainer = (LinearLayout) findViewById(R.id.optionsContainer);
        mTeezer = (ImageView) findViewById(R.id.teezer);
    }

    public TeaserLongPressDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    protected TeaserLongPressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    /**
     * The view v must already be laid out, since its width and height size the snapshot bitmap and
     * a zero size makes Bitmap.createBitmap throw.
     */
    public void addView(final XmlHashtable data, View v, final ArticleLongPressDialogParams params, DialogOptionsCallback callback) {
        this.callback = callback;
        // The background is set to white before drawing so the snapshot is opaque; the change
        // stays on the original view.
        v.setBackgroundColor(Color.WHITE);
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        // Drops the top 50 pixel rows of the snapshot, so a 400 by 300 view yields a 400 by 250
        // image; a view 50 pixels tall or less leaves no rows and the call throws.
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 50, bitmap.getWidth(), bitmap.getHeight() - 50, null, true);
        mTeezer.setImageBitmap(resizedBitmap);

        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/fbreformanarrow_regularRg.ttf");

        TextView dialogTitle = (TextView) findViewById(android.R.id.title);
        dialogTitle.setVisibility(View.GONE);
        LinearLayout.LayoutParams lpOptionsContainer = (LinearLayout.LayoutParams) mOptionsContainer.getLayoutParams();
        // The negative top margin pulls the buttons 10 pixels up against the snapshot.
        lpOptionsContainer.setMargins(0, -10, 0, 0);
        mOptionsContainer.setBackgroundColor(Color.WHITE);

        // A button is added only when its key is present, in the fixed order favorite, share,
        // delete, whatever the table's order.
        Hashtable<String, String> labels = params.getButtons();

        if (labels.get(BUTTON_ADD_TO_FAVORITE) != null) {
            favoriteBtn = new Button(context);
            favoriteBtn.setText(labels.get(BUTTON_ADD_TO_FAVORITE));
            favoriteBtn.setTypeface(font);
            favoriteBtn.setBackgroundColor(Color.TRANSPARENT);
            favoriteBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
            favoriteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a URL the click only dismisses; the save itself is keyed by GUID and
                    // its completion is ignored.
                    if (data.getString("URL") != null) {
                        // add to favorite
                        ArticlesHandler.addArticleToFavoriteList(false, data.getString("GUID"), true, new SaveArticleListener() {
                            @Override
                            public void onArticleSaved() {

                            }
                        });
                    }
                    // Dismisses right after starting the save, without waiting for onArticleSaved.
                    dismiss();
                }
            });
            mOptionsContainer.addView(favoriteBtn);
        }
        if (labels.get(BUTTON_SHARE) != null) {
            shareBtn = new Button(context);
            shareBtn.setText(labels.get(BUTTON_SHARE));
            shareBtn.setTypeface(font);
            shareBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
            shareBtn.setBackgroundColor(Color.TRANSPARENT);
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (data.getString("URL") != null) {
                        // Resolves the article URL against the configured article domain so the
                        // shared text is a full link.
                        String articlePath = Utils.getMakoAbsolutePath(data.getString("URL"), ConfigDataMakoMobile.getTagInGroup("sources", "article-domain"));
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, articlePath);
                        // Opens the system share chooser with a fixed title.
                        context.startActivity(Intent.createChooser(sendIntent, "שתף כתבה"));
                    }
                    dismiss();
                }
            });
            mOptionsContainer.addView(shareBtn);
        }
        if (labels.get(BUTTON_DELETE_TEEZER) != null) {
            deleteBtn = new Button(context);
            deleteBtn.setText(labels.get(BUTTON_DELETE_TEEZER));
            deleteBtn.setTypeface(font);
            deleteBtn.setBackgroundColor(Color.RED);
            deleteBtn.setTextColor(Color.WHITE);
            deleteBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (data.getString("URL") != null) {
                        // The callback fires only from onArticleSaved, so the caller removes the
                        // teaser after the removal is recorded; a null callback skips that step.
                        ArticlesHandler.addArticleToRemovedList(data.getString("GUID"), new SaveArticleListener() {
                            @Override
                            public void onArticleSaved() {
                                if (callback != null) {
                                    callback.removeArticle();
                                }
                            }
                        });
                    }

                    dismiss();
                }
            });
            mOptionsContainer.addView(deleteBtn);
        }
    }

    public static interface DialogOptionsCallback {
        void removeArticle();
    }
}
