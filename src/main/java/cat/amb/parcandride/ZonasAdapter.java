/*
 * Turns a list of ZonaPR objects into ListView rows showing each zone's name, total spaces and
 * occupancy level. The adapter keeps the list reference it is given, reports the list size as the
 * count and uses the position as the item id. getView inflates a fresh row on every call rather
 * than reusing convertView.
 */
package cat.amb.parcandride;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cat.amb.parcandride.model.ZonaPR;

import java.util.ArrayList;

public class ZonasAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<ZonaPR> mDataSource;
    private LayoutInflater mInflater;

    public ZonasAdapter(Context context, ArrayList<ZonaPR> items) {
        mContext = context;
        // The list is stored by reference, not copied, so the rows read the caller's list.
        mDataSource = items;
        mInflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get view for row item
        View rowView = mInflater.inflate(
                R.layout.zone_row_layout, parent, false);

        TextView placesNom = rowView.findViewById(R.id.zones_nom);
        TextView placesPlaces = rowView.findViewById(R.id.zones_places);
        TextView placesNivellText = rowView.findViewById(R.id.zones_nivell);
        TextView placesNivell = rowView.findViewById(R.id.zones_nivell_nom);
        ImageView icon1 = rowView.findViewById(R.id.zones_icon);

        ZonaPR valorSeleccionat = (ZonaPR) getItem(position);

        // String.valueOf turns a null name into the text null instead of throwing.
        placesNom.setText(mContext.getString(R.string.zones_places_nom, String.valueOf(valorSeleccionat.getName())));
        placesPlaces.setText(mContext.getString(R.string.zones_places_totals, String.valueOf(valorSeleccionat.getTotalSpaces())));

        placesNivellText.setText(R.string.zones_occupancy_rate);

        // Only the exact strings LOW and MEDIUM get their own icon and label. Any other value,
        // such as HIGH or an unrecognized one, is shown as high. getOccupancyRate must not return
        // null here, since equals is called on it.
        if (valorSeleccionat.getOccupancyRate().equals("LOW")) {
            icon1.setBackgroundResource(R.drawable.nivel_ocupacion_bajo);
            placesNivell.setText(R.string.zones_occupancy_rate_low);
        } else if (valorSeleccionat.getOccupancyRate().equals("MEDIUM")) {
            icon1.setBackgroundResource(R.drawable.nivel_ocupacion_medio);
            placesNivell.setText(R.string.zones_occupancy_rate_medium);
        } else {
            icon1.setBackgroundResource(R.drawable.nivel_ocupacion_alto);
            placesNivell.setText(R.string.zones_occupancy_rate_high);
        }
        return rowView;
    }
}
