// Stand-in for the emojicon library's EmojiconGridView: a grid of emoji; a click on one is passed
// to the OnEmojiconClickedListener.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconGridView extends GridView {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    /**
     * This is a fixed list of 24 emoji in one grid, while the library's popup offers many emoji in
     * category pages with a recents tab.
     */
    static final String[] EMOJI = {
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE09", "\uD83D\uDE0A", "\uD83D\uDE0D", "\uD83D\uDE18",
            "\uD83D\uDE0E", "\uD83D\uDE22", "\uD83D\uDE2D", "\uD83D\uDE21", "\uD83D\uDE31", "\uD83D\uDE34",
            "\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4F", "\uD83D\uDE4F", "\u2764\uFE0F", "\uD83D\uDD25",
            "\uD83C\uDF89", "\uD83C\uDF39", "\u2600\uFE0F", "\u2615", "\uD83C\uDF82", "\u26BD"
    };

    private OnEmojiconClickedListener listener;

    EmojiconGridView(Context context) {
        super(context);
        final float density = context.getResources().getDisplayMetrics().density;
        setNumColumns(6);
        setGravity(Gravity.CENTER);
        setAdapter(new ArrayAdapter<String>(context, 0, EMOJI) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = convertView != null ? (TextView) convertView : new TextView(getContext());
                view.setText(getItem(position));
                view.setTextSize(26);
                view.setGravity(Gravity.CENTER);
                view.setPadding(0, (int) (6 * density), 0, (int) (6 * density));
                return view;
            }
        });
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onEmojiconClicked(new Emojicon(EMOJI[position]));
                }
            }
        });
    }

    void setOnEmojiconClickedListener(OnEmojiconClickedListener listener) {
        this.listener = listener;
    }
}
