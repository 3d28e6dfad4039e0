package app.actionbar;

import java.util.Comparator;

/**
 * Orders departures by departure time, earliest first; written with comparisons so large times
 * cannot overflow.
 */
public final class AscendingOrderComparator implements Comparator {

	@Override
	public final int compare(Object object, Object object2)
	{
		Schedule.Departure departure = (Schedule.Departure)object;
		Schedule.Departure departure2 = (Schedule.Departure)object2;

		int result;
		if (departure.departureTime > departure2.departureTime) {
			result = 1;
		} else {
			if (departure.departureTime == departure2.departureTime) {
				result = 0;
			} else {
				result = -1;
			}
		}
		return result;
	}

}
