package com.elderex.shayaribazar.managers;

import com.google.firebase.database.DatabaseReference;

import java.util.Map;

/**
 * Static mutable settings shared across screens. prefix is the root segment of database paths,
 * e.g. "debug/users".
 */
public class AppData {

    //This is used to define variouds prefixes like debug testing
    public static String prefix="debug";
    public static DatabaseReference urlLikes;

    //This is used to generate email body message
    public static String EMailBody="Hey, Click on the link below to join Elderex Bazar\nwww.google.com\n\n" +
            "Here you can collaborate and start working on the tasks and much more.";
    /**
     * The recipient is appended directly after "to=".
     */
    public static String NotiURL="https://notifications.example/sendNotification?to=";

    public static String selectedCategory=null,selectedSubCategory=null;
    public static String verificationMode="verified",selectedSortMethod="1",selectedSortUserMethod="1";
    public static String sURL="https://share.example/app";

    public static boolean openSubmissions=false;

    public static Map<String,String> editedTitles=null;

}
