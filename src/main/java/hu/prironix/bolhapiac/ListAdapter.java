/*
 * Feeds the inbox ListView from the JSONArray built by InboxActivity, one row per element. Each
 * row shows a label chosen by type, the message rendered as HTML and shortened when long, and the
 * time formatted from a value in seconds.
 */
package hu.prironix.bolhapiac;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListAdapter extends BaseAdapter {
    public JSONArray data;
    /**
     * Static, so each new adapter replaces the inflater used by all instances.
     */
    private static LayoutInflater inflater = null;
    Context mContext;

    public ListAdapter(Activity a, JSONArray d, Context c) {
        data = d;
        inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = c;
    }

    public int getCount() {
        return data.length();
    }

    public Object getItem(int position) {
        // Returns the position itself, not the JSON element; callers read their own array by
        // position instead.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SimpleDateFormat")
	public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused as is; its three text views are overwritten below.
        if (convertView == null)
            vi = inflater.inflate(R.layout.listrow, null);

        TextView title = (TextView) vi.findViewById(R.id.rowTitle);
        TextView text = (TextView) vi.findViewById(R.id.rowText);
        TextView time = (TextView) vi.findViewById(R.id.rowTime);

        try {
            JSONObject item = data.getJSONObject(position);
            // db_time holds seconds, so it is scaled to milliseconds: 1700 seconds becomes
            // 1,700,000 ms.
            Date d = new Date (item.getLong("db_time")*1000L);
            SimpleDateFormat sdf = new SimpleDateFormat ("yyyy.MM.dd HH:mm");
            time.setText(sdf.format(d));
            String mode = "";
            // Types 11 to 13 share the labels of 1 to 3; any other type leaves the title empty.
            switch(item.getInt("db_type")){
            case 1:
            case 11:
            	mode=vi.getResources().getString(R.string.list_mode1);
                    break;
            case 2:
            case 12:
            	mode=vi.getResources().getString(R.string.list_mode2);
            		break;
            case 3:
            case 13:
            	mode=vi.getResources().getString(R.string.list_mode3);
            		break;
            }

            String tmp = item.getString("db_message");

            // shorten long messages at word boundaries and drop a cut-off tag
            if (tmp.length()>100) {
            	 // Words are appended with a leading space while the text is under 100 characters,
            	 // so the result starts with a space and may pass 100 by one word; ten 9-letter
            	 // words reach exactly 100 and stop.
            	 String[] chunks = tmp.split(" ");
            	 tmp="";
            	 for (String chunk : chunks) {
            	   if (tmp.length()<100) tmp+=" "+chunk;
            	 }
            	 // Removes a trailing opening tag that the cut left without its closing bracket,
            	 // such as " see <a hr", before the ellipsis is added, so Html.fromHtml never gets
            	 // half a tag.
            	 tmp=tmp.replaceAll("<[^>]+[^>]$","")+"...";
            }
            
            title.setText(mode);
            text.setText(Html.fromHtml(tmp));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return vi;
    }
}
