package ag.advertising.models;

import ag.common.data.DataObject;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The VAST elements as GsonXml maps them (XMLTransport.getGsonXml): child elements by name,
 * attributes as "@name", text and CDATA as "$". Elements that may repeat, or may come as bare text
 * as well as with attributes, are read as arrays, which GsonXml fills in both cases. Getters never
 * return null: a missing element reads as an empty one, so callers can walk the tree without
 * checks.
 */
public class XMLVastModels {

    private static final Tracking[] NO_TRACKING = new Tracking[0];

    /**
     * An URL element such as the Error of a VAST without ads.
     */
    public static class Tracker extends DataObject {
        @SerializedName("$")
        public String url;
    }

    /**
     * A Tracking, Error, ClickThrough or ClickTracking element: an URL, with its event for Tracking.
     */
    public static class Tracking extends DataObject {
        @SerializedName("@event")
        public String event = "";

        @SerializedName("$")
        public String value = "";

        public String getEvent() {
            return event == null ? "" : event;
        }

        /**
         * The URL without the blanks around it.
         */
        public String getValue() {
            return value == null ? "" : value.trim();
        }
    }

    public static class Impression extends DataObject {
        @SerializedName("@id")
        public String id;

        @SerializedName("$")
        public String url = "";

        public String getUrl() {
            return url == null ? "" : url.trim();
        }
    }

    public static class AdSystem extends DataObject {
        @SerializedName("@version")
        public String version;

        @SerializedName("$")
        public String value = "";
    }

    /**
     * One file of a linear creative. value is its URL.
     */
    public static class MediaFile extends DataObject {
        @SerializedName("@id")
        public String id;

        @SerializedName("@type")
        public String type = "";

        @SerializedName("@delivery")
        public String delivery;

        @SerializedName("@bitrate")
        public int bitrate;

        @SerializedName("@width")
        public int width;

        @SerializedName("@height")
        public int height;

        @SerializedName("$")
        public String value = "";

        public String getType() {
            return type == null ? "" : type;
        }

        /**
         * kbit/s, 0 when not given.
         */
        public int getBitrate() {
            return bitrate;
        }

        public String getValue() {
            return value == null ? "" : value.trim();
        }

        @Override
        public String toString() {
            return getType() + " " + getBitrate() + " " + getValue();
        }
    }

    public static class MediaFiles extends DataObject {
        @SerializedName("MediaFile")
        public MediaFile[] mediaFile;

        public MediaFile[] getMediaFile() {
            return mediaFile == null ? new MediaFile[0] : mediaFile;
        }
    }

    public static class TrackingEvents extends DataObject {
        @SerializedName("Tracking")
        public Tracking[] tracking;

        public Tracking[] getTracking() {
            return tracking == null ? NO_TRACKING : tracking;
        }
    }

    public static class VideoClicks extends DataObject {
        @SerializedName("ClickThrough")
        public Tracking[] clickThrough;

        @SerializedName("ClickTracking")
        public Tracking[] clickTracking;

        /**
         * Only ClickThrough elements with an URL.
         */
        public Tracking[] getClickThrough() {
            if (clickThrough == null) return NO_TRACKING;
            int n = 0;
            for (Tracking t : clickThrough)
                if (t != null && !t.getValue().isEmpty()) n++;
            Tracking[] result = new Tracking[n];
            n = 0;
            for (Tracking t : clickThrough)
                if (t != null && !t.getValue().isEmpty()) result[n++] = t;
            return result;
        }

        public Tracking[] getClickTracking() {
            return clickTracking == null ? NO_TRACKING : clickTracking;
        }
    }

    public static class Linear extends DataObject {
        /**
         * "hh:mm:ss" or a percentage such as "25%".
         */
        @SerializedName("@skipoffset")
        public String skipOffset;

        @SerializedName("Duration")
        public String duration;

        @SerializedName("TrackingEvents")
        public TrackingEvents trackingEvents;

        @SerializedName("VideoClicks")
        public VideoClicks videoClicks;

        @SerializedName("MediaFiles")
        public MediaFiles mediaFiles;

        public TrackingEvents getTrackingEvents() {
            return trackingEvents == null ? new TrackingEvents() : trackingEvents;
        }

        public VideoClicks getVideoClicks() {
            return videoClicks == null ? new VideoClicks() : videoClicks;
        }

        public MediaFiles getMediaFiles() {
            return mediaFiles == null ? new MediaFiles() : mediaFiles;
        }
    }

    /**
     * A creative. Only its Linear part is read; a creative without one (companion, non-linear)
     * reads as an empty Linear.
     */
    public static class Creative extends DataObject {
        @SerializedName("@id")
        public String id;

