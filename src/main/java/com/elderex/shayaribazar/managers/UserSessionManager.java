package com.elderex.shayaribazar.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class UserSessionManager {
    SharedPreferences pref;

    SharedPreferences.Editor editor;
    Context _context;

    /**
     * 0 is the value of Context.MODE_PRIVATE.
     */
    int PRIVATE_MODE = 0;

    private static final String PREFER_NAME = "TodoPref";

    private static final String IS_USER_LOGIN = "IsUserLoggedIn";

    public static final String TAG_uuid = "uuid";
    public static final String TAG_name = "name";
    public static final String TAG_mail = "mail";
    public static final String TAG_pwd = "pwd";
    public static final String TAG_role = "role";
    public static final String TAG_loginMethod = "lmethod";
    public static final String TAG_lists = "listss";
    public static final String TAG_photoUrl = "purl";

    public static final String TAG_offlineItems = "offlineItems";
    public static final String TAG_offlinePics = "offlinePics";

    public static final String TAG_selectedLanguage = "selectedLanguage";

    public static final String TAG_requestedGallery = "requestedGallery";
    public static final String TAG_requestedCamera = "requestedCamera";

    public UserSessionManager(Context context){
        this._context = context;
        pref = _context.getSharedPreferences(PREFER_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    // The overloads differ only by parameter types; the unused parameters just pick which value is stored.
    public void createUserLoginSession(String name, String role, int temp){
        editor.putString(TAG_name, name);
        editor.putString(TAG_role, role);
        editor.commit();
    }
    public void createUserLoginSession(int temp1, int temp2, String offlineHashmap){
        editor.putString(TAG_offlineItems,offlineHashmap);
        editor.commit();
    }
    public void createUserLoginSession(String offlineHashmap, boolean temp1){
        editor.putString(TAG_offlinePics, offlineHashmap);
        editor.commit();
    }
    public void createUserLoginSession(boolean temp, String purl){
        editor.putString(TAG_photoUrl, purl);
        editor.commit();
    }
    /**
     * Only the first argument matters, and false is a no-op, so this can set "requestedCamera" to
     * "yes" but never back.
     */
    public void createUserLoginSession(boolean temp, boolean temp2){
        if(temp){
            editor.putString(TAG_requestedCamera, "yes");
            editor.commit();
        }
    }
    public void createUserLoginSession(boolean temp){
        if(temp){
            editor.putString(TAG_requestedGallery, "yes");
            editor.commit();
        }
    }
    public void createUserLoginSession(int temp, String hashmap){
        editor.putString(TAG_lists,hashmap);
        editor.commit();
    }
    /**
     * Writes the same key as the (boolean, String) overload.
     */
    public void createUserLoginSession(String purl, boolean b, int c){
        editor.putString(TAG_photoUrl,purl);
        editor.commit();
    }
    /**
     * The salt comes from the stored uuid, so this should run after the six-argument overload has
     * saved it. Otherwise the hash will not match one made with the real uid.
     */
    public void createUserLoginSession(String temp, String pass){
        editor.putString(TAG_pwd, hashPassword(pass, pref.getString(TAG_uuid, "")));
        editor.commit();
    }
    public void createUserLoginSession(String name){
        editor.putString(TAG_name, name);
        editor.commit();
    }
    public void createUserLoginSession(String lang, int t){
        editor.putString(TAG_selectedLanguage, lang);
        editor.commit();
    }
    /**
     * Writes "NO" under the first-time key; both arguments are ignored.
     */
    public void createUserLoginSession(int secondTime, boolean b){
        editor.putString(TAG_FIRST_TIME, "NO");
        editor.commit();
    }
    /**
     * Stores the literal word "storage" as the photo URL; the int is not used.
     */
    public void createUserLoginSession(int storage){
        editor.putString(TAG_photoUrl, "storage");
        editor.commit();
    }
    /**
     * The only overload that sets the logged-in flag. The password is hashed with uId as salt, the
     * same value it stores as uuid.
     */
    public void createUserLoginSession(String uId, String name, String mail, String uPwd, String lMethod, String pUrl) {
        editor.putBoolean(IS_USER_LOGIN, true);
        editor.putString(TAG_uuid,uId);
        editor.putString(TAG_name, name);
        editor.putString(TAG_mail, mail);
        editor.putString(TAG_pwd, hashPassword(uPwd, uId));
        editor.putString(TAG_loginMethod, lMethod);
        editor.putString(TAG_photoUrl, pUrl);
        editor.commit();
    }
    public static final String FIRST_TIME = "";
    /**
     * The first-time key is whatever FIRST_TIME holds; getUserDetails exposes that flag under the
     * same key.
     */
    private static final String TAG_FIRST_TIME = FIRST_TIME;
    /**
     * Keys never written come back as null, and the password entry is the Base64 hash, not the
     * password.
     */
    public HashMap<String, String> getUserDetails(){

        HashMap<String, String> user = new HashMap<String, String>();

        user.put(TAG_uuid, pref.getString(TAG_uuid, null));
        user.put(TAG_pwd, pref.getString(TAG_pwd, null));
        user.put(TAG_mail, pref.getString(TAG_mail, null));
        user.put(TAG_name, pref.getString(TAG_name, null));
        user.put(TAG_role, pref.getString(TAG_role, null));
        user.put(TAG_loginMethod, pref.getString(TAG_loginMethod, null));
        user.put(TAG_photoUrl, pref.getString(TAG_photoUrl, null));
        user.put(TAG_lists, pref.getString(TAG_lists, null));
        user.put(TAG_offlineItems, pref.getString(TAG_offlineItems, null));
        user.put(TAG_offlinePics, pref.getString(TAG_offlinePics, null));
        user.put(TAG_selectedLanguage, pref.getString(TAG_selectedLanguage, null));
        user.put(TAG_requestedCamera, pref.getString(TAG_requestedCamera, null));
        user.put(TAG_requestedGallery, pref.getString(TAG_requestedGallery, null));
        user.put(TAG_FIRST_TIME, pref.getString(TAG_FIRST_TIME, null));

        return user;
    }

    public void logoutUser(){
        // The uuid is read before the clear below, which is why the database write and sign-out
        // come first; after the clear the path would be built from null.
        FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/"+pref.getString(TAG_uuid, null)).child("fcm").setValue("out");
        FirebaseAuth.getInstance().signOut();
        editor.clear();
        editor.commit();
    }

    // The password itself is never stored: only this salted hash, which the profile screen compares
    // the old password against.
    public static String hashPassword(String pwd, String uId) {
        try {
            // PBKDF2 with HMAC-SHA1 runs 10000 iterations and gives a 256-bit key, salted with
            // "elderex:" plus the uid. The 32-byte result encodes to 44 Base64 characters on one
            // line.
            PBEKeySpec spec = new PBEKeySpec(pwd.toCharArray(), ("elderex:" + uId).getBytes("UTF-8"), 10000, 256);
            return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, including a null password's NullPointerException, comes out as an
            // unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * True only between a six-argument login and logoutUser, whose clear also removes this flag.
     */
    public boolean isUserLoggedIn(){
        return pref.getBoolean(IS_USER_LOGIN, false);
    }
}
