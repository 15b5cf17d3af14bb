/*
 * Runs show, hide and slide animations of views, each lasting 250 ms. Circular reveals are kept in
 * a shared list so that clear() can end any still running. Vertical slides go through the view's
 * own ViewPropertyAnimator and are not tracked. A reveal hide makes the view INVISIBLE only in its
 * end callback, so ending it early through clear() still leaves the view hidden.
 */
package com.lanvino.common.customelements.internal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewAnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Show, hide and slide animations of views.
 */
public final class AnimationUtils {

    /** Bundle flag: make the view invisible once it slid away. */
    public static final String FLAG_MAKE_INVISIBLE_AFTER_ANIMATION = "FLAG_MAKE_INVISIBLE_AFTER_ANIMATION";

    private static final long DURATION_MS = 250;
    /**
     * Holds reveal animators from the moment start() adds them until their own end listener
     * removes them.
     */
    private static final List<Animator> sRunning = new ArrayList<>();

    private AnimationUtils() {
    }

    /**
     * Ends the reveal animations still running.
     */
    public static void clear() {
        // Loops over a copy because end() runs the end listener, which removes the animator from
        // sRunning during the loop.
        for (Animator animator : new ArrayList<>(sRunning)) {
            animator.end();
        }
        sRunning.clear();
    }

    public static void revealShowView(@NonNull View view, @NonNull Point center) {
        view.setVisibility(View.VISIBLE);
        // A circular reveal cannot run on a detached view, so such a view is only made visible.
        if (!view.isAttachedToWindow()) {
            return;
        }
        // The diagonal covers the whole view from any centre inside it; for example, a 300x400
        // view gives a radius of 500.
        float radius = (float) Math.hypot(view.getWidth(), view.getHeight());
        start(ViewAnimationUtils.createCircularReveal(view, center.x, center.y, 0, radius), null);
    }

    public static void revealHideView(@NonNull View view, @NonNull Point center) {
        if (!view.isAttachedToWindow()) {
            view.setVisibility(View.INVISIBLE);
            return;
        }
        float radius = (float) Math.hypot(view.getWidth(), view.getHeight());
        start(ViewAnimationUtils.createCircularReveal(view, center.x, center.y, radius, 0), () -> view.setVisibility(View.INVISIBLE));
    }

    private static void start(@NonNull Animator animator, @Nullable Runnable onEnd) {
        animator.setDuration(DURATION_MS);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                sRunning.remove(animation);
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        sRunning.add(animator);
        animator.start();
    }

    /**
     * Slides the view up by the distance (negative moves up), then hides it if the flags say so.
     */
    public static void animateViewUp(@NonNull View view, int translationY, @Nullable Bundle flags) {
        // The flag is read once, before the slide starts, so changing the bundle later has no
        // effect.
        boolean hide = flags != null && flags.getBoolean(FLAG_MAKE_INVISIBLE_AFTER_ANIMATION, false);
        view.animate().translationY(translationY).setDuration(DURATION_MS)
                .withEndAction(() -> {
                    if (hide) {
                        view.setVisibility(View.INVISIBLE);
                    }
                }).start();
    }

    /**
     * Makes the view visible at the distance given and slides it back to its place.
     */
    public static void animateViewDown(@NonNull View view, int fromTranslationY) {
        // Moving the view to its offset before making it visible keeps it from flashing at its
        // resting place.
        view.setTranslationY(fromTranslationY);
        view.setVisibility(View.VISIBLE);
        view.animate().translationY(0).setDuration(DURATION_MS).start();
    }
}
