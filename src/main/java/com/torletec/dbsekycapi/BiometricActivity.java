/*
 * Collects an Aadhaar number or 16-digit VID plus a consent tick, shows the transaction's ASP id,
 * txn id and timestamp taken from the passed ApiParams, and hands off to
 * DBSFingerprintCaptureActivity for capture. onCreate reads the API_PARAMS, ASP_TXN and AUTH_MODE
 * extras and binds views. It then adds a text watcher that enables the proceed card only for a 12-
 * or 16-character number accepted by InputValidator. startFingerprintCapture re-checks the number
 * and consent before launching capture with request code 1, and onActivityResult relays the
 * child's ERROR flag and XML to this activity's caller. Every exit path, cancel and failure
 * included, finishes with RESULT_OK, so callers must read the ERROR extra to tell the outcomes
 * apart.
 */
package com.torletec.dbsekycapi;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lansaro.android.R;
import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputEditText;

import h5.DialogHelper;
import h5.InputValidator;

import esignapi.ApiParams;
import esignapi.QueryParamParser;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class BiometricActivity extends AppCompatActivity {

    private ArrayList<String> consentTexts = new ArrayList<String>();

    private Spinner languageSpinner;

    private CardView submitCard;

    private TextView txnView;
    private TextView aspIdView;
    private TextView timestampView;

    private TextInputEditText aadhaarInput;

    private TextView errorText;

    private ApiParams apiParams;

    /**
     * Caller's transaction id, echoed as the txn attribute of every error XML built here and
     * forwarded to capture; it stays null if the ASP_TXN extra was absent.
     */
    private String aspTxn;

    String consentText;

    private CheckBox consentCheckBox;

    /**
     * Passed through unchanged to the capture screen, which uses it to choose between fingerprint,
     * iris and face.
     */
    private String authMode;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as validationTicker, run on the UI thread.
     */
    private Handler handler = new Handler();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.biometric_activity);

        // Without extras the screen cannot show transaction details, so the else branch below
        // finishes at once with an error result.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            if (bundle.containsKey("API_PARAMS")) {
                apiParams = (ApiParams) bundle.getSerializable("API_PARAMS");
            }

            if (bundle.containsKey("ASP_TXN")) {
                aspTxn = bundle.getString("ASP_TXN");
            }

            if (bundle.containsKey("AUTH_MODE")) {
                authMode = bundle.getString("AUTH_MODE");
            }

            // Views must be bound before any of the calls below, which all dereference submitCard,
            // aadhaarInput or the text views.
            bindViews();

            // Proceed starts greyed and disabled; the text watcher below is what turns it on once
            // a valid number is typed.
            submitCard.setCardBackgroundColor(getResources().getColor(R.color.grey_light));
            submitCard.setClickable(false);
            submitCard.setEnabled(false);

            ((TextView) findViewById(R.id.proceed_aadhaar_text)).setTextColor(Color.WHITE);

            // Dereferences apiParams, so it depends on the API_PARAMS extra having been present.
            showTxnDetails();

            setupClickListeners();

            aadhaarInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String aadhaarNumber = s.toString().trim();

                    // Lengths 0 and 1 only clear the message and leave the button as the previous
                    // keystroke set it; shrinking from 12 characters passes through lengths 2 to
                    // 11, which hit the else branch, so the button is already disabled by then.
                    if (aadhaarNumber.length() <= 1) {
                        errorText.setText("");
                    } else if (aadhaarNumber.length() == 12 || aadhaarNumber.length() == 16) {
                        if (!InputValidator.isValidAadhaar(aadhaarNumber)) {
                            errorText.setText("Aadhaar number validation failed. Please recheck the entered VID or Aadhaar number");
                            submitCard.setCardBackgroundColor(getResources().getColor(R.color.grey_light));
                            submitCard.setClickable(false);
                            submitCard.setEnabled(false);
                        } else {
                            errorText.setText("");
                            submitCard.setCardBackgroundColor(getResources().getColor(R.color.button_color));
                            submitCard.setClickable(true);
                            submitCard.setEnabled(true);
                        }
                    } else {
                        errorText.setText("Please enter 12 digit Aadhaar number or 16 digit VID");
                        submitCard.setCardBackgroundColor(getResources().getColor(R.color.grey_light));
                        submitCard.setClickable(false);
                        submitCard.setEnabled(false);
                    }

                    ((TextView) findViewById(R.id.proceed_aadhaar_text)).setTextColor(Color.WHITE);
                }
            });

            // This string, which lacks the leading authorization sentence of the list entry below,
            // is what startFingerprintCapture sends as the CONSENT extra.
            consentText = "1. Use my Aadhaar / Virtual ID details (as applicable) for the purpose of eSign of documents requested using CVL eSign to authenticate my identity through the Aadhaar based e-KYC services of UIDAI." +
                    "2. Authenticate my Aadhaar / Virtual ID through OTP or Biometric for authenticating my identity through the Aadhaar Authentication system for obtaining my e-KYC through Aadhaar based e-KYC services of UIDAI and use my Photo and Demographic details (Name, Gender, Date of Birth and Address) for the purpose of eSign of documents requested using CVL eSign." +
                    "3. I understand that Security and confidentiality of personal identity data provided, for the purpose of Aadhaar based authentication is ensured by CVL and the data will be stored by CVL till such time as mentioned in guidelines from UIDAI from time to time.";

            consentTexts.add(" I hereby authorize CDSL Ventures Limited (CVL) to 1. Use my Aadhaar / Virtual ID details (as applicable) for the purpose of eSign of documents requested using CVL eSign to authenticate my identity through the Aadhaar based e-KYC services of UIDAI." +
                    "2. Authenticate my Aadhaar / Virtual ID through OTP or Biometric for authenticating my identity through the Aadhaar Authentication system for obtaining my e-KYC through Aadhaar based e-KYC services of UIDAI and use my Photo and Demographic details (Name, Gender, Date of Birth and Address) for the purpose of eSign of documents requested using CVL eSign." +
                    "3. I understand that Security and confidentiality of personal identity data provided, for the purpose of Aadhaar based authentication is ensured by CVL and the data will be stored by CVL till such time as mentioned in guidelines from UIDAI from time to time.");

            // English is the only choice, and startFingerprintCapture sends CONSENT_LANGUAGE as
            // ENGLISH whatever the spinner shows.
            String[] languageArray = new String[]{"English"};

            ArrayAdapter languageAdapter = new ArrayAdapter(BiometricActivity.this, android.R.layout.simple_spinner_dropdown_item, languageArray);

            languageSpinner.setAdapter(languageAdapter);
            languageSpinner.setSelection(0);

            submitCard.setEnabled(false);
            submitCard.setClickable(false);
        } else {
            // aspTxn is still null here, so Java string concatenation makes the txn attribute of
            // the error XML the text null.
            returnEsignError(aspTxn, "E014", "Null Data");
        }
    }

    // Re-evaluates the proceed button state and reschedules itself every 200 ms
    final Runnable validationTicker = new Runnable() {
        @Override
        public void run() {

            // Enables proceed on length and consent alone through isInputValid. It disables only
            // when InputValidator rejects the raw text, which still includes any dashes, and
            // otherwise leaves the state unchanged.
            if (isInputValid()) {
                submitCard.setCardBackgroundColor(getResources().getColor(R.color.button_color));
                submitCard.setClickable(true);
                submitCard.setEnabled(true);
                ((TextView) findViewById(R.id.proceed_aadhaar_text)).setTextColor(Color.WHITE);
            } else if (!InputValidator.isValidAadhaar(aadhaarInput.getText().toString())) {
                submitCard.setCardBackgroundColor(getResources().getColor(R.color.grey_light));
                submitCard.setClickable(false);
                submitCard.setEnabled(false);
                ((TextView) findViewById(R.id.proceed_aadhaar_text)).setTextColor(Color.WHITE);
            }
            // Reposts unconditionally, so once started it keeps running until it is removed from
            // handler.
            handler.postDelayed(this, 200);
        }
    };

    private void startFingerprintCapture() {

        // Dashes are stripped here but surrounding spaces are not, unlike the watcher, which
        // trims; for example, 1234-5678-9012 becomes a 12-digit candidate.
        String aadhaarNumber = aadhaarInput.getText().toString().replace("-", "");

        // The checks run in order (length, validator, consent), so the user sees only the first
        // reason that fails.
        if (aadhaarNumber.length() != 12 && aadhaarNumber.length() != 16) {
            DialogHelper.showMessage(BiometricActivity.this, "Invalid Aadhaar / VID number!");
            return;
        } else if (!InputValidator.isValidAadhaar(aadhaarNumber)) {
            DialogHelper.showMessage(BiometricActivity.this, "Invalid Aadhaar / VID number!");
            return;
        } else if (!consentCheckBox.isChecked()) {
            DialogHelper.showMessage(BiometricActivity.this, "Please Select Consent");
            return;
        }

        Intent intent = new Intent(BiometricActivity.this, DBSFingerprintCaptureActivity.class);

        intent.putExtra("Aadhaar_No", aadhaarNumber);
        intent.putExtra("API_PARAMS", apiParams);
        intent.putExtra("CONSENT", consentText);
        intent.putExtra("ASP_TXN", aspTxn);
        intent.putExtra("CONSENT_LANGUAGE", "ENGLISH");
        intent.putExtra("AUTH_MODE", authMode);

        // Request code 1 is the only code onActivityResult relays as a capture result.
        startActivityForResult(intent, 1);
    }

    /**
     * Pulls ts, aspId and txn out of the raw parameter string; only ts is reformatted for display,
     * through formatTimestamp.
     */
    private void showTxnDetails() {

        String apiParam = apiParams.getParamString();

        String formatTs = formatTimestamp(QueryParamParser.getValue(apiParam, "ts"));
        String aspId = QueryParamParser.getValue(apiParam, "aspId");
        String txnId = QueryParamParser.getValue(apiParam, "txn");

        aspIdView.setText(aspId);
        txnView.setText(txnId);
        timestampView.setText(formatTs);
    }

    private void setupClickListeners() {
        // setOnClickListener also marks the card clickable, so it is setEnabled(false) that stops
        // taps from firing while the number is invalid.
        submitCard.setOnClickListener(v -> startFingerprintCapture());

        // The cross icon ends the flow with the same E998 / Cancel error result as the back
        // button.
        findViewById(R.id.cross_icon_aadhaar_eKYC).setOnClickListener(v -> {
            returnEsignError(aspTxn, "E998", "Cancel");
        });
    }

    /**
     * Builds a minimal EsignResp XML with status 0, the current time and a random UUID as resCode,
     * then finishes with it under ESIGN_ERROR_XML and ERROR true.
     */
    private void returnEsignError(String aspTxn, String errCode, String errMsg) {
        String resStatus = "0";
        Date currentTime = new Date();
        // No locale is given, so the device's default locale is used for formatting.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String formattedTs = dateFormat.format(currentTime);
        String resCode = UUID.randomUUID().toString();

        String errorXml = "<EsignResp status=\"" + resStatus + "\" ts=\"" + formattedTs + "\" txn=\"" + aspTxn + "\" resCode=\"" +
                resCode + "\" errCode=\"" + errCode + "\" errMsg=\"" + errMsg + "\"></EsignResp>";

        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("ERROR", true);
        bundle.putString("ESIGN_ERROR_XML", errorXml);
        resultIntent.putExtras(bundle);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Forwards an error XML already produced by the capture screen rather than building a new one.
     */
    private void returnEsignErrorXml(String errorXml) {

        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("ERROR", true);
        bundle.putString("ESIGN_ERROR_XML", errorXml);
        resultIntent.putExtras(bundle);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void bindViews() {
        languageSpinner = findViewById(R.id.language_spinner);
        errorText = findViewById(R.id.error_text);
        aspIdView = findViewById(R.id.asp_id);
        timestampView = findViewById(R.id.texnx_timestamp);
        txnView = findViewById(R.id.texnx);
        aadhaarInput = findViewById(R.id.aadhaar_edittext);
        consentCheckBox = findViewById(R.id.consent_checkbox);
        submitCard = findViewById(R.id.continue_aadhaar);

    }

    /**
     * Parses the yyyy-MM-dd'T'HH:mm:ss form and renders day, short month name, year and
     * hours:minutes, dropping the seconds; month names follow the default locale. Text that fails
     * to parse yields the literal Invalid Timestamp, which is then displayed as is.
     */
    public String formatTimestamp(String input) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());

        try {
            Date date = inputFormat.parse(input);
            return outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "Invalid Timestamp";
    }

    /**
     * Checks only the length after dash removal and the consent tick, never InputValidator, so 16
     * digits with consent ticked returns true even if the validator would reject them. Returns
     * false before views are bound.
     */
    public boolean isInputValid() {
        boolean isValid = false;

        if (aadhaarInput != null) {
            String aadhaarNo = aadhaarInput.getText().toString().replace("-", "");
            if (aadhaarNo.length() == 12 && consentCheckBox.isChecked()) {
                isValid = true;
            } else if (aadhaarNo.length() == 16 && consentCheckBox.isChecked()) {
                isValid = true;
            }

        }

        return isValid;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 1, a null data intent leaves this screen open with no result set.
        switch (requestCode) {
            case 1:
                if (data != null) {

                    // The child always reports RESULT_OK, so resultCode is not consulted; the
                    // ERROR extra alone decides the branch.
                    boolean hasError = data.getBooleanExtra("ERROR", false);

                    if (hasError) {
                        String errorXml = data.getStringExtra("ESIGN_ERROR_XML");
                        returnEsignErrorXml(errorXml);
                    } else {
                        Bundle responseBundle = new Bundle();
                        responseBundle.putBoolean("ERROR", false);
                        // The XML String is stored through putSerializable, so callers read it
                        // back under ESIGN_RESPONSE_XML.
                        responseBundle.putSerializable("ESIGN_RESPONSE_XML", data.getStringExtra("ESIGN_RESPONSE_XML"));
                        Intent responseIntent = new Intent();
                        responseIntent.putExtras(responseBundle);
                        setResult(RESULT_OK, responseIntent);
                        finish();
                    }
                }
                break;
            default:
                // Any request code other than 1 finishes with errCode Error- and errMsg Null Data.
                returnEsignError(aspTxn, "Error-", "Null Data");
        }
    }

    @Override
    public void onBackPressed() {
        // Back ends the flow with an E998 / Cancel error result instead of simply closing, so the
        // caller always receives a result.
        returnEsignError(aspTxn, "E998", "Cancel");
    }

}
