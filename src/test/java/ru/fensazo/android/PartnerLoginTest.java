package ru.fensazo.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;

import host.AppTest;
import ru.fensazo.android.fragment.LoginFragment;
import ru.fensazo.android.fragment.ParceiroLoginDialog;

/** Job 14: partner (carrier) login from the login screen's partner button, and its dialog form. */
public class PartnerLoginTest extends AppTest {

    private String toLogin(String... steps) {
        run("swipe:pager:left", "swipe:pager:left", "swipe:pager:left", "swipe:pager:left", "tap:next_button");
        for (String step : steps) {
            phone.step(step);
        }
        return screen();
    }

    @Test
    public void signsInThroughFilteredList() {
        assertFalse(toLogin("tap:partner_button", "type:searchPartners=club").contains("Demo Mobile"));
        // Three fields, the last left empty: the card goes unmasked, the password as the second.
        toLogin("tap:partner_button", "type:searchPartners=club", "tap:partnerName", "type:\"Card number\"=1234 5678 9012",
                "type:\"Password\"=club-pass-5", "tap:signin_with_partner_button");
        assertTrue(screen().contains("fragments: CategoriesFragment"));
    }

    @Test
    public void emptyFieldShowsItsErrorBeforeLogin() {
        assertTrue(toLogin("tap:partner_button", "tap:\"Demo Mobile\"", "type:\"+55 11 98765-0000\"=5511987650000",
                "tap:signin_with_partner_button").contains("signin_with_partner_error AppCompatTextView \"Enter your PIN\""));
    }

    @Test
    public void dialogSignsInWithFilteredPartner() {
        toLogin();
        LoginFragment login = null;
        for (Fragment f : ((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.fragments_layout)
                .getChildFragmentManager().getFragments()) {
            if (f instanceof LoginFragment) login = (LoginFragment) f;
        }
        // Created, not shown: a shown one relayouts without end on this host (TextInputLayout with a hidden EditText).
        ParceiroLoginDialog dialog = new ParceiroLoginDialog(phone.top(), null, login);
        dialog.create();
        dialog.onStart();
        phone.settle();
        dialog.adapter.getFilter().filter("mob");
        phone.settle();
        // The row's tap on the spinner's list (its third child).
        ((android.widget.ListView) dialog.spinner.getChildAt(2)).performItemClick(null, 1, 0);
        ((TextView) dialog.findViewById(R.id.field1)).setText("5511987650000");
        ((TextView) dialog.findViewById(R.id.field2)).setText("4321");
        dialog.onSigIn();
        phone.settle();
        assertTrue(screen().contains("fragments: CategoriesFragment"));
    }
}
