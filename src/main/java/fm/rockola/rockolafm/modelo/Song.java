/*
 * Describes a song in a serializable form, with catalog fields (album, likes, media URL, year, new
 * and highlighted flags) and per-station local fields (download state, file path, activity
 * timestamps, play and skip counters). Each constructor fills only one of these groups. Whatever
 * it leaves out stays 0, false or null until a setter runs. equals matches a Song against an
 * Integer by id, but matches two Song objects only by identity.
 */
package fm.rockola.rockolafm.modelo;

import java.io.Serializable;

public class Song implements Serializable {

	/**
	 * A fixed serialVersionUID keeps earlier serialized Song objects readable as long as the field
	 * layout stays compatible.
	 */
	private static final long serialVersionUID = 24784687341769L;

	private int stationId;
	private boolean songDownloaded;
	private String songFilePath;
	private boolean albumDownloaded;
	private String albumName;
	private boolean isNew;
	private boolean isHighlighted;
	private int id;
	private int duration;
	private String title;
	private int level;
	private int artistId;
	private String mediaURL;
	private int numLikes;
	private boolean isLiked;
	private String albumImagePath;
	private int year;

	private String artistName;

	/**
	 * These since-values are plain longs that the class stores without interpreting. Only the
	 * second constructor and the setters set them.
	 */
	private long isActiveSince;
	private long isInactiveSince;
	private boolean isActive;
	private boolean isRemovable;
	private long isRemovableSince;
	/**
	 * Unlike the other fields these counters are package-private, so classes in this package can
	 * change them without using the setters.
	 */
	int quickSkips;
	int timesPlayed;
	int otherSkips;

	/**
	 * Builds the catalog form. stationId, songDownloaded, songFilePath, albumDownloaded, the
	 * activity fields and the three counters stay at their defaults.
	 */
	public Song(String albumName, boolean isNew, boolean isHighlighted,
			int id, int duration, String title, int level, int artistId,
			String mediaURL, int numLikes, boolean isLiked,
			String albumImagePath, int year, String artistName) {
		super();
		this.albumName = albumName;
		this.isNew = isNew;
		this.isHighlighted = isHighlighted;
		this.id = id;
		this.duration = duration;
		this.title = title;
		this.level = level;
		this.artistId = artistId;
		this.mediaURL = mediaURL;
		this.numLikes = numLikes;
		this.isLiked = isLiked;
		this.albumImagePath = albumImagePath;
		this.year = year;
		this.artistName = artistName;
	}
	/**
	 * Builds the local form. The first thirteen parameters are in the same order as SongDB's
	 * constructor. mediaURL, numLikes, isNew, isHighlighted and year stay at their defaults. Note
	 * that the counters come in the order timesPlayed, quickSkips, otherSkips.
	 */
	public Song(int stationId, int songId, int songArtistId, String songTitle,
			String songArtistName, boolean songDownloaded, String songFilePath,
			boolean songLiked, int songDuration, int songLevel,
			String albumTitle, String albumFilePath, boolean albumDownloaded,
								boolean isActive,long isActiveSince,long isInactiveSince,boolean isRemovable,long isRemovableSince,int timesPlayed,int quickSkips,int otherSkips) {
		this.stationId = stationId;
		this.id = songId;
		this.artistId = songArtistId;
		this.title = songTitle;
		this.artistName = songArtistName;
		this.songDownloaded = songDownloaded;
		this.songFilePath = songFilePath;
		// The songLiked parameter feeds the isLiked field, and albumFilePath feeds albumImagePath.
		this.isLiked = songLiked;
		this.duration = songDuration;
		this.level = songLevel;
		this.albumName = albumTitle;
		this.albumImagePath = albumFilePath;
		this.albumDownloaded = albumDownloaded;
		this.isActive=isActive;
		this.isActiveSince=isActiveSince;
		this.isInactiveSince=isInactiveSince;
		this.isRemovable=isRemovable;
		this.isRemovableSince=isRemovableSince;
		this.quickSkips=quickSkips;
		this.timesPlayed=timesPlayed;
		this.otherSkips=otherSkips;
	}

	public int getStationId() {
		return stationId;
	}

	public void setStationId(int stationId) {
		this.stationId = stationId;
	}

	public boolean isSongDownloaded() {
		return songDownloaded;
	}

	public void setSongDownloaded(boolean songDownloaded) {
		this.songDownloaded = songDownloaded;
	}

	public String getSongFilePath() {
		return songFilePath;
	}

	public void setSongFilePath(String songFilePath) {
		this.songFilePath = songFilePath;
	}

	public boolean isAlbumDownloaded() {
		return albumDownloaded;
	}

	public void setAlbumDownloaded(boolean albumDownloaded) {
		this.albumDownloaded = albumDownloaded;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public boolean isHighlighted() {
		return isHighlighted;
	}

	public void setHighlighted(boolean isHighlighted) {
		this.isHighlighted = isHighlighted;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getArtistId() {
		return artistId;
	}

	public void setArtistId(int artistId) {
		this.artistId = artistId;
	}

	public String getMediaURL() {
		return mediaURL;
	}

	public void setMediaURL(String mediaURL) {
		this.mediaURL = mediaURL;
	}

	public int getNumLikes() {
		return numLikes;
	}

	public void setNumLikes(int numLikes) {
		this.numLikes = numLikes;
	}

	public boolean isLiked() {
		return isLiked;
	}

	public void setLiked(boolean isLiked) {
		this.isLiked = isLiked;
	}

	public String getAlbumImagePath() {
		return albumImagePath;
	}

	public void setAlbumImagePath(String albumImagePath) {
		this.albumImagePath = albumImagePath;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public long getIsActiveSince() {
		return isActiveSince;
	}

	public void setIsActiveSince(long isActiveSince) {
		this.isActiveSince = isActiveSince;
	}

	public long getIsInactiveSince() {
		return isInactiveSince;
	}

	public void setIsInactiveSince(long isInactiveSince) {
		this.isInactiveSince = isInactiveSince;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean active) {
		this.isActive = active;
	}

	public boolean isRemovable() {
		return isRemovable;
	}

	public void setRemovable(boolean removable) {
		isRemovable = removable;
	}

	public long getIsRemovableSince() {
		return isRemovableSince;
	}

	public void setIsRemovableSince(long isRemovableSince) {
		this.isRemovableSince = isRemovableSince;
	}

	public int getQuickSkips() {
		return quickSkips;
	}

	public void setQuickSkips(int quickSkips) {
		this.quickSkips = quickSkips;
	}

	public int getTimesPlayed() {
		return timesPlayed;
	}

	public void setTimesPlayed(int timesPlayed) {
		this.timesPlayed = timesPlayed;
	}


	public int getOtherSkips() {
		return otherSkips;
	}

	public void setOtherSkips(int otherSkips) {
		this.otherSkips = otherSkips;
	}

	// Any non-Song argument is treated as an Integer song id
	public boolean equals(Object obj){
		// For a Song argument this falls back to Object.equals, which is reference identity, so
		// two distinct Song objects that both have id 7 are not equal.
		if(obj instanceof Song){
			return super.equals(obj);
		}else{
			// Unboxes the cast Integer. For a song with id 7, equals(Integer.valueOf(7)) returns
			// true. A null argument fails the instanceof test and then throws NullPointerException
			// on unboxing, and any other type throws ClassCastException.
			return id==(Integer)obj;
		}
	}
}
