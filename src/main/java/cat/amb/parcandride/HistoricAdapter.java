/*
 * Turns each parking service in a list into a history row with its start time, zone, plate,
 * duration, a status label with a coloured marker and a day-and-month label. getView reads the
 * item by position and formats the time and day from its start date. It measures the duration with
 * getDifference, up to the end date, or up to the query date while there is no end date. The list
 * is kept by reference, not copied, so appends made by the owning screen show up after
 * notifyDataSetChanged.
 */
package cat.amb.parcandride;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cat.amb.parcandride.model.ServicePR;
import cat.amb.parcandride.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class HistoricAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<ServicePR> mDataSource;
    private LayoutInflater mInflater;
    /**
     * Zero-padded hour and minute parts of the start time, rewritten on every getView call.
     */
    private String horaIniciT, minutsIniciT;

    public HistoricAdapter(Context context, ArrayList<ServicePR> items) {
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
        // The row position serves as its id.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on every call; the view passed in is not reused.
        View rowView = mInflater.inflate(R.layout.historic_row_layout, viewGroup, false);

        TextView servicePrInici = rowView.findViewById(R.id.servicepr_inicio);
        TextView servicePrZona = rowView.findViewById(R.id.servicepr_zona);
        TextView servicePrCotxe = rowView.findViewById(R.id.servicepr_cotxe);
        TextView servicePrDuracio = rowView.findViewById(R.id.servicepr_duracio);
        TextView servicePrEstat = rowView.findViewById(R.id.servicepr_estat);
        TextView servicePrDateDay = rowView.findViewById(R.id.servicepr_date_day);

        ImageView imageStatus = rowView.findViewById(R.id.imageView4);

        ServicePR servicePR = (ServicePR) getItem(i);

        Calendar calendar = Calendar.getInstance();
        // The start date drives the time, the day and the month shown; Calendar reads it in the
        // device's default zone.
        calendar.setTime(servicePR.getStartDate());

        int hora = calendar.get(Calendar.HOUR_OF_DAY);
        int minuts = calendar.get(Calendar.MINUTE);

        // Single digits get a leading zero, so a start at 9:05 shows as "09:05".
        if(hora < 10) {
            horaIniciT = "0" + hora;
        } else {
            horaIniciT = String.valueOf(hora);
        }

        if(minuts < 10) {
            minutsIniciT = "0" + minuts;
        } else {
            minutsIniciT = String.valueOf(minuts);
        }

        String horaInici = horaIniciT + ":" + minutsIniciT;
        String difDuration = "";

        // While a service has no end date, its duration is measured up to the query date instead.
        if(servicePR.getEndDate() != null) {
            difDuration = this.getDifference(servicePR.getStartDate(), servicePR.getEndDate());
        } else {
            difDuration = this.getDifference(servicePR.getStartDate(), servicePR.getQueryDate());
        }

        servicePrInici.setText(horaInici);
        servicePrZona.setText(servicePR.getZoneName());
        servicePrCotxe.setText(servicePR.getPlate());
        servicePrDuracio.setText(difDuration);

        // mutate gives this row its own drawable state, so colouring its marker does not recolour
        // other rows that share the same background.
        Drawable bgShape = imageStatus.getBackground().mutate();

        String status;

        // IN_PROGRESS is green with an AUTHORIZED ticket and yellowish otherwise. CORRECT is
        // green, and both INCORRECT states use the error colour. Any other status gets an empty
        // label and keeps the layout's colour.
        if(servicePR.getStatus().equals("IN_PROGRESS")) {
            if(servicePR.getTicketStatus().equals("AUTHORIZED")) {
                ((GradientDrawable) bgShape).setColor(ContextCompat.getColor(mContext, R.color.green));
            } else {
                ((GradientDrawable) bgShape).setColor(ContextCompat.getColor(mContext, R.color.yellowish));
            }
            status = "En curs";
        } else if(servicePR.getStatus().equals("CORRECT")) {
            ((GradientDrawable) bgShape).setColor(ContextCompat.getColor(mContext, R.color.green));
            status = "Correcte";
        } else if(servicePR.getStatus().equals("INCORRECT_UNAUTHORIZED")) {
            ((GradientDrawable) bgShape).setColor(ContextCompat.getColor(mContext, R.color.errored));
            status = "Títol no autoritzat";
        } else if(servicePR.getStatus().equals("INCORRECT_EXPIRED")) {
            ((GradientDrawable) bgShape).setColor(ContextCompat.getColor(mContext, R.color.errored));
            status = "Temps exhaurit";
        } else {
            status = "";
        }

        servicePrEstat.setText(status);

        // Calendar months are 0-based, so a start on 3 March gives "3 MAR". The language "es"
        // picks one abbreviation set (month 0 gives "ENE"), and any other language the other set
        // (month 0 gives "GEN").
        String day = calendar.get(Calendar.DAY_OF_MONTH) + " ";

        if(Utils.getIdioma(mContext).equals("es")) {
            if( calendar.get(Calendar.MONTH) == 0){
                day+="ENE";
            } else if( calendar.get(Calendar.MONTH) == 1){
                day+="FEB";
            } else if( calendar.get(Calendar.MONTH) == 2){
                day+="MAR";
            } else if( calendar.get(Calendar.MONTH) == 3){
                day+="ABR";
            } else if( calendar.get(Calendar.MONTH) == 4){
                day+="MAY";
            } else if( calendar.get(Calendar.MONTH) == 5){
                day+="JUN";
            } else if( calendar.get(Calendar.MONTH) == 6){
                day+="JUL";
            } else if( calendar.get(Calendar.MONTH) == 7){
                day+="AGO";
            } else if( calendar.get(Calendar.MONTH) == 8){
                day+="SEP";
            } else if( calendar.get(Calendar.MONTH) == 9){
                day+="OCT";
            } else if( calendar.get(Calendar.MONTH) == 10){
                day+="NOV";
            } else if( calendar.get(Calendar.MONTH) == 11){
                day+="DIC";
            }
        } else {
            if( calendar.get(Calendar.MONTH) == 0){
                day+="GEN";
            } else if( calendar.get(Calendar.MONTH) == 1){
                day+="FEB";
            } else if( calendar.get(Calendar.MONTH) == 2){
                day+="MAR";
            } else if( calendar.get(Calendar.MONTH) == 3){
                day+="ABR";
            } else if( calendar.get(Calendar.MONTH) == 4){
                day+="MAI";
            } else if( calendar.get(Calendar.MONTH) == 5){
                day+="JUN";
            } else if( calendar.get(Calendar.MONTH) == 6){
                day+="JUL";
            } else if( calendar.get(Calendar.MONTH) == 7){
                day+="AGO";
            } else if( calendar.get(Calendar.MONTH) == 8){
                day+="SET";
            } else if( calendar.get(Calendar.MONTH) == 9){
                day+="OCT";
            } else if( calendar.get(Calendar.MONTH) == 10){
                day+="NOV";
            } else if( calendar.get(Calendar.MONTH) == 11){
                day+="DES";
            }
        }

        servicePrDateDay.setText(day);

        return rowView;
    }

    /**
     * The period is split into days, hours and minutes only, so eight days show as "8d ", not as
     * a week. Days are left out when zero, while hours and minutes always appear. For example,
     * 10:15 to 12:05 gives "1h 50m ", with a trailing space. Negative fields print as 0.
     */
    private String getDifference(Date dateStart, Date dateStop)
    {
        String text = "";
        DateTime dateTimeStart = new DateTime(dateStart);
        DateTime dateTimeEnd = new DateTime(dateStop);

        // dayTime also counts seconds and milliseconds, which are never printed, so 10:15:00 to
        // 10:15:59 gives "0h 0m ".
        Period period = new Period(dateTimeStart, dateTimeEnd, PeriodType.dayTime());

        if(period.getDays() > 0) {
            text += period.getDays() + "d ";
        }

        if(period.getHours() > 0) {
            text += period.getHours() + "h ";
        } else {
            text += "0h ";
        }

        if(period.getMinutes() > 0) {
            text += period.getMinutes() + "m ";
        } else {
            text += "0m ";
        }

        return text;
    }

}
