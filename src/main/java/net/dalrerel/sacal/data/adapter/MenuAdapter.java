/*
 * Feeds a RecyclerView with menu rows whose titles and image text come from two parallel array
 * resources, read at the same position. A row's id is the resource id of its title entry, and the
 * row whose id equals selectedItem is drawn disabled; setSelectedItem stores that id and redraws
 * all rows. Every row shares one click listener and carries its position as the view tag.
 */
package net.dalrerel.sacal.data.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dalrerel.sacal.R;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

	View.OnClickListener onClickListener;
	int selectedItem;

	final TypedArray titles;
	final TypedArray images;
	final LayoutInflater mInflater;

	public MenuAdapter(Context context) {
		final Resources resources = context.getResources();
		titles = resources.obtainTypedArray(R.array.menu_titles);
		images = resources.obtainTypedArray(R.array.menu_images);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getItemCount() {
		return titles.length();
	}

	@Override
	public long getItemId(int position) {
		// TypedArray returns the default 0 when a title entry is not a resource reference.
		return titles.getResourceId(position, 0);
	}

	@Override
	public void onBindViewHolder(ViewHolder vh, int position) {
		final long itemId = getItemId(position);

		vh.title.setText(titles.getString(position));
		// selectedItem is compared with this id, not the position, so callers pass a title's
		// resource id.
		vh.title.setEnabled(itemId != selectedItem);
		vh.image.setText(images.getString(position));
		vh.image.setEnabled(itemId != selectedItem);
		vh.view.setTag(position);
		vh.view.setOnClickListener(onClickListener);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup group, int view) {
		return new ViewHolder(mInflater.inflate(R.layout.list_item, group, false));
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public void setSelectedItem(int selectedItem) {
		this.selectedItem = selectedItem;
		notifyDataSetChanged();
	}

	class ViewHolder extends RecyclerView.ViewHolder {
		private final TextView image;
		private final TextView title;
		private final View view;

		public ViewHolder(View convertView) {
			super(convertView);
			image = (TextView) convertView.findViewById(android.R.id.icon);
			title = (TextView) convertView.findViewById(android.R.id.text1);
			view = convertView;
		}
	}
}
