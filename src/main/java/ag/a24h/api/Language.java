/*
 * Models languages from the Users.network lists and the choices made from them. One choice is the
 * interface language, saved under available_languages. The others are per-slot audio and subtitle
 * choices, saved as language_audio<N> and language_subtitle<N>. initLanguages should run once the
 * network's languages are loaded: it sorts each list by priority, fills empty slot preferences
 * from that order and applies the interface locale. AudioLanguage and SubtitleLanguage wrap a
 * language with a slot level to read and write those preferences. Static helpers return the
 * playback languages, where the current live channel's language overrides the stored one.
 */
package ag.a24h.api;

import ag.a24h.R;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.v3.ChannelList;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;

import android.os.Build;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class Language extends Name {
    private static final String TAG = Language.class.getSimpleName();
    @SerializedName("priority")
    public int priority;
    @SerializedName("key")
    public String key;
    @SerializedName("interface")
    public boolean use_interface;

    /**
     * Priority is seeded from id, so for objects built here getId returns the constructor id; for
     * objects read from JSON it returns the JSON priority.
     */
    public Language(long id, String name) {
        super(id, name);
        this.priority = (int) id;
    }

    /**
     * Shows the language name in that language itself, for example "de" gives "Deutsch", and
     * passes it through GlobalVar.showValue.
     */
    public static String getDisplay(String lang) {
        Locale current = new Locale(lang);
        String language = current.getDisplayName(current);
        Log.i(TAG, "lang: " + language + "=>" + language + " langCode:"+lang);
        return GlobalVar.showValue(language);
    }

    /**
     * Returns "" for an empty key. Otherwise it maps the key through key2Lang and shows that
     * language's self-named display name; clang is only logged.
     */
    public String getName() {
        String clang = PropertyWrapper.getCurrentLanguage();
        if( "".equals(key) ) return "";

        String langCode = PropertyWrapper.key2Lang(key);
        Locale current = new Locale(langCode);
        String language = current.getDisplayName(current);

        Log.i(TAG, "lang: " + clang + "=>" + language + " langCode:"+langCode);

        return GlobalVar.showValue(language);
    }

    @Override
    public synchronized boolean isSelect() {
        Language lang = Language.availableLanguage();
        return lang != null && lang.key.equals(key);
    }

    public static void setLanguage(Language lang) {
        // Applies the locale first, then saves the raw key rather than its key2Lang form.
        Log.i(TAG, "setLocale: " + lang.key);
        PropertyWrapper.setLocale(lang.key);
        // справочно что установилось
        Language.setSaveAvailableLanguages( lang.key );
    }

    /**
     * Empty array when the network is not yet known.
     */
    public static Language[] getList() {
        if (Users.network != null)
            return Users.network.getAvailableLanguages();
        return new Language[0];
    }

    public long getId() {
        return priority;
    }

    /**
     * "-" marks a slot that was never stored. For slots 1 to langs.length, the slot is seeded with
     * the matching list entry and the method recurses once; for example, level 2 with [rus, eng]
     * stores eng. A key not in the list gives the off entry: id -1, key "none". Users.network must
     * be non-null.
     */
    public static AudioLanguage getAudio(long level) {
        Language[] langs = Users.network.getAudioLanguages();
        String code = GlobalVar.GlobalVars().getPrefStr("language_audio" + level, "-");
        if ( "-".equals(code) && level <= langs.length && level > 0) {
            GlobalVar.GlobalVars().setPrefStr("language_audio" + level, langs[((int) level) - 1].key);
            return getAudio(level);
        }
        for (Language l : langs)
            if (l.key.equals(code))
                return new AudioLanguage(l.getId(), l.name, l.key, level);
        return new AudioLanguage(-1, WinTools.getContext().getString(R.string.audio_off), "none", level);
    }

    /**
     * Same lookup as getAudio, but for subtitle slots, returning the subtitle_off entry with key
     * "none" when nothing matches.
     */
    public static SubtitleLanguage getSubtitle(long level) {
        Language[] langs = Users.network.getSubtitleLanguages();

        String code = GlobalVar.GlobalVars().getPrefStr("language_subtitle" + level, "-");
        // As for audio, level L defaults to langs[L-1], so level 1 with two subtitle languages
        // stores langs[0].key.
        if ( "-".equals(code) && level <= langs.length && level > 0) {
            GlobalVar.GlobalVars().setPrefStr("language_subtitle" + level, langs[((int) level) - 1].key);
            return getSubtitle(level);
        }
        for (Language l : langs)
            if (l.key.equals(code))
                return new SubtitleLanguage(l.getId(), l.name, l.key, level);
        return new SubtitleLanguage(-1, WinTools.getContext().getString(R.string.subtitle_off), "none", level);
    }

    /**
     * Builds one entry per audio language, all sharing the given level, with ids taken from getId
     * (priority).
     */
    public static AudioLanguage[] getListAudio(long level) {
        if (Users.network != null) {
            Language[] items = Users.network.getAudioLanguages();
            ArrayList<AudioLanguage> list = new ArrayList<>();
            for (Language item : items) list.add( new AudioLanguage(item.getId(), item.name, item.key, level) );
            return list.toArray(new AudioLanguage[0]);
        }
        return new AudioLanguage[0];
    }

    public static SubtitleLanguage[] getListSubtitle(long level) {
        if (Users.network != null) {
            Language[] items = Users.network.getSubtitleLanguages();
            ArrayList<SubtitleLanguage> list = new ArrayList<>();
            for (Language item : items) list.add( new SubtitleLanguage(item.getId(), item.name, item.key, level) );
            return list.toArray(new SubtitleLanguage[0]);
        }
        return new SubtitleLanguage[0];
    }

    /**
     * Users.network must be non-null. Sorting needs API 24 or higher for Map.forEach and lambdas;
     * below that the lists keep server order. Sorting comes before seeding, so slot 1 gets the
     * lowest-priority language.
     */
    public static void initLanguages() {
        Log.i(TAG, "initLanguages");
        if( Users.network.languages != null ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Users.network.languages.forEach((KEY, value) -> {
                    Arrays.sort(value, Comparator.comparingInt(x -> x.priority));
                });
        }

        Language[] langs;
        Language[] availableLangs = Users.network.getAvailableLanguages();

        // язык аудио
        int i = 1;
        langs = Users.network.getAudioLanguages();
        if (langs != null && langs.length > 0)
            for (Language lang : langs) {
                // Only empty slots are filled, so choices already saved are kept and slot i gets
                // the i-th language in the list.
                if (GlobalVar.GlobalVars().getPrefStr("language_audio"+i).isEmpty())
                    GlobalVar.GlobalVars().setPrefStr("language_audio"+i, lang.key);
                i++;
            }

        // субтитры
        i = 1;
        langs = Users.network.getSubtitleLanguages();
        if (langs != null && langs.length > 0)
            for (Language lang : langs) {
                if (GlobalVar.GlobalVars().getPrefStr("language_subtitle"+i).isEmpty())
                    GlobalVar.GlobalVars().setPrefStr("language_subtitle"+i, lang.key);
                i ++;
            }
        // The locale is applied only when at least one interface language exists.
        if (availableLangs != null && availableLangs.length > 0 )
            PropertyWrapper.setLocale(Language.availableLanguagesCode());
    }


    /**
     * Uses an empty default, so it returns "" (after key2Lang) when nothing has been saved.
     */
    public static String getSavedAvailableLanguages() {
        return getSavedAvailableLanguages("");
    }
    public static String setSaveAvailableLanguages(String value) {
        return GlobalVar.GlobalVars().setPrefStr("available_languages", value);
    }

    /**
     * The default for a missing preference is key2Lang(value); the parameter is only logged and
     * used as that default.
     */
    public static String getSavedAvailableLanguages(String value) {
        Log.i(TAG, "saveAvailableLanguages: " + value);
        return GlobalVar.GlobalVars().getPrefStr("available_languages",PropertyWrapper.key2Lang(value));
    }

    /**
     * Resolution order: saved language, then system language, then the first list entry. Both
     * sides go through key2Lang before they are compared.
     */
    public static Language availableLanguage() {
        if (Users.network == null) {
            return null;
        }
        Language[] langs = Users.network.getAvailableLanguages();
        String savingLang = PropertyWrapper.key2Lang(getSavedAvailableLanguages());

        // With no network languages, a saved code is wrapped in a temporary Language with id 0;
        // with nothing saved, the result is null.
        if( langs.length == 0 ) {
            if ( !savingLang.isEmpty() )
                return new Language(0, savingLang);
            return null;
        }

        Log.i(TAG, "saveAvailableLanguages: " + savingLang);
        if (savingLang.isEmpty()) {
            // The system locale gives a three-letter code, which is normalized through key2Lang
            // like the list keys.
            String syslang = WinTools.getContext().getResources().getConfiguration().locale.getISO3Language();
            savingLang = PropertyWrapper.key2Lang(syslang);
            Log.i(TAG, "platform Lang: " + savingLang);
        }

        for (Language lang : langs) {
            String l = PropertyWrapper.key2Lang(lang.key);
            if (l.equals(savingLang))
                return lang;
        }

        // No match falls back to the first entry, which is the lowest priority after initLanguages
        // has sorted the list.
        return langs[0];
    }

    /**
     * With no network it returns the saved code mapped through key2Lang. Otherwise it returns the
     * resolved language's mapped key, or "" when none resolves.
     */
    public static String availableLanguagesCode() {
        if( Users.network == null ) return PropertyWrapper.key2Lang(getSavedAvailableLanguages());
        Language lang = Language.availableLanguage();
        if( lang == null ) return "";

        String locale =  PropertyWrapper.key2Lang(lang.key);

        Log.i(TAG, "setLocale: " + locale);

        return locale;
    }

    public static class AudioLanguage extends Language {
        /**
         * One-based slot number that forms part of the preference key.
         */
        public long level;

        public AudioLanguage(long id, String name, String key, long level) {
            super(id, name);
            this.key = key;
            this.level = level;
        }

        @Override
        public String getName() {
            String name = super.getName();
            if( name.isEmpty() || "none".equals(name) ) name = this.name;
            return name;
        }

        public static String getAudioLanguage() {
            // The stored value, or the default_language resource, is cleared when
            // use_language_interface is set. During live playback a non-null audioLanguage on the
            // current channel overrides both.
            String lang = GlobalVar.GlobalVars().getPrefStr("play_audio_lang", WinTools.getString(R.string.default_language));
            // если включён режим использовать язык интерфейса
            if ( WinTools.getContext().getResources().getBoolean(R.bool.use_language_interface) )
                lang = "";

            if( PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live ){
                ChannelList channel = ChannelList.getCurrent();
                if( channel != null && channel.audioLanguage != null )
                    lang = channel.audioLanguage;
            }

            return lang;
        }

        public static String getTextLanguage() {
            // "--" is returned when nothing is stored; during live playback a non-null
            // subtitleLanguage on the current channel overrides it.
            String lang = GlobalVar.GlobalVars().getPrefStr("play_subtitle_lang", "--");

            if( PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live ){
                ChannelList channel = ChannelList.getCurrent();
                if( channel != null && channel.subtitleLanguage != null )
                    lang = channel.subtitleLanguage;
            }

            return lang;
        }

        /**
         * Returns one stored code per audio slot 1..n, where n is the number of audio languages,
         * using "" for empty slots. The list is empty when there is no network.
         */
        public static ArrayList<String> getAudioLanguages() {
            ArrayList<String> codes = new ArrayList<>();
            if( Users.network != null ) {
                Language[] langs = Users.network.getAudioLanguages();
                String code;
                StringBuilder lang_log = new StringBuilder();
                int i = 1;
                for (Language l : langs) {
                    code = GlobalVar.GlobalVars().getPrefStr("language_audio" + i, "");
                    i++;

                    if( lang_log.length() > 0 ) lang_log.append(",");
                    lang_log.append(code);
                    codes.add(code);
                }
                Log.i(TAG, "audio_keys: "+ lang_log);
            }

            return codes;
        }

        /**
         * Same codes as getAudioLanguages, returned as an array; here Users.network must be
         * non-null.
         */
        public String[] getCurrentList() {
            ArrayList<String> codes = new ArrayList<>();
            Language[] langs = Users.network.getAudioLanguages();
            String code;
            StringBuilder lang_log = new StringBuilder();
            int i = 1;
            for (Language l : langs) {
                code = GlobalVar.GlobalVars().getPrefStr("language_audio" + i, "");
                i++;

                if( lang_log.length() > 0 ) lang_log.append(",");
                lang_log.append(code);
                codes.add(code);
            }
            Log.i(TAG, "audio_keys: "+ lang_log);
            return codes.toArray( new String[0] );
        }

        /**
         * Only the first statement changes state, storing this key in slot level; the loop only
         * logs the slot values.
         */
        public void select() {
            GlobalVar.GlobalVars().setPrefStr("language_audio" + level, key);
            Language[] langs = Users.network.getAudioLanguages();
            String code;
            StringBuilder lang_log = new StringBuilder();
            int i = 1;
            for (Language l : langs) {
                code = GlobalVar.GlobalVars().getPrefStr("language_audio" + i, "");
                i++;

                if( lang_log.length() > 0 ) lang_log.append(",");
                lang_log.append(code);
            }
            Log.i(TAG, "audio_keys: "+ lang_log);
        }

        @Override
        public synchronized boolean isSelect() {
            String lang = GlobalVar.GlobalVars().getPrefStr("language_audio" + level,"");
            return key.equals(lang);
        }

    }

    /**
     * Reuses level, key and getName from AudioLanguage and redirects select and isSelect to the
     * subtitle preference keys.
     */
    public static class SubtitleLanguage extends AudioLanguage {

        public SubtitleLanguage(long id, String name, String key, long level) {
            super(id, name, key, level);
        }

        @Override
        public void select() {
            // Stores this key in subtitle slot level; the rest of the method only logs.
            GlobalVar.GlobalVars().setPrefStr("language_subtitle" + level, key);
            Language[] langs = Users.network.getSubtitleLanguages();
            String code;
            StringBuilder lang_log = new StringBuilder();
            int i = 0;
            for (Language l : langs) {
                code = GlobalVar.GlobalVars().getPrefStr("language_subtitle" + i, "");
                i++;

                if( lang_log.length() > 0 ) lang_log.append(",");
                lang_log.append(code);
            }
            Log.i(TAG, "subtitle_keys: "+ lang_log);
        }

        @Override
        public synchronized boolean isSelect() {
            String lang = GlobalVar.GlobalVars().getPrefStr("language_subtitle" + level, "");
            return key.equals(lang);
        }

        /**
         * Returns one stored code per subtitle slot 1..n, using "" for empty slots, or an empty
         * list when there is no network.
         */
        public static ArrayList<String> getTextLanguages() {
            ArrayList<String> codes = new ArrayList<>();
            if( Users.network != null ) {
                Language[] langs = Users.network.getSubtitleLanguages();
                String code;
                StringBuilder lang_log = new StringBuilder();
                int i = 1;
                for (Language l : langs) {
                    code = GlobalVar.GlobalVars().getPrefStr("language_subtitle" + i, "");
                    i++;

                    if( lang_log.length() > 0 ) lang_log.append(",");
                    lang_log.append(code);
                    codes.add(code);
                }
                Log.i(TAG, "subtitle_keys: "+ lang_log);
            }

            return codes;
        }
    }
}
