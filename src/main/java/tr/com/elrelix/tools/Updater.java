/*
 * Polls a server endpoint on its own thread for conversation messages newer than a stored
 * timestamp. It saves thumbnails for messages with attachments, passes the list to the
 * application's notification handler and broadcasts the count of new announcements. The
 * application object holds the shared state: the session cookie, the host address and the
 * timestamp watermark, which each successful batch moves forward. A null cookie holds polling
 * back, while an XML reply or unparseable JSON clears the cookie and starts a silent login. The
 * loop repeats every ten seconds until deactivate is called or the thread is interrupted.
 */
package tr.com.elrelix.tools;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.List;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.intent.NEW_ANNOUNCEMENT;
import tr.com.elrelix.base.permission.RECEIVE_ANNOUNCEMENT_NOTIFICATIONS;
import tr.com.elrelix.etkinlik.RelationConversationActivity;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.etkinlik.service.UpdaterService;
import tr.com.elrelix.tools.helper.StreamUtils;

public class Updater extends Thread {

	private static final String TAG = Updater.class.getCanonicalName();

	private static final int SECOND = 1000;
	private static final int MINUTE = 60 * SECOND;

	private static final long DELAY = 10 * SECOND;

	private AlchemyApplication alchemy;

	private UpdaterService updaterService;

	/**
	 * volatile so that a deactivate call from another thread is seen by the loop; the flag is
	 * checked only at the top of each pass, so the thread stops after its current request and
	 * sleep.
	 */
	private volatile boolean paused = false;

	public Updater(UpdaterService updaterService) {

		super("UpdaterService - Updater");

		this.updaterService = updaterService;
		alchemy = (AlchemyApplication) updaterService.getApplication();
	}

	public void deactivate() {
		paused = true;
	}

	@Override
	public void run() {

		while (!paused) {

			try {

				String jsonData = null;

				//-- Wait for a session cookie before polling
				if (alchemy.getCookie() == null) {
					// Without a cookie the pass skips both the request and the announcement check,
					// and looks again after 50 seconds.
					Thread.sleep(50 * SECOND);
					continue;
				}

				try {
					//-- Get onceki zamandan beri gelen mesajlar icin , serviceLastModified

					String serviceLastModified = (alchemy.getServiceLastModified() == null) ? null
							: alchemy.getServiceLastModified();

					if (serviceLastModified == null) {
						//-- Start from the current time
						serviceLastModified = new Timestamp(System.currentTimeMillis()).toString();
						alchemy.setServiceLastModified(serviceLastModified);
					}

					URL url;

					url = new URL(alchemy.getHostAddress()
									+ "/m2m/stdsvc/etkinlik/get-last-message-for-chatee.jsp"
									//-- serviceLastModified Tarihinden sonraki tum
									//-- mesajlari getir
									+ (
											(serviceLastModified == null)
											? ""
											: "?messageCreateTime="
												+ Uri.encode(
														serviceLastModified
													)
									   )
									+ ""
							);

					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					try {
						conn.setRequestMethod("POST");

						//Request Header
						conn.setRequestProperty("Cookie", alchemy.getCookie());

						// The whole response body is read into a string; the finally blocks close
						// the stream and disconnect even if reading throws.
						InputStream isr = conn.getInputStream();
						try {
							StreamUtils su = new StreamUtils();
							jsonData = su.convertStreamToString(isr);
						} finally {
							isr.close();
						}
					} finally {
						conn.disconnect();
					}

					Log.d(TAG, "jsonData = " + jsonData);

					// A body beginning with "Fail" is dropped without further handling, and the
					// pass moves on to the announcement check.
					if (!jsonData.startsWith("Fail")) {

						// An XML body in place of JSON is treated as a lost session: the cookie is
						// cleared and a silent login is started.
						if (jsonData.startsWith("<?xml")) {
							alchemy.setCookie(null);
							alchemy.doSilentLogin();
						} else {

							if (!jsonData.trim().isEmpty()) {

								// -- Parse the response and read the RelationConversation list

								GsonBuilder gsonBuilder = new GsonBuilder();
								new GsonGeneralDeserializer(gsonBuilder);
								Gson gson = gsonBuilder.create();

								RelationConversationActivity.JSONResponseList jsonResponseList = gson.fromJson(jsonData,
										RelationConversationActivity.JSONResponseList.class);

								// Only responses whose type field names a RelationConversation
								// list are processed; any other type is ignored.
								if ("List<RelationConversation>".equals(jsonResponseList.getType())) {

									List<RelationConversation> resultList;
									resultList = jsonResponseList.getResult();

									Log.d(TAG, "List<RelationConversation> Retrieved = " + resultList);

									if (resultList != null && resultList.size() > 0) {

										//-- Mesaj Listesini dolas ve kaydet

										for (RelationConversation relationConversation : resultList) {

											// A thumbnail is saved only when the conversation has
											// a file MIME type and its message carries a thumbnail
											// path.
											if (relationConversation.getFileMimeType() != null)
											{
												if (relationConversation.getMessage().getThumbnailImagePath() != null)
												{
													alchemy.saveThumbnailImage(relationConversation);
												}
											}
										}//-- end for

										//-- Tarih yaziliyor..(Tarih format sirasinin duzgun olmasina dikkat edilmeli)
										alchemy.setServiceLastModified(
												resultList.get(resultList.size() -1)
												.getCreateTime()
												.toString()
										);

										// The watermark set just above comes from the createTime
										// of the last list element, so the order of the returned
										// list decides where the next poll starts; the whole list,
										// including entries without attachments, is then handed on
										// for notifications.
										alchemy.getNotificationHandler().addNotifications(resultList);
									}
								}

							}
						}
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (ProtocolException e) {
					e.printStackTrace();
				} catch (JsonSyntaxException e) {
					// Malformed JSON is also treated as an expired session: the cookie is cleared,
					// the raw body is logged and a silent login is started.
					e.printStackTrace();
					alchemy.setCookie(null);

					Log.d(TAG, "JSON Data: '" + jsonData + "'");

					//-- Re-login
					alchemy.doSilentLogin();
				} catch (IOException e) {
					// Network failures are only logged; the pass still goes on to the announcement
					// check and the regular sleep.
					e.printStackTrace();
				}

				// Runs on every pass that had a cookie, whether the message poll succeeded or not.
				int count = alchemy.fetchNewAnnouncementCount();

				if (count > 0) {
					Intent intent = new Intent(NEW_ANNOUNCEMENT.name);
					intent.putExtra("EXTRA_NEW_ANNOUNCEMENT_COUNT", count);
					// The broadcast carries the permission name, so only receivers holding that
					// permission get it.
					updaterService.sendBroadcast(intent, RECEIVE_ANNOUNCEMENT_NOTIFICATIONS.name);
					Log.d(TAG, "We have a new status");
				}

				//-- Sleep
				Thread.sleep(DELAY);

			} catch (InterruptedException e) {
				// An interrupt during either sleep sets paused, which ends the loop at its next
				// check.
				deactivate();
			}
		} // -- while (!paused)
	}

}
