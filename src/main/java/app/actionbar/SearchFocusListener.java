/*
 * When the watched view gains focus, asks the input method service from the helper's activity to
 * show the soft keyboard for searchText with SHOW_IMPLICIT; losing focus does nothing, so the
 * keyboard is not hidden here.
 */
package app.actionbar;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class SearchFocusListener implements View.OnFocusChangeListener {

	public final EditText searchText;
	public final ActionBarHelper helper;

	public final void onFocusChange(View view, boolean hasFocus)
	{
		if (hasFocus) {
			((InputMethodManager)helper.activity.getSystemService(
				Context.INPUT_METHOD_SERVICE)).
				showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public SearchFocusListener(ActionBarHelper helper, EditText searchText) {
		this.helper = helper;
		this.searchText = searchText;
	}
}
