/*
 * Checks the server for the current build of this app, downloads its APK, verifies its MD5 and
 * launches the system package installer. checkUpdate first deletes a leftover APK named after the
 * running build's ver resource, then fetches the current release and hands the parsed App to the
 * loader. update stores the completion callback in a static field and starts a DownloadFileFromURL
 * with this object as its listener. onComplete checks the file against md5, starts the installer
 * and reports through that callback. restartUpdate can relaunch the installer later for the file
 * recorded by onComplete.
 */
package ag.a24h.api.models;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.DownloadFileFromURL;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class App extends DataObject implements DownloadFileFromURL.Complete {
    private static final String TAG = App.class.getSimpleName();

    @SerializedName("id")
    public int id;

    @SerializedName("version")
    public int version;

    @SerializedName("status")
    public String status;

    @SerializedName("file")
    public String file;

    /**
     * Set by onComplete to the downloaded path, even when the download or the hash check failed.
     * restartUpdate returns false while it is null.
     */
    protected String currentFileName;

    /**
     * Compared by exact string equality with calculateMD5, which yields lowercase hex. The server
     * value must therefore be 32 lowercase hex digits to match.
     */
    @SerializedName("md5")
    private String md5;

    public interface AppUpdate {
        void onComplete( boolean result);
    }

    public interface AppLoader extends ResponseObject.LoaderResult {
        void onLoad(App app);
    }

    /**
     * Static, so only the callback of the most recent update call on any App instance is notified.
     */
    private static App.AppUpdate appUpdate ;
    public static void checkUpdate(App.AppLoader loaderOne){
        // очистим старые файлы
        clear("/"+WinTools.getContext().getResources().getInteger(R.integer.ver)+".apk");

        Activity activity = WinTools.CurrentActivity();
        // With no current activity nothing is requested, and the loader is never called.
        if ( activity != null ) {
            DataSource.call(new String[]{"appmanager", "apps", activity.getString(R.string.app_id), "current"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String result) {
                    try {
                        App app = new Gson().fromJson(result, App.class);
                        if (loaderOne != null) {
                            loaderOne.onLoad(app);
                        }
                    }catch (JsonSyntaxException e){
                        // A body that is not valid JSON for App is reported as error 404 with no
                        // message.
                        loaderOne.onError(404, null);
                    }
                }

                @Override
                public void onError(int code, Message error) {
                    loaderOne.onError( code, error );
                }
            }, null);
        }
    }

    /**
     * Picks a directory by API level and deletes path + writeToPref if that file exists. The name
     * must begin with a separator because it is appended to the path directly. Any exception is
     * only logged.
     */
    private static void clear( String writeToPref ){
        String path = "";
        try {
            File putFiles;
            // On API 23 and lower the activity's cache directory is used. If that is not a
            // directory, the public Downloads directory is tried, created with mkdir and then
            // mkdirs; "/tmp/" is the last resort.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ){
                putFiles = WinTools.CurrentActivity().getCacheDir();
                path = String.valueOf(putFiles);
                if(!new File(path).isDirectory()){
                    path = ""+ Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    Log.i(TAG, "DIRECTORY_DOWNLOADS:" + path);
                    File dir = new File(path);
                    if (!dir.exists()) {            // attempt to create directory if it does not exist
                        boolean success = dir.mkdir();
                        if (success)
                            Log.i(TAG, "mkdir:" + path);
                    }
                    if (!dir.exists()) {
                        Log.e(TAG, "mkdirs:" + path);
                        boolean success = dir.mkdirs();
                        if ( success )
                            Log.i(TAG, "mkdir:" + path);
                    }
                    if (!dir.exists())
                        path = "/tmp/";
                }
            } else {
                // сохраняем в download
                path = ""+ Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                Log.i(TAG, "DIRECTORY_DOWNLOADS:" + path);
                File dir = new File(path);
                if (!dir.exists()) {            // attempt to create directory if it does not exist
                    Log.i(TAG, "Create DIRECTORY_DOWNLOADS:" + path);
                    boolean success = dir.mkdir();
                    if (success)
                        Log.i(TAG, "Create DIRECTORY_DOWNLOADS:" + path + " ok");
                }
                Log.i(TAG, "DIRECTORY_DOWNLOADS:" + path);
            }
            // получим имя для текущего файла.
            final String oldfile = path + writeToPref;
            Log.i(TAG, "old file: "+oldfile);
            File oldf = new File( oldfile );
            // Nothing happens when the file is absent, and a failed delete is simply not logged as
            // a success.
            if ( oldf.exists() ) {
                Log.i(TAG, "delete old:"+oldfile);
                boolean success = oldf.delete();
                if ( success )
                    Log.i(TAG, "delete old:"+oldfile+" ok");

            }
        }catch (Exception e){
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    public void update( App.AppUpdate appUpdate1){
        // Stored before execute so that onComplete finds the callback when the download finishes.
        appUpdate = appUpdate1;
        DownloadFileFromURL downloadFileFromURL = new DownloadFileFromURL();
        downloadFileFromURL.setFileName("/"+version+".apk");
        downloadFileFromURL.setLoader(this);
         // если яндекс то на https
        String url = file;
        if ( ( Vendor.isYandex() || Vendor.isSberValue() ) && url != null )
            url = url.replace("http://", "https://");
        downloadFileFromURL.execute( url );
        Log.i(TAG, "url:"+url);
    }

    /**
     * Reopens the installer for currentFileName without downloading again. Returns true once
     * startActivity has been called. Returns false when there is no context or no file name, or
     * when getUriForFile throws IllegalArgumentException for a file outside the provider's
     * configured paths.
     */
    public boolean restartUpdate(){
        if ( WinTools.getContext() == null ) return false;
        if ( currentFileName == null ) return false;
        boolean retval = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File( currentFileName );
            // The authority is the package name plus ".fileProvider" and must match a provider
            // declared for the app, or getUriForFile throws.
            Uri apkURI = FileProvider.getUriForFile(WinTools.getContext(),
                    WinTools.getContext().getApplicationContext().getPackageName() + ".fileProvider",
                    file);
            Log.i(TAG, "apkURI:" + apkURI.toString());

            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            int pid = Binder.getCallingUid();
            String packages = WinTools.getContext().getPackageManager().getNameForUid(pid);
            Log.i(TAG, "callingPackage:"+packages);
            // Read permission on the content URI is granted to the package resolved from
            // Binder.getCallingUid() before the installer starts.
            GlobalVar.GlobalVars().app().getApplicationContext().grantUriPermission(packages, apkURI,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Started from the application context rather than an activity, which is why
            // FLAG_ACTIVITY_NEW_TASK is set above.
            GlobalVar.GlobalVars().app().startActivity(intent);

            retval = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Makes the file world-readable, streams it through MD5 in 8192-byte chunks and returns 32
     * lowercase hex digits. Returns null when MD5 is unavailable or the file cannot be opened. A
     * read error becomes a RuntimeException, which the catch in onComplete turns into a false
     * result.
     */
    private String calculateMD5(String file) {

        File apkFile = new File( file );
        boolean result;
        result = apkFile.setReadable(true, false);
        if ( !result )
            Log.i(TAG, "setReadable:"+result);
        Log.i(TAG, "file size:"+apkFile.length() );

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting digest", e);
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(apkFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            // read returns -1 at the end of the file, which ends the loop.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);

            // BigInteger drops leading zero digits, so a digest whose first byte is 0x00 prints
            // only 30 hex digits. "%32s" left-pads the result with spaces, and the replace turns
            // those spaces into zeros to restore all 32.
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            // Closing in finally releases the stream on success and when the RuntimeException is
            // thrown.
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
    }

    @Override
    public void onComplete(String fileName, boolean access) {
        // Recorded before any check, so restartUpdate can retry with the same file.
        currentFileName = fileName;

        Log.i(TAG, "download:"+fileName);
        if ( access) {

            try {
                Log.i(TAG, "download size:"+fileName.getBytes().length);

                String actualMd5 = calculateMD5(fileName);
                // A null or different hash marks the update as failed, and nothing is launched.
                if ((actualMd5 != null) && actualMd5.equals(md5)) {
                    Log.i(TAG, "MD5:OK");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Activity act = WinTools.CurrentActivity();
                    // Without an activity no installer starts, and the result reported is false.
                    if ( act == null) access = false;

                    if ( act != null)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            File file = new File( fileName );
                            Uri apkURI = FileProvider.getUriForFile(WinTools.getContext(),
                                    WinTools.getContext().getApplicationContext().getPackageName() +
                                            ".fileProvider", file);
                            Log.i(TAG, "apkURI:" + apkURI.toString());
                            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                            intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            int pid = Binder.getCallingUid();
                            String packages = WinTools.getContext().getPackageManager().getNameForUid(pid);
                            Log.i(TAG, "callingPackage:"+packages);
                            GlobalVar.GlobalVars().app().getApplicationContext().grantUriPermission(packages, apkURI,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            GlobalVar.GlobalVars().app().startActivity(intent);

                        } else {
                            // passing uri path of apk to intent
                            intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
                            //start activity after setting data
                            Log.i(TAG, "start:" + intent.toString());
                            // Below API 24 the plain file URI is still accepted, and the installer
                            // is started from the current activity.
                            act.startActivity(intent);
                        }

                    if ( act != null)
                    {
                        // The activity's own intent is relabelled "CONTINUE_UPDATE". Below API 26
                        // the activity is also finished 10000 ms later; on 26 and above it stays
                        // open.
                        act.getIntent().setAction("CONTINUE_UPDATE");
                        new Handler().postDelayed(
                                () -> {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                        act.finish();
                                    }
                                },
                                10000);
                    }
                } else {
                    access = false;
                    Log.i(TAG, "MD5:error file: "+actualMd5+" source:"+md5);
                }
            } catch (Exception e) {
                e.printStackTrace();
                access = false;
            }
        }
        // Here true means the installer was launched, not that the installation finished.
        if ( appUpdate != null )
            appUpdate.onComplete(access);

    }


}
