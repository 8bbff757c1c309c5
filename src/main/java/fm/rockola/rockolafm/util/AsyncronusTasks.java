/*
 * Eagerly created singleton holding a run flag that pause and play toggle, and a station id that
 * isStation compares against, which is 0 unless set elsewhere.
 */
package fm.rockola.rockolafm.util;

public class AsyncronusTasks {
    
    private static AsyncronusTasks instance = new AsyncronusTasks ();
    
    int indexActual=0;
    int indexOffline=0;
    
    int stationId;
    
    
    boolean run = true;
    
    public static AsyncronusTasks getInstance (){
        return instance;
    }
    
    public void pause () {
    	run = false;
    }
    
    public void play () {
        run = true;
    }
    
    public boolean isStation ( int station ) {
    	return station == stationId;
    }

}
