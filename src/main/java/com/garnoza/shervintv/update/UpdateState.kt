/*
 * Represents update stages as a closed set of states; each one except Hidden carries the
 * UpdateInfo, and Ready, WaitingForPermission and Installing also hold a File.
 */
package com.garnoza.shervintv.update

import java.io.File

/**
 * Being sealed, a when over these states can be exhaustive without an else branch.
 */
sealed interface UpdateState {
    data object Hidden : UpdateState
    data class Offer(val info: UpdateInfo) : UpdateState
    data class Downloading(val info: UpdateInfo, val progress: Float?) : UpdateState
    data class Verifying(val info: UpdateInfo) : UpdateState
    data class Ready(val info: UpdateInfo, val file: File) : UpdateState
    data class WaitingForPermission(val info: UpdateInfo, val file: File) : UpdateState
    data class Installing(val info: UpdateInfo, val file: File) : UpdateState
    /**
     * The file defaults to null, so a failure can be built without a File.
     */
    data class Failed(val info: UpdateInfo, val message: String, val file: File? = null) : UpdateState
}
