/*
 * Relays a consent request from the calling intent to an external login activity, then turns that
 * activity's outcome into a response intent for a shared callback. onCreate registers a result
 * launcher and, on a first start only, initializePirimidSDK copies the credentials, consent
 * handle, phone number and FIP and FI-type lists into a new intent with fixed display options and
 * launches it. The result callback fills the consent_action_type, consent_status, MESSAGE and CODE
 * extras, passes them to the static responseData, then finishes. Back presses report through the
 * same field, so responseData has to hold a callback before this activity starts.
 */
package com.sdk.pirimid_sdk;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.onemoney.android.commonsdk.activity.OnemoneyLoginActivity;

import java.util.ArrayList;

public class AcquirePermissionsActivity extends AppCompatActivity {

    /**
     * Static callback that receives every outcome and is shared by all instances; both the result
     * handler and onBackPressed dereference it.
     */
    public static ResponseData responseData;

    /**
     * Reads the caller's extras under one set of keys and re-sends them under the keys the login
     * activity reads; string extras the caller did not send go on as null.
     */
    private void initializePirimidSDK(@NonNull Intent intent, ActivityResultLauncher<Intent> authActivityResultLauncher) {

        String organisationId = intent.getStringExtra("ORGANISATION_ID");
        String clientId = intent.getStringExtra("CLIENT_ID");
        String clientSecret = intent.getStringExtra("CLIENT_SECRET");
        String baseUrl = intent.getStringExtra("BASE_URL");
        String consentId = intent.getStringExtra("consent_id");
        String partyIdentifier = intent.getStringExtra("party_identifier");
        ArrayList<String> fipId = intent.getStringArrayListExtra("fipId");
        ArrayList<String> fiTypes = intent.getStringArrayListExtra("FI-TYPES");
        // New lists are sent even when the caller sent none, so FIP_IDS and FI-TYPES are always
        // present and are empty when missing.
        ArrayList<String> fipType = new ArrayList<>();
        ArrayList<String> fipIds = new ArrayList<>();

        if (intent.hasExtra("fipId")) fipIds.addAll(fipId);

        if (intent.hasExtra("FI-TYPES")) fipType.addAll(fiTypes);

        Intent pirimidAuthActivityIntent = new Intent(this, OnemoneyLoginActivity.class);
        pirimidAuthActivityIntent.putExtra("CONSENT_HANDLE", consentId);
        pirimidAuthActivityIntent.putExtra("MOBILE_NUMBER", partyIdentifier);
        pirimidAuthActivityIntent.putExtra("ENV_CLIENTID", clientId);
        pirimidAuthActivityIntent.putExtra("ENV_CLIENTSECRET", clientSecret);
        pirimidAuthActivityIntent.putExtra("ENV_ORGANISATION", organisationId);
        pirimidAuthActivityIntent.putExtra("ENV_BASEURL", baseUrl);
        // Fixed options: multiple banks and accounts, English only with language switching off,
        // expandable consent details and a redirection delay of 3.
        pirimidAuthActivityIntent.putExtra("MULTI_BANK", true);
        pirimidAuthActivityIntent.putExtra("FIP_IDS", fipIds);
        pirimidAuthActivityIntent.putExtra("FI-TYPES", fipType);
        pirimidAuthActivityIntent.putExtra("APP_LANGUAGE", "ENGLISH");
        pirimidAuthActivityIntent.putExtra("MULTI_LANGUAGE", false);
        pirimidAuthActivityIntent.putExtra("MULTI_ACCOUNT", true);
        pirimidAuthActivityIntent.putExtra("CONSENT_VIEWMORE", true);
        pirimidAuthActivityIntent.putExtra("REDIRECTION_DELAY", 3);
        // Launching through the launcher sends the login activity's result to the callback
        // registered in onCreate.
        authActivityResultLauncher.launch(pirimidAuthActivityIntent);
    }

