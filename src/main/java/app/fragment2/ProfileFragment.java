/*
 * Shows the user's profile from the "data" argument and routes its buttons to other screens, to
 * logout, to a QR code and to a photo upload. Two local broadcast receivers, registered in
 * onCreate and unregistered in onDestroy, keep the name and quote count current while the fragment
 * exists, even across view recreation. A photo change runs in order: image click, then a storage
 * permission check (request 2001) on API 23 and later, then the gallery pick (request 1002), then
 * onActivityResult scales, saves and uploads the image and shows the returned URL. An auth error
 * from any server call broadcasts logout.
 */
package app.fragment2;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import app.api.ImageTransform;
import app.api.LocalStore;
import app.client.core.AppConfig;
import app.dialog.ChoiceDialog;
import app.dialog.LoadingDialog;
import app.dialog.QrCodeDialog;

import id.weldelin.kbk26685c8.About;
import id.weldelin.kbk26685c8.AccountEdit;
import id.weldelin.kbk26685c8.ContentRequest;
import id.weldelin.kbk26685c8.Inbox;
import id.weldelin.kbk26685c8.Main;
import id.weldelin.kbk26685c8.R;
import id.weldelin.kbk26685c8.ReadingPartnerList;
import id.weldelin.kbk26685c8.TransactionList;
import id.weldelin.kbk26685c8.UserQuotes;
import id.weldelin.kbk26685c8.UserReadHistory;

import java.io.File;
import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Depends on getArguments() holding "data"; every lifecycle step after onCreate uses the context
 * and apiClient set there.
 */
public class ProfileFragment extends Fragment {

    public TextView fullName, userName;
    public TextView accountEditButton, readingPartnerButton, transactionsButton, inboxButton, requestButton, aboutButton, logoutButton;
    public TextView totalBooks, totalQuotes;
    public CircleImageView profileImage;
    /**
     * Parsed profile JSON. It is null until the first onViewCreated or biodata broadcast, then it
     * is reused by later views and sent to AccountEdit.
     */
    public JSONObject profileData;
    public ImageButton qrCodeButton;
    public RelativeLayout bookAmountLayout, quotesAmountLayout;

    public Context context;
    public LocalStore apiClient;
    public LoadingDialog loadingDialogBuilder;
    /**
     * Built once in onCreate from loadingDialogBuilder; shown for the QR request and passed to
     * postForm.
     */
    public AlertDialog loadingDialog;

    /**
     * Running quote total. Seeded from "books_quote" when the first view is created and bumped by
     * quoteReceiver, so the label can change without a refetch.
     */
    public int quoteCount;

    // Rebuilds the cached profile data from the arguments with the edited biodata fields
    public BroadcastReceiver biodataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing extra comes back null, and JSONObject.put with a null value removes
                // that key, so the field is then absent from the JSON that AccountEdit later
                // receives.
                String fullNameText = intent.getStringExtra("nama");
                String phoneText = intent.getStringExtra("no_telepon");
                String jobText = intent.getStringExtra("pekerjaan");
                String educationText = intent.getStringExtra("pendidikan");
                String genderText = intent.getStringExtra("gender");
                String dobText = intent.getStringExtra("tgl_lahir");
                String dateText = intent.getStringExtra("tgl");

                // Reparsed from the arguments each time, so only these seven fields differ from
                // the original profile; other keys such as "photo" keep their argument values.
                profileData = new JSONObject(getArguments().getString("data"));
                JSONObject dataObject = profileData.getJSONObject("data");
                dataObject.put("nama", fullNameText);
                dataObject.put("no_telepon", phoneText);
                dataObject.put("pekerjaan", jobText);
                dataObject.put("pendidikan", educationText);
                dataObject.put("gender", genderText);
                dataObject.put("tgl_lahir", dobText);
                dataObject.put("tgl", dateText);
                profileData.put("data", dataObject);

