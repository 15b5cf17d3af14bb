/*
 * Back stack for a pager in which each page, keyed by screen set ordinal, has its own stack of
 * screens. A main stack records the ordinal of every push in order. push adds the ordinal there
 * and the screen to that page's stack, and pop takes the last ordinal and pops that page's stack,
 * so going back crosses pages in the order screens were pushed. peek reads the same top without
 * removing it, and peekAllInteractive gives the top of every page. saveState and restoreState pass
 * the live collections themselves.
 */
package com.lanvino.common.uiframework.screens;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.util.Log;

import java.util.Arrays;
import java.util.Stack;

public class PagerBackStack {

    private static final String TAG = "PagerBackStack";

    /**
     * Page ordinals in push order, one entry per accepted push, so each entry matches one screen
     * in a page stack.
     */
    private Stack<Integer>                      mStack;
    /**
     * Screen stacks keyed by screen set ordinal.
     */
    private SparseArray<Stack<IScreenEnum>>     mStackMap;

    public PagerBackStack(int size) {
        mStack = new Stack<>();
        mStackMap = new SparseArray<>();

        // Creates empty stacks for ordinals 0 to size-1 up front, so peekAllInteractive lists
        // every page even before it has screens; for example, size 3 gives keys 0, 1 and 2.
        for (int i = 0; i < size; i++) {
            getStack(i);
        }
    }

    @NonNull
    private Stack<IScreenEnum> getStack(int ordinal) {
        Stack<IScreenEnum> stack = mStackMap.get(ordinal);
        if (stack == null) {
            stack = new Stack<>();
            mStackMap.put(ordinal, stack);
        }
        return stack;
    }

    public void push(@NonNull IScreenEnum screen) {
        // Pushing the screen already on top is ignored, but a screen that is deeper in a stack is
        // pushed again.
        if (screen.equals(peek())) {
            debug("Already on stack: " + screen.name());
            return;
        }

        // The screen set ordinal picks the page, and an ordinal beyond the constructor size gets a
        // stack on demand through getStack.
        int ordinal = screen.getScreenSet().ordinal();
        mStack.push(ordinal);

        debug("Pushing " + screen.name() + " to stack " + ordinal);
        getStack(ordinal).push(screen);
    }

    @Nullable
    public IScreenEnum pop() {
        if (mStack.empty()) {
            debug("Main stack is empty, popping null");
            return null;
        }

        // The main entry is consumed before the page stack is checked, so an empty page stack
        // still costs one main entry.
        int ordinal = mStack.pop();
        Stack<IScreenEnum> stack = mStackMap.get(ordinal);

        if (stack.empty()) {
            debug("Page stack is empty, popping null");
            return null;
        }

        IScreenEnum screen = stack.pop();
        Log.d(TAG, "Popped " + screen.name() + " from stack " + ordinal);

        return screen;
    }

    @Nullable
    public IScreenEnum peek() {
        if (mStack.empty()) {
            debug("Main stack is empty, peeking null");
            return null;
        }

        int ordinal = mStack.peek();
        // Reads the top of the page that was pushed to last, not of the highest page.
        IScreenEnum screen = mStackMap.get(ordinal).peek();

        debug("Peeking " + (screen == null ? "null" : screen.name()) + " from stack " + ordinal);
        return screen;
    }

    @Nullable
    public IScreenEnum[] peekAllInteractive() {
        if (mStack.empty()) {
            debug("Main stack is empty, peeking null interactive screens");
            return null;
        }

        // Page ordinals are sorted ascending so array index follows page order. For example, keys
        // 0, 1 and 2 with page 1 empty yield [top of 0, null, top of 2].
        int[] keys = new int[mStackMap.size()];

        for (int i = 0; i < mStackMap.size(); i++) {
            keys[i] = mStackMap.keyAt(i);
        }

        Arrays.sort(keys);

        IScreenEnum[] screens = new IScreenEnum[keys.length];

        for (int i = 0; i < keys.length; i++) {
            Stack<IScreenEnum> stack = getStack(keys[i]);

            if (stack.empty()) {
                screens[i] = null;
                continue;
            }

            screens[i] = stack.peek();
        }

        return screens;
    }

    public boolean isEmpty() {
        return mStack.isEmpty();
    }

    public void clear() {
        mStack.clear();
        mStackMap.clear();
    }

    /**
     * Logs only when ClientConfig reports debug mode.
     */
    private void debug(@NonNull String message) {
        if (ClientConfig.get().isDebugMode()) {
            Log.d(TAG, message);
        }
    }

    public PagerBackStackState saveState() {
        // The state shares the live stack and map, so later pushes or pops also change a state
        // saved earlier.
        return new PagerBackStackState(mStack, mStackMap);
    }

    public void restoreState(@Nullable PagerBackStackState state) {
        if (state != null) {
            // Adopts the saved collections as they are, and a null state leaves the current stacks
            // untouched.
            mStack = state.stateStack;
            mStackMap = state.stateStackMap;
        }
    }

    public static class PagerBackStackState {
        Stack<Integer>                  stateStack;
        SparseArray<Stack<IScreenEnum>> stateStackMap;

        public PagerBackStackState(@NonNull Stack<Integer> stateStack, @NonNull SparseArray<Stack<IScreenEnum>> stateStackMap) {
            this.stateStack = stateStack;
            this.stateStackMap = stateStackMap;
        }
    }


}
