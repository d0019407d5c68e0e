package com.obdalia.viewer.ui.components

import com.obdalia.viewer.data.model.WhisperMember

// Shows a member's user name, falling back to the user id
internal object WhisperMemberNameLabel : (WhisperMember) -> CharSequence {
    /**
     * The user id is shown only when userName is null; an empty userName is still used.
     */
    override fun invoke(it: WhisperMember): CharSequence = it.userName ?: it.userId
}
