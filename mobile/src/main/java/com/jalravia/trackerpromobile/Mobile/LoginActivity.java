/*
 * Collects company, user name and password, stores the company and a web login URL in the
 * "trackerpro" preferences, then posts the credentials to the CheckLogin API. Clicking the button
 * validates the fields and starts AsyncCaller, whose onPreExecute shows the progress bar and
 * installs a fresh callback and ApiManager before doInBackground calls login. The server reply
 * flows through parseLoginResponse, which either saves the engineer's id, name and database and
 * opens the dashboard, or hides the progress bar and reports the failure. While the request is
 * pending, the window ignores touches.
 */
package com.jalravia.trackerpromobile.Mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalravia.trackerpromobile.Model.LoginRequestDataModel;
import com.jalravia.trackerpromobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private String TAG = LoginActivity.class.getSimpleName() ;
    /**
     * Replaced together with apiManager by AsyncCaller.onPreExecute before each login request is
     * sent.
     */
    private IResult mResultCallback = null;
    private ApiManager apiManager;
    private Context mContext;

    Button loginBtn;
    TextInputLayout companyEditText;
    TextInputLayout usernameEditText;
    TextInputLayout passwordEditText;
    ProgressBar progressBar;

    String userName;
    String password;
    String companyName;

    SharedPreferences sharedPreferences;
    AsyncCaller asyncCaller;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mContext = getApplicationContext();
        companyEditText = findViewById(R.id.companyNameEditText);
        usernameEditText = findViewById(R.id.usernameEditText);
        passwordEditText = findViewById(R.id.pwdEditText);
        loginBtn = findViewById(R.id.loginBtn);
        progressBar = findViewById(R.id.progressBar);
        companyEditText.requestFocus();
        // The same "trackerpro" file is written on click (companyName, webURL) and again on a
        // successful login (userName, engId, engName, dbName).
        sharedPreferences =  this.getSharedPreferences("trackerpro",Context.MODE_PRIVATE);


        // shows the keyboard when the screen opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        Window window = this.getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // finally change the color

        window.setStatusBarColor(ContextCompat.getColor(this, R.color.dashboardBg));


        initVolleyCallback();

    }

    /**
     * Only touches that no view consumed reach here, and returning true consumes them after hiding
     * the keyboard.
     */
    public boolean onTouchEvent(MotionEvent event) {

        // hides the keyboard when background is touched
        InputMethodManager imm= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
        return true;

    }

    /**
     * Success replies and network-error bodies both go to parseLoginResponse, while other Volley
     * errors only show a toast.
     */
    void initVolleyCallback(){
        mResultCallback = new IResult() {
            @Override
            public void notifySuccess(JSONObject response, String commandName) {
                Log.d(TAG, "Volley JSON post" + response);
                parseLoginResponse(response);

            }

            @Override
            public void notifyError(VolleyError error, String commandName) {
                Log.d(TAG, "Volley JSON postThat didn't work!");
                showToast("Something went wrong! Please try again");
            }

            @Override
            public void notifyNetworkError(JSONObject jsonObject, String commandName) {
                Log.d(TAG, "Volley JSON postThat didn't work!");
                parseLoginResponse(jsonObject);
            }
        };
        apiManager = new ApiManager(mResultCallback, LoginActivity.this);
    }

    public void onLoginBtnClicked(View view) {
        companyName =companyEditText.getEditText().getText().toString();
        userName =usernameEditText.getEditText().getText().toString();
        password = passwordEditText.getEditText().getText().toString();
        // matches("") on the trimmed text is true only for an empty string, so a field of just
        // spaces such as "  " counts as unfilled and nothing is saved or sent.
        if(companyName.trim().matches("") || userName.trim().matches("") || password.trim().matches(""))
            showToast("Please fill all the fields.");

        else{

                companyEditText.clearFocus();
                usernameEditText.clearFocus();
                passwordEditText.clearFocus();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("companyName", companyName);
                // The company name becomes the host subdomain, and the user name and password
                // become the inp1 and inp2 query values; commit writes synchronously before the
                // login task starts.
                String webURL = "https://"+companyName+".trackerpro.co.uk/Engineer/login/MobileAuto?inp1="+userName+"&inp2="+password;
                editor.putString("webURL", webURL);
                editor.commit();

                // A new AsyncCaller is made per click because an AsyncTask instance can be
                // executed only once.
                asyncCaller = new AsyncCaller();
                asyncCaller.execute();

        }
    }

    /**
     * Called from AsyncCaller.doInBackground, off the UI thread, so the progress bar is shown
     * through runOnUiThread. Gson turns the LoginRequest into JSON text, which is re-parsed into
     * the JSONObject body of a POST to Api/CheckLogin under command name CheckLogin.
     */
    private  void login(){


        runOnUiThread(this::showProgressBar);
        LoginRequestDataModel loginDataModel =  new LoginRequestDataModel();
        LoginRequestDataModel.LoginRequest loginRequest = loginDataModel.new LoginRequest(companyName, userName, password);
        Gson gson = new Gson();
        String json = gson.toJson(loginRequest);
        try {
            JSONObject jsonObject = new JSONObject(json);

            String url = "Api/CheckLogin";
            apiManager.SendRequest("CheckLogin", url, Request.Method.POST, null, jsonObject, false,getApplicationContext());


        } catch (Exception e) {
            runOnUiThread(() -> {
                hideProgressBar();
                showToast("Sorry! Please try again after sometimes.");
            });
        }

    }

    /**
     * Only a case-insensitive "Success" status with a data object can log in. A missing status,
     * data or EngineerName throws JSONException into the catch, which hides the progress bar and
     * shows a toast.
     */
    private void parseLoginResponse(JSONObject jsonObject) {
        try {

            SharedPreferences.Editor editor = sharedPreferences.edit();
                String status = jsonObject.getString("status");
                if(status.equalsIgnoreCase("Success")){
                    JSONObject dataObj = jsonObject.getJSONObject("data");
                    // Passes when at least one of DatabaseName and EngineerId is non-null. For
                    // example, with EngineerId null, DatabaseName "x" and an EngineerName present,
                    // the reply gets through here, engId becomes "", and the user sees the
                    // invalid-employee dialog instead of being logged in.
                    if(!dataObj.isNull("DatabaseName") || !dataObj.isNull("EngineerId")) {
                        String engId = dataObj.isNull("EngineerId") ? "" : dataObj.getString("EngineerId");
                        String engName = dataObj.getString("EngineerName");

                        if (!engId.isEmpty() && engId != null && !engName.isEmpty() && engName != null) {

                            editor.putString("userName", userName);
                            editor.putString("engId", dataObj.getString("EngineerId"));
                            editor.putString("engName", dataObj.getString("EngineerName"));
                            editor.putString("dbName", dataObj.getString("DatabaseName"));
                            editor.commit();


                            // The toast and navigation are posted to the UI thread; the progress
                            // bar is not hidden here because navigateToDashboard finishes this
                            // activity.
                            LoginActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast("Successfully Logged In");
                                    navigateToDashboard();

                                }
                            });
                        } else {
                            hideProgressBar();
                            showDialog(mContext, StringConstants.invalidEmpTitle, StringConstants.invalidEmpMsg, "Cancel", "Review");

                        }
                    }
                    else {
                        hideProgressBar();
                        showToast("Sorry, Something went wrong!");
                    }
                }
                else{
                    hideProgressBar();
                    showToast("Sorry, Smething went wrong!");
                }

             } catch (Exception e) {
                hideProgressBar();
                showToast("Sorry, Something went wrong!");
            }
    }


    private void navigateToDashboard() {
        Intent intent = new Intent(this, DashboardActivity.class);
        startActivity(intent);
        // finish removes the login screen, so pressing Back from the dashboard does not return
        // here.
        finish();
    }

    private void showProgressBar() {
        // Blocks all touches on the window while a request is pending; the failure paths in login,
        // parseLoginResponse and AsyncCaller's callback clear it through hideProgressBar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBar.setVisibility(View.VISIBLE);

    }

    private void hideProgressBar()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBar.setVisibility(View.INVISIBLE);
    }



    /**
     * Gives login a background thread. The result arrives through the IResult callback, so
     * doInBackground returns null and onPostExecute adds nothing.
     */
    private class AsyncCaller extends AsyncTask<Void, Void, JsonObject> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressBar();
            // Built on the UI thread before doInBackground runs, and both of its error paths hide
            // the progress bar before showing a message.
            mResultCallback = new IResult() {
                @Override
                public void notifySuccess(JSONObject response, String commandName) {
                    Log.d(TAG, "Volley JSON post" + response);
                    parseLoginResponse(response);

                }

                @Override
                public void notifyError(VolleyError error, String commandName) {
                    Log.d(TAG, "Volley JSON postThat didn't work!");
                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressBar();
                            showToast("Something went wrong! Please contact your admin");
                        }
                    });

                }

                @Override
                public void notifyNetworkError(JSONObject jsonObject, String commandName) {
                    Log.d(TAG, "Volley JSON postThat didn't work!");
                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                hideProgressBar();
                                // Shows the server's "Message" text, or a generic one when no body
                                // came back. A body without Message throws after the bar is
                                // hidden, so only the stack trace is printed and no toast appears.
                                showToast(jsonObject == null ? "Something went wrong! Please contact your admin" : jsonObject.getString("Message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });


                }
            };
            apiManager = new ApiManager(mResultCallback, LoginActivity.this.mContext);

        }

        @Override
        protected JsonObject doInBackground(Void... params) {
            login();
            return null;
        }

        @Override
        protected void onPostExecute(JsonObject result) {
            super.onPostExecute(result);

        }
    }
}