                // Only the name label changes on screen; the other fields reach the user only
                // through the JSON handed to AccountEdit.
                fullName.setText(fullNameText);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    // Increments the shown quote count for each new quote broadcast
    public BroadcastReceiver quoteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pre-increment so the label shows the new total: quoteCount 4 becomes 5 and "5" is
            // shown.
            totalQuotes.setText(String.valueOf(++quoteCount));
        }
    };

    /**
     * Receivers are registered here rather than with the view, so broadcasts sent while another
     * screen is open still update the fields; onDestroy holds the matching unregister calls.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = LocalStore.getInstance(context = getContext());

        loadingDialog = (loadingDialogBuilder = new LoadingDialog(context)).create();

        LocalBroadcastManager.getInstance(context).registerReceiver(
                biodataReceiver, new IntentFilter("BROADCAST_BIODATA"));
        LocalBroadcastManager.getInstance(context).registerReceiver(
                quoteReceiver, new IntentFilter("BROADCAST_QUOTE"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fullName = view.findViewById(R.id.fullname);
        userName = view.findViewById(R.id.username);
        accountEditButton = view.findViewById(R.id.btnAccountEdit);
        readingPartnerButton = view.findViewById(R.id.btnReadingPartner);
        transactionsButton = view.findViewById(R.id.btnTransactions);
        inboxButton = view.findViewById(R.id.btnInbox);
        requestButton = view.findViewById(R.id.btnRequest);
        aboutButton = view.findViewById(R.id.btnAbout);

        totalBooks = view.findViewById(R.id.totalBooks);
        totalQuotes = view.findViewById(R.id.totalQuotes);

        profileImage = view.findViewById(R.id.imageProfile);
        qrCodeButton = view.findViewById(R.id.btnQRCode);
        logoutButton = view.findViewById(R.id.btnLogout);
        bookAmountLayout = view.findViewById(R.id.bookAmount);
        quotesAmountLayout = view.findViewById(R.id.quotesAmount);

        // The transactions entry is hidden unless apiClient.loaded is true.
        if(!apiClient.loaded)transactionsButton.setVisibility(View.GONE);

        // These click handlers each open a screen with no extras; only the account edit button,
        // set in setupAccountEditButton, passes data.
        bookAmountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent activityIntent = new Intent(context, UserReadHistory.class);
                startActivity(activityIntent);
            }
        });

        inboxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent activityIntent = new Intent(context, Inbox.class);
                startActivity(activityIntent);
            }
        });

        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent activityIntent = new Intent(context, ContentRequest.class);
                startActivity(activityIntent);
            }
        });

        transactionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent activityIntent = new Intent(context, TransactionList.class);
                startActivity(activityIntent);
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation; the logout request is sent only from the OK button, after
                // the dialog is dismissed.
                ChoiceDialog dialog = new ChoiceDialog(context);
                dialog.setTitle(context.getString(R.string.confirm));
                dialog.setMessage(context.getString(R.string.confirm_logout));

                dialog.okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dialog.dismiss();
                        FormBody.Builder builder = new FormBody.Builder();
                        builder.add("dummy", "1");
                        RequestBody formBody = builder.build();
                        apiClient.postBody(
                                "https://library.example/api/wl/executeLogout", formBody,
                                new LocalStore.ApiCallback() {
                                    @Override
                                    public void onAuthError(JSONObject result) {
                                        apiClient.broadcastLogout();
                                    }

                                    // Any completed response ends in Main.logout(), whatever its
                                    // code; the cast requires the host activity to be Main.
                                    @Override
                                    public void onCompleted(JSONObject result) {
                                        ((Main)getActivity()).logout();
                                    }
                                }, null
                        );
                    }
                });

                // create() builds the dialog after the OK handler is attached, then it is shown.
                dialog.create().show();
            }
        });

        quotesAmountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent activityIntent = new Intent(context, UserQuotes.class);
                startActivity(activityIntent);
            }
        });

        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent activityIntent = new Intent(context, About.class);
                startActivity(activityIntent);
            }
        });

        readingPartnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent activityIntent = new Intent(context, ReadingPartnerList.class);
                startActivity(activityIntent);
            }
        });

        qrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled until onCompleted, so repeated taps do not start
                // parallel QR requests.
                loadingDialog.show();
                qrCodeButton.setEnabled(false);

                apiClient.postForm(
                        "https://library.example/api/wl/generateQR",
                        new LocalStore.ApiCallback() {
                            @Override
                            public void onAuthError(JSONObject result) {
                                apiClient.broadcastLogout();
                            }

                            @Override
                            public void onCompleted(JSONObject result) {
                                // Re-enabled before parsing so a malformed response still frees
                                // the button.
                                qrCodeButton.setEnabled(true);

                                try {
                                    // Code 200 shows the "qr" string in a QrCodeDialog; any other
                                    // code shows the server's "msg" as a toast.
                                    if (result.getInt("code") == 200) {
                                        String qrContent = result.getString("qr");
                                        QrCodeDialog qrCodeDialog = new QrCodeDialog(context);
                                        qrCodeDialog.showQr(qrContent);
                                        qrCodeDialog.create().show();
                                    }
                                    else Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        loadingDialog
                );
            }
        });

        try {
            // Requires a "data" argument holding JSON with "books_read", "books_quote" and a
            // "data" object containing "nama" and "photo". Any missing key skips the rest of this
            // block. It is parsed for the first view only; a recreated view shows the edited
            // profileData and the running quote count.
            if (profileData == null) {
                profileData = new JSONObject(getArguments().getString("data"));
                quoteCount = profileData.getInt("books_quote");
            }


            JSONObject dataObject = profileData.getJSONObject("data");

            totalBooks.setText(profileData.getString("books_read"));
            // quoteCount, not the JSON, feeds this label, so broadcast increments survive a view
            // rebuild.
            totalQuotes.setText(String.valueOf(quoteCount));

            fullName.setText(dataObject.getString("nama"));
            // The username comes from LocalStore rather than from the profile JSON.
            userName.setText(apiClient.getUsername());

            // The photo file name from the profile is appended to the image base path and passed
            // through AppConfig.resolve before loading.
            String profileUrl = AppConfig.resolve("https://library.example/prod/img/profil/" + dataObject.getString("photo"));

            // fit() sizes the image to profileImage's bounds and centerCrop() fills them, trimming
            // the overflow.
            RequestCreator pic = Picasso.get().load(profileUrl);
            pic.fit();
            pic.centerCrop();
            pic.into(profileImage);

            // Reached only when every key above parsed, so a JSON error leaves the photo and the
            // account edit button without click handlers.
            setupImagePicking();
            setupAccountEditButton();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Serialises profileData at click time, so fields changed by biodataReceiver reach
     * AccountEdit.
     */
    public final void setupAccountEditButton()
    {
        accountEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent activityIntent = new Intent(context, AccountEdit.class);
                activityIntent.putExtra("data", profileData.toString());
                startActivity(activityIntent);
            }
        });
    }

    /**
     * Forwards to owner.pickImage(); used from the image click handler.
     */
    public static void launchPicker(ProfileFragment owner)
    {
        owner.pickImage();
    }

    /**
     * Opens the gallery picker with request code 1002, which onActivityResult matches; the
     * fragment's own startActivityForResult routes the result back to this fragment.
     */
    public final void pickImage()
    {
        startActivityForResult(new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                1002);
    }

    public final void setupImagePicking()
    {
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 23 and later READ_EXTERNAL_STORAGE is checked at run time. If it is
                // denied, request 2001 is sent and onRequestPermissionsResult opens the picker
                // once it is granted. If it is already held, or on older versions where
                // install-time grants apply, the picker opens directly.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_DENIED)
                    {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2001);
                    }
                    else
                    {
                        ProfileFragment.launchPicker(ProfileFragment.this);
                    }
                }
                else
                {
                    ProfileFragment.launchPicker(ProfileFragment.this);
                }
            }
        });
    }

    /**
     * Only request 1002 is handled, and only with RESULT_OK and a non-null intent; a cancelled
     * pick does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {
            case 1002:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri file = data.getData();

                    try {
                        // Decodes the full picked image, then asks apiClient to scale it with 640
                        // and write it as <userId>.jpg, so every upload by a user uses the same
                        // file name.
                        Bitmap selectedImage = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), file);
                        Bitmap scaledImage = apiClient.scaleBitmap(selectedImage, 640);
                        File fileImage = apiClient.saveBitmapToFile(scaledImage, apiClient.getUserId() + ".jpg");

                        // A null file from saveBitmapToFile skips the upload without any message.
                        if (fileImage != null) {

                            RequestBody requestFile = RequestBody.create(
                                    fileImage,
                                    MediaType.parse("image/jpeg")
                            );

                            MultipartBody.Builder builder = new MultipartBody.Builder();
                            builder.setType(MultipartBody.FORM);
                            // Sent as a multipart form with one part, "photo", carrying the file's
                            // name and the JPEG bytes.
                            builder.addFormDataPart("photo", fileImage.getName(), requestFile);

                            RequestBody postBodyImage = builder.build();

                            apiClient.postBody(
                                    "https://library.example/api/wl/updatePhotoProfile",
                                    postBodyImage,
                                    new LocalStore.ApiCallback() {
                                        @Override
                                        public void onAuthError(JSONObject result) {
                                            apiClient.broadcastLogout();
                                        }

                                        @Override
                                        public void onCompleted(JSONObject result) {

                                            try {

                                                // On 200 the returned "url" is stored via
                                                // setProfileUrl and loaded; other codes toast the
                                                // server's "msg".
                                                if(result.getInt("code") == 200)
                                                {
                                                    String url = result.getString("url");
                                                    apiClient.setProfileUrl(url);

                                                    RequestCreator pic = Picasso.get().load(url);
                                                    pic.fit();
                                                    pic.centerCrop();
                                                    // NO_CACHE makes Picasso skip its memory cache, so
                                                    // the new image is fetched even if an earlier load
                                                    // cached one for the same address.
                                                    pic.memoryPolicy(MemoryPolicy.NO_CACHE);
                                                    pic.transform(new ImageTransform(30, 0));
                                                    pic.into(profileImage);
                                                }
                                                else
                                                {
                                                    Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    },
                                    null
                            );

                        }

                    } catch (IOException e) {
                        // Any IOException from the steps above is logged and nothing is uploaded.
                        e.printStackTrace();
                    }

                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case 2001:
                // grantResults is empty when the request is interrupted, so its length is checked
                // first; a denial leaves the picker closed.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    pickImage();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registrations in onCreate; both receivers are removed before
        // super.onDestroy().
        LocalBroadcastManager.getInstance(context).unregisterReceiver(biodataReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(quoteReceiver);
        super.onDestroy();
    }
}
