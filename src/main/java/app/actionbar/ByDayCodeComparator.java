/*
 * Orders RouteData.DayDeparture objects by dayCode compared as decimal strings, so the order is
 * textual: dayCode 10 sorts before 9 because '1' precedes '9'.
 */
package app.actionbar;

import java.util.Comparator;

public final class ByDayCodeComparator implements Comparator {

	@Override
	public final int compare(Object object, Object object2)
	{
		RouteData.DayDeparture departure = (RouteData.DayDeparture)object;
		RouteData.DayDeparture departure2 = (RouteData.DayDeparture)object2;
		return Integer.toString(departure.dayCode).compareToIgnoreCase(
			Integer.toString(departure2.dayCode));
	}

}
