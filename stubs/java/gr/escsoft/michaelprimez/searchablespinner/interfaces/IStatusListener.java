// Stands for the searchablespinner library's IStatusListener.
package gr.escsoft.michaelprimez.searchablespinner.interfaces;

public interface IStatusListener {
    void spinnerIsOpening();

    void spinnerIsClosing();
}
