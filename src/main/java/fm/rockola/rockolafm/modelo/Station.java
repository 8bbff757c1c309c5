/*
 * Represents a radio station as a mutable, serializable value object, and copies a subset of its
 * fields to and from Android SharedPreferences. Each of the four constructors fills a different
 * group of fields and leaves the rest at null, 0 or false, so which getters return data depends on
 * how the instance was built. saveStation and loadStation share one key scheme: the field name, a
 * semicolon, then a suffix chosen by the caller. This lets several stations live in one
 * preferences file, as long as the same suffix is passed to both methods. Fields outside that
 * scheme are lost in a save and load round trip.
 */
package fm.rockola.rockolafm.modelo;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.ArrayList;

public class Station implements Serializable {
	/**
	 * These type codes are ints, while stationTypeId is held as a String, and no member of this
	 * class converts between the two.
	 */
	public static final int STATION_TYPE_ARTIST = 1;
	public static final int STATION_TYPE_MANUAL_ROTATION = 2;
	public static final int STATION_TYPE_AUTOMATIC_ROTATION = 3;
	public static final int STATION_TYPE_SPONSORED = 4;
	public static final int STATION_TYPE_MIX = 5;
	
	
	/**
	 * Keeping this value fixed lets previously serialized stations be read back after compatible
	 * changes to the class; changing it makes those reads fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 4797173930579653248L;

	private String stationId;
	private String stationTypeId;
	private String imageRelativePath;
	private String urlname;
	private String description;
	private String name;
	private String artistId;
	private String song_placeholder;
	private String relatedArtist;
	private String offline_station_id;
	private String sponsor;
	private String mixStationId;
	private String extraInfo;
	private String creator;

	private int image_downloaded;
	private int size;
	private long last_use_date;
	
	private long lastUpdate;
	
	private int numComments;
	private int numFavoriteUsers;
	private int numReproductions;
	private boolean isFavorite;
	private boolean isOwner;
	private boolean isLocal;
	private boolean forcedOffline;
	/**
	 * isDownloading and selected exist only in memory: saveStation writes neither, so every loaded
	 * or deserialized-then-reset station starts with both false.
	 */
	private boolean isDownloading = false;
	
	/**
	 * Child stations are serialized together with this object. This list is null unless a
	 * constructor or setter supplies it; loadStation gives an empty list instead.
	 */
	private ArrayList<Station> stations;
	private ArrayList<Station> relatedStations;
	
	private boolean selected;
	
	/**
	 * Lightest form: it sets only the id, type, name and mix id, and leaves everything else null,
	 * 0 or false, including both lists.
	 */
	public Station(String stationId, String stationTypeId, String name, String mixStationId) {
		this.stationId = stationId;
		this.stationTypeId = stationTypeId;
		this.name = name;
		this.mixStationId = mixStationId;
	}
	
	/**
	 * Carries the image path, the download flag and the extra info, but no counters, urlname or
	 * lists.
	 */
	public Station(String stationId, String stationTypeId, String imageRelativePath, String name, int image_downloaded, String extraInfo) {
		this.stationId = stationId;
		this.stationTypeId = stationTypeId;
		this.imageRelativePath = imageRelativePath;
		this.name = name;
		this.image_downloaded = image_downloaded;
		this.extraInfo = extraInfo;
	}
	
	/**
	 * Full form used by loadStation. It has no isFavorite or sponsor parameter, so those two must
	 * be set afterwards through their setters.
	 */
	public Station(
		String stationId,
		String stationTypeId, 
		String imageRelativePath, 
		String urlname, 
		String description, 
		String name, 
		String artistId,
		boolean isOwner,
		String song_placeholder, 
		String offline_station_id,
		long last_use_date,
		int image_downloaded,
		int size,
		boolean isLocal,
		ArrayList<Station> stations,
		int numComments,
		int numFavoriteUsers,
		int numReproductions,
		long lastUpdate,
		String relatedArtist,
		boolean forcedOffline,
		String creator
	) {
		this.stationId = stationId;
		this.stationTypeId = stationTypeId;
		this.imageRelativePath = imageRelativePath;
		this.urlname = urlname;
		this.description = description;
		this.name = name;
		this.artistId = artistId;
		this.isOwner = isOwner;
		this.song_placeholder = song_placeholder;
		this.offline_station_id = offline_station_id;
		this.last_use_date = last_use_date;
		this.image_downloaded = image_downloaded;
		this.size = size;
		this.isLocal = isLocal;
		this.stations = stations;
		this.numComments = numComments;
		this.numFavoriteUsers = numFavoriteUsers;
		this.numReproductions = numReproductions;
		this.lastUpdate = lastUpdate;
		this.relatedArtist = relatedArtist;
		this.forcedOffline = forcedOffline;
		this.creator = creator;
	}
	
