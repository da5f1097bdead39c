/*
 * Serves as the app's single local data hub: a SQLite helper that also holds the signed-in session
 * in SharedPreferences, the OkHttp client used for API calls, and helpers for bitmaps, annotation
 * JSON, file decryption and small formatting tasks. The constructor opens the database, builds a
 * client with BaseInterceptor and creates the discussions table. saveUserProfile or setKey later
 * swap in a client with AuthInterceptor, and clearSession swaps back and deletes annotation files.
 * Every table method reopens the shared database handle when it has been closed, so closeDatabase
 * can be followed by further calls. API replies come back on OkHttp threads and reach callers only
 * through runOnMainThread.
 */
package app.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.client.core.AppConfig;

import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;

import com.epapyrus.plugpdf.core.annotation.AnnotHighlight;
import com.epapyrus.plugpdf.core.annotation.AnnotInk;
import com.epapyrus.plugpdf.core.annotation.AnnotNote;
import com.epapyrus.plugpdf.core.annotation.AnnotStrikeout;
import com.epapyrus.plugpdf.core.annotation.AnnotUnderline;
import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared object is meant to be reached through getInstance; its fields are public and are read
 * and replaced both by its own methods and by OkHttp worker threads running the interceptors.
 */
public class LocalStore extends SQLiteOpenHelper {

  /**
   * Filled lazily by getInstance; whatever context the first caller passes is kept for the life of
   * the process.
   */
  public static LocalStore instance;

  /**
   * Opened in the constructor and reassigned by every table method whenever isOpen() is false, so
   * it stays usable after closeDatabase.
   */
  public SQLiteDatabase database;
  public String prefsName;

  /**
   * Rebuilt with six header pairs on every request that passes through AuthInterceptor, so it
   * holds the values of the most recent signed-in request and stays null until one has run.
   */
  public NameValuePair[] apiParams;

  public JSONObject json;

  public SharedPreferences prefs;
  public SharedPreferences.Editor prefsEditor;
  public Context context;

  /**
   * Swapped by setKey, saveUserProfile and clearSession; a call already enqueued keeps the client
   * and interceptor it was created with.
   */
  public OkHttpClient httpClient;

  public static String LOG_TAG = "[WL]";

  public boolean loaded;

  /**
   * Copies in 1024-byte chunks until read() returns -1 and closes neither stream, so the caller
   * owns both.
   */
  public void copyStream(InputStream input, OutputStream output) throws IOException {
    byte[] buffer = new byte[1024];
    int bytesRead;
    while ((bytesRead = input.read(buffer)) != -1) {
      output.write(buffer, 0, bytesRead);
    }
  }

  /**
   * Lines are appended without their line breaks, so a file holding "a", newline, "b" comes back
   * as "ab".
   */
  public String readInternalFile(String fileName) throws IOException {
    InputStream inputStream = context.openFileInput(fileName);

    if (inputStream != null) {
      InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
      BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
      String receiveString;
      StringBuilder stringBuilder = new StringBuilder();

      while ((receiveString = bufferedReader.readLine()) != null) {
        stringBuilder.append(receiveString);
      }

      inputStream.close();
      return stringBuilder.toString();
    } else {
      return "";
    }
  }

  /**
   * MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
   */
  public void writeInternalFile(String data, String fileName) throws IOException {
    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
    outputStreamWriter.write(data);
    outputStreamWriter.close();
  }

  /**
   * Result contract used by postForm and postBody; both methods invoke it on the main thread.
   */
  public interface ApiCallback {

    /**
     * Receives replies with code 200, 300, 400 or any unlisted code, and also the objects that the
     * methods build themselves on network, HTTP or JSON failure.
     */
    void onCompleted(JSONObject reply);

    /**
     * Called only when the server reply itself carries code 500; locally built failure objects
     * never arrive here.
     */
    void onAuthError(JSONObject reply);

  }

  /**
   * Fits the longer side to maxSize and keeps the aspect ratio, also enlarging smaller images.
   * Example with maxSize 640: 1200x800 gives ratio 1.5, so 640x426 (640/1.5 = 426.67 truncated);
   * 800x1200 gives 426x640; a square falls into the else branch and becomes 640x640.
   */
  public Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
    float ratio = ((float) bitmap.getWidth() / (float) bitmap.getHeight());
    int width = maxSize;
    int height = maxSize;

    if (ratio > 1) {
      height = (int) (width / ratio);
    } else {
      width = (int) (height * ratio);
    }

