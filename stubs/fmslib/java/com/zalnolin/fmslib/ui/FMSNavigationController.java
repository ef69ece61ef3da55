/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): a stack
 * of screens under a navigation bar, above a bottom toolbar.
 */
package com.zalnolin.fmslib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalnolin.fmslib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the top fragment of its stack. The navigation bar shows the top fragment's navigation
 * item, with a back button when the stack holds more than one fragment (unless the item hides it);
 * the bottom toolbar gets the top fragment's toolbar items whenever the top changes.
 * <p>
 * Only the top fragment has a view: a covered fragment is detached (its view is destroyed) and is
 * attached again, with wasPoppedFromNavigationController set, when the fragments above it are
 * popped. The stack can be changed before the controller has a view; it is shown once it has one.
 */
public class FMSNavigationController extends FMSFragment {

    private final ArrayList<FMSFragment> fragments = new ArrayList<>();

    private FMSNavigationBar navigationBar;
    private FMSToolbar toolbar;
    private boolean toolbarHidden = true;

    /** The fragment whose navigation item the bar shows. */
    private FMSFragment barFragment;

    /**
     * Fragments added to the child manager (and not removed), and those of them detached, as they
     * will be once the transactions already committed have run.
     */
    private final ArrayList<FMSFragment> inManager = new ArrayList<>();
    private final ArrayList<FMSFragment> detached = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fms_navigation_controller, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navigationBar = view.findViewById(R.id.navigationBar);
        toolbar = view.findViewById(R.id.fmsToolbar);
        navigationBar.setOnBackListener(() -> handleBackButton(true));
        toolbar.setVisibility(toolbarHidden ? View.GONE : View.VISIBLE);

