/*
 * Fetches the detail list for one extension group from the backend on a background task.
 * onBackgroundProcessCall posts the encoded group id to the group-detail endpoint with the
 * application's session cookie and rejects replies starting with "Fail". It parses the JSON into
 * the nested response class and returns its list when the reported type matches. onException
 * passes errors to the application's general handler.
 */
package tr.com.elrelix.etkinlik.helper.handler;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.base.exception.RemoteSystemFailureException;
import tr.com.elrelix.etkinlik.GroupProfileActivity;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.ExtensionGroupDetail;
import tr.com.elrelix.tools.BaseRequestAsyncTask;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.json.JSONResponseAbstract;

/**
 * It is executed on a background thread,
 * pulls the extension group details from backend.
 */
public abstract class DoGetListExtensionGroupDetailRequestHandler extends BaseRequestAsyncTask<String, List<ExtensionGroupDetail>> {

	private GroupProfileActivity groupProfileActivity;
	
	private final String TAG = GroupProfileActivity.DoGetListRelationChateeChatGroupRequestHandler.class.getSimpleName();
	
	private AlchemyApplication alchemy;

	public DoGetListExtensionGroupDetailRequestHandler(AlchemyBaseActivity activity, Integer progressId) {
		super(activity, progressId);
		alchemy = (AlchemyApplication) activity.getApplication();
	}

	@Override
	protected List<ExtensionGroupDetail> onBackgroundProcessCall(String... args) throws Exception {
		/**
		 * retry three times if it gets failed
		 */
		for (int i = 0; i < 3; i++) {
			
			String groupId = args[0];
			
			String uri = alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/get-group-detail.jsp?" +
					"groupId=" + URLEncoder.encode(String.valueOf(groupId), "UTF-8");
			InputStream is = null;
			String jsonData = null;
			// Empty replies or a mismatched type fall out of this try and start the next attempt,
			// and after three such attempts the method returns null. I/O failures and
			// RemoteSystemFailureException are not caught here, so they end the loop at once.
			try {
				URL url = new URL(uri);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Cookie", alchemy.getCookie());
				is = urlConnection.getInputStream();
				jsonData = new StreamUtils().convertStreamToString(is);
				Log.d(TAG, "jsonData = " + jsonData);
				// A reply beginning with "Fail" is thrown as a server-side rejection, not retried.
				if (jsonData.startsWith("Fail")) {
					throw new RemoteSystemFailureException("Incorrect Request");
				}
				if (!jsonData.trim().isEmpty()) {
					GsonBuilder gsonBuilder = new GsonBuilder();
					// The new instance is discarded, so only what its constructor does to the
					// builder matters.
					new GsonGeneralDeserializer(gsonBuilder);
					Gson mGson = gsonBuilder.create();
					JSONResponse jsonResponse = mGson.fromJson(jsonData, JSONResponse.class);
					// The type must equal this exact string; anything else is ignored and retried.
					if ("List<ExtensionGroupDetail>".equals(jsonResponse.getType())) {
						Log.d(TAG, "ListChateeForChatGroup - Retrieved = " + jsonResponse.getResult());
						return jsonResponse.getResult();
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// The URL is built the same way on each attempt, so a malformed one would fail
				// again and the method gives up with null.
				return null;
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				Log.d(TAG,"JSON Data: '" + jsonData + "'");
				// After unparsable JSON, a silent login runs before the loop tries again.
				alchemy.doSilentLogin();
			}
		}
		return null;
	}
	@Override
	protected void onException(Exception e, String... args) {
		alchemy.handleGeneralExceptions(activity, e);
	}
	/**
	 * Gson fills result from the reply's result field; getType is inherited from the abstract
	 * base.
	 */
	public class JSONResponse extends JSONResponseAbstract<List<ExtensionGroupDetail>> {
		private List<ExtensionGroupDetail> result;
		@Override
		public List<ExtensionGroupDetail> getResult() {
			return result;
		}
		@Override
		public void setResult(List<ExtensionGroupDetail> result) {
			this.result = result;
		}
	}
}
