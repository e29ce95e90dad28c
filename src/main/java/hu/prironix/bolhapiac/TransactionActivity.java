/*
 * Shows a card's transaction history for the token passed in the starting intent. onCreate binds
 * the views and an empty list adapter, then starts an asynchronous GET whose result is expected
 * back as a local broadcast with the INTENT_KEY action and the body under RESULT_KEY. The receiver
 * is registered only between onResume and onPause. It parses the JSON, refills the list, and
 * writes the sum, a derived transaction count and the discount into the header views. The inner
 * adapter renders each entry's pay_date and pay_value.
 */
package hu.prironix.bolhapiac;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionActivity extends Activity {

    TextView tvSumma;
    TextView tvTransaction;
    TextView tvDiscount;
    /**
     * Backing array for the list; it is replaced with a fresh array on each non-empty response,
     * and the adapter's addItem appends to whatever array this field holds at that moment.
     */
    private JSONArray list;
    private ListView listv;
    /**
     * Running total of pay_value and the derived transaction count, both reset to zero before each
     * parsed response is processed.
     */
    int summa;
    int count;
    TransactionListAdapter listAdapter;

    /**
     * Prefix that marks a failed request result; results starting with it are never parsed here.
     */
    private static final String ERROR_KEY = "error:";
    /**
     * Used both as the broadcast action the receiver listens for and as the key handed to the GET
     * task, so the two uses must stay equal.
     */
    static final String INTENT_KEY = "card_post";
    static final String RESULT_KEY = "data";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);

        tvSumma = (TextView) findViewById(R.id.tvSumma);
        tvTransaction = (TextView) findViewById(R.id.tvTransaction);
        tvDiscount = (TextView) findViewById(R.id.tvDiscount);

        listv = (ListView)findViewById(R.id.listView);
        list = new JSONArray();
        listAdapter = new TransactionListAdapter(TransactionActivity.this, list);
        listv.setAdapter(listAdapter);

        // Expects the launching intent to carry extras with a "token" string, which is appended
        // directly to the transaction endpoint path.
        Bundle extras = getIntent().getExtras();
        String token = extras.getString("token");

        String path = CommonUtilities.API_TRANSACTION +  token;
        new AsyncTaskGET(TransactionActivity.this, INTENT_KEY, RESULT_KEY).execute(path);


            ImageView topMenu = (ImageView) findViewById(R.id.ivTopMenuTransaction);
            topMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(v.getContext(), MenuActivity.class);
                    startActivity(i);
                }
            });

        LinearLayout btnBack  = (LinearLayout) findViewById(R.id.ButtonBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra(RESULT_KEY);
            // A result with the error prefix skips both branches, so neither a message nor any
            // view change follows.
            if (!result.startsWith(ERROR_KEY)) {
                if (result.equals("")) {
                    Toast toast = Toast.makeText(context, R.string.error_result_is_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else {

                    try {
                        JSONObject response = new JSONObject(result);
                        JSONArray data = response.getJSONArray("data");
                        JSONObject ac = response.getJSONObject("ac");

                        summa = 0;
                        count = 0;
                        int discount = ac.getInt("ac_discount");
                        // An empty data array leaves the list unchanged, but the header is still
                        // rewritten with the zero totals.
                        if(data.length() > 0) {
                            int lastVal = 0;
                            // A fresh array is assigned before the loop so that addItem, which
                            // writes into this field, collects only this response's entries.
                            list = new JSONArray();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                listAdapter.addItem(obj);
                                summa = summa + obj.getInt("pay_value");

                                // A negative value lowers the count and is remembered; a zero or
                                // positive value raises it, and raises it again if it follows a
                                // negative value that it does not exactly cancel. For values 100,
                                // -50, 30 the count goes 1, 0, 2 and the sum is 80; for 100, -100,
                                // 100 it ends at 1.
                                if(obj.getInt("pay_value") < 0){
                                    lastVal = obj.getInt("pay_value");
                                    count = count - 1;
                                }
                                else {
                                    count = count + 1;
                                    if((lastVal != 0) && (-obj.getInt("pay_value") != lastVal))
                                        count = count + 1;

                                    lastVal = 0;
                                }

                            }
                            // The adapter is rebuilt around the new array because the previous
                            // adapter still points at the array it was created with.
                            listAdapter = new TransactionListAdapter(TransactionActivity.this, list);
                            listv.setAdapter(listAdapter);
                        }

                        tvSumma.setText(getString(R.string.text_summa)+": "+summa);

                        tvTransaction.setText(count + " " + getString(R.string.text_transaction));

                        // The discount line is shown only for a positive value; zero or a negative
                        // value hides it.
                        if(discount > 0){
                            tvDiscount.setVisibility(View.VISIBLE);
                            tvDiscount.setText(getString(R.string.text_discount)+": "+discount+"%");
                        }
                        else
                            tvDiscount.setVisibility(View.GONE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts are received only while the activity is in the foreground; a result that
        // arrives while it is paused is not delivered to this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(INTENT_KEY));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Adapter over a JSONArray of transaction objects; each row shows the entry's date and value
     * as strings.
     */
    public class TransactionListAdapter extends BaseAdapter {

        private Activity activity;
        private LayoutInflater inflater = null;
        public JSONArray data;

        public TransactionListAdapter(Activity a, JSONArray d) {
            activity = a;
            data = d;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return data.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the JSON entry; callers needing the entry
            // must read data directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Appends to the activity's list field, not to this adapter's data, so the item appears
         * only in an adapter built on that same array.
         */
        public void addItem(JSONObject obj){
            list.put(obj);
        }

        @SuppressLint("InflateParams")
        public View getView(final int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            // Inflates a row only when no recycled view is offered and otherwise reuses the given
            // one, overwriting both text fields.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.list_item, null);
            }

            TextView date = (TextView) vi.findViewById(R.id.list_date);
            TextView value = (TextView) vi.findViewById(R.id.list_value);

            try {
                JSONObject entry = data.getJSONObject(position);
                String pdate = entry.getString("pay_date");
                String pvalue = entry.getString("pay_value");
                date.setText(pdate);
                value.setText(pvalue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return vi;
        }

    }
}
