/*
 * Shows a poll message and, depending on the extras, either lets the user pick one answer and post
 * it, or shows the question with its stored answer. The message arrives as a single string split
 * on "<br />" into a question and answer options. The options are bound to an adapter that marks
 * the selected row, and the list is sized to show every row. Sending starts an asynchronous POST
 * whose reply comes back as a local broadcast. On success the receiver stores the question and
 * chosen answer in the local database; on error it re-enables sending.
 */
package hu.prironix.bolhapiac;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoteActivity extends Activity {

    /**
     * Filled from the message's segments after the first; the question is the first segment and
     * may be extended with HTML before display.
     */
    String[] answers;
    String question;
    private String rid;
    private String _id;
    private static final String INTENT_KEY = "vote_post";
    private static final String RESULT_KEY = "data";
    private static final String ERROR_KEY = "error:";
    private Button btnSend;
    private customListAdapter listAdapter;
    /**
     * Zero-based position of the chosen option, -1 while nothing is chosen; it is also the value
     * sent as the answer.
     */
    int selectedIndex = -1;
    /**
     * Becomes true once a vote is sent or the database reports one for this id; it blocks
     * selection and further sends.
     */
    Boolean sended;

    /**
     * Measures every row with unspecified constraints and sets the list's height to their sum plus
     * the dividers between them, so all rows are laid out at once. With three 48-pixel rows and a
     * 1-pixel divider the height becomes 146. The adapter must be a customListAdapter or the cast
     * fails.
     */
    public static void setTotalHeightOfListView(ListView listView) {

        customListAdapter mAdapter = (customListAdapter) listView.getAdapter();

        int totalHeight = 0;

        for (int i = 0; i < mAdapter.getCount(); i++) {
            View mView = mAdapter.getView(i, null, listView);

            mView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),

                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            totalHeight += mView.getMeasuredHeight();

        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();

        params.height = totalHeight

                + (listView.getDividerHeight() * (mAdapter.getCount() - 1));

        listView.setLayoutParams(params);

        listView.requestLayout();

    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(INTENT_KEY));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote);
        // Cleared before the database check below, which may set it again for an already answered
        // poll.
        sended = false;

        ImageLoader imageLoader = new ImageLoader(getBaseContext().getApplicationContext());

        Bundle extras = getIntent().getExtras();
        String message = extras.getString("message");
        rid = extras.getString("rid");
        String pid = extras.getString("pid");
        _id = extras.getString("id");
        String img = extras.getString("img");

        ImageView im = (ImageView) findViewById(R.id.imageViewVote);
        // The image is shown only for a non-empty name, loaded from the image base URL with ".jpg"
        // appended; otherwise the view is removed from layout.
        if((img != null) && (img.length() > 0)) {
            String imageUrl = CommonUtilities.imageURL + img + ".jpg";
            imageLoader.DisplayImage(imageUrl, im);
            im.setAdjustViewBounds(true);
            im.setVisibility(View.VISIBLE);
        }
        else
            im.setVisibility(View.GONE);

        ImageView topMenu = (ImageView) findViewById(R.id.ivTopMenuVote);
        topMenu.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                Intent i = new Intent(v.getContext(), MenuActivity.class);
                startActivity(i);
            }
        });

        JSONArray dataArray = new JSONArray();

        // For "Q?<br />Yes<br />No" the question becomes "Q?" and the options "Yes" and "No", each
        // also wrapped as {"text": ...} for the adapter. With a null message the question and
        // answers stay null and the list is empty.
        if(message != null) {
            String[] array = message.split("<br />");
            question = array[0];
            answers = new String[array.length - 1];
            int k = 0;
            for (int i = 1; i < array.length; i++) {
                answers[k++] = array[i];
                JSONObject obj = new JSONObject();
                try {
                    obj.put("text", array[i]);
                    dataArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        ListView mainListView = (ListView) findViewById(R.id.listViewPoll);
        listAdapter = new customListAdapter(VoteActivity.this, dataArray);
        mainListView.setAdapter(listAdapter);
        setTotalHeightOfListView(mainListView);

        final TextView info = (TextView) findViewById(R.id.pollInfo);
        btnSend  = (Button) findViewById(R.id.buttonSendVote);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires an unsent vote and a chosen option; taps that fail either check do
                // nothing.
                if((!sended)&&(selectedIndex >= 0)) {
                    info.setText(getResources().getString(R.string.poll_info_sended));
                    info.setVisibility(View.VISIBLE);
                    // Set before the reply arrives so repeated taps cannot post twice; the error
                    // branch of the receiver clears it again.
                    sended = true;

                    String token = CommonUtilities.readSavedData(VoteActivity.this, CommonUtilities.PREFS_ITEM_TOKEN);

                    Uri.Builder builder = new Uri.Builder();
                    // The message parameter carries rid, and the answer is the zero-based option
                    // position as text.
                    builder.appendQueryParameter("token", token).appendQueryParameter("message", rid).appendQueryParameter("answer", String.valueOf(selectedIndex));
                    new AsyncTaskPOST(VoteActivity.this, INTENT_KEY, RESULT_KEY, builder).execute(CommonUtilities.API_ANSWER);
                }
            }
        });

        // A missing or "0" pid selects the voting mode; any other pid shows the first answer under
        // a bold label instead of the option list.
        if(pid == null || pid.equals("0")) {

            DatabaseHandler db = new DatabaseHandler(VoteActivity.this);
            // The item click listener is attached only when this lookup says no vote was sent for
            // this id.
            sended = db.isSend(_id);
            db.close();


            if(!sended) {
                info.setText("");
                info.setVisibility(View.GONE);

                mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Checked again because a send made after the listener was attached also
                        // sets the flag.
                        if (!sended) {
                            selectedIndex = position;
                            // Redraws the rows so the adapter moves the selected marker to the new
                            // position.
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
            else {
                info.setText(getResources().getString(R.string.poll_info_sended));
                info.setVisibility(View.VISIBLE);
                btnSend.setVisibility(View.GONE);
            }
        }
        else{
            info.setVisibility(View.GONE);
            // Assumes the message had at least one segment after the question, since answers[0] is
            // read here.
            question+="<p><b>"+getResources().getString(R.string.answer_text)+"</b>:</p>"+answers[0];
            mainListView.setVisibility(View.GONE);
            btnSend.setVisibility(View.GONE);
        }

        TextView text = (TextView) findViewById(R.id.textPoll);
        // The question is rendered as HTML, which is why the answered mode can append paragraph
        // and bold tags.
        text.setText(Html.fromHtml(question));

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
            // Any result without the error prefix, except an empty one, is taken as a successful
            // vote.
            if (!result.startsWith(ERROR_KEY)) {
                if (result.equals(""))
                    Toast.makeText(context, R.string.error_result_is_empty, Toast.LENGTH_LONG).show();
                else {

                    Toast.makeText(getApplicationContext(), R.string.message_send, Toast.LENGTH_SHORT).show();
                    DatabaseHandler db = new DatabaseHandler(VoteActivity.this);
                    // Seconds since the Unix epoch, obtained by dividing the millisecond clock by
                    // 1000.
                    long unixTime = System.currentTimeMillis() / 1000L;

                    // Stores rid, the constant 12, the question joined to the chosen answer text,
                    // the time and the id; both rid and _id must parse as integers, or
                    // Integer.valueOf throws.
                    db.addItems(new DBItems(Integer.valueOf(rid), 12, question+"<br />"+answers[selectedIndex], unixTime, Integer.valueOf(_id), "", "", ""));

                    db.close();
                    btnSend.setVisibility(View.GONE);

                }

            } else {
                // On an error result the flag is cleared and the info text hidden, so the user can
                // send again; the error text itself is shown in a long toast.
                sended = false;
                findViewById(R.id.pollInfo).setVisibility(View.GONE);
                Toast.makeText(context, result, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Adapter over the option objects; each row shows its text and a marker image chosen from the
     * activity's selectedIndex.
     */
    class customListAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        public JSONArray data;

        public customListAdapter(Context c, JSONArray d) {
            data = d;
            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            return data.length();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            if (vi == null) {
                vi = inflater.inflate(R.layout.voterow, null);
            }
            TextView text = (TextView) vi.findViewById(R.id.rowTextView);
            ImageView img = (ImageView) vi.findViewById(R.id.rowImage);

            try {
                JSONObject object = data.getJSONObject(position);
                String str = object.getString("text");
                text.setText(str);

                // Only the row whose position equals selectedIndex gets the success image; every
                // other row, and all rows while the index is -1, get the circle.
                if (selectedIndex == position)
                    img.setImageResource(R.drawable.success);
                else
                    img.setImageResource(R.drawable.circle);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return vi;
        }
    }

}
