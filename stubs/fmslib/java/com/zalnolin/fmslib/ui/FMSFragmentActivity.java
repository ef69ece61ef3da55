/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): the
 * activity that shows one root FMSFragment and the fragments presented over it.
 */
package com.zalnolin.fmslib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalnolin.fmslib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Its content view (layout fms_fragment_activity) holds the container of the root fragment, over
 * which presented fragments are added, inside a DrawerLayout (R.id.drawerLayoutMain) whose right
 * drawer is a ListView (R.id.rightMenuListView). The drawer opens by swiping only once the list
 * has an adapter.
 */
public class FMSFragmentActivity extends FragmentActivity {

    private FMSFragment rootFragment;

    /** Presented fragments, in the order they were presented. */
    private final List<FMSFragment> presentedFragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fragments are not restored: subclasses set their screens again in onStart.
        super.onCreate(null);
        setContentView(R.layout.fms_fragment_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DrawerLayout drawer = findViewById(R.id.drawerLayoutMain);
        ListView drawerList = findViewById(R.id.rightMenuListView);
        if (drawer != null && drawerList != null) {
            drawer.setDrawerLockMode(drawerList.getAdapter() == null
                    ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * The full-screen fragment at the bottom of the activity.
     */
    public FMSFragment getRootFragment() {
        return rootFragment;
    }

    /**
     * Replaces the root fragment. Fragments presented over the old root are removed with it.
     */
    public void setRootFragment(FMSFragment fragment) {
        if (fragment == rootFragment) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().setReorderingAllowed(true);
        for (int i = presentedFragments.size() - 1; i >= 0; i--) {
            FMSFragment presented = presentedFragments.get(i);
            presented.performDisappear(false);
            detachPresentation(presented);
            transaction.remove(presented);
        }
        presentedFragments.clear();
        FMSFragment oldRoot = rootFragment;
        if (oldRoot != null) {
            oldRoot.performDisappear(false);
            oldRoot.presentedFragment = null;
            transaction.remove(oldRoot);
        }
        rootFragment = fragment;
        if (fragment != null) {
            transaction.add(R.id.fmsRootContainer, fragment);
            transaction.runOnCommit(() -> {
                if (rootFragment == fragment) {
                    fragment.performAppear(false);
                }
            });
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Presents the fragment over the root fragment (over the topmost fragment already presented).
     * onFinish (null allowed) runs once it is shown.
     */
    public void present(FMSFragment fragment, boolean animated, Runnable onFinish) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            FMSFragment.mainHandler.post(() -> present(fragment, animated, onFinish));
            return;
        }
        FMSFragment presenter = rootFragment;
        if (!presentedFragments.isEmpty()) {
            presenter = presentedFragments.get(presentedFragments.size() - 1);
        }
        presentFragment(presenter, fragment, animated, onFinish);
    }

    /**
     * A back press that reaches the activity closes the topmost presented fragment first (after
     * letting it handle the press).
     */
    @Override
    public void onBackPressed() {
        if (!presentedFragments.isEmpty()) {
            FMSFragment top = presentedFragments.get(presentedFragments.size() - 1);
            if (!top.handleBackButton(true)) {
                top.dismiss(true, null);
            }
            return;
        }
        super.onBackPressed();
    }

    /**
     * Adds fragment over everything shown, as the fragment presented by presenter (null: by the
     * activity itself).
     */
    void presentFragment(FMSFragment presenter, FMSFragment fragment, boolean animated, Runnable onFinish) {
        if (presenter != null) {
            presenter.performDisappear(animated);
            presenter.presentedFragment = fragment;
        }
        fragment.presentingFragment = presenter;
        fragment.isPresented = true;
        presentedFragments.add(fragment);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().setReorderingAllowed(true);
        if (animated) {
            transaction.setCustomAnimations(R.anim.fms_fragment_slide_up_enter, 0);
        }
        transaction.add(R.id.fmsRootContainer, fragment);
        transaction.runOnCommit(() -> {
            View view = fragment.getView();
            if (view != null) {
                // A presented screen covers what is under it, also for touches.
                if (view.getBackground() == null) {
                    view.setBackgroundResource(R.color.fmsBackgroundColor);
                }
                view.setClickable(true);
            }
            if (fragment.isPresented) {
                fragment.performAppear(animated);
            }
            if (onFinish != null) {
                onFinish.run();
            }
        });
        transaction.commitAllowingStateLoss();
    }

    /**
     * Removes presented (and whatever it presented in turn), shows presenter again and then runs
     * onFinish.
     */
    void dismissFragment(FMSFragment presenter, FMSFragment presented, boolean animated, Runnable onFinish) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().setReorderingAllowed(true);
        if (animated) {
            transaction.setCustomAnimations(0, R.anim.fms_fragment_slide_down_exit);
        }
        int index = presentedFragments.indexOf(presented);
        if (index >= 0) {
            for (int i = presentedFragments.size() - 1; i >= index; i--) {
                FMSFragment removed = presentedFragments.remove(i);
                removed.performDisappear(animated);
                detachPresentation(removed);
                transaction.remove(removed);
            }
        }
        if (presenter != null) {
            presenter.presentedFragment = null;
        }
        transaction.runOnCommit(() -> {
            if (presenter != null && presenter.isAdded()) {
                presenter.performAppear(animated);
            }
            if (onFinish != null) {
                onFinish.run();
            }
        });
        transaction.commitAllowingStateLoss();
    }

    private static void detachPresentation(FMSFragment fragment) {
        if (fragment.presentingFragment != null && fragment.presentingFragment.presentedFragment == fragment) {
            fragment.presentingFragment.presentedFragment = null;
        }
        fragment.isPresented = false;
        fragment.presentingFragment = null;
        fragment.presentedFragment = null;
    }

    /**
     * Results of requests the activity made (a fragment's own requests reach it directly) go to
     * every fragment on screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ((requestCode & 0xffff0000) == 0) {
            for (Fragment fragment : shownFragments(getSupportFragmentManager(), new ArrayList<>())) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode & 0xffff0000) == 0) {
            for (Fragment fragment : shownFragments(getSupportFragmentManager(), new ArrayList<>())) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The added, not detached fragments of manager and of their child managers.
     */
    private static List<Fragment> shownFragments(FragmentManager manager, List<Fragment> into) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment.isAdded() && !fragment.isDetached()) {
                into.add(fragment);
                shownFragments(fragment.getChildFragmentManager(), into);
            }
        }
        return into;
    }
}
