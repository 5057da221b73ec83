/*
 * Holds the equipment partner record parsed from JSON and a process-wide active partner. getActive
 * lazily calls init when nothing has been set, so callers get a placeholder partner with id 0
 * named "unknown" until setActivePartner installs a real one. getPartner reduces the active
 * partner to its name.
 */
package ag.a24h.api;

import ag.a24h.api.models.system.Period;
import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Справочник провайдеров оборудования.
 */
public class Partner extends DataObject {

    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("period")
    public Period period;
    @SerializedName("free_channels")
    public int freeChannels = 0;
    static private Partner activePartner;

    @SuppressWarnings("unused")
    public static String getPartner() {
        // The "unknown" fallback is used only when init failed to install the placeholder partner.
        return getActive() != null ? getActive().name : "unknown";
    }

    @Override
    public long getId() {
        return id;
    }

    public Partner(long id, String title, Period period) {
        this.id = id;
        this.name = title;
        this.period = period;
    }

    public int getFreeChannels() {
        // A current provider user, when one exists, overrides this partner's own count, which
        // stays 0 when the JSON omits free_channels.
        return Users.Provider.getCurrent() != null ? Users.Provider.getCurrent().freeChannelsCount : this.freeChannels;
    }

    public static void init() {
        try {
            Partner unknown = new Partner(0, "unknown", new Period(7, 0, 0));
            Partner.setActivePartner(unknown);
        } catch (NoSuchMethodError | NoSuchFieldError e) {
            e.printStackTrace();
        }
    }

    public enum PartnersType {
        unknown(0),
        ott(1),
        xiaomi(2),
        wildred(3),
        sony(4),
        provider(5);

        private final int id;

        PartnersType(int id) {
            this.id = id;
        }

        public int index() {
            return id;
        }
    }

    public static void setActivePartner(Partner partner) {
        activePartner = partner;
    }

    public static Partner getActive() {
        if (activePartner == null) {
            init();
        }
        return activePartner;
    }
}
