/*
 * Builds one map per vehicle, with the name resolved to a string and the thumbnail kept as a
 * resource id. SimpleAdapter binds "thumb" to the row's ImageView and "name" to its TextView by
 * pairing the two arrays in order. The rows are built once in onCreate. A tap passes only the
 * position, which the activity uses to index its own arrays.
 */
package com.norrenor.carsfortoddlers;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the vehicles, thumbnail and name each, from the arguments "vehicleNameIDs" and
 * "vehicleImageThumbIDs", and hands a tapped row's position to the activity.
 */
public class VehicleListFragment extends ListFragment {

	/**
	 * Implemented by the activity that holds this fragment.
	 */
	public interface OnListItemClickListener {
		void onListItemClick(int position);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int[] vehicleNameIds = requireArguments().getIntArray("vehicleNameIDs");
		int[] vehicleThumbIds = requireArguments().getIntArray("vehicleImageThumbIDs");

		List<Map<String, Object>> rows = new ArrayList<>();
		// The name array sets the row count, so the thumbnail array needs at least as many
		// entries.
		for (int i = 0; i < vehicleNameIds.length; i++) {
			Map<String, Object> row = new HashMap<>();
			row.put("name", getString(vehicleNameIds[i]));
			row.put("thumb", vehicleThumbIds[i]);
			rows.add(row);
		}

		setListAdapter(new SimpleAdapter(requireContext(), rows, R.layout.list_item_vehicle,
				new String[] { "thumb", "name" }, new int[] { R.id.iv_vehicle_thumb, R.id.tv_vehicle_name }));
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		((OnListItemClickListener) requireActivity()).onListItemClick(position);
	}
}
