/*
 * Downloads an audio asset for offline use and deletes that local copy again, keeping a toolbar
 * button's icon and enabled state in step with the download. downloadDocument checks free space on
 * the volume that holds the library's documents. It then sets isDownloadProcessing, refreshes the
 * button, tags the document with the downloaded-audio category and starts the download, passing it
 * a completion runnable and an exception handler. deleteDocumentFromDownloads asks for
 * confirmation, deletes the file and removes the category. Both paths go through
 * setDownloadStateButtons, which picks the icon from the asset's downloaded state and the shared
 * isDownloadProcessing flag.
 */
package com.zalnolin.touchpoint.fragments

import android.net.Uri
import android.os.StatFs

import androidx.fragment.app.FragmentActivity

import com.zalnolin.fmslib.FMSDownloadManager
import com.zalnolin.fmslib.FMSFile
import com.zalnolin.fmslib.FMSRunnableExceptionHandler
import com.zalnolin.fmslib.FMSUtils
import com.zalnolin.fmslib.ui.FMSAlertAction
import com.zalnolin.fmslib.ui.FMSAlertAction.FMSAlertActionStyle
import com.zalnolin.fmslib.ui.FMSAlertController
import com.zalnolin.fmslib.ui.FMSAlertController.FMSAlertControllerStyle
import com.zalnolin.fmslib.ui.FMSBarButtonItem
import com.zalnolin.touchpoint.R
import com.zalnolin.touchpoint.bll.DialogHelper
import com.zalnolin.touchpoint.model.TPAsset
import com.zalnolin.touchpoint.model.TPCategory

import java.io.File
import java.net.SocketException

open class TPAVDocumentFragment : TPDocumentFragment() {
    /**
     * True from the start of a download until the exception handler clears it or
     * setDownloadStateButtons finds the asset downloaded; outside code can read it but not set it.
     */
    var isDownloadProcessing = false
        private set

