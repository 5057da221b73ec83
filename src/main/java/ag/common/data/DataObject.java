package ag.common.data;

import ag.common.models.JObject;

/**
 * Base of the Gson models the API returns. It declares no JSON field of its own, so each model
 * keeps its own "id" field (int, long or string) and answers getId() from it.
 */
public class DataObject extends JObject {

    /**
     * Callback for a list of any models, used where the element type depends on the request.
     */
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(DataObject[] items);
    }
}
