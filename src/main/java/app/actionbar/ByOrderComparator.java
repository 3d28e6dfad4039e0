package app.actionbar;

import java.util.Comparator;

/**
 * Orders by the order field; subtraction can overflow for values far apart in sign.
 */
public final class ByOrderComparator implements Comparator {

	@Override
	public final int compare(Object object, Object object2)
	{
		Schedule.Departure2 departure = (Schedule.Departure2)object;
		Schedule.Departure2 departure2 = (Schedule.Departure2)object2;
		return departure.order - departure2.order;
	}

}
