/*
 * Wraps an ad player whose creation is deferred: a single stage value moves from Selected through
 * Loading to Ready or Failed, or to Destroyed at any time. Every transition is an atomic update,
 * so concurrent prepare, destroy and load outcomes cannot overwrite one another. prepare starts
 * loadAdViewer at most once and then waits for a settled stage, and requestShow calls prepare
 * first. Show-related calls need a Ready player and throw otherwise, while forwarding calls go to
 * any player created so far and do nothing when none exists. Until prepare runs, tryRefresh may
 * replace the selected ad.
 */
package com.unity3d.ads.adplayer

import com.unity3d.ads.adplayer.model.LoadEvent
import com.unity3d.ads.core.data.model.OfferwallShowEvent
import com.unity3d.ads.core.data.model.ShowEvent
import com.unity3d.services.ads.offerwall.OfferwallEvent
import eg.u_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

@Suppress("TooManyFunctions")
internal class DeferredAdPlayer(
    override val scope: CoroutineScope,
    initialResponse: u_2,
    private val loadAdViewer: suspend (u_2, (AdPlayer) -> Unit) -> AdPlayer,
) : AdPlayer {

    /**
     * Starts in Selected holding the constructor's ad; this value alone decides which player, if
     * any, the other methods use.
     */
    private val stage: MutableStateFlow<Stage> = MutableStateFlow(Stage.Selected(initialResponse))
    /**
     * Handle of the launched load, kept so destroy can cancel it; prepare assigns it right after
     * launching.
     */
    @Volatile private var loading: Job? = null

    /**
     * The block calls requireAdPlayer, so it throws unless the stage is Ready when the block runs.
     */
    override val onShowEvent: Flow<ShowEvent> = flow { emitAll(requireAdPlayer().onShowEvent) }
    override val onOfferwallEvent: Flow<OfferwallShowEvent> = flow { emitAll(requireAdPlayer().onOfferwallEvent) }
    override val onLoadEvent: Flow<LoadEvent> = flow { emitAll(requireAdPlayer().onLoadEvent) }

    /** Suspends until the stage settles to [Stage.Ready], [Stage.Failed] or [Stage.Destroyed]. */
    private suspend fun awaitAdPlayer(): AdPlayer {
        // Selected also counts as unsettled, so this only returns after some prepare has started a
        // load that later settles, or after destroy.
        val settled = stage.first { it !is Stage.Selected && it !is Stage.Loading }
        return when (settled) {
            is Stage.Ready -> settled.player
            is Stage.Failed -> throw settled.cause
            // Destroyed
            else -> error("AdPlayer was destroyed")
        }
    }

    /**
     * Atomically settles [Stage.Loading] to [stage].
     * @return `false` if the stage was no longer loading (e.g. destroyed), i.e. caller must discard the result.
     */
    private fun finishLoading(stage: Stage): Boolean {
        // Example: if destroy already set Destroyed, the update leaves it unchanged and old is
        // Destroyed, so the result is false.
        val old = this.stage.getAndUpdate { if (it is Stage.Loading) stage else it }
        return old is Stage.Loading
    }

    /**
     * Non-null in Loading once the WebView callback has fired, and in Ready; null in every other
     * stage.
     */
    private val createdAdPlayer: AdPlayer?
        get() = stage.value.player

    private val readyToShowAdPlayer: AdPlayer?
        get() = (stage.value as? Stage.Ready)?.player

    // The outcome is published to stage; only cancellation is rethrown.
    @Suppress("TooGenericExceptionCaught")
    private suspend fun load(ad: u_2) {
        val outcome = try {
            // Passing onWebViewCreated lets the partly built player be recorded in Loading before
            // loadAdViewer returns, so destroy can reach it.
            Stage.Ready(loadAdViewer(ad, ::onWebViewCreated))
        } catch (e: CancellationException) {
            // Settle so concurrent awaiters don't hang, release the partly built player that
            // Failed drops (destroy releases it instead if it came first); re-throw to honour
            // cancellation.
            val partial = createdAdPlayer
            if (finishLoading(Stage.Failed(e))) withContext(NonCancellable) { partial?.destroy() }
            throw e
        } catch (e: Throwable) {
            // Ordinary failures are stored rather than thrown; awaitAdPlayer rethrows the stored
            // cause to every waiter.
            Stage.Failed(e)
        }
        val partial = createdAdPlayer
        // Destroyed mid-load: discard the freshly built player. Failed: release the partly built
        // player that Loading recorded.
        if (!finishLoading(outcome)) (outcome as? Stage.Ready)?.player?.destroy()
        else if (outcome is Stage.Failed) partial?.destroy()
    }

    private fun onWebViewCreated(player: AdPlayer) {
        // Only a Loading stage records the player; once the stage is settled or destroyed, the
        // callback has no effect.
        stage.update { if (it is Stage.Loading) Stage.Loading(it.ad, player) else it }
    }

    private fun requireAdPlayer(): AdPlayer =
        readyToShowAdPlayer ?: error("AdPlayer was not prepared before use")

    override suspend fun destroy() {
        // Destroyed is set before cancelling, so a load that still finishes sees finishLoading
        // return false and destroys its own player.
        val old = stage.getAndUpdate { Stage.Destroyed }
        // Cancel any running load, then destroy whichever player had been created.
        loading?.cancel()
        old.player?.destroy()
        super.destroy()
    }

    override fun dispatchShowCompleted() {
        requireAdPlayer().dispatchShowCompleted()
    }

    override val webViewContainer: WebViewContainer
        get() = checkNotNull(createdAdPlayer) { "AdPlayer was not prepared before use" }.webViewContainer

    override suspend fun onAllowedPiiChange(bytes: ByteArray) {
        createdAdPlayer?.onAllowedPiiChange(bytes)
    }

    override suspend fun onBroadcastEvent(event: String) {
        createdAdPlayer?.onBroadcastEvent(event)
    }

    /** Idempotent: runs the WebView creation once; the caller waits for the terminal stage. */
    override suspend fun prepare() {
        // Only the caller that sees Selected starts the load; concurrent callers see Loading and
        // go straight to waiting.
        val previous = stage.getAndUpdate {
            if (it is Stage.Selected) Stage.Loading(it.ad) else it
        }
        if (previous is Stage.Selected) {
            coroutineScope {
                // coroutineScope does not return until the launched load completes, so this caller
                // waits for the load itself.
                loading = launch { load(previous.ad) }
                // Destroyed meanwhile: cancel the load just started.
                if (stage.value is Stage.Destroyed) loading?.cancel()
            }
        }
        awaitAdPlayer()
    }

    /** Prepares the player first if needed. */
    override suspend fun requestShow(privacy: Map<String, Any>?) {
        prepare()
        requireAdPlayer().requestShow(privacy)
    }

    override suspend fun sendActivityDestroyed() {
        createdAdPlayer?.sendActivityDestroyed()
    }

    override suspend fun sendFocusChange(hasFocus: Boolean) {
        createdAdPlayer?.sendFocusChange(hasFocus)
    }

    override suspend fun sendMuteChange(isMuted: Boolean) {
        createdAdPlayer?.sendMuteChange(isMuted)
    }

    override suspend fun sendOfferwallEvent(event: OfferwallEvent) {
        createdAdPlayer?.sendOfferwallEvent(event)
    }

    override suspend fun sendPrivacyFsmChange(bytes: ByteArray) {
        createdAdPlayer?.sendPrivacyFsmChange(bytes)
    }

    override suspend fun sendUserConsentChange(bytes: ByteArray) {
        createdAdPlayer?.sendUserConsentChange(bytes)
    }

    override suspend fun sendVisibilityChange(isVisible: Boolean) {
        createdAdPlayer?.sendVisibilityChange(isVisible)
    }

    override suspend fun sendVolumeChange(volume: Double) {
        createdAdPlayer?.sendVolumeChange(volume)
    }

    override fun show(showOptions: ShowOptions) {
        requireAdPlayer().show(showOptions)
    }

    /**
     * Replaces the ad only while still Selected; returns false and leaves the stage untouched once
     * prepare or destroy has moved it on.
     */
    fun tryRefresh(transform: (u_2) -> u_2): Boolean =
        stage.getAndUpdate { old ->
            if (old is Stage.Selected) Stage.Selected(transform(old.ad)) else old
        } is Stage.Selected

    /**
     * - [Selected]: default, [prepare]() not yet called
     * - [Loading]: [prepare]() running in progress
     * - [Ready]   : [prepare]() succeeded
     * - [Failed]  : [prepare]() (its WebView creation) threw
     * - [Destroyed]
     */
    private sealed interface Stage {
        class Selected(val ad: u_2) : Stage
        class Loading(val ad: u_2, override val player: AdPlayer? = null) : Stage
        class Ready(override val player: AdPlayer) : Stage
        class Failed(val cause: Throwable) : Stage
        object Destroyed : Stage
        /**
         * Default for stages that hold no player; Loading and Ready override it.
         */
        val player: AdPlayer? get() = null
    }

    // True once prepare() has moved the stage past Selected
    val isCommittedToShow: Boolean get() = stage.value !is Stage.Selected

    val createdWebViewContainer: WebViewContainer? get() = createdAdPlayer?.webViewContainer
    /**
     * Null once prepare or destroy has moved the stage on, since only Selected carries the ad.
     */
    val currentAd: u_2? get() = (stage.value as? Stage.Selected)?.ad
}
