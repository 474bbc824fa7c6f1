/*
 * Shows chatee rows with a nickname and a profile thumbnail, and filters them by nickname.
 * Filtering reads the application's chatee list, not the list given to the constructor, and
 * getView refreshes that reference on every call. The filter matches in the background, then
 * replaces the adapter's items with the matches, so each later filter starts again from the
 * application's list.
 */
package tr.com.elrelix.etkinlik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.tools.image.ImageLoaderChatee;
import tr.com.zalviro.R;

public class ChateeAdapter extends ArrayAdapter<Chatee> {

    private Context context;
    private ChateeFilter chateeFilter;
    /**
     * Source list for filtering, taken from the application rather than from the adapter's own
     * items.
     */
    private List<Chatee> listFilteredChatee;
    private final AlchemyApplication alchemy;
    private ImageLoaderChatee imageLoaderChatee;
    private LayoutInflater layoutInflater;

    public ChateeAdapter(Context context, List<Chatee> chateeList) {
        super(context, 0, chateeList);
        this.context = context;
        this.alchemy = (AlchemyApplication) context.getApplicationContext();
        listFilteredChatee = alchemy.getListChatee();

        //initialization of image loader
        imageLoaderChatee = new ImageLoaderChatee(context);

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Inflates a new row on every call and ignores convertView; a chatee with a null nickname
     * leaves the row at its layout defaults and loads no image.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //<editor-fold desc="set new list">
        listFilteredChatee = alchemy.getListChatee();
        //</editor-fold>

        //<editor-fold desc="init row layout">
        final View rowView = layoutInflater.inflate(R.layout.kullanici_list_item, null);
        ImageView imageViewProfilePicture = (ImageView) rowView
                .findViewById(R.id.imageViewChateeProfilePicture);
        TextView textViewDisplayName = (TextView) rowView
                .findViewById(R.id.textViewChateeDisplayName);
        //</editor-fold>

        //<editor-fold desc="set row view values">
        final Chatee chatee = getItem(position);
        if (null != chatee.getNickName()) {
            textViewDisplayName.setText(chatee.getNickName());

            String imageUrl = alchemy.getChateeProfileThumbImageUrl(chatee.getId());

            int defaultResource = R.drawable.chatee_logo_2;
            imageLoaderChatee.DisplayImage(imageUrl, imageViewProfilePicture, defaultResource);
        }

        //</editor-fold>
        return rowView;
    }

    @Override
    public Filter getFilter() {
        // Created once on first request and reused for every later filter call.
        if (null == chateeFilter) {
            chateeFilter = new ChateeFilter(this);
        }
        return chateeFilter;
    }

    private class ChateeFilter extends Filter {

        private ChateeAdapter chateeAdapter;

        public ChateeFilter(ChateeAdapter chateeAdapter) {
            this.chateeAdapter = chateeAdapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();
            // A null or empty constraint returns the whole source list itself, not a copy.
            if (null == constraint || constraint.length() <= 0) {
                filterResults.count = listFilteredChatee.size();
                filterResults.values = listFilteredChatee;
            } else {
                List<Chatee> resultList = new ArrayList<Chatee>();
                // Case-insensitive substring match: "al" matches both Ali and Halil, and chatees
                // without a nickname never match.
                String filterString = constraint.toString().toLowerCase();
                for (final Chatee chatee : listFilteredChatee) {
                    if (null != chatee.getNickName()
                            && chatee.getNickName().toLowerCase().contains(filterString)) {
                        resultList.add(chatee);
                    }
                }

                filterResults.count = resultList.size();
                filterResults.values = resultList;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; clear and then addAll replace every item, and
            // notifyDataSetChanged redraws the list.
            chateeAdapter.clear();
            chateeAdapter.addAll((List<Chatee>) results.values);
            chateeAdapter.notifyDataSetChanged();
        }
    }
}
