/*
 * Maps a view class to the customizer that will restyle views of that class. It tests the class
 * against a fixed sequence of view types and returns a new customizer for the first one it
 * matches. The context, settings reader, coloring helper and brand colors given to the constructor
 * are kept and passed on to whichever customizer is built, so every customizer from one factory
 * reads the same settings. A class that matches nothing is reported through CrashInDebug and still
 * gets a customizer, one whose methods do nothing.
 */
package com.lanvino.common.uiframework.branding;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.customelements.answer.AnswerView;
import com.lanvino.common.customelements.internal.views.buttons.DialerButton;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.CrashInDebug;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

public class AbstractCustomizerFactory
{

    private static final String TAG = AbstractCustomizerFactory.class.getSimpleName();

        /**
         * These are shared by every customizer this factory builds; each customizer receives only
         * the ones its constructor takes.
         */
        private final Context mContext;
    private final ISettingsReader<ESetting> mSettings;
    private final Coloring mColoring;
    private final BrandColors mBrandColors;

        public AbstractCustomizerFactory(final  Context context,
                                     final ISettingsReader<ESetting> settings,
                                     final Coloring coloring, final BrandColors brandColors)
    {
        this.mContext = context;
        this.mSettings = settings;
        this.mColoring = coloring;
        this.mBrandColors = brandColors;
    }

    /**
     * The tests run in order and the first match wins; most use isAssignableFrom, so subclasses
     * match too. A null class throws NullPointerException at the first isAssignableFrom call,
     * because the == test alone is false.
     */
    public AbstractCustomizer getCustomizer(Class<?> clazz)
    {
        if(clazz == IndexLettersView.class
                || IndexLettersView.class.isAssignableFrom(clazz))
        {
            return new IndexLettersCustomizer(mSettings, mBrandColors);
        }

        if(clazz == TabsLayout.class
                || TabsLayout.class.isAssignableFrom(clazz))
        {
            return new TabsLayoutCustomizer(mSettings);
        }
        // Toolbar is a ViewGroup, so this test has to stay ahead of the ViewGroup test below, or
        // toolbars would get ViewGroupCustomizer.
        if (clazz == Toolbar.class
                || Toolbar.class.isAssignableFrom(clazz))
        {
            return new ToolbarCustomizer(mContext, mSettings, mColoring);
        }

        // FloatingActionButton is an ImageView subclass, so it must be tested before ImageView;
        // swapping the two would send these buttons to ImageViewCustomizer.
        if (clazz == FloatingActionButton.class
                || FloatingActionButton.class.isAssignableFrom(clazz))
        {
            return new FloatingActionButtonCustomizer(mSettings, mColoring);
        }

        if (clazz == ImageView.class
                || ImageView.class.isAssignableFrom(clazz))
        {
            return new ImageViewCustomizer(mSettings, mColoring);
        }

        // ListView, EditText, TextView and Button use exact-class checks, so their subclasses skip
        // these branches; a ListView subclass, for example, ends up at the ViewGroup test.
        if(clazz == ListView.class)
        {
            return new ListViewCustomizer(mContext, mSettings);
        }

        if(clazz == EditText.class)
        {
            return new EditTextCustomizer(mSettings);
        }

        if (clazz == TextView.class
                || clazz == Button.class )
        {
            return new TextViewCustomizer(mSettings);
        }

        if (clazz == TabLayout.class
                || TabLayout.class.isAssignableFrom(clazz))
        {
            return new TabLayoutCustomizer(mSettings);
        }

        // This is the catch-all for container views, so the tests below it are only reached by
        // classes that are not ViewGroups.
        if (clazz == ViewGroup.class
                || ViewGroup.class.isAssignableFrom(clazz))
        {
            return new ViewGroupCustomizer(mContext, mSettings, mColoring);
        }

        if (clazz == ProgressBar.class
                || ProgressBar.class.isAssignableFrom(clazz))
        {
            return new ProgressBarCustomizer(mSettings);
        }

        if (clazz == AnswerView.class
                || AnswerView.class.isAssignableFrom(clazz))
        {
            return new AnswerViewCustomizer(mSettings);
        }

        if (clazz == DialerButton.class
                || DialerButton.class.isAssignableFrom(clazz))
        {
            return new DialerButtonCustomizer(mSettings);
        }

        // This is reached only when no test matched; the anonymous customizer ignores setTarget
        // and applyChanges, so callers can use the result without a null check.
        CrashInDebug.with("AbstractCustomizerFactory",
                "Cannot assign UI customizer for " + clazz.getSimpleName());
        return new AbstractCustomizer()
        {
            @Override
            public void applyChanges()
            {

            }
            @Override
            public void setTarget(View target)
            {

            }
        };
    }

}
