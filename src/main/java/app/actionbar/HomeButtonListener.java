/*
 * Home button handler: unless the helper's activity already is a HomeActivity, it starts
 * HomeActivity with FLAG_ACTIVITY_CLEAR_TOP, which finishes activities above an existing
 * HomeActivity in the task instead of stacking a new copy.
 */
package app.actionbar;

import android.content.Intent;
import android.view.View;

import lt.meldevan.busai.HomeActivity;

public final class HomeButtonListener implements View.OnClickListener {

	public final ActionBarHelper helper;

	@Override
	public final void onClick(View view)
	{
		if (!(helper.activity instanceof HomeActivity)) {
			Intent intent = new Intent(helper.activity, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			helper.activity.startActivity(intent);
		}
	}

	public HomeButtonListener(ActionBarHelper helper) {
		this.helper = helper;
	}
}
