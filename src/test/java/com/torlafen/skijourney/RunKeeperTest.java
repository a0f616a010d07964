/*
 * Tests the RunKeeper import from end to end against a local HTTP server. The history menu opens
 * the connect screen, and setting that screen up sends the browser to an authorize URL. The test
 * follows that URL itself to get the redirect carrying the code, and hands the redirect back to
 * the connect screen. It then polls the main looper until the screen finishes, and checks the
 * toast and the journeys stored. Each test gets its own server, started before it and stopped
 * after it.
 */
package com.torlafen.skijourney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.torlafen.skijourney.localserver.LocalServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Import from RunKeeper, against the local server's RunKeeper part and its data files. */
@RunWith(RobolectricTestRunner.class)
public class RunKeeperTest {

    /**
     * These paths are what the imported journeys keep as RunKeeperID: both skiing ones must be
     * stored and the running one must not.
     */
    private static final String SKI_1 = "/fitnessActivities/1001";
    private static final String SKI_2 = "/fitnessActivities/1002";
    private static final String RUNNING = "/fitnessActivities/1003";

    private HttpServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // signIn opens the app's authorize URL over HTTP and expects this server to answer it, so
        // that URL and this port must agree.
        server = LocalServer.start(LocalServer.PORT, new File("stubs/data"));
    }

    @After
    public void stopServer() {
        // A zero delay closes the server at once, freeing the fixed port for the next test's
        // startServer.
        server.stop(0);
    }

    /** From the history menu: sign in, the skiing activities become journeys once, the running one is skipped. */
    @Test
    public void importsNewSkiingActivitiesAsJourneys() throws Exception {
        // The area is stored before the import, and every imported journey's SkiAreaID is checked
        // against it below.
        SkiArea area = TestSupport.area("Mont Test");
        TestSupport.store(context, area);

        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        menu.findViewById(R.id.btnHistory).performClick();
        JourneyHistoryActivity history = Robolectric.buildActivity(JourneyHistoryActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        // Calling the handler directly stands in for a user picking the import item from the
        // options menu.
        history.onOptionsItemSelected(new RoboMenuItem(R.id.import_from_runkeeper));
        Intent connect = shadowOf(history).getNextStartedActivity();
        assertEquals(ConnectToRunKeeperActivity.class.getName(), connect.getComponent().getClassName());

        // The controller is kept so the redirect can later reach this same instance through
        // newIntent.
        ActivityController<ConnectToRunKeeperActivity> controller =
                Robolectric.buildActivity(ConnectToRunKeeperActivity.class, connect).setup();
        // Setup alone starts the sign-in: the next started activity is a view of the authorize
        // URL.
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri authorize = browser.getData();
        assertTrue(authorize.toString().startsWith(context.getString(R.string.runkeeper_authorize_url)));
        // An authorization-code request; signIn later checks that the server's redirect goes back
        // to this same scheme and host.
        assertEquals("code", authorize.getQueryParameter("response_type"));
        assertEquals("skijourney://runkeeper", authorize.getQueryParameter("redirect_uri"));
        assertEquals(context.getString(R.string.runkeeper_client_id), authorize.getQueryParameter("client_id"));

        // The browser signs in and is sent back: Android hands the redirect to the singleTask activity.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, signIn(authorize)));
        // Two skiing activities are imported, so the toast must report 2 and the history screen
        // must open next.
        Intent next = awaitImport(controller.get(), 2);
        assertEquals(JourneyHistoryActivity.class.getName(), next.getComponent().getClassName());

        SkiJourneyDataSource data = new SkiJourneyDataSource(context);
        data.open();
        List<Journey> journeys = journeys(data);
        assertEquals(2, journeys.size());
        // Newest first: the February day, then the January one.
        assertEquals(SKI_2, journeys.get(0).RunKeeperID);
        assertEquals(SKI_1, journeys.get(1).RunKeeperID);
        for (Journey journey : journeys) {
            assertEquals(area.ID, journey.SkiAreaID);
            assertEquals("Mont Test", journey.Titre);
            assertEquals(30, journey.Tracks.size());
            // The descent, then the lift climb, each matched in the area.
            assertEquals(2, journey.Segments.size());
            assertEquals(0, journey.Segments.get(0).Direction);
            assertEquals(1, journey.Segments.get(1).Direction);
            // Lifts.get(1) is the summit chair added by TestSupport.area, and the climb must be
            // matched to it by ID.
            assertEquals(area.Lifts.get(1).ID, journey.Segments.get(1).RunOrLiftId);
            assertEquals(journey.Tracks.get(0).Time, journey.StartTime);
            // The 30 points span 430000 ms, and the journey's start time is its first point's
            // time.
            assertEquals(journey.StartTime + 430000, journey.Tracks.get(29).Time);
        }
        // The store records which activity paths were imported, and the running activity is never
        // recorded.
        assertTrue(data.isRunKeeperActivityPresent(SKI_1));
        assertFalse(data.isRunKeeperActivityPresent(RUNNING));

        // A second sign-in (the activity started anew by the redirect) finds nothing new.
        ConnectToRunKeeperActivity again = Robolectric.buildActivity(ConnectToRunKeeperActivity.class,
                new Intent(Intent.ACTION_VIEW, signIn(authorize))).setup().get();
        // The toast must report 0, and the count below shows that already imported activities are
        // not added again.
        awaitImport(again, 0);
        assertEquals(2, data.getAllJourneyStubs().size());
        data.close();
    }

    /** A code the sign-in did not give is refused: nothing is imported, and the screen says so. */
    @Test
    public void wrongCodeImportsNothing() {
        // The code comes straight in the launch intent without any sign-in, so no sign-in ever
        // handed it out.
        ConnectToRunKeeperActivity activity = Robolectric.buildActivity(ConnectToRunKeeperActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("skijourney://runkeeper?code=not-issued"))).setup().get();
        // The screen ends itself once the attempt is over, so isFinishing is the point at which
        // the toast can be checked.
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(context.getString(R.string.runkeeper_refused), ShadowToast.getTextOfLatestToast());
        // Null means no screen was opened, unlike the success path, which opens the history.
        assertNull(shadowOf(activity).getNextStartedActivity());
        SkiJourneyDataSource data = new SkiJourneyDataSource(context);
        data.open();
        assertEquals(0, data.getAllJourneyStubs().size());
        data.close();
    }

    /** What the browser does with the authorize URL: the sign-in's redirect, with its code. */
    private static Uri signIn(Uri authorize) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(authorize.toString()).openConnection();
        // Redirects are not followed, so the 302 itself is seen and its Location, which holds the
        // code, can be read.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        Uri redirect = Uri.parse(connection.getHeaderField("Location"));
        connection.disconnect();
        // Only the scheme and host are compared with the redirect_uri sent; the query carrying the
        // code is passed on unchecked.
        assertEquals("skijourney://runkeeper", redirect.getScheme() + "://" + redirect.getHost());
        return redirect;
    }

    /** Waits for the import to end; checks the count it tells and returns the screen it opens. */
    private Intent awaitImport(ConnectToRunKeeperActivity activity, int imported) {
        TestSupport.waitFor(activity::isFinishing);
        // The expected text is the imported-count format filled with the expected number, so a
        // wrong count fails here showing both texts.
        assertEquals(String.format(context.getString(R.string.runkeeper_imported), imported),
                ShadowToast.getTextOfLatestToast());
        // The result is null if the screen finished without opening another one.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Each stub is reloaded in full with getJourney, keeping the order of getAllJourneyStubs,
     * which the test expects to be newest first.
     */
    private static List<Journey> journeys(SkiJourneyDataSource data) {
        List<Journey> journeys = new ArrayList<Journey>();
        for (Journey stub : data.getAllJourneyStubs()) {
            journeys.add(data.getJourney(stub.ID));
        }
        return journeys;
    }
}
