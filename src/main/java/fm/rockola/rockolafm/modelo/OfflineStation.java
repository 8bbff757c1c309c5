/*
 * Groups a station's songs for offline use, keyed by the origin station, together with an optional
 * mixed-station list and a volatile station id. Equality and hashing use only the origin station's
 * id, so two instances with different songs still count as the same station.
 */
package fm.rockola.rockolafm.modelo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OfflineStation implements Serializable
{
	private static final long serialVersionUID = 4797173934869553248L;

	/**
	 * String type codes, for example "4" for artist; they are separate from the type constants in
	 * Station.
	 */
	public static final String STATION_TYPE_SITE_USER = "1";
	public static final String STATION_TYPE_SITE_USER_FAVORITE = "0";
	public static final String STATION_TYPE_SITE = "2";
	public static final String STATION_TYPE_TAG = "3";
	public static final String STATION_TYPE_ARTIST = "4";
	public static final String STATION_TYPE_MOOD = "5";

	private Station OriginStation;
	private List<Song> songs;
	private List<Station> stations;
	private String VolatileStationId;
	private int sizeStation;

	/**
	 * The mix argument becomes the volatile station id. Both lists start empty, so addSong and
	 * addStation can be used at once.
	 */
	public OfflineStation(Station origin, String mix)
	{
		OriginStation = origin;
		VolatileStationId = mix;
		this.stations = new ArrayList<Station>();
		this.songs = new ArrayList<Song>();
	}

	public void addSong(Song song)
	{
		this.songs.add(song);
	}

	public List<Song> getSongs()
	{
		return songs;
	}

	public String getURLMedia(int index)
	{
		return this.songs.get(index).getMediaURL();
	}

	/**
	 * The index is ignored; every song shares the origin station's id as its folder.
	 */
	public String getFolder(int index)
	{
		return this.OriginStation.getStationId();
	}

	/**
	 * Returns the song id as a decimal string, so a song with id 42 gives "42". An index outside
	 * the list throws.
	 */
	public String getPath(int index)
	{
		return Integer.toString(this.songs.get(index).getId());
	}

	public int getSizeStation()
	{
		return sizeStation;
	}

	public void setSizeStation(int sizeStation)
	{
		this.sizeStation = sizeStation;
	}

	public String getVolatileStationId()
	{
		return VolatileStationId;
	}

	public void setVolatileStationId(String volatileStationId)
	{
		VolatileStationId = volatileStationId;
	}

	public void addStation(Station station)
	{
		this.stations.add(station);
	}

	public Station getOriginStation()
	{
		return OriginStation;
	}

	public void setOriginStation(Station originStation)
	{
		OriginStation = originStation;
	}

	public List<Station> getStations()
	{
		return stations;
	}

	public void setStations(List<Station> stations)
	{
		this.stations = stations;
	}

	/**
	 * Casts without checking the type, so o must be an OfflineStation, and both origin stations
	 * must have a non-null id.
	 */
	public boolean equals(Object o)
	{
		OfflineStation aux = (OfflineStation) o;
		return aux.getOriginStation().getStationId()
				.equals(this.getOriginStation().getStationId());
	}

	/**
	 * Matches equals: the origin station id's hash.
	 */
	public int hashCode()
	{
		return this.getOriginStation().getStationId().hashCode();
	}

	/**
	 * A linear scan that skips null entries and stops at the first song with a matching id.
	 */
	public boolean isIncludedSong(int song_id)
	{
		for (Song song : this.songs)
		{
			if (song != null && song.getId() == song_id)
				return true;
		}
		return false;
	}

}
