/*
 * Bridges a Unity game to a channel SDK. The game calls public methods such as InitSDK, SdkLogin
 * or PayWithAmount, which pack their arguments into Messages posted to mHandler. mHandler runs on
 * the main thread and calls the on* hooks that a subclass implements. The subclass reports
 * outcomes through the Notify* methods, which call UnitySendMessage on the "Game" object. onCreate
 * also starts CheckVersionTask, which downloads an XML update manifest and parses it with
 * getUpdataInfo into mCurUpdateInfo, so that NeedUpdate and showUpdataDialog can prompt the user;
 * a splash overlay built on SHOW_SPLASH is cycled by worker threads posting to splashHandler until
 * both the image sequence and the game's HIDE_SPLASH are done.
 */
package com.dorbebex.sg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorbebex.tkhero.R;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;

public abstract class SGSdkBaseActivity extends UnityPlayerNativeActivity 
{
    /**
     * Carries the seven PayWithAmount arguments as msg.obj to the PAY_MONEY case of mHandler,
     * which unpacks them in the same order for onSdkPay.
     */
    private class PayInfo
    {
        public String price;
        public String billNo;
        public String billTitle;
        public String roleId;
        public String zoneId;
        public String itemID;
        public String expend;
    }
    
    protected enum ShowFloatWindowTime
    {
        NO_SHOW,
        AFTER_INIT,
        AFTER_LOGIN
    }
    
    /**
     * Per-subclass switches, built once by CreateSdkConfig in onCreate and read by the
     * BACK_PRESSED case and NotifyLogoutSuccess.
     */
    public class SdkConfig
    {
        public SdkLogoutMethodMode sdkLogoutMethodMode;
        public boolean useDefaultQuitMenu;
        
        public SdkConfig()
        {
            // By default a logout is reported to the game, and the back key goes straight to
            // onBackKeyPressed without the built-in quit dialog.
            sdkLogoutMethodMode = SdkLogoutMethodMode.CALL_BACK;
            useDefaultQuitMenu = false;
        }
    }
    /**
     * With CALL_BACK, NotifyLogoutSuccess sends LogoutCallBack to the game; with INSTANT_RETURN it
     * sends nothing.
     */
    public enum SdkLogoutMethodMode
    {
        INSTANT_RETURN,
        CALL_BACK
    }
    
    /**
     * Outcome a subclass passes to NotifyLoginResult and NotifyPayResult; CANCEL and FAIL take the
     * same path and both send the fail callback.
     */
    public enum TaskResultType
    {
        SUCCESS,
        CANCEL,
        FAIL
    }
    
    /**
     * Login result handed to NotifyLoginResult and sent to the game as JSON.
     */
    public class SGUserInfo
    {
        public String uid;
        public String nickName;
        public SGUserInfo()
        {
            
        }
        public SGUserInfo(String _uid,String _nickName)
        {
            uid = _uid;
            nickName = _nickName;
        }
        
        public String toJsonString() throws JSONException
        {
            // For uid "1001" and nickName "Tom" the result is {"uid":"1001","nickName":"Tom"}.
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("uid", uid);
            jsonObj.put("nickName", nickName);
            return jsonObj.toString();
        }
    }

    /**
     * Codes for the update-check handler only; both just set hasCheckFinish, so a failed check
     * looks finished and leaves mCurUpdateInfo null.
     */
    private static final int CHECK_UPDATE_FINISH = 1;
    private static final int CHECK_UNDATE_ERROR = 2;

    /**
     * Codes for mHandler's switch; every value here, including LOGINEX and the 20s below, must
     * stay distinct because they share that one switch.
     */
    private static final int INIT_SDK = 1;
    private static final int LOGIN = 2;
    private static final int SWITCH_USER = 3;
    private static final int LOG_OUT = 4;
    private static final int PAY_MONEY = 5;
    private static final int BACK_PRESSED = 6;
    private static final int SHOW_SPLASH = 7;
    private static final int SET_SPLASH_PROGRESS = 8;
    private static final int HIDE_SPLASH = 9;
    private static final int SDK_MSG = 10;
    private static final int SDK_SPECIFIC_OPERATION = 11;
    private static final int LOGINEX = 102;
    
    private static final int OPEN_CENTER = 21;      //打开渠道中心
    private static final int SDK_SHARE = 20;        //渠道分享
    private static final int FEED_BACK = 22;      //打开渠道客服
    
    public static String TAG = "SGSdkBaseActivity";
    /**
     * Manifest location read by CheckVersionTask.
     */
    private static String update_check_url= "https://update.example/APKCheckUpdate.xml";
   
    /**
     * Becomes true only in the timer task of NotifyInitSuccess; it gates login, pay, logout,
     * share, feedback and center requests.
     */
    private boolean mSdkInited;
    
    /**
     * Written by the CheckVersionTask thread before it posts CHECK_UPDATE_FINISH; stays null if
     * the check throws.
     */
    private UpdateInfo mCurUpdateInfo=null;
    public boolean hasCheckFinish = false;
    /**
     * Set when a non-forced update dialog is shown, so NeedUpdate stops reporting the same update
     * again.
     */
    public boolean hasShowUpdateDialog = false;
    /**
     * Set only when NotifyLoginResult sends LoginSuccessCallBack.
     */
    public boolean hasSuccLogin = false;
    
