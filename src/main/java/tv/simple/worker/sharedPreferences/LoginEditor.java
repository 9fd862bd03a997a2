/*
 * Keeps login details in the app's private preferences file: the setter writes a token and the
 * username together, the getters read them back with an empty string as the default, and clearing
 * overwrites both keys with empty strings.
 */
package tv.simple.worker.sharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.caldavex.helpers.activity.Base;

public class LoginEditor {

	private final SharedPreferences mSharedPreferences;
	
	public static final String TOKEN="token";
	public static final String LOGIN_USERNAME="login_username";
	
	public LoginEditor(final Base context) {
		mSharedPreferences = context.getSharedPreferences("SimpleTV_App",
				Context.MODE_PRIVATE);
	}
	
	/*
	 * Stores "username:password" Base64-encoded as the token, along with the username.
	 */
	public void setUserAuthenticationString(String username, String password){
		SharedPreferences.Editor con = mSharedPreferences.edit();
		StringBuilder build = new StringBuilder();
		build.append(username);
		build.append(":");
		build.append(password);
		// NO_WRAP keeps the encoded token on one line with no trailing newline; getBytes uses the
		// platform's default charset.
		final String auth = Base64.encodeToString(build.toString().getBytes(), Base64.NO_WRAP);
		con.putString(TOKEN, auth);
		con.putString(LOGIN_USERNAME, username);
		// commit writes synchronously, so both values are stored before this method returns.
		con.commit();
	}
	
	public String getUserAuthenticationString(){
		return mSharedPreferences.getString(TOKEN, "");
	}
	
	public void clearUserAuthenticationString(){
		SharedPreferences.Editor con = mSharedPreferences.edit();
		// Keys are blanked rather than removed, so getters return an empty string after clearing,
		// as when nothing was ever stored.
		con.putString(TOKEN, "");
		con.putString(LOGIN_USERNAME, "");
		con.commit();
	}
	
	public String getUserLoginString(){
		return mSharedPreferences.getString(LOGIN_USERNAME, "");
	}
}
