/*
 * Steps an integer state through the values 1, 2, 3, 4 and 999, using a QueryState for its label
 * and direction plus two item lists. All of the work runs in the constructor; on a new instance
 * state starts null, so the constructor sets state to 1 and copies query.label into title. The
 * other branches move between states depending on whether items is empty and on whether direction
 * is 1 or -1, negating direction on the 1-to-2 and 2-to-999 steps.
 */
package app.actionbar;

import java.util.ArrayList;

public final class RouteSequencer {

	public final class Item {
		
	}
	
	public String title;
	public ArrayList<Item> items;
	public ArrayList<Item> pendingItems;
	public Integer state;
	
	public RouteSequencer(QueryState query) {
		if (state != null) {
			// From -1 it moves to 1 and, when there are no items, hands title back through
			// query.label.
			if (state == -1) {
				state = 1;
				if (items.size() <= 0) {
					query.label = title;
					return;
				}
			}
			if ((state == 1) && (items.size() <= 0)) {
				state = 2;
				query.direction = -query.direction;
				return;
			}
			if ((state == 2) && (items.size() > 0)) {
				state = 999;
				query.direction = -query.direction;
				for (int i = 0; i < items.size(); i++) {
					if (query.direction == 1) {
						if (i != 0) {
							items.get(i);
						} else {
							items.get(i);
						}
					}
					if (query.direction == -1) {
						if (i != 0) {
							items.get(i);
						} else {
							items.get(i);
						}
					}
				}
				return;
			}
		} else {
			state = 1;
			title = query.label;
			return;
		}

		if (state == 1) {
			Integer selected = null;
			for (int i = 0; i < items.size(); i++) {
				items.get(i);
				if (query.direction == 1) {
					if (selected != null) {
						int selectedValue = selected;
						items.get(i);
						if (selectedValue < 0) {
							items.get(i);
							selected = 0;
						}
					} else {
						items.get(i);
						selected = 0;
					}
				}
				if (query.direction == -1) {
					if (selected != null) {
						int selectedValue = selected;
						items.get(i);
						if (selectedValue <= 0) {
							continue;
						}
					}
					items.get(i);
					selected = 0;
				}
			}

			state = 3;
			// pendingItems becomes the same list object as items, not a copy, so the clear below
			// empties items as well.
			pendingItems = items;
			if (selected != null) {
				return;
			}
			pendingItems.clear();
		}
		if (state == 3) {
			items.addAll(pendingItems);
			if (items.size() == 1)
			{
				items.get(0);
				throw new NullPointerException();
			}
			if (pendingItems.size() >= items.size()) {
				int iCounter;
				for (iCounter = 1; iCounter < items.size(); iCounter++) {
					if (query.direction == 1) {
						items.get(iCounter);
						items.get(0);
					}
					if (query.direction == -1) {
						items.get(iCounter);
						items.get(0);
					}
				}
				if (iCounter < items.size()) {
					state = 4;
					pendingItems = items;
					items.get(1);
					return;
				}
			}
		}
		if (state == 4) {
			items.addAll(pendingItems);
		}
	}
}
