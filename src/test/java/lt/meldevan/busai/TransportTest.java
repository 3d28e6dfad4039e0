package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import lt.meldevan.busaivilnius.R;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {

	@Before
	public void setUp() {
		Screens.freshDatabase();
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	/** The rows of the tab for one transport type, laid out in the pager. */
	static ListView tab(TransportActivity a, int type) {
		for (int i = 0; i < a.pager.getChildCount(); i++) {
			ListView list = (ListView) a.pager.getChildAt(i).findViewById(android.R.id.list);
			if (list != null && ((TransportActivity.RouteNumAdapter) list.getAdapter()).transportType == type) {
				return list;
			}
		}
		throw new AssertionError("no tab " + type);
	}

	static String row(ListView list, int i, int[] colors) {
		View row = list.getChildAt(i);
		TextView num = (TextView) row.findViewById(R.id.RouteNum);
		ImageView icon = (ImageView) row.findViewById(R.id.lowfloor);
		int iconId = icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
		int c = num.getCurrentTextColor();
		return num.getText() + "/" + (c == colors[0] ? "trol" : c == colors[1] ? "bus" : "?") + "/"
				+ ((TextView) row.findViewById(R.id.RouteName)).getText() + "/"
				+ (iconId == R.drawable.lowfloor ? "lowfloor" : iconId == R.drawable.smallbus ? "smallbus" : "none");
	}

	@Test
	public void tabsListEachRouteOnceAndOpenItsVariants() {
		TransportActivity a = Screens.start(TransportActivity.class, null);
		String[] names = a.getResources().getStringArray(R.array.transport_list);
		int[] colors = a.getResources().getIntArray(R.array.transport_colors);
		assertEquals(2, a.pagerAdapter.getCount());
		assertEquals(names[0], a.pagerAdapter.getPageTitle(0));
		assertEquals(names[1], a.pagerAdapter.getPageTitle(1));
		ListView trol = tab(a, 0), bus = tab(a, 1);
		assertEquals(2, trol.getCount());
		assertEquals("2/trol/Stotis – Žirmūnai/lowfloor", row(trol, 0, colors));
		assertEquals("7/trol/Lukiškių aikštė – Antakalnis/none", row(trol, 1, colors));
		assertEquals(1, bus.getCount());
		assertEquals("10/bus/Stotis – Antakalnis\n* valid iki 2026-12-31/smallbus", row(bus, 0, colors));
		Spanned name = (Spanned) ((TextView) bus.getChildAt(0).findViewById(R.id.RouteName)).getText();
		ForegroundColorSpan[] red = name.getSpans(0, name.length(), ForegroundColorSpan.class);
		assertEquals(1, red.length);
		assertEquals(0xFFFF0000, red[0].getForegroundColor());
		assertEquals("* valid iki 2026-12-31", name.subSequence(name.getSpanStart(red[0]), name.getSpanEnd(red[0])).toString());

		bus.performItemClick(bus.getChildAt(0), 0, bus.getItemIdAtPosition(0));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(RouteTypeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("transportType", -1));
		assertEquals("10(iki 2026-12-31)", next.getStringExtra("routeNum"));
	}
}
