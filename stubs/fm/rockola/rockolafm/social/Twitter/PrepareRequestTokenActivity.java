// Stand-in for the Twitter sign-in screen: with no browser step, it signs in through twitter4j's
// own OAuth calls (against the Twitter stand-in here), stores the access token where TwitterUtils
// reads it and ends with RESULT_OK; when Twitter can't be reached it ends cancelled.
package fm.rockola.rockolafm.social.Twitter;

import android.app.Activity;
import android.os.Bundle;

import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.service.DatabaseService;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;

public class PrepareRequestTokenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new Thread() {
			public void run() {
				int result = RESULT_CANCELED;
				try {
					Twitter twitter = new TwitterFactory().getInstance();
					twitter.setOAuthConsumer( "YOUR_TWITTER_CONSUMER_KEY" , "YOUR_TWITTER_CONSUMER_SECRET" );
					AccessToken token = twitter.getOAuthAccessToken(twitter.getOAuthRequestToken());
					DatabaseService db = Model.getInstance().global.getDatabaseService();
					db.insertConfigWithName("oauth_token", token.getToken());
					db.insertConfigWithName("oauth_token_secret", token.getTokenSecret());
					result = RESULT_OK;
				} catch (TwitterException e) {
					e.printStackTrace();
				}
				final int done = result;
				runOnUiThread(new Runnable() {
					public void run() {
						setResult(done);
						finish();
					}
				});
			}
		}.start();
	}

}
