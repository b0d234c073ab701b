/*
 * Keeps a set of integer network parameters, keyed by PZNetworkParam ordinal, for one carrier name
 * and network type, and saves or restores that set in the "netcfg" shared preferences under a key
 * prefix built from those two values. Callers set the carrier and type first, then either fill the
 * map with addKeyValue or restore it with tryLoadConfigMap. apply then checks the values, pushes
 * them into the platform HTTP stack and saves them. Methods that touch the map are synchronized on
 * the instance; the two setters are not.
 */
package com.evtenia.speed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.HttpResponseCache;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// holds the network config for one (networkType, carrierName) combination and persists it under that combination

public class PZNetworkConfig{
    private static final String TAG = "libpz";
    private static final String prefsName = "netcfg";
    /**
     * Keys run from 0 up to, but not including, the ordinal of PARAMS_COUNT, which counts the real
     * parameters.
     */
    private Map<Integer,Integer> config_map = new HashMap<Integer,Integer>();
    private String carrierName;
    private int pz_network_type;

    private static final int MAX_CONCURRENCY = 128;
    private static final int MIN_CONCURRENCY = 1;

    private static final int MIN_CACHE = 0;
    private static final int MAX_CACHE = 100*1024*1024;

    private static final int MAX_TIMEOUT = 60000;

    public synchronized int getReadTimeoutInMs(){
        // Unboxing throws NullPointerException if this key was never added or loaded; the other
        // getters behave the same way.
        return config_map.get(PZNetworkParam.READ_TIMEOUT.ordinal());
    }

    public synchronized int getConcurrency(){
        return config_map.get(PZNetworkParam.CONCURRENCY.ordinal());
    }

    public synchronized int getConnectTimeoutInMs(){
        return config_map.get(PZNetworkParam.CONNECT_TIMEOUT.ordinal());
    }

    public synchronized int getCacheSizeInBytes(){
        return config_map.get(PZNetworkParam.LOCAL_CACHE_SIZE.ordinal());
    }

    public synchronized boolean isValid(){
        // A map with the wrong number of entries is rejected before any getter runs. Accepted
        // ranges are concurrency 1 to 128, cache 0 to 104857600 bytes, and both timeouts 0 to
        // 60000 ms.
        if (config_map.size() != PZNetworkParam.PARAMS_COUNT.ordinal()){
            return false;
        } else if (getConcurrency() > MAX_CONCURRENCY || getConcurrency() < MIN_CONCURRENCY){
            PZLog.e(TAG, "config CONCURRENCY value is out of range");
            return false;
        } else if (getCacheSizeInBytes() > MAX_CACHE || getCacheSizeInBytes() < MIN_CACHE){
            PZLog.e(TAG, "config LOCAL_CACHE_SIZE value is out of range");
            return false;
        } else if (getReadTimeoutInMs() > MAX_TIMEOUT || getReadTimeoutInMs() < MIN_CACHE){
            PZLog.e(TAG, "config READ_TIMEOUT value is out of range");
            return false;
        } else if (getConnectTimeoutInMs() > MAX_TIMEOUT || getConnectTimeoutInMs() < MIN_CACHE){
            PZLog.e(TAG, "config CONNECT_TIMEOUT value is out of range");
            return false;
        }
        return true;
    }

