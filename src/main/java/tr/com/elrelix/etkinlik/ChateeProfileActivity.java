/*
 * Shows one chatee's profile: top title, nickname, formatted phone number, status and profile
 * image. When the shown chatee is the signed-in user, it also lets them edit the nickname, the
 * status and the photo. For anyone else, onCreate starts DoGetChateeRequestHandler; its onSuccess
 * merges the server copy into the contact store and cache and calls updateDisplay. Edits come back
 * through onActivityResult, which updates the local model and cache and then starts one of two
 * AsyncTask handlers that post to the server; image changes first write JPEGs into the disk cache
 * and upload them over FTP. Each handler field is set only while its task runs and is cleared in
 * reset(), and starters skip while it is set, so at most one task of each kind runs.
 */
package tr.com.elrelix.etkinlik;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.base.exception.RemoteSystemFailureException;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.etkinlik.camera.VideoRecorderActivity;
import tr.com.elrelix.etkinlik.disk.UploaderActivity;
import tr.com.elrelix.etkinlik.helper.TypeNicknameStatus;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.tools.BaseRequestAsyncTask;
import tr.com.elrelix.tools.TellMePhoneNumberUtils;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.elrelix.tools.image.FileCache;
import tr.com.elrelix.tools.image.ImageLoaderChatee;
import tr.com.elrelix.tools.image.ImageUtils;
import tr.com.elrelix.tools.image.loader.PhotoLoaderFactory;
import tr.com.elrelix.tools.json.JSONResponseAbstract;
import tr.com.zalviro.R;

public class ChateeProfileActivity extends AlchemyBaseActivity {

	
	private static final String TAG = ChateeProfileActivity.class.getSimpleName();
	/**
	 * Each request code is the absolute value of String.hashCode of the class name joined to the
	 * constant's name; String.hashCode is fully specified, so the codes are the same on every run.
	 */
	public static final int REQUEST_CODE_SHOW_CHATEE_PROFILE = Math.abs((ChateeProfileActivity.class.getSimpleName() + ".REQUEST_CODE_SHOW_CHATEE_PROFILE").hashCode());
	public static final int REQUEST_CODE_CHOOSE_FILE = Math.abs((ChateeProfileActivity.class.getSimpleName() + ".REQUEST_CODE_CHOOSE_FILE").hashCode());
	public static final int REQUEST_CODE_CAPTURE_PHOTO = Math.abs((ChateeProfileActivity.class.getSimpleName() + ".REQUEST_CODE_CAPTURE_PHOTO").hashCode());
	public static final int REQUEST_CODE_EMOJI_INPUT_STATUS = Math.abs((ChateeProfileActivity.class.getSimpleName() + ".REQUEST_CODE_EMOJI_INPUT_STATUS").hashCode());

	private ImageView imageViewChateeProfileImage;
	private ImageView imageViewChateeProfileImageBig;
	private TextView textViewChateeProfileTitle;
	private TextView textViewChateeProfilePhoneNumber;
	private TextView textViewChateeProfileStatusMessage;
	private TextView textViewChateeProfileTopTitle;
	
	private Chatee selectedChatee;
	private String mChateeId;
	
	private ImageLoaderChatee imageLoaderChatee;

	private TellMePhoneNumberUtils phoneNumberUtils;
	private DoChangeChateeNicknameAndStatusRequestHandler doChangeChateeNicknameAndStatusRequestHandler;
	private DoChangeChateeProfileImageRequestHandler doChangeChateeProfileImageRequestHandler;
	private DoGetChateeRequestHandler doGetChateeRequestHandler;
	/**
	 * True only when the selected chatee has the signed-in user's id; it gates every edit action
	 * and decides whether a server fetch happens.
	 */
	private boolean isMe = false;

