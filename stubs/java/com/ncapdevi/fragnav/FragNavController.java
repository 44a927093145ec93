// Stand-in for the fragment navigator library (frag-nav, not served by any registry), with only the
// members its caller uses. It keeps one back stack per root tab in a container view.
package com.ncapdevi.fragnav;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FragNavController {
    /** Builds the root fragment of each tab. */
    public interface RootFragmentListener {
        Fragment getRootFragment(int index);

        int getNumberOfRootFragments();
    }

    /** Told of each push or pop and of each tab switch. */
    public interface TransactionListener {
        void onFragmentTransaction(Fragment fragment, TransactionType type);

        void onTabTransaction(Fragment fragment, int index);
    }

    public enum TransactionType {
        PUSH, POP
    }

    private final FragmentManager manager;
    private final int containerId;
    private final List<Stack<Fragment>> stacks = new ArrayList<>();
    private RootFragmentListener adapter;
    private TransactionListener listener;
    private int current;
    private int tagCount;

    public FragNavController(FragmentManager manager, int containerId) {
        this.manager = manager;
        this.containerId = containerId;
    }

    public void setTransactionListener(TransactionListener listener) {
        this.listener = listener;
    }

    public void setRootFragmentListener(RootFragmentListener adapter) {
        this.adapter = adapter;
    }

    /** Starts on the tab at the index. Fragments restored from a saved state are removed first. */
    public void initialize(int index, Bundle savedInstanceState) {
        // The savedInstanceState argument is never read: fragments left in the container are
        // removed and every tab starts again from its root, whereas frag-nav restores its stacks
        // and current tab from that bundle.
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment fragment : manager.getFragments()) {
            if (fragment.getId() == containerId) transaction.remove(fragment);
        }
        stacks.clear();
        for (int i = 0; i < adapter.getNumberOfRootFragments(); i++) stacks.add(new Stack<>());
        current = index;
        show(transaction, null, root(index));
    }

    /** Switches to the tab at the index, showing the top of its stack. */
    public void switchTab(int index) {
        if (index == current) return;
        Fragment previous = top();
        current = index;
        Fragment next = root(index);
        show(manager.beginTransaction(), previous, next);
        if (listener != null) listener.onTabTransaction(next, index);
    }

    /** Pushes a fragment onto the current tab. */
    public void pushFragment(Fragment fragment) {
        Fragment previous = top();
        stacks.get(current).push(fragment);
        show(manager.beginTransaction(), previous, fragment);
        if (listener != null) listener.onFragmentTransaction(fragment, TransactionType.PUSH);
    }

    /** Pops one fragment off the current tab; a root stays. */
    public void popFragment() {
        Stack<Fragment> stack = stacks.get(current);
        if (stack.size() < 2) return;
        Fragment popped = stack.pop();
        FragmentTransaction transaction = manager.beginTransaction().remove(popped);
        show(transaction, null, stack.peek());
        if (listener != null) listener.onFragmentTransaction(stack.peek(), TransactionType.POP);
    }

    /** Pops the current tab back to its root. */
    public void clearStack() {
        Stack<Fragment> stack = stacks.get(current);
        if (stack.size() < 2) return;
        FragmentTransaction transaction = manager.beginTransaction();
        while (stack.size() > 1) transaction.remove(stack.pop());
        show(transaction, null, stack.peek());
        if (listener != null) listener.onFragmentTransaction(stack.peek(), TransactionType.POP);
    }

    public boolean isRootFragment() {
        return stacks.get(current).size() <= 1;
    }

    public int getCurrentStackIndex() {
        return current;
    }

    private Fragment top() {
        Stack<Fragment> stack = stacks.get(current);
        return stack.isEmpty() ? null : stack.peek();
    }

    private Fragment root(int index) {
        Stack<Fragment> stack = stacks.get(index);
        if (stack.isEmpty()) stack.push(adapter.getRootFragment(index));
        return stack.peek();
    }

    private void show(FragmentTransaction transaction, Fragment previous, Fragment next) {
        if (previous != null && previous != next) transaction.detach(previous);
        if (next.isDetached()) {
            transaction.attach(next);
        } else if (!next.isAdded()) {
            transaction.add(containerId, next, next.getClass().getName() + (tagCount++));
        }
        transaction.commitNowAllowingStateLoss();
    }
}
