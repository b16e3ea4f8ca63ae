/*
 * Downloads voice order files with Android's DownloadManager, tracks each file's state by a
 * caller-chosen string key, and reports state changes to one weakly held listener per key.
 * requestDownload starts a download only when the key has no state, then enqueues the request and
 * starts a background poll. The poll reads the DownloadManager row about once a second and ends by
 * completing or failing. On the main thread, the result is stored as DOWNLOADED or ERROR in the
 * shared maps and the listener is notified. cancelDownload clears every map entry for a key, stops
 * its poll and removes the enqueued request.
 */
package com.gardezo.taxiplex.drivers.voice

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.util.Log
import com.gardezo.taxiplex.drivers.Flags
import com.gardezo.taxiplex.drivers.MyApplication
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.Collections

class VoiceFilesManager(
    private val context: Context
) {

    companion object {

        /**
         * The lazy value reads the nested holder object only on first access, so the manager is
         * built once, from the instance that MyApplication.getInstance() returns.
         */
        private val lazyInstance = lazy { SingletonHolder.manager }

        @JvmStatic
        fun getInstance(): VoiceFilesManager = lazyInstance.value
    }

    private object SingletonHolder {

        val manager = VoiceFilesManager(
            context = MyApplication.getInstance()
        )
    }

    //Local variables
    private val downloadManagerLazy: Lazy<DownloadManager> = lazy {
        // The system service is looked up on first use, which can happen on the io thread during
        // polling.
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }
    /**
     * Per-key state. A missing entry is read as NONE by getStatus and notifyListener, so removing
     * a key resets it.
     */
    private val statuses = Collections.synchronizedMap(mutableMapOf<String, VoiceDownloadState>())
    /**
     * DownloadManager request id per key, kept so the poll, cancelDownload and
     * getDownloadedFileUri can address the same download.
     */
    private val downloadIds = Collections.synchronizedMap(mutableMapOf<String, Long>())
    /**
     * Held weakly, so a listener that is no longer referenced elsewhere stops getting callbacks
     * without any error.
     */
    private val listeners = Collections.synchronizedMap(mutableMapOf<String, WeakReference<VoiceStateListener>>())
    /**
     * Plain per-key marker, set by setFlag and cleared only by cancelDownload; the download logic
     * never reads it.
     */
    private val flags = Collections.synchronizedMap(mutableMapOf<String, Boolean>())
    private val disposables = CompositeDisposable()
    /**
     * Poll subscription per key, so cancelDownload can stop exactly that key's check.
     */
    private val checks = Collections.synchronizedMap(mutableMapOf<String, Disposable>())

    private fun obtainDownloadManager(): DownloadManager = downloadManagerLazy.value

    private fun log(message: String) {

        if (Flags.DEBUG) {
            Log.d("VoiceFilesManager", message)
        }
    }

    /**
     * Runs on the caller's thread. That is the main thread when called from the poll callbacks,
     * and whatever thread calls requestDownload otherwise.
     */
    private fun notifyListener(
        key: String
    ) {

        //Obtain status
        val status = statuses[key] ?: VoiceDownloadState.NONE

        //Notify listener
        listeners[key]?.get()?.onStatusChanged(
            key = key,
            status = status
        )
    }

    /**
     * Sets DOWNLOADING before parsing, so a parse failure leaves ERROR and a success leaves
     * DOWNLOADING. Either way the listener hears the result once before this returns.
     */
    private fun startDownload(key: String, fetchUrl: String) {

        //Update status
        statuses[key] = VoiceDownloadState.DOWNLOADING

        //Parse URL
        val uri: Uri? = try {
            Uri.parse(fetchUrl)
        }
        catch (error: Exception) {

            if (Flags.DEBUG) error.printStackTrace()

            null
        }

        //Download
        if (uri != null) {

            //Init
            val desiredFolderName = "Cabora voice orders"
            val request = DownloadManager.Request(uri)

            request.apply {
                setTitle("$key")
                setDescription("$key")
                // The key is used as both title and description, and the file goes under the
                // public Downloads directory with the fixed sub-path above.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, desiredFolderName)
            }

            // Must run before startStatusCheck, which needs the returned id to filter its query.
            val requestId = obtainDownloadManager().enqueue(request)

            startStatusCheck(key, requestId)
        }
        else {

            //Update status
            statuses[key] = VoiceDownloadState.ERROR
        }

        //Notify listener
        notifyListener(key)
    }

    /**
     * Polls on an io thread and delivers the result on the main thread. Disposing the subscription
     * ends the loop at its next isDisposed check.
     */
    private fun startStatusCheck(key: String, requestId: Long) {

        downloadIds[key] = requestId

        val disposable = Completable
            .create { emitter ->

                try {
                    //Init
                    val query = DownloadManager.Query()

                    query.setFilterById(requestId)

                    // Before any row is read, this is the stored state, normally DOWNLOADING. It
                    // is re-read at the top of each pass, so PAUSED and PENDING rows keep that
                    // value.
                    var statusResult = getStatus(key)

                    //Poll until the download has finished or the emitter has been terminated
                    while (statusResult != VoiceDownloadState.DOWNLOADED && !emitter.isDisposed) {

                        //Obtain status
                        statusResult = getStatus(key)

                        // A null cursor or an empty row skips status handling, and the loop simply
                        // tries again after the sleep.
                        val cursor: Cursor? = obtainDownloadManager().query(query)

                        if (cursor != null && cursor.moveToFirst()) {

                            // Maps rows to outcomes. RUNNING keeps polling, SUCCESSFUL ends the
                            // loop through DOWNLOADED, and FAILED or any other value emits an
                            // error, after which the disposed emitter ends the loop.
                            when (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {

                                DownloadManager.STATUS_PAUSED -> {
                                    log("startVoiceFileStatusCheck() status paused")
                                }

                                DownloadManager.STATUS_PENDING -> {
                                    log("startVoiceFileStatusCheck() status pending")
                                }

                                DownloadManager.STATUS_RUNNING -> {
                                    log("startVoiceFileStatusCheck() status running")
                                    // Here statusResult is only a loop guard; the stored state
                                    // changes only in the subscribe callbacks.
                                    statusResult = VoiceDownloadState.DOWNLOADING
                                }

                                // Completion is emitted before statusResult changes, and the loop
                                // then exits because the value is DOWNLOADED.
                                DownloadManager.STATUS_SUCCESSFUL -> {
                                    log("startVoiceFileStatusCheck() status successful")
                                    if (!emitter.isDisposed) {
                                        emitter.onComplete()
                                    }
                                    statusResult = VoiceDownloadState.DOWNLOADED
                                }

                                // The failure reason column is not read; every failure becomes a
                                // DownloadFailureException.
                                DownloadManager.STATUS_FAILED -> {
                                    log("startVoiceFileStatusCheck() status failed")
                                    statusResult = VoiceDownloadState.ERROR
                                    if (!emitter.isDisposed) {
                                        emitter.onError(DownloadFailureException())
                                    }
                                }

                                else -> {
                                    // Any status code not matched above is handled like a failure.
                                    log("startVoiceFileStatusCheck() status unknown")
                                    if (!emitter.isDisposed) {
                                        emitter.onError(DownloadFailureException())
                                    }
                                }
                            }
                        }

                        cursor?.close()

                        //Sleep
                        try {
                            // Disposing the subscription can interrupt this sleep; the loop
                            // condition then sees the disposed emitter and stops.
                            Thread.sleep(1000L)
                        }
                        catch (ignored: Exception) {
                            //Interruption only shortens the wait
                        }
                    }

                }
                catch (error: Exception) {

                    // A query or cursor exception ends polling with the same error type as a
                    // failed download.
                    if (Flags.DEBUG) error.printStackTrace()

                    log("startVoiceFileStatusCheck() error")

                    if (!emitter.isDisposed) {
                        emitter.onError(DownloadFailureException())
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(

                //Complete
                {
                    // Delivered on the main thread. The stored state becomes DOWNLOADED only here,
                    // after DownloadManager reported success.
                    log("startVoiceFileStatusCheck() requestId=$requestId onComplete()")

                    statuses[key] = VoiceDownloadState.DOWNLOADED

                    notifyListener(
                        key = key
                    )
                },

                { error ->
                    log("startVoiceFileStatusCheck() requestId=$requestId onError()")

                    // Fires for FAILED, unknown and exception cases alike, so listeners see only
                    // ERROR, with no reason.
                    statuses[key] = VoiceDownloadState.ERROR

                    notifyListener(
                        key = key
                    )
                }
            )

        //Add disposable to list
        disposables.add(disposable)

        // A second check for the same key replaces the map entry, but the earlier subscription
        // stays in disposables.
        checks[key] = disposable
    }

    /**
     * Blank keys are ignored. Only the NONE state starts a download; DOWNLOADING, DOWNLOADED and
     * ERROR just re-send the current state to the listener.
     */
    fun requestDownload(key: String?, fetchUrl: String?) {

        if (key.isNullOrBlank()) {

            return
        }

        if (fetchUrl.isNullOrBlank()) {

            // Clearing the state without notifying means a later call with a real URL for this key
            // starts a new download.
            statuses.remove(key)

            return
        }

        val status = getStatus(
            key = key
        )

        when (status) {

            VoiceDownloadState.NONE -> {
                startDownload(
                    key = key,
                    fetchUrl = fetchUrl
                )
            }

            VoiceDownloadState.DOWNLOADING -> {
                notifyListener(
                    key = key
                )
            }

            VoiceDownloadState.DOWNLOADED -> {
                notifyListener(
                    key = key
                )
            }

            // ERROR is not retried here; cancelDownload must clear the key first so that the next
            // requestDownload sees NONE.
            VoiceDownloadState.ERROR -> {
                notifyListener(
                    key = key
                )
            }
        }
    }

    /**
     * Undoes everything tied to the key. Removing the poll from the composite also disposes it,
     * which stops the loop, and the saved id then lets DownloadManager delete the request.
     */
    fun cancelDownload(key: String?) {

        if (key.isNullOrBlank()) {

            return
        }

        //Remove status
        statuses.remove(key)

        //Remove ID
        val requestId = downloadIds[key]

        downloadIds.remove(key)

        //Remove listener
        removeListener(
            key = key
        )

        //Remove flag
        flags.remove(key)

        //Stop status check
        checks.remove(key)?.let { disposables.remove(it) }

        //Cancel request
        requestId?.let { value ->

            obtainDownloadManager().remove(value)
        }
    }

    /**
     * Blank or unknown keys both read as NONE, which is the value requestDownload treats as "start
     * a download".
     */
    fun getStatus(key: String?): VoiceDownloadState {

        if (key.isNullOrBlank()) {

            return VoiceDownloadState.NONE
        }

        return statuses[key] ?: VoiceDownloadState.NONE
    }

    /**
     * Returns null for a blank key or a key with no saved id; otherwise the answer comes from
     * DownloadManager for that request id.
     */
    fun getDownloadedFileUri(key: String?): Uri? {

        if (key.isNullOrBlank()) {

            return null
        }

        var downloadedFileUri: Uri? = null

        val requestId = downloadIds[key]

        requestId?.let { value ->
            downloadedFileUri = obtainDownloadManager().getUriForDownloadedFile(value)
        }

        return downloadedFileUri
    }

    fun setListener(
        key: String?,
        listener: VoiceStateListener
    ) {

        if (key.isNullOrBlank()) {

            return
        }

        // The old reference is cleared before it is replaced, so only the newest listener for a
        // key can receive callbacks.
        listeners[key]?.clear()

        listeners[key] = WeakReference(listener)
    }

    fun removeListener(key: String?) {

        if (key.isNullOrBlank()) {

            return
        }

        listeners[key]?.clear()

        listeners.remove(key)
    }

    fun setFlag(key: String?) {

        if (key.isNullOrBlank()) {

            return
        }

        flags[key] = true
    }

    fun isFlagged(
        key: String?
    ): Boolean {

        if (key.isNullOrBlank()) {

            return false
        }

        // Unknown keys read as false, the same as a flag that was never set.
        return flags[key] ?: false
    }

    /**
     * Removes DownloadManager entries in the background; the statuses, ids, listeners and flags
     * maps are left unchanged.
     */
    fun removeAllDownloads() {

        val disposable = Completable
            .create { emitter ->

                try {
                    val query = DownloadManager.Query()

                    // The five status bits are OR-ed together, so a row in any of these states
                    // matches; for example, both a running and a failed download are removed.
                    query.setFilterByStatus(
                        DownloadManager.STATUS_PAUSED
                                or DownloadManager.STATUS_PENDING
                                or DownloadManager.STATUS_RUNNING
                                or DownloadManager.STATUS_SUCCESSFUL
                                or DownloadManager.STATUS_FAILED
                    )

                    val cursor = obtainDownloadManager().query(query)

                    var itemsRemoved = 0

                    try {
                        // The first moveToNext moves to the first row, and an empty or null cursor
                        // removes nothing.
                        while (cursor != null && cursor.moveToNext()) {

                            obtainDownloadManager()
                                .remove(
                                    cursor.getLong(
                                        cursor.getColumnIndex(DownloadManager.COLUMN_ID)
                                    )
                                )

                            itemsRemoved ++
                        }
                    }
                    finally {
                        cursor?.close()
                    }

                    // Counts rows handed to remove, which runs inside the loop while the same
                    // cursor is still open.
                    log("removeAllDownloads() itemsRemoved=$itemsRemoved")

                    if (!emitter.isDisposed) {
                        emitter.onComplete()
                    }
                }
                catch (error: Exception) {

                    if (Flags.DEBUG) error.printStackTrace()

                    if (!emitter.isDisposed) {
                        emitter.onError(error)
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(

                //Complete
                {
                    log("removeAllDownloads() onComplete()")
                },

                { error ->
                    log("removeAllDownloads() onError()")
                }
            )

        //Add disposable to list
        disposables.add(disposable)
    }

}
