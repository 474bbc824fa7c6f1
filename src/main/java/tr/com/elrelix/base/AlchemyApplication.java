/*
 * Holds the app-wide state of a messaging client and the calls that move it. A setup state machine
 * is stored in SharedPreferences and advances only when nextState() is called; before that,
 * callers report a result through operationSucceed, operationFailed or setResultCode. Identity,
 * counters and sync cursors live in the "alchemy" preferences, while server endpoints are only
 * read from "alchemy_server". Outgoing messages are written to the database, added to
 * listMessageProcessorQueue and picked up after a broadcast that wakes UpdaterService's
 * MessageProcessor. Incoming pushes go through addReceivedMessage, which updates the database, the
 * session row, the notification and the open screen. Network helpers are blocking
 * HttpURLConnection POSTs that send the session cookie and call doSilentLogin when the reply shows
 * the session is gone.
 */
package tr.com.elrelix.base;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.security.auth.login.LoginException;

import it.sauronsoftware.ftp4j.FTPClient;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.dal.chatsession.TellMeChatSessionData;
import tr.com.elrelix.dal.contacts.ContactsController;
import tr.com.elrelix.dal.contacts.PhoneContact;
import tr.com.elrelix.dal.contacts.TellMeContactsData;
import tr.com.elrelix.dal.relationchateechatgroup.TellMeRelationChateeChatGroupData;
import tr.com.elrelix.dal.relationconversation.HelperCursorToRelationConversationConverter;
import tr.com.elrelix.dal.relationconversation.TellMeRelationConversationData;
import tr.com.elrelix.etkinlik.ChatGroupsAndChatsActivity;
import tr.com.elrelix.etkinlik.RelationConversationActivity;
import tr.com.elrelix.etkinlik.SignupActivity;
import tr.com.elrelix.etkinlik.WelcomeActivity;
import tr.com.elrelix.etkinlik.disk.UploaderActivity;
import tr.com.elrelix.etkinlik.firebase.TellMeFirebaseInstanceIDService;
import tr.com.elrelix.etkinlik.firebase.TellMeFirebaseMessagingService;
import tr.com.elrelix.etkinlik.helper.IncompleteMessageStatus;
import tr.com.elrelix.etkinlik.helper.MimeTypes;
import tr.com.elrelix.etkinlik.helper.TypeApplicationState;
import tr.com.elrelix.etkinlik.helper.TypeMessage;
import tr.com.elrelix.etkinlik.helper.TypeNotificationStatus;
import tr.com.elrelix.etkinlik.helper.TypeUploadError;
import tr.com.elrelix.etkinlik.helper.json.JSONResponseLightChatee;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.Kullanici;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.etkinlik.model.Message;
import tr.com.elrelix.etkinlik.model.Personel;
import tr.com.elrelix.etkinlik.model.RelationChateeChatGroup;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.etkinlik.model.helper.LightChatee;
import tr.com.elrelix.etkinlik.receiver.NetworkReceiver;
import tr.com.elrelix.etkinlik.service.AlchemyAccountSyncService;
import tr.com.elrelix.etkinlik.service.UpdaterService;
import tr.com.elrelix.telnet.client.TelnetClient;
import tr.com.elrelix.tools.AlchemyContactSyncAdapter;
import tr.com.elrelix.tools.DownloadExecutionPool;
import tr.com.elrelix.tools.MessageProcessor;
import tr.com.elrelix.tools.NetworkUnavailableException;
import tr.com.elrelix.tools.NotificationHandler;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.helper.HasBadgeCountDisplay;
import tr.com.elrelix.tools.helper.LinkedHashMapWithPutTop;
import tr.com.elrelix.tools.helper.NewRecordsAwareHashSet;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.image.FileCache;
import tr.com.elrelix.tools.json.JSONResponseListAbstract;
import tr.com.zalviro.R;

/**
 * Uygulama sınıfı: durum makinesi, kimlik ve tercihler, sunucu ayarları, paylaşılan nesneler,
 * mesaj/kişi işlemleri. Tercihler "alchemy", sunucu ayarları "alchemy_server" dosyasında tutulur.
 */
public class AlchemyApplication extends Application {

	private static final String TAG = AlchemyApplication.class.getSimpleName();

	// Tercih dosyaları
	private static final String PREFS = "alchemy";
	private static final String PREFS_SERVER = "alchemy_server";

	// Durum anahtarları
	private static final String K_STATE = "state";
	/**
	 * Presence is tested with contains(), so getReturnCodeForActivation can return null when
	 * nothing was stored. activationSucceeded treats only Activity.RESULT_OK as success.
	 */
	private static final String K_RETURN_CODE_FOR_ACTIVATION = "returnCodeForActivation";
	private static final String K_IS_ACTIVATION_CODE_SENT = "isActivationCodeSent";
	/**
	 * Holds a SystemClock.elapsedRealtime() value in ms, not wall-clock time.
	 * isActivationCodeExpired compares it against ACTIVATION_CODE_LIFETIME.
	 */
	private static final String K_ACTIVATION_CODE_REQUEST_TIME = "activationCodeRequestTime";
	private static final String K_FORGOT_PASSWORD = "forgotPassword";
	private static final String K_SIGNUP_FAILURE_COUNT = "signupFailureCount";
	// Kimlik anahtarları
	private static final String K_CHATEE_JSON = "chateeJson";
	/**
	 * Written by savePreferences and removed, together with the chatee JSON, by resetKeyUserId and
	 * by the IDENTITY_KEYS purge.
	 */
	private static final String K_USER_ID = "keyUserId";
	private static final String K_USER_PHONE_NUMBER = "userPhoneNumber";
	private static final String K_USER_PASSWORD = "userPassword";
	private static final String K_ACTIVATION_PHONE_NUMBER = "activationPhoneNumber";
	private static final String K_USER_REGION_CODE = "userRegionCode";
	// Cihaz anahtarları
	private static final String K_MOBILE_DEVICE_ID = "mobileDeviceId";
	private static final String K_DEVICE_TOKEN = "deviceToken";
	// Eşitleme anahtarları
	private static final String K_SERVER_TIME_DIFF = "serverTimeDiff";
	private static final String K_SERVICE_LAST_MODIFIED = "serviceLastModified";
	/**
	 * Values already stored on devices are read under this exact key text, so the string must not
	 * be changed.
	 */
	private static final String K_LAST_TIME_CONTACTS_SYNC = "lastTimeContacsSync";
	private static final String K_CONTACTS_WAITING_UPDATE = "contactsWaitingUpdate";
	/**
	 * A plain stored flag with a getter and setter. The state machine here never reads it.
	 */
	private static final String K_IS_UNKNOWN_GROUP_MEMBER_SYNC = "isUnknownGroupMemberSync";
	// Sayaçlar
	private static final String K_BADGE_COUNT = "badgeCount";
	/**
	 * The positive and negative sort counters are read, incremented or decremented, and written
	 * back under counterLock. Each call persists the new value, so numbering continues after a
	 * restart.
	 */
	private static final String K_SORT_KEY_POSITIVE = "sortKeyPositive";
	private static final String K_SORT_KEY_NEGATIVE = "sortKeyNegative";
	/**
	 * Last issued client message number. getMessageNo increments it, and savePreferences only ever
	 * raises it to the server's last number.
	 */
	private static final String K_MESSAGE_NO = "messageNo";

	/**
	 * savePreferences(null) bunları siler; durum, bölge, sayaçlar, cihaz jetonu ve sunucu ayarları
	 * kalır.
	 */
	private static final String[] IDENTITY_KEYS = {
			K_CHATEE_JSON, K_USER_ID, K_USER_PHONE_NUMBER, K_USER_PASSWORD, K_ACTIVATION_PHONE_NUMBER,
			K_IS_ACTIVATION_CODE_SENT, K_ACTIVATION_CODE_REQUEST_TIME, K_FORGOT_PASSWORD,
			K_SERVICE_LAST_MODIFIED, K_LAST_TIME_CONTACTS_SYNC, K_IS_UNKNOWN_GROUP_MEMBER_SYNC,
			K_CONTACTS_WAITING_UPDATE, K_BADGE_COUNT };

	// Sunucu ayarları ("alchemy_server") ve varsayılanları: yerel sunucu yerine geçen program
	private static final String S_HOST_ADDRESS = "host_address";
	private static final String S_FILE_HOST_ROOT = "file_host_root";
	private static final String S_FTP_HOST = "ftp_host";
	private static final String S_FTP_PORT = "ftp_port";
	private static final String S_FTP_USER = "ftp_user";
	private static final String S_FTP_PASSWORD = "ftp_password";
	private static final String S_PUSH_HOST = "push_host";
	private static final String S_PUSH_PORT = "push_port";
	private static final String S_VIDEO_CONFERENCE_HOST = "video_conference_host";
	private static final String S_VIDEO_CONFERENCE_UDP_PORT = "video_conference_udp_port";
	private static final String S_HELP_LINK = "help_link";
	private static final String S_MAPS_HOST = "maps_host";
	private static final String S_INTERVAL = "interval";
	private static final String S_DEVICE_SECRET = "device_secret";
	private static final String S_DEBUG = "debug";

	/**
	 * Each default applies only while the matching key is missing from the "alchemy_server" file.
	 * This class reads that file but never writes to it.
	 */
	private static final String DEFAULT_HOST_ADDRESS = "http://127.0.0.1:19080";
	private static final String DEFAULT_FILE_HOST_ROOT = "http://127.0.0.1:19080/files/";
	private static final String DEFAULT_FTP_HOST = "127.0.0.1";
	private static final int DEFAULT_FTP_PORT = 2121;
	private static final String DEFAULT_FTP_USER = "alchemy";
	private static final String DEFAULT_FTP_PASSWORD = "alchemy";
	private static final String DEFAULT_PUSH_HOST = "127.0.0.1";
	private static final int DEFAULT_PUSH_PORT = 8091;
	/**
	 * Stored as host:port. getVideoConferenceHost and getVideoConferenceUdpPort split it on the
	 * last colon.
	 */
	private static final String DEFAULT_VIDEO_CONFERENCE_HOST = "127.0.0.1:19080";
	/**
	 * UDP port used when the conference address has no usable port and no explicit UDP port key is
	 * stored.
	 */
	private static final int DEFAULT_VIDEO_CONFERENCE_PORT = 19080;
	/**
	 * Delay in ms for the one-shot UpdaterService alarm: 300000 ms is five minutes after the alarm
	 * is set.
	 */
	private static final int DEFAULT_INTERVAL = 300000;
	private static final String DEFAULT_MAPS_HOST = "http://127.0.0.1:19081";

	/** Aktivasyon kodunun ömrü (ActivationActivity ile aynı). */
	private static final long ACTIVATION_CODE_LIFETIME = 120000;

	/**
	 * Sent with setPackage(getPackageName()) in sendMessageProcessorBroadcast, so only this app's
	 * receivers get it.
	 */
	private static final String ACTION_PROCESS_MESSAGE = "tr.com.elrelix.PROCESS_MESSAGE";

	/** Tercihlerdeki chatee JSON'u için sabit tarih biçimli Gson. */
	private static final Gson PREFS_GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS").create();

	/**
	 * TypeMessage sırasına göre simgeler; "" simge yok demektir.
	 */
	public static String[] aMessageType = {
			"", "\u260E", "\uD83D\uDC64", "\uD83D\uDCF7", "\uD83C\uDFA5", "\uD83D\uDCE2", "\u231A", "\u23F0",
			"\u2714", "\uD83C\uDFA4", "\uD83D\uDCCE", "\uD83D\uDCCD", "\uD83D\uDD17", "\uD83D\uDEAB", "\uD83C\uDF89" };

	/**
	 * TypeMessage sırasına göre etiketler.
	 */
	private static final String[] MESSAGE_TYPE_TEXTS = {
			"", "Telefon", "Kişi", "Fotoğraf", "Video", "Duyuru", "Saat", "Alarm",
			"Onay", "Ses", "Dosya", "Konum", "Bağlantı", "Bu mesaj silindi", "Kutlama" };

	/**
	 * NONE means nothing has been reported since the last nextState(). With NONE, transition()
	 * either keeps the state or takes only its automatic moves, such as Activation_Success to
	 * Login.
	 */
	private enum Outcome {
		NONE, SUCCEEDED, FAILED
	}

	// ---- Durum makinesi
	private final Object stateLock = new Object();
	/**
	 * Cache of the persisted state. It is null until the first getApplicationState() call reads
	 * it, and nextState() then keeps it current.
	 */
	private volatile TypeApplicationState applicationState;
	/**
	 * Consumed by nextState(): it is reset to NONE on every call, whether or not the transition
	 * used it. It is guarded by stateLock.
	 */
	private Outcome pendingOutcome = Outcome.NONE;
	/**
	 * When set together with a FAILED outcome, nextState() jumps straight to this state instead of
	 * asking transition().
	 */
	private TypeApplicationState pendingFailState;
	/**
	 * Only the three WelcomeActivity redirect codes are consumed. Any other value stays stored and
	 * nextState() ignores it.
	 */
	private Integer resultCode;

	// ---- Kimlik
	private final Object chateeLock = new Object();
	private volatile Chatee chatee;
	/**
	 * Separates "not yet read from preferences" from "no chatee stored", so a missing chatee is
	 * not re-read on every getChatee() call.
	 */
	private volatile boolean chateeLoaded;
	/**
	 * Kept only in memory. After a process restart it is null until doSilentLogin sets it again,
	 * and savePreferences(null) clears it.
	 */
	private volatile String cookie;
	private final Object loginLock = new Object();
	/**
	 * elapsedRealtime of the last successful silent login. Inside the next 5000 ms a login is
	 * skipped while a cookie exists.
	 */
	private volatile long lastSilentLoginTime;
	/**
	 * Makes each read-modify-write of a preference counter atomic. Without it, two threads could
	 * read the same value and hand out the same number twice.
	 */
	private final Object counterLock = new Object();
	private volatile Long serverTimeDiff;

	// ---- Sahip olunan nesneler
	private TellMeChatSessionData tellMeChatSessionData;
	private TellMeContactsData tellMeContactsData;
	private TellMeRelationConversationData tellMeRelationConversationData;
	private TellMeRelationChateeChatGroupData tellMeRelationChateeChatGroupData;
	private ContactsController contactsController;
	private NotificationHandler notificationHandler;
	private DownloadExecutionPool downloadExecutionPool;
	private AlchemyContactSyncAdapter syncAdapter;
	private volatile FTPClient ftpClient;
	private volatile ExecutorService executorServiceInstaller;
	private volatile UpdaterService updaterService;
	private volatile TellMeFirebaseMessagingService tellMeFirebaseMessagingService;
	private volatile TellMeFirebaseInstanceIDService tellMeFirebaseInstanceIDService;
	private volatile AlchemyAccountSyncService alchemyAccountSyncService;
	/**
	 * Set from outside and cleared by sendMessageProcessorBroadcast just before it restarts the
	 * service.
	 */
	private volatile boolean serviceRunning;

	/** Ağ ve arka plan işleri için tek iş parçacıklı yürütücü. */
	private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Allows at most one missed-messages sync to be queued or running. It is set by compareAndSet
	 * and cleared in the task's finally block.
	 */
	private final AtomicBoolean missedMessagesSyncRunning = new AtomicBoolean(false);
	/**
	 * Set in onCreate. runOnMainThread creates it if a call arrives before that.
	 */
	private Handler mainHandler;

	// ---- Mesajlar
	private final Object queueLock = new Object();
	/**
	 * Becomes true once messages left pending in the database have been merged into the in-memory
	 * queue. This happens once per process, and only once a chatee exists.
	 */
	private volatile boolean queueSeeded;
	/**
	 * Copy-on-write, so the processor and addMessagesToQueue can iterate while other threads
	 * append without a ConcurrentModificationException.
	 */
	private final List<RelationConversation> listMessageProcessorQueue = new CopyOnWriteArrayList<RelationConversation>();
	private volatile boolean mapFilesSeeded;
	/**
	 * Keyed by client message number, the same number convertToMessage puts on the Message.
	 */
	private final Map<Integer, UploaderActivity.Asset> mapFilesToUpload = Collections.synchronizedMap(new HashMap<Integer, UploaderActivity.Asset>());
	/**
	 * One in-memory message set per chat session id, created on demand by
	 * getChatSessionConversationList.
	 */
	private final ConcurrentHashMap<String, NewRecordsAwareHashSet<RelationConversation>> mapChatSessionConversationList = new ConcurrentHashMap<String, NewRecordsAwareHashSet<RelationConversation>>();
	private final LinkedHashMapWithPutTop mapChatSession = new LinkedHashMapWithPutTop();
	/**
	 * Keyed by chat session id. Setting null removes the entry.
	 */
	private final Map<String, IncompleteMessageStatus> mapIncompleteMessageStatus = new ConcurrentHashMap<String, IncompleteMessageStatus>();
	private final List<RelationConversation> listSelectedRelationConversation = Collections.synchronizedList(new ArrayList<RelationConversation>());
	private volatile List<RelationConversation> listMessageDetails;
	private volatile RelationConversation activeCallerMessage;
	private volatile String conferenceActivationCode;
	/**
	 * Both video-conference flags start true for each process and are not persisted.
	 */
	private volatile boolean isVideoConfSendingVideo = true;
	private volatile boolean isVideoConfSpeakerActive = true;

