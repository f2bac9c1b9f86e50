/*
 * Butter Knife binder that fills ActivityTitleView's @Bind fields from the inflated title layout
 * and clears them again. bind looks up each id in the source view and assigns the result to the
 * matching field. unbind sets the same seven fields to null, so the target stops holding the
 * views.
 */
package com.solnono.android.mobmon.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.solnono.android.mobmon.R;

// Generated code from Butter Knife. Do not modify!
public class ActivityTitleView$$ViewBinder<T extends com.solnono.android.mobmon.view.ActivityTitleView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error naming the quoted field if the id is absent from the
    // layout, and castView reports a wrong view type the same way. The quoted strings serve those
    // messages.
    view = finder.findRequiredView(source, R.id.title_text, "field 'mTitleTextView'");
    target.mTitleTextView = finder.castView(view, R.id.title_text, "field 'mTitleTextView'");
    view = finder.findRequiredView(source, R.id.sub_title_text, "field 'mSubTitleView'");
    target.mSubTitleView = finder.castView(view, R.id.sub_title_text, "field 'mSubTitleView'");
    view = finder.findRequiredView(source, R.id.chat_count, "field 'mChatCountView'");
    target.mChatCountView = finder.castView(view, R.id.chat_count, "field 'mChatCountView'");
    view = finder.findRequiredView(source, R.id.settings_icon, "field 'mSettingsIconView'");
    target.mSettingsIconView = finder.castView(view, R.id.settings_icon, "field 'mSettingsIconView'");
    view = finder.findRequiredView(source, R.id.chat_icon, "field 'mChatIconView'");
    target.mChatIconView = finder.castView(view, R.id.chat_icon, "field 'mChatIconView'");
    view = finder.findRequiredView(source, R.id.title_lyt, "field 'mTitleView'");
    // The two layout containers are stored as plain View, so no cast is done for them.
    target.mTitleView = view;
    view = finder.findRequiredView(source, R.id.chat_icon_lyt, "field 'mChatView'");
    target.mChatView = view;
  }

  @Override public void unbind(T target) {
    target.mTitleTextView = null;
    target.mSubTitleView = null;
    target.mChatCountView = null;
    target.mSettingsIconView = null;
    target.mChatIconView = null;
    target.mTitleView = null;
    target.mChatView = null;
  }
}
