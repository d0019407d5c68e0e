/*
 * Draws one row of a lazy whisper list: a lock icon next to the whisper's name (or its members'
 * labels joined by commas) and a member count. Tapping the row calls onSelect with that row's
 * whisper through a WhisperListSelectAction that is remembered for the row.
 */
package com.obdalia.viewer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obdalia.viewer.data.model.Whisper

internal class WhisperListItemContent(
    private val items: List<Whisper>,
    private val onSelect: (Whisper) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val whisper = items[index]
        // Keyed on onSelect and whisper, so the same action object is reused across recompositions
        // until either changes, instead of a new one being built each time.
        val onClick = remember(onSelect, whisper) { WhisperListSelectAction(onSelect, whisper) }
        // Modifier order matters here. Clip comes before background and clickable, so both the
        // fill and the press ripple keep the 8dp rounded corners. Clickable comes before padding,
        // so the 12dp inset is part of the tap area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(onClick = onClick)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.Lock,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(12.dp))
            Column {
                // Unnamed whispers are labelled by their members
                Text(
                    text = whisper.name ?: whisper.members.joinToString(", ", transform = WhisperMemberNameLabel),
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The count is the size of members, so an empty list shows 0 members.
                Text(
                    text = "${whisper.members.size} members",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