	// ---- Kişiler
	private final Map<String, Chatee> chateeCache = new ConcurrentHashMap<String, Chatee>();
	/**
	 * Ids of chat sessions whose member list requestListRelationChateeChatGroup refreshed from the
	 * server.
	 */
	private final Collection<String> listUpdatedChatGroups = Collections.synchronizedSet(new HashSet<String>());
	private volatile List<RelationChateeChatGroup> listRelationChateeChatGroup;
	private volatile List<Chatee> listChatee = new ArrayList<Chatee>();
	private volatile Chatee selectedChatee;
	private volatile LookupChatGroup selectedLookupChatGroup;
	private volatile List<PhoneContact> listSelectedContacts = new ArrayList<PhoneContact>();
	private volatile PhoneContact selectedContact;
	private volatile String currentGroupName;

	// ---- Dosya ve paylaşım
	private volatile List<UploaderActivity.Asset> listFiles = new ArrayList<UploaderActivity.Asset>();
	private volatile List<UploaderActivity.Asset> assetListSharedFiles;
	private volatile List<Uri> listSharedFiles;
	private volatile String sharedText;
	private volatile boolean sharingMode;
	private volatile List<ChatSessionExtended> listReceiverChatSessions;
	private volatile Uri recordedAudio;
	private volatile String attachmentMimetype = "*/*";

	// ---- Arayüz
	private volatile WeakReference<Activity> activityStarted = new WeakReference<Activity>(null);
	private volatile WeakReference<Activity> activityPrevious = new WeakReference<Activity>(null);
	private volatile ChatSessionExtended chatSession;
	private volatile boolean existsNetworkConn;
	/**
	 * Touched only on the UI thread inside showNetworkUnavailableMessageDialog. It prevents a
	 * second dialog while one is showing.
	 */
	private WeakReference<AlertDialog> networkDialog = new WeakReference<AlertDialog>(null);

	@Override
	public void onCreate() {
		super.onCreate();
		// Created first, because the service start further down posts through this handler.
		mainHandler = new Handler(Looper.getMainLooper());

		// Açık activity'yi izle (kimse kendini kaydetmiyor)
		registerActivityLifecycleCallbacks(new ActivityTracker());

		// Ağ durumu: ilk değer ConnectivityManager'dan, sonrası NetworkReceiver'dan
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		// Seeds the connection flag once at startup. Later changes arrive through
		// setExistsNetworkConn.
		existsNetworkConn = networkInfo != null && networkInfo.isConnected();
		IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// From API 33, registerReceiver needs an explicit exported or not-exported flag, or the
		// call throws.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(new NetworkReceiver(), connectivityFilter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(new NetworkReceiver(), connectivityFilter);
		}

