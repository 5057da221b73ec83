/*
 * Builds the search screen's control panel: a row of keyboard charsets, a six-column grid of the
 * chosen charset's keys, a voice-input button, the query text, and a child SearchViewFragment that
 * lists results. Grid clicks, hardware letters, Delete and recognized speech all end in showText,
 * which stores and shows the query and calls search. search cancels the previous request and
 * starts a new one once the trimmed query has at least 3 characters. Results come back through
 * onLoad in pages of 20 and are numbered by position. A full page schedules the next request, and
 * mSearchTextValue is compared on each reply so that replies to an old query are dropped.
 */
package ag.a24h.search;

import ag.a24h.R;
import ag.a24h.api.Api;
import ag.a24h.api.Message;
import ag.a24h.api.models.SearchResult;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.v4.holders.ButtonHolders;
import ag.a24h.v4.holders.NumberHolders;
import ag.common.data.DataObjectAdapter;
import ag.common.data.DataSource;
import ag.common.models.JObject;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.Grid;
import ag.common.widget.ListHorizontal;
import ag.common.wrapper.FirebaseWrapper;
import ag.common.wrapper.KeyWrapper;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Класс окна управления - состоит из двух полей - слева кнопки поиска и вверху поиск
 */
public class ControlsFragment extends Base24hFragment implements SearchResult.Loader{
    final static protected String TAG = "ControlsFragment";
    /**
     * -1 matches no charset id, since ids run from 0, so the first charset callback that reaches
     * the id check loads its keys.
     */
    protected long currentKeyboard = -1; // Код выбранного набора клавиатуры
    private ImageButton buttonVoice; ///< кнока голосового ввода
    /**
     * Saved on DPAD right, then restored on DPAD left or when the fragment root regains focus.
     */
    private View lastView; ///< прошлый фокус
    private ApiViewAdapter<?> mCars; ///< виджет с клавиатурой
    private ApiViewAdapter<?> mCharTypes; ///< виджет с видами клавиатуры
    private Grid mCharGrid; //< виджет с клавишами
    private TextView mSearchText; ///< Строка поиска, что в ней набрали
    /**
     * onActivityResult compares against this to tell the recognizer's reply from other results.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100; ///< ответы по голосовому вводу
    /**
     * Sent with each input_voice metric, so each prompt is numbered.
     */
    private long input_voice = 0;

    private SearchViewFragment searchViewFragment; ///< поиск видео и программ

    private long lastTime = 0;

    /**
     * Text built by addChar and by voice input; mSearchTextValue holds whatever was last shown and
     * searched, which a searchText event can set without changing this.
     */
    private String mValue = "";
    private String mSearchTextValue = "";
    private int offset = 0; ///< Мы пробуем получать не все найденные сразу программу и видео, а по 20 штук
    private ArrayList<SearchResult> result = new ArrayList<>(); ///< Результаты поиска
    /**
     * Handle of the latest request; search cancels it before starting another, and the paging step
     * in onLoad replaces it.
     */
    private DataSource.dataClient client; //< Клиентская ссылка, складываем, чтобы остановить

