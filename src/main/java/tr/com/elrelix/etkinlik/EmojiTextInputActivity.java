/*
 * Lets the user edit a line of text with an emoji keyboard and hands the result back to the
 * caller. The caller supplies a title and the starting text as intent extras. readyUpEmojiKeyboard
 * wires an EmojiconsPopup to the edit field and the toggle button, so picked emojis are inserted
 * at the cursor and the popup backspace deletes like a key press. Approve returns the text under
 * EXTRA_CURRENT_EMOJI_TEXT with RESULT_OK; cancel returns RESULT_CANCELED.
 */
package tr.com.elrelix.etkinlik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import tr.com.zalviro.R;

public class EmojiTextInputActivity extends Activity
{
   /**
    * Built from the hash of a fixed string, so the value stays the same across runs.
    */
   public static final int  REQUEST_CODE_USER_EMOJI_INPUT = Math.abs((EmojiTextInputActivity.class.getSimpleName() + ".REQUEST_CODE_USER_EMOJI_INPUT").hashCode());
   public static final String EXTRA_TITLE                 = "title";
   /**
    * Used twice: as the key for the starting text in the incoming intent and as the key for the
    * edited text in the result intent.
    */
   public static final String EXTRA_CURRENT_EMOJI_TEXT    = "currentEmojiText";

   private EmojiconEditText   editTextEmoji;
   private EmojiconsPopup     emojiPopup;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.screen_emoji_text_input);

      View rootView = (View) findViewById(R.id.rootViewEmojiTextInput);

      final String textInputTitle = getIntent().getStringExtra(EXTRA_TITLE);
      final String textInputOldValue = getIntent().getStringExtra(EXTRA_CURRENT_EMOJI_TEXT);

      editTextEmoji = (EmojiconEditText) findViewById(R.id.editTextViewPromptTextInputText);

      ImageView emojiButton = (ImageView) findViewById(R.id.emoji_btn);
      readyUpEmojiKeyboard(rootView, editTextEmoji, emojiButton);

      editTextEmoji.setText(textInputOldValue);

      TextView textViewPromptTextInputTitle = (TextView) findViewById(R.id.textViewPromptTextInputTitle);
      textViewPromptTextInputTitle.setText(textInputTitle);
   }

   private void readyUpEmojiKeyboard(final View rootView, final EditText editEmojicon, final ImageView emojiButton)
   {
      final EmojiconsPopup popup = new EmojiconsPopup(rootView, this);
      // Kept in a field so onDestroy can dismiss the popup if it is still showing.
      emojiPopup = popup;
      
      //If the emoji popup is dismissed, change emojiButton to smiley icon
      popup.setSizeForSoftKeyboard();
      popup.setOnDismissListener(new PopupWindow.OnDismissListener()
      {

         @Override
         public void onDismiss()
         {
            // Resets the toggle icon on any dismissal, whether it came from the toggle button or
            // from the text keyboard closing.
            changeEmojiKeyboardIcon(emojiButton, R.drawable.smiley);
         }
      });

      // If the text keyboard closes, also dismiss the emoji popup
      popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener()
      {

         @Override
         public void onKeyboardOpen(int keyBoardHeight)
         {

         }

         @Override
         public void onKeyboardClose()
         {
            // Dismisses only a popup that is actually showing; the dismissal then triggers the
            // listener that restores the smiley icon.
            if (popup.isShowing())
               popup.dismiss();
         }
      });

      // On emoji clicked, add it to edittext
      popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener()
      {

         @Override
         public void onEmojiconClicked(Emojicon emojicon)
         {
            if (editEmojicon == null || emojicon == null)
            {
               return;
            }

            // A negative start means the field has no cursor, so the emoji is appended at the end.
            // Otherwise the selected range is replaced, and min/max handle a selection made
            // backwards: start 5 and end 2 replace characters 2 to 5. When start equals end,
            // nothing is removed and the emoji is inserted at the cursor.
            int start = editEmojicon.getSelectionStart();
            int end = editEmojicon.getSelectionEnd();
            if (start < 0)
            {
               editEmojicon.append(emojicon.getEmoji());
            } else
            {
               editEmojicon.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji(), 0, emojicon.getEmoji().length());
            }
         }
      });

      // On backspace clicked, emulate the KEYCODE_DEL key event
      popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener()
      {

         @Override
         public void onEmojiconBackspaceClicked(View v)
         {
            // Builds a synthetic DEL key press with zero timestamps, flagged as a soft-keyboard
            // key. Dispatching it to the field lets the widget apply its own delete handling
            // rather than editing the text directly.
            KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            editEmojicon.dispatchKeyEvent(event);
         }
      });

      // To toggle between text keyboard and emoji keyboard keyboard(Popup)
      emojiButton.setOnClickListener(new View.OnClickListener()
      {

         @Override
         public void onClick(View v)
         {
            // If popup is not showing => emoji keyboard is not visible, we
            // need to show it
            if (!popup.isShowing())
            {

               // If keyboard is visible, simply show the emoji popup
               if (popup.isKeyBoardOpen())
               {
                  popup.showAtBottom();
                  changeEmojiKeyboardIcon(emojiButton, R.drawable.ic_action_keyboard);
               }

               // else, open the text keyboard first and immediately after that show the emoji popup
               else
               {
                  // Focus is needed so that showSoftInput targets this field; the popup is queued
                  // to appear once the keyboard is up.
                  editEmojicon.setFocusableInTouchMode(true);
                  editEmojicon.requestFocus();
                  popup.showAtBottomPending();
                  final InputMethodManager inputMethodManager = (InputMethodManager) EmojiTextInputActivity.this.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                  inputMethodManager.showSoftInput(editEmojicon, InputMethodManager.SHOW_IMPLICIT);
                  changeEmojiKeyboardIcon(emojiButton, R.drawable.ic_action_keyboard);
               }
            }

            // If popup is showing, simply dismiss it to show the undelying text keyboard
            else
            {
               // Dismissing the popup reveals the text keyboard beneath it, and the dismiss
               // listener switches the icon back to the smiley.
               popup.dismiss();
            }
         }
      });

   }

   @Override
   protected void onDestroy()
   {
      // Dismisses the popup before super.onDestroy so its window does not stay shown after the
      // activity is gone.
      if (emojiPopup != null && emojiPopup.isShowing())
         emojiPopup.dismiss();
      super.onDestroy();
   }

   private void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId)
   {
      iconToBeChanged.setImageResource(drawableResourceId);
   }

   public void onClickApprove(View approveButtonView)
   {
      Intent data = new Intent();
      // Returns the edited text under the same key the caller used for the starting value.
      data.putExtra(EXTRA_CURRENT_EMOJI_TEXT, editTextEmoji.getText().toString());
      setResult(RESULT_OK, data);
      finish();
   }

   public void onClickCancel(View cancelButtonView)
   {
      // Returns no data, so the caller only sees RESULT_CANCELED.
      setResult(RESULT_CANCELED);
      finish();
   }
}
