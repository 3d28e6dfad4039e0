package app.actionbar;

import java.util.Comparator;

/**
 * Orders by time; subtraction can overflow for values far apart in sign.
 */
public final class ByTimeComparator implements Comparator {

	@Override
	public final int compare(Object object, Object object2)
	{
		// Both arguments must be DayDeparture; any other type throws ClassCastException.
		RouteData.DayDeparture departure = (RouteData.DayDeparture)object;
		RouteData.DayDeparture departure2 = (RouteData.DayDeparture)object2;
		return departure.time - departure2.time;
	}

}