    /**
     * Compared by reference, so a focus metric is sent only when focus moves to a different
     * result.
     */
    private SearchResult focusObject; ///< Объект результата поиска, на котором сейчас фокус



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_search_controls, container, false);
        init();

        buttonVoice = mMainView.findViewById(R.id.voice);
        // A darker tint marks the focused voice button and a light one its resting state.
        buttonVoice.setOnFocusChangeListener( (view, hasFocus) -> {
            if (hasFocus)
                buttonVoice.setColorFilter(Color.parseColor("#606060"));
            else
                buttonVoice.setColorFilter(Color.parseColor("#AAEEEEEE"));
        });


        buttonVoice.setOnClickListener(view -> promptSpeechInput());

        mSearchText = mMainView.findViewById(R.id.textSearch);

        mCharGrid = mMainView.findViewById(R.id.charsList);
        mCharGrid.setLayoutManager(new GridLayoutManager(getContext(), 6));


        // виды клавиатур
        ListHorizontal charTypes = mMainView.findViewById(R.id.charTypes);
        charTypes.setLayoutManager(new LinearLayoutManager(mMainView.getContext(), RecyclerView.HORIZONTAL, false));


        //Получим все возможные клавиатуры
        String[] kbs = KeyWrapper.getKeyboardCharsets();
        Simple[] kts = new Simple[kbs.length];
        int i = 0;
        // kts[i] is evaluated before i++ runs, so element k gets id k and ids run from 0 to
        // kbs.length - 1.
        for (String kb:kbs)
            kts[i] = new Simple(i++, kb);

        // все виды клавиатур в горизонтальном списке
        mCharTypes = new ApiViewAdapter<>(kts, (view, obj, focusType) -> {
            // For an unselected view, the callback stops here when mCharTypes.updateFocus()
            // returns true, and the keys are not changed.
            if(!view.isSelected()) {
                if (mCharTypes.updateFocus())
                    return;
            }
            // Only a change of charset rebuilds the key grid; repeated callbacks for the current
            // charset do nothing.
            if (currentKeyboard != obj.getId()) {
                currentKeyboard = obj.getId();
                if (getActivity() == null)
                    return;
                // showChars replaces the grid's adapter, and view changes must run on the UI
                // thread.
                getActivity().runOnUiThread(() -> {
                    Log.i(TAG, "currentKeyboard:" + currentKeyboard);
                    showChars(KeyWrapper.getKeyboardChar(((Simple)obj).name));
                });
            }
        }, ButtonHolders.class, (int) kts[0].getId(), true);


        charTypes.setAdapter(mCharTypes);

        // The list may not have created its first row yet, so focusFirst retries until it can mark
        // it selected.
        focusFirst(0);

        if (getActivity() != null) {
            searchViewFragment = new SearchViewFragment();
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.grid_search,searchViewFragment).commit();
            // The position comes from the result's id, which onLoad sets to its index in the full
            // list, and the metric names the item as video or program.
            searchViewFragment.setOnItemViewSelectedListener((itemViewHolder, item, holder, row) -> {
                SearchResult sro = (SearchResult) item;
                if (item != null) {
                    int index = ((DataObjectAdapter)searchViewFragment.getAdapter()).getPosition(sro.id);
                    if (focusObject != sro) {
                        focusObject = sro;
                        if (sro.video != null)
                            Metrics.event("search_focus_"+index+"_video", sro.video.getId());
                        else
                            Metrics.event("search_focus_"+index +"_program", sro.program.getId());
                    }
                }
            });
            // Videos open with showVideo, while programs are only logged; both kinds then send a
            // Firebase search event whose item_id is the item's name prefixed with vod- or prg-.
            searchViewFragment.setOnItemViewClickedListener((itemViewHolder, item, holder, row)-> {
                SearchResult sro = (SearchResult) item;
                if (sro.video != null) {
                    Metrics.event("search_video", sro.video.getId());
                    showVideo(sro.video.getId());
                } else {
                    Metrics.event("search_program", sro.program.getId());
                }
                Bundle bundle = new Bundle();
                bundle.putString("SDK", String.valueOf(Build.VERSION.SDK_INT));
                bundle.putString("item_name", sro.video != null ? sro.video.name:sro.program.name);
                bundle.putString("content_type", sro != null && sro.video != null ? "video":"program");
                bundle.putString("item_id",  sro != null && sro.video != null ? "vod-"+sro.video.name : "prg-"+sro.program.name);
                FirebaseWrapper.logEvent("search", bundle);
            });
        }

        // When focus lands on the fragment root, it is passed back to the view saved by DPAD
        // right.
        mMainView.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && lastView != null) {
                lastView.requestFocus();
            }
        });
        return mMainView;
    }

    /**
     * Груз для вызова в потоке после первоначальной загрузки, надо пробовать еще, если не нашли кнопок
     * @param test Номер попытки
     */
    private void focusFirst(int test) {
        // Attempts 0 to 100 run, 100 ms apart, so it stops after about ten seconds.
        if (test > 100)
            return;

        ListHorizontal charTypes = mMainView.findViewById(R.id.charTypes);
        // Position 0 has no ViewHolder until the list binds it; until then the check is posted
        // again after 100 ms with a higher attempt number.
        RecyclerView.ViewHolder row = charTypes.findViewHolderForAdapterPosition(0);
        if (row != null)
            row.itemView.setSelected(true);
        else
            new Handler().postDelayed(() -> focusFirst(test+1),100);

    }


    /**
     * Showing google speech input dialog
     * */
    private void promptSpeechInput() {
        // The post-increment sends the count of earlier prompts, then raises it.
        Metrics.event("input_voice", input_voice++);

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));
        try {
            // If no app handles the recognizer intent, the catch logs a metric, returns focus to
            // the voice button and shows the speech_not_supported message.
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException | NullPointerException a) {
            Metrics.event("input_voice_error", 0);
            buttonVoice.requestFocus();
            GlobalVar.GlobalVars().error(new Message(WinTools.getContext().getResources().getString(R.string.speech_not_supported)),4);
        }
    }

    /**
     * Ищем фокус на кнопке голосового ввода
     */
    private void buttonVoiceRequestFocus() {
        new Handler().postDelayed(() -> {
            // Each false from requestFocus schedules another try one second later, with no limit
            // on tries.
            if (!buttonVoice.requestFocus())
                buttonVoiceRequestFocus();
        }, 1000);
    }

    /**
     * Receiving speech input
     * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This check runs for every result code, before and apart from the speech request check
        // below.
        if (ActivityResult.getValue(resultCode) == ActivityResult.exit_to_play && getActivity() != null) {
            getActivity().setResult(ActivityResult.exit_to_play.index());
            getActivity().finish();
        }

        // Speech text is read only from a RESULT_OK reply to the speech request that carries data.
        if (requestCode != REQ_CODE_SPEECH_INPUT || resultCode != Activity.RESULT_OK || data == null)
            return;

        ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // The first hypothesis becomes the whole query, replacing mValue rather than being
        // appended, and showText starts the search.
        if (result != null && result.size() > 0) {
            String text = result.get(0);
            showText(mValue = text);
        }

        buttonVoiceRequestFocus();
    }

    /**
     * слушаем наж. кнопки пульта или клавиатуры
     * @param event событие
     * @return успешно обработали или нет
     */
    @Override
    public boolean dispatchKeyEvent( KeyEvent event ){
        // Key-up and other actions go straight to the default dispatch.
        if(event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        long t = System.currentTimeMillis();
        // A key-down within 10 ms of the last handled one is passed on without typing.
        if(t - lastTime <= 10)
            return super.dispatchKeyEvent(event);
        lastTime = t;

        boolean handled = false;
        // getUnicodeChar gives 0 for keys with no character, and 0 is outside every range below.
        char pressedKey = (char) event.getUnicodeChar();
        Log.i(TAG, "pressedKey:" + pressedKey);
        // checking if the alphabet key is pressed by user
        if ((pressedKey >= '\u0430' && pressedKey <= '\u044f') || (pressedKey >= '\u0410' && pressedKey <= '\u042f') || (pressedKey >= 'a' && pressedKey <= 'z') || (pressedKey >= 'A' && pressedKey <= 'Z') || (pressedKey >= '0' && pressedKey <= '9') ) {
            // For example, 'Q' is added as 'q'.
            String str = String.valueOf(pressedKey).toLowerCase();
            if(str.length() == 1) {
                // The key goes out as an addChar action, the same name onEvent handles by calling
                // addChar with the PressChar's key.
                action("addChar", 0, new PressChar(str));
                handled = true;
            }
        }
        Log.i(TAG, "getKeyCode: "+event.getKeyCode());
        switch(event.getKeyCode()) {
            // Clearing lastView means a second left press falls through to default handling.
            case KeyEvent.KEYCODE_DPAD_LEFT: // Нажали стрелку влево
                if (lastView != null) {
                    lastView.requestFocus();
                    lastView = null;
                    handled = true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT: // Нажали стрелку вправо
                // Right saves the current focus for the way back, and the key is consumed only
                // when there are no results, which keeps focus on this panel.
                if (getActivity() != null)
                    lastView = getActivity().getCurrentFocus();
                handled = result == null || result.size() == 0;
                break;

            case KeyEvent.KEYCODE_DEL:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    Log.i(TAG, "!!getKeyCode: "+event.getKeyCode());
                    // '<' is the backspace key in addChar.
                    action("addChar", 0, new PressChar("<"));
                }
                break;

        }
        return handled || super.dispatchKeyEvent(event);
    }

    /**
     * Показываем буквы, все разобраны
     * @param strings Массив строк, буквы или символы
     */
    private void showChars(final String[] strings) {
        // Each key's id is its index, so the click handler can find the pressed key's string in
        // require.
        Simple[] require = new Simple[strings.length];
        for(int i = 0 ; i < strings.length ; i++)
        {
            // The anonymous subclass returns the id field, set just below, from getId, and the
            // click handler uses that value as the index.
            require[i] = new Simple() {
                @Override
                public long getId() {
                    return id;
                }
            };
            require[i].name = strings[i];
            require[i].id = i;
        }

        // A new adapter replaces the old one on every charset change.
        mCars = new ApiViewAdapter<>(require, (view, obj, focusType) -> {
            if (!view.isSelected()) {
                if (mCars.updateFocus())
                    return;
                view.setSelected(true);
            }
            // Only clicks type a key; focus changes just update the selection.
            if (focusType == FocusType.click) {
                addChar(require[(int) obj.getId()].name);
            }
        }, NumberHolders.class, (int) require[0].getId(), false);

        mCharGrid.setAdapter(mCars);

    }

    /**
     * Пользователь нажал кнопку в поле поиска
     * @param c Символ кнопки
     */
    private void addChar(String c)
    {
        Metrics.eventUnique("add_char");
        // '_' types a space and '<' deletes the last character, doing nothing on an empty query;
        // any other string is appended whole, e.g. "ab" then "<" gives "a".
        switch (c){
            case "_":
                mValue += " ";
                break;
            case "<":
                // Удаляем символ заменой строки
                if (mValue.length() > 0)
                    mValue = mValue.substring(0, mValue.length() - 1);
                break;
            default:
                // Просто добавляем значение к строке
                mValue += c;
        }

        // Every key, including a delete, restarts the search.
        showText(mValue);
    }

    /**
     * Разобрали текст для поиска
     * @param str Текст поиска
     */
    private void showText(String str) {
        mSearchTextValue = str;
        mSearchText.setText( str);
        search();
    }

    /**
     * Приступаем к поиску
     */
    private void search() {
        // Old results and the pending request are dropped before the length check, so shortening
        // the query below 3 characters still empties the list.
        result.clear();
        if(client != null)
            client.cancel();

        // Убираем отображение результатов
        ((DataObjectAdapter) searchViewFragment.getAdapter()).setData(new SearchResult[]{});

        // Запускаемся только при длине строки не менее 3 символов
        if (mSearchTextValue.trim().length() < 3)
            return;
        offset = 0;

        // Получаем результаты поиска
        result = new ArrayList<>();
        client = Api.search(mSearchTextValue, ControlsFragment.this);
    }

    /**
     * Обрабатываем широковещательные сообщения
     * @param action тип сообщения
     * @param pid идентификатор
     * @param data Данные
     */
    @Override
    protected void onEvent(String action, long pid, Intent data) {
        super.onEvent(action, pid, data);
        switch(action) {
            // Показывают прогу
            case "searchText":
                // searchText shows and searches the given name but leaves mValue as it was, so the
                // next typed key continues from the earlier typed text.
                Name programItem = (Name) data.getSerializableExtra("obj");
                if(programItem != null)
                    showText(programItem.name);
                break;

            case "addChar":
                PressChar key = (PressChar) data.getSerializableExtra("obj");
                if(key != null)
                    addChar(key.key);
                break;
        }
    }

    /**
     * Нажатая клавиша, передаётся событием addChar
     */
    public static class PressChar extends JObject {

        final
        @SerializedName("key")
        String key;

        PressChar(String key){
            this.key = key;
        }

        /**
         * Every key reports id 0; the character travels only in key.
         */
        @Override
        public long getId() {
            return 0;
        }
    }


    /**
     * Ошибка при получении результатов поиска, показываем её
     * @param id Код ошибки
     * @param m Сообщение от сервера
     */
    @Override
    public void onError(int id, Message m) {
        GlobalVar.GlobalVars().error(m, 2);
    }

    /**
     * Ответ от получения данных пришло вещи, проверим, вдруг еще осталось чего
     * @param text Текст поиска
     * @param data Найденные результаты
     */
    @Override
    public void onLoad(String text, SearchResult[] data) {
        Log.i(TAG, "searchText: " + text + " len:" + data.length);
        // An empty page ends paging and leaves the shown list as it is.
        if(data.length == 0)
            return;
        // A request can finish after the user has typed more, so replies for an older query are
        // ignored.
        if(!text.equals(mSearchTextValue))
            return;

        // For example, with 20 results already held, the second page's items get ids 20 to 39.
        int i = result.size();
        for(SearchResult res:data) {
            // Ids continue across pages, so each equals the result's position in the full list.
            res.id = i++;
            result.add(res);
        }
        ((DataObjectAdapter) searchViewFragment.getAdapter()).setData(result.toArray(new SearchResult[]{}));

        if (data.length == 20) {

            // Да, мы получили найденный результат из 20 позиций
            // Вероятно, найдено еще что-то

            new Handler().postDelayed(() -> {
                // The query is checked again after the 100 ms delay, so typing in the meantime
                // stops this chain; otherwise offset moves from 0 to 20 for the second page, 40
                // for the third.
                if(!text.equals(mSearchTextValue))
                    return;
                offset += 20;
                client = Api.search(mSearchTextValue, offset, ControlsFragment.this);
            }, 100);
        }
    }
}
