/*
 * Keeps this device's A/B test group assignments and answers feature checks from them. start runs
 * once per process. It calls init to read the resource flags and the persisted assignments. When
 * A/B testing is enabled, load then fetches the server's test list and parse merges it into
 * statisticGroups, saves the result and rebuilds statisticValue before the caller's Runnable runs.
 * All state is static and shared by these methods, so useFuture returns false until init or parse
 * has filled statisticGroups.
 */
package ag.a24h.api;

import ag.a24h.R;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AbTest extends DataObject {
    private final static String TAG = "AbTest";
    private final static String STORE_KEY = "AB_TEST_STATISTIC_KEY";

    /**
     * Test ids this build takes part in, filled from the available_tests resource array; parse
     * ignores server tests outside it.
     */
    static ArrayList<Integer> availableTests = new ArrayList<>();
    static boolean use_ab_test = false;
    static boolean isInit = false;
    /**
     * Keyed by the test id written as a decimal string, matching the JSON object keys it is saved
     * under; each value holds the group id and the names of its enabled features.
     */
    static HashMap<String,AbTestGroup> statisticGroups = new HashMap<>();
    /**
     * JSON object that maps each still-active test id to its group id, for example {"5":2}; it
     * stays "{}" until parse runs.
     */
    private static String statisticValue="{}";
    public static boolean isInitStart = false;

    @SerializedName("id")
    public int id;

    @SerializedName("group_id")
    public int groupId;

    @SerializedName("features")
    public HashMap<String, Boolean> features;

    public static class AbTestGroup extends DataObject {
        @SerializedName("id")
        public int id;

        @SerializedName("features")
        public ArrayList<String> features;

        public AbTestGroup(int id, ArrayList<String> features){
            this.id = id;
            this.features = features;
        }

        /**
         * Keeps only the features switched on, so {"dark":true,"promo":false} becomes ["dark"].
         */
        public AbTestGroup(int id, HashMap<String, Boolean> features){
            this.id = id;
            this.features = new ArrayList<>();

            for(Map.Entry<String, Boolean> f : features.entrySet()){
                if(!f.getValue()) continue;
                Log.i(TAG, "Features: " + f.getKey());
                this.features.add(f.getKey());
            }
        }
    }

    /**
     * Returns on the first stored group that lists the feature and logs ab_use with that group's
     * id. When several groups list it, HashMap iteration order decides which id is reported.
     */
    public static boolean useFuture(String feature){

        for (Map.Entry<String, AbTest.AbTestGroup> paar : statisticGroups.entrySet()) {
            AbTest.AbTestGroup item = paar.getValue();

            for(String f : item.features) {
                if (f.equals(feature)) {
                    Metrics.event("ab_use",item.id);
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * The guard makes the body run once, so availableTests does not gain duplicate ids. An empty
     * stored string leaves statisticGroups as it is, and unreadable JSON resets it to an empty
     * map.
     */
    static void init(){
        if (isInit) return;
        isInit = true;
        use_ab_test = WinTools.getContext().getResources().getBoolean(R.bool.use_ab_test);

        for(int t : WinTools.getContext().getResources().getIntArray(R.array.available_tests))
            availableTests.add(t);

        String statistic = GlobalVar.GlobalVars().getPrefStr(STORE_KEY);

        if(!statistic.isEmpty()) {
            Gson gson = new Gson();

            try {
                statisticGroups = gson.fromJson(statistic, new TypeToken<HashMap<String, AbTest.AbTestGroup>>() {
                }.getType());
            } catch(IllegalStateException | JsonSyntaxException | ClassCastException ex){
                ex.printStackTrace();
                statisticGroups = new HashMap<>();
            }

            Log.i(TAG, "statisticGroups:" + gson.toJson(statisticGroups));
        }
    }

    public static String getStatisticValue(){
        return statisticValue;
    }

    static void parse(AbTest[] tests){
        Gson gson = new Gson();

        boolean changed = false;



        // A test that is already stored keeps its first group, so the device's assignment does not
        // change even if the server later sends another group id.
        for(AbTest t : tests) {
            if (availableTests.contains(t.id)) {

                if(statisticGroups.get(String.valueOf(t.id))==null) {
                    statisticGroups.put(String.valueOf(t.id), new AbTestGroup(t.groupId, t.features));
                }
                changed = true;
            }
        }

        // Removals are collected here and applied after the loop, because removing from
        // statisticGroups while iterating its entry set would throw
        // ConcurrentModificationException.
        ArrayList<String> removed = new ArrayList<String>();
        HashMap<Integer,Integer> statistic = new HashMap<>();

        // Проверим, тесты которые храняться в диске, до сих пор отрабатывают и imенно в той же группе ?
        for (Map.Entry<String, AbTest.AbTestGroup> paar : statisticGroups.entrySet()) {
            String test = paar.getKey();
            AbTest.AbTestGroup item = paar.getValue();

            boolean found1=false, find=false;
            for(AbTest f : tests) {
                if (test.equals(String.valueOf(f.id))){
                    found1=true;
                    break;
                }
            }

            // An entry is kept only when the server still lists the test and availableTests
            // contains it. For example, stored {"5": group 2}, server tests 5 and 7, and available
            // tests [5] give statistic {5:2}; test 7 was skipped by the first loop.
            if(found1) {
                for(int t : availableTests){
                    Log.i(TAG, "test: " + t);
                    if(test.equals(String.valueOf(t))){
                        find = true;
                        statistic.put(t, item.id);
                        break;
                    }
                }

                if(find) continue;

                removed.add(paar.getKey());
            }
            else {
                // не нашли запомненый тест, это означает что его уже завершили и он стал исторический
                // сформируем эвенты для сбора статистики по завершеннным и даже больше работавшим АБ тестам
                // после завершения теста все одновариантно становится и статистика  собирается по фичи в рамках группы
                Metrics.event("ab_remove", Integer.parseInt(test));
                removed.add(test);
            }
            changed = true;
        }
         // удалимся из сохраненых списков, те что уже не работают
        if(changed) {
           // The preferences are rewritten whenever the server lists any available test or a
           // stored entry was dropped.
           for(String r : removed){
               statisticGroups.remove(r);
           }
           GlobalVar.GlobalVars().setPrefStr(STORE_KEY, gson.toJson(statisticGroups));
        }


        // Rebuilt on every parse from the kept entries only, so dropped tests vanish from the
        // value.
        statisticValue = gson.toJson(statistic);
        Log.i(TAG, "STORE_KEY:" + GlobalVar.GlobalVars().getPrefStr(STORE_KEY));
        Log.i(TAG, "statistic:" + statisticValue);

        Metrics.event("ab_init",0);

    }

    /**
     * Later calls run the Runnable at once. When use_ab_test is on, the first call waits for
     * load's success or error callback, and a success arrives about 100 ms after parsing.
     */
    public static void start(final Runnable runnable){
        if(isInitStart){
            runnable.run();
            return;
        }

        isInitStart = true;

        AbTest.init();

        if (AbTest.use_ab_test) {
            AbTest.load(new Loader() {
                @Override
                public void onLoad(AbTest[] listAbTest) {
                    runnable.run();
                }

                @Override
                public void onError(int code, Message message) {
                    runnable.run();
                }
            });
        } else {
            runnable.run();
        }
    }

    /**
     * provider_id is sent only when a network provider is known. Model and device id are
     * URL-encoded before the request to ab_tests/tests.
     */
    public static void load(Loader loaderOne) {
        init();

        HashMap<String,String> params = new HashMap<>();
        if(Users.network!=null && Users.network.provider!=null)
            params.put("provider_id", String.valueOf(Users.network.provider.id));

        params.put("application_type", WinTools.getString(R.string.application_type));
        String vendor = Vendor.getBrand();
        params.put("vendor", vendor);
        params.put("partner", Partner.getPartner());
        // If encoding throws, the value being encoded is left out; a failure on the device id
        // still keeps the model.
        try {
            params.put("model", URLEncoder.encode(vendor + "_" +  Vendor.getModel(), "UTF-8"));
            params.put("device", URLEncoder.encode(Device.getUniqueID(), "UTF-8"));
        } catch (UnsupportedEncodingException | NoSuchMethodError | NoSuchFieldError ex) {
            ex.printStackTrace();
        }

        ResponseObject.LoaderAll loaderAll = new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                try {
                    Gson gson = new Gson();
                    Log.i(TAG, "LOAD: " + body);
                    AbTest[] listAbTest = gson.fromJson(body, AbTest[].class);
                    parse(listAbTest);
                    // сделаем небольшую задержку перед передачей результата
                    new Handler().postDelayed(()-> {
                        // Posted through a Handler on the Looper of the thread running onLoad,
                        // after parse has updated the stored groups; the ab_load action below
                        // fires before this callback.
                        if(loaderOne != null) loaderOne.onLoad(listAbTest);
                    },100);

                    GlobalVar.GlobalVars().action("ab_load", 0);
                } catch (JsonSyntaxException | IllegalStateException ex) {
                    // A reply that fails to parse reaches the caller as code -1 with the exception
                    // message, so start still runs its Runnable.
                    onError(-1, new Message(new Message.Error(ex.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if(loaderOne != null) loaderOne.onError(code, message);
            }
        };

        String[] api = {"ab_tests", "tests"};

        DataSource.call(api, loaderAll, params);
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(AbTest[] listAbTest);
    }
}
