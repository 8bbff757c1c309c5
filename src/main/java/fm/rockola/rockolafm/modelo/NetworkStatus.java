/*
 * Classifies connectivity as none, mobile data or Wi-Fi, and maps each state to a number or a
 * label that tolerates null.
 */
package fm.rockola.rockolafm.modelo;

public enum NetworkStatus
{
	NotReachable, ReachableViaWWAN, ReachableViaWiFi;

	public static int getValue(NetworkStatus status)
	{
		// A null status yields 0, the same as NotReachable.
		int ret = 0;
		if (status != null)
		{
			switch (status)
			{
			case NotReachable:
				ret = 0;
				break;
			case ReachableViaWWAN:
				ret = 1;
				break;
			case ReachableViaWiFi:
				ret = 2;
				break;
			default:
				ret = 3;
			}
		}
		return ret;
	}
	 
	/**
	 * A static overload taking a status, separate from the enum's own toString; null gives
	 * "unknown".
	 */
	public static String toString(NetworkStatus status)
	{
		String ret = "unknown";
		if (status == null)
		{
			ret = "unknown";
		}
		else
		{
			switch (status)
			{
			case NotReachable:
				ret = "no-connection";
				break;
			case ReachableViaWWAN:
				ret = "wwan";
				break;
			case ReachableViaWiFi:
				ret = "wifi";
				break;
			default:
				ret = "unknown";
			}
		}
		return ret;
	}

}
