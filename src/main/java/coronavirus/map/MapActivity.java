/*
 * Runs a four-pane tabbed screen (map, stats, news, info) whose map is an osmdroid MapView filled
 * from a remote GeoJSON or KML feed, or a WebView, as a boolean resource selects. onCreate builds
 * views, tabs and the Stats and News fetchers. The connectivity receiver registered in onResume
 * fetches whatever is not yet shown and downloads the feed on a worker thread. A kmlTask then runs
 * addMarkers, which builds overlays in chunks while MyKmlStyler styles, filters and ranks each
 * placemark. The shown flags stop repeat loads, and the exit flag set by superFinish halts marker
 * building and makes finish() really close.
 */
package coronavirus.map;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.ui.AppBarConfiguration;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.tabs.TabLayout;
import com.stepstone.apprating.AppRatingDialog;
import com.stepstone.apprating.listener.RatingDialogListener;

import coronavirus.map.rss.BrowserActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.bonuspack.kml.KmlFeature;
import org.osmdroid.bonuspack.kml.KmlFolder;
import org.osmdroid.bonuspack.kml.KmlGeometry;
import org.osmdroid.bonuspack.kml.KmlLineString;
import org.osmdroid.bonuspack.kml.KmlPlacemark;
import org.osmdroid.bonuspack.kml.KmlPoint;
import org.osmdroid.bonuspack.kml.KmlPolygon;
import org.osmdroid.bonuspack.kml.KmlTrack;
import org.osmdroid.bonuspack.kml.Style;
import org.osmdroid.bonuspack.location.POI;
import org.osmdroid.bonuspack.utils.BonusPackHelper;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

@SuppressWarnings({ "deprecation", "ResultOfMethodCallIgnored" })
public class MapActivity extends AdsActivity implements MapEventsReceiver, MapView.OnFirstLayoutListener, LocationListener, RatingDialogListener {

	// Request code passed to requestPermissions in getMyLocation and matched again in
	// onRequestPermissionsResult; the two must stay equal.
	protected static final int MY_PERMISSIONS_ACCESS_FINE_LOCATION = 1;
	private MapView mapView = null;
	// Colour cache made of two parallel lists: the drawable at index i in markerDrawables belongs
	// to the colour string at index i here. Keys are raw strings, so "#FF0000" and "#ff0000" get
	// separate entries.
	private ArrayList<String> markerColors = new ArrayList<>();
	private ArrayList<LayerDrawable> markerDrawables = new ArrayList<>();
	private Locale myLocale;
	// Set true by addMarkers once a document parses; the receiver and addAdditionalLayer check it
	// so the map layer is built at most once per activity instance.
	Boolean jsonShown = false;
	// Set by the Stats and News listeners; while a flag is false, each connectivity broadcast
	// fetches that data again.
	Boolean statsShown = false;
	Boolean newsShown = false;
	// Index into menuViewsId and both icon lists; it starts at 0, so the first pane shown is the
	// map.
	int mSelTab = 0;
	// Filled once, lazily, by setFlag from the keys of the countries asset; chooseLang builds its
	// dialog from it.
	ArrayList<String> langLocales = new ArrayList<String>();
	ArrayList<String> langNames = new ArrayList<String>();

