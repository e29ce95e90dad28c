/*
 * Shows either the saved club card image or a login form, depending on the card token and expiry
 * kept in shared preferences. onCreate reads both values and branches. A live token shows the card
 * in landscape and posts an expiry check. Otherwise a portrait login form posts the credentials.
 * Each AsyncTaskPOST gets an action key and result key, and the reply is handled by one of two
 * receivers that are registered only between onResume and onPause. A good login saves the token
 * and expiry, then restarts the activity so onCreate takes the card branch. Expired or invalid
 * replies clear the stored values and show a dialog whose OK restarts into the login form.
 */
package hu.prironix.bolhapiac;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ClubcardActivity extends Activity {

    /**
     * These action names serve both as the IntentFilter actions in onResume and as the key handed
     * to AsyncTaskPOST, which pairs each request with its receiver.
     */
    static final String LOGIN_INTENT_KEY = "login_post";
    static final String EXPIRE_INTENT_KEY = "expire_get";
    static final String RESULT_KEY = "data";
    /**
     * A reply starting with this prefix is shown raw in a toast instead of being parsed as JSON.
     */
    private static final String ERROR_KEY = "error:";
    /**
     * Assigned in the login branch of onCreate. It is made visible when a login request is sent
     * and hidden as soon as the login reply arrives.
     */
    ProgressBar pb;
    /**
     * Expiry in seconds since the epoch, compared with currentTimeMillis()/1000. A value of 0
     * means no expiry, because every check is expire != 0 && expire <= now.
     */
    private Long ccExpire;
    /**
     * An empty string means no card is stored, and onCreate then shows the login form.
     */
    private String ccToken;
    public ImageLoader imageLoader;
    private FileCache fileCache;
    ImageView imgClubCard;

    /**
     * Handles the login reply in this order: an error prefix gives a toast, an empty reply gives a
     * toast, then the JSON "data" object is read and its "error" field decides between a login
     * error dialog and saving the card.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pb.setVisibility(View.GONE);
            // Get extra data included in the Intent
            String content = intent.getStringExtra(RESULT_KEY);
            if( !content.startsWith(ERROR_KEY) ) {
                if(content.equals("")) {
                    Toast.makeText(context,R.string.error_result_is_empty, Toast.LENGTH_SHORT).show();
                } else {
                    try
                    {
                        JSONObject jo = new JSONObject(content);
                        JSONObject data = jo.getJSONObject("data");
                        // Error codes 1 and 2 both show the login error with isFinish false, so
                        // the user stays on the form to retry.
                        if(data.getInt("error") == 1) {
                            AlertDialogClubcard alert = new AlertDialogClubcard();
                            alert.showAlertDialog(ClubcardActivity.this, getString(R.string.title_clubcard), getString(R.string.login_error), false, false);
                        } else if(data.getInt("error") == 2) {
                            AlertDialogClubcard alert = new AlertDialogClubcard();
                            alert.showAlertDialog(ClubcardActivity.this, getString(R.string.title_clubcard), getString(R.string.login_error), false, false);
                        } else {
                            // Both values are in seconds. For example, expire=500 with now=600
                            // counts as expired, while expire=0 is kept whatever now is.
                            Long expire = Long.valueOf(data.getString("expire"));
                            Long now = System.currentTimeMillis()/ 1000;
                            // The login succeeded but the card has already expired. Both stored
                            // values are reset, and the dialog's OK restarts the activity into the
                            // login form.
                            if (expire != 0 && expire <= now) {
                                ccToken = "";
                                ccExpire = Long.valueOf(0);
                                SharedPreferences settings = getSharedPreferences(CommonUtilities.PREFS_NAME, 0);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString(CommonUtilities.PREFS_ITEM_CLUBCARD, ccToken);
                                editor.putLong(CommonUtilities.PREFS_ITEM_EXPIRE, ccExpire);
                                editor.apply();
                                AlertDialogClubcard alert = new AlertDialogClubcard();
                                alert.showAlertDialog(ClubcardActivity.this, getString(R.string.title_clubcard), getString(R.string.expire_clubcard), false, true);
                            } else {
                                ccToken = data.getString("token");
                                ccExpire = expire;
                                SharedPreferences settings = getSharedPreferences(CommonUtilities.PREFS_NAME, 0);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString(CommonUtilities.PREFS_ITEM_CLUBCARD, ccToken);
                                editor.putLong(CommonUtilities.PREFS_ITEM_EXPIRE, ccExpire);
                                editor.apply();
                                // Finishing and then starting the same intent recreates the
                                // activity. onCreate then rereads the preferences just written and
                                // shows the card branch.
                                Intent loginIntent = getIntent();
                                finish();
                                startActivity(loginIntent);
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        Toast.makeText(ClubcardActivity.this, R.string.login_error, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            } else {
                Toast.makeText(context,content, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Handles the reply to the expiry check sent from the card branch. Unlike the login receiver,
     * it never touches the progress bar.
     */
    private BroadcastReceiver mExpireReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String content = intent.getStringExtra(RESULT_KEY);
            if( !content.startsWith(ERROR_KEY) ) {
                if(content.equals("")) {
                    Toast.makeText(context,R.string.error_result_is_empty, Toast.LENGTH_SHORT).show();
                } else {
                    try
                    {
                        JSONObject jo = new JSONObject(content);
                        JSONObject data = jo.getJSONObject("data");
                        // Codes 1 and 2 both mean the stored card is rejected. The token and
                        // expiry are wiped in memory and in preferences, and OK restarts into the
                        // login form.
                        if(data.getInt("error") == 1) {
                            ccToken = "";
                            ccExpire = Long.valueOf(0);
                            SharedPreferences settings = getSharedPreferences(CommonUtilities.PREFS_NAME, 0);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString(CommonUtilities.PREFS_ITEM_CLUBCARD, ccToken);
                            editor.putLong(CommonUtilities.PREFS_ITEM_EXPIRE, ccExpire);
                            editor.apply();
                            AlertDialogClubcard alert = new AlertDialogClubcard();
                            alert.showAlertDialog(ClubcardActivity.this, getString(R.string.title_clubcard), getString(R.string.invalid_clubcard), false, true);
                        } else if(data.getInt("error") == 2) {
                            ccToken = "";
                            ccExpire = Long.valueOf(0);
                            SharedPreferences settings = getSharedPreferences(CommonUtilities.PREFS_NAME, 0);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString(CommonUtilities.PREFS_ITEM_CLUBCARD, ccToken);
                            editor.putLong(CommonUtilities.PREFS_ITEM_EXPIRE, ccExpire);
                            editor.apply();
                            AlertDialogClubcard alert = new AlertDialogClubcard();
                            alert.showAlertDialog(ClubcardActivity.this, getString(R.string.title_clubcard), getString(R.string.invalid_clubcard), false, true);
                        } else {
                            Long expire = Long.valueOf(data.getString("expire"));
                            Long now = System.currentTimeMillis()/ 1000;
                            // Uses the same expiry rule as login: a nonzero expiry at or before
                            // now clears the card.
                            if (expire != 0 && expire <= now) {
                                ccToken = "";
                                ccExpire = Long.valueOf(0);
                                SharedPreferences settings = getSharedPreferences(CommonUtilities.PREFS_NAME, 0);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString(CommonUtilities.PREFS_ITEM_CLUBCARD, ccToken);
                                editor.putLong(CommonUtilities.PREFS_ITEM_EXPIRE, ccExpire);
                                editor.apply();
                                AlertDialogClubcard alert = new AlertDialogClubcard();
                                alert.showAlertDialog(ClubcardActivity.this, getString(R.string.title_clubcard), getString(R.string.expire_clubcard), false, true);
                            } else {
                                // The card is still valid, so only the expiry is refreshed. The
                                // token and the visible card stay as they are.
                                ccExpire = expire;
                                SharedPreferences settings = getSharedPreferences(CommonUtilities.PREFS_NAME, 0);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putLong(CommonUtilities.PREFS_ITEM_EXPIRE, ccExpire);
                                editor.apply();
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        // An unparsable reply shows the invalid-card dialog without restarting and
                        // without clearing the stored values.
                        AlertDialogClubcard alert = new AlertDialogClubcard();
                        alert.showAlertDialog(ClubcardActivity.this, getString(R.string.title_clubcard), getString(R.string.invalid_clubcard), false, false);
                        e.printStackTrace();
                    }
                }
            } else {
                Toast.makeText(context,content, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * status picks the icon: true gives success, false gives failure, and null gives no icon.
     * isFinish decides whether OK restarts the activity through finish() plus startActivity with
     * the current intent.
     */
    private class AlertDialogClubcard {
        public void showAlertDialog(Context context, String title, String message, Boolean status, final Boolean isFinish) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            if(status != null)
                builder.setIcon((status) ? R.drawable.success : R.drawable.failure);
            builder.setPositiveButton(context.getString(R.string.BTN_DIALOG_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(isFinish) {
                        Intent loginIntent = getIntent();
                        finish();
                        startActivity(loginIntent);
                    }
                }
            });
            // Every dialog hides the card image first, so none is shown over the card.
            imgClubCard.setVisibility(View.GONE);
            builder.create().show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered while resumed and removed in onPause, so a reply arriving while the activity
        // is paused reaches neither receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(LOGIN_INTENT_KEY));
        LocalBroadcastManager.getInstance(this).registerReceiver(mExpireReceiver, new IntentFilter(EXPIRE_INTENT_KEY));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mExpireReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clubcard);
        // Mode 0 equals MODE_PRIVATE, so this is the same "settings" file that CommonUtilities
        // reads and writes.
        SharedPreferences settings = getSharedPreferences(CommonUtilities.PREFS_NAME, 0);
        ccToken = settings.getString(CommonUtilities.PREFS_ITEM_CLUBCARD, "");
        ccExpire = settings.getLong(CommonUtilities.PREFS_ITEM_EXPIRE, 0);
        final LinearLayout layoutLogin = (LinearLayout) findViewById(R.id.layoutLogin);
        final RelativeLayout layoutMenu = (RelativeLayout) findViewById(R.id.ccMenu);
        imgClubCard = (ImageView) findViewById(R.id.imageClubCard);
        imageLoader=new ImageLoader(getBaseContext().getApplicationContext());
        Button btnBack2 = (Button)findViewById(R.id.ButtonBack2);
        btnBack2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // The delete action uses the file cache to find the cached card image, keyed by the same
        // URL used to display it.
        fileCache = new FileCache(getBaseContext().getApplicationContext());
        // After confirmation, the delete action removes the cached image, clears the stored token
        // and expiry, resets the fields, and closes the activity.
        Button btnDelete = (Button)findViewById(R.id.ButtonDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ClubcardActivity.this);
                builder.setTitle(getString(R.string.delete_title));
                builder.setMessage(getString(R.string.delete_text)+"\n"+getString(R.string.clubcard_info));
                builder.setIcon(R.drawable.failure);
                builder.setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // This must be built before ccToken is cleared, because the cache key
                        // depends on the current token.
                        String cardUrl = CommonUtilities.API_GENERATE_CLUBCARD + ccToken;
                        File f = fileCache.getFile(cardUrl);
                        // A failed delete is only logged, and the preferences are cleared either
                        // way.
                        if (!f.delete()) {
                            Log.i("FILE", "delete");
                        }
                        SharedPreferences settings = getSharedPreferences(CommonUtilities.PREFS_NAME, 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(CommonUtilities.PREFS_ITEM_CLUBCARD, "");
                        editor.putLong(CommonUtilities.PREFS_ITEM_EXPIRE, 0);
                        editor.apply();
                        ccToken = "";
                        ccExpire = Long.valueOf(0);
                        finish();
                    }
                });
                builder.setNegativeButton(getString(R.string.alert_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        });
        Button btnTransaction = (Button)findViewById(R.id.ButtonTransaction);
        btnTransaction.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(v.getContext(), TransactionActivity.class);
                // The club card token travels to TransactionActivity under the extra "token".
                myIntent.putExtra("token", ccToken);
                startActivity(myIntent);
            }
        });
        // Any non-empty token takes the card branch. The expiry is then checked locally before
        // anything is shown.
        if(ccToken.length()>0) {
            //clubcard
            String cardUrl = CommonUtilities.API_GENERATE_CLUBCARD + ccToken;
            Long now = System.currentTimeMillis()/ 1000;
            // The card expired according to the stored expiry. Nothing is requested, and the
            // dialog's OK restarts the activity.
            if (ccExpire != 0 && ccExpire <= now) {
                ccToken = "";
                AlertDialogClubcard alert = new AlertDialogClubcard();
                alert.showAlertDialog(ClubcardActivity.this, getString(R.string.title_clubcard), getString(R.string.expire_clubcard), false, true);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                imageLoader.DisplayImage(cardUrl, imgClubCard);
                layoutLogin.setVisibility(View.GONE);
                imgClubCard.setVisibility(View.VISIBLE);
                // Tapping the card toggles the menu overlay between visible and gone.
                imgClubCard.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if(layoutMenu.getVisibility() == View.VISIBLE) {
                            layoutMenu.setVisibility(View.GONE);
                        } else {
                            layoutMenu.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // This reads the same preference as ccToken. The reply comes back under
                // EXPIRE_INTENT_KEY to mExpireReceiver, which may still clear the card.
                String token = CommonUtilities.readSavedData(this, CommonUtilities.PREFS_ITEM_CLUBCARD);
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("app", CommonUtilities.appID)
                        .appendQueryParameter("token", token);
                AsyncTaskPOST task = new AsyncTaskPOST(this, EXPIRE_INTENT_KEY, RESULT_KEY, builder);
                task.execute(new String[] { CommonUtilities.API_CLUBCARD_EXPIRE });
            }
        } else {
            //login
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            layoutLogin.setVisibility(View.VISIBLE);
            imgClubCard.setVisibility(View.GONE);
            // The second back button belongs to the card view and is hidden on the login form.
            btnBack2.setVisibility(View.GONE);
            ImageView topMenu = (ImageView) findViewById(R.id.ivTopMenuLogin);
            topMenu.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent myIntent = new Intent(v.getContext(), MenuActivity.class);
                    startActivity(myIntent);
                }
            });
            final EditText edit_username = (EditText) findViewById(R.id.editTextUsername);
            final EditText edit_password = (EditText) findViewById(R.id.editTexPassword);
            pb = (ProgressBar) findViewById(R.id.progressBar1);
            Button btn = (Button) findViewById(R.id.ButtonLogin);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String username = edit_username.getText().toString();
                    String password = edit_password.getText().toString();
                    // Both fields must be non-empty. Otherwise nothing is sent and the progress
                    // bar stays hidden.
                    if (username.length() > 0 && password.length() > 0) {
                        pb.setVisibility(View.VISIBLE);
                        // This sends the general "token" preference, which is separate from the
                        // club card token stored under "clubcard".
                        String token = CommonUtilities.readSavedData(ClubcardActivity.this, CommonUtilities.PREFS_ITEM_TOKEN);
                        Uri.Builder builder = new Uri.Builder()
                                .appendQueryParameter("app", CommonUtilities.appID)
                                .appendQueryParameter("user", username)
                                .appendQueryParameter("pass",  password)
                                .appendQueryParameter("token", token);
                        // The reply is broadcast under LOGIN_INTENT_KEY and handled by
                        // mMessageReceiver.
                        AsyncTaskPOST task = new AsyncTaskPOST(ClubcardActivity.this, LOGIN_INTENT_KEY, RESULT_KEY, builder);
                        task.execute(new String[] { CommonUtilities.API_CLUBCARD_USER });
                    } else {
                        pb.setVisibility(View.GONE);
                    }
                }
            });
            Button btnReg = (Button)findViewById(R.id.ButtonReg);
            btnReg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent myIntent = new Intent(ClubcardActivity.this, RegistrationActivity.class);
                    startActivity(myIntent);
                }
            });
            LinearLayout btnBack = (LinearLayout)findViewById(R.id.ButtonBack);
            btnBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
