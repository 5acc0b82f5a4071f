/*
 * Fetches the RSS feed for the stored country on a background thread and parses each item into a
 * four-slot array. On the UI thread it then swaps the parsed list into items and reports to the
 * listener. showNews binds items to the news ListView under a bold country heading, and tapping a
 * row opens its link in BrowserActivity. readNews should finish before showNews, because the
 * adapter keeps the list that items holds at that moment. A later readNews replaces the field, not
 * that list.
 */
package coronavirus.map;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.osmdroid.bonuspack.utils.BonusPackHelper;
import org.xmlpull.v1.XmlPullParser;

// The news tab: the RSS 2.0 items of the chosen country.
@SuppressWarnings("deprecation")
public class News {

    private final MapActivity activity;
    /**
     * Must be set before readNews, because onPostExecute calls it without a null check.
     */
    private IAsyncFetchListener listener;
    private ArrayList<String[]> items = new ArrayList<>(); // {null, title, link, pubDate}
    private TextView header;

    public News(MapActivity activity) {
        this.activity = activity;
    }

    public void setListener(IAsyncFetchListener listener) {
        this.listener = listener;
    }

    public void readNews() {
        final String url = String.format(activity.getString(R.string.news_url), Version.getCountry());
        new AsyncTask<Void, Void, String>() {
            // Items are collected in a list that belongs to this task, so the items field is never
            // touched from the background thread.
            final ArrayList<String[]> parsed = new ArrayList<>();
            Exception error;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    String text = BonusPackHelper.requestStringFromUrl(url);
                    if (text == null)
                        throw new IOException("No news from " + url);
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(new StringReader(text));
                    String[] item = null;
                    // Walks the whole document. Fields are recorded only between an item's start
                    // and end tags, so the channel's own title and link, which come before any
                    // item, are ignored.
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()))
                            item = null;
                        else if (event == XmlPullParser.START_TAG && parser.getNamespace().isEmpty()) {
                            // Position in the list: 0 starts a new item, 1 to 3 name the slot that
                            // receives the text, and -1 means any other tag. For example, link
                            // gives 2, so its trimmed text goes into item[2].
                            int field = Arrays.asList("item", "title", "link", "pubDate").indexOf(parser.getName());
                            if (field == 0)
                                parsed.add(item = new String[] { null, "", "", "" });
                            else if (field > 0 && item != null)
                                item[field] = parser.nextText().trim();
                        }
                    }
                    // The raw text goes to onComplete, and a non-null return is what marks
                    // success.
                    return text;
                } catch (Exception e) {
                    error = e;
                    // Any failure, including a parse error partway through, returns null and keeps
                    // the exception for onPostExecute.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String text) {
                // On failure the partly parsed items are dropped, so items becomes empty instead
                // of holding half a feed.
                if (text == null)
                    parsed.clear();
                // The field is replaced rather than the old list being changed, so an adapter
                // built earlier still shows the previous items.
                items = parsed;
                if (text != null)
                    listener.onComplete(text);
                else
                    listener.onError(error);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void showNews() {
        addHeader();
        ListView list = activity.findViewById(R.id.news_list);
        // Each row puts the title in text1 and the pubDate in text2. Without this override the
        // adapter would write the array's toString into text1.
        list.setAdapter(new ArrayAdapter<String[]>(activity, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position)[1]);
                ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position)[3]);
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position); // null for the header
                // The heading is added as not selectable, and this check also skips any position
                // that is not an item array.
                if (item instanceof String[])
                    Version.go2Website(activity, ((String[]) item)[2], ((String[]) item)[1]);
            }
        });
    }

    // The heading naming the shown country: added once, its text refreshed on each call.
    public void addHeader() {
        // The heading is created only once, because calling addHeaderView on every call would
        // stack a new heading each time.
        if (header == null) {
            header = new TextView(activity);
            // Converts 8 dp to pixels; for example, at density 2.0 this gives 16 px.
            int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
            header.setPadding(pad, pad, pad, pad);
            header.setTypeface(null, Typeface.BOLD);
            ((ListView) activity.findViewById(R.id.news_list)).addHeaderView(header, null, false);
        }
        String code = Version.getCountry();
        // The code is used as the region of a locale to get its name in the default locale's
        // language, while the stored "13" shows the global string instead.
        String name = code.equals("13") ? activity.getString(R.string.global) : new Locale("", code).getDisplayCountry();
        header.setText(activity.getString(R.string.news_of, name));
    }
}
