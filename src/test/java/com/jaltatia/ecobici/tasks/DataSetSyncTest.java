/*
 * Runs ZipDownloadTask against the BikeShareServer stub to check the versioned data sets. Each run
 * compares the version stored under a preference key with the server's. On a newer version it
 * downloads a zip, unpacks it under the app's filesdir, stores the version and loads the contents
 * into the station and transit repositories. download blocks until each task finishes, so runs
 * happen strictly one after another, and cacsLoaded counts loadCacs broadcasts to show when the
 * CAC set was loaded.
 */
package com.jaltatia.ecobici.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.jaltatia.ecobici.model.Transit;
import com.jaltatia.ecobici.storage.RouteRepository;
import com.jaltatia.ecobici.storage.StationRepository;
import com.jaltatia.ecobici.util.EndpointConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.BikeShareServer;

@RunWith(RobolectricTestRunner.class)
public class DataSetSyncTest {
    private Context app;
    private SharedPreferences prefs;
    /**
     * Incremented by the receiver on the main looper, and read only after waitFor has idled that
     * looper.
     */
    private int cacsLoaded;

    @Before
    public void setUp() throws Exception {
        // Reuses StationSyncTest's starter, and tearDown stops the server after every test.
        StationSyncTest.startServer();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cacsLoaded++;
            }
        }, new IntentFilter("loadCacs"));
    }

    @After
    public void tearDown() {
        BikeShareServer.stop();
    }

    private void download(String path, String key) throws Exception {
        final ZipDownloadTask task = new ZipDownloadTask(app);
        task.execute(path, key);
        // waitFor idles the main looper between polls, so the task's main-thread completion work
        // and any broadcast run before the status reads FINISHED.
        StationSyncTest.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    private File dir(String set) {
        // The tests find unpacked files under this path, using the set names cacs, ptrans and
        // bikelane.
        return new File(app.getDir("filesdir", Context.MODE_PRIVATE), "unzipped/" + set);
    }

    @Test
    public void newerDataSetsAreDownloadedUnpackedAndLoaded() throws Exception {
        EndpointConfig config = new EndpointConfig(app);
        // A stored 2 is below the server's cacs version of 3 asserted later, so cacs downloads.
        // v_pubtrans and v_bikelane are absent and download from scratch.
        prefs.edit().putString("v_cacs", "2").commit();
        download(config.getCacsPath(), "v_cacs");
        download(config.getPublicTransportPath(), "v_pubtrans");
        // A failed zip download keeps no version, so the next check downloads again.
        BikeShareServer.failNext("/files/bikeLane/v2/doc@1x.zip", 1);
        download(config.getBikeLanePath(), "v_bikelane");
        assertEquals("", prefs.getString("v_bikelane", ""));
        // The retry meets no failure and stores bike lane version 2.
        download(config.getBikeLanePath(), "v_bikelane");

        assertEquals("3", prefs.getString("v_cacs", ""));
        assertEquals("5", prefs.getString("v_pubtrans", ""));
        assertEquals("2", prefs.getString("v_bikelane", ""));
        assertTrue(new File(dir("cacs"), "cac.png").length() > 0);
        assertTrue(new File(dir("ptrans"), "metro.png").length() > 0);
        assertFalse("zip removed after unpacking", new File(dir("cacs"), "doc.zip").exists());

        // Two CAC stations and a single loadCacs broadcast, from the one cacs load.
        assertEquals(2, new StationRepository(app).getStations().size());
        assertEquals(1, cacsLoaded);
        RouteRepository routes = new RouteRepository(app);
        assertEquals(3, routes.getByType("STATION").size());
        List<Transit> lines = routes.getByType("LINE");
        assertEquals(2, lines.size());
        assertFalse(lines.get(0).getPath().isEmpty());
        assertEquals(2, routes.getByType("BIKELANE").size());
        routes.close();

        // Newer versions again replace each stored set instead of adding to it.
        prefs.edit().putString("v_cacs", "2").putString("v_pubtrans", "4").putString("v_bikelane", "1").commit();
        download(config.getCacsPath(), "v_cacs");
        download(config.getPublicTransportPath(), "v_pubtrans");
        download(config.getBikeLanePath(), "v_bikelane");
        assertEquals(2, new StationRepository(app).getStations().size());
        routes = new RouteRepository(app);
        assertEquals(3, routes.getByType("STATION").size());
        assertEquals(2, routes.getByType("LINE").size());
        assertEquals(2, routes.getByType("BIKELANE").size());
        routes.close();
    }

    @Test
    public void versionsCompareAsNumbersAndBadOnesDownloadNothing() throws Exception {
        EndpointConfig config = new EndpointConfig(app);
        // 10 against the server's 3 must compare as numbers to skip the download; as text, "10"
        // sorts before "3". "five" is no number, and it also downloads nothing.
        prefs.edit().putString("v_cacs", "10").putString("v_pubtrans", "five").commit();
        download(config.getCacsPath(), "v_cacs");
        download(config.getPublicTransportPath(), "v_pubtrans");

        assertEquals("10", prefs.getString("v_cacs", ""));
        assertEquals("five", prefs.getString("v_pubtrans", ""));
        // No unpack directory appears and the repository stays empty.
        assertFalse(dir("cacs").exists());
        assertFalse(dir("ptrans").exists());
        assertEquals(0, new StationRepository(app).getStations().size());
        assertEquals(0, cacsLoaded);
    }

    @Test
    public void serverDownOrMissingKeysLoadOnlyWhatIsThere() throws Exception {
        // 100 failures cover every request in this step, so v_bikelane stays empty.
        BikeShareServer.failNext("*", 100);
        download(new EndpointConfig(app).getBikeLanePath(), "v_bikelane");
        assertEquals("", prefs.getString("v_bikelane", ""));

        // The unpacked JSON is written by hand so that loadData is tested on its own, without a
        // download.
        File dir = dir("bikelane");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "doc.json"));
        // Rows under ciclovias become BIKELANE rows. The path is missing, so it reads back empty,
        // and the other key adds no STATION rows.
        out.write("{\"ciclovias\":[{\"name\":\"Lane\",\"color\":\"#000000\"}],\"other\":[]}".getBytes("UTF-8"));
        out.close();
        // The path is given relative to the filesdir directory, with a leading slash, and points
        // at the directory written above.
        new ZipDownloadTask(app).loadData("/unzipped/bikelane");
        RouteRepository routes = new RouteRepository(app);
        assertEquals(1, routes.getByType("BIKELANE").size());
        assertEquals("", routes.getByType("BIKELANE").get(0).getPath());
        assertEquals(0, routes.getByType("STATION").size());
        routes.close();
        assertEquals(0, cacsLoaded);
    }
}
