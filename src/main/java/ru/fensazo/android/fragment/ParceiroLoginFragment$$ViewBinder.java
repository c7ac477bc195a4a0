/*
 * Wires the views of a ParceiroLoginFragment layout to the fragment's fields and click handlers,
 * and later undoes that wiring. bind looks up each view by resource id, casts it into the matching
 * target field, and installs a debouncing click listener on five views that calls a fragment
 * method. Those five views are kept in the InnerUnbinder that bind returns. Calling unbind() on it
 * nulls the fields and detaches the listeners, and a second call throws.
 */
package ru.fensazo.android.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public class ParceiroLoginFragment$$ViewBinder<T extends ParceiroLoginFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    // findRequiredView fails when the id is absent from source, and the quoted text names the
    // field in that error. castView then checks that the view really is the declared widget type.
    target.signinWithPartnerError = (TextView) finder.castView(finder.findRequiredView(source, R.id.signin_with_partner_error, "field 'signinWithPartnerError'"), R.id.signin_with_partner_error, "field 'signinWithPartnerError'");
    target.partnerHeaderLayout = (LinearLayout) finder.castView(finder.findRequiredView(source, R.id.partner_header_layout, "field 'partnerHeaderLayout'"), R.id.partner_header_layout, "field 'partnerHeaderLayout'");
    target.messageActivatedLayout = (LinearLayout) finder.castView(finder.findRequiredView(source, R.id.message_activated, "field 'messageActivatedLayout'"), R.id.message_activated, "field 'messageActivatedLayout'");
    target.partnerTextView = (TextView) finder.castView(finder.findRequiredView(source, R.id.partner_text_view, "field 'partnerTextView'"), R.id.partner_text_view, "field 'partnerTextView'");
    target.partnerImageView = (ImageView) finder.castView(finder.findRequiredView(source, R.id.partner_image_view, "field 'partnerImageView'"), R.id.partner_image_view, "field 'partnerImageView'");
    target.loginFields = (LinearLayout) finder.castView(finder.findRequiredView(source, R.id.login_fields, "field 'loginFields'"), R.id.login_fields, "field 'loginFields'");
    View view;
    view = finder.findRequiredView(source, R.id.signin_with_partner_button, "field 'signinWithPartnerButton' and method 'onSigIn'");
    target.signinWithPartnerButton = (Button) finder.castView(view, R.id.signin_with_partner_button, "field 'signinWithPartnerButton'");
    // Each view that gets a listener is remembered in the unbinder so its listener can be detached
    // later, after the target fields have been nulled.
    unbinder.signinButtonView = view;
    // DebouncingOnClickListener drops further clicks until it re-arms, so a quick double tap runs
    // onSigIn once. The anonymous listener captures target, which is why unbind must detach it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSigIn();
      }
    });
    target.loginTypeIcon = (ImageView) finder.castView(finder.findRequiredView(source, R.id.login_type_icon, "field 'loginTypeIcon'"), R.id.login_type_icon, "field 'loginTypeIcon'");
    target.loginTypeTitle = (TextView) finder.castView(finder.findRequiredView(source, R.id.login_type_title, "field 'loginTypeTitle'"), R.id.login_type_title, "field 'loginTypeTitle'");
    target.loginTypeDescription = (TextView) finder.castView(finder.findRequiredView(source, R.id.login_type_description, "field 'loginTypeDescription'"), R.id.login_type_description, "field 'loginTypeDescription'");
    target.loginHelpDescription = (TextView) finder.castView(finder.findRequiredView(source, R.id.login_help_description, "field 'loginHelpDescription'"), R.id.login_help_description, "field 'loginHelpDescription'");
    view = finder.findRequiredView(source, R.id.recover_pass, "field 'recoverPass' and method 'onRecoverPass'");
    target.recoverPass = (TextView) finder.castView(view, R.id.recover_pass, "field 'recoverPass'");
    unbinder.recoverPassView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onRecoverPass();
      }
    });
    view = finder.findRequiredView(source, R.id.link_ayuda, "method 'onHelpClick'");
    target.linkAyuda = (TextView) finder.castView(view, R.id.link_ayuda, "field 'linkAyuda'");
    unbinder.helpLinkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onHelpClick();
      }
    });
    view = finder.findRequiredView(source, R.id.terms_text_view, "field 'termsView'");
    target.termsView = (TextView) finder.castView(view, R.id.terms_text_view, "field 'termsView'");
    unbinder.termsTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onTermsClick();
      }
    });
    // The back button has no field on the target, so the unbinder holds the only reference the
    // binder keeps to it.
    view = finder.findRequiredView(source, R.id.back_image_view, "method 'backImageView'");
    unbinder.backImageViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.backImageView();
      }
    });
    return unbinder;
  }

  /**
   * bind uses whatever InnerUnbinder this factory returns, with target already stored in it.
   */
  public InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds the bound fragment and the five views with listeners. A null target marks bindings that
   * are already cleared.
   */
  public static class InnerUnbinder<T extends ParceiroLoginFragment> implements Unbinder {
    public ParceiroLoginFragment target;

    public View signinButtonView;

    public View recoverPassView;

    public View helpLinkView;

    public View termsTextView;

    public View backImageViewRef;

    public InnerUnbinder(T target) {
      this.target = target;
    }

    @SuppressWarnings("unchecked")
    @Override public final void unbind() {
      // A repeat call throws instead of nulling the fields a second time.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind((T) target);
      // Cleared only after the fields are nulled, so any later unbind() call hits the guard above.
      target = null;
    }

    /**
     * Nulls all fourteen bound fields, then removes the five click listeners so those views no
     * longer reference the fragment through them.
     */
    public void unbind(T target) {
      target.signinWithPartnerError = null;
      target.partnerHeaderLayout = null;
      target.messageActivatedLayout = null;
      target.partnerTextView = null;
      target.partnerImageView = null;
      target.loginFields = null;
      target.signinWithPartnerButton = null;
      target.loginTypeIcon = null;
      target.loginTypeTitle = null;
      target.loginTypeDescription = null;
      target.loginHelpDescription = null;
      target.recoverPass = null;
      target.linkAyuda = null;
      target.termsView = null;

      signinButtonView.setOnClickListener(null);
      recoverPassView.setOnClickListener(null);
      helpLinkView.setOnClickListener(null);
      termsTextView.setOnClickListener(null);
      backImageViewRef.setOnClickListener(null);
    }
  }
}
