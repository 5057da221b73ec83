package ag.common.models;

import java.io.Serializable;

/**
 * Root of every object that travels through the event bus (GlobalVar.action -> call()) and through
 * intents as the "obj" extra, so it is Serializable. Models give their own id.
 */
public class JObject implements Serializable {

    /**
     * Objects without an id of their own answer 0.
     */
    public long getId() {
        return 0;
    }
}
