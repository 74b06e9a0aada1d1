/*
 * Manages one fragment container through a FragmentManager. navigateTo replaces the container's
 * root fragment without a back-stack entry and remembers its tag; the show methods add fragments
 * on top and push back-stack entries named by the same tag. getCurrentFragment turns the top
 * entry's name, or the remembered root tag when the stack is empty, back into a fragment. A pop
 * lock decides whether navigateTo and getCurrentFragmentName first clear every entry, and a
 * back-stack listener registered at construction reports the current fragment on each change.
 */
package com.ixtatia.dashcamng.android.navigation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentStack {

    protected final FragmentManager fragmentManager;
    protected final int containerId;
    /**
     * Tag of the fragment last passed to navigateTo; it stays null until navigateTo is first
     * called.
     */
    private String currentFragmentName;

    /**
     * Starts locked, so popIfUnlocked, and the clearing inside navigateTo and
     * getCurrentFragmentName, do nothing until unlockPop is called.
     */
    private boolean popLocked = true;
    /**
     * Animation resource ids, where 0 means none, as the checks in showFragment and the show
     * methods treat them.
     */
    private int enterAnimation;
    private int exitAnimation;
    private int popEnterAnimation;
    private int popExitAnimation;
    private FragmentStackListener listener;

    public interface FragmentStackListener {
        void onFragmentChanged(Fragment currentFragment);
    }

    public FragmentStack(FragmentManager fragmentManager, int containerId, int enterAnimation, int exitAnimation, int popEnterAnimation, int popExitAnimation) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.enterAnimation = enterAnimation;
        this.exitAnimation = exitAnimation;
        this.popEnterAnimation = popEnterAnimation;
        this.popExitAnimation = popExitAnimation;

        // The listener field is read when the event fires, so a listener set after construction
        // still gets the events; this class never removes the registration.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (listener != null) {
                    listener.onFragmentChanged(getCurrentFragment());
                }
            }
        });
    }

    /**
     * No addToBackStack here, so the root swap cannot be popped and does not count in
     * getBackStackCount; executePendingTransactions runs it at once so the fragment is attached
     * when navigateTo returns.
     */
    private void commitFragment(Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, fragment, getFragmentTag(fragment));
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Does nothing while locked; otherwise it keeps calling popBackStackImmediate() until it
     * returns false.
     */
    public void popIfUnlocked() {
        if (popLocked) return;

        // popBackStackImmediate returns false once there is nothing left to pop, so the empty loop
        // clears the whole stack.
        while (fragmentManager.popBackStackImmediate()) {

        }
    }


    /**
     * Example: navigateTo(A) sets the root tag "A"; showFragment(B) then pushes an entry named
     * "B", so the top entry's name "B" finds B; after popping, the count is 0 and "A" is used.
     */
    public Fragment getCurrentFragment() {
        String tag;
        if (fragmentManager.getBackStackEntryCount() == 0) {
            tag = currentFragmentName;
        } else {
            tag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
        }
        return fragmentManager.findFragmentByTag(tag);
    }

    public String getCurrentFragmentName() {
        // Reading the name can clear all back-stack entries as a side effect when the pop lock is
        // off.
        if (getBackStackCount() > 0) popIfUnlocked();
        return currentFragmentName;
    }

    public int getBackStackCount() {
        return fragmentManager.getBackStackEntryCount();
    }


    /**
     * Two instances of the same class get the same tag, both as fragment tag and back-stack entry
     * name.
     */
    protected String getFragmentTag(Fragment fragment) {
        return fragment.getClass().getSimpleName();
    }

    public void popBackStack() {
        fragmentManager.popBackStackImmediate();
    }

    public void showFragment(Fragment fragment) {
        // Any nonzero pop animation chooses the full variant, e.g. pop-enter 0 and pop-exit set
        // still goes full.
        if (popEnterAnimation != 0 || popExitAnimation != 0) {
            showFragmentAnimatedFull(fragment, enterAnimation, exitAnimation, popEnterAnimation, popExitAnimation);
        } else {
            showFragmentAnimated(fragment, enterAnimation, exitAnimation);
        }
    }

    public void showFragmentAnimated(Fragment fragment, int enterAnim, int exitAnim) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack(getFragmentTag(fragment));

        // Both ids must be nonzero; if only one is set, no custom animation is applied at all.
        if (enterAnim != 0 && exitAnim != 0) {
            transaction.setCustomAnimations(enterAnim, exitAnim);
        }
        // add rather than replace keeps the fragment below in the container while this one sits on
        // top.
        transaction.add(containerId, fragment, getFragmentTag(fragment));
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    public void showFragmentAnimatedFull(Fragment fragment, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack(getFragmentTag(fragment));

        if (enterAnim != 0 && exitAnim != 0) {
            // The pop animations are only applied when enter and exit are both nonzero, whatever
            // their own values.
            transaction.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim);
        }
        transaction.add(containerId, fragment, getFragmentTag(fragment));
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    public void popAll() {
        // Unlike popIfUnlocked this ignores the lock; each pop runs immediately and fires the
        // back-stack listener once.
        while (getBackStackCount() >= 1) {
            popBackStack();
        }
    }

    public boolean isPopUnlocked() {
        return !popLocked;
    }

    public void lockPop() {
        popLocked = true;
    }

    public void unlockPop() {
        popLocked = false;
    }


    public void setListener(FragmentStackListener listener) {
        this.listener = listener;
    }


    /**
     * When locked, existing back-stack entries are left in place and the replace still runs.
     */
    public void navigateTo(Fragment fragment) {
        if (getBackStackCount() > 0) {
            popIfUnlocked();
        }

        // Set before the commit so that, with an empty stack, getCurrentFragment resolves to the
        // new fragment as soon as the commit has executed.
        currentFragmentName = getFragmentTag(fragment);

        commitFragment(fragment);
    }
}
