/*
 * Shows a searchable list of stop names and opens the direction screen for the tapped stop.
 * onCreate puts an EditText into the action bar, hidden until the search button swaps it in for
 * the title block. It then opens the database and starts LoadStopsTask, which queries stops off
 * the UI thread. Back on the UI thread, the task binds the cursor to a SimpleCursorAdapter,
 * installs a StopFilterQueryProvider, and only then attaches SearchWatcher, so typing re-queries
 * through the adapter's filter. onDestroy detaches the watcher, cancels the task and closes the
 * cursor and database.
 */
package lt.meldevan.busai;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import lt.meldevan.busaivilnius.R;

import app.actionbar.ActionBarHelper;
import app.actionbar.SearchFocusListener;
import app.actionbar.TransitDatabase;

public class StopsActivity extends ListActivity {
    public final ActionBarHelper   actionBar        = new ActionBarHelper(this);
    public SimpleCursorAdapter     stopsAdapter;
    public EditText                searchEdit       = null;
    public RelativeLayout          titleBlock       = null;
    /**
     * Records which of searchEdit and titleBlock is showing; the search button's handler flips it
     * on each press.
     */
    public boolean                 searchVisible    = false;
    /**
     * Assigned by LoadStopsTask.doInBackground and read by onPostExecute and onPause.
     */
    public Cursor                  cursor;
    public TransitDatabase         db;
    public AsyncTask<Void, Void, Void> loadTask;
    public final StopsActivity.SearchWatcher searchWatcher = new StopsActivity.SearchWatcher();


    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeActivity.applyLanguage(this);
        setContentView(R.layout.actionbar_listview);
        getListView().setFastScrollEnabled(true);
        actionBar.setupTitle(getString(R.string.home_stops), true);
        // Search box is placed into the action bar, when there is one
        final ViewGroup actionBarView = actionBar.getActionBar();
        EditText searchBox;
        // Without an action bar view, searchEdit stays null. The search button handler, onDestroy
        // and onPostExecute all dereference it, so this screen relies on getActionBar
        // returning a view.
        if (actionBarView == null) {
            searchBox = null;
        } else {
            // A width of 0 with weight 1 makes the box fill whatever width the action bar's other
            // children leave free.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;
            searchBox = new EditText(actionBar.activity);
            searchBox.setHint(R.string.stop_search);
            searchBox.setInputType(InputType.TYPE_CLASS_TEXT);
            searchBox.setMaxLines(1);
            searchBox.setVisibility(View.GONE);
            // With a single-line text input, this shows a Done key on the keyboard instead of a
            // newline key.
            searchBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
            searchBox.setLayoutParams(params);
            searchBox.setOnFocusChangeListener(new SearchFocusListener(actionBar, searchBox));
            actionBarView.addView(searchBox);
        }
        searchEdit = searchBox;
        titleBlock = (RelativeLayout)findViewById(R.id.actionbar_textblock);
        actionBar.addActionButton(R.drawable.ic_title_search, R.string.home_stops, new View.OnClickListener() {
                public final void onClick(final View v) {
                    if(searchVisible) {
                        // The text is cleared before hiding, so once SearchWatcher is attached,
                        // the empty string is filtered and the full list comes back.
                        searchEdit.setText("");
                        searchEdit.setVisibility(View.GONE);
                        final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                        titleBlock.setVisibility(View.VISIBLE);
                        searchVisible = false;
                     } else {
                        titleBlock.setVisibility(View.GONE);
                        searchEdit.setVisibility(View.VISIBLE);
                        searchEdit.requestFocus();
                        searchVisible = true;
                     }
                }
            });
        db = new TransitDatabase(this);
        db.open();
        // Loading data from database
        loadTask = new LoadStopsTask().execute();
    }
    
    public final void onDestroy() {
      super.onDestroy();
      // Detaching first means no later text change can start a filter query after the database is
      // closed below.
      searchEdit.removeTextChangedListener(searchWatcher);
      // A load still pending is cancelled, so onPostExecute never runs on the closed database.
      loadTask.cancel(true);
      // The list's cursor, the first one or a filter's, is no longer managed after onPause.
      if (stopsAdapter != null) stopsAdapter.getCursor().close();
      db.close();
    }

    public final void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);
        // The row's text1 view holds the "name" column, as mapped in onPostExecute;
        // StopsDirectionActivity reads it back under the "stopName" key.
        final String stopName = ((TextView)v.findViewById(R.id.text1)).getText().toString();
        final Bundle bundle = new Bundle();
        bundle.putString("stopName", stopName);
        final Intent RoutesIntent = new Intent(this, StopsDirectionActivity.class);
        RoutesIntent.putExtras(bundle);
        startActivity(RoutesIntent);
    }
    
    /**
     * Filter stops in database
     */
    private final class SearchWatcher implements TextWatcher {
        public final void afterTextChanged(Editable s) { }
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        /**
         * Each change passes the whole current text. The adapter's Filter runs the query provider
         * off the UI thread and swaps the result in as the list's cursor.
         */
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            stopsAdapter.getFilter().filter(s.toString());
        }
      }

    public final void onPause() {
        super.onPause();
        // From here the activity no longer deactivates or requeries this cursor on its own
        // lifecycle changes.
        stopManagingCursor(cursor);
    }

    /**
     * Loads stop list in background thread and applies the adapter
     */
    public final class LoadStopsTask extends AsyncTask<Void, Void, Void> {
        public final StopsActivity stopsActivity = StopsActivity.this;
        @Override
        public final void onPreExecute() { }
        @Override
        public final Void doInBackground(Void... unused) {
            // Runs on a worker thread with an empty search string. The result is used only in
            // onPostExecute, which runs after this returns.
            cursor = db.searchStops("");
            return null;
        }
        @Override
        public final void onPostExecute(Void unused) {
            // Ties the cursor to the activity's lifecycle until onPause releases it.
            startManagingCursor(cursor);
            final String[] from = new String[] { "name" };
            final int[] to = new int[] { R.id.text1 };
            stopsAdapter = new SimpleCursorAdapter(StopsActivity.this, R.layout.stops_row, cursor, from, to);
            setListAdapter(stopsAdapter);
            // The provider is given this task, not the activity.
            stopsAdapter.setFilterQueryProvider(new StopFilterQueryProvider(this));
            // The watcher is attached only now because onTextChanged dereferences stopsAdapter,
            // which is null until the line above it runs.
            searchEdit.addTextChangedListener(searchWatcher); // add watcher to search box
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            final TextView empty = (TextView)findViewById(R.id.emptyText);
            // The not-found text is set and shown only once loading ends, together with hiding the
            // progress bar.
            empty.setText(R.string.stop_not_found);
            empty.setPadding(8, 8, 8, 8);
            empty.setVisibility(View.VISIBLE);
        }
    }

}
