/*
 * Composes one chip of a horizontal playlist row for each lazy-list index, with a long-press
 * dropdown menu of playlist actions anchored in the same Box. The class is the item-content
 * function that the lazy list calls with a scope and an index. It reads the playlist at that index
 * and derives the selected, dragging, targeted and problem-count flags. It then builds remembered
 * click, long-press, drag and dismiss handlers and passes them to PlaylistChip and DropdownMenu.
 * All chips receive the same MutableState holders for dragging id, target id, pointer x, visual
 * order and pinned ids, so a drag started on one chip is visible to the others while drag start,
 * move and end hand the gesture along.
 */
package com.veltetia.player.ui.portrait

import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.AndroidMenu_androidKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SnapshotStateKt
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode

import com.veltetia.player.data.db.PlaylistEntity

import kotlin.jvm.functions.Function3
import kotlin.jvm.functions.Function4
import kotlin.reflect.KFunction

/**
 * Implements Function4 so an instance can be passed directly as a lazy-list item-content lambda;
 * one instance serves every index, and per-item state lives in the composer's slots rather than in
 * fields.
 */
internal class PlaylistChipsRowItem(
    private val items: List<PlaylistEntity>,
    private val selectedId: Long?,
    private val problemCounts: Map<Long, Int>,
    private val onSelect: (Long) -> Unit,
    private val listState: LazyListState,
    private val shownIds: List<Long>,
    private val baseIds: List<Long>,
    private val onReorder: (List<Long>) -> Unit,
    private val draggingIdState: MutableState<Long?>,
    private val targetIdState: MutableState<Long?>,
    private val pointerXState: MutableState<Float?>,
    private val visualIdsState: MutableState<List<Long>?>,
    private val pinnedIdsState: MutableState<List<Long>>,
    private val onRename: (PlaylistEntity) -> Unit,
    private val onDelete: (PlaylistEntity) -> Unit,
    private val onAppearance: (PlaylistEntity) -> Unit,
    private val onCheckHealth: (PlaylistEntity) -> Unit,
    private val onShare: (PlaylistEntity) -> Unit,
    private val onSync: (PlaylistEntity) -> Unit,
    private val onBackup: (PlaylistEntity) -> Unit,
    private val onSort: (PlaylistEntity, PlaylistSortRule?) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Composes the Box for one index. A call made only with unchanged flags skips to the group end
     * and reuses the previous output.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Attaches source-position metadata for Compose tooling to the current group.
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // dirty merges the caller's change flags with the ones computed below, and decides whether
        // the body runs.
        var dirty = changed
        // If the caller's flags give no verdict on scope, the composer compares it: 4 is recorded
        // when it differs, 2 when it matches.
        if ((changed and 6) == 0) {
            dirty = changed or if (composer.changed(scope)) 4 else 2
        }
        // Same check for index in the next bit field: 32 when changed, 16 when unchanged.
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The masked flags equal 146 only when the 2 and 16 "unchanged" marks are set and the low
        // bit is clear. Any other combination re-runs the body.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }

            // The index must be within items. Any other index makes the list access throw, so
            // items has to match the item count given to the lazy list.
            val playlist = items[index]
            // The replace group wraps the whole Box, so the slots stored below keep their
            // positions relative to this item.
            composer.startReplaceGroup(-1697292215)
            ComposerKt.sourceInformation(composer, "CN(playlist)*510@20228L3094:PortraitHome.kt#v7bqi4")
            ComposerKt.sourceInformationMarkerStart(
                composer,
                1042775818,
                "CC(Box)N(modifier,contentAlignment,propagateMinConstraints,content)71@3424L131:Box.kt#2w3rfo"
            )
            // Box layout node wrapping the chip and its context menu
            val modifier: Modifier = Modifier
            // Both the chip and the dropdown anchor at the top start of the Box. With minimum
            // constraints not propagated, each child measures at its own size.
            val measurePolicy: MeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -1159599143,
                "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh"
            )
            // The position hash is handed to the layout node below, which uses it to identify this
            // spot in the composition.
            val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
            val localMap: CompositionLocalMap = composer.currentCompositionLocalMap
            // Resolves any composed modifier elements against this composer before the node
            // receives them.
            val materialized = ComposedModifierKt.materializeModifier(composer, modifier)
            val constructor = ComposeUiNode.Constructor
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -553112988,
                "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
            )
            // The UI node below requires a real applier. Any other applier is reported through
            // invalidApplier before a node is created.
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            // On first composition a fresh layout node is created. On recomposition the existing
            // node at this slot is reused.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            // The set calls push a value to the node only when it differs from the last one or the
            // node is new.
            val updater = Updater.constructor_impl(composer)
            Updater.set_impl_2(updater, measurePolicy, ComposeUiNode.SetMeasurePolicy)
            Updater.set_impl_2(updater, localMap, ComposeUiNode.SetResolvedCompositionLocals)
            // init runs only while the node is being created, so the key hash is written once.
            Updater.init_impl_2(updater, compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
            // reconcile runs on every pass, unlike set and init.
            Updater.reconcile_impl(updater, ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
            Updater.set_impl_2(updater, materialized, ComposeUiNode.SetModifier)
            ComposerKt.sourceInformationMarkerStart(composer, 1833054614, "C72@3469L9:Box.kt#2w3rfo")
            // The Box content uses the shared BoxScope object; nothing here reads its alignment
            // helpers.
            val boxScope: BoxScope = BoxScopeInstance
            ComposerKt.sourceInformationMarkerStart(
                composer,
                530428207,
                "C511@20270L34,519@20741L25,520@20806L19,521@20865L26,522@20926L10,523@20974L9,512@20325L680,527@21128L20,528@21171L2133,525@21026L2278:PortraitHome.kt#v7bqi4"
            )

            // Whether the long-press menu of this chip is shown
            ComposerKt.sourceInformationMarkerStart(composer, 848392076, "CC(remember):PortraitHome.kt#9igjgp")
            // Composer.Empty means this slot holds nothing yet. The menu flag starts as false once
            // and then survives recompositions of this item.
            var menuStateValue = composer.rememberedValue()
            if (menuStateValue === Composer.Empty) {
                menuStateValue = SnapshotStateKt.mutableStateOf(false)
                composer.updateRememberedValue(menuStateValue)
            }
            // The cast is safe here because this slot only ever receives the MutableState<Boolean>
            // created just above.
            val menuState = menuStateValue as MutableState<Boolean>
            ComposerKt.sourceInformationMarkerEnd(composer)

            val name = playlist.name
            // A null selectedId selects no chip. For example, selectedId 7 with playlist.id 7
            // gives true, and with id 8 gives false.
            val selected = selectedId != null && playlist.id == selectedId
            // When no drag is active the holder is null, so the comparison is false for every
            // chip.
            val dragging = draggingIdState.value == playlist.id
            val targeted = targetIdState.value == playlist.id
            val bgStyleJson = playlist.bgStyleJson
            // Playlists missing from problemCounts show 0 problems.
            val problemCount = problemCounts[playlist.id] ?: 0

            ComposerKt.sourceInformationMarkerStart(composer, 848407139, "CC(remember):PortraitHome.kt#9igjgp")
            // The non-short-circuit or makes both changed calls run every time, so each compared
            // value is recorded in its slot. The click handler is rebuilt when onSelect or the
            // playlist changes.
            val selectInvalid = composer.changed(onSelect) or composer.changed(playlist)
            var onClickValue = composer.rememberedValue()
            if (selectInvalid || onClickValue === Composer.Empty) {
                onClickValue = PlaylistChipOnSelect(onSelect, playlist)
                composer.updateRememberedValue(onClickValue)
            }
            // The stored object is used as a zero-argument function by PlaylistChip.
            val onClick = onClickValue as Function0<*>
            ComposerKt.sourceInformationMarkerEnd(composer)

            ComposerKt.sourceInformationMarkerStart(composer, 848409213, "CC(remember):PortraitHome.kt#9igjgp")
            var onLongClickValue = composer.rememberedValue()
            // The long-press handler captures only the remembered menuState, which never changes,
            // so it is created once per item.
            if (onLongClickValue === Composer.Empty) {
                onLongClickValue = PlaylistChipMenuOpen(menuState)
                composer.updateRememberedValue(onLongClickValue)
            }
            val onLongClick = onLongClickValue as Function0<*>
            ComposerKt.sourceInformationMarkerEnd(composer)

            ComposerKt.sourceInformationMarkerStart(composer, 848411108, "CC(remember):PortraitHome.kt#9igjgp")
            // changedInstance compares by identity. A new shownIds list with the same contents
            // still rebuilds the drag-start handler, as does a new listState or playlist.
            val dragStartInvalid = composer.changed(listState) or composer.changedInstance(shownIds) or
                composer.changed(playlist)
            var onDragStartValue = composer.rememberedValue()
            if (dragStartInvalid || onDragStartValue === Composer.Empty) {
                onDragStartValue = PlaylistChipDragStart(
                    playlist,
                    listState,
                    shownIds,
                    draggingIdState,
                    targetIdState,
                    pointerXState,
                    visualIdsState
                )
                composer.updateRememberedValue(onDragStartValue)
            }
            val onDragStart = onDragStartValue as Function0<*>
            ComposerKt.sourceInformationMarkerEnd(composer)

            ComposerKt.sourceInformationMarkerStart(composer, 848413044, "CC(remember):PortraitHome.kt#9igjgp")
            // The drag-move handler is rebuilt only when listState changes. Its other captured
            // arguments are MutableState holders that are read and written through the same
            // objects.
            val dragMoveInvalid = composer.changed(listState)
            var onDragMoveValue = composer.rememberedValue()
            if (dragMoveInvalid || onDragMoveValue === Composer.Empty) {
                onDragMoveValue = PlaylistChipDragMove(
                    listState,
                    draggingIdState,
                    pointerXState,
                    visualIdsState,
                    targetIdState
                )
                composer.updateRememberedValue(onDragMoveValue)
            }
            val onDragMove = onDragMoveValue as KFunction<*>
            ComposerKt.sourceInformationMarkerEnd(composer)

            ComposerKt.sourceInformationMarkerStart(composer, 848414579, "CC(remember):PortraitHome.kt#9igjgp")
            // The drag-end handler is rebuilt when the baseIds instance or onReorder changes. It
            // also receives pinnedIdsState along with the drag holders.
            val dragEndInvalid = composer.changedInstance(baseIds) or composer.changed(onReorder)
            var onDragEndValue = composer.rememberedValue()
            if (dragEndInvalid || onDragEndValue === Composer.Empty) {
                onDragEndValue = PlaylistChipDragEnd(
                    baseIds,
                    onReorder,
                    visualIdsState,
                    draggingIdState,
                    targetIdState,
                    pinnedIdsState
                )
                composer.updateRememberedValue(onDragEndValue)
            }
            val onDragEnd = onDragEndValue as KFunction<*>
            ComposerKt.sourceInformationMarkerEnd(composer)

            // onDragMove is handed over as a one-argument function and onDragEnd as a
            // zero-argument one, matching the casts.
            PlaylistChip(
                name,
                selected,
                onClick,
                onLongClick,
                false,
                dragging,
                targeted,
                bgStyleJson,
                problemCount,
                onDragStart,
                onDragMove as Function1<*, *>,
                onDragEnd as Function0<*>,
                composer,
                3072,
                0,
                16
            )

            // Reading menuState.value here subscribes this item to the flag, so opening or closing
            // the menu recomposes it.
            val menuExpanded = menuState.value
            ComposerKt.sourceInformationMarkerStart(composer, 848419518, "CC(remember):PortraitHome.kt#9igjgp")
            var onDismissValue = composer.rememberedValue()
            if (onDismissValue === Composer.Empty) {
                onDismissValue = PlaylistChipMenuDismiss(menuState)
                composer.updateRememberedValue(onDismissValue)
            }
            val onDismiss = onDismissValue as Function0<*>
            ComposerKt.sourceInformationMarkerEnd(composer)

            // The dropdown is anchored in the same Box as the chip. Only the expanded flag, the
            // dismiss handler and the content lambda carry values; the other slots are passed as
            // null or zero.
            AndroidMenu_androidKt.DropdownMenu_IlH_yew(
                menuExpanded,
                onDismiss,
                null,
                0L,
                null,
                null,
                null,
                0L,
                0.0f,
                0.0f,
                null,
                ComposableLambdaKt.rememberComposableLambda(
                    1567076239,
                    true,
                    PlaylistChipMenuContent(
                        onRename,
                        playlist,
                        onDelete,
                        onAppearance,
                        onCheckHealth,
                        onShare,
                        onSync,
                        onBackup,
                        menuState,
                        onSort
                    ),
                    composer,
                    54
                ) as Function3<*, *, *>,
                composer,
                48,
                48,
                2044
            )
            // End markers must close in reverse order of their starts: Box content, then the Box
            // scope markers.
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            // Closes the layout node opened by startReusableNode. The remaining markers then close
            // the node, Layout and Box call markers.
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            // Matches startReplaceGroup; skipping it would misalign the slots of every following
            // item.
            composer.endReplaceGroup()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            // Nothing changed, so the whole group is kept as composed last time.
            composer.skipToGroupEnd()
        }
    }
}
