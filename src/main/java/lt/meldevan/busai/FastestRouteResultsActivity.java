package lt.meldevan.busai;

import android.app.Activity;
import android.os.Bundle;

import app.actionbar.QueryState;
import app.actionbar.RouteSequencer;

public class FastestRouteResultsActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QueryState queryState = new QueryState();
		Bundle extras = getIntent().getExtras();
		extras.getString("start_stops");
		extras.getString("finish_stops");
		// The spinner's selected text must parse as an integer, or parseInt throws.
		queryState.direction = Integer.parseInt(extras.getString("reverse"));
		extras.getString("date");
		extras.getInt("weekday");
		extras.getInt("start_time");
		RouteSequencer sequencer = new RouteSequencer(queryState);
	}
}