    /**
     * Reports a back press on this activity to the callback as an interruption with CODE "503",
     * then closes the activity.
     */
    @Override
    public void onBackPressed() {

        Intent intent = new Intent();
        intent.putExtra("consent_action_type", "INTERRUPTED");
        intent.putExtra("consent_status", "INTERRUPTED");
        intent.putExtra("MESSAGE", "Consent flow interrupted.");
        intent.putExtra("CODE", "503");
        responseData.onFailure(intent);

        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Registered in onCreate because a launcher has to be registered before the activity
        // reaches STARTED. The flow is launched only on a first start; a recreated activity gets
        // the pending result of the flow already running through this launcher.
        ActivityResultLauncher<Intent> authActivityResultLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            // Only RESULT_OK with a data intent reaches onSuccess; every other
                            // result goes to onFailure as INTERRUPTED with CODE "503".
                            if (result.getResultCode() == RESULT_OK) {

                                if (result.getData() != null) {

                                    // The returned data is checked in this order: a
                                    // consent_action_type from the login activity means success
                                    // (200), then back_pressed gives INTERRUPTED (503),
                                    // accounts_not_found gives 404, accounts_status gives 500 with
                                    // that text as MESSAGE, and anything else gives CHANGE_BANK
                                    // with FAILURE (503). For example, data holding only
                                    // accounts_status "timeout" leaves with CODE "500" and MESSAGE
                                    // "timeout".
                                    if (result.getData().getStringExtra("consent_action_type") != null) {

                                        // The consent_action_type returned by the login activity
                                        // is kept; only status, message and code are added.
                                        result.getData().putExtra("consent_status", "SUCCESS");
                                        result.getData().putExtra("MESSAGE", "Consent updated");
                                        result.getData().putExtra("CODE", "200");
                                    } else if (result.getData().getStringExtra("back_pressed") != null) {

                                        result.getData().putExtra("consent_action_type", "INTERRUPTED");
                                        result.getData().putExtra("consent_status", "INTERRUPTED");
                                        result.getData().putExtra("MESSAGE", "Flow interrupted.");
                                        result.getData().putExtra("CODE", "503");
                                    } else if (result.getData().getStringExtra("accounts_not_found") != null) {

                                        result.getData().putExtra("consent_action_type", "ACCOUNTS_NOT_FOUND");
                                        result.getData().putExtra("consent_status", "ACCOUNTS_NOT_FOUND");
                                        result.getData().putExtra("MESSAGE", "Accounts not found");
                                        result.getData().putExtra("CODE", "404");
                                    } else if (result.getData().getStringExtra("accounts_status") != null) {

                                        result.getData().putExtra("consent_action_type", "INTERNAL_SERVER_ERROR");
                                        result.getData().putExtra("consent_status", "INTERNAL_SERVER_ERROR");
                                        result.getData().putExtra("MESSAGE", result.getData().getStringExtra("accounts_status"));
                                        result.getData().putExtra("CODE", "500");
                                    } else {
                                        result.getData().putExtra("consent_action_type", "CHANGE_BANK");
                                        result.getData().putExtra("consent_status", "FAILURE");
                                        result.getData().putExtra("MESSAGE", "Change bank");
                                        result.getData().putExtra("CODE", "503");
                                    }
                                    // Every branch above, failures included, goes through
                                    // onSuccess with the intent the login activity returned, so
                                    // any other extras it carries reach the callback too.
                                    responseData.onSuccess(result.getData());
                                } else {
                                    // RESULT_OK without data is reported the same way as a
                                    // cancelled result.
                                    Intent intent = new Intent();
                                    intent.putExtra("consent_action_type", "INTERRUPTED");
                                    intent.putExtra("consent_status", "INTERRUPTED");
                                    intent.putExtra("MESSAGE", "Flow interrupted.");
                                    intent.putExtra("CODE", "503");
                                    responseData.onFailure(intent);
                                }
                            } else {

                                Intent intent = new Intent();
                                intent.putExtra("consent_action_type", "INTERRUPTED");
                                intent.putExtra("consent_status", "INTERRUPTED");
                                intent.putExtra("MESSAGE", "Flow interrupted.");
                                intent.putExtra("CODE", "503");
                                responseData.onFailure(intent);
                            }
                            // Runs after every branch, so this activity never outlives one login
                            // round trip.
                            finish();
                        });
        // A recreated activity has a non-null savedInstanceState and skips the launch, so the
        // login flow is not started twice.
        if (savedInstanceState == null) initializePirimidSDK(getIntent(), authActivityResultLauncher);
    }
}
