/*
 * Gives every screen one lazily built, blocking progress dialog and two ways to put a fragment
 * into a container: add it over what is there, or replace it. Either way can optionally be undone
 * with back. Back is first offered to the topmost fragment in R.id.fragment_container, which can
 * consume it when it is a BaseFragment.
 */
package com.garravel.spinthebottle.activities.base;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.fragments.base.BaseFragment;

public class BaseActivity extends FragmentActivity {
    private ProgressDialog progressDialog;

    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            // Not cancelable, so the user cannot dismiss it while a request runs; only
            // hideProgress closes it.
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    public void hideProgress() {
        // Does nothing when the dialog was never built or is already hidden, so callers can hide
        // it after every outcome.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void replaceFragment(int contentFrame, Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(contentFrame, fragment);
        commit(transaction, addToBackStack);
    }

    public void addFragment(int contentFrame, Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(contentFrame, fragment);
        commit(transaction, addToBackStack);
    }

    private void commit(FragmentTransaction transaction, boolean addToBackStack) {
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A false answer consumes back: neither the back stack nor the activity is touched.
        if (top instanceof BaseFragment && !((BaseFragment) top).backButtonPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so that the dialog's window does not outlive the activity.
        hideProgress();
        super.onDestroy();
    }
}
