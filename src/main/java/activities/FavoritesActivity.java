/*
 * Lists the user's favorite articles and lets the user remove them one at a time or all at once.
 * initUI wires a delete-all button that, after a yes/no popup, clears ArticlesHandler's favorites
 * immediately. Single removals from the adapter are only collected in selectedItems and applied in
 * onPause, so an undo before leaving cancels them. onResume rebuilds the adapter from the current
 * list, switches between the list and the empty state, shows the delete button only when favorites
 * exist, and reports the screen.
 */
package activities;

import adapters.FavoritesAdapter;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import base.App;
import base.ArticlesHandler;

import com.jalnovan.foodApp.R;

import infra.AnalyticsAPI;

import java.util.ArrayList;

import listeners.IFavoriteButtonListener;
import listeners.IPopupListener;

import widgets.CustomTextView;

public class FavoritesActivity extends MMActivity {

	private ListView mListView;
	private ImageView deleteBtn;
	private FavoritesAdapter mMainAdapter;
	private LinearLayout emptyListContainer;
    private CustomTextView emptyListTitle;
	/**
	 * Article ids marked as removed but not yet deleted. An undo removes only the first matching
	 * occurrence.
	 */
	private ArrayList<String> selectedItems = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the base class signals an app restart, the UI is not built.
		if (mRestartApp) {
			return;
		}

		initUI();
	}

	private void initUI() {
		super.initUI(R.layout.favorites, false);
		mListView = (ListView) findViewById(R.id.favorites_list);
        deleteBtn = (ImageView) findViewById(R.id.deleteBtn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				String deleteMessage = App.sFavoritesProperties.getDeleteAllFavoritesText();

				// Only the OK button deletes every favorite and switches to the empty state;
				// Cancel does nothing.
				displayPopup(deleteMessage, POPUP_TYPE.YES_NO_POPUP, true, true, new IPopupListener() {
					@Override
					public void onOKButtonClicked() {
						ArticlesHandler.removeAllArticlesFromFavoriteList();
						emptyListContainer.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
						deleteBtn.setVisibility(View.GONE);
					}
					@Override
					public void onCancelButtonClicked() {
					}
				});
            }
        });

		emptyListContainer = (LinearLayout) findViewById(R.id.emptyListContainer);
        emptyListTitle = (CustomTextView) findViewById(R.id.emptyListTitle);
        emptyListTitle.setHebText("המתכונים שלי", "fonts/fbreformanarrowlight.ttf");

	}

	private void updateData() {
        // A null or empty favorites list shows the empty container instead of the list.
        if (ArticlesHandler.getFavoritesList() != null && ArticlesHandler.getFavoritesList().size() > 0) {
            // A new adapter is built on each refresh, so removals applied in onPause show up after
            // the next resume.
            mMainAdapter = new FavoritesAdapter(this, ArticlesHandler.getFavoritesList(), new IFavoriteButtonListener() {
				@Override
				public void onRemove(String articleId) {
					selectedItems.add(articleId);
				}
				@Override
				public void onUndoRemove(String articleId) {
					selectedItems.remove(articleId);
				}
			});
            mListView.setAdapter(mMainAdapter);
            mListView.setVisibility(View.VISIBLE);
            emptyListContainer.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.GONE);
            emptyListContainer.setVisibility(View.VISIBLE);
        }
	}

	@Override
	public void onResume() {
		super.onResume();

		if (isFinishing()) {
			return;
		}

        // While the base-class mShouldLoadData flag is false, this resume only sets it again and
        // skips the refresh, tracking and button update.
        if (!mShouldLoadData) {
            mShouldLoadData = true;
            return;
        }

		updateData();

		mAnalyticsAPI.trackScreen(this, "Homepage", null,
				"Partner=LastUpdate");

		AnalyticsAPI.mReportToAnalytics = true;

        reportMetrics();

		// The delete button is shown only when at least one favorite exists.
		if(deleteBtn != null && ArticlesHandler.getFavoritesList() != null && ArticlesHandler.getFavoritesList().size() > 0 ){
			deleteBtn.setVisibility(View.VISIBLE);
		}else{
			deleteBtn.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pending removals are committed on pause, and the list is then cleared so the same ids
		// are not applied twice.
		for(int i=0; i<selectedItems.size(); i++){
			ArticlesHandler.removeArticleFromFavoriteList(selectedItems.get(i));
		}
		selectedItems.clear();
	}
}
