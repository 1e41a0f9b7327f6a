/*
 * The media-catalog pieces of HomeComponents.kt (another program: movik/animego/torrentio
 * providers, anime thumbnails, "provider_prefs"), moved here unchanged so that the home's
 * server-order selector in HomeComponents.kt can be built; this file stays out of the build.
 */
package app.dodo.dalnetro.home

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Sort
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.R
import app.dodo.dalnetro.ui.LocalizedStrings
import app.dodo.dalnetro.ui.ThemeColors.backgroundColor
import app.dodo.dalnetro.ui.ThemeColors.disabledColor
import app.dodo.dalnetro.ui.ThemeColors.focusedColor
import app.dodo.dalnetro.ui.ThemeColors.greenColor
import app.dodo.dalnetro.ui.ThemeColors.textColor
import kotlinx.coroutines.launch
import sorting.ServerOrder

/**
 * Builds a read-only text field that opens a scrollable menu of providers. The caller owns the
 * expanded flag. The shown provider is chosen in this order: currentProvider if it is non-null,
 * then the provider whose name matches the saved one, then the first in the list. For example,
 * with providers [movik, animego], no current provider and "animego" saved, the field shows
 * "Animego".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProviderDropdown(
    providers: List<ServerEntry>,
    currentProvider: ServerEntry?,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onProviderSelect: (ServerEntry) -> Unit,
    currentLanguage: String
) {
    // The same context reads the preference here and writes it in each item's click handler, so
    // the file name "provider_prefs" and the key "last_selected_provider" must match in both
    // places.
    val context = LocalContext.current
    
    // Load last selected provider from preferences
    val lastSelectedProviderId = remember {
        context.getSharedPreferences("provider_prefs", Context.MODE_PRIVATE)
            .getString("last_selected_provider", "movik")
    }
    
    // Find matching provider or fall back to the first one
    val defaultProvider = remember(providers) {
        providers.find { it.getName() == lastSelectedProviderId } ?: providers.firstOrNull()
    }

    // A non-null currentProvider always wins over the saved preference.
    val selectedProvider = currentProvider ?: defaultProvider
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Holds -1 until the popup has been positioned and a match has been found. It is written and
    // read only inside the launched scroll.
    var selectedIndex by remember { mutableIntStateOf(-1) }
    
    // Callback when the popup layout is positioned - scroll to selected item here
    val onPopupPositioned: (LayoutCoordinates) -> Unit = { _ ->
        coroutineScope.launch {
            // indexOfFirst gives -1 when selectedProvider is null or not in the list, and the
            // scroll is then skipped.
            selectedIndex = providers.indexOfFirst { it == selectedProvider }
            if (selectedIndex >= 0) {
                listState.scrollToItem(selectedIndex)
            }
        }
        Unit
    }
    
    // Taps on the anchor call onExpandedChange with the toggled value, and the caller decides
    // whether the menu opens.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = onExpandedChange
    ) {
        // Only the first character is upper-cased, so "hdrezka" shows as "Hdrezka". Because
        // onValueChange ignores input, the text changes only through selection.
        OutlinedTextField(
            value = selectedProvider?.getName()?.replaceFirstChar { it.uppercase() } ?: "",
            onValueChange = {},
            readOnly = true,
            label = { Text(LocalizedStrings.translate(currentLanguage, "provider")) },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 8.dp)
                .menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled = true),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = greenColor,
                focusedLabelColor = greenColor
            )
        )
        // Dismissing the menu by tapping outside only reports false to the caller and leaves the
        // selection unchanged.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
            modifier = Modifier.onGloballyPositioned { coordinates: LayoutCoordinates ->
                onPopupPositioned(coordinates)
            }
        ) {
            // The scroll started on positioning works because this list shares listState with that
            // callback.
            LazyColumn(
                state = listState,
                modifier = Modifier.height(300.dp)  // Fixed height so the list can scroll
            ) {
                // Each item first saves its name, then reports the selection, then closes the
                // menu. apply() saves asynchronously, so the write may finish after the callbacks
                // run.
                items(providers) { provider ->
                    DropdownMenuItem(
                        text = { Text(provider.getName().replaceFirstChar { it.uppercase() }) },
                        onClick = {
                            // Save selected provider name to preferences
                            context.getSharedPreferences("provider_prefs", Context.MODE_PRIVATE)
                                .edit()
                                .putString("last_selected_provider", provider.getName())
                                .apply()

                            onProviderSelect(provider)
                            onExpandedChange(false)
                        },
                        modifier = Modifier.then(
                            if (provider == selectedProvider) {
                                // The current provider's row gets an opaque disabledColor fill,
                                // even when disabledColor itself is translucent.
                                Modifier.background(disabledColor.copy(alpha = 1f))
                            } else {
                                // All other rows are left unchanged.
                                Modifier
                            }
                        )
                    )
                }
            }
        }
    }
}

/**
 * Renders the server list. Items in providers that are not ServerEntry still take a slot, keyed by
 * index, but draw nothing, so list positions always match indices in providers. It tracks focus
 * per entry, reports focus and clicks through callbacks, and sends clicks on torrentio entries to
 * onStartTorrentServer instead of onEntryClick.
 */
