package ru.fensazo.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.AppTest;

/** Partner (carrier) login from the login screen's partner button. */
public class PartnerLoginTest extends AppTest {

    @Test
    public void signsInThroughFilteredList() {
        assertFalse(welcome("tap:partner_button", "type:searchPartners=club").contains("Demo Mobile"));
        // Three fields, the last left empty: the card goes unmasked, the password as the second.
        welcome("tap:partner_button", "type:searchPartners=club", "tap:partnerName", "type:\"Card number\"=5512 3456 7890",
                "type:\"Password\"=club-pass-5", "tap:signin_with_partner_button");
        assertTrue(screen().contains("fragments: CategoriesFragment"));
        // The drawer shows the number without the country code that the prefix stands for.
        String s = steps("tap:category_text_view", "tap:tick_button", "tap:home");
        assertTrue(s, s.contains("user_name_text_view CustomTextView \"1234567890\""));
    }

    @Test
    public void emptyFieldShowsItsErrorBeforeLogin() {
        assertTrue(welcome("tap:partner_button", "tap:\"Demo Mobile\"", "type:\"+55 11 98765-0000\"=5511987650000",
                "tap:signin_with_partner_button").contains("signin_with_partner_error AppCompatTextView \"Enter your PIN\""));
    }
}
