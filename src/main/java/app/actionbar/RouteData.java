package app.actionbar;

import android.content.Context;
import android.database.MatrixCursor;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;

import lt.meldevan.busaivilnius.R;

/**
 * Builds one cursor of hour rows per day code, for one stop, from a single comma-separated
 * timetable string, and keeps the day codes in order in dayCodes.
 */
public final class RouteData {
	
	// Inner classes
	
	public static final class DayDeparture {
		
		public int time;
		public int dayCode;
		public int direction;
		public int flag;
		
	}
	
	public static final class Departure {
		
		public final int time;
		public final int routeIndex;
		
		public Departure(int time, int routeIndex) {
			
			this.time = time;
			this.routeIndex = routeIndex;
			
		}
		
	}
	
	public static final class ParsedTimes {
		
		public final ArrayList dayCodes = new ArrayList();
		public final ArrayList times = new ArrayList();
		public final ArrayList types = new ArrayList();
		public final ArrayList starts = new ArrayList();
		public final ArrayList ends = new ArrayList();
		public final ArrayList offsets = new ArrayList();
		public final ArrayList extras = new ArrayList();
		
	}
	
	public final HashMap<Integer, MatrixCursor> cursors = new HashMap<Integer, MatrixCursor>();
	public final ArrayList dayCodes = new ArrayList();
	public final SparseArray<String> nextDepartures = new SparseArray<String>();
	public final int stopIndex;
	public TransitDatabase database;
	public final ParsedTimes timetable;
	public final Context context;
	
	// Constructors
	
	public RouteData(String times, int stopIndex, Context c) {
		
		this.context = c;
		this.stopIndex = stopIndex;
		
		timetable = parseTimetable(times);
		
		// Split up data
		
		final ArrayList tripDays = timetable.dayCodes;
		final ArrayList tripTimes = this.timetable.times;
		final ArrayList types = this.timetable.types;
		
		// Rows read times from index stopIndex*tripDays.size() on, pairing entry i+switchPoint with
		// trip i's day code. tripDays must not be empty, and times must hold at least
		// switchPoint+tripDays.size() entries, or get throws.
		int switchPoint = stopIndex*tripDays.size();
		int i = 0;
		
		int sTime = (int)tripTimes.get(switchPoint);
		
		int prevId = (int)tripDays.get(0);
		dayCodes.add(prevId);
		
		// Seeding prevHour and prevId from the first entry makes the first pass append instead of
		// emitting an empty row.
		int prevHour = sTime/60;
		int hour, min;
		String mins = "", absMins;
		
		// Store data in cursors
		
		String[] from = {"_id", "hour", "minutes"};
		MatrixCursor mc = new MatrixCursor(from);
		
		while (i < tripDays.size()) {
			
			int id = (int)tripDays.get(i);
			int j = i+switchPoint;
			hour = ((int)tripTimes.get(j))/60;
			min = ((int)tripTimes.get(j))%60;
			
			absMins = " ";
			
			// Type 1 minutes are wrapped in '#', so minute 5 becomes " #05#"; other minutes become
			// " 05".
			if ((int)types.get(i) == 1) {
				absMins += "#";
				if (min < 10) {
					absMins += "0";
				}
				absMins += min + "#";
			}
			else {
				if (min < 10) {
					absMins += "0";
				}
				absMins += min;
			}
			
			// Minutes of the same day code and hour collect into one row; a new hour or day code
			// flushes the pending row.
			if (hour == prevHour && id == prevId) {
				mins += absMins;
			}
			else {
				// Row _id is the index of the first entry past the row. The hour is taken mod 24,
				// so 25 shows as 1.
				mc.newRow()
						.add(j).add(prevHour%24).add(mins);
				
				// A day code whose trips are not contiguous gets a new cursor that replaces the
				// earlier one, and appears twice in dayCodes.
				if (id != prevId) {
					dayCodes.add(id);
					cursors.put(prevId, mc);
					mc = new MatrixCursor(from);
				}
				
				mins = absMins;
			}
			prevHour = hour;
			prevId = id;
			i++;
		}
		
		// Flush the last pending row, or the final day code loses its last hour.
		mc.newRow()
				.add(i+switchPoint).add(prevHour%24).add(mins);
		
		cursors.put(prevId, mc);
		
	}
	
