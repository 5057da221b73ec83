package ag.a24h.api;

import ag.a24h.api.models.SearchResult;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Calls of the older screens that belong to no model: the programme/video search of the legacy
 * search screen (GET search?text&limit&offset, pages of 20).
 */
public class Api {
    private static final int SEARCH_LIMIT = 20;

    public static DataSource.dataClient search(String text, SearchResult.Loader loader) {
        return search(text, 0, loader);
    }

    /**
     * The loader gets the query text back with the page, so it can drop pages of an older query.
     */
    public static DataSource.dataClient search(final String text, int offset, final SearchResult.Loader loader) {
        HashMap<String, String> params = new HashMap<>();
        try {
            // the transport does not encode query values
            params.put("text", URLEncoder.encode(text, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            params.put("text", text.replace("+", "%2B").replace(" ", "+"));
        }
        params.put("limit", String.valueOf(SEARCH_LIMIT));
        params.put("offset", String.valueOf(offset));
        return DataSource.call(new String[]{"search"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                SearchResult[] results;
                try {
                    results = new Gson().fromJson(json, SearchResult[].class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                if (loader != null)
                    loader.onLoad(text, results == null ? new SearchResult[0] : results);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        }, params);
    }
}
