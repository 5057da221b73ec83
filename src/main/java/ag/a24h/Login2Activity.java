/*
 * Drives the TV login screen from launch to the profile screen. onCreate inflates the layout,
 * shows the splash and resets page metrics. onPostCreate schedules network(), whose callback fills
 * in the IP and support text and starts the A/B test, which then calls auth(). From there, string
 * actions arriving in call() and result codes arriving in onActivityResult move control through
 * auth, update checks, the first-run (FTE) dialog and the guest skip. The path then runs through
 * startApp, parental control, profile loading and the gift check. It ends by starting
 * ActivityManager.profileActivity or calling startApplication(). The authFragment field and the
 * static flags showFTE and blockStart are shared state that these steps read and reset.
 */
package ag.a24h;

import ag.a24h.Managers.AuthManager;
import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.Managers.GiftManager;
import ag.a24h.Managers.NetworkManager;
import ag.a24h.Managers.ParentControl;
import ag.a24h.Managers.UpdateManager;
import ag.a24h._leanback.activities.fragments.AuthFragment;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.FTEDialog;
import ag.a24h._leanback.dialog.GiftDialog;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.system.InitAppActivity;
import ag.a24h._leanback.system.PromoVideoFragment;
import ag.a24h.api.AbTest;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.FailOver;
import ag.a24h.api.Message;
import ag.a24h.api.Partner;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.system.FullScaleImage;
import ag.a24h.api.models.system.Info;
import ag.a24h.api.models.system.Period;
import ag.a24h.api.platform.Configuration;
import ag.a24h.api.platform.Resources;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.tools.DataMain;
import ag.a24h.views.AgreementActivity;
import ag.common.data.FailOverChecker;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.FirebaseWrapper;
import ag.common.wrapper.MessagingWrapper;
import ag.common.wrapper.PropertyWrapper;
import ag.common.wrapper.SberWrapper;
import ag.common.wrapper.SentryWrapper;
import ag.counters.Metrics;
import ag.counters.YandexWrapper;
import ag.system.ActivityManager;
import ag.system.MemoryChecker;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.squareup.picasso.Picasso;

import java.util.TreeMap;

/**
 * Login activity built on InitAppActivity. Most transitions are requested by name through
 * call(action, value, data), so each step can be reached from fragments, dialogs or managers
 * without a direct reference to this activity.
 */
