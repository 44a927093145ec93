// Stand-in for the fragment navigator library (frag-nav, not served by any registry), under the
// names its caller uses. It keeps one back stack per root tab in a container view: s starts it,
// K switches tab, z pushes, v pops one fragment, f pops back to the tab's root, t tells whether
// the current fragment is a root and o gives the current tab.
package c.c.a;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class a {
    /** Builds the root fragment of each tab. */
    public interface b {
        Fragment a(int index);

        int b();
    }

    /** Told of each push or pop (a) and of each tab switch (b). */
    public interface c {
        void a(Fragment fragment, d type);

        void b(Fragment fragment, int index);
    }

    public enum d {
        PUSH, POP
    }

    private final FragmentManager manager;
    private final int containerId;
    private final List<Stack<Fragment>> stacks = new ArrayList<>();
    private b adapter;
    private c listener;
    private int current;
    private int tagCount;

    public a(FragmentManager manager, int containerId) {
        this.manager = manager;
        this.containerId = containerId;
    }

    public void G(c listener) {
        this.listener = listener;
    }

    public void F(b adapter) {
        this.adapter = adapter;
    }

    /** Starts on the tab at the index. Fragments restored from a saved state are removed first. */
    public void s(int index, Bundle savedInstanceState) {
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment fragment : manager.getFragments()) {
            if (fragment.getId() == containerId) transaction.remove(fragment);
        }
        stacks.clear();
        for (int i = 0; i < adapter.b(); i++) stacks.add(new Stack<>());
        current = index;
        show(transaction, null, root(index));
    }

    /** Switches to the tab at the index, showing the top of its stack. */
    public void K(int index) {
        if (index == current) return;
        Fragment previous = top();
        current = index;
        Fragment next = root(index);
        show(manager.beginTransaction(), previous, next);
        if (listener != null) listener.b(next, index);
    }

    /** Pushes a fragment onto the current tab. */
    public void z(Fragment fragment) {
        Fragment previous = top();
        stacks.get(current).push(fragment);
        show(manager.beginTransaction(), previous, fragment);
        if (listener != null) listener.a(fragment, d.PUSH);
    }

    /** Pops one fragment off the current tab; a root stays. */
    public void v() {
        Stack<Fragment> stack = stacks.get(current);
        if (stack.size() < 2) return;
        Fragment popped = stack.pop();
        FragmentTransaction transaction = manager.beginTransaction().remove(popped);
        show(transaction, null, stack.peek());
        if (listener != null) listener.a(stack.peek(), d.POP);
    }

    /** Pops the current tab back to its root. */
    public void f() {
        Stack<Fragment> stack = stacks.get(current);
        if (stack.size() < 2) return;
        FragmentTransaction transaction = manager.beginTransaction();
        while (stack.size() > 1) transaction.remove(stack.pop());
        show(transaction, null, stack.peek());
        if (listener != null) listener.a(stack.peek(), d.POP);
    }

    public boolean t() {
        return stacks.get(current).size() <= 1;
    }

    public int o() {
        return current;
    }

    private Fragment top() {
        Stack<Fragment> stack = stacks.get(current);
        return stack.isEmpty() ? null : stack.peek();
    }

    private Fragment root(int index) {
        Stack<Fragment> stack = stacks.get(index);
        if (stack.isEmpty()) stack.push(adapter.a(index));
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
