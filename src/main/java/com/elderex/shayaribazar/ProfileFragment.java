/*
 * Shows and edits the signed-in user's profile (name, email, picture, password and language
 * preference) and offers a help menu of feedback, contact, sharing and legal actions. onCreateView
 * reads every user value once from UserSessionManager into fields, fills the labels through
 * setData and wires each button to a dialog method. Edits are written to Firebase Realtime
 * Database, Storage or Auth and then copied back into the session and the fields, so the screen
 * and later checks use the new values. Picking a picture runs selectImage, then onActivityResult,
 * then MainActivity.cropImage; displayCroppedPic takes an image Uri, uploads it and sets the
 * user's purl to "storage". The shared saveButton field and textChanged flag let one TextWatcher
 * enable the save button of whichever dialog was opened last.
 */
package com.elderex.shayaribazar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.marcinorlowski.fonty.Fonty;
import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;
import com.pkmmte.view.CircularImageView;
import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.AppUtils;
import com.elderex.shayaribazar.managers.UserSessionManager;
import com.elderex.shayaribazar.managers.VolleySingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Must be hosted by MainActivity, because several handlers cast getActivity() to it to reach
 * permission, cropping and header-update methods.
 */
public class ProfileFragment extends Fragment {

    /**
     * saveButton is reassigned by changePassword and updateName to the button of the dialog they
     * open, so it points at the most recently opened dialog.
     */
    Button saveButton, ChangePass, ChangeLang, logOut, help;
    ImageView editName;
    TextView name, email;
    /**
     * Cleared before each edit dialog opens, so that the first keystroke in that dialog enables
     * its save button exactly once.
     */
    boolean textChanged = false;
    /**
     * Both request codes hold 3544, so a check against either one matches the same gallery pick
     * result.
     */
    private static int RESULT_LOAD_IMAGE = 3544, SELECT_FILE = 3544;
    /**
     * Copied from the session map in onCreateView; LoginName and LoginPass are also refreshed
     * after a successful name or password change, so later validation uses the current values.
     */
    private String lMethod,LoginMail,LoginName,LoginPass,uuid,prefLang,purl,requestedCamera,requestedGallery;
    private UserSessionManager userSessionManager;
    private EditText nameInput;
    EditText oldPass, newPass, cNewPass;
    private CircularImageView circularImageView;
    /**
     * Root bucket reference; profile pictures are stored beneath it at profilePics/<uuid>.png, and
     * both the loader and the uploader build that same path.
     */
    static String storageURL = "gs://YOUR_PROJECT_ID.appspot.com";
    private boolean photoSelected = false;
    private String picturePath;
    /**
     * PNG bytes from the most recent displayCroppedPic call, i.e. what was sent to Storage.
     */
    private byte[] imageData;

    public ProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        Fonty.setFonts((ViewGroup) view);
        // The session manager is created before anything else reads user data; every later dialog
        // writes through this same instance.
        userSessionManager = new UserSessionManager(getActivity());
        // get user data from session
        HashMap<String, String> user = userSessionManager.getUserDetails();
        // Read once per view creation; showLangDialog is the only method that re-reads a value
        // (selectedLanguage) from the session later.
        LoginPass =  user.get("pwd");
        LoginName =  user.get("name");
        LoginMail = user.get("mail");
        uuid = user.get("uuid");
        lMethod = user.get("lmethod");
        purl = user.get("purl");
        requestedCamera = user.get("requestedCamera");
        requestedGallery = user.get("requestedGallery");
        prefLang = user.get("selectedLanguage");

        name = (TextView) view.findViewById(R.id.profileName);
        email = (TextView) view.findViewById(R.id.profileEmail);
        editName = (ImageView) view.findViewById(R.id.edit1);
        ChangePass = (Button) view.findViewById(R.id.cPass);
        ChangeLang = (Button) view.findViewById(R.id.cLang);
        logOut = (Button) view.findViewById(R.id.lgout);
        help = (Button) view.findViewById(R.id.help);

