/*
 * Checks, uses and clears the Twitter OAuth token pair stored in the app's config table. Both
 * network methods read "oauth_token" and "oauth_token_secret", turn a missing value into an empty
 * string, and build a new Twitter client for each call from those tokens and the app consumer key.
 * clearCredentials overwrites both values with empty strings.
 */
package fm.rockola.rockolafm.social.Twitter;

import android.content.Context;

import fm.rockola.rockolafm.modelo.Model;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;

public class TwitterUtils {
	
	/**
	 * Makes a cheap account-settings request as a probe. Any TwitterException, including a network
	 * failure and not only rejected tokens, gives false.
	 */
	public static boolean isAuthenticated ( Context ctx ) {
		String accessToken = Model.getInstance ().global.getDatabaseService ().getConfigWithName ("oauth_token");
		String accessTokenSecret = Model.getInstance ().global.getDatabaseService ().getConfigWithName ("oauth_token_secret");
		
		// A null would reach the AccessToken constructor, so a missing config row becomes an empty
		// token instead.
		if ( accessToken == null ) {
			accessToken = "";
		}
		
		if ( accessTokenSecret == null ) {
			accessTokenSecret = "";
		}
	
		AccessToken token = new AccessToken(accessToken, accessTokenSecret );
		
	    Twitter twitter = new TwitterFactory().getInstance();
	    twitter.setOAuthConsumer( "YOUR_TWITTER_CONSUMER_KEY" , "YOUR_TWITTER_CONSUMER_SECRET" );
	    twitter.setOAuthAccessToken( token );
	    
	    try {
			twitter.getAccountSettings();
		} catch (TwitterException e) {
			// The stored credentials are not valid
			return false;
		}
		
		return true;
	}
	
	/**
	 * Posts message as a status with the stored tokens; returns true only when updateStatus
	 * returns without throwing.
	 */
	public static boolean sendTweet ( Context ctx, String message ) {
		String accessToken = Model.getInstance ().global.getDatabaseService ().getConfigWithName ("oauth_token");
		String accessTokenSecret = Model.getInstance ().global.getDatabaseService ().getConfigWithName ("oauth_token_secret");
		
		if ( accessToken == null ) {
			accessToken = "";
		}
		
		if ( accessTokenSecret == null ) {
			accessTokenSecret = "";
		}
	
		AccessToken token = new AccessToken(accessToken, accessTokenSecret );
		
	    Twitter twitter = new TwitterFactory().getInstance();
	    twitter.setOAuthConsumer( "YOUR_TWITTER_CONSUMER_KEY" , "YOUR_TWITTER_CONSUMER_SECRET" );
	    twitter.setOAuthAccessToken( token );
		
		try {
			twitter.updateStatus(message);
			return true;
		} catch (TwitterException e) {
			e.printStackTrace();
		}
		
		
		return false;
	}
	
	/**
	 * Stores empty strings instead of deleting the rows, so later reads get "" rather than null.
	 */
	public static void clearCredentials ( Context ctx ) {
		Model.getInstance().global.getDatabaseService().insertConfigWithName("oauth_token", "");
		Model.getInstance().global.getDatabaseService().insertConfigWithName("oauth_token_secret", "");
	}

}
