package ag.common.models;

/**
 * A plain id + name item for the simple list adapters (keyboard keys, keyboard sets).
 */
public class Simple extends JObject {
    public long id;
    public String name;

    public Simple() {
    }

    public Simple(long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public long getId() {
        return id;
    }
}
