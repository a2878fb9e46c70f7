/*
 * Adapter that fills a list view with lessons, one row per Lesson, showing its name and a status
 * icon. Rows are recycled through a ViewHolder kept in the view's tag, so child views are looked
 * up only once per inflated row. The backing list can be replaced through setList.
 */
package com.beldavan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavan.data.Lesson;

import java.util.List;

public class LessonsListAdapter extends BaseAdapter 
{
    private Activity activity;
    private Context context;
    private LayoutInflater inflater;
    private List<Lesson> list;

    public LessonsListAdapter(Activity activity, List<Lesson> list, Context context) {
        super();
        this.activity = activity;
        this.list = list;
        this.context = context;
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
        // The row id is simply the position, not an id taken from the lesson.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        inflater = activity.getLayoutInflater();

        ViewHolder holder;
        
        // Only a fresh row is inflated and has its child views looked up; a recycled row reuses
        // the holder stored in its tag.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.activity_lessons_list_item, null);

            holder = new ViewHolder();
            
            holder.name   = convertView.findViewById(R.id.activity_lessons_list_item_name);
            holder.block  = convertView.findViewById(R.id.activity_lessons_list_item_image_block);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        Lesson lesson = list.get(position);
        
        // Two leading spaces indent the name from the icon.
        holder.name.setText("  " + lesson.getName());
        holder.name.setTypeface(null, Typeface.NORMAL);

        // Status 0 shows a lock, 1 an edit icon, and any other value (such as 2) a check mark.
        if (lesson.getIsDone() == 0) {
            holder.block.setImageResource(R.drawable.lock);
        } else if (lesson.getIsDone() == 1) {
            holder.block.setImageResource(R.drawable.edit);
        } else {
            holder.block.setImageResource(R.drawable.check);
        }

        return convertView;
    }

    public List<Lesson> getList()
    {
        return list;
    }

    /**
     * Swaps the list reference only; the list view does not redraw until notifyDataSetChanged is
     * called on this adapter.
     */
    public void setList(List<Lesson> list)
    {
        this.list = list;
    }

    private class ViewHolder 
    {
        TextView name;
        ImageView block;
    }
}
