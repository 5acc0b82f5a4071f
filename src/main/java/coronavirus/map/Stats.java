/*
 * Downloads the stats JSON on a background thread, keeps the raw text and tells the listener.
 * showTableLayout later turns that kept text into table rows. readStats must have succeeded first,
 * because showTableLayout parses whatever text holds. Text that is unset or does not parse leaves
 * the table as it was.
 */
package coronavirus.map;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.osmdroid.bonuspack.utils.BonusPackHelper;

// The stats table: a JSON array of rows of cell texts, the first row the heading.
@SuppressWarnings("deprecation")
public class Stats {

    private final MapActivity activity;
    /**
     * Must be set before readStats, because onPostExecute calls it without a null check.
     */
    private IAsyncFetchListener listener;
    /**
     * Holds the last successful response; a failed fetch leaves the previous text in place.
     */
    private String text;

    public Stats(MapActivity activity) {
        this.activity = activity;
    }

    public void setListener(IAsyncFetchListener listener) {
        this.listener = listener;
    }

    public void readStats() {
        final String url = activity.getString(R.string.stats_url);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return BonusPackHelper.requestStringFromUrl(url);
            }

            @Override
            protected void onPostExecute(String result) {
                // A null from requestStringFromUrl is the only failure signal, so a failed fetch
                // never overwrites text.
                if (result != null) {
                    text = result;
                    listener.onComplete(result);
                } else
                    listener.onError(new IOException("No stats from " + url));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // The rows are all built before the table is touched, so a text that does not parse leaves it as it was.
    public void showTableLayout(TableLayout table) {
        ArrayList<TableRow> rows = new ArrayList<>();
        // Converts 6 dp to pixels; for example, 12 px at density 2.0.
        int pad = (int) (6 * activity.getResources().getDisplayMetrics().density);
        try {
            JSONArray data = new JSONArray(text);
            for (int i = 0; i < data.length(); i++) {
                // Every row must itself be an array. A throw from getJSONArray or getString at any
                // point abandons the whole build through the catch.
                JSONArray cells = data.getJSONArray(i);
                TableRow row = new TableRow(activity);
                // Row 0 is the heading: primary-colour background with bold white cells.
                if (i == 0)
                    row.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                for (int j = 0; j < cells.length(); j++) {
                    TextView cell = new TextView(activity);
                    cell.setText(cells.getString(j));
                    cell.setPadding(pad, pad, pad, pad);
                    if (i == 0) {
                        cell.setTypeface(null, Typeface.BOLD);
                        cell.setTextColor(Color.WHITE);
                    }
                    row.addView(cell);
                }
                rows.add(row);
            }
        } catch (Exception e) {
            return;
        }
        table.removeAllViews();
        for (TableRow row : rows)
            table.addView(row);
    }
}
