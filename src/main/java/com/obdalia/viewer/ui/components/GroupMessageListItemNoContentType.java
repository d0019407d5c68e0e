/*
 * Returns null as the content type for every argument. The class keeps no state, so one shared
 * INSTANCE serves every caller.
 */
package com.obdalia.viewer.ui.components;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class GroupMessageListItemNoContentType extends Lambda implements Function1 {
    public static final GroupMessageListItemNoContentType INSTANCE = new GroupMessageListItemNoContentType();

    public GroupMessageListItemNoContentType() {
        super(1);
    }

    @Override
    public final Void invoke(Object item) {
        return null;
    }
}
