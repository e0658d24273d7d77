/*
 * Connects LoginManagerActivity's two account views to its click methods: bind looks up each
 * required view by id and attaches a DebouncingOnClickListener that calls the matching @OnClick
 * method on the target.
 */
package com.galberix.app.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.galberix.app.R;

public class LoginManagerActivity$$ViewBinder<T extends LoginManagerActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {

        View view;
        // The description string goes into the error findRequiredView raises when the id is
        // missing from the layout.
        view = (View) finder.findRequiredView(source, R.id.tv_account_ola, "method 'onClickOla'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickOla();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.tv_account_galberix, "method 'onClickGalberix'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickGalberix();
            }
        });
    }

    @Override
    public void unbind(T target) {

    }
}
