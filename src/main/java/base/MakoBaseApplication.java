package base;

import android.app.Application;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.multidex.MultiDex;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tagmanager.Container;

import infra.ConfigDataMakoMobile;

import stuff.Utils.Utils;

public abstract class MakoBaseApplication extends Application {

	public static Container tagManagerContainer;
	public static String appHebName;
	public static String versionBuildInfo = "";

	public static Utils.DeveloperMode sDeveloperMode;

	/**
	 * Any exception from SDK setup or initApplication is logged and swallowed, so the app still
	 * starts. A failing step skips the steps after it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			//Facebook init
			CookieSyncManager.createInstance(this);
			CookieManager.getInstance().setAcceptCookie(true);
			FacebookSdk.sdkInitialize(getApplicationContext());
			AppEventsLogger.activateApp(this);

			initApplication();

		} catch (Exception ex) {
			ex.printStackTrace();
			MakoLogger.error("ERROR", ex.getMessage());
		}
	}

	/**
	 * This abstract function will be in each one of the Apps,
	 * and here each app can add its own ConfigDataLoader or whatever they want to do on onCreate
	 */
	public abstract void initApplication();

	public void restartApplication() {
		App.preventCommercialDot = false;
	}


	/**
	 * This function will be called on the specific app
	 */
	protected void initApplication(Utils.DeveloperMode developerMode, String configUrl, String hebName) {
		appHebName = hebName;
		ConfigDataMakoMobile.sConfigUrl = configUrl.replace("%version%", Utils.getAppVersionName(this));
		sDeveloperMode = developerMode;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
}
