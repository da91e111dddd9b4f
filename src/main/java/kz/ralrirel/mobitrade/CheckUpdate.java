/*
 * Checks a fixed server for application updates. checkFromServer hands the APK URL to a
 * DownloadFileFromURL task and then logs the names of the app's private files under the tag "ver".
 * checkFromServerInternal fetches a JSON info document and stores its "ver" and "name" fields as
 * the system parameters upd_ver and upd_name.
 */
package kz.ralrirel.mobitrade;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class CheckUpdate {

    public void checkFromServer(Context cont){
        new DownloadFileFromURL().execute("https://updates.example/update/MobiTRADE.apk");
        Log.d("ver", java.util.Arrays.toString(cont.fileList()));
        }

    // сохраняет версию и имя обновления с сервера, всегда возвращает false
    private boolean checkFromServerInternal(Context cont) {
        HttpURLConnection urlConnection = null;
        try {
            URL destinationUrl = new URL("https://updates.example/update/info.json");
            urlConnection = (HttpURLConnection) destinationUrl.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
            urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
            //set the updated Header with content type
            urlConnection.setRequestProperty("Content-Type", "application/json");
            //Class to capture the response from the server
            InputStream in = urlConnection.getInputStream();
            // The "\\A" delimiter reads the whole response as one token, and an empty body gives
            // "".
            Scanner sc = new Scanner(in).useDelimiter("\\A");
            String result = sc.hasNext() ? sc.next() : "";

            // Invalid JSON, or a missing or mistyped field, throws into the catch below. If "ver"
            // is read but "name" is missing, upd_ver is already stored and upd_name is left as it
            // was.
            JSONObject jObj = new JSONObject(result);

            new MTUtils().setSystemParameter(cont, "upd_ver", jObj.getInt("ver"));
            new MTUtils().setSystemParameter(cont, "upd_name", jObj.getString("name"));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return false;
    }


}
