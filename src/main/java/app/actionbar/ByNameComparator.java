package app.actionbar;

import java.util.Comparator;

/**
 * Compares numbers as text, so 10 sorts before 9.
 */
public final class ByNameComparator implements Comparator {

	@Override
	public final int compare(Object object, Object object2)
	{
		Schedule.Departure2 departure = (Schedule.Departure2)object;
		Schedule.Departure2 departure2 = (Schedule.Departure2)object2;
		return Integer.toString(departure.number).compareToIgnoreCase(
			Integer.toString(departure2.number));
	}

}
