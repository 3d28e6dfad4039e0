package app.actionbar;

import java.util.Comparator;

/**
 * Orders by time; subtraction can overflow for values far apart in sign.
 */
public final class ByOrderComparator implements Comparator {

	@Override
	public final int compare(Object object, Object object2)
	{
		RouteData.Departure2 departure = (RouteData.Departure2)object;
		RouteData.Departure2 departure2 = (RouteData.Departure2)object2;
		return departure.time - departure2.time;
	}

}
