/*
 * Hosts the dialer's main screen and drives its startup. It shows either an opcode entry or a
 * splash view, runs provisioning, and then, as handler messages arrive, initialises the SIP stack,
 * registers one account and reacts to registration, call and buddy events. SIP callbacks are
 * turned into messages on a single Handler, so the dialogs and views they cause are changed from
 * handleMessage. Provisioning outcomes also arrive as message codes. START_APPLICATION must run
 * reInitApp before getRegistered, because registration edits the account and config that reInitApp
 * creates. A three-page pager holds call logs, dialpad and contacts, and a connectivity receiver
 * re-points the tunnel's media socket when a network returns.
 */
package com.pritelor.TpSmart;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pritelor.provisioning.IncomingInformation;
import com.pritelor.provisioning.Information;
import com.pritelor.provisioning.Transport_Type;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.http.conn.util.InetAddressUtils;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.SettingsTunnel;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TimeVal;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class MainActivity extends ActionBarActivity implements Handler.Callback,
                                                ActionBar.TabListener, MyAppObserver, OnCallRequestListener {

    /**
     * Preference keys under which copySignallingSettings stores the fields of the current BSS
     * entry, each taken from the provInfo arrays at index ctr-1.
     */
    public static final String bs_sig_app_mode = "bs_sig_app_mode";
    public static final String signallingChildCount = "signallingChildCount";
    public static final String signallingPacketsPerChild = "signallingPacketsPerChild";
    public static final String signallingMode = "signallingMode";
    public static final String tp_mode = "tp_mode";
    public static final String enc_key = "enc_key";
    public static final String enc_type = "enc_type";
    public static final String bs_sig_port3 = "bs_sig_port3";
    public static final String bs_sig_port4 = "bs_sig_port4";
    public static final String bs_sig_port5 = "bs_sig_port5";
    public static final String bs_sig_port_end = "bs_sig_port_end";
    public static final String bs_sig_port_start = "bs_sig_port_start";
    public static final String MyPREFERENCES = "MyPrefs";
    /**
     * Preference key for the saved BSS IP; the stored key text is "nameKey", so any code reading
     * the value back must use this constant.
     */
    public static final String BSS_IP = "nameKey";
    public static Information information;
    /**
     * Static copy of this activity's handler, set in onCreate, so other classes can post the codes
     * below to the most recently created MainActivity.
     */
    public static Handler handler_;
    static SharedPreferences sharedpreferences;
    /**
     * Wall-clock time in milliseconds, taken just before the provisioning request is sent in
     * talkToProvisioning.
     */
    public static long globalTime;
    /**
     * Codes handled by handleMessage. Together with 0 (shutdown) and the MSG_TYPE values 1 to 4,
     * they must stay distinct, because one Handler dispatches all of them.
     */
    public static final int DISPLAY_STATUS = 11;
    public static final int START_APPLICATION = 12;
    public static final int LOAD_SCREEN = 13;
    public static final int INVALID_OPCODE = 21;
    public static final int PROVISIONING_FAILED = 22;

    public static final int BALANCE_ERROR = 23;
    public static final int PROVISIONING_INCORRECT = 24;
    public static final int USERNAME_TOO_BIG = 19;
    public static final int PROVISIONING_RTP_INCORRECT = 25;
    public static MenuItem registerItem;

    /**
     * Watches connectivity broadcasts and keeps a small state machine in state. It re-points the
     * tunnel's media socket only when a network comes back after a loss, not on the first connect
     * it sees.
     */
    class ConnectivityChangeReceiver extends BroadcastReceiver {
        /**
         * Starts as NULL and then moves between CONNECTED and DISCONNECTED. One value is shared by
         * Wi-Fi and mobile events, so a Wi-Fi drop followed by a mobile connect also counts as a
         * reconnect.
         */
        String state="NULL";
        /**
         * Scans every interface for the first non-loopback address of the requested family and
         * returns it uppercased. For IPv6 the zone suffix is cut, so FE80::1%WLAN0 becomes
         * FE80::1. Returns an empty string when nothing matches or when enumeration throws.
         */
        public String getIPAddress(boolean useIPv4) {
            String noAddress = "";
            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            String sAddr = addr.getHostAddress().toUpperCase();
                            boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);

                            if (useIPv4) {
                                if (isIPv4) {
                                    return sAddr;
                                }
                            } else {
                                if (!isIPv4) {
                                    int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                    return delim < 0 ? sAddr : sAddr.substring(0, delim);
                                }
                            }
                        }
                    }


                }
                return noAddress;
            } catch (Exception ignored) {
                return noAddress;
            }

        }

        /**
         * The extras are only logged; the decision rests on the NetworkInfo type name and
         * isConnected. A null NetworkInfo leaves state unchanged.
         */
        public void onReceive(Context context, Intent intent) {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, Boolean.FALSE);
            NetworkInfo currentNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            Log.d("ng", "Network Changed" + noConnectivity);
            Log.d("ng", "Network Changed" + reason);
            Log.d("ng", "Network Changed" + isFailover);
            if(currentNetworkInfo!=null)
                Log.d("ng", "Network Changed" + currentNetworkInfo.toString());
            if(currentNetworkInfo!=null)
            {
                if(currentNetworkInfo.getTypeName().equalsIgnoreCase("WIFI"))
                {
                        if(currentNetworkInfo.isConnected()==false)
                        {
                            // A loss seen from NULL or CONNECTED marks DISCONNECTED, so the next
                            // connect triggers a socket update.
                            if(state.equals("NULL"))
                                state="DISCONNECTED";
                            else if(state.equals("CONNECTED"))
                                state="DISCONNECTED";
                        }
                        else
                        {
                            // The first connect seen from NULL only records CONNECTED; nothing is
                            // sent to the tunnel.
                            if(state.equals("NULL"))
                            {
                                state="CONNECTED";
                            }
                            else if(state.equals("DISCONNECTED"))
                            {
                                state="CONNECTED";
                                // WifiInfo holds the IPv4 address as an int with the first octet
                                // in the low byte. The masks and shifts below print 0x0101A8C0 as
                                // 192.168.1.1.
                                WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                int ipAddress = wifiInfo.getIpAddress();
                                String ip = String.format("%d.%d.%d.%d",
                                        (ipAddress & 0xff),
                                        (ipAddress >> 8 & 0xff),
                                        (ipAddress >> 16 & 0xff),
                                        (ipAddress >> 24 & 0xff));
                                Log.d("ng", "IP=" + ip);
                                // The tunnel receives the new local address and its length, for
                                // example 11 for 192.168.1.1.
                                SettingsTunnel.updateMediaSocket(ip, ip.length());
                            }
                        }

                }
                else if(currentNetworkInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                {
                    if(currentNetworkInfo.isConnected()==false)
                    {
                        if(state.equals("NULL"))
                            state="DISCONNECTED";
                        else if(state.equals("CONNECTED"))
                            state="DISCONNECTED";
                    }
                    else
                    {
                        if(state.equals("NULL"))
                        {
                            state="CONNECTED";
                        }
                        else if(state.equals("DISCONNECTED"))
                        {
                            state="CONNECTED";
                            // Mobile networks have no WifiInfo, so the address comes from the
                            // interface scan. If none is found, an empty string with length 0 is
                            // passed on.
                            String ipMobile=getIPAddress(true);
                            Log.d("ng", "IP Mobile =" + ipMobile);
                            SettingsTunnel.updateMediaSocket(ipMobile, ipMobile.length());


                        }
                    }
                }
            }



        }
    }



    /**
     * Registration target built by getRegistered. acc_id, registrar and proxy are derived from ip
     * and port, which keep their last values between calls.
     */
    public static String     acc_id;  /* SIP account ID, e.g. "sip:user@host:port" */
    public static String     ip;
    public static String     port;
    public static String     registrar;
    public static String     proxy;
    public static String username; /* SIP auth username */
    public static String     password;   /* SIP auth password */
    public static String callerId;
    public static byte [] info;
    /**
     * SIP stack wrapper. It is static, so it outlives activity recreation; it is created on demand
     * in onCreate and reInitApp and cleared by destroyOnOpcodeChange.
     */
    public static MyApp app = null;
    public static Context conProv;
    /**
     * The single active call. It is set when an incoming call is answered and cleared when
     * notifyCallState sees DISCONNECTED. While it is non-null, a second incoming call is rejected.
     */
    public static MyCall currentCall = null;
    public static MyAccount account = null;
    public static AccountConfig accCfg = null;
    public static MyAppObserver myAppObserver;
    /**
     * Ringback flags used by notifyCallState. progress records that 180 or 183 was seen, and
     * stopMusic (below) records that the early state was already handled for this call.
     */
    public static boolean progress=false;
    /**
     * Set by PROVISIONING_RTP_INCORRECT. While true, a successful registration does not clear
     * stopCallMaking.
     */
    static boolean rtpIncorrect;
    /**
     * Last registration text from notifyRegState, such as "Registration successful". handleMessage
     * and updateRegistrationStatus compare it against exact strings, so the wording built in
     * notifyRegState cannot change without them.
     */
    public static String lastRegStatus = "";
    /**
     * When true, getRegistered returns at once. Provisioning errors set it, and START_APPLICATION
     * clears it just before registering.
     */
    public static boolean stopRegProcess=false;
    static String brandName="";
    private ConnectivityChangeReceiver connectivityChangeReceiver;
    private ListView buddyListView;
    private SimpleAdapter buddyListAdapter;
    ArrayList<Map<String, String>> buddyList = new ArrayList<Map<String, String>>();
    /**
     * Footer lines. They are replaced by the provisioned footer split on ';', so "a;b" gives two
     * entries.
     */
    public static String[] footer={"\u00A9 2015 Sample Voice","www.samplevoice.example"};
    public static int footerNumber=0;
    String opCode;

    private int buddyListSelectedIdx = -1;

    /**
     * Connect duration of the last call, captured in notifyCallState before currentCall is
     * cleared.
     */
    public static TimeVal timeDisconnect;

    /**
     * Gate for outgoing calls. It starts true, and only a successful registration with no RTP
     * error sets it false; every failure path in handleMessage sets it back to true.
     */
    public static boolean stopCallMaking=true;
    public static boolean restartMusic=true;
    public static boolean stopMusic;

    ActionBar actionBar;

    /**
     * Builds one buddy-list row keyed "uri" and "status", the same keys the BUDDY_STATE branch
     * updates.
     */
    private HashMap<String, String> putData(String uri, String status) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("uri", uri);
        item.put("status", status);
        return item;
    }

    /**
     * Handles messages on the thread that creates the activity, which is the main thread; the
     * notify callbacks post here.
     */
    public final Handler handler = new Handler(this);

    PowerManager.WakeLock wakeLock;
    PowerManager powerManager;
    KeyguardManager keyguardManager;

    //UI Components

    RelativeLayout mSplashView;
    LinearLayout mOpcodeView;
    ProgressBar mProgressbar;
    EditText opcodeView;
    Button submitButton;

    //Boolean flags
    boolean loadingScreenVisible= true;


    SearchView mSearchView;
    SectionsPagerAdapter mSectionsPagerAdapter;
    public String versionName=" ";
    public String versionCode=" ";
    CallLogsFragment mCallLogsFragment;
    Dialpad mDialpadFragment;

    ViewPager mViewPager;
    /**
     * Pager fragments that currently exist, keyed by position. SectionsPagerAdapter keeps it in
     * step, so tab and call-request code can reach live fragments.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
    public SharedPreferences.Editor editor;
    String mSearchString = "";


    /* Message types for communication with UI thread */
    public class MSG_TYPE
    {
        public static final int INCOMING_CALL   = 1;
        public static final int CALL_STATE      = 2;
        public static final int REG_STATE       = 3;
        public static final int BUDDY_STATE     = 4;
    }

    /**
     * Number passed in by the launching intent under number_to_dial, or empty when absent. It is
     * handed to the dialpad page when that page is created.
     */
    private String numberToDial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        keyguardManager = (KeyguardManager) getApplicationContext().
                getSystemService(Context.KEYGUARD_SERVICE);
        powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        Log.d("Oncreate", "Opened again");
        loadingScreenVisible = true;
        actionBar = getSupportActionBar();
        actionBar.hide();

        //Check if there is Network connectivity
        mSplashView = (RelativeLayout) findViewById(R.id.splash_view);
        CallUtils.checkAndDisplayNetworkConnectivityAlert(MainActivity.this);
        // The observer and static handler are set before talkToProvisioning, because provisioning
        // results come back through handler_ and the SIP stack reports to myAppObserver.
        myAppObserver = this;
        handler_ = handler;
        conProv=getApplicationContext();
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored opcode decides below whether to show the opcode entry or to start
        // provisioning straight away.
        opCode = sharedpreferences.getString("pref_key_opcode", "");
        username =  sharedpreferences.getString("pref_key_username", "");
        password =  sharedpreferences.getString("pref_key_password", "");




        mOpcodeView = (LinearLayout) findViewById(R.id.opcode_view);
        mProgressbar = (ProgressBar) findViewById(R.id.progress_bar);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int installedVersionCode = pInfo.versionCode;
             versionName = pInfo.versionName;
            Log.d("ng", "Version code = " + versionName);
            // The stored version is read under the key held in the versionCode field. A missing
            // value reads as 0, so a fresh install also clears the cache.
            int storedVersionCode = sharedpreferences.getInt(versionCode, 0); // getting Integer
            if(storedVersionCode==0 || storedVersionCode<installedVersionCode)
            {

                Log.d("ng" , "Stored Version code = " + storedVersionCode);
                // The new version is stored only when the cache was fully deleted, so a failed
                // deletion is tried again on the next launch.
                if(deleteCache(getApplicationContext())){
                    editor = sharedpreferences.edit();
                    editor.putInt(versionCode, installedVersionCode); // Storing Integer
                    editor.commit();
                }
                else
                {
                    Log.d("ng" , "Cache not changed");
                }

            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        // app is static and may survive from an earlier instance, so it is only created when
        // absent.
        if(app==null)
            app=new MyApp();

        //Show opcode entry screen when no opcode is stored
        if(TextUtils.isEmpty(opCode)){
            mOpcodeView.setVisibility(View.VISIBLE);
            mProgressbar.setVisibility(View.GONE);

        }else {
            mOpcodeView.setVisibility(View.GONE);
            mProgressbar.setVisibility(View.VISIBLE);
            // Provisioning starts before the pager below is built. Messages sent through the
            // handler are queued and run after onCreate returns, by which time mViewPager and the
            // tabs exist for displayMainLayout.
            talkToProvisioning();
        }






        opcodeView = (EditText) findViewById(R.id.opcode);
        submitButton = (Button) findViewById(R.id.submit_opcode);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              submitButtonPressed();
            }
        });



        // Each activity registers its own receiver and unregisters it in onDestroy.
        registerReceiver(connectivityChangeReceiver = new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


        //Fragment code
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Keeps the tab selection in step with swipes; onTabSelected does the reverse.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }

        });
        // Adds one tab per page. The second argument selects tab 1, so the dialpad is shown first.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(actionBar.newTab().setText(mSectionsPagerAdapter.getPageTitle(i)).setTabListener(this),
                    i == 1);
        }

        //Intent params
        Intent intent = getIntent();
        // A search intent supplies the contacts filter, which is passed to ContactsFragment when
        // page 2 is created.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            mSearchString = intent.getStringExtra(SearchManager.QUERY);
        }
        numberToDial = intent.getStringExtra("number_to_dial");
        if (numberToDial == null) numberToDial = "";

    }


    private void copyAssets() {

        AssetManager assetManager = getAssets();
        InputStream in = null;
        InputStream in1 = null;
        OutputStream out = null;
        OutputStream out1 = null;
        try {
            FileOutputStream outputStreamCert = openFileOutput("clientcert.pem",MODE_PRIVATE);
            in = assetManager.open("clientcert.pem");
            in1 = assetManager.open("clientkey.pem");
            File cert = new File("/sdcard/", "clientcert.pem");
            out = new FileOutputStream(cert);
            File key = new File("/sdcard/", "clientkey.pem");
            out1 = new FileOutputStream(key);
            copyFile(in1, outputStreamCert);
        } catch(IOException e) {
            Log.e("ng", "Failed to copy asset file: ");
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
            if (in1 != null) {
                try {
                    in1.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
            if (out1 != null) {
                try {
                    out1.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1, then closes out. Any exception inside is caught
     * here, so callers do not receive the IOException the signature declares.
     */
    private void copyFile(InputStream in, FileOutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        try{
            int read;
            while((read = in.read(buffer)) !=-1){
                out.write(buffer, 0, read);
            }
            out.close();
        }catch (Exception e){

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Kept static so the static status methods can update it. Until this runs,
        // setRegistrationStatusVisible and updateRegistrationStatus do nothing.
        registerItem = menu.findItem(R.id.register_status);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            openSettings();
        }else if(id == R.id.action_about_us){
            Intent intent = new Intent(this,AboutUsActivity.class);
            startActivity(intent);
        }else if (id == R.id.action_exit) {
            // message 0 shuts the app down
            Message m = Message.obtain(handler, 0);
            m.sendToTarget();
            finish();

        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    //ActionBar callbacks
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        mViewPager.setCurrentItem(tab.getPosition());
        // Returning to the call-log page reloads its entries and ends any open action mode. The
        // fragment is null if the pager has not created it yet.
        if (tab.getPosition() == 0) {
            mCallLogsFragment = (CallLogsFragment) mSectionsPagerAdapter.getRegisteredFragment(0);
            if (mCallLogsFragment != null) {
                mCallLogsFragment.queryDB();
                if(mCallLogsFragment.mMode != null) {
                    mCallLogsFragment.mMode.finish();
                }
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Switches to the dialpad and fills it with the number; nothing happens if the pager or the
     * dialpad fragment does not exist yet. The configured IVR number passes unchanged. Any other
     * number loses a leading '+' and every character that is not a digit, '#' or '*'.
     */
    @Override
    public void onCallRequest(String numberToDial) {
        if (mViewPager != null) {
            mDialpadFragment = (Dialpad) mSectionsPagerAdapter.getRegisteredFragment(1);
            if (mDialpadFragment != null) {
                mViewPager.setCurrentItem(1);
                String ivrNo= sharedpreferences.getString("pref_key_ivr","");
                if(ivrNo.equals(numberToDial))
                {
                    //IVR number is dialled as it is
                }
                else
                {
                    if(numberToDial.startsWith("+")) {
                        numberToDial = numberToDial.substring(1, numberToDial.length());
                    }
                    // Removing a character shifts the rest left, so i steps back to test the new
                    // character at the same index. For example, "+1 (555) 12#" becomes "155512#".
                    for(int i=0;i<numberToDial.length();i++)
                    {
                        if(!Character.isDigit(numberToDial.charAt(i)))
                        {
                            if(numberToDial.charAt(i)=='#'|| numberToDial.charAt(i)=='*')
                            {

                            }
                            else
                            {
                                numberToDial=numberToDial.substring(0,i)+numberToDial.substring(i+1,numberToDial.length());
                                i--;
                            }
                        }
                    }
                }
                mDialpadFragment.setDialText(numberToDial);
            }
        }
    }


    /*
     * Handle events from worker thread
     */
    public boolean handleMessage(Message m)
    {
        if (m.what == DISPLAY_STATUS) {
            Log.d("ng", "Updating balance");
            // Refreshes the status and balance text in the menu item.
            updateRegistrationStatus();

        } else if (m.what == START_APPLICATION) {
            // reInitApp must run first so that account and accCfg exist before getRegistered
            // modifies them.
            reInitApp();
            if(Transport_Type.provInfo!=null) {
                if(Transport_Type.provInfo.footer!=null) {
                    // The provisioned footer and brand replace the defaults only when present; an
                    // empty brand leaves the title unchanged.
                    footer = Transport_Type.provInfo.footer.split(";");
                }
                if(Transport_Type.provInfo.brandName!=null)
                    brandName=Transport_Type.provInfo.brandName;
            }
            if(!TextUtils.isEmpty(brandName))
            setTitle(brandName);

            // Without stored credentials, the user is sent to settings and no registration is
            // tried.
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)){
                //If username or password missing send the user to settings
                displayMainLayout();
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);

            }
            else
            {
                Log.d("ng", "Register calling");
                // Clears any earlier stop so this provisioning result can register.
                stopRegProcess = false;
                getRegistered();

            }

        }
        else if (m.what == LOAD_SCREEN) {
            // The main layout is shown only once, because loadingScreenVisible turns false after
            // the first call.
            if(loadingScreenVisible)
            displayMainLayout();
            if(Transport_Type.provInfo!=null) {
                if(Transport_Type.provInfo.footer!=null) {
                    footer = Transport_Type.provInfo.footer.split(";");

                }
                if(Transport_Type.provInfo.brandName!=null)
                    brandName=Transport_Type.provInfo.brandName;
            }
            if(!TextUtils.isEmpty(brandName))
                setTitle(brandName);
        }
        else if(m.what == INVALID_OPCODE){
            if(loadingScreenVisible)
                displayMainLayout();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Invalid Opcode! Please change the opcode")
                    .setNeutralButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            // These flags block further registration and outgoing calls. START_APPLICATION clears
            // stopRegProcess, and only a successful registration clears stopCallMaking.
            stopRegProcess=true;
            stopCallMaking = true;
        }
        else if(m.what == PROVISIONING_FAILED){
            if(loadingScreenVisible)
                displayMainLayout();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Unable to communicate with server! Please Restart the dialer or check your internet connection")
                    .setNeutralButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            stopRegProcess=true;
            stopCallMaking = true;

        }
        else if(m.what==PROVISIONING_INCORRECT){
            if(loadingScreenVisible)
                displayMainLayout();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Incorrect Settings ! Please Restart the dialer or change opcode ")
                    .setNeutralButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            stopRegProcess=true;
            stopCallMaking = true;
        } else if(m.what==PROVISIONING_RTP_INCORRECT)
        {
            // RTP errors only block calls. Registration still runs, and rtpIncorrect keeps a later
            // success from reopening calls.
            rtpIncorrect=true;
            if(loadingScreenVisible)
            displayMainLayout();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Incorrect call settings found. Call cannot be made.Please Restart the dialer or change opcode ")
                    .setNeutralButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            stopCallMaking=true;
        }
        else if(m.what == BALANCE_ERROR){
            if(loadingScreenVisible) {
                displayMainLayout();
            }
           // Balance errors only inform the user; neither flag changes.
           AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Balance cannot be found ")
                    .setNeutralButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();

        }

        else if(m.what==0){
            Log.d("ng","Going to destroy");
            // The stack is torn down before the process is killed. When the network is off, the
            // reason is first shown in a dialog that can only be closed with Ok, and the kill
            // happens in its click handler.
            if (MyApp.isAppInit)
            {
                app.deinit();
            }

            if(Transport_Type.networkOff)
            {
                AlertDialog alert = new AlertDialog.Builder(MainActivity.this).create();
                alert.setMessage(Transport_Type.networReasonSet);
                alert.setButton("Ok",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        MainActivity.this.finish();
                        Runtime.getRuntime().gc();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
                alert.show();
                alert.setCanceledOnTouchOutside(false);
                alert.setCancelable(false);
            }
            else
            {
                MainActivity.this.finish();
                Runtime.getRuntime().gc();
                android.os.Process.killProcess(android.os.Process.myPid());
            }

        }
        else if (m.what == MSG_TYPE.INCOMING_CALL)
        {
            /* Incoming call */
            MyCall call = (MyCall)m.obj;
            // A 180 Ringing answer only signals ringing to the caller. The call then becomes
            // currentCall and CallActivity takes over the screen. If answer throws, the call
            // object is deleted and currentCall stays unchanged.
            CallOpParam prm = new CallOpParam();

            /* Only one call at a time is allowed */
            if (currentCall != null) {
                // A second call arriving while one is active is deleted without any answer.
                call.delete();
                return true;
            }

            /*
            * Answer
            */
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
            try {
                call.answer(prm);
            } catch (Exception e) {
                Log.e("ng", "Answer exception:" + Log.getStackTraceString(e));
                call.delete();
                return true;
            }

            currentCall = call;

            Intent incomingIntent = new Intent(MainActivity.this, CallActivity.class);
            startActivity(incomingIntent);
        }
        else if (m.what == MSG_TYPE.CALL_STATE)
        {
            /* Call state */
            CallInfo ci = (CallInfo)m.obj;

            /* Forward the message to CallActivity's handler */
            if (CallActivity.handler_ != null) {
                // The CallInfo, which is null when getInfo failed, is passed on only if
                // CallActivity currently has a handler; otherwise the update is dropped.
                Message.obtain(CallActivity.handler_, MSG_TYPE.CALL_STATE, ci).sendToTarget();
            }
        }
        else if (m.what == MSG_TYPE.BUDDY_STATE)
        {
            /* Buddy's presence status */
            MyBuddy buddy = (MyBuddy)m.obj;
            // The index in the account's list is reused for the local buddyList rows, so rows are
            // updated only while both lists have the same size.
            int idx = account.buddyList.indexOf(buddy);
            if (idx >= 0) {
                if (account.buddyList.size() == buddyList.size()) {
                    /* Update the buddy manually if buddy's status changed, because its event is
                     * emitted in worker thread.
                     */
                     buddyList.get(idx).put("status", buddy.getStatusText());

                    // Redraw the buddy
                    buddyListAdapter.notifyDataSetChanged();

                    // Update call if this buddy is in call
                    notifyCallState(currentCall);
                }
            } else {
                /* Buddy has been deleted */
            }
        }
        else if (m.what == MSG_TYPE.REG_STATE)
        {

                /* Registration state */
            lastRegStatus = (String) m.obj;
            Log.d("ng", lastRegStatus);
            // On timeout, when provInfo.k is above 1, the settings are reapplied, the signalling
            // tunnel is rebuilt and registration is retried. Calls stay blocked until a success
            // arrives.
            if (lastRegStatus.equalsIgnoreCase("Registration failed: Request Timeout")) {
                if (Transport_Type.provInfo != null && Transport_Type.provInfo.k > 1) {
                    Transport_Type.provInfo.setSettingsAgain(Transport_Type.provInfo);
                    Log.d("ng", lastRegStatus);
                    SettingsTunnel.createSignalTunnelAgain();
                    Log.d("ng", lastRegStatus + "hello");
                    getRegistered();
                }
                stopCallMaking = true;
            }
            // Not Found and Forbidden are shown as bad credentials. The dialog is skipped while
            // the activity is finishing, so no dialog is opened on a closing window.
            if (lastRegStatus.equalsIgnoreCase("Registration failed: Not Found") || lastRegStatus.equalsIgnoreCase("Registration failed: Forbidden")) {
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage("Invalid Username/Password")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                stopCallMaking = true;
            }
            // A success when provInfo.k is above 1 saves the current entry's signalling settings,
            // and calls open only if no RTP error was reported. Any other status, including the
            // Unregistration texts, blocks calls.
            if (lastRegStatus.equalsIgnoreCase("Registration successful")) {
                if (Transport_Type.provInfo != null && Transport_Type.provInfo.k > 1) {
                    copySignallingSettings();
                }
                if (!rtpIncorrect)
                    stopCallMaking = false;
            } else {
                stopCallMaking = true;
            }
            // An empty username overrides the status text, so the menu never shows ONLINE for an
            // account without a user; "Empty" falls into the Registering/Initializing branch.
            if (TextUtils.isEmpty(username)) {
                lastRegStatus = "Empty";
                stopCallMaking = true;
            }
            updateRegistrationStatus();

        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * Hides the soft keyboard, then saves a non-empty opcode and starts provisioning. An empty
     * entry only shows a toast.
     */
    protected void submitButtonPressed() {

        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        //check if no view has focus:
        View v = this.getCurrentFocus();
        // With no focused view there is no window token, so null is passed.
        if (v == null)
            inputManager.hideSoftInputFromWindow(null, InputMethodManager.HIDE_NOT_ALWAYS);
        else
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        String opcodeSubmitted = opcodeView.getText().toString();
        if(opcodeSubmitted.length() != 0) {
            // apply writes to disk asynchronously, but later reads of the same preferences see the
            // new opcode at once.
            sharedpreferences.edit().putString("pref_key_opcode", opcodeSubmitted).apply();
            mOpcodeView.setVisibility(View.GONE);
            mProgressbar.setVisibility(View.VISIBLE);
            talkToProvisioning();
        }
        else {
            Toast.makeText(getApplicationContext(), "Invalid Opcode", Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Builds the device information payload, sends device details to the tunnel, then sends the
     * payload; the outcomes return later as handler messages. A null payload, or an exception
     * while sending, posts message 0, which shuts the app down.
     */
    public void talkToProvisioning() {
        //start the provisioning here
        information = new Information(getApplicationContext());
         info = information.createInformation();

        // Missing fields are replaced by "NOT FOUND" so that exchangeDialerInfo receives text
        // instead of null for them.
        if(information.imei==null){
            information.imei = "NOT FOUND";
        }
        if(versionName==null){
            versionName = "NOT FOUND";
        }


        if(information.builder.toString()==null){
            information.builder.append("NOT FOUND");
        }
        if(information.network==null){
            information.network = "NOT FOUND";
        }

        SettingsTunnel.exchangeDialerInfo(information.imei,"android "+versionName,information.builder.toString(),information.network ,0,0);

        // A null payload requests shutdown through message 0, and nothing is sent.
        if(info==null)
        {
            Message m = Message.obtain(handler, 0);
            m.sendToTarget();
            return;
        }

        try {
            // The time is recorded right before the send, so it marks the start of the
            // provisioning exchange.
            globalTime = System.currentTimeMillis();
            new Transport_Type().sendInformation(info);
        }
        catch(Exception e)
        {
            Log.e("ng", "Provisioning Processing exception:"+ Log.getStackTraceString(e));
            Message m = Message.obtain(handler, 0);
            m.sendToTarget();

        }
    }


    /**
     * Hides the splash and shows the pager and action bar. Clearing loadingScreenVisible makes
     * later messages skip this.
     */
    public void displayMainLayout() {
        loadingScreenVisible = false;
        mSplashView.setVisibility(View.GONE);
        mViewPager.setVisibility(View.VISIBLE);
        actionBar.show();
    }

    /**
     * Picks the BSS address and port from the current provisioning entry and validates them, then
     * sends a balance request. It writes the SIP identity, registrar, digest credentials and proxy
     * into accCfg and applies them with account.modify. Needs provInfo.ctr of at least 1 when BS
     * mode is on, and accCfg and account already set by reInitApp.
     */
    public static void getRegistered(){
        if(stopRegProcess)
            return;
        if(Transport_Type.provInfo!=null){
            if(IncomingInformation.isBsEnabled){
                ip = Transport_Type.provInfo.bss_ip[Transport_Type.provInfo.ctr-1];
                // Range mode picks a random port between start and end, inclusive and in either
                // order, and equal ends give that port. For example, start 5060 and end 5062 yield
                // 5060, 5061 or 5062.
                if(Transport_Type.provInfo.bs_sig_range[Transport_Type.provInfo.ctr-1]==1)
                {
                    int bs_sig_port_start=Transport_Type.provInfo.bs_sig_port_start[Transport_Type.provInfo.ctr-1];
                    int bs_sig_port_end=Transport_Type.provInfo.bs_sig_port_end[Transport_Type.provInfo.ctr-1];
                    int bs_sig_port_3=Transport_Type.provInfo.bs_sig_port3[Transport_Type.provInfo.ctr-1];
                    int bs_sig_port_4=Transport_Type.provInfo.bs_sig_port4[Transport_Type.provInfo.ctr-1];
                    int bs_sig_port_5=Transport_Type.provInfo.bs_sig_port5[Transport_Type.provInfo.ctr-1];

                    if(bs_sig_port_start<bs_sig_port_end)
                    {
                        port=String.valueOf(getPort(bs_sig_port_start,bs_sig_port_end));
                    }
                    else if(bs_sig_port_start==bs_sig_port_end)
                        port=String.valueOf(Transport_Type.provInfo.bs_sig_port_start[Transport_Type.provInfo.ctr-1]);
                    else
                        port=String.valueOf(getPort(bs_sig_port_end,bs_sig_port_start));
                }
                else
                {
                    // pick one of the five configured ports at random, falling back to the first non-zero one
                    int arr[]=new int[5];
                    arr[0]=Transport_Type.provInfo.bs_sig_port_start[Transport_Type.provInfo.ctr-1];
                    arr[1]=Transport_Type.provInfo.bs_sig_port_end[Transport_Type.provInfo.ctr-1];
                    arr[2]=Transport_Type.provInfo.bs_sig_port3[Transport_Type.provInfo.ctr-1];
                    arr[3]=Transport_Type.provInfo.bs_sig_port4[Transport_Type.provInfo.ctr-1];
                    arr[4]=Transport_Type.provInfo.bs_sig_port5[Transport_Type.provInfo.ctr-1];
                    // a is a random slot from 0 to 4. If that slot holds 0, the first other
                    // non-zero slot in order is used, so {0, 5080, 0, 0, 0} with a = 0 gives 5080.
                    // If all five slots are 0, port keeps its value from an earlier call.
                    int a=getPort(0,4);
                    if(arr[a]==0)
                    {
                        for(int i=0;i<5;i++)
                        {
                            if(i!=a)
                            {
                                if (arr[i] != 0)
                                {
                                    port = String.valueOf(arr[i]);
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        port=String.valueOf(arr[a]);
                    }
                }
                // port stays null only when no earlier call ever set it, and in that case
                // registration is skipped.
                if(port==null)
                {
                    Log.d("ng", "Port is null");
                    return;
                }
            }
            else{
                // Without BS mode, the first BSS address and the switch port are used.
                ip = Transport_Type.provInfo.bss_ip[0];
                port = Transport_Type.provInfo.switch_port + "";
            }
            if(port==null)
            {
                Log.d("ng", "Port is null");
                return;
            }

            Log.d("ng", "Going to register");
            // The port must lie strictly between 0 and 65535. Any other value, or a null ip, stops
            // here before the account is touched.
            int port_test = Integer.parseInt(port);
            if(IncomingInformation.isBsEnabled){
                Log.d("ng", "Port Test=" + port_test+"Port ="+port+"BSS_PORT="+Transport_Type.provInfo.bs_sig_port_start[Transport_Type.provInfo.ctr-1]);
            }
            if(ip==null || port_test<=0 || port_test>=65535){
                Log.d("ng", "Invalid BSS Address: "+ip+":"+port);
                return;
            }
            Information balance=new Information();
            balance.sendBalanceRequest();
            // Credentials are reread from preferences here, so changes made in settings take
            // effect on the next registration. An empty caller ID falls back to the username.
            username =  sharedpreferences.getString("pref_key_username", "");
            password =  sharedpreferences.getString("pref_key_password", "");
            callerId = sharedpreferences.getString("pref_key_callerid","");
             if(callerId==null || callerId.equals("")){
                 callerId = username;
            }

            SettingsTunnel.setCallerId(callerId);
            acc_id = "sip:" + username + "@" + ip + ":" + port;
            registrar = "sip:" + ip + ":" + port;
            proxy=registrar;
            accCfg.setIdUri(acc_id);
            accCfg.getRegConfig().setRegistrarUri(registrar);
            AuthCredInfoVector creds = accCfg.getSipConfig().getAuthCreds();
            // Credentials and proxies are cleared before adding, so repeated registrations do not
            // pile up entries. The realm "*" lets the credential answer a challenge from any
            // realm.
            creds.clear();
            if (username.length() != 0) {
                creds.add( new AuthCredInfo("Digest", "*", username, 0,
                        password));
            }

            StringVector proxies = accCfg.getSipConfig().getProxies();
            proxies.clear();
            if (proxy.length() != 0) {
                proxies.add(proxy);
            }
            /* Disable ICE */
            accCfg.getNatConfig().setIceEnabled(false);
            try {
                Log.d("alex", "Modify");
            // Failures of modify are only logged; otherwise the outcome arrives through
            // notifyRegState.
            account.modify(accCfg);
            } catch (Exception e) {
                Log.d("ng", "GetRegister   "+e.getMessage());
            }
        }
    }



    /**
     * Called by the SIP layer; the call is handed to the main thread as INCOMING_CALL.
     */
    @Override
    public void notifyIncomingCall(MyCall call) {
        Message m = Message.obtain(handler, MSG_TYPE.INCOMING_CALL, call);
        m.sendToTarget();
    }

    /**
     * Turns the status code into the text that handleMessage matches. Expiration 0 gives
     * "Unregistration", and integer division by 100 picks the 2xx class. So code 200 gives
     * "Registration successful", while 408 with reason Request Timeout gives "Registration failed:
     * Request Timeout".
     */
    @Override
    public void notifyRegState(pjsip_status_code code, String reason, int expiration) {
        String msg_str = "";
        if (expiration == 0)
            msg_str += "Unregistration";
        else
            msg_str += "Registration";

        if (code.swigValue()/100 == 2)
            msg_str += " successful";
        else
            msg_str += " failed: " + reason;

        Message m = Message.obtain(handler, MSG_TYPE.REG_STATE, msg_str);
        m.sendToTarget();
    }



    /**
     * Ignores calls other than currentCall and posts the CallInfo, or null if getInfo throws, as
     * CALL_STATE. It then tracks ringback and clears currentCall on disconnect. The BUDDY_STATE
     * branch also calls it with currentCall.
     */
    @Override
    public void notifyCallState(MyCall call) {

        try {
            Log.d("ng", "call state "+ call.getInfo().getStateText());
        } catch (Exception e) {}

        if (currentCall == null ) return;
        if (call.getId() != currentCall.getId())
            return;

        CallInfo ci = null;
        try {
            ci = call.getInfo();
            Log.d("ng", "Inside notify call state" + ci.getStateText());
        } catch (Exception e) {
            Log.e("ng", "Busy  exception: 2"+ Log.getStackTraceString(e));
            ci = null;
        }

        Message m = Message.obtain(handler, MSG_TYPE.CALL_STATE, ci);
        m.sendToTarget();
       if(ci!=null) {
           // The early state is handled once per call while stopMusic is false. 180 Ringing with
           // no earlier progress starts the Music thread. 183 Session Progress sets progress and
           // clears stopMusic, so a later early update is examined again.
           if ((ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY) && stopMusic == false) {
               stopMusic = true;
               Log.d("ng", "Checking");
               if (ci.getLastStatusCode().swigValue() == pjsip_status_code.PJSIP_SC_RINGING.swigValue() && progress == false) {
                   progress = true;
                   Log.d("ng", "180 Ringing");
                   Runnable run = new Music();
                   Thread t = new Thread(run);
                   t.start();
               }
               if (ci.getLastStatusCode().swigValue() == pjsip_status_code.PJSIP_SC_PROGRESS.swigValue()) {
                   progress = true;
                   Log.d("ng", "183 Progress");
                   stopMusic = false;
               }
           }

           // Once the call is connecting or confirmed, both flags reset for the next call.
           if (ci != null && (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING || ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)) {
               stopMusic = false;
               progress = false;
           }

           // The connect duration is read before currentCall is cleared. The CALL_STATE message
           // was already queued above, so CallActivity still receives the disconnect.
           if (ci != null && ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
               stopMusic = false;
               progress = false;
               timeDisconnect = new TimeVal();
               try {
                   timeDisconnect = currentCall.getInfo().getConnectDuration();
               } catch (Exception e) {
                   e.printStackTrace();
               }
               currentCall = null;
           }
       }
    }
    @Override
    public void notifyBuddyState(MyBuddy buddy) {
        // Posted as BUDDY_STATE so the list adapter is changed on the main thread.
        Message m = Message.obtain(handler, MSG_TYPE.BUDDY_STATE, buddy);
        m.sendToTarget();
    }

    /**
     * Shows the status item and refreshes its text; does nothing before the options menu exists.
     */
    public static void setRegistrationStatusVisible(){
        if (registerItem != null) {
            registerItem.setVisible(true);
            updateRegistrationStatus();
        }
    }

    /**
     * Chooses ONLINE, INVALID LOGIN or a progress text from lastRegStatus; Transport_Type.showInit
     * selects Initializing.. over Registering... The balance line is set only when a balance is
     * known, so 4.5 shows as $4.5.
     */
    public static void updateRegistrationStatus(){
        if (registerItem != null) {

            if ("Registration successful".equalsIgnoreCase(lastRegStatus)) {
                ((TextView)MenuItemCompat.getActionView(registerItem).findViewById(R.id.online_status)).setText("ONLINE");

            } else if ("Registration failed: Not Found".equalsIgnoreCase(lastRegStatus) || "Registration failed: Forbidden".equalsIgnoreCase(lastRegStatus)) {
                ((TextView)MenuItemCompat.getActionView(registerItem).findViewById(R.id.online_status)).setText("INVALID LOGIN");
            }
            else
            {
                if(Transport_Type.showInit) {
                    ((TextView) MenuItemCompat.getActionView(registerItem).findViewById(R.id.online_status)).setText("Initializing..");
                }
                else
                    ((TextView)MenuItemCompat.getActionView(registerItem).findViewById(R.id.online_status)).setText("Registering..");
            }

            if (IncomingInformation.balance != null) {
                ((TextView) MenuItemCompat.getActionView(registerItem).findViewById(R.id.balance)).setText("$" + IncomingInformation.balance);
            }

        }
    }


    @Override
    public void onBackPressed() {

        // Yes posts message 0, which tears down the stack and ends the process; No only closes the
        // dialog.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        Message m = Message.obtain(handler, 0);
                        m.sendToTarget();
                        MainActivity.this.finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        dialog.dismiss();
                        break;
                }
            }
        };


        AlertDialog.Builder  builder = new AlertDialog.Builder(this);
        String confirmationText = "Do you want to exit " + getResources().getString(R.string.app_name) + "?";
        builder.setMessage(confirmationText).setTitle(getResources().getString(R.string.app_name)).
                setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).setIcon(R.drawable.ic_launcher).show();

    }

    /**
     * Tears down the stack and drops app, account and accCfg, so the next reInitApp builds them
     * again for the new opcode.
     */
    public static void destroyOnOpcodeChange() {
        if (MyApp.isAppInit)
            app.deinit();
        MyApp.isAppInit = false;
        app = null;
        accCfg = null;
        account = null;
    }



    /**
     * Creates app if needed and initialises it when MyApp.isAppInit is false. It then reuses the
     * first account, or adds a placeholder sip:localhost account with ICE off; getRegistered later
     * replaces its URI, registrar and credentials.
     */
    public void reInitApp(){
        if(app==null)
            app=new MyApp();
        if(!MyApp.isAppInit) {
            Log.d("ng", "21");
            app.init(myAppObserver, getFilesDir().getAbsolutePath());
        }

        if(app.accList.size() == 0){
            Log.d("ng", "11");
            accCfg = new AccountConfig();
            accCfg.setIdUri("sip:localhost");
            accCfg.getNatConfig().setIceEnabled(false);
            account = app.addAcc(accCfg);


        } else {
            Log.d("ng", "12");
            account = app.accList.get(0);
            accCfg = account.cfg;
        }
    }
    /**
     * Returns a random int in min..max inclusive, because nextInt(max-min+1) gives 0..max-min; for
     * example, (0, 4) gives 0 to 4. Needs max >= min, otherwise nextInt gets a non-positive bound
     * and throws.
     */
    public static int getPort(int min,int max) {
        Random r = new Random();
        int randomPort=r.nextInt(max-min+1)+min;
        Log.d("ng", "Port =  "+randomPort);
        return randomPort;
    }
    /**
     * Deletes the app cache directory and everything under it. Returns false when the directory is
     * missing, or when any deletion fails or throws.
     */
    public boolean deleteCache(Context context)
    {
        boolean delete=false;
        try
        {
            File dir=context.getCacheDir();
            if(dir!=null && dir.isDirectory())
            {
                delete=deleteDir(dir);
            }
        }
        catch(Exception e)
        {
            Log.d("ng", "Cache exception");
            Log.e("ng", "Cache Exception:"+Log.getStackTraceString(e));
        }
        return  delete;
    }

    /**
     * Deletes children depth-first and stops at the first one that cannot be removed; files and
     * empty folders go straight to delete. Returns whether dir itself was deleted, and dir must
     * not be null.
     */
    public boolean deleteDir(File dir)
    {
        if(dir!=null && dir.isDirectory())
        {
            String[] children=dir.list();
            int i=0;
            while(i<children.length)
            {
                boolean success=deleteDir(new File(dir,children[i]));
                if(!success)
                {
                    Log.d("ng", "Cache not deleted");
                    return false;
                }
                else
                {
                    Log.d("ng", "Cache deleted");
                }
                i++;
            }
        }
        return dir.delete();
    }
    protected void onDestroy() {

        // Unregisters the receiver registered in onCreate, so it does not outlive this activity.
        unregisterReceiver(connectivityChangeReceiver);
        super.onDestroy();

    }



    /**
     * Serves the three pages (0 call logs, 1 dialpad, 2 contacts) and records which fragments
     * currently exist.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 1 or 2 yields the call-log page.
            return position==1 ? Dialpad.newInstance(numberToDial) :
                    position==2 ? ContactsFragment.newInstance(mSearchString) : CallLogsFragment.newInstance();

        }

        @Override
        public int getCount() {
            // Show  total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.title_section1).toUpperCase(l);
                case 1:
                    return getString(R.string.title_section2).toUpperCase(l);
                case 2:
                    return getString(R.string.title_section3).toUpperCase(l);
            }
            // Titles exist only for positions 0 to 2; any other position gets null.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The FragmentManager may return an existing, restored fragment here. Recording it in
            // this method rather than in getItem keeps the map pointing at the live instance.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null when the page has not been created or has been destroyed.
         */
        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }
    /**
     * Saves the current provisioning entry, at index ctr-1, under the key constants; commit writes
     * synchronously. Called after a successful registration when provInfo.k is above 1.
     */
    public void copySignallingSettings(){

        if(Transport_Type.provInfo!=null){

            editor = sharedpreferences.edit();
            editor.putString(BSS_IP, Transport_Type.provInfo.bss_ip[Transport_Type.provInfo.ctr-1]);
            editor.putInt(bs_sig_port_start, Transport_Type.provInfo.bs_sig_port_start[Transport_Type.provInfo.ctr-1]);
            editor.putInt(bs_sig_port_end, Transport_Type.provInfo.bs_sig_port_end[Transport_Type.provInfo.ctr-1]);
            editor.putInt(bs_sig_port3, Transport_Type.provInfo.bs_sig_port3[Transport_Type.provInfo.ctr-1]);
            editor.putInt(bs_sig_port4, Transport_Type.provInfo.bs_sig_port4[Transport_Type.provInfo.ctr-1]);
            editor.putInt(bs_sig_port5, Transport_Type.provInfo.bs_sig_port5[Transport_Type.provInfo.ctr-1]);
            editor.putInt(enc_type,Transport_Type.provInfo.enc_type[Transport_Type.provInfo.ctr-1]);
            editor.putString(enc_key, Transport_Type.provInfo.enc_key[Transport_Type.provInfo.ctr-1]);
            editor.putInt(bs_sig_app_mode, Transport_Type.provInfo.bs_sig_app_mode[Transport_Type.provInfo.ctr-1]);
            editor.putInt(signallingChildCount, Transport_Type.provInfo.signallingChildCount[Transport_Type.provInfo.ctr-1]);
            editor.putInt(signallingPacketsPerChild, Transport_Type.provInfo.signallingPacketsPerChild[Transport_Type.provInfo.ctr-1]);
            editor.putInt(signallingMode,Transport_Type.provInfo.signallingMode[Transport_Type.provInfo.ctr-1]);
            editor.putInt(tp_mode,Transport_Type.provInfo.tp_mode[Transport_Type.provInfo.ctr-1]);

            editor.commit();
        }
    }



}