        @SerializedName("Linear")
        public Linear linear;

        public Linear getLinear() {
            return linear == null ? new Linear() : linear;
        }
    }

    /**
     * Read by CreativesAdapter, not field by field.
     */
    @JsonAdapter(CreativesAdapter.class)
    public static class Creatives extends DataObject {
        @SerializedName("Creative")
        public Creative[] creative;

        public Creative[] getCreative() {
            return creative == null ? new Creative[0] : creative;
        }
    }

    /**
     * GsonXml builds the array of a same-name list only when the reader asks for one, and for a
     * Creative without attributes whose first child is an element it closes that array wrongly
     * ("END_ARRAY expected, but met END_OBJECT"). Read as an object, the same XML arrives as one
     * "Creative" name per element, so the creatives are collected that way.
     */
    public static class CreativesAdapter implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            final TypeAdapter<Creative> creativeAdapter = gson.getAdapter(Creative.class);
            return (TypeAdapter<T>) new TypeAdapter<Creatives>() {
                @Override
                public void write(JsonWriter out, Creatives value) throws IOException {
                    out.beginObject();
                    out.name("Creative");
                    out.beginArray();
                    for (Creative creative : value.getCreative())
                        creativeAdapter.write(out, creative);
                    out.endArray();
                    out.endObject();
                }

                @Override
                public Creatives read(JsonReader in) throws IOException {
                    Creatives creatives = new Creatives();
                    // an empty <Creatives></Creatives> may come as a string or null
                    if (in.peek() != JsonToken.BEGIN_OBJECT) {
                        in.skipValue();
                        return creatives;
                    }
                    List<Creative> list = new ArrayList<>();
                    in.beginObject();
                    while (in.hasNext()) {
                        String name = in.nextName();
                        if ("Creative".equals(name) && in.peek() == JsonToken.BEGIN_OBJECT)
                            list.add(creativeAdapter.read(in));
                        else
                            in.skipValue();
                    }
                    in.endObject();
                    creatives.creative = list.toArray(new Creative[0]);
                    return creatives;
                }
            };
        }
    }

    /**
     * An Extension element: its type, its text (getData) and, for the nroa_inform extension, the
     * Title and Url children.
     */
    public static class Extension extends DataObject {
        @SerializedName("@type")
        public String type = "";

        @SerializedName("$")
        public String data = "";

        @SerializedName("Title")
        public String Title;

        @SerializedName("Url")
        public String Url;

        public String getData() {
            return data == null ? "" : data.trim();
        }
    }

    public static class Extensions extends DataObject {
        @SerializedName("Extension")
        public Extension[] extension;

        public Extension[] getExtension() {
            if (extension == null) return new Extension[0];
            for (Extension e : extension)
                if (e != null && e.type == null) e.type = "";
            return extension;
        }
    }

    /**
     * The body of an Ad: an InLine, or a Wrapper, which has the same parts plus VASTAdTagURI.
     */
    public static class InLine extends DataObject {
        @SerializedName("AdSystem")
        public AdSystem[] adSystem;

        @SerializedName("Error")
        public Tracking[] error;

        @SerializedName("Impression")
        public Impression[] impression;

        @SerializedName("Creatives")
        public Creatives creatives;

        @SerializedName("Extensions")
        public Extensions extensions;

        /**
         * The address of the next VAST document, in a Wrapper only.
         */
        @SerializedName("VASTAdTagURI")
        public String VASTAdTagURI;

        public String getAdSystem() {
            if (adSystem == null || adSystem.length == 0 || adSystem[0].value == null) return "";
            return adSystem[0].value.trim();
        }

        /**
         * The first Error URL, "" when there is none.
         */
        public String getError() {
            if (error == null) return "";
            for (Tracking t : error)
                if (t != null && !t.getValue().isEmpty()) return t.getValue();
            return "";
        }

        public Impression[] getImpression() {
            return impression == null ? new Impression[0] : impression;
        }

        public Creatives getCreatives() {
            return creatives == null ? new Creatives() : creatives;
        }

        public Extensions getExtensions() {
            return extensions == null ? new Extensions() : extensions;
        }
    }

    public static class Ad extends DataObject {
        @SerializedName("@id")
        public String id;

        @SerializedName("@sequence")
        public String sequence;

        @SerializedName("InLine")
        public InLine inLine;

        @SerializedName("Wrapper")
        public InLine wrapper;

        /**
         * The InLine, or else the Wrapper; an Ad with neither reads as an empty InLine.
         */
        public InLine getInLine() {
            if (inLine != null) return inLine;
            if (wrapper != null) return wrapper;
            return new InLine();
        }
    }
}
