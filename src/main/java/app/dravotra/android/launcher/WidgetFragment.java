package app.dravotra.android.launcher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.dravotra.android.R;

/**
 * Widget Fragment - the Home tab, shown first: the current time and today's date.
 */
public class WidgetFragment extends Fragment {

    public static WidgetFragment newInstance() {
        return new WidgetFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_widget, container, false);
    }
}
