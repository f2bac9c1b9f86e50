/*
 * Generated Butter Knife binder for FragmentTitleView. bind looks up the up-navigation icon, title
 * and subtitle by id in the source view and casts each one into its field. unbind nulls the same
 * three fields.
 */
package com.solnono.android.mobmon.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.solnono.android.mobmon.R;

// Generated code from Butter Knife. Do not modify!
public class FragmentTitleView$$ViewBinder<T extends com.solnono.android.mobmon.view.FragmentTitleView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A missing id, or a view of the wrong type, fails here with a message naming the quoted
    // field.
    view = finder.findRequiredView(source, R.id.up_navig_icon, "field 'mUpNavigIcon'");
    target.mUpNavigIcon = finder.castView(view, R.id.up_navig_icon, "field 'mUpNavigIcon'");
    view = finder.findRequiredView(source, R.id.title_text, "field 'mTitleTextView'");
    target.mTitleTextView = finder.castView(view, R.id.title_text, "field 'mTitleTextView'");
    view = finder.findRequiredView(source, R.id.sub_title_text, "field 'mSubTitleView'");
    target.mSubTitleView = finder.castView(view, R.id.sub_title_text, "field 'mSubTitleView'");
  }

  @Override public void unbind(T target) {
    target.mUpNavigIcon = null;
    target.mTitleTextView = null;
    target.mSubTitleView = null;
  }
}
