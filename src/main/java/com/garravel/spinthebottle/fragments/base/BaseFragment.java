/*
 * Base for the app's fragments: on attach it caches the shared CommonUtils and LocalStorage
 * singletons and the host activity cast to BaseActivity, so subclasses can use them from onAttach
 * onward. It also gives a default back-press answer and helpers that add a child fragment under a
 * random tag and run the transaction at once.
 */
package com.garravel.spinthebottle.fragments.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.garravel.spinthebottle.activities.base.BaseActivity;
import com.garravel.spinthebottle.utils.CommonUtils;
import com.garravel.spinthebottle.utils.LocalStorage;

import java.util.UUID;

public class BaseFragment extends Fragment {

    protected CommonUtils helperUtils;
    protected LocalStorage localStorage;
    protected BaseActivity baseActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        helperUtils = CommonUtils.getInstance();
        localStorage = LocalStorage.getInstance();
        // The cast throws ClassCastException unless the host activity extends BaseActivity, so
        // every activity hosting these fragments must extend it.
        baseActivity = (BaseActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The default answer is true; subclasses override this to return a different value.
     */
    public boolean backButtonPressed(){
        return true;
    }

    public void addFragment(int contentFrame, Fragment fragment) {
        addFragment(contentFrame, fragment, false);
    }

    public void addFragment(int contentFrame, Fragment fragment, boolean addToBackStack) {
        // A fresh UUID per call keeps each added fragment's tag unique, even when the same
        // fragment class is added twice.
        String fragmentTag = UUID.randomUUID().toString();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if(addToBackStack)
            transaction.addToBackStack("tag");
        transaction.add(contentFrame, fragment, fragmentTag);
        transaction.commit();
        // Running pending transactions right away means the child fragment is already in the child
        // manager when this method returns.
        getChildFragmentManager().executePendingTransactions();
    }
}
