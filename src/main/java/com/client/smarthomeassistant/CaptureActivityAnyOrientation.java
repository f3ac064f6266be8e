/*
 * Scanner screen used for the token QR scan; it adds nothing to CaptureActivity.
 */
package com.client.smarthomeassistant;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityAnyOrientation extends CaptureActivity {
}
