/*
 * Asks the backend to resend an activation code by sending a phone number, and optionally a chatee
 * id, as a URL-encoded form POST with the fixed Cookie value "-". The server's text reply is
 * returned as is unless it begins with "Fail". In that case, or on a malformed URL, the result is
 * null, and onException hands other errors to the application's general handler.
 */
package tr.com.elrelix.etkinlik.helper.handler;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.etkinlik.model.ChatSession;
import tr.com.elrelix.tools.BaseRequestAsyncTask;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.json.JSONResponseAbstract;

public abstract class DoReSendActivationCodeRequestHandler extends BaseRequestAsyncTask<String, String>  {

	private final AlchemyApplication alchemy;

	protected DoReSendActivationCodeRequestHandler(AlchemyBaseActivity activity, Integer progressId) {
		super(activity, progressId);
		alchemy = (AlchemyApplication) activity.getApplication();
	}

	@Override
	protected String onBackgroundProcessCall(String... args) throws Exception {
		// args[0] may be null, and args[1] is expected to hold the phone number.
		String chateeIdStr = args[0];
		String phoneNumberStr = args[1];
		try {
			URL url = new URL(alchemy.getHostAddress()+"/public/integration/re-send-activation-code");
			String urlParameters = "";
			if (chateeIdStr != null) {
				// The trailing & joins the optional chatee id to the phone number parameter, e.g.
				// chateeId=7&phoneNumber=5551234.
				urlParameters += "chateeId="+URLEncoder.encode(chateeIdStr, "UTF-8")+"&";
			}
			// String.valueOf turns a null phone number into the text "null" rather than failing.
			urlParameters += "phoneNumber=" + URLEncoder.encode(String.valueOf(phoneNumberStr), "UTF-8");

			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Cookie", "-");

			StreamUtils streamUtils = new StreamUtils();
			streamUtils.prepareForUrlEncodedFormDataRequest(urlConnection, urlParameters);

			InputStream is = urlConnection.getInputStream();
			String result = new StreamUtils().convertStreamToString(is);
			Log.d("ContentValues", "activate user result = " + result);
			urlConnection.disconnect();
			if (result != null && !result.startsWith("Fail")) {
				return result;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onException(Exception e, String... args) {
		alchemy.handleGeneralExceptions(activity,e);
	}


	private class JSONResponseChatSession extends JSONResponseAbstract<ChatSession> {
		private ChatSession result;

		@Override
		public ChatSession getResult() {
			return result;
		}

		@Override
		public void setResult(ChatSession result) {
			this.result = result;
		}
	}	
}