	/**
	 * Carries related stations, the favorite flag and the sponsor, but none of the offline, size
	 * or local-storage fields.
	 */
	public Station(String stationId, String stationTypeId, String imageRelativePath, String urlname,
			String description, String name, String artistId, boolean isOwner, ArrayList<Station> stations,
			int numComments, int numFavoriteUsers, int numReproductions,
			ArrayList<Station> relatedStations, boolean isFavorite, String extraInfo,String sponsor ) {
		
		this.stationId = stationId;
		this.stationTypeId = stationTypeId;
		this.imageRelativePath = imageRelativePath;
		this.urlname = urlname;
		this.description = description;
		this.name = name;
		this.artistId = artistId;
		this.isOwner = isOwner;
		this.stations = stations;
		this.numComments = numComments;
		this.extraInfo = extraInfo;
		this.numFavoriteUsers = numFavoriteUsers;
		this.numReproductions = numReproductions;
		this.relatedStations = relatedStations;
		this.isFavorite = isFavorite;
		this.sponsor = sponsor;
		
		// These two are set here because this constructor takes no parameters for them, so
		// relatedArtist becomes "" rather than null.
		relatedArtist = "";
		forcedOffline = false;
	
	}
	
	public boolean isDownloading() {
		return isDownloading;
	}
	
	public String getSponsor() {
		return sponsor;
	}
	public void setSponsor(String sponsor) {
		this.sponsor = sponsor;
	}
	
	public void setDownloading(boolean isDownloading) {
		this.isDownloading = isDownloading;
	}
	
	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getMixStationId() {
		return mixStationId;
	}

	public void setMixStationId(String mixStationId) {
		this.mixStationId = mixStationId;
	}

	public boolean isFavorite() {
		return isFavorite;
	}
	
	public boolean isForcedOffline() {
		return forcedOffline;
	}

	public void setForcedOffline(boolean forcedOffline) {
		this.forcedOffline = forcedOffline;
	}
	
	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public ArrayList<Station> getStations() {
		return stations;
	}

	public void setStations(ArrayList<Station> stations) {
		this.stations = stations;
	}

	public String getSong_placeholder() {
		return song_placeholder;
	}

	public void setSong_placeholder(String song_placeholder) {
		this.song_placeholder = song_placeholder;
	}

	public String getOffline_station_id() {
		return offline_station_id;
	}

	public void setOffline_station_id(String offline_station_id) {
		this.offline_station_id = offline_station_id;
	}

	public long getLast_use_date() {
		return last_use_date;
	}

	public void setLast_use_date(int last_use_date) {
		this.last_use_date = last_use_date;
	}
	
	public int getNumComments() {
		return numComments;
	}

	public void setNumComments(int numComments) {
		this.numComments = numComments;
	}

	public int getNumFavoriteUsers() {
		return numFavoriteUsers;
	}

	public void setNumFavoriteUsers(int numFavoriteUsers) {
		this.numFavoriteUsers = numFavoriteUsers;
	}

	public int getNumReproductions() {
		return numReproductions;
	}

	public void setNumReproductions(int numReproductions) {
		this.numReproductions = numReproductions;
	}

	public ArrayList<Station> getRelatedStations() {
		return relatedStations;
	}

	public void setRelatedStations(ArrayList<Station> relatedStations) {
		this.relatedStations = relatedStations;
	}

	public int getImage_downloaded() {
		return image_downloaded;
	}

	public void setImage_downloaded(int image_downloaded) {
		this.image_downloaded = image_downloaded;
	}

