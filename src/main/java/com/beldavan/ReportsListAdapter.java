/*
 * Adapter that renders a list of LessonReport entries as a time report mixing two row kinds. A
 * report with an empty lesson uuid becomes a date row: it shows the work date and total seconds in
 * a larger font and hides the name field. Any other report becomes a lesson row showing the lesson
 * and parent names, or the library label when the lesson name is null, with its seconds formatted
 * by CalendarUtil. Rows are recycled through a ViewHolder stored in the view's tag.
 */
package com.beldavan;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldavan.data.LessonReport;
import com.beldavan.utils.CalendarUtil;

import java.util.List;

public class ReportsListAdapter extends BaseAdapter 
{
    private Activity activity;
    private LayoutInflater inflater;
    private List<LessonReport> list;
    /**
     * Set and read by callers only; getView does not use it, so it does not change how rows look.
     */
    private LessonReport selectedLessonReport;
	
    public ReportsListAdapter(Activity activity, List<LessonReport> list) 
    {
        super();

        this.activity = activity;
        this.list = list;
    }
	
    @Override
    public int getCount() 
    {
        return list.size();
    }

    @Override
    public Object getItem(int position) 
    {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) 
    {
        // The row id is the position, not an id taken from the report.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        inflater = activity.getLayoutInflater();

        ViewHolder holder;
        
        // Only a fresh row is inflated and has its three child views looked up; a recycled row
        // reuses the holder in its tag.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.activity_reports_list_item, null);

            holder = new ViewHolder();
            
            holder.name       = convertView.findViewById(R.id.activity_reports_list_item_name);
            holder.parentName = convertView.findViewById(R.id.activity_reports_list_item_parent_name);
            holder.time       = convertView.findViewById(R.id.activity_reports_list_item_time);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        LessonReport lessonReport = list.get(position);

        if (lessonReport.getLessonUuid().equals("")) { // Date row
            holder.parentName.setText(lessonReport.getWorkDate());

            holder.name.setText("");
            // Hiding the name matters on a recycled row: a view last used for a lesson row would
            // otherwise still show its name.
            holder.name.setVisibility(View.GONE); // hide field

            holder.time.setText(CalendarUtil.convertSecondsToHourMinutesSeconds(lessonReport.getSeconds()));
            // Date rows use 14sp for the time and lesson rows 12sp, so the total stands out; both
            // paths set the size because views are recycled across kinds.
            holder.time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else { // Lesson row
            // Made visible again here because a recycled view may come from a date row, which
            // hides this field.
            holder.name.setVisibility(View.VISIBLE); // show field
            if (lessonReport.getLessonName() == null) {
                holder.name.setText("");
                // no lesson name: show the library label
                holder.parentName.setText(
                    "      "
                    +
                    inflater.getContext().getResources().getString(R.string.library)
                );
            } else {
                // Name gets six leading spaces and parent name five, indenting lesson rows under
                // their date row.
                holder.name.setText("      " + lessonReport.getLessonName());
                holder.parentName.setText("     " + lessonReport.getLessonParentName());
            }
            holder.name.setTypeface(null, Typeface.NORMAL);
            holder.parentName.setTypeface(null, Typeface.NORMAL);
            holder.time.setText(CalendarUtil.convertSecondsToHourMinutesSeconds(lessonReport.getSeconds()));
            holder.time.setTypeface(null, Typeface.NORMAL);
            holder.time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        
        return convertView;
    }

    /**
     * Swaps the list reference only; the list view does not redraw until notifyDataSetChanged is
     * called.
     */
    public void setList(List<LessonReport> list)
    {
        this.list = list;
    }

    public List<LessonReport> getList()
    {
        return list;
    }

    public void setSelectedLessonReport(LessonReport selectedLessonReport)
    {
        this.selectedLessonReport = selectedLessonReport;
    }

    public LessonReport getSelectedLessonReport()
    {
        return selectedLessonReport;
    }

    private class ViewHolder 
    {
        TextView name;
        TextView parentName;
        TextView time;
    }
}
