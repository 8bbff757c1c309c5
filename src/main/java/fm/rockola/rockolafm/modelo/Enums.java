/*
 * Holds nested enums; the order of NetworkStatus fixes the ordinals Constants stores.
 */
package fm.rockola.rockolafm.modelo;

public class Enums {
	public enum NetworkStatus {      
	    NotReachable,     
	    ReachableViaWWAN,
	    ReachableViaWiFi
	};
	
	public enum develop {
		development,
		preproduction,
		production;
	}
}
