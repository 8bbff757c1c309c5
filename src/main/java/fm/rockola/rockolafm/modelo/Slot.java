/*
 * Holds the mutable state of one slot: its position, ids, origin, creation and expiry dates,
 * expiry flags, ownership, display data and an optional decoded image. The object is filled either
 * through one of its constructors or field by field through the setters, and it does no checks of
 * its own. The full constructor sets every field and marks the slot as owned. The shorter one
 * leaves the display fields empty and ownership false, and the one-argument constructor sets
 * nothing. Dates, the station list and the bitmap are kept as the same references that were passed
 * in.
 */
package fm.rockola.rockolafm.modelo;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;

public class Slot{
    int position;
    int slotId;
    int slotTypeId;
    public String getImageRelativePath() {
        return imageRelativePath;
    }

    public void setImageRelativePath(String imageRelativePath) {
        this.imageRelativePath = imageRelativePath;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public void setExpired(boolean expired) {
        isExpired = expired;
    }

    public int getStationTypeId() {
        return stationTypeId;
    }

    public void setStationTypeId(int stationTypeId) {
        this.stationTypeId = stationTypeId;
    }

    int stationTypeId;

    public String getCreadoPor() {
        return creadoPor;
    }

    public void setCreadoPor(String creadoPor) {
        this.creadoPor = creadoPor;
    }

    String creadoPor;

    /**
     * Copies each argument into its field. The last two booleans are isExpired and then
     * isContentExpired, so swapping them at a call site still compiles.
     */
    public Slot(int position, int slotId, int slotTypeId, int stationTypeId, int slotOriginId, Date creationDate, Date expirationDate, Date contentExpirationDate, int stationId, String imageRelativePath, int artistId, ArrayList<Station> mixedStations, String name, String creadoPor, boolean isExpired, boolean isContentExpired) {
        this.position = position;
        this.slotId = slotId;
        this.slotTypeId = slotTypeId;
        this.stationTypeId = stationTypeId;
        this.slotOriginId = slotOriginId;
        this.creationDate = creationDate;
        this.expirationDate = expirationDate;
        this.contentExpirationDate = contentExpirationDate;
        this.stationId = stationId;
        this.imageRelativePath = imageRelativePath;
        this.artistId = artistId;
        this.mixedStations = mixedStations;
        this.name = name;
        this.creadoPor = creadoPor;
        this.isExpired = isExpired;
        // Ownership is not a parameter here, so every slot built this way starts owned until
        // setOwner(false) is called.
        this.isOwner = true;
        this.isContentExpired = isContentExpired;
    }

    public boolean isContentExpired() {
        return isContentExpired;
    }

    public void setContentExpired(boolean contentExpired) {
        isContentExpired = contentExpired;
    }

    boolean isContentExpired;

    public boolean isOwner() {
        return isOwner;
    }

    public void setOwner(boolean owner) {
        isOwner = owner;
    }

    int slotOriginId;
    boolean isOwner;

    String imageRelativePath;
    /**
     * No constructor fills the bitmap, so getImage returns null until setImage has been called.
     */
    Bitmap image;
    public static final int SLOT_FREE=1;
    public static final int SLOT_BLOKED=2;

    int stationId;

    int artistId;

    /**
     * The list passed to the constructor or setter is stored as is, so later changes the caller
     * makes to it show up through getMixedStations.
     */
    ArrayList<Station> mixedStations;

    public int getArtistId() {
        return artistId;
    }

    public void setArtistId(int artistId) {
        this.artistId = artistId;
    }

    public Date getContentExpirationDate() {
        return contentExpirationDate;
    }

    public void setContentExpirationDate(Date contentExpirationDate) {
        this.contentExpirationDate = contentExpirationDate;
    }

    Date contentExpirationDate;
    String name;
    /**
     * This flag is stored separately from expirationDate, and nothing here derives one from the
     * other, so callers must keep the two consistent.
     */
    boolean isExpired;
    Date creationDate;
    Date expirationDate;

    /*Origins*/
    public static final int ORIGIN_FREE=1;
    public static final int ORIGIN_PURCHASE=2;
    public static final int ORIGIN_SUBSCRIPTION=3;
    public static final int ORIGIN_PROMOTION=4;

    /**
     * The parameter order differs from the full constructor: isExpired comes before
     * contentExpirationDate. stationTypeId, imageRelativePath, artistId, mixedStations, name and
     * creadoPor stay 0 or null, and isOwner stays false.
     */
    public Slot(int position, int slotId, int slotTypeId, int slotOriginId, Date creationDate, Date expirationDate, int stationId, boolean isExpired, Date contentExpirationDate, boolean isContentExpired) {
        this.position = position;
        this.slotId = slotId;
        this.slotTypeId = slotTypeId;
        this.slotOriginId = slotOriginId;
        this.creationDate = creationDate;
        this.expirationDate = expirationDate;
        this.contentExpirationDate = contentExpirationDate;
        this.stationId = stationId;
        this.isExpired = isExpired;
        this.isContentExpired = isContentExpired;
    }

    /**
     * The argument is not stored, so every field keeps its default (0, false or null). For
     * example, new Slot(5).getStationId() returns 0.
     */
    public Slot(int stationId) {

    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getSlotId() {
        return slotId;
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    public int getSlotTypeId() {
        return slotTypeId;
    }

    public void setSlotTypeId(int slotTypeId) {
        this.slotTypeId = slotTypeId;
    }

    public int getSlotOriginId() {
        return slotOriginId;
    }

    public void setSlotOriginId(int slotOriginId) {
        this.slotOriginId = slotOriginId;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Returns the stored Date object itself, so changing it with setTime alters this slot's
     * expiry.
     */
    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public int getStationId() {
        return stationId;
    }

    public void setStationId(int stationId) {
        this.stationId = stationId;
    }

    public ArrayList<Station> getMixedStations() {
        return mixedStations;
    }

    public void setMixedStations(ArrayList<Station> mixedStations) {
        this.mixedStations = mixedStations;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