		// Hazır bir kurulumda servis ve alarm
		if (getApplicationState() == TypeApplicationState.Ready && getChateeId() != null) {
			// nextState() makes the same two calls on entering Ready, so this branch covers a
			// process restart after setup has already finished.
			createAlarmToStartServicePeriodically(this, getInterval());
			startUpdaterService();
		}
	}

	/**
	 * Looks the file up on every call. The platform caches SharedPreferences instances, so
	 * repeated calls do not reload from disk.
	 */
	private SharedPreferences prefs() {
		return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private SharedPreferences serverPrefs() {
		return getSharedPreferences(PREFS_SERVER, Context.MODE_PRIVATE);
	}

	private void runOnMainThread(Runnable runnable) {
		// Covers calls that arrive before onCreate has assigned the handler.
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		// post() always queues the runnable, even when called on the main thread, so it never runs
		// inline.
		mainHandler.post(runnable);
	}

	// =====================================================================================
	// (a) Durum makinesi
	// =====================================================================================

	public TypeApplicationState getApplicationState() {
		TypeApplicationState state = applicationState;
		// Reads preferences only on the first call. A missing key or an unreadable name leaves the
		// state at None.
		if (state == null) {
			String name = prefs().getString(K_STATE, null);
			state = TypeApplicationState.None;
			if (name != null) {
				try {
					// valueOf throws for a stored name that no longer matches an enum constant,
					// and that is logged and treated as None.
					state = TypeApplicationState.valueOf(name);
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "Unknown state " + name);
				}
			}
			// The parsed value is cached without stateLock. nextState() overwrites it under the
			// lock.
			applicationState = state;
		}
		return state;
	}

	/**
	 * Only records the outcome; nothing moves until nextState(). A second report before
	 * nextState() replaces the first one.
	 */
	public void operationSucceed() {
		synchronized (stateLock) {
			pendingOutcome = Outcome.SUCCEEDED;
			pendingFailState = null;
		}
	}

	/**
	 * Clears any explicit fail target, so transition() picks the failure state for the current
	 * state.
	 */
	public void operationFailed() {
		synchronized (stateLock) {
			pendingOutcome = Outcome.FAILED;
			pendingFailState = null;
		}
	}

	/**
	 * failState becomes the next state as-is on the next nextState(), whatever the current state
	 * is.
	 */
	public void operationFailed(TypeApplicationState failState) {
		synchronized (stateLock) {
			pendingOutcome = Outcome.FAILED;
			pendingFailState = failState;
		}
	}

	public void setResultCode(int code) {
		synchronized (stateLock) {
			// Autoboxed. It stays until nextState() consumes it, and only if it is a redirect
			// code.
			resultCode = code;
		}
	}

	/**
	 * Yönlendirme kodu varsa ona geçer (kod tüketilir); yoksa bekleyen sonuca göre (bir kez
	 * tüketilir) ya da sonuç yoksa yalnızca kendiliğinden geçişlere göre ilerler. Yeni durum
	 * kaydedilir ve döndürülür.
	 */
	public TypeApplicationState nextState() {
		TypeApplicationState current;
		TypeApplicationState next;
		synchronized (stateLock) {
			// Read inside the lock, so the current state and the pending outcome belong to the
			// same step.
			current = getApplicationState();
			Integer code = resultCode;
			// A redirect code takes priority and throws away any pending outcome or fail target.
			// For example, a pending FAILED plus RESULT_REDIRECT_TO_LOGIN yields Login_None.
			if (code != null && (code == WelcomeActivity.RESULT_REDIRECT_TO_LOGIN
					|| code == WelcomeActivity.RESULT_REDIRECT_TO_SIGNUP
					|| code == WelcomeActivity.RESULT_REDIRECT_TO_ACTIVATION)) {
				resultCode = null;
				pendingOutcome = Outcome.NONE;
				pendingFailState = null;
				if (code == WelcomeActivity.RESULT_REDIRECT_TO_LOGIN) {
					next = TypeApplicationState.Login_None;
				} else if (code == WelcomeActivity.RESULT_REDIRECT_TO_SIGNUP) {
					next = TypeApplicationState.SignUp;
				} else {
					// An activation redirect lands on WaitingCodeFromUser only if a code was sent
					// and has not yet expired, and on ReSendNeeded otherwise.
					next = activationEntry();
				}
			} else {
				Outcome outcome = pendingOutcome;
				TypeApplicationState explicitFailState = pendingFailState;
				// Reset before the transition is computed, so an outcome is never applied twice
				// even if transition() ignores it.
				pendingOutcome = Outcome.NONE;
				pendingFailState = null;
				if (outcome == Outcome.FAILED && explicitFailState != null) {
					next = explicitFailState;
				} else {
					next = transition(current, outcome);
				}
			}
			// The cache is updated at once. apply() writes the file asynchronously, but later
			// reads in this process see the new value right away.
			applicationState = next;
			prefs().edit().putString(K_STATE, next.name()).apply();
		}
		Log.d(TAG, "nextState: " + current + " -> " + next);
		// Starts the alarm and service only on the step into Ready. Repeated nextState() calls
		// while already Ready start nothing.
		if (next == TypeApplicationState.Ready && current != TypeApplicationState.Ready) {
			// İlk kurulum bitti: servis işlemciyle yeniden başlasın
			createAlarmToStartServicePeriodically(this, getInterval());
			startUpdaterService();
		}
		return next;
	}

	/**
	 * Example: current SignUp, outcome SUCCEEDED and a chatee stored. The request time and sent
	 * flag are written, then activationEntry() sees a code 0 ms old (less than 120000) and returns
	 * Activation_WaitingCodeFromUser.
	 */
	private TypeApplicationState transition(TypeApplicationState current, Outcome outcome) {
		boolean succeeded = outcome == Outcome.SUCCEEDED;
		boolean failed = outcome == Outcome.FAILED;
		switch (current) {
		case None:
			// None moves to SignUp only on success. Failure or no outcome stays in None.
			return succeeded ? TypeApplicationState.SignUp : TypeApplicationState.None;
		case SignUp:
		case SignUp_Fail:
			if (succeeded) {
				// Kayıt önce chatee'yi saklar; chatee yoksa bu başarı kayda ait değildir
				if (getChatee() == null) {
					return current;
				}
				// The activation timer starts here, so the code's lifetime counts from the moment
				// signup succeeded.
				prefs().edit().putLong(K_ACTIVATION_CODE_REQUEST_TIME, SystemClock.elapsedRealtime())
						.putBoolean(K_IS_ACTIVATION_CODE_SENT, true).apply();
				return activationEntry();
			}
			// A failure from SignUp or SignUp_Fail goes to SignUp_Fail. With no outcome the state
			// stays.
			return failed ? TypeApplicationState.SignUp_Fail : current;
		case Activation_None:
			// From Activation_None, either no outcome or success goes through activationEntry();
			// only a failure goes to Activation_Fail.
			return failed ? TypeApplicationState.Activation_Fail : activationEntry();
		case Activation_WaitingCodeFromUser:
		case Activation_Fail:
			if (succeeded) {
				return activationSucceeded();
			}
			if (failed) {
				// Failure splits on expiry. With the code requested at elapsed 10000 and now at
				// 140000, 130000 ≥ 120000, so the result is Activation_Fail_CodeTimeout.
				return isActivationCodeExpired() ? TypeApplicationState.Activation_Fail_CodeTimeout : TypeApplicationState.Activation_Fail;
			}
			// With no outcome, an expired code alone moves the state to ReSendNeeded. Otherwise it
			// keeps waiting.
			return isActivationCodeExpired() ? TypeApplicationState.Activation_ReSendNeeded : current;
		case Activation_ReSendNeeded:
			if (succeeded) {
				return activationSucceeded();
			}
			// ReSendNeeded leaves only on success. Failures and empty steps keep it.
			return current;
		case Activation_Fail_CodeMismatch:
		case Activation_Fail_CodeTimeout:
			if (succeeded) {
				return activationSucceeded();
			}
			// Welcome bu durumlar için ekran açmaz; yeniden gönderme gerekir
			return failed ? current : TypeApplicationState.Activation_ReSendNeeded;
		case Activation_Success:
			// Activation_Success always moves on to Login, whatever outcome was reported.
			return TypeApplicationState.Login;
		case Login_None:
		case Login:
		case Login_Fail:
			if (succeeded) {
				// Clearing the contacts sync time forces the ContactSync step to run again before
				// it can advance. The forgot-password flag is reset at the same point.
				prefs().edit().remove(K_LAST_TIME_CONTACTS_SYNC).putBoolean(K_FORGOT_PASSWORD, false).apply();
				return TypeApplicationState.ReadyUp_ContactSync;
			}
			return failed ? TypeApplicationState.Login_Fail : current;
		case ReadyUp_ContactSync:
		case ReadyUp_ContactSync_Fail:
			if (succeeded) {
				// Yalnızca kişi aktarımı kaydedildiyse ilerler
				return getLastTimeContacsSync() != null ? TypeApplicationState.ReadyUp_ChatSessionsSync : current;
			}
			return failed ? TypeApplicationState.ReadyUp_ContactSync_Fail : current;
		case ReadyUp_ChatSessionsSync:
		case ReadyUp_ChatSessionsSync_Fail:
			// Each ReadyUp pair uses step(): success goes on, failure goes to the _Fail twin, and
			// no outcome stays. Reporting success from a _Fail state resumes the chain.
			return step(current, outcome, TypeApplicationState.ReadyUp_CSPP_None, TypeApplicationState.ReadyUp_ChatSessionsSync_Fail);
		case ReadyUp_CSPP_None:
			// CSPP_None has no failure target, so a failure here stays put.
			return succeeded ? TypeApplicationState.ReadyUp_CSPP_UnknownContactsSync : current;
		case ReadyUp_CSPP_UnknownContactsSync:
		case ReadyUp_CSPP_UnknownContactsSync_Fail:
			return step(current, outcome, TypeApplicationState.ReadyUp_CSPP_RCCG_Sync, TypeApplicationState.ReadyUp_CSPP_UnknownContactsSync_Fail);
		case ReadyUp_CSPP_RCCG_Sync:
		case ReadyUp_CSPP_RCCG_Sync_Fail:
			return step(current, outcome, TypeApplicationState.ReadyUp_CSPP_UnreadMessagesSync, TypeApplicationState.ReadyUp_CSPP_RCCG_Sync_Fail);
		case ReadyUp_CSPP_UnreadMessagesSync:
		case ReadyUp_CSPP_UnreadMessagesSync_Fail:
			return step(current, outcome, TypeApplicationState.ReadyUp_CSPP_ProcessUnreadMessages, TypeApplicationState.ReadyUp_CSPP_UnreadMessagesSync_Fail);
		case ReadyUp_CSPP_ProcessUnreadMessages:
		case ReadyUp_CSPP_ProcessUnreadMessages_Fail:
			return step(current, outcome, TypeApplicationState.Ready, TypeApplicationState.ReadyUp_CSPP_ProcessUnreadMessages_Fail);
		case Ready:
			// Ready is terminal for transition(). Leaving it needs an explicit fail target or a
			// redirect code.
			return TypeApplicationState.Ready;
		case Logout:
			// Logout always resolves to Login_None.
			return TypeApplicationState.Login_None;
		default:
			// States not listed above never move through transition().
			return current;
		}
	}

	private TypeApplicationState step(TypeApplicationState current, Outcome outcome, TypeApplicationState onSuccess, TypeApplicationState onFail) {
		// Shared rule for the sync steps: SUCCEEDED goes to onSuccess, FAILED goes to onFail, and
		// NONE keeps current.
		if (outcome == Outcome.SUCCEEDED) {
			return onSuccess;
		}
		return outcome == Outcome.FAILED ? onFail : current;
	}

	/**
	 * Aktivasyon cevabı RESULT_OK ise başarı; değilse (kod yeniden gönderildi) kodu beklemeye döner.
	 */
	private TypeApplicationState activationSucceeded() {
		Integer returnCode = getReturnCodeForActivation();
		// Only RESULT_OK counts. A stored code of any other value, or none at all, sends the flow
		// back to activationEntry().
		if (returnCode != null && returnCode == Activity.RESULT_OK) {
			// A confirmed activation resets the signup failure counter to zero.
			prefs().edit().putInt(K_SIGNUP_FAILURE_COUNT, 0).apply();
			return TypeApplicationState.Activation_Success;
		}
		return activationEntry();
	}

	private TypeApplicationState activationEntry() {
		boolean sent = prefs().getBoolean(K_IS_ACTIVATION_CODE_SENT, false);
		// Both conditions are needed. If the sent flag is false, even a fresh request time gives
		// ReSendNeeded.
		return sent && !isActivationCodeExpired() ? TypeApplicationState.Activation_WaitingCodeFromUser : TypeApplicationState.Activation_ReSendNeeded;
	}

	private boolean isActivationCodeExpired() {
		// Example: with no stored request time (read as 0), the code counts as expired once the
		// device has been up for 120000 ms.
		return ACTIVATION_CODE_LIFETIME <= SystemClock.elapsedRealtime() - getActivationCodeRequestTime();
	}

	public void setReturnCodeForActivation(int returnCode) {
		prefs().edit().putInt(K_RETURN_CODE_FOR_ACTIVATION, returnCode).apply();
	}

	public Integer getReturnCodeForActivation() {
		SharedPreferences preferences = prefs();
		return preferences.contains(K_RETURN_CODE_FOR_ACTIVATION) ? preferences.getInt(K_RETURN_CODE_FOR_ACTIVATION, 0) : null;
	}

	public void setIsActivationCodeSent(boolean isActivationCodeSent) {
		prefs().edit().putBoolean(K_IS_ACTIVATION_CODE_SENT, isActivationCodeSent).apply();
	}

	/**
	 * elapsedRealtime tabanlı; cihaz yeniden başladıysa (kayıtlı değer daha büyük) 0 döner.
	 */
	public long getActivationCodeRequestTime() {
		long requestTime = prefs().getLong(K_ACTIVATION_CODE_REQUEST_TIME, 0);
		// elapsedRealtime restarts from zero at boot, so a stored value larger than now comes from
		// before a reboot. Returning 0 then makes the code expire once uptime reaches the
		// lifetime.
		return requestTime > SystemClock.elapsedRealtime() ? 0 : requestTime;
	}

	public void setActivationCodeRequestTime(long activationCodeRequestTime) {
		prefs().edit().putLong(K_ACTIVATION_CODE_REQUEST_TIME, activationCodeRequestTime).apply();
	}

	public void setForgotPassword(boolean forgotPassword) {
		prefs().edit().putBoolean(K_FORGOT_PASSWORD, forgotPassword).apply();
	}

	public int getSignupFailureCount() {
		return prefs().getInt(K_SIGNUP_FAILURE_COUNT, 0);
	}

	public void incrementSignupFailureCount() {
		synchronized (counterLock) {
			// Done under counterLock so two concurrent failures add 2, not 1.
			prefs().edit().putInt(K_SIGNUP_FAILURE_COUNT, getSignupFailureCount() + 1).apply();
		}
	}

	// =====================================================================================
	// (b) Kimlik, oturum ve tercihler
	// =====================================================================================

	public Chatee getChatee() {
		if (!chateeLoaded) {
			synchronized (chateeLock) {
				// Double-checked: the second test inside chateeLock stops two threads from both
				// parsing the JSON.
				if (!chateeLoaded) {
					String json = prefs().getString(K_CHATEE_JSON, null);
					if (json != null) {
						try {
							// PREFS_GSON uses the same date format savePreferences wrote with. Any
							// other Gson could fail on the stored dates.
							chatee = PREFS_GSON.fromJson(json, Chatee.class);
						} catch (JsonSyntaxException e) {
							Log.e(TAG, "Stored chatee could not be read", e);
						}
					}
					// Set even when parsing failed, so bad JSON leaves the chatee null until
					// setChatee or a restart rather than being parsed again on every call.
					chateeLoaded = true;
				}
			}
		}
		return chatee;
	}

	public void setChatee(Chatee chatee) {
		synchronized (chateeLock) {
			// Memory only. savePreferences is the path that also persists the chatee.
			this.chatee = chatee;
			chateeLoaded = true;
		}
	}

	/**
	 * Parametrenin anlamı bilinmiyor (hep null); chatee kimliği olarak kullanılır.
	 */
	public Chatee newChatee(String chateeId) {
		Chatee newChatee = new Chatee(chateeId);
		// Gives the new chatee a Kullanici holding an empty Personel, so code reading through
		// getAgent() finds objects rather than null.
		Kullanici agent = new Kullanici();
		agent.setPersonel(new Personel());
		newChatee.setAgent(agent);
		return newChatee;
	}

	public String getChateeId() {
		Chatee current = getChatee();
		return current != null ? current.getId() : null;
	}

	/**
	 * Başında "+" olmayan ülke kodu + numara.
	 */
	public String getPhoneNumber(Chatee chatee) {
		if (chatee == null) {
			return null;
		}
		// A non-empty cached phone number wins. Otherwise the agent's getKullaniciAdi() value is
		// used.
		if (chatee.getCachePhoneNumber() != null && !chatee.getCachePhoneNumber().isEmpty()) {
			return chatee.getCachePhoneNumber();
		}
		return chatee.getAgent() != null ? chatee.getAgent().getKullaniciAdi() : null;
	}

	public String getUserPhoneNumber() {
		return prefs().getString(K_USER_PHONE_NUMBER, null);
	}

	public String getUserPassword() {
		return prefs().getString(K_USER_PASSWORD, null);
	}

	public void setUserPassword(String userPassword) {
		// A null password removes the key, so getUserPassword() returns null and doSilentLogin
		// stops before any request.
		if (userPassword == null) {
			prefs().edit().remove(K_USER_PASSWORD).apply();
		} else {
			prefs().edit().putString(K_USER_PASSWORD, userPassword).apply();
		}
	}

	public String getUserRegionCode() {
		return prefs().getString(K_USER_REGION_CODE, null);
	}

	public void setUserRegionCode(String userRegionCode) {
		prefs().edit().putString(K_USER_REGION_CODE, userRegionCode).apply();
	}

	public String getActivationPhoneNumber() {
		// Fallback order: the stored activation number, then the user phone key, then the current
		// chatee's number.
		String phoneNumber = prefs().getString(K_ACTIVATION_PHONE_NUMBER, null);
		if (phoneNumber == null) {
			phoneNumber = getUserPhoneNumber();
		}
		if (phoneNumber == null) {
			phoneNumber = getPhoneNumber(getChatee());
		}
		return phoneNumber;
	}

	public void setActivationPhoneNumber(String activationPhoneNumber) {
		prefs().edit().putString(K_ACTIVATION_PHONE_NUMBER, activationPhoneNumber).apply();
	}

	/**
	 * null: kimlik anahtarlarını, bellekteki chatee'yi ve çerezi siler. Aksi halde chatee'yi,
	 * kimliğini ve telefonunu saklar.
	 */
	public void savePreferences(Chatee chateeToSave) {
		SharedPreferences preferences = prefs();
		SharedPreferences.Editor editor = preferences.edit();
		// null means sign-out: only the IDENTITY_KEYS are removed, and the state, region, counters
		// and device keys stay.
		if (chateeToSave == null) {
			for (String key : IDENTITY_KEYS) {
				editor.remove(key);
			}
			editor.apply();
			// setChatee(null) also marks the chatee as loaded, so getChatee() does not read the
			// just-removed JSON again.
			setChatee(null);
			// Dropping the cookie means no later request carries the old session.
			cookie = null;
			return;
		}
		// Written with PREFS_GSON so getChatee() can parse it back with the same date format.
		editor.putString(K_CHATEE_JSON, PREFS_GSON.toJson(chateeToSave));
		editor.putString(K_USER_ID, chateeToSave.getId());
		String phoneNumber = getPhoneNumber(chateeToSave);
		if (phoneNumber != null) {
			// When no phone number is known, the previously stored number is left unchanged.
			editor.putString(K_USER_PHONE_NUMBER, phoneNumber);
		}
		// The message number only moves up. With 40 stored, a server value of 37 leaves 40, while
		// 52 stores 52. The lock keeps getMessageNo from interleaving with this check.
		synchronized (counterLock) {
			Integer lastMessageNo = chateeToSave.getAgent() != null ? chateeToSave.getAgent().getSonMesajNo() : null;
			if (lastMessageNo != null && lastMessageNo > preferences.getInt(K_MESSAGE_NO, 0)) {
				editor.putInt(K_MESSAGE_NO, lastMessageNo);
			}
			editor.apply();
		}
		setChatee(chateeToSave);
		// The saved chatee is also put in chateeCache, so getChatee(id) finds it without a
		// database read.
		addChateeToChateeCache(chateeToSave);
	}

	/**
	 * Yeniden başlatmada setChatee(null) ile bırakılan chatee geri gelmesin.
	 */
	public void resetKeyUserId() {
		// Clears only the stored copy; the in-memory chatee is left as it is.
		prefs().edit().remove(K_USER_ID).remove(K_CHATEE_JSON).apply();
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	/**
	 * Eşzamanlı sessiz giriş: saklı telefon ve parola ile yeni çerez alır. Ana iş parçacığında
	 * çağrılırsa işi arka plana verir.
	 */
	public void doSilentLogin() {
		// On the main thread the login is queued on the single backgroundExecutor and the method
		// returns at once. A main-thread caller cannot expect a cookie right after the call.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			backgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					doSilentLogin();
				}
			});
			return;
		}
		// loginLock serializes logins, so callers that arrive while a login runs wait and then hit
		// the 5-second check.
		synchronized (loginLock) {
			// Example: a cookie set at elapsed 100000 and a call at 103000 gives 3000 < 5000, so
			// the call returns without a request.
			if (cookie != null && lastSilentLoginTime != 0 && SystemClock.elapsedRealtime() - lastSilentLoginTime < 5000) {
				return;
			}
			String password = getUserPassword();
			Chatee current = getChatee();
			String phoneNumber = current != null ? getPhoneNumber(current) : getActivationPhoneNumber();
			// Without stored credentials the call returns and leaves the current cookie as it is.
			if (password == null || password.isEmpty() || phoneNumber == null) {
				return;
			}
			String jsonData = null;
			HttpURLConnection connection = null;
			try {
				String dynamicParameter = TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis();
				String urlParameters = dynamicParameter + "&user=" + URLEncoder.encode(phoneNumber, "UTF-8")
						+ "&password=" + URLEncoder.encode(password, "UTF-8");
				URL url = new URL(getHostAddress() + "/public/m2m/login?" + TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis());
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				new StreamUtils().prepareForUrlEncodedFormDataRequest(connection, urlParameters);
				jsonData = new StreamUtils().convertStreamToString(connection.getInputStream());
				// getDate() is 0 when the reply has no Date header, and updateServerTimeDiff
				// ignores that.
				updateServerTimeDiff(connection.getDate());
				// A reply starting with "Fail" clears the cookie, so the next caller tries to log
				// in again.
				if (jsonData.startsWith("Fail")) {
					cookie = null;
					return;
				}
				// Takes Set-Cookie first, then a Cookie header. If both are missing the cookie
				// becomes null.
				String newCookie = connection.getHeaderField("Set-Cookie");
				if (newCookie == null) {
					newCookie = connection.getHeaderField("Cookie");
				}
				cookie = newCookie;
				lastSilentLoginTime = SystemClock.elapsedRealtime();

				GsonBuilder gsonBuilder = new GsonBuilder();
				new GsonGeneralDeserializer(gsonBuilder);
				SignupActivity.JSONResponse jsonResponse = gsonBuilder.create().fromJson(jsonData, SignupActivity.JSONResponse.class);
				// The reply is saved only when its type is Chatee and its id matches the current
				// chatee. With no chatee loaded, nothing is saved.
				if (jsonResponse != null && Chatee.class.getSimpleName().equals(jsonResponse.getType())) {
					Chatee loggedIn = jsonResponse.getResult();
					if (loggedIn != null && current != null && loggedIn.getId() != null && loggedIn.getId().equals(current.getId())) {
						savePreferences(loggedIn);
					}
				}
			} catch (IOException e) {
				// On I/O errors the cookie and the last login time keep their old values.
				Log.w(TAG, "Silent login failed", e);
			} catch (JsonSyntaxException e) {
				Log.w(TAG, "Silent login reply: '" + jsonData + "'", e);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}

	/**
	 * Tek Android hesabını (yoksa) arka planda oluşturur ve kişi eşitlemesini açar.
	 */
	public void addAccount(AlchemyBaseActivity activity, Chatee chateeLoggedIn, String authToken) {
		if (chateeLoggedIn == null) {
			return;
		}
		final String accountType = getString(R.string.ACCOUNT_TYPE);
		String nickName = chateeLoggedIn.getNickName();
		// The account name is the nickname when it is non-empty, and the phone number otherwise.
		// With neither, no account is made.
		final String accountName = (nickName != null && !nickName.isEmpty()) ? nickName : getPhoneNumber(chateeLoggedIn);
		if (accountName == null) {
			return;
		}
		backgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					AccountManager accountManager = AccountManager.get(AlchemyApplication.this);
					// If any account of this type exists, nothing is added, so repeated calls
					// create at most one account.
					if (accountManager.getAccountsByType(accountType).length > 0) {
						return;
					}
					Account account = new Account(accountName, accountType);
					if (accountManager.addAccountExplicitly(account, null, null)) {
						// Contacts sync is turned on only for an account that was just created.
						ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
					}
				} catch (SecurityException e) {
					Log.w(TAG, "Account could not be added", e);
				}
			}
		});
	}

	/**
	 * Elle, öncelikli bir kişi eşitlemesi ister; durumu ilerletmez.
	 */
	public void performContactSync() {
		Account[] accounts;
		try {
			accounts = AccountManager.get(this).getAccountsByType(getString(R.string.ACCOUNT_TYPE));
		} catch (SecurityException e) {
			// A SecurityException is treated as having no account, which leads to the
			// direct-update branch below.
			accounts = new Account[0];
		}
		if (accounts.length > 0) {
			Bundle extras = new Bundle();
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			// Manual and expedited extras ask the sync manager to run now, for the first account
			// of the type.
			ContentResolver.requestSync(accounts[0], ContactsContract.AUTHORITY, extras);
		} else if (getApplicationState() == TypeApplicationState.Ready) {
			getContactsController().updateModifiedOrDeletedTellMeContactRecords();
		}
	}

	public String getMobileDeviceId() {
		return prefs().getString(K_MOBILE_DEVICE_ID, null);
	}

	public void setMobileDeviceId(String mobileDeviceId) {
		prefs().edit().putString(K_MOBILE_DEVICE_ID, mobileDeviceId).apply();
	}

	/**
	 * Kayıtlı cihaz kimliği silinir; bir sonraki kayıt yeni bir kimlik alır.
	 */
	public void tryDeletingMobileDeviceIdIfNeeded() {
		if (getMobileDeviceId() != null) {
			// Removes the stored id only when one exists.
			prefs().edit().remove(K_MOBILE_DEVICE_ID).apply();
		}
	}

	public String getDeviceToken() {
		return prefs().getString(K_DEVICE_TOKEN, null);
	}

	public void setDeviceToken(String deviceToken) {
		prefs().edit().putString(K_DEVICE_TOKEN, deviceToken).apply();
	}

	public String getFirebaseDeviceToken() {
		try {
			// getToken() can return null before registration finishes. The stored token is the
			// fallback.
			String token = FirebaseInstanceId.getInstance().getToken();
			return token != null ? token : getDeviceToken();
		} catch (IllegalStateException e) {
			return getDeviceToken();
		}
	}

	public String getDeviceSecret() {
		return serverPrefs().getString(S_DEVICE_SECRET, "");
	}

	/**
	 * Sunucu saati eksi cihaz saati (ms).
	 */
	public Long getServerTimeDiff() {
		Long diff = serverTimeDiff;
		if (diff == null) {
			// Read once and cached. A missing key gives 0, meaning no known offset.
			diff = prefs().getLong(K_SERVER_TIME_DIFF, 0L);
			serverTimeDiff = diff;
		}
		return diff;
	}

	/**
	 * HTTP Date başlığından farkı günceller; yalnızca 2 sn'den fazla değiştiyse.
	 */
	private void updateServerTimeDiff(long serverTime) {
		// 0 or less means the reply had no usable Date header.
		if (serverTime <= 0) {
			return;
		}
		long diff = serverTime - System.currentTimeMillis();
		// Example: with 1000 stored, a new diff of 2500 is within 2000 and is not written, while
		// 3500 differs by 2500 and is stored.
		if (Math.abs(diff - getServerTimeDiff()) > 2000) {
			serverTimeDiff = diff;
			prefs().edit().putLong(K_SERVER_TIME_DIFF, diff).apply();
		}
	}

	public boolean isDebug() {
		boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		// A stored debug key overrides the manifest's debuggable flag. The flag is used only when
		// the key is absent.
		return serverPrefs().getBoolean(S_DEBUG, debuggable);
	}

	// =====================================================================================
	// (c) Sunucu ayarları
	// =====================================================================================

	public String getHostAddress() {
		return serverPrefs().getString(S_HOST_ADDRESS, DEFAULT_HOST_ADDRESS);
	}

	public String getFileHostRoot() {
		return serverPrefs().getString(S_FILE_HOST_ROOT, DEFAULT_FILE_HOST_ROOT);
	}

	/** Oturum çerezi yalnızca uygulamanın kendi sunucularına (API ve dosya sunucusu) gider. */
	public boolean isOwnHost(String address) {
		// Compares the URI authority, host plus any port, so the same host on a different port
		// does not count as own. A relative path has no authority and gives false.
		String authority = Uri.parse(address).getAuthority();
		return authority != null && (authority.equals(Uri.parse(getFileHostRoot()).getAuthority())
				|| authority.equals(Uri.parse(getHostAddress()).getAuthority()));
	}

	public String getFtpHost() {
		return serverPrefs().getString(S_FTP_HOST, DEFAULT_FTP_HOST);
	}

	public int getFtpPort() {
		return serverPrefs().getInt(S_FTP_PORT, DEFAULT_FTP_PORT);
	}

	public String getFtpUserName() {
		return serverPrefs().getString(S_FTP_USER, DEFAULT_FTP_USER);
	}

	public String getFtpPassword() {
		return serverPrefs().getString(S_FTP_PASSWORD, DEFAULT_FTP_PASSWORD);
	}

	private String getPushHost() {
		return serverPrefs().getString(S_PUSH_HOST, DEFAULT_PUSH_HOST);
	}

	private int getPushPort() {
		return serverPrefs().getInt(S_PUSH_PORT, DEFAULT_PUSH_PORT);
	}

	/**
	 * Görüntülü görüşme servisinin "host:port" adresi (HTTP).
	 */
	public String getVideoConferenceAddress() {
		return serverPrefs().getString(S_VIDEO_CONFERENCE_HOST, DEFAULT_VIDEO_CONFERENCE_HOST);
	}

	/**
	 * Adresin yalnızca host kısmı (UDP istemcisi için).
	 */
	public String getVideoConferenceHost() {
		String address = getVideoConferenceAddress();
		// lastIndexOf takes the last colon. An address with no colon, or one starting with it, is
		// returned whole.
		int colon = address.lastIndexOf(':');
		return colon > 0 ? address.substring(0, colon) : address;
	}

	/**
	 * UDP portu; ayar yoksa adresteki port.
	 */
	public int getVideoConferenceUdpPort() {
		String address = getVideoConferenceAddress();
		int colon = address.lastIndexOf(':');
		int port = DEFAULT_VIDEO_CONFERENCE_PORT;
		if (colon > 0) {
			try {
				// Example: an address ending in ":5000" gives 5000. A non-numeric suffix is logged
				// and the default port stays.
				port = Integer.parseInt(address.substring(colon + 1));
			} catch (NumberFormatException e) {
				Log.w(TAG, "Bad video conference address " + address);
			}
		}
		// A stored UDP port key overrides whatever was parsed from the address.
		return serverPrefs().getInt(S_VIDEO_CONFERENCE_UDP_PORT, port);
	}

	/**
	 * Haritalar sunucusu (Places araması ve statik harita).
	 */
	public String getMapsHost() {
		return serverPrefs().getString(S_MAPS_HOST, DEFAULT_MAPS_HOST);
	}

	public String getHelpLink() {
		// The default is built from the current host address, so it follows changes to that
		// setting.
		return serverPrefs().getString(S_HELP_LINK, getHostAddress() + "/help");
	}

	/**
	 * Alarm aralığı (ms).
	 */
	public int getInterval() {
		return serverPrefs().getInt(S_INTERVAL, DEFAULT_INTERVAL);
	}

	public String getChateeProfileImageUrl(String chateeId) {
		// Concatenated directly, so the stored file root must end with a path separator for these
		// URLs to form.
		return chateeId == null ? null : getFileHostRoot() + chateeId + ".jpeg";
	}

	public String getChateeProfileThumbImageUrl(String chateeId) {
		return chateeId == null ? null : getFileHostRoot() + chateeId + ".thumb.jpeg";
	}

	// =====================================================================================
	// §1 Sahip olunan nesneler
	// =====================================================================================

	public synchronized TellMeChatSessionData getTellMeChatSessionData() {
		// These getters all lock on the application object, so one lazy creation can briefly block
		// another getter, or addSharedFiles.
		if (tellMeChatSessionData == null) {
			tellMeChatSessionData = new TellMeChatSessionData(this);
		}
		return tellMeChatSessionData;
	}

	public synchronized TellMeContactsData getTellMeContactsData() {
		if (tellMeContactsData == null) {
			tellMeContactsData = new TellMeContactsData(this);
		}
		return tellMeContactsData;
	}

	public synchronized TellMeRelationConversationData getTellMeRelationConversationData() {
		if (tellMeRelationConversationData == null) {
			tellMeRelationConversationData = new TellMeRelationConversationData(this);
		}
		return tellMeRelationConversationData;
	}

	public synchronized TellMeRelationChateeChatGroupData getTellMeRelationChateeChatGroupData() {
		if (tellMeRelationChateeChatGroupData == null) {
			tellMeRelationChateeChatGroupData = new TellMeRelationChateeChatGroupData(this);
		}
		return tellMeRelationChateeChatGroupData;
	}

	public synchronized ContactsController getContactsController() {
		if (contactsController == null) {
			contactsController = new ContactsController(this);
		}
		return contactsController;
	}

	public synchronized NotificationHandler getNotificationHandler() {
		if (notificationHandler == null) {
			notificationHandler = new NotificationHandler(this);
			// addNotifications'ın kullandığı inboxStyle ilk kez burada kurulur
			notificationHandler.addTestRelatedNotification("init");
		}
		return notificationHandler;
	}

	public synchronized DownloadExecutionPool getDownloadExecutionPool() {
		if (downloadExecutionPool == null) {
			downloadExecutionPool = new DownloadExecutionPool(this);
		}
		return downloadExecutionPool;
	}

	public synchronized AlchemyContactSyncAdapter getSyncAdapter() {
		if (syncAdapter == null) {
			syncAdapter = new AlchemyContactSyncAdapter(this, true);
		}
		return syncAdapter;
	}

	public FTPClient getFtpClient() {
		// Only stored and returned here. Connecting and closing belong to the callers.
		return ftpClient;
	}

	public void setFtpClient(FTPClient ftpClient) {
		this.ftpClient = ftpClient;
	}

	// =====================================================================================
	// (d) Mesajlar
	// =====================================================================================

	/**
	 * Mesajı sıra anahtarıyla diske yazar, kuyruğa ekler ve işlemciyi uyarır. Aynı nesne döner.
	 */
	public RelationConversation sendMessage(RelationConversation relationConversation) {
		// Defaults are filled only where the caller left null, so explicit active or canceled
		// values are kept.
		if (relationConversation.getActive() == null) {
			relationConversation.setActive(true);
		}
		if (relationConversation.getIsCanceled() == null) {
			relationConversation.setIsCanceled(false);
		}
		// Upload error and notification status are reset on every send, so a message starts clean
		// each time.
		relationConversation.setTypeUploadError(TypeUploadError.None.getTypeIndexValue());
		relationConversation.setTypeNotificationStatus(TypeNotificationStatus.None);
		if (relationConversation.getAutoIncrementId() == null) {
			// A caller-supplied local id is kept. Otherwise the next positive sort key is used,
			// e.g. 7 when the counter stood at 6.
			relationConversation.setAutoIncrementId(getNextSortKeyPositive());
		}
		// Written to disk first, then to the in-memory session set, the open screen and the send
		// queue.
		getTellMeRelationConversationData().insertRelationConversation(relationConversation);
		addToChatSessionConversationList(relationConversation.getChatSessionId(), relationConversation);
		// Açık konuşmada satır hemen görünür
		if (isConversationOpen(relationConversation.getChatSessionId())) {
			((RelationConversationActivity) getActivityStarted()).update(relationConversation, true);
		}
		// Queued before the broadcast, so the woken processor already finds the item.
		addMessagesToQueue(Collections.singletonList(relationConversation));
		sendMessageProcessorBroadcast();
		return relationConversation;
	}

	public void resendMessage(RelationConversation relationConversation) {
		// Replaces the existing row instead of inserting one, then queues the same object again.
		getTellMeRelationConversationData().replaceRelationConversation(relationConversation);
		addMessagesToQueue(Collections.singletonList(relationConversation));
		sendMessageProcessorBroadcast();
	}

	public List<RelationConversation> getListMessageProcessorQueue() {
		// Seeding waits until a chatee exists. Before login only in-memory items are returned, and
		// the database is merged on a later call.
		if (!queueSeeded && getChateeId() != null) {
			synchronized (queueLock) {
				if (!queueSeeded) {
					// Yeniden başlatmadan kalan gönderilmemiş / onaylanmamış mesajlar
					for (RelationConversation pending : getTellMeRelationConversationData().getListMessageProcessorQueue()) {
						// contains() here compares with equals, unlike the identity check in
						// addMessagesToQueue.
						if (!listMessageProcessorQueue.contains(pending)) {
							listMessageProcessorQueue.add(pending);
						}
					}
					queueSeeded = true;
				}
			}
		}
		return listMessageProcessorQueue;
	}

	public void addMessagesToQueue(List<RelationConversation> list) {
		if (list == null) {
			return;
		}
		// Fetched before taking queueLock. Seeding takes the same lock, and the monitor is
		// re-entrant anyway.
		List<RelationConversation> queue = getListMessageProcessorQueue();
		synchronized (queueLock) {
			for (RelationConversation relationConversation : list) {
				// Aynı nesne bir kez; aynı mesajın başka bir kopyası (ör. okundu) ayrı bir iştir
				boolean queued = false;
				for (RelationConversation item : queue) queued |= item == relationConversation;
				// null entries are skipped, as is the same object already queued.
				if (relationConversation != null && !queued) {
					queue.add(relationConversation);
				}
			}
		}
	}

	/**
	 * İşlemciyi uyandırır. MessageProcessor bir toplu işten sonra bittiği için, çalışmıyorsa
	 * servis yeniden başlatılır (ağ işi yapılmaz).
	 */
	public void sendMessageProcessorBroadcast() {
		// The broadcast is sent in every state. The service-restart check below applies only once
		// Ready.
		sendBroadcast(new Intent(ACTION_PROCESS_MESSAGE).setPackage(getPackageName()));
		if (getApplicationState() != TypeApplicationState.Ready) {
			return;
		}
		UpdaterService service = updaterService;
		MessageProcessor processor = service != null ? service.getMessageProcessor() : null;
		Future<MessageProcessor> future = processor != null ? processor.getFuture() : null;
		// A processor that is missing, not yet scheduled or finished means nothing will drain the
		// queue. The service is then started again.
		if (future == null || future.isDone()) {
			// The running flag is cleared before the restart request is posted.
			setServiceRunning(false);
			startUpdaterService();
		}
	}

	/**
	 * Servisi başlatır; işlemcisi olmadan (Ready öncesi) yaratılmışsa önce durdurur.
	 */
	private void startUpdaterService() {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(AlchemyApplication.this, UpdaterService.class);
				try {
					UpdaterService service = updaterService;
					// stopService is asked first only when a service instance exists without a
					// processor.
					if (service != null && service.getMessageProcessor() == null) {
						stopService(intent);
					}
					startService(intent);
				} catch (IllegalStateException e) {
					Log.w(TAG, "UpdaterService could not be started", e);
				}
			}
		});
	}

	/**
	 * Push/telnet ile gelen yeni mesaj (iş parçacığında çalışır).
	 */
	public void addReceivedMessage(RelationConversation relationConversation) {
		if (relationConversation == null || relationConversation.getChatSessionId() == null) {
			return;
		}
		String chatSessionId = relationConversation.getChatSessionId();
		String senderId = relationConversation.getMessage().getSenderChateeId();

		// Tanınmayan gönderen
		if (senderId != null && getChatee(senderId) == null) {
			// Runs up to three blocking requests. A failed lookup returns null, which
			// addUnknownContact ignores, so the message still goes through.
			addUnknownContact(reachOutAndTouchChatee(senderId));
		}
		// Yerelde olmayan oturum
		ChatSessionExtended chatSessionExtended = getTellMeChatSessionData().getChatSession(chatSessionId);
		// sunucudan okunan oturumun sayacı bu mesajdan başlar: sunucunun saydığı diğerleri de push ile gelir
		boolean fromServer = chatSessionExtended == null;
		if (fromServer) {
			// Delegates creating the local session, then reads it back. It can still be null, and
			// the session-row update below is then skipped.
			getNotificationHandler().updateChatSession(relationConversation.getChatSession());
			chatSessionExtended = getTellMeChatSessionData().getChatSession(chatSessionId);
		}
		if (relationConversation.getFileMimeType() != null && relationConversation.getThumbnailImagePath() != null) {
			// Runs before the duplicate check, so a repeated push can still fetch a missing
			// thumbnail. An existing file is left alone.
			saveThumbnailImage(relationConversation);
		}
		// Zaten alınmış mesaj (aynı push ikinci kez): ikinci satır ve bildirim yok
		if (relationConversation.getId() != null && getTellMeRelationConversationData().getRelationConversation(relationConversation.getId()) != null) {
			return;
		}
		// updateDisc merges local fields into the incoming object. The row is then read back so
		// later steps see the merged values.
		updateDisc(relationConversation);
		RelationConversation stored = relationConversation.getId() != null
				? getTellMeRelationConversationData().getRelationConversation(relationConversation.getId()) : null;
		RelationConversation received = stored != null ? stored : relationConversation;

		// Oturumun son girdisi
		boolean isOwn = senderId != null && senderId.equals(getChateeId());
		boolean isOpen = isConversationOpen(chatSessionId);
		// Only a sender known locally updates the last-entry fields. The lookup at the top may
		// have just added that sender.
		if (chatSessionExtended != null && senderId != null && getChatee(senderId) != null) {
			chatSessionExtended.setLastEntryChateeId(senderId);
			chatSessionExtended.setLastEntryFileMimeType(received.getFileMimeType());
			chatSessionExtended.setLastEntry(getCacheMessageText(received));
			chatSessionExtended.setLastEntryMessageId(received.getAutoIncrementId());
			chatSessionExtended.setTypeLastEntrySign(TypeNotificationStatus.None);
			chatSessionExtended.setMessageTypeIndex(getMessageType(received.getFileMimeType()).ordinal());
			if (received.getCreateTime() != null) {
				// The sort key is the server create time shifted by getServerTimeDiff(). Example:
				// 10000 plus 500 gives 10500.
				chatSessionExtended.setSortKey(new Timestamp(received.getCreateTime().getTime() + getServerTimeDiff()));
			}
			chatSessionExtended.setVisible(true);
			if (!isOwn && !isOpen) {
				// A session just read from the server starts at 1, not at its stored count.
				// Example: a local session at 3 goes to 4, while a new one goes to 1.
				chatSessionExtended.setNewMessageCount((fromServer ? 0 : chatSessionExtended.getNewMessageCount()) + 1);
				chatSessionExtended.setUnread(true);
			}
			getTellMeChatSessionData().updateChatSession(chatSessionExtended);
		}

		addToChatSessionConversationList(chatSessionId, received);

		// Teslim onayı kuyruğa
		if (!isOwn) {
			// Only messages from others are queued here. Own messages were queued by sendMessage.
			addMessagesToQueue(Collections.singletonList(received));
			sendMessageProcessorBroadcast();
		}

		// A notification entry is added for every new message, own messages included.
		getNotificationHandler().addNotification(received);

		Activity activity = getActivityStarted();
		if (activity instanceof RelationConversationActivity && isOpen) {
			((RelationConversationActivity) activity).update(received, true);
		} else if (activity instanceof ChatGroupsAndChatsActivity) {
			((ChatGroupsAndChatsActivity) activity).update();
		}
	}

	/**
	 * Needs a match on getChatSessionId() too, so a conversation screen showing another session
	 * counts as closed.
	 */
	private boolean isConversationOpen(String chatSessionId) {
		// Paylaşım ekranı (alt sınıf) açık bir konuşma değildir
		return getActivityStarted() != null && getActivityStarted().getClass() == RelationConversationActivity.class && chatSessionId != null
				&& chatSessionId.equals(getChatSessionId());
	}

	private void addToChatSessionConversationList(String chatSessionId, RelationConversation relationConversation) {
		Message message = relationConversation.getMessage();
		// NewRecordsAwareHashSet gönderen kimliğini okur
		if (chatSessionId == null || message.getSenderChatee() == null || message.getSenderChatee().getId() == null) {
			return;
		}
		// Adds to the session's in-memory set, which is created on first use.
		getChatSessionConversationList(chatSessionId).add(relationConversation);
	}

	/**
	 * Açık oturumu ya da sohbet listesini yeniler.
	 */
	private void refreshScreens(RelationConversation relationConversation) {
		Activity activity = getActivityStarted();
		// The conversation screen is refreshed only for its own session. Otherwise only the chat
		// list screen refreshes.
		if (activity instanceof RelationConversationActivity && relationConversation != null
				&& isConversationOpen(relationConversation.getChatSessionId())) {
			((RelationConversationActivity) activity).update(relationConversation, false);
		} else if (activity instanceof ChatGroupsAndChatsActivity) {
			((ChatGroupsAndChatsActivity) activity).update();
		}
	}

	public void updateExistingMessage(RelationConversation relationConversation) {
		if (relationConversation == null) {
			return;
		}
		// Merges and writes first, then refreshes with the stored row, so the screen shows local
		// fields such as download state.
		updateDisc(relationConversation);
		RelationConversation stored = relationConversation.getId() != null
				? getTellMeRelationConversationData().getRelationConversation(relationConversation.getId()) : null;
		refreshScreens(stored != null ? stored : relationConversation);
	}

	public void updateMessageDeliveryTime(RelationConversation relationConversation) {
		updateMessageStatusTime(relationConversation, false);
	}

	public void updateMessageNotifiedTime(RelationConversation relationConversation) {
		updateMessageStatusTime(relationConversation, true);
	}

	/**
	 * Teslim/okunma zamanını ve durumu (2 ya da 3) yazar; durum yalnızca ileri gider.
	 */
	private void updateMessageStatusTime(RelationConversation relationConversation, boolean notified) {
		// A message without a server id cannot be matched to a row, so nothing is written.
		if (relationConversation == null || relationConversation.getId() == null) {
			return;
		}
		TellMeRelationConversationData relationConversationData = getTellMeRelationConversationData();
		RelationConversation stored = relationConversationData.getRelationConversation(relationConversation.getId());
		// The time may be null. Then only the status column is written.
		Timestamp time = notified ? relationConversation.getNotifiedTime() : relationConversation.getDeliveryTime();

		TypeNotificationStatus status = notified ? TypeNotificationStatus.Notified : TypeNotificationStatus.Delivered;
		// The status only moves forward. Example: with Notified stored, a late delivery keeps
		// Notified, but a stored Error is overwritten. This relies on the enum declaration order.
		if (stored != null && stored.getTypeNotificationStatus() != null
				&& stored.getTypeNotificationStatus().ordinal() > status.ordinal()
				&& stored.getTypeNotificationStatus() != TypeNotificationStatus.Error) {
			status = stored.getTypeNotificationStatus();
		}
		ContentValues contentValues = new ContentValues();
		if (time != null) {
			// Stored as Timestamp.toString() text.
			contentValues.put(notified ? TellMeRelationConversationData.C_NOTIFIED_TIME : TellMeRelationConversationData.C_DELIVERY_TIME, time.toString());
		}
		contentValues.put(TellMeRelationConversationData.C_TYPE_NOTIFICATION_STATUS, status.ordinal());
		// The update runs even when no row was found. The return below then skips the session and
		// screen updates.
		relationConversationData.updateMessageStatus(relationConversation.getId(), contentValues);

		if (stored == null) {
			return;
		}
		if (stored.getChatSessionId() != null && stored.getAutoIncrementId() != null) {
			// Yalnızca oturumun son girdisi ise uygulanır
			getTellMeChatSessionData().updateLastEntryStatus(status.ordinal(), stored.getChatSessionId(), stored.getAutoIncrementId());
		}
		// Read back after the update, so the screen shows the new status and times.
		RelationConversation updated = relationConversationData.getRelationConversation(relationConversation.getId());
		refreshScreens(updated != null ? updated : stored);
	}

	/**
	 * Sunucu kimliğine göre yaz ya da ekle; boş zaman ve yerel dosya durumu korunur.
	 */
	public void updateDisc(RelationConversation relationConversation) {
		if (relationConversation == null) {
			return;
		}
		TellMeRelationConversationData relationConversationData = getTellMeRelationConversationData();
		// With no server id there is no lookup, and the object is written unchanged.
		RelationConversation stored = relationConversation.getId() != null
				? relationConversationData.getRelationConversation(relationConversation.getId()) : null;
		if (stored != null) {
			// Each field the incoming copy leaves null takes the stored value. Example: incoming
			// delivery time null and stored time T gives T, so a server copy does not wipe local
			// progress or delivery data.
			if (relationConversation.getDeliveryTime() == null) {
				relationConversation.setDeliveryTime(stored.getDeliveryTime());
			}
			if (relationConversation.getNotifiedTime() == null) {
				relationConversation.setNotifiedTime(stored.getNotifiedTime());
			}
			if (relationConversation.getNotified() == null) {
				relationConversation.setNotified(stored.getNotified());
			}
			if (relationConversation.getIsDownloaded() == null) {
				relationConversation.setIsDownloaded(stored.getIsDownloaded());
			}
			if (relationConversation.getIsAvailable() == null) {
				relationConversation.setIsAvailable(stored.getIsAvailable());
			}
			if (relationConversation.getProgress() == null) {
				relationConversation.setProgress(stored.getProgress());
			}
			if (relationConversation.getAutoIncrementId() == null) {
				relationConversation.setAutoIncrementId(stored.getAutoIncrementId());
			}
		}
		relationConversationData.updateRelationConversation(relationConversation);
	}

	public void writeListRelationConversationToDisc(List<RelationConversation> list, String chatSessionId) {
		// A null list is ignored. Each message is merged, written and added to the session's set
		// in list order.
		if (list == null) {
			return;
		}
		for (RelationConversation relationConversation : list) {
			updateDisc(relationConversation);
			addToChatSessionConversationList(chatSessionId, relationConversation);
		}
	}

	/**
	 * İşçinin sonucu: sunucu kopyası ya da hata bayrağı.
	 */
	public void replaceMessage(RelationConversation relationConversation) {
		if (relationConversation == null) {
			return;
		}
		// Gönderilen mesajda listeye saklanan satır girer: sunucunun kopyasında yerel dosya yoktur
		RelationConversation stored = getTellMeRelationConversationData().replaceRelationConversation(relationConversation);
		// The stored row replaces the incoming object only when it has a server id.
		if (stored != null && relationConversation.getId() != null) {
			relationConversation = stored;
		}
		NewRecordsAwareHashSet<RelationConversation> set = relationConversation.getChatSessionId() != null
				? mapChatSessionConversationList.get(relationConversation.getChatSessionId()) : null;
		// Only sessions already held in memory are touched. The entry is removed and added again,
		// so the set holds the new object.
		if (set != null) {
			set.remove(relationConversation);
			addToChatSessionConversationList(relationConversation.getChatSessionId(), relationConversation);
		}
		// Refreshes the open conversation, if it is this session's, with the replaced row.
		if (isConversationOpen(relationConversation.getChatSessionId())) {
			((RelationConversationActivity) getActivityStarted()).update(relationConversation, false);
		}
	}

	/**
	 * Push "sil": satır silinmiş olarak işaretlenir, metni temizlenir.
	 */
	public void deleteMessage(RelationConversation relationConversation) {
		if (relationConversation == null || relationConversation.getId() == null) {
			return;
		}
		TellMeRelationConversationData relationConversationData = getTellMeRelationConversationData();
		RelationConversation stored = relationConversationData.getRelationConversation(relationConversation.getId());
		// A delete for a message not stored locally is ignored.
		if (stored == null) {
			return;
		}
		// The row is kept and marked deleted, with its text cleared, so the message stays in place
		// as a deleted entry.
		stored.setIsDeleted(true);
		stored.setTombstone(true);
		stored.setMessageText(null);
		relationConversationData.updateRelationConversation(stored);

		ChatSessionExtended chatSessionExtended = stored.getChatSessionId() != null
				? getTellMeChatSessionData().getChatSession(stored.getChatSessionId()) : null;
		// The session's last entry is rewritten only when the deleted message is that last entry,
		// matched by local id.
		if (chatSessionExtended != null && stored.getAutoIncrementId() != null
				&& stored.getAutoIncrementId().equals(chatSessionExtended.getLastEntryMessageId())) {
			ContentValues values = new ContentValues();
			values.put(TellMeChatSessionData.C_MESSAGE_TYPE_INDEX, TypeMessage.Deleted.ordinal());
			values.put(TellMeChatSessionData.C_LAST_ENTRY, MESSAGE_TYPE_TEXTS[TypeMessage.Deleted.ordinal()]);
			getTellMeChatSessionData().updateChatSessionColumns(stored.getChatSessionId(), values);
		}
		refreshScreens(stored);
	}

	/**
	 * Yükleme/indirme sonrası aktarım durumunu kaydeder.
	 */
	public void updateMessageAfterDownload(RelationConversation relationConversation) {
		if (relationConversation == null) {
			return;
		}
		// A row with both a local id and a session is replaced; any other row is updated.
		if (relationConversation.getAutoIncrementId() != null && relationConversation.getChatSessionId() != null) {
			getTellMeRelationConversationData().replaceRelationConversation(relationConversation);
		} else {
			getTellMeRelationConversationData().updateRelationConversation(relationConversation);
		}
		// Only the conversation row for this message is refreshed, not the whole screen.
		if (isConversationOpen(relationConversation.getChatSessionId())) {
			((RelationConversationActivity) getActivityStarted()).updateRow(relationConversation);
		}
	}

	public List<RelationConversation> getNewMessages(String chatSessionId) {
		List<RelationConversation> newMessages = new ArrayList<RelationConversation>();
		// Returns an empty list, never null, when there is no session or no signed-in chatee.
		if (chatSessionId == null || getChateeId() == null) {
			return newMessages;
		}
		Cursor cursor = getTellMeRelationConversationData().getCursorNewMessagesForChatSession(chatSessionId);
		if (cursor == null) {
			return newMessages;
		}
		try {
			HelperCursorToRelationConversationConverter converter = new HelperCursorToRelationConversationConverter(this);
			// Every row is converted, and the cursor is closed even if a conversion throws.
			while (cursor.moveToNext()) {
				newMessages.add(converter.convertToRelationConversation(cursor));
			}
		} finally {
			cursor.close();
		}
		return newMessages;
	}

	public int getNextSortKeyPositive() {
		synchronized (counterLock) {
			// Example: a stored 0 yields 1, then 2. The negative counter runs 0, -1, -2.
			int value = prefs().getInt(K_SORT_KEY_POSITIVE, 0) + 1;
			prefs().edit().putInt(K_SORT_KEY_POSITIVE, value).apply();
			return value;
		}
	}

	public int getNextSortKeyNegative() {
		synchronized (counterLock) {
			int value = prefs().getInt(K_SORT_KEY_NEGATIVE, 0) - 1;
			prefs().edit().putInt(K_SORT_KEY_NEGATIVE, value).apply();
			return value;
		}
	}

	/**
	 * Her çağrıda yeni, artan istemci mesaj numarası.
	 */
	public Integer getMessageNo() {
		synchronized (counterLock) {
			// Shares counterLock with savePreferences, so a raise from the server and a local
			// increment never interleave.
			int value = prefs().getInt(K_MESSAGE_NO, 0) + 1;
			prefs().edit().putInt(K_MESSAGE_NO, value).apply();
			return value;
		}
	}

	public TypeMessage getMessageType(String mimeType) {
		// Order matters because the checks use prefixes. vCard types are tested before "text/",
		// the map link before the general link prefix, and app event types before the
		// "application/" catch-all. Example: "application/vnd.alchemy.link.map" gives Location,
		// not Link.
		if (mimeType == null) {
			return TypeMessage.None;
		}
		if (isVCard(mimeType)) {
			return TypeMessage.Person;
		}
		if (mimeType.startsWith("text/")) {
			// Plain text, including text/plain, has no special type.
			return TypeMessage.None;
		}
		if (mimeType.startsWith("message/tel")) {
			return TypeMessage.Phone;
		}
		if (mimeType.startsWith("image/")) {
			return TypeMessage.Photo;
		}
		if (mimeType.startsWith("video/")) {
			return TypeMessage.Video;
		}
		if (mimeType.startsWith("audio/")) {
			return TypeMessage.Audio;
		}
		if (mimeType.startsWith("application/vnd.alchemy.link.map")) {
			return TypeMessage.Location;
		}
		if (mimeType.startsWith("application/vnd.alchemy.link.")) {
			return TypeMessage.Link;
		}
		if (mimeType.startsWith(MimeTypes.Delete.PREFIX)) {
			return TypeMessage.Deleted;
		}
		if (mimeType.startsWith("message/announce")) {
			return TypeMessage.Announcement;
		}
		if (mimeType.startsWith("message/watch")) {
			return TypeMessage.Watch;
		}
		if (mimeType.startsWith("message/alarm")) {
			return TypeMessage.Clock;
		}
		if (isAlchemyEventType(mimeType)) {
			// Group, chatee, feed, conference and call events carry no type symbol.
			return TypeMessage.None;
		}
		if (mimeType.startsWith("application/")) {
			// Any other application type counts as an attachment.
			return TypeMessage.Attachment;
		}
		return TypeMessage.None;
	}

	private boolean isVCard(String mimeType) {
		// Matches by prefix, so parameters after the type such as a charset still match.
		return mimeType.startsWith("text/x-vcard") || mimeType.startsWith("text/vcard") || mimeType.startsWith("message/vcf")
				|| mimeType.startsWith("text/directory");
	}

	private boolean isAlchemyEventType(String mimeType) {
		return mimeType.startsWith(MimeTypes.Group.PREFIX) || mimeType.startsWith(MimeTypes.Chatee.PREFIX)
				|| mimeType.startsWith(MimeTypes.Feed.PREFIX) || mimeType.startsWith(MimeTypes.VideoConf.PREFIX)
				|| mimeType.startsWith(MimeTypes.Call.PREFIX);
	}

	public String[] getMessageTypeRelatedTexts() {
		// Returns the shared array itself, not a copy.
		return MESSAGE_TYPE_TEXTS;
	}

	public String getCacheMessageText(RelationConversation relationConversation) {
		if (relationConversation == null) {
			return null;
		}
		return getCacheMessageText(relationConversation.getFileMimeType(), relationConversation.getMessageText());
	}

	public String getCacheMessageText(ChatSessionExtended chatSessionExtended) {
		if (chatSessionExtended == null) {
			return null;
		}
		return getCacheMessageText(chatSessionExtended.getLastEntryFileMimeType(), chatSessionExtended.getLastEntry());
	}

	/**
	 * Sohbet listesindeki "son girdi" metni.
	 */
	private String getCacheMessageText(String mimeType, String messageText) {
		// unescapeJava turns stored escape sequences, such as a backslash followed by n, back into
		// characters.
		String text = messageText == null ? null : StringEscapeUtils.unescapeJava(messageText);
		// Plain text is returned as is. vCards, which also start with "text/", fall through to the
		// type label below.
		if (mimeType == null || (mimeType.startsWith("text/") && !isVCard(mimeType))) {
			return text;
		}
		if (mimeType.startsWith(MimeTypes.Group.PREFIX)) {
			return getGroupEventText(mimeType, text);
		}
		if (mimeType.startsWith(MimeTypes.VideoConf.PREFIX) || mimeType.startsWith(MimeTypes.Call.PREFIX)) {
			return "Görüntülü görüşme";
		}
		TypeMessage typeMessage = getMessageType(mimeType);
		if (typeMessage == TypeMessage.Deleted) {
			return MESSAGE_TYPE_TEXTS[TypeMessage.Deleted.ordinal()];
		}
		// Non-blank text, such as a photo caption, wins over the generic label.
		if (text != null && !text.trim().isEmpty()) {
			return text;
		}
		// Example: an image with empty text shows the label at the image type's ordinal.
		return MESSAGE_TYPE_TEXTS[typeMessage.ordinal()];
	}

	private String getGroupEventText(String mimeType, String text) {
		// The first matching prefix wins, so where one constant is a prefix of a later one the
		// more specific check must come first.
		if (mimeType.startsWith(MimeTypes.Group.Chatee.AdminRole.add)) {
			return getEventChateeName(text) + " yönetici yapıldı";
		}
		if (mimeType.startsWith(MimeTypes.Group.Chatee.AdminRole.remove)) {
			return getEventChateeName(text) + " artık yönetici değil";
		}
		if (mimeType.startsWith(MimeTypes.Group.Chatee.add)) {
			return getEventChateeName(text) + " gruba eklendi";
		}
		if (mimeType.startsWith(MimeTypes.Group.Chatee.remove)) {
			return getEventChateeName(text) + " gruptan çıkarıldı";
		}
		if (mimeType.startsWith(MimeTypes.Group.Name.change)) {
			// A rename appends the new name when the event carries one.
			return "Grup adı değiştirildi" + (text != null ? ": " + text : "");
		}
		if (mimeType.startsWith(MimeTypes.Group.LongDefinition.remove)) {
			return "Grup açıklaması kaldırıldı";
		}
		if (mimeType.startsWith(MimeTypes.Group.LongDefinition.PREFIX)) {
			return "Grup açıklaması değiştirildi";
		}
		if (mimeType.startsWith(MimeTypes.Group.Photo.remove)) {
			return "Grup fotoğrafı kaldırıldı";
		}
		if (mimeType.startsWith(MimeTypes.Group.Photo.PREFIX)) {
			return "Grup fotoğrafı değiştirildi";
		}
		if (mimeType.startsWith(MimeTypes.Group.create)) {
			return "Grup oluşturuldu";
		}
		if (mimeType.startsWith(MimeTypes.Group.remove)) {
			return "Grup kaldırıldı";
		}
		// Unknown group events show their raw text, or an empty string.
		return text != null ? text : "";
	}

	/**
	 * Olay metni bir chatee kimliği ya da LightChatee JSON'udur.
	 */
	private String getEventChateeName(String text) {
		if (text == null) {
			return "";
		}
		String chateeId = text;
		String nickName = null;
		// Text starting with "{" is read as LightChatee JSON. If parsing fails the raw text is
		// shown.
		if (text.trim().startsWith("{")) {
			try {
				LightChatee lightChatee = new Gson().fromJson(text, LightChatee.class);
				chateeId = lightChatee.getChateeId();
				nickName = lightChatee.getNickName() != null ? StringEscapeUtils.unescapeJava(lightChatee.getNickName()) : null;
			} catch (JsonSyntaxException e) {
				return text;
			}
		}
		// The current user is named with the conversation_you string.
		if (chateeId != null && chateeId.equals(getChateeId())) {
			return getString(R.string.conversation_you);
		}
		String name = getChateeName(getChatee(chateeId));
		if (name != null) {
			return name;
		}
		// Fallback order: local contact name, then the nickname from the JSON, then the raw id.
		return nickName != null ? nickName : (chateeId != null ? chateeId : "");
	}

	private String getChateeName(Chatee chatee) {
		if (chatee == null) {
			return null;
		}
		// A non-empty display name wins over the unescaped nickname.
		if (chatee.getDisplayName() != null && !chatee.getDisplayName().isEmpty()) {
			return chatee.getDisplayName();
		}
		return chatee.getNickName() != null ? StringEscapeUtils.unescapeJava(chatee.getNickName()) : null;
	}

	/**
	 * Bildirimdeki tek satır: "[grup – ]gönderen: simge metin".
	 */
	public CharSequence createNotificationContext(RelationConversation relationConversation) {
		String senderName = getChateeName(getChatee(relationConversation.getMessage().getSenderChateeId()));
		ChatSessionExtended chatSessionExtended = relationConversation.getChatSessionId() != null
				? getTellMeChatSessionData().getChatSession(relationConversation.getChatSessionId()) : null;
		String prefix = "";
		// The group prefix is added only for multi-person sessions that have a display name.
		if (chatSessionExtended != null && !chatSessionExtended.isOneOnOne() && chatSessionExtended.getDisplayName() != null) {
			prefix = chatSessionExtended.getDisplayName() + " – ";
		}
		String symbol = aMessageType[getMessageType(relationConversation.getFileMimeType()).ordinal()];
		String text = getCacheMessageText(relationConversation);
		// An empty symbol is left out along with its space. Example: group G, sender S and a
		// captioned photo give "G – S: <symbol> caption".
		return prefix + (senderName != null ? senderName : "") + ": " + (symbol.isEmpty() ? "" : symbol + " ") + (text != null ? text : "");
	}

	public String createTestRelatedNotificationContext(String message) {
		// Adds the test entry to the notifications and returns it prefixed with the current
		// Timestamp.
		getNotificationHandler().addTestRelatedNotification(message);
		return new Timestamp(System.currentTimeMillis()) + " " + message;
	}

	public int getBadgeCount() {
		return prefs().getInt(K_BADGE_COUNT, 0);
	}

	public void setBadgeCount(int badgeCount) {
		// Negative counts are stored as 0: setBadgeCount(-2) stores 0. An activity that implements
		// HasBadgeCountDisplay is told to refresh.
		prefs().edit().putInt(K_BADGE_COUNT, Math.max(0, badgeCount)).apply();
		Activity activity = getActivityStarted();
		if (activity instanceof HasBadgeCountDisplay) {
			((HasBadgeCountDisplay) activity).updateDisplayForBadgeCount();
		}
	}

	public NewRecordsAwareHashSet<RelationConversation> getChatSessionConversationList(String chatSessionId) {
		if (chatSessionId == null) {
			// A null id gets a new, unstored set, so anything added to it is lost.
			return new NewRecordsAwareHashSet<RelationConversation>(getChateeId());
		}
		NewRecordsAwareHashSet<RelationConversation> set = mapChatSessionConversationList.get(chatSessionId);
		if (set == null) {
			NewRecordsAwareHashSet<RelationConversation> created = new NewRecordsAwareHashSet<RelationConversation>(getChateeId());
			// putIfAbsent keeps whichever set was stored first if two threads race, and both then
			// use that set.
			set = mapChatSessionConversationList.putIfAbsent(chatSessionId, created);
			if (set == null) {
				set = created;
			}
		}
		return set;
	}

	public Map<String, NewRecordsAwareHashSet<RelationConversation>> getMapChatSessionConversationList() {
		return mapChatSessionConversationList;
	}

	public LinkedHashMapWithPutTop getMapChatSession() {
		return mapChatSession;
	}

	public IncompleteMessageStatus getIncompleteMessageStatus(ChatSessionExtended chatSessionExtended) {
		if (chatSessionExtended == null || chatSessionExtended.getId() == null) {
			return null;
		}
		return mapIncompleteMessageStatus.get(chatSessionExtended.getId());
	}

	public void setIncompleteMessageStatus(ChatSessionExtended chatSessionExtended, IncompleteMessageStatus incompleteMessageStatus) {
		if (chatSessionExtended == null || chatSessionExtended.getId() == null) {
			return;
		}
		// null removes the entry, so the getter returns null again.
		if (incompleteMessageStatus == null) {
			mapIncompleteMessageStatus.remove(chatSessionExtended.getId());
		} else {
			mapIncompleteMessageStatus.put(chatSessionExtended.getId(), incompleteMessageStatus);
		}
	}

	public RelationConversation getActiveCallerMessage() {
		return activeCallerMessage;
	}

	public void setActiveCallerMessage(RelationConversation activeCallerMessage) {
		this.activeCallerMessage = activeCallerMessage;
	}

	public String getConferenceActivationCode() {
		return conferenceActivationCode;
	}

	public void setConferenceActivationCode(String conferenceActivationCode) {
		this.conferenceActivationCode = conferenceActivationCode;
	}

	public List<RelationConversation> getListSelectedRelationConversation() {
		return listSelectedRelationConversation;
	}

	public void clearListSelectedRelationConversation() {
		listSelectedRelationConversation.clear();
	}

	public void addToListSelectedRelationConversation(RelationConversation relationConversation) {
		listSelectedRelationConversation.add(relationConversation);
	}

	public void removeFromListSelectedRelationConversation(RelationConversation relationConversation) {
		listSelectedRelationConversation.remove(relationConversation);
	}

	public void setListMessageDetails(List<RelationConversation> listMessageDetails) {
		this.listMessageDetails = listMessageDetails;
	}

	/**
	 * Kaçırılan mesajları arka planda çeker (aynı anda tek iş).
	 */
	public void doSilentMissedMessagesSync() {
		// Returns at once if a sync is already queued or running.
		if (!missedMessagesSyncRunning.compareAndSet(false, true)) {
			return;
		}
		backgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					syncMissedMessages();
				} catch (RuntimeException e) {
					Log.e(TAG, "Missed messages sync failed", e);
				} finally {
					// Cleared and the processor woken even when the sync threw, so a failure
					// cannot block later syncs.
					missedMessagesSyncRunning.set(false);
					sendMessageProcessorBroadcast();
				}
			}
		});
	}

	/**
	 * Kaçırılan mesajları eşzamanlı çeker; ilk seferde (zaman yok) sunucudaki tüm mesajlar.
	 * Sihirbazın okunmamış mesaj adımı sonucu kullanır.
	 */
	public boolean syncMissedMessages() {
		return syncMissedMessages(true);
	}

	/**
	 * retryAfterLogin limits the re-login retry to one nested call.
	 */
	private boolean syncMissedMessages(boolean retryAfterLogin) {
		if (getChateeId() == null) {
			return false;
		}
		if (cookie == null) {
			// The login is tried only without a cookie. If it still fails the sync gives up.
			doSilentLogin();
		}
		if (cookie == null) {
			return false;
		}
		String serviceLastModified = getServiceLastModified();
		String jsonData = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(getHostAddress() + "/m2m/stdsvc/etkinlik/get-last-message-for-chatee.jsp"
					+ (serviceLastModified == null ? "" : "?messageCreateTime=" + Uri.encode(serviceLastModified)));
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Cookie", cookie);
			jsonData = new StreamUtils().convertStreamToString(connection.getInputStream());
			updateServerTimeDiff(connection.getDate());
			// A "Fail" or blank reply ends with false and leaves the cursor unchanged.
			if (jsonData.startsWith("Fail") || jsonData.trim().isEmpty()) {
				return false;
			}
			// An XML reply is taken as an expired session: the cookie is dropped, a login is
			// tried, and the sync runs once more with no further retry.
			if (jsonData.startsWith("<?xml")) {
				cookie = null;
				doSilentLogin();
				return retryAfterLogin && syncMissedMessages(false);
			}
			GsonBuilder gsonBuilder = new GsonBuilder();
			new GsonGeneralDeserializer(gsonBuilder);
			RelationConversationActivity.JSONResponseList jsonResponseList = gsonBuilder.create().fromJson(jsonData,
					RelationConversationActivity.JSONResponseList.class);
			// Only a reply typed as a RelationConversation list is accepted. Any other type
			// returns false.
			if (jsonResponseList != null && "List<RelationConversation>".equals(jsonResponseList.getType())) {
				List<RelationConversation> resultList = jsonResponseList.getResult();
				if (resultList != null && !resultList.isEmpty()) {
					for (RelationConversation relationConversation : resultList) {
						if (relationConversation.getFileMimeType() != null && relationConversation.getThumbnailImagePath() != null) {
							// Thumbnails are fetched for every returned message, including ones
							// the filter below then drops.
							saveThumbnailImage(relationConversation);
						}
					}
					// The next cursor is the createTime of the last element in the reply, stored
					// as Timestamp text.
					setServiceLastModified(resultList.get(resultList.size() - 1).getCreateTime().toString());
					// Push ile zaten alınmış olanlar ikinci kez eklenmez
					for (Iterator<RelationConversation> it = resultList.iterator(); it.hasNext(); ) {
						if (getTellMeRelationConversationData().getRelationConversation(it.next().getId()) != null) it.remove();
					}
					// Notifications are made only for the messages left after the filter.
					getNotificationHandler().addNotifications(resultList);
				} else if (serviceLastModified == null) {
					// An empty first sync stores the current time, so later syncs ask only for
					// newer messages.
					setServiceLastModified(new Timestamp(System.currentTimeMillis()).toString());
				}
				// Any well-formed list reply counts as success, even an empty one.
				return true;
			}
			return false;
		} catch (IOException e) {
			Log.w(TAG, "Missed messages could not be read", e);
			return false;
		} catch (JsonSyntaxException e) {
			Log.w(TAG, "Missed messages reply: '" + jsonData + "'", e);
			// A reply that is not valid JSON is treated like an expired session, but without the
			// retry the XML case gets.
			cookie = null;
			doSilentLogin();
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public String getServiceLastModified() {
		return prefs().getString(K_SERVICE_LAST_MODIFIED, null);
	}

	public void setServiceLastModified(String serviceLastModified) {
		prefs().edit().putString(K_SERVICE_LAST_MODIFIED, serviceLastModified).apply();
	}

	/**
	 * Yeni duyurular: başkalarından gelen, henüz okunmamış "message/announce" mesajları
	 * (TypeMessage.Announcement).
	 */
	public int fetchNewAnnouncementCount() {
		String chateeId = getChateeId();
		if (chateeId == null) {
			return 0;
		}
		int count = 0;
		// Scans the whole table row by row. The count is the number of announcements from others
		// that have neither a notified flag nor a notified time.
		Cursor cursor = getTellMeRelationConversationData().getRelationConversationCursor();
		try {
			int mimeType = cursor.getColumnIndex(TellMeRelationConversationData.C_MIME_TYPE);
			int sender = cursor.getColumnIndex(TellMeRelationConversationData.C_SENDER_CHATEE_ID);
			int isNotified = cursor.getColumnIndex(TellMeRelationConversationData.C_IS_NOTIFIED);
			int notifiedTime = cursor.getColumnIndex(TellMeRelationConversationData.C_NOTIFIED_TIME);
			while (cursor.moveToNext()) {
				if (getMessageType(cursor.getString(mimeType)) == TypeMessage.Announcement && !chateeId.equals(cursor.getString(sender))
						&& cursor.isNull(isNotified) && cursor.isNull(notifiedTime)) {
					count++;
				}
			}
		} finally {
			// Closed even if a row read throws.
			cursor.close();
		}
		return count;
	}

	/**
	 * Küçük resmi önbelleğe "<filePath.hashCode()>_thumb.png" olarak indirir (eşzamanlı).
	 */
	public void saveThumbnailImage(RelationConversation relationConversation) {
		saveImageToCache(relationConversation, "_thumb.png");
	}

	/**
	 * Akış önizlemesi "<filePath.hashCode()>.preview" olarak; ayrı önizleme olmadığından küçük resim
	 * kullanılır.
	 */
	public void saveFeedPreviewImage(RelationConversation relationConversation) {
		saveImageToCache(relationConversation, ".preview");
	}

	private void saveImageToCache(RelationConversation relationConversation, String suffix) {
		// The file path names the cache file and the thumbnail path is the source. Both are
		// needed.
		if (relationConversation == null || relationConversation.getFilePath() == null) {
			return;
		}
		String path = relationConversation.getThumbnailImagePath();
		if (path == null || path.isEmpty()) {
			return;
		}
		File folder = FileCache.getDiskCacheDir(this, "preview-and-thumbs");
		if (!folder.exists() && !folder.mkdirs()) {
			return;
		}
		// The name is the file path's hashCode plus the suffix, so the same message always maps to
		// the same file.
		File file = new File(folder, relationConversation.getFilePath().hashCode() + suffix);
		// An existing file is never fetched again or refreshed.
		if (file.exists()) {
			return;
		}
		// A relative thumbnail path is resolved against the file host root.
		String address = path.startsWith("http://") || path.startsWith("https://") ? path : getFileHostRoot() + path;
		HttpURLConnection connection = null;
		// The download goes to a ".part" file that is renamed only when complete, so a broken
		// download never shows under the final name.
		File partFile = new File(folder, file.getName() + ".part");
		try {
			connection = (HttpURLConnection) new URL(address).openConnection();
			// The session cookie is sent only to the app's own hosts.
			if (isOwnHost(address)) {
				connection.setRequestProperty("Cookie", cookie);
			}
			InputStream inputStream = connection.getInputStream();
			OutputStream outputStream = new FileOutputStream(partFile);
			try {
				new StreamUtils().writeToOutputStream(inputStream, outputStream);
			} finally {
				outputStream.close();
				inputStream.close();
			}
			// If the rename fails, the part file is deleted and the next call tries again.
			if (!partFile.renameTo(file)) {
				partFile.delete();
			}
		} catch (IOException e) {
			Log.w(TAG, "Image could not be saved: " + address, e);
			partFile.delete();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	// =====================================================================================
	// (e) Kişiler ve chatee'ler
	// =====================================================================================

	/**
	 * Önce önbellek, sonra kişi tablosu; kendi kimliği için kendi chatee'si.
	 */
	public Chatee getChatee(String chateeId) {
		if (chateeId == null) {
			return null;
		}
		Chatee own = getChatee();
		// The signed-in user is answered from memory, not from the contacts table.
		if (own != null && chateeId.equals(own.getId())) {
			return own;
		}
		Chatee cached = chateeCache.get(chateeId);
		if (cached != null) {
			return cached;
		}
		// On a cache miss one row is read from the contacts table.
		Cursor cursor = getTellMeContactsData().getContactByChateeId(chateeId);
		if (cursor == null) {
			return null;
		}
		Chatee found = null;
		try {
			if (cursor.moveToFirst()) {
				found = new Chatee();
				String nickName = cursor.getString(TellMeContactsData.C_ALL_INDEX_NICK_NAME);
				String displayName = cursor.getString(TellMeContactsData.C_ALL_INDEX_DISPLAY_NAME);
				// A null contact id marks a chatee that is not linked to an address-book entry.
				found.setContactId(cursor.isNull(TellMeContactsData.C_ALL_INDEX_CONTACT_ID) ? null : cursor.getInt(TellMeContactsData.C_ALL_INDEX_CONTACT_ID));
				found.setId(cursor.getString(TellMeContactsData.C_ALL_INDEX_CHATEE_ID));
				found.setCachePhoneNumber(cursor.getString(TellMeContactsData.C_ALL_INDEX_FORMATTED_PHONE_NUMBER));
				found.setDisplayName(displayName);
				found.setSearchName(cursor.getString(TellMeContactsData.C_ALL_INDEX_SEARCH_NAME));
				// A missing nickname falls back to the display name.
				found.setNickName(nickName == null ? displayName : nickName);
				found.setCacheFirstName(cursor.getString(TellMeContactsData.C_ALL_INDEX_CACHE_FIRST_NAME));
				found.setHashtoken(cursor.getString(TellMeContactsData.C_ALL_INDEX_HASHTOKEN));
				found.setVersion(cursor.isNull(TellMeContactsData.C_ALL_INDEX_VERSION) ? null : cursor.getInt(TellMeContactsData.C_ALL_INDEX_VERSION));
				found.setChatSessionId(cursor.getString(TellMeContactsData.C_ALL_INDEX_CHAT_SESSION_ID));
				found.setDefinition(cursor.getString(TellMeContactsData.C_ALL_INDEX_STATUS));
				found.setIsChateeFeedGroup(cursor.getInt(TellMeContactsData.C_ALL_INDEX_IS_CHATEE_FEED) > 0);
				found.setActive(cursor.getInt(TellMeContactsData.C_ALL_INDEX_IS_ACTIVE_TELL_ME_USER) > 0);
				// Only hits are cached. An unknown id queries the database on every call.
				chateeCache.put(chateeId, found);
			}
		} finally {
			cursor.close();
		}
		return found;
	}

	public void addChateeToChateeCache(Chatee chatee) {
		if (chatee == null || chatee.getId() == null) {
			return;
		}
		chateeCache.put(chatee.getId(), chatee);
	}

	public void removeChateeAtChateeCache(String chateeId) {
		if (chateeId != null) {
			chateeCache.remove(chateeId);
		}
	}

	/**
	 * Rehberde olmayan chatee'yi kişi tablosuna ekler (boş değeri yok sayar).
	 */
	public void addUnknownContact(Chatee chatee) {
		if (chatee == null || chatee.getId() == null) {
			return;
		}
		// A null active flag is stored as false.
		saveUnknownContact(chatee.getId(), chatee.getNickName(), getPhoneNumber(chatee), chatee.getDefinition(),
				chatee.getActive() != null && chatee.getActive(), chatee.getVersion());
	}

	public void addUnknownContact(LightChatee lightChatee) {
		if (lightChatee == null || lightChatee.getChateeId() == null) {
			return;
		}
		// LightChatee carries no version, so the version column is left null.
		saveUnknownContact(lightChatee.getChateeId(), lightChatee.getNickName(), lightChatee.getFormattedPhoneNumber(),
				lightChatee.getStatus(), lightChatee.getActive() != null && lightChatee.getActive(), null);
	}

	private void saveUnknownContact(String chateeId, String nick, String phoneNumber, String status, boolean active, Integer version) {
		// A blank nickname becomes "+" plus the phone number, or the chatee id. Example: no
		// nickname and phone 123 gives "+123".
		String nickName = nick == null ? null : StringEscapeUtils.unescapeJava(nick);
		if (nickName == null || nickName.trim().isEmpty()) {
			nickName = phoneNumber != null ? "+" + phoneNumber : chateeId;
		}
		long now = System.currentTimeMillis();
		TellMeContactsData contactsData = getTellMeContactsData();

		// There are three cases, keyed by chatee id, then by phone number, then a new row.
		if (isContactRow(TellMeContactsData.C_CHATEE_ID, chateeId)) {
			// Zaten biliniyor: yalnızca sunucu bilgileri
			ContentValues values = new ContentValues();
			values.put(TellMeContactsData.C_NICK_NAME, nickName);
			values.put(TellMeContactsData.C_STATUS, status);
			values.put(TellMeContactsData.C_IS_ACTIVE_TELL_ME_USER, active);
			values.put(TellMeContactsData.C_UPDATE_TIME, now);
			contactsData.updateContactByChateeId(chateeId, values);
		} else if (phoneNumber != null && isContactRow(TellMeContactsData.C_FORMATTED_PHONE_NUMBER, phoneNumber)) {
			// Numara rehberde var (sütun tekil): kimliği bağla
			ContentValues values = new ContentValues();
			values.put(TellMeContactsData.C_CHATEE_ID, chateeId);
			values.put(TellMeContactsData.C_NICK_NAME, nickName);
			values.put(TellMeContactsData.C_STATUS, status);
			values.put(TellMeContactsData.C_IS_ACTIVE_TELL_ME_USER, active);
			values.put(TellMeContactsData.C_UPDATE_TIME, now);
			contactsData.updateContactData(values, TellMeContactsData.C_FORMATTED_PHONE_NUMBER + " = ?", new String[]{phoneNumber});
		} else {
			// A new row has no address-book link (null contact id) and takes its display and
			// search names from the nickname.
			ContentValues values = new ContentValues();
			values.putNull(TellMeContactsData.C_CONTACT_ID);
			values.put(TellMeContactsData.C_CHATEE_ID, chateeId);
			values.put(TellMeContactsData.C_FORMATTED_PHONE_NUMBER, phoneNumber);
			values.put(TellMeContactsData.C_DISPLAY_NAME, nickName);
			values.put(TellMeContactsData.C_NICK_NAME, nickName);
			values.put(TellMeContactsData.C_SEARCH_NAME, TellMeStringUtils.getSearchableText(nickName));
			values.put(TellMeContactsData.C_CACHE_FIRST_NAME, getFirstWord(nickName));
			values.put(TellMeContactsData.C_STATUS, status);
			values.put(TellMeContactsData.C_CREATE_TIME, now);
			values.put(TellMeContactsData.C_UPDATE_TIME, now);
			values.put(TellMeContactsData.C_VERSION, version);
			// The hash token is built the same way as getChateeHashToken.
			values.put(TellMeContactsData.C_HASHTOKEN, getChateeHashToken(nickName, phoneNumber));
			values.put(TellMeContactsData.C_IS_CHATEE_FEED, false);
			values.put(TellMeContactsData.C_IS_ACTIVE_TELL_ME_USER, active);
			contactsData.insertOrIgnore(values);
		}
		// The cache entry is dropped after the write, so the getChatee() call below reads the
		// updated row.
		removeChateeAtChateeCache(chateeId);

		// Birebir oturum varsa görünen adı güncellenir
		ChatSessionExtended chatSessionExtended = getTellMeChatSessionData().getChatSessionWithChateeId(chateeId);
		// Read back after the write, so a new display name reaches the one-on-one session.
		Chatee saved = getChatee(chateeId);
		if (chatSessionExtended != null && chatSessionExtended.isOneOnOne() && saved != null && saved.getDisplayName() != null) {
			ContentValues values = new ContentValues();
			values.put(TellMeChatSessionData.C_DISPLAY_NAME, saved.getDisplayName());
			getTellMeChatSessionData().updateChatSessionColumns(chatSessionExtended.getId(), values);
		}
	}

	private boolean isContactRow(String column, String value) {
		// Only checks that a row exists. A null cursor counts as no row.
		Cursor cursor = getTellMeContactsData().getContactsDataCursor(new String[]{TellMeContactsData.C_CHATEE_ID},
				column + " = ?", new String[]{value}, null);
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	private String getFirstWord(String text) {
		// Splits on whitespace. Example: "first second" gives "first". null or blank input is
		// returned unchanged.
		String[] words = StringUtils.split(text);
		return words != null && words.length > 0 ? words[0] : text;
	}

	/**
	 * Profilden gelen takma ad ve durum; rehberde olmayan kişide görünen ad da değişir.
	 */
	public void updateExistingContact(Chatee chatee) {
		if (chatee == null || chatee.getId() == null) {
			return;
		}
		String nickName = chatee.getNickName() == null ? null : StringEscapeUtils.unescapeJava(chatee.getNickName());
		ContentValues values = new ContentValues();
		values.put(TellMeContactsData.C_NICK_NAME, nickName);
		values.put(TellMeContactsData.C_STATUS, chatee.getDefinition());
		values.put(TellMeContactsData.C_UPDATE_TIME, System.currentTimeMillis());
		// A chatee with no address-book link also gets its display, search and first names from
		// the new nickname.
		if (chatee.getContactId() == null && nickName != null) {
			values.put(TellMeContactsData.C_DISPLAY_NAME, nickName);
			values.put(TellMeContactsData.C_SEARCH_NAME, TellMeStringUtils.getSearchableText(nickName));
			values.put(TellMeContactsData.C_CACHE_FIRST_NAME, getFirstWord(nickName));
		}
		getTellMeContactsData().updateContactByChateeId(chatee.getId(), values);
	}

	/**
	 * Akışın sahte chatee satırı (kimliği telefon numarasına eşittir); takip bilgisi
	 * is_active_tell_me_user sütununda.
	 */
	public void addFeedChatee(LightChatee lightChatee, boolean followed) {
		if (lightChatee == null || lightChatee.getChateeId() == null) {
			return;
		}
		String chateeId = lightChatee.getChateeId();
		// The nickname and phone number both fall back to the chatee id when missing.
		String nickName = lightChatee.getNickName() == null ? chateeId : StringEscapeUtils.unescapeJava(lightChatee.getNickName());
		String phoneNumber = lightChatee.getFormattedPhoneNumber() != null ? lightChatee.getFormattedPhoneNumber() : chateeId;
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.putNull(TellMeContactsData.C_CONTACT_ID);
		values.put(TellMeContactsData.C_CHATEE_ID, chateeId);
		values.put(TellMeContactsData.C_FORMATTED_PHONE_NUMBER, phoneNumber);
		values.put(TellMeContactsData.C_DISPLAY_NAME, nickName);
		values.put(TellMeContactsData.C_NICK_NAME, nickName);
		values.put(TellMeContactsData.C_SEARCH_NAME, TellMeStringUtils.getSearchableText(nickName));
		values.put(TellMeContactsData.C_CACHE_FIRST_NAME, getFirstWord(nickName));
		values.put(TellMeContactsData.C_STATUS, lightChatee.getStatus());
		values.put(TellMeContactsData.C_CREATE_TIME, now);
		values.put(TellMeContactsData.C_UPDATE_TIME, now);
		values.put(TellMeContactsData.C_HASHTOKEN, getChateeHashToken(nickName, phoneNumber));
		values.put(TellMeContactsData.C_IS_CHATEE_FEED, true);
		values.put(TellMeContactsData.C_IS_ACTIVE_TELL_ME_USER, followed);
		// The row is written through save(), then the cache entry is dropped.
		getTellMeContactsData().save(values);
		removeChateeAtChateeCache(chateeId);
	}

	public void updateFeedChatee(String chateeId, boolean followed) {
		if (chateeId == null) {
			return;
		}
		ContentValues values = new ContentValues();
		// Only the follow flag and update time change, and the cache entry is dropped.
		values.put(TellMeContactsData.C_IS_ACTIVE_TELL_ME_USER, followed);
		values.put(TellMeContactsData.C_UPDATE_TIME, System.currentTimeMillis());
		getTellMeContactsData().updateContactByChateeId(chateeId, values);
		removeChateeAtChateeCache(chateeId);
	}

	/**
	 * Sunucudan chatee'nin kısa bilgisi (eşzamanlı, 3 deneme).
	 */
	public LightChatee reachOutAndTouchChatee(String chateeId) {
		if (chateeId == null) {
			return null;
		}
		// Up to three attempts. Blank replies, parse errors and I/O errors try again, while "Fail"
		// or an unknown type ends at once with null.
		for (int i = 0; i < 3; i++) {
			String jsonData = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(getHostAddress() + "/m2m/stdsvc/etkinlik/get-chatee.jsp?chateeId=" + Uri.encode(chateeId));
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Cookie", cookie);
				jsonData = new StreamUtils().convertStreamToString(connection.getInputStream());
				if (jsonData.startsWith("Fail")) {
					return null;
				}
				if (jsonData.trim().isEmpty()) {
					continue;
				}
				// org.json reads the reply type first, so the matching Gson response class can be
				// chosen.
				String type = new JSONObject(jsonData).optString("type");
				GsonBuilder gsonBuilder = new GsonBuilder();
				new GsonGeneralDeserializer(gsonBuilder);
				Gson gson = gsonBuilder.create();
				if (LightChatee.class.getSimpleName().equals(type)) {
					return gson.fromJson(jsonData, JSONResponseLightChatee.class).getResult();
				}
				if (Chatee.class.getSimpleName().equals(type)) {
					Chatee found = gson.fromJson(jsonData, SignupActivity.JSONResponse.class).getResult();
					if (found == null) {
						return null;
					}
					// A full Chatee reply is reduced to the four LightChatee fields plus the
					// active flag.
					LightChatee lightChatee = new LightChatee(found.getId(), found.getNickName(), found.getDefinition(), getPhoneNumber(found));
					lightChatee.setActive(found.getActive());
					return lightChatee;
				}
				return null;
			} catch (JSONException e) {
				Log.w(TAG, "Chatee reply: '" + jsonData + "'", e);
				// A parse error is taken as a lost session: a silent login runs before the next
				// attempt.
				doSilentLogin();
			} catch (JsonSyntaxException e) {
				Log.w(TAG, "Chatee reply: '" + jsonData + "'", e);
				doSilentLogin();
			} catch (IOException e) {
				// I/O errors retry without logging in again.
				Log.w(TAG, "Chatee could not be read", e);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		return null;
	}

	/**
	 * TellMeContactsData.PIPE_CHAR biçimi; harita anahtarı olduğu için aynen eşleşmeli.
	 */
	public String getChateeHashToken(String displayName, String phoneNumber) {
		// null inputs become the text "null" through string concatenation, so callers must pass
		// the same values each time for keys to match.
		return TellMeContactsData.PIPE_CHAR + displayName + TellMeContactsData.PIPE_CHAR + phoneNumber + TellMeContactsData.PIPE_CHAR;
	}

	public Long getLastTimeContacsSync() {
		SharedPreferences preferences = prefs();
		// null when absent. The ReadyUp_ContactSync step only advances once a time is stored here.
		return preferences.contains(K_LAST_TIME_CONTACTS_SYNC) ? preferences.getLong(K_LAST_TIME_CONTACTS_SYNC, 0) : null;
	}

	public void setLastTimeContacsSync(long lastTimeContacsSync) {
		prefs().edit().putLong(K_LAST_TIME_CONTACTS_SYNC, lastTimeContacsSync).apply();
	}

	public boolean getContactsWaitingUpdate() {
		return prefs().getBoolean(K_CONTACTS_WAITING_UPDATE, false);
	}

	public void setContactsWaitingUpdate(boolean contactsWaitingUpdate) {
		prefs().edit().putBoolean(K_CONTACTS_WAITING_UPDATE, contactsWaitingUpdate).apply();
	}

	/**
	 * Bekleyen kişi güncellemesi varsa başlatır (kendi iş parçacığında çalışır).
	 */
	public void updateWaitingContact() {
		// Runs on the calling thread, and only when the waiting flag is set.
		if (prefs().getBoolean(K_CONTACTS_WAITING_UPDATE, false)) {
			getContactsController().updateModifiedOrDeletedTellMeContactRecords();
		}
	}

	public boolean getIsUnknownGroupMemberSync() {
		return prefs().getBoolean(K_IS_UNKNOWN_GROUP_MEMBER_SYNC, false);
	}

	public void setIsUnknownGroupMemberSync(boolean isUnknownGroupMemberSync) {
		prefs().edit().putBoolean(K_IS_UNKNOWN_GROUP_MEMBER_SYNC, isUnknownGroupMemberSync).apply();
	}

	/**
	 * Üyelerin ilk adları virgülle; kendisi "Sen" (conversation_you).
	 */
	public String generateGroupMemberNames(List<?> members) {
		if (members == null) {
			return null;
		}
		String ownId = getChateeId();
		StringBuilder names = new StringBuilder();
		// Members may be RelationChateeChatGroup items or plain id strings. Any other type has no
		// id.
		for (Object member : members) {
			String chateeId = null;
			String name = null;
			if (member instanceof RelationChateeChatGroup) {
				chateeId = ((RelationChateeChatGroup) member).getChateeId();
			} else if (member instanceof String) {
				chateeId = (String) member;
			}
			if (chateeId != null && chateeId.equals(ownId)) {
				name = getString(R.string.conversation_you);
			} else {
				// Name order: cached first name, then full name, then the group row's unescaped
				// nickname.
				Chatee chatee = getChatee(chateeId);
				if (chatee != null) {
					name = chatee.getCacheFirstName();
					if (name == null || name.isEmpty()) {
						name = getChateeName(chatee);
					}
				}
				if ((name == null || name.isEmpty()) && member instanceof RelationChateeChatGroup) {
					String nickName = ((RelationChateeChatGroup) member).getChateeNickName();
					name = nickName != null ? StringEscapeUtils.unescapeJava(nickName) : null;
				}
			}
			// Members with no name are skipped. Example: self, a member with first name A, and a
			// nameless id give "<you>, A".
			if (name == null || name.isEmpty()) {
				continue;
			}
			if (names.length() > 0) {
				names.append(", ");
			}
			names.append(name);
		}
		return names.toString();
	}

	/**
	 * Grubun tüm üyelerini sunucudan alır, yerel satırları değiştirir ve sıralı listeyi döndürür
	 * (eşzamanlı).
	 */
	public List<RelationChateeChatGroup> requestListRelationChateeChatGroup(ChatSessionExtended chatSessionExtended) {
		String groupId = chatSessionExtended != null ? chatSessionExtended.getChatGroupId() : null;
		// No group id means an empty list and no request.
		if (groupId == null) {
			return new ArrayList<RelationChateeChatGroup>();
		}
		TellMeRelationChateeChatGroupData relationData = getTellMeRelationChateeChatGroupData();
		List<RelationChateeChatGroup> members = null;
		// Retries until members arrive, at most three times. A "Fail" reply stops the loop.
		for (int i = 0; i < 3 && members == null; i++) {
			String jsonData = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(getHostAddress() + "/m2m/stdsvc/etkinlik/get-relation-chatee-chat-group.jsp?groupId=" + Uri.encode(groupId));
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Cookie", cookie);
				jsonData = new StreamUtils().convertStreamToString(connection.getInputStream());
				if (jsonData.startsWith("Fail")) {
					break;
				}
				if (jsonData.trim().isEmpty()) {
					continue;
				}
				GsonBuilder gsonBuilder = new GsonBuilder();
				new GsonGeneralDeserializer(gsonBuilder);
				JSONResponseRelationChateeChatGroupList response = gsonBuilder.create().fromJson(jsonData, JSONResponseRelationChateeChatGroupList.class);
				// Only a reply typed as a RelationChateeChatGroup list with a result is accepted.
				if (response != null && "List<RelationChateeChatGroup>".equals(response.getType()) && response.getResult() != null) {
					members = response.getResult();
				}
			} catch (JsonSyntaxException e) {
				Log.w(TAG, "Group members reply: '" + jsonData + "'", e);
				doSilentLogin();
			} catch (IOException e) {
				Log.w(TAG, "Group members could not be read", e);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		if (members == null) {
			// When every attempt fails, local rows are returned unchanged.
			return relationData.getListRelationChateeChatGroup(groupId);
		}

		// Local rows are deleted before the server list is written, so members removed on the
		// server disappear here too.
		relationData.removeRelationChateeChatGroupsByChatSession(groupId);
		for (RelationChateeChatGroup member : members) {
			// Entries without a chatee id are skipped.
			if (member.getChateeId() == null) {
				continue;
			}
			if (member.getLookupChatGroupId() == null) {
				member.setLookupChatGroupId(groupId);
			}
			if (member.getChateeNickName() == null && member.getChatee() != null) {
				member.setChateeNickName(member.getChatee().getNickName());
			}
			// Unknown members are stored from the embedded chatee when it has a nickname, and
			// fetched from the server otherwise.
			if (getChatee(member.getChateeId()) == null) {
				if (member.getChatee() != null && member.getChatee().getNickName() != null) {
					addUnknownContact(member.getChatee());
				} else {
					addUnknownContact(reachOutAndTouchChatee(member.getChateeId()));
				}
			}
			relationData.updateRelationChateeChatGroup(member);
		}

		// Names are rebuilt from the freshly written rows and saved to the session row with the
		// update time as Timestamp text.
		chatSessionExtended.setGroupMemberNames(generateGroupMemberNames(relationData.getListRelationChateeChatGroupNames(groupId)));
		chatSessionExtended.setGroupMemberUpdateTime(new Timestamp(System.currentTimeMillis()));
		ContentValues values = new ContentValues();
		values.put(TellMeChatSessionData.C_GROUP_MEMBER_NAMES, chatSessionExtended.getGroupMemberNames());
		values.put(TellMeChatSessionData.C_GROUP_MEMBER_UPDATE_TIME, chatSessionExtended.getGroupMemberUpdateTime().toString());
		getTellMeChatSessionData().updateChatSessionColumns(chatSessionExtended.getId(), values);
		if (chatSessionExtended.getId() != null) {
			// Marks the session as refreshed for readers of getListUpdatedChatGroups().
			listUpdatedChatGroups.add(chatSessionExtended.getId());
		}
		return relationData.getListRelationChateeChatGroup(groupId);
	}

	/**
	 * Artımlı uç nokta yok: bağlantı varsa tam liste istenir, yoksa yerel liste döner.
	 */
	public List<RelationChateeChatGroup> updateGroupMembersAndChatSessionAndGetOrderedList(List<RelationChateeChatGroup> listLocal,
			ChatSessionExtended chatSessionExtended, String sinceTimestamp) {
		if (!getExistsNetworkConn()) {
			// Offline, the caller's local list is returned as is. sinceTimestamp is never used.
			return listLocal;
		}
		return requestListRelationChateeChatGroup(chatSessionExtended);
	}

	public Collection<String> getListUpdatedChatGroups() {
		return listUpdatedChatGroups;
	}

	public void setListRelationChateeChatGroup(List<RelationChateeChatGroup> listRelationChateeChatGroup) {
		this.listRelationChateeChatGroup = listRelationChateeChatGroup;
	}

	public List<Chatee> getListChatee() {
		return listChatee;
	}

	public void setListChatee(List<Chatee> listChatee) {
		this.listChatee = listChatee != null ? listChatee : new ArrayList<Chatee>();
	}

	public Chatee getSelectedChatee() {
		return selectedChatee;
	}

	public void setSelectedChatee(Chatee selectedChatee) {
		this.selectedChatee = selectedChatee;
	}

	public LookupChatGroup getSelectedLookupChatGroup() {
		return selectedLookupChatGroup;
	}

	public void setSelectedLookupChatGroup(LookupChatGroup selectedLookupChatGroup) {
		this.selectedLookupChatGroup = selectedLookupChatGroup;
	}

	public List<PhoneContact> getListSelectedContacts() {
		return listSelectedContacts;
	}

	public void setListSelectedContacts(List<PhoneContact> listSelectedContacts) {
		this.listSelectedContacts = listSelectedContacts != null ? listSelectedContacts : new ArrayList<PhoneContact>();
	}

	public void setSelectedContact(PhoneContact selectedContact) {
		this.selectedContact = selectedContact;
	}

	public String getCurrentGroupName() {
		return currentGroupName;
	}

	public void setCurrentGroupName(String currentGroupName) {
		this.currentGroupName = currentGroupName;
	}

	public void setAlchemyAccountSyncService(AlchemyAccountSyncService alchemyAccountSyncService) {
		this.alchemyAccountSyncService = alchemyAccountSyncService;
	}

	// =====================================================================================
	// (f) Dosyalar ve paylaşım
	// =====================================================================================

	/**
	 * Önbellek alt klasörü; null dosyası olmayan tür demektir.
	 */
	public String determineStorageForMimeType(String mimeType) {
		if (mimeType == null) {
			return null;
		}
		// Checked first, so "image/gif" goes to the gifs folder and not images.
		if (mimeType.endsWith("gif")) {
			return "gifs";
		}
		// The map-link type gets an image folder too.
		if (mimeType.startsWith("image/") || mimeType.equals("application/vnd.alchemy.link.map")) {
			return "images";
		}
		if (mimeType.startsWith("video/")) {
			return "videos";
		}
		if (mimeType.startsWith("audio/")) {
			return "audios";
		}
		if (isVCard(mimeType)) {
			return "vcards";
		}
		if (mimeType.startsWith(MimeTypes.Group.PREFIX) || mimeType.startsWith(MimeTypes.Chatee.PREFIX)
				|| mimeType.startsWith(MimeTypes.VideoConf.PREFIX) || mimeType.startsWith(MimeTypes.Call.PREFIX)
				|| mimeType.equals("application/vnd.alchemy.link.web")) {
			// Event types and web links have no file to store.
			return null;
		}
		// Everything else goes to files, text/plain included.
		return "files";
	}

	/**
	 * "mime|ad|boyut" (WelcomeActivity.getFileInfoByUri ile aynı).
	 */
	public String getFileInfoByUri(Context context, Uri uri) {
		// A contact picked from the address book is described as a vCard named after the contact.
		// The size is 0 because the card is built later.
		if (ContactsContract.AUTHORITY.equals(uri.getAuthority())) {
			// Rehberden seçilen kişi: vCard olarak gönderilir (boyutu okununca belli olur)
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					return "text/x-vcard|" + cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)) + ".vcf|0";
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else if (uri.getScheme().startsWith("content")) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					// getColumnIndexOrThrow throws if the provider lacks one of these columns.
					String extension = "|" + cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
					String displayName = "|" + cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
					String size = "|" + cursor.getString(cursor.getColumnIndexOrThrow("_size"));
					// Drops the leading separator: "|a|b|c" becomes "a|b|c".
					return (extension + displayName + size).substring(1);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else if (uri.getScheme().startsWith("file")) {
			File file = new File(uri.getPath());
			String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			// An unknown extension leaves the type null, which shows as "null" in the result.
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			return mimeType + "|" + file.getName() + "|" + file.length();
		}
		// Other schemes, or an empty cursor, give null.
		return null;
	}

	/**
	 * Yüklenecek dosyadan mesaj kurar ve dosyayı mesaj numarasıyla kaydeder. createTime boş kalır.
	 */
	public RelationConversation convertToMessage(UploaderActivity.Asset asset, ChatSessionExtended chatSessionExtended, LookupChatGroup lookupChatGroup) {
		RelationConversation relationConversation = new RelationConversation();
		relationConversation.setChatSession(chatSessionExtended);
		// The group's active flag is copied when present. Otherwise the message is active.
		relationConversation.setActive(lookupChatGroup != null && lookupChatGroup.getActive() != null ? lookupChatGroup.getActive() : Boolean.TRUE);

		String name = (String) asset.get(UploaderActivity.Asset.KEY_NAME);
		String originalFileName = (String) asset.get(UploaderActivity.Asset.KEY_ORIGINAL_FILE_NAME);
		Object length = asset.get(UploaderActivity.Asset.KEY_LENGTH);
		Object duration = asset.get(UploaderActivity.Asset.KEY_DURATION);
		Object thumbExist = asset.get(UploaderActivity.Asset.KEY_THUMB_EXIST);
		String uri = (String) asset.get(UploaderActivity.Asset.KEY_URI);

		Message message = relationConversation.getMessage();
		message.setSenderChatee(getChatee());
		// A new message number is used up here. It also becomes the key in mapFilesToUpload.
		message.setMessageNo(getMessageNo());
		relationConversation.setFileName(originalFileName != null ? originalFileName : name);
		// The remote path is the file root plus the asset's name. The thumbnail, when present,
		// sits next to it with "_thumb.png".
		relationConversation.setFilePath(getFileHostRoot() + name);
		relationConversation.setFileMimeType((String) asset.get(UploaderActivity.Asset.KEY_FILE_MIME_TYPE));
		relationConversation.setFileSize(length instanceof Number ? ((Number) length).longValue() : null);
		relationConversation.setDuration(duration != null ? duration.toString() : null);
		relationConversation.setMessageText((String) asset.get(UploaderActivity.Asset.KEY_MESSAGE_TEXT));
		relationConversation.setThumbnailImagePath(Boolean.TRUE.equals(thumbExist) ? getFileHostRoot() + name + "_thumb.png" : null);

		relationConversation.setFileUri(uri != null && uri.startsWith("file://") ? uri.substring("file://".length()) : uri);
		// The file is local, so it counts as downloaded but not yet available until the upload
		// finishes.
		relationConversation.setIsDownloaded(true);
		relationConversation.setIsAvailable(false);
		relationConversation.setProgress(0);
		relationConversation.setTypeUploadError(TypeUploadError.None.getTypeIndexValue());
		relationConversation.setIsCanceled(false);

		// Registered under the message number so the uploader can find the asset.
		addItemToHashMapFiles(message.getMessageNo(), asset);
		return relationConversation;
	}

	/**
	 * Mesaj numarasından yüklenecek dosyaya; ilk erişimde yarım kalan yüklemelerle doldurulur.
	 */
	public Map<Integer, UploaderActivity.Asset> getMapFilesToUpload() {
		if (!mapFilesSeeded) {
			synchronized (mapFilesToUpload) {
				if (!mapFilesSeeded) {
					// The flag is set before loading, so seeding runs at most once per process.
					mapFilesSeeded = true;
					for (Map.Entry<Integer, UploaderActivity.Asset> entry : getTellMeRelationConversationData().getMapFilesToUpload().entrySet()) {
						// Entries already in memory win over those read from the database.
						if (!mapFilesToUpload.containsKey(entry.getKey())) {
							mapFilesToUpload.put(entry.getKey(), entry.getValue());
						}
					}
				}
			}
		}
		return mapFilesToUpload;
	}

	public void addItemToHashMapFiles(Integer messageNo, UploaderActivity.Asset asset) {
		// Calls with a null number are ignored.
		if (messageNo != null) {
			getMapFilesToUpload().put(messageNo, asset);
		}
	}

	public void removeItemFromHashMapFiles(Integer messageNo) {
		if (messageNo != null) {
			getMapFilesToUpload().remove(messageNo);
		}
	}

	public List<UploaderActivity.Asset> getListFiles() {
		return listFiles;
	}

	public void setListFiles(List<UploaderActivity.Asset> listFiles) {
		// null is replaced by an empty list, so the getter never returns null after a set.
		this.listFiles = listFiles != null ? listFiles : new ArrayList<UploaderActivity.Asset>();
	}

	public List<UploaderActivity.Asset> getAssetListSharedFiles() {
		return assetListSharedFiles;
	}

	public void setAssetListSharedFiles(List<UploaderActivity.Asset> assetListSharedFiles) {
		this.assetListSharedFiles = assetListSharedFiles;
	}

	public List<Uri> getListSharedFiles() {
		return listSharedFiles;
	}

	public void setListSharedFiles(List<Uri> listSharedFiles) {
		this.listSharedFiles = listSharedFiles;
	}

	public synchronized void addSharedFiles(List<Uri> sharedFiles) {
		// The list is created on first use and appended to. This method locks the same monitor as
		// the lazy getters.
		if (listSharedFiles == null) {
			listSharedFiles = new ArrayList<Uri>();
		}
		if (sharedFiles != null) {
			listSharedFiles.addAll(sharedFiles);
		}
	}

	public String getSharedText() {
		return sharedText;
	}

	public void setSharedText(String sharedText) {
		this.sharedText = sharedText;
	}

	public boolean isSharingMode() {
		return sharingMode;
	}

	public void setSharingMode(boolean sharingMode) {
		this.sharingMode = sharingMode;
	}

	public List<ChatSessionExtended> getListReceiverChatSessions() {
		return listReceiverChatSessions;
	}

	public void setListReceiverChatSessions(List<ChatSessionExtended> listReceiverChatSessions) {
		this.listReceiverChatSessions = listReceiverChatSessions;
	}

	public Uri getRecordedAudio() {
		return recordedAudio;
	}

	public void setRecordedAudio(Uri recordedAudio) {
		this.recordedAudio = recordedAudio;
	}

	public String getAttachmentMimetype() {
		return attachmentMimetype;
	}

	public void setAttachmentMimetype(String attachmentMimetype) {
		this.attachmentMimetype = attachmentMimetype != null ? attachmentMimetype : "*/*";
	}

	// =====================================================================================
	// (g) Arayüz yardımcıları, activity izleme ve ağ
	// =====================================================================================

	public Activity getActivityStarted() {
		return activityStarted.get();
	}

	public Activity getActivityPrevious() {
		return activityPrevious.get();
	}

	/**
	 * Görünür activity'yi izler; null uygulamanın arka planda olduğunu gösterir.
	 */
	private class ActivityTracker implements ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
			// Example: A is showing and B starts, so previous becomes A and started becomes B.
			// Starting the same activity again changes nothing.
			Activity current = activityStarted.get();
			if (current != activity) {
				activityPrevious = new WeakReference<Activity>(current);
				activityStarted = new WeakReference<Activity>(activity);
			}
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
			// Cleared only if the stopping activity is still the current one. When B starts before
			// A stops, A's stop leaves B in place.
			if (activityStarted.get() == activity) {
				activityStarted = new WeakReference<Activity>(null);
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}

	public ChatSessionExtended getChatSession() {
		return chatSession;
	}

	public void setChatSession(ChatSessionExtended chatSession) {
		this.chatSession = chatSession;
	}

	public String getChatSessionId() {
		// null when no session is set.
		ChatSessionExtended current = chatSession;
		return current != null ? current.getId() : null;
	}

	public Toast getToastBody(Context context, int duration) {
		// A toast with empty text for the caller to fill in before showing it.
		return Toast.makeText(context, "", duration);
	}

	public void closeKeyboard(View view) {
		// A null view is ignored.
		if (view == null) {
			return;
		}
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public boolean getExistsNetworkConn() {
		return existsNetworkConn;
	}

	public void setExistsNetworkConn(boolean existsNetworkConn) {
		this.existsNetworkConn = existsNetworkConn;
	}

	/**
	 * Açık activity üzerinde tek bir uyarı penceresi; activity yoksa Toast.
	 */
	public void showNetworkUnavailableMessageDialog() {
		final Activity activity = getActivityStarted();
		// With no live activity, a Toast is shown on the main thread instead.
		if (activity == null || activity.isFinishing()) {
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(AlchemyApplication.this, R.string.general_no_connection, Toast.LENGTH_LONG).show();
				}
			});
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread. Nothing is shown if the activity is finishing or a dialog
				// is already up.
				AlertDialog shown = networkDialog.get();
				if (activity.isFinishing() || (shown != null && shown.isShowing())) {
					return;
				}
				AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle(R.string.general_warning)
						.setMessage(R.string.general_no_connection)
						.setPositiveButton(R.string.general_action_ok, null)
						.create();
				// Held weakly, so a dismissed dialog from a closed activity can be collected.
				networkDialog = new WeakReference<AlertDialog>(dialog);
				dialog.show();
			}
		});
	}

	public void showNetworkUnavailableMessageDialogIfNeeded() {
		if (!getExistsNetworkConn()) {
			showNetworkUnavailableMessageDialog();
		}
	}

	/**
	 * İstek hatalarını kaydeder ve kullanıcıya uygun mesajı gösterir.
	 */
	public void handleGeneralExceptions(final Activity activity, Exception exception) {
		Log.e(TAG, "Request failed", exception);
		// A missing network shows the dialog instead of a toast.
		if (exception instanceof NetworkUnavailableException) {
			showNetworkUnavailableMessageDialog();
			return;
		}
		final int messageId;
		if (exception instanceof LoginException) {
			messageId = R.string.get_chatee_failure;
		} else if (exception instanceof SocketTimeoutException || exception instanceof ConnectException
				|| exception instanceof UnknownHostException || exception instanceof IOException) {
			messageId = R.string.general_io_exception;
		} else {
			messageId = R.string.general_error;
		}
		Runnable showToast = new Runnable() {
			@Override
			public void run() {
				// Uses the activity if one was given, and the application context otherwise.
				Toast.makeText(activity != null ? activity : AlchemyApplication.this, messageId, Toast.LENGTH_LONG).show();
			}
		};
		if (activity != null) {
			activity.runOnUiThread(showToast);
		} else {
			runOnMainThread(showToast);
		}
	}

	public boolean getIsVideoConfSendingVideo() {
		return isVideoConfSendingVideo;
	}

	public void setIsVideoConfSendingVideo(boolean isVideoConfSendingVideo) {
		this.isVideoConfSendingVideo = isVideoConfSendingVideo;
	}

	public boolean getIsVideoConfSpeakerActive() {
		return isVideoConfSpeakerActive;
	}

	public void setIsVideoConfSpeakerActive(boolean isVideoConfSpeakerActive) {
		this.isVideoConfSpeakerActive = isVideoConfSpeakerActive;
	}

	// =====================================================================================
	// (h) Servisler, alarm ve kurulum yürütücüsü
	// =====================================================================================

	public UpdaterService getUpdaterService() {
		return updaterService;
	}

	public void setUpdaterService(UpdaterService updaterService) {
		// A null service only clears the reference; the push endpoint keeps its last value.
		this.updaterService = updaterService;
		if (updaterService != null) {
			// Servisin açacağı push bağlantısı ayarlardaki adrese gitsin
			TelnetClient.setDefaultEndpoint(getPushHost(), getPushPort());
		}
	}

	public boolean isServiceRunning() {
		return serviceRunning;
	}

	public void setServiceRunning(boolean serviceRunning) {
		this.serviceRunning = serviceRunning;
	}

	/**
	 * UpdaterService için tek seferlik, kesin olmayan alarm; aynı PendingIntent öncekinin yerini
	 * alır. Chatee yoksa ya da Ready değilse hiçbir şey yapmaz.
	 */
	public void createAlarmToStartServicePeriodically(Context context, int interval) {
		// Does nothing before setup is Ready or without a signed-in chatee.
		if (getChateeId() == null || getApplicationState() != TypeApplicationState.Ready) {
			return;
		}
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (alarmManager == null) {
			return;
		}
		Intent intent = new Intent(this, UpdaterService.class);
		// FLAG_IMMUTABLE has existed since API 23, and newer platforms require an explicit
		// mutability flag on a PendingIntent.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pendingIntent;
		// From API 26 the alarm starts the service as a foreground service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			pendingIntent = PendingIntent.getForegroundService(this, 0, intent, flags);
		} else {
			pendingIntent = PendingIntent.getService(this, 0, intent, flags);
		}
		// One shot, measured from boot time, waking the device. Example: an interval of 300000
		// fires about five minutes after this call.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pendingIntent);
	}

	public void setTellMeFirebaseMessagingService(TellMeFirebaseMessagingService tellMeFirebaseMessagingService) {
		this.tellMeFirebaseMessagingService = tellMeFirebaseMessagingService;
	}

	public TellMeFirebaseMessagingService getTellMeFirebaseMessagingService() {
		return tellMeFirebaseMessagingService;
	}

	public void setTellMeFirebaseInstanceIDService(TellMeFirebaseInstanceIDService tellMeFirebaseInstanceIDService) {
		this.tellMeFirebaseInstanceIDService = tellMeFirebaseInstanceIDService;
	}

	public ExecutorService getExecutorServiceInstaller() {
		return executorServiceInstaller;
	}

	public void setExecutorServiceInstaller(ExecutorService executorServiceInstaller) {
		this.executorServiceInstaller = executorServiceInstaller;
	}

	/**
	 * Sihirbazın kurulum işini durdurur; startWizard yeniden başlatabilsin.
	 */
	public void shutDownSetupService() {
		// The field is cleared before the shutdown, so a new installer can be set while the old
		// one stops.
		ExecutorService installer = executorServiceInstaller;
		executorServiceInstaller = null;
		if (installer != null) {
			// shutdownNow interrupts running tasks and drops the queued ones.
			installer.shutdownNow();
		}
	}

	/**
	 * Grup üyeleri listesi cevabı.
	 */
	private static class JSONResponseRelationChateeChatGroupList extends JSONResponseListAbstract<RelationChateeChatGroup> {

		/**
		 * Filled by Gson during deserialization in requestListRelationChateeChatGroup.
		 */
		private List<RelationChateeChatGroup> result;

		@Override
		public List<RelationChateeChatGroup> getResult() {
			return result;
		}

		@Override
		public void setResult(List<RelationChateeChatGroup> result) {
			this.result = result;
		}
	}
}
