/*
 * Fills the view with id actionbar_compat in the given activity with a home button, a title block,
 * a subtitle and icon buttons, one of which toggles a favorites row in a TransitDatabase. Each
 * method that builds views looks the bar up through getActionBar and returns without change when
 * the activity has no such view. Views are appended with addView, so the order of calls sets the
 * order of children. setSubtitle needs setupTitle to have run first with a non-empty title,
 * because it adds into the text block and anchors below the title view that setupTitle creates.
 */
package app.actionbar;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import lt.meldevan.busai.FavoritesActivity;
import lt.meldevan.busai.util.ScrollingTextView;
import lt.meldevan.busaivilnius.R;

public final class ActionBarHelper {

	/**
	 * Activity whose layout holds the bar; it is also the Context for every view built here and is
	 * read by HomeButtonListener and SearchFocusListener.
	 */
	public final Activity activity;

	public final void addActionButton(int iconRes, int descriptionRes, View.OnClickListener listener) {
		ViewGroup actionBar = getActionBar();
		if (actionBar == null) {
			return; // nothing to do.
		}
		Context context = activity;

		ImageView separator;
		ImageButton button;
		separator = new ImageView(context, null, R.attr.actionbarCompatSeparatorStyle);
		separator.setLayoutParams(
				new ViewGroup.LayoutParams(
						R.dimen.actionbar_separator_width,
						ViewGroup.LayoutParams.MATCH_PARENT));
		final Resources resources = context.getResources();

		button = new ImageButton(context, null, R.attr.actionbarCompatButtonStyle);
		// Width equals the bar height, so each button is as wide as the bar is tall.
		final int buttonWidth = (int) context.getResources()
				.getDimension(R.dimen.actionbar_height);
		button.setLayoutParams(
				new ViewGroup.LayoutParams(
						buttonWidth,
						ViewGroup.LayoutParams.MATCH_PARENT));
		button.setImageDrawable(resources.getDrawable(iconRes));
		// CENTER draws the icon at its own size in the middle of the button instead of stretching
		// it.
		button.setScaleType(ImageView.ScaleType.CENTER);
		// The description string is what accessibility services announce for an icon that has no
		// text.
		button.setContentDescription(
			context.getString(descriptionRes));
		button.setOnClickListener(listener);

		actionBar.addView(button);
	}

	/**
	 * Adds a star button whose starting icon shows whether uri already has a favorites row.
	 */
	public final void addFavoriteButton(TransitDatabase database, int category, String uri)
	{
		boolean isFavorite = false;

		// The lookup matches on uri alone, so a row for that uri under any category counts as a
		// favorite.
		Cursor cursor = database.database.query(
			"tbl_favorites",
			new String[] { "_id" },
			"uri=?",
			new String[] { uri },
			null, null, null);

		// Any count above zero, duplicates included, marks it favorite; the cursor is closed
		// before the button is built.
		isFavorite = cursor.getCount() > 0;
		cursor.close();

		// The listener gets the same starting state, so icon and listener agree until the first
		// click flips both.
		addActionButton(
			isFavorite ? R.drawable.ic_title_star_sel : R.drawable.ic_title_star,
			R.string.home_favorites,
			new FavoriteToggleListener(isFavorite, database, category, uri));
	}

	public final ViewGroup getActionBar()
	{
		return (ViewGroup)activity.findViewById(R.id.actionbar_compat);
	}

