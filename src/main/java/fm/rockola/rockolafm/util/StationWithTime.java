/*
 * Pairs a station id with its last update so a list of offline stations can be sorted.
 */
package fm.rockola.rockolafm.util;

import java.util.Date;

/**
 * An offline station with the time of its last update. Sorting puts the stalest station first,
 * ties broken by station id, so the renewal always picks the same one.
 */
public class StationWithTime implements Comparable<StationWithTime> {

	private final int stationId;
	private final Date lastUpdate;

	public StationWithTime(int stationId, Date lastUpdate) {
		this.stationId = stationId;
		this.lastUpdate = lastUpdate;
	}

	public int getStationId() {
		return stationId;
	}

	@Override
	public int compareTo(StationWithTime other) {
		// Dates compare by milliseconds, so lastUpdate must not be null. When two stations share a
		// date, station 2 sorts before station 4.
		int byDate = lastUpdate.compareTo(other.lastUpdate);
		return byDate != 0 ? byDate : Integer.compare(stationId, other.stationId);
	}

}