    /** 更新检查结果 */  
    public class UpdateInfo 
    {  
        /**
         * True only when a version entry for this package names the running versionName, so the
         * manifest lists the versions that must update.
         */
        public boolean needUpdate=false;
        /**
         * Decides whether showUpdataDialog offers a cancel button.
         */
        public boolean force=false;
        public String url="";
        public String description="";
        public String packageName="";
        public String title="";
        public String download="";
        public String cancel="";
    }  
    
    /**
     * Splash overlay views; non-null from the first SHOW_SPLASH until splashHandler message 2
     * tears them down.
     */
    private RelativeLayout mRelLayout;
    private ProgressBar mProgressBar;
    private SdkConfig mSdkConfig;
    
    /**
     * Created on the main thread, so CheckVersionTask's result messages are handled there.
     */
    Handler handler = new Handler(){  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            switch (msg.what) 
            {  
            case CHECK_UPDATE_FINISH:  
                hasCheckFinish = true;      
                break;    
            case CHECK_UNDATE_ERROR: 
                hasCheckFinish = true;      
                break;   
            }  
        }  
    };
    
    /**
     * Runs once on the thread started in onCreate; any exception, from network, parsing or a
     * malformed manifest, lands in the catch and is reported as CHECK_UNDATE_ERROR.
     */
    public class CheckVersionTask implements Runnable 
    {   
          @Override  
          public void run() 
          {   
              try 
              {   
                  String path =update_check_url; 
                  if (path != null)
                  {
                      URL url = new URL(path);  
                      // HttpURlConnection是进行网络请求的类  
                      HttpURLConnection conn =(HttpURLConnection) url.openConnection();    
                      // Five-second connect timeout; a failure throws into the catch below.
                      conn.setConnectTimeout(5000);

                      // The stream is closed by try-with-resources and the connection is dropped
                      // in finally, even when parsing throws.
                      try (InputStream is = conn.getInputStream())
                      {
                          // Assigned before the message is sent, so the main thread sees the
                          // parsed value once hasCheckFinish is set.
                          mCurUpdateInfo = getUpdataInfo(is);
                      } finally
                      {
                          conn.disconnect();
                      }
                      Log.i(TAG, "版本号检查完成 " );
                      Message msg = new Message();  
                      msg.what = CHECK_UPDATE_FINISH;
                      handler.sendMessage(msg);
                  }else
                  {
                      Log.i(TAG, "版本号检查失败 " );
                      Message msg = new Message();  
                      msg.what = CHECK_UNDATE_ERROR;
                      handler.sendMessage(msg);
                  }
              } catch (Exception e) 
              {   
                   Log.i(TAG, "版本号检查失败 " );
                   Message msg = new Message();  
                   msg.what = CHECK_UNDATE_ERROR;
                   handler.sendMessage(msg);
                   e.printStackTrace();   
              }   
         }   
         
    }
    
    //parse update info
    public UpdateInfo getUpdataInfo(InputStream is) throws Exception 
    {  
        // Parses a manifest whose root has one element per package, each with package, url, desc,
        // title, download and cancel attributes and version children carrying name and force. For
        // package a.b at version 1.0, a child name="1.0" force="true" gives needUpdate and force
        // both true. A package match with no listed version keeps the texts but sets no update.
        UpdateInfo updInfo=new UpdateInfo();
        // 开始进行解析  
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
        // 不展开实体引用
        dbf.setExpandEntityReferences(false);
        try 
        {  
            // 生成一个documentBuilder对象  
            DocumentBuilder db = dbf.newDocumentBuilder();  
            // 将数据流加载进来生成一个document对象  
            Document doc = db.parse(is);  
            // 取得根节点  
            Element root = doc.getDocumentElement();  
            // A null result makes NeedUpdate return false.
            if (root ==null)
            {
                updInfo =null;
            }else
            {
                NodeList packageNodeList = root.getChildNodes();  
                if (packageNodeList ==null)
                {
                    updInfo =null;
                }else
                {
                    PackageManager pm = getPackageManager();  
                    PackageInfo packInfo = pm.getPackageInfo(getPackageName(),0);  
                    // Compared against each entry's package attribute so one shared manifest can
                    // serve several builds.
                    String MyPackageName = packInfo.packageName;
                    
                    for (int i = 0; i < packageNodeList.getLength(); i++) 
                    {  
                        Node nodeItem = packageNodeList.item(i);  
                        // Skips whitespace text and comment nodes between elements.
                        if ((nodeItem!=null)&&(nodeItem.getNodeType()==Node.ELEMENT_NODE))
                        {
                            // Every element child of the root must carry a package attribute; a
                            // missing one throws an exception not listed below, which reaches
                            // CheckVersionTask's catch.
                            String name = nodeItem.getAttributes().getNamedItem("package").getNodeValue();  
                            if (name.equals(MyPackageName))
                            {     
                                String url = nodeItem.getAttributes().getNamedItem("url").getNodeValue();  
                                String desc = nodeItem.getAttributes().getNamedItem("desc").getNodeValue();
                                String titleStr = nodeItem.getAttributes().getNamedItem("title").getNodeValue();
                                String downloadStr = nodeItem.getAttributes().getNamedItem("download").getNodeValue();
                                String cancelStr = nodeItem.getAttributes().getNamedItem("cancel").getNodeValue();
                                
                                updInfo.url = url;
                                updInfo.description = desc;
                                updInfo.packageName = name;
                                updInfo.title = titleStr;
                                updInfo.download = downloadStr;
                                updInfo.cancel = cancelStr;
                                // Flags start false for the matching package and are set only if
                                // its version list names the current version.
                                updInfo.needUpdate = false;
                                updInfo.force = false;
                                
                                
                                NodeList itemNodeList = nodeItem.getChildNodes();
                                if (itemNodeList ==null)
                                {
                                    break;
                                }
                                // Stops at the first version child whose name equals the running
                                // versionName.
                                for (int j=0; j < itemNodeList.getLength(); j++) 
                                {  
                                    Node itemNode = itemNodeList.item(j);  
                                    if ((itemNode!=null)&&(itemNode.getNodeType()==Node.ELEMENT_NODE))
                                    {
                                        String versionNameStr = itemNode.getAttributes().getNamedItem("name").getNodeValue();
                                        if (versionNameStr!=null)
                                        {
                                            if (getVersionName().equals(versionNameStr))
                                            {
                                                updInfo.needUpdate = true;
                                                String forceStr = itemNode.getAttributes().getNamedItem("force").getNodeValue();
                                                // Any value starting with "true" forces the update;
                                                // any other value leaves it optional.
                                                if ((forceStr!=null)&&(forceStr.startsWith("true")))
                                                {
                                                    updInfo.force = true;
                                                }else
                                                {
                                                    updInfo.force = false;
                                                }
                                                break;
                                            }
                                        }                                        
                                    }
                                }
                            }
                        }
                     }  
                }
            }                     
        } catch (ParserConfigurationException e) 
        {  
            e.printStackTrace();  
        } catch (FileNotFoundException e) 
        {  
            e.printStackTrace();  
        } catch (SAXException e) 
        {  
            e.printStackTrace();  
        } catch (IOException e) 
        {  
            e.printStackTrace();  
        }  
        return updInfo;  
    }  
    
    /* get current version name */  
    private String getVersionName() throws Exception {  
        // 获取packageManager的实例  
        PackageManager packageManager = getPackageManager();  
        // getPackageName()是当前应用的包名  
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);  
        // Compared by exact string equality with manifest entries, so "1.0" and "1.0.0" do not
        // match.
        return packInfo.versionName;  
    }  
  
    /**
     * Downloads path to update.apk in the external storage root, only when storage is mounted;
     * otherwise it returns without doing anything. It performs network I/O, so it must run off the
     * main thread.
     */
    public static void getFileFromServer(String path, ProgressDialog pd)throws Exception 
    {  
        // 如果相等的话表示当前的sdcard挂载在手机上并且是可用的  
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
        {  
            URL url = new URL(path);  
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
            conn.setConnectTimeout(5000);  
            // 获取到文件的大小
            pd.setMax(conn.getContentLength());  
            // The fixed name means each download overwrites the previous one.
            File file = new File(Environment.getExternalStorageDirectory(), "update.apk");  
            try (InputStream is = conn.getInputStream();  
                 FileOutputStream fos = new FileOutputStream(file);  
                 BufferedInputStream bis = new BufferedInputStream(is))
            {
                byte[] buffer = new byte[1024];  
                int len;  
                // Running byte count fed to the dialog; reads of 1024, 1024 and 500 bytes leave
                // progress at 2548.
                int total=0;  
                while ((len =bis.read(buffer))!=-1) 
                {  
                    fos.write(buffer, 0, len);  
                    total+= len;  
                    // 获取当前下载量
                    pd.setProgress(total);  
                }  
            }  
        }  
    }  
    /**
     * Requires a non-null mCurUpdateInfo, so call it only after NeedUpdate returns true.
     */
    protected void showUpdataDialog() {
        AlertDialog.Builder builer = new AlertDialog.Builder(this);  
        builer.setTitle(mCurUpdateInfo.title);  
        builer.setMessage(mCurUpdateInfo.description);  
        // 点击下载按钮时打开更新地址并关闭当前界面   
        builer.setPositiveButton(mCurUpdateInfo.download,new DialogInterface.OnClickListener() {  
            @Override  
            public void onClick(DialogInterface dialog, int which) {  
                Intent intent = new Intent();  
                intent.setAction(Intent.ACTION_VIEW);  
                Uri content_url =Uri.parse(mCurUpdateInfo.url);  
                intent.setData(content_url);  
                // Opens the update URL in whatever handles ACTION_VIEW, then closes this activity.
                startActivity(intent);  
                finish();
            }  
        });  
        // A forced update gets no cancel button and leaves hasShowUpdateDialog false, so
        // NeedUpdate keeps returning true.
        if (!mCurUpdateInfo.force)
        {
            hasShowUpdateDialog = true;
            builer.setNegativeButton(mCurUpdateInfo.cancel,new DialogInterface.OnClickListener() {  
                @Override  
                public void onClick(DialogInterface dialog, int which) {  
                }  
            });  
        }
        AlertDialog alertDialog = builer.create();
        // Back key and outside touches cannot dismiss the dialog, so a forced update can only be
        // left through the download button.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
    
    /**
     * Getter hooks run on the caller's thread through the Get* methods; the action hooks below run
     * on the main thread through mHandler.
     */
    protected abstract String onGetSdkChannel();
    protected abstract String onGetTDKey();
    protected abstract String onGetReYunKey();
    protected abstract String onGetDEKey();
    protected abstract void onBackKeyPressed();
    protected abstract void onSdkInit();
    protected abstract void onSdkLogin();
    /**
     * Default ignores the login type; a subclass overrides it to support SdkLoginEx.
     */
    protected void onSdkLoginEx(int loginType)
    {
        
    }
    protected abstract void onSdkOpenCenter();
    protected abstract void onSdkFeedBack();
    protected abstract void onThridShare(String inviteCode,String title,String desc);
    protected abstract void onSdkSwitchUser();
    protected abstract void onSdkLogout();
    protected abstract void onSdkPay(String price, String billNo,String billTitle,String roleId,String zoneId,String itemID,String expend);
    /**
     * Called in onCreate before super.onCreate, so an implementation cannot rely on the activity's
     * views being set up.
     */
    protected abstract SdkConfig CreateSdkConfig();
    protected abstract boolean hasAutoLogin();
    /**
     * Called from ShowExitGame with true when the user confirms quitting, before the process
     * exits, and false when the user stays.
     */
    protected void onUserOperationInDefaultQuitMenu(boolean isExitGame)
    {
        
    }
    
    protected boolean IsSdkInited()
    {
        return mSdkInited;
    }
    
    /**
     * Carries a message type and the whole parsed JSON from SdkMsgHandle to onSdkMsg.
     */
    private class SdkMsgInfo
    {
        public String msg;
        public JSONObject jsonObj;
    }
    
    /**
     * jsonParam still contains the "msg" key as well as the other parameters.
     */
    protected void onSdkMsg(String msg,JSONObject jsonParam)
    {
        
    }
    
    /**
     * Carries an ExecuteSdkSpecificOperation request to the main thread.
     */
    private class SdkSpecificOperInfo
    {
        public int operId;
        public Object param;
    }
    
    protected void onSDKSpecificOperation(int operId,Object param)
    {
        
    }
    
    
    /**
     * userName is handed to onThridShare as its inviteCode argument.
     */
    private class ShareInfo
    {
        public String userName;
        public String title;
        public String desc;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // Reset before anything else so every creation starts uninitialized with no splash
        // overlay.
        mSdkInited = false;
        mRelLayout = null;
        mProgressBar = null;
        // Must precede the first back key message, since the BACK_PRESSED case dereferences
        // mSdkConfig.
        mSdkConfig = CreateSdkConfig();
        super.onCreate(savedInstanceState);
        // A new update check starts on each activity creation.
        new Thread(new CheckVersionTask()).start();
    }
    
    /**
     * Consulted only when useDefaultQuitMenu is on; returning true makes a back press skip both
     * onBackKeyPressed and the quit dialog.
     */
    protected boolean subHasDealBack()
    {
        return false;
    }
    
    /**
     * Created on the main thread, so every game request, whatever thread it came from, reaches the
     * SDK hooks there, one at a time and in posting order.
     */
    private Handler mHandler = new Handler() 
    {  
        public void handleMessage(Message msg)  
        {  
            switch (msg.what) 
            {
            case INIT_SDK:
                {
                    onSdkInit();
                    break;
                }
            case LOGIN:
                {
                    onSdkLogin();
                    break;
                }
            case LOGINEX:
                {
                    onSdkLoginEx(msg.arg1);
                    break;
                }
            case OPEN_CENTER:
                {
                    onSdkOpenCenter();
                    break;
                }
            case SDK_SHARE:
                {
                    ShareInfo shareInfo = (ShareInfo)msg.obj;
                    onThridShare(shareInfo.userName,shareInfo.title,shareInfo.desc);
                    break;
                }
            case FEED_BACK:
                {
                    onSdkFeedBack();
                    break;
                }
            case SWITCH_USER:
                {
                    onSdkSwitchUser();
                    break;
                }
            case LOG_OUT:
                {
                    onSdkLogout();
                    break;
                }
            case PAY_MONEY:
                {
                    PayInfo payInfo = (PayInfo)msg.obj;
                    onSdkPay(payInfo.price,payInfo.billNo,payInfo.billTitle,payInfo.roleId,payInfo.zoneId,payInfo.itemID,payInfo.expend);
                    break;
                }
            case BACK_PRESSED:
                {
                    // With the default quit menu, the subclass hook runs first and the confirm
                    // dialog follows; otherwise the subclass alone handles the back key.
                    if (mSdkConfig.useDefaultQuitMenu)
                    {
                        if (!subHasDealBack())
                        {
                            onBackKeyPressed();
                            ShowExitGame();
                        }
                    }else
                    {
                        onBackKeyPressed();
                    }                    
                    break;
                }
            case SHOW_SPLASH:
                {
                    // The overlay is built only once; a repeated SHOW_SPLASH only resets
                    // isLoadFinsh.
                    if (mRelLayout==null)
                    {
                        Resources resources = getResources();
                        String packageName = getPackageName();
                        // Resources are looked up by name, so the layout must exist under
                        // "djsg_splash_ui" with views tagged djsg_progressbar, djsg_imageview0 and
                        // djsg_imageview1.
                        int barXmlId = resources.getIdentifier("djsg_splash_ui", "layout", packageName);
                        
                        XmlPullParser barXml = resources.getXml(barXmlId);  
                        View view = LayoutInflater.from(SGSdkBaseActivity.this).inflate(barXml, null);
                        mRelLayout = (RelativeLayout) view;
                        mRelLayout.setVisibility(View.VISIBLE);
                        
                        mProgressBar = mRelLayout.findViewWithTag("djsg_progressbar");
                        
                        IntSize screenSize = GetScreenSize();
                        // Integer division: a 1080-pixel-wide screen gives 1080 / 5 * 3 = 648.
                        int progressBarWidth = screenSize.width / 5 * 3;
                        int progressBarHeight = 3;
                        
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mProgressBar.getLayoutParams();
                        params.width = progressBarWidth;
                        params.height = progressBarHeight;
                        // Places the bar nine tenths of the way down: 1920 / 10 * 9 = 1728 pixels.
                        params.topMargin = screenSize.height / 10 * 9;
                        
                        // A maximum of 1000 gives SET_SPLASH_PROGRESS a resolution of a
                        // thousandth.
                        mProgressBar.setMax(1000);
                        mProgressBar.setProgress(0);
                        // Kept hidden until the splash images finish and splashHandler message 3
                        // shows it.
                        mProgressBar.setVisibility(View.INVISIBLE);
                        
                        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                        // Laid over the whole Unity view as an extra content view.
                        addContentView(mRelLayout,layoutParams);
                        
                        DealGameSplash();
                    }
                    // The game must later call Game_HideSplashScreen before the overlay can be
                    // removed.
                    isLoadFinsh = false;                  
                    break;
                }
            case SET_SPLASH_PROGRESS:
                {
                    if (mProgressBar==null)
                    {
                        Log.d("sgBase","In msg:SET_SPLASH_PROGRESS,mProgress == null");
                    }else
                    {
                        int maxValue=mProgressBar.getMax();
                        FloatData floatData = (FloatData)msg.obj;
                        // Scales a 0 to 1 fraction: 0.4567 becomes Math.round(456.7) = 457.
                        int curValue = Math.round(maxValue * floatData.data);
                        mProgressBar.setProgress(curValue);
                    }
                    
                    break;
                }
            case HIDE_SPLASH:
                {
                    isLoadFinsh = true;
                    // If the images are still cycling, the final ShowGameSplash call sees
                    // isLoadFinsh and removes the overlay itself; otherwise it is removed now.
                    if (splashIndex >=maxSplashIndex)
                    {
                        splashHandler.sendEmptyMessage(2);
                    }
                    break;
                }
            case SDK_MSG:
                {
                    // msg.obj is always a SdkMsgInfo here because only SdkMsgHandle posts SDK_MSG.
                    SdkMsgInfo sdkMsgInfo = (SdkMsgInfo)msg.obj;
                    onSdkMsg(sdkMsgInfo.msg,sdkMsgInfo.jsonObj);
                    break;
                }
            case SDK_SPECIFIC_OPERATION:
                {
                    SdkSpecificOperInfo operInfo = (SdkSpecificOperInfo)msg.obj;
                    onSDKSpecificOperation(operInfo.operId,operInfo.param);
                    break;
                }
            default:
                break;
            }
        }
    };
    
    private class IntSize
    {
        public int width;
        public int height;
    }
    private class FloatData
    {
        public float data;
        
        public FloatData(float _data)
        {
            data = _data;
        }
    }
    
    private IntSize GetScreenSize()
    {
        // Pixel size of the default display, used only to size and place the splash progress bar.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);      
        IntSize screenSize =  new IntSize();
        screenSize.width = dm.widthPixels;
        screenSize.height = dm.heightPixels;
        return screenSize;
    }
    
    /**
     * Tells the game that initialization finished. The "loginWndLogout" flag is sent first, so the
     * game receives it before InitFinishCallBack.
     */
    protected void NotifyInitSuccess(boolean forceShowLoginAfterLogout)
    {	        	
        if(forceShowLoginAfterLogout)
        {
    	    // If building the JSON fails, an empty string is sent instead.
    	    String jsonStr = new String();
    	    try
            {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("loginWndLogout", true);
                jsonStr = jsonObj.toString();
            }catch(JSONException e)
            {
            
            }
    	
            Log.d("sgBase","Game.SdkFuncCallBack");
            UnityPlayer.UnitySendMessage("Game", "SdkFuncCallBack",jsonStr);
      }
    		  
        // One-shot Timer; cancelling it inside the task ends its thread after the single run.
        final Timer initFinishCallBackTimer = new Timer();
    	  TimerTask initFinishCallBackTask = new TimerTask(){
            public void run() {
                initFinishCallBackTimer.cancel();
                Log.d("sgBase","Game.InitFinishCallBack");
                // Set on the timer thread one second after the call; SdkLogin's 1200 ms retry
                // relies on this delay being shorter.
                mSdkInited = true;
                UnityPlayer.UnitySendMessage("Game", "InitFinishCallBack","");
           }  
        };
                     
        initFinishCallBackTimer.schedule(initFinishCallBackTask, 1000);
    }
    
    protected void NotifyLoginResult(TaskResultType taskResultType,SGUserInfo userInfo)
    {
        switch(taskResultType)
        {
            case SUCCESS:
            {
                String jsonStr = "";
                boolean success = true;
                // A success without user info is reported to the game as a login failure.
                if (userInfo==null)
                {
                    success = false;
                }else
                {
                    try
                    {
                        jsonStr = userInfo.toJsonString();
                    } catch (JSONException e)
                    {
                        success = false;
                    }    
                }
                if (success)
                {
                    hasSuccLogin = true;
                    UnityPlayer.UnitySendMessage("Game", "LoginSuccessCallBack",jsonStr);
                }else
                {
                    Log.d("sgBase","Game.LoginFailCallBack");
                    UnityPlayer.UnitySendMessage("Game", "LoginFailCallBack","");
                }                
                break;
            }
            case CANCEL:
            case FAIL:
            {
                Log.d("sgBase","Game.LoginFailCallBack");
                UnityPlayer.UnitySendMessage("Game", "LoginFailCallBack","");
                break;
            }
        }
    }
    
    protected boolean NeedUpdate() 
    {
        // True only once the check has finished, found an update for this version, and no optional
        // dialog has been shown yet.
        return ((hasCheckFinish)&&(mCurUpdateInfo !=null)&&(mCurUpdateInfo.needUpdate)&&(!hasShowUpdateDialog));
    }
    
    protected void NotifyPayResult(TaskResultType taskResultType,String payInfo)
    {
        switch(taskResultType)
        {
            case SUCCESS:
            {  
                 Log.d("sgBase","Game.PaySuccessCallBack");
                 // A null payInfo is sent as an empty string, so the game always gets a string
                 // argument.
                 if (payInfo!=null)
                 {
                     UnityPlayer.UnitySendMessage("Game", "PaySuccessCallBack",payInfo);
                 }else
                 {
                     UnityPlayer.UnitySendMessage("Game", "PaySuccessCallBack","");
                 }
                         
                break;
            }
            case CANCEL:
            case FAIL:
            {
                Log.d("sgBase","Game.PayFailCallBack");
                UnityPlayer.UnitySendMessage("Game", "PayFailCallBack","");
                break;
            }
        }
    }
    
    public void NotifyLogoutSuccess()
    {
        // In INSTANT_RETURN mode the logout is not reported through this method.
        if(mSdkConfig.sdkLogoutMethodMode == SdkLogoutMethodMode.CALL_BACK)
        {
            Log.d("sgBase","Game.LogoutCallBack");
        	UnityPlayer.UnitySendMessage("Game", "LogoutCallBack","");
        }
    }
    
    /**
     * Incremented by the splash worker threads and read on the main thread, hence volatile.
     */
    private volatile int splashIndex = 0;
    /**
     * Number of splash images; tags are djsg_imageview0 up to djsg_imageview(maxSplashIndex - 1).
     */
    private int maxSplashIndex = 2;
    /**
     * Set by HIDE_SPLASH on the main thread and read by the worker thread that ends the image
     * sequence.
     */
    private volatile boolean isLoadFinsh = false;
    
    /**
     * Message codes: 0 fades in the current image, 1 fades it out, 2 removes the overlay and sends
     * SplashShowFinish, 3 shows the progress bar while the game is still loading.
     */
    private Handler splashHandler = new Handler()  
    {  
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // The modulo maps the index to a tag, so with two images splashIndex 1 fades in
                // djsg_imageview1.
                ImageView nowImageView = mRelLayout.findViewWithTag(String.format("djsg_imageview%d", splashIndex % maxSplashIndex));
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(1000);
                // setFillAfter keeps the image at full opacity after the animation ends.
                fadeIn.setFillAfter(true);

                nowImageView.startAnimation(fadeIn);
            } else if (msg.what == 1) {
                // The last image is not faded out, so the screen is not blank while waiting for
                // the game to finish loading.
                if (splashIndex != maxSplashIndex - 1) {
                    ImageView hideImageView = mRelLayout.findViewWithTag(String.format("djsg_imageview%d", splashIndex % maxSplashIndex));
                    AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                    fadeOut.setDuration(1000);
                    fadeOut.setFillAfter(true);

                    if (hideImageView != null) {
                        hideImageView.startAnimation(fadeOut);
                    }
                }
            } else if (msg.what == 2) {
                // Both views are dropped, so a later SHOW_SPLASH would build a fresh overlay.
                if (mProgressBar != null)
                {
                    mProgressBar.setVisibility(View.GONE);
                    mProgressBar = null;
                }
                if (mRelLayout != null) {
                    mRelLayout.removeAllViews();
                    mRelLayout.setVisibility(View.GONE);
                    mRelLayout = null;
                }

                UnityPlayer.UnitySendMessage("Game", "SplashShowFinish","");
            } else if (msg.what == 3) {
                // If the game already finished loading, message 2 is on its way, so the bar stays
                // hidden.
                if ((!isLoadFinsh) && (null!=mProgressBar)){
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        }
    };  

    private void DealGameSplash()
    {
        // Restarts the image sequence from the first image.
        splashIndex = 0;
        ShowGameSplash();
    }
    
    /**
     * Shows one image per call on a new thread: fade in, 2 s, fade out, 1 s, then it recurses from
     * that thread with the next index. With two images the sequence ends about 6 s after it
     * starts.
     */
    public void ShowGameSplash()
    {
        // When both images have run, the overlay is removed if the game already hid the splash;
        // otherwise the progress bar appears and HIDE_SPLASH later removes the overlay.
        if (splashIndex >= maxSplashIndex)
        {
            if (isLoadFinsh) {
                splashHandler.sendEmptyMessage(2);
            }else
            {
                splashHandler.sendEmptyMessage(3);
            }
            return;
        }
    
        new Thread(new Runnable() {
              public void run()
              {           
                  
                  try 
                  { 
                      splashHandler.sendEmptyMessage(0);
                      Thread.sleep(2000);
                      splashHandler.sendEmptyMessage(1);
                      Thread.sleep(1000);
                  } catch (InterruptedException e)
                  {
                        
                  }
                    
                  // Advances even when the sleep is interrupted, so the sequence always ends.
                  splashIndex++;
                  ShowGameSplash();
              }
        }).start();
        
    }
    
    /**
     * Sends any method and string parameter to the game's "Game" object.
     */
    protected void NotifyGame(String methodName,String methodParam)
    {
        UnityPlayer.UnitySendMessage("Game", methodName,methodParam);
    }
    
    protected void NotifySelectQuitInQuitMenu()
    {
        finish();
        // Kills the process right after finish, so onDestroy work may not complete.
        System.exit(0);
    }
    
    /**
     * Not gated on mSdkInited; each call posts another INIT_SDK.
     */
    public void InitSDK()
    {
        Log.d("sgBase","InitSDK");
        Message msg = new Message();  
        msg.what = INIT_SDK;
        mHandler.sendMessage(msg);
    }
    
    public void SdkSwitchUser()
    {
        Message msg = new Message();
        msg.what = SWITCH_USER;
        mHandler.sendMessage(msg);
    }
    
    public String GetSDKChannel()
    {
        return onGetSdkChannel();
    }
    
    public String GetTDKey()
    {
        return onGetTDKey();
    }
    
    public String GetReYunKey()
    {
        return onGetReYunKey();
    }
    
    public String GetDEKey()
    {
        return onGetDEKey();
    }
    
    /**
     * When not initialized, it starts initialization and retries every 1200 ms, calling InitSDK
     * again on each retry until mSdkInited becomes true. If the subclass never calls
     * NotifyInitSuccess, this keeps retrying.
     */
    public void SdkLogin()
    {
        if(mSdkInited)
        {
            Log.d("sgBase","SdkLogin");
            Message msg = new Message();  
            msg.what = LOGIN;
            mHandler.sendMessage(msg);
        }else
        {
            Log.d("sgBase","Call SdkLogin , but mSdkInited == false , so call Init First");  
            InitSDK();
            // The retry runs on the Timer's thread; that is fine because SdkLogin only posts to
            // mHandler.
            final Timer loginAgainTimer = new Timer();
            TimerTask loginAgainTaskt = new TimerTask(){  
                public void run() {
                    loginAgainTimer.cancel();
                    SdkLogin();
                }  
            };
            loginAgainTimer.schedule(loginAgainTaskt, 1200);
        }
    }

    /**
     * Same retry scheme as SdkLogin; loginType reaches onSdkLoginEx through msg.arg1.
     */
    public void SdkLoginEx(final int loginType)
    {
        if(mSdkInited)
        {
            Log.d("sgBase","SdkLoginEx");
            Message msg = new Message();
            msg.what = LOGINEX;
            msg.arg1 = loginType;
            mHandler.sendMessage(msg);
        }else
        {
            Log.d("sgBase","Call SdkLoginEx , but mSdkInited == false , so call Init First");
            InitSDK();
            final Timer loginAgainTimer = new Timer();
            TimerTask loginAgainTaskt = new TimerTask(){
                public void run() {
                    loginAgainTimer.cancel();
                    SdkLoginEx(loginType);
                }
            };
            loginAgainTimer.schedule(loginAgainTaskt, 1200);
        }
    }

    /**
     * Posts the same LOGIN message as SdkLogin, so it runs onSdkLogin. When not initialized it
     * fails at once instead of retrying.
     */
    public void SdkUserRegister()
    {
        if(mSdkInited)
        {
            Log.d("sgBase","SdkUserRegister");
            Message msg = new Message();
            msg.what = LOGIN;
            mHandler.sendMessage(msg);
        }else
        {
            Log.d("sgBase","Call SdkUserRegister , but mSdkInited == false , so notify login cancel");
            // The game receives LoginFailCallBack immediately.
            NotifyLoginResult(TaskResultType.CANCEL, null);
        }
    }

    /**
     * Without initialization, the request is only logged and dropped.
     */
    public void SdkEnterFeedback()
    {
        if(mSdkInited)
    	{
            Log.d("sgBase","SdkEnterFeedback");
            Message msg = new Message();  
            msg.what = FEED_BACK;
            mHandler.sendMessage(msg);
    	}else
    	{
    	    Log.d("sgBase","Call SdkEnterFeedback , but mSdkInited == false");
    	}
    }
    
    
    public void SdkOpenCenter()
    {
        if (mSdkInited)
        {
            Log.d("sgBase","SdkOpenCenter");
            Message msg = new Message();
            msg.what = OPEN_CENTER;
            mHandler.sendMessage(msg);
        }else
        {
            Log.d("sgBase","Call SdkOpenCenter , but mSdkInited == false");
        }
    }
    
    /**
     * Dropped silently when not initialized; no callback reaches the game.
     */
    public void ThridShare(String userName,String title,String desc)
    {
        if(mSdkInited)
        {
            ShareInfo shareInfo = new ShareInfo();
            shareInfo.userName = userName;
            shareInfo.title = title;
            shareInfo.desc = desc;
            Message msg = new Message();  
            msg.what = SDK_SHARE;
            msg.obj = shareInfo;
            mHandler.sendMessage(msg);
        }
    }
    
    public void SdkLogout()
    {
        if(mSdkInited)
    	{
            Log.d("sgBase","SdkLogout");
    	    Message msg = new Message();  
            msg.what = LOG_OUT;
            mHandler.sendMessage(msg);
    	}else
    	{
    	    Log.d("sgBase","Call SdkLogout , but mSdkInited == false");
    	}
    }
    
    /**
     * Without initialization, the game receives PayFailCallBack at once; otherwise the result
     * comes later through NotifyPayResult.
     */
    public void PayWithAmount(String price, String billNo,String billTitle,String roleId,String zoneId,String itemID,String expend)
    {
        if(mSdkInited)
        {
            Log.d("sgBase","PayWithAmount");
            PayInfo payInfo = new PayInfo();     
    	    payInfo.price = price;
    	    payInfo.billNo = billNo;
    	    payInfo.billTitle = billTitle;
    	    payInfo.roleId = roleId;
    	    payInfo.zoneId = zoneId;
    	    payInfo.itemID = itemID;
    	    payInfo.expend = expend;
    	    
    	    Message msg = new Message();
            msg.what = PAY_MONEY;
            msg.obj = payInfo;
            mHandler.sendMessage(msg);
        }else
        {
            Log.d("sgBase","Call PayWithAmount , but mSdkInited == false, so notify pay cancel");
            NotifyPayResult(TaskResultType.CANCEL, null);
        }
    }
    
    /**
     * Not gated on initialization, so the splash can run before the SDK is ready.
     */
    public void Game_HideSplashScreen()
    {
        Log.d("sgBase","Game_HideSplashScreen");
    	Message msg = new Message();
        msg.what = HIDE_SPLASH;
        mHandler.sendMessage(msg);
    }
    
    /**
     * progress is a fraction from 0 to 1, scaled against the bar's maximum of 1000.
     */
    public void Game_SplahScreenProgress(float progress)
    {
        Log.d("sgBase","Game_SplahScreenProgress");
        Message msg = new Message();
        msg.what = SET_SPLASH_PROGRESS;
        msg.obj = new FloatData(progress);
        mHandler.sendMessage(msg);
    }
    
    public void Game_ShowSplashScreen()
    {
        Log.d("sgBase","Game_ShowSplashScreen");
        Message msg = new Message();
        msg.what = SHOW_SPLASH;
        mHandler.sendMessage(msg);
    }
    /**
     * Expects JSON with a string "msg". {"msg":"keyPressed","key":"back"} triggers the back-key
     * path, and other keys are ignored. Any other msg value is forwarded whole to onSdkMsg.
     * Unparseable input or a missing field returns without effect.
     */
    public void SdkMsgHandle(String jsonStr)
    {
        Log.d("sgBase","SdkMsgHandle");
        JSONObject jsonObj;
        String msgTypeStr;
        try 
        {
            jsonObj = new JSONObject(jsonStr);
            msgTypeStr = jsonObj.getString("msg");
        } catch (JSONException e) 
        {
            return;
        }
        
        if (msgTypeStr.compareTo("keyPressed")==0)
        {
            String keyStr;
            try 
            {
                keyStr = jsonObj.getString("key");
            } catch (JSONException e)
            {
                return;
            }          
            
            if (keyStr.compareTo("back")==0)
            {
                Message msg = new Message();
                msg.what = BACK_PRESSED;
                mHandler.sendMessage(msg);
            }
        }else
        {
            JSONObject paramJsonObj = null;
            try
            {
                // The same string is parsed again so onSdkMsg gets its own object; this cannot
                // fail, because the first parse succeeded.
                paramJsonObj = new JSONObject(jsonStr);
            }catch(JSONException e)
            {
                
            }
            if (paramJsonObj!=null)
            {
                SdkMsgInfo sdkMsgInfo = new SdkMsgInfo();
                sdkMsgInfo.msg = msgTypeStr;
                sdkMsgInfo.jsonObj = paramJsonObj;
                Message msg = new Message();  
                msg.what = SDK_MSG;
                msg.obj = sdkMsgInfo;
                mHandler.sendMessage(msg);
            }            
        }
    }
    
    /**
     * Lets a subclass run onSDKSpecificOperation on the main thread from any thread.
     */
    protected void ExecuteSdkSpecificOperation(int operId,Object param)
    {
        SdkSpecificOperInfo operInfo = new SdkSpecificOperInfo();
        operInfo.operId = operId;
        operInfo.param = param;
        Message msg = new Message();
        msg.what = SDK_SPECIFIC_OPERATION;
        msg.obj = operInfo;
        mHandler.sendMessage(msg);
    }
    
    /**
     * Shows the quit confirmation. Dismissing it with the back key calls neither button handler,
     * so onUserOperationInDefaultQuitMenu is not called.
     */
    protected void ShowExitGame()
    {
        new AlertDialog.Builder(this).setMessage(R.string.exit_game_info).setPositiveButton(R.string.exit_game_ok, new DialogInterface.OnClickListener()
        {  
            public void onClick(DialogInterface dialog, int which) 
            {  
                onUserOperationInDefaultQuitMenu(true);
                NotifySelectQuitInQuitMenu();
            }  
        }).setNegativeButton(R.string.exit_game_cancel, new DialogInterface.OnClickListener()
        {  
            public void onClick(DialogInterface dialog, int which) 
            {
                onUserOperationInDefaultQuitMenu(false);
            }  
        }).show();  
    }    
}
