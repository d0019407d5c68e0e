package com.obdalia.viewer.ui.components;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableIntState;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

final class GroupPanelKtGroupDialog112 implements Function3 {
    final MutableIntState selectedTabState;

    GroupPanelKtGroupDialog112(MutableIntState selectedTabState) {
        this.selectedTabState = selectedTabState;
    }

    @Override // kotlin.jvm.functions.Function3
    public Object invoke(Object scope, Object composer, Object changed) {
        invoke((RowScope) scope, (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(RowScope rowScope, Composer composer, int changed) {
        // Mask 0x11 equal to 16 with the composer skipping means the earlier title is kept as it
        // is.
        if ((changed & 0x11) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // Every tab index other than 0 shows Join, so an out-of-range value also reads as
            // Join.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-207484691, changed, -1,
                        "com.obdalia.viewer.ui.components.GroupDialog.<anonymous>.<anonymous> (GroupPanel.kt:308)");
            }
            // Tab 0 is "Create", tab 1 is "Join"
            TextKt.Text__4IGK_g(GroupPanelKt.GroupDialog$lambda$37(this.selectedTabState) == 0 ? "Create" : "Join",
                    null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0,
                    131070);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }
}