    protected fun downloadDocument(asset: TPAsset?, button: FMSBarButtonItem) {
        // A null asset returns at once: no space check, no dialog, no button change.
        @Suppress("NAME_SHADOWING") val asset = asset ?: return

        /* First check to see if we have enough disk space to store the downloaded asset. */
        val path = asset.library().documentLocation().path
        // StatFs reads free space on the volume at the library's document location, where the
        // downloaded file is stored.
        val stat = StatFs(path)
        val availableBytes = stat.availableBytes

        val size = asset.size()
        // For example, a 120 MB asset with 100 MB free shows the error with required 120 MB,
        // available 100 MB and a 20 MB shortfall, and nothing is downloaded. A size equal to the
        // free space goes on to the download.
        if (size > availableBytes) {
            val format = getString(R.string.touchpoint_error_storage_full)
            val requiredValue = FMSUtils.humanReadableByteCount(size, false)
            val availableValue = FMSUtils.humanReadableByteCount(availableBytes, false)
            val remainingValue = FMSUtils.humanReadableByteCount(size - availableBytes, false)
            val formattedString = String.format(format, requiredValue, availableValue, remainingValue)
            DialogHelper.showErrorWindow(activity, formattedString, getString(R.string.dialog_button_ok))
        } else {
            // The flag is set before the refresh so that an asset that is not yet downloaded gets
            // the disabled in-progress icon.
            isDownloadProcessing = true
            setDownloadStateButtons(asset, button)
            // The category is added before the file exists; the exception handler removes it if
            // the download fails.
            addDocumentCategory(TPCategory.downloadedAudioCategory())
            val fragmentActivity = activity
            if (fragmentActivity != null) {
                // Runs at user-interactive priority, and the runnable receives this fragment, the
                // activity, the asset and the button.
                asset.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive, null, DownloadDocumentRunnable(this, fragmentActivity, asset, button),
                object : FMSRunnableExceptionHandler {
                    override fun run(exception: Exception?) {
                        // The download has ended without the file: the category goes and the
                        // flag is cleared, so DownloadDocumentRunnable, which runs next, restores
                        // the download button. Only a SocketException raises a dialog here. Any
                        // other exception produces no message.
                        isDownloadProcessing = false
                        removeDocumentCategory(TPCategory.downloadedAudioCategory())
                        when(exception) {
                            is SocketException -> {
                                DialogHelper.showErrorWindow(getString(R.string.fpa_error_play_title),
                                    getString(R.string.fpa_error_play_connection),
                                    getString(R.string.dialog_button_ok), activity,
                                    ConnectionErrorHandler(this))
                            }
                        }
                    }
                })

                // This notice is shown as soon as the download is queued, without waiting for it
                // to finish.
                DialogHelper.showMessageWindow(fragmentActivity, null,
                    getString(R.string.touchpoint_add_to_downloads_description))
            }
        }
    }

    protected fun deleteDocumentFromDownloads(asset: TPAsset?, button: FMSBarButtonItem) {
        @Suppress("NAME_SHADOWING") val asset = asset ?: return
        // The confirmation dialog is shown only while the fragment is attached to an activity.
        activity?.let {
                val alertController = FMSAlertController(it,
                    R.string.touchpoint_remove_from_downloads_title, R.string.touchpoint_remove_from_downloads_message,
                    FMSAlertControllerStyle.FMSAlertControllerStyleAlert)
                val actionRemove = FMSAlertAction(R.string.fpa_button_remove, FMSAlertActionStyle.FMSAlertActionStyleDestructive,
                    object : FMSAlertAction.FMSAlertActionHandler {
                        // Runs only when the user picks Remove; Cancel has a null handler and only
                        // closes the dialog.
                        override fun handler(action: FMSAlertAction) {
                            try {
                                // If deletion throws, the category and the button are left as they
                                // were and only the error alert is shown.
                                FMSFile.deleteFiles(File(asset.localURL()?.path))
                                removeDocumentCategory(TPCategory.downloadedAudioCategory())
                                // With the file gone and no download running, this sets the
                                // enabled download icon if TPAsset.isDownloaded now reports false.
                                setDownloadStateButtons(asset, button)
                            } catch (exception: Exception) {
                                val errorAlert = FMSAlertController(it, "Error", "File not deleted",
                                    FMSAlertControllerStyle.FMSAlertControllerStyleAlert)
                                errorAlert.addAction(FMSAlertAction(R.string.dialog_button_ok,
                                    FMSAlertActionStyle.FMSAlertActionStyleCancel, null))
                                errorAlert.show()
                            }
                        }
                    })

                val actionCancel = FMSAlertAction(R.string.fpa_button_cancel,
                    FMSAlertActionStyle.FMSAlertActionStyleCancel, null)

                // Remove is added before Cancel, and the controller receives the actions in that
                // order.
                alertController.addAction(actionRemove)
                alertController.addAction(actionCancel)

                alertController.show()
        }
    }

    protected fun setDownloadStateButtons(asset: TPAsset?, button: FMSBarButtonItem) {
        // A null asset leaves the button unchanged.
        val asset = asset ?: return

        // Drawables come from the activity, so a detached fragment leaves the button as it is.
        activity?.let {
            // A downloaded asset always gets the delete icon. A download that was running has
            // ended, so the flag is cleared and a removed file can be downloaded again.
            if (TPAsset.isDownloaded(asset)) {
                isDownloadProcessing = false
                button.drawable = it.getDrawable(R.drawable.tool_delete_content)
                button.isEnabled = true
            } else if (!isDownloadProcessing) {
                button.drawable = it.getDrawable(R.drawable.tool_download_content)
                button.isEnabled = true
            } else {
                button.drawable = it.getDrawable(R.drawable.tool_content_is_downloading)
                // The button stays disabled while a download runs, so it cannot start a second
                // download of the same asset.
                button.isEnabled = false
            }
        }
    }
}
