/*
 * Binds a list of ExhibitorModel items to the exhibitor_row layout and shows each item's booth,
 * ename and cname in three text views. Rows are recycled through a ViewHolder kept in each view's
 * tag. Even positions get a light grey background and odd positions get white.
 */
package hk.com.tellavex.map.emsd4f;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<ExhibitorModel> implements View.OnClickListener {
    /**
     * The same list that is passed to the ArrayAdapter superclass; getView reads items through
     * getItem, not through this field.
     */
    private ArrayList<ExhibitorModel> dataSet;
    Context mContext;

    private static class ViewHolder {
        TextView booth;
        TextView ename;
        TextView cname;
    }


    public CustomAdapter(ArrayList<ExhibitorModel> data, Context context) {
        super(context, R.layout.exhibitor_row, data);
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final ExhibitorModel dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            // A new row looks up its three text views once and caches them, so a recycled row
            // never has to call findViewById again.
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.exhibitor_row, parent, false);
            viewHolder.booth = (TextView) convertView.findViewById(R.id.booth);
            viewHolder.ename = (TextView) convertView.findViewById(R.id.ename);
            viewHolder.cname = (TextView) convertView.findViewById(R.id.cname);

            // The holder has to be stored in the tag here, because the else branch reads it back
            // from any row passed in for reuse.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.booth.setText(dataModel.getBooth());
        viewHolder.ename.setText(dataModel.getEname());
        viewHolder.cname.setText(dataModel.getCname());

        // For example, positions 0 and 2 are grey and 1 and 3 are white; the colour is set on
        // every call because a recycled row still has the background from its previous position.
        if(position % 2 == 0)
            convertView.setBackgroundColor(Color.parseColor("#F2F2F2"));
        else
            convertView.setBackgroundColor(Color.WHITE);

        // Return the completed view to render on screen
        return convertView;
    }
}
