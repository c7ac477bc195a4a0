// Stands for the revealedittext library's UITools.
package gr.escsoft.michaelprimez.revealedittext.tools;

import android.content.Context;

public class UITools {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
