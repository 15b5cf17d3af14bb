/*
 * Builds an AbstractCustomizerFactory from BriaGraph's application, settings and coloring, plus
 * the result of calling brandColors().
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.branding.AbstractCustomizerFactory

internal object AbstractCustomizerFactoryInitializer : () -> AbstractCustomizerFactory {

    override fun invoke(): AbstractCustomizerFactory =

        AbstractCustomizerFactory(BriaGraph.application, BriaGraph.settings, BriaGraph.coloring, BriaGraph.brandColors())
}
