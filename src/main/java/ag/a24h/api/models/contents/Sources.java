package ag.a24h.api.models.contents;

import ag.a24h.api.models.Library;
import ag.common.data.DataLongObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * Where a content can be watched (contents/{id}/sources): the libraries that hold it and the
 * channel archive recordings of it.
 */
public class Sources extends DataLongObject {
    @SerializedName("libraries")
    public Library[] libraries;
    @SerializedName("catchups")
    public CatchUp[] catchUps;

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Sources sources);
    }

    public int getLibrariesSize() {
        return libraries == null ? 0 : libraries.length;
    }

    public Library[] getLibraryes() {
        return libraries == null ? new Library[0] : libraries;
    }

    public boolean isEmpty() {
        return getLibrariesSize() == 0 && (catchUps == null || catchUps.length == 0);
    }
}