	public final void setupTitle(String title, boolean setupHome)
	{
		ViewGroup actionBar = getActionBar();
		if (actionBar == null) {
			return;
		}

		Context context = activity;

		ImageView separator;
		ImageButton button;
		RelativeLayout layout;

		TextView text;
		// Width 0 with weight 1 lets the title block take whatever width the other children of the
		// bar leave over.
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		linearParams.weight = 1.0f;
		int buttonWidth;
		final View.OnClickListener homeButtonListener = new HomeButtonListener(this);

		// When requested, the home button is appended before the title block, so it comes first
		// among the children this call adds.
		if (setupHome) {
			ViewGroup homeActionBar = getActionBar();
			if (homeActionBar != null) {
				separator = new ImageView(context, null, R.attr.actionbarCompatSeparatorStyle);
				separator.setLayoutParams(
						new ViewGroup.LayoutParams(
								R.dimen.actionbar_separator_width,
								ViewGroup.LayoutParams.MATCH_PARENT));

				button = new ImageButton(context, null, R.attr.actionbarCompatButtonStyle);
				buttonWidth = (int) context.getResources()
						.getDimension(R.dimen.actionbar_height);
				button.setLayoutParams(
						new ViewGroup.LayoutParams(
								buttonWidth,
								ViewGroup.LayoutParams.MATCH_PARENT));
				button.setImageResource(R.drawable.ic_title_home);
				button.setScaleType(ImageView.ScaleType.CENTER);
				button.setContentDescription(
					context.getResources().getString(R.string.description_home));
				// The HomeButtonListener holds this helper so it can reach the activity when
				// tapped.
				button.setOnClickListener(homeButtonListener);
				homeActionBar.addView(button);
			}
		}

		// An empty title skips the whole text block, leaving no actionbar_textblock for
		// setSubtitle to find.
		if (!title.equals("")) {
			layout = new RelativeLayout(context);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			// These ids are how setSubtitle later finds the block and places the subtitle under
			// the title.
			layout.setId(R.id.actionbar_textblock);
			layout.setLayoutParams(linearParams);

			text = new ScrollingTextView(context, null, R.attr.actionbarCompatTextStyle);
			text.setId(R.id.actionbar_title);
			text.setText(title);
			layout.addView(text);
			actionBar.addView(layout);
		}
	}

	public final void setSubtitle(String text)
	{
		ViewGroup view = getActionBar();
		if (view == null) {
			return; // nothing to do
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The BELOW rule on the title id stacks the subtitle under the title inside the
		// RelativeLayout.
		params.addRule(RelativeLayout.BELOW, R.id.actionbar_title);

		TextView subText;
		// If setupTitle did not create the text block, this lookup yields null and the addView
		// below throws NullPointerException.
		view = (RelativeLayout)view.findViewById(R.id.actionbar_textblock);
		subText = new ScrollingTextView(activity, null, R.attr.actionbarCompatSubTextStyle);
		subText.setLayoutParams(params);
		subText.setText(text);

		view.addView(subText);
	}

	/**
	 * Click handler for the favorite star; favorite records whether a row exists and flips on
	 * every click.
	 */
	public static final class FavoriteToggleListener implements View.OnClickListener {

		public boolean favorite;
		public final int category;
		public final String uri;
		public final TransitDatabase database;

		@Override
		public final void onClick(View view)
		{
			final ImageButton button = (ImageButton)view;

			if (favorite) {
				// Deletes every row with this category and uri, so duplicate rows all go in one
				// click.
				database.database.delete(
					"tbl_favorites",
					"cat=? AND uri=?",
					new String[] { "" + category, uri });

				favorite = false;
				button.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_title_star));

				int messageId = R.string.removed_from_favorites;
				// Category 0 uses the route message, 1 the timetable message, and any other value
				// keeps the generic one.
				switch (category) {
				case 0:
					messageId = R.string.route_removed_from_favorites;
					break;
				case 1:
					messageId = R.string.timetable_removed_from_favorites;
					break;
				}
				Toast.makeText(view.getContext(), messageId, Toast.LENGTH_SHORT).show();
			} else {
				ContentValues values = new ContentValues();
				values.put("cat", Integer.valueOf(category));
				values.put("uri", uri);
				database.database.insert("tbl_favorites", null, values);
				favorite = true;
				button.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_title_star_sel));

				int messageId = R.string.added_to_favorites;
				switch (category) {
				case 0:
					messageId = R.string.route_added_to_favorites;
					break;
				case 1:
					messageId = R.string.timetable_added_to_favorites;
					break;
				}
				Toast.makeText(view.getContext(), messageId, Toast.LENGTH_SHORT).show();
			}
			// The static flag is raised after both adding and removing, for FavoritesActivity to
			// read.
			FavoritesActivity.needsReload = true;
		}

		public FavoriteToggleListener(boolean favorite, TransitDatabase database, int category, String uri)
		{
			this.database = database;
			this.category = category;
			this.uri = uri;
			this.favorite = favorite;
		}
	};

	public ActionBarHelper(Activity activity) {
		this.activity = activity;
	}
}
