/*
 * Carries one song's stored row for a station: its ids, title and artist, download state and file
 * path, liked flag, duration, level and album data. The constructor takes these values in the same
 * order as the first thirteen parameters of Song's local-form constructor. The class only stores
 * and returns values and does no checks. toString gives a short summary of four of the fields.
 */
package fm.rockola.rockolafm.modelo;

import java.io.Serializable;

public class SongDB implements Serializable
{
  /**
   * A fixed serialVersionUID keeps earlier serialized SongDB objects readable as long as the
   * fields stay compatible.
   */
  private static final long serialVersionUID = 2948515849776602052L;

  private int stationId;
  private int songId;
  private int songArtistId;
  private String songTitle;
  private String songArtistName;
  private boolean songDownloaded;
  private String songFilePath;
  private boolean songLiked;
  private int songDuration;
  private int songLevel;
  private String albumTitle;
  private String albumFilePath;
  private boolean albumDownloaded;

  /**
   * Each argument is copied without checks, so the string fields may hold null and the numbers may
   * be negative.
   */
  public SongDB(int stationId, int songId, int songArtistId, String songTitle, String songArtistName,
                boolean songDownloaded, String songFilePath, boolean songLiked, int songDuration, int songLevel, String albumTitle, String albumFilePath,
                boolean albumDownloaded) {
    this.stationId = stationId;
    this.songId = songId;
    this.songArtistId = songArtistId;
    this.songTitle = songTitle;
    this.songArtistName = songArtistName;
    this.songDownloaded = songDownloaded;
    this.songFilePath = songFilePath;
    this.songLiked = songLiked;
    this.songDuration = songDuration;
    this.songLevel = songLevel;
    this.albumTitle = albumTitle;
    this.albumFilePath = albumFilePath;
    this.albumDownloaded = albumDownloaded;
  }

  public boolean isSongDownloaded() {
    return songDownloaded;
  }

  public void setSongDownloaded(boolean songDownloaded) {
    this.songDownloaded = songDownloaded;
  }

  public boolean isSongLiked() {
    return songLiked;
  }

  public void setSongLiked(boolean songLiked) {
    this.songLiked = songLiked;
  }

  public boolean isAlbumDownloaded() {
    return albumDownloaded;
  }

  public void setAlbumDownloaded(boolean albumDownloaded) {
    this.albumDownloaded = albumDownloaded;
  }

  public int getStationId() {
    return stationId;
  }

  public void setStationId(int stationId) {
    this.stationId = stationId;
  }

  public int getSongId() {
    return songId;
  }

  public void setSongId(int songId) {
    this.songId = songId;
  }

  public int getSongArtistId() {
    return songArtistId;
  }

  public void setSongArtistId(int songArtistId) {
    this.songArtistId = songArtistId;
  }

  public String getSongTitle() {
    return songTitle;
  }

  public void setSongTitle(String songTitle) {
    this.songTitle = songTitle;
  }

  public String getSongArtistName() {
    return songArtistName;
  }

  public void setSongArtistName(String songArtistName) {
    this.songArtistName = songArtistName;
  }

  public String getSongFilePath() {
    return songFilePath;
  }

  public void setSongFilePath(String songFilePath) {
    this.songFilePath = songFilePath;
  }

  public int getSongDuration() {
    return songDuration;
  }

  public void setSongDuration(int songDuration) {
    this.songDuration = songDuration;
  }

  public int getSongLevel() {
    return songLevel;
  }

  public void setSongLevel(int songLevel) {
    this.songLevel = songLevel;
  }

  public String getAlbumTitle() {
    return albumTitle;
  }

  public void setAlbumTitle(String albumTitle) {
    this.albumTitle = albumTitle;
  }

  public String getAlbumFilePath() {
    return albumFilePath;
  }

  public void setAlbumFilePath(String albumFilePath) {
    this.albumFilePath = albumFilePath;
  }

  /**
   * Prints only station id, song id, artist name and title. A null name prints as "null".
   */
  @Override
  public String toString(){
    // Builds the text in that fixed order with a trailing comma. For example, station 3, song 42,
    // artist "A" and title "T" give "(3,42,A,T,)".
    String out = "("+this.getStationId()+","+this.getSongId()+","+
      this.getSongArtistName()+","+this.getSongTitle()+",)";
    return out;
  }
}
