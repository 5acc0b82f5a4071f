/*
 * Launches the app through Host, then selects each tab in turn, lets it settle and saves the
 * window's whole decor view as a PNG.
 */
package coronavirus.map;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: Robolectric hosts the app as Android would, against the stand-in data server that
 * start.sh runs, and each tab is written to target/tab-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        MapActivity activity = Host.launch();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // The order must match the tabs: index i both selects tab i and names its file, so tab 0
        // is written as tab-map.png.
        String[] names = {"map", "stats", "news", "info"};
        for (int i = 0; i < names.length; i++) {
            tabs.getTabAt(i).select();
            Host.settle();
            Host.writePng(activity.getWindow().getDecorView(), "target/tab-" + names[i] + ".png");
        }
    }
}
