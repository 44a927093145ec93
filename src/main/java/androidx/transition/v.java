package androidx.transition;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Pending scene roots are kept in c. Running transitions are kept per root in a thread-local map.
 */
public class v {
    private static Transition a = new AutoTransition();
    private static ThreadLocal<WeakReference<androidx.collection.ArrayMap<ViewGroup, ArrayList<Transition>>>> b_4 = new ThreadLocal<>();
    static ArrayList<ViewGroup> c = new ArrayList<>();

    public static void a(ViewGroup sceneRoot, Transition transition) {
        // A root already in c is skipped, so only one transition can be pending per root until its
        // next pre-draw or detach.
        if (!c.contains(sceneRoot) && androidx.core.view.ViewCompat.isLaidOut(sceneRoot)) {
            c.add(sceneRoot);
            if (transition == null) {
                transition = a;
            }
            // Works on a clone, so the caller's transition and the shared default a are never run
            // directly.
            Transition clone = transition.clone();
            // Order matters. d passes running transitions to V and calls n(root, true) now. The
            // listener calls n(root, false) on the next pre-draw.
            d(sceneRoot, clone);
            Scene.setCurrentScene(sceneRoot, null);
            c(sceneRoot, clone);
        }
    }

    static androidx.collection.ArrayMap<ViewGroup, ArrayList<Transition>> b() {
        androidx.collection.ArrayMap<ViewGroup, ArrayList<Transition>> reference;
        // The map is held only weakly. Once nothing else references it, b() hands out a new, empty
        // map.
        WeakReference<androidx.collection.ArrayMap<ViewGroup, ArrayList<Transition>>> weakReference = b_4.get();
        if (weakReference != null && (reference = weakReference.get()) != null) {
            return reference;
        }
        androidx.collection.ArrayMap<ViewGroup, ArrayList<Transition>> map = new androidx.collection.ArrayMap<>();
        weakReference = new WeakReference<>(map);
        b_4.set(weakReference);
        return map;
    }

    private static void c(ViewGroup sceneRoot, Transition transition) {
        // With a null transition or root, no listener is added, yet the root remains in c.
        if (transition != null && sceneRoot != null) {
            a_2 listener = new a_2(transition, sceneRoot);
            sceneRoot.addOnAttachStateChangeListener(listener);
            sceneRoot.getViewTreeObserver().addOnPreDrawListener(listener);
        }
    }

    private static void d(ViewGroup root, Transition transition) {
        ArrayList<Transition> runningTransitions = b().get(root);
        if (runningTransitions != null && runningTransitions.size() > 0) {
            Iterator<Transition> iter = runningTransitions.iterator();
            while (iter.hasNext()) {
                iter.next().pause(root);
            }
        }
        if (transition != null) {
            transition.captureValues(root, true);
        }
        Scene sceneUtils = Scene.getCurrentScene(root);
        if (sceneUtils != null) {
            sceneUtils.exit();
        }
    }

    // Starts the transition on the next pre-draw of the root, or stops it when the root is detached first.
    private static class a_2 implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
        Transition b;
        ViewGroup c;

        a_2(Transition transition, ViewGroup sceneRoot) {
            this.b = transition;
            this.c = sceneRoot;
        }

        private void a() {
            this.c.getViewTreeObserver().removeOnPreDrawListener(this);
            this.c.removeOnAttachStateChangeListener(this);
        }

        @Override
        public void onViewAttachedToWindow(View view) {
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            a();
            // Dropping the root from c lets a later call to a() schedule again.
            v.c.remove(this.c);
            ArrayList<Transition> transitions = v.b().get(this.c);
            if (transitions != null && transitions.size() > 0) {
                Iterator<Transition> iter = transitions.iterator();
                while (iter.hasNext()) {
                    iter.next().resume(this.c);
                }
            }
            this.b.clearValues(true);
        }

        @Override
        public boolean onPreDraw() {
            a();
            // False means the root is no longer pending, for example after a detach. The draw is
            // allowed to proceed without starting anything.
            if (!v.c.remove(this.c)) {
                return true;
            }
            // The end listener captures this map strongly. That keeps the weakly held map alive
            // while the transition runs.
            final androidx.collection.ArrayMap<ViewGroup, ArrayList<Transition>> runningMap = v.b();
            ArrayList<Transition> transitions = runningMap.get(this.c);
            ArrayList<Transition> previousTransitions = null;
            if (transitions == null) {
                transitions = new ArrayList<>();
                runningMap.put(this.c, transitions);
            } else if (transitions.size() > 0) {
                // This copy is taken before this.b is added, so Z below reaches only the older
                // transitions.
                previousTransitions = new ArrayList<>(transitions);
            }
            transitions.add(this.b);
            this.b.addListener(new TransitionListenerAdapter() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    runningMap.get(a_2.this.c).remove(transition);
                    transition.removeListener(this);
                }
            });
            // Called with false, matching d's earlier call with true. It comes before the older
            // transitions get Z and this.b is started with W.
            this.b.captureValues(this.c, false);
            if (previousTransitions != null) {
                Iterator<Transition> iter = previousTransitions.iterator();
                while (iter.hasNext()) {
                    iter.next().resume(this.c);
                }
            }
            this.b.playTransition(this.c);
            return true;
        }
    }
}
