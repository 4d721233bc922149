/*
 * Feeds a direction spinner from two parallel typed arrays, spinner_titles and spinner_images,
 * read by position. The closed spinner shows the selected row's title in white. The drop-down
 * shows each title with its image text and disables the row whose title resource id equals the
 * value last passed to setDirection. Item ids are the title string resource ids, which keeps ids
 * stable and lets getView turn an id back into text.
 */
package net.dalrerel.sacal.data.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import net.dalrerel.sacal.R;

public class DirectionsSpinnerAdapter extends ArrayAdapter<Integer> implements SpinnerAdapter {

    private final LayoutInflater inflater;
    private final Resources resources;
    /**
     * Both arrays are read at the same position, so they need the same order and length; getCount
     * counts titles only.
     */
    private final TypedArray titles, images;

    /**
     * Holds a title resource id to compare against rows; it is 0 until setDirection is called.
     */
    private int direction;

    public DirectionsSpinnerAdapter(final Context context) {

        // The base adapter holds no items; getCount and getItemId are overridden so the rows come
        // from the typed arrays.
        super(context, android.R.layout.simple_spinner_item);

        inflater = LayoutInflater.from(context);
        resources = context.getResources();
        titles = resources.obtainTypedArray(R.array.spinner_titles);
        images = resources.obtainTypedArray(R.array.spinner_images);
    }

    @Override
    public int getCount() {
        return titles.length();
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 for an entry that is not a resource reference.
        return titles.getResourceId(position, 0);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_spinner, parent, false);
        }

        final TextView title = (TextView) convertView.findViewById(android.R.id.text1);

        // The id is cast back to int and looked up as a string, so spinner_titles entries must be
        // string resources.
        title.setText(resources.getString((int) getItemId(position)));
        title.setTextColor(resources.getColor(android.R.color.white));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getDropDownView(final int position, View convertView, final ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item, parent, false);
        }

        final TextView image = (TextView) convertView.findViewById(android.R.id.icon);
        final TextView title = (TextView) convertView.findViewById(android.R.id.text1);

        title.setText(titles.getString(position));
        // The row for the current direction is greyed out, both title and image, so it stands
        // apart from the other choices.
        title.setEnabled(direction != titles.getResourceId(position, 0));

        // Images are read as strings and set on a TextView with the icon id, so each image entry
        // is text.
        image.setText(images.getString(position));
        image.setEnabled(direction != titles.getResourceId(position, 0));

        return convertView;
    }

    public void setDirection(final int direction) {
        this.direction = direction;
    }
}
