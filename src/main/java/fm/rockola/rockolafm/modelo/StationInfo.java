/*
 * Holds a detail view of a station with numeric ids and a creation date, and stores it in
 * SharedPreferences under keys named field, semicolon, then a suffix chosen by the caller.
 * saveStation writes the fields, and loadStation rebuilds an instance from them, using defaults
 * for missing keys. Transform builds an instance from an in-memory Station instead. The
 * related-station list is never persisted: loading yields an empty list, and transforming yields
 * null.
 */
package fm.rockola.rockolafm.modelo;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StationInfo implements Serializable{
	private static final long serialVersionUID = 358356358357492L;
	private String creationDate;
	private List<Station> relatedStation;
	private String imageRelativePath;
	private String description;
	private boolean isFavorite;
	private String name;
	private boolean isOwner;
	/**
	 * Unlike in Station, the ids here are ints; Transform parses them from Station's strings.
	 */
	private int stationId;
	private int stationTypeId;
	private String urlName;
	private int numFavoriteUsers;
	private int numComments;
	private int numReproductions;
	private String sponsor;

	public StationInfo(String creationDate, List<Station> relatedStation,
			String imageRelativePath, String description, boolean isFavorite,
			String name, boolean isOwner, int stationId, int stationTypeId,
			String urlName, int numFavoriteUsers, int numComments,
			int numReproductions, String sponsor) {

		this.creationDate = creationDate;
		this.relatedStation = relatedStation;
		this.imageRelativePath = imageRelativePath;
		this.description = description;
		this.isFavorite = isFavorite;
		this.name = name;
		this.isOwner = isOwner;
		this.stationId = stationId;
		this.stationTypeId = stationTypeId;
		this.urlName = urlName;
		this.numFavoriteUsers = numFavoriteUsers;
		this.numComments = numComments;
		this.numReproductions = numReproductions;
		this.sponsor = sponsor;
	}

    public String getSponsor() {
        return sponsor;
    }

    public void setSponsor(String sponsor) {
        this.sponsor = sponsor;
    }

    public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public List<Station> getRelatedStation() {
		return relatedStation;
	}

	public void setRelatedStation(List<Station> relatedStation) {
		this.relatedStation = relatedStation;
	}

	public String getImageRelativePath() {
		return imageRelativePath;
	}

	public void setImageRelativePath(String imageRelativePath) {
		this.imageRelativePath = imageRelativePath;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isOwner() {
		return isOwner;
	}

	public void setOwner(boolean isOwner) {
		this.isOwner = isOwner;
	}

	public int getStationId() {
		return stationId;
	}

	public void setStationId(int stationId) {
		this.stationId = stationId;
	}

	public int getStationTypeId() {
		return stationTypeId;
	}

	public void setStationTypeId(int stationTypeId) {
		this.stationTypeId = stationTypeId;
	}

	public String getUrlName() {
		return urlName;
	}

	public void setUrlName(String urlName) {
		this.urlName = urlName;
	}

	public int getNumFavoriteUsers() {
		return numFavoriteUsers;
	}

	public void setNumFavoriteUsers(int numFavoriteUsers) {
		this.numFavoriteUsers = numFavoriteUsers;
	}

	public int getNumComments() {
		return numComments;
	}

	public void setNumComments(int numComments) {
		this.numComments = numComments;
	}

	public int getNumReproductions() {
		return numReproductions;
	}

	public void setNumReproductions(int numReproductions) {
		this.numReproductions = numReproductions;
	}

	/**
	 * Does nothing for a null station. Otherwise it writes 13 keys, with stationId and
	 * stationTypeId stored as ints under the same key names that Station.saveStation fills with
	 * strings, so the two must not share a suffix.
	 */
	public static void saveStation(SharedPreferences.Editor editor, StationInfo station, String valueStation) {

        if (station!=null){

            editor.putInt("stationId;"+valueStation, station.getStationId());
            editor.putInt("stationTypeId;"+valueStation,station.getStationTypeId());
            editor.putString("creationDate;"+valueStation, station.getCreationDate());
            editor.putString("imageRelativePath;"+valueStation,station.getImageRelativePath());
            editor.putString("description;"+valueStation, station.getDescription());
            editor.putString("name;"+valueStation, station.getName());
            editor.putInt("numComments;"+valueStation, station.getNumComments());
            editor.putInt("numFavoriteUsers;"+valueStation, station.getNumFavoriteUsers());
            editor.putInt("numReproductions;"+valueStation, station.getNumReproductions());
            editor.putBoolean("isOwner;"+valueStation, station.isOwner());
            editor.putBoolean("isFavorite;"+valueStation, station.isFavorite());

            // The key uses the lower-case spelling urlname, matching loadStation and Station, not
            // the field name urlName.
            editor.putString("urlname;"+valueStation, station.getUrlName());
            editor.putString("sponsor;"+valueStation, station.getSponsor());

            // Commits synchronously on the calling thread, and the result is not checked.
            editor.commit();
        }

	}

    /**
     * Missing keys give 0, "" or false, so an unknown suffix yields an instance with id 0 rather
     * than null. An id stored as a string by Station under the same suffix makes getInt throw
     * ClassCastException.
     */
    public static StationInfo loadStation(SharedPreferences settings, String valueStation){
        int stationId = settings.getInt("stationId;"+valueStation, 0);
        String creationDate = settings.getString("creationDate;"+valueStation,"");
        int stationTypeId = settings.getInt("stationTypeId;"+valueStation,0);
        String imageRelativePath = settings.getString("imageRelativePath;"+valueStation,"");
        String urlname = settings.getString("urlname;"+valueStation, "");
        String description = settings.getString("description;"+valueStation, "");
        String name = settings.getString("name;"+valueStation, "");

        int numComments = settings.getInt("numComments;"+valueStation, 0);
        int numFavoriteUsers = settings.getInt("numFavoriteUsers;"+valueStation, 0);
        int numReproductions =  settings.getInt("numReproductions;"+valueStation, 0);
        boolean isOwner = settings.getBoolean("isOwner;"+valueStation, false);
        boolean isFavorite = settings.getBoolean("isFavorite;"+valueStation, false);
        String sponsor = settings.getString("sponsor;"+valueStation, "");

        // relatedStation gets a new empty list because it was never stored.
        StationInfo station = new StationInfo(creationDate, new ArrayList<Station>(), imageRelativePath, description, isFavorite, name, isOwner, stationId, stationTypeId, urlname, numFavoriteUsers, numComments, numReproductions,sponsor);

        return station;
    }

    /**
     * Parses the Station's string ids with Integer.parseInt, so id "42" becomes 42, while a null
     * or non-numeric id throws NumberFormatException. creationDate and description become "" (the
     * Station's description is not copied), and relatedStation is null.
     */
    public static StationInfo Transform(Station currentStationView) {
        StationInfo retorno = new StationInfo("",null,currentStationView.getImageRelativePath(),"",currentStationView.isFavorite(),currentStationView.getName(),currentStationView.isOwner(),Integer.parseInt(currentStationView.getStationId()),Integer.parseInt(currentStationView.getStationTypeId()),currentStationView.getUrlname(),currentStationView.getNumFavoriteUsers(),currentStationView.getNumComments(),currentStationView.getNumReproductions(), currentStationView.getSponsor());
        return retorno;
    }
}
