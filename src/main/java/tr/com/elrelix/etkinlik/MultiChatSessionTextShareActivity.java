/*
 * Shares one text with several chat sessions chosen earlier, reusing
 * RelationConversationActivity's message sending and link-preview helper while replacing its
 * lifecycle with the ByPassInherited calls. The receivers and the pre-filled text come from
 * alchemy. Approving sends the text to each receiver, clears the sharing state and finishes with
 * RESULT_OK.
 */
package tr.com.elrelix.etkinlik;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Collection;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringEscapeUtils;

import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.zalviro.R;

public class MultiChatSessionTextShareActivity extends RelationConversationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        // This override does not call super.onCreate, so inherited fields such as
        // tellMeStringUtils and editTextConversationText are assigned here.
        onCreateByPassInherited(savedInstanceBundle);

        setContentView(R.layout.multi_chat_session_text_share_screen);
        tellMeStringUtils = new TellMeStringUtils();

        TextView textViewAppBarTitle = (TextView) findViewById(R.id.textViewAppBarTitle);
        textViewAppBarTitle.setText(R.string.title_activity_text_share);
        EditText editTextSelectedSessions = (EditText) findViewById(R.id.editTextSelectedSessions);
        // getReceiverNames returns null when there are no receivers, and the field is then left
        // empty.
        String outputBuffer = getReceiverNames(alchemy.getListReceiverChatSessions());
        editTextSelectedSessions.setText(outputBuffer);

        editTextConversationText = (EditText) findViewById(R.id.editTextViewPromptTextInputText);
        readyUpEmojiKeyboard(editTextConversationText);
        editTextConversationText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                String url = editTextConversationText.getText().toString();
                if (!url.isEmpty()) {
                    Matcher urlMatcher = TellMeStringUtils.patternWebUrl.matcher(url);
                    if (urlMatcher.find() && !TellMeStringUtils.patternMail.matcher(url).find()) {
                        url = urlMatcher.group(0);
                        if (!tellMeStringUtils.isRegularUrl(url)) {
                            url = "http://" + url + File.separatorChar;
                        }
                        showSendUrlHelper(url);
                    }
                }
            }
        });

        String sharedText = alchemy.getSharedText();
        // The watcher is attached before this setText, so a link in the shared text is offered
        // right away.
        editTextConversationText.setText(sharedText);
    }

    protected void onResume() {
        super.onResumeByPassInherited();
    }

    protected void onPause() {
        super.onPauseByPassInherited();
    }

    public void onBackPressed() {
        super.onBackPressedByPassInherited();
    }

    /**
     * Joins display names with ", " by prefixing every name and then dropping the first two
     * characters; for example A and B give ", A, B" and then "A, B". With no receivers it returns
     * null.
     */
    private String getReceiverNames(Collection<ChatSessionExtended> receiverChatSessions) {
        StringBuilder outputBuffer = new StringBuilder();
        for (ChatSessionExtended chatSessionExt : receiverChatSessions) {
            outputBuffer.append(", ");
            outputBuffer.append(chatSessionExt.getDisplayName());
        }
        return (!outputBuffer.toString().isEmpty()) ?
                outputBuffer.substring(2) : null;
    }

    public void onClickApprove(View view) {
        String text = editTextConversationText.getText().toString();
        if (text.equals("")) return;

        byte[] utf8Bytes = StringEscapeUtils.escapeJava(text).getBytes(CharSet_UTF8);
        if (utf8Bytes.length < 65535) {

            Collection<ChatSessionExtended> listReceiverChatSessions = alchemy.getListReceiverChatSessions();
            // With no receivers it returns without clearing the sharing state.
            if (listReceiverChatSessions == null || listReceiverChatSessions.size() <= 0)
                return;

            for (ChatSessionExtended chatSession : listReceiverChatSessions) {
                doSendMessage(text, chatSession);
            }

            // Clears the shared text, receiver list and sharing mode so later screens do not reuse
            // them.
            cancelCrawlerTask();
            alchemy.setSharedText(null);
            alchemy.setListReceiverChatSessions(null);
            alchemy.setSharingMode(false);

            setResult(Activity.RESULT_OK);
            finish();

        } else {
            Toast.makeText(this, R.string.conversation_message_text_exceeds_size, Toast.LENGTH_LONG).show();
        }

    }

}
