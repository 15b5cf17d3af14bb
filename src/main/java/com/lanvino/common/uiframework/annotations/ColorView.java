package com.lanvino.common.uiframework.annotations;

import com.lanvino.common.controller.settings.ESetting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An injected view that AbstractScreen colours through the customizer for its class: fore and back
 * name the colour settings, inv asks for the inverse scheme, tag selects a customizer variant.
 * ColorTransparent, the default, means "not given": the customizer then gets no key for that colour.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ColorView {
    ESetting fore() default ESetting.ColorTransparent;
    ESetting back() default ESetting.ColorTransparent;
    boolean inv() default false;
    int tag() default 0;
}