@Composable
fun HomeList(
    providers: List<Any>,
    homeState: HomeState,
    listState: LazyListState,
    onEntryFocus: (Int, ServerEntry) -> Unit,
    pingRefreshLock: PingRefreshLock,
    initialPingProbesDone: Boolean,
    pingProbesInFlight: Boolean,
    currentLanguage: String,
    onEntryClick: (Int, ServerEntry) -> Unit,
    onPingProbeTriggerForEntry: (String, Boolean) -> Unit,
    onStartTorrentServer: () -> Unit
) {
    // This snapshot is used only to compute selectedKey. Each row reads homeState.selectedLink
    // again on its own.
    val selectedLink = homeState.selectedLink
    // Each composed row adds or replaces its own requester under its focus key. Nothing here
    // removes entries, so keys for rows that have scrolled away stay in the map.
    val focusRequesters = remember { HashMap<String, FocusRequester>() }
    // Focus key of the entry that held focus last
    val lastFocusedKey = remember { arrayOfNulls<String>(1) }
    val entries = remember(providers) { providers.filterIsInstance<ServerEntry>() }

    // Focus key of the selected entry; the first entry when nothing matches
    val selectedKey = remember(entries, selectedLink) {
        val links = entries.map { it.server.link }
        val selectedIndex = if (links.isEmpty()) {
            null
        } else {
            val index = if (selectedLink != null) links.indexOf(selectedLink) else -1
            if (index >= 0) index else 0
        }
        selectedIndex?.let { entries[it].focusKey() }
    }

    // Keyed on Unit, this effect runs only on first composition, so later selection changes do not
    // scroll the list. It searches providers rather than entries because list positions include
    // the items that are not entries. For example, with [header, e1, e2] and e2 selected, it
    // scrolls to index 2.
    LaunchedEffect(Unit) {
        val index = providers.indexOfFirst { it is ServerEntry && it.focusKey() == selectedKey }
        if (index >= 0) {
            listState.scrollToItem(index)
        }
    }

    // hasFocus is true while any row in the list holds focus, so this check runs whenever focus
    // moves into or inside the list.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .onFocusChanged { focusState ->
                // Entering the list focuses the selected entry
                if (focusState.hasFocus && lastFocusedKey[0] == null) {
                    // runCatching swallows any exception from requestFocus, for example when the
                    // selected row has no attached requester. In that case focus stays wherever it
                    // first landed.
                    selectedKey?.let { focusRequesters[it] }?.let { requester ->
                        runCatching { requester.requestFocus() }
                    }
                }
            },
        state = listState,
        contentPadding = PaddingValues(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A single keyed placeholder fills the viewport only when providers is empty. A non-empty
        // list containing no ServerEntry shows blank rows instead.
        if (providers.isEmpty()) {
            item(key = "empty") {
                Box(
                    modifier = Modifier
                        .fillParentMaxSize()
                        .padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = LocalizedStrings.getNoResultsText(currentLanguage),
                        color = textColor,
                        fontSize = 16.sp
                    )
                }
            }
        } else {
            // LazyColumn requires unique keys, so focus keys must be unique among entries. The
            // String focus keys cannot collide with the Int index keys used for other items.
            itemsIndexed(
                items = providers,
                key = { index, item -> (item as? ServerEntry)?.focusKey() ?: index }
            ) { index, provider ->
                if (provider !is ServerEntry) return@itemsIndexed
                val focusKey = provider.focusKey()
                val providerName = provider.getName()
                // The name check is case-insensitive. It changes what a click does and whether the
                // play overlay can appear.
                val isTorrent = providerName.equals("torrentio", ignoreCase = true)
                // Remembering keyed on focusKey gives a reused slot a new requester when its entry
                // changes. SideEffect registers the requester only after a composition has been
                // applied.
                val focusRequester = remember(focusKey) { FocusRequester() }
                SideEffect {
                    focusRequesters[focusKey] = focusRequester
                }
                var tvEntryIsFocused by remember(focusKey) { mutableStateOf(false) }

                // A row counts as selected when its server link equals the selected link, and this
                // is separate from whether it has focus.
                val isCurrentlySelected = homeState.selectedLink == provider.server.link
                val catalogKindLabel = homeCatalogKindLabelText(providerName, currentLanguage)
                // Only torrentio rows show the play icon, and only while that row is focused or
                // selected.
                val showTorrentPlayOverlay = isTorrent && (tvEntryIsFocused || isCurrentlySelected)
                val itemFillColor = if (tvEntryIsFocused) serverFillFocused else serverFillDefault
                // The outer padding comes before focusRequester and clickable, so that margin
                // neither takes clicks nor is part of the focus target. The later 12dp padding
                // sits inside the clickable area.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                        .heightIn(min = 96.dp)
                        .focusRequester(focusRequester)
                        .onFocusEvent { focusState ->
                            tvEntryIsFocused = focusState.isFocused
                            // onFocusEvent also fires when focus is lost. Only a gain records this
                            // row's key and calls onEntryFocus with its index in providers.
                            if (!focusState.isFocused) return@onFocusEvent
                            lastFocusedKey[0] = focusKey
                            onEntryFocus(index, provider)
                        }
                        .then(
                            Modifier.clickable(
                                interactionSource = remember(focusKey) { MutableInteractionSource() },
                                indication = if (isTvUi()) null else LocalIndication.current,
                                onClick = {
                                    if (isTorrent) {
                                        // onEntryClick is never called for torrentio rows.
                                        onStartTorrentServer()
                                    } else {
                                        onEntryClick(index, provider)
                                    }
                                }
                            )
                        )
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The thumbnail frame's fill changes between serverFillFocused and
                    // serverFillDefault as focus moves.
                    Box(
                        modifier = Modifier
                            .width(56.dp)
                            .height(44.dp)
                            .background(itemFillColor, RoundedCornerShape(6.dp))
                            .border(
                                width = 1.dp,
                                color = focusedColor,
                                shape = RoundedCornerShape(6.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // Names are matched case-insensitively, and the first match wins. A name
                        // not listed here gets only the filled, bordered frame.
                        when {
                            providerName.equals("movik", ignoreCase = true) -> {
                                // Movik has no thumbnail - show transparent background with border
                            }
                            providerName.equals("animego", ignoreCase = true) -> {
                                ThumbnailIcon(R.drawable.animego_thumbnail)
                            }
                            providerName.equals("anitube", ignoreCase = true) -> {
                                ThumbnailIcon(R.drawable.anitube_thumbnail)
                            }
                            providerName.equals("anilibria", ignoreCase = true) -> {
                                ThumbnailIcon(R.drawable.anilibria_thumbnail)
                            }
                            providerName.equals("hdrezka", ignoreCase = true) -> {
                                HdRezkaThumbnail()
                            }
                            providerName.equals("rezka", ignoreCase = true) -> {
                                RezkaThumbnail()
                            }
                            providerName.equals("vostcloud", ignoreCase = true) -> {
                                VostCloudThumbnail()
                            }
                            providerName.equals("torrentio", ignoreCase = true) -> {
                                TorrentThumbnail()
                            }
                        }
                    }

                    Spacer(modifier = Modifier.width(10.dp))

                    // weight(1f) gives the text column all the width left between the thumbnail
                    // and the trailing 36dp box.
                    Column(modifier = Modifier.weight(1f)) {
                        val serverListPrimaryColor =
                            serverListPrimaryLabelColor(textColor, tvEntryIsFocused, isCurrentlySelected)
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // While the row is focused, the title switches to
                            // displayTitleForSelectBar, turns bold and starts scrolling. Otherwise
                            // it shows displayTitle at medium weight.
                            MarqueeText(
                                modifier = Modifier.weight(1f),
                                text = if (tvEntryIsFocused)
                                    provider.displayTitleForSelectBar()
                                else
                                    provider.displayTitle(),
                                color = serverListPrimaryColor,
                                fontSize = serverTitleSize,
                                fontWeight = if (tvEntryIsFocused) FontWeight.Bold else FontWeight.Medium,
                                textAlign = TextAlign.Start,
                                puffyShape = false,
                                isScrolling = tvEntryIsFocused
                            )
                            // The badge appears only when homeCatalogKindLabelText returns a
                            // label. Its border and text use the same colour as the title.
                            catalogKindLabel?.let { label ->
                                Surface(
                                    modifier = Modifier.padding(top = 0.dp),
                                    color = disabledColor,
                                    shape = RoundedCornerShape(6.dp),
                                    border = BorderStroke(1.dp, serverListPrimaryColor),
                                    contentColor = serverListPrimaryColor
                                ) {
                                    Text(
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                        text = label,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Bold,
                                        color = serverListPrimaryColor,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                        }

                        Spacer(Modifier.height(4.dp))
                        // The ping lock, probe flags and trigger callback are passed through
                        // unchanged, so this label shares HomeList's ping state.
                        ProviderServerPingLabel(
                            providerName = providerName,
                            group = provider.sourceGroup,
                            displaySlash = provider.displaySlashRating,
                            provider = provider,
                            pingRefreshLock = pingRefreshLock,
                            initialPingProbesDone = initialPingProbesDone,
                            pingProbesInFlight = pingProbesInFlight,
                            onPingProbeTriggerForEntry = onPingProbeTriggerForEntry,
                            color = textColor
                        )
                    }

                    Spacer(modifier = Modifier.width(8.dp))

                    // The trailing 36dp slot is always reserved, so the title width does not shift
                    // when the play icon appears.
                    Box(
                        modifier = Modifier.size(36.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        if (showTorrentPlayOverlay) {
                            Icon(
                                imageVector = Icons.Default.PlayArrow,
                                contentDescription = "Play torrent",
                                tint = greenColor,
                                modifier = Modifier.size(36.dp)
                            )
                        } else {
                            // This empty box fills the slot when no overlay is shown.
                            Box(modifier = Modifier.size(36.dp))
                        }
                    }
                }
            }
        }
    }
}
