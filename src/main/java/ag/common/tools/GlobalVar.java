/*
 * Keeps one shared object, created on first call to GlobalVars, that holds the application, its
 * default SharedPreferences and the display sizes and scale read by setActivity, beside static
 * helpers for masking text, sorting key events, formatting ratings and picking plural word forms.
 * Every preference accessor first tries the stored prefs, then builds them from app, and returns
 * its default (or the given value) when neither exists. scaleVal reads defScale, which stays 1
 * until setActivity runs. Alerts and other actions go to WinTools.getActivity().callMain and are
 * dropped when no activity is available.
 */
package ag.common.tools;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.FailOver;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.common.models.JObject;
import ag.common.wrapper.FirebaseWrapper;
import ag.common.wrapper.SentryWrapper;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GlobalVar {
	private static final String TAG = "GlobalVar";

	private      static GlobalVar                       self;
	private a24hApplication app;

	/**
	 * Empty until the first setActivity copies it from R.string.application_type; later calls
	 * leave it as is.
	 */
	private static String applicationType = "";
	public static String getApplicationType() {
		return applicationType;
	}


	/**
	 * widthSize and heightSize hold the display's real size through getPoint, while width and
	 * height come from getMetrics, which can be smaller.
	 */
	protected static int widthSize;
	protected static int heightSize;
	protected int 	width = 0;
	protected int 	height = 0;
	protected DisplayMetrics metrics;

	private SharedPreferences prefs;

	/**
	 * Density times ten, rounded: a density of 1.5 gives 15.
	 */
	private static long currentScale;

	/**
	 * Built on first use by decline and rebuilt by updateLocale.
	 */
	private static Map<String, String[]> declineMap;

	public static long getCurrentScale() {
		return currentScale;
	}

	public static GlobalVar GlobalVars() {
		if(self == null) self = new GlobalVar();
		return self;
	}

	/**
	 * Upper-cases only the first character, and only when the value has at least two characters:
	 * "a" and null come back unchanged.
	 */
	public static String showValue(String value){
		if( value != null && value.length() > 1)
			value = value.substring(0,1).toUpperCase() + value.substring(1);

		return value;
	}

	/**
	 * Each replaceItem in text takes the next mask character, other characters are copied, and
	 * placeholders left over once the mask runs out are dropped. For text "(xxx)", mask "12" and
	 * 'x': "(" then "1", "2", the third x is dropped, then ")" gives "(12)". A null mask gives "";
	 * text must be non-null when the mask is set.
	 */
	public static String maskedText(String text, String mask, char replaceItem ) {
		StringBuilder result = new StringBuilder();
		int j = 0;
		if(mask != null)
		for (int i=0; i< text.length();  i++) {
			if(text.charAt(i)==replaceItem){
				// placeholders beyond the end of the mask are dropped
				if (mask.length() > j) {
					result.append(mask.charAt(j));
					j++;
				}
			}
			else {
				result.append(text.charAt(i));

			}
		}

		return result.toString();
	}

	public static String maskedText2( String number,  String mask){
		return maskedText2(number, mask, '0' );
	}

	/**
	 * Same as maskedText, except the first placeholder past the end of the mask ends the output,
	 * so the literals after it are lost: "(000)" with mask "12" gives "(12".
	 */
	public static String maskedText2( String number,  String mask, char def){
		StringBuilder result = new StringBuilder();
		int j = 0;
		if(mask != null)
			for (int i=0; i< number.length();  i++) {

				if(number.charAt(i)==def){
					if(mask.length() > j) {

						result.append(mask.charAt(j));
						j++;
					}
					else {
						break;
					}
				}
				else {
					result.append( number.charAt(i) );

				}
			}
		return result.toString();
	}

	public static boolean isBack(KeyEvent keyEvent){
		return 	keyEvent.getKeyCode() ==  KeyEvent.KEYCODE_BACK ||
				keyEvent.getKeyCode() ==  KeyEvent.KEYCODE_ESCAPE ||
				false;
	}

	public static boolean isEnter(KeyEvent keyEvent) {
		return 	keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
				keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
				keyEvent.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER ||
				false;
	}

	public a24hApplication app(){ return  app; }
	/**
	 * Stores app and builds prefs from it; linkage errors are only printed, so prefs may stay null
	 * and be rebuilt from app later.
	 */
	public        void   setApp(a24hApplication app){
		try {
			this.app = app;
			prefs = PreferenceManager.getDefaultSharedPreferences( app );
		}
		catch ( NoSuchMethodError | NoSuchFieldError |NoClassDefFoundError err ) {
			err.printStackTrace();
		}
	}

	/**
	 * Sets only prefs, so app() stays null after this overload alone.
	 */
	public void setApp(Application application){
		try {
			prefs = PreferenceManager.getDefaultSharedPreferences( application );
		}
		catch ( NoSuchMethodError | NoSuchFieldError |NoClassDefFoundError err ) {
			err.printStackTrace();
		}
	}

	public static void stat (long code, String desc){
		FirebaseWrapper.stat(code,  desc);
	}

	/**
	 * The key is the current profile's id followed by "_", or "" when no profile is current;
	 * getCategory reads the same key with default 0.
	 */
	public void setCategory(long cat_id){
		setPrefLong(Profiles.current == null ? "" : Profiles.current.id + "_", cat_id);
	}

	public long getCategory() {
		return getPrefLong(Profiles.current == null ? "" : Profiles.current.id + "_", 0);
	}

	public static int getWidthSize() {
		return widthSize;
	}
	public static int getHeightSize() {
		return heightSize;
	}

	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}

	/**
	 * Real display size of the activity WinTools reports as current, or (0,0) when there is none.
	 */
	public static Point getPoint(){
		Point point = new Point();
		Activity activity = WinTools.CurrentActivity();
		if(activity != null) activity.getWindowManager().getDefaultDisplay().getRealSize(point);
		return point;
	}

	public void setActivity(Activity activity)  {
		setActivity(activity, true);
	}

	/**
	 * Factor that scaleVal multiplies by; it is set by setActivity.
	 */
	private static float  defScale = 1;
	/**
	 * Reads the activity's metrics into width, height, currentScale and defScale, and when
	 * use_scale and R.bool.use_scale are both true, rewrites the activity's own display metrics to
	 * a fixed layout.
	 */
	public void setActivity(Activity activity, boolean use_scale)  {
		if (applicationType.isEmpty()) {
			try {
				applicationType = activity.getResources().getString(R.string.application_type);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}

		SentryWrapper.recordBreadcrumb(activity.getClass().getName());
		DisplayMetrics metrics = new DisplayMetrics();

		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		height = metrics.heightPixels;
		width = metrics.widthPixels;
		// Taken from WinTools.CurrentActivity through getPoint, not from the activity argument.
		widthSize =  getPoint().x;
		heightSize = getPoint().y;

		Log.i(TAG, "widthSize: " + widthSize + " heightSize: " + heightSize);

		currentScale = Math.round(metrics.density * 10f);

		Log.i(TAG, "metrics.density:" + metrics.density + " width:" + width + " height:" + height + " scale: " + activity.getResources().getBoolean(R.bool.use_scale) + " dpi: " + metrics.densityDpi );

		// Keeps the real density unless the override below applies.
		defScale = metrics.density;
		if ( use_scale ) {
			Log.i(TAG, "use_scale:" + activity.getResources().getBoolean(R.bool.use_scale));

			if ( activity.getResources().getBoolean( R.bool.use_scale ) ) {
				// A density of at least 1 on a screen taller than 720 pixels gets 1.5, for example
				// density 2 at 1080 pixels; anything else gets 1.
				if ( metrics.density >= 1 && metrics.heightPixels > 720) defScale = 1.5f;
				else defScale = 1;
				Log.i(TAG, "metrics.density:" + metrics.density );

				// force a fixed 1920x1080 layout on the activity's resources
				metrics.density = defScale;
				metrics.scaledDensity = defScale;
				metrics.densityDpi = 240;
				metrics.heightPixels =  1080;
				metrics.widthPixels = 1920;
				metrics.xdpi=254f ;
				metrics.ydpi=254f ;

				// Recomputed from the forced density: 15 for 1.5, 10 for 1. scaledDensity is then
				// set to 1.5 whatever defScale is, so text scaling is fixed.
				currentScale = Math.round(metrics.density * 10f);
				metrics.scaledDensity = 1.5f;
				// Overwrites the metrics held by the activity's resources, so later dimension
				// conversions through them use the fixed values.
				activity.getResources().getDisplayMetrics().setTo(metrics);

				Log.i(TAG, "metrics.density:" + metrics.density );
			}
			else defScale = metrics.density;
		}
	}

	/**
	 * Re-reads the real display size without touching width, height or the scale.
	 */
	public static void updateSize(){
		widthSize =  getPoint().x;
		heightSize = getPoint().y;
		Log.i(TAG, "widthSize: " + widthSize + " heightSize: " + heightSize);
	}

	/**
	 * One decimal in the default locale, then any comma becomes a period, so 4.5 always prints as
	 * "4.5".
	 */
	public static String rating(Double value){
		String val = String.format("%.1f", value);
		return val.replace(",", ".");
	}

	public static String rating(Float value){
		String val = String.format("%.1f", value);
		return val.replace(",", ".");
	}

	private static float scale() {
		return defScale;
	}

	/**
	 * Rounds val times defScale: 10 at 1.5 gives 15.
	 */
	public static int scaleVal( int val ){
		return Math.round(val *  scale());
	}

	/**
	 * Converts dp to pixels with the context's current display metrics, which setActivity may have
	 * overwritten.
	 */
	public static int scaleValMobile( int val ){
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, WinTools.getContext().getResources().getDisplayMetrics()));
	}

	public static int scaleVal( float val ){
		return Math.round(val *  scale());
	}

	public int getPrefInt(String key){
		return getPrefInt(key, 0);
	}

	/**
	 * A ClassCastException (the key holds another type) or an OutOfMemoryError stores def under
	 * the key and returns it.
	 */
	public int getPrefInt(String key, int def){
		try {
			if (app == null && prefs == null) return def;

			if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(app);
			if (prefs == null) return def;

			return prefs.getInt(key, def);
		}
		catch (ClassCastException | OutOfMemoryError err){
			setPrefInt(key, def);
			return def;
		}
	}

	public boolean getPrefBoolean(String key){
		if(prefs == null)	prefs = PreferenceManager.getDefaultSharedPreferences(app);
		if(prefs == null) return false;
		return prefs.getBoolean(key, false);
	}

	/**
	 * True when the key holds a boolean or when no storage is available; false when it is absent
	 * or on a linkage error.
	 */
	public boolean isSetPrefBoolean(String key){
		try {
			if(app == null && prefs == null) return true;

			if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(app);
			if (prefs == null) return true;
			// differing results for both defaults mean the key is not stored
			if (!prefs.getBoolean(key, false) && prefs.getBoolean(key, true)) return false;
			return true;
		}
		catch (NoSuchMethodError | NoSuchFieldError err){
			err.printStackTrace();
			return false;
		}
	}

	public boolean getPrefBoolean(String key, boolean def){
		if(app == null && prefs == null) return def;
		if(prefs == null)	prefs = PreferenceManager.getDefaultSharedPreferences(app);
		if(prefs == null) return def;

		return prefs.getBoolean(key, def);
	}

	/**
	 * apply() updates the in-memory prefs at once, so the read-back returns the new value; the
	 * result is that read-back, defaulting to false.
	 */
	public boolean setPrefBoolean(String key, boolean data){
		try {
			if (app == null && prefs == null) return data;

			if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(app);
			if (prefs == null) return data;

			prefs.edit().putBoolean(key, data).apply();
			Log.i(TAG, "set bool: " + key + " value: " + data);

			return getPrefBoolean(key);
		}
		catch (NoSuchMethodError err){
			err.printStackTrace();
			return data;
		}
	}

	/**
	 * Logs only for "stream_type". Needs app to store: after setApp(Application) alone, data is
	 * returned without being saved.
	 */
	public int setPrefInt(String key, int data){
		if(app == null && prefs == null) return data;

		if("stream_type".equals(key))
			Log.i(TAG, "set Int:" + key + " value:" + data);

		if(app == null) return data;
		if(prefs == null)	prefs = PreferenceManager.getDefaultSharedPreferences(app);
		if(prefs == null) return data;

		prefs.edit().putInt(key, data).apply();
		return getPrefInt(key);
	}

	/**
	 * The read-back value is discarded.
	 */
	public void  setPrefLong(String key, long data){
		if(app == null && prefs == null) return;

		Log.i(TAG, "set Long: " + key +" value:" + data);

		if(prefs == null)	prefs = PreferenceManager.getDefaultSharedPreferences(app);
		if(prefs == null) return;

		prefs.edit().putLong(key, data).apply();
		getPrefLong(key, 0);
	}

	/**
	 * A value of another type returns def without being rewritten, unlike getPrefInt.
	 */
	public long getPrefLong(String key, long def){
		try {
			if (app == null && prefs == null) return def;
			if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(app);
			if (prefs == null) return def;

			return prefs.getLong(key, def);
		}
		catch (ClassCastException err) {
			err.printStackTrace();
			return def;
		}
	}

	/**
	 * Null when no storage is available, "" when the key is missing or a linkage error occurs.
	 */
	public String getPrefStr(String key){
		try {
			if (app == null && prefs == null) return null;
			if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(app);
			if (prefs == null) return null;

			return prefs.getString(key, "");
		}
		catch (NoSuchMethodError |NoSuchFieldError | NoClassDefFoundError err){
			err.printStackTrace();
			return "";
		}
	}

	public String getPrefStr(String key, String def){
		if(app == null && prefs == null) return def;
		if(prefs == null)	prefs = PreferenceManager.getDefaultSharedPreferences(app);
		if(prefs == null) return def;

		return prefs.getString(key, def);
	}

	/**
	 * Returns what was read back, or on a linkage error whatever is stored already.
	 */
	public String setPrefStr(String key, String data){
		try {
			if (app == null && prefs == null) return data;
			if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(app);
			if (prefs == null) return data;
			prefs.edit().putString(key, data).apply();
			Log.i(TAG, "save " + key + ": " + data);
			return getPrefStr(key);
		}
		catch (NoSuchMethodError e){
			e.printStackTrace();
			return getPrefStr(key);
		}
		catch (NoSuchFieldError e){
			e.printStackTrace();
			return getPrefStr(key);

		}
	}

	/**
	 * Removes every key of the default preferences file and writes at once with commit().
	 */
	public void clear() {
		if(app == null && prefs == null) return;

		if(prefs == null)	prefs = PreferenceManager.getDefaultSharedPreferences(app);
		if(prefs == null) return;

		prefs.edit().clear().commit();
		Log.i(TAG, "save  clear");

	}

	/**
	 * Parses the string stored under "stream_list", which is "" when it is absent.
	 */
	public VideoMods videoMode(){
		return VideoMods.fromString( getPrefStr("stream_list" ));
	}
	public void info(Message msg, long id) {
		if(WinTools.getContext().getResources().getBoolean(R.bool.show_all_error) ) {
			action("showAlertInfo", id, msg);
		}
	}
	/**
	 * Shown only for a non-empty error message, when no failover is active and
	 * R.bool.show_all_error is true.
	 */
	public void error(Message msg, long id) {
			if( msg != null &&  msg.error != null && msg.error.message != null && !msg.error.message.isEmpty()) {
				Log.i(TAG, "error:" + msg.error.message);
				if(!FailOver.isFailOver && WinTools.getContext().getResources().getBoolean(R.bool.show_all_error) ) {
					action("showAlertError", id, msg);

				}
			}
	}
	public void hideError(long id) {
		action("hideAlertError", id, null);
	}

	/**
	 * Dropped without notice when WinTools has no activity.
	 */
	public void action(String fun, long pageId, JObject json){
		if(WinTools.getActivity() != null) WinTools.getActivity().callMain(fun, pageId, json);

	}
	public void action(String fun, long pageId){
		if(WinTools.getActivity() != null) WinTools.getActivity().callMain(fun, pageId, null);
	}

	public void runAction(String fun, long pageId){
		runAction(fun, pageId, null);
	}

	public void runAction(String fun, long pageId, JObject json){
		Log.i(TAG, "runAction: " + WinTools.getActivity());
		if(WinTools.getActivity() != null) WinTools.getActivity().callMain(fun, pageId, json);
	}


	/**
	 * Reads the plural-form arrays from the current activity's resources into a read-only map;
	 * with no activity it stays empty until updateLocale builds it again. Each array needs at
	 * least three entries for decline.
	 */
	private static Map<String, String[]> initializeMap() {
		//используем HashMap, хотя можно и любой другой Map
		Log.i(TAG, "initializeMap");
		Map<String, String[]> map = new HashMap<>();
		Activity context =  WinTools.CurrentActivity();
		if(context != null) {
			Resources resources = context.getResources();
			if (resources != null) {
				map.put("series", resources.getStringArray(R.array.series));
				map.put("hour", resources.getStringArray(R.array.hour));
				map.put("days", resources.getStringArray(R.array.days));
				map.put("months", resources.getStringArray(R.array.months));
				map.put("seasons", resources.getStringArray(R.array.seasons));
				map.put("years", resources.getStringArray(R.array.years));
				map.put("seria", resources.getStringArray(R.array.seria));
				map.put("channel", resources.getStringArray(R.array.channels));
				map.put("sec", resources.getStringArray(R.array.sec));
				map.put("sec2", resources.getStringArray(R.array.sec2));
				map.put("min", resources.getStringArray(R.array.min));
				map.put("min2", resources.getStringArray(R.array.min2));
				map.put("min4", resources.getStringArray(R.array.min4));
				map.put("tvchannels", resources.getStringArray(R.array.tvchannels));
				map.put("rub", resources.getStringArray(R.array.rub));
			}
		}
		return Collections.unmodifiableMap(map);
	}

	/**
	 * Rebuilds the forms in the new locale and calls TimeFunc.clear after the application's
	 * updateLocale.
	 */
	public static void updateLocale(){
		if(GlobalVars().app() != null ) GlobalVars().app().updateLocale();
		declineMap = initializeMap();
		TimeFunc.clear();
	}

	/**
	 * Returns the number, a non-breaking space and the form for its last digits, or just the
	 * number when the key is unknown. Trace: 21 gives 1 and dec[0]; 3 gives dec[1]; 112 becomes 12
	 * and gives dec[2]; 11 also gives dec[2]; negatives reach the default.
	 */
	public static String decline(long num, String key) {
		String res;
		if(declineMap == null) declineMap = initializeMap();
		// Built before num is reduced, so the full number is printed.
		String hight_txt = num +  "\u00A0";
		String[] dec = declineMap.get(key);
		if(dec == null) return  String.valueOf(num);

		while (num >= 100) num = num % 100;


		// pick singular, few or many form by the last digits
		if (num > 20) num = num % 10;
		switch((int)num) {
			case 1:  	res = hight_txt + dec[0];
				break;
			case 2: case 3: case 4:
				res = hight_txt + dec[1];
				break;
			default: res = hight_txt + dec[2];
		}
		return  res;

	}

}
