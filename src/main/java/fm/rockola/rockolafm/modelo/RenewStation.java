/*
 * Collects songs to renew for one origin station. As in OfflineStation, equality and hashing use
 * only the origin station's id, so a list or set treats two instances for the same station as
 * equal.
 */
package fm.rockola.rockolafm.modelo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RenewStation implements Serializable
{
	private static final long serialVersionUID = 4797173934869553248L;

	private Station OriginStation;
	private List<Song> songs;

	public RenewStation(Station origin)
	{
		OriginStation = origin;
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

	/**
	 * The index is ignored; the result is always the origin station's id.
	 */
	public String getStationId(int index)
	{
		return this.OriginStation.getStationId();
	}

	private Station getOriginStation()
	{
		return OriginStation;
	}

	/**
	 * Casts without checking the type, so o must be a RenewStation whose origin station has a
	 * non-null id.
	 */
	public boolean equals(Object o)
	{
		RenewStation aux = (RenewStation) o;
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
}
