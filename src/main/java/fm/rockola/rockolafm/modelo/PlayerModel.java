package fm.rockola.rockolafm.modelo;

/**
 * Mutable player state with defaults: station loading, player hidden, audiosense off, volume 75.
 */
public class PlayerModel
{

	public SongDB currentSong;
	public Station currentStation;
	public boolean loadingStation = true;
	public boolean canShowPlayer = false;
	public boolean playingAudiosense = false;
	public int currentVolume = 75;

}