	// Registered in onResume and unregistered in onPause, so it only reacts while the activity is
	// in the foreground.
	private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() { // broadcast receiver
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("app", "Network connectivity change");
			// The notice is hidden on every broadcast, whether connectivity was gained or lost.
			findViewById(R.id.no_internet).setVisibility(View.GONE);                                        // hide no internet notice
			if (!statsShown)
				mStats.readStats();
			if (!newsShown)
				mNews.readNews();
			// The feed is only fetched when the native map is in use and its markers have not been
			// built yet.
			if ( getResources().getBoolean(R.bool.read_remote_map) && !jsonShown) {
				// The download runs on its own thread, so a slow network does not freeze the screen.
				new Thread(new Runnable() {
					public void run() {
						// todo _IFDEF json_var
						if (Version.isJsonVer) {                                                        // read fresh json file each time because cache exists (may have changed)
							String remoteJson =  BonusPackHelper.requestStringFromUrl(Version.serverUrl);
							if (remoteJson!=null && remoteJson.length()>4) {
								Version.saveJson(remoteJson);
								// Called from this worker thread; addAdditionalLayer hops to the
								// UI thread itself before starting the task.
								addAdditionalLayer();
							}
						}
						// for single KML
						else {
							// In KML mode the download sets Version.mKmlOk and Version.mKml, which
							// addMarkers reads later instead of parsing a cache.
							Version.loadKmlUrl();
							if (Version.mKmlOk)
								addAdditionalLayer();
						}
					}
				}).start();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The policy must be in place before anything below performs network
		// access on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// Called only after the thread policy is set, so network work started during the
		// superclass setup is already covered by it.
		super.onCreate(savedInstanceState);

		//important! set your user agent to prevent getting banned from the osm servers
		Configuration.getInstance().setUserAgentValue("OBP_Tuto/1.0");
		// The base path must be set before the tile cache, which is derived from it, giving
		// cacheDir/map/tile.
		IConfigurationProvider osmConf = Configuration.getInstance();
		File basePath = new File(getCacheDir().getAbsolutePath(), "map");
		osmConf.setOsmdroidBasePath(basePath);
		File tileCache = new File(osmConf.getOsmdroidBasePath().getAbsolutePath(), "tile");
		osmConf.setOsmdroidTileCache(tileCache);
		// The exit flag lives in Version and outlives this activity, so it is cleared here.
		// Otherwise a flag left true by an earlier instance would stop marker building and make
		// finish() close at once.
		Version.approvedExit = false;

		// load layout
		setContentView(R.layout.my_menu);
		// Back goes through finish() and so its dialogs: since Android 12 the default only moves a root task back.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// Routes Back through the overridden finish(), which shows the rating or exit
				// dialog rather than closing.
				finish();
			}
		});

		// counter
		openedTimes = Version.getPrefInt(this, "openedTimes");
		openedTimes++;
		Version.setPrefInt(this,"openedTimes", openedTimes);

		// set donate name
		String donateName = getResources().getText(R.string.menu_donate).toString();
		((TextView) findViewById(R.id.upgradeText)).setText(donateName);

		// get view arrays
		menuViewsId = new ArrayList<>();
		// These three lists are matched by index with the tab order: entry i is the pane, idle
		// icon and selected icon of tab i.
		menuViewsId.add(R.id.frag_map);
		menuViewsId.add(R.id.frag_stats);
		menuViewsId.add(R.id.frag_news);
		menuViewsId.add(R.id.frag_info);

		// inactive tabs icons
		iconsArray = new ArrayList<>();
		iconsArray.add(R.drawable.icon_map);
		iconsArray.add(R.drawable.icon_stats);
		iconsArray.add(R.drawable.icon_news);
		iconsArray.add(R.drawable.icon_info);

		// active tabs icons
		iconsArrayPressed = new ArrayList<>();
		iconsArrayPressed.add(R.drawable.icon_map_sel);
		iconsArrayPressed.add(R.drawable.icon_stats_sel);
		iconsArrayPressed.add(R.drawable.icon_news_sel);
		iconsArrayPressed.add(R.drawable.icon_info_sel);

		// remove toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		// The toolbar becomes the action bar so the options menu can attach to it, and is then
		// hidden.
		setSupportActionBar(toolbar);
		getSupportActionBar().hide();
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		mAppBarConfiguration = new AppBarConfiguration.Builder(R.id.nav_share, R.id.nav_rate).setDrawerLayout(drawer).build();

		if (getResources().getBoolean(R.bool.read_remote_map)) {

			// map
			buildMapview();
			mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
			// Posted to the view's queue, so the centre is applied after the setup done in
			// buildMapview has run.
			mapView.post(new Runnable() {
				@Override
				public void run() {
					mapView.setExpectedCenter(new GeoPoint(0.0, 0.0));
				}
			});
		}
		else { // web map
			// Web map mode: the MapView is never set up and mapView stays null, which the null
			// checks in onResume and onPause allow for.
			WebView mapWebview = findViewById(R.id.mapWebview);
			mapWebview.setVisibility(View.VISIBLE);
			Version.webviewConfig(mapWebview);
			mapWebview.loadUrl(Version.mapUrl);

			// hide loader after the page is loaded
			mapWebview.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					hideLoader();
				}
				public void onPageError(WebView view, String url) {
					hideLoader();
				}
			});
			// animate loader
			loaderAnimation();
		}

		// An empty listener still makes the notice clickable, so taps on it are consumed instead
		// of reaching the pane underneath.
		findViewById(R.id.no_internet).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		findViewById(R.id.wifi_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any exception is swallowed and the call's result is not checked, so a refused
				// request gives the user no feedback.
				try {
					WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					wifiManager.setWifiEnabled(true);
				} catch (Exception  e ) {}
			}
		});

		// build tabs
		setupTabLayout();

		// info page listeners
		createInfoButtons();

		// read stats
		mStats = new Stats(this);
		// Only success sets statsShown. On error the flag stays false, so the next connectivity
		// broadcast retries the fetch.
		mStats.setListener(new IAsyncFetchListener() {
			@Override
			public void onComplete(String result) {
				mStats.showTableLayout(findViewById(R.id.table_layout));
				statsShown = true;
				findViewById(R.id.no_internet).setVisibility(View.GONE);
			}
			@Override
			public void onError(Throwable error) {
			}
		});

		// read news
		mNews = new News(this);
		// Success and error both render the news and set newsShown, so a failed news fetch is not
		// retried by the receiver; only success hides the loader.
		mNews.setListener(new IAsyncFetchListener() {
			@Override
			public void onComplete(String result) {
				mNews.showNews();
				newsShown = true;
				findViewById(R.id.no_internet).setVisibility(View.GONE);
				hideLoader();
			}
			@Override
			public void onError(Throwable error) {
				mNews.showNews();
				newsShown = true;
				findViewById(R.id.no_internet).setVisibility(View.GONE);
			}
		});
	}

	// Clearing the animation first stops the infinite rotation started by animateView; hiding
	// alone would leave it running.
	void hideLoader() {
		findViewById(R.id.loading).clearAnimation();
		findViewById(R.id.loading).setVisibility(View.GONE);
	}

	// generate markers color
	LayerDrawable getColorDrawable(final String colorIn) {

		// check if already exists
		if (!markerColors.contains(colorIn)) {
			// Stroke width and the 36 by 36 shape size are in pixels, not density-independent
			// units, so markers look smaller on dense screens.
			int strokeWidth = 3; // border width
            // ARGB literal: partly transparent white ring around each marker.
            int strokeColor = Color.parseColor("#AAffffff"); // border color
            // main circle color
			int fillColor = Color.parseColor(colorIn); // main marker color
			// create a new shape
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(fillColor); // fill color
			gd.setShape(GradientDrawable.OVAL); // shape
			gd.setStroke(strokeWidth, strokeColor);
			gd.setSize(36,36); // shape size
            Drawable[] layers = new Drawable[1];
            layers[0] = gd;
			LayerDrawable markerDrawable = new LayerDrawable(layers);
			// Both lists grow together to keep their indices aligned. Example: the first "#E65100"
			// is stored at index 0, and a later call with the same string returns that same
			// drawable.
			markerColors.add(colorIn);
			markerDrawables.add(markerDrawable);
			return markerDrawable;
		}
		else {
			// The cached instance is returned, so every marker of one colour shares a single
			// drawable object.
			int colorIndex = markerColors.indexOf(colorIn);
			LayerDrawable markerDrawable = markerDrawables.get(colorIndex);
			return markerDrawable;

		}
	}

	void buildMapview() {

		mapView = findViewById(R.id.mapView);
		mapView.addOnFirstLayoutListener(this);
		mapView.setTileSource(TileSourceFactory.MAPNIK);
		// Fixed starting centre at zoom 5; go2IpLoc below animates away from it when an IP
		// position is known.
		double[] coords = {45.4627124, 9.1076933};
		double latitude = coords[0];
		double longitude = coords[1];

		mapView.setMinZoomLevel(3.00);
		mapView.setUseDataConnection(true);
		// Wraps east to west but not north to south, and the latitude limit below keeps panning
		// inside the projection's vertical bounds.
		mapView.setHorizontalMapRepetitionEnabled(true);
		mapView.setVerticalMapRepetitionEnabled(false);

		mapView.setScrollableAreaLimitLatitude(MapView.getTileSystem().getMaxLatitude(), MapView.getTileSystem().getMinLatitude(), 0);

		mapView.setMultiTouchControls(true);
		mapView.setClickable(true);
		mapView.getController().setZoom(5);
		mapView.getController().setCenter(new GeoPoint(latitude, longitude));

		// The location button starts hidden, yet fadeButtons still animates its alpha along with
		// the zoom buttons.
		findViewById(R.id.myLocation).setVisibility(View.GONE);
		go2IpLoc();

		findViewById(R.id.zoomIn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapView.getController().zoomIn();
			}
		});
		findViewById(R.id.zoomOut).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapView.getController().zoomOut();
			}
		});

		// The library's zoom buttons are switched off because the zoomIn and zoomOut views above
		// replace them.
		mapView.setBuiltInZoomControls(false);
		mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        // show loader
        loaderAnimation();
	}

	// One full turn every 900 ms around the view's centre, repeated until hideLoader clears it.
	Runnable animateView = new Runnable() { // Anim the icon
		public void run() {
			ImageView mImageView = findViewById(R.id.loading);
			RotateAnimation rotateAnimation = new RotateAnimation(0, 360f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
			rotateAnimation.setDuration(900);
			rotateAnimation.setRepeatCount(Animation.INFINITE);
			mImageView.startAnimation(rotateAnimation);
		}
	};
	// The Handler binds to the calling thread's looper, here the UI thread, so animateView runs
	// there even though a separate thread posts it.
	void loaderAnimation(){
		final Handler mHandler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				mHandler.post(animateView);
			}
		}).start();
	}
	// Fades the buttons in and schedules a fade out 5 seconds later.
	void showButtons(){
		fadeButtons(true);
		hideButtons();
	}
	void hideButtons() {
			// Scheduled runnables are never cancelled, so each showButtons call queues its own
			// fade out 5 seconds after that call.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					fadeButtons(false);
				}
			}, 5000);
	}
	void fadeButtons(Boolean show) {
			int duration = 3000;
			ArrayList<View> views = new ArrayList<>();
			views.add(findViewById(R.id.zoomIn));
			views.add(findViewById(R.id.zoomOut));
			views.add(findViewById(R.id.myLocation));
			// Every view is first set fully transparent, so a show fades in from 0 over 3 seconds,
			// while a hide makes the buttons vanish at once.
			for (View mView : views)
				mView.setAlpha(0);
			for (View mView : views) {
				if (show)
					mView.animate().alpha(1).setDuration(duration).start();
				else
					mView.animate().alpha(0).setDuration(duration).start();
			}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Firebase log visit
		Version.logFirebase(this, getClass().getSimpleName());

		// register network callback
		IntentFilter intentFilter = new IntentFilter();
		// Listens for the platform connectivity broadcast; the receiver is removed again in
		// onPause.
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkChangeReceiver, intentFilter);

		// Reloads osmdroid settings from the default preferences on each resume, matching the save
		// in onPause.
		Configuration.getInstance().load(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
		if (locationOverlay != null)
			locationOverlay.enableMyLocation();

        if (mapView!=null)
		    mapView.onResume();

		// Skipped before onCreate has created the News object.
		if (mNews!=null)
	        mNews.addHeader();

		// Listeners are set again on every resume, replacing the previous ones. Both refresh
		// buttons reload stats and news, only in a different order.
		findViewById(R.id.refresh_stats).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Version.isNetworkAvailable(MapActivity.this)) {
					Toast.makeText(MapActivity.this, MapActivity.this.getString(R.string.loading), Toast.LENGTH_SHORT).show();
					mStats.readStats();
					mNews.readNews();
				}
				else
					Toast.makeText(MapActivity.this, MapActivity.this.getString(R.string.no_internet1), Toast.LENGTH_SHORT).show();
			}
		});
		findViewById(R.id.refresh_news).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Version.isNetworkAvailable(MapActivity.this)) {
					Toast.makeText(MapActivity.this, MapActivity.this.getString(R.string.loading), Toast.LENGTH_SHORT).show();
					mNews.readNews();
					mStats.readStats();
				}
				else
					Toast.makeText(MapActivity.this, MapActivity.this.getString(R.string.no_internet1), Toast.LENGTH_SHORT).show();
			}
		});
		findViewById(R.id.lang_news).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseLang();
			}
		});
		// Updates the country flag image, loading the list of countries first if it is still
		// empty.
		setFlag();
	}

	@Override
	public void onPause(){
		super.onPause();
		// unregisterReceiver throws when the receiver is not registered; the message is shown as a
		// toast instead of crashing.
		try {
			unregisterReceiver(networkChangeReceiver);
		}catch (Exception e){
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		// Persists osmdroid settings so the next onResume can load them back.
		Configuration.getInstance().save(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
		if (locationOverlay != null)
			locationOverlay.disableMyLocation();
        if (mapView!=null)
		    mapView.onPause();
	}

	private LocationManager locationManager;
	private MyLocationNewOverlay locationOverlay;
	private FolderOverlay markersOverlay;
	// Nearest visible point marker to Version.mLat and Version.mLon, found by onPoint and opened
	// by kmlTask.onPostExecute.
	private Marker mClosestMarker;
	private Stats mStats;
	private News mNews;
	// Boxed counter read from preferences in onCreate and unboxed in finish().
	private Integer openedTimes;
	private AppBarConfiguration mAppBarConfiguration;
	// Most recent marker task; addAdditionalLayer checks its status, and superFinish cancels it.
	private kmlTask mKmlTask;
	// Parsed feed, set by addMarkers in JSON mode or taken from Version.mKml in KML mode, and read
	// by MyKmlStyler while overlays are built.
	private KmlDocument mKmlDocument;
	// A negative value means no marker has been measured yet; onPoint treats it as larger than any
	// distance.
	private float mClosestMarkerDist = -1.0f;

	// The task is created and started on the UI thread, and runs on the thread pool rather than
	// the serial default executor. No second task starts while one runs or once the map is shown.
	private void addAdditionalLayer(){

		// The worker thread only posts to the UI thread, so this method can be called from any
		// thread, including the receiver's download thread.
		new Thread(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						// Example: a second broadcast arriving while a task is still RUNNING
						// returns here, and once jsonShown is true no task starts at all.
						if (jsonShown || (mKmlTask != null && mKmlTask.getStatus() != AsyncTask.Status.FINISHED))
							return;
						mKmlTask = new kmlTask();
						mKmlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				});
			}
		}).start();
	}

	// Runs on the kmlTask worker thread. It stays a no-op when the cache is empty or fails to
	// parse, or the KML load failed, so a later broadcast can try again.
	void addMarkers() {

        // Stays false unless a document was parsed (JSON) or loaded (KML), and only then are
        // overlays built.
        Boolean jsonReaded = false;
        // todo _IFDEF json_var

        if (Version.isJsonVer) {
            // read local json cache, json not present on default first time startup
            if (Version.readJson() != null && Version.readJson().length() > 0) {
                String theKml = Version.readJson();
                //Parsing the string:
                if (theKml != null && theKml.length() > 4) {
                    // parseGeoJSON returns whether the text parsed; on false nothing below runs.
                    mKmlDocument = new KmlDocument();
                    jsonReaded = mKmlDocument.parseGeoJSON(theKml);
                }
            }
        } else { // jsonVer end
            // KML mode reuses the document the receiver thread loaded rather than reading a cache.
            jsonReaded = Version.mKmlOk;
            if (Version.mKmlOk)
                mKmlDocument = Version.mKml;
        }

		if (jsonReaded) {

		    // Set before the overlays are built, so a failure inside the loop does not cause the
		    // layer to be loaded again.
		    jsonShown = true;
			//Creating a default KML Style:
			Style defaultStyle = new Style(null, 0x901010AA, 3.0f, 0x20AA1010);
			// The styler receives a callback for each placemark while buildOverlay runs below.
			MyKmlStyler mKmlStyler = new MyKmlStyler(defaultStyle);
			markersOverlay = new FolderOverlay();

			// iterate each region
			for (int j=0;   j<mKmlDocument.mKmlRoot.mItems.size(); j++) {
				try {
					KmlFolder nation = (KmlFolder) mKmlDocument.mKmlRoot.mItems.get(j);		// read region folders

					// group places in chunks for performance
					int steps = 300;
					int kmlItemsSize = nation.mItems.size();
					KmlFolder miniNation = new KmlFolder();
					for (int i=0; i<kmlItemsSize;i++) {
						// Checked per placemark so exiting stops the build quickly; returning here
						// also skips the touch overlay below.
						if (Version.approvedExit) // if app is in exiting phase return
							return;
						// A nested folder fails this cast and ends its region; chunks already
						// added stay on the map.
						miniNation.add((KmlPlacemark) nation.mItems.get(i));
						if (i==kmlItemsSize-1  // show last point
								|| (i+1)%steps==0  // show at step
								) {
							// buildOverlay calls the MyKmlStyler callbacks for every placemark in
							// the chunk.
							FolderOverlay mapPoints = (FolderOverlay) miniNation.buildOverlay(mapView, defaultStyle, mKmlStyler, mKmlDocument);
							markersOverlay.add(mapPoints);
							// Inserting at index 0 puts each new chunk below those already on the
							// map, so earlier chunks draw on top.
							mapView.getOverlays().add(0, mapPoints);
							miniNation = new KmlFolder(); // reset piece
						}
					} // end add points iteration
				}catch (Exception e){
					displayExceptionMessage(e);
				}
		}

        // handle map touch
        MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(this);
     // At index 0 this overlay draws first and receives touches last, after the markers, so only
     // taps the markers leave unhandled close info windows.
     mapView.getOverlays().add(0, mapEventsOverlay);

	}
	}

	public static CharSequence shortenLinks(String linkedText, int weblinks) {
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(linkedText);
		Linkify.addLinks(spannableStringBuilder,weblinks);
		for(URLSpan span : spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), URLSpan.class))
		{
			// Span positions are read again in every pass, so the shift caused by shortening an
			// earlier link does not misplace later ones.
			int s = spannableStringBuilder.getSpanStart(span), e = spannableStringBuilder.getSpanEnd(span), f = spannableStringBuilder.getSpanFlags(span);
			CharSequence cs = spannableStringBuilder.subSequence(s, e);
			if(cs.length() > 20) {
				if (cs.toString().toLowerCase().startsWith("https://"))
					cs = cs.subSequence(8, cs.length());
				else if (cs.toString().toLowerCase().startsWith("http://"))
					cs = cs.subSequence(7, cs.length());
				if (cs.toString().toLowerCase().startsWith("www."))
					cs = cs.subSequence(4, cs.length());
				if (cs.length() > 20)
					cs = cs.subSequence(0, 20) + "\u2026";
				spannableStringBuilder.replace(s, e, cs);
				// The span is removed and set again over the shortened range; without this it
				// would cover the wrong characters after the replace.
				spannableStringBuilder.removeSpan(span);
				spannableStringBuilder.setSpan(span, s, s + cs.length(), f);
			}
		}

		return spannableStringBuilder;
	}


	// Links web URLs in the EditText and writes its text back only when at least one link was
	// found.
	void LinkifyWithCount(EditText urlView) {
		if(Linkify.addLinks(urlView,Linkify.WEB_URLS)) {
			Spannable spannable = urlView.getText();
			URLSpan[] span;

			if(spannable == null)
				return;

			span = spannable.getSpans(0, spannable.length(), URLSpan.class);

			for(int i = 0; i < span.length; ++i) {
				int start = spannable.getSpanStart(span[i]);
				int end = spannable.getSpanEnd(span[i]);
				int flag = spannable.getSpanFlags(span[i]);
			}
			urlView.setText(spannable);
		}
	}

		void addLinks(TextView mOverviewLink, String overviewText) {
			if (mOverviewLink != null && overviewText != null) {
				// Replaces the literal two-character sequences backslash-r and backslash-n, not
				// real line breaks, with HTML breaks. The pair is handled first so "\r\n" becomes
				// one break instead of leaving a stray "\r".
				overviewText = overviewText.replace("\\r\\n","<br/>").replace("\\n","<br/>");
				// The compact HTML mode exists only from API 24; older devices use the
				// single-argument form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					mOverviewLink.setText(Html.fromHtml(overviewText, // linkify & nice formatting
						Html.FROM_HTML_MODE_COMPACT));
				else
					mOverviewLink.setText(Html.fromHtml(overviewText));

				Linkify.addLinks(mOverviewLink, Linkify.WEB_URLS);
			}
		}

	// Swaps the URLSpan for a ClickableSpan over the same range and flags, so a tap opens the
	// in-app browser. It passes the URL along with the share title and description stored by the
	// last opened info window. A null span leaves the text unchanged.
	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span){

		if (span == null) {
			return; // link null! (link changed?)
		}
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				Intent intent = new Intent(MapActivity.this, BrowserActivity.class); // open inApp browser
				intent.putExtra("url", span.getURL());
				intent.putExtra("title", mShareTitle);
				intent.putExtra("desc", mShareDesc);
				startActivity(intent);
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}

	// Tries a fixed browser package, then a second package, then any app that handles the URL.
	// Every failure is swallowed, so nothing at all happens when no app can open it.
	void openChromeDefault(String uri){
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)); // use chrome to open link
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setPackage("com.android.chrome");
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			// Chrome is probably not installed, try the Amazon browser
			try {
				i.setPackage("com.amazon.cloud9");
				startActivity(i);
			} catch (Exception  f ) {
				try {
					Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i2);
				} catch (Exception  g ) {}
			}
		}
	}

	// Renders HTML into the view. With linkifyOnly true the spans keep their default behaviour;
	// otherwise links longer than 60 characters are shortened and moved onto their own line, and
	// links with more than four visible characters open in the in-app browser. Example: a
	// 70-character link loses its 8-character scheme to 62, is cut to 60 plus an ellipsis, and
	// then gains a leading newline.
	protected void setTextViewHTML(TextView text, String htmlText, Boolean linkifyOnly) {
		Spanned sequence = Html.fromHtml(htmlText);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		if (sequence == null)
			return; // link null! (link changed?)
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
		if (!linkifyOnly) {
			for (URLSpan span : urls) {
				int s = strBuilder.getSpanStart(span), e = strBuilder.getSpanEnd(span), f = strBuilder.getSpanFlags(span);

				CharSequence cs = strBuilder.subSequence(s, e);
				if (cs.length() > 60) {
					if (cs.toString().toLowerCase().startsWith("https://"))
						cs = cs.subSequence(8, cs.length());
					else if (cs.toString().toLowerCase().startsWith("http://"))
						cs = cs.subSequence(7, cs.length());
					if (cs.toString().toLowerCase().startsWith("www."))
						cs = cs.subSequence(4, cs.length());
					if (cs.length() > 60)
						cs = cs.subSequence(0, 60) + "\u2026";
					// The newline adds one character, which the span range set below includes.
					cs = "\n" + cs; // nicer when displayed in an own line
					// Link text containing this host is replaced by nothing, leaving its span on
					// an empty range that the length check below then skips.
					if (cs.toString().toLowerCase().contains("github.com")) {
						cs = ""; // todo for gitHub use a dialog to give credits
					}
					strBuilder.replace(s, e, cs);
					strBuilder.removeSpan(span);
					strBuilder.setSpan(span, s, s + cs.length(), f);
				}
				// Applies to shortened and untouched links alike; a link of four characters or
				// fewer keeps its plain URLSpan.
				if (cs.toString().length() > 4)
					makeLinkClickable(strBuilder, span);
			}
		}
		text.setText(strBuilder);
		// Without LinkMovementMethod the spans would be drawn but taps on them would do nothing.
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}

	// Tints through DrawableCompat; callers must use the returned drawable, which may be a
	// wrapper, not the one passed in.
	public static Drawable changeDrawableColor(Drawable icon, int newColor) {
		Drawable wrappedDrawable = DrawableCompat.wrap(icon);
		DrawableCompat.setTint(wrappedDrawable, newColor);
		return wrappedDrawable;
	}

	// set color
	public static Drawable setTint(Drawable d, int color) {
		Drawable wrappedDrawable = DrawableCompat.wrap(d);
		DrawableCompat.setTint(wrappedDrawable, color);
		return wrappedDrawable;
	}

	private Drawable newColor(Drawable drawable, int color) {
		drawable = ContextCompat.getDrawable(this, R.drawable.marker_map).mutate();
		TypedValue typedValue = new TypedValue();
		drawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_ATOP);
		return drawable;
	}


	@Override
	public void onFirstLayout(View v, int left, int top, int right, int bottom) {
		// Registered only in buildMapview, so the intro view is hidden by the first layout of the
		// native map.
		findViewById(R.id.intro).setVisibility(View.GONE);
	}

	// Consumes taps on empty map space and closes every open info window.
	public boolean singleTapConfirmedHelper(GeoPoint p) {
		InfoWindow.closeAllInfoWindowsOn(mapView);
		return true;
	}

	@Override
	public boolean longPressHelper(final GeoPoint p) {
		// Long presses are consumed and only trigger a redraw.
		mapView.invalidate(); // to force infoWindow redraw
		return true;
	}

	// getMyLocation only starts location requests, so the position read right after it is whatever
	// fix the overlay already holds. A zero latitude or longitude counts as no fix.
	void go2MyLoc() {
		getMyLocation();
		GeoPoint mLoc = locationOverlay.getMyLocation(); // Main Location
		if (mLoc != null && mLoc.getLatitude()!=0 && mLoc.getLongitude()!=0 ) {
			mapView.getController().animateTo(mLoc, 6.0, 2000L);
		}
	}

	float mGroundOverlayBearing = 0;

	void go2IpLoc() {
		// A zero value for both latitude and longitude means no IP position is known, and the map
		// is left where it is.
		if (Version.mLat!=0 || Version.mLon!=0) {
			GeoPoint ipLoc = new GeoPoint(Version.mLat, Version.mLon);
			mapView.getController().animateTo(ipLoc, 6.0, 2000L);
		}
	}

	// Either asks for the permission, shows the location settings dialog when both providers are
	// off, or requests updates from each enabled provider. It always returns true.
	Boolean getMyLocation(){
		Boolean success = true;
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		final String fineLocPerm = Manifest.permission.ACCESS_FINE_LOCATION;
		if (ContextCompat.checkSelfPermission(this, fineLocPerm) != PackageManager.PERMISSION_GRANTED) {
			// The answer arrives asynchronously in onRequestPermissionsResult, which calls
			// go2MyLoc again if the permission was granted.
			ActivityCompat.requestPermissions(this, new String[]{fineLocPerm}, MY_PERMISSIONS_ACCESS_FINE_LOCATION);
		} else if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			showLocationSettingsDialog();
		} else {
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				// Zero minimum time and distance, but onLocationChanged removes the listener after
				// the first fix, so each call yields a single update.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			}
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			}
		}

		return success;
	}

	private void showLocationSettingsDialog() {
		CustomDialog2 gpsDialog = new CustomDialog2(CustomDialog2.DialogType.GPS_NOT_FOUND);
		gpsDialog.showDialog(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_ACCESS_FINE_LOCATION:
				// A denied or cancelled request, which gives an empty result array, does nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					go2MyLoc();
				}
				break;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		try {
			// Stops both providers on the first fix from either. The position is only logged; this
			// class does not store it.
			locationManager.removeUpdates(this);
		} catch (SecurityException ex) {
			// Error if there is not rights for using location
			android.util.Log.e(LocationManager.class.getSimpleName(),
					"Error while trying to stop listening for location updates. This is probably a permissions issue", ex);
		}
		Log.i("LOCATION (" + location.getProvider().toUpperCase() + ")", location.getLatitude() + ", " + location.getLongitude());
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main_drawer, menu);

		// A string shorter than four characters counts as unset, and the matching menu items are
		// removed.
		if (getString(R.string.app_url).length()<4) {
			menu.removeItem(R.id.nav_rate);
			menu.removeItem(R.id.nav_share);
		}
		if (getString(R.string.support_email).length()<4)
			menu.removeItem(R.id.nav_about);

		int items = menu.size();

		// The action bar was already hidden in onCreate, so this only repeats that when no items
		// remain.
		if (items<1)
			getSupportActionBar().hide();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id){
			case R.id.nav_rate:
				Version.openPlayAppRating(this, false);
				return true;
			case R.id.nav_share:
				shareApp();
				return true;
			case R.id.nav_about:
				String website = getString(R.string.menu_about);

				// Only the length of privacy_url is checked; when it is set, the bundled privacy
				// page opens, and otherwise an email is started.
				if (getString(R.string.privacy_url)!=null && getString(R.string.privacy_url).length()>4) {
					Version.go2Website(this, "file:///android_asset/about/privacy-policy.html", website);
				}
				else
					Version.sendEmail(this, "");
				return true;
		}
		return super.onOptionsItemSelected(item);
	}


	void shareApp(){
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		// set default share text body
		String shareBody = getString(R.string.recommend_body)+"\n ";
		// The resource link is used when it starts with "http"; otherwise a store link is built
		// from this package name.
		if (getString(R.string.app_url).startsWith("http"))
			shareBody += getString(R.string.app_url);
		else
			shareBody += "http://play.google.com/store/apps/details?id="+getPackageName();

		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recommend_subj));
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sendIntent, getString(R.string.recommend_via)));
	}


	// Replaces every occurrence of the three placeholder tokens with the app name, version and
	// support email.
	private static String replaceAppStrings(String str, Context ctx) {
		str = str.replace("%app_name%", Version.getAppLocalName(ctx));
		str = str.replace("%app_version%", ctx.getString(R.string.app_version));
		str = str.replace("%support_email%", ctx.getString(R.string.support_email));
		return str;
	}

	// the views shown for each tab of the tab bar
	ArrayList<Integer> menuViewsId;
	private ArrayList<Integer> iconsArray;
	private ArrayList<Integer> iconsArrayPressed;

	// Main tab bar stuff, HUD stuff
	private TabLayout tabLayout;

	// when a tab is selected change its icon to the pressed one
	private void highLightCurrentTab(int position) {
		int tabsCount = tabLayout.getTabCount();
		for (int i = 0; i < tabsCount; i++) {
			TabLayout.Tab tabTmp = tabLayout.getTabAt(i);
			if (i == position) {
					tabTmp.setIcon(iconsArrayPressed.get(i));
			} else {
				tabTmp.setIcon(iconsArray.get(i));
			}
		}
	}

	private void setupTabLayout() {
		tabLayout = findViewById(R.id.tabs);

		// Reselecting a tab also calls onTabTapped, so tapping the map tab again reloads the web
		// map when that option is on.
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				onTabTapped(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				onTabTapped(tab.getPosition());
			}
		});
		// Shows the pane for mSelTab directly, since no selection event fires while the listener
		// is being set up.
		onTabTapped(mSelTab);
	}

	// tab react to a tap
	private void onTabTapped(int position) {

		highLightCurrentTab(position);
		// Panes are sibling views; bringing one to the front is what switches the visible page.
		findViewById(menuViewsId.get(position)).bringToFront();
		mSelTab = position;
		if ((position==0 || position==1 || position==2)) {
			// The no-internet notice is raised above the map, stats and news panes, but not the
			// info pane at index 3.
			findViewById(R.id.no_internet).bringToFront();
			if (position==0 && !getResources().getBoolean(R.bool.read_remote_map) && getResources().getBoolean(R.bool.refresh_map_webview)) { // refresh map webview each time we return to map
				WebView mapWebview = findViewById(R.id.mapWebview);
				Version.webviewConfig(mapWebview);
				mapWebview.loadUrl(Version.mapUrl);
			}
		}
	}


	private void createInfoButtons() {

		//legend
		if ( (getResources().getBoolean(R.bool.read_remote_map) )) {
			// The legend button is only wired up for the native map; in web map mode it is hidden.
			final Button menuLegend = findViewById(R.id.menu_legend);
			menuLegend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View w) {

					LayoutInflater inflater = LayoutInflater.from(MapActivity.this);
					View subview = inflater.inflate(R.layout.legend, null);

					final AlertDialog.Builder alertDialog = new AlertDialog.Builder(MapActivity.this);
					final AlertDialog alertD = alertDialog.create();
					alertD.setView(subview);

					// close button
					View closeDialog = subview.findViewById(R.id.close_dialog);
					closeDialog.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertD.dismiss(); // After Click
						}
					});

					// A transparent window lets the legend layout's own background and shape show
					// through.
					alertD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					alertD.show();
				}
			});
		} else
			findViewById(R.id.menu_legend).setVisibility(View.GONE);

		// rate app
		final Button menuRate = findViewById(R.id.menu_rate);
		menuRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View w) {
				Version.openPlayAppRating(MapActivity.this, false);
			}
		});

		// share
		final Button menuShare = findViewById(R.id.menu_share);
		menuShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View w) {
				shareApp();
			}
		});

		// about
		final Button menuAbout = findViewById(R.id.menu_about);
		menuAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View w) {
				String website = getString(R.string.menu_about);

				if (getString(R.string.privacy_url)!=null && getString(R.string.privacy_url).length()>4) {
					Version.go2Website(MapActivity.this, "file:///android_asset/about/privacy-policy.html", website);
				}
				else
					Version.sendEmail(MapActivity.this, "");
			}
		});


		// Without a privacy URL the about button only sends an email, so it is relabelled as
		// contact.
		if (getString(R.string.privacy_url).length()<4)
			menuAbout.setText(getString(R.string.contact_us));

		// donate
		final Button menuDonate = findViewById(R.id.menu_donate);
		if (getResources().getBoolean(R.bool.donate_enable)) {
			menuDonate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View w) {
					// The resource comparison ignores case; any other value opens the donate link.
					if (getResources().getString(R.string.donate_way).equalsIgnoreCase("appcoins")) {
						new Appcoins(MapActivity.this);
					}
					else
						Version.go2Website(MapActivity.this, Version.donateLink, "");
				}
			});
		} else
			menuDonate.setVisibility(View.GONE);

		// global
		final Button menuCountry = findViewById(R.id.menu_country);
		menuCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View w) {
				chooseLang();
			}
		});

		// withdraw app rating settings
		if ( (getString(R.string.app_url)==null || getString(R.string.app_url).length()<=1)) {
			menuRate.setVisibility(View.GONE);
			menuShare.setVisibility(View.GONE);
		}

		// withdraw about / contact button
		if ((getString(R.string.support_email)==null || getString(R.string.support_email).length()<=1))
			menuAbout.setVisibility(View.GONE);
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration config) {
		super.onConfigurationChanged(config);
		// This callback only runs for configuration changes the activity declares that it handles
		// itself; other changes recreate the activity instead.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = display.getRotation();

		// mPreviousRotation starts at 0, so the first turn away from the natural rotation triggers
		// this. A 90 to 270 turn also runs it while the orientation stays landscape.
		if (rotation != mPreviousRotation) {
			mPreviousRotation = rotation;
			View infoLayout = findViewById(R.id.frag_info);
			if (infoLayout!=null)
				infoLayout.invalidate();
			infoLayout = findViewById(R.id.infoLayout);
			if(infoLayout!=null){
				// Info items are laid out side by side in landscape and stacked otherwise.
				if(getResources().getConfiguration().orientation==android.content.res.Configuration.ORIENTATION_LANDSCAPE)
					((LinearLayout)infoLayout).setOrientation(LinearLayout.HORIZONTAL);
				else
					((LinearLayout)infoLayout).setOrientation(LinearLayout.VERTICAL);
			}
		}
	}

	private int mPreviousRotation; // Runtime stuff
	// Plain-text title and description of the last opened info window, sent with links opened
	// through makeLinkClickable.
	private String mShareTitle = "";
	private String mShareDesc = "";
	// Set by readTitleAndDesc from any snippet containing "total figures"; a later match
	// overwrites an earlier one.
	private String mInfo = "";

	// info window showing the placemark title and a linkified HTML description
	class CustomInfoWindow extends MarkerInfoWindow {

		POI mSelectedPoi;

		public CustomInfoWindow(MapView mapView) {
			super(R.layout.bonuspack_bubble, mapView);
			Button btn = mView.findViewById(R.id.bubble_moreinfo);
			// The button opens mSelectedPoi's URL with ACTION_VIEW only when both are set.
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mSelectedPoi != null && mSelectedPoi.mUrl != null) {
						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mSelectedPoi.mUrl));
						view.getContext().startActivity(myIntent);
					}
				}
			});
		}
		public void onOpen(Object item) {

			// close other overlays
			InfoWindow.closeAllInfoWindowsOn(mapView); // we'll open it, so the others must be closed.

			// The superclass fills in the title and description from the overlay; any exception is
			// swallowed so the formatting below still runs.
			try { // it may crash
				super.onOpen(item);
			} catch (Exception e){}

			OverlayWithIW overlay = (OverlayWithIW) item;

			TextView mBubbleDescription = mView.findViewById(R.id.bubble_description);
			TextView mBubbleTitle = mView.findViewById(R.id.bubble_title);

			// Markup is stripped so the share fields hold plain text.
			mShareTitle = Html.fromHtml(mBubbleTitle.getText().toString()).toString();
			mShareDesc = Html.fromHtml(mBubbleDescription.getText().toString()).toString();

			// A throwaway EditText turns bare URLs in the snippet into anchors via linkify and
			// Html.toHtml, so setTextViewHTML later finds them as URLSpans.
			EditText linkText = new EditText(MapActivity.this);
			linkText.setText(overlay.getSnippet());
			Linkify.addLinks(linkText, Linkify.WEB_URLS);
			String overviewText = Html.toHtml(linkText.getEditableText());
			Linkify.addLinks(mBubbleDescription, Linkify.WEB_URLS);
			setTextViewHTML(mBubbleDescription, overviewText, false);
			// The title is only linkified, so an anchor added by readTitleAndDesc keeps its
			// default link behaviour rather than the in-app browser.
			setTextViewHTML(mBubbleTitle, overlay.getTitle(), true);
			// Returning true consumes long presses on the description and title.
			mBubbleDescription.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				} // disable link long click
			});

			mBubbleTitle.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				} // disable title long click
			});
		}
	}

	// Wraps addMarkers so parsing and overlay building run off the UI thread, while the loader and
	// closest-marker handling run on it afterwards.
	private class kmlTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background work starts.
			findViewById(R.id.no_internet).setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(String... strings) {
			addMarkers();
			return null;
		}

	@Override
	protected void onPostExecute(String result) {
		// Skipped once exit is approved, since superFinish may already have cleared mapView.
		if (!Version.approvedExit) {
			super.onPostExecute(result);

			findViewById(R.id.loading).clearAnimation(); // hide loader
			findViewById(R.id.loading).setVisibility(View.GONE);

			// A distance of exactly 0 fails the test, so a marker at the user's own position is
			// not opened automatically.
			if (mClosestMarkerDist > 0.0f && mClosestMarker != null) {
				// show closest place and inform the user
				GeoPoint closestPlace = mClosestMarker.getPosition();
				mapView.getController().animateTo(closestPlace, 6.0, 2000L);
				mClosestMarker.showInfoWindow();
				Toast.makeText(MapActivity.this, getString(R.string.tap_for_details), Toast.LENGTH_LONG).show();
			}
			mapView.invalidate();
		}
	}
}

	// Styles, filters and ranks each placemark as buildOverlay produces its overlay; it shares
	// mKmlDocument, mapView and the closest-marker fields with the activity.
	class MyKmlStyler implements KmlFeature.Styler {

		Style mDefaultStyle;

		MyKmlStyler(Style defaultStyle){
			super();
			mDefaultStyle = defaultStyle;
		}

		@Override public void onLineString(Polyline polyline, KmlPlacemark kmlPlacemark, KmlLineString kmlLineString) {
			int size = kmlLineString.mCoordinates.size(); // coords size
			// Width grows with the point count. Example: 1000 points give 5 px, while 400 points
			// give 2, raised to the 3 px minimum.
			polyline.setWidth(Math.max(size/200.f, 3));
			try {
				String temp = kmlPlacemark.getExtendedData("stroke");
				if (temp != null && !temp.equalsIgnoreCase("")){
					// Prefixes "ff", the hex of 255, as full opacity to a six-digit colour. A
					// three- or eight-digit value fails to parse and turns the line black.
					polyline.setColor(Color.parseColor("#" + Integer.toHexString(255) + temp.replace("#", "")));
				}
			} catch (Exception e) {
				polyline.setColor(Color.BLACK);
			}
		}

		@Override
		public void onPolygon(Polygon polygon, KmlPlacemark kmlPlacemark, KmlPolygon kmlPolygon) {
			// The default styling is applied first, so the extended-data colour below only
			// overrides it.
			kmlPolygon.applyDefaultStyling(polygon, mDefaultStyle, kmlPlacemark, mKmlDocument, mapView);
			polygon.setStrokeWidth(0.1f);
			try {
				String temp = kmlPlacemark.getExtendedData("fill"); // fillColor
				if (temp != null && !temp.equalsIgnoreCase("")){
					// fillColor
					JSONObject jDefault = new JSONObject();
					jDefault.put("fill", true);
					jDefault.put("fillOpacity", .5);
					jDefault.put("strokeOpacity", 1);
					jDefault.put("color", temp);
					if (jDefault.getBoolean("fill")) {
						polygon.setFillColor(
								Color.parseColor("#" + Integer.toHexString((int) (jDefault.getDouble("fillOpacity") * 255)) + jDefault.getString("color").replace("#", "")));
						polygon.setStrokeColor(
								Color.parseColor("#" + Integer.toHexString((int) (jDefault.getDouble("strokeOpacity") * 255)) + jDefault.getString("color").replace("#", "")));
					}
				}
			} catch (Exception e) {
			}

			// Polygons that readTitleAndDesc filters out are kept but made invisible.
			if (!readTitleAndDesc(kmlPlacemark, polygon))
				polygon.setVisible(false); // hide regions that are filtered out
		}


		@Override public void onTrack(Polyline polyline, KmlPlacemark kmlPlacemark, KmlTrack kmlTrack) {
			// Tracks only receive the default style and no info window.
			kmlTrack.applyDefaultStyling(polyline, mDefaultStyle, kmlPlacemark, mKmlDocument, mapView);
		}

		/**
		 * Builds the title and snippet for an overlay and attaches a new info window to it. It
		 * returns false, leaving the overlay untouched, when the text matches a filter word.
		 */
		Boolean readTitleAndDesc(KmlPlacemark kmlPlacemark, OverlayWithIW infoOverlay){
			String overlayTitle="";
			String overlayDesc="";

			try { // read placemark title
				// todo _IFDEF json_var start
				if (Version.isJsonVer) {
					// In JSON mode a missing "title" leaves the title null, which the checks
					// further down allow for.
					overlayTitle = kmlPlacemark.getExtendedData("title");
				} else { // todo _IFDEF json_var end
					if (kmlPlacemark.mName != null) {
						overlayTitle = kmlPlacemark.mName;
					}
				}
			} catch (Exception e){}

			try { // read placemark descr

				if (Version.isJsonVer) {
					if (kmlPlacemark.getExtendedData("description") != null)
						overlayDesc = kmlPlacemark.getExtendedData("description");
				}
				else {
					if (kmlPlacemark.mDescription != null) {
						overlayDesc = kmlPlacemark.mDescription;
					}
				}
			}catch (Exception es){}

			// Never null here, since the description starts empty and is only replaced by non-null
			// values; breaks become newlines and underline and italic tags become spaces.
			String overlaySnippet =overlayDesc
					.replace("<br>"," \n")
					.replace("</br>"," \n")
					.replace("<u>", " ")
					.replace("</u>", " ")
					.replace("<i>", " ")
					.replace("</i>", " ");

			try { // get placemark url
				String temp = kmlPlacemark.getExtendedData("url");
				if (temp != null && !temp.equalsIgnoreCase("")){
					// A URL makes a non-empty title into a link; without a title it is appended to
					// the snippet after a break.
					if (overlayTitle!=null && !overlayTitle.equalsIgnoreCase("")){
						overlayTitle = "<a href=\"" + temp + "\">"+ overlayTitle+"</a>";
					} else if (overlaySnippet!=null)
						overlaySnippet += "<br/>"+temp;
				}
			}catch (Exception e){}

			// read utility info
			if (overlaySnippet.toLowerCase().contains("total figures"))
				mInfo = overlaySnippet;

			// Case-insensitive filter on "editor" in the snippet or title and "covidmap" in the
			// snippet. The title check runs after the link is added, so a URL containing "editor"
			// also hides the item.
			if (
							(overlaySnippet!=null && (overlaySnippet.toLowerCase().contains("editor") ))
							|| (overlayTitle!=null && overlayTitle.toLowerCase().contains("editor"))
							|| (overlaySnippet!=null && overlaySnippet.toLowerCase().contains("covidmap"))
			) return false;

			infoOverlay.setTitle(overlayTitle);
			infoOverlay.setSnippet(overlaySnippet);
			infoOverlay.setSubDescription(""); // "" for no button
			// Each visible placemark gets its own info window instance.
			infoOverlay.setInfoWindow(new CustomInfoWindow(mapView));

			return true;
		}

		@Override public void onPoint(Marker marker, KmlPlacemark kmlPlacemark, KmlPoint kmlPoint) {
			// Stays black when no colour can be read or parsed, including when mStyle is null and
			// the outer catch fires.
			String pointColor = "#000000"; // default
			String temp;
			try {

				// todo _IFDEF json_var start
				if (Version.isJsonVer) {
					temp = kmlPlacemark.getExtendedData("marker-color");
				} else { // todo _IFDEF json_var end

					// for kml: color is the last part of the style id
					String tempText = kmlPlacemark.mStyle.toString();
					// Example: a style id "pin-A-FF8800" yields "#FF8800". Text with no dash is
					// used whole, since lastIndexOf returns -1.
					int colorIndex = tempText.lastIndexOf('-');
					String colorPart = tempText.substring(colorIndex + 1).trim();
					colorPart = "#" + colorPart;
					colorPart = colorPart.replace(" ", "");
					colorPart = colorPart.replace("-", "");
					temp = colorPart;
				}

				if (temp != null && !temp.equalsIgnoreCase("")){
					try {
						// Parsed only to validate it; a malformed colour falls through to the
						// second attempt.
						Color.parseColor(temp);
						 pointColor = temp;
					} catch (IllegalArgumentException e) {

						// Example: "pin-FF8800-x" first yields "#x", which fails, and this attempt
						// then takes "#FF8800" from between the last two dashes.
						try { // try the part between the last two dashes of the style

							String tempText = kmlPlacemark.mStyle.toString();
							int colorIndex = tempText.lastIndexOf('-');

							if (colorIndex > -1) {
								colorIndex = tempText.lastIndexOf('-', colorIndex - 1);

								if (colorIndex > -1) {
									String colorPart = "#" + tempText.substring(colorIndex + 1, tempText.lastIndexOf('-')).trim();
									Color.parseColor(colorPart);

									pointColor = colorPart;
								}
							}
						} catch (IllegalArgumentException e2) {
							// Markers are built off the UI thread, where a toast cannot be shown.
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(MapActivity.this, "Check the map near you!", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}
			} catch (Exception e){}

			// Drawables are shared per colour through the cache in getColorDrawable.
			marker.setIcon(getColorDrawable(pointColor)); // set default


			if (this.readTitleAndDesc(kmlPlacemark, marker)){
				try {
					markersOverlay.add(marker);

					// remember the marker closest to the user location
					GeoPoint location = kmlPoint.getPosition();
					// The distance is in metres between the IP position and the point; the first
					// point measured always becomes the closest because the sentinel is negative.
					if(Version.mLon!=0 || Version.mLat!=0) {
						Location mLocation = new Location(""); // myLocation
						mLocation.setLatitude(Version.mLat);
						mLocation.setLongitude(Version.mLon);
						Location cLocation = new Location("");
						cLocation.setLatitude(location.getLatitude());
						cLocation.setLongitude(location.getLongitude());
						float dist = mLocation.distanceTo(cLocation);
						if (mClosestMarkerDist < 0.0 || dist < mClosestMarkerDist) {
							mClosestMarkerDist = dist;
							mClosestMarker = marker;
						}
					}
				} catch (Exception e){
					displayExceptionMessage(e);
				}
			}
			else {
				// Filtered markers stay on the map but are fully transparent and open no info
				// window.
				marker.setInfoWindow(null); // set empty infoWindow
				marker.setAlpha(0.f);
			}
		}

		@Override public void onFeature(Overlay overlay, KmlFeature kmlFeature) {
			KmlFolder nation = (KmlFolder)kmlFeature;

			// get region places from folder
			ArrayList<KmlFeature> regionPlaces = nation.mItems;
			for (int i = 0; i < nation.mItems.size(); i++) {
				KmlFeature polygon = regionPlaces.get(i);

				if (Version.isJsonVer) {
					String title = polygon.getExtendedData("title");
					String descr = polygon.getExtendedData("description");
					String stroke = polygon.getExtendedData("stroke");
					String cIdent = polygon.getExtendedData("url");
					KmlGeometry polygonGeometry = ((KmlPlacemark) polygon).mGeometry;
				}
			}
				}

	}


	private ArrayList<Country> mCountries;
	void chooseLang(){
		// Rebuilt on every call; the adapter and the click handler both read this list.
		mCountries = new ArrayList<Country>();
		Resources res = getResources();
		for (int i=0; i<langLocales.size(); i++) {
			final String loc = langLocales.get(i);
			Locale lp = new Locale("", loc);
			// The country name comes from a locale with only a region code, in the device
			// language, and its first letter is capitalised.
			String cc = lp.getDisplayCountry();
			cc = Character.toString(cc.charAt(0)).toUpperCase()+cc.substring(1,cc.length());
			// getIdentifier returns 0 when no flag drawable matches "lang_" plus the code.
			int resID = res.getIdentifier("lang_"+loc , "drawable", getPackageName());
			mCountries.add(new Country(loc, cc , resID));
		}

		// sort countries A-Z
		Collections.sort(mCountries, new Comparator<Country>() {
			public int compare(Country country1, Country country2) {
				return country1.text.compareTo(country2.text);
			}
		});

		// prepend global flag
		int resID = res.getIdentifier("lang_13" , "drawable", getPackageName());
		// Added after sorting, so the global entry is always first whatever its label sorts as.
		mCountries.add(0, new Country("13", getString(R.string.global), resID));
		ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(this, R.layout.lang_row, R.id.lang_text, mCountries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView textViewItem = view.findViewById(R.id.lang_text);
				Drawable flagIcon = ContextCompat.getDrawable(MapActivity.this, mCountries.get(position).icon);
				ImageView imgViewItem = view.findViewById(R.id.lang_img);

				imgViewItem.setImageDrawable(flagIcon);

				return view;
			}
		};

		android.app.AlertDialog langDialog = new android.app.AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
			.setTitle(getString(R.string.choose_country))
			.setAdapter(adapter,
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int item) {
						String selectedCountry = mCountries.get(item).code;

						// The comparison ignores case; picking the current country does nothing,
						// while any other choice reloads the news and updates the flag.
						if (!selectedCountry.equalsIgnoreCase(Version.getCountry())) {
							Version.changeCountry(selectedCountry);
							mNews.readNews();
							setFlag();
						}

					}
				}
			)
			.show();

		// Looks up the platform title view by name and recolours it; a 0 id means it was not
		// found, and the title is left as is.
		int textViewId = langDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
		if (textViewId != 0) {
			TextView tv = langDialog.findViewById(textViewId);
			tv.setTextColor(getResources().getColor(R.color.yellow));
		}
	}
	public static class Country {
		public final String code;
		public final String text;
		public final int icon;

		public Country(String code, String text, Integer icon) {
			this.code = code;
			this.text = text;
			this.icon = icon;
		}

		/**
		 * ArrayAdapter displays items through toString, so the list shows the country name.
		 */
		public String toString() {
			return text;
		}
	}

	void setFlag() {
		// Loads the asset only while the list is empty; if reading or parsing fails the list stays
		// empty and the load is tried again on the next call.
		if(langLocales.size()==0) {
			try {
				InputStream is = getAssets().open("countries.dat");
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				String json = new String(buffer, "UTF-8");
				JSONObject jObject = new JSONObject(json);

				Iterator<String> iterate = jObject.keys();
				while (iterate.hasNext()) {
					String key = iterate.next();
					// Skips the "global" key and the three listed codes, so they never show up in
					// the country dialog.
					if (!key.equalsIgnoreCase("global")) {
						if (!key.equalsIgnoreCase("ko") && !key.equalsIgnoreCase("zh") && !key.equalsIgnoreCase("uk"))
							langLocales.add(key);
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Resources res = getResources();
		final String loc = "lang_"+Version.getCountry();
		final String pref = Version.getCountry();
		// The flag is only changed for a listed country or the global code "13" that chooseLang
		// gives its first entry.
		if (langLocales.contains(pref) || pref.equalsIgnoreCase("13")) {
			int resID = res.getIdentifier(loc , "drawable", getPackageName());

			Drawable resImg = res.getDrawable(resID);
			ImageView i= findViewById(R.id.lang_news);
			i.setImageDrawable(resImg);
		}
	}

	public void displayExceptionMessage(Exception exception) {
		// Records the exception as a non-fatal report instead of crashing.
		Crashlytics.logException(exception);
	}

	@Override
	public void finish() {
		// Until the exit is approved, finish() only opens a dialog, and superFinish does the real
		// closing. The rating dialog replaces the exit dialog from the fourth launch on, while the
		// app is unrated and a store is enabled.
		Boolean rate = Version.isGooglePlayEnabled(this)||Version.isAmazonEnabled(this);
		if (!Version.approvedExit) {
			Boolean appRated = Version.getPrefBool(this, "app_was_rated");
			if (rate && !appRated && openedTimes>3) { // show rate box at few interval
				showRatingDialog();
			} else {
				showConfirmDialog();
			}
		}
		else {
			superFinish();
		}
	}

	private void showConfirmDialog(){
		CustomDialog2 exit = new CustomDialog2(CustomDialog2.DialogType.EXIT);
		exit.showDialog(this);
	}

	private void showRatingDialog(){
		// Five stars with three preselected; the button callbacks come back through the
		// RatingDialogListener methods below.
		new AppRatingDialog.Builder()
			.setPositiveButtonText(R.string.shared_string_send)
			.setNegativeButtonText(R.string.dialog_cancel)
			.setNeutralButtonText(R.string.shared_string_exit)
			.setNumberOfStars(5)
			.setDefaultRating(3)
			.setTitle(R.string.rate_this_app)
			.setDescription(getRateDescr())
			.setDefaultComment(" ")

			.setStarColor(R.color.starColor)
			.setNoteDescriptionTextColor(R.color.noteDescriptionTextColor)
			.setTitleTextColor(R.color.titleTextColor)
			.setDescriptionTextColor(R.color.colorPrimary)
			.setHintTextColor(R.color.hintTextColor)
			.setCommentTextColor(R.color.commentTextColor)
			.setCommentBackgroundColor(R.color.colorPrimary)
			.setWindowAnimation(R.style.MyDialogFadeAnimation)
			.setNoteDescriptions(Arrays.asList(
					getString(R.string.new_rating_1),
					getString(R.string.new_rating_2),
					getString(R.string.new_rating_3),
					getString(R.string.new_rating_4),
					getString(R.string.new_rating_5)
			))
			.create(this)
			.show();
	}

	// override functions
	@Override
	public void onNegativeButtonClicked() {
	}

	@Override
	public void onNeutralButtonClicked() {
		// The neutral button closes the app without rating, through the real exit path.
		superFinish();
	} // Neutral button: cancel rating exit app

	@Override
	public void onPositiveButtonClicked(int rate, String comment) {
		// Four or five stars open the store listing; lower ratings start a feedback email carrying
		// the star count, a star symbol and the comment.
		if (rate>=4) {

			launchMarket();
			if (Version.hasRatingUrl(this))
				Toast.makeText( this, getRateDescr(), Toast.LENGTH_LONG).show();

		}
		else // open email to report problems
			sendFeedback(String.valueOf(rate)+"\u2b50"+"\n"+comment);
		// Set for every rating, so later exits go straight to the confirm dialog.
		Version.setPrefBool(this, "app_was_rated", true); // if user rated don't show again
	}
	String getRateDescr(){
		return getString(R.string.rate_this_app_long);
	}

	private void launchMarket(){
		Version.go2market(this, false);
	}

	public void sendFeedback(String comment){ // rating<=3
		Version.sendEmail(this, comment);
	}

	public void superFinish(){
		// Set first so the marker loop in addMarkers and kmlTask.onPostExecute stop, and so any
		// later finish() call goes straight to the real close.
		Version.approvedExit = true;

		// With a web map, or before any task has started, mKmlTask or mapView is null. The
		// exception skips the rest of this cleanup, and finishing continues.
		try {
			// release map resources
			mKmlTask.cancel(true);
			mapView.onPause();
			mapView.removeAllViewsInLayout();
			mapView.removeAllViews();
			mapView.invalidate();
			mapView.onDetach();
			mapView = null;
		}catch (Exception e){

		}

		// Meant to kill all running threads, but Thread.stop is unsupported and throws, so none is stopped.
		Thread[] threadArray = new Thread[Thread.activeCount()];
		Thread.enumerate(threadArray);
		for (Thread t : threadArray) {
			try
			{
				t.stop();
			}catch (Exception e){}
		}
		// Both calls finish every activity in this task; super.finish then bypasses the overridden
		// finish() and its dialogs.
		ActivityCompat.finishAffinity(this);

		finishAffinity();

		super.finish();
	}

}