	// Functions
	
	public final ParsedTimes parseTimetable(String times) {
		
		final ParsedTimes data = new ParsedTimes();
		
		// Split up data
		
		final String[] raw = times.split(",", -1);
		final int rawLength = raw.length;
		
		int i, j, k, end, currentLength, currentMin, type;
		String current;
		
		// Timetable
		
		final String city = context.getResources().getString(R.string.city_filename);
		
		// The city resource selects the format: packed minutes in the first field, or one plain
		// field per minute.
		if (city.equals("vilnius") || city.equals("klaipeda")) {
			
			// Packed minutes in the first field
			
			current = raw[0];
			currentLength = current.length();
			int shift = 0;
			int result = 0;
			
			int b;
			
			final ArrayList charge = new ArrayList();
			
			for (i = 0; i < currentLength;) {
				
				do {
					j = i++;
					
					// Each char minus 63 gives 5 data bits, low bits first. A value of 0x20 or
					// more means another char follows, so 'A' gives 2 and ends the value.
					b = Character.codePointAt(current, j)-63;
					result |= (b & 0x1f) << shift;
					shift += 5;
					
				} while (b >= 0x20);
				
				// The lowest bit is the sign: 2 decodes to 1 and 3 to -2.
				charge.add(""+((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
				
				shift = 0;
				result = 0;
				
			}
			
			// Split decoded values into types and cumulative minutes
			
			final int timeLength = charge.size();
			
			currentMin = 240;
			int prevDiff = 10;
			int currentDiff = 0;
			
			j = 0;
			i = -1;
			
			while (++i < timeLength) {
				
				currentDiff = Integer.parseInt((String)charge.get(i));
				// Only the lowest of the three flag bits sets the type. The value shifted right by
				// 3 is the delta.
				if ((currentDiff & 1) != 0) {
					type = 1;
				}
				else if ((currentDiff & 2) != 0) {
					type = 2;
				}
				else if ((currentDiff & 4) != 0) {
					type = 4;
				}
				else {
					type = 0;
				}
				data.types.add(type);
				currentDiff >>= 3;
				// The first delta offsets from 240; later deltas change the step, which starts at
				// 10. Deltas 0, 0, 2 give 240, 250, 262.
				if (i != 0) {
					prevDiff += currentDiff;
					currentMin += prevDiff;
				}
				else {
					currentMin += currentDiff;
				}
				data.times.add(j++, currentMin);
			}
			
			i = data.types.size();
			
			while (--i >= 0) {
				if ((int)data.types.get(i) < 0) {
					data.types.set(i, 0);
				}
			}
			
			// Next section starts after the separator field
			i = 1;
			
		}
		else {
			currentMin = 0;
			j = 0;
			i = -1;
			while (++i < rawLength) {
				
				current = raw[i];
				// An empty field ends the first trip, and i stays on it.
				if (current.length() < 1) {
					break;
				}
				
				type = 0;
				// '-' then '0' sets type 1, and "-00" type 2. '+' sets type 1, or type 2 when '0'
				// follows unless the field is "+0", and is stripped before parsing.
				switch (current.charAt(0)) {
					case '-':
						if (current.charAt(1) == '0') {
							type = 1;
							if (current.length() > 2 && current.charAt(2) == '0') {
								type = 2;
							}
						}
						break;
					case '+':
						type = 1;
						if (current.charAt(1) == '0' && !current.equals("+0")) {
							type = 2;
						}
						current = current.substring(1);
						break;
				}
				data.types.add(type);
				
				// Fields are deltas, so 300, 10, 15 give 300, 310, 325.
				currentMin += Integer.parseInt(current);
				data.times.add(j, currentMin);
				
				j++;
				
			}
			
		}
		
		// Starting minutes
		
		end = rawLength;
		k = 0;
		
		// Values come as value,count pairs, so "30,2" adds 30 twice. An empty count fills the rest
		// up to j, the first trip's entry count, and ends the section.
		while (++i < end) {
			
			current = raw[i];
			
			i++;
			
			if (raw[i].length() < 1) {
				// Empty count: fill the remaining stops and end the section
				currentLength = j - k;
				end = 0;
			}
			else {
				currentLength = Integer.parseInt(raw[i]);
			}
			
			while (--currentLength > -1) {
				data.starts.add(k, Integer.parseInt(current));
				k++;
			}
			
		}
		
		// The failed loop test moved i one field too far; step back so the next section's ++i
		// lands right.
		i--;
		
		// Ending minutes
		
		end = rawLength;
		k = 0;
		
		while (++i < end) {
			
			current = raw[i];
			
			i++;
			
			if (raw[i].length() < 1) {
				currentLength = j - k;
				end = 0;
			}
			else {
				currentLength = Integer.parseInt(raw[i]);
			}
			
			while (--currentLength > -1) {
				data.ends.add(k, Integer.parseInt(current));
				k++;
			}
		}
		
		i--;
		
		// Stop IDs
		
		end = rawLength;
		k = 0;
		
		while (++i < end) {
			
			current = raw[i];
			
			i++;
			
			if (raw[i].length() < 1) {
				currentLength = j - k;
				end = 0;
			}
			else {
				currentLength = Integer.parseInt(raw[i]);
			}
			
			while (--currentLength > -1) {
				data.dayCodes.add(k, Integer.parseInt(current));
				k++;
			}
			
		}
		
		// Only vilnius2 carries offsets and extras, each running until an empty field.
		if (city.equals("vilnius2")) {
			
			// Offsets
			
			i--;
			
			k = 0;
			// Offsets after the first add to the previous one, so 5, 3 give 5, 8.
			for (int prevOffset = 0; ++i < rawLength && raw[i].length() >= 1;) {
				currentMin = Integer.parseInt(raw[i]);
				if (k > 0) {
					currentMin += prevOffset;
				}
				prevOffset = currentMin;
				data.offsets.add(k, prevOffset);
				k++;
			}
			
			// Extra
			
			k = 0;
			for (; ++i < rawLength && raw[i].length() >= 1;) {
				data.extras.add(k, Integer.parseInt(raw[i]));
				k++;
			}
			
			i++;
			
		}
		
		i--;
		
		// Times
		
		int position = j;
		// j is the number of entries per trip; generated times append after the first trip.
		int currentLoop = j;
		int prevMin = 5;
		int loop;
		String gap;
		
		while (++i < rawLength) {
			
			gap = raw[i].length() < 1
					? "0"
					: raw[i];
			
			// Gaps are stored plus 5. The first gap in a trip sets the offset, and later gaps
			// change it by gap-5.
			prevMin += Integer.parseInt(gap) - 5;
			
			i++;
			
			// A count splits the trip: only that many stops take this offset, and the rest wait
			// for the next pair.
			if (raw.length > i && raw[i].length() > 0) {
				currentMin = Integer.parseInt(raw[i]);
				loop = currentLoop - currentMin;
				currentLoop = currentMin;
			}
			else {
				loop = 0;
			}
			
			// Each time is the same stop of the previous trip plus the offset
			while (--currentLoop > -1) {
				// With j=3, a previous trip of 300, 310, 320 and an offset of 15 gives 315, 325,
				// 335.
				currentMin = (int)data.times.get(position - j) + prevMin;
				data.times.add(position++, currentMin);
			}
			
			if (loop > 0) {
				// The rest of the trip follows in the next pair
				currentLoop = loop;
			}
			else {
				// Trip complete, start the next one
				currentLoop = j;
				prevMin = 5;
			}
		}
		
		return data;
		
	}
	
}
