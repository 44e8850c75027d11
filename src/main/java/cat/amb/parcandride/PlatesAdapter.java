/*
 * Turns a list of Car objects into list rows that show plate, brand and colour, plus a warning
 * icon and the block message for cars marked blocked.
 */
package cat.amb.parcandride;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cat.amb.parcandride.model.Car;

import java.util.ArrayList;

public class PlatesAdapter extends BaseAdapter{

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Kept by reference, so the adapter reads the caller's list directly rather than a copy.
     */
    private ArrayList<Car> mDataSource;

    public PlatesAdapter(Context context, ArrayList<Car> items) {
        mContext = context;
        mDataSource = items;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are only positions, so an id names a slot in the list, not a particular car.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get view for row item
        View rowView = mInflater.inflate(R.layout.plate_row_layout, parent, false);
        TextView textView = rowView.findViewById(R.id.plate);
        TextView plate_model = rowView.findViewById(R.id.plate_model);
        TextView plate_color = rowView.findViewById(R.id.plate_color);
        ImageView img_warning = rowView.findViewById(R.id.imageView4);
        TextView error_message = rowView.findViewById(R.id.error_message);

        Car car = (Car) getItem(position);

        textView.setText(car.getPlate());
        plate_color.setText(car.getColor());
        plate_model.setText(car.getBrand());

        // Only blocked cars touch the warning views; for other cars those views keep the
        // visibility set in plate_row_layout.
        if(car.getBlocked()){
            img_warning.setVisibility(View.VISIBLE);
            error_message.setVisibility(View.VISIBLE);
            error_message.setText(car.getBlockMessage());
        }

        return rowView;
    }
}
