/*
 * Application subclass that exposes itself as a static singleton, picks the configuration URL from
 * the developer mode and passes it with the display name to the base initialization. It also
 * builds the analytics SDK client lazily, under a lock, from the project id and API key resources.
 */
package activities;

import base.MakoBaseApplication;

import com.jalnovan.foodApp.R;
import com.welredor.android.Welredor;
import com.welredor.android.aaid.AaidAliasProvider;

import java.util.UUID;

import stuff.Utils.Utils;

public class MakoApplication extends MakoBaseApplication {
	private static MakoApplication singleton;
	public static String PRODUCTION_CONFIG_URL = "http://apps.example/mobile/config/android/ochel/%version%/configuration_2.xml";
	public static String DEBUG_CONFIG_URL = "http://apps.example/mobile/_test/android/ochel/%version%/configuration_test.xml";


	private Welredor mWelredor;
	/**
	 * Returns null until onCreate has assigned the singleton.
	 */
	public static MakoApplication getInstance(){
		return singleton;
	}
	
	@Override
	public void initApplication() {
		versionBuildInfo = "Production build 20180823 182356";
        // The mode is fixed here, so the production configuration URL is the one used.
        sDeveloperMode = Utils.DeveloperMode.PRODUCTION;
		String configUrl = "";
		if (sDeveloperMode == Utils.DeveloperMode.DEBUG)
			configUrl = DEBUG_CONFIG_URL;
		else
			configUrl = PRODUCTION_CONFIG_URL;
		initApplication(sDeveloperMode, configUrl, "אוכל טוב");
	}


	@Override
	public void onCreate () {
	    super.onCreate();
	    singleton = this;
        getWelredor();

    }
	
	/**
	 * Double-checked locking builds the client once even if several threads call this at the same
	 * time; UUID.fromString throws if either resource string is not in UUID form.
	 */
	public Welredor getWelredor() {
		// Lazy-init the Welredor object
		if (mWelredor == null) {
			synchronized (this) {
				if (mWelredor == null) {
					Welredor.Builder builder = new Welredor.Builder();
					mWelredor = builder
							.context(this)
							.projectId(UUID.fromString(getResources().getString(R.string.welredor_projectId)))
							.apiKey(UUID.fromString(getResources().getString(R.string.welredor_apiKey)))
							.aliasProvider(new AaidAliasProvider(this))
							.build();
				}
			}
		}
		return mWelredor;
	}
}