public class Login2Activity extends InitAppActivity {
    private static final String TAG = "Login2Activity";
    protected AuthFragment authFragment;
    protected Class<AuthFragment> authFragmentClass = AuthFragment.class;
    protected Profiles[] allProfiles;
    protected RelativeLayout MainView;
    protected View main ;
    protected FrameLayout info ;
    protected TextView mVersion;
    protected TextView mVersionLow;
    /**
     * Time in milliseconds of the last network-error message that was shown. networkError() uses
     * it to throttle repeated errors.
     */
    private long networkErrorTime = 0;
    /**
     * Set after the first pass through onCreate. A later onCreate on the same instance reuses the
     * existing content view instead of inflating it again.
     */
    private boolean isCreate = false;
    /**
     * When true, the next onResume clears it and runs checkUpdate(0) exactly once.
     */
    private boolean isUpdate = false;
    /**
     * Static and shared by every instance. While it is true, startProfile() logs the user out
     * instead of opening the profile screen.
     */
    public static boolean blockStart = false;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");
        handleIntent(intent);
    }

    /**
     * Passes deep-link intents that arrive while the activity is running to DeepLinkManger, with
     * no follow-up callback.
     */
    private void handleIntent(Intent intent) {
        DeepLinkManger.run(intent, this, null);
    }

    /**
     * Shows at most one network error per 5 seconds. For example, errors at t=0 ms and t=3000 ms
     * produce one message, and an error at t=6000 ms produces a second one.
     */
    private void networkError() {
        if( System.currentTimeMillis() - this.networkErrorTime < 5000 ){
            return;
        }
        this.networkErrorTime = System.currentTimeMillis();
        Message message = new Message(getResources().getString(R.string.error_network));
        GlobalVar.GlobalVars().error(message, 1 );
    }

    /**
     * Resets global start state before the view is built, so that a relaunch starts from a clean
     * login flow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "isStart:" + a24hApplication.isStart);
        // Fail-over is switched off before super.onCreate runs, so base-class initialisation does
        // not run in fail-over mode.
        FailOver.setFailOver(false);
        super.onCreate(savedInstanceState);
        DeepLinkManger.setIsUse(false);
        ScreenState.setFullScreen(false);

        ParentControl.parentControlCheck = false;
        a24hApplication.isStart = true;
        ActivityManager.setStartActivity(getClass());
        try {
            // Skips re-inflating the layout when this instance already has content.
            if( ! isCreate ){
                setContentView(R.layout.activity_login2);
            }

            MainView = findViewById(R.id.MainView);
            main = findViewById(R.id.main);
            info = findViewById(R.id.info);
            // The splash covers the screen while the network and auth checks run. startAuth hides
            // it later.
            showSplashQuick();
            FailOverChecker.restore();

            isCreate = true;

            Log.i(TAG, "login init");
            // Metrics state is reset only when the current page is not already "login".
            // Re-entering the login screen therefore does not log a second page view.
            if (!"login".equals(Metrics.getCurrentPage()))
            {
                Metrics.initState();
                Metrics.pageIndex("login");
            }

            init();

            mVersion = findViewById(R.id.versionTop);
            mVersionLow = findViewById(R.id.ver);
            showVersion();
            Log.i(TAG, "device_serials_id:" + Device.getUniqueID());
            MemoryChecker.memory( "create" );
        }catch (OutOfMemoryError | InflateException e){
            e.printStackTrace();
            freeMemory();
            a24hApplication.getSelf().restartApplication();
        }
        // Runs on both the normal and the failure path, with a null callback.
        Configuration.load(null);
    }

    /**
     * Fills the version header with a placeholder IP and sets the info-panel titles. Each title
     * view may be absent from a layout, so each one is null-checked.
     */
    private void showVersion()
    {
        // The lower version label is set 500 ms later, on the main thread's handler.
        new Handler().postDelayed(()-> mVersionLow.setText(Info.version()) , 500);
        // The header shows the version, the empty-IP placeholder and a blank provider. showSupport
        // later rewrites it with real values.
        if(    mVersion != null )
        mVersion.setText(getString(R.string.login_app_info, Info.version(), getString(R.string.emptyIP), ""));
        TextView tv = (TextView) findViewById(R.id.ver_title);
        if(tv!=null)
            tv.setText(R.string.settings_info_version);

        tv = (TextView) findViewById(R.id.ip_title);
        if(tv!=null)
            tv.setText(R.string.settings_info_ipadress);

        tv = (TextView) findViewById(R.id.support_title);
        if(tv!=null)
            tv.setText(R.string.settings_info_support);

        // Makes the info panel visible whenever version data is shown. startAppWithParent and
        // skipRegister hide it again.
        info.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Handler handler = new Handler();
        // Network detection is deferred by 100 ms, so it starts after the first layout pass.
        handler.postDelayed(this::network, 100 );
    }

    /**
     * Called at start and again on "recheck_network", "network_connection_ok" or a restart_app
     * result. Each call repeats the whole chain: partner reset, IP and support text, "network"
     * action, then A/B test followed by auth().
     */
    protected void network() {
        NetworkManager.run(() -> {
            initPartners();

            ((TextView)findViewById( R.id.ip )).setText(Users.network.remote);
            ((TextView)findViewById( R.id.support_info )).setText(Users.Network.support());
            Log.i(TAG, "support: " + Users.Network.support());
            action("network",0, Users.network );
            // auth() runs only once the A/B test reports back, so authorisation always sees the
            // test assignment.
            AbTest.start(this::auth);
            showSupport(Users.network);
        });
    }

    /**
     * On a locale change, an existing auth fragment is rebuilt so its texts use the new language.
     * If no auth fragment exists yet, nothing is rebuilt.
     */
    @Override
    protected void updateLocale() {
        super.updateLocale();
        if( authFragment != null ) {
            initAuth();
        }
    }

    /**
     * Sets an "unknown" partner as active before the network data is applied. Subclasses can
     * override this to install a specific partner.
     */
    protected void initPartners(){
        Partner.setActivePartner( new Partner(Partner.PartnersType.unknown.index(),"unknown", new Period( 7, 0, 0 ) ) );
    }

    /**
     * Builds the support line and the version line from the network data. It mutates the shared
     * network object: support fields that are null are replaced with "".
     */
    protected void showSupport( Users.Network network ) {
        showVersion();
        String info = "";
        if( network.defaultSettings.support.url == null )
            network.defaultSettings.support.url = "";

        if( network.defaultSettings.support.email == null )
            network.defaultSettings.support.email = "";

        if( network.defaultSettings.support.phone == null )
            network.defaultSettings.support.phone = "";
        info = getResources().getString( R.string.login_support, network.defaultSettings.support.url, network.defaultSettings.support.email, network.defaultSettings.support.phone);
        // If url, email and phone are all empty, no support line is shown instead of a template
        // with blanks.
        if( network.defaultSettings.support.url.equals("") && network.defaultSettings.support.email.equals("") && network.defaultSettings.support.phone.equals("") ){
            info = "";
        }


        // Provider landing support takes precedence over the defaults, field by field. For
        // example, a null provider url with email "x" ends up as the default url plus "x".
        if( network.provider != null ) {
            if( network.provider.landing != null && network.provider.landing.support != null ){
                if( network.provider.landing.support.url == null)
                    network.provider.landing.support.url = network.defaultSettings.support.url;

                if( network.provider.landing.support.email == null)
                    network.provider.landing.support.email = network.defaultSettings.support.email;

                if( network.provider.landing.support.phone == null)
                    network.provider.landing.support.phone = network.defaultSettings.support.phone;
                info = getResources().getString( R.string.login_support, network.provider.landing.support.url == null ? network.defaultSettings.support.url: network.provider.landing.support.url,
                        network.provider.landing.support.email == null ? network.defaultSettings.support.email: network.provider.landing.support.email,
                        network.provider.landing.support.phone == null ?  network.defaultSettings.support.phone: network.provider.landing.support.phone);
                // As with the defaults, a provider entry whose three fields are all empty clears
                // the support line.
                if( network.provider.landing.support.url.equals("") && network.provider.landing.support.email.equals("") && network.provider.landing.support.phone.equals("") ){
                    info = "";
                }
            }
        }
        if( findViewById( R.id.support ) != null )
            ((TextView)findViewById( R.id.support )).setText(info);
        Log.i(TAG,"ip:" + network.remote );
        if (mVersion != null)
            mVersion.setText(getString(R.string.login_app_info, Info.version(), network.remote, network.provider == null ? "" : network.provider.name));
        // Same text as the header, written to the ipVal view when the layout has one. The provider
        // name is blank when there is no provider.
        String version = getResources().getString( R.string.login_app_info, Info.version(), network.remote, network.provider != null ? network.provider.name : "" );
        if( findViewById( R.id.ipVal ) != null )
            ((TextView)findViewById( R.id.ipVal )).setText(version);
    }

    /**
     * Entry point after auth and update handling. endValue 2 goes to the enter/update screen. Any
     * other value needs a logged-in user: without one the activity finishes, and with one
     * analytics is tagged with the user before the parental-control step.
     */
    protected void startApp( int endValue )
    {
        Log.i( TAG, "startApp:"+endValue);
        GlobalVar.GlobalVars().app().updateApplication();

        // Messaging topics are initialised for every vendor except the one Vendor.isWildRed()
        // reports.
        if( ! Vendor.isWildRed() ) {
            MessagingWrapper.initTopics();
        }
        if( endValue == 2 )
            startEnter();
        else if( Users.user == null )
            finish();
        else {
            String serials = Vendor.getSerials();
            // User tagging for Sentry, Firebase and Yandex needs both network and user data.
            if (Users.network != null && Users.user != null) {
                try {
                    SentryWrapper.initUser(serials);
                    FirebaseWrapper.initUser();
                    YandexWrapper.user(String.valueOf(Users.user.id), Users.user.is_guest, Device.getUniqueID());
                } catch (OutOfMemoryError | NullPointerException e) {
                    freeMemory();
                    e.printStackTrace();
                }
            }
            startAppWithParent();
        }
    }

    /**
     * Hides the login views and asks ParentControl to confirm. On success it goes to loadProfiles.
     * The second callback re-enters this method, which repeats the check.
     */
    protected void startAppWithParent()
    {
        if( info != null)
            info.setVisibility(View.GONE);
        MainView.setVisibility(View.GONE);
        ParentControl.checkState( "", this::loadProfiles, this::startAppWithParent);
    }

    /**
     * Loads the profile list with the splash showing, then either starts a single profile directly
     * or hands over to startWithProfile() for choosing.
     */
    protected void loadProfiles() {
        MainView.setVisibility(View.VISIBLE);
        // показать экран заставки
        showSplashQuick();
        Profiles.list( new Profiles.LoadProfiles() {
            @Override
            public void onLoad(Profiles[] listProfiles ) {
                // The full list is kept for startProfile(), which passes it to the profile
                // activity even when the local list is narrowed below.
                allProfiles =  listProfiles;
                Intent mIntent = getIntent();
                // по диплинку берём только последний выбранный профиль
                if( DeepLinkManger.exist( mIntent ) && listProfiles != null && listProfiles.length>0 ) {
                    Profiles firstProfile = listProfiles[0];

                    String lastChecked = GlobalVar.GlobalVars().getPrefStr( "last_profile", "" );
                    for( Profiles profile: listProfiles ){
                        if( profile.id.equals( lastChecked )){
                            firstProfile =  profile;
                            break;
                        }
                    }

                    listProfiles = new Profiles[] { firstProfile};
                }
                // Auto-start needs exactly one profile. A null or empty list goes to the chooser
                // path.
                boolean startWithProfile = listProfiles != null && listProfiles.length == 1;
                // The auto-start is cancelled only when all three hold: the vendor is Sber, Sber
                // child mode is enabled, and the single profile is adult. In that case the chooser
                // is shown instead.
                if( startWithProfile ){
                    //если если для свбер нельзя отключить детский профиль
                    if( !Vendor.isSberValue() || ! SberWrapper.isChildModeEnabled || ! listProfiles[0].isAdult() ){
                    }else {
                        startWithProfile = false;
                    }
                }

                if( startWithProfile ){
                    Metrics.event( "single_profile_start", 0 );
                    // Activates the single profile on the server. On success the user data is
                    // renewed, Profiles.current is set and the main application starts.
                    listProfiles[0].setProfile(new Profiles.LoadProfile() {
                        @Override
                        public void onLoad(Profiles profile) {
                            Users.renew();
                            Profiles.current = profile;
                            startApplication();
                        }
                        // A failure shows the error in slot 4 and retries the whole profile load
                        // after 1 second. This repeats until it succeeds.
                        @Override
                        public void onError(int httpError, Message error) {
                            //просто показываем сообщение
                            GlobalVar.GlobalVars().error(error,4);
                            Handler handler = new Handler();
                            handler.postDelayed(Login2Activity.this::loadProfiles, 1000 );
                        }
                    });
                }else {
                    startWithProfile();
                }
            }
            @Override
            public void onError(int httpError, Message error) {
                showError(error);
                // Only network-level failures are retried after 1 second: code 0 (no response) and
                // 504. Any other code, for example 401, only shows the error.
                if( httpError == 0 || httpError ==504 ){
                    Handler handler = new Handler();
                    handler.postDelayed(Login2Activity.this::loadProfiles, 1000 );
                }
            }
        });
    }

    /**
     * Picks the update checker from the self_update resource flag. Both checkers continue to
     * showEnter.
     */
    protected void startEnter() {
        if(getResources().getBoolean(R.bool.self_update)){
            UpdateManager.check( this, this::showEnter );
        }else{
            UpdateManager.checkGoogle( this, this::showEnter );
        }
    }

    /**
     * Stops at a blocking dialog when the network has no provider. Both of its buttons exit the
     * app. Otherwise it loads platform resources and runs the auth chain.
     */
    protected void auth()
    {
        if( Users.network != null && Users.network.provider == null ) {
            // Title and description come from the network's default login settings, with "" for
            // any missing level.
            BaseDialog.alertError(
                    Users.network.defaultSettings != null && Users.network.defaultSettings.login != null && Users.network.defaultSettings.login.title != null ? Users.network.defaultSettings.login.title : "",
                    Users.network.defaultSettings != null && Users.network.defaultSettings.login != null && Users.network.defaultSettings.login.description != null ? Users.network.defaultSettings.login.description : "",
                    WinTools.getString(R.string.dialog_close),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            WinTools.exitApp();
                        }

                        @Override
                        public void onCancel() {
                            WinTools.exitApp();
                        }
                    }
            ).show();
        }else
            Resources.load(new Resources.load() {
                @Override
                public void onLoad(Resources resources)
                {
                    // When AuthManager reports start=true, "check_update" is broadcast. Its value
                    // is 0 when the timezone can be chosen and 1 otherwise.
                    AuthManager.authDepth(Login2Activity.this, ( start ) ->{
                        if( start ){
                            GlobalVar.GlobalVars().action( "check_update", Configuration.canChooseTimezone() ? 0 : 1 );
                        }
                    });
                }
                @Override
                public void onError(int httpError, Message error) {
                    // A resource load failure shows the error in slot 2 and retries auth() every
                    // second until it succeeds.
                    GlobalVar.GlobalVars().error( error, 2 );
                    Handler handler = new Handler();
                    handler.postDelayed(Login2Activity.this::auth, 1000 );
                }
            });
    }

    /**
     * Shows the login background image and, if configured, a looping promo video. It returns
     * quietly when the layout has no promo view.
     */
    protected void loadPromo()
    {
        Log.i(TAG,"loadPromo");
        if( findViewById(R.id.promo) == null )
            return;

        ImageView promo = (ImageView) findViewById(R.id.promo);
        if( Users.Network.loginBackgrounds() != null ) {
            Users.Network.LoginBackgrounds loginBackgrounds = Users.Network.loginBackgrounds();

            if (promo != null && loginBackgrounds.imageScale!=null) {

                try {
                    // The image URL is requested at the TV width in points. The view is then sized
                    // with GlobalVar.scaleVal from the same width and height.
                    String url = loginBackgrounds.imageScale.getUrl(loginBackgrounds.imageScale.tvWidthPT);
                    Log.i(TAG,"loadPromo url:" + url);
                    Picasso.get().load(url).into(promo);
                    promo.getLayoutParams().width=GlobalVar.scaleVal(loginBackgrounds.imageScale.tvWidthPT);
                    promo.getLayoutParams().height=GlobalVar.scaleVal(loginBackgrounds.imageScale.tvHeightPT);
                } catch (NoClassDefFoundError e){
                    e.printStackTrace();
                }
            }

            // A non-empty tvVideo URL puts a PromoVideoFragment into video_content. Its start
            // ("promo_play_start") hides the still image, and its failure ("playback_error") hides
            // the player.
            if( loginBackgrounds.tvVideo != null && ! loginBackgrounds.tvVideo.isEmpty() ) {
                //воспроизведение видео
                Log.i(TAG,"tvVideo url:"+loginBackgrounds.tvVideo);
                PromoVideoFragment promoVideoFragment = new PromoVideoFragment();
                promoVideoFragment.setPlayUrl( loginBackgrounds.tvVideo );
                // commitAllowingStateLoss lets the replace happen even if it runs after the state
                // is saved.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace( R.id.video_content, promoVideoFragment, promoVideoFragment.getClass().getName() )
                        .commitAllowingStateLoss();
                Log.i(TAG,"loadPromo create");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The inherited dlg dialog is dismissed when the activity pauses, if it is still showing.
        if( dlg != null && dlg.isShowing() ){
            dlg.dismiss();
        }
    }

    /**
     * Re-registers this activity as the current one for GlobalVar and WinTools, then restores
     * immersive mode.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume start");
        GlobalVar.GlobalVars().setActivity( this );
        WinTools.setActivity( this );
        restoreView();
        if( isUpdate ) {
            isUpdate = false;
            checkUpdate( 0 );
        } else if( getIntent() != null && getIntent().getAction() != null && "CONTINUE_UPDATE".equals( getIntent().getAction() )){
            // The action is cleared first, so a later resume does not restart the update a second
            // time.
            getIntent().setAction("");
            // Resumes an interrupted update and then continues as startApp(1).
            UpdateManager.restart( this, () -> startApp(1));
        }
    }

    /**
     * Hides the status and navigation bars and keeps the screen on.
     */
    @Override
    public void restoreView() {
        Log.i(TAG, "restoreView");
        int flags;
        // The immersive flag is added only on KitKat and later. Earlier versions get the other
        // flags alone.
        flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? View.SYSTEM_UI_FLAG_IMMERSIVE : 0;
        getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                        flags);
        // The window flag is set through runOnUiThread, so restoreView can be called from any
        // thread.
        runOnUiThread(()->{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }
    /**
     * @return текущий фрагмент авторизации
     */
    public AuthFragment getAuthFragment() {
        return authFragment;
    }

    /**
     * Runs any pending deep link first. Then, if guests are allowed and the link did not set
     * no_guest, the app skips straight to guest entry. Otherwise the FTE dialog is shown after 100
     * ms.
     */
    protected void showEnter()  //показ экрана с  "ввести номер телефона".
    {
        DeepLinkManger.run(getIntent(), this, () -> {
                if (Users.isAllowGuest() && !DeepLinkManger.getBool("no_guest")
                ) {
                    // The auto-skip metric is counted only while the login page is current.
                    if ("login".equals(Metrics.getCurrentPage()))
                    {
                        Metrics.event( "auto_skip_guest", 0 );
                    }
                    action("skip_register",0);
                }else{
                    Handler handler = new Handler();
                    handler.postDelayed(this::showFTE, 100 );
                }
        });
    }

    protected void startAuth() {
        startAuth( true );
    }
    /**
     * Shows the auth form. With withLoadPromo the splash, info bar and promo are also shown, and
     * the splash is hidden after 1 second, once the fragment and the images have had time to
     * appear.
     */
    protected void startAuth(boolean withLoadPromo )
    {
        if( MainView != null)
            MainView.setVisibility(View.VISIBLE);
        if( info != null)
            info.setVisibility(View.VISIBLE);
        if( withLoadPromo )
            showSplashQuick();
        if( withLoadPromo )
            findViewById(R.id.infoBar).setVisibility(View.VISIBLE);
        initAuth();
        if( withLoadPromo )
            loadPromo();
        if( withLoadPromo ) {
            Handler handler = new Handler();
            handler.postDelayed(this::hideSplash, 1000 );
        }
    }
    /**
     * Always replaces any existing auth fragment with a new one in MainView. The old one is
     * removed first, so at most one is attached.
     */
    protected void initAuth() {
        FragmentManager fm = getSupportFragmentManager();
        if( authFragment != null ){
            fm.beginTransaction()
                    .remove( authFragment )
                    .commitAllowingStateLoss();
            authFragment = null;
        }

        authFragment = new AuthFragment();

        fm.beginTransaction()
                .replace(R.id.MainView, authFragment, authFragment.getClass().getName())
                .commitAllowingStateLoss();
    }

    /**
     * Removes the auth fragment and hides MainView. It does nothing when no fragment is attached.
     */
    protected void hideAuth()
    {
        if (authFragment != null)
        {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(authFragment)
                    .commitAllowingStateLoss();
            if( MainView != null)
                MainView.setVisibility(View.GONE);

            authFragment = null;
        }
    }

    /**
     * Показывает сообщение об ошибке
     * @param error сообщение об ошибке
     */
    public void showError(final Message error) {
        // A null error is ignored. Any other error goes to GlobalVar's error slot 4, the same slot
        // that hideError(4) clears on "selectProfile".
        if( error == null )
            return;
        GlobalVar.GlobalVars().error(error, 4 );
    }

    /**
     * Enter keys go straight to the framework, and keys are swallowed while DataMain is loading.
     * Other keys are offered first to each Common view on the focus chain whose ancestors are all
     * visible, then to each Base24hFragment, and finally to the framework.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if( GlobalVar.isEnter( event)){
            return super.dispatchKeyEvent(event);
        }

        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode() + " widget: "+getCurrentFocus());
        if( DataMain.isLoading() ){
            return true;
        }

        boolean processed = false;
        if( getCurrentFocus() != null ){
            View view = getCurrentFocus();
            // Walks from the focused view up through its parents. It stops at the first Common
            // view that consumes the key or at the root.
            do {
                if( view instanceof Common ){
                    boolean def = true;
                    View current = view;
                    // Checks every ancestor of the candidate view. Any GONE ancestor means the
                    // view is hidden, so it is not offered the key.
                    while (    true ){
                        current = (View)current.getParent();
                        if( current != null ) {
                            if (current.getVisibility() == View.GONE) { //не видны
                                def = false;
                                break;
                            }
                            if (current.getParent() instanceof View) {
                                continue;
                            }
                        }
                        break;
                    }
                    if( def ) {
                        processed = (( Common ) view).dispatchKeyEvent(event);
                        if( processed ) //прошли обработку
                            break;
                    }
                }

                //проверка родителей
                if( ! (view.getParent() instanceof View) ){
                    break;
                }
                view = (View) view.getParent();
            } while( view != null );
        }
        // Fragments get the key only if no view consumed it. The first fragment that returns true
        // stops further offers, through the !processed check.
        for( Fragment fragment: getSupportFragmentManager().getFragments()){
            if( fragment instanceof Base24hFragment && ! processed && ((Common)fragment).dispatchKeyEvent(event) ){
                processed = true;
            }
        }

        if( ! processed ){
            // If the framework throws IllegalStateException, the dispatch is tried once more and
            // that second result is returned.
            try {
                processed = super.dispatchKeyEvent(event);
            }catch (IllegalStateException e){
                e.printStackTrace();
                processed = super.dispatchKeyEvent(event);
            }
        }

        return processed;
    }

    /**
     * Picks the gift group ("guest" or "main"). For a registered user, subscriptions are refreshed
     * before the gift check, and both success and failure continue to it. With no gift, it goes
     * straight to startProfile.
     */
    protected  void selectProfile()
    {
        String group = "main";
        if(Users.isGuest() )
            group = "guest";
        if( GiftManager.getInstance(group).exist() ) {
            if (Users.isGuest())
                gift( group );
            else {
                String finalGroup = group;
                Users.subscriptions(true, new Subscription.Loader() {
                    @Override
                    public void onLoad(Subscription[] allSubs )
                    {
                        gift( finalGroup );
                    }

                    @Override
                    public void onError(int httpError, Message error)
                    {
                        gift( finalGroup );
                    }
                });
            }
        }else{
            startProfile();
        }
    }
    /**
     * Shows a gift dialog only when the manager says to show it, the task is visible and a current
     * activity exists. Either way startProfile runs next: after the dialog is dismissed, or at
     * once.
     */
    protected void gift( String group )
    {
        Log.i(TAG,"gift:"+group);
        GiftManager.getInstance( group ).check( ( show, subscription, task ) -> {
            EventsHandler eventsHandler = WinTools.getActivity();
            if( show && task.isShow() && eventsHandler != null){
                Log.i(TAG,"gift:"+task.getName());
                GiftDialog dialog = new GiftDialog( eventsHandler );
                dialog.setGiftTask( task );
                dialog.setSubscription( subscription );
                dialog.setOnDismissListener( dialogInterface -> startProfile());
                dialog.show();
            }else{
                Log.i(TAG,"gift:now");
                startProfile();
            }
        });
    }

    /**
     * With blockStart set, it steps back in metrics and logs out after 1.5 seconds. Otherwise it
     * resolves deep links and opens the profile activity with the profile list and the intent's
     * action, data and price.
     */
    protected  void startProfile()
    {
        if( blockStart ){
            Metrics.backPage();
            Handler handler = new Handler();
            handler.postDelayed(PropertyWrapper::logout, 1500 );
        }else{
            MessagingWrapper.removeNewUser();
            // Marks a first start for inherited code. The new activity also receives
            // FirstStart=true.
            bFirstStart = true;
            DeepLinkManger.run( getIntent(), this, () -> {
                Intent intent = new Intent(Login2Activity.this, ActivityManager.profileActivity);
                intent.putExtra("profiles", allProfiles);
                if( getIntent() != null ) {
                    intent.setAction( getIntent().getAction() );
                    intent.setData( getIntent().getData() );
                    intent.putExtra("price", getIntent().getFloatExtra("price" ,0f));
                    Log.i(TAG,"price: " + getIntent().getFloatExtra("price" ,0f));
                }
                intent.putExtra("FirstStart", true);

                Handler handler = new Handler();
                // The profile activity starts and this one finishes after a 100 ms delay. finish()
                // below also cancels an open FTE dialog.
                handler.postDelayed(() -> {
                    startActivity(intent);
                    finish();
                }, 100 );
            });
        }
    }

    /**
     * Cancels a showing FTE dialog before finishing, so the dialog does not stay attached to a
     * finished activity.
     */
    @Override
    public void finish() {
        if( fteDialog != null && fteDialog.isShowing() ){
            fteDialog.cancel();
        }
        super.finish();
    }

    protected FTEDialog fteDialog;
    /**
     * Shows the first-run dialog when the resources contain hotfix FTE sections, and goes straight
     * to the auth form when there are none.
     */
    protected void showFTE()
    {
        TreeMap<String, FullScaleImage> sections = Resources.getResources().getHotfixFTE();
        Log.i(TAG,"showFTE: " + (sections == null ? -1 : sections.size()));
        if( sections == null || sections.size() == 0 ){
            startAuth();
        }else {
            fteDialog = new FTEDialog( this );
            fteDialog.show();
            // A cancelled dialog leads nowhere. Otherwise it opens either the auth form or a guest
            // skip. A guest skip that does not start the app falls back to the auth form.
            fteDialog.setOnDismissListener(dialog -> {
                if( ! fteDialog.isCancel() ) {
                    //открываем следующий  экран
                    if( fteDialog.isStartEnter() ){
                        startAuth();
                    }else{
                        AuthManager.skipRegister(false, new AuthManager.AuthResult() {
                            @Override
                            public void result(boolean start) {
                                if( start ){
                                    GlobalVar.GlobalVars().action( "check_update", Configuration.canChooseTimezone() ? 0 : 1 );
                                }else{
                                    startAuth();
                                }
                            }
                        });
                    }
                }
            });
        }
    }
    /**
     * Static, so once "skip_register_start" clears it, later skips in this process bypass the FTE
     * dialog.
     */
    public static boolean showFTE = true;
    /**
     * Hides the login screen and either shows the FTE dialog (when allowed and sections exist) or
     * registers as a guest. If the guest registration does not start the app, the auth form is
     * shown.
     */
    protected void skipRegister()
    {
        hideSplash();
        if( MainView != null)
            MainView.setVisibility(View.GONE);
        if( info != null)
            info.setVisibility(View.GONE);
        Log.i(TAG,"skipRegister: " + showFTE);
        if( showFTE && Resources.getResources() != null && Resources.getResources().getHotfixFTE() != null && Resources.getResources().getHotfixFTE().size() > 0)
            showFTE();
        else
        AuthManager.skipRegister(false, new AuthManager.AuthResult() {
            @Override
            public void result(boolean start) {
                if( start ){
                    GlobalVar.GlobalVars().action( "check_update", Configuration.canChooseTimezone() ? 0 : 1 );
                }else{
                    startAuth();
                }
            }
        });
    }

    /**
     * Hides the promo video container after a playback failure.
     */
    protected void playbackError()
    {
        View player = findViewById(R.id.video_content);
        player.setVisibility(View.GONE);
    }

    /**
     * Named-action dispatcher. The base class handles each action first, then this switch maps
     * actions to login steps. Unknown names are ignored here.
     */
    @Override
    public void call(String action, long actionValue, JObject actionData) {
        super.call(action, actionValue, actionData);
        switch (action) {
            case "exitApp":
                finish();
                break;
            case "backCode":
                showEnter();
                // After going back from the code screen, the enter screen is shown again and
                // "restore_state" is broadcast.
                action("restore_state", 0 );
                break;
            case "device_check":
                AuthManager.deviceCheck( null );
                break;
            case "startApp":
                startApp(1);
                break;
            case "startEnter":
            case "start_app":
                startEnter();
                break;
            case "startAppType":
                // The long action value is narrowed to int and selects the startApp branch. For
                // example, 2 goes to the update and enter screen.
                startApp( (int)actionValue );
                break;
            case "selectProfile":
            case "ExitCreateProfile":
                //скрываем окно с критмческой ошибкой
                GlobalVar.GlobalVars().hideError( 4 );
                selectProfile();
                break;
            case "auth":
                //показ формы авторизации
                auth();
                break;
            case "start_auth": //переход к процедуре авторизации
                startAuth();
                break;
            case "startApplication":
                startApplication();
                break;
            case "EnterPhone":
                //регистрация по номеру телефона
                startActivityForResult(new Intent(this, AgreementActivity.class), 0);
                break;
            // Intentionally falls through: the FTE dialog is turned off, then the same skip as
            // "skip_register" runs.
            case "skip_register_start":
                showFTE = false;
                // далее как skip_register
            case "skip_register":
                //пропуск авторизации
                skipRegister();
                break;
            case "recheck_network":
            case "network_connection_ok":
                network();
                break;
            case "networkError":
                networkError();
                break;
            case "playback_error":
                playbackError();
                break;
            case "promo_play_start":
                if( findViewById(R.id.promo) != null )
                    findViewById(R.id.promo).setVisibility(View.GONE);
                break;
            case "ShowEnter":
                showEnter(); //показать Enter
                break;
            case "ab_load":
                // Once the A/B test has loaded, the lower version label is refreshed.
                mVersionLow.setText(Info.version());
                break;
        }
    }
    /**
     * Maps the returned result code to an ActivityResult. start_app starts the app. login_next
     * sends "EnterPhoneMain" through call(). start_app_device re-checks the device and then runs
     * auth(). restart_app repeats network detection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG,"onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResult view = ActivityResult.getValue( resultCode );
        if( view == ActivityResult.start_app)
            startApp(1);

        switch ( view ){
            case login_next:
                // This switch in call() has no case for "EnterPhoneMain", so only super.call acts
                // on it.
                call( "EnterPhoneMain",0, null );
                break;
            case start_app_device:
                Device.deviceCheck( this::auth );
                break;
            case restart_app:
                network();
                break;
        }
    }
}