    return Bitmap.createScaledBitmap(bitmap, width, height, true);
  }

  /**
   * The context argument is used only on the first call; later calls return the same object and
   * ignore it.
   */
  public static LocalStore getInstance(Context context) {
    if (instance == null) {
      instance = new LocalStore(context);
    }

    return instance;
  }

  /**
   * The database name and version 33 are passed to SQLiteOpenHelper; the same 33 is sent as the
   * version-code header by both interceptors.
   */
  public LocalStore(Context context) {
    super(context, "putunoto.db", null, 33);
    this.context = context;

    this.prefsName = getPrefsName();
    this.prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    this.prefsEditor = prefs.edit();

    // getWritableDatabase runs onCreate or onUpgrade as needed, and the field must be assigned
    // before createDiscussionTable, which reads it.
    database = this.getWritableDatabase();

    OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
    // A fresh instance always starts with BaseInterceptor even if a token is stored; only setKey
    // or saveUserProfile install AuthInterceptor.
    httpClientBuilder.addInterceptor(new LocalStore.BaseInterceptor());
    httpClientBuilder.connectTimeout(60, TimeUnit.SECONDS);
    httpClientBuilder.readTimeout(60, TimeUnit.SECONDS);
    httpClientBuilder.writeTimeout(60, TimeUnit.SECONDS);
    httpClient = httpClientBuilder.build();

    // The discussions table is created here rather than in onCreate, so it is ensured on every
    // construction no matter what the stored schema version is.
    createDiscussionTable();
  }

  public void closeDatabase() {
    this.database.close();
  }

  /**
   * Splits on dots and takes the third segment, the part after the second dot, as the
   * SharedPreferences file name.
   */
  public String getPrefsName() {
    return "id.example.appprefs".split("\\.")[2];
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // IF NOT EXISTS lets onUpgrade call this again without failing on tables that already exist.
    db.execSQL("CREATE TABLE IF NOT EXISTS books(id INTEGER PRIMARY KEY,id_content TEXT,id_borrow TEXT,page_index INTEGER,annot_file TEXT);");
    db.execSQL("CREATE TABLE IF NOT EXISTS notification(id INTEGER PRIMARY KEY, title TEXT, message TEXT, user TEXT, read INTEGER , date TEXT);");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Because every statement uses IF NOT EXISTS, an upgrade only adds missing tables and leaves
    // the columns of existing ones unchanged.
    onCreate(db);
  }

  /**
   * "-" marks a missing value here and in the other string getters; getIdentities, getOccupations
   * and getOrCreateUuid test for exactly that marker.
   */
  public String getToken() {
    return this.prefs.getString(tokenKey, "-");
  }

  public String getType() {
    return this.prefs.getString(typeKey, "-");
  }

  public void setType(String type) {
    this.prefsEditor.putString(typeKey, type);
    this.prefsEditor.apply();
  }

  public String getFullName() {
    return this.prefs.getString(fullNameKey, "-");
  }

  public void setFullName(String fullName) {
    this.prefsEditor.putString(fullNameKey, fullName);
    this.prefsEditor.apply();
  }

  /**
   * Defaults to "3" when unset; AuthInterceptor sends this value as a header, and clearSession
   * removes it so the default returns.
   */
  public final String getMaxContentValue() {
    return this.prefs.getString(maxContentKey, "3");
  }

  public void setMaxContent(String maxContent) {
    this.prefsEditor.putString(maxContentKey, maxContent);
    this.prefsEditor.apply();
  }

  public final String getMaxDayValue() {
    return this.prefs.getString(maxDayKey, "7");
  }

  public void setMaxDay(String maxDay) {
    this.prefsEditor.putString(maxDayKey, maxDay);
    this.prefsEditor.apply();
  }

  /**
   * False until setProfileComplete(true) is called; clearSession removes the flag.
   */
  public boolean isProfileComplete() {
    return this.prefs.getBoolean(profileCompleteKey, false);
  }

  public void setProfileComplete(boolean complete) {
    this.prefsEditor.putBoolean(profileCompleteKey, complete);
    this.prefsEditor.apply();
  }

  public void setProfileUrl(String profileUrl) {
    this.prefsEditor.putString(profileUrlKey, profileUrl);
    this.prefsEditor.apply();
  }

  /**
   * Reads one semicolon-separated string: "a;b" gives [a, b], the unset marker "-" gives an empty
   * list, and a stored empty string gives a list with one empty element.
   */
  public ArrayList<String> getIdentities() {
    ArrayList<String> identitiesList = new ArrayList<>();
    String identities = this.prefs.getString(identitiesKey, "-");

    if (!identities.equals("-")) {
      String[] tmpArray = identities.split(";");
      identitiesList = new ArrayList<>(Arrays.asList(tmpArray));
    }

    return identitiesList;
  }

  public void setIdentities(String identities) {
    this.prefsEditor.putString(identitiesKey, identities);
    this.prefsEditor.apply();
  }

  public ArrayList<String> getOccupations() {
    ArrayList<String> occupationsList = new ArrayList<>();
    String occupations = this.prefs.getString(occupationsKey, "-");

    if (!occupations.equals("-")) {
      String[] tmpArray = occupations.split(";");
      occupationsList = new ArrayList<>(Arrays.asList(tmpArray));
    }

    return occupationsList;
  }

  public void setOccupations(String occupations) {
    this.prefsEditor.putString(occupationsKey, occupations);
    this.prefsEditor.apply();
  }

  public String getUserId() {
    return this.prefs.getString(userIdKey, "-");
  }

  public String getUsername() {
    return this.prefs.getString(usernameKey, "-");
  }

  /**
   * Created once and persisted; BaseInterceptor and AuthInterceptor call this on every request,
   * and clearSession does not remove it, so the id survives a sign-out.
   */
  public String getOrCreateUuid() {
    String uuid = this.prefs.getString(uuidKey, "-");

    if (uuid.equals("-")) {
      uuid = UUID.randomUUID().toString();
      this.prefsEditor.putString(uuidKey, uuid);
      this.prefsEditor.apply();
    }

    return uuid;
  }

  /**
   * msg_type "0" with outgoing_msg is the shape getDiscussions later parses from the outgoing_msg
   * column.
   */
  public String buildOutgoingMessageJson(String message) throws JSONException {
    JSONObject object = new JSONObject();
    object.put("msg_type", "0");
    object.put("outgoing_msg", message);

    return object.toString();
  }

  /**
   * Persisting the token and replacing the client go together so that later requests carry the
   * token through AuthInterceptor.
   */
  public void setKey(String key) {
    this.prefsEditor.putString(tokenKey, key);
    this.prefsEditor.apply();

    OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
    httpClientBuilder.addInterceptor(new LocalStore.AuthInterceptor());

    httpClientBuilder.connectTimeout(60, TimeUnit.SECONDS);
    httpClientBuilder.readTimeout(60, TimeUnit.SECONDS);
    httpClientBuilder.writeTimeout(60, TimeUnit.SECONDS);

    this.httpClient = httpClientBuilder.build();
  }

  /**
   * Expects the keys nama, token, id_user, username, url_foto and level; a missing key yields null
   * from the map, and putString(null) removes that preference.
   */
  public void saveUserProfile(HashMap<String, String> user) {
    this.prefsEditor.putString(fullNameKey, user.get("nama"));
    this.prefsEditor.putString(tokenKey, user.get("token"));
    this.prefsEditor.putString(userIdKey, user.get("id_user"));
    this.prefsEditor.putString(usernameKey, user.get("username"));
    this.prefsEditor.putString(profileUrlKey, user.get("url_foto"));
    this.prefsEditor.putString(userLevelKey, user.get("level"));

    this.prefsEditor.apply();

    OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
    httpClientBuilder.addInterceptor(new LocalStore.AuthInterceptor());
    httpClientBuilder.connectTimeout(60, TimeUnit.SECONDS);
    httpClientBuilder.readTimeout(60, TimeUnit.SECONDS);
    httpClientBuilder.writeTimeout(60, TimeUnit.SECONDS);
    this.httpClient = httpClientBuilder.build();
  }

  /**
   * No method or body is set on the request, so OkHttp sends it as a GET to the URL.
   */
  public void postForm(final String url, final ApiCallback callback, final AlertDialog alertDialog) {
    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url);

    Request request = requestBuilder.build();

    httpClient.newCall(request).enqueue(new Callback() {
      @Override
      public void onResponse(Call call, Response response) throws IOException {
        // The dialog is dismissed before the status check, so it closes whether the reply succeeds
        // or fails.
        if (alertDialog != null) {
          alertDialog.dismiss();
        }

        // A non-2xx status or a missing body is turned into a local failure, which reaches the
        // caller through onCompleted with code 500.
        if (!response.isSuccessful() || response.body() == null) {
          response.close();
          onFailure(call, new IOException("Failed"));

          return;
        }

        // string() reads and closes the body, so it is done here on the OkHttp thread before the
        // text is handed to the main thread.
        final String responseString = response.body().string();

        // Parsing and callbacks run on the main thread so callers can touch views and the Toast
        // can show.
        runOnMainThread(new Runnable() {
          @Override
          public void run() {
            try {
              JSONObject reply = new JSONObject(responseString);

              int code = reply.getInt("code");
              String msg = reply.getString("msg");
              // The reply must have an integer "code" and a string "msg"; either one missing
              // throws JSONException and is reported as a failure.
              switch (code) {
                case 200:
                case 300:
                  callback.onCompleted(reply);
                  break;

                // A 400 reply shows its msg as a Toast and is still passed to onCompleted, so the
                // caller must check the code itself.
                case 400:
                  Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                  callback.onCompleted(reply);
                  break;

                case 500:
                  callback.onAuthError(reply);
                  break;

                default:
                  callback.onCompleted(reply);
                  break;
              }
            } catch (JSONException ex) {
              // Invalid JSON, or a reply without code or msg, is rerouted to onFailure so the
              // caller still gets exactly one callback.
              Log.e("[BOOKAPP]", "274 : " + ex.getMessage());
              onFailure(call, new IOException(ex.getMessage()));
            }
          }
        });
      }

      @Override
      public void onFailure(Call call, final IOException e) {
        runOnMainThread(new Runnable() {
          @Override
          public void run() {
            if (alertDialog != null) {
              alertDialog.dismiss();
            }

            // The built failure object uses code 500 but goes to onCompleted, unlike a server
            // reply carrying 500, which goes to onAuthError.
            JSONObject object = new JSONObject();

            try {
              object.put("code", 500);
              object.put("msg", e.getMessage());
              callback.onCompleted(object);
            } catch (JSONException ex) {
              Log.e("[BOOKAPP]", "230: " + ex.getMessage());
            }
          }
        });
      }
    });
  }

  /**
   * Same flow as postForm but sends requestBody as a POST; buildJsonRequestBody produces a JSON
   * body for it.
   */
  public void postBody(final String url, RequestBody requestBody, final ApiCallback callback, final AlertDialog alertDialog) {
    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url);
    requestBuilder.post(requestBody);

    Request request = requestBuilder.build();

    this.httpClient.newCall(request).enqueue(new Callback() {
      @Override
      public void onResponse(Call call, Response response) throws IOException {
        if (alertDialog != null) {
          alertDialog.dismiss();
        }

        // A non-2xx status or missing body becomes a local failure reported with code 401 through
        // onCompleted.
        if (!response.isSuccessful() || response.body() == null) {
          response.close();
          onFailure(call, new IOException("Failed"));
          return;
        }

        final String responseString = response.body().string();

        runOnMainThread(new Runnable() {
          @Override
          public void run() {
            try {
              JSONObject reply = new JSONObject(responseString);

              int code = reply.getInt("code");
              String msg = reply.getString("msg");

              switch (code) {
                case 200:
                case 300:
                  callback.onCompleted(reply);
                  break;

                case 400:
                  Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                  callback.onCompleted(reply);
                  break;

                case 500:
                  callback.onAuthError(reply);
                  break;

                default:
                  callback.onCompleted(reply);
                  break;
              }
            } catch (JSONException ex) {
              Log.e("[BOOKAPP]", "196 : " + ex.getMessage());
              onFailure(call, new IOException(ex.getMessage()));
            }
          }
        });
      }

      @Override
      public void onFailure(Call call, final IOException e) {
        runOnMainThread(new Runnable() {
          @Override
          public void run() {
            if (alertDialog != null) {
              alertDialog.dismiss();
            }

            JSONObject object = new JSONObject();

            try {
              // This method reports transport and parse failures as 401, while postForm uses 500,
              // so callers that check codes must account for both.
              object.put("code", 401);
              object.put("msg", e.getMessage());
              callback.onCompleted(object);
            } catch (JSONException ex) {
              Log.e("[BOOKAPP]", "151: " + ex.getMessage());
            }
          }
        });
      }
    });
  }


  /**
   * Adds the headers for unsigned requests: client id, device UUID, OS and version code.
   */
  public class BaseInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
      Request original = chain.request();

      // The URL is passed through AppConfig.resolve before the request is rebuilt, so callers may
      // pass whatever form that method accepts.
      Request.Builder requestBuilder = original.newBuilder().url(AppConfig.resolve(original.url().toString()));

      requestBuilder.addHeader(clientIdKey, AppConfig.clientId);
      requestBuilder.addHeader(uuidKey, getOrCreateUuid());
      requestBuilder.addHeader(osKey, "ANDROID");
      requestBuilder.addHeader(versionCodeKey, Integer.toString(33));

      Request request = requestBuilder.build();

      return chain.proceed(request);
    }
  }

  /**
   * Adds the BaseInterceptor headers plus quota, user and token headers, reading each value from
   * preferences at request time, so a later save takes effect without rebuilding the client.
   */
  public class AuthInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
      Request original = chain.request();

      Request.Builder requestBuilder = original.newBuilder().url(AppConfig.resolve(original.url().toString()));

      requestBuilder.addHeader(clientIdKey, AppConfig.clientId);
      requestBuilder.addHeader(uuidKey, getOrCreateUuid());
      requestBuilder.addHeader(osKey, "ANDROID");
      requestBuilder.addHeader(versionCodeKey, Integer.toString(33));
      requestBuilder.addHeader(maxContentKey, getMaxContentValue());
      requestBuilder.addHeader(maxDayKey, getMaxDayValue());

      requestBuilder.addHeader(usernameKey, prefs.getString(usernameKey, "-"));
      requestBuilder.addHeader(userIdKey, prefs.getString(userIdKey, "-"));
      requestBuilder.addHeader(tokenKey, prefs.getString(tokenKey, "-"));
      // The user level defaults to "0" rather than the "-" marker used for the other values.
      requestBuilder.addHeader(userLevelKey, prefs.getString(userLevelKey, "0"));

      Request request = requestBuilder.build();

      // Filled as a side effect of each request, on the OkHttp thread, with six of the header
      // pairs, leaving out the quota, username and level headers.
      apiParams = new NameValuePair[6];

      apiParams[0] = new BasicNameValuePair(clientIdKey, AppConfig.clientId);
      apiParams[1] = new BasicNameValuePair(uuidKey, getOrCreateUuid());
      apiParams[2] = new BasicNameValuePair(osKey, "ANDROID");
      apiParams[3] = new BasicNameValuePair(versionCodeKey, Integer.toString(33));
      apiParams[4] = new BasicNameValuePair(userIdKey, prefs.getString(userIdKey, "-"));
      apiParams[5] = new BasicNameValuePair(tokenKey, prefs.getString(tokenKey, "-"));

      return chain.proceed(request);
    }
  }

  /**
   * Removes only the listed keys; type, identities, occupations, UUID, user level and first-run
   * flag remain.
   */
  public void clearSession() {
    this.prefsEditor.remove(fullNameKey);
    this.prefsEditor.remove(usernameKey);
    this.prefsEditor.remove(profileUrlKey);
    this.prefsEditor.remove(tokenKey);
    this.prefsEditor.remove(userIdKey);
    this.prefsEditor.remove(maxContentKey);
    this.prefsEditor.remove(maxDayKey);
    this.prefsEditor.remove(clientIdKey);
    this.prefsEditor.remove(emailKey);
    this.prefsEditor.remove(profileCompleteKey);

    this.prefsEditor.apply();

    OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
    httpClientBuilder.addInterceptor(new LocalStore.BaseInterceptor());
    httpClientBuilder.connectTimeout(60, TimeUnit.SECONDS);
    httpClientBuilder.readTimeout(60, TimeUnit.SECONDS);
    httpClientBuilder.writeTimeout(60, TimeUnit.SECONDS);
    httpClient = httpClientBuilder.build();

    // Annotation files are deleted last, after preferences are cleared and the client is reset.
    deleteAnnotFiles();
  }

  /**
   * Deletes every regular file in the app's files directory whose name ends with "kba".
   */
  public final void deleteAnnotFiles() {
    File dir = new File(this.context.getFilesDir().getPath());

    if (!dir.exists()) {
      return;
    }

    // The suffix has no dot, so "x.kba" and a file named just "kba" both match.
    FilenameFilter extKba = new ExtensionFilter("kba");

    for (File annot : dir.listFiles(extKba)) {
      if (!annot.isDirectory()) {
        annot.delete();
      }
    }
  }

  /**
   * Each rectangle becomes an object with top, bottom, left and right, in the input order; an
   * empty array gives an empty JSONArray.
   */
  public final JSONArray rectsToJson(RectF[] rects) throws JSONException {
    JSONArray rectfs = new JSONArray();

    for (int i = 0; i < rects.length; i++) {
      RectF rect = rects[i];
      JSONObject tmpRect = new JSONObject();

      tmpRect.put("top", rect.top);
      tmpRect.put("bottom", rect.bottom);
      tmpRect.put("left", rect.left);
      tmpRect.put("right", rect.right);

      rectfs.put(tmpRect);
    }

    return rectfs;
  }

  /**
   * Expects id_content, id_pinjam, page_index and nama_anotasi; a missing key throws JSONException
   * before any database work.
   */
  public void insertBook(JSONObject annot) throws JSONException {
    String[] params = new String[]{
        annot.getString("id_content"),
        annot.getString("id_pinjam"),
        annot.getString("page_index"),
        annot.getString("nama_anotasi"),
    };

    try {
      if (!this.database.isOpen()) {
        this.database = this.getWritableDatabase();
      }

      // A read-only handle silently skips the insert, and SQLite errors are only logged, so the
      // caller cannot tell whether the row was stored.
      if (!this.database.isReadOnly()) {
        this.database.execSQL("INSERT INTO books(id_content, id_borrow, page_index, annot_file) VALUES(?,?,?,?)", params);
      }
    } catch (SQLiteException ex) {
      Log.e("[BOOKAPP]", "719 : " + ex.getMessage());
    }
  }

  /**
   * Expects title, message, user, read and date in the JSON; the read value is stored as given,
   * and getUnreadNotificationCount counts rows where it equals 0.
   */
  public void insertNotification(JSONObject notification) throws JSONException {
    String[] values = new String[]{
        notification.getString("title"),
        notification.getString("message"),
        notification.getString("user"),
        notification.getString("read"),
        notification.getString("date"),
    };

    try {
      if (!this.database.isOpen()) {
        this.database = this.getWritableDatabase();
      }

      if (!this.database.isReadOnly()) {
        this.database.execSQL("INSERT INTO notification(title, message, user, read, date) VALUES(?,?,?,?,?)", values);
      }
    } catch (SQLiteException ex) {
      Log.e("[BOOKAPP]", "875 : " + ex.getMessage());
    }
  }

  /**
   * Returns at most the 20 newest rows of the signed-in username, newest first, with every column
   * as a string; returns null on a SQLite error, distinct from an empty array when there are no
   * rows.
   */
  public JSONArray getNotifications() throws JSONException {
    try {
      JSONArray notificationArray = new JSONArray();

      if (!this.database.isOpen()) {
        this.database = this.getWritableDatabase();
      }

      Cursor cursor = this.database.rawQuery("SELECT id, title, message, read, date FROM notification WHERE user = ? ORDER BY id DESC LIMIT 0,20", new String[]{this.getUsername()});

      if (cursor.getCount() > 0) {
        cursor.moveToFirst();

        do {
          JSONObject temp = new JSONObject();

          for (int i = 0; i < cursor.getColumnCount(); i++) {
            temp.put(cursor.getColumnName(i), cursor.getString(i));
          }

          notificationArray.put(temp);
        } while (cursor.moveToNext());
      }

      cursor.close();

      return notificationArray;
    } catch (SQLiteException ex) {
      Log.e("[BOOKAPP]", "924 : " + ex.getMessage());

      return null;
    }
  }

  /**
   * Sets read to 1 for the given row id; an unknown id changes nothing.
   */
  public void markNotificationRead(String id) {
    String[] params = new String[]{
        "1",
        id
    };

    try {
      if (!this.database.isOpen()) {
        this.database = this.getWritableDatabase();
      }

      if (!this.database.isReadOnly()) {
        this.database.execSQL("UPDATE notification SET read = ? WHERE id = ?", params);
      }
    } catch (SQLiteException ex) {
      Log.e("[BOOKAPP]", "892 : " + ex.getMessage());
    }
  }

  /**
   * Tests the lowest bit, which also works for negatives in two's complement: -3 gives true, 0 and
   * 4 give false.
   */
  public boolean isOdd(int val) {
    return (val & 0x01) != 0;
  }

  /**
   * params must hold eight values in this order: id_session, sender_id, sender_name, outgoing_msg,
   * sent, input_date, id_content, owner.
   */
  public void saveSentDiscussion(String[] params) {
    try {
      if (!this.database.isOpen()) {
        this.database = this.getWritableDatabase();
      }

      if (!this.database.isReadOnly()) {
        this.database.execSQL("INSERT INTO discussions(id_session, sender_id, sender_name, outgoing_msg, sent, input_date, id_content, owner) VALUES(?,?,?,?,?,?,?,?)", params);
      }
    } catch (SQLiteException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Counts rows for the current username whose read value is 0; COUNT returns one row, so the else
   * branch is reached only on an unexpected empty cursor.
   */
  public int getUnreadNotificationCount() {
    try {
      if (!this.database.isOpen()) {
        this.database = this.getWritableDatabase();
      }

      String query = "SELECT COUNT(*) as total FROM notification WHERE user = ? AND read = 0";
      Cursor cursor = this.database.rawQuery(query, new String[]{this.getUsername()});
      int total = 0;

      if (cursor.getCount() > 0) {
        cursor.moveToFirst();

        String countText = cursor.getString(0);
        cursor.close();

        total = Integer.valueOf(countText);
      } else {
        cursor.close();
      }

      return total;
    } catch (SQLiteException ex) {
      Log.e("[BOOKAPP]", "917 : " + ex.getMessage());

      return 0;
    }
  }

  /**
   * params holds seven values: id_session, sender_id, sender_name, incoming_msg, read, input_date,
   * id_content; owner is always filled from getUserId, so rows belong to whoever is signed in at
   * insert time.
   */
  public long insertDiscussion(String[] params) {
    ContentValues values = new ContentValues();

    values.put("id_session", params[0]);
    values.put("sender_id", params[1]);
    values.put("sender_name", params[2]);
    values.put("incoming_msg", params[3]);
    values.put("read", params[4]);
    values.put("input_date", params[5]);
    values.put("id_content", params[6]);
    values.put("owner", getUserId());

    if (!this.database.isOpen()) {
      this.database = this.getWritableDatabase();
    }

    if (!this.database.isReadOnly()) {
      // SQLiteDatabase.insert returns the new row id or -1 on error; -1 is also returned when the
      // handle is read-only.
      return this.database.insert("discussions", null, values);
    }

    return -1L;
  }

  public void createDiscussionTable() {
    try {
      if (!this.database.isOpen()) {
        this.database = this.getWritableDatabase();
      }

      // Column order matters: getDiscussions reads by position (4 sender_name, 5 incoming_msg, 6
      // outgoing_msg, 7 read, 9 input_date), so inserting or reordering columns here breaks it.
      String query = "CREATE TABLE IF NOT EXISTS discussions(" +
          "id INTEGER PRIMARY KEY, " +
          "id_session TEXT, " +
          "id_content TEXT , " +
          "sender_id TEXT, " +
          "sender_name TEXT, " +
          "incoming_msg TEXT, " +
          "outgoing_msg TEXT, " +
          "read INTEGER, " +
          "sent INTEGER, " +
          "input_date TEXT, " +
          "owner TEXT" +
          ");";

      this.database.execSQL(query);
    } catch (SQLiteException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * params are the new read value then the row id.
   */
  public void markDiscussionRead(String[] params) {
    if (!this.database.isOpen()) {
      this.database = this.getWritableDatabase();
    }

    if (!this.database.isReadOnly()) {
      try {
        this.database.execSQL("UPDATE discussions SET read = ? WHERE id = ?", params);
      } catch (SQLiteException ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * params are the new sent value then the row id; getNewDiscussions treats 0 as not yet taken and
   * writes 3 itself.
   */
  public void markDiscussionSent(String[] params) {
    try {
      if (!this.database.isOpen()) {
        this.database = this.getWritableDatabase();
      }

      if (!this.database.isReadOnly()) {
        this.database.execSQL("UPDATE discussions SET sent = ? WHERE id = ?", params);
      }
    } catch (SQLiteException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * params order is id_session, read, owner.
   */
  public int countDiscussionsBySession(String[] params) {
    int total = 0;

    try {
      if (!this.database.isOpen()) {
        this.database = this.getWritableDatabase();
      }

      String query = "SELECT COUNT(*) as total FROM discussions WHERE id_session = ? AND read = ? AND owner = ?";
      Cursor cursor = this.database.rawQuery(query, params);

      // COUNT always yields one row, so reading column 0 right after moveToFirst is valid even
      // when nothing matches.
      cursor.moveToFirst();
      total = cursor.getInt(0);
      cursor.close();
    } catch (SQLiteException ex) {
      ex.printStackTrace();
    }

    return total;
  }

  /**
   * params order here is read, id_content, owner, unlike the session variant.
   */
  public int countDiscussionsByContent(String[] params) {
    int total = 0;

    try {
      if (!this.database.isOpen()) {
        this.database = this.getWritableDatabase();
      }

      String query = "SELECT COUNT(*) as total FROM discussions WHERE read = ? AND id_content = ? AND owner = ?";
      Cursor cursor = this.database.rawQuery(query, params);

      cursor.moveToFirst();
      total = cursor.getInt(0);
      cursor.close();
    } catch (SQLiteException ex) {
      ex.printStackTrace();
    }

    return total;
  }

  /**
   * Returns the whole session in insertion order, and marks incoming unread rows read as a side
   * effect of reading them.
   */
  public ArrayList<HashMap<String, String>> getDiscussions(String idSession) {
    ArrayList<HashMap<String, String>> chatList = new ArrayList<HashMap<String, String>>();

    try {
      if (!this.database.isOpen()) {
        this.database = this.getWritableDatabase();
      }

      String query = "SELECT * FROM discussions WHERE id_session = ? ORDER BY id ASC";

      Cursor cursor = this.database.rawQuery(query, new String[]{idSession});

      if (cursor.getCount() > 0) {
        cursor.moveToFirst();

        do {
          HashMap<String, String> chatItem = new HashMap<String, String>();
          // input_date must contain a space; the part before it becomes date and the part after it
          // time, as a getCurrentDateTime value would split.
          String tmpDate = cursor.getString(9);
          String[] tmpStringArray = tmpDate.split(" ");
          String date = tmpStringArray[0];
          String time = tmpStringArray[1];

          chatItem.put("name", cursor.getString(4));
          chatItem.put("date", date);
          chatItem.put("time", time);

          // A null incoming_msg marks an outgoing row (message_type 0), whose text is taken from
          // the JSON in outgoing_msg; a JSON error or a msg_type other than 0 leaves the item
          // without a message key.
          if (cursor.isNull(5)) {
            chatItem.put("message_type", String.valueOf(0));
            String jsonStringMsg = cursor.getString(6);

            try {
              JSONObject tmpJson = new JSONObject(jsonStringMsg);

              if (tmpJson.getInt("msg_type") == 0) {
                String message = tmpJson.getString("outgoing_msg");
                chatItem.put("message", message);
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          } else {
            chatItem.put("message_type", String.valueOf(1));
            chatItem.put("message", cursor.getString(5));

            // Only incoming rows whose read column is exactly "0" are updated, row by row, while
            // the cursor is still open.
            if (cursor.getString(7).equals("0")) {
              // MARK AS READ
              String[] params = new String[]{
                  "1",
                  cursor.getString(0),
              };

              markDiscussionRead(params);
            }
          }

          chatList.add(chatItem);
        } while (cursor.moveToNext());
      }

      cursor.close();
    } catch (SQLiteException ex) {
      ex.printStackTrace();
    }

    return chatList;
  }

  /**
   * params order is id_session then sender_id; each returned row is immediately set to sent = 3,
   * so a second call does not return it again.
   */
  public ArrayList<HashMap<String, String>> getNewDiscussions(String[] params) {
    ArrayList<HashMap<String, String>> chatList = new ArrayList<HashMap<String, String>>();

    try {
      if (!this.database.isOpen()) {
        this.database = this.getWritableDatabase();
      }

      String query = "SELECT * FROM discussions WHERE id_session = ? AND sender_id = ? AND sent = 0";
      Cursor cursor = this.database.rawQuery(query, params);

      if (cursor.getCount() > 0) {
        cursor.moveToFirst();

        do {
          HashMap<String, String> chatItem = new HashMap<String, String>();

          for (int i = 0; i < cursor.getColumnCount(); i++) {
            String tmpKey = cursor.getColumnName(i);
            chatItem.put(tmpKey, cursor.getString(i));
          }

          String discussionId = chatItem.get("id");

          String[] paramsSent = new String[]{
              "3",
              discussionId
          };

          if (!this.database.isReadOnly()) {
            this.database.execSQL("UPDATE discussions SET sent = ? WHERE id = ?", paramsSent);
          }

          chatList.add(chatItem);
        } while (cursor.moveToNext());
      }

      cursor.close();
    } catch (SQLiteException ex) {
      ex.printStackTrace();
    }

    return chatList;
  }

  /**
   * Scales the longer side to 640 px, encodes as JPEG at quality 30, replaces any file with the
   * same name in the app files directory, and returns its path, or "" on an I/O error.
   */
  public String saveBitmapToPath(Bitmap bitmap, String filename) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    int maxSize = 640;
    int quality = 30;

    Bitmap tmpBitmap = this.scaleBitmap(bitmap, maxSize);
    tmpBitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);

    File file = new File(context.getFilesDir(), filename);

    if (file.exists()) {
      file.delete();
    }

    try {
      file.createNewFile();

      FileOutputStream fileStream = new FileOutputStream(file);
      fileStream.write(bytes.toByteArray());
      fileStream.close();

      return file.toString();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return "";
  }

  /**
   * Reads the whole file into memory, so file size is bounded by available heap.
   */
  public byte[] decryptFile(String path) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
    FileInputStream fis = new FileInputStream(path);

    String key = "DECRYPTION_KEY_PLACEHOLDER";
    byte[] bytes = key.getBytes("UTF-8");
    MessageDigest sha = MessageDigest.getInstance("SHA-1");
    bytes = sha.digest(bytes);
    // SHA-1 yields 20 bytes; keeping the first 16 gives an AES-128 key.
    bytes = Arrays.copyOf(bytes, 16);
    SecretKeySpec sks = new SecretKeySpec(bytes, "AES");
    // Only the algorithm name is given, so the provider's default mode and padding apply and the
    // data must have been encrypted with the same ones.
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.DECRYPT_MODE, sks);
    CipherInputStream cis = new CipherInputStream(fis, cipher);
    ByteArrayOutputStream bs = new ByteArrayOutputStream();
    byte[] d = new byte[8];
    int i;
    while ((i = cis.read(d)) != -1) {
      bs.write(d, 0, i);
    }

    byte[] decrypted = bs.toByteArray();
    cis.close();

    return decrypted;
  }

  /**
   * Only receivers registered through LocalBroadcastManager for the action "BROADCAST_LOGOUT"
   * receive this.
   */
  public void broadcastLogout() {
    Intent intent = new Intent("BROADCAST_LOGOUT");
    LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
  }

  /**
   * Same scaling, JPEG encoding and replacement as saveBitmapToPath, but returns the File, or null
   * on an I/O error.
   */
  public File saveBitmapToFile(Bitmap bitmap, String filename) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    int maxSize = 640;
    int quality = 30;

    Bitmap tmpBitmap = this.scaleBitmap(bitmap, maxSize);
    tmpBitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);

    File file = new File(context.getFilesDir(), filename);

    if (file.exists()) {
      file.delete();
    }

    try {
      file.createNewFile();

      FileOutputStream fileStream = new FileOutputStream(file);
      fileStream.write(bytes.toByteArray());
      fileStream.close();

      return file;
    } catch (IOException e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * nextInt(10) + 1 ranges over 1 to 10, five of which are even, so true and false are equally
   * likely.
   */
  public boolean randomBoolean() {
    Random random = new Random();
    int randomValue = random.nextInt(10) + 1;

    return (randomValue % 2 == 0);
  }

  /**
   * Each map becomes one JSON object with string values; jsonArrayToList performs the reverse.
   */
  public JSONArray listToJsonArray(ArrayList<HashMap<String, String>> list) throws JSONException {
    JSONArray dataArray = new JSONArray();

    for (int i = 0; i < list.size(); i++) {
      HashMap<String, String> row = list.get(i);
      JSONObject object = new JSONObject();

      for (Map.Entry<String, String> entry : row.entrySet()) {
        object.put(entry.getKey(), entry.getValue());
      }

      dataArray.put(object);
    }

    return dataArray;
  }

  /**
   * Appends to the given list rather than replacing it; on the first element that is not an
   * object, the loop stops, and rows added before it stay in the list.
   */
  public void jsonArrayToList(ArrayList<HashMap<String, String>> list, JSONArray array) {
    try {
      for (int i = 0; i < array.length(); i++) {
        HashMap<String, String> row = new HashMap<>();
        JSONObject object = array.getJSONObject(i);
        Iterator<String> keysItr = object.keys();

        while (keysItr.hasNext()) {
          String key = keysItr.next();
          // getString converts numbers and booleans to text, so every row value is a String, e.g.
          // 5 becomes "5".
          row.put(key, object.getString(key));
        }

        list.add(row);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * The annotation's type string is compared with the enum constant names; an annotation of any
   * other type yields an empty object.
   */
  public JSONObject annotToJson(BaseAnnot annot) throws JSONException {
    JSONObject output = new JSONObject();

    if (annot.getType().equals(BaseAnnotTool.AnnotToolType.HIGHLIGHT.name())) {
      AnnotHighlight highlight = (AnnotHighlight) annot;
      // The array is read as alpha, red, green, blue at indices 0 to 3.
      int[] argb = highlight.getARGB();
      RectF rect = highlight.getBBox();

      RectF[] rectfs = highlight.getRects();

      output.put("type", annot.getType());

      JSONObject tmpArgb = new JSONObject();
      tmpArgb.put("alpha", argb[0]);
      tmpArgb.put("red", argb[1]);
      tmpArgb.put("green", argb[2]);
      tmpArgb.put("blue", argb[3]);
      output.put("argb", tmpArgb);

      JSONObject tmpBbox = new JSONObject();
      tmpBbox.put("left", rect.left);
      tmpBbox.put("top", rect.top);
      tmpBbox.put("right", rect.right);
      tmpBbox.put("bottom", rect.bottom);
      output.put("bbox", tmpBbox);


      // The per-line rectangles go under "rectf" next to the overall "bbox".
      JSONArray outputRects = rectsToJson(rectfs);
      output.put("rectf", outputRects);
    } else if (annot.getType().equals(BaseAnnotTool.AnnotToolType.STRIKEOUT.name())) {
      AnnotStrikeout strikeout = (AnnotStrikeout) annot;
      int[] argb = strikeout.getARGB();
      RectF rect = strikeout.getBBox();

      RectF[] rectfs = strikeout.getRects();

      output.put("type", annot.getType());

      JSONObject tmpArgb = new JSONObject();
      tmpArgb.put("alpha", argb[0]);
      tmpArgb.put("red", argb[1]);
      tmpArgb.put("green", argb[2]);
      tmpArgb.put("blue", argb[3]);
      output.put("argb", tmpArgb);

      JSONObject tmpBbox = new JSONObject();
      tmpBbox.put("left", rect.left);
      tmpBbox.put("top", rect.top);
      tmpBbox.put("right", rect.right);
      tmpBbox.put("bottom", rect.bottom);
      output.put("bbox", tmpBbox);


      JSONArray outputRects = rectsToJson(rectfs);
      output.put("rectf", outputRects);
    } else if (annot.getType().equals(BaseAnnotTool.AnnotToolType.UNDERLINE.name())) {
      AnnotUnderline underline = (AnnotUnderline) annot;
      int[] argb = underline.getARGB();
      RectF rect = underline.getBBox();

      RectF[] rectfs = underline.getRects();

      output.put("type", annot.getType());

      JSONObject tmpArgb = new JSONObject();
      tmpArgb.put("alpha", argb[0]);
      tmpArgb.put("red", argb[1]);
      tmpArgb.put("green", argb[2]);
      tmpArgb.put("blue", argb[3]);
      output.put("argb", tmpArgb);

      JSONObject tmpBbox = new JSONObject();
      tmpBbox.put("left", rect.left);
      tmpBbox.put("top", rect.top);
      tmpBbox.put("right", rect.right);
      tmpBbox.put("bottom", rect.bottom);
      output.put("bbox", tmpBbox);


      JSONArray outputRects = rectsToJson(rectfs);
      output.put("rectf", outputRects);
    } else if (annot.getType().equals(BaseAnnotTool.AnnotToolType.NOTE.name())) {
      AnnotNote note = (AnnotNote) annot;

      output.put("type", annot.getType());
      output.put("title", note.getTitle());
      output.put("content", note.getContents());

      RectF bbox = note.getBBox();
      JSONObject tmpBbox = new JSONObject();
      tmpBbox.put("left", bbox.left);
      tmpBbox.put("top", bbox.top);
      tmpBbox.put("right", bbox.right);
      tmpBbox.put("bottom", bbox.bottom);
      output.put("bbox", tmpBbox);

      JSONObject tmpPoint = new JSONObject();

      PointF point = note.getPos();

      tmpPoint.put("x", point.x);
      tmpPoint.put("y", point.y);
      output.put("point", tmpPoint);
    } else if (annot.getType().equals(BaseAnnotTool.AnnotToolType.INK.name())) {
      AnnotInk ink = (AnnotInk) annot;

      output.put("type", annot.getType());

      RectF bbox = ink.getBBox();
      JSONObject tmpBbox = new JSONObject();
      tmpBbox.put("left", bbox.left);
      tmpBbox.put("top", bbox.top);
      tmpBbox.put("right", bbox.right);
      tmpBbox.put("bottom", bbox.bottom);
      output.put("bbox", tmpBbox);

      // Each inner list is one stroke; it becomes an array of {x, y} objects inside "gestures",
      // keeping stroke and point order.
      ArrayList<ArrayList<PointF>> tmpPointContainer = ink.getPointContainer();

      JSONArray containerArray = new JSONArray();

      for (int i = 0; i < tmpPointContainer.size(); i++) {
        ArrayList<PointF> pointList = tmpPointContainer.get(i);
        JSONArray pointListArray = new JSONArray();

        for (int j = 0; j < pointList.size(); j++) {
          PointF tmpPoint = pointList.get(j);
          JSONObject pointObject = new JSONObject();

          pointObject.put("x", tmpPoint.x);
          pointObject.put("y", tmpPoint.y);

          pointListArray.put(pointObject);
        }

        containerArray.put(pointListArray);
      }

      output.put("gestures", containerArray);
    }

    return output;
  }

  /**
   * A new Handler on the main looper is made per call; the action runs later, never inline, even
   * when called from the main thread.
   */
  public void runOnMainThread(Runnable action) {
    new Handler(Looper.getMainLooper()).post(action);
  }

  /**
   * Serialises the object with a UTF-8 JSON content type for use with postBody.
   */
  public RequestBody buildJsonRequestBody(JSONObject object) {
    MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
    return RequestBody.create(object.toString(), mediaType);
  }

  /**
   * HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
   */
  public void hideKeyboard(EditText editText) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  }

  /**
   * Defaults to true while the key has never been written.
   */
  public boolean isFirstRun() {
    return this.prefs.getBoolean(firstRunKey, true);
  }

  public static String uuidKey = "UUID";

  public static String osKey = "OS";

  public static String tokenKey = "KEY";

  public static String userIdKey = "USERID";

  public static String profileUrlKey = "URL_PROFILE";

  public static String userLevelKey = "USERLEVEL";

  public static String typeKey = "TYPE";

  public static String fullNameKey = "FULLNAME";

  public static String usernameKey = "USERNAME";

  public static String idCardFile = "id-card.jpg";

  public static String maxContentKey = "MAXCONTENT";

  public static String maxDayKey = "MAXDAY";

  public static String firstRunKey = "IS_FIRSTRUN";

  public static String occupationsKey = "OCCUPATIONS";

  public static String identitiesKey = "IDENTITIES";

  public static String versionCodeKey = "VERSIONCODE";

  /**
   * Used both as a header name and as a preference key that clearSession removes.
   */
  public static String clientIdKey = "CLIENTID";

  public static String emailKey = "EMAIL";

  /**
   * Requires at least one letter and one digit, only ASCII letters and digits, and length 8 or
   * more: "abc12345" matches, "abcdefgh" and "abc1234!" do not.
   */
  public static String passwordPattern = "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{8,}$";

  public static String profileCompleteKey = "IS_PROFILE_COMPLETE";

  /**
   * Returns null for a null string and "" when n is zero or negative.
   */
  public static String repeatString(String s, int n) {
    if (s == null) {
      return null;
    }

    final StringBuilder sb = new StringBuilder();

    for (int i = 0; i < n; i++) {
      sb.append(s);
    }

    return sb.toString();
  }

  /**
   * The pairs are visited largest first, taking as many copies of each as fit, and the remainder
   * moves to the next. Example 1994: M, remainder 994; CM, 94; XC, 4; IV, giving MCMXCIV. Zero or
   * negative input returns "".
   */
  public static String toRoman(int input) {
    LinkedHashMap<String, Integer> roman_numerals = new LinkedHashMap<String, Integer>();
    roman_numerals.put("M", 1000);
    roman_numerals.put("CM", 900);
    roman_numerals.put("D", 500);
    roman_numerals.put("CD", 400);
    roman_numerals.put("C", 100);
    roman_numerals.put("XC", 90);
    roman_numerals.put("L", 50);
    roman_numerals.put("XL", 40);
    roman_numerals.put("X", 10);
    roman_numerals.put("IX", 9);
    roman_numerals.put("V", 5);
    roman_numerals.put("IV", 4);
    roman_numerals.put("I", 1);

    String res = "";

    for (Map.Entry<String, Integer> entry : roman_numerals.entrySet()) {
      int matches = input / entry.getValue();
      res += repeatString(entry.getKey(), matches);
      input = input % entry.getValue();
    }

    return res;
  }

  public String getCurrentDateTime() {
    Calendar c = Calendar.getInstance();
    Date dt = c.getTime();

    // The month abbreviation follows the device's default locale, and the single space separates
    // the date from the time.
    SimpleDateFormat toPreviewSdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm");

    return toPreviewSdf.format(dt);
  }

  /**
   * Matches by plain string suffix and ignores the directory argument.
   */
  public class ExtensionFilter implements FilenameFilter {
    public String suffix;

    public ExtensionFilter(String suffix) {
      this.suffix = suffix;
    }

    @Override
    public boolean accept(File dir, String name) {
      return (name.endsWith(suffix));
    }
  }
}