    @SuppressLint("NewApi")
	protected synchronized void apply(Context context){
    	PZLog.d(TAG, "apply config to HttpUrlConnection");
        if (isValid()){
            PZLog.d(TAG, "set http.maxConnections to " + getConcurrency());
            // HttpURLConnection reads this system property to size its pool of idle keep-alive
            // connections.
            System.setProperty("http.maxConnections",""+getConcurrency());
            PZLog.d(TAG, "set max cache size to " + getCacheSizeInBytes());
            if (getCacheSizeInBytes() > 0){
                HttpResponseCache cache = HttpResponseCache.getInstalled();
                boolean needInstallCache = true;

                // A cache already installed with exactly this size is kept. Otherwise a new one is
                // installed in the "http" folder of the app cache dir, so changing the size from
                // 10 MB to 20 MB reinstalls it.
                if (null != cache && cache.maxSize() == getCacheSizeInBytes()){
                    needInstallCache = false;
                }

                if (needInstallCache){
	                try {
						HttpResponseCache.install(new File(context.getCacheDir(),"http"), getCacheSizeInBytes());
			            PZLog.d(TAG, "set local cache size to " + getCacheSizeInBytes());
					} catch (IOException e) {
						PZLog.e(TAG, "HTTP response cache installation failed:" + e);
					}
                }
            }else{
	            // A size of 0 turns caching off by deleting any installed cache together with its
	            // stored responses.
	            HttpResponseCache cache = HttpResponseCache.getInstalled();
	            if (cache != null) {
	                try {
	                    cache.delete();
	                } catch (IOException e) {
	                    PZLog.e(TAG, "HTTP response cache delete failed:" + e);
	                }
	            }

            }
            // Saving runs only for a valid config, and it still runs after a cache install or
            // delete failure, which is only logged.
            persistConfig(context);
        }
    }
    /**
     * This is called only from apply, so the instance lock is already held; commit writes
     * synchronously.
     */
    private void persistConfig (Context context){
	 	PZLog.d(TAG, "persistConfig");
        String hash_perfix = getHashPrefix();
    	Map<Integer,Integer> items = config_map;
    	SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
    	Iterator<Map.Entry<Integer, Integer>> it = items.entrySet().iterator();
    	while(it.hasNext()){
    		Map.Entry<Integer, Integer> entry = it.next();
    		editor.putInt(hash_perfix + entry.getKey(), entry.getValue());
    	}
    	editor.commit();

    }
    private String getHashPrefix(){
    	// Carrier "net" with type 2 gives the prefix "net;2;", so parameter 0 is stored as
    	// "net;2;0". A null or empty carrier gives "2;0". Each combination therefore keeps its own
    	// values in the same file.
    	return (carrierName!=null && !carrierName.isEmpty()? carrierName + ";":"")+ pz_network_type + ";";
    }
    /**
     * This changes the prefix used by later loads and saves, so set both values before calling
     * tryLoadConfigMap or apply.
     */
    protected void setCarrierName(String n){
    	this.carrierName = n;
    }
    protected void setNetworkType(int n){
    	this.pz_network_type = n;
    }
    protected synchronized void addKeyValue(int k, int value){
    	PZLog.d(TAG, "addKeyValue k="+k+" value="+value);
        // A repeated key replaces the earlier value; ranges are checked only in isValid.
        if (config_map.containsKey(k)){
            config_map.remove(k);
        }
        config_map.put(k,value);
    }

    protected synchronized boolean tryLoadConfigMap(Context context){
    	String hash_perfix = getHashPrefix();
        Map<Integer,Integer> ret_map = new HashMap<Integer,Integer>();

        SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
        Map<String, ?> items = prefs.getAll();
        // Loading is all or nothing: the first missing index returns false and leaves the current
        // map in place. A stored value that is not an int makes the cast throw ClassCastException.
        for (int ind = 0; ind < PZNetworkParam.PARAMS_COUNT.ordinal(); ++ind){
        	if (items.get(hash_perfix + ind) == null){
	        	PZLog.d(TAG, "loadMap failed to load key = "+hash_perfix + ind);
        		return false;
        	}else{
                ret_map.put(ind,(Integer) items.get(hash_perfix + ind));
        	}
        }
        if (ret_map.size() == PZNetworkParam.PARAMS_COUNT.ordinal()){
        	config_map = ret_map;
        	PZLog.d(TAG, "loadMap success");
        	return true;
        }
        PZLog.d(TAG, "loadMap failed  "+config_map.size());
        return false;
    }

}
