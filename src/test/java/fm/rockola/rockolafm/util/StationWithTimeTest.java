/*
 * Builds three stations, two of them tied on their date, sorts them with Collections.sort and
 * checks the resulting order by station id.
 */
package fm.rockola.rockolafm.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** The renewal takes the first station of this order: the stalest, ties by id. */
public class StationWithTimeTest {

	@Test
	public void theStalestStationComesFirstAndTiesGoByStationId() {
		List<StationWithTime> stations = new ArrayList<StationWithTime>();
		stations.add(new StationWithTime(7, new Date(3000)));
		stations.add(new StationWithTime(9, new Date(1000)));
		stations.add(new StationWithTime(4, new Date(1000)));
		// 9 and 4 share time 1000, so both come before 7 at 3000, and 4 precedes 9 on the tie.
		Collections.sort(stations);
		assertEquals(4, stations.get(0).getStationId());
		assertEquals(9, stations.get(1).getStationId());
		assertEquals(7, stations.get(2).getStationId());
	}

}
