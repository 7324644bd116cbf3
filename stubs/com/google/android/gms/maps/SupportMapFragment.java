/*
 * Stand-in for the Google Play services map client, which needs the Google Play services app
 * (absent here): a fragment showing the stand-in map's plain view. It makes its GoogleMap when
 * it is created and hands it to each getMapAsync callback from then on.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	private final List<OnMapReadyCallback> waiting = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		map = new GoogleMap(requireContext());
		for (OnMapReadyCallback callback : waiting) {
			callback.onMapReady(map);
		}
		waiting.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return map.view;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (map == null) {
			waiting.add(callback);
		} else {
			callback.onMapReady(map);
		}
	}
}
