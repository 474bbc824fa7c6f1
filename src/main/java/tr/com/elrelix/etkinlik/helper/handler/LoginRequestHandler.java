/*
 * Logs a user in against the backend on a background task and, on success, makes the returned
 * chatee the application's current user. onBackgroundProcessCall clears the stored cookie, posts
 * the credentials, keeps the session cookie from the reply headers in a field and parses a Chatee.
 * onSuccess then stores that chatee, cookie and password, saves preferences, finishes a
 * LoginActivity and starts the updater service, relying on the fields set in the background step.
 */
package tr.com.elrelix.etkinlik.helper.handler;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;

import javax.security.auth.login.LoginException;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.etkinlik.LoginActivity;
import tr.com.elrelix.etkinlik.SignupActivity;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.service.UpdaterService;
import tr.com.elrelix.tools.BaseRequestAsyncTask;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.helper.StreamUtils;

public abstract class LoginRequestHandler extends BaseRequestAsyncTask<String, Chatee> {

	private static final String TAG = LoginRequestHandler.class.getSimpleName();

	private AlchemyApplication alchemy;
	private String user;
	private String password;
	private String cookie;

	protected LoginRequestHandler(AlchemyBaseActivity activity, Integer progressId) {
		super(activity, progressId);
		alchemy = (AlchemyApplication) activity.getApplication();
	}

	@Override
	protected Chatee onBackgroundProcessCall(String... args) throws Exception {
		user = args[0];
		password = args[1];
		alchemy.setCookie(null);
		String jsonData = null; 
		try {
			// A parameter named by TellMeStringUtils with the current time in milliseconds; a pair
			// of the same kind is also appended to the URL query.
			String dynParamName = TellMeStringUtils.getDynamicParamName()+"="+System.currentTimeMillis();
			String realUser = user;
			// With a chatee already stored, its phone number replaces the typed user name as the
			// login id.
			if (alchemy.getChatee() != null) {
				realUser = alchemy.getPhoneNumber(alchemy.getChatee());
			}

			String realPassword = alchemy.getUserPassword();
			// A stored password takes precedence, and the typed one is used only when none is
			// stored.
			if (realPassword == null) {
				realPassword = password;
			}

			String urlParameters = dynParamName+"&user="+encodeParam(realUser)+"&password="+encodeParam(realPassword);
			URL url = new URL(alchemy.getHostAddress()+"/public/m2m/login?"+TellMeStringUtils.getDynamicParamName()+"="+System.currentTimeMillis());
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");

			StreamUtils streamUtils = new StreamUtils();
			streamUtils.prepareForUrlEncodedFormDataRequest(urlConnection, urlParameters);

			InputStream is = urlConnection.getInputStream();
			jsonData = new StreamUtils().convertStreamToString(is);
			Log.d(TAG, "jsonData = " + jsonData);
			if (jsonData.startsWith("Fail")) {
				throw new LoginException("Login incorrect for '" + user + "'");
			}
			// The session cookie is taken from Set-Cookie, falling back to a Cookie header, and
			// may still be null.
			cookie = urlConnection.getHeaderField("Set-Cookie");
			if (cookie == null) {
				cookie = urlConnection.getHeaderField("Cookie");
			}

			GsonBuilder gsonBuilder = new GsonBuilder();
			new GsonGeneralDeserializer(gsonBuilder);
			Gson mGson = gsonBuilder.create();
			SignupActivity.JSONResponse jsonResponse = mGson.fromJson(jsonData, SignupActivity.JSONResponse.class);
			// Only a response whose type is "Chatee" counts as a login; any other type ends with
			// null.
			if (Chatee.class.getSimpleName().equals(jsonResponse.getType())) {
				Chatee chateeLoggedIn = jsonResponse.getResult();
				
				// A different chatee logged in, so the old chatee's device is unregistered
				Chatee oldChatee = alchemy.getChatee();
				// Unregisters the old chatee when the new one is missing, has no id or has a
				// different id.
				if (oldChatee != null && (chateeLoggedIn == null || chateeLoggedIn.getId() == null || !chateeLoggedIn.getId().equals(oldChatee.getId()))) {
					unRegisterDevice(oldChatee);
				}
				
				alchemy.performContactSync();

				return chateeLoggedIn;
			}


		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			Log.d(TAG, "JSON Data: '" + jsonData + "'");
		}

		return null;
	}



	@Override
	protected void onSuccess(Chatee chateeLoggedIn) {
		Chatee oldChatee = alchemy.getChatee();
		// When the user changes, or none was stored, device id cleanup and a preference reset run
		// before the new chatee is saved.
		if (oldChatee == null || oldChatee.getId() == null || !oldChatee.getId().equals(chateeLoggedIn.getId())) {
			alchemy.tryDeletingMobileDeviceIdIfNeeded();
			alchemy.savePreferences(null);
		}
		
		
		alchemy.setChatee(chateeLoggedIn);
		alchemy.setCookie(cookie);
		// This is the password from args[1], kept in the field, not the stored one chosen for the
		// request.
		alchemy.setUserPassword(password);
		alchemy.savePreferences(chateeLoggedIn);
		addAccount(chateeLoggedIn, password);
		alchemy.setResultCode(Activity.RESULT_OK);
		activity.setResult(Activity.RESULT_OK);
		// Only a LoginActivity closes itself; other callers stay open but still get RESULT_OK.
		if (activity instanceof LoginActivity) {
			activity.finish();
		}
		alchemy.startService(new Intent(activity, UpdaterService.class));
	}

	/**
	 * String.valueOf makes a null value encode as "null".
	 */
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	private void unRegisterDevice(Chatee chatee) {
		if (chatee.getId() == null) {
			return;
		}
		String mobileDeviceID = alchemy.getMobileDeviceId();
		if (mobileDeviceID == null) {
			return;
		}
		
		
	}

	@Override
	protected void onException(Exception e, String... args) {
		alchemy.handleGeneralExceptions(activity, e);
	}

	/**
	 * Empty hook that subclasses may override to record the account.
	 */
	public void addAccount(Chatee chateeLoggedIn, String password) {}

}
