/*
 * Robolectric tests drive AcquirePermissionsActivity as it relays a consent request to
 * OnemoneyLoginActivity and turns that screen's result into an Intent for the ResponseData
 * callbacks. start installs a recording callback in the static responseData field, builds and sets
 * up the activity, and returns the intent it launched for a result. finish feeds a result code and
 * data back to that launch and returns whichever outcome was recorded. Outcomes are checked
 * through four string extras: action type, status, message and code.
 */
package com.sdk.pirimid_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.onemoney.android.commonsdk.activity.OnemoneyLoginActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AcquirePermissionsActivityTest {

    /**
     * Each field holds the last intent its callback received and keeps it between finish calls in
     * one test, so finish returns success once any earlier call in that test succeeded.
     */
    private Intent success;
    private Intent failure;
    private AcquirePermissionsActivity activity;
    private ActivityController<AcquirePermissionsActivity> controller;

    private Intent start(Intent request) {
        // responseData is static, so the recorder must be assigned before the activity is built;
        // setup runs the activity through to resumed, and only then is the login request read
        // back.
        AcquirePermissionsActivity.responseData = new ResponseData() {
            @Override
            public void onSuccess(Intent intent) {
                success = intent;
            }

            @Override
            public void onFailure(Intent intent) {
                failure = intent;
            }
        };
        controller = Robolectric.buildActivity(AcquirePermissionsActivity.class, request).setup();
        activity = controller.get();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private Intent finish(int resultCode, Intent data) {
        // Each call builds a fresh activity from an empty request, so one test can call finish
        // several times.
        Intent started = start(new Intent());
        shadowOf(activity).receiveResult(started, resultCode, data);
        // Any result, success or failure, must end the activity.
        assertTrue(activity.isFinishing());
        return success != null ? success : failure;
    }

    /**
     * A null expected value matches an absent extra.
     */
    private static void assertOutcome(Intent outcome, String action, String status, String message, String code) {
        assertEquals(action, outcome.getStringExtra("consent_action_type"));
        assertEquals(status, outcome.getStringExtra("consent_status"));
        assertEquals(message, outcome.getStringExtra("MESSAGE"));
        assertEquals(code, outcome.getStringExtra("CODE"));
    }

    private static Intent with(String key) {
        return new Intent().putExtra(key, "value");
    }

    @Test
    public void relaysTheRequestToTheLoginActivity() {
        ArrayList<String> fips = new ArrayList<>(Arrays.asList("fip-1", "fip-2"));
        ArrayList<String> types = new ArrayList<>(Arrays.asList("DEPOSIT", "TERM_DEPOSIT"));
        Intent started = start(new Intent()
                .putExtra("ORGANISATION_ID", "org").putExtra("CLIENT_ID", "client")
                .putExtra("CLIENT_SECRET", "secret").putExtra("BASE_URL", "https://consent.test/")
                .putExtra("consent_id", "handle").putExtra("party_identifier", "9999999999")
                .putStringArrayListExtra("fipId", fips).putStringArrayListExtra("FI-TYPES", types));

        assertEquals(OnemoneyLoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("handle", started.getStringExtra("CONSENT_HANDLE"));
        assertEquals("9999999999", started.getStringExtra("MOBILE_NUMBER"));
        assertEquals("client", started.getStringExtra("ENV_CLIENTID"));
        assertEquals("secret", started.getStringExtra("ENV_CLIENTSECRET"));
        assertEquals("org", started.getStringExtra("ENV_ORGANISATION"));
        assertEquals("https://consent.test/", started.getStringExtra("ENV_BASEURL"));
        assertEquals(fips, started.getStringArrayListExtra("FIP_IDS"));
        assertEquals(types, started.getStringArrayListExtra("FI-TYPES"));
        // These extras are set by the relay whatever the request holds: multi bank, English only,
        // multi account, view more and a redirection delay of 3.
        assertTrue(started.getBooleanExtra("MULTI_BANK", false));
        assertEquals("ENGLISH", started.getStringExtra("APP_LANGUAGE"));
        assertEquals(false, started.getBooleanExtra("MULTI_LANGUAGE", true));
        assertTrue(started.getBooleanExtra("MULTI_ACCOUNT", false));
        assertTrue(started.getBooleanExtra("CONSENT_VIEWMORE", false));
        assertEquals(3, started.getIntExtra("REDIRECTION_DELAY", 0));
    }

    @Test
    public void recreatedActivityWaitsForTheFlowAlreadyStarted() {
        Intent started = start(new Intent());
        // The recreated activity must not relaunch the flow; the result of the launch made before
        // recreation must still reach the callback.
        activity = controller.recreate().get();

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertOutcome(failure, "INTERRUPTED", "INTERRUPTED", "Flow interrupted.", "503");
    }

    @Test
    public void missingFipIdsAndTypesBecomeEmptyLists() {
        Intent started = start(new Intent());

        assertEquals(new ArrayList<String>(), started.getStringArrayListExtra("FIP_IDS"));
        assertEquals(new ArrayList<String>(), started.getStringArrayListExtra("FI-TYPES"));
    }

    @Test
    public void returnedActionTypeIsKeptAndReportedAsSuccess() {
        // back_pressed is ignored once consent_action_type is returned, and other extras such as
        // consentId pass through.
        Intent outcome = finish(Activity.RESULT_OK, with("back_pressed")
                .putExtra("consent_action_type", "ACCEPT").putExtra("consentId", "c-1"));

        assertNull(failure);
        assertOutcome(outcome, "ACCEPT", "SUCCESS", "Consent updated", "200");
        assertEquals("c-1", outcome.getStringExtra("consentId"));
    }

    @Test
    public void markersOfTheLoginActivityMapToTheirOutcomes() {
        assertOutcome(finish(Activity.RESULT_OK, with("back_pressed").putExtra("accounts_not_found", "x")),
                "INTERRUPTED", "INTERRUPTED", "Flow interrupted.", "503");
        assertOutcome(finish(Activity.RESULT_OK, with("accounts_not_found").putExtra("accounts_status", "x")),
                "ACCOUNTS_NOT_FOUND", "ACCOUNTS_NOT_FOUND", "Accounts not found", "404");
        assertOutcome(finish(Activity.RESULT_OK, with("accounts_status")),
                "INTERNAL_SERVER_ERROR", "INTERNAL_SERVER_ERROR", "value", "500");
        assertOutcome(finish(Activity.RESULT_OK, new Intent()), "CHANGE_BANK", "FAILURE", "Change bank", "503");
        assertNull(failure);
    }

    @Test
    public void resultWithoutDataOrNotOkIsReportedAsFailure() {
        // Null data with RESULT_OK, or RESULT_CANCELED with data, both end in onFailure as
        // INTERRUPTED.
        assertOutcome(finish(Activity.RESULT_OK, null), "INTERRUPTED", "INTERRUPTED", "Flow interrupted.", "503");
        failure = null;
        assertOutcome(finish(Activity.RESULT_CANCELED, new Intent()),
                "INTERRUPTED", "INTERRUPTED", "Flow interrupted.", "503");
        assertNull(success);
    }

    @Test
    public void backPressReportsTheAbandonedFlow() {
        start(new Intent());
        activity.onBackPressed();

        // The back-press message, "Consent flow interrupted.", differs from the "Flow
        // interrupted." that the result path reports.
        assertOutcome(failure, "INTERRUPTED", "INTERRUPTED", "Consent flow interrupted.", "503");
        assertTrue(activity.isFinishing());
    }
}
