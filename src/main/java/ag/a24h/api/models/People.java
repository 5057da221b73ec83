package ag.a24h.api.models;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * A person credited on a content, with the role (director, actor, ...) they are credited in.
 * id is a list position the content card assigns, not the person's id.
 */
public class People extends DataObject {

    public static class Person extends DataObject {
        @SerializedName("id")
        public long id;
        @SerializedName("name")
        public String name;

        @Override
        public long getId() {
            return id;
        }
    }

    public long id;
    @SerializedName("role")
    public String role;
    @SerializedName("person")
    public Person person;

    @Override
    public long getId() {
        return id;
    }
}
