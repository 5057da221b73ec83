/*
 * Builds the name and value rows for the settings information screen: support contact, account,
 * device, stream type, provider, IP address, app version, optional DRM status and API statistics.
 * getList builds the rows once into a static array and later calls return that same array, so the
 * values are those read on the first call. Ids are list positions, current returns row 0, and
 * isSelect marks only that row. version appends an A/B test marker to the build version.
 */
package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.a24h.api.AbTest;
import ag.a24h.api.Device;
import ag.a24h.api.Users;
import ag.a24h.api.drm.DRMConfig;
import ag.a24h.api.models.Stream;
import ag.common.data.HTTPStat;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Info extends Name {
    @SerializedName("Value")
    private final String value;
    public String getValue(){ return value;}

    /**
     * A static cache shared by every caller; it is never cleared here.
     */
    private static Info[] list;
    private Info(int id,String name,String value) {
        super(id,name);
        this.value=value;
    }
    public static Info[] getList(  ){
        // The support contact and provider are read on every call but used only when the list is
        // first built.
        String support= Users.Network.support();
        Users.Provider provider= Users.user==null? null: Users.user.provider;
        if (list==null){
            ArrayList<Info> l = new ArrayList<>();
            l.add(new Info(l.size(), WinTools.getString(R.string.settings_info_support),support));
            l.add(new Info(l.size(), WinTools.getString(R.string.settings_info_account),Users.user==null? "": Users.user.accountName()));
            l.add(new Info(l.size(), WinTools.getString(R.string.settings_info_device),Device.getName()));
            l.add(new Info(l.size(), WinTools.getString(R.string.settings_info_stream), Stream.StreamType.current().getName()));
            l.add(new Info(l.size(), WinTools.getString(R.string.settings_info_provider),provider==null? "":provider.name));
            l.add(new Info(l.size(), WinTools.getString(R.string.settings_info_ipadress),Users.network==null? "":Users.network.remote));
            l.add(new Info(l.size(), WinTools.getString(R.string.settings_info_version), version()));
            String drm = "";
            // The DRM row appears only when the check_drm resource is true; if the DRM classes are
            // absent, NoClassDefFoundError is caught and the value stays empty.
            if (WinTools.getContext().getResources().getBoolean(R.bool.check_drm)) {
                try {
                    drm = DRMConfig.drmStatus();
                } catch (NoClassDefFoundError e) {
                    e.printStackTrace();
                }
                l.add(new Info(l.size(), WinTools.getString(R.string.settings_info_drm), drm));
            }

            l.add(new Info(l.size(), WinTools.getString(R.string.settings_api_stat), HTTPStat.show()));

            list=new Info[l.size()];
            list=l.toArray(list);
        }
        return list;
    }

    private static String addVersion = null;
    /**
     * The marker is chosen once, and version_1 wins over version_2; if neither test applies, it
     * stays null and is checked again on each call.
     */
    public static String version() {

        String value = PropertyWrapper.version();

        if (addVersion==null) {
            if (AbTest.useFuture("version_1")) {
                addVersion = "(1)";
            } else if (AbTest.useFuture("version_2")) {
                addVersion = "(2)";
            }
        }
        return addVersion == null ? value : value + addVersion;
    }


    @Override
    public boolean isSelect() {
        // True only for the row whose id matches the first row, which is id 0.
        return getId()==current().getId();
    }

    /** первый элемент списка */
    public static Info current() {
        // Calling this builds the list if it has not been built yet.
        return Info.getList()[0];
    }

}
