/*
 * Butter Knife binding for BaseActivity. bind finds the bottom navigation view by id, failing with
 * the field description if it is absent, and assigns it to the package-visible field; unbind
 * clears the field so the activity drops its view reference.
 */
package com.galberix.app.activity;

import android.support.design.widget.BottomNavigationView;
import android.view.View;

import butterknife.ButterKnife;

import com.galberix.app.R;

public class BaseActivity$$ViewBinder<T extends com.galberix.app.activity.BaseActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.bottom_navigation, "field 'bottomNavigationView'");
    target.bottomNavigationView = finder.castView(view, R.id.bottom_navigation, "field 'bottomNavigationView'");
  }

  @Override
  public void unbind(final T target) {
    target.bottomNavigationView = null;
  }
}
