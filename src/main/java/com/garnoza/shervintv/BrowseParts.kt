/*
 * Supplies the shared pieces the browse screens are built from: the poster card, a titled
 * horizontal rail of cards, a centred empty-state message and the navigation button, all coloured
 * from one small palette. Rail puts one Card per item into a LazyRow and calls artworkNeeded once
 * per item id as each card enters composition. Card keeps its own focus flag, which drives its
 * scale, background and title colour. Focus is claimed only when a caller passes restoreFocus,
 * which Rail never does.
 */
package com.garnoza.shervintv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.garnoza.shervintv.data.ContentItem
import com.garnoza.shervintv.data.ContentType

// The app's palette, the same as the update dialog's.
val Ink = Color(0xFF05060B)
/**
 * Background for unfocused cards, buttons and the search field.
 */
val Surface = Color(0xFF151824)
/**
 * Focus and selection colour; anything drawn on it uses Ink for contrast.
 */
val Cyan = Color(0xFF22D3EE)
/**
 * Secondary text such as subtitles, counts and setting labels.
 */
val Muted = Color(0xFFB0B7C5)

/**
 * A title's poster card: artwork over a plain placeholder, the title below. [restoreFocus] takes
 * the focus when the card appears (the title last opened).
 */
@Composable
fun Card(item: ContentItem, open: (ContentItem) -> Unit, restoreFocus: Boolean = false) {
    // Set only by onFocusChanged below; it scales the card by 6%, swaps Surface for Cyan and turns
    // the title from white to Ink.
    var focused by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // Keyed on item.id, so the request runs once per title while the card stays composed;
    // runCatching stops a failed request, such as one made before the requester is attached, from
    // leaving the effect.
    if (restoreFocus) LaunchedEffect(item.id) { runCatching { focusRequester.requestFocus() } }
    // Modifier order matters: focusRequester and onFocusChanged come before clickable so they act
    // on the focus target that clickable creates. Live cards are 190dp wide and all others 150dp.
    Column(
        Modifier
            .width(if (item.type == ContentType.LIVE) 190.dp else 150.dp)
            .scale(if (focused) 1.06f else 1f)
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .clickable(role = Role.Button) { open(item) }
            .background(if (focused) Cyan else Surface, RoundedCornerShape(10.dp))
            .padding(5.dp),
    ) {
        // The 5dp padding on each side leaves the artwork 10dp narrower than the card: a live card
        // gets 180dp by 101.25dp (16:9), any other 140dp by 210dp (2:3).
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(if (item.type == ContentType.LIVE) 16f / 9f else 2f / 3f)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF252833)),
        ) {
            // With no poster URL only the placeholder colour shows; the image has no content
            // description because the title is written below it.
            if (item.posterUrl != null) {
                AsyncImage(item.posterUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // The new-episode marker set when a refresh finds an episode not seen before.
            if (item.newEpisodeAt != null) {
                // Drawn after the image inside the Box, so the badge sits on top of the artwork at
                // the top-start corner.
                Text("قسمت تازه", Modifier.align(Alignment.TopStart).background(Cyan).padding(horizontal = 6.dp), color = Ink, fontSize = 11.sp)
            }
        }
        // Limited to one line with an ellipsis, so long titles never change the card's height.
        Text(
            item.title,
            Modifier.fillMaxWidth().padding(top = 4.dp),
            color = if (focused) Ink else Color.White,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A titled row of cards; [artworkNeeded] is told of each card shown. */
@Composable
fun Rail(
    title: String,
    items: List<ContentItem>,
    open: (ContentItem) -> Unit,
    artworkNeeded: (ContentItem) -> Unit = {},
) {
    // Rails stack vertically in callers' lists, and the 8dp vertical padding keeps neighbouring
    // rails apart.
    Column(Modifier.padding(vertical = 8.dp)) {
        // The 32dp horizontal padding matches the row's content padding, so the heading lines up
        // with the first card.
        Text(title, Modifier.padding(horizontal = 32.dp), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 32.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Keys are the item ids, so a card keeps its state when the list changes; ids must be
            // unique within a rail, because lazy layouts reject duplicate keys.
            items(items, key = ContentItem::id) { item ->
                LaunchedEffect(item.id) { artworkNeeded(item) }
                // No restoreFocus here, so a rail never takes focus by itself.
                Card(item, open)
            }
        }
    }
}

/** A centred title and subtitle where a screen has nothing to show. */
@Composable
fun EmptyState(title: String, subtitle: String) {
    // Fills the width so the centred texts sit in the middle of the screen area.
    Column(
        Modifier.fillMaxWidth().padding(48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(10.dp))
        // The subtitle is Muted so that it reads as secondary to the bold title.
        Text(subtitle, color = Muted, fontSize = 17.sp, textAlign = TextAlign.Center)
    }
}

/** A navigation button: the destination's icon and label. */
@Composable
fun DestinationButton(destination: Destination, selected: Boolean = false, onClick: () -> Unit) {
    // A selected destination is tinted only while unfocused; once focused, every button shows
    // solid Cyan with Ink content.
    Button(
        onClick = onClick,
        scale = ButtonDefaults.scale(focusedScale = 1.05f),
        colors = ButtonDefaults.colors(
            containerColor = if (selected) Cyan.copy(alpha = 0.18f) else Surface,
            contentColor = if (selected) Cyan else Color.White,
            focusedContainerColor = Cyan,
            focusedContentColor = Ink,
        ),
    ) {
        // No content description, since the label text next to the icon names the destination.
        Icon(destination.icon, null)
        Spacer(Modifier.width(8.dp))
        Text(destination.label, fontSize = 15.sp)
    }
}