        FMSFragment top = getTopFragment();
        if (top != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction().setReorderingAllowed(true);
            show(transaction, top);
            transaction.commitAllowingStateLoss();
            topDidChange();
        }
    }

    @Override
    public void onDestroyView() {
        if (isRemoving()) {
            // Leaving the activity: the stack's fragments leave this manager too, so that the
            // controller can be shown again later with the same fragments.
            FragmentManager manager = getChildFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction().setReorderingAllowed(true);
            for (FMSFragment fragment : inManager) {
                transaction.remove(fragment);
            }
            transaction.commitAllowingStateLoss();
            manager.executePendingTransactions();
            inManager.clear();
            detached.clear();
        }
        if (barFragment != null) {
            barFragment.getNavigationItem().setChangeListener(null);
            barFragment = null;
        }
        navigationBar = null;
        toolbar = null;
        super.onDestroyView();
    }

    /**
     * The stack, bottom first.
     */
    public List<FMSFragment> getFragments() {
        return new ArrayList<>(fragments);
    }

    /**
     * The fragment on top of the stack, or null when it is empty.
     */
    public FMSFragment getTopFragment() {
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    /**
     * The fragment the user sees: the top of the stack, or the fragment presented over it or over
     * this controller.
     */
    public FMSFragment getVisibleFragment() {
        FMSFragment visible = presentedFragment != null ? presentedFragment : getTopFragment();
        while (visible != null && visible.presentedFragment != null) {
            visible = visible.presentedFragment;
        }
        return visible;
    }

    /**
     * Replaces the whole stack; the last fragment of the list is shown.
     */
    public void setFragments(List<FMSFragment> newFragments, boolean animated) {
        FMSFragment oldTop = getTopFragment();
        ArrayList<FMSFragment> removed = new ArrayList<>(fragments);
        removed.removeAll(newFragments);

        fragments.clear();
        fragments.addAll(newFragments);
        for (FMSFragment fragment : fragments) {
            fragment.navigationController = this;
        }
        FMSFragment newTop = getTopFragment();
        if (newTop != null && newTop != oldTop) {
            newTop.wasPoppedFromNavigationController = false;
        }
        if (!hasView()) {
            for (FMSFragment fragment : removed) {
                fragment.navigationController = null;
            }
            return;
        }
        if (oldTop != null && oldTop != newTop) {
            oldTop.performDisappear(animated);
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction().setReorderingAllowed(true);
        if (animated) {
            transaction.setCustomAnimations(R.anim.fms_fragment_slide_in_right, R.anim.fms_fragment_slide_out_left);
        }
        for (FMSFragment fragment : removed) {
            remove(transaction, fragment);
        }
        if (oldTop != null && oldTop != newTop && fragments.contains(oldTop)) {
            cover(transaction, oldTop);
        }
        if (newTop != null) {
            show(transaction, newTop);
        }
        commitShowing(transaction, newTop, removed, animated);
    }

    /**
     * Pushes the fragment on top of the stack and shows it.
     */
    public void push(FMSFragment fragment, boolean animated) {
        FMSFragment oldTop = getTopFragment();
        fragments.remove(fragment);
        fragments.add(fragment);
        fragment.navigationController = this;
        fragment.wasPoppedFromNavigationController = false;
        if (!hasView()) {
            return;
        }
        if (oldTop != null) {
            oldTop.performDisappear(animated);
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction().setReorderingAllowed(true);
        if (animated) {
            transaction.setCustomAnimations(R.anim.fms_fragment_slide_in_right, R.anim.fms_fragment_slide_out_left);
        }
        if (oldTop != null && oldTop != fragment) {
            cover(transaction, oldTop);
        }
        show(transaction, fragment);
        commitShowing(transaction, fragment, new ArrayList<>(), animated);
    }

    /**
     * Pops every fragment above the given one, which is then shown. Nothing happens when it is not
     * in the stack.
     */
    public void popTo(FMSFragment fragment, boolean animated) {
        int index = fragments.indexOf(fragment);
        if (index < 0 || index == fragments.size() - 1) {
            return;
        }
        FMSFragment oldTop = getTopFragment();
        List<FMSFragment> removedView = fragments.subList(index + 1, fragments.size());
        ArrayList<FMSFragment> removed = new ArrayList<>(removedView);
        removedView.clear();
        fragment.wasPoppedFromNavigationController = true;
        if (!hasView()) {
            for (FMSFragment popped : removed) {
                popped.navigationController = null;
            }
            return;
        }
        oldTop.performDisappear(animated);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction().setReorderingAllowed(true);
        if (animated) {
            transaction.setCustomAnimations(R.anim.fms_fragment_slide_in_left, R.anim.fms_fragment_slide_out_right);
        }
        for (FMSFragment popped : removed) {
            remove(transaction, popped);
        }
        show(transaction, fragment);
        commitShowing(transaction, fragment, removed, animated);
    }

    /**
     * A fragment presented over this controller or over the top fragment handles the back press
     * first, then the top fragment; otherwise the top fragment is popped. Returns false when there
     * was nothing to pop.
     */
    @Override
    public boolean handleBackButton(boolean animated) {
        if (presentedFragment != null) {
            return super.handleBackButton(animated);
        }
        FMSFragment top = getTopFragment();
        if (top != null && top.handleBackButton(animated)) {
            return true;
        }
        if (fragments.size() < 2) {
            return false;
        }
        popTo(fragments.get(fragments.size() - 2), animated);
        return true;
    }

    /**
     * The bottom toolbar, or null before the controller has a view.
     */
    public FMSToolbar getToolbar() {
        return toolbar;
    }

    public void setToolbarHidden(boolean hidden) {
        setToolbarHidden(hidden, false);
    }

    public void setToolbarHidden(boolean hidden, boolean animated) {
        toolbarHidden = hidden;
        if (toolbar != null) {
            toolbar.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The navigation bar, or null before the controller has a view.
     */
    public FMSNavigationBar getNavigationBar() {
        return navigationBar;
    }

    /**
     * Hides or shows the navigation bar while the current top fragment is on top.
     */
    public void setNavigationBarHidden(boolean hidden) {
        FMSFragment top = getTopFragment();
        if (top != null) {
            top.getNavigationItem().navigationBarHidden = hidden;
        }
        if (navigationBar != null) {
            navigationBar.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    void performAppear(boolean animated) {
        super.performAppear(animated);
        FMSFragment top = getTopFragment();
        if (hasAppeared() && top != null) {
            top.performAppear(animated);
        }
    }

    @Override
    void performDisappear(boolean animated) {
        FMSFragment top = getTopFragment();
        if (top != null) {
            top.performDisappear(animated);
        }
        super.performDisappear(animated);
    }

    private boolean hasView() {
        return isAdded() && getView() != null;
    }

    /**
     * Adds the fragment to the container, or attaches it again when it was covered.
     */
    private void show(FragmentTransaction transaction, FMSFragment fragment) {
        if (!inManager.contains(fragment)) {
            transaction.add(R.id.fmsNavigationContent, fragment);
            inManager.add(fragment);
        } else if (detached.remove(fragment)) {
            transaction.attach(fragment);
        }
    }

    /**
     * Detaches a covered fragment: its view goes, the fragment stays.
     */
    private void cover(FragmentTransaction transaction, FMSFragment fragment) {
        if (inManager.contains(fragment) && !detached.contains(fragment)) {
            transaction.detach(fragment);
            detached.add(fragment);
        }
    }

    private void remove(FragmentTransaction transaction, FMSFragment fragment) {
        if (inManager.remove(fragment)) {
            detached.remove(fragment);
            transaction.remove(fragment);
        }
    }

    /**
     * Updates the bars for the new top, commits, and lets the new top appear once it is shown.
     */
    private void commitShowing(FragmentTransaction transaction, FMSFragment newTop,
                               List<FMSFragment> removed, boolean animated) {
        topDidChange();
        transaction.runOnCommit(() -> {
            for (FMSFragment fragment : removed) {
                if (!fragments.contains(fragment)) {
                    fragment.navigationController = null;
                }
            }
            if (newTop != null && newTop == getTopFragment() && hasAppeared() && presentedFragment == null) {
                newTop.performAppear(animated);
            }
        });
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows the top fragment's navigation item and toolbar items.
     */
    private void topDidChange() {
        FMSFragment top = getTopFragment();
        if (barFragment != null && barFragment != top) {
            barFragment.getNavigationItem().setChangeListener(null);
        }
        barFragment = top;
        if (navigationBar == null) {
            return;
        }
        if (top == null) {
            navigationBar.showNavigationItem(null, false);
            return;
        }
        FMSNavigationItem item = top.getNavigationItem();
        item.setChangeListener(this::updateNavigationBar);
        updateNavigationBar();
        if (toolbar != null) {
            toolbar.setItems(top.getToolbarItems());
        }
    }

    private void updateNavigationBar() {
        FMSFragment top = getTopFragment();
        if (navigationBar == null || top == null) {
            return;
        }
        FMSNavigationItem item = top.getNavigationItem();
        navigationBar.setVisibility(item.navigationBarHidden ? View.GONE : View.VISIBLE);
        navigationBar.showNavigationItem(item, fragments.size() > 1 && !item.getHidesBackButton());
    }
}
