/*
 * Checks the server for a newer version of one downloadable data set, downloads and unpacks its
 * zip into a folder for that set under the app's private filesdir, and loads the unpacked doc.json
 * into the local route and station databases. execute takes a version path and a version key; the
 * key names the stored version in MyPrefsFile and, through downloadZip, the target folder.
 * doInBackground does the version check and download, and onPostExecute calls loadData with the
 * unzipPath that downloadZip set, so the two steps share state through that field. The context is
 * a static field shared by all instances.
 */
package com.jaltatia.ecobici.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.jaltatia.ecobici.storage.RouteRepository;
import com.jaltatia.ecobici.storage.StationRepository;
import com.jaltatia.ecobici.util.EndpointConfig;
import com.jaltatia.ecobici.util.FormatUtils;
import com.jaltatia.ecobici.util.HttpDataFetcher;
import com.jaltatia.ecobici.util.TokenStore;
import com.jaltatia.ecobici.util.ZipUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZipDownloadTask extends AsyncTask<String, String, Void> {

    private EndpointConfig endpointConfig;
    /**
     * Set by downloadZip and read by loadAfterDownload; it stays empty when no download was
     * attempted, which makes loadData skip.
     */
    private String unzipPath = "";
    private static Context context;

    public ZipDownloadTask(Context context) {
        ZipDownloadTask.context = context;
        endpointConfig = new EndpointConfig(context);
    }

    /**
     * Only v_pubtrans, v_cacs and v_bikelane set a folder; any other type keeps the previous
     * unzipPath. doc.zip is written into the folder, unpacked in place and removed, and true is
     * returned only once downloadFile and the unzip call have both returned.
     */
    private boolean downloadZip(String versionPath, String type) {
        Log.d("TaskDownloadFile", "startZIPDownload");
        try {
            URL url = new URL(versionPath);
            // Each data set is unpacked into its own folder
            if (type.equals("v_pubtrans")) {
                unzipPath = "/unzipped/ptrans";
            } else if (type.equals("v_cacs")) {
                unzipPath = "/unzipped/cacs";
            } else if (type.equals("v_bikelane")) {
                unzipPath = "/unzipped/bikelane";
            }
            File path = new File(context.getDir("filesdir", Context.MODE_PRIVATE) + unzipPath + "/files/");

            if (path.exists()) {
                path.delete();
            }

            // mkdirs on the files subfolder also creates the set folder that downloadFile writes
            // doc.zip into.
            path.mkdirs();

            if (downloadFile(String.valueOf(url), unzipPath)) {
                ZipUtils.unzip(context.getDir("filesdir", Context.MODE_PRIVATE) + unzipPath + "/doc.zip",
                        context.getDir("filesdir", Context.MODE_PRIVATE) + unzipPath);

                File zip = new File(context.getDir("filesdir", Context.MODE_PRIVATE) + unzipPath + "/doc.zip");
                if (zip.exists()) {
                    zip.delete();
                }
                return true;
            }

        } catch (Exception e) {
            Log.e("DownloadFileAsync", e.toString());
        }
        return false;
    }

    @Override
    protected Void doInBackground(String... params) {
        Log.d("TaskDownloadFile", "doInBackground");
        try {
            // Expects a version path and a version key, such as v_bikelane; fewer arguments throw
            // and are logged by the catch below.
            String versionPath = params[0];
            String versionKey = params[1];
            Log.d("TaskDownloadFile", "versionName " + versionKey);

            String token_url = endpointConfig.buildTokenUrl();
            String token = TokenStore.getAccessToken(context, token_url);
            // The token is appended directly after the version path.
            String versionUrl = endpointConfig.getHost() + versionPath + token;

            String newVersion = null;
            String lastVersion = null;

            HttpDataFetcher fetcher = new HttpDataFetcher();
            String content = fetcher.download(versionUrl);
            JSONObject jsonObject = new JSONObject(content);
            SharedPreferences sharedpreferences = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            String path;

            if (versionKey.equals("v_bikelane")) {
                // Bike lanes always use the path1x entry; other sets use the entry that
                // FormatUtils picks for this screen.
                path = jsonObject.getString("path1x");
            } else {
                path = jsonObject.getString(FormatUtils.getScreenPath(context));
            }

            newVersion = jsonObject.getString("version");
            lastVersion = sharedpreferences.getString(versionKey, "");

            Log.d("TaskDownloadFile", "newVersion" + newVersion);
            Log.d("TaskDownloadFile", "currentVersion" + lastVersion);
            Log.d("TaskDownloadFile", "versionName " + versionKey);
            // Versions compare as integers: stored "3" against server "4" downloads, stored "4"
            // against server "4" skips, and an empty stored value always downloads. A non-numeric
            // version throws NumberFormatException, which the outer catch logs.
            if (lastVersion.equals("") || Integer.parseInt(newVersion) > Integer.parseInt(lastVersion)) {
                // The version is stored only after the download and unpacking went through, so a
                // failed download is retried on the next check.
                if (downloadZip(endpointConfig.getHost() + "/" + path, versionKey)) {
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString(versionKey, newVersion);
                    editor.apply();
                }
                Log.i("TaskDownloadFile", "Final download File");
            }
            Log.d("Download file zip", "Zip load");
        } catch (Exception e) {
            Log.e("getURLs", e.toString());
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void result) {
        // If downloadZip picked a folder but the download failed, loadData reads whatever doc.json
        // that folder already holds, or logs the IOException if there is none.
        loadAfterDownload(result);
    }


    /**
     * Reads doc.json from the given folder, and readLine drops the line breaks, which the JSON
     * parser does not need. Each of the four arrays is optional and handled on its own.
     */
    public void loadData(String path) {
        Log.d("TaskDownloadFile", "loadData");
        try {

            if (!"".equals(path)) {
                FileInputStream stream = new FileInputStream(
                        new File(context.getDir("filesdir", Context.MODE_PRIVATE) + path + "/doc.json"));
                InputStreamReader reader = new InputStreamReader(stream);
                BufferedReader buffer = new BufferedReader(reader);
                String line;
                StringBuilder builder = new StringBuilder();
                while ((line = buffer.readLine()) != null) {
                    builder.append(line);
                }
                buffer.close();
                JSONObject jsonObject = new JSONObject(builder.toString());
                JSONArray jSONArrayStations = null;
                JSONArray jSONArrayLines = null;
                JSONArray jSONArrayBLanes = null;
                JSONArray jSONArrayCacs = null;
                if (jsonObject.has("stations")) {
                    jSONArrayStations = jsonObject.getJSONArray("stations");
                }

                if (jsonObject.has("lines")) {
                    jSONArrayLines = jsonObject.getJSONArray("lines");
                }
                if (jsonObject.has("cacs")) {
                    jSONArrayCacs = jsonObject.getJSONArray("cacs");
                }
                if (jsonObject.has("ciclovias")) {
                    jSONArrayBLanes = jsonObject.getJSONArray("ciclovias");
                }

                if (jSONArrayStations != null) {
                    Log.d("TaskDownloadFile", "Before jSONArrayStations");
                    RouteRepository repo = new RouteRepository(context);
                    // Stations, lines and bike lanes are replaced by type: old rows of that type
                    // are deleted before the new ones are added.
                    repo.deleteByType("STATION");
                    repo.addPublicTransport(jSONArrayStations, "STATION");
                    repo.close();
                    Log.d("TaskDownloadFile", "after jSONArrayStations");
                }
                if (jSONArrayLines != null) {
                    Log.d("TaskDownloadFile", "Before jSONArrayLines");
                    RouteRepository repo = new RouteRepository(context);
                    repo.deleteByType("LINE");
                    repo.addRoutes(jSONArrayLines, "LINE");
                    repo.close();
                    Log.d("TaskDownloadFile", "after jSONArrayLines");
                }
                if (jSONArrayBLanes != null) {
                    Log.d("TaskDownloadFile", "Before jSONArrayBLanes");
                    RouteRepository repo = new RouteRepository(context);
                    repo.deleteByType("BIKELANE");
                    repo.addRoutes(jSONArrayBLanes, "BIKELANE");
                    repo.close();
                    Log.d("TaskDownloadFile", "after jSONArrayBLanes");
                }
                if (jSONArrayCacs != null) {
                    Log.d("TaskDownloadFile", "Before jSONArrayCacs");
                    StationRepository stationRepository = new StationRepository(context);
                    // The cacs entries are saved without a delete beforehand.
                    stationRepository.saveStations(jSONArrayCacs);
                    stationRepository.close();
                    Log.d("TaskDownloadFile", "after jSONArrayCacs");
                }
            }

            Log.d("TaskDownloadFile", "END loadData");
        } catch (IOException ex) {
            Log.e("loadData", "IOException", ex);
        } catch (JSONException ex) {
            Log.e("loadData", "JSONException", ex);
        } catch (Exception ex) {
            Log.e("loadData", "Error parsing JSON", ex);
        }
    }

    protected void loadAfterDownload(Void result) {
        loadData(unzipPath);
    }

    /**
     * Streams the URL into doc.zip under filePath, replacing any old file, with a 10 s connect
     * timeout, a 5 s read timeout and a 5 KB buffer. Returns true after the whole body is copied,
     * and false on any exception.
     */
    public boolean downloadFile(String fileURL, String filePath) {
        try {
            Log.d("TaskDownloadFile", "downloadFile");
            URLConnection conn;
            InputStream is;
            conn = new URL(fileURL).openConnection();
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(10000);
            is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is, 5 * 1024);

            File zipFile = new File(context.getDir("filesdir", Context.MODE_PRIVATE) + filePath + "/doc.zip");

            if (zipFile.exists()) {
                zipFile.delete();
            }
            zipFile.createNewFile();

            FileOutputStream fos = new FileOutputStream(zipFile);
            byte[] buf = new byte[5 * 1024];
            int len = 0;
            while ((len = bis.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }

            fos.flush();
            fos.close();
            bis.close();

            return true;
        } catch (Exception ex) {
            Log.e("downloadFile", "Error downloading file", ex);
        }
        return false;
    }
}
