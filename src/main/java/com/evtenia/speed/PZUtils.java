/*
 * Collects small shared helpers: a load-time classpath probe, a bit setter and a list kept in
 * comparator order. The static initializer runs each availability check once, in a fixed order,
 * and joins the tags of the libraries it finds into the semicolon-separated string that getAppEnv
 * returns. A library is detected by loading one of its classes by name, and any exception counts
 * as absence. For OkHttp 3 the library's own user-agent string is recorded instead of a fixed tag.
 */
package com.evtenia.speed;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class PZUtils {

    /**
     * Starts empty so that the first concatenate call adds no leading separator; with OkHttp 2 and
     * Glide found, for example, it ends as "okhttp/2;glide".
     */
    private static String appEnv = "";

    static {
        if (isOkHttp3Available()) {
            // This check runs first, while appEnv is still empty; a failed version lookup yields
            // an empty string, which leaves appEnv empty and so adds no separator.
            appEnv = concatenate(appEnv, getOkHttp3Version());
        }

        if (isOkHttp2Available()) {
            appEnv = concatenate(appEnv, EnvLibNames.OKHTTP_2);
        }

        if (isRetrofitAvailable()) {
            appEnv = concatenate(appEnv, EnvLibNames.RETROFIT_1);
        }

        if (isRetrofit2Available()) {
            appEnv = concatenate(appEnv, EnvLibNames.RETROFIT_2);
        }

        if (isPicassoAvailable()) {
            appEnv = concatenate(appEnv, EnvLibNames.PICASSO);
        }

        if (isFrescoAvailable()) {
            appEnv = concatenate(appEnv, EnvLibNames.FRESCO);
        }

        if (isGlideAvailable()) {
            appEnv = concatenate(appEnv, EnvLibNames.GLIDE);
        }

        if (isNewRelicAvailable()) {
            appEnv = concatenate(appEnv, EnvLibNames.NEWRELIC);
        }

        if (isVendorAvailable()) {
            appEnv = concatenate(appEnv, EnvLibNames.VENDOR);
        }
    }

    /**
     * Tags that the initializer appends to appEnv for each library it finds.
     */
    private interface EnvLibNames {
        String FRESCO = "fresco";
        String GLIDE = "glide";
        String NEWRELIC = "newrelic";
        String OKHTTP_2 = "okhttp/2";
        String OKHTTP_3 = "okhttp/3";
        String PICASSO = "picasso";
        String RETROFIT_1 = "retrofit/1";
        String RETROFIT_2 = "retrofit/2";
        String VENDOR = "vendor";
    }

    public static boolean isNullOrEmpty(CharSequence input) {
        return (input == null || input.length() == 0);
    }

    public static String getAppEnv() {
        return appEnv;
    }

    /**
     * Appends bundle and inserts ";" only when env already has content; a null env is returned
     * unchanged.
     */
    private static String concatenate(String env, String bundle) {
        if (env == null)
            return env;

        if (env.length() > 0) {
            env += ";";
        }

        env += bundle;

        return env;
    }

    public static String getOkHttp3Version() {
        if (isOkHttp3Available()) {
            try {
                // Reflection keeps OkHttp 3 optional: the static userAgent method is invoked with
                // a null receiver, and any failure, including a missing class or method or a wrong
                // return type, yields an empty string.
                Class versionClass = Class.forName("okhttp3.internal.Version");
                Method m = versionClass.getMethod("userAgent");
                return (String) m.invoke(null);

            } catch (Exception e) {
                return "";
            }
        }

        return "";
    }

    private static boolean isOkHttp2Available() {
        try {
            // Class.forName also initializes the class it finds, so each successful probe runs
            // that class's static initializer.
            Class.forName("com.squareup.okhttp.OkHttpClient");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isOkHttp3Available() {
        try {
            Class.forName("okhttp3.OkHttpClient");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isRetrofitAvailable() {
        try {
            Class.forName("retrofit.RestAdapter");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isRetrofit2Available() {
        try {
            Class.forName("retrofit2.Retrofit");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isPicassoAvailable() {
        try {
            Class.forName("com.squareup.picasso.Picasso");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isVendorAvailable() {
        try {
            Class.forName("com.neumob.api.Neumob");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isFrescoAvailable() {
        try {
            Class.forName("com.facebook.drawee.backends.pipeline.Fresco");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isGlideAvailable() {
        try {
            Class.forName("com.bumptech.glide.Glide");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isNewRelicAvailable() {
        try {
            Class.forName("com.newrelic.agent.android.instrumentation.okhttp3.PrebufferedResponseBody");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static byte setBit(byte input, int bit, boolean value) {
        // Builds a mask from bit, then ORs it in to set the bit or ANDs its complement to clear
        // it; input 0b0101 with bit 1 and value true gives 0b0111, and with bit 2 and value false
        // gives 0b0001.
        return (byte) (value ? (input | (1 << bit)) : (input & ~(1 << bit)));
    }

    /**
     * An ArrayList kept sorted by the given comparator; containsElement
     * uses a binary search, so lookups take O(lg(N)) time.
     *
     * @param <T> The class of object to add to the sorted list
     */
    public static class SortedList<T> extends ArrayList<T> {

        private static final long serialVersionUID = 1L;
        /**
         * Null means natural ordering in the sort and binary-search calls, so elements must then
         * be Comparable.
         */
        private Comparator<? super T> comparator = null;

        public SortedList() {
            super();
        }

        public SortedList(Comparator<? super T> comparator) {
            super();
            this.comparator = comparator;
        }

        @Override
        public boolean add(T object) {
            // A non-negative result means an equal element exists, and the new one goes at that
            // index; a negative result encodes -(insertionPoint)-1. Inserting 7 into [3, 5, 9]
            // gives -3, which is decoded to index 2.
            int index = Collections.binarySearch(this, object, comparator);
            if (index <= -1) {
                index = -index - 1;
            }
            super.add(index, object);
            return true;
        }

        /**
         * Larger collections are appended and the list is sorted once;
         * smaller ones are inserted one by one at their sorted position.
         */
        @Override
        public boolean addAll(Collection<? extends T> collection) {
            // Either path leaves the list sorted; with more than four elements the flag comes from
            // the single append, and with four or fewer it is false only for an empty collection.
            if (collection.size() > 4) {
                boolean flag = super.addAll(collection);
                Collections.sort(this, comparator);
                return flag;
            } else {
                boolean flag = false;
                for (T object : collection) {
                    flag |= add(object);
                }
                return flag;
            }
        }

        public int containsElement(T object) {
            return Collections.binarySearch(this, object, comparator);
        }

        @Override
        public boolean remove(Object object) {
            // The comparator search only decides whether removal goes ahead; ArrayList.remove then
            // deletes the first element that equals the argument.
            if (Collections.binarySearch(this, (T) object, comparator) > -1) {
                return super.remove(object);
            }
            return false;
        }
    }
}