	public String getArtistId() {
		return artistId;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public boolean isLocal() {
		return isLocal;
	}

	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	public boolean isOwner() {
		return isOwner;
	}

	public void setOwner(boolean isOwner) {
		this.isOwner = isOwner;
	}

	public void setArtistId(String artistId) {
		this.artistId = artistId;
	}

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public String getStationTypeId() {
		return stationTypeId;
	}

	public void setStationTypeId(String stationTypeId) {
		this.stationTypeId = stationTypeId;
	}

	public String getImageRelativePath() {
		return imageRelativePath;
	}

	public void setImageRelativePath(String imageRelativePath) {
		this.imageRelativePath = imageRelativePath;
	}

	public String getUrlname() {
		return urlname;
	}

	public void setUrlname(String urlname) {
		this.urlname = urlname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(int lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	
	@Override
	public String toString() {
		// Only six identifying fields appear, so two stations that differ only in counters or
		// flags print the same.
		return "Station [description=" + description + ", imageRelativePath="
				+ imageRelativePath + ", name=" + name + ", stationId="
				+ stationId + ", stationTypeId=" + stationTypeId + ", urlname="
				+ urlname + "]";
	}
	
	/**
	 * Writes 18 keys, each named field, semicolon, suffix; with suffix "current" the id goes under
	 * "stationId;current". A null string field passed to putString removes that key, so
	 * loadStation later returns "" for it. mixStationId, extraInfo, creator, sponsor,
	 * relatedArtist, both dates and both lists are not stored.
	 */
	public static void saveStation(SharedPreferences.Editor editor, Station station, String valueStation) {
	
			// The id and type are stored as strings here, while StationInfo stores ints under the
			// same key names. Reading a key as the other type throws ClassCastException, so the
			// two classes need different suffixes in one preferences file.
			editor.putString("stationId;"+valueStation, station.getStationId());
			editor.putString("stationTypeId;"+valueStation,station.getStationTypeId());
			editor.putString("imageRelativePath;"+valueStation,station.getImageRelativePath());
			editor.putString("urlname;"+valueStation, station.getUrlname());
			editor.putString("description;"+valueStation, station.getDescription());
			editor.putString("name;"+valueStation, station.getName());
			editor.putString("artistId;"+valueStation, station.getArtistId());
			editor.putInt("numComments;"+valueStation, station.getNumComments());
			editor.putInt("numFavoriteUsers;"+valueStation, station.getNumFavoriteUsers());
			editor.putInt("numReproductions;"+valueStation, station.getNumReproductions());
			editor.putBoolean("isOwner;"+valueStation, station.isOwner());
			editor.putBoolean("isFavorite;"+valueStation, station.isFavorite());
			editor.putString("song_placeholder;"+valueStation, station.getSong_placeholder());
			editor.putString("offline_station_id;"+valueStation,station.getOffline_station_id());
			// The key is spelled forced_offline rather than the field name, and loadStation reads
			// the same spelling.
			editor.putBoolean("forced_offline;"+valueStation,station.isForcedOffline());
			editor.putInt("image_downloaded;"+valueStation, station.getImage_downloaded());
			editor.putInt("size;"+valueStation,station.getSize());
			editor.putBoolean("isLocal;"+valueStation,station.isLocal());
			
			// commit writes synchronously on the calling thread, and its boolean result is not
			// checked.
			editor.commit();
		
	}
	
	/**
	 * Missing keys give "", 0 or false, so an unsaved suffix yields a station with empty fields
	 * rather than null.
	 */
	public static Station loadStation(SharedPreferences settings, String valueStation){
		String stationId = settings.getString("stationId;"+valueStation, "");
		String stationTypeId = settings.getString("stationTypeId;"+valueStation,"");
		String imageRelativePath = settings.getString("imageRelativePath;"+valueStation,"");
		String urlname = settings.getString("urlname;"+valueStation, "");
		String description = settings.getString("description;"+valueStation, "");
		String name = settings.getString("name;"+valueStation, "");
		String artistId = settings.getString("artistId;"+valueStation, "");
		int numComments = settings.getInt("numComments;"+valueStation, 0);
		int numFavoriteUsers = settings.getInt("numFavoriteUsers;"+valueStation, 0);
		int numReproductions =  settings.getInt("numReproductions;"+valueStation, 0);
		boolean isOwner = settings.getBoolean("isOwner;"+valueStation, false);
		boolean isFavorite = settings.getBoolean("isFavorite;"+valueStation, false);
		String song_placeholder = settings.getString("song_placeholder;"+valueStation, "");
		String offline_station_id = settings.getString("offline_station_id;"+valueStation, "");
		int image_downloaded = settings.getInt("image_downloaded;"+valueStation, 0);
		int size = settings.getInt("size;"+valueStation, 0);
		boolean isLocal = settings.getBoolean("isLocal;"+valueStation, false);
		
		boolean forcedOffline = settings.getBoolean("forced_offline;"+valueStation, false);
		
		// last_use_date and lastUpdate are passed as 0, and relatedArtist and creator as "",
		// because saveStation never stores them. The stations list is a fresh empty list.
		Station station = new Station(stationId, stationTypeId, 
								imageRelativePath, 
								urlname, 
								description, 
								name, 
								artistId, 
								isOwner, 
								song_placeholder, 
								offline_station_id, 
								0, 
								image_downloaded, 
								size, 
								isLocal,
								new ArrayList<Station>(), 
								numComments, 
								numFavoriteUsers, 
								numReproductions, 
								0, 
								"", 
								forcedOffline,
								"");
		// isFavorite is applied here because the full constructor lacks a parameter for it.
		// sponsor, extraInfo and mixStationId remain null.
		station.setFavorite(isFavorite);
		
		return station;
	}

	public String getRelatedArtist() {
		return relatedArtist;
	}

	public void setRelatedArtist(String relatedArtist) {
		this.relatedArtist = relatedArtist;
	}
	
	public void setSelected(boolean isSelect){
		selected = isSelect;
	}
	
	public boolean isSelected(){
		return selected;
	}
}
