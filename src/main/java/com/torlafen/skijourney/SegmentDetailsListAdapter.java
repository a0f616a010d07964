/*
 * Fills each row of a segment-details list from a list of SkiSegment entries. It looks up lift or
 * run names in a SkiArea and formats speed, length, altitude, slope, duration and start time in
 * metric or imperial units. The constructor first numbers the runs in list order, and getView
 * later shows that number on run rows and an arrow on lift rows. Rows reuse inflated views through
 * a holder stored as the view tag, so getView sets its fields on each call instead of relying on a
 * fresh layout.
 */
package com.torlafen.skijourney;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

class SegmentDetailsListAdapter extends  BaseAdapter {

    /**
     * True selects metres and metric speeds; false multiplies distances and altitudes by 3.28084
     * to show feet, and converts speeds to ft/s or mph.
     */
    private Boolean isMetric = true;
    private ArrayList<SkiSegment> listData;
    private SkiArea area;
    private LayoutInflater layoutInflater;
    private Context context;


    /**
     * Writes RunNumber into the segment objects themselves, so the caller's list is changed too.
     * Lifts are skipped, so for Lift, Run, Lift, Run the two runs get 1 and 2, and numbering
     * restarts at 1 each time an adapter is built over the list.
     */
    public SegmentDetailsListAdapter(Context c, ArrayList<SkiSegment> listData, SkiArea area, Boolean IsMetric){
        this.listData = listData;
        this.area = area;
        this.isMetric = IsMetric;
        context = c;
        layoutInflater = LayoutInflater.from(context);

        int runNb = 0;
        for(int i =0; i<listData.size(); i++){
            if(listData.get(i).Direction == SkiJourneyTracker.RUN){
                runNb++;
                listData.get(i).RunNumber = runNb;
            }
        }

    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row ID, so an ID follows the slot rather than the segment if
        // the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RunViewHolder holder;

        // Inflates the row layout once and caches its views in a holder on the tag; recycled rows
        // take the holder back from the tag and skip the findViewById lookups.
        if (convertView == null) {

            convertView = layoutInflater.inflate(R.layout.list_segment_details, parent, false);
            holder = new RunViewHolder();
            holder.maxSpeed = (TextView) convertView.findViewById(R.id.txtSegDetailsMaxSpeed);
            holder.maxGrade = (TextView) convertView.findViewById(R.id.txtSegDetailsMaxSlope);
            holder.duration = (TextView) convertView.findViewById(R.id.txtSegDetailsDuration);
            holder.segNumber = (TextView) convertView.findViewById(R.id.txtSegDetailsNumber);
            holder.lenght = (TextView) convertView.findViewById(R.id.txtSegDetailsLenght);
            holder.liftOrRunName = (TextView) convertView.findViewById(R.id.txtSegDetailsName);
            holder.minAlt = (TextView) convertView.findViewById(R.id.txtSegDetailsMinAlt);
            holder.maxAlt = (TextView) convertView.findViewById(R.id.txtSegDetailsMaxAlt);
            holder.deltaAlt = (TextView) convertView.findViewById(R.id.txtSegDetailsDeltaAlt);
            holder.startTime = (TextView) convertView.findViewById(R.id.txtSegDetailsTime);
            holder.LayoutListSegDetails = (LinearLayout) convertView.findViewById(R.id.layoutListSegDetails);

            convertView.setTag(holder);
        } else {
            holder = (RunViewHolder) convertView.getTag();
        }

        // Lift rows get a grey, half-transparent background, an arrow in place of a number and a
        // speed in m/s or ft/s; a MaxSpeed of 10 m/s shows as 10.0 m/s or 32.8 ft/s.
        if(listData.get(position).Direction == SkiJourneyTracker.LIFT)
        {
            // An ID that matches no lift yields null, which falls back to the unidentified string.
            SkiLift lift = area.GetSkiLift(listData.get(position).RunOrLiftId);

            holder.LayoutListSegDetails.setBackgroundColor(Color.argb(127, 200, 200, 200));
            if(lift != null) {
                holder.liftOrRunName.setText(lift.Name + "");
            }
            else{
                holder.liftOrRunName.setText(context.getResources().getString(R.string.unidentified));
            }
            holder.segNumber.setText(String.format("↗"));

            if(isMetric) holder.maxSpeed.setText(String.format("%.1f m/s", listData.get(position).MaxSpeed));
            else holder.maxSpeed.setText(String.format("%.1f ft/s", listData.get(position).MaxSpeed*3.28084));

        }

        // Run rows get a white, half-transparent background, their RunNumber and a speed in km/h
        // or mph: 10 m/s times 3.6 shows 36.0 km/h, and times 2.25 shows 22.5 mph.
        if(listData.get(position).Direction == SkiJourneyTracker.RUN)
        {
            SkiRun run = area.GetSkiRun(listData.get(position).RunOrLiftId);

            holder.LayoutListSegDetails.setBackgroundColor(Color.argb(127, 255, 255, 255));
            if(run != null) {
                holder.liftOrRunName.setText(run.Name + "");
            }
            else{
                holder.liftOrRunName.setText(context.getResources().getString(R.string.unidentified));
            }
            holder.segNumber.setText(String.format(listData.get(position).RunNumber + " "));

            if(isMetric) holder.maxSpeed.setText(String.format("%.1f km/h", listData.get(position).MaxSpeed*3.6));
            else holder.maxSpeed.setText(String.format("%.1f mph", listData.get(position).MaxSpeed*2.25));

        }

        if(isMetric)
        {
            holder.lenght.setText(String.format("%.0f m", listData.get(position).Length));
            // minAlt carries both ends of the segment, while maxAlt repeats only the end altitude.
            holder.minAlt.setText(String.format("%s %.0f m %s %.0f m",
                    context.getResources().getString(R.string.from),
                    listData.get(position).StartAltitude,
                    context.getResources().getString(R.string.to),
                    listData.get(position).EndAltitude));
            holder.maxAlt.setText(String.format(" %s %.0f m", context.getResources().getString(R.string.to), listData.get(position).EndAltitude));
            // The delta is end minus start, so it is negative when altitude drops: going from 900
            // m to 600 m shows ∆ -300 m.
            holder.deltaAlt.setText(String.format("∆ %.0f m", listData.get(position).EndAltitude - listData.get(position).StartAltitude));
        }
        else
        {
            holder.lenght.setText(String.format("%.0f ft", listData.get(position).Length*3.28084));
            holder.minAlt.setText(String.format("%s %.0f ft %s %.0f ft", context.getResources().getString(R.string.from),
                    listData.get(position).StartAltitude*3.28084,
                    context.getResources().getString(R.string.to),
                    listData.get(position).EndAltitude*3.28084 ));
            holder.maxAlt.setText(String.format(" %s %.0f ft", context.getResources().getString(R.string.to),  listData.get(position).EndAltitude*3.28084));
            holder.deltaAlt.setText(String.format("∆ %.0f ft", (listData.get(position).EndAltitude - listData.get(position).StartAltitude)*3.28084));
        }

        // MaxGrade is taken as rise over run and turned into degrees with atan; a grade of 0.5
        // gives about 26.6°.
        double degreeSlope = Math.atan(listData.get(position).MaxGrade)*180/Math.PI;

        holder.maxGrade.setText(String.format("%.1f°", degreeSlope));
        // Duration and start time are formatted by SkiHelpers, the time with the HH:mm pattern.
        holder.duration.setText(String.format("%s", SkiHelpers.GetReadableDuration(listData.get(position).Duration)));
        holder.startTime.setText(SkiHelpers.GetReadableTime(listData.get(position).StartTime, "HH:mm"));

        return convertView;
    }

    /**
     * Caches one row's views so that a recycled row needs no new lookups.
     */
    private static class RunViewHolder {

        TextView lenght;
        TextView maxSpeed;
        TextView maxAlt;
        TextView minAlt;
        TextView maxGrade;
        TextView duration;
        TextView liftOrRunName;
        TextView segNumber;
        TextView deltaAlt;
        TextView startTime;
        LinearLayout LayoutListSegDetails;
    }

}
