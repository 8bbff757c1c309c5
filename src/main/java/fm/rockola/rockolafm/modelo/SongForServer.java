/*
 * Collects per-song statistics as a serializable record: level, play count, skip counters and
 * flags stored as ints, plus two date strings and a separate removable string. The constructor
 * fills the numeric counters and the liked flag, and the dates, download flag, active and
 * removable values come only from the setters. The play count can be reached under two names,
 * TimesPlayed and ListenCounter, which read and write the same field.
 */
package fm.rockola.rockolafm.modelo;

import java.io.Serializable;

public class SongForServer implements Serializable{
    /**
     * A fixed serialVersionUID keeps serialized SongForServer objects compatible across builds
     * that keep the same fields.
     */
    private static final long serialVersionUID = 1618178271164263750L;

    int level;
    /**
     * Shared by getTimesPlayed/setTimesPlayed and getListenCounter/setListenCounter, so writing
     * through either pair changes what both read.
     */
    int timesPlayed;
    int id;
    /**
     * The dates are kept as plain strings, and no format is checked or parsed here.
     */
    String dateIn;
    String dateOut;
    int songDownloaded;

    int skipOtherCounter;
    int skipQuickCounter;
    /**
     * The int isRemovable and the String removable are independent fields, so setting one never
     * updates the other.
     */
    int isRemovable;
    int isLiked;

    public String getRemovable() {
        return removable;
    }

    public void setRemovable(String removable) {
        this.removable = removable;
    }

    String removable;
    public int getIsActive() {
        return isActive;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    int isActive;

    public int getTimesPlayed() {
        return timesPlayed;
    }

    public void setTimesPlayed(int timesPlayed) {
        this.timesPlayed = timesPlayed;
    }



    public int getSkipOtherCounter() {
        return skipOtherCounter;
    }

    public void setSkipOtherCounter(int skipOtherCounter) {
        this.skipOtherCounter = skipOtherCounter;
    }

    public int getIsRemovable() {
        return isRemovable;
    }

    public void setIsRemovable(int isRemovable) {
        this.isRemovable = isRemovable;
    }



    /**
     * The listenCounter argument is stored in timesPlayed. dateIn, dateOut, songDownloaded,
     * isRemovable, removable and isActive stay 0 or null until their setters are called.
     */
    public SongForServer(int level, int listenCounter, int id,
                         int skipQuickCounter, int skipOtherCounter, int isLiked) {
        this.level = level;
        this.timesPlayed = listenCounter;
        this.id = id;
        this.skipQuickCounter = skipQuickCounter;
        this.skipOtherCounter = skipOtherCounter;
        this.isLiked = isLiked;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Same value as getTimesPlayed. After setListenCounter(4), getTimesPlayed() also returns 4.
     */
    public int getListenCounter() {
        return timesPlayed;
    }

    public void setListenCounter(int listenCounter) {
        this.timesPlayed = listenCounter;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSongDownloaded() {
        return songDownloaded;
    }

    public void setSongDownloaded(int songDownloaded) {
        this.songDownloaded = songDownloaded;
    }

    public String getDateIn() {
        return dateIn;
    }

    public void setDateIn(String dateIn) {
        this.dateIn = dateIn;
    }

    public String getDateOut() {
        return dateOut;
    }

    public void setDateOut(String dateOut) {
        this.dateOut = dateOut;
    }

    public int getSkipQuickCounter() {
        return skipQuickCounter;
    }

    public void setSkipQuickCounter(int skipQuickCounter) {
        this.skipQuickCounter = skipQuickCounter;
    }

    public int getIsLiked() {
        return isLiked;
    }

    public void setIsLiked(int isLiked) {
        this.isLiked = isLiked;
    }

}
