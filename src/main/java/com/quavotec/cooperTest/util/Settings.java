/*
 * Wraps the app's default SharedPreferences in a process-wide singleton with typed getters and
 * setters for profile, sound, sleep, units, location listener, ad counter and purchase flags.
 * Outside a transaction, each setter commits at once and notifies listeners with its single key.
 * Between beginTransaction and commitTransaction, setters instead buffer values in a Bundle, and
 * getters check that buffer first. Commit writes every buffered key in one editor and notifies
 * listeners once with the whole set. Purchase flags are stored through SimpleWeakEncryption, keyed
 * by a per-install random uid and a digest of the signing certificate.
 */
package com.quavotec.cooperTest.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quavotec.cooperTest.CooperTestFactory;
import com.quavotec.cooperTestLite.R;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Settings {
    /**
     * @see com.quavotec.cooperTest.CooperTestFactory.Gender
     * */
    private static final String PKEY_PROFILE_GENDER = "profile.gender";
    private static final String PKEY_PROFILE_NAME = "profile.name";
    private static final String PKEY_PROFILE_AGE = "profile.age";
    private static final String PKEY_SLEEP_DISABLED = "sleep_disabled";
    private static final String PKEY_SOUND = "sound";
    private static final String PKEY_SAVE = "save";
    public static final String PKEY_LOCATION_LISTENER_MIN_DISTANCE = "location_listener.min_distance";
    public static final String PKEY_LOCATION_LISTENER_MIN_TIME = "location_listener.min_time";
    /**
     * These defaults apply when no value is stored: 3000 ms and 5.
     */
    public static final long PKEY_LOCATION_LISTENER_MIN_TIME_DEFAULT = 3000L;
    public static final int PKEY_LOCATION_LISTENER_MIN_DISTANCE_DEFAULT = 5;
    private static final String PKEY_WEIGHT_SYSTEM = "weight_system";
    private static final String PKEY_SECURITY_UID = "security.uid";
    private static final String PKEY_SECURITY_PREMIUM = "security.premium";
    private static final String PKEY_SECURITY_NO_ADS = "security.noads";
    private static final String PKEY_AD_COUNT = "ad_count";

    /**
     * Created on the first getInstance call and reused afterwards; the Context of later calls is
     * ignored.
     */
    private static Settings mInstance;
    private final Context mContext;
    private final SharedPreferences mPreferences;
    private final List<OnSettingsChangeListener> mOnSettingsChangeListeners = new ArrayList<OnSettingsChangeListener>();
    /**
     * Non-null only while a transaction is open; it holds pending values under the same keys as
     * the preferences.
     */
    private Bundle mTransaction = null;

    public static Settings getInstance(Context context){
        if(mInstance == null){
            mInstance = new Settings(context);
        }
        return mInstance;
    }

    private Settings(Context context){
        // Keeps the application context, so the singleton does not hold on to whichever Activity
        // or Service first called getInstance.
        this.mContext = context.getApplicationContext();
        this.mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public Settings addOnSettingsChangeListener(OnSettingsChangeListener onSettingsChangeListener){
        mOnSettingsChangeListeners.add(onSettingsChangeListener);
        return this;
    }
    public boolean removeOnSettingsChangeListener(OnSettingsChangeListener onSettingsChangeListener){
        return mOnSettingsChangeListeners.remove(onSettingsChangeListener);
    }

    /**
     * Listeners get every changed key as varargs: one key for a direct set, or all buffered keys
     * for a commit.
     */
    private void notifySettingsChanged(String... keys) {
        for (OnSettingsChangeListener l : mOnSettingsChangeListeners) {
            l.onSettingsChanged(this, keys);
        }
    }

    public interface OnSettingsChangeListener {
        public void onSettingsChanged(Settings settings, String... keys);
    }

    /**
     * Calling this while a transaction is open keeps the existing buffer, so repeated begins share
     * one transaction and the first commit ends it.
     */
    public void beginTransaction(){
        if(mTransaction == null){
            mTransaction = new Bundle();
        }
    }

    public void commitTransaction(){
        if(mTransaction != null){
            final SharedPreferences.Editor editor = this.mPreferences.edit();
            // The keys are copied before the buffer is dropped, so listeners still receive them.
            final String[] keys = mTransaction.keySet().toArray(new String[0]);

            // Only Boolean, Float, Integer, Long and String values are written; any other value is
            // skipped, though its key is still passed to listeners.
            for(String key: keys){
                Object val = mTransaction.get(key);
                if(val instanceof Boolean){
                    editor.putBoolean(key, (Boolean)val);
                }else if(val instanceof Float){
                    editor.putFloat(key, (Float)val);
                }else if(val instanceof Integer){
                    editor.putInt(key, (Integer)val);
                }else if(val instanceof Long){
                    editor.putLong(key, (Long)val);
                }else if(val instanceof String){
                    editor.putString(key,(String)val);
                }
            }
            // commit writes synchronously, so the values are stored before any listener runs.
            editor.commit();
            // The buffer is cleared before notifying, so listeners reading settings get the stored
            // values and are not inside a transaction.
            mTransaction = null;
            notifySettingsChanged(keys);
        }
    }

    /**
     * Drops buffered values without writing anything or notifying listeners.
     */
    public void cancelTransaction(){
        if(mTransaction != null){
            mTransaction.clear();
            mTransaction = null;
        }
    }

    public boolean inTransaction(){
        return mTransaction != null;
    }

    /**
     * Every typed setter follows this pattern: buffer while a transaction is open, otherwise
     * commit this one key and notify with it.
     */
    private void setString(String key, String value){
        if(inTransaction()){
            mTransaction.putString(key, value);
        }else{
            mPreferences.edit().putString(key, value).commit();
            notifySettingsChanged(key);
        }
    }

    /**
     * A buffered value is used only if this key was set in the current transaction; otherwise the
     * stored value is returned, or null if none exists.
     */
    private String getString(String key){
        return inTransaction() && mTransaction.containsKey(key) ?
                mTransaction.getString(key) : mPreferences.getString(key, null);
    }

    private void setInt(String key, int value){
        if(inTransaction()){
            mTransaction.putInt(key, value);
        }else{
            mPreferences.edit().putInt(key, value).commit();
            notifySettingsChanged(key);
        }
    }

    private int getInt(String key, int defaultValue){
        return inTransaction() && mTransaction.containsKey(key) ?
                mTransaction.getInt(key, defaultValue) : mPreferences.getInt(key, defaultValue);
    }

    private int getInt(String key){
        return getInt(key, 0);
    }

    private void setLong(String key, long value){
        if(inTransaction()){
            mTransaction.putLong(key, value);
        }else{
            mPreferences.edit().putLong(key, value).commit();
            notifySettingsChanged(key);
        }
    }

    private long getLong(String key, long defaultValue){
        return inTransaction() && mTransaction.containsKey(key) ?
                mTransaction.getLong(key, defaultValue) : mPreferences.getLong(key, defaultValue);
    }

    private long getLong(String key){
        return getLong(key, 0);
    }

    private void setFloat(String key, float value){
        if(inTransaction()){
            mTransaction.putFloat(key, value);
        }else{
            mPreferences.edit().putFloat(key, value).commit();
            notifySettingsChanged(key);
        }
    }

    private float getFloat(String key, float defaultValue){
        return inTransaction() && mTransaction.containsKey(key) ?
                mTransaction.getFloat(key, defaultValue) : mPreferences.getFloat(key, defaultValue);
    }

    private float getFloat(String key){
        return getFloat(key, 0.0f);
    }

    private void setBoolean(String key, boolean value){
        if(inTransaction()){
            mTransaction.putBoolean(key, value);
        }else{
            mPreferences.edit().putBoolean(key, value).commit();
            notifySettingsChanged(key);
        }
    }

    private boolean getBoolean(String key, boolean defaultValue){
        return inTransaction() && mTransaction.containsKey(key) ?
                mTransaction.getBoolean(key, defaultValue) : mPreferences.getBoolean(key, defaultValue);
    }

    private boolean getBoolean(String key){
        return getBoolean(key, false);
    }

    /**
     * Generates the uid once: 127 bytes from SecureRandom.getSeed, base-36 encoded and stored, and
     * later calls return the stored value. If this is first called inside a transaction, the new
     * uid is only buffered, so cancelling the transaction drops it and the next call generates
     * another.
     */
    public char[] getUid(){
        String result = getString(PKEY_SECURITY_UID);
        if(TextUtils.isEmpty(result)){
            result = SimpleWeakEncryption.Base36.toBase36(SecureRandom.getSeed(127));
            setString(PKEY_SECURITY_UID, result);
        }
        return result.toCharArray();
    }

    /**
     * Returns -1 when no gender is stored; age below does the same.
     */
    public int getProfileGender(){
        return getInt(PKEY_PROFILE_GENDER, -1);
    }

    /**
     * Stores g only if it equals the id of some Gender constant; any other value is ignored
     * without error.
     */
    public void setProfileGender(int g){
        for(CooperTestFactory.Gender gender: CooperTestFactory.Gender.values()){
            if(g == gender.id){
                setInt(PKEY_PROFILE_GENDER, g);
                break;
            }
        }
    }

    public String getProfileName(){
        return getString(PKEY_PROFILE_NAME);
    }

    public void setProfileName(String name){
        setString(PKEY_PROFILE_NAME, name);
    }

    public int getProfileAge(){
        return getInt(PKEY_PROFILE_AGE, -1);
    }

    public void setProfileAge(int age){
        setInt(PKEY_PROFILE_AGE, age);
    }

    /**
     * Save, sleep-disabled and sound all read as true until they are set.
     */
    public boolean isSave() {
        return getBoolean(PKEY_SAVE, true);
    }

    public void setSave(boolean save) {
        setBoolean(PKEY_SAVE, save);
    }

    public boolean isSleepDisabled() {
        return getBoolean(PKEY_SLEEP_DISABLED, true);
    }

    public void setSleepDisabled(boolean sleepDisabled) {
        setBoolean(PKEY_SLEEP_DISABLED, sleepDisabled);
    }

    public boolean isSound() {
        return getBoolean(PKEY_SOUND, true);
    }

    public void setSound(boolean sound) {
        setBoolean(PKEY_SOUND, sound);
    }

    /**
     * Unset values read as METRIC. A stored id that no constant has makes fromId return null, so
     * callers can get null.
     */
    public WeightSystem getWeightSystem(){
        return WeightSystem.fromId(getInt(PKEY_WEIGHT_SYSTEM, WeightSystem.METRIC.id));
    }

    public void setWeightSystem(WeightSystem weightSystem){
        setInt(PKEY_WEIGHT_SYSTEM, weightSystem.id);
    }

    public static enum WeightSystem{
        METRIC(0),
        IMPERIAL(1);
        public final int id;
        WeightSystem(int id) {
            this.id = id;
        }
        /**
         * Linear search over the constants; returns null when no id matches.
         */
        public static WeightSystem fromId(int id){
            for(WeightSystem w: values()){
                if(w.id == id){
                    return w;
                }
            }
            return null;
        }

        public String toLocaleString(Context context){
            switch (this){
                case IMPERIAL:
                    return context.getString(R.string.imperial);
                case METRIC:
                    return context.getString(R.string.metric);
                default:
                    return null;
            }
        }

        public static String toLocaleString(Context context, WeightSystem weightSystem){
            return weightSystem == null ? null : weightSystem.toLocaleString(context);
        }
        public static String toLocaleString(Context context, int id){
            return toLocaleString(context, WeightSystem.fromId(id));
        }
    }

    /**
     * A new formatter is built on each call, in the default locale and time zone, so no formatter
     * state is shared between callers.
     */
    public static String formatDate(Date date){
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
    public static String formatDate(long millis){
        return formatDate(new Date(millis));
    }

    /**
     * With at least one certificate, hashes the first one with SimpleWeakEncryption.sha256, then
     * rehashes the result 127 more times, 128 rounds in all. With no signatures, or a
     * NameNotFoundException, it uses one hash of the package name. The work repeats on every call.
     */
    public static byte[] getSignature(Context context) {
        byte[] result;
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            final Signature[] signatures = packageInfo.signatures;
            if(signatures != null && signatures.length > 0) {
                result = SimpleWeakEncryption.sha256(signatures[0].toByteArray());
                for(int i =0; i< 127; i++){
                    result = SimpleWeakEncryption.sha256(result);
                }
            }else{
                result = SimpleWeakEncryption.sha256(context.getPackageName());
            }
        } catch (PackageManager.NameNotFoundException e) {
            result = SimpleWeakEncryption.sha256(context.getPackageName());
        }
        return result;
    }
    /**
     * The stored text depends on both this install's uid and the signature digest. It goes through
     * setString, so transactions and listeners apply.
     */
    public void setStringSecurely(String key, String value){
        final String enc = SimpleWeakEncryption.encrypt(getUid(), Settings.getSignature(mContext), value);
        setString(key, enc);
    }
    public String getSecureString(String key){
        return getSecureString(key, null);
    }
    /**
     * defValue is returned only when nothing is stored. If something is stored but decrypt throws,
     * the result is null, not defValue.
     */
    public String getSecureString(String key, String defValue){
        String result = getString(key);
        if(result != null){
            try {
                defValue = SimpleWeakEncryption.decrypt(getUid(), Settings.getSignature(mContext), result);
            }catch(Throwable th){
                defValue = null;
            }
        }
        return defValue;
    }
    /**
     * An unset key yields the default "false". Any other decrypted text, including null from a
     * failed decrypt, reads as not premium.
     */
    public boolean isPremium(){
        return Boolean.TRUE.toString().equals(getSecureString(PKEY_SECURITY_PREMIUM, Boolean.FALSE.toString()));
    }
    public void setPremium(boolean premium){
        setStringSecurely(PKEY_SECURITY_PREMIUM, Boolean.toString(premium));
    }

    public long getLocationListenerMinTime() {
        return getLong(PKEY_LOCATION_LISTENER_MIN_TIME, PKEY_LOCATION_LISTENER_MIN_TIME_DEFAULT);
    }

    public void setLocationListenerMinTime(long milliseconds) {
        setLong(PKEY_LOCATION_LISTENER_MIN_TIME, milliseconds);
    }

    public int getLocationListenerMinDistance() {
        return getInt(PKEY_LOCATION_LISTENER_MIN_DISTANCE, PKEY_LOCATION_LISTENER_MIN_DISTANCE_DEFAULT);
    }

    public void setLocationListenerMinDistance(int m) {
        setInt(PKEY_LOCATION_LISTENER_MIN_DISTANCE, m);
    }

    /**
     * Reads the no-ads flag the same way isPremium does, with false as the default.
     */
    public boolean isNoAdVersion() {
        return Boolean.TRUE.toString().equals(getSecureString(PKEY_SECURITY_NO_ADS, Boolean.FALSE.toString()));
    }

    /**
     * Cycles 1, 2, 1, 2: from the default 1 it goes to 2, then 3 exceeds 2 and wraps to 1.
     */
    public void setAdCount(){
        int count = getAdCount();
        if(++count > 2) count = 1;
        setInt(PKEY_AD_COUNT,count);
    }

    public int getAdCount() {
        return getInt(PKEY_AD_COUNT, 1);
    }

    /**
     * Stored through setStringSecurely, so isNoAdVersion decrypts it the same way isPremium does.
     */
    public void setAdRemoved(boolean isAdRemoved) {
        setStringSecurely(PKEY_SECURITY_NO_ADS, Boolean.toString(isAdRemoved));
    }
}
