/*
 * Adapts an in-memory list of TMobilitat objects to a ListView, showing each entry's code in its
 * own inflated row. The adapter keeps the list it was given, so getItem returns the very objects
 * the caller built.
 */
package cat.amb.parcandride;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cat.amb.parcandride.model.TMobilitat;

import java.util.ArrayList;

public class TMobilitatsAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<TMobilitat> mDataSource;

    public TMobilitatsAdapter(Context context, ArrayList<TMobilitat> items) {
        mContext = context;
        mDataSource = items;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids change when the list order changes.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call rather than reusing convertView.
        View rowView = mInflater.inflate(R.layout.tmobilitat_row_layout, parent, false);

        TextView code;

        code = rowView.findViewById(R.id.code);

        TMobilitat tmobilitat = (TMobilitat) getItem(position);
        code.setText(tmobilitat.getCode());

        return rowView;
    }
}
