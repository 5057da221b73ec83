package ag.common.data;

import ag.a24h.api.models.system.Name;

/**
 * A setting value picked from a list (stream type, start profile): the choices and whether this
 * value is the selected one.
 */
public interface ValueSelect {
    boolean isSelect();

    Name[] getList();
}
