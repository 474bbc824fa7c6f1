/*
 * Shows the current chatee's nickname, status message and profile image, all read through the
 * inherited alchemy object. Tapping the profile entry opens ChateeProfileActivity for a result.
 * When that screen returns RESULT_OK, the chatee is saved to preferences and the display is
 * refreshed. Both back paths close the screen with RESULT_CANCELED.
 */
package tr.com.elrelix.etkinlik;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.tools.image.ImageLoaderChatee;
import tr.com.zalviro.R;

public class ChateeSettingsActivity extends AlchemyBaseActivity
{
   private static final String TAG                               = "ChateeSettingsActivity";

   /**
    * Derived from the hash of a fixed string, so the code is the same on every run and callers can
    * match it in their own onActivityResult.
    */
   public static final int     REQUEST_CODE_SHOW_SETTINGS        = Math.abs((ChateeSettingsActivity.class.getSimpleName() + ".REQUEST_CODE_SHOW_SETTINGS").hashCode());

   private ImageLoaderChatee   imageLoaderChatee;

   private TextView            textViewChateeProfileTitle;
   private TextView            textViewChateeProfileStatusMessage;
   private ImageView           imageViewChateeProfileImage;
   private Chatee              currentChatee;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.chatee_settings_screen);

      imageLoaderChatee = new ImageLoaderChatee(ChateeSettingsActivity.this);

      // Read only once here; after a profile edit the display re-reads alchemy.getChatee() instead
      // of using this field.
      currentChatee = alchemy.getChatee();

      textViewChateeProfileTitle = (TextView) findViewById(R.id.textViewChateeProfileTitle);
      textViewChateeProfileStatusMessage = (TextView) findViewById(R.id.textViewChateeProfileStatusMessage);
      imageViewChateeProfileImage = (ImageView) findViewById(R.id.imageViewChateeProfileImage);

      // Must come after the findViewById calls, because updateDisplay writes into those three
      // views.
      updateDisplay(currentChatee);
   }

   private void updateDisplay(Chatee chatee)
   {
      textViewChateeProfileTitle.setText(chatee.getNickName());
      textViewChateeProfileStatusMessage.setText(determineChateeStatus(chatee.getDefinition()));
      String imgUrl = alchemy.getChateeProfileImageUrl(chatee.getId());
      imageLoaderChatee.DisplayImage(imgUrl, imageViewChateeProfileImage, R.drawable.chatee_logo_2);
   }

   private String determineChateeStatus(String chateeDefinition)
   {
      // Both a null and an empty definition fall back to the default status string resource; for
      // example, "" shows the default, while "busy" is shown as is.
      return (null == chateeDefinition || chateeDefinition.isEmpty()) ? getString(R.string.chatee_default_status_message) : chateeDefinition;
   }

   public void onBack(View unused)
   {
      // The on-screen back button and the hardware back key both end the screen the same way,
      // reporting RESULT_CANCELED to the caller.
      setResult(RESULT_CANCELED);
      finish();
   }

   @Override
   public void onBackPressed()
   {
      setResult(RESULT_CANCELED);
      finish();
   }

   public void onClickViewProfile(View unused)
   {
      Intent intent = new Intent(this, ChateeProfileActivity.class);
      startActivityForResult(intent, ChateeProfileActivity.REQUEST_CODE_SHOW_CHATEE_PROFILE);
   }

   public void onClickHelp(View unused)
   {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(alchemy.getHelpLink()));
      startActivity(intent);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == ChateeProfileActivity.REQUEST_CODE_SHOW_CHATEE_PROFILE)
      {
         if (resultCode == RESULT_OK)
         {
            // Runs only for this screen's profile request and only when it returns RESULT_OK; it
            // saves first, then redraws from the freshly read chatee, and ignores any other
            // request or result.
            alchemy.savePreferences(alchemy.getChatee());
            this.updateDisplay(alchemy.getChatee());
         }
      }
   }
}
