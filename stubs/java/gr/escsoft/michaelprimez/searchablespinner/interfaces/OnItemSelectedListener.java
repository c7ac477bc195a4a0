// Stands for the searchablespinner library's OnItemSelectedListener.
package gr.escsoft.michaelprimez.searchablespinner.interfaces;

import android.view.View;

public interface OnItemSelectedListener {
    void onItemSelected(View view, int position, long id);

    void onNothingSelected();
}
