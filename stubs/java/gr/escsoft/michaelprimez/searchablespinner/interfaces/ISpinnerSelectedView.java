// Stands for the searchablespinner library's ISpinnerSelectedView: what the closed spinner shows.
package gr.escsoft.michaelprimez.searchablespinner.interfaces;

import android.view.View;

public interface ISpinnerSelectedView {
    View getNoSelectionView();

    View getSelectedView(int position);
}