        // setData needs name, email, ChangePass and editName, so it must run after the
        // findViewById calls above.
        setData();

        circularImageView = (CircularImageView) view.findViewById(R.id.circularImageProfileTab);


        // Picture source depends on sign-in method and purl: the value "storage" means an uploaded
        // file exists under profilePics, any other value for a Google user is treated as a direct
        // image URL, and non-Google users with another value keep the layout's default image.
        if ("google".equals(lMethod)) {
            if ("storage".equals(purl)){
                // Create a storage reference from our app
                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference storageRef = storage.getReferenceFromUrl(storageURL);
                StorageReference httpsReference = storageRef.child("profilePics/"+uuid+".png");


                // The download URL resolves asynchronously, so Glide is started only inside the
                // success callback; a NullPointerException raised here is printed instead of
                // crashing the screen. Failure has no listener, so the default image stays.
                httpsReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri url) {
                        try {
                            Glide.with(getActivity())
                                    .load(url)
                                    .into(circularImageView);
                        }catch (NullPointerException e){
                            e.printStackTrace();
                        }
                    }
                });
            }else {
                // purl here is whatever the session stored for a Google sign-in, loaded directly
                // and centre-cropped into the circle.
                Glide.with(getActivity())
                        .load(purl)
                        .centerCrop()
                        .into(circularImageView);
            }

        }else {
            if ("storage".equals(purl)) {
                // Create a storage reference from our app
                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference storageRef = storage.getReferenceFromUrl(storageURL);
                StorageReference httpsReference = storageRef.child("profilePics/" + uuid + ".png");
                httpsReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri url) {
                        try {
                            Glide.with(getActivity())
                                    .load(url)
                                    .into(circularImageView);
                        }catch (NullPointerException e){
                            e.printStackTrace();
                        }

                    }
                });
            }
        }

        circularImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage();
            }
        });



        editName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset so the TextWatcher enables the dialog's save button again on the first
                // edit.
                textChanged = false;
                    updateName();

            }
        });

        ChangePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textChanged = false;
                changePassword();

            }
        });

        ChangeLang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLangDialog();
            }
        });


        logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The session is cleared before the hosting activity is finished; the toast uses
                // getActivity(), which still returns the finishing activity at this point.
                userSessionManager.logoutUser();
                getActivity().finish();
                Toast.makeText(getActivity(), "Logged out successfully", Toast.LENGTH_SHORT).show();
            }
        });

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelpOptions();
            }
        });
        return view;
    }

    private void showLangDialog() {
        // Re-read from the session because the listener below may have changed the language since
        // onCreateView ran.
        prefLang = userSessionManager.getUserDetails().get("selectedLanguage");
        LayoutInflater li = getLayoutInflater();
        View dialoglayout = li.inflate(R.layout.dialog_lang_pref, null);
        Fonty.setFonts((ViewGroup) dialoglayout);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setView(dialoglayout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        TextView para = (TextView) dialoglayout.findViewById(R.id.text);
        para.setText("Elderex will be displayed by default in this language when your app opens");

        // With a null or unrecognised value no radio button is pre-checked, so the dialog opens
        // with nothing selected.
        if (prefLang!=null){
            RadioButton rb1 = (RadioButton)dialoglayout.findViewById(R.id.radioButton);
            RadioButton rb2 = (RadioButton)dialoglayout.findViewById(R.id.radioButton2);
            RadioButton rb3 = (RadioButton)dialoglayout.findViewById(R.id.radioButton3);

            // The radio buttons are checked before the change listener is attached below, so this
            // pre-selection does not save a language or close the dialog.
            switch (prefLang){
                case "english":
                    rb1.setChecked(true);
                    break;

                case "hindi":
                    rb2.setChecked(true);
                    break;

                case "punjabi":
                    rb3.setChecked(true);
                    break;
            }

        }

        // Language picker
        final RadioGroup radioGroup = (RadioGroup) dialoglayout.findViewById(R.id.radioGroup);
        // Any new selection is saved at once and closes the dialog; there is no confirm button.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
                if (i == R.id.radioButton) {
                    userSessionManager.createUserLoginSession("english",1);
                    Toast.makeText(getActivity(), "Language preferences updated to English", Toast.LENGTH_SHORT).show();
                } else if (i == R.id.radioButton2) {
                    userSessionManager.createUserLoginSession("hindi",1);
                    Toast.makeText(getActivity(), "Language preferences updated to Hindi", Toast.LENGTH_SHORT).show();
                } else if (i == R.id.radioButton3) {
                    userSessionManager.createUserLoginSession("punjabi",1);
                    Toast.makeText(getActivity(), "Language preferences updated to Punjabi", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
    }

    private void selectImage() {
        // Gallery access depends on storage permission; when it is missing, nothing is picked in
        // this call and the user must tap the picture again after granting it.
        int permissionCheck = ((MainActivity) getActivity()).checkExternalStoragePermission();
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // requestedGallery equal to "yes" means the permission was asked for before, so the
            // other MainActivity request method is used; otherwise the simple request is made and
            // the fact is recorded both in the session and in the field, so the next tap takes the
            // first branch.
            if (requestedGallery != null && requestedGallery.equals("yes")) {
                ((MainActivity) getActivity()).getExternalStoragePermission();

            } else {
                ((MainActivity) getActivity()).getSimpleExternalStoragePermission();
                userSessionManager.createUserLoginSession(true);
                requestedGallery = "yes";

            }

        }else {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            // The chooser result returns through onActivityResult with request code SELECT_FILE.
            startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both conditions test the same code (3544) and RESULT_OK; a cancelled pick or a null
        // Intent does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_FILE)
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK ) {
            if (data!=null) {
                Uri selectedImage = data.getData();
                ((MainActivity) getActivity()).cropImage(selectedImage);
            }
        }
    }

    /**
     * Takes an image Uri, resolves it to a file path, compresses it to PNG bytes and uploads them
     * as this user's profile picture, updating the database, session, header icon and the circle
     * view on success.
     */
    public void displayCroppedPic(Uri selectedImage){
        photoSelected = true;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        // Cursor to get image uri to display

        Cursor cursor = getContext().getContentResolver().query(selectedImage,
                filePathColumn, null, null, null);
        // A MediaStore row gives the file path in the DATA column; with no cursor or no rows the
        // Uri's own path is used, which suits file: Uris. The cursor is closed on both branches.
        if (cursor!=null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            picturePath = cursor.getString(columnIndex);
            cursor.close();
        }else {
            if (cursor != null)
                cursor.close();
            picturePath = selectedImage.getPath();
        }

        // Size is measured in whole kilobytes by integer division: a 250000-byte file gives 244 KB
        // and compression level 5, while 99000 bytes gives 96 KB and level 60.
        long fileSizeInKB = new File(picturePath).length() / 1024;
        int compressInt;
        if (fileSizeInKB < 100) {
            compressInt = 60;
        }else {
            compressInt = 5;
        }
        // Will Get Very Big Bitmap
        try {
            // decodeFile loads the full-size image, hence the OutOfMemoryError catch below; a null
            // bitmap makes compress throw, which the generic catch turns into a toast.
            final Bitmap bm = BitmapFactory.decodeFile(picturePath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG,compressInt, baos);

            imageData = baos.toByteArray();

            // Opened here and closed in both upload listeners; if an exception is caught before
            // putBytes, nothing dismisses it.
            AppUtils.showProgressDialog(getActivity(),"Uploading..");
            // Create a storage reference from our app
            FirebaseStorage storage = FirebaseStorage.getInstance();
            StorageReference storageRef = storage.getReferenceFromUrl(storageURL);
            StorageReference fb_storageRef = storageRef.child("profilePics/"+uuid+".png");
            // Uploads overwrite the same object each time, because the name depends only on uuid.
            UploadTask uploadTask = fb_storageRef.putBytes(imageData);
            // Register observers to listen for when the upload is done or if it fails
            uploadTask
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            // Handle unsuccessful uploads
                            Toast.makeText(getActivity(), "Some Error", Toast.LENGTH_SHORT).show();
                            AppUtils.dismissProgressDialog();
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            Toast.makeText(getActivity(), "Image updated", Toast.LENGTH_SHORT).show();
                            AppUtils.dismissProgressDialog();
                            // Setting purl to "storage" is what makes onCreateView fetch the
                            // picture from Storage on later visits, for both sign-in methods.
                            FirebaseDatabase.getInstance()
                                    .getReference(AppData.prefix+"/users/"+uuid+"/purl")
                                    .setValue("storage");
                            userSessionManager.createUserLoginSession(1);
                            ((MainActivity)getActivity()).updateIcon();
                            // The already-decoded bitmap is shown directly, so no second download
                            // is needed.
                            circularImageView.setImageBitmap(bm);
                        }
                    });
        }catch (OutOfMemoryError e){
            Toast.makeText(getActivity(), "Out Of Memory", Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            Toast.makeText(getActivity(), "Some error..", Toast.LENGTH_SHORT).show();
        }
    }

    private void showHelpOptions() {

        View dialoglayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_elderex_options, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setView(dialoglayout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        // The click handler below dispatches by comparing these exact strings, so a label changed
        // here must also change there.
        String[] values = new String[]{
                "Feedback",
                "Email",
                "Invite friend",
                "Rate us",
                "Legal",
                "Privacy policy",
                "Terms and conditions",
        };

        ArrayAdapter adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, values);

        final ListView listView = (ListView) dialoglayout.findViewById(R.id.options_list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The options dialog is closed first; every choice then opens its own dialog,
                // activity or chooser.
                dialog.dismiss();

                String itemValue = (String) listView.getItemAtPosition(position);

                if (itemValue.equals("Feedback")){

                    // Feedback needs a logged-in user because each entry records the uuid;
                    // otherwise a prompt offers the Login or Signup screens.
                    if (!userSessionManager.isUserLoggedIn()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("You are not logged in!");
                        builder.setMessage("To use all the features like collaborating, liking elderex etc, you need to login.");

                        builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent intent = new Intent(getActivity(), Login.class);
                                startActivity(intent);

                            }
                        });

                        builder.setNegativeButton("Sign up", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent intent = new Intent(getActivity(), Signup.class);
                                startActivity(intent);

                            }
                        });
                        builder.show();
                    } else {
                        LayoutInflater li = getActivity().getLayoutInflater();
                        View dialoglayout = li.inflate(R.layout.dialog_feedback, null);
                        Fonty.setFonts((ViewGroup) dialoglayout);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setCancelable(true);
                        builder.setView(dialoglayout);
                        final AlertDialog dialog = builder.create();
                        dialog.show();

                        final EditText feedbackInput = (EditText) dialoglayout.findViewById(R.id.input_name_login);
                        final Button saveButton = (Button) dialoglayout.findViewById(R.id.saveButton);
                        saveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Empty feedback is ignored silently and the dialog stays open;
                                // any non-empty text, even only spaces, is accepted.
                                if (feedbackInput.getText().toString().length()>0) {
                                    SimpleDateFormat sdf;
                                    Calendar c = Calendar.getInstance();
                                    sdf = new SimpleDateFormat("dd-MMM-yyyy");
                                    String formattedDate = sdf.format(c.getTime());

                                    DatabaseReference databaseReference = FirebaseDatabase.getInstance()
                                            .getReference(AppData.prefix+"/feedback/");
                                    // push() gives a new unique key, so each submission is a
                                    // separate node holding title, by and on.
                                    String key = databaseReference.push().getKey();
                                    databaseReference.child(key).child("title").setValue(feedbackInput.getText().toString());
                                    databaseReference.child(key).child("by").setValue(uuid);
                                    databaseReference.child(key).child("on").setValue(formattedDate);
                                    Toast.makeText(getActivity(), "Feedback recorded", Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                    // Write a message to the database
                                    DateFormat df = new SimpleDateFormat("EEE, d MMM yyyy, HH:mm");
                                    String date = df.format(Calendar.getInstance().getTime());
                                    DatabaseReference databaseReferenceActivity = FirebaseDatabase.getInstance()
                                            .getReference(AppData.prefix+"/activities");

                                    // An activity record is written as well, and its id field
                                    // stores the feedback key so the entry can be traced back to
                                    // the feedback node.
                                    String key1 = databaseReferenceActivity.push().getKey();
                                    databaseReferenceActivity.child(key1).child("uuid").setValue(uuid);
                                    databaseReferenceActivity.child(key1).child("category").setValue("submitted feedback");
                                    databaseReferenceActivity.child(key1).child("time").setValue(date);
                                    databaseReferenceActivity.child(key1).child("name").setValue(LoginName);
                                    databaseReferenceActivity.child(key1).child("id").setValue(key);

                                    // The admin notification is sent after both writes are
                                    // started; it does not wait for them to finish.
                                    notifyAdmins(feedbackInput.getText().toString());
                                }
                            }
                        });
                    }
                }else if (itemValue.equals("Privacy policy")){
                    String url = "http://www.app-site.example/privacy-policy";
                    Intent in = new Intent(Intent.ACTION_VIEW);
                    in.setData(Uri.parse(url));
                    startActivity(in);
                }else if (itemValue.equals("Terms and conditions")){
                    String url = "http://www.app-site.example/terms-and-condtions";
                    Intent in = new Intent(Intent.ACTION_VIEW);
                    in.setData(Uri.parse(url));
                    startActivity(in);
                }else if (itemValue.equals("Email")){
                    Intent in = new Intent(Intent.ACTION_SEND);
                    in.setType("message/rfc822");
                    in.putExtra(Intent.EXTRA_EMAIL, new String[] { "help@app-site.example" });
                    in.putExtra(Intent.EXTRA_SUBJECT, "Help");
                    // The user's mail and uuid are placed at the top of the body only when a uuid
                    // is known, so a reply can be matched to an account.
                    if (!TextUtils.isEmpty(uuid)) {
                        in.putExtra(Intent.EXTRA_TEXT, "\n" + LoginMail +"\n"+uuid +
                                "\n\n----------------------\n\n");
                    }try {
                        getActivity().startActivity(Intent.createChooser(in, "Send email"));
                    }
                    catch (ActivityNotFoundException ex) {
                        Toast.makeText(getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }else if (itemValue.equals("Legal")){
                    // Opens the AboutLibraries screen, which auto-detects bundled libraries and
                    // lists their licences, excluding AboutLibraries itself.
                    new LibsBuilder()
                            //provide a style (optional) (LIGHT, DARK, LIGHT_DARK_TOOLBAR)
                            .withAutoDetect(true)
                            .withLicenseShown(true)
                            .withActivityTitle("Legal")
                            .withExcludedLibraries("AboutLibraries")
                            .withActivityStyle(Libs.ActivityStyle.DARK)
                            .start(getActivity());
                } else if (itemValue.equals("Invite friend")) {
                    String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The share text carries a Play Store link built from this app's own package
                    // name, so it stays correct for whatever build runs.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Elderex Bazar, on Play Store\n\n" + "https://play.google.com/store/apps/details?id=" + appPackageName);
                    sendIntent.setType("text/plain");
                    getActivity().startActivity(Intent.createChooser(sendIntent, "Invite using"));

                }else if (itemValue.equals("Rate us")){
                    final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
                    try {
                        // The market: scheme opens the store app; if none is installed, the same
                        // listing is opened as a web page instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }

                }
            }
        });
    }

    /**
     * Reads the admin list once, then for each admin reads that user's fcm value and sends one
     * notification request per admin who has a token.
     */
    private void notifyAdmins(final String feedback) {
        DatabaseReference dbRef = FirebaseDatabase.getInstance()
                .getReference(AppData.prefix+"/admins/");

        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue() is cast to a list, so the admins node is expected to hold an array of
                // user ids; each element is used as a key under users.
                if (dataSnapshot!=null)
                {
                    ArrayList<Object> admins = (ArrayList<Object>) dataSnapshot.getValue();
                    for (int i = 0 ; i < admins.size() ; i++){
                        final DatabaseReference dbRef = FirebaseDatabase.getInstance()
                                .getReference(AppData.prefix+"/users/"+admins.get(i)+"/fcm");

                        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // Skip admins that are logged out
                                if (dataSnapshot.getValue()!=null && !dataSnapshot.getValue().toString().equals("out")){
                                    // Title and body are URI-encoded because they hold user text
                                    // appended as query parameters after the token.
                                    String url = AppData.NotiURL +
                                            dataSnapshot.getValue().toString() + "&title="+Uri.encode(LoginName+" has submitted a feedback")+
                                            "&body="+Uri.encode(feedback);

                                    sendNotification(url);
                                }


                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
                        // keepSynced keeps these references in the local cache after the one-shot
                        // reads.
                        dbRef.keepSynced(true);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        dbRef.keepSynced(true);
    }

    /**
     * Fires a GET through the shared Volley queue; the response and any error are both ignored, so
     * a failed notification leaves no trace on screen.
     */
    private void sendNotification(String url) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        // Adding request to request queue
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }

    // IMPORTANT: The user session data will be set here
    public void setData()
    {
        // An empty or null name shows a fixed placeholder; updateName checks the label for "not
        // available" to decide whether to pre-fill its input.
        if (LoginName != null && !LoginName.equals("")) {
            name.setText(LoginName);
        }else {
            name.setText("Name not available");
        }
        email.setText(LoginMail);

        // Google accounts have no password or editable name here, so both controls are hidden;
        // everyone else keeps them.
        if (lMethod != null && lMethod.equals("google")){
            ChangePass.setVisibility(View.GONE);
            editName.setVisibility(View.GONE);
        }
    }

    private void changePassword() {
        LayoutInflater li = getActivity().getLayoutInflater();
        View dialoglayout = li.inflate(R.layout.dialog_change_pass, null);
        Fonty.setFonts((ViewGroup) dialoglayout);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setView(dialoglayout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        oldPass = (EditText) dialoglayout.findViewById(R.id.input_oldPass);
        newPass = (EditText) dialoglayout.findViewById(R.id.input_newPass);
        cNewPass = (EditText) dialoglayout.findViewById(R.id.input_cNewPass);
        saveButton = (Button) dialoglayout.findViewById(R.id.updatePassButton);

        // Only the confirm field is watched, so the first keystroke there enables the save button.
        cNewPass.addTextChangedListener(textWatcher);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no network the tap does nothing and the dialog stays open.
                if(AppUtils.isNetwork(getActivity()))
                {
                    if (validatePass()) {

                        AppUtils.showProgressDialog(getActivity(), "Updating..");

                        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                        // Firebase requires recent sign-in to change a password, so the user is
                        // reauthenticated with the stored email and the typed old password before
                        // updatePassword.
                        AuthCredential credential = EmailAuthProvider
                                .getCredential(LoginMail, oldPass.getText().toString());

// Prompt the user to re-provide their sign-in credentials
                        user.reauthenticate(credential)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            user.updatePassword(cNewPass.getText().toString())
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            AppUtils.dismissProgressDialog();
                                                            if (task.isSuccessful()) {
                                                                // After success the session and LoginPass are
                                                                // refreshed with the new password; LoginPass is
                                                                // rehashed with uuid so the next validatePass
                                                                // compares against it.
                                                                userSessionManager.createUserLoginSession("", cNewPass.getText().toString());
                                                                LoginPass = UserSessionManager.hashPassword(cNewPass.getText().toString(), uuid);
                                                                Toast.makeText(getActivity(), "Password updated", Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                Toast.makeText(getActivity(), "Error password not updated", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                        } else {
                                            // Each completion path dismisses the progress dialog
                                            // itself, since the outer dialog has already closed.
                                            AppUtils.dismissProgressDialog();
                                            Toast.makeText(getActivity(), "Error password not updated", Toast.LENGTH_SHORT).show();
                                            Log.d("ProfileFragment", "Error auth failed");
                                        }
                                    }
                                });
                        // The password dialog closes as soon as the request starts; the outcome is
                        // reported later by toast.
                        dialog.dismiss();

                    }
                }
            }
        });


    }

    public void updateName()
    {
            LayoutInflater li = getActivity().getLayoutInflater();
            View dialoglayout = li.inflate(R.layout.dialog_edit_profile, null);
            Fonty.setFonts((ViewGroup) dialoglayout);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true);
            builder.setView(dialoglayout);
            final AlertDialog dialog = builder.create();
            dialog.show();

            nameInput = (EditText) dialoglayout.findViewById(R.id.input_name_login);
            saveButton = (Button) dialoglayout.findViewById(R.id.saveButton);
            // Pre-fills the input only when a real name is shown, not the placeholder.
            if (!name.getText().toString().contains("not available")) {
                nameInput.setText(LoginName);
            }
            // The watcher enables saveButton, which now refers to this dialog's button.
            nameInput.addTextChangedListener(textWatcher);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The database, session, label, field and activity header are all updated with
                    // the same text, so they stay in step; the database write is not awaited.
                    if (validate()) {

                        FirebaseDatabase.getInstance().getReference(AppData.prefix+"/users/" + uuid)
                                .child("name").setValue(nameInput.getText().toString());

                        Toast.makeText(getActivity(), "Name updated", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        userSessionManager.createUserLoginSession(nameInput.getText().toString());
                        name.setText(nameInput.getText().toString());
                        LoginName = nameInput.getText().toString();
                        ((MainActivity)getActivity()).updateName(nameInput.getText().toString());
                    }
            }
        });
    }

    /**
     * Rejects only an empty name; whitespace-only input passes.
     */
    private boolean validate(){
        boolean valid = true;

        if (nameInput.getText().toString().isEmpty()){
            nameInput.setError("enter a valid name");
            valid = false;
        }else {
            nameInput.setError(null);
        }
        return valid;
    }

    private boolean validatePass() {
        boolean valid = true;

        // Length limit is 6 to 12 characters inclusive: "abc12" (5) fails, "abcdef" (6) passes.
        // The text itself is not checked for alphanumerics.
        if (oldPass.getText().toString().isEmpty() || oldPass.getText().toString().length() < 6 || oldPass.getText().toString().length() > 12) {
            oldPass.setError("between 6 and 12 alphanumeric characters");
            valid = false;
        } else {
            // The typed old password is hashed with uuid and compared to the stored hash, so a
            // wrong password is caught locally before Firebase is contacted.
            if (UserSessionManager.hashPassword(oldPass.getText().toString(), uuid).equals(LoginPass)) {
                oldPass.setError(null);
            }else {
                Toast.makeText(getActivity(), "old password is incorrect", Toast.LENGTH_SHORT).show();
                valid = false;
            }
        }

        // Every check runs even after an earlier one fails, so all errors appear at once; valid is
        // true only if all pass.
        if (!newPass.getText().toString().equals(cNewPass.getText().toString())){
            Toast.makeText(getActivity(), "password do not match", Toast.LENGTH_SHORT).show();
            valid = false;
        }

        if (newPass.getText().toString().isEmpty() || newPass.getText().toString().length() < 6 || newPass.getText().toString().length() > 12) {
            newPass.setError("between 6 and 12 alphanumeric characters");
            valid = false;
        }

        if (cNewPass.getText().toString().isEmpty() || cNewPass.getText().toString().length() < 6 || cNewPass.getText().toString().length() > 12) {
            cNewPass.setError("between 6 and 12 alphanumeric characters");
            valid = false;
        }

        return valid;
    }

    /**
     * Only onTextChanged acts: on the first change after textChanged is reset, it enables
     * saveButton once and ignores later changes.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (!textChanged) {
                textChanged = true;
                saveButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

}
