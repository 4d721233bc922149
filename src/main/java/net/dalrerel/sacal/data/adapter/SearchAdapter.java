/*
 * Same flight list, filtering and favorites behavior as FlightsAdapter, but flights come from the
 * search model.
 */
package net.dalrerel.sacal.data.adapter;

import android.support.v4.app.FragmentActivity;

import net.dalrerel.sacal.data.model.flights.FlightsModel;
import net.dalrerel.sacal.data.model.flights.SearchModel;

public class SearchAdapter extends FlightsAdapter {

	public SearchAdapter(FragmentActivity ctx) {
		super(ctx);
	}

	/**
	 * @see net.dalrerel.sacal.data.adapter.FlightsAdapter
	 * @return {@code FlightsModel} object
	 */
	@Override
	protected FlightsModel getModel() {
		// Runs from the base constructor, after context is assigned there.
		if (this.model == null) {
			this.model = SearchModel.getModel(context);
		}

		return this.model;
	}
}
