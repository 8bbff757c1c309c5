/*
 * Groups a list of stations with the station they came from, an id and an int skipAlert, and saves
 * or loads that group in SharedPreferences under one suffix chosen by the caller. Saving writes
 * its own two keys, then hands the origin station to Station.saveStation with the same suffix.
 * Loading mirrors this through Station.loadStation. The stations list is not persisted and comes
 * back empty.
 */
package fm.rockola.rockolafm.modelo;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VolatileStation implements Serializable{
	
	private static final long serialVersionUID = 4797174444579653248L;

	private List<Station> stations;
	private Station originStation;
	private String volatileStationId;
	private int skipAlert;
	
	public VolatileStation(List<Station> stations, Station originStation,String volatileStationId, int skipAlert){
		this.stations = stations;
		this.originStation = originStation;
		this.volatileStationId = volatileStationId;
		this.skipAlert = skipAlert;
	}

	public List<Station> getStations() {
		return stations;
	}

	public void setStations(List<Station> stations) {
		this.stations = stations;
	}

	public Station getOriginStation() {
		return originStation;
	}

	public void setOriginStation(Station originStation) {
		this.originStation = originStation;
	}

	public String getVolatileStationId() {
		return volatileStationId;
	}

	public void setVolatileStationId(String volatileStationId) {
		this.volatileStationId = volatileStationId;
	}

	public int getSkipAlert() {
		return skipAlert;
	}

	public void setSkipAlert(int skipAlert) {
		this.skipAlert = skipAlert;
	}

    /**
     * A null station is ignored, but a non-null one must have a non-null origin, because
     * Station.saveStation calls the origin's getters directly.
     */
    public static void saveVoltaileStation(SharedPreferences.Editor editor, VolatileStation station, String valueStation) {

        if (station!=null){

            editor.putString("volatileStationId;"+valueStation, station.getVolatileStationId());
            editor.putInt("skipAlert;"+valueStation,station.getSkipAlert());
            // The origin's keys share this suffix, but their prefixes differ from
            // volatileStationId and skipAlert, so no keys overlap. Station.saveStation commits
            // this same editor, so the commit below has nothing left to write.
            Station.saveStation(editor,station.getOriginStation(),valueStation);
            editor.commit();
        }

    }

    public static VolatileStation loadVoltaileStation(SharedPreferences settings, String valueStation){
        String volatileStationId = settings.getString("volatileStationId;"+valueStation, "");
        int skipAlert = settings.getInt("skipAlert;"+valueStation, 0);

        // Reads the origin with the same suffix. If the origin was never saved, a Station with
        // empty fields comes back rather than null.
        Station station = Station.loadStation(settings, valueStation);

        VolatileStation retorno = new VolatileStation(new ArrayList<Station>(), station, volatileStationId, skipAlert);

        return retorno;
    }

}
