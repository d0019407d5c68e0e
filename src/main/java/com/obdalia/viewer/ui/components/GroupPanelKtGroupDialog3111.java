package com.obdalia.viewer.ui.components;

import androidx.compose.material3.TabKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableIntState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

final class GroupPanelKtGroupDialog3111 implements Function2 {
    final MutableIntState selectedTabState;

    GroupPanelKtGroupDialog3111(MutableIntState selectedTabState) {
        this.selectedTabState = selectedTabState;
    }

    @Override // kotlin.jvm.functions.Function2
    public Object invoke(Object composer, Object changed) {
        invoke((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int changed) {
        // Mask 3 equal to 2 with the composer skipping means both tabs are left as previously
        // composed.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1194863465, changed, -1,
                        "com.obdalia.viewer.ui.components.GroupDialog.<anonymous>.<anonymous>.<anonymous> (GroupPanel.kt:261)");
            }
            // The Create tab is selected only when the index is exactly 0.
            boolean createSelected = GroupPanelKt.GroupDialog$lambda$37(this.selectedTabState) == 0;
            // Each tab's handler sits in its own replace group with a distinct key, so the two
            // remembered values never swap.
            composer.startReplaceGroup(2081016834);
            MutableIntState createState = this.selectedTabState;
            // The click handler is remembered so it survives recomposition
            Object rememberedCreateClick = composer.rememberedValue();
            // Empty means nothing is stored in this slot yet. The handler is built once and reused
            // afterwards, so Tab gets the same instance on every pass.
            if (rememberedCreateClick == Composer.Companion.getEmpty()) {
                rememberedCreateClick = (Function0<Unit>) () -> {
                    // Clicking Create sets the tab index to 0.
                    GroupPanelKt.GroupDialog$lambda$38(createState, 0);
                    return Unit.INSTANCE;
                };
                composer.updateRememberedValue(rememberedCreateClick);
            }
            Function0 onCreateClick = (Function0) rememberedCreateClick;
            composer.endReplaceGroup();
            TabKt.Tab_bogVsAg(createSelected, onCreateClick, null, false, 0L, 0L, null,
                    ComposableSingletons$GroupPanelKt.INSTANCE.getLambda_6$composeApp_release(), composer, 12582960,
                    124);
            // The index is read again for Join, which is selected only at exactly 1. Any value
            // other than 0 or 1 selects neither tab.
            boolean joinSelected = GroupPanelKt.GroupDialog$lambda$37(this.selectedTabState) == 1;
            composer.startReplaceGroup(2081022690);
            MutableIntState joinState = this.selectedTabState;
            Object rememberedJoinClick = composer.rememberedValue();
            if (rememberedJoinClick == Composer.Companion.getEmpty()) {
                rememberedJoinClick = (Function0<Unit>) () -> {
                    // Clicking Join sets the tab index to 1. Both handlers write to the same state
                    // object.
                    GroupPanelKt.GroupDialog$lambda$38(joinState, 1);
                    return Unit.INSTANCE;
                };
                composer.updateRememberedValue(rememberedJoinClick);
            }
            Function0 onJoinClick = (Function0) rememberedJoinClick;
            composer.endReplaceGroup();
            TabKt.Tab_bogVsAg(joinSelected, onJoinClick, null, false, 0L, 0L, null,
                    ComposableSingletons$GroupPanelKt.INSTANCE.getLambda_7$composeApp_release(), composer, 12582960,
                    124);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }
}
