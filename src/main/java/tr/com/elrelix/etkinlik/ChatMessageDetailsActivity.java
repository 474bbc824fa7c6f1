package tr.com.elrelix.etkinlik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.base.exception.RemoteSystemFailureException;
import tr.com.elrelix.etkinlik.adapter.RelationChateeAdapterAtMessageDetails;
import tr.com.elrelix.etkinlik.adapter.TestRelationConversationAdapter;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.tools.BaseNetworkNeedingRequestAsyncTask;
import tr.com.elrelix.tools.TellMeStringUtils;
import tr.com.elrelix.tools.helper.StreamUtils;
import tr.com.zalviro.R;

/**
 * Shows who has read, has not read, or has not received the selected message. As the member lists
 * scroll, the message box collapses and the title bar turns opaque.
 */
public class ChatMessageDetailsActivity extends AlchemyBaseActivity implements ViewTreeObserver.OnScrollChangedListener
{
   private static final String                                         TAG                                     = RelationConversation.class.getSimpleName();
   private DoGetMessageDetailListRelationConversationRequestHandler    doGetMessageDetailListRelationConversationRequestHandler;
   private TestRelationConversationAdapter                             adapterRelationConversation;
   private ListView                                                    listViewMessageDetailsReadMembers;
   private ListView                                                    listViewMessageDetailsNotReadMembers;
   private ListView                                                    listViewMessageDetailsNotReachedMembers;
   private RelationChateeAdapterAtMessageDetails                       relationChateeAdapterRead;
   private RelationChateeAdapterAtMessageDetails                       relationChateeAdapterNotRead;
   private RelationChateeAdapterAtMessageDetails                       relationChateeAdapterNotReached;
   private List<RelationConversation>                                  listRead                                = new ArrayList<RelationConversation>();
   private List<RelationConversation>                                  listNotRead                             = new ArrayList<RelationConversation>();
   private List<RelationConversation>                                  listNotReached                          = new ArrayList<RelationConversation>();
   private List<RelationConversation>                                  listConv;
   private View                                                        rootView;
   private View                                                        viewDrawerTitleBar;
   private Drawable                                                    drawableMessageBoxShadowRight;
   private View                                                        linearLayoutMessageDetailsMessageBoxContainer;
   private ScrollView                                                  scrollViewMessageDetails;
   private LinearLayout                                                linearLayoutMessageDetailsReadMembers;
   private LinearLayout                                                linearLayoutMessageDetailsNotReadMembers;
   private LinearLayout                                                linearLayoutMessageDetailsNotReachedMembers;
   private TextView                                                    textViewMessageDetailsReadLeft;
   private TextView                                                    textViewMessageDetailsNotReadLeft;
   private Integer                                                     maxHeight;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.chat_message_details_screen);
      rootView = findViewById(R.id.rootViewMessageDetails);

      LookupChatGroup selectedLookupChatGroup = alchemy.getChatSession().getLookupChatGroup();
      // Bidirectional exactly when the session has no chat group.
      boolean isBiDirectional = selectedLookupChatGroup == null ? true : false;

      adapterRelationConversation = new TestRelationConversationAdapter(ChatMessageDetailsActivity.this, alchemy.getListSelectedRelationConversation(), alchemy.getChatee(), isBiDirectional);
      LinearLayout linearLayoutMessageDetailsMessageBox = (LinearLayout) findViewById(R.id.linearLayoutMessageDetailsMessageBox);
      linearLayoutMessageDetailsMessageBox.removeAllViews();
      // Position 0 is inflated unconditionally, and at most the first two items are shown in the
      // box.
      View firstMessageView = adapterRelationConversation.getView(0, null, linearLayoutMessageDetailsMessageBox);
      // With a single item, that item is made inert. With two or more, only the second one is, and
      // the first keeps its click handling.
      if (1 == adapterRelationConversation.getCount())
      {
         fixView(firstMessageView);
      }
      linearLayoutMessageDetailsMessageBox.addView(firstMessageView);
      if (1 < adapterRelationConversation.getCount())
      {
         View secondMessageView = adapterRelationConversation.getView(1, null, linearLayoutMessageDetailsMessageBox);
         fixView(secondMessageView);
         linearLayoutMessageDetailsMessageBox.addView(secondMessageView);
      }
      listViewMessageDetailsReadMembers = (ListView) findViewById(R.id.listViewMessageDetailsReadMembers);
      listViewMessageDetailsNotReadMembers = (ListView) findViewById(R.id.listViewMessageDetailsNotReadMembers);
      listViewMessageDetailsNotReachedMembers = (ListView) findViewById(R.id.listViewMessageDetailsNotReachedMembers);

      linearLayoutMessageDetailsReadMembers = (LinearLayout) findViewById(R.id.linearLayoutMessageDetailsReadMembersList);
      linearLayoutMessageDetailsNotReadMembers = (LinearLayout) findViewById(R.id.linearLayoutMessageDetailsNotReadMembersList);
      linearLayoutMessageDetailsNotReachedMembers = (LinearLayout) findViewById(R.id.linearLayoutMessageDetailsNotReachedMembersList);

      textViewMessageDetailsReadLeft = (TextView) findViewById(R.id.textViewMessageDetailsReadLeft);
      textViewMessageDetailsNotReadLeft = (TextView) findViewById(R.id.textViewMessageDetailsNotReadLeft);

      relationChateeAdapterRead = new RelationChateeAdapterAtMessageDetails(ChatMessageDetailsActivity.this, listRead);
      listViewMessageDetailsReadMembers.setAdapter(relationChateeAdapterRead);

      relationChateeAdapterNotRead = new RelationChateeAdapterAtMessageDetails(ChatMessageDetailsActivity.this, listNotRead);
      listViewMessageDetailsNotReadMembers.setAdapter(relationChateeAdapterNotRead);

      relationChateeAdapterNotReached = new RelationChateeAdapterAtMessageDetails(ChatMessageDetailsActivity.this, listNotReached);
      listViewMessageDetailsNotReachedMembers.setAdapter(relationChateeAdapterNotReached);

      scrollViewMessageDetails = (ScrollView) findViewById(R.id.scrollViewMessageDetails);
      // Each scroll resizes the message box and recolours the title bar in onScrollChanged.
      scrollViewMessageDetails.getViewTreeObserver().addOnScrollChangedListener(this);
      scrollViewMessageDetails.setSmoothScrollingEnabled(true);
      // The three member lists stay empty until updateDisplay runs with the request's result.
      loadData();
   }

   /**
    * Recursively disables a view tree so the displayed message cannot be clicked.
    */
   private void fixView(View view)
   {
      view.setEnabled(false);
      view.setClickable(false);
      view.setOnClickListener(null);
      // Drawables loaded from the same resource share a ConstantState, so reference comparison
      // identifies the bubble backgrounds without comparing pixels.
      Drawable.ConstantState cs = null;
      // A view without a background leaves cs null, which matches neither bubble state, so it gets
      // a transparent color.
      if (view.getBackground() != null)
      {
         cs = view.getBackground().getConstantState();
      }
      // Keep the bubble backgrounds, clear every other background
      if(ContextCompat.getDrawable(ChatMessageDetailsActivity.this, R.drawable.background_message_right_transparent).getConstantState() != cs)
      {
         if(getDrawableMessageBoxShadowRight().getConstantState() != cs)
         {
            view.setBackgroundColor(Color.TRANSPARENT);
         }
      }
      if(view instanceof ViewGroup)
      {
         ViewGroup viewGroup = ViewGroup.class.cast(view);
         final int childCount = viewGroup.getChildCount();
         for(int i = 0; i < childCount; i ++)
         {
            fixView(viewGroup.getChildAt(i));
         }
         
      }
   }

   /**
    * Loaded once and reused, since fixView asks for it at every node of the tree.
    */
   private Drawable getDrawableMessageBoxShadowRight()
   {
      if (drawableMessageBoxShadowRight == null)
      {
         drawableMessageBoxShadowRight = ContextCompat.getDrawable(ChatMessageDetailsActivity.this, R.drawable.message_box_shadow_right_bubble);
      }
      return drawableMessageBoxShadowRight;
   }

   /**
    * The drawer menu button reloads the member lists.
    */
   @Override
   public void onDrawerMenu(View v)
   {
      loadData();
   }

   public void onClickMessageDetailsBack(View v)
   {
      finish();
   }

   /**
    * At most one request runs at a time: the handler field is set here and cleared in reset(). A
    * request starts only when exactly one conversation is selected; none or several leave the
    * screen unchanged.
    */
   private void loadData()
   {
      if (doGetMessageDetailListRelationConversationRequestHandler == null && alchemy.getListSelectedRelationConversation().isEmpty() == false)
      {
         if (alchemy.getListSelectedRelationConversation().size() == 1)
         {
            doGetMessageDetailListRelationConversationRequestHandler = new DoGetMessageDetailListRelationConversationRequestHandler(ChatMessageDetailsActivity.this);
            doGetMessageDetailListRelationConversationRequestHandler.execute(alchemy.getListSelectedRelationConversation().get(0));
         }
      }
   }

   /**
    * Posts the message id and parses the member status list. Being static, it reaches the screen
    * only through the base task's activity field.
    */
   private static class DoGetMessageDetailListRelationConversationRequestHandler extends BaseNetworkNeedingRequestAsyncTask<RelationConversation, List<RelationConversation>>
   {
      private final AlchemyApplication alchemy;
      private String                   messageId;

      public DoGetMessageDetailListRelationConversationRequestHandler(AlchemyBaseActivity activity)
      {
         super(activity, null);
         alchemy = (AlchemyApplication) activity.getApplication();
      }

      @Override
      protected List<RelationConversation> onNetworkNeedingBackgroundProcessCall(RelationConversation... params) throws Exception
      {
         // Only the first parameter is used.
         messageId = params[0].getMessageId();

         List<RelationConversation> result = null;

         final String messageDetailParam = "messageId=" + messageId;

         // Up to three attempts. An empty body retries, and so does a JSON syntax error after a
         // silent login. If all three attempts fail this way, the result is null.
         for (int i = 0; i < 3; ++i)
         {
            String jsonData = null;
            InputStream isio = null;
            try
            {
               // The timestamp parameter makes every request URL distinct.
               final String urlTxt = alchemy.getHostAddress() + "/m2m/stdsvc/etkinlik/get-message-detail.jsp?" + TellMeStringUtils.getDynamicParamName() + "=" + System.currentTimeMillis();

               HttpURLConnection urlconnection = (HttpURLConnection) new URL(urlTxt).openConnection();

               urlconnection.setDoInput(true);
               urlconnection.setDoOutput(true); // Needed to send the POST body
               urlconnection.setRequestMethod("POST");
               urlconnection.setRequestProperty("Cookie", alchemy.getCookie());
               StreamUtils sUtil = new StreamUtils();
               sUtil.prepareForUrlEncodedFormDataRequest(urlconnection, messageDetailParam);
               isio = urlconnection.getInputStream();
               jsonData = new StreamUtils().convertStreamToString(isio);
               Log.d(TAG, "jsonData = " + jsonData);
               urlconnection.disconnect();
               // A body starting with "Fail" throws out of the task without further attempts.
               if (jsonData.startsWith("Fail"))
                  throw new RemoteSystemFailureException("Incorrect Get Message Detail Request");
               if (jsonData.trim().isEmpty() == false)
               {
                  GsonBuilder gsonBuilder = new GsonBuilder();
                  new GsonGeneralDeserializer(gsonBuilder);
                  RelationConversationActivity.JSONResponseList jsonResponse = gsonBuilder.create().fromJson(jsonData, RelationConversationActivity.JSONResponseList.class);
                  String className = jsonResponse.getType();
                  // Any other type name ends the loop with result still null, without a retry.
                  if ("List<RelationConversation>".equals(className))
                  {
                     List<RelationConversation> resulta = jsonResponse.getResult();
                     if (resulta != null)
                     {
                        result = resulta;
                        Log.d(TAG, "List<RelationConversation> Retrieved = " + result);
                     }
                  }
                  break;
               }
            }
            catch (MalformedURLException e)
            {
               // The same host address is used on every attempt, so a malformed URL returns null
               // at once.
               e.printStackTrace();
               return null;
            }
            catch (JsonSyntaxException e)
            {
               e.printStackTrace();
               Log.d(TAG, "JSON Data: '" + jsonData + "'");
               alchemy.doSilentLogin();
            }
         }
         return result;
      }

      @Override
      protected void onSuccess(List<RelationConversation> result)
      {
         // updateDisplay edits this same list in place, removing the current chatee's entries.
         alchemy.setListMessageDetails(result);
         ((ChatMessageDetailsActivity) activity).updateDisplay(result);
      }

      @Override
      protected void onException(Exception e, RelationConversation... params)
      {
         alchemy.handleGeneralExceptions(activity, e);
      }

      /**
       * Clears the screen's handler so loadData can start a new request.
       */
      @Override
      protected void reset()
      {
         ((ChatMessageDetailsActivity) activity).doGetMessageDetailListRelationConversationRequestHandler = null;
      }
   }

   @Override
   public void onScrollChanged()
   {
      int topScollPixelCount = scrollViewMessageDetails.getScrollY();
      View chateeSettingsTitle = getViewDrawerTitleBar();
      View messageBox = getLinearLayoutMessageDetailsMessageBoxContainer();
      // The box's measured height at the first scroll event is taken as its expanded height and
      // never remeasured.
      if (maxHeight == null)
      {
         maxHeight = messageBox.getMeasuredHeight();
      }
      int baseScreenColor = ContextCompat.getColor(ChatMessageDetailsActivity.this, R.color.color_chat_action_bar_bg);
      int red = Color.red(baseScreenColor);
      int green = Color.green(baseScreenColor);
      int blue = Color.blue(baseScreenColor);
      getUsableScreenWidth();

      ViewGroup.LayoutParams parms = messageBox.getLayoutParams();
      parms.height = maxHeight;
      messageBox.setLayoutParams(messageBox.getLayoutParams());

      // The height shrinks one pixel per pixel scrolled, clamped to [0, maxHeight]. A negative
      // scroll value keeps the box fully expanded.
      int newHeight = (int) (maxHeight - topScollPixelCount * 1.0f);
      if (newHeight < 0)
      {
         newHeight = 0;
      }
      if (maxHeight < newHeight)
      {
         newHeight = maxHeight;
      }
      LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) messageBox.getLayoutParams();
      lp.height = newHeight;
      messageBox.setLayoutParams(lp);

      // The title bar becomes opaque as the message box collapses
      int alpha = 255 - (int) (newHeight * 255.0f / maxHeight);
      // Example: maxHeight 400 and scrollY 100 give newHeight 300 and alpha 255 - 191 = 64.
      // Scrolling 400 or more gives alpha 255. If maxHeight is 0, 0 / 0.0f is NaN, which casts to
      // 0, so alpha is 255.
      chateeSettingsTitle.setBackgroundColor(Color.argb(alpha, red, green, blue));
   }

   private View getLinearLayoutMessageDetailsMessageBoxContainer()
   {
      if (linearLayoutMessageDetailsMessageBoxContainer == null)
      {
         linearLayoutMessageDetailsMessageBoxContainer = findViewById(R.id.linearLayoutMessageDetailsMessageBoxContainer);
      }
      return linearLayoutMessageDetailsMessageBoxContainer;
   }

   private View getViewDrawerTitleBar()
   {
      if (viewDrawerTitleBar == null)
      {
         viewDrawerTitleBar = findViewById(R.id.viewDrawerTitleBar);
      }
      return viewDrawerTitleBar;
   }

   /**
    * On API 17 and above this is the display width in pixels. Otherwise it is the root view's
    * width, which is 0 before the first layout.
    */
   @SuppressWarnings("deprecation")
   @SuppressLint("NewApi")
   private int getUsableScreenWidth()
   {
      int sdk = android.os.Build.VERSION.SDK_INT;
      if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
      {
         DisplayMetrics metrics = new DisplayMetrics();
         WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
         wm.getDefaultDisplay().getMetrics(metrics);
         return metrics.widthPixels;
      } else
      {
         return rootView.getRootView().getWidth();
      }
   }

   /**
    * Splits the detail list into read, not-read and not-reached members and refreshes both
    * counters.
    */
   public void updateDisplay(List<RelationConversation> listMessageDetail)
   {
      String chateeId = alchemy.getChateeId();
      listConv = listMessageDetail;

      listRead.clear();
      listNotRead.clear();
      listNotReached.clear();

      for (int i = 0; i < listMessageDetail.size(); i++)
      {
         RelationConversation msg = listMessageDetail.get(i);
         if (chateeId.equals(msg.getChateeId()))
         {
            // Entries for the current chatee are removed from the passed list itself. The i--
            // keeps the loop on the element that shifted into the freed slot.
            listMessageDetail.remove(i);
            i--;
         } else
         {
            // Notified time takes precedence over delivery time: a member with both counts as
            // read, and one with neither as not reached.
            if (msg.getNotifiedTime() != null)
            {
               listRead.add(msg);
            } else if (msg.getDeliveryTime() != null)
            {
               listNotRead.add(msg);
            } else
            {
               listNotReached.add(msg);
            }
            msg.setChatee(alchemy.getChatee(msg.getChateeId()));
         }
      }
      relationChateeAdapterRead.notifyDataSetChanged();
      relationChateeAdapterNotRead.notifyDataSetChanged();
      relationChateeAdapterNotReached.notifyDataSetChanged();
      // The read section's counter covers everyone who has not read, whether reached or not. For
      // example, 2 not read and 3 not reached show 5 and 3.
      int membersLeft = listNotRead.size() + listNotReached.size();
      int membersLeftNotReached = listNotReached.size();
      textViewMessageDetailsReadLeft.setText(String.format(Locale.getDefault(), "%d %s", Integer.valueOf(membersLeft), getString(R.string.messageDetails_membersLeft)));
      textViewMessageDetailsNotReadLeft.setText(String.format(Locale.getDefault(), "%d %s", Integer.valueOf(membersLeftNotReached), getString(R.string.messageDetails_membersLeft)));
      // Each section's rows are inflated directly into its LinearLayout, so every row is laid out
      // inside the scroll view.
      updateDisplay(linearLayoutMessageDetailsReadMembers, relationChateeAdapterRead);
      updateDisplay(linearLayoutMessageDetailsNotReadMembers, relationChateeAdapterNotRead);
      updateDisplay(linearLayoutMessageDetailsNotReachedMembers, relationChateeAdapterNotReached);
   }

   /**
    * Rebuilds a section from scratch with one row per adapter item.
    */
   private void updateDisplay(final LinearLayout linearLayout, final RelationChateeAdapterAtMessageDetails relationChateeAdapter)
   {
      linearLayout.removeAllViews();
      int size = relationChateeAdapter.getCount();
      for (int i = 0; i < size; i++)
      {
         View view = relationChateeAdapter.getView(i, null, linearLayout);
         linearLayout.addView(view);
         view.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               // The child index equals the adapter position because the layout is cleared first
               // and rows are added in adapter order.
               int i = linearLayout.indexOfChild(v);
               RelationConversation relationConversation = (RelationConversation) relationChateeAdapter.getItem(i);
               ChatMessageDetailsActivity.this.onSelectChatee(relationConversation);
            }

         });
      }

   }

   private void onSelectChatee(RelationConversation relationConversation)
   {
   }
}