	/**
	 * Returned to the caller on back; it is switched to RESULT_OK by any RESULT_OK edit result, so
	 * the caller can tell whether something may have changed.
	 */
	private int resultCode = RESULT_CANCELED;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.chatee_profile_screen);
		
		imageLoaderChatee = new ImageLoaderChatee(this);
		
		phoneNumberUtils = new TellMePhoneNumberUtils(alchemy);
		// mChateeId holds the id of alchemy.getChatee(); comparing it with the selected chatee's
		// id detects the user's own profile.
		mChateeId = alchemy.getChatee().getId();
		selectedChatee = alchemy.getSelectedChatee();
		
			// On the own profile, the object from alchemy.getChatee() replaces the selected copy,
			// so later nickname and status edits mutate that object.
			if (mChateeId.equals(selectedChatee.getId())) {
				isMe  = true;
				selectedChatee = alchemy.getChatee();
		}
		
		textViewChateeProfileTitle = (TextView) findViewById(R.id.textViewChateeProfileTitle);
		textViewChateeProfilePhoneNumber = (TextView) findViewById(R.id.textViewChateeProfilePhoneNumber);
		textViewChateeProfileStatusMessage = (TextView) findViewById(R.id.textViewChateeProfileStatus);
		imageViewChateeProfileImage = (ImageView) findViewById(R.id.imageViewChateeProfileImage);
		imageViewChateeProfileImageBig = (ImageView) findViewById(R.id.imageViewChateeProfileImageBig);
		textViewChateeProfileTopTitle = (TextView) findViewById(R.id.textViewChateeProfileTopTitle);
		ImageView imageViewChateeProfileChangeStatusMessage = (ImageView) findViewById(R.id.imageViewChateeProfileChangeStatusMessage);
		ImageView imageViewChateeProfileChangeTitle = (ImageView) findViewById(R.id.imageViewChateeProfileChangeTitle);
		
		String chateeDisplayName = selectedChatee.getDisplayName();
		// Falls back to the nickname when no display name is set; updateDisplay applies the same
		// rule again.
		textViewChateeProfileTopTitle.setText(chateeDisplayName == null ? selectedChatee.getNickName() : chateeDisplayName);
		
		updateDisplay(selectedChatee);
		
		
		// While the field holds fewer than two characters and does not start with '+', the text is
		// replaced by '+' plus the text with any '+' removed, e.g. "9" becomes "+9". selfChange
		// marks that replacement. The nested onTextChanged it triggers sees length 2 and skips the
		// block, and selfChange is cleared afterwards.
		textViewChateeProfilePhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
			
			 private boolean selfChange = false;

			 @Override
             public void onTextChanged(CharSequence s, int start, int before, int count) {
                     if (s.length() < 2) {
                             if (!selfChange) {
                                     if (s.length() > 0 && s.charAt(0) != '+') {
                                             int curPos = textViewChateeProfilePhoneNumber.getSelectionStart();
                                             int length = textViewChateeProfilePhoneNumber.getSelectionEnd();
                                             String plusString = s.toString().replace("+", "");
                                             selfChange = true;
                                            textViewChateeProfilePhoneNumber.setText("+" + plusString);
                                     }

                             }
                             selfChange = false;
                     }

                     super.onTextChanged(s, start, before, count);
             }
		});
		
		// Only the own profile shows the edit icons; other profiles are refreshed from the server,
		// and only when a network connection exists.
		if(isMe) {
			imageViewChateeProfileChangeTitle.setVisibility(View.VISIBLE);
			imageViewChateeProfileChangeStatusMessage.setVisibility(View.VISIBLE);
		} else {
			if (alchemy.getExistsNetworkConn()) {
				requestGetChatee(selectedChatee);
			}
		}
		
		
		View rootView = findViewById(R.id.rootViewChateeProfile);
		ViewGroup.LayoutParams params = imageViewChateeProfileImageBig.getLayoutParams();
		// The big image is stretched to the usable screen width computed below.
		params.width = getUsableScreenWidth(rootView);
		
		imageViewChateeProfileImageBig.setLayoutParams(params);
		
		String imageUrl = alchemy.getChateeProfileImageUrl(selectedChatee.getId());
		imageLoaderChatee.DisplayImage(imageUrl, imageViewChateeProfileImageBig, R.drawable.chatee_logo_2);
		imageLoaderChatee.DisplayImage(imageUrl, imageViewChateeProfileImage, R.drawable.chatee_logo_2);
	}

	private int getUsableScreenWidth(View rootView) {
        // From API 17 the width comes from the default display's metrics; on older versions it is
        // the root view's current width.
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            return metrics.widthPixels;
        } else {
            return rootView.getRootView().getWidth();
        }
    }
	
	/**
	 * An explicit false from getActive always yields the not-a-chatee message, whatever is passed
	 * in. A null active flag counts as active, and then a null status yields the default status
	 * message.
	 */
	private String determineChateeStatus(String chateeStatus) {
		
		if (selectedChatee.getActive() != null && !selectedChatee.getActive()) {
			chateeStatus = getString(R.string.not_chatee_default_status_message);
		} else if (chateeStatus == null) {
			chateeStatus = getString(R.string.chatee_default_status_message);
		}
				
		return chateeStatus;
	}
	
	
	/**
	 * Does nothing while a fetch is already running; reset() clears the field when the task ends.
	 */
	private void requestGetChatee(Chatee chatee) {
		if (doGetChateeRequestHandler == null) {
			doGetChateeRequestHandler = new DoGetChateeRequestHandler(this);
			doGetChateeRequestHandler.execute(chatee);
		}
	}
	
	/**
	 * Opens EmojiTextInputActivity prefilled with the current nickname, using
	 * GroupProfileActivity's name request code, which onActivityResult matches. It is blocked
	 * while a nickname or status update is in flight.
	 */
	public void onClickChateeProfileTitle(View view) {
		if (!alchemy.getExistsNetworkConn()) {
			alchemy.showNetworkUnavailableMessageDialog();
		} else {
			if(isMe) {
				if(isMe) {
					if (doChangeChateeNicknameAndStatusRequestHandler == null) {
						Intent intent = new Intent(this, EmojiTextInputActivity.class);
						intent.putExtra(
								"title", 
								getString(R.string.profile_nickName_change_label));
						intent.putExtra(
								"currentEmojiText",
								selectedChatee.getNickName());
						startActivityForResult(intent, GroupProfileActivity.REQUEST_CODE_EMOJI_INPUT_NAME);
					}
				}			}
		}
	}

	/**
	 * Same flow for the status text, prefilled with getDefinition() and answered under
	 * REQUEST_CODE_EMOJI_INPUT_STATUS.
	 */
	public void onClickChateeProfileStatusMessage(View view) {
			if (!alchemy.getExistsNetworkConn()) {
				alchemy.showNetworkUnavailableMessageDialog();
			} else {
				if(isMe) {
					if(isMe) {
						if (doChangeChateeNicknameAndStatusRequestHandler == null) {
							Intent intent = new Intent(this, EmojiTextInputActivity.class);
							intent.putExtra(
									"title", 
									getString(R.string.profile_status_change_label));
							intent.putExtra(
								"currentEmojiText",
								selectedChatee.getDefinition());					
							startActivityForResult(intent, REQUEST_CODE_EMOJI_INPUT_STATUS);
						}
					}
				}
			}
		}

	/**
	 * Builds the photo chooser for the own profile, and only while no image change is running. The
	 * cached file is named by the hashCode of the profile image URL inside the
	 * "chatee-profile-images" cache dir, the same path that option 2 deletes.
	 */
	public void onClickChateeProfileImage(View view) {
		if (!alchemy.getExistsNetworkConn()) {
			alchemy.showNetworkUnavailableMessageDialog();
		} else {
			if(isMe) {
				if (doChangeChateeProfileImageRequestHandler == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					File dirProfileImageFile = new File(
							FileCache.getDiskCacheDir(this , "chatee-profile-images").getAbsolutePath() + File.separatorChar + 
								alchemy.getChateeProfileImageUrl(selectedChatee.getId()).hashCode());
						
					// the remove option is offered only when a cached profile image exists
					if (dirProfileImageFile.exists()) {
						// The item index goes to the private int overload: 0 is the gallery, 1 is
						// the camera and 2 is the remove option.
						builder.setItems(new CharSequence[]{ "Galeriden Seç", "Fotoğraf Çek", "Fotoğrafı Kaldır"}, new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int which) {
										onClickChateeProfileImage(which);
								   }
						});
					} else {
						builder.setItems(new CharSequence[]{ "Galeriden Seç", "Fotoğraf Çek"}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								onClickChateeProfileImage(which);
						   }
						});
					}
					
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
	}




	/**
	 * When a permission check here fails, nothing starts; updateScreenAfterPermission shows the
	 * chooser again once the permission is granted.
	 */
	private void onClickChateeProfileImage(int which) {
		switch(which) {
		case 0:
			
			if (isStoragePermissionGranted(REQUEST_CODE_PERMISSION_CHATEE_CHOOSE_PHOTO)) {
				// Below API 19 ACTION_GET_CONTENT is used, otherwise ACTION_OPEN_DOCUMENT with
				// CATEGORY_OPENABLE; both are limited to images and answer under
				// REQUEST_CODE_CHOOSE_FILE.
				if (Build.VERSION.SDK_INT < 19) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, REQUEST_CODE_CHOOSE_FILE);
				} else {
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				    intent.addCategory(Intent.CATEGORY_OPENABLE);
				    intent.setType("image/*");
				    startActivityForResult(intent, REQUEST_CODE_CHOOSE_FILE);
			    }
			}
			break;
			
		case 1: 
			if (isPermissionsGranted(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION_CHATEE_TAKE_PHOTO)) {
				// The camera runs through VideoRecorderActivity in capture mode; onActivityResult
				// treats its result exactly like a chosen file.
				Intent myIntent = new Intent(this, VideoRecorderActivity.class);
				myIntent.putExtra(VideoRecorderActivity.KEY_CAPTURE_MODE, VideoRecorderActivity.REQUEST_CODE_CAPTURE_MODE);
				startActivityForResult(myIntent, VideoRecorderActivity.REQUEST_CODE_CAPTURE_MODE);
			}
			
			break;
		case 2:
			
			File dirProfileImageFile = new File(
					FileCache.getDiskCacheDir(this , "chatee-profile-images").getAbsolutePath() + File.separatorChar + 
						alchemy.getChateeProfileImageUrl(selectedChatee.getId()).hashCode());
				
			// The delete result is not checked, so the server removal request (Boolean true) goes
			// out even if no local file was removed.
			boolean removeResult = dirProfileImageFile.delete();
			
			requestChangeChateeProfileImage(true);
			
			break;
		}
	}
	

	/**
	 * Hands resultCode back so the caller learns whether an edit happened; onBackPressed routes
	 * here too.
	 */
	public void onClickChateeProfileBack(View view) {
		setResult(resultCode);
		finish();
	}

	public void onClickChateeProfileCallPhone(View view) {		
		this.callPhoneNumber(
				this.textViewChateeProfilePhoneNumber.getText().toString().trim());
	}
	
	/**
	 * Renames the user's own notes session to "<notes label> - <nickname> - <you label>"; it does
	 * nothing when no such session exists.
	 */
	private void updateMyChatSession(Chatee chatee) {
		ChatSessionExtended cseMine = alchemy.getTellMeChatSessionData().getMyOwnChatSession();
		if (cseMine != null) {
			ContentValues updateChatSessionData = new ContentValues();
			
			String displayNameOwner = 
					alchemy.getResources().getString(R.string.chatSession_owner_displayName_Notes) + 
					" - " + chatee.getNickName() + 
					" - " + alchemy.getResources().getString(R.string.conversation_you);
			updateChatSessionData.put("chat_session_display_name", displayNameOwner);
			
			alchemy.getTellMeChatSessionData().updateChatSessionColumns(cseMine.getId(), updateChatSessionData);
		}
	}
	
	/**
	 * Refreshes every profile view from the given chatee. The phone number is "+" plus the cached
	 * number, formatted for the user's region; its setText passes through the watcher above, which
	 * leaves text of two or more characters alone.
	 */
	private void updateDisplay(Chatee chatee) {

		String chateeSituation = determineChateeStatus(chatee.getDefinition());
		String strImageUrl = alchemy.getChateeProfileImageUrl(chatee.getId());
		
	
		String fullPhoneNumber = "+" + chatee.getCachePhoneNumber();
		String formattedPhoneNumber = phoneNumberUtils.formatPhoneNumberDisplay(fullPhoneNumber, alchemy.getUserRegionCode());
		String nickName = chatee.getNickName();
		String chateeDisplayName = chatee.getDisplayName();
		
		textViewChateeProfileTopTitle.setText(
				chateeDisplayName == null ? chatee.getNickName() : chateeDisplayName);
		textViewChateeProfileTitle.setText(nickName);
		textViewChateeProfilePhoneNumber.setText(formattedPhoneNumber);
		textViewChateeProfileStatusMessage.setText(chateeSituation);
		
		int iconResourceDefaultImage = R.drawable.chatee_logo_2;
		// Both image views get the same URL, with the logo as the default while loading or when
		// nothing is found.
		this.imageLoaderChatee.DisplayImage(strImageUrl, imageViewChateeProfileImageBig, iconResourceDefaultImage);
		this.imageLoaderChatee.DisplayImage(strImageUrl, imageViewChateeProfileImage, iconResourceDefaultImage);
	}
	
	/**
	 * Each branch requires RESULT_OK, so cancelled pickers change nothing. Local model, cache and
	 * views are updated before the server request starts, so they show the new value even if that
	 * request later fails.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (resultCode == RESULT_OK && requestCode == GroupProfileActivity.REQUEST_CODE_EMOJI_INPUT_NAME) {
			this.resultCode = RESULT_OK;
			 // The nickname is stored as both nickname and display name, so the top title follows
			 // it as well.
			 String title = data.getStringExtra("currentEmojiText");
				selectedChatee.setNickName(title);
				selectedChatee.setDisplayName(title);
			 updateMyChatSession(selectedChatee);
		      // Removing and then adding makes the cache hold the edited object under its id.
		      alchemy.removeChateeAtChateeCache(selectedChatee.getId());
			
		      alchemy.addChateeToChateeCache(selectedChatee);
				
			textViewChateeProfileTitle.setText(title);
			requestChangeChateeProfile(selectedChatee , TypeNicknameStatus.Nickname , title);
		} 
		
		else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_EMOJI_INPUT_STATUS) {
			this.resultCode = RESULT_OK;
			String status = data.getStringExtra("currentEmojiText");
			selectedChatee.setDefinition(status);
			alchemy.removeChateeAtChateeCache(selectedChatee.getId());			
			alchemy.addChateeToChateeCache(selectedChatee);
			
			textViewChateeProfileStatusMessage.setText(status);
			requestChangeChateeProfile(selectedChatee , TypeNicknameStatus.Status , status);
		}
		
		else if (resultCode == RESULT_OK
				&& (requestCode == REQUEST_CODE_CHOOSE_FILE || requestCode == VideoRecorderActivity.REQUEST_CODE_CAPTURE_MODE)) {
			this.resultCode = RESULT_OK;
			
			// The picked image is shown at once from its Uri. The upload handler then shows it
			// again on success, or falls back to the logo when it returns null.
			Uri file = data.getData();
			imageViewChateeProfileImage.setImageURI(file);
			imageViewChateeProfileImageBig.setImageURI(file);

			requestChangeChateeProfileImage(file);
		}
	}
	
	/**
	 * Center-crops the bitmap to zoomx by zoomy with ThumbnailUtils and writes it as JPEG at the
	 * given quality. The file is named by the hashCode of the remote URL (file host root + chatee
	 * id + suffix), and the bitmap is cached under that URL. It returns an upload Asset named
	 * chateeId + suffix, e.g. "<id>.jpeg", or null on an IOException.
	 */
	private UploaderActivity.Asset readyUpImageAsset(
			  String chateeId, Bitmap m_image, String diskCacheDirPath
			, int thumbY, int thumbX, int zoomx, int zoomy, String suffix, int quality) {
		
		   File file = new File(
	        		diskCacheDirPath + File.separatorChar + 
			        (alchemy.getFileHostRoot() + chateeId + suffix).hashCode());
	        	
	        String fileURI = "file://" + file.getAbsolutePath();
	        
	        Bitmap thbImg = ThumbnailUtils.extractThumbnail(m_image, zoomx, zoomy);
	        FileOutputStream fos = null;
	        
		try {
			

			fos = new FileOutputStream(file);
			
			thbImg.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			
			String imageUrl = alchemy.getFileHostRoot() + chateeId + suffix;
	
			// add image to cache
			PhotoLoaderFactory.getInstance().cache(imageUrl, thbImg);
			
			fos.flush();
			fos.close();
			
			UploaderActivity.Asset asset = new UploaderActivity.Asset();
			asset.put("uri", fileURI);
			asset.put("name", chateeId + suffix);
			// Read after flush and close, so the length covers the whole written JPEG.
			asset.put("length", (int) file.length());
			asset.put("thumbExist", true);
			// Zero progress and zero transferred make ftpUpload start at offset 0.
			asset.setTransferred(0);
			asset.setProgress(0);
	
			return asset;
		} catch (IOException e) {
			
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Passing null cannot bind to the int overload, so the public View overload runs and the
	 * chooser dialog appears again after either photo permission is granted.
	 */
	@Override
	public void updateScreenAfterPermission(int requestCode, String[] permissions, int grantResult) {
		super.updateScreenAfterPermission(requestCode, permissions, grantResult);

		if ((requestCode == REQUEST_CODE_PERMISSION_CHATEE_CHOOSE_PHOTO ||
			 requestCode == REQUEST_CODE_PERMISSION_CHATEE_TAKE_PHOTO) &&
			grantResult == PackageManager.PERMISSION_GRANTED) {
			this.onClickChateeProfileImage(null);
		}
	}
	
	/**
	 * The single parameter is a Uri for a new image or Boolean true for removal; a call made while
	 * a change is running is dropped.
	 */
	private void requestChangeChateeProfileImage(Object ... params) {
		if (doChangeChateeProfileImageRequestHandler == null) {
			doChangeChateeProfileImageRequestHandler = new DoChangeChateeProfileImageRequestHandler(this);
			doChangeChateeProfileImageRequestHandler.execute(params);
		}
	}
	
	/**
	 * The base task gets a null request code; the type and text become params[0] and params[1].
	 */
	private void requestChangeChateeProfile(Chatee chatee , TypeNicknameStatus type , String data) {
		if (doChangeChateeNicknameAndStatusRequestHandler == null) {
			doChangeChateeNicknameAndStatusRequestHandler = new DoChangeChateeNicknameAndStatusRequestHandler(this , chatee ,null);
			doChangeChateeNicknameAndStatusRequestHandler.execute(type , data);
		}
	}
	
    /**
     * Connects with the FTP settings from alchemy and, in binary mode, uploads the stream opened
     * from the asset's "uri" under its "name". Only a finished upload sets progress to -1, which
     * callers check. Every failure is only logged and leaves progress unchanged, and disconnect is
     * attempted in all cases.
     */
    private void ftpUpload(UploaderActivity.Asset ar_asset) {
    	
    	FTPClient m_ftp = new FTPClient();
    	
    	UploaderActivity.Asset m_asset = ar_asset;
    	
    	try {
    		m_ftp.connect(alchemy.getFtpHost(), alchemy.getFtpPort());
    		m_ftp.login(alchemy.getFtpUserName(), alchemy.getFtpPassword());
    		m_ftp.setType(FTPClient.TYPE_BINARY);

    		int progress = m_asset.getProgress();
    		InputStream uploadStream = null;
    		try {
    			// resume from the transferred offset when an upload was already in progress
    			long restAt = 0;
    			if (progress > 0)
    				restAt = m_asset.getTransferred();
    			uploadStream = alchemy.getActivityStarted().getContentResolver().openInputStream(
    					Uri.parse((String) m_asset.get("uri")));
    			m_ftp.upload(
    					(String) m_asset.get("name"), 
    					uploadStream, restAt, 0, null);
    			m_asset.setProgress(-1);
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (FTPIllegalReplyException e) {
    			e.printStackTrace();
    		} catch (FTPException e) {
    			e.printStackTrace();
    		} catch (FTPDataTransferException e) {
    			e.printStackTrace();
    		} catch (FTPAbortedException e) {
    			e.printStackTrace();
    		} finally {
    			if (uploadStream != null) {
    				try {
    					uploadStream.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (FTPIllegalReplyException e) {
    		e.printStackTrace();
    	} catch (FTPException e) {
    		e.printStackTrace();
    	}finally {
    		try {
				if ( m_ftp.isConnected()) {
					m_ftp.disconnect(true);
				}
			} catch (IOException  e) {
				e.printStackTrace();
			} catch (FTPIllegalReplyException e) {
				e.printStackTrace();
			} catch (FTPException e) {
				e.printStackTrace();
			}
    	}
    }
	
	@Override
	public void onDrawerMenu(View v) {
		
	}

	@Override
	public void onBackPressed() {
		onClickChateeProfileBack(null);
	}
	
	/*
	 * SERVER REQUEST HANDLERS
	 */
	
	private class DoChangeChateeProfileImageRequestHandler extends BaseRequestAsyncTask<Object, Uri> {
		
		protected DoChangeChateeProfileImageRequestHandler(AlchemyBaseActivity activity) {
			super(activity, 109108107);
		}

		@Override
		protected Uri onBackgroundProcessCall(Object... params)
				throws Exception {
			
			String chateeId = mChateeId;
			URL url;
			
			// params[0] selects the path: a Uri uploads a new image, and Boolean true asks the
			// server to remove the image. A value that is neither makes the method return null
			// without any request.
			Uri uri = (params[0] != null && params[0] instanceof Uri) ? (Uri) params[0] : null; 
			
			if (params[0] instanceof Boolean || uri != null) {
				
				// Every post body carries the timestamp parameter; removal appends
				// "&removeImage=true".
				String postParameters = TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis();

				if (params[0] instanceof Boolean && ((Boolean) (params[0])) == true) {
					postParameters += "&removeImage=true";
				} else {
					Bitmap m_image = ImageUtils.readImageBitmapFromUri(ChateeProfileActivity.this, uri);
										
					File direct = FileCache.getDiskCacheDir(ChateeProfileActivity.this, "chatee-profile-images");
					
		            if (!direct.exists()) {
		                // Returns null if the cache dir cannot be created; onSuccess then shows
		                // the logo and no request is sent.
		                if(direct.mkdirs()){
		                } else {
		                	return null;
		                }
		            }
		            
		            String diskCacheDirPath = direct.getAbsolutePath();
			
					// A 540x540 JPEG at quality 70 ("<id>.jpeg") and then a 64x64 one at quality
					// 100 ("<id>.thumb.jpeg") are produced. Each must be prepared and fully
					// uploaded (progress -1) before the next step, otherwise an IOException ends
					// the task before the server is told.
					int largeImageMaxDimension = 540;
					int thumbImageMaxDimension = 64;
					
					UploaderActivity.Asset ar_Zoom = readyUpImageAsset(
							chateeId, 
							m_image, 
							diskCacheDirPath, 
							0, 0, 
							largeImageMaxDimension, largeImageMaxDimension, 
							".jpeg", 70);
					if (ar_Zoom == null) {
						throw new IOException("Profile image could not be prepared");
					}
					ftpUpload(ar_Zoom);
					if (ar_Zoom.getProgress() != -1) {
						throw new IOException("Profile image upload failed");
					}
			        
			        
					UploaderActivity.Asset ar_Thumb = readyUpImageAsset(
								chateeId, m_image, diskCacheDirPath
							, 0, 0, thumbImageMaxDimension, thumbImageMaxDimension, 
							".thumb.jpeg", 100);
					
					if (ar_Thumb == null) {
						throw new IOException("Profile image could not be prepared");
					}
					ftpUpload(ar_Thumb);
					if (ar_Thumb.getProgress() != -1) {
						throw new IOException("Profile image upload failed");
					}
				}
			
				// Up to three attempts, and only an IOException or a Gson syntax error leads to
				// another one. A "Fail" reply or a malformed URL stops at once, and running out of
				// attempts still returns the Uri.
				int tryCount = 0;
				while (tryCount < 3) {
		             String jsonTxt = null;
					try {
						url = new URL(alchemy.getHostAddress()+"/m2m/stdsvc/etkinlik/"+"chatee-change-profile-image.jsp" + "?" + TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis());
						 
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();

						conn.setRequestMethod("POST");
						// The stored session cookie authenticates the request.
						conn.setRequestProperty("Cookie", alchemy.getCookie());
						StreamUtils streamUtil = new StreamUtils();

						streamUtil.prepareForUrlEncodedFormDataRequest
							(conn, postParameters);

						InputStream is = conn.getInputStream();
					
						jsonTxt = new StreamUtils().convertStreamToString(is);
						
						Log.d(TAG, "jsonData = " + jsonTxt);
						if (jsonTxt.startsWith("Fail")) {
							throw new RemoteSystemFailureException("Incorrect Profile Image Change Request");
						}
						// Any reply not starting with "Fail" counts as success; the body is not
						// parsed further.
						return uri;
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
						return uri;
					} catch (IOException e2) {
						e2.printStackTrace();
					} catch (JsonSyntaxException ex) {
						ex.printStackTrace();
						Log.d(TAG, "JSON Data: '" + jsonTxt + "'");
						alchemy.doSilentLogin();
					}catch (RemoteSystemFailureException e) {
						e.printStackTrace();
						return uri;
					}
					tryCount++;
				}
				
				return uri;
			} 	
		return null;
		
			
		}

		@Override
		protected void onSuccess(Uri result) {
			// A null result, as after removal or a failed preparation, resets both views to the
			// default logo.
			if (result != null) {
				ChateeProfileActivity.this.imageViewChateeProfileImage.setImageURI(result);
				ChateeProfileActivity.this.imageViewChateeProfileImageBig.setImageURI(result);
			} else {
				ChateeProfileActivity.this.imageViewChateeProfileImage.setImageResource(R.drawable.chatee_logo_2);
				ChateeProfileActivity.this.imageViewChateeProfileImageBig.setImageResource(R.drawable.chatee_logo_2);
			}
		}

		@Override
		protected void onException(Exception ex, Object... params) {
			alchemy.handleGeneralExceptions(activity, ex);
		}
		
		@Override
		protected void reset() {			
			// Clearing the field lets the chooser and the next image change start again.
			doChangeChateeProfileImageRequestHandler = null;
		}

	}
	
	private class DoChangeChateeNicknameAndStatusRequestHandler extends BaseRequestAsyncTask<Object, String> {

		/**
		 * The chatee whose nickname or status is being changed; onSuccess persists it only if it
		 * is the signed-in user.
		 */
		private final Chatee chatee;
		/**
		 * Set on the background thread from params[0] and read in onSuccess to decide which field
		 * to store.
		 */
		private TypeNicknameStatus ns ;
		
		
		protected DoChangeChateeNicknameAndStatusRequestHandler(AlchemyBaseActivity activity , Chatee chatee ,Integer requestCode) {
			super(activity, requestCode);
			this.chatee = chatee;
		}

		@Override
		protected String onBackgroundProcessCall(Object... params)
				throws Exception {
			String returnThis = null;
			
			 ns = (TypeNicknameStatus) params[0];
		
			if (ns != null && ns != TypeNicknameStatus.None) {
				String  ndata = (String)params[1];					
							    
					// The body is "<type in lower case>=<text>&<dynamic param>=<time>". The text
					// is Java-escaped and then URI-encoded, e.g. the nickname "Ali" plus a newline
					// becomes "nickname=Ali%5Cn".
					String postParameters = ns.name().toLowerCase() + "=" + 
							Uri.encode(StringEscapeUtils.escapeJava(ndata)).trim() + "&" + 
							TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis();

				int tryCount = 0;
				
				while (tryCount < 3) {
		             String jsonTxt = null;
					
					try {
						URL url = new URL(alchemy.getHostAddress()+ "/m2m/stdsvc/etkinlik/"+"chatee-update.jsp" + "?" + TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis());
						 
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();

						conn.setRequestMethod("POST");
						conn.setRequestProperty("Cookie", alchemy.getCookie());
						StreamUtils streamUtil = new StreamUtils();

						streamUtil.prepareForUrlEncodedFormDataRequest
							(conn, postParameters);

						InputStream is = conn.getInputStream();
					
						jsonTxt = new StreamUtils().convertStreamToString(is);
						
						Log.d(TAG, "jsonData = " + jsonTxt);
						if (jsonTxt.startsWith("Fail")) {
							throw new RemoteSystemFailureException("Incorrect Chatee Nickname Change Request");
						}



						// Success requires a JSON reply whose "type" is "Chatee"; the submitted
						// text is then returned as the result. An empty reply or a reply of
						// another type counts as a failed attempt.
						if (!jsonTxt.trim().isEmpty()) {
					        JSONObject jobj = new JSONObject(jsonTxt);
					        
							if (Chatee.class.getSimpleName().equals(jobj.getString("type"))) {
								returnThis = (String)params[1];
								return returnThis;
							}
						}
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
						return returnThis;
					} catch (IOException e2) {
						e2.printStackTrace();
					} catch (JsonSyntaxException ex) {
						ex.printStackTrace();
						Log.d(TAG, "JSON Data: '" + jsonTxt + "'");
						alchemy.doSilentLogin();
					}catch (RemoteSystemFailureException e) {
						e.printStackTrace();
						return returnThis;
					}
					tryCount++;
				}
		

				
			}
			
			return returnThis;
		}

		@Override
		protected void onSuccess(String result) {
			// Stores the confirmed value on the captured chatee and saves preferences, only when
			// that chatee is the signed-in user.
			if (result != null && mChateeId.equals(chatee.getId())) {
				
				if (ns == TypeNicknameStatus.Nickname) {
					chatee.setNickName(result);
				} else if (ns == TypeNicknameStatus.Status) {
					chatee.setDefinition(result);
				}
				
				alchemy.savePreferences(chatee);
			}
		}

		@Override
		protected void onException(Exception ex, Object... params) {
			alchemy.handleGeneralExceptions(activity, ex);
		}
		
		@Override
		protected void reset() {			
			doChangeChateeNicknameAndStatusRequestHandler = null;
		}


	}
	
	/**
	 * Gson target for the get-chatee reply: the base class supplies the type that is checked, and
	 * result holds the parsed Chatee.
	 */
	public class JSONResponse extends JSONResponseAbstract<Chatee> {

		private Chatee result;

		@Override
		public Chatee getResult() {
			return this.result;
		}
		
		@Override
		public void setResult(Chatee result) {
			this.result = result;
		}
		
	}
	
	private class DoGetChateeRequestHandler extends BaseRequestAsyncTask<Chatee, Chatee> {

		protected DoGetChateeRequestHandler(AlchemyBaseActivity activity) {
			super(activity, null);
		}

		@Override
		protected Chatee onBackgroundProcessCall(Chatee... params)
				throws Exception {
			Chatee result = null;

			int tryCount = 0;
			while (tryCount < 3) {
				// The chatee id travels in the query string and the request is sent as POST with
				// the session cookie.
				String chateeId = params[0].getId();
				String getChateeUrl = 
						alchemy.getHostAddress()
						+ "/m2m/stdsvc/etkinlik/get-chatee.jsp?chateeId=" 
						+ chateeId;
				
				String jsonData = null;
				try {
					URL url = new URL(getChateeUrl);
					
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Cookie", alchemy.getCookie());
					InputStream is = conn.getInputStream();
					
					jsonData = new StreamUtils().convertStreamToString(is);
					Log.d(TAG, "jsonData = " + jsonData);
					
					// The connection is closed as soon as the body has been read.
					conn.disconnect();
					
					if (jsonData.startsWith("Fail")) {
						throw new RemoteSystemFailureException("Incorrect Get Chatee Request");
					}

					// GsonGeneralDeserializer receives the builder before create(), so the Gson
					// instance is built with whatever that class configures on it.
					if (!jsonData.trim().isEmpty()) {
						GsonBuilder gsonBuilder = new GsonBuilder();
						new GsonGeneralDeserializer(gsonBuilder);
						Gson gson = gsonBuilder.create();
						JSONResponse response = gson.fromJson(jsonData, JSONResponse.class);
						
						// Only a reply of type "Chatee" ends the loop with a result; three
						// unusable replies end with null. An IOException is not caught here, so it
						// leaves the method at once instead of retrying.
						if (Chatee.class.getSimpleName().equals(response.getType())) {
							Log.d(TAG, "Chatee = " + response.getResult());
							result = response.getResult();
							return result;
						}
					}
				
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return result;
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					Log.d(TAG, "JSON Data: '" + jsonData + "'");
					alchemy.doSilentLogin();
				}
				tryCount++;
			}
			
			return result;
		}
		
		/**
		 * Merges the fetched chatee into local storage. An unknown id is added as an unknown
		 * contact. A known one takes the new nickname and definition; if it has no contact id, its
		 * chat session is also renamed to the unescaped nickname and its display name set to the
		 * nickname. It is then persisted and re-cached. The stored copy, when found, is what gets
		 * displayed.
		 */
		@Override
		protected void onSuccess(Chatee newChatee) {
			if (newChatee != null) {
				Chatee actualSelectedChatee;
				selectedChatee = newChatee;
				
				Chatee existingChatee = alchemy.getChatee(newChatee.getId());
				
				if (existingChatee == null) {
					alchemy.addUnknownContact(newChatee);
					actualSelectedChatee = alchemy.getChatee(newChatee.getId());
				} else {
					existingChatee.setNickName(newChatee.getNickName());
					existingChatee.setDefinition(newChatee.getDefinition());
					
					
					if(existingChatee.getContactId() == null) {
						
						String nickname = StringEscapeUtils.unescapeJava(existingChatee.getNickName());
						
					    ChatSessionExtended chatSessionExisting = 
					    		alchemy.getTellMeChatSessionData().getChatSessionWithChateeId(existingChatee.getId());
					    
					    if(chatSessionExisting != null) {
							ContentValues updateChatSessionData = new ContentValues();
							updateChatSessionData.put("chat_session_display_name", nickname);
							alchemy.getTellMeChatSessionData().updateChatSessionColumns(chatSessionExisting.getId(), updateChatSessionData);	
					    }
						existingChatee.setDisplayName(newChatee.getNickName());
					}
					
					alchemy.updateExistingContact(existingChatee);
					
					
					alchemy.removeChateeAtChateeCache(existingChatee.getId());
					if(existingChatee.getContactId() == null) {
						existingChatee.setDisplayName(existingChatee.getDisplayName());
					}					
					alchemy.addChateeToChateeCache(existingChatee);
					
					actualSelectedChatee = alchemy.getChatee(existingChatee.getId());
				}

				if (actualSelectedChatee != null) {
					newChatee = actualSelectedChatee;
				}
				
				// When the fetched chatee is the signed-in user, the notes session name is rebuilt
				// as well.
				if(newChatee.getId().equals(alchemy.getChateeId())) {
					updateMyChatSession(newChatee);
				}
				updateDisplay(newChatee);
				
			}
		}
		
		@Override
		protected void onException(Exception ex, Chatee... params) {
			alchemy.handleGeneralExceptions(ChateeProfileActivity.this, ex);
		}

		@Override
		protected void reset() {			
			// Clearing the field allows a later requestGetChatee call to start a new fetch.
			doGetChateeRequestHandler = null;
		}
	}
}
