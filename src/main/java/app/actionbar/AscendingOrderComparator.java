/*
 * Orders RouteData.Departure objects by ascending time, returning -1, 0 or 1 from comparisons
 * rather than a difference, so it cannot overflow; times 5 and 9 give -1.
 */
package app.actionbar;

import java.util.Comparator;

public final class AscendingOrderComparator implements Comparator {

	@Override
	public final int compare(Object object, Object object2)
	{
		RouteData.Departure departure = (RouteData.Departure)object;
		RouteData.Departure departure2 = (RouteData.Departure)object2;

		int result;
		if (departure.time > departure2.time) {
			result = 1;
		} else {
			if (departure.time == departure2.time) {
				result = 0;
			} else {
				result = -1;
			}
		}
		return result;
	}

}
