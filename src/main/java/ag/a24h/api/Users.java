/*
 * Models the signed-in user, the provider and the network configuration, and wraps the users/self
 * REST endpoints that load and change them. Each request method builds a path array and a
 * parameter map, hands them to DataSource with an anonymous LoaderAll, parses the JSON reply with
 * Gson in onLoad and passes the object, or an error code, to the caller's loader. The static
 * fields user, network, cards and payForms hold shared state that these callbacks overwrite, and
 * most static helpers read it. network() should finish before the language helpers run, because
 * they read the static network and the GlobalVar string preferences that initLanguages seeds.
 * Billing and DataMain supply the subscription and purchase lists that the status and debt
 * calculations read.
 */
package ag.a24h.api;

import ag.a24h.R;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContentContent;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.system.Favorite;
import ag.a24h.api.models.system.ImageScale;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.a24h.api.v3.UsersChannel;
import ag.a24h.api.v3.tools.ContentManger;
import ag.a24h.api.widget.ParentalDialogue;
import ag.a24h.tools.Constants;
import ag.a24h.tools.DataMain;
import ag.common.data.DataLongObject;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.wrapper.FirebaseWrapper;
import ag.common.wrapper.FixProviderWrapper;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.os.Build;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.GenericSignatureFormatError;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class Users extends DataObject {
  static private final String TAG = "Users";

  /**
   * One of the four conditions in isAllowGuest. It starts true, so guest access depends on the
   * server and resources until setGlobalAllowGuest(false) is called, and after that isAllowGuest
   * is false unless allow_test_guest is set.
   */
  public static boolean globalAllowGuest = true;

  public static void setGlobalAllowGuest(boolean globalAllowGuest) {
    Users.globalAllowGuest = globalAllowGuest;
  }

  /**
   * Network configuration parsed from users/self/network. network() stores the result in the
   * static Users.network and stamps loadTime, and the static helpers below read that shared
   * instance rather than a passed one.
   */
  static public class Network extends DataObject {
    @SerializedName("agreement")
    public String agreement;
    @SerializedName("city")
    public String city;
    @SerializedName("country")
    public String country;
    @SerializedName("currency")
    public Currency currency;
    @SerializedName("default")
    public Default defaultSettings;
    @SerializedName("is_guest_allowed")
    public boolean is_guest_allowed;
    @SerializedName("is_registration_allowed")
    public boolean is_registration_allowed;
    @SerializedName("privacy")
    public String privacy;

    /**
     * Maps list names to language arrays. This class reads only the "available", "audio" and
     * "subtitle" keys, and any other key is kept but ignored here.
     */
    @SerializedName("languages")
    public HashMap<String, Language[]> languages;

    @SerializedName("net")
    public String net;
    @SerializedName("remote")
    public String remote;

    @SerializedName("promo_days")
    public int promo_days;

    @SerializedName("provider")
    public Provider provider;

    @SerializedName("wamp")
    public WAMP wamp;
    @SerializedName("timestamp")
    public long timestamp;
    @SerializedName("static_url")
    public String static_url;
    @SerializedName("media_url")
    public String media_url;
    @SerializedName("speedtest_url")
    public String speedTestUrl;
    @SerializedName("terms")
    public String terms;
    @SerializedName("timezone")
    public String timezone;
    @SerializedName("login_background")
    public LoginBackgrounds loginBackgrounds;

    /**
     * Has no SerializedName. network() sets it to System.currentTimeMillis() right after parsing,
     * so it records when this configuration arrived on the device.
     */
    public long loadTime;



    /**
     * Fallback values from the network level. support() uses its support phone and email when the
     * provider has none.
     */
    static public class Default {
      @SerializedName("support")
      public Support support;

      @SerializedName("login")
      public Login login;

      @SerializedName("logo")
      public String logo;

      /**
       * The empty-string initializers apply when a key is missing from the JSON, because Gson
       * builds this class through its no-argument constructor. An explicit null in the JSON still
       * overwrites them with null.
       */
      public static class Support {
        @SerializedName("url")
        public String url = "";
        @SerializedName("phone")
        public String phone = "";
        @SerializedName("email")
        public String email = "";
      }
    }

    /**
     * Image and video sources for the login screen. Reached through the static loginBackgrounds()
     * helper.
     */
    public class LoginBackgrounds extends DataObject {
      @SerializedName("image")
      public ImageScale imageScale;

      @SerializedName("tv_video")
      public String tvVideo;

      @SerializedName("mobile_video")
      public String mobileVideo;
    }

    public static class WAMP extends DataObject {
      @SerializedName("router")
      public String router;
      @SerializedName("realm")
      public String realm;
    }

    /**
     * True only when the network is loaded, it has a provider, and that provider's auto_auth
     * string is non-null and non-empty. An empty string counts as off.
     */
    public static boolean isAutoAuth() {
      return network != null && network.provider != null
              && network.provider.autoAuth != null
              && !network.provider.autoAuth.isEmpty();
    }

    /**
     * Chooses one contact string. It prefers the logged-in user's provider and falls back to the
     * network's provider, tries the phone before the email, and turns to defaultSettings for
     * whatever the provider lacks. The result is "" when the network is not loaded.
     */
    public static String support() {
      String text = "";
      if (network != null) {
        Users.Provider provider;
        // Once a user is loaded, its provider wins even when it is null, and that null sends
        // control to the defaultSettings-only branch below.
        if (user == null) provider = network.provider; else provider = user.provider;
        if (provider != null) {
          // The provider branch reads provider.landing.support directly, so it expects landing and
          // support in the payload. An empty provider phone hands the choice to the default phone.
          if (provider.landing.support.phone != null && !provider.landing.support.phone.isEmpty()) text = provider.landing.support.phone;
          else if (network.defaultSettings != null) text = network.defaultSettings.support.phone;
          // The email is consulted only when no phone was found. Example: provider phone "" with
          // no defaultSettings leaves text as "", so the provider email is used next.
          if (text.isEmpty()) {
            if (provider.landing.support.email != null) text = provider.landing.support.email;
            else if (network.defaultSettings != null) text = network.defaultSettings.support.email;
          }
        } else if (network.defaultSettings != null) {
          // Used when neither the user nor the network has a provider: the default phone first,
          // then the default email.
          if (network.defaultSettings.support.phone != null && !network.defaultSettings.support.phone.isEmpty()) text = network.defaultSettings.support.phone;
          if (text.isEmpty() && network.defaultSettings.support.email != null) text = network.defaultSettings.support.email;
        }
      }
      Log.i(TAG, "support: " + text);
      return text;
    }

    public static Users.Network.LoginBackgrounds loginBackgrounds() {
      if (network != null && network.loginBackgrounds != null) return network.loginBackgrounds;
      return null;
    }

    public HashMap<String, Language[]> getLanguages() {
      return languages;
    }

    /**
     * Returns the "available" array. The result is null when the map itself is missing and also
     * when the map lacks that key.
     */
    public
    Language[] getAvailableLanguages() {
      if (languages != null) {
        Language[] list = languages.get("available");
        Log.i(TAG, "availableLanguages: " + (list == null ? 0 : list.length));
        return list;
      }
      return null;
    }

    /**
     * Counts the available languages whose use_interface flag is set. Example: three available
     * languages with two marked for the interface gives 2.
     */
    public long interfaceLanguages() {
      long co = 0;
      if (languages != null) {
        Language [] list  = languages.get("available");
        for (Language item : list) if (item.use_interface) co++;
      }
      return co;
    }

    /**
     * Moves the stored interface-language preference one step forward through the available list,
     * wrapping to the start. It then returns the display name of the resulting language through
     * availableLanguages(). An unknown stored key resets the preference to the first entry.
     */
    public static String nextAvailableLanguages() {
      final Language[] available = network.getAvailableLanguages();

      if (available == null) return "";
      if (available.length == 0) return "";

      // With nothing stored, the first available key is the default, so the first call moves from
      // entry 0 to entry 1.
      String lang = GlobalVar.GlobalVars().getPrefStr(PREF_AVAILABLE_LANGUAGES, available[0].key);
      int position = 0;
      boolean find = false;
      for (Language item : available) {
        if (item.key.equals(lang)) {
          position++;
          // position is one past the matched index, and the modulo wraps to the start. Example:
          // keys ru, en, uk with uk stored gives position = 3, and 3 % 3 = 0 picks ru.
          lang = available[position % available.length].key;
          find = true;
          Log.i(TAG, "nextLang: language:" + lang + " z:" + position);
          break;
        }
        position++;
      }

      // When the loop finds no match the stored key is unknown, so the preference restarts at the
      // first language.
      if (find) GlobalVar.GlobalVars().setPrefStr(PREF_AVAILABLE_LANGUAGES, lang);
      else GlobalVar.GlobalVars().setPrefStr(PREF_AVAILABLE_LANGUAGES, available[0].key);

      return availableLanguages();
    }

    /**
     * Moves the audio preference for track number track to the entry before the stored key. The
     * loop keeps the key seen just before the match. Because previous starts as the last key, a
     * match on the first entry wraps to the end. Example with keys a, b, c: stored c gives b,
     * stored a gives c, and a key not in the list also ends on c. Like the other cycle helpers it
     * returns availableLanguages(), the interface language name.
     */
    public static String nextAvailableAudioLanguages(int track) {
      if (network.getAudioLanguages().length == 0) return "";

      String lang = GlobalVar.GlobalVars().getPrefStr(PREF_AUDIO_TRACK + track, network.getAudioLanguages()[0].key);

      // A stored empty string stops the cycle, so the preference stays empty and nothing is
      // written.
      if (lang.isEmpty()) return "";

      String previous = network.getAudioLanguages()[network.getAudioLanguages().length - 1].key;
      for (Language item : network.getAudioLanguages()) {
        if (item.key.equals(lang)) break;
        previous = item.key;
      }

      lang = previous;
      GlobalVar.GlobalVars().setPrefStr(PREF_AUDIO_TRACK + track, lang);

      return availableLanguages();
    }

    /**
     * Same backward step as the audio helper, applied to the subtitle preference for track number
     * track. There is no check for an empty stored value here.
     */
    public static String nextAvailableSubTileLanguages(int track) {
      Language[] available = network.getSubtitleLanguages();

      if (available.length == 0) return "";

      String lang = GlobalVar.GlobalVars().getPrefStr(PREF_SUB_TILE_TRACK + track, available[0].key);
      String previous = available[available.length - 1].key;
      for (Language item : available) {
        if (item.key.equals(lang)) break;
        previous = item.key;
      }

      lang = previous;
      GlobalVar.GlobalVars().setPrefStr(PREF_SUB_TILE_TRACK + track, lang);

      return availableLanguages();
    }

    /**
     * Resolves the current interface Language. The default key is the device locale when it
     * matches an available language marked use_interface, and otherwise the first available key.
     * The stored preference is then read with that default and matched against the available keys.
     * All keys pass through PropertyWrapper.key2Lang before comparing, and the first available
     * entry is returned when nothing matches.
     */
    public static Language availableLanguage() {
      if (network == null) return null;

      Language[] available = network.getAvailableLanguages();
      if (available.length == 0) return null;

      String ikey = PropertyWrapper.key2Lang(Locale.getDefault().getISO3Language());
      Log.i(TAG, "locale getDefault: " + ikey);
      boolean notFind = true;
      // Only languages marked use_interface can make the device locale the default. A locale that
      // matches only an audio-only entry falls through to the first key.
      for (Language item : available) if (item.use_interface) {
        String itemKey = PropertyWrapper.key2Lang(item.key);
        Log.i(TAG, "locale ikey: '" + itemKey + "' = '" + ikey + "'");
        if (ikey.equals(itemKey)) {
          notFind = false;
          break;
        }
      }
      if (notFind) {
        ikey = PropertyWrapper.key2Lang(available[0].key);
      }
      Log.i(TAG, "def key: " + ikey + " notFind: " + notFind);
      // A stored preference always wins over the locale-derived default. The locale matters only
      // while the preference is unset.
      String lang = PropertyWrapper.key2Lang(GlobalVar.GlobalVars().getPrefStr(PREF_AVAILABLE_LANGUAGES, ikey));
      Log.i(TAG, "availableLanguage: " + lang);


      for (Language item : available) {
        String itemKey = PropertyWrapper.key2Lang(item.key);
        String itemLang = PropertyWrapper.key2Lang(itemKey);
        if (itemLang.equals(lang)) return item;
      }

      return available[0];
    }

    /**
     * Display name of the resolved interface language, or "" when the network or the language is
     * missing.
     */
    public static String availableLanguages() {
      if (network == null) return "";
      Language language = availableLanguage();
      if (language == null) return "";
      return language.getName();
    }


    /**
     * Key of the resolved interface language. initLanguages stores it when no preference could be
     * chosen otherwise.
     */
    public static String availableLanguagesCode() {
      if (network == null) return "";
      Language language = availableLanguage();
      if (language == null) return "";
      return language.key;
    }

    /**
     * track is the full preference key, for example PREF_AUDIO_TRACK + 1. A stored key that is
     * still among the audio languages is returned, and a missing or stale one falls back to the
     * first audio key.
     */
    public static String availableAudio(String track) {
      if (network == null) return "";
      Language[] languages = network.getAudioLanguages();
      if (languages.length == 0) return "";
      String key = GlobalVar.GlobalVars().getPrefStr(track, languages[0].key);

      for (Language language : languages)
        if (language.key.equals(key)) return key;

      return languages[0].key;
    }

    /**
     * Subtitle counterpart of availableAudio. track is again the full preference key, and a stale
     * stored key falls back to the first subtitle key.
     */
    public static String availableSubTile(String track) {
      if (network == null) return "";
      Language[] languages = network.getSubtitleLanguages();
      if (languages.length == 0) return "";
      String key = GlobalVar.GlobalVars().getPrefStr(track, languages[0].key);

      for (Language language : languages)
        if (language.key.equals(key)) return key;

      return languages[0].key;
    }

    /**
     * Returns an empty array only when the whole map is null. A map without a "subtitle" key
     * yields null.
     */
    public Language[] getSubtitleLanguages() {
      return languages == null ? new Language[0] : languages.get("subtitle");
    }

    /**
     * Sorts the server's "audio" array in place by priority on every call, so callers get the same
     * array object that is kept in the map. Without a map it returns a new empty array.
     */
    public Language[] getAudioLanguages() {
      if (languages != null) {
        Language[] audio = languages.get("audio");
        if (audio != null)
          Arrays.sort(audio, (a, b) -> ((a.priority < b.priority) ? 1 : 0));

        return audio;
      }
      return new Language[0];
    }

    /**
     * Runs only when the use_language_interface resource is true. It sorts the language lists,
     * picks the interface language and writes it to both preference keys, seeds per-track audio
     * and subtitle preferences, and finally applies the locale. network() calls it after parsing
     * and before notifying its loader, so listeners see the preferences already set.
     */
    protected void initLanguages() {
      if (WinTools.getContext().getResources().getBoolean(R.bool.use_language_interface)) {
        // Map.forEach needs API 24, so on older devices the lists keep the order the server sent.
        if (this.languages != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
          this.languages.forEach((key, list) -> {
            // Ascending priority, so the lowest value comes first and becomes the default for each
            // list.
            Arrays.sort(list, (a, b) -> a.priority - b.priority);
          });

        Language[] available = getAvailableLanguages();
        if (available != null && available.length > 0) {
          // langNotSet starts from the use_system_locale flag. When that flag is true the stored
          // preference is skipped and the locale-based fallback below decides.
          boolean langNotSet = WinTools.getContext().getResources().getBoolean(R.bool.use_system_locale);
          if (!langNotSet) {
            String lang = GlobalVar.GlobalVars().getPrefStr(PREF_AVAILABLE_LANGUAGES);
            Log.i(TAG, "initLanguages: " + lang);
            // With no stored choice, the first language marked use_interface becomes both the
            // interface and the available-language preference. If none is marked, langNotSet stays
            // true.
            if (lang == null || lang.isEmpty()) {
              langNotSet = true;
              for (Language item : getAvailableLanguages()) {
                if (item.use_interface) {
                  GlobalVar.GlobalVars().setPrefStr(PREF_LANGUAGE_INTERFACE, PropertyWrapper.key2Lang(item.key));
                  GlobalVar.GlobalVars().setPrefStr(PREF_AVAILABLE_LANGUAGES, PropertyWrapper.key2Lang(item.key));
                  Log.i(TAG, "initLanguages > language.key: " + PropertyWrapper.key2Lang(item.key));
                  PropertyWrapper.setLocale(GlobalVar.GlobalVars().getPrefStr(PREF_LANGUAGE_INTERFACE));
                  langNotSet = false;
                  break;
                }
              }
            } else {
              GlobalVar.GlobalVars().setPrefStr(PREF_LANGUAGE_INTERFACE, lang);
              PropertyWrapper.setLocale(lang);
            }
          }


          // Reached when the system locale is requested or no interface-capable language exists.
          // availableLanguagesCode() then resolves the key from the device locale or the first
          // entry.
          if (langNotSet) {
            String lang = availableLanguagesCode();
            GlobalVar.GlobalVars().setPrefStr(PREF_LANGUAGE_INTERFACE, lang);
            GlobalVar.GlobalVars().setPrefStr(PREF_AVAILABLE_LANGUAGES, lang);
          }
        }

        // Track numbers start at 1, so the keys become language_audio1, language_audio2 and so on.
        // Example: audio keys x, y with nothing stored writes language_audio1=x and
        // language_audio2=y. Values already stored are left untouched.
        int index = 1;
        if (getAudioLanguages() != null && getAudioLanguages().length > 0) index = 1;
        for (Language item : getAudioLanguages()) {
          if (GlobalVar.GlobalVars().getPrefStr(PREF_AUDIO_TRACK + index, "").isEmpty())
            GlobalVar.GlobalVars().setPrefStr(PREF_AUDIO_TRACK + index, item.key);
          index++;
        }


        if (network.getSubtitleLanguages().length > 0) {
          index = 1;
          // Seeds subtitle track preferences the same way, one numbered key per subtitle language,
          // keeping any existing value.
          for (Language item : getSubtitleLanguages()) {
            if (GlobalVar.GlobalVars().getPrefStr(PREF_SUB_TILE_TRACK + index, "").isEmpty())
              GlobalVar.GlobalVars().setPrefStr(PREF_SUB_TILE_TRACK + index, item.key);
            index++;
          }
        }

        // Applies whichever interface language the branches above stored, which is why this call
        // comes last.
        PropertyWrapper.setLocale(GlobalVar.GlobalVars().getPrefStr(PREF_LANGUAGE_INTERFACE));
      }
    }
  }

  /**
   * One element of the request body for subscribe, subscribes and rebill. renew is always true, so
   * every packet is requested with renewal on.
   */
  static class AddPacket extends DataObject {
    @SerializedName("packet_id")
    final long packet_id;
    @SerializedName("renew")
    final boolean renew;

    AddPacket(long id) {
      packet_id = id;
      renew = true;
    }
  }

  public static class Currency extends DataObject{
    @SerializedName("ASCII_NAME")
    public String asciiNAME;
    @SerializedName("ISO_CODE")
    public String isoCode;
    @SerializedName("UTF_NAME")
    public String utfNAME;
    @SerializedName("FORMAT")
    public String format;
  }


  static public class Login {
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
  }

  /**
   * Account balance from users/self/balance. A reply that Gson cannot parse is reported as
   * onError(-1, null), and a null loader is ignored.
   */
  public static class Balance extends DataObject {
    public interface Load extends ResponseObject.LoaderResult {
      void onLoad(Balance balance);
    }

    @SerializedName("balance")
    public float balance;

    public static void load(Load loader) {
      DataSource.call(new String[]{"users", "self", "balance"}, new ResponseObject.LoaderAll() {
        @Override
        public void onLoad(String response) {
          try {
            Balance balance = new Gson().fromJson(response, Balance.class);
            if (loader != null) loader.onLoad(balance);
          } catch (JsonSyntaxException e) {
            if (loader != null) loader.onError(-1, null);
          }
        }

        @Override
        public void onError(int code, Message msg) {
          if (loader != null) {
            loader.onError(code, msg);
          }
        }
      }, null);
    }
  }

  /**
   * The allow_test_guest resource forces guest access on. Otherwise all four must hold: the static
   * switch, a loaded network, the server's is_guest_allowed, and the is_guest_allowed resource.
   */
  public static boolean isAllowGuest() {
    if (WinTools.getContext().getResources().getBoolean(R.bool.allow_test_guest))
      return true;
    return globalAllowGuest
            && network != null
            && network.is_guest_allowed
            && WinTools.getContext().getResources().getBoolean(R.bool.is_guest_allowed);
  }

  public static class Provider extends DataObject {
    public static class Landing extends DataObject {
      public static class Support extends DataObject {
        @SerializedName("phone")
        public String phone = "";
        @SerializedName("email")
        public String email = "";
        @SerializedName("url")
        public String url = "";
      }

      @SerializedName("free_channels_count")
      public String freeChannelsCount;
      @SerializedName("logo")
      public String logo;
      @SerializedName("shortname")
      public String shortname;
      @SerializedName("url")
      public String url;
      @SerializedName("login")
      public Login login;
      @SerializedName("support")
      public Support support;
    }

    /**
     * Provider of the last user loaded by self(), which sets it on every successful parse. It
     * stays null until then, so isHavePurchases returns false before login.
     */
    protected static Provider current;
    public static void setCurrent(Provider current) {
      Provider.current = current;
    }
    public static Provider getCurrent() {
      return current;
    }

    public static boolean isHavePurchases() {
      return current != null && current.isHavePurchases;
    }


    @SerializedName("landing")
    public Landing landing;
    @SerializedName("id")
    public Long id;
    @SerializedName("name")
    public String name;
    @SerializedName("currency")
    public Currency currency;

    @SerializedName("auto_auth")
    public String autoAuth;

    /**
     * Input mask for phone numbers. accountName turns its digits into '*' placeholders, while
     * userName passes it unchanged.
     */
    @SerializedName("phone_mask")
    public String phoneMask;

    @SerializedName("is_have_purchases")
    public boolean isHavePurchases;
    @SerializedName("is_allow_additional_packets_without_base")
    public boolean isAllowAdditionalPacketsWithoutBase;

    @SerializedName("free_channels_count")
    public int freeChannelsCount;

    @SerializedName("proxy")
    public String proxy;
  }

  @SerializedName("id")
  public long id;

  @SerializedName("provider")
  public Provider provider;

  @SerializedName("is_guest")
  public boolean is_guest;

  @SerializedName("email")
  public String email;
  @SerializedName("provider_uid")
  public String provider_uid;
  @SerializedName("first_name")
  public String first_name;
  @SerializedName("last_name")
  public String last_name;

  @SerializedName("username")
  public String username;
  @SerializedName("phone")
  public String phone;

  @SerializedName("timezone")
  public String timezone;
  @SerializedName("timezone_utcoffset")
  public int timezone_utcoffset;

  @SerializedName("parental_code")
  public String parental_code;
  @SerializedName("parental_status")
  public String parentalStatus;
  @SerializedName("parental_dialogue")
  public ParentalDialogue parentalDialog;

  /**
   * True only when a dialogue object exists and its type is exactly "parental_dialogue".
   */
  public boolean haveParentDialog() {
    return parentalDialog != null && "parental_dialogue".equals(parentalDialog.type);
  }

  /**
   * Builds the account label shown to the user. The phone number is masked with phone_mask_text,
   * or with the provider's mask when user_provider_code is set. For non-guests using login
   * authentication, the label is the username without its app prefix, masked with app_auth_mask.
   * Otherwise an empty label, or any guest, becomes "#" plus the id, for example "#42". It reads
   * and may write the static Users.user instead of this.
   */
  public String accountName() {
    String text;
    String account = WinTools.getContext().getString(R.string.phone_mask_text);
    // Normalises a null phone on the static user to "", so the isEmpty check below and later
    // callers do not meet null.
    if (Users.user.phone == null) Users.user.phone = "";
    if (Users.user.phone.isEmpty()) text = ""; else text = "" + GlobalVar.maskedText(account, Users.user.phone, '0');
    if (WinTools.getContext().getResources().getBoolean(R.bool.user_provider_code)) {
      if (user != null && user.provider != null && user.provider.phoneMask != null)
        text = GlobalVar.maskedText(
                Users.user.provider.phoneMask.replaceAll("\\d", "*"),
                phone,
                '*');
      else if (network.provider != null && network.provider.phoneMask != null)
        text = GlobalVar.maskedText(
                  Users.network.provider.phoneMask.replaceAll("\\d", "*"),
                  phone,
                  '*');
    }

    if (Auth.getAuthType() == Auth.AuthType.login && !is_guest) {
      account = WinTools.getContext().getString(R.string.app_pref);
      Log.i(TAG, "pref:" + account);
      Log.i(TAG, "username:" + Users.user.username);
      String pref;
      if (network.provider != null) {
        // app_pref carries a {prv} placeholder that is filled with the network provider's id. That
        // exact prefix is then cut from the username, and without a provider the placeholder is
        // simply removed.
        pref = account.replace("{prv}", String.valueOf(network.provider.id));
        Log.i(TAG, "pref :" + network.provider.id);
      } else {
        pref = account.replace("{prv}", "");
        Log.i(TAG, "pref :null");
      }
      String login = Users.user.username.replace(pref, "");
      text = "" + GlobalVar.maskedText(WinTools.getContext().getString(R.string.app_auth_mask), login, '0');
      // After masking, the prefix without a provider id is also removed, in case it still appears
      // in the masked text.
      text = text.replace(WinTools.getContext().getString(R.string.app_pref).replace("{prv}", ""), "");
    } else if (text.isEmpty() || is_guest) text = "#" + Users.user.id;

    return text;
  }


  /**
   * Counts the cards most recently loaded by Card.load or Card.loadCache. The array starts empty,
   * so the count is 0 before any load.
   */
  public static int cardCount() {
    return cards.length;
  }



  public static final String PREF_LANGUAGE_INTERFACE = "language_interface";
  public static final String PREF_AVAILABLE_LANGUAGES = "available_languages";
  /**
   * Audio and subtitle preference keys get a 1-based track number appended, for example
   * language_audio1.
   */
  public static final String PREF_AUDIO_TRACK = "language_audio";
  public static final String PREF_SUB_TILE_TRACK = "language_subtitle";

  /**
   * Balance sources. userBalance and userBalanceValue check these before accounts.
   */
  @SerializedName("sources")
  public Sources[] sources;
  @SerializedName("accounts")
  public Account[] accounts;



  /**
   * Returns the first positive amount among sources, then among accounts, formatted by
   * Constants.amount. Zero and negative amounts are skipped, so a negative balance shows as
   * amount(0). Example: sources 0 and 12.5 gives amount(12.5).
   */
  public String userBalance() {
    if (sources != null) {
      for (Sources item : sources) if (item.amount > 0)
        return Constants.amount(item.amount);
    }
    if (accounts == null) return Constants.amount(0);
    for (Account item : accounts) if (item.amount > 0)
      return Constants.amount(item.amount);
    return Constants.amount(0);
  }

  /**
   * Numeric twin of userBalance with the same search order. It returns 0 when no positive amount
   * exists, and debt() negates this value.
   */
  public float userBalanceValue() {
    if (sources != null) {
      for (Sources item : sources) if (item.amount > 0) return item.amount;
    }
    if (accounts != null) {
      for (Account item : accounts) if (item.amount > 0) return item.amount;
    }
    return 0;
  }

  /**
   * Sends the zone's raw offset in seconds together with its id. Example: a zone at UTC+3 has a
   * raw offset of 10800000 ms, sent as "10800". getRawOffset leaves out daylight saving. On
   * success only the two timezone fields are copied into the static Users.user, and that object is
   * passed to the loader.
   */
  public void timeZone(TimeZone tm, Users.UserLoad loader) {
    HashMap<String, String> param = new HashMap<>();
    int min = tm.getRawOffset();
    param.put("timezone_utcoffset", String.valueOf(min / 1000));
    param.put("timezone", tm.getID());
    DataSource.patch(new String[]{"users", "self"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        Gson gson = new Gson();
        Users user = gson.fromJson(jsonObject, Users.class);
        Users.user.timezone_utcoffset = user.timezone_utcoffset;
        Users.user.timezone = user.timezone;
        if (loader != null) loader.onLoad(Users.user);
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    }, param);
  }

  /**
   * Sends the same code under both parental_code and pincode. On success the static user is
   * replaced wholesale by the returned object.
   */
  public void parentalCode(String code, Users.UserLoad loader) {
    HashMap<String, String> param = new HashMap<>();
    param.put("parental_code", code);
    param.put("pincode", code);
    DataSource.patch(new String[]{"users", "self"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        Gson gson = new Gson();
        user = gson.fromJson(jsonObject, Users.class);
        if (loader != null) loader.onLoad(user);
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    }, param);
  }


  /**
   * Settings label. Login-type authentication gives "contract: " plus the username without its app
   * prefix. Every other type gives "account: " plus the phone masked with phone_mask, or with the
   * provider mask unchanged when use_provider_mask is set and a mask exists.
   */
  public String userName() {
    String account = "" + GlobalVar.maskedText(WinTools.getString(R.string.phone_mask), user.phone, '0');
    if (WinTools.getContext().getResources().getBoolean(R.bool.use_provider_mask) && network.provider != null && network.provider.phoneMask != null)
      account = GlobalVar.maskedText(Users.network.provider.phoneMask, Users.user.phone, '*');
    if (Auth.getAuthType() == Auth.AuthType.login) {
      account = WinTools.CurrentActivity().getString(R.string.app_pref);

      String pref;
      if (network.provider != null) pref = account.replace("{prv}", String.valueOf(network.provider.id));
      else pref = account.replace("{prv}", "");

      String login = Users.user.username.replace(pref, "");
      login = login.replace(WinTools.CurrentActivity().getString(R.string.app_pref).replace("{prv}", ""), "");
      return WinTools.getString(R.string.settings_contract) + ": " + login;
    }

    return WinTools.getString(R.string.settings_account) + ": " + account;
  }


  public static class SMSResult extends DataObject {
    public interface load extends ResponseObject.LoaderResult {
      void onLoad(SMSResult result);
    }

    @SerializedName("result")
    public String result;
    @SerializedName("title")
    public String title;
    @SerializedName("type")
    public String type;
    @SerializedName("message")
    public String message;
  }


  public interface UserLoad extends ResponseObject.LoaderResult {
    void onLoad(Users user);
  }

  public interface NetworkLoad extends ResponseObject.LoaderResult {
    void onLoad(Users.Network network);
  }
  
  

  /**
   * Current user shared by the whole app. It is replaced by self, selfCached, create, updatePhone
   * and parentalCode(code, loader), while timeZone changes only two of its fields.
   */
  public static Users user;
  /**
   * Set only by network(). networkReal() fetches the same data without storing it here.
   */
  public static Network network;

  public static boolean payAvailable = true;

  /**
   * Shared pay-form cache filled by Account.loadPayForm. It is not keyed by account, so
   * loadPayFormCatch returns the same list for every account.
   */
  public static PayForms[] payForms = null;

  /**
   * Fetches the network configuration without the provider and remote overrides, without storing
   * it and without initLanguages, and hands the parsed object only to the loader. Any parse
   * failure is reported as -1 with a null message.
   */
  public static void networkReal(Users.NetworkLoad loader) {
    DataSource.call(new String[]{"users", "self", "network"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        try {
          Network result = new Gson().fromJson(jsonObject, Network.class);
          loader.onLoad(result);
        } catch (JsonSyntaxException | NoSuchFieldError | IllegalStateException e) {
          loader.onError(-1, null);
        } catch (RuntimeException e) {
          loader.onError(-1, null);
        }
      }

      @Override
      public void onError(int code, Message error) {
        loader.onError(code, error);
      }
    }, null);
  }

  /**
   * Fetches the network configuration, adding provider and remote parameters only when
   * FixProviderWrapper returns non-empty values. On success it stores the static network, stamps
   * loadTime, runs initLanguages, and only then calls the loader. The catch also covers linkage
   * errors and OutOfMemoryError, which all become onError(-1, null).
   */
  public static void network(Users.NetworkLoad loader) {
    HashMap<String, String> param = new HashMap<>();
    if (!FixProviderWrapper.getFixProvider().isEmpty()) param.put("provider", FixProviderWrapper.getFixProvider());
    if (!FixProviderWrapper.getFixRemote().isEmpty()) param.put("remote", FixProviderWrapper.getFixRemote());
    DataSource.call(new String[]{"users", "self", "network"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        try {
          network = new Gson().fromJson(jsonObject, Network.class);
          network.loadTime = System.currentTimeMillis();
          network.initLanguages();
          loader.onLoad(network);
        } catch (JsonSyntaxException | NoSuchFieldError | NoSuchMethodError | GenericSignatureFormatError | OutOfMemoryError e) {
          e.printStackTrace();
          loader.onError(-1, null);
        } catch (RuntimeException e) {
          e.printStackTrace();
          loader.onError(-1, null);
        }
      }

      @Override
      public void onError(int code, Message error) {
        loader.onError(code, error);
      }
    }, param);
  }

  /**
   * Asks the server to send the parental code by SMS. A failed parse is reported as -1 with the
   * exception message wrapped in a Message.
   */
  public static void parentalCode(SMSResult.load loader) {
    HashMap<String, String> param = new HashMap<>();
    param.put("method", "sms");
    DataSource.post(new String[]{"users", "self", "parental_code", "send"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        try {
          SMSResult result = new Gson().fromJson(jsonObject, SMSResult.class);
          if (loader != null) loader.onLoad(result);
        } catch (JsonSyntaxException | VerifyError e) {
          if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    }, param);
  }

  /**
   * Cached variant of self() using the widget path. After the user is parsed and delivered, it
   * loads the cached card list. A card-load failure reaches the same UserLoad as onError(-1) after
   * onLoad has already fired, and a successful card load is only logged.
   */
  public static void selfCached(Users.UserLoad loader) {
    DataSource.callCache(new String[]{"widget", "users", "self"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        try {
          user = new Gson().fromJson(jsonObject, Users.class);
          if (user.provider != null) {
            Currency currency = user.provider.currency;
          }
          if (loader != null) loader.onLoad(user);
          Card.loadCache(new Card.CardLoad() {
            @Override
            public void onLoad(Card[] list) {
              Log.i(TAG, "load cards:" + list.length);
            }

            @Override
            public void onError(int code, Message error) {
              if (loader != null) loader.onError(-1, error);
            }
          });
        } catch (JsonSyntaxException | StackOverflowError | IncompatibleClassChangeError | NoClassDefFoundError | UnsupportedOperationException e) {
          if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        } catch (RuntimeException e) {
          if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }
        // Runs after both success and failure, so on a parse failure the id of an earlier static
        // user is still sent to Crashlytics.
        if (user != null) FirebaseCrashlytics.getInstance().setCustomKey("user_id", user.id);
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    }, null, false, 300000);
  }

  /**
   * Live load of the current user. It also sets Provider.current before notifying the loader, so
   * isHavePurchases is up to date inside onLoad.
   */
  public static void self(Users.UserLoad loader) {
    DataSource.call(new String[]{"users", "self"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        try {
          user = new Gson().fromJson(jsonObject, Users.class);
          if (user != null) Provider.setCurrent(user.provider);
          if (loader != null) loader.onLoad(user);
        } catch (JsonSyntaxException | IllegalArgumentException e) {
          if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }
        if (user != null) {
          // Analytics setup runs after the loader, and its NullPointerException and
          // NoClassDefFoundError are only printed, so a failure there does not turn a successful
          // load into an error.
          try {
            FirebaseWrapper.initUser();
          } catch (NullPointerException | NoClassDefFoundError e) {
            e.printStackTrace();
          }
        }
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    }, null);
  }

  /**
   * Status string in order of precedence: "fail_over", then "not_login", then "not_loading" while
   * Billing has neither subscriptions nor purchases, then the user's own state. Example: a loaded
   * user with both Billing lists null gives "not_loading".
   */
  public static String getCurrentUserStatus() {
    if (FailOver.isFailOver) return "fail_over";
    if (user == null) return "not_login";
    if (Billing.getInstance().getSubscriptions() == null && Billing.getInstance().getPurchases() == null)
      return "not_loading";
    return user.getUserState();
  }

  /**
   * Needs both Billing lists to be non-null, otherwise it returns "[]". It collects the packet ids
   * of the subscriptions and the ids of paid purchases into one JSON array, for example [12,34].
   */
  public static String getCurrentUserSubscriptions() {
    if (user == null) return "[]";
    if (Billing.getInstance().getSubscriptions() != null && Billing.getInstance().getPurchases() != null) {
      ArrayList<Long> list = new ArrayList<>();
      Subscription[] subscriptions = Billing.getInstance().getSubscriptions();
      if (subscriptions != null) {
        for (Subscription item : subscriptions) list.add(Long.valueOf(item.packet.getId()));
      }
      Purchase[] purchases = Billing.getInstance().getPurchases();
      if (purchases != null) {
        for (Purchase item : purchases) if (item.isPayed()) list.add(Long.valueOf(item.getId()));
      }
      return new Gson().toJson(list);
    }
    return "[]";
  }

  /**
   * Provider id of the user first, then of the network, and 0 when neither is known.
   */
  public static long getCurrentProvider() {
    if (user != null && user.provider != null) return user.provider.id;
    if (network != null && network.provider != null) return network.provider.id;
    return 0;
  }

  /**
   * Guests always report "guest". Every other user's state comes from Billing.
   */
  public String getUserState() {
    if (is_guest) return "guest";
    return Billing.getInstance().userState();
  }


  public static boolean HasParentCode() {
    return user != null && user.parental_code != null && !user.parental_code.isEmpty();
  }

  /**
   * True only for the exact status "notset". A null user or any other status gives false.
   */
  public static boolean NotSet() {
    return user != null && "notset".equals(user.parentalStatus);
  }

  public static boolean set() {
    if (user != null) Log.i(TAG, "parentalStatus: " + user.parentalStatus);
    return user != null && "set".equals(user.parentalStatus);
  }

  /**
   * True when any account of the static user allows payment. debt() returns null when this is
   * false.
   */
  static public boolean allowPayment() {
    if (user != null) {
      if (user.accounts != null) for (Account item : user.accounts)
        if (item.is_payment_allowed) return true;
    }
    return false;
  }

  /**
   * First account of this instance that allows payment, or null when there is none or accounts is
   * missing.
   */
  public Account getAccount() {
    if (this.accounts == null) return null;

    for (Account item : this.accounts)
      if (item.is_payment_allowed) return item;

    return null;
  }


  /**
   * Registers a user with the same value as both phone and username, plus the app version from
   * resources. On success the static user is replaced and passed on.
   */
  public static void create(String username, Users.UserLoad loader) {
    HashMap<String, String> param = new HashMap<>();
    param.put("phone", username);
    param.put("username", username);
    param.put("app_version", WinTools.getString(R.string.create_user_version));
    DataSource.post(new String[]{"users"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        Gson gson = new Gson();
        user = gson.fromJson(jsonObject, Users.class);
        loader.onLoad(user);
      }

      @Override
      public void onError(int code, Message error) {
        loader.onError(code, error);
      }
    }, param);
  }

  /**
   * Changes the phone of the current account. On success the static user is replaced by the
   * returned object, and a parse failure is reported as -1 when a loader exists.
   */
  public void updatePhone(String username, Users.UserLoad loader) {
    HashMap<String, String> param = new HashMap<>();
    param.put("phone", username);
    param.put("app_version", WinTools.getString(R.string.create_user_version));
    DataSource.patch(new String[]{"users", "self"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        try {
          Gson gson = new Gson();
          user = gson.fromJson(jsonObject, Users.class);
          loader.onLoad(user);
        } catch (JsonSyntaxException e) {
          if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }
      }

      @Override
      public void onError(int code, Message error) {
        loader.onError(code, error);
      }
    }, param);
  }

  /**
   * Registers a guest account with a username and password. The map holds Object values so
   * is_guest can be the boolean true rather than a string.
   */
  public static void create(String username, String password, Users.UserLoad loader) {
    HashMap<String, Object> param = new HashMap<>();
    param.put("username", username);
    param.put("password", password);
    param.put("is_guest", true);
    param.put("app_version", WinTools.getString(R.string.create_user_version));
    DataSource.post(new String[]{"users"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        try {
          Gson gson = new Gson();
          user = gson.fromJson(jsonObject, Users.class);
          loader.onLoad(user);
        } catch (JsonSyntaxException e) {
          if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }
      }

      @Override
      public void onError(int code, Message error) {
        loader.onError(code, error);
      }
    }, param);
  }


  public static void channels(Channel.Loader loader) {
    HashMap<String, String> param = new HashMap<>();
    DataSource.call(new String[]{"users", "self", "channels"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        try {
          Gson gson = new Gson();
          Channel[] list = gson.fromJson(jsonObject, Channel[].class);
          loader.onLoad(list);
        } catch (JsonSyntaxException e) {
          if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    }, param);
  }

  /**
   * Clears age-time access, row sets and categories, then reinitialises ContentManger. It makes no
   * request.
   */
  public static void renew() {
    AgeTime.clearAccessTime();
    RowSets.clear();
    CategoryList.clear();
    ContentManger.init();
  }

  @Deprecated
  public static Channel[] channelsRecommendedList = null;
  @Deprecated
  private static long channelsRecommendedTime = 0;
  /**
   * Reuses the last list when it was fetched less than 60,000 ms ago. Example: a call 45 s after a
   * successful fetch returns the stored array without a request. A failed request leaves the old
   * list and its time unchanged.
   */
  @Deprecated
  public static void channelsRecommended(Channel.Loader loader) {
    long tm = System.currentTimeMillis();
    if (channelsRecommendedList != null && tm - channelsRecommendedTime < 60_000) {
      loader.onLoad(channelsRecommendedList);
      return;
    }
    HashMap<String, String> param = new HashMap<>();
    param.put("limit", "30");
    DataSource.call(new String[]{"users", "self", "channels", "recommended"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        try {
          Gson gson = new Gson();
          channelsRecommendedList = gson.fromJson(jsonObject, Channel[].class);
          channelsRecommendedTime = System.currentTimeMillis();
          loader.onLoad(channelsRecommendedList);
        } catch (JsonSyntaxException | UnsupportedOperationException e) {
          if (loader != null) loader.onError(-1, null);
        }
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    }, param);
  }


  /**
   * Uses the live endpoint, not callCache, and stores the result through Billing.setSubscription,
   * the singular form.
   */
  public static void subscriptionsCached(Subscription.Loader loader) {
    HashMap<String, String> param = new HashMap<>();
    param.put("includes", "packet.available");
    DataSource.call(new String[]{"users", "self", "subscriptions", "current"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        try {
          Subscription[] list = new Gson().fromJson(jsonObject, Subscription[].class);
          Billing.getInstance().setSubscription(list);
          if (loader != null) loader.onLoad(list);
        } catch (JsonSyntaxException | IllegalArgumentException | NoSuchMethodError e) {
          if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        } catch (RuntimeException e) {
          if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    }, param);
  }

  /**
   * Uses the cached widget endpoint and stores the result through Billing.setSubscriptions, the
   * plural form, unlike subscriptionsCached.
   */
  @SuppressWarnings("UnusedReturnValue")
  public static void subscriptionsCache(Subscription.Loader loader) {
    HashMap<String, String> param = new HashMap<>();
    param.put("includes", "packet.available");
    DataSource.callCache(new String[]{"widget", "users", "self", "subscriptions", "current"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        try {
          Subscription[] list = new Gson().fromJson(jsonObject, Subscription[].class);
          Billing.getInstance().setSubscriptions(list);
          if (loader != null) loader.onLoad(list);
        } catch (JsonSyntaxException | IllegalArgumentException | NoSuchMethodError | OutOfMemoryError | GenericSignatureFormatError e) {
          if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        } catch (RuntimeException e) {
          e.printStackTrace();
          if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    }, param, false, 300000);
  }

  /**
   * Answers at once from Billing's stored list unless refresh is true or no list exists yet. In
   * that case it fetches, stores through setSubscription and then notifies the loader.
   */
  public static void subscriptions(boolean refresh, Subscription.Loader loader) {
    HashMap<String, String> param = new HashMap<>();
    param.put("includes", "packet.available");
    Subscription[] list = Billing.getInstance().getSubscriptions();
    if (refresh || list == null) {
      DataSource.call(new String[]{"users", "self", "subscriptions", "current"}, new ResponseObject.LoaderAll() {
        @Override
        public void onLoad(String jsonObject) {
          try {
            Subscription[] list = new Gson().fromJson(jsonObject, Subscription[].class);
            Billing.getInstance().setSubscription(list);
            if (loader != null) loader.onLoad(list);
          } catch (JsonSyntaxException | IllegalArgumentException | NoSuchMethodError | NoClassDefFoundError e) {
            if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
          } catch (RuntimeException e) {
            e.printStackTrace();
            if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
          }
        }

        @Override
        public void onError(int code, Message error) {
          if (loader != null) loader.onError(code, error);
        }
      }, param, true);
    } else if (loader != null) loader.onLoad(list);
  }

  /**
   * Loads the user's purchases and stores them through Billing.setPurchasesUser before notifying
   * the loader.
   */
  public static void purchases(Purchase.Loader loader) {
    DataSource.call(new String[]{"users", "self", "purchases"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        try {
          Purchase[] list = new Gson().fromJson(jsonObject, Purchase[].class);
          Billing.getInstance().setPurchasesUser(list);
          if (loader != null) loader.onLoad(list);
        } catch (JsonSyntaxException | IllegalArgumentException | NoSuchMethodError e) {
          if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        } catch (RuntimeException e) {
          e.printStackTrace();
          if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    }, null, false);
  }

  public static class Card extends DataObject {
    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;
    @SerializedName("number")
    public String number;

    @SerializedName("is_primary")
    public Boolean is_primary;

    public interface CardLoad extends ResponseObject.LoaderResult {
      void onLoad(Card[] list);
    }
    /**
     * Replaces the static cards array on success. If parsing throws, the assignment never happens,
     * so the previous array is kept and the loader gets onError(-1, null).
     */
    public static void load(CardLoad loader) {
      DataSource.call(new String[]{"users", "self", "cards"}, new ResponseObject.LoaderAll() {
        @Override
        public void onLoad(String jsonObject) {
          try {
            cards = new Gson().fromJson(jsonObject, Card[].class);
            if (loader != null) loader.onLoad(cards);
          } catch (Exception e) {
            if (loader != null) loader.onError(-1, null);
          }
        }

        @Override
        public void onError(int code, Message error) {
          if (loader != null) loader.onError(code, error);
        }
      }, null);
    }

    /**
     * Cached widget-path version of load, used by selfCached. It overwrites the same static cards
     * array.
     */
    static void loadCache(CardLoad loader) {
      DataSource.callCache(new String[]{"widget", "users", "self", "cards"}, new ResponseObject.LoaderAll() {
        @Override
        public void onLoad(String jsonObject) {
          try {
            cards = new Gson().fromJson(jsonObject, Card[].class);
            if (loader != null) loader.onLoad(cards);
          } catch (Exception e) {
            if (loader != null) loader.onError(-1, null);
          }
        }

        @Override
        public void onError(int code, Message error) {
          if (loader != null) loader.onError(code, error);
        }
      }, null, false, 300000);
    }

  }

  public static Card[] cards = new Card[0];

  public static class Sources extends DataObject {
    @SerializedName("id")
    public String id;
    @SerializedName("amount")
    public float amount;
  }

  /**
   * Payment account. amount and is_payment_allowed are package-private and read directly by Users,
   * and the id becomes a path segment in every payform request.
   */
  public static class Account extends DataObject {

    public interface loadAll extends ResponseObject.LoaderResult {
      void onLoad(PayForms[] list);
    }


    /**
     * Payment transaction record. Both info methods fetch users/self/transactions/{id} and parse
     * the reply into a new Transaction.
     */
    public static class Transaction extends DataLongObject {
      @SerializedName("amount")
      public float amount;
      @SerializedName("account")
      public Account account;
      @SerializedName("status")
      public String status;
      @SerializedName("status_description")
      public String statusDescription;
      @SerializedName("source")
      public Source source;
      @SerializedName("source_tid")
      public String source_tid;

      public interface loadOne extends ResponseObject.LoaderResult {
        void onLoad(Transaction transaction);
      }

      /**
       * Uses this object's inherited idString as the path segment and delivers a new Transaction
       * without updating this one.
       */
      public void info(loadOne loader) {
        HashMap<String, String> param = new HashMap<>();
        DataSource.call(new String[]{"users", "self", "transactions", String.valueOf(idString)}, new ResponseObject.LoaderAll() {
          @Override
          public void onLoad(String jsonObject) {
            try {
              Gson gson = new Gson();
              Transaction result = gson.fromJson(jsonObject, Transaction.class);
              if (loader != null) loader.onLoad(result);
            } catch (Exception e) {
              if (loader != null) loader.onError(-1, null);
            }
          }

          @Override
          public void onError(int code, Message error) {
            if (loader != null) loader.onError(code, error);
          }
        }, param);
      }

      /**
       * Same request as the instance method, for a transaction known only by its id string.
       */
      public static void info(String id, loadOne loader) {
        HashMap<String, String> param = new HashMap<>();
        DataSource.call(new String[]{"users", "self", "transactions", id}, new ResponseObject.LoaderAll() {
          @Override
          public void onLoad(String jsonObject) {
            try {
              Gson gson = new Gson();
              Transaction result = gson.fromJson(jsonObject, Transaction.class);
              if (loader != null) loader.onLoad(result);
            } catch (Exception e) {
              if (loader != null) loader.onError(-1, null);
            }
          }

          @Override
          public void onError(int code, Message error) {
            if (loader != null) loader.onError(code, error);
          }
        }, param);
      }
    }

    static public class Source extends DataObject {
      @SerializedName("id")
      public int id;
      @SerializedName("name")
      public String name;
    }
    @SerializedName("id")
    public String id;
    @SerializedName("amount")
    float amount;
    @SerializedName("is_payment_allowed")
    boolean is_payment_allowed;

    public String getStrId() {
      return id;
    }

    /**
     * Payment response. loadPayInfo copies full_url into url, and loadPayQR supplies
     * transaction_id, which the string overload of loadPayQR needs.
     */
    public static class PayInfo extends DataObject {
      public interface load extends ResponseObject.LoaderResult {
        void onLoad(PayInfo cards);
      }
      @SerializedName("url")
      public String url;
      @SerializedName("full_url")
      public String full_url;
      @SerializedName("invoice_id")
      public long invoice_id;
      @SerializedName("transaction_id")
      public String transaction_id;
      @SerializedName("transaction")
      public Transaction transaction;
    }

    /**
     * Wraps each packet id as an AddPacket, so renewal is always requested, and posts the array as
     * the body to this account's rebill endpoint.
     */
    public void rebill(Packet[] packets, PayInfo.load loader) {
      AddPacket[] packetList = new AddPacket[packets.length];
      for (int i = 0; i < packets.length; i++) {
        packetList[i] = new AddPacket(packets[i].getId());
      }
      DataSource.post(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "rebill"}, new ResponseObject.LoaderAll() {
        @Override
        public void onLoad(String jsonObject) {
          Gson gson = new Gson();
          PayInfo payInfo = gson.fromJson(jsonObject, PayInfo.class);
          if (loader != null) loader.onLoad(payInfo);
        }

        @Override
        public void onError(int code, Message error) {
          if (loader != null) loader.onError(code, error);
        }
      }, packetList);
    }

    /**
     * Uses the static payForms when present, whichever account filled it, and otherwise fetches
     * through loadPayForm.
     */
    public void loadPayFormCatch(loadAll loader) {
      if (payForms != null) {
        loader.onLoad(payForms);
      } else loadPayForm(loader);
    }

    /**
     * Fetches this account's pay forms with the version from resources. It stores them in the
     * static payForms and numbers them from 1 in reply order, so three forms get index 1, 2 and 3.
     */
    public void loadPayForm(loadAll loader) {
      Map<String, String> param = new HashMap<>();
      param.put("version", WinTools.getString(R.string.pay_froms));
      DataSource.call(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms"}, new ResponseObject.LoaderAll() {
        @Override
        public void onLoad(String jsonObject) {
          Log.i(TAG, "tag" + jsonObject);
          try {
            Gson gson = new Gson();
            payForms = gson.fromJson(jsonObject, PayForms[].class);
            int pos = 1;
            for (PayForms item : payForms) item.index = pos++;
            if (loader != null) loader.onLoad(payForms);
          } catch (Exception e) {
            if (loader != null) loader.onError(-1, null);
          }
        }

        @Override
        public void onError(int code, Message error) {
          if (loader != null) loader.onError(code, error);
        }
      }, param);
    }

    /**
     * Uses only the first entry of forms.payforms. Its params are copied after amount, renaming
     * "paysystems" to "paysystem_shortname", so a parameter called "amount" would replace the
     * given amount. The reply's url is replaced by full_url before delivery.
     */
    public void loadPayInfo(PayForms forms, float amount, boolean qrcode, PayInfo.load loader) {
      //берем самую первую форму оплаты
      HashMap<String, String> param = new HashMap<>();
      param.put("amount", String.valueOf(amount));
      for (Map.Entry<String, String> params : forms.payforms[0].params.entrySet()) {
        String id = params.getKey();
        String value = params.getValue();
        if (id.equals("paysystems")) id = "paysystem_shortname";
        param.put(id, value);
      }
      DataSource.post(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "short_url"}, new ResponseObject.LoaderAll() {
        @Override
        public void onLoad(String jsonObject) {
          try {
            Gson gson = new Gson();
            PayInfo payInfo = gson.fromJson(jsonObject, PayInfo.class);
            Log.i(TAG, "payInfo:" + payInfo.url + "full_url:" + payInfo.full_url);
            payInfo.url = payInfo.full_url;
            if (loader != null) loader.onLoad(payInfo);
          } catch (Exception e) {
            if (loader != null) loader.onError(-1, null);
          }
        }

        @Override
        public void onError(int code, Message error) {
          if (loader != null) loader.onError(code, error);
        }
      }, param);
    }

    /**
     * Same parameter building as loadPayInfo, posted to the endpoint that creates a QR-code
     * transaction. The reply's transaction_id feeds the string overload below.
     */
    public void loadPayQR(PayForms forms, float amount, PayInfo.load loader) {
      //берем самую первую форму оплаты
      HashMap<String, String> param = new HashMap<>();
      param.put("amount", String.valueOf(amount));
      for (Map.Entry<String, String> params : forms.payforms[0].params.entrySet()) {
        String id = params.getKey();
        String value = params.getValue();
        Log.i(TAG, id + "=" + value);
        if (id.equals("paysystems")) id = "paysystem_shortname";
        param.put(id, value);
      }
      DataSource.post(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "qrcode_make_transaction"}, new ResponseObject.LoaderAll() {
        @Override
        public void onLoad(String jsonObject) {
          try {
            Gson gson = new Gson();
            Log.i(TAG, "payInfo:" + jsonObject);
            PayInfo payInfo = gson.fromJson(jsonObject, PayInfo.class);
            Log.i(TAG, "payInfo:" + payInfo.url + "full_url:" + payInfo.full_url);
            if (loader != null) loader.onLoad(payInfo);
          } catch (Exception e) {
            if (loader != null) loader.onError(-1, null);
          }
        }

        @Override
        public void onError(int code, Message error) {
          if (loader != null) loader.onError(code, error);
        }
      }, param);
    }
    /**
     * Makes no request. It only builds the URL of the QR image for the given transaction from
     * DataSource's base address.
     */
    public String loadPayQR(String transaction_id) {
      HashMap<String, String> param = new HashMap<>();
      param.put("transaction_id", transaction_id);
      return DataSource.url(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "qrcode_image"}, param);
    }

    /**
     * Like loadPayInfo with an added phone number, posted to the phone payform endpoint. The first
     * form's parameters are copied after phone, so a form parameter named phone would replace it.
     */
    public void loadPayInfoPhone(PayForms forms, String phone, float amount, PayInfo.load loader) {
      HashMap<String, String> param = new HashMap<>();
      param.put("amount", String.valueOf(amount));
      param.put("phone", phone);
      for (Map.Entry<String, String> params : forms.payforms[0].params.entrySet()) {
        String id = params.getKey();
        String value = params.getValue();
        if (id.equals("paysystems")) id = "paysystem_shortname";
        param.put(id, value);
      }
      DataSource.post(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "phone"}, new ResponseObject.LoaderAll() {
        @Override
        public void onLoad(String jsonObject) {
          try {
            Gson gson = new Gson();
            PayInfo payInfo = gson.fromJson(jsonObject, PayInfo.class);
            if (loader != null) loader.onLoad(payInfo);
          } catch (Exception e) {
            if (loader != null) loader.onError(-1, null);
          }
        }

        @Override
        public void onError(int code, Message error) {
          if (loader != null) loader.onError(code, error);
        }
      }, param);
    }

    /**
     * Pays with a linked card identified by card_id, always using the fixed paysystem short name
     * "payonlinetv".
     */
    public void loadPayInfoLink(String card_id, float amount, PayInfo.load loader) {
      HashMap<String, String> param = new HashMap<>();
      param.put("amount", String.valueOf(amount));
      param.put("card_id", card_id);
      param.put("paysystem_shortname", "payonlinetv");
      DataSource.post(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "linkedcard"}, new ResponseObject.LoaderAll() {
        @Override
        public void onLoad(String jsonObject) {
          try {
            Gson gson = new Gson();
            PayInfo payInfo = gson.fromJson(jsonObject, PayInfo.class);
            if (loader != null) loader.onLoad(payInfo);
          } catch (Exception e) {
            if (loader != null) loader.onError(-1, null);
          }
        }

        @Override
        public void onError(int code, Message error) {
          if (loader != null) loader.onError(code, error);
        }
      }, param);
    }


    /**
     * Requests invoice parameters for the given payment system and amount and parses the reply as
     * PayInfo.
     */
    @SuppressWarnings("SameParameterValue")
    public void invoiceParams(String paysystem, float amount, PayInfo.load loader) {
      HashMap<String, String> param = new HashMap<>();
      param.put("amount", String.valueOf(amount));
      param.put("paysystem_shortname", paysystem);
      DataSource.post(new String[]{"users", "self", "accounts", String.valueOf(id), "payforms", "get_invoice_params"}, new ResponseObject.LoaderAll() {
        @Override
        public void onLoad(String jsonObject) {
          try {
            Gson gson = new Gson();
            PayInfo payInfo = gson.fromJson(jsonObject, PayInfo.class);
            if (loader != null) loader.onLoad(payInfo);
          } catch (Exception e) {
            if (loader != null) loader.onError(-1, null);
          }
        }

        @Override
        public void onError(int code, Message error) {
          if (loader != null) loader.onError(code, error);
        }
      }, param);
    }
  }

  /**
   * Picks the cheapest base packet. total == 0 also lets a priced packet replace a free one, so
   * free packets win only when every base packet is free. Example prices 0, 300, 200: 0 is taken
   * first, then 300 because total is 0, then 200 because it is cheaper, giving Debt(packet at 200,
   * 200).
   */
  public static Debt emptyDebt() {
    float total = 0;
    Packet packet = null;
    if(Packet.packets != null) {
      for (Packet item : Packet.packets) if (item.base) {
        if (total == 0 || total > item.price) {
          total = item.price;
          packet = item;
        }
      }
    }
    return new Debt(packet, total);
  }

  /**
   * Estimates what must be paid within three days. It returns null when no user is loaded, payment
   * is not allowed, a renewing base subscription has a linked card, or nothing is due. It returns
   * Debt(0,0) when there are no subscriptions or no base subscription. The amount starts at minus
   * the balance and adds the price of every active subscription ending within three days. time
   * holds the nearest end found.
   */
  public static Debt debt() {
    float total = 0;
    Subscription subscription = DataMain.instance().getBase();

    if (Users.user == null) return null;
    if (!Users.allowPayment()) return null;

    // Starting from the negated balance lets credit cancel upcoming charges. Example: balance 100
    // and one 300 charge due gives total 200.
    total = -Users.user.userBalanceValue();

    // 259200000 ms is 3 × 24 × 3600 × 1000. Starting one above it means time stays at or over the
    // limit, and the result is null, unless some subscription ends sooner.
    long time = 259200000 + 1; //3 дня
    Subscription[] subscriptions = Billing.getInstance().getSubscriptions();
    if (subscriptions == null || subscriptions.length == 0) {
      Log.i(TAG, "emptyDebt");
      return new Debt(0, 0);
    }
    if (subscription != null) {
      Log.i(TAG, "debt subscription");
      for (Subscription item : subscriptions) if (!item.isPaused) {
        // A renewing base subscription with at least one saved card ends the check with null, even
        // if other subscriptions would be due.
        if (item.packet.base && item.renew  && cardCount() > 0)
          return null;
        Log.i(TAG, "debt item.endAt: " + item.endAt);
        Date tm = TimeFunc.parse(item.endAt);
        Log.i(TAG, "tm: " + TimeFunc.fullDate().format(tm));
        Log.i(TAG, "tm2: " + TimeFunc.fullDate2().format(tm));
        Log.i(TAG, "l tm: " + TimeFunc.fullDate().format(System.currentTimeMillis()));
        Log.i(TAG, "l tm2: " + TimeFunc.fullDate2().format(System.currentTimeMillis()));
        long dif = tm.getTime() - System.currentTimeMillis(); //разница во времени
        Log.i(TAG, "price: " + item.packet.price + " dif:" + dif + " dif: " + TimeFunc.fullDate().format(dif));
        Log.i(TAG, "debt dif time: " + dif  + " check time:" + time);
        if (time > dif) {
          Log.i(TAG, "debt dif time: " + dif + " use time: " + dif);
          time = dif; //отмечаем ближайший срок
        }
        // Strictly under three days. Example: base 300 ending in 1 day and an add-on of 150 ending
        // in 10 days, with balance 100, gives total -100 + 300 = 200 and time 86400000, so the
        // result is Debt(86400000, 200).
        if (dif < 259200000) {
          total += item.packet.price;
          Log.i(TAG, ">>>debt dif time: " + dif + " use time:" + time + " total sum: " + total + " dif:" + dif + " dif: " + TimeFunc.timeShort().format(dif) + " subscription: " + item.getId());
        }
      }
      if (subscription.packet.price != 0) {
        Log.i(TAG, "total: " + total + " time:" + time + " dif: " + TimeFunc.timeShort().format(time));
        Log.i(TAG, "total: " + total + " time:" + time + " dif: " + TimeFunc.timeShort().format(time));
        // Nothing is owed when the nearest end is three or more days away or the balance covers
        // the charges.
        if (time >= 259200000 || total <= 0)  return null; //оплатили впере
        Debt out = new Debt(time, total);
        return out;
      } else {
        // A free base subscription reports no sum, only the time left when it ends within three
        // days, and null otherwise.
        long dif2 = TimeFunc.parse(subscription.endAt).getTime() - System.currentTimeMillis(); //разница во времени
        if (dif2 < 259200000) {
          Log.i(TAG, ">debt time: " + dif2 + " sum: " + 0.0F);
          Debt out = new Debt(dif2, 0);
          return out;
        }
        return null;
      }

    } else {
      return new Debt(0, 0);
    }
  }

  /**
   * Result of debt() and emptyDebt(). The packet constructor always sets time to 0 and is used for
   * the cheapest-base-packet case.
   */
  static public class Debt extends DataObject {
    @SerializedName("skipAd")
    public boolean skip = false;
    @SerializedName("sum")
    public float sum;
    @SerializedName("time")
    public long time;

    @SerializedName("packet")
    public Packet packet;

    public Debt(long time, float sum) { this.sum = sum; this.time = time; }
    public Debt(Packet packet, float sum) { this.sum = sum; this.time = 0; this.packet = packet; }
  }

    /**
     * Finds the subscription in DataMain by packet-level id and deletes it by the subscription's
     * own string id. When DataMain does not know it, onLoad(null) is called without a request.
     */
    public static void unSubscribe(long id, Subscription.LoaderOne loader) {
        Subscription subscription = DataMain.instance().getSubscription(id);
        if (subscription == null) loader.onLoad(null);
        else DataSource.delete(new String[]{"users", "self", "subscriptions", subscription.getStringId()}, new ResponseObject.LoaderAll() {
        @Override
        public void onLoad(String jsonObject) {
          Subscription result = new Gson().fromJson(jsonObject, Subscription.class);
          if (loader != null) loader.onLoad(result);
        }
        @Override
        public void onError(int code, Message error) {
          if (loader != null) loader.onError(code, error);
        }
      });
    }

    /**
     * Same lookup and delete as the LoaderOne overload, delivering the single result wrapped in a
     * one-element array.
     */
    public static void unSubscribe(long id, Subscription.Loader loader) {
        Subscription subscription = DataMain.instance().getSubscription(id);
        if (subscription == null) loader.onLoad(null);
        else DataSource.delete(new String[]{"users", "self", "subscriptions", subscription.getStringId()}, new ResponseObject.LoaderAll() {
          @Override
          public void onLoad(String jsonObject) {
            Subscription result = new Gson().fromJson(jsonObject, Subscription.class);
            if (loader != null) loader.onLoad(new Subscription[]{result});
          }
          @Override
          public void onError(int code, Message error) {
            if (loader != null) loader.onError(code, error);
          }
        });
    }

  /**
   * Unlike unSubscribe, this uses the passed id directly as the subscription path segment and
   * patches renew to "true".
   */
  public static void reSubscribe(long id, Subscription.Loader loader) {
    HashMap<String, String> param = new HashMap<>();
    param.put("renew", "true");
    DataSource.patch(new String[]{"users", "self", "subscriptions", String.valueOf(id)}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        Subscription result = new Gson().fromJson(jsonObject, Subscription.class);
        if (loader != null) loader.onLoad(new Subscription[]{result});
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    }, param);
  }

  /**
   * Posts one packet as the body with paytype async. The metrics event fires before parsing, so it
   * is recorded even when the reply cannot be parsed, and a parse failure is reported with code
   * -2.
   */
  public static void subscribe(final long packet_id, Subscription.Loader loader) {
    AddPacket[] packetList = new AddPacket[]{new AddPacket(packet_id)};
    HashMap<String, String> param = new HashMap<>();
    param.put("paytype", "async");
    DataSource.post(new String[]{"users", "self", "subscriptions"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        try {
          Gson gson = new Gson();
          Metrics.event("subscriptions_accept", packet_id);
          Subscription[] subscription = gson.fromJson(jsonObject, Subscription[].class);
          if (loader != null) loader.onLoad(subscription);
        } catch (JsonSyntaxException | IllegalStateException e) {
          e.printStackTrace();
          if (loader != null) loader.onError(-2, new Message(new Message.Error(e.getMessage())));
        }
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    }, packetList, param);
  }

    /**
     * Posts several packets in one request. Metrics events fire once per packet, only after the
     * reply parsed, and a parse failure is reported with code -2.
     */
    public static void subscribes(final Packet[] packets, Subscription.Loader loader) {
        AddPacket[] packetList =new AddPacket[packets.length];
        for (int i = 0; i < packets.length; i++) {
            packetList[i] = new AddPacket(packets[i].getId());
        }
        HashMap<String, String> param = new HashMap<>();
        param.put("paytype", "async");
        DataSource.post(new String[]{"users", "self", "subscriptions"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String jsonObject) {
                try {
                    Gson gson = new Gson();
                    Subscription[] subscription = gson.fromJson(jsonObject, Subscription[].class);
                    for (AddPacket pack : packetList) {
                        Metrics.event("subscriptions_accept", pack.packet_id);
                    }
                    if (loader != null) loader.onLoad(subscription);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    e.printStackTrace();
                    if (loader != null) loader.onError(-2, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (loader != null) loader.onError(code, error);
            }
        }, packetList, param);
    }

  /**
   * Recommended programs for the user. Parse failures, linkage errors and OutOfMemoryError all
   * reach the loader as -1 with the exception message.
   */
  public static void recommended(Program.Loader loader) {
    DataSource.call(new String[]{"users", "self", "programs", "recommended"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        try {
          Gson gson = new Gson();
          Program[] list = gson.fromJson(jsonObject, Program[].class);
          if (loader != null) loader.onLoad(list);
        } catch (JsonSyntaxException | IllegalStateException e) {
          if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        } catch (RuntimeException | VerifyError | NoSuchFieldError | NoClassDefFoundError | OutOfMemoryError e) {
          if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }
      }

      @Override
      public void onError(int code, Message error) {
        loader.onError(code, error);
      }
    }, null);
  }


  /**
   * Adds a program to favorites but ignores the reply and always delivers null.
   */
  public static void favorites(Program item, Content.LoaderOne loader) {
    HashMap<String, String> param = new HashMap<>();
    param.put("program_id", String.valueOf(item.id));

    DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        loader.onLoad(null);
      }

      @Override
      public void onError(int code, Message error) {
        loader.onError(code, error);
      }
    }, param);
  }

  /**
   * Marks the returned program as favorite, storing the favorite record's id. That id, not the
   * program id, is what favoritesDelete needs later.
   */
  public static void favorites(Program item, Program.LoaderOne loader) {
    HashMap<String, String> param = new HashMap<>();
    param.put("program_id", String.valueOf(item.id));

    DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        Favorite result = new Gson().fromJson(jsonObject, Favorite.class);
        result.program.favorite = new Program.Favorite();
        result.program.favorite.id = result.id;
        loader.onLoad(result.program);
      }

      @Override
      public void onError(int code, Message error) {
        loader.onError(code, error);
      }
    }, param);
  }

  /**
   * The id is the favorite record id. The returned program, if any, has its favorite mark cleared
   * before delivery.
   */
  public static void favoritesDelete(String id, Program.LoaderOne loader) {
    DataSource.delete(new String[]{"users", "self", "favorites", id}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        Favorite result = new Gson().fromJson(jsonObject, Favorite.class);
        if (result.program != null) result.program.favorite = null;
        loader.onLoad(result.program);
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    });
  }

  /**
   * Clears the favorite mark on the returned program only, then delivers the returned channel as
   * parsed.
   */
  public static void favoritesDelete(String id, Channel.LoaderOne loader) {
    DataSource.delete(new String[]{"users", "self", "favorites", id}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        Favorite result = new Gson().fromJson(jsonObject, Favorite.class);
        if (result.program != null) result.program.favorite = null;
        loader.onLoad(result.channel);
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    });
  }

  /**
   * Parses the reply only to clear a program mark and always delivers null. A parse failure
   * becomes -1 with the exception message.
   */
  public static void favoritesDelete(String id, UsersChannel.LoaderOne loader) {
    DataSource.delete(new String[]{"users", "self", "favorites", id}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        try {
          Log.i(TAG, "favoritesDelete: " + jsonObject);
          Favorite result = new Gson().fromJson(jsonObject, Favorite.class);
          if (result.program != null) result.program.favorite = null;
          if (loader != null) loader.onLoad(null);

        } catch (JsonSyntaxException | IllegalArgumentException e) {
          e.printStackTrace();
          if (loader != null) loader.onError(-1, new Message(e.getMessage()));
        }
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    });
  }

  /**
   * Deletes the favorite without reading the reply and always delivers null.
   */
  public static void favoritesDelete(String id, Content.LoaderOne loader) {
    DataSource.delete(new String[]{"users", "self", "favorites", id}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        loader.onLoad(null);
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    });
  }

  /**
   * Expects the reply to contain a video, clears its favorite mark and delivers it.
   */
  public static void favoritesDelete(String id, Video.LoaderOne loader) {
    DataSource.delete(new String[]{"users", "self", "favorites", id}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        Favorite result = new Gson().fromJson(jsonObject, Favorite.class);
        result.video.favorite = null;
        loader.onLoad(result.video);
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    });
  }

  /**
   * Marks the returned video as favorite using the new favorite record's id, the id
   * favoritesDelete takes.
   */
  public static void favorites(Video item, Video.LoaderOne loader) {
    HashMap<String, String> param = new HashMap<>();
    param.put("video_id", String.valueOf(item.id));
    DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        Favorite result = new Gson().fromJson(jsonObject, Favorite.class);
        result.video.favorite = new ag.a24h.api.models.system.property.Favorite();
        result.video.favorite.id = result.id;
        loader.onLoad(result.video);
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    }, param);
  }

  /**
   * Marks the returned channel as favorite with the record id, as the video variant does.
   */
  public static void favorites(Channel item, Channel.LoaderOne loader) {
    HashMap<String, String> param = new HashMap<>();
    param.put("channel_id", String.valueOf(item.id));
    DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        Favorite result = new Gson().fromJson(jsonObject, Favorite.class);
        result.channel.favorite = new ag.a24h.api.models.system.property.Favorite();
        result.channel.favorite.id = result.id;
        loader.onLoad(result.channel);
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    }, param);
  }

  /**
   * Same request as the Channel overload, keyed by the ChannelList id. Parse errors are caught
   * here and reported as -1.
   */
  public static void favorites(ChannelList item, Channel.LoaderOne loader) {
    HashMap<String, String> param = new HashMap<>();
    param.put("channel_id", String.valueOf(item.id));
    DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        try {
          Favorite result = new Gson().fromJson(jsonObject, Favorite.class);

          result.channel.favorite = new ag.a24h.api.models.system.property.Favorite();

          result.channel.favorite.id = result.id;
          if (loader != null) loader.onLoad(result.channel);
        } catch (JsonSyntaxException | IllegalArgumentException e) {
          e.printStackTrace();
          if (loader != null) loader.onError(-1, new Message(e.getMessage()));
        }
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    }, param);
  }

  /**
   * A null item returns at once without calling the loader, so the caller gets no callback at all.
   * Content is sent with content_type "content" and its string id.
   */
  public static void favorites(Content item, Content.LoaderOne loader) {
    if (item == null) return;
    HashMap<String, String> param = new HashMap<>();
    param.put("content_type", "content");
    param.put("content_id", item.getStringId());
    DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        loader.onLoad(null);
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    }, param);
  }

  /**
   * Same request as the Content overload for a schedule item. There is no null check, and the
   * reply is ignored.
   */
  public static void favorites(ScheduleContentContent item, Content.LoaderOne loader) {
    HashMap<String, String> param = new HashMap<>();
    param.put("content_type", "content");
    param.put("content_id", item.getStringId());
    DataSource.post(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        loader.onLoad(null);
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    }, param);
  }

  /**
   * Fetches users/self/favorites and parses the whole reply as one Favorite object, not an array.
   */
  public static void favorites(Favorite.LoaderOne loader) {
    DataSource.call(new String[]{"users", "self", "favorites"}, new ResponseObject.LoaderAll() {
      @Override
      public void onLoad(String jsonObject) {
        Favorite itemFavorite = new Gson().fromJson(jsonObject, Favorite.class);
        loader.onLoad(itemFavorite);
      }

      @Override
      public void onError(int code, Message error) {
        if (loader != null) loader.onError(code, error);
      }
    }, null);
  }

    /**
     * False when no user is loaded. Otherwise it returns the static user's guest flag.
     */
    public static boolean isGuest() {
      return user != null && user.is_guest;
    }
}
