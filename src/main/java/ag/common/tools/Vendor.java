/*
 * Works out which hardware vendor or firmware family the running Android device belongs to. It
 * compares android.os.Build fields, system properties read through reflection, installed packages
 * and /proc/cpuinfo against fixed values. The identity getters (getModel, getBrand, getDevice,
 * getName, getSerials) first use sys.wildred.* or ro.product.* properties when isWildRed() is
 * true, and otherwise fall back to Build fields or the secure Android ID. Several checks store
 * their answer in static Boolean fields that start as null, so the first call fixes the result for
 * the life of the process. getAndroidSerial and the package checks read through
 * WinTools.getContext(), so a context should be set before they run.
 */
package ag.common.tools;

import ag.common.wrapper.SberWrapper;

import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class Vendor {
    private static final String TAG = Vendor.class.getName();

    /**
     * Holds the build values a device is expected to have; isDevice() compares them with the live
     * values, and any field left null matches every device.
     */
    public static class DeviceProp{
        String name,brand,manufacturer,model,device;
        /**
         * Leaves device null, so entries built this way never check ro.product.device.
         */
        public DeviceProp(String name, String brand, String manufacturer, String model) {
            this.name = name;
            this.brand = brand;
            this.manufacturer = manufacturer;
            this.model = model;
        }
        public DeviceProp(String name, String brand, String manufacturer, String model, String device) {
            this.name = name;
            this.brand = brand;
            this.manufacturer = manufacturer;
            this.model = model;
            this.device = device;
        }

        /**
         * Formats the current device's values from the Vendor getters, not this entry's stored
         * fields, so every entry produces the same text; lines end with an HTML break and a
         * newline.
         */
        public String getDeviceLog(){
            return  "ProductName: "+getProductName()+"<br/>\n"+
                    "Brand: "+getBrand()+"<br/>\n"+
                    "Manufactory: "+getManufactory()+"<br/>\n"+
                    "Model: "+getModel()+"<br/>\n"+
                    "Device: "+getDevice()+"<br/>\n";
        }

        /**
         * Returns true only when every non-null field equals the live value. The device field is
         * compared with getDevice2() (the raw ro.product.device, or "" when absent), not
         * getDevice(). For example, the HEC entries leave manufacturer null, so only product,
         * brand, device and model must match. Brand and model may come from the sys.wildred
         * overrides.
         */
        public boolean isDevice(){
            if(name!=null){
                if(!getProductName().equals(name)) return false;
            }
            if(brand!=null){
                if(!getBrand().equals(brand)) return false;
            }
            if(manufacturer!=null){
                if(!getManufactory().equals(manufacturer)) return false;
            }

            if(device!=null){
                if(!getDevice2().equals(device)) return false;
            }

            if(model!=null){
                if(!getModel().equals(model)) return false;
            }
            return true;
        }
    }
    /**
     * Fingerprint table scanned by isHaier() and isHaierLog(); a match on any one entry is enough,
     * so entry order does not change the result.
     */
    protected static DeviceProp [] hair = new DeviceProp []{
            new DeviceProp("hanyang","Haier","Haier","haierATV"),
            new DeviceProp("nippori","Haier","Haier","haierATVnippori"),

            new DeviceProp("hanyang4KCANDY","CANDY","Haier","CANDY Android TV"),
            new DeviceProp("nippori2KCANDY","CANDY","Haier","CANDY Android TV 2K"),

            new DeviceProp("hanyang4KHEC","HEC",null,"HEC Android TV","hanyang"),
            new DeviceProp("nippori2KHEC","HEC",null,"HEC Android TV 2K","nippori"),
            new DeviceProp("HaierATVT31FFM","Haier","Haier","Haier Android TV FF Pro","daan"),
            new DeviceProp("SW4H_FF_Haier","Haier","skyworth","OLED TV S9","SW4H_FF"),
            new DeviceProp("HaierATVT32DVB","Haier","Haier","Haier Android TV DVB","dupont"),
            new DeviceProp("HaierATVT56DVB","Haier","Haier","Haier Android TV DVB2K","broadway"),
            new DeviceProp("HaierATVT31FFM","Haier","Haier","Haier Android TV FF Pro","daan"),
    };

    /**
     * Both checks are case-insensitive substring tests, and both must pass.
     */
    public static boolean isSony(){
        String mModel = android.os.Build.MODEL;
        String mBrand = android.os.Build.BRAND;
        if(mBrand.toUpperCase().contains("SONY")){
            if(mModel.toUpperCase().contains("BRAVIA")){
                return true;
            }
        }
        return false;
    }

    public static boolean isSelenga(){
        return android.os.Build.BRAND.toUpperCase().contains("SELENGA");
    }

    /**
     * Returns false when the property cannot be read (null) or does not contain the package name,
     * including when it is empty.
     */
    public static boolean isYandex(){
        String mBrand = getSystemProperty("yndx.intercept.tv.key");
        return mBrand!=null && mBrand.toLowerCase().contains("com.yandex.tv.home");
    }


    /**
     * Case-sensitive substring test on the raw Build.BRAND, not on getBrand(), so brand overrides
     * do not apply here.
     */
    public static boolean AllWinner() {
        return android.os.Build.BRAND.contains("Allwinner");
    }


    /**
     * Case-sensitive substring tests against the raw Build.MODEL; any single hit returns true. The
     * underscore and space spellings are separate entries because contains() matches literally.
     * The catch turns an exception during the checks into false.
     */
    public static boolean isIconBit() {
        try {
            String mBrand = android.os.Build.MODEL;
            if(mBrand.contains("iconBIT XDS 300")){
                return true;
            }
            if(mBrand.contains("iconBIT Movie Quatra")){
                return true;
            }
            if(mBrand.contains("iconBIT Movie One")){
                return true;
            }
            if(mBrand.contains("iconBIT Home")){
                return true;
            }
            if(mBrand.contains("iconBIT_Movie_Prime")){
                return true;
            }

            if(mBrand.contains("iconBIT Movie UNO")){
                return true;
            }

            if(mBrand.contains("iconBIT XDS 800")){
                return true;
            }
            if(mBrand.contains("iconBIT XDS 110")){
                return true;
            }
            if(mBrand.contains("iconBIT XDS 1000")){
                return true;
            }
            if(mBrand.contains("iconBIT Movie X")){
                return true;
            }
            if(mBrand.contains("iconBIT Movie Prime")){
                return true;
            }
            if(mBrand.contains("iconBIT Key Digital")){
                return true;
            }
            if(mBrand.contains("iconBIT Movie Play")){
                return true;
            }

            if(mBrand.contains("iconBIT Movie 30K")){
                return true;
            }
            if(mBrand.contains("iconBIT Movie 34K")){
                return true;
            }
            if(mBrand.contains("iconBIT XDS51K")){
                return true;
            }

            if(mBrand.contains("iconBIT XDS432K")){
                return true;
            }

            if(mBrand.contains("iconBIT Movie 2000")){
                return true;
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Caches the model comparison after the first call.
     */
    private static Boolean isKvant = null;
    public static boolean isKvant() {
        if(isKvant==null)
            isKvant = "TV_PCB_KV9632".equals(getModel());
        return isKvant;
    }

    /**
     * The constant-first equals makes a null property (failed reflection) return false instead of
     * throwing.
     */
    public static boolean isEltex() {
        String eltex = getSystemProperty("ro.vendor.eltex.retail");
        if("24TV".equals(eltex)){
            return  true;
        }
        return false;
    }


    /**
     * Set by both isHaier() and isHaierLog(), each of which resets it to false at the start, so it
     * holds the outcome of the last run rather than acting as a cache.
     */
    private static Boolean isHaier = null;
    /**
     * Checks two exact four-value CANDY combinations first and returns true directly. It then
     * accepts a set of exact model names, and finally any full match in the fingerprint table. Any
     * exception is logged and the flag value reached so far is returned.
     */
    public static boolean isHaier() {
        try {
            isHaier = false;
            String board = android.os.Build.BOARD;
            String mModel = getModel();

            // getDevice() falls back to Build.MODEL when isWildRed() is false, unlike getDevice2()
            // used in isHaierLog().
            String device = getDevice();
            String name = getName();

            if("hanyang".equals(device) && "CANDY Android TV".equals(mModel) && "CANDY".equals(board) &&
                    "hanyang4KCANDY".equals(name)){
                return true;
            }

            if("nippori".equals(device) && "CANDY Android TV 2K".equals(mModel) && "CANDY".equals(board) &&
                    "nippori2KCANDY".equals(name)){
                return true;
            }



            // Exact, case-sensitive equality; a model that only contains "Haier" does not match
            // here.
            if(mModel.equals("Haier") || mModel.equals("haierATV") || mModel.equals("CANDY") || mModel.equals("haierATVhanyang") ){
               isHaier=true;
            }
            for(DeviceProp p :hair){
                if(p.isDevice()){
                    isHaier=true;
                    break;
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return isHaier;
    }

    /**
     * Diagnostic version of isHaier(). It returns "OK" for the two CANDY combinations and "error:"
     * plus the message on an exception. Otherwise it returns the live device log (any table entry
     * prints the same values) followed by the computed flag.
     */
    public static String isHaierLog() {

        String s = hair[0].getDeviceLog();

        try {
            isHaier = false;
            String board = android.os.Build.BOARD;
            String mModel = getModel();

            String device = getDevice2();
            String name = getName();

            if("hanyang".equals(device) && "CANDY Android TV".equals(mModel) && "CANDY".equals(board) &&
                    "hanyang4KCANDY".equals(name)){
                return "OK";
            }

            if("nippori".equals(device) && "CANDY Android TV 2K".equals(mModel) && "CANDY".equals(board) &&
                    "nippori2KCANDY".equals(name)){
                return "OK";
            }



            if(mModel.equals("Haier") || mModel.equals("haierATV") || mModel.equals("CANDY") || mModel.equals("haierATVhanyang") ){
                isHaier=true;
            }
            for(DeviceProp p :hair){
                if(p.isDevice()){
                    isHaier=true;
                    break;
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            return "error:"+e.getMessage();
        }

        return s+"<br/>\n isHaier:"+isHaier;
    }


    /**
     * Case-sensitive substring test on the raw Build.MODEL.
     */
    public static boolean isVermax(){
        return android.os.Build.MODEL.contains("Vermax");
    }

    /**
     * The result codes are 0 for no match, 1 for MiTV-MSSP0, 2 for MiTV-AXSO0 and 3 for the listed
     * group. Code 2 is reported only by isXiaomiAll().
     */
    public static boolean isXiaomi1() {
        return isXiaomi()==1;
    }
    public static boolean isXiaomi2() {
        return isXiaomi()==3;
    }
    public static boolean isXiaomiAll() {
        return isXiaomi()!=0;
    }

    /**
     * Uses exact, case-sensitive model equality. The three tests cover disjoint names, so at most
     * one assignment happens. For example, "MIBOX4" gives 3, which makes isXiaomi2() true and
     * isXiaomi1() false. If the Build field is missing from the runtime, the result is 0.
     */
    public static int isXiaomi() {
        try {
            String mModel = android.os.Build.MODEL;
            Log.i(TAG, "Build.MODEL:"+mModel);
            int x = 0;
            if (mModel.equals("MiTV-AXSO0")) {
                x = 2;
            }
            if (mModel.equals("MiTV-MSSP0")) {
                x = 1;
            }

            if (mModel.equals("MiTV-MSSP1") || mModel.equals("MiTV-MOOQ0")
                    || mModel.equals("MiTV-MOOQ1")|| mModel.equals("MiTV-MOOQ2")
                    || mModel.equals("MIBOX3") || mModel.equals("MIBOX4") || mModel.equals("MITV-AESP0")
            )
                x=3;

            return x;
        }catch (NoSuchFieldError e){
            return 0;
        }

    }

    public static String getProductName() {
        return android.os.Build.PRODUCT;
    }

    public static String getManufactory() {
        return android.os.Build.MANUFACTURER;
    }

    /**
     * A sys.wildred.brand value takes priority only when the device is flagged by isWildRed() and
     * the value is non-empty; otherwise Build.BRAND is returned.
     */
    public static String getBrand() {
        if(isWildRed()){
            String s = getSystemProperty("sys.wildred.brand");
            if(s!=null && !s.isEmpty()) return s;
        }

        return android.os.Build.BRAND;
    }


    /**
     * Calls the static android.os.SystemProperties.get(String) through reflection. Any failure
     * (class or method absent, invocation error) is logged and gives null. Callers therefore treat
     * both null and an empty string as "property not set".
     */
    public static String getSystemProperty(String prop){
        String ret = null;
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method get = systemPropertiesClass.getMethod("get", String.class);
            ret = (String) get.invoke(null, prop);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }



    static protected String verValue = null;
    static protected boolean verValueInit = false;


    /**
     * On devices where AllWinner() is true, returns true unless ro.product.platform.ac3 is exactly
     * "1" (null or "0" give true, "1" gives false). isVermax() is consulted only when AllWinner()
     * is false.
     */
    public static boolean fixAC3(){
        if(AllWinner()){
            String ver = getSystemProperty("ro.product.platform.ac3");
            Log.i(TAG, "ro.product.platform.ac3:"+ver);

            if(ver == null) return true;
            if(!(ver.equals("1"))) return true;

        } else if (isVermax()) {
            return true;
        }

        return false;
    }


    /**
     * Cache for getAndroidSerial(); stays null until a non-null Android ID has been read.
     */
    private static String deviceSerials = null;


    /**
     * Tries sources in priority order: sys.wildred.hw_id on devices flagged by isWildRed(), then
     * persist.sys.sen5.serialno on devices flagged by isVermax(), then the Android ID. Empty
     * values are skipped. A RuntimeException in the first two steps also falls through to the
     * Android ID.
     */
    public static String getSerials() {
        try {
            if (isWildRed()) {
                String s = getSystemProperty("sys.wildred.hw_id");
                if (s != null && !s.isEmpty()) return s;
            }
            if (isVermax()){
                String v = getSystemProperty("persist.sys.sen5.serialno");
                Log.i(TAG, "Vermax:"+v);
                if (v != null && !v.isEmpty()) return v;
            }
        }catch (RuntimeException e){
            e.printStackTrace();
        }
        return getAndroidSerial();
    }


    /**
     * Returns the literal "error" when the Build field or a needed method is missing at runtime,
     * so callers comparing against model names see no match instead of an exception.
     */
    public static String getModel() {
        try {
            if (isWildRed()) {
                String s = getSystemProperty("sys.wildred.model");
                if (s != null && !s.isEmpty()) return s;
            }
            return  android.os.Build.MODEL;
        }catch (NoSuchFieldError | NoSuchMethodError e){
            e.printStackTrace();
            return "error";
        }
    }

    /**
     * Uses ro.product.device only on devices flagged by isWildRed(); otherwise it returns
     * Build.MODEL, not Build.DEVICE.
     */
    public static String getDevice() {
        if (isWildRed()) {
            String s = getSystemProperty("ro.product.device");
            if (s != null && !s.isEmpty()) return s;
        }
        return android.os.Build.MODEL;
    }

    /**
     * Reads ro.product.device on every device and returns "" when it is absent, so callers can
     * call equals() on the result without a null check.
     */
    public static String getDevice2() {
            String s = getSystemProperty("ro.product.device");
            if (s != null && !s.isEmpty()) return s;
        return "";
    }

    /**
     * Same pattern as getDevice(): ro.product.name only on devices flagged by isWildRed(),
     * otherwise Build.MODEL.
     */
    public static String getName() {
        if (isWildRed()) {
            String s = getSystemProperty("ro.product.name");
            if (s != null && !s.isEmpty()) return s;

        }
        return android.os.Build.MODEL;
    }

    /**
     * Reads the Android ID first, which fills its cache, then replaces it with a non-empty
     * sys.wildred.hw_id. On devices flagged by isVermax() it returns the sen5 serial property
     * exactly as read, whatever was chosen before.
     */
    public static String getVendorSerial() {
        String ret = getAndroidSerial();
        try {
            if (isWildRed()) {
                String s = getSystemProperty("sys.wildred.hw_id"); //wildred
                if (s != null && !s.isEmpty()) ret = s;
            }
        }catch (RuntimeException e){
            e.printStackTrace();
        }
        if (isVermax()){
            String s = getSystemProperty("persist.sys.sen5.serialno");
            Log.i(TAG, "Vermax:"+s+" device_serials:"+ret);
            return s;
        }
        return ret;
    }



    /**
     * The Android ID is cached only when non-null, so a null result is fetched again on the next
     * call. Linkage errors return the literal "NoSuchFieldError".
     */
    public static String getAndroidSerial() {
        try {
            if (deviceSerials == null) {
                deviceSerials = Settings.Secure.getString(WinTools.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            return deviceSerials;
        }catch (NoSuchFieldError | NoClassDefFoundError e){
            e.printStackTrace();
            return "NoSuchFieldError";
        }
    }

    /**
     * Separate cache from deviceSerials, though it is filled from the same Android ID; it is
     * public, so outside code can preset or clear it.
     */
    public static String deviceSerialsUnic = null;

    public static String getAndroidSerialFull() {
        try {
            if (deviceSerialsUnic == null) {
                deviceSerialsUnic = Settings.Secure.getString(WinTools.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            return deviceSerialsUnic;
        }catch (NoSuchFieldError | NoClassDefFoundError e){
            e.printStackTrace();
            return "NoSuchFieldError";
        }
    }

    static protected Boolean isWildRedVal = null;
    /**
     * The first result is cached. The checks run in order (sys.wildred.version, sys.wildred.brand,
     * then two launcher packages) and stop at the first positive. If no context is available yet,
     * the package checks count as absent, and that false is still cached. Linkage errors cache
     * false.
     */
    public static boolean isWildRed(){
        if (isWildRedVal == null) {
            try {
                String s = getSystemProperty("sys.wildred.version"); //wildred
                isWildRedVal = s != null && !s.isEmpty();
                if (!isWildRedVal) {
                    s = getSystemProperty("sys.wildred.brand"); //wildred
                    isWildRedVal = s != null && !s.isEmpty();
                }

                if (!isWildRedVal) isWildRedVal=isPackageInstalled("com.asd.launcher");

                if (!isWildRedVal) isWildRedVal=isPackageInstalled("com.family.atlas.launcher");

            }catch (NoSuchMethodError | NoSuchFieldError e){
                e.printStackTrace();
                isWildRedVal = false;
            }

        }
        return isWildRedVal;
    }


    /**
     * getPackageInfo throws NameNotFoundException when the package is absent; a null context or
     * package manager raises the NullPointerException that is also mapped to false.
     */
    private static boolean isPackageInstalled(String packagename) {
        try {
            PackageManager pm = WinTools.getContext().getPackageManager();
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return false;
        }
    }

    private static Boolean isGoogleValue;


    /**
     * Cached after the first call; true only when the named settings package is installed.
     */
    public static boolean isGoogle() {
        if(isGoogleValue==null){
            if(isPackageInstalled("com.google.tv.settings.chromecast")){
                Log.i(TAG, "isGoogle: "+android.os.Build.DEVICE);
                isGoogleValue=true;
            }else
                isGoogleValue=false;
        }
        return isGoogleValue;
    }
    private static Boolean isImaqliqValue = null;

    /**
     * Cached after the first call, based only on whether the launcher package is installed.
     */
    public static boolean isImaqliq() {
        if(isImaqliqValue==null){
            if(isPackageInstalled("tv.imaqliq.launcher")){
                Log.i(TAG, "isGoogle: "+android.os.Build.DEVICE);
                isImaqliqValue = true;
            }else
                isImaqliqValue=false;
        }
        return isImaqliqValue;
    }


    static private Boolean isSber = null;
    /**
     * Below API 24 (N) it caches false without checking anything. Otherwise it is true when the
     * hardware property is non-empty; SberWrapper.isSber() is consulted only when that property is
     * absent. The first answer is cached.
     */
    public static boolean isSberValue(){
        if(isSber==null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String s = getSystemProperty("evlatix.hardware.evlatix_device");
                isSber = (s != null && !s.isEmpty());
                Log.i(TAG, "isSber: "+isSber);
                if(!isSber && SberWrapper.isSber()){
                    isSber = true;
                }
            }else{
                isSber = false;
            }
        }
        return isSber.booleanValue();
    }

    /**
     * True only when the property is exactly "1"; null, empty or other values give false.
     */
    public static boolean isHiBox() {
        String s = getSystemProperty("ro.product.hibox.retail");
        Log.d(TAG, "hiBox:"+s);
        if (s != null && !s.isEmpty()){
            if("1".equals(s)){
                return true;
            }
        }


        return false;
    }


    /**
     * Diagnostic text; prints "null" after the colon when the property could not be read.
     */
    public static String isHiBoxLog() {
        String s = getSystemProperty("ro.product.hibox.retail");
        Log.d(TAG, "hiBox:"+s);

        return "ro.product.hibox.retail:"+s;
    }



    /**
     * Returns false when /proc/cpuinfo is missing or unreadable, when no match is found, or when
     * reading fails.
     */
    public static boolean isAmlogic() {
        File file = new File("/proc/cpuinfo");
        if(file.exists() && file.canRead()) {
            try {
                FileInputStream stream = new FileInputStream("/proc/cpuinfo");
                InputStreamReader in = new InputStreamReader(stream);
                BufferedReader reader = new BufferedReader(in);
                StringBuilder lines = new StringBuilder();
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        lines.append(line);
                        // Lines are appended without separators, so the test is whether "Hardware"
                        // and "Amlogic" have both appeared anywhere in the text read so far, not
                        // on the same line. For example, a line "Hardware : Amlogic" returns true
                        // as soon as it is read.
                        if (lines.indexOf("Hardware") != -1) {
                            if (lines.indexOf("Amlogic") != -1) {
                                try {
                                    // Only the FileInputStream is closed; the reader wrappers hold
                                    // no separate OS resource.
                                    stream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }
                        }

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }


        }
        return false;
    }

}
