package com.sdk.pirimid_sdk;

import android.content.Intent;

/**
 * Handed in by the app that uses the SDK; receives the outcome of the consent flow.
 */
public interface ResponseData {

    void onSuccess(Intent intent);

    void onFailure(Intent intent);
}
