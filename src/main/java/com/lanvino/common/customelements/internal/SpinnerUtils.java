/*
 * Fills spinners through an ArrayAdapter that uses the platform's simple spinner layouts, and
 * attaches selection listeners. OnItemSelectedAdapter lets a caller override only the callback it
 * needs.
 */
package com.lanvino.common.customelements.internal;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;


/**
 * Fills spinners with plain text choices and listens to them.
 */
public final class SpinnerUtils {

    private SpinnerUtils() {
    }

    public static void populateSpinner(Spinner spinner, String... choices) {
        // Each call replaces the spinner's adapter; with no choices the spinner is left empty.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_item, choices);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public static void setSpinnerListener(Spinner spinner, AdapterView.OnItemSelectedListener listener) {
        spinner.setOnItemSelectedListener(listener);
    }

    /**
     * A listener that needs only some of the calls.
     */
    public abstract static class OnItemSelectedAdapter implements AdapterView.OnItemSelectedListener {
        /**
         * Both callbacks do nothing unless they are overridden.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
