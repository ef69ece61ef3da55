/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): the base
 * of every screen, with a navigation item, appearance callbacks and modal presentation.
 */
package com.zalnolin.fmslib.ui;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

/**
 * A screen. It is shown as the root of an FMSFragmentActivity, as one fragment of an
 * FMSNavigationController's stack, or presented modally over another FMSFragment.
 * <p>
 * viewWillAppear/viewDidAppear run when it becomes the visible screen (its view exists and it is
 * resumed), viewWillDisappear/viewDidDisappear when another screen covers it or it goes away.
 */
public class FMSFragment extends Fragment {

    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FMSNavigationItem navigationItem;

    /** The navigation controller whose stack holds this fragment (set while it is in the stack). */
    FMSNavigationController navigationController;

    /** The fragment this one presented, shown over it. */
    FMSFragment presentedFragment;
    /** The fragment that presented this one (null when the activity presented it without a root). */
    FMSFragment presentingFragment;
    /** True while this fragment is shown modally. */
    boolean isPresented;

    /** True between the appear and the disappear callbacks. */
    private boolean appeared;
    /** An appearance asked for before the view was ready; it runs once the fragment is resumed. */
    private boolean pendingAppear;
    private boolean pendingAppearAnimated;

    /**
     * True when this fragment is shown again because the fragments above it were popped from its
     * navigation controller; false when it was pushed. Set before its view is created again.
     */
    protected boolean wasPoppedFromNavigationController;

    /**
     * The title, title view and bar items that the navigation bar shows while this fragment is on
     * top. Never null.
     */
    public FMSNavigationItem getNavigationItem() {
        if (navigationItem == null) {
            navigationItem = new FMSNavigationItem();
        }
        return navigationItem;
    }

    /**
     * The navigation controller whose stack holds this fragment, or null.
     */
    public FMSNavigationController getNavigationController() {
        return navigationController;
    }

    /**
     * The hosting activity, or null when it is not attached to an FMSFragmentActivity.
     */
    public FMSFragmentActivity getFragmentActivity() {
        FragmentActivity activity = getActivity();
        return activity instanceof FMSFragmentActivity ? (FMSFragmentActivity) activity : null;
    }

    /**
     * Sets the title of this fragment's navigation item.
     */
    public void setTitle(String title) {
        getNavigationItem().setTitle(title);
    }

    /**
     * The items this fragment wants in its navigation controller's bottom toolbar; null for none.
     */
    public List<FMSBarButtonItem> getToolbarItems() {
        return null;
    }

    public void viewWillAppear(boolean animated) {
    }

    public void viewDidAppear(boolean animated) {
    }

    public void viewWillDisappear(boolean animated) {
    }

    public void viewDidDisappear(boolean animated) {
    }

    /**
     * Handles a back press: a fragment presented over this one handles it or is dismissed;
     * otherwise onBackPressed() decides. Returns true when the press was consumed.
     */
    public boolean handleBackButton(boolean animated) {
        if (presentedFragment != null) {
            if (!presentedFragment.handleBackButton(animated)) {
                dismiss(animated, null);
            }
            return true;
        }
        return onBackPressed();
    }

    /**
     * Lets the fragment consume a back press before it is popped or dismissed.
     */
    protected boolean onBackPressed() {
        return false;
    }

    /**
     * Shows the fragment modally over this one (over the fragment this one already presents, if
     * any). onFinish runs once it is shown.
     */
    public void present(FMSFragment fragment, boolean animated, Runnable onFinish) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> present(fragment, animated, onFinish));
            return;
        }
        FMSFragment presenter = this;
        while (presenter.presentedFragment != null) {
            presenter = presenter.presentedFragment;
        }
        FMSFragmentActivity activity = getFragmentActivity();
        if (activity != null) {
            activity.presentFragment(presenter, fragment, animated, onFinish);
        }
    }

    /**
     * Closes the fragment this one presented, then runs onFinish (null allowed). Called on a
     * presented fragment, it asks its presenter to dismiss it, so the dismissal always goes through
     * the presenter's dismiss.
     */
    protected void dismiss(boolean animated, Runnable onFinish) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> dismiss(animated, onFinish));
            return;
        }
        if (presentedFragment != null) {
            FMSFragmentActivity activity = getFragmentActivity();
            if (activity != null) {
                activity.dismissFragment(this, presentedFragment, animated, onFinish);
            }
        } else if (presentingFragment != null) {
            presentingFragment.dismiss(animated, onFinish);
        } else if (isPresented) {
            FMSFragmentActivity activity = getFragmentActivity();
            if (activity != null) {
                activity.dismissFragment(null, this, animated, onFinish);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingAppear) {
            // Posted so that the subclass's own onResume has finished first.
            mainHandler.post(() -> {
                if (pendingAppear && isResumed() && getView() != null) {
                    pendingAppear = false;
                    performAppear(pendingAppearAnimated);
                }
            });
        }
    }

    /**
     * Marks this fragment as the visible screen: runs viewWillAppear and viewDidAppear now if its
     * view is ready, or once it is resumed. Nothing happens while a presented fragment covers it.
     */
    void performAppear(boolean animated) {
        if (appeared || presentedFragment != null) {
            return;
        }
        if (getView() == null || !isResumed()) {
            pendingAppear = true;
            pendingAppearAnimated = animated;
            return;
        }
        pendingAppear = false;
        appeared = true;
        viewWillAppear(animated);
        viewDidAppear(animated);
    }

    /**
     * Marks this fragment as no longer visible: runs viewWillDisappear and viewDidDisappear if it
     * had appeared.
     */
    void performDisappear(boolean animated) {
        pendingAppear = false;
        if (!appeared) {
            return;
        }
        appeared = false;
        viewWillDisappear(animated);
        viewDidDisappear(animated);
    }

    boolean hasAppeared() {
        return appeared;
    }
}
